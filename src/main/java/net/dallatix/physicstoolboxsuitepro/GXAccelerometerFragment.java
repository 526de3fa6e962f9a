/*
 * Shows live accelerometer readings in g, plots the x component and the magnitude on a scrolling
 * chart, and can record every displayed sample to a CSV file that is renamed and shared when
 * recording stops. onCreateView builds the views, may swap in another fragment based on the four
 * axis preferences, and sets up the chart series; onResume starts the Update task, creates the
 * chart view once and registers the sensor listener at the rate the preferences choose, sometimes
 * with a sampleThread that refreshes the text on a timer. onSensorChanged turns each event into
 * accelX/accelY/accelZ and magnitude; updateDisplay shows them and buffers CSV rows, while the
 * Update task plots them every 100 ms. Recording, pausing and plotting all hinge on the shared
 * recordState and playState counters, which the record and play buttons advance.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.ViewGroup.LayoutParams;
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
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import sensor.processing.filter.lowpass.LowPassFilter;
import sensor.processing.filter.lowpass.impl.SmoothingFilter;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * This is a Fragment class used to display the accelerometer screen with the g-force and the
 * x axis.  This screen shows the current force on the x, y and z axes in g's, the magnitude,
 * and a chart of the x force and the magnitude, which can be recorded to a .csv file.
 */

public class GXAccelerometerFragment extends Fragment implements SensorEventListener {

    /**
     * Latest x, y and z readings in g at five decimals; updateDisplay rebuilds them on every call
     * and uses them as the middle three CSV columns.
     */
    public String gxText;
    public String gyText;
    public String gzText;
    String elapsedText;
    double lastMagnitudeValue;
    /**
     * Chart clock in seconds, raised by 0.1 on each 100 ms tick of the Update task whether or not
     * the display is paused; plotted points use it minus pausedAccumulated.
     */
    double elapsedSeconds;
    /**
     * When true, each CSV row starts with the time of day instead of seconds since recording
     * began.
     */
    boolean useLocalTime;
    TextView gValueText;
    TextView xValueText;
    TextView yValueText;
    TextView zValueText;
    TextView maxRangeText;
    /**
     * Decimal separator of the default locale, captured in onCreateView; loadPreferences uses it
     * to choose the CSV field separator.
     */
    char decimalSeparator;
    /**
     * Samples per second from the "customSample" preference, default 1; only the game-sampling
     * path in onResume reads it, turning it into a period of 1000 / sampleRate.
     */
    float sampleRate;
    InputMethodManager inputMethodManager;
    private SensorManager sensorManager;
    Sensor sensor;
    /**
     * useMovingAverage makes the chart plot the mean of the last four ticks; useKalman makes the
     * readings come from the TYPE_GRAVITY sensor instead of the accelerometer.
     */
    boolean useMovingAverage;
    boolean useKalman;
    private LowPassFilter lowPassFilter;
    /**
     * Timer loop that calls updateDisplay on the UI thread when normal or game sampling is chosen;
     * onResume interrupts any previous one before starting a new one, and onStop interrupts it.
     */
    Thread sampleThread;
    double startTime = 0;
    /**
     * Created fresh on every onResume and cancelled in onPause, onDetach and restartActivity.
     */
    protected Update updateTask;
    boolean useFft = false;
    // for low-pass filter
    private float[] rawValues = new float[3];
    /**
     * rawValues receives a copy of the event values in m/s² and filteredValues takes the filter's
     * output before the division into g.
     */
    private float[] filteredValues = new float[3];
    /**
     * Refreshed from the "lowpass" preference on every onResume; when true, onResume also builds a
     * new SmoothingFilter.
     */
    boolean lowPass = false; // the default low-pass filter value
    private GraphicalView chartView;
    /**
     * Wall-clock milliseconds when recording began; the elapsed CSV column is (now -
     * recordStartTime) / 1000, so 2500 ms later it reads 2.50000.
     */
    double recordStartTime = 0;
    double elapsedTime = 0;
    /**
     * CSV field separator: "," by default and ";" when the locale writes decimals with a comma, so
     * a value such as 0,981 is not split across two columns.
     */
    String separator = ",";
    /**
     * Magnitude in g from the latest sensor event, written by onSensorChanged and plotted by the
     * Update task.
     */
    double magnitude = 0.0;

