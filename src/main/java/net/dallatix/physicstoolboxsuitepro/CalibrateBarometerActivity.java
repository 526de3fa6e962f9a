/*
 * Shows live barometer pressure with a user-adjustable calibration offset added, and stores that
 * offset in default shared preferences under "offsetb". The pressure listener is registered in
 * onCreate and removed in onDestroy, and each reading is redrawn with whatever offset the field
 * holds at that moment. Four buttons step the offset up or down by 1 or 0.1 and write it back at
 * once. The cancel button resets the offset to zero, saves that and closes the screen.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;

public class CalibrateBarometerActivity extends AppCompatActivity implements SensorEventListener {

    float pressure;
    /**
     * Offset in hPa added to each raw reading; it is 0 until onCreate loads the saved value.
     */
    float offset;
    String offsetText;


    TextView pressureView;
    DecimalFormat decimalFormat = new DecimalFormat("0.00");

    private SensorManager sensorManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibrate_barometer_activity);

        sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
        sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // SENSOR_DELAY_FASTEST delivers events as often as the hardware allows, and each one
        // rewrites the pressure label.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_FASTEST);

        pressureView = (TextView) findViewById(R.id.textView19);

        Button decrease = (Button) findViewById(R.id.button3);
        Button decreasex10 = (Button) findViewById(R.id.button4);
        Button increase = (Button) findViewById(R.id.button5);
        final Button increasex10 = (Button) findViewById(R.id.button6);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        decrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = offset - 1;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("offsetb", offset);
                // commit writes synchronously, so the stored value matches the field before the
                // next press.
                editor.commit();
            }
        });
        decreasex10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps by 0.1 hPa; the double result is narrowed to float, so values like 0.3 are
                // stored approximately but still show exactly in the two-decimal display.
                offset = (float) (offset - 0.1);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("offsetb", offset);
                editor.commit();
            }
        });
        increase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = offset + 1;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("offsetb", offset);
                editor.commit();
            }

        });
        increasex10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = (float) (offset + 0.1);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("offsetb", offset);
                editor.commit();

            }
        });

        // Runs after the listeners are attached but before any click can fire, so every step
        // starts from the saved value; with nothing saved the fallback is the field's initial 0.
        offset = preferences.getFloat("offsetb", offset);


        Button cancel = (Button) findViewById(R.id.button2);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zero offset is written rather than the key being removed, so this screen
                // reopens showing an offset of 0.
                offset = 0;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("offsetb", offset);
                editor.commit();
                finish();
                Toast.makeText(CalibrateBarometerActivity.this, R.string.calibration_offset_disabled, Toast.LENGTH_LONG).show();

            }
        });


    }

    @Override
    protected void onDestroy() {
        // Unregisters before teardown so no further sensor events reach this activity's views.
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        pressure = event.values[0];
        offsetText = decimalFormat.format(offset);

        String pressureText = decimalFormat.format(pressure);


        // Example: a raw 1013.25 hPa with an offset of -1.5 is shown as "1011.75 hPa (-1.50)".
        float  total = pressure + offset;
        pressureText = decimalFormat.format(total);

        pressureView.setText(pressureText + " hPa (" + offsetText + ")");

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
