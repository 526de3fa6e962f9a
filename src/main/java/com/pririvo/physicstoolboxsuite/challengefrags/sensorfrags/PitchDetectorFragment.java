/*
 * Shows the musical note nearest to the microphone pitch and tells a child TaskStateFragment
 * whether that note is B4. attachReceiver builds a fresh PitchReader on its own thread and
 * registers a PitchReceiver for pitch-change broadcasts. The receiver maps each pitch to a note
 * and keeps the latest fit. At most once per 300 ms it hands that note to updateNote, which writes
 * the text views through doOnUI. detachReceiver interrupts the reader thread and unregisters the
 * receiver. Both paths touch the text views, so onCreateView must have run first.
 */
package com.pririvo.physicstoolboxsuite.challengefrags.sensorfrags;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvo.physicstoolboxsuite.R;
import com.pririvo.physicstoolboxsuite.challengefrags.SensorFragment;
import com.pririvo.physicstoolboxsuite.challengefrags.TaskStateFragment;
import com.pririvo.physicstoolboxsuite.challengefrags.sensors.NotePitchMap;
import com.pririvo.physicstoolboxsuite.challengefrags.sensors.PitchReader;

import java.util.Locale;

public class PitchDetectorFragment extends SensorFragment {
    private static final String TAG = "PitchDetectorFragment";
    /**
     * Guards osc and oscilloscopeThread, which makeReader replaces and attachReceiver starts.
     */
    private final Object readerLock = new Object();
    private TextView noteTextView;
    private TextView freqTextView;
    private ImageButton controlButton;
    private TaskStateFragment taskStateFragment;
    private PitchReceiver receiver = new PitchReceiver();
    private Thread oscilloscopeThread = null;
    private PitchReader osc = null;
    /**
     * Keeps the broadcast receiver from being registered twice; attachReceiver sets it and
     * detachReceiver clears it.
     */
    boolean attached;

    public static PitchDetectorFragment newInstance(Object... args) {
        return new PitchDetectorFragment();
    }

    private void unsetNote() {
        noteTextView.setText(R.string.text_none);
        freqTextView.setText(R.string.text_noNote);
    }

    /**
     * A null note shows the initialization texts. An err below 99.5 with a non-null str shows the
     * note's HTML and the pitch to three decimals, e.g. 493.8833 becomes "493.883" followed by a
     * small "Hz". Anything else shows the error text. The progress value is 1 only when str equals
     * the HTML string "B<sub>4</sub>", and 0 in every other case, null included.
     */
    private void updateNote(final NotePitchMap.Note note) {
        doOnUI(new Runnable() {
            @Override
            public void run() {
                if (note != null) {
                    if (note.err < 99.5 && note.str != null) {
                        noteTextView.setText(Html.fromHtml(note.str, Html.FROM_HTML_MODE_COMPACT));
                        freqTextView.setText(Html.fromHtml(String.format(Locale.ROOT,"%.03f<small>Hz</small>",note.pitch), Html.FROM_HTML_MODE_COMPACT));
                        taskStateFragment.progressUpdate(note.str.equals("B<sub>4</sub>") ? 1 : 0, 1,  false);
                    } else {
                        noteTextView.setText(R.string.text_error);
                        freqTextView.setText(R.string.text_noNote);
                        taskStateFragment.progressUpdate(0,1,  false);
                    }
                } else {
                    noteTextView.setText(R.string.text_initialization0b2);
                    freqTextView.setText(R.string.text_initialization0b1);
                    taskStateFragment.progressUpdate(0, 1,  false);
                }
            }
        });
    }

    /**
     * Each call makes a new reader and thread, with makeReader interrupting any previous thread,
     * and starts it even when already attached. Only the receiver registration is guarded by
     * attached.
     */
    protected void attachReceiver() {
        synchronized (readerLock) {
            makeReader(true);
            oscilloscopeThread.start();
        }
        if(!attached) {
            attached = true;
            // Must match the action tested in PitchReceiver's switch, or onReceive would ignore
            // every broadcast.
            IntentFilter filter = new IntentFilter("net.dallatix.physicstoolboxplay.sensor.PitchReader.ACTION_PITCH_CHANGE");
            listener().setReceiver(receiver, filter);
            updateUI();
        }
    }