    /**
     * Three-decimal string of magnitude, shown on screen and written as the last CSV column.
     */
    private String magnitudeText;
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    /**
     * Root of external storage; recordings go into the PhysicsToolboxSuitePro folder beneath it.
     */
    File externalDir = Environment.getExternalStorageDirectory();
    /**
     * Counts rows, not strings, added to buffer since the last write; each row adds five strings,
     * and at 100 rows the buffer is appended to logWriter.
     */
    private int bufferedCount = 0;
    /**
     * Name prepared from a timestamp when recording starts, offered as the default in the rename
     * dialog, then replaced by the chosen name, or by accelerometer_log if the rename fails.
     */
    private String fileNameBase = "";
    /**
     * Opened when recording starts, appended to by updateDisplay every 100 rows, and closed when
     * recording stops or in onDestroy.
     */
    private BufferedWriter logWriter;

    /**
     * The chart's two data series; onCreateView creates both and adds them to dataset, and
     * Update.onProgressUpdate extends them.
     */
    private org.achartengine.model.XYSeries seriesX;
    private org.achartengine.model.XYSeries seriesMagnitude;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

    /**
     * Sampling choices from the "fastest", "game", "ui" and "normal" preferences, fastest
     * defaulting to true; several may be true at once, and onResume tests each separately.
     */
    private boolean fastSampling;
    private boolean gameSampling;
    private boolean uiSampling;
    private boolean normalSampling;

    /**
     * pauseStartTime and pauseEndTime hold SystemClock.uptimeMillis values; pausedAccumulated is a
     * count of whole seconds subtracted from the chart clock, so time spent paused leaves no gap
     * on the x axis.
     */
    long pauseStartTime = 0;
    long pauseEndTime = 0;
    long pausedSeconds = 0;
    long pausedAccumulated = 0;

    /**
     * A simple formatter used to format numbers has only 2 decimal places.
     */
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    /**
     * Latest per-axis acceleration in g after the offset and optional filtering; written by
     * onSensorChanged and read by updateDisplay and by the Update task.
     */
    private float accelX = 0;
    private float accelY = 0;
    private float accelZ = 0;

    /**
     * An ArrayList in which the data for the .csv file is placed before it is written to a file.
     */
    ArrayList<String> buffer = new ArrayList<String>();

    /**
     * Used to check if this display is running or paused.
     */
    public int playState = 0;
    /**
     * 0 while idle and 1 while recording; the record button increments it, and 2 exists only while
     * the stop is handled, after which it is reset to 0. playState above works the same way: 0
     * running, 1 paused, 2 only until reset to 0.
     */
    int recordState = 0;

    /**
     * Four-slot ring buffers for the moving average, written at historyIndex, which cycles 0, 1,
     * 2, 3, 0.
     */
    float[] historyX = new float[4];
    float[] historyY = new float[4];
    float[] historyZ = new float[4];

    float[] historyMagnitude = new float[4];
    int historyIndex = 0;

    /**
     * Styled white in onCreateView; onResume gives it the same line-width value as seriesRenderer.
     */
    public XYSeriesRenderer secondSeriesRenderer = new XYSeriesRenderer();

