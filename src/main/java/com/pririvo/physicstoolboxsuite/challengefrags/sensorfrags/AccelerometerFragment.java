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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.pririvo.physicstoolboxsuite.R;
import com.pririvo.physicstoolboxsuite.challengefrags.Plot;
import com.pririvo.physicstoolboxsuite.challengefrags.PlotFragment;
import com.pririvo.physicstoolboxsuite.challengefrags.SensorFragment;
import com.pririvo.physicstoolboxsuite.challengefrags.TaskStateFragment;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * A fragment dedicated to presenting readings for an accelerometer, using a
 * {@link com.pririvo.physicstoolboxsuite.challengefrags.PlotFragment} for display.
 *
 * The readings of the three axes are plotted as they change over time, and their magnitude is stored
 * at a regular interval in order to check whether the pattern of the task has been performed.
 */
public class AccelerometerFragment extends SensorFragment {
    //
    // Constants
    //
    private static final String TAG = "AccelerometerFragment";

    //
    // Fragment References
    //

    /**
     * The PlotFragment used to display new data points.
     */
    private PlotFragment plot;

    private TaskStateFragment taskStateFragment;

    //
    // View Reference(s)
    //

    /**
     * The FrameLayout used to embed plot.
     */
    private FrameLayout plotContainer;

    private Button nextButton, prevButton, modeButton;

    //
    // User Interface
    //

    private TextView taskTextview;

    private ImageButton controlButton;

    /**
     * Holds the SensorEventListeners utilized to provide input for this Fragment.
     */
    private SensorEventListener[] sensorListeners = null;

    /**
     * Store whether this reference is connected to a
     * {@link AccelerometerFragment.AccelerometerListener}.
     */
    private boolean attached;

    //
    // Method(s)
    //

    /**
     * Construct a new onstance of {@link AccelerometerFragment}.
     *
     * @param args Miscellaneous inputs used to construct a new instance. Presently unused.
     * @return A new instance, fresh and ready to go.
     */
    public static AccelerometerFragment newInstance(Object[] args) {
        // The args are ignored. Every instance starts with no listeners and no plot; both are
        // built later, in onCreateView and attachReceiver.
        return new AccelerometerFragment();
    }

    //
    // Inherited Method(s)
    //

    @Override
    protected void attachReceiver() {
        // Listeners are built only when none exist, and detachReceiver never clears them. The same
        // AccelerometerListener, with its history, is reused across detach and attach cycles.
        attached = true;

        if (sensorListeners == null) {
            makeReader(false);
        }

        // Let `plot` know that recording has started.
        plot.notifyStart(getContext());

        /*
         * Establish at which frequencies the listeners will attempt to record the sensor data and
         * with which sensors they shall form connection.
         */
        for (int i = 0; i < sensorListeners.length; i++) {
            //
            // Attempt to establish connection through the SensorManager.
            //
            final int sensor_type = challenge().g[i];
            // A value outside the SensorManager.SENSOR_DELAY_* constants is taken as a sampling
            // period in microseconds. It is only a hint to the system, so events may arrive at a
            // different rate.
            final int delay_type = 50;
            // Listener i is paired with entry i of challenge().g, so g must have at least as many
            // entries as sensorListeners.
            manager().registerListener(sensorListeners[i],
                    manager().getDefaultSensor(sensor_type), delay_type);
        }
    }

    @Override
    protected void detachReceiver() {
        // Change the state of `attached`
        attached = false;

        /*
         * Stop the plot and unregister the listeners so that they will no longer be fed
         * SensorEvents.
         */
        if (sensorListeners != null) {

            // Unregister each of the SensorEventListeners from the Fragment.
            plot.notifyStop();
            // unregisterListener(listener) detaches the listener from every sensor it was
            // registered with. The array itself is kept for the next attachReceiver.
            for (SensorEventListener e : sensorListeners) {
                manager().unregisterListener(e);
            }

        }
    }

    /**
     * Fill `sensorListeners` with a fresh SensorEventListener if it has no value yet.
     * 
     * @param bulk
     *            Unused here.
     */
    @Override
    public void makeReader(boolean bulk) {
        if (sensorListeners == null) {
            sensorListeners = new SensorEventListener[] {
                    new AccelerometerListener()
            };
        }
    }

    //
    // Lifecycle Method(s)
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Inflating layout.");
        View gen = inflater.inflate(R.layout.accelerometer_layout, container, false);

        plotContainer = (FrameLayout) gen.findViewById(R.id.plot_container);

