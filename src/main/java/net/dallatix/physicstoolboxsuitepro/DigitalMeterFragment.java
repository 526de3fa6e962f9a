/*
 * Reads the sound offset and starts the meter's recorder in onResume. A handler loop on the main
 * thread then redraws the dB value, and onPause ends the loop before it stops the recorder.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

/**
 * The sound meter as a large digital readout: the same dB level as SoundMeterFragment, measured
 * through a SoundMeterFragment used as a plain object, every 300 ms while resumed.
 */
public class DigitalMeterFragment extends Fragment {
    /**
     * Never added to a FragmentManager; only its recorder methods and soundDb are used.
     */
    final SoundMeterFragment meter = new SoundMeterFragment();
    final Handler handler = new Handler();
    TextView valueText;
    float offset;

    /**
     * Reposts itself after each run, so the reading repeats every 300 ms until removeCallbacks
     * cancels the pending post.
     */
    final Runnable updateRunnable = new Runnable() {
        public void run() {
            // The offset from settings is added after the fixed -40 shift. For example, a soundDb
            // result of 75.3 with an offset of 2 shows 37.30 dB.
            valueText.setText(new DecimalFormat("0.00").format(meter.soundDb(0.00911881965) - 40 + offset) + " dB");
            handler.postDelayed(this, 300);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_digital, container, false);
        TextView label = (TextView) view.findViewById(R.id.max_range_textView);
        label.setText(R.string.sound_intensity);
        label.setTextColor(Color.WHITE);
        valueText = (TextView) view.findViewById(R.id.x_values);
        valueText.setTextColor(Color.WHITE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        offset = prefs.getFloat("offsetsound", 0);
        meter.startRecorder();
        handler.post(updateRunnable);
    }

    @Override
    public void onPause() {
        // Removing the callback first keeps the loop from reading a stopped recorder.
        handler.removeCallbacks(updateRunnable);
        meter.stopRecorder();
        super.onPause();
    }
}
