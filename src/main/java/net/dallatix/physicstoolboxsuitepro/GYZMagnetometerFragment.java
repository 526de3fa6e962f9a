/*
 * Shows live magnetometer readings as text and as a chart of the Y, Z and total field, can log
 * them to a CSV file, and can sound a tone when the total field reaches a threshold. onCreateView
 * builds the UI, the chart renderer and the three series, and on both creation and resume the four
 * axis preferences may swap this fragment for another chart fragment. onResume loads settings,
 * creates the chart view once, registers this object as the sensor listener and starts an Update
 * task. onSensorChanged then fills the shared fields calibratedX/Y/Z, totalField and
 * bufferedLines, while the Update loop advances elapsedTime every 100 ms and passes the latest
 * values to the series on the UI thread. The record and pause buttons drive recordingState and
 * pauseState, which the sensor callback and the chart loop both read, and onResume must run before
 * onPause, onDetach or the return button, since they cancel updateTask without a null check.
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
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;

/**
 * The fragment registers itself with the SensorManager. Each unregisterListener(this) call
 * therefore stops the same callbacks that onResume started; these calls are in the return button,
 * in onPause when not recording, and in onDestroy.
 */
public class GYZMagnetometerFragment extends Fragment implements SensorEventListener {
    //Variables for Recording Magnetometer data
    boolean alertEnabled = false;
    /**
     * Pitch passed to the tone on every sample at or above the threshold; it is not reassigned in
     * this file.
     */
    int alertFrequency = 440;
    /**
     * Set when a tone and its feeder thread are started, and cleared when the field drops below
     * the threshold or the fragment pauses, so a run of samples above the threshold starts only
     * one feeder thread.
     */
    boolean alertPlaying = false;
    /**
     * Compared with totalField, which is in the sensor's units after offsets, since the gauss
     * option only renames the axis. onResume replaces it from the text preference whenever that
     * text is non-empty, e.g. "50" arms the alert at 50.
     */
    float alertThreshold = 200f;
    /**
     * Not assigned in this file, so it stays 0.0 unless set from outside, and the >= 0 checks in
     * onSensorChanged then let every sample through.
     */
    double lastSample;
    /**
     * Renderers are added to multipleRenderer in the order x, y, z, the same order in which the
     * series By, Bz and Btotal are added to dataset; xRenderer is given green and yRenderer light
     * blue.
     */
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    /**
     * Wall-clock start of the current recording in ms; a sample taken 12,345 ms later is logged as
     * 12.345 seconds.
     */
    double recordStartMillis = 0;
    /**
     * elapsedTime is the chart clock: the Update loop adds 0.1 per pass, so it counts loop passes
     * rather than measuring time. elapsedSeconds is the wall-clock time written to the CSV.
     */
    double elapsedTime, elapsedSeconds = 0;
    TextView textX, textY, textZ, textTotal;
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Chosen by loadPreferences: ";" when the locale writes decimals with a comma and "," when it
     * uses a dot, so a value such as 1,25 does not split into two columns.
     */
    String csvSeparator = ",";
    /**
     * Latest field magnitude, set by onSensorChanged and read by onProgressUpdate both as a
     * plotted value and as the 0.2 gate that keeps points out until real readings arrive.
     */
    double totalField = 0.0;
    /**
     * Three decimals for the elapsed-seconds column. DecimalFormat follows the default locale, so
     * its decimal mark is the same one that decimalSeparator holds.
     */
    DecimalFormat preciseFormat = new DecimalFormat("0.000");
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * timeText holds the formatted elapsed seconds of the last logged row; alertValueText is the
     * raw alert preference, where null or empty turns the alert off.
     */
    String timeText, alertValueText;
    /**
     * Two-decimal magnitude reused for the on-screen total and for the CSV's last column, so both
     * show the same digits.
     */
    private String magnitudeText;
    /**
     * Rows buffered since the last write, each made of five list entries. onSensorChanged writes
     * and resets when the count reaches exactly 100, and the stop paths also reset it.
     */
    private int bufferedRows = 0;
    /**
     * Opened when recording starts and written every 100 rows. It is closed either by the record
     * button's stop path or by closeLogWriter.
     */
    private BufferedWriter logWriter;
    /**
     * Created only once in onResume; later resumes find it non-null and reuse it, so listeners and
     * the layout child are not added twice.
     */
    private GraphicalView chartView;
    // Save the name of the file to save data
    private String fileName = "";
    /**
     * Receives the three series in onCreateView in the order By, Bz, Btotal, so index 1, which the
     * Update task reads, is the Bz series.
     */
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    /**
     * Shared by the chart view, the density-based setup in onCreateView and the Update loop, which
     * reads from it and passes values to it every 100 ms.
     */
    private XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();

    /**
     * Two decimals for the X, Y, Z and total values shown on screen and written to the log.
     */
    DecimalFormat shortFormat = new DecimalFormat("0.00");

