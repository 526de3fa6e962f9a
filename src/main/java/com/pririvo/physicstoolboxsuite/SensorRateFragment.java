/*
 * Shows the default magnetic field sensor's event rate as a whole number of hertz. onCreateView
 * inflates the layout, shows the disclaimer with its links clickable and not underlined, fills in
 * the sensor name and vendor, and reads four delay flags from the default shared preferences.
 * onResume registers this fragment as listener at the delays those flags select, and onPause
 * unregisters it. Each event calls updateFrequency, and its rate is written to rateView, so
 * onCreateView must run first to set sensorManager, label and rateView.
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

public class SensorRateFragment extends Fragment implements SensorEventListener {

    String sensorName, sensorVendor, label;
    Sensor sensor;
    TextView rateView;


    private SensorManager sensorManager;

    /**
     * startTime stays 0 until the first event, which marks the start of the averaging window; it
     * is never reset afterwards.
     */
    private float startTime = 0;
    private float lastTime = 0;
    protected float frequency = 0;
    /**
     * Counts events since the first one, read before being incremented in updateFrequency.
     */
    private int sampleCount = 0;
    private boolean useFastest;
    private boolean useGame;
    private boolean useUi;
    private boolean useNormal;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View v = inflater.inflate(
                R.layout.fragment_sensor_rate,
                container,
                false
        );

        //Make links in the disclaimer clickable and remove their underline
        TextView disclaimer = (TextView) v.findViewById(R.id.latency_disclaimer);
        Html.fromHtml(getString(R.string.latencyDisclaimer));
        Spannable s = (Spannable) Html.fromHtml(getString(R.string.latencyDisclaimer));
        // For every URL span, an UnderlineSpan covering the same range is added whose draw state
        // turns underlining off, so the link text shows without an underline.
        for (URLSpan u: s.getSpans(0, s.length(), URLSpan.class)) {
            s.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, s.getSpanStart(u), s.getSpanEnd(u), 0);
        }
        disclaimer.setText(s);
        // LinkMovementMethod lets taps on the URL spans open their links.
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        Sensor defaultSensor = ((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        TextView sNameTV = (TextView) v.findViewById(R.id.sensorName);
        TextView vendorTV = (TextView) v.findViewById(R.id.vendor);
        // On a device without a magnetometer the name and vendor views keep their layout text.
        if (defaultSensor != null) {
            sensorName = defaultSensor.getName();
            sensorVendor = defaultSensor.getVendor();
            sNameTV.setText(getString(R.string.sensorTitlePrefix) + " " + sensorName);
            vendorTV.setText(getString(R.string.sensorVendor)+ ": " + sensorVendor);
        }

        rateView = ((TextView) v.findViewById(R.id.frequency1));

        sensorManager = (SensorManager) this.getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // All four keys default to false when unset.
        useFastest = sharedPref.getBoolean("fastest", false);
        useGame = sharedPref.getBoolean("game", false);
        useUi = sharedPref.getBoolean("ui", false);
        useNormal = sharedPref.getBoolean("normal", false);

        label = getString(R.string.sensorTitle);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no flag set, the fastest delay is the fallback.
        if (useFastest == false && useNormal == false && useUi == false && useGame == false) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            // Flags are not exclusive; each true flag makes its own registerListener call for the
            // same listener.
            if (useFastest == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (useGame) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }
            if (useUi) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }
            if (useNormal) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistering without a sensor argument removes this listener from every sensor, ending
        // all registrations made in onResume.
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        updateFrequency();
        // The first event gives 0 divided by 0 seconds, which is NaN, and Math.round(NaN) is 0, so
        // 0 Hz is shown first.
        int freq = Math.round(frequency);
        rateView.setText(label + ": " + freq + " Hz");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void updateFrequency() {
        // Because startTime is not cleared in onPause, the rate is an average over all time since
        // the first event, paused time included.
        if (startTime == 0) {
            startTime = System.nanoTime();
        }
        lastTime = System.nanoTime();
        // Example: the 101st event arrives 2 s after the first, sampleCount is 100, so frequency
        // is 100 / 2.0 = 50 Hz.
        float diffTime = lastTime - startTime;
        // events received so far divided by the elapsed seconds
        frequency = (sampleCount++) / (diffTime / 1000000000.0f);
    }

}
