/*
 * Shows one screen of explanatory content (a main text, a second text whose links can be tapped,
 * and an image) with buttons to return to the question or leave. The host activity must implement
 * OnFragmentInteractionListener: onAttach takes it as the listener, and onActivityCreated asks it
 * for content through requestData. setData caches whatever it is given and pushes it to the views
 * only once onCreateView has inflated them. onCreateView then calls setData with no arguments so
 * that values cached earlier are shown.
 */
package com.pririvo.physicstoolboxsuite.challengefrags;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pririvo.physicstoolboxsuite.R;

public class InformationDisplayFragment extends Fragment {

    /**
     * Callbacks the host provides: requestData is called once the activity is created, and
     * returnToQuestion is called when the return button is pressed.
     */
    public interface OnFragmentInteractionListener {
        public void requestData();
        public void returnToQuestion();
    }

    //UI components
    private TextView text;
    private TextView posttext;
    private ImageView image;

    //desired state variables
    private Integer textData;
    /**
     * Resource id passed to posttext.setText; like textData, it stays null until setData is given
     * at least that many arguments.
     */
    private Integer linkTextData;
    /**
     * Set by the third setData argument; null leaves the ImageView as the layout defines it.
     */
    private Drawable imageData;

    /**
     * Non-null only between onAttach (or setListener) and onDetach.
     */
    private OnFragmentInteractionListener listener;
    public InformationDisplayFragment() {

    }

    public static InformationDisplayFragment newInstance() {
        InformationDisplayFragment fragment = new InformationDisplayFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The listener was set in onAttach, which runs before this, so the host is asked for data
        // here even if the views were already filled from cached values.
        listener.requestData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callbacks fails at attach time rather than later on
        // the first button press.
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

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_chal_information_display, container, false);

        image = (ImageView) v.findViewById(R.id.challengeInformationImage);
        text = (TextView) v.findViewById(R.id.challengeInformationText);
        posttext = (TextView) v.findViewById(R.id.challengeInformationPostText);
        // Without a movement method, links in the post text would be drawn but would not respond
        // to taps.
        posttext.setMovementMethod(LinkMovementMethod.getInstance());

        // Calling setData with no arguments changes no cached field and only applies the cached
        // values to the freshly inflated views.
        setData();

        v.findViewById(R.id.contextualInformationReturnButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.returnToQuestion();
            }
        });

        v.findViewById(R.id.contextualInformationQuitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quit ends the whole host activity, not only this fragment.
                getActivity().finish();
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener avoids holding a detached activity; a button press after this
        // would throw a NullPointerException.
        listener = null;
    }

    /**
     * Arguments are positional: [0] is an Integer string resource id for the main text, [1] is an
     * Integer resource id for the post text, and [2] is a Drawable. Passing fewer arguments keeps
     * the earlier cached values for the rest. Passing a wrong type throws ClassCastException.
     */
    public void setData(Object... data) {

        if (data.length >= 1) {
            textData = (Integer) data[0];
        }
        if (data.length >= 2) {
            linkTextData = (Integer) data[1];
        }
        if (data.length >= 3) {
            imageData = (Drawable) data[2];
        }

        // Only text is checked, because posttext and image are assigned in the same onCreateView
        // pass. Before that pass the values are only cached.
        if(text != null){
            if(textData != null) {
                // A null entry never clears a view; it only leaves the previous content in place.
                text.setText(textData);
            }
            if(linkTextData != null) {
                posttext.setText(linkTextData);
            }
            if(imageData != null) {
                image.setImageDrawable(imageData);
            }
        }

    }

    /**
     * The cast throws ClassCastException for a context that does not implement the interface, not
     * the descriptive error that onAttach gives.
     */
    public void setListener(Context context) {
        listener = (OnFragmentInteractionListener) context;
    }
}
