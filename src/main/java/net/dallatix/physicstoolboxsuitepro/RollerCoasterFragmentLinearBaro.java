/*
 * Shows live readings of acceleration as multiples of g, linear acceleration, rotation rate and
 * pressure, plots linear acceleration and pressure on two scrolling charts, and can log every
 * reading to a CSV file. Sensor callbacks only store the latest value of each quantity and update
 * the text views. While recording, each callback also appends one CSV row to an in-memory buffer,
 * which is written out every 100 rows. A background AsyncTask advances a chart clock by 0.1 s
 * every 100 ms and, on the UI thread, adds the stored values to the chart series, so chart points
 * follow that clock rather than sensor events. The floating button alternates between starting and
 * stopping a recording, and the pause button freezes both the log and the charts. onResume may
 * hand the screen to another fragment, depending on preferences.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class RollerCoasterFragmentLinearBaro extends Fragment implements SensorEventListener{

    /**
     * The three accel-chart series. They are filled with linear acceleration, not the g-force
     * values shown in the x/y/z text views.
     */
    private XYSeries seriesX;
    private XYSeries seriesY;
    private XYSeries seriesZ;
    /**
     * Opened when a recording starts and closed when it stops or in onDestroy. Between those
     * points, onSensorChanged appends to it every 100 rows.
     */
    private BufferedWriter writer;

    /**
     * Only compared against zero in the recording conditions of onSensorChanged.
     */
    double elapsedOffset;
    /**
     * Chart clock in seconds. The background loop adds 0.1 to it each tick, and the UI thread
     * reads it as the x value of new chart points.
     */
    double timeSeconds;

    private SensorManager sensorManager;
    /**
     * When true, the time column of the log holds the time of day instead of seconds since the
     * recording started.
     */
    boolean useLocalTime;
    private GraphicalView accelChartView;
    private GraphicalView barometerChartView;
    boolean showAccelGyro;
    protected Update updateTask;
    boolean showLinearAccel;

    boolean showAccelBaro;
    /**
     * Created in styleBarometerChart. Update adds points to it only once a non-zero pressure has
     * been stored.
     */
    private XYSeries pressureSeries;


    /**
     * The x/y/z views show g-force, the ax/ay/az views show linear acceleration, the gx/gy/gz
     * views show rotation rate and bxText shows pressure.
     */
    TextView xValueText;
    TextView yValueText;
    TextView zValueText;

    TextView axText;
    TextView ayText;
    TextView azText;

    TextView gxText;
    TextView gyText;
    TextView gzText;
    TextView bxText;

    /**
     * Wall-clock milliseconds at the moment recording starts. The relative time column is measured
     * from this value.
     */
    double startMillis = 0.0;
    /**
     * Read from the "comma" preference. When false, the fab switches the CSV separator to a
     * semicolon.
     */
    private boolean useComma;
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
    double elapsedSeconds = 0.0;

    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    private XYMultipleSeriesDataset barometerDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer barometerRenderer = new XYMultipleSeriesRenderer();
    XYSeriesRenderer pressureRenderer = new XYSeriesRenderer();
    String separator = ",";
    DecimalFormat df = new DecimalFormat("0.000");

    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Rows added to pendingLines since the last write to the file. It is reset to zero when it
     * reaches 100.
     */
    private int sampleCount = 0;

    private String fileName = "";
    /**
     * Latest value from each sensor. Every CSV row and text update uses all of them, so a row
     * triggered by one sensor repeats the most recent values of the other three.
     */
    private double gyroX = 0.0;
    private double gyroY = 0.0;
    private double gyroZ = 0.0;
    private double linearX = 0.0;
    private double linearY = 0.0;
    private double linearZ = 0.0;
    private double pressure = 0.0;
    private XYMultipleSeriesDataset accelDataset = new XYMultipleSeriesDataset();

    private XYMultipleSeriesRenderer accelRenderer = new XYMultipleSeriesRenderer(2);

    /**
     * pauseStart and pauseEnd are uptime milliseconds, while pausedSeconds and pauseOffset are
     * whole seconds. pauseOffset is subtracted from the chart clock when placing accel points.
     */
    long pauseStart = 0L;
    long pauseEnd = 0L;
    long pausedSeconds = 0L;
    long pauseOffset = 0L;
    /**
     * Accelerometer readings divided by 9.8, so a reading of 9.8 m/s² is stored as 1.0.
     */
    private double gForceX = 0.0;
    private double gForceY = 0.0;
    private double gForceZ = 0.0;
    /**
     * CSV text waiting to be written, eleven strings per row, with the last string of each row
     * ending in a newline. The strings are joined in order when flushed.
     */
    ArrayList<String> pendingLines = new ArrayList<>();

    /**
     * Refreshes useComma and useLocalTime from the default preferences. It is called on resume and
     * on every fab click, so a changed setting applies to the next recording.
     */
    private void loadPreferences(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        useComma = sharedPrefs.getBoolean("comma", true);
        useLocalTime = sharedPrefs.getBoolean("checkboxPrefLocal",false);
        boolean fasterRate = sharedPrefs.getBoolean("fastest", false);
        boolean gameRate =  sharedPrefs.getBoolean("game",false);
        boolean uiRate =    sharedPrefs.getBoolean("ui",false);
        boolean normalRate = sharedPrefs.getBoolean("normal",false);
    }
    /**
     * Cancels the chart task and removes the sensor listener before the swap, so no further ticks
     * or sensor events reach this fragment's views once it is replaced.
     */
    private void switchToRollerCoaster() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        RollerCoasterFragment rollercoasterfragment = new RollerCoasterFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, rollercoasterfragment);
        transaction.commit();
    }

    int orientation = 0;



    /**
     * 0 means idle and 1 means recording. The fab sets it to 2 only during a single click, while
     * that click stops the recording, and then returns it to 0.
     */
    int recordingState = 0;
    /**
     * 0 means running and 1 means paused. The pause button moves it to 2 only inside one click,
     * then resets it to 0.
     */
    public int toggleState = 0;

    /**
     * Styles the pressure chart renderer with the same density table and options as the accel
     * chart, then creates pressureSeries and its line renderer. It runs from onCreateView, so both
     * exist before onResume starts the task that plots pressure.
     */
    public void styleBarometerChart(){

        // Margins and text sizes depend on the screen density
        int dpi = getResources().getDisplayMetrics().densityDpi;
        switch (dpi){
            case DisplayMetrics.DENSITY_LOW:
                barometerRenderer.a0(new int[]{20, 30, 15, 0});
                barometerRenderer.j1(14);
                barometerRenderer.U(14);
                barometerRenderer.Y(14);
                barometerRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                barometerRenderer.a0(new int[]{20, 30, 15, 0});
                barometerRenderer.j1(14);
                barometerRenderer.U(14);
                barometerRenderer.Y(14);
                barometerRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                barometerRenderer.a0(new int[]{20, 30, 15, 0});
                barometerRenderer.j1(21);
                barometerRenderer.U(21);
                barometerRenderer.Y(21);
                barometerRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                barometerRenderer.a0(new int[]{20, 30, 25, 0});
                barometerRenderer.j1(28);
                barometerRenderer.U(28);
                barometerRenderer.Y(28);
                barometerRenderer.Z(28);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                barometerRenderer.a0(new int[]{20, 40, 40, 0});
                barometerRenderer.j1(36);
                barometerRenderer.U(36);
                barometerRenderer.Y(36);
                barometerRenderer.Z(36);
                break;
            // DENSITY_XHIGH*2 is 640 dpi, the only density above DENSITY_XXHIGH that has its own
            // case.
            case DisplayMetrics.DENSITY_XHIGH*2:
                barometerRenderer.a0(new int[]{20, 55, 75, 0});
                barometerRenderer.j1(55);
                barometerRenderer.U(55);
                barometerRenderer.Y(55);
                barometerRenderer.Z(55);
                break;
            default:
                barometerRenderer.a0(new int[]{20, 30, 15, 0});
                barometerRenderer.j1(28);
                barometerRenderer.U(28);
                barometerRenderer.Y(28);
                barometerRenderer.Z(28);
                break;
        }

        // Densities strictly between 480 and 640 match no case, so they first get the default
        // values; this block then replaces those with the 640 dpi settings. For example, 560 dpi
        // first takes the default 28 and then gets 55. Exactly 480 and exactly 640 keep their case
        // values.
        if
                (getResources().getDisplayMetrics().densityDpi > 480 &&
                getResources().getDisplayMetrics().densityDpi < 640) {
            barometerRenderer.a0(new int[]{20, 55, 75, 0});
            barometerRenderer.j1(55);
            barometerRenderer.U(55);
            barometerRenderer.Y(55);
            barometerRenderer.Z(55);
        }

        barometerRenderer.X(true);
        barometerRenderer.T(getString(R.string.pressure_vs_time));
        barometerRenderer.Q(true);
        barometerRenderer.S(Color.rgb(33, 33, 33));
        barometerRenderer.s1(getString(R.string.time));
        barometerRenderer.A1(getString(R.string.pressure_hpa));
        barometerRenderer.c0(true);
        barometerRenderer.V(true);
        barometerRenderer.k1(Color.rgb(33,33,33));
        barometerRenderer.R(0xFFFFFFFF);
        barometerRenderer.l1(true, true);
        barometerRenderer.C1(true, true);
        barometerRenderer.y1(Paint.Align.LEFT);

        String devTitle = getString(R.string.barometer) + (barometerDataset.e() + 1);
        new XYSeries(devTitle);

        pressureRenderer.f(0xFFFFFFFF);

        barometerRenderer.a(pressureRenderer);
        // barometerDataset holds only this series, so the reads at index 0 in both tasks refer to
        // it.
        pressureSeries = new XYSeries("hPa");

        pressureRenderer.u(2.0f);

        barometerDataset.b(pressureSeries);

    }


    /**
     * Shows an explanation dialog only when write-external-storage is not yet granted; its OK
     * button requests the permission with request code 1. The answer arrives asynchronously, so a
     * permission check made right after this call still sees the old result.
     */
    public void requestStoragePermission(){
        int permissionCheck = getContext().checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alertBuilder =
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertBuilder.setTitle(getString(R.string.permission_required));
            alertBuilder.setMessage(R.string.write_file_permission);
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            alertBuilder.show();
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the text views that onSensorChanged writes to on every event, sets up the buttons
        // and builds both chart datasets. The chart views themselves are created later, in
        // onResume.
        View rootView = inflater.inflate(R.layout.fragment_roller_coaster, container, false);
        this.xValueText = rootView.findViewById(R.id.x_values);
        yValueText = (TextView) rootView.findViewById(R.id.y_values);
        zValueText = (TextView) rootView.findViewById(R.id.z_values);

        axText = (TextView) rootView.findViewById(R.id.axvalues);
        ayText = (TextView) rootView.findViewById(R.id.ayvalues);
        azText = (TextView) rootView.findViewById(R.id.azvalues);

        gxText = (TextView) rootView.findViewById(R.id.gx_values);
        gyText = (TextView) rootView.findViewById(R.id.gy_values);
        gzText = (TextView) rootView.findViewById(R.id.gz_values);
        bxText = (TextView) rootView.findViewById(R.id.bx_values);


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        useLocalTime = sharedPrefs.getBoolean("checkboxPrefLocal",false);


        accelRenderer.W(true);
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);



        long nowMillis = SystemClock.uptimeMillis();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // An orientation preference of 1 locks landscape; any other value, including the default
        // 0, locks portrait.
        orientation = sharedPreferences.getInt("orientation",orientation);

        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The layout request runs from the button's message queue after the current work on the UI
        // thread finishes.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });


        // recordingState advances only when permission is granted. The first granted click opens
        // the file and writes the header; the next one flushes and closes it, then offers a rename
        // and a share. Without permission, a click only shows the request dialog, so recording
        // starts on a later click after the grant.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= 23){
                    requestStoragePermission();
                }

                int permissionCheck = getContext().checkCallingOrSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    File myDirectory = new File
                            (Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!myDirectory.exists()) {
                        myDirectory.mkdir();
                    }
                    recordingState++;
                }
                loadPreferences();

                // The separator is set on every click, but only the value at start matters,
                // because rows are built with whatever separator is current when they are added.
                if (useComma == false) {
                    separator = ";";
                } else
                    separator = ",";

                // Always the fixed log name. The rename dialog below moves it to the user's chosen
                // name.
                File csvFile = new File(storageDir+"/PhysicsToolboxSuitePro/"+ "accelerometer_log.csv");


                if (recordingState == 1) {
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // Recording starts here. FileWriter without the append flag replaces any
                    // earlier accelerometer_log.csv. The header's eleven columns match the eleven
                    // strings each row adds to pendingLines.
                    startMillis = System.currentTimeMillis();
                    try {
                        writer = new BufferedWriter(new FileWriter(storageDir+"/PhysicsToolboxSuitePro/"+ "accelerometer_log.csv"));
                        writer.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator +
                                "ax" + separator + "ay" + separator  + "az" + separator + "wx"+ separator + "wy"+ separator + "wz"+ separator + "P" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On failure the state goes back to 0 and the icon stays as it was, so the
                        // next click tries a fresh start.
                        recordingState = 0;
                        return;

                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                if (recordingState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        // Rows buffered since the last 100-row write are joined and appended
                        // before closing, so the file gets every row collected.
                        String resultStr = "";
                        for (String item : pendingLines) {
                            resultStr += item;
                        }
                        writer.append(resultStr);
                        writer.flush();
                        writer.close();
                        pendingLines.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            writer.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // builder.show() does not wait for the dialog to close, so the resets below
                    // run at once, before the user enters a name.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(text);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty entry yields a file named ".csv". The rename stays in the
                            // same folder. If it fails, the share and the message below use the
                            // unrenamed accelerometer_log.csv.
                            fileName = text.getText().toString();
                            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                            prefsEditor.putString("fileName", fileName);
                            prefsEditor.commit();
                            File newName = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            boolean success = csvFile.renameTo(newName);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newName = csvFile;
                                fileName = "accelerometer_log";
                            }

                            Uri uri = FileProvider.getUriForFile(getContext(),"net.dallatix.physicstoolboxsuitepro.provider",newName);
                            Intent intent = new Intent(Intent.ACTION_SEND);

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName+".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, pendingLines.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            };
                            Snackbar.make(getView(),getString(R.string.file_saved)+" /PhysicsToolboxSuitePro/"+fileName+".csv",Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), onClickListener)
                                    .show();

                        }
                    });
                    builder.show();

                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    pendingLines.clear();
                    if (toggleState == 1) {
                        // If the recording is stopped while paused, the pause time so far is
                        // folded into pauseOffset. For example, with pauseOffset 0 and a pause
                        // that started 3000 ms earlier, it becomes 3000/1000 = 3.
                        pauseOffset += (SystemClock.uptimeMillis() - pauseStart + pauseOffset) / 1000;
                    }
                    // Clears the pause so the next recording and the charts start out running.
                    toggleState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }

            }
        });

        // The first click pauses and records the uptime; the second resumes and adds the pause
        // length in whole seconds to pauseOffset. Example: a 4500 ms pause with pauseOffset 0
        // gives pausedSeconds 4500/1000 = 4 and pauseOffset 4. The chart clock kept running during
        // the pause, so subtracting 4 closes most of that gap in the accel series; the extra half
        // second is lost to integer division.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleState++;
                if (toggleState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    pauseStart = SystemClock.uptimeMillis();

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused,
                                Snackbar.LENGTH_LONG).show();

                    }
                }
                if (toggleState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    toggleState = 0;
                    pauseEnd = SystemClock.uptimeMillis();
                    pausedSeconds = pauseEnd - pauseStart +pauseOffset;
                    pausedSeconds = pausedSeconds/1000;
                    pauseStart = 0;
                    pauseEnd = 0;
                    pauseOffset = pausedSeconds + pauseOffset;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed,Snackbar.LENGTH_LONG).show();

                    }

                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchToRollerCoaster();
            }
        });


        // Same density table as styleBarometerChart, applied to the accel chart renderer.
        int dpi = getResources().getDisplayMetrics().densityDpi;
        switch (dpi){
            case DisplayMetrics.DENSITY_LOW:
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(14);
                accelRenderer.U(14);
                accelRenderer.Y(14);
                accelRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(14);
                accelRenderer.U(14);
                accelRenderer.Y(14);
                accelRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(21);
                accelRenderer.U(21);
                accelRenderer.Y(21);
                accelRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                accelRenderer.a0(new int[]{20, 30, 25, 0});
                accelRenderer.j1(28);
                accelRenderer.U(28);
                accelRenderer.Y(28);
                accelRenderer.Z(28);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                accelRenderer.a0(new int[]{20, 40, 40, 0});
                accelRenderer.j1(36);
                accelRenderer.U(36);
                accelRenderer.Y(36);
                accelRenderer.Z(36);
                break;
            case DisplayMetrics.DENSITY_XHIGH*2:
                accelRenderer.a0(new int[]{20, 55, 75, 0});
                accelRenderer.j1(55);
                accelRenderer.U(55);
                accelRenderer.Y(55);
                accelRenderer.Z(55);
                break;
            default:
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(28);
                accelRenderer.U(28);
                accelRenderer.Y(28);
                accelRenderer.Z(28);
                break;
        }

        if
                (getResources().getDisplayMetrics().densityDpi > 480 &&
                getResources().getDisplayMetrics().densityDpi < 640) {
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
        accelRenderer.k1(Color.rgb(33,33,33));
        accelRenderer.R(0xFFFFFFFF);
        accelRenderer.l1(true, true);
        accelRenderer.C1(true, true);
        accelRenderer.y1(Paint.Align.LEFT);

        String devTitle = getString(R.string.title_activity_accelerometer) + (accelDataset.e() + 1);
        new XYSeries(devTitle);

        xRenderer.f(0xFFd32f2f);
        yRenderer.f(0xFF4caf50);
        zRenderer.f(0xFF4fc3f7);

        // The renderers are added in x, y, z order, matching the order in which the series are
        // added to accelDataset below.
        accelRenderer.a(xRenderer);
        accelRenderer.a(yRenderer);
        accelRenderer.a(zRenderer);

        // seriesY is added second, so it is the series the chart task reads at index 1 when sizing
        // the accel window.
        seriesX = new XYSeries("x");
        seriesY = new XYSeries("y");
        seriesZ = new XYSeries("z");

        accelDataset.b(seriesX);
        accelDataset.b(seriesY);
        accelDataset.b(seriesZ);

        new XYSeriesRenderer();
        // Must run before onResume, because it creates pressureSeries, which the chart task writes
        // to.
        styleBarometerChart();

        return rootView;
    }

    /**
     * The chart task is always cancelled here. While recording, the sensor listener stays
     * registered, so rows keep being buffered and written every 100 rows in the background.
     * onResume later unregisters and registers it again.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);

        if (recordingState != 1) {
             sensorManager.unregisterListener(this); //turn off sensor updates
        }

        super.onPause();

    }

    @Override
    public void onDestroy() {
        // If a recording is still running, this path stops the sensors and writes out whatever
        // rows are still buffered, so rows since the last 100-row write are kept. No rename or
        // share dialog is shown here.
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String resultStr = "";
                for (String item : pendingLines) {
                    resultStr += item;
                }
                writer.append(resultStr);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            pendingLines.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps the registrations made below from adding to ones left over
        // from onPause during a recording.
        sensorManager.unregisterListener(this);
        loadPreferences();
        // A running task is cancelled and a new one is started, because an AsyncTask instance can
        // be executed only once.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean keepScreenOn = sharedPreferences.getBoolean("screen_on", false);
        if (keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        showAccelGyro = sharedPreferences.getBoolean("accelgyro",false);
        showLinearAccel = sharedPreferences.getBoolean("accellinear",false);

        boolean showLinearBaro = sharedPreferences.getBoolean("linearbaro",false);
        showAccelBaro = sharedPreferences.getBoolean("accelbaro",false);

        // Each preference that is set commits its own replace. If several are set, the
        // transactions run in commit order.
        if (showAccelBaro) {
            RollerCoasterFragment roller = new RollerCoasterFragment();
            FragmentTransaction fm = getFragmentManager().beginTransaction();
            fm.replace(R.id.content_frame, roller);
            fm.commit();

        }


        if (showAccelGyro) {
            fragment_accelgyro fragment_accelgyro = new fragment_accelgyro();
            FragmentTransaction fm = getFragmentManager().beginTransaction();
            fm.replace(R.id.content_frame, fragment_accelgyro);
            fm.commit();
        }

        if (showLinearAccel) {
            RollerCoasterLinearFragment roller = new RollerCoasterLinearFragment();
            FragmentTransaction fm = getFragmentManager().beginTransaction();
            fm.replace(R.id.content_frame, roller);
            fm.commit();

        }

        boolean fasterRate = sharedPreferences.getBoolean("fastest", false);
        boolean gameRate =sharedPreferences.getBoolean("game",false);
        boolean uiRate =sharedPreferences.getBoolean("ui",false);
        boolean normalRate = sharedPreferences.getBoolean("normal",false);
        useLocalTime =sharedPreferences.getBoolean("checkboxPrefLocal",false);

        boolean small = sharedPreferences.getBoolean("linesmall",false);
        boolean medium = sharedPreferences.getBoolean("linemedium",false);
        boolean large = sharedPreferences.getBoolean("linelarge",false);

        // Line width defaults to 2. The small, medium and large flags are then checked in that
        // order, so when several are set the last true one wins; with small and large both true,
        // the width ends at 4.
        xRenderer.u(2.0f);
        yRenderer.u(2.0f);
        zRenderer.u(2.0f);
        fourthRenderer.u(2.0f);

        if (small) {
            xRenderer.u(1.0f);
            yRenderer.u(1.0f);
            zRenderer.u(1.0f);
            fourthRenderer.u(1.0f);
        }
        if (medium) {
            xRenderer.u(2.0f);
            yRenderer.u(2.0f);
            zRenderer.u(2.0f);
            fourthRenderer.u(2.0f);
        }
        if (large) {
            xRenderer.u(4.0f);
            yRenderer.u(4.0f);
            zRenderer.u(4.0f);
            fourthRenderer.u(4.0f);
        }
        // The chart views are created only once, so later resumes reuse them and never add a
        // second chart to the layout. getView() is available here because onCreateView has already
        // returned the root view.
        if (accelChartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            accelChartView = ChartFactory.b(getActivity(), accelDataset, accelRenderer);

            accelRenderer.V(true);
            // Returns true, consuming the long click, only when getCurrentSeriesAndPoint returns
            // non-null.
            accelChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return accelChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            accelChartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent zoomEvent) {
                    zoomEvent.a();
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);


            accelChartView.a(new PanListener() {
                @Override
                public void panApplied() {


                }
            });
            layout.addView(accelChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }

        // All four sensors report at SENSOR_DELAY_UI to this one listener, and onSensorChanged
        // tells them apart by sensor type.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);

        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI);
        Sensor barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        sensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_UI);

        Sensor linearaccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        sensorManager.registerListener(this, linearaccelerometer, SensorManager.SENSOR_DELAY_UI);



        if (barometerChartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.barometerGraph);
            barometerChartView = ChartFactory.b(getActivity(), barometerDataset, barometerRenderer);
            barometerRenderer.V(true);
            barometerChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return barometerChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            barometerChartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent zoomEvent) {
                    zoomEvent.a();
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);


            barometerChartView.a(new PanListener() {
                @Override
                public void panApplied() {
                }
            });
            layout.addView(barometerChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public XYSeriesRenderer fourthRenderer = new XYSeriesRenderer();

    DecimalFormat valueFormat = new DecimalFormat("0.00");

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Dividing by 9.8 turns m/s² into g. For example, 19.6 becomes 2.0 and displays as
            // "2.00".
            gForceX = event.values[0]/9.8 ;
            gForceY = event.values[1]/9.8;
            gForceZ = event.values[2]/9.8;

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
            linearX = event.values[0];
            linearY = event.values[1];
            linearZ = event.values[2];
        }

        // Every value is formatted to two decimals with the default locale's symbols; for example,
        // 0.987 becomes "0.99".
        String gx = valueFormat.format(gyroX);
        String gy = valueFormat.format(gyroY);
        String gz = valueFormat.format(gyroZ);
        String bx = valueFormat.format(pressure);

        String ax = valueFormat.format(linearX);
        String ay = valueFormat.format(linearY);
        String az = valueFormat.format(linearZ);

        String x = valueFormat.format(gForceX);
        String y = valueFormat.format(gForceY);
        String z = valueFormat.format(gForceZ);

        // A relative-time row is added only while recording and not paused. startMillis is a
        // double, so the division is fractional: 2500 ms gives 2.5. The wall clock keeps running
        // during a pause, so the first row after resuming jumps forward by the length of the
        // pause.
        if (recordingState == 1 && toggleState == 0 && elapsedOffset >= 0 && useLocalTime == false) {
            elapsedSeconds = (System.currentTimeMillis() - startMillis) / 1000;

            pendingLines.add(elapsedSeconds + separator);
            pendingLines.add(x + separator);
            pendingLines.add(y + separator);
            pendingLines.add(z + separator);

            pendingLines.add(ax + separator);
            pendingLines.add(ay + separator);
            pendingLines.add(az + separator);
            pendingLines.add(gx + separator);
            pendingLines.add(gy + separator);
            pendingLines.add(gz + separator);
            pendingLines.add(bx + "\n");
            sampleCount++;
        }
        // Same row, but the time column uses the HH:mm:ss:SSS pattern, which has a colon before
        // the milliseconds.
        if (recordingState == 1 && toggleState == 0 && elapsedOffset >= 0 && useLocalTime == true) {


            String currentDateandTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());

            pendingLines.add(currentDateandTime + separator);
            pendingLines.add(x + separator);
            pendingLines.add(y + separator);
            pendingLines.add(z + separator);

            pendingLines.add(ax + separator);
            pendingLines.add(ay + separator);
            pendingLines.add(az + separator);
            pendingLines.add(gx + separator);
            pendingLines.add(gy + separator);
            pendingLines.add(gz + separator);
            pendingLines.add(bx + "\n");
            sampleCount++;
        }

        // Flush the buffered lines to the file every 100 samples
        if (sampleCount == 100) {
            // A write error is only printed; the counter and buffer are cleared either way. append
            // only reaches the BufferedWriter, and the data goes out on its own buffering or at
            // close.
            String resultStr = "";
            for (String item : pendingLines) {
                resultStr += item;
            }
            try {
                writer.append(resultStr);
            } catch (IOException e) {
                e.printStackTrace();

            }
            sampleCount = 0;
            pendingLines.clear();
        }


        // These views update on every event from any of the four sensors.
        this.xValueText.setText("x: " + x + " ");
        this.yValueText.setText("y: " + y + " ");
        this.zValueText.setText("z: " + z + " ");

        gxText.setText("x: " + gx + " ");
        gyText.setText("y: " + gy + " ");
        gzText.setText("z: " + gz + " ");
        bxText.setText("x: " + bx + " ");

        this.axText.setText("x: " + ax + " ");
        this.ayText.setText("y: " + ay + " ");
        this.azText.setText("z: " + az + " ");
    }

    /**
     * Drives both charts. The background loop ticks every 100 ms, advances timeSeconds and moves
     * the visible windows. publishProgress then hands each tick to onProgressUpdate on the UI
     * thread, which adds points and repaints.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {


        @Override
        protected String doInBackground(Context... params) {
            int i = 0;

            // The loop ends only by returning once isCancelled() is true. Any exception, including
            // the interrupt from cancel(true) during sleep, is printed and the loop runs again,
            // and the next check ends it. timeSeconds is incremented before that check, so a
            // cancelled task still advances it one last time.
            while(true) {
                try {
                    Thread.sleep(100L);
                    double startRange = accelRenderer.s0();
                    double endRange = accelRenderer.u0();
                    double barometerStartRange = barometerRenderer.s0();
                    double barometerEndRange = barometerRenderer.u0();
                    timeSeconds += .1;

                    if (!isCancelled()) {
                        // Proceeds only when at least one of the two values read from the renderer
                        // is neither Double.MAX_VALUE nor -Double.MAX_VALUE.
                        if (((startRange != Double.MAX_VALUE) && (startRange != -Double.MAX_VALUE)) || ((endRange != Double.MAX_VALUE) && (endRange != -Double.MAX_VALUE))) {
                            double xRange = accelDataset.d(1).l();
                            // Keeps the current window width and shifts the window so it ends at
                            // xRange. For example, start 10, end 31 and xRange 40 give 40 − 21 =
                            // 19.
                            double newstartRange = xRange - Math.abs(startRange - endRange);
                            // While paused the bounds are left as they are and only the flags
                            // change; while running, the window follows the newest data.
                            if (toggleState == 1) {
                                accelRenderer.l1(true, true);
                                accelRenderer.C1(true, false);
                            } else {
                                accelRenderer.l1(false, true);
                                accelRenderer.C1(true, true);
                                accelRenderer.o1(xRange);
                                accelRenderer.q1(newstartRange);
                            }
                        }
                        // The pressure window uses the width computed from the accel renderer's
                        // startRange and endRange. The flag calls in both branches here go to
                        // accelRenderer.
                        if (((barometerStartRange != Double.MAX_VALUE) && (barometerStartRange != -Double.MAX_VALUE)) || ((barometerEndRange != Double.MAX_VALUE) && (barometerEndRange != -Double.MAX_VALUE))) {
                            barometerRenderer.G0();
                            double xRange = barometerDataset.d(0).l();
                            double newstartRange = xRange - Math.abs(startRange - endRange);
                            if (toggleState == 1) {
                                barometerRenderer.l1(true, true);
                                accelRenderer.C1(true, false);
                            } else {
                                barometerRenderer.l1(false, true);
                                accelRenderer.C1(true, true);
                                barometerRenderer.o1(xRange);
                                barometerRenderer.q1(newstartRange);
                            }
                        }

                        Integer[] progress = new Integer[1];
                        progress[0] = Integer.valueOf(i);
                        publishProgress(progress);
                        i += 1;
                    } else {
                        return "COMPLETE!";
                    }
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
         * Runs on the UI thread once per tick. While not paused, it adds one point per series:
         * accel points at timeSeconds − pauseOffset, and pressure at the raw timeSeconds, only
         * after a non-zero pressure has arrived.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (toggleState != 1) {
                seriesX.a(timeSeconds - pauseOffset, linearX);
                seriesY.a(timeSeconds - pauseOffset, linearY);
                seriesZ.a(timeSeconds - pauseOffset, linearZ);
                if(pressure != 0) pressureSeries.a(timeSeconds, pressure);
            }

            double xRange = accelDataset.d(1).l();
            // Example: xRange 10 gives newstartRange −11, which is below 3, so the window is
            // pinned from −11 to 10, a width of 21. From xRange 24 on, this block no longer
            // applies.
            double minimumVisible = 21;
            double newstartRange = xRange-minimumVisible;
            // Pin the visible x range while the series is still short
            if (newstartRange < 3) {
                accelRenderer.q1(newstartRange);
                accelRenderer.o1(xRange);
            }

            // Repainting is skipped while paused, so the chart stays frozen on screen.
            if (accelChartView != null && toggleState != 1) {

                accelChartView.c();
            }

            // The condition checks the barometer series, but the bounds it sets are the ones
            // computed above from the accel series.
            if (barometerDataset.d(0).l()-minimumVisible < 3) {
                barometerRenderer.q1(newstartRange);
                barometerRenderer.o1(xRange);
            }

            if (barometerChartView != null && toggleState != 1) {

                barometerChartView.c();
            }

        }
    }


    /**
     * The same tick loop as Update, but for the pressure chart alone. It advances timeSeconds,
     * moves the pressure window and, on the UI thread, adds a pressure point every tick while not
     * paused.
     */
    protected class UpdateBarometer extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            int i = 0;
            while(true) {
                try {
                    Thread.sleep(100L);

                    double startRange = barometerRenderer.s0();
                    double endRange = barometerRenderer.u0();
                    timeSeconds += .1;

                    if (!isCancelled()) {
                        if (((startRange != Double.MAX_VALUE) && (startRange != -Double.MAX_VALUE)) || ((endRange != Double.MAX_VALUE) && (endRange != -Double.MAX_VALUE))) {
                            barometerRenderer.G0();

                            double xRange = barometerDataset.d(0).l();
                            // Here the window width comes from barometerRenderer's own two values,
                            // not from the accel renderer.
                            double newstartRange = xRange - Math.abs(startRange - endRange);
                            if (toggleState == 1) {
                                barometerRenderer.l1(true, true);
                            } else {
                                barometerRenderer.l1(false, true);
                                barometerRenderer.o1(xRange);
                                barometerRenderer.q1(newstartRange);
                            }
                        }

                        Integer[] progress = new Integer[1];
                        progress[0] = Integer.valueOf(i);
                        publishProgress(progress);
                        i += 1;
                    } else {
                        return "COMPLETE!";
                    }
                } catch (Exception e) {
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

            if (toggleState != 1) {

                // Unlike Update, this adds a point even when pressure is still 0.
                pressureSeries.a(timeSeconds , pressure);
            }
            double xRange = barometerDataset.d(0).l();
            double minimumVisible = 21;
            // Example: xRange 30 gives 9, which is not below 3, so the window is not pinned here.
            double newstartRange = xRange-minimumVisible;
            // Pin the visible x range while the series is still short
            if (newstartRange < 3) {
                barometerRenderer.q1(newstartRange);
                barometerRenderer.o1(xRange);
            }

            if (barometerChartView != null && toggleState != 1) {

                barometerChartView.c();
            }

        }
    }
}
