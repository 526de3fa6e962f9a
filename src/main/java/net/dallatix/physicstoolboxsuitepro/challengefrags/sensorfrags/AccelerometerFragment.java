/*
 * Runs an accelerometer challenge. Each sensor event plots the X, Y and Z values against uptime.
 * Until the challenge's completion rate reaches its maximum, each event also stores the magnitude
 * of the vector, at most once per 20 ms. After that, the listener scans the stored magnitudes for
 * a rise to 17.1675 or more, a fall to 2.4525 or less and a rise to 14.715 or more, in that order,
 * and reports full progress to the task panel when all three appear. attachReceiver builds the
 * single listener on first use and registers it. detachReceiver unregisters it but keeps it, so
 * the stored history survives a detach.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import net.dallatix.physicstoolboxsuitepro.R;
import net.dallatix.physicstoolboxsuitepro.challengefrags.Plot;
import net.dallatix.physicstoolboxsuitepro.challengefrags.PlotFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.TaskStateFragment;

/**
 * Challenge screen that plots the three accelerometer axes live. It reports the task done when the
 * magnitude of the acceleration passes a peak, a trough and a second peak.
 */
public class AccelerometerFragment extends SensorFragment {

    private static final String TAG = "AccelerometerFragment";

    private boolean attached;

    private PlotFragment plot;

    private ImageButton controlButton;
    private Button nextButton, prevButton, modeButton;
    private TextView taskTextview;
    private FrameLayout plotContainer;
    private TaskStateFragment taskStateFragment;

    /**
     * Ignores args, so every instance starts the same way.
     */
    public static AccelerometerFragment newInstance(Object[] args){return new AccelerometerFragment();}

    /**
     * Created lazily by makeReader and kept across detach and re-attach; entry i is registered for
     * challenge().NEEDED_SENSOR_TYPES[i].
     */
    private SensorEventListener[] sensorListeners = null;

    @Override
    protected void attachReceiver() {
        attached = true;
        // makeReader(false) builds the listener only when none exists, so a re-attach reuses the
        // same listener and its stored history.
        if(sensorListeners == null)
            makeReader(false);
        // Uses plot, which onCreateView sets, so the view must exist before the receiver is
        // attached.
        plot.notifyStart(getContext());
        // The third registerListener argument, 50, is the sampling period in microseconds, which
        // the platform treats as a hint.
        for(int i = 0; i < sensorListeners.length; ++i)
            manager().registerListener(sensorListeners[i], manager().getDefaultSensor(challenge().NEEDED_SENSOR_TYPES[i]), 50);
    }

    @Override
    protected void detachReceiver(){
        attached = false;
        // Skips the plot and unregister calls when no listener was ever built.
        if(sensorListeners != null) {
            plot.notifyStop();
            for (SensorEventListener listener : sensorListeners)
                manager().unregisterListener(listener);
        }
    }

    @Override
    public void makeReader(boolean discard) {
        if(sensorListeners == null) {
            sensorListeners = new SensorEventListener[]{new AccelerometerListener()};
        }
    }

    /**
     * Keeps the magnitude history and the time of the last store; lastTime starts at construction,
     * so the first store waits more than 20 ms.
     */
    private class AccelerometerListener implements SensorEventListener{
        private static final String TAG = "AccelerometerListener";
        private final Object historyLock = new Object();
        /**
         * Holds one stored magnitude per sample, oldest first. Every access goes through historyLock.
         */
        private Deque<Double> history = new ArrayDeque<>();
        /**
         * Times in ms. Each stored sample stands for MIN_TIME_PER_STORE ms, so a count is turned
         * into a span by multiplying by 20: a check needs more than 500 ms, which is 26 or more
         * samples, and the window is capped at 1000 ms, which is 50 samples.
         */
        private long MIN_TIME_PER_STORE = 20, MIN_TIME_PER_CHECK = 500, MAX_CHECK_WINDOW = 1000;
        private long lastTime = SystemClock.uptimeMillis();

        // Looks for a peak, a trough, a second peak and then stabilization in the stored magnitudes.
        public boolean checkCompletion(){
            synchronized (historyLock) {
                // Example: 25 samples give 500, which is not above 500, so the method returns
                // false; 26 give 520 and the scan runs.
                if (history.size() * MIN_TIME_PER_STORE > MIN_TIME_PER_CHECK) {
                    // Drops the oldest magnitudes from the head; with 60 stored, 60*20 = 1200 >
                    // 1000, so ten are removed, leaving 50.
                    while(history.size() * MIN_TIME_PER_STORE > MAX_CHECK_WINDOW)
                        history.poll();
                    // Holds the magnitudes taken off the front during the scan, in order, so they
                    // can be put back afterwards.
                    Deque<Double> operationQueue = new ArrayDeque<>();
                    Log.d(TAG, "Looking for initial peak.");
                    // Moves aside every leading sample below the threshold; the loop stops at the
                    // first sample at or above it, which stays at the head of history.
                    while (!history.isEmpty() && history.getFirst() < 17.1675)
                        operationQueue.offer(history.pollFirst());
                    if (history.isEmpty()) { //we did not find the peak
                        Log.d(TAG, "Initial peak absent.");
                        // Rebuilds history in its original order by pushing from the back of
                        // operationQueue onto the front; set-aside [a, b, c] becomes [c], then [b,
                        // c], then [a, b, c].
                        while (!operationQueue.isEmpty())
                            history.push(operationQueue.pollLast());
                        return false;
                    }else{
                        Log.d(TAG, "Initial peak found. Searching for trough.");
                    }
                    // The peak sample at the head is above 2.4525, so it is moved aside first; the
                    // scan runs on to the first sample at or below 2.4525.
                    while (!history.isEmpty() && history.getFirst() > 2.4525)
                        operationQueue.offer(history.pollFirst());
                    if (history.isEmpty()) {
                        Log.d(TAG, "Trough absent.");
                        while (!operationQueue.isEmpty())
                            history.push(operationQueue.pollLast());
                        return false;
                    }
                    else {
                        Log.d(TAG, "Trough found. Searching for secondary peak.");
                    }
                    // Starts at the trough sample, which is below 14.715, and stops at the first
                    // sample at or above 14.715.
                    while (!history.isEmpty() && history.getFirst() < 14.715)
                        operationQueue.offer(history.pollFirst());
                    if(history.isEmpty()){
                        Log.d(TAG, "Secondary peak absent.");
                        while(!operationQueue.isEmpty())
                            history.push(operationQueue.pollLast());
                        return false;
                    }
                    else{
                        Log.d(TAG, "Secondary peak found. Searching for stabilization.");
                    }
                    while(!history.isEmpty() && Math.abs(history.getFirst() - 7.81) > 2)
                        operationQueue.offer(history.pollFirst());
                    Log.d(TAG, "Pretending that stabilization was located.");
                    // Restores the samples in front of what is left, e.g. set-aside [a, b] with
                    // remaining [c, d] gives [b, c, d], then [a, b, c, d], so the next event scans
                    // the full window again.
                    while(!operationQueue.isEmpty())
                        history.push(operationQueue.pollLast());
                    return true;
                }
                return false;
            }
        }

