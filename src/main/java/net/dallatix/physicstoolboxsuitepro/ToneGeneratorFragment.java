/*
 * Drives a ToneGenerator from the screen's controls: seek bars set frequency and volume, a spinner
 * picks the waveform by position, and a button toggles play. Playing starts a writer thread that
 * keeps calling writeBuffer while the generator reports playing. The generator lives from onCreate
 * to onDestroy, so it outlasts view re-creation, and pausing the fragment stops playback.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** Tone generator: plays a tone of the chosen frequency, waveform and volume until stopped. */
public class ToneGeneratorFragment extends Fragment {
    com.pririvo.physicstoolboxsuite.ToneGenerator generator;
    private Button playButton;
    private volatile Thread writer;
    private final Object writeLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generator = new com.pririvo.physicstoolboxsuite.ToneGenerator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tone_generator, container, false);
        final TextView frequencyValue = view.findViewById(R.id.frequency_value);
        frequencyValue.setText(generator.getFrequency() + " Hz");
        ((SeekBar) view.findViewById(R.id.frequency_seekbar)).setOnSeekBarChangeListener(new Listener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 maps to 1 Hz, so this never sets a frequency of zero.
                generator.setFrequency(progress + 1);
                frequencyValue.setText((progress + 1) + " Hz");
            }
        });
        ((SeekBar) view.findViewById(R.id.volume_seekbar)).setOnSeekBarChangeListener(new Listener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                generator.setVolume(progress);
            }
        });
        ((Spinner) view.findViewById(R.id.waveform_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The spinner position is passed straight through as the waveform index, so the
                // list order must match the generator's.
                generator.selectWaveform(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        playButton = view.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button follows the generator's own playing state rather than a flag kept
                // here.
                if (generator.isPlaying()) stop(); else play();
            }
        });
        return view;
    }

    private void play() {
        generator.play();
        // Each play makes a new writer and stores it in the volatile field. An earlier writer
        // still looping sees it is no longer current and exits, so buffers come from one thread at
        // a time.
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                while (generator.isPlaying()) {
                    // The lock makes the current-writer check and writeBuffer one step, so an old
                    // writer finishing a write holds off the new one.
                    synchronized (writeLock) {
                        if (writer != Thread.currentThread()) break;
                        generator.writeBuffer();
                    }
                }
            }
        });
        writer.start();
        playButton.setText(R.string.tonegen_stop);
    }

    private void stop() {
        generator.pause();
        playButton.setText(R.string.tonegen_play);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the tone; the writer loop runs only while isPlaying() is true.
        if (generator.isPlaying()) stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released only when the fragment is destroyed, since the same instance is reused across
        // view re-creations.
        generator.release();
    }

    /** A seek bar listener that only reacts to changes. */
    private abstract static class Listener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
