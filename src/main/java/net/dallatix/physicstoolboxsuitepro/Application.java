/*
 * Keeps a static reference to the running application, set in onCreate, so getPreferences can give
 * any code the default shared preferences without a context; startup also applies the dark theme.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Application extends android.app.Application {
    private SharedPreferences preferences;

    private static Application sInstance;

    public static Application getInstance() {
        return sInstance;
    }

    public static SharedPreferences getPreferences() {
        // Works only between onCreate and onTerminate, while the static instance field is set.
        return getInstance().preferences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setTheme(net.dallatix.physicstoolboxsuitepro.R.style.AppTheme_Dark);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        sInstance = null;
    }

}
