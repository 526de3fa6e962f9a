/*
 * Shows one value in large text. onCreateView picks the label from the source in the arguments.
 * onResume reloads the unit and offset preferences, then either starts a two-second Wi-Fi RSSI
 * poll on the main-thread handler or registers for the sensor; onPause undoes both.
 * onSensorChanged formats the first event value in the chosen unit with two decimals.
 */
package digital.display.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

import net.dallatix.physicstoolboxsuitepro.R;

/**
 * Large-text readout of one source, without chart or recording. The caller names the source
 * through args(): a sensor type, or WIFI for the signal strength of the connected network. The
 * value is shown in the unit the source's settings choose, each event converted once.
 */
public class DigitalFragment extends Fragment implements SensorEventListener {

    /**
     * This is the source value for the Wi-Fi readout; onResume takes its branch before any sensor
     * lookup.
     */
    public static final int WIFI = -1;

    private SensorManager sensorManager;
    private TextView valueView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The "0.00" pattern always shows two decimals; for example, 1013.2 prints as 1013.20.
     */
    private final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    /**
     * Both offsets are added to the raw value before unit conversion, and each onResume reads them
     * fresh.
     */
    private float offsetb, offsetlight;
    private boolean showHpa, showMmHg, showInHg, showFootcandle, useKelvin, useFahrenheit;

    // reads the signal strength every 2 s while the screen is resumed
    private final Runnable wifiUpdate = new Runnable() {
        @Override
        public void run() {
            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            valueView.setText(wifiManager.getConnectionInfo().getRssi() + " dBm");
            // Reposting itself keeps the poll going until onPause removes it; each run reads the
            // RSSI once.
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * Callers attach this Bundle as the fragment's arguments and source() reads it back, so the
     * fragment needs it before onCreateView.
     */
    public static Bundle args(int source) {
        Bundle bundle = new Bundle();
        bundle.putInt("source", source);
        return bundle;
    }

    protected int source() {
        return getArguments().getInt("source");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_digital, container, false);
        valueView = (TextView) v.findViewById(R.id.x_values);
        valueView.setTextColor(Color.WHITE);
        TextView labelView = (TextView) v.findViewById(R.id.max_range_textView);
        labelView.setTextColor(Color.WHITE);
        // Sources not listed here leave the label as the layout sets it.
        switch (source()) {
            case Sensor.TYPE_PRESSURE:
                labelView.setText(R.string.barometric_pressure);
                break;
            case Sensor.TYPE_LIGHT:
                labelView.setText(R.string.luminosity_n);
                break;
            case Sensor.TYPE_RELATIVE_HUMIDITY:
                labelView.setText(R.string.relative_humidity);
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                labelView.setText(R.string.thermometer);
                break;
            case WIFI:
                labelView.setText(R.string.wifi_signal);
                break;
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences are read in each onResume, so a unit chosen in settings takes effect when
        // the screen comes back.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        offsetb = preferences.getFloat("offsetb", 0);
        showHpa = preferences.getBoolean("hPa", false);
        showMmHg = preferences.getBoolean("mmHg", false);
        showInHg = preferences.getBoolean("inHg", false);
        offsetlight = preferences.getFloat("offsetlight", 0);
        showFootcandle = preferences.getBoolean("footcandle", false);
        useKelvin = preferences.getBoolean("kelvin", false);
        useFahrenheit = preferences.getBoolean("farenheit", false);

        // The Wi-Fi source never registers a sensor and leaves sensorManager null, which onPause
        // checks for.
        if (source() == WIFI) {
            handler.post(wifiUpdate);
            return;
        }
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(source());
        // Without that sensor nothing registers, and the readout keeps its layout text.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // This runs in every mode; with nothing posted it removes nothing.
        handler.removeCallbacks(wifiUpdate);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float value = event.values[0];
        String text;
        switch (source()) {
            case Sensor.TYPE_PRESSURE:
                // the sensor reports hPa; with no unit chosen the readout is in pascals
                double pressure = value + offsetb;
                if (showHpa) {
                    text = twoDecimalFormat.format(pressure) + " hPa";
                } else if (showMmHg) {
                    // hPa wins over mmHg, and mmHg over inHg, when several are set. For example,
                    // 1013.25 hPa gives 760.00 mmHg, or 29.92 inHg, or 101325.00 Pa when no unit
                    // is chosen.
                    text = twoDecimalFormat.format(pressure * 0.75006375541921) + " mmHg";
                } else if (showInHg) {
                    text = twoDecimalFormat.format(pressure * 0.02952998751) + " inHg";
                } else {
                    text = twoDecimalFormat.format(pressure * 100) + " Pa";
                }
                break;
            case Sensor.TYPE_LIGHT:
                double lux = value + offsetlight;
                if (showFootcandle) {
                    // For example, 1000 lx with zero offset gives 92.90 fc.
                    text = twoDecimalFormat.format(lux * 0.09290304) + " fc";
                } else {
                    text = twoDecimalFormat.format(lux) + " lx";
                }
                break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                // as on the thermometer: Fahrenheit is taken from the Kelvin value when both are set
                double temperature = value;
                String unit = "\u00b0C";
                // For example, 20 °C with both set gives 293.15 K, then 293.15 × 1.8 + 32 = 559.67
                // °F.
                if (useKelvin) {
                    unit = "K";
                    temperature = value + 273.15;
                }
                if (useFahrenheit) {
                    unit = "\u00b0F";
                    temperature = temperature * 1.8 + 32;
                }
                text = twoDecimalFormat.format(temperature) + " " + unit;
                break;
            default:
                // Every other registered source, relative humidity among them, prints with a
                // percent sign.
                text = twoDecimalFormat.format(value) + " %";
        }
        valueView.setText(text);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
