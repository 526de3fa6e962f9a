package com.pririvo.physicstoolboxsuite.challengefrags.sensorfrags;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.fragment.app.FragmentTransaction;

import com.pririvo.physicstoolboxsuite.R;
import com.pririvo.physicstoolboxsuite.challengefrags.SensorFragment;
import com.pririvo.physicstoolboxsuite.challengefrags.TaskStateFragment;

/**
 * A SensorFragment capable of interpreting a compass's readings in order to display them and
 * relay the current bearing to the task being performed.
 *
 */
public class CompassFragment extends SensorFragment {
    //
    // Constants
    //

    private static final String TAG = "CompassFragment";

    //
    // Sensor Value(s)
    //

    /**
     * The view that draws the compass.
     */
    CompassView compassView;

    Sensor mOrientationSensor;

    /**
     * States whether to draw the compass frame-by-frame.
     */
    private boolean mStopDrawing;

    /**
     * Store the current direction and target direction for the compass.
     */
    private float mDirection;
    private float mTargetDirection;
    private float mTargetPitch;
    private float mTargetRoll;

    private AccelerateInterpolator mInterpolator;

    /**
     * The SensorManager object associated with the managed Sensors.
     */
    private SensorManager mSensorManager;

    //
    // Fragment References
    //

    private TaskStateFragment taskStateFragment;

    int accuracy = 0;


    private final float MAX_ROTA_DEGREE = 1.0f;
    /**
     * Handler() binds to the Looper of the thread that builds the fragment, so mCompassViewUpdater
     * runs on that thread.
     */
    final protected Handler mHandler = new Handler();


    //
    // Input Storage
    //

    /**
     * Holds the SensorEventListeners
     * utilized to provide input for this Fragment.
     */
    private SensorEventListener[] sensorListeners = null;

    //
    // State Value(s)
    //

    /**
     * Store whether this reference is connected to a
     * {@link CompassFragment.CompassEventListener}.
     */
    private boolean attached = false;

    //
    // Method(s)
    //

    /**
     * Construct a new onstance of {@link CompassFragment}.
     *
     * @param args Miscellaneous inputs used to construct a new instance. Presently unused.
     * @return A new instance, fresh and ready to go.
     */
    public static CompassFragment newInstance(Object... args) {
        // The args are ignored; the listener and the task state are built in attachReceiver and
        // onCreateView.
        return new CompassFragment();
    }

    //
    // Inherited Method(s)
    //

    @Override
    protected void attachReceiver() {
        // Set the Fragment's interface.
        if (!attached) {
            // The `attached` flag makes repeated calls do nothing. makeReader(true) replaces the
            // listener on every attach.
            attached = true;

            // Make the `sensorListeners`.
            makeReader(true);

            // Establish connection with each of the Sensors called for by `challenge`.
            for (int i = 0; i < sensorListeners.length; i++) {
                Log.d(TAG, "Sensor " + i + " connected.");

                // Attempt to establish connection through the SensorManager.
                final int sensor_type = challenge().g[i];
                manager().registerListener(sensorListeners[i],
                        manager().getDefaultSensor(sensor_type), 50);
            }
        }
    }

