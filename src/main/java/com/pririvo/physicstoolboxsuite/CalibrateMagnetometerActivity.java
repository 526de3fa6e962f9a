/*
 * Captures the magnetometer's current reading as a zero offset and lets the user keep it or clear
 * it. A listener registered at creation overwrites rawX, rawY and rawZ on every magnetic field
 * event. After a 3.2 second delay, the calibrate button copies those raw values into the offsets
 * and asks for confirmation in a dialog. Confirming or resetting writes the three offsets to
 * default shared preferences under the offset x/y/z magnetometer keys and closes the screen, and
 * onDestroy removes the listener.
 */
package com.pririvo.physicstoolboxsuite;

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

public class CalibrateMagnetometerActivity extends AppCompatActivity implements SensorEventListener
{

    /**
     * Latest magnetic field reading per axis, replaced on every sensor event; all 0 until the
     * first event arrives.
     */
    float rawX, rawY, rawZ;
    /**
     * Offsets shown and saved here, set either from the raw values when the delay ends or to zero
     * by the reset button.
     */
    float offsetX, offsetY, offsetZ;

    private SensorManager sensorManager;
    Sensor magnetometer;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_calibratemag );

        sensorManager = ( SensorManager ) getApplicationContext().getSystemService( SENSOR_SERVICE );
        magnetometer = sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );

        // The fastest rate keeps the raw fields close to current when the delayed snapshot runs;
        // the listener stays registered until onDestroy.
        sensorManager.registerListener( this, sensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD ), SensorManager.SENSOR_DELAY_FASTEST );

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

        ( ( Button ) findViewById( R.id.button_calibrate_mag_calibrate ) ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                Snackbar.make( findViewById( R.id.button_calibrate_mag_calibrate ), R.string.accelerometer_telldonotshift, Snackbar.LENGTH_LONG ).U();
                Toast.makeText( CalibrateMagnetometerActivity.this, "" + getString( R.string.accelerometer_warning_waitthreeseconds ), Toast.LENGTH_SHORT ).show();

                // Created on the main thread inside the click callback, so the delayed runnable
                // also runs there and can build the dialog.
                final Handler handler = new Handler();
                handler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Takes whatever reading arrived last before the 3200 ms delay ended; if
                        // no event has arrived yet, the offsets are 0.
                        offsetX = rawX;
                        offsetY = rawY;
                        offsetZ = rawZ;

                        AlertDialog.Builder builder = new AlertDialog.Builder( CalibrateMagnetometerActivity.this, R.style.AlertDialogTheme );
                        builder.setTitle( R.string.magnetometer_calibrated );
                        // Lists the three captured values, each after a blank line, so the user
                        // can judge them before saving.
                        builder.setMessage( getString( R.string.magnetometer_use_new_val_message ) + "\n\nx: " + offsetX + "\n\ny: " + offsetY + "\n\nz: " + offsetZ );
                        builder.setPositiveButton( "Yes", new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick( DialogInterface arg0, int arg1 )
                            {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putFloat( "offsetxmagnetometer", offsetX );
                                editor.putFloat( "offsetymagnetometer", offsetY );
                                editor.putFloat( "offsetzmagnetometer", offsetZ );
                                // commit writes synchronously, so the offsets are stored before
                                // finish closes the screen.
                                editor.commit();
                                finish();
                            }
                        } );
                        // The negative button only dismisses the dialog: the offsets stay in
                        // memory unsaved, and calibrate can be pressed again for a fresh snapshot.
                        builder.setNegativeButton( R.string.magnetometer_use_new_val_negativebutton, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick( DialogInterface arg0, int arg1 )
                            {

                            }
                        } );
                        builder.show();
                    }
                }, 3200L );

            }
        } );

        //When RESET button is clicked, reset offset and store to shared prefs.
        ( ( Button ) findViewById( R.id.button_reset_magnetometer_offsets ) ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                offsetX = 0;
                offsetY = 0;
                offsetZ = 0;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat( "offsetxmagnetometer", offsetX );
                editor.putFloat( "offsetymagnetometer", offsetY );
                editor.putFloat( "offsetzmagnetometer", offsetZ );
                editor.commit();

                // finish only schedules closing, so the toast call after it still runs.
                finish();
                Toast.makeText( CalibrateMagnetometerActivity.this, R.string.accelerometer_reset_accelerometer_toast, Toast.LENGTH_LONG ).show();
            }
        } );

    }

    @Override
    protected void onDestroy()
    {
        // Unregistering first stops further events from writing into the raw fields during
        // teardown.
        sensorManager.unregisterListener( this );
        super.onDestroy();
    }

    @Override
    public void onSensorChanged( SensorEvent event )
    {
        // Reads indices 0, 1 and 2 as x, y and z, the layout of magnetic field events.
        rawX = event.values[0];
        rawY = event.values[1];
        rawZ = event.values[2];
    }

    @Override
    public void onAccuracyChanged( Sensor sensor, int i )
    {

    }

}
