/*
 * Shows readings from the ambient temperature sensor as a label and a live line chart, and can log
 * them to a CSV file in external storage and share it. onSensorChanged converts each reading to
 * the chosen unit, updates the label and, while recording, buffers time and value rows that are
 * written to logWriter in batches of 100 readings. The Update task ticks every 100 ms on a
 * background thread, and its progress callback on the UI thread adds currentTemperature to
 * temperatureSeries and repaints. The floating button moves recordingState through start and stop,
 * and the image button toggles pauseState. onResume relies on the renderers, series and views that
 * onCreateView builds first.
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
import android.widget.Toast;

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
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;

/**
 * Sensor callbacks come to this fragment because onResume registers it as the listener, and
 * onPause or restartFragment removes it.
 */
public class Thermometer extends Fragment implements SensorEventListener {

    /**
     * Built lazily in the first onResume and kept afterwards, so the chart is added to the layout
     * only once per fragment instance.
     */
    private GraphicalView chartView;

    /**
     * Accuracy changes have no effect on the display or the log.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Chart clock, started in onResume and cancelled in onPause, restartFragment or the next
     * onResume; one instance can run only once, so each start builds a new one.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... contexts) {

            // The loop has no end condition of its own and leaves only through the isCancelled
            // break; i just counts ticks for publishProgress.
            for (int i = 0; ; ) {
                try {

                    // cancel(true) interrupts this sleep, the catch below swallows the exception,
                    // and the loop runs once more before isCancelled ends it, so stopping can take
                    // up to one more tick.
                    Thread.sleep(100);

                    double minYTest = chartRenderer.s0();
                    double maxYTest = chartRenderer.u0();

                    // Time on the x axis counts ticks rather than reading a clock: 50 ticks give
                    // 5.0 seconds.
                    elapsedTime = (elapsedTime + 0.1);

                    if (isCancelled()) {
                        break;
                    }

                    // Goes on only when at least one of the two renderer values is a real number
                    // and not plus or minus Double.MAX_VALUE.
                    if ((minYTest != java.lang.Double.MAX_VALUE && minYTest != -(java.lang.Double.MAX_VALUE)) || (maxYTest != java.lang.Double.MAX_VALUE && maxYTest != -(java.lang.Double.MAX_VALUE))) {

                        chartRenderer.G0();

                        double maxY = dataset.d(0).l();
                        // Keeps the gap between the two renderer values and anchors it at the
                        // value from the first series: with 10 and 30 and l() returning 42, minY
                        // is 42 - 20 = 22.
                        double minY = maxY - Math.abs(minYTest - maxYTest);

                        // While paused only the flags passed to l1 change; the bounds computed
                        // above are pushed through o1 and q1 only while running.
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxY);
                            chartRenderer.q1(minY);
                        }

                    }

                    // Hands control to onProgressUpdate on the UI thread, where the chart data is
                    // changed.
                    publishProgress(i);
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return "COMPLETE!";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // While paused no point is added, so the curve stops growing until play is pressed.
            if (pauseState == 1) {
                //do nothing
            } else {
                // Subtracting pausedDuration, which is whole seconds, closes the gap left by
                // pauses: elapsedTime 12.0 with pausedDuration 3 plots at x = 9.0.
                temperatureSeries.a(elapsedTime - pausedDuration, currentTemperature);
            }

            temperatureSeries.l();

            double maxY = dataset.d(0).l();

            // The q1 and o1 calls run only when the value from the first series is below 24: 20
            // gives a threshold of -1 and they run, while 30 gives 9 and they are skipped.
            double threshold = maxY - 21;

            if (threshold < 3) {
                chartRenderer.q1(threshold);
                chartRenderer.o1(maxY);
            }

            // chartView is null until onResume builds it, and repainting is skipped while paused.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }

    private SensorManager sensorManager;

    TextView temperatureText;
    Sensor temperatureSensor;

    /**
     * Last reading already converted to the chosen unit; onSensorChanged writes it and
     * onProgressUpdate plots it.
     */
    private float currentTemperature;

    /**
     * Taken from the default locale in onCreateView; loadPreferences uses it to pick the CSV
     * column separator.
     */
    char decimalSeparator;

    String separator = ",";

    double startThreshold;

    private String fileName;

    /**
     * 0 is idle and 1 is recording; 2 exists only inside the stop branch of the floating button,
     * which sets it back to 0.
     */
    int recordingState;
    /**
     * Opened when recording starts and closed on stop or in onDestroy; onSensorChanged appends
     * batches to it in between.
     */
    private BufferedWriter logWriter;
    /**
     * Buffered CSV text, two strings per reading (time with separator, then value with newline),
     * cleared after each write.
     */
    ArrayList<String> recordedData;

