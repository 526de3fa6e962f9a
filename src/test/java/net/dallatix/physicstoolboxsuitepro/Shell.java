/*
 * Sets up Robolectric test devices for MainActivity and drives the activity through them.
 * fullDevice or bareDevice configures the shadowed package manager, permissions and default
 * preferences, and fullDevice also adds sensors and a camera, before start builds MainActivity.
 * start and track record each controller in a shared static list, so end can tear down everything
 * a test opened. pick and menu idle the main looper after acting, so that posted fragment
 * transactions have run before a test reads screen, title or nextStarted.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

/** The devices the shell tests run on (a full one and a bare one) and MainActivity's controls. */
final class Shell {
    /**
     * fullDevice turns each of these features on and bareDevice turns each off.
     */
    static final String[] FEATURES = {"android.hardware.sensor.gyroscope", "android.hardware.sensor.barometer",
            "android.hardware.sensor.proximity", "android.hardware.sensor.light", "android.hardware.sensor.compass",
            "android.hardware.location.gps", "android.hardware.camera.flash", "android.hardware.camera.ar"};
    /**
     * Only fullDevice registers these; the ambient thermometer is added separately so a test can
     * choose between the two drawer lists.
     */
    static final int[] SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT,
            Sensor.TYPE_PROXIMITY, Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ORIENTATION};
    /**
     * Granted by fullDevice and denied by bareDevice as one group.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Static, so it spans every test in the process; end must run after each test or controllers
     * pile up here.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private Shell() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Every feature, sensor (the ambient thermometer only for list B), permission and a camera (LEGACY). */
    static void fullDevice(boolean ambientThermometer) {
        fullDevice(ambientThermometer, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
    }

    static void fullDevice(boolean ambientThermometer, int cameraLevel) {
        for (String feature : FEATURES) shadowOf(context().getPackageManager()).setSystemFeature(feature, true);
        for (int type : SENSORS) addSensor(type);
        if (ambientThermometer) addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        addCamera("0", cameraLevel);
        // commit writes synchronously, so the flag is already stored when start builds
        // MainActivity.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("FIRSTRUN", false).commit();
    }

    /** No feature, sensor, permission or camera. */
    static void bareDevice() {
        for (String feature : FEATURES) shadowOf(context().getPackageManager()).setSystemFeature(feature, false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("FIRSTRUN", false).commit();
    }

    static void addSensor(int type) {
        SensorManager sensorManager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
    }

    static void addCamera(String id, int level) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The level comes from the caller, for example INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
        // through the one-argument fullDevice.
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    static MainActivity start() {
        return start(null);
    }

    static MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // Recorded before setup, so a controller whose setup throws is still torn down by end.
        started.add(controller);
        controller.setup();
        // Runs the tasks that setup posted to the main looper, so the first screen is in place
        // when the activity is returned.
        idle();
        return controller.get();
    }

    static <T extends android.app.Activity> T track(ActivityController<T> controller) {
        started.add(controller);
        return controller.get();
    }

    /** Destroys what the test started, so that the screens' threads and pollers stop. */
    static void end() {
        for (ActivityController<?> controller : started) {
            // Activities a test already destroyed are skipped; the others go through pause, stop
            // and destroy in lifecycle order.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        started.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView drawerList(MainActivity activity) {
        return activity.findViewById(R.id.left_drawer);
    }

    /** A tap on drawer entry p. */
    static void pick(MainActivity activity, int p) {
        ListView list = drawerList(activity);
        // The row view is built fresh from the adapter with no convertView, and the position
        // doubles as the item id.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        idle();
    }

    static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String title(MainActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    static String item(boolean listB, int p) {
        // listB selects drawer_menu and otherwise drawer_menu_no_thermometer, so item(true, 0) is
        // the first entry of drawer_menu; p must lie within the chosen array.
        return context().getResources().getStringArray(listB ? R.array.drawer_menu : R.array.drawer_menu_no_thermometer)[p];
    }

    static String nextStarted(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null when the activity has started nothing since the last call; otherwise the target
        // class name is compared by tests.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
