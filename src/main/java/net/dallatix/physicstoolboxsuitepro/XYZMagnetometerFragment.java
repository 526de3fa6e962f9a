/*
 * Shows live three-axis magnetic field readings as text and as a scrolling chart, sounds a tone
 * above a threshold, and records CSV files. Each sensor event in onSensorChanged stores the latest
 * Bx, By, Bz and magnitude in fields, updates the labels, drives the tone and buffers CSV rows.
 * The Update task wakes about every 100 ms, and through onProgressUpdate on the UI thread it
 * appends those same fields to the three chart series. The floating button steps recordingState
 * from idle to recording to stopping, and the pause button toggles pauseState; both flags decide
 * what is plotted and written. onResume reads preferences, builds the chart once, starts the task
 * and registers the sensor, and it may hand the screen to another fragment depending on the axis
 * preferences. onPause cancels the task but keeps the listener while recording, and onDestroy
 * flushes any rows still buffered.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Implements SensorEventListener itself, so this instance is what registerListener and
 * unregisterListener receive, and onSensorChanged is where every sample enters.
 */
public class XYZMagnetometerFragment extends Fragment implements SensorEventListener {
    private BufferedWriter logWriter;
    /**
     * Latest raw components, written by onSensorChanged and read by onProgressUpdate, which plots
     * whatever values are current at each roughly 100 ms tick; events arriving between two ticks
     * are shown in the labels and CSV but never reach the chart.
     */
    private float lastX, lastY, lastZ;
    private SensorManager sensorManager;
    /**
     * Recomputed on every event from the three components; it is compared with alertThreshold for
     * the tone, and it must exceed 0.2 before onProgressUpdate adds a point.
     */
    double magnitude;
    private String magnitudeText;
    Sensor magnetometer;
    /**
     * Replaced by a new instance on each onResume and cancelled in onPause, onDetach and before
     * switching to MagnetometerFragment.
     */
    protected Update updateTask;
    float currentValue;
    TextView xValuesText, yValuesText, zValuesText, totalText;
    /**
     * Sensor rate flags read from preferences; onResume makes one registerListener call per true
     * flag, and uses the fastest rate when all four are false.
     */
    private boolean fastestMode, gameMode, uiMode, normalMode;
    String alertValue;
    /**
     * alertEnabled follows whether the alertValueMagnetometer preference is non-empty, and
     * alertPlaying stops onSensorChanged from starting a second tone and feeder thread while one
     * is already sounding.
     */
    boolean alertEnabled = false;
    int alertFrequency = 440;
    boolean alertPlaying = false;
    /**
     * Replaced in onResume by the parsed preference value whenever the alert is enabled.
     */
    float alertThreshold  = 200;
    private AlertTone alertTone;
    private GraphicalView chartView;
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYSeries xSeries;
    private XYSeries ySeries;
    private XYSeries zSeries;
    private String fileName = "";
    /**
     * 0 while running and 1 while paused; the pause button increments it and turns 2 straight back
     * into 0, so after a click it only ever rests at 0 or 1.
     */
    public int pauseState;
    /**
     * Filled from the default locale in onCreateView; loadPreferences turns it into the CSV field
     * separator.
     */
    char decimalSeparator;
    String separator = ",";
    double recordingReady;
    /**
     * Samples buffered in recordedLines since the last partial write; at 100 onSensorChanged
     * appends the buffer to logWriter and starts over.
     */
    private int sampleCount;
    boolean gaussUnits;
    /**
     * recordStartTime is wall-clock milliseconds at recording start and feeds the CSV time column;
     * elapsedTime is separate, grows by 0.1 per Update tick, and is used only as the chart's x
     * value.
     */
    double recordStartTime = 0;
    double elapsedTime;
    double elapsedSeconds = 0;
    String elapsedText;
    /**
     * One renderer per charted axis; onCreateView gives each an RGB value and adds them to
     * chartRenderer, and onResume passes them 3, 4 or 7 from the line-size preferences.
     */
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();


