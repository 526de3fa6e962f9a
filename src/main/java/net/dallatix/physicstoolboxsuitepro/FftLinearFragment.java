package net.dallatix.physicstoolboxsuitepro;

import android.hardware.Sensor;

/**
 * The spectrum screen of the linear accelerometer, reached when "fftlinear" is on.
 */
public class FftLinearFragment extends com.pririvo.physicstoolboxsuite.AccelFftFragment {
    public FftLinearFragment() {
        sensorType = Sensor.TYPE_LINEAR_ACCELERATION;
        fftKey = "fftlinear";
    }
}
