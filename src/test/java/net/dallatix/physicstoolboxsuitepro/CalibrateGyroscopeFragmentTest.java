/*
 * Runs the gyroscope calibration activity three times in one test. Each run uses a new
 * ActivityController that is paused, stopped and destroyed before the next is built, so one run's
 * listeners and pending callbacks cannot reach the next. The runs cover leaving before the delayed
 * snapshot, a full calibration that stores the raw sample as "offsetxg", "offsetyg" and
 * "offsetzg", and the reset button. The shadow gyroscope is registered before the first activity
 * starts.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalibrateGyroscopeFragmentTest {

    @Test
    public void calibration() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensorManager).addSensor(gyroscope);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Back before the snapshot: no dialog, nothing stored.
        ActivityController<CalibrateGyroscopeFragment> controller = Robolectric.buildActivity(CalibrateGyroscopeFragment.class).setup();
        controller.get().findViewById(R.id.calibratebutton).performClick();
        controller.get().onBackPressed();
        // Advancing 3200 ms covers the calibration delay, so a snapshot scheduled by the click
        // would already have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.contains("offsetxg"));
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(CalibrateGyroscopeFragment.class).setup();
        CalibrateGyroscopeFragment activity = controller.get();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{0.02f, -0.01f, 0.03f}).build());
        activity.findViewById(R.id.calibratebutton).performClick();
        assertEquals(activity.getString(R.string.calibration_in_progress), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title confirms completion, and its positive button is what writes the
        // offsets.
        assertEquals(activity.getString(R.string.calibration_complete), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the accelerometer screen, the stored values equal the raw sample exactly, checked
        // with zero tolerance.
        assertEquals(0.02f, prefs.getFloat("offsetxg", 0), 0);
        assertEquals(-0.01f, prefs.getFloat("offsetyg", 0), 0);
        assertEquals(0.03f, prefs.getFloat("offsetzg", 0), 0);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(CalibrateGyroscopeFragment.class).setup();
        // button2 writes zeros, and the default of 1 makes a missing key fail.
        controller.get().findViewById(R.id.button2).performClick();
        assertEquals(0.0f, prefs.getFloat("offsetxg", 1), 0);
        assertEquals(0.0f, prefs.getFloat("offsetzg", 1), 0);
        assertEquals(app.getString(R.string.calibration_offset_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
