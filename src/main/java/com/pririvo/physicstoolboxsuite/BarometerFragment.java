/*
 * Shows live barometric pressure as a number and as a scrolling line chart, and can log readings
 * to a CSV file that is renamed and shared when logging stops. Sensor events reach
 * updatePressureReading, either from onSensorChanged or, in the "normal" rate mode, from a
 * one-second background thread. That method converts the shared pressure field into the chosen
 * unit, updates the text and buffers log rows, while ChartUpdateTask polls every 100 ms and plots
 * the same field. Two counters drive the UI: recordingState pauses or resumes the chart and
 * logging, and loggingState starts and finishes a log file. onResume must run after onCreateView,
 * because it attaches the chart to the inflated layout and registers the sensor listener that the
 * later lifecycle methods remove.
 */
package com.pririvo.physicstoolboxsuite;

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
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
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

import androidx.appcompat.app.c_2;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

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

public class BarometerFragment extends Fragment implements SensorEventListener {
    /**
     * Latest reading plus the calibration offset, in the sensor's hPa. updatePressureReading
     * overwrites it in place with the converted value, so the chart plots whichever unit is
     * selected.
     */
    private double pressure = 0;
    private double pressureBaseline = 0;
    /**
     * 0 while the chart and logging run, 1 while paused; the pause button increments it and wraps
     * 2 back to 0.
     */
    public int recordingState = 0;
    private XYSeriesRenderer seriesRenderer;
    private XYSeries namedSeries;
    private double smoothedPressure = 0;
    Boolean sensorReady = true;
    Boolean chartReady = true;
    Boolean graphReady = true;
    Boolean logReady = true;
    Boolean stopped = false;
    DecimalFormat preciseFormat = new DecimalFormat("0.000000");
    /**
     * Open only between the first and second FAB press; rows reach it in batches from logLines
     * rather than one at a time.
     */
    private BufferedWriter logWriter;
    InputMethodManager imm;
    private GraphicalView mChart;
    long startTime;
    private XYSeries pressureSeries;
    private  float savedOffset = 0;

    int spareCount = 0;
    long pressStart = 0;
    long pressEnd = 0;
    long sumDurations = 0;
    long sumInterval = 0;
    /**
     * Rows buffered since the last batch write; updatePressureReading appends logLines to
     * logWriter when this reaches 100.
     */
    private int logCount = 0;
    private int blankFiller = 0;
    private SensorManager sensorManager;
    /**
     * Added to every raw sensor value; loaded from the offsetb preference, with the previous value
     * as the default when the key is absent.
     */
    float calibrationOffset;
    private boolean fastestMode;
    private boolean uiMode;
    private boolean gameMode;
    private boolean normalMode;
    boolean inHgEnabled;
    boolean mmHgEnabled;
    boolean hpaEnabled;
    boolean localTimestamps;
    private boolean comma;
    Sensor barometerSensor;
    private float savedDisplay = 0;
    private float savedSpare = 0;
    TextView barometerValueText;
    TextView phoneSupportText;
    int orientation = 0;
    private PowerManager.WakeLock wakeLock = null;
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
    /**
     * Chart polling task; each resume or un-pause cancels any unfinished one before starting
     * another, so one loop at a time feeds the chart.
     */
    protected ChartUpdateTask updateTask;
    XYSeriesRenderer r = new XYSeriesRenderer();
    double startTimeNano = 0.0;
    String sampleRate = "2";
    char decimalSeparator;
    DecimalFormat df = new DecimalFormat("0.00");
    double sampleTime = 0;
    double lastSampleTime;
    /**
     * 0 when idle, 1 while a log file is open; the FAB click increments it, and a value of 2
     * finishes the file and resets it to 0.
     */
    int loggingState = 0;
    /**
     * Column separator, switched to ';' by loadPreferences in locales whose decimal separator is a
     * comma, so a value such as 1013,25 does not split a row.
     */
    String csv = ",";
    double valueY = 0;
    String regex = "(\\d+),(\\d+)";

