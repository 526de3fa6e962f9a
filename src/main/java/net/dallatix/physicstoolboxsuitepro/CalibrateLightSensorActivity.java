/*
 * Lets the user adjust a light offset by hand and shows the live light reading with that offset
 * added. Four buttons change the offset by ±1 or ±0.1, and each click immediately persists the new
 * value under "offsetlight". Every light sensor event re-renders the label from the latest raw
 * value and the current offset. The disable button stores zero and closes the screen.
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

public class CalibrateLightSensorActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * The pattern rounds display values to two decimals. This hides the float error that builds up
     * from repeated 0.1 steps.
     */
    DecimalFormat formatter = new DecimalFormat("0.00");
    private SensorManager sensorManager;
    /**
     * offset is shared by all button handlers and the display. Each change is stored at once, so
     * no separate save step exists.
     */
    float lightValue, offset;
    String offsetText;
    TextView readingView;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.calibrate_light_activity);
        sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // The label updates only while sensor events arrive. Without a light sensor it keeps its
        // layout text.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_FASTEST);
        readingView = ((TextView) findViewById(R.id.textView19));
        Button leftPlusButton = ((Button) findViewById(R.id.button3));
        Button rightMinusButton = ((Button) findViewById(R.id.button4));
        Button leftMinusButton = ((Button) findViewById(R.id.button5));
        Button rightPlusButton = ((Button) findViewById(R.id.button6));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        leftPlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // button3 lowers the offset by 1, for example from 0.5 to -0.5.
                --offset;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetlight", offset);
                editor.commit();
            }
        });

        rightMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // button4 lowers the offset by 0.1. The math is done in double and cast back to
                // float, so repeated steps can drift slightly, such as 0.3 becoming 0.29999998.
                offset = (float) (offset - 0.1);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetlight", offset);
                editor.commit();
            }
        });

        leftMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // button5 raises the offset by 1.
                ++offset;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetlight", offset);
                editor.commit();
            }
        });

        rightPlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // button6 raises the offset by 0.1.
                offset = (float) (offset + 0.1);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetlight", offset);
                editor.commit();
            }
        });
        // The stored offset replaces the field's starting 0 and is the value used when the display
        // first renders. If nothing is stored yet, the current value of 0 is kept.
        offset = prefs.getFloat("offsetlight", offset);
        Button disableButton = ((Button) findViewById(R.id.button2));

        disableButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Zero is written rather than the key being removed, so later readers find an
                // explicit offset of 0.
                offset = 0.0f;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetlight", offset);
                editor.commit();
                finish();
                Toast.makeText(CalibrateLightSensorActivity.this, R.string.calibration_offset_disabled, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only the first value is used, since a light event carries one value.
        lightValue = sensorEvent.values[0];
        offsetText = formatter.format(offset);                                // offset
        String uncalibratedReading = formatter.format(lightValue);          // original reading
        // The offset is added to the raw value, for example 120.5 + (-1.2) = 119.3, shown as
        // "119.30 lx (-1.20)".
        float reading = lightValue + offset;                        // reading + offset
        String readingString = formatter.format(reading);                  // reading + offset as string
        readingView.setText(readingString + " lx (" + offsetText + ")");
    }

}
