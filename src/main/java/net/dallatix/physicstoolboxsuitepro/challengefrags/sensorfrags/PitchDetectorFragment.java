/*
 * Shows the musical note and frequency heard by the microphone and reports progress to a child
 * TaskStateFragment. attachReceiver builds a PitchReader, runs it on a background thread and
 * registers a PitchReceiver for the pitch-change broadcast through listener(). The receiver maps
 * each broadcast pitch to a note with NotePitchMap.getNoteFit and passes at most one note per 300
 * ms window to updateNote, which updates the views on the UI thread. detachReceiver interrupts the
 * reader thread and unregisters the receiver. taskStateFragment is set in onCreateView and must
 * exist before notes arrive, since updateNote reports to it on every call.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import net.dallatix.physicstoolboxsuitepro.R;
import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.TaskStateFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensors.NotePitchMap;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensors.PitchReader;

public class PitchDetectorFragment extends SensorFragment {
    private static final String TAG = "PitchDetectorFragment";

    /**
     * True while the receiver is registered, so attachReceiver and detachReceiver register and
     * unregister it at most once each.
     */
    boolean attached;
    private ImageButton controlButton;
    private TextView noteTextView, freqTextView;
    private TaskStateFragment taskStateFragment;


    /**
     * Serializes makeReader with the thread start in attachReceiver, so the thread started is the
     * one just built around the current reader.
     */
    private final Object readerLock = new Object();
    /**
     * Kept as a field so unsetReceiver gets the same instance that setReceiver registered.
     */
    private PitchReceiver receiver = new PitchReceiver();

    public static PitchDetectorFragment newInstance(Object... params) {
        return new PitchDetectorFragment();
    }

    /**
     * Resets both views to their "unset" texts; used when the view is built and after detaching.
     */
    private void unsetNote() {
        noteTextView.setText(R.string.pitch_unset_tone);
        freqTextView.setText(R.string.pitch_unset_freq);
    }

    /**
     * Three cases: a fitted note with err below 99.5 and a string shows that note and its
     * frequency, a null note shows "no tone", and any other note shows "unknown tone". Each case
     * sends one progress update.
     */
    private void updateNote(final NotePitchMap.Note note) {
        doOnUI(new Runnable() {
            @Override
            public void run() {
                if (note != null && note.err < 99.5 && note.str != null) {
                    // The one-argument Html.fromHtml is used below API 24, where the flag overload
                    // does not exist.
                    noteTextView.setText(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(note.str, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(note.str));
                    // For example, a pitch of 440.0 is shown as "440.000" followed by a small
                    // "Hz".
                    freqTextView.setText(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(String.format(Locale.ROOT, "%.03f<small>Hz</small>", note.pitch), Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(String.format(Locale.ROOT, "%.03f<small>Hz</small>", note.pitch)));
                    // Sends 1f only when the note string is exactly "B<sub>4</sub>", else 0f,
                    // always with a count of 1. The task built in onCreateView uses the range {1f,
                    // 1f}.
                    taskStateFragment.progressUpdate(note.str.equals("B<sub>4</sub>") ? 1f : 0f, 1, false);
                } else {
                    if (note == null) {
                        noteTextView.setText(R.string.pitch_no_tone);
                        freqTextView.setText(R.string.pitch_no_freq);
                        taskStateFragment.progressUpdate(0f, 1, false);
                    } else {
                        noteTextView.setText(R.string.pitch_unknown_tone);
                        freqTextView.setText(R.string.pitch_unset_freq);
                        taskStateFragment.progressUpdate(0f, 1, false);
                    }
                }
            }
        });
    }

    private void updateUI() {
    }

    /**
     * Always rebuilds the reader and its thread before starting it, because a Thread can be
     * started only once. The receiver, however, is registered only on the first call while
     * detached.
     */
    @Override
    protected void attachReceiver() {
        synchronized (readerLock) {
            makeReader(true);
            oscilloscopeThread.start();
        }
        if (!attached) {
            attached = true;
            // This action must match the case label in PitchReceiver.onReceive, or every broadcast
            // is ignored.
            IntentFilter filter = new IntentFilter("net.dallatix.physicstoolboxplay.sensor.PitchReader.ACTION_PITCH_CHANGE");
            listener().setReceiver(receiver, filter);
            updateUI();
        }
    }


    @Override
    protected void detachReceiver() {
        // The thread is nulled after the interrupt so the next makeReader builds a fresh one. The
        // PitchReader object itself is kept.
        if (oscilloscopeThread != null) {
            oscilloscopeThread.interrupt();
            oscilloscopeThread = null;
        }
        if (attached) {
            attached = false;
            listener().unsetReceiver(receiver);
            unsetNote();
            updateUI();
        }
    }

    private Thread oscilloscopeThread = null;
    private PitchReader osc = null;

    /**
     * With make true, a new PitchReader and a new unstarted thread replace the old ones, and any
     * old thread is interrupted first. The current activity is handed to the reader on every call.
     */
    @Override
    public void makeReader(boolean make) {
        synchronized (readerLock) {
            if (osc == null || make)
                osc = new PitchReader();
            if (oscilloscopeThread == null || make) {
                if (oscilloscopeThread != null) {
                    oscilloscopeThread.interrupt();
                }
                oscilloscopeThread = new Thread(osc);
            }
            if (osc != null) {
                osc.setContext(getActivity());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pitch_detector, parent, false);
        noteTextView = view.findViewById(R.id.textview_pitch_detector_note);
        freqTextView = view.findViewById(R.id.textview_pitch_detector_freq);
        unsetNote();
        // A null bundle means a first creation, so a new task fragment is added. On recreation,
        // the existing one is found by the same "TaskStateFragment" tag.
        if (savedInstanceState == null) {
            taskStateFragment = TaskStateFragment.newInstance(
                    new int[]{R.string.pitch_playtask0, R.string.pitch_playtask1},
                    new int[]{R.string.pitch_challenge0},
                    new int[]{1}, new float[][]{{1f, 1f}}, new int[]{0});
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.framelayout_pitch_detector_frag_task, taskStateFragment, "TaskStateFragment");
            transaction.commit();
        } else {
            taskStateFragment = (TaskStateFragment) getChildFragmentManager().findFragmentByTag("TaskStateFragment");
        }
        updateUI();
        return view;
    }

    /**
     * Throttles pitch broadcasts so the UI gets at most one note per TOGGLE_SPLIT milliseconds.
     */
    private class PitchReceiver extends BroadcastReceiver {
        long lastToggle = SystemClock.uptimeMillis();
        private NotePitchMap.Note lastNote;
        private static final long TOGGLE_SPLIT = 300L;

        public PitchReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "net.dallatix.physicstoolboxplay.sensor.PitchReader.ACTION_PITCH_CHANGE":
                    // A broadcast without the extra is read as a pitch of 0.0.
                    final double pitch = intent.getDoubleExtra("net.dallatix.physicstoolboxplay.sensor.PitchReader.EXTRA_PITCH_VALUE", 0.0);
                    final NotePitchMap.Note note = NotePitchMap.getNoteFit(pitch);
                    // Only non-null fits overwrite lastNote, so a note heard earlier in the window
                    // is not lost to a later unmatched pitch.
                    if (note != null) {
                        lastNote = note;
                    }
                    Log.d(TAG, "Received pitch: " + pitch);
                    // For example, with broadcasts 100, 250 and 350 ms after lastToggle, only the
                    // one at 350 ms sends. It sends the latest non-null note from the window, or
                    // null if none fitted, and then clears it.
                    if (SystemClock.uptimeMillis() - lastToggle > TOGGLE_SPLIT) {
                        final NotePitchMap.Note sendNote = lastNote;
                        lastNote = null;
                        // updateNote posts its own UI work through doOnUI, so it can be called
                        // from this plain thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                updateNote(sendNote);
                            }
                        }).start();
                        lastToggle = SystemClock.uptimeMillis();
                    }
                    break;
            }
        }
    }
}
