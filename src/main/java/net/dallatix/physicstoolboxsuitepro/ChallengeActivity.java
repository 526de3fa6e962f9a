/*
 * Runs one challenge, picked by an intent extra holding a ChallengeType ordinal, and swaps three
 * fragments (sensor tasks, questions, information) in one container. The fragments call back
 * through the listener methods. Progress reads and writes go to the PROGRESS shared preferences
 * through ChallengeType static helpers. Navigation callbacks set the action bar title and call a
 * show method, which creates its fragment on first use and hands it to replaceFragment. Permission
 * requests from the sensor fragment are filtered, checked and, if needed, asked of the user, then
 * reported back through sensorFragment.permissionsResolved.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

import net.dallatix.physicstoolboxsuitepro.challengefrags.InformationDisplayFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.QuestionFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;

public class ChallengeActivity extends AppCompatActivity implements SensorFragment.OnFragmentInteractionListener, QuestionFragment.OnFragmentInteractionListener, InformationDisplayFragment.OnFragmentInteractionListener {

    private static final String TAG = "ChallengeActivity";
    /**
     * Guards replaceFragment so that currentFragment and the transaction built from it are read
     * and updated together.
     */
    private final Object fragmentLock = new Object();
    private SensorFragment sensorFragment;
    private QuestionFragment questionFragment;
    private InformationDisplayFragment informationFragment;
    /**
     * The fragment last placed in view_content, or null after disableAll; replaceFragment compares
     * against it to skip a swap to the same fragment.
     */
    private Fragment currentFragment = null;
    private ChallengeType challengeType;
    private static final String SENSOR_FRAGMENT_TAG = "SEN_FRAG_TAG";
    private static final String QUESTION_FRAGMENT_TAG = "QUS_FRAG_TAG";
    private static final String INFO_FRAGMENT_TAG = "INF_FRAG_TAG";
    /**
     * Request code that onRequestPermissionsResult matches; answers with any other code fall to
     * its empty default branch.
     */
    private static final int sensorPermissionsRequestCode = 1;

    public ChallengeActivity() {
    }

    @Override
    public int completionRate() {
        return ChallengeType.completionLevel(challengeType, getSharedPreferences("net.dallatix.physicstoolboxplay.PROGRESS", MODE_PRIVATE));
    }

    @Override
    public void disableAll() {
        // Passing null makes replaceFragment remove the shown fragment without adding another,
        // before the activity finishes.
        replaceFragment(null, null);
        this.finish();
    }

    @Override
    public void doOnUI(Runnable task) {
        // Fragments hand tasks here so that view work runs on the main thread.
        this.runOnUiThread(task);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge);

        Intent intent = getIntent();
        int selection = intent.getIntExtra("net.dallatix.physicstoolboxplay.CHALLENGE", -1);
        // The extra is used directly as an index into values(), so 0 selects the first declared
        // challenge.
        challengeType = ChallengeType.values()[selection];

        // After recreation the FragmentManager restores fragments by tag, but these fields start
        // out null, so each one is looked up again and given this listener. If more than one is
        // added, the last one checked, information, becomes currentFragment.
        if (savedInstanceState != null) {
            sensorFragment = (SensorFragment) getSupportFragmentManager().findFragmentByTag(SENSOR_FRAGMENT_TAG);
            if (sensorFragment != null) {
                sensorFragment.setListener(this);
                // Only the sensor fragment has its challenge set again here; the question fragment
                // received its challenge through newInstance.
                sensorFragment.setChallenge(challengeType);
                if (sensorFragment.isAdded()) {
                    currentFragment = sensorFragment;
                }
            }
            questionFragment = (QuestionFragment) getSupportFragmentManager().findFragmentByTag(QUESTION_FRAGMENT_TAG);
            if (questionFragment != null) {
                questionFragment.setListener(this);
                if (questionFragment.isAdded()) {
                    currentFragment = questionFragment;
                }
            }
            informationFragment = (InformationDisplayFragment) getSupportFragmentManager().findFragmentByTag(INFO_FRAGMENT_TAG);
            if (informationFragment != null) {
                informationFragment.setListener(this);
                if (informationFragment.isAdded()) {
                    currentFragment = informationFragment;
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case sensorPermissionsRequestCode: {
                // The platform delivers an empty result array when the request was cancelled, so
                // that case is treated as refusal.
                if (grantResults.length > 0) {
                    boolean permitted = true;

                    // A single denial refuses the whole set; for example, two results with the
                    // second denied give false.
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            permitted = false;
                            break;
                        }
                    }

                    if (permitted) {
                        Log.i(TAG, "Permissions requested and satisfied.");

                        sensorFragment.permissionsResolved(true, (SensorManager) getSystemService(SENSOR_SERVICE));
                    } else {
                        sensorFragment.permissionsResolved(false, (SensorManager) getSystemService(SENSOR_SERVICE));
                    }


                } else {
                    Log.i(TAG, "Permissions refused and cannot be satisfied.");
                    sensorFragment.permissionsResolved(false, (SensorManager) getSystemService(SENSOR_SERVICE));
                }
                return;
            }

            default:
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setTitle(challengeType.TITLE_RESOURCE);
        // onStart runs each time the activity becomes visible, so the sensor fragment is shown
        // only when no fragment exists yet; a fragment restored in onCreate keeps its place.
        if (sensorFragment == null && questionFragment == null && informationFragment == null)
            showSensorFragment();
    }

    @Override
    public boolean questionAnswered() {
        return ChallengeType.isQuestionComplete(challengeType, getSharedPreferences("net.dallatix.physicstoolboxplay.PROGRESS", MODE_PRIVATE));
    }

    @Override
    public void questionsComplete() {
        ChallengeType.setQuestionComplete(challengeType, getSharedPreferences("net.dallatix.physicstoolboxplay.PROGRESS", MODE_PRIVATE));
    }

    @Override
    public void requestData() {

        // With no images the two-argument setData is used; otherwise only the first entry of
        // INFO_IMAGES is loaded and passed on.
        if (challengeType.INFO_IMAGES.length == 0) //check if any images needed to display
            informationFragment.setData(challengeType.INFO_ID, challengeType.LINK_TEXT_ID);
        else {
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), challengeType.INFO_IMAGES[0]);
            informationFragment.setData(challengeType.INFO_ID, challengeType.LINK_TEXT_ID, drawable);
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(String[] permission) {
        // An empty list reports success at once, without asking the system.
        if (permission.length == 0) {
            Log.i(TAG, "No permissions. Permissions satisfied.");

            sensorFragment.permissionsResolved(true, (SensorManager) getSystemService(SENSOR_SERVICE));
        } else {
            Set<String> toRequestCheck = new HashSet<>();

            // Only RECORD_AUDIO entries become candidates for a request; any other permission in
            // the list is never requested.
            for (String perm : permission) {
                switch (perm) {
                    case android.Manifest.permission.RECORD_AUDIO:
                        toRequestCheck.add(perm);
                        break;
                }
            }

            Set<String> checkInternal = new HashSet<>();

            // Every permission already granted is removed from the candidates. For example,
            // RECORD_AUDIO and CAMERA with audio already granted leave an empty set.
            for (String perm : permission) {
                if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                    checkInternal.add(perm);
                }
            }
            toRequestCheck.removeAll(checkInternal);

            if (toRequestCheck.size() == 0) {
                Log.i(TAG, "Permissions satisfied.");

                sensorFragment.permissionsResolved(true, (SensorManager) getSystemService(SENSOR_SERVICE));
            }

            // A non-empty set goes to the system request, and its answer arrives in
            // onRequestPermissionsResult under sensorPermissionsRequestCode.
            resolvePermissions(toRequestCheck, sensorPermissionsRequestCode);
        }

    }

    @Override
    public void returnToQuestion() {
        // Does the same as toQuestions: it sets the question title and shows the question
        // fragment.
        getSupportActionBar().setTitle(R.string.challenge_bottombar_question_title);
        showQuestionFragment();
    }

    @Override
    public void returnToTasks() {
        getSupportActionBar().setTitle(challengeType.TITLE_RESOURCE);
        showSensorFragment();
    }

    @Override
    public void setReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // Registration is with the in-process LocalBroadcastManager; each receiver registered here
        // is removed through unsetReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void taskComplete(int taskNumber) {
        ChallengeType.setComplete(challengeType, getSharedPreferences("net.dallatix.physicstoolboxplay.PROGRESS", MODE_PRIVATE), taskNumber);
    }

    @Override
    public void toInfo() {
        getSupportActionBar().setTitle(R.string.challenge_bottombar_info_title);
        showInformationFragment();
    }

    @Override
    public void toQuestions() {
        getSupportActionBar().setTitle(R.string.challenge_bottombar_question_title);
        showQuestionFragment();
    }

    @Override
    public void unsetReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void showInformationFragment() {
        Log.d(TAG, "Priming information display task creation.");

        // The instance is kept in the field and reused, so later calls put back the same fragment
        // object.
        if (informationFragment == null)
            informationFragment = InformationDisplayFragment.newInstance();

        replaceFragment(informationFragment, INFO_FRAGMENT_TAG);

        Log.d(TAG, "Information display task created and shown.");
    }

    private void showQuestionFragment() {
        Log.d(TAG, "Priming question task creation.");
        if (questionFragment == null)
            questionFragment = QuestionFragment.newInstance(challengeType);

        replaceFragment(questionFragment, QUESTION_FRAGMENT_TAG);
        Log.d(TAG, "Question task created and shown.");
    }

    private void showSensorFragment() {
        Log.d(TAG, "Priming sensor task creation.");
        if (sensorFragment == null)
            sensorFragment = SensorFragment.newInstance(challengeType);

        replaceFragment(sensorFragment, SENSOR_FRAGMENT_TAG);
        Log.d(TAG, "SensorReader task created and shown.");

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void resolvePermissions(Set<String> toRequest, int requestCode) {
        if (!toRequest.isEmpty()) {
            // Below M there is no runtime request to make, so any permission still missing is
            // reported as refused.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.i(TAG, "Permissions cannot be satisfied.");

                sensorFragment.permissionsResolved(false, (SensorManager) getSystemService(SENSOR_SERVICE));
            } else {
                // Rationale is queried but not shown.
                for (String perm : toRequest) {
                    if (shouldShowRequestPermissionRationale(perm)) {
                        break;
                    }
                }
                // The set becomes an array for the request, and the user's answer comes back
                // through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, toRequest.toArray(new String[]{}), requestCode);
            }
        } else {
            sensorFragment.permissionsResolved(true, (SensorManager) getSystemService(SENSOR_SERVICE));
        }
    }


    private void replaceFragment(Fragment fragment, String tag) {
        synchronized (fragmentLock) {
            // Asking for the fragment already shown does nothing, so the same fragment is never
            // added twice.
            if (fragment != currentFragment) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // The outgoing fragment is removed rather than destroyed outright; its instance
                // stays in its field, so it can be added again later.
                if (currentFragment != null && currentFragment.isAdded()) {
                    Log.d(TAG, "Removing fragment " + currentFragment + ".");
                    transaction.remove(currentFragment);
                }
                // A fragment that is already added is not added again, because the FragmentManager
                // rejects adding the same fragment twice.
                if (fragment != null && !fragment.isAdded()) {
                    Log.d(TAG, "Inserting fragment " + fragment + ".");
                    transaction.add(R.id.view_content, fragment, tag);
                }

                // currentFragment changes before the commit runs, because commit only schedules
                // the transaction on the main thread.
                currentFragment = fragment;

                Log.d(TAG, "Comitting transaction.");
                transaction.commit();
            }
        }
    }

}
