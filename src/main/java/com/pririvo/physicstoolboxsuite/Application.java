package com.pririvo.physicstoolboxsuite;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.dallatix.physicstoolboxsuitepro.R;

/**
 * Application Class for Physics Toolbox Sensor Suite
 *
 * Extends default android application to provide singletons
 * Application-level preferences
 *
 */

public class Application extends android.app.Application {

    private static Application instance;
    private SharedPreferences preferences;


    public static Application getInstance() {
        return instance;
    }

    /**
     * Works only between onCreate and onTerminate; outside that window instance is null and this
     * throws NullPointerException.
     */
    public static SharedPreferences getPreferences() {
        return getInstance().preferences;
    }


    /**
     * Default Application onCreate that defines the instance of the application
     * Defines Default Theme and Preferences
     */
    public void onCreate() {
        super.onCreate();

        instance = this;
        // Default preferences are shared app-wide, so every caller of getPreferences reads and
        // writes the same store.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.setTheme(R.style.AppTheme_Dark);

    }

    /**
     * Default onTerminate that clears the application instance.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;

    }


}
