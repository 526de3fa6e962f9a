/*
 * Robolectric tests for the linear acceleration screens. Each test sets axis and display
 * preferences, shows a fragment through the base class, feeds linear acceleration events to the
 * sensor kept in setUp, and checks what ends up in the content frame: the fragment class, its text
 * views, its chart series or the recorded CSV. The private helpers write the four axis flags, pick
 * bottom bar items, tear the host down between loop rounds and drive one start, send, stop and
 * name recording cycle. Most cases use the reading (1.5, -2.0, 0), whose total is sqrt(2.25 + 4) =
 * 2.5.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LinearAccelerationFragmentTest extends ScreenTestBase {
    /**
     * The sensor that every send call in this class targets; withoutLinearSensorTheValuesStayEmpty
     * removes it again.
     */
    private Sensor linear;

    @Before
    public void setUp() {
        // The gyroscope feature is passed along here, and the first test turns it off later to
        // make the all-axes screen raise its warning dialog.
        linear = addSensor(Sensor.TYPE_LINEAR_ACCELERATION, PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /**
     * Maps a four-character flag string onto axisLG, axisLX, axisLY and axisLZ in that order, with
     * '1' meaning on, so "1010" turns on G and Y only. Any other character counts as off, and the
     * string needs at least four characters. commit writes synchronously, so the next show already
     * sees the new flags.
     */
    private void axes(String gxyz) {
        prefs.edit().putBoolean("axisLG", gxyz.charAt(0) == '1').putBoolean("axisLX", gxyz.charAt(1) == '1')
                .putBoolean("axisLY", gxyz.charAt(2) == '1').putBoolean("axisLZ", gxyz.charAt(3) == '1').commit();
    }

    /**
     * Setting the selected item fires the bottom bar's listener, and the idle lets any fragment
     * transaction it starts finish before the test reads current().
     */
    private void select(int item) {
        ((BottomNavigationView) current().getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
    }

    /**
     * Pauses, stops and destroys the host and then drops the controller. The loop tests call it at
     * the end of every round, so no screen from one round is still live in the next.
     */
    private void closeScreen() {
        controller.pause().stop().destroy();
        controller = null;
    }

    /**
     * Grants storage first, so the fab doesn't stop at a permission dialog. The first fab click
     * starts recording, the same reading is sent events times, and the second click stops it. The
     * file is then named, and callers find it as name.csv in recordingDir().
     */
    private void record(String name, int events) throws Exception {
        grantStorage();
        click(R.id.fab);
        for (int i = 0; i < events; i++) {
            send(linear, 1.5f, -2.0f, 0);
        }
        click(R.id.fab);
        nameRecording(name);
    }

    @Test
    public void showsLinearAccelerationOnTheAllAxesScreen() {
        show(new LinearAccelerationFragment());
        // With default prefs, the general screen hands over to the all-axes screen.
        assertEquals(GXYZLinearAccelerometer.class, current().getClass());
        send(linear, 1.5f, -2.0f, 0);
        assertEquals("x: 1.50 ", text(R.id.x_values));
        assertEquals("y: -2.00 ", text(R.id.y_values));
        // 2.500 is sqrt(1.5² + 2.0² + 0²), printed with three decimals, while the axis values use
        // two.
        assertEquals(" = 2.500", text(R.id.valueg));
        assertEquals(context.getString(R.string.total_acceleration), text(R.id.total_g_force));
        // No gyroscope warning may be showing while the feature is present.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        closeScreen();

        // Without a gyroscope the screen still opens, but puts up a dialog titled
        // gyroscope_not_detected; the x reading below keeps updating regardless.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, false);
        show(new LinearAccelerationFragment());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(context.getString(R.string.gyroscope_not_detected),
                ((TextView) warning.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        send(linear, 1.5f, -2.0f, 0);
        assertEquals("x: 1.50 ", text(R.id.x_values));
    }

    @Test
    public void firstRunHandsOverToTheIntro() {
        prefs.edit().remove("FIRSTRUN").commit();
        show(new LinearAccelerationFragment());
        // A missing FIRSTRUN flag starts Intro, finishes the host and stores FIRSTRUN as false.
        assertEquals(Intro.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isFinishing());
        assertFalse(prefs.getBoolean("FIRSTRUN", true));
    }

    @Test
    public void axisChoiceSwitchesToTheSubsetScreen() {
        // All 16 combinations in G, X, Y, Z order, each with the screen the general fragment must
        // route to; both "0111" and "0000" leave the general screen in place.
        String[][] table = {
                {"1111", "GXYZLinearAccelerometer"}, {"1110", "GXYLinearAccelerometer"},
                {"1101", "GXZLinearAccelerometer"}, {"1011", "GYZLinearAccelerometer"},
                {"1100", "GXLinearAccelerometer"}, {"1010", "GYLinearAccelerometer"},
                {"1001", "GZLinearAccelerometer"}, {"1000", "GLinearAccelerometer"},
                {"0111", "LinearAccelerationFragment"}, {"0110", "XYLinearFragment"},
                {"0101", "XZLinearFragment"}, {"0011", "YZLinearFragment"},
                {"0100", "XLinearFragment"}, {"0010", "YLinearFragment"},
                {"0001", "ZLinearFragment"}, {"0000", "LinearAccelerationFragment"}};
        for (String[] row : table) {
            axes(row[0]);
            // A new general fragment is shown each round, because routing happens when it is shown
            // with the current flags.
            show(new LinearAccelerationFragment());
            assertEquals(row[0], row[1], current().getClass().getSimpleName());
            closeScreen();
        }
    }

    @Test
    public void fromTheTotalOnlyScreenEveryChoiceStaysLinear() {
        String[] combinations = {"1111", "1110", "1101", "1011", "1100", "1010", "1001", "0111", "0110", "0101",
                "0011", "0100", "0010", "0001", "0000"};
        for (String combination : combinations) {
            // Each round starts on the total-only screen with its matching flags, then changes the
            // flags and pauses and resumes the host so the screen reads them again.
            axes("1000");
            show(new GLinearAccelerometer());
            axes(combination);
            controller.pause().resume();
            idle();
            String shown = current().getClass().getSimpleName();
            // Only the family is checked: whatever screen is chosen, its class name must contain
            // Linear, and the message carries the combination for a failing round.
            assertTrue(combination + " " + shown, shown.contains("Linear"));
            closeScreen();
        }
    }

    @Test
    public void threeAxesFromTheXzScreenSettle() {
        // The XZ screen must not replace itself with itself here, or idling never ends.
        for (String combination : new String[]{"0111", "1111"}) {
            axes("0101");
            show(new XZLinearFragment());
            axes(combination);
            controller.pause().resume();
            idle();
            Fragment settled = current();
            // "0111" must end on the general screen and "1111" on the all-axes screen, the same as
            // the routing table.
            assertEquals(combination.equals("0111") ? LinearAccelerationFragment.class : GXYZLinearAccelerometer.class,
                    settled.getClass());
            // A second idle that still finds the same instance shows that no further replacement
            // is pending.
            idle();
            assertSame(settled, current());
            closeScreen();
        }
    }

    @Test
    public void singleAxisScreensIgnoreTheTotalSetting() {
        // "1100" would route the general screen to the total-plus-X screen, but the X-only screen
        // keeps itself.
        axes("1100");
        show(new XLinearFragment());
        assertEquals(XLinearFragment.class, current().getClass());
    }

    @Test
    public void fourChartScreenFromTheBottomBar() {
        // linelarge is expected to give a line width of 7 on the three renderers checked below.
        prefs.edit().putBoolean("linelarge", true).commit();
        show(new LinearAccelerationFragment());
        select(R.id.multichart);
        assertEquals(LinearAccelerometerMultipleGXYZ.class, current().getClass());
        // The line width reaches the renderers that the y, z and total charts draw with.
        LinearAccelerometerMultipleGXYZ charts = (LinearAccelerometerMultipleGXYZ) current();
        for (org.achartengine.renderer.XYSeriesRenderer line : new org.achartengine.renderer.XYSeriesRenderer[] {
                charts.ySeriesRenderer, charts.zSeriesRenderer, charts.totalSeriesRenderer}) {
            assertEquals(7f, line.getLineWidth(), 0);
        }
        send(linear, 1.5f, -2.0f, 0);
        // The four-chart screen prints x with three decimals, where the all-axes screen uses two.
        assertEquals("x: 1.500 ", text(R.id.x_values));
        // Choosing graph returns to the all-axes screen rather than to the general one.
        select(R.id.graph);
        assertEquals(GXYZLinearAccelerometer.class, current().getClass());
    }

    @Test
    public void vectorScreenFromTheBottomBar() {
        show(new LinearAccelerationFragment());
        select(R.id.vector);
        assertEquals(VectorLinearFragment.class, current().getClass());
        send(linear, 1.5f, -2.0f, 0);
        // The vector screen shows the same two-decimal x and y text.
        assertEquals("x: 1.50 ", text(R.id.x_values));
        assertEquals("y: -2.00 ", text(R.id.y_values));
        select(R.id.graph);
        assertEquals(GXYZLinearAccelerometer.class, current().getClass());
    }

    @Test
    public void pauseShowsPlayAndRecordsNothing() throws Exception {
        grantStorage();
        show(new LinearAccelerationFragment());
        // The first fab click starts recording, so the single reading sent before the pause is the
        // only row expected.
        click(R.id.fab);
        send(linear, 1.5f, -2.0f, 0);
        click(R.id.imageButton);
        ImageButton button = current().getView().findViewById(R.id.imageButton);
        // While paused, the button shows the play drawable.
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        // This reading arrives during the pause and must not reach the file.
        send(linear, 9f, 9f, 9f);
        click(R.id.imageButton);
        click(R.id.fab);
        nameRecording("linpaused");
        List<String> lines = lines(new File(recordingDir(), "linpaused.csv"));
        // The file holds a header plus one row, because the 9, 9, 9 reading was dropped. Rows
        // carry x, y and z with four decimals and the total with three.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).endsWith(",1.5000,-2.0000,0.0000,2.500"));
    }

    @Test
    public void everyPauseIsTakenOffTheChartTime() throws Exception {
        // Only Z is on, so the Z-only screen keeps itself.
        axes("0001");
        Fragment screen = show(new ZLinearFragment());
        send(linear, 0, 0, 2f);
        // Two pauses, of 5000 and 3000 ms of main looper time, each between two clicks of the
        // pause button.
        for (long millis : new long[] {5000, 3000}) {
            click(R.id.imageButton);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            click(R.id.imageButton);
        }
        waitAndIdle(300);
        // The private chart state is read by reflection. The test expects elapsedSeconds to lead
        // the last plotted x by the 5 + 3 = 8 seconds spent paused, within 0.5.
        java.lang.reflect.Field series = ZLinearFragment.class.getDeclaredField("zSeries");
        java.lang.reflect.Field elapsed = ZLinearFragment.class.getDeclaredField("elapsedSeconds");
        series.setAccessible(true);
        elapsed.setAccessible(true);
        XYSeries z = (XYSeries) series.get(screen);
        assertEquals(8, elapsed.getDouble(screen) - z.getX(z.getItemCount() - 1), 0.5);
    }

    @Test
    public void restartShowsANewScreen() {
        show(new LinearAccelerationFragment());
        Fragment old = current();
        click(R.id.restart_button);
        // Restart puts a new all-axes instance in place, and the old fragment no longer listens on
        // the sensor manager.
        assertEquals(GXYZLinearAccelerometer.class, current().getClass());
        assertNotSame(old, current());
        assertFalse(shadowOf(sensorManager).hasListener((SensorEventListener) old));
    }

    @Test
    public void recordNameAndShareCsv() throws Exception {
        show(new LinearAccelerationFragment());
        record("lin1", 3);
        // Three events give a header and three rows, four lines in all.
        List<String> lines = lines(new File(recordingDir(), "lin1.csv"));
        assertEquals("time,ax,ay,az,aT", lines.get(0));
        assertEquals(4, lines.size());
        for (String row : lines.subList(1, 4)) {
            assertTrue(row, row.endsWith(",1.5000,-2.0000,0.0000,2.500"));
        }
        // Naming the recording also starts a share chooser.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        closeScreen();

        // The same flow runs from the X-Y screen, whose share intent must point its stream at the
        // app's content provider.
        axes("0110");
        show(new XYLinearFragment());
        record("lin2", 1);
        Intent share = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .startsWith("content://net.dallatix.physicstoolboxsuitepro.provider/"));
    }

    @Test
    public void orientationScreenOnAndMovingAverage() throws Exception {
        axes("0100");
        // orientation 1 must request landscape, and screen_on must set the keep-screen-on window
        // flag.
        prefs.edit().putInt("orientation", 1).putBoolean("screen_on", true).commit();
        show(new XLinearFragment());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        closeScreen();

        axes("0010");
        prefs.edit().putBoolean("movingaverage", true).commit();
        Fragment screen = show(new YLinearFragment());
        send(linear, 0, 2f, 0);
        java.lang.reflect.Field field = YLinearFragment.class.getDeclaredField("ySeries");
        field.setAccessible(true);
        XYSeries series = (XYSeries) field.get(screen);
        // Polls for up to 3000 ms in 100 ms steps until the first averaged point reaches the Y
        // series, rather than waiting a fixed time.
        for (int waited = 0; waited < 3000 && series.getItemCount() == 0; waited += 100) {
            waitAndIdle(100); // the chart ticks every 100 ms of real time; the first mean needs 4 ticks
        }
        assertNotEquals(0, series.getItemCount());
    }

    @Test
    public void calibrationOffsetsAreSubtracted() {
        prefs.edit().putFloat("offsetxl", 0.1f).commit();
        show(new LinearAccelerationFragment());
        send(linear, 1.5f, 0, 0);
        // The x offset is subtracted from the raw value: 1.5 - 0.1 = 1.40.
        assertEquals("x: 1.40 ", text(R.id.x_values));
    }

    // Rules the jobs rest on.

    @Test
    public void freshInstallUpdatesTheTotalScreens() {
        // Both total screens must show the x reading; the prefix check accepts either two or three
        // decimals.
        for (String combination : new String[]{"1000", "1100"}) {
            axes(combination);
            show(combination.equals("1000") ? new GLinearAccelerometer() : new GXLinearAccelerometer());
            send(linear, 1.5f, -2.0f, 0);
            assertTrue(text(R.id.x_values), text(R.id.x_values).startsWith("x: 1.5"));
            closeScreen();
        }
    }

    @Test
    public void csvWithDecimalCommaAndLocalTime() throws Exception {
        // The default locale is German only while recording, and finally restores it so a failure
        // doesn't leak it into later tests.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            prefs.edit().putBoolean("checkboxPrefLocal", true).commit();
            show(new LinearAccelerationFragment());
            record("lin3", 2);
        } finally {
            Locale.setDefault(saved);
        }
        List<String> lines = lines(new File(recordingDir(), "lin3.csv"));
        // Under a German locale the separator is ';' and decimals use commas. With
        // checkboxPrefLocal, the time column is two-digit groups followed by a run of digits.
        assertEquals("time;ax;ay;az;aT", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).matches("\\d\\d:\\d\\d:\\d\\d:\\d+;1,5000;-2,0000;0,0000;2,500"));
    }

    @Test
    public void withoutLinearSensorTheValuesStayEmpty() {
        // With no linear sensor the routing still lands on the all-axes screen, and the x text
        // stays empty because no event arrives.
        shadowOf(sensorManager).removeSensor(linear);
        show(new LinearAccelerationFragment());
        assertEquals(GXYZLinearAccelerometer.class, current().getClass());
        assertEquals("", text(R.id.x_values));
    }
}
