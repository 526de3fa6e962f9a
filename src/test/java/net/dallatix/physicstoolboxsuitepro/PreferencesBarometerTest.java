/*
 * Checks the barometer settings activity. Choosing hPa clears Pa. Custom rates are stored up to
 * 100 Hz, and a bad entry falls back to fastest. The calibrate row starts the barometer
 * calibration activity. When FIRSTRUNUPGRADEBAROMETER is absent, setup resets the unit to Pa.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesBarometerTest {

    /**
     * Reads the same default store the activity writes to, so the asserts see the screen's changes
     * directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static void click(PreferencesBarometer screen, String key) {
        screen.findPreference(key).performClick(screen.getPreferenceScreen());
    }

    /**
     * Returns the stored rate after submitting the dialog, or -1 if none was ever saved.
     */
    private float customRate(PreferencesBarometer screen, String typed) {
        click(screen, "game");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(screen.getMainLooper()).idle();
        return prefs.getFloat("customSample", -1);
    }

    @Test
    public void settingsChooseUnitRateAndCalibration() {
        // Setting FIRSTRUNUPGRADEBAROMETER to false keeps setup from resetting the unit as in
        // firstRunChecksPascal, so the hPa click below is what changes Pa.
        prefs.edit().putBoolean("Pa", true).putBoolean("FIRSTRUNUPGRADEBAROMETER", false).commit();
        PreferencesBarometer screen = Robolectric.setupActivity(PreferencesBarometer.class);
        click(screen, "hPa");
        assertTrue(prefs.getBoolean("hPa", false));
        assertFalse(prefs.getBoolean("Pa", true));

        // 10 is stored as typed. 250 is capped to 100. 0 is rejected, which leaves the 100 from
        // the previous entry and shows the error toast.
        assertEquals(10f, customRate(screen, "10"), 0);
        assertEquals(100f, customRate(screen, "250"), 0);
        assertEquals(100f, customRate(screen, "0"), 0);
        assertEquals(screen.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("fastest", false));
        assertFalse(prefs.getBoolean("game", true));

        click(screen, "calibratebarometer");
        assertEquals(CalibrateBarometerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunChecksPascal() {
        // hPa is preset and the first-run flag is left unset. Setup must still end with Pa checked
        // and hPa cleared.
        prefs.edit().putBoolean("hPa", true).commit();
        Robolectric.setupActivity(PreferencesBarometer.class);
        assertTrue(prefs.getBoolean("Pa", false));
        assertFalse(prefs.getBoolean("hPa", true));
    }
}
