/*
 * Robolectric tests of the audio analyzer in spectrum and spectrogram modes. Each test feeds
 * ShadowAudioRecord a SineSource, starts AnalyzerActivity with or without the microphone
 * permission, and waits with AudioScreensTest.await until the view has data. The tests check the
 * peak frequency, where the tone lands on the spectrogram bitmap, the colour, range and
 * orientation settings, the settings menus, and the permission request.
 */
package net.dallatix.physicstoolboxsuitepro;

import static net.dallatix.physicstoolboxsuitepro.AudioScreensTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AnalyzerActivityTest {

    /**
     * Kept in a field so tearDown can destroy whichever activity the test started last.
     */
    private ActivityController<AnalyzerActivity> controller;

    /** A silent microphone at a real microphone's pace, for the tests that give no sound. */
    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new SineSource(1000, 0));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Grants or denies RECORD_AUDIO first, then starts the activity. The extra's key, "spectrum"
     * or "spectrogram", selects the mode, while its value is always "spectrum".
     */
    private AnalyzerActivity start(String key, boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnalyzerActivity.class).putExtra(key, "spectrum");
        controller = Robolectric.buildActivity(AnalyzerActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void spectrumFindsThePeak() throws Exception {
        // The tone sits exactly on bin 93 of a 4096-point transform at 44100 Hz. The bin width is
        // 10.7666 Hz, so 93 bins give 1001.29 Hz. The 2048 magnitudes are half the transform
        // length.
        ShadowAudioRecord.setSource(new SineSource(93 * 44100.0 / 4096, 16000));
        AnalyzerActivity activity = start("spectrum", true);
        Spectrum spectrum = activity.findViewById(R.id.spectrum);
        assertTrue(await(3000, () -> spectrum.spectrumData != null));
        assertEquals(2048, spectrum.spectrumData.magnitudes.length);
        assertEquals(44100.0 / 4096, spectrum.spectrumData.binWidth, 1e-4);
        assertEquals(1001.29, spectrum.spectrumData.peakFrequency, 0.01);
        // In spectrum mode the spectrogram view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.spectrogram).getVisibility());
    }

    @Test
    public void silenceHasNoPeak() throws Exception {
        ShadowAudioRecord.setSource(new SineSource(1000, 0));
        Spectrum spectrum = start("spectrum", true).findViewById(R.id.spectrum);
        assertTrue(await(3000, () -> spectrum.spectrumData != null));
        // A silent source must report a peak frequency of exactly 0.
        assertEquals(0, spectrum.spectrumData.peakFrequency, 0);
    }

    /**
     * Scans the rightmost column top to bottom when column is true, otherwise the top row left to
     * right. It ranks pixels by red plus blue, so it works for either colour scheme, and on a tie
     * keeps the first index.
     */
    private static int brightest(Spectrogram view, boolean column) {
        int best = 0, bestValue = -1;
        int length = column ? view.bitmap.getHeight() : view.bitmap.getWidth();
        for (int i = 0; i < length; i++) {
            int pixel = column ? view.bitmap.getPixel(view.bitmap.getWidth() - 1, i) : view.bitmap.getPixel(i, 0);
            int value = Color.red(pixel) + Color.blue(pixel);
            if (value > bestValue) {
                bestValue = value;
                best = i;
            }
        }
        return best;
    }

    @Test
    public void spectrogramDrawsTheToneInRedByDefault() throws Exception {
        // 186 bins give 2002.59 Hz. In the default horizontal layout, frequency runs linearly from
        // 0 Hz at row h − 1 up to 6000 Hz at row 0, so the tone sits about a third of the way
        // down.
        ShadowAudioRecord.setSource(new SineSource(186 * 44100.0 / 4096, 16384));
        AnalyzerActivity activity = start("spectrogram", true);
        assertEquals(View.GONE, activity.findViewById(R.id.spectrum).getVisibility());
        Spectrogram view = activity.findViewById(R.id.spectrogram);
        int h = view.getHeight();
        int w = view.getWidth();
        assertTrue(await(3000, () -> view.bitmap.getPixel(w - 2, (int) Math.round((h - 1) * (1 - 2002.59 / 6000))) != Color.BLACK));
        int row = brightest(view, true);
        assertEquals((h - 1) * (1 - 2002.59 / 6000), row, 2);
        int pixel = view.bitmap.getPixel(w - 1, row);
        assertTrue(Color.red(pixel) >= 200 && Color.green(pixel) == 0 && Color.blue(pixel) == 0);
        // A row near 5400 Hz, far from the tone, must stay dark red.
        assertTrue(Color.red(view.bitmap.getPixel(w - 1, (int) Math.round((h - 1) * (1 - 5400 / 6000.0)))) < 50);
    }

    @Test
    public void spectrogramFollowsItsSettings() throws Exception {
        // Blue colour, the 8000 Hz range and the vertical layout. Here frequency runs across the
        // columns from 0 to 8000 Hz, so the tone lands at (w − 1) × 2002.59 / 8000.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("blue_spectrogram", true).putBoolean("eight_spectrogram", true)
                .putBoolean("vertical_spectrogram", true).commit();
        ShadowAudioRecord.setSource(new SineSource(186 * 44100.0 / 4096, 16384));
        Spectrogram view = start("spectrogram", true).findViewById(R.id.spectrogram);
        int w = view.getWidth();
        assertTrue(await(3000, () -> view.bitmap.getPixel((int) Math.round((w - 1) * 2002.59 / 8000), 1) != Color.BLACK));
        int column = brightest(view, false);
        assertEquals((w - 1) * 2002.59 / 8000, column, 2);
        int pixel = view.bitmap.getPixel(column, 0);
        assertTrue(Color.blue(pixel) >= 200 && Color.red(pixel) == 0 && Color.green(pixel) == 0);
    }

    @Test
    public void settingsMenuOpensTheModesSettings() {
        AnalyzerActivity spectrum = start("spectrum", true);
        shadowOf(spectrum).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesSpectrum.class.getName(),
                shadowOf(spectrum).getNextStartedActivity().getComponent().getClassName());
        // The first activity is destroyed before the second start replaces the controller.
        controller.pause().stop().destroy();
        AnalyzerActivity spectrogram = start("spectrogram", true);
        shadowOf(spectrogram).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesSpectrogram.class.getName(),
                shadowOf(spectrogram).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void spectrogramSettingsAreExclusiveGroups() {
        PreferencesSpectrogram activity = Robolectric.setupActivity(PreferencesSpectrogram.class);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
        // The defaults are red, the 6000 Hz range and horizontal. The other options must start out
        // false.
        assertTrue(p.getBoolean("red_spectrogram", false) && p.getBoolean("six_spectrogram", false)
                && p.getBoolean("horizontal_spectrogram", false));
        assertFalse(p.getBoolean("blue_spectrogram", true) || p.getBoolean("eight_spectrogram", true)
                || p.getBoolean("ten_spectrogram", true) || p.getBoolean("vertical_spectrogram", true));
        ((CheckBoxPreference) activity.findPreference("blue_spectrogram")).performClick(activity.getPreferenceScreen());
        assertTrue(p.getBoolean("blue_spectrogram", false));
        assertFalse(p.getBoolean("red_spectrogram", true));
        ((CheckBoxPreference) activity.findPreference("ten_spectrogram")).performClick(activity.getPreferenceScreen());
        assertTrue(p.getBoolean("ten_spectrogram", false));
        assertFalse(p.getBoolean("six_spectrogram", true) || p.getBoolean("eight_spectrogram", true));
    }

    @Test
    public void asksForTheMicrophoneAndStartsOnceGranted() throws Exception {
        SineSource source = new SineSource(1000, 16000);
        ShadowAudioRecord.setSource(source);
        // With the permission denied, the activity asks for RECORD_AUDIO with request code 1.
        AnalyzerActivity activity = start("spectrum", false);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // After 300 ms the source must not have been read at all, and the spectrum has no data.
        Thread.sleep(300);
        assertEquals(0, source.calls);
        Spectrum spectrum = activity.findViewById(R.id.spectrum);
        assertNull(spectrum.spectrumData);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // After the grant, a pause and resume is enough to start capture.
        controller.pause().resume();
        assertTrue(await(3000, () -> spectrum.spectrumData != null));
        assertNotNull(spectrum.spectrumData);
    }
}
