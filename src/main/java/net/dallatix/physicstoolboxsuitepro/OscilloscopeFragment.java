/*
 * Shows the live microphone waveform. On resume a MicReader thread delivers 1024-sample blocks,
 * and each block is posted to the UI thread, drawn by the scope view and used to rescale the time
 * ruler to the view's width. Pausing interrupts the thread, so each resume starts a new reader.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/** Oscilloscope: the microphone's waveform, 1024 samples at a time, with a time ruler in ms. */
public class OscilloscopeFragment extends Fragment {
    private ScopeView scope;
    private XScale xscale;
    private Unit unit;
    private Thread thread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oscilloscope, container, false);
        scope = view.findViewById(R.id.scope);
        xscale = view.findViewById(R.id.xscale);
        unit = view.findViewById(R.id.unit);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission no reader starts and thread stays null, so onPause has nothing to
        // stop.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return;
        thread = new Thread(new MicReader(1024, new MicReader.Listener() {
            @Override
            public void onBlock(final short[] block) {
                // onBlock runs on the reader thread, and views may only be touched on the UI
                // thread.
                scope.post(new Runnable() {
                    @Override
                    public void run() {
                        show(block);
                    }
                });
            }
        }));
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void show(short[] block) {
        scope.setSamples(block);
        // The width is 0 before layout, and skipping that case avoids dividing by it.
        if (scope.getWidth() > 0) {
            // XScale counts in units of 5 µs (200 to the ms).
            xscale.unitsPerPixel = 1024f * 200000f / 44100f / scope.getWidth();
            // Example: a view 1024 px wide gives 1024 × 200000 / 44100 / 1024 ≈ 4.54 units per
            // pixel, so the block's 23.2 ms spans the view.
            unit.period = xscale.unitsPerPixel;
            xscale.invalidate();
            unit.invalidate();
        }
    }
}
