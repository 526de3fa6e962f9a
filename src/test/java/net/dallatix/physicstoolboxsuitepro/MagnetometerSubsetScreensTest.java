/*
 * Tests how the general magnetometer screen routes to a screen for each combination of axis flags,
 * and how every subset screen routes back when all flags are on. It also covers the settings
 * activity, the alert tone on subset screens, the digital readout, the four-chart screen and the
 * moving average on the total-only screen. axes writes the four flags from a letter string before
 * a screen is shown, and MagnetometerFragmentTest.toneOf reaches the alert tone by reflection.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;

import java.lang.reflect.Field;

import androidx.fragment.app.Fragment;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The axis-subset screens, the digital readout and the four-chart screen. */
public class MagnetometerSubsetScreensTest extends MagnetometerScreenTestBase {
    /** Axes on (T = total) and the screen that shows them. */
    private static final Object[][] SCREENS = {
            {"T", GMagnetometerFragment.class}, {"TX", GXMagnetometerFragment.class},
            {"TXY", GXYMagnetometerFragment.class}, {"TXZ", GXZMagnetometerFragment.class},
            {"TY", GYMagnetometerFragment.class}, {"TYZ", GYZMagnetometerFragment.class},
            {"TZ", GZMagnetometerFragment.class}, {"X", XMagnetometerFragment.class},
            {"XY", XYMagnetometerFragment.class}, {"XYZ", XYZMagnetometerFragment.class},
            {"XZ", XZMagnetometerFragment.class}, {"Y", YMagnetometerFragment.class},
            {"YZ", YZMagnetometerFragment.class}, {"Z", ZMagnetometerFragment.class}};

    /**
     * A flag is on when its letter appears anywhere in the string, so "TZ" turns on axisMT and
     * axisMZ, and "" turns all four off; letter order doesn't matter.
     */
    private void axes(String on) {
        prefs.edit().putBoolean("axisMT", on.contains("T")).putBoolean("axisMX", on.contains("X"))
                .putBoolean("axisMY", on.contains("Y")).putBoolean("axisMZ", on.contains("Z")).commit();
    }

    @Test
    public void axisPrefsRouteToSubset() {
        // The user unchecks Y and Z in the settings; opening them also stores fastest = true.
        ActivityController<PreferencesMagnetometer> settings = Robolectric.buildActivity(PreferencesMagnetometer.class).setup();
        ((CheckBoxPreference) settings.get().findPreference("axisMY")).setChecked(false);
        ((CheckBoxPreference) settings.get().findPreference("axisMZ")).setChecked(false);
        // The settings activity is closed before the stored fastest flag is checked.
        settings.pause().stop().destroy();
        assertTrue(prefs.getBoolean("fastest", false));

        // T and X remain on, so the general screen hands over to GX, which still shows the full
        // total of 50.
        show(new MagnetometerFragment());
        assertTrue(current() instanceof GXMagnetometerFragment);
        send(30, 40, 0);
        assertEquals("x: 30.00 ", text(R.id.x_values));
        assertEquals(" = 50.00", text(R.id.valueg));
    }

    @Test
    public void routingTable() throws Exception {
        // Each letter set must route the general screen to the class in its row, and the letters
        // become the failure message.
        for (Object[] row : SCREENS) {
            axes((String) row[0]);
            show(new MagnetometerFragment());
            assertEquals((String) row[0], row[1], current().getClass());
        }
        // With no flag on, the general screen keeps itself.
        axes("");
        assertTrue(show(new MagnetometerFragment()) instanceof MagnetometerFragment);
        // With all four on, every subset screen routes back, so each show must return a
        // MagnetometerFragment.
        axes("TXYZ");
        for (Object[] row : SCREENS) {
            Fragment screen = show((Fragment) ((Class<?>) row[1]).newInstance());
            assertEquals((String) row[0], MagnetometerFragment.class, screen.getClass());
        }
    }

