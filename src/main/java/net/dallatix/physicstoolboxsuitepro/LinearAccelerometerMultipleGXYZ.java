/*
 * Shows the device's linear acceleration on four live line charts (x, y, z and the magnitude of
 * the three) with text readouts, and can record samples to a CSV file that is renamed and shared
 * when recording stops. onSensorChanged stores offset-corrected readings in fields, computes the
 * magnitude, updates the text and buffers log rows. The background Update task ticks every 100 ms
 * and, through onProgressUpdate on the UI thread, appends the latest stored values to the series
 * and repaints. The floating button steps recordingPhase through start and stop, and the pause
 * button toggles recordingState, which freezes charting and logging. onCreateView builds renderers
 * and datasets before onResume creates the chart views, registers the listener and starts the
 * task.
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
 * The fragment registers itself as the sensor listener, so sensor callbacks land in
 * onSensorChanged on the main thread, since registerListener is called without a Handler. Field
 * initializers run before the constructor, so every renderer, dataset and format below exists
 * before onCreateView uses it.
 */
public class LinearAccelerometerMultipleGXYZ extends Fragment implements SensorEventListener {
    /**
     * Null until the first onResume creates it; onPause and switchToLinearAcceleration call cancel
     * on it without a null check, so both rely on onResume having run first.
     */
    protected LinearAccelerometerMultipleGXYZ.Update updateTask;
    /**
     * Refreshed by loadPreferences; when true, onResume replaces this fragment with the FFT view.
     */
    boolean fftLinear = false;
    /**
     * Chooses the first log column: false writes seconds since recording began, true writes the
     * wall-clock time of the sample.
     */
    boolean timestampMode;
    private SensorManager sensorManager;
    double lastUpdateTime = 0;
    /**
     * Seconds from recordStartTime to the current sample; recordStartTime is a double, so the
     * division keeps fractions.
     */
    double elapsedSeconds;
    private GraphicalView xChartView;
    private GraphicalView yChartView;
    private GraphicalView zChartView;
    private GraphicalView totalChartView;
    /**
     * Per-axis zero corrections in m/s², read in onResume from stored preferences, using the
     * current value as the default. onSensorChanged subtracts them from each raw reading.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Wall-clock milliseconds taken when recording starts; the time column counts from here.
     */
    double recordStartTime;
    /**
     * One renderer per axis chart. The y and z renderers are also reachable as ySeriesRenderer and
     * zSeriesRenderer, which point to these same objects.
     */
    XYSeriesRenderer xLineRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yLineRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zLineRenderer = new XYSeriesRenderer();
    String timeText;
    /**
     * Each series is created in its chart's setup code and receives one point per update tick in
     * onProgressUpdate.
     */
    private XYSeries ySeries;
    private XYSeries zSeries;
    private XYSeries totalSeries;
    private XYSeries xSeries;
    /**
     * Per-chart settings objects, filled in the setup methods and later read and adjusted by the
     * Update task every 100 ms.
     */
    private XYMultipleSeriesRenderer yChartSettings = new XYMultipleSeriesRenderer();
    private XYMultipleSeriesRenderer zChartSettings = new XYMultipleSeriesRenderer();

    private XYMultipleSeriesRenderer totalChartSettings = new XYMultipleSeriesRenderer();
    /**
     * Each dataset is given exactly one series in its setup method, which is why the update code
     * always reads back index 0.
     */
    private XYMultipleSeriesDataset yDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesDataset zDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesDataset totalDataset = new XYMultipleSeriesDataset();

    /**
     * Configures the y chart: sizes from the screen density first, then styling, then attaches the
     * renderer and the series. onCreateView calls it once, after the x chart is set up; onResume
     * later builds the chart view from these objects.
     */
    public void setupYChart() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height;
        int width;
        width = metrics.densityDpi;
        // Only the exact density buckets listed match; any other value, such as 420 or 560 dpi,
        // falls to the default case.
        switch (width) {
            case 120:
                yChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 14;
                yChartSettings.j1(height);
                yChartSettings.U(height);
                yChartSettings.Y(height);
                yChartSettings.Z(height);
                break;

            case 160:
                yChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 14;
                yChartSettings.j1(height);
                yChartSettings.U(height);
                yChartSettings.Y(height);
                yChartSettings.Z(height);
                break;

            case 240:
                yChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 21;
                yChartSettings.j1(height);
                yChartSettings.U(height);
                yChartSettings.Y(height);
                yChartSettings.Z(height);
                break;

            case 320:
                yChartSettings.a0(new int[]{20, 30, 25, 0});
                height = 28;
                yChartSettings.j1(height);
                yChartSettings.U(height);
                yChartSettings.Y(height);
                yChartSettings.Z(height);
                break;

            case 480:
                yChartSettings.a0(new int[]{20, 40, 40, 0});
                height = 36;
                yChartSettings.j1(height);
                yChartSettings.U(height);
                yChartSettings.Y(height);
                yChartSettings.Z(height);
                break;

            case 640:
                yChartSettings.a0(new int[]{20, 75, 75, 0});
                height = 55;
                yChartSettings.j1(height);
                yChartSettings.U(height);
                yChartSettings.Y(height);
                yChartSettings.Z(height);
                break;

            // For the y chart the default case uses the same four-number array as the 640 bucket,
            // with height 28.
            default:
                yChartSettings.a0(new int[]{20, 75, 75, 0});
                height = 28;
                yChartSettings.j1(height);
                yChartSettings.U(height);
                yChartSettings.Y(height);
                yChartSettings.Z(height);
                break;
        }

