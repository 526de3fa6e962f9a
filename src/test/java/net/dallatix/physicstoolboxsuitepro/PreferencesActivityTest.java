/*
 * Builds the general settings activity and makes two checks. Choosing local time must store
 * checkboxPref0 as false. The changelog row must open a dialog whose message is the
 * changelog_notes string.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Test
    public void localTimeClearsElapsedTimeAndChangelogShowsTheNotes() {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        PreferencesRollerGroupTest.click(screen, "checkboxPrefLocal");
        assertTrue(prefs.getBoolean("checkboxPrefLocal", false));
        // The default of true means this only passes if false was actually stored for
        // checkboxPref0.
        assertFalse(prefs.getBoolean("checkboxPref0", true));

        Preference changelog = screen.findPreference("changelog");
        // The click listener is called directly, so only the row's own handler runs.
        changelog.getOnPreferenceClickListener().onPreferenceClick(changelog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the view the dialog puts its message text in.
        assertEquals(screen.getString(R.string.changelog_notes),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
