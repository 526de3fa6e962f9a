/*
 * Reads the linear-acceleration sensor, shows the offset-corrected x, y and z values and their
 * magnitude as text, plots y and the magnitude against time, and can log readings to a CSV file.
 * Both onCreateView and onResume read four axis preferences. For every combination except G with Y
 * alone, or none at all, they replace this fragment in content_frame with another fragment. Sensor
 * callbacks write the latest values into shared fields, and a background Update task ticks every
 * 100 ms; on each tick its progress callback, on the UI thread, passes those fields to the chart
 * series. The FAB drives recording: the first tap opens the log writer, readings are buffered in
 * csvTempFile and appended every 100 readings, and the second tap flushes, closes, renames and
 * shares the file. The pause button stops both plotting and logging and adds up the paused time,
 * which is subtracted from the plot's time axis.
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
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Implements SensorEventListener itself, so this fragment is registered and unregistered directly
 * with the SensorManager. Fields such as x, y, magnitude and pauseState are written by the sensor
 * callback and the buttons, and read by the inner Update task.
 */
public class GYLinearAccelerometer extends Fragment implements SensorEventListener {
    /**
     * Gets the green colour in onCreateView and the line width in onResume, and is passed to
     * multipleRenderer before secondRenderer.
     */
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    private GraphicalView chartView;
    private boolean gameMode;
    private boolean uiMode;
    private String magnitudeText;
    protected Update updateTask;
    /**
     * Plot time in seconds. Each Update tick adds exactly 0.1 instead of reading a clock, so after
     * 50 ticks it reads 5.0 however long the sleeps actually took.
     */
    double elapsedTime;
    double startOffset;
    /**
     * When true, CSV rows carry the time of day instead of seconds since recording began; it comes
     * from the checkboxPrefLocal preference.
     */
    boolean useLocalTime;
    private boolean normalMode;
    private boolean fastMode;
    TextView xValuesView;
    TextView yValuesView;
    TextView zValuesView;
    private SensorManager sensorManager;
    TextView magnitudeView;
    InputMethodManager inputMethodManager;
    TextView totalGForceView;
    /**
     * Wall-clock start of the current recording in ms, held as a double so the elapsed-seconds
     * division in onSensorChanged is done in floating point.
     */
    double recordStartMillis = 0;
    double elapsedSeconds = 0;
    String timeText;
    boolean movingAverage;
    boolean fftEnabled = false;
    /**
     * Opened on the first FAB tap and closed on the second tap, or in onDestroy if the fragment
     * goes away mid-recording.
     */
    private BufferedWriter logWriter;
    /**
     * CSV field separator. loadPreferences switches it to ';' when the locale's decimal separator
     * is a comma, so a value such as 0,12345 is not split into two fields.
     */
    String separator = ",";
    /**
     * Magnitude of the latest offset-corrected vector, written by onSensorChanged and read by
     * onProgressUpdate.
     */
    double magnitude = 0;
    /**
     * Three decimals for the elapsed-time column, so 1.23456 s is written as 1.235. Like the other
     * DecimalFormats here it uses the default locale's decimal separator.
     */
    DecimalFormat timeFormat = new DecimalFormat("0.000");
    /**
     * Five decimals for acceleration values in the CSV; the on-screen text uses df with two
     * decimals.
     */
    DecimalFormat magnetFormat = new DecimalFormat("0.00000");
    File root = Environment.getExternalStorageDirectory();
    /**
     * Number of readings buffered since the last append to logWriter; at 100 onSensorChanged
     * writes them out.
     */
    private int readCounter = 0;
    private String fileName = "";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();
    /**
     * Filled from the default locale in onCreateView. loadPreferences needs it already set to
     * choose separator.
     */
    char decimalSeparator;
    /**
     * Pause bookkeeping in SystemClock.uptimeMillis units. pauseStartTime marks when the current
     * pause began, and elapsedPausedTime and previousPauseTime hold the total of all finished
     * pauses. Example: a pause from 10000 to 13000 after an earlier 2000 ms pause leaves both at
     * 5000.
     */
    long pauseStartTime = 0;
    long restartTime = 0;
    long elapsedPausedTime = 0;
    long previousPauseTime = 0;
    DecimalFormat df = new DecimalFormat("0.00");
    /**
     * Offset-corrected axis values from the latest sensor event, shared with the Update task's
     * progress callback.
     */
    private float x=0;
    private float y=0;
    private float z=0;
    private XYSeries ySeries;
    /**
     * Pending CSV text. Each recorded reading adds five strings: time, x, y and z, each followed
     * by separator, then the magnitude with a newline. The list is joined and cleared whenever it
     * is written out.
     */
    ArrayList<String> csvTempFile = new ArrayList<>();
    /**
     * Per-axis calibration values loaded from preferences in onResume and taken off each reading
     * in onSensorChanged.
     */
    float offsetY;
    float offsetX;
    float offsetZ;
    public String xText;
    public String yText;
    public String zText;
    /**
     * 0 while running, 1 while paused. The pause handler briefly raises it to 2 to mean resume,
     * then resets it to 0.
     */
    public int pauseState = 0;
    /**
     * 0 when idle, 1 while recording. The FAB handler raises it to 2 to mean stop, then sets it
     * back to 0.
     */
    int isRecording = 0;
    /**
     * Four-slot ring buffers for the moving average; loyHistory holds y and lozHistory holds the
     * magnitude, each written at index sampleHolder.
     */
    float[] lowHistory = new float[4];
    float[] loyHistory = new float[4];
    float[] lozHistory = new float[4];
    /**
     * Next ring-buffer slot, cycling 0, 1, 2, 3, 0.
     */
    int sampleHolder = 0;
    /**
     * Coloured white in onCreateView and passed to multipleRenderer second, after seriesRenderer.
     */
    public XYSeriesRenderer secondRenderer = new XYSeriesRenderer();
    private XYSeries totalSeries;

