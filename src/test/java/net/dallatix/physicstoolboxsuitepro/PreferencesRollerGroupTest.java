/*
 * Checks that the roller-coaster settings treat their four sensor-mode boxes as a single choice,
 * and provides the click helper that other settings tests reuse.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesRollerGroupTest {

    /** Checks a box as a click does: the change listener first, then the new state. */
    static void click(android.preference.PreferenceActivity screen, String key) {
        CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
        // As with a real click, only an accepted change checks the box; a rejected one leaves the
        // box as it was.
        if (box.getOnPreferenceChangeListener().onPreferenceChange(box, true)) {
            box.setChecked(true);
        }
    }

    @Test
    public void choosingAModeClearsTheOtherThree() {
        PreferencesRoller screen = Robolectric.buildActivity(PreferencesRoller.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        assertEquals(true, prefs.getBoolean("accelbaro", false));
        click(screen, "accelgyro");
        // The four values are joined into one string so that a failure shows all of them at once.
        assertEquals("true false false false", prefs.getBoolean("accelgyro", false) + " " + prefs.getBoolean("accelbaro", true)
                + " " + prefs.getBoolean("accellinear", true) + " " + prefs.getBoolean("linearbaro", true));
    }
}