        // Initialize objects via newInstance if this is a fresh entry.
        if (savedInstanceState == null) {
            // Three series, in the same order as event.values[0..2], which onSensorChanged appends
            // by index.
            plot = PlotFragment.newInstance(3, new String[]{"X", "Y", "Z"});
            taskStateFragment = TaskStateFragment.newInstance(new int[]{R.string.challenge_accelerometer_task},
                    new int[]{R.string.challenge_accelerometer_task_0}, new int[]{1}, new float[][]{{1, 1}}, new int[]{0});

            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            // This tag must match the findFragmentByTag lookup below exactly. Otherwise `plot` is
            // null after a restore and attachReceiver fails on plot.notifyStart.
            t.add(R.id.plot_container, plot, "The temporary plot tag that I will probably forget to replace");
            t.add(R.id.state_fragment_container, taskStateFragment, "TaskStateFragment");
            t.commit();

            // State and background are set only on a fresh creation. On a restore the child
            // fragment manager brings the plot back and it is only looked up.
            plot.setState(new Plot.State() {
                @Override
                public int[][] getColors() {
                    // Set up the hues to be used.
                    return new int[][]{
                            {0xD3, 0x2F, 0x2F},
                            {0x1A, 0xAF, 0x50},
                            {0x4F, 0xC3, 0xF7}
                    };

                }

                @Override
                public int[] getSeriesNames() {
                    return new int[]{R.string.sensor_accelerometer_x, R.string.sensor_accelerometer_y, R.string.sensor_accelerometer_z};
                }

                @Override
                public int getChartTitleId() {
                    return R.string.sensor_accelerometer;
                }

                @Override
                public int getXTitleId() {
                    return R.string.sensor_accelerometer_unit_x;
                }

                @Override
                public int getYTitleId() {
                    return R.string.sensor_accelerometer_unit_y;
                }
            });

            plot.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_bottom_solid_white));
        }

        // Just restore the fragments if there is saved state.
        else {
            // The child fragment manager restores the fragments added in the branch above, so both
            // lookups rely on the same tags used there.
            plot = (PlotFragment) getChildFragmentManager().findFragmentByTag(
                    "The temporary plot tag that I will probably forget to replace");
            taskStateFragment = (TaskStateFragment) getChildFragmentManager().findFragmentByTag(
                    "TaskStateFragment"
            );
        }

        return gen;
    }

    /**
     * A listener utilized to feed input to Plot as well as collect input to check for completion
     * of the task.
     */
    private class AccelerometerListener implements SensorEventListener {
        private static final String TAG = "AccelerometerListener";

        /**
         * A (thread-)lock used to ensure the consistent use of `history`.
         */
        private final Object historyLock = new Object();

        /**
         * A queue used to store completion data, made a thread-safe object by assignment to
         * `#historyLock`.
         */
        private Deque<Double> history = new ArrayDeque<>();

        /**
         * The minimum amount of time in milliseconds that this Listener must wait between the
         * storage of new data in `history`.
         */
        private long MIN_TIME_PER_STORE = 20;

        /**
         * The minimum amount of time in milliseconds that `history` must contain data in order for
         * a completion check to be performed.
         */
        private long MIN_TIME_PER_CHECK = 500;

        /**
         * The maximum amount of time in milliseconds that `history` will contain before deletion.
         */
        private long MAX_CHECK_WINDOW = 1000;

        /**
         * The last uptime that a piece of data was recorded in `history`, in milliseconds. This is
         * used to regulate the even pacing of this data in `history`.
         */
        private long lastTime = SystemClock.uptimeMillis();

        /**
         * Check whether the contents of `history` represent completion of the objective.
         *
         * This is done by determining three points of interest in the data:
         * 1) A peak, or point of initial high force (at least 1.75 g).
         * 2) A trough, or a point of low experienced g-force (below 0.25 g).
         * 3) Another peak (at least 1.5 g).
         *
         * Afterwards values near rest (7.81 +- 2 m/s^2) are looked for, but the check succeeds
         * whether they are found or not.
         *
         * Check order:
         * 1) `history` must span more than `MIN_TIME_PER_CHECK` milliseconds; it is then cut down to
         * at most `MAX_CHECK_WINDOW` milliseconds.
         * 2) An initial peak.
         * 3) A trough following that primary peak.
         * 4) A secondary peak following the trough.
         * The examined values are put back into `history` in their original order.
         *
         * @return Whether these values match the pattern expected by the actions on the accelerometer.
         */
        public boolean checkCompletion() {

            // Ensure that `history` isn't altered by another Thread.
            synchronized (historyLock) {
                // Check validity of the input size.
                if (history.size() * MIN_TIME_PER_STORE <= MIN_TIME_PER_CHECK) {
                    // Each entry stands for at least MIN_TIME_PER_STORE ms, so size * 20 is a
                    // lower bound on the time span. Since 500 / 20 = 25, at least 26 entries are
                    // needed.
                    return false;
                }

                // Standardize the size of the input; end up generating just a subset of data.
                while (history.size() * MIN_TIME_PER_STORE > MAX_CHECK_WINDOW) {
                    // Oldest entries are at the head, because offer appends to the tail. Trimming
                    // keeps at most 1000 / 20 = 50 of the newest.
                    history.poll();
                }

                // Storage for complete checks
                double low_bound = 17.1675; // 1.75g
                // Bounds are multiples of 9.81 m/s^2, for example 0.25 * 9.81 = 2.4525. They are
                // compared against the vector magnitude of the three axes.
                double mid_bound = 2.4525; // .25 g
                double high_bound = 14.715; // 1.5 g
                double rest = 7.81; // roughly at rest
                double rest_diff = 2; // rest +- 2 m/s^2
                ArrayDeque<Double> tempStorage = new ArrayDeque<>();

                // Initial, primary peak
                Log.d(TAG, "Looking for initial peak.");
                // Scanning starts from the oldest value. Skipped values move to tempStorage in
                // order so that `history` can be rebuilt unchanged.
                while (!history.isEmpty() && history.getFirst() < low_bound) {
                    tempStorage.offer(history.pollFirst());
                }

                if (history.isEmpty()) {
                    Log.d(TAG, "Initial peak absent.");
                    while (!tempStorage.isEmpty()) {
                        // push inserts at the head, so draining tempStorage from its tail restores
                        // the original order ahead of what remains. Example: temp [a,b,c] with
                        // history [d] gives [a,b,c,d].
                        history.push(tempStorage.pollLast());
                    }
                    return false;
                } else {
                    Log.d(TAG, "Initial peak found. Searching for trough.");
                }

                // Following trough
                while (!history.isEmpty() && history.getFirst() > mid_bound) {
                    // The trough scan starts at the peak itself; being above 17.1675, it is moved
                    // out first.
                    tempStorage.offer(history.pollFirst());
                }

                if (history.isEmpty()) {
                    Log.d(TAG, "Trough absent.");
                    while (!tempStorage.isEmpty()) {
                        history.push(tempStorage.pollLast());
                    }
                    return false;
                } else {
                    Log.d(TAG, "Trough found. Searching for secondary peak.");
                }

                // Following peak
                while (!history.isEmpty() && history.getFirst() < high_bound) {
                    // Only values after the trough are scanned here, so the three points must
                    // occur in peak, trough, peak order.
                    tempStorage.offer(history.pollFirst());
                }

                if (history.isEmpty()) {
                    Log.d(TAG, "Secondary peak absent.");
                    while (!tempStorage.isEmpty()) {
                        history.push(tempStorage.pollLast());
                    }
                    return false;
                } else {
                    Log.d(TAG, "Secondary peak found. Searching for stabilization.");
                }

                // Finish up
                while (!history.isEmpty() && Math.abs(history.getFirst() - rest) > rest_diff) {
                    tempStorage.offer(history.pollFirst());
                }

                Log.d(TAG, "Pretending that stabilization was located.");

                while (!tempStorage.isEmpty()) {
                    history.push(tempStorage.pollLast());
                }

                // `history` is rebuilt on success as well. While the pattern stays inside the
                // 50-entry window, later calls return true again.
                return true;
            }
        }

        /**
         * Add a new sensor input to the plot and to the data collected for the completion check.
         *
         * @param event
         *            The readings of the resulting sensor event, consisting of three values in
         *            Float form representing the acceleration in the x, y, and z-directions, in
         *            that order, in m/s^2.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // One timestamp is shared by all three points, so the series line up on the x axis.
            long now = SystemClock.uptimeMillis();
            double rawAcceleration = 0.0;

            // Let `plot` know of the new data points.
            for (int i = 0; i < 3; i++) {
                // Actualize `rawAcceleration`, share with `plot`.
                final Plot.Point p = new Plot.Point(now, event.values[i]);

                // A sum of squares; its square root is the size of the acceleration.
                rawAcceleration += event.values[i] * event.values[i];

                plot.append(i, p);
                Log.v(TAG, "Plot: " + i + "(" + p.x + ", " + p.y + ")");
            }

            // Store completion information if it's actually worth logging.
            if (listener().completionRate() < challenge().j) {
                // Check if sufficient time has elapsed since it was last recorded.
                if (SystemClock.uptimeMillis() - lastTime > MIN_TIME_PER_STORE) {

                    // Ensure exclusive access to `history`.
                    synchronized (historyLock) {
                        // Add the magnitude of the readings to `history`.
                        history.offer(Math.sqrt(rawAcceleration));
                    }

                    // Update the current time.
                    lastTime = SystemClock.uptimeMillis();
                }

                // If a completion check is approved, relay it to `taskStateFragment`.
                if (checkCompletion()) {
                    // Storing and checking happen only while listener().completionRate() is below
                    // challenge().j. Values are stored only when more than 20 ms have passed since
                    // the last store. The check runs on every event that passes the first
                    // condition, including events where nothing was stored.
                    taskStateFragment.progressUpdate(1f, 1, false);
                }
            }

            Log.v(TAG, Arrays.toString(event.values));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    }

}