    /**
     * The framework recreates fragments through a public no-argument constructor, so one must
     * exist.
     */
    public GYLinearAccelerometer() {
        XYSeriesRenderer twoRenderer = new XYSeriesRenderer();
    }

    /**
     * Reloads the sampling-rate, time-stamp, moving-average and FFT flags from the default
     * preferences and derives separator from decimalSeparator. It runs in onResume and on every
     * FAB tap, so changes apply from the next resume or recording. If decimalSeparator is neither
     * ',' nor '.', separator keeps its last value.
     */
    private void loadPreferences() {
        SharedPreferences sharedPrefce = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') separator = ";";
        if (decimalSeparator == '.') separator = ",";

        useLocalTime = sharedPrefce.getBoolean("checkboxPrefLocal", false);
        fastMode = sharedPrefce.getBoolean("fastest", false);
        gameMode = sharedPrefce.getBoolean("game", false);
        uiMode = sharedPrefce.getBoolean("ui", false);
        normalMode = sharedPrefce.getBoolean("normal", false);
        movingAverage = sharedPrefce.getBoolean("movingaverage", false);
        fftEnabled = sharedPrefce.getBoolean("fftlinear", false);
    }

    // Return to landing fragment (select fragment)
    private void showMainFragment()
    {
        // Stopping the tick task and the sensor listener before the swap keeps this fragment from
        // plotting or reading once it has left the screen. updateTask must already exist here, and
        // onResume creates it.
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);


