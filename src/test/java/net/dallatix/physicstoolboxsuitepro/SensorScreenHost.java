/*
 * Hosts one screen in a FragmentHostActivity for a test. The constructor points external storage
 * at the given folder and grants write access if asked, then builds and resumes the activity, then
 * registers one fake sensor per type. show() swaps a fragment into content_frame. send() emits an
 * event from the default sensor of a type. text(), click() and csv() read back what the screen
 * shows and writes. close() must be called to destroy the activity.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Test helper: hosts a screen in content_frame as MainActivity does, with the given sensors,
 * external storage in a test folder and, if asked, the write permission; feeds sensor events and
 * reads back what the screen shows and writes.
 */
final class SensorScreenHost {
    /**
     * Created once in the constructor; show() can then replace screens in this same activity any
     * number of times.
     */
    final ActivityController<FragmentHostActivity> controller;
    final FragmentHostActivity activity;
    final SensorManager sensorManager;
    final File storage;

    SensorScreenHost(File storage, boolean writeGranted, int... sensorTypes) {
        this.storage = storage;
        // Set before the activity is built, so screens see the test folder as external storage
        // from the start.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        if (writeGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();
        activity = controller.get();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The sensors are added after setup() but before any fragment is shown, so a screen
        // registering listeners on show finds them.
        for (int type : sensorTypes) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * Commits at once, so the value is in place before the next screen reads it.
     */
    static void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    Fragment show(Fragment fragment) {
        // replace removes whatever screen was in content_frame, so only one screen is hosted at a
        // time.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        return current();
    }

    Fragment current() {
        // Idling first lets any pending fragment transactions and posted UI updates finish before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    void send(int type, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(type)).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    String text(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    void click(int id) {
        current().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> csv(String name) throws IOException {
        // Resolves the name under the recordings folder in the test storage; the name must include
        // its extension.
        return Files.readAllLines(new File(storage, "PhysicsToolboxSuitePro/" + name).toPath());
    }

    /** Enters the name in the stop dialog, presses OK and returns the intent the chooser shares. */
    Intent nameAndShare(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the next activity started from the application. That is the chooser, and the
        // intent to share is carried in its EXTRA_INTENT. If nothing was started, this is null and
        // the next line throws.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    void close() {
        controller.pause().stop().destroy();
    }
}
