package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LightMeterTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ShadowSensorManager sensors;
    private Sensor light;

    @Before
    public void setUp() {
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        light = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    private void lux(float value) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{value}).build());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void click(PreferenceActivity activity, String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
    }

    @Test
    public void calibrationStoresOffsetAndShowsIt() {
        CalibrateLightSensorActivity activity = Robolectric.setupActivity(CalibrateLightSensorActivity.class);
        TextView text = activity.findViewById(R.id.textView19);
        lux(100);
        assertEquals("100.00 lx (0.00)", text.getText().toString());
        activity.findViewById(R.id.button5).performClick();
        assertEquals(1.0f, prefs.getFloat("offsetlight", -9), 0);
        lux(100);
        assertEquals("101.00 lx (1.00)", text.getText().toString());
        activity.findViewById(R.id.button4).performClick();
        assertEquals(0.9f, prefs.getFloat("offsetlight", -9), 1e-6);
        activity.findViewById(R.id.button3).performClick();
        assertEquals(-0.1f, prefs.getFloat("offsetlight", -9), 1e-6);
        activity.findViewById(R.id.button6).performClick();
        assertEquals(0.0f, prefs.getFloat("offsetlight", -9), 1e-6);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.button5).performClick();
        activity.findViewById(R.id.button2).performClick();
        assertEquals(0.0f, prefs.getFloat("offsetlight", -9), 0);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.calibration_offset_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsPickUnitAndOpenCalibration() {
        PreferencesLight activity = Robolectric.setupActivity(PreferencesLight.class);
        click(activity, "footcandle");
        assertTrue(prefs.getBoolean("footcandle", false));
        assertFalse(prefs.getBoolean("lux", true));
        click(activity, "checkboxPrefLocal");
        assertTrue(prefs.getBoolean("checkboxPrefLocal", false));
        assertFalse(prefs.getBoolean("checkboxPref0", true));
        click(activity, "calibratelight");
        assertEquals(CalibrateLightSensorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "aboutus");
        assertEquals(AboutUsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "privacypolicy");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
