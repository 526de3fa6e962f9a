/*
 * Displays how often the linear acceleration sensor delivers events. onCreateView builds the page
 * text, reads the rate preferences and registers this fragment as the listener. Each
 * onSensorChanged call runs updateFrequency, which turns a running count and the time since the
 * first event into an average in hertz, then writes it to frequencyView. onPause unregisters and
 * sets paused, and onResume registers again with the same preference rules only when that flag is
 * set.
 */
package com.pririvo.physicstoolboxsuite;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

//Class that shows the sample rate of the linear acceleration sensor
public class SensorFrequencyFragment extends Fragment implements SensorEventListener {

    String sensorName;
    String sensorVendor;
    float sensorPower;
    float maxRange;

    TextView frequencyView;
    
    private SensorManager sensorManager;

    String frequencyLabel;

    /**
     * Zero means no event has been seen yet; updateFrequency sets it on the first event and
     * nothing resets it, so the average covers all the time since then, paused stretches included.
     */
    private float startTime = 0;
    private float currentTime;
    protected float frequency = 0; // average sample rate since startTime
    private int sampleCount = 0;  // since startTime
    private boolean paused = false;

    /**
     * These flags are read from shared preferences in onCreateView and reused by onResume; each
     * true flag makes its own registration call, and when all are false the fastest delay is used.
     */
    private boolean fastestMode;
    private boolean gameMode;
    private boolean uiMode;
    private boolean normalMode;

    Sensor sensor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.av_sensor, container, false);

        TextView hexDump = view.findViewById(R.id.cwb_input_sensors_message);
        Html.fromHtml(getString(R.string.av_input_sensor_descriptor));
        Spannable sp = (Spannable) Html.fromHtml(getString(R.string.av_input_sensor_descriptor));
        URLSpan[] spans = sp.getSpans(0, sp.length(), URLSpan.class);
        // Each link in the HTML string gets an extra span whose draw step turns underlining off,
        // so the links show without an underline but stay clickable through the movement method
        // set below.
        for(URLSpan span : spans) {
            UnderlineSpan underlineSpan = new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint textPaint) {
                    textPaint.setUnderlineText(false);
                }
            };
            sp.setSpan(
                    underlineSpan, sp.getSpanStart(span),
                    sp.getSpanEnd(span), 0);
        }
        hexDump.setText(sp);
        hexDump.setMovementMethod(LinkMovementMethod.getInstance());

        SensorManager mgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        Sensor accelerometer = mgr.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        // Metadata is read only when the device has this sensor; otherwise these fields keep their
        // defaults, null and 0.
        if(accelerometer != null) {

            sensorName = accelerometer.getName();
            sensorVendor = accelerometer.getVendor();
            maxRange = accelerometer.getMaximumRange();
            sensorPower = accelerometer.getPower();

        }

        frequencyView = view.findViewById(R.id.neural_network_data);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        sensor =
                sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        fastestMode = prefs.getBoolean("fastest", false);
        gameMode = prefs.getBoolean("game", false);
        uiMode = prefs.getBoolean("ui", false);
        normalMode = prefs.getBoolean("normal", false);

        if(fastestMode || normalMode || uiMode || gameMode) {
            if (fastestMode) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
            if (gameMode) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
            if (uiMode) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
            if (normalMode) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
        } else sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);

        frequencyLabel = getString(R.string.av_sensor_frequency_label);

      return view;
    }
    
    
    public void onPause() {
       // Unregistering stops events from arriving while the fragment is paused; the flag tells
       // onResume that registration must be redone.
       sensorManager.unregisterListener(this);
       paused = true;
       super.onPause();
    }
    
    
    @Override
    public void onResume() {
       super.onResume();
       // Registration made in onCreateView is restored here after a pause.
       if (paused) {
          // The flag check stops the first onResume after onCreateView from registering a second
          // time, because onCreateView has already registered.
          paused = false;
          if(fastestMode || normalMode || uiMode || gameMode) {
             if (fastestMode) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
             if (gameMode) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
             if (uiMode) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
             if (normalMode) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
          } else sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
       }
    }
    
    
    public void onSensorChanged(SensorEvent event) {
    
        updateFrequency();
        // On the first event the count is 0, so the result is 0 or, if no time has passed yet, 0/0
        // = NaN, which Math.round also turns into 0.
        int freq_int = Math.round(frequency);
        frequencyView.setText(frequencyLabel + ": " + freq_int + " Hz");
      
    }
    
    
    /**
     * A change in accuracy doesn't change the event rate, so nothing is done here.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    
    public void updateFrequency() {
		if (startTime == 0)  startTime = System.nanoTime();
		currentTime = System.nanoTime();
		// The post-increment divides by the number of earlier events and then counts this one;
		// elapsed nanoseconds are scaled to seconds. Example: if 100 events came before this one
		// and 2 s have passed since the first, frequency = 100 / 2.0 = 50 Hz.
		frequency = (float) sampleCount++ / ((currentTime - startTime) / 1000000000.0f);
    }

    
}
