/*
 * Reads the accelerometer, or the gravity sensor when the "kalman" preference is set, converts
 * each event to g, applies calibration offsets or optional smoothing, and shows the components and
 * their magnitude as text. A background task ticks every 100 ms, advances a shared plot clock and,
 * on the UI thread, appends the latest Y and Z values to two chart series. Recording is a small
 * state machine driven by the floating button: while recording, onSensorChanged buffers CSV cells
 * and appends them to a writer every 100 rows, and stopping writes the rest, closes the file, asks
 * for a name, renames the file and opens a share chooser. A pause state stops plotting and
 * buffering, and the measured pause length is subtracted from later plot x values. Both
 * onCreateView and onResume read four axis preferences and replace this fragment with another one
 * for other combinations.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/* Shows accelerometer readings in g and plots the Y and Z components over time. If accelerometer
 * offset calibration is applied, values and the resultant vector are adjusted correspondingly.
 * Data can be recorded to a CSV file, shared, paused and resumed. Depending on the axis
 * preferences, another accelerometer fragment may replace this one. */
public class YZAccelerometerFragment extends Fragment implements SensorEventListener {

    /**
     * Null until the first recording starts; onSensorChanged appends to it every 100 rows, and the
     * stop branch or onDestroy writes what is left and closes it.
     */
    private BufferedWriter logWriter;  // Buffer for file output
    /**
     * A new instance is made in each onResume, after any unfinished earlier one is cancelled; it
     * is cancelled again in onPause, onDetach and restartActivity.
     */
    protected Update updateTask;
    // low-pass filter
    private sensor.processing.filter.lowpass.LowPassFilter lowPassFilter;
    /**
     * Copy of event.values passed to the filter; its three slots hold x, y, z in m/s².
     */
    private float[] valuesAccel = new float[3];         // raw data
    /**
     * Replaced by the filter's result on each event when smoothing is on; entries 0 to 2 are
     * divided by 9.8 to give g.
     */
    private float[] mValuesFiltered = new float[3];     // filtered data
    /**
     * Set from the "lowpass" preference in onResume, where the filter object is also created, so
     * the two stay in step.
     */
    boolean lowPassEnabled = false;

    /**
     * After a click it holds only 0 or 1: the pause handler raises it to 2 and sets it back to 0
     * at once. While it is 1, plotting stops and no rows are buffered.
     */
    public int pauseState; //Number of times the 'pause/play' button has been hit
    /**
     * The button handler increments it only when write permission is granted, so 1 means recording
     * and 2 is the stop request, which is set back to 0 once the file is closed.
     */
    int state;              // Data recording state, either ON(1) or OFF(0)
    // Pause timing and calibration offsets
    long resumeTime;
    /**
     * resumeTime holds the uptime when pause was pressed and pauseTime the uptime when play was
     * pressed; their difference plus the previous pausedOffset, integer-divided by 1000, becomes
     * pausedSeconds.
     */
    long pauseTime;
    long pausedSeconds;
    /**
     * Example: pause at uptime 10,000 and play at 15,000 with offset 0 gives (5000 + 0) / 1000 =
     * 5, so the offset becomes 5; a second pause from 20,000 to 23,000 gives 3005 / 1000 = 3 and
     * an offset of 8.
     */
    long pausedOffset; // length of variable paused time - this one needs to adjust x and y plot coordinates
    /**
     * Calibration offsets in g, read from "offsetx", "offsety" and "offsetz" in onResume;
     * onSensorChanged subtracts them from each converted reading.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Advanced by 0.1 on every 100 ms tick of the background loop, so it counts ticks rather than
     * sensor events; it also grows while paused and is not reset when a new task starts.
     */
    double time;                // Plot time in seconds
    /**
     * Square root of the sum of the squared g components; its two-decimal text is the last CSV
     * column.
     */
    double magnitude;
    /**
     * Wall-clock millis at record start; the time column is (now - this) / 1000, so a row 2,500 ms
     * later reads "2.500".
     */
    double recordStartMillis;   // Time recording started
    double recordOffset;        // Data is only recorded while this is not negative
    double elapsedSeconds;
    /**
     * Latest converted values, overwritten by every sensor event; the plot reads whatever is here
     * on each tick, so the plot rate follows the 100 ms tick and not the sensor rate.
     */
    private float gZ, gX, gY;
    /**
     * Five-decimal text of the latest components, used as the x, y and z cells of each CSV row.
     */
    public String xText;
    public String yText;
    public String zText;
    String timeText;

