/*
 * Exercises the barometer calibration activity, which keeps a pressure offset in the "offsetb"
 * preference. A shadow pressure sensor is registered on the shadow SensorManager. show() pushes
 * one reading to every listener and returns the label text, so each assertion reflects the offset
 * in force at that reading. Buttons step the stored offset up or down, and one resets it to zero
 * and closes the activity.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalibrateBarometerActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);

    private String show(CalibrateBarometerActivity activity, float pressure) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{pressure}).build());
        return ((TextView) activity.findViewById(R.id.textView19)).getText().toString();
    }

    @Test
    public void offsetIsStoredShownAndDisabled() {
        sensors.addSensor(barometer);
        CalibrateBarometerActivity activity = Robolectric.setupActivity(CalibrateBarometerActivity.class);
        // The label shows the reading plus the offset, followed by the offset in brackets: 1000
        // with offset 0 gives "1000.00 hPa (0.00)".
        assertEquals("1000.00 hPa (0.00)", show(activity, 1000));
        // button5 adds 1.0, so the next 1000 reading shows 1001.00. button4 then subtracts 0.1,
        // leaving 0.9.
        activity.findViewById(R.id.button5).performClick();
        assertEquals(1.0f, prefs.getFloat("offsetb", 0), 1e-6);
        assertEquals("1001.00 hPa (1.00)", show(activity, 1000));
        activity.findViewById(R.id.button4).performClick();
        assertEquals(0.9f, prefs.getFloat("offsetb", 0), 1e-6);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.button2).performClick();
        // The default of 1 makes the assertion fail if the key is removed rather than written as
        // 0.
        assertEquals(0.0f, prefs.getFloat("offsetb", 1), 0);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.calibration_offset_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stepsStartFromTheStoredOffset() {
        // Steps start from the stored value, not from zero: button3 takes 2.0 down by 1.0 to 1.0,
        // and button6 adds 0.1 for 1.1.
        prefs.edit().putFloat("offsetb", 2.0f).commit();
        CalibrateBarometerActivity activity = Robolectric.setupActivity(CalibrateBarometerActivity.class);
        activity.findViewById(R.id.button3).performClick();
        assertEquals(1.0f, prefs.getFloat("offsetb", 0), 1e-6);
        activity.findViewById(R.id.button6).performClick();
        assertEquals(1.1f, prefs.getFloat("offsetb", 0), 1e-6);
    }
}
