/*
 * Checks that choosing the graph mode on the orientation settings screen stores that mode and
 * clears the readout mode key. It uses the click helper from PreferencesRollerGroupTest, so the
 * box changes only if its listener accepts.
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

@RunWith(RobolectricTestRunner.class)
public class PreferencesOrientationTest {

    @Test
    public void graphModeClearsReadoutMode() {
        PreferencesOrientation screen = Robolectric.buildActivity(PreferencesOrientation.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        PreferencesRollerGroupTest.click(screen, "graphinclinometer");
        assertTrue(prefs.getBoolean("graphinclinometer", false));
        // The true default makes the assertion fail if the key was never written at all.
        assertFalse(prefs.getBoolean("readaoutinclinometer", true));
    }
}