        Fragment mainFragment = new LinearAccelerationFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, mainFragment);
        fragmentTransaction.commit();
    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    /**
     * Builds the view, wires bottom navigation, hands the frame to another fragment when the axis
     * preferences call for one, and sets up the buttons and the chart renderer. The chart view
     * itself is made later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);

        // Bottom navigation
        BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // Graph keeps the current screen, while multichart and vector replace it. Returning false
        // means the tapped item is not shown as selected.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;

                switch (item.getItemId()) {
                    case R.id.graph:
                        break;
                    case R.id.multichart:
                        fragment = new LinearAccelerometerMultipleGXYZ();
                        break;

                    case R.id.vector:
                        fragment = new VectorLinearFragment();
                        break;

                    default:
                        break;

                }
                if (fragment != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                }
                return false;
            }

        });

        // Initialize text views
        xValuesView = (TextView) rootView.findViewById(R.id.x_values);
        yValuesView = (TextView) rootView.findViewById(R.id.y_values);
        zValuesView = (TextView) rootView.findViewById(R.id.z_values);
        TextView maxRangeView = (TextView) rootView.findViewById(R.id.max_range_textView);
        magnitudeView = (TextView) rootView.findViewById(R.id.valueg);
        totalGForceView = (TextView) rootView.findViewById(R.id.total_g_force);
        totalGForceView.setText(getString(R.string.total_acceleration));

        // Each axis choice defaults to true, so with no saved preferences the all-axes branch
        // below runs and GXYZLinearAccelerometer takes the frame.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean dispG = prefs.getBoolean("axisLG", true);
        boolean dispX = prefs.getBoolean("axisLX", true);
        boolean dispY = prefs.getBoolean("axisLY", true);
        boolean dispZ = prefs.getBoolean("axisLZ", true);

        /***
         * G XYZ********************************************************
         */
        if (dispG && dispX && dispY && dispZ) {
            Fragment linearFragment = new GXYZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * G XY********************************************************
         */

        if (dispG && dispX && dispY && !dispZ) {
            Fragment linearFragment = new GXYLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * G XZ********************************************************
         */

        if (dispG && dispX && !dispY && dispZ) {
            Fragment linearFragment = new GXZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * G YZ********************************************************
         */

        if (dispG && !dispX && dispY && dispZ) {
            Fragment linearFragment = new GYZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * G X********************************************************
         */

        if (dispG && dispX && !dispY && !dispZ) {
            Fragment linearFragment = new GXLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * X********************************************************
         */

        if (!dispG && dispX && !dispY && !dispZ) {
            Fragment linearFragment = new XLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * Y********************************************************
         */

        if (!dispG && !dispX && dispY && !dispZ) {
            Fragment linearFragment = new YLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * Z********************************************************
         */

        if (!dispG && !dispX && !dispY && dispZ) {
            Fragment linearFragment = new ZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * X Y and Z ********************************************************
         */

        if (!dispG && dispX && dispY && dispZ) {
            Fragment linearFragment = new LinearAccelerationFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * X and Y********************************************************
         */

        if (!dispG && dispX && dispY && !dispZ) {
            Fragment linearFragment = new XYLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * X and Z********************************************************
         */

        if (!dispG && dispX && !dispY && dispZ) {
            Fragment linearFragment = new XZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * Y and Z********************************************************
         */

        if (!dispG && !dispX && dispY && dispZ) {
            Fragment linearFragment = new YZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * G and Z********************************************************
         */

        if (dispG && !dispX && !dispY && dispZ) {
            Fragment linearFragment = new GZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        if (dispG && !dispX && !dispY && !dispZ) {
            Fragment linearFragment = new GLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }



        // Kept in a field because onPause, onResume, onDestroy and showMainFragment all register
        // or unregister this listener through it.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor linearAccelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // Set graph properties
        multipleRenderer.W(true);
        // Set FAB - start or stop recording
        final FloatingActionButton startRecording = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton pauseRecording = (ImageButton) rootView.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);
        long start = SystemClock.uptimeMillis();

        // Check preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Locale loc = Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Taken from the default locale. It must be set before loadPreferences runs, which first
        // happens on a FAB tap or in onResume.
        decimalSeparator = symbols.getDecimalSeparator();

        // Request a layout pass for the FAB
        startRecording.post(new Runnable() {
            @Override
            public void run() {

                startRecording.requestLayout();
            }
        });


        // click the FAB to start/stop data recording
        startRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API level M and later this may show an explanation dialog. The request is
                // asynchronous, so the check just below still sees the earlier state, and a first
                // tap without permission does not start recording.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestStoragePermission();
                // isRecording moves forward only while write permission is held: from 0 to 1
                // starts a recording, and from 1 to 2 stops it.
                if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    File newFolder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!newFolder.exists()) {
                        newFolder.mkdir();
                    }
                    isRecording++;
                }
                // Reloaded here so the separator and the time-stamp choice for this recording
                // match the current preferences.
                loadPreferences();
                final File logFile = new File(root + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                // If recording isn't enabled, then enable it
                if (isRecording == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = df.format(c.getTime());
                    // The default name comes from the current date and time; stripping whitespace
                    // removes the space between the date part and the time part.
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                            .show();
                    // Start timing the recording
                    recordStartMillis = (double) System.currentTimeMillis();
                    try {
                        // FileWriter without append replaces any earlier accelerometer_log.csv.
                        // The header uses the same separator as the data rows. On failure
                        // isRecording goes back to 0, so the next tap tries to start again.
                        logWriter = new BufferedWriter(new FileWriter(root + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + separator + "ax" + separator + "ay" + separator + "az" + separator + "aT" + "\n");
                    } catch (IOException e1) {
                        Log.e("One", "Could not write file " + e1.getMessage());
                        isRecording = 0;
                        return;
                    }
                    // Change the FAB to a stop button
                    startRecording.setImageResource(R.drawable.ic_action_av_stop);
                }

                // If already recording, then stop
                if (isRecording == 2) {
                    // Rows still in csvTempFile, fewer than 100 since the last periodic append,
                    // are written before the writer is closed.
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT)
                            .show();
                    //Stop timing the recording
                    try {
                        String thisLine = "";
                        for (String line : csvTempFile) {
                            thisLine = thisLine + line;
                        }
                        logWriter.append(thisLine);
                        logWriter.flush();
                        logWriter.close();
                        csvTempFile.clear();
                        isRecording = 0;
                    } catch (IOException e1) {
                        Log.e("One", "Could not write file " + e1.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    // The name dialog does not block: alert.show() returns at once. The reset
                    // steps after it therefore run before the user presses OK, and the rename
                    // happens later in the OK handler.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));

                    // Show save file dialog
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Set text for input field
                    String finalString = input.getText()
                            .toString() + fileName;
                    input.setText("");
                    input.append(finalString);
                    // Add input to view
                    alert.setView(input);
                    // Store the text entered by the user
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Replaces fileName with what the user typed and stores it under the
                            // fileName preference.
                            fileName = input.getText()
                                    .toString();
                            final SharedPreferences.Editor editor = settings.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            final File newName = new File(root + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // Moves accelerometer_log.csv to the typed name plus .csv in the same
                            // folder. If that fails, fileName falls back to accelerometer_log and
                            // the file that was not renamed is shared instead.
                            boolean retValue = logFile.renameTo(newName);
                            if (!retValue) {
                                System.out.println("File was not successfully renamed");
                                fileName = "accelerometer_log";
                            }
                            // Share
                            Uri fileLink = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", retValue ? newName : logFile);
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName + ".csv");
                            // Email the data directly as a string
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, csvTempFile.toString());
                            // Uri to send the full CSV file
                            emailIntent.putExtra(Intent.EXTRA_STREAM, fileLink);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.share_file_using)));
                            View.OnClickListener undoListener;
                            // An empty action handler; pressing Dismiss only closes the indefinite
                            // Snackbar.
                            undoListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), undoListener)
                                    .show();
                            // Close soft keyboard
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });

                    alert.show();
                    // Focusing the field and forcing the soft keyboard lets the user type the name
                    // straight away; the OK handler hides the keyboard again.
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    startRecording.setImageResource(R.drawable.ic_action_add);
                    isRecording = 0;
                    csvTempFile.clear();
                    // Stopping while paused closes the open pause interval into the running total,
                    // as the resume branch of the pause handler does, before pauseState returns to
                    // 0.
                    if (pauseState == 1) {
                        elapsedPausedTime = SystemClock.uptimeMillis() - pauseStartTime + previousPauseTime;
                        previousPauseTime = elapsedPausedTime;
                    }
                    pauseState = 0;
                    pauseRecording.setImageResource(R.drawable.pause);
                }


            } // end click FAB
        });


        pauseRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap moves pauseState on: 1 pauses, and 2 resumes, adds the pause length to
                // elapsedPausedTime and drops back to 0. Example: paused at uptime 20000 and
                // resumed at 24500, with 1000 ms already stored, gives 5500, so later plot points
                // move 5.5 s to the left.
                pauseState++;

                if (pauseState == 1) {
                    pauseRecording.setImageResource(R.drawable.play);
                    pauseStartTime = SystemClock.uptimeMillis();
                    // The paused and resumed messages appear only during a recording, but pausing
                    // stops the chart updates whether or not one is running.
                    if (isRecording == 1)
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                } //end first click
                if (pauseState == 2) {
                    pauseRecording.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    restartTime = SystemClock.uptimeMillis();
                    elapsedPausedTime = restartTime - pauseStartTime;
                    elapsedPausedTime = elapsedPausedTime + previousPauseTime;
                    pauseStartTime = 0;
                    restartTime = 0;
                    previousPauseTime = elapsedPausedTime;
                    if (isRecording == 1)
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                }
            } // end pause recording
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to LinearAccelerationFragment after stopping the tick task and the
                // listener.
                showMainFragment();
            }
        });
        // The renderer values are chosen per screen-density bucket. Densities that match no bucket
        // exactly use the default branch; of those, anything above XXHIGH (480) and below 640
        // takes the XXXHIGH values, so 560 dpi gets 55 while 420 dpi keeps 28.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                multipleRenderer.a0(new int[]{20, 30, 15, 0});
                multipleRenderer.j1(14);
                multipleRenderer.U(14);
                multipleRenderer.Y(14);
                multipleRenderer.Z(14);
                totalSeries = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                multipleRenderer.a0(new int[]{20, 30, 15, 0});
                multipleRenderer.j1(14);
                multipleRenderer.U(14);
                multipleRenderer.Y(14);
                multipleRenderer.Z(14);
                totalSeries = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                multipleRenderer.a0(new int[]{20, 35, 25, 0});
                multipleRenderer.j1(21);
                multipleRenderer.U(21);
                multipleRenderer.Y(21);
                multipleRenderer.Z(21);
                totalSeries = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                multipleRenderer.a0(new int[]{20, 30, 25, 0});
                multipleRenderer.j1(28);
                multipleRenderer.U(28);
                multipleRenderer.Y(28);
                multipleRenderer.Z(28);
                totalSeries = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                multipleRenderer.a0(new int[]{20, 35, 40, 0});
                multipleRenderer.j1(34);
                multipleRenderer.U(34);
                multipleRenderer.Y(34);
                multipleRenderer.Z(34);
                totalSeries = new XYSeries("G-Force");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                multipleRenderer.a0(new int[]{20, 65, 105, 0});
                multipleRenderer.j1(55);
                multipleRenderer.U(55);
                multipleRenderer.Y(55);
                multipleRenderer.Z(55);
                totalSeries = new XYSeries("G-Force");
                break;

            default:
                multipleRenderer.a0(new int[]{20, 35, 25, 0});
                multipleRenderer.j1(28);
                multipleRenderer.U(28);
                multipleRenderer.Y(28);
                multipleRenderer.Z(28);
                totalSeries = new XYSeries("G-Force");
                if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH &&
                        getResources().getDisplayMetrics().densityDpi < 640) {
                    multipleRenderer.a0(new int[]{20, 65, 105, 0});
                    multipleRenderer.j1(55);
                    multipleRenderer.U(55);
                    multipleRenderer.Y(55);
                    multipleRenderer.Z(55);
                }
                break;
        }

        multipleRenderer.X(true);
        // The totalSeries made by the density switch is replaced here and again below, so its
        // title never reaches the dataset.
        totalSeries = new XYSeries(getString(R.string.acceleration_stand_alone));

        // Graph customizations
        multipleRenderer.X(true);
        multipleRenderer.T(getString(R.string.accel_vs_time));
        multipleRenderer.Q(true);
        multipleRenderer.S(Color.rgb(33, 33, 33));
        multipleRenderer.s1(getString(R.string.time));
        multipleRenderer.A1(getString(R.string.acceleration));
        multipleRenderer.c0(true);
        multipleRenderer.V(true);
        multipleRenderer.k1(Color.rgb(33, 33, 33));
        multipleRenderer.R(Color.WHITE);
        multipleRenderer.l1(true, true);
        multipleRenderer.C1(true, true);
        multipleRenderer.y1(Paint.Align.LEFT);

        // Name of this series
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        XYSeries series = new XYSeries(seriesTitle);
        // Set the line color (or white for background)
        secondRenderer.f(Color.WHITE);
        // seriesRenderer is green and secondRenderer white. The two series below are passed to the
        // dataset in the same order, ySeries first and totalSeries second, as these renderers are
        // passed to multipleRenderer.
        seriesRenderer.f(Color.rgb(76, 175, 80));
        multipleRenderer.a(seriesRenderer);
        multipleRenderer.a(secondRenderer);
        ySeries = new XYSeries("y");
        totalSeries = new XYSeries(getString(R.string.acceleration_stand_alone));
        dataset.b(ySeries);
        dataset.b(totalSeries);
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        return rootView;

    } // end onCreateView method
    /**
     * Cancels the task started by onResume again on detach; updateTask must be non-null here, as
     * it is once onResume has run.
     */
    @Override
    public void onDetach() {
    super.onDetach();
    updateTask.cancel(true);
    }
    /**
     * Unregisters the listener, which onPause leaves registered during a recording. It also writes
     * out any buffered rows before closing an open log, so an unfinished recording keeps its data.
     */
    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        if (isRecording == 1 && logWriter != null) {
            try {
                String thisLine = "";
                for (String line : csvTempFile) {
                    thisLine = thisLine + line;
                }
                logWriter.append(thisLine);
                logWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            csvTempFile.clear();
            isRecording = 0;
        }
        super.onDestroy();
    }
    @Override
    public void onPause() {
        // The tick task stops whenever the fragment pauses. The sensor listener stays registered
        // while recording, so readings keep being logged even though the chart is not updated.
        updateTask.cancel(true);
        if (isRecording != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * Restarts what onPause stopped: reloads preferences and starts a fresh Update task, applies
     * offsets, screen-on and line width, repeats the axis-based hand-off, builds the chart view on
     * the first resume, and registers the sensor at the chosen rate.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Unregistering first avoids a second registration when onPause left the listener active
        // during a recording.
        sensorManager.unregisterListener(this);

        loadPreferences();
        // Any task still running is cancelled so only one ticker advances elapsedTime; two would
        // add 0.2 s every 100 ms.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED)
            updateTask.cancel(true);
        (updateTask = new Update()).execute(getActivity().getApplicationContext());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean dispG = settings.getBoolean("axisLG", true);
        boolean dispX = settings.getBoolean("axisLX", true);
        boolean dispY = settings.getBoolean("axisLY", true);
        boolean dispZ = settings.getBoolean("axisLZ", true);
        boolean lsm = settings.getBoolean("linesmall", false);
        boolean lmm = settings.getBoolean("linemedium", false);
        boolean llm = settings.getBoolean("linelarge", false);
        boolean keepOn = settings.getBoolean("screen_on", false);
        // The current offset is the fallback, so a missing preference keeps the last value, which
        // is 0 on the first run.
        offsetX = settings.getFloat("offsetxl", offsetX);
        offsetY = settings.getFloat("offsetyl", offsetY);
        offsetZ = settings.getFloat("offsetzl", offsetZ);
        boolean vectorData = settings.getBoolean("vector_data_display_linear", false);

        // With the FFT preference set, FftLinearFragment takes the frame.
        if (fftEnabled) {
            Fragment fftLinear = new FftLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fftLinear);
            fragmentTransaction.commit();
        }
        // Keep screen on (or not) -------------------------------------------------------
        if (keepOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Linewidth
        seriesRenderer.u(3.0f);
        secondRenderer.u(3.0f);

        if (lsm) {
            seriesRenderer.u(1.0f);
            secondRenderer.u(1.0f);
        }
        if (lmm) {
            seriesRenderer.u(3.0f);
            secondRenderer.u(3.0f);
        }
        if (llm) {
            seriesRenderer.u(5.0f);
            secondRenderer.u(5.0f);
        }
        /***
         * Check preferences for what to display
         */


        /***
         * G XYZ********************************************************
         */
        if (dispG && dispX && dispY && dispZ) {
            // Same choice as in onCreateView, repeated so a preference changed while away takes
            // effect on return.
            Fragment linearFragment = new GXYZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();
        }
        /***
         * G XY********************************************************
         */

        if (dispG && dispX && dispY && !dispZ) {
            Fragment linearFragment = new GXYLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * G XZ********************************************************
         */

        if (dispG && dispX && !dispY && dispZ) {
            Fragment linearFragment = new GXZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * G YZ********************************************************
         */

        if (dispG && !dispX && dispY && dispZ) {
            Fragment linearFragment = new GYZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * G X********************************************************
         */

        if (dispG && dispX && !dispY && !dispZ) {
            Fragment linearFragment = new GXLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * X********************************************************
         */

        if (!dispG && dispX && !dispY && !dispZ) {
            Fragment linearFragment = new XLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * Y********************************************************
         */

        if (!dispG && !dispX && dispY && !dispZ) {
            Fragment linearFragment = new YLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * Z********************************************************
         */

        if (!dispG && !dispX && !dispY && dispZ) {
            Fragment linearFragment = new ZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * X Y and Z ********************************************************
         */

        if (!dispG && dispX && dispY && dispZ) {
            Fragment linearFragment = new LinearAccelerationFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * X and Y********************************************************
         */

        if (!dispG && dispX && dispY && !dispZ) {
            Fragment linearFragment = new XYLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * X and Z********************************************************
         */

        if (!dispG && dispX && !dispY && dispZ) {
            Fragment linearFragment = new XZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * Y and Z********************************************************
         */

        if (!dispG && !dispX && dispY && dispZ) {
            Fragment linearFragment = new YZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        /***
         * G and Z********************************************************
         */

        if (dispG && !dispX && !dispY && dispZ) {
            Fragment linearFragment = new GZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        if (dispG && !dispX && !dispY && !dispZ) {
            Fragment linearFragment = new GLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();

        }
        // The chart view is built once per fragment instance and reused on later resumes;
        // getView() is valid here because onCreateView has already returned the root view.
        if (chartView == null) {

            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, multipleRenderer);
            multipleRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns true, consuming the long-press, only when getCurrentSeriesAndPoint
                    // reports a point for the last touch.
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
        // Each set rate flag registers the listener at that rate; when none is set, the fastest
        // rate is used.
        if (fastMode || normalMode || uiMode || gameMode) {
            if (fastMode)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
            if (gameMode)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
            if (uiMode)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
            if (normalMode)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
        }
    } // end onResume method
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // For each event the readings are corrected by the offsets and the text views are updated.
        // While recording and not paused, one CSV row goes into csvTempFile, and the buffer is
        // written to logWriter every 100 rows.
        x = sensorEvent.values[0];
        y = sensorEvent.values[1];
        z = sensorEvent.values[2];
        // Both branches come to subtracting the offset: with offsetX -0.2 a reading of 1.0 becomes
        // 1.2, and with offsetX 0.2 it becomes 0.8.
        if (offsetX > 0) {
            x = x - offsetX;
        } else {
            x = x + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            y = y - offsetY;
        } else {
            y = y + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            z = z - offsetZ;
        } else {
            z = z + Math.abs(offsetZ);
        }


        float rawX = sensorEvent.values[0];
        float rawY = sensorEvent.values[1];
        float rawZ = sensorEvent.values[2];
        // The magnitude uses the corrected values; x 3, y 4 and z 0 show as 5.00.
        magnitude = Math.sqrt(((x * x) + (y * y) + (z * z)));
        magnitudeText = df.format((magnitude));
        magnitudeView.setText(" = " + magnitudeText);
        final String xValue = df.format(x);
        final String yValue = df.format(y);
        final String zValue = df.format(z);
        xText = magnetFormat.format(x);
        yText = magnetFormat.format(y);
        zText = magnetFormat.format(z);
        if (isRecording == 1 && pauseState == 0 && startOffset >= 0 && !useLocalTime) {
            // Elapsed recording time in seconds
            elapsedSeconds = ((System.currentTimeMillis()) - recordStartMillis) / 1000;
            // Save the elapsed second to a string
            timeText = timeFormat.format((elapsedSeconds));
            // Add time and acceleration info to the file data
            csvTempFile.add(timeText + separator);
            csvTempFile.add(xText + separator);
            csvTempFile.add(yText + separator);
            csvTempFile.add(zText + separator);
            csvTempFile.add(magnitudeText + "\n");
            readCounter++;
        }
        // If recording is enabled, then save the data in a file
        if (isRecording == 1 && pauseState == 0 && startOffset >= 0 && useLocalTime) {
            // Local-time rows use the time of day with a colon before the milliseconds.
            String currentTimeText = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            csvTempFile.add(currentTimeText + separator);
            csvTempFile.add(xText + separator);
            csvTempFile.add(yText + separator);
            csvTempFile.add(zText + separator);
            csvTempFile.add(magnitudeText + "\n");
            readCounter++;
        }
        // Write to file every 100 readings (could be any number)
        if (readCounter == 100) {
            // Write to external storage
            String thisLine = "";
            for (String line : csvTempFile) {
                thisLine = thisLine + line;
            }
            // readCounter only rises while recording, so logWriter is open when this runs. On
            // IOException the trace is printed and the list is still cleared, so those rows are
            // not written again.
            try {
                logWriter.append(thisLine);
            } catch (IOException e) {
                e.printStackTrace();
            }
            readCounter = 0;
            csvTempFile.clear();


        }

        xValuesView.setText("x: " + xValue + " ");
        yValuesView.setText("y: " + yValue + " ");
        zValuesView.setText("z: " + zValue + "       ");

    }

    /**
     * Shows an explanation dialog only when write permission is missing; OK then asks the system
     * for it with request code 1. The answer arrives later, so callers must check the permission
     * again afterwards.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alert.setTitle(getString(R.string.permission_required));
            alert.setMessage(R.string.write_file_permission);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
            alert.show();
        }

    }


    /**
     * Background ticker: every 100 ms it adds 0.1 s to elapsedTime and publishes a tick, and each
     * tick's progress callback on the UI thread passes the latest values to the chart series. It
     * runs until cancelled, which onPause, onDetach, showMainFragment and a later onResume all do.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {

            // Tick number passed to onProgressUpdate, which does not use it.
            int i = 0;
            while (true) {
                try {
                    Thread.sleep(100);
                    double leftX = multipleRenderer.s0();
                    double rightX = multipleRenderer.u0();
                    // elapsedTime advances before the cancellation check, so a cancelled task may
                    // still add one last 0.1 s.
                    elapsedTime = elapsedTime + .1;
                    // cancel(true) interrupts the sleep; the catch below absorbs the
                    // InterruptedException, and the task returns on the next pass once isCancelled
                    // is true.
                    if (isCancelled())
                        return "COMPLETE!";
                    // Proceeds when at least one of the two bounds is a real value rather than
                    // plus or minus Double.MAX_VALUE. range is the latest x minus the current
                    // window width; latest 30 with bounds 5 and 15 gives 20.
                    if (((leftX != Double.MAX_VALUE) && (leftX != -Double.MAX_VALUE)) || ((rightX != Double.MAX_VALUE) && (rightX != -Double.MAX_VALUE))) {
                        double maxXValue = dataset.d(0).l();
                        double range = maxXValue - Math.abs(leftX - rightX);
                        // While paused the window values are not recomputed.
                        if (pauseState == 1) {
                            multipleRenderer.l1(true, true);
                        } else {
                            multipleRenderer.l1(false, true);
                            multipleRenderer.o1(maxXValue);
                            multipleRenderer.q1(range);
                        }
                    }
                    publishProgress(i);
                    i++;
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
         * Unless paused, passes the current y and magnitude, or their four-tick averages when
         * movingAverage is on, to ySeries and totalSeries at x equal to elapsedTime minus the
         * paused seconds. Example: elapsedTime 12.0 with 3500 ms paused gives x 8.5.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (pauseState != 1) {
                if (movingAverage) {
                    loyHistory[sampleHolder] = y;
                    lozHistory[sampleHolder] = (float) magnitude;
                    sampleHolder++;
                    // Wraps the ring index so the history arrays always hold the four most recent
                    // ticks.
                    if (sampleHolder == 4) sampleHolder = 0;
                    // Plot the averages once the history buffer has been filled
                    if (loyHistory[3] != 0) {
                        ySeries.a(elapsedTime - elapsedPausedTime / 1000.0, (loyHistory[0] + loyHistory[1] + loyHistory[2] + loyHistory[3]) / 4);
                        totalSeries.a(elapsedTime - elapsedPausedTime / 1000.0, (lozHistory[0] + lozHistory[1] + lozHistory[2] + lozHistory[3]) / 4);
                    }
                } else {
                    ySeries.a(elapsedTime - elapsedPausedTime / 1000.0, y);
                    totalSeries.a(elapsedTime - elapsedPausedTime / 1000.0, magnitude);
                }
            }
            ySeries.l();
            double maxXValue = dataset.d(0).l();
            // range is the latest x minus 21, and the two renderer calls run only while it is
            // below 3, that is while the latest x is below 24; at a latest x of 10, range is -11.
            double range = maxXValue - 21;
            if (range < 3) {
                multipleRenderer.q1(range);
                multipleRenderer.o1(maxXValue);
            }
            // Nothing more is done with the chart while paused, or before onResume has built
            // chartView.
            if (chartView != null && pauseState != 1)
                chartView.c();
        }
    } // end of async task
}
