/*
 * Shows one multiple-choice question for a ChallengeType passed as its ordinal in the arguments,
 * building one button per answer at runtime. Choosing the index in CORRECT_ANSWER_INDEX[0]
 * disables the buttons, shows the correct reply and calls questionsComplete on the host. Any other
 * choice shows the incorrect reply and leaves the buttons active. Only index 0 of the type's
 * question arrays is read. The host must implement OnFragmentInteractionListener, which onAttach
 * enforces.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import net.dallatix.physicstoolboxsuitepro.ChallengeType;
import net.dallatix.physicstoolboxsuitepro.R;

public class QuestionFragment extends Fragment {

    private Button[] answerItems;
    private LinearLayout answersSpread;
    private TextView replyTextView;

    private ChallengeType type;
    private OnFragmentInteractionListener listener;

    private Thread hintThread = new Thread(new Runnable() {
        @Override
        public void run() {

        }
    });

    public QuestionFragment(){}

    public static QuestionFragment newInstance(ChallengeType type){
        QuestionFragment frag = new QuestionFragment();

        Bundle args = new Bundle();
        // The ordinal is mapped back through values() in onCreate, so it depends on
        // ChallengeType's declaration order.
        args.putInt("net.dallatix.physicstoolboxplay.CHALLENGE",type.ordinal());
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof OnFragmentInteractionListener){
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            // Without arguments, type stays null and onCreateView throws on type, so instances
            // must come from newInstance.
            type = ChallengeType.values()[getArguments().getInt("net.dallatix.physicstoolboxplay.CHALLENGE")];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_question, container, false);

        answersSpread = v.findViewById(R.id.linearlayout_q_frag_answer);
        replyTextView = v.findViewById(R.id.q_frag_reply);

        TextView t = v.findViewById(R.id.q_frag_question);
        t.setText(type.QUESTION_ID[0]);

        v.findViewById(R.id.button_q_frag_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.returnToTasks();
            }
        });

        v.findViewById(R.id.q_frag_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submit moves to the information screen whatever answer is selected.
                listener.toInfo();
            }
        });

        // Parallel to the answer ids, so checkAnswer can index a button by answer position.
        answerItems = new Button[type.QUESTION_ANSWER_IDS[0].length];
        for(int i = 0; i < type.QUESTION_ANSWER_IDS[0].length; i++){
            // The listener needs an effectively final copy of the loop index.
            final int finalI = i;

            Button newAnswerItem = new Button(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0,0,0,10);
            newAnswerItem.setLayoutParams(layoutParams);

            newAnswerItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkAnswer(finalI);
                }
            });

            // With no transformation method, the answer text shows in the case it was written, not
            // the button default.
            newAnswerItem.setTransformationMethod(null);
            newAnswerItem.setText(type.QUESTION_ANSWER_IDS[0][i]);
            newAnswerItem.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.challenge_menulist_item_selection_button_background));

            answersSpread.addView(newAnswerItem);
            answerItems[i] = newAnswerItem;
        }

        // When the host reports the question as already answered, replaying the correct answer
        // restores the solved look; it also calls questionsComplete again.
        if(listener.questionAnswered()){
            checkAnswer(type.CORRECT_ANSWER_INDEX[0]);
        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
    }

    /**
     * position is an index into answerItems; a correct pick locks all buttons by disabling them
     * and removing their listeners.
     */
    private void checkAnswer(int position){
        boolean correct = (position == type.CORRECT_ANSWER_INDEX[0]);
        if(correct){
            for(Button b:answerItems){
                b.setEnabled(false);
                b.setOnClickListener(null);
            }
            // Only the correct button is re-enabled so it stands out, but it keeps no click
            // listener.
            answerItems[type.CORRECT_ANSWER_INDEX[0]].setEnabled(true);
            replyTextView.setText(R.string.ques_correct_reply);
            listener.questionsComplete();
        } else {
            replyTextView.setText(R.string.ques_incorrect_reply);
        }
    }

    /**
     * Assigns the listener without the onAttach check; the cast throws ClassCastException if
     * context does not implement the interface.
     */
    public void setListener(Context context){
        listener = (OnFragmentInteractionListener) context;
    }

    public interface OnFragmentInteractionListener{
        void toInfo();
        void returnToTasks();
        void questionsComplete();
        boolean questionAnswered();
    }
}