    /**
     * Chart x value in seconds, advanced by 0.1 per 100 ms loop in runSampling rather than read
     * from a clock.
     */
    double elapsedTime;
    DecimalFormat f = new DecimalFormat("0.000");
    SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm:ss.SSS");
    boolean droidPlotEnabled = true;
    float displayPressure;
    private int hideHs = 0;
    String sample1;

    String fileNameHere = "";
    /**
     * One-second ticker used only in the normal rate mode; onResume interrupts any previous one
     * before starting another, and onStop interrupts it.
     */
    Thread public_thread;

    public XYSeriesRenderer r1 = new XYSeriesRenderer();

    /**
     * Pending CSV text, two entries per row: time plus separator, then value plus newline.
     */
    ArrayList<String> logLines = new ArrayList<>();

    /**
     * Runs on the FAB's message queue so the navigation bar has already been measured. The bottom
     * margin is the bar height plus 16dp, e.g. a 112 px bar at density 2.0 gives 112 + 32 = 144
     * px.
     */
    private void positionFab(final BottomNavigationView navView, final FloatingActionButton fab) {
        fab.post(new Runnable() {
            @Override
            public void run() {
                // Check if the context is still valid
                Context context = getContext();
                // The post may run after the fragment is detached, when getContext() is null and
                // the density needed below cannot be read.
                if (context == null) {
                    Log.e("SoundMeterFragment", "Context is null, cannot adjust FAB position");
                    return;
                }

                // Anchor the FAB to the navigation view, top-end corner
                CoordinatorLayout.f_2 layoutParams = (CoordinatorLayout.f_2) fab.getLayoutParams();
                layoutParams.p(navView.getId());
                layoutParams.d = Gravity.TOP | GravityCompat.END;

                // Convert 16dp to pixels dynamically
                float density = context.getResources().getDisplayMetrics().density;
                int marginPx = (int) (16 * density); // 16dp in pixels

                // Set margins with density-adjusted values
                layoutParams.bottomMargin = navView.getHeight() + marginPx; // Keep the bottom margin dynamic
                layoutParams.rightMargin = marginPx; // Use the calculated margin for the right side

                fab.setLayoutParams(layoutParams);

            }
        });

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires the navigation bar, FAB, pause and reset buttons, applies
        // stored preferences and configures the chart renderer; the chart view itself is created
        // later in onResume.
        View rootView = inflater.inflate(R.layout.fragment_fragment_barometer, container, false);

        final BottomNavigationView navView = rootView.findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.c_2() {
            @Override
            public boolean a(MenuItem menuItem) {
                Fragment fragment = null;

                // Only the sensors and settings entries produce a new fragment; any other item
                // leaves fragment null and nothing is replaced.
                switch (menuItem.getItemId()) {
                    case R.id.navigation_sensors:
                        fragment = new SensorListFragment();
                        break;

                    case R.id.navigation_settings:
                        fragment = new SettingsFragment();
                        break;
                }

                if (fragment != null) {
                    getFragmentManager().l()
                            .q(R.id.nav_host_fragment, fragment).h();
                }

                return false;
            }
        });

        final FloatingActionButton fab = rootView.findViewById(R.id.fab);

        // Position FAB after layout is complete
        rootView.post(new Runnable() {
            @Override
            public void run() {
                positionFab(navView, fab);
            }
        });



        barometerValueText = rootView.findViewById(R.id.dialText);
        barometerValueText.setTextColor(Color.WHITE);


