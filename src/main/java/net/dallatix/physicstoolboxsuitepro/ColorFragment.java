/*
 * Inflates the layout and ties the three bars to one listener that repaints the colour view
 * whenever any bar moves.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

/** Colour generator: the whole screen in the colour mixed from three red, green and blue bars. */
public class ColorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color, container, false);
        final View colorView = view.findViewById(R.id.color_view);
        final SeekBar red = view.findViewById(R.id.red_seekbar);
        final SeekBar green = view.findViewById(R.id.green_seekbar);
        final SeekBar blue = view.findViewById(R.id.blue_seekbar);
        // One listener serves all three bars and reads every bar's current progress, so moving any
        // bar recomputes the whole colour. Each progress value is passed straight to Color.rgb as
        // that channel. The colour view keeps its layout colour until a bar first changes.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                colorView.setBackgroundColor(Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        red.setOnSeekBarChangeListener(listener);
        green.setOnSeekBarChangeListener(listener);
        blue.setOnSeekBarChangeListener(listener);
        return view;
    }
}