    /**
     * useLocalTime selects clock time instead of elapsed seconds for the CSV time column; useGauss
     * only changes the y-axis title and does not scale the values.
     */
    boolean useLocalTime, useGauss;
    private SensorManager sensorManager;
    //Series for storing Magnetometer data
    private XYSeries seriesBy, seriesBz, seriesBtotal;
    /**
     * Created fresh in each onResume. onPause, onDetach and the return button cancel it directly,
     * so they rely on onResume having run first.
     */
    protected Update updateTask;
    //Magnetic Sensor
    Sensor magneticSensor;

    float latestReading;

    {
        shortFormat.format(latestReading);
    }

    /**
     * Per-axis offsets read from preferences, 0 until set, and removed from each raw reading in
     * onSensorChanged.
     */
    float offsetX, offsetY, offsetZ;
    //Variables for Alarm
    private AlertTone toneAlarm;
    /**
     * Set from the default locale in onCreateView. loadPreferences reads it, so it is in place
     * before the record button can be tapped.
     */
    char decimalSeparator;
    /**
     * Uptime in ms at which the current pause began; reset to 0 on resume.
     */
    long pauseStart = 0;
    long pauseEnd = 0;
    /**
     * Length of the last pause in whole seconds, computed with the running offset added into the
     * numerator before the integer division.
     */
    long pausedSeconds = 0;
    /**
     * Total paused seconds, subtracted from elapsedTime for chart x values so the plot continues
     * without a gap after a pause.
     */
    long pausedOffset = 0;
    /**
     * Offset-corrected readings, written by the sensor callback and read by onProgressUpdate,
     * which plots calibratedY and calibratedZ.
     */
    private float calibratedX = 0;
    private float calibratedY = 0;
    private float calibratedZ = 0;
    /**
     * Pending CSV text, five entries per row: time, X, Y, Z, then the total with a newline. The
     * entries are joined and appended to the log on each flush.
     */
    ArrayList<String> bufferedLines = new ArrayList<>();
    /**
     * 0 means running and 1 means paused; the pause button increments it and turns 2 back into 0.
     * Both the logger and the chart stop adding data while it is 1.
     */
    public int pauseState = 0;
    /**
     * Sample-rate choices from preferences. onResume registers at the rate of each one that is
     * true, and at the fastest rate when none is.
     */
    private boolean fastest, game, ui, normal;
    /**
     * Read from preferences in onCreateView: 1 means landscape, and any other value means
     * portrait.
     */
    int orientationPref = 0;
    InputMethodManager inputMethodManager;
    /**
     * 0 means idle and 1 means recording. The record button increments it only when storage
     * permission is granted, so the first granted tap gives 1 (start) and the next gives 2 (stop),
     * after which it returns to 0.
     */
    int recordingState = 0;
    /**
     * Given white and added third, so it lines up with the Btotal series.
     */
    public XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    //Switches back to the magnetometer fragment
    private void returnToMagnetometer() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        closeLogWriter();
        Fragment magnetometerFragment = new MagnetometerFragment();
        FragmentManager fragmentManager2 = getFragmentManager();
        FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
        fragmentTransaction2.replace(R.id.content_frame, magnetometerFragment);
        fragmentTransaction2.commit();
    }

    //Writes the rows still buffered and closes the log file if a recording is running
    private void closeLogWriter() {
        // Acts only while a recording is open (state 1). After a normal stop the state is already
        // 0, so the writer is not written to or closed again. Resetting the counters makes the
        // next recording start from an empty buffer.
        if (recordingState == 1 && logWriter != null) {
            try {
                // Joins the pending entries so the remainder is appended in one call; for example,
                // 37 pending rows become one string built from 185 entries.
                String logLine = "";
                for (String entry : bufferedLines) {
                    logLine += entry;
                }
                logWriter.append(logLine);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            bufferedLines.clear();
            bufferedRows = 0;
            recordingState = 0;
        }
    }

    /**
     * Relies on decimalSeparator being set already. Any separator other than ',' or '.' leaves
     * csvSeparator unchanged.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            csvSeparator = ";";
        }
        if (decimalSeparator == '.') {
            csvSeparator = ",";
        }
        // Re-read on each record tap, so a setting changed between recordings applies to the next
        // file's time column.
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        fastest = prefs.getBoolean("fastest", false);
        game = prefs.getBoolean("game", false);
        ui = prefs.getBoolean("ui", false);
        normal = prefs.getBoolean("normal", false);
    }

    //Ask the user to request permission.
    public void requestWritePermission() {
        // The explanation appears only when the permission is missing. The system request starts
        // only when OK is tapped and completes later, so a permission check made right after this
        // method returns still finds it missing.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            /*Alert dialog*/
            androidx.appcompat.app.AlertDialog.Builder builder;
            builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            //On click on the OK button request Permission
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request code 1 tags this request in the activity's permission-result
                    // callback.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }
    }

    //Used to handle switching fragment from the Bottom Navigation Menu
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Uses the shared magnetometer layout, so the text views, buttons and chart container
        // looked up below must exist in it.
        View view = inflater.inflate(R.layout.fragment_magnetometer, container, false);
        BottomNavigationView bottomNavigationView = view.findViewById(R.id.bottom_navigation);
        //Handles the tap on each menu item
        bottomNavigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // The graph item leaves fragment null, so tapping it keeps this screen.
                        Fragment fragment = null;
                        //Switches to one of the fragments when the menu item is tapped
                        switch (item.getItemId()) {
                            case R.id.digital:
                                fragment = new DigitalMagnetometerFragment();
                                break;
                            case R.id.graph:
                                break;
                            case R.id.multichart:
                                fragment = new MagnetometerFragmentMultipleGXYZ();
                        }
                        if (fragment != null) {
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, fragment);
                            fragmentTransaction.commit();
                        }
                        // Returning false means the tapped item is not shown as the selected item.
                        return false;
                    }
                });
        //Instantiates Alarm Tone to play it at the given frequency
        toneAlarm = new AlertTone();
        // Volume is set once here; onPause releases the tone.
        toneAlarm.setVolume(100);
        //TextViews to display data
        textX = view.findViewById(R.id.x_values);
        textY = view.findViewById(R.id.y_values);
        textZ = view.findViewById(R.id.z_values);
        textTotal = view.findViewById(R.id.valueg);
        //SensorManager to access the device sensors
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        //Magnetic sensor
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(getActivity().getApplicationContext());
        //Get shared preferences for the local time, where to display graphics, etc.
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        // Each following if matches one pattern of the four axis flags (total, X, Y, Z) and
        // replaces this fragment with the chart for that pattern. Two patterns have no branch and
        // leave this fragment showing: total, Y and Z on with X off, and all four off. With the
        // defaults, all four are true and MagnetometerFragment is shown.
        boolean xyzPref = prefs.getBoolean("axisMT", true);
        boolean xyPref = prefs.getBoolean("axisMX", true);
        boolean xzPref = prefs.getBoolean("axisMY", true);
        boolean yzPref = prefs.getBoolean("axisMZ", true);
        //Depending on the SETTINGS/PREFERENCES selected it calls that screen
        if (xyzPref && xyPref && xzPref && yzPref == true) {
            Fragment fragment = new MagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();
        }
        // == binds tighter than &&, so only the last flag is compared with a literal. The others
        // are already booleans, so each test still checks all four values.
        if (xyzPref && xyPref && xzPref && yzPref == false) {
            Fragment fragment = new GXYMagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();
        }
        if (xyzPref && xyPref && xzPref == false && yzPref == true) {
            Fragment fragment = new GXZMagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();
        }
        if (xyzPref && xyPref && xzPref == false && yzPref == false) {
            Fragment fragment = new GXMagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();
        }
        if (xyzPref == false && xyPref && xzPref == false && yzPref == false) {
            Fragment fragment = new XMagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();

        }
        if (xyzPref == false && xyPref == false && xzPref && yzPref == false) {
            Fragment fragment = new YMagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();
        }
        if (xyzPref == false && xyPref == false && xzPref == false && yzPref) {
            Fragment fragment = new ZMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref == false && xyPref && xzPref && yzPref) {
            Fragment fragment = new XYZMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref == false && xyPref && xzPref && yzPref == false) {
            Fragment fragment = new XYMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref == false && xyPref && xzPref == false && yzPref) {
            Fragment fragment = new XZMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref == false && xyPref == false && xzPref && yzPref) {
            Fragment fragment = new YZMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref && xyPref == false && xzPref && yzPref == false) {
            Fragment fragment = new GYMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref && xyPref == false && xzPref == false && yzPref) {
            Fragment fragment = new GZMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref && xyPref == false && xzPref == false && yzPref == false) {
            Fragment fragment = new GMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        magneticSensor.getMaximumRange();
        multipleRenderer.W(true);
        //Instantiates the Floating Action Button and the Pause Button
        final FloatingActionButton fab = view.findViewById(R.id.fab);
        final ImageButton pauseButton = view.findViewById(R.id.imageButton);
        ImageButton returnButton = view.findViewById(R.id.restart_button);
        final long now = SystemClock.uptimeMillis();
        final SharedPreferences orientationPrefs = PreferenceManager.
                getDefaultSharedPreferences(getActivity().getApplicationContext());
            /*Screen orientation preference*/
        orientationPref = orientationPrefs.getInt("orientation", orientationPref);
        //Sets the Screen Orientation depending on the user preference. 1 = Landscape, otherwise Portrait
        if (orientationPref == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Set the decimal separator depending on the phone language
        Locale locale = Locale.getDefault();
        // Taken from the default locale, the same one the DecimalFormat fields use, so the
        // separator chosen in loadPreferences never matches the decimal mark in the values.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        //Forces a layout pass on the fab
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        //OnClick on the floating action button the user can start / Stop data recording
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View fabView) {
                //Asks for Write SD permission if the user doesn't have it available
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later this may only show the dialog. The check below runs at
                    // once, so a first tap without permission leaves recordingState unchanged and
                    // does nothing but ask.
                    requestWritePermission();
                }
                //Sets the folder to store the data logs
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // mkdir creates only the last folder level, and its result is not acted on; a
                    // failure shows up later when the writer cannot open the file.
                    File folder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!folder.exists()) {
                        boolean creationSuccessful = folder.mkdir();
                    }
                    // Each granted tap advances the state, so taps alternate between start and
                    // stop.
                    recordingState++;
                }
                // Refreshes the separator and the time mode before the header below is written, so
                // the header and the rows use the same separator.
                loadPreferences();
                //Temporary log file that is renamed once the recording stops
                final File from = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                //Start recording sensor values
                if (recordingState == 1) {
                    // Runs on the tap that moved the state to 1.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());
                    // The formatter puts a single space between date and time, and the replaceAll
                    // below removes it, so the default name contains no spaces.
                    fileName = formattedDate;
                    //Removes empty spaces from the file name
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    //Records the time in milliseconds. This is used to record the time elapsed from the beginning of the recording
                    recordStartMillis = System.currentTimeMillis();
                    //Writes in the log file the column headers using the comma as the separator or the semicolon depending on the phone language
                    String header = "time" + csvSeparator + "Bx" + csvSeparator + "By" + csvSeparator + "Bz" + csvSeparator + "BT" + "\n";
                    // FileWriter without the append flag truncates any file already at that path,
                    // so each recording begins with just the header, e.g. "time,Bx,By,Bz,BT" when
                    // the separator is a comma.
                    try {
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write(header);
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Back to 0 so that the next tap tries to start again instead of being
                        // treated as a stop.
                        recordingState = 0;
                        return;
                    }
                    //Changes the icon of the fab
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                //Stops Recording Sensor Data
                if (recordingState == 2) {
                    // Runs on the tap that moved the state to 2. The pending rows are appended and
                    // the file closed before the save dialog can rename it.
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        String logLine = "";
                        for (String entry : bufferedLines) {
                            logLine += entry;
                        }
                        logWriter.append(logLine);
                        logWriter.flush();
                        logWriter.close();
                        bufferedLines.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Still attempts the close after a failed write, so the file handle is
                        // released before the rename.
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    //Builds a dialog box to select name for the saving magnetometer data
                    AlertDialog.Builder fileSaveDialog = new AlertDialog.Builder(getActivity());
                    fileSaveDialog.setTitle(getString(R.string.file_name));
                    // Pre-filled with the timestamp name: the new field's empty text plus fileName
                    // is just the timestamp, and append leaves the cursor at its end.
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    String defaultName = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(defaultName);
                    fileSaveDialog.setView(input);
                    fileSaveDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The name is used as typed with ".csv" appended, and is also stored
                            // under "fileName". If the rename fails, the log keeps its fixed name
                            // and is shared and reported under that name.
                            fileName = input.getText().toString();
                            SharedPreferences.Editor preferencesEditor = orientationPrefs.edit();
                            preferencesEditor.putString("fileName", fileName);
                            preferencesEditor.commit();

                            // renameTo reports failure by returning false rather than throwing,
                            // and the branch below handles that case.
                            File to = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            boolean success = from.renameTo(to);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                to = from;
                                fileName = "accelerometer_log";
                            }

                            //Opens dialog box to choose the app to share the file
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", to);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, bufferedLines.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));
                            // Empty listener, so tapping Dismiss only closes the indefinite
                            // snackbar.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved) + " " + "/PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                    .show();
                            //Once the OK button is tapped the keyboard goes back down
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });
                    // The dialog is shown and the keyboard forced up straight away; the OK handler
                    // hides the keyboard again.
                    fileSaveDialog.show();
                    input.requestFocus();
                    inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    //Changes the button icon back
                    fab.setImageResource(R.drawable.ic_action_add);
                    // These resets run at once, before the user answers the dialog. The dialog
                    // needs only the closed file and fileName, so a new recording can start while
                    // it is open.
                    recordingState = 0;
                    bufferedLines.clear();
                    //Resume text recording data if paused
                    if (pauseState == 1) {
                        // A stop during a pause folds the pause so far into pausedOffset, using
                        // the same formula as resume: with 2,500 ms paused and an offset of 3,
                        // (2500 + 3) / 1000 = 2, so the offset becomes 5.
                        pausedOffset += (SystemClock.uptimeMillis() - pauseStart + pausedOffset) / 1000;
                    }
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });
        //Pause Recording Button
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first tap gives 1 (paused); a second tap gives 2, which the block below turns
                // back into 0.
                pauseState++;
                //Sets the icon for the Pause Button
                if (pauseState == 1) {
                    // The button shows the play icon while paused.
                    pauseButton.setImageResource(R.drawable.play);
                    //Records the time the pause started
                    pauseStart = SystemClock.uptimeMillis();

                    // The message appears only while recording, but the chart pauses either way.
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                //If the recording is resumed set the pause button icon back
                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEnd = SystemClock.uptimeMillis();
                    //Calculates the value to pause
                    pausedSeconds = (pauseEnd - pauseStart + pausedOffset) / 1000;
                    pauseStart = 0;
                    pauseEnd = 0;
                    // Continuing the example, the offset becomes 3 + 4 = 7 seconds.
                    pausedOffset = pausedSeconds + pausedOffset;
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        //Switches back to the magnetometer fragment
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToMagnetometer();
            }
        });

        // Magnetometer Graph Code
        // Check to see how big the display is to adjust the graph text accordingly
        int screenSize = getResources().getDisplayMetrics().densityDpi;
        // Only exact densityDpi values of the named buckets match a case; other values, such as
        // 420 or 560 dpi, fall to default, which uses the same values as XHIGH.
        switch (screenSize) {
            case DisplayMetrics.DENSITY_LOW:
                multipleRenderer.a0(new int[]{20, 30, 15, 0});
                multipleRenderer.j1(14f);
                multipleRenderer.U(14f);
                multipleRenderer.Y(14f);
                multipleRenderer.Z(14f);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                multipleRenderer.a0(new int[]{20, 30, 15, 0});
                multipleRenderer.j1(14f);
                multipleRenderer.U(14f);
                multipleRenderer.Y(14f);
                multipleRenderer.Z(14f);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                multipleRenderer.a0(new int[]{20, 35, 25, 0});
                multipleRenderer.j1(21f);
                multipleRenderer.U(21f);
                multipleRenderer.Y(21f);
                multipleRenderer.Z(21f);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                multipleRenderer.a0(new int[]{20, 30, 25, 0});
                multipleRenderer.j1(30f);
                multipleRenderer.U(30f);
                multipleRenderer.Y(30f);
                multipleRenderer.Z(30f);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                multipleRenderer.a0(new int[]{20, 35, 40, 0});
                multipleRenderer.j1(33f);
                multipleRenderer.U(33f);
                multipleRenderer.Y(33f);
                multipleRenderer.Z(33f);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                multipleRenderer.a0(new int[]{20, 65, 105, 0});
                multipleRenderer.j1(55f);
                multipleRenderer.U(55f);
                multipleRenderer.Y(55f);
                multipleRenderer.Z(55f);
                break;
            default:
                multipleRenderer.a0(new int[]{20, 35, 25, 0});
                multipleRenderer.j1(30f);
                multipleRenderer.U(30f);
                multipleRenderer.Y(30f);
                multipleRenderer.Z(30f);
                break;
        }

        // Values strictly between XXHIGH (480) and XXXHIGH (640), such as 560 dpi, are given the
        // XXXHIGH values instead of the default ones.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            multipleRenderer.a0(new int[]{20, 65, 105, 0});
            multipleRenderer.j1(55f);
            multipleRenderer.U(55f);
            multipleRenderer.Y(55f);
            multipleRenderer.Z(55f);
        }

        multipleRenderer.X(true);
        multipleRenderer.T(getString(R.string.magnetometer));
        multipleRenderer.Q(true);
        multipleRenderer.S(Color.rgb(33, 33, 33));
        //Labels for both axis
        multipleRenderer.s1(getString(R.string.time));
        multipleRenderer.A1(getString(R.string.magnetic_field));

        multipleRenderer.c0(true);
        multipleRenderer.V(true);

        multipleRenderer.k1(Color.rgb(33, 33, 33));
        multipleRenderer.R(Color.WHITE);
        multipleRenderer.l1(true, true);
        multipleRenderer.C1(true, true);
        multipleRenderer.y1(Paint.Align.LEFT);
        //Text for the legend to display
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        XYSeries series = new XYSeries(seriesTitle);
        xRenderer.f(Color.rgb(76, 175, 80));
        yRenderer.f(Color.rgb(79, 195, 247));
        zRenderer.f(Color.WHITE);
        multipleRenderer.a(xRenderer);
        multipleRenderer.a(yRenderer);
        multipleRenderer.a(zRenderer);

        //Create a series for every plotted value
        new XYSeries("Bx");
        seriesBy = new XYSeries("By");
        seriesBz = new XYSeries("Bz");
        seriesBtotal = new XYSeries("Btotal");
        // The order in which the series are added fixes their indexes: By is 0, Bz is 1 and Btotal
        // is 2. The Update task reads index 1, and the three renderers above pair with the series
        // in the same order.
        dataset.b(seriesBy);
        dataset.b(seriesBz);
        dataset.b(seriesBtotal);
        new XYSeriesRenderer();
        return view;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        // onPause keeps the listener while recording, so the sensor is released and any open
        // recording written out here at the latest.
        sensorManager.unregisterListener(this);
        closeLogWriter();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the loop if onPause has not already done so; a second cancel only returns false.
        updateTask.cancel(true);
    }

    @Override
    public void onPause() {
        // The chart loop stops while the screen is hidden, and onResume starts a new task.
        updateTask.cancel(true);
        toneAlarm.release();
        alertPlaying = false;
        //Stops Listening to sensors if the data isn't recording
        if (recordingState != 1) {
            // While recording, the listener stays registered so rows keep being buffered and
            // written with the screen hidden, but the chart gets no new points meanwhile.
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        //Cancels the previous update task if it is still running
        if (updateTask != null) {
            // cancel(true) interrupts the sleep. The loop catches that, sleeps once more and then
            // returns at its isCancelled check.
            if (updateTask.getStatus() != AsyncTask.Status.FINISHED)
                updateTask.cancel(true);
        }
        //Starts  the update task
        updateTask = new Update();
        // execute runs AsyncTasks one at a time on a shared serial executor, so the new loop
        // starts only after a cancelled one has returned.
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        //Get shared preferences for the local time
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        fastest = prefs.getBoolean("fastest", false);
        game = prefs.getBoolean("game", false);
        ui = prefs.getBoolean("ui", false);
        normal = prefs.getBoolean("normal", false);
        // The default is the current field value, so a missing preference keeps the last one.
        alertValueText = prefs.getString("alertValueMagnetometer", alertValueText);
        useGauss = prefs.getBoolean("gauss", false);

        multipleRenderer.A1(getString(R.string.magnetic_field));
        if (useGauss) {
            multipleRenderer.A1(getString(R.string.magnetic_gauss));
        }

        //Converts the value for Alert Magnetometer to float or sets it to false
        if (alertValueText != null && !alertValueText.isEmpty()) {
            alertEnabled = true;
            alertThreshold = Float.parseFloat(alertValueText);
        } else {
            alertEnabled = false;
        }
        //Boolean Values for User Settings
        boolean xyzPref = prefs.getBoolean("axisMT", true);
        boolean xyPref = prefs.getBoolean("axisMX", true);
        boolean yxPref = prefs.getBoolean("axisMY", true);
        boolean zyPref = prefs.getBoolean("axisMZ", true);
        boolean lineWidthSmall = prefs.getBoolean("linesmall", false);
        boolean lineWidthMedium = prefs.getBoolean("linemedium", false);
        boolean lineWidthLarge = prefs.getBoolean("linelarge", false);
        // Defaults are the current values, so the offsets stay 0 until they are saved in settings.
        offsetX = prefs.getFloat("offsetxmagnetometer", offsetX);
        offsetY = prefs.getFloat("offsetymagnetometer", offsetY);
        offsetZ = prefs.getFloat("offsetzmagnetometer", offsetZ);
        /*Keep screen on option*/
        boolean keepScreenOn = prefs.getBoolean("screen_on", false);
        if (keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //Line widths for the series
        xRenderer.u(3f);
        yRenderer.u(3f);
        zRenderer.u(3f);

        // Width starts at 3. When more than one size flag is true the later check wins, e.g. small
        // and large together give 5.
        if (lineWidthSmall) {
            xRenderer.u(1f);
            yRenderer.u(1f);
            zRenderer.u(1f);
        }
        if (lineWidthMedium) {
            xRenderer.u(3f);
            yRenderer.u(3f);
            zRenderer.u(3f);
        }
        if (lineWidthLarge) {
            xRenderer.u(5f);
            yRenderer.u(5f);
            zRenderer.u(5f);
        }
        // Repeats the axis routing from onCreateView, so a change made in settings takes effect on
        // returning to this screen.
        if (xyzPref && xyPref && yxPref && zyPref == true) {
            Fragment fragment = new MagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();
        }
        if (xyzPref && xyPref && yxPref && zyPref == false) {
            Fragment fragment = new GXYMagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();
        }
        if (xyzPref && xyPref && yxPref == false && zyPref == true) {
            Fragment fragment = new GXZMagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();
        }
        if (xyzPref && xyPref && yxPref == false && zyPref == false) {
            Fragment fragment = new GXMagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();
        }
        if (xyzPref == false && xyPref && yxPref == false && zyPref == false) {
            Fragment fragment = new XMagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();

        }
        if (xyzPref == false && xyPref == false && yxPref && zyPref == false) {
            Fragment fragment = new YMagnetometerFragment();
            FragmentManager fragmentManager2 = getFragmentManager();
            FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
            fragmentTransaction2.replace(R.id.content_frame, fragment);
            fragmentTransaction2.commit();
        }
        if (xyzPref == false && xyPref == false && yxPref == false && zyPref) {
            Fragment fragment = new ZMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref == false && xyPref && yxPref && zyPref) {
            Fragment fragment = new XYZMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref == false && xyPref && yxPref && zyPref == false) {
            Fragment fragment = new XYMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref == false && xyPref && yxPref == false && zyPref) {
            Fragment fragment = new XZMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref == false && xyPref == false && yxPref && zyPref) {
            Fragment fragment = new YZMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref && xyPref == false && yxPref && zyPref == false) {
            Fragment fragment = new GYMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref && xyPref == false && yxPref == false && zyPref) {
            Fragment fragment = new GZMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (xyzPref && xyPref == false && yxPref == false && zyPref == false) {
            Fragment fragment = new GMagnetometerFragment();
            FragmentManager fragmentManager4 = getFragmentManager();
            FragmentTransaction fragmentTransaction4 = fragmentManager4.beginTransaction();
            fragmentTransaction4.replace(R.id.content_frame, fragment);
            fragmentTransaction4.commit();
        }
        if (chartView == null) {
            // getView is available because onResume follows onCreateView; the chart goes into the
            // R.id.chart container only once.
            LinearLayout multiLayout = (LinearLayout) getView().findViewById(R.id.chart);
            //Creates the line chart view for the dataset
            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, multipleRenderer);
            multipleRenderer.V(true);
            //Consumes the long click only when it hits a point of a series
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                // Returns true, consuming the long press, only when it lands on a series point;
                // otherwise the press is passed on to other handlers.
                @Override
                public boolean onLongClick(View v) {
                    boolean openDialog = chartView.getCurrentSeriesAndPoint() != null;
                    return openDialog;
                }
            });
            chartView.addZoomListener(new org.achartengine.tools.ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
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
            multiLayout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        //Checks the sensor speed selected and sets it
        if (fastest || normal || ui || game) {
            //Fastest sample
            if (fastest) {
                // When several rate flags are true, registerListener is called once per flag with
                // the same listener. When none is true, the else branch registers at the fastest
                // rate.
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
            //Medium sampling rate
            if (game) {
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_GAME);
            }
            //Low sampling rate
            if (ui) {
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_UI);
            }
            //Lowest
            if (normal) {
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            //Default value if the user hasn't selected any
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        //Obtains the latest x, y and z values
        float calibratedX = sensorEvent.values[0];
        // The raw value stored here is replaced a few lines below by the offset-corrected one.
        this.calibratedX = calibratedX;
        float calibratedY = sensorEvent.values[1];
        this.calibratedY = calibratedY;
        float calibratedZ = sensorEvent.values[2];
        this.calibratedZ = calibratedZ;
        //Substracting offset if calibration was set
        this.calibratedX = offsetX > 0 ? calibratedX - offsetX : (calibratedX + Math.abs(offsetX));
        // Both branches give the raw value minus the offset. With offset 5, 30 becomes 25; with
        // offset -5, 30 + 5 = 35 = 30 - (-5); an offset of 0 leaves the value unchanged. The
        // magnitude then uses the corrected values, e.g. (3, 4, 12) gives 13.
        this.calibratedY = offsetY > 0 ? calibratedY - offsetY : (calibratedY + Math.abs(offsetY));
        this.calibratedZ = offsetZ > 0 ? calibratedZ - offsetZ : (calibratedZ + Math.abs(offsetZ));
        //Calculates the magnitude of the magnetic field
        totalField = Math.sqrt(this.calibratedX * this.calibratedX + this.calibratedY * this.calibratedY + this.calibratedZ * this.calibratedZ);
        //Rounds/ cuts off the total value to 2 decimals and sets it into the TextView element
        magnitudeText = shortFormat.format(totalField);
        textTotal.setText(" = " + magnitudeText);
        //Checks if the Alarm option is enabled
        if (alertEnabled) {
            //Alarm plays the sound for an specific threshold and in the frequency set by the user
            if (totalField >= alertThreshold) {
                // The frequency is applied again on every sample above the threshold, not only
                // when the tone starts.
                toneAlarm.setFrequency(alertFrequency);
                if (!alertPlaying) {
                    // Starts playing the sound
                    toneAlarm.play();
                    // The feeder thread keeps calling writeBuffer until isPlaying returns false.
                    // With threshold 50 and readings 48, 52, 55, 49, the tone and thread start at
                    // 52, nothing new starts at 55, and the tone pauses at 49.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //Keeps feeding the tone while it is playing
                            while (toneAlarm.isPlaying()) {
                                toneAlarm.writeBuffer();
                            }
                        }
                    }).start();
                    alertPlaying = true;
                }
            } else {
                //Stops play alarm
                alertPlaying = false;
                // Any sample below the threshold pauses the tone and clears the flag, so the next
                // crossing starts the tone and a new feeder thread.
                toneAlarm.pause();
            }
        }
        //Rounds the value to 2 decimals
        String sx = shortFormat.format(this.calibratedX);
        String sy = shortFormat.format(this.calibratedY);
        String sz = shortFormat.format(this.calibratedZ);

        // Rows are added only while recording and not paused. The time column counts from the
        // recording start and does not subtract pauses, so a pause shows up as a jump in time.
        if (recordingState == 1 && pauseState == 0) {
            //Records the data only if the sensor and pause state is on
            if (lastSample >= 0 && !useLocalTime) {
                //Calculates the elapsed time
                elapsedSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000.0;
                //Cuts off the elapsed time to 3 decimals
                timeText = preciseFormat.format(elapsedSeconds);
                //Adds the values to the buffered lines array
                bufferedLines.add(timeText + csvSeparator);
                bufferedLines.add(sx + csvSeparator);
                bufferedLines.add(sy + csvSeparator);
                bufferedLines.add(sz + csvSeparator);
                // One row reads, for example, "12.345,1.20,-3.40,45.00,45.14" followed by a
                // newline.
                bufferedLines.add(magnitudeText + "\n");
                bufferedRows++;
            }
        }
        if (recordingState == 1 && pauseState == 0) {
            //Records local time stamps if the user has selected local time
            if (lastSample >= 0 && useLocalTime) {
                // Clock time with a colon before the milliseconds, e.g. 14:03:07:250.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
                Date resultdate = new Date();
                String localTimeText = sdf.format(resultdate);
                //Adds the local time to the buffered lines array
                bufferedLines.add(localTimeText + csvSeparator);
                bufferedLines.add(sx + csvSeparator);
                bufferedLines.add(sy + csvSeparator);
                bufferedLines.add(sz + csvSeparator);
                bufferedLines.add(magnitudeText + "\n");
                bufferedRows++;
            }
        }
        // Exactly 100 rows trigger a write. Both row-adding paths add one at a time and the write
        // resets the count to 0, so it cannot skip past 100. Rows are only counted in state 1,
        // after logWriter was opened.
        if (bufferedRows == 100) {
            //Records 100 rows at a time
            String logLine = "";
            for (String entry : bufferedLines) {
                logLine += entry;
            }
            try {
                logWriter.append(logLine);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedRows = 0;
            bufferedLines.clear();
        }
        // Updated on every sample, recording or not.
        textX.setText("Bx: " + sx + " ");
        textY.setText("By: " + sy + " ");
        textZ.setText("Bz: " + sz + "       ");
    }

    // Updates the chart every 100 ms
    protected class Update extends AsyncTask<Context, Integer, String> {
        /**
         * Runs on a background thread until cancelled. Every 100 ms it advances elapsedTime,
         * passes new limits derived from the Bz series to the renderer when not paused, and calls
         * publishProgress so that onProgressUpdate passes the latest values to the series on the
         * UI thread.
         */
        @Override
        protected String doInBackground(Context... params) {
            int counter = 0;

            while (true) {
                try {
                    Thread.sleep(100);
                    // The difference between these two renderer values is the window width that
                    // newXMin keeps below; the test underneath passes unless both are plus or
                    // minus Double.MAX_VALUE.
                    double xMin = multipleRenderer.s0();
                    double xMax = multipleRenderer.u0();
                    //Advances the chart time by 0.1 s
                    elapsedTime = elapsedTime + 0.1;
                    //Stops when the task is cancelled
                    if (isCancelled()) return "COMPLETE!";
                    //Only adjusts the range once the x axis limits are set
                    if ((xMin != Double.MAX_VALUE && xMin != -Double.MAX_VALUE)
                            || (xMax != Double.MAX_VALUE && xMax != -Double.MAX_VALUE)) {
                        multipleRenderer.G0();
                        // Read from the series at index 1, which is Bz.
                        double maxX = (dataset.d(1)).l();
                        // With maxX 30 and the two renderer values 21 apart, newXMin is 9, so it
                        // always lies at or below maxX.
                        double newXMin = maxX - Math.abs(xMin - xMax);
                        // Checks if the record data is paused
                        if (pauseState == 1) {
                            // While paused, no new limits are passed, so the chart keeps the range
                            // it had.
                            multipleRenderer.l1(true, true);
                        } else {
                            //Follows the latest data when not paused
                            multipleRenderer.l1(false, true);
                            // maxX and newXMin keep the width constant; with the example above,
                            // the limits passed are 30 and 9.
                            multipleRenderer.o1(maxX);
                            multipleRenderer.q1(newXMin);
                        }
                    }
                    // Hands control to onProgressUpdate on the UI thread, once per loop pass.
                    publishProgress(counter++);
                } catch (Exception e) {
                    // Every exception is caught here, including the InterruptedException from
                    // cancel(true), so the loop ends only at its isCancelled check.
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
                /*Show the new value added to the data linechart*/
            if (pauseState != 1) {
                // Values are passed only while not paused and once the magnitude exceeds 0.2,
                // which keeps the all-zero starting values out of the chart.
                if (totalField > 0.2) {
                    // x is the chart clock minus the paused seconds: an elapsedTime of 20.0 with a
                    // pausedOffset of 3 gives 17.0, so plotting continues where it stopped.
                    seriesBy.a(elapsedTime - pausedOffset, calibratedY);
                    seriesBz.a(elapsedTime - pausedOffset, calibratedZ);
                    seriesBtotal.a(elapsedTime - pausedOffset, totalField);
                }
            }
            seriesBy.l();

            // Read from the series at index 1 (Bz), as in the background loop.
            double maxX = (dataset.d(1)).l();
            // A fixed window of 21 ending at maxX: with maxX 10, minX is -11.
            double minX = maxX - 21;
            // While minX is below 3, i.e. maxX is under 24, this handler passes the limits itself;
            // from minX 3 on, the limits from the background loop stand.
            if (minX >= 3) {
                //Once enough data is shown the range is left to the update loop
            } else {
                multipleRenderer.q1(minX);
                multipleRenderer.o1(maxX);
            }
            //Redraws the chart unless paused
            if (chartView != null) {
                // Skipped while paused, matching the paused branch of the background loop.
                if (pauseState != 1) {
                    chartView.c();
                }
            }
        }
    }
}