    @Test
    public void emptyAlertTextIsOff() throws Exception {
        // An empty alert value means no alert: a total near 707 from (300, 400, 500) plays no tone
        // on any of these screens.
        prefs.edit().putString("alertValueMagnetometer", "").commit();
        for (String on : new String[] {"X", "XYZ", "YZ", "Z"}) {
            axes(on);
            Fragment screen = show(new MagnetometerFragment());
            send(300, 400, 500);
            assertFalse(on, MagnetometerFragmentTest.toneOf(screen).isPlaying());
        }
    }

    @Test
    public void alertSoundsAgainAfterAPause() throws Exception {
        prefs.edit().putString("alertValueMagnetometer", "40").commit();
        // On the total-plus-Z screen a total of 50 is over 40, and after a pause and resume the
        // same reading must start the tone again.
        axes("TZ");
        show(new MagnetometerFragment());
        send(30, 40, 0);
        assertTrue(MagnetometerFragmentTest.toneOf(current()).isPlaying());
        controller.pause().resume();
        idle();
        send(30, 40, 0);
        assertTrue(MagnetometerFragmentTest.toneOf(current()).isPlaying());
        // A final total of 5 is sent below the alert value.
        send(3, 4, 0);
    }

    @Test
    public void digitalReadout() {
        // With an x offset of 10, the reading (13, 4, 0) shows as Bx 3.00 with a total of 5.00.
        prefs.edit().putFloat("offsetxmagnetometer", 10).commit();
        show(new MagnetometerFragment());
        tap(R.id.digital);
        Fragment digital = current();
        assertTrue(digital instanceof DigitalMagnetometerFragment);
        send(13, 4, 0);
        assertEquals("Bx: 3.00", text(R.id.x_values));
        assertEquals("By: 4.00", text(R.id.y_values));
        assertEquals("Bz: 0.00", text(R.id.z_values));
        assertEquals("BT: 5.00", text(R.id.valueg));
        assertEquals(digital.getString(R.string.magnetic_field), text(R.id.units));

        // Gauss divides by 100, so (300, 400, 0) also shows as 3.00 and 5.00, and the units label
        // switches to the gauss string.
        prefs.edit().putFloat("offsetxmagnetometer", 0).putBoolean("gauss", true).commit();
        digital = show(new DigitalMagnetometerFragment());
        send(300, 400, 0);
        assertEquals("Bx: 3.00", text(R.id.x_values));
        assertEquals("BT: 5.00", text(R.id.valueg));
        assertEquals(digital.getString(R.string.magnetic_gauss), text(R.id.units));

        // graph returns to the general screen, and the digital screen must have stopped listening.
        tap(R.id.graph);
        assertTrue(current() instanceof MagnetometerFragment);
        assertFalse(shadowOf(sensorManager).hasListener((DigitalMagnetometerFragment) digital));
    }

    @Test
    public void multichart() {
        show(new MagnetometerFragment());
        // The four-chart screen shows the same two-decimal x text and total as the general screen,
        // and graph returns to it.
        tap(R.id.multichart);
        assertTrue(current() instanceof MagnetometerFragmentMultipleGXYZ);
        send(30, 40, 0);
        assertEquals("x: 30.00 ", text(R.id.x_values));
        assertEquals(" = 50.00", text(R.id.valueg));
        tap(R.id.graph);
        assertTrue(current() instanceof MagnetometerFragment);
    }

    @Test
    public void movingAverageOnTotal() throws Exception {
        // The total-only screen, with moving average on, must put points into its first series
        // within 600 ms of real time after recording starts.
        grantStorage();
        axes("T");
        prefs.edit().putBoolean("movingaverage", true).commit();
        Fragment screen = show(new GMagnetometerFragment());
        tap(R.id.fab);
        send(30, 40, 0);
        Thread.sleep(600);
        idle();
        Field dataset = GMagnetometerFragment.class.getDeclaredField("dataset");
        dataset.setAccessible(true);
        assertTrue(((XYMultipleSeriesDataset) dataset.get(screen)).getSeriesAt(0).getItemCount() > 0);
    }
}