    /**
     * Set by loadPreferences: ";" when the locale uses a decimal comma and "," when it uses a dot,
     * so a value such as 0,98 does not split a column.
     */
    String separator;      // Separator of values in the CSV file
    /**
     * Read in onCreateView before loadPreferences runs there; until then it is the char default,
     * which matches neither branch and leaves separator at ",".
     */
    char decimalSeparator; // Decimal separator of the current locale
    /**
     * From "checkboxPrefLocal"; when true the first CSV column is the wall-clock time of day
     * instead of seconds since recording started.
     */
    boolean useLocalTimestamps;
    /**
     * Patterns "0.00" for on-screen values, "0.000" for elapsed seconds and "0.00000" for CSV
     * components; DecimalFormat built this way uses the default locale's symbols, which is why the
     * CSV separator depends on decimalSeparator.
     */
    DecimalFormat twoDecimalFormat;
    DecimalFormat timeFormat;
    DecimalFormat preciseFormat;
    /**
     * Renderers pair with series by index, so seriesRendererX (green) draws seriesY and
     * seriesRendererY (blue) draws seriesZ.
     */
    XYSeriesRenderer seriesRendererX;   // Renderers for the y and z series
    XYSeriesRenderer seriesRendererY;
    /**
     * External storage root taken at construction; log paths are built by appending the app's
     * folder and file name to it.
     */
    File storageDir;
    /**
     * Set to a timestamp with all whitespace removed when recording starts, offered as the default
     * in the name dialog, and replaced by what the user enters there.
     */
    private String fileName;
    /**
     * Rows buffered since the last append; each row adds five strings to dataBuffer2, so 100 rows
     * are 500 entries.
     */
    private int count;
    TextView xValuesText;
    TextView yValuesText;
    TextView zValuesText;
    TextView gValueText;
    TextView maxRangeText;
    /**
     * Two-decimal magnitude text, shown on screen and written as the CSV "TgF" cell.
     */
    private String gForceText;
    InputMethodManager inputMethodManager;
    /**
     * Built only once, in the first onResume, when getView() is available; later resumes reuse it.
     */
    private GraphicalView chartView;
    /**
     * Holds seriesY at index 0 and seriesZ at index 1; the update task reads index 0.
     */
    private XYMultipleSeriesDataset dataset;
    private org.achartengine.model.XYSeries seriesY;
    private org.achartengine.model.XYSeries seriesZ;
    private XYMultipleSeriesRenderer mRenderer;
    /**
     * From "kalman"; when true, onResume registers the gravity sensor instead of the raw
     * accelerometer.
     */
    boolean kalmanEnabled;
    /**
     * Used in onCreateView for the maximum-range text; onResume makes its own getDefaultSensor
     * calls when registering.
     */
    Sensor accelerometer;
    private SensorManager mSensorManager;
    /**
     * Pending CSV cells, five per row, cleared after each 100-row append, on stop and in
     * onDestroy.
     */
    ArrayList<String> dataBuffer2;
    boolean fftEnabled = false;
    /**
     * Sensor-rate flags from loadPreferences; each true flag triggers its own registerListener
     * call in onResume, and when none is set the fastest rate is used.
     */
    private boolean gameMode;
    private boolean uiMode;
    private boolean normalMode;
    private boolean fastestMode;


    /**
     * Only plain fields are set here, because the fragment has no context or view until it is
     * attached and its view is created.
     */
    public YZAccelerometerFragment() {
        gX = 0;
        gY = 0;
        gZ = 0;
        pauseState = 0;
        state = 0; // Recording is off initially
        seriesRendererX = new XYSeriesRenderer();
        seriesRendererY = new XYSeriesRenderer();
        recordStartMillis = 0;
        elapsedSeconds = 0;
        separator = ",";
        timeFormat = new DecimalFormat("0.000");
        preciseFormat = new DecimalFormat("0.00000");
        storageDir = Environment.getExternalStorageDirectory();
        count = 0;
        fileName = "";
        new SimpleDateFormat("HH:mm:ss.SSS");
        dataset = new XYMultipleSeriesDataset();    // This creates the graphical data
        mRenderer = new XYMultipleSeriesRenderer(); // And this renders it
        resumeTime = 0;
        pauseTime = 0;
        pausedSeconds = 0;
        pausedOffset = 0; // Length of variable paused time
        twoDecimalFormat = new DecimalFormat("0.00");
        dataBuffer2 = new ArrayList<>();
        new XYSeriesRenderer();
    }

