/*
 * Hosts one challenge, chosen by an integer extra that indexes ChallengeType.values(), and swaps a
 * sensor task, a question list and an information page in one container. The three fragments call
 * back through their listener interfaces to move between screens, to request permissions, and to
 * read and record progress in the private PROGRESS preferences through ChallengeType's static
 * helpers. After recreation the fragments are found again by tag and re-bound to this activity; on
 * start, if none exists, the sensor task is shown first. switchFragment tracks the shown fragment
 * in currentFragment and replaces it under a lock in a single transaction.
 */
package com.pririvo.physicstoolboxsuite;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pririvo.physicstoolboxsuite.challengefrags.InformationDisplayFragment;
import com.pririvo.physicstoolboxsuite.challengefrags.QuestionFragment;
import com.pririvo.physicstoolboxsuite.challengefrags.SensorFragment;

import java.util.HashSet;
import java.util.Set;

public class ChallengeActivity extends AppCompatActivity
        implements SensorFragment.OnFragmentInteractionListener,
            QuestionFragment.OnFragmentInteractionListener,
            InformationDisplayFragment.OnFragmentInteractionListener {

    /**
     * Guards switchFragment so the comparison with currentFragment and its update happen together.
     */
    private final Object lock = new Object();

    private SensorFragment sensorFragment;
    private QuestionFragment questionFragment;
    private InformationDisplayFragment infoFragment;

    private ChallengeType challengeType;

    /**
     * Fragment last placed in the container; null before the first switch and after disableAll.
     * switchFragment compares against it to skip repeated switches.
     */
    private Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_single);

        int challengeNo = getIntent().getIntExtra("net.dallatix.physicstoolboxplay.CHALLENGE",-1);
        // The extra must be a valid ordinal of ChallengeType; the resulting type feeds every
        // fragment and progress helper.
        challengeType = ChallengeType.values()[challengeNo];

        // The fragment manager restores fragments across recreation, so they are looked up by the
        // tags switchFragment uses and handed this new activity instance as listener.
        if (savedInstanceState != null) {

            sensorFragment = (SensorFragment) getSupportFragmentManager().findFragmentByTag("SEN_FRAG_TAG");
            if (sensorFragment != null) {
                sensorFragment.setListener(this);
                // Only the sensor fragment is given the challenge type again here.
                sensorFragment.setChallenge(challengeType);
                // If several restored fragments are added, the last one checked becomes current,
                // in the order sensor, question, info.
                if (sensorFragment.isAdded())
                    currentFragment = sensorFragment;
            }

            questionFragment = (QuestionFragment) getSupportFragmentManager().findFragmentByTag("QUS_FRAG_TAG");
            if (questionFragment != null) {
                questionFragment.setListener(this);
                if (questionFragment.isAdded())
                    currentFragment = questionFragment;
            }

            infoFragment = (InformationDisplayFragment) getSupportFragmentManager().findFragmentByTag("INF_FRAG_TAG");
            if (infoFragment != null) {
                infoFragment.setListener(this);
                if (infoFragment.isAdded())
                    currentFragment = infoFragment;
            }

        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        this.getSupportActionBar().A(challengeType.titleResId);

        // All three null means nothing was restored, so the sensor task is the first screen;
        // otherwise the restored one stays.
        if (sensorFragment == null && questionFragment == null && infoFragment == null)
            showSensorFragment();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request code 1 is the only one this activity sends. A single denial, or an empty grant
        // array, reports failure; every outcome goes to the sensor fragment with the sensor
        // manager.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        sensorFragment.permissionsResolved(false, (SensorManager) getSystemService(Context.SENSOR_SERVICE));
                        return;
                    }
                }
                Log.i("ChallengeActivity", "Permissions requested and satisfied.");
                sensorFragment.permissionsResolved(true, (SensorManager) getSystemService(Context.SENSOR_SERVICE));
            } else {
                Log.i("ChallengeActivity", "Permissions refused and cannot be satisfied.");
                sensorFragment.permissionsResolved(false, (SensorManager) getSystemService(Context.SENSOR_SERVICE));
            }
        }
    }

    /**
     * Sends the system permission request with the given code, answered in
     * onRequestPermissionsResult; an empty set reports success at once instead.
     */
    private void requestMissingPermissions(Set<String> perms, int code) {
        if(perms.isEmpty()) {
            sensorFragment.permissionsResolved(true, (SensorManager)getSystemService(Context.SENSOR_SERVICE));
            return;
        }

        for(String perm : perms)
            if(shouldShowRequestPermissionRationale(perm)) {
                //Permission already requested and denied once.
                break;
            }

        ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), code);
    }

    @Override
    public void requestPermissions(String[] permissions) {
        if (permissions.length == 0) {
            Log.i("ChallengeActivity", "No permissions. Permissions satisfied.");
            sensorFragment.permissionsResolved(true, (SensorManager)getSystemService(Context.SENSOR_SERVICE));
            return;
        }

        Set<String> permissionsToRequest = new HashSet<>();
        for (String permission : permissions) {
            switch (permission) {
                case Manifest.permission.RECORD_AUDIO: {
                    permissionsToRequest.add(permission);
                    break;
                }
            }
        }

        //Collect the permissions that have already been granted
        Set<String> alreadyGranted = new HashSet<>();
        // Checks every name passed in, including ones the switch dropped; removing those from the
        // set changes nothing.
        for(String perm : permissions)
            if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED)
                alreadyGranted.add(perm);

        //Remove from the set of permissions to be requested any that have already been granted
        permissionsToRequest.removeAll(alreadyGranted);

        if (permissionsToRequest.size() == 0) {
            Log.i("ChallengeActivity", "Permissions satisfied.");
            sensorFragment.permissionsResolved(true, (SensorManager)getSystemService(Context.SENSOR_SERVICE));
            return;
        }

        requestMissingPermissions(permissionsToRequest, 1);
    }

    @Override
    public int completionRate() {
        // Progress lives in the private PROGRESS preferences file, the same file the marking
        // callbacks below write through ChallengeType.
        return ChallengeType.getCompletionRate(challengeType,getSharedPreferences( "net.dallatix.physicstoolboxplay.PROGRESS", MODE_PRIVATE ));
    }

    @Override
    public boolean questionAnswered() {
        return ChallengeType.isQuestionAnswered(challengeType,getSharedPreferences( "net.dallatix.physicstoolboxplay.PROGRESS", MODE_PRIVATE ));
    }

    @Override
    public void requestData() {
        // Without images the info page gets text only; otherwise only the first image resource is
        // loaded as a drawable and passed along.
        if (challengeType.imageResIds.length == 0) {
            // infoFragment must already exist, as it does once showInfoFragment has run.
            infoFragment.setData(challengeType.infoContent, challengeType.infoDetail);
        } else {
            Drawable d = ContextCompat.getDrawable(getApplicationContext(), challengeType.imageResIds[0]);
            infoFragment.setData(challengeType.infoContent, challengeType.infoDetail, d);
        }
    }

    @Override
    public void returnToTasks() {
        // Each navigation callback hands the support action bar the string resource for the target
        // screen, then switches fragments.
        getSupportActionBar().A(challengeType.titleResId);
        showSensorFragment();
    }

    @Override
    public void returnToQuestion() {
        getSupportActionBar().A(R.string.questions);

        showQuestionFragment();
    }

    @Override
    public void toInfo() {
        getSupportActionBar().A(R.string.information);

        showInfoFragment();
    }

    @Override
    public void toQuestions() {
        getSupportActionBar().A(R.string.questions);
        showQuestionFragment();
    }

    @Override
    public void disableAll() {
        // Passing null takes out the shown fragment and leaves currentFragment null before the
        // activity closes.
        switchFragment(null, null);
        finish();
    }

    @Override
    public void taskComplete(int reward) {
        // reward is forwarded unchanged to ChallengeType.markTaskComplete along with the progress
        // preferences.
        ChallengeType.markTaskComplete(challengeType, getSharedPreferences( "net.dallatix.physicstoolboxplay.PROGRESS", MODE_PRIVATE ), reward);
    }

    @Override
    public void questionsComplete() {
        ChallengeType.markQuestionsComplete(challengeType, getSharedPreferences( "net.dallatix.physicstoolboxplay.PROGRESS", MODE_PRIVATE ));
    }

    @Override
    public void setReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Receivers go through the local broadcaster, so a fragment must pass the same receiver
        // object to unsetReceiver to remove it.
        broadcast.LocalBroadcaster.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void unsetReceiver(BroadcastReceiver receiver) {
        broadcast.LocalBroadcaster.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void doOnUI(Runnable runnable) {
        // Lets fragments post work from other threads; runOnUiThread runs the task at once when
        // already on the main thread.
        runOnUiThread(runnable);
    }

    private void showInfoFragment() {
        Log.d("ChallengeActivity", "Priming information display task creation.");
        // Each fragment is created once and the same instance is reused on later visits.
        if (infoFragment == null) {
            infoFragment = InformationDisplayFragment.newInstance();
        }
        switchFragment(infoFragment, "INF_FRAG_TAG");
        Log.d("ChallengeActivity", "Information display task created and shown.");

    }

    private void showQuestionFragment() {
        Log.d("ChallengeActivity", "Priming question task creation.");
        if (questionFragment == null)
            questionFragment = QuestionFragment.newInstance(challengeType);

        switchFragment(questionFragment, "QUS_FRAG_TAG");

        Log.d("ChallengeActivity", "Question task created and shown.");

    }

    private void showSensorFragment() {
        Log.d("ChallengeActivity", "Priming sensor task creation.");
        if (sensorFragment == null)
            sensorFragment = SensorFragment.newInstance(challengeType);

        switchFragment(sensorFragment, "SEN_FRAG_TAG");

        Log.d("ChallengeActivity", "SensorReader task created and shown.");

    }

    /**
     * Does nothing when newFragment is already current. Otherwise, in one transaction, the old
     * fragment (logged as removed) is handled only if attached, and the new one (logged as
     * inserted into challenge_fragment with its tag) only if not yet attached.
     */
    private void switchFragment(Fragment newFragment, String tag) {
        synchronized (lock) {
            if (newFragment != currentFragment) {
                FragmentTransaction trans = getSupportFragmentManager().l();

                if (currentFragment != null && currentFragment.isAdded()) {
                    Log.d("ChallengeActivity", "Removing fragment " + currentFragment + ".");
                    trans.p(currentFragment);
                }

                if (newFragment != null && !newFragment.isAdded()) {
                    Log.d("ChallengeActivity", "Inserting fragment " + newFragment + ".");
                    trans.b(R.id.challenge_fragment, newFragment, tag);
                }

                // Updated even when the new fragment was already attached and so not inserted,
                // keeping it equal to what the caller asked to show.
                currentFragment = newFragment;
                Log.d("ChallengeActivity", "Comitting transaction.");
                trans.h();
            }
        }
    }

}
