/*
 * Shows live linear-acceleration readings, plots the y component against time and records samples
 * to a CSV file that can then be renamed and shared. onCreateView wires the buttons and styles the
 * chart, and it hands control to a sibling fragment when the axis preferences select another view.
 * onResume starts the Update task and registers this listener; onSensorChanged subtracts the
 * offsets, shows x, y, z and the magnitude, and buffers CSV rows while recording is on and not
 * paused. The Update task ticks every 100 ms, and on the UI thread each tick appends the latest y
 * value to ySeries. recordState, pauseState, the pause timestamps and logBuffer are shared by the
 * button handlers, the sensor callback and the task.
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

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;

/**
 * The type Y linear fragment.
 */
public class YLinearFragment  extends Fragment implements SensorEventListener {
    /**
     * Looked up in onCreateView; used to register this fragment for the linear-acceleration sensor
     * and to unregister it.
     */
    private SensorManager sensorManager;
    TextView xValuesView;
    TextView yValuesView;
    TextView zValuesView;
    TextView totalGForceView;
    TextView totalGValueView;
    private String totalGText;
    String timeText;
    /**
     * When true, each recorded row starts with the wall-clock time of day; otherwise it starts
     * with the seconds elapsed since recording began.
     */
    boolean useLocalTime;
    double startOffset;
    /**
     * Plot time in seconds, advanced by 0.1 on each background tick rather than read from a clock,
     * so it counts ticks and not exact time.
     */
    double elapsedTime;
    double magnitude;
    /**
     * 0 while running, 1 while paused; the pause button raises it to 2 only for a moment before
     * setting it back to 0.
     */
    public int pauseState;
    int orientation;
    private String fileName;
    private GraphicalView chartView;
    boolean movingAverage;
    /**
     * Background ticker that drives chart updates; replaced with a new instance on each onResume
     * and cancelled on pause, detach, destroy and navigation away.
     */
    protected Update updateTask;
    InputMethodManager inputMethodManager;
    boolean useFft = false;

    private XYMultipleSeriesRenderer chartRenderer;
    private XYMultipleSeriesDataset dataset;
    private XYSeries ySeries;

    /**
     * Latest readings with the offsets applied; written on the sensor callback and read by
     * onProgressUpdate.
     */
    private float currentX;
    private float currentY;
    private float currentZ;

    /**
     * Per-axis calibration offsets loaded in onResume and subtracted from each raw reading.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    char decimalSeparator;
    /**
     * CSV field separator; loadPreferences switches it to ";" when the locale uses a comma as its
     * decimal separator, so "1,25" stays one field.
     */
    String separator = ",";
    /**
     * Formats elapsed seconds with three decimals using the default locale's symbols, which is why
     * the separator has to follow the locale.
     */
    DecimalFormat valueFormat = new DecimalFormat("0.000");

    /**
     * Pending CSV text held as fragments, five per sample (time, x, y, z, magnitude), with the
     * last fragment ending in a newline.
     */
    ArrayList<String> logBuffer = new ArrayList<String>();
    private BufferedWriter logWriter;
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Samples buffered since the last write; the buffer is written out when this reaches 100.
     */
    private int sampleCount = 0;

    /**
     * 0 idle, 1 recording; the record button raises it to 2 to mean stop, and the stop handling
     * sets it back to 0.
     */
    int recordState = 0;
    double recordStartMillis = 0;
    double sampleTime = 0;
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    float[] historyFilled = new float[4];
    /**
     * Ring of the last four y readings used for the moving average; historyIndex is the next slot
     * to overwrite.
     */
    float[] yHistory = new float[4];
    int historyIndex = 0;

    /**
     * Instantiates a new Y linear fragment.
     */
    public YLinearFragment () {
        // Builds the chart dataset and renderer before any view exists, so onCreateView can
        // configure them.
        new SimpleDateFormat("HH:mm:ss.SSS");
        fileName = "";
        dataset = new XYMultipleSeriesDataset();
        chartRenderer = new XYMultipleSeriesRenderer();
        new XYSeriesRenderer();
    }

