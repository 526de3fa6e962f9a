/*
 * Reads the gyroscope, shows the three offset-corrected rates as text, plots only the z rate on a
 * scrolling chart, and can log all three rates to a CSV file that is later renamed and shared.
 * onResume starts an Update AsyncTask. Its background loop ticks about every 10 ms and adjusts the
 * chart's x range, and its onProgressUpdate on the UI thread adds the latest z value as a point.
 * onSensorChanged writes the shared fields correctedX/Y/Z, elapsedSeconds and the row buffer
 * recordedLines, which the task, the record button and onDestroy all read. recordState and
 * playState, driven by the floating button and the pause button, decide whether samples are
 * buffered, plotted or skipped. On creation and on every resume, the axis preferences may swap in
 * a different gyroscope fragment.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.app.ActionBar;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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

/**
 * Stays on screen only when the axis preferences enable z alone or no axis at all, because
 * onCreateView and onResume replace it for every other combination they test.
 */
public class ZGyroscopeFragment extends Fragment implements SensorEventListener {

    private SensorManager sensorManager;
    TextView xValueText;
    TextView yValueText;
    TextView zValueText;
    private org.achartengine.model.XYSeries dataSeries;
    private GraphicalView chartView;
    /**
     * Default-locale decimal separator set in onCreateView. loadPreferences picks the CSV field
     * separator from it, so for '.' or ',' locales the numbers from decimalFormat never contain
     * the field separator.
     */
    char decimalSeparator;
    private boolean fastestEnabled;
    private boolean gameEnabled;
    private boolean normalEnabled;
    private boolean uiEnabled;
    /**
     * When true, logged rows carry a wall-clock time of day instead of seconds since recording
     * began.
     */
    boolean localTimeEnabled;
    String timeText;
    private BufferedWriter logWriter;
    double sampleValue;
    /**
     * Counts rows buffered while recording; onSensorChanged appends the buffer to logWriter and
     * resets this counter when it reaches 100.
     */
    private int sampleCount;
    private String fileName;
    InputMethodManager inputMethodManager;
    TextView maxRangeText;
    /**
     * Calibration offsets loaded from preferences in onResume and subtracted from each raw axis
     * reading in onSensorChanged.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Seconds since startMillis, recomputed on every sensor event and used as the x value of
     * non-averaged chart points.
     */
    double elapsedSeconds;
    Sensor sensor;
    /**
     * Incremented by the Update loop on each pass, about every 10 ms; it is the x value when the
     * moving average is on.
     */
    double tickCount;
    boolean movingAverageEnabled;
    /**
     * resumeTime holds the uptime in ms when the current pause began, and pauseTime holds the
     * uptime when it ended; both are zeroed once the pause is folded into the totals.
     */
    long resumeTime;
    long pauseTime;
    /**
     * Pause bookkeeping. pausedMillis is the running total subtracted from elapsedSeconds when
     * plotting, and pausedSeconds is divided by 1000 for the averaged x value.
     */
    long pausedSeconds;
    long pausedMillis;
    /**
     * Latest readings after offset correction. They are written by onSensorChanged and read by
     * onProgressUpdate.
     */
    private float correctedX;
    private float correctedY;
    private float correctedZ;

    /**
     * Pending CSV text, four strings per sample: time, x and y each followed by the separator,
     * then z followed by a newline.
     */
    ArrayList<String> recordedLines;

    /**
     * 0 while live and 1 while paused. The pause button briefly reaches 2 before resetting it to
     * 0.
     */
    public int playState;
    int orientation;
    /**
     * 0 while idle and 1 while recording. A granted tap on the floating button moves it to 2 to
     * stop, and the stop path returns it to 0.
     */
    int recordState;
    /**
     * Wall-clock ms when recording started; relative row times are measured from it.
     */
    double recordStartMillis;
    double recordSeconds;
    /**
     * Formats relative row times with three decimals, so 1234 ms after the start becomes "1.234".
     */
    DecimalFormat timeFormat;
    double recordingOffset;

