package net.dallatix.physicstoolboxsuitepro;

import android.hardware.Sensor;
import android.preference.PreferenceManager;

import digital.display.fragment.DigitalFragment;

/**
 * The humidity readout shown while the chart is switched off in settings ("graphh" false). Once the
 * chart is switched on again, the next resume puts the chart screen back.
 */
public class GraphHiddenFragment extends DigitalFragment {

    @Override
    protected int source() {
        return Sensor.TYPE_RELATIVE_HUMIDITY;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("graphh", true)) {
            getFragmentManager().beginTransaction().replace(R.id.content_frame, new HygrometerFragment()).commit();
        }
    }
}
