/*
 * Shows an information page with a text block, a line of clickable links, an image, and two
 * buttons. One button returns to the question; the other finishes the hosting activity. The host
 * must implement OnFragmentInteractionListener, which onAttach enforces, and onActivityCreated
 * calls requestData so the host can supply content. setData may run before or after the views
 * exist, because its values are kept in fields and pushed to the views once they are inflated.
 */
package net.dallatix.physicstoolboxsuitepro.challengefrags;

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

import net.dallatix.physicstoolboxsuitepro.R;

public class InformationDisplayFragment extends Fragment {

    private TextView text;
    private TextView posttext;
    private ImageView image;
    /**
     * String resource ids, null until setData supplies them.
     */
    private Integer textData;
    private Integer linkTextData;
    private Drawable imageData;
    private OnFragmentInteractionListener listener;

    public InformationDisplayFragment(){}

    public static InformationDisplayFragment newInstance(){
        return new InformationDisplayFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // listener was assigned in onAttach, which runs before this callback.
        listener.requestData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof InformationDisplayFragment.OnFragmentInteractionListener){
            listener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time so a host without the listener never reaches the button
            // handlers.
            throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_information_display, container, false);

        image = v.findViewById(R.id.imageview_info_frag_career_image);
        text = v.findViewById(R.id.textview_info_frag_text_info);
        posttext = v.findViewById(R.id.textview_info_frag_img_link);
        // LinkMovementMethod makes link spans in the text tappable.
        posttext.setMovementMethod(LinkMovementMethod.getInstance());
        // Called with no arguments, so data.length is 0 and only values cached by earlier setData
        // calls are applied.
        setData();

        v.findViewById(R.id.button_info_frag_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.returnToQuestion();
            }
        });

        v.findViewById(R.id.button_info_frag_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the whole hosting activity rather than going back a step.
                getActivity().finish();
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener=null;
    }

    /**
     * Arguments are positional: data[0] text id (Integer), data[1] link text id (Integer), data[2]
     * Drawable. Fewer arguments leave later fields unchanged, so setData(id) replaces only the
     * text. An argument of the wrong type throws ClassCastException.
     */
    public void setData(Object ...data){
        if(data.length >= 1){
            textData = (Integer) data[0];
        }
        if(data.length >= 2){
            linkTextData = (Integer) data[1];
        }
        if(data.length >= 3) {
            imageData = (Drawable) data[2];
        }
        // text is non-null only after onCreateView has found it, and posttext and image are found
        // in the same pass, so all three views are ready together.
        if(text != null){
            if(textData != null)text.setText(textData);
            if(linkTextData != null)posttext.setText(linkTextData);
            if(imageData != null)image.setImageDrawable(imageData);
        }
    }

    /**
     * Assigns the listener without the onAttach check; the cast throws ClassCastException if
     * context does not implement the interface.
     */
    public void setListener(Context context){
        listener = (InformationDisplayFragment.OnFragmentInteractionListener) context;
    }

    public interface OnFragmentInteractionListener{
        void returnToQuestion();
        void requestData();
    }
}
