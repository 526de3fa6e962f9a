/*
 * Drives the two-sensor chooser inside a SensorScreenHost that works in a temporary folder. The
 * test picks a spinner entry for each sensor by list index and presses Start. It then checks that
 * the host has moved on to the dual graph, and that both chosen sensor names were saved to the
 * default shared preferences under sensorOne and sensorTwo.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiChooserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Picks two sensors by their list index and presses Start. */
    static Fragment choose(SensorScreenHost host, int first, int second) {
        // Both selections are set before the click so the Start handler reads the chosen indexes.
        // The fragment returned is whatever the host shows after Start, not the chooser.
        Fragment chooser = host.show(new MultiFragment());
        ((Spinner) chooser.getView().findViewById(R.id.sensor_one)).setSelection(first);
        ((Spinner) chooser.getView().findViewById(R.id.sensor_two)).setSelection(second);
        host.click(R.id.start_multi);
        return host.current();
    }

    @Test
    public void startStoresBothChoicesAndOpensTheDualGraph() {
        SensorScreenHost host = new SensorScreenHost(folder.getRoot(), false);
        // Index 3 of the first spinner is expected to be the barometer and index 5 of the second
        // the light meter, as the two string checks below show.
        assertTrue(choose(host, 3, 5) instanceof DualSensorGraphFragment);
        // The default null makes the check fail if nothing was stored under sensorOne.
        assertSame(host.activity.getString(R.string.barometer),
                PreferenceManager.getDefaultSharedPreferences(host.activity).getString("sensorOne", null));
        assertSame(host.activity.getString(R.string.light_meter),
                PreferenceManager.getDefaultSharedPreferences(host.activity).getString("sensorTwo", null));
        host.close();
    }
}
