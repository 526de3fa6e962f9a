/*
 * Times how long passes between successive covers of the proximity sensor and reports each
 * interval to a child TaskStateFragment. attachReceiver builds one ProximeterSensorListener and
 * registers it for the sensor type listed by the challenge. The listener treats a reading below
 * the sensor's maximum range as blocked. On each switch to blocked it shows and reports the
 * milliseconds since the previous block. While the challenge is incomplete, it also starts a timer
 * thread that reports an invalid value after 1.2 s unless the next block interrupts it first.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags;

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

import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import net.dallatix.physicstoolboxsuitepro.R;
import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.TaskStateFragment;

public class ProximeterFragment extends SensorFragment {
    private static final String TAG = "ProximeterFragment";

    private TextView delayTextView, stateTextView;
    private TaskStateFragment taskStateFragment;

    private boolean attached = false;
    /**
     * One listener per registered sensor. Null means none is registered, which is what
     * detachReceiver checks.
     */
    private SensorEventListener[] sensorListeners = null;

    public static ProximeterFragment newInstance(Object... params) {
        return new ProximeterFragment();
    }

    @Override
    protected void attachReceiver() {
        if (!attached) {
            attached = true;

            makeReader(true);

            // The loop runs over the listener array, which has one element, so only the first
            // entry of NEEDED_SENSOR_TYPES is registered. 50 is the requested sampling period in
            // microseconds.
            for (int i = 0; i < sensorListeners.length; i++) {
                Log.d(TAG, "Sensor " + i + " connected.");
                int sensorType = challenge().NEEDED_SENSOR_TYPES[i];
                manager().registerListener(sensorListeners[i], manager().getDefaultSensor(sensorType), 50);
            }
        }
    }

    @Override
    protected void detachReceiver() {
        // Keyed on the listener array rather than attached. Nulling the array afterwards makes a
        // second call do nothing and forces attachReceiver to rebuild.
        if (sensorListeners != null) {
            attached = false;

            stateTextView.setText("Proximity sensor is off.");

            for (int i = 0; i < sensorListeners.length; i++) {
                Log.d(TAG, "Sensor " + i + " disconnected");

                int sensorType = challenge().NEEDED_SENSOR_TYPES[i];
                manager().unregisterListener(sensorListeners[i], manager().getDefaultSensor(sensorType));
            }
            sensorListeners = null;
        }
    }

    @Override
    public void makeReader(boolean make) {
        if (sensorListeners == null || make) {
            sensorListeners = new SensorEventListener[]{
                    new ProximeterSensorListener()
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_proximeter_play, parent, false);
        delayTextView = (TextView) view.findViewById(R.id.textview_proxi_frag_time_since);
        stateTextView = (TextView) view.findViewById(R.id.textview_proxi_frag_state);
        // The interval text starts hidden and is shown only while the task fragment is in task
        // mode, through the mode switch listener below.
        delayTextView.setVisibility(View.GONE);
        if (savedInstanceState == null) {
            // Two challenges: the first needs one update at exactly 0, and the second needs ten
            // intervals between 500 and 1500 ms.
            taskStateFragment = TaskStateFragment.newInstance(
                    new int[]{R.string.proxi_playtask0, R.string.proxi_playtask1},
                    new int[]{R.string.proxi_challenge0, R.string.proxi_challenge1},
                    new int[]{1, 10},
                    new float[][]{{0f, 0f}, {500f, 1500f}},
                    new int[]{1, 0}
            );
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
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.framelayout_proxi_frag_task, taskStateFragment, "TaskStateFragment");
            transaction.commit();
        } else {
            taskStateFragment = (TaskStateFragment) getChildFragmentManager().findFragmentByTag("TaskStateFragment");
        }
        return view;
    }

    private class ProximeterSensorListener implements SensorEventListener {
        /**
         * Time of the previous block. Since it starts at construction, the first interval is
         * measured from when the listener was created.
         */
        private long last = SystemClock.uptimeMillis();
        /**
         * Edge detection, so a run of blocked readings counts as one swing until an unblocked
         * reading re-arms it.
         */
        private boolean lastWasBlocked = false;
        private Thread invalidationThread;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float maxRange = sensorEvent.sensor.getMaximumRange();
            // Readings below the maximum range count as blocked.
            if (sensorEvent.values[0] < maxRange) {
                if (!lastWasBlocked) {
                    // A new swing arrived, so the pending invalidation from the previous swing is
                    // cancelled.
                    if (invalidationThread != null)
                        invalidationThread.interrupt();
                    final long delay = SystemClock.uptimeMillis() - last;
                    // For example, a delay of 1234 ms is shown as "1.234 seconds between swings."
                    delayTextView.setText(String.format(Locale.ROOT, "%d.%03d seconds between swings.", delay / 1000, delay % 1000));

                    taskStateFragment.progressUpdate((float) delay, 1, false);

                    // The timeout runs only while the challenge is incomplete. After 1.2 s with no
                    // further block, it reports -1f with a count of 0.
                    if (listener().completionRate() != challenge().MAX_COMPLETION) {
                        invalidationThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1_200L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    // Restores the interrupt flag cleared by the exception, so the
                                    // check below sees it and skips the invalidation.
                                    Thread.currentThread().interrupt();
                                }
                                if (!Thread.interrupted()) {
                                    taskStateFragment.progressUpdate(-1f, 0, false);
                                }
                            }
                        });
                        invalidationThread.start();
                    }
                    // Reset only after the interval has been reported, so the next swing measures
                    // from this block.
                    last = SystemClock.uptimeMillis();
                    stateTextView.setText(R.string.proxi_blocked);

                    lastWasBlocked = true;
                }
            } else {
                lastWasBlocked = false;
                stateTextView.setText(R.string.proxi_unblocked);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
