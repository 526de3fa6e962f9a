/*
 * Robolectric tests of the accelerometer spectrum screen. With "fftgforce" set, the accelerometer
 * hub shows FftAccelerometerFragment. The tests feed it a cosine and check the peak bin, the
 * 128-sample history cap, and the pause button surviving a pause and resume. Others switch the
 * spectrum back on from the settings panel and check the FastFourier transform and inverse
 * directly. The sensors, host and preferences come from ScreenTestBase helpers.
 */
package com.pririvo.physicstoolboxsuite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.Sensor;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import java.util.Random;

import net.dallatix.physicstoolboxsuitepro.AccelerometerFragment;
import net.dallatix.physicstoolboxsuitepro.FftAccelerometerFragment;
import net.dallatix.physicstoolboxsuitepro.ScreenTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccelFftFragmentTest extends ScreenTestBase {

    /**
     * Returns the index of the largest of the first 64 magnitudes, which is the lower half of a
     * 128-point spectrum. On a tie it keeps the lowest index, and the array must hold at least 64
     * entries.
     */
    static int peak(Double[] magnitudes) {
        int peak = 0;
        for (int i = 1; i < 64; i++) {
            if (magnitudes[i] > magnitudes[peak]) peak = i;
        }
        return peak;
    }

    @Test
    public void spectrumPeaksAtTheInputFrequencyAndPauses() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, ACCELEROMETER);
        prefs.edit().putBoolean("fftgforce", true).commit();
        show(new AccelerometerFragment());
        assertEquals(FftAccelerometerFragment.class, current().getClass());
        AccelFftFragment fft = (AccelFftFragment) current();
        for (int i = 0; i < 128; i++) {
            // The x axis gets a cosine with 8 full cycles over 128 samples, so its energy falls in
            // bin 8. z stays at 9.8, which is 1 g.
            send(accelerometer, (float) (9.8 * Math.cos(2 * Math.PI * 8 * i / 128)), 0, 9.8f);
        }
        assertEquals(8, peak(fft.magnitudeX));
        // One sample beyond 128 checks that both the raw history and the spectrum history stay
        // capped at 128 entries.
        send(accelerometer, 9.8f, 0, 9.8f);
        assertEquals(128, fft.accelHistoryX.size());
        assertEquals(128, fft.fftHistoryZ.size());

        // After the pause button, new samples must not advance frameCount, and a pause/resume
        // cycle of the host must not restart the updates either.
        click(R.id.fft_button);
        int frames = fft.frameCount;
        send(accelerometer, 1, 1, 1);
        assertEquals(frames, fft.frameCount);
        controller.pause().resume();
        idle();
        send(accelerometer, 1, 1, 1);
        assertEquals(frames, fft.frameCount);
    }

    @Test
    public void settingsPanelSwitchesTheSpectrumBackOn() {
        addSensor(Sensor.TYPE_ACCELEROMETER, ACCELEROMETER);
        prefs.edit().putBoolean("fftgforce", true).commit();
        show(new AccelerometerFragment());
        // The preference is cleared only after the screen is up. The resume then re-reads it and
        // puts FftSettingsFragment into the fragment_fft container.
        prefs.edit().putBoolean("fftgforce", false).commit();
        controller.pause().resume();
        idle();
        Fragment panel = host.getSupportFragmentManager().findFragmentById(R.id.fragment_fft);
        assertTrue(panel instanceof FftSettingsFragment);

        ((CheckBox) panel.getView().findViewById(R.id.fft_enabled)).setChecked(true);
        idle();
        assertTrue(prefs.getBoolean("fftgforce", false));
        assertNull(host.getSupportFragmentManager().findFragmentById(R.id.fragment_fft));
    }

    @Test
    public void fastFourierTransforms() {
        // An 8-point unit impulse transforms to a flat spectrum where every bin is 1 + 0i.
        Complex[] impulse = new Complex[8];
        for (int i = 0; i < 8; i++) impulse[i] = new Complex(i == 0 ? 1 : 0, 0);
        for (Complex bin : FastFourier.fft(impulse)) {
            assertEquals(1, bin.re(), 1e-12);
            assertEquals(0, bin.im(), 1e-12);
        }

        Random random = new Random(1);
        double[] values = new double[128];
        Complex[] input = new Complex[128];
        for (int i = 0; i < 128; i++) input[i] = new Complex(values[i] = random.nextDouble(), 0);
        // The inverse of the forward transform must return the 128 random reals within 1e-9.
        Complex[] back = FastFourier.ifft(FastFourier.fft(input));
        double[] real = new double[128];
        for (int i = 0; i < 128; i++) real[i] = back[i].re();
        assertArrayEquals(values, real, 1e-9);
        // Checks that the forward transform left its input array unchanged.
        assertEquals(values[5], input[5].re(), 0);

        try {
            // A length of 6 must be rejected with IllegalArgumentException, unlike the lengths 8
            // and 128 used above.
            FastFourier.fft(new Complex[6]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