    @SuppressLint("SimpleDateFormat") final java.text.DateFormat logFileFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Three decimals for the elapsed-seconds column, e.g. 1.2345 s becomes 1.234 under the default
     * HALF_EVEN rounding; like valueFormat it uses the default locale, so comma-decimal locales
     * print 1,234.
     */
    DecimalFormat timeFormat = new DecimalFormat("0.000");

    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Holds five strings per sample, time then Bx, By, Bz and the magnitude, with only the last
     * ending in a newline, so one CSV row spans five entries; the list is joined and written at
     * 100 samples, on stop and in onDestroy.
     */
    ArrayList<String> recordedLines = new ArrayList<>();
    /**
     * Two decimals for labels and CSV values, e.g. 48.567 becomes 48.57.
     */
    DecimalFormat valueFormat = new DecimalFormat("0.00");
    /**
     * Pause bookkeeping in uptime milliseconds; totalPausedTime is subtracted from elapsedTime
     * when points are plotted.
     */
    long pauseStart = 0;
    long pauseEnd = 0;
    long pausedSeconds = 0;
    long totalPausedTime = 0;

    InputMethodManager imm;

    // Local time
    boolean useLocalTime;

    int orientationSetting;
    /**
     * 0 idle, 1 recording; the floating button increments it only when storage permission is
     * granted, and reaching 2 runs the stop branch, which sets it back to 0.
     */
    int recordingState = 0;

