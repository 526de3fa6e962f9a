/*
 * Robolectric tests for the general magnetometer screen and for the total-plus-X (GX) and X-only
 * screens, driven through MagnetometerScreenTestBase. Each test sets preferences, shows a screen
 * and sends magnetometer readings, then checks text views, chart series, the alert tone or the
 * saved CSV. Most cases use (30, 40, 0), whose total is 50, and gauss mode shows values divided by
 * 100. The static toneOf helper is shared with MagnetometerSubsetScreensTest to reach a screen's
 * alert tone by reflection.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Locale;

public class MagnetometerFragmentTest extends MagnetometerScreenTestBase {

    @Test
    public void graphShowsCorrectedField() {
        show(new MagnetometerFragment());
        send(30, 40, 0);
        assertEquals("x: 30.00 ", text(R.id.x_values));
        assertEquals("y: 40.00 ", text(R.id.y_values));
        assertEquals("z: 0.00       ", text(R.id.z_values));
        // 50.00 is sqrt(30² + 40² + 0²).
        assertEquals(" = 50.00", text(R.id.valueg));

        // With gauss on, the same reading is shown divided by 100, so 30 becomes 0.30 and the
        // total 0.50.
        prefs.edit().putBoolean("gauss", true).commit();
        show(new MagnetometerFragment());
        send(30, 40, 0);
        assertEquals("x: 0.30 ", text(R.id.x_values));
        assertEquals(" = 0.50", text(R.id.valueg));

        // The x offset of 10 is taken off before the total is formed: 40 - 10 = 30, so the total
        // is 50 again.
        prefs.edit().putBoolean("gauss", false).putFloat("offsetxmagnetometer", 10).commit();
        show(new MagnetometerFragment());
        send(40, 40, 0);
        assertEquals("x: 30.00 ", text(R.id.x_values));
        assertEquals(" = 50.00", text(R.id.valueg));
    }

    @Test
    public void gaussChartPlotsTheShownValues() throws Exception {
        grantStorage();
        prefs.edit().putBoolean("gauss", true).putBoolean("movingaverage", true).commit();
        Fragment screen = show(new MagnetometerFragment());
        tap(R.id.fab);
        send(30, 40, 0);
        // Sleeps in real time before idling, giving the moving average time to produce chart
        // points; the fab started a recording first.
        Thread.sleep(600);
        idle();
        assertTrue(chart(screen).getSeriesAt(0).getItemCount() > 0);

        // Normal mode refreshes the readings once a second; the chart plots them as shown.
        prefs.edit().putBoolean("movingaverage", false).putBoolean("fastest", false).putBoolean("normal", true).commit();
        screen = show(new MagnetometerFragment());
        send(30, 40, 0);
        Thread.sleep(1200);
        idle();
        send(30, 40, 0);
        Thread.sleep(300);
        idle();
        XYSeries x = chart(screen).getSeriesAt(0);
        // The last plotted x point must be the gauss value 0.30 that the text shows, not the raw
        // 30.
        assertEquals(0.30, x.getY(x.getItemCount() - 1), 0.001);
    }

    /**
     * Reads the private dataset field declared on MagnetometerFragment. The screen passed in must
     * be that class, or the get call throws.
     */
    private static XYMultipleSeriesDataset chart(Fragment screen) throws Exception {
        Field dataset = MagnetometerFragment.class.getDeclaredField("dataset");
        dataset.setAccessible(true);
        return (XYMultipleSeriesDataset) dataset.get(screen);
    }

    @Test
    public void pauseAndRestart() throws Exception {
        grantStorage();
        Fragment first = show(new MagnetometerFragment());
        tap(R.id.fab);
        send(30, 40, 0);
        tap(R.id.imageButton);
        send(3, 4, 0);
        tap(R.id.imageButton);
        send(6, 8, 0);
        String csv = stopAndSave("paused");
        // Rows end with the total. 50.00 comes from (30, 40, 0) and 10.00 from (6, 8, 0), while
        // 5.00 from (3, 4, 0) was sent during the pause and must be missing.
        assertTrue(csv.contains(",50.00\n") && csv.contains(",10.00\n"));
        assertFalse(csv.contains(",5.00\n"));

        // Restart replaces the screen with a new MagnetometerFragment instance.
        tap(R.id.restart_button);
        assertTrue(current() instanceof MagnetometerFragment);
        assertNotSame(first, current());
    }

    @Test
    public void recordNameShare() throws Exception {
        grantStorage();
        recordAndShare(new MagnetometerFragment(), "run1");
        // GX and X once named a provider that the app does not declare.
        prefs.edit().putBoolean("axisMY", false).putBoolean("axisMZ", false).putBoolean("fastest", true).commit();
        // With Y and Z off, T and X remain on, which matches the GX screen shown here; turning T
        // off next leaves X only.
        recordAndShare(new GXMagnetometerFragment(), "runGX");
        prefs.edit().putBoolean("axisMT", false).commit();
        recordAndShare(new XMagnetometerFragment(), "runX");
    }

    /**
     * Shows the screen, records one (30, 40, 0) reading and saves it under name, then checks the
     * CSV header and row. It also checks the chooser, which wraps an ACTION_SEND with name.csv as
     * subject and a stream URI on the app's provider authority.
     */
    private void recordAndShare(Fragment screen, String name) throws Exception {
        show(screen);
        tap(R.id.fab);
        send(30, 40, 0);
        String csv = stopAndSave(name);
        assertTrue(csv.startsWith("time,Bx,By,Bz,BT\n"));
        assertTrue(csv.contains(",30.00,40.00,0.00,50.00\n"));
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(name + ".csv", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("net.dallatix.physicstoolboxsuitepro.provider",
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void alertTone() throws Exception {
        // With an alert value of 40, a total of 50 sets the tone playing and a total of 5 stops
        // it.
        prefs.edit().putString("alertValueMagnetometer", "40").commit();
        Fragment screen = show(new MagnetometerFragment());
        AlertTone tone = toneOf(screen);
        send(30, 40, 0);
        assertTrue(tone.isPlaying());
        send(3, 4, 0);
        assertFalse(tone.isPlaying());
    }

    /**
     * Looks only at fields declared on the screen's own class, not inherited ones, and returns the
     * first whose type is exactly AlertTone. A screen without one fails the test with an
     * AssertionError.
     */
    static AlertTone toneOf(Fragment screen) throws Exception {
        for (Field f : screen.getClass().getDeclaredFields()) {
            if (f.getType() == AlertTone.class) {
                f.setAccessible(true);
                return (AlertTone) f.get(screen);
            }
        }
        throw new AssertionError("no AlertTone in " + screen);
    }

    @Test
    public void csvSeparatorFollowsLocale() throws Exception {
        grantStorage();
        // A German locale turns the separator into ';' and the decimal point into a comma; finally
        // sets the default to US afterwards.
        Locale.setDefault(Locale.GERMANY);
        try {
            show(new MagnetometerFragment());
            tap(R.id.fab);
            send(30, 40, 0);
            String csv = stopAndSave("de");
            assertTrue(csv.startsWith("time;Bx;By;Bz;BT\n"));
            assertTrue(csv.contains(";30,00;40,00;0,00;50,00\n"));
        } finally {
            Locale.setDefault(Locale.US);
        }
        // The total-only screen always separates with ';'.
        prefs.edit().putBoolean("axisMX", false).putBoolean("axisMY", false).putBoolean("axisMZ", false).commit();
        // With only the total on, the G screen records, and its header is checked after the locale
        // is already back to US.
        show(new GMagnetometerFragment());
        tap(R.id.fab);
        send(30, 40, 0);
        assertTrue(stopAndSave("g").startsWith("time;Bx;By;Bz;BT\n"));
    }

    @Test
    public void noPermissionNoRecording() {
        show(new MagnetometerFragment());
        tap(R.id.fab);
        // Without granted storage the fab only opens an AlertDialog, and no file appears.
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(savedFile("accelerometer_log.csv").exists());
    }

    @Test
    public void localTimeColumn() throws Exception {
        grantStorage();
        prefs.edit().putBoolean("checkboxPrefLocal", true).commit();
        show(new MagnetometerFragment());
        tap(R.id.fab);
        send(30, 40, 0);
        assertTrue(stopAndSave("local").split("\n")[1].matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d,30.00,40.00,0.00,50.00"));
    }
}