    File storageDir = Environment.getExternalStorageDirectory();

    /**
     * pauseStartTime and resumeTime hold SystemClock uptime in milliseconds, while totalPausedTime
     * and pausedDuration hold whole seconds after integer division.
     */
    long pauseStartTime, resumeTime, totalPausedTime, pausedDuration;

    /**
     * 0 is running and 1 is paused; 2 appears only for a moment in the pause button handler before
     * it is reset to 0.
     */
    public int pauseState;

    int orientation;

    /**
     * Wall clock in milliseconds when recording began, the zero point for the elapsed-time column.
     */
    double recordStartTime;
    double elapsedSeconds;

    /**
     * Seconds counted by the Update task, the raw x value before pauses are subtracted.
     */
    double elapsedTime;

    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer chartRenderer;
    XYSeriesRenderer seriesRenderer;
    private org.achartengine.model.XYSeries temperatureSeries;

    boolean showGraph;

    boolean useKelvin;
    boolean useFahrenheit;

    String unit;

    boolean useLocalTime;

    protected Update updateTask;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * everything starts from zero, idle and unpaused.
     */
    public Thermometer() {
        new DecimalFormat("0.000");

        elapsedTime = 0;

        recordingState = 0;

        this.fileName = "";
        this.unit = "\u00b0C";

        this.separator = ",";

        this.recordedData = new ArrayList<String>();

        this.recordStartTime = 0;
        this.elapsedSeconds = 0;

        this.pauseState = 0;
        this.currentTemperature = 0;

        this.startThreshold = 0;

        this.orientation = 0;

        totalPausedTime = 0;
        pausedDuration = 0;

        pauseStartTime = 0;
        resumeTime = 0;

        dataset = new XYMultipleSeriesDataset();
        chartRenderer = new XYMultipleSeriesRenderer();

        new XYSeriesRenderer();
    }

    /**
     * Readings buffered since the last write to logWriter; onSensorChanged writes the buffer when
     * this reaches 100.
     */
    private int pendingCount = 0;

    /**
     * Chooses the CSV column separator from the locale: a semicolon when decimals use a comma, so
     * a value such as 12,50 stays in one column, and a comma otherwise. Of the preferences read
     * here, only useLocalTime is kept.
     */
    private void loadPreferences() {

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (decimalSeparator == ',') {
            this.separator = ";";
        }

        if (decimalSeparator == '.') {
            this.separator = ",";
        }

        this.useLocalTime = mySharedPreferences.getBoolean("checkboxPrefLocal", false);

        boolean refreshRate = mySharedPreferences.getBoolean("fastest", false);

        boolean fastestModeRR = mySharedPreferences.getBoolean("game", false);

        boolean fastest = mySharedPreferences.getBoolean("ui", false);

        boolean normal = mySharedPreferences.getBoolean("normal", false);
    }

