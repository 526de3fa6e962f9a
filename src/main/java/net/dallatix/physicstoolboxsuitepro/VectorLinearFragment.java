package net.dallatix.physicstoolboxsuitepro;

import android.hardware.Sensor;

import androidx.fragment.app.Fragment;

/**
 * The vector screen of the linear accelerometer: values in m/s², bar back to the linear screens.
 */
public class VectorLinearFragment extends VectorAccelerometerFragment {

    @Override
    protected int sensorType() {
        return Sensor.TYPE_LINEAR_ACCELERATION;
    }

    @Override
    protected float unitDivisor() {
        return 1f;
    }

    @Override
    protected Fragment graphFragment() {
        return new LinearAccelerationFragment();
    }

    @Override
    protected Fragment multiFragment() {
        return new LinearAccelerometerMultipleGXYZ();
    }
}
