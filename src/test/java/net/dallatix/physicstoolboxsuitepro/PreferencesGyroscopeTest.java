/*
 * Walks through the gyroscope settings activity in one test, with a shadow gyroscope added before
 * the activity starts. Rows are changed by calling their change listeners directly, and rates are
 * entered through the game row's dialog. The test checks the defaults, the fastest summary after
 * nine events, the rate group, the custom-rate limits, the line-width group and the calibrate
 * launch. At the end it takes the activity through the rest of its lifecycle.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesGyroscopeTest {

    /**
     * The change listener is invoked with true without clicking the checkbox. Any checked state
     * seen afterwards therefore comes from what the listener itself does.
     */
    private static void change(PreferencesGyroscope activity, String key) {
        Preference preference = activity.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, true);
    }

    /**
     * Fires the change for game, which opens the rate dialog. It then types into the dialog,
     * submits it and idles the main looper so posted toasts and preference updates land.
     */
    private static void customRate(PreferencesGyroscope activity, String typed) {
        change(activity, "game");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(PreferencesGyroscope activity, String key) {
        return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
    }

    @Test
    public void settingsScreen() {
        SensorManager sensorManager = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The sensor is added before the activity is built so the screen can find and listen to
        // it.
        shadowOf(sensorManager).addSensor(gyroscope);
        ActivityController<PreferencesGyroscope> controller = Robolectric.buildActivity(PreferencesGyroscope.class).setup();
        PreferencesGyroscope activity = controller.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A fresh screen must have fastest, all three axes and checkboxPref0 stored as true.
        for (String key : new String[]{"fastest", "axisGX", "axisGY", "axisGZ", "checkboxPref0"}) {
            assertTrue(key, prefs.getBoolean(key, false));
        }

        // Nine events with timestamps 0 to 8. Only the format of the fastest summary is checked
        // afterwards, not its number.
        for (int i = 0; i < 9; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[]{0, 0, 0}).setTimestamp(i).build());
        }
        assertTrue(activity.findPreference("fastest").getSummary().toString().matches(activity.getString(R.string.sensor_collection_rate) + ": \\d+ Hz"));
        assertEquals(activity.getString(R.string.game_collection), activity.findPreference("game").getSummary().toString());

        // Changing to normal must clear fastest and game. The true defaults make a missing key
        // fail.
        change(activity, "normal");
        assertTrue(prefs.getBoolean("normal", false));
        assertFalse(prefs.getBoolean("fastest", true) || prefs.getBoolean("game", true));

        // 800 is stored as 400, while the toast still ends with the typed 800.0 Hz.
        customRate(activity, "800");
        assertEquals(400.0f, prefs.getFloat("customSample", 0), 0);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("800.0 Hz"));
        // 599 is stored unchanged.
        customRate(activity, "599");
        assertEquals(599.0f, prefs.getFloat("customSample", 0), 0);
        // Both zero and empty text are rejected. Each shows the error toast, checks fastest,
        // clears game and keeps the stored 599.
        for (String typed : new String[]{"0", ""}) {
            customRate(activity, typed);
            assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
            assertTrue(checked(activity, "fastest"));
            assertFalse(checked(activity, "game"));
            assertEquals(599.0f, prefs.getFloat("customSample", 0), 0);
        }

        // The line widths form a group of their own: large clears small and medium.
        change(activity, "linelarge");
        assertTrue(prefs.getBoolean("linelarge", false));
        assertFalse(prefs.getBoolean("linesmall", true) || prefs.getBoolean("linemedium", true));

        Preference calibrate = activity.findPreference("calibrategyro");
        // Calls the click listener directly; the next started intent must name this class.
        calibrate.getOnPreferenceClickListener().onPreferenceClick(calibrate);
        assertEquals(CalibrateGyroscopeFragment.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