    @Override
    protected void detachReceiver() {
        if (sensorListeners != null) {
            attached = false;
            // Disconnect from the associated Sensors.
            for (int i = 0; i < sensorListeners.length; i++) {
                Log.d(TAG, "Sensor " + i + " disconnected");
                int sensor_type = challenge().g[i];
                // Unregisters from the same default sensor that attachReceiver registered with.
                // After that the array is cleared so the next attach rebuilds it.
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
                    new CompassEventListener()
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
        View gen = inflater.inflate(R.layout.compass_layout, container, false);

        // Direction state is reset each time the view is created. Drawing stays off until the
        // widgets and fragments are in place.
        mDirection = 0;
        mTargetDirection = 0;
        mStopDrawing = true;

        // Fetch widgets and define storage for input values.
        //noinspection ConstantConditions
        compassView = (CompassView) gen.findViewById(R.id.compass_view);
        mInterpolator = new AccelerateInterpolator();

        // Make the Fragments to be used.
        if (savedInstanceState == null) {
            taskStateFragment = TaskStateFragment.newInstance(
                    new int[]{R.string.challenge_compass_task, R.string.challenge_compass_task_0},
                    new int[]{R.string.challenge_compass_task_1, R.string.challenge_compass_task_2, R.string.challenge_compass_task_3},
                    new int[]{1000, 5000, 5000, 5000},
                    new float[][]{{-10f, 10f}, {305f, 315f}, {125f, 135f}},
                    new int[]{0, 0, 0, 0});


            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.add(R.id.state_fragment_container, taskStateFragment, "TaskStateFragment");
            t.commit();
        } else {
            taskStateFragment = (TaskStateFragment) getChildFragmentManager().findFragmentByTag("TaskStateFragment");
        }

        // Drawing must be enabled before the first post, because the updater stops for good once
        // it sees mStopDrawing set.
        mStopDrawing = false;

        // Start running `mCompassViewUpdater`, which keeps re-posting itself to update the compass.
        mHandler.postDelayed(mCompassViewUpdater, 1);

        return gen;

    }

    @Override
    public void onDestroyView() {
        // Stop the update loop; onCreateView starts it again for the next view.
        mStopDrawing = true;
        mHandler.removeCallbacks(mCompassViewUpdater);
        super.onDestroyView();
    }


    protected Runnable mCompassViewUpdater = new Runnable() {

        @Override
        public void run() {

            // The next post happens only inside this branch. If compassView is null or drawing is
            // stopped, the update loop ends and is not restarted here.
            if (compassView != null && !mStopDrawing) {
                // If the current and target degree or pitch/roll values differ...
                if (mDirection != mTargetDirection || mTargetRoll != mRoll || mTargetPitch != mPitch) {

                    //calculate the short routine
                    float to = mTargetDirection;
                    // Takes the shorter way around the circle. Example: current 350 and target 10
                    // gives 10 - 350 = -340, so to becomes 370 and the dial turns +20 through 360.
                    if (to - mDirection > 180) {
                        to -= 360;
                    } else if (to - mDirection < -180) {
                        to += 360;
                    }

                    // Clamp the difference between the target and current direction to `MAX_ROTA_DEGREE`.
                    float direction_diff = to - mDirection;
                    if (Math.abs(direction_diff) > MAX_ROTA_DEGREE)
                        direction_diff = (direction_diff > 0) ? MAX_ROTA_DEGREE : -MAX_ROTA_DEGREE;

                    // Converge the current direction to the target direction's current orientation.
                    mDirection = normalizeDegree(mDirection
                            + ((to - mDirection) * mInterpolator.getInterpolation(Math.abs(direction_diff) > MAX_ROTA_DEGREE ? 0.4f : 0.3f)));

                    // Converge the current orientations to the target orientations' current orientations.
                    float pitch_diff = mTargetPitch - mPitch;
                    if (Math.abs(pitch_diff) > MAX_ROTA_DEGREE)
                        pitch_diff = (pitch_diff > 0) ? MAX_ROTA_DEGREE : -MAX_ROTA_DEGREE;

                    // Pitch and roll are not wrapped, so they converge in a straight line without
                    // the 360 handling used for direction.
                    mPitch = mPitch + ((mTargetPitch - mPitch) * mInterpolator.getInterpolation(Math.abs(pitch_diff) > MAX_ROTA_DEGREE ? 0.4f : 0.3f));

                    float roll_diff = mTargetRoll - mRoll;
                    if (Math.abs(roll_diff) > MAX_ROTA_DEGREE)
                        roll_diff = (roll_diff > 0) ? MAX_ROTA_DEGREE : -MAX_ROTA_DEGREE;

                    mRoll = mRoll + ((mTargetRoll - mRoll) * mInterpolator.getInterpolation(Math.abs(roll_diff) > MAX_ROTA_DEGREE ? 0.4f : 0.3f));

                    //set the degree to compass view
                    compassView.updateDegree(mDirection,
                            mPitch, mRoll);
                }

                //re-trigger the handler
                mHandler.postDelayed(mCompassViewUpdater, 20);

            }
        }

    };

    // Store the current pitch and roll orientations.
    private float mPitch;
    private float mRoll;

    private float normalizeDegree(float degrees) {
        // Java's % keeps the sign of the left operand. Adding 720 gives a result in [0, 360) for
        // inputs above -720, for example -5 → 715 % 360 = 355.
        return (degrees + 720) % 360;
    }

    private class CompassEventListener implements SensorEventListener {
        /**
         * The identifying tag for this SensorEventListener.
         */
        private final String TAG = "CompassEventListener";

        private static final float LOW_PASS_DELTA = 0.7f;

        private float[] accelVals = null, magnetVals = null;

        /**
         * The last received Azimuth value that has yet to be consumed by `#fetchAzi`.
         */
        private Float aziVal = null;

        /**
         * The last uptime at which the state of the compass was updated, in milliseconds.
         */
        private long lastOccurence = SystemClock.uptimeMillis();

        /**
         * The minimum number of milliseconds that must lapse between updates to the compass's
         * state.
         */
        private final long PERIOD = 250L;

        /**
         * The last Azimuth angle used to update the compass.
         */
        private float lastAzimuth = 0f;

        /**
         * Relay `lastAzimuth` to `taskStateFragment` depending on the current task.
         */
        private void checkCurrentState() {
            // Fork behavior depending on the task involved.
            switch (listener().completionRate()) {
                // Only completion rates 0, 1 and 2 relay anything; any other rate sends nothing.
                case 0:
                    // The Compass should settle near north; values just below 360 count as negative.
                    taskStateFragment.progressUpdate(lastAzimuth > 350 ? lastAzimuth - 360 : lastAzimuth, 45, false);
                    break;

                case 1:
                case 2:
                    // PERIOD narrowed to int, that is 250.
                    taskStateFragment.progressUpdate(lastAzimuth, (int) PERIOD, false);
                    break;
            }
        }

        /**
         * Construct a new {@link RotateAnimation} that rotates
         * from the last Azimuth stored this object to that received in a parameter.
         *
         * @param nAzi
         *            The new angle that the resulting rotation animation will rotate to.
         * @return A RotateAnimation instance from the previous to the new value of this object's
         * `lastAzimuth`.
         */
        private RotateAnimation fetchAnim(float nAzi) {
            // Create the animation that will handle the necessary transition.
            RotateAnimation b = new RotateAnimation(
                    lastAzimuth,
                    nAzi,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            // Shorter than PERIOD (250 ms), so each animation runs out before the next one can be
            // built.
            b.setDuration(210L);
            b.setFillAfter(true);

            // Set interpolation to linear (constant rotation)
            b.setInterpolator(new LinearInterpolator());
            Log.d(TAG, String.format("Rotation set as %f.", nAzi));
            // checkCurrentState reads lastAzimuth, so this must run before it on each update.
            lastAzimuth = nAzi;

            return b;
        }

        /**
         * Consume the stored `#aziVal` and return its inversion.
         */
        private Float fetchAzi() {
            // aziVal must be non-null here; unboxing null throws NullPointerException. Call this
            // only after fetchValues.
            float val = aziVal;

            // Clear the single-item buffer.
            aziVal = null;

            return -val;
        }

        /**
         * Store the azimuth received in a parameter in `#aziVal`.
         *
         * @param event
         *            A SensorEvent instance whose first value is the azimuth.
         */
        private void fetchValues(SensorEvent event) {

            aziVal = event.values[0];

        }

        /**
         * Determine whether the compass state should be updated based on the time since the last
         * update.
         *
         * @return Whether more than `PERIOD` milliseconds
         * have elapsed since the last update.
         */
        private boolean isUpdateTime() {
            // The comparison is strict, so exactly 250 ms is not yet an update.
            boolean isUT = (SystemClock.uptimeMillis() - lastOccurence) > PERIOD;

            // Update the time when an update is due.
            if (isUT)
                lastOccurence = SystemClock.uptimeMillis();

            return isUT;
        }

        /**
         * Update the compass to represent the rotation indicated by the values received, as well as
         * inform the attached {@link CompassFragment} of the
         * completion progress.
         *
         * @param event
         *            The received SensorEvent
         *            values: azimuth, pitch and roll.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Azimuth is negated so the dial turns against the device heading. Example: heading 30
            // gives target -30, normalized to 330.
            float tempDirection = -event.values[0];

            mTargetDirection = normalizeDegree(tempDirection);
            mTargetPitch = event.values[1];
            mTargetRoll = event.values[2];


            // Store the new value, and update the state if it's been a sufficiently long time
            // since it was last updated.
            fetchValues(event);
            // fetchAnim(Math.abs(-values[0])) stores the unsigned heading as lastAzimuth. This
            // must happen before checkCurrentState, which relays that value.
            if (isUpdateTime()) {
                Log.d(TAG, "Rotation triggered.");

                // Store the new azimuth as `lastAzimuth`.
                fetchAnim(Math.abs(tempDirection));

                doOnUI(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

                // Inform `taskStateFragment` of the current angle.
                checkCurrentState();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
