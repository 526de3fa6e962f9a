/*
 * Reads the offsets and the unit choice from the default preferences on each resume, then
 * registers for the magnetometer. onSensorChanged subtracts the offsets, scales to the chosen unit
 * and writes the three axes and their magnitude. The bottom bar swaps this screen in content_frame
 * for the graph fragment or the multi-chart fragment.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.content.SharedPreferences;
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
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DecimalFormat;

/**
 * Plain-number readout of the magnetic field, with the same offsets and units as the graph
 * screens. Its bottom bar leads back to the graph and to the four-chart screen.
 */
public class DigitalMagnetometerFragment extends Fragment implements SensorEventListener {
    private SensorManager sensorManager;
    TextView xValuesView, yValuesView, zValuesView, totalView, unitsView;
    /**
     * Per-axis offsets in the sensor's µT, subtracted before any unit scaling; they are reloaded
     * on every resume, so a change made in settings applies when the user returns.
     */
    float offsetX, offsetY, offsetZ;
    /**
     * True shows gauss; it is reloaded together with the offsets and also picks the units label.
     */
    boolean gaussUnits;
    DecimalFormat dformatter = new DecimalFormat("0.00");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_digital_magnetometer, container, false);
        xValuesView = v.findViewById(R.id.x_values);
        yValuesView = v.findViewById(R.id.y_values);
        zValuesView = v.findViewById(R.id.z_values);
        totalView = v.findViewById(R.id.valueg);
        unitsView = v.findViewById(R.id.units);
        BottomNavigationView bottomNavigationView = v.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment selectedFragment = null;
                switch (item.getItemId()) {
                    case R.id.graph:
                        selectedFragment = new MagnetometerFragment();
                        break;
                    case R.id.multichart:
                        selectedFragment = new MagnetometerFragmentMultipleGXYZ();
                        break;
                }
                if (selectedFragment != null) {
                    // Replaces whatever content_frame holds, so this fragment pauses and its
                    // sensor listener is removed.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, selectedFragment);
                    ft.commit();
                }
                return false;
            }
        });
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        offsetX = prefs.getFloat("offsetxmagnetometer", 0);
        offsetY = prefs.getFloat("offsetymagnetometer", 0);
        offsetZ = prefs.getFloat("offsetzmagnetometer", 0);
        gaussUnits = prefs.getBoolean("gauss", false);
        unitsView.setText(gaussUnits ? R.string.magnetic_gauss : R.string.magnetic_field);
        // Without a magnetometer no listener is registered, and the readouts keep their layout
        // text.
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor reports µT, and 1 G is 100 µT. For example, a raw x of 52 with an offset of 2
        // gives 50.00 µT, or 0.50 G with gauss on.
        float scale = gaussUnits ? 100 : 1;
        float x = (event.values[0] - offsetX) / scale;
        float y = (event.values[1] - offsetY) / scale;
        float z = (event.values[2] - offsetZ) / scale;
        xValuesView.setText("Bx: " + dformatter.format(x));
        yValuesView.setText("By: " + dformatter.format(y));
        zValuesView.setText("Bz: " + dformatter.format(z));
        // Magnitude of the offset-corrected, scaled vector; for example (30, 40, 0) gives 50.00.
        totalView.setText("BT: " + dformatter.format(Math.sqrt(x * x + y * y + z * z)));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