        public AccelerometerListener(){}
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // One timestamp is used for all three plotted points, so the three series stay aligned
            // on the x axis.
            long currentTime = SystemClock.uptimeMillis();
            // sq is the sum of the squares of the three axis values. Its square root, the magnitude,
            // is stored, and the thresholds in checkCompletion are in these units.
            double sq = 0;
            for(int i = 0; i < 3; ++i){
                Plot.Point point = new Plot.Point(currentTime, event.values[i]);
                sq += event.values[i] * event.values[i];
                plot.append(i, point);
                Log.v(TAG, "Plot: " + i + "(" + point.x + ", " + point.y + ")");
            }
            // Once the challenge's completion rate reaches MAX_COMPLETION, the listener only
            // plots; it no longer stores or checks.
            if(!(listener().completionRate() >= challenge().MAX_COMPLETION)) {
                // At most one magnitude is stored per period of more than 20 ms, and the sample-count
                // arithmetic in checkCompletion relies on this. checkCompletion still runs on
                // every event.
                if (SystemClock.uptimeMillis() - lastTime > MIN_TIME_PER_STORE) {
                    synchronized (historyLock) {
                        // Offered at the tail, so history stays oldest first; the lock stops this
                        // from interleaving with a running checkCompletion.
                        history.offer(Math.sqrt(sq));
                    }
                    lastTime = SystemClock.uptimeMillis();
                }
                if (checkCompletion()) {
                    // Reports progress value 1 with 1 as its second argument; onCreateView built
                    // this task panel with the range {1, 1} and the entry 1.
                    taskStateFragment.progressUpdate(1f, 1, false);
                }
            }
            Log.v(TAG, Arrays.toString(event.values));

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Inflating layout.");
        View rootView = inflater.inflate(R.layout.fragment_accelerometer_play, container, false);
        plotContainer = (FrameLayout)(rootView.findViewById(R.id.framelayout_accel_frag_chart));
        // On first creation the child fragments are built and added. After recreation the child
        // fragment manager restores them and they are looked up by the same tags, so the tags in
        // both branches must match.
        if(savedInstanceState == null) {
            // Three series, one per axis, in the X, Y, Z order that onSensorChanged appends to
            // with indices 0 to 2.
            plot = PlotFragment.newInstance(3, new String[]{"X", "Y", "Z"});
            taskStateFragment = TaskStateFragment.newInstance(
                    new int[]{R.string.accel_playtask},
                    new int[]{R.string.accel_challenge0},
                    new int[]{1},
                    new float[][]{{1, 1}},
                    new int[]{0}
            );
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            final String plotTag = "The temporary plot tag that I will probably forget to replace";
            transaction.add(R.id.framelayout_accel_frag_chart, plot, plotTag);
            transaction.add(R.id.framelayout_accel_frag_task, taskStateFragment, "TaskStateFragment");
            // commit only schedules the transaction; setState and setBackground below are called
            // directly on the plot object.
            transaction.commit();

            plot.setState(new Plot.State(){

                @Override
                public int getChartTitleId() {
                    return R.string.all_empty;
                }

                @Override
                public int getXTitleId() {
                    return R.string.accelerometer_x_label;
                }

                @Override
                public int getYTitleId() {
                    return R.string.accelerometer_y_label;
                }

                @Override
                public int[][] getColors() {
                    // RGB triples, one per series, in the same X, Y, Z order.
                    return new int[][]{{211, 47, 47}, {26, 175, 80}, {79, 195, 247}};
                }

                @Override
                public int[] getSeriesNames() {
                    return new int[] {R.string.accelerometer_xs_label, R.string.accelerometer_ys_label, R.string.accelerometer_zs_label};
                }
            });
            plot.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.accel_target_curve));
        } else{
            // Must equal plotTag above; otherwise findFragmentByTag returns null and plot is null
            // after recreation.
            plot = (PlotFragment)(getChildFragmentManager().findFragmentByTag("The temporary plot tag that I will probably forget to replace"));
            taskStateFragment = (TaskStateFragment)(getChildFragmentManager().findFragmentByTag("TaskStateFragment"));
        }
        return rootView;
    }
}
