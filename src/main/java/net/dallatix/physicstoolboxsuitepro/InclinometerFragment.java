/*
 * Registers for accelerometer and magnetic field events between onResume and onPause, unless the
 * graphinclinometer preference hands the screen over to OrientationGraphFragment. Every event
 * updates the stored reading of its sensor. Once both readings exist and give a rotation matrix,
 * the code rewrites azimuth, pitch and roll in degrees.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

/**
 * Inclinometer readout: azimuth, pitch and roll in degrees from the accelerometer and magnetic
 * field sensors. With graphinclinometer on it hands over to OrientationGraphFragment, which plots
 * and records them.
 */
public class InclinometerFragment extends Fragment implements SensorEventListener {
    private SensorManager sensorManager;
    /**
     * Latest reading of each sensor; both must be set before any angle is shown, so the text stays
     * as laid out until each sensor has reported once.
     */
    private float[] accelerometerValues;
    private float[] magneticValues;
    private TextView azimuthView; //x_values
    private TextView rollView;    //y_values
    private TextView pitchView;   //z_values
    /**
     * Three decimals, so 12.3456° shows as 12.346.
     */
    private final DecimalFormat mDecimalFormat = new DecimalFormat("0.000");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inclinometer, container, false);
        azimuthView = rootView.findViewById(R.id.x_values);
        rollView = rootView.findViewById(R.id.y_values);
        pitchView = rootView.findViewById(R.id.z_values);
        azimuthView.setTextColor(Color.rgb(211, 47, 47));
        pitchView.setTextColor(Color.rgb(76, 175, 80));
        rollView.setTextColor(Color.rgb(79, 195, 247));
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on each resume, so switching the setting on takes effect when the user comes
        // back; returning early skips sensor registration.
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("graphinclinometer", false)) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new OrientationGraphFragment()).commit();
            return;
        }
        // Both sensors report at the UI rate, and each event updates one of the two stored
        // readings.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the readings cannot give a rotation, for instance
        // in free fall; the angles then keep their previous text.
        if (accelerometerValues != null && magneticValues != null
                && SensorManager.getRotationMatrix(rotation, null, accelerometerValues, magneticValues)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotation, orientation);
            // getOrientation gives radians in the order azimuth, pitch, roll, and each is
            // converted here; the azimuth stays within -180..180, so π/2 becomes 90.000.
            azimuthView.setText(getString(R.string.azimuth) + " " + mDecimalFormat.format(Math.toDegrees(orientation[0])) + " ");
            pitchView.setText(getString(R.string.pitch) + " " + mDecimalFormat.format(Math.toDegrees(orientation[1])) + " ");
            rollView.setText(getString(R.string.roll) + " " + mDecimalFormat.format(Math.toDegrees(orientation[2])) + " ");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
