/*
 * A fragment placed over the spectrum while FFT is off. Checking its box stores true under the
 * host's FFT preference key, then removes this fragment through the fragment manager.
 */
package com.pririvo.physicstoolboxsuite;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

/**
 * Shown over the spectrum when its FFT setting is off: one checkbox that switches it back on.
 */
public class FftSettingsFragment extends Fragment {

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public FftSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fft_settings, container, false);
        CheckBox enabled = view.findViewById(R.id.fft_enabled);
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking does nothing; only the switch to on writes the preference and closes
                // the fragment.
                if (!isChecked) {
                    return;
                }
                Fragment host = getFragmentManager().findFragmentById(R.id.content_frame);
                // The key comes from the fragment in content_frame when it is an AccelFftFragment,
                // and is "fftgforce" otherwise.
                String key = host instanceof AccelFftFragment ? ((AccelFftFragment) host).fftKey : "fftgforce";
                // commit() writes synchronously, so the value is stored before the removal below
                // runs.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(key, true).commit();
                getFragmentManager().beginTransaction().remove(FftSettingsFragment.this).commit();
            }
        });
        return view;
    }
}
