/*
 * Shows the accelerometer's z reading in g on a scrolling achartengine chart, shows x, y, z and
 * total g in text views, and records all four to a CSV file in a PhysicsToolboxSuitePro folder on
 * external storage. onSensorChanged converts each event to g, applies the stored offsets or a
 * smoothing filter, and updates the text views. While recording and not paused, it also buffers
 * rows, which are written every 100 rows and again on stop. A background Update task ticks every
 * 100 ms, advancing elapsedSeconds and publishing progress, so the UI thread adds the latest gZ to
 * the series and repaints. The floating button moves recordState from idle to recording to stop,
 * where the file is renamed from user input and shared; the pause button toggles pauseState, which
 * halts both plotting and logging. On creation and on every resume, the axis and FFT preferences
 * may replace this fragment in content_frame with another chart fragment.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import sensor.processing.filter.lowpass.LowPassFilter;
import sensor.processing.filter.lowpass.impl.SmoothingFilter;

/**
 * This fragment displays the z-axis g-force of the accelerometer on a graph.
 * The x, y and z values and the total g-force are also shown in text view objects.
 */


public class ZAccelerometerFragment extends Fragment implements SensorEventListener {

    public ZAccelerometerFragment() {
        new SimpleDateFormat("HH:mm:ss.SSS");
        new XYSeriesRenderer();
    }

    /**
     * Looked up first only to read the accelerometer's maximum range, then pointed at the gravity
     * sensor when the "kalman" preference is set. The registrations in onResume look their sensor
     * up again rather than reading this field.
     */
    Sensor accelerometerSensor;
    /**
     * Calibration offsets in g, read from preferences on every resume and subtracted from each
     * axis in onSensorChanged.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    TextView maxRangeView, xValuesView, yValuesView, zValuesView, gValueView;

    private String gForceText;

    String timeText;

    InputMethodManager inputMethodManager;

    private LowPassFilter kalmanFilter;

    /**
     * Decimal separator of the default locale, read in onCreateView; loadPreferences uses it to
     * choose the CSV column separator, so it must be set first.
     */
    char decimalSeparator;
    /**
     * Filled by loadPreferences: "kalman" switches the source to the gravity sensor,
     * "movingaverage" plots a four-sample average, and "fftgforce" makes onResume swap in the FFT
     * fragment.
     */
    boolean kalmanEnabled, movingAverageEnabled, fftEnabled = false;

    /**
     * Sampling-rate preferences. Each one that is set registers the listener at the matching
     * SensorManager delay, and with none set the fastest delay is used.
     */
    private boolean fastestEnabled, gameEnabled, uiEnabled, normalEnabled;


    /**
     * rawValues receives a copy of the event values for the low-pass filter, and filteredValues
     * holds what the filter returns.
     */
    private float[] rawValues = new float[3], filteredValues = new float[3];

    boolean lowPassEnabled = false;

    /**
     * recordStartMillis is the wall-clock start of a recording and recordSeconds is the seconds
     * time column derived from it. elapsedSeconds is the chart's time axis, advanced 0.1 per
     * Update tick and never reset, so it carries on across resumes.
     */
    double recordStartMillis = 0, elapsedSeconds, recordSeconds = 0, timeOffset;

    /**
     * When set, the CSV time column is the wall clock formatted as HH:mm:ss:SSS instead of seconds
     * since recording started.
     */
    boolean useDeviceTime;

    /**
     * Column separator for the CSV. It becomes ";" when the locale writes decimals with a comma,
     * so a value such as "0,12345" stays a single column.
     */
    String separator = ",";

    /**
     * Latest axis values in g with five decimals, the precision written to the CSV; the text views
     * show only two decimals.
     */
    public String xText, yText, zText;
    double gMagnitude = 0;

    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");

    DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");

    /**
     * Root under which the working log file and the renamed copies are kept, in the
     * PhysicsToolboxSuitePro folder.
     */
    File externalStorageDir = Environment.getExternalStorageDirectory();

    /**
     * Rows added to logBuffer since the last write. At 100, the joined buffer is appended to
     * logWriter and both are reset.
     */
    private int pendingRowCount = 0;

    /**
     * Default recording name built from the start time; on stop it is replaced by the name typed
     * in the dialog, or by "accelerometer_log" if the rename fails.
     */
    private String fileName = "";

    /**
     * The dataset holds zSeries only, so it sits at index 0, where the Update task and
     * onProgressUpdate read it.
     */
    private XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    private GraphicalView chartView;
    private XYSeries zSeries;


    /**
     * Open only between the start and stop of a recording: opened in the button handler, appended
     * to from onSensorChanged, and closed on stop or in onDestroy.
     */
    private BufferedWriter logWriter;

