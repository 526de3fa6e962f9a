/*
 * Shows live readings from the device's linear acceleration sensor as text and as a three-line
 * x/y/z chart, and can log them to a CSV file that the user then renames and shares.
 * onSensorChanged stores the raw values; updateDisplay applies offsets, computes the magnitude,
 * updates the labels and, while recording, buffers CSV rows into logBuffer. Separately, the Update
 * task ticks about every 100 ms, appending the shared sensorX/Y/Z values to the chart series.
 * recordState (0 idle, 1 recording) and pressCount (0 running, 1 paused) are shared by the
 * buttons, updateDisplay and the task, and gate both plotting and logging. onResume reloads
 * preferences, restarts the task and chooses the sensor rate and refresh path; depending on the
 * saved axis preferences, it and onCreateView swap this fragment for another one.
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
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Implements SensorEventListener so the sensor manager delivers events straight to
 * onSensorChanged. The same object is passed to every registerListener and unregisterListener
 * call, so unregistering removes all of its registrations.
 */
public class LinearAccelerationFragment extends Fragment implements SensorEventListener {


    /**
     * One series per axis. While not paused, onProgressUpdate appends one point per tick, using
     * timeTicks minus the whole seconds in pausedTotal as x.
     */
    private org.achartengine.model.XYSeries xSeries;
    private org.achartengine.model.XYSeries ySeries;
    private org.achartengine.model.XYSeries zSeries;
    /**
     * Built once per instance in onResume and added to the chart layout. It stays non-null
     * afterwards, so later resumes reuse the same view and listeners instead of adding a second
     * chart.
     */
    private GraphicalView chartView;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    /**
     * Open from the start of a recording until it is stopped, or until onDestroy runs while
     * recording; updateDisplay appends a batch to it every 100 rows.
     */
    private BufferedWriter logWriter;
    /**
     * Wall-clock milliseconds. pauseStart marks when the chart was paused; each pause span is
     * added to pausedTotal, which only grows for this instance, so plotted times skip every pause.
     */
    long pauseStart = 0, resumeStart = 0, pausedTotal = 0;
    protected Update updateTask;
    /**
     * Samples per second from the "customSample" preference, default 1. In gameMode it becomes a
     * period of 1000 / sampleInterval, e.g. 20 gives 50. A value of 0 gives Infinity, which the
     * int cast turns into Integer.MAX_VALUE.
     */
    float sampleInterval;
    TextView xValueView;
    TextView yValueView;
    TextView zValueView;
    TextView totalGView;
    TextView totalGForceView;
    /**
     * Calibration offsets read in onResume from the offsetxl, offsetyl and offsetzl keys;
     * updateDisplay subtracts them from each axis.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    boolean normalMode;
    /**
     * Milliseconds at recording start, kept as a double so the elapsed-time division in
     * updateDisplay stays floating point instead of truncating.
     */
    double logStartTime;
    double elapsedTime;
    private String magnitudeText;
    boolean useLocalTime;
    private boolean fastestMode;
    private boolean gameMode;
    boolean useFft = false;

    /**
     * Decimal separator of the default locale, captured in onCreateView; loadPreferences uses it
     * to choose the CSV field separator.
     */
    char decimalSeparator;
    public String zText;
    public String xText;
    public String yText;
    InputMethodManager inputMethodManager;
    double viewCreatedTime = 0;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    /**
     * CSV field separator. It becomes ";" for locales that write decimals with a comma, so a value
     * such as 0,125 is not split across two columns.
     */
    String separator = ",";
    double magnitude = 0;
    /**
     * Three precisions: three decimals for the magnitude, five for logged axis values, two for the
     * on-screen axis labels.
     */
    DecimalFormat totalFormat = new DecimalFormat("0.000");
    DecimalFormat preciseFormat = new DecimalFormat("0.00000");
    DecimalFormat axisFormat = new DecimalFormat("0.00");
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Rows buffered since the last write to logWriter; reaching 100 triggers a write and a reset
     * to 0.
     */
    private int sampleCount = 0;
    private String fileName = "";
    /**
     * Chart time in seconds. The update task adds 0.1 every tick whether paused or not, so
     * plotting subtracts pausedTotal to close the gap a pause leaves.
     */
    double timeTicks;
    /**
     * Offset-corrected values. updateDisplay writes them and onProgressUpdate reads them for
     * plotting, so the chart shows whatever updateDisplay last computed.
     */
    private float sensorX = 0.0f;
    private float sensorY = 0.0f;
    private float sensorZ = 0.0f;
    /**
     * Latest raw event values; newReading marks that they have not yet been copied into
     * sensorX/Y/Z.
     */
    private float rawX, rawY, rawZ;
    private boolean newReading;

    Sensor sensor;
    private SensorManager sensorManager;

    /**
     * Refresh thread for normalMode or gameMode. onResume and onStop interrupt it, which makes its
     * run loop end.
     */
    Thread updateThread;
    double sampleOffset;
    String formattedTime;
    /**
     * When true, onProgressUpdate plots the average of the last four ticks instead of the latest
     * value.
     */
    boolean movingAverage;

