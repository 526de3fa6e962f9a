/*
 * Child fragment of a SensorFragment that steps the user through two message sequences, play mode
 * and task mode, and gates task stages on measured values. newInstance flattens the message
 * resource ids, per-stage target totals, per-stage [low, high] ranges and earlier progress into
 * the arguments. onCreate restores these and keeps a copy of the starting progress for resets. The
 * next and previous buttons move through the active mode's stages, and stepping past either end
 * switches mode, finishes the activity or has the parent continue to questions. Readings passed to
 * progressUpdate add to the current stage's counter while in range, and the next button is enabled
 * once the stage target is met. Every enabled-state change goes through the parent's doOnUI.
 */
package com.pririvo.physicstoolboxsuite.challengefrags;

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

import com.pririvo.physicstoolboxsuite.R;
import com.pririvo.physicstoolboxsuite.challengefrags.sensorfrags.ModeSwitchListener;

public class TaskStateFragment extends Fragment {

    public static final String TAG = "TaskStateFragment";
    /**
     * Text resource ids shown in play mode, one per play stage and indexed by currentPlayStage;
     * taskMsgStk plays the same role for task stages.
     */
    int[] playMsgStk;
    int[] taskMsgStk;
    /**
     * For each task stage, the progress total needed before next is enabled; it is also the
     * progress bar maximum for that stage.
     */
    int[] targetTimes;
    /**
     * For each task stage, an inclusive [low, high] pair that a reading must fall within to count
     * toward progress.
     */
    float[][] targetRange;
    /**
     * Running in-range total for each task stage, starting from the records given to newInstance.
     */
    int[] stageProgress;
    /**
     * Starting values that resetProgress restores the current stage to.
     */
    int[] stageProgressInit;

    private static final String ARG_PLAY_MSG_STK = "PLAY_MSG_STK";
    private static final String ARG_TASK_MSG_STK = "TASK_MSG_STK";
    private static final String ARG_TARGET_TIMES = "TARGET_TIMES";
    private static final String ARG_TARGET_RANGE_BASE = "TARGET_RANGE_BASE";
    private static final String ARG_TARGET_RANGE_LEN = "TRAGET_RANGE_LEN";
    private static final String ARG_STAGE_PROGRESS = "STAGE_PROGRESS";

    private Button nextButton, prevButton;
    private TextView commTextView;
    private ProgressBar completionProgressBar;
    /**
     * The play and task stage indexes are kept separately, so toggling mode returns to the stage
     * last shown in that mode.
     */
    private int currentPlayStage = 0;
    private int currentTaskStage = 0;
    private boolean isPlay = true;
    private ModeSwitchListener switchListener;
    private SensorFragment parent;

    public TaskStateFragment() {
    }

