/*
 * Tests the sound meter, its digital readout, the calibration activity and the sound settings. The
 * microphone level comes from ShadowAmplitudeRecorder, set to a fixed amplitude before each test;
 * the expected 60.00 dB on the meter and 70.00 dB in calibration follow from it. Some checks drive
 * the display by direct calls to updateDisplay or updateLevelDisplay. Others wait in real time for
 * the meter's own threads, then idle the main looper. Recordings go through SensorScreenTest's
 * record, name and share helpers.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Robolectric installs ShadowAmplitudeRecorder for every MediaRecorder, so getMaxAmplitude returns
 * the static amplitude value.
 */
@Config(shadows = ShadowAmplitudeRecorder.class)
public class SoundMeterTest extends SensorScreenTest {
    @Before
    public void setUp() {
        // Set before each test because the value is static and one test changes it to 0.
        ShadowAmplitudeRecorder.amplitude = 912;
    }

    private SoundMeterFragment meter() {
        return show(new SoundMeterFragment());
    }

    /** The shared static average may take one late reading of another meter's thread: a hundredth of a dB. */
    private static void assertDb(double expected, String shown) {
        // The shown text must be a number with exactly two decimals and the unit, e.g. "60.00 dB".
        // The number must then lie within 0.05 of the expected value.
        assertTrue(shown, shown.matches("-?\\d+\\.\\d{2} dB"));
        assertEquals(expected, Double.parseDouble(shown.replace(" dB", "")), 0.05);
    }

    /** Lets the display threads tick in real time, as on a device, until the view shows the level or 6 s pass. */
    private static void assertShows(double expected, TextView view) throws InterruptedException {
        // At most 20 rounds of 300 ms, or 6 s. The loop stops as soon as the text matches; the
        // final assert reports the last text shown.
        for (int i = 0; i < 20 && !shows(expected, view); i++) {
            Thread.sleep(300);
            idle();
        }
        assertTrue(view.getText().toString(), shows(expected, view));
    }

    private static boolean shows(double expected, TextView view) {
        String shown = view.getText().toString();
        // Unlike assertDb, this allows text after "dB" and no minus sign. It compares only the
        // first space-separated token.
        return shown.matches("\\d+\\.\\d{2} dB.*") && Math.abs(Double.parseDouble(shown.split(" ")[0]) - expected) <= 0.05;
    }

    private String level(SoundMeterFragment meter) {
        // Ten direct calls update the display on the test thread, without waiting for the meter's
        // own display thread.
        for (int i = 0; i < 10; i++) meter.updateDisplay();
        return text(R.id.x_values);
    }

    private static String level(CalibrateSoundActivity activity) {
        for (int i = 0; i < 10; i++) activity.updateLevelDisplay();
        return ((TextView) activity.findViewById(R.id.textView19)).getText().toString();
    }

    private String record(String name) throws Exception {
        // The first tap on the fab starts recording. After 1.5 s of real time the second tap stops
        // it and opens the name dialog; the CSV is read once it is confirmed.
        click(R.id.fab);
        Thread.sleep(1500);
        idle();
        click(R.id.fab);
        name(name);
        return csv(name);
    }

    @Test
    public void showsTheSoundLevelWithItsOffset() {
        SoundMeterFragment meter = meter();
        assertDb(60.00, level(meter));
        ViewGroup chart = meter.getView().findViewById(R.id.chart);
        assertEquals(1, chart.getChildCount());
        assertTrue(chart.getChildAt(0) instanceof GraphicalView);
        // After the offset is set, pause and resume make the screen read its preferences again;
        // 60.00 plus 2.5 gives the expected 62.50.
        prefs.edit().putFloat("offsetsound", 2.5f).commit();
        controller.pause().resume();
        assertDb(62.50, level(meter));
    }

    @Test
    public void recordsNamesAndSharesTheCsv() throws Exception {
        SoundMeterFragment meter = meter();
        click(R.id.fab);
        // Without the storage permission, the first tap only shows a permission dialog and writes
        // no file.
        assertEquals(app.getString(R.string.permission_required), LightMeterTest.dialogTitle());
        assertFalse(file("accelerometer_log.csv").exists());
        grantStorage();
        level(meter);
        String snd = record("snd");
        // Header "time,gain", then rows of seconds with three decimals and a gain with two, e.g.
        // "0.123,60.00".
        assertTrue(snd, snd.matches("time,gain\n(\\d+\\.\\d{3},\\d+\\.\\d{2}\n)+"));
        assertEquals("snd.csv", shared().getStringExtra(Intent.EXTRA_SUBJECT));
        // silence shows -∞ dB; the moving average and local time rows still record it
        prefs.edit().putBoolean("movingaverage", true).putBoolean("checkboxPrefLocal", true).commit();
        ShadowAmplitudeRecorder.amplitude = 0;
        // With amplitude 0, a thousand reads pull the moving average down before the display
        // updates.
        for (int i = 0; i < 1000; i++) meter.getAmplitudeEMA();
        meter.updateDisplay();
        // With local time on, each row starts with hours, minutes, seconds and milliseconds joined
        // by colons. The gain of silence is written as -∞.
        assertTrue(record("quiet").matches("time,gain\n(\\d{2}:\\d{2}:\\d{2}:\\d{1,3},-∞\n)+"));
    }

