/*
 * Shared setup for the sensor screen tests. Each test gets the application context, its
 * SensorManager and default preferences, with FIRSTRUN already false. show() builds a Host
 * activity and adds a screen to its content_frame; current() finds that screen again for text()
 * and click(). Fake sensors come from addSensor() and events from send(). Calls that change the UI
 * run the main looper with idle() before returning, so asserts see the result. After a test, the
 * activity started by show() is destroyed.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

/** The sensor screens' test setup: a host with content_frame (MainActivity's place), sensors and idling. */
public abstract class ScreenTestBase {

    /** Stands in for MainActivity: the app's theme and a content_frame that the screens replace. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme has to be set before super.onCreate, while the window is still being
            // built; set any later, it does not apply to the window.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The screens look up this id, so it must match R.id.content_frame exactly.
            frame.setId(R.id.content_frame);
            setContentView(frame);
        }
    }

    /**
     * Set by setUpScreen before each test.
     */
    protected Context context;
    protected SensorManager sensorManager;
    protected SharedPreferences prefs;
    /**
     * Stays null until show() runs; tearDownScreen relies on that to skip tests that never hosted
     * a screen.
     */
    protected ActivityController<Host> controller;
    protected Host host;

    @Before
    public void setUpScreen() {
        // AsyncTask work runs on a cached pool of real threads, so several tasks can run at once.
        // Because these threads run on real time, tests wait for their results with waitAndIdle
        // rather than idle alone.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        context = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes at once rather than in the background, so the value is stored before any
        // screen is created.
        prefs.edit().putBoolean("FIRSTRUN", false).commit();
    }

    @After
    public void tearDownScreen() {
        if (controller != null) {
            // Pause, stop and destroy run in lifecycle order, so the screen's own teardown runs
            // and can stop its listeners and threads.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Registers the sensor with the shadow SensorManager and marks the matching package feature as
     * present. Screens that check either the sensor list or the feature then find it;
     * ACCELEROMETER is one such feature string.
     */
    protected Sensor addSensor(int type, String feature) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        shadowOf(context.getPackageManager()).setSystemFeature(feature, true);
        return sensor;
    }

    protected Fragment show(Fragment fragment) {
        // setup() takes the new activity through create, start and resume, so content_frame exists
        // before the fragment is added.
        controller = Robolectric.buildActivity(Host.class).setup();
        host = controller.get();
        // commitNow adds the fragment at once, so it is attached and has a view before idle() runs
        // what it posted.
        host.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commitNow();
        idle();
        return current();
    }

    protected Fragment current() {
        return host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected void idle() {
        // Runs every message on the paused main looper that is due at the current virtual time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits in real time (the chart task and timer threads sleep for real), then runs what they posted. */
    protected void waitAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle();
    }

    protected void send(Sensor sensor, float x, float y, float z) {
        // The event carries the three values in x, y, z order and goes to the listeners registered
        // for this sensor. idle() then shows any UI update the listener posted.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{x, y, z}).build(), sensor);
        idle();
    }

    protected String text(int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        current().getView().findViewById(id).performClick();
        idle();
    }

    protected void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the file-name dialog that the second tap on the record button opens. */
    protected void nameRecording(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is taken to be the EditText itself; any other view makes this
        // cast fail.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static File recordingDir() {
        // Folder where recordings are written, under the shadowed external storage root.
        return new File(Environment.getExternalStorageDirectory(), "PhysicsToolboxSuitePro");
    }

    protected static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    protected static final String ACCELEROMETER = PackageManager.FEATURE_SENSOR_ACCELEROMETER;
}
