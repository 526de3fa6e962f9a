/*
 * Exercises the magnetometer calibration screen. Each test starts with a stored x offset of 5 and
 * an activity that has already received one field reading of (12, -3, 40). The test then confirms,
 * declines or disables calibration and reads the shared preferences back.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CalibrateMagnetometerActivityTest {
    private SensorManager sensorManager;
    private Sensor magnetometer;
    private SharedPreferences prefs;
    private CalibrateMagnetometerActivity activity;

    @Before
    public void open() {
        Context app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(magnetometer);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Seeding 5 gives the decline test a known old value to watch survive; commit writes it
        // before the activity starts.
        prefs.edit().putFloat("offsetxmagnetometer", 5).commit();
        activity = Robolectric.buildActivity(CalibrateMagnetometerActivity.class).setup().get();
        // This is sent after setup so the activity's listener exists; these values are what a
        // confirmed calibration must store.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {12, -3, 40}).build());
    }

    /**
     * Shared steps for both dialog answers: click calibrate, advance the paused clock 3.2 s so the
     * dialog appears, press the given button, then idle to run what the click posted.
     */
    private void calibrateAndPress(int button) {
        activity.findViewById(R.id.calibratebutton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void calibration() {
        calibrateAndPress(DialogInterface.BUTTON_POSITIVE);
        assertEquals(12f, prefs.getFloat("offsetxmagnetometer", 0), 0);
        assertEquals(-3f, prefs.getFloat("offsetymagnetometer", 0), 0);
        assertEquals(40f, prefs.getFloat("offsetzmagnetometer", 0), 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void calibrationNoKeepsOld() {
        // Declining keeps the seeded 5 rather than the new reading of 12.
        calibrateAndPress(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5f, prefs.getFloat("offsetxmagnetometer", 0), 0);
    }

    @Test
    public void disableWritesZeros() {
        activity.findViewById(R.id.button2).performClick();
        // The default 1 differs from the expected 0, so only a stored zero passes.
        assertEquals(0f, prefs.getFloat("offsetxmagnetometer", 1), 0);
        assertEquals(0f, prefs.getFloat("offsetzmagnetometer", 1), 0);
        assertEquals(activity.getString(R.string.calibration_offset_disabled), ShadowToast.getTextOfLatestToast());
    }
}
