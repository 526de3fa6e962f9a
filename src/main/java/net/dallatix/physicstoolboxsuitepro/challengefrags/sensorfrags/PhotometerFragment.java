package net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags;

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

import java.util.Locale;

import net.dallatix.physicstoolboxsuitepro.R;
import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.TaskStateFragment;

/**
 * A 'playful' activity used to teach a user how to use the photometer
 */
public class PhotometerFragment extends SensorFragment {
    ///region Variables
    public static final String TAG = "PhotometerFragment";

    /**
     * The photometer's control button and value text are only set in onCreateView; sensor events
     * write to valueTextview.
     */
    private ImageButton controlButton;
    private TextView valueTextview;
    private TaskStateFragment taskStateFragment;

    /**
     * Only attachReceiver sets this and only detachReceiver clears it.
     */
    private boolean attached = false; //Keeps track of whether sensor readers are registered. Prevents double attachment.
    //endregion

    ///region Inherit & Override : ChallengeFragment
    /**
     * @param args Unused
     * @return A new instance of this fragment
     */
    public static PhotometerFragment newInstance(Object... args) {
        return new PhotometerFragment();
    }


    /**
     * Registers a new sensor reader to be updated when a new sensor value is read
     */
    @Override
    protected void attachReceiver() {
        //If sensors are not registered, register them
        if (!attached) {
            attached = true;
            //Create just enough readers for the listed sensors for this challenge
            makeReader(true);

            //Register each reader with the sensor manager
            for (int i = 0; i < readers.length; i++) {
                //A list of typically one sensor for this fragment
                int sensorType = challenge().NEEDED_SENSOR_TYPES[i];
                // readers[i] pairs with NEEDED_SENSOR_TYPES[i], so that array must hold at least
                // as many types as there are readers. The 50 is the requested sampling period in
                // microseconds.
                super.manager().registerListener(readers[i], super.manager().getDefaultSensor(sensorType), 50);
            }
        }
    }

    /**
     * Unregisters the sensor listeners
     */
    @Override
    protected void detachReceiver() {
        //If sensors are registered, unregister them
        if (attached) {
            attached = false;

            //Unregister each reader
            for (SensorEventListener reader : readers)
                super.manager().unregisterListener(reader);
            // Dropped on detach; the next attach forces a fresh listener anyway, which also
            // restarts its timer.
            readers = null;
        }
    }

    private SensorEventListener[] readers;

    /**
     * Create enough readers for each sensor required in the current fragment.
     * @param forced True to create a reader even if it already exists.
     */
    @Override
    protected void makeReader(boolean forced) {
        // With forced false, an existing array is kept as is.
        if (readers == null || forced) {
            readers = new SensorEventListener[]{
                    new PhotometerListener()
            };
        }
    }
    //endregion

    //region Inherit & Override : Fragment
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Inflates the layout and sets up the task state fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photometer, parent, false);

        valueTextview = view.findViewById(R.id.textview_photo_frag_value);

        //If the app is being initialized, create a new task state fragment.
        if (savedInstanceState == null) {
            // Index 0 of each array is the first challenge, fed lux readings with elapsed
            // milliseconds. Index 1 is the second, fed lux readings with a step of 1 per event.
            // See PhotometerListener.
            taskStateFragment = TaskStateFragment.newInstance(
                    new int[]{R.string.photo_playtask0, R.string.photo_playtask1},
                    new int[]{R.string.photo_challenge0, R.string.photo_challenge1},
                    new int[]{5000, 30},
                    new float[][]{{5f, 15f}, {2000f, Float.MAX_VALUE}},
                    new int[]{0, 0}
            );

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.framelayout_photo_frag_task, taskStateFragment, "TaskStateFragment");
            transaction.commit();
        }
        //Retrieve the task state fragment if is already exists as part of Android state management
        else {
            // Restored under the same tag used when it was added above, so the two tags must stay
            // equal.
            taskStateFragment = (TaskStateFragment) getChildFragmentManager().findFragmentByTag("TaskStateFragment");
        }
        return view;
    }
    //endregion

    private class PhotometerListener implements SensorEventListener {
        private long last;
        private long PERIOD = 300L;

        public PhotometerListener() {
            // The first throttled update after attach covers the time since this listener was
            // built.
            last = SystemClock.uptimeMillis();
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Locale.ROOT keeps a dot as the decimal mark whatever the device locale is.
            valueTextview.setText(String.format(Locale.ROOT, "%.02f lx", sensorEvent.values[0]));

            //Decide how to track progress depending if this is the first challenge, or the second challenge
            //First challenge
            if (listener().completionRate() == 0) {
                // Throttles the first challenge to one update per more than 300 ms. The elapsed
                // time is passed on: last = 1000 and now = 1320 sends 320, and last becomes 1320.
                // Completion rates other than 0 or 1 only refresh the text.
                if (SystemClock.uptimeMillis() - last > PERIOD) {
                    taskStateFragment.progressUpdate(sensorEvent.values[0], (int) (SystemClock.uptimeMillis() - last), false);
                    last = SystemClock.uptimeMillis();
                }
            }
            //Second challenge
            else if (listener().completionRate() == 1) {
                // Not throttled: every sensor event counts as one step.
                taskStateFragment.progressUpdate(sensorEvent.values[0], 1, false);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
