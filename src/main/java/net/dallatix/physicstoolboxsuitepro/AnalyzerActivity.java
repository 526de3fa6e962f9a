/*
 * Reads microphone blocks through MicReader on a background thread while resumed, runs each
 * 4096-sample block through FastFourier, and posts the magnitudes to one of two views. The intent
 * fixes the mode once in onCreate, which hides the other view. The spectrum also receives the
 * strongest non-zero bin as a frequency, and the spectrogram receives the settings read in
 * onResume.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pririvo.physicstoolboxsuite.Complex;
import com.pririvo.physicstoolboxsuite.FastFourier;

/**
 * Spectrum analyzer and spectrogram of the microphone, 4096-sample FFT frames. The intent's extra key
 * "spectrogram" picks the spectrogram, any other the spectrum.
 */
public class AnalyzerActivity extends AppCompatActivity implements MicReader.Listener {
    private static final int BLOCK = 4096;

    private boolean spectrogramMode;
    private Spectrum spectrum;
    private Spectrogram spectrogram;
    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyzer);
        spectrum = findViewById(R.id.spectrum);
        spectrogram = findViewById(R.id.spectrogram);
        // Only the extra's presence counts; its value is never read.
        spectrogramMode = getIntent().hasExtra("spectrogram");
        (spectrogramMode ? spectrum : spectrogram).setVisibility(View.GONE);
        setTitle(spectrogramMode ? R.string.analyzer_title_spectrogram : R.string.analyzer_title_spectrum);
        // Permission is asked only on a fresh start, so a recreated activity does not prompt
        // again. When the dialog closes, onResume runs again and starts the reader if permission
        // was granted.
        if (savedInstanceState == null && !recordGranted()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    private boolean recordGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (spectrogramMode) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            // The value passed is 10000 when "ten_spectrogram" is set, else 8000 for
            // "eight_spectrogram", else 6000.
            spectrogram.setSettings(p.getBoolean("blue_spectrogram", false),
                    p.getBoolean("ten_spectrogram", false) ? 10000 : p.getBoolean("eight_spectrogram", false) ? 8000 : 6000,
                    p.getBoolean("vertical_spectrogram", false));
        }
        if (recordGranted()) {
            // A new thread starts on each resume; without permission none starts and no blocks
            // arrive.
            thread = new Thread(new MicReader(BLOCK, this));
            thread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (thread != null) {
            thread.interrupt();
            // Clearing the field lets the next onResume start a fresh reader.
            thread = null;
        }
    }

    /** Runs on the reader thread: the FFT of one block, handed to the view on the UI thread. */
    @Override
    public void onBlock(short[] block) {
        Complex[] x = new Complex[BLOCK];
        // Samples enter as real parts with zero imaginary parts; the block must hold at least
        // BLOCK samples.
        for (int i = 0; i < BLOCK; i++) x[i] = new Complex(block[i], 0);
        Complex[] transformed = FastFourier.fft(x);
        // For real input the upper half mirrors the lower, so bins 0 to 2047 cover the spectrum.
        final double[] magnitudes = new double[BLOCK / 2];
        for (int k = 0; k < magnitudes.length; k++) magnitudes[k] = Math.hypot(transformed[k].re(), transformed[k].im());
        // The sample rate is taken as 44100 Hz, so each bin spans about 10.77 Hz.
        final double binWidth = 44100.0 / BLOCK;
        if (spectrogramMode) {
            spectrogram.post(new Runnable() {
                @Override
                public void run() {
                    spectrogram.addFrame(magnitudes, binWidth);
                }
            });
            return;
        }
        final SpectrumData data = new SpectrumData();
        data.magnitudes = magnitudes;
        data.binWidth = binWidth;
        int peak = 0;
        for (int k = 1; k < magnitudes.length; k++) {
            // Bin 0 is never picked. With every magnitude zero the peak stays 0 and peakFrequency
            // is 0; a peak at bin 41 gives about 441.4 Hz.
            if (magnitudes[k] > 0 && (peak == 0 || magnitudes[k] > magnitudes[peak])) peak = k;
        }
        data.peakFrequency = peak * binWidth;
        spectrum.post(new Runnable() {
            @Override
            public void run() {
                spectrum.spectrumData = data;
                spectrum.invalidate();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.analyzer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, spectrogramMode ? PreferencesSpectrogram.class : PreferencesSpectrum.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
