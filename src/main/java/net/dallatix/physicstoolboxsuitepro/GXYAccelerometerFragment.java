/*
 * Shows live accelerometer readings in g as x, y and total-magnitude values, both as text and on a
 * scrolling chart, and can log every sample to a CSV file that is renamed and shared when
 * recording stops. onCreateView inflates the layout, may hand the screen to another fragment based
 * on the axis preferences, wires the record, pause and restart buttons, and builds the three chart
 * series. onResume reloads settings, starts the Update background task and registers this fragment
 * as the sensor listener. onSensorChanged turns each event into g values, buffers CSV rows while
 * recording, and leaves the latest values in fields. Every 100 ms, Update plots those fields on
 * the chart. The parts share accelX, accelY, magnitude, recordState, pauseState, the
 * paused-seconds total and the logLines buffer.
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
import java.text.DateFormat;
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

import sensor.processing.filter.lowpass.LowPassFilter;
import sensor.processing.filter.lowpass.impl.SmoothingFilter;

public class GXYAccelerometerFragment extends Fragment implements SensorEventListener {
    /**
     * Opened on the first record press, fed in batches of buffered rows, and closed either when
     * recording stops or in onDestroy.
     */
    private BufferedWriter logWriter;
    InputMethodManager inputMethodManager;
    /**
     * Holds a timestamp name made at record start; the dialog shown on stop replaces it with the
     * name the user types.
     */
    private String fileName = "";
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private SensorManager sensorManager;
    private GraphicalView chartView;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    private org.achartengine.model.XYSeries xSeries, ySeries, gForceSeries;
    /**
     * Pause bookkeeping in uptime milliseconds and whole seconds. pausedSeconds is the running
     * total of time spent paused, and it is subtracted from elapsedSeconds to give the chart x
     * value, so the plot carries on from where it stopped.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    long pausedSeconds = 0;
    long accumulatedPauseSeconds = 0;
    /**
     * When true, the CSV time column holds the wall-clock time of day instead of the seconds since
     * recording started.
     */
    boolean useLocalTime;
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    /**
     * Latest readings in g, written by onSensorChanged and read by the Update task when it adds
     * chart points.
     */
    private float accelX = 0f, accelY = 0f, accelZ = 0f;
    /**
     * Pending CSV text: each recorded sample adds five strings (time, x, y, z, magnitude). The
     * buffer is written out every 100 samples, on stop, and in onDestroy.
     */
    ArrayList<String> logLines = new ArrayList<>();

    /**
     * Created and started in onResume, and cancelled in onPause, onDetach and restartActivity. It
     * stays null until the first onResume.
     */
    protected Update updateTask;
    Sensor sensor;
    /**
     * Built only in onResume, and only when the lowpass preference is set. onSensorChanged uses it
     * under the same flag.
     */
    private LowPassFilter lowPassFilter;
    private float[] rawValues = new float[3];
    private float[] filteredValues = new float[3];
    /**
     * 0 means running and 1 means paused. The pause button increments it, and the value 2 is
     * folded straight back to 0.
     */
    public int pauseState = 0;
    /**
     * 0 means idle and 1 means recording. The record button increments it only while storage
     * permission is granted, and the value 2 triggers the stop path, which resets it to 0.
     */
    int recordState = 0;
    boolean lowPassEnabled, movingAverageEnabled, kalmanEnabled;
    /**
     * Per-axis calibration offsets in g, read from preferences in onResume and subtracted from
     * each reading.
     */
    float offsetX, offsetY, offsetZ;
    /**
     * Four-slot ring buffers for the moving average. historyIndex points at the next slot to
     * overwrite and wraps from 3 back to 0.
     */
    float[] xHistory = new float[4];
    float[] yHistory = new float[4];
    float[] magnitudeHistory = new float[4];
    int historyIndex = 0;
    /**
     * elapsedSeconds grows by 0.1 on every Update tick, whether or not the chart is paused.
     * recordStart and lastSampleTime are wall-clock milliseconds and seconds for the CSV time
     * column.
     */
    double elapsedSeconds, threshold, recordStart = 0, lastSampleTime = 0;
    /**
     * Taken from the default locale in onCreateView. It decides which CSV column separator
     * loadPreferences chooses.
     */
    char decimalSeparator;
    public String xFormatted, yFormatted, zFormatted;
    private String magnitudeText;
    XYSeriesRenderer series1Renderer = new XYSeriesRenderer();
    XYSeriesRenderer series2Renderer = new XYSeriesRenderer();
    public XYSeriesRenderer magnitudeRenderer = new XYSeriesRenderer();
    String separator = ",";
    /**
     * Sampling-rate choices from preferences. onResume registers the sensor once for each one that
     * is set, and uses the fastest rate when none is set.
     */
    private boolean fastestMode, normalMode, gameMode, uiMode;
    TextView xValuesView, yValuesView, zValuesView, maxRangeView, gValueView;
    /**
     * Vector length of the three g values, e.g. (0.6, 0.8, 0) gives 1.0.
     */
    double magnitude = 0;
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    File externalDir = Environment.getExternalStorageDirectory();
    /**
     * Number of rows buffered since the last write to logWriter. It triggers a write when it
     * reaches 100.
     */
    private int bufferedCount = 0;
    String formattedTime;

    public GXYAccelerometerFragment() {
        // Required empty public constructor
    }

    private void loadPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTime = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPreferences.getBoolean("fastest", false);
        gameMode = sharedPreferences.getBoolean("game", false);
        uiMode = sharedPreferences.getBoolean("ui", false);
        normalMode = sharedPreferences.getBoolean("normal", false);
        movingAverageEnabled = sharedPreferences.getBoolean("movingaverage", false);
        kalmanEnabled = sharedPreferences.getBoolean("kalman", false);
        fftEnabled = sharedPreferences.getBoolean("fftgforce", false);
    }

    /**
     * When set, onResume replaces this fragment with FftAccelerometerFragment.
     */
    boolean fftEnabled = false;

    /**
     * Stops the background loop first so it no longer touches the chart, then finishes the
     * activity and relaunches it with the same intent. The relaunch starts the fragment over from
     * scratch, chart data included.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // Skip default "push" transition animation
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Shows an explanation dialog only when write permission is missing; its OK button requests
     * the permission with request code 1. The answer arrives later in the activity, so a record
     * press that triggers this dialog does not itself start recording.
     */
    public void requestStoragePermission() {
        int permissionCheckStorage = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accelerometer, container, false);
        final BottomNavigationView navigation = view.findViewById(R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The graph item leaves selectedFragment null, so pressing it starts no
                // transaction. Returning false leaves the pressed item unselected.
                Fragment selectedFragment = null;
                switch (item.getItemId()) {
                    case R.id.vector:
                        selectedFragment = new VectorAccelerometerFragment();
                        break;
                    case R.id.graph:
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
        xValuesView = view.findViewById(R.id.x_values);
        yValuesView = view.findViewById(R.id.y_values);
        zValuesView = view.findViewById(R.id.z_values);
        maxRangeView = view.findViewById(R.id.max_range_textView);
        gValueView = (TextView) view.findViewById(R.id.valueg);


        // Axis visibility preferences, each defaulting to true. Each if below matches one exact
        // combination, so at most one replacement runs. With G, X and Y on and Z off, or with all
        // four off, none matches and this fragment stays on screen.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean axisAG = sharedPreferences.getBoolean("axisAG", true);
        boolean axisAX = sharedPreferences.getBoolean("axisAX", true);
        boolean axisAY = sharedPreferences.getBoolean("axisAY", true);
        boolean axisAZ = sharedPreferences.getBoolean("axisAZ", true);
        // Called here before decimalSeparator is read from the locale further down, so at this
        // point separator keeps its default. The record button calls loadPreferences again before
        // it writes the header.
        loadPreferences();

        if (axisAG == true && axisAX == true && axisAY == true && axisAZ == true) {
            AccelerometerFragment fragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == true && axisAY == false && axisAZ == true) {
            GXZAccelerometerFragment fragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == false && axisAY == true && axisAZ == true) {
            GYZAccelerometerFragment fragment = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == true && axisAY == false && axisAZ == false) {
            GXAccelerometerFragment fragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == true && axisAY == false && axisAZ == false) {
            XAccelerometerFragment fragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == false && axisAY == true && axisAZ == false) {
            YAccelerometerFragment fragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == false && axisAY == false && axisAZ == true) {
            ZAccelerometerFragment fragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == true && axisAY == true && axisAZ == true) {
            XYZAccelerometerFragment fragment = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == true && axisAY == true && axisAZ == false) {
            XYAccelerometerFragment fragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == true && axisAY == false && axisAZ == true) {
            XZAccelerometerFragment fragment = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == false && axisAY == true && axisAZ == true) {
            YZAccelerometerFragment fragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == false && axisAY == true && axisAZ == false) {
            GYAccelerometerFragment fragment = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == false && axisAY == false && axisAZ == true) {
            GZAccelerometerFragment fragment = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == false && axisAY == false && axisAZ == false) {
            GAccelerometerFragment fragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        // getMaximumRange is in m/s², and dividing by 9.8 gives g, e.g. 39.2 becomes 4.00000. If
        // the device has no accelerometer, sensor is null, the call throws, the exception is
        // caught, and 0 is shown.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        float maximumRange = 0;

        try {
            maximumRange = (float) (sensor.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String maxRangeFormatted = fiveDecimalFormat.format(maximumRange);
        maxRangeView.setTextColor(Color.WHITE);
        maxRangeView.setText(getString(R.string.maximum_range) + maxRangeFormatted);


        // The kalman preference swaps in the gravity sensor. onResume looks up the sensor it
        // registers on its own.
        if (this.kalmanEnabled) {

            sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        } else {

            sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        chartRenderer.W(true);
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton pause = (ImageButton) view.findViewById(R.id.imageButton);
        ImageButton restart = (ImageButton) view.findViewById(R.id.restart_button);
        long start = SystemClock.uptimeMillis();

        // Used by the dialog's OK handler to store the chosen file name under "fileName".
        SharedPreferences appState = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());


        Locale locale = Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        decimalSeparator = symbols.getDecimalSeparator();


        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
        // Record button. The first press with permission granted starts a recording, and the next
        // press stops it. When permission is missing, recordState is not incremented, so the press
        // only shows the permission request.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    GXYAccelerometerFragment.this.requestStoragePermission();
                }
                int permissionCheckStorage = GXYAccelerometerFragment.this.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheckStorage == PackageManager.PERMISSION_GRANTED) {
                    // The folder is created before the writer opens a file in it; opening a
                    // FileWriter in a missing folder throws.
                    File stepsFiles = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!stepsFiles.exists())
                        stepsFiles.mkdir();
                    recordState++;
                }

                // Refreshes separator and useLocalTime so that the header and rows of this
                // recording use the current settings.
                loadPreferences();

                // Samples always go to the fixed name accelerometer_log.csv. The file is renamed
                // only after the user confirms a name on stop.
                final File logFile = new File(externalDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");
                if (recordState == 1) {
                    Calendar c = Calendar.getInstance();
                    // The date-and-time pattern contains one space, which the next line strips, so
                    // the suggested name has no whitespace.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = df.format(c.getTime());
                    fileName = fileName.replaceAll("\\s+", ""); //replaces spaces
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();

                    // Wall-clock start in milliseconds; onSensorChanged subtracts it to get the
                    // seconds column.
                    recordStart = System.currentTimeMillis();
                    try {
                        // FileWriter without the append flag truncates any earlier
                        // accelerometer_log.csv. The header uses the same separator as the rows.
                        logWriter = new BufferedWriter(new FileWriter(externalDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        String logheader = "time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF" + "\n";
                        logWriter.write(logheader);
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Putting recordState back to 0 makes the next press try to start again
                        // instead of stopping.
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Stop path: writes whatever rows are still buffered, then flushes and closes the
                // writer. The file must be closed before it is renamed and shared in the dialog.
                if (recordState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        String logContent = "";
                        for (String add : logLines) {
                            logContent = logContent + add;
                        }
                        logWriter.append(logContent);
                        logWriter.flush();
                        logWriter.close();
                        logLines.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    // The EditText is new and empty, so value is "" and fileName stays the
                    // timestamp. That timestamp is then placed in the field as the suggested name.
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    String value = input.getText().toString();
                    fileName = value + fileName;
                    input.setText("");
                    input.append(fileName);
                    builder.setView(input);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Takes the edited name, remembers it in preferences, and renames the
                            // log to that name plus .csv in the same folder.
                            fileName = input.getText().toString();
                            SharedPreferences.Editor editor = appState.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File from = new File(externalDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // renameTo reports failure by returning false, not by throwing. On a
                            // failure the log keeps its fixed name and is shared under it.
                            boolean success = logFile.renameTo(from);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                from = logFile;
                                fileName = "accelerometer_log";
                            }
                            // The authority string must match the FileProvider declared for the
                            // app, or getUriForFile throws. The read-grant flag lets the chosen
                            // app open the shared file.
                            Uri logFileShared = FileProvider.getUriForFile(GXYAccelerometerFragment.this.getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider", from);
                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, logLines.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, logFileShared);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));
                            View.OnClickListener undoListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), undoListener).show();
                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });

                    builder.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard right away so the suggested name can be
                    // edited without tapping the field.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    logLines.clear();
                    // Stopping while paused closes the pause so its length counts. For example, a
                    // pause starting at uptime 10,000 ms, a stop at 13,500 ms and an earlier total
                    // of 4 s give 3 + 4 = 7 s.
                    if (pauseState == 1) {
                        pausedSeconds = (SystemClock.uptimeMillis() - pauseStartMillis) / 1000 + accumulatedPauseSeconds;
                        accumulatedPauseSeconds = pausedSeconds;
                    }
                    pauseState = 0;
                    pause.setImageResource(R.drawable.pause);
                }
            }
        });
        // Pause toggle. The first press records the uptime and switches the icon to play. The
        // second press adds the whole seconds paused to the total and returns to 0. For example, a
        // pause from 5,000 ms to 8,900 ms adds 3 s, because integer division drops the 0.9.
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseState++;
                if (pauseState == 1) {
                    pause.setImageResource(R.drawable.play);
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    pause.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    pausedSeconds = (pauseEndMillis - pauseStartMillis) / 1000;
                    pausedSeconds = pausedSeconds + accumulatedPauseSeconds;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    accumulatedPauseSeconds = pausedSeconds;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartActivity();
            }
        });

        // In the default branch, densities between XXHIGH (480) and XXXHIGH (640), such as 560
        // dpi, get the same values as XXXHIGH; all other unlisted densities keep the default
        // values.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        // chart margins and text sizes depend on the screen density
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                gForceSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                gForceSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                gForceSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                // density is 320dpi, 2.0 scale
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                gForceSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                final int mFontSize = 34;
                chartRenderer.a0(new int[]{20, 35, 40, 0});
                chartRenderer.j1(mFontSize);
                chartRenderer.U(mFontSize);
                chartRenderer.Y(mFontSize);
                chartRenderer.Z(mFontSize);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                if (densityDpi > DisplayMetrics.DENSITY_XXHIGH && densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                    gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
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

        String title = getString(R.string.title_activity_accelerometer) + String.valueOf(dataset.getSeriesCount() + 1);
        final org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(title);

        // Red, green and white, added in the same order as the x, y and magnitude series are added
        // to the dataset below.
        series1Renderer.f(Color.rgb(244, 67, 54));
        this.series2Renderer.f(Color.rgb(76, 175, 80));
        this.magnitudeRenderer.f(Color.WHITE);
        chartRenderer.a(series1Renderer);
        chartRenderer.a(this.series2Renderer);
        chartRenderer.a(this.magnitudeRenderer);

        // These series are created after the density switch, so the magnitude series is always
        // named "G-Force" whatever that switch assigned.
        xSeries = new org.achartengine.model.XYSeries(String.valueOf("x"));
        ySeries = new org.achartengine.model.XYSeries(String.valueOf("y"));
        gForceSeries = new org.achartengine.model.XYSeries("G-Force");

        dataset.b(xSeries);
        dataset.b(ySeries);
        dataset.b(gForceSeries);

        final XYSeriesRenderer xRenderer = new XYSeriesRenderer();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the background loop so it no longer reads renderer and dataset state after the
        // fragment leaves its activity.
        updateTask.cancel(true);
    }

    @Override
    public void onDestroy() {
        // If recording is still running, the buffered rows are written and the file closed, so
        // samples taken since the last batch reach the file.
        sensorManager.unregisterListener(this);
        if (recordState == 1) {
            try {
                String logContent = "";
                for (String add : logLines) {
                    logContent = logContent + add;
                }
                logWriter.append(logContent);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logLines.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The listener stays registered while recording, so samples keep being logged with the
        // fragment in the background. Otherwise it is released here.
        updateTask.cancel(true);
        if (recordState != 1)
            sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Unregistering first means the registrations at the end of this method start from a clean
        // state rather than adding to an earlier one.
        sensorManager.unregisterListener(this);
        loadPreferences();


        // A task still running from an earlier resume is cancelled before a new one starts, so
        // only one loop adds chart points.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED)
            updateTask.cancel(true);
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean axisAG = sharedPreferences.getBoolean("axisAG", true);
        boolean axisAX = sharedPreferences.getBoolean("axisAX", true);
        boolean axisAY = sharedPreferences.getBoolean("axisAY", true);
        boolean axisAZ = sharedPreferences.getBoolean("axisAZ", true);
        boolean lineSmall = sharedPreferences.getBoolean("linesmall", false);
        boolean lineMedium = sharedPreferences.getBoolean("linemedium", false);
        boolean lineLarge = sharedPreferences.getBoolean("linelarge", false);
        boolean screenOn = sharedPreferences.getBoolean("screen_on", false);
        lowPassEnabled = sharedPreferences.getBoolean("lowpass", false);
        // The current field values serve as defaults, so offsets already loaded stay in place when
        // a key is missing.
        this.offsetX = sharedPreferences.getFloat("offsetx", this.offsetX);
        this.offsetY = sharedPreferences.getFloat("offsety", this.offsetY);
        this.offsetZ = sharedPreferences.getFloat("offsetz", this.offsetZ);

        if (this.fftEnabled) {
            FftAccelerometerFragment fragment = new FftAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        if (lowPassEnabled) {
            lowPassFilter = new SmoothingFilter();
            // A new filter is created on every resume with the lowpass option on, so smoothing
            // starts fresh each time.
            lowPassFilter.setSmoothingFactor(0.18f);

        }

        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // 3 is the fallback when no size preference is set. The checks below run in order and the
        // last true one wins; for example, small and large both set gives 5.
        this.series1Renderer.u(3);
        this.series2Renderer.u(3);
        this.magnitudeRenderer.u(3);

        if (lineSmall) {
            this.series1Renderer.u(1);
            this.series2Renderer.u(1);
            this.magnitudeRenderer.u(1);
        }
        if (lineMedium) {
            this.series1Renderer.u(3);
            this.series2Renderer.u(3);
            this.magnitudeRenderer.u(3);
        }
        if (lineLarge) {
            this.series1Renderer.u(5);
            this.series2Renderer.u(5);
            this.magnitudeRenderer.u(5);
        }


        // The axis check from onCreateView runs again, so settings changed while away take effect
        // on return.
        if (axisAG == true && axisAX == true && axisAY == true && axisAZ == true) {
            AccelerometerFragment fragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == true && axisAY == false && axisAZ == true) {
            GXZAccelerometerFragment fragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == false && axisAY == true && axisAZ == true) {
            GYZAccelerometerFragment fragment = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == true && axisAY == false && axisAZ == false) {
            GXAccelerometerFragment fragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == true && axisAY == false && axisAZ == false) {
            XAccelerometerFragment fragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == false && axisAY == true && axisAZ == false) {
            YAccelerometerFragment fragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == false && axisAY == false && axisAZ == true) {
            ZAccelerometerFragment fragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == true && axisAY == true && axisAZ == true) {
            XYZAccelerometerFragment fragment = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == true && axisAY == true && axisAZ == false) {
            XYAccelerometerFragment fragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == true && axisAY == false && axisAZ == true) {
            XZAccelerometerFragment fragment = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == false && axisAX == false && axisAY == true && axisAZ == true) {
            YZAccelerometerFragment fragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == false && axisAY == true && axisAZ == false) {
            GYAccelerometerFragment fragment = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == false && axisAY == false && axisAZ == true) {
            GZAccelerometerFragment fragment = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisAG == true && axisAX == false && axisAY == false && axisAZ == false) {
            GAccelerometerFragment fragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // The chart view needs the inflated layout, so it is built on the first resume and reused
        // afterwards with the same dataset.
        if (this.chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), this.dataset, this.chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // the event is handled only when a chart element was long pressed
                    return GXYAccelerometerFragment.this.chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.addZoomListener(new ZoomListener() {

                @Override
                public void zoomReset() {
                }

                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }
            }, true, true);
            chartView.a(new PanListener() {

                @Override
                public void panApplied() {
                }
            });
            // The chart fills the chart container in both directions.
            layout.addView(chartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The gravity sensor is used when the kalman preference is set, and the accelerometer
        // otherwise. If several rate preferences are true, each one registers; with none set, the
        // fastest rate is used.
        if (kalmanEnabled) {
            if (fastestMode || normalMode || uiMode || gameMode) {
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
            } else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
            }
        } else {
            if (fastestMode || normalMode || uiMode || gameMode) {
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
            } else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Converts m/s² to g by dividing by 9.8, e.g. 9.8 becomes 1.0.
        accelX = (float) (event.values[0] / 9.8);
        accelY = (float) (event.values[1] / 9.8);
        accelZ = (float) (event.values[2] / 9.8);

        // Both branches amount to subtracting the offset. For example, 1.0 with offset 0.05 gives
        // 0.95, and with offset -0.02 gives 1.02.
        if (offsetX > 0) {
            accelX = accelX - offsetX;
        } else {
            accelX = accelX + Math.abs(offsetX);
        }

        if (offsetY > 0) {
            accelY = accelY - offsetY;
        } else {
            accelY = accelY + Math.abs(offsetY);
        }

        if (offsetZ > 0) {
            accelZ = accelZ - offsetZ;
        } else {
            accelZ = accelZ + Math.abs(offsetZ);
        }

        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];

        // Copies the raw m/s² values into a fixed buffer, filters them, and converts the result to
        // g. This replaces the offset-corrected values computed above.
        if (lowPassEnabled) {
            System.arraycopy(event.values, 0, rawValues, 0, event.values.length);
            filteredValues = lowPassFilter.filter(rawValues);
            accelX = (float) (filteredValues[0] / 9.8);
            accelY = (float) (filteredValues[1] / 9.8);
            accelZ = (float) (filteredValues[2] / 9.8);
        }


        // Computed after any filtering, so the text view, the CSV magnitude column and the chart
        // all use the same value.
        magnitude = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);
        magnitudeText = twoDecimalFormat.format(magnitude);
        gValueView.setText(" = " + magnitudeText);

        // Two decimals for the on-screen axis text, five for the CSV columns.
        String axForm = twoDecimalFormat.format(accelX);
        String ayForm = twoDecimalFormat.format(accelY);
        String azForm = twoDecimalFormat.format(accelZ);

        xFormatted = fiveDecimalFormat.format(accelX);
        yFormatted = fiveDecimalFormat.format(accelY);
        zFormatted = fiveDecimalFormat.format(accelZ);

        // A row is buffered only while recording and not paused. Paused stretches leave gaps in
        // the time column rather than being subtracted from it.
        if (recordState == 1 && pauseState == 0 && threshold >= 0) {
            if (!useLocalTime) {
                // recordStart is a double, so the division keeps fractions: 1,234 ms since the
                // start gives 1.234, formatted as "1.234".
                lastSampleTime = (System.currentTimeMillis() - recordStart) / 1000;
                formattedTime = threeDecimalFormat.format(lastSampleTime);
                logLines.add(formattedTime + separator);
                logLines.add(xFormatted + separator);
                logLines.add(yFormatted + separator);
                logLines.add(zFormatted + separator);
                logLines.add(magnitudeText + "\n");
                bufferedCount = bufferedCount + 1;
            }
        }
        if (recordState == 1 && pauseState == 0 && threshold >= 0) {
            if (useLocalTime) {
                // With local time chosen, the row is stamped with the time of day, e.g.
                // hours:minutes:seconds:milliseconds, and the seconds column is not used.
                DateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
                Date resultDate = new Date();
                logLines.add(df.format(resultDate) + separator);
                logLines.add(xFormatted + separator);
                logLines.add(yFormatted + separator);
                logLines.add(zFormatted + separator);
                logLines.add(magnitudeText + "\n");
                bufferedCount = bufferedCount + 1;
            }
            // At 100 rows, 500 strings are joined and passed to the writer, and the buffer and
            // counter are cleared. A failed write loses those rows but recording continues.
            if (bufferedCount == 100) {
                String logContent = "";
                for (String add : logLines) {
                    logContent = logContent + add;
                }
                try {
                    logWriter.append(logContent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bufferedCount = 0;
                logLines.clear();
            }
        }
        xValuesView.setText("x: " + axForm + " ");
        yValuesView.setText("y: " + ayForm + " ");
        zValuesView.setText("z: " + azForm + "       ");
    }

    /**
     * Background clock for the chart. doInBackground loops forever in 100 ms steps, and
     * onProgressUpdate runs on the UI thread to add the latest sample.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            int count = 0;
            while (true) {
                try {
                    // cancel(true) interrupts this sleep; the exception is caught below, and the
                    // next pass through the loop sees isCancelled and returns. The loop therefore
                    // ends within about one more tick.
                    Thread.sleep(100);

                    double rangeStart = chartRenderer.s0();
                    double rangeEnd = chartRenderer.u0();
                    // Each tick counts as exactly 0.1 s of chart time, whatever the real time
                    // taken by the sleep and the work after it.
                    elapsedSeconds = elapsedSeconds + 0.100000;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // && binds tighter than ||, so the block runs when either value read above is
                    // something other than ±Double.MAX_VALUE.
                    if (rangeStart != Double.MAX_VALUE && rangeStart != -Double.MAX_VALUE || rangeEnd != Double.MAX_VALUE && rangeEnd != -Double.MAX_VALUE) {
                        final double lastX = dataset.getSeriesAt(0).l();
                        // range is lastX minus the distance between the two values read above; for
                        // example, lastX 30 with values 5 and 26 gives 9.
                        double range = lastX - Math.abs(rangeStart - rangeEnd);
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(lastX);
                            chartRenderer.q1(range);
                        }
                    }

                    // Hands control to onProgressUpdate on the UI thread; count is only the
                    // progress argument.
                    publishProgress(count);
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
         * Each call passes one x value to each series: elapsedSeconds minus pausedSeconds, e.g.
         * 12.3 - 2 = 10.3. Nothing is added while paused.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (pauseState != 1) {
                // The newest sample goes into the ring, and the mean of all four slots is plotted.
                // Plotting waits until slot 3 holds a non-zero value, which keeps the first ticks
                // from averaging with empty slots. For example, 1.0, 1.2, 0.8 and 1.0 plot as 1.0.
                if (movingAverageEnabled) {
                    xHistory[historyIndex] = accelX;
                    yHistory[historyIndex] = accelY;
                    magnitudeHistory[historyIndex] = (float) magnitude;
                    historyIndex += 1;
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }
                    if (xHistory[3] != 0) {
                        xSeries.a(elapsedSeconds - pausedSeconds, (xHistory[0] + xHistory[1] + xHistory[2] + xHistory[3]) / 4);
                        ySeries.a(elapsedSeconds - pausedSeconds, (yHistory[0] + yHistory[1] + yHistory[2] + yHistory[3]) / 4);
                        gForceSeries.a(elapsedSeconds - pausedSeconds, (magnitudeHistory[0] + magnitudeHistory[1] + magnitudeHistory[2] + magnitudeHistory[3]) / 4);
                    }
                }
                // Smoothing was already applied in onSensorChanged, so this branch plots the
                // stored values exactly as the unfiltered branch below does.
                if (lowPassEnabled && !movingAverageEnabled) {
                    xSeries.a(elapsedSeconds - pausedSeconds, accelX);
                    ySeries.a(elapsedSeconds - pausedSeconds, accelY);
                    gForceSeries.a(elapsedSeconds - pausedSeconds, magnitude);
                }
                if (!lowPassEnabled && !movingAverageEnabled) {
                    xSeries.a(elapsedSeconds - pausedSeconds, accelX);
                    ySeries.a(elapsedSeconds - pausedSeconds, accelY);
                    gForceSeries.a(elapsedSeconds - pausedSeconds, magnitude);
                }
            }

            ySeries.l();
            final double lastX = dataset.getSeriesAt(0).l();
            // While lastX is below 24, range is below 3 and the two values are set. For example,
            // lastX 10 gives range -11.
            double range = lastX - 21;
            if (range < 3) {
                chartRenderer.q1(range);
                chartRenderer.o1(lastX);
            }

            // The chart view exists only after the first onResume, and the null check covers ticks
            // that arrive before that.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }
}
