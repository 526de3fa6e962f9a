/*
 * Application subclass. onCreate applies a theme resource, stores itself and a SharedPreferences
 * from b_2.a, then passes H2.a_2.a a callback. That callback's e casts its argument to G2.b_2,
 * runs configure on it and returns T1.n_2.a.
 */
package com.pririvo.physicstoolboxsuite;

import A2.a_2;

import a2.l;

import android.app.Application;
import android.content.SharedPreferences;

import d0.b_2;

public final class ProtractorApp extends Application {

    private ProtractorApp instance;
    private SharedPreferences preferences;

    @Override public void onCreate() {
        super.onCreate();
        setTheme(2131951632);
        // Assigned before H2.a_2.a is called, so configure never reads null if it runs during that
        // call.
        instance = this;
        preferences = b_2.a(this);
        H2.a_2.a(new l(){
            @Override
            public Object e(Object obj){
                configure((G2.b_2)obj);return T1.n_2.a;
            }
            public final void configure(G2.b_2 koinApplication) {
                a_2.c(koinApplication, null, 1, null);
                a_2.a(koinApplication, instance);
                koinApplication.e(p0.a_2.a());
            }
        });
    }
}
