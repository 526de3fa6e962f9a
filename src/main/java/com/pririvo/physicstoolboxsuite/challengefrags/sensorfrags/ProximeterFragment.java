/*
 * Counts swings past the proximity sensor. Each time the sensor goes from clear to covered, the
 * time since the previous cover is shown and sent to a child TaskStateFragment. attachReceiver
 * creates one ProximeterSensorListener and registers it; detachReceiver unregisters it and drops
 * the array. When listener().completionRate() differs from challenge().j, each cover also starts a
 * thread that sends a -1 reading if no new cover arrives within 1.2 s. The delay text is hidden in
 * play mode and shown in task mode.
 */
package com.pririvo.physicstoolboxsuite.challengefrags.sensorfrags;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pririvo.physicstoolboxsuite.R;
import com.pririvo.physicstoolboxsuite.challengefrags.SensorFragment;
import com.pririvo.physicstoolboxsuite.challengefrags.TaskStateFragment;

import java.util.Locale;

public class ProximeterFragment extends SensorFragment {
    private static final String TAG = "ProximeterFragment";
    private TextView stateTextView;
    private TextView delayTextView;
    /**
     * Paired by index with challenge().g when registering and unregistering; null while detached.
     */
    private SensorEventListener[] sensorListeners = null;
    private boolean attached = false;
    private TaskStateFragment taskStateFragment;

    public static ProximeterFragment newInstance(Object... args) {
        return new ProximeterFragment();
    }

    @Override
    protected void attachReceiver() {
        // Prevents double registration. makeReader(true) supplies a new listener whose swing clock
        // starts now.
        if (!attached){
            attached = true;
            makeReader(true);

            for (int i = 0; i < sensorListeners.length; ++i) {
                Log.d(TAG, "Sensor " + i + " connected.");
                int sensor = super.challenge().g[i];
                // The last argument is the sampling period in microseconds, as
                // SensorManager.registerListener takes it.
                super.manager().registerListener(sensorListeners[i], super.manager().getDefaultSensor(sensor), 50);
            }
        }
    }

    @Override
    protected void detachReceiver() {
        // Keyed on the listener array rather than on attached, so a second detach finds null and
        // does nothing. It sets stateTextView, so onCreateView must have run.
        if (sensorListeners != null){
            attached = false;
            stateTextView.setText("Proximity sensor is off.");
            for (int i = 0; i < sensorListeners.length; ++i) {
                Log.d(TAG, "Sensor " + i + " disconnected");
                int sensor = super.challenge().g[i];
                super.manager().unregisterListener(sensorListeners[i], super.manager().getDefaultSensor(sensor));
            }
            sensorListeners = null;
        }
    }

    @Override
    public void makeReader(boolean remakeListeners) {
        // With remakeListeners true, the old listener object is replaced even when one exists;
        // otherwise one is made only if none exists.
        if (sensorListeners == null || remakeListeners) {
            sensorListeners = new SensorEventListener[]{new ProximeterSensorListener()};
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_proximeter, container, false);
        delayTextView = view.findViewById(R.id.proximState);
        stateTextView = view.findViewById(R.id.proximReading);

        // Stays hidden until the task fragment switches to task mode.
        delayTextView.setVisibility(View.GONE);

        if(savedInstanceState==null) {
            // Setup progress bar updates regarding swipe frequency
            taskStateFragment = TaskStateFragment.newInstance(new int[]{
                            R.string.text_tiltDetector_high,
                            R.string.text_tiltDetector_low},
                    new int[]{R.string.instruction_Proximeter,
                            R.string.instruction_PeriodFinder},
                    new int[]{1, 10},
                    new float[][]{{0, 0},
                            {500, 1500}},
                    new int[]{1, 0});
            // Set only on a fresh start; after recreation the looked-up fragment gets no listener
            // from here.
            taskStateFragment.setModeSwitchListener(new ModeSwitchListener() {
                @Override
                public void modeToPlay() {
                    delayTextView.setVisibility(View.GONE);
                }

                @Override
                public void modeToTask() {
                    delayTextView.setVisibility(View.VISIBLE);
                }
            });
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm.l();
            fragmentTransaction.b(R.id.proximChallengeContainer, taskStateFragment, "TaskStateFragment");
            fragmentTransaction.h();
        } else {
            taskStateFragment = (TaskStateFragment) getChildFragmentManager().e0("TaskStateFragment");
        }


        return view;
    }

    private class ProximeterSensorListener implements SensorEventListener {
        /**
         * Set when the listener is created, so the first swing's delay is measured from
         * makeReader.
         */
        private long last = SystemClock.uptimeMillis();
        private boolean lastWasBlocked = false;
        private Thread invalidationThread;

        @Override
        public void onSensorChanged(SensorEvent event) {


            float distance = event.values[0];
            float range = event.sensor.getMaximumRange();
            // Covered means the reported distance is below the sensor's maximum range.
            if (distance < range) {
                // Only the clear-to-covered edge counts; repeated covered readings are ignored
                // until a clear reading resets lastWasBlocked.
                if (!lastWasBlocked) {
                    // A cover arriving within 1.2 s of the previous one cancels that one's pending
                    // -1 report.
                    if (invalidationThread!=null){
                        invalidationThread.interrupt();
                    }

                    long nowm = SystemClock.uptimeMillis();
                    // Milliseconds since the previous cover, e.g. 1234 is shown as "1.234 seconds
                    // between swings." and 50 as "0.050".
                    long delay = nowm - last;
                        // Notify user of period of proximity state.
                    delayTextView.setText(String.format(Locale.ROOT, "%d.%03d seconds between swings.", delay / 1000, delay % 1000));

                    // The raw millisecond delay is the value sent to the task fragment.
                    taskStateFragment.progressUpdate(delay,1,false);

                    if(listener().completionRate()!=challenge().j){
                        // If interrupted while sleeping, the catch sets the flag again,
                        // Thread.interrupted() then returns true and the update is skipped. After
                        // a full 1200 ms sleep it sends progressUpdate(-1, 0, false).
                        invalidationThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Thread.currentThread().interrupt();
                                }
                                if (!Thread.interrupted()) {
                                    taskStateFragment.progressUpdate(-1, 0, false);
                                }
                            }
                        });
                        invalidationThread.start();
                    }

                    // Taken after the update work, and starts the next interval.
                    last = SystemClock.uptimeMillis();

                    //Set indicator to state of ProximityListener.
                    stateTextView.setText(R.string.instruction_swingObject);
                }
                lastWasBlocked = true;

            } else {
                // A clear reading re-arms the edge detection for the next cover.
                lastWasBlocked = false;
                //Set indicator to state of ProximityListener.
                stateTextView.setText(R.string.text_removeBlock);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    }
}
