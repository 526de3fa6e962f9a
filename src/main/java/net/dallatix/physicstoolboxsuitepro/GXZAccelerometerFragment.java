/*
 * Reads the accelerometer, or the gravity sensor when the "kalman" preference is set, converts
 * each reading to g, and applies stored offsets or a low-pass filter. It shows x, y, z and the
 * total magnitude as text and plots x, z and magnitude on a scrolling chart. onSensorChanged
 * writes accelX, accelZ and gForceMagnitude, and the Update task samples those same fields every
 * 100 ms to add chart points, so the two share state without locking. The floating button moves
 * recordState through start and stop, buffering CSV rows that are written every 100 samples and
 * finally renamed and shared. onCreateView builds the renderer and series before onResume creates
 * the chart view, starts Update and registers the listener, and the fragment may replace itself
 * with another chart fragment depending on axis preferences.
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

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;

/**
 * Fragment that is also the SensorEventListener passed to registerListener; it is registered in
 * onResume and unregistered at the start of onResume, in onPause when not recording, and in
 * onDestroy.
 */
public class GXZAccelerometerFragment extends Fragment implements SensorEventListener {
    /**
     * Created in onResume only when the "lowpass" preference is true, and onSensorChanged calls it
     * only under that same flag, which is set in the same onResume.
     */
    private sensor.processing.filter.lowpass.LowPassFilter lowPassFilter;
    /**
     * Reassigned in onCreateView: first the accelerometer, used to read the maximum range, then
     * the gravity sensor or accelerometer by the "kalman" flag; onResume looks up its sensors
     * again rather than reading this field.
     */
    Sensor accelerometerSensor;
    private SensorManager sensorManager;
    private GraphicalView chartView;
    /**
     * Background loop that advances timeSeconds and publishes chart updates; onResume replaces it
     * with a new instance each time because an AsyncTask instance can execute only once.
     */
    protected  Update updateTask;
    private XYSeries xSeries;
    private XYSeries zSeries;
    private XYSeries gForceSeries;
    boolean fftEnabled = false;
    /**
     * Raw m/s² values copied from each event before they are handed to the filter.
     */
    private float[] rawValues = new float[3];
    /**
     * Filter output in m/s²; onSensorChanged divides each element by 9.8 to get g.
     */
    private float[] filteredValues = new float[3];

    /**
     * Set from the "lowpass" preference in onResume; selects filtered values in onSensorChanged
     * and one of the plotting branches in onProgressUpdate.
     */
    boolean lowPassEnabled = false;
    /**
     * Open from the first record tap until the stop tap or onDestroy; onSensorChanged appends to
     * it every 100 samples while recording.
     */
    private BufferedWriter logWriter;
    /**
     * startTimeMillis is the wall-clock start of a recording, timeSeconds the chart clock advanced
     * by 0.1 per Update tick, and startThreshold is read only by the >= 0 tests that gate
     * recording in onSensorChanged.
     */
    double startTimeMillis = 0 ,timeSeconds , startThreshold;
    /**
     * Elapsed recording time in seconds, written to the CSV time column when local time is off.
     */
    double recordedSeconds = 0;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    /**
     * CSV column separator; loadPreferences switches it to ";" when the locale's decimal mark is a
     * comma, so a number such as "0,123" does not split across two columns.
     */
    String separator = ",";
    /**
     * When true, the CSV time column holds the wall-clock time of day instead of seconds since
     * recording began.
     */
    boolean useLocalTime;
    /**
     * Vector length in g of the latest reading, read by the Update task for the magnitude series.
     */
    double gForceMagnitude = 0;
    /**
     * Formats elapsed seconds for the CSV, e.g. 1.5 becomes "1.500".
     */
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    /**
     * Five-decimal form used for the CSV axis columns and the maximum-range label, e.g. 0.98
     * becomes "0.98000".
     */
    DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    InputMethodManager inputMethodManager;
    /**
     * Root of external storage; recordings go in the PhysicsToolboxSuitePro folder beneath it.
     */
    File storageDirectory = Environment.getExternalStorageDirectory();
    /**
     * Samples buffered since the last write to logWriter; reaching 100 triggers the append and a
     * reset to 0.
     */
    private int sampleCount = 0;
    /**
     * Starts as the timestamp name offered in the stop dialog, then holds the name the user typed,
     * or "accelerometer_log" when renaming fails.
     */
    private String fileName = "";
    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer chartRenderer;
    /**
     * uptimeMillis stamps of the current pause; both return to 0 when the pause button resumes.
     */
    long pauseStartMillis;
    long pauseEndMillis;
    /**
     * pausedSeconds is the length of the last pause in whole seconds, and pausedTotal the running
     * sum that onProgressUpdate subtracts from timeSeconds before plotting.
     */
    long pausedSeconds;
    long pausedTotal;
    /**
     * Two-decimal format for on-screen values and for the magnitude column written to the CSV.
     */
    DecimalFormat twoDecimalFormat;
    /**
     * Latest reading per axis in g after offsets or filtering; written on every sensor event and
     * read by onProgressUpdate.
     */
    private float accelX;
    private float accelY;
    private float accelZ;
    /**
     * Calibration offsets in g loaded in onResume; the current value is passed as the default, so
     * a missing key keeps the previous offset, initially 0.
     */
    float offsetX,offsetY,offsetZ;