    /**
     * Refreshes the button labels, the message and the next button for the current mode and stage,
     * then redraws the progress bar without a new reading. In task mode, next is enabled only once
     * the stage counter has reached its target.
     */
    private void instrUpdate() {
        if (isPlay) {
            if (currentPlayStage == 0) {
                prevButton.setText(2131886165);
            } else {
                prevButton.setText(2131886165);
            }
            if (currentPlayStage == playMsgStk.length - 1) {
                nextButton.setText(2131886161);
            } else {
                nextButton.setText(2131886161);
            }
            commTextView.setText(playMsgStk[currentPlayStage]);
            parent.doOnUI(new Runnable() {
                @Override
                public void run() {
                    nextButton.setEnabled(true);
                }
            });
        } else {
            if (currentTaskStage == 0) {
                prevButton.setText(2131886165);
            } else {
                prevButton.setText(2131886165);
            }
            if (currentTaskStage == taskMsgStk.length - 1) {
                nextButton.setText(2131886161);
            } else {
                nextButton.setText(2131886161);
            }
            commTextView.setText(taskMsgStk[currentTaskStage]);
            //If I can reach a task stage beyond what I
            //can see as completed... I have enough work
            //done to justify it.
            if (currentTaskStage < parent.listener().completionRate()) {
                // Example: with completionRate() returning 2, stages 0 and 1 are filled to their
                // targets when shown, so next is enabled for them without new readings.
                stageProgress[currentTaskStage] = targetTimes[currentTaskStage];
            }
            if (stageProgress[currentTaskStage] < targetTimes[currentTaskStage]) {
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
        // A null reading only redraws the bar; no counter changes.
        progressUpdate(null, 0, false);
    }

    /**
     * @param playMessages   The messages to be displayed when in play mode.
     * @param taskMessages   The messages to be displayed when in task mode.
     * @param targetTimes    The amount of time spent in the appropriate range.
     * @param targetRange    The range... for these times to be a part of!
     * @param initialRecords The previous task stage completions.
     * @return A new TaskStateFragment.
     */
    public static TaskStateFragment newInstance(int[] playMessages, int[] taskMessages, int[] targetTimes, float[][] targetRange, int[] initialRecords) {
        TaskStateFragment fragment = new TaskStateFragment();
        Bundle args = new Bundle();
        args.putIntArray(ARG_PLAY_MSG_STK, playMessages);
        args.putIntArray(ARG_TASK_MSG_STK, taskMessages);
        args.putIntArray(ARG_TARGET_TIMES, targetTimes);
        // A 2D array cannot go into a Bundle, so the row count is stored and each row gets its own
        // key. With two rows, those keys are TARGET_RANGE_BASE0 and TARGET_RANGE_BASE1.
        args.putInt(ARG_TARGET_RANGE_LEN, targetRange.length);
        for (int i = 0; i < targetRange.length; i++) {
            args.putFloatArray(ARG_TARGET_RANGE_BASE + i, targetRange[i]);
        }
        args.putIntArray(ARG_STAGE_PROGRESS, initialRecords);
        fragment.setArguments(args);
        return fragment;
    }

    private void playBacktrack() {
        // Backing out of the first play stage closes the whole activity.
        getActivity().finish();
    }

    private void playComplete() {
        togglePlay();
    }

    private void resetProgress() {
        if (!isPlay) {
            // Only task stages have counters. The current stage goes back to its starting value,
            // not to zero: a stage that began at 3 and reached 7 returns to 3.
            stageProgress[currentTaskStage] = stageProgressInit[currentTaskStage];
        }
    }

    private void setPlay(boolean play) {
        // The listener is called before isPlay changes, so the new mode can be compared with the
        // old one and only a real change is reported.
        if (switchListener != null) {
            triggerSwitchListener(switchListener, play, isPlay);
        }
        isPlay = play;
        instrUpdate();
    }

    private void taskBacktrack() {
        togglePlay();
    }

    private void taskComplete() {
        parent.notifyContinue();
    }

    private void taskStageComplete(int stageNum) {
        parent.stageComplete(stageNum);
    }

    private static void triggerSwitchListener(ModeSwitchListener l, boolean newPlay, boolean oldPlay) {
        if (newPlay != oldPlay) {
            if (newPlay) {
                l.modeToPlay();
            } else {
                l.modeToTask();
            }
        }
    }

    public boolean isPlayMode() {
        return isPlay;
    }

    /**
     * At the last play stage, next switches to task mode; at the last task stage, it asks the
     * parent to continue to questions. Neither case changes the stage index. With three play
     * messages, next on stage 2 calls playComplete.
     */
    public void next() {
        if (isPlay) {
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
            // The inner arrays of length 2 are placeholders that the loop replaces with the stored
            // rows.
            targetRange = new float[getArguments().getInt(ARG_TARGET_RANGE_LEN)][2];
            for (int i = 0; i < targetRange.length; i++) {
                targetRange[i] = getArguments().getFloatArray(ARG_TARGET_RANGE_BASE + i);
            }
            stageProgress = getArguments().getIntArray(ARG_STAGE_PROGRESS);
            // The starting values are copied rather than shared, so later gains do not move the
            // reset baseline.
            stageProgressInit = new int[stageProgress.length];
            System.arraycopy(stageProgress, 0, stageProgressInit, 0, stageProgress.length);
        }
        // A parent fragment is required, so this fragment must be added through a SensorFragment's
        // child fragment manager.
        Log.d("TaskStateFragment", getParentFragment().getClass().getCanonicalName());
        if (getParentFragment() instanceof SensorFragment) {
            parent = (SensorFragment) getParentFragment();
        } else {
            throw new RuntimeException("Parent fragment must be a SensorFragment.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(2131493064, container, false);
        commTextView = layout.findViewById(R.id.comm_text);
        nextButton = layout.findViewById(R.id.continue_button);
        prevButton = layout.findViewById(R.id.prev_button);
        completionProgressBar = layout.findViewById(R.id.completion_bar);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                next();
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prev();
            }
        });
        // The first render relies on parent from onCreate and the views found above.
        instrUpdate();
        return layout;
    }

    /**
     * At the first play stage, prev finishes the activity; at the first task stage, it toggles
     * back to play mode.
     */
    public void prev() {
        if (isPlay) {
            if (currentPlayStage != 0) {
                currentPlayStage--;
            } else {
                playBacktrack();
            }
        } else {
            if (currentTaskStage != 0) {
                currentTaskStage--;
            } else {
                taskBacktrack();
            }
        }
        instrUpdate();
    }

    /**
     * In play mode the bar shows full and next is enabled whatever the input. In task mode, a
     * non-null currVal inside the inclusive range adds valueAdd, and one outside triggers a reset
     * only when beCruel is true. Example: range [1.0, 2.0], target 50, progress 48, valueAdd 5 and
     * reading 1.5 give 53, which enables next and reports the stage; a reading of 2.5 with beCruel
     * instead restores the starting value.
     */
    public void progressUpdate(Float currVal, int valueAdd, boolean beCruel) {
        if (isPlay) {
            parent.doOnUI(new Runnable() {
                @Override
                public void run() {
                    nextButton.setEnabled(true);
                }
            });
            completionProgressBar.setMax(1);
            completionProgressBar.setProgress(1);
        } else {
            completionProgressBar.setMax(targetTimes[currentTaskStage]);
            if (currVal != null) {
                if (currVal >= targetRange[currentTaskStage][0] && currVal <= targetRange[currentTaskStage][1]) {
                    stageProgress[currentTaskStage] += valueAdd;
                } else {
                    if (beCruel) {
                        resetProgress();
                    }
                }
                if (stageProgress[currentTaskStage] >= targetTimes[currentTaskStage]) {
                    parent.doOnUI(new Runnable() {
                        @Override
                        public void run() {
                            nextButton.setEnabled(true);
                        }
                    });
                    // This runs on every non-null reading while the counter is at or above the
                    // target, so the same stage can be reported more than once.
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

    /**
     * This is optional; while it is null, mode changes go unreported.
     */
    public void setModeSwitchListener(ModeSwitchListener listener) {
        switchListener = listener;
    }

    /**
     * playComplete and taskBacktrack both switch mode through this method.
     */
    public void togglePlay() {
        setPlay(!isPlay);
    }
}
