/*
 * Child fragment that walks the user through two message sequences, a play sequence of
 * instructions and a task sequence of timed stages, using Prev/Next buttons and a progress bar.
 * Its parent must be a SensorFragment, which it uses for UI posting, the completion rate and stage
 * and challenge completion. In task mode, callers feed readings to progressUpdate, which adds
 * milliseconds while the reading stays in the stage's range and enables Next once the stage's
 * target time is reached. Passing the last play message switches to task mode, and passing the
 * last task stage tells the parent to continue.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.dallatix.physicstoolboxsuitepro.R;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags.ModeSwitchListener;

public class TaskStateFragment extends Fragment {


    private static final String ARG_PLAY_MSG_STK = "PLAY_MSG_STK";
    private static final String ARG_TASK_MSG_STK = "TASK_MSG_STK";
    private static final String ARG_TARGET_TIMES = "TARGET_TIMES";
    private static final String ARG_TARGET_RANGE_LEN = "TRAGET_RANGE_LEN";
    private static final String ARG_STAGE_PROGRESS = "STAGE_PROGRESS";

    public static final String TAG = "TaskStateFragment";//Log Tag

    private static final String ARG_TARGET_RANGE_BASE = "TARGET_RANGE_BASE";

    /**
     * The message arrays hold string resource IDs. taskMsgStk, targetTimes, targetRange and
     * stageProgress are indexed in parallel by task stage. stageProgressInit keeps the starting
     * values that resets restore.
     */
    int[] playMsgStk, taskMsgStk, targetTimes, stageProgress, stageProgressInit;
    float[][] targetRange;

    private int currentPlayStage = 0, currentTaskStage = 0;
    /**
     * The fragment starts in play mode at the first message of each sequence.
     */
    private boolean isPlay = true;
    private SensorFragment parent;
    private ModeSwitchListener switchListener;
    private ProgressBar completionProgressBar;
    private TextView commTextView;
    private Button prevButton, nextButton;

    public TaskStateFragment() {}

    public static TaskStateFragment newInstance(int[] playStack, int[] taskStack, int[] targetTimes, float[][] targetRange, int[] initProgress) {
        TaskStateFragment fragment = new TaskStateFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARG_PLAY_MSG_STK, playStack);
        args.putIntArray(ARG_TASK_MSG_STK, taskStack);
        args.putIntArray(ARG_TARGET_TIMES, targetTimes);
        args.putInt(ARG_TARGET_RANGE_LEN, targetRange.length);
        // Bundle has no two-dimensional array type, so each {min, max} row goes under its own key
        // (base plus row index), and the row count is stored for onCreate.
        for (int iter = 0; iter < targetRange.length; iter++) {
            args.putFloatArray(ARG_TARGET_RANGE_BASE + iter, targetRange[iter]);
        }
        args.putIntArray(ARG_STAGE_PROGRESS, initProgress);
        fragment.setArguments(args);
        return fragment;
    }

    private void instrUpdate() {
        if (isPlay) {
            prevButton.setText(R.string.all_prev);
            nextButton.setText(R.string.all_next);

            commTextView.setText(playMsgStk[currentPlayStage]);
            parent.doOnUI(new Runnable() {
                @Override
                public void run() {
                    nextButton.setEnabled(true);
                }
            });
        } else {
            prevButton.setText(R.string.all_prev);
            nextButton.setText(R.string.all_next);

            commTextView.setText(taskMsgStk[currentTaskStage]);
            // With a completion rate of 2, stages 0 and 1 are done, so entering either one fills
            // its progress to the target.
            if(currentTaskStage < parent.listener().completionRate()) {//Stages already completed start out full
                stageProgress[currentTaskStage] = targetTimes[currentTaskStage];
            }
            // In task mode, Next stays disabled until the stage's accumulated milliseconds reach
            // its target.
            if(stageProgress[currentTaskStage] < targetTimes[currentTaskStage]) {
                parent.doOnUI(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setEnabled(false);
                    }
                });
            } else {
                parent.doOnUI(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setEnabled(true);
                    }
                });
            }
        }
        // Passing null skips the accumulation branch in progressUpdate.
        progressUpdate(null, 0, false);//refreshes the progress bar only
    }

    private void playBacktrack() {
        // Going back from the first play message closes the hosting activity.
        getActivity().finish();
    }

    private void playComplete() {
        togglePlay();
    }

    private void resetProgress() {
        // Restores the progress given to newInstance, not zero, and does nothing in play mode.
        if(!isPlay) { stageProgress[currentTaskStage] = stageProgressInit[currentTaskStage]; }
    }

    private void setPlay(boolean toPlay) {
        // The listener is told before isPlay changes and receives the old value, so it fires only
        // on a real change.
        if (switchListener != null) {
            triggerSwitchListener(switchListener, toPlay, isPlay);
        }
        isPlay = toPlay;
        instrUpdate();
    }

    private void taskBacktrack() {
        togglePlay();
    }

    private void taskComplete() {
        parent.notifyContinue();
    }

    private void taskStageComplete(int stage) {
        parent.stageComplete(stage);
    }

    private static void triggerSwitchListener(ModeSwitchListener switchListener, boolean togglePlay, boolean isPlayOriginalState) {
        if (togglePlay != isPlayOriginalState) {
            if (togglePlay) {
                switchListener.modeToPlay();
            } else {
                switchListener.modeToTask();
            }
        }
    }

    public boolean isPlayMode() {
        return isPlay;
    }

    public void next() {
        if (isPlay) {
            // The stage index is not advanced past the end: the last play message switches to task
            // mode, and the last task stage hands control to the parent.
            if (currentPlayStage != playMsgStk.length - 1) {
                currentPlayStage++;
            } else {
                playComplete();
            }
        } else {
            if (currentTaskStage != taskMsgStk.length - 1) {
                currentTaskStage++;
            } else {
                taskComplete();
            }
        }
        instrUpdate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            playMsgStk = getArguments().getIntArray(ARG_PLAY_MSG_STK);
            taskMsgStk = getArguments().getIntArray(ARG_TASK_MSG_STK);
            targetTimes = getArguments().getIntArray(ARG_TARGET_TIMES);

            int numberOfLists = getArguments().getInt(ARG_TARGET_RANGE_LEN);
            // The array is sized from the stored count, and each row is then replaced by the
            // stored float array for that index.
            targetRange = new float[getArguments().getInt(ARG_TARGET_RANGE_LEN)][2];
            for (int iter = 0; iter < targetRange.length; iter++) {
                targetRange[iter] = getArguments().getFloatArray(ARG_TARGET_RANGE_BASE + iter);
            }
            stageProgress = getArguments().getIntArray(ARG_STAGE_PROGRESS);
            stageProgressInit = new int[stageProgress.length];
            // A separate copy is kept because stageProgress is changed in place as readings
            // accumulate.
            System.arraycopy(stageProgress, 0, stageProgressInit, 0, stageProgress.length);
        }
        Log.d(TAG, getParentFragment().getClass().getCanonicalName());
        // This fragment has to be added through a SensorFragment's child fragment manager; any
        // other parent is rejected here.
        if (getParentFragment() instanceof SensorFragment) {
            parent = (SensorFragment) getParentFragment();
        } else {
            throw new RuntimeException("Parent fragment must be a SensorFragment.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_task_state, container, false);
        commTextView = (TextView) view.findViewById(R.id.textview_task_frag_comm);
        nextButton = (Button) view.findViewById(R.id.button_task_frag_next);
        prevButton = (Button) view.findViewById(R.id.button_task_frag_prev);
        completionProgressBar = (ProgressBar) view.findViewById(R.id.progressbar_task_frag_progress);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prev();
            }
        });
        // instrUpdate uses the views bound above, so it can only run after they are found.
        instrUpdate();
        return view;
    }

    public void prev() {
        if (isPlay) {
            if (currentPlayStage != 0) {
                currentPlayStage--;
            } else { playBacktrack(); }
        } else {
            if (currentTaskStage != 0) {
                currentTaskStage--;
            } else { taskBacktrack(); }
        }
        instrUpdate();
    }

    public void progressUpdate(Float currentValue, int timestepMS, boolean resettingType) {
        if (isPlay) {
            parent.doOnUI(new Runnable() {
                @Override
                public void run() {
                    nextButton.setEnabled(true);
                }
            });
            // In play mode, the bar is always shown full, with max 1 and progress 1.
            completionProgressBar.setMax(1);
            completionProgressBar.setProgress(1);
        } else {
            completionProgressBar.setMax(targetTimes[currentTaskStage]);
            if (currentValue != null) {
                // Both bounds are inclusive: with range {9.5, 10.1}, a reading of 9.8 with a 100
                // ms step adds 100 to the stage.
                if (!(currentValue >= targetRange[currentTaskStage][0] && currentValue <= targetRange[currentTaskStage][1])) {
                    // For non-resetting stages, an out-of-range reading just adds nothing, and
                    // earlier time is kept.
                    if(resettingType) {
                        resetProgress();//No longer meeting criteria on continuous task, reset
                    }
                } else {
                    stageProgress[currentTaskStage] += timestepMS;
                }
                // With a 3000 ms target and 100 ms steps, the thirtieth in-range reading reaches
                // 3000, enables Next and reports the stage; each later reading at or above the
                // target reports it again.
                if (stageProgress[currentTaskStage] >= targetTimes[currentTaskStage]) {
                    parent.doOnUI(new Runnable() {
                        @Override
                        public void run() {
                            nextButton.setEnabled(true);
                        }
                    });
                    taskStageComplete(currentTaskStage);
                } else {
                    parent.doOnUI(new Runnable() {
                        @Override
                        public void run() {
                            nextButton.setEnabled(false);
                        }
                    });
                }
            }
            completionProgressBar.setProgress(stageProgress[currentTaskStage]);
        }
    }

    public void setModeSwitchListener(ModeSwitchListener switchListener) {
        // Optional: with no listener set, mode switches only update this fragment.
        this.switchListener = switchListener;
    }

    public void togglePlay() {
        setPlay(!isPlay);
    }

}
