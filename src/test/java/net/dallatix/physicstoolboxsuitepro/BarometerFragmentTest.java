/*
 * Checks the barometer screen built on SensorScreenTest. It covers unit conversion and calibration
 * offset, the custom-rate refresh thread, and CSV recording with pause, naming, sharing and locale
 * formats. It also covers the storage permission gate, window settings taken from preferences, and
 * the digital and altimeter views reached from the bottom navigation. The helpers here set the
 * barometer feature flag and register a pressure sensor, rewrite the unit preferences and cycle
 * pause/resume so the fragment rereads them, and switch bottom-navigation items. Readings are
 * pushed with send() and read back as view text.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import digital.display.fragment.DigitalFragment;

import java.text.DecimalFormat;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BarometerFragmentTest extends SensorScreenTest {

    /**
     * The feature flag and the sensor are independent: a pressure sensor is registered even when
     * feature is false, which withoutTheFeatureWarnsAndStillReads relies on.
     */
    private Sensor barometer(boolean feature) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, feature);
        return addSensor(Sensor.TYPE_PRESSURE);
    }

    private void unit(String key, float offset) {
        // All three unit flags are cleared before one is set, so only the chosen unit stays true.
        // commit writes synchronously, and the pause/resume that follows makes the fragment pick
        // up the new values.
        prefs.edit().putBoolean("hPa", false).putBoolean("inHg", false).putBoolean("mmHg", false)
                .putBoolean(key, true).putFloat("offsetb", offset).commit();
        controller.pause().resume();
    }

    private void select(int item) {
        ((BottomNavigationView) current().getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
    }

    /**
     * Reads the title view of the most recent dialog, so it only works after some dialog has been
     * shown.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void showsPressureInTheChosenUnit() {
        Sensor barometer = barometer(true);
        BarometerFragment screen = show(new BarometerFragment());
        // With no unit flag set the value appears in pascals: 1013.25 hPa times 100 gives
        // 101325.00 Pa.
        send(barometer, 1013.25f);
        assertEquals("101325.00 Pa", text(R.id.x_values));
        assertEquals(app.getString(R.string.barometric_pressure), text(R.id.max_range_textView));
        ViewGroup chart = screen.getView().findViewById(R.id.chart);
        assertEquals(1, chart.getChildCount());
        assertTrue(chart.getChildAt(0) instanceof GraphicalView);
        // Each pair is a unit key and the text expected for 1013.25 hPa; 29.92 inHg and 760.00
        // mmHg are the same pressure in those units.
        String[][] units = {{"hPa", "1013.25 hPa"}, {"inHg", "29.92 inHg"}, {"mmHg", "760.00 mmHg"}};
        for (String[] u : units) {
            unit(u[0], 0);
            send(barometer, 1013.25f);
            assertEquals(u[1], text(R.id.x_values));
        }
        // The offset is added to the reading, so 1013.25 − 1.25 gives 1012.00 hPa. After all the
        // resumes the chart must still hold a single GraphicalView.
        unit("hPa", -1.25f);
        send(barometer, 1013.25f);
        assertEquals("1012.00 hPa", text(R.id.x_values));
        assertEquals(1, chart.getChildCount());
    }

    @Test
    public void customRateRefreshesFromItsThread() throws Exception {
        Sensor barometer = barometer(true);
        // With "game" set and customSample 10, the display is refreshed from a separate thread
        // rather than straight from the sensor callback. The test therefore sleeps 400 ms and then
        // idles the main looper before reading the text.
        prefs.edit().putBoolean("game", true).putBoolean("hPa", true).putFloat("customSample", 10).commit();
        show(new BarometerFragment());
        send(barometer, 1000);
        Thread.sleep(400);
        idle();
        assertEquals("1000.00 hPa", text(R.id.x_values));
    }

    @Test
    public void recordsNamesAndSharesTheCsv() throws Exception {
        Sensor barometer = barometer(true);
        prefs.edit().putBoolean("hPa", true).commit();
        grantStorage();
        show(new BarometerFragment());
        click(R.id.fab);
        for (int i = 0; i < 3; i++) send(barometer, 1013.25f);
        click(R.id.fab);
        // The first fab click starts recording and the second stops it. The string name() returns
        // must have the shape yyyy-MM-ddHH.mm.ss before "baro" is used.
        assertTrue(name("baro").matches("\\d{4}-\\d{2}-\\d{2}\\d{2}\\.\\d{2}\\.\\d{2}"));
        // Expects one header line and one row per reading, each with a seconds value to three
        // decimals. The working file accelerometer_log.csv must be gone once the log is named, and
        // the name is kept under "fileName".
        assertTrue(csv("baro").matches("time,P\n(\\d+\\.\\d{3},1013\\.25\n){3}"));
        assertFalse(file("accelerometer_log.csv").exists());
        assertEquals("baro", prefs.getString("fileName", null));
        // The share intent carries the file name as its subject and a content URI with the app's
        // file provider authority.
        Intent send = shared();
        assertEquals("baro.csv", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("net.dallatix.physicstoolboxsuitepro.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void pauseSkipsRowsAndRestartReplacesTheScreen() throws Exception {
        Sensor barometer = barometer(true);
        grantStorage();
        BarometerFragment screen = show(new BarometerFragment());
        click(R.id.fab);
        send(barometer, 1000);
        // imageButton toggles pause: the icon becomes play while paused and returns to pause on
        // the second click.
        click(R.id.imageButton);
        assertEquals(R.drawable.play, shadowOf(((ImageButton) screen.getView().findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());
        send(barometer, 1000);
        click(R.id.imageButton);
        assertEquals(R.drawable.pause, shadowOf(((ImageButton) screen.getView().findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());
        send(barometer, 1000);
        click(R.id.fab);
        name("paused");
        // Header plus two rows: three readings were sent, but the one sent while paused was not
        // logged.
        assertEquals(3, csv("paused").split("\n").length);
        click(R.id.restart_button);
        assertTrue(current() instanceof BarometerFragment);
        // Restart must put a new BarometerFragment in place rather than keep the old instance.
        assertNotSame(screen, current());
    }

    @Test
    public void decimalCommaLocaleUsesSemicolonAndLocalTime() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally so later tests keep their own number
        // formatting.
        Locale.setDefault(Locale.GERMANY);
        try {
            Sensor barometer = barometer(true);
            prefs.edit().putBoolean("hPa", true).putBoolean("checkboxPrefLocal", true).commit();
            grantStorage();
            show(new BarometerFragment());
            click(R.id.fab);
            send(barometer, 1013.25f);
            click(R.id.fab);
            name("de");
            // With a decimal-comma locale the separator becomes a semicolon and 1013.25 is written
            // as 1013,25. checkboxPrefLocal switches the time column to an HH:mm:ss:SSS shaped
            // local time.
            assertTrue(csv("de").matches("time;P\n\\d{2}:\\d{2}:\\d{2}:\\d{3};1013,25\n"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void recordingWaitsForTheStoragePermission() {
        barometer(true);
        show(new BarometerFragment());
        click(R.id.fab);
        // Without the storage permission the fab only shows a permission dialog and creates no log
        // file. After the grant, the same click creates accelerometer_log.csv.
        assertEquals(app.getString(R.string.permission_required), dialogTitle());
        assertFalse(file("accelerometer_log.csv").exists());
        grantStorage();
        click(R.id.fab);
        assertTrue(file("accelerometer_log.csv").exists());
    }

    @Test
    public void keepsScreenOnAndLandscapeFromSettings() {
        barometer(true);
        // orientation 1 is expected to lock the activity to landscape.
        prefs.edit().putBoolean("screen_on", true).putInt("orientation", 1).commit();
        show(new BarometerFragment());
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
    }

    @Test
    public void withoutTheFeatureWarnsAndStillReads() {
        Sensor barometer = barometer(false);
        show(new BarometerFragment());
        // A missing feature flag brings up a warning dialog, yet readings from the registered
        // sensor are still shown.
        assertEquals(app.getString(R.string.barometer_not), dialogTitle());
        send(barometer, 1000);
        assertEquals("100000.00 Pa", text(R.id.x_values));
    }

    @Test
    public void digitalItemShowsTheReadout() {
        Sensor barometer = barometer(true);
        prefs.edit().putBoolean("hPa", true).commit();
        show(new BarometerFragment());
        select(R.id.digital);
        assertTrue(current() instanceof DigitalFragment);
        // DigitalFragment shows the reading in the same x_values view, using the hPa unit chosen
        // above.
        send(barometer, 1013.25f);
        assertEquals("1013.25 hPa", text(R.id.x_values));
    }

    @Test
    public void altimeterItemShowsAltitude() {
        Sensor barometer = barometer(true);
        show(new BarometerFragment());
        select(R.id.altimeter);
        assertTrue(current() instanceof AltimeterFragment);
        send(barometer, 1013.25f);
        // At the reference pressure 1013.25 the altitude is 0.00 m. Other readings must match
        // SensorManager.getAltitude formatted to two decimals.
        assertEquals("0.00 m", text(R.id.x_values));
        send(barometer, 900);
        assertEquals(new DecimalFormat("0.00").format(SensorManager.getAltitude(1013.25f, 900f)) + " m", text(R.id.x_values));
        click(R.id.imageButton);
        // One click on imageButton in the altimeter must leave mode at 1.
        assertEquals(1, ((AltimeterFragment) current()).mode);
    }

    @Test
    public void altimeterWithoutSensorSaysSo() {
        show(new AltimeterFragment());
        // With no pressure sensor registered, the readout shows the no-barometer message instead
        // of a value.
        assertEquals(app.getString(R.string.device_no_barometer), text(R.id.x_values));
    }
}
