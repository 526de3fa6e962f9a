/*
 * Base class for the magnetometer tests. Before each test it registers a magnetometer, turns on
 * the compass feature, keeps the default preferences and opens a FragmentHostActivity; after each
 * test it tears the host down. Subclasses call show to put a fragment in the content frame, send
 * to feed readings, tap to click views, text to read them and stopAndSave to finish a recording.
 * Each helper that changes UI state idles the main looper afterwards, so posted work, such as a
 * screen replacing itself, has run before the test checks current().
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/** Shared set-up of the magnetometer screen tests: a host activity, a magnetometer, prefs, taps and recording. */
@RunWith(RobolectricTestRunner.class)
public abstract class MagnetometerScreenTestBase {
    /**
     * Built and brought up in openHost; current() reads the fragment from its activity.
     */
    protected ActivityController<FragmentHostActivity> controller;
    protected SensorManager sensorManager;
    protected Sensor magnetometer;
    protected SharedPreferences prefs;

    @Before
    public void openHost() {
        // AsyncTask work goes to a real cached thread pool rather than the paused main looper,
        // which is why some tests sleep in real time before idling.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        Context app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(magnetometer);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // setup() takes the activity through create, start, resume and visible, so fragments can
        // be committed straight away.
        controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();
    }

    @After
    public void closeHost() {
        controller.pause().stop().destroy();
        // The final idle drains anything the teardown posted.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * commitNow applies the replace at once, and idling lets the fragment run what it posts. The
     * return value is whatever sits in the frame afterwards, which differs from the fragment
     * passed in when that one routed to another screen.
     */
    protected Fragment show(Fragment fragment) {
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment).commitNow();
        idle();
        return current();
    }

    protected Fragment current() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected void send(float x, float y, float z) {
        // Delivers the event to every listener registered with the shadow sensor manager, then
        // idles so the resulting text updates can be read.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {x, y, z}).build());
        idle();
    }

    protected String text(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    protected void tap(int id) {
        current().getView().findViewById(id).performClick();
        idle();
    }

    protected static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Stops the running recording with the fab, names the file in the dialog and returns its text. */
    protected String stopAndSave(String name) throws Exception {
        // Assumes a recording is running. The fab click stops it and opens the naming dialog,
        // whose view is expected to be the EditText that takes the file name.
        tap(R.id.fab);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Reads the whole saved file and decodes it with the platform charset.
        return new String(Files.readAllBytes(savedFile(name + ".csv").toPath()));
    }

    protected static File savedFile(String name) {
        // Recordings are looked up in PhysicsToolboxSuitePro under external storage.
        return new File(Environment.getExternalStorageDirectory(), "PhysicsToolboxSuitePro/" + name);
    }
}
