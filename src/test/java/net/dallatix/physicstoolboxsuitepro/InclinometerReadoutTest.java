/*
 * Checks which screen InclinometerFragment and OrientationGraphFragment settle on, according to
 * the graphinclinometer preference. It also checks that the readout prints the azimuth computed
 * from one accelerometer reading and one magnetic-field reading. Each test uses a SensorScreenHost
 * set up with those two sensor types.
 */
package net.dallatix.physicstoolboxsuitepro;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InclinometerReadoutTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a host on the given storage folder, with or without write permission, offering the
     * accelerometer and the magnetometer.
     */
    static SensorScreenHost host(java.io.File storage, boolean writeGranted) {
        return new SensorScreenHost(storage, writeGranted, TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD);
    }

    /** Level device whose field gives an azimuth of 90°. */
    static void sendAzimuth90(SensorScreenHost host) {
        host.send(TYPE_ACCELEROMETER, 0, 0, 9.81f);
        host.send(TYPE_MAGNETIC_FIELD, -30, 0, -40);
    }

    @Test
    public void showsAzimuthAndSwitchesToTheGraphWhenChosen() {
        SensorScreenHost host = host(folder.getRoot(), false);
        host.show(new InclinometerFragment());
        sendAzimuth90(host);
        assertTrue(host.text(R.id.x_values), host.text(R.id.x_values).startsWith("Azimuth 90.000"));
        host.close();

        // With graphinclinometer set, showing InclinometerFragment leaves OrientationGraphFragment
        // in the frame.
        SensorScreenHost.setPreference("graphinclinometer", true);
        host = host(folder.getRoot(), false);
        host.show(new InclinometerFragment());
        assertEquals(OrientationGraphFragment.class, host.current().getClass());
        host.close();
    }

    @Test
    public void readoutModeKeepsTheReadoutWithoutBouncing() {
        SensorScreenHost host = host(folder.getRoot(), false);
        host.show(new OrientationGraphFragment());
        // Without the preference, the graph screen hands over to the readout, and a second look
        // still finds the readout there.
        assertEquals(InclinometerFragment.class, host.current().getClass());
        assertEquals(InclinometerFragment.class, host.current().getClass());
        host.close();
    }
}
