/*
 * Shows the proximity sensor's reading. The sensor is looked up when the view is created and
 * listened to only between resume and pause. Each event rewrites the distance text and a near or
 * far label.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

/** Proximeter: the proximity sensor's distance and whether something is near. */
public class ProximeterFragment extends Fragment implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor proximity;
    private TextView distanceView;
    private TextView stateView;
    private final DecimalFormat format = new DecimalFormat("0.0");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_proximeter, container, false);
        distanceView = view.findViewById(R.id.x_values);
        stateView = view.findViewById(R.id.proximity_state);
        sensorManager = (SensorManager) requireContext().getSystemService(Context.SENSOR_SERVICE);
        // This is null on devices without the sensor; then no listener is registered and the texts
        // stay as inflated.
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (proximity != null) sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // One decimal place, so a reading of 5 shows "5.0 cm".
        distanceView.setText(format.format(event.values[0]) + " cm");
        // Near means below the sensor's maximum range: with a 5 cm range, 0 shows near and 5 shows
        // far. This is reached only when proximity is non-null, since the listener is registered
        // only then.
        stateView.setText(event.values[0] < proximity.getMaximumRange() ? R.string.proximity_near : R.string.proximity_far);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
