/*
 * Base class for challenge screens that read a sensor. The static factory builds the concrete
 * subclass by reflection and stores the challenge's ordinal, which onCreate turns back into a
 * ChallengeType. The host activity must implement OnFragmentInteractionListener. Once the activity
 * is created, the fragment asks the host for the challenge's dangerous permissions, and the host
 * answers through permissionsResolved with the result and a SensorManager. If granted, the
 * subclass builds its reader and attaches its receiver, and onResume/onPause then reattach and
 * detach it; if refused, the host is told to disable everything.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.dallatix.physicstoolboxsuitepro.ChallengeType;
import net.dallatix.physicstoolboxsuitepro.R;

public abstract class SensorFragment extends Fragment {

    boolean permissionsGranted = false;
    private ChallengeType challenge;
    private OnFragmentInteractionListener listener;
    private SensorManager manager;

    public SensorFragment() {// public constructor
    }

    public static SensorFragment newInstance(ChallengeType type, Object... args) {
        //Looks up the newInstance(Object[]) method of the challenge's fragment class and
        //calls it, so each subclass builds itself without being coded for explicitly here.
        SensorFragment sensorFragment;
        try {
            // args.getClass() is Object[].class, so the target must be a public static
            // newInstance(Object[]); getMethod also finds the inherited one below, whose exception
            // then arrives here wrapped as InvocationTargetException.
            Method method = type.FRAG_CLASS.getMethod("newInstance", args.getClass());
            // The array is wrapped in another Object[] so invoke passes it as the single parameter
            // instead of spreading its elements as separate arguments.
            sensorFragment = (SensorFragment) method.invoke(null, new Object[]{args});
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            // Every reflection failure is rethrown unchecked, so the code below always has a
            // non-null fragment.
            throw new RuntimeException("If the class doesn't have this method... it's not a child class. In short, if done correctly, this should not happen.");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new RuntimeException("Something happened during the reflected call.");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException("You're not allowed to access this method!");
        }

        Bundle arguments = new Bundle();
        // Only the ordinal is stored, so onCreate's lookup depends on ChallengeType keeping the
        // same declaration order.
        arguments.putInt("net.dallatix.physicstoolboxplay.CHALLENGE", type.ordinal());
        sensorFragment.setArguments(arguments);

        return sensorFragment;
    }

    public static SensorFragment newInstance(Object[] args) {
        throw new UnsupportedOperationException("Must be called with an extended class.");
    }

    private void requestChallengePermissions() {
        // Depends on listener having been set by onAttach or setListener; the host replies later
        // through permissionsResolved.
        listener.requestPermissions(challenge.DANGEROUS_PERMISSIONS);
    }

    protected abstract void attachReceiver();

    protected ChallengeType challenge() {
        return challenge;
    }

    protected abstract void detachReceiver();

    public void doOnUI(Runnable action) {
        listener.doOnUI(action);
    }

    protected OnFragmentInteractionListener listener() {
        return listener;
    }

    protected abstract void makeReader(boolean logging);

    protected SensorManager manager() {
        return manager;
    }

    public void notifyContinue() {
        listener.toQuestions();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The permission request runs on a new thread rather than inside the lifecycle callback.
        Thread prompt = new Thread(new Runnable() {
            @Override
            public void run() {
                requestChallengePermissions();
            }
        });
        prompt.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            setChallenge(ChallengeType.values()[getArguments().getInt("net.dallatix.physicstoolboxplay.CHALLENGE")]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("SensorFragment", "Inflating layout.");
        return inflater.inflate(R.layout.fragment_unsupported_challenge, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Receivers are attached in onResume and detached in onPause, both only while permissions
        // are granted.
        if (permissionsGranted) {
            detachReceiver();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // permissionsGranted stays false until permissionsResolved runs, so a resume before then
        // attaches nothing; the first attach happens in the runnable posted there.
        if (permissionsGranted) {
            attachReceiver();
        }
    }

    public void permissionsResolved(boolean granted, SensorManager runningManager) {
        permissionsGranted = granted;
        manager = runningManager;

        if (!permissionsGranted) {
            listener.disableAll();
        } else {
            // Posting to the main looper runs makeReader and attachReceiver on the UI thread
            // whatever thread the host answers on; the reader is built with logging off.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    makeReader(false);
                    attachReceiver();
                }
            });
        }
    }

    public void setChallenge(ChallengeType type) {
        challenge = type;
    }

    public void setListener(Context context) {
        // Unchecked cast: a context that is not a listener throws ClassCastException here instead
        // of the message onAttach gives.
        listener = (OnFragmentInteractionListener) context;
    }

    public void stageComplete(int currentStage) {
        // Converts the zero-based stage index into a count of completed stages: finishing stage 0
        // reports 1. TaskStateFragment compares against this count through completionRate.
        listener.taskComplete(currentStage + 1);
    }

    public interface OnFragmentInteractionListener {
        public int completionRate();

        public void disableAll();

        public void doOnUI(Runnable action);

        public void requestPermissions(final String[] permissions);

        public void setReceiver(BroadcastReceiver receiver, IntentFilter filter);

        public void unsetReceiver(BroadcastReceiver receiver);

        public void taskComplete(int newRate);

        public void toQuestions();
    }
}