    public XYZMagnetometerFragment() {
        valueFormat.format(currentValue);
        new XYSeriesRenderer();
    }


    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_magnetometer, container, false);

        BottomNavigationView navigation = v.findViewById(R.id.bottom_navigation);

        // digital and multichart replace this fragment in content_frame; graph leaves
        // selectedFragment null, so nothing happens. Returning false means the tapped item is not
        // shown as selected.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment selectedFragment = null;
                switch (item.getItemId()) {
                    case R.id.digital:
                        selectedFragment = new DigitalMagnetometerFragment();
                        break;
                    case R.id.graph:
                        break;
                    case R.id.multichart:
                        selectedFragment = new MagnetometerFragmentMultipleGXYZ();
                        break;
                }
                if (selectedFragment != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, selectedFragment);
                    transaction.commit();
                }
                return false;
            }

        });

        //Setup Locale decimal separator symbol
        Locale currentLocale = Locale.getDefault();
        // The no-argument constructor reads the default locale, so the separator follows the
        // device language at the time the view is created.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

        //AlertTone
        alertTone = new AlertTone();
        alertTone.setVolume(100);

        // These labels are rewritten on every sensor event; totalText holds the magnitude and is
        // coloured cyan just below.
        xValuesText = v.findViewById(R.id.x_values);
        yValuesText = v.findViewById(R.id.y_values);
        zValuesText = v.findViewById(R.id.z_values);
        totalText = v.findViewById(R.id.valueg);
        TextView max = v.findViewById(R.id.max_range_textView);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        totalText.setTextColor(Color.CYAN);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Chooses the CSV time column: false writes seconds since recording began, true writes the
        // clock time of each sample.
        useLocalTime = getPrefs.getBoolean("checkboxPrefLocal", false);
        boolean axisT = getPrefs.getBoolean("axisMT", true);
        boolean axisX = getPrefs.getBoolean("axisMX", true);
        boolean axisY = getPrefs.getBoolean("axisMY", true);
        boolean axisZ = getPrefs.getBoolean("axisMZ", true);

        //adjust fragment if some axis are disabled
        if (axisT && axisX && axisY && axisZ) {
            // The fourteen checks cover every on/off mix of total, X, Y and Z except two: X, Y and
            // Z on with total off, and all four off. Only those two leave this fragment in place;
            // every other mix commits a replace with the matching fragment. The conditions are
            // mutually exclusive, so at most one transaction commits.
            MagnetometerFragment selectedFragment;
            selectedFragment = new MagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && axisX && axisY && !axisZ) {
            GXYMagnetometerFragment selectedFragment;
            selectedFragment = new GXYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && axisX && !axisY && axisZ) {
            GXZMagnetometerFragment selectedFragment;
            selectedFragment = new GXZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && !axisX && axisY && axisZ) {
            GYZMagnetometerFragment selectedFragment;
            selectedFragment = new GYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && axisX && !axisY && !axisZ) {
            GXMagnetometerFragment selectedFragment;
            selectedFragment = new GXMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && axisX && !axisY && !axisZ) {
            XMagnetometerFragment selectedFragment;
            selectedFragment = new XMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && !axisX && axisY && !axisZ) {
            YMagnetometerFragment selectedFragment;
            selectedFragment = new YMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && !axisX && !axisY && axisZ) {
            ZMagnetometerFragment selectedFragment;
            selectedFragment = new ZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && axisX && axisY && !axisZ) {
            XYMagnetometerFragment selectedFragment;
            selectedFragment = new XYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && axisX && !axisY && axisZ) {
            XZMagnetometerFragment selectedFragment;
            selectedFragment = new XZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && !axisX && axisY && axisZ) {
            YZMagnetometerFragment selectedFragment;
            selectedFragment = new YZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && !axisX && axisY && !axisZ) {
            GYMagnetometerFragment selectedFragment;
            selectedFragment = new GYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && !axisX && !axisY && axisZ) {
            GZMagnetometerFragment selectedFragment;
            selectedFragment = new GZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && !axisX && !axisY && !axisZ) {
            GMagnetometerFragment selectedFragment;
            selectedFragment = new GMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }


        magnetometer.getMaximumRange();

        chartRenderer.W(true);

        final FloatingActionButton fab = v.findViewById(R.id.fab);
        final ImageButton pauseButton = v.findViewById(R.id.imageButton);
        final ImageButton digitalButton = v.findViewById(R.id.restart_button);
        long milliseconds = SystemClock.uptimeMillis();


        SharedPreferences prefsTesla = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The current field value, 0 on a fresh instance, serves as the default; a stored 1
        // selects landscape and any other value portrait.
        orientationSetting = (prefsTesla.getInt("orientation", orientationSetting));

        if (orientationSetting == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation((ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        }

        // post queues the call on the button's message queue, so requestLayout runs once the view
        // is attached, after this method has returned the layout.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });


        // Each click starts or stops a recording, chosen by recordingState after the increment
        // below.
        fab.setOnClickListener(new View.OnClickListener() {

            // If the SDK version is 23 or higher runtime permission request of write storage necessary

            @Override
            public void onClick(View view) {

                // On API 23 and above this only shows an explanation dialog whose OK button sends
                // the request. The request is answered asynchronously, so the check below still
                // sees the old state; a click made before granting leaves recordingState
                // unchanged, and another click is needed once access is granted.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // mkdir creates only this one directory level under the external storage root;
                    // its result is not checked, and if the directory is still missing, opening
                    // the writer throws the IOException handled below.
                    File file = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    recordingState++;
                }
                // Refreshes the separator and mode flags before the header and rows are written,
                // so a locale change takes effect on the next recording.
                loadPreferences();
                // Storage
                final File logFile = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                // If not recording then start
                if (recordingState == 1) {
                    // Builds the default name from the pattern yyyy-MM-dd HH.mm.ss; replaceAll
                    // removes the space, leaving an 18-character name of the form
                    // yyyy-MM-ddHH.mm.ss, with dots in place of colons.
                    Calendar c = Calendar.getInstance();
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String strDate = sdf.format(c.getTime());
                    fileName = strDate;
                    fileName = fileName.replaceAll("\\s+", "");
                    @SuppressLint("ShowToast") Snackbar mySnackbar = Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT);
                    mySnackbar.show();
                    // Start Chronometer
                    recordStartTime = System.currentTimeMillis();
                    // Create the log file with a header row for the CSV file.
                    try {
                        // FileWriter without the append flag truncates any earlier
                        // accelerometer_log.csv. The header uses the current separator, e.g.
                        // time;Bx;By;Bz;BT in comma-decimal locales. If opening fails,
                        // recordingState returns to 0, the icon stays unchanged, and the next
                        // click tries a fresh start.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + separator+"Bx" + separator + "By" + separator + "Bz" + separator+"BT" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // If the device is recording
                if (recordingState == 2) {
                    // Writes the rows buffered since the last 100-sample write, then flushes and
                    // closes. If any of these throws, close is tried once more and the rename
                    // dialog still opens.
                    @SuppressLint("ShowToast") Snackbar mySnackbar = Snackbar.make(getView(),
                            R.string.data_recording_stopped, Snackbar.LENGTH_SHORT);
                    mySnackbar.show();
                    try {
                        // Concatenates the buffered entries of recordedLines and writes them to the CSV
                        StringBuilder sb = new StringBuilder();
                        for (String s : recordedLines) {
                            sb.append(s);
                        }
                        String finalString;
                        finalString = sb.toString();
                        logWriter.append(finalString);
                        logWriter.flush();
                        logWriter.close();
                        recordedLines.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    // On the end of recording the popup for the file name as well as sharing will appear
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    // The EditText is created in code with the application context and becomes the
                    // dialog's whole content view.
                    final EditText nameInput = new EditText(getActivity().getApplicationContext());
                    nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is empty, so defaultName is just the timestamp name held in
                    // fileName.
                    String defaultName = nameInput.getText().toString() + fileName;
                    nameInput.setText("");
                    nameInput.append(defaultName);
                    builder.setView(nameInput);

                    // Runs only when OK is pressed, after the code below this dialog has already
                    // reset recordingState and cleared recordedLines. It stores the typed name
                    // under fileName in the default preferences, renames the log, offers it for
                    // sharing and shows where it was saved.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @SuppressWarnings("StringConcatenationMissingWhitespace")
                        public void onClick(DialogInterface dialog, int which) {
                            // Get user entered file name
                            fileName = nameInput.getText().toString();
                            SharedPreferences.Editor editor = prefsTesla.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            // The typed text is used unchanged as the file name, so an empty entry
                            // gives a file named just .csv.
                            File newLogFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // Renames the fixed-name log to the typed name plus ".csv". After a
                            // failed rename the data stays in accelerometer_log.csv, which is
                            // shared instead and which the next recording truncates.
                            boolean success = logFile.renameTo(newLogFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newLogFile = logFile;
                                fileName = "accelerometer_log";
                            }
                            // Share the recorded CSV with your preferred app
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newLogFile);
                            // ACTION_SEND carries the content URI from FileProvider as
                            // EXTRA_STREAM, and FLAG_GRANT_READ_URI_PERMISSION lets the receiving
                            // app read that URI.
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, recordedLines.toString());
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.share_file_using)));
                            // Empty action: tapping dismiss still closes the snackbar, which would
                            // otherwise stay up indefinitely.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };
                            @SuppressLint("ShowToast") Snackbar savedSnackbar = Snackbar.make(getView(),
                                    getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv",
                                    Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener);
                            savedSnackbar.show();
                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                        }
                    });
                    // show returns at once; focus and a forced keyboard are requested so the name
                    // can be typed straight away.
                    builder.show();
                    nameInput.requestFocus();
                    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // These resets run as soon as the dialog appears, not after OK, so the button
                    // is back in its start state while the name dialog is still open.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    recordedLines.clear();
                    if (pauseState == 1) {
                        totalPausedTime += (SystemClock.uptimeMillis() - pauseStart + totalPausedTime) / 1000;
                    }
                    // Leaves the toggle in the running state, so the next recording starts
                    // unpaused.
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });


        // Each click alternates between paused and running. While paused, onSensorChanged writes
        // no rows and onProgressUpdate neither adds points nor repaints; the snackbars appear only
        // during a recording.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseState++;
                if (pauseState == 1) {
                    pauseButton.setImageResource(R.drawable.play);

                    // Uptime rather than wall-clock time, so changing the device clock during a
                    // pause does not alter the measured length.
                    pauseStart = SystemClock.uptimeMillis();
                    if (recordingState == 1) {
                        @SuppressLint("ShowToast") Snackbar mySnackbar = Snackbar.make(getView(),
                                R.string.recording_paused, Snackbar.LENGTH_LONG);
                        mySnackbar.show();
                    }

                }
                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEnd = SystemClock.uptimeMillis();
                    pausedSeconds = (pauseEnd - pauseStart) + totalPausedTime;
                    pausedSeconds = pausedSeconds / 1000;
                    pauseStart = 0;
                    pauseEnd = 0;
                    totalPausedTime = pausedSeconds + totalPausedTime;
                    if (recordingState == 1) {
                        @SuppressLint("ShowToast") Snackbar mySnackbar = Snackbar.make(getView(),
                                R.string.recording_resumed, Snackbar.LENGTH_LONG);
                        mySnackbar.show();
                    }

                }
            }
        });

        // Switches to MagnetometerFragment through showMagnetometerFragment, which first stops
        // this instance's task and listener.
        digitalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMagnetometerFragment();
            }
        });

        // Determine screen density
        int density= getResources().getDisplayMetrics().densityDpi;

        // Picks one value set for the four size calls per density bucket: 14 for low and medium,
        // 21 for high, 30 for xhigh, 33 for xxhigh and 55 for xxxhigh, with a matching int array
        // for a0. Densities without their own case fall to default, which uses 30, or 55 for
        // anything strictly between 480 and 640 dpi; e.g. 560 dpi gets 55 while 420 dpi keeps 30.
        switch(density)
        {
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

                chartRenderer.a0(new int[]{20, 35, 25, 0});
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

                chartRenderer.a0(new int[]{20, 35, 40, 0});
                chartRenderer.j1(33);
                chartRenderer.U(33);
                chartRenderer.Y(33);
                chartRenderer.Z(33);

                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                //density 640
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);

                break;

            default:
                //all other densities

                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);

                // Strictly between xxhigh (480) and xxxhigh (640); exactly 480 and 640 never reach
                // this branch because both have their own cases.
                if (getResources().getDisplayMetrics().densityDpi>480
                        && getResources().getDisplayMetrics().densityDpi <640)
                {
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                }

                break;

        }
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.magnetometer));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        // onResume repeats this A1 call and then swaps in magnetic_gauss when the gauss preference
        // is set.
        chartRenderer.A1(getString(R.string.magnetic_field));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        XYSeries series = new XYSeries(seriesTitle);

        // Red, green and light blue for x, y and z, given in the same order as the three renderers
        // and then the three series are added.
        xRenderer.f(Color.rgb(211, 47, 47));
        yRenderer.f(Color.rgb(76, 175, 80));
        zRenderer.f(Color.rgb(79, 195, 247));
        chartRenderer.a(xRenderer);
        chartRenderer.a(yRenderer);
        chartRenderer.a(zRenderer);
        // Only Bx, By and Bz are added to the dataset; the magnitude appears in totalText and in
        // the CSV but not on the chart.
        xSeries = new XYSeries("Bx");
        ySeries = new XYSeries("By");
        zSeries = new XYSeries("Bz");
        XYSeries tSeries = new XYSeries("Btotal");
        dataset.b(xSeries);
        dataset.b(ySeries);
        dataset.b(zSeries);

        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the chart loop when the fragment leaves its activity, in addition to the cancel in
        // onPause.
        updateTask.cancel(true);
    }

    @Override
    public void onDestroy() {
        // When destroyed mid-recording, stops sensor input first so no rows are added while the
        // buffer is written, then writes, flushes and closes. No rename dialog runs here, so the
        // data stays under the fixed accelerometer_log.csv name.
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                StringBuilder sb = new StringBuilder();
                for (String s : recordedLines) {
                    sb.append(s);
                }
                logWriter.append(sb.toString());
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordedLines.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Ends chart updates while hidden. The listener stays registered during a recording so
        // rows keep being collected; otherwise it is removed and sensor delivery stops.
        updateTask.cancel(true);
        alertTone.release();
        alertPlaying = false;
        if (recordingState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels any leftover task so that only the new loop keeps advancing elapsedTime once the
        // old one sees isCancelled.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        // Start AsyncTask (To update the chart)
        updateTask = new Update();
        // execute runs tasks one at a time on AsyncTask's shared serial executor, so this loop
        // begins only after any earlier task on that executor has finished.
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences prefsTesla = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Local Time
        useLocalTime = prefsTesla.getBoolean("checkboxPrefLocal", false);
        // Same four rate flags that loadPreferences reads; here they pick the registerListener
        // calls at the end of this method.
        fastestMode = prefsTesla.getBoolean("fastest", false);
        gameMode = prefsTesla.getBoolean("game", false);
        uiMode = prefsTesla.getBoolean("ui", false);
        normalMode = prefsTesla.getBoolean("normal", false);

        boolean axisT = prefsTesla.getBoolean("axisMT", true);
        boolean axisX = prefsTesla.getBoolean("axisMX", true);
        boolean axisY = prefsTesla.getBoolean("axisMY", true);
        boolean axisZ = prefsTesla.getBoolean("axisMZ", true);

        //Set linestyle
        boolean smallLine = prefsTesla.getBoolean("linesmall", false);
        boolean mediumLine = prefsTesla.getBoolean("linemedium", false);
        boolean largeLine = prefsTesla.getBoolean("linelarge", false);

        //Screen on
        boolean screenMode = prefsTesla.getBoolean("screen_on", false);
        //Alert value and Gauss Units
        alertValue = prefsTesla.getString("alertValueMagnetometer", alertValue);
        // Only the chart's axis title depends on this flag; values are still shown and written
        // exactly as the sensor event delivers them.
        gaussUnits = prefsTesla.getBoolean("gauss", false);

        chartRenderer.A1(getString(R.string.magnetic_field));
        if (gaussUnits) {
            chartRenderer.A1(getString(R.string.magnetic_gauss));
        }

        //AlertTone
        if (alertValue == null || alertValue.isEmpty()) {
            alertEnabled = false;
        }
        else {
            alertEnabled = true;
            // The preference string must parse as a float, or Float.parseFloat throws
            // NumberFormatException. Example: "60" gives 60.0, so any magnitude of 60 or more
            // sounds the tone.
            alertThreshold = Float.parseFloat(alertValue);
        }

        // keep screen on setting
        if ((screenMode)) {
            // Keeps the display awake while this fragment is resumed; when the preference is off
            // the flag is cleared, so it does not carry over from an earlier setting.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Starts from 4; each true line-size flag then overrides it in the order small 3, medium
        // 4, large 7, so when several are set the later one wins, e.g. small and large together
        // give 7.
        xRenderer.u(4);
        yRenderer.u(4);
        zRenderer.u(4);

        if (smallLine) {
            xRenderer.u(3);
            yRenderer.u(3);
            zRenderer.u(3);
        }
        if (mediumLine) {
            xRenderer.u(4);
            yRenderer.u(4);
            zRenderer.u(4);
        }
        if (largeLine) {
            xRenderer.u(7);
            yRenderer.u(7);
            zRenderer.u(7);
        }

        //adjust fragment if some axis are disabled
        if (axisT && axisX && axisY && axisZ) {
            // Repeats the axis check from onCreateView, so an axis preference changed while this
            // fragment was paused takes effect on return.
            MagnetometerFragment selectedFragment;
            selectedFragment = new MagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && axisX && axisY && !axisZ) {
            GXYMagnetometerFragment selectedFragment;
            selectedFragment = new GXYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && axisX && !axisY && axisZ) {
            GXZMagnetometerFragment selectedFragment;
            selectedFragment = new GXZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && !axisX && axisY && axisZ) {
            GYZMagnetometerFragment selectedFragment;
            selectedFragment = new GYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && axisX && !axisY && !axisZ) {
            GXMagnetometerFragment selectedFragment;
            selectedFragment = new GXMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && axisX && !axisY && !axisZ) {
            XMagnetometerFragment selectedFragment;
            selectedFragment = new XMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && !axisX && axisY && !axisZ) {
            YMagnetometerFragment selectedFragment;
            selectedFragment = new YMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && !axisX && !axisY && axisZ) {
            ZMagnetometerFragment selectedFragment;
            selectedFragment = new ZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && axisX && axisY && !axisZ) {
            XYMagnetometerFragment selectedFragment;
            selectedFragment = new XYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && axisX && !axisY && axisZ) {
            XZMagnetometerFragment selectedFragment;
            selectedFragment = new XZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (!axisT && !axisX && axisY && axisZ) {
            YZMagnetometerFragment selectedFragment;
            selectedFragment = new YZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && !axisX && axisY && !axisZ) {
            GYMagnetometerFragment selectedFragment;
            selectedFragment = new GYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && !axisX && !axisY && axisZ) {
            GZMagnetometerFragment selectedFragment;
            selectedFragment = new GZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }
        if (axisT && !axisX && !axisY && !axisZ) {
            GMagnetometerFragment selectedFragment;
            selectedFragment = new GMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedFragment);
            transaction.commit();
        }




        //   Setup the chart if necessary
        if (chartView == null) {
            // Built here rather than in onCreateView because getView() returns the inflated layout
            // only after onCreateView has returned; the null check keeps a single chart view for
            // this instance across pause and resume.
            View v = getView();
            LinearLayout layout = v.findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Consumes a long press only when a series point is under the touch; otherwise
                    // the event continues to other handlers.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent zoomEvent) {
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
            // Fills the chart container in both directions; addView runs only once, inside the
            // null check.
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }


        // With no rate preference set, samples arrive at the fastest rate.
        if (!fastestMode && !normalMode && !uiMode && !gameMode) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            // Each true flag issues its own registerListener call with the same listener and
            // sensor.
            if (fastestMode)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_FASTEST);
            if (gameMode)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_GAME);
            if (uiMode)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_UI);
            if (normalMode)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_NORMAL);
        }
    }


    /**
     * Called on every start or stop click so the separator and mode flags are current when rows
     * are written. A decimal mark other than ',' or '.' leaves separator at its previous value,
     * which starts as ','.
     */
    private void loadPreferences() {
        SharedPreferences prefsTesla = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Decimal points and separator depending on Locale in the decimal system (comma or point)
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTime = prefsTesla.getBoolean("checkboxPrefLocal", false);
        fastestMode = prefsTesla.getBoolean("fastest", false);
        gameMode = prefsTesla.getBoolean("game", false);
        uiMode = prefsTesla.getBoolean("ui", false);
        normalMode = prefsTesla.getBoolean("normal", false);
    }


    /**
     * Cancels the task and unregisters before the replace, so this instance stops drawing and
     * receiving samples even before its own onPause runs.
     */
    private void showMagnetometerFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        MagnetometerFragment selectedFragment;
        selectedFragment = new MagnetometerFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, selectedFragment);
        transaction.commit();
    }

    /**
     * Shows the explanation only while the permission is missing; OK sends the system request with
     * request code 1. ActivityCompat.requestPermissions reports the answer to the activity's
     * onRequestPermissionsResult.
     */
    public void requestStoragePermission() {
        // If the device has not accepted the storage permission request previously
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            alert.setTitle(getString(R.string.permission_required));
            alert.setMessage(R.string.write_file_permission);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Creates the request for the storage permission
                    ActivityCompat.requestPermissions(getActivity(), new
                            String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            alert.show();
        }
    }

    /**
     * Accuracy reports are ignored; every reading is used whatever its accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // For TYPE_MAGNETIC_FIELD, values[0..2] are the field along the device's x, y and z axes
        // in microtesla.
        lastX = event.values[0];
        lastY = event.values[1];
        lastZ = event.values[2];

        // Worked example: components 30, 0 and 40 give sqrt(900 + 0 + 1600) = 50, shown as " =
        // 50.00". The squares are summed in float and widened to double only for sqrt.
        magnitude = Math.sqrt(lastX * lastX + lastY * lastY + lastZ * lastZ);
        magnitudeText = valueFormat.format(magnitude);

        totalText.setText(" = " + magnitudeText);

        //AlertTone
        if (alertEnabled) {
            // The tone starts on the first event at or above the threshold and keeps playing
            // through later ones, because alertPlaying blocks another play and feeder thread. The
            // feeder thread calls writeBuffer in a loop for as long as isPlaying reports true.
            if (magnitude >= alertThreshold) {
                alertTone.setFrequency(alertFrequency);
                if (!alertPlaying) {
                    alertTone.play();
                    new Thread(new Runnable() {
                        public void run() {
                            while (alertTone.isPlaying()) {
                                alertTone.writeBuffer();
                            }
                        }
                    }).start();
                    alertPlaying = true;
                }
            }
            else {
                // Any event below the threshold pauses the tone and clears alertPlaying, so the
                // next crossing starts a new play and a new feeder thread.
                alertPlaying = false;
                alertTone.pause();
            }
        }

        // Write to the file each time a sensor value updates and the pauseState is 0 (play) and the recordingState is 1 (recording)
        final String lastXText = valueFormat.format(lastX);
        // Formatted once and reused for both CSV variants and the labels, so file and screen show
        // the same rounded text.
        final String lastYText = valueFormat.format(lastY);
        final String lastZText = valueFormat.format(lastZ);


        // Elapsed-time row: seconds since recordStartTime by the wall clock, three decimals.
        // Pausing only suppresses rows and does not shift this column, so a 5 s pause shows as a 5
        // s jump between neighbouring rows. Example with ',' as separator:
        // 1.234,12.00,-3.50,40.10,42.00, since sqrt(144 + 12.25 + 1608.01) ≈ 42.003.
        if (recordingState == 1 && pauseState == 0 && recordingReady >= 0 && useLocalTime == false) {
            elapsedSeconds = ((System.currentTimeMillis() - recordStartTime) / 1000.0);
            elapsedText = timeFormat.format(elapsedSeconds);
            String line = elapsedText + separator;
            recordedLines.add(line);
            line = lastXText + separator;
            recordedLines.add(line);
            line = lastYText + separator;
            recordedLines.add(line);
            line = lastZText + separator;
            recordedLines.add(line);
            line = magnitudeText + "\n";
            recordedLines.add(line);
            sampleCount++;
        }

        // Written file with local time strings >> "HH:mm:ss:SSS" <<
        if (recordingState == 1 && pauseState == 0 && recordingReady >= 0 && useLocalTime == true) {
            // Local-time row: the first column is the clock time with colons between all four
            // parts, pattern HH:mm:ss:SSS, in place of elapsed seconds; the other four fields
            // match the elapsed-time row.
            @SuppressLint("SimpleDateFormat") java.text.DateFormat logFileFormat = new SimpleDateFormat("HH:mm:ss:SSS");
            String date = logFileFormat.format(new Date());
            String line = date + separator;
            recordedLines.add(line);
            line = lastXText + separator;
            recordedLines.add(line);
            line = lastYText + separator;
            recordedLines.add(line);
            line = lastZText + separator;
            recordedLines.add(line);
            line = magnitudeText + "\n";
            recordedLines.add(line);
            sampleCount++;
        }

        // Every 100 samples, that is 500 strings, the buffer is joined and appended;
        // BufferedWriter may still hold the text in memory until the flush on stop. If append
        // throws, only a stack trace is printed and those rows are lost, because the list is
        // cleared regardless.
        if (sampleCount == 100) {
            StringBuilder sb = new StringBuilder();
            for (String s : recordedLines) {
                sb.append(s);
            }
            String finalString = sb.toString();
            try {
                logWriter.append(finalString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            recordedLines.clear();
        }

        // Labels update on every event, paused or not; only file rows and chart points depend on
        // pauseState.
        xValuesText.setText("Bx: " + lastXText + " ");
        yValuesText.setText("By: " + lastYText + " ");
        zValuesText.setText("Bz: " + lastZText + "       ");

    }

    /**
     * The background loop only sleeps and computes; each publishProgress call makes AsyncTask run
     * onProgressUpdate on the UI thread, where the series change and the view is repainted.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {

            int counter = 0;

            do {
                try {
                    // Ticks about every 100 ms. elapsedTime grows by exactly 0.1 per tick, so the
                    // chart's x axis counts ticks rather than measured time and falls behind real
                    // time when a pass runs late.
                    Thread.sleep(100);

                    double min = chartRenderer.s0();
                    double max = chartRenderer.u0();


                    elapsedTime = elapsedTime + 0.1;

                    // cancel(true) interrupts the sleep; the InterruptedException is caught below,
                    // the loop sleeps once more, and it then breaks here.
                    if (isCancelled()) break;

                    //shift the viewing window
                    if (min != Double.MAX_VALUE && min != -Double.MAX_VALUE
                            || max != Double.MAX_VALUE && max != -Double.MAX_VALUE) {

                        // && binds tighter than ||, so this block runs when either min or max is
                        // anything other than ±Double.MAX_VALUE. diff keeps the span |min - max|
                        // ending at maxX, e.g. maxX 40, min 25 and max 35 give diff 30. While
                        // paused, l1 gets (true, true); while running it gets (false, true), and
                        // o1 and q1 receive maxX and diff.
                        chartRenderer.G0();
                        double maxX = dataset.d(1).l();
                        double diff = maxX - Math.abs(min - max);

                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxX);
                            chartRenderer.q1(diff);
                        }

                    }

                    publishProgress(counter);
                    counter++;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (true);
            return "COMPLETE!";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Points are added only while running and only when magnitude exceeds 0.2, so the
            // initial zero magnitude before the first sensor event adds nothing. The x value is
            // elapsedTime minus totalPausedTime.
            if (pauseState != 1) {
                if (magnitude > 0.2) {

                    xSeries.add(elapsedTime - totalPausedTime, lastX);
                    ySeries.add(elapsedTime - totalPausedTime, lastY);
                    zSeries.add(elapsedTime - totalPausedTime, lastZ);

                }
            }
            double size = ySeries.l();
            // diff is maxX minus 21, so q1 and o1 are called only while maxX is below 24; e.g.
            // maxX 10 gives diff -11.
            double maxX = dataset.d(1).l();
            double diff = maxX - 21;
            if (diff < 3) {
                chartRenderer.q1(diff);
                chartRenderer.o1(maxX);
            }
            if (chartView != null) {
                if (pauseState != 1) {
                    // No repaint while paused, so the last frame drawn stays on screen until
                    // running resumes.
                    chartView.c();
                }
            }
        }
    }
}
