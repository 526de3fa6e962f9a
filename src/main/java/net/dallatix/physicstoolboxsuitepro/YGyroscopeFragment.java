/*
 * Shows the device gyroscope live, with the Y axis plotted on a scrolling chart and all three axes
 * as text, and records all three calibrated axes to a CSV file that can be renamed and shared.
 * onCreateView wires the buttons and chart styling, and it may hand off to a sibling fragment
 * chosen from the axis preferences. onResume registers the sensor listener and starts the Update
 * task. onSensorChanged writes the calibrated values into fields that Update.onProgressUpdate
 * reads to add chart points. While recording, onSensorChanged also fills recordBuffer, which is
 * flushed through logWriter every 100 samples and when the FAB stops the recording or the fragment
 * is destroyed.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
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
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Implements SensorEventListener so the sensor manager calls onSensorChanged directly on this
 * fragment; the same instance is unregistered in onPause, onResume and showGyroscopeFragment.
 */
public class YGyroscopeFragment extends Fragment implements
                                                 SensorEventListener {

    Sensor sensor;
    protected Update updateTask;
    TextView yValuesView;
    TextView xValuesView;
    TextView zValuesView;
    TextView maxRangeView;
    /**
     * Incremented once per background loop pass of Update (about every 10 ms plus work time); the
     * moving-average branch uses it as the chart's x coordinate.
     */
    double loopCount;
    double timeThreshold;
    /**
     * Calibration offsets read in onResume from the "offsetxg", "offsetyg" and "offsetzg"
     * preferences; each keeps its previous value when the preference is absent.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Set in onCreateView; onSensorChanged measures elapsedSeconds from it, and the plain chart
     * branch uses elapsedSeconds as the x coordinate.
     */
    double startTime = 0;
    double elapsedSeconds = 0;
    /**
     * Wall-clock start of the current recording in ms, set when recordingState becomes 1; relative
     * time stamps in the CSV are measured from it.
     */
    double recordStartTime = 0;
    double recordTime = 0;
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    /**
     * Decimal mark of the default locale, read in onCreateView; loadPreferences uses it to pick
     * the CSV column separator.
     */
    char decimalSeparator;
    String separator;
    boolean movingAverageEnabled;
    double lastValue;
    DecimalFormat decimalFormat;
    InputMethodManager inputMethodManager;
    File externalDir;
    private int sampleCount;
    private String fileName;
    /**
     * Opened when recordingState becomes 1 and written by onSensorChanged (every 100 samples), by
     * the FAB's stop branch and by onDestroy; it stays null until the first recording starts.
     */
    private BufferedWriter logWriter;
    private SensorManager sensorManager;
    private GraphicalView chartView;
    private org.achartengine.model.XYSeries ySeries;
    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer renderer;
    boolean localTimeEnabled;
    /**
     * Uptime in ms at the moment pause was pressed (the value is stored on pausing, not on
     * resuming).
     */
    long resumeTime = 0;
    long pauseTime = 0;
    long recordedSeconds = 0;
    /**
     * Running total of paused time in whole seconds, subtracted from elapsedSeconds so paused
     * spans do not leave a gap on the chart's time axis.
     */
    long pausedOffset = 0;
    /**
     * Latest offset-corrected axis values, written on the sensor thread path in onSensorChanged
     * and read by onProgressUpdate on the UI thread.
     */
    private float calibratedX = 0;
    private float calibratedY = 0;
    private float calibratedZ;
    /**
     * Pending CSV text; each sample adds four strings (time, x, y and z, the last ending in a
     * newline), so 100 samples hold 400 entries.
     */
    ArrayList<String> recordBuffer;
    /**
     * Sampling-rate flags from preferences; onResume registers the listener once for each flag
     * that is set, and at the fastest rate when none is.
     */
    private boolean fastestMode;
    private boolean gameMode;
    private boolean uiMode;
    private boolean normalMode;
    /**
     * 0 while running and 1 while paused; the play button briefly sets it to 2 and then back to 0.
     */
    public int pauseState;
    /**
     * Screen orientation preference; 1 requests landscape and any other value portrait.
     */
    int orientationSetting;
    /**
     * 0 when idle, 1 while recording; the FAB moves it to 2 to save, and the save branch resets it
     * to 0.
     */
    int recordingState;
    String timeText;

    {
        new SimpleDateFormat("HH:mm:ss.SSS");
        separator = ",";
        lastValue = 0.0;

        // Three decimals for the relative time column, e.g. 1234 ms since the start of recording
        // is written as 1.234.
        decimalFormat = new DecimalFormat("0.000");

        // Base folder under which the PhysicsToolboxSuitePro directory and its CSV files live.
        externalDir = Environment.getExternalStorageDirectory();

        sampleCount = 0;

        fileName = "";

        dataset = new XYMultipleSeriesDataset();
        renderer = new XYMultipleSeriesRenderer();

        calibratedZ = 0;

        recordBuffer = new ArrayList<>();
        pauseState = 0;
        orientationSetting = 0;
        recordingState = 0;
    }

    {
        new XYSeriesRenderer();
    }

    float[] sampleWindow = new float[4];

    /**
     * Ring of the four most recent Y values used for the moving average in onProgressUpdate.
     */
    float[] yWindow = new float[4];

    /**
     * Next slot in yWindow to overwrite; it wraps from 3 back to 0.
     */
    int windowIndex = 0;


    /**
     * Refreshes the CSV separator and the time, rate and moving-average flags just before a FAB
     * action. If the decimal mark is neither ',' nor '.', separator keeps its previous value (','
     * from the initializer).
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Use ';' as the CSV separator where ',' is the decimal mark
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        localTimeEnabled = sharedPref.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPref.getBoolean("fastest", false);
        gameMode = sharedPref.getBoolean("game", false);
        uiMode = sharedPref.getBoolean("ui", false);
        normalMode = sharedPref.getBoolean("normal", false);
        movingAverageEnabled = sharedPref.getBoolean("movingaverage", false);
    }

    /**
     * Restarts the view by replacing this fragment with GyroscopeFragment. The update loop is
     * cancelled and the listener removed first, so the outgoing fragment stops drawing and
     * receiving sensor events.
     */
    private void showGyroscopeFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);

        GyroscopeFragment newFragment = new GyroscopeFragment();
        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newFragment);
        transaction.commit();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }  //Do nothing.

    /**
     * Inflates the layout and then may commit a replacement fragment based on the axis
     * preferences; the remaining setup still runs on this instance, which continues until the
     * transaction is applied.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gyroscope, container, false);

        BottomNavigationView bottomNavigation = rootView.findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // The graph item leaves selectedFragment null, so only the multichart item
                        // swaps fragments.
                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.graph:
                                break;
                            case R.id.multichart:
                                selectedFragment = new GyroscopeFragmentMultipleXYZ();
                                break;
                        }
                        if (selectedFragment != null) {
                            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }
                        // Returning false means the tapped item is not shown as selected.
                        return false;
                    }
                });

        // Registers this fragment to take part in the options menu.
        setHasOptionsMenu(true);

        //Set up the TextViews:
        xValuesView = rootView.findViewById(R.id.x_values);
        yValuesView = rootView.findViewById(R.id.y_values);
        zValuesView = rootView.findViewById(R.id.z_values);
        maxRangeView = rootView.findViewById(R.id.max_range_textView);

        sensorManager = (SensorManager) this.getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        startTime = System.currentTimeMillis();

        localTimeEnabled = pref.getBoolean("checkboxPrefLocal",
                false);
        startTime = System.currentTimeMillis();

        Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = symbols.getDecimalSeparator();

        final boolean xGyro = pref.getBoolean("axisGX", true);
        final boolean yGyro = pref.getBoolean("axisGY", true);
        final boolean zGyro = pref.getBoolean("axisGZ", true);

        // Only the Y-only combination (and all axes off) matches none of the six checks below, so
        // those are the cases where this fragment stays; with the defaults (all true) it hands off
        // to GyroscopeFragment.
        if (xGyro && yGyro && zGyro) {
            GyroscopeFragment newFragment = new GyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (xGyro && yGyro && !zGyro) {
            XYGyroscopeFragment newFragment = new XYGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (xGyro && !yGyro && zGyro) {
            XZGyroscopeFragment newFragment = new XZGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!xGyro && yGyro && zGyro) {
            YZGyroscopeFragment newFragment = new YZGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (xGyro && !yGyro && !zGyro) {
            XGyroscopeFragment newFragment = new XGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!xGyro && !yGyro && zGyro) {
            ZGyroscopeFragment newFragment = new ZGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        renderer.W(true);

        final FloatingActionButton fab = rootView.findViewById(R.id.fab);
        final ImageButton play = rootView.findViewById(R.id.imageButton);
        final ImageButton restart = rootView.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Falls back to the field's current value (0 from the initializer) when no orientation is
        // stored.
        orientationSetting = prefs.getInt("orientation", orientationSetting);

        if (orientationSetting == 1) {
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

        // Each tap advances recordingState only when write permission is held, so the first tap (0
        // to 1) starts a recording and the second (1 to 2) saves it. Without permission the tap
        // only shows the request dialog and state does not change, so the user must tap again
        // after granting.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permission prompts exist only from Android M on; older versions grant
                // the permission at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestWritePermission();
                }

                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Creates the output folder on the first permitted tap; mkdir makes only this
                    // last directory level.
                    File f = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!f.exists()) {
                        f.mkdir();
                    }
                    recordingState++;
                }

                loadPreferences();

                // Path of the working file that every recording writes first; the save dialog
                // later renames it.
                final File file = new File(externalDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordingState == 1) {

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String currentDate;
                    currentDate = sdf.format(cal.getTime());
                    fileName = currentDate;

                    // Removes the space in the "yyyy-MM-dd HH.mm.ss" pattern's output, giving a
                    // default name of the form yyyy-MM-ddHH.mm.ss.
                    fileName = fileName.replaceAll("\\s+", "");

                    recordStartTime = System.currentTimeMillis();

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    try {
                        // FileWriter without the append flag truncates any earlier working file,
                        // so each recording starts with a fresh header row.
                        logWriter = new BufferedWriter(new FileWriter(externalDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + separator + "wx" + separator + "wy" + separator + "wz\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Rolling back to 0 lets the next tap try to start a recording again
                        // instead of reaching the save branch with no open writer.
                        recordingState = 0;
                        return;
                    }

//This is what the FAB looks like during recording:
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

//When the user presses (saves) the recording:
                if (recordingState == 2) {

                    try {
                        // Writes whatever samples are left since the last 100-sample flush, then
                        // closes the file so it can be renamed and shared.
                        String dataString = "";
                        for (String s : recordBuffer) {
                            dataString = dataString + s;
                        }
                        logWriter.append(dataString);
                        logWriter.flush();

                        logWriter.close();
                        recordBuffer.clear();
                        recordingState = 0;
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

                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Pre-fills the dialog with the date-based default name; append leaves the
                    // cursor at the end of the text.
                    String prefill = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(prefill);

                    alert.setView(input);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The name typed here is stored under "fileName" and becomes the base
                            // of the final .csv path.
                            fileName = input.getText().toString();

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            File newFile = new File(externalDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                            // If the rename fails, the share below uses the original file.
                            boolean success = file.renameTo(newFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newFile = file;
                                fileName = "accelerometer_log";
                            }

                            // FileProvider turns the file into a content URI, and
                            // FLAG_GRANT_READ_URI_PERMISSION below lets the chosen app read it.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);

                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, (recordBuffer.toString()));
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.share_file_using)));

                            // An empty click handler; tapping the Snackbar action still dismisses
                            // the indefinite message.
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), onClickListener).show();

//Hide the keyboard:
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });

                    alert.show();
                    input.requestFocus();

                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Forces the keyboard up so the name field can be typed into at once; the OK
                    // handler hides it again.
                    inputMethodManager.toggleSoftInput(
                            InputMethodManager.SHOW_FORCED, 0);

//Restore the FAB icon and reset the state:
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    recordBuffer.clear();
                    if (pauseState == 1) {
                        pausedOffset += (SystemClock.uptimeMillis() - resumeTime + pausedOffset) / 1000;
                    }
                    pauseState = 0;
                    play.setImageResource(R.drawable.pause);
                }
            }
        });

        // Toggles pause. The first tap stores the uptime; the second computes the pause length and
        // adds it to pausedOffset. Example: pausing for 5000 ms with pausedOffset 0 gives
        // recordedSeconds = 5000 / 1000 = 5 and pausedOffset = 5, which onProgressUpdate subtracts
        // from the chart's x values.
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pauseState++;

                if (pauseState == 1) {
                    play.setImageResource(R.drawable.play);
                    resumeTime = SystemClock.uptimeMillis();
                    // Samples are not buffered while pauseState is 1, so a paused recording simply
                    // skips that span in the CSV.
                    if (recordingState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_paused, Toast.LENGTH_SHORT).show();
                    }
                }

                if (pauseState == 2) {
                    play.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseTime = SystemClock.uptimeMillis();
                    recordedSeconds = (pauseTime - resumeTime) + pausedOffset;
                    // Long division truncates, so a 5999 ms pause counts as 5 seconds.
                    recordedSeconds = recordedSeconds / 1000;
                    resumeTime = 0;
                    pauseTime = 0;
                    pausedOffset = recordedSeconds + pausedOffset;
                    if (recordingState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_resumed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        restart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showGyroscopeFragment();
            }
        });

// Get the screen density in dpi:
        final float scale = getResources().getDisplayMetrics().densityDpi;

// Set the chart margins and text sizes for that density:
        switch ((int) scale) {
            case 640:
                renderer.a0(new int[]{20, 55, 75, 0});
                renderer.j1(55);
                renderer.U(55);
                renderer.Y(55);
                renderer.Z(55);
                break;

            case 480:
                renderer.a0(new int[]{20, 30, 30, 0});
                renderer.j1(40);
                renderer.U(40);
                renderer.Y(40);
                renderer.Z(40);
                break;

            case 320:
                renderer.a0(new int[]{20, 30, 25, 0});
                renderer.j1(30);
                renderer.U(30);
                renderer.Y(30);
                renderer.Z(30);
                break;

            case 240:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(21);
                renderer.U(21);
                renderer.Y(21);
                renderer.Z(21);
                break;

            case 160:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);
                break;

            case 120:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);
                break;

            // Densities not listed above, such as 420 or 560 dpi, take the same values as the 640
            // case.
            default:
                renderer.a0(new int[]{20, 55, 75, 0});
                renderer.j1(55);
                renderer.U(55);
                renderer.Y(55);
                renderer.Z(55);
                break;
        }

        renderer.X(true);
        renderer.T(getString(R.string.gyroscope));
        renderer.Q(true);
        renderer.S(Color.rgb(33, 33, 33));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.rads));
        renderer.c0(true);
        renderer.V(true);
        renderer.k1(Color.rgb(33, 33, 33));
        renderer.R(Color.WHITE);
        renderer.l1(true, true);
        renderer.C1(true, true);
        renderer.y1(Paint.Align.LEFT);

        String detectorName = getString(R.string.title_activity_accelerometer);

        String series = detectorName + (dataset.e() + 1);
        new org.achartengine.model.XYSeries(series);
        seriesRenderer.f(Color.rgb(76, 175, 80)); //Green
        renderer.a(seriesRenderer);

        ySeries = new org.achartengine.model.XYSeries("y"); //create series for y axis
        dataset.b(ySeries);

        new XYSeriesRenderer();

        return rootView;
    }

    /**
     * While recording, the listener stays registered so samples keep arriving and being buffered
     * after the fragment leaves the screen; the chart update task is still cancelled.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        if (recordingState != 1) {
            sensorManager.unregisterListener(this); //This deactivates the gyroscope
        }
        super.onPause();
    }

    /**
     * If a recording is still running, the samples buffered since the last flush are appended and
     * the file is closed, so it keeps its data even though no rename or share dialog appears.
     */
    @Override
    public void onDestroy() {
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String dataString = "";
                for (String s : recordBuffer) {
                    dataString = dataString + s;
                }
                logWriter.append(dataString);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordBuffer.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onResume() {
        super.onResume();
        // Removing any earlier registration first keeps repeated resumes from stacking listeners
        // before the registration at the end of this method.
        sensorManager.unregisterListener(this);

        // Only one Update loop should run; a cancelled task exits within one more 10 ms pass of
        // its loop.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        final boolean xGyro = pref.getBoolean("axisGX", true);
        final boolean yGyro = pref.getBoolean("axisGY", true);
        final boolean zGyro = pref.getBoolean("axisGZ", true);
        final boolean small = pref.getBoolean("linesmall", false);
        final boolean medium = pref.getBoolean("linemedium", false);
        final boolean large = pref.getBoolean("linelarge", false);
        offsetX = pref.getFloat("offsetxg", offsetX);
        offsetY = pref.getFloat("offsetyg", offsetY);
        offsetZ = pref.getFloat("offsetzg", offsetZ);

        final boolean screenOnEnabled = pref.getBoolean("screen_on", false);

        if (screenOnEnabled) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // 3 is the fallback; each line-size preference set below overrides it in turn, so if
        // several are set, the last one checked (large, 5) wins.
        seriesRenderer.u(3);
        if (small) {
            seriesRenderer.u(1);
        }
        if (medium) {
            seriesRenderer.u(3);
        }
        if (large) {
            seriesRenderer.u(5);
        }

        // The same axis-based handoff as in onCreateView, repeated so that preference changes made
        // on another screen take effect on return.
        if (xGyro && yGyro && zGyro) {
            GyroscopeFragment newFragment = new GyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (xGyro && yGyro && !zGyro) {
            XYGyroscopeFragment newFragment = new XYGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (xGyro && !yGyro && zGyro) {
            XZGyroscopeFragment newFragment = new XZGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!xGyro && yGyro && zGyro) {
            YZGyroscopeFragment newFragment = new YZGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (xGyro && !yGyro && !zGyro) {
            XGyroscopeFragment newFragment = new XGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!xGyro && !yGyro && zGyro) {
            ZGyroscopeFragment newFragment = new ZGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        localTimeEnabled = pref.getBoolean("checkboxPrefLocal",
                false);

        fastestMode = pref.getBoolean("fastest", false);
        gameMode = pref.getBoolean("game", false);
        uiMode = pref.getBoolean("ui", false);
        normalMode = pref.getBoolean("normal", false);

//Set up the chart
        if (chartView == null) {
            LinearLayout frame = getView().findViewById(R.id.chart);

            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, renderer);
            renderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Consumes the long press only when a series point lies under the touch;
                    // otherwise the event passes on.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });

            chartView.addZoomListener(new ZoomListener() {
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

            final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

            frame.addView(chartView, params);
        }

        // Each rate flag that is set registers the listener once more at that rate.
        if (fastestMode || normalMode || uiMode || gameMode) {

            if (fastestMode) {
                sensorManager.registerListener(this, sensorManager
                                .getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_FASTEST); // Register for sensor updates.
            }
            if (gameMode) {
                sensorManager.registerListener(this, sensorManager
                                .getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_GAME); // Register for sensor updates.
            }

            if (uiMode) {
                sensorManager.registerListener(this, sensorManager
                                .getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_UI); // Register for sensor updates.
            }

            if (normalMode) {
                sensorManager.registerListener(this, sensorManager
                                .getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_NORMAL); // Register for sensor updates.
            }

        } else {
            sensorManager.registerListener(this, sensorManager
                            .getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                    SensorManager.SENSOR_DELAY_FASTEST); // Register for sensor updates.

        }
    }

    /**
     * Runs for each gyroscope event: it corrects the three axes by their offsets, updates the text
     * views and, while recording and not paused, appends one CSV row to recordBuffer.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Seconds since onCreateView, e.g. 2500 ms later gives 2.5; this is the x value the plain
        // chart branch plots.
        elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000.0;

//This is the Decimal Format for the text boxes:
        DecimalFormat df;
        df = new DecimalFormat("0.00");

        // The maximum range is looked up and shown again on every event.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        final double rawMaxi = sensor.getMaximumRange();
        String maxi = df.format(rawMaxi);
        maxRangeView.setTextColor(Color.WHITE);
        maxRangeView.setText(getString(R.string.maximum_range) + maxi);

//Get the values for each axis:
        calibratedX = event.values[0];
        calibratedY = event.values[1];
        calibratedZ = event.values[2];
//Subtract any calibration for each axis:
        if (offsetX > 0) {
            calibratedX = calibratedX - offsetX;
        } else {
            calibratedX = calibratedX + Math.abs(offsetX);
        }

        if (offsetY > 0) {
            calibratedY = calibratedY - offsetY;
        } else {
            calibratedY = calibratedY + Math.abs(offsetY);
        }

        if (offsetZ > 0) {
            calibratedZ = calibratedZ - offsetZ;
        } else {
            calibratedZ = calibratedZ + Math.abs(offsetZ);
        }

        df.format(lastValue);
        String xText = df.format(calibratedX);
        String yText = df.format(calibratedY);
        String zText = df.format(calibratedZ);

        if (recordingState == 1 && pauseState == 0 && timeThreshold >= 0 && localTimeEnabled == false) { //Absolute Time unchecked (execute only if unchecked)
            // recordStartTime is a double, so this is floating division and keeps milliseconds,
            // e.g. 1234 ms gives 1.234.
            recordTime = (System.currentTimeMillis() - recordStartTime) / 1000;
            timeText = decimalFormat.format(recordTime);

//Concatenate the time values with x, y and z values:
            recordBuffer.add(timeText + separator);
            recordBuffer.add(xText + separator);
            recordBuffer.add(yText + separator);
            recordBuffer.add(zText + "\n");
            sampleCount++;             //Increment the count
        }

        // With local time enabled, the first column holds the clock time in HH:mm:ss:SSS form
        // instead of seconds since the recording started.
        if (recordingState == 1 && pauseState == 0 && timeThreshold >= 0 && localTimeEnabled == true) { //Absolute time written instead

            Date currentTime = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
            String dateString = (sdf.format(currentTime));

//Concatenate the time values with x, y and z values:
            recordBuffer.add(dateString + separator);
            recordBuffer.add(xText + separator);
            recordBuffer.add(yText + separator);
            recordBuffer.add(zText + "\n");
            sampleCount++;             //Increment the count
        }

//Once 100 samples are buffered, write them to file and reset the buffer.
        if (sampleCount == 100)
        {
            String dataString = "";
            for (String s : recordBuffer) {
                dataString = dataString + s;
            }
            try {
                logWriter.append(dataString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            recordBuffer.clear();
        }

        xValuesView.setText("x: " + xText + " ");
        yValuesView.setText("y: " + yText + " ");
        zValuesView.setText("z: " + zText + "       ");
    }

    /**
     * Shows a rationale dialog only when the permission is missing; its OK button asks the system
     * for write access with request code 1.
     */
    public void requestWritePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();

        }
    }

    /**
     * Drives the chart: a background loop wakes about every 10 ms, adjusts the visible x range and
     * calls publishProgress, and onProgressUpdate then adds a point and repaints on the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... values) {

            int i = 0;

            while (true) {
                try {

                    // cancel(true) interrupts this sleep; the catch below swallows the
                    // InterruptedException, and the isCancelled check on the next pass ends the
                    // loop.
                    Thread.sleep(10);
                    double min = renderer.s0();
                    double max = renderer.u0();
                    loopCount = loopCount + 1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // Runs only when at least one of the two values read from the renderer is not
                    // plus or minus Double.MAX_VALUE.
                    if ((min != Double.MAX_VALUE && min != -Double.MAX_VALUE) || (max != Double.MAX_VALUE && max != -Double.MAX_VALUE)) {
                        renderer.G0();
                        double maxX = dataset.d(0).l();
                        // Keeps the visible width equal to the width between those two values,
                        // ending at the newest x. Example: min 0, max 20 and maxX 35 give minX 15.
                        double minX = maxX - Math.abs(min - max);
                        if (pauseState == 1) {
                            renderer.l1(true, true);
                        } else {
                            renderer.l1(false, true);
                            renderer.o1(maxX);
                            renderer.q1(minX);
                        }
                    }
                    publishProgress(i++);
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

            // No point is added while paused, and the repaint below is also skipped.
            if (pauseState != 1) {

                if (movingAverageEnabled) {
//Create an array of 4 sample values:
                    yWindow[windowIndex] = calibratedY;
                    windowIndex++;
                    // Wraps the index so the four slots are reused in rotation.
                    if (windowIndex == 4) {
                        windowIndex = 0;
                    }
                }

                if (!movingAverageEnabled) {

                    ySeries.a(elapsedSeconds - (pausedOffset), calibratedY);
                }
                if (movingAverageEnabled) {
                    // yWindow[3] is 0 until the fourth slot is first filled, so the moving average
                    // starts only once all four slots hold values; e.g. 0.1, 0.2, 0.3 and 0.4 give
                    // 0.25.
                    if (yWindow[3] != 0) {
                        ySeries.a(loopCount - (recordedSeconds / 1000), (yWindow[0] + yWindow[1] + yWindow[2] + yWindow[3]) / 4);
                    }
                }
            }

            ySeries.l();
            double maxX = dataset.d(0).l();
            // Example: a newest x of 20 gives minX -1, which is below 3, so the range is set to -1
            // through 20; once maxX reaches 24 or more, this branch no longer runs.
            double minX = maxX - 21;

            if (minX < 3) {
                renderer.q1(minX);
                renderer.o1(maxX);
            }

            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }
}
