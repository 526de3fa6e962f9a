/*
 * Shows the note nearest to the microphone pitch. On resume, if the record permission is granted,
 * it registers a local broadcast receiver and starts a PitchReader thread. Each pitch broadcast is
 * matched to a note, and the two texts are updated on the UI thread. Pause unregisters the
 * receiver and interrupts the thread.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dallatix.physicstoolboxsuitepro.challengefrags.sensors.NotePitchMap;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensors.PitchReader;

import java.util.Locale;

/** Tone detector: the nearest note to the pitch heard by the microphone, and the pitch in Hz. */
public class ToneFragment extends Fragment {
    private TextView noteView;
    private TextView frequencyView;
    private Thread thread;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reads as 0.
            final double pitch = intent.getDoubleExtra(PitchReader.EXTRA_PITCH_VALUE, 0);
            final NotePitchMap.Note note = NotePitchMap.getNoteFit(pitch);
            noteView.post(new Runnable() {
                @Override
                public void run() {
                    // A null match from getNoteFit is shown as no tone, with the Hz text cleared.
                    if (note == null) {
                        noteView.setText(R.string.tone_no_tone);
                        frequencyView.setText("");
                    } else {
                        // The note text is HTML and is rendered as such; a null str shows as
                        // empty.
                        noteView.setText(note.str == null ? "" : Html.fromHtml(note.str));
                        // Locale.ROOT keeps a dot as the decimal separator, so 440 Hz shows as
                        // "440.000 Hz".
                        frequencyView.setText(String.format(Locale.ROOT, "%.03f Hz", pitch));
                    }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tone, container, false);
        noteView = view.findViewById(R.id.tone_note);
        frequencyView = view.findViewById(R.id.tone_frequency);
        noteView.setText(R.string.tone_no_tone);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return;
        // Registered before the reader starts, so its first broadcasts are received.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver,
                new IntentFilter(PitchReader.ACTION_PITCH_CHANGE));
        PitchReader reader = new PitchReader();
        reader.setContext(getActivity());
        thread = new Thread(reader);
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // thread is set only when onResume got past the permission check, so it also shows whether
        // the receiver is registered.
        if (thread != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver);
            thread.interrupt();
            thread = null;
        }
    }
}
