/*
 * Robolectric tests of the accelerometer hub and the screens it switches to. They cover the
 * g-force display, axis-subset routing, the multi-chart and vector screens, first-run handover to
 * the intro, pause, restart, CSV recording and sharing, the storage-permission prompt, sampling
 * rates, filters, calibration, and locale-aware CSV output. They also check SmoothingFilter under
 * each of its method names. The host, controller, preferences and sensor helpers come from
 * ScreenTestBase, and several tests destroy the controller themselves before showing another
 * screen.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sensor.processing.filter.lowpass.LowPassFilter;
import sensor.processing.filter.lowpass.impl.SmoothingFilter;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerFragmentTest extends ScreenTestBase {
    private Sensor accelerometer;
    private Sensor gravity;

    /**
     * Every test starts with an accelerometer and a gravity sensor. The accelerometer range of
     * 39.2 m/s² is 4 g (39.2 / 9.8), which the range label shows.
     */
    @Before
    public void setUp() {
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, ACCELEROMETER);
        shadowOf(accelerometer).setMaximumRange(39.2f);
        gravity = addSensor(Sensor.TYPE_GRAVITY, ACCELEROMETER);
    }

    /**
     * Takes four characters in the order total, x, y, z. '1' turns an axis on and any other
     * character turns it off, so "1001" means total and z only.
     */
    private void axes(String gxyz) {
        prefs.edit().putBoolean("axisAG", gxyz.charAt(0) == '1').putBoolean("axisAX", gxyz.charAt(1) == '1')
                .putBoolean("axisAY", gxyz.charAt(2) == '1').putBoolean("axisAZ", gxyz.charAt(3) == '1').commit();
    }

    private void select(int item) {
        ((BottomNavigationView) current().getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
    }

    /**
     * A reading of 9.8 m/s² on z shows as 1.00 g, with two decimals on this screen.
     */
    @Test
    public void showsGForceAndMaximumRange() {
        show(new AccelerometerFragment());
        send(accelerometer, 0, 0, 9.8f);
        assertEquals("x: 0.00 ", text(R.id.x_values));
        assertEquals("z: 1.00 ", text(R.id.z_values));
        assertEquals(" = 1.00", text(R.id.valueg));
        assertEquals(context.getString(R.string.maximum_range) + "4.00", text(R.id.max_range_textView));
    }

    /**
     * Even with every rate flag off the screen still shows readings. The total-only screen uses
     * three decimals.
     */
    @Test
    public void totalOnlyScreenReadsWithNoRateChecked() {
        axes("1000");
        prefs.edit().putBoolean("fastest", false).putBoolean("normal", false).putBoolean("game", false).commit();
        show(new AccelerometerFragment());
        assertEquals(GAccelerometerFragment.class, current().getClass());
        send(accelerometer, 0, 0, 9.8f);
        assertEquals(" = 1.000", text(R.id.valueg));
    }

    @Test
    public void firstRunHandsOverToTheIntro() {
        for (Fragment screen : new Fragment[]{new AccelerometerFragment(), new AccelerometerFragmentMultiGXYZ(),
                new GYZAccelerometerFragment()}) {
            // Removing "FIRSTRUN" makes each screen start the intro, finish its host and store the
            // flag as false.
            prefs.edit().remove("FIRSTRUN").commit();
            show(screen);
            assertEquals(Intro.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
            assertTrue(host.isFinishing());
            assertFalse(prefs.getBoolean("FIRSTRUN", true));
            controller.pause().stop().destroy();
        }
        // The last controller was destroyed inside the loop, so the field is cleared before the
        // next show.
        controller = null;
        show(new AccelerometerFragment());
        // With the flag now false, no intro is started.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void axisChoiceSwitchesToTheSubsetScreenAndBack() {
        // Maps each of the 16 axis strings to the screen the hub must switch to. "1111" and "0000"
        // both stay on the hub itself.
        String[][] table = {
                {"1111", "AccelerometerFragment"}, {"1110", "GXYAccelerometerFragment"},
                {"1101", "GXZAccelerometerFragment"}, {"1011", "GYZAccelerometerFragment"},
                {"1100", "GXAccelerometerFragment"}, {"1010", "GYAccelerometerFragment"},
                {"1001", "GZAccelerometerFragment"}, {"1000", "GAccelerometerFragment"},
                {"0111", "XYZAccelerometerFragment"}, {"0110", "XYAccelerometerFragment"},
                {"0101", "XZAccelerometerFragment"}, {"0011", "YZAccelerometerFragment"},
                {"0100", "XAccelerometerFragment"}, {"0010", "YAccelerometerFragment"},
                {"0001", "ZAccelerometerFragment"}, {"0000", "AccelerometerFragment"}};
        for (String[] row : table) {
            axes(row[0]);
            show(new AccelerometerFragment());
            // The axis string is the failure message, so a wrong row names its own combination.
            assertEquals(row[0], row[1], current().getClass().getSimpleName());
            axes("1111");
            // After the axes go back to "1111", a pause and resume must bring the hub back, so the
            // axis check runs again on resume.
            controller.pause().resume();
            idle();
            assertEquals(row[0], AccelerometerFragment.class, current().getClass());
            controller.pause().stop().destroy();
        }
        controller = null;
    }

    @Test
    public void fourChartScreenFromTheBottomBarAndTheGzSetting() {
        show(new AccelerometerFragment());
        select(R.id.multichart);
        assertEquals(AccelerometerFragmentMultiGXYZ.class, current().getClass());
        send(accelerometer, 0, 0, 9.8f);
        // The four-chart screen shows three decimals, unlike the hub's two.
        assertEquals("z: 1.000 ", text(R.id.z_values));
        assertEquals(" = 1.000", text(R.id.valueg));
        select(R.id.graph);
        assertEquals(AccelerometerFragment.class, current().getClass());
        controller.pause().stop().destroy();

        // With only total and z chosen, "multi_gforce_pref" must beat the GZ subset screen.
        axes("1001");
        prefs.edit().putBoolean("multi_gforce_pref", true).commit();
        show(new AccelerometerFragment());
        assertEquals(AccelerometerFragmentMultiGXYZ.class, current().getClass());
    }

    @Test
    public void vectorScreenFromTheBottomBarAndTheGzSetting() {
        show(new AccelerometerFragment());
        select(R.id.vector);
        assertEquals(VectorAccelerometerFragment.class, current().getClass());
        // 4.9 and -9.8 m/s² divide by 9.8 to 0.50 and -1.00 g.
        send(accelerometer, 4.9f, -9.8f, 0);
        assertEquals("x: 0.50 ", text(R.id.x_values));
        assertEquals("y: -1.00 ", text(R.id.y_values));
        select(R.id.graph);
        assertEquals(AccelerometerFragment.class, current().getClass());
        controller.pause().stop().destroy();

        // With "kalman" on, the vector screen must listen to the gravity sensor.
        prefs.edit().putBoolean("kalman", true).commit();
        Fragment vector = show(new VectorAccelerometerFragment());
        assertTrue(shadowOf(sensorManager).hasListener((VectorAccelerometerFragment) vector, gravity));
        controller.pause().stop().destroy();

        axes("1001");
        prefs.edit().putBoolean("vector_data_display_gforce", true).commit();
        show(new AccelerometerFragment());
        assertEquals(VectorAccelerometerFragment.class, current().getClass());
    }

    @Test
    public void pauseShowsPlayAndRecordsNothing() throws Exception {
        grantStorage();
        show(new AccelerometerFragment());
        click(R.id.fab);
        send(accelerometer, 0, 0, 9.8f);
        // While paused, the button shows the play icon and the 9.8 on x is not recorded. The file
        // therefore holds the header and the single earlier row, with a total of 1.00.
        click(R.id.imageButton);
        ImageButton button = current().getView().findViewById(R.id.imageButton);
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        send(accelerometer, 9.8f, 0, 0);
        click(R.id.imageButton);
        assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        click(R.id.fab);
        nameRecording("paused");
        List<String> lines = lines(new File(recordingDir(), "paused.csv"));
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).endsWith(",0.0000,0.0000,1.0000,1.00"));
    }

    @Test
    public void restartStartsTheSameScreenAgain() {
        show(new AccelerometerFragment());
        // Restart must finish the host and start Host again without animation.
        click(R.id.restart_button);
        assertTrue(host.isFinishing());
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(Host.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
    }

    @Test
    public void recordNameAndShareCsv() throws Exception {
        grantStorage();
        show(new AccelerometerFragment());
        click(R.id.fab);
        for (int i = 0; i < 3; i++) {
            send(accelerometer, 0, 0, 9.8f);
            // The 100 ms gaps give the rows different time stamps, which the pattern below expects
            // with four decimals.
            Thread.sleep(100);
        }
        click(R.id.fab);
        nameRecording("run1");

        List<String> lines = lines(new File(recordingDir(), "run1.csv"));
        assertEquals("time,gFx,gFy,gFz,TgF", lines.get(0));
        assertEquals(4, lines.size());
        for (String row : lines.subList(1, 4)) {
            assertTrue(row, row.matches("\\d+\\.\\d{4},0\\.0000,0\\.0000,1\\.0000,1\\.00"));
        }
        // The working file must not remain after the recording is named, only the named copy.
        assertFalse(new File(recordingDir(), "accelerometer_log.csv").exists());
        assertEquals("run1", prefs.getString("fileName", null));
        // Sharing goes through a chooser whose inner intent carries the file name as subject and a
        // content URI from the app's provider.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("run1.csv", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .startsWith("content://net.dallatix.physicstoolboxsuitepro.provider/"));
    }

    @Test
    public void recordingAsksForStoragePermissionFirst() {
        show(new AccelerometerFragment());
        // With no storage permission granted, the fab shows a dialog first. Its positive button
        // asks for permission with request code 1, and no file is written.
        click(R.id.fab);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(host).getLastRequestedPermission().requestCode);
        assertFalse(new File(recordingDir(), "accelerometer_log.csv").exists());
    }

    @Test
    public void normalRateUpdatesOnItsTimerOnly() throws Exception {
        prefs.edit().putBoolean("fastest", false).putBoolean("normal", true).commit();
        show(new AccelerometerFragment());
        // At the normal rate a sample is not shown at once, only on the next tick of the screen's
        // timer, which 1500 ms covers.
        send(accelerometer, 0, 0, 9.8f);
        assertEquals("", text(R.id.z_values));
        waitAndIdle(1500);
        assertEquals("z: 1.00 ", text(R.id.z_values));
    }

    @Test
    public void filterAndDisplayOptions() {
        prefs.edit().putBoolean("lowpass", true).putBoolean("screen_on", true).commit();
        show(new AccelerometerFragment());
        send(accelerometer, 0, 0, 9.8f);
        // The first sample passes through the low-pass filter as 9.8. The second moves it by 0.18
        // of the way to 0, giving 9.8 − 1.764 = 8.036 m/s², which shows as 0.82 g.
        send(accelerometer, 0, 0, 0);
        assertEquals("z: 0.82 ", text(R.id.z_values));
        assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause().stop().destroy();

        prefs.edit().putBoolean("lowpass", false).putBoolean("kalman", true).commit();
        Fragment hub = show(new AccelerometerFragment());
        // With "kalman" on, the hub listens to the gravity sensor instead of the raw
        // accelerometer.
        assertTrue(shadowOf(sensorManager).hasListener((AccelerometerFragment) hub, gravity));
        assertFalse(shadowOf(sensorManager).hasListener((AccelerometerFragment) hub, accelerometer));
    }

    @Test
    public void calibrationOffsetsAreSubtracted() {
        // The offset is in g: 0.49 m/s² is 0.05 g, and subtracting the 0.05 offset leaves 0.00.
        prefs.edit().putFloat("offsetx", 0.05f).commit();
        show(new AccelerometerFragment());
        send(accelerometer, 0.49f, 0, 9.8f);
        assertEquals("x: 0.00 ", text(R.id.x_values));
    }

    // Rules the jobs rest on.

    @Test
    public void smoothingFilterUnderEachName() {
        SmoothingFilter filter = new SmoothingFilter();
        // The first call returns the input unchanged. The second gives 9.8 + 0.18 × (0 − 9.8) =
        // 8.036.
        float[] first = filter.filter(new float[]{0, 0, 9.8f});
        assertEquals(9.8f, first[2], 0);
        assertEquals(8.036f, filter.filter(new float[]{0, 0, 0})[2], 1e-4);

        LowPassFilter alias = new SmoothingFilter();
        // Alpha 0.5, then b seeds the output with 2. apply then gives 2 + 0.5 × (0 − 2) = 1. With
        // alpha 1, b gives 1 + 1 × (4 − 1) = 4.
        alias.a(0.5f);
        alias.b(new float[]{2});
        assertEquals(1f, alias.apply(new float[]{0})[0], 0);
        alias.setAlpha(1f);
        assertEquals(4f, alias.b(new float[]{4})[0], 0);
        // Both names set alpha to 0, so the output stays at 4 whatever the input.
        alias.setTimeConstant(0f);
        ((SmoothingFilter) alias).setCoefficient(0f);
        assertEquals(4f, alias.filter(new float[]{8})[0], 0);
    }

    @Test
    public void freshInstallUpdatesTheNumbersOnEveryScreen() {
        for (Fragment screen : new Fragment[]{new GAccelerometerFragment(), new GXAccelerometerFragment(),
                new AccelerometerFragmentMultiGXYZ()}) {
            // Each screen gets the axis string that matches it, so the hub logic does not route
            // away from it.
            axes(screen instanceof GAccelerometerFragment ? "1000" : screen instanceof GXAccelerometerFragment ? "1100" : "1111");
            show(screen);
            send(accelerometer, 0, 0, 9.8f);
            assertTrue(text(R.id.z_values), text(R.id.z_values).startsWith("z: 1.00"));
            controller.pause().stop().destroy();
        }
        controller = null;
    }

    @Test
    public void movingAverageFillsTheYAndZCharts() throws Exception {
        prefs.edit().putBoolean("movingaverage", true).commit();
        for (String axis : new String[]{"0010", "0001"}) {
            axes(axis);
            Fragment screen = show(axis.equals("0010") ? new YAccelerometerFragment() : new ZAccelerometerFragment());
            String field = axis.equals("0010") ? "ySeries" : "zSeries";
            send(accelerometer, 0, 4.9f, 4.9f);
            // The chart series are private fields, so they are read by reflection under the
            // axis-specific name.
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
            f.setAccessible(true);
            XYSeries series = (XYSeries) f.get(screen);
            // Polls in 100 ms steps for up to 3000 ms, stopping as soon as the series has a point.
            for (int waited = 0; waited < 3000 && series.getItemCount() == 0; waited += 100) {
                waitAndIdle(100); // the chart ticks every 100 ms of real time; the first mean needs 4 ticks
            }
            assertNotEquals(field, 0, series.getItemCount());
            controller.pause().stop().destroy();
        }
        controller = null;
    }

    @Test
    public void withoutAccelerometerTheRangeIsZero() {
        // With no accelerometer present, the range label falls back to 0.00.
        shadowOf(sensorManager).removeSensor(accelerometer);
        show(new AccelerometerFragment());
        assertEquals(context.getString(R.string.maximum_range) + "0.00", text(R.id.max_range_textView));
    }

    @Test
    public void csvRowsInBatchesWithLocaleAndLocalTime() throws Exception {
        Locale saved = Locale.getDefault();
        // The German locale switches the CSV to ';' separators and decimal commas. It is restored
        // in the finally block so later tests keep the original default.
        Locale.setDefault(Locale.GERMANY);
        try {
            grantStorage();
            // "checkboxPrefLocal" makes the time column a local clock time instead of elapsed
            // seconds.
            prefs.edit().putBoolean("checkboxPrefLocal", true).commit();
            show(new AccelerometerFragment());
            click(R.id.fab);
            for (int i = 0; i < 150; i++) {
                // 150 samples check that every row reaches the file, not just whole batches. Row i
                // holds the sample (i − 1) m/s², written as (i − 1) / 9.8 g.
                send(accelerometer, 0, 0, i);
            }
            click(R.id.fab);
            nameRecording("batch");
        } finally {
            Locale.setDefault(saved);
        }
        List<String> lines = lines(new File(recordingDir(), "batch.csv"));
        assertEquals(151, lines.size());
        assertEquals("time;gFx;gFy;gFz;TgF", lines.get(0));
        for (int i = 1; i <= 150; i++) {
            String[] cells = lines.get(i).split(";");
            assertTrue(cells[0], cells[0].matches("\\d\\d:\\d\\d:\\d\\d:\\d+"));
            assertEquals(String.format(Locale.GERMANY, "%.4f", (i - 1) / 9.8), cells[3]);
        }
    }

    @Test
    public void noAxisKeepsTheScreenAndFftWinsOverAnyAxis() {
        // With no axis chosen, a subset screen stays as it is and is not routed back to the hub.
        axes("0000");
        show(new XAccelerometerFragment());
        assertEquals(XAccelerometerFragment.class, current().getClass());
        controller.pause().stop().destroy();

        // "fftgforce" must win over full, partial and total-plus-z axis choices alike.
        prefs.edit().putBoolean("fftgforce", true).commit();
        for (String axis : new String[]{"1111", "0110", "1001"}) {
            axes(axis);
            show(new AccelerometerFragment());
            assertNotNull(current());
            assertEquals(axis, FftAccelerometerFragment.class, current().getClass());
            controller.pause().stop().destroy();
        }
        controller = null;
    }
}
