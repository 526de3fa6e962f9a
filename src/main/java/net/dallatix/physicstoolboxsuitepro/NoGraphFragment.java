package net.dallatix.physicstoolboxsuitepro;

import android.hardware.Sensor;
import android.preference.PreferenceManager;

import digital.display.fragment.DigitalFragment;

/**
 * The temperature readout shown while the chart is switched off in settings ("grapht" false). Once the
 * chart is switched on again, the next resume puts the chart screen back.
 */
public class NoGraphFragment extends DigitalFragment {

    @Override
    protected int source() {
        return Sensor.TYPE_AMBIENT_TEMPERATURE;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("grapht", true)) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new Thermometer()).commit();
        }
    }
}