    protected void detachReceiver() {
        // Interrupting is how the reader thread is asked to stop; nulling the field lets the next
        // makeReader create a new thread.
        if (oscilloscopeThread != null) {
            oscilloscopeThread.interrupt();
            oscilloscopeThread = null;
        }

        if(attached) {
            attached = false;
            listener().unsetReceiver(receiver);
            unsetNote();
            updateUI();
        }
    }

    private void updateUI() {
    }

    /**
     * With reset true, both the reader and its thread are replaced; with reset false, only what is
     * missing is created. An existing thread is interrupted before its replacement is made. The
     * activity is passed as context on every call.
     */
    @Override
    public void makeReader(boolean reset) {
        synchronized (readerLock) {
            if (osc == null || reset) {
                osc = new PitchReader();
            }
            if (oscilloscopeThread == null || reset) {
                if (oscilloscopeThread != null) {
                    oscilloscopeThread.interrupt();
                }
                oscilloscopeThread = new Thread(osc);
            }
            if(osc != null) {
                osc.setContext(getActivity());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pitch, container, false);

        noteTextView = view.findViewById(R.id.pitchReading0b2);
        freqTextView = view.findViewById(R.id.pitchReading0b1);
        unsetNote();

        // A fresh start builds and adds the task fragment. After recreation the child fragment
        // manager already holds it, so it is looked up by the same tag instead of being added
        // twice.
        if(savedInstanceState==null) {
            taskStateFragment = TaskStateFragment.newInstance(new int[]{
                            R.string.text_accuracy0,
                            R.string.text_accuracy1},
                    new int[]{R.string.instruction_PitchDetector},
                    new int[]{1},
                    new float[][]{{1, 1}},
                    new int[]{0});
            FragmentManager fragMan = getChildFragmentManager();
            FragmentTransaction fragTrans = fragMan.beginTransaction();
            fragTrans.add(R.id.pitchChallengeContainer, taskStateFragment, "TaskStateFragment");
            fragTrans.commit();
        } else {
            taskStateFragment = (TaskStateFragment) getChildFragmentManager().findFragmentByTag("TaskStateFragment");
        }

        updateUI();

        return view;
    }

    /**
     * Pitches arrive as broadcasts, but a note is passed on only when more than TOGGLE_SPLIT ms
     * have passed since the last hand-off.
     */
    private class PitchReceiver extends BroadcastReceiver {
        private static final long TOGGLE_SPLIT = 300;
        /**
         * Set when the receiver object is constructed, so the first hand-off can come no sooner
         * than 300 ms after that.
         */
        long lastToggle = SystemClock.uptimeMillis();
        private NotePitchMap.Note lastNote;

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "net.dallatix.physicstoolboxplay.sensor.PitchReader.ACTION_PITCH_CHANGE":
                    double pitch = intent.getDoubleExtra("net.dallatix.physicstoolboxplay.sensor.PitchReader.EXTRA_PITCH_VALUE", 0);
                    NotePitchMap.Note note = NotePitchMap.getNoteFit(pitch);
                    // A pitch with no fitting note keeps the previous fit. For example, with
                    // lastToggle at 0, a fit at 100 ms and a non-fitting pitch at 350 ms, the 350
                    // ms broadcast still hands over the 100 ms note.
                    lastNote = note == null ? lastNote : note;
                    Log.d(TAG, "Received pitch: " + pitch);
                    if(SystemClock.uptimeMillis() - lastToggle > TOGGLE_SPLIT) {
                        final NotePitchMap.Note finalNote = lastNote;
                        // Clearing after each hand-off means a window with no fitting note sends
                        // null, which updateNote shows as the initialization text.
                        lastNote = null;
                        // updateNote runs on a separate short-lived thread rather than inside
                        // onReceive.
                        Thread toggleThread = new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateNote(finalNote);
                                    }
                                });
                        toggleThread.start();
                        // Taken after the thread starts, so the next window is measured from this
                        // hand-off.
                        lastToggle = SystemClock.uptimeMillis();
                    }


                    break;
            }
        }
    }
}
