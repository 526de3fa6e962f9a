/*
 * Runs a two-slide introduction with the action bar hidden, custom bar and separator colors, a
 * depth animation and no skip button; pressing Done opens MainActivity.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

public class Intro extends AppIntro {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(new IntroFirstSlide());
        addSlide(new IntroSecondSlide());

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        setBarColor(Color.parseColor("#f44336"));
        setSeparatorColor(Color.parseColor("#2196F3"));

        setDepthAnimation();

        showSkipButton(false);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        Intent intro = new Intent(this, MainActivity.class);
        startActivity(intro);
        // finish() removes the intro, so Back from MainActivity does not return to it.
        finish();
    }

}
