package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAmplitudeRecorder.class)
public class SoundMeterTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        ShadowAmplitudeRecorder.amplitude = 912;
    }

    private static String level(CalibrateSoundActivity activity) {
        for (int i = 0; i < 10; i++) activity.updateLevelDisplay();
        return ((TextView) activity.findViewById(R.id.textView19)).getText().toString();
    }

    @Test
    public void calibrationStoresOffsetAndKeepsMeasuringAfterPause() {
        ActivityController<CalibrateSoundActivity> controller = Robolectric.buildActivity(CalibrateSoundActivity.class).setup();
        CalibrateSoundActivity activity = controller.get();
        assertEquals("70.00 dB (0.0)", level(activity));
        activity.findViewById(R.id.button5).performClick();
        assertEquals(1.0f, prefs.getFloat("offsetsound", -9), 0);
        assertEquals("71.00 dB (1.0)", level(activity));
        controller.pause().resume();
        assertEquals("71.00 dB (1.0)", level(activity));
        activity.findViewById(R.id.button2).performClick();
        assertEquals(0.0f, prefs.getFloat("offsetsound", -9), 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpenCalibrationAndPickLineWidth() {
        PreferencesSound activity = Robolectric.setupActivity(PreferencesSound.class);
        LightMeterTest.click(activity, "calibratesound");
        assertEquals(CalibrateSoundActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        LightMeterTest.click(activity, "linesmall");
        LightMeterTest.click(activity, "linelarge");
        assertTrue(prefs.getBoolean("linelarge", false));
        assertFalse(prefs.getBoolean("linesmall", true));
        assertFalse(prefs.getBoolean("linemedium", true));
    }
}
