/*
 * Opens the dual-sensor graph screen through SensorScreenHost, which is given a temporary folder
 * and two sensor types, and through MultiChooserTest.choose. It checks listener registration,
 * labels and unit conversion, and a recorded CSV file. A second test opens the screen without a
 * choice.
 */
package net.dallatix.physicstoolboxsuitepro;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_LIGHT;
import static android.hardware.Sensor.TYPE_PRESSURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorEventListener;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DualGraphTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void plotsAndRecordsTheTwoChosenSensors() throws Exception {
        SensorScreenHost host = new SensorScreenHost(folder.getRoot(), true, TYPE_PRESSURE, TYPE_LIGHT);
        // The object returned by the choice of items 3 and 5 must be registered as a listener for
        // both the pressure and the light sensor.
        SensorEventListener dual = (SensorEventListener) MultiChooserTest.choose(host, 3, 5);
        assertTrue(shadowOf(host.sensorManager).hasListener(dual, host.sensorManager.getDefaultSensor(TYPE_PRESSURE)));
        assertTrue(shadowOf(host.sensorManager).hasListener(dual, host.sensorManager.getDefaultSensor(TYPE_LIGHT)));
        host.send(TYPE_PRESSURE, 1013.25f);
        host.send(TYPE_LIGHT, 250f);
        // Pressure is sent in hPa and shown in Pa: 1013.25 × 100 = 101325.00.
        assertEquals("101325.00 Pa", host.text(R.id.x_values));
        assertEquals(host.activity.getString(R.string.barometric_pressure), host.text(R.id.max_range_textView));
        assertEquals("250.00 lx", host.text(R.id.gx_values));
        assertEquals(host.activity.getString(R.string.luminosity_n), host.text(R.id.gyroscope));

        // The two fab clicks bracket one pressure event, and the file is expected to hold exactly
        // one data row.
        host.click(R.id.fab);
        host.send(TYPE_PRESSURE, 1013.25f);
        host.click(R.id.fab);
        List<String> lines = host.csv("multi_report.csv");
        // The file starts with an empty line, then a header of time and the two symbols, with each
        // field followed by a comma.
        assertEquals("", lines.get(0));
        assertEquals("time,p,I,", lines.get(1));
        // The time may be any decimal, including exponent form; the light column holds 250 even
        // though no light event was sent between the clicks.
        assertTrue(lines.get(2), lines.get(2).matches("[0-9.E-]+,101325\\.00,250\\.00,"));
        host.close();
    }

    @Test
    public void withoutAChoiceItShowsAccelerationAndListensToNothing() {
        SensorScreenHost host = new SensorScreenHost(folder.getRoot(), false, TYPE_ACCELEROMETER, TYPE_PRESSURE);
        host.show(new DualSensorGraphFragment());
        // Without a choice, the label falls back to linear acceleration and nothing is listened
        // to, although both sensors exist.
        assertEquals(host.activity.getString(R.string.linear_acceleration), host.text(R.id.max_range_textView));
        assertTrue(shadowOf(host.sensorManager).getListeners().isEmpty());
        host.close();
    }
}
