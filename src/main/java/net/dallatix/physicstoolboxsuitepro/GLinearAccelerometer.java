/*
 * Reads the device's linear-acceleration sensor, shows the x, y and z values and their combined
 * magnitude, plots the magnitude against time, and can record rows to a CSV file under external
 * storage. onCreateView builds the screen and may hand the frame to another fragment chosen by the
 * axis preferences. onResume loads settings, starts the Update task that feeds the chart every 100
 * ms, and registers the sensor at a rate set by the sampling mode. onSensorChanged only stores raw
 * values; updateDisplay, run per event or by a polling thread, applies offsets, computes the
 * magnitude, refreshes the text and buffers rows while recording. The record and pause buttons,
 * updateDisplay, the Update task and the lifecycle methods all share pauseState, recordState,
 * recordBuffer, logWriter and the pause timers.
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

/**
 * The fragment is its own SensorEventListener, so this one instance is registered and unregistered
 * with the SensorManager in onResume, onPause, onDestroy and showLinearAcceleration. Most state
 * sits in fields shared with the Update inner task and the anonymous click handlers.
 */
public class GLinearAccelerometer extends Fragment implements SensorEventListener {
    /**
     * Default linear-acceleration sensor, looked up in onCreateView; onResume registers the
     * listener for it, so onCreateView must have run first.
     */
    Sensor sensor;

    /**
     * Sampling-mode flags filled by loadPreferences, with fastestMode defaulting to true. In
     * onResume they decide how the listener is registered, and in onSensorChanged whether each
     * event redraws at once.
     */
    private boolean fastestMode;
    private XYSeries gForceSeries;

    private boolean gameMode;
    /**
     * Opened when recording starts, truncating accelerometer_log.csv, and closed on stop or in
     * onDestroy while recording; it stays null until the first recording.
     */
    private BufferedWriter logWriter;
    private boolean normalMode;

    /**
     * 0 means live and 1 means paused; the pause button reaches 2 only briefly before resetting to
     * 0. While it is 1, updateDisplay buffers no rows and onProgressUpdate stops feeding and
     * repainting the chart.
     */
    public int pauseState;
    /**
     * Added to chartRenderer in onCreateView; onResume gives it the same line width as
     * seriesRenderer.
     */
    public XYSeriesRenderer sumSeriesRenderer;
    /**
     * Replaced on every onResume and cancelled in onPause and showLinearAcceleration, which rely
     * on onResume having created it.
     */
    protected Update updateTask;
    /**
     * Five-decimal strings of the offset-adjusted axis values, reused as the x, y and z columns of
     * recorded rows.
     */
    public String xText;
    public String yText;
    public String zText;
    /**
     * On-screen readouts, filled with two-decimal values by updateDisplay.
     */
    TextView xView;
    TextView yView;
    TextView zView;
    /**
     * Calibration offsets read in onResume and subtracted from each axis in updateDisplay; each
     * preference falls back to the field's current value, which starts at 0.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Samples per second for game mode, default 1, turned into a millisecond interval in onResume.
     */
    float customSampleRate;
    /**
     * When true, onResume hands the frame to FftLinearFragment.
     */
    boolean fftMode;
    /**
     * Chooses the time column: seconds since recording began when false, wall-clock time when
     * true.
     */
    boolean useLocalTime;
    private SensorManager sensorManager;
    /**
     * Background ticker for normal and game modes; it is interrupted before a new one replaces it
     * and in onStop.
     */
    Thread pollThread;
    InputMethodManager inputMethodManager;
    private GraphicalView chartView;
    double startTimeMillis;
    /**
     * updateDisplay only records while this is non-negative; the constructor sets it to 0.
     */
    double timeOffset;
    String timeText;
    TextView gForceView;
    /**
     * Latest magnitude from updateDisplay, read on the UI thread by onProgressUpdate as the
     * plotted value.
     */
    double gForce;
    DecimalFormat gFormat;
    DecimalFormat preciseFormat;
    /**
     * Advanced by 0.1 on each Update tick, paused time included; the chart's x value is this minus
     * totalPausedMillis.
     */
    double elapsedSeconds;
    /**
     * Seconds since recordStartMillis for the row being built.
     */
    double sampleTime;
    /**
     * External storage root; the working and saved CSV paths are built under its
     * PhysicsToolboxSuitePro folder.
     */
    File storageDir;
    /**
     * Timestamp name proposed in the stop dialog, then whatever the user enters there.
     */
    private String fileName;
    /**
     * Rows buffered since the last write; updateDisplay writes the buffer to logWriter when it
     * reaches exactly 100 and resets it.
     */
    private int bufferedCount;
    private String gForceText;



    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     * separator stays "," until loadPreferences runs after onCreateView.
     */
    public GLinearAccelerometer() {

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");

        startTimeMillis = 0;
        timeOffset = 0;
        fftMode = false;
        recordStartMillis = 0;
        sampleTime = 0;
        separator = ",";
        gForce = 0;
        gFormat = new DecimalFormat("0.000");
        preciseFormat = new DecimalFormat("0.00000");
        storageDir = Environment.getExternalStorageDirectory();
        bufferedCount = 0;
        fileName = "";

        // Created here so onCreateView can configure them and onResume can pass them to
        // ChartFactory.
        this.dataset = new XYMultipleSeriesDataset();
        this.chartRenderer = new XYMultipleSeriesRenderer();
        this.seriesRenderer = new XYSeriesRenderer();

        this.useLocalTime = false;

        // One zero starts all four pause timestamps and totals.
        long uptimeMillis = 0;
        this.pauseStartMillis = uptimeMillis;
        this.pauseEndMillis = uptimeMillis;
        this.pausedSeconds = uptimeMillis;
        this.totalPausedMillis = uptimeMillis;
        this.twoDecimalFormat = new DecimalFormat("0.00");

        this.valueX = 0.0f;
        this.valueY = 0.0f;
        this.valueZ = 0.0f;
        this.recordStartMillis = 0;
        // Holds five strings per recorded row: time, x, y, z and the magnitude with its newline.
        this.recordBuffer = new ArrayList<>();
        this.pauseState = 0;
        this.recordState = 0;
        this.sumSeriesRenderer = new XYSeriesRenderer();
    }

