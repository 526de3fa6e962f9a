/*
 * Shows live magnetometer readings as text and as four scrolling AChartEngine time charts (x, y, z
 * and magnitude), and can record them to a CSV file that is then renamed and shared. onCreateView
 * builds the layout, wires the navigation, record, pause and restart buttons, and prepares each
 * chart's dataset and renderer. onResume starts the Update background task, rereads preferences,
 * creates the chart views once and registers this fragment for magnetic-field events.
 * onSensorChanged keeps the latest reading in fields and buffers CSV rows while recording. Update
 * ticks every 100 ms so that onProgressUpdate plots those fields on the UI thread. recordState and
 * pauseState are tap counters shared by all of these paths.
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

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;

/**
 * Sensor listener and host of the magnetometer screen. The most recent reading lives in fields so
 * that the sensor callback, the button handlers and the Update task all see the same values.
 */
public class MagnetometerFragmentMultipleGXYZ  extends androidx.fragment.app.Fragment implements SensorEventListener {

    /**
     * Obtained in onCreateView and used for every register and unregister call, so it must be set
     * before onResume runs.
     */
    private SensorManager sensorManager;
    /**
     * Opened when recording starts and given the header row. It receives a batch every 100 samples
     * and is closed on stop or in onDestroy; outside a recording it may be null or closed.
     */
    private BufferedWriter writer;
    char decimalSeparator;
    /**
     * Column separator for the CSV. loadPreferences switches it to ";" when the locale writes
     * decimals with a comma, so that a value such as "1,23" does not split into two columns.
     */
    String separator = ",";
    /**
     * Wall-clock milliseconds at the moment recording started; every elapsed-time column is
     * measured from it.
     */
    double startTime = 0;
    double elapsedSeconds = 0;
    /**
     * When true, recorded rows carry the wall-clock time of day instead of seconds since the start
     * of the recording.
     */
    boolean useLocalTime;
    /**
     * Chart time axis in seconds. Update adds 0.1 on each 100 ms tick, so plotted time follows
     * those ticks rather than sensor event timestamps.
     */
    double timeSeconds;

    private String magnitudeText;
    double lastSampleTime;

    TextView xValuesView, yValuesView, zValuesView;
    /**
     * Three decimals for the elapsed-time column, two for the displayed and recorded field values.
     * Both use the default locale's symbols, which is why the separator depends on the locale; for
     * example 12.3456 becomes "12.35" with valueFormat.
     */
    DecimalFormat preciseFormat = new DecimalFormat("0.000");
    DecimalFormat valueFormat = new DecimalFormat("0.00");
    String timeText;
    /**
     * Rows buffered since the last batch write. The buffer is written to the file when this
     * reaches 100.
     */
    private int sampleCount;
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Pending CSV text. Each row is stored as five entries (time, x, y, z, magnitude with a
     * newline), so 100 rows are 500 entries.
     */
    ArrayList<String> logBuffer = new ArrayList<String>();
    /**
     * Recording state advanced by FAB taps: 0 is idle, 1 is recording, and 2 exists only while the
     * stop branch runs, which then resets it to 0.
     */
    int recordState;
    private String fileName = "";
    InputMethodManager inputMethodManager;

    /**
     * Pause timing. The start and end stamps are uptime milliseconds, while pausedSeconds and
     * pausedOffset are whole seconds; pausedOffset is subtracted from timeSeconds whenever a point
     * is plotted.
     */
    long pausedSeconds;
    long pauseStartTime;
    long pauseEndTime;
    long pausedOffset;
    /**
     * 0 means running and 1 means paused. The pause button increments it, and the value 2 is
     * immediately turned back into 0.
     */
    public int pauseState;
    /**
     * Latest reading, already converted to gauss when that preference is on. It is written by
     * onSensorChanged and read by onProgressUpdate when plotting.
     */
    private float currentX, currentY, currentZ;
    /**
     * Euclidean length of the current reading; for example x=3, y=4, z=0 gives 5.
     */
    double magnitude;
    float reading;
    int orientation;
    /**
     * Created anew in each onResume and cancelled in onPause and returnToMagnetometer.
     */
    protected Update updateTask;
    /**
     * Sampling-rate preferences. Each true flag causes a listener registration at that rate, and
     * when none is set the fastest rate is used.
     */
    private boolean fastestMode, gameMode, uiMode, normalMode;

    //GRAPH
    private org.achartengine.model.XYSeries seriesX, seriesY, seriesZ, seriesTotal;
    /**
     * Each axis has its own chart view, dataset and renderer. The views stay null until onResume
     * creates them once.
     */
    private GraphicalView xChartView, yChartView, zChartView, totalChartView;
    private XYMultipleSeriesDataset xDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer xChartRenderer = new XYMultipleSeriesRenderer();
    /**
     * Attached to the x chart in onCreateView. The y, z and total charts are attached to the
     * TraceRenderer fields inside their setup methods.
     */
    XYSeriesRenderer xLineRenderer = new XYSeriesRenderer();
    /**
     * Read in onResume. When true, onSensorChanged divides raw microtesla values by 100 (100 µT =
     * 1 G), so 50 µT is shown as 0.50.
     */
    boolean gaussUnits;
    private XYMultipleSeriesRenderer yChartRenderer = new XYMultipleSeriesRenderer();
    XYSeriesRenderer yLineRenderer = new XYSeriesRenderer();
    private XYMultipleSeriesRenderer zChartRenderer = new XYMultipleSeriesRenderer();
    XYSeriesRenderer zLineRenderer = new XYSeriesRenderer();
    private XYMultipleSeriesRenderer totalChartRenderer= new XYMultipleSeriesRenderer();
    public XYSeriesRenderer totalLineRenderer= new XYSeriesRenderer();
    private XYMultipleSeriesDataset yDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesDataset zDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesDataset totalDataset = new XYMultipleSeriesDataset();
    public XYSeriesRenderer yTraceRenderer = new XYSeriesRenderer();
    public XYSeriesRenderer zTraceRenderer = new XYSeriesRenderer();
    public XYSeriesRenderer totalTraceRenderer = new XYSeriesRenderer();



