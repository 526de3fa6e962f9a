/*
 * Tests preference screens built as PreferenceActivity subclasses under Robolectric. click() looks
 * up a preference by key, calls its click listener directly and idles the main looper so any
 * dialog or activity start it posts is in place before the checks. The tests cover the exclusive
 * GPS speed units, the changelog dialog and the privacy and rate entries of two screens.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ToolSettingsTest {

    private static void click(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // A missing key or a preference without a click listener fails here with a
        // NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gpsSpeedUnitsAreExclusive() {
        PreferencesGPS activity = Robolectric.setupActivity(PreferencesGPS.class);
        CheckBoxPreference kmh = (CheckBoxPreference) activity.findPreference("kmh");
        CheckBoxPreference mph = (CheckBoxPreference) activity.findPreference("mph");
        kmh.setChecked(true);
        // Calls mph's change listener as a checkbox click would, and stores the new value only if
        // the listener accepts it.
        if (mph.getOnPreferenceChangeListener().onPreferenceChange(mph, true)) mph.setChecked(true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(preferences.getBoolean("mph", false));
        // setChecked stored true for kmh above, so this passes only if mph's listener wrote false
        // to it.
        assertFalse(preferences.getBoolean("kmh", true));
    }

    @Test
    public void colorSettingsShowTheChangelog() {
        PreferencesColor activity = Robolectric.setupActivity(PreferencesColor.class);
        click(activity, "changelog");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.changelog_notes), message.getText().toString());
    }

    @Test
    public void rulerAndToneSettingsShowPrivacyAndRateLinks() {
        for (Class<? extends PreferenceActivity> type : new Class[]{PreferencesRuler.class, PreferencesTone.class}) {
            PreferenceActivity activity = Robolectric.setupActivity(type);
            click(activity, "privacypolicy");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Dismissed so that no dialog stays open when the same activity's next entry is
            // clicked.
            ShadowDialog.getLatestDialog().dismiss();
            click(activity, "rate_app");
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            // The rate entry starts ACTION_VIEW on a market: link.
            assertEquals("market", next.getData().getScheme());
        }
        // Without an app store to open the link, the settings screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent no
        // activity resolves, so the rate click must handle that failure.
        PreferenceActivity activity = Robolectric.setupActivity(PreferencesRuler.class);
        click(activity, "rate_app");
        assertFalse(activity.isFinishing());
    }
}