    /**
     * Sets the starting state. The field separator begins as "," and only loadPreferences changes
     * it.
     */
    public ZGyroscopeFragment() {
        new SimpleDateFormat("HH:mm:ss.SSS");
        dataset = new XYMultipleSeriesDataset();
        chartRenderer = new XYMultipleSeriesRenderer();
        separator = ",";
        startMillis = 0;
        elapsedSeconds = 0;
        resumeTime = 0;
        pauseTime = 0;
        recordStartMillis = 0;
        recordSeconds = 0;
        pausedSeconds = 0;
        pausedMillis = 0;
        sampleValue = 0;
        timeFormat = new DecimalFormat("0.000");
        storageDir = Environment.getExternalStorageDirectory();
        sampleCount = 0;
        fileName = "";
        correctedX = 0;
        correctedY = 0;
        correctedZ = 0;
        recordedLines = new ArrayList<>();
        playState = 0;
        new XYSeriesRenderer();
    }

    /**
     * Wall-clock ms at view creation; elapsedSeconds counts from here.
     */
    double startMillis;
    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer chartRenderer;
    /**
     * CSV field separator, "," unless loadPreferences picked ";".
     */
    String separator;
    File storageDir;

    /**
     * Refreshes the CSV separator and the time, rate and averaging flags from default preferences;
     * the floating button calls it on every tap. Example: a locale whose decimal separator is ','
     * gets ';', so a row reads like "0,500;0,12;-0,03;1,07". Any other separator character leaves
     * the previous value in place.
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        localTimeEnabled = sharedPref.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = sharedPref.getBoolean("fastest", false);
        gameEnabled = sharedPref.getBoolean("game", false);
        uiEnabled = sharedPref.getBoolean("ui", false);
        normalEnabled = sharedPref.getBoolean("normal", false);
        movingAverageEnabled = sharedPref.getBoolean("movingaverage", false);
    }

    /**
     * Current chart task. onResume replaces it, and onPause and returnToGyroscope cancel it.
     */
    protected Update updateTask;

