/*
 * Drives the linear-acceleration calibration screen under Robolectric. A fake linear sensor is
 * registered before the activity starts and one reading is delivered. Calibrate and the confirming
 * dialog are pressed, and the stored offsets are read back. A second instance's reset button is
 * then checked to zero the offsets and show a toast.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalibrateLinearActivityTest {

    @Test
    public void calibrationStoresTheLastSampleAndResetClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The sensor has to be in the shadow manager before setupActivity, so the activity can
        // find it and register the listener that the next event reaches.
        Sensor linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensorManager).addSensor(linear);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        CalibrateLinearActivity screen = Robolectric.setupActivity(CalibrateLinearActivity.class);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(linear, new float[]{0.1f, -0.2f, 0.05f}).build(), linear);
        screen.findViewById(R.id.calibratebutton).performClick();
        // The main looper is paused, so the fake clock is moved 3.2 s forward to let delayed work
        // run; without this, getLatestAlertDialog would find no dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default 9 is far from every expected offset, so a missing key fails the check
        // instead of passing by chance.
        assertEquals(0.1f, prefs.getFloat("offsetxl", 9), 1e-6);
        assertEquals(-0.2f, prefs.getFloat("offsetyl", 9), 1e-6);
        assertEquals(0.05f, prefs.getFloat("offsetzl", 9), 1e-6);
        assertTrue(screen.isFinishing());

        CalibrateLinearActivity again = Robolectric.setupActivity(CalibrateLinearActivity.class);
        again.findViewById(R.id.button2).performClick();
        // A delta of 0 means reset must store exactly zero.
        assertEquals(0f, prefs.getFloat("offsetxl", 9), 0);
        assertEquals(screen.getString(R.string.calibration_offset_disabled), ShadowToast.getTextOfLatestToast());
    }
}
