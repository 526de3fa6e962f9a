/*
 * Starts the app's launcher activity, or a chosen one, under Robolectric with a simulated device,
 * feeds it input for a number of seconds, then prints the visible texts and saves a screenshot.
 * run() registers the sensors named in the sensors option, grants hardware features and
 * permissions, then starts the activity and follows through top() any activity of this app that it
 * starts. Each 100 ms tick calls feed() with the same option values, lets the main looper and
 * background tasks advance, follows new activities and draws the window. The option fields are
 * read once when the instance is created, and run() and feed() parse the sensors string the same
 * way.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start of the app under its host, Robolectric; not a test (it asserts nothing). See README.
 * Options: -Dactivity=CLASS, -Ddrawer=TEXT, -Dsensors="TYPE=v1,v2,v3;TYPE=...", -Dsound=HZ,PEAK, -Dcamera=Y,U,V,
 * -Dlocation=LAT,LONG[,ALTITUDE,SPEED], -Dwifi=RSSI, -Dbattery=TENTHS, -Dseconds=N.
 * Prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowAmplitudeRecorder.class)
public class RunApp {

    /** The feature of each sensor type that Android gives one. */
    private static final Map<Integer, String> SENSOR_FEATURES = Map.of(
            Sensor.TYPE_ACCELEROMETER, PackageManager.FEATURE_SENSOR_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD, PackageManager.FEATURE_SENSOR_COMPASS,
            Sensor.TYPE_GYROSCOPE, PackageManager.FEATURE_SENSOR_GYROSCOPE,
            Sensor.TYPE_LIGHT, PackageManager.FEATURE_SENSOR_LIGHT,
            Sensor.TYPE_PRESSURE, PackageManager.FEATURE_SENSOR_BAROMETER,
            Sensor.TYPE_PROXIMITY, PackageManager.FEATURE_SENSOR_PROXIMITY,
            Sensor.TYPE_RELATIVE_HUMIDITY, PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY,
            Sensor.TYPE_AMBIENT_TEMPERATURE, PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE);
    /** The hardware of the manifest's uses-feature entries that the device always has. */
    private static final String[] FEATURES = {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH,
            PackageManager.FEATURE_CAMERA_AR, PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_MICROPHONE,
            PackageManager.FEATURE_WIFI};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Defaults to empty, which gives no sensors and no events.
     */
    private final String sensors = System.getProperty("sensors", "");
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Each of these is null when its option is absent, which turns that input off in feed().
     */
    private final double[] sound = numbers("sound");
    private final double[] camera = numbers("camera");
    private final double[] location = numbers("location");
    private final double[] wifi = numbers("wifi");
    private final double[] battery = numbers("battery");

    @Test
    public void run() throws Exception {
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        ShadowPackageManager device = shadowOf(context.getPackageManager());
        // Each entry is "TYPE=values" with TYPE an integer sensor type; only the part before "="
        // is read here, and an empty entry, such as the one an unset option gives, is skipped.
        for (String event : sensors.split(";")) {
            if (event.isEmpty()) continue;
            int type = Integer.parseInt(event.split("=")[0].trim());
            // Adds a sensor only when none of that type exists, so a type listed twice is
            // registered once.
            if (sensorManager.getDefaultSensor(type) == null) shadowSensors.addSensor(ShadowSensor.newInstance(type));
            if (SENSOR_FEATURES.containsKey(type)) device.setSystemFeature(SENSOR_FEATURES.get(type), true);
        }
        // A camera with a flash (camera2 and the legacy Camera), the manifest's hardware, and a user who allowed it all.
        for (String feature : FEATURES) device.setSystemFeature(feature, true);
        Shell.addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Shell.PERMISSIONS);
        // Without the sound option, the microphone source is a sine of 0 Hz with peak 0.
        ShadowAudioRecord.setSource(sound == null ? new SineSource(0, 0) : new SineSource(sound[0], sound[1]));
        feed(null); // the input is there before the first screen starts

        String drawer = System.getProperty("drawer");
        // With -Ddrawer the user has seen the intros (the app's and the AR visualizer's); without it this is a first run.
        if (drawer != null) PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FIRSTRUN", false)
                .putInt("launchCountAR", 1).commit();
        // top() is applied at once, so an activity that the first screen starts during setup is
        // shown before the drawer is searched.
        ActivityController<? extends Activity> shown = top(start(launcher(context)));
        if (drawer != null) {
            // The result of pick is ignored: if the text is not found, the current screen stays.
            pick(shown.get().getWindow().getDecorView(), drawer);
            shown = top(shown);
        }

        // The default is one second; the loop runs ten ticks per second, so 1 gives ticks at 0,
        // 100, … 900 ms and 0 gives none, leaving the first screen as set up.
        long seconds = Long.parseLong(System.getProperty("seconds", "1"));
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            feed(shown.get());
            Thread.sleep(100); // the screens' background tasks tick in real time
            // Advances the looper's clock by the same 100 ms, so delayed work posted to it comes
            // due at the pace of the real sleep.
            shadowOf(shown.get().getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = top(shown);
            draw(shown.get().getWindow().getDecorView()); // the display draws each frame
        }
        Activity activity = shown.get();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        printTexts(root);
        // The last frame is drawn once more after the texts are printed, and that bitmap is saved.
        Bitmap bitmap = draw(root);
        // The target directory must already exist relative to the working directory;
        // FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote target/screen.png");
    }

    /** Draws the window into a bitmap, as the display does. */
    private static Bitmap draw(View root) {
        // createBitmap rejects a zero width or height, so a window that has not been laid out
        // still yields a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Sends this tick's input: the sensor events, the microphone's peak, a camera frame, a GPS fix, RSSI, battery. */
    private void feed(Activity activity) throws IllegalAccessException {
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        for (String event : sensors.split(";")) {
            if (event.isEmpty()) continue;
            String[] parts = event.split("=");
            // run() registered a sensor for each listed type, so this lookup returns one.
            Sensor sensor = sensorManager.getDefaultSensor(Integer.parseInt(parts[0].trim()));
            // Each entry needs an "=" followed by at least one number; "4=0,0.5,0" gives the
            // values {0, 0.5, 0}.
            String[] numbers = parts[1].split(",");
            float[] values = new float[numbers.length];
            for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(numbers[i].trim());
            // Stamped with System.nanoTime, so listeners that time events see real elapsed time.
            SensorEvent sensorEvent = SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(values).setTimestamp(System.nanoTime()).build();
            // Only the listeners registered for this sensor, as the system does.
            for (SensorEventListener listener : shadowSensors.getListeners()) {
                if (shadowSensors.hasListener(listener, sensor)) listener.onSensorChanged(sensorEvent);
            }
        }
        // Only the peak is used here; the frequency went to the SineSource set once in run().
        if (sound != null) ShadowAmplitudeRecorder.amplitude = (int) sound[1];
        // With a null activity (the call before the first screen), no camera is looked up and no
        // frame is sent.
        Camera open = activity == null ? null : openCamera(activity);
        if (camera != null && open != null) {
            Camera.Size size = open.getParameters().getPreviewSize();
            // The frame is built at the camera's current preview size from the three Y, U, V
            // numbers of the camera option.
            shadowOf(open).invokePreviewCallback(ColorDetectorFragmentTest.nv21(size.width, size.height,
                    (int) camera[0], (int) camera[1], (int) camera[2]));
        }
        if (location != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(location[0]);
            fix.setLongitude(location[1]);
            // Altitude and speed are the optional third and fourth numbers; "48.85,2.35,35" sets
            // altitude 35 and no speed.
            if (location.length > 2) fix.setAltitude(location[2]);
            if (location.length > 3) fix.setSpeed((float) location[3]);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        if (wifi != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setRssi((int) wifi[0]);
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
        if (battery != null) {
            // The extra is in tenths of a degree Celsius, so "-Dbattery=315" reports 31.5 °C;
            // because the broadcast is sticky, a receiver registered later still gets the last
            // value.
            context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_TEMPERATURE, (int) battery[0]));
        }
    }

    /** The comma-separated numbers of the option, or null when it is not given. */
    private static double[] numbers(String option) {
        String value = System.getProperty(option);
        // "-Dsound=440,3000" gives {440.0, 3000.0}; any entry that is not a number throws
        // NumberFormatException.
        return value == null ? null : Arrays.stream(value.split(",")).mapToDouble(n -> Double.parseDouble(n.trim())).toArray();
    }

    /** The legacy camera that a screen of the activity holds open, if any. */
    private static Camera openCamera(Activity activity) throws IllegalAccessException {
        if (!(activity instanceof FragmentActivity)) return null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // getDeclaredFields lists only the fragment class's own fields, not inherited ones;
            // the first non-null Camera field found is returned.
            for (Field field : fragment.getClass().getDeclaredFields()) {
                if (field.getType() != Camera.class) continue;
                field.setAccessible(true);
                if (field.get(fragment) != null) return (Camera) field.get(fragment);
            }
        }
        return null;
    }

    /** The activity named by -Dactivity, else the manifest's launcher activity, else the About screen. */
    private static Intent launcher(Context context) throws ClassNotFoundException {
        String name = System.getProperty("activity");
        if (name != null) {
            // A bare simple name is taken as a class in the app's package: "AboutUsActivity"
            // becomes the package name plus ".AboutUsActivity".
            if (!name.contains(".")) name = context.getPackageName() + "." + name;
            return new Intent(context, Class.forName(name));
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) return new Intent(context, AboutUsActivity.class);
        // When several launcher activities match, the first one in the returned list is used.
        return main.setClassName(context, found.get(0).activityInfo.name);
    }

    /** Builds, sets up and shows the activity that the intent names, as the system starts it. */
    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** While the shown activity has started another activity of this app, pauses it as the system does and shows that one. */
    private static ActivityController<? extends Activity> top(ActivityController<? extends Activity> shown)
            throws ClassNotFoundException {
        Intent next;
        // getNextStartedActivity removes the intent it returns, so an intent for another package,
        // or one without a component, ends the loop and is dropped, and the current screen stays
        // shown.
        while ((next = shadowOf(shown.get()).getNextStartedActivity()) != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(shown.get().getPackageName())) {
            // The earlier activity is only paused, not stopped or destroyed, so it stays alive
            // behind the new one.
            shown.pause();
            shown = start(next);
        }
        return shown;
    }

    /** Clicks the entry of a list (the drawer) whose row shows the given text. */
    private static boolean pick(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // getView with a null convertView builds a new row view for each index, and that
                // same view is passed to performItemClick.
                View row = list.getAdapter().getView(i, null, list);
                if (shows(row, text)) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // A depth-first search that stops at the first match; an AdapterView with no
                // matching row is then also searched through its child views.
                if (pick(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares the whole text, so a row showing "Light meter" does not match
        // "Light".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so none of its children are printed
        // either.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts are printed in pre-order: a view's own text comes before those of its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
