/*
 * Robolectric test of the linear-acceleration spectrum. With "fftlinear" set,
 * LinearAccelerationFragment shows FftLinearFragment, whose peak follows the linear sensor. Its
 * settings panel writes "fftlinear" and leaves the "fftgforce" key alone.
 */
package com.pririvo.physicstoolboxsuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import net.dallatix.physicstoolboxsuitepro.FftLinearFragment;
import net.dallatix.physicstoolboxsuitepro.LinearAccelerationFragment;
import net.dallatix.physicstoolboxsuitepro.ScreenTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FftLinearFragmentTest extends ScreenTestBase {

    @Test
    public void linearSpectrumAndItsOwnSetting() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER, ACCELEROMETER);
        // A linear-acceleration sensor tied to the gyroscope feature is registered next to the
        // plain accelerometer.
        Sensor linear = addSensor(Sensor.TYPE_LINEAR_ACCELERATION, PackageManager.FEATURE_SENSOR_GYROSCOPE);
        prefs.edit().putBoolean("fftlinear", true).commit();
        show(new LinearAccelerationFragment());
        assertEquals(FftLinearFragment.class, current().getClass());
        AccelFftFragment fft = (AccelFftFragment) current();
        for (int i = 0; i < 128; i++) {
            // Each pass sends one linear sample carrying the 8-cycle cosine, then a flat
            // accelerometer sample.
            send(linear, (float) Math.cos(2 * Math.PI * 8 * i / 128), 0, 0);
            send(accelerometer, 0, 0, 9.8f);
        }
        // The 256 events give 128 frames, so only one of the two sensors advances the frame count.
        // Bin 8 on x shows the spectrum comes from the linear data, since the accelerometer's x is
        // zero.
        assertEquals(128, fft.frameCount);
        assertEquals(8, AccelFftFragmentTest.peak(fft.magnitudeX));

        prefs.edit().putBoolean("fftlinear", false).commit();
        controller.pause().resume();
        idle();
        Fragment panel = host.getSupportFragmentManager().findFragmentById(R.id.fragment_fft);
        ((CheckBox) panel.getView().findViewById(R.id.fft_enabled)).setChecked(true);
        idle();
        assertTrue(prefs.getBoolean("fftlinear", false));
        // The key must be absent, not just false, so this panel never writes the g-force setting.
        assertFalse(prefs.contains("fftgforce"));
    }
}
