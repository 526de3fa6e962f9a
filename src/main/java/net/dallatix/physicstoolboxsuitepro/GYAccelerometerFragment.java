/*
 * Shows live accelerometer readings in g as text and on a scrolling chart of the y axis and the
 * total magnitude, and records them to a CSV file that the user names and shares when recording
 * stops. onSensorChanged converts each event to g, applies the saved offsets or a low-pass filter,
 * and updates the text views. While recording and not paused it also buffers one CSV row, and the
 * buffer is appended to the file every 100 rows. A background Update task ticks every 100 ms and
 * plots the latest y value and magnitude on the UI thread, so the sensor callback and the plot
 * share calibratedY, totalG and the pause fields. onResume must follow onCreateView: it reloads
 * preferences, restarts the tick task, builds the chart view once and registers the sensor, while
 * onPause and onDestroy stop the work or flush the file.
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
 * Registered as its own SensorEventListener in onResume; its state lives in fields shared by the
 * sensor callback, the button handlers and the Update task, which all run on the main thread
 * except Update.doInBackground.
 */
public class GYAccelerometerFragment extends Fragment implements SensorEventListener{


    /**
     * Five-decimal strings of the latest calibrated x, y and z, set by onSensorChanged and reused
     * in the CSV row written for the same event.
     */
    public String xFormatted, yFormatted, zFormatted;


    /**
     * Chart time in seconds, advanced by 0.1 on each 100 ms tick of the Update task rather than
     * read from a clock, so the plot's time axis counts ticks.
     */
    double elapsedSeconds;
    double timeOffset;
    TextView xValuesView, yValuesView, zValuesView, gValueView;
    private String totalFormatted;
    Sensor accelerometer;

    private SensorManager sensorManager;
    public XYSeriesRenderer secondaryRenderer = new XYSeriesRenderer();
    XYSeriesRenderer primaryRenderer = new XYSeriesRenderer();
    TextView maxRangeView;

    protected Update updateTask;

    char decimalSeparator;
    InputMethodManager inputMethodManager;


    //RECORDING VARIABLES
    boolean useLocalTime = false;
    /**
     * Wall-clock millisecond time at which recording started; each relative CSV time is measured
     * from it.
     */
    double startTimeMillis = 0;
    double sampleSeconds = 0;
    String timeString;
    /**
     * Column separator for CSV rows; loadPreferences switches it to a semicolon when the locale's
     * decimal separator is a comma, so numbers such as 0,98 do not split into two columns.
     */
    String separator = ",";
    /**
     * Latest magnitude in g, written by onSensorChanged and read by the chart update and the
     * moving average.
     */
    double totalG = 0;
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    /**
     * Root under which the recording folder and the log file are created.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Number of CSV rows held in pendingLines since the last append; it returns to zero at 100.
     */
    int bufferedRows = 0;

    /**
     * Holds the start timestamp as a default name, then the name typed when stopping, or
     * accelerometer_log when the rename fails.
     */
    private String fileName = "";
    private SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");

    //GRAPH VARIABLES
    private boolean fastestMode, gameMode, uiMode, normalMode;
    private GraphicalView chartView;
    private XYSeries xSeries;
    private XYSeries ySeries;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    /**
     * Pause bookkeeping in milliseconds from SystemClock.uptimeMillis: pauseStartMillis marks the
     * open pause, while pausedMillis and pausedSeconds hold the running total of finished pauses,
     * which the chart divides by 1000 and subtracts from elapsedSeconds.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    long pausedSeconds = 0;
    long pausedMillis = 0;

    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    //SENSOR CALIBRATION
    private float calibratedX = 0, calibratedY = 0, calibratedZ = 0;

    //SENSOR FILTER
    private LowPassFilter filter;

    //RECORDING RELATED FILES
    private BufferedWriter logWriter;

    /**
     * Pending CSV text, five strings per row (time, x, y, z, total), joined and appended to
     * logWriter in batches.
     */
    ArrayList<String> pendingLines = new ArrayList<>();
    /**
     * 0 while running and 1 while paused; the pause button counts it up to 2 and resets it to 0 at
     * once.
     */
    public int pauseState = 0;
    /**
     * 0 when idle and 1 while recording; the record button counts it up, and the stop branch takes
     * it from 2 back to 0.
     */
    int recordingState = 0;

