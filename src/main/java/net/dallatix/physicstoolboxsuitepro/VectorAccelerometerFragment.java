/*
 * Reads one acceleration sensor and shows its x and y components on a GaugeVector and in two text
 * readouts, dividing the text values by unitDivisor. Subclasses pick the sensor, the divisor and
 * the two navigation targets by overriding the four protected hooks. onCreateView must run first,
 * because it sets up the views and sensorManager that onResume and onSensorChanged use. The
 * listener is registered in onResume and removed in onPause, so readings arrive only while the
 * fragment is resumed. The bottom bar swaps this fragment in content_frame for the graph or
 * multi-chart fragment.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DecimalFormat;

/**
 * The vector screen: the x and y acceleration drawn as arrows on a GaugeVector, with their values
 * in g. Its bottom bar goes back to the graph or the four-chart screen.
 */
public class VectorAccelerometerFragment extends Fragment implements SensorEventListener {
    private SensorManager sensorManager;
    private GaugeVector gauge;
    private TextView xValueText;
    private TextView yValueText;
    private final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    public VectorAccelerometerFragment() {
    }

    protected int sensorType() {
        // Reads the "kalman" preference on each call, so a change takes effect at the next
        // onResume. True picks the gravity sensor; false or unset picks the raw accelerometer.
        boolean useKalman = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("kalman", false);
        return useKalman ? Sensor.TYPE_GRAVITY : Sensor.TYPE_ACCELEROMETER;
    }

    protected float unitDivisor() {
        // Turns m/s² into g for the text readouts only, e.g. 4.9 / 9.8 gives 0.50; the gauge still
        // gets the undivided values.
        return 9.8f;
    }

    protected Fragment graphFragment() {
        return new AccelerometerFragment();
    }

    protected Fragment multiFragment() {
        return new AccelerometerFragmentMultiGXYZ();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vector, container, false);
        gauge = view.findViewById(R.id.gauge_vector);
        xValueText = view.findViewById(R.id.x_values);
        yValueText = view.findViewById(R.id.y_values);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        BottomNavigationView bottomNavigationView = view.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment selectedFragment = null;
                switch (item.getItemId()) {
                    case R.id.graph:
                        selectedFragment = graphFragment();
                        break;
                    case R.id.multichart:
                        selectedFragment = multiFragment();
                        break;
                }
                if (selectedFragment != null) {
                    // Replaces the whole screen in content_frame; any other item id leaves
                    // selectedFragment null, and the tap does nothing.
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, selectedFragment).commit();
                }
                // Returning false means the tapped item is not shown as selected in the bar.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getDefaultSensor gives null when the device lacks this sensor type; then nothing is
        // registered, and the gauge and text stay unchanged.
        Sensor sensor = sensorManager.getDefaultSensor(sensorType());
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every registration of this listener, so no readings reach the views while
        // paused.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only indexes 0 and 1 (device x and y) are used; z is ignored. Example: values[0] = -9.8
        // with divisor 9.8 puts -9.8 on the gauge and "x: -1.00 " in the text.
        gauge.setAcceleration(event.values[0], event.values[1]);
        xValueText.setText("x: " + twoDecimalFormat.format(event.values[0] / unitDivisor()) + " ");
        yValueText.setText("y: " + twoDecimalFormat.format(event.values[1] / unitDivisor()) + " ");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
