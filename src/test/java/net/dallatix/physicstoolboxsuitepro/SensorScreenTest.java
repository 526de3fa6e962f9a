/*
 * Base class for the chart screen tests. Before each test it points external storage at a fresh
 * temporary folder and runs AsyncTasks on a real thread pool. It then builds a
 * FragmentHostActivity, and tearDownHost destroys it after the test. Subclasses call show() to
 * place a screen in content_frame, then addSensor(), send(), click() and text() to drive it. To
 * check a recording, they use name() for the stop dialog, csv() for the file and shared() for the
 * share intent.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

/** Test helper for the chart screens (barometer, hygrometer, thermometer, light, sound, ...): a host activity, sensors, prefs, external storage and the CSV name dialog. */
@RunWith(RobolectricTestRunner.class)
public abstract class SensorScreenTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so CSV files from one
     * test are never seen by the next.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * Both fields are set when the runner creates the test instance, before setUpHost.
     */
    protected final Context app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    protected ActivityController<FragmentHostActivity> controller;

    @Before
    public void setUpHost() {
        // Storage and executor are set before the activity is built, so they are already in place
        // when the activity first starts.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();
    }

    @After
    public void tearDownHost() {
        controller.pause().stop().destroy();
    }

    protected Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /**
     * The fragment replaces whatever was in content_frame; it is returned as the caller's own
     * type, so no cast is needed.
     */
    protected <T extends Fragment> T show(T fragment) {
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        idle();
        return fragment;
    }

    protected Fragment current() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a single-value event, as the one-value sensors (pressure, humidity, light and the
     * like) deliver, then idles so the screen's update shows.
     */
    protected void send(Sensor sensor, float value) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{value}).build());
        idle();
    }

    protected String text(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        current().getView().findViewById(id).performClick();
        idle();
    }

    protected void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Path under the recordings folder; the name must include its extension.
     */
    protected File file(String name) {
        return new File(storage.getRoot(), "PhysicsToolboxSuitePro/" + name);
    }

    /** Types the name into the stop dialog and confirms; returns the text the field held before. */
    protected String name(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        // The text is read before it is overwritten, so a test can check the name the dialog
        // suggested.
        String before = field.getText().toString();
        field.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return before;
    }

    protected String csv(String name) throws Exception {
        // Reads the whole file as one string, with its line breaks, so a single regular expression
        // can match every row.
        return new String(Files.readAllBytes(file(name + ".csv").toPath()), "UTF-8");
    }

    /** The file shared through the chooser that the last recording started. */
    protected Intent shared() {
        // The chooser is read from the host activity's shadow; it is checked to be ACTION_CHOOSER
        // wrapping an ACTION_SEND, and the wrapped intent is returned.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }
}