    /**
     * Per-axis offsets in g, read from preferences in onResume and subtracted from each reading.
     */
    float offsetX, offsetY, offsetZ;
    /**
     * Read from the fftgforce preference; when set, onResume hands the screen to the FFT fragment.
     */
    boolean useFft = false;
    boolean useKalman;

    //SMOOTHING
    private float[] rawValues = new float[3];
    private float[] filteredValues = new float[3];
    boolean useLowPass = false, useMovingAverage;
    /**
     * Four-slot ring buffers for the moving average; historyIndex is the next slot to write and
     * wraps from 4 back to 0.
     */
    float[] xHistory = new float[4];
    float[] yHistory = new float[4];
    float[] magnitudeHistory = new float[4];
    int historyIndex = 0;


    /**
     * Reads the sampling-rate, time-format, smoothing and sensor-choice flags, and picks the CSV
     * separator from decimalSeparator. On the call from onCreateView, decimalSeparator still holds
     * the char default of zero, so neither branch matches and separator keeps its comma until a
     * later call from the record button or onResume.
     */
    private void loadPreferences() {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Example: with a comma decimal locale a row reads 1,234;0,01000;... instead of splitting
        // every number across two columns.
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }

        // useFft is only stored here; onResume acts on it.
        useLocalTime = sharedPrefs.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPrefs.getBoolean("fastest", false);
        gameMode = sharedPrefs.getBoolean("game", false);
        uiMode = sharedPrefs.getBoolean("ui", false);
        normalMode = sharedPrefs.getBoolean("normal", false);
        useMovingAverage = sharedPrefs.getBoolean("movingaverage", false);
        useKalman = sharedPrefs.getBoolean("kalman", false);
        useFft = sharedPrefs.getBoolean("fftgforce", false);

    }

    //RESTART ACTIVITY METHOD
    private void restartActivity() {
        // Stops the chart ticks first, then finishes the activity and relaunches it with its own
        // intent and no animation, which rebuilds this fragment with an empty chart and fresh
        // state. updateTask is only created in onResume, so a resume must have run before this is
        // called.
        updateTask.cancel(true);
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }


    /**
     * Inflates the layout, wires the navigation and the record, pause and restart buttons, may
     * hand the content frame to another fragment based on the axis preferences, and configures the
     * chart renderer and series. The chart view itself is built later in onResume, because that
     * step needs getView().
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_accelerometer, container, false);

        //Bottom navigation menu
        BottomNavigationView bottomNavigationView = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // Only the vector and multi-chart items replace the fragment; the graph item is the
        // current screen, so it does nothing. Returning false tells the navigation view not to
        // show the tapped item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment selectedFragment = null;
                switch (item.getItemId()) {
                    case R.id.graph:
                        break;
                    case R.id.vector:
                        selectedFragment = new VectorAccelerometerFragment();
                        break;
                    case R.id.multichart:
                        selectedFragment = new AccelerometerFragmentMultiGXYZ();
                        break;
                }
                if (selectedFragment != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, selectedFragment);
                    transaction.commit();
                }
                return false;
            }
        });


        //SETTING UP TEXT VIEWS
        xValuesView = rootView.findViewById(R.id.x_values);
        yValuesView = rootView.findViewById(R.id.y_values);
        zValuesView = rootView.findViewById(R.id.z_values);
        maxRangeView = rootView.findViewById(R.id.max_range_textView);
        gValueView = rootView.findViewById(R.id.valueg);

        // Four axis toggles, each defaulting to true; the checks below map each combination to its
        // own chart fragment.
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean resULTG = defaultSharedPrefs.getBoolean("axisAG", true);
        boolean resULTX = defaultSharedPrefs.getBoolean("axisAX", true);
        boolean resULTY = defaultSharedPrefs.getBoolean("axisAY", true);
        boolean resULTZ = defaultSharedPrefs.getBoolean("axisAZ", true);

        loadPreferences();

        // The fourteen conditions are mutually exclusive, so at most one replacement is committed.
        // Only g with y alone, or all four off, match none of them, and in those cases this
        // fragment stays in place.
        if (resULTG && resULTX && resULTY && resULTZ) {
            Fragment accelerometer4Fragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer4Fragment);
            transaction.commit();
        }
        if (resULTG && resULTX && resULTY && !resULTZ) {

            Fragment gxyAccelerometerFragment = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxyAccelerometerFragment);
            transaction.commit();
        }

        if (resULTG && resULTX && !resULTY && resULTZ) {

            Fragment gxzAccelerometerFragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxzAccelerometerFragment);
            transaction.commit();
        }
        if (resULTG && !resULTX && resULTY && resULTZ) {

            Fragment gyzAccelerometerFragment = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gyzAccelerometerFragment);
            transaction.commit();
        }
        if (resULTG && resULTX && !resULTY && !resULTZ) {

            Fragment gxAccelerometerFragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && resULTX && !resULTY && !resULTZ) {

            Fragment xAccelerometerFragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && !resULTX && resULTY && !resULTZ) {

            Fragment yAccelerometerFragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && !resULTX && !resULTY && resULTZ) {

            Fragment zAccelerometerFragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, zAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && resULTX && resULTY && resULTZ) {

            Fragment xyzAccelerometerFragment = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xyzAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && resULTX && resULTY && !resULTZ) {

            Fragment xyAccelerometerFragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xyAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && resULTX && !resULTY && resULTZ) {

            Fragment xzAccelerometerFragment = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xzAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && !resULTX && resULTY && resULTZ) {

            Fragment yzAccelerometerFragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yzAccelerometerFragment);
            transaction.commit();
        }
        if (resULTG && !resULTX && !resULTY && resULTZ) {

            Fragment gzAccelerometerFragment = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gzAccelerometerFragment);
            transaction.commit();
        }
        if (resULTG && !resULTX && !resULTY && !resULTZ) {

            Fragment gAccelerometerFragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gAccelerometerFragment);
            transaction.commit();
        }

        // The maximum range is shown in g: the sensor's range in m/s² divided by 9.8, for example
        // 78.4 / 9.8 gives 8.00000. Without an accelerometer the call throws, the catch logs it,
        // and 0.00000 is shown.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float maxRange = 0;

        try {
            maxRange = (float) (accelerometer.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String maxRangeFormatted = fiveDecimalFormat.format(maxRange);
        maxRangeView.setTextColor(Color.WHITE);
        maxRangeView.setText(getString(R.string.maximum_range) + maxRangeFormatted);

        // With the kalman preference on, the gravity sensor replaces the raw accelerometer;
        // onResume makes the same choice when it registers the listener.
        if (useKalman) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        } else accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        chartRenderer.W(true);
        final FloatingActionButton fab = rootView.findViewById(R.id.fab);
        final ImageButton pauseButton = rootView.findViewById(R.id.imageButton);
        final ImageButton restartButton = rootView.findViewById(R.id.restart_button);

        long startRecordingTime = SystemClock.uptimeMillis();

        final SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());

        Locale current = Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Taken from the default locale's symbols; loadPreferences uses it to choose the CSV
        // separator.
        decimalSeparator = symbols.getDecimalSeparator();

        // Posting the layout request runs it after the button has been attached and laid out.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }

        });

        //RECORD BUTTON
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and up this may only show the explanation dialog, and the system
                // prompt answers later, so the check below still sees the permission as it was
                // before this tap. Without the permission, recordingState does not advance,
                // neither branch below runs, and the tap starts nothing.
                if (Build.VERSION.SDK_INT >= 23)
                    requestStoragePermission();

                // The folder is created only when missing; mkdir makes just this last level under
                // the storage root.
                if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(Environment.getExternalStorageDirectory() +
                            "/PhysicsToolboxSuitePro/");

                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    // Each tap that has permission moves the state from 0 to 1 (start) or from 1
                    // to 2 (stop).
                    recordingState += 1;
                }
                loadPreferences();
                // file always points at the fixed log file; the stop dialog renames it to the
                // chosen name.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (recordingState == 1) {
                    //START RECORDING
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());
                    fileName = formattedDate;
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // Relative CSV times are measured from this wall-clock start.
                    startTimeMillis = System.currentTimeMillis();
                    try {
                        //IF APP HAS WRITE EXTERNAL PERMISSIONS
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        //PRIMARY HEADERS

                        logWriter.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF" + "\n");

                    } catch (IOException e) {
                        // On failure the state returns to idle and the icon stays on record, so
                        // the next tap tries to start again.
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }

                // Stopping writes the rows still buffered, closes the file, then asks for a file
                // name and offers to share the file.
                if (recordingState == 2) {
                    //STOP
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        // Rows added since the last 100-row batch are written here, so the tail of
                        // the recording reaches the file.
                        String pendingText = "";
                        for (String s : pendingLines) {
                            pendingText += s;
                        }
                        logWriter.append(pendingText);
                        logWriter.flush();
                        logWriter.close();
                        pendingLines.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    //CREATE ALERT DIALOG BUILDER
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    // Specify the type of input expected;
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The text box starts empty, so the pre-filled name is just the recording
                    // timestamp; append leaves the cursor at its end for editing.
                    String prefilledName = input.getText().toString();
                    prefilledName += fileName;
                    input.setText("");
                    input.append(prefilledName);
                    builder.setView(input);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // The typed name is saved to preferences under fileName and used for
                            // the rename; an empty name gives a file called .csv in the folder.
                            fileName = input.getText().toString();
                            SharedPreferences.Editor appSharedPrefsEditor = appSharedPrefs.edit();
                            appSharedPrefsEditor.putString("fileName", fileName);
                            appSharedPrefsEditor.commit();

                            File to = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // renameTo reports failure by returning false rather than throwing; in
                            // that case the original log file is shared under the name
                            // accelerometer_log.
                            boolean success = file.renameTo(to);

                            if (!success) {
                                // File was not successfully renamed
                                System.out.println("File was not successfully renamed");
                                to = file;
                                fileName = "accelerometer_log";
                            }
                            // The content URI from this FileProvider authority, together with the
                            // read grant flag, lets the receiving app open the file; the authority
                            // string must match the provider declared for the app.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", to);
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, pendingLines.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(android.content.Intent.createChooser(sendIntent, getString(R.string.share_file_using)));

                            View.OnClickListener myOnClickListener;

                            myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            };

                            // The indefinite snackbar stays until the user taps dismiss, whose
                            // listener does nothing more.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv",
                                    Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnClickListener).show();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        }
                    });
                    builder.show();

                    // Focus plus a forced soft keyboard let the user type the name at once; the OK
                    // handler hides the keyboard again.
                    input.requestFocus();

                    inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // The screen is reset at once, before the dialog is answered: the icon returns
                    // to record, the state goes to idle, and any open pause has its length added
                    // to the paused total before pauseState is cleared.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    pendingLines.clear();
                    if (pauseState == 1) {
                        pausedSeconds = SystemClock.uptimeMillis() - pauseStartMillis + pausedMillis;
                        pausedMillis = pausedSeconds;
                    }
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }

        });


        //PAUSE BUTTON
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The counter goes from 0 to 1 on pause and from 1 to 2 on resume, where it is
                // reset to 0 straight away.
                pauseState += 1;
                if (pauseState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    // Uptime is used for pause lengths, so changes to the wall clock do not affect
                    // them.
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }


                }
                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    // Example: pause at uptime 10000, resume at 13000, with 2000 ms from earlier
                    // pauses, gives 5000 ms, and the chart then plots at elapsedSeconds minus 5.0.
                    pausedSeconds = pauseEndMillis - pauseStartMillis + pausedMillis;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    pausedMillis = pausedSeconds;
                    // Pausing does not end the recording; onSensorChanged simply skips rows while
                    // pauseState is 1.
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        //RESTART BUTTON
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartActivity();
            }
        });


        // Chart margins and the four sizes set below grow with the density bucket. Any unlisted
        // density takes the default, which uses the xhdpi sizes with the hdpi margins, except
        // densities between xxhdpi and xxxhdpi.
        final int i = getResources().getDisplayMetrics().densityDpi;

        switch (i) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.setMargins(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                ySeries = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.setMargins(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                ySeries = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.setMargins(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                ySeries = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.setMargins(new int[]{20, 30, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                ySeries = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.setMargins(new int[]{20, 35, 40, 0});
                chartRenderer.j1(34);
                chartRenderer.U(34);
                chartRenderer.Y(34);
                chartRenderer.Z(34);
                ySeries = new XYSeries(getString(R.string.g_force));
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.setMargins(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                ySeries = new XYSeries(getString(R.string.g_force));
                break;
            default:
                chartRenderer.setMargins(new int[]{20, 35, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                ySeries = new XYSeries(getString(R.string.g_force));
                // Densities between xxhdpi and xxxhdpi use the large layout
                if (i > DisplayMetrics.DENSITY_XXHIGH && i < DisplayMetrics.DENSITY_XXXHIGH) {
                    chartRenderer.setMargins(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                    ySeries = new XYSeries(getString(R.string.g_force));
                }
                break;
        }

        chartRenderer.X(true);

        //GRAPH OPTIONS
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

        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);

        XYSeries series = new XYSeries(seriesTitle);
        secondaryRenderer.f(Color.WHITE);
        primaryRenderer.f(Color.rgb(76, 175, 80));

        chartRenderer.a(primaryRenderer);
        chartRenderer.a(secondaryRenderer);

        // xSeries, titled y, receives the y-axis value and ySeries the total magnitude;
        // onProgressUpdate fills both on each tick.
        xSeries = new XYSeries("y");
        ySeries = new XYSeries("G-Force");
        dataset.b(xSeries);
        dataset.b(ySeries);
        XYSeriesRenderer renderer = new XYSeriesRenderer();

        return rootView;

    }


    /**
     * Stops the tick loop when the fragment leaves its activity, since each tick touches the chart
     * and the fields.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    /**
     * Releases the sensor and, if recording is still on, writes the buffered rows and closes the
     * file, so leaving the screen mid-recording keeps the data but shows no naming or share
     * dialog.
     */
    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        if (recordingState == 1) {
            try {
                String pendingText = "";
                for (String s : pendingLines) {
                    pendingText += s;
                }
                logWriter.append(pendingText);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            pendingLines.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        // Chart ticks stop on every pause, but while recording the sensor stays registered, so
        // rows keep being buffered and written in the background; otherwise the sensor is
        // released.
        updateTask.cancel(true);
        if (recordingState != 1) sensorManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * Rebuilds the live state each time the fragment becomes visible. Any earlier sensor
     * registration and tick task are dropped before new ones are created, so repeated resumes do
     * not stack them.
     */
    @Override
    public void onResume() {
        super.onResume();
        sensorManager.unregisterListener(this);
        loadPreferences();
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        // A fresh AsyncTask is needed each time, because one instance can only be executed once.
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());


        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean resULTG = defaultSharedPrefs.getBoolean("axisAG", true);
        boolean resULTX = defaultSharedPrefs.getBoolean("axisAX", true);
        boolean resULTY = defaultSharedPrefs.getBoolean("axisAY", true);
        boolean resULTZ = defaultSharedPrefs.getBoolean("axisAZ", true);
        boolean resULTS = defaultSharedPrefs.getBoolean("linesmall", false);
        boolean resULTM = defaultSharedPrefs.getBoolean("linemedium", false);
        boolean resULTL = defaultSharedPrefs.getBoolean("linelarge", false);
        boolean resULTO = defaultSharedPrefs.getBoolean("screen_on", false);
        useLowPass = defaultSharedPrefs.getBoolean("lowpass", false);
        // Each offset keeps its current value when no preference is stored.
        offsetX = defaultSharedPrefs.getFloat("offsetx", offsetX);
        offsetY = defaultSharedPrefs.getFloat("offsety", offsetY);
        offsetZ = defaultSharedPrefs.getFloat("offsetz", offsetZ);

        // The FFT switch and the axis checks below can each commit a fragment replacement during
        // the same resume.
        if (useFft) {
            Fragment fragment = new FftAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // The filter is created only when enabled, and onSensorChanged calls it only under the
        // same flag.
        if (useLowPass) {
            filter = new SmoothingFilter();
            filter.setAlpha(.18f);
        }


        if (resULTO) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Line width defaults to 3; if several size flags are set the later check wins, so large
        // overrides medium and small.
        primaryRenderer.u(3);
        secondaryRenderer.u(3);
        if (resULTS) {
            primaryRenderer.u((float) 1);
            secondaryRenderer.u((float) 1);
        }
        if (resULTM) {
            primaryRenderer.u(3);
            secondaryRenderer.u(3);
        }
        if (resULTL) {
            primaryRenderer.u((float) 5);
            secondaryRenderer.u((float) 5);
        }
        if (resULTG && resULTX && resULTY && resULTZ) {

            Fragment accelerometer4Fragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer4Fragment);
            transaction.commit();
        }
        if (resULTG && resULTX && resULTY && !resULTZ) {

            Fragment gxyAccelerometerFragment = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxyAccelerometerFragment);
            transaction.commit();
        }
        if (resULTG && resULTX && !resULTY && resULTZ) {

            Fragment gxzAccelerometerFragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxzAccelerometerFragment);
            transaction.commit();
        }
        if (resULTG && !resULTX && resULTY && resULTZ) {

            Fragment gyzAccelerometerFragment = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gyzAccelerometerFragment);
            transaction.commit();
        }
        if (resULTG && resULTX && !resULTY && !resULTZ) {

            Fragment gxAccelerometerFragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && resULTX && !resULTY && !resULTZ) {

            Fragment xAccelerometerFragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && !resULTX && resULTY && !resULTZ) {

            Fragment yAccelerometerFragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && !resULTX && !resULTY && resULTZ) {

            Fragment zAccelerometerFragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, zAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && resULTX && resULTY && resULTZ) {

            Fragment xyzAccelerometerFragment = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xyzAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && resULTX && resULTY && !resULTZ) {

            Fragment xyAccelerometerFragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xyAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && resULTX && !resULTY && resULTZ) {

            Fragment xzAccelerometerFragment = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xzAccelerometerFragment);
            transaction.commit();
        }
        if (!resULTG && !resULTX && resULTY && resULTZ) {

            Fragment yzAccelerometerFragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yzAccelerometerFragment);
            transaction.commit();
        }
        if (resULTG && !resULTX && !resULTY && resULTZ) {

            Fragment gzAccelerometerFragment = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gzAccelerometerFragment);
            transaction.commit();
        }
        if (resULTG && !resULTX && !resULTY && !resULTZ) {

            Fragment gAccelerometerFragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gAccelerometerFragment);
            transaction.commit();
        }

        // The chart view is created on the first resume only and then kept, since later resumes
        // would otherwise add another view to the layout.
        if (chartView == null) {
            LinearLayout layout = getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            //enable the chart click events
            chartRenderer.V(true);
            // A long press is consumed only when it lands on a plotted point.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent zoomEvent) {
                    zoomEvent.a();

                }

                @Override
                public void zoomReset() {
                }
            }, true, true);

            chartView.a(new PanListener() {
                @Override
                public void panApplied() {
                }
            });
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // With no rate chosen, the fastest rate is used. Each rate flag that is set makes its own
        // registration call, so the flags are not exclusive here. The kalman preference picks the
        // gravity sensor, otherwise the accelerometer is used.
        if (useKalman) {
            if (!fastestMode && !normalMode && !uiMode && !gameMode) {

                Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                if (fastestMode) {
                    Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                    sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (gameMode) {
                    Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                    sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_GAME);
                }
                if (uiMode) {
                    Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                    sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_UI);
                }
                if (normalMode) {
                    Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                    sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                }


            }
        } else {
            if (!fastestMode && !normalMode && !uiMode && !gameMode) {

                Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                if (fastestMode) {
                    Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (gameMode) {
                    Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_GAME);
                }
                if (uiMode) {
                    Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_UI);
                }
                if (normalMode) {
                    Sensor myAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    sensorManager.registerListener(this, myAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }

    }

    /**
     * Runs for each sensor event on the main thread: converts m/s² to g by dividing by 9.8,
     * removes the offsets, computes the magnitude, updates the text views and, while recording and
     * not paused, queues one CSV row.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {


        float x = (float) (event.values[0] / 9.8);
        float y = (float) (event.values[1] / 9.8);
        float z = (float) (event.values[2] / 9.8);

        //CALIBRATION OF G VALUE
        calibratedX = x;
        calibratedY = y;
        calibratedZ = z;

        // Both branches amount to subtracting the signed offset. Example: a raw 9.8 m/s² gives 1.0
        // g; with offsetX 0.02 it becomes 0.98, and with -0.02 it becomes 1.02.
        calibratedX = offsetX > 0 ? x - offsetX : x + Math.abs(offsetX);
        calibratedY = offsetY > 0 ? y - offsetY : y + Math.abs(offsetY);
        calibratedZ = offsetZ > 0 ? z - offsetZ : z + Math.abs(offsetZ);

        float cx = event.values[0];
        float cy = event.values[1];
        float cz = event.values[2];

        // With the low-pass filter on, the filtered m/s² values replace the offset-corrected ones,
        // so the offsets are not applied on this path.
        if (useLowPass) {
            System.arraycopy(event.values, 0, rawValues, 0, event.values.length);
            filteredValues = filter.apply(rawValues);


            calibratedX = (float) (filteredValues[0] / 9.8);
            calibratedY = (float) (filteredValues[1] / 9.8);
            calibratedZ = (float) (filteredValues[2] / 9.8);
        }

        // Magnitude of the three calibrated axes; for example x 0, y 0.6 and z 0.8 give 1.00,
        // shown and recorded with two decimals.
        totalG = Math.sqrt((calibratedX * calibratedX) + (calibratedY * calibratedY) + (calibratedZ * calibratedZ));
        totalFormatted = twoDecimalFormat.format(totalG);
        gValueView.setText(" = " + totalFormatted);


        // On-screen values use two decimals, while the CSV uses the five-decimal strings below.
        String xPrintValue = twoDecimalFormat.format(calibratedX);
        String yPrintValue = twoDecimalFormat.format(calibratedY);
        String zPrintValue = twoDecimalFormat.format(calibratedZ);


        xFormatted = fiveDecimalFormat.format(calibratedX);
        yFormatted = fiveDecimalFormat.format(calibratedY);
        zFormatted = fiveDecimalFormat.format(calibratedZ);

        //DATA RECORDING


        //WRITES CALCULATED RELATIVE TIME
        if (recordingState == 1 && pauseState == 0 && timeOffset >= 0 && !useLocalTime) {

            // Relative time in seconds with three decimals: 1234 ms after the start gives 1.234,
            // and a row reads like 1.234,0.01000,0.98000,0.05000,0.98. Paused spans are skipped
            // rather than subtracted, so the times jump across a pause.
            sampleSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000.0;
            String calibratedTimeString = threeDecimalFormat.format(sampleSeconds);
            timeString = calibratedTimeString;

            pendingLines.add(calibratedTimeString + separator);
            pendingLines.add(xFormatted + separator);
            pendingLines.add(yFormatted + separator);
            pendingLines.add(zFormatted + separator);
            pendingLines.add(totalFormatted + "\n");
            bufferedRows += 1;
        }

        //WRITES SYSTEM TIME
        if (recordingState == 1 && pauseState == 0 && timeOffset >= 0 && useLocalTime) {

            // Local time mode writes the wall-clock time of day with milliseconds in place of the
            // relative time.
            String localTimeString = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            pendingLines.add(localTimeString + separator);
            pendingLines.add(xFormatted + separator);
            pendingLines.add(yFormatted + separator);
            pendingLines.add(zFormatted + separator);
            pendingLines.add(totalFormatted + "\n");
            bufferedRows += 1;
        }

        // Every 100 rows (500 strings) the buffer is joined and appended to the writer, so most
        // events do no file work; the final flush happens on stop or in onDestroy.
        if (bufferedRows == 100) {

            String realContent = "";
            for (String s : pendingLines) {
                realContent += s;
            }
            try {
                logWriter.append(realContent);
            } catch (IOException io) {
                io.printStackTrace();
            }
            pendingLines.clear();
            bufferedRows = 0;
        }

        xValuesView.setText("x: " + xPrintValue + " ");
        yValuesView.setText("y: " + yPrintValue + " ");
        zValuesView.setText("z: " + zPrintValue + "       ");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Background ticker: doInBackground sleeps 100 ms per pass, advances elapsedSeconds, moves the
     * trailing x range and publishes a tick. onProgressUpdate then runs on the UI thread and plots
     * the latest values, so the chart gets about ten points a second whatever the sensor rate.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {


        @Override
        protected String doInBackground(Context... context) {
            int progress = 0;
            // The loop ends only through cancel: cancel(true) interrupts the sleep, the catch logs
            // the interruption, and the isCancelled check on the next pass returns.
            while (true) {
                try {
                    Thread.sleep(100);

                    double xViewportMax = chartRenderer.s0();
                    double xViewportMin = chartRenderer.u0();
                    elapsedSeconds += 0.1;

                    //AUTOSCROLLING OF X AXIS
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }
                    // When either reading is a real bound, the pair passed on is currentSeconds
                    // and currentSeconds minus the width between the two readings, so the span
                    // keeps its width and ends at the newest point. Example: readings 30 and 9
                    // give a width of 21, and with currentSeconds 40 the pair is 19 and 40. While
                    // paused, only the other call is made and no pair is passed.
                    if (xViewportMax != Double.MAX_VALUE && xViewportMax != -Double.MAX_VALUE || xViewportMin != Double.MAX_VALUE && xViewportMin != -Double.MAX_VALUE) {
                        double currentSeconds = dataset.d(0).l();
                        double interval = Math.abs(xViewportMax - xViewportMin);
                        double seconds = currentSeconds - interval;
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(currentSeconds);
                            chartRenderer.q1(seconds);
                        }
                    }
                    // The tick number itself is never read; publishing only schedules
                    // onProgressUpdate on the UI thread.
                    publishProgress(progress++);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //PRE EXECUTE METHOD
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {     //CALLBACK METHOD
            super.onProgressUpdate(values);


            // Nothing is plotted while paused, so the paused span leaves no points; subtracting
            // pausedSeconds / 1000.0 from elapsedSeconds closes that gap on the time axis.
            if (pauseState != 1) {


                // Moving average over the last four ticks; points start only once the fourth slot
                // holds a non-zero magnitude. Example: magnitudes 1.00, 1.02, 0.98 and 1.00 plot
                // as 1.00.
                if (useMovingAverage) {
                    yHistory[historyIndex] = calibratedY;
                    magnitudeHistory[historyIndex] = (float) totalG;
                    historyIndex++;
                    if (historyIndex == 4) historyIndex = 0;
                    if (magnitudeHistory[3] != 0) {
                        xSeries.add(elapsedSeconds - pausedSeconds / 1000.0, (yHistory[0] + yHistory[1] + yHistory[2] + yHistory[3]) / 4);
                        ySeries.add(elapsedSeconds - pausedSeconds / 1000.0, (magnitudeHistory[0] + magnitudeHistory[1] + magnitudeHistory[2] + magnitudeHistory[3]) / 4);

                    }
                }
                // Without the moving average, the latest values are plotted as they are; if the
                // low-pass filter is on, onSensorChanged has already applied it.
                if (useLowPass && !useMovingAverage) {
                    xSeries.add(elapsedSeconds - pausedSeconds / 1000.0, calibratedY);
                    ySeries.add(elapsedSeconds - pausedSeconds / 1000.0, totalG);
                }
                if (!useLowPass && !useMovingAverage) {
                    xSeries.add(elapsedSeconds - pausedSeconds / 1000.0, calibratedY);
                    ySeries.add(elapsedSeconds - pausedSeconds / 1000.0, totalG);
                }

            }
            xSeries.l();

            //AUTOSCROLL CODE
            double currentSeconds = dataset.d(0).l();
            // Until currentSeconds reaches 24 (21 + 3), the pair currentSeconds - 21 and
            // currentSeconds is passed on; at 10 s, for example, that is -11 and 10.
            double autoScrollWindow = 7;
            double seconds = currentSeconds - (autoScrollWindow * 3);
            if (seconds < 3) {

                chartRenderer.q1(seconds);
                chartRenderer.o1(currentSeconds);
            }
            // The chart is redrawn only while running, so a paused chart stays still.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }

    /**
     * Shows an explanation dialog only when the write permission is missing, and its OK button
     * asks the system with request code 1. The answer arrives later, so the record tap must be
     * repeated after the permission is granted.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }
    }
}
