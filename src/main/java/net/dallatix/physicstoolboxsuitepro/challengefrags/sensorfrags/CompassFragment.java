/*
 * Runs a compass challenge with two paths fed from orientation events. onSensorChanged sets the
 * target direction, pitch and roll. A handler loop posted from onCreateView moves the drawn values
 * a fraction of the way toward those targets every 20 ms and passes them to the compass view.
 * Separately, at most once per 250 ms, the listener records the absolute azimuth and reports it to
 * the task panel, with a value and duration chosen by the current completion stage. attachReceiver
 * registers a freshly built listener, and detachReceiver unregisters it and drops it.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags;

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

import net.dallatix.physicstoolboxsuitepro.R;
import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.TaskStateFragment;

public class CompassFragment extends SensorFragment {

    private static final String TAG = "CompassFragment";
    private SensorManager mSensorManager;
    Sensor mOrientationSensor;
    CompassView compassView;

    private float mDirection;
    private float mTargetDirection;
    private float mPitch;
    private float mTargetPitch;
    private float mRoll;
    private float mTargetRoll;
    private AccelerateInterpolator mInterpolator;
    /**
     * Limit in degrees applied to the step variables in mCompassViewUpdater.
     */
    private final float MAX_ROTA_DEGREE = 1.0f;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so the
     * update runnable runs on that thread.
     */
    protected final Handler mHandler = new Handler();
    /**
     * While true, the runnable neither draws nor reposts itself, which ends the loop.
     */
    private boolean mStopDrawing;
    private TaskStateFragment taskStateFragment;

    /**
     * Maps into [0, 360) for inputs of at least -720; e.g. -30 gives 690 % 360 = 330.
     */
    private float normalizeDegree(float degree){
        return (degree + 720) % 360;
    }

    public static CompassFragment newInstance(Object... args){return new CompassFragment();}

    private SensorEventListener[] sensorListeners = null;
    /**
     * Guards attachReceiver against registering twice without a detach.
     */
    private boolean attached = false;


    @Override
    protected void attachReceiver() {
        if (!attached) {
            attached = true;
            // Forces a new listener, so its last azimuth and its timer start over.
            makeReader(true);
            for (int i = 0; i < sensorListeners.length; ++i){
                Log.d(TAG, "Sensor " + i + " connected.");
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
            sensorListeners = null;
        }
    }

    @Override
    public void makeReader(boolean force) {
        if(sensorListeners == null || force){
            sensorListeners = new SensorEventListener[]{new CompassEventListener()};
        }
    }

    // Eases the drawn direction, pitch and roll toward their targets every 20 ms.
    protected Runnable mCompassViewUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops for good when there is no compass view or drawing is stopped; only a
            // new post restarts it.
            if(compassView != null ) {
                if (!mStopDrawing) {
                    // When all three values already equal their targets, the view is not updated,
                    // but the runnable still reposts below.
                    if (mDirection != mTargetDirection || mTargetRoll != mRoll || mTargetPitch != mPitch) {

                        float to = mTargetDirection;
                        // Takes the short way round: from 350 to a target of 10 the difference is
                        // -340, so to becomes 370 and the value moves up through 360 instead of
                        // down.
                        if (to - mDirection > 180) {
                            to -= 360;
                        } else if (to - mDirection < -180) {
                            to += 360;
                        }
                        float direction_step = to - mDirection;
                        if (Math.abs(direction_step) > MAX_ROTA_DEGREE) {
                            if (direction_step > 0) {
                                direction_step = MAX_ROTA_DEGREE;
                            } else {
                                direction_step = -MAX_ROTA_DEGREE;
                            }
                        }
                        // With the default AccelerateInterpolator, getInterpolation(t) is t*t, so
                        // an input of 0.3 moves 9% of the gap per tick: 350 toward 370 becomes
                        // 351.8, and normalizeDegree brings the result back into [0, 360).
                        mDirection = normalizeDegree(
                                mDirection += (to - mDirection) * mInterpolator.getInterpolation(Math.abs(direction_step) > MAX_ROTA_DEGREE ? 0.4f : 0.3f)
                        );

                        float to_pitch = mTargetPitch;
                        float pitch_step = to_pitch - mPitch;
                        if (Math.abs(pitch_step) > MAX_ROTA_DEGREE) {
                            if (pitch_step > 0) {
                                pitch_step = MAX_ROTA_DEGREE;
                            } else {
                                pitch_step = -MAX_ROTA_DEGREE;
                            }
                        }
                        // Pitch and roll use the same easing without wrap-around, since they are
                        // never normalized.
                        mPitch = mPitch + (to_pitch - mPitch) * mInterpolator.getInterpolation(
                                Math.abs(pitch_step) > MAX_ROTA_DEGREE ? 0.4f : 0.3f
                        );

                        float to_roll = mTargetRoll;
                        float roll_step = to_roll - mRoll;
                        if (Math.abs(roll_step) > MAX_ROTA_DEGREE) {
                            if (roll_step > 0) {
                                roll_step = MAX_ROTA_DEGREE;
                            } else {
                                roll_step = -MAX_ROTA_DEGREE;
                            }
                        }
                        mRoll = mRoll + (to_roll - mRoll) * mInterpolator.getInterpolation(
                                Math.abs(roll_step) > MAX_ROTA_DEGREE ? 0.4f : 0.3f
                        );

                        compassView.updateDegree(mDirection, mPitch, mRoll);
                    }
                    // Reposts itself, giving about one step every 20 ms while drawing is on.
                    mHandler.postDelayed(mCompassViewUpdater, 20);
                }
            }
        }

    };

    private class CompassEventListener implements SensorEventListener{
        private final String TAG = "CompassEventListener";
        private float accelVals[] = null, magnetVals[] = null;
        private Float aziVal = null;
        /**
         * Starts at listener creation, so the first update comes only after more than 250 ms.
         */
        private long lastOccurence = SystemClock.uptimeMillis();
        private final long PERIOD = 250;
        /**
         * Azimuth last passed to fetchAnim; checkCurrentState reads it, so fetchAnim must run
         * first on each update.
         */
        private float lastAzimuth = 0;

        private void checkCurrentState(){
            // Stage 0 shifts azimuths above 350 down by 360, e.g. 355 becomes -5, and sends 45 as
            // the duration. Stages 1 and 2 send the raw value with 250. Any other stage sends
            // nothing. onCreateView gave the task panel the ranges {-10, 10}, {305, 315} and {125,
            // 135}.
            switch(listener().completionRate()){
                case 0:
                    taskStateFragment.progressUpdate(lastAzimuth > 350 ? lastAzimuth - 360 : lastAzimuth, 45, false);
                    break;
                case 1:
                case 2:
                    taskStateFragment.progressUpdate(lastAzimuth, 250, false);
                    break;
                default:
                    break;
            }
        }

        private RotateAnimation fetchAnim(float azi){
            // Rotates about the view's centre from the previous azimuth to the new one over PERIOD
            // - 40 = 210 ms, holding the end angle.
            RotateAnimation ra = new RotateAnimation(
                    lastAzimuth,
                    azi,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(PERIOD - 40);
            ra.setFillAfter(true);
            ra.setInterpolator(new LinearInterpolator());
            Log.d(TAG, String.format("Rotation set as %f.", azi));
            lastAzimuth = azi;
            return ra;
        }

        private Float fetchAzi(){
            Float retVal = aziVal;
            aziVal = null;
            return -retVal;
        }

        private void fetchValues(SensorEvent event){
            aziVal = event.values[0];
        }

        private boolean isUpdateTime(){
            // True at most once per more than 250 ms; the timer resets only when it fires.
            boolean retVal = SystemClock.uptimeMillis() - lastOccurence > PERIOD;
            if(retVal)
                lastOccurence = SystemClock.uptimeMillis();
            return retVal;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The target is the negated azimuth, normalized: an azimuth of 30 gives a target
            // direction of 330.
            float to = -1*event.values[0];
            mTargetDirection = normalizeDegree(to);
            // Pitch and roll targets are taken raw from values[1] and values[2].
            mTargetPitch = event.values[1];
            mTargetRoll =event.values[2];
            final Float aziVal;

            fetchValues(event);

            if(isUpdateTime()) {
                Log.d(TAG, "Rotation triggered.");

                // The local aziVal is |to|, which equals |values[0]|, so a reading of 30 or -30
                // gives 30.
                if((aziVal = Math.abs(to)) != null)
                {
                    // Called for its update of lastAzimuth, which checkCurrentState then reads.
                    fetchAnim(aziVal);
                    doOnUI(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    checkCurrentState();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    int accuracy = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Direction state is reset each time the view is created; pitch and roll keep their
        // earlier values.
        View rootView = inflater.inflate(R.layout.compass_main_new, container, false);
        mDirection = 0f;
        mTargetDirection = 0f;
        // Held true while the view is set up, then cleared just before the loop is posted.
        mStopDrawing = true;
        compassView = (CompassView) rootView.findViewById(R.id.compass);
        mInterpolator = new AccelerateInterpolator();

        // Built once; after recreation the restored child is found under the same tag.
        if(savedInstanceState == null) {
            taskStateFragment = TaskStateFragment.newInstance(
                    new int[]{R.string.compass_playtask0, R.string.compass_playtask1},
                    new int[]{R.string.compass_challenge0, R.string.compass_challenge1, R.string.compass_challenge2},
                    new int[]{1000, 5000, 5000, 5000},
                    new float[][]{{-10, 10}, {305, 315}, {125, 135}},
                    new int[]{0, 0, 0, 0}
            );
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.framelayout_compass_frag_task, taskStateFragment, "TaskStateFragment");
            transaction.commit();
        } else{
            taskStateFragment = (TaskStateFragment)(getChildFragmentManager().findFragmentByTag("TaskStateFragment"));
        }

        mStopDrawing = false;
        // Starts the 20 ms update loop after a 1 ms delay; compassView is already set, so the
        // first run can draw.
        mHandler.postDelayed(mCompassViewUpdater, 1);
        return rootView;
    }
}
