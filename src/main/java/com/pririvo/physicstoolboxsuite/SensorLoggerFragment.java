/*
 * Records up to two user-chosen phone sensors at once. It shows their live values as text, plots
 * them on two scrolling line charts and logs them to a CSV file. The preference strings sensorOne
 * and sensorTwo are compared against localized labels, and that match decides which listeners
 * onResume registers, which series each chart gets, which text fields update and which CSV columns
 * are written. onSensorChanged caches the newest reading of every sensor and, while recording and
 * not held, queues one row of cells; these rows are written to the file in batches.
 * SeriesUpdateTask ticks every 100 ms, copying the cached values onto the charts and sliding their
 * x windows. The record state (recordState), the hold state (pressCount) and the chart series are
 * shared by these paths.
 */
package com.pririvo.physicstoolboxsuite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Acts as its own SensorEventListener, so every registered sensor type delivers to the same
 * onSensorChanged. Events stop only after unregisterListener, which resetFragment, onDestroy,
 * onResume and (when not recording) onPause call.
 */
public class SensorLoggerFragment extends Fragment implements SensorEventListener {

    /**
     * Newest x value of the sensorOne series as read by SeriesUpdateTask on its background thread
     * each tick; onProgressUpdate uses a local variable of the same name instead of this field.
     */
    double chartDataMaxX = 0.0;
    double minSampleValue;
    /**
     * Visible x-axis maximum of rendererSecondary captured on the last tick; its difference from
     * the minimum also sets the width of the sensorTwo chart window.
     */
    double secondaryXAxisMax = 0.0;
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    char decimalSeparator;
    /**
     * Elapsed-seconds text for the row being built, formatted with secondsFormat, e.g. 2.5 s
     * becomes "2.500000".
     */
    String timestampText;

    private XYSeries secondarySeriesY;
    /**
     * System.nanoTime() taken when recording starts; every row's time is measured from it, so rows
     * begin near 0 regardless of how long the screen was open.
     */
    double recordStartNanos = 0;
    /**
     * Scratch value reused for each row: first the nanoseconds since recordStartNanos, then that
     * value divided by 1e9; e.g. 2,500,000,000 ns becomes 2.5 s.
     */
    double recordEndNanos = 0;
    private XYSeries primarySeriesX;

    private XYSeries primarySeriesZ;

    private XYSeries secondarySeriesZ;

    private XYSeries primarySeriesY;
    /**
     * Latest raw arrays from the accelerometer and magnetometer; orientation is computed only once
     * both are non-null.
     */
    float[] accelValues, magneticValues;
    /**
     * Orientation angles in degrees and their three-decimal text. The texts stay null until the
     * first successful computation, and string concatenation then writes the literal "null" into
     * orientation CSV cells.
     */
    float pitchDeg, rollDeg, azimuthDeg;
    String azimuthText, pitchText, rollText;
    /**
     * Per-axis renderers for sensorOne's chart, added to rendererSecondary in the same x, y, z
     * order as the series; onResume resets their line widths.
     */
    XYSeriesRenderer rendererSecondaryX = new XYSeriesRenderer();
    XYSeriesRenderer rendererSecondaryY = new XYSeriesRenderer();
    XYSeriesRenderer rendererSecondaryZ = new XYSeriesRenderer();

    /**
     * chartViewPrimary draws datasetSecondary with rendererSecondary (sensorOne) inside layout
     * chart2, and chartViewSecondary draws datasetPrimary with rendererPrimary (sensorTwo) inside
     * chart1. onResume creates each one the first time it finds it null.
     */
    private GraphicalView chartViewPrimary;
    private GraphicalView chartViewSecondary;
    /**
     * Series and renderer for sensorTwo's chart, filled by configureCharts.
     */
    private XYMultipleSeriesDataset datasetPrimary = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer rendererPrimary = new XYMultipleSeriesRenderer();

    XYSeriesRenderer rendererPrimaryX = new XYSeriesRenderer();
    XYSeriesRenderer rendererPrimaryY = new XYSeriesRenderer();
    XYSeriesRenderer rendererPrimaryZ = new XYSeriesRenderer();

    /**
     * CSV cell separator chosen by loadPreferences from the locale's decimal mark. Every header
     * and data cell carries one, so each line ends with a trailing separator before the newline.
     */
    String separator = ",";
    double lastSampleTime = 0.0;
    TextView sensorValueX, sensorValueY, sensorValueZ;
    TextView sensorValueX2, sensorValueY2, sensorValueZ2;
    InputMethodManager inputMethodManager;

    /**
     * Both formats take the default locale's symbols, so their decimal mark is the same one
     * loadPreferences checks; angles get three decimals and elapsed time six.
     */
    DecimalFormat angleFormat = new DecimalFormat("0.000");
    DecimalFormat secondsFormat = new DecimalFormat("0.000000");

    /**
     * Rows queued in timePlusSensorValues since the last batch write; at 100, onSensorChanged
     * appends the batch and resets it. Stopping a recording does not reset it, so the first batch
     * of a later recording is written after only the remaining count of rows.
     */
    private int sampleCount = 0;
    /**
     * Writer for the fixed log file, opened when recording starts and closed either by the stop
     * branch of the record button or by closeRecording.
     */
    private BufferedWriter bw;
    /**
     * Default file name built from the start time, later replaced by whatever the user types in
     * the naming dialog and stored under preference key "fileName".
     */
    private String fileName = "";
    String decimalPairPattern = "(\\d+),(\\d+)";
    /**
     * Sensor choices read from preferences and matched with Objects.equals against the opt labels;
     * an empty or unmatched value selects no sensor for that slot.
     */
    String sensorOne, sensorTwo;
    private int counter = 0;

    /**
     * X coordinate for new chart points, increased by 0.1 on every tick of SeriesUpdateTask. It
     * counts ticks rather than measured time and keeps growing while the charts are held.
     */
    double elapsedSeconds;

    int pendingCount = 0;
    long startUptimeMillis;
    /**
     * Latest cached readings, overwritten on each event of their sensor and read by both the row
     * writer and the chart ticker. A sensor that reports less often than the others repeats its
     * last value in rows and plots; a sensor never heard from stays 0.
     */
    private double lightLux = 0.0;
    private double gyroX = 0.0;
    private double gyroY = 0.0;
    private double gyroZ = 0.0; //angular speed (rad/s)
    private double magneticX = 0.0;
    private double magneticY = 0.0;
    private double magneticZ = 0.0;
    private double linearX=0.0;
    private double linearY=0.0;
    private double linearZ=0.0;
    /**
     * Holds the pressure sensor value multiplied by 100. Android reports that sensor in hPa, so
     * this is pascals, which is the unit the text fields show.
     */
    private double pressureHpa = 0.0;

    /**
     * The argument 2 gives this renderer two y scales in achartengine; only the default scale is
     * used by the series added below.
     */
    private XYMultipleSeriesDataset datasetSecondary = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer rendererSecondary = new XYMultipleSeriesRenderer(2);

    long holdStartMillis = 0;
    long holdEndMillis = 0;
    long holdDurationSec = 0;
    long holdTotalMillis = 0;

    Boolean flagOne = true;
    Boolean flagTwo = true;
    Boolean flagThree = true;
    Boolean flagFour = true;
    Boolean flagFive = false;

    /**
     * Accelerometer components divided by 9.8, so they are in g; a phone lying flat reads about z
     * = 1.00.
     */
    private double gForceX = 0.0;
    private double gForceY = 0.0;
    private double gForceZ = 0.0;

    private float spareX = 0.0f;
    private float spareY = 0.0f;
    private float spareZ = 0.0f;

    int spareCount = 0;
    /**
     * Raw list of pending CSV cells, each ending in the separator or "\n". Batches are joined and
     * appended to the file, and the list is cleared after each batch, on stop and in
     * closeRecording.
     */
    ArrayList timePlusSensorValues = new ArrayList();

    private PowerManager.WakeLock wakeLock = null;
    /**
     * Obtained in onCreateView; every registration and unregistration in the lifecycle methods
     * goes through it.
     */
    private SensorManager sensorManager;
    /**
     * Hold state shared by the UI and the ticker: 0 is live, 1 is held. The hold button is the
     * only code here that changes it.
     */
    public int pressCount = 0;

    private int spareIndex = 0;
    TextView titleOne, titleTwo;
    private boolean prefNormal;
    private boolean prefUi;
    private boolean prefGame;
    private boolean prefFastest;
    private XYSeries secondarySeriesX;