    /**
     * Stops the tick task and the sensor listener before putting a new instance in the same
     * container, so the old one stops plotting and the chart starts again from zero.
     */
    private void restartFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);

        Thermometer frag = new Thermometer();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.content_frame, frag);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_thermometer, container, false);

        temperatureText = (TextView) rootView.findViewById(R.id.x_values);
        TextView yText = (TextView) rootView.findViewById(R.id.y_values);
        TextView zText = (TextView) rootView.findViewById(R.id.z_values);

        //gets reference to sensor managers
        this.sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        Locale defaultLocale = Locale.getDefault();

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // DecimalFormatSymbols built with no argument reads the default locale, the same locale
        // DecimalFormat uses for the values in onSensorChanged.
        this.decimalSeparator = symbols.getDecimalSeparator();

        this.chartRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton imagebutton = (ImageButton) rootView.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);

        long curTime = SystemClock.uptimeMillis();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // A stored 1 locks landscape, and any other value locks portrait.
        this.orientation = preferences.getInt("orientation", this.orientation);

        if (this.orientation == 1) {
            getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        fab.post(new Runnable() {
            @Override
            public void run() {
                // force redraw
                fab.requestLayout();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On API 23 and up this only shows an explanation dialog, and the permission check
                // below runs at once, so a tap made without permission does not advance
                // recordingState.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }

                Context context = getContext();

                if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");

                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    // Each tap with permission moves the state one step: from 0 to 1 to start,
                    // from 1 to 2 to stop.
                    recordingState++;
                }

                loadPreferences();

                File file = new File(storageDir + "/PhysicsToolboxSuitePro/light_sensor_log.csv");

                // Starting opens the log file, which FileWriter truncates, and writes the header
                // row; if that fails, the state goes back to idle and the click ends with the icon
                // unchanged.
                if (recordingState == 1) {

                    recordStartTime = System.currentTimeMillis();

                    //Open the file
                    try {
                        logWriter =
                                new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/light_sensor_log.csv"));
                        logWriter.write("time" + separator + "Temperature" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }

                // Stopping writes the rows still buffered since the last batch, then closes the
                // file before asking for a name.
                if (recordingState == 2) {

                    try {
                        String stringWithData = "";

                        //Do last append of array
                        for (String s : recordedData) {
                            stringWithData += s;
                        }

                        logWriter.append(stringWithData);

                        logWriter.flush();
                        logWriter.close();

                        recordedData.clear();
                        recordingState = 0;

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // The dialog does not block: the code after alert.show runs at once, and the
                    // OK handler runs later.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("File Name");

                    final EditText text = new EditText(getActivity().getApplicationContext());

                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    alert.setView(text);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            fileName = text.getText().toString();

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            File from = new File(storageDir + "/PhysicsToolboxSuitePro/", fileName + ".csv");

                            // Renames the log to the typed name plus .csv; if the rename fails,
                            // the original file and the default name are shared instead.
                            boolean success = file.renameTo(from);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                from = file;
                                fileName = "light_sensor_log";
                            }

                            // The authority string must match the FileProvider declared for the
                            // app, or getUriForFile throws.
                            Uri contentUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", from);

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, recordedData.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);

                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));

                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };

                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                    .show();

                        }
                    });

                    alert.show();

                    fab.setImageResource(R.drawable.ic_action_add);

                    recordingState = 0;
                    recordedData.clear();

                    // Stopping during a pause adds the open pause, in whole seconds, to
                    // pausedDuration before returning to running, so the plotted x values stay
                    // continuous.
                    if (pauseState == 1) {
                        pausedDuration += (SystemClock.uptimeMillis() - pauseStartTime + pausedDuration) / 1000;
                    }
                    pauseState = 0;
                    imagebutton.setImageResource(R.drawable.pause);
                }
            }
        });

        // Each tap advances pauseState; the value 2 is turned back into 0 in the same call, which
        // makes the button a toggle.
        imagebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pauseState++;

                if (pauseState == 1) {
                    imagebutton.setImageResource(R.drawable.play);

                    pauseStartTime = SystemClock.uptimeMillis();

                    if (recordingState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_paused, Toast.LENGTH_SHORT).show();
                    }
                }

                if (pauseState == 2) {
                    imagebutton.setImageResource(R.drawable.pause);

                    pauseState = 0;

                    resumeTime = SystemClock.uptimeMillis();
                    // Pause length in whole seconds, with pausedDuration added before the
                    // division: a pause from uptime 10000 to 16500 with pausedDuration 0 gives 6,
                    // so pausedDuration becomes 6.
                    totalPausedTime = resumeTime - pauseStartTime + pausedDuration;

                    totalPausedTime = totalPausedTime / 1000;
                    pauseStartTime = 0;
                    resumeTime = 0;

                    // A second pause of 4200 ms then gives (4200 + 6) / 1000 = 4, and
                    // pausedDuration becomes 10.
                    pausedDuration = totalPausedTime + pausedDuration;

                    if (recordingState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_resumed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartFragment();
            }
        });

        // Margins and the four sizes passed to j1, U, Y and Z grow with screen density; densities
        // not listed use the largest values.
        int screenDensity = getResources().getDisplayMetrics().densityDpi;

        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW: //120
                int margins[] = {20, 30, 15, 0};

                this.chartRenderer.a0(margins);
                this.chartRenderer.j1(14);
                this.chartRenderer.U(14);
                this.chartRenderer.Y(14);
                this.chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM: //160
                int mediumMargins[] = {20, 30, 15, 0};

                this.chartRenderer.a0(mediumMargins);
                this.chartRenderer.j1(14);
                this.chartRenderer.U(14);
                this.chartRenderer.Y(14);
                this.chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH: // 240
                int margins2[] = {20, 30, 15, 0};

                this.chartRenderer.a0(margins2);
                this.chartRenderer.j1(21);
                this.chartRenderer.U(21);
                this.chartRenderer.Y(21);
                this.chartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH: //320
                int margins3[] = {20, 30, 25, 0};

                this.chartRenderer.a0(margins3);
                this.chartRenderer.j1(30);
                this.chartRenderer.U(30);
                this.chartRenderer.Y(30);
                this.chartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH: //480
                int margins4[] = {20, 45, 50, 0};

                this.chartRenderer.a0(margins4);
                this.chartRenderer.j1(36);
                this.chartRenderer.U(36);
                this.chartRenderer.Y(36);
                this.chartRenderer.Z(36);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH: //640
                int margins5[] = {20, 55, 75, 0};

                this.chartRenderer.a0(margins5);
                this.chartRenderer.j1(55);
                this.chartRenderer.U(55);
                this.chartRenderer.Y(55);
                this.chartRenderer.Z(55);
                break;
            default:
                int margins6[] = {20, 55, 75, 0};

                this.chartRenderer.a0(margins6);
                this.chartRenderer.j1(55);
                this.chartRenderer.U(55);
                this.chartRenderer.Y(55);
                this.chartRenderer.Z(55);
                break;
        }

        this.chartRenderer.X(true);

        this.chartRenderer.T(getString(R.string.thermometer));
        this.chartRenderer.Q(true);

        this.chartRenderer.S(Color.rgb(33, 33, 33));

        this.chartRenderer.s1(getString(R.string.time));

        this.chartRenderer.A1(getString(R.string.temperature_c));

        this.chartRenderer.c0(true);
        this.chartRenderer.V(true);
        this.chartRenderer.k1(Color.rgb(33, 33, 33));
        this.chartRenderer.R(Color.WHITE);

        // Starting flags for l1 and C1; while running, the Update task calls l1 again on every
        // tick.
        this.chartRenderer.l1(true, true);
        this.chartRenderer.C1(true, true);

        this.chartRenderer.y1(Paint.Align.LEFT);

        // Built from dataset.e() plus one, before any series is added to the dataset.
        String title = getString(R.string.title_activity_accelerometer) + (this.dataset.e() + 1);

        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(title);

        this.seriesRenderer = new XYSeriesRenderer();
        this.seriesRenderer.f(Color.WHITE);

        this.chartRenderer.a(seriesRenderer);

        // onResume reads these flags again and sets the axis title again, so the label chosen here
        // is replaced before the chart is created.
        this.useKelvin = mySharedPreferences.getBoolean("kelvin", false);
        this.useFahrenheit = mySharedPreferences.getBoolean("farenheit", false);

        if (this.useKelvin) {
            this.chartRenderer.A1(getString(R.string.temperature_k));
        }

        if (this.useFahrenheit) {
            this.chartRenderer.A1(getString(R.string.temperature_f));
        }

        if (this.useKelvin && !this.useFahrenheit) {
            this.chartRenderer.A1(getString(R.string.temperature_c));
        }

        // The only series added to the dataset, so dataset.d(0) in the Update task refers to it.
        temperatureSeries = new org.achartengine.model.XYSeries("X");
        this.dataset.b(temperatureSeries);

        XYSeriesRenderer accelRenderer = new XYSeriesRenderer();

        return rootView;

    }

    /**
     * The tick task always stops, but the sensor listener stays registered while recording, so
     * readings keep going into the log when the fragment is paused.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);

        if (this.recordingState != 1) {
            this.sensorManager.unregisterListener(this);
        }

        super.onPause();

    }

    /**
     * Writes any buffered rows and closes the file if the fragment goes away while recording, so
     * readings since the last batch are kept.
     */
    @Override
    public void onDestroy() {
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String stringWithData = "";
                for (String s : recordedData) {
                    stringWithData += s;
                }
                logWriter.append(stringWithData);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordedData.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    /**
     * Re-reads display preferences on every resume, restarts the tick task, creates the chart the
     * first time and registers the sensor listener again.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPreferencesAGraph = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean slow = sharedPreferencesAGraph.getBoolean("linesmall", false);
        boolean reg = sharedPreferencesAGraph.getBoolean("linemedium", false);
        boolean thick = sharedPreferencesAGraph.getBoolean("linelarge", false);

        // Line width defaults to 2; the checks below are applied in order, so when several are set
        // the last true one wins and 4 beats 2 and 1.
        this.seriesRenderer.u(2);

        boolean screenOn = sharedPreferencesAGraph.getBoolean("screen_on", false);

        //checks to see whether or not user wants screen on
        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (slow) {
            this.seriesRenderer.u(1);
        }

        if (reg) {
            this.seriesRenderer.u(2);
        }

        if (thick) {
            this.seriesRenderer.u(4);
        }

        this.showGraph = sharedPreferencesAGraph.getBoolean("grapht", true);

        // Replaces this fragment when the graph is turned off; the rest of this method still runs
        // on this instance.
        if (!this.showGraph) {

            NoGraphFragment frag = new NoGraphFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, frag);
            transaction.commit();

        }

        this.useKelvin = sharedPreferencesAGraph.getBoolean("kelvin", false);
        this.useFahrenheit = sharedPreferencesAGraph.getBoolean("farenheit", false);

        boolean celcius = sharedPreferencesAGraph.getBoolean("celcius", false);

        // Celsius is the label when neither flag is set; when both are set, the Fahrenheit check
        // comes last and wins.
        if (!this.useKelvin && !this.useFahrenheit) {
            this.chartRenderer.A1(getString(R.string.temperature_c));
        }

        if (this.useKelvin) {
            this.chartRenderer.A1(getString(R.string.temperature_k));
        }

        if (this.useFahrenheit) {
            this.chartRenderer.A1(getString(R.string.temperature_f));
        }

        // An AsyncTask can run only once, so a finished task is replaced, and one still running is
        // cancelled and replaced, which leaves exactly one ticking.
        if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
            updateTask = new Update();
            updateTask.execute(getActivity().getApplicationContext());
        } else if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = new Update();
            updateTask.execute(getActivity().getApplicationContext());
        }

        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            this.chartView = org.achartengine.ChartFactory.b(getActivity(), this.dataset, this.chartRenderer);

            this.chartRenderer.V(true);
            this.chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // A long press is consumed only when it lands on a chart point; otherwise it
                    // passes on.
                    if (chartView.getCurrentSeriesAndPoint() == null) {
                        return false; // no chart element was long pressed, so let something
                        // else handle the event
                    } else {
                        return true; // the element was long pressed - don't let the event
                        // propagate
                    }

                }
            });

            this.chartView.b(new org.achartengine.tools.ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent zoomEvent) {

                    zoomEvent.a();

                }

                @Override
                public void zoomReset() {

                }
            }, true, true);

            org.achartengine.tools.PanListener panListener = new org.achartengine.tools.PanListener() {
                @Override
                public void panApplied() {

                }
            };

            this.chartView.a(panListener);

            layout.addView(this.chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Registered without a handler, so callbacks arrive on the main thread, the same thread as
        // onProgressUpdate, which reads currentTemperature.
        this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE),
                SensorManager.SENSOR_DELAY_FASTEST);

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        DecimalFormat df = new DecimalFormat("0.00");

        this.temperatureSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

        df.format(this.temperatureSensor.getMaximumRange());

        currentTemperature = event.values[0]; //in Celsius

        float rawTemperature = event.values[0];

        if (useKelvin) {
            this.unit = "K";
            // Kelvin adds 273.15 to the raw Celsius value: 25 becomes 298.15.
            currentTemperature = (float) (rawTemperature + 273.15);
        }

        if (useFahrenheit) {
            this.unit = "\u00b0F";
            // Fahrenheit scales currentTemperature by 1.8 and adds 32: 25 becomes 77.
            currentTemperature = (float) (currentTemperature * 1.8) + 32;
        }

        // Two decimals using locale symbols, which is why loadPreferences switches the CSV
        // separator when the decimal mark is a comma.
        String resultString = df.format(currentTemperature);

        // Both logging branches need active recording and no pause; useLocalTime picks between
        // seconds since start and a clock time in the first column.
        if (recordingState == 1 && pauseState == 0 && startThreshold >= 0 && useLocalTime == false) {

            // 1534 ms after the start gives 1.534 in the time column.
            elapsedSeconds = (System.currentTimeMillis() - recordStartTime) / (double) 1000;

            recordedData.add(elapsedSeconds + separator);
            recordedData.add(resultString + "\n");

            pendingCount++;

        }

        if (recordingState == 1 && pauseState == 0 && startThreshold >= 0 && useLocalTime == true) {

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
            String localTime = sdf.format(new Date());

            recordedData.add(localTime + separator);
            recordedData.add(resultString + "\n");

            pendingCount++;
        }

        // A batch of 100 readings (200 strings) is written to logWriter and the buffer cleared;
        // rows left over are written on stop or in onDestroy.
        if (pendingCount == 100) {
            String stringWithData = "";
            for (String s : recordedData) {
                stringWithData += s;
            }

            try {
                logWriter.append(stringWithData);
            } catch (IOException e) {
                e.printStackTrace();
            }

            pendingCount = 0;

            recordedData.clear();

        }

        this.temperatureText.setTextColor(Color.WHITE);
        // The label is updated on every reading, even when paused or not recording.
        this.temperatureText.setText(resultString + " " + this.unit);
    }

    /**
     * Shows an explanation only while the write permission is missing; the system request, with
     * request code 1, is made only after the user taps OK.
     */
    public void requestStoragePermission() {

        Context context = getContext();

        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //Prompt the user once explanation has been shown
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                }
            });

            builder.show();
        }
    }
}
