/*
 * Runs a barometer challenge. The listener shows each pressure reading in hPa. At most once per
 * 300 ms, it also reports to the task panel how far the pressure has moved from the first reading
 * that listener received. attachReceiver registers a freshly built listener, and detachReceiver
 * unregisters it and drops it, so each attach takes a new baseline.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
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

import java.util.Locale;

import net.dallatix.physicstoolboxsuitepro.R;
import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.TaskStateFragment;

public class BarometerFragment extends SensorFragment {


    private TextView stateTextView;
    private ImageButton controlButton;
    private TaskStateFragment taskStateFragment;
    private static final String TAG = "BarometerFragment";

    public static BarometerFragment newInstance(Object... args){return new BarometerFragment();}

    private SensorEventListener[] sensorListeners = null;
    /**
     * Guards attachReceiver so that a second call without a detach does not register a second
     * listener.
     */
    private boolean attached = false;

    @Override
    protected void attachReceiver() {
        if (!attached) {
            attached = true;
            // force = true replaces any existing listener, so the baseline in
            // BarometerListener.initial is taken again.
            makeReader(true);
            for (int i = 0; i < sensorListeners.length; ++i){
                Log.d(TAG, "Sensor " + i + " connected.");
                // The sampling-period argument 50 is in microseconds and is a hint to the
                // platform.
                manager().registerListener(sensorListeners[i], manager().getDefaultSensor(challenge().NEEDED_SENSOR_TYPES[i]), 50);
            }
        }
    }

    @Override
    protected void detachReceiver(){
        if(sensorListeners != null) {
            attached = false;
            for (int i = 0; i < sensorListeners.length; ++i){
                Log.d(TAG, "Sensor " + i + " disconnected");
                manager().unregisterListener(sensorListeners[i], manager().getDefaultSensor(challenge().NEEDED_SENSOR_TYPES[i]));
            }
            // Dropping the array means the next attach starts from a fresh listener.
            sensorListeners = null;
        }
    }

    @Override
    public void makeReader(boolean force) {
        if(sensorListeners == null || force){
            sensorListeners = new SensorEventListener[]{new BarometerListener()};
        }
    }

    private class BarometerListener implements SensorEventListener{
        /**
         * Minimum gap, in ms, between progress reports; it is also sent as the report's second
         * argument.
         */
        private final long PERIOD = 300;
        private long last = SystemClock.uptimeMillis();
        /**
         * Null until the first event; boxed so an unset baseline can be told apart from a reading
         * of 0.
         */
        private Float initial = null;
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if(initial == null){
                initial = event.values[0];
            }
            // Locale.ROOT keeps a dot as the decimal separator; the two-argument Html.fromHtml
            // exists from API 24 (N), and older versions use the one-argument form.
            stateTextView.setText(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
                    Html.fromHtml(String.format(Locale.ROOT, "%.02f <small>hPa</small>", event.values[0]),
                            Html.FROM_HTML_MODE_COMPACT) :
                    Html.fromHtml(String.format(Locale.ROOT, "%.02f <small>hPa</small>", event.values[0])));
            // Needs strictly more than 300 ms since the last report; last starts at listener
            // creation.
            if(SystemClock.uptimeMillis() - last > PERIOD) {
                // Reports the change since the first reading, e.g. a baseline of 1013.20 and a
                // reading of 1018.45 give 5.25; onCreateView gave the task panel the range {5,
                // Float.MAX_VALUE}.
                taskStateFragment.progressUpdate(event.values[0] - initial, (int) PERIOD, false);
                last = SystemClock.uptimeMillis();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_barometer_play, container, false);
        stateTextView = (TextView)(rootView.findViewById(R.id.textview_baro_frag_state));

        // Built once; after recreation the restored child is looked up under the same tag.
        if(savedInstanceState == null) {
            taskStateFragment = TaskStateFragment.newInstance(
                new int[]{R.string.baro_playtask0, R.string.baro_playtask1},
                new int[]{R.string.baro_challenge0},
                new int[]{5000},
                new float[][]{{5, Float.MAX_VALUE}},
                new int[]{0});
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.framelayout_baro_frag_task, taskStateFragment, "TaskStateFragment");
            transaction.commit();
        } else{
            taskStateFragment = (TaskStateFragment)(getChildFragmentManager().findFragmentByTag("TaskStateFragment"));
        }
        return rootView;
    }
}
