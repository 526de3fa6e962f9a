/*
 * Runs a stroboscope. A seek bar sets the frequency as progress + 1 Hz, and a button starts or
 * stops a self-reposting Runnable that flips the flash every half period. Subclasses supply the
 * flash: it is opened on resume, which enables the button only if that works, and closed on pause
 * after any run is stopped.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The stroboscope screen: a frequency of 1-20 Hz and a Start/Stop button; while running the flash is on for half of
 * each period and off for the other half. Subclasses switch the flash.
 */
public abstract class StrobeFragment extends Fragment {

    /**
     * Tied to the main looper, so the toggle runs on the UI thread like the click and seek bar
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int frequency = 5;
    private boolean running;
    private boolean flashOn;
    private Button strobeButton;

    private final Runnable toggle = new Runnable() {
        @Override
        public void run() {
            flashOn = !flashOn;
            setFlash(flashOn);
            // The delay is read on each run, so a new frequency applies from the next flip. At 5
            // Hz this gives 100 ms on and 100 ms off; with integer division, 3 Hz gives 166 ms.
            handler.postDelayed(this, 500 / frequency);
        }
    };

    /** Opens the flash; false when it cannot be used now. */
    abstract boolean openFlash();

    abstract void setFlash(boolean on);

    abstract void closeFlash();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_strobe, container, false);
        final TextView frequencyValue = view.findViewById(R.id.strobe_frequency_value);
        SeekBar frequencyBar = view.findViewById(R.id.strobe_frequency);
        frequency = frequencyBar.getProgress() + 1;
        frequencyValue.setText(frequency + " Hz");
        frequencyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                frequency = progress + 1;
                frequencyValue.setText(frequency + " Hz");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        strobeButton = view.findViewById(R.id.strobe_button);
        strobeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (running) stop(); else start();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the flash cannot be opened, the button stays disabled and cannot start a run.
        strobeButton.setEnabled(openFlash());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping first turns the flash off and ends the toggle chain before the flash is closed.
        if (running) stop();
        closeFlash();
    }

    private void start() {
        running = true;
        flashOn = true;
        setFlash(true);
        // The flash goes on at once, and the first flip comes half a period later.
        handler.postDelayed(toggle, 500 / frequency);
        strobeButton.setText(R.string.strobe_stop);
    }

    private void stop() {
        running = false;
        handler.removeCallbacks(toggle);
        flashOn = false;
        setFlash(false);
        strobeButton.setText(R.string.strobe_start);
    }
}
