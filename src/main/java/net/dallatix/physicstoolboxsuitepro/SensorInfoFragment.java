/*
 * Lists every sensor the SensorManager reports, formatting each one's properties into a string row
 * shown in a plain list. The list is built once, when the view is created, and is not updated.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Sensor info: one row per sensor of the device with its name, vendor, type, range, resolution, power and delay. */
public class SensorInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_info, container, false);
        SensorManager sensorManager = (SensorManager) requireContext().getSystemService(Context.SENSOR_SERVICE);
        List<String> rows = new ArrayList<>();
        // TYPE_ALL asks for sensors of every type, not one kind.
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            // The arguments go to the sensor_info_row format string in this order, so its
            // placeholders must match: name, vendor, type, range, resolution, power, minimum
            // delay.
            rows.add(getString(R.string.sensor_info_row, sensor.getName(), sensor.getVendor(), sensor.getType(),
                    sensor.getMaximumRange(), sensor.getResolution(), sensor.getPower(), sensor.getMinDelay()));
        }
        ((ListView) view.findViewById(R.id.sensor_list)).setAdapter(
                new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        return view;
    }
}
