/*
 * Exercises the accelerometer settings activity under Robolectric, with a shadow accelerometer
 * registered before each activity starts. The rate checkboxes act as a group where checking one
 * clears the others. The custom-rate dialog caps the stored value and falls back to fastest on bad
 * input. The fastest row reports an event rate measured from sensor events. A paused and resumed
 * activity must listen again, and the calibrate row must launch calibration.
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
public class PreferencesAccelerometerTest {
    private PreferencesAccelerometer screen;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The sensor has to exist before the activity is built, or the screen would find no
        // default accelerometer to listen to.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A fresh activity is built for each test, so checkbox state from one test does not carry
        // into the next.
        screen = Robolectric.buildActivity(PreferencesAccelerometer.class).setup().get();
    }

    private CheckBoxPreference box(String key) {
        return (CheckBoxPreference) screen.findPreference(key);
    }

    /**
     * Clicking the game row opens the rate dialog, and its view is the text field. The positive
     * button commits the entry. Idling the main looper runs any work the handler posted, such as
     * toasts, before the asserts.
     */
    private void enterRate(String text) {
        box("game").performClick(screen.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freshScreenChecksFastest() {
        assertTrue(box("fastest").isChecked());
        assertTrue(prefs.getBoolean("fastest", false));
    }

    @Test
    public void customRateIsCappedAndBadRateFallsBackToFastest() {
        // 750 is stored as 400, yet the toast repeats the typed 750.0, so the cap applies to the
        // saved value only.
        enterRate("750");
        assertEquals(400f, prefs.getFloat("customSample", 0), 0);
        assertEquals("Sensor collection rate 750.0 Hz", ShadowToast.getTextOfLatestToast());
        assertTrue(box("game").isChecked());
        assertFalse(box("fastest").isChecked());

        // 0 is rejected: an error toast shows, fastest is checked again, game is cleared and the
        // stored rate stays at the earlier 400.
        enterRate("0");
        assertEquals(screen.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(box("fastest").isChecked());
        assertFalse(box("game").isChecked());
        assertEquals(400f, prefs.getFloat("customSample", 0), 0);
    }

    @Test
    public void normalUnchecksTheOtherRates() {
        // Checking normal must clear both fastest, which is on by default, and game.
        box("normal").performClick(screen.getPreferenceScreen());
        assertTrue(box("normal").isChecked());
        assertFalse(box("fastest").isChecked());
        assertFalse(box("game").isChecked());
    }

    @Test
    public void fastestSummaryShowsMeasuredRate() throws InterruptedException {
        SensorManager sensorManager = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The screen times events with System.nanoTime, which runs in real time: the rate it shows
        // must lie within the bounds timed around the first and the ninth event.
        long[] before = new long[9];
        long[] after = new long[9];
        for (int i = 0; i < 9; i++) {
            // Sleeping about 10 ms before each event keeps the time span measurable.
            Thread.sleep(10);
            before[i] = System.nanoTime();
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
            after[i] = System.nanoTime();
        }
        String summary = box("fastest").getSummary().toString();
        assertTrue(summary, summary.matches("Sensor collection rate: \\d+ Hz"));
        int rate = Integer.parseInt(summary.replaceAll("\\D", ""));
        // Nine events give eight intervals. With roughly 10 ms each, after[8]-before[0] is about
        // 80 ms, so 8e9/8e7 gives about 100 Hz as the lower bound. The tighter span
        // before[8]-after[0] gives the upper bound, and the ±1 allows for rounding.
        assertTrue(summary, rate >= Math.floor(8e9 / (after[8] - before[0])) - 1);
        assertTrue(summary, rate <= Math.ceil(8e9 / (before[8] - after[0])) + 1);
    }

    @Test
    public void returningToTheScreenListensAgain() {
        // A second activity is built here. The listener check targets this one, not the screen
        // from setUp.
        org.robolectric.android.controller.ActivityController<PreferencesAccelerometer> controller =
                Robolectric.buildActivity(PreferencesAccelerometer.class).setup();
        controller.pause().resume();
        SensorManager sensorManager = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensorManager).hasListener(controller.get(),
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
    }

    @Test
    public void calibrateRowOpensCalibration() {
        screen.findPreference("calibrategforce").performClick(screen.getPreferenceScreen());
        // The row must start an intent whose component is this class.
        assertEquals(CalibrateGForceFragment.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
