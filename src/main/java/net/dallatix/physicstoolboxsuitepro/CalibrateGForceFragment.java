/*
 * Measures accelerometer offsets for g-force readings and lets the user save them to default
 * shared preferences as "offsetx", "offsety" and "offsetz". The sensor listener only stores the
 * most recent reading. Pressing calibrate schedules a task 3.2 seconds later that turns that
 * single reading into offsets in g and shows them in a confirmation dialog. Confirming saves the
 * offsets and closes the screen; declining keeps the screen open without saving. Cancel stores
 * zero offsets, drops any pending calibration task and closes, and back and destroy also drop
 * pending tasks.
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

public class CalibrateGForceFragment extends AppCompatActivity implements SensorEventListener {

    /**
     * Latest raw reading in m/s², overwritten on every event; calibration uses whatever value is
     * here when the delayed task runs, not an average.
     */
    float accelX, accelY, accelZ;
    float offsetX, offsetY, offsetZ;

    private SensorManager sensorManager;

    Handler handler;
    /**
     * Counts calibrate presses; it is only compared with zero, as a sign that the handler has been
     * created.
     */
    int calibrationCount;

    @Override
    public void onBackPressed() {
        // A nonzero count means a press has already created the handler, so this never calls it
        // while null, and it keeps a pending dialog from appearing after leaving.
        if (calibrationCount != 0) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_calibrate_gforce);
        sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final Button calibrate = (Button) findViewById(R.id.calibratebutton);
        calibrate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calibrationCount += 1;
                Snackbar.make(findViewById(R.id.textView17), R.string.calibration_started_dont_move, Snackbar.LENGTH_LONG).show();
                String calibrationInProgress = getString(R.string.calibration_in_progress);
                Toast.makeText(CalibrateGForceFragment.this, "" + calibrationInProgress, Toast.LENGTH_SHORT).show();
                // Created on the first press from the UI thread, so the delayed task runs on that
                // thread and can build a dialog.
                if (handler == null) handler = new Handler();
                // Each press posts its own task, so pressing twice within the 3200 ms delay shows
                // two dialogs.
                handler.postDelayed(new Runnable() {
                    public void run() {

                        // Offsets in g; z is expected to read 1 g at rest
                        offsetX = (float) (accelX / 9.8);
                        offsetY = (float) (accelY / 9.8);
                        offsetZ = (float) (accelZ / 9.8);
                        // Example: at rest with accelZ 9.90, offsetZ becomes 9.90 / 9.8 - 1 ≈
                        // 0.0102; x and y keep their full value, so accelX 0.49 gives 0.05.
                        offsetZ = offsetZ - 1;

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(CalibrateGForceFragment.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        alertDialog.setTitle(R.string.calibration_complete);
                        alertDialog.setMessage(getApplicationContext().getString(R.string.offset_values) + "\n\nx: " + offsetX + "\n\ny: " + offsetY + "\n\nz: " + offsetZ);

                        // Setting Positive "Yes" Button
                        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putFloat("offsetx", offsetX);
                                editor.putFloat("offsety", offsetY);
                                editor.putFloat("offsetz", offsetZ);
                                // commit writes before finish, so the stored offsets exist once
                                // the screen closes.
                                editor.commit();
                                finish();
                            }
                        });

                        // Setting Negative "NO" Button
                        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            // Declining only closes the dialog; the computed offsets stay unsaved
                            // in the fields and are replaced if calibrate is pressed again.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        // Showing Alert Message
                        alertDialog.show();


                    }
                }, 3200);


            }
        });


        Button cancel = (Button) findViewById(R.id.button2);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offsetX = 0;
                offsetY = 0;
                offsetZ = 0;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("offsetx", offsetX);
                editor.putFloat("offsety", offsetY);
                editor.putFloat("offsetz", offsetZ);
                editor.commit();
                // Removes a calibration still waiting out its delay, so its dialog is not shown
                // after the screen closes.
                if (handler != null) handler.removeCallbacksAndMessages(null);
                finish();
                Toast.makeText(CalibrateGForceFragment.this, R.string.calibration_offset_disabled, Toast.LENGTH_LONG).show();

            }
        });


    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        accelX = event.values[0];
        accelY = event.values[1];
        accelZ = event.values[2];

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onDestroy() {
        // Same cleanup for every other way of leaving, followed by stopping the sensor updates
        // registered in onCreate.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }


}
