/*
 * Streams readings from the sensors named by the challenge into a three-series plot, scaled to
 * units of g, and feeds one axis at a time to a task panel. attachReceiver builds the listener
 * array if it is absent, starts the plot, then registers listener i with the default sensor whose
 * type is challenge().g[i]. detachReceiver stops the plot, unregisters every listener and drops
 * the array. onCreateView creates the plot and task child fragments on a fresh start, or finds
 * them by tag after a restore, so plot and taskStateFragment must be set before attachReceiver
 * runs.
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
import android.widget.ImageButton;

import androidx.fragment.app.FragmentTransaction;

import com.pririvo.physicstoolboxsuite.R;
import net.dallatix.physicstoolboxsuitepro.challengefrags.Plot;
import net.dallatix.physicstoolboxsuitepro.challengefrags.PlotFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.TaskStateFragment;

import java.util.Arrays;

public class GForceMeterFragment extends SensorFragment  {

    private final static String TAG = "GForceMeterFragment";

    private boolean attached = false;

    private ImageButton controlButton;
    private PlotFragment plot;
    private TaskStateFragment taskStateFragment;

    /**
     * Null means not yet built or already detached; entry i is paired with the sensor type at
     * challenge().g[i].
     */
    private SensorEventListener[] sensorListeners = null;

    @Override
    protected void attachReceiver() {
        attached = true;

        // Passing false keeps an existing array, so a listener that survives an attach keeps its
        // old last timestamp.
        if (sensorListeners == null) makeReader(false);
        plot.notifyStart(getContext());

        for(int i = 0; i< sensorListeners.length; i++) {
            int type = super.challenge().g[i];
            Sensor sensor = super.manager().getDefaultSensor(type);
            // The third argument is the sampling period in microseconds, so 50 asks for events far
            // faster than the standard delay constants.
            super.manager().registerListener(sensorListeners[i], sensor, 50);
        }
    }

    @Override
    protected void detachReceiver() {
        attached = false;

        // The null check makes a second detach, or a detach before any attach, do nothing,
        // including skipping notifyStop.
        if(sensorListeners != null) {
            plot.notifyStop();

            for(SensorEventListener listener : sensorListeners) {
                super.manager().unregisterListener(listener);
            }
            // Clearing the array makes the next attach build a new receiver with a fresh last
            // timestamp.
            sensorListeners = null;
        }
    }

    @Override
    public void makeReader(boolean dud) {
        // The argument is ignored; only a null array causes a rebuild.
        if(sensorListeners == null) {
            sensorListeners = new SensorEventListener[]{
                    new GForceReceiver()
            };
        }
    }

    private class GForceReceiver implements SensorEventListener {

        /**
         * Time of the last progress report; it starts at construction, so the first report waits
         * more than 500 ms after the receiver is built.
         */
        private long last = SystemClock.uptimeMillis();

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            Log.d(TAG, "Data: " + Arrays.toString(sensorEvent.values));

            long now = SystemClock.uptimeMillis();

            // Indexes 0 to 2 map to plot series X, Y and Z; for example a reading of 19.6 becomes
            // a point at 2.0.
            for(int i = 0; i < 3; i++) {

                // acceleration expressed in units of g
                Plot.Point value = new Plot.Point(now, sensorEvent.values[i] / 9.8d);
                float data = sensorEvent.values[i];

                plot.append(i, value);
                Log.v(TAG, "Plot: " + i + "(" + value.x + ", " + value.y + ")");
            }

            // report progress on the current task's axis at most every 500 ms
            if(GForceMeterFragment.super.listener().completionRate() <=  2
                    && now - last > 500L) {
                // completionRate selects the axis, so at rate 1 the raw values[1] is sent, not the
                // g-scaled value, together with the measured gap, for example 620 ms; rates above
                // 2 send nothing.
                taskStateFragment.progressUpdate(sensorEvent.values[GForceMeterFragment.super.listener().completionRate()], (int) (now - last), false);
                last = now;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    }

    /**
     * The arguments are ignored; every call returns a new fragment with default state.
     */
    public static GForceMeterFragment newInstance(Object... args) {
        return new GForceMeterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sensorfrag_force, container, false);

        // After a restore the child fragment manager has already re-added both children, so they
        // are looked up by tag instead of being added twice.
        if(savedInstanceState == null) {
            plot = PlotFragment.newInstance(3, new String[]{"X", "Y", "Z"});
            plot.setState(new Plot.State() {

                @Override
                public int getChartTitleId() {
                    return R.string.title_g_force;
                }

                @Override
                public int[] getSeriesNames() {
                    return new int[]{R.string.g_force_x, R.string.g_force_y, R.string.g_force_z};
                }

                @Override
                public int[][] getColors() {
                    // One RGB triple per series, in the same X, Y, Z order as the series names.
                    return new int[][] {
                            {211, 47, 47},//red
                            {26, 175, 80},//green
                            {79, 195, 247}
                            };
                }

                @Override
                public int getXTitleId() {
                    return R.string.g_force_x_title;
                }

                @Override
                public int getYTitleId() {
                    return R.string.g_force_y_title;
                }
            });

            // Each array has three entries, one per axis the receiver can report on; the ranges
            // sit around 9.8, the scale of the raw values passed to progressUpdate.
            taskStateFragment = TaskStateFragment.newInstance(
                    new int[]{R.string.task_vibrate, R.string.task_bounce, R.string.task_shake},
                    new int[]{R.string.hint_vibrate, R.string.hint_bounce, R.string.hint_shake},
                    new int[]{5000, 5000, 5000},
                    new float[][]{{9.7f, 9.9f}, {9.7f, 9.9f}, {9.7f, 9.9f}},
                    new int[]{0, 0, 0});

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // This tag must match the lookup string in the restore branch exactly, or plot becomes
            // null after a restore.
            transaction.add(R.id.plot_container, plot, "The temporary plot tag that I will probably forget to replace");
            transaction.add(R.id.task_controller, taskStateFragment, "TaskStateFragment");
            transaction.commit();
        }
        else {
            plot = (PlotFragment) getChildFragmentManager().findFragmentByTag("The temporary plot tag that I will probably forget to replace");
            taskStateFragment = (TaskStateFragment) getChildFragmentManager().findFragmentByTag("TaskStateFragment");
        }

        return view;
    }
}