    /**
     * The background loop ends only when it sees it was cancelled, so this stops it once the
     * fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        updateTask.cancel(true);
    }


    /**
     * Inflates the view, wires navigation, may replace itself depending on axis preferences, shows
     * the sensor's maximum range, wires the record, pause and reset buttons, sizes the chart
     * renderer by screen density and creates the two series. The chart view itself is built later,
     * in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_accelerometer, container, false);

        BottomNavigationView bottomNavigationView = view.findViewById(R.id.bottom_navigation);
        // Either item replaces this fragment; returning false leaves the tapped item unselected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment newFragment = null;
                switch (item.getItemId()) {
                    case R.id.multichart:
                        newFragment = new AccelerometerFragmentMultiGXYZ();
                        break;
                    case R.id.vector:
                        newFragment = new VectorAccelerometerFragment();
                        break;
                }
                if (newFragment != null) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.content_frame, newFragment);
                    ft.commit();
                }
                return false;
            }
        });

        Locale.getDefault();
        // Uses the default locale; the decimal separator read here decides the CSV column
        // separator in loadPreferences.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = symbols.getDecimalSeparator();
        xValuesText = (TextView) view.findViewById(R.id.x_values);  // Sets acceleration text's position on the screen
        yValuesText = (TextView) view.findViewById(R.id.y_values);
        zValuesText = (TextView) view.findViewById(R.id.z_values);
        maxRangeText = (TextView) view.findViewById(R.id.max_range_textView);
        gValueText = (TextView) view.findViewById(R.id.valueg); // Sets g force meter's position on the screen
        // The variable names and keys are offset: checkBoxValueAX holds "axisAG", AY holds
        // "axisAX", AZ holds "axisAY" and GX holds "axisAZ"; every chain below tests these four in
        // that order.
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Look up SharedPreferences values
        Boolean checkBoxValueAX = appPrefs.getBoolean("axisAG", true);
        Boolean checkBoxValueAY = appPrefs.getBoolean("axisAX", true);
        Boolean checkBoxValueAZ = appPrefs.getBoolean("axisAY", true);
        Boolean checkBoxValueGX = appPrefs.getBoolean("axisAZ", true);
        // Must run after decimalSeparator is read, because it picks the CSV separator from it.
        loadPreferences();


        // Each test covers all four flags with a distinct pattern, so at most one replacement
        // runs. Fourteen of the sixteen patterns are covered; this fragment stays only when AX and
        // AY are false and AZ and GX agree (both true or both false). Execution continues after a
        // commit, so the rest of the setup still runs on this instance.
        if (checkBoxValueAX && checkBoxValueAY && checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new AccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && checkBoxValueAY && checkBoxValueAZ && !checkBoxValueGX) {
            Fragment newFragment = new GXYAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && checkBoxValueAY && !checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new GXZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && !checkBoxValueAY && checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new GYZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && checkBoxValueAY && !checkBoxValueAZ && !checkBoxValueGX) {
            Fragment newFragment = new GXAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (!checkBoxValueAX && checkBoxValueAY && !checkBoxValueAZ && !checkBoxValueGX) {

            Fragment newFragment = new XAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (!checkBoxValueAX && !checkBoxValueAY && checkBoxValueAZ && !checkBoxValueGX) {
            Fragment newFragment = new YAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (!checkBoxValueAX && !checkBoxValueAY && !checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new ZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (!checkBoxValueAX && checkBoxValueAY && checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new XYZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();
        }

        if (!checkBoxValueAX && checkBoxValueAY && checkBoxValueAZ && !checkBoxValueGX) {

            Fragment newFragment = new XYAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (!checkBoxValueAX && checkBoxValueAY && !checkBoxValueAZ && checkBoxValueGX) {

            Fragment newFragment = new XZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && !checkBoxValueAY && checkBoxValueAZ && !checkBoxValueGX) {

            Fragment newFragment = new GYAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();
        }

        if (checkBoxValueAX && !checkBoxValueAY && !checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new GZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && !checkBoxValueAY && !checkBoxValueAZ && !checkBoxValueGX) {

            Fragment newFragment = new GAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        // When the device has no accelerometer, getDefaultSensor returns null and the range call
        // below throws; the catch leaves the range at 0 and the text reads "0.00000".
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        float maxRangeAccelerometer = 0;
        try {
            // Example: a range of 78.4 m/s² gives 8.0 g, shown as "8.00000".
            maxRangeAccelerometer = (float) (accelerometer.getMaximumRange() / 9.8); // Gets the maximum range of the accelerometer, then converts it to g
        } catch (Exception e) {
            e.printStackTrace();
        }

        String sAccelerometer = preciseFormat.format(maxRangeAccelerometer);

        maxRangeText.setTextColor(Color.WHITE);
        maxRangeText.setText(getString(R.string.maximum_range) + sAccelerometer);

        if (kalmanEnabled)
            accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        else
            accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mRenderer.W(true);

        // Add the FloatingActionButton and ImageButton and set the OnClickListener
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton pauseButton = (ImageButton) view.findViewById(R.id.imageButton);
        ImageButton resetButton = (ImageButton) view.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();
        // Captured for the name dialog's OK handler, which stores the chosen name under
        // "fileName".
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Queued to run on the UI thread after the current pass, so the button is laid out again
        // once the view is in place.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Each click advances state only when write permission is already granted. On API 23+ a
        // missing permission only brings up the request dialog; the check below runs at once, so
        // that click does nothing more and the user must tap again after granting.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {

                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File fileR = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    // mkdir creates only the last folder level, which is enough because the
                    // storage root already exists.
                    if (!fileR.exists())
                        fileR.mkdir(); // Makes a directory to store the data file if there isn't one already
                    // 0 becomes 1 (start) and 1 becomes 2 (stop).
                    state = (state + 1);
                }

                // Re-read so the separator and timestamp mode in force when recording starts are
                // the ones used for its rows.
                loadPreferences();
                // Fixed log path; the OK handler of the name dialog renames this file.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"); // Accelerometer data
                // Start recording data
                if (state == 1) {
                    // Pattern "yyyy-MM-dd HH.mm.ss" with whitespace stripped, so the space between
                    // date and time disappears from the default name.
                    Calendar currentDate = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String saveDate = dateFormat.format(currentDate.getTime());
                    fileName = saveDate;
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartMillis = System.currentTimeMillis();
                    try {
                        // FileWriter without the append flag truncates any earlier log of the same
                        // name; the header lists the five columns each row fills.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));

                        logWriter.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF" + "\n");


                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Going back to 0 lets the next click try to start again.
                        state = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Stop recording
                if (state == 2) {
                    // Joins every pending cell, appends them after the rows already written at
                    // 100-row boundaries, then flushes and closes; state is set to 0 further down
                    // whether or not this succeeds.
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        String text = "";
                        for (String s : dataBuffer2) {
                            text += s;
                        }

                        logWriter.append(text);
                        logWriter.flush();
                        logWriter.close();
                        dataBuffer2.clear();
                        state = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // The field starts empty, so the prefilled text is just the timestamp name.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));

                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    String fileNameDialog = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(fileNameDialog);
                    alert.setView(input);

                    // The dialog does not block, so the code after show() runs before the user
                    // presses OK.
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            fileName = input.getText().toString();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();


                            File myCurrentLog = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // When renameTo returns false, the share uses the original log file
                            // and the name falls back to "accelerometer_log".
                            boolean success = file.renameTo(myCurrentLog);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                myCurrentLog = file;
                                fileName = "accelerometer_log";
                            }

                            // The authority string must match the provider declared for the app,
                            // or getUriForFile throws.
                            Uri path = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", myCurrentLog);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            // Lets the receiving app read the file through the content URI without
                            // storage permission of its own.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, dataBuffer2.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, path);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));

                            // An action listener is needed for the Snackbar to show its dismiss
                            // button; tapping an action dismisses the Snackbar, so no body is
                            // needed.
                            View.OnClickListener ocl = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                }

                            };


                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), ocl).show();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        }
                    });


                    alert.show();
                    input.requestFocus();

                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the keyboard up for the name field; the OK handler hides it again.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    // Runs right after the dialog appears, so stopping completes even if the user
                    // never presses OK.
                    state = 0;
                    dataBuffer2.clear();
                    // Stopping while paused folds the pause so far into the offset. Example: pause
                    // at uptime 10,000 and stop at 14,000 with offset 0 gives 4000 / 1000 = 4.
                    if (pauseState == 1) {
                        pausedOffset += ((SystemClock.uptimeMillis() - resumeTime) + pausedOffset) / 1000;
                    }
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });

        // Toggles between paused (1) and running (0) through the transient value 2.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseState = pauseState + 1;
                if (pauseState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    // Despite its name, this stores when the pause began; the resume branch
                    // measures from it.
                    resumeTime = SystemClock.uptimeMillis();
                    if (state == 1)
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                }


                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseTime = SystemClock.uptimeMillis();

                    // Integer division drops the fraction, so a 2,900 ms pause with offset 0 adds
                    // 2 seconds.
                    pausedSeconds = (pauseTime - resumeTime) + pausedOffset;
                    pausedSeconds = pausedSeconds / 1000;


                    resumeTime = 0;
                    pauseTime = 0;
                    pausedOffset = pausedSeconds + pausedOffset;
                    if (state == 1)
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                }


            }
        });


        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebuilds the whole activity, which also restarts the plot from a fresh fragment.
                restartActivity();

            }
        });

        // Margins and the four renderer values scale with the density bucket. A density that
        // matches no case takes the default, for example 213 dpi gets 28; the inner test then
        // moves 481 to 639 dpi, for example 560, to the 640 values of 55.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int density = dm.densityDpi;
        switch (density) {
            case 120:
                mRenderer.setMargins(new int[]{20, 30, 15, 0});// top, left, bottom, right
                mRenderer.j1(14);
                mRenderer.U(14);
                mRenderer.Y(14);
                mRenderer.Z(14);
                final org.achartengine.model.XYSeries currentSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case 160:
                mRenderer.setMargins(new int[]{20, 30, 15, 0});// top, left, bottom, right
                mRenderer.j1(14);
                mRenderer.U(14);
                mRenderer.Y(14);
                mRenderer.Z(14);
                final org.achartengine.model.XYSeries currentSeries1 = new org.achartengine.model.XYSeries("GF");
                break;
            case 240:
                mRenderer.setMargins(new int[]{20, 35, 25, 0});// top, left, bottom, right
                mRenderer.j1(21);
                mRenderer.U(21);
                mRenderer.Y(21);
                mRenderer.Z(21);
                final org.achartengine.model.XYSeries currentSeries2 = new org.achartengine.model.XYSeries("GF");
                break;
            case 320:
                mRenderer.setMargins(new int[]{20, 30, 25, 0});// top, left, bottom, right
                mRenderer.j1(28);
                mRenderer.U(28);
                mRenderer.Y(28);
                mRenderer.Z(28);
                final org.achartengine.model.XYSeries currentSeries3 = new org.achartengine.model.XYSeries("GF");
                break;
            case 480:
                mRenderer.setMargins(new int[]{20, 35, 40, 0});// top, left, bottom, right
                mRenderer.j1(34);
                mRenderer.U(34);
                mRenderer.Y(34);
                mRenderer.Z(34);
                final org.achartengine.model.XYSeries currentSeries4 = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            case 640:
                mRenderer.setMargins(new int[]{20, 65, 105, 0});// top, left, bottom, right
                mRenderer.j1(55);
                mRenderer.U(55);
                mRenderer.Y(55);
                mRenderer.Z(55);
                final org.achartengine.model.XYSeries currentSeries5 = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;

            default:
                mRenderer.setMargins(new int[]{20, 35, 25, 0});// top, left, bottom, right
                mRenderer.j1(28);
                mRenderer.U(28);
                mRenderer.Y(28);
                mRenderer.Z(28);
                final org.achartengine.model.XYSeries currentSeries6 = new org.achartengine.model.XYSeries(getString(R.string.g_force));

                if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
                    mRenderer.setMargins(new int[]{20, 65, 105, 0});// top, left, bottom, right
                    mRenderer.j1(55);
                    mRenderer.U(55);
                    mRenderer.Y(55);
                    mRenderer.Z(55);
                    final org.achartengine.model.XYSeries currentSeries8 = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                }
                break;
        }
        mRenderer.X(true);
        mRenderer.T(getString(R.string.g_force_meter));
        mRenderer.Q(true);
        mRenderer.S(Color.rgb(33, 33, 33));
        mRenderer.s1(getString(R.string.time));
        mRenderer.A1(getString(R.string.g_force));


        mRenderer.c0(true);
        mRenderer.V(true);
        mRenderer.k1(Color.rgb(33, 33, 33));

        mRenderer.R(Color.WHITE);
        mRenderer.l1(true, true);
        mRenderer.C1(true, true);
        mRenderer.y1(Paint.Align.LEFT);
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.getSeriesCount() + 1);
        final org.achartengine.model.XYSeries currentSeries7 = new org.achartengine.model.XYSeries(seriesTitle);

        // Different line colors for the y and z series
        seriesRendererX.f(Color.rgb(76, 175, 80));
        seriesRendererY.f(Color.rgb(33, 150, 243));

        // Added in the same order as the series below, which sets the colour pairing.
        mRenderer.addSeriesRenderer(seriesRendererX);
        mRenderer.addSeriesRenderer(seriesRendererY);
        seriesY = new org.achartengine.model.XYSeries("y");
        seriesZ = new org.achartengine.model.XYSeries("z");
        // seriesY goes in first and becomes index 0, the series whose values the update task
        // reads.
        dataset.addSeries(seriesY);
        dataset.addSeries(seriesZ);
        final XYSeriesRenderer currentRenderer = new XYSeriesRenderer();

        return view;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Unregisters first, restarts the chart task, reloads preferences, may replace this fragment,
     * sets line widths, builds the chart once and finally registers the sensor listener.
     */
    @Override
    public void onResume() {
        super.onResume();

        // onPause leaves the listener registered while recording, so removing it here keeps the
        // registration below from adding a second one.
        mSensorManager.unregisterListener(this);
        loadPreferences();
        // An AsyncTask instance can run only once, so a fresh one is created each time.
        if (updateTask != null) {

            if (updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                updateTask.cancel(true);
            }
        }
        updateTask = new Update();
        // execute() runs tasks one after another, so this one begins only after a cancelled
        // predecessor has left its loop.
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Look up SharedPreferences values
        Boolean checkBoxValueAX = appPrefs.getBoolean("axisAG", true);
        Boolean checkBoxValueAY = appPrefs.getBoolean("axisAX", true);
        Boolean checkBoxValueAZ = appPrefs.getBoolean("axisAY", true);
        Boolean checkBoxValueGX = appPrefs.getBoolean("axisAZ", true);

        // Gets the line width preference
        Boolean checkBoxLineSmall = appPrefs.getBoolean("linesmall", false);
        Boolean checkBoxLineMedium = appPrefs.getBoolean("linemedium", false);
        Boolean checkBoxLineLarge = appPrefs.getBoolean("linelarge", false);


        Boolean checkBoxScreen = appPrefs.getBoolean("screen_on", false);

        // The current field is the default, so a missing key keeps the previous offset, which
        // starts at 0.
        offsetX = appPrefs.getFloat("offsetx", offsetX);  //Get offset values
        offsetY = appPrefs.getFloat("offsety", offsetY);
        offsetZ = appPrefs.getFloat("offsetz", offsetZ);
        lowPassEnabled = appPrefs.getBoolean("lowpass", false);


        appPrefs.getBoolean("vector_data_display_gforce", false);

        // When the FFT preference is set, another fragment replaces this one; the rest of onResume
        // still runs on this instance.
        if (fftEnabled) {
            Fragment newFragment = new FftAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();
        }

        if (lowPassEnabled) {
            // A new filter is created on each resume while the preference is on.
            lowPassFilter = new sensor.processing.filter.lowpass.impl.SmoothingFilter();
            lowPassFilter.a(0.18f);
        }

        if (checkBoxScreen)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Width 3 is the default; each checked size then overrides it in order, so if several are
        // checked the last one wins, and linelarge gives 5.
        seriesRendererX.u(3);
        seriesRendererY.u(3);

        if (checkBoxLineSmall) {
            seriesRendererX.u(1);
            seriesRendererY.u(1);
        }
        if (checkBoxLineMedium) {
            seriesRendererX.u(3);
            seriesRendererY.u(3);
        }
        if (checkBoxLineLarge) {
            seriesRendererX.u(5);
            seriesRendererY.u(5);
        }
        // Same four-way chain as in onCreateView, so preference changes made in settings take
        // effect on return.
        if (checkBoxValueAX && checkBoxValueAY && checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new AccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && checkBoxValueAY && checkBoxValueAZ && !checkBoxValueGX) {
            Fragment newFragment = new GXYAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && checkBoxValueAY && !checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new GXZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && !checkBoxValueAY && checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new GYZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && checkBoxValueAY && !checkBoxValueAZ && !checkBoxValueGX) {
            Fragment newFragment = new GXAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (!checkBoxValueAX && checkBoxValueAY && !checkBoxValueAZ && !checkBoxValueGX) {

            Fragment newFragment = new XAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (!checkBoxValueAX && !checkBoxValueAY && checkBoxValueAZ && !checkBoxValueGX) {
            Fragment newFragment = new YAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (!checkBoxValueAX && !checkBoxValueAY && !checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new ZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (!checkBoxValueAX && checkBoxValueAY && checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new XYZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();
        }

        if (!checkBoxValueAX && checkBoxValueAY && checkBoxValueAZ && !checkBoxValueGX) {
            Fragment newFragment = new XYAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (!checkBoxValueAX && checkBoxValueAY && !checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new XZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && !checkBoxValueAY && checkBoxValueAZ && !checkBoxValueGX) {

            Fragment newFragment = new GYAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();
        }

        if (checkBoxValueAX && !checkBoxValueAY && !checkBoxValueAZ && checkBoxValueGX) {
            Fragment newFragment = new GZAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        if (checkBoxValueAX && !checkBoxValueAY && !checkBoxValueAZ && !checkBoxValueGX) {
            Fragment newFragment = new GAccelerometerFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, newFragment);
            ft.commit();

        }

        // getView() is available here because onResume follows onCreateView; the null test keeps a
        // second chart from being added to the layout.
        if (chartView == null) {
            final LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, mRenderer);
            mRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns true, consuming the long click, only when a data point lies under
                    // the touch.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });

            chartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {

                    e.a();
                }

                @Override
                public void zoomReset() {

                }
            }, true, true);
            chartView.addPanListener(new PanListener() {
                @Override
                public void panApplied() {

                }
            });
            // The chart fills its container.
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }
        if (kalmanEnabled) {
            // With no rate flag set, the fastest rate is used for whichever sensor the "kalman"
            // preference selects.
            if (fastestMode || normalMode || uiMode || gameMode) {
                if (fastestMode)
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
                if (gameMode)
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
                if (uiMode)
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
                if (normalMode)
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);

            }
        } else {
            if (fastestMode || normalMode || uiMode || gameMode) {
                if (fastestMode)
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
                if (gameMode)
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                if (uiMode)
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                if (normalMode)
                    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);

            }
        }


    }


