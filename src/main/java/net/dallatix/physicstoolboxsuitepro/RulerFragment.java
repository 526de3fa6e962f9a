/*
 * Shows a ruler view and a button that flips its unit between centimetres and inches, redrawing
 * the ruler after each change.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** Ruler: the on-screen scale with two markers, and a button that switches between cm and inch. */
public class RulerFragment extends Fragment {
    /**
     * Kept on the fragment rather than the view and starts at CM; each click flips it, so the two
     * values alternate.
     */
    private RulerViewNew.RulerType rulerType = RulerViewNew.RulerType.CM;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ruler, container, false);
        final RulerViewNew ruler = view.findViewById(R.id.ruler_view);
        view.findViewById(R.id.ruler_unit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rulerType = rulerType == RulerViewNew.RulerType.CM ? RulerViewNew.RulerType.INCH : RulerViewNew.RulerType.CM;
                ruler.setRulerType(rulerType);
                ruler.invalidate();
            }
        });
        return view;
    }
}
