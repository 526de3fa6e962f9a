/*
 * Shows live linear-acceleration readings as text and as a scrolling chart of x, y and the total
 * magnitude, and can log them to a CSV file on external storage. onSensorChanged subtracts the
 * stored offsets, updates the text views and, while recording and not paused, adds five strings
 * per sample to logBuffer, which is written out every 100 samples and again on stop. A background
 * Update task ticks every 100 ms, advancing elapsedTime and publishing progress so that
 * onProgressUpdate adds the latest values to the chart series on the UI thread. onCreateView
 * builds the view and its button handlers, and onResume reloads preferences, restarts Update,
 * creates the chart once and registers the sensor; onPause and onDestroy undo these. Both
 * onCreateView and onResume may swap this fragment for another one, chosen by the axis
 * preferences.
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

public class GXYLinearAccelerometer extends Fragment implements SensorEventListener {
    /**
     * Five-decimal strings of the offset-corrected axes, refreshed on every sensor event and used
     * as the x, y and z columns of each logged row.
     */
    public String xValueText;
    public String yValueText;
    public String zValueText;
    /**
     * Holds the timestamp name made when recording starts; it prefills the name dialog on stop and
     * is then replaced by what the user types.
     */
    private String fileName = "";
    /**
     * Samples added to logBuffer since the last write; reaching 100 triggers a flush in
     * onSensorChanged.
     */
    private int bufferedSampleCount = 0;
    TextView xTextView;
    TextView yTextView;
    TextView zTextView;
    TextView valueTextView;
    /**
     * Latest sensor values after the offsets are removed; the text views, the log, the total and
     * the chart all read these.
     */
    private float calibratedX;
    private float calibratedY;
    private float calibratedZ;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    private org.achartengine.model.XYSeries xSeries;
    private org.achartengine.model.XYSeries ySeries;
    private org.achartengine.model.XYSeries totalSeries;
    public XYSeriesRenderer totalRenderer = new XYSeriesRenderer();
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    private SensorManager sensorManager;
    boolean useLocalTime;
    double sensorTime;
    double recordStartMillis = 0;
    /**
     * Chart time in seconds, advanced by 0.1 on each 100 ms tick of Update rather than read from a
     * clock, so it keeps growing across resumes.
     */
    double elapsedTime;
    double elapsedSeconds = 0;
    /**
     * Pending CSV text, five strings per sample (time, x, y, z, total), joined and appended to
     * writer_lin in batches.
     */
    ArrayList<String> logBuffer = new ArrayList<>();
    double totalG = 0;
    private GraphicalView chartView;
    /**
     * Decimal separator of the default locale, set in onCreateView; loadPreferences picks the CSV
     * column separator from it.
     */
    char decimalSeparator;
    protected Update updateTask;
    private boolean isFastest;
    private boolean isUi;
    private boolean isGame;
    private boolean isNormal;
    /**
     * 0 means idle and 1 means recording; the record button raises it to 2 only for the length of
     * its stop branch, which resets it to 0.
     */
    int recordingState = 0;
    InputMethodManager inputMethodManager;
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    /**
     * Despite the name, this holds total paused milliseconds; the chart subtracts it divided by
     * 1000 from elapsedTime so paused spans leave no gap.
     */
    long pausedSeconds = 0;
    /**
     * Running total of paused milliseconds, carried into each new pausedSeconds sum.
     */
    long pausedMillis = 0;
    boolean movingAverage;
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * When set, onResume hands the screen over to the FFT fragment.
     */
    boolean isFft = false;
    File externalStorageDir = Environment.getExternalStorageDirectory();
    /**
     * Column separator; it switches to ";" when the locale writes decimals with a comma, so a
     * value such as 0,12345 does not split into two columns.
     */
    String separator = ",";
    TextView totalGForceView;
    private String formattedTotalG;
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    String timeText;
    /**
     * 0 means running and 1 means paused; 2 exists only briefly inside the pause handler.
     */
    public int pauseState = 0;
    /**
     * Ring buffers for the 4-point moving average, filled in onProgressUpdate at historyIndex,
     * which wraps from 4 back to 0.
     */
    float[] xHistory = new float[4];
    float[] yHistory = new float[4];
    float[] totalHistory = new float[4];
    int historyIndex = 0;
    /**
     * Open while recording; created on start, appended to every 100 samples, closed on stop or in
     * onDestroy.
     */
    private BufferedWriter writer_lin;

    /**
     * Reads the sampling-rate, moving-average, FFT and local-time flags, each defaulting to false.
     * The separator choice depends on decimalSeparator, so this must run after onCreateView has
     * set it, which holds for the calls from onResume and the record button.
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
        isFastest = prefs.getBoolean("fastest", false);
        isGame = prefs.getBoolean("game", false);
        isUi = prefs.getBoolean("ui", false);
        isNormal = prefs.getBoolean("normal", false);
        movingAverage = prefs.getBoolean("movingaverage", false);
        isFft = prefs.getBoolean("fftlinear", false);
    }

    /**
     * Stops the chart ticks and sensor updates before replacing this fragment, so neither keeps
     * running against a view that is going away.
     */
    private void restartFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        LinearAccelerationFragment newFragment = new LinearAccelerationFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newFragment);
        transaction.commit();
    }


    /**
     * Shows an explanation dialog only while the write permission is missing; the request itself,
     * with request code 1, is made from the dialog's OK button.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            1);
                }
            });
            builder.show();
        }
    }


    /**
     * Accuracy changes are ignored; readings are used as they arrive.
     */
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);

        BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // The graph item leaves fragment null, so this screen stays; returning false keeps the
        // tapped item from being shown as selected.
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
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
                        }

                        if (fragment != null) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, fragment);
                            transaction.commit();
                        }

                        return false;
                    }
                });

        xTextView = (TextView) rootView.findViewById(R.id.x_values);
        yTextView = (TextView) rootView.findViewById(R.id.y_values);
        zTextView = (TextView) rootView.findViewById(R.id.z_values);
        TextView maxRangeView = (TextView) rootView.findViewById(R.id.max_range_textView);
        valueTextView = (TextView) rootView.findViewById(R.id.valueg);
        
        // Every axis flag defaults to true, so with no saved choice the all-axes fragment replaces
        // this one.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isG = prefs.getBoolean("axisLG", true);
        boolean isX = prefs.getBoolean("axisLX", true);
        boolean isY = prefs.getBoolean("axisLY", true);
        boolean isZ = prefs.getBoolean("axisLZ", true);

        // These branches cover 14 of the 16 flag combinations. With g, x and y on and z off, or
        // with all four off, none matches and this fragment stays; any other combination commits a
        // replacement while this method carries on building its own view.
        if ((isG) && (isX) && (isY) && (isZ)) {
            GXYZLinearAccelerometer fragment = new GXYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only g, x and z axis checked
        if ((isG) && (isX) && (!isY) && (isZ)) {
            GXZLinearAccelerometer fragment = new GXZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only g, y and z axis checked
        if ((isG) && (!isX) && (isY) && (isZ)) {
            GYZLinearAccelerometer fragment = new GYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only g and x axis checked
        if ((isG) && (isX) && (!isY) && (!isZ)) {
            GXLinearAccelerometer fragment = new GXLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only x axis checked
        if ((!isG) && (isX) && (!isY) && (!isZ)) {
            XLinearFragment fragment = new XLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only y axis checked
        if ((!isG) && (!isX) && (isY) && (!isZ)) {
            YLinearFragment fragment = new YLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only z axis checked
        if ((!isG) && (!isX) && (!isY) && (isZ)) {
            ZLinearFragment fragment = new ZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only x, y and z axis checked
        if ((!isG) && (isX) && (isY) && (isZ)) {
            LinearAccelerationFragment fragment = new LinearAccelerationFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only x and y axis checked
        if ((!isG) && (isX) && (isY) && (!isZ)) {
            XYLinearFragment fragment = new XYLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only x and z axis checked
        if ((!isG) && (isX) && (!isY) && (isZ)) {
            XZLinearFragment fragment = new XZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only y and z axis checked
        if ((!isG) && (!isX) && (isY) && (isZ)) {
            YZLinearFragment fragment = new YZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only g and y axis checked
        if ((isG) && (!isX) && (isY) && (!isZ)) {
            GYLinearAccelerometer fragment = new GYLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only g and z axis checked
        if ((isG) && (!isX) && (!isY) && (isZ)) {
            GZLinearAccelerometer fragment = new GZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        
        // if only g axis checked
        if ((isG) && (!isX) && (!isY) && (!isZ)) {
            GLinearAccelerometer fragment = new GLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
                //Variables Initialization
        
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor LASensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        totalGForceView = (TextView) rootView.findViewById(R.id.total_g_force);
        // The label starts with the generic total-acceleration text; onSensorChanged fills
        // valueTextView beside it with the number.
        totalGForceView.setText(getString(R.string.total_acceleration));

        chartRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        ImageButton restartGraphButton = (ImageButton) rootView.findViewById(R.id.restart_button);

        long sysTime = SystemClock.uptimeMillis();

        final SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss.SSS");
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Taken from the default locale, so CSV separators match how DecimalFormat will print
        // decimals on this device.
        decimalSeparator = dfs.getDecimalSeparator();

        // Asks for a fresh layout of the button after the current layout pass has run.
        fab.post(new Runnable() { @Override public void run() { fab.requestLayout(); } });

        //Floating action button listener
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 23 and up the permission must be granted at run time, so the dialog is
                // offered first.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }

                // The request above completes asynchronously, so on a first tap without permission
                // recordingState does not advance and nothing starts; a later tap after granting
                // starts recording.
                if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    File dir = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    // Each granted tap moves 0 to 1 (start) or 1 to 2 (stop); the stop branch
                    // resets it to 0.
                    recordingState++;
                }
                loadPreferences();
                // Data is always written to this fixed name first; it is renamed only after the
                // user picks a name on stop.
                final File logFile = new File(externalStorageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordingState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = df.format(c.getTime());
                    // Removes the space between the date and time parts, so the default name has
                    // no whitespace.
                    fileName = fileName.replaceAll("\\s+","");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // Wall-clock start used for the relative time column in onSensorChanged.
                    recordStartMillis = System.currentTimeMillis();
                    try {
                        // FileWriter without append mode truncates any earlier log of the same
                        // name, then the header row is written.
                        writer_lin = new BufferedWriter(new FileWriter(externalStorageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        writer_lin.write("time" + separator + "ax" + separator + "ay" + separator + "az" + separator + "aT\n");
                    }
                    catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On failure the state goes back to idle and the button keeps its start
                        // icon, so the next tap tries again.
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Stop: joins whatever is left in logBuffer, writes it, closes the file, then asks
                // for a name.
                if (recordingState == 2) {
                    Snackbar.make(getView(), (R.string.data_recording_stopped), Snackbar.LENGTH_SHORT).show();
                    String pendingText = "";

                    try {
                        Iterator<String> iter = logBuffer.iterator();

                        while (iter.hasNext()) {
                            String element = iter.next();
                            pendingText += element;
                        }

                        writer_lin.append(pendingText);
                        writer_lin.flush();
                        writer_lin.close();
                        logBuffer.clear();
                        recordingState = 0;
                    }
                    catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On a write failure the writer is still closed; recordingState is reset
                        // further down either way.
                        try { writer_lin.close(); } catch (IOException ignored) { }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));

                    final EditText input = new EditText(getActivity().getApplicationContext());

                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    String fileName_mod;
                    // The EditText is new and empty, so this amounts to prefilling it with the
                    // timestamp name from the start of recording.
                    fileName_mod = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(fileName_mod);

                    builder.setView(input);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs when the user confirms; the typed name is also stored under the
                            // "fileName" preference.
                            fileName = input.getText().toString();

                            SharedPreferences.Editor editor = appPrefs.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            File savedFile = new File(externalStorageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // If the rename fails, the log keeps its fixed name and is shared
                            // under it.
                            boolean success = logFile.renameTo(savedFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                savedFile = logFile;
                                fileName = "accelerometer_log";
                            }
                            // The file is shared through a FileProvider content URI with read
                            // permission granted to the receiving app, not through a raw file
                            // path.
                            Uri fileUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", savedFile);

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            share.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            share.putExtra(Intent.EXTRA_STREAM, fileUri);
                            startActivity(Intent.createChooser(share, getString(R.string.share_file_using)));

                            View.OnClickListener onCancel = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };

                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), onCancel)
                                    .show();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });
                    builder.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the keyboard open so the prefilled name can be edited right away; the
                    // OK handler hides it again.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    logBuffer.clear();
                    // Stopping while paused folds the pause so far into the paused total and
                    // clears the pause, so the chart resumes without a jump.
                    if (pauseState == 1) {
                        pausedSeconds = (SystemClock.uptimeMillis() - pauseStartMillis + pausedMillis);
                        pausedMillis = pausedSeconds;
                    }
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles 0 to 1 (pause) and 1 to 2, which is handled at once as resume and set
                // back to 0.
                pauseState++;

                if (pauseState == 1) {

                    pauseButton.setImageResource(R.drawable.play);
                    // Pausing stops both logging and chart updates, since each checks pauseState
                    // == 0 or != 1.
                    pauseStartMillis = SystemClock.uptimeMillis();

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();

                    }
                }
                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    // Example: a 2500 ms pause after 1000 ms of earlier pauses gives 3500, moving
                    // later chart points 3.5 s to the left.
                    pausedSeconds = (pauseEndMillis - pauseStartMillis + pausedMillis);
                    pausedMillis = pausedSeconds;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        restartGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartFragment();
            }
        });

        // Margins and sizes are chosen per density bucket; any density without an exact match
        // falls to the final else.
        int metrics = getResources().getDisplayMetrics().densityDpi;

        if (metrics == 120) {
            chartRenderer.a0( new int[] { 20, 30, 15, 0 } );
            chartRenderer.j1(14);
            chartRenderer.U(14);
            chartRenderer.Y(14);
            chartRenderer.Z(14);
        }

        else if (metrics == 160 ) {
            chartRenderer.a0( new int[] { 20, 30, 15, 0 } );
            chartRenderer.j1(14);
            chartRenderer.U(14);
            chartRenderer.Y(14);
            chartRenderer.Z(14);
        }

        else if (metrics == 240 ) {
            chartRenderer.a0( new int[] { 20, 35, 25, 0 } );
            chartRenderer.j1(21);
            chartRenderer.U(21);
            chartRenderer.Y(21);
            chartRenderer.Z(21);
        }

        else if (metrics == 320) {
            chartRenderer.a0( new int[] { 20, 30, 25, 0} );
            chartRenderer.j1(28);
            chartRenderer.U(28);
            chartRenderer.Y(28);
            chartRenderer.Z(28);
        }
        else if (metrics == 480) {
            chartRenderer.a0( new int[] { 20, 35, 40, 0} );
            chartRenderer.j1(34);
            chartRenderer.U(34);
            chartRenderer.Y(34);
            chartRenderer.Z(34);
        }

        else if (metrics == 640) {
            chartRenderer.a0( new int[] { 20, 65, 105, 0} );
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        }

        else {
            chartRenderer.a0( new int[] { 20, 35, 25, 0 } );
            chartRenderer.j1(28);
            chartRenderer.U(28);
            chartRenderer.Y(28);
            chartRenderer.Z(28);
        }

        // Densities between the 480 and 640 buckets, such as 560, first fall into the default
        // branch and are then given the 640 values here.
        if ((getResources().getDisplayMetrics().densityDpi > 480) && (getResources().getDisplayMetrics().densityDpi < 640)) {
            chartRenderer.a0(new int[]{20, 65, 105, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        }

        //Create Chart
        String seriesTitle = getString(R.string.title_activity_accelerometer) +(dataset.e()+1);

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

        new org.achartengine.model.XYSeries(seriesTitle);

        xRenderer.f(Color.rgb(244, 67, 54));
        yRenderer.f(Color.rgb(76, 175, 80));
        totalRenderer.f(Color.WHITE);

        chartRenderer.a(xRenderer);
        chartRenderer.a(yRenderer);
        chartRenderer.a(totalRenderer);

        xSeries = new org.achartengine.model.XYSeries("x");
        ySeries = new org.achartengine.model.XYSeries("y");
        totalSeries = new org.achartengine.model.XYSeries("Acceleration");

        dataset.b(xSeries);
        dataset.b(ySeries);
        dataset.b(totalSeries);

        XYSeriesRenderer currentRenderer = new XYSeriesRenderer();

        return rootView;
    }

    // Stop the update task when the fragment is detached
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if ((recordingState == 1) && (writer_lin != null)) {
            try {
                for (String element : logBuffer) {
                    writer_lin.append(element);
                }
                writer_lin.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logBuffer.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The tick loop is cancelled on every pause; onResume starts a fresh one.
        updateTask.cancel(true);
        if (recordingState != 1) {    // if currently recording, don't stop listening for data
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * Runs on every return to the screen, so preference changes made elsewhere take effect here:
     * it reloads settings, restarts the ticks, may hand over to another fragment, creates the
     * chart once and registers the sensor.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Clears any registration kept by onPause while recording, so the registrations below are
        // not added on top of an earlier one.
        sensorManager.unregisterListener(this);
        loadPreferences();

        if ((updateTask != null) && (updateTask.getStatus() != android.os.AsyncTask.Status.FINISHED)) {
            updateTask.cancel(true);
        }

        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean isG = prefs.getBoolean("axisLG", true);
        boolean isX = prefs.getBoolean("axisLX", true);
        boolean isY = prefs.getBoolean("axisLY", true);
        boolean isZ = prefs.getBoolean("axisLZ", true);

        boolean isLineSmall = prefs.getBoolean("linesmall", false);
        boolean isLineMedium = prefs.getBoolean("linemedium", false);
        boolean isLineLarge = prefs.getBoolean("linelarge", false);

        boolean screenHighlightEnabled = prefs.getBoolean("screen_on", false);

        // The current offsets act as defaults, so a missing key keeps the last value (0 on first
        // use).
        offsetX = prefs.getFloat("offsetxl", offsetX);
        offsetY = prefs.getFloat("offsetyl", offsetY);
        offsetZ = prefs.getFloat("offsetzl", offsetZ);

        boolean isVector = prefs.getBoolean("vector_data_display_linear", false);

        if (isFft) {
            FftLinearFragment fragment = new FftLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // Keep screen on
        if (screenHighlightEnabled) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Width 3 is the default; the checks below run in order, so if several size flags are set
        // the last one, large (5), wins.
        xRenderer.u(3);
        yRenderer.u(3);
        totalRenderer.u(3);

        if (isLineSmall) {
            xRenderer.u(1);
            yRenderer.u(1);
            totalRenderer.u(1);
        }
        if (isLineMedium) {
            xRenderer.u(3);
            yRenderer.u(3);
            totalRenderer.u(3);
        }
        if (isLineLarge) {
            xRenderer.u(5);
            yRenderer.u(5);
            totalRenderer.u(5);
        }

        // if x, y, z, and g checked
        if ((isG) && (isX) && (isY) && (isZ)) {
            GXYZLinearAccelerometer fragment = new GXYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only g, x and z axis checked
        if ((isG) && (isX) && (!isY) && (isZ)) {
            GXZLinearAccelerometer fragment = new GXZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only g, y and z axis checked
        if ((isG) && (!isX) && (isY) && (isZ)) {
            GYZLinearAccelerometer fragment = new GYZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only g and x axis checked
        if ((isG) && (isX) && (!isY) && (!isZ)) {
            GXLinearAccelerometer fragment = new GXLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only x axis checked
        if ((!isG) && (isX) && (!isY) && (!isZ)) {
            XLinearFragment fragment = new XLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only y axis checked
        if ((!isG) && (!isX) && (isY) && (!isZ)) {
            YLinearFragment fragment = new YLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only z axis checked
        if ((!isG) && (!isX) && (!isY) && (isZ)) {
            ZLinearFragment fragment = new ZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only x, y and z axis checked
        if ((!isG) && (isX) && (isY) && (isZ)) {
            LinearAccelerationFragment fragment = new LinearAccelerationFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only x and y axis checked
        if ((!isG) && (isX) && (isY) && (!isZ)) {
            XYLinearFragment fragment = new XYLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only x and z axis checked
        if ((!isG) && (isX) && (!isY) && (isZ)) {
            XZLinearFragment fragment = new XZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only y and z axis checked
        if ((!isG) && (!isX) && (isY) && (isZ)) {
            YZLinearFragment fragment = new YZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only g and y axis checked
        if ((isG) && (!isX) && (isY) && (!isZ)) {
            GYLinearAccelerometer fragment = new GYLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // if only g and z axis checked
        if ((isG) && (!isX) && (!isY) && (isZ)) {
            GZLinearAccelerometer fragment = new GZLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        // if only g axis checked
        if ((isG) && (!isX) && (!isY) && (!isZ)) {
            GLinearAccelerometer fragment = new GLinearAccelerometer();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        //Create Chart
        if(chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The long press is consumed only when a chart point lies under the touch.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }});

            chartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {

                    e.a();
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

            layout.addView(chartView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
        }

        //Activate sensor
        if ((isFastest == true) || (isNormal == true) || (isUi == true) || (isGame == true)) {
            if (isFastest == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
            if (isGame == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
            if (isUi == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
            if (isNormal == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
        }
        else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

        /**
         * Called for each linear-acceleration event; updates the display, buffers a CSV row when
         * recording, and flushes the buffer every 100 rows.
         */
        @Override public void onSensorChanged(SensorEvent event) {
            calibratedX = event.values[0];
            calibratedY = event.values[1];
            calibratedZ = event.values[2];

            // Both branches amount to subtracting the offset: with offsetX = -0.2 and a raw 1.0,
            // the result is 1.2.
            if (offsetX > 0) {
                calibratedX -= offsetX;
            } else {
                calibratedX += Math.abs(offsetX);
            }
            if (offsetY > 0) {
                calibratedY -= offsetY;
            } else {
                calibratedY += Math.abs(offsetY);
            }
            if (offsetZ > 0) {
                calibratedZ -= offsetZ;
            } else {
                calibratedZ += Math.abs(offsetZ);
            }

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Magnitude of the corrected vector, e.g. (3, 4, 0) gives 5.00.
            totalG = Math.sqrt(calibratedX * calibratedX + calibratedY * calibratedY + calibratedZ * calibratedZ);
            formattedTotalG = twoDecimalFormat.format(totalG);
            valueTextView.setText(" = " + formattedTotalG);

            String formatted_x = twoDecimalFormat.format(calibratedX);
            String formatted_y = twoDecimalFormat.format(calibratedY);
            String formatted_z = twoDecimalFormat.format(calibratedZ);

            xValueText = fiveDecimalFormat.format(calibratedX);
            yValueText = fiveDecimalFormat.format(calibratedY);
            zValueText = fiveDecimalFormat.format(calibratedZ);

            // sensorTime is never assigned in this class, so it stays at its default 0 and this
            // test passes; rows are buffered only while recording and not paused.
            if ((recordingState == 1) && (pauseState == 0) && (sensorTime >= 0) && (!useLocalTime)){
                // recordStartMillis is a double, so the division keeps fractions: 1234 ms gives
                // 1.234 and is printed with three decimals.
                elapsedSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000;
                timeText = threeDecimalFormat.format(elapsedSeconds);
                logBuffer.add(timeText + separator);
                logBuffer.add(xValueText + separator);
                logBuffer.add(yValueText + separator);
                logBuffer.add(zValueText + separator);
                logBuffer.add(formattedTotalG + "\n");
                bufferedSampleCount++;
            }

            if ((recordingState == 1) && (pauseState == 0) && (sensorTime >= 0) && (useLocalTime)) {
                // Time of day with a colon before the milliseconds, so this column contains no
                // locale decimal separator.
                SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss:SSS");
                String currentTime = dt.format(new Date());
                logBuffer.add(currentTime + separator);
                logBuffer.add(xValueText + separator);
                logBuffer.add(yValueText + separator);
                logBuffer.add(zValueText + separator);
                logBuffer.add(formattedTotalG + "\n");
                bufferedSampleCount++;
            }

            // With five strings per sample, a flush joins 500 entries into one append; the count
            // is reset and the buffer cleared even if the write fails.
            if (bufferedSampleCount == 100) {
                Iterator<String> iter = logBuffer.iterator();
                String pendingText = "";

                while (iter.hasNext()) {
                    String element = iter.next();
                    pendingText += element;
                }

                try {
                    writer_lin.append(pendingText);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                bufferedSampleCount = 0;
                logBuffer.clear();
            }

            xTextView.setText("x: " + formatted_x + " ");
            yTextView.setText("y: "+formatted_y + " ");
            zTextView.setText("z: "+ formatted_z + "       ");
        }

        /**
         * Background timer for the chart. doInBackground sleeps 100 ms per loop, moves the visible
         * x window, and calls publishProgress so onProgressUpdate can plot the latest sample on
         * the UI thread.
         */
        protected class Update extends AsyncTask<Context, Integer, String> {
            @Override
            protected String doInBackground(android.content.Context... params) {
                int count = 0;
                do {
                    try {
                        // cancel(true) interrupts this sleep; the exception is caught below and
                        // the loop goes round again, so cancellation is noticed after one more
                        // sleep, once elapsedTime has grown by 0.1 more.
                        Thread.sleep(100);
                        double mRendererMin = chartRenderer.s0();
                        double mRendererMax = chartRenderer.u0();

                        elapsedTime += 0.1;

                        if (isCancelled()) {
                            return "COMPLETE!";
                        }

                        // Runs only once the renderer has a real x range, i.e. neither end is at
                        // plus or minus Double.MAX_VALUE.
                        if (((mRendererMin != Double.MAX_VALUE) && (mRendererMin != -Double.MAX_VALUE))|| ((mRendererMax != Double.MAX_VALUE) && (mRendererMax != -Double.MAX_VALUE))) {
                            double mXYMax = dataset.d(0).l();
                            double plotXRangeWidth = Math.abs(mRendererMin - mRendererMax);
                            // Keeps the shown width fixed, e.g. a latest value of 30 and a range
                            // from 9 to 30 give width 21 and a new lower bound of 9.
                            double maxX = mXYMax - plotXRangeWidth;

                            if (pauseState == 1) {
                                chartRenderer.l1(true, true);
                            }
                            else {
                                chartRenderer.l1(false, true);
                                chartRenderer.o1(mXYMax);
                                chartRenderer.q1(maxX);
                            }
                        }
                        publishProgress(count);
                        count++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (true);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);

                // While paused no points are added, so the plot stays frozen; pausedSeconds later
                // shifts new points back to close the gap.
                if (pauseState != 1) {
                    if (movingAverage) {
                        xHistory[historyIndex] = calibratedX;
                        yHistory[historyIndex] = calibratedY;
                        totalHistory[historyIndex] = (float) totalG;

                        if (++historyIndex == 4) {
                            historyIndex = 0;
                        }

                        // Slot 3 is written only on the fourth tick, so nothing is plotted for the
                        // first three; after that each point averages the last four ticks, e.g. 1,
                        // 2, 3 and 6 give 3.0. A tick whose slot-3 value is exactly 0 is skipped
                        // as well.
                        if (xHistory[3] != 0) {
                            xSeries.a(elapsedTime - pausedSeconds / 1000.0, ((xHistory[0] + xHistory[1] + xHistory[2] + xHistory[3]) / 4));
                            ySeries.a(elapsedTime - pausedSeconds / 1000.0, ((yHistory[0] + yHistory[1] + yHistory[2] + yHistory[3]) / 4));
                            totalSeries.a(elapsedTime - pausedSeconds / 1000.0, ((totalHistory[0] + totalHistory[1] + totalHistory[2] + totalHistory[3]) / 4));
                        }
                    } else {
                        xSeries.a(elapsedTime - pausedSeconds / 1000.0, calibratedX);
                        ySeries.a(elapsedTime - pausedSeconds / 1000.0, calibratedY);
                        totalSeries.a(elapsedTime - pausedSeconds / 1000.0, totalG);
                    }
                }

                ySeries.l();
                double maxValue = dataset.d(0).l();
                // Sets a fixed 21-unit window only while the latest value is below 24, e.g. 10
                // gives bounds -11 to 10; from then on the window set in doInBackground applies.
                double xLowerBound = maxValue - 21;
                if (xLowerBound< 3) {
                    chartRenderer.q1(xLowerBound);
                    chartRenderer.o1(maxValue);
                }

                // The chart is redrawn only while it exists and is not paused.
                if ((chartView != null) && (pauseState != 1)) {
                    chartView.c();
                }
            }
        }
    }