    SimpleDateFormat fileDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Stops the chart task, then finishes the host activity and starts it again with its own
     * intent, so the whole screen is rebuilt with the current preferences; the flag suppresses the
     * transition animation.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        // Start the same activity with previous extras and no animations
        startActivity(intent);
    }

    /**
     * Rereads the preferences into fields; called from onCreateView, from onResume and on every
     * record-button press, so the latest settings apply when a recording starts.
     */
    private void loadPreferences() {

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Only ',' and '.' change the separator; any other locale separator leaves the previous
        // value, initially ",".
        if (decimalSeparator == ',') separator = ";";
        if (decimalSeparator == '.') separator = ",";
        useLocalTime = appPrefs.getBoolean("checkboxPrefLocal", false);

        fastSampling = appPrefs.getBoolean("fastest", true);
        gameSampling = appPrefs.getBoolean("game", false);
        uiSampling = appPrefs.getBoolean("ui", false);
        normalSampling = appPrefs.getBoolean("normal", false);
        useMovingAverage = appPrefs.getBoolean("movingaverage", false);
        useKalman = appPrefs.getBoolean("kalman", false);
        useFft = appPrefs.getBoolean("fftgforce", false);
        sampleRate = appPrefs.getFloat("customSample", 1);
    }


    public GXAccelerometerFragment() {
    }

    /**
     * When WRITE_EXTERNAL_STORAGE is not granted, shows an explanation dialog whose OK asks the
     * system for it with request code 1. The request returns at once, so the record button's own
     * check straight afterwards still finds the permission missing, and the user must press again
     * once it is granted.
     */
    public void requestWritePermission() {

        if (getContext().checkCallingOrSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }
    }

    /**
     * Accuracy changes are ignored; only the values delivered to onSensorChanged are used.
     */
    @Override
    public void onAccuracyChanged(Sensor changedSensor, int accuracy) {
    }

    /**
     * This method inflates the graphical layout and initializes all the variables for the different
     * x, y, and z acceleration values, which are displayed as text views.  It checks to see if
     * different accelerometer axes should be disabled based on the preference settings and loads
     * a different fragment accordingly for only the remaning values.  It also initializes the
     * compact graph of the g force.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_accelerometer,
                container, false);

        // The graph item is this screen and does nothing; vector and multichart replace
        // content_frame. Returning false keeps the pressed item from being shown as selected.
        BottomNavigationView bottomNavigationView= (BottomNavigationView) view.findViewById(R.id.bottom_navigation);

        bottomNavigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        Fragment fragment = null;
                        switch (item.getItemId()) {
                            case R.id.graph:
                                break;
                            case R.id.vector:
                                fragment = new VectorAccelerometerFragment();
                                break;
                            case R.id.multichart:
                                fragment = new AccelerometerFragmentMultiGXYZ();
                                break;
                        }

                        if (fragment != null) {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.content_frame, fragment);
                            ft.commit();
                        }

                        return false;
                    }
                });

        Locale.getDefault();
        // DecimalFormatSymbols() follows the default locale; with a German locale this gives ','
        // and the CSV then uses ';'.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

        xValueText = (TextView) view.findViewById(R.id.x_values);
        yValueText = (TextView) view.findViewById(R.id.y_values);
        zValueText = (TextView) view.findViewById(R.id.z_values);
        maxRangeText = (TextView) view.findViewById(R.id.max_range_textView);

        gValueText = (TextView) view.findViewById(R.id.valueg);

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        startTime = System.currentTimeMillis();

        // The four axis preferences default to true. The chain below tests complete combinations,
        // so at most one replacement fragment is committed.
        boolean showA = appPrefs.getBoolean("axisAG", true);
        boolean showB = appPrefs.getBoolean("axisAX", true);
        boolean showC = appPrefs.getBoolean("axisAY", true);
        boolean showD = appPrefs.getBoolean("axisAZ", true);

        loadPreferences();
        Fragment fragment;

        // Fourteen of the sixteen combinations are listed; with only the first two flags set, or
        // with none set, nothing is committed and this fragment's own layout stays.
        if (showA && showB && showC && showD) {
            fragment = new AccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && showB && showC && !showD) {
            fragment = new GXYAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && showB && !showC && showD) {
            fragment = new GXZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && !showB && showC && showD) {
            fragment = new GYZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && showB && !showC && !showD) {
            fragment = new XAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && !showB && showC && !showD) {
            fragment = new YAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && !showB && !showC && showD) {
            fragment = new ZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && showB && showC && showD) {
            fragment = new XYZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && showB && showC && !showD) {
            fragment = new XYAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && showB && !showC && showD) {
            fragment = new XZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && !showB && showC && showD) {
            fragment = new YZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && !showB && showC && !showD) {
            fragment = new GYAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && !showB && !showC && showD) {
            fragment = new GZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && !showB && !showC && !showD) {
            fragment = new GAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }

        // The accelerometer is looked up first only to read its range for the label; the listener
        // sensor is chosen again below.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        float maxRangeAccelerometer = 0;

        try {
            // getMaximumRange is in m/s², so dividing by 9.8 gives g: a range of 78.4 shows as
            // 8.00000. With no accelerometer getDefaultSensor returns null, the call throws, and
            // the catch leaves 0, shown as 0.00000.
            maxRangeAccelerometer = (float) (sensor.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String maxAccelerometerString = fiveDecimalFormat.format(maxRangeAccelerometer);

        maxRangeText.setTextColor(Color.WHITE);
        maxRangeText.setText(getString(R.string.maximum_range) + maxAccelerometerString);

        // The label keeps the accelerometer's range even when useKalman switches the readings to
        // the gravity sensor.
        if (useKalman) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        } else {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        renderer.W(true);

        final FloatingActionButton fabButton = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton playPauseButton = (ImageButton) view.findViewById(R.id.imageButton);
        ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();
        // Application-context preferences, kept final so the rename dialog can store the chosen
        // file name in them.
        final SharedPreferences appPrefs2 = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        final FloatingActionButton fab = fabButton;

        fab.post(new Runnable() {
            @Override
            public void run() {
                fabButton.requestLayout();
            }
        });

        // The first press with permission opens the log and starts recording; the next press
        // writes the remaining rows, asks for a file name, renames the file and offers it for
        // sharing.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestWritePermission();
                }

                // recordState advances only when the permission is already granted; mkdir creates
                // just the last folder level, under the storage root.
                if (getContext().checkCallingOrSelfPermission(permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                    File directory = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!directory.exists()) directory.mkdir();
                    recordState++;
                }

                loadPreferences();

                // Every recording is written to accelerometer_log.csv first and renamed only after
                // the stop, so a new recording overwrites a log that was never renamed.
                final File file = new File(externalDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");
                if (recordState == 1) {
                    // The pattern gives date and time with dots in the time instead of colons, and
                    // replaceAll removes the space between them so the base name has no
                    // whitespace.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());
                    fileNameBase = formattedDate;
                    fileNameBase = fileNameBase.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started),
                            Snackbar.LENGTH_SHORT).show();
                    recordStartTime = System.currentTimeMillis();
                    try {
                        // Opening the FileWriter truncates an existing file; the header names five
                        // columns joined by the current separator. If opening fails, recordState
                        // returns to 0 and the handler returns before the icon changes.
                        logWriter = new BufferedWriter(new FileWriter(externalDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        logWriter.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // The remaining rows, always fewer than 100, are joined and appended, then flushed
                // and closed, so the file on disk is complete before the rename dialog appears.
                if (recordState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        String dataSet = "";
                        for (String data : buffer) {
                            dataSet += data;
                        }
                        logWriter.append(dataSet);
                        logWriter.flush();
                        logWriter.close();
                        buffer.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    // The EditText is still empty here, so s is just fileNameBase; append leaves
                    // the cursor after the prefilled name.
                    String s = input.getText().toString() + fileNameBase;
                    input.setText("");
                    input.append(s);

                    alert.setView(input);


                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Runs only when the user confirms: the name is stored under
                            // "fileName", the log is renamed, and a share chooser is opened for
                            // the result.
                            fileNameBase = input.getText().toString();
                            SharedPreferences.Editor editor = appPrefs2.edit();
                            editor.putString("fileName", fileNameBase);
                            editor.commit();

                            File renamedFile = new File(externalDir + "/PhysicsToolboxSuitePro/" + fileNameBase + ".csv");
                            // The file is renamed from accelerometer_log.csv to the chosen name. A
                            // failed rename is logged, and the file is shared under its original name.
                            boolean success = file.renameTo(renamedFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                renamedFile = file;
                                fileNameBase = "accelerometer_log";
                            }

                            // The FileProvider URI with the app's authority, together with
                            // FLAG_GRANT_READ_URI_PERMISSION, lets the receiving app read the file
                            // without a raw path.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", renamedFile);

                            Intent email = new Intent(Intent.ACTION_SEND);
                            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            email.setType("text/plain");
                            email.putExtra(Intent.EXTRA_SUBJECT, fileNameBase + ".csv");
                            email.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                            email.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(email, getString(R.string.share_file_using)));

                            // An empty handler is enough, because a Snackbar dismisses itself when
                            // its action is clicked; this closes the indefinite message.
                            View.OnClickListener myOnlyhandler = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };

                            Snackbar.make(getView(), getString(R.string.file_saved) + " " + "/PhysicsToolboxSuitePro/" + fileNameBase + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnlyhandler).show();

                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }

                    });

                    alert.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard so the name can be typed at once.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            0);

                    // These steps run as soon as the dialog is shown, not after OK: the icon
                    // returns to record, the state resets, and any pause ends, so the screen is
                    // running again.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    buffer.clear();
                    if (playState == 1) {
                        pausedAccumulated += (SystemClock.uptimeMillis() - pauseStartTime + pausedAccumulated) / 1000;
                    }
                    playState = 0;
                    playPauseButton.setImageResource(R.drawable.pause);
                }
            }
        });

        // The first press pauses, stores the uptime and sets the play icon; the second press
        // measures the pause, adds it as whole seconds to pausedAccumulated and resets to 0. While
        // paused, updateDisplay buffers no rows and the chart adds no points, but sensor values
        // keep updating; a 5400 ms pause with nothing accumulated adds 5.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playState++;
                if (playState == 1) {
                    playPauseButton.setImageResource(R.drawable.play);
                    pauseStartTime = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (playState == 2) {
                    playPauseButton.setImageResource(R.drawable.pause);

                    playState = 0;
                    pauseEndTime = SystemClock.uptimeMillis();
                    pausedSeconds = (pauseEndTime - pauseStartTime) + pausedAccumulated;

                    pausedSeconds = pausedSeconds / 1000;
                    pauseStartTime = 0;
                    pauseEndTime = 0;

                    pausedAccumulated = pausedAccumulated + pausedSeconds;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Rebuilds the whole screen through restartActivity.
        restartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                restartActivity();
            }
        });

        // densityDpi is matched against exact buckets, and each bucket passes its own numbers to
        // the renderer, larger for denser screens. A density outside the list takes the default
        // set: 420 dpi keeps it, while 560 dpi lies between 480 and 640 and is then given the
        // xxxhdpi numbers.
        int density = getResources().getDisplayMetrics().densityDpi;

        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);

                seriesMagnitude = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);

                seriesMagnitude = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(21);
                renderer.U(21);
                renderer.Y(21);
                renderer.Z(21);

                seriesMagnitude = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                renderer.a0(new int[]{20, 30, 25, 0});
                renderer.j1(28);
                renderer.U(28);
                renderer.Y(28);
                renderer.Z(28);

                seriesMagnitude = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                renderer.a0(new int[]{20, 35, 40, 0});
                renderer.j1(34);
                renderer.U(34);
                renderer.Y(34);
                renderer.Z(34);

                seriesMagnitude = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                renderer.a0(new int[]{20, 65, 105, 0});
                renderer.j1(55);
                renderer.U(55);
                renderer.Y(55);
                renderer.Z(55);

                seriesMagnitude = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            default:
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(28);
                renderer.U(28);
                renderer.Y(28);
                renderer.Z(28);

                seriesMagnitude = new org.achartengine.model.XYSeries(getString(R.string.g_force));

                // densities between xxhdpi and xxxhdpi use the xxxhdpi sizes
                if (density > DisplayMetrics.DENSITY_XXHIGH && density < DisplayMetrics.DENSITY_XXXHIGH) {
                    renderer.a0(new int[]{20, 65, 105, 0});
                    renderer.j1(55);
                    renderer.U(55);
                    renderer.Y(55);
                    renderer.Z(55);

                    seriesMagnitude = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                }
        }

        renderer.X(true);
        renderer.T(getString(R.string.g_force_meter));
        renderer.Q(true);

        renderer.S(Color.rgb(33, 33, 33));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.g_force));
        renderer.c0(true);
        renderer.V(true);
        renderer.k1(Color.rgb(33, 33, 33));
        renderer.R(Color.WHITE);

        renderer.l1(true, true);
        renderer.C1(true, true);
        renderer.y1(Paint.Align.LEFT);

        String seriesTitle = getString(R.string.title_activity_accelerometer)
                + (dataset.e() + 1);

        new org.achartengine.model.XYSeries(seriesTitle);

        // The first series renderer is coloured rgb(244, 67, 54) and the second white.
        seriesRenderer.f(Color.rgb(244, 67, 54));

        secondSeriesRenderer.f(Color.WHITE);
        renderer.a(seriesRenderer);
        renderer.a(secondSeriesRenderer);
        // Both series are added to dataset in this order: x first, magnitude second.
        seriesX = new org.achartengine.model.XYSeries("x");

        seriesMagnitude = new org.achartengine.model.XYSeries("G-Force");

        dataset.b(seriesX);
        dataset.b(seriesMagnitude);

        new XYSeriesRenderer();

        return view;
    }

    /**
     * Stops the chart task once the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    /**
     * While a recording runs the listener stays registered, so samples keep being buffered and
     * written with the screen in the background; otherwise the sensor is released.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        if (recordState != 1) sensorManager.unregisterListener(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps the registrations below from stacking on one left in place by
        // onPause during a recording.
        sensorManager.unregisterListener(this);
        loadPreferences();
        // A previous task still running is cancelled before a new one starts with the application
        // context.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(new Context[]{getActivity().getApplicationContext()});

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean showA = appPrefs.getBoolean("axisAG", true);
        boolean showB = appPrefs.getBoolean("axisAX", true);
        boolean showC = appPrefs.getBoolean("axisAY", true);
        boolean showD = appPrefs.getBoolean("axisAZ", true);
        boolean lineSmall = appPrefs.getBoolean("linesmall", false);
        boolean lineMedium = appPrefs.getBoolean("linemedium", false);
        boolean lineLarge = appPrefs.getBoolean("linelarge", false);

        boolean keepScreenOn = appPrefs.getBoolean("screen_on", false);
        lowPass = appPrefs.getBoolean("lowpass", false);

        // Offsets in g from the preferences, with the current field values, initially 0, as
        // defaults; onSensorChanged subtracts them.
        offsetX = appPrefs.getFloat("offsetx", offsetX);
        offsetY = appPrefs.getFloat("offsety", offsetY);
        offsetZ = appPrefs.getFloat("offsetz", offsetZ);

        // With FFT on, the FFT fragment replaces this one, yet the rest of onResume still runs.
        if (useFft) {
            Fragment fftFragment = new FftAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fftFragment);
            ft.commit();
        }

        // A new filter on each resume, so its state starts over, with alpha 0.18.
        if (lowPass) {
            lowPassFilter = new SmoothingFilter();
            lowPassFilter.setAlpha(0.18f); // set the ALPHA value of the low-pass filter
        }

        // The flag follows the "screen_on" preference and is cleared when it is off.
        if (keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        // The "linesmall", "linemedium" and "linelarge" preferences choose 1, 3 or 5, with 3 as
        // the default; if several are set, the later check wins.
        seriesRenderer.u(3);
        secondSeriesRenderer.u(3);

        if (lineSmall) {
            seriesRenderer.u(1);
            secondSeriesRenderer.u(1);
        }
        if (lineMedium) {
            seriesRenderer.u(3);
            secondSeriesRenderer.u(3);
        }
        if (lineLarge) {
            seriesRenderer.u(5);
            secondSeriesRenderer.u(5);
        }
        Fragment fragment;

        if (showA && showB && showC && showD) {
            fragment = new AccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && showB && showC && !showD) {
            fragment = new GXYAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && showB && !showC && showD) {
            fragment = new GXZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && !showB && showC && showD) {
            fragment = new GYZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && showB && !showC && !showD) {
            fragment = new XAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && !showB && showC && !showD) {
            fragment = new YAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && !showB && !showC && showD) {
            fragment = new ZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && showB && showC && showD) {
            fragment = new XYZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && showB && showC && !showD) {
            fragment = new XYAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && showB && !showC && showD) {
            fragment = new XZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (!showA && !showB && showC && showD) {
            fragment = new YZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && !showB && showC && !showD) {
            fragment = new GYAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && !showB && !showC && showD) {
            fragment = new GZAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
        if (showA && !showB && !showC && !showD) {
            fragment = new GAccelerometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }

        // The chart view is created and added only once, so later resumes reuse it rather than
        // adding a second chart to the layout.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory
                    .b(getActivity(), dataset, renderer);

            renderer.V(true);

            // A long press is consumed only when it lands on a series point; otherwise it passes
            // on.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();

                    return seriesSelection != null;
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
                public void panApplied() {
                }
            });

            layout.addView(chartView, new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // With useKalman the gravity sensor is registered once for every delay whose flag is set,
        // or at SENSOR_DELAY_FASTEST when none is set.
        if (useKalman) {
            if (fastSampling || normalSampling || uiSampling || gameSampling) {
                if (fastSampling) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (gameSampling) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
                }
                if (uiSampling) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
                }
                if (normalSampling) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
                }
            } else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
            }
        } else {
            if (fastSampling || normalSampling || gameSampling) {
                if (fastSampling) {
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (normalSampling) {
                    // sampling period in microseconds; the display is refreshed once per second
                    sensorManager.registerListener(this, sensor, 1000);
                    if (sampleThread != null) sampleThread.interrupt();
                    // Every 1000 ms the thread posts updateDisplay to the UI thread; it ends when
                    // the fragment has no activity, or when an interrupt during the sleep lands in
                    // the catch.
                    sampleThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                while (!Thread.currentThread().isInterrupted()) {
                                    Thread.sleep(1000);
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateDisplay();
                                        }
                                    });
                                }
                            } catch (InterruptedException e) {
                                System.out.println("missing activity");
                            }
                        }
                    };
                    sampleThread.start();
                }
            }
            if (gameSampling) {
                // The period is 1000 / sampleRate cut to an int: a rate of 4 gives 250. The same
                // integer is passed as the listener's sampling period, which SensorManager reads
                // in microseconds, and used as the sleep in milliseconds. A rate of 0 divides to
                // Infinity, which the cast turns into Integer.MAX_VALUE.
                int sampleFrequency = (int) (1000 * 1 / sampleRate);
                sensorManager.registerListener(this, sensor, sampleFrequency);
                final int finalSampleFrequencyG = sampleFrequency;
                // Interrupting the earlier thread keeps only one timer loop alive.
                if (sampleThread != null) sampleThread.interrupt();
                sampleThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (!Thread.currentThread().isInterrupted()) {
                                Thread.sleep(finalSampleFrequencyG);
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDisplay();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            System.out.println("missing activity");
                        }
                    }
                };
                sampleThread.start();
            } else {
                // Without game sampling the accelerometer is also registered at the fastest delay.
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    /**
     * Offsets in g, loaded in onResume; each may be positive or negative.
     */
    float offsetX;
    float offsetY;
    float offsetZ;

    /**
     * Called when the values from the accelerometer change.  The new values
     * are recorded in the x, y, and z variables, the values may be filtered
     * if the filter is enabled, and the magnitude is calculated.  If the
     * fastest sampling is enabled, the display is updated right away.
     *
     * @param event the event to record sensor values from
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        System.currentTimeMillis();
        // Event values are in m/s², so dividing by 9.8 gives g: a reading of 9.8 becomes 1.0.
        accelX = (float) (event.values[0] / 9.8);
        accelY = (float) (event.values[1] / 9.8);
        accelZ = (float) (event.values[2] / 9.8);

        // Both branches come to accel minus offset: with a reading of 1.00, an offset of 0.02
        // gives 0.98 and an offset of -0.02 gives 1.02.
        accelX = (offsetX > 0) ? (accelX - offsetX) : (accelX + Math.abs(offsetX));
        accelY = (offsetY > 0) ? (accelY - offsetY) : (accelY + Math.abs(offsetY));
        accelZ = (offsetZ > 0) ? (accelZ - offsetZ) : (accelZ + Math.abs(offsetZ));

        // On this path the axes come from the filtered raw event values, replacing the
        // offset-adjusted ones above.
        if (lowPass) {
            System.arraycopy(event.values, 0, rawValues, 0, event.values.length);
            filteredValues = lowPassFilter.filter(rawValues);
            accelX = (float) (filteredValues[0] / 9.8);
            accelY = (float) (filteredValues[1] / 9.8);
            accelZ = (float) (filteredValues[2] / 9.8);
        }

        // The vector length in g: axes of 0.6, 0 and 0.8 give 1.000.
        magnitude = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);

        String magnitudeDisplayText = threeDecimalFormat.format(magnitude);
        magnitudeText = magnitudeDisplayText;

        // With normal or game sampling on the accelerometer, the display is refreshed by
        // sampleThread instead of per event.
        if (fastSampling || useKalman || !(normalSampling || gameSampling)) {
            updateDisplay();
        }
    }

    /**
     * Stops the timer thread when the fragment is no longer visible; onResume starts a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (sampleThread != null) sampleThread.interrupt();
    }

    /**
     * If the fragment is destroyed mid-recording, the rows still in buffer are appended and the
     * writer closed, so the data gathered so far reaches the file.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this);
        if (recordState == 1) {
            try {
                String dataSet = "";
                for (String data : buffer) {
                    dataSet += data;
                }
                logWriter.append(dataSet);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            buffer.clear();
            recordState = 0;
        }
    }

    /**
     * Shows the latest values and, while recording and not paused, adds one CSV row per call;
     * called per sensor event or by sampleThread.
     */
    public void updateDisplay() {

        gValueText.setText(" = " + magnitudeText);

        gxText = fiveDecimalFormat.format(accelX);
        gyText = fiveDecimalFormat.format(accelY);
        gzText = fiveDecimalFormat.format(accelZ);

        // This block and the next differ only in their first column and exclude each other through
        // useLocalTime.
        if (recordState == 1 && playState == 0 && lastMagnitudeValue >= 0 && !useLocalTime ) {
            // Seconds since recording began at five decimals: 1234 ms gives 1.23400.
            elapsedTime = (System.currentTimeMillis() - recordStartTime) / 1000.0;
            elapsedText = fiveDecimalFormat.format(elapsedTime);

            // A finished row reads like 1.23400,0.01000,-0.02000,0.99000,0.990 and ends with a
            // newline.
            buffer.add(elapsedText + separator);
            buffer.add(gxText + separator);
            buffer.add(gyText + separator);
            buffer.add(gzText + separator);
            buffer.add(magnitudeText + "\n");
            bufferedCount++;
        }
        if (recordState == 1 && playState == 0 && lastMagnitudeValue >= 0 && useLocalTime) {
            Calendar c = Calendar.getInstance();
            c.getTime();
            // "SSS" is zero-padded, so 45 ms past 12:05:07 is written as 12:05:07:045.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
            String formattedDate = df.format(c.getTime());
            buffer.add(formattedDate + separator);
            buffer.add(gxText + separator);
            buffer.add(gyText + separator);
            buffer.add(gzText + separator);
            buffer.add(magnitudeText + "\n");
            bufferedCount++;
        }
        // Every 100 rows the buffer goes to logWriter as one string and is emptied; BufferedWriter
        // may keep the text in memory until the stop path flushes and closes it.
        if (bufferedCount == 100) {
            String dataSet = "";
            for (String data : buffer) {
                dataSet += data;
            }
            try {
                logWriter.append(dataSet);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedCount = 0;
            buffer.clear();
        }

        // The on-screen values use two decimals, so 0.98765 shows as 0.99.
        xValueText.setText("x: " + twoDecimalFormat.format(accelX) + " ");
        yValueText.setText("y: " + twoDecimalFormat.format(accelY) + " ");
        zValueText.setText("z: " + twoDecimalFormat.format(accelZ) + " ");
    }

    /**
     * This AsyncTask is used to re-draw the graph every 100 milliseconds with new data from the
     * data series object.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        /**
         * Runs until cancelled, one tick per 100 ms; each tick hands control to onProgressUpdate
         * on the UI thread.
         */
        protected String doInBackground(Context... contexts) {

            for (int i = 0; ; ) {

                try {
                    // cancel(true) interrupts this sleep; the exception is caught below, the loop
                    // goes round once more, and the isCancelled check after the next sleep ends
                    // the task.
                    Thread.sleep((long) 100);

                    double yValMax = renderer.s0();
                    double yValMin = renderer.u0();
                    // The clock advances before the cancel check, so it counts every completed
                    // sleep.
                    elapsedSeconds = elapsedSeconds + .1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    if (!((yValMax == Double.MAX_VALUE || yValMax == -Double.MAX_VALUE) && (yValMin == Double.MAX_VALUE || yValMin == -Double.MAX_VALUE))) {

                        double yValRangeCenter = dataset.d(0).l();

                        double yValRange = yValRangeCenter - Math.abs(yValMin - yValMax);

                        if (playState != 1) {
                            renderer.l1(false, true);
                            renderer.o1(yValRangeCenter);
                            renderer.q1(yValRange);
                        } else {
                            renderer.l1(true, true);
                        }
                    }

                    // publishProgress runs onProgressUpdate on the UI thread; i is passed along
                    // but never read there. Any exception is printed and the loop continues, so
                    // only cancellation ends it.
                    publishProgress(i);
                    i++;
                } catch (
                        Exception e)

                {
                    e.printStackTrace();
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reads the values shared with onSensorChanged and, unless paused, adds one point per
         * series at x = elapsedSeconds - pausedAccumulated.
         */
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (playState != 1) {

                // The current values go into the ring slot and the index wraps from 4 back to 0.
                if (useMovingAverage) {
                    historyX[historyIndex] = accelX;
                    historyY[historyIndex] = accelY;
                    historyZ[historyIndex] = accelZ;

                    historyMagnitude[historyIndex] = (float) magnitude;

                    historyIndex++;
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }

                    // Nothing is plotted until the fourth slot holds a value, so the first three
                    // ticks add no points; x values of 0.1, 0.2, 0.3 and 0.4 then plot 0.25.
                    if (historyX[3] != 0) {
                        seriesX.a(elapsedSeconds - pausedAccumulated, (historyX[0] + historyX[1] + historyX[2] + historyX[3]) / 4);
                        seriesMagnitude.a(elapsedSeconds - pausedAccumulated, (historyMagnitude[0] + historyMagnitude[1] + historyMagnitude[2] + historyMagnitude[3]) / 4);
                    }
                }

                // Without the moving average, this branch and the next both plot the current
                // values, since any filtering already happened in onSensorChanged.
                if (lowPass && !useMovingAverage) {
                    seriesX.a(elapsedSeconds - pausedAccumulated, accelX);
                    seriesMagnitude.a(elapsedSeconds - pausedAccumulated, magnitude);
                }

                if (!lowPass && !useMovingAverage) {
                    seriesX.a(elapsedSeconds - pausedAccumulated, accelX);
                    seriesMagnitude.a(elapsedSeconds - pausedAccumulated, magnitude);
                }
            }

            double yValRangeCenter = dataset.d(0).l();
            double yValRange = yValRangeCenter - 21;

            if (yValRange < 3) {
                renderer.q1(yValRange);
                renderer.o1(yValRangeCenter);
            }

            // onResume starts the task before the chart view exists, so early ticks can find it
            // null; the call is also skipped while paused.
            if (chartView != null && playState != 1) {
                chartView.c();
            }
        }
    }
}