    /**
     * Builds the view and sets up listeners and chart models only. Chart views and sensor
     * registration are deferred to onResume, which finds the containers through getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_magnetometer_g_x_y_z, container, false);
        BottomNavigationView bottomNavigationView = rootView.findViewById(R.id.bottom_navigation);

        // Swaps this fragment for another magnetometer view in content_frame. Returning false
        // tells BottomNavigationView not to show the tapped item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(

                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment fragment = null;
                        switch (item.getItemId()) {
                            case R.id.digital:

                                fragment = new DigitalMagnetometerFragment();
                                break;
                            case R.id.graph:

                                fragment = new MagnetometerFragment();
                                break;
                        }

                        // fragment stays null for any other menu item id, and then nothing
                        // happens.
                        if(fragment!=null) {
                            androidx.fragment.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, fragment);
                            fragmentTransaction.commit();
                        }

                        return false;
                    }
                });

        xValuesView = rootView.findViewById(R.id.x_values);
        yValuesView = rootView.findViewById(R.id.y_values);
        zValuesView = rootView.findViewById(R.id.z_values);

        TextView max_field = rootView.findViewById(R.id.max_range_textView);
        gValueView = rootView.findViewById(R.id.valueg);

        // Kept in a field because onResume, onPause, onDestroy and returnToMagnetometer all
        // register or unregister through it.
        sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);

        // The returned sensor is discarded; onResume looks the sensor up again when it registers.
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        //load preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = settings.getBoolean("checkboxPrefLocal", false);
        boolean Magnetometer_T = settings.getBoolean("axisMT", true);
        boolean Magnetometer_X = settings.getBoolean("axisMX", true);
        boolean Magnetometer_Y = settings.getBoolean("axisMY", true);
        boolean Magnetometer_Z = settings.getBoolean("axisMZ", true);

        // A missing compass only produces a warning dialog. Setup continues, and onResume still
        // attempts to register for the sensor.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {

            //magnetometer not detected, make it obvious
            androidx.appcompat.app.AlertDialog.Builder dialogFlag = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            dialogFlag.setTitle(getString(R.string.magnetometer_not_detected));
            dialogFlag.setMessage(getString(R.string.no_magnetometer));
            dialogFlag.setPositiveButton("OK", null);
            dialogFlag.show();
        }

        xChartRenderer.W(true);

        final FloatingActionButton fab = rootView.findViewById(R.id.fab);
        final ImageButton pauseButton = rootView.findViewById(R.id.imageButton);
        ImageButton restartButton = rootView.findViewById(R.id.restart_button);
        long elapsedTime = SystemClock.uptimeMillis();

        //load preferences
         final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
         // The default is the field's current value, which is 0 on a new instance, so a missing
         // preference means portrait. Only the value 1 selects landscape.
         orientation = preferences.getInt("orientation", orientation);
         if (orientation == 1){
                 //landscape
                 getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
         } else {
                   //portrait
                   getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        // The relayout request is posted so it runs after the button is attached and laid out.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Each tap advances recordState: the first tap starts recording, the next stops it, and
        // stopping saves, renames and offers to share the file.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission dialog is asynchronous, so the check below still runs against the
                // old permission state. A first tap without permission therefore leaves
                // recordState unchanged, and the user has to tap again after granting.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    File directory = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!directory.exists()) {
                        directory.mkdir();
                    }
                    // Advanced only when write permission is held, moving 0 to 1 (start) or 1 to 2
                    // (stop).
                    recordState++;
                }
                // Refreshes the separator before the header is written, so the header and the rows
                // use the same separator.
                loadPreferences();
                // Captured now so the OK handler of the name dialog can rename this exact file.
                final File logFile = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordState == 1) {
                    //start recording, default file name is the current date and time
                    Calendar calendar = Calendar.getInstance();
                    // The default name comes from the date and time pattern. The replaceAll
                    // removes the space between the date and time parts, leaving only dots and
                    // dashes.
                    fileName = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(calendar.getTime());
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // Set before the file is opened, so rows logged right after the header already
                    // measure from this moment.
                    startTime = System.currentTimeMillis();
                    try {
                        writer = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        writer.write("time" + separator + "x" + separator + "y" + separator + "z" + separator + "MF\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Stop branch. The rows still in logBuffer (fewer than 100) are written before
                // closing, because onSensorChanged only writes in batches of 100.
                if (recordState == 2) {
                    //stop recording, flush the buffer and ask for a file name
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        StringBuilder sb = new StringBuilder();
                        for (String entry : logBuffer) {
                            sb.append(entry);
                        }
                        writer.append(sb.toString());
                        writer.flush();
                        writer.close();
                        logBuffer.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            writer.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // Asks for a file name, prefilled with the timestamp. append leaves the cursor
                    // at the end of the text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setTextColor(Color.WHITE);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // A new EditText holds no text, so defaultName equals fileName.
                    String defaultName = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(defaultName);
                    builder.setView(input);
                    // Runs only when OK is tapped: it stores the name, renames the log file and
                    // opens a share chooser for it.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fileName = input.getText().toString();
                            SharedPreferences.Editor editor = preferences.edit();
                            // Saved so the chosen name persists in shared preferences.
                            editor.putString("fileName", fileName);
                            editor.apply();
                            File renamedFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // The rename uses the logFile captured when stop was pressed. If it
                            // fails, the share below goes ahead with logFile itself.
                            if (!logFile.renameTo(renamedFile)) {
                                System.out.println("File was not successfully renamed");
                                renamedFile = logFile;
                                fileName = "accelerometer_log";
                            }
                            // FileProvider turns the file into a content URI. The authority string
                            // must match the one declared for the provider.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", renamedFile);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // Lets the app chosen in the share sheet read the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));
                            View.OnClickListener dismissListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {}
                            };
                            // Stays on screen until the action is tapped; the empty listener still
                            // makes the bar dismiss on tap.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), dismissListener).show();
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });
                    // The dialog is not modal for this code: the lines after show() run at once,
                    // before the user types anything.
                    builder.show();
                    input.requestFocus();
                    // Forces the keyboard open for the name field; the OK handler hides it again.
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // The recording state and the pause state are reset here, after the dialog is
                    // shown, so the next tap starts a new recording.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    logBuffer.clear();
                    if (pauseState == 1) {
                        pausedOffset += (SystemClock.uptimeMillis() - pauseStartTime + pausedOffset) / 1000;
                    }
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });

        // Pausing stops row buffering, freezes the text readouts and stops new chart points and
        // repaints. Update also switches the renderers to their paused settings.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseState += 1;
                if (pauseState == 1) {
                    //pause logging data to file
                    //record start time
                    pauseButton.setImageResource(R.drawable.play);
                    // Uptime is used rather than wall time, so a clock change during a pause does
                    // not distort its length.
                    pauseStartTime = SystemClock.uptimeMillis();

                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                // Second tap. The pause length is folded into pausedOffset so the traces continue
                // without a gap.
                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    //resume logging data to file
                    //subtract current time from pause start time
                    pauseEndTime = SystemClock.uptimeMillis();
                    // Worked case with pausedOffset 0: a pause from 10,000 ms to 13,500 ms gives
                    // 3,500 ms, and long division by 1000 truncates it to 3 s.
                    pausedSeconds = pauseEndTime - pauseStartTime;
                    pausedSeconds = pausedOffset + pausedSeconds;
                    pausedSeconds = pausedSeconds / 1000;
                    pauseStartTime = 0;
                    pauseEndTime = 0;
                    pausedOffset = pausedOffset + pausedSeconds;

                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Leaves this screen for the single-chart magnetometer fragment.
        restartButton.setOnClickListener(new View.OnClickListener()

        {

            @Override
            public void onClick (View v){
                returnToMagnetometer();
            }
        });

        // Chooses per-density renderer values for the x chart, with larger numbers on denser
        // screens.
        final int densityDpi = getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                xChartRenderer.a0(new int[] {20, 30, 15, 0});
                xChartRenderer.j1(14);
                xChartRenderer.U(14);
                xChartRenderer.Y(14);
                xChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                xChartRenderer.a0(new int[] {20, 30, 15, 0});
                xChartRenderer.j1(14);
                xChartRenderer.U(14);
                xChartRenderer.Y(14);
                xChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                xChartRenderer.a0(new int[] {20, 35, 25, 0});
                xChartRenderer.j1(21);
                xChartRenderer.U(21);
                xChartRenderer.Y(21);
                xChartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                xChartRenderer.a0(new int[] {20, 30, 25, 0});
                xChartRenderer.j1(30);
                xChartRenderer.U(30);
                xChartRenderer.Y(30);
                xChartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                xChartRenderer.a0(new int[] {20, 45, 50, 0});
                xChartRenderer.j1(36);
                xChartRenderer.U(36);
                xChartRenderer.Y(36);
                xChartRenderer.Z(36);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                xChartRenderer.a0(new int[] {20, 65, 105, 0});
                xChartRenderer.j1(55);
                xChartRenderer.U(55);
                xChartRenderer.Y(55);
                xChartRenderer.Z(55);
                break;
            default:
                xChartRenderer.a0(new int[] {20, 35, 25, 0});
                xChartRenderer.j1(30);
                xChartRenderer.U(30);
                xChartRenderer.Y(30);
                xChartRenderer.Z(30);
                break;
        }

        // Densities strictly between 480 and 640, such as 560, match no case above and fall to
        // default; they are then given the XXXHIGH values here.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
            xChartRenderer.a0(new int[] {20, 65, 105, 0});
            xChartRenderer.j1(55);
            xChartRenderer.U(55);
            xChartRenderer.Y(55);
            xChartRenderer.Z(55);
        }

        xChartRenderer.X(true);
        xChartRenderer.T(getString(R.string.magnetic_vs_time));
        xChartRenderer.Q(true);
        xChartRenderer.S(Color.rgb(33,33,33));
        xChartRenderer.c0(true);
        xChartRenderer.V(true);
        xChartRenderer.k1(Color.rgb(33,33,33));
        xChartRenderer.R(Color.WHITE);
        xChartRenderer.l1(true,true);
        xChartRenderer.C1(true,true);
        xChartRenderer.y1(Paint.Align.LEFT);

        // gaussUnits is still false on a new instance here; onResume rereads it and sets the y
        // axis title again.
        if (gaussUnits) {
            yChartRenderer.A1(getString(R.string.magnetic_gauss));
        }
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (xDataset.e() + 1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);
        xLineRenderer.f(Color.rgb(211, 47, 47));
        xChartRenderer.a(xLineRenderer);
        // The only series in xDataset. Update and onProgressUpdate read it back as index 0.
        seriesX = new org.achartengine.model.XYSeries("x");

        xDataset.b(seriesX);

        XYSeriesRenderer traceRenderer = new XYSeriesRenderer();

        setupYChart();
        setupZChart();
        setupTotalChart();

        return rootView;
    }


    /**
     * Cancels the update loop and unregisters the sensor before replacing the fragment, so no
     * background ticks or sensor callbacks reach this fragment after it is swapped out.
     */
    private void returnToMagnetometer() {

        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        MagnetometerFragment newFragment = new MagnetometerFragment();
        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.content_frame, newFragment);
        transaction.commit();

    }

    /**
     * Same renderer setup as the x chart but for the magnitude chart, with a white trace of width
     * 2 fed by seriesTotal.
     */
    public void setupTotalChart() {

        final int densityDpi = getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                totalChartRenderer.a0(new int[]{20, 30, 15, 0});
                totalChartRenderer.j1(14);
                totalChartRenderer.U(14);
                totalChartRenderer.Y(14);
                totalChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                totalChartRenderer.a0(new int[]{20, 30, 15, 0});
                totalChartRenderer.j1(14);
                totalChartRenderer.U(14);
                totalChartRenderer.Y(14);
                totalChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                totalChartRenderer.a0(new int[]{20, 30, 15, 0});
                totalChartRenderer.j1(21);
                totalChartRenderer.U(21);
                totalChartRenderer.Y(21);
                totalChartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                totalChartRenderer.a0(new int[]{20, 30, 25, 0});
                totalChartRenderer.j1(30);
                totalChartRenderer.U(30);
                totalChartRenderer.Y(30);
                totalChartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                totalChartRenderer.a0(new int[]{20, 40, 40, 0});
                totalChartRenderer.j1(36);
                totalChartRenderer.U(36);
                totalChartRenderer.Y(36);
                totalChartRenderer.Z(36);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                totalChartRenderer.a0(new int[]{20, 75, 75, 0});
                totalChartRenderer.j1(55);
                totalChartRenderer.U(55);
                totalChartRenderer.Y(55);
                totalChartRenderer.Z(55);
                break;
            default:
                totalChartRenderer.a0(new int[]{20, 30, 15, 0});
                totalChartRenderer.j1(30);
                totalChartRenderer.U(30);
                totalChartRenderer.Y(30);
                totalChartRenderer.Z(30);
                break;
        }

        // Catches densities between the XXHIGH and XXXHIGH constants that fell to the default
        // case.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
            totalChartRenderer.a0(new int[]{20, 55, 75, 0});
            totalChartRenderer.j1(55);
            totalChartRenderer.U(55);
            totalChartRenderer.Y(55);
            totalChartRenderer.Z(55);
        }

        totalChartRenderer.X(true);
        totalChartRenderer.Q(true);
        totalChartRenderer.S(Color.rgb(33,33,33));
        // Only the total chart receives the time label in this method.
        totalChartRenderer.s1(getString(R.string.time));
        totalChartRenderer.c0(true);
        totalChartRenderer.V(true);
        totalChartRenderer.k1(Color.rgb(33,33,33));
        totalChartRenderer.R(Color.WHITE);
        totalChartRenderer.l1(true,true);
        totalChartRenderer.C1(true,true);
        totalChartRenderer.y1(Paint.Align.LEFT);
        String seriesTitle = "" + getString(R.string.barometer) + (totalDataset.e() + 1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);
        totalTraceRenderer.f(Color.WHITE);
        totalChartRenderer.a(totalTraceRenderer);
        // Holds the magnitude values that onProgressUpdate adds.
        seriesTotal = new org.achartengine.model.XYSeries("total");
        totalTraceRenderer.u(2);
        totalDataset.b(seriesTotal);

    }

    /**
     * Renderer setup for the y chart with a green trace of width 2. The density switch follows the
     * same pattern as the other setup methods.
     */
    public void setupYChart() {
         //LOW 120, HIGH 240, XHIGH 320, XXHIGH 480, XXXHIGH 640
        final int densityDpi = getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                yChartRenderer.a0(new int[]{20, 30, 15, 0});
                yChartRenderer.j1(14);
                yChartRenderer.U(14);
                yChartRenderer.Y(14);
                yChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                yChartRenderer.a0(new int[]{20, 30, 15, 0});
                yChartRenderer.j1(14);
                yChartRenderer.U(14);
                yChartRenderer.Y(14);
                yChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                yChartRenderer.a0(new int[]{20, 30, 15, 0});
                yChartRenderer.j1(21);
                yChartRenderer.U(21);
                yChartRenderer.Y(21);
                yChartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                yChartRenderer.a0(new int[]{20, 30, 25, 0});
                yChartRenderer.j1(30);
                yChartRenderer.U(30);
                yChartRenderer.Y(30);
                yChartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                yChartRenderer.a0(new int[]{20, 40, 40, 0});
                yChartRenderer.j1(36);
                yChartRenderer.U(36);
                yChartRenderer.Y(36);
                yChartRenderer.Z(36);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                yChartRenderer.a0(new int[]{20, 75, 75, 0});
                yChartRenderer.j1(55);
                yChartRenderer.U(55);
                yChartRenderer.Y(55);
                yChartRenderer.Z(55);
                break;
            default:
                yChartRenderer.a0(new int[]{20, 75, 75, 0});
                yChartRenderer.j1(30);
                yChartRenderer.U(30);
                yChartRenderer.Y(30);
                yChartRenderer.Z(30);
                break;
        }

        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
            yChartRenderer.a0(new int[]{20, 75, 75, 0});
            yChartRenderer.j1(55);
            yChartRenderer.U(55);
            yChartRenderer.Y(55);
            yChartRenderer.Z(55);
        }

        yChartRenderer.X(true);
        yChartRenderer.Q(true);
        yChartRenderer.S(Color.rgb(33,33,33));
        // This title is replaced on every onResume by the magnetic-field or gauss string.
        yChartRenderer.A1(getString(R.string.angular_rad));
        yChartRenderer.c0(true);
        yChartRenderer.V(true);
        yChartRenderer.k1(Color.rgb(33,33,33));
        yChartRenderer.R(Color.WHITE);
        yChartRenderer.l1(true,true);
        yChartRenderer.C1(true,true);
        yChartRenderer.y1(Paint.Align.LEFT);
        String seriesTitle = "" + getString(R.string.barometer) + (yDataset.e() + 1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);
        yTraceRenderer.f(Color.rgb(76, 175, 80));
        yChartRenderer.a(yTraceRenderer);
        // The only series in yDataset, read as index 0 by Update and onProgressUpdate.
        seriesY = new org.achartengine.model.XYSeries("y");
        yTraceRenderer.u(2);
        yDataset.b(seriesY);

    }

    /**
     * Renderer setup for the z chart with a blue trace of width 2, following the same density
     * rules as the y and total charts.
     */
    public void setupZChart() {

        final int densityDpi = getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                zChartRenderer.a0(new int[]{20, 30, 15, 0});
                zChartRenderer.j1(14);
                zChartRenderer.U(14);
                zChartRenderer.Y(14);
                zChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zChartRenderer.a0(new int[]{20, 30, 15, 0});
                zChartRenderer.j1(14);
                zChartRenderer.U(14);
                zChartRenderer.Y(14);
                zChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zChartRenderer.a0(new int[]{20, 30, 15, 0});
                zChartRenderer.j1(21);
                zChartRenderer.U(21);
                zChartRenderer.Y(21);
                zChartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                zChartRenderer.a0(new int[]{20, 30, 25, 0});
                zChartRenderer.j1(30);
                zChartRenderer.U(30);
                zChartRenderer.Y(30);
                zChartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                zChartRenderer.a0(new int[]{20, 40, 40, 0});
                zChartRenderer.j1(36);
                zChartRenderer.U(36);
                zChartRenderer.Y(36);
                zChartRenderer.Z(36);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                zChartRenderer.a0(new int[]{20, 75, 75, 0});
                zChartRenderer.j1(55);
                zChartRenderer.U(55);
                zChartRenderer.Y(55);
                zChartRenderer.Z(55);
                break;
            default:
                zChartRenderer.a0(new int[]{20, 30, 15, 0});
                zChartRenderer.j1(30);
                zChartRenderer.U(30);
                zChartRenderer.Y(30);
                zChartRenderer.Z(30);
                break;
        }

        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
            zChartRenderer.a0(new int[]{20, 55, 75, 0});
            zChartRenderer.j1(55);
            zChartRenderer.U(55);
            zChartRenderer.Y(55);
            zChartRenderer.Z(55);
        }

        zChartRenderer.X(true);
        zChartRenderer.Q(true);
        zChartRenderer.S(Color.rgb(33,33,33));

        zChartRenderer.c0(true);
        zChartRenderer.V(true);
        zChartRenderer.k1(Color.rgb(33,33,33));
        zChartRenderer.R(Color.WHITE);
        zChartRenderer.l1(true,true);
        zChartRenderer.C1(true,true);
        zChartRenderer.y1(Paint.Align.LEFT);
        String seriesTitle = "" + getString(R.string.barometer) + (zDataset.e() + 1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);
        zTraceRenderer.f(Color.rgb(33, 150, 243));
        zChartRenderer.a(zTraceRenderer);
        // The only series in zDataset, read as index 0 by Update and onProgressUpdate.
        seriesZ = new org.achartengine.model.XYSeries("z");
        zTraceRenderer.u(2);
        zDataset.b(seriesZ);
    }

    /**
     * Does nothing when permission is already held. Otherwise it explains the need first, and the
     * system request (code 1) is made only after OK is tapped, so this method returns before the
     * user decides.
     */
    public void requestStoragePermission() {

        int permissionCheck = getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            dialog.setTitle(getString(R.string.permission_required));
            dialog.setMessage(R.string.write_file_permission);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            1);
                }
            });
            dialog.show();

        }

    }

    /**
     * Accuracy changes are ignored; every event is used as delivered.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * If the fragment is destroyed mid-recording, the sensor is stopped and the buffered rows are
     * written and the file closed, so the CSV keeps all rows gathered so far.
     */
    @Override
    public void onDestroy() {
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                StringBuilder sb = new StringBuilder();
                for (String entry : logBuffer) {
                    sb.append(entry);
                }
                writer.append(sb.toString());
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * The update loop stops whenever the fragment is not visible.
     */
    @Override
    public void onPause() {

        // onResume always runs before onPause, so updateTask is set here.
        updateTask.cancel(true);
        //if recording, keep listening for sensor events
        if (recordState != 1) {
            sensorManager.unregisterListener(this);

        }
        super.onPause();
    }

    /**
     * Restarts the tick task, rereads preferences, creates chart views on first use and registers
     * the sensor at the chosen rates.
     */
    @Override
    public void onResume() {

        super.onResume();

        //cancel old task before starting a new one
        if (updateTask != null) {
            if (updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                updateTask.cancel(true);
            }
        }
        updateTask = new Update();
        updateTask.execute(new Context[]{
                getActivity().getApplicationContext()
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = preferences.getBoolean("checkboxPrefLocal", false);

        fastestMode = preferences.getBoolean("fastest", false);
        gameMode = preferences.getBoolean("game", false);
        uiMode = preferences.getBoolean("ui", false);
        normalMode = preferences.getBoolean("normal", false);

        boolean Magnetometer_T = preferences.getBoolean("axisMT", true);
        boolean Magnetometer_X = preferences.getBoolean("axisMX", true);
        boolean Magnetometer_Y = preferences.getBoolean("axisMY", true);
        boolean Magnetometer_Z = preferences.getBoolean("axisMZ", true);

        boolean lineSmall = preferences.getBoolean("linesmall", false);
        boolean lineMedium = preferences.getBoolean("linemedium", false);
        boolean lineLarge = preferences.getBoolean("linelarge", false);

        //keep screen on while app is running?
        Boolean KeepScreenOn = preferences.getBoolean("screen_on", false);
        // The keep-screen-on flag is set or cleared on every resume, so a changed preference
        // applies as soon as the screen returns.
        if (KeepScreenOn) {
            //keep screen on
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Reread on every resume, so switching units affects readings from the next sensor event
        // onward.
        gaussUnits = preferences.getBoolean("gauss", false);

        // Default axis title, replaced by the gauss title when that unit is chosen.
        yChartRenderer.A1(getString(R.string.magnetic_field));

        if (gaussUnits) {
            yChartRenderer.A1(getString(R.string.magnetic_gauss));
        }

        //chart line width
        xLineRenderer.u(4);
        yLineRenderer.u(4);
        zLineRenderer.u(4);
        totalLineRenderer.u(4);

        if (lineSmall) {
            xLineRenderer.u(3);
            yLineRenderer.u(3);
            zLineRenderer.u(3);
            totalLineRenderer.u(3);
        }
        if (lineMedium) {
            xLineRenderer.u(4);
            yLineRenderer.u(4);
            zLineRenderer.u(4);
            totalLineRenderer.u(4);
        }
        if (lineLarge) {
            xLineRenderer.u(7);
            yLineRenderer.u(7);
            zLineRenderer.u(7);
            totalLineRenderer.u(7);
        }

        // Each chart view is created only once per fragment instance. The fields survive pause and
        // resume, so the charts are not added to their containers a second time.
        if (xChartView == null)

        {
            LinearLayout layout = getView().findViewById(R.id.xchart);
            // The chart view reads the same dataset objects that onProgressUpdate fills, so new
            // points appear on the next repaint.
            xChartView = org.achartengine.ChartFactory.b(getActivity(), xDataset, xChartRenderer);
            xChartRenderer.V(true);

            xChartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // The long press is consumed only when it lands on a plotted point.
                    return xChartView.getCurrentSeriesAndPoint() != null;
                }

            });

            xChartView.b(new org.achartengine.tools.ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                @Override
                public void zoomReset() {

                }
            }, true, true);

            xChartView.a(new org.achartengine.tools.PanListener() {
                @Override
                public void panApplied() {

                }
            });


            // The chart is placed inside the xchart container from the layout.
            layout.addView(xChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        } if (yChartView == null)

        {
            LinearLayout layout = getView().findViewById(R.id.ychart);
            yChartView = org.achartengine.ChartFactory.b(getActivity(), yDataset, yChartRenderer);
            yChartRenderer.V(true);

            yChartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return yChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            yChartView.b(new org.achartengine.tools.ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                @Override
                public void zoomReset() {

                }
            }, true, true);

            yChartView.a(new org.achartengine.tools.PanListener() {
                @Override
                public void panApplied() {

                }
            });


            layout.addView(yChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        } if (zChartView == null)

        {

            LinearLayout layout = getView().findViewById(R.id.zchart);
            zChartView = org.achartengine.ChartFactory.b(getActivity(), zDataset, zChartRenderer);
            zChartRenderer.V(true);

            zChartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return zChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            zChartView.b(new org.achartengine.tools.ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                @Override
                public void zoomReset() {

                }
            }, true, true);

            zChartView.a(new org.achartengine.tools.PanListener() {
                @Override
                public void panApplied() {

                }
            });



            layout.addView(zChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        } if (totalChartView == null)

        {

            LinearLayout layout = getView().findViewById(R.id.totalchart);
            totalChartView = org.achartengine.ChartFactory.b(getActivity(), totalDataset, totalChartRenderer);
            totalChartRenderer.V(true);

            totalChartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return totalChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            totalChartView.b(new org.achartengine.tools.ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                @Override
                public void zoomReset() {

                }
            }, true, true);

            totalChartView.a(new org.achartengine.tools.PanListener() {
                @Override
                public void panApplied() {

                }
            });

            layout.addView(totalChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        }

        // With no rate preference set, the fastest rate is used.
        if (!fastestMode && !normalMode && !uiMode && !gameMode) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {

            //enable multiple rates
            if (fastestMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }

        } //multiple rate option

    }

    /**
     * Sets the CSV separator from the locale and rereads the time-format and rate preferences; the
     * FAB calls it before starting or stopping a recording.
     */
    private void loadPreferences() {
        //load preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //Separator
        char localeDecimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        decimalSeparator = localeDecimalSeparator;
        // For a locale that uses neither '.' nor ',' as its decimal mark, the separator keeps its
        // previous value, which starts as ",".
        if (decimalSeparator == ',') {
            //we can not use the comma as separator, replace comma with semicolon
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        boolean comma = preferences.getBoolean("comma", true);
        useLocalTime = preferences.getBoolean("checkboxPrefLocal", false);
        fastestMode = preferences.getBoolean("fastest", false);
        gameMode = preferences.getBoolean("game", false);
        uiMode = preferences.getBoolean("ui", false);
        normalMode = preferences.getBoolean("normal", false);
    }


    /**
     * values[0..2] are the field strengths along the device x, y and z axes in microtesla. Every
     * event refreshes the shared fields; rows are buffered only while recording and not paused.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

            currentX = event.values[0];
            currentY = event.values[1];
            currentZ= event.values[2];

        // Dividing by 100 converts microtesla to gauss. It is done before formatting and before
        // computing the magnitude, so every output uses one unit.
        if (gaussUnits) {
            currentX = currentX / 100;
            currentY = currentY / 100;
            currentZ = currentZ / 100;
        }

        String valueX = valueFormat.format(currentX);
        String valueY = valueFormat.format(currentY);
        String valueZ = valueFormat.format(currentZ);

        // Computed from the converted values, so it is in the same unit as x, y and z.
        magnitude = Math.sqrt((currentX * currentX) + (currentY * currentY) + (currentZ * currentZ));

        magnitudeText = valueFormat.format(magnitude);

        //add reading to a buffer for file output
        if (recordState == 1 && pauseState == 0 && lastSampleTime >= 0 && !useLocalTime) {
            elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000.00;
            timeText = preciseFormat.format(elapsedSeconds);

            logBuffer.add(timeText + separator);
            logBuffer.add(valueX + separator);
            logBuffer.add(valueY + separator);
            logBuffer.add(valueZ + separator);
            logBuffer.add(magnitudeText + "\n");
            sampleCount++;
        }

        // Local-time branch. Only one of the two blocks can match, because they test opposite
        // values of useLocalTime.
        if (recordState == 1 && pauseState == 0 && lastSampleTime >= 0 && useLocalTime) {
            //use local time
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
            timeText  = dateFormat.format(new Date());
            logBuffer.add(timeText + separator);
            logBuffer.add(valueX + separator);
            logBuffer.add(valueY + separator);
            logBuffer.add(valueZ + separator);
            logBuffer.add(magnitudeText + "\n");
            sampleCount++;
        }

        //check buffer size
        if (sampleCount == 100) {
            StringBuilder sb = new StringBuilder();
            for (String entry : logBuffer) {
                sb.append(entry);
            }
            try {
                // A failed write is only printed; the buffer is still cleared below, so those rows
                // are dropped.
                writer.append(sb.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            logBuffer.clear();
        }

        // The readouts freeze while paused, even though events keep arriving.
        if (pauseState != 1) {
            xValuesView.setText("x: " + valueX + " ");
            yValuesView.setText("y: " + valueY + " ");
            zValuesView.setText("z: " + valueZ + "       ");
            gValueView.setText(" = " + magnitudeText);
        }

    }

    /**
     * Shows the magnitude next to the axis readouts; it is assigned in onCreateView.
     */
    private TextView  gValueView;

    /**
     * Background ticker. It runs until cancelled, and each cycle sleeps 100 ms, adjusts the chart
     * windows and publishes progress so that onProgressUpdate plots and repaints on the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {

            int counterTime = 0;
            while (true) {

                try {
                    // 10 ticks per second, so timeSeconds grows by about 1 per second of running.
                    // cancel(true) interrupts the sleep; the exception is caught below, and the
                    // next pass returns at the isCancelled check.
                    Thread.sleep(100);
                    double xMin = xChartRenderer.s0();
                    double xMax = xChartRenderer.u0();
                    double yMin = yChartRenderer.s0();
                    double yMax = yChartRenderer.u0();
                    double zMin = zChartRenderer.s0();
                    double zMax = zChartRenderer.u0();
                    double totalMin = zChartRenderer.s0();
                    double totalMax = zChartRenderer.u0();


                    // The increment comes before the cancel check, so the final pass still
                    // advances the time by 0.1.
                    timeSeconds = timeSeconds + 0.1;

                    // The only way out of the loop.
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // The code treats ±Double.MAX_VALUE as "no value set" and only moves this
                    // chart once either bound holds a real number.
                    if ((xMin != Double.MAX_VALUE && xMin != -Double.MAX_VALUE) || (xMax != Double.MAX_VALUE && xMax != -Double.MAX_VALUE)) {
                        xChartRenderer.G0();
                        double latestX = xDataset.d(0).l();
                        // The window keeps its current width and ends at the newest point; for
                        // example, bounds 0 and 21 with the latest x at 30 give 9.
                        double newXMin = latestX - Math.abs(xMin - xMax);

                        //toggle between auto scrolling and manual scroll
                        if (pauseState == 1) {
                            xChartRenderer.l1(true, true);
                        } else {
                            xChartRenderer.l1(false, true);
                            xChartRenderer.o1(latestX);
                            xChartRenderer.q1(newXMin);
                        }

                    } //range limiting



                    if ((yMin != Double.MAX_VALUE && yMin != -Double.MAX_VALUE) || (yMax != Double.MAX_VALUE && yMax != -Double.MAX_VALUE)) {
                        yChartRenderer.G0();
                        double latestX = yDataset.d(0).l();
                        double newXMin = latestX - Math.abs(xMin - xMax);

                        //toggle between auto scrolling and manual scroll
                        if (pauseState == 1) {
                            yChartRenderer.l1(true, true);
                            yChartRenderer.C1(true,false);
                        } else {
                            yChartRenderer.l1(false, true);
                            yChartRenderer.C1(true,true);
                            yChartRenderer.o1(latestX);
                            yChartRenderer.q1(newXMin);
                        }

                    } //range limiting

                    if ((zMin != Double.MAX_VALUE && zMin != -Double.MAX_VALUE) || (zMax != Double.MAX_VALUE && zMax != -Double.MAX_VALUE)) {
                        zChartRenderer.G0();
                        double latestX = zDataset.d(0).l();
                        double newXMin = latestX - Math.abs(xMin - xMax);

                        //toggle between auto scrolling and manual scroll
                        if (pauseState == 1) {
                            zChartRenderer.l1(true, true);
                            zChartRenderer.C1(true,false);
                        } else {
                            zChartRenderer.l1(false, true);
                            zChartRenderer.C1(true,true);
                            zChartRenderer.o1(latestX);
                            zChartRenderer.q1(newXMin);
                        }

                    } //range limiting

                    if ((totalMin != Double.MAX_VALUE && totalMin != -Double.MAX_VALUE) || (totalMax != Double.MAX_VALUE && totalMax != -Double.MAX_VALUE)) {
                        totalChartRenderer.G0();
                        double latestX = totalDataset.d(0).l();
                        double newXMin = latestX - Math.abs(xMin - xMax);

                        //toggle between auto scrolling and manual scroll
                        if (pauseState == 1) {
                            totalChartRenderer.l1(true, true);
                            totalChartRenderer.C1(true,false);
                        } else {
                            totalChartRenderer.l1(false, true);
                            totalChartRenderer.C1(true,true);
                            totalChartRenderer.o1(latestX);
                            totalChartRenderer.q1(newXMin);
                        }

                    } //range limiting

                    // publishProgress makes onProgressUpdate run on the UI thread, where it is
                    // allowed to touch the series and views.
                    publishProgress(counterTime);
                    counterTime++;

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Points are added only when running and when magnitude exceeds 0.2. This keeps the
            // all-zero values from before the first sensor event off the chart, and every chart
            // gets points at the same time coordinate.
            if (pauseState != 1 && magnitude > 0.2) {
                //add new data to series
                seriesX.a(timeSeconds - pausedOffset, currentX);
                seriesY.a(timeSeconds - pausedOffset, currentY );
                seriesZ.a(timeSeconds - pausedOffset, currentZ);
                seriesTotal.a(timeSeconds - pausedOffset, magnitude);
            }

            seriesX.l();

            // Early window rule. With the newest x at 10, xMin is -11, below 3, so bounds -11 and
            // 10 are set; once the newest x reaches 24 this no longer applies, and only
            // doInBackground moves the window.
            double xMax = xDataset.d(0).l();
            double xMin = xMax - 21;

            if (xMin < 3) {
                xChartRenderer.q1(xMin);
                xChartRenderer.o1(xMax);
            }

            double yMax = yDataset.d(0).l();
            double yMin = yMax - 21;

            if (yMin < 3) {
                yChartRenderer.q1(xMin);
                yChartRenderer.o1(xMax);
            }

            double zMax = zDataset.d(0).l();
            double zMin = zMax - 21;

            if (zMin < 3) {
                zChartRenderer.q1(xMin);
                zChartRenderer.o1(xMax);
            }

            double totalMax = totalDataset.d(0).l();
            double totalMin = totalMax - 21;

            totalChartRenderer.q1(xMin);
            totalChartRenderer.o1(xMax);



            // Repaints are skipped while paused, so the charts show the state at the moment of
            // pausing.
            if (xChartView != null && pauseState != 1){
                xChartView.c();
            }

            if (yChartView != null && pauseState != 1){
                yChartView.c();
            }

            if (zChartView != null && pauseState != 1){
                zChartView.c();
            }

            if (totalChartView != null && pauseState != 1){
                totalChartView.c();
            }





        }
    }

}