    String timeText;
    /**
     * Five-decimal strings of the latest axis values, exactly as written to the CSV.
     */
    public String xText, yText, zText;
    private String gForceText;
    /**
     * Pending CSV text; each recorded sample adds five strings: time, x, y and z each followed by
     * the separator, then the magnitude and a newline.
     */
    ArrayList<String> recordBuffer;
    /**
     * 0 while running, 1 while paused; the pause button increments it and folds 2 back to 0.
     */
    public int pauseState;
    TextView xValuesView;
    TextView zValuesView;
    TextView yValuesView;
    TextView maxRangeView;
    TextView gValueView;
    /**
     * 0 idle, 1 recording; 2 exists only inside the record-button handler, between the stop tap
     * and the reset to 0.
     */
    int recordState;
    /**
     * Four-slot ring buffers for the moving average, written at historyIndex, which wraps from 4
     * back to 0.
     */
    float[] xHistory, zHistory, gForceHistory;
    /**
     * kalmanEnabled selects the gravity sensor; movingAverageEnabled makes onProgressUpdate plot
     * four-sample averages.
     */
    boolean kalmanEnabled,movingAverageEnabled;
    int historyIndex;
    /**
     * Decimal mark of the default locale, assigned in onCreateView and read by loadPreferences.
     */
    char decimalSeparator;
    /**
     * Sensor-rate flags from preferences; onResume registers once per true flag and uses the
     * fastest rate when none is set.
     */
    private boolean normalMode, gameMode, uiMode, fastestMode;

    public XYSeriesRenderer gForceRenderer;
    /**
     * Builds the chart dataset, renderer, ring buffers and record buffer once per instance;
     * onCreateView later attaches the series and renderers to them.
     */
    public GXZAccelerometerFragment() {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        dataset = new XYMultipleSeriesDataset();
        chartRenderer = new XYMultipleSeriesRenderer();
        pauseStartMillis = 0;
        pauseEndMillis = 0;
        pausedSeconds = 0;
        pausedTotal = 0;
        twoDecimalFormat = new DecimalFormat("0.00");
        accelX = 0;
        accelY = 0;
        accelZ = 0;
        recordBuffer = new ArrayList<String>();
        pauseState = 0;
        recordState = 0;
        xHistory = new float[4];
        zHistory = new float[4];
        gForceHistory = new float[4];
        historyIndex = 0;
        gForceRenderer = new XYSeriesRenderer();
    }

