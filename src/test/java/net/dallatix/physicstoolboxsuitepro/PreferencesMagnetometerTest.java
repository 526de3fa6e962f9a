/*
 * Checks the magnetometer settings screen: the defaults it stores, the rate and unit boxes that
 * clear their alternatives, the alert threshold dialog, the calibration row and the bounds on the
 * custom rate. The helpers call each preference's change or click listener directly instead of
 * tapping the widget. As a result, only what the listeners themselves write to the default shared
 * preferences is checked.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesMagnetometerTest {
    private PreferencesMagnetometer activity;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        activity = Robolectric.buildActivity(PreferencesMagnetometer.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private Preference change(String key, Object value) {
        Preference p = activity.findPreference(key);
        // The listener's boolean result is ignored and the box's checked state is not set here, so
        // assertions read the stored preference values instead.
        p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
        return p;
    }

    private void click(String key) {
        Preference p = activity.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
    }

    /** Types into the latest number dialog and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the OK button run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsScreen() {
        assertTrue(prefs.getBoolean("fastest", false));
        assertTrue(prefs.getBoolean("microtesla", false));
        assertTrue(prefs.getBoolean("axisMT", false) && prefs.getBoolean("axisMZ", false));
        assertTrue(prefs.getBoolean("checkboxPref0", false));

        change("normal", true);
        assertTrue(prefs.getBoolean("normal", false));
        // Checking normal must clear both other rate keys; the true defaults make a key that was
        // never written fail the assertion.
        assertFalse(prefs.getBoolean("fastest", true) || prefs.getBoolean("game", true));

        change("gauss", true);
        assertTrue(prefs.getBoolean("gauss", false));
        assertFalse(prefs.getBoolean("microtesla", true));

        click("alertmagnet");
        answer("150");
        // The threshold is stored as the typed string, not as a number, and is echoed at the end
        // of a toast.
        assertEquals("150", prefs.getString("alertValueMagnetometer", null));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 150"));

        click("calibratemagnetometer");
        assertEquals(CalibrateMagnetometerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customRateBounds() {
        change("game", true);
        answer("250");
        // A typed 250 is expected to be stored as 100.
        assertEquals(100.0f, prefs.getFloat("customSample", 0), 0);

        // Zero and empty input are each expected to be rejected with the error toast, with fastest
        // checked again and the earlier 100 left in place.
        for (String bad : new String[] {"0", ""}) {
            change("game", true);
            answer(bad);
            assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            assertTrue(((CheckBoxPreference) activity.findPreference("fastest")).isChecked());
            assertEquals(100.0f, prefs.getFloat("customSample", 0), 0);
        }
    }
}
