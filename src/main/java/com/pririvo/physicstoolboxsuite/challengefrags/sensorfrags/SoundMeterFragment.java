/*
 * Measures microphone loudness with a MediaRecorder and reports it in decibels to a text view and
 * to a child TaskStateFragment. The recorder's life cycle is tracked as strings in mRecorderState.
 * makeReader, attachReceiver and detachReceiver each switch on it with deliberate fall-through, so
 * a call resumes from the current state and runs every later step in order. attachReceiver
 * configures, prepares and starts the recorder, and starts a thread that reads the smoothed
 * amplitude every 300 ms. detachReceiver stops that thread and stops, resets and releases the
 * recorder. All recorder changes run under recorderLock.
 */
package com.pririvo.physicstoolboxsuite.challengefrags.sensorfrags;

import android.media.MediaRecorder;
import android.os.Bundle;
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

import java.io.IOException;
import java.util.Locale;

public class SoundMeterFragment extends SensorFragment {
    public static final String TAG = "SoundMeterFragment";

    /**
     * Held by attach, detach, makeReader and getAmplitude, so the recorder is not read while its
     * state is being changed; makeReader re-enters it from attachReceiver.
     */
    private final Object recorderLock = new Object();
    private MediaRecorder mRecorder = null;
    private ImageButton controlButton;
    /**
     * Always one of the state constants below; DNE means no recorder object yet.
     */
    private String mRecorderState = "Does not exist";
    private TextView magnitudeTextView;
    private TaskStateFragment taskStateFragment;
    /**
     * Static, so the smoothed value is shared by every instance and carries over to a new
     * fragment.
     */
    private static double mEMA = 0.0;
    /**
     * Weight of the newest sample; the running value keeps the remaining 0.4.
     */
    private static final double EMA_FILTER = 0.6;
    private static final String INITIALIZED = "Initialized";
    private static final String PREPARED = "Prepared";
    private static final String STOPPED = "Stopped";
    private static final String RECORDING = "Recording";
    private static final String RELEASED = "Released";
    private static final String INITIAL = "Initialization";
    private static final String DNE = "Does not exist";
    private static final String CONFIGURED = "Configured";
    private Thread runner;
    private boolean attached = false;

    public static SoundMeterFragment newInstance(Object... args) {
        SoundMeterFragment soundMeterFragment = new SoundMeterFragment();
        return soundMeterFragment;
    }

    @Override
    protected void attachReceiver() {
        Log.d(TAG, "Attaching recorder.");
        synchronized (recorderLock) {
            if (!attached) {
                // Any previous updater is interrupted before a new one starts, so each attach
                // starts one loop.
                if (runner != null) {
                    runner.interrupt();
                }
                runner = new Thread(new DisplayUpdaterQueuer());
                runner.start();
                Log.d(TAG, "UI update requester started.");

                attached = true;
                // Each state before CONFIGURED is brought there by makeReader, then prepare(),
                // then start(), ending at RECORDING. Entering at PREPARED only starts, RECORDING
                // does nothing, and an unknown state throws.
                switch (mRecorderState) {
                    case DNE:
                    case RELEASED:
                    case STOPPED:
                    case INITIAL:
                    case INITIALIZED:
                        Log.d(TAG, "Recorder state: " + mRecorderState);
                        makeReader(true);
                        Log.d(TAG, "Recorder state, needs to be configured: " + mRecorderState);
                    case CONFIGURED:
                        try {
                            mRecorder.prepare();
                            mRecorderState = PREPARED;
                        } catch (IOException e) {
                            Log.e(TAG, "IOException: " + Log.getStackTraceString(e));
                            break;
                        } catch (SecurityException e) {
                            Log.e(TAG, "SecurityException: " + Log.getStackTraceString(e));
                        }
                    case PREPARED:
                        Log.d(TAG, "Recorder state, prepared: " + mRecorderState);
                        try {
                            mRecorder.start();
                            mRecorderState = RECORDING;
                            Log.d(TAG, "MediaRecorder started.");
                        } catch (SecurityException e) {
                            Log.e(TAG, "SecurityException: " + Log.getStackTraceString(e));
                        }
                    case RECORDING:
                        Log.d(TAG, "Recorder state, recording: " + mRecorderState);
                        break;

                    default:
                        throw new IllegalStateException();
                }

            }
        }
    }

    @Override
    protected void detachReceiver() {
        Log.i(TAG, "Detaching receiver.");
        synchronized (recorderLock) {

            // Detaching when not attached does nothing.
            if (attached) {
                if (runner != null) {
                    // Pause updates.
                    Log.d(TAG, "Stopping UI update thread.");
                    runner.interrupt();
                    runner = null;
                }
                Log.d(TAG, "Turning off and detaching receiver.");

                attached = false;
                Log.d(TAG, "Recorder state: " + mRecorderState);
                try {
                    // Releases from any state. RECORDING runs stop(), reset() and release() and
                    // ends RELEASED; PREPARED, CONFIGURED, INITIALIZED and STOPPED skip stop();
                    // INITIAL only releases; DNE and RELEASED do nothing.
                    switch (mRecorderState) {
                        case RECORDING:
                            mRecorder.stop();
                            mRecorderState = STOPPED;
                        case PREPARED:
                        case CONFIGURED:
                        case INITIALIZED:
                        case STOPPED:
                            mRecorder.reset();
                            mRecorderState = INITIAL;
                        case INITIAL:
                            mRecorder.release();
                            mRecorderState = RELEASED;
                        case DNE:
                        case RELEASED:
                            break;
                        default:
                            throw new IllegalStateException();
                    }
                } catch (RuntimeException stopException) {
                    Log.e(TAG, "RuntimeException: " + Log.getStackTraceString(stopException));
                    mRecorder.release();
                    mRecorderState = RELEASED;
                }
                Log.d(TAG, "Recorder state, released: " + mRecorderState);
            }
        }
    }

