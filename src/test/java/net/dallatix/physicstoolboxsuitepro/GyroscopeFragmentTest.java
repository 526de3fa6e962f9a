/*
 * Exercises the gyroscope graph screens through a host activity. setUp registers a shadow
 * gyroscope with a set maximum range and the gyroscope system feature. Each test swaps screens
 * into R.id.content_frame with show() and feeds readings with send(), which delivers a three-value
 * event to registered listeners and idles the main looper. Axis preferences decide which subset
 * screen a fragment redirects to. Recordings are checked by stopping with the fab, naming the file
 * in the dialog and reading the CSV back from external storage.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The gyroscope graph screens: GyroscopeFragment, its six axis-subset screens and GyroscopeFragmentMultipleXYZ. */
@RunWith(RobolectricTestRunner.class)
public class GyroscopeFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SensorManager sensorManager;
    private Sensor gyroscope;
    private ActivityController<FragmentHostActivity> controller;

    @Before
    public void setUp() {
        // Runs AsyncTask work on real threads instead of the paused looper's queue. That is why
        // several tests sleep before idling the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The screen shows this range rounded to two decimals, as 34.91.
        shadowOf(gyroscope).setMaximumRange(34.906586f);
        shadowOf(sensorManager).addSensor(gyroscope);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replaces the content frame synchronously and idles the looper. It then returns whatever
     * fragment sits there afterwards, which differs from the argument when the new screen
     * redirected itself.
     */
    private Fragment show(Fragment fragment) {
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commitNow();
        idle();
        return current();
    }

    private Fragment current() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Every event names the gyroscope as its sensor, so listeners registered for it receive it;
     * values are x, y and z in that order.
     */
    private void send(float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{x, y, z}).build());
        idle();
    }

    private String text(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        current().getView().findViewById(id).performClick();
        idle();
    }

    /**
     * All three flags are committed together, so the next screen created reads them at once.
     */
    private void axes(boolean x, boolean y, boolean z) {
        prefs.edit().putBoolean("axisGX", x).putBoolean("axisGY", y).putBoolean("axisGZ", z).commit();
    }

    /** Stops a running recording and saves it under the given name; returns the saved file's lines. */
    private String[] saveAs(String name) throws Exception {
        tap(R.id.fab);
        // The latest AlertDialog is the file-name prompt, and its view is the EditText; its
        // positive button saves the recording under that name.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File file = new File(Environment.getExternalStorageDirectory(), "PhysicsToolboxSuitePro/" + name + ".csv");
        return Files.readAllLines(file.toPath()).toArray(new String[0]);
    }

    private static boolean anyEndsWith(String[] lines, String end) {
        for (String line : lines) if (line.endsWith(end)) return true;
        return false;
    }

    @Test
    public void graphShowsRatesAndRange() throws Exception {
        show(new GyroscopeFragment());
        // Each axis is printed with two decimals, and the trailing spaces in the z label are part
        // of the text.
        send(0.5f, -0.25f, 1.0f);
        assertEquals("x: 0.50 ", text(R.id.x_values));
        assertEquals("y: -0.25 ", text(R.id.y_values));
        assertEquals("z: 1.00       ", text(R.id.z_values));
        assertEquals(app.getString(R.string.maximum_range) + "34.91", text(R.id.max_range_textView));
        // The chart is filled off the main thread, so the test waits before checking that at least
        // one point was plotted and that exactly one chart view was added.
        Thread.sleep(250);
        idle();
        assertTrue(plottedPoints(current()) > 0);
        assertEquals(1, ((ViewGroup) current().getView().findViewById(R.id.chart)).getChildCount());

        // The offsets that the calibration stores are taken off the readings.
        prefs.edit().putFloat("offsetxg", 0.1f).commit();
        // A new screen is needed for the offset to be read: 0.6 minus the stored 0.1 shows as
        // 0.50.
        show(new GyroscopeFragment());
        send(0.6f, -0.25f, 1.0f);
        assertEquals("x: 0.50 ", text(R.id.x_values));
    }

    @Test
    public void rateModesRefreshOnTimer() throws Exception {
        // In normal mode a reading is not shown immediately. The label stays empty until the
        // refresh timer fires within the 1.5 s wait.
        prefs.edit().putBoolean("fastest", false).putBoolean("normal", true).commit();
        show(new GyroscopeFragment());
        send(0.5f, -0.25f, 1.0f);
        assertEquals("", text(R.id.x_values));
        Thread.sleep(1500);
        idle();
        assertEquals("x: 0.50 ", text(R.id.x_values));

        // In game mode with customSample 20, the label has updated within 300 ms.
        prefs.edit().putBoolean("normal", false).putBoolean("game", true).putFloat("customSample", 20).commit();
        show(new GyroscopeFragment());
        send(0.25f, 0f, 0f);
        Thread.sleep(300);
        idle();
        assertEquals("x: 0.25 ", text(R.id.x_values));
    }

    @Test
    public void axisPrefsRouteToSubset() {
        // With only x enabled, GyroscopeFragment replaces itself with XGyroscopeFragment.
        axes(true, false, false);
        show(new GyroscopeFragment());
        assertTrue(current() instanceof XGyroscopeFragment);
        send(0.5f, -0.25f, 1.0f);
        assertEquals("x: 0.50 ", text(R.id.x_values));
    }

    @Test
    public void routingTable() {
        // Each row gives the x, y and z axis flags and the screen GyroscopeFragment must end up
        // as; with no axis enabled, it stays itself.
        Object[][] table = {
                {true, true, false, XYGyroscopeFragment.class}, {true, false, true, XZGyroscopeFragment.class},
                {false, true, true, YZGyroscopeFragment.class}, {true, false, false, XGyroscopeFragment.class},
                {false, true, false, YGyroscopeFragment.class}, {false, false, true, ZGyroscopeFragment.class},
                {false, false, false, GyroscopeFragment.class}};
        for (Object[] row : table) {
            axes((Boolean) row[0], (Boolean) row[1], (Boolean) row[2]);
            show(new GyroscopeFragment());
            assertEquals(row[3], current().getClass());
        }
        // With every axis enabled, each subset screen hands back to GyroscopeFragment, the reverse
        // of the table above.
        axes(true, true, true);
        for (Fragment subset : new Fragment[]{new XGyroscopeFragment(), new YGyroscopeFragment(), new ZGyroscopeFragment(),
                new XYGyroscopeFragment(), new XZGyroscopeFragment(), new YZGyroscopeFragment()}) {
            show(subset);
            assertEquals(subset.getClass().getSimpleName(), GyroscopeFragment.class, current().getClass());
        }
    }

    @Test
    public void multichart() {
        show(new GyroscopeFragment());
        // The bottom navigation switches between the single graph and GyroscopeFragmentMultipleXYZ
        // in both directions. Restart on the multichart screen also returns to GyroscopeFragment.
        current().getView().findViewById(R.id.bottom_navigation).findViewById(R.id.multichart).performClick();
        idle();
        assertTrue(current() instanceof GyroscopeFragmentMultipleXYZ);
        send(0.5f, -0.25f, 1.0f);
        assertEquals("x: 0.50 ", text(R.id.x_values));
        current().getView().findViewById(R.id.bottom_navigation).findViewById(R.id.graph).performClick();
        idle();
        assertTrue(current() instanceof GyroscopeFragment);

        show(new GyroscopeFragmentMultipleXYZ());
        tap(R.id.restart_button);
        assertTrue(current() instanceof GyroscopeFragment);
    }

    @Test
    public void pauseAndRestart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment screen = show(new GyroscopeFragment());
        // Starting a recording with the fab needs storage, granted above. Readings sent while
        // paused are left out of the file, so 0.70 never appears.
        tap(R.id.fab);
        send(0.5f, -0.25f, 1.0f);
        tap(R.id.imageButton);
        assertEquals(app.getString(R.string.recording_paused), ShadowToast.getTextOfLatestToast());
        send(0.7f, 0f, 0f);
        tap(R.id.imageButton);
        assertEquals(app.getString(R.string.recording_resumed), ShadowToast.getTextOfLatestToast());
        String[] lines = saveAs("paused");
        assertTrue(anyEndsWith(lines, ",0.50,-0.25,1.00"));
        for (String line : lines) assertFalse(line, line.contains(",0.70,"));

        // Restart puts a new GyroscopeFragment instance in place of the old one.
        tap(R.id.restart_button);
        assertTrue(current() instanceof GyroscopeFragment);
        assertNotSame(screen, current());
    }

    @Test
    public void recordNameShare() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        show(new GyroscopeFragment());
        tap(R.id.fab);
        send(0.5f, -0.25f, 1.0f);
        String[] lines = saveAs("gyro1");
        assertEquals("time,wx,wy,wz", lines[0]);
        assertTrue(anyEndsWith(lines, ",0.50,-0.25,1.00"));
        // After saving, a chooser is started that wraps an ACTION_SEND intent. The intent carries
        // the file name as subject and a content URI under the app's file provider authority.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("gyro1.csv", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("net.dallatix.physicstoolboxsuitepro.provider",
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void everyScreenRecords() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Object[][] screens = {
                {true, true, true, new GyroscopeFragment()}, {true, true, true, new GyroscopeFragmentMultipleXYZ()},
                {true, false, false, new XGyroscopeFragment()}, {false, true, false, new YGyroscopeFragment()},
                {false, false, true, new ZGyroscopeFragment()}, {true, true, false, new XYGyroscopeFragment()},
                {true, false, true, new XZGyroscopeFragment()}, {false, true, true, new YZGyroscopeFragment()}};
        for (Object[] screen : screens) {
            // The axis flags match each screen so it is not redirected. Whatever subset is shown,
            // the CSV still holds all three rates: a header plus one row per reading, so three
            // lines for two readings.
            axes((Boolean) screen[0], (Boolean) screen[1], (Boolean) screen[2]);
            String name = screen[3].getClass().getSimpleName();
            show((Fragment) screen[3]);
            tap(R.id.fab);
            send(0.5f, -0.25f, 1.0f);
            send(0.25f, 0.75f, -1.0f);
            String[] lines = saveAs(name);
            assertEquals(name, "time,wx,wy,wz", lines[0]);
            assertEquals(name, 3, lines.length);
            assertTrue(name, lines[1].endsWith(",0.50,-0.25,1.00") && lines[2].endsWith(",0.25,0.75,-1.00"));
        }
    }

    @Test
    public void csvSeparatorFollowsLocale() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Locale before = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally. Under German the CSV uses
        // semicolons and decimal commas, so 0.5 becomes 0,50.
        Locale.setDefault(Locale.GERMANY);
        try {
            show(new GyroscopeFragment());
            tap(R.id.fab);
            send(0.5f, -0.25f, 1.0f);
            String[] lines = saveAs("komma");
            assertEquals("time;wx;wy;wz", lines[0]);
            assertTrue(lines[1], lines[1].endsWith(";0,50;-0,25;1,00"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void noPermissionNoRecording() {
        show(new GyroscopeFragment());
        // Without storage permission, the fab opens an AppCompat dialog and readings write no log
        // file.
        tap(R.id.fab);
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        send(0.5f, -0.25f, 1.0f);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "PhysicsToolboxSuitePro/accelerometer_log.csv").exists());
    }

    @Test
    public void multichartIgnoresOffsets() {
        // GyroscopeFragmentMultipleXYZ does not subtract the stored x offset, so 0.5 still shows
        // as 0.50.
        prefs.edit().putFloat("offsetxg", 0.1f).commit();
        show(new GyroscopeFragmentMultipleXYZ());
        send(0.5f, -0.25f, 1.0f);
        assertEquals("x: 0.50 ", text(R.id.x_values));
    }

    /**
     * Finds the first XYMultipleSeriesDataset field declared on the fragment's own class;
     * getDeclaredFields skips superclass fields. It opens that field by reflection and counts the
     * items in series 0, and a class without such a field fails the test.
     */
    private int plottedPoints(Fragment fragment) throws Exception {
        for (Field field : fragment.getClass().getDeclaredFields()) {
            if (field.getType() == XYMultipleSeriesDataset.class) {
                field.setAccessible(true);
                return ((XYMultipleSeriesDataset) field.get(fragment)).getSeriesAt(0).getItemCount();
            }
        }
        throw new AssertionError("no dataset");
    }

    @Test
    public void movingAverageOnYAndZ() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Moving average is exercised on the Y and Z screens only. Each gets five readings 40 ms
        // apart and must plot more points than it had when recording started.
        prefs.edit().putBoolean("movingaverage", true).commit();
        Object[][] screens = {{false, true, false, new YGyroscopeFragment()}, {false, false, true, new ZGyroscopeFragment()}};
        for (Object[] screen : screens) {
            axes((Boolean) screen[0], (Boolean) screen[1], (Boolean) screen[2]);
            Fragment fragment = show((Fragment) screen[3]);
            tap(R.id.fab); // reads movingaverage; the points before it are plain readings
            int before = plottedPoints(fragment);
            for (int i = 0; i < 5; i++) {
                send(0.4f, 0.4f, 0.4f);
                Thread.sleep(40);
                idle();
            }
            assertTrue(fragment.getClass().getSimpleName(), plottedPoints(fragment) > before);
            saveAs("average"); // a running recording keeps the listener past the screen's pause
        }
    }
}