    /**
     * Read user preferences.
     */
    private void loadPreferences() {
        // Called when the record button is pressed and on each resume, so preference changes take
        // effect without recreating the fragment.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // decimalSeparator is only set in onCreateView, so this relies on that having run first.
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTime = sharedPref.getBoolean("checkboxPrefLocal", false);
        boolean fast = sharedPref.getBoolean("fastest", false);
        boolean game = sharedPref.getBoolean("game", false);
        boolean ui = sharedPref.getBoolean("ui", false);
        boolean normal = sharedPref.getBoolean("normal", false);
        movingAverage = sharedPref.getBoolean("movingaverage", false);
        useFft = sharedPref.getBoolean("fftlinear",false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);
        BottomNavigationView bottomNavigationView;
        bottomNavigationView = view.findViewById(R.id.bottom_navigation);
        // The graph item creates no fragment, so picking it leaves this screen in place; returning
        // false does not mark the item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;
                switch (item.getItemId()) {
                    case R.id.vector:
                        fragment = new VectorLinearFragment();
                        break;
                    case R.id.graph:
                        break;
                    case R.id.multichart:
                        fragment = new LinearAccelerometerMultipleGXYZ();
                        break;
                }
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction;
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                }
                return false;
            }
        });

        xValuesView = (TextView)view.findViewById(R.id.x_values);
        yValuesView = (TextView)view.findViewById(R.id.y_values);
        zValuesView = (TextView)view.findViewById(R.id.z_values);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Reads the axis and orientation preferences once the view is inflated; they decide
        // whether this fragment stays or is replaced.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = sharedPref.getBoolean("checkboxPrefLocal", false);
        Locale.getDefault();
        // Captures the locale's decimal separator, which loadPreferences later turns into the CSV
        // field separator.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = symbols.getDecimalSeparator();
        totalGForceView = (TextView)view.findViewById(R.id.total_g_force);
        totalGForceView.setText(getString(R.string.total_acceleration));
        totalGValueView = (TextView)view.findViewById(R.id.valueg);
        totalGValueView.setTextColor(Color.WHITE);
        totalGForceView = (TextView)view.findViewById(R.id.total_g_force);
        totalGForceView.setText(getString(R.string.total_acceleration));
        boolean x = sharedPref.getBoolean("axisLX", true);
        boolean y = sharedPref.getBoolean("axisLY", true);
        boolean z = sharedPref.getBoolean("axisLZ", true);

        // Each axis combination other than y alone replaces this fragment with a sibling view;
        // with only y selected, or no axis at all, none of these branches runs and this fragment
        // stays.
        if (x && y && z) {
            LinearAccelerationFragment toGXYZ = new LinearAccelerationFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGXYZ);
            fragmentTransaction.commit();
        }

        if (x && y && !z) {
            XYLinearFragment toGXY = new XYLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGXY);
            fragmentTransaction.commit();
        }

        if (x && !y && z) {
            XZLinearFragment toGXZ = new XZLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGXZ);
            fragmentTransaction.commit();
        }

        if (!x && y && z) {
            YZLinearFragment toGYZ = new YZLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGYZ);
            fragmentTransaction.commit();
        }

        if (x && !y && !z) {
            XLinearFragment toGX = new XLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGX);
            fragmentTransaction.commit();
        }

        if (!x && !y && z) {
            ZLinearFragment toGZ = new ZLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGZ);
            fragmentTransaction.commit();
        }
        chartRenderer.W(true);
        final FloatingActionButton fab = (FloatingActionButton)view.findViewById(R.id.fab);
        final ImageButton button = (ImageButton)view.findViewById(R.id.imageButton);
        final ImageButton refresh = (ImageButton)view.findViewById(R.id.restart_button);
        final long startTime = SystemClock.uptimeMillis();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The stored orientation value 1 forces landscape; any other value, including the default
        // 0, forces portrait.
        orientation = sharedPrefs.getInt("orientation", orientation);
        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Posting defers the layout request until the view's message queue runs it, after the
        // button has been attached.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 23 and up this may show a rationale dialog and request the permission,
                // but that happens asynchronously, so the check just below still sees the old
                // state and recording only starts on a later press once access is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                    File physicsDir = new File(Environment.getExternalStorageDirectory()+"/PhysicsToolboxSuitePro/");
                    if(!physicsDir.exists()){
                        physicsDir.mkdir();
                    }
                    // Each press with permission advances the state: from 0 to 1 starts recording,
                    // from 1 to 2 stops it.
                    recordState++;
                }
                loadPreferences();
                // Recording always writes to this fixed name first; the stop step renames it to
                // the name the user picks.
                final File oldFile = new File(storageDir+"/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (recordState == 1) {
                    Calendar cal = Calendar.getInstance();
                    // Default file name is the current date and time; the whitespace between the
                    // date and the time is removed, so the name has no spaces.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = sdf.format(cal.getTime());
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartMillis = System.currentTimeMillis();
                    String timeStamp = "time";
                    String accX = "ax";
                    String accY = "ay";
                    String accZ = "az";
                    String accT = "aT";
                    try {
                        // Opening the writer truncates any earlier accelerometer_log.csv, and the
                        // header row uses the current separator.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write(timeStamp + separator + accX + separator + accY + separator + accZ + separator + accT + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On failure the state goes back to idle and the button icon is not
                        // switched, so the next press tries to start again.
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                if (recordState == 2) {
                    // Flushes whatever is still buffered since the last 100-sample write, then
                    // closes the file so it can be renamed.
                    String dataString="";
                    try {
                        for (String dataLine : logBuffer) {
                            dataString += dataLine;
                        }
                        logWriter.append(dataString);
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is empty, so the field starts with just the timestamp name,
                    // which the user can edit.
                    String getFileName = input.getText().toString();
                    //This concatenates whatever is typed with the default filename string
                    getFileName = getFileName + fileName;
                    input.setText("");
                    input.append(getFileName);
                    builder.setView(input);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed name is stored in preferences and becomes the target for
                            // renaming the fixed-name log file.
                            fileName = input.getText().toString();
                            SharedPreferences.Editor editor;
                            editor = sharedPrefs.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File newLogFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            boolean success = oldFile.renameTo(newLogFile);
                            // If the rename fails, the share and the message fall back to the
                            // original accelerometer_log.csv.
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newLogFile = oldFile;
                                fileName = "accelerometer_log";
                            }
                            // FileProvider with this authority produces a content URI, and the
                            // read-grant flag lets the app picked in the chooser open the attached
                            // file.
                            Uri fileUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newLogFile);
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            String logBufferString="";
                            logBufferString += logBuffer.toString();
                            emailIntent.putExtra(Intent.EXTRA_TEXT, logBufferString);
                            emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.share_file_using)));
                            View.OnClickListener undoListener;
                            undoListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), undoListener).show();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });
                    builder.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) (getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    // The state is set back to idle and the buffer is cleared right after the
                    // dialog is shown; the share itself runs later, when OK is pressed.
                    recordState = 0;
                    logBuffer.clear();
                    // Stopping while paused counts the time paused so far, so the next plot points
                    // continue without a gap.
                    if (pauseState == 1) {
                        pausedTotal += SystemClock.uptimeMillis() - pauseStart;
                    }
                    pauseState = 0;
                    button.setImageResource(R.drawable.pause);
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between paused and running. On resume the paused span is added to
                // pausedTotal; for example, a pause at uptime 10000 ms and a resume at 13500 ms
                // add 3500.
                pauseState++;
                if (pauseState == 1) {
                    button.setImageResource(R.drawable.play);
                    pauseStart = SystemClock.uptimeMillis();
                    // The pause toast appears only when recording; onSensorChanged skips buffering
                    // whenever pauseState is not 0.
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    button.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    resumeStart = SystemClock.uptimeMillis();
                    pausedTotal += resumeStart - pauseStart;
                    pauseStart = 0;
                    resumeStart = 0;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToLinearAcceleration();
            }
        });
        // Picks margin values and text sizes for the chart by screen density bucket. Densities
        // that match no bucket get the default values, except those strictly between xxhigh (480)
        // and xxxhigh (640), such as 560, which get the largest values.
        final int screenDensity = getResources().getDisplayMetrics().densityDpi;
        int[] space;
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                space = new int[] { 20, 30, 15, 0 };
                chartRenderer.a0(space);
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                space = new int[] { 20, 30, 15, 0 };
                chartRenderer.a0(space);
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                space = new int[] { 20, 30, 15, 0 };
                chartRenderer.a0(space);
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                space = new int[] { 20, 30, 25, 0 };
                chartRenderer.a0(space);
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                space = new int[] { 20, 45, 50, 0 };
                chartRenderer.a0(space);
                chartRenderer.j1(33);
                chartRenderer.U(33);
                chartRenderer.Y(33);
                chartRenderer.Z(33);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                space = new int[] { 20, 55, 75, 0 };
                chartRenderer.a0(space);
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
            default:
                space = new int[] { 20, 35, 25, 0 };
                chartRenderer.a0(space);
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                // densities between xxhigh and xxxhigh get larger margins and text
                if (screenDensity > DisplayMetrics.DENSITY_XXHIGH && screenDensity < DisplayMetrics.DENSITY_XXXHIGH) {
                    space = new int[] { 20, 65, 105, 0 };
                    chartRenderer.a0(space);
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                }
                break;
        }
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
        // title and series are built here, but only ySeries below is plotted.
        String title = getString(R.string.linear_acceleration) + (dataset.e() + 1);
        XYSeries series = new XYSeries(title);
        seriesRenderer.f(Color.rgb(76, 175, 80));
        chartRenderer.a(seriesRenderer);

        // ySeries is the series that onProgressUpdate extends with one point per tick, and the
        // Update task reads the dataset's first series as d(0).
        ySeries = new XYSeries("y");
        dataset.b(ySeries);
        final XYSeriesRenderer yRenderer = new XYSeriesRenderer();
        return view;
    }

    @Override
    public void onDestroy() {
        // updateTask is created in onResume, so this assumes the fragment was resumed at least
        // once.
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        // If the fragment goes away mid-recording, the remaining buffered rows are written and the
        // file is closed, so the partial log is kept under the fixed name.
        if (recordState == 1) {
            String dataString="";
            try {
                for (String dataLine : logBuffer) {
                    dataString += dataLine;
                }
                logWriter.append(dataString);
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
    public void onDetach() {
        super.onDetach();
        // Cancels again in case the task is still running when the fragment leaves its activity.
        updateTask.cancel(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        updateTask.cancel(true);
        // While recording, the sensor listener stays registered so samples keep going to the file
        // in the background; only the chart ticker stops.
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregisters first because onPause keeps the listener during recording, and registering
        // again would deliver each event twice.
        sensorManager.unregisterListener(this);
        loadPreferences();
        // Cancels any earlier task that is still running before starting a new one, so only one
        // ticker updates the chart.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = sharedPref.getBoolean("checkboxPrefLocal", false);
        boolean x = sharedPref.getBoolean("axisLX", true);
        boolean y = sharedPref.getBoolean("axisLY", true);
        boolean z = sharedPref.getBoolean("axisLZ", true);
        boolean smallLine = sharedPref.getBoolean("linesmall", false);
        boolean mediumLine = sharedPref.getBoolean("linemedium", false);
        boolean largeLine = sharedPref.getBoolean("linelarge", false);
        boolean keepScreenOn = sharedPref.getBoolean("screen_on", false);
        offsetX = sharedPref.getFloat("offsetxl", offsetX);
        offsetY = sharedPref.getFloat("offsetyl", offsetY);
        offsetZ = sharedPref.getFloat("offsetzl", offsetZ);
        boolean vectorDataDisplay = sharedPref.getBoolean("vector_data_display_linear", false);
        // With the FFT preference on, this fragment is replaced by the FFT view straight away.
        if (useFft) {
            FftLinearFragment toFFT = new FftLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toFFT);
            fragmentTransaction.commit();
        }
        if (keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Line width defaults to 3; the checks below run in order, so when several size
        // preferences are set the last one wins (large gives 5).
        seriesRenderer.u(3);
        if (smallLine) {
            seriesRenderer.u(1);
        }
        if (mediumLine) {
            seriesRenderer.u(3);
        }
        if (largeLine) {
            seriesRenderer.u(5);
        }


        // Repeats the axis check from onCreateView so preference changes made elsewhere redirect
        // when this fragment resumes.
        if (x && y && z) {
            LinearAccelerationFragment toGXYZ = new LinearAccelerationFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGXYZ);
            fragmentTransaction.commit();
        }

        if (x && y && !z) {
            XYLinearFragment toGXY = new XYLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGXY);
            fragmentTransaction.commit();
        }

        if (x && !y && z) {
            XZLinearFragment toGXZ = new XZLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGXZ);
            fragmentTransaction.commit();
        }

        if (!x && y && z) {
            YZLinearFragment toGYZ = new YZLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGYZ);
            fragmentTransaction.commit();
        }

        if (x && !y && !z) {
            XLinearFragment toGX = new XLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGX);
            fragmentTransaction.commit();
        }

        if (!x && !y && z) {
            ZLinearFragment toGZ = new ZLinearFragment();
            FragmentTransaction fragmentTransaction;
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, toGZ);
            fragmentTransaction.commit();
        }

        // The chart view is built and added to the layout only on the first resume; later resumes
        // reuse it with the same dataset and renderer.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long click is handled only when a series point is under the touch.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.addZoomListener(new org.achartengine.tools.ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent event) {
                    event.a();
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);
            chartView.a(new org.achartengine.tools.PanListener() {
                @Override
                public void panApplied() {
                }
            });
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Registered last, so the offsets, preferences and chart are ready before the first event
        // arrives.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        DecimalFormat df = new DecimalFormat("0.00");
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        currentX = event.values[0];
        currentY = event.values[1];
        currentZ = event.values[2];
        // Both branches subtract the offset; for example, with offsetY = -0.2 a raw 1.0 becomes
        // 1.0 + 0.2 = 1.2, the same as 1.0 - (-0.2).
        if (offsetX > 0) {
            currentX -= offsetX;
        } else {
            currentX += Math.abs(offsetX);
        }
        if (offsetY > 0) {
            currentY -= offsetY;
        } else {
            currentY += Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            currentZ -= offsetZ;
        } else {
            currentZ += Math.abs(offsetZ);
        }
        // Magnitude of the corrected vector; for example, x = 3, y = 4, z = 0 gives 5.00 once
        // formatted with two decimals.
        magnitude = Math.sqrt(currentX * currentX + currentY * currentY
                + currentZ * currentZ);
        totalGText = df.format(magnitude);
        totalGValueView.setText(" = " + totalGText);
        String dataX = df.format(currentX);
        String dataY = df.format(currentY);
        String dataZ = df.format(currentZ);
        String time;
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
        Date currentTime = new Date();
        time = sdf.format(currentTime);
        // The two branches differ only in the first field and are mutually exclusive through
        // useLocalTime; nothing is buffered while paused or when not recording.
        if (recordState == 1 && pauseState == 0 && startOffset >= 0 && !useLocalTime) {
            double nowMillis = System.currentTimeMillis();
            // Elapsed seconds since recording started; for example, 2345 ms gives 2.345, formatted
            // with the locale's decimal symbol.
            sampleTime = (nowMillis-recordStartMillis)/1000;
            timeText = valueFormat.format(sampleTime);
            logBuffer.add(timeText + separator);
            logBuffer.add(dataX + separator);
            logBuffer.add(dataY + separator);
            logBuffer.add(dataZ + separator);
            logBuffer.add(totalGText + "\n");
            sampleCount++;
        }
        if (recordState == 1 && pauseState == 0 && startOffset >= 0 && useLocalTime) {
            logBuffer.add(time + separator);
            logBuffer.add(dataX + separator);
            logBuffer.add(dataY + separator);
            logBuffer.add(dataZ + separator);
            logBuffer.add(totalGText + "\n");
            sampleCount++;
        }
        // Every 100 samples (500 fragments) the buffer goes to the open writer and is cleared;
        // sampleCount only grows while recording, so logWriter is open here.
        if (sampleCount == 100) {
            String dataString="";
            try {
                for (String dataLine : logBuffer) {
                    dataString += dataLine;
                }
                logWriter.append(dataString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            logBuffer.clear();
        }
        xValuesView.setText("x: " + dataX + " ");
        yValuesView.setText("y: " + dataY + " ");
        zValuesView.setText("z: " + dataZ + "       ");
    }

    /**
     * Request storage permission.
     */
    public void requestStoragePermission() {
        // Shows a rationale dialog only when write access is missing; pressing OK asks the system
        // with request code 1.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alertBox;
            alertBox = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertBox.setTitle(getString(R.string.permission_required))
                    .setMessage(R.string.write_file_permission)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        }
                    });
            alertBox.show();
        }
    }

    /**
     * Uptime timestamps in ms for the pause button; pausedTotal is the summed length of all pauses
     * and is subtracted from plot time.
     */
    long pauseStart = 0;
    long resumeStart = 0;
    long pausedTotal = 0;

    /**
     * Return to linear acceleration.
     */
    private void returnToLinearAcceleration() {
        // Stops the ticker and the sensor before switching, so neither keeps running for a
        // fragment that is being replaced.
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        LinearAccelerationFragment toGXYZ = new LinearAccelerationFragment();
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, toGXYZ);
        fragmentTransaction.commit();
    }

    /**
     * The type Update.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... context) {
            int index = 0;
            while (true) {
                try {
                    // cancel(true) interrupts this sleep; the exception lands in the catch below,
                    // the loop goes on, and the next pass sees isCancelled and returns.
                    Thread.sleep(100);
                    double min = chartRenderer.s0();
                    double max = chartRenderer.u0();
                    elapsedTime += 0.1;
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }
                    // Acts only when at least one of min and max is something other than plus or
                    // minus Double.MAX_VALUE.
                    if (((min != Double.MAX_VALUE && min != -Double.MAX_VALUE) || (max != Double.MAX_VALUE && max != -Double.MAX_VALUE))) {
                        chartRenderer.G0();
                        double maxX = dataset.d(0).l();
                        // For example, maxX = 30 with min = -2 and max = 8 gives 30 - 10 = 20.
                        double difference = (maxX - Math.abs(min - max));
                        // While paused, the renderer gets (true, true) and maxX and difference are
                        // not passed on; while running, both are passed.
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false,true);
                            chartRenderer.o1(maxX);
                            chartRenderer.q1(difference);
                        }
                    }
                    publishProgress(index);
                    index++;
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onProgressUpdate(Progress[])
         */
        @Override
        protected void onProgressUpdate(Integer... index) {
            super.onProgressUpdate(index);
            // No point is added while paused; the x value subtracts paused time, so the plot
            // continues without a gap. With pausedTotal = 2500 ms, 2500 / 1000 is long division
            // and gives 2, so elapsedTime 12.3 plots at 10.3.
            if (pauseState != 1) {
                if (movingAverage) {
                    yHistory[historyIndex] = currentY;
                    historyIndex++;
                    if (historyIndex == 4) historyIndex = 0;
                    // Points start once the fourth slot has held a nonzero value; for example, y
                    // readings 1, 2, 3, 4 plot their average 2.5 on the fourth tick.
                    if (yHistory[3] != 0) {
                        ySeries.a(elapsedTime - ((pausedTotal / 1000)), (yHistory[0] + yHistory[1] + yHistory[2] + yHistory[3]) / 4);
                    }
                } else {
                    ySeries.a(elapsedTime - ((pausedTotal / 1000)), currentY);
                }
            }

            double maxX = dataset.d(0).l();
            // Applies only while the latest x is below 24; for example, maxX = 10 passes
            // difference -11 together with maxX 10.
            double difference = (maxX - 21);
            if (difference < 3) {
                chartRenderer.q1(difference);
                chartRenderer.o1(maxX);
            }
            if(chartView != null) {
                // The chart view call is skipped while paused.
                if (pauseState != 1) {
                    chartView.c();
                }
            }
        }
    }
}