    @Test
    public void pauseShowsPlayAndRestartReplacesTheScreen() {
        SoundMeterFragment meter = meter();
        click(R.id.imageButton);
        // Pausing swaps the button's image for the play drawable; this is checked by the resource
        // the drawable came from.
        assertEquals(R.drawable.play, shadowOf(((ImageButton) meter.getView().findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());
        click(R.id.restart_button);
        assertTrue(current() instanceof SoundMeterFragment);
        // Restart puts a new SoundMeterFragment in content_frame instead of resetting the old one.
        assertNotSame(meter, current());
    }

    @Test
    public void restartedMeterShowsTheSameLevel() throws Exception {
        meter();
        // This waits on the meter's own threads, so the level must appear again after the restart.
        assertShows(60.00, (TextView) current().getView().findViewById(R.id.x_values));
        click(R.id.restart_button);
        assertShows(60.00, (TextView) current().getView().findViewById(R.id.x_values));
    }

    @Test
    public void digitalReadoutMeasuresWhileResumed() throws Exception {
        SoundMeterFragment meter = meter();
        ((BottomNavigationView) meter.getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.digital);
        idle();
        Thread.sleep(400);
        DigitalMeterFragment digital = (DigitalMeterFragment) current();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertDb(60.00, text(R.id.x_values));
        assertEquals(app.getString(R.string.sound_intensity), text(R.id.max_range_textView));
        controller.pause();
        // Pausing the host must release the digital meter's recorder, leaving the field null.
        assertNull(digital.meter.recorder);
    }

    @Test
    public void calibrationStoresOffsetAndKeepsMeasuringAfterPause() {
        ActivityController<CalibrateSoundActivity> calibration = Robolectric.buildActivity(CalibrateSoundActivity.class).setup();
        CalibrateSoundActivity activity = calibration.get();
        // The text is the level followed by the offset in brackets. With the fixed amplitude and
        // no offset it reads 70.00 dB (0.0).
        assertEquals("70.00 dB (0.0)", level(activity));
        // button5 raises the stored offset by one, which adds 1 dB to the reading shown.
        activity.findViewById(R.id.button5).performClick();
        assertEquals(1.0f, prefs.getFloat("offsetsound", -9), 0);
        assertEquals("71.00 dB (1.0)", level(activity));
        // The offset must survive pause and resume, and the level must still be measured
        // afterwards.
        calibration.pause().resume();
        assertEquals("71.00 dB (1.0)", level(activity));
        // button2 resets the offset to 0 and finishes the activity.
        activity.findViewById(R.id.button2).performClick();
        assertEquals(0.0f, prefs.getFloat("offsetsound", -9), 0);
        assertTrue(activity.isFinishing());
        activity.pollThread = null;
    }

    @Test
    public void calibrationOpenedAgainShowsTheSameLevel() throws Exception {
        // Two visits in a row check that a calibration screen opened again after being destroyed
        // still shows 70.00 dB.
        for (int visit = 0; visit < 2; visit++) {
            ActivityController<CalibrateSoundActivity> calibration = Robolectric.buildActivity(CalibrateSoundActivity.class).setup();
            assertShows(70.00, (TextView) calibration.get().findViewById(R.id.textView19));
            calibration.pause().stop().destroy();
        }
    }

    @Test
    public void settingsOpenCalibrationAndPickLineWidth() {
        PreferencesSound activity = Robolectric.setupActivity(PreferencesSound.class);
        // Preferences are clicked by key, through LightMeterTest's helper.
        LightMeterTest.click(activity, "calibratesound");
        assertEquals(CalibrateSoundActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        LightMeterTest.click(activity, "linesmall");
        // The line widths act as a group: choosing linelarge turns linesmall and linemedium off.
        // The defaults of true make the asserts fail if a key is left unset.
        LightMeterTest.click(activity, "linelarge");
        assertTrue(prefs.getBoolean("linelarge", false));
        assertFalse(prefs.getBoolean("linesmall", true));
        assertFalse(prefs.getBoolean("linemedium", true));
    }
}