        // Runs after the switch and overrides it: a 560 dpi screen first takes the default case
        // with height 28, then this block raises it to 55.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
            // if the density is between 480 and 640 use the following settings for the labels
            yChartSettings.a0(new int[]{20, 75, 75, 0});
            yChartSettings.j1(55);
            yChartSettings.U(55);
            yChartSettings.Y(55);
            yChartSettings.Z(55);
        }

        yChartSettings.X(true);
        yChartSettings.Q(true);
        yChartSettings.S(Color.rgb(33, 33, 33));
        yChartSettings.A1(getString(R.string.acceleration));
        yChartSettings.c0(true);
        yChartSettings.V(true);
        // set axes label color
        yChartSettings.k1(Color.rgb(33, 33, 33));
        yChartSettings.R(Color.WHITE);
        // initialize to true to have initial scale on plot
        yChartSettings.l1(true, true);
        yChartSettings.C1(true, true);
        yChartSettings.y1(Paint.Align.LEFT);

        String title = this.getString(R.string.barometer)+ (yDataset.e()+1);

        // Creating a series object
        new XYSeries(
                title);
        // ySeriesRenderer is the same object as yLineRenderer, so this colour and the widths set
        // in onResume affect one renderer.
        ySeriesRenderer.f(Color.rgb(76, 175, 80));
        yChartSettings.a(ySeriesRenderer);

        // Adding the series to the dataset
        ySeries = new XYSeries("y");
        // The 2f given here is replaced in onResume, which runs after onCreateView and passes 4, 3
        // or 7 to the same renderer.
        ySeriesRenderer.u(2f);
        yDataset.b(ySeries);
    }
    /**
     * Same pattern as the y chart, but the default case here uses {20, 30, 15, 0}, and the
     * override for densities between 480 and 640 uses {20, 55, 75, 0}.
     */
    public void setupZChart() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height;
        int width;
        width = metrics.densityDpi;
        switch (width) {
            case 120:
                zChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 14;
                zChartSettings.j1(height);
                zChartSettings.U(height);
                zChartSettings.Y(height);
                zChartSettings.Z(height);
                break;

            case 160:
                zChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 14;
                zChartSettings.j1(height);
                zChartSettings.U(height);
                zChartSettings.Y(height);
                zChartSettings.Z(height);
                break;

            case 240:
                zChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 21;
                zChartSettings.j1(height);
                zChartSettings.U(height);
                zChartSettings.Y(height);
                zChartSettings.Z(height);
                break;

            case 320:
                zChartSettings.a0(new int[]{20, 30, 25, 0});
                height = 28;
                zChartSettings.j1(height);
                zChartSettings.U(height);
                zChartSettings.Y(height);
                zChartSettings.Z(height);
                break;

            case 480:
                zChartSettings.a0(new int[]{20, 40, 40, 0});
                height = 36;
                zChartSettings.j1(height);
                zChartSettings.U(height);
                zChartSettings.Y(height);
                zChartSettings.Z(height);
                break;

            case 640:
                zChartSettings.a0(new int[]{20, 75, 75, 0});
                height = 55;
                zChartSettings.j1(height);
                zChartSettings.U(height);
                zChartSettings.Y(height);
                zChartSettings.Z(height);
                break;

            default:
                zChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 28;
                zChartSettings.j1(height);
                zChartSettings.U(height);
                zChartSettings.Y(height);
                zChartSettings.Z(height);
                break;
        }

        // A 560 dpi screen takes the default case and is then moved to height 55 by this block.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640){
            // if the density is between 480 and 640 use the following settings for the labels
            zChartSettings.a0(new int[]{20, 55, 75, 0});
            zChartSettings.j1(55);
            zChartSettings.U(55);
            zChartSettings.Y(55);
            zChartSettings.Z(55);
        }

        zChartSettings.X(true);
        zChartSettings.Q(true);
        zChartSettings.S(Color.rgb(33, 33, 33));
        zChartSettings.c0(true);
        zChartSettings.V(true);
        zChartSettings.k1(Color.rgb(33, 33, 33));
        zChartSettings.R(Color.WHITE);
        // initialize to true to have initial scale on plot
        zChartSettings.l1(true, true);

        zChartSettings.C1(true, true);

        zChartSettings.y1(Paint.Align.LEFT);

        String title = this.getString(R.string.barometer)+ (zDataset.e()+1);

        // Creating a series object
        new XYSeries(
                title);
        // zSeriesRenderer is the same object as zLineRenderer, so line widths set in onResume
        // apply here as well.
        zSeriesRenderer.f(Color.rgb(33, 150, 243));
        zChartSettings.a(zSeriesRenderer);

        // Adding the series to the dataset
        zSeries = new XYSeries("z");
        zSeriesRenderer.u(2f);
        zDataset.b(zSeries);
    }
    /**
     * Same sizing pattern as the z chart. Unlike the y and z charts it passes the time string, and
     * it is set up last in onCreateView.
     */
    public void setupTotalChart() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height;
        int width;
        width = metrics.densityDpi;
        switch (width) {
            case 120:
                totalChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 14;
                totalChartSettings.j1(height);
                totalChartSettings.U(height);
                totalChartSettings.Y(height);
                totalChartSettings.Z(height);
                break;

            case 160:
                totalChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 14;
                totalChartSettings.j1(height);
                totalChartSettings.U(height);
                totalChartSettings.Y(height);
                totalChartSettings.Z(height);
                break;

            case 240:
                totalChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 21;
                totalChartSettings.j1(height);
                totalChartSettings.U(height);
                totalChartSettings.Y(height);
                totalChartSettings.Z(height);
                break;

            case 320:
                totalChartSettings.a0(new int[]{20, 30, 25, 0});
                height = 28;
                totalChartSettings.j1(height);
                totalChartSettings.U(height);
                totalChartSettings.Y(height);
                totalChartSettings.Z(height);
                break;

            case 480:
                totalChartSettings.a0(new int[]{20, 40, 40, 0});
                height = 36;
                totalChartSettings.j1(height);
                totalChartSettings.U(height);
                totalChartSettings.Y(height);
                totalChartSettings.Z(height);
                break;

            case 640:
                totalChartSettings.a0(new int[]{20, 75, 75, 0});
                height = 55;
                totalChartSettings.j1(height);
                totalChartSettings.U(height);
                totalChartSettings.Y(height);
                totalChartSettings.Z(height);
                break;

            default:
                totalChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 28;
                totalChartSettings.j1(height);
                totalChartSettings.U(height);
                totalChartSettings.Y(height);
                totalChartSettings.Z(height);
                break;
        }

        // Same override as the other charts: densities strictly between 480 and 640, such as 560,
        // end with height 55.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640){
            // if the density is between 480 and 640 use the following settings for the labels
            totalChartSettings.a0(new int[]{20, 55, 75, 0});
            totalChartSettings.j1(55);
            totalChartSettings.U(55);
            totalChartSettings.Y(55);
            totalChartSettings.Z(55);
        }


        totalChartSettings.X(true);
        totalChartSettings.Q(true);
        totalChartSettings.S(Color.rgb(33, 33, 33));
        totalChartSettings.s1(getString(R.string.time));
        totalChartSettings.c0(true);
        totalChartSettings.V(true);
        totalChartSettings.k1(Color.rgb(33, 33, 33));
        totalChartSettings.R(Color.WHITE);
        // initialize to true to have initial scale on plot
        totalChartSettings.l1(true, true);

        totalChartSettings.C1(true, true);

        totalChartSettings.y1(Paint.Align.LEFT);

        String title = this.getString(R.string.barometer)+ (totalDataset.e()+1);

        // Creating a series object
        new XYSeries(
                title);
        // totalSeriesRenderer and totalLineRenderer refer to one object, so onResume's width
        // changes reach this white line.
        totalSeriesRenderer.f(Color.WHITE);
        totalChartSettings.a(totalSeriesRenderer);

        // Adding the series to the dataset
        totalSeries = new XYSeries("total");
        totalSeriesRenderer.u(2f);
        totalDataset.b(totalSeries);
    }

    /**
     * Three decimals for the magnitude (9.80665 becomes "9.807"); axisFormat gives four decimals
     * for the x, y and z log columns and the elapsed-time column.
     */
    DecimalFormat gForceFormat = new DecimalFormat("0.000");
    DecimalFormat axisFormat = new DecimalFormat("0.0000");
    /**
     * Recomputed on every sensor event and used both for the on-screen total and for the last
     * column of each log row.
     */
    private String formattedTotal;
    public String formattedX;
    public String formattedY;
    public String formattedZ;

    // FOR DATA-RECORDING
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Opened when recording starts, appended to after every 100 buffered samples, and closed when
     * recording stops or in onDestroy. The file lives under storageDir, which is resolved once
     * when the fragment is constructed.
     */
    private BufferedWriter logWriter;
    /**
     * Counts samples buffered since the last append; each sample adds five strings to logBuffer.
     */
    private int recordCount = 0;

    /**
     * Shows an explanation dialog only when write permission is missing. The system request starts
     * only after the user taps OK, and show returns at once without waiting for the answer.
     */
    public void requestStoragePermission() {
        if (this.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder;
            alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertDialogBuilder.setTitle(this.getString(R.string.permission_required));
            alertDialogBuilder.setMessage(R.string.write_file_permission);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Asks for the permission with request code 1; the grant arrives
                    // asynchronously after the dialog.
                    ActivityCompat.requestPermissions(LinearAccelerometerMultipleGXYZ.this.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Holds the timestamp-based default name while recording, then the name the user confirms in
     * the file-name dialog.
     */
    private String fileName = "";
    /**
     * Column separator for the CSV; loadPreferences switches it to ";" when the locale uses a
     * comma decimal mark.
     */
    String separator = ",";
    /**
     * Sampling-rate choices read from preferences; onResume registers the sensor once for each
     * flag that is true, and falls back to the fastest rate when all four are false.
     */
    private boolean fastestMode;
    private boolean gameMode;
    private boolean uiMode;
    private boolean normalMode;
    /**
     * Magnitude of the corrected x, y and z readings. It is written by onSensorChanged and read by
     * onProgressUpdate to plot the total chart.
     */
    double totalG = 0;

    /**
     * Called from onResume and at the start of every floating-button click, so a changed separator
     * or time mode takes effect at the next resume or recording start.
     */
    private void loadPreferences(){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        // set the column separator based on the locale's decimal separator
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // With a comma decimal mark, a value like "1,5" would split a comma-separated column, so
        // ";" is used; with a dot mark the separator is ",". Any other decimal mark keeps the
        // previous separator.
        decimalSeparator = symbols.getDecimalSeparator();
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        boolean comma = prefs.getBoolean("comma", true);

        // The "checkboxPrefLocal" preference decides whether rows carry a clock timestamp instead
        // of elapsed seconds.
        timestampMode = prefs.getBoolean("checkboxPrefLocal", false);

        fastestMode = prefs.getBoolean("fastest", false);
        gameMode = prefs.getBoolean("game", false);
        uiMode = prefs.getBoolean("ui", false);
        normalMode = prefs.getBoolean("normal", false);

        Boolean average = prefs.getBoolean("movingaverage", false);
        fftLinear = prefs.getBoolean("fftlinear", false);


    }
    /**
     * Stops this screen's work before swapping in the plain linear acceleration fragment. It needs
     * updateTask to be set, which onResume does.
     */
    private void switchToLinearAcceleration() {
        // switch back to the linear acceleration fragment
        updateTask.cancel(true);
        // Unregisters unconditionally. This matters because onPause keeps the listener registered
        // while recording is active.
        sensorManager.unregisterListener(this);
        LinearAccelerationFragment reset = new LinearAccelerationFragment();
        FragmentTransaction reg = getFragmentManager().beginTransaction();
        reg.replace(R.id.content_frame, reset);
        reg.commit();
    }
    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public  LinearAccelerometerMultipleGXYZ(){
        new DecimalFormat("0.00");
        new SimpleDateFormat("HH:mm:ss.SSS");
    }
    private XYMultipleSeriesDataset xDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer xChartSettings = new XYMultipleSeriesRenderer();

    /**
     * Inflates the layout, wires navigation and buttons, and configures all four charts' settings
     * and series. The chart views themselves are created in onResume, because that code looks up
     * containers through getView, which returns the view only after this method has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multi_linear_g_x_y_z, container, false);
        BottomNavigationView bottomNavigationView = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment selectedFragment = null;
                        // The graph and vector items open other fragments. The multichart item is
                        // this screen, so it leaves selectedFragment null and no transaction is
                        // made.
                        switch (item.getItemId()) {
                            case R.id.graph:
                                selectedFragment = new GXYZLinearAccelerometer();
                                break;
                            case R.id.multichart:
                                break;
                            case R.id.vector:
                                selectedFragment = new VectorLinearFragment();
                                break;
                        }
                        if (selectedFragment != null) {
                            FragmentTransaction reg = getFragmentManager()
                                    .beginTransaction();
                            reg.replace(R.id.content_frame,
                                    selectedFragment);
                            reg.commit();
                        }
                        // Returning false tells BottomNavigationView not to mark the tapped item
                        // as selected.
                        return false;
                    }

                });

        Locale currentLocale = Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // The same value is computed again in loadPreferences, which is where the CSV separator is
        // actually chosen.
        decimalSeparator = symbols.getDecimalSeparator();
        xValuesView = (TextView) rootView.findViewById(R.id.x_values);
        yValuesView = (TextView) rootView.findViewById(R.id.y_values);
        zValuesView = (TextView) rootView.findViewById(R.id.z_values);
        totalValueView = (TextView) rootView.findViewById(R.id.valueg);
        totalValueView.setTextColor(Color.WHITE);


        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        final boolean axisLG = prefs.getBoolean("axisLG", true);
        final boolean axisLX = prefs.getBoolean("axisLX", true);
        final boolean axisLY = prefs.getBoolean("axisLY", true);
        final boolean axisLZ = prefs.getBoolean("axisLZ", true);

        sensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        sensorManager.getDefaultSensor(
                Sensor.TYPE_LINEAR_ACCELERATION);

        // Static label shown beside the total value, which onSensorChanged updates.
        totalGForceView = (TextView) rootView.findViewById(R.id.total_g_force);
        totalGForceView.setText(getString(R.string.total_acceleration));

        xChartSettings.W(true);


        final ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);
        final long startTime = System.currentTimeMillis();
        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        // Used in the file-name dialog to store the last confirmed name under "fileName".
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        lastUpdateTime = System.currentTimeMillis();


        // Posting defers requestLayout until after the button is attached and laid out.
        fab.post(new Runnable() {
            public void run() {
                fab.requestLayout();
            }
        });

        // Click handler for the recording button. Each click with permission granted advances
        // recordingPhase: 0 to 1 opens the file and starts buffering, and 1 to 2 writes out the
        // remainder, closes the file, asks for a name and shares it.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runtime permissions exist from API 23, so older versions skip the dialog.
                if (Build.VERSION.SDK_INT >= 23) {
                    //REQUEST STORAGE PERMISSION
                    requestStoragePermission();
                }

                // Checked right after requestStoragePermission, which does not block. On a first
                // tap without permission the phase does not advance and neither branch below runs;
                // recording begins on a later tap once permission is granted.
                if (LinearAccelerometerMultipleGXYZ.this.getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File PPDLocationDir = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    // The mkdir result is not checked; if the folder cannot be made, opening the
                    // FileWriter below throws and recordingPhase is reset to 0.
                    if (!PPDLocationDir.exists() && !PPDLocationDir.isDirectory()) {
                        PPDLocationDir.mkdir();
                    }
                    // Example: the first tap moves recordingPhase from 0 to 1 and starts
                    // recording; the second moves it to 2, which the stop branch handles and then
                    // sets back to 0.
                    recordingPhase++;
                }

                loadPreferences();
                // This File object is kept for the rename in the dialog's OK handler, which runs
                // after this click has returned.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");


                if (recordingPhase == 1){
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    // The default name is the date and time with all whitespace removed, so the
                    // space between date and time disappears and the two run together.
                    fileName = sdf.format(cal.getTime());
                    fileName = fileName.replaceAll("\\s+","");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // save start time and timestamp
                    recordStartTime = System.currentTimeMillis();

                    // recordStartTime was just set, so the first elapsed-time value is close to
                    // zero. FileWriter opened without the append flag truncates any earlier
                    // accelerometer_log.csv, and the header reads time,ax,ay,az,aT with the chosen
                    // separator.
                    try {
                        logWriter = new BufferedWriter(
                                new FileWriter( storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        logWriter.write("time" + separator + "ax" + separator+ "ay" + separator+ "az" + separator+ "aT" + "\n");

                    } catch (IOException e) {
                        // Error while creating file
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Returning to phase 0 lets the next tap try to open the file again, since
                        // the next click advances to 1.
                        recordingPhase = 0;
                        return;

                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }

                // Stop branch: the writer must be flushed and closed before the file is renamed
                // and shared.
                if (recordingPhase == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    //close the file
                    try {
                        // Writes the samples still buffered since the last batch append, which is
                        // fewer than 100.
                        StringBuilder data = new StringBuilder();
                        for(String row : logBuffer) {
                            data.append(row);
                        }
                        logWriter.append(data.toString());
                        logWriter.flush();
                        logWriter.close();

                        // Clearing here means the samples that were just written are not written a
                        // second time.
                        logBuffer.clear();
                        recordingPhase = 0;
                    } catch (IOException e) {
                        //if there is an error writing to the file
                        Log.e("One", "Could not write file " + e.getMessage());
                        // After a failed write the writer is still closed, so the file handle is
                        // released before the rename.
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // title alert dialog with time stamp as default filename
                    AlertDialog.Builder fileNameDialog = new AlertDialog.Builder(getActivity());
                    // Dialog for the final file name, prefilled with the timestamp-based default.
                    fileNameDialog.setTitle(getString(R.string.file_name));

                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is still empty here, so fullFileName is just fileName.
                    final String fullFileName = text.getText().toString()+fileName;
                    text.setText("");
                    text.append(fullFileName);

                    fileNameDialog.setView(text);

                    fileNameDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Takes whatever the user left in the box, even if it is empty.
                            fileName = text.getText().toString();
                            // save last used value
                            SharedPreferences.Editor editor = appPrefs.edit();
                            editor.putString("fileName", fileName);
                            editor.apply();

                            // code for renaming.
                            String newFileName = fileName + ".csv";
                            // The renamed file goes in the same folder, with ".csv" appended to
                            // the typed name.
                            File newFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + newFileName);
                            // The target is in the same folder. If the rename fails, the share
                            // below points at the fixed log name instead.
                            boolean success = file.renameTo(newFile);
                            // If renameTo returns false, the share points at accelerometer_log.csv
                            // and the snackbar shows that name, so the message matches the file
                            // that actually exists.
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newFile = file;
                                fileName = "accelerometer_log";
                            }
                            // FileProvider.getUriForFile throws IllegalArgumentException when the
                            // authority or the file's folder is not configured for the provider.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            // Without this flag the receiving app could not read the content URI.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //Read Permission
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));

                            // The empty listener exists only so the indefinite snackbar gets a
                            // dismiss action; tapping a snackbar action dismisses it.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved) +
                                            " " + "/PhysicsToolboxSuitePro/" + fileName + ".csv",
                                    Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener).show();

                            // close keyboard when dismiss file dialog
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            // The keyboard was forced open below, so it is hidden again explicitly
                            // once the dialog is confirmed.
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

                        }
                    });

                    // The keyboard is forced open so the user can edit the name at once.
                    fileNameDialog.show();
                    text.requestFocus();

                    inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(
                            InputMethodManager.SHOW_FORCED, 0);

                    // Resets the recording state whether or not the earlier close succeeded, and
                    // puts the button back to its start icon.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingPhase = 0;
                    logBuffer.clear();
                    // If recording is stopped while paused, the open pause still counts: paused at
                    // 10,000 ms and stopped at 13,000 ms adds 3,000 to totalPausedTime.
                    if (recordingState == 1) {
                        totalPausedTime += System.currentTimeMillis() - resumeStartTime;
                    }
                    recordingState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }

            }
        });


            //pause button
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // recordingState cycles 0, 1, 0: one click freezes the charts and logging, the
                    // next resumes them.
                    recordingState++;
                    if (recordingState == 1) {
                        pauseButton.setImageResource(R.drawable.play);
                        // Despite its name, resumeStartTime holds the moment the pause began; the
                        // resume click measures from it.
                        resumeStartTime = System.currentTimeMillis();
                        if (recordingPhase == 1) {
                            Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    if (recordingState == 2) {
                        pauseButton.setImageResource(R.drawable.pause);
                        recordingState = 0;
                        // Example: paused at 10,000 ms and resumed at 13,000 ms adds 3,000 ms,
                        // shifting later chart points 3 s to the left. Both timestamps are then
                        // zeroed.
                        pauseStartTime = System.currentTimeMillis();
                        totalPausedTime = (pauseStartTime - resumeStartTime) + totalPausedTime;
                        resumeStartTime = 0;
                        pauseStartTime = 0;
                        if (recordingPhase == 1) {
                            Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                        }
                    }

                }
            });

            // Leaves this screen for the plain linear acceleration fragment, stopping the task and
            // the sensor first.
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToLinearAcceleration();
                }
            });



        // set up x chart
        String title = this.getString(R.string.title_activity_accelerometer)+ (xDataset.e()+1);

        // Creating a series object
        new XYSeries(
                title);
        // Red line for the x axis; the renderer is attached to the settings after the density
        // sizing below.
        xLineRenderer.f(Color.rgb(211, 47, 47));
        xSeries = new XYSeries("x");
        // choose different labels using switch statements
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        int height;
        int width;
        width = metrics.densityDpi;

        // Same density bucketing as the other charts, but with different arrays for this chart;
        // values not listed, such as 420 dpi, use the default.
        switch (width) {
            case 120:
                xChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 14;
                xChartSettings.j1(height);
                xChartSettings.U(height);
                xChartSettings.Y(height);
                xChartSettings.Z(height);
                new XYSeries(
                        getString(R.string.gf));
                break;

            case 160:
                xChartSettings.a0(new int[]{20, 30, 15, 0});
                height = 14;
                xChartSettings.j1(height);
                xChartSettings.U(height);
                xChartSettings.Y(height);
                xChartSettings.Z(height);
                new XYSeries(
                        getString(R.string.gf));
                break;

            case 240:
                xChartSettings.a0(new int[]{20, 35, 25, 0});
                height = 21;
                xChartSettings.j1(height);
                xChartSettings.U(height);
                xChartSettings.Y(height);
                xChartSettings.Z(height);
                new XYSeries(
                        getString(R.string.gf));
                break;

            case 320:
                xChartSettings.a0(new int[]{20, 30, 25, 0});
                height = 28;
                xChartSettings.j1(height);
                xChartSettings.U(height);
                xChartSettings.Y(height);
                xChartSettings.Z(height);
                new XYSeries(
                        getString(R.string.gf));
                break;

            case 480:
                xChartSettings.a0(new int[]{20, 45, 50, 0});
                height = 36;
                xChartSettings.j1(height);
                xChartSettings.U(height);
                xChartSettings.Y(height);
                xChartSettings.Z(height);
                new XYSeries(
                        getString(R.string.g_force));
                break;

            case 640:
                xChartSettings.a0(new int[]{20, 65, 105, 0});
                height = 55;
                xChartSettings.j1(height);
                xChartSettings.U(height);
                xChartSettings.Y(height);
                xChartSettings.Z(height);

                new XYSeries(
                        getString(R.string.g_force));
                break;

            default:
                xChartSettings.a0(new int[]{20, 35, 25, 0});
                height = 28;
                xChartSettings.j1(height);
                xChartSettings.U(height);
                xChartSettings.Y(height);
                xChartSettings.Z(height);
                new XYSeries(
                        getString(R.string.g_force));
                break;
        }

        // Densities strictly between 480 and 640, such as 560, end with the 640 sizing and height
        // 55.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640){
            // if the density is between 480 and 640 use the following settings for the labels
            xChartSettings.a0(new int[]{20, 65, 105, 0});
            xChartSettings.j1(55);
            xChartSettings.U(55);
            xChartSettings.Y(55);
            xChartSettings.Z(55);
        }


        xChartSettings.a(xLineRenderer);
        xChartSettings.X(true);
        xChartSettings.T(getString(R.string.accel_vs_time));
        xChartSettings.Q(true);

        xChartSettings.S(Color.rgb(33, 33, 33));
        xChartSettings.c0(true);
        xChartSettings.k1(Color.rgb(33, 33, 33));
        xChartSettings.R(Color.WHITE);
        xChartSettings.l1(true, true);
        xChartSettings.C1(true, true);
        xChartSettings.y1(Paint.Align.LEFT);
        // The x chart gets its single series last, after all its settings are in place.
        xDataset.b(xSeries);

        // The y, z and total charts must be set up here, before onResume builds their views from
        // these objects.
        setupYChart();
        setupZChart();
        setupTotalChart();

        // return the layout
        return rootView;
    }

    /**
     * Stops the update task, so the charts stop advancing while hidden.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        // While a recording is running the sensor stays registered, so samples are still logged
        // while the screen is paused.
        if (recordingPhase != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * A recording still running when the fragment is destroyed is saved: the listener is removed
     * so no more rows arrive, then the buffer is written and the file closed. No rename or share
     * takes place.
     */
    @Override
    public void onDestroy() {
        if (recordingPhase == 1) {
            sensorManager.unregisterListener(this);
            try {
                StringBuilder data = new StringBuilder();
                for (String row : logBuffer) {
                    data.append(row);
                }
                logWriter.append(data.toString());
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logBuffer.clear();
            recordingPhase = 0;
        }
        super.onDestroy();
    }

    /**
     * Restarts all live work each time the fragment becomes visible: it reloads preferences,
     * starts a fresh update task, applies display options, builds the chart views once and
     * registers the sensor.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps the listener from being added twice, for example when a
        // recording kept it registered through onPause.
        sensorManager.unregisterListener(this);

        loadPreferences();

        // An older task still running is cancelled before a new one starts.
        if (updateTask != null
                && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new Update();
        // AsyncTask.execute runs tasks one at a time, so the new task starts only after the
        // cancelled one leaves its loop, which happens within about one 100 ms tick.
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());

        final boolean axisLG = prefs.getBoolean("axisLG", true);
        final boolean axisLX = prefs.getBoolean("axisLX", true);
        final boolean axisLY = prefs.getBoolean("axisLY", true);
        final boolean axisLZ = prefs.getBoolean("axisLZ", true);

        final boolean lineSmall = prefs.getBoolean("linesmall", false);
        final boolean lineMedium = prefs.getBoolean("linemedium", false);
        final boolean lineLarge = prefs.getBoolean("linelarge", false);
        final boolean keepScreenOn = prefs.getBoolean("screen_on", false);
        Boolean vectorMode = prefs.getBoolean("vector_data_display_linear", false);

        // When the FFT preference is on, this fragment is replaced with the FFT view.
        if (fftLinear) {
            // switch to fft graph
            FftLinearFragment fft = new FftLinearFragment();
            FragmentTransaction reg = getFragmentManager().beginTransaction();
            reg.replace(R.id.content_frame, fft);
            reg.commit();
        }

        // Each offset keeps its current value when the preference has never been stored.
        offsetX = prefs.getFloat("offsetxl", offsetX);
        offsetY = prefs.getFloat("offsetyl", offsetY);
        offsetZ = prefs.getFloat("offsetzl", offsetZ);

        // The keep-screen-on flag is set or cleared on every resume, so turning the preference off
        // takes effect.
        if (keepScreenOn){
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getActivity().getWindow ().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // set stroke width for the series
        xLineRenderer.u(4);
        yLineRenderer.u(4);
        zLineRenderer.u(4);
        totalLineRenderer.u(4);

        // Width defaults to 4 and later checks win: with both the small and the large option on,
        // the width ends at 7.
        if (lineSmall == true) {
            xLineRenderer.u(3);
            yLineRenderer.u(3);
            zLineRenderer.u(3);
            totalLineRenderer.u(3);

        }
        if (lineMedium == true) {
            xLineRenderer.u(4);
            yLineRenderer.u(4);
            zLineRenderer.u(4);
            totalLineRenderer.u(4);
        }
        if (lineLarge == true) {
            xLineRenderer.u(7);
            yLineRenderer.u(7);
            zLineRenderer.u(7);
            totalLineRenderer.u(7);
        }

        // Chart views are built only on the first resume; later resumes reuse them, so each
        // container gets exactly one chart.
        if (xChartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(
                    R.id.xchart);
            xChartView = ChartFactory.b(getActivity(), xDataset,
                    xChartSettings);
            xChartSettings.V(true);
            xChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long press is consumed only when the touch lands on a series point.
                    return xChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            xChartView.b(new ZoomListener() {
                public void zoomReset() {
                }

                @Override
                public void zoomApplied(ZoomEvent event) {
                    event.a();
                }
            }, true, true);

            xChartView.a(new PanListener() {

                @Override
                public void panApplied() {

                }
            });

            // The x chart fills its container, while the other three charts use wrap-content.
            layout.addView(xChartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }

        if (yChartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(
                    R.id.ychart);
            yChartView = ChartFactory.b(getActivity(), yDataset,
                    yChartSettings);
            yChartSettings.V(true);
            yChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return yChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            yChartView.b(new ZoomListener() {
                public void zoomReset() {
                }

                @Override
                public void zoomApplied(ZoomEvent event) {
                    event.a();
                }
            }, true, true);

            yChartView.a(new PanListener() {

                @Override
                public void panApplied() {

                }
            });

            layout.addView(yChartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (zChartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(
                    R.id.zchart);
            zChartView = ChartFactory.b(getActivity(), zDataset,
                    zChartSettings);
            zChartSettings.V(true);
            zChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return zChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            zChartView.b(new ZoomListener() {
                public void zoomReset() {
                }

                @Override
                public void zoomApplied(ZoomEvent event) {
                    event.a();
                }
            }, true, true);

            zChartView.a(new PanListener() {

                @Override
                public void panApplied() {

                }
            });

            layout.addView(zChartView, new ViewGroup.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }


        if (totalChartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(
                    R.id.totalchart);
            totalChartView = ChartFactory.b(getActivity(), totalDataset,
                    totalChartSettings);
            totalChartSettings.V(true);
            totalChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return totalChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            totalChartView.b(new ZoomListener() {
                public void zoomReset() {
                }

                @Override
                public void zoomApplied(ZoomEvent event) {
                    event.a();
                }
            }, true, true);

            totalChartView.a(new PanListener() {

                @Override
                public void panApplied() {

                }
            });

            layout.addView(totalChartView, new ViewGroup.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }




        // Each true flag causes one registration with its rate, so more than one flag means more
        // than one registerListener call for the same listener.
        if (fastestMode || normalMode ||uiMode || gameMode) {
            if (fastestMode == true) {
                sensorManager.registerListener(LinearAccelerometerMultipleGXYZ.this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameMode == true) {
                sensorManager.registerListener(LinearAccelerometerMultipleGXYZ.this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_GAME);
            }

            if (uiMode == true) {
                sensorManager.registerListener(LinearAccelerometerMultipleGXYZ.this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_UI);
            }
            if (normalMode == true) {
                sensorManager.registerListener(LinearAccelerometerMultipleGXYZ.this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        // With none of the four options chosen, the fastest rate is used.
        if (!fastestMode && !normalMode && !uiMode && !gameMode){
            sensorManager.registerListener(LinearAccelerometerMultipleGXYZ.this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                    SensorManager.SENSOR_DELAY_FASTEST);
        }


    }

    /**
     * Drives the charts: the background loop sleeps 100 ms per tick, adjusts each chart's
     * settings, and publishes progress so onProgressUpdate appends points and repaints on the UI
     * thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {
            // The counter is only passed to publishProgress; onProgressUpdate does not read it.
            int count = 0;
            // keep running after an error until the task is cancelled
            while (true) {
                // The outer loop restarts the inner one after any exception. The task ends only by
                // returning after isCancelled becomes true.
                try {
                    while (true) {
                        // cancel(true) interrupts this sleep. The InterruptedException is caught
                        // below, the loop restarts, and the isCancelled check after the next sleep
                        // ends the task.
                        Thread.sleep(100);

                        double xMinX = xChartSettings.s0();
                        double xMaxX = xChartSettings.u0();
                        double yMinX = yChartSettings.s0();
                        double yMaxX = yChartSettings.u0();
                        double zMinX = zChartSettings.s0();
                        double zMaxX = zChartSettings.u0();
                        double totalMinX = zChartSettings.s0();
                        double totalMaxX = zChartSettings.u0();

                        // The time axis advances 0.1 s per tick rather than from the clock or the
                        // sensor timestamps: 50 ticks give about 5.0 s.
                        elapsedTime += 0.1;


                        if (this.isCancelled()) {
                            return "COMPLETE!";
                        }
                        // A bound still at plus or minus Double.MAX_VALUE counts as unset; the
                        // block runs once either bound holds a real value.
                        if ((xMinX != Double.MAX_VALUE && xMinX != -Double.MAX_VALUE)
                                || (xMaxX != Double.MAX_VALUE && xMaxX != -Double.MAX_VALUE)) {
                            xChartSettings.G0();
                            // xNewScale keeps the current gap between the two bounds: with a
                            // dataset value of 30 and bounds of 9 and 30, the gap is 21 and
                            // xNewScale is 9.
                            double xRange = xDataset.d(0).l();
                            double xNewScale = xRange - Math.abs(xMinX - xMaxX);


                            // While paused, only l1(true, true) is applied and o1 and q1 are left
                            // alone. When running, l1 gets false, true and the computed values are
                            // passed on.
                            if (recordingState == 1) {
                                xChartSettings.l1(true, true);

                            } else {
                                xChartSettings.l1(false, true);
                                xChartSettings.o1(xRange);
                                xChartSettings.q1(xNewScale);
                            }

                        }

                        // Same handling as the x chart, applied to the y chart's settings. While
                        // paused, C1 also gets true, false here, and true, true when running.
                        if ((yMinX != Double.MAX_VALUE && yMinX != -Double.MAX_VALUE)
                                || (yMaxX != Double.MAX_VALUE && yMaxX != -Double.MAX_VALUE)) {
                            yChartSettings.G0();
                            double yRange = yDataset.d(0).l();
                            double yNewScale = yRange - Math.abs(xMinX - xMaxX);

                            if (recordingState == 1) {
                                yChartSettings.l1(true, true);
                                yChartSettings.C1(true, false);
                            } else {
                                yChartSettings.l1(false, true);
                                yChartSettings.C1(true, true);
                                yChartSettings.o1(yRange);
                                yChartSettings.q1(yNewScale);
                            }
                        }

                        if ((zMinX != Double.MAX_VALUE && zMinX != -Double.MAX_VALUE)
                                || (zMaxX != Double.MAX_VALUE && zMaxX != -Double.MAX_VALUE)) {
                            zChartSettings.G0();
                            double zRange = zDataset.d(0).l();
                            double zNewScale = zRange - Math.abs(xMinX - xMaxX);

                            if (recordingState == 1) {
                                zChartSettings.l1(true, true);
                                zChartSettings.C1(true, false);
                            } else {
                                zChartSettings.l1(false, true);
                                zChartSettings.C1(true, true);
                                zChartSettings.o1(zRange);
                                zChartSettings.q1(zNewScale);
                            }
                        }

                        if ((totalMinX != Double.MAX_VALUE && totalMinX != -Double.MAX_VALUE)
                            || (totalMaxX != Double.MAX_VALUE && totalMaxX != -Double.MAX_VALUE)) {
                            totalChartSettings.G0();
                            double totalRange = totalDataset.d(0).l();
                            double totalNewScale = totalRange - Math.abs(xMinX - xMaxX);

                            if (recordingState == 1) {
                                totalChartSettings.l1(true, true);
                                totalChartSettings.C1(true, false);
                            } else {
                                totalChartSettings.l1(false, true);
                                totalChartSettings.C1(true, true);
                                totalChartSettings.o1(totalRange);
                                totalChartSettings.q1(totalNewScale);
                            }
                        }

                        // Runs onProgressUpdate on the UI thread, where the series and views may
                        // be touched.
                        publishProgress(count);
                        count++;
                    }
                } catch (Exception e) {
                    // Includes the InterruptedException raised by cancel(true); after printing,
                    // the outer loop starts over.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the UI thread once per tick and reads the acceleration fields last written by
         * onSensorChanged.
         */
        @Override
        protected void onProgressUpdate(Integer... item) {
            super.onProgressUpdate(item);

            // While paused no points are added. The x coordinate is elapsedTime minus the paused
            // seconds: with elapsedTime 12.0 and totalPausedTime 3,000 ms, the point lands at 9.0.
            if (recordingState != 1) {
                xSeries.a(elapsedTime - totalPausedTime / 1000, accelX);
                ySeries.a(elapsedTime - totalPausedTime / 1000, accelY);
                zSeries.a(elapsedTime - totalPausedTime / 1000, accelZ);
                totalSeries.a(elapsedTime - totalPausedTime / 1000, totalG);
            }

            // Width of the visible time window in seconds.
            double X_AXIS_WIDTH = 21.0;
            double accelListMax = xSeries.l();
            double accelDataSetRangeMax = xDataset.d(0).l();
            double accelViewMin = accelDataSetRangeMax - X_AXIS_WIDTH;


            // Applied only while accelViewMin is below 3. With an x dataset value of 10, q1 gets
            // -11 and o1 gets 10; from 24 onward (24 - 21 = 3) the block is skipped and the values
            // set in doInBackground stand.
            if (accelViewMin < 3) {
                xChartSettings.q1(accelViewMin);
                xChartSettings.o1(accelDataSetRangeMax);

            }
            double yAccelDataSetRangeMax = yDataset.d(0).l();
            double yAccelViewMin = yAccelDataSetRangeMax - X_AXIS_WIDTH;

            if (yAccelViewMin < 3) {
                yChartSettings.q1(accelViewMin);
                yChartSettings.o1(accelDataSetRangeMax);
            }
            double zAccelDataSetRangeMax = zDataset.d(0).l();
            double zAccelViewMin = zAccelDataSetRangeMax - X_AXIS_WIDTH;

            if (zAccelViewMin < 3) {
                zChartSettings.q1(accelViewMin);
                zChartSettings.o1(accelDataSetRangeMax);
            }

            double totalDataSetRangeMax = totalDataset.d(0).l();
            // Unlike the other three charts, the total chart gets q1 and o1 on every tick, with
            // values computed from the x dataset.
            totalChartSettings.q1(accelViewMin);
            totalChartSettings.o1(accelDataSetRangeMax);

            // Repainting is skipped while paused, so the charts keep their last drawn state.
            if (xChartView != null && recordingState != 1) {
                xChartView.c();
            }
            if (yChartView != null && recordingState != 1) {
                yChartView.c();
            }
            if (zChartView != null && recordingState != 1) {
                zChartView.c();
            }
            if (totalChartView != null && recordingState != 1) {
                totalChartView.c();
            }

        }
    }


    /**
     * Called for each linear-acceleration sample at the registered rate. It corrects the readings
     * by the user offsets, computes the magnitude, shows the values and, while recording and not
     * paused, buffers one CSV row.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();

        // values[0], values[1] and values[2] are the x, y and z components in m/s².
        accelX = event.values[0];
        accelY = event.values[1];
        accelZ = event.values[2];

        // correct user zero
        if (offsetX > 0){
            // Both branches give the reading minus the offset: with offsetX -0.2 and a raw value
            // of 1.0, the else branch adds 0.2 to make 1.2, the same as 1.0 - (-0.2).
            accelX -= offsetX;
        } else {
            accelX += Math.abs(offsetX);
        }
        if (offsetY > 0){
            accelY -= offsetY;
        } else {
            accelY += Math.abs(offsetY);
        }
        if (offsetZ > 0){
            accelZ -= offsetZ;
        } else {
            accelZ += Math.abs(offsetZ);
        }


        // Magnitude of the corrected vector: readings of 3, 4 and 0 give 5, displayed as " =
        // 5.000".
        totalG = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);
        formattedTotal = this.gForceFormat.format(totalG);
        totalValueView.setText(" = " +  formattedTotal);

        formattedX = axisFormat.format(accelX);
        formattedY = axisFormat.format(accelY);
        formattedZ = axisFormat.format(accelZ);

        // A row is buffered only while recording (phase 1) and not paused (state 0). This branch
        // writes elapsed seconds; the next one writes a clock time instead.
        if (recordingPhase == 1 && recordingState == 0 && startDelay >= 0 && timestampMode == false) {
            // calculate elapsedSeconds
            elapsedSeconds = (System.currentTimeMillis() - recordStartTime) / 1000;
            // Example: 1,234 ms after the start, elapsedSeconds is 1.234 and the column reads
            // "1.2340".
            timeText = axisFormat.format(elapsedSeconds);
            logBuffer.add(timeText + separator);
            logBuffer.add(formattedX + separator);
            logBuffer.add(formattedY + separator);
            logBuffer.add(formattedZ + separator);
            logBuffer.add(formattedTotal + "\n");
            recordCount++;
        }

        if (recordingPhase == 1 && recordingState == 0 && startDelay >= 0 && timestampMode == true) {
            // no elapsedTime -> add timestamp instead
            SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss:SSS");
            // The row starts with the wall-clock time in the "HH:mm:ss:SSS" pattern, taken from
            // the moment the event is handled.
            Date date = new Date();
            String timeStamp = dateformat.format(date);
            logBuffer.add(timeStamp + separator);
            logBuffer.add(formattedX + separator);
            logBuffer.add(formattedY + separator);
            logBuffer.add(formattedZ + separator);
            logBuffer.add(formattedTotal + "\n");
            recordCount++;
        }

        // write the buffer to the file and clear it
        if (recordCount == 100) {
            // Every 100 samples the 500 buffered strings are joined into one append, so the file
            // is written in batches rather than once per sample.
            StringBuilder data = new StringBuilder();
            for (String row : logBuffer) {
                data.append(row);
            }
            try {
                logWriter.append(data.toString());

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The counter and buffer are reset even when the append failed, so those rows are
            // dropped rather than retried.
            recordCount = 0;
            logBuffer.clear();
        }

        // While paused the x, y and z text keeps its last values, with three decimals, for example
        // "x: 0.123 ".
        if (recordingState != 1) {
            xValuesView.setText("x: " + valueFormat.format(accelX) + " ");
            yValuesView.setText("y: " + valueFormat.format(accelY) + " ");
            zValuesView.setText("z: " + valueFormat.format(accelZ) + " ");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }

    // for delay
    double startDelay;
    /**
     * Locale decimal mark, used by loadPreferences to choose the CSV separator.
     */
    char decimalSeparator;

    TextView xValuesView;
    TextView yValuesView;
    TextView zValuesView;
    TextView totalValueView;
    TextView totalGForceView;
    /**
     * Seconds counted by the update task in 0.1 s steps; it is written on the background thread
     * and read in onProgressUpdate.
     */
    double elapsedTime;
    /**
     * Set when a pause begins and zeroed when it ends.
     */
    long resumeStartTime;
    long pauseStartTime;

    /**
     * Total paused milliseconds; onProgressUpdate divides it by 1000 to shift new points left.
     */
    long totalPausedTime;
    InputMethodManager inputMethodManager;


    /**
     * These initializers run after yLineRenderer and zLineRenderer exist, so each alias points to
     * the same renderer as its line field.
     */
    public XYSeriesRenderer ySeriesRenderer = yLineRenderer;
    public XYSeriesRenderer zSeriesRenderer = zLineRenderer;
    public XYSeriesRenderer totalSeriesRenderer = new XYSeriesRenderer();

    /**
     * Alias of totalSeriesRenderer, so the width changes in onResume reach the renderer attached
     * to the total chart.
     */
    public XYSeriesRenderer totalLineRenderer = totalSeriesRenderer;



    /**
     * Three decimals for the x, y and z text readouts; the log uses the four-decimal axisFormat.
     */
    DecimalFormat valueFormat = new DecimalFormat("0.000");
    // 1 while paused
    public int recordingState = 0;
    // 0 for not record. 1 for first stage. 2 for second stage.
    int recordingPhase = 0;
    /**
     * Latest corrected readings, written by onSensorChanged and plotted on the next update tick.
     */
    private float accelX = 0;
    private float accelY = 0;
    private float accelZ = 0;

    /**
     * Five strings per sample (time, x, y, z, total); 100 samples fill 500 entries before the
     * batch append empties it.
     */
    ArrayList<String> logBuffer = new ArrayList<>();

}