    /**
     * Stops the chart loop and removes this listener before swapping in GyroscopeFragment, so the
     * replaced instance neither draws nor gets sensor callbacks.
     */
    private void returnToGyroscope() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        GyroscopeFragment gyroscopeFragment = new GyroscopeFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, gyroscopeFragment);
        transaction.commit();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_gyroscope, container, false);
        final BottomNavigationView bottomNavigationView = root.findViewById(R.id.bottom_navigation);
        // The graph item keeps this view and the multichart item swaps in the multi-axis fragment.
        // Returning false means the tapped item is not shown as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;
                switch (item.getItemId()) {
                    case R.id.graph:
                        break;
                    case R.id.multichart:
                        fragment = new GyroscopeFragmentMultipleXYZ();
                        break;
                }
                if (fragment != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
                return false;
            }
        });
        setHasOptionsMenu(true);
        xValueText = (TextView) root.findViewById(R.id.x_values);
        yValueText = (TextView) root.findViewById(R.id.y_values);
        zValueText = (TextView) root.findViewById(R.id.z_values);
        maxRangeText = (TextView) root.findViewById(R.id.max_range_textView);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localTimeEnabled = sharedPref.getBoolean("checkboxPrefLocal", false);
        // Time origin for the x axis of non-averaged points.
        startMillis = System.currentTimeMillis();
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // DecimalFormatSymbols() uses the default locale, the same one decimalFormat uses to
        // format the readings.
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

        // Routes to another fragment for each tested combination of enabled axes. Each commit is
        // applied asynchronously, so the rest of this method still runs and builds this view.
        boolean xAxisEnabled = sharedPref.getBoolean("axisGX", true);
        boolean yAxisEnabled = sharedPref.getBoolean("axisGY", true);
        boolean zAxisEnabled = sharedPref.getBoolean("axisGZ", true);
        if (xAxisEnabled && yAxisEnabled && zAxisEnabled) {
            GyroscopeFragment gyroscopeFragment = new GyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gyroscopeFragment);
            transaction.commit();
        }
        if (xAxisEnabled && yAxisEnabled && !zAxisEnabled) {
            XYGyroscopeFragment xyGyroscopeFragment = new XYGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xyGyroscopeFragment);
            transaction.commit();
        }
        if (xAxisEnabled && !yAxisEnabled && zAxisEnabled) {
            XZGyroscopeFragment xzGyroscopeFragment = new XZGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xzGyroscopeFragment);
            transaction.commit();
        }
        if (!xAxisEnabled && yAxisEnabled && zAxisEnabled) {
            YZGyroscopeFragment yzGyroscopeFragment = new YZGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yzGyroscopeFragment);
            transaction.commit();
        }
        if (xAxisEnabled && !yAxisEnabled && !zAxisEnabled) {
            XGyroscopeFragment xGyroscopeFragment = new XGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xGyroscopeFragment);
            transaction.commit();
        }
        if (!xAxisEnabled && yAxisEnabled && !zAxisEnabled) {
            YGyroscopeFragment yGyroscopeFragment = new YGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yGyroscopeFragment);
            transaction.commit();
        }

        chartRenderer.W(true);
        final FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.fab);
        final ImageButton button = (ImageButton) root.findViewById(R.id.imageButton);
        final ImageButton resetButton = (ImageButton) root.findViewById(R.id.restart_button);
        long initTime = SystemClock.uptimeMillis();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Defaults to the current field value, which is 0 on first use and so selects portrait.
        orientation = sharedPreferences.getInt("orientation", orientation);

        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Queues a layout request on the button's message queue, so it runs after the current UI
        // pass.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Android 6 and later a dialog appears if write permission is missing. The
                // dialog does not block, so the check below still sees the permission missing on
                // that tap; recordState stays unchanged and nothing is recorded until a later tap
                // after the grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File dir = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!dir.exists())
                        dir.mkdir();
                    // Each granted tap advances the state: 0 to 1 starts a log, and 1 to 2 stops
                    // it.
                    recordState++;
                }
                loadPreferences();
                // The log is always written to this fixed name first; the stop dialog then renames
                // it.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (recordState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = simpleDateFormat.format(c.getTime());
                    fileName = formattedDate;
                    // Removes whitespace, so the date and time parts of the suggested name run
                    // together.
                    fileName = fileName.replaceAll("\\s+", "");
                    recordStartMillis = System.currentTimeMillis();
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    try {
                        logWriter = new
                                BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        // Header row, built with the separator loadPreferences has just chosen.
                        logWriter.write("time" + separator + "wx" + separator + "wy" + separator + "wz" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Resetting to 0 makes the next tap try to open the log again instead of
                        // stopping a log that never opened.
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Writes the rows that onSensorChanged has not yet flushed, then closes the file
                // before the rename.
                if (recordState == 2) {
                    try {
                        Iterator<String> iterator = recordedLines.iterator();
                        String recordedText = "";
                        while (iterator.hasNext()) {
                            recordedText = recordedText + iterator.next();
                        }
                        logWriter.append(recordedText);
                        logWriter.flush();
                        logWriter.close();
                        recordedLines.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is still empty, so the suggested name is just the
                    // timestamp.
                    String prevFileName = text.getText().toString() + fileName;
                    text.setText("");
                    text.append(prevFileName);
                    alert.setView(text);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            fileName = text.getText().toString();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File fileNew = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // The rename moves the fixed-name log to the chosen name. If it fails,
                            // sharing uses the original file.
                            boolean success = file.renameTo(fileNew);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                fileNew = file;
                                // After a failed rename, the subject line and the snackbar name
                                // the fixed-name file that is actually shared.
                                fileName = "accelerometer_log";
                            }
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", fileNew);
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            // Lets the receiving app read the content URI handed to it in
                            // EXTRA_STREAM.
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, recordedLines.toString());
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.share_file_using)));
                            // Snack Bar to show success message that record saved successfully
                            Snackbar snackbar = Snackbar
                                    .make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                        }
                                    });
                            snackbar.show();
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                    text.getWindowToken(), 0);
                        }
                    });
                    alert.show();
                    text.requestFocus();
                    // Forces the keyboard up for the name field; the OK handler hides it again.
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    // Recording state is reset as soon as the dialog appears, not when OK is
                    // pressed, so the next granted tap starts a new log.
                    recordState = 0;
                    recordedLines.clear();
                    if (playState == 1) {
                        pausedMillis += (SystemClock.uptimeMillis() - resumeTime + pausedMillis) / 1000;
                    }
                    // Leaving the pause here means plotting resumes at once, with the button
                    // showing the pause icon again.
                    playState = 0;
                    button.setImageResource(R.drawable.pause);
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playState++;
                // Pausing stops both plotting and row buffering, since both check playState, and
                // stores when the pause began.
                if (playState == 1) {
                    button.setImageResource(R.drawable.play);
                    resumeTime = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_paused, Toast.LENGTH_SHORT).show();
                    }
                }
                // Resuming folds the pause length into pausedMillis in whole seconds. Example: a
                // 4000 ms pause with pausedMillis 0 gives pausedSeconds 4 and pausedMillis 4, so
                // later points are plotted 4 s to the left; a second 3000 ms pause gives (3000 +
                // 4) / 1000 = 3 and pausedMillis 7.
                if (playState == 2) {
                    button.setImageResource(R.drawable.pause);
                    playState = 0;
                    pauseTime = SystemClock.uptimeMillis();
                    // Accumulate the time spent paused so the chart's x axis skips it
                    pausedSeconds = pauseTime - resumeTime;
                    pausedSeconds = pausedSeconds + pausedMillis;
                    pausedSeconds = pausedSeconds / 1000;
                    resumeTime = 0;
                    pauseTime = 0;
                    pausedMillis = pausedSeconds + pausedMillis;
                    if (recordState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_resumed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Reset discards this chart by handing over to GyroscopeFragment through
        // returnToGyroscope.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToGyroscope();
            }
        });

        float orientationWidth = getResources().getDisplayMetrics().densityDpi;

        // Chooses renderer sizes by exact density bucket; a density that matches no listed bucket
        // falls to default and gets the largest set. Example: DENSITY_XHIGH passes 30 to each of
        // j1, U, Y and Z.
        switch ((int) orientationWidth) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 30, 30, 0});
                chartRenderer.j1(40);
                chartRenderer.U(40);
                chartRenderer.Y(40);
                chartRenderer.Z(40);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 55, 75, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
            default:
                chartRenderer.a0(new int[]{20, 55, 75, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
        }

        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.gyroscope));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.rads));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));

        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);

        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);

        seriesRenderer.f(Color.rgb(79, 195, 247));
        chartRenderer.a(seriesRenderer);

        // dataSeries, titled "z", is passed to dataset.b here; onProgressUpdate feeds it later
        // through dataSeries.a.
        dataSeries = new org.achartengine.model.XYSeries("z");
        dataset.b(dataSeries);

        new XYSeriesRenderer();

        return root;
    }

    @Override
    public void onPause() {

        // Stops the chart loop. While a log is open the sensor stays registered, so rows keep
        // arriving while the fragment is paused.
        updateTask.cancel(true);
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // If a log is still open when the fragment is destroyed, its buffered rows are written and
        // the file is closed; close also flushes the BufferedWriter.
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                Iterator<String> iterator = recordedLines.iterator();
                String recordedText = "";
                while (iterator.hasNext()) {
                    recordedText = recordedText + iterator.next();
                }
                logWriter.append(recordedText);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordedLines.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

    @Override
    public void onResume() {

        super.onResume();
        // Starts from no registration, so only the rates registered at the end of this method are
        // in effect.
        sensorManager.unregisterListener(this);
        // Cancels a task that is still running before starting a fresh one, so a single loop
        // drives the chart.
        if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {

        } else {
            updateTask.cancel(true);

        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean xAxisEnabled = sharedPref.getBoolean("axisGX", true);
        boolean yAxisEnabled = sharedPref.getBoolean("axisGY", true);
        boolean zAxisEnabled = sharedPref.getBoolean("axisGZ", true);

        boolean lineSmall = sharedPref.getBoolean("linesmall", false);
        boolean lineMedium = sharedPref.getBoolean("linemedium", false);
        boolean lineLarge = sharedPref.getBoolean("linelarge", false);
        boolean screenOn = sharedPref.getBoolean("screen_on", false);

        // Each default is the current field value, which is 0 before the first load.
        offsetX = sharedPref.getFloat("offsetxg", offsetX);
        offsetY = sharedPref.getFloat("offsetyg", offsetY);
        offsetZ = sharedPref.getFloat("offsetzg", offsetZ);

        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Starts at 3, then each flag that is set overrides it in order, so "linelarge" wins when
        // several are on; small and large together give 5.
        seriesRenderer.u(3);

        if (lineSmall) {
            seriesRenderer.u(1);
        }
        if (lineMedium) {
            seriesRenderer.u(3);
        }
        if (lineLarge) {
            seriesRenderer.u(5);
        }

        // Same routing as in onCreateView, so axis changes made while the user was away take
        // effect on return.
        if (xAxisEnabled && yAxisEnabled && zAxisEnabled) {
            GyroscopeFragment gyroscopeFragment = new GyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gyroscopeFragment);
            transaction.commit();
        }
        if (xAxisEnabled && yAxisEnabled && !zAxisEnabled) {
            XYGyroscopeFragment xyGyroscopeFragment = new XYGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xyGyroscopeFragment);
            transaction.commit();
        }
        if (xAxisEnabled && !yAxisEnabled && zAxisEnabled) {
            XZGyroscopeFragment xzGyroscopeFragment = new XZGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xzGyroscopeFragment);
            transaction.commit();
        }
        if (!xAxisEnabled && yAxisEnabled && zAxisEnabled) {
            YZGyroscopeFragment yzGyroscopeFragment = new YZGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yzGyroscopeFragment);
            transaction.commit();
        }
        if (xAxisEnabled && !yAxisEnabled && !zAxisEnabled) {
            XGyroscopeFragment xGyroscopeFragment = new XGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xGyroscopeFragment);
            transaction.commit();
        }
        if (!xAxisEnabled && yAxisEnabled && !zAxisEnabled) {
            YGyroscopeFragment yGyroscopeFragment = new YGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yGyroscopeFragment);
            transaction.commit();
        }
        localTimeEnabled = sharedPref.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = sharedPref.getBoolean("fastest", false);
        gameEnabled = sharedPref.getBoolean("game", false);
        uiEnabled = sharedPref.getBoolean("ui", false);
        normalEnabled = sharedPref.getBoolean("normal", false);
        // The chart view is built once and reused on later resumes, so its plotted points survive
        // pauses of the fragment.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Consumes the long click only when it lands on a plotted point.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.b(new ZoomListener() {
                @Override
                public void zoomApplied(
                        ZoomEvent zoomEvent) {
                    zoomEvent.a();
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

            layout.addView(chartView, new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // With no rate preference set, the fastest rate is used; otherwise one registration is
        // made for each rate flag that is set.
        if (!fastestEnabled && !normalEnabled && !uiEnabled && !gameEnabled) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            if (fastestEnabled) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameEnabled) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiEnabled) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalEnabled) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    DecimalFormat decimalFormat = new DecimalFormat("0.00");

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Uses wall-clock time, so this x value does not depend on how often the Update loop
        // ticks.
        elapsedSeconds = (System.currentTimeMillis() - startMillis) / 1000.0;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        String maximumRange = decimalFormat.format(sensor.getMaximumRange());
        maxRangeText.setTextColor(Color.WHITE);
        maxRangeText.setText(getString(R.string.maximum_range) + maximumRange);
        correctedX = event.values[0];
        correctedY = event.values[1];
        correctedZ = event.values[2];

        // Both branches amount to subtracting the offset. Example: a raw 0.50 with offset 0.10
        // gives 0.40, and with offset -0.10 it gives 0.60.
        if (offsetX > 0) {
            correctedX = correctedX - offsetX;
        } else {
            correctedX = correctedX + Math.abs(offsetX);
        }

        if (offsetY > 0) {
            correctedY = correctedY - offsetY;
        } else {
            correctedY = correctedY + Math.abs(offsetY);
        }

        if (offsetZ > 0) {
            correctedZ = correctedZ - offsetZ;
        } else {
            correctedZ = correctedZ + Math.abs(offsetZ);
        }

        decimalFormat.format(sampleValue);
        // Two decimals in the default locale, so 0.123 shows as "0.12", or "0,12" where ',' is the
        // decimal separator.
        String xFormat = decimalFormat.format(correctedX);
        String yFormat = decimalFormat.format(correctedY);
        String zFormat = decimalFormat.format(correctedZ);

        // Buffers a row only while recording and not paused, stamped with the seconds since
        // recording began; 2500 ms after the start gives "2.500".
        if (recordState == 1 && playState == 0 && recordingOffset >= 0 && !localTimeEnabled) {
            recordSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000.0;
            timeText = timeFormat.format(recordSeconds);
            recordedLines.add(timeText + separator);
            recordedLines.add(xFormat + separator);
            recordedLines.add(yFormat + separator);
            recordedLines.add(zFormat + "\n");
            sampleCount++;
        }
        // The same row, but with the time of day in place of the relative time.
        if (recordState == 1 && playState == 0 && recordingOffset >= 0 && localTimeEnabled) {
            String timeStamp = new SimpleDateFormat("HH:mm:ss:SSS").format(Calendar.getInstance().getTime());
            recordedLines.add(timeStamp + separator);
            recordedLines.add(xFormat + separator);
            recordedLines.add(yFormat + separator);
            recordedLines.add(zFormat + "\n");
            sampleCount++;
        }
        // The counter grows only while recording. When it reaches 100, that is 400 buffered
        // strings, the text is appended to the open log and both buffer and counter are cleared;
        // leftover rows are written when recording stops or the fragment is destroyed.
        if (sampleCount == 100) {
            Iterator<String> iterator = recordedLines.iterator();
            String recordedText = "";
            while (iterator.hasNext()) {
                recordedText = recordedText + iterator.next();
            }
            try {
                logWriter.append(recordedText);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            recordedLines.clear();
        }
        // The trailing spaces are part of the displayed labels.
        xValueText.setText("x: " + xFormat + " ");
        yValueText.setText("y: " + yFormat + " ");
        zValueText.setText("z: " + zFormat + "       ");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Shows an explanation dialog only when write permission is missing. Its OK button makes the
     * system request with request code 1, and the answer arrives asynchronously.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();

        }
    }

    /**
     * Drives the chart. The background loop ticks and adjusts the x range, and each
     * publishProgress runs onProgressUpdate on the UI thread, which adds a point and repaints.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {

            int i = 0;
            while (true) {
                try {
                    // cancel(true) interrupts this sleep. The exception is caught below, the loop
                    // runs once more, and the isCancelled check then ends it.
                    Thread.sleep(10);
                    double mChartXMin = chartRenderer.s0();
                    double mChartXMax = chartRenderer.u0();
                    tickCount = tickCount + 1;
                    if (isCancelled()) {
                        return "COMPLETE!";

                    }
                    // Scroll the chart only once the x range has been set
                    if (mChartXMin != Double.MAX_VALUE
                            && mChartXMin != -1.7976931348623157E308D
                            || mChartXMax != Double.MAX_VALUE
                            && mChartXMax != -1.7976931348623157E308D) {
                        // Because && binds tighter than ||, this branch runs when either bound is
                        // neither Double.MAX_VALUE nor its negative.
                        chartRenderer.G0();
                        double rightEdge = dataset.d(0).l();
                        // leftEdge is rightEdge minus the current range width. Example: min 5,
                        // max 26 and rightEdge 40 give leftEdge 19.
                        double leftEdge = rightEdge - Math.abs(mChartXMin - mChartXMax);
                        // While paused the range is left as it is, and otherwise it is moved to
                        // rightEdge and leftEdge.
                        if (playState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(rightEdge);
                            chartRenderer.q1(leftEdge);
                        }
                    }
                    // i counts published ticks only; onProgressUpdate does not read the value.
                    publishProgress(i);
                    i++;
                } catch (Exception localException) {
                    localException.printStackTrace();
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
            // While paused, no point is added and the repaint below is skipped, so the chart stays
            // frozen.
            if (playState != 1) {
                if (movingAverageEnabled) {
                    // Moving average over the last four z samples
                    filterWindow[filterIndex] = correctedZ;
                    filterIndex++;
                    if (filterIndex == 4) {
                        filterIndex = 0;
                    }
                    // Plots nothing until the fourth slot holds a nonzero value, then plots the
                    // mean of the four. Example: a window of 0.1, 0.2, 0.3 and 0.4 plots 0.25 at
                    // tickCount minus pausedSeconds / 1000, using integer division.
                    if (filterWindow[3] != 0) {
                        dataSeries.a(tickCount - pausedSeconds / 1000, ((filterWindow[0] + filterWindow[1] + filterWindow[2] + filterWindow[3]) / 4));
                    }
                } else {
                    // The x value is elapsed seconds minus the pause total; 12.3 s elapsed after a
                    // 4 s pause plots at 8.3.
                    dataSeries.a(elapsedSeconds - pausedMillis, correctedZ);
                }
            }
            // Sets a 21-unit window ending at rightEdge only while leftEdge stays below 3.
            // Example: rightEdge 10 gives leftEdge -11, and both edges are passed to the renderer;
            // rightEdge 30 gives 9, and nothing is set here.
            double rightEdge = dataset.d(0).l();
            double leftEdge = rightEdge - 21;
            if (leftEdge < 3) {

                chartRenderer.q1(leftEdge);
                chartRenderer.o1(rightEdge);
            }
            // Repaints only once the chart view exists and plotting is live.
            if (chartView != null) {
                if (playState != 1) {
                    chartView.c();
                }
            }
        }
    }

    float[] filterReady = new float[4];
    /**
     * Ring buffer holding the last four z values, plus the next slot to write; filterIndex wraps
     * from 3 back to 0.
     */
    float[] filterWindow = new float[4];
    int filterIndex = 0;
}
