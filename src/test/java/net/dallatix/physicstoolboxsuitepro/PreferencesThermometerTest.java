/*
 * Clicks the kelvin box on the thermometer settings screen through the real click path and expects
 * the other two temperature unit keys to be cleared, so that exactly one unit is stored as
 * checked.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesThermometerTest {

    @Test
    public void kelvinIsTheOnlyUnitChecked() {
        // Taken from the application before the activity is built; it is the same default
        // preferences store that the screen writes to.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        PreferencesThermometer screen = Robolectric.setupActivity(PreferencesThermometer.class);
        screen.findPreference("kelvin").performClick(screen.getPreferenceScreen());
        assertTrue(prefs.getBoolean("kelvin", false));
        assertFalse(prefs.getBoolean("celcius", true));
        assertFalse(prefs.getBoolean("farenheit", true));
    }
}
