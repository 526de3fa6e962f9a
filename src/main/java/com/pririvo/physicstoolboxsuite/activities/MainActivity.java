package com.pririvo.physicstoolboxsuite.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.hooks.ActivityBinder;
import app.hooks.ActivityProcessor;

import base.BaseActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import navigation.FragmentNavigator;
import navigation.Navigator;

import screens.StartScreen;

public final class MainActivity extends BaseActivity {
    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    public Map extras = new LinkedHashMap();
    private final Navigator navigator;
    public MainActivity(){
        super();
        FragmentManager fm = getSupportFragmentManager();
        this.navigator = new FragmentNavigator(fm, getContainerId());
    }

    @Override
    public int getLayoutResId() {
        return 2131492907;
    }

    @Override
    public int getContainerId() {
        return 2131296996;
    }

    public Navigator getNavigator() {
        return this.navigator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both run before super.onCreate, so BaseActivity's own setup comes after them.
        ActivityProcessor.process(this);
        ActivityBinder.bind(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showStartScreen();
        }
    }

    private final void showStartScreen() {
        // In the Kotlin default-arguments mask, 4 marks the third parameter as defaulted, so the
        // second false passed here is ignored. This runs only on a fresh onCreate, not on recreation.
        Navigator.DefaultImpls.navigate$default(getNavigator(), StartScreen.Companion.newInstance(), false, false, 4, (Object)null);
    }

}
