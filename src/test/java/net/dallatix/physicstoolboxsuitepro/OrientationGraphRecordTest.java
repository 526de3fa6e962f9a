/*
 * Turns on the graphinclinometer preference, shows the orientation graph in an inclinometer host
 * and presses the fab before and after one azimuth event of 90 degrees. It then reads back the CSV
 * file the host names and checks the header and the first data row.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrientationGraphRecordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsTheAnglesToCsv() throws Exception {
        // Set before the fragment is shown, so the screen sees the option when it starts.
        SensorScreenHost.setPreference("graphinclinometer", true);
        SensorScreenHost host = InclinometerReadoutTest.host(folder.getRoot(), true);
        host.show(new OrientationGraphFragment());
        // The first press starts recording, so the event sent next is logged. The second press
        // ends recording before the file is read.
        host.click(R.id.fab);
        InclinometerReadoutTest.sendAzimuth90(host);
        host.click(R.id.fab);
        List<String> lines = host.csv("accelerometer_log.csv");
        assertEquals("time,Azimuth,Pitch,Roll", lines.get(0));
        // Time must have exactly three decimals and azimuth must read 90.000. Pitch and roll are
        // left unchecked by the trailing pattern.
        assertTrue(lines.get(1), lines.get(1).matches("\\d+\\.\\d\\d\\d,90\\.000,.*"));
        host.close();
    }
}