    /**
     * Inflates the layout, applies the first-run and axis-preference routing, wires the
     * navigation, record, pause and restart buttons, and prepares renderers and series. Sensor
     * registration and the chart view itself are left to onResume, which runs after this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate our UI from its XML layout description.
        View view = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);
        ///// bottom navigation view
        BottomNavigationView bottomNavigationView = view.findViewById(R.id.bottom_navigation);
        // The graph item keeps the current screen, while multichart and vector swap this fragment
        // out of content_frame. Returning false means the navigation bar does not mark the tapped
        // item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment selectedFragment = null;
                        switch (item.getItemId()){

                            case R.id.graph:{
                                break;
                            }
                            case R.id.multichart: {
                                selectedFragment = new LinearAccelerometerMultipleGXYZ();
                                break;
                            }
                            case R.id.vector:{
                                selectedFragment = new VectorLinearFragment();
                                break;
                            }


                        } if (selectedFragment !=null){
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, selectedFragment);
                            fragmentTransaction.commit();
                        }

                        return false;
                    }
                });

        Locale defaultLocale = Locale.getDefault();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // DecimalFormatSymbols() without an argument uses the default locale, so a German locale
        // gives ',' and an English one '.'.
        decimalSeparator = dfs.getDecimalSeparator();

        xValueView = (TextView) view.findViewById(R.id.x_values);
        yValueView = (TextView) view.findViewById(R.id.y_values);
        zValueView = (TextView) view.findViewById(R.id.z_values);
        totalGView = (TextView) view.findViewById(R.id.valueg);
        totalGView.setTextColor(Color.WHITE);
        totalGForceView = (TextView) view.findViewById(R.id.total_g_force);
        totalGForceView.setText(getString(R.string.total_acceleration));
        // The four axis flags default to true when the keys have never been saved.
        final SharedPreferences mainfragmentPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showGView = mainfragmentPrefs.getBoolean("axisLG", true);
        boolean showXView = mainfragmentPrefs.getBoolean("axisLX", true);
        boolean showYView = mainfragmentPrefs.getBoolean("axisLY", true);
        boolean showZView = mainfragmentPrefs.getBoolean("axisLZ", true);
        ////////////////checks if first run to show the intro///////////
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // second argument is the default to use if the preference can't be found
        Boolean firstStart = mPrefs.getBoolean("FIRSTRUN", true);
        // The flag is committed before the intro starts, so the intro shows once. finish() only
        // schedules the activity to close; the rest of this method still runs.
        if (firstStart) {
            SharedPreferences.Editor preferenceEditor = mPrefs.edit();
            preferenceEditor.putBoolean("FIRSTRUN", false);
            preferenceEditor.commit();
            Intent startIntro = new Intent(getActivity(), Intro.class);
            startActivity(startIntro);
            getActivity().finish();

        }
        ////////////////////// end first run check ///////////////////////////////


        if (showGView & showXView & showYView & showZView) {
            GXYZLinearAccelerometer gXYZLinearAccelerometer = new GXYZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gXYZLinearAccelerometer);
            fragmentTransaction.commit();
        }
        if (showGView & showXView & showYView & !showZView) {
            GXYLinearAccelerometer gXYAccelerometerFragment = new GXYLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gXYAccelerometerFragment);
            fragmentTransaction.commit();
        }
        if (showGView & showXView & !showYView & showZView) {
            GXZLinearAccelerometer gXZLinearAccelerometer = new GXZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gXZLinearAccelerometer);
            fragmentTransaction.commit();
        }
        if (showGView & !showXView & showYView & showZView) {
            GYZLinearAccelerometer gYZLinearAccelerometer = new GYZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gYZLinearAccelerometer);
            fragmentTransaction.commit();
        }
        if (showGView & showXView & !showYView & !showZView) {
            GXLinearAccelerometer gXAccelerometerFragment = new GXLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gXAccelerometerFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & showXView & !showYView & !showZView) {
            XLinearFragment xLinearFragment = new XLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xLinearFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & !showXView & showYView & !showZView) {
            YLinearFragment convertFragment = new YLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, convertFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & !showXView & !showYView & showZView) {
            ZLinearFragment zLinearFragment = new ZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, zLinearFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & showXView & showYView & !showZView) {
            XYLinearFragment xyLinearFragment = new XYLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xyLinearFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & showXView & !showYView & showZView) {
            XZLinearFragment xzLinearFragment = new XZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xzLinearFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & !showXView & showYView & showZView) {
            YZLinearFragment yzLinearFragment = new YZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, yzLinearFragment);
            fragmentTransaction.commit();
        }

        if (showGView & !showXView & showYView & !showZView) {

            GYLinearAccelerometer gYLinearAccelerometer = new GYLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gYLinearAccelerometer);
            fragmentTransaction.commit();
        }
        if (showGView & !showXView & !showYView & showZView) {
            GZLinearAccelerometer gZLinearAccelerometer = new GZLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gZLinearAccelerometer);
            fragmentTransaction.commit();
        }
        if (showGView & !showXView & !showYView & !showZView) {
            GLinearAccelerometer gLinearAccelerometer = new GLinearAccelerometer();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gLinearAccelerometer);
            fragmentTransaction.commit();
        }

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no linear acceleration sensor.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        // This only warns; setup carries on whether or not a gyroscope is present.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            final androidx.appcompat.app.AlertDialog.Builder alertGyro = new androidx.appcompat.app.AlertDialog.Builder(
                    getActivity(), R.style.AppCompatAlertDialogStyle);
            alertGyro.setTitle(getString(R.string.gyroscope_not_detected));
            alertGyro.setMessage(getString(R.string.linear_no_gyro));
            alertGyro.setPositiveButton("OK", null);
            alertGyro.show();
        }


        chartRenderer.W(true);
        final ImageButton accelerometerPauseButton = (ImageButton) view.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);
        long viewLoadTime = System.currentTimeMillis();
        final FloatingActionButton recordFab = (FloatingActionButton) view.findViewById(R.id.fab);

        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        viewCreatedTime = System.currentTimeMillis();

        // Posting delays the relayout request until the button's view has gone through the message
        // queue, after the current layout work.
        recordFab.post(new Runnable() {
            @Override
            public void run() {
                recordFab.requestLayout();
            }
        });

        // A tap with storage permission granted increments recordState, so 0 becomes 1 (start) and
        // 1 becomes 2 (stop, which resets it to 0). Without permission the state stays put and
        // neither branch below runs.
        recordFab.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // On API 23 and above this may only show the explanation dialog. The grant arrives
                // later, so the check just below still fails on this tap and the user has to tap
                // again after granting.
                if (Build.VERSION.SDK_INT >= 23) {
                    // Marshmallow+
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    /////////////////creates new directory /////////////////////////////
                    final File dir = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    // mkdir creates only the last path level and fails silently if the storage
                    // root is missing.
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    recordState++;
                }

                // Reloaded here so that the header and the rows use the current separator and
                // time-column setting.
                loadPreferences();

                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                // Start of a recording: the timestamp becomes the default name offered later in
                // the rename dialog. Removing whitespace joins the date and time parts without a
                // space.
                if (recordState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String datetime = dateformat.format(c.getTime());

                    fileName = datetime;
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    //create a csv file
                    logStartTime = System.currentTimeMillis();
                    try {
                        // FileWriter without append truncates any earlier accelerometer_log.csv.
                        // If opening fails, the error is logged and recording does not start.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        // Five columns, matching the five strings updateDisplay adds per row, and
                        // written with the same separator.
                        logWriter.write("time" + separator + "ax" + separator + "ay" + separator + "az" + separator + "aT" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                        return;
                    }
                    // The icon switches to stop only after the file has opened, because a failed
                    // open returns before this point.
                    recordFab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Stop: the leftover rows are written and the file is closed before the rename
                // dialog, so the file is complete when it is renamed.
                if (recordState == 2) {

                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();


                    try {
                        // writes the remaining buffered rows
                        String itemString = "";
                        for (String item : logBuffer) {
                            itemString += item;
                        }
                        logWriter.append(itemString);
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
                        // recordState is set to 0 further down even when writing fails here.
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    // The dialog asks for the final file name. The new EditText is still empty, so
                    // finalFilename equals the timestamp name and the field opens prefilled with
                    // it.
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getString(R.string.file_name));

                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    String finalFilename = text.getText().toString() + fileName;
                    text.setText("");
                    text.append(finalFilename);

                    alertDialog.setView(text);

                    alertDialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The chosen name is stored under "fileName" in the app's
                                    // preferences, and the log is renamed to that name plus ".csv"
                                    // in the same folder.
                                    fileName = text.getText().toString();
                                    SharedPreferences.Editor editor = appPrefs.edit();
                                    editor.putString("fileName", fileName);
                                    editor.commit();

                                    File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                                    final File rename = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                                    boolean success = file.renameTo(rename);

                                    // A failed rename is printed, and the log is then shared under its fixed name.
                                    if (!success) {
                                        System.out.println("File was not successfully renamed");
                                        fileName = "accelerometer_log";
                                    }

                                    // The authority must match a FileProvider declared for this
                                    // app whose paths cover this folder; otherwise getUriForFile
                                    // throws IllegalArgumentException.
                                    Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", success ? rename : file);

                                    // ACTION_SEND carries the file as EXTRA_STREAM; the read-grant
                                    // flag lets whichever app the user picks open the content URI.
                                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    emailIntent.setType("text/plain");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName + ".csv");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, logBuffer.toString());
                                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    startActivity(Intent.createChooser(emailIntent, getString(R.string.share_file_using)));
                                    View.OnClickListener myOnClickListener = new View.OnClickListener() {


                                        @Override
                                        public void onClick(View v) {

                                        }
                                    };

                                    // An indefinite snackbar stays until its action is tapped.
                                    // Snackbar dismisses itself when the action is clicked, so the
                                    // empty listener is enough.
                                    Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnClickListener).show();

                                    // Hides the keyboard that was forced open when the dialog was
                                    // shown.
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);


                                }
                            });
                    // show() returns at once, so the resets below run before the user presses OK.
                    alertDialog.show();
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the soft keyboard up so the name field can be edited straight away.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    recordFab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    logBuffer.clear();
                    // Stopping while paused closes the open pause: its span so far is added to
                    // pausedTotal and the pause is cleared. For example, a pause that started
                    // 2,000 ms earlier adds 2,000.
                    if (pressCount == 1) {
                        pausedTotal += System.currentTimeMillis() - pauseStart;
                    }
                    pressCount = 0;
                    accelerometerPauseButton.setImageResource(R.drawable.pause);


                }
            }
        });

        // The first tap pauses (pressCount 1), the second resumes (back to 0). While paused,
        // onProgressUpdate adds no points and updateDisplay logs no rows, but timeTicks keeps
        // counting.
        accelerometerPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pressCount++;

                if (pressCount == 1) {
                    accelerometerPauseButton.setImageResource(R.drawable.play);
                    pauseStart = System.currentTimeMillis();
                    if (recordState == 1) {

                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();

                    }
                }
                if (pressCount == 2) {
                    accelerometerPauseButton.setImageResource(R.drawable.pause);
                    pressCount = 0;
                    resumeStart = System.currentTimeMillis();
                    // accumulate paused time so the chart's time axis skips the pause
                    pausedTotal += resumeStart - pauseStart;
                    pauseStart = 0;
                    resumeStart = 0;

                    if (recordState == 1) {

                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();

                    }
                }

            }
        });
        // The restart button discards this instance and its chart by putting a fresh fragment in
        // its place.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFragment();
            }
        });

        String[] titles = {
                getString(R.string.title_activity_accelerometer) + (dataset.e() + 1)
        };
        String title = titles[0];

        org.achartengine.model.XYSeries new_series = new org.achartengine.model.XYSeries(title);


        // Each axis renderer gets its own RGB value. Renderers are handed to chartRenderer in the
        // same x, y, z order in which the series are added to the dataset; keep the two orders in
        // step.
        xRenderer.f(Color.rgb(211, 47, 47));
        yRenderer.f(Color.rgb(76, 175, 80));
        zRenderer.f(Color.rgb(79, 195, 247));


        xSeries = new org.achartengine.model.XYSeries("x");
        ySeries = new org.achartengine.model.XYSeries("y");
        zSeries = new org.achartengine.model.XYSeries("z");

        // chart margins and text sizes depend on the screen density
        float axisform = 14;
        int marginsform = 20;
        int margin2form = 30;
        int margin3form = 15;
        int margin4form = 0;

        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        // Picks a text size and four margin numbers by screen density. LOW and MEDIUM share the
        // smallest values.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                axisform = 21;
                marginsform = 20;
                margin2form = 35;
                margin3form = 25;
                margin4form = 0;
                break;
            case DisplayMetrics.DENSITY_LOW:
                axisform = 14;
                marginsform = 20;
                margin2form = 30;
                margin3form = 15;
                margin4form = 0;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                axisform = 14;
                marginsform = 20;
                margin2form = 30;
                margin3form = 15;
                margin4form = 0;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                marginsform = 20;
                margin2form = 30;
                margin3form = 25;
                margin4form = 0;
                axisform = 28;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                axisform = 36;
                marginsform = 20;
                margin2form = 45;
                margin3form = 50;
                margin4form = 0;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                axisform = 55;
                marginsform = 20;
                margin2form = 65;
                margin3form = 105;
                margin4form = 0;
                break;
            default:
                // Densities strictly between XXHIGH (480) and XXXHIGH (640), e.g. 560 dpi, get the
                // XXXHIGH values. Any other unlisted density, e.g. 420 dpi, gets 28 with margins
                // 20, 35, 25, 0.
                if (densityDpi > DisplayMetrics.DENSITY_XXHIGH && densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
                    axisform = 55;
                    marginsform = 20;
                    margin2form = 65;
                    margin3form = 105;
                    margin4form = 0;
                } else {
                    axisform = 28;
                    marginsform = 20;
                    margin2form = 35;
                    margin3form = 25;
                    margin4form = 0;
                }
        }

        // The four ints are passed in the order marginsform, margin2form, margin3form,
        // margin4form.
        chartRenderer.a0(new int[]{marginsform, margin2form, margin3form, margin4form});
        chartRenderer.j1(axisform);
        chartRenderer.U(axisform);
        chartRenderer.Y(axisform);
        chartRenderer.Z(axisform);

        chartRenderer.a(xRenderer);
        chartRenderer.a(yRenderer);
        chartRenderer.a(zRenderer);
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.accel_vs_time));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));

        chartRenderer.A1(getString(R.string.acceleration));
        chartRenderer.c0(true);

        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);

        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        // The x series is added first, so index 0 in the dataset refers to it when the update task
        // reads the latest x value.
        dataset.b(xSeries);
        dataset.b(ySeries);
        dataset.b(zSeries);


        return view;
    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Reads the settings both the record button and onResume depend on. Only ',' and '.' change
     * the separator; any other decimal separator keeps the previous value, which starts as ",".
     */
    private void loadPreferences() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }

        useLocalTime = sharedPref.getBoolean("checkboxPrefLocal", false);
        // fastestMode defaults to true, so unless changed in settings, the sensor runs at
        // SENSOR_DELAY_FASTEST and each event redraws the labels.
        fastestMode = sharedPref.getBoolean("fastest", true);
        gameMode = sharedPref.getBoolean("game", false);
        boolean windowMode = sharedPref.getBoolean("ui", false);
        normalMode = sharedPref.getBoolean("normal", false);
        movingAverage = sharedPref.getBoolean("movingaverage", false);
        sampleInterval = sharedPref.getFloat("customSample", 1);

        useFft = sharedPref.getBoolean("fftlinear", false);

    }

    /**
     * Four-slot ring buffers for the moving average; historyIndex is the next slot to write,
     * always 0 to 3.
     */
    float[] xHistory = new float[4];
    float[] yHistory = new float[4];
    float[] zHistory = new float[4];
    float[] magnitudeHistory = new float[4];
    int historyIndex = 0;

    /**
     * Periodic chart driver. doInBackground sleeps about 100 ms per tick and adjusts the renderer,
     * while onProgressUpdate, on the main thread, appends points and repaints. It runs until
     * cancelled, which onPause, onResume and resetFragment do.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... contextArray) {
            // counter only travels to onProgressUpdate, which ignores its value.
            int counter = 0;
            double lastXTime = 0;
            while (true) {
                try {
                    // cancel(true) interrupts this sleep. The generic catch swallows the
                    // interruption and the loop continues; the next sleep ends, isCancelled() is
                    // then true, and the task returns about one tick after being cancelled.
                    Thread.sleep(100);
                    double firstTime = chartRenderer.s0();
                    double lastTime = chartRenderer.u0();
                    timeTicks = timeTicks + 0.1;

                    if (isCancelled()) return "COMPLETE!";


                    // Skipped only while both renderer values are still at plus or minus
                    // Double.MAX_VALUE.
                    if ((firstTime != Double.MAX_VALUE && firstTime != -Double.MAX_VALUE) || (lastTime != Double.MAX_VALUE && lastTime != -Double.MAX_VALUE)) {
                        lastXTime = dataset.d(0).l();
                        // Keeps the current window width and moves it to end at the newest x. For
                        // example, values 5 and 26 with lastXTime 40 give a new start of 40 − 21 =
                        // 19.
                        firstTime = lastXTime - Math.abs(firstTime - lastTime);
                        // While paused, only the two boolean settings are changed and the start
                        // and end values are not passed on, so the view stays where the user left
                        // it.
                        if (pressCount == 1) {
                            chartRenderer.l1(true, true);
                            chartRenderer.C1(true, false);

                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.C1(true, true);
                            chartRenderer.o1(lastXTime);
                            chartRenderer.q1(firstTime);
                        }


                    }


                    // publishProgress hands the tick to onProgressUpdate on the main thread, where
                    // the series and chart view can be touched.
                    publishProgress(counter);
                    counter++;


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
        protected void onProgressUpdate(Integer... update) {


            super.onProgressUpdate(update);

            // Nothing is plotted while paused, so the pause leaves a gap that the pausedTotal
            // subtraction then closes.
            if (pressCount != 1) {
                if (movingAverage == false) {
                    // pausedTotal is a long, so / 1000 is integer division and drops partial
                    // seconds. For example, 3,500 ms of pauses shift points back by 3 s, not 3.5.
                    xSeries.a(timeTicks - pausedTotal / 1000, sensorX);
                    ySeries.a(timeTicks - pausedTotal / 1000, sensorY);
                    zSeries.a(timeTicks - pausedTotal / 1000, sensorZ);
                } else {
                    // average over the last four samples
                    xHistory[historyIndex] = sensorX;
                    yHistory[historyIndex] = sensorY;
                    zHistory[historyIndex] = sensorZ;
                    magnitudeHistory[historyIndex] = (float) magnitude;

                    // The index wraps after slot 3, so each tick overwrites the oldest of the four
                    // samples.
                    historyIndex++;
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }
                    // Plotting waits until slot 3 holds a nonzero x, i.e. at least four ticks. For
                    // example, x samples 0.1, 0.2, 0.3 and 0.2 plot as 0.2.
                    if (xHistory[3] != 0) {
                        xSeries.a(timeTicks - pausedTotal / 1000, (xHistory[0] + xHistory[1] + xHistory[2] + xHistory[3]) / 4);
                        ySeries.a(timeTicks - pausedTotal / 1000, (yHistory[0] + yHistory[1] + yHistory[2] + yHistory[3]) / 4);
                        zSeries.a(timeTicks - pausedTotal / 1000, (zHistory[0] + zHistory[1] + zHistory[2] + zHistory[3]) / 4);

                    }

                }
            }


            // firstTime < 3 holds only while the newest x is below 24. During that time, firstTime
            // and lastXTime, 21 apart, are passed to the renderer on every tick.
            double lastXTime = dataset.d(0).l();
            double firstTime = lastXTime - 21;
            if (firstTime < 3) {
                chartRenderer.q1(firstTime);
                chartRenderer.o1(lastXTime);

            }

            // No repaint while paused, or before onResume has created chartView.
            if (chartView != null && pressCount != 1) {
                chartView.c();
            }
        }
    }

    /**
     * While recording, the listener stays registered, so updateDisplay keeps logging rows while
     * the fragment is paused. The chart task stops either way.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // A recording still open at destruction is finished here: leftover rows are written and
        // the file is closed without the rename and share steps, so the data stays in
        // accelerometer_log.csv.
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String itemString = "";
                for (String item : logBuffer) {
                    itemString += item;
                }
                logWriter.append(itemString);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * Pending CSV text, five strings per row (time, x, y, z, magnitude), joined and written every
     * 100 rows and on stop or destroy.
     */
    ArrayList<String> logBuffer = new ArrayList<>();
    /**
     * 0 means running and 1 means paused; 2 exists only for a moment inside the pause handler
     * before it is reset to 0.
     */
    public int pressCount = 0;
    /**
     * 0 idle, 1 recording; 2 exists only while the record button handles a stop.
     */
    int recordState = 0;

    /**
     * Runs each time the fragment becomes active. It first clears the previous registration,
     * thread and task so only one of each is left, then rebuilds them from the current
     * preferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first stops registrations from piling up on repeated resumes, e.g. when
        // onPause left the listener registered during a recording.
        sensorManager.unregisterListener(this);
        if (updateThread != null) {
            updateThread.interrupt();
        }
        loadPreferences();



        ///////execute chart scaling/updating//////////////////////
        if (this.updateTask != null && this.updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());


        ///////////ensures fragment corresponds to saved preferences
        SharedPreferences mainfragmentPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean showGView = mainfragmentPrefs.getBoolean("axisLG", true);
        boolean showXView = mainfragmentPrefs.getBoolean("axisLX", true);
        boolean showYView = mainfragmentPrefs.getBoolean("axisLY", true);
        boolean showZView = mainfragmentPrefs.getBoolean("axisLZ", true);

        boolean dataLineSmallButton = mainfragmentPrefs.getBoolean("linesmall", false);
        boolean dataLineMediumButton = mainfragmentPrefs.getBoolean("linemedium", false);
        boolean dataLineLargeButton = mainfragmentPrefs.getBoolean("linelarge", false);

        boolean keepScreenOn = mainfragmentPrefs.getBoolean("screen_on", false);

        //load linear acceleration offset settings
        offsetX = mainfragmentPrefs.getFloat("offsetxl", offsetX);
        offsetY = mainfragmentPrefs.getFloat("offsetyl", offsetY);
        offsetZ = mainfragmentPrefs.getFloat("offsetzl", offsetZ);

        boolean vectorControls = mainfragmentPrefs.getBoolean("vector_data_display_linear",false);


        // Transactions run in commit order, so if one of the axis cases below also matches, its
        // replace runs after this one.
        if(useFft) {
            FftLinearFragment fftLinearFragment = new FftLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fftLinearFragment);
            fragmentTransaction.commit();
        }


        // The flag is set on the activity window, so it lasts beyond this fragment until it is
        // cleared.
        if (keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // Each renderer gets 4 by default, or 3, 4 or 7 from the linesmall, linemedium and
        // linelarge preferences. The last matching check wins, so small and large both set give 7.
        xRenderer.u(4);
        yRenderer.u(4);
        zRenderer.u(4);
        magnitudeRenderer.u(4);

        if (dataLineSmallButton) {
            xRenderer.u(3);
            yRenderer.u(3);
            zRenderer.u(3);
            magnitudeRenderer.u(3);
        }
        if (dataLineMediumButton) {
            xRenderer.u(4);
            yRenderer.u(4);
            zRenderer.u(4);
            magnitudeRenderer.u(4);
        }
        if (dataLineLargeButton) {
            xRenderer.u(7);
            yRenderer.u(7);
            zRenderer.u(7);
            magnitudeRenderer.u(7);
        }


        // Same routing as in onCreateView, so axis choices changed in settings take effect on
        // return.
        if (showGView & showXView & showYView & showZView) {
            GXYZLinearAccelerometer gXYZLinearAccelerometer = new GXYZLinearAccelerometer();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gXYZLinearAccelerometer);
            fragmentTransaction.commit();
        }
        if (showGView & showXView & showYView & !showZView) {
            GXYLinearAccelerometer gXYAccelerometerFragment = new GXYLinearAccelerometer();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gXYAccelerometerFragment);
            fragmentTransaction.commit();
        }
        if (showGView & showXView & !showYView & showZView) {
            GXZLinearAccelerometer gXZLinearAccelerometer = new GXZLinearAccelerometer();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gXZLinearAccelerometer);
            fragmentTransaction.commit();
        }
        if (showGView & !showXView & showYView & showZView) {
            GYZLinearAccelerometer gYZLinearAccelerometer = new GYZLinearAccelerometer();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gYZLinearAccelerometer);
            fragmentTransaction.commit();
        }
        if (showGView & showXView & !showYView & !showZView) {
            GXLinearAccelerometer gXAccelerometerFragment = new GXLinearAccelerometer();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gXAccelerometerFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & showXView & !showYView & !showZView) {
            XLinearFragment xLinearFragment = new XLinearFragment();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xLinearFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & !showXView & showYView & !showZView) {
            YLinearFragment convertFragment = new YLinearFragment();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, convertFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & !showXView & !showYView & showZView) {
            ZLinearFragment zLinearFragment = new ZLinearFragment();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, zLinearFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & showXView & showYView & !showZView) {
            XYLinearFragment xyLinearFragment = new XYLinearFragment();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xyLinearFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & showXView & !showYView & showZView) {
            XZLinearFragment xzLinearFragment = new XZLinearFragment();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xzLinearFragment);
            fragmentTransaction.commit();
        }
        if (!showGView & !showXView & showYView & showZView) {
            YZLinearFragment yzLinearFragment = new YZLinearFragment();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, yzLinearFragment);
            fragmentTransaction.commit();
        }

        if (showGView & !showXView & showYView & !showZView) {

            GYLinearAccelerometer gYLinearAccelerometer = new GYLinearAccelerometer();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gYLinearAccelerometer);
            fragmentTransaction.commit();
        }
        if (showGView & !showXView & !showYView & showZView) {
            GZLinearAccelerometer gZLinearAccelerometer = new GZLinearAccelerometer();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gZLinearAccelerometer);
            fragmentTransaction.commit();
        }
        if (showGView & !showXView & !showYView & !showZView) {
            GLinearAccelerometer gLinearAccelerometer = new GLinearAccelerometer();
            androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gLinearAccelerometer);
            fragmentTransaction.commit();
        }

        // Built only on the first resume, because getView() and the chart layout exist only after
        // onCreateView.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            // enable the chart click events
            chartRenderer.V(true);
            // Consumes the long click only when it lands on a plotted point; otherwise the long
            // click passes on.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();
                    if (seriesSelection == null) {
                        return false;
                    } else {
                        return true;
                    }

                }
            });
            chartView.b(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent event) {
                    event.a();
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
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }


        // In fastestMode every sensor event redraws the numbers in onSensorChanged. In normalMode
        // and gameMode a thread calls updateDisplay on the UI thread at a fixed period instead. If
        // none of the three is set, onSensorChanged redraws them as in fastestMode.
        if (fastestMode || normalMode || gameMode) {

            if (fastestMode) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

            // registerListener's int argument is a period in microseconds, so 1000 asks for
            // samples about every millisecond, while the thread below refreshes the labels once
            // per second.
            if (normalMode) {
                sensorManager.registerListener(this, sensor, 1000);


                // Ends when interrupted, through the catch, or returns once the fragment is no
                // longer attached to an activity.
                updateThread = new Thread() {
                    @Override
                    public void run() {
                        try {


                            while (!isInterrupted()) {
                                Thread.sleep(1000);
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateDisplay();

                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            System.out.println("missing activity");

                        }
                    }
                };
                updateThread.start();
            }


        }
        // uiDelay is used both as a sensor period in microseconds and as a sleep in milliseconds.
        // For example, sampleInterval 10 gives 100: samples requested every 100 µs, labels
        // refreshed every 100 ms. The else branch registers at SENSOR_DELAY_FASTEST whenever
        // gameMode is off, including when fastest or normal mode has already registered above.
        if (gameMode) {
            int uiDelay = (int) (1000 / sampleInterval);
            sensorManager.registerListener(this, sensor, uiDelay);
            final int delay = uiDelay;
            updateThread = new Thread() {
                @Override
                public void run() {
                    try {


                        while (!isInterrupted()) {
                            Thread.sleep(delay);
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateDisplay();

                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        System.out.println("missing activity");

                    }
                }
            };
            updateThread.start();


        } else

            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

    }


    /**
     * Only stores the event; all derived values come from updateDisplay. With the registerListener
     * calls used here, events arrive on the main thread.
     */
    public void onSensorChanged(SensorEvent event) {
        // Handle events from the sensor sub-system.
        long sensorTime = System.currentTimeMillis();


        switch (event.sensor.getType()) {
            case Sensor.TYPE_LINEAR_ACCELERATION: {
                rawX = event.values[0];
                rawY = event.values[1];
                rawZ = event.values[2];
                newReading = true;

                // Redraws per event in fastestMode, or when neither timed mode is set; in
                // normalMode or gameMode without fastestMode, the refresh thread calls
                // updateDisplay instead.
                if (fastestMode || !(normalMode || gameMode)) {
                    updateDisplay();
                }
                break;
            }
        }


    }

    @Override
    public void onStop() {
        super.onStop();

        // Interrupting ends the sleep, and the catch block then exits the loop. Each onResume
        // interrupts the previous thread before replacing it, so only the latest is left here.
        if (updateThread != null) {
            updateThread.interrupt();
        }

    }

    /**
     * Called from onSensorChanged or, through runOnUiThread, from the refresh thread, so both
     * callers run it on the main thread where the text views can be touched.
     */
    public void updateDisplay() {
        long systemLocaltime = System.currentTimeMillis();
        // Raw values are copied only when a new event has arrived since the last call.
        if (newReading) {
            sensorX = rawX;
            sensorY = rawY;
            sensorZ = rawZ;
            newReading = false;
        }
        // Both branches subtract the offset. For example, offset 0.5 on a reading of 1.0 gives
        // 0.5, and offset −0.2 gives 1.2.
        if (offsetX > 0) {
            sensorX = sensorX - offsetX;
        } else {
            sensorX = sensorX + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            sensorY = sensorY - offsetY;
        } else {
            sensorY = sensorY + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            sensorZ = sensorZ - offsetZ;
        } else {
            sensorZ = sensorZ + Math.abs(offsetZ);
        }


        // Euclidean length of the corrected vector. For example, x 3, y 4, z 0 shows " = 5.000".
        magnitude = Math.sqrt(sensorX * sensorX + sensorY * sensorY + sensorZ * sensorZ);
        magnitudeText = totalFormat.format(magnitude);
        totalGView.setText(" = " + magnitudeText);


        xText = preciseFormat.format(sensorX);
        yText = preciseFormat.format(sensorY);
        zText = preciseFormat.format(sensorZ);



        // A row is logged only while recording and not paused. With relative time, the first
        // column is seconds since the start, e.g. 1,234 ms gives "1.23400", or "1,23400" in a
        // comma locale, which is why the separator becomes ";" there.
        if (recordState == 1 && pressCount == 0 && sampleOffset >= 0 && useLocalTime == false) {

            elapsedTime = (System.currentTimeMillis() - logStartTime) / 1000;
            formattedTime = preciseFormat.format(elapsedTime);

            logBuffer.add(formattedTime + separator);
            logBuffer.add(xText + separator);
            logBuffer.add(yText + separator);
            logBuffer.add(zText + separator);
            logBuffer.add(magnitudeText + "\n");

            sampleCount++;
        }

        // Same row, but the first column is the wall-clock time of this update as hours, minutes,
        // seconds and milliseconds.
        if (recordState == 1 && pressCount == 0 && sampleOffset >= 0 && useLocalTime == true) {

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
            Date resultdate = new Date(systemLocaltime);


            logBuffer.add(sdf.format(resultdate) + separator);
            logBuffer.add(xText + separator);
            logBuffer.add(yText + separator);
            logBuffer.add(zText + separator);
            logBuffer.add(magnitudeText + "\n");

            sampleCount++;
        }


        // flush buffered rows to the file every 100 samples
        if (sampleCount == 100) {
            // Joins the buffered rows into one string, so each batch is a single append.
            // BufferedWriter may hold the text until the stop path flushes or closes the file.
            String itemString = "";
            for (String item : logBuffer) {
                itemString += item;
            }
            try {
                logWriter.append(itemString);

            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            logBuffer.clear();

        }


        // Labels show two decimals, while the CSV keeps five.
        xValueView.setText("x: " + axisFormat.format(sensorX) + " ");
        yValueView.setText("y: " + axisFormat.format(sensorY) + " ");
        zValueView.setText("z: " + axisFormat.format(sensorZ) + " ");


    }


    /**
     * Does nothing if permission is already granted; otherwise it explains first and asks the
     * system only after the user taps OK, using request code 1.
     */
    public void requestStoragePermission() {


        if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            final androidx.appcompat.app.AlertDialog.Builder alerstorage = new androidx.appcompat.app.AlertDialog.Builder(
                    getActivity(), R.style.AppCompatAlertDialogStyle);
            alerstorage.setTitle(getString(R.string.permission_required));
            alerstorage.setMessage(R.string.write_file_permission);
            alerstorage.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });
            alerstorage.show();
        }

    }

    /**
     * Replaces this fragment with a fresh instance whose fields start from their defaults. The
     * replaced instance is then destroyed, and its onDestroy closes an open recording.
     */
    private void resetFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        Fragment linfragment = new LinearAccelerationFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, linfragment);
        fragmentTransaction.commit();
    }

    /**
     * Gets the same values as the three axis renderers in onResume.
     */
    XYSeriesRenderer magnitudeRenderer = new XYSeriesRenderer();

}
