package com.pririvo.physicstoolboxsuite.challengefrags.sensorfrags;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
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

import com.pririvo.physicstoolboxsuite.R;
import com.pririvo.physicstoolboxsuite.challengefrags.SensorFragment;
import com.pririvo.physicstoolboxsuite.challengefrags.TaskStateFragment;

import java.util.Locale;

/**
 * A SensorFragment used to display readings from a barometer.
 */
public class BarometerFragment extends SensorFragment {
    //
    // Constant(s)
    //
    private static final String TAG = "BarometerFragment";

    //
    // Fragment Reference(s)
    //
    private TaskStateFragment taskStateFragment;

    //
    // Widget Reference(s)
    //
    private TextView stateTextView;

    private ImageButton controlButton;

    //
    // Input Storage
    //

    private SensorEventListener[] sensorListeners = null;

    //
    // State Value(s)
    //

    private boolean attached = false;

    //
    // Method(s)
    //

    public static BarometerFragment newInstance(Object... args) {
        // The args are ignored; the task state fragment is created in onCreateView.
        return new BarometerFragment();
    }

    //
    // Inherited Method(s)
    //

    @Override
    protected void attachReceiver() {
        // Set the Fragment's interface.
        if (!attached) {
            // The `attached` flag makes repeated calls do nothing. makeReader(true) always builds
            // a fresh BarometerListener, so each attach starts a new baseline pressure.
            attached = true;

            // Make the `sensorListeners`.
            makeReader(true);

            // Establish connection with each of the Sensors called for by `challenge`.
            for (int i = 0; i < sensorListeners.length; i++) {
                Log.d(TAG, "Sensor " + i + " connected.");

                // Attempt to establish connection through the SensorManager.
                final int sensor_type = challenge().g[i];
                // Listener i is paired with entry i of challenge().g. The int is a sampling hint,
                // as with the other sensor fragments.
                manager().registerListener(sensorListeners[i],
                        manager().getDefaultSensor(sensor_type), 50);
            }
        }
    }

    @Override
    protected void detachReceiver() {
        if (sensorListeners != null) {
            // `attached` is reset only when listeners exist. Clearing the array below makes the
            // next attachReceiver build new ones.
            attached = false;
            // Disconnect from the associated Sensors.
            for (int i = 0; i < sensorListeners.length; i++) {
                Log.d(TAG, "Sensor " + i + " disconnected");
                int sensor_type = challenge().g[i];
                // Unregisters from the same default sensor that attachReceiver registered with.
                // The sensor type comes from the same index of challenge().g.
                manager().unregisterListener(sensorListeners[i],
                        manager().getDefaultSensor(sensor_type));
            }

            // Remove the SensorEventListener storage.
            sensorListeners = null;
        }
    }

    /**
     * Refresh the value of this Fragment's sensor references in the instance that they are null or
     * need to be regenerated because of some state change.
     *
     * @param bulk
     *            Whether to generate regardless of whether `sensorListeners` already has a value.
     */
    @Override
    public void makeReader(boolean bulk) {
        // Regenerate the stored SensorEventListeners if necessary.
        if (sensorListeners == null || bulk) {
            sensorListeners = new SensorEventListener[]{
                    new BarometerListener()
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View gen = inflater.inflate(R.layout.barometer_layout, container, false);

        // Fetch references.
        stateTextView = (TextView) gen.findViewById(R.id.state_view);

        // Set up the fragments to be used.
        if (savedInstanceState == null) {
            taskStateFragment = TaskStateFragment.newInstance(
                    new int[]{R.string.challenge_barometer_task_rise, R.string.challenge_barometer_task_descent},
                    new int[]{R.string.challenge_barometer_task_0},
                    new int[]{5000},
                    new float[][]{{5, Float.MAX_VALUE}},
                    new int[]{0});

            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.add(R.id.state_fragment_container, taskStateFragment, "TaskStateFragment");
            t.commit();
        } else {
            // The tag must match the one used in the add above, or taskStateFragment is null and
            // the listener fails on its first relay.
            taskStateFragment = (TaskStateFragment) getChildFragmentManager().findFragmentByTag("TaskStateFragment");
        }

        return gen;
    }

    /**
     * A {@link SensorEventListener} designed to display barometer data in real time and relay the
     * change in pressure to `taskStateFragment`.
     */
    private class BarometerListener implements SensorEventListener {
        /**
         * The length of time, in milliseconds, between the updates relayed to
         * `taskStateFragment`.
         */
        private final long PERIOD = 300L;

        /**
         * The most recent uptime, in milliseconds, at which a value was relayed to
         * `taskStateFragment`.
         */
        private long last = SystemClock.uptimeMillis();

        /**
         * The pressure value registered by the first SensorEvent received. This will be null until
         * that time.
         */
        private Float initial = null;

        /**
         * Display the received pressure and periodically relay its change since the first reading
         * to `taskStateFragment`.
         *
         * @param event
         *            The {@link SensorEvent} whose value
         *            will be checked.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {

            // The starting pressure must be set if nothing else.
            if (initial == null) {
                // The baseline is the first reading this listener receives, so progress is the
                // change since the most recent attach.
                initial = event.values[0];
            }

            // Update the display with the current, formatted pressure.
            stateTextView.setText(Html.fromHtml(String.format(Locale.ROOT,
                    "%.02f <small>hPa</small>", event.values[0]),
                    Html.FROM_HTML_MODE_COMPACT));

            // Record this value with `taskStateFragment` after some `PERIOD` milliseconds have lapsed since the last update.
            if (SystemClock.uptimeMillis() - last > PERIOD) {
                // The change since the baseline, in hPa, is sent at most once every 300 ms. The
                // text view, in contrast, is refreshed on every event.
                taskStateFragment.progressUpdate(event.values[0] - initial, (int) PERIOD, false);

                // Update the time of the most recently recorded input.
                last = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