    /**
     * Reads the time-format, rate, moving-average, kalman and FFT flags, each defaulting to false.
     * The separator changes only when decimalSeparator is ',' or '.', so the first call from
     * onCreateView, which runs before decimalSeparator is assigned, leaves it at ","; the calls
     * from onResume and each record tap see the locale's mark.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        fastestMode = prefs.getBoolean("fastest", false);
        gameMode = prefs.getBoolean("game", false);
        uiMode = prefs.getBoolean("ui", false);
        normalMode = prefs.getBoolean("normal", false);
        movingAverageEnabled = prefs.getBoolean("movingaverage", false);
        kalmanEnabled = prefs.getBoolean("kalman", false);
        fftEnabled = prefs.getBoolean("fftgforce", false);
    }

    /**
     * Cancels Update, then finishes the hosting activity and starts it again from its own intent
     * with no transition animation; it relies on onResume having created updateTask.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Shows an explanation dialog only when write permission is missing; its OK button requests it
     * with request code 1. show() returns at once, so the caller's permission check that follows
     * runs before the user answers, and a first tap without permission starts no recording.
     */
    public void requestWritePermission() {
        int permissionCheck = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
            dialog.setTitle(getString(R.string.permission_required));
            dialog.setMessage(R.string.write_file_permission);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Inflates the layout, may replace itself by axis preferences, shows the sensor's maximum
     * range, wires the record, pause and restart buttons and prepares the renderer and series; the
     * chart view itself is created later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_accelerometer, container, false);
        // The graph item keeps this fragment while the other two swap in a different one;
        // returning false means the tapped item is not shown as selected.
        BottomNavigationView bottomNavigationView = root.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment selectedFragment = null;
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
                        return false;
                    }
                });

        // Text views updated on every sensor event.
        xValuesView = (TextView) root.findViewById(R.id.x_values);
        yValuesView = (TextView) root.findViewById(R.id.y_values);
        zValuesView = (TextView) root.findViewById(R.id.z_values);
        maxRangeView = (TextView) root.findViewById(R.id.max_range_textView);
        gValueView = (TextView) root.findViewById(R.id.valueg);
        // Axis switches, each defaulting to true.
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean ctrlGA = sharedpreferences.getBoolean("axisAG", true);
        boolean ctrlXA = sharedpreferences.getBoolean("axisAX", true);
        boolean ctrlYA = sharedpreferences.getBoolean("axisAY", true);
        boolean ctrlZA = sharedpreferences.getBoolean("axisAZ", true);

        loadPreferences();
        // The fourteen branches are mutually exclusive, each matching one combination of the four
        // axis flags and swapping in a different fragment. Gravity, x and z without y has no
        // branch, so this fragment stays; all four false has none either and also keeps it.
        // Example: all four true replaces it with AccelerometerFragment.
        if (ctrlGA && ctrlXA && ctrlYA && ctrlZA) {
            AccelerometerFragment secondFragment = new AccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }
        if (ctrlGA && ctrlXA && ctrlYA && !ctrlZA) {
            GXYAccelerometerFragment secondFragment = new GXYAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (ctrlGA && !ctrlXA && ctrlYA && ctrlZA) {
            GYZAccelerometerFragment secondFragment = new GYZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (ctrlGA && ctrlXA && !ctrlYA && !ctrlZA) {
            GXAccelerometerFragment secondFragment = new GXAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && ctrlXA && !ctrlYA && !ctrlZA) {
            XAccelerometerFragment secondFragment = new XAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && !ctrlXA && ctrlYA && !ctrlZA) {
            YAccelerometerFragment secondFragment = new YAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && !ctrlXA && !ctrlYA && ctrlZA) {
            ZAccelerometerFragment secondFragment = new ZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && ctrlXA && ctrlYA && ctrlZA) {
            XYZAccelerometerFragment secondFragment = new XYZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && ctrlXA && ctrlYA && !ctrlZA) {
            XYAccelerometerFragment secondFragment = new XYAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && ctrlXA && !ctrlYA && ctrlZA) {
            XZAccelerometerFragment secondFragment = new XZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && !ctrlXA && ctrlYA && ctrlZA) {
            YZAccelerometerFragment secondFragment = new YZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (ctrlGA && !ctrlXA && ctrlYA && !ctrlZA) {
            GYAccelerometerFragment secondFragment = new GYAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (ctrlGA && !ctrlXA && !ctrlYA && ctrlZA) {
            GZAccelerometerFragment secondFragment = new GZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (ctrlGA && !ctrlXA && !ctrlYA && !ctrlZA) {
            GAccelerometerFragment secondFragment = new GAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }
        sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // getMaximumRange is in m/s², so dividing by 9.8 gives g: 78.4 becomes 8 and shows as
        // "8.00000". When no accelerometer exists getDefaultSensor returns null, the call throws,
        // and the label shows 0.
        float maxRange = 0.0f;
        try {
            maxRange = (float) (accelerometerSensor.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String rangeString = fiveDecimalFormat.format(maxRange);
        maxRangeView.setTextColor(Color.WHITE);
        maxRangeView.setText(getString(R.string.maximum_range) + rangeString);
        // onResume makes the same choice between the gravity sensor and the accelerometer when it
        // registers the listener.
        if(kalmanEnabled){
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }
        else{
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER );
        }

        chartRenderer.W(true);
        final FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.fab);
        final ImageButton imageButton = (ImageButton)root. findViewById(R.id.imageButton);
        final ImageButton btnRestart = (ImageButton)root. findViewById(R.id.restart_button);
        long millis = SystemClock.uptimeMillis();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Locale locale = Locale.getDefault();
        // The locale's decimal mark decides the CSV separator in later loadPreferences calls.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = symbols.getDecimalSeparator();

        // Queues a re-layout of the button to run after the current layout pass.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Each tap made while write permission is granted advances recordState: 1 opens the log
        // and writes the header; 2 writes what is buffered, closes the file, asks for a name,
        // renames and shares the file, then returns to 0.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   requestWritePermission();
                }
                // Checked again after the request, since only a granted permission moves
                // recordState.
                int permissionCheck = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    // mkdir creates only this one level under the storage root.
                    File appDirectory = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!appDirectory.exists()) {
                        appDirectory.mkdir();
                    }
                    recordState++;
                }
                    // Refreshes the separator and time flag so the header and rows use the current
                    // settings.
                    loadPreferences();
                    // Every recording is first written under this fixed name and renamed on stop,
                    // so this is the file the rename dialog acts on.
                    final File recordFile = new File(storageDirectory + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                        if (recordState == 1) {

                            // The pattern "yyyy-MM-dd HH.mm.ss" loses its space, giving a name
                            // shaped "yyyy-MM-ddHH.mm.ss", which the stop dialog offers as the
                            // default.
                            Calendar cal = Calendar.getInstance();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                            fileName = sdf.format(cal.getTime());
                            fileName = fileName.replaceAll("\\s+", "");
                            Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                                    .show();
                            // Wall-clock start; onSensorChanged measures elapsed seconds from it.
                            startTimeMillis = System.currentTimeMillis();
                            try {
                                // FileWriter without the append flag replaces any earlier
                                // unrenamed log. The header has five columns, matching the five
                                // strings each sample adds to recordBuffer.
                                logWriter = new BufferedWriter(new FileWriter(storageDirectory + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                                logWriter.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF" + "\n");
                            } catch (IOException e) {
                                Log.e("One", "Could not write file " + e.getMessage());
                                // Back to idle so the next tap tries to open the file again.
                                recordState = 0;
                                return;
                            }
                            fab.setImageResource(R.drawable.ic_action_av_stop);

                        }
                        // Rows buffered since the last 100-sample write are joined and appended
                        // before the close, so the file ends with every recorded sample. After an
                        // IOException the writer is closed and recordState is still set to 0
                        // further down.
                        if (recordState == 2) {
                            Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT)
                                    .show();
                            try {
                                String batch = "";
                                for (String sample : recordBuffer) {
                                    batch += sample;
                                }
                                logWriter.append(batch);
                                logWriter.flush();
                                logWriter.close();
                                recordBuffer.clear();
                                recordState = 0;
                            } catch (IOException e) {
                                Log.e("One", "Could not write file " + e.getMessage());
                                try {
                                    logWriter.close();
                                } catch (IOException closeError) {
                                    Log.e("One", "Could not close file " + closeError.getMessage());
                                }
                            }
                            AlertDialog.Builder finderDialog = new AlertDialog.Builder(getActivity());
                            finderDialog.setTitle(getString(R.string.file_name));
                           // The EditText starts empty, so the prefilled text is just fileName,
                           // the timestamp taken at the start tap.
                           final EditText input = new EditText(getActivity().getApplicationContext());
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            String inputText = input.getText().toString() + fileName;
                            input.setText("");
                            input.append(inputText);
                            finderDialog.setView(input);

                            finderDialog.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The typed name is stored under "fileName" and used
                                            // for a rename within the same folder; typing "run1"
                                            // gives run1.csv.
                                            fileName = input.getText().toString();
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("fileName", fileName);
                                            editor.commit();
                                            final File newfile = new File(storageDirectory + "/PhysicsToolboxSuitePro/"+ fileName + ".csv");
                                            boolean success = recordFile.renameTo(newfile);

                                            // Falls back to the default name so the subject and
                                            // snackbar name the file that still exists.
                                            if (!success) {
                                                System.out.println("File was not successfully renamed");
                                                fileName = "accelerometer_log";
                                            }

                                            // The authority string must match the one declared for
                                            // the FileProvider; the shared file is the renamed one
                                            // or, when renaming failed, the original log.
                                            Uri contentUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", success ? newfile : recordFile);
                                            Intent email = new Intent(Intent.ACTION_SEND);
                                            // Lets the receiving app read the content URI without
                                            // holding storage permission itself.
                                            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            email.setType("text/plain");
                                            email.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                                            email.putExtra(Intent.EXTRA_TEXT, recordBuffer.toString());
                                            email.putExtra(Intent.EXTRA_STREAM, contentUri);
                                            startActivity(Intent.createChooser(email, getString(R.string.share_file_using)));
                                            // Empty action: tapping dismiss only closes the
                                            // indefinite snackbar.
                                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                }
                                            };
                                            Snackbar.make(getView(), getString(R.string.file_saved) + " " + "/PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                                    .show();
                                            // Hides the keyboard that was forced open when the
                                            // dialog appeared.
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                        }

                                    });

                            // show() returns immediately, so the lines after it reset the state
                            // before the user presses OK.
                            finderDialog.show();
                            input.requestFocus();
                            inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // SHOW_FORCED opens the keyboard for the dialog's text field.
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                            fab.setImageResource(R.drawable.ic_action_add);
                            // recordState returns to 0 here even after an IOException above.
                            recordState = 0;
                            recordBuffer.clear();
                            // Stopping while paused adds the open pause to pausedTotal: with
                            // pausedTotal 2 and a pause 3000 ms old, (3000 + 2) / 1000 = 3, so
                            // pausedTotal becomes 5; the pause button then shows running again.
                            if (pauseState == 1) {
                                pausedTotal += (SystemClock.uptimeMillis() - pauseStartMillis + pausedTotal) / 1000;
                            }
                            pauseState = 0;
                            imageButton.setImageResource(R.drawable.pause);

                        }
                    }

        });
        // pauseState counts taps: 1 pauses and stamps the start time, 2 resumes, adds the pause
        // length to pausedTotal and resets to 0. Snackbars appear only while recording.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseState++;
                if (pauseState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }

                if (pauseState == 2) {
                    imageButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    // Example: a pause from 10000 to 14500 ms with pausedTotal 0 gives 4500 / 1000
                    // = 4 whole seconds, so pausedTotal becomes 4; fractions of a second are
                    // dropped.
                    pausedSeconds = (pauseEndMillis - pauseStartMillis + pausedTotal);
                    pausedSeconds = pausedSeconds / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    pausedTotal = pausedTotal + pausedSeconds;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });

        // Reloads the whole activity through restartActivity.
        btnRestart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                restartActivity();
            }
        });


        // The values passed to chartRenderer grow with screen density, 14 at low and medium up to
        // 55 at xxxhdpi. Whichever case runs, gForceSeries is reassigned below before it is added
        // to the dataset, so the name chosen here does not reach the chart.
        int screenDensity = getResources().getDisplayMetrics().densityDpi;
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[] { 20, 30, 15, 0 });
                chartRenderer.j1(14.0f);
                chartRenderer.U(14.0f);
                chartRenderer.Y(14.0f);
                chartRenderer.Z(14.0f);
                gForceSeries = new XYSeries("GF");
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[] { 20, 30, 15, 0 });
                chartRenderer.j1(14.0f);
                chartRenderer.U(14.0f);
                chartRenderer.Y(14.0f);
                chartRenderer.Z(14.0f);
                gForceSeries = new XYSeries("GF");
                break;

            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[] { 20, 35, 25, 0 });
                chartRenderer.j1(21.0f);
                chartRenderer.U(21.0f);
                chartRenderer.Y(21.0f);
                chartRenderer.Z(21.0f);
                gForceSeries = new XYSeries("GF");
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[] { 20, 30, 25, 0 });
                chartRenderer.j1(28.0f);
                chartRenderer.U(28.0f);
                chartRenderer.Y(28.0f);
                chartRenderer.Z(28.0f);
                gForceSeries = new XYSeries("GF");
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[] { 20, 35, 40, 0 });
                chartRenderer.j1(34.0f);
                chartRenderer.U(34.0f);
                chartRenderer.Y(34.0f);
                chartRenderer.Z(34.0f);
                gForceSeries = new XYSeries(getString(R.string.g_force));
                break;

            // Densities without their own case, such as tvdpi or 420, take the 28-size values; the
            // check below lifts those above xxhdpi and below xxxhdpi, e.g. 560, to 55.
            default:
                chartRenderer.a0(new int[] { 20, 35, 25, 0 });
                chartRenderer.j1(28.0f);
                chartRenderer.U(28.0f);
                chartRenderer.Y(28.0f);
                chartRenderer.Z(28.0f);
                gForceSeries = new XYSeries(getString(R.string.g_force));
                // Densities between xxhdpi and xxxhdpi use the large sizes
                if (screenDensity > DisplayMetrics.DENSITY_XXHIGH && screenDensity < DisplayMetrics.DENSITY_XXXHIGH) {
                    chartRenderer.a0(new int[] { 20, 65, 105, 0 });
                    chartRenderer.j1(55.0f);
                    chartRenderer.U(55.0f);
                    chartRenderer.Y(55.0f);
                    chartRenderer.Z(55.0f);
                    gForceSeries = new XYSeries(getString(R.string.g_force));
                }
                break;

            // Case order inside a switch does not affect matching, so xxxhdpi reaches this case
            // and not default.
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[] { 20, 65, 105, 0 });
                chartRenderer.j1(55.0f);
                chartRenderer.U(55.0f);
                chartRenderer.Y(55.0f);
                chartRenderer.Z(55.0f);
                gForceSeries = new XYSeries(getString(R.string.g_force));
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
        chartRenderer.R(Color.WHITE) ;
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        String title = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        new XYSeries(title);
        xRenderer.f(Color.rgb(244, 67, 54));
        zRenderer.f(Color.rgb(33, 150, 243));
        gForceRenderer.f(Color.WHITE);
        chartRenderer.a(xRenderer);
        chartRenderer.a(zRenderer);
        chartRenderer.a(gForceRenderer);
        // Only x, z and magnitude are plotted; y is shown as text and recorded but has no series.
        xSeries = new XYSeries("x");
        zSeries = new XYSeries("z");
         gForceSeries = new XYSeries("G-Force");
        dataset.b(xSeries);
        dataset.b(zSeries);
        dataset.b( gForceSeries);
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        return  root;
    }

    /**
     * Stops the Update loop when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    /**
     * Unregisters the listener and, if a recording is still open, appends the rows buffered since
     * the last 100-sample write and closes the file, so leaving mid-recording keeps the samples
     * without the rename or share steps.
     */
    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        if (recordState == 1) {
            try {
                String batch = "";
                for (String sample : recordBuffer) {
                    batch += sample;
                }
                logWriter.append(batch);
                logWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            recordBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }


    /**
     * Stops chart updates. The listener stays registered while recording, so onSensorChanged keeps
     * buffering rows and writing every 100 samples while the fragment is in the background.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        if(recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }


    /**
     * Reloads preferences, restarts Update, reapplies screen, filter and line settings, may
     * replace itself, creates the chart view on the first resume and registers the sensor
     * listener.
     */
    @Override
    public void onResume() {

        super.onResume();
        // Starts from no registration, including one left by onPause during recording, before
        // registering again below.
        sensorManager.unregisterListener(this);
        loadPreferences();
        // The old task is cancelled before a fresh one replaces it, so the old loop exits at its
        // next check instead of advancing timeSeconds alongside the new one.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());


        final SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean ctrlGA = sharedpreferences.getBoolean("axisAG", true);
        boolean ctrlXA = sharedpreferences.getBoolean("axisAX", true);
        boolean ctrlYA = sharedpreferences.getBoolean("axisAY", true);
        boolean ctrlZA = sharedpreferences.getBoolean("axisAZ", true);
        boolean lineSmall = sharedpreferences.getBoolean("linesmall", false);
        boolean lineMedium = sharedpreferences.getBoolean("linemedium", false);
        boolean lineLarge = sharedpreferences.getBoolean("linelarge", false);
        boolean screen = sharedpreferences.getBoolean("screen_on", false);
        lowPassEnabled = sharedpreferences.getBoolean("lowpass", false);
        // The current offsets are passed as defaults, so an absent key keeps the value already
        // held.
        offsetX = sharedpreferences.getFloat("offsetx",offsetX);
        offsetY = sharedpreferences.getFloat("offsety",offsetY);
        offsetZ = sharedpreferences.getFloat("offsetz",offsetZ);

        // With the FFT flag the fragment hands over to the FFT view at once; the axis branches
        // below may commit another replacement in the same call.
        if(fftEnabled){
            FftAccelerometerFragment secondFragment = new FftAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        // Created fresh on each resume with 0.18 passed to it; onSensorChanged uses it only while
        // lowPassEnabled is true.
        if (lowPassEnabled) {
            lowPassFilter = new sensor.processing.filter.lowpass.impl.SmoothingFilter();
            lowPassFilter.a(0.18f);
        }

        // Keeps the screen on while this window shows, or clears the flag, according to
        // "screen_on".
        if (screen) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Each renderer first receives 3; the small, medium and large flags then pass 1, 3 or 5 in
        // that order, so the last true flag wins, e.g. small and large both set end at 5.
        xRenderer.u(3);
        zRenderer.u(3);
        gForceRenderer.u(3);

        if (lineSmall) {
            xRenderer.u(1);
            zRenderer.u(1);
            gForceRenderer.u(1);
        }

        if (lineMedium) {
            xRenderer.u(3);
            zRenderer.u(3);
            gForceRenderer.u(3);
        }

        if (lineLarge) {
            xRenderer.u(5);
            zRenderer.u(5);
            gForceRenderer.u(5);
        }
        // Same mutually exclusive axis dispatch as in onCreateView, evaluated again on every
        // resume so changed axis preferences apply on return.
        if (ctrlGA && ctrlXA && ctrlYA && ctrlZA) {
            AccelerometerFragment secondFragment = new AccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }
        if (ctrlGA && ctrlXA && ctrlYA && !ctrlZA) {
            GXYAccelerometerFragment secondFragment = new GXYAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (ctrlGA && !ctrlXA && ctrlYA && ctrlZA) {
            GYZAccelerometerFragment secondFragment = new GYZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (ctrlGA && ctrlXA && !ctrlYA && !ctrlZA) {
            GXAccelerometerFragment secondFragment = new GXAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && ctrlXA && !ctrlYA && !ctrlZA) {
            XAccelerometerFragment secondFragment = new XAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && !ctrlXA && ctrlYA && !ctrlZA) {
            YAccelerometerFragment secondFragment = new YAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && !ctrlXA && !ctrlYA && ctrlZA) {
            ZAccelerometerFragment secondFragment = new ZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && ctrlXA && ctrlYA && ctrlZA) {
            XYZAccelerometerFragment secondFragment = new XYZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && ctrlXA && ctrlYA && !ctrlZA) {
            XYAccelerometerFragment secondFragment = new XYAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && ctrlXA && !ctrlYA && ctrlZA) {
            XZAccelerometerFragment secondFragment = new XZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (!ctrlGA && !ctrlXA && ctrlYA && ctrlZA) {
            YZAccelerometerFragment secondFragment = new YZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }


        if (ctrlGA && !ctrlXA && ctrlYA && !ctrlZA) {
            GYAccelerometerFragment secondFragment = new GYAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (ctrlGA && !ctrlXA && !ctrlYA && ctrlZA) {
            GZAccelerometerFragment secondFragment = new GZAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }

        if (ctrlGA && !ctrlXA && !ctrlYA && !ctrlZA) {
            GAccelerometerFragment secondFragment = new GAccelerometerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.content_frame, secondFragment);
            transaction.commit();
        }
        // The chart view is built once and reused on later resumes; getView is non-null here
        // because onCreateView ran earlier.
        if (chartView == null) {
            LinearLayout layout = getView().findViewById(R.id.chart);
            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            // The long press is consumed only when getCurrentSeriesAndPoint finds a point under
            // the touch.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });

            chartView.b(new org.achartengine.tools.ZoomListener() {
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
            // The chart fills its container in both directions.
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The sensor type follows the kalman flag; within it, each true rate flag makes its own
        // registerListener call, in the order fastest, game, ui, normal, and with no rate flag set
        // the fastest rate is used.
        if (kalmanEnabled) {
            if (fastestMode || normalMode||uiMode||gameMode ) {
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
            } else{
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
            }

        } else {
            if (fastestMode || normalMode||uiMode||gameMode ) {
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
            } else{
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            }
        }



        }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Dividing by 9.8 turns m/s² into g, so 9.8 reads as 1. Both branches of each offset test
     * subtract the offset: for offsetX -0.02, 1.00 becomes 1.02.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        accelX = (float) (event.values[0] / 9.8);
        accelY = (float) (event.values[1] / 9.8);
        accelZ = (float) (event.values[2] / 9.8);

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
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // With the filter on, the axis values are recomputed from the filtered raw readings and
        // replace the offset-corrected ones computed above.
        if (lowPassEnabled) {
            System.arraycopy(event.values, 0, rawValues, 0, event.values.length);
            filteredValues = lowPassFilter.b(rawValues);
            accelX = (float) (filteredValues[0] / 9.8);
            accelY = (float) (filteredValues[1] / 9.8);
            accelZ = (float) (filteredValues[2] / 9.8);
        }
        x = accelX;
        y = accelY;
        z = accelZ;
        // Magnitude of the final g values, e.g. (0.6, 0, 0.8) gives 1.00.
        gForceMagnitude = Math.sqrt(x * x + y * y + z * z);
        gForceText = twoDecimalFormat.format(gForceMagnitude);
        gValueView.setText(" = " + gForceText);

        String xGxText = twoDecimalFormat.format(accelX);
        String yGxText = twoDecimalFormat.format(accelY);
        String zGxText = twoDecimalFormat.format(accelZ);
        xText = fiveDecimalFormat.format(accelX);
        yText = fiveDecimalFormat.format(accelY);
        zText = fiveDecimalFormat.format(accelZ);

        // Rows are added only while recording and not paused, so samples taken during a pause are
        // dropped rather than buffered. Elapsed time is wall clock since the start tap and
        // includes paused time: 1500 ms gives "1.500".
        if (recordState == 1 && pauseState == 0 && startThreshold >= 0 && !useLocalTime) {

            recordedSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000;
            timeText = threeDecimalFormat.format(recordedSeconds);
            recordBuffer.add(timeText + separator);
            recordBuffer.add(xText + separator);
            recordBuffer.add(yText + separator);
            recordBuffer.add(zText + separator);
            recordBuffer.add(gForceText + "\n");
            sampleCount++;

        }
        // Time-of-day rows use ':' before the milliseconds.
        if (recordState == 1 && pauseState == 0 && startThreshold >= 0 && useLocalTime) {


            // Get a string representation of the current local time.
            String currentLocalTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());

            recordBuffer.add(currentLocalTime + separator);
            recordBuffer.add(xText + separator);
            recordBuffer.add(yText + separator);
            recordBuffer.add(zText + separator);
            recordBuffer.add(gForceText + "\n");
            sampleCount++;
        }
        // 100 samples equal 500 buffered strings; they are joined, appended to logWriter and the
        // buffer emptied. sampleCount rises only while recordState is 1, the same state in which
        // logWriter was opened.
        if (sampleCount == 100) {
            String recordJoiner = "";
            for (String element : recordBuffer) recordJoiner += element;

            try {
                logWriter.append(recordJoiner);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            recordBuffer.clear();

        }


            // Two-decimal values for the screen, refreshed on every event.
            xValuesView.setText("x: " + xGxText + " ");
            yValuesView.setText("y: " + yGxText + " ");
            zValuesView.setText("z: " + zGxText + "       ");
        }

    // Advances the chart time axis and plots the latest values
    protected class Update extends AsyncTask<Context, Integer, String> {
        /**
         * Loops until cancelled, sleeping 100 ms and adding 0.1 to timeSeconds each pass.
         * cancel(true) interrupts the sleep; the InterruptedException is caught, and the next pass
         * adds one more 0.1, sees isCancelled and returns. timeSeconds is written on this
         * background thread and read on the main thread.
         */
        @Override
        protected String doInBackground(Context... params) {
            // Abuse AsyncTask - Do not kill the thread - neither sortively or by some
            // scheduled task in an Executor
            int updateTime = 100;
            int counter = 0;
            while (true) {
                try {
                    Thread.sleep(updateTime);
                    double xAxisMin =  chartRenderer.s0();
                    double xAxisMax =  chartRenderer.u0();
                    timeSeconds = timeSeconds + ((double) updateTime / 1000);

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // The window follows the newest data only when one of the two values read from
                    // chartRenderer is neither Double.MAX_VALUE nor its negative; minX keeps the
                    // current span, e.g. span 21 and maxX 30 give 9. While paused, neither o1 nor
                    // q1 is called.
                    if (((xAxisMin != Double.MAX_VALUE) && (xAxisMin != -Double.MAX_VALUE)) || ((xAxisMax != Double.MAX_VALUE) && (xAxisMax != -Double.MAX_VALUE))) {
                        double maxX =  dataset.d(0).l();
                        double minX = maxX - Math.abs(xAxisMin - xAxisMax);
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxX);
                            chartRenderer.q1(minX);
                        }
                    }
                    // Hands the tick to onProgressUpdate on the main thread.
                    publishProgress(counter);
                    counter++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Runs on the main thread once per tick, so the chart gains at most one point per 100 ms
         * whatever the sensor rate; while paused no point is added.
         */
        protected void onProgressUpdate(Integer... value) {
            super.onProgressUpdate(value);

            if (pauseState != 1) {

                // The newest values go into slot historyIndex and the mean of all four slots is
                // plotted. Nothing is plotted until slot 3 holds a non-zero x, e.g. x readings
                // 1.0, 1.2, 0.8, 1.0 give 1.0 on the fourth tick.
                if(movingAverageEnabled) {
                xHistory[historyIndex] = accelX;
                zHistory[historyIndex] = accelZ;
                gForceHistory[historyIndex] = (float) gForceMagnitude;
                    historyIndex++;
                    if(historyIndex == 4) {
                        historyIndex = 0;
                    }
                    if (xHistory[3] != 0){
                        // pausedTotal holds the total paused time in whole seconds.
                        xSeries.a((timeSeconds - pausedTotal), (xHistory[0]+xHistory[1]+xHistory[2]+xHistory[3])/4);
                        zSeries.a((timeSeconds - pausedTotal), (zHistory[0]+zHistory[1]+zHistory[2]+zHistory[3])/4);
                        gForceSeries.a((timeSeconds - pausedTotal), (gForceHistory[0]+gForceHistory[1]+gForceHistory[2]+gForceHistory[3])/4);
                    }
                }
                // The filter was already applied in onSensorChanged, so this branch and the plain
                // one below add the same fields.
                if (lowPassEnabled && !movingAverageEnabled) {
                    xSeries.a((timeSeconds - pausedTotal), accelX);
                    zSeries.a((timeSeconds - pausedTotal), accelZ);
                    gForceSeries.a((timeSeconds - pausedTotal), gForceMagnitude);
                }
                if (!lowPassEnabled && !movingAverageEnabled) {
                    xSeries.a((timeSeconds - pausedTotal), accelX);
                    zSeries.a((timeSeconds - pausedTotal), accelZ);
                    gForceSeries.a((timeSeconds - pausedTotal), gForceMagnitude);
                }
            }
            // minX is maxX minus 21, so this branch runs while maxX is below 24, e.g. maxX 10
            // gives minX -11.
            double maxX =  dataset.d(0).l();
            double minX = maxX - 21;
            if (minX < 3) {
                chartRenderer.q1(minX);
                chartRenderer.o1(maxX);

            }

            // Skipped while paused and until onResume has created the chart view.
            if (chartView != null){
                if(pauseState!=1) {

                    chartView.c();

                }
            }
        }

    }

}