    public XYSeriesRenderer rendererExtra;
    /**
     * Chart ticker; a new one is started on every onResume and cancelled in onPause and
     * resetFragment.
     */
    protected SeriesUpdateTask runnable;
    /**
     * Localized labels that the sensor preference strings are matched against; pressure is
     * selected by the text of R.string.sensor and the "other" slot by R.string.sensorOne. They are
     * set in onCreateView before any comparison is made.
     */
    String optAccel,optLinearAccel,optGyro,optPressure,optMagnetic,optLight,optOrientation, optOther;
    String modeTag = "2";
    /**
     * When true, rows start with the wall-clock time of day instead of seconds since the start of
     * recording.
     */
    boolean useLocalTime;

    TextView extraLabel;

    /**
     * Stored screen orientation choice: 1 forces landscape, any other value portrait.
     */
    int orientationPref = 0;
    /**
     * Recording state: 0 idle, 1 recording. The record button increments it, and the value 2 is
     * handled immediately in the same click and returned to 0.
     */
    int recordState = 0;
    /**
     * Two-decimal format used for all sensor values, both on screen and in CSV cells.
     */
    DecimalFormat valueFormat = new DecimalFormat("0.00");

    public SensorLoggerFragment() {
        // Only this renderer's line width is ever set (in onResume); it is not added to either
        // chart's renderer here.
        rendererExtra = new XYSeriesRenderer();

    }

    private void loadPreferences() {

        // For a German locale the mark is ',', so cells become e.g. "1,23;4,56"; any decimal mark
        // other than '.' or ',' leaves the separator at its previous value, initially ",".
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        // Use ';' as the CSV separator where ',' is the decimal separator
        if (decimalSeparator == ','){
            separator = ";";
        }
        if (decimalSeparator == '.'){
            separator = ",";
        }
        // Rereads preferences on every call, so changes made in settings take effect on the next
        // resume or record click.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        prefFastest = prefs.getBoolean("fastest", false);
        prefGame = prefs.getBoolean("game", false);
        prefUi = prefs.getBoolean("ui", false);
        prefNormal = prefs.getBoolean("normal", false);
        sensorOne = prefs.getString("sensorOne", "");
        sensorTwo = prefs.getString("sensorTwo", "");

    }