        PackageManager packageManager = getActivity().getPackageManager();
        // The feature flag only decides whether the warning dialog appears; the sensor is still
        // looked up below, and getDefaultSensor returns null on devices without one.
        boolean hasBarometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);

        phoneSupportText = rootView.findViewById(R.id.phone_support);
        phoneSupportText.setText(getString(R.string.barometer_check));
        phoneSupportText.setTextColor(Color.WHITE);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        barometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localTimestamps = pref.getBoolean("checkboxPrefLocal", false);


        mRenderer.setExternalZoomEnabled(true);


        final FloatingActionButton actionB = (FloatingActionButton)rootView.findViewById(R.id.fab);
        final ImageButton imageButton = (ImageButton)rootView.findViewById(R.id.imageButton3);
        ImageButton reset = (ImageButton)rootView.findViewById(R.id.imageButton2);
        startTime = SystemClock.uptimeMillis();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Stored orientation 1 locks landscape; any other value, including the default 0, locks
        // portrait.
        orientation = preferences.getInt("orientation",orientation);
        if(orientation == 1){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //display warning dialog
        if (!hasBarometer) {
            c_2.a_2 builder = new c_2.a_2(getActivity(), R.style.AlertDialogTheme);
            builder.p(getString(R.string.warning));
            builder.h(getString(R.string.barometer_warning));

            builder.m("OK",null);
            builder.r();
        }

        actionB.post(new Runnable() {
            @Override
            public void run() {
                actionB.requestLayout();
            }
        });

        actionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
         // The counter turns each press into either a start (1) or a finish (2).
         loggingState++;
                // Refreshes the separator before the header is written, so the header and the rows
                // use the same one.
                loadPreferences();
                final File file;
                // Every session writes to this one fixed file in app-private storage, which is
                // renamed when the session ends; FileWriter truncates any file still carrying this
                // name.
                file = new File(requireContext().getFilesDir(), "accelerometer_log.csv");
                if (loggingState == 1){
                    Calendar currentT = Calendar.getInstance();
                    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = sd.format(currentT.getTime());
                    // The timestamp becomes the default share name, and removing whitespace joins
                    // its date and time parts.
                    fileNameHere = formattedDate;
                    fileNameHere = fileNameHere.replaceAll("\\s+","");
                    Snackbar.k0(getView(), getString(R.string.logging_start), Snackbar.LENGTH_SHORT).U();
                    // Reference point for relative timestamps, which are stored as seconds since
                    // this moment.
                    startTimeNano = System.nanoTime();

                    try {

                        logWriter = new BufferedWriter(new FileWriter(file));
                        // The header names the two columns with the locale separator, e.g. time,P
                        // or time;P.
                        logWriter.write("time" + csv + "P" + "\n");

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                    }
                    actionB.setImageResource(R.drawable.ic_baseline_clear_24);}

                if (loggingState ==2) {
                    Snackbar.j0(getView(), R.string.logging_finish, Snackbar.LENGTH_SHORT).U();
                    try {
                        // Writes the rows left over since the last batch of 100 before the file is
                        // closed.
                        StringBuilder sb = new StringBuilder();
                        for (String s : logLines) sb.append(s);
                        logWriter.append(sb.toString());
                        logWriter.flush();
                        logWriter.close();
                        logLines.clear();
                        loggingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));
                    final EditText edittext = new EditText(getActivity().getApplicationContext());
                    edittext.setTextColor(Color.WHITE);
                    edittext.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new field is empty, so the prefilled text is just the default name;
                    // append leaves the cursor after it.
                    String current = edittext.getText().toString();
                    current += fileNameHere;

                    edittext.setText("");
                    edittext.append(current);
                    alert.setView(edittext);

                    // Renames the fixed log file to the chosen name, stores that name under
                    // fileName and offers the file through a share chooser.
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            fileNameHere = edittext.getText().toString();

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("fileName",fileNameHere);
                            editor.apply();

                            // The name is used exactly as typed, with no extension added; the .csv
                            // suffix only appears in the subject line.
                            File file2 = new File(requireContext().getFilesDir(), fileNameHere);
                            boolean success = file.renameTo(file2);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                            }

                            Uri contentUri = FileProvider.f(getContext(), "net.examplesoftware.physicstoolboxsuitepro.provider", file2);


                            Intent email = new Intent(Intent.ACTION_SEND);
                            // FLAG_GRANT_READ_URI_PERMISSION lets the app picked in the chooser
                            // read the content URI in EXTRA_STREAM, since the file sits in
                            // app-private storage.
                            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            email.setType("text/plain");
                            email.putExtra(Intent.EXTRA_SUBJECT, fileNameHere + ".csv");
                            email.putExtra(Intent.EXTRA_TEXT, logLines.toString());
                            email.putExtra(Intent.EXTRA_STREAM, contentUri);

                            startActivity(Intent.createChooser(email, getString(R.string.send_mail)));
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                        }
                    });

                    alert.show();
                    edittext.requestFocus();
                    // Forces the keyboard open for the name field; the OK handler hides it again.
                    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    actionB.setImageResource(R.drawable.ic_saveic);
                    loggingState = 0;
                    logLines.clear();
                    // If logging ends while paused, the chart task has already stopped with the
                    // pause, so it is restarted and the pause state cleared.
                    if (recordingState == 1) {
                        imageButton.setImageResource(R.drawable.ic_audio_128);
                        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                            updateTask.cancel(true);
                        }
                        updateTask = new BarometerFragment.ChartUpdateTask();
                        updateTask.execute(new Context[]{BarometerFragment.this.getActivity().getApplicationContext()});
                    }
                    recordingState = 0;

                }

            }
        });




        imageButton.setOnClickListener(new View.OnClickListener() {
        @Override
                public void onClick(View view) {
        // The first press pauses (1); the second resumes, because 2 wraps back to 0.
        recordingState++;
        if (recordingState ==1){
        imageButton.setImageResource(R.drawable.ic_play);
            // Start of the pause, used for the running total when it ends.
            pressStart = SystemClock.uptimeMillis();
            if (loggingState == 1) Snackbar.j0(getView(), R.string.resume, Snackbar.LENGTH_LONG).U();
        } if (recordingState ==2) {
            imageButton.setImageResource(R.drawable.ic_audio_128);
            recordingState = 0;
            pressEnd = SystemClock.uptimeMillis();
            long duration = pressEnd - pressStart;

            // Adds the pause length to the running total and converts it to whole seconds. A 5000
            // ms pause with sumInterval 0 gives 5; a following 3000 ms pause gives (3000 + 5) /
            // 1000 = 3, and sumInterval becomes 8.
            sumDurations = duration + sumInterval;
            sumDurations /= 1000;
            pressStart = 0;
            pressEnd = 0;
            sumInterval += sumDurations;

            if (loggingState == 1) Snackbar.j0(BarometerFragment.this.getView(), R.string.paused, Snackbar.LENGTH_LONG).U();
            // runSampling exits once recordingState reaches 1, so resuming needs a fresh task.
            if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                updateTask.cancel(true);
            }
            updateTask = new BarometerFragment.ChartUpdateTask();
            updateTask.execute(new Context[]{BarometerFragment.this.getActivity().getApplicationContext()});

        }
        }
        });








        reset.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                resetFragment();
        }
        });


        // Text sizes and margins scale with the density bucket; densities between the named
        // buckets fall through to default.
        switch (getResources().getDisplayMetrics().densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
            mRenderer.setMargins(new int[]{20, 30, 15, 0});
            mRenderer.setAxisTitleTextSize(14);
            mRenderer.setChartTitleTextSize(14);
            mRenderer.setLabelsTextSize(14);
            mRenderer.setLegendTextSize(14);
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            mRenderer.setMargins(new int[]{20, 30, 15, 0});
            mRenderer.setAxisTitleTextSize(14);
            mRenderer.setChartTitleTextSize(14);
            mRenderer.setLabelsTextSize(14);
            mRenderer.setLegendTextSize(14);
            break;
        case DisplayMetrics.DENSITY_HIGH:
            mRenderer.setMargins(new int[]{20, 30, 15, 0});
            mRenderer.setAxisTitleTextSize(21);
            mRenderer.setChartTitleTextSize(21);
            mRenderer.setLabelsTextSize(21);
            mRenderer.setLegendTextSize(21);
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            mRenderer.setMargins(new int[]{20, 30, 25, 0});
            mRenderer.setAxisTitleTextSize(30);
            mRenderer.setChartTitleTextSize(30);
            mRenderer.setLabelsTextSize(30);
            mRenderer.setLegendTextSize(30);
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            mRenderer.setMargins(new int[]{20, 45, 50, 0});
            mRenderer.setAxisTitleTextSize(36);
            mRenderer.setChartTitleTextSize(36);
            mRenderer.setLabelsTextSize(36);
            mRenderer.setLegendTextSize(36);
            break;
        case DisplayMetrics.DENSITY_XXXHIGH:
            mRenderer.setMargins(new int[]{20, 55, 75, 0});
            mRenderer.setAxisTitleTextSize(55);
            mRenderer.setChartTitleTextSize(55);
            mRenderer.setLabelsTextSize(55);
            mRenderer.setLegendTextSize(55);
            break;
        default:
            mRenderer.setMargins(new int[]{20, 35, 25, 0});
            mRenderer.setAxisTitleTextSize(30);
            mRenderer.setChartTitleTextSize(30);
            mRenderer.setLabelsTextSize(30);
            mRenderer.setLegendTextSize(30);


            // Covers densities above 480 and below 640 dpi, e.g. 560 dpi, which get the XXXHIGH
            // text size with wider margins.
            if(getResources().getDisplayMetrics().densityDpi> DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
                mRenderer.setMargins(new int[]{20, 65, 105, 0});
                mRenderer.setAxisTitleTextSize(55);
                mRenderer.setChartTitleTextSize(55);
                mRenderer.setLabelsTextSize(55);
                mRenderer.setLegendTextSize(55);
            }


            break;
    }



        mRenderer.setFitLegend(true);
        mRenderer.setChartTitle(getString(R.string.barometer_section_title));
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.rgb(33,33,33));
        mRenderer.setXTitle(getString(R.string.time));
        mRenderer.setYTitle(getString(R.string.pressure));
        mRenderer.setShowGrid(true);
        mRenderer.setClickEnabled(true);
        mRenderer.setMarginsColor(Color.rgb(33,33,33));
        mRenderer.setAxesColor(Color.WHITE);
        mRenderer.setPanEnabled(true,true);
        mRenderer.setZoomEnabled(true,true);
        mRenderer.setYLabelsAlign(Paint.Align.LEFT);
        mRenderer.setLabelsColor(Color.WHITE);



            String seriesTitle = getString(R.string.series) + (mDataset.getSeriesCount() + 1);
            XYSeries series = new XYSeries(seriesTitle);
            // r renders the first dataset series; onResume sets its line width from preferences.
            r.setColor(Color.WHITE);




            mRenderer.addSeriesRenderer(r);

            // pressureSeries is the only series added here, so it sits at index 0, which
            // runSampling and updateChart read through getSeriesAt(0).
            pressureSeries = new XYSeries(" ");
            mDataset.addSeries(pressureSeries);



            namedSeries = series;
            seriesRenderer = new XYSeriesRenderer();



        return rootView;
    }

    @Override
    public void onPause() {
        // Stops chart polling, but the sensor listener stays registered while a log is open, so
        // rows keep arriving in the background.
        updateTask.cancel(true);
        if (loggingState!=1) {
            sensorManager.unregisterListener(BarometerFragment.this);
        }

        super.onPause();
}


    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first avoids a second registration when the listener was kept alive by an
        // open log.
        sensorManager.unregisterListener(BarometerFragment.this);
        loadPreferences();
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new BarometerFragment.ChartUpdateTask();
        updateTask.execute(new Context[]{this.getActivity().getApplicationContext()});
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localTimestamps = pref.getBoolean("checkboxPrefLocal",false);
        fastestMode = pref.getBoolean("fastest",false);
        gameMode = pref.getBoolean("game",false);
        uiMode = pref.getBoolean("ui",false);
        normalMode = pref.getBoolean("normal",false);
        inHgEnabled = pref.getBoolean("inHg",false);
        mmHgEnabled = pref.getBoolean("mmHg",false);
        hpaEnabled = pref.getBoolean("hPa",false);
        if (pref.getBoolean("screen_on",false)) {
            this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // The checks run in order, so if several unit flags are set the last one, hPa, sets the
        // title; with none set the generic title stays and readings show in Pa.
        mRenderer.setYTitle(getString(R.string.pressure));
        if(inHgEnabled){
            mRenderer.setYTitle(getString(R.string.mercury));
        }

        if(mmHgEnabled){
            mRenderer.setYTitle(getString(R.string.mill));
        }

        if(hpaEnabled){
            mRenderer.setYTitle(getString(R.string.hPa));
        }



        boolean shouldMakeSmall = pref.getBoolean("linesmall",false);
        boolean shouldMakeMedium = pref.getBoolean("linemedium",false);
        boolean shouldMakeLarge = pref.getBoolean("linelarge",false);

        // Default width 4; later flags override earlier ones, so large (7) wins over small (3).
        r.setLineWidth(4);
        if (shouldMakeSmall == true){
            r.setLineWidth(3);


        }
        if (shouldMakeMedium == true){
            r.setLineWidth(4);

        }
        if (shouldMakeLarge == true){
            r.setLineWidth(7);

        }

        // The chart view is created once per fragment instance and attached to the this_
        // container; later resumes reuse it.
        if (mChart == null) {
            LinearLayout taken = (LinearLayout)getView().findViewById(R.id.this_)  ;
            mChart = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
            mRenderer.setClickEnabled(true);
            mChart.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press is consumed only when it lands on a series point.
                    SeriesSelection point = mChart.getCurrentSeriesAndPoint();
                    return (point != null);
                }

            });
            mChart.addZoomListener(
                    new ZoomListener() {
                        @Override
                        public void zoomApplied(ZoomEvent e) {
                            e.isZoomIn();

                        }
                        @Override
                        public void zoomReset() {

                        }

                    }, true, true);

            mChart.addPanListener(new PanListener() {
                @Override
                public void panApplied() {

                }
            });

            taken.addView(mChart, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Each enabled mode registers the listener with its own rate; with no mode flag set, the
        // fastest rate is used.
        if (fastestMode == true || normalMode == true || gameMode == true) {
            if (fastestMode== true) sensorManager.registerListener(BarometerFragment.this, barometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
            if (gameMode == true) sensorManager.registerListener(BarometerFragment.this, barometerSensor, SensorManager.SENSOR_DELAY_GAME);
            if (normalMode == true) {
                // 1000 is a sampling period in microseconds. Display updates in this mode come
                // from the ticker thread, because onSensorChanged skips them when normalMode is
                // set.
                sensorManager.registerListener(BarometerFragment.this,barometerSensor,1000);
                if (public_thread != null) public_thread.interrupt();
                public_thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Ticks once per second until interrupted; an interrupt makes sleep
                            // throw InterruptedException, which ends the loop.
                            while (!this.isInterrupted()) {
                                Thread.sleep(1000);

                                // Stops ticking once the fragment is no longer attached to an
                                // activity.
                                if (getActivity() == null) {

                                    return;
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

updatePressureReading();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            System.out.println("missing activity");
                        }

                    }


                };
                public_thread.start();
            }
        } else sensorManager.registerListener(BarometerFragment.this, barometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Stops the chart task and the sensor before a new BarometerFragment is passed with the
     * nav_host_fragment id, so the old instance stops producing readings while the new one starts
     * with an empty chart and fresh counters.
     */
    private void resetFragment() {
         updateTask.cancel(true);

        sensorManager.unregisterListener(BarometerFragment.this);
        BarometerFragment barometer = new BarometerFragment();
       getFragmentManager().l()
                .q(R.id.nav_host_fragment, barometer)
                .h();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Raw sensor hPa plus the calibration offset; displayPressure keeps a float copy taken
        // before any unit conversion.
        pressure = (double) event.values[0] + calibrationOffset;
        displayPressure = (float)pressure;
        if (!normalMode) {
            updatePressureReading();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor Sensor, int accuracy) {}

    /**
     * Formats pressure in the active unit and shows it unless paused. While logging and not
     * paused, it also buffers a row, writing the buffer every 100 rows.
     */
    private void updatePressureReading() {


        // This hPa string is what remains when paused, since every conversion below is skipped
        // when recordingState is 1.
        String reading = df.format(pressure);


        // The conversions replace pressure itself, e.g. 1013.25 hPa becomes 29.92 inHg, 760.00
        // mmHg, or 101325.00 Pa when no unit flag is set.
        if (inHgEnabled == true) {if (recordingState != 1) {pressure = (float) (pressure * 0.02952998751);reading = df.format(pressure);barometerValueText.setText(reading + " inHg");}}
        if (mmHgEnabled == true) {if (recordingState != 1) {pressure = (float) (pressure * 0.75006375541921);reading = df.format(pressure);barometerValueText.setText(reading + " " + "mmHg");}}
        if (hpaEnabled == true) {if (recordingState != 1) {reading = df.format(pressure);barometerValueText.setText(reading + " hPa");}}
        if (inHgEnabled == false && mmHgEnabled == false && hpaEnabled == false) {if (recordingState != 1) {pressure = (double) pressure * 100;reading = df.format(pressure);barometerValueText.setText(reading + " Pa");}}

        // Rows are buffered only while a log is open and the display is not paused; the logged
        // value is the same converted string that is shown.
        if (loggingState == 1 && recordingState == 0) {

            if (lastSampleTime >= 0 && localTimestamps == false) {


                // Elapsed seconds since logging started, written with six decimals, e.g. 2.5 s
                // becomes 2.500000.
                sampleTime = (double) (System.nanoTime()-startTimeNano)/ 1000000000.0;

                sample1 = preciseFormat.format(sampleTime);

                logLines.add(sample1 + csv);
                logLines.add(reading + "\n");

                logCount++;
                }
            if (lastSampleTime >= 0 && localTimestamps == true) {
                // Local wall-clock time replaces the relative time when the checkboxPrefLocal
                // preference is on.
                String time = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());

                logLines.add(time + csv);
                logLines.add(reading + "\n");

                logCount++;
                }

            }

            // Flush buffered log lines to the file every 100 samples
            if (logCount == 100) {
                // append goes into the BufferedWriter, so this text may stay in its buffer until
                // the flush and close when logging ends.
                StringBuilder str = new StringBuilder();
                for (String s : logLines) str.append(s);
                try {
                    logWriter.append(str.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                logCount = 0;
                logLines.clear();
            }

    }

    /**
     * Background loop that ticks every 100 ms, moves the x window and publishes progress.
     * AsyncTask delivers the progress on the UI thread, where updateChart adds the point and
     * repaints.
     */
    protected class ChartUpdateTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // The only values published come from runSampling as Integer arrays, which is what
            // this cast expects.
            Integer[] value = (Integer[]) values;
            updateChart(value);
        }

        protected String runSampling(Context... params) {
            int z = 0;
            // Runs until the pause state is set or the task is cancelled.
            while(recordingState !=1){
                try {
                    Thread.sleep(100);
                    double currentHigh = mRenderer.getXAxisMax();
                    double currentLow = mRenderer.getXAxisMin();
                    // Chart time advances 0.1 s per loop, so x values count loop ticks rather than
                    // measured time.
                    elapsedTime += 0.1;

                    if(isCancelled()){break;}


                    // The window is moved only when at least one x bound holds a value other than
                    // ±Double.MAX_VALUE.
                    if ((currentHigh != Double.MAX_VALUE && currentHigh != -Double.MAX_VALUE) ||
                            (currentLow != Double.MAX_VALUE && currentLow != -Double.MAX_VALUE)){
                        mRenderer.getYAxisMax();
                        double maxXRange = mDataset.getSeriesAt(0).getMaxX();
                        // Keeps the current width while pinning the right edge to the newest x,
                        // e.g. bounds 5..26 with newest x 30 give 9..30.
                        final double currentRange = maxXRange - Math.abs(currentHigh-currentLow);
                        if (recordingState == 1) {
                        mRenderer.setPanEnabled(true, true);}
                        else  {
                            // While running, horizontal panning is off so the view follows new
                            // data; vertical panning stays on.
                            mRenderer.setPanEnabled(false, true);
                        mRenderer.setXAxisMax(maxXRange);
                        mRenderer.setXAxisMin(currentRange);
                        }
                    }

                    publishProgress(new Integer[]{z});
                    z++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                } return  "COMPLETE!";

        }

        protected void updateChart(Integer... params) {
            super.onProgressUpdate(params);
            if (recordingState != 1) {
                // Values of 10 or below are left off the chart.
                if (!(pressure <= 10)) {
                    pressureSeries.add(elapsedTime, pressure);

                }}

                pressureSeries.getMaxX();
                double seriesY = mDataset.getSeriesAt(0).getMaxX();
                // Sets a 21-second window ending at the newest x while that x is below 24, e.g.
                // newest 10 gives -11..10; beyond that, only runSampling moves the window.
                double currentRange = seriesY - 21;
                if (currentRange < 3) {
                    mRenderer.setXAxisMin(currentRange);
                    mRenderer.setXAxisMax(seriesY);
                }

            // No repaint while paused.
            if (mChart != null) if (recordingState !=1) mChart.repaint();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runSampling((Context[]) objects);
        }
    }


    @Override
    public void onStop(){
        super.onStop();
            // Stops the one-second ticker; the sensor listener and any open log are handled in
            // onPause and onDestroy.
            if (public_thread != null) public_thread.interrupt();
        }

    @Override
    public void onDestroy() {
        // A log still open at destruction is completed with its buffered rows and closed, and the
        // listener kept alive for it is removed.
        if (loggingState == 1) {
            sensorManager.unregisterListener(BarometerFragment.this);
            try {
                StringBuilder sb = new StringBuilder();
                for (String s : logLines) sb.append(s);
                logWriter.append(sb.toString());
                logWriter.flush();
                logWriter.close();
                logLines.clear();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
        }
        super.onDestroy();
    }


    /**
     * Reloads the separator, rate modes, timestamp mode and calibration offset; it runs on every
     * resume and on every FAB press.
     */
    private void loadPreferences() {



        SharedPreferences pref_create = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The separator follows the default locale, e.g. a German locale gives ',' and therefore
        // ';' between columns.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        if(decimalSeparator == ',')  csv = ";";
        if(decimalSeparator == '.') csv =  ",";
        comma = pref_create.getBoolean("comma",true);
        localTimestamps = pref_create.getBoolean("checkboxPrefLocal",false);
        fastestMode = pref_create.getBoolean("fastest",false);
        gameMode = pref_create.getBoolean("game",false);
        uiMode = pref_create.getBoolean("ui",false);
        normalMode = pref_create.getBoolean("normal",false);
        calibrationOffset = pref_create.getFloat("offsetb", calibrationOffset);
    }
    }
