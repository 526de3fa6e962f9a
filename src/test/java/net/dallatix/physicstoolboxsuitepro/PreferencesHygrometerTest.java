/*
 * Opens the hygrometer settings screen. Clicking the readaouth row must store it as true and store
 * graphh as false. Clicking the privacy policy row must leave a dialog showing.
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHygrometerTest {

    @Test
    public void readoutOnlyClearsGraphAndPrivacyShows() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        PreferencesHygrometer screen = Robolectric.setupActivity(PreferencesHygrometer.class);
        // The key is spelled readaouth in the preferences, and the lookup must match it exactly.
        screen.findPreference("readaouth").performClick(screen.getPreferenceScreen());
        assertTrue(prefs.getBoolean("readaouth", false));
        // The default of true makes the check fail unless false was actually written for graphh.
        assertFalse(prefs.getBoolean("graphh", true));
        screen.findPreference("privacypolicy").performClick(screen.getPreferenceScreen());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
