/*
 * Checks the roller-coaster screen end to end in a host with accelerometer, gyroscope, pressure
 * and linear acceleration sensors. It covers the readouts, a recorded CSV with its renamed shared
 * copy, pausing, and two settings. HEADER and host() are shared with RollerModeRoutingTest.
 */
package net.dallatix.physicstoolboxsuitepro;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_GYROSCOPE;
import static android.hardware.Sensor.TYPE_LINEAR_ACCELERATION;
import static android.hardware.Sensor.TYPE_PRESSURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RollerCoasterReadoutAndRecordTest {
    /**
     * In the first test the gF columns come from the accelerometer, the a columns from linear
     * acceleration, the w columns from the gyroscope, and P from pressure.
     */
    static final String HEADER = "time,gFx,gFy,gFz,ax,ay,az,wx,wy,wz,P";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static SensorScreenHost host(File storage) {
        return new SensorScreenHost(storage, true, TYPE_ACCELEROMETER, TYPE_GYROSCOPE, TYPE_PRESSURE, TYPE_LINEAR_ACCELERATION);
    }

    @Test
    public void showsReadoutsAndRecordsAndSharesTheCsv() throws Exception {
        SensorScreenHost host = host(folder.getRoot());
        host.show(new RollerCoasterFragment());
        host.send(TYPE_ACCELEROMETER, 0, 0, 9.8f);
        host.send(TYPE_PRESSURE, 1013.25f);
        // An accelerometer z of 9.8 is expected to show as 1.00, and pressure is expected on the
        // bx row with two decimals.
        assertEquals("z: 1.00 ", host.text(R.id.z_values));
        assertEquals("x: 1013.25 ", host.text(R.id.bx_values));

        host.click(R.id.fab);
        host.send(TYPE_LINEAR_ACCELERATION, 0.5f, 0, 0);
        host.send(TYPE_GYROSCOPE, 0, 0.25f, 0);
        host.click(R.id.fab);
        List<String> lines = host.csv("accelerometer_log.csv");
        assertEquals(HEADER, lines.get(0));
        // The header plus one row for each of the two events sent while recording.
        assertEquals(3, lines.size());
        // The row carries the latest value of every sensor, including the accelerometer and
        // pressure values sent before recording began, so each column keeps its last value until a
        // new event arrives.
        assertTrue(lines.get(2), lines.get(2).endsWith(",0.00,0.00,1.00,0.50,0.00,0.00,0.00,0.25,0.00,1013.25"));

        Intent share = host.nameAndShare("ride");
        assertTrue(new File(folder.getRoot(), "PhysicsToolboxSuitePro/ride.csv").exists());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        host.close();
    }

    @Test
    public void pausedEventsAreNotRecordedAndSettingsApply() throws Exception {
        SensorScreenHost.setPreference("checkboxPrefLocal", true);
        SensorScreenHost.setPreference("screen_on", true);
        SensorScreenHost host = host(folder.getRoot());
        host.show(new RollerCoasterFragment());
        // With screen_on set, the window must carry the FLAG_KEEP_SCREEN_ON bit.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        host.click(R.id.fab);
        host.send(TYPE_PRESSURE, 1000f);
        // The two presses of the image button bracket the 1001 and 1002 events, which must not
        // appear in the file.
        host.click(R.id.imageButton);
        host.send(TYPE_PRESSURE, 1001f);
        host.send(TYPE_PRESSURE, 1002f);
        host.click(R.id.imageButton);
        host.send(TYPE_PRESSURE, 1003f);
        host.click(R.id.fab);
        List<String> lines = host.csv("accelerometer_log.csv");
        assertEquals(3, lines.size());
        // With checkboxPrefLocal set, the first column is expected as two-digit hours, minutes and
        // seconds and three-digit milliseconds, joined by colons.
        assertTrue(lines.get(1), lines.get(1).matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d,.*,1000\\.00"));
        assertTrue(lines.get(2), lines.get(2).endsWith(",1003.00"));
        host.close();
    }
}
