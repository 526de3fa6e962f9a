/*
 * Lets the user take a resting magnetic field reading as x, y, z offsets and save it to the
 * default shared preferences under the "magnetometer" keys. Sensor events keep overwriting the raw
 * fields. A calibrate click schedules a snapshot 3200 ms later that copies those fields into the
 * offsets and asks for confirmation in a dialog. Pending snapshots are never cancelled. Instead,
 * each one checks at run time whether the activity is still alive. The disable button writes zeros
 * and closes the screen.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

public class CalibrateMagnetometerActivity extends AppCompatActivity implements SensorEventListener {
    private SensorManager sensorManager;
    /**
     * Newest magnetic field sample. It is replaced on every event and read by the snapshot.
     */
    float rawX, rawY, rawZ;
    /**
     * Offsets shown in the dialog and persisted only on confirmation, or as zeros through disable.
     */
    float offsetX, offsetY, offsetZ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibrate_magnetometer_activity);

        sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // If no magnetic field sensor exists, no events arrive and a snapshot would read zeros.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Button calibrateButton = (Button) findViewById(R.id.calibratebutton);
        calibrateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Snackbar.make(findViewById(R.id.calibratebutton), R.string.calibration_started_dont_move, Snackbar.LENGTH_LONG).show();
                Toast.makeText(CalibrateMagnetometerActivity.this, "" + getString(R.string.calibration_in_progress), Toast.LENGTH_SHORT).show();

                // A new local handler is created on every click and no reference to it is kept.
                // Its task therefore cannot be cancelled, and the check inside run() guards
                // instead.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Without this check, a snapshot that fires after back or disable would
                        // try to show a dialog for a finishing or destroyed activity.
                        if (isFinishing() || isDestroyed()) return;
                        // The copy is the single newest sample at the moment the task runs, not an
                        // average over the delay.
                        offsetX = rawX;
                        offsetY = rawY;
                        offsetZ = rawZ;
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CalibrateMagnetometerActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);

                        builder.setTitle(R.string.calibration_complete);
                        builder.setMessage(getString(R.string.offset_values) + "\n\nx: " + offsetX + "\n\ny: " + offsetY + "\n\nz: " + offsetZ);
                        // Confirming writes all three offsets and finishes the activity.
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putFloat("offsetxmagnetometer", offsetX);
                                editor.putFloat("offsetymagnetometer", offsetY);
                                editor.putFloat("offsetzmagnetometer", offsetZ);
                                // commit is synchronous, so the write completes before finish().
                                editor.commit();
                                finish();
                            }
                        });
                        // Declining saves nothing. The user can press calibrate again for a new
                        // snapshot.
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                }, 3200);
            }
        });

        Button disableButton = (Button) findViewById(R.id.button2);
        disableButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                offsetX = 0.0f;
                offsetY = 0.0f;
                offsetZ = 0.0f;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("offsetxmagnetometer", offsetX);
                editor.putFloat("offsetymagnetometer", offsetY);
                editor.putFloat("offsetzmagnetometer", offsetZ);
                // Zeros are written explicitly, so readers of these keys see an offset of 0 rather
                // than a missing value.
                editor.commit();
                finish();
                Toast.makeText(CalibrateMagnetometerActivity.this, R.string.calibration_offset_disabled, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops sensor delivery once the activity is gone.
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    public void onSensorChanged(SensorEvent event) {
        rawX = event.values[0];
        rawY = event.values[1];
        rawZ = event.values[2];
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
