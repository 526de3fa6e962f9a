/*
 * Reads the accelerometer, linear-acceleration, gyroscope and pressure sensors, shows their latest
 * values as text, and plots g-force and linear acceleration against time on two charts.
 * onSensorChanged only stores the newest reading of each sensor in fields and, while recording and
 * not paused, appends one CSV row to logBuffer, flushing to logWriter every 100 rows. A background
 * Update task ticks every 100 ms: it advances elapsedSeconds, and its progress callback on the UI
 * thread adds one point per series and redraws. The record button moves recordState from idle to
 * recording and back, and the pause button toggles pauseState, which gates both logging and
 * plotting. onResume needs the views inflated by onCreateView, and it is where the chart views,
 * the task and the sensor listeners are created.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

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
 * One instance receives events from all four sensor types registered in onResume and tells them
 * apart by sensor type in onSensorChanged.
 */
public class RollerCoasterLinearFragment extends Fragment implements
        SensorEventListener {

    /**
     * Set in onCreateView; onPause, onResume, onDestroy and switchToRollerCoasterFragment all use
     * it, so they rely on onCreateView having run first.
     */
    private SensorManager sensorManager;

    /**
     * Only read in this class; while it keeps its default 0.0, the ">= 0" checks in
     * onSensorChanged pass and every row is logged.
     */
    double triggerLevel;

    /**
     * Seconds since recording started, kept as a double: 2500 ms gives 2.5, which is concatenated
     * unformatted into the time column.
     */
    double recordTime;
    /**
     * Wall-clock start of the current recording. It is stored as a double, so the subtraction and
     * the division by 1000 in onSensorChanged are done in floating point.
     */
    double recordStartMillis;
    /**
     * Chooses the time column: false writes seconds since start, true writes the local clock time
     * of each row.
     */
    boolean useLocalTime;
    SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Shows gForceDataset. It is created once in onResume, and the null check there keeps later
     * resumes from adding a second view to the layout.
     */
    private GraphicalView chartView;
    /**
     * Despite its name, it shows accelDataset (linear acceleration) with accelRenderer, placed in
     * the layout with id barometerGraph.
     */
    private GraphicalView barometerChartView;

    /**
     * X value shared by the two threads: the background loop adds 0.1 per tick and
     * onProgressUpdate reads it on the UI thread as the time of each new point.
     */
    double elapsedSeconds;

    /**
     * Latest TYPE_LINEAR_ACCELERATION reading in m/s², without the gravity part; logged as the ax,
     * ay and az columns.
     */
    private double linearAccX;
    private double linearAccY;
    private double linearAccZ;

    /**
     * Text views that show the linear-acceleration values.
     */
    TextView accelXView;
    TextView accelYView;
    TextView accelZView;

    /**
     * Text views that show the accelerometer readings in g.
     */
    TextView xValuesView;
    TextView yValuesView;
    TextView zValuesView;

    /**
     * Despite their names, these show the gyroscope rates, as set at the end of onSensorChanged.
     */
    TextView gForceXView;
    TextView gForceYView;
    TextView gForceZView;

    TextView barometerValueView;

    /**
     * Accelerometer readings in g, one point per 100 ms tick, added in onProgressUpdate only while
     * not paused.
     */
    private XYSeries gForceSeriesX;
    private XYSeries gForceSeriesY;
    private XYSeries gForceSeriesZ;

    /**
     * Per-axis colours are set in onCreateView; onResume applies the line-width preference to
     * these three.
     */
    XYSeriesRenderer gForceRendererX = new XYSeriesRenderer();
    XYSeriesRenderer gForceRendererY = new XYSeriesRenderer();
    XYSeriesRenderer gForceRendererZ = new XYSeriesRenderer();

    /**
     * Per-axis colours and widths are set in configureCharts. The line-width preference in
     * onResume does not touch these three.
     */
    XYSeriesRenderer accelRendererY = new XYSeriesRenderer();
    XYSeriesRenderer accelRendererZ = new XYSeriesRenderer();
    XYSeriesRenderer accelRendererX = new XYSeriesRenderer();

    private XYMultipleSeriesDataset accelDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer accelRenderer = new XYMultipleSeriesRenderer();

    /**
     * CSV column separator, rebuilt on each record press from the "comma" preference: "," when
     * true, ";" when false.
     */
    String separator = ",";

    /**
     * Mode flags read in onResume from preferences; each one that is true makes onResume replace
     * this fragment with another screen.
     */
    boolean linearBaro;

    boolean accelGyro;
    boolean accelBaro;

    DecimalFormat f = new DecimalFormat("0.000");

    /**
     * Linear-acceleration series, created and added to accelDataset by configureCharts.
     */
    private XYSeries accelSeriesX;
    private XYSeries accelSeriesY;
    private XYSeries accelSeriesZ;

    /**
     * External-storage root captured when the fragment is constructed; the log path and the
     * renamed file are both built from it.
     */
    File externalDir = Environment.getExternalStorageDirectory();
    /**
     * Created anew on every onResume and cancelled in onPause, so at most one loop should be
     * advancing elapsedSeconds at a time.
     */
    protected Update updateTask;

    /**
     * Rows added to logBuffer since the last flush; onSensorChanged writes the buffer out when
     * this reaches 100.
     */
    private int sampleCount = 0;

    /**
     * Mirrors the "comma" preference (default true) and picks the separator when recording starts.
     */
    private boolean useComma;
    /**
     * Base name, without ".csv", that the user types after stopping. It falls back to the log's
     * default name if the rename fails.
     */
    private String fileName = "";

    /**
     * Latest gyroscope rates in rad/s, logged as the wx, wy and wz columns.
     */
    private double gyroX = 0;
    private double gyroY = 0;
    private double gyroZ = 0;

    /**
     * Latest barometer reading in hPa, logged as the P column. It stays 0 on devices that deliver
     * no pressure events.
     */
    private double pressure = 0;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public RollerCoasterLinearFragment() {
    }

    private XYMultipleSeriesDataset gForceDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer gForceRenderer = new XYMultipleSeriesRenderer(
            2);

    /**
     * SystemClock.uptimeMillis() values taken at pause and at resume; uptime does not jump when
     * the wall clock is changed.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    /**
     * Whole seconds from the last pause computation; the integer division drops the remainder, so
     * 4200 ms counts as 4.
     */
    long totalElapsedSeconds = 0;
    /**
     * Used as seconds despite its name: onProgressUpdate subtracts it from elapsedSeconds for the
     * g-force x values, and both updates to it divide milliseconds by 1000.
     */
    long pausedMillis = 0;

    /**
     * Accelerometer readings divided by 9.8, so gravity alone reads about 1.00 on the axis that
     * points up.
     */
    private double accelGx = 0;
    private double accelGy = 0;
    private double accelGz = 0;

    /**
     * Pending CSV text. Each row is 11 strings, the first 10 ending with the separator and the
     * last with "\n", so joining them in order gives complete lines.
     */
    ArrayList<String> logBuffer = new ArrayList<String>();
    /**
     * Open only between a successful record start and the stop press, or until onDestroy if
     * recording is still on.
     */
    private BufferedWriter logWriter;

    /**
     * 0 means running and 1 means paused; 2 exists only briefly inside the pause click handler
     * before it is reset to 0.
     */
    public int pauseState = 0;

    /**
     * Read from the "orientation" preference: 1 locks landscape, and any other value locks
     * portrait.
     */
    int orientationSetting = 0;
    /**
     * 0 means idle and 1 means recording; 2 exists only during the stop press, which resets it to
     * 0.
     */
    int recordState = 0;
    /**
     * Two decimals, e.g. 9.806 becomes "9.81". A DecimalFormat built from a pattern uses the
     * default locale's decimal symbol, so values can contain ",", and the ";" separator option
     * keeps such values in one column.
     */
    DecimalFormat numberFormat = new DecimalFormat("0.00");

    public XYSeriesRenderer thickRenderer = new XYSeriesRenderer();

    /**
     * Refreshes useComma (default true) and useLocalTime (default false) from the default shared
     * preferences. It runs on every resume and every record press, so a settings change applies to
     * the next recording.
     */
    private void loadPreferences() {
        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        useComma = sharedPref.getBoolean("comma", true);

        useLocalTime = sharedPref.getBoolean("checkboxPrefLocal", false);

        boolean fastest = sharedPref.getBoolean("fastest", false);
        boolean game = sharedPref.getBoolean("game", false);
        boolean ui = sharedPref.getBoolean("ui", false);
        boolean normal = sharedPref.getBoolean("normal", false);
    }

    /**
     * Stops the update task and all sensor callbacks before the replacement, so no tick or event
     * touches this fragment's views after it leaves the screen. updateTask must already exist,
     * which onResume ensures.
     */
    private void switchToRollerCoasterFragment() {
        // Switch to Roller Coaster Fragment
        updateTask.cancel(true);
        sensorManager.unregisterListener(RollerCoasterLinearFragment.this);
        Fragment fragment = new RollerCoasterFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace whatever is in the fragment_container view with this
        // fragment
        transaction.replace(R.id.content_frame, fragment);
        // commit only schedules the replacement; the rest of the current click handling finishes
        // first.
        transaction.commit();
    }

    /**
     * Styles accelRenderer for the screen density, then adds three per-axis renderers and three
     * series to accelDataset. Each call adds three more of each, so it is meant to run once per
     * set of charts; onCreateView calls it.
     */
    public void configureCharts() {
        int density = getResources().getDisplayMetrics().densityDpi;
        // The cases match exact bucket values only. A density between buckets falls to the
        // default, e.g. 400 dpi (between 320 and 480) gets the default values of 28.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW: {
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(14);
                accelRenderer.U(14);
                accelRenderer.Y(14);
                accelRenderer.Z(14);
                break;
            }
            case DisplayMetrics.DENSITY_MEDIUM: {
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(14);
                accelRenderer.U(14);
                accelRenderer.Y(14);
                accelRenderer.Z(14);
                break;
            }
            case DisplayMetrics.DENSITY_HIGH: {
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(21);
                accelRenderer.U(21);
                accelRenderer.Y(21);
                accelRenderer.Z(21);
                break;
            }
            case DisplayMetrics.DENSITY_XHIGH: {
                accelRenderer.a0(new int[]{20, 30, 25, 0});
                accelRenderer.j1(28);
                accelRenderer.U(28);
                accelRenderer.Y(28);
                accelRenderer.Z(28);
                break;
            }
            case DisplayMetrics.DENSITY_XXHIGH: {
                accelRenderer.a0(new int[]{20, 55, 50, 0});
                accelRenderer.j1(40);
                accelRenderer.U(40);
                accelRenderer.Y(40);
                accelRenderer.Z(40);
                break;
            }
            case DisplayMetrics.DENSITY_XXXHIGH: {
                accelRenderer.a0(new int[]{20, 55, 75, 0});
                accelRenderer.j1(55);
                accelRenderer.U(55);
                accelRenderer.Y(55);
                accelRenderer.Z(55);
                break;
            }
            default:
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(28);
                accelRenderer.U(28);
                accelRenderer.Y(28);
                accelRenderer.Z(28);
        }

        // Densities strictly between 480 and 640 dpi, e.g. 560, would otherwise get the default;
        // this overrides them with the 640 dpi values.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH
                && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            accelRenderer.a0(new int[]{20, 55, 75, 0});
            accelRenderer.j1(55);
            accelRenderer.U(55);
            accelRenderer.Y(55);
            accelRenderer.Z(55);
        }

        accelRenderer.X(true);
        accelRenderer.T(getString(R.string.accel_vs_time));
        accelRenderer.Q(true);
        accelRenderer.S(Color.rgb(33, 33, 33));
        accelRenderer.s1(getString(R.string.time));
        accelRenderer.A1(getString(R.string.acceleration));
        accelRenderer.c0(true);
        accelRenderer.V(true);
        accelRenderer.k1(Color.rgb(33, 33, 33));
        accelRenderer.R(Color.WHITE);
        accelRenderer.l1(true, true);
        accelRenderer.C1(true, true);
        accelRenderer.y1(Paint.Align.LEFT);

        final String TAG = "" + (accelDataset.e() + 1);
        XYSeries mCurrentSeries = new XYSeries(TAG);

        // x = red
        accelRendererX.f(Color.rgb(211, 47, 47));
        // y = green
        accelRendererY.f(Color.rgb(76, 175, 80));
        // z = blue
        accelRendererZ.f(Color.rgb(79, 195, 247));

        accelRenderer.a(accelRendererX);
        accelRenderer.a(accelRendererY);
        accelRenderer.a(accelRendererZ);

        // Series are added in the same x, y, z order as the renderers just above, so index 0 is x,
        // 1 is y and 2 is z in both lists.
        accelSeriesX = new XYSeries("x");
        accelSeriesY = new XYSeries("y");
        accelSeriesZ = new XYSeries("z");

        accelRendererX.u(2.0f);
        accelRendererZ.u(2.0f);
        accelRendererY.u(2.0f);

        // The order of adding data series to the dataset is x,y,z based
        accelDataset.b(accelSeriesX);
        accelDataset.b(accelSeriesY);
        accelDataset.b(accelSeriesZ);
    }

    /**
     * Only shows an explanation dialog; the system request happens later, when OK is tapped. The
     * method returns at once, so the fab handler's permission check right after still sees the old
     * state on the first press.
     */
    public void requestStoragePermission() {
        int permissionCheck = getContext().checkCallingOrSelfPermission(
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (!(permissionCheck == PackageManager.PERMISSION_GRANTED)) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                    getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Request code 1 is passed to the activity, so the permission result goes to
                    // the activity's callback rather than to this fragment.
                    ActivityCompat.requestPermissions(
                            RollerCoasterLinearFragment.this.getActivity(),
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                }

            });
            builder.show();
        }
    }

    /**
     * Accuracy changes are ignored; readings are used as delivered.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Inflates the layout, finds the text views, locks orientation, wires the three buttons and
     * styles the g-force chart before configureCharts styles the other one. The chart views
     * themselves are built later, in onResume, once getView() is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_roller_coaster,
                container, false);

        xValuesView = (TextView) rootView.findViewById(R.id.x_values);
        yValuesView = (TextView) rootView.findViewById(R.id.y_values);
        zValuesView = (TextView) rootView.findViewById(R.id.z_values);

        accelXView = (TextView) rootView.findViewById(R.id.axvalues);
        accelYView = (TextView) rootView.findViewById(R.id.ayvalues);
        accelZView = (TextView) rootView.findViewById(R.id.azvalues);

        gForceXView = (TextView) rootView.findViewById(R.id.gx_values);
        gForceYView = (TextView) rootView.findViewById(R.id.gy_values);
        gForceZView = (TextView) rootView.findViewById(R.id.gz_values);

        barometerValueView = (TextView) rootView.findViewById(R.id.bx_values);

        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());

        sensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);

        // Read again here, and again on resume and on record press, so the latest setting is in
        // effect when rows are logged.
        useLocalTime = sharedPref.getBoolean("checkboxPrefLocal", false);

        gForceRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) rootView
                .findViewById(R.id.fab);
        final ImageButton button = (ImageButton) rootView
                .findViewById(R.id.imageButton);
        final ImageButton swapButton = (ImageButton) rootView.findViewById(R.id.restart_button);

        long currentTime = SystemClock.uptimeMillis();

        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        orientationSetting = sharedPreferences.getInt("orientation", orientationSetting);

        // Orientation is applied each time the view is created, from the stored preference.
        if (orientationSetting == 1) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Posting defers requestLayout until the button is attached and the current layout pass
        // has run.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Record-button state machine: the first press (with permission) opens the log and writes
        // the header, the next press writes out and closes the file, asks for a name, then renames
        // and shares it.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runtime permissions exist from API 23 on; below that the install-time grant
                // makes the check below pass.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }

                int permissionCheck = getContext().checkCallingOrSelfPermission(
                        "android.permission.WRITE_EXTERNAL_STORAGE");
                // recordState advances only when write permission is held, so without it a first
                // press leaves the state at 0 and neither branch below runs.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(Environment
                            .getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    // The result of mkdir is ignored; if the folder cannot be made, the FileWriter
                    // below throws and the start is abandoned.
                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    recordState++;

                }
                // Preferences are reread on every press so the separator matches the current
                // setting, e.g. comma off gives ";".
                loadPreferences();

                if (!useComma) {
                    separator = ";";
                } else {
                    separator = ",";
                }

                // Declared final so the file-name dialog's OK callback, which runs after this
                // handler returns, can rename it.
                final File logFile = new File(externalDir
                        + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordState == 1) {
                    Snackbar.make(getView(), "Data recording started", Snackbar.LENGTH_SHORT).show();
                    // Wall-clock start; the elapsed-time column in onSensorChanged is measured
                    // from here.
                    recordStartMillis = System.currentTimeMillis();
                    try {
                        // FileWriter without the append flag truncates any earlier
                        // accelerometer_log.csv. If this fails, recording does not start.
                        logWriter = new BufferedWriter(
                                new FileWriter(externalDir
                                        + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        // Header of 11 columns in the same order onSensorChanged adds values:
                        // time, g-force xyz, linear acceleration xyz, gyroscope xyz, pressure.
                        logWriter.write("time" + separator + "gFx" + separator
                                + "gFy" + separator + "gFz" + separator + "ax"
                                + separator + "ay" + separator + "az"
                                + separator + "wx" + separator + "wy"
                                + separator + "wz" + separator + "P" + "\n");
                    } catch (IOException e) {
                        // Resetting to 0 makes the next press try to start again; the fab icon is
                        // left unchanged because the return skips the icon update.
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Stop branch. At most 99 rows can still be buffered, since onSensorChanged
                // flushes every 100.
                if (recordState == 2) {

                    Snackbar.make(getView(), "Data recording stopped", Snackbar.LENGTH_SHORT).show();

                    try {
                        // Joins the buffered rows, which already contain separators and newlines,
                        // into one string for a single append.
                        String sensorData = "";
                        Iterator<String> iterator = logBuffer.iterator();
                        while (iterator.hasNext()) {
                            String currentValue = iterator.next();
                            sensorData = sensorData + currentValue;
                        }
                        logWriter.append(sensorData);

                        // Close the writer instance
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        // On a write error the close is still attempted. The dialog below is shown
                        // either way, so the user can still name and share whatever was written.
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }


                    // Holo dialog theme by default, replaced by the Material alert theme on API 21
                    // and up.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity(), android.R.style.Theme_Holo_Dialog);
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(getActivity(),
                                android.R.style.Theme_Material_Dialog_Alert);
                    }

                    builder.setTitle("File Name");

                    // Set up the input
                    final EditText input = new EditText(getActivity()
                            .getApplicationContext());
                    // Specify the type of input expected
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    // Set up the buttons
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // An empty entry gives the file name ".csv" in the app folder,
                                    // since the name is used as typed.
                                    fileName = input.getText().toString();
                                    // Stored under "fileName"; commit writes synchronously on the
                                    // UI thread.
                                    SharedPreferences.Editor editor = sharedPreferences
                                            .edit();
                                    editor.putString("fileName", fileName);
                                    editor.commit();

                                    // rename the log to the chosen file name
                                    File newFile = new File(externalDir
                                            + "/PhysicsToolboxSuitePro/"
                                            + fileName + ".csv");

                                    // If the rename fails, sharing and the snackbar point at the
                                    // original log instead, so they name a file that exists.
                                    if (!logFile.renameTo(newFile)) {
                                        System.out
                                                .println("File was not successfully renamed");
                                        newFile = logFile;
                                        fileName = "accelerometer_log";
                                    }

                                    // A FileProvider authority has to match the provider declared
                                    // for the app, or getUriForFile throws
                                    // IllegalArgumentException.
                                    Uri fileUri = FileProvider.getUriForFile(getContext(),
                                            "net.dallatix.physicstoolboxsuitepro.provider",
                                            newFile);

                                    Intent intent = new Intent(
                                            android.content.Intent.ACTION_SEND);
                                    // Lets the app picked in the chooser read the content URI
                                    // without holding storage permission.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setType("text/plain");
                                    intent.putExtra(
                                            android.content.Intent.EXTRA_SUBJECT,
                                            fileName + ".csv");
                                    // By the time OK is tapped, the stop press has already cleared
                                    // logBuffer, so this text is the string form of an empty list,
                                    // "[]"; the data travels in EXTRA_STREAM.
                                    intent.putExtra(
                                            android.content.Intent.EXTRA_TEXT,
                                            logBuffer.toString());
                                    intent.putExtra(Intent.EXTRA_STREAM,
                                            fileUri);
                                    startActivity(Intent.createChooser(intent,
                                            getString(R.string.share_file_using)));

                                    // Does nothing itself; a snackbar action dismisses its
                                    // snackbar on click, so the action works only as a dismiss
                                    // button.
                                    View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {}
                                    };

                                    // LENGTH_INDEFINITE keeps the saved-path message up until the
                                    // dismiss action is tapped.
                                    Snackbar.make(getView(), getString(R.string.file_saved)+" /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnClickListener).show();
                                }

                            });

                    // show() does not block: the lines below run right away, before the user types
                    // a name.
                    builder.show();

                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    logBuffer.clear();
                    // Stopping while paused folds the open pause into the offset. For example,
                    // pausedMillis 3 and a pause started 5000 ms ago give (5000 + 3) / 1000 = 5,
                    // so the offset becomes 8.
                    if (pauseState == 1) {
                        pausedMillis += (SystemClock.uptimeMillis() - pauseStartMillis + pausedMillis) / 1000;
                    }
                    // Clears pause so the next recording and the charts start running; the icon is
                    // set to match.
                    pauseState = 0;
                    button.setImageResource(R.drawable.pause);
                }

            }

        });

        // Pause toggle: each press increments pauseState, 1 pauses, and 2 resumes and drops back
        // to 0.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pauseState++;
                if (pauseState == 1) {
                    button.setImageResource(R.drawable.play);
                    // Uptime at pause start; the resume branch measures the pause from here.
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }

                }

                if (pauseState == 2) {
                    button.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();

                    // Converts the pause to whole seconds. For example, a 4200 ms pause with
                    // pausedMillis 3 gives (4200 + 3) / 1000 = 4, and the next lines make
                    // pausedMillis 4 + 3 = 7.
                    totalElapsedSeconds = (pauseEndMillis - pauseStartMillis + pausedMillis) / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    pausedMillis = totalElapsedSeconds + pausedMillis;

                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }

            }

        });

        // Leaves this screen for RollerCoasterFragment; the helper stops the task and the
        // listeners first.
        swapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchToRollerCoasterFragment();
            }

        });

        // Same density table as configureCharts, applied to the g-force renderer.
        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW: {
                gForceRenderer.a0(new int[]{20, 30, 15, 0});
                gForceRenderer.j1(14);
                gForceRenderer.U(14);
                gForceRenderer.Y(14);
                gForceRenderer.Z(14);
                break;
            }
            case DisplayMetrics.DENSITY_MEDIUM: {
                gForceRenderer.a0(new int[]{20, 30, 15, 0});
                gForceRenderer.j1(14);
                gForceRenderer.U(14);
                gForceRenderer.Y(14);
                gForceRenderer.Z(14);
                break;
            }
            case DisplayMetrics.DENSITY_HIGH: {
                gForceRenderer.a0(new int[]{20, 30, 15, 0});
                gForceRenderer.j1(21);
                gForceRenderer.U(21);
                gForceRenderer.Y(21);
                gForceRenderer.Z(21);
                break;
            }
            case DisplayMetrics.DENSITY_XHIGH: {
                gForceRenderer.a0(new int[]{20, 30, 25, 0});
                gForceRenderer.j1(28);
                gForceRenderer.U(28);
                gForceRenderer.Y(28);
                gForceRenderer.Z(28);
                break;
            }
            case DisplayMetrics.DENSITY_XXHIGH: {
                gForceRenderer.a0(new int[]{20, 55, 50, 0});
                gForceRenderer.j1(40);
                gForceRenderer.U(40);
                gForceRenderer.Y(40);
                gForceRenderer.Z(40);
                break;
            }
            case DisplayMetrics.DENSITY_XXXHIGH: {
                gForceRenderer.a0(new int[]{20, 55, 75, 0});
                gForceRenderer.j1(55);
                gForceRenderer.U(55);
                gForceRenderer.Y(55);
                gForceRenderer.Z(55);
                break;
            }
            default:
                gForceRenderer.a0(new int[]{20, 30, 15, 0});
                gForceRenderer.j1(28);
                gForceRenderer.U(28);
                gForceRenderer.Y(28);
                gForceRenderer.Z(28);
        }

        // Covers densities strictly between 480 and 640 dpi, which the switch sends to the
        // default.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH
                && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            gForceRenderer.a0(new int[]{20, 55, 75, 0});
            gForceRenderer.j1(55);
            gForceRenderer.U(55);
            gForceRenderer.Y(55);
            gForceRenderer.Z(55);
        }

        gForceRenderer.X(true);
        gForceRenderer.T(getString(R.string.g_force_vs_time));
        gForceRenderer.Q(true);
        gForceRenderer.S(Color.rgb(33, 33, 33));
        gForceRenderer.s1(getString(R.string.time));
        gForceRenderer.A1(getString(R.string.g_force));
        gForceRenderer.c0(true);
        gForceRenderer.V(true);
        gForceRenderer.k1(Color.rgb(33, 33, 33));
        gForceRenderer.R(Color.WHITE);
        gForceRenderer.l1(true, true);
        gForceRenderer.C1(true, true);
        gForceRenderer.y1(Paint.Align.LEFT);

        final String TAG = getString(R.string.title_activity_accelerometer) + (gForceDataset.e() + 1);
        XYSeries mCurrentSeries = new XYSeries(TAG);

        // x = red
        gForceRendererX.f(Color.rgb(211, 47, 47));
        // y = green
        gForceRendererY.f(Color.rgb(76, 175, 80));
        // z = blue
        gForceRendererZ.f(Color.rgb(79, 195, 247));

        gForceRenderer.a(gForceRendererX);
        gForceRenderer.a(gForceRendererY);
        gForceRenderer.a(gForceRendererZ);

        // Added in x, y, z order to match the renderer order just above.
        gForceSeriesX = new XYSeries("x");
        gForceSeriesY = new XYSeries("y");
        gForceSeriesZ = new XYSeries("z");

        // The order of adding data series to the dataset is x,y,z based
        gForceDataset.b(gForceSeriesX);
        gForceDataset.b(gForceSeriesY);
        gForceDataset.b(gForceSeriesZ);

        final XYSeriesRenderer thickRenderer = new XYSeriesRenderer();

        // Must run before onResume, which builds the second chart view from accelDataset and
        // accelRenderer.
        configureCharts();

        return rootView;
    }

    /**
     * Cancel the update task and unregister the sensors unless recording.
     */
    @Override
    public void onPause() {
        // updateTask is always set here, since onResume creates it and runs before any onPause.
        // While recording, the listener stays registered, so onSensorChanged keeps logging and
        // flushing even though the charts stop advancing.
        updateTask.cancel(true);
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A recording still open is written out and closed here, so rows buffered since the last
        // flush reach the file.
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String sensorData = "";
                Iterator<String> iterator = logBuffer.iterator();
                while (iterator.hasNext()) {
                    sensorData = sensorData + iterator.next();
                }
                // Appends the fewer than 100 rows left since the last periodic flush.
                logWriter.append(sensorData);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any listeners that onPause left registered during recording before the four
        // registrations below.
        sensorManager.unregisterListener(this);

        loadPreferences();
        // Cancels an unfinished task so that only one loop advances elapsedSeconds; two loops
        // would add 0.2 s per 100 ms.
        if (updateTask == null
                || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
        } else {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        // The application context is passed as the task parameter; doInBackground does not read
        // it.
        updateTask.execute(getActivity().getApplicationContext());

        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());

        // Each true flag queues its own replacement in the order checked. commit only schedules,
        // so the rest of onResume still runs against this fragment's views.
        accelBaro = sharedPref.getBoolean("accelbaro", false);
        accelGyro = sharedPref.getBoolean("accelgyro", false);
        linearBaro = sharedPref.getBoolean("linearbaro", false);

        // Keeps the screen on while this screen is showing when "screen_on" is set, and clears the
        // flag otherwise.
        if (sharedPref.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (accelBaro) {
            Fragment fragment = new RollerCoasterFragment();
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();

            // Replace whatever is in the fragment_container view with this
            // fragment
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }
        if (accelGyro) {
            Fragment fragment = new fragment_accelgyro();
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();

            // Replace whatever is in the fragment_container view with this
            // fragment
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }
        if (linearBaro) {
            Fragment fragment = new RollerCoasterFragmentLinearBaro();
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();

            // Replace whatever is in the fragment_container view with this
            // fragment
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        boolean fastest = sharedPref.getBoolean("fastest", false);
        boolean game = sharedPref.getBoolean("game", false);
        boolean ui = sharedPref.getBoolean("ui", false);
        boolean normal = sharedPref.getBoolean("normal", false);

        useLocalTime = sharedPref.getBoolean("checkboxPrefLocal", false);

        boolean lineSmall = sharedPref.getBoolean("linesmall", false);
        boolean lineMedium = sharedPref.getBoolean("linemedium", false);
        boolean lineLarge = sharedPref.getBoolean("linelarge", false);

        // Width 2.0 is applied first; the flags then apply 1.0, 2.0 and 4.0 in the order small,
        // medium, large, so the last true flag wins, e.g. small and large both set leave 4.0.
        gForceRendererX.u(2.0f);
        gForceRendererY.u(2.0f);
        gForceRendererZ.u(2.0f);
        thickRenderer.u(2.0f);

        if (lineSmall) {
            gForceRendererX.u(1.0f);
            gForceRendererY.u(1.0f);
            gForceRendererZ.u(1.0f);
            thickRenderer.u(1.0f);

        }
        if (lineMedium) {
            gForceRendererX.u(2.0f);
            gForceRendererY.u(2.0f);
            gForceRendererZ.u(2.0f);
            thickRenderer.u(2.0f);
        }
        if (lineLarge) {
            gForceRendererX.u(4.0f);
            gForceRendererY.u(4.0f);
            gForceRendererZ.u(4.0f);
            thickRenderer.u(4.0f);
        }

        // getView() is non-null here because onResume follows onCreateView.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView()
                    .findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), gForceDataset, gForceRenderer);
            gForceRenderer.V(true);
            // Returns true, consuming the long press, only when a series point lies under the
            // touch.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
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

                public void panApplied() {
                }

            });
            layout.addView(chartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }

        // Register listener to Accelerometer
        sensorManager.registerListener(RollerCoasterLinearFragment.this,
                sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(RollerCoasterLinearFragment.this,
                sensorManager
                        .getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_UI);

        sensorManager.registerListener(RollerCoasterLinearFragment.this,
                sensorManager
                        .getDefaultSensor(Sensor.TYPE_PRESSURE),
                SensorManager.SENSOR_DELAY_UI);

        sensorManager.registerListener(RollerCoasterLinearFragment.this,
                sensorManager
                        .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                SensorManager.SENSOR_DELAY_UI);

        // Built once, like the g-force chart; it is filled from the same dataset that
        // configureCharts created in onCreateView.
        if (barometerChartView == null) {

            LinearLayout layout = (LinearLayout) getView()
                    .findViewById(R.id.barometerGraph);
            barometerChartView = ChartFactory.b(getActivity(), accelDataset,
                    accelRenderer);

            accelRenderer.V(true);
            barometerChartView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return barometerChartView.getCurrentSeriesAndPoint() != null;
                }
            });
            barometerChartView.addZoomListener(new ZoomListener() {

                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                public void zoomReset() {
                }

            }, true, true);
            barometerChartView.a(new PanListener() {

                public void panApplied() {
                }

            });
            layout.addView(barometerChartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Called when the values of a registered sensor have changed.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Dividing by 9.8 turns m/s² into g, e.g. 19.6 becomes 2.0 and is shown as "2.00".
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelGx = event.values[0] / 9.8;
            accelGy = event.values[1] / 9.8;
            accelGz = event.values[2] / 9.8;
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            gyroX = event.values[0];
            gyroY = event.values[1];
            gyroZ = event.values[2];
        }

        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            pressure = event.values[0];
        }

        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            linearAccX = event.values[0];
            linearAccY = event.values[1];
            linearAccZ = event.values[2];
        }

        // Every event from any sensor formats all the latest values, so each logged row mixes the
        // newest reading of each sensor rather than readings from one instant.
        final String stringMARX = numberFormat.format(linearAccX);
        final String stringMARY = numberFormat.format(linearAccY);
        final String stringMARZ = numberFormat.format(linearAccZ);

        final String stringWARX = numberFormat.format(gyroX);
        final String stringWARY = numberFormat.format(gyroY);
        final String stringWARZ = numberFormat.format(gyroZ);
        final String stringBAR = numberFormat.format(pressure);
        final String stringGX = numberFormat.format(accelGx);
        final String stringGY = numberFormat.format(accelGy);
        final String stringGZ = numberFormat.format(accelGz);

        // A row is logged only while recording, not paused and with triggerLevel non-negative. The
        // two blocks differ only in the time column and are exclusive through useLocalTime.
        if (recordState == 1) {
            if (pauseState == 0) {
                if (triggerLevel >= 0) {
                    if (!useLocalTime) {
                        // Elapsed seconds, e.g. 2500 ms gives 2.5. Because recordStartMillis is a
                        // double, the division keeps the fraction.
                        recordTime = (System.currentTimeMillis() - recordStartMillis) / 1000;
                        // store the row as strings in the logBuffer

                        logBuffer.add(recordTime + separator);
                        logBuffer.add(stringGX + separator);
                        logBuffer.add(stringGY + separator);
                        logBuffer.add(stringGZ + separator);

                        logBuffer.add(stringMARX + separator);
                        logBuffer.add(stringMARY + separator);
                        logBuffer.add(stringMARZ + separator);

                        logBuffer.add(stringWARX + separator);
                        logBuffer.add(stringWARY + separator);
                        logBuffer.add(stringWARZ + separator);
                        logBuffer.add(stringBAR + "\n");

                        sampleCount++;
                    }
                }
            }
        }

        if (recordState == 1) {
            if (pauseState == 0) {
                if (triggerLevel >= 0) {
                    // Local-clock variant: the time column is the formatted time of day, with a
                    // colon before the milliseconds.
                    if (useLocalTime) {
                        final String date_time = new SimpleDateFormat("HH:mm:ss:SSS")
                                .format(new Date());

                        // store the row as strings in the logBuffer
                        logBuffer.add(date_time + separator);

                        logBuffer.add(stringGX + separator);
                        logBuffer.add(stringGY + separator);
                        logBuffer.add(stringGZ + separator);

                        logBuffer.add(stringMARX + separator);
                        logBuffer.add(stringMARY + separator);
                        logBuffer.add(stringMARZ + separator);

                        logBuffer.add(stringWARX + separator);
                        logBuffer.add(stringWARY + separator);
                        logBuffer.add(stringWARZ + separator);

                        logBuffer.add(stringBAR + "\n");
                        sampleCount++;
                    }

                }
            }
        }

        // write out log at sample limit
        if (sampleCount == 100) {
            // write out buffers
            String sensorData = "";
            Iterator<String> iterator = logBuffer.iterator();
            while (iterator.hasNext()) {
                String currentValue = iterator.next();
                sensorData = sensorData + currentValue;
            }
            try {
                // On failure the error is only printed, and the buffer is still cleared below, so
                // those rows are not retried.
                logWriter.append(sensorData);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;

            // clear buffers
            logBuffer.clear();

        }

        // Set the value to views.
        xValuesView.setText("x: " + stringGX + " ");
        yValuesView.setText("y: " + stringGY + " ");
        zValuesView.setText("z: " + stringGZ + " ");

        gForceXView.setText("x: " + stringWARX + " ");
        gForceYView.setText("y: " + stringWARY + " ");
        gForceZView.setText("z: " + stringWARZ + " ");
        barometerValueView.setText("x: " + stringBAR + " ");

        accelXView.setText("x: " + stringMARX + " ");
        accelYView.setText("y: " + stringMARY + " ");
        accelZView.setText("z: " + stringMARZ + " ");
    }

    /**
     * Background timer for the charts. doInBackground loops every 100 ms and calls
     * publishProgress, so onProgressUpdate adds points and redraws on the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {

            // Passed to publishProgress; onProgressUpdate does not use the value.
            int counter = 0;
            while (true) {
                try {
                    // A fixed 100 ms sleep, while elapsedSeconds adds 0.1 no matter how long the
                    // pass really took.
                    Thread.sleep(100);

                    double renderer_min_x = gForceRenderer.s0();
                    double renderer_max_x = gForceRenderer.u0();

                    double accel_renderer_min_x = accelRenderer
                            .s0();
                    double accel_renderer_max_x = accelRenderer
                            .u0();

                    elapsedSeconds += 0.1;
                    // cancel(true) interrupts the sleep, and the InterruptedException lands in the
                    // catch below; the loop then ends at this check on the next pass.
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // Runs unless both values read above are +Double.MAX_VALUE or
                    // -Double.MAX_VALUE.
                    if ((renderer_min_x != java.lang.Double.MAX_VALUE && renderer_min_x != -java.lang.Double.MAX_VALUE)
                            || (renderer_max_x != java.lang.Double.MAX_VALUE && renderer_max_x != -java.lang.Double.MAX_VALUE)) {

                        double xmax = gForceDataset
                                .d(1).l();
                        double xLimit = Math
                                .abs((renderer_min_x - renderer_max_x));
                        // The latest value minus the current span, e.g. 30 minus |9 - 30| = 21
                        // gives 9, which keeps the same span ending at the latest value.
                        double offsetx = xmax - xLimit;
                        if (pauseState == 1) {
                            // if paused - then don't move chart on when you drag
                            gForceRenderer.l1(true, true);
                            gForceRenderer.C1(true, false);
                        } else {
                            gForceRenderer.l1(false, true);
                            gForceRenderer.C1(true, true);
                            gForceRenderer.o1(xmax);
                            gForceRenderer.q1(offsetx);
                        }
                    }
                    if ((accel_renderer_min_x != java.lang.Double.MAX_VALUE && accel_renderer_min_x != -java.lang.Double.MAX_VALUE)
                            || (accel_renderer_max_x != java.lang.Double.MAX_VALUE && accel_renderer_max_x != -java.lang.Double.MAX_VALUE)) {
                        accelRenderer
                                .G0();
                        double accelXMax = accelDataset
                                .d(0).l();
                        // Uses the span taken from gForceRenderer, not from accelRenderer, so both
                        // charts get the same window width.
                        double yLimit = Math
                                .abs((renderer_min_x - renderer_max_x));
                        double offsety = accelXMax - yLimit;

                        if (pauseState == 1) {
                            // stop screen from advancing when paused
                            accelRenderer.l1(true,
                                    true);
                            gForceRenderer.C1(true, false);
                        } else {
                            accelRenderer.l1(false,
                                    true);
                            gForceRenderer.C1(true, true);
                            accelRenderer.o1(accelXMax);
                            accelRenderer.q1(offsety);
                        }
                    }

                    // Hands the tick to onProgressUpdate on the UI thread; the counter rises by 1
                    // per tick.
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

            // One point per series per tick while running. The g-force x value is shifted back by
            // the pause offset, e.g. 12.0 - 7 = 5.0, while the linear-acceleration x value is not
            // shifted.
            if (pauseState != 1) {
                gForceSeriesX.add(elapsedSeconds - pausedMillis, accelGx);
                gForceSeriesY.add(elapsedSeconds - pausedMillis, accelGy);
                gForceSeriesZ.add(elapsedSeconds - pausedMillis, accelGz);
                accelSeriesX.add(elapsedSeconds, linearAccX);
                accelSeriesY.add(elapsedSeconds, linearAccY);
                accelSeriesZ.add(elapsedSeconds, linearAccZ);
            }

            double gForceXMax = gForceDataset
                    .d(1).l();
            // gForceXMax minus 21 is below 3 only while gForceXMax is under 24, e.g. 10 gives -11;
            // only then are the bounds set here, after which the background loop's calls take
            // over.
            double gForceXMin = gForceXMax - 21;
            if (gForceXMin < 3) {
                gForceRenderer.q1(gForceXMin);
                gForceRenderer.o1(gForceXMax);
            }

            // Redraw the g-force chart
            if (chartView != null) {
                // Redraws are skipped while paused, so the chart stays still while it is dragged.
                if (pauseState != 1) {
                    chartView.c();
                }
            }

            double accelXMax = accelDataset
                    .d(0).l();
            // Same 21-unit window test for the acceleration chart, based on the value read from
            // accelDataset.
            double accelXMin = accelXMax - 21;

            if (accelXMin < 3) {
                accelRenderer.q1(gForceXMin);
                accelRenderer.o1(gForceXMax);
            }

            // Redraw the acceleration chart
            if (barometerChartView != null) {
                // Like the g-force chart, it is redrawn only when not paused.
                if (pauseState != 1) {
                    barometerChartView.c();
                }
            }
        }
    }

}
