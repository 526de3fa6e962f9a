/*
 * Drives the linear-acceleration settings screen under Robolectric and checks three things: the
 * sample-rate boxes with their custom rate dialog, the measured rate shown on the fastest box, and
 * the rows that open other screens. Each test gets a fresh activity, built only after a linear
 * acceleration sensor has been added to the shadow sensor manager. Each test reads its results
 * back from the default shared preferences the screen writes to.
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
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesLinearTest {
    private PreferencesLinear screen;
    private SharedPreferences prefs;
    private Sensor linear;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The sensor is registered before the activity is built, so the screen can find it during
        // setup; fastestSummaryShowsMeasuredRate later sends its events to this same instance.
        linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(linear);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        screen = Robolectric.buildActivity(PreferencesLinear.class).setup().get();
    }

    private CheckBoxPreference box(String key) {
        return (CheckBoxPreference) screen.findPreference(key);
    }

    private void enterRate(String text) {
        // Goes through the real click path, so the box's own listener runs and opens the number
        // dialog that the next line reads.
        box("game").performClick(screen.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK button posts to the main looper, so the stored value and any
        // toast exist before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customRateIsStoredAsTypedAndBadRateFallsBackToFastest() {
        assertTrue(box("fastest").isChecked());
        // The typed text is expected to be kept as the float 750, with the custom box checked in
        // place of the default fastest one.
        enterRate("750");
        assertEquals(750f, prefs.getFloat("customSample", 0), 0);
        assertTrue(box("game").isChecked());

        // Text that is not a number is expected to leave an error toast and put the check back on
        // fastest.
        enterRate("abc");
        assertEquals(screen.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(box("fastest").isChecked());
        assertFalse(box("game").isChecked());
    }

    @Test
    public void fastestSummaryShowsMeasuredRate() throws InterruptedException {
        SensorManager sensorManager = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        // The rate is timed with System.nanoTime, which runs in real time: the shown rate must lie
        // within the bounds timed around the first and the ninth event.
        long[] before = new long[9];
        long[] after = new long[9];
        for (int i = 0; i < 9; i++) {
            Thread.sleep(10);
            before[i] = System.nanoTime();
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(linear, new float[]{1, 0, 0}).build(), linear);
            after[i] = System.nanoTime();
        }
        String summary = box("fastest").getSummary().toString();
        assertTrue(summary, summary.matches("Sensor collection rate: \\d+ Hz"));
        // Strips every non-digit, so "Sensor collection rate: 96 Hz" leaves 96.
        int rate = Integer.parseInt(summary.replaceAll("\\D", ""));
        // Worked case: nine events about 10 ms apart span eight intervals. If after[8] - before[0]
        // is 90 ms, the lower bound is floor(88.9) - 1 = 87 Hz. If before[8] - after[0] is 80 ms,
        // the upper bound is ceil(100) + 1 = 101 Hz, which leaves one hertz of slack on each side
        // of the shown whole number.
        assertTrue(summary, rate >= Math.floor(8e9 / (after[8] - before[0])) - 1);
        assertTrue(summary, rate <= Math.ceil(8e9 / (before[8] - after[0])) + 1);
    }

    @Test
    public void rowsOpenAboutAndCalibration() {
        screen.findPreference("aboutus").performClick(screen.getPreferenceScreen());
        assertEquals(AboutUsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so this check sees only the intent
        // started by the calibration row.
        screen.findPreference("calibratelinear").performClick(screen.getPreferenceScreen());
        assertEquals(CalibrateLinearActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