    /**
     * Cancels the ticker first so no more chart updates run, then stops events, then writes
     * pending rows while the writer is still open. Finally a new instance replaces this fragment
     * in container frag2, so all series, counters and states start over.
     */
    private void resetFragment() {
        if (runnable != null) {
            runnable.cancel(true);
        }
        sensorManager.unregisterListener(SensorLoggerFragment.this);
        closeRecording();
        SensorLoggerFragment fragment = new SensorLoggerFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.frag2, fragment).commit();
    }

    /**
     * Writes the rows still collected and closes the writer if a recording is open.
     */
    private void closeRecording() {
        // Returns unless a recording is active with a writer, so resetFragment and onDestroy can
        // call it in any state.
        if (recordState != 1 || bw == null) {
            return;
        }
        try {
            String combinedString = "";
            // Joins the pending cells into one string; close also flushes the writer's buffer to
            // the file.
            for (Object colString : timePlusSensorValues) {
                combinedString += (String) colString;
            }
            bw.append(combinedString);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The state is reset even when writing failed, so a second call does nothing.
        timePlusSensorValues.clear();
        recordState = 0;
    }

    /**
     * Sets up rendererPrimary and datasetPrimary for sensorTwo. It needs the opt labels, titleTwo
     * and sensorValueX2, which is why onCreateView calls it last. Each call adds series and
     * renderers without removing earlier ones.
     */
    public void configureCharts() {

        // The margins array is top, left, bottom, right in achartengine; text sizes grow with the
        // density bucket, and densities not listed use the default 28.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                rendererPrimary.setMargins(new int[]{20, 30, 15, 0});
                rendererPrimary.setAxisTitleTextSize(14);
                rendererPrimary.setChartTitleTextSize(14);
                rendererPrimary.setLabelsTextSize(14);
                rendererPrimary.setLegendTextSize(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                rendererPrimary.setMargins(new int[]{20, 30, 15, 0});
                rendererPrimary.setAxisTitleTextSize(14);
                rendererPrimary.setChartTitleTextSize(14);
                rendererPrimary.setLabelsTextSize(14);
                rendererPrimary.setLegendTextSize(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                rendererPrimary.setMargins(new int[]{20, 30, 15, 0});
                rendererPrimary.setAxisTitleTextSize(21);
                rendererPrimary.setChartTitleTextSize(21);
                rendererPrimary.setLabelsTextSize(21);
                rendererPrimary.setLegendTextSize(21);
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                rendererPrimary.setMargins(new int[]{20, 30, 25, 0});
                rendererPrimary.setAxisTitleTextSize(28);
                rendererPrimary.setChartTitleTextSize(28);
                rendererPrimary.setLabelsTextSize(28);
                rendererPrimary.setLegendTextSize(28);
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                rendererPrimary.setMargins(new int[]{20, 40, 40, 0});
                rendererPrimary.setAxisTitleTextSize(36);
                rendererPrimary.setChartTitleTextSize(36);
                rendererPrimary.setLabelsTextSize(36);
                rendererPrimary.setLegendTextSize(36);
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                rendererPrimary.setMargins(new int[]{20, 55, 75, 0});
                rendererPrimary.setAxisTitleTextSize(55);
                rendererPrimary.setChartTitleTextSize(55);
                rendererPrimary.setLabelsTextSize(55);
                rendererPrimary.setLegendTextSize(55);
                break;

            default:
                rendererPrimary.setMargins(new int[]{20, 30, 15, 0});
                rendererPrimary.setAxisTitleTextSize(28);
                rendererPrimary.setChartTitleTextSize(28);
                rendererPrimary.setLabelsTextSize(28);
                rendererPrimary.setLegendTextSize(28);
                break;
        }

        // Densities strictly between XXHIGH (480) and XXXHIGH (640), such as 560, fall to the
        // default case of the switch, so this gives them the XXXHIGH sizing instead.
        if (
                getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH &&

                getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {

            rendererPrimary.setMargins(new int[]{20, 55, 75, 0});
            rendererPrimary.setAxisTitleTextSize(55);
            rendererPrimary.setChartTitleTextSize(55);
            rendererPrimary.setLabelsTextSize(55);
            rendererPrimary.setLegendTextSize(55);
        }

        // Common styling: dark plot and margin background, grid, and pan and zoom on both axes;
        // click handling is enabled so long presses can find the touched point.
        rendererPrimary.setFitLegend(true);
        rendererPrimary.setChartTitle(getString(R.string.pressureTitle));
        rendererPrimary.setApplyBackgroundColor(true);
        rendererPrimary.setBackgroundColor(Color.rgb(33, 33, 33));
        rendererPrimary.setXTitle(getString(R.string.seconds));
        rendererPrimary.setYTitle(getString(R.string.defaultYTitle));
        rendererPrimary.setShowGrid(true);
        rendererPrimary.setClickEnabled(true);
        rendererPrimary.setMarginsColor(Color.rgb(33, 33, 33));
        rendererPrimary.setAxesColor(Color.WHITE);
        rendererPrimary.setPanEnabled(true, true);
        rendererPrimary.setZoomEnabled(true, true);
        rendererPrimary.setYLabelsAlign(Paint.Align.LEFT);

        String title = getString(R.string.sensor) + (datasetPrimary.getSeriesCount() + 1);
        new XYSeries(title);

        // sensorTwo's line widths are fixed at 4 here, because onResume's line-size preferences
        // change only the sensorOne renderers and rendererExtra.
        rendererPrimaryX.setLineWidth(4f);
        rendererPrimaryY.setLineWidth(4f);
        rendererPrimaryZ.setLineWidth(4f);

        // Each branch adds renderers and series in matching x, y, z order, because achartengine
        // pairs series i with renderer i. If sensorTwo matches no branch (orientation or empty),
        // the dataset stays empty; the ticker checks the series count before reading series 0.
        if (Objects.equals(sensorTwo, optAccel)) {
            rendererPrimary.setChartTitle(getString(R.string.accelerationGTitle));
            rendererPrimary.setYTitle(getString(R.string.acceleration));
            rendererPrimaryX.setColor(Color.rgb(211, 47, 47));
            rendererPrimaryY.setColor(Color.rgb(76, 175, 80));
            rendererPrimaryZ.setColor(Color.rgb(79, 195, 247));

            primarySeriesX = new XYSeries("x");
            primarySeriesY = new XYSeries("y");
            primarySeriesZ = new XYSeries("z");

            rendererPrimary.addSeriesRenderer(rendererPrimaryX);
            rendererPrimary.addSeriesRenderer(rendererPrimaryY);
            rendererPrimary.addSeriesRenderer(rendererPrimaryZ);

            titleTwo.setText(getString(R.string.acceleration));
            datasetPrimary.addSeries(primarySeriesX);
            datasetPrimary.addSeries(primarySeriesY);
            datasetPrimary.addSeries(primarySeriesZ);
        }
        if (Objects.equals(sensorTwo, optLinearAccel)) {
            rendererPrimary.setChartTitle(getString(R.string.linearAccelerationTitle));
            rendererPrimary.setYTitle(getString(R.string.linearAccelerationTitleLong));
            rendererPrimaryX.setColor(Color.rgb(211, 47, 47));
            rendererPrimaryY.setColor(Color.rgb(76, 175, 80));
            rendererPrimaryZ.setColor(Color.rgb(79, 195, 247));

            primarySeriesX = new XYSeries("x");
            primarySeriesY = new XYSeries("y");
            primarySeriesZ = new XYSeries("z");

            rendererPrimary.addSeriesRenderer(rendererPrimaryX);
            rendererPrimary.addSeriesRenderer(rendererPrimaryY);
            rendererPrimary.addSeriesRenderer(rendererPrimaryZ);

            datasetPrimary.addSeries(primarySeriesX);
            datasetPrimary.addSeries(primarySeriesY);
            datasetPrimary.addSeries(primarySeriesZ);
            titleTwo.setText(getString(R.string.linearAcceleration));
        }
        if (Objects.equals(sensorTwo, optGyro)) {
            rendererPrimary.setChartTitle(getString(R.string.gyroscopeTitle));
            rendererPrimary.setYTitle(getString(R.string.angularAcceleration));
            rendererPrimaryX.setColor(Color.rgb(211, 47, 47));
            rendererPrimaryY.setColor(Color.rgb(76, 175, 80));
            rendererPrimaryZ.setColor(Color.rgb(79, 195, 247));

            primarySeriesX = new XYSeries("x");
            primarySeriesY = new XYSeries("y");
            primarySeriesZ = new XYSeries("z");

            rendererPrimary.addSeriesRenderer(rendererPrimaryX);
            rendererPrimary.addSeriesRenderer(rendererPrimaryY);
            rendererPrimary.addSeriesRenderer(rendererPrimaryZ);

            datasetPrimary.addSeries(primarySeriesX);
            datasetPrimary.addSeries(primarySeriesY);
            datasetPrimary.addSeries(primarySeriesZ);
            titleTwo.setText(getString(R.string.gyroscope));
        }
        // Of the two colour calls, the later white one wins. The value field is widened to 350 px
        // to fit a pressure reading in pascals, and pressure, light and other each get a single
        // series titled " ".
        if (Objects.equals(sensorTwo, optPressure)) {
            rendererPrimary.setChartTitle(getString(R.string.pressureTitle));
            rendererPrimary.setYTitle(getString(R.string.pressureTitlePa));
            rendererPrimaryX.setColor(Color.rgb(211, 47, 47));
            rendererPrimaryX.setColor(Color.WHITE);
            primarySeriesX = new XYSeries(" ");
            rendererPrimary.addSeriesRenderer(rendererPrimaryX);

            datasetPrimary.addSeries(primarySeriesX);
            titleTwo.setText(getString(R.string.pressure));
            ViewGroup.LayoutParams lp = sensorValueX2.getLayoutParams();
            lp.width = 350;
            sensorValueX2.setLayoutParams(lp);
            sensorValueX2.setTextColor(Color.WHITE);
        }
        if (Objects.equals(sensorTwo, optMagnetic)) {
            rendererPrimary.setChartTitle(getString(R.string.magnetometerTitle));
            rendererPrimary.setYTitle(getString(R.string.magneticFluxDensity));
            rendererPrimaryX.setColor(Color.rgb(211, 47, 47));
            rendererPrimaryY.setColor(Color.rgb(76, 175, 80));
            rendererPrimaryZ.setColor(Color.rgb(79, 195, 247));

            primarySeriesX = new XYSeries("x");
            primarySeriesY = new XYSeries("y");
            primarySeriesZ = new XYSeries("z");

            rendererPrimary.addSeriesRenderer(rendererPrimaryX);
            rendererPrimary.addSeriesRenderer(rendererPrimaryY);
            rendererPrimary.addSeriesRenderer(rendererPrimaryZ);

            datasetPrimary.addSeries(primarySeriesX);
            datasetPrimary.addSeries(primarySeriesY);
            datasetPrimary.addSeries(primarySeriesZ);
            titleTwo.setText(getString(R.string.magneticFluxDensity));
        }
        if (Objects.equals(sensorTwo, optLight)) {
            rendererPrimary.setChartTitle(getString(R.string.lightTitle));
            rendererPrimary.setYTitle(getString(R.string.luxIntensity));
            rendererPrimaryX.setColor(Color.WHITE);
            primarySeriesX = new XYSeries(" ");
            rendererPrimary.addSeriesRenderer(rendererPrimaryX);

            sensorValueX2.setTextColor(Color.WHITE);

            datasetPrimary.addSeries(primarySeriesX);
            titleTwo.setText(getString(R.string.illuminance));
        }
        // The ticker plots gForceX on this series, which is updated only if another selection
        // registered the accelerometer.
        if (Objects.equals(sensorTwo, optOther)) {
            rendererPrimary.setChartTitle(getString(R.string.otherTitle));
            rendererPrimary.setYTitle(getString(R.string.otherSensorDefault));
            rendererPrimaryX.setColor(Color.WHITE);
            primarySeriesX = new XYSeries(" ");
            rendererPrimary.addSeriesRenderer(rendererPrimaryX);

            datasetPrimary.addSeries(primarySeriesX);
            titleTwo.setText(getString(R.string.otherSensorDefault));
        }

        int count = datasetPrimary.getSeriesCount();


    }

    /**
     * Builds the UI: binds text views, reads preferences, sets labels, wires the three buttons and
     * configures both charts. Sensor registration and chart views are left to onResume, which
     * needs getView() to exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sensor_logger, container, false);


        sensorValueX = (TextView) v.findViewById(R.id.sensorValueText);
        sensorValueY = (TextView) v.findViewById(R.id.txtCalcValueSquare);
        sensorValueZ = (TextView) v.findViewById(R.id.txtCalcValueFree);

        sensorValueX2 = (TextView) v.findViewById(R.id.sensorValueText2);
        sensorValueY2 = (TextView) v.findViewById(R.id.txtCalcValueSquare2);
        sensorValueZ2 = (TextView) v.findViewById(R.id.txtCalcValueFree2);
        extraLabel = (TextView) v.findViewById(R.id.sensorValueTextTwo);
        titleOne = (TextView) v.findViewById(R.id.calculationTitle1);
        titleTwo = (TextView) v.findViewById(R.id.calculationTitle2);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        loadPreferences();

        // Labels come from resources, so they follow the app language; a stored preference selects
        // a sensor only if it equals the text in the current language.
        optAccel = this.getString(R.string.acceleration);
        optLinearAccel = this.getString(R.string.linearAcceleration);
        optGyro = this.getString(R.string.gyroscopeAllCaps);
        optPressure = this.getString(R.string.sensor);
        optMagnetic = this.getString(R.string.magneticTitle);
        optLight = this.getString(R.string.lightAllCaps);
        optOrientation = this.getString(R.string.orientationTitle);
        optOther = this.getString(R.string.sensorOne);

        rendererSecondary.setExternalZoomEnabled(true);
        final FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
       final ImageButton btnHold = (ImageButton) v.findViewById(R.id.action_hold);
        final ImageButton btnReset = (ImageButton) v.findViewById(R.id.action_reset);


        startUptimeMillis = SystemClock.uptimeMillis();


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Applies the stored orientation each time the view is built.
        orientationPref = sharedPrefs.getInt("orientation", orientationPref);

        if (orientationPref == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Each click advances recordState: 0 to 1 starts a recording, 1 to 2 stops it. Preferences
        // are reloaded first so the header uses the current separator and sensor choices. The log
        // always uses the same path, and FileWriter without append truncates any earlier log
        // there.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                recordState++;
                loadPreferences();
                File logFile = new File(requireContext().getFilesDir(), "accelerometer_log.csv");


                if (recordState == 1) {
                    // The pattern gives "yyyy-MM-dd HH.mm.ss", and removing whitespace joins date
                    // and time into one token for the default name.
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = sdf.format(cal.getTime());
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.recording), Snackbar.LENGTH_SHORT).show();
                    recordStartNanos = System.nanoTime();
                    fab.setImageResource(R.drawable.stop);

                    try {
                        bw = new BufferedWriter(new FileWriter(logFile));
                    } catch (IOException e) {
                        e.printStackTrace();

                    }

                    // Header: a blank first line, then "time", then sensorOne's columns and then
                    // sensorTwo's, in the same order onSensorChanged adds cells. Example with
                    // acceleration and light and separator ",": "time,gFx,gFy,gFz,I,". The "other"
                    // choice adds no columns here.
                    try {
                        bw.newLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        bw.write("time" + separator);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (Objects.equals(sensorOne, optAccel)) {
                        try {
                            bw.write("gFx" + separator + "gFy" + separator + "gFz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorOne, optLinearAccel)) {
                        try {
                            bw.write("ax" + separator + "ay" + separator + "az" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorOne, optGyro)) {
                        try {
                            bw.write("wx" + separator + "wy" + separator + "wz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorOne, optPressure)) {
                        try {
                            bw.write("p" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorOne, optMagnetic)) {
                        try {
                            bw.write("Bx" + separator + "By" + separator + "Bz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                    if (Objects.equals(sensorOne, optLight)) {
                        try {
                            bw.write("I" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorOne, optOrientation)) {
                        try {
                            bw.write("Azimuth" + separator + "Pitch" + separator + "Roll" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorTwo, optAccel)) {
                        try {
                            bw.write("gFx" + separator + "gFy" + separator + "gFz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorTwo, optLinearAccel)) {
                        try {
                            bw.write("ax" + separator + "ay" + separator + "az" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorTwo, optGyro)) {
                        try {
                            bw.write("wx" + separator + "wy" + separator + "wz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorTwo, optPressure)) {
                        try {
                            bw.write("p" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorTwo, optMagnetic)) {
                        try {
                            bw.write("Bx" + separator + "By" + separator + "Bz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorTwo, optLight)) {
                        try {
                            bw.write("I" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Objects.equals(sensorTwo, optOrientation)) {
                        try {
                            bw.write("Azimuth" + separator + "Pitch" + separator + "Roll" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        bw.write("\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // Stop branch: writes the rows still pending, flushes and closes the file. A write
                // error is only logged, and recordState is reset again further down either way.
                if (recordState == 2) {
                    Snackbar.make(getView(), getString(R.string.stopped), Snackbar.LENGTH_SHORT).show();

                    try {
                        String combinedString = "";
                        for (Object colString : timePlusSensorValues) {
                            combinedString += (String) colString;
                        }

                        bw.append(combinedString);
                        bw.flush();
                        bw.close();
                        timePlusSensorValues.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                    }


                    //Initialize builder
                    AlertDialog.Builder alertDialog;
                    alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Dialog);
                    alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);

                    alertDialog.setTitle(getString(R.string.nameYourFile));

                    // The field is pre-filled with the timestamp name; append leaves the cursor
                    // after it.
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    String text = input.getText().toString();
                    text = text + fileName;
                    input.setText("");
                    input.append(text);

                    alertDialog.setView(input);


                    // On OK, the log is renamed to the typed name in the same files directory with
                    // no extension added, while the share subject gets ".csv". If the rename
                    // fails, the keyboard is hidden and nothing is shared.
                    alertDialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    fileName = input.getText().toString();

                                    SharedPreferences.Editor prefsEditor = prefs.edit();
                                    prefsEditor.putString("fileName", fileName);
                                    prefsEditor.commit();


                                    File file = new File(requireContext().getFilesDir(), fileName);
                                    boolean success = logFile.renameTo(file);

                                    if (!success) {
                                        System.out.println("File was not successfully renamed");
                                        inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                        return;
                                    }

                                    // share uri
                                    Uri uri = FileProvider.getUriForFile(
                                            getContext(),
                                            "net.dallatix.physicstoolboxsuitepro.provider",
                                            file);


                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    // Grants the receiving app read access to the content URI for
                                    // this share.
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, timePlusSensorValues.toString());
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                    startActivity(Intent.createChooser(shareIntent,getString(R.string.pleaseSelect)));
                                    // Hide virtual keyboard
                                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                }
                            });

                    // Shows the dialog and forces the soft keyboard open. The record icon, the
                    // state and the pending list are reset before the user answers, so the app can
                    // record again while the dialog is open.
                    alertDialog.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.record);
                    recordState = 0;
                    timePlusSensorValues.clear();
                }
            }
        });


        // Toggles hold: the first press sets pressCount to 1 (held), the second resets it to 0
        // (live). While held, onSensorChanged queues no rows, the ticker adds no points and skips
        // repaints, and x-axis panning is enabled for browsing.
        btnHold.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pressCount++;

                if (pressCount == 1) {
                    btnHold.setImageResource(R.drawable.resume);

                    holdStartMillis = SystemClock.uptimeMillis();

                   if (recordState == 1) {
                        Snackbar.make(getView(), R.string.echoPause, Snackbar.LENGTH_LONG).show();

                    }
                }
                if (pressCount == 2) { //unpause
                    btnHold.setImageResource(R.drawable.pause2);

                    pressCount = 0; //reset
                    holdEndMillis = SystemClock.uptimeMillis();
                    holdDurationSec = holdEndMillis - holdStartMillis + holdTotalMillis;
                    holdDurationSec = holdDurationSec / 1000;
                    holdStartMillis = 0;
                    holdEndMillis = 0;
                    holdTotalMillis = holdTotalMillis + holdDurationSec;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.echoResume, Snackbar.LENGTH_LONG).show();


                    }
                }
            }
        });



        // Rebuilds the whole fragment, dropping the plotted data and ending any recording.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFragment();
            }
        });


        // The same density sizing as configureCharts, applied to sensorOne's renderer.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                rendererSecondary.setMargins(new int[]{20, 30, 15, 0});
                rendererSecondary.setAxisTitleTextSize(14);
                rendererSecondary.setChartTitleTextSize(14);
                rendererSecondary.setLabelsTextSize(14);
                rendererSecondary.setLegendTextSize(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                rendererSecondary.setMargins(new int[]{20, 30, 15, 0});
                rendererSecondary.setAxisTitleTextSize(14);
                rendererSecondary.setChartTitleTextSize(14);
                rendererSecondary.setLabelsTextSize(14);
                rendererSecondary.setLegendTextSize(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                rendererSecondary.setMargins(new int[]{20, 30, 15, 0});
                rendererSecondary.setAxisTitleTextSize(21);
                rendererSecondary.setChartTitleTextSize(21);
                rendererSecondary.setLabelsTextSize(21);
                rendererSecondary.setLegendTextSize(21);
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                rendererSecondary.setMargins(new int[]{20, 30, 25, 0});
                rendererSecondary.setAxisTitleTextSize(28);
                rendererSecondary.setChartTitleTextSize(28);
                rendererSecondary.setLabelsTextSize(28);
                rendererSecondary.setLegendTextSize(28);
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                rendererSecondary.setMargins(new int[]{20, 40, 40, 0});
                rendererSecondary.setAxisTitleTextSize(36);
                rendererSecondary.setChartTitleTextSize(36);
                rendererSecondary.setLabelsTextSize(36);
                rendererSecondary.setLegendTextSize(36);
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                rendererSecondary.setMargins(new int[]{20, 55, 75, 0});
                rendererSecondary.setAxisTitleTextSize(55);
                rendererSecondary.setChartTitleTextSize(55);
                rendererSecondary.setLabelsTextSize(55);
                rendererSecondary.setLegendTextSize(55);
                break;

            default:
                rendererSecondary.setMargins(new int[]{20, 30, 15, 0});
                rendererSecondary.setAxisTitleTextSize(28);
                rendererSecondary.setChartTitleTextSize(28);
                rendererSecondary.setLabelsTextSize(28);
                rendererSecondary.setLegendTextSize(28);
                break;
        }

        if (
                getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH &&

                        getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {

            rendererSecondary.setMargins(new int[]{20, 55, 75, 0});
            rendererSecondary.setAxisTitleTextSize(55);
            rendererSecondary.setChartTitleTextSize(55);
            rendererSecondary.setLabelsTextSize(55);
            rendererSecondary.setLegendTextSize(55);
        }
        rendererSecondary.setFitLegend(true);
        rendererSecondary.setApplyBackgroundColor(true);
        rendererSecondary.setBackgroundColor(Color.rgb(33, 33, 33));
        rendererSecondary.setXTitle(getString(R.string.seconds));

        rendererSecondary.setShowGrid(true);
        rendererSecondary.setClickEnabled(true);
        rendererSecondary.setMarginsColor(Color.rgb(33, 33, 33));
        rendererSecondary.setAxesColor(Color.WHITE);
        rendererSecondary.setPanEnabled(true, true);

        rendererSecondary.setZoomEnabled(true, true);

        rendererSecondary.setYLabelsAlign(Paint.Align.LEFT);


        // sensorOne branches mirror configureCharts for the other chart, filling titleOne and
        // sensorValueX instead.
        if (Objects.equals(sensorOne, optAccel)) {
            rendererSecondary.setChartTitle(getString(R.string.accelerationGTitle));
            rendererSecondary.setYTitle(getString(R.string.acceleration));
            rendererSecondaryX.setColor(Color.rgb(211, 47, 47));
            rendererSecondaryY.setColor(Color.rgb(76, 175, 80));
            rendererSecondaryZ.setColor(Color.rgb(79, 195, 247));

            secondarySeriesX = new XYSeries("x");
            secondarySeriesY = new XYSeries("y");
            secondarySeriesZ = new XYSeries("z");

            rendererSecondary.addSeriesRenderer(rendererSecondaryX);
            rendererSecondary.addSeriesRenderer(rendererSecondaryY);
            rendererSecondary.addSeriesRenderer(rendererSecondaryZ);

            titleOne.setText(getString(R.string.acceleration));
            datasetSecondary.addSeries(secondarySeriesX);
            datasetSecondary.addSeries(secondarySeriesY);
            datasetSecondary.addSeries(secondarySeriesZ);
        }
        if (Objects.equals(sensorOne, optLinearAccel)) {
            rendererSecondary.setChartTitle(getString(R.string.linearAccelerationTitle));
            rendererSecondary.setYTitle(getString(R.string.linearAccelerationTitleLong));

            rendererSecondaryX.setColor(Color.rgb(211, 47, 47));
            rendererSecondaryY.setColor(Color.rgb(76, 175, 80));
            rendererSecondaryZ.setColor(Color.rgb(79, 195, 247));

            secondarySeriesX = new XYSeries("x");
            secondarySeriesY = new XYSeries("y");
            secondarySeriesZ = new XYSeries("z");

            rendererSecondary.addSeriesRenderer(rendererSecondaryX);
            rendererSecondary.addSeriesRenderer(rendererSecondaryY);
            rendererSecondary.addSeriesRenderer(rendererSecondaryZ);

            datasetSecondary.addSeries(secondarySeriesX);
            datasetSecondary.addSeries(secondarySeriesY);
            datasetSecondary.addSeries(secondarySeriesZ);
            titleOne.setText(getString(R.string.linearAcceleration));
        }
        if (Objects.equals(sensorOne, optGyro)) {
            rendererSecondary.setChartTitle(getString(R.string.gyroscopeTitle));
            rendererSecondary.setYTitle(getString(R.string.angularAcceleration));

            rendererSecondaryX.setColor(Color.rgb(211, 47, 47));
            rendererSecondaryY.setColor(Color.rgb(76, 175, 80));
            rendererSecondaryZ.setColor(Color.rgb(79, 195, 247));

            secondarySeriesX = new XYSeries("x");
            secondarySeriesY = new XYSeries("y");
            secondarySeriesZ = new XYSeries("z");

            rendererSecondary.addSeriesRenderer(rendererSecondaryX);
            rendererSecondary.addSeriesRenderer(rendererSecondaryY);
            rendererSecondary.addSeriesRenderer(rendererSecondaryZ);

            datasetSecondary.addSeries(secondarySeriesX);
            datasetSecondary.addSeries(secondarySeriesY);
            datasetSecondary.addSeries(secondarySeriesZ);
            titleOne.setText(getString(R.string.gyroscope));
        }
        // Pressure widens sensorValueX to 350 px and shows one white series; the later setColor
        // call decides the colour.
        if (Objects.equals(sensorOne, optPressure)) {
            rendererSecondary.setChartTitle(getString(R.string.pressureTitle));
            rendererSecondary.setYTitle(getString(R.string.pressureTitlePa));

            rendererSecondaryX.setColor(Color.rgb(211, 47, 47));
            rendererSecondaryX.setColor(Color.WHITE);

            secondarySeriesX = new XYSeries(" ");

            rendererSecondary.addSeriesRenderer(rendererSecondaryX);

            datasetSecondary.addSeries(secondarySeriesX);
            titleOne.setText(getString(R.string.pressure));
            ViewGroup.LayoutParams lp = sensorValueX.getLayoutParams();
            lp.width = 350;
            sensorValueX.setLayoutParams(lp);
            sensorValueX.setTextColor(Color.WHITE);
        }
        if (Objects.equals(sensorOne, optMagnetic)) {
            rendererSecondary.setChartTitle(getString(R.string.magnetometerTitle));
            rendererSecondary.setYTitle(getString(R.string.magneticFluxDensity));
            rendererSecondaryX.setColor(Color.rgb(211, 47, 47));
            rendererSecondaryY.setColor(Color.rgb(76, 175, 80));
            rendererSecondaryZ.setColor(Color.rgb(79, 195, 247));

            secondarySeriesX = new XYSeries("x");
            secondarySeriesY = new XYSeries("y");
            secondarySeriesZ = new XYSeries("z");

            rendererSecondary.addSeriesRenderer(rendererSecondaryX);
            rendererSecondary.addSeriesRenderer(rendererSecondaryY);
            rendererSecondary.addSeriesRenderer(rendererSecondaryZ);

            datasetSecondary.addSeries(secondarySeriesX);
            datasetSecondary.addSeries(secondarySeriesY);
            datasetSecondary.addSeries(secondarySeriesZ);
            titleOne.setText(getString(R.string.magneticFluxDensity));
        }
        if (Objects.equals(sensorOne, optLight)) {
            rendererSecondary.setChartTitle(getString(R.string.lightTitle));
            rendererSecondary.setYTitle(getString(R.string.luxIntensity));

            rendererSecondaryX.setColor(Color.WHITE);

            secondarySeriesX = new XYSeries(" ");

            rendererSecondary.addSeriesRenderer(rendererSecondaryX);

            datasetSecondary.addSeries(secondarySeriesX);
            titleOne.setText(getString(R.string.illuminance));
            sensorValueX.setTextColor(Color.WHITE);
        }

        if (Objects.equals(sensorOne, optOther)) {
            rendererSecondary.setChartTitle(getString(R.string.otherTitle));
            rendererSecondary.setYTitle(getString(R.string.otherSensorDefault));

            rendererSecondaryX.setColor(Color.WHITE);

            secondarySeriesX = new XYSeries(" ");

            rendererSecondary.addSeriesRenderer(rendererSecondaryX);

            datasetSecondary.addSeries(secondarySeriesX);
            titleOne.setText(getString(R.string.otherSensorDefault));
        }

        // default to linear acceleration when no sensor matched
        if (datasetSecondary.getSeriesCount() == 0) {

            // This fallback makes sure datasetSecondary always has a series 0, which the ticker
            // and onProgressUpdate read every tick. When sensorOne is orientation or unset, this
            // series gets no points, since onProgressUpdate has no branch for those choices.
            rendererSecondary.setChartTitle(getString(R.string.linearAccelerationTitle));
            rendererSecondary.setYTitle(getString(R.string.linearAccelerationTitleLong));

            rendererSecondaryX.setColor(Color.rgb(211, 47, 47));
            rendererSecondaryY.setColor(Color.rgb(76, 175, 80));
            rendererSecondaryZ.setColor(Color.rgb(79, 195, 247));

            secondarySeriesX = new XYSeries("x");
            secondarySeriesY = new XYSeries("y");
            secondarySeriesZ = new XYSeries("z");

            rendererSecondary.addSeriesRenderer(rendererSecondaryX);
            rendererSecondary.addSeriesRenderer(rendererSecondaryY);
            rendererSecondary.addSeriesRenderer(rendererSecondaryZ);

            datasetSecondary.addSeries(secondarySeriesX);
            datasetSecondary.addSeries(secondarySeriesY);
            datasetSecondary.addSeries(secondarySeriesZ);
            titleOne.setText(getString(R.string.linearAcceleration));
        }
        // Runs last because it reads the opt labels set above and the bound views.
        configureCharts();

        return v;

    }

    /**
     * runnable is set in every onResume, which runs before onPause. While recording, the listener
     * stays registered so rows keep being queued while the fragment is paused; the charts stop
     * because the ticker is cancelled.
     */
    @Override
    public void onPause() {
        runnable.cancel(true);
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();

    }

    /**
     * sensorManager may still be null if no view was ever created; closeRecording writes rows
     * still pending from an active recording.
     */
    @Override
    public void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        closeRecording();
        super.onDestroy();
    }


    /**
     * Unregisters first so the registrations below are not duplicated. AsyncTask.execute runs
     * tasks one at a time on a shared serial executor, and the ticker loops until cancelled, so an
     * old ticker has to be cancelled or the new one would never start.
     */
    @Override
    public void onResume() {

        super.onResume();

        sensorManager.unregisterListener(this);

        loadPreferences();


        if (runnable != null && runnable.getStatus() != AsyncTask.Status.FINISHED) {
            runnable.cancel(true);
        }
        runnable = new SeriesUpdateTask();

        runnable.execute(getActivity().getApplicationContext());


        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean checkboxKeepON = prefs.getBoolean("screen_on", false);
        if (checkboxKeepON) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        // Line width starts at 4; small sets 3, medium 4 and large 7, and when several flags are
        // set the later check wins. Only the sensorOne renderers and rendererExtra are affected.
        boolean lineSmall = prefs.getBoolean("linesmall", false);
        boolean lineMedium = prefs.getBoolean("linemedium", false);
        boolean lineLarge = prefs.getBoolean("linelarge", false);


        rendererSecondaryX.setLineWidth(4f);
        rendererSecondaryY.setLineWidth(4f);
        rendererSecondaryZ.setLineWidth(4f);

        rendererExtra.setLineWidth(4f);

        if (lineSmall) {
            rendererSecondaryX.setLineWidth(3f);
            rendererSecondaryY.setLineWidth(3f);
            rendererSecondaryZ.setLineWidth(3f);

            rendererExtra.setLineWidth(3f);
        }
        if (lineMedium) {
            rendererSecondaryX.setLineWidth(4f);
            rendererSecondaryY.setLineWidth(4f);
            rendererSecondaryZ.setLineWidth(4f);

            rendererExtra.setLineWidth(4f);
        }
        if (lineLarge) {
            rendererSecondaryX.setLineWidth(7f);
            rendererSecondaryY.setLineWidth(7f);
            rendererSecondaryZ.setLineWidth(7f);

            rendererExtra.setLineWidth(7f);
        }

        // Orientation needs both the accelerometer and the magnetometer, so each is registered for
        // orientation as well as for its own choice. A missing sensor gives a null from
        // getDefaultSensor; no events then arrive for it and its cached values stay 0.
        if (Objects.equals(sensorOne, optAccel) || Objects.equals(sensorTwo, optAccel)
                || Objects.equals(sensorOne, optOrientation) || Objects.equals(sensorTwo, optOrientation)) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (Objects.equals(sensorOne, optLinearAccel) || Objects.equals(sensorTwo, optLinearAccel)) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (Objects.equals(sensorOne, optGyro) || Objects.equals(sensorTwo, optGyro)) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (Objects.equals(sensorOne, optPressure) || Objects.equals(sensorTwo, optPressure)) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (Objects.equals(sensorOne, optMagnetic) || Objects.equals(sensorTwo, optMagnetic)
                || Objects.equals(sensorOne, optOrientation) || Objects.equals(sensorTwo, optOrientation)) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (Objects.equals(sensorOne, optLight) || Objects.equals(sensorTwo, optLight)) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_FASTEST);
        }

        // Chart views are created once per fragment instance; later resumes keep the same views,
        // whose datasets are the same objects the ticker keeps filling.
        if (chartViewPrimary == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart2);
            chartViewPrimary = ChartFactory.getLineChartView(getActivity(), datasetSecondary, rendererSecondary);
            // enable the chart click events
            rendererSecondary.setClickEnabled(true);
            // Returns true, consuming the long press, only when a point lies under the touch.
            chartViewPrimary.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    SeriesSelection seriesSelection = chartViewPrimary.getCurrentSeriesAndPoint();
                    if (seriesSelection == null) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });

            // The zoom and pan listeners are attached with no effect on the data.
            chartViewPrimary.addZoomListener(new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    boolean checked = e.isZoomIn();
                }

                public void zoomReset() {

                }
            }, true, true);

            chartViewPrimary.addPanListener(new PanListener() {
                public void panApplied() {

                }

            });

            layout.addView(chartViewPrimary, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Same setup for sensorTwo's chart, placed in layout chart1.
        if (chartViewSecondary == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart1);
            chartViewSecondary = ChartFactory.getLineChartView(getActivity(), datasetPrimary, rendererPrimary);
            // enable the chart click events
            rendererPrimary.setClickEnabled(true);
            chartViewSecondary.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    SeriesSelection seriesSelection = chartViewSecondary.getCurrentSeriesAndPoint();
                    if (seriesSelection == null) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });

            chartViewSecondary.addZoomListener(new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    boolean checked = e.isZoomIn();
                }

                public void zoomReset() {

                }
            }, true, true);

            chartViewSecondary.addPanListener(new PanListener() {
                public void panApplied() {

                }

            });

            layout.addView(chartViewSecondary, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }


    }

    /**
     * Listeners registered without a handler are called on the main thread, so this method can set
     * text views directly. Steps: cache the reading, update orientation, format everything, queue
     * a CSV row, write a batch at 100 rows, then refresh the text fields.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {


        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Example: 9.81 m/s² / 9.8 gives 1.001 g, shown as "1.00".
            gForceX = event.values[0] / 9.8;
            gForceY = event.values[1] / 9.8;
            gForceZ = event.values[2] / 9.8;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelValues = event.values;  // store raw accelerometer
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            gyroX = event.values[0];
            gyroY = event.values[1];
            gyroZ = event.values[2];
        }

        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            // Example: 1013.25 hPa times 100 is 101325.0, shown as "101325.00 Pa".
            pressureHpa = event.values[0] * 100.0;
        }
        
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            linearX = event.values[0];
            linearY = event.values[1];
            linearZ = event.values[2];
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticX = event.values[0];
            magneticY = event.values[1];
            magneticZ = event.values[2];
            magneticValues = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            lightLux = event.values[0];
        }

        // Orientation has no sensor registration of its own; onResume registers the accelerometer
        // and magnetometer for it. Azimuth, pitch and roll are only computed once both readings
        // have arrived. Until then, their text fields are null.
        if (accelValues != null && magneticValues != null) {
            float[] rotationMatrix = new float[9];
            float[] inclinationMatrix = new float[9];
            // getRotationMatrix returns false when it cannot build a matrix, for instance in free
            // fall; the previous angles are then kept.
            boolean gotRot = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magneticValues);
            if (gotRot) {
                float[] orientationVals = new float[3];
                SensorManager.getOrientation(rotationMatrix, orientationVals);
                // radians to degrees
                azimuthDeg = (float) Math.toDegrees(orientationVals[0]);
                pitchDeg = (float) Math.toDegrees(orientationVals[1]);
                rollDeg = (float) Math.toDegrees(orientationVals[2]);

                azimuthText = angleFormat.format(azimuthDeg);
                pitchText = angleFormat.format(pitchDeg);
                rollText = angleFormat.format(rollDeg);

            }
        }

        // Every cached value is formatted on each event, so a row always carries the latest value
        // of each selected sensor, not only the one that just fired.
        String lightLuxTxt = valueFormat.format(lightLux);
        String magneticXTxt = valueFormat.format(magneticX);
        String magneticYTxt = valueFormat.format(magneticY);
        String magneticZTxt = valueFormat.format(magneticZ);
        String gyroXTxt = valueFormat.format(gyroX);
        String gyroYTxt = valueFormat.format(gyroY);
        String gyroZTxt = valueFormat.format(gyroZ);
        String pressureHpaTxt = valueFormat.format(pressureHpa);
        String linearXTxt = valueFormat.format(linearX);
        String linearYTxt = valueFormat.format(linearY);
        String linearZTxt = valueFormat.format(linearZ);
        String gForceXTxt = valueFormat.format(gForceX);
        String gForceYTxt = valueFormat.format(gForceY);
        String gForceZTxt = valueFormat.format(gForceZ);




        // One row is queued per event from any registered sensor, so the row rate is the sum of
        // all registered sensors' event rates. Example with acceleration and light, separator ",":
        // "12.345678,0.01,0.02,1.00,350.00," followed by "\n".
        if (recordState == 1
                && pressCount == 0
                && minSampleValue >= 0 && !useLocalTime
        ){

            recordEndNanos = System.nanoTime() - recordStartNanos;
            recordEndNanos = recordEndNanos / 1000000000;
            timestampText = secondsFormat.format(recordEndNanos);
            timePlusSensorValues.add(timestampText + separator);

             if (Objects.equals(sensorOne, optAccel)) {
                 timePlusSensorValues.add(gForceXTxt + separator);
                 timePlusSensorValues.add(gForceYTxt + separator);
                 timePlusSensorValues.add(gForceZTxt + separator);}
            if (Objects.equals(sensorOne, optLinearAccel)) {
                timePlusSensorValues.add(linearXTxt + separator);
                timePlusSensorValues.add(linearYTxt + separator);
                timePlusSensorValues.add(linearZTxt + separator);
            }

            if (Objects.equals(sensorOne, optGyro)) {
                timePlusSensorValues.add(gyroXTxt + separator);
                timePlusSensorValues.add(gyroYTxt + separator);
                timePlusSensorValues.add(gyroZTxt + separator);
            }
            if (Objects.equals(sensorOne, optPressure)) {
                timePlusSensorValues.add(pressureHpaTxt + separator);
            }
            if (Objects.equals(sensorOne, optMagnetic)) {
                timePlusSensorValues.add(magneticXTxt + separator);
                timePlusSensorValues.add(magneticYTxt + separator);
                timePlusSensorValues.add(magneticZTxt + separator);
            }
            if (Objects.equals(sensorOne, optLight)) {
                timePlusSensorValues.add(lightLuxTxt + separator);
            }
            if (Objects.equals(sensorOne, (optOrientation))) {
                timePlusSensorValues.add(azimuthText + separator);
                timePlusSensorValues.add(pitchText + separator);
                timePlusSensorValues.add(rollText + separator);
            }

            if (Objects.equals(sensorTwo, optAccel)) {
                timePlusSensorValues.add(gForceXTxt + separator);
                timePlusSensorValues.add(gForceYTxt + separator);
                timePlusSensorValues.add(gForceZTxt + separator);
            }
            if (Objects.equals(sensorTwo, optLinearAccel)) {
                timePlusSensorValues.add(linearXTxt + separator);
                timePlusSensorValues.add(linearYTxt + separator);
                timePlusSensorValues.add(linearZTxt + separator);
            }
            if (Objects.equals(sensorTwo, optGyro)) {
                timePlusSensorValues.add(gyroXTxt + separator);
                timePlusSensorValues.add(gyroYTxt + separator);
                timePlusSensorValues.add(gyroZTxt + separator);
            }
            if (Objects.equals(sensorTwo, optPressure)) {
                timePlusSensorValues.add(pressureHpaTxt + separator);
            }
            if (Objects.equals(sensorTwo, optMagnetic)) {
                timePlusSensorValues.add(magneticXTxt + separator);
                timePlusSensorValues.add(magneticYTxt + separator);
                timePlusSensorValues.add(magneticZTxt + separator);
            }
            if (Objects.equals(sensorTwo, optLight)) {
                timePlusSensorValues.add(lightLuxTxt + separator);
            }
            if (Objects.equals(sensorTwo, optOrientation)) {
                timePlusSensorValues.add(azimuthText + separator);
                timePlusSensorValues.add(pitchText + separator);
                timePlusSensorValues.add(rollText + separator);
            }
            timePlusSensorValues.add("\n");
            sampleCount++;
        }

        // Same row with a wall-clock time in the pattern "HH:mm:ss:SSS" (a colon before
        // milliseconds); the header still names this column "time". A new SimpleDateFormat is
        // built for each row.
        if (recordState == 1
                && pressCount == 0
                && minSampleValue >= 0 && useLocalTime) {

            String localTimeStr = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            timePlusSensorValues.add(localTimeStr + separator);
            if (Objects.equals(sensorOne, optAccel)) {
                timePlusSensorValues.add(gForceXTxt + separator);
                timePlusSensorValues.add(gForceYTxt + separator);
                timePlusSensorValues.add(gForceZTxt + separator);
            }
            if (Objects.equals(sensorOne, optLinearAccel)) {
                timePlusSensorValues.add(linearXTxt + separator);
                timePlusSensorValues.add(linearYTxt + separator);
                timePlusSensorValues.add(linearZTxt + separator);
            }
            if (Objects.equals(sensorOne, optGyro)) {
                timePlusSensorValues.add(gyroXTxt + separator);
                timePlusSensorValues.add(gyroYTxt + separator);
                timePlusSensorValues.add(gyroZTxt + separator);
            }
            if (Objects.equals(sensorOne, optPressure)) {
                timePlusSensorValues.add(pressureHpaTxt + separator);
            }
            if (Objects.equals(sensorOne, optMagnetic)) {
                timePlusSensorValues.add(magneticXTxt + separator);
                timePlusSensorValues.add(magneticYTxt + separator);
                timePlusSensorValues.add(magneticZTxt + separator);

            }
            if (Objects.equals(sensorOne, optLight)) {
                timePlusSensorValues.add(lightLuxTxt + separator);

            }
            if (Objects.equals(sensorOne, optOrientation)) {
                timePlusSensorValues.add(azimuthText + separator);
                timePlusSensorValues.add(pitchText + separator);
                timePlusSensorValues.add(rollText + separator);
            }
            if (Objects.equals(sensorTwo, optAccel)) {
                timePlusSensorValues.add(gForceXTxt + separator);
                timePlusSensorValues.add(gForceYTxt + separator);
                timePlusSensorValues.add(gForceZTxt + separator);
            }
            if (Objects.equals(sensorTwo, optLinearAccel)) {
                timePlusSensorValues.add(linearXTxt + separator);
                timePlusSensorValues.add(linearYTxt + separator);
                timePlusSensorValues.add(linearZTxt + separator);
            }
            if (Objects.equals(sensorTwo, optGyro)) {
                timePlusSensorValues.add(gyroXTxt + separator);
                timePlusSensorValues.add(gyroYTxt + separator);
                timePlusSensorValues.add(gyroZTxt + separator);

            }
            if (Objects.equals(sensorTwo, optPressure)) {
                timePlusSensorValues.add(pressureHpaTxt + separator);

            }
            if (Objects.equals(sensorTwo, optMagnetic)) {
                timePlusSensorValues.add(magneticXTxt + separator);
                timePlusSensorValues.add(magneticYTxt + separator);
                timePlusSensorValues.add(magneticZTxt + separator);

            }
            if (Objects.equals(sensorTwo, optLight)) {

                timePlusSensorValues.add(lightLuxTxt + separator);

            }
            if (Objects.equals(sensorTwo, optOrientation)) {
                timePlusSensorValues.add(azimuthText + separator);
                timePlusSensorValues.add(pitchText + separator);
                timePlusSensorValues.add(rollText + separator);


            }
            timePlusSensorValues.add("\n");
            sampleCount++;
        }

        // sampleCount grows only inside the recording branches above, so it reaches 100 only while
        // recordState is 1 and the writer is open. The batch goes into the writer's buffer, and
        // the file receives it at the writer's own flushes or at close.
        if (sampleCount == 100) {
            String combinedString = "";
            for (Object colString : timePlusSensorValues) {
                combinedString += (String) colString;
            }

            try {
                bw.append(combinedString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0; //reset counter
            timePlusSensorValues.clear();
        }


        // sensorOne values go to the upper text fields; single-value sensors use only the first
        // field, and the other and orientation choices update nothing here.
        if (Objects.equals(sensorOne, optAccel)) {

            sensorValueX.setText("x: " + gForceXTxt + " ");
            sensorValueY.setText("y: " + gForceYTxt + " ");
            sensorValueZ.setText("z: " + gForceZTxt + " ");


        }
        if (Objects.equals(sensorOne, optLinearAccel)) {
            sensorValueX.setText("x: " + linearXTxt + " ");
            sensorValueY.setText("y: " + linearYTxt + " ");
            sensorValueZ.setText("z: " + linearZTxt + " ");

        }

        if (Objects.equals(sensorOne, optGyro)) {
            sensorValueX.setText("x: " + gyroXTxt + " ");
            sensorValueY.setText("y: " + gyroYTxt + " ");
            sensorValueZ.setText("z: " + gyroZTxt + " ");

        }
        if (Objects.equals(sensorOne, optPressure)) {
            sensorValueX.setText(pressureHpaTxt + " Pa");
        }
        if (Objects.equals(sensorOne, optMagnetic)) {
            sensorValueX.setText("x: " + magneticXTxt + " ");
            sensorValueY.setText("y: " + magneticYTxt + " ");
            sensorValueZ.setText("z: " + magneticZTxt + " ");
        }
        if (Objects.equals(sensorOne, optLight)) {
            sensorValueX.setText(lightLuxTxt + " lx");

        }
        if (Objects.equals(sensorOne, optOther)) {


        }

        // sensorTwo values go to the lower fields with the same layout; orientation and other
        // update nothing.
        if (Objects.equals(sensorTwo, optAccel)) {

            sensorValueX2.setText("x: " + gForceXTxt + " ");
            sensorValueY2.setText("y: " + gForceYTxt + " ");
            sensorValueZ2.setText("z: " + gForceZTxt + " ");

        }
        if (Objects.equals(sensorTwo, optLinearAccel)) {
            sensorValueX2.setText("x: " + linearXTxt + " ");
            sensorValueY2.setText("y: " + linearYTxt + " ");
            sensorValueZ2.setText("z: " + linearZTxt + " ");

        }

        if (Objects.equals(sensorTwo, optGyro)) {
            sensorValueX2.setText("x: " + gyroXTxt + " ");
            sensorValueY2.setText("y: " + gyroYTxt + " ");
            sensorValueZ2.setText("z: " + gyroZTxt + " ");

        }
        if (Objects.equals(sensorTwo, optPressure)) {
            sensorValueX2.setText(pressureHpaTxt + " Pa");
        }
        if (Objects.equals(sensorTwo, optMagnetic)) {
            sensorValueX2.setText("x: " + magneticXTxt + " ");
            sensorValueY2.setText("y: " + magneticYTxt + " ");
            sensorValueZ2.setText("z: " + magneticZTxt + " ");
        }
        if (Objects.equals(sensorTwo, optLight)) {
            sensorValueX2.setText(lightLuxTxt + " lx");

        }
        if (Objects.equals(sensorTwo, optOrientation)) {


        }

        if (Objects.equals(sensorTwo, optOther)) {

        }

    }


    /**
     * Accuracy changes are ignored; readings are used whatever their accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Background ticker: doInBackground sleeps 100 ms per loop and adjusts the x windows, and
     * onProgressUpdate appends points and repaints on the UI thread. It ends only through cancel.
     */
    protected class SeriesUpdateTask extends AsyncTask<Context, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {

            // count is only passed to publishProgress; onProgressUpdate does not read it.
            int count = 0;

            while (true) {
                try {
                    // cancel(true) interrupts this sleep; the InterruptedException is caught and
                    // printed, the loop runs again, and after the next 100 ms sleep isCancelled
                    // returns true and the task returns.
                    Thread.sleep(100);
                    secondaryXAxisMax = rendererSecondary.getXAxisMax();
                    final double secondaryXAxisMin = rendererSecondary.getXAxisMin();
                    final double primaryXAxisMax = rendererPrimary.getXAxisMax();
                    final double primaryXAxisMin = rendererPrimary.getXAxisMin();
                    elapsedSeconds += 0.1;

                    if (isCancelled())
                        return "COMPLETE!";

                    // Because && binds tighter than ||, this passes when either the max or the min
                    // is not ±Double.MAX_VALUE, which achartengine uses for unset axis limits.
                    if (secondaryXAxisMax != Double.MAX_VALUE
                            && secondaryXAxisMax != -Double.MAX_VALUE
                            || secondaryXAxisMin != Double.MAX_VALUE
                            && secondaryXAxisMin != -Double.MAX_VALUE) {
                        // Keeps the current visible width and ends the window at the newest point.
                        // Example: visible 0..21 and newest x 30.0 give 9.0..30.0. While held, the
                        // axes are left alone and x panning plus x zoom are enabled; while live, x
                        // panning is off so the window follows the data.
                        chartDataMaxX = datasetSecondary.getSeriesAt(0).getMaxX();
                        double chartDataMinX = chartDataMaxX - Math.abs(secondaryXAxisMax - secondaryXAxisMin);

                        if (pressCount == 1) {
                            rendererSecondary.setPanEnabled(true, true);
                            rendererSecondary.setZoomEnabled(true, false);
                        } else {
                            rendererSecondary.setPanEnabled(false, true);
                            rendererSecondary.setZoomEnabled(true, true);


                            rendererSecondary.setXAxisMax(chartDataMaxX);
                            rendererSecondary.setXAxisMin(chartDataMinX);
                        }
                    }
                    if (datasetPrimary.getSeriesCount() > 0
                            && (primaryXAxisMax != Double.MAX_VALUE
                            && primaryXAxisMax != -Double.MAX_VALUE
                            || primaryXAxisMin != Double.MAX_VALUE
                            && primaryXAxisMin != -Double.MAX_VALUE)) {
                        double chartDataPrimaryMaxX = datasetPrimary.getSeriesAt(0).getMaxX();
                        // Uses the sensorOne chart's width, so both charts span the same number of
                        // seconds, while ending at sensorTwo's newest point.
                        double chartDataPrimaryMinX = chartDataPrimaryMaxX - Math.abs(secondaryXAxisMax - secondaryXAxisMin);

                        if (pressCount == 1) {
                            rendererPrimary.setPanEnabled(true, true);
                            rendererPrimary.setZoomEnabled(true, false);
                        } else {
                            rendererPrimary.setPanEnabled(false, true);
                            rendererPrimary.setZoomEnabled(true, true);

                            rendererPrimary.setXAxisMax(chartDataPrimaryMaxX);
                            rendererPrimary.setXAxisMin(chartDataPrimaryMinX);
                        }
                    }
                    // publishProgress schedules onProgressUpdate on the UI thread; any exception
                    // inside the loop is printed and the loop continues.
                    this.publishProgress(count);
                    count++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Appends each selected sensor's cached value at the same elapsedSeconds x. Nothing is
         * added while held, but elapsedSeconds keeps growing, so a hold leaves a gap on the x
         * axis.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (pressCount != 1) {
                if (Objects.equals(sensorOne, optAccel)) {
                    secondarySeriesX.add(elapsedSeconds, gForceX);
                    secondarySeriesY.add(elapsedSeconds, gForceY);
                    secondarySeriesZ.add(elapsedSeconds, gForceZ);
                }

                if (Objects.equals(sensorOne, optLinearAccel)) {
                    secondarySeriesX.add(elapsedSeconds, linearX);
                    secondarySeriesY.add(elapsedSeconds, linearY);
                    secondarySeriesZ.add(elapsedSeconds, linearZ);
                }

                if (Objects.equals(sensorOne, optGyro)) {
                    secondarySeriesX.add(elapsedSeconds, gyroX);
                    secondarySeriesY.add(elapsedSeconds, gyroY);
                    secondarySeriesZ.add(elapsedSeconds, gyroZ);
                }
                // Pressure is plotted only at 5 or more, which leaves out the initial 0 before the
                // first pressure event.
                if (Objects.equals(sensorOne, optPressure) && !(pressureHpa < 5.0)) {
                    secondarySeriesX.add(elapsedSeconds, pressureHpa);
                }
                if (Objects.equals(sensorOne, optMagnetic)) {
                    secondarySeriesX.add(elapsedSeconds, magneticX);
                    secondarySeriesY.add(elapsedSeconds, magneticY);
                    secondarySeriesZ.add(elapsedSeconds, magneticZ);
                }


                if (Objects.equals(sensorOne, optLight)) {
                    secondarySeriesX.add(elapsedSeconds,lightLux);

                }

                if (Objects.equals(sensorOne, optOther)) {
                    secondarySeriesX.add(elapsedSeconds,gForceX);

                }

                if (Objects.equals(sensorTwo, optAccel)) {
                    primarySeriesX.add(elapsedSeconds, gForceX);
                    primarySeriesY.add(elapsedSeconds, gForceY);
                    primarySeriesZ.add(elapsedSeconds, gForceZ);

                }

                if (Objects.equals(sensorTwo, optLinearAccel)) {
                    primarySeriesX.add(elapsedSeconds, linearX);
                    primarySeriesY.add(elapsedSeconds, linearY);
                    primarySeriesZ.add(elapsedSeconds, linearZ);
                }
                if (Objects.equals(sensorTwo, optGyro)) {
                    primarySeriesX.add(elapsedSeconds, gyroX);
                    primarySeriesY.add(elapsedSeconds, gyroY);
                    primarySeriesZ.add(elapsedSeconds, gyroZ);
                }
                if (Objects.equals(sensorTwo, optPressure) && !(pressureHpa < 5.0)) {
                    primarySeriesX.add(elapsedSeconds, pressureHpa);
                }

                if (Objects.equals(sensorTwo, optMagnetic)) {
                    primarySeriesX.add(elapsedSeconds, magneticX);
                    primarySeriesY.add(elapsedSeconds, magneticY);
                    primarySeriesZ.add(elapsedSeconds, magneticZ);
                }

                if (Objects.equals(sensorTwo, optLight)) {
                    primarySeriesX.add(elapsedSeconds, lightLux);
                }

                if (Objects.equals(sensorTwo, optOther)) {
                    primarySeriesX.add(elapsedSeconds,gForceX);

                }
            }

            // Until the newest x reaches 24 (min below 3), the window is forced to [max - 21,
            // max]; e.g. max 5.0 gives -16.0..5.0, so the trace grows in from the right. After
            // that, the background loop keeps the width it finds.
            double chartDataMaxX = datasetSecondary.getSeriesAt(0).getMaxX();
            double chartDataMinX = chartDataMaxX - 21;
            if (chartDataMinX < 3.0) {
                rendererSecondary.setXAxisMin(chartDataMinX);
                rendererSecondary.setXAxisMax(chartDataMaxX);
            }
            // No repaint is requested while held.
            if (chartViewPrimary != null) {
                if (pressCount == 1) {
                }else {
                    chartViewPrimary.repaint();
                }
            }

            // The sensorTwo window is also taken from datasetSecondary's newest x; both charts get
            // points at the same elapsedSeconds values, so their ends coincide.
            double chartDataMaxXPrimary = datasetSecondary.getSeriesAt(0).getMaxX();
            double chartDataMinXPrimary = chartDataMaxXPrimary - 21;
            if (chartDataMinXPrimary < 3.0) {
                rendererPrimary.setXAxisMin(chartDataMinXPrimary);
                rendererPrimary.setXAxisMax(chartDataMaxX);
            }
            if (chartViewSecondary != null) {
                if (pressCount == 1) {
                }else {
                    chartViewSecondary.repaint();
                }
            }
        }
    }
}
