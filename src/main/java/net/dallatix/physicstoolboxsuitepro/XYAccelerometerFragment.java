/*
 * Shows live accelerometer readings in g as an x/y line chart and as text, and can record x, y, z
 * and magnitude rows to a CSV file on external storage. onResume loads preferences, may replace
 * this fragment with another one chosen by the axis and FFT settings, builds the chart view once,
 * starts the Update task and registers the fragment as a sensor listener. onSensorChanged stores
 * the latest converted values in fields, and the Update task reads those fields every 100 ms to
 * append chart points on the UI thread. The floating button steps through recording: the first
 * press opens accelerometer_log.csv and writes a header, rows are buffered in pendingRecords and
 * written in batches of 100, and the second press writes the rest, closes the file, asks for a
 * name, renames the file and offers to share it. The pause button toggles pauseState, which stops
 * both chart points and recorded rows.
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
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * onPause unregisters this listener only when no recording is running, so rows keep being
 * collected while the fragment is paused during a recording.
 */
public class XYAccelerometerFragment extends Fragment implements SensorEventListener {

    /**
     * Formats the on-screen values and also magnitudeText, so the magnitude column in the CSV has
     * two decimals while the axis columns have five.
     */
    DecimalFormat twoDecimalFormat;
    /**
     * 0 means running and 1 means paused; the pause handler briefly sets 2 on a second press and
     * resets it to 0 at once.
     */
    public int pauseState;
    /**
     * 0 means idle and 1 means recording; the record button briefly makes it 2 on the stopping
     * press and then resets it to 0.
     */
    int recordingState;
    /**
     * Latest sample in g after offset or low-pass handling; written by onSensorChanged and read by
     * Update.onProgressUpdate to plot points.
     */
    private float accelX;
    private float accelY;
    private float accelZ;
    /**
     * Five-decimal text of the latest sample, used for the CSV columns.
     */
    public String accelXText;
    public String accelYText;
    public String accelZText;
    /**
     * Each recorded sample adds five strings: time, x, y and z each followed by the separator,
     * then magnitude followed by a newline. Joining the list in order therefore gives complete CSV
     * rows.
     */
    ArrayList<String> pendingRecords;
    Sensor sensor;
    InputMethodManager inputMethodManager;
    /**
     * Read from the default locale in onCreateView before loadPreferences runs, because
     * loadPreferences picks the CSV column separator from it.
     */
    char decimalSeparator;
    boolean useLocalTime;
    private boolean gameMode;
    private boolean uiMode;
    private boolean normalMode;
    /**
     * When set, each chart point is the mean of the last four samples held in xHistory and
     * yHistory.
     */
    boolean movingAverageEnabled;
    /**
     * Four-slot ring buffers; historyIndex is the next slot to overwrite and wraps from 3 back to
     * 0.
     */
    float[] xHistory;
    float[] yHistory;
    int historyIndex;
    /**
     * When set, onResume registers the gravity sensor instead of the accelerometer.
     */
    boolean kalmanEnabled;
    private boolean fastestMode;
    private SensorManager sensorManager;
    /**
     * Created in onResume only while lowPassEnabled is set, and onSensorChanged uses it only under
     * the same flag.
     */
    private sensor.processing.filter.lowpass.LowPassFilter lowPassFilter;
    boolean fftEnabled = false;
    /**
     * Null until the first onResume builds it; after that the same view is reused.
     */
    private GraphicalView chartView;
    /**
     * Receives a copy of the event values before they are passed to the filter.
     */
    private float[] rawValues = new float[3];
    private float[] filteredValues = new float[3];
    boolean lowPassEnabled = false;
    /**
     * A new task is started on each onResume and cancelled in onPause, onDetach and
     * restartActivity.
     */
    protected Update updateTask;
    /**
     * Chart time in seconds, increased by 0.1 on each pass of the background loop. It is a field,
     * so a new task continues from the old value rather than from zero.
     */
    double elapsedTime;
    /**
     * Wall-clock milliseconds when recording started; the CSV time column counts from here.
     */
    double recordStartTime = 0.0;
    double recordSeconds = 0.0;
    double sampleTime;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    TextView maxRangeView;
    TextView xValuesView;
    TextView yValuesView;
    TextView zValuesView;
    /**
     * Replaced by ";" in loadPreferences when the locale uses a decimal comma, so that numbers and
     * columns do not share a character.
     */
    String separator = ",";
    double magnitude = 0.0;
    private String magnitudeText;
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    TextView gValueView;
    /**
     * Base folder for the log file and for the renamed copy.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    String timeText;
    private BufferedWriter logWriter; // for writing data to external storage
    /**
     * Samples added to pendingRecords since the last batch write; reset when it reaches 100.
     */
    private int sampleCount = 0;
    /**
     * Starts as a timestamp when recording begins and becomes the name typed in the dialog.
     */
    private String fileName = "";
    private org.achartengine.model.XYSeries xSeries;
    private org.achartengine.model.XYSeries ySeries;
    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer chartRenderer;
    /**
     * Per-axis offsets in g, read from preferences in onResume and taken away from each converted
     * sample.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Pause bookkeeping: pauseStartMillis holds SystemClock.uptimeMillis() when a pause began, and
     * pausedSeconds is subtracted from elapsedTime when plotting so that resumed points follow on
     * from earlier ones.
     */
    long pauseStartMillis;
    long pauseEndMillis;
    long totalPausedMillis;
    long pausedSeconds;

