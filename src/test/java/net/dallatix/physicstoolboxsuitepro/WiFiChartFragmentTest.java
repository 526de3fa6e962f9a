/*
 * Tests the Wi-Fi signal screen through the sensor-screen base. rssi() installs a connection with
 * a given signal strength in the shadow WifiManager, and seconds() advances the main looper so the
 * screen's repeated polling can be stepped. The tests cover the chart and readout, the alert shown
 * with no active network, CSV recording under a comma-decimal locale, the pause and restart
 * buttons, and the digital readout tab.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import digital.display.fragment.DigitalFragment;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class WiFiChartFragmentTest extends SensorScreenTest {

    private void rssi(int rssi) {
        // A fresh WifiInfo on each call, so a later call replaces the connection the screen reads.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void seconds(int seconds) {
        // Runs every main-looper task that falls due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void pollsTheSignalStrengthOnAChart() {
        rssi(-55);
        WiFiChartFragment screen = show(new WiFiChartFragment());
        assertEquals("-55 dBm", text(R.id.x_values));
        ViewGroup chart = screen.getView().findViewById(R.id.chart);
        assertEquals(1, chart.getChildCount());
        // The chart container holds exactly one view, a GraphicalView.
        assertTrue(chart.getChildAt(0) instanceof GraphicalView);
        rssi(-60);
        // Two seconds of looper time let the screen poll again and read -60.
        seconds(2);
        assertEquals("-60 dBm", text(R.id.x_values));
    }

    @Test
    public void withoutANetworkShowsAnAlert() {
        // With no active network the screen opens an alert carrying the not-connected message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        show(new WiFiChartFragment());
        assertEquals(app.getString(R.string.not_connected_wifi),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void recordsOneRowPerReadingInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // German writes decimals with a comma, while the regex below demands a dot, so the file
        // must not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            rssi(-55);
            show(new WiFiChartFragment());
            click(R.id.fab);
            // Without storage permission, the fab click creates no log file.
            assertFalse(file("accelerometer_log.csv").exists());
            grantStorage();
            click(R.id.fab);
            // Six seconds between start and stop yield three rows, one reading every two seconds.
            seconds(6);
            click(R.id.fab);
            name("wifi1");
            assertTrue(csv("wifi1").matches("time,RSSI\n(\\d+\\.\\d{3},-55\n){3}"));
            assertEquals("wifi1.csv", shared().getStringExtra(Intent.EXTRA_SUBJECT));
            // Nothing is written to a PhysicsToolboxSuite folder at the storage root.
            assertFalse(new File(storage.getRoot(), "PhysicsToolboxSuite").exists());
        } finally {
            // Restored so that later tests run under the usual default locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void pauseShowsPlayAndRestartReplacesTheScreen() {
        rssi(-55);
        WiFiChartFragment screen = show(new WiFiChartFragment());
        click(R.id.imageButton);
        assertEquals(R.drawable.play, shadowOf(((ImageButton) screen.getView().findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());
        click(R.id.restart_button);
        assertTrue(current() instanceof WiFiChartFragment);
        assertNotSame(screen, current());
    }

    @Test
    public void digitalReadoutPollsTheSignalStrength() {
        rssi(-55);
        show(new WiFiChartFragment());
        ((BottomNavigationView) current().getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.digital);
        // Selecting the digital tab swaps in a DigitalFragment, which is checked after idle().
        idle();
        assertTrue(current() instanceof DigitalFragment);
        assertEquals("-55 dBm", text(R.id.x_values));
        assertEquals(app.getString(R.string.wifi_signal), text(R.id.max_range_textView));
        rssi(-70);
        // The digital readout keeps polling too: -70 appears after two seconds.
        seconds(2);
        assertEquals("-70 dBm", text(R.id.x_values));
    }
}