    /**
     * pauseStartTime and pauseEndTime are SystemClock uptime readings taken by the pause button;
     * the derived pausedAccumulated is subtracted from the chart time of each new point.
     */
    long pauseStartTime = 0;
    long pauseEndTime = 0;
    long pausedTotal = 0;
    long pausedAccumulated = 0;

    private SensorManager sensorManager;

    /**
     * Background ticker for the chart. It is cancelled in onPause, onDetach and restartActivity,
     * and a fresh one is started on each onResume.
     */
    protected Update updateTask;
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    /**
     * Latest per-axis g values, written by onSensorChanged and read by onProgressUpdate to plot
     * gZ; both callbacks run on the main thread.
     */
    private float gX = 0, gY = 0, gZ = 0;


    /**
     * Single renderer for the z line; onResume sets its width from the line-size preferences.
     */
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();


    /**
     * Pending CSV text, five strings per row: time, x, y and z, each ending in the separator, and
     * the total ending in a newline. The joined text is appended when 100 rows collect, on stop,
     * and in onDestroy.
     */
    ArrayList<String> logBuffer = new ArrayList<String>();

    /**
     * 0 while running and 1 while paused. The pause button increments it, and a value of 2 is set
     * back to 0 straight away.
     */
    public int pauseState = 0;
    /**
     * 0 when idle and 1 while recording. The button handler raises it to 2 only for the stop
     * branch, which returns it to 0.
     */
    int recordState = 0;

    float[] movingWindowValues = new float[4];
    /**
     * Circular window of the last four gZ values for the moving average. windowIndex is the next
     * slot to fill and wraps from 4 back to 0.
     */
    float[] averageWindow = new float[4];
    int windowIndex = 0;

