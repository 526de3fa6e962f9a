/*
 * Tests the accelerometer calibration screen, which takes the latest sample when calibrate is
 * pressed and waits before showing a confirmation dialog. It then writes per-axis offsets to
 * "offsetx", "offsety" and "offsetz". setUp registers a shadow accelerometer before any activity
 * is created, so the screen can find the sensor and listen to it, and fetches the default
 * preferences the screen writes.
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
public class CalibrateGForceFragmentTest {
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void calibrationStoresTheLastSampleAsOffsets() {
        CalibrateGForceFragment screen = Robolectric.setupActivity(CalibrateGForceFragment.class);
        // The sample must reach the listener before the click, because calibration uses the last
        // value received.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0.49f, -0.98f, 9.8f}).build());
        screen.findViewById(R.id.calibratebutton).performClick();
        assertEquals(screen.getString(R.string.calibration_in_progress), ShadowToast.getTextOfLatestToast());
        // Advancing the main looper by 3200 ms lets the delayed step run and show the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Defaults of 9 make a missing key fail. The expected offsets equal each reading divided
        // by 9.8, with z also less 1: 0.49/9.8 = 0.05, −0.98/9.8 = −0.1 and 9.8/9.8 − 1 = 0.
        assertEquals(0.05f, prefs.getFloat("offsetx", 9), 1e-4);
        assertEquals(-0.1f, prefs.getFloat("offsety", 9), 1e-4);
        assertEquals(0f, prefs.getFloat("offsetz", 9), 1e-4);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resetWritesZeros() {
        prefs.edit().putFloat("offsetx", 0.3f).commit();
        CalibrateGForceFragment screen = Robolectric.setupActivity(CalibrateGForceFragment.class);
        // button2 writes zero to every axis, shows the disabled toast and finishes without showing
        // any dialog.
        screen.findViewById(R.id.button2).performClick();
        assertEquals(0f, prefs.getFloat("offsetx", 9), 0);
        assertEquals(0f, prefs.getFloat("offsetz", 9), 0);
        assertEquals(screen.getString(R.string.calibration_offset_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
