/*
 * Reads the device's linear-acceleration sensor, shows the x, y and z components and their
 * magnitude as text, plots x and the magnitude against time, and can record all four to a CSV
 * file. Sensor callbacks or a timer thread call updateDisplay, which applies the offsets, computes
 * the magnitude and, while recording and not paused, buffers CSV rows that go to logWriter in
 * batches of 100. A background Update task ticks every 100 ms, advancing elapsedSeconds and
 * posting progress so the UI thread adds chart points. recordState and pauseState are shared by
 * the two buttons, updateDisplay and the Update task. onCreateView and onResume may hand the
 * screen to another fragment chosen by the axis preferences.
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
import java.util.Iterator;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

// Fragment class with line chart
// This class plots acceleration values over time from linear acceleration
// Gravitational acceleration is removed by the operating system
// total acceleration, without indicating the direction
public class GXLinearAccelerometer extends Fragment implements SensorEventListener {
    /**
     * Set in onCreateView to the default TYPE_LINEAR_ACCELERATION sensor, which Android returns as
     * null on a device without one.
     */
    Sensor accelerometerSensor;
    private SensorManager sensorManager;
    /**
     * Only read, never assigned, so it keeps its default 0.0 and the startTime >= 0 checks in
     * updateDisplay always pass.
     */
    double startTime;
    private String totalAccelerationText;
    float maxValue;
    /**
     * The chart's time axis, advanced by 0.1 on each Update tick rather than read from a clock. It
     * is not reset in onResume, so a new Update task carries on from the last value: 50 ticks give
     * about 5.0, and a later task continues from there.
     */
    double elapsedSeconds;
    double creationTimeMillis = 0;
    /**
     * From "checkboxPrefLocal": when true the CSV time column holds the wall-clock time of day,
     * otherwise seconds since recording started.
     */
    boolean useClockTime;
    boolean fftLinear = false;
    /**
     * Wall-clock milliseconds at the moment recording starts; updateDisplay subtracts it to get
     * each row's elapsed time.
     */
    double recordStartMillis = 0;
    double lastSampleSeconds = 0;
    boolean normalMode;
    private boolean fastestMode;
    private boolean gameMode;
    /**
     * Chosen in loadPreferences from the locale's decimal separator. It becomes ";" when numbers
     * are written as "1,5", so fields stay apart; if the separator is neither ',' nor '.', the
     * previous value, initially ",", is kept.
     */
    String csvSeparator = ",";
    double totalMagnitude = 0;
    /**
     * Both formats use the default locale, so they may write a comma as the decimal mark; that is
     * why csvSeparator changes with decimalSeparator.
     */
    DecimalFormat magnitudeFormat = new DecimalFormat("0.000");
    DecimalFormat valueFormat = new DecimalFormat("0.00000");
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Number of rows buffered in csvBuffer since the last batch write; updateDisplay writes the
     * batch and resets it when it reaches 100.
     */
    private int sampleCount = 0;
    private String fileName = "";
    /**
     * Open only during a recording: created on the first press of the record button, and closed on
     * the stop press or in onDestroyView.
     */
    private BufferedWriter logWriter;
    InputMethodManager inputMethodManager;
    private GraphicalView chartView;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    XYSeriesRenderer xSeriesRenderer = new XYSeriesRenderer();
    /**
     * Uptime in milliseconds when the current pause began; segmentEndMillis holds the uptime when
     * it ended. Both go back to 0 after each resume.
     */
    long segmentStartMillis = 0;
    long segmentEndMillis = 0;
    /**
     * Set when the pause button resumes: the total length of all pauses divided by 1000 with
     * integer division. Plotting subtracts accumulatedPauseMillis in seconds instead.
     */
    long pausedSeconds = 0;
    /**
     * Total paused time in uptime milliseconds. onProgressUpdate subtracts it, in seconds, from
     * elapsedSeconds so the plot has no gap for pauses. For example, pauses of 1500 and 2000 ms
     * add up to 3500, which moves later points back by 3.5 s.
     */
    long accumulatedPauseMillis = 0;
    /**
     * Taken from the default locale in onCreateView, which runs before any call to
     * loadPreferences, so csvSeparator is chosen from a set value.
     */
    char decimalSeparator;
    TextView xValueText; // textViews to display values
    TextView yValueText; // textViews to display values
    TextView zValueText;
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    /**
     * Latest sensor readings. updateDisplay overwrites them with offset-corrected values, and
     * onProgressUpdate plots those corrected values.
     */
    private float accelX = 0;
    private float accelY = 0;
    private float accelZ = 0;
    TextView totalGText;
    /**
     * Five-decimal strings of the corrected components, reused for each CSV row.
     */
    public String xText;
    public String yText;
    public String zText;
    String elapsedText;
    /**
     * Pending CSV text. Each sample adds five strings, time, x, y, z and total, and only the last
     * ends in a newline, so joining them in order gives whole rows.
     */
    ArrayList<String> csvBuffer = new ArrayList<>();
    private org.achartengine.model.XYSeries xSeries, totalSeries;
    /**
     * 0 while running, 1 while paused. The pause button increments it and turns the resulting 2
     * back into 0.
     */
    public int pauseState = 0;
    /**
     * 0 when idle, 1 while recording. 2 appears only inside the record button's handler, for the
     * stop press, which then sets it back to 0.
     */
    int recordState = 0;
    /**
     * Four-slot ring buffers of recent values for the moving average in onProgressUpdate, indexed
     * by historyIndex, which cycles 0, 1, 2, 3, 0.
     */
    float[] xHistory = new float[4];
    float[] yHistory = new float[4];
    float[] zHistory = new float[4];
    float[] magnitudeHistory = new float[4];
    int historyIndex = 0;
    public XYSeriesRenderer totalSeriesRenderer = new XYSeriesRenderer();
    boolean movingAverage;
    /**
     * Timer thread used only in normal and custom-rate modes. It calls updateDisplay on the UI
     * thread at a fixed period, and onResume and onStop interrupt it.
     */
    Thread sensorThread;
    protected Update updateTask;
    /**
     * From "customSample", default 1, and used as a rate: onResume sleeps 1000 / value
     * milliseconds between refreshes, so 4 gives 250 ms. A value of 0 makes the float quotient
     * infinite, and the int cast turns that into Integer.MAX_VALUE.
     */
    float customSamplePeriod;
    TextView maxRangeText;
    TextView totalGForceLabel;
    /**
     * Per-axis offsets from the "offsetxl", "offsetyl" and "offsetzl" preferences, read in
     * onResume and subtracted in updateDisplay.
     */
    float offsetX;
    float offsetY;
    float offsetZ;

    public GXLinearAccelerometer() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
    }

    /**
     * Stops the Update task and the sensor callbacks before swapping in
     * LinearAccelerationFragment, so neither keeps driving this fragment's views after the
     * replacement; the reset button calls this.
     */
    private void returnToLinearFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        Fragment newFragment = new LinearAccelerationFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newFragment);
        transaction.commit();
    }

    /**
     * Called on every record-button press and in onResume, so the separator and modes reflect the
     * current settings. Defaults: the fastest rate on, the other modes off, and a custom rate of
     * 1.
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            csvSeparator = ";";
        }
        if (decimalSeparator == '.') {
            csvSeparator = ",";
        }
        useClockTime = sharedPref.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPref.getBoolean("fastest", true);
        gameMode = sharedPref.getBoolean("game", false);
        boolean uiMode = sharedPref.getBoolean("ui", false);
        normalMode = sharedPref.getBoolean("normal", false);
        movingAverage = sharedPref.getBoolean("movingaverage", false);
        fftLinear = sharedPref.getBoolean("fftlinear", false);
        customSamplePeriod = sharedPref.getFloat("customSample", 1);
    }

    /**
     * Only shows a dialog when the permission is missing; OK asks the system for it with request
     * code 1. The method returns without waiting for the user, so the caller's permission check
     * that follows sees the state from before the answer.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle((getString(R.string.permission_required)));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    });
            builder.show();
        }
    }

    /**
     * Accuracy changes are ignored; only the values in onSensorChanged are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_linear_acceleration, container, false);
        BottomNavigationView bottomNavigationView = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // Returning false keeps the tapped item from showing as selected. Items other than vector
        // and multichart leave selectedFragment null, so no transaction is made.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.vector:
                                selectedFragment = new VectorLinearFragment();
                                break;
                            case R.id.multichart:
                                selectedFragment = new LinearAccelerometerMultipleGXYZ();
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
        Locale currentLocale = Locale.getDefault();
        // Must be set before loadPreferences runs, from the record button or onResume, because
        // that method chooses csvSeparator from it.
        decimalSeparator = (new DecimalFormatSymbols()).getDecimalSeparator();
        xValueText = rootView.findViewById(R.id.x_values);
        yValueText = rootView.findViewById(R.id.y_values);
        zValueText = rootView.findViewById(R.id.z_values);
        maxRangeText = rootView.findViewById(R.id.max_range_textView);
        totalGText = rootView.findViewById(R.id.valueg);
        totalGForceLabel = rootView.findViewById(R.id.total_g_force);
        totalGForceLabel.setText(getString(R.string.total_acceleration));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        creationTimeMillis = System.currentTimeMillis();
        // The four axis flags, each true by default, pick a fragment for the chosen combination.
        // The conditions exclude each other, so at most one replacement is committed. This
        // fragment stays only for total plus x alone, or for all four flags off, since neither
        // combination is listed. With the defaults the screen goes to GXYZLinearAccelerometer.
        boolean axisLG = sharedPref.getBoolean("axisLG", true);
        boolean axisLX = sharedPref.getBoolean("axisLX", true);
        boolean axisLY = sharedPref.getBoolean("axisLY", true);
        boolean axisLZ = sharedPref.getBoolean("axisLZ", true);
        if (axisLG & axisLX & axisLY & axisLZ) {
            Fragment newFragment = new GXYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (axisLG & axisLX & axisLY & !axisLZ) {
            Fragment newFragment = new GXYLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (axisLG & axisLX & !axisLY & axisLZ) {
            Fragment newFragment = new GXZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (axisLG & !axisLX & axisLY & axisLZ) {
            Fragment newFragment = new GYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (!axisLG & axisLX & !axisLY & !axisLZ) {
            Fragment newFragment = new XLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (!axisLG & !axisLX & axisLY & !axisLZ) {
            Fragment newFragment = new YLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!axisLG & !axisLX & !axisLY & axisLZ) {
            Fragment newFragment = new ZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!axisLG & axisLX & axisLY & axisLZ) {
            Fragment newFragment = new LinearAccelerationFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (!axisLG & axisLX & axisLY & !axisLZ) {
            Fragment newFragment = new XYLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (!axisLG & axisLX & !axisLY & axisLZ) {
            Fragment newFragment = new XZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (!axisLG & !axisLX & axisLY & axisLZ) {
            Fragment newFragment = new YZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (axisLG & !axisLX & axisLY & !axisLZ) {
            Fragment newFragment = new GYLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (axisLG & !axisLX & !axisLY & axisLZ) {
            Fragment newFragment = new GZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (axisLG & !axisLX & !axisLY & !axisLZ) {
            Fragment newFragment = new GLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        // Sensor part
        sensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        twoDecimalFormat.format(maxValue);
        maxRangeText.setTextColor(Color.WHITE);
        chartRenderer.W(true);
        final FloatingActionButton fab = (FloatingActionButton) rootView
                .findViewById(R.id.fab);
        final ImageButton button = (ImageButton) rootView
                .findViewById(R.id.imageButton);
        final ImageButton resetTime = (ImageButton) rootView
                .findViewById(R.id.restart_button);
        SystemClock.uptimeMillis();
        // Used later by the file-name dialog to store the chosen name under "fileName".
        final SharedPreferences prefso = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
        // Posted so the layout request runs from the UI thread's queue, after the button has been
        // attached and measured.
        fab.post(new Runnable() {
            public void run() {
                fab.requestLayout();
            }
        });
        // First press starts a recording, second press stops it. recordState advances only when
        // the write permission is held, so without it a press changes nothing but the prompt. Each
        // press reloads preferences, so the header uses the current csvSeparator.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File sdCardDir = new File(Environment
                            .getExternalStorageDirectory()
                            + "/PhysicsToolboxSuitePro/");
                    if (!sdCardDir.exists()) {
                        sdCardDir.mkdir();
                    }
                    recordState++;
                }
                loadPreferences();
                // Every recording writes to this one working path. FileWriter without the append
                // flag truncates it, so a new recording replaces a log that was not renamed.
                final File file = new File(
                        storageDir
                                + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (recordState == 1) {
                    Calendar mCal = Calendar.getInstance();
                    // The name comes from the current date and time; the space between the date
                    // and time parts is removed, so the default name has no whitespace.
                    fileName = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(mCal.getTime());
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(
                            getView(),
                            getString(R.string.data_recording_started),
                            Snackbar.LENGTH_SHORT).show();
                    recordStartMillis = System.currentTimeMillis();
                    try {
                        // The header row is "time,ax,ay,az,aT", or with ";" for comma locales. If
                        // opening the file fails, recordState goes back to 0, so the stop icon is
                        // not shown and the next press tries again.
                        logWriter = new BufferedWriter(
                                new FileWriter(
                                        storageDir
                                                + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));

                        logWriter.write("time" + csvSeparator + "ax"
                                + csvSeparator + "ay" + csvSeparator + "az"
                                + csvSeparator + "aT" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                    }
                }
                if (recordState == 1) {
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Stop: the rows still in csvBuffer, fewer than 100, are joined and written, then
                // the file is flushed and closed. The rest of this branch runs even when that
                // write fails.
                if (recordState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped,
                            Snackbar.LENGTH_SHORT).show();
                    try {
                        String csvBufferString = "";
                        Iterator<String> iter = csvBuffer.iterator();
                        while (iter.hasNext()) {
                            csvBufferString += iter.next();
                        }
                        logWriter.append(csvBufferString);
                        logWriter.flush();
                        logWriter.close();
                        csvBuffer.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // AlertDialog.show does not block, so everything after builder.show in this
                    // branch, including the state reset, runs before the user picks a name.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity()
                            .getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The EditText is new and empty, so defaultName is just the timestamp name.
                    String defaultName = text.getText().toString() + fileName;
                    text.setText("");
                    text.append(defaultName);
                    builder.setView(text);
                    // On OK the name is saved to preferences, the log is renamed, and the file is
                    // offered to other apps through a share chooser.
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    fileName = text.getText().toString();
                                    SharedPreferences.Editor editr = prefso.edit();
                                    editr.putString("fileName", fileName);
                                    editr.commit();
                                    // The log is renamed to "<name>.csv" in the same folder.
                                    // renameTo reports failure only through its return value;
                                    // the working file is then shared.
                                    File from = new File(storageDir + "/PhysicsToolboxSuitePro/", fileName + ".csv");
                                    if (!file.renameTo(from)) {
                                        System.out.println("File was not successfully renamed");
                                        // If the rename fails, the working file is shared instead
                                        // and fileName changes to match it, so the subject and the
                                        // snackbar name the file actually sent.
                                        from = file;
                                        fileName = "accelerometer_log";
                                    }

                                    // The content URI comes from the app's FileProvider authority,
                                    // and FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read
                                    // it without storage permission.
                                    Uri emailURI = FileProvider.getUriForFile(
                                            getContext(),
                                            "net.dallatix.physicstoolboxsuitepro.provider",
                                            from);
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName
                                            + ".csv");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                                            csvBuffer.toString());
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, emailURI);
                                    startActivity(Intent.createChooser(sendIntent,
                                            getString(R.string.share_file_using)));
                                    // The action does nothing itself; pressing it only dismisses
                                    // the indefinite snackbar.
                                    final View.OnClickListener undoListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    };
                                    Snackbar snack = Snackbar
                                            .make(getView(),
                                                    getString(R.string.file_saved)
                                                            + " /PhysicsToolboxSuitePro/"
                                                            + fileName + ".csv",
                                                    Snackbar.LENGTH_INDEFINITE)
                                            .setAction(
                                                    getString(R.string.dismiss),
                                                    undoListener);
                                    snack.show();

                                    // Hides the keyboard that this branch forced open when the
                                    // dialog appeared.
                                    InputMethodManager imm = (InputMethodManager) getActivity()
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(
                                            text.getWindowToken(), 0);
                                }
                            });

                    builder.show();
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity()
                            .getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(
                            InputMethodManager.SHOW_FORCED, 0);
                    // The reset makes the next press start a new recording. If the user stops
                    // while paused, the open pause interval is added to the total so the time axis
                    // stays continuous. For example, a pause that began at uptime 10000 and a stop
                    // at 12500 add 2500 ms.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    csvBuffer.clear();
                    if (pauseState == 1) {
                        accumulatedPauseMillis += SystemClock.uptimeMillis() - segmentStartMillis;
                    }
                    pauseState = 0;
                    button.setImageResource(R.drawable.pause);
                }
            }

        });
        // First press pauses and records the start time. Second press resumes and adds the pause
        // to the running total. While paused, updateDisplay writes no CSV rows and
        // onProgressUpdate adds no chart points.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pauseState++;
                if (pauseState == 1) {
                    button.setImageResource(R.drawable.play);
                    segmentStartMillis = SystemClock.uptimeMillis();
                    // start counting time in miliseconds
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused,
                                Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    button.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    // measure current time and subtract starting time to get
                    // total time of recording in milliseconds
                    segmentEndMillis = SystemClock.uptimeMillis();
                    // The new total is this pause plus all earlier ones. For example, an earlier
                    // total of 1500 ms and a pause from uptime 20000 to 22000 give 3500 ms and a
                    // pausedSeconds of 3.
                    long segmentMillis = segmentEndMillis - segmentStartMillis;
                    segmentMillis = segmentMillis + accumulatedPauseMillis;
                    // convert milliseconds in seconds to update time value
                    pausedSeconds = segmentMillis / 1000;
                    segmentStartMillis = 0;
                    segmentEndMillis = 0;
                    accumulatedPauseMillis = segmentMillis;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed,
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        resetTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnToLinearFragment();
            }

        });
        // Density buckets set the text sizes passed to the renderer: 14 for low and medium, 21 for
        // high, 28 for xhigh and for densities the switch does not list, 34 for xxhigh and 55 for
        // xxxhigh. Each bucket also passes its own four-number array.
        int textSize = 14;
        int screenDensity = getResources().getDisplayMetrics().densityDpi;
        switch (screenDensity) {
            case (DisplayMetrics.DENSITY_LOW): {
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(textSize);
                chartRenderer.U(textSize);
                chartRenderer.Y(textSize);
                chartRenderer.Z(textSize);
                break;
            }
            case (DisplayMetrics.DENSITY_MEDIUM): {
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(textSize);
                chartRenderer.U(textSize);
                chartRenderer.Y(textSize);
                chartRenderer.Z(textSize);
                break;
            }
            case (DisplayMetrics.DENSITY_HIGH): {
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;
            }
            case (DisplayMetrics.DENSITY_XHIGH): {
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                break;
            }
            case (DisplayMetrics.DENSITY_XXHIGH): {
                chartRenderer.a0(new int[]{20, 35, 40, 0});
                chartRenderer.j1(34);
                chartRenderer.U(34);
                chartRenderer.Y(34);
                chartRenderer.Z(34);
                break;
            }
            case (DisplayMetrics.DENSITY_XXXHIGH): {
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
            }
            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
        }
        // Densities strictly between xxhigh (480) and xxxhigh (640), such as 560 dpi, fall to the
        // switch's default of 28, and are moved up to the xxxhigh values here.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH
                && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            chartRenderer.a0(new int[]{20, 65, 105, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        }
        // This series is replaced further down before anything adds it to the dataset; the one
        // created there is what gets plotted.
        totalSeries = new org.achartengine.model.XYSeries(getString(R.string.acceleration_stand_alone));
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
        String title = getString(R.string.title_activity_accelerometer)
                + (dataset.e() + 1);
        new org.achartengine.model.XYSeries(
                title);

        // Series line colors
        xSeriesRenderer.f(Color.rgb(244, 67, 54));
        // The total series is drawn in white, after the red x series.
        totalSeriesRenderer.f(Color.WHITE);

        // Add the renderer to the dataset renderer
        chartRenderer.a(xSeriesRenderer);
        chartRenderer.a(totalSeriesRenderer);

        // The series are passed in the same order as their renderers above, x first and total
        // second, so each series is paired with its color.
        xSeries = new org.achartengine.model.XYSeries("x");
        totalSeries = new org.achartengine.model.XYSeries(getString(R.string.acceleration_stand_alone));
        dataset.b(xSeries);
        dataset.b(totalSeries);
        XYSeriesRenderer r = new XYSeriesRenderer();
        return rootView;
    }

    /**
     * The Update task always stops here. Sensor callbacks stay registered only while recording, so
     * rows keep arriving when the share chooser or another screen covers the fragment.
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
     * Unregistering and interrupting any earlier timer thread first stops listeners and threads
     * piling up across repeated resumes. A new Update task replaces any unfinished one, and the
     * preferences are read again before the sensor is registered at the chosen rate.
     */
    @Override
    public void onResume() {
        super.onResume();
        sensorManager.unregisterListener(this);
        if (sensorThread != null) {
            sensorThread.interrupt();
        }
        loadPreferences();

        if (updateTask != null
                && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask
                .execute(getActivity().getApplicationContext());
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
        boolean axisLG = sharedPref.getBoolean("axisLG", true);
        boolean axisLX = sharedPref.getBoolean("axisLX", true);
        boolean axisLY = sharedPref.getBoolean("axisLY", true);
        boolean axisLZ = sharedPref.getBoolean("axisLZ", true);
        boolean lineSmall = sharedPref.getBoolean("linesmall", false);
        boolean lineMedium = sharedPref.getBoolean("linemedium", false);
        boolean lineLarge = sharedPref.getBoolean("linelarge", false);
        boolean mode = sharedPref.getBoolean("screen_on", false);
        offsetX = sharedPref.getFloat("offsetxl", offsetX);
        offsetY = sharedPref.getFloat("offsetyl", offsetY);
        offsetZ = sharedPref.getFloat("offsetzl", offsetZ);
        boolean vectorLinear = sharedPref.getBoolean("vector_data_display_linear", false);
        // With the FFT preference set, this fragment is replaced, but the code below still runs.
        if (fftLinear) {
            Fragment newFragment = new FftLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        // The "screen_on" preference keeps the display awake while this window is shown; otherwise
        // the flag is cleared.
        if (mode) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // default line width
        xSeriesRenderer.u(3);
        totalSeriesRenderer.u(3);
        // Checked in order, so the last true flag sets the width: small gives 1, medium 3 and
        // large 5. With both small and large set, the width is 5; with none set it stays at 3.
        if (lineSmall) {
            // thin line
            xSeriesRenderer.u(1);
            totalSeriesRenderer.u(1);
        }
        if (lineMedium) {
            // medium line
            xSeriesRenderer.u(3);
            totalSeriesRenderer.u(3);
        }
        if (lineLarge) {
            xSeriesRenderer.u(5);
            totalSeriesRenderer.u(5);
        }
        // The same axis-based routing as in onCreateView, run again so a preference changed on
        // another screen takes effect on return.
        if (axisLG & axisLX & axisLY & axisLZ) {
            Fragment newFragment = new GXYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (axisLG & axisLX & axisLY & !axisLZ) {
            Fragment newFragment = new GXYLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (axisLG & axisLX & !axisLY & axisLZ) {
            Fragment newFragment = new GXZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (axisLG & !axisLX & axisLY & axisLZ) {
            Fragment newFragment = new GYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (!axisLG & axisLX & !axisLY & !axisLZ) {
            Fragment newFragment = new XLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (!axisLG & !axisLX & axisLY & !axisLZ) {
            Fragment newFragment = new YLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!axisLG & !axisLX & !axisLY & axisLZ) {
            Fragment newFragment = new ZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!axisLG & axisLX & axisLY & axisLZ) {
            Fragment newFragment = new LinearAccelerationFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (!axisLG & axisLX & axisLY & !axisLZ) {
            Fragment newFragment = new XYLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (!axisLG & axisLX & !axisLY & axisLZ) {
            Fragment newFragment = new XZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (!axisLG & !axisLX & axisLY & axisLZ) {
            Fragment newFragment = new YZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (axisLG & !axisLX & axisLY & !axisLZ) {
            Fragment newFragment = new GYLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if (axisLG & !axisLX & !axisLY & axisLZ) {
            Fragment newFragment = new GZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (axisLG & !axisLX & !axisLY & !axisLZ) {
            Fragment newFragment = new GLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        // The chart view is built once, on the first resume, when getView already exists. Later
        // resumes reuse it and its listeners.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset,

                    chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press is consumed only when it lands on a plotted point; otherwise it
                    // falls through.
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
            layout.addView(chartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (fastestMode || normalMode || gameMode) {
            if (fastestMode) {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            // Android reads 1000 here as a sampling period of 1000 microseconds. The thread
            // refreshes the display only once per 1000 ms sleep, so the text and CSV update about
            // once a second.
            if (normalMode) {
                sensorManager.registerListener(this, accelerometerSensor, 1000);
                sensorThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // An interrupt during the sleep throws InterruptedException and ends
                            // the loop. The loop also stops once the fragment has no activity.
                            while (!isInterrupted()) {
                                final int normalSamplePeriod = 1000;
                                Thread.sleep(normalSamplePeriod);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateDisplay();
                                        }
                                    });
                                } else {
                                    return;
                                }
                            }
                        } catch (InterruptedException e) {
                            System.out.println("missing activity");
                        }
                    }
                };
                sensorThread.start();
            }
        }
        if (gameMode) { // custom sampling frequency
            // The same number serves as the thread's sleep in milliseconds and as the sampling
            // period that registerListener reads in microseconds. A custom rate of 4 gives 250:
            // the display and CSV refresh every 250 ms.
            final int samplePeriod = ((int) (1000 / customSamplePeriod));
            sensorManager.registerListener(this, accelerometerSensor, samplePeriod);
            sensorThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!isInterrupted()) {
                            Thread.sleep(samplePeriod);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDisplay();
                                    }
                                });
                            } else {
                                return;
                            }
                        }
                    } catch (InterruptedException e) {
                        System.out.println("missing activity");
                    }

                }
            };
            sensorThread.start();
        } else { //  fastest mode
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Stores only the raw values. In the fastest mode, or when no mode is set, each event
     * refreshes the display at once; in normal or custom mode the timer thread does the refresh.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        accelX = event.values[0];
        accelY = event.values[1];
        accelZ = event.values[2];
        if (fastestMode || !(normalMode || gameMode)) {
            updateDisplay();
        }

    }

    /**
     * Ends the timer thread when the fragment is no longer visible; the Update task was already
     * cancelled in onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (sensorThread != null) {
            sensorThread.interrupt();
        }
    }

    /**
     * If the view is torn down mid-recording, the buffered rows are written and the file is
     * closed, so the samples are kept in the working log. No rename or share dialog appears in
     * that case.
     */
    @Override
    public void onDestroyView() {
        sensorManager.unregisterListener(this);
        if (recordState == 1) {
            try {
                for (String entry : csvBuffer) {
                    logWriter.append(entry);
                }
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordState = 0;
            csvBuffer.clear();
        }
        super.onDestroyView();
    }

    /**
     * Computes the corrected values and magnitude, refreshes the text views, and appends a CSV row
     * when recording and not paused. It runs on the UI thread, called either straight from
     * onSensorChanged or through runOnUiThread from the timer thread.
     */
    public void updateDisplay() {
        float xA = accelX;
        float yA = accelY;
        float zA = accelZ;

        // Both branches subtract the offset, since adding |offset| for a negative offset is the
        // same as subtracting it. An offset of -0.2 turns a reading of 1.0 into 1.2, and an offset
        // of 0.3 turns it into 0.7.
        if (offsetX > 0) {
            xA = accelX - offsetX;
        } else {
            xA = accelX + Math.abs(offsetX);
        }


        if (offsetY > 0) {
            yA = accelY - offsetY;
        } else {
            yA = accelY + Math.abs(offsetY);
        }


        if (offsetZ > 0) {
            zA = accelZ - offsetZ;
        } else {
            zA = accelZ + Math.abs(offsetZ);
        }
        // The corrected values replace the stored readings, and onProgressUpdate plots these
        // stored values.
        accelX = xA;
        accelY = yA;
        accelZ = zA;
        // The magnitude of the corrected vector: x = 3, y = 4, z = 0 gives 5, shown as " = 5.000".
        totalMagnitude = Math.sqrt(accelX * accelX + accelY * accelY
                + accelZ * accelZ);
        totalAccelerationText = magnitudeFormat.format(totalMagnitude);
        totalGText.setText(" = " + totalAccelerationText);
        xText = valueFormat.format(accelX);
        yText = valueFormat.format(accelY);
        zText = valueFormat.format(accelZ);

        if (recordState == 1 && pauseState == 0) {

            if (startTime >= 0) {
                // The elapsed time is wall-clock time since recording started, so a sample taken
                // 2500 ms in is written as 2.50000, possibly with a comma as the decimal mark.
                if (!useClockTime) {
                    double lastSampleMilliseconds = System.currentTimeMillis() - recordStartMillis;
                    lastSampleSeconds = lastSampleMilliseconds / 1000;
                    elapsedText = valueFormat.format(lastSampleSeconds);
                    csvBuffer.add(elapsedText + csvSeparator);
                    csvBuffer.add(xText + csvSeparator);
                    csvBuffer.add(yText + csvSeparator);
                    csvBuffer.add(zText + csvSeparator);
                    csvBuffer.add(totalAccelerationText + "\n");
                    sampleCount++;
                }
            }

            if (startTime >= 0) {
                if (useClockTime) {
                    // Time-of-day rows use colons throughout, including before the milliseconds,
                    // to match the "HH:mm:ss:SSS" pattern.
                    String currentClockTime = new SimpleDateFormat(
                            "HH:mm:ss:SSS").format(new Date());
                    csvBuffer.add(currentClockTime + csvSeparator);
                    csvBuffer.add(xText + csvSeparator);
                    csvBuffer.add(yText + csvSeparator);
                    csvBuffer.add(zText + csvSeparator);
                    csvBuffer.add(totalAccelerationText + "\n");
                    sampleCount++;
                }
            }
        }
        // Every 100 rows the buffer is joined and handed to the BufferedWriter, which keeps memory
        // bounded during long recordings; the data reaches the file when the writer flushes or
        // closes.
        if (sampleCount == 100) {
            String csvBufferString = "";
            Iterator<String> iter = csvBuffer.iterator();
            while (iter.hasNext()) {
                csvBufferString += iter.next();
            }
            try {
                logWriter.append(csvBufferString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            csvBuffer.clear();
        }

        // The on-screen components use two decimals, while the CSV keeps five.
        xValueText.setText("x: " + twoDecimalFormat.format(xA) + " ");
        yValueText.setText("y: " + twoDecimalFormat.format(yA) + " ");
        zValueText.setText("z: " + twoDecimalFormat.format(zA) + " ");
    }

    /**
     * Background timer for the chart. Each loop sleeps 100 ms, advances elapsedSeconds and
     * publishes progress, so onProgressUpdate runs on the UI thread about ten times a second.
     * elapsedSeconds is written on the background thread and read on the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {
            int counter = 0;
            while (true) {
                // An exception only prints its stack trace and the loop goes on. After
                // cancel(true), the interrupted sleep throws, the next sleep completes, and the
                // isCancelled check then ends the task.
                try {
                    Thread.sleep(100);
                    double xRangeMin = chartRenderer.s0();
                    double xRangeMax = chartRenderer.u0();
                    elapsedSeconds = elapsedSeconds + 0.1;
                    // Because && binds tighter than ||, this branch runs when either bound is a
                    // finite value rather than plus or minus Double.MAX_VALUE.
                    if (isCancelled()) {
                        return "COMPLETE!";
                    } else if (xRangeMin != Double.MAX_VALUE
                            && xRangeMin != -Double.MAX_VALUE
                            || xRangeMax != Double.MAX_VALUE
                            && xRangeMax != -Double.MAX_VALUE) {
                        double seriesMaxX = dataset
                                .d(0).l();
                        // rangeSpan is the current width of the x range, and xRange is seriesMaxX
                        // less that width. A range from 10 to 30 with seriesMaxX 45 gives a span
                        // of 20 and an xRange of 25, so the window keeps its width and ends at the
                        // newest time. While paused, these values are not passed.
                        double rangeSpan = Math.abs(xRangeMin - xRangeMax);
                        double xRange = seriesMaxX - rangeSpan;
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(seriesMaxX);
                            chartRenderer.q1(xRange);
                        }
                    }
                    publishProgress(counter);
                    counter++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Points are added only while running, so a pause leaves no samples. The pause total
            // subtracted from the time keeps the axis continuous: a pause at 8.5 s lasting 3.5 s
            // brings elapsedSeconds to 12.0, and 12.0 - 3.5 gives the next point at 8.5.
            if (pauseState != 1) {
                if (movingAverage) {
                    xHistory[historyIndex] = accelX;
                    yHistory[historyIndex] = accelY;
                    zHistory[historyIndex] = accelZ;
                    magnitudeHistory[historyIndex] = (float) totalMagnitude;
                    historyIndex++;
                    if (historyIndex == 4) historyIndex = 0;
                    // No averaged point is drawn until slot 3 holds a nonzero x, which happens on
                    // the fourth tick. An x of exactly 0 landing in that slot also holds points
                    // back until it is overwritten.
                    if (xHistory[3] != 0) {
                        // Mean of the last four ticks, e.g. 1, 2, 3, 4 gives 2.5. The total pause
                        // time is taken off the time axis.
                        xSeries.a(elapsedSeconds - (accumulatedPauseMillis / 1000.0), (xHistory[0] + xHistory[1] + xHistory[2] + xHistory[3]) / 4);
                        totalSeries.a(elapsedSeconds - (accumulatedPauseMillis / 1000.0), ((magnitudeHistory[0] + magnitudeHistory[1] + magnitudeHistory[2] + magnitudeHistory[3]) / 4));
                    }
                } else {
                    xSeries.a(elapsedSeconds - (accumulatedPauseMillis / 1000.0), accelX);
                    totalSeries.a(elapsedSeconds - (accumulatedPauseMillis / 1000.0), totalMagnitude);
                }
            }
            // Until the newest time reaches 24 s, xRange is below 3.0 and the start of the window
            // is tied 21 s behind it. For example, seriesMaxX 10 gives an xRange of -11. Beyond
            // that point, the values the background loop passes take over.
            double seriesMaxX = dataset.d(0).l();
            double xRange = seriesMaxX - 21;
            if (xRange < 3.0) {
                double adjustedXRange = xRange;
                chartRenderer.q1(adjustedXRange);
                chartRenderer.o1(seriesMaxX);
            }
            // chartView stays null until onResume builds it, and this check keeps a tick from
            // reaching it before then.
            if (chartView != null) {
                if (pauseState != 1) {
                    chartView.c();
                }
            }
        }
    }
}
