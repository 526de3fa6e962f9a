/*
 * Shows the magnitude of a three-component sensor vector, labelled in µT, and reports it to a task
 * panel at most every 500 ms. attachReceiver always builds a fresh listener and registers it with
 * the default sensor of type challenge().g[0]; detachReceiver unregisters it and drops the array.
 * An attached flag keeps both calls from repeating. onCreateView sets the text view and the task
 * child fragment that the listener writes to, so the view must exist before readings arrive.
 */
package com.pririvo.physicstoolboxsuite.challengefrags.sensorfrags;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.pririvo.physicstoolboxsuite.R;
import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.TaskStateFragment;

import java.util.Locale;

public class MagnetometerFragment extends SensorFragment {

    private final String TAG = "MagnetometerFragment";

    private TaskStateFragment taskStateFragment;
    private TextView valueTextview;

    private boolean attached = false;
    private ImageButton controlButton;
    private SensorEventListener[] readers;

    @Override
    protected void attachReceiver() {
        // The flag stops a second attach from registering the same sensor twice.
        if(!attached) {
            attached = true;

            // Passing true always replaces the listener, resetting its last timestamp.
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
            readers = null;
        }
    }

    @Override
    protected void makeReader(boolean reverse) {
        // When reverse is true an existing array is replaced as well.
        if(readers == null || reverse) {
            readers = new SensorEventListener[] {
                    new MagnetometerListener()
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public MagnetometerFragment() {
        // Required empty public constructor
    }

    public static MagnetometerFragment newInstance(Object... args) {
        return new MagnetometerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sensorfrag_magnetometer, container, false);
        valueTextview = view.findViewById(R.id.magnet_value);

        if(savedInstanceState == null) {

            // The single range runs from 500 to Float.MAX_VALUE, leaving no practical upper limit
            // on the magnitude.
            taskStateFragment = TaskStateFragment.newInstance(
                    new int[]{R.string.task_rotate, R.string.task_elongate, R.string.task_go_binar_on_it},
                    new int[]{R.string.hint_binar},
                    new int[]{5000},
                    new float[][]{{500f, Float.MAX_VALUE}}, new int[]{0});

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.intruction_container, taskStateFragment, "TaskStateFragment");
            transaction.commit();
        }
        else taskStateFragment = (TaskStateFragment) getChildFragmentManager().findFragmentByTag("TaskStateFragment");

        return view;
    }

    private class MagnetometerListener implements SensorEventListener {

        private final long PERIOD = 500;
        private long last = SystemClock.uptimeMillis();

        private Float initial = null;

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            float dataX = sensorEvent.values[0];
            float dataY = sensorEvent.values[1];
            float dataZ = sensorEvent.values[2];

            // magnitude of the field vector
            float value = (float)Math.sqrt(dataX * dataX + dataY * dataY + dataZ * dataZ);

            if(initial == null) initial = value;

            // For readings (30, 40, 0) the magnitude is 50 and the text is "50.00 µT"; Locale.ROOT
            // keeps a dot as the decimal separator whatever the device language.
            String format = String.format(Locale.ROOT, "%.02f <small>µT</small>", value);
            valueTextview.setText(Html.fromHtml(format, Html.FROM_HTML_MODE_COMPACT));

            if(SystemClock.uptimeMillis() - last > PERIOD) {
                // The fixed PERIOD is passed as the elapsed time rather than the measured gap, so
                // a real gap of 620 ms is still reported as 500.
                taskStateFragment.progressUpdate(value, (int)PERIOD, false);
                last = SystemClock.uptimeMillis();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    }
}
