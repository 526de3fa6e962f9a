package net.dallatix.physicstoolboxsuitepro;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

/**
 * Multi record: the user picks two sensors, which are stored as sensorOne and sensorTwo, and
 * DualSensorGraphFragment plots and records them.
 */
public class MultiFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_multi, container, false);
        // DualSensorGraphFragment compares the stored choices with its own getString results by
        // reference, so the items must be those very strings (not a string-array's copies).
        String[] keys = {getString(R.string.g_force), getString(R.string.linear_acceleration), getString(R.string.gyro),
                getString(R.string.barometer), getString(R.string.magnetometer), getString(R.string.light_meter)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, keys);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner sensorOne = root.findViewById(R.id.sensor_one);
        final Spinner sensorTwo = root.findViewById(R.id.sensor_two);
        sensorOne.setAdapter(adapter);
        sensorTwo.setAdapter(adapter);
        sensorTwo.setSelection(1);
        root.findViewById(R.id.start_multi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("sensorOne", (String) sensorOne.getSelectedItem())
                        .putString("sensorTwo", (String) sensorTwo.getSelectedItem()).commit();
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new DualSensorGraphFragment()).commit();
            }
        });
        return root;
    }
}
