package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The fragment is its own SensorEventListener, so the same instance is passed to registerListener
 * and unregisterListener; the lint suppression covers the SimpleDateFormat objects built from a
 * pattern without an explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public class GXZLinearAccelerometer extends Fragment implements SensorEventListener {

    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Taken from the default locale in onCreateView; loadPreferences reads it to choose the CSV
     * field separator, so it must be set before loadPreferences runs, which happens only in the
     * record button handler and onResume.
     */
    char decimalSeparator;
    /**
     * Elapsed seconds since the recording started, formatted with three decimals, e.g. 1234 ms
     * becomes "1.234"; written as the first CSV column unless useLocalTime is set.
     */
    String timeText;
    /**
     * Five-decimal copies of the corrected axis values, refreshed on every sensor event and
     * written as the ax, ay and az CSV columns.
     */
    public String accelXText;
    public String accelYText;
    public String accelZText;
    /**
     * When true the first CSV column holds the time of day instead of elapsed seconds; read from
     * the "checkboxPrefLocal" preference.
     */
    boolean useLocalTime;
    /**
     * Current background ticker; a new one is created on each onResume after the previous one has
     * been cancelled.
     */
    protected Update updateTask;
    /**
     * Holds the x, z and magnitude series, passed to it in that order in onCreateView; the Update
     * task reads index 0 of it when positioning the chart.
     */
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    /**
     * Magnitude series; it is reassigned several times in onCreateView and the last instance is
     * the one passed to the dataset.
     */
    private XYSeries seriesG;
    private GraphicalView chartView;
    /**
     * Compared with zero before each CSV row is buffered; at its default of 0 the comparison
     * passes.
     */
    double threshold;
    InputMethodManager inputMethodManager;
    /**
     * Uptime in milliseconds at which the current pause began; 0 while the chart is running.
     */
    long segmentStartMillis = 0;
    long segmentEndMillis = 0;
    /**
     * Whole seconds of total pause time, subtracted from chartTime for every plotted point;
     * integer division drops the remainder, e.g. 3500 ms gives 3.
     */
    long pausedSeconds = 0;
    /**
     * Running sum of all pause intervals in milliseconds; it is only ever added to, so a later
     * recording still carries the pauses of earlier ones.
     */
    long pausedMillis = 0;
    /**
     * Two decimals for the on-screen values; the magnitude string it produces also becomes the aT
     * CSV column, so that column has fewer decimals than ax, ay and az.
     */
    DecimalFormat totalFormat = new DecimalFormat("0.00");
    /**
     * Sensor values with the stored offsets removed; written by onSensorChanged and read by
     * onProgressUpdate, both on the main thread.
     */
    private float calibratedX = 0;
    private float calibratedY = 0;
    private float calibratedZ = 0;
    private String totalGText;
    /**
     * Pending CSV text, five strings per sample: time, ax, ay and az each with a trailing
     * separator, then aT with a newline. It is concatenated and written when sampleCount reaches
     * 100, on stop, and in closeLog.
     */
    ArrayList<String> logBuffer = new ArrayList<>();
    /**
     * 0 while running and 1 while paused; the pause button briefly makes it 2 before folding it
     * back to 0. The Update task, onProgressUpdate and onSensorChanged all read it.
     */
    public int pauseState = 0;
    /**
     * 0 idle, 1 recording; the record button makes it 2 only inside the same click, as the signal
     * to stop, and then sets it back to 0.
     */
    int recordingState = 0;
    /**
     * Four-slot rings for the moving average; historyIndex is the next slot to write and wraps
     * from 3 back to 0.
     */
    float[] xHistory = new float[4];
    float[] yHistory = new float[4];
    float[] zHistory = new float[4];
    int historyIndex = 0;
    private SensorManager sensorManager;
    /**
     * Per-axis offsets loaded in onResume from "offsetxl", "offsetyl" and "offsetzl";
     * onSensorChanged removes them from each raw reading.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Chart clock in seconds, raised by 0.1 per tick on the background thread and read on the UI
     * thread when plotting; repeated addition of 0.1 is not exact in binary floating point, so
     * after 50 ticks it is close to, not exactly, 5.0.
     */
    double chartTime;
    public XYSeriesRenderer totalRenderer = new XYSeriesRenderer();
    /**
     * When loadPreferences sets it, onResume hands the content frame to FftLinearFragment.
     */
    boolean fftEnabled = false;
    TextView xValueView;
    TextView yValueView;
    TextView zValueView;
    TextView totalGForceView;
    TextView totalGView;
    /**
     * Wall-clock time at which the recording started; elapsedSeconds is measured from it, and
     * pauses do not move it forward.
     */
    double recordingStartMillis = 0;
    double elapsedSeconds = 0;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    /**
     * CSV field separator: "," by default and ";" when the locale's decimal separator is a comma.
     */
    String separator = ",";
    /**
     * Euclidean length of the three corrected axes from the latest event; plotted as the third
     * series and shown as the total.
     */
    double totalAcceleration = 0;
    /**
     * Open only between starting and stopping a recording; closed by the stop branch of the record
     * button or by closeLog.
     */
    private BufferedWriter logWriter;

    /**
     * shortFormat is used for elapsed seconds and longFormat for the axis values in the CSV; both
     * take the default locale's symbols, which is why the field separator depends on
     * decimalSeparator.
     */
    DecimalFormat shortFormat = new DecimalFormat("0.000");
    DecimalFormat longFormat = new DecimalFormat("0.00000");
    /**
     * Samples buffered since the last write; reaching 100 triggers an append. closeLog resets it
     * but the record button's stop branch does not, so if a stop leaves it at 40, the next
     * recording appends its first block after 60 rows.
     */
    private int sampleCount = 0;

    /**
     * Base directory of the "PhysicsToolboxSuitePro" folder that holds the log.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Timestamp offered as the name on stop, then the name the user typed, or "accelerometer_log"
     * when the rename fails.
     */
    private String fileName = "";

    /**
     * Reads the sampling-rate, moving-average, time-column and FFT switches, and picks the CSV
     * separator from decimalSeparator. A comma decimal gives ";" so values like 1,23456 stay in
     * one column, and a period gives ",". Any other decimal separator keeps the previous
     * separator. The rate flags take effect only when onResume registers the sensor.
     */
    private void loadPreferences(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTime = sp.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = sp.getBoolean("fastest", false);
        gameEnabled = sp.getBoolean("game", false);
        uiEnabled = sp.getBoolean("ui", false);
        normalEnabled = sp.getBoolean("normal", false);
        movingAverage = sp.getBoolean("movingaverage", false);
        fftEnabled = sp.getBoolean("fftlinear", false);
    }

    /**
     * Stops the ticker and the sensor, writes out any open recording through closeLog, then
     * replaces this fragment with the main linear acceleration fragment.
     */
    private void returnToMainFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        closeLog();
        Fragment fragment = new LinearAccelerationFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Writes the remaining buffered rows, flushes and closes the writer, then clears the buffer
     * and returns both counters to idle. It does nothing unless a recording is in progress with an
     * open writer, so it can be called on any exit path. An IOException is logged and the state is
     * still reset, so the unwritten rows are dropped.
     */
    private void closeLog() {
        if (recordingState != 1 || logWriter == null) {
            return;
        }
        String logMessage = "";
        for (String row : logBuffer) {
            logMessage = logMessage + row;
        }
        try {
            logWriter.append(logMessage);
            logWriter.flush();
            logWriter.close();
        }
        catch (IOException e) {
            Log.e("One", "Could not write file " + e.getMessage());
        }
        logBuffer.clear();
        sampleCount = 0;
        recordingState = 0;
    }

    /**
     * Shows an explanation dialog and requests WRITE_EXTERNAL_STORAGE with request code 1, but
     * only when the permission is not yet granted. It returns at once without waiting for the
     * answer, so the record button's check right after it fails on the tap that raised the
     * request, and the user must tap again after granting.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder permissionWindow =
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            permissionWindow.setTitle(getString(R.string.permission_required));
            permissionWindow.setMessage(R.string.write_file_permission);
            permissionWindow.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            permissionWindow.show();
        }
    }

    /**
     * Sampling-rate switches from preferences; with none set onResume uses the fastest rate,
     * otherwise it makes one registerListener call for each switch that is on.
     */
    private boolean fastestEnabled;
    private boolean normalEnabled;
    private boolean uiEnabled;
    private boolean gameEnabled;

    /**
     * Timer whose doInBackground sleeps 100 ms per tick on a background thread and publishes
     * progress; onProgressUpdate then reads the sensor fields on the UI thread and extends the
     * chart. It runs until cancelled.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        // Advances the chart clock every 100 ms and keeps the x-axis scrolled to the newest data.
        @Override
        protected String doInBackground(Context... params) {

            // Tick counter handed to publishProgress.
            int i = 0;
            // The isCancelled check is the only exit, so the task runs until it is cancelled.
            while (true) {
                try {
                    // cancel(true) interrupts this sleep; the InterruptedException is caught below
                    // and the loop runs once more, returning at the isCancelled check after the
                    // next sleep.
                    Thread.sleep(100);
                    double ymax = chartRenderer.s0();
                    double ymin = chartRenderer.u0();
                    // Raised before the cancellation check, so a cancelled task can still add one
                    // last 0.1 s.
                    chartTime = chartTime + 0.1;
                    if (isCancelled()){
                        return "COMPLETE!";
                    }
                    // Runs only when at least one of the values returned by s0 and u0 differs from
                    // both +Double.MAX_VALUE and -Double.MAX_VALUE; otherwise only progress is
                    // published.
                    if ((ymax != Double.MAX_VALUE && ymax != -(Double.MAX_VALUE)) ||
                            (ymin != Double.MAX_VALUE && ymin != -(Double.MAX_VALUE))){
                        double maxYValue = dataset.d(0).l();
                        // Example: a value of 12.3 read from dataset.d(0).l() with bounds 10 and 0
                        // gives 12.3 - 10 = 2.3.
                        double scroll = maxYValue - Math.abs(ymax - ymin);
                        // While paused only the flags passed to l1 differ, and o1 and q1 are not
                        // called, so the values they last received stay in place.
                        if (pauseState == 1){
                            chartRenderer.l1(true, true);
                        }
                        else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxYValue);
                            chartRenderer.q1(scroll);
                        }
                    }
                    // Delivers the tick to onProgressUpdate on the UI thread.
                    publishProgress(new Integer[] {i++});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Adds the latest values (optionally a 4-sample moving average) to the chart and redraws it.
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Points are added only while not paused. Their x value is chartTime minus the whole
            // paused seconds, e.g. 12.3 - 3 = 9.3 after a 3.5 s pause, so the curve picks up close
            // to where it stopped instead of leaving a gap.
            super.onProgressUpdate(values);
            if (pauseState != 1) {
                // Moving average over the last four ticks: xHistory receives the x value, yHistory
                // receives the z value and zHistory the magnitude, so each ring feeds the series
                // in the same position below.
                if (movingAverage) {
                    xHistory[historyIndex] = calibratedX;
                    yHistory[historyIndex] = calibratedZ;
                    zHistory[historyIndex] = (float) totalAcceleration;
                    historyIndex++;
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }
                    // Nothing is plotted until slot 3 has been written, so the first three ticks
                    // of the fragment's life give no points; after that the test fails only while
                    // slot 3 holds exactly 0.
                    if (xHistory[3] != 0) {
                        // Example: x samples 0.2, 0.4, 0.6 and 0.8 average to 0.5; the float sum
                        // is divided by the int 4 in float arithmetic.
                        seriesX.a(chartTime - pausedSeconds, ((xHistory[0] + xHistory[1] + xHistory[2] + xHistory[3])/4));
                        seriesZ.a(chartTime - pausedSeconds, ((yHistory[0] + yHistory[1] + yHistory[2] + yHistory[3])/4));
                        seriesG.a(chartTime - pausedSeconds, (zHistory[0] + zHistory[1] + zHistory[2] + zHistory[3])/4);
                    }
                }
                else {
                    // Without averaging, each tick plots the values of the most recent sensor
                    // event, so at fast sampling rates the events between ticks do not reach the
                    // chart.
                    seriesX.a(chartTime - pausedSeconds, calibratedX);
                    seriesZ.a(chartTime - pausedSeconds, calibratedZ);
                    seriesG.a(chartTime - pausedSeconds, totalAcceleration);
                }
            }

            // scroll is maxYValue minus 21, and the block runs when that is below 3, i.e. when
            // maxYValue is below 24; e.g. 10 gives -11 and both q1 and o1 are called. At 24 or
            // more this block does nothing.
            double maxYValue = dataset.d(0).l();
            double scroll = maxYValue - 21;
            if (scroll < 3) {
                chartRenderer.q1(scroll);
                chartRenderer.o1(maxYValue);
            }
            // c() is called only once onResume has created chartView and only while not paused.
            if (chartView != null) {
                if (pauseState != 1) {
                    chartView.c();
                }
            }
        }
    }

    private XYSeries seriesX;
    private XYSeries seriesZ;

    private boolean movingAverage;

    /**
     * Inflates the layout, wires the bottom navigation and the three buttons, and sets up the
     * renderer and series; the chart view and the sensor registration come later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);


        BottomNavigationView mBottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
        // Picking graph keeps this fragment, while multichart and vector replace it; returning
        // false leaves the navigation's selected item unchanged.
        mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                Fragment fragment = null;
                switch (id) {
                    case R.id.graph:
                        break;
                    case R.id.multichart:
                        fragment = new LinearAccelerometerMultipleGXYZ();
                        break;
                    case R.id.vector:
                        fragment = new VectorLinearFragment();
                        break;
                }
                if (fragment != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
                return false;
            }
        });

        // onSensorChanged writes to these views on every event, so they must be found here, before
        // onResume registers the sensor.
        totalGForceView = (TextView) view.findViewById(R.id.total_g_force);
        totalGForceView.setText(getString(R.string.total_acceleration));
        xValueView = (TextView) view.findViewById(R.id.x_values);
        yValueView = (TextView) view.findViewById(R.id.y_values);
        zValueView = (TextView) view.findViewById(R.id.z_values);
        TextView accuracyView = (TextView) view.findViewById(R.id.max_range_textView);
        totalGView = (TextView) view.findViewById(R.id.valueg);

        // Axis switches, all on by default.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isItOnG = sharedPrefs.getBoolean("axisLG", true);
        boolean isItOnX = sharedPrefs.getBoolean("axisLX", true);
        boolean isItOnY = sharedPrefs.getBoolean("axisLY", true);
        boolean isItOnZ = sharedPrefs.getBoolean("axisLZ", true);

        // Each block matches one combination of the four switches, so at most one replacement is
        // committed. Fourteen of the sixteen combinations hand the frame to another fragment; this
        // one stays only with total, x and z on and y off, or with all four off. commit only
        // schedules the replacement, so the rest of this method still runs.
        if (isItOnG){
            if (isItOnX) {
                if (isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new GXYZLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (isItOnX) {
                if (isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new GXYLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (!isItOnX) {
                if (isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new GYZLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (isItOnX) {
                if (!isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new GXLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (isItOnX) {
                if (!isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new XLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (!isItOnX) {
                if (isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new YLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (!isItOnX) {
                if (!isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new ZLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (isItOnX) {
                if (isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new LinearAccelerationFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (isItOnX) {
                if (isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new XYLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (isItOnX) {
                if (!isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new XZLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (!isItOnX) {
                if (isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new YZLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (!isItOnX) {
                if (isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new GYLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (!isItOnX) {
                if (!isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new GZLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (!isItOnX) {
                if (!isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new GLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        // Assigned here because onResume, onPause and onDetach all call it without a null check.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        chartRenderer.W(true);
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton pauseButton = (ImageButton) view.findViewById(R.id.imageButton);
        ImageButton returnButton = (ImageButton) view.findViewById(R.id.restart_button);
        long now = SystemClock.uptimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Locale.getDefault();
        // Separator of the default format locale; loadPreferences turns it into the CSV field
        // separator.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

        // Posted so that requestLayout runs later on the UI thread, after the button has been
        // attached.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        //floating action button
        fab.setOnClickListener(new View.OnClickListener() {
            // Each tap raises recordingState by one, but only if storage permission is already
            // granted: 0 to 1 starts a recording and 1 to 2 stops it. Without permission the
            // counter does not move, so a tap while idle does nothing beyond the permission
            // prompt.
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    // If the folder cannot be created, the FileWriter below throws and the start
                    // is undone.
                    File dir = new File(Environment.getExternalStorageDirectory() + "/" + "PhysicsToolboxSuitePro" + "/");
                    if (!dir.exists()) { dir.mkdir(); }
                    recordingState++;
                }

                // Called before the header is written so that separator is settled for this
                // recording.
                loadPreferences();

                // Fixed path of the working log; on stop it is renamed to the chosen name.
                final File file = new File(storageDir  + "/" + "PhysicsToolboxSuitePro" + "/" + "accelerometer_log.csv");

                if (recordingState == 1) {
                    Calendar c = Calendar.getInstance();
                    // Suggested name from the current time with the pattern's single space
                    // removed, so it holds no whitespace.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = df.format(c.getTime());
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                            .show();
                    // Wall-clock baseline for the elapsed-time column.
                    recordingStartMillis = System.currentTimeMillis();
                    try {
                        // FileWriter without the append flag truncates an existing
                        // accelerometer_log.csv, so each recording starts a fresh working file.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/"
                                + "PhysicsToolboxSuitePro" + "/" + "accelerometer_log.csv"));
                    /*This is the title row of the CSV file*/
                        logWriter.write("time" + separator + "ax" + separator + "ay" + separator + "az" + separator + "aT" + "\n");
                    }
                    catch (final IOException e) {
                        // If the file cannot be opened the state returns to idle and the icon
                        // stays as it was, so the next tap tries again.
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }
                    // The button now shows stop; the next permitted tap reaches the stop branch.
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Reached in the same click that raised the counter from 1 to 2.
                if (recordingState == 2){
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT)
                            .show();
                    try {
                        // Writes the rows buffered since the last 100-sample write before closing.
                        String logMessage = "";
                        for (String row : logBuffer) {
                            logMessage = logMessage + row;
                        }
                        logWriter.append(logMessage);
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
                        recordingState = 0;
                    }
                    catch (final IOException e) {
                        // On failure the writer is still closed, and the method goes on to ask for
                        // a name and reset state as after a successful stop.
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    // The dialog only collects the name; the rename and the share happen in its OK
                    // handler, after this click handler has already reset the recording state
                    // below.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is empty, so today is just the timestamp in fileName.
                    String today = text.getText().toString() + fileName;
                    text.setText("");
                    text.append(today);
                    dialog.setView(text);
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed name is stored under "fileName" in preferences and, with
                            // ".csv" added, names the target file.
                            fileName = text.getText().toString();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File newFile = new File(storageDir + "/" + "PhysicsToolboxSuitePro" + "/"
                                    + fileName + ".csv");
                            // renameTo returns false on failure; the working accelerometer_log.csv
                            // is then shared under the name "accelerometer_log".
                            boolean success = file.renameTo(newFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newFile = file;
                                fileName = "accelerometer_log";
                            }
                            // The authority string must match the FileProvider declared for the
                            // app, or getUriForFile throws.
                            Uri shareFile = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // Lets the app picked in the chooser read the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, shareFile);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));
                            // The action does nothing itself; tapping a Snackbar action also
                            // dismisses the Snackbar, which an indefinite one needs.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved)
                                    + " " + "/" + "PhysicsToolboxSuitePro" + "/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                    .show();
                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        }
                    });

                    dialog.show();
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which the
                    // OK handler does.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            0);
                    // These run right after the dialog is shown, not after OK, so the fragment is
                    // idle again while the name is still being typed.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    logBuffer.clear();
                    // Stopping while paused closes the open pause interval; e.g. a pause begun at
                    // uptime 20000 ms and stopped at 25000 ms, with 1000 ms already counted, gives
                    // 6000 ms, so pausedSeconds becomes 6. The chart then runs again.
                    if (pauseState == 1) {
                        pausedMillis = SystemClock.uptimeMillis() - segmentStartMillis + pausedMillis;
                        pausedSeconds = pausedMillis/1000;
                    }
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });

        //pause/play button
        pauseButton.setOnClickListener(new View.OnClickListener() {
            // Each tap raises pauseState: 0 to 1 pauses and notes the start time, and 1 to 2
            // resumes, adds the interval to pausedMillis and sets the counter back to 0. The
            // sensor keeps running, so the text keeps updating while charting and CSV rows stop.
            @Override
            public void onClick(View view) {
                pauseState++;
                if (pauseState == 1) { pauseButton.setImageResource(R.drawable.play);
                    segmentStartMillis = SystemClock.uptimeMillis();
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
                if (pauseState == 2) { pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    segmentEndMillis = SystemClock.uptimeMillis();
                    // Example: pause at 10000 ms uptime and resume at 13500 ms with nothing paused
                    // before: pausedMillis becomes 3500 and pausedSeconds 3.
                    pausedMillis = segmentEndMillis - segmentStartMillis + pausedMillis;
                    pausedSeconds = pausedMillis/1000;
                    // Zeroed so segmentStartMillis is nonzero only while paused.
                    segmentStartMillis = 0;
                    segmentEndMillis = 0;
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });

        //return to the linear acceleration fragment
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also writes out an active recording through closeLog.
                returnToMainFragment();
            }
        });

        // Chooses per-density numeric arguments for a0, j1, U, Y and Z, plus a series title; low
        // and medium densities use the same values.
        int myDensity = getResources().getDisplayMetrics().densityDpi;
        switch(myDensity){
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[] {20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                seriesG = new XYSeries("G-Force");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[] {20, 35, 40, 0});
                chartRenderer.j1(34);
                chartRenderer.U(34);
                chartRenderer.Y(34);
                chartRenderer.Z(34);
                seriesG = new XYSeries("G-Force");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[] {20, 30, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                seriesG = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[] {20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                seriesG = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[] {20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                seriesG = new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[] {20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                seriesG = new XYSeries("GF");
                break;
            default:
                chartRenderer.a0(new int[] {20, 35, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                seriesG = new XYSeries("G-Force");
        }

        // Densities strictly between 480 and 640, such as 560 dpi, match no case above and take
        // the default values; this block gives them the same values as 640 dpi.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640){
            chartRenderer.a0(new int[] {20, 65, 105, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        }
        seriesG = new XYSeries(getString(R.string.acceleration_stand_alone));

        // set some properties on the main renderer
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

        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        XYSeries series = new XYSeries(seriesTitle);
        // The three renderers get distinct colours and are kept in the same x, z, magnitude order
        // as the series passed to dataset.b below.
        xRenderer.f(Color.rgb(244, 67, 54));
        zRenderer.f(Color.rgb(33, 150, 243));
        totalRenderer.f(Color.WHITE);

        chartRenderer.a(xRenderer);
        chartRenderer.a(zRenderer);
        chartRenderer.a(totalRenderer);

        // These are the instances that onProgressUpdate extends.
        seriesX = new XYSeries("x");
        seriesZ = new XYSeries("z");
        seriesG = new XYSeries(getString(R.string.acceleration_stand_alone));

        dataset.b(seriesX);
        dataset.b(seriesZ);
        dataset.b(seriesG);

        XYSeriesRenderer renderer = new XYSeriesRenderer();

        return view;

    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // Got a sensor event; use it to set the text of the UI.
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Both branches of each offset test compute reading minus offset: a positive offset is
        // subtracted, and a negative one is added as its absolute value, e.g. a reading of 1.0
        // with offset -0.2 gives 1.2. An offset of 0 leaves the reading unchanged.
        calibratedX = event.values[0];
        calibratedY = event.values[1];
        calibratedZ = event.values[2];
        if (offsetX > 0) {
            calibratedX = calibratedX - offsetX;
        }
        else {
            calibratedX = calibratedX + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            calibratedY = calibratedY - offsetY;
        }
        else {
            calibratedY = calibratedY + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            calibratedZ = calibratedZ - offsetZ;
        }
        else {
            calibratedZ = calibratedZ + Math.abs(offsetZ);
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Example: corrected values 3, 4 and 0 give a magnitude of 5, shown as " = 5.00".
        totalAcceleration = Math.sqrt((calibratedX * calibratedX)
                + (calibratedY * calibratedY)
                + (calibratedZ * calibratedZ));

        totalGText = totalFormat.format(totalAcceleration);
        totalGView.setText(" = " + totalGText);
        String gX = totalFormat.format(calibratedX);
        String gY = totalFormat.format(calibratedY);
        String gZ = totalFormat.format(calibratedZ);
        // The CSV gets five decimals per axis and the display two.
        accelXText = longFormat.format(calibratedX);
        accelYText = longFormat.format(calibratedY);
        accelZText = longFormat.format(calibratedZ);

        // With threshold at 0 the test reduces to recording and not paused. Elapsed time uses the
        // wall clock from recordingStartMillis, so time spent paused still counts: the first row
        // after a 3 s pause is about 3 s later than the row before it.
        if (recordingState == 1 && pauseState == 0 && threshold >= 0 && useLocalTime == false) {
            elapsedSeconds = (System.currentTimeMillis() - recordingStartMillis)/1000.0;
            timeText = shortFormat.format(elapsedSeconds);
            logBuffer.add(timeText + separator);
            logBuffer.add(accelXText + separator);
            logBuffer.add(accelYText + separator);
            logBuffer.add(accelZText + separator);
            logBuffer.add(totalGText + "\n");
            sampleCount++;
        }

        if (recordingState == 1 && pauseState == 0 && threshold >= 0 && useLocalTime == true){
            // Time of day with the milliseconds after a colon; the format object is built anew for
            // each event.
            String localTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            logBuffer.add(localTime + separator);
            logBuffer.add(accelXText + separator);
            logBuffer.add(accelYText + separator);
            logBuffer.add(accelZText + separator);
            logBuffer.add(totalGText + "\n");
            sampleCount++;
        }

        // Flush buffered rows to the log file every 100 samples.
        if (sampleCount == 100) {
            // The count can reach 100 only while a recording has an open writer. append goes into
            // the BufferedWriter and reaches the file when its buffer fills or at flush and close.
            // On an IOException the rows are still cleared and so are lost.
            String logMessage = "";
            for (String row : logBuffer) {
                logMessage = logMessage + row;
            }
            try {
                logWriter.append(logMessage);
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
            sampleCount = 0;
            logBuffer.clear();
        }

        // The axis text uses the two-decimal values.
        xValueView.setText("x: " + gX + " ");
        yValueView.setText("y: " + gY + " ");
        zValueView.setText("z: " + gZ + "       ");

    }

    /**
     * Unregisters first so that the registration at the end does not add to one that onPause left
     * in place during a recording, then reloads the preferences that the sampling rate and the FFT
     * switch below depend on.
     */
    @Override
    public void onResume() {
        super.onResume();
        sensorManager.unregisterListener(this);
        loadPreferences();
        // Cancels any unfinished ticker so that only one task advances chartTime; with AsyncTask's
        // default serial executor the new task starts once the cancelled one has left its loop.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED){
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean isItOnG = sp.getBoolean("axisLG", true);
        boolean isItOnX = sp.getBoolean("axisLX", true);
        boolean isItOnY = sp.getBoolean("axisLY", true);
        boolean isItOnZ = sp.getBoolean("axisLZ", true);
        boolean smallLine = sp.getBoolean("linesmall", false);
        boolean mediumLine = sp.getBoolean("linemedium", false);
        boolean largeLine = sp.getBoolean("linelarge", false);
        boolean sleepChoice = sp.getBoolean("screen_on", false);
        // Each offset defaults to the field's current value, which starts at 0.
        offsetX = sp.getFloat("offsetxl", offsetX);
        offsetY = sp.getFloat("offsetyl", offsetY);
        offsetZ = sp.getFloat("offsetzl", offsetZ);
        boolean vectorBoolean = sp.getBoolean("vector_data_display_linear", false);

        // The replacement is committed, but the rest of onResume still runs, including registering
        // the sensor for this fragment.
        if (fftEnabled) {
            Fragment fragment = new FftLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // keep the screen lit if requested
        if (sleepChoice) { getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        else { getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

        // The value passed to u starts at 3, and the switches are checked small, medium, large, so
        // if several are on the last one wins, e.g. small and large together give 5.
        xRenderer.u(3);
        zRenderer.u(3);
        totalRenderer.u(3);
        if (smallLine) {
            xRenderer.u(1);
            zRenderer.u(1);
            totalRenderer.u(1);
        }
        if (mediumLine) {
            xRenderer.u(3);
            zRenderer.u(3);
            totalRenderer.u(3);
        }
        if (largeLine) {
            xRenderer.u(5);
            zRenderer.u(5);
            totalRenderer.u(5);
        }
        // The same fourteen combinations as in onCreateView hand the frame to another fragment, so
        // a change to the axis switches takes effect when this fragment resumes.
        if (isItOnG){
            if (isItOnX) {
                if (isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new GXYZLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (isItOnX) {
                if (isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new GXYLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (!isItOnX) {
                if (isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new GYZLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (isItOnX) {
                if (!isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new GXLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (isItOnX) {
                if (!isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new XLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (!isItOnX) {
                if (isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new YLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (!isItOnX) {
                if (!isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new ZLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (isItOnX) {
                if (isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new LinearAccelerationFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (isItOnX) {
                if (isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new XYLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (isItOnX) {
                if (!isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new XZLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (!isItOnG){
            if (!isItOnX) {
                if (isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new YZLinearFragment();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (!isItOnX) {
                if (isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new GYLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (!isItOnX) {
                if (!isItOnY) {
                    if (isItOnZ) {
                        Fragment fragment = new GZLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }

        if (isItOnG){
            if (!isItOnX) {
                if (!isItOnY) {
                    if (!isItOnZ) {
                        Fragment fragment = new GLinearAccelerometer();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.content_frame, fragment);
                        transaction.commit();
                    }
                }
            }
        }



        // Built once, on the first resume, because getView is available only after onCreateView;
        // later resumes reuse it.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            // Returns true, consuming the long press, only when getCurrentSeriesAndPoint reports a
            // point under the touch.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.b(new ZoomListener() {
                                   @Override
                                   public void zoomApplied(ZoomEvent e) { e.a(); }

                                   @Override
                                   public void zoomReset() {

                                     }
                               }, true, true);

            chartView.a(new PanListener(){

                @Override
                public void panApplied() {

                }
            });

            // Fills the LinearLayout with id chart.
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Register the linear acceleration sensor at the chosen sampling rate (fastest by default).
        if (!fastestEnabled && !normalEnabled && !uiEnabled && !gameEnabled){
            // With no rate switch on the fastest rate is used; otherwise registerListener is
            // called once for each switch that is on, in the order fastest, game, ui, normal.
            sensorManager.registerListener(this, sensorManager
                            .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            if (fastestEnabled){
                sensorManager.registerListener(this, sensorManager
                                .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_FASTEST);
            }

            if (gameEnabled){
                sensorManager.registerListener(this, sensorManager
                                .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_GAME);
            }

            if (uiEnabled){
                sensorManager.registerListener(this, sensorManager
                                .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_UI);
            }

            if (normalEnabled){
                sensorManager.registerListener(this, sensorManager
                                .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onPause() {
        // Stop listening unless a recording is running.
        updateTask.cancel(true);
        // The ticker is always cancelled, so the chart stops advancing while the fragment is
        // paused, but during a recording the sensor stays registered and rows keep being buffered
        // and appended every 100 samples.
        if (recordingState != 1){
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * Final cleanup: cancels the ticker, unregisters the sensor, which may still be registered by
     * a recording that outlived onPause, and writes out any open recording through closeLog.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        closeLog();
    }
}
