/*
 * Checks how the roller-coaster screen routes to its mode screens from a stored mode key. It also
 * checks the gyroscope readout and columns in the accelgyro mode, and the restart button and
 * separator setting in the linearbaro mode. It reuses the host and CSV header of
 * RollerCoasterReadoutAndRecordTest.
 */
package net.dallatix.physicstoolboxsuitepro;

import static android.hardware.Sensor.TYPE_GYROSCOPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RollerModeRoutingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Fragment routedTo(String key) {
        SensorScreenHost.setPreference(key, true);
        SensorScreenHost host = RollerCoasterReadoutAndRecordTest.host(folder.getRoot());
        host.show(new RollerCoasterFragment());
        Fragment shown = host.current();
        host.close();
        // Clears the key again so that the next call in the same test starts with only its own key
        // set.
        SensorScreenHost.setPreference(key, false);
        return shown;
    }

    @Test
    public void eachModeKeyOpensItsScreen() {
        assertEquals(RollerCoasterLinearFragment.class, routedTo("accellinear").getClass());
        assertEquals(RollerCoasterFragmentLinearBaro.class, routedTo("linearbaro").getClass());
        assertEquals(fragment_accelgyro.class, routedTo("accelgyro").getClass());
    }

    @Test
    public void accelGyroModeShowsGyroscopeAndRecordsAllColumns() throws Exception {
        SensorScreenHost.setPreference("accelgyro", true);
        SensorScreenHost host = RollerCoasterReadoutAndRecordTest.host(folder.getRoot());
        host.show(new RollerCoasterFragment());
        host.send(TYPE_GYROSCOPE, 0.5f, 0, 0);
        assertEquals("x: 0.50 ", host.text(R.id.gx_values));
        host.click(R.id.fab);
        host.send(TYPE_GYROSCOPE, 0.5f, 0, 0);
        host.click(R.id.fab);
        assertEquals(RollerCoasterReadoutAndRecordTest.HEADER, host.csv("accelerometer_log.csv").get(0));
        // The last four columns are wx, wy, wz and P; P is 0.00 because no pressure event was
        // sent.
        assertTrue(host.csv("accelerometer_log.csv").get(1).endsWith(",0.50,0.00,0.00,0.00"));
        host.close();
    }

    @Test
    public void linearBaroRestartsAsANewLinearBaroAndHonoursTheSeparatorSetting() throws Exception {
        SensorScreenHost.setPreference("linearbaro", true);
        SensorScreenHost.setPreference("comma", false);
        SensorScreenHost host = RollerCoasterReadoutAndRecordTest.host(folder.getRoot());
        Fragment first = host.show(new RollerCoasterFragmentLinearBaro());
        host.click(R.id.restart_button);
        Fragment second = host.current();
        assertEquals(RollerCoasterFragmentLinearBaro.class, second.getClass());
        // Restart must replace the screen with a new instance of the same class rather than keep
        // the first one.
        assertNotSame(first, second);
        host.click(R.id.fab);
        host.click(R.id.fab);
        // With comma set to false, the header uses semicolons between the same eleven names.
        assertEquals("time;gFx;gFy;gFz;ax;ay;az;wx;wy;wz;P", host.csv("accelerometer_log.csv").get(0));
        host.close();
    }
}