    /**
     * Reads the sampling-rate, time-format and filter preferences into fields and picks the CSV
     * separator. A decimal separator other than ',' or '.' leaves separator unchanged, "," by
     * default.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (decimalSeparator == ',')
            separator = ";";
        if (decimalSeparator == '.')
            separator = ",";

        useDeviceTime = preferences.getBoolean("checkboxPrefLocal", false);

        fastestEnabled = preferences.getBoolean("fastest", false);

        gameEnabled = preferences.getBoolean("game", false);

        uiEnabled = preferences.getBoolean("ui", false);

        normalEnabled = preferences.getBoolean("normal", false);

        movingAverageEnabled = preferences.getBoolean("movingaverage", false);

        kalmanEnabled = preferences.getBoolean("kalman", false);

        fftEnabled = preferences.getBoolean("fftgforce", false);
    }

    /**
     * Stops the ticker, then finishes the host activity and starts it again with its own intent;
     * the no-animation flag keeps the reload from animating.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Accuracy changes are ignored; only onSensorChanged reacts to the sensor.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Builds the view, possibly hands control to another chart fragment based on the axis
     * preferences, reads the sensor's range, and wires the record, pause and restart buttons. It
     * also sets up the chart renderer; the chart view itself is created later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accelerometer , container , false);
        BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // Swaps this fragment for the vector view or the multi-chart view. Other item ids leave
        // fragment null, and nothing happens. Returning false keeps the tapped item from being
        // shown as selected.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;
                switch(item.getItemId()) {
                    case R.id.vector:
                        fragment = new VectorAccelerometerFragment();
                        break;
                        case R.id.multichart:
                        fragment = new AccelerometerFragmentMultiGXYZ();
                        break;
                }
                if (fragment != null) {
                    FragmentTransaction transaction =
                            getFragmentManager().beginTransaction();

                    transaction.replace(R.id.content_frame , fragment);

                    transaction.commit();
                }
                return false;
            }
        });

        Locale.getDefault();

        // Taken from the default locale; when it is ',' loadPreferences switches the CSV to ";"
        // columns.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

        xValuesView = (TextView) rootView.findViewById(R.id.x_values);
        yValuesView = (TextView) rootView.findViewById(R.id.y_values);
        zValuesView = (TextView) rootView.findViewById(R.id.z_values);

        maxRangeView = (TextView) rootView.findViewById(R.id.max_range_textView);

        gValueView = (TextView) rootView.findViewById(R.id.valueg);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // Axis visibility preferences, each true by default, decide which chart fragment should be
        // on screen.
        boolean showG = preferences.getBoolean("axisAG" , true);
        boolean showGX = preferences.getBoolean("axisAX" , true);
        boolean showGY = preferences.getBoolean("axisAY" , true);
        boolean showGZ = preferences.getBoolean("axisAZ" , true);

        loadPreferences();

        // Each matching combination replaces this fragment in content_frame. Counting these checks
        // and those in onResume, this fragment stays only when z alone or no axis is selected. The
        // view built below is still returned after a replacement is committed.
        if (showG == true && showGX == true && showGY == false && showGZ == true) {
            GXZAccelerometerFragment gxzFragment = new GXZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gxzFragment);

            transaction.commit();
        }

        if (showG == true && showGX == false && showGY == true && showGZ == true) {
            GYZAccelerometerFragment gyzFragment = new GYZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gyzFragment);

            transaction.commit();
        }

        if (showG == true && showGX == true && showGY == false && showGZ == false) {
            GXAccelerometerFragment gxFragment = new GXAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gxFragment);

            transaction.commit();
        }

        if (showG == false && showGX == true && showGY == false && showGZ == false) {
            XAccelerometerFragment xFragment = new XAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , xFragment);

            transaction.commit();
        }

        if (showG == false && showGX == false && showGY == true && showGZ == false) {
            YAccelerometerFragment yFragment = new YAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , yFragment);

            transaction.commit();
        }

        if (showG == false && showGX == true && showGY == true && showGZ == true) {
            XYZAccelerometerFragment xyzFragment = new XYZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , xyzFragment);

            transaction.commit();
        }

        if (showG == false && showGX == true && showGY == true && showGZ == false) {
            XYAccelerometerFragment xyFragment = new XYAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , xyFragment);

            transaction.commit();
        }

        if (showG == false && showGX == true && showGY == false && showGZ == true) {
            XZAccelerometerFragment xzFragment = new XZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , xzFragment);

            transaction.commit();
        }

        if (showG == false && showGX == false && showGY == true && showGZ == true) {
            YZAccelerometerFragment yzFragment = new YZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , yzFragment);

            transaction.commit();
        }

        if (showG == true && showGX == false && showGY == true && showGZ == false) {
            GYAccelerometerFragment gyFragment = new GYAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gyFragment);

            transaction.commit();
        }

        if (showG == true && showGX == false && showGY == false && showGZ == true) {
            GZAccelerometerFragment gzFragment = new GZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gzFragment);

            transaction.commit();
        }

        if (showG == true && showGX == false && showGY == false && showGZ == false) {
            GAccelerometerFragment gFragment = new GAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gFragment);

            transaction.commit();
        }

        sensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);

        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        float maximumRange = 0;

        // Retrieving the maximum range of device's accelerometer

        try {
            // getMaximumRange is in m/s², so dividing by 9.8 gives g: a range of 78.4 shows as
            // 8.00000. With no accelerometer, getDefaultSensor returns null, the call throws, the
            // exception is caught, and 0.00000 is shown.
            maximumRange = (float) (accelerometerSensor.getMaximumRange()/9.8);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        String maximumRangeText = fiveDecimalFormat.format(maximumRange);

        maxRangeView.setTextColor(Color.WHITE);

        maxRangeView.setText(getString(R.string.maximum_range) + maximumRangeText);

        // With the "kalman" preference the field points at the gravity sensor, matching the sensor
        // onResume registers.
        if (kalmanEnabled) {
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }
        else {
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        chartRenderer.W(true);

        /*
         * A Floating Action Button which starts and stops data recording
         */
        
        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        final ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.imageButton);

        ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);

        long startOfAppMillis = SystemClock.uptimeMillis();


        // App-wide preferences, where the save dialog stores the last chosen file name.
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Defers a layout request for the button until it has been attached and posted to the
        // view's queue.
        fab.post(new Runnable() {

            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Each tap advances the recording cycle: the first starts recording, and the next stops,
        // saves and offers the file for sharing.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // On API 23 and later, the storage permission is asked for at run time. The dialog
                // is asynchronous, so the check below still sees the old state, and a tap without
                // permission only asks.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestWritePermission();
                }


                // recordState only advances while write permission is held, so without it neither
                // branch below runs.
                if (getContext()
                        .checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                        == PackageManager.PERMISSION_GRANTED) {

                    File storageFolder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");

                    if(!storageFolder.exists()) {
                        // mkdir creates only this last folder level, under the external storage
                        // root.
                        storageFolder.mkdir();
                    }

                    recordState++;

                }
                // Reloaded so the time format and separator chosen in settings apply to this
                // recording.
                loadPreferences();

                // Fixed working file. Every recording is first written here, and FileWriter
                // without append truncates it when the next recording starts.
                final File accelLog = new File(externalStorageDir
                        + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                final EditText editText;

                if (recordState == 1) {

                    Calendar calendar = Calendar.getInstance();

                    // Default name from the current time. The space in the pattern is then
                    // stripped, giving a name shaped like yyyy-MM-ddHH.mm.ss.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");

                    fileName = simpleDateFormat.format(calendar.getTime());

                    fileName = fileName.replaceAll("\\s+" , "");


                    Snackbar.make(getView() , getString(R.string.data_recording_started) , Snackbar.LENGTH_SHORT).show();

                    // Zero point for the seconds time column computed in onSensorChanged.
                    recordStartMillis = System.currentTimeMillis();


                    try {
                        logWriter = new BufferedWriter(new FileWriter(externalStorageDir
                                + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));

                        // Header names the five columns in the order onSensorChanged buffers them.
                        logWriter.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF\n");
                    }

                    catch (IOException e){
                        Log.e("One" , "Could not write file " + e.getMessage());
                        // A failure to open the file resets to idle, so the next tap tries to
                        // start again.
                        recordState = 0;
                        return;
                    }


                    // The icon shows stop for as long as the recording runs.
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                if (recordState == 2) {

                    Snackbar.make(getView() , R.string.data_recording_stopped , Snackbar.LENGTH_SHORT).show();

                    try {

                        // Write the remaining buffered rows and close the CSV file

                        String finalData = "";

                        // Joins the rows gathered since the last 100-row write.
                        for (String row : logBuffer) {
                            finalData += row;
                        }

                        // Appends the rows still in the buffer, below the 100-row threshold,
                        // before closing.
                        logWriter.append(finalData);
                        logWriter.flush();
                        logWriter.close();

                        logBuffer.clear();
                        recordState = 0;
                    }

                    catch (IOException e) {
                        // After a failed write the writer is still closed. recordState is set to 0
                        // further down in either case.
                        Log.e("One" , "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle(getString(R.string.file_name));

                    editText = new EditText(getActivity().getApplicationContext());

                    editText.setInputType(InputType.TYPE_CLASS_TEXT);

                    // editText is brand new, so its text is empty and the proposed name is just
                    // fileName.
                    final String fileInitialName = editText.getText().toString() + fileName;

                    editText.setText("");

                    editText.append(fileInitialName);

                    alertDialogBuilder.setView(editText);

                    // On OK, the working file is renamed to the typed name, the name is stored,
                    // and a share chooser opens for the file.
                    alertDialogBuilder.setPositiveButton("OK" ,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface  dialog, int which) {
                                    String fileNameFromUser = editText.getText().toString();

                                    fileName = fileNameFromUser;

                                    SharedPreferences.Editor editor = appPrefs.edit();
                                    // The name is kept under "fileName" in the app preferences;
                                    // commit writes it synchronously.
                                    editor.putString("fileName" , fileName);
                                    editor.commit();


                                    // The typed text is used as the base name inside the same
                                    // folder, with ".csv" appended.
                                    File newName = new File(externalStorageDir
                                            + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                                    // If the rename fails, the data stays in
                                    // accelerometer_log.csv, and the share below uses that file.
                                    if (!accelLog.renameTo(newName)) {
                                        System.out.println("File was not successfully renamed");
                                        newName = accelLog;
                                        fileName = "accelerometer_log";
                                    }

                                    // FileProvider needs an authority that matches a provider
                                    // declared in the manifest. It returns a content URI, which
                                    // the receiving app can read because of
                                    // FLAG_GRANT_READ_URI_PERMISSION.
                                    Uri path = FileProvider.getUriForFile(getContext() , "net.dallatix.physicstoolboxsuitepro.provider" , newName);

                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    emailIntent.setType("text/plain");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName + ".csv");// file
                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, logBuffer.toString());// text
                                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, path);//uri

                                    startActivity(Intent.createChooser(emailIntent, getString(R.string.share_file_using)));


                                    View.OnClickListener clickListener = new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                        }
                                    };

                                    // The indefinite snackbar shows the saved path until the user
                                    // dismisses it; the empty listener is there only so the
                                    // dismiss action appears.
                                    Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), clickListener).show();


                                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                            .hideSoftInputFromWindow(editText.getWindowToken() , 0);

                                }
                            });

                    // show returns at once; the code below runs while the dialog is open, so the
                    // OK handler works only with the file on disk and fileName.
                    alertDialogBuilder.show();

                    // This code opens a pop up keyboard if the user wants to change the default file name
                    editText.requestFocus();
                    inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard immediately, so the proposed name can be
                    // edited without tapping the field.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

                    // Back to the start icon. State and buffer are reset right away, without
                    // waiting for the dialog.
                    fab.setImageResource(R.drawable.ic_action_add);

                    recordState = 0;

                    logBuffer.clear();

                    if (pauseState==1){
                        pausedAccumulated += (SystemClock.uptimeMillis() - pauseStartTime + pausedAccumulated) / 1000;
                    }
                    // Stopping a recording also ends any pause, so plotting resumes and the icon
                    // shows pause again.
                    pauseState=0;
                    pauseButton.setImageResource(R.drawable.pause);

                }
            }
        });

        // Toggles the pause: going from 0 to 1 stops plotting and logging and notes the start
        // time; going from 1 to 2 resumes and drops straight back to 0. The snackbars appear only
        // during a recording.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseState++;
                if (pauseState==1){
                    pauseButton.setImageResource(R.drawable.play);
                    pauseStartTime = SystemClock.uptimeMillis();

                    if (recordState == 1) {
                        Snackbar.make(getView() , R.string.recording_paused , Snackbar.LENGTH_LONG).show();
                    }

                }
                if (pauseState==2){
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState=0;

                    // End of the pause. Its length is folded into pausedAccumulated, which
                    // onProgressUpdate subtracts from the time of new points.
                    pauseEndTime = SystemClock.uptimeMillis();

                    pausedTotal = pauseEndTime - pauseStartTime;

                    pausedTotal = pausedTotal + pausedAccumulated;

                    pausedTotal = pausedTotal/1000;

                    // Cleared so the next pause measures from its own start.
                    pauseStartTime=0;
                    pauseEndTime=0;

                    pausedAccumulated = pausedTotal + pausedAccumulated;

                    if (recordState == 1) {
                        Snackbar.make(getView() , R.string.recording_resumed , Snackbar.LENGTH_LONG).show();
                    }
                }

            }

        });


        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restartActivity();
            }
        });

        // The screen density bucket picks the values passed to the renderer, rising from 14 for
        // low and medium density to 55 for XXXHIGH.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;


        switch (densityDpi) {

            case (DisplayMetrics.DENSITY_LOW):
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);

                new XYSeries("GF");

                break;

            case (DisplayMetrics.DENSITY_MEDIUM):
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);

                new XYSeries("GF");

                break;


            case (DisplayMetrics.DENSITY_HIGH):
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);

                new XYSeries("GF");

                break;

            case (DisplayMetrics.DENSITY_XHIGH):
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);

                new XYSeries("GF");

                break;

            case (DisplayMetrics.DENSITY_XXHIGH):
                chartRenderer.a0(new int[]{20, 35, 40, 0});
                chartRenderer.j1(34);
                chartRenderer.U(34);
                chartRenderer.Y(34);
                chartRenderer.Z(34);

                new XYSeries(getString(R.string.g_force));

                break;


            case (DisplayMetrics.DENSITY_XXXHIGH):

                chartRenderer.a0(new int[]{20, 65, 105, 0});

                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);

                new XYSeries(getString(R.string.g_force));

                break;

            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});

                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);

                new XYSeries(getString(R.string.g_force));

                // Densities strictly between 480 and 640 that are not bucket values, such as 560
                // dpi, fall to the default case and get the XXXHIGH values.
                if (getResources().getDisplayMetrics().densityDpi > 480 &&
                        getResources().getDisplayMetrics().densityDpi < 640) {

                    chartRenderer.a0(new int[]{20, 65, 105, 0});

                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);

                    new XYSeries(getString(R.string.g_force));

                }

                break;
        }

        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.g_force_meter));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));

        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.g_force));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);

        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        String seriesTitle = getString(R.string.title_activity_accelerometer) + (chartDataset.getSeriesCount() + 1);

        XYSeries series = new XYSeries(seriesTitle);

        seriesRenderer.f(Color.rgb(33, 150, 243));

        chartRenderer.a(seriesRenderer);

        // The only series added to the dataset, which makes it index 0 for getSeriesAt(0) in the
        // Update task.
        zSeries = new XYSeries("z");
        chartDataset.b(zSeries);

        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
        return rootView;
    }

    /**
     * Shows an explanation dialog only when write permission is missing. Its OK button calls
     * requestPermissions with request code 1, and the result goes to the activity's permission
     * callback; the button handler checks again on the next tap.
     */
    public void requestWritePermission() {

        if (getContext()
                .checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity() , R.style.AppCompatAlertDialogStyle);

            alertDialogBuilder.setTitle(getString(R.string.permission_required));

            alertDialogBuilder.setMessage(R.string.write_file_permission);

            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog , final int which) {
                            ActivityCompat.requestPermissions(
                                    getActivity() , new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"} , 1);
                        }
                    }
            );

            alertDialogBuilder.show();
        }
    }

    /**
     * Stops the ticker when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    /**
     * If a recording is still running, stops the sensor and writes and closes the buffered rows,
     * so data since the last 100-row write stays in accelerometer_log.csv. No rename or share
     * takes place on this path.
     */
    @Override
    public void onDestroy() {
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String finalData = "";
                for (String row : logBuffer) {
                    finalData += row;
                }
                logWriter.append(finalData);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * The ticker stops, so the chart no longer advances. During a recording the listener stays
     * registered, so rows keep being logged while the fragment is in the background.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);

        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }

        super.onPause();
    }

    /**
     * Restarts the ticker, rereads the display and filter preferences, possibly swaps in another
     * fragment, builds the chart once, and registers the listener.
     */
    @Override
    public void onResume() {

        super.onResume();


        // Drops any registration kept alive through onPause by a recording before registering
        // again below.
        sensorManager.unregisterListener(this);

        loadPreferences();

        /*
         * Canceling and creating the update task
         */
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new Update();

        // A new task is needed on each resume, because an AsyncTask can be executed only once.
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean showG = preferences.getBoolean("axisAG" , true);
        boolean showGX = preferences.getBoolean("axisAX" , true);
        boolean showGY = preferences.getBoolean("axisAY" , true);
        boolean showGZ = preferences.getBoolean("axisAZ" , true);

        boolean smallLine = preferences.getBoolean("linesmall" , false);
        boolean mediumLine = preferences.getBoolean("linemedium" , false);
        boolean largeLine = preferences.getBoolean("linelarge" , false);

        boolean screenOn = preferences.getBoolean("screen_on" , false);

        // The current field values are the defaults, so offsets stay 0 until preferences hold
        // them.
        offsetX = preferences.getFloat("offsetx" , offsetX);
        offsetY = preferences.getFloat("offsety" , offsetY);
        offsetZ = preferences.getFloat("offsetz" , offsetZ);

        lowPassEnabled = preferences.getBoolean("lowpass", false);

        // The FFT preference replaces this fragment, but the rest of onResume still runs.
        if (fftEnabled == true) {
            FftAccelerometerFragment fftFragment = new FftAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , fftFragment);

            transaction.commit();
        }

        // A new filter with alpha 0.18 is made on every resume while low-pass is on.
        // onSensorChanged calls it only when lowPassEnabled is true, and that flag is set only
        // here, next to the filter's creation.
        if (lowPassEnabled == true) {
            kalmanFilter = new SmoothingFilter();
            kalmanFilter.setAlpha((float) 0.18);
        }

        // Keeps the display awake only while the "screen_on" preference is set; otherwise the flag
        // is cleared.
        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Width 3 is the default. If several size preferences are set, the later check wins, so
        // large beats medium and medium beats small.
        seriesRenderer.u(3f);

        if (smallLine)
            seriesRenderer.u(1f);

        if (mediumLine)
            seriesRenderer.u(3f);

        if (largeLine)
            seriesRenderer.u(5f);

        // Same axis checks as in onCreateView, plus the combinations of all four axes and of g, x
        // and y.
        if (showG == true && showGX == true && showGY == true && showGZ == true) {
            AccelerometerFragment accelerometerFragment = new AccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , accelerometerFragment);

            transaction.commit();
        }

        if (showG == true && showGX == true && showGY == true && showGZ == false) {
            GXYAccelerometerFragment gxyFragment = new GXYAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gxyFragment);

            transaction.commit();
        }

        if (showG == true && showGX == true && showGY == false && showGZ == true) {
            GXZAccelerometerFragment gxzFragment = new GXZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gxzFragment);

            transaction.commit();
        }

        if (showG == true && showGX == false && showGY == true && showGZ == true) {
            GYZAccelerometerFragment gyzFragment = new GYZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gyzFragment);

            transaction.commit();
        }

        if (showG == true && showGX == true && showGY == false && showGZ == false) {
            GXAccelerometerFragment gxFragment = new GXAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gxFragment);

            transaction.commit();
        }

        if (showG == false && showGX == true && showGY == false && showGZ == false) {
            XAccelerometerFragment xFragment = new XAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , xFragment);

            transaction.commit();
        }

        if (showG == false && showGX == false && showGY == true && showGZ == false) {
            YAccelerometerFragment yFragment = new YAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , yFragment);

            transaction.commit();
        }

        if (showG == false && showGX == true && showGY == true && showGZ == true) {
            XYZAccelerometerFragment xyzFragment = new XYZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , xyzFragment);

            transaction.commit();
        }

        if (showG == false && showGX == true && showGY == true && showGZ == false) {
            XYAccelerometerFragment xyFragment = new XYAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , xyFragment);

            transaction.commit();
        }

        if (showG == false && showGX == true && showGY == false && showGZ == true) {
            XZAccelerometerFragment xzFragment = new XZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , xzFragment);

            transaction.commit();
        }

        if (showG == false && showGX == false && showGY == true && showGZ == true) {
            YZAccelerometerFragment yzFragment = new YZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , yzFragment);

            transaction.commit();
        }

        if (showG == true && showGX == false && showGY == true && showGZ == false) {
            GYAccelerometerFragment gyFragment = new GYAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gyFragment);

            transaction.commit();
        }

        if (showG == true && showGX == false && showGY == false && showGZ == true) {
            GZAccelerometerFragment gzFragment = new GZAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gzFragment);

            transaction.commit();
        }

        if (showG == true && showGX == false && showGY == false && showGZ == false) {
            GAccelerometerFragment gFragment = new GAccelerometerFragment();

            FragmentTransaction transaction =
                    getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame , gFragment);

            transaction.commit();
        }

        // The chart view is built only once and kept in chartView, so later resumes do not add a
        // second view to the layout.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);

            chartView = ChartFactory.b(getActivity() , chartDataset , chartRenderer);
            // enable the chart click events
            chartRenderer.V(true);
            // A long press is consumed only when it lands on a plotted point.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return chartView.getCurrentSeriesAndPoint() != null;
                }

            });


            chartView.addZoomListener(new ZoomListener() {

                public void zoomApplied(ZoomEvent e) {

                    e.a();

                }

                public void zoomReset() {
                }

            }, true, true);

            chartView.a(new PanListener() {

                @Override
                public void panApplied() {

                }

            });

            // The chart fills the chart layout.
            layout.addView(chartView , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.FILL_PARENT));
        }

        // The source is the gravity sensor when "kalman" is set, otherwise the accelerometer.
        // Every rate preference that is set adds a registration at its delay, and none set means
        // the fastest delay.
        if (kalmanEnabled) {

            if (fastestEnabled || normalEnabled || uiEnabled || gameEnabled) {

                if (fastestEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
                    }

                if (gameEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
                    }

                if (uiEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
                    }

                if (normalEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
                    }
            }

                else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
            }
        }

        else {
            if (fastestEnabled || normalEnabled || uiEnabled || gameEnabled) {

                if (fastestEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
                    }

                if (gameEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                    }

                if (uiEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                    }

                if (normalEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                    }
            }
            else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    /**
     * Background ticker: every 100 ms it advances the time axis, shifts the visible range while
     * running, and publishes a tick to the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... p) {
            int count = 0;

            while (true) {
                try {
                    // cancel(true) interrupts this sleep. The catch below swallows the
                    // InterruptedException and the loop goes on, so the task returns at the
                    // isCancelled check on the next pass, after one more 0.1 increment.
                    Thread.sleep(100);

                    double xMin = chartRenderer.s0();
                    double xMax = chartRenderer.u0();

                    // The time axis is counted in ticks, not taken from sensor timestamps. Each
                    // pass adds 0.1 s whether or not the display is paused; the paused total is
                    // subtracted when points are added.
                    elapsedSeconds = elapsedSeconds + 0.1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // The range is adjusted only when xMin or xMax is a real bound rather than
                    // plus or minus Double.MAX_VALUE.
                    if ((xMin != Double.MAX_VALUE && xMin != -Double.MAX_VALUE) || (xMax != Double.MAX_VALUE && xMax != -Double.MAX_VALUE))
                    {
                        // The window keeps its width and ends at xMaxMoving. With xMin 10, xMax 30
                        // and xMaxMoving 42, the new range is 22 to 42.
                        double xMaxMoving = chartDataset.getSeriesAt(0).l();

                        double amountToMoveForward = Math.abs(xMin - xMax);

                        double xMinMoving = xMaxMoving - amountToMoveForward;

                        // toggle panning
                        if (pauseState==1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(xMaxMoving);
                            chartRenderer.q1(xMinMoving);
                        }
                    }


                    // Hands the tick to onProgressUpdate on the UI thread; count is sent along but
                    // not read there.
                    publishProgress(new Integer[]{count});

                    count++;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Runs on the UI thread once per tick and adds at most one point, at elapsedSeconds minus
         * pausedAccumulated, unless paused.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (pauseState != 1) {
                if (movingAverageEnabled ==true) {
                    // The newest gZ goes into the four-slot window. With values 0.9, 1.0, 1.1 and
                    // 1.0 the plotted average is 1.0. Nothing is plotted until slot 3 holds a
                    // non-zero value, so the first three ticks add no point.
                    averageWindow[windowIndex] = gZ;

                    windowIndex++;

                    if (windowIndex == 4) {
                        windowIndex = 0;
                    }

                    if (averageWindow[3] != 0) {
                        // pausedAccumulated holds the total paused time in whole seconds.
                        zSeries.a(elapsedSeconds - pausedAccumulated, (averageWindow[0] + averageWindow[1] + averageWindow[2] + averageWindow[3]) / 4);
                    }
                }

                // Without the moving average, gZ is plotted directly. When low-pass is on it has
                // already been filtered in onSensorChanged.
                if (lowPassEnabled == true && movingAverageEnabled == false) {
                    zSeries.a(elapsedSeconds - pausedAccumulated, gZ);
                }

                if (lowPassEnabled== false && movingAverageEnabled==false) {
                    zSeries.a(elapsedSeconds - pausedAccumulated, gZ);
                }
            }


            // Sets the range while the derived minimum is below 3. A value of 10 gives the range
            // -11 to 10. Once it reaches 24 the minimum is 3, and only the Update task moves the
            // range.
            double xOldestData = chartDataset.getSeriesAt(0).l();
            double xMin = xOldestData - 21;

            if (xMin < 3) {
                chartRenderer.q1(xMin);
                chartRenderer.o1(xOldestData);
            }

            // While paused, the repaint is skipped, so the chart the user is panning holds still.
            if (chartView != null) {
                if (pauseState != 1) {
                    chartView.c();
                }
            }
        }
    }

    /**
     * Runs on every sensor event. It converts to g, applies offsets or the filter, refreshes the
     * text views, and while recording and not paused, buffers one CSV row.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Converts m/s² to g by dividing by 9.8, so a reading of 9.8 gives 1.0.
        gX = (float) (event.values[0]/9.8);
        gY = (float) (event.values[1]/9.8);
        gZ = (float) (event.values[2]/9.8);

        // Both branches subtract the offset: an offset of -0.02 adds 0.02, and 0 leaves the value
        // unchanged.
        if(offsetX > 0)
            gX = gX - offsetX;
        else gX = gX + Math.abs(offsetX);

        if(offsetY > 0)
            gY = gY - offsetY;
        else gY = gY + Math.abs(offsetY);

        if(offsetZ > 0)
            gZ = gZ - offsetZ;
        else gZ = gZ + Math.abs(offsetZ);


        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // The filter takes the raw event values, and its output converted to g replaces the
        // offset-corrected values computed above.
        if (lowPassEnabled) {

            System.arraycopy(event.values, 0, rawValues, 0, event.values.length);

            filteredValues = kalmanFilter.filter(rawValues);

            gX = (float) (filteredValues[0]/9.8);
            gY = (float) (filteredValues[1]/9.8);
            gZ = (float) (filteredValues[2]/9.8);
        }

        // Total g is the vector length. For 0, 0.6 and 0.8 it is 1.0, shown as " = 1.00" and
        // logged as "1.00".
        gMagnitude = Math.sqrt((gX*gX) + (gY*gY) + (gZ*gZ));
        gForceText = twoDecimalFormat.format(gMagnitude);
        gValueView.setText(" = " + gForceText);

        String xTextRounded = twoDecimalFormat.format(gX);
        String yTextRounded = twoDecimalFormat.format(gY);
        String zTextRounded = twoDecimalFormat.format(gZ);

        xText = (fiveDecimalFormat.format(gX));
        yText = (fiveDecimalFormat.format(gY));
        zText = (fiveDecimalFormat.format(gZ));

        // Row timed in seconds since recording started. 2345 ms gives "2.345". Rows are skipped
        // while paused, but the clock keeps running, so a pause shows as a gap in the time column.
        if (recordState==1 && pauseState==0 && timeOffset >= 0 && useDeviceTime==false) {

            recordSeconds = System.currentTimeMillis();
            recordSeconds = recordSeconds - recordStartMillis;
            recordSeconds = recordSeconds / 1000;
            timeText = (threeDecimalFormat.format(recordSeconds));
            logBuffer.add(timeText + separator);

            // The x, y, z and total g-force values are buffered for the CSV file
            logBuffer.add(xText + separator);
            logBuffer.add(yText + separator);
            logBuffer.add(zText + separator);
            logBuffer.add(gForceText+"\n");

            pendingRowCount++;

        }

        // Row timed by the device's wall clock, formatted as HH:mm:ss:SSS, with the same four
        // value columns as the other branch.
        if (recordState==1 && pauseState==0 && timeOffset >= 0 && useDeviceTime==true) {

            Date dateObject = new Date();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");

            String deviceTimeText = simpleDateFormat.format(dateObject);

            logBuffer.add(deviceTimeText + separator);

            // The x, y, z and total g-force values are buffered for the CSV file
            logBuffer.add(xText + separator);
            logBuffer.add(yText + separator);
            logBuffer.add(zText + separator);
            logBuffer.add(gForceText + "\n");

            pendingRowCount++;
        }

        // 100 rows means 500 buffered strings. They are appended to the BufferedWriter, which
        // passes them to the file as its buffer fills and on close.
        if (pendingRowCount == 100) {

            String finalData = "";

            for (String row : logBuffer) {
                finalData += row;
            }
            try {
                logWriter.append(finalData);
            } catch (IOException e) {
                e.printStackTrace();
            }
            pendingRowCount = 0;
            logBuffer.clear();
        }

        // The two-decimal text views are updated on every event, whether or not a recording is
        // running.
        xValuesView.setText("x: " + xTextRounded + " ");
        yValuesView.setText("y: " + yTextRounded + " ");
        zValuesView.setText("z: " + zTextRounded + "       ");
    }
}