    /**
     * If recording is still running, the rows buffered since the last 100-row append are written
     * and the file is closed; the listener is removed here because onPause kept it registered
     * while recording.
     */
    @Override
    public void onDestroy() {
        if (state == 1) {
            mSensorManager.unregisterListener(this);
            try {
                String text = "";
                for (String s : dataBuffer2) {
                    text += s;
                }
                logWriter.append(text);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            dataBuffer2.clear();
            state = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        /* Stop the chart update task; keep listening to the sensor while recording */
        updateTask.cancel(true);
        // A listener left registered here is removed at the next onResume or in onDestroy.
        if (state != 1)
            mSensorManager.unregisterListener(this);


        super.onPause();
    }




    /**
     * Runs for every sensor event, on the main thread since no handler was given when registering.
     * It converts to g, derives the magnitude, updates text, buffers a CSV row while recording and
     * unpaused, and appends the buffer every 100 rows.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Convert to g and apply the calibration offsets
        gX = (float) (event.values[0] / 9.8);
        gY = (float) (event.values[1] / 9.8);
        gZ = (float) (event.values[2] / 9.8);
        // Both branches subtract the offset: an offset of 0.02 turns 1.00 into 0.98, and -0.02
        // turns it into 1.02.
        if (offsetX > 0)
            gX = gX - offsetX;
        else
            gX = gX + Math.abs(offsetX);

        if (offsetY > 0)
            gY = gY - offsetY;
        else
            gY = gY + Math.abs(offsetY);

        if (offsetZ > 0)
            gZ = gZ - offsetZ;
        else
            gZ = gZ + Math.abs(offsetZ);

        float valueToConvertX = event.values[0];
        float valueToConvertY = event.values[1];
        float valueToConvertZ = event.values[2];


        // Replaces the offset-corrected values above with the filtered ones divided by 9.8, so
        // with smoothing on no calibration offset is applied to what is shown, plotted or
        // recorded.
        if (lowPassEnabled) {
            System.arraycopy(event.values, 0, valuesAccel, 0, event.values.length);
            mValuesFiltered = lowPassFilter.b(valuesAccel);
            gX = (float) (mValuesFiltered[0] / 9.8);
            gY = (float) (mValuesFiltered[1] / 9.8);
            gZ = (float) (mValuesFiltered[2] / 9.8);

        }


        float tempX;
        float tempY;
        float tempZ;
        // Example: gX 0, gY 0.6 and gZ 0.8 give sqrt(0 + 0.36 + 0.64) = 1.00.
        tempX = gX * gX;
        tempY = gY * gY;
        tempZ = gZ * gZ;
        magnitude = Math.sqrt(tempX + tempY + tempZ);
        gForceText = twoDecimalFormat.format(magnitude);
        gValueText.setText(" = " + gForceText);
        float cartesianGX = gX;
        float cartesianGY = gY;
        float cartesianGZ = gZ;
        String sAX = twoDecimalFormat.format(cartesianGX);
        String sAY = twoDecimalFormat.format(cartesianGY);
        String sAZ = twoDecimalFormat.format(cartesianGZ);
        xText = preciseFormat.format(cartesianGX);
        yText = preciseFormat.format(cartesianGY);
        zText = preciseFormat.format(cartesianGZ);

        // recordOffset keeps its default of 0 in the shown code, so the row is added whenever
        // recording runs unpaused. Example row with a comma separator:
        // "1.250,0.01234,-0.02000,0.98000,0.98".
        if (state == 1 && pauseState == 0 && recordOffset >= 0) {
            if (!useLocalTimestamps) {

                double date;
                date = System.currentTimeMillis();
                elapsedSeconds = (date - recordStartMillis) / 1000;
                timeText = timeFormat.format(elapsedSeconds);
                dataBuffer2.add(timeText + separator);
                dataBuffer2.add(xText + separator);
                dataBuffer2.add(yText + separator);
                dataBuffer2.add(zText + separator);
                dataBuffer2.add(gForceText + "\n");
                count = count + 1;


            }
        }


        if (state == 1 && pauseState == 0 && recordOffset >= 0) {
            if (useLocalTimestamps) {
                final Date d = new Date();
                // Time of day with a colon before the milliseconds, for example "14:03:07:250".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
                String finished = sdf.format(d);
                dataBuffer2.add(finished + separator);
                dataBuffer2.add(xText + separator);
                dataBuffer2.add(yText + separator);
                dataBuffer2.add(zText + separator);
                dataBuffer2.add(gForceText + "\n");
                count = count + 1;

            }

        }
        // Write buffered rows to the log file every 100 samples
        if (count == 100) {

            // 500 cells are joined and appended; the BufferedWriter may hold them until it flushes
            // or is closed. If the append throws, the buffer is still cleared, so those rows are
            // dropped.
            String pendingText = "";
            for (String s : dataBuffer2) {
                pendingText += s;
            }
            try {
                logWriter.append(pendingText);
            } catch (IOException e) {
                e.printStackTrace();
            }
            {
                count = 0;
                dataBuffer2.clear();
            }
        }


        // Updated on every event, also while paused or not recording.
        xValuesText.setText("x: " + sAX + " ");
        yValuesText.setText("y: " + sAY + " ");
        zValuesText.setText("z: " + sAZ + "       ");

    }


    /**
     * Shows an explanation dialog only when write permission is missing; its OK button starts the
     * system request with code 1.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 1);
                }
            });
            builder.show();
        }
    }


    /**
     * A background loop ticks every 100 ms and reconfigures the renderer's x window, then
     * publishProgress hands each tick to onProgressUpdate on the UI thread, which appends the
     * latest points and redraws.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {

            // The loop has no exit condition; it ends only through the isCancelled check.
            // cancel(true) interrupts the sleep, the exception is caught, and the next iteration
            // returns.
            for (int i = 0; ; i++) {


                try {
                    Thread.sleep(100);
                    // These renderer calls run on the background thread, while the UI thread reads
                    // the same renderer.
                    final double mXMax = mRenderer.s0();
                    final double mXMin = mRenderer.u0();
                    time += 0.1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }
                    // Runs only when at least one of the two values read from the renderer is not
                    // ±Double.MAX_VALUE. The window keeps width |mXMax - mXMin| and ends at the
                    // value read from series 0; for example 30 and 9 with a value of 40 give 40
                    // and 19.
                    if ((mXMax != Double.MAX_VALUE && mXMax != -Double.MAX_VALUE) || (mXMin != Double.MAX_VALUE && mXMin != -Double.MAX_VALUE)) {


                        final double mXMaxValue = dataset.getSeriesAt(0).l();
                        final double mXMinValue = mXMaxValue - Math.abs(mXMax - mXMin);

                        // While paused, only the l1 call with (true, true) is made and the window
                        // values are not passed on.
                        if (pauseState == 1) {

                            mRenderer.l1(true, true);
                        } else {

                            mRenderer.l1(false, true);
                            mRenderer.o1(mXMaxValue);
                            mRenderer.q1(mXMinValue);


                        }


                    }

                    publishProgress(i);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // x is the tick clock minus the paused offset; for example time 12.3 with an offset of
            // 5 gives x 7.3, paired with the latest gY and gZ.
            if (pauseState != 1) {
                seriesY.a(time - pausedOffset, gY);
                seriesZ.a(time - pausedOffset, gZ);

            }

            // The q1 and o1 calls run only while the value from series 0 is below 24: 20 gives -1
            // and they run, 30 gives 9 and they do not.
            final double mXMaxValue = dataset.getSeriesAt(0).l();
            final double mXMinValue = mXMaxValue - 21;
            if (mXMinValue < 3) {
                mRenderer.q1(mXMinValue);
                mRenderer.o1(mXMaxValue);
            }


            // The task starts in onResume before chartView is built there, so the reference is
            // checked; while paused the redraw is skipped.
            if (chartView != null) {
                if (pauseState != 1) {
                    chartView.c();

                }
            }

        }
    }

    /**
     * Called from onCreateView, each record-button click and onResume. If the decimal separator is
     * neither comma nor dot, the CSV separator keeps its previous value, "," at first.
     */
    private void loadPreferences() {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }

        useLocalTimestamps = appPrefs.getBoolean("checkboxPrefLocal", false);
        fastestMode = appPrefs.getBoolean("fastest", false);
        gameMode = appPrefs.getBoolean("game", false);
        uiMode = appPrefs.getBoolean("ui", false);
        normalMode = appPrefs.getBoolean("normal", false);
        kalmanEnabled = appPrefs.getBoolean("kalman", false);
        fftEnabled = appPrefs.getBoolean("fftgforce", false);
    }

    /**
     * Cancels the chart loop, then finishes the activity and starts it again from its own intent,
     * so the new instance gets the same extras; the no-animation flag avoids a visible transition.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }


}