    /**
     * Sets the starting state; the two history arrays have four slots to match the window size in
     * onProgressUpdate.
     */
    public XYAccelerometerFragment() {
        SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        dataset = new XYMultipleSeriesDataset();
        chartRenderer = new XYMultipleSeriesRenderer();
        twoDecimalFormat = new DecimalFormat("0.00");
        pauseStartMillis = 0;
        pauseEndMillis = 0;
        totalPausedMillis = 0;
        pausedSeconds = 0;
        accelX = 0;
        accelY = 0;
        accelZ = 0;
        pendingRecords = new ArrayList<>();
        pauseState = 0;
        recordingState = 0;
        xHistory = new float[4];
        yHistory = new float[4];
        historyIndex = 0;
        XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    }

    /**
     * Updates the chart.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        /**
         * Runs on a background thread until cancelled. Every 100 ms it adds 0.1 s to elapsedTime
         * and publishes a counter so that onProgressUpdate runs on the UI thread. The loop ends
         * only through the isCancelled check; an exception, including the interrupted sleep caused
         * by cancel(true), is caught and printed, the loop goes round once more, and the next
         * check returns.
         */
        @Override
        protected String doInBackground(Context... params) {

                int progressCounter = 0;

                while (true) {
                    try {
                        Thread.sleep(100);
                        double highestObservedVal = chartRenderer.s0();
                        double lowestObservedVal = chartRenderer.u0();
                        elapsedTime = elapsedTime + .1;
                        if (isCancelled()) {
                            return "COMPLETE!";
                        }
                        // The block runs when at least one of the two readings is not plus or
                        // minus Double.MAX_VALUE. Example: readings 5 and 1 with a last x of 30
                        // give range 4 and minX 26.
                        if (!(highestObservedVal == Double.MAX_VALUE || highestObservedVal == -Double.MAX_VALUE)
                                || !(lowestObservedVal == Double.MAX_VALUE || lowestObservedVal == -Double.MAX_VALUE)) {
                            double maxX = dataset.d(0).l();
                            final double range = Math.abs(highestObservedVal - lowestObservedVal);
                            final double minX = maxX - range;
                            // The paused branch and the running branch pass different flags to the
                            // renderer, and only the running branch passes maxX and minX.
                            if (pauseState == 1) {
                                chartRenderer.l1(true, true);
                            } else {
                                chartRenderer.l1(false, true);
                                chartRenderer.o1(maxX);
                                chartRenderer.q1( minX);
                            }
                        }
                        // Each publish queues one onProgressUpdate call, so each series gains at
                        // most one point per 100 ms tick, however fast the sensor reports.
                        publishProgress(progressCounter);
                        progressCounter++;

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
         * Adds the latest sensor values to the chart on the UI thread
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // While paused no points are added, but the background loop keeps advancing
            // elapsedTime.
            if (pauseState != 1) {
                if (movingAverageEnabled) {
                    // This is the moving average filter routine
                    xHistory[historyIndex] = accelX;
                    yHistory[historyIndex] = accelY;
                    historyIndex++;
                    int window_size = 4;
                    if (historyIndex == window_size) {
                        historyIndex = 0;
                    }
                    // Points appear only once slot 3 holds a nonzero x, so the first three ticks
                    // after start add nothing. After that each point is the mean of four samples;
                    // for example x readings 0.10, 0.20, 0.30 and 0.40 plot 0.25.
                    if (xHistory[3] != 0) {
                        // The x position is elapsedTime less pausedSeconds, so time spent paused
                        // is taken out of the axis.
                        xSeries.a((elapsedTime - pausedSeconds), (xHistory[0] + xHistory[1] + xHistory[2] + xHistory[3]) / window_size);
                        ySeries.a((elapsedTime - pausedSeconds), (yHistory[0] + yHistory[1] + yHistory[2] + yHistory[3]) / window_size);
                    }
                }

                // Low-pass smoothing has already been applied in onSensorChanged, so this branch
                // plots accelX and accelY directly, just like the unfiltered branch below.
                if (lowPassEnabled && !movingAverageEnabled) {
                    xSeries.a((elapsedTime - pausedSeconds), accelX);
                    ySeries.a((elapsedTime - pausedSeconds), accelY);
                }

                if (!lowPassEnabled && !movingAverageEnabled) {
                    xSeries.a((elapsedTime - pausedSeconds), accelX);
                    ySeries.a((elapsedTime - pausedSeconds), accelY);
                }
            }

            //Move view to the right as the data values move across the graph
            double xVal = dataset.d(0).l();
            // With a last x of 10, minX is -11 and the branch runs; once the last x reaches 24,
            // minX is 3 and the branch is skipped.
            double minX = xVal - 21;
            if (minX < 3) {
                chartRenderer.q1(minX);
                chartRenderer.o1(xVal);
            }
            // chartView is null until onResume creates it, and nothing is called on it while
            // paused.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }


    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Inflates the layout, wires the navigation bar and the record, pause and restart buttons, may
     * replace this fragment according to the axis settings, and configures the renderer and the
     * two series. The chart view itself is built in onResume, once getView() returns this layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_accelerometer, rootView, false);


        BottomNavigationView bottomNavigationView
                = view.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment selectedFragment = null;
                        // The graph item keeps this fragment; the other two items replace the
                        // content frame.
                        switch (item.getItemId()) {
                            case R.id.graph:
                                break;
                            case R.id.multichart:
                                selectedFragment = new AccelerometerFragmentMultiGXYZ();
                                break;
                            case R.id.vector:
                                selectedFragment = new VectorAccelerometerFragment();
                                break;
                        }
                        if (selectedFragment != null) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }

                        // Returning false tells the navigation bar not to show the tapped item as
                        // selected.
                        return false;
                    }
                });

        Locale.getDefault();
        // DecimalFormatSymbols built without an argument uses the default locale, for example ','
        // for many European locales and '.' for English ones.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        decimalSeparator = dfs.getDecimalSeparator();
        xValuesView = view.findViewById(R.id.x_values);
        yValuesView = view.findViewById(R.id.y_values);
        zValuesView = view.findViewById(R.id.z_values);
        maxRangeView = view.findViewById(R.id.max_range_textView);
        gValueView = view.findViewById(R.id.valueg);
        // Checking to see if any accelerometer axes have been disabled in the settings. If so,
        // launch the appropriate fragment class
        SharedPreferences advPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each axis preference defaults to true when it has never been set.
        boolean ag = advPrefs.getBoolean("axisAG", true);
        boolean ax = advPrefs.getBoolean("axisAX", true);
        boolean ay = advPrefs.getBoolean("axisAY", true);
        boolean az = advPrefs.getBoolean("axisAZ", true);

        // Load default preferences
        loadPreferences();

        // Each combination replaces this fragment with another. The combinations x-and-y-only and
        // all-disabled match none of these tests, so those are the cases that keep this fragment.
        // commit only schedules the replacement, so the rest of this method still runs.
        if (ag && ax && ay && az) {
            Fragment accelerometerFragment = new AccelerometerFragment();
            FragmentTransaction accelerometerFragTransaction = getFragmentManager().beginTransaction();
            accelerometerFragTransaction.replace(R.id.content_frame, accelerometerFragment);
            accelerometerFragTransaction.commit();
        }
        // If only the g value and x and y axis are enabled
        if (ag && ax && ay && !az) {
            Fragment GXYFragment = new GXYAccelerometerFragment();
            FragmentTransaction accelerometerFragTransaction2 = getFragmentManager().beginTransaction();
            accelerometerFragTransaction2.replace(R.id.content_frame, GXYFragment);
            accelerometerFragTransaction2.commit();
        }

        if (ag && ax && !ay && az) {
            Fragment GXZFragment = new GXZAccelerometerFragment();
            FragmentTransaction GXZFragmentTransaction = getFragmentManager().beginTransaction();
            GXZFragmentTransaction.replace(R.id.content_frame, GXZFragment);
            GXZFragmentTransaction.commit();
        }

        if (ag && !ax && ay && az) {
            Fragment GYZFragment = new GYZAccelerometerFragment();
            FragmentTransaction GYZFragmentTransaction = getFragmentManager().beginTransaction();
            GYZFragmentTransaction.replace(R.id.content_frame, GYZFragment);
            GYZFragmentTransaction.commit();
        }

        if (ag && ax && !ay && !az) {
            Fragment GXFragment = new GXAccelerometerFragment();
            FragmentTransaction GXFragmentTransaction = getFragmentManager().beginTransaction();
            GXFragmentTransaction.replace(R.id.content_frame, GXFragment);
            GXFragmentTransaction.commit();
        }

        if (!ag && ax && !ay && !az) {
            Fragment XFragment = new XAccelerometerFragment();
            FragmentTransaction XFragmentTransaction = getFragmentManager().beginTransaction();
            XFragmentTransaction.replace(R.id.content_frame, XFragment);
            XFragmentTransaction.commit();
        }

        if (!ag && !ax && ay && !az) {
            Fragment YFragment = new YAccelerometerFragment();
            FragmentTransaction YFragmentTransaction = getFragmentManager().beginTransaction();
            YFragmentTransaction.replace(R.id.content_frame, YFragment);
            YFragmentTransaction.commit();
        }

        if (!ag && !ax && !ay && az) {
            Fragment ZFragment = new ZAccelerometerFragment();
            FragmentTransaction ZFragmentTransaction = getFragmentManager().beginTransaction();
            ZFragmentTransaction.replace(R.id.content_frame, ZFragment);
            ZFragmentTransaction.commit();
        }

        if (!ag && ax && ay && az) {
            Fragment XYZFragment = new XYZAccelerometerFragment();
            FragmentTransaction XYZFragmentTransaction = getFragmentManager().beginTransaction();
            XYZFragmentTransaction.replace(R.id.content_frame, XYZFragment);
            XYZFragmentTransaction.commit();
        }

        if (!ag && ax && !ay && az) {
            Fragment XZFragment = new XZAccelerometerFragment();
            FragmentTransaction XZFragmentTransaction = getFragmentManager().beginTransaction();
            XZFragmentTransaction.replace(R.id.content_frame, XZFragment);
            XZFragmentTransaction.commit();
        }

        if (!ag && !ax && ay && az) {
            Fragment YZFragment = new YZAccelerometerFragment();
            FragmentTransaction YZFragmentTransaction = getFragmentManager().beginTransaction();
            YZFragmentTransaction.replace(R.id.content_frame, YZFragment);
            YZFragmentTransaction.commit();
        }

        if (ag && !ax && ay && !az) {
            Fragment GYFragment = new GYAccelerometerFragment();
            FragmentTransaction GYFragmentTransaction = getFragmentManager().beginTransaction();
            GYFragmentTransaction.replace(R.id.content_frame, GYFragment);
            GYFragmentTransaction.commit();
        }

        if (ag && !ax && !ay && az) {
            Fragment GZFragment = new GZAccelerometerFragment();
            FragmentTransaction GZFragmentTransaction = getFragmentManager().beginTransaction();
            GZFragmentTransaction.replace(R.id.content_frame, GZFragment);
            GZFragmentTransaction.commit();
        }

        if (ag && !ax && !ay && !az) {
            Fragment GFragment = new GAccelerometerFragment();
            FragmentTransaction GFragmentTransaction = getFragmentManager().beginTransaction();
            GFragmentTransaction.replace(R.id.content_frame, GFragment);
            GFragmentTransaction.commit();
        }

        // getting an SensorManager instance
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer's maximum range is shown in g; for example 39.2 m/s² shows as 4.00000.
        // With no accelerometer the call throws, the exception is caught, and 0 is shown.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float maxRangeValue = 0;
        try {
            maxRangeValue = (float) (sensor.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String maximumRange = fiveDecimalFormat.format(maxRangeValue);
        maxRangeView.setTextColor(Color.WHITE);
        maxRangeView.setText(getString(R.string.maximum_range) + maximumRange);
        // onResume looks up the sensor again when it registers, choosing gravity or accelerometer
        // from the same flag.
        if (kalmanEnabled) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        } else {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        chartRenderer.W(true);
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);
        ImageButton restartButton = view.findViewById(R.id.restart_button);
        long startMillis = SystemClock.uptimeMillis();

        // Set up a shared preferences object
        final SharedPreferences appPreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Each press that counts moves recordingState from 0 to 1, which starts a recording, or
        // from 1 to 2, which stops and saves it.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Android 6.0 and later, an explanation dialog is shown when permission is
                // missing. That dialog does not block, so the check below still sees no
                // permission, and recordingState does not advance until a press made after
                // permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    File fileCheck = new File(Environment.getExternalStorageDirectory()
                            + "/PhysicsToolboxSuitePro/");
                    if (!fileCheck.exists()) {
                        boolean dirCreated = fileCheck.mkdir();
                    }
                    // Counted only when write permission is held, so a press without permission
                    // leaves the state unchanged.
                    recordingState++;
                }

                // Refreshes the separator and the time mode before the header and rows use them.
                loadPreferences();
                // Fixed path that the OK handler later renames to the chosen name.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (recordingState == 1) {
                    Calendar c = Calendar.getInstance();
                    // The pattern contains a space, which is removed below, so the default name
                    // takes the form yyyy-MM-ddHH.mm.ss.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = dateFormat.format(c.getTime());
                    fileName = formattedDate;

                    // Remove spaces from file name
                    fileName = fileName.replaceAll("\\s+","");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // recordSeconds in onSensorChanged counts from this wall-clock value.
                    recordStartTime = System.currentTimeMillis();
                    // Start creating the .csv file by adding header lines
                    try {
                        // FileWriter without the append flag replaces any earlier
                        // accelerometer_log.csv. The header has the columns time, gFx, gFy, gFz
                        // and TgF, joined by the current separator.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF" + "\n");
                    } catch (IOException e) {
                        // On failure the state goes back to idle, so the next press tries to start
                        // again.
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Rows still waiting in pendingRecords, which are those since the last batch of
                // 100, are appended before the file is closed.
                if (recordingState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    // Stop recording data, write data to a file
                    try {
                        String buffer = "";
                        for (String s : pendingRecords) {
                            buffer = buffer + s;
                        }
                        logWriter.append(buffer);
                        logWriter.flush();
                        logWriter.close();
                        pendingRecords.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // Create an AlertDialog where the user will enter the name of the file
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    String date = text.getText().toString();
                    date = date + fileName;
                    text.setText("");
                    text.append(date);
                    builder.setView(text);

                    // Click ok to confirm the file name
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving fileName as default name for next use.
                            fileName = text.getText().toString();
                            SharedPreferences.Editor editor = appPreferences.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File newFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // The header and rows were written under the fixed name
                            // accelerometer_log.csv, which is renamed here to the name the user
                            // typed. If the rename fails, the original file is shared below.
                            boolean success = file.renameTo(newFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                // On a failed rename the share and the message below refer to the
                                // original file and name.
                                newFile = file;
                                fileName = "accelerometer_log";
                            }
                            // FileProvider shares the file through a content URI. The authority must match
                            // the one declared in the AndroidManifest.xml file.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);

                            // ACTION_SEND with EXTRA_STREAM hands the content URI to whichever app
                            // the user picks from the chooser.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // Grant temporary read permission to the content URI
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, pendingRecords.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));

                            // Dismiss button
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };
                            // Show a snackbar to indicate where the file is saved
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/"
                                    + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                    .show();
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(text.getWindowToken(), 0);
                        }
                    });

                    // Show the dialog to enter file name
                    builder.show();
                    // Focuses the name field and forces the soft keyboard open so that the user
                    // can type at once.
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    // This runs right after show() returns, before the user presses OK, so the
                    // state is idle while the dialog is open.
                    recordingState = 0;
                    pendingRecords.clear();
                    // Stopping while paused folds the open pause into pausedSeconds and then
                    // clears the pause, so the chart and the next recording start unpaused.
                    if (pauseState == 1) {
                        pausedSeconds += (pausedSeconds + SystemClock.uptimeMillis() - pauseStartMillis) / 1000;
                    }
                    pauseState = 0;
                    imageButton.setImageResource(R.drawable.pause);
                }
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 0 becomes 1, which pauses; 1 becomes 2, which resumes and is reset to 0 in the
                // same click.
                pauseState++;
                if (pauseState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    // uptimeMillis does not count deep sleep, so a pause that spans sleep is
                    // measured shorter.
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    imageButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    // Integer division keeps whole seconds only; for example a 3,400 ms pause with
                    // pausedSeconds at 0 gives 3, and pausedSeconds becomes 3.
                    totalPausedMillis = (pausedSeconds + pauseEndMillis - pauseStartMillis) / 1000;
                    pausedSeconds = totalPausedMillis + pausedSeconds;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }

            }

        });

        // Cancels the chart task, finishes the host activity and starts it again with its own
        // intent, without a transition animation.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartActivity();
            }
        });

        // Making changes to chartRenderer based on the screen density.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Each density bucket passes its own margin array and one size to the same four renderer
        // setters; low and medium use 14, xxxhigh uses 55.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                int[] marginsLow = { 20, 30, 15, 0 };
                chartRenderer.a0(marginsLow);
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                org.achartengine.model.XYSeries gunitsLow = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                int[] marginsMedium = { 20, 30, 15, 0 };
                chartRenderer.a0(marginsMedium);
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                org.achartengine.model.XYSeries gunitsMedium = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                int[] marginsHigh = { 20, 35, 25, 0 };
                chartRenderer.a0(marginsHigh);
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                org.achartengine.model.XYSeries gunitsHigh = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                int[] marginsXHigh = { 20, 30, 25, 0 };
                chartRenderer.a0(marginsXHigh);
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                org.achartengine.model.XYSeries gunitsXHigh = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                int[] marginsXxHigh = { 20, 35, 40, 0 };
                chartRenderer.a0(marginsXxHigh);
                chartRenderer.j1(34);
                chartRenderer.U(34);
                chartRenderer.Y(34);
                chartRenderer.Z(34);
                org.achartengine.model.XYSeries gunitsXxHigh = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                int[] marginsXxxHigh = { 20, 65, 105, 0 };
                chartRenderer.a0(marginsXxxHigh);
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                org.achartengine.model.XYSeries gunitsXxxHigh = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            // Densities that match no constant above fall here with the size 28; for example 420
            // dpi gets 28 and 560 dpi takes the larger values below.
            default:
                int[] margins = { 20, 35, 25, 0 };
                chartRenderer.a0(margins);
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                org.achartengine.model.XYSeries gunitsdefault = new org.achartengine.model.XYSeries(getString(R.string.g_force));

                // Values strictly between 480 and 640 dpi get the same settings as the xxxhigh
                // bucket.
                if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
                    int[] marginsLarge = { 20, 65, 105, 0 };
                    chartRenderer.a0(marginsLarge);
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                    org.achartengine.model.XYSeries gunits = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                }
                break;
        }

        // Setting chartRenderer settings
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.g_force_meter));
        chartRenderer.Q(true);
        // Dark grey, rgb 33,33,33, is also passed as the second colour a few lines down.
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
        // Adding axes series
        String title = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(title);
        // XYSeriesRenderer
        xRenderer.f(Color.rgb(244, 67, 54));
        yRenderer.f(Color.rgb(76, 175, 80));

        // Adding series and renderers to the dataset and renderer lists
        chartRenderer.a(xRenderer);
        chartRenderer.a(yRenderer);
        xSeries = new org.achartengine.model.XYSeries("x");
        ySeries = new org.achartengine.model.XYSeries("y");
        dataset.b(xSeries);
        dataset.b(ySeries);
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling interrupts the loop's sleep, and the task returns at its next isCancelled
        // check.
        updateTask.cancel(true);
    }

    @Override
    public void onDestroy() {
        // A recording still open when the fragment is destroyed is written out and closed without
        // the rename and share dialog, so its data stays in accelerometer_log.csv.
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String buffer = "";
                for (String s : pendingRecords) {
                    buffer = buffer + s;
                }
                logWriter.append(buffer);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            pendingRecords.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    public void onPause() {
        // The chart task stops here; while recording, the sensor listener stays registered so that
        // rows keep being collected.
        updateTask.cancel(true);
        if (recordingState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * Load preferences
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // Locales with a decimal comma get ";" and those with a decimal point get ","; any other
        // separator keeps the previous value.
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }

        // Each option defaults to false when it has never been set.
        useLocalTime = sharedPref.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPref.getBoolean("fastest", false);
        gameMode = sharedPref.getBoolean("game", false);
        uiMode = sharedPref.getBoolean("ui", false);
        normalMode = sharedPref.getBoolean("normal", false);
        movingAverageEnabled = sharedPref.getBoolean("movingaverage", false);
        kalmanEnabled = sharedPref.getBoolean("kalman", false);
        fftEnabled = sharedPref.getBoolean("fftgforce", false);
    }

    /**
     * Restarts the host activity
     */
    private void restartActivity() {
        // Stopping the chart task first keeps its loop from running on after the activity is
        // finished.
        updateTask.cancel(true);
        final Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }

    public void onResume() {
        super.onResume();
        // Clears any registration that onPause left in place during a recording before the
        // listener is registered again below.
        sensorManager.unregisterListener(this);
        loadPreferences();

        // Begin dynamically updating the chart
        if (updateTask != null && !(updateTask.getStatus() == AsyncTask.Status.FINISHED)) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(this.getActivity().getApplicationContext());

        // See which fragment should be loaded based on disabled axes
        SharedPreferences advPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean ag = advPrefs.getBoolean("axisAG", true);
        boolean ax = advPrefs.getBoolean("axisAX", true);
        boolean ay = advPrefs.getBoolean("axisAY", true);
        boolean az = advPrefs.getBoolean("axisAZ", true);
        boolean small_line = advPrefs.getBoolean("linesmall", false);
        boolean medium_line = advPrefs.getBoolean("linemedium", false);
        boolean large_line = advPrefs.getBoolean("linelarge", false);
        // Each offset falls back to its current field value, which is 0 on the first resume.
        offsetX = advPrefs.getFloat("offsetx", offsetX);
        offsetY = advPrefs.getFloat("offsety", offsetY);
        offsetZ = advPrefs.getFloat("offsetz", offsetZ);
        lowPassEnabled = advPrefs.getBoolean("lowpass", false);
        boolean showVectorDataGForce = advPrefs.getBoolean("vector_data_display_gforce", false);

        // Switch to the FFT view if it is enabled
        if (fftEnabled) {
            Fragment accelerometerFragment = new FftAccelerometerFragment();
            FragmentTransaction accelerometerFragTransaction2 = getFragmentManager().beginTransaction();
            accelerometerFragTransaction2.replace(R.id.content_frame, accelerometerFragment);
            accelerometerFragTransaction2.commit();
        }

        boolean keepScreenOn = advPrefs.getBoolean("screen_on", false);
        // A new filter is created on each resume while the option is on.
        if (lowPassEnabled) {
            lowPassFilter = new sensor.processing.filter.lowpass.impl.SmoothingFilter();
            ((sensor.processing.filter.lowpass.impl.SmoothingFilter) lowPassFilter).a(0.18f);
        }
        if (keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Change width of line in plot
        xRenderer.u(3);
        yRenderer.u(3);
        if (small_line) {
            xRenderer.u(1);
            yRenderer.u(1);
        }
        if (medium_line) {
            xRenderer.u(3);
            yRenderer.u(3);
        }
        if (large_line) {
            xRenderer.u(5);
            yRenderer.u(5);

        }

        // Loading the fragment
        if (ag && ax && ay && az) {
            Fragment accelerometerFragment = new AccelerometerFragment();
            FragmentTransaction accelerometerFragTransaction = getFragmentManager().beginTransaction();
            accelerometerFragTransaction.replace(R.id.content_frame, accelerometerFragment);
            accelerometerFragTransaction.commit();
        }
        // If only the g value and x and y axis are enabled
        if (ag && ax && ay && !az) {
            Fragment GXYFragment = new GXYAccelerometerFragment();
            FragmentTransaction accelerometerFragTransaction2 = getFragmentManager().beginTransaction();
            accelerometerFragTransaction2.replace(R.id.content_frame, GXYFragment);
            accelerometerFragTransaction2.commit();
        }

        if (ag && ax && !ay && az) {
            Fragment GXZFragment = new GXZAccelerometerFragment();
            FragmentTransaction GXZFragmentTransaction = getFragmentManager().beginTransaction();
            GXZFragmentTransaction.replace(R.id.content_frame, GXZFragment);
            GXZFragmentTransaction.commit();
        }

        if (ag && !ax && ay && az) {
            Fragment GYZFragment = new GYZAccelerometerFragment();
            FragmentTransaction GYZFragmentTransaction = getFragmentManager().beginTransaction();
            GYZFragmentTransaction.replace(R.id.content_frame, GYZFragment);
            GYZFragmentTransaction.commit();
        }

        if (ag && ax && !ay && !az) {
            Fragment GXFragment = new GXAccelerometerFragment();
            FragmentTransaction GXFragmentTransaction = getFragmentManager().beginTransaction();
            GXFragmentTransaction.replace(R.id.content_frame, GXFragment);
            GXFragmentTransaction.commit();
        }

        if (!ag && ax && !ay && !az) {
            Fragment XFragment = new XAccelerometerFragment();
            FragmentTransaction XFragmentTransaction = getFragmentManager().beginTransaction();
            XFragmentTransaction.replace(R.id.content_frame, XFragment);
            XFragmentTransaction.commit();
        }

        if (!ag && !ax && ay && !az) {
            Fragment YFragment = new YAccelerometerFragment();
            FragmentTransaction YFragmentTransaction = getFragmentManager().beginTransaction();
            YFragmentTransaction.replace(R.id.content_frame, YFragment);
            YFragmentTransaction.commit();
        }

        if (!ag && !ax && !ay && az) {
            Fragment ZFragment = new ZAccelerometerFragment();
            FragmentTransaction ZFragmentTransaction = getFragmentManager().beginTransaction();
            ZFragmentTransaction.replace(R.id.content_frame, ZFragment);
            ZFragmentTransaction.commit();
        }

        if (!ag && ax && ay && az) {
            Fragment XYZFragment = new XYZAccelerometerFragment();
            FragmentTransaction XYZFragmentTransaction = getFragmentManager().beginTransaction();
            XYZFragmentTransaction.replace(R.id.content_frame, XYZFragment);
            XYZFragmentTransaction.commit();
        }

        if (!ag && ax && !ay && az) {
            Fragment XZFragment = new XZAccelerometerFragment();
            FragmentTransaction XZFragmentTransaction = getFragmentManager().beginTransaction();
            XZFragmentTransaction.replace(R.id.content_frame, XZFragment);
            XZFragmentTransaction.commit();
        }

        if (!ag && !ax && ay && az) {
            Fragment YZFragment = new YZAccelerometerFragment();
            FragmentTransaction YZFragmentTransaction = getFragmentManager().beginTransaction();
            YZFragmentTransaction.replace(R.id.content_frame, YZFragment);
            YZFragmentTransaction.commit();
        }

        if (ag && !ax && ay && !az) {
            Fragment GYFragment = new GYAccelerometerFragment();
            FragmentTransaction GYFragmentTransaction = getFragmentManager().beginTransaction();
            GYFragmentTransaction.replace(R.id.content_frame, GYFragment);
            GYFragmentTransaction.commit();
        }

        if (ag && !ax && !ay && az) {
            Fragment GZFragment = new GZAccelerometerFragment();
            FragmentTransaction GZFragmentTransaction = getFragmentManager().beginTransaction();
            GZFragmentTransaction.replace(R.id.content_frame, GZFragment);
            GZFragmentTransaction.commit();
        }

        if (ag && !ax && !ay && !az) {
            Fragment GFragment = new GAccelerometerFragment();
            FragmentTransaction GFragmentTransaction = getFragmentManager().beginTransaction();
            GFragmentTransaction.replace(R.id.content_frame, GFragment);
            GFragmentTransaction.commit();
        }

        /*
         * Only one instance of the chart is created, and it is re-used.
         */
        if (chartView == null) {
            // Runs only on the first resume; later resumes keep the view already inside the chart
            // layout.
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);

            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {

                    // The long click is consumed only when a series point lies under the touch,
                    // which is when getCurrentSeriesAndPoint returns non-null.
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
           layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Checking to see if Kalman Filter is enabled
        if (kalmanEnabled) {
            // Allowing Kalman Filter to be used independent of default mode
            if (fastestMode == false && normalMode == false && uiMode == false && gameMode == false) {
                Sensor gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                if (fastestMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (gameMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
                }
                if (uiMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
                }
                if (normalMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            // Resume default functionality if Kalman Filter is not enabled
        } else {
            // Same rate choice as above, using the accelerometer instead of the gravity sensor.
            if (fastestMode == false && normalMode == false && uiMode == false && gameMode == false) {
                Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                if (fastestMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (gameMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                }
                if (uiMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                }
                if (normalMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
    }

    /**
     * Updates displayed text & field values
     */
    public void onSensorChanged(SensorEvent event) {
        // Converting the sensor values to units of g instead of m/s^2
        accelX = (float) (event.values[0] / 9.8);
        // Divides m/s² by 9.8 to get g, so 9.8 m/s² reads as 1.00.
        accelY = (float) (event.values[1] / 9.8);
        accelZ = (float) (event.values[2] / 9.8);

        // Applying offset values
        accelX = offsetX > 0 ? accelX - offsetX : accelX + Math.abs(offsetX);
        accelY = offsetY > 0 ? accelY - offsetY : accelY + Math.abs(offsetY);
        accelZ = offsetZ > 0 ? accelZ - offsetZ : accelZ + Math.abs(offsetZ);
        float rawX = event.values[0];
        float rawY = event.values[1];
        float rawZ = event.values[2];

        // Testing out a low pass filter
        if (lowPassEnabled) {
            // The filter gets a copy of the raw m/s² values, and the results are converted from
            // those values alone, so the offsets above do not apply on this path.
            System.arraycopy(event.values, 0, rawValues, 0, event.values.length);

            filteredValues = lowPassFilter.b(rawValues);
            accelX = (float) (filteredValues[0] / 9.8);
            accelY = (float) (filteredValues[1] / 9.8);
            accelZ = (float) (filteredValues[2] / 9.8);

        }

        // Calculating the magnitude of the vector
        magnitude = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);
        magnitudeText = twoDecimalFormat.format(magnitude);
        gValueView.setText(" = " + magnitudeText);

        // Rounding the sensor values for display
        String accelXtext = twoDecimalFormat.format(accelX);
        String accelYtext = twoDecimalFormat.format(accelY);
        String accelZtext = twoDecimalFormat.format(accelZ);
        // Five-decimal texts used for the CSV rows, separate from the two-decimal texts shown on
        // screen.
        accelXText = fiveDecimalFormat.format(accelX);
        accelYText = fiveDecimalFormat.format(accelY);
        accelZText = fiveDecimalFormat.format(accelZ);


        // Time is wall-clock seconds since recording started with three decimals, for example
        // 2,345 ms gives "2.345". Pauses are not subtracted, so the time keeps counting across a
        // pause.
        if (recordingState == 1 && pauseState == 0 && sampleTime >= 0.0 && !useLocalTime) {
            recordSeconds = (System.currentTimeMillis() - recordStartTime) / (double) 1000;
            // Recording data to be written to file.
            timeText = threeDecimalFormat.format(recordSeconds); // saving just to .000 format
            pendingRecords.add(timeText + separator);
            pendingRecords.add(accelXText + separator);
            pendingRecords.add(accelYText + separator);
            pendingRecords.add(accelZText + separator);
            pendingRecords.add(magnitudeText + "\n");
            sampleCount++;
        }

        if (recordingState == 1 && pauseState == 0 && sampleTime >= 0.0 && useLocalTime) {
            // This branch uses local time of day in the time column instead of duration data
            SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm:ss:SSS");
            String localTime = localTimeFormat.format(new Date());
            pendingRecords.add(localTime + separator);
            pendingRecords.add(accelXText + separator);
            pendingRecords.add(accelYText + separator);
            pendingRecords.add(accelZText + separator);
            pendingRecords.add(magnitudeText + "\n");
            sampleCount++;
        }

        // Samples are buffered and written to file in batches of 100 instead of on every sample
        if (sampleCount == 100) {
            String pendingText = "";
            for (String s : pendingRecords) {
                pendingText = pendingText + s;
            }
            try {
                logWriter.append(pendingText);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            pendingRecords.clear();
        }
        // Set the value to the text views
        xValuesView.setText("x: " + accelXtext + " ");
        yValuesView.setText("y: " + accelYtext + " ");
        zValuesView.setText("z: " + accelZtext + "       ");
    }

    /**
     * Requests storage permission from the user
     */
    public void requestStoragePermission() {
        // The dialog appears only while write permission is missing. Pressing OK makes the system
        // request with code 1, and the answer arrives later, after the click that led here has
        // already returned.
        if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain why the permission is needed, then request it.

            // Build the alert dialog
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);

            // Add the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // If user presses "OK" button, re-request permission
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });

            // Show the dialog
            builder.show();
        }
    }
}
