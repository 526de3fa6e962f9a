/*
 * Shows live magnetic-field readings as text and on a chart, logs them to a CSV file on request,
 * and sounds a tone above a threshold. onSensorChanged stores raw values; updateReadings, run per
 * event in fastest mode or from a timer thread otherwise, applies offsets and units, computes the
 * magnitude, updates the text, drives the tone and buffers log rows. The Update task ticks every
 * 100 ms and plots the latest values. recordingState and playState, changed by the buttons, decide
 * what is logged and plotted, and onResume relies on the views, renderer and dataset that
 * onCreateView prepares.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;

public class MagnetometerFragment extends Fragment implements SensorEventListener {
    /**
     * Alert state. onResume turns alertEnabled on and sets alertThreshold from the
     * alertValueMagnetometer preference when it is non-empty. updateReadings compares the
     * threshold with magnitude after offsets and unit scaling, and passes alertFrequency to the
     * tone on each check at or above it.
     */
    boolean alertEnabled=false;
    private AlertTone alertTone;
    int alertFrequency=440;
    /**
     * True while a playback thread runs for the current crossing. It is set back to false when
     * magnitude falls below the threshold and in onPause, so the next crossing starts a fresh
     * thread.
     */
    boolean  alertPlaying=false;
    float alertThreshold=200;

    /**
     * Wall-clock time when recording began. It is held as a double so the division by 1000 in
     * updateReadings keeps fractions: 2,500 ms after the start gives 2.5, written as 2.500 by
     * dtime.
     */
    double recordStartMillis =0;
    double elapsedSeconds=0;
    Thread updateThread;

    /**
     * Custom rate from the customSample preference, default 1.0. In game mode onResume turns it
     * into a refresh delay of 1000 / sampleRate milliseconds.
     */
    float sampleRate;

    InputMethodManager inputMethodManager;

    /**
     * Decimal separator of the default locale, set in onCreateView. loadPreferences uses it to
     * choose the CSV column separator so numbers and columns do not collide: a comma here gives a
     * semicolon separator, because values like 12,34 already contain commas.
     */
    char decimalSeparator;

    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");

    String separator =",";
    String xText;
    String yText;
    String zText;
    String timeText;

    /**
     * One renderer per plotted series, set up in onCreateView and adjusted by the line-size
     * preferences in onResume.
     */
    XYSeriesRenderer rendererX=new XYSeriesRenderer();
    XYSeriesRenderer rendererY=new XYSeriesRenderer();
    XYSeriesRenderer rendererZ=new XYSeriesRenderer();
    private String totalText;
    protected Update updateTask;
    private org.achartengine.model.XYSeries seriesX;
    private org.achartengine.model.XYSeries seriesY;
    private org.achartengine.model.XYSeries seriesZ;
    private org.achartengine.model.XYSeries seriesTotal;

    /**
     * Sampling modes read from the fastest, normal and game preferences. In onResume they decide
     * how the sensor listener is registered and whether updateReadings runs on every sensor event
     * or from a timer thread.
     */
    private boolean normalMode;
    private boolean fastestMode;
    TextView xValuesView, yValuesView, zValuesView;

    private GraphicalView chartView;
    Sensor magnetometer;

    private SensorManager sensorManager;
    double magnitude=0.0;
    /**
     * Formats elapsed seconds with three decimals, for example 12.3456 as 12.346.
     */
    DecimalFormat dtime=new DecimalFormat("0.000");
    private String fileName = "";
    double timeOffset;
    // create a file on sd card to save
    File storageDir= Environment.getExternalStorageDirectory();
    /**
     * Open only while recording. It is created when recording starts, appended to every 100 rows,
     * then flushed and closed when recording stops or the fragment is destroyed.
     */
    private BufferedWriter writer;
    /**
     * Rows buffered in logLines since the last append. Each row adds five strings (time, x, y, z
     * and total), so 100 rows means 500 entries joined into one string when written.
     */
    private int rowCount=0;
    ArrayList<String> logLines = new ArrayList<String>();
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    private boolean gameMode;
    /**
     * Two decimals in the default locale for shown and logged values: 48.236 becomes 48.24, or
     * 48,24 where the locale uses a decimal comma.
     */
    DecimalFormat dformatter=new DecimalFormat("0.00");
    /**
     * X coordinate of chart points. Update adds 0.1 per tick instead of reading a clock, so it
     * counts ticks of roughly 100 ms. It does not advance while paused, because the Update loop
     * ends then.
     */
    double elapsedTime;
    /**
     * Pause bookkeeping, in uptime milliseconds. The pause click stores resumeStartMillis, and the
     * resume click subtracts it, adds totalPauseTime and divides by 1000. Pausing at 10,000 and
     * resuming at 13,000 with a total of 0 gives 3, and the total becomes 3.
     */
    long resumeStartMillis = 0;
    long pauseStartMillis = 0;
    long pauseSeconds = 0;
    long totalPauseTime = 0;
    /**
     * When set, onProgressUpdate plots the mean of the last four values instead of the latest one.
     */
    boolean movingAverage;
    /**
     * Values after offsets and unit scaling. updateReadings writes them and onProgressUpdate plots
     * them.
     */
    private float valueX;
    private float valueY;
    private float valueZ;
    /**
     * Latest raw sensor values, plus a flag that is true until they have been copied into valueX,
     * valueY and valueZ.
     */
    private float rawX, rawY, rawZ;
    private boolean newReading;
    String alertValue;
    /**
     * 0 while running, 1 while paused. The pause button increments it, and a second click turns 2
     * back into 0; stopping a recording also resets it to 0.
     */
    public int playState = 0;
    /**
     * orientation is read from preferences in onCreateView, where 1 means landscape.
     * recordingState is 0 when idle and 1 while recording; a fab click raises it to 2, which the
     * same click handles as a stop and returns to 0.
     */
    int orientation=0;int recordingState=0;

    /**
     * When set, values are divided by 100, turning microtesla into gauss since 1 G equals 100 µT.
     * It is read from the gauss preference in onResume.
     */
    boolean gaussUnits=false;
    /**
     * Per-axis offsets from preferences, subtracted from each reading in updateReadings.
     */
    float offsetX;
    float offsetY;
    float offsetZ;

    TextView gValueView;

    public XYSeriesRenderer totalRenderer = new XYSeriesRenderer();
    /**
     * Circular buffers of the last four plotted values for the moving average. bufferIndex is the
     * next slot to fill and wraps from 3 back to 0.
     */
    float[] bufferX=new float[4];
    float[] bufferY=new float[4];
    float[] bufferZ =new float[4];
    float[] bufferTotal =new float[4];
    int bufferIndex=0;
    /**
     * When set, log rows carry the clock time from simpleDateFormat instead of seconds since the
     * recording started.
     */
    boolean useLocalTime;

    /**
     * Re-reads sampling and logging preferences when the record button is pressed, and picks the
     * CSV separator from decimalSeparator, which onCreateView must already have set. Any other
     * separator keeps the previous choice. Only fields change here; the sensor registration and
     * refresh thread chosen in onResume stay as they were.
     */
    private void loadPreferences() {
        final SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (decimalSeparator==',') {
            separator = ";";
        }
        if (decimalSeparator=='.') {
            separator =",";
        }
        useLocalTime=sharedPrefs.getBoolean("checkboxPrefLocal", false);
        fastestMode=sharedPrefs.getBoolean("fastest",true);
        gameMode=sharedPrefs.getBoolean("game",false);
        sharedPrefs.getBoolean("ui",false);
        normalMode=sharedPrefs.getBoolean("normal",false);
        movingAverage=sharedPrefs.getBoolean("movingaverage",false);
        sampleRate=sharedPrefs.getFloat("customSample",1.0f);
    }

    /**
     * Replaces this fragment with a fresh instance, which starts with empty series and default
     * state. The Update task is cancelled and the listener unregistered first, so this instance
     * stops touching the chart and views. When it is then destroyed, onDestroy still writes out
     * and closes an active recording.
     */
    private void restart() {

        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        Fragment frag=new MagnetometerFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame,frag);
        ft.commit();
    }

    /**
     * Clock format for log rows when useLocalTime is set, with a colon before the milliseconds,
     * e.g. 14:03:27:512.
     */
    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss:SSS");

    public void updateReadings() {
        // A reading that arrived since the last refresh replaces the values. Without one, the
        // offsets and units below are applied again to the values already shown.
        if (newReading) {
            valueX = rawX;
            valueY = rawY;
            valueZ = rawZ;
            newReading = false;
        }
        // Each branch subtracts the offset, because a negative offset is added back as its
        // absolute value. With offsetX = -3 a reading of 20 becomes 23; with offsetX = 3 it
        // becomes 17.
        if (offsetX > 0) {
            valueX = valueX - offsetX;
        } else {
            valueX = valueX + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            valueY = valueY - offsetY;
        } else {
            valueY = valueY + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            valueZ = valueZ - offsetZ;
        } else {
            valueZ = valueZ + Math.abs(offsetZ);
        }

        // Scaling happens after the offsets, so offsets are in microtesla. Example: 45 µT becomes
        // 0.45.
        if (gaussUnits) {
            valueX=valueX/100;
            valueY=valueY/100;
            valueZ=valueZ/100;
            xText = dformatter.format(valueX);
        }
        else {
            xText = dformatter.format(valueX);
        }

        yText = dformatter.format(valueY);
        zText = dformatter.format(valueZ);

        // Magnitude of the corrected vector, in the same unit as the components: x 30, y 40, z 0
        // gives 50, shown as = 50.00.
        magnitude = Math.sqrt(valueX * valueX + valueY * valueY + valueZ * valueZ);

        totalText = dformatter.format(magnitude) + "";
        gValueView.setText(" = " + totalText);

        if (alertEnabled) {

            // The tone frequency is set on every check at or above the threshold, but playback and
            // its feeder thread start only on the first one.
            if (magnitude >=alertThreshold) {
                alertTone.setFrequency(alertFrequency);

                // alertPlaying makes sure only one playback thread is started while the field
                // stays above the threshold. That thread feeds chunks until alertTone stops
                // playing.
                if (!alertPlaying ) {
                    alertTone.play();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            while (alertTone.isPlaying()) {
                                   alertTone.writeBuffer();
                            }
                        }
                    }).start();

                    alertPlaying = true;
                }
            } else {
                // Below the threshold the tone is paused and the flag cleared, so a later crossing
                // calls play again and starts a new feeder thread.
                alertPlaying = false;
                alertTone.pause();
            }
        }



        // Rows are logged only while recording and not paused, so pauses leave gaps in the file.
        // Elapsed time comes from the wall clock: 2,500 ms after the start gives a row such as
        // 2.500,12.34,-5.60,40.00,42.23 with comma separators.
        if (recordingState == 1 && playState == 0 && timeOffset >= 0.0 && !useLocalTime) {
            elapsedSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000;
            timeText= dtime.format(elapsedSeconds);
                logLines.add(timeText + separator);
                logLines.add(xText + separator);
                logLines.add(yText + separator);
                logLines.add(zText + separator);
                logLines.add(totalText + "\n");
                rowCount++;

        }
        // Same row with clock time instead. Each entry ends with the separator except the total,
        // which ends the line.
        if (recordingState == 1 && playState == 0 && timeOffset >= 0.0 && useLocalTime) {

            timeText= simpleDateFormat.format(new Date()) ;

            logLines.add( timeText + separator);
            logLines.add(xText + separator);
            logLines.add(yText + separator);
            logLines.add(zText + separator);
            logLines.add(totalText + "\n");
            rowCount++;
        }
        // Every 100 rows the buffered strings are joined and appended, so logLines does not grow
        // for the whole recording. An IOException is printed, and those rows are dropped because
        // the counter and list are reset either way.
        if(rowCount==100) {
            String pendingRows = "";

            for (String s : logLines) {
                pendingRows = pendingRows + s;
            }

            try {
                writer.append(pendingRows);

            } catch (IOException e) {
                e.printStackTrace();
            }
            rowCount = 0;
            logLines.clear();

        }
        // The text views are refreshed on every call, including calls where no new reading
        // arrived.
        xValuesView.setText("x: " + xText + " ");
        yValuesView.setText("y: " + yText + " ");
        zValuesView.setText("z: " + zText + "       ");
    }
    /**
     * Shows an explanation dialog only when write access is missing; its OK button asks the system
     * for it with request code 1. The request is asynchronous, so the fab click that calls this
     * checks the permission again right away and does nothing on that click if access is still
     * missing.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE )
                == PackageManager.PERMISSION_GRANTED ) {
        } else {
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder
                    (getActivity(), R.style.AppCompatAlertDialogStyle);
            dialog.setTitle(getString(R.string.permission_required));
            dialog.setMessage(R.string.write_file_permission);
            dialog.setPositiveButton
                    ("OK", new DialogInterface.OnClickListener
                            () { public void	onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } } );
            dialog.show();
        }
    }
    @Override
    public void	onAccuracyChanged(Sensor sensor, int accuracy) {}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v=inflater.inflate(R.layout.fragment_magnetometer, container, false);
        // Bottom navigation swaps in another fragment for the digital and multichart items. The
        // graph item is this fragment, so it leaves selectedFragment null and nothing changes.
        BottomNavigationView bottomNavigationView = (BottomNavigationView) v.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment selectedFragment = null;
                switch (item.getItemId()) {
                    case R.id.digital:
                        selectedFragment = new DigitalMagnetometerFragment();
                        break;
                    case R.id.graph:
                        break;
                    case R.id.multichart:
                        selectedFragment = new MagnetometerFragmentMultipleGXYZ();
                        break;
                }
                if (selectedFragment!=null) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.content_frame,selectedFragment);
                    ft.commit();
                }

                // Returning false tells the view not to show the tapped item as selected.
                return false;
            }
        });

        // DecimalFormatSymbols built without a locale uses the default one, the same locale
        // dformatter formats with, so the separator chosen in loadPreferences matches the numbers
        // it writes.
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols fmt = new DecimalFormatSymbols ();
        decimalSeparator = fmt.getDecimalSeparator();
        xValuesView = v.findViewById(R.id.x_values);
        yValuesView = v.findViewById(R.id.y_values);
        zValuesView = v.findViewById(R.id.z_values);
        TextView maxval= v.findViewById(R.id.max_range_textView);
        gValueView = v.findViewById(R.id.valueg);

        // The sensor manager and tone are created here because onResume and onPause use them.
        // getDefaultSensor returns null on devices without a magnetic field sensor.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        alertTone=new AlertTone();
        alertTone.setVolume(100);

        magnetometer = sensorManager.
                getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        final SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The four axis preferences, each defaulting to true. Every combination except all four
        // set or none set replaces this fragment at once with another fragment. The same checks
        // run again in onResume, so the choice is checked whenever the fragment resumes.
        useLocalTime=sharedPrefs.getBoolean("checkboxPrefLocal", false);
        boolean axisMT=sharedPrefs.getBoolean("axisMT",true);
        boolean axisMX=sharedPrefs.getBoolean("axisMX",true);
        boolean axisMY=sharedPrefs.getBoolean("axisMY",true);
        boolean axisMZ=sharedPrefs.getBoolean("axisMZ",true);
        // switch to the fragment that shows the selected combination of axes
        if (axisMT && axisMX && axisMY && !axisMZ) {
            Fragment frag=new GXYMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && axisMX && !axisMY && axisMZ) {
            Fragment frag=new GXZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && !axisMX && axisMY && axisMZ) {
            Fragment frag=new GYZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && axisMX && !axisMY && !axisMZ) {
            Fragment frag=new GXMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && axisMX && !axisMY && !axisMZ) {
            Fragment frag=new XMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && !axisMX && axisMY && !axisMZ) {
            Fragment frag=new YMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && !axisMX && !axisMY && axisMZ) {
            Fragment frag=new ZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && axisMX && axisMY && axisMZ) {
            Fragment frag=new XYZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && axisMX && axisMY && !axisMZ) {
            Fragment frag=new XYMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && axisMX && !axisMY && axisMZ) {
            Fragment frag=new XZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && !axisMX && axisMY && axisMZ) {
            Fragment frag=new YZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && !axisMX && axisMY && !axisMZ) {
            Fragment frag=new GYMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();

        }

        if (axisMT && !axisMX && !axisMY && axisMZ) {
            Fragment frag=new GZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && !axisMX && !axisMY && !axisMZ) {
            Fragment frag=new GMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }



        // Without the compass feature the user is told, but setup continues.
        if (!getActivity().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)){

            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder
                    (getActivity(), R.style.AppCompatAlertDialogStyle);
            dialog.setTitle(getString(R.string.magnetometer_not_detected));
            dialog.setMessage(getString(R.string.no_magnetometer));
            dialog.setPositiveButton
                    ("OK", null);
            dialog.show();


        }

        renderer.W(true);


        final FloatingActionButton fab= (FloatingActionButton) v.findViewById(R.id.fab);
        final ImageButton  pauseButton= (ImageButton) v.findViewById(R.id.imageButton);
        final ImageButton  restartButton= (ImageButton) v.findViewById(R.id.restart_button);

        long currentTimeMillis = SystemClock.uptimeMillis();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Orientation is fixed from the stored preference: 1 requests landscape, anything else
        // requests portrait.
        orientation=sharedPreferences.getInt("orientation",orientation);
        if (orientation==1) {

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Queues a layout request for the button to run after the current UI work.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }


        });


        // The fab toggles recording. With write access it bumps recordingState, so 0 becomes 1 to
        // start and 1 becomes 2 to stop, and both cases are handled below in the same click.
        // Without access nothing is started.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                if ( getContext().checkCallingOrSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE )
                        == PackageManager.PERMISSION_GRANTED ) {

                    // create folder

                    File folder = new File(Environment.getExternalStorageDirectory()
                            + "/PhysicsToolboxSuitePro/");

                    boolean success = true;
                    if (!folder.exists()) {
                        success = folder.mkdir();
                    }
                    recordingState=recordingState+1;
                }
                loadPreferences();

                // Recording always goes to this fixed file name. The stop handler later renames
                // the file to the name the user enters.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordingState == 1) {

                    Calendar c = Calendar.getInstance();

                    // The timestamp becomes the suggested file name. replaceAll removes the space
                    // between date and time, so the two run together.
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(c.getTime());
                    fileName = timeStamp;
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // Start time for elapsedSeconds in updateReadings.
                    recordStartMillis = System.currentTimeMillis();

                    try {
                        // Opening the FileWriter truncates any earlier file with the same name.
                        // The header row is then written with the locale's separator, e.g.
                        // time;Bx;By;Bz;BT where the decimal separator is a comma.
                        writer = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        writer.write("time" + separator + "Bx" + separator + "By" + separator + "Bz" + separator + "BT" + "\n");

                    } catch (IOException ex) {
                        // On failure recording is reset to idle and the click ends before the icon
                        // changes, so the next click tries again from 0.
                        Log.e("One", "Could not write file " + ex.getMessage());
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }

                //Stop recording

                if (recordingState == 2) {

                    // Stop: the rows still buffered since the last 100-row append are written,
                    // then the file is flushed and closed.
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    try {

                        String pendingRows = "";


                        for (String s : logLines) {
                            pendingRows = pendingRows + s;
                        }

                        writer.append(pendingRows);
                        writer.flush();
                        writer.close();
                        logLines.clear();
                        recordingState=0;

                    } catch (IOException ex) {
                        // After a write error the writer is still closed so the file handle is
                        // released. recordingState is reset to 0 a little further down in either
                        // case.
                        Log.e("One", "Could not write file " + ex.getMessage());
                        try {
                            writer.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // The name dialog is prefilled with the start timestamp, and append places the
                    // cursor after it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));

                    // Set up the input
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setTextColor(Color.WHITE);
                    // Specify the type of input expected
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    String prefilledName=text.getText().toString()+ fileName;
                    text.setText("");
                    text.append(prefilledName);
                    builder.setView(text);

                    // Set up the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The chosen name is saved under the fileName preference, and the file
                            // is renamed inside the same folder with .csv added.
                            fileName = text.getText().toString();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("fileName",fileName);
                            editor.commit();
                            File renamedFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // The rename only changes the name. After a failure, sharing
                            // continues with the original file.
                            boolean success = file.renameTo(renamedFile);

                            if (!success) {
                                // File was not successfully renamed
                                System.out.println("File was not successfully renamed");
                                // After a failed rename, sharing and the saved message use the
                                // original path and name.
                                renamedFile = file;
                                fileName = "accelerometer_log";
                            }

                            // FileProvider turns the file into a content URI, and
                            // FLAG_GRANT_READ_URI_PERMISSION lets the app the user picks read it.
                            Uri fileUri = FileProvider.getUriForFile
                                    (getContext(), "net.dallatix.physicstoolboxsuitepro.provider", renamedFile);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, logLines.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));
                            String msgMedia;
                            msgMedia = getString(R.string.file_saved) +" /PhysicsToolboxSuitePro/" + fileName + ".csv";
                            // The empty action gives the indefinite snackbar a button that
                            // dismisses it.
                            View.OnClickListener myOnlyhandler = new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                }
                            };
                            Snackbar mySnackbar = Snackbar.make(getView(),
                                    msgMedia, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnlyhandler);
                            mySnackbar.show();
                            // Hides the keyboard that was forced open when the dialog appeared.
                            inputMethodManager = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                            inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);

                        }
                    });


                    // These steps run as soon as the dialog is shown, before the user presses OK:
                    // the keyboard is forced open for the name field, the button gets its start
                    // icon back and the state returns to idle.
                    builder.show();
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    logLines.clear();
                    // If recording stopped while paused, plotting resumes. Update's loop has
                    // already ended, so a new task is started after cancelling any that is still
                    // running.
                    if (playState == 1) {
                        playState = 0;
                        pauseButton.setImageResource(R.drawable.pause);
                        if(updateTask!=null && updateTask.getStatus()!= AsyncTask.Status.FINISHED) {
                            updateTask.cancel(true);
                        }
                        updateTask = new Update();
                        updateTask.execute(new Context[]{ getActivity().getApplicationContext()});
                    }
                    playState=0;
                }


            }
        });


        // The first click stops plotting, because Update's loop exits once playState is 1.
        // Readings keep updating the text, but no rows are logged. The second click starts a new
        // Update task.
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playState++;
                if (playState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    resumeStartMillis = SystemClock.uptimeMillis();

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }

                }
                if (playState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    playState = 0;

                    pauseStartMillis = SystemClock.uptimeMillis();
                    pauseSeconds = pauseStartMillis - resumeStartMillis + totalPauseTime;
                    pauseSeconds = pauseSeconds / 1000;
                    resumeStartMillis = 0;
                    pauseStartMillis = 0;
                    totalPauseTime = totalPauseTime + pauseSeconds;


                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                    if(updateTask!=null && updateTask.getStatus()!= AsyncTask.Status.FINISHED) {
                        updateTask.cancel(true);
                    }
                    updateTask = new Update();
                    updateTask.execute(new Context[]{ getActivity().getApplicationContext()});

                }

            }
        });
        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restart();
            }


        });

        float xRangeValue;

        // densityDpi is matched against the standard density buckets; any value between buckets
        // falls to the default case.
        int density = getResources().getDisplayMetrics().densityDpi;

        // chart margins and text sizes depend on the screen density
        switch(density)
        {
            case DisplayMetrics.DENSITY_LOW:
                renderer.a0(new int[]{20, 30, 15, 0});
                xRangeValue = 14;
                renderer.j1(xRangeValue);
                renderer.U(xRangeValue);
                renderer.Y(xRangeValue);
                renderer.Z(xRangeValue);
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                renderer.a0(new int[]{20, 30, 15, 0});
                xRangeValue = 14;
                renderer.j1(xRangeValue);
                renderer.U(xRangeValue);
                renderer.Y(xRangeValue);
                renderer.Z(xRangeValue);
                break;

            case DisplayMetrics.DENSITY_HIGH:
                renderer.a0(new int[]{20, 35, 25, 0});

                xRangeValue = 21;
                renderer.j1(xRangeValue);
                renderer.U(xRangeValue);
                renderer.Y(xRangeValue);
                renderer.Z(xRangeValue);
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                renderer.a0(new int[]{20, 30, 25, 0});

                xRangeValue = 30;
                renderer.j1(xRangeValue);
                renderer.U(xRangeValue);
                renderer.Y(xRangeValue);
                renderer.Z(xRangeValue);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                renderer.a0(new int[]{20, 45, 50, 0});

                xRangeValue = 36;
                renderer.j1(xRangeValue);
                renderer.U(xRangeValue);
                renderer.Y(xRangeValue);
                renderer.Z(xRangeValue);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                renderer.a0(new int[]{20, 65, 105, 0});
                xRangeValue = 55;
                renderer.j1(xRangeValue);
                renderer.U(xRangeValue);
                renderer.Y(xRangeValue);
                renderer.Z(xRangeValue);
                break;
            default:
                renderer.a0(new int[]{20, 35, 25, 0});
                xRangeValue = 30;
                renderer.j1(xRangeValue);
                renderer.U(xRangeValue);
                renderer.Y(xRangeValue);
                renderer.Z(xRangeValue);
        }

        // Densities strictly between 480 and 640 dpi, such as 560, match no case above and got the
        // default values. Here they get the same values as the 640 dpi case.
        if ( ((getResources().getDisplayMetrics().densityDpi)>480)
                && (getResources().getDisplayMetrics().densityDpi <640) ) {
            renderer.a0(new int[]{20, 65, 105, 0});
            xRangeValue = 55;
            renderer.j1(xRangeValue);
            renderer.U(xRangeValue);
            renderer.Y(xRangeValue);
            renderer.Z(xRangeValue);
        }




        renderer.X(true);

        renderer.T(getString(R.string.magnetic_vs_time));
        renderer.Q(true);
        renderer.S(Color.rgb(33, 33, 33));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.magnetic_field));
        renderer.c0(true);
        renderer.V(true);


        renderer.k1(Color.rgb(33, 33, 33));
         renderer.R(Color.WHITE);

        renderer.l1(true, true);
        renderer.C1(true, true);

        renderer.y1(Paint.Align.LEFT);



        // gaussUnits is still its initial false on a new instance. onResume sets the axis title
        // again after reading the gauss preference.
        if(gaussUnits) {
            renderer.A1(getString(R.string.magnetic_gauss));
        }


        // Create a new series of data
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        new org.achartengine.model.XYSeries(seriesTitle);
        rendererX.f(Color.rgb(211, 47, 47));
        rendererY.f(Color.rgb(76, 175, 80));
        rendererZ.f(Color.rgb(79, 195, 247));
        totalRenderer.f(Color.WHITE);

        renderer.a(rendererX);
        renderer.a(rendererY);
        renderer.a(rendererZ);
        renderer.a(totalRenderer);

        // Four series named x, y, z and Btotal. onProgressUpdate passes each tick's values to
        // them, and the dataset receives them in that order.
        seriesX = new org.achartengine.model.XYSeries("x");
        seriesY = new org.achartengine.model.XYSeries("y");
        seriesZ= new org.achartengine.model.XYSeries("z");
        seriesTotal= new org.achartengine.model.XYSeries("Btotal");

        dataset.b(seriesX);
        dataset.b(seriesY);
        dataset.b(seriesZ);
        dataset.b(seriesTotal);


        XYSeriesRenderer r = new XYSeriesRenderer();
        return v;



    }

    @Override
    public void onDestroy() {
        // An active recording is finished when the fragment is destroyed. The listener is
        // unregistered first so no further sensor event adds rows, then buffered rows are written
        // and the file closed. An IOException is logged, and the remaining rows are still
        // discarded.
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String pendingRows = "";
                for (String s : logLines) {
                    pendingRows = pendingRows + s;
                }
                writer.append(pendingRows);
                writer.flush();
                writer.close();
            } catch (IOException ex) {
                Log.e("One", "Could not write file " + ex.getMessage());
            }
            logLines.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void	onPause() {


        // Plotting stops and the tone is released when the fragment leaves the foreground. While
        // recording, the listener stays registered, so in fastest mode rows keep being logged in
        // the background; otherwise it is unregistered.
        updateTask.cancel(true);
        alertTone.release();
        alertPlaying = false;
        if (recordingState!=1) {
            sensorManager.unregisterListener(this);
        }

        super.onPause();

    }
    @Override
    public void	onResume() {
        super.onResume();

        // A new Update task replaces any unfinished one, so only one loop advances elapsedTime and
        // plots.
        if(updateTask!=null && updateTask.getStatus()!= AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(new Context[]{ getActivity().getApplicationContext()});
        final SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        useLocalTime=sharedPrefs.getBoolean("checkboxPrefLocal", false);
        fastestMode=sharedPrefs.getBoolean("fastest",true);
        gameMode=sharedPrefs.getBoolean("game",false);
        sharedPrefs.getBoolean("ui",false);
        normalMode=sharedPrefs.getBoolean("normal",false);
        sampleRate=sharedPrefs.getFloat("customSample",1.0f);
        boolean axisMT=sharedPrefs.getBoolean("axisMT",true);
        boolean axisMX=sharedPrefs.getBoolean("axisMX",true);
        boolean axisMY=sharedPrefs.getBoolean("axisMY",true);
        boolean axisMZ=sharedPrefs.getBoolean("axisMZ",true);
        boolean linesmall=sharedPrefs.getBoolean("linesmall",false);
        boolean linemedium=sharedPrefs.getBoolean("linemedium",false);
        boolean linelarge=sharedPrefs.getBoolean("linelarge",false);

        boolean screen_on=sharedPrefs.getBoolean("screen_on",false);
        // A non-empty alert value turns the tone on with that threshold, and an empty or missing
        // value turns it off. A value that is not a number makes parseFloat throw.
        alertValue = sharedPrefs.getString("alertValueMagnetometer", alertValue);
        if (alertValue != null && !alertValue.isEmpty()) {
           alertEnabled=true;
            alertThreshold=Float.parseFloat(alertValue);
        }
        else {
            alertEnabled=false;
        }

        // Each offset falls back to its current value, 0 on a new instance, when the preference is
        // absent.
        float tempX = offsetX;
        offsetX = sharedPrefs.getFloat("offsetxmagnetometer", tempX);
        float tempY = offsetY;

        offsetY = sharedPrefs.getFloat("offsetymagnetometer",tempY);
        float tempZ = offsetZ;
        offsetZ = sharedPrefs.getFloat("offsetzmagnetometer",tempZ);

        // screen_on keeps the display awake while this fragment is shown; clearing the flag
        // otherwise undoes an earlier setting.
        if (screen_on) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The axis title follows the unit setting.
        gaussUnits=sharedPrefs.getBoolean("gauss",false);
        renderer.A1(getString(R.string.magnetic_field));
        if(gaussUnits) {
            renderer.A1(getString(R.string.magnetic_gauss));
        }
        // Line-size preferences pass 4 by default, 3 for linesmall, 4 for linemedium and 7 for
        // linelarge. They are checked in that order, so when several are set the later one wins:
        // linesmall together with linelarge gives 7.
        rendererX.u(4);
        rendererY.u(4);
        rendererZ.u(4);
        totalRenderer.u(4);

        if(linesmall) {
            rendererX.u(3);
            rendererY.u(3);
            rendererZ.u(3);
            totalRenderer.u(3);
        }
        if(linemedium) {
            rendererX.u(4);
            rendererY.u(4);
            rendererZ.u(4);
            totalRenderer.u(4);
        }
        if(linelarge) {
            rendererX.u(7);
            rendererY.u(7);
            rendererZ.u(7);
            totalRenderer.u(7);
        }

        if (axisMT && axisMX && axisMY && !axisMZ) {
            Fragment frag=new GXYMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && axisMX && !axisMY && axisMZ) {
            Fragment frag=new GXZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && !axisMX && axisMY && axisMZ) {
            Fragment frag=new GYZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && axisMX && !axisMY && !axisMZ) {
            Fragment frag=new GXMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && axisMX && !axisMY && !axisMZ) {
            Fragment frag=new XMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && !axisMX && axisMY && !axisMZ) {
            Fragment frag=new YMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && !axisMX && !axisMY && axisMZ) {
            Fragment frag=new ZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && axisMX && axisMY && axisMZ) {
            Fragment frag=new XYZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && axisMX && axisMY && !axisMZ) {
            Fragment frag=new XYMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && axisMX && !axisMY && axisMZ) {
            Fragment frag=new XZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (!axisMT && !axisMX && axisMY && axisMZ) {
            Fragment frag=new YZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && !axisMX && axisMY && !axisMZ) {
            Fragment frag=new GYMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && !axisMX && !axisMY && axisMZ) {
            Fragment frag=new GZMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        if (axisMT && !axisMX && !axisMY && !axisMZ) {
            Fragment frag=new GMagnetometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame,frag);
            ft.commit();
        }

        // The chart view is built once, on the first resume, because it needs getView() and the
        // layout from onCreateView. Later resumes reuse it.
        if (chartView==null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView =  org.achartengine.ChartFactory.b(getActivity(), dataset, renderer);
            renderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long click is consumed only when it lands on a series point.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.addZoomListener(new org.achartengine.tools.ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent zoomEvent) {
                    zoomEvent.a();
                }

                @Override
                public void zoomReset() {

                }
            }, true, true);
            chartView.a(new org.achartengine.tools.PanListener() {
                @Override
                public void panApplied() {
                }
            });
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Registration depends on the modes. Fastest uses SENSOR_DELAY_FASTEST, and updateReadings
        // runs on each event. Normal passes 1000 as a sampling period in microseconds and
        // refreshes from a thread once per second. onSensorChanged calls updateReadings only in
        // fastest mode, so in normal mode that thread is the only path to the views.
        if(fastestMode || normalMode || gameMode) {
            if(fastestMode) {
                // listener is the SensorEventListener
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST);
            }

            if(normalMode) {
                sensorManager.registerListener(this, magnetometer, 1000);

                // Interrupting the previous thread leaves a single refresh thread after repeated
                // resumes. onStop interrupts it too.
                if (updateThread != null) {
                    updateThread.interrupt();
                }

                // refresh the readings on the UI thread once per second
                final int delayMs = 1000;
                updateThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // An interrupt during the sleep throws InterruptedException, which
                            // ends the loop.
                            while (!isInterrupted()) {
                                Thread.sleep(delayMs);
                                // no handler in this thread, switch to the UI thread to access the views
                                if (getActivity()== null) {
                                    // fragment is detached, exit this thread
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateReadings();
                                    }
                                });
                            }

                        } catch (InterruptedException e) {
                            System.out.println("missing activity");

                        }
                    }
                };
                updateThread.start();
            }

        }

        if (gameMode) {

            // delayMs is 1000 / sampleRate, truncated: a rate of 4 gives 250, so the thread sleeps
            // 250 ms between refreshes, and 3 gives 333. A rate of 0 divides to infinity, which
            // the int cast turns into Integer.MAX_VALUE.
            final int delayMs = (int) (1000.0f/sampleRate);
            sensorManager.registerListener(this, magnetometer, delayMs);

            // refresh the readings on the UI thread at the custom sample rate
            if (updateThread != null) {
                updateThread.interrupt();
            }
            updateThread = new Thread() {
                @Override
                public void run() {

                    try {
                        while (!isInterrupted()) {
                            Thread.sleep(delayMs);
                            // no handler in this thread, switch to the UI thread to access the views

                            if (getActivity()== null) {
                                // fragment is detached
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateReadings();
                                }
                            });

                        }

                    } catch (InterruptedException e) {
                        System.out.println("missing activity");
                    }
                }
            };
            updateThread.start();
        } else {

            // Outside game mode the listener is also registered here with SENSOR_DELAY_FASTEST.
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST);

        }
    }

    /**
     * Background ticker for the chart. doInBackground sleeps 100 ms per tick, advances elapsedTime
     * and reports progress, and onProgressUpdate plots the current values on the UI thread. The
     * task stops when paused or cancelled, and an AsyncTask runs only once, so each resume or
     * unpause needs a new instance.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... contexts) {
            int i = 0;
            // The loop ends when playState is 1. cancel(true) interrupts the sleep; the exception
            // is caught below, and the next pass sees isCancelled() and breaks.
            while (playState != 1) {

                try {

                    Thread.sleep(100);

                    double leftRange = renderer.s0();
                    double rightRange = renderer.u0();

                    // Ten ticks add about one second to elapsedTime. The real interval is a little
                    // longer, because the work in each tick adds to the 100 ms sleep.
                    elapsedTime=elapsedTime + 0.1;

                    if (!this.isCancelled()) {

                        // follow the newest data unless the visible range is unset
                        if ((leftRange != Double.MAX_VALUE && leftRange != -Double.MAX_VALUE) ||
                                (rightRange != Double.MAX_VALUE && rightRange != -Double.MAX_VALUE)) {
                            renderer.G0();
                            double maxX = dataset.d(1).l() ;
                            // minX keeps the current span width ending at maxX: a span from 10 to
                            // 31 with maxX 50 gives minX 29.
                            double minX = maxX - Math.abs(leftRange - rightRange) ;

                            // playState can change between ticks, so it is checked again here.
                            if (playState == 1) {
                                renderer.l1(true, true);
                            }
                            else {
                                renderer.l1(false, true);
                                renderer.o1(maxX);
                                renderer.q1(minX);

                            }
                        }
                        // publishProgress hands the tick index to onProgressUpdate on the UI
                        // thread.
                        publishProgress(i);
                        i++;

                    } else {
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }//while loop ends

            return "COMPLETE!";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (playState != 1) {
                // Moving average example: x values 10, 12, 14 and 16 in the four slots are plotted
                // as 13. Each tick overwrites one slot, so a point averages the last four ticks,
                // which can repeat one reading if no new one arrived in between.
                if (movingAverage) {
                    bufferX[bufferIndex] = valueX;
                    bufferY[bufferIndex] = valueY;
                    bufferZ[bufferIndex] = valueZ;
                    bufferTotal [bufferIndex] =(float) magnitude;
                    bufferIndex++;

                    if (bufferIndex == 4) {
                        bufferIndex = 0;
                    }
                    // Points are held back until the fourth slot has been filled once and the
                    // magnitude is above 5 µT, which is 0.05 when shown in gauss.
                    if (bufferX[3]!=0 && magnitude>(gaussUnits ? 0.05 : 5)) {
                        seriesX.a(elapsedTime, (bufferX[0] + bufferX[1] + bufferX[2] + bufferX[3]) / 4.0f);
                        seriesY.a(elapsedTime, (bufferY[0] + bufferY[1] + bufferY[2] + bufferY[3]) / 4.0f);

                        seriesZ.a(elapsedTime, (bufferZ[0] + bufferZ[1] + bufferZ[2] + bufferZ[3]) / 4.0f);

                        seriesTotal.a(elapsedTime, (bufferTotal[0] + bufferTotal[1] + bufferTotal[2] + bufferTotal[3]) / 4.0f);
                    }
                }

                else {
                    // Without averaging, points are added only when magnitude exceeds 0.2. Nothing
                    // is plotted before the first updateReadings call, while magnitude is still 0.
                    if (magnitude>0.2) {
                        seriesX.a(elapsedTime, valueX);
                        seriesY.a(elapsedTime, valueY);
                        seriesZ.a(elapsedTime, valueZ);
                        seriesTotal.a(elapsedTime, magnitude);
                    }

                }
            }
            double maxX= seriesY.l();
            maxX=dataset.d(1).l();
            // minX is maxX minus 21. While maxX is below 24, minX is below 3 and both are passed
            // to the renderer, e.g. maxX 10 gives minX -11. From 24 on this step is skipped.
            double minX = maxX - 21 ;
            if (minX<3) {
                renderer.q1(minX);
                renderer.o1(maxX);
            }



            // chartView is null until the first onResume builds it, and this call is skipped while
            // paused.
            if (chartView!=null && playState != 1) {
                chartView.c();}

        }


    }

    @Override
    public void	onSensorChanged(SensorEvent event) {

        // These are the raw x, y, z field components in microtesla, as Android reports them for
        // TYPE_MAGNETIC_FIELD. updateReadings copies them into valueX, valueY and valueZ, which the
        // chart plots, and applies offsets and units there.
        rawX = event.values[0];
        rawY = event.values[1];
        rawZ = event.values[2];
        newReading = true;

        // In fastest mode each event refreshes the views at once. In the other modes the values
        // wait for the refresh thread, and when several events arrive between refreshes only the
        // last is used.
        if (fastestMode) {
            updateReadings();
        }
    }
    @Override
    public void	onStop() {
        super.onStop();
        // Ends the refresh thread when the fragment is no longer visible; onResume starts a new
        // one.
        if (updateThread != null) {
            updateThread.interrupt();
        }

    }


}
