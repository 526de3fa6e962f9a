/*
 * Shows a multiple-choice question for a challenge. newInstance stores the ChallengeType ordinal
 * in the arguments, and onCreate turns it back into type. onCreateView builds one button per entry
 * of type.o[0] and routes the done and info controls to the host through
 * OnFragmentInteractionListener. An answer click goes to checkAnswer, which compares the index
 * with type.p[0]: a match locks the answers and reports completion, and anything else only changes
 * the reply text.
 */
package com.pririvo.physicstoolboxsuite.challengefrags;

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

import com.pririvo.physicstoolboxsuite.ChallengeType;
import com.pririvo.physicstoolboxsuite.R;

public class QuestionFragment extends Fragment {

    private ChallengeType type;
    private OnFragmentInteractionListener mListener;
    private LinearLayout answersSpread;
    private Button[] answerItems;
    private TextView replyTextView;
    public QuestionFragment() {
        //Nothing to do
    }

    /**
     * Only the enum ordinal goes into the Bundle, so onCreate can rebuild the ChallengeType after
     * recreation; the value depends on the declaration order of ChallengeType constants.
     */
    public static QuestionFragment newInstance(ChallengeType type) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt("net.dallatix.physicstoolboxplay.CHALLENGE", type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is required, because click handlers and onCreateView dereference mListener,
        // so a host that does not implement it fails here at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If there are no arguments, type stays null and onCreateView fails when it reads
            // type.n.
            type = ChallengeType.values()[getArguments().getInt("net.dallatix.physicstoolboxplay.CHALLENGE")];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131493048, container, false);
        answersSpread = view.findViewById(R.id.answers_grid);
        replyTextView = view.findViewById(R.id.unit_chosen);
        ((TextView) view.findViewById(R.id.qa_question)).setText(type.n[0]);
        view.findViewById(R.id.qa_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.returnToTasks();
            }
        });
        view.findViewById(R.id.src_resources).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.toInfo();
            }
        });
        // Button i shows option i of type.o[0], so a button's position is the answer index that
        // checkAnswer compares against type.p[0].
        answerItems = new Button[type.o[0].length];
        for (int i = 0; i < type.o[0].length; i++) {
            Button b = new Button(getContext());
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setMargins(0, 0, 0, 10);
            b.setLayoutParams(ll);
            // The anonymous listener cannot capture the changing loop variable, so each pass takes
            // its own final copy.
            final int i_ = i;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkAnswer(i_);
                }
            });
            // Clearing the transformation method shows the option text as given instead of the
            // button's default all-caps rendering.
            b.setTransformationMethod(null);
            b.setText(type.o[0][i]);
            b.setBackground(ContextCompat.getDrawable(getContext(), 2131230866));
            answersSpread.addView(b);
            answerItems[i] = b;
        }
        // An already answered question is shown in its solved state.
        if (mListener.questionAnswered()){
            // Passing the correct index replays the success path, so the buttons are locked again
            // and questionsComplete is called again.
            checkAnswer(type.p[0]);
        }
        return view;
    }

    /**
     * Example: with p[0] = 2, a click on button 2 disables every button and then re-enables button
     * 2 so it alone looks active, while a click on button 0 only sets the other reply text and
     * leaves all answers clickable.
     */
    private void checkAnswer(int i) {
        if (i == type.p[0]) {
            for (Button b : answerItems) {
                b.setEnabled(false);
                // Listeners are removed as well as buttons disabled, so re-enabling the correct
                // button below does not make it clickable again.
                b.setOnClickListener(null);

            }
            answerItems[type.p[0]].setEnabled(true);
            replyTextView.setText(2131886946);
            mListener.questionsComplete();
        } else {
            replyTextView.setText(2131886947);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached host from being reached; setListener can
        // assign a listener again.
        mListener = null;
    }

    /**
     * This is an unchecked cast, so a context without the interface throws ClassCastException here
     * instead of the message from onAttach.
     */
    public void setListener(Context context) {
        mListener = (OnFragmentInteractionListener) context;
    }

    public interface OnFragmentInteractionListener {
        void returnToTasks();

        void questionsComplete();

        void toInfo();

        boolean questionAnswered();
    }
}
