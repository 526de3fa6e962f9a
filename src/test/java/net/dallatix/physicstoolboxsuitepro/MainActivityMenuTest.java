/*
 * Runs two tests for each screen row. One opens the screen's info page from the menu and presses
 * back; the other opens settings from the screen and again after the info page. Rows give the
 * drawer position, the info fragment and its text, the settings activity before and after info,
 * and where back leads. The constructor resolves the SAME marker and picks the drawer list from
 * the screen name, and picked() builds a full device for that list, starts MainActivity and picks
 * the position. A null info page or settings class means the menu item must leave the screen or
 * start nothing.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Info, settings and back for each screen (the shell's table S) on a full device. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainActivityMenuTest {

    /**
     * Marker for "settings after info equal settings on the screen"; the constructor replaces it
     * with the row's settings class.
     */
    private static final Class<?> SAME = Object.class;
    /** Back from the info page only opens the drawer. */
    private static final int STAYS = -1;

    /**
     * Names each run by its screen label, the first column.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> rows() {
        // Columns are label, drawer position, info fragment, info string, settings activity,
        // settings after info and back target. SystemTemp has no info page, so its info item keeps
        // the screen. WiFi starts no settings on the screen but PreferencesColor after info.
        return Arrays.asList(new Object[][] {
                {"Accelerometer", 0, AccelerometerPrefFragment.class, R.string.info_accelerometer, PreferencesAccelerometer.class, SAME, 0},
                {"Linear", 1, LinearPrefFragment.class, R.string.info_linear, PreferencesLinear.class, SAME, 1},
                {"Gyro", 2, GyroPrefFragment.class, R.string.info_gyroscope, PreferencesGyroscope.class, SAME, 2},
                {"Barometer", 3, BarometerPrefFragment.class, R.string.info_barometer, PreferencesBarometer.class, SAME, 3},
                {"Roller", 4, RollerPrefFragment.class, R.string.info_roller, PreferencesRoller.class, SAME, 4},
                {"Proximeter", 5, ProximeterPrefFragment.class, R.string.info_proximeter, PreferencesTone.class, SAME, 5},
                {"Ruler", 6, RulerPrefFragment.class, R.string.info_ruler, PreferencesRuler.class, SAME, 6},
                {"Magnetometer", 7, MagnetometerPrefFragment.class, R.string.info_magnetometer, PreferencesMagnetometer.class, SAME, 7},
                {"Compass", 8, CompassPrefFragment.class, R.string.info_compass, PreferencesColor.class, SAME, 8},
                {"GPS", 9, GpsPrefFragment.class, R.string.info_gps, PreferencesGPS.class, SAME, 9},
                {"Orientation", 10, OrientationPrefFragment.class, R.string.info_orientation, PreferencesOrientation.class, SAME, 10},
                {"Light", 11, LightPrefFragment.class, R.string.info_light, PreferencesLight.class, SAME, 11},
                {"ColorDetector", 12, ColorDetectorPrefFragment.class, R.string.info_color_detector, PreferencesTone.class, PreferencesColor.class, 12},
                {"Sound", 13, SoundPrefFragment.class, R.string.info_sound, PreferencesSound.class, SAME, 13},
                {"Tone", 14, TonePrefFragment.class, R.string.info_tone, PreferencesTone.class, SAME, 14},
                {"Oscilloscope", 15, OscilloscopePrefFragment.class, R.string.info_oscilloscope, PreferencesColor.class, SAME, 15},
                {"Multi", 18, MultiPrefFragment.class, R.string.info_multi, PreferencesActivity.class, SAME, 18},
                {"ToneGen", 19, ToneGenPrefFragment.class, R.string.info_tone_generator, PreferencesColor.class, SAME, 19},
                {"Color", 20, ColorPrefFragment.class, R.string.info_color, PreferencesColor.class, SAME, STAYS},
                {"Strobe", 21, StrobePrefFragment.class, R.string.info_strobe, PreferencesActivity.class, SAME, 21},
                {"SystemTemp", 26, null, 0, PreferencesBatteryTemperatture.class, null, STAYS},
                {"WiFi", 27, WiFiPrefFragment.class, R.string.info_wifi, null, PreferencesColor.class, STAYS},
                {"Hygrometer", 5, HygrometerPrefFragment.class, R.string.info_hygrometer, PreferencesHygrometer.class, SAME, STAYS},
                {"Thermometer", 6, ThermometerPrefFragment.class, R.string.info_thermometer, PreferencesThermometer.class, SAME, STAYS}});
    }

    private final boolean listB;
    private final int position;
    private final Class<?> infoPage;
    private final int infoText;
    private final Class<?> settings;
    private final Class<?> settingsAfterInfo;
    private final int back;

    public MainActivityMenuTest(String screen, int position, Class<?> infoPage, int infoText, Class<?> settings,
            Class<?> settingsAfterInfo, int back) {
        // Only the hygrometer and thermometer rows use list B, where they sit at 5 and 6; every
        // other row uses list A.
        this.listB = screen.equals("Hygrometer") || screen.equals("Thermometer");
        this.position = position;
        this.infoPage = infoPage;
        this.infoText = infoText;
        this.settings = settings;
        // For example, Gyro passes SAME, so settingsAfterInfo becomes PreferencesGyroscope, while
        // ColorDetector expects PreferencesTone on the screen and PreferencesColor after info.
        this.settingsAfterInfo = settingsAfterInfo == SAME ? settings : settingsAfterInfo;
        this.back = back;
    }

    @After
    public void end() {
        Shell.end();
    }

    /**
     * Both tests start from a fresh activity with the row's entry already picked.
     */
    private MainActivity picked() {
        Shell.fullDevice(listB);
        MainActivity activity = Shell.start();
        Shell.pick(activity, position);
        return activity;
    }

    private static void assertStarts(MainActivity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A null expectation means no activity may have been started at all.
        if (expected == null) {
            assertNull(intent);
            return;
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Besides the class name, the intent must resolve through the package manager, so the
        // activity has to be declared.
        assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));
    }

    @Test
    public void infoPageThenBack() {
        MainActivity activity = picked();
        // Screen and title are captured before opening info so back and the title can be compared
        // with them.
        Fragment screen = Shell.screen(activity);
        String title = Shell.title(activity);
        Shell.menu(activity, R.id.menu_info);
        if (infoPage == null) {
            // With no info page the menu item must leave the very same fragment instance in place.
            assertSame(screen, Shell.screen(activity));
            return;
        }
        assertTrue(infoPage.isInstance(Shell.screen(activity)));
        assertEquals(activity.getString(infoText),
                ((TextView) activity.findViewById(R.id.info_text)).getText().toString());
        // The info page keeps the screen's title.
        assertEquals(title, Shell.title(activity));

        activity.onBackPressed();
        // Idles so the work queued by back finishes before the checks.
        Shell.idle();
        // Back from an info page never finishes the activity.
        assertFalse(activity.isFinishing());
        if (back == STAYS) {
            assertTrue(infoPage.isInstance(Shell.screen(activity)));
        } else {
            // Back restores a screen of the same class, not necessarily the same instance, with
            // the title of list A's entry at back. For example, Multi at 18 returns to entry 18's
            // title. List B rows are all STAYS, so list A is enough here.
            assertSame(screen.getClass(), Shell.screen(activity).getClass());
            assertEquals(Shell.item(false, back), Shell.title(activity));
        }
    }

    @Test
    public void settingsOnTheScreenAndAfterInfo() {
        MainActivity activity = picked();
        Shell.menu(activity, R.id.action_settings);
        assertStarts(activity, settings);
        // Rows without an info page stop after the first settings check.
        if (infoPage == null) return;
        Shell.menu(activity, R.id.menu_info);
        Shell.menu(activity, R.id.action_settings);
        assertStarts(activity, settingsAfterInfo);
    }
}
