/*
 * Drives the tone detector, oscilloscope and tone generator screens under Robolectric. Recorded
 * audio comes from a SineSource handed to ShadowAudioRecord, and the RECORD_AUDIO permission is
 * toggled on the shadow application. Each test hosts one fragment through host(), which stores the
 * ActivityController that tearDown later pauses, stops and destroys, so every test must call
 * host() first. Results produced off the main thread are observed with await(), which keeps idling
 * the main looper until the expected view state appears or the time runs out.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    private ActivityController<FragmentHostActivity> controller;

    private void host(Fragment fragment) {
        controller = FragmentHostActivity.show(fragment);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static void grant(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Polls every 20 ms. It idles the main looper first so posted UI updates are applied, then
     * tests the condition, and returns false once ms milliseconds pass without a match.
     */
    static boolean await(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Casts to TextView, so id must name a TextView in the hosted activity's layout.
     */
    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void toneDetectorNamesTheNote() throws Exception {
        SineSource source = new SineSource(440, 8000);
        ShadowAudioRecord.setSource(source);
        grant(true);
        host(new ToneFragment());
        // Waits up to two seconds for the 440 Hz input to be named. The frequency text is then
        // expected as a number followed by " Hz", within 1 Hz of 440.
        assertTrue(await(2000, () -> text(R.id.tone_note).equals("A4")));
        String frequency = text(R.id.tone_frequency);
        assertTrue(frequency, frequency.endsWith(" Hz"));
        assertEquals(440, Double.parseDouble(frequency.replace(" Hz", "")), 1);
        // Silencing the source while the screen runs must bring the label back to "No tone".
        source.amplitude = 0;
        assertTrue(await(2000, () -> text(R.id.tone_note).equals("No tone")));
    }

    @Test
    public void toneDetectorReadsNothingWithoutPermission() throws Exception {
        SineSource source = new SineSource(440, 8000);
        ShadowAudioRecord.setSource(source);
        grant(false);
        host(new ToneFragment());
        // The sleep and idle give any reader time to start. source.calls staying 0 shows that no
        // audio was pulled without the permission.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No tone", text(R.id.tone_note));
        assertEquals(0, source.calls);
    }

    @Test
    public void oscilloscopeShowsTheWaveform() throws Exception {
        ShadowAudioRecord.setSource(new SineSource(1000, 10000));
        grant(true);
        OscilloscopeFragment fragment = new OscilloscopeFragment();
        host(fragment);
        ScopeView scope = controller.get().findViewById(R.id.scope);
        XScale xscale = controller.get().findViewById(R.id.xscale);
        Unit unit = controller.get().findViewById(R.id.unit);
        // samples stays null until the first buffer reaches the view.
        assertTrue(await(2000, () -> scope.samples != null));
        short max = Short.MIN_VALUE, min = Short.MAX_VALUE;
        for (short s : scope.samples) {
            max = (short) Math.max(max, s);
            min = (short) Math.min(min, s);
        }
        assertEquals(1024, scope.samples.length);
        // Peaks must land within 100 of the 10000 amplitude.
        assertTrue(max >= 9900 && min <= -9900);
        // Expected value is 1024 × 200000 / 44100 divided by the scope width. For a 100-pixel view
        // that is about 46.44, and both the scale bar and the unit label must agree with it to
        // within 0.01.
        float expected = 1024f * 200000f / 44100f / scope.getWidth();
        assertEquals(expected, xscale.unitsPerPixel, 0.01f);
        assertEquals(expected, unit.period, 0.01f);
    }

    @Test
    public void oscilloscopeStartsAfterGrant() throws Exception {
        SineSource source = new SineSource(1000, 10000);
        ShadowAudioRecord.setSource(source);
        grant(false);
        host(new OscilloscopeFragment());
        Thread.sleep(300);
        assertEquals(0, source.calls);
        grant(true);
        // After the grant, a pause/resume cycle lets the fragment check again and start reading,
        // and samples must then appear within two seconds.
        controller.pause().resume();
        ScopeView scope = controller.get().findViewById(R.id.scope);
        assertTrue(await(2000, () -> scope.samples != null));
    }

    @Test
    public void toneGeneratorPlaysTheChosenFrequency() {
        ToneGeneratorFragment fragment = new ToneGeneratorFragment();
        host(fragment);
        ((SeekBar) controller.get().findViewById(R.id.frequency_seekbar)).setProgress(999);
        assertEquals("1000 Hz", text(R.id.frequency_value));
        assertEquals(1000, fragment.generator.getFrequency());
        controller.get().findViewById(R.id.play_button).performClick();
        assertTrue(fragment.generator.isPlaying());
        assertEquals("Stop", text(R.id.play_button));
        controller.get().findViewById(R.id.play_button).performClick();
        assertFalse(fragment.generator.isPlaying());
        assertEquals("Play", text(R.id.play_button));
        // Starts playback again so the following pause can be checked to stop it. The resume
        // afterwards leaves the activity resumed for tearDown's pause.
        controller.get().findViewById(R.id.play_button).performClick();
        controller.pause();
        assertFalse(fragment.generator.isPlaying());
        controller.resume();
    }
}
