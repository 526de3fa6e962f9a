package net.dallatix.physicstoolboxsuitepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The start of the app under its host, Robolectric; not a test (it asserts nothing). See README.
 * Options: -Dactivity=CLASS, -Ddrawer=TEXT, -Dsensors="TYPE=v1,v2,v3;TYPE=...", -Dseconds=N.
 * Prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String sensors = System.getProperty("sensors", "");
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        for (String event : sensors.split(";")) {
            if (event.isEmpty()) continue;
            int type = Integer.parseInt(event.split("=")[0].trim());
            if (sensorManager.getDefaultSensor(type) == null) shadowSensors.addSensor(ShadowSensor.newInstance(type));
        }

        String drawer = System.getProperty("drawer");
        // With -Ddrawer the user has seen the intro already; without it this is a first run.
        if (drawer != null) PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("FIRSTRUN", false).commit();
        ActivityController<? extends Activity> shown = top(start(launcher(context)));
        if (drawer != null) {
            pick(shown.get().getWindow().getDecorView(), drawer);
            shown = top(shown);
        }
        Activity activity = shown.get();

        long seconds = Long.parseLong(System.getProperty("seconds", "1"));
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            for (String event : sensors.split(";")) {
                if (event.isEmpty()) continue;
                String[] parts = event.split("=");
                Sensor sensor = sensorManager.getDefaultSensor(Integer.parseInt(parts[0].trim()));
                String[] numbers = parts[1].split(",");
                float[] values = new float[numbers.length];
                for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(numbers[i].trim());
                SensorEvent sensorEvent = SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setValues(values).setTimestamp(System.nanoTime()).build();
                // Only the listeners registered for this sensor, as the system does.
                for (SensorEventListener listener : shadowSensors.getListeners()) {
                    if (shadowSensors.hasListener(listener, sensor)) listener.onSensorChanged(sensorEvent);
                }
            }
            Thread.sleep(100); // the screens' background tasks tick in real time
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote target/screen.png");
    }

    /** The activity named by -Dactivity, else the manifest's launcher activity, else the About screen. */
    private static Intent launcher(Context context) throws ClassNotFoundException {
        String name = System.getProperty("activity");
        if (name != null) {
            if (!name.contains(".")) name = context.getPackageName() + "." + name;
            return new Intent(context, Class.forName(name));
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) return new Intent(context, AboutUsActivity.class);
        return main.setClassName(context, found.get(0).activityInfo.name);
    }

    /** Builds, sets up and shows the activity that the intent names, as the system starts it. */
    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** While the shown activity has started another activity of this app, pauses it as the system does and shows that one. */
    private static ActivityController<? extends Activity> top(ActivityController<? extends Activity> shown)
            throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(shown.get()).getNextStartedActivity()) != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(shown.get().getPackageName())) {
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
                View row = list.getAdapter().getView(i, null, list);
                if (shows(row, text)) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (pick(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
