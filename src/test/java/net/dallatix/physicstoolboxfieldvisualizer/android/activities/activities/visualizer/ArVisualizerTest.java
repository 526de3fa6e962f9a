/*
 * Robolectric tests of the AR field visualizer flow. A splash screen runs first, then onboarding
 * on the first visit, then the live magnetometer readout. The main test walks splash, onboarding,
 * visualizer, splash in order, because the visualizer's launch counter decides where the second
 * splash goes. The other tests reach the visualizer through the Skip and Done buttons and check
 * the text shown when the device has no magnetometer.
 */
package net.dallatix.physicstoolboxfieldvisualizer.android.activities.activities.visualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import net.dallatix.physicstoolboxsuitepro.AR.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The AR field visualizer once it is started: splash, onboarding on the first visit, the live field. */
@RunWith(RobolectricTestRunner.class)
public class ArVisualizerTest {

    /**
     * Returns the class name of the next activity that the given activity started. This fails with
     * a NullPointerException if it started none.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Creates the splash screen, checks it is fullscreen, and advances the main looper by 2000 ms
     * of virtual time. The splash must then be finishing, and the helper returns the class name it
     * handed over to.
     */
    private static String afterSplash() {
        LaunchScreenActivity splash = Robolectric.buildActivity(LaunchScreenActivity.class).setup().get();
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.isFinishing());
        return nextStarted(splash);
    }

    private static OnBoardClass onboarding() {
        return Robolectric.buildActivity(OnBoardClass.class).setup().get();
    }

    @Test
    public void firstVisitOnboardsThenShowsTheFieldAndLaterVisitsSkipOnboarding() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registers a magnetometer, so the visualizer later finds a default magnetic field sensor.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

        // No launch has been counted yet, so the splash goes to onboarding.
        assertEquals(OnBoardClass.class.getName(), afterSplash());

        OnBoardClass onBoard = onboarding();
        ViewPager pager = onBoard.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Index 3 is the last of the four pages, where the get-started button is. Idling the
        // looper lets the page change finish before the click.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        onBoard.findViewById(R.id.ar_get_started).performClick();
        assertEquals(VisualizerActivity.class.getName(), nextStarted(onBoard));
        assertTrue(onBoard.isFinishing());

        VisualizerActivity visualizer = Robolectric.buildActivity(VisualizerActivity.class).setup().get();
        // Opening the visualizer raises "launchCountAR" to 1. This is what sends the second
        // splash, at the end of the test, straight to the visualizer.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("launchCountAR", 0));
        // The reading (30, -40, 0) µT gives a total of sqrt(900 + 1600 + 0) = 50 µT.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
                .setValues(new float[] {30f, -40f, 0f}).setTimestamp(1L).build());
        assertEquals("x: 30.0 µT", ((TextView) visualizer.findViewById(R.id.field_x)).getText().toString());
        assertEquals("y: -40.0 µT", ((TextView) visualizer.findViewById(R.id.field_y)).getText().toString());
        assertEquals("z: 0.0 µT", ((TextView) visualizer.findViewById(R.id.field_z)).getText().toString());
        assertEquals("total: 50.0 µT", ((TextView) visualizer.findViewById(R.id.field_magnitude)).getText().toString());

        assertEquals(VisualizerActivity.class.getName(), afterSplash());
    }

    @Test
    public void skipAndDoneOpenTheVisualizer() {
        OnBoardClass onBoard = onboarding();
        // Skip works from the first page, while Done needs the pager moved to the last page first.
        onBoard.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertEquals(VisualizerActivity.class.getName(), nextStarted(onBoard));

        onBoard = onboarding();
        ((ViewPager) onBoard.findViewById(com.github.paolorotolo.appintro.R.id.view_pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        onBoard.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertEquals(VisualizerActivity.class.getName(), nextStarted(onBoard));
    }

    @Test
    public void withoutMagnetometerTheVisualizerSaysSo() {
        // No magnetometer is added in this test, so the visualizer shows its no-sensor message in
        // the magnitude field.
        VisualizerActivity visualizer = Robolectric.buildActivity(VisualizerActivity.class).setup().get();
        assertEquals("This device has no magnetometer.",
                ((TextView) visualizer.findViewById(R.id.field_magnitude)).getText().toString());
    }
}
