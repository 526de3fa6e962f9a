/*
 * Shows that a DigitalFragment made for the pressure sensor keeps that choice when its activity is
 * recreated. The restored fragment then applies the stored mmHg unit and barometer offset to a new
 * reading.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import digital.display.fragment.DigitalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DigitalFragmentTest {

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void pressureSourceSurvivesRecreation() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes both settings before any fragment exists to read them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mmHg", true).putFloat("offsetb", 0.75f).commit();
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(barometer);
        ActivityController<FragmentHostActivity> controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();
        DigitalFragment fragment = new DigitalFragment();
        // The sensor type travels in the arguments bundle, which Android saves and restores with
        // the fragment across recreation.
        fragment.setArguments(DigitalFragment.args(Sensor.TYPE_PRESSURE));
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();

        // After recreate the old fragment instance is gone, so the one in content_frame is looked
        // up again.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment restored = controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // This event reaches whichever listener the restored fragment registered.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{1012.5f}).build());
        assertEquals(app.getString(R.string.barometric_pressure), text(restored, R.id.max_range_textView));
        // 1012.5 plus the 0.75 offset is 1013.25 hPa, one standard atmosphere, which is 760.00
        // mmHg.
        assertEquals("760.00 mmHg", text(restored, R.id.x_values));
        controller.pause().stop().destroy();
    }
}