    private void loadPreferences() {
        SharedPreferences sharedPrefences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTime = sharedPrefences.getBoolean("checkboxPrefLocal", false);
        // With nothing stored, fastest registration and redraw on every event apply.
        fastestMode = sharedPrefences.getBoolean("fastest", true);
        gameMode = sharedPrefences.getBoolean("game", false);
        boolean uiMode = sharedPrefences.getBoolean("ui", false);
        normalMode = sharedPrefences.getBoolean("normal", false);
        boolean movingAverage = sharedPrefences.getBoolean("movingaverage", false);
        fftMode = sharedPrefences.getBoolean("fftlinear", false);
        // Read as a float; onResume divides 1000 by it for game mode.
        customSampleRate = sharedPrefences.getFloat("customSample", 1);
    }

    /**
     * Stops the ticker and the listener before swapping fragments, so this instance no longer
     * takes sensor events or pushes chart updates once it is replaced by
     * LinearAccelerationFragment.
     */
    private void showLinearAcceleration() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        LinearAccelerationFragment fragment = new LinearAccelerationFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Inflates the layout, wires the bottom navigation, may hand the frame to an axis-specific
     * fragment, wires the record, pause and reset buttons and sets up the renderer. The chart view
     * is built later in onResume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View draw = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);
        BottomNavigationView navigationView = (BottomNavigationView) draw.findViewById(R.id.bottom_navigation);
        // The graph item leaves selectedFragment null so this screen stays; the other items
        // replace content_frame. Returning false tells BottomNavigationView not to show the item
        // as selected.
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment selectedFragment = null;
                switch (item.getItemId()) {
                    case R.id.graph:
                        break;
                    case R.id.multichart:
                        selectedFragment = new LinearAccelerometerMultipleGXYZ();
                        break;
                    case R.id.vector:
                        selectedFragment = new VectorLinearFragment();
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

        Locale locale = Locale.getDefault();
        // Default-locale decimal separator, later read by loadPreferences to choose the CSV field
        // separator.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

        this.xView = (TextView) draw.findViewById(R.id.x_values);
        this.yView = (TextView) draw.findViewById(R.id.y_values);
        this.zView = (TextView) draw.findViewById(R.id.z_values);
        TextView max_range = (TextView) draw.findViewById(R.id.max_range_textView);
        this.gForceView = (TextView) draw.findViewById(R.id.valueg);


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        startTimeMillis = System.currentTimeMillis();

        // Each axis flag defaults to true. The fourteen branches below are mutually exclusive, so
        // at most one replacement is committed; with the defaults GXYZLinearAccelerometer is
        // chosen. When only gAxis or no flag is set, nothing matches and this fragment keeps the
        // frame. commit only schedules the swap, so this method still builds its own view.
        boolean gAxis = sharedPrefs.getBoolean("axisLG", true);
        boolean xAxis = sharedPrefs.getBoolean("axisLX", true);
        boolean yAxis = sharedPrefs.getBoolean("axisLY", true);
        boolean zAxis = sharedPrefs.getBoolean("axisLZ", true);

        if (gAxis && xAxis && yAxis && zAxis) {
            GXYZLinearAccelerometer fragment = new GXYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && xAxis && yAxis && !zAxis) {
            GXYLinearAccelerometer fragment = new GXYLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && xAxis && !yAxis && zAxis) {
            GXZLinearAccelerometer fragment = new GXZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && !xAxis && yAxis && zAxis) {
            GYZLinearAccelerometer fragment = new GYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && xAxis && !yAxis && !zAxis) {
            GXLinearAccelerometer fragment = new GXLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && xAxis && !yAxis && !zAxis) {
            XLinearFragment fragment = new XLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && !xAxis && yAxis && !zAxis) {
            YLinearFragment fragment = new YLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && !xAxis && !yAxis && zAxis) {
            ZLinearFragment fragment = new ZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && xAxis && yAxis && zAxis) {
            LinearAccelerationFragment fragment = new LinearAccelerationFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && xAxis && yAxis && !zAxis) {
            XYLinearFragment fragment = new XYLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (!gAxis && xAxis && !yAxis && zAxis) {
            XZLinearFragment fragment = new XZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && !xAxis && yAxis && zAxis) {
            YZLinearFragment fragment = new YZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && !xAxis && yAxis && !zAxis) {
            GYLinearAccelerometer fragment = new GYLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && !xAxis && !yAxis && zAxis) {
            GZLinearAccelerometer fragment = new GZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        // onResume registers against this sensor; getDefaultSensor returns null on devices without
        // one.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        this.chartRenderer.W(true);

        FloatingActionButton fab = draw.findViewById(R.id.fab);
        final ImageButton imageButton = draw.findViewById(R.id.imageButton);
        ImageButton reset = draw.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Asks the button to lay out again once its first layout pass is posted.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
        // Record button with two states: recordState goes up only when write permission is held,
        // so 1 starts and 2 stops. requestStoragePermission does not wait for an answer, so a
        // first tap without permission starts nothing and the user must tap again after granting.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    recordState++;
                }
                // Reloaded here so the header and rows use the current separator and time mode.
                loadPreferences();
                // The working file the writer opens; on stop it is renamed to the chosen name.
                final File log = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                // Start: builds a proposed name, opens the writer and writes the header row.
                if (recordState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = sdf.format(c.getTime());
                    // Removes the space in the pattern, so the name takes the form
                    // yyyy-MM-ddHH.mm.ss.
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // Zero point of the seconds column in updateDisplay.
                    recordStartMillis = System.currentTimeMillis();
                    try {
                        // FileWriter without the append flag truncates any earlier working file.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + separator + "x" + separator + "y" + separator + "z" + separator + "gforce" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Back to idle so the next tap tries to start again; the icon is not
                        // switched.
                        recordState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Stop: writes what is left in the buffer, closes the file and asks for a name.
                if (recordState == 2) {

                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    try {
                        String text = "";
                        // The buffer holds only rows since the last 100-row write; with 250 rows
                        // recorded, 100 and 100 went out earlier and the last 50 are written here.
                        for (String line : recordBuffer) {
                            text += line;
                        }
                        logWriter.append(text);
                        logWriter.flush();
                        logWriter.close();
                        recordBuffer.clear();
                        recordState = 0;
                    } catch (IOException e) {

                        Log.e("One", "Could not write file " + e.getMessage());
                        // Closing is still tried after a failed write; recordState is reset below
                        // either way.
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // show() does not block, so the resets after it run before the user presses
                    // OK; the OK handler acts on a file that is already closed.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));

                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is empty, so value is just fileName; append leaves the
                    // cursor after it.
                    String value = input.getText().toString();
                    value += fileName;
                    input.setText("");
                    input.append(value);
                    alert.setView(input);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The name as edited; an emptied field makes the target ".csv".
                            fileName = input.getText().toString();

                            SharedPreferences.Editor editor = sharedPref.edit();
                            // The chosen name is kept under the "fileName" preference.
                            editor.putString("fileName", fileName);
                            editor.commit();
                            // If the rename fails, the share below uses the working file.
                            File savedFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            boolean success = log.renameTo(savedFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                savedFile = log;
                                fileName = "accelerometer_log";
                            }
                            // The authority string must match the app's declared FileProvider; the
                            // read-grant flag lets the receiving app open the uri.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", savedFile);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, recordBuffer.toString());
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_using)));
                            // Snackbar dismisses itself when its action is tapped, so this
                            // listener needs no body.
                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            };
                            // LENGTH_INDEFINITE keeps the saved path on screen until Dismiss is
                            // tapped.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), listener)
                                    .show();
                            // Hide the keyboard.
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });
                    alert.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the keyboard open for the name field; the OK handler hides it.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // Resets icon, state and buffer at once, whatever the dialog's outcome.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    recordBuffer.clear();
                    if (pauseState == 1) {
                        // Stopping while paused adds (now − pauseStartMillis + totalPausedMillis)
                        // / 1000 with long division: a 3000 ms pause with a total of 0 adds 3.
                        totalPausedMillis += (SystemClock.uptimeMillis() - pauseStartMillis + totalPausedMillis) / 1000;
                    }
                    pauseState = 0;
                    imageButton.setImageResource(R.drawable.pause);
                }
            }
        });


        // Pause button: pauseState moves 0 → 1 to pause and 1 → 2 → 0 to resume, swapping the icon
        // each time.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseState++;
                if (pauseState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    // uptimeMillis is used for pause timing; it does not advance during deep
                    // sleep.
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    imageButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    // First pause from 10000 to 14000 ms with a total of 0: 4000 / 1000 = 4, the
                    // total becomes 4, and the chart then plots elapsedSeconds − 4. Long division
                    // truncates, so 2500 ms gives 2.
                    pausedSeconds = (pauseEndMillis - pauseStartMillis) + totalPausedMillis;
                    pausedSeconds = pausedSeconds / 1000;
                    // Cleared so the next pause starts from fresh timestamps.
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    totalPausedMillis = totalPausedMillis + pausedSeconds;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Reset restarts by handing the frame to LinearAccelerationFragment after stopping this
        // one's updates.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLinearAcceleration();


            }
        });



        // Picks the renderer's size settings by screen-density bucket, larger for denser screens;
        // the default case checks the raw dpi as well.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14f);
                chartRenderer.U(14f);
                chartRenderer.Y(14f);
                chartRenderer.Z(14f);
                gForceSeries = new XYSeries("GF");

                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14f);
                chartRenderer.U(14f);
                chartRenderer.Y(14f);
                chartRenderer.Z(14f);
                gForceSeries = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:

                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21f);
                chartRenderer.U(21f);
                chartRenderer.Y(21f);
                chartRenderer.Z(21f);
                gForceSeries = new XYSeries("GF");

                break;
            case DisplayMetrics.DENSITY_XHIGH:

                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(28f);
                chartRenderer.U(28f);
                chartRenderer.Y(28f);
                chartRenderer.Z(28f);

                gForceSeries = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 35, 40, 0});
                chartRenderer.j1(34f);
                chartRenderer.U(34f);
                chartRenderer.Y(34f);
                chartRenderer.Z(34f);
                gForceSeries = new XYSeries("G-Force");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55f);
                chartRenderer.U(55f);
                chartRenderer.Y(55f);
                chartRenderer.Z(55f);
                gForceSeries = new XYSeries("G-Force");
                break;
            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(28f);
                chartRenderer.U(28f);
                chartRenderer.Y(28f);
                chartRenderer.Z(28f);
                gForceSeries = new XYSeries("G-Force");
                // densities between XXHIGH and XXXHIGH use the large sizes
                if (densityDpi > 480 && densityDpi < 640) {
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55f);
                    chartRenderer.U(55f);
                    chartRenderer.Y(55f);
                    chartRenderer.Z(55f);
                }
                break;

        }

        gForceSeries = new XYSeries(getString(R.string.acceleration_stand_alone));

        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.accel_vs_time));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.acceleration));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);

        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        String name = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);

        XYSeries sumSeries = new XYSeries(name);

        sumSeriesRenderer.f(Color.WHITE);

        // sumSeriesRenderer is attached to chartRenderer here; onResume sets its line width.
        chartRenderer.a(sumSeriesRenderer);


        gForceSeries = new XYSeries(getString(R.string.acceleration_stand_alone));
        // This instance is the one onProgressUpdate feeds through the gForceSeries field.
        dataset.b(gForceSeries);

        XYSeriesRenderer levelRenderer = new XYSeriesRenderer();

        return draw;
    }

    /**
     * The ticker stops, but while recording the listener stays registered, so samples keep being
     * stored in the background; onResume unregisters before registering again.
     */
    public void onPause() {
        updateTask.cancel(true);
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // sensorManager is null if the fragment is destroyed before onCreateView runs.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // Still recording at destruction: buffered rows are written and the file closed, and
        // BufferedWriter.close flushes first.
        if (recordState == 1 && logWriter != null) {
            try {
                String text = "";
                for (String line : recordBuffer) {
                    text += line;
                }
                logWriter.append(text);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    /**
     * Reloads settings, restarts the chart ticker, may hand off to another fragment, builds the
     * chart once and registers the sensor for the chosen mode.
     */
    public void onResume() {
        super.onResume();
        // Unregistering first stops the registrations below from adding to any left in place by
        // onPause during a recording.
        sensorManager.unregisterListener(this);
        loadPreferences();

        // Any earlier task is cancelled before a new one starts.
        if (updateTask != null) {
            if (updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                updateTask.cancel(true);
            }
        }

        updateTask = new Update();
        // The Context argument is not read by doInBackground. execute runs tasks one at a time, so
        // the new task waits until a cancelled one leaves its loop.
        updateTask.execute(new Context[]{getActivity().getApplicationContext()});

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean gAxis = sharedPrefs.getBoolean("axisLG", true);
        boolean xAxis = sharedPrefs.getBoolean("axisLX", true);
        boolean yAxis = sharedPrefs.getBoolean("axisLY", true);
        boolean zAxis = sharedPrefs.getBoolean("axisLZ", true);

        boolean lineSmall = sharedPrefs.getBoolean("linesmall", false);
        boolean lineMedium = sharedPrefs.getBoolean("linemedium", false);
        boolean lineLarge = sharedPrefs.getBoolean("linelarge", false);

        // Each offset falls back to its current field value when the preference is absent.
        offsetX = sharedPrefs.getFloat("offsetxl", offsetX);
        offsetY = sharedPrefs.getFloat("offsetyl", offsetY);
        offsetZ = sharedPrefs.getFloat("offsetzl", offsetZ);

        boolean vectorDataDisplay = sharedPrefs.getBoolean("vector_data_display_linear", false);



        // The FFT hand-off is committed before the axis branches; if one of those matches too, its
        // transaction comes later and its fragment ends up in the frame.
        if (fftMode == true) {
            FftLinearFragment fragment = new FftLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        // Keeps the display on only while the screen_on preference is set.
        if (sharedPrefs.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Width 3 by default, then the flags apply in order, so the last true one wins: small and
        // large both true give 5.
        seriesRenderer.u(3f);
        sumSeriesRenderer.u(3f);

        if (lineSmall == true) {
            seriesRenderer.u(1f);
            sumSeriesRenderer.u(1f);
        }
        if (lineMedium == true) {
            seriesRenderer.u(3f);
            sumSeriesRenderer.u(3f);
        }
        if (lineLarge == true) {
            seriesRenderer.u(5f);
            sumSeriesRenderer.u(5f);
        }

        // Same axis hand-off as in onCreateView, rechecked because the preferences may have
        // changed while the fragment was in the background.
        if (gAxis && xAxis && yAxis && zAxis) {
            GXYZLinearAccelerometer fragment = new GXYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && xAxis && yAxis && !zAxis) {
            GXYLinearAccelerometer fragment = new GXYLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && xAxis && !yAxis && zAxis) {
            GXZLinearAccelerometer fragment = new GXZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && !xAxis && yAxis && zAxis) {
            GYZLinearAccelerometer fragment = new GYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && xAxis && !yAxis && !zAxis) {
            GXLinearAccelerometer fragment = new GXLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && xAxis && !yAxis && !zAxis) {
            XLinearFragment fragment = new XLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && !xAxis && yAxis && !zAxis) {
            YLinearFragment fragment = new YLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && !xAxis && !yAxis && zAxis) {
            ZLinearFragment fragment = new ZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        if (!gAxis && xAxis && yAxis && zAxis) {
            LinearAccelerationFragment fragment = new LinearAccelerationFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && xAxis && yAxis && !zAxis) {
            XYLinearFragment fragment = new XYLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (!gAxis && xAxis && !yAxis && zAxis) {
            XZLinearFragment fragment = new XZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!gAxis && !xAxis && yAxis && zAxis) {
            YZLinearFragment fragment = new YZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && !xAxis && yAxis && !zAxis) {
            GYLinearAccelerometer fragment = new GYLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (gAxis && !xAxis && !yAxis && zAxis) {
            GZLinearAccelerometer fragment = new GZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // The chart is built once per instance; getView is available by onResume, so the chart
        // container can be found.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // A long press is consumed only when it lands on a plotted point.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.b(new ZoomListener() {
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

            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }


        // Fastest registers at SENSOR_DELAY_FASTEST and redraws per event; normal registers and
        // redraws once per second through pollThread.
        if (fastestMode || normalMode || gameMode) {


            if (fastestMode) {
                sensorManager.registerListener((SensorEventListener) this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

            if (normalMode) {
                // sampling period in microseconds
                sensorManager.registerListener((SensorEventListener) this, sensor, 1000);
                if (pollThread != null) {
                    pollThread.interrupt();
                }
                // Sleeps, ends when the fragment is detached, and posts updateDisplay to the UI
                // thread because it changes views. An interrupt during sleep throws, is caught,
                // and ends run.
                pollThread = new Thread() {
                    public void run() {
                        try {
                            while (!isInterrupted()) {
                                //Sleeping thread for 1000 milis
                                Thread.sleep(1000);
                                if (getActivity() == null) {
                                    return;
                                }
                                //Changing text from UI thread
                                getActivity().runOnUiThread(new Runnable() {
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
                //Start thread
                pollThread.start();
            }
        }

        if (gameMode) {

            // Interval in ms: a rate of 50 gives 20, 1 gives 1000, 3 gives 333 after truncation. A
            // rate of 0 divides a float by zero, giving Infinity, which the cast turns into
            // Integer.MAX_VALUE.
            int interval = (int) (1000 / customSampleRate);
            sensorManager.registerListener((SensorEventListener) this, sensor, interval);


            if (pollThread != null) {
                pollThread.interrupt();
            }
            pollThread = new Thread() {
                public void run() {
                    try {
                        while (!isInterrupted()) {
                            // The display refresh waits the same interval, so a rate of 50 redraws
                            // every 20 ms.
                            Thread.sleep(interval);
                            if (getActivity() == null) {
                                return;
                            }
                            //Changing text from UI thread
                            getActivity().runOnUiThread(new Runnable() {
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
            //Start thread
            pollThread.start();

        } else
            sensorManager.registerListener((SensorEventListener) this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

    }

    double recordStartMillis = 0;
    /**
     * Latest sensor values; updateDisplay overwrites them with the offset-adjusted values.
     */
    private float valueX;
    private float valueY;
    private float valueZ;

    DecimalFormat twoDecimalFormat;
    /**
     * Set in onCreateView and read by loadPreferences.
     */
    char decimalSeparator;

    ArrayList<String> recordBuffer;

    /**
     * Pause timestamps in uptime milliseconds, set and cleared by the pause button.
     */
    long pauseStartMillis;
    long pauseEndMillis;
    /**
     * Scaled pause length worked out on resume and then added to totalPausedMillis.
     */
    long pausedSeconds;
    long totalPausedMillis;
    /**
     * 0 idle, 1 recording; the record button reaches 2 only while stopping.
     */
    int recordState;
    /**
     * CSV field delimiter, "," or ";" as chosen by loadPreferences.
     */
    String separator;
    /**
     * Line width set in onResume together with sumSeriesRenderer.
     */
    XYSeriesRenderer seriesRenderer;


    /**
     * Stores the three axis values, which for this sensor type are in m/s², and redraws only when
     * no polling thread paces the display.
     */
    public void onSensorChanged(SensorEvent event) {
        // values[0]: x-axis acceleration
        // values[1]: y-axis acceleration
        // values[2]: z-axis acceleration
        long now = System.currentTimeMillis();
        float[] values = event.values;

        this.valueX = values[0];
        this.valueY = values[1];
        this.valueZ = values[2];

       // Redraws on every event in fastest mode or when neither normal nor game is on; otherwise
       // pollThread calls updateDisplay.
       if (fastestMode || !(normalMode || gameMode)) {
            updateDisplay();
        }

    }

    @Override
    public void onStop(){
        super.onStop();
        if (pollThread != null) {
            pollThread.interrupt();
        }
    }

    /**
     * Changes TextViews, so it must run on the UI thread: onSensorChanged calls it on the main
     * looper, and the polling threads use runOnUiThread.
     */
    public void updateDisplay() {

        // Both branches give value − offset: an offset of −0.2 on a raw 1.0 gives 1.2, and 0.5 on
        // 1.0 gives 0.5.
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

        //-------------------------------------------Below is g force calculation-----------------------------
        gForce = Math.sqrt(valueX * valueX + valueY * valueY + valueZ* valueZ);
        // Three-decimal magnitude: offset-adjusted (3, 4, 0) gives 5, shown as " = 5.000".
        gForceText = gFormat.format(gForce);
        gForceView.setText(" = " + gForceText);
        xText = preciseFormat.format(valueX);
        yText = preciseFormat.format(valueY);
        zText = preciseFormat.format(valueZ);


        // Rows are buffered only while recording and not paused. The time column is seconds since
        // recording began: 2500 ms gives 2.5, written "2.50000", or "2,50000" in a comma locale.
        if (recordState == 1 && pauseState == 0 && timeOffset >= 0 && useLocalTime == false) {
            sampleTime = (System.currentTimeMillis() - recordStartMillis) / 1000f;
            timeText = preciseFormat.format(sampleTime);
            // Five strings make one row ending in a newline; bufferedCount counts rows, not
            // strings.
            recordBuffer.add(timeText + separator);
            recordBuffer.add(xText + separator);
            recordBuffer.add(yText + separator);
            recordBuffer.add(zText + separator);
            recordBuffer.add(gForceText + "\n");
            bufferedCount++;
        }

        // Wall-clock variant: the time column is HH:mm:ss:SSS, with a colon before the
        // milliseconds.
        if (recordState == 1 && pauseState == 0 && timeOffset >= 0 && useLocalTime == true) {
            SimpleDateFormat m = new SimpleDateFormat("HH:mm:ss:SSS");
            Date date = new Date();
            String localTime = m.format(date);
            recordBuffer.add(localTime + separator);
            recordBuffer.add(xText + separator);
            recordBuffer.add(yText + separator);
            recordBuffer.add(zText + separator);
            recordBuffer.add(gForceText + "\n");
            bufferedCount++;
        }

        // At 100 rows the 500 strings are joined and appended to the writer, and both counter and
        // buffer reset; rows short of 100 are written when recording stops or in onDestroy.
        if (bufferedCount == 100) {
            String text = "";
            for (String line : recordBuffer) {
                text += line;
            }
            try {
                logWriter.append(text);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedCount = 0;
            recordBuffer.clear();
        }

        // Screen values use two decimals, while recorded values keep five.
        xView.setText("x: " + twoDecimalFormat.format(this.valueX) + " ");
        yView.setText("y: " + twoDecimalFormat.format(this.valueY) + " ");
        zView.setText("z: " + twoDecimalFormat.format(this.valueZ) + " ");


    }


    /**
     * Background ticker that reads and adjusts the chart's range every 100 ms and then hands off
     * through publishProgress to the UI thread, which adds the magnitude point.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        protected Update() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Loops until cancelled; the tick counter c goes to publishProgress but onProgressUpdate
         * does not read it.
         */
        protected String doInBackground(Context... params) {
            int c = 0;

            while (true) {

                try {
                    // cancel(true) interrupts this sleep; the catch below swallows the exception
                    // and the loop goes on, so one more sleep and elapsedSeconds step pass before
                    // isCancelled ends the task.
                    Thread.sleep(100);
                    double xStart = GLinearAccelerometer.this.chartRenderer.s0();
                    double xEnd = GLinearAccelerometer.this.chartRenderer.u0();

                    // Fifty ticks add up to about 5.0 seconds; the repeated double additions carry
                    // a small rounding error.
                    GLinearAccelerometer.this.elapsedSeconds = GLinearAccelerometer.this.elapsedSeconds + 0.1d;
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }
                    // True unless both bounds still hold Double.MAX_VALUE or its negative, the
                    // value -1.7976931348623157E308.
                    if ((xStart != Double.MAX_VALUE && xStart != -1.7976931348623157E308d) || (xEnd != Double.MAX_VALUE && xEnd != -1.7976931348623157E308d)) {
                        double XEND = GLinearAccelerometer.this.dataset.d(0).l();
                        // xStart 5, xEnd 25 and XEND 40 give rangeXMin 20, so when not paused o1
                        // gets 40 and q1 gets 20, keeping the difference of 20.
                        double rangeXMin = XEND - Math.abs(xStart - xEnd);
                        if (GLinearAccelerometer.this.pauseState == 1) {
                            GLinearAccelerometer.this.chartRenderer.l1(true, true);
                        } else {

                            GLinearAccelerometer.this.chartRenderer.l1(false, true);
                            GLinearAccelerometer.this.chartRenderer.o1(XEND);
                            GLinearAccelerometer.this.chartRenderer.q1(rangeXMin);
                        }
                    }
                    // onProgressUpdate then runs on the UI thread for this tick.
                    publishProgress(new Integer[]{Integer.valueOf(c)});
                    c = c + 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (GLinearAccelerometer.this.pauseState != 1) {
                // elapsedSeconds 12.0 with totalPausedMillis 4 plots the current gForce at x =
                // 8.0.
                GLinearAccelerometer.this.gForceSeries.a(GLinearAccelerometer.this.elapsedSeconds - GLinearAccelerometer.this.totalPausedMillis, GLinearAccelerometer.this.gForce);
            }
            double XEND = GLinearAccelerometer.this.dataset.d(0).l();
            // XEND 10 gives −11, below 3, so both bounds are set; XEND 30 gives 9 and leaves them.
            double rangeXMin = XEND - 21.0d;
            if (rangeXMin < 3.0d) {
                GLinearAccelerometer.this.chartRenderer.q1(rangeXMin);
                GLinearAccelerometer.this.chartRenderer.o1(XEND);
            }
            // Repaints only when not paused and once onResume has built the chart view.
            if (GLinearAccelerometer.this.chartView != null && GLinearAccelerometer.this.pauseState != 1) {
                GLinearAccelerometer.this.chartView.c();

            }
        }
    }

    /**
     * Chart data; built in the constructor, given its series in onCreateView and passed to
     * ChartFactory in onResume.
     */
    private XYMultipleSeriesDataset dataset;

    private XYMultipleSeriesRenderer chartRenderer;

    /**
     * Shows an explanation dialog only when write permission is missing; OK asks the system with
     * request code 1. The caller goes on without waiting for the answer.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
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
