/*
 * Shows the first value of the registered sensor as a lux readout and reports it to a two-task
 * panel. attachReceiver, guarded by the attached flag, builds a fresh listener and registers it
 * with the default sensor of type challenge().g[0]; detachReceiver unregisters it and drops the
 * array. The listener reports the measured gap at most every 300 ms while completionRate is 0,
 * reports a fixed 1 on every event while it is 1, and reports nothing at any other rate.
 */
package com.pririvo.physicstoolboxsuite.challengefrags.sensorfrags;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.SystemClock;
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

public class PhotometerFragment extends SensorFragment {

    public final static String TAG = "PhotometerFragment";

    private boolean attached = false;

    private TaskStateFragment taskStateFragment;
    private TextView valueTextview;

    private ImageButton controlButton;
    private SensorEventListener[] readers;

    @Override
    protected void attachReceiver() {
        if(!attached) {
            attached = true;

            // Passing true always replaces the listener, so the throttle timer restarts on each
            // attach.
            makeReader(true);

            for (int i = 0; i < readers.length; i++) {
                int type = super.challenge().g[i];
                Sensor sensor = super.manager().getDefaultSensor(type);
                super.manager().registerListener(readers[i], sensor, 50);
            }
        }
    }

    @Override
    protected void detachReceiver() {
        if(attached) {
            attached = false;

            for (SensorEventListener reader : readers) {
                super.manager().unregisterListener(reader);
            }
            // Dropping the array lets makeReader treat the next attach as a fresh start.
            readers = null;
        }
    }

    @Override
    protected void makeReader(boolean reverse) {
        if(readers == null || reverse) {
            readers = new SensorEventListener[] {
                    new PhotometerListener()
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static PhotometerFragment newInstance(Object... args) {
        return new PhotometerFragment();
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sensorfrag_photometer, container, false);
        valueTextview = view.findViewById(R.id.photometer_value);

        if(savedInstanceState == null) {

            // There are two tasks, and each array has two entries: the first task uses 5000 and
            // the range 5 to 15, the second uses 30 and the range 2000 to Float.MAX_VALUE.
            taskStateFragment = TaskStateFragment.newInstance(
                    new int[]{R.string.task_light, R.string.task_shadow},
                    new int[]{R.string.hint_light, R.string.hint_shadow},
                    new int[]{5000, 30},
                    new float[][]{{5f, 15f}, {2000f, Float.MAX_VALUE}}, new int[]{0, 0});

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.photometer_instruction_container, taskStateFragment, "TaskStateFragment");
            transaction.commit();
        }
        else taskStateFragment = (TaskStateFragment) getChildFragmentManager().findFragmentByTag("TaskStateFragment");

        return view;
    }

    private class PhotometerListener implements SensorEventListener {

        /**
         * Minimum gap in milliseconds between reports during the first task.
         */
        private long PERIOD = 300;
        private long last = SystemClock.uptimeMillis();

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            // A reading of 123.456 is shown as "123.46 lx".
            String readout = String.format(Locale.ROOT,"%.02f lx", sensorEvent.values[0]);
            valueTextview.setText(readout);

            if(PhotometerFragment.super.listener().completionRate()== 0) {
                if(SystemClock.uptimeMillis() - last > PERIOD) {
                    // The elapsed value is the real gap, for example 350 ms; uptimeMillis is read
                    // again afterwards, so last can be slightly later than the time used for the
                    // gap.
                    taskStateFragment.progressUpdate(sensorEvent.values[0], (int) (SystemClock.uptimeMillis() - last), false);
                    last = SystemClock.uptimeMillis();
                }
            }
            else if(PhotometerFragment.super.listener().completionRate() == 1) taskStateFragment.progressUpdate(sensorEvent.values[0], 1, false);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) { }
    }
}
