/*
 * Runs one Robolectric test per drawer entry, with rows built from two tables of expected screens,
 * one for each drawer list. Each row carries the list letter, the entry position, the expected
 * class and an optional intent extra key and value, which the constructor stores in fields.
 * entryOpensItsScreen sets up a full device for that list, starts MainActivity and picks the
 * entry. An Activity class is checked against the next started intent, and any other class against
 * the fragment held in contentFragment. Every row also checks the title and the drawer's checked
 * position.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.dallatix.physicstoolboxfieldvisualizer.android.activities.activities.visualizer.LaunchScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Each drawer entry of both lists on a full device opens its screen, checks the entry and takes its title. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MainActivityDrawerTest {

    /**
     * Rows are in drawer order, so a row's index is its position in list A, e.g. index 16 is the
     * spectrum analyzer. A one-class row expects no extra, and the AnalyzerActivity rows add the
     * extra key and the value that key must carry.
     */
    private static final Object[][] LIST_A = {
            {AccelerometerFragment.class}, {LinearAccelerationFragment.class}, {GyroscopeFragment.class},
            {BarometerFragment.class}, {RollerCoasterFragment.class}, {ProximeterFragment.class}, {RulerFragment.class},
            {MagnetometerFragment.class}, {CompassFragment.class}, {GpsFragment.class}, {InclinometerFragment.class},
            {LightSensorFragment.class}, {ColorDetectorFragment.class}, {SoundMeterFragment.class}, {ToneFragment.class},
            {OscilloscopeFragment.class}, {AnalyzerActivity.class, "spectrum", "spectrum"},
            {AnalyzerActivity.class, "spectrogram", "spectrum"}, {MultiFragment.class}, {ToneGeneratorFragment.class},
            {ColorFragment.class}, {Camera2Fragment.class}, {MainActivityPlay.class}, {AltimeterFragment.class},
            {SensorInfoFragment.class}, {LaunchScreenActivity.class}, {BatteryTemperatureFragment.class},
            {WiFiChartFragment.class}};
    /**
     * List B adds the hygrometer and thermometer at positions 5 and 6, so later entries shift by
     * two (the proximeter is 7 here but 5 in A). It uses MultiViewFragment and ends at the sensor
     * info screen, with no launch screen, battery or Wi-Fi rows.
     */
    private static final Object[][] LIST_B = {
            {AccelerometerFragment.class}, {LinearAccelerationFragment.class}, {GyroscopeFragment.class},
            {BarometerFragment.class}, {RollerCoasterFragment.class}, {HygrometerFragment.class}, {Thermometer.class},
            {ProximeterFragment.class}, {RulerFragment.class}, {MagnetometerFragment.class}, {CompassFragment.class},
            {GpsFragment.class}, {InclinometerFragment.class}, {LightSensorFragment.class},
            {ColorDetectorFragment.class}, {SoundMeterFragment.class}, {ToneFragment.class},
            {OscilloscopeFragment.class}, {AnalyzerActivity.class, "spectrum", "spectrum"},
            {AnalyzerActivity.class, "spectrogram", "spectrogram"}, {MultiViewFragment.class},
            {ToneGeneratorFragment.class}, {ColorFragment.class}, {Camera2Fragment.class}, {MainActivityPlay.class},
            {AltimeterFragment.class}, {SensorInfoFragment.class}};

    /**
     * Names each run by list letter and position, e.g. "A 16".
     */
    @Parameters(name = "{0} {1}")
    public static Collection<Object[]> rows() {
        List<Object[]> rows = new ArrayList<>();
        // List A rows come first and list B rows follow, 28 plus 27 rows in all.
        for (int p = 0; p < LIST_A.length; p++) rows.add(row("A", p, LIST_A[p]));
        for (int p = 0; p < LIST_B.length; p++) rows.add(row("B", p, LIST_B[p]));
        return rows;
    }

    private static Object[] row(String list, int p, Object[] expected) {
        // Pads to five slots so the constructor's five parameters always get a value. A one-class
        // row leaves extraKey and extraValue null, while {AnalyzerActivity, "spectrum",
        // "spectrum"} at A 16 becomes {"A", 16, AnalyzerActivity, "spectrum", "spectrum"}.
        Object[] row = Arrays.copyOf(new Object[] {list, p}, 5);
        System.arraycopy(expected, 0, row, 2, expected.length);
        return row;
    }

    private final boolean listB;
    private final int position;
    private final Class<?> expected;
    private final String extraKey;
    private final String extraValue;

    public MainActivityDrawerTest(String list, int position, Class<?> expected, String extraKey, String extraValue) {
        // Any letter other than "B" means list A.
        this.listB = list.equals("B");
        this.position = position;
        this.expected = expected;
        this.extraKey = extraKey;
        this.extraValue = extraValue;
    }

    @After
    public void end() {
        // Runs after every row, also when the test throws, because JUnit calls @After methods
        // whatever the outcome.
        Shell.end();
    }

    @Test
    public void entryOpensItsScreen() {
        Shell.fullDevice(listB);
        MainActivity activity = Shell.start();
        Shell.pick(activity, position);
        // An Activity is not placed in content_frame, so its check reads the intent recorded by
        // the shadow activity instead.
        if (Activity.class.isAssignableFrom(expected)) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(expected.getName(), started.getComponent().getClassName());
            // Only the analyzer rows set a key, so this checks which mode the analyzer is asked to
            // open.
            if (extraKey != null) assertEquals(extraValue, started.getStringExtra(extraKey));
        } else {
            // Some screens (the linear accelerometer) put their chosen mode in content_frame at once.
            assertTrue(String.valueOf(activity.contentFragment), expected.isInstance(activity.contentFragment));
            // Being an instance is not enough; the screen must also be added to the fragment
            // manager.
            assertTrue(Shell.screen(activity).isAdded());
        }
        // Title and checked row are checked for activity entries too, so an entry that starts
        // another activity must still be marked in the drawer.
        assertEquals(Shell.item(listB, position), Shell.title(activity));
        assertEquals(position, Shell.drawerList(activity).getCheckedItemPosition());
        // For the colour screen the action bar must also be hidden; other rows do not check it.
        if (expected == ColorFragment.class) assertFalse(activity.getSupportActionBar().isShowing());
    }
}