    /**
     * Returns 0.0 when no recorder has been created; otherwise MediaRecorder's maximum amplitude
     * since the previous call.
     */
    public double getAmplitude() {
        synchronized (recorderLock) {
            if (mRecorder == null)
                return 0.0;
            else
                return mRecorder.getMaxAmplitude();
        }
    }

    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // For example, with mEMA at 0 and amp at 1000 this gives 600; another 1000 gives 600 + 240
        // = 840.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }

    /**
     * Falls through from the current state to CONFIGURED. DNE or RELEASED makes a new recorder and
     * resets it. It then sets the microphone source, then the 3GPP format, AMR-NB encoder and
     * output file, in the order MediaRecorder requires before prepare(). States at CONFIGURED or
     * later are left alone, and an unknown state throws.
     */
    @Override
    public void makeReader(boolean recreate) {
        synchronized (recorderLock) {

            switch (mRecorderState) {
                case DNE:
                case RELEASED:
                    mRecorder = new MediaRecorder();
                case STOPPED:
                    // Entering at STOPPED skips reset() here; entering from DNE or RELEASED resets
                    // the new recorder.
                    if (!mRecorderState.equals(STOPPED))
                        mRecorder.reset();
                    mRecorderState = INITIAL;
                case INITIAL:
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorderState = INITIALIZED;
                    Log.d(TAG, "Recorder state: " + mRecorderState);
                case INITIALIZED:
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    // Needs the fragment attached to a context for the cache directory path.
                    mRecorder.setOutputFile(getContext().getApplicationContext().getExternalCacheDir().getPath() + "/test.3gp");
                    mRecorderState = CONFIGURED;
                case CONFIGURED:
                case PREPARED:
                case RECORDING:
                    break;
                default:
                    throw new IllegalStateException();
            }
            Log.d(TAG, "Recorder state: " + mRecorderState);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sound, container, false);
        magnitudeTextView = (TextView) view.findViewById(R.id.magnitudeReading0b1);

        // A fresh start builds and adds the task fragment; after recreation it is obtained by the
        // same tag instead of being added again.
        if (savedInstanceState == null) {
            taskStateFragment = TaskStateFragment.newInstance(new int[]{
                            R.string.text_loud,
                            R.string.text_lound},
                    new int[]{R.string.instruction_SoundMeter0b2,
                            R.string.instruction_SoundMeter0b1},
                    new int[]{5000, 5000},
                    new float[][]{{-Float.MAX_VALUE, 60},
                            {80, 100}},
                    new int[]{0, 0});
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm.l();
            fragmentTransaction.b(R.id.soundChallengeContainer, taskStateFragment, "TaskStateFragment");
            fragmentTransaction.h();
        } else {
            taskStateFragment = (TaskStateFragment) getChildFragmentManager().e0("TaskStateFragment");
        }

        return view;
    }

    /**
     * Gives the smoothed amplitude relative to ampl in decibels: an EMA 10 times ampl gives 20 *
     * log10(10) = 20. Each call also advances the EMA, and an EMA of 0 gives negative infinity.
     */
    public double soundDb(double ampl) {
        return 20 * Math.log10(getAmplitudeEMA() / ampl);
    }

    private class DisplayUpdaterQueuer implements Runnable {
        @Override
        public void run() {
            // Exits once interrupted; the catch sets the flag again after sleep clears it, so the
            // loop test sees it.
            while (!Thread.interrupted()) {
                sensorUpdate();

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Runs on the updater thread, so text changes go through doOnUI.
         */
        private void sensorUpdate() {
            if (attached) {
                Log.i(TAG, "Triggered update.");
                // Subtracts 30 from soundDb, e.g. a soundDb of 20 becomes -10. Every reading,
                // positive or not, is then sent to the task fragment with 300, the same number as
                // the loop's sleep in ms.
                final float decibels = (float) (soundDb(0.00911881965) - 30);
                // Only positive readings change the text, so the last positive value stays on
                // screen.
                if (decibels > 0)
                    doOnUI(new Runnable() {
                        @Override
                        public void run() {
                            magnitudeTextView.setText(Html.fromHtml(String.format(Locale.ROOT, "%.02f <small>dB</small>", decibels), Html.FROM_HTML_MODE_COMPACT));
                        }
                    });


                // Send to task fragment.
                taskStateFragment.progressUpdate(decibels, 300, false);
            } else {
                // Shown whenever the loop runs while not attached.
                doOnUI(new Runnable() {
                    @Override
                    public void run() {
                        magnitudeTextView.setText(R.string.text_initialization);
                    }
                });
            }
        }
    }

}
