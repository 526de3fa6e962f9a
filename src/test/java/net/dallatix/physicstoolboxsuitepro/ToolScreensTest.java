/*
 * Exercises tool fragments hosted in FragmentHostActivity. host() keeps the controller so tearDown
 * can pause, stop and destroy it. Sensor tests register fake sensors on the shadow of the
 * application's SensorManager and then push events to the listeners the fragment registered.
 * Results are read back as view text, drawn canvas text, bitmap pixels or adapter items. The ruler
 * tests move the markers with raw touch events through drag() and read the measured length with
 * drawnLength().
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

    private ActivityController<FragmentHostActivity> controller;
    /**
     * Taken from the application, so sensors added to its shadow and events sent through it reach
     * the fragment hosted in the same test.
     */
    private final SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.SENSOR_SERVICE);

    private void host(Fragment fragment) {
        controller = FragmentHostActivity.show(fragment);
    }

    @After
    public void tearDown() {
        // Null when a test never hosted a fragment.
        if (controller != null) controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Each sensor test adds its sensors before hosting the fragment.
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Builds one event for the given sensor and values and hands it to the listeners
        // registered with the shadow manager.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    @Test
    public void proximeterShowsDistanceAndNearOrFar() {
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        // The maximum range is 5. A reading of 0 lies below it and shows Near; a reading of 5
        // equals it and shows Far.
        shadowOf(proximity).setMaximumRange(5);
        host(new ProximeterFragment());
        send(proximity, 0f);
        assertEquals("0.0 cm", text(R.id.x_values));
        assertEquals("Near", text(R.id.proximity_state));
        send(proximity, 5f);
        assertEquals("5.0 cm", text(R.id.x_values));
        assertEquals("Far", text(R.id.proximity_state));
    }

    @Test
    public void compassShowsHeadingAndTurnsTheDial() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        host(new CompassFragment());
        send(accelerometer, 0f, 0f, 9.81f);
        // Gravity alone gives no heading, so the text stays empty until a magnetometer reading has
        // arrived as well.
        assertEquals("", text(R.id.compass_heading));
        send(magnetometer, -30f, 0f, -40f);
        // With the device flat, a field along -x reads as 90° E, and the dial image turns the
        // opposite way, to -90°.
        assertEquals("90° E", text(R.id.compass_heading));
        assertEquals(-90f, controller.get().findViewById(R.id.compass_image).getRotation(), 0.01f);
        send(magnetometer, 0f, 30f, -40f);
        // A field along +y with the same gravity gives 0° N.
        assertEquals("0° N", text(R.id.compass_heading));
    }

    @Test
    public void screensWithoutTheirSensorShowNothing() {
        host(new ProximeterFragment());
        assertEquals("", text(R.id.x_values));
        // The first activity is ended here because host() overwrites controller and tearDown ends
        // only the last one.
        controller.pause().stop().destroy();
        host(new CompassFragment());
        assertEquals("", text(R.id.compass_heading));
    }

    private String drawnLength(View ruler) {
        // Drawing into a bitmap-backed canvas lets Robolectric's canvas shadow record each text
        // draw call in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(ruler.getWidth(), ruler.getHeight(), Bitmap.Config.ARGB_8888));
        ruler.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            String drawn = shadow.getDrawnTextEvent(i).text;
            // The first drawn string ending in a unit is the measured length; null means no such
            // string was drawn.
            if (drawn.endsWith("cm") || drawn.endsWith("inch")) return drawn;
        }
        return null;
    }

    private static void drag(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Sends down, one move and up at the same x, 10 ms apart, straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void rulerMeasuresBetweenMarkersInCmAndInch() {
        host(new RulerFragment());
        View ruler = controller.get().findViewById(R.id.ruler_view);
        float h = ruler.getHeight();
        float ydpi = ruler.getResources().getDisplayMetrics().ydpi;
        drag(ruler, ruler.getWidth() / 2f, h / 4, h / 4 - 20);
        // The expectation assumes the markers start h/2 apart, so moving the one at h/4 up by 20
        // px widens the gap to h/2 + 20 px. ydpi/25.4 is pixels per mm, and dividing by 10 turns
        // mm into cm. Example: h = 800 and ydpi = 160 give 420 px, which is 66.7 mm, shown as
        // "6.7cm".
        assertEquals(String.format("%.1f", (h / 2f + 20) / (ydpi / 25.4f) / 10) + "cm", drawnLength(ruler));
        controller.get().findViewById(R.id.ruler_unit_button).performClick();
        // ydpi/16 is pixels per sixteenth of an inch, and dividing by 16 again gives inches. For
        // example, 420 px at 160 dpi is 2.625 inches, shown as "2.6inch".
        assertEquals(String.format("%.1f", (h / 2f + 20) / (ydpi / 16f) / 16) + "inch", drawnLength(ruler));
    }

    @Test
    public void rulerMarkersNeverCross() {
        host(new RulerFragment());
        View ruler = controller.get().findViewById(R.id.ruler_view);
        float h = ruler.getHeight();
        // Drags the upper marker from h/4 to the bottom edge, past the lower one. The expected 0.0
        // cm means it stops at the other marker.
        drag(ruler, ruler.getWidth() / 2f, h / 4, h - 1);
        assertEquals(String.format("%.1f", 0f) + "cm", drawnLength(ruler));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rulerScaleStandsOutFromItsBackground() {
        host(new RulerFragment());
        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        View ruler = controller.get().findViewById(R.id.ruler_view);
        int[] at = new int[2];
        // Window coordinates match the decor-view bitmap, so the pixels are read in the ruler's
        // own column, 2 px in from its right edge.
        ruler.getLocationInWindow(at);
        int x = at[0] + ruler.getWidth() - 2;
        // The first tick of the scale is 20 px below the ruler's top, with nothing drawn above it.
        assertNotEquals(bitmap.getPixel(x, at[1] + 10), bitmap.getPixel(x, at[1] + 20));
    }

    @Test
    public void sensorInfoListsEverySensor() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("Accel A");
        Sensor gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);
        shadowOf(gyroscope).setName("Gyro B");
        host(new SensorInfoFragment());
        ListView list = controller.get().findViewById(R.id.sensor_list);
        // Only the two sensors added above are listed.
        assertEquals(2, list.getAdapter().getCount());
        String first = (String) list.getAdapter().getItem(0);
        // The accelerometer's type constant is 1. The item itself serves as the failure message.
        assertTrue(first, first.startsWith("Accel A") && first.contains("Type: 1"));
        assertTrue(((String) list.getAdapter().getItem(1)).startsWith("Gyro B"));
    }

    @Test
    public void colorGeneratorMixesTheThreeBars() {
        host(new ColorFragment());
        View colorView = controller.get().findViewById(R.id.color_view);
        // Before any bar moves, the swatch is white.
        assertEquals(Color.WHITE, ((ColorDrawable) colorView.getBackground()).getColor());
        ((SeekBar) controller.get().findViewById(R.id.red_seekbar)).setProgress(255);
        ((SeekBar) controller.get().findViewById(R.id.green_seekbar)).setProgress(0);
        ((SeekBar) controller.get().findViewById(R.id.blue_seekbar)).setProgress(128);
        // Setting progress from code still calls the bars' change listeners, so the swatch becomes
        // red 255, green 0, blue 128.
        assertEquals(Color.rgb(255, 0, 128), ((ColorDrawable) colorView.getBackground()).getColor());
    }

    @Test
    public void noticesShowTheirTitleAndMessage() {
        // Each row holds a notice fragment, the id of its expected title string and the id of its
        // expected message string.
        Object[][] notices = {
                {new NoLinearFragment(), R.string.gyroscope_not_detected, R.string.linear_no_gyro},
                {new NoGyroscopeFragment(), R.string.gyroscope_not_detected, R.string.device_no_gyroscope},
                {new NoBarometerFragment(), R.string.barometer_not, R.string.device_no_barometer},
                {new NoCompassFragment(), R.string.magnetometer_not_detected, R.string.no_magnetometer},
                {new NoMicrophoneFragment(), R.string.permission_required, R.string.permission_explanation_recorder},
                {new NoToneFragment(), R.string.permission_required, R.string.permission_explanation_recorder},
                {new CameraPermissionFragment(), R.string.permission_required, R.string.camera_permission_stroboscope},
                {new GpsPermissionFragment(), R.string.permission_required,
                        R.string.this_mode_requires_the_gps_permission_to_be_enabled_to_display_the_latitude_and_longitude},
                {new ArStatusFragment(), R.string.error, R.string.ar_not_available},
        };
        // A single activity serves every row. It is stored in controller so tearDown destroys it.
        controller = Robolectric.buildActivity(FragmentHostActivity.class).setup();
        for (Object[] notice : notices) {
            controller.get().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, (Fragment) notice[0]).commitNow();
            assertEquals(controller.get().getString((Integer) notice[1]), text(R.id.notice_title));
            assertEquals(controller.get().getString((Integer) notice[2]), text(R.id.notice_message));
        }
    }
}
