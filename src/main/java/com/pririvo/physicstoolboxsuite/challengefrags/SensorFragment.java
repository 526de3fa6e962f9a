/*
 * Base for challenge screens that read device sensors, with subclasses supplying the reader and
 * the receiver hooks. The static newInstance(type, args) reflectively calls a static
 * newInstance(Object[]) found on type.i and then stores the challenge ordinal, which onCreate
 * turns back into challenge. Once the activity is created, the permission names in challenge.h go
 * to the host. permissionsResolved takes the outcome and the SensorManager and, on success, builds
 * the reader and attaches the receiver on the main thread. After that, onResume and onPause attach
 * and detach the receiver only while permissionsGranted holds, and stage and finish events are
 * passed on to the host.
 */
package com.pririvo.physicstoolboxsuite.challengefrags;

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

import com.pririvo.physicstoolboxsuite.ChallengeType;

import java.lang.reflect.InvocationTargetException;

public abstract class SensorFragment extends Fragment {
    private ChallengeType challenge;
    private OnFragmentInteractionListener listener;
    private SensorManager manager;
    /**
     * This flag is set only by permissionsResolved; until it is true, the lifecycle callbacks
     * neither attach nor detach the receiver.
     */
    boolean permissionsGranted = false;

    public SensorFragment() {
    }

    public static SensorFragment newInstance(ChallengeType type, Object... args) {
        SensorFragment out;
        try {
            // The subclass's static newInstance(Object[]) is called with the whole array as its single argument.
            out = (SensorFragment) (type.i).getMethod("newInstance", args.getClass()).invoke(null, new Object[]{args});
        } catch (NoSuchMethodException e) {
            // Each reflective failure is logged and rethrown unchecked, so the factory never
            // returns null.
            e.printStackTrace();
            throw new RuntimeException("If the class doesn't have this method... it's not a child class. In short, if done correctly, this should not happen.");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new RuntimeException("Something happened during the reflected call.");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException("You're not allowed to access this method!");
        }
        // The arguments are set after the subclass factory returns, replacing any Bundle it set,
        // so the base onCreate always finds the challenge ordinal.
        Bundle args_ =  new Bundle();
        args_.putInt("net.dallatix.physicstoolboxplay.CHALLENGE", type.ordinal());
        out.setArguments(args_);
        return out;
    }

    /**
     * This has the same signature as the reflective lookup; a subclass hides it with its own
     * static version, and calling it on this class always throws.
     */
    public static SensorFragment newInstance(Object[] objects) {
        throw new UnsupportedOperationException("Must be called with an extended class.");
    }

    protected abstract void attachReceiver();

    private void requestChallengePermissions() {
        // The challenge must already be set by onCreate, or this dereference fails.
        final String[] req = challenge.h;
        listener.requestPermissions(req);
    }

    protected abstract void detachReceiver();

    protected ChallengeType challenge() {
        return challenge;
    }

    /**
     * Runs r through the host; TaskStateFragment uses it for every change to its next button's
     * enabled state.
     */
    public void doOnUI(Runnable r) {
        listener.doOnUI(r);
    }

    protected OnFragmentInteractionListener listener() {
        return listener;
    }

    protected SensorManager manager() {
        return manager;
    }

    public void notifyContinue() {
        listener.toQuestions();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The permission request runs on a new thread, so the host's requestPermissions is called
        // off the main thread.
        Thread b = new Thread(new Runnable() {
            @Override
            public void run() {
                requestChallengePermissions();
            }
        });
        b.start();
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
        Log.d("SensorFragment", "Inflating layout.");
        View view = inflater.inflate(2131493073, container, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching happens only when permissions were granted, matching the only case in which a
        // receiver was attached.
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
        if (permissionsGranted) {
            attachReceiver();
        }
    }

    /**
     * This may be called from any thread. On failure the host disables everything and nothing is
     * attached. On success the work is posted to the main looper, and makeReader(false) runs
     * before attachReceiver, so the reader exists by the time the receiver is attached.
     */
    public void permissionsResolved(boolean success, SensorManager manager) {
        permissionsGranted = success;
        this.manager = manager;
        if (!permissionsGranted) {
            listener.disableAll();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                makeReader(false);
                attachReceiver();
            }
        });
    }

    protected abstract void makeReader(boolean reinit);

    public void setChallenge(ChallengeType challenge) {
        this.challenge = challenge;
    }

    public void setListener(Context context) {
        listener = (OnFragmentInteractionListener) context;
    }

    /**
     * Stages are zero-based here but one-based for the host: stage 0 is reported as
     * taskComplete(1).
     */
    public void stageComplete(int stage) {
        listener.taskComplete(stage + 1);
    }

    /**
     * The host activity must implement this interface; it runs UI work, requests permissions,
     * registers and unregisters broadcast receivers, and navigates between screens.
     */
    public interface OnFragmentInteractionListener {
        void doOnUI(Runnable r);

        void disableAll();

        void taskComplete(int stage);

        void toQuestions();

        int completionRate();

        void requestPermissions(String[] permNames);

        void setReceiver(BroadcastReceiver receiver, IntentFilter filter);

        void unsetReceiver(BroadcastReceiver receiver);
    }

}
