/*
 * Shows a live sound level in dB and lets the user shift it by a manual offset that is stored
 * under "offsetsound". A MediaRecorder writing to /dev/null samples the microphone only for its
 * peak amplitude. A background thread posts a display update to the UI thread every 300 ms. Each
 * update reads the peak, smooths it, converts it to decibels against a fixed reference, subtracts
 * 30 and adds the offset. Four buttons change the offset by ±1 or ±0.1 and persist it at once. The
 * recorder is started in onCreate and onResume and released in onPause.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DecimalFormat;

public class CalibrateSoundActivity extends AppCompatActivity {
    /**
     * Because this field is static, the smoothing state outlives the activity and carries into the
     * next launch of this screen.
     */
    private static double smoothedAmplitude = 0.0;
    float offset;
    /**
     * Evaluated during construction, when recorder is still null, so the amplitude is 0 and
     * Math.log10(0) gives negative infinity. updateLevelDisplay overwrites the value on every
     * tick.
     */
    private float baseLevel = (float) (toDecibels(0.00911881965D) - 40.0D);
    DecimalFormat formatter = new DecimalFormat("0.00");
    TextView levelView;
    MediaRecorder recorder;
    final Runnable updateTask = new Runnable() {
        public void run() {
            updateLevelDisplay();
        }
    };
    /**
     * The handler is created along with the activity, so posted tasks run on that thread's looper,
     * where updating the TextView is allowed.
     */
    final Handler handler = new Handler();
    Thread pollThread;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.calibrate_sound_activity);
        if (pollThread == null) {
            // refreshes the displayed level every 300 ms on the UI thread
            pollThread = new Thread() {
                public void run() {
                    // The loop ends only after onDestroy sets pollThread to null, so one more
                    // update can still be posted after destruction.
                    while (pollThread != null) {
                        try {
                            sleep(300L);
                        } catch (InterruptedException e) {
                        }
                        // Each tick adds one update to the UI queue. The 300 ms sleep sets the
                        // refresh rate.
                        handler.post(updateTask);
                    }
                }
            };
            pollThread.start();
            Log.d("Noise", "start runner()");
        }
        levelView = ((TextView) findViewById(R.id.textView19));
        Button leftPlusButton = ((Button) findViewById(R.id.button3));
        Button rightMinusButton = ((Button) findViewById(R.id.button4));
        Button leftMinusButton = ((Button) findViewById(R.id.button5));
        Button rightPlusButton = ((Button) findViewById(R.id.button6));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        leftPlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // button3 lowers the offset by 1 and stores it.
                --offset;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetsound", offset);
                editor.commit();
            }
        });
        rightMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // button4 lowers the offset by 0.1. Float drift from repeated steps shows in the
                // raw offset printed in parentheses.
                offset = (float) (offset - 0.1);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetsound", offset);
                editor.commit();
            }
        });
        leftMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // button5 raises the offset by 1.
                ++offset;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetsound", offset);
                editor.commit();
            }
        });
        rightPlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // button6 raises the offset by 0.1.
                offset = (float) (offset + 0.1);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetsound", offset);
                editor.commit();
            }
        });
        // The stored offset replaces the starting 0. If nothing is stored yet, 0 is kept.
        offset = prefs.getFloat("offsetsound", offset);
        Button disableButton = ((Button) findViewById(R.id.button2));
        disableButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                offset = 0.0f;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetsound", offset);
                editor.commit();
                finish();
                Toast.makeText(CalibrateSoundActivity.this, R.string.calibration_offset_disabled, Toast.LENGTH_LONG).show();
            }
        });
        // onResume runs right after onCreate and calls startRecorder again. The null check there
        // prevents a second recorder.
        startRecorder();
    }

    public void onPause() {
        // Releasing the recorder frees the microphone while the screen is not in the foreground.
        // Updates keep running and read amplitude 0 until onResume.
        stopRecorder();
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        startRecorder();
    }

    public void onDestroy() {
        pollThread = null;
        super.onDestroy();
    }

    public double getAmplitude() {
        if (recorder != null) {
            // getMaxAmplitude returns the peak since its previous call, so each 300 ms tick sees
            // the loudest sample of that interval.
            return recorder.getMaxAmplitude();
        } else {
            return 0;
        }
    }

    // exponential smoothing of the recorder's peak amplitude
    public double smoothAmplitude() {
        double newAmplitude = getAmplitude();
        // Weights of 0.4 on the old value and 0.6 on the new one. For example, an old value of
        // 1000 and a new peak of 2000 give 1600.
        smoothedAmplitude = 0.4D * smoothedAmplitude + 0.6D * newAmplitude;
        return smoothedAmplitude;
    }

    public double toDecibels(double ref) {
        // This is 20·log10 of the smoothed amplitude over ref. An amplitude 10 times ref gives 20
        // dB, and 100 times gives 40 dB. Each call also advances the smoothing.
        return (Math.log10(smoothAmplitude() / (ref)) * 20.0);
    }

    public void startRecorder() {
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Audio goes to /dev/null, so no recording is kept and only the amplitude readings
            // matter.
            recorder.setOutputFile("/dev/null");
            // Failures are logged and the recorder is released, leaving recorder null if prepare
            // or start did not succeed.
            try {
                recorder.prepare();
            } catch (IOException ie) {
                Log.e("[Monkey]", "IOException: "
                        + Log.getStackTraceString(ie));
                recorder.release();
                recorder = null;
                return;
            } catch (SecurityException e) {
                Log.e("[Monkey]", "SecurityException: "
                        + Log.getStackTraceString(e));
                recorder.release();
                recorder = null;
                return;
            }
            try {
                recorder.start();
            } catch (RuntimeException se) {
                Log.e("[Monkey]", "SecurityException: "
                        + Log.getStackTraceString(se));
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * stop can throw if no valid audio was captured, so the exception is logged and the recorder
     * is still released and cleared.
     */
    public void stopRecorder() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e("[Monkey]", "RuntimeException: "
                        + Log.getStackTraceString(e));
            }
            recorder.release();
            recorder = null;
        }
    }

    public void updateLevelDisplay() {
        // Smoothed dB minus 30. For example, 70 dB gives 40, and an offset of 1.5 makes it "41.50
        // dB (1.5)".
        baseLevel = (float) (toDecibels(0.00911881965D) - 30);
        float offsetDb = baseLevel + offset;
        String offsetString = formatter.format(offsetDb);
        levelView.setText(offsetString + " dB (" + offset + ")");
    }

}
