/*
 * Reads the device magnetometer, subtracts a saved offset from each axis, and shows Bx, By, Bz and
 * the field magnitude as text, while a background AsyncTask ticks every 100 ms to plot Bx, Bz and
 * the magnitude against a running time axis. onSensorChanged writes the shared fields xField,
 * yField, zField and totalField; Update advances timeSeconds and triggers onProgressUpdate on the
 * UI thread, which appends points shifted back by pausedMillis. The floating button cycles
 * recordState: the first tap opens a temporary CSV, rows are buffered per reading and flushed
 * every 100 rows, and the next tap closes the file, asks for a name, renames it and offers to
 * share it. A tone can sound while the magnitude stays at or above a preference threshold. Both
 * onCreateView and onResume swap this fragment for a sibling when the axis preferences describe a
 * different set of axes.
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
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
 * Registers itself as the sensor listener in onResume; onPause keeps that registration only while
 * a recording is running, and onDestroyView and returnToMagnetometer always unregister it.
 */
public class GXZMagnetometerFragment extends Fragment implements SensorEventListener {
    public XYSeriesRenderer totalSeriesRenderer = new XYSeriesRenderer();
    /**
     * Sampling-rate flags loaded from preferences; when all four are false, onResume registers the
     * sensor at the fastest rate.
     */
    private boolean uiMode;
    private boolean gameMode;
    private boolean normalMode;
    Sensor magnetometer;
    InputMethodManager inputMethodManager;
    /**
     * Set in onResume: true only when the alert preference holds non-empty text, which is then
     * parsed into alertThreshold.
     */
    boolean alertEnabled = false;
    /**
     * Passed to the tone player on every reading at or above the threshold, before any decision to
     * start playback.
     */
    int alertFrequency = 440;
    /**
     * True from the moment the tone is started for a crossing until a reading falls below the
     * threshold; it stops a second pump thread being started for the same crossing.
     */
    boolean alertActive = false;
    /**
     * Compared with the computed magnitude using >=, so a reading exactly equal to the threshold
     * already sounds the tone.
     */
    float alertThreshold = 200f;
    /**
     * Column separator for the CSV; loadPreferences switches it to ";" when the locale's decimal
     * separator is a comma, so a value such as 12,50 does not split into two columns.
     */
    String csvSeparator = ",";
    private String totalText;
    String alertValue, timeText;
    /**
     * Wall-clock milliseconds taken when recording starts; each row's time column is the seconds
     * elapsed since this value.
     */
    double recordStartMillis = 0;
    double recordSeconds = 0;
    /**
     * timeSeconds grows by 0.1 on each 100 ms tick of Update and is the raw x position of plotted
     * points; totalField is the magnitude of the offset-corrected vector from the latest reading.
     */
    double timeOffset, timeSeconds, totalField = 0;
    XYSeriesRenderer xSeriesRenderer = new XYSeriesRenderer();
    XYSeriesRenderer ySeriesRenderer = new XYSeriesRenderer();
    DecimalFormat preciseFormat = new DecimalFormat("0.000");
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
    char decimalSeparator;
    TextView xValueView;
    TextView yValueView;
    TextView zValueView;
    TextView gValueView;
    File storageDir = Environment.getExternalStorageDirectory();
    private AlertTone alarmPlayer;
    /**
     * Rows buffered since the last write to logWriter; onSensorChanged writes and resets when it
     * reaches 100.
     */
    private int pendingRowCount = 0;
    private String fileName = "";
    private org.achartengine.model.XYSeries bxSeries;
    private org.achartengine.model.XYSeries bzSeries;
    private org.achartengine.model.XYSeries btotalSeries;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    private GraphicalView chartView;
    private boolean fastestMode;
    DecimalFormat format = new DecimalFormat("0.00");
    /**
     * Pause bookkeeping in SystemClock.uptimeMillis units; pausedMillis accumulates every
     * completed pause and is subtracted from timeSeconds when points are plotted.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    long pausedSeconds = 0;
    long pausedMillis = 0;
    private float xField = 0f;
    private float yField = 0f;
    private float zField = 0f;
    private SensorManager sensorManager;
    /**
     * Pending CSV text, five strings per row (time, Bx, By, Bz and a total ending in a newline),
     * concatenated in order when written.
     */
    ArrayList<String> csvBuffer = new ArrayList<>();
    /**
     * 0 means live, 1 means paused; the pause button briefly raises it to 2 and immediately resets
     * it to 0.
     */
    public int pauseState = 0;
    /**
     * 1 forces landscape; any other stored value, including the default 0, forces portrait.
     */
    int orientationSetting = 0;
    boolean gaussUnits, useLocalTime;
    /**
     * 0 means idle, 1 means recording; 2 is reached only inside the button handler, which finishes
     * the file and sets it back to 0.
     */
    int recordState = 0;
    protected Update updateTask;
    private BufferedWriter logWriter;
    /**
     * Per-axis calibration offsets loaded in onResume; each is subtracted from the matching raw
     * reading.
     */
    float sampleValue, offsetX, offsetY, offsetZ;
    private String doubleValue = format.format(sampleValue);

    /**
     * Must run after onCreateView has set decimalSeparator, because the separator choice depends
     * on it; a separator that is neither ',' nor '.' leaves csvSeparator at its previous value.
     * The rate flags are re-read so they match the current preferences.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        if (decimalSeparator == ',') {
            csvSeparator = ";";
        }
        if (decimalSeparator == '.') {
            csvSeparator = ",";
        }
        useLocalTime = preferences.getBoolean("checkboxPrefLocal", false);
        fastestMode = preferences.getBoolean("fastest", false);
        gameMode = preferences.getBoolean("game", false);
        uiMode = preferences.getBoolean("ui", false);
        normalMode = preferences.getBoolean("normal", false);
    }

    /**
     * Only shows an explanation dialog when write permission is missing; the system request with
     * code 1 is made only after the user presses OK. The method returns at once without waiting,
     * so the caller's permission check that follows still sees the old state.
     */
    public void requestWritePermission() {
        int permissionCheck = getContext().checkCallingOrSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE );

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertDialogBuilder.setTitle(getString(R.string.permission_required));
            alertDialogBuilder.setMessage(R.string.write_file_permission);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });

            alertDialogBuilder.show();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must supply the bottom navigation bar, the four value text views, the buttons
        // and the chart container that onResume fills.
        final View rootView = inflater.inflate(R.layout.fragment_magnetometer, container, false);
        BottomNavigationView bottomNavigationView = rootView.findViewById(R.id.bottom_navigation);

        // Picking the digital or multi-chart item replaces this fragment; the graph item leaves
        // selectedFragment null because this fragment already is the graph view.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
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
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();

                            transaction.replace(R.id.content_frame, selectedFragment);

                            transaction.commit();
                        }

                        // Returning false tells BottomNavigationView not to mark the tapped item
                        // as selected.
                        return false;
                    }
                });

        // The tone player is created per view and released in onPause and onDestroyView.
        alarmPlayer = new AlertTone();
        alarmPlayer.setVolume(100);
        xValueView = rootView.findViewById(R.id.x_values);
        yValueView = rootView.findViewById(R.id.y_values);
        zValueView = rootView.findViewById(R.id.z_values);
        gValueView = rootView.findViewById(R.id.valueg);
        // The sensor manager is kept so that onResume can register the listener and several exit
        // paths can unregister it.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        magnetometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);


        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = preferences.getBoolean("checkboxPrefLocal", false);
        // Each axis flag defaults to true. Every listed combination is tested on its own, and the
        // conditions exclude each other, so at most one replacement is committed; total, X and Z
        // without Y has no branch, nor does the case with all four flags off, so in those two
        // cases this fragment stays.
        boolean axisTotal = preferences.getBoolean("axisMT", true);
        boolean axisX = preferences.getBoolean("axisMX", true);
        boolean axisY = preferences.getBoolean("axisMY", true);
        boolean axisZ = preferences.getBoolean("axisMZ", true);

        // Switch to the fragment that shows the selected axes
        if (axisTotal && axisX && axisY && axisZ) {
            // All four axes selected goes to the fragment that plots every axis.
            MagnetometerFragment fragment = new MagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }


        if (axisTotal && axisX && axisY && !axisZ) {
            GXYMagnetometerFragment fragment = new GXYMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (axisTotal && !axisX && axisY && axisZ) {
            GYZMagnetometerFragment fragment = new GYZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (axisTotal && axisX && !axisY && !axisZ) {
            GXMagnetometerFragment fragment = new GXMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        // A single axis without the total gets a fragment of its own.
        if (!axisTotal && axisX && !axisY && !axisZ) {
            XMagnetometerFragment fragment = new XMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && !axisX && axisY && !axisZ) {
            YMagnetometerFragment fragment = new YMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && !axisX && !axisY && axisZ) {
            ZMagnetometerFragment fragment = new ZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        // The three components without the magnitude go to the XYZ fragment.
        if (!axisTotal && axisX && axisY && axisZ) {
            XYZMagnetometerFragment fragment = new XYZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }


        if (!axisTotal && axisX && axisY && !axisZ) {
            XYMagnetometerFragment fragment = new XYMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && axisX && !axisY && axisZ) {
            XZMagnetometerFragment fragment = new XZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && !axisX && axisY && axisZ) {

            YZMagnetometerFragment fragment = new YZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (axisTotal && !axisX && axisY && !axisZ) {
            GYMagnetometerFragment fragment = new GYMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();


        }

        if (axisTotal && !axisX && !axisY && axisZ) {
            GZMagnetometerFragment fragment = new GZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        // Only the total selected goes to the magnitude-only fragment.
        if (axisTotal && !axisX && !axisY && !axisZ) {
            GMagnetometerFragment fragment = new GMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        magnetometer.getMaximumRange();
        chartRenderer.W(true);
        final FloatingActionButton fab = rootView.findViewById(R.id.fab);
        final ImageButton pauseButton = rootView.findViewById(R.id.imageButton);
        ImageButton restartButton = rootView.findViewById(R.id.restart_button);
        long startTime = SystemClock.uptimeMillis();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The stored orientation is read with the current field value as default, so a missing key
        // keeps 0 and gives portrait.
        orientationSetting = sharedPref.getInt("orientation", orientationSetting);
        if (orientationSetting == 1) {
            getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Locale.getDefault();
        // DecimalFormatSymbols built with no argument uses the default locale, the same one the
        // DecimalFormat fields use, so the CSV separator chosen later matches the numbers it
        // separates; a German locale, for example, yields ',' and therefore ';' as the column
        // separator.
        DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols();
        decimalSeparator = unusualSymbols.getDecimalSeparator();

        // Queued on the button's message loop, so the layout request runs after the view is
        // attached.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
                return;
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Android 6.0 and later, write access has to be granted at run time, so the
                // explanation dialog is offered first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestWritePermission();
                }


                int permissionCheck = getContext().checkCallingOrSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE );

                // recordState advances only when write access is already granted; otherwise a tap
                // changes nothing, and the user has to tap again after granting.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    File myDir = new File(Environment.getExternalStorageDirectory()+ "/PhysicsToolboxSuitePro/" );

                    if (!myDir.exists()) {
                        myDir.mkdir();
                    }

                    // First tap moves 0 to 1 (start); the next moves 1 to 2 (stop), and the stop
                    // branch resets it to 0.
                    recordState++;
                }
                // Re-read on every tap so the column separator is current before the header row is
                // written.
                loadPreferences();
                // Recording always goes to this fixed temporary name; only on stop is it renamed
                // to the name the user chooses.
                final File logFile = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (recordState == 1) {
                    // The suggested name comes from the pattern yyyy-MM-dd HH.mm.ss with all
                    // whitespace removed, so the date and time parts run together.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = df.format(c.getTime());
                    fileName = fileName.replaceAll("\\s+","");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartMillis = System.currentTimeMillis();

                    try {
                        // FileWriter without an append flag truncates any earlier temporary file;
                        // the header names five columns to match the five strings buffered per
                        // row.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log" + ".csv"));
                        logWriter.write("time" + csvSeparator + "Bx" + csvSeparator + "By" + csvSeparator + "Bz" + csvSeparator + "BT" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                if (recordState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        String lastWord = "";
                        // Joins every buffered string so that the last partial batch of fewer than
                        // 100 rows is written before the file is closed.
                        for (Iterator<String> iterator = csvBuffer.iterator(); iterator.hasNext(); ) {
                            lastWord = lastWord + iterator.next();
                        }

                        logWriter.append(lastWord);
                        logWriter.flush();
                        logWriter.close();
                        csvBuffer.clear();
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

                    // A fresh EditText is empty, so the text placed in it is just the timestamp
                    // name.
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    String text = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(text);

                    alert.setView(input);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The chosen name is saved under the "fileName" preference before the
                            // rename is attempted.
                            fileName = input.getText().toString();
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            File newFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // If the rename fails, for example because the target cannot be
                            // created, the temporary file is shared as it is and the name shown
                            // falls back to accelerometer_log.
                            boolean success = logFile.renameTo(newFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newFile = logFile;
                                fileName = "accelerometer_log";
                            }

                            // A FileProvider content URI is used so the receiving app can open the
                            // file through the read grant added to the intent.
                            final Uri fileUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, csvBuffer.toString());
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_file_using)));

                            // The action listener is empty, but giving the Snackbar an action is
                            // what shows the dismiss button, and tapping an action closes the
                            // Snackbar.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };
                            // LENGTH_INDEFINITE keeps the saved-path message visible until it is
                            // dismissed.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener).show();

                            // Closes the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });

                    alert.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard right away for the name field, without
                    // waiting for a tap.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // These resets run as soon as the dialog is shown, not when OK is pressed, so
                    // the button is ready for a new recording at once.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    csvBuffer.clear();
                    // Stopping while paused counts the time since the pause began, so later
                    // plotted times stay shifted by the full pause; pressing stop 2 s after
                    // pausing, for example, adds 2000 to pausedMillis.
                    if (pauseState == 1) {
                        pausedMillis += SystemClock.uptimeMillis() - pauseStartMillis;
                    }
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }

            }
        });


        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap increments pauseState: 0 to 1 pauses, and 1 to 2 resumes and is folded
                // straight back to 0.
                pauseState++;

                if (pauseState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    // Uptime milliseconds are used here and not wall-clock time, so the measured
                    // pause is not affected by clock changes.
                    pauseStartMillis = SystemClock.uptimeMillis();

                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused,
                                Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    // Accumulate the paused time so the graph's time axis skips it
                    pausedMillis += pauseEndMillis - pauseStartMillis;
                    // Example: pausing at uptime 10000 and resuming at 13500 adds 3500 ms, and a
                    // later point at timeSeconds 20.0 is then plotted at 16.5.
                    pausedSeconds = pausedMillis / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed,
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Restart leaves this axis-subset view and returns to the fragment that shows every axis.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToMagnetometer();
            }
        });

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Chart styling is chosen by density bucket. Low and medium share the smallest values. The
        // default case uses the high-density array with the extra-high sizes, so any density that
        // is not one of the listed buckets falls there first.
        switch (displayMetrics.densityDpi) {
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
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
        }

        // Densities between xxhdpi and xxxhdpi use the largest chart style
        if ((getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH) && (getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH)) {
            // For example, 560 dpi matches no case, takes the default values in the switch, and is
            // then overwritten here with the xxxhdpi values.
            chartRenderer.a0(new int[]{20, 65, 105, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        }

        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.magnetometer));
        chartRenderer.Q(true);
        // Dark grey (33, 33, 33) is paired with white further down for the chart colours.
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        // This field label is set again in onResume, where the gauss preference can replace it.
        chartRenderer.A1(getString(R.string.magnetic_field));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1( Paint.Align.LEFT);

        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);

        // Red, light blue and white are the colours of the three series renderers, in the same
        // order as the three series added below.
        xSeriesRenderer.f(Color.rgb(211, 47, 47));
        ySeriesRenderer.f(Color.rgb(79, 195, 247));
        totalSeriesRenderer.f(Color.WHITE);

        chartRenderer.a(xSeriesRenderer);
        chartRenderer.a(ySeriesRenderer);
        chartRenderer.a(totalSeriesRenderer);

        // Only Bx, Bz and the magnitude are plotted; By still appears in its text view and in the
        // CSV.
        bxSeries = new org.achartengine.model.XYSeries("Bx");
        bzSeries = new org.achartengine.model.XYSeries("Bz");
        btotalSeries = new org.achartengine.model.XYSeries("Btotal");

        // The dataset keeps the order Bx, Bz, Btotal; Update reads index 0, the Bx series, to
        // place the visible window.
        dataset.b(bxSeries);
        dataset.b(bzSeries);
        dataset.b(btotalSeries);

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        return rootView;
    }

    @Override
    public void onDetach() {
        // Update is created only in onResume, so this relies on onResume having run for this
        // instance.
        super.onDetach();
        // Cancel the async task
        updateTask.cancel(true);
    }

    /**
     * Accuracy changes are ignored; every reading is used as delivered.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Stops the ticking task and sensor updates before the replacement. An open recording is not
     * finished here; onDestroyView flushes and closes it when the replaced view is torn down.
     */
    private void returnToMagnetometer() {
        this.updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        MagnetometerFragment fragment = new MagnetometerFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.content_frame, fragment);

        transaction.commit();
    }

    @Override
    public void onPause() {
        // Stopping the task freezes the chart while the fragment is not visible; timeSeconds keeps
        // its value, so a resumed task continues from where it stopped.
        this.updateTask.cancel(true);
        alarmPlayer.release();
        // Cleared so that the next reading at or above the threshold starts the tone again.
        alertActive = false;
        // During a recording the listener stays registered, so rows keep being buffered and
        // flushed while the fragment is paused, though nothing is plotted.
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The listener is removed unconditionally here, unlike in onPause.
        sensorManager.unregisterListener(this);
        alarmPlayer.release();
        // A recording cut short by leaving the view writes its remaining rows and closes the file
        // under the temporary name; no rename dialog is shown.
        if (recordState == 1) {
            try {
                for (String cell : csvBuffer) {
                    logWriter.append(cell);
                }
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            csvBuffer.clear();
            // Both counters are reset so that a later recording starts with an empty batch.
            pendingRowCount = 0;
            recordState = 0;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any earlier task that has not finished is cancelled first, so only one loop advances
        // timeSeconds at a time.
        if (this.updateTask != null && this.updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.updateTask.cancel(true);

        }

        // A new AsyncTask is created on each resume, because an AsyncTask can be executed only
        // once.
        this.updateTask = new Update();
        this.updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = preferences.getBoolean("checkboxPrefLocal", false);

        fastestMode = preferences.getBoolean("fastest", false);
        gameMode = preferences.getBoolean("game", false);
        uiMode = preferences.getBoolean("ui", false);
        normalMode = preferences.getBoolean("normal", false);
        boolean axisTotal = preferences.getBoolean("axisMT", true);
        boolean axisX = preferences.getBoolean("axisMX", true);
        boolean axisY = preferences.getBoolean("axisMY", true);
        boolean axisZ = preferences.getBoolean("axisMZ", true);
        boolean lineSmall = preferences.getBoolean("linesmall", false);
        boolean lineMedium = preferences.getBoolean("linemedium", false);
        boolean lineLarge = preferences.getBoolean("linelarge", false);

        // Each offset falls back to its current field value, 0 on first use, when no calibration
        // is stored.
        offsetX = preferences.getFloat("offsetxmagnetometer", offsetX);
        offsetY = preferences.getFloat("offsetymagnetometer", offsetY);
        offsetZ = preferences.getFloat("offsetzmagnetometer", offsetZ);

        // The alert stays off when the preference is missing or empty; otherwise its text is
        // parsed into the threshold.
        alertValue = preferences.getString("alertValueMagnetometer", alertValue);
        gaussUnits = preferences.getBoolean("gauss", false);
        chartRenderer.A1(getString(R.string.magnetic_field));
        // Only the axis label changes for gauss; the plotted numbers are not rescaled in this
        // method.
        if (gaussUnits) {
            chartRenderer.A1(getString(R.string.magnetic_gauss));
        }

        if (alertValue != null && !alertValue.isEmpty()) {
            alertEnabled = true;
            alertThreshold = Float.parseFloat(alertValue);
        } else {
            alertEnabled = false;
        }
        // Keep-screen-on is applied to the host activity's window, so it also affects other
        // fragments until it is cleared.
        if (preferences.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // The base value is 3.0, and each enabled linesmall, linemedium or linelarge preference
        // overrides it in turn, so the larger one wins when several are on; linesmall and
        // linelarge together leave 5.0.
        xSeriesRenderer.u(3.0f);
        ySeriesRenderer.u(3.0f);
       totalSeriesRenderer.u(3.0f);

        if (lineSmall) {
            xSeriesRenderer.u(1.0f);
            ySeriesRenderer.u(1.0f);
            totalSeriesRenderer.u(1.0f);
        }

        if (lineMedium) {
            xSeriesRenderer.u(3.0f);
            ySeriesRenderer.u(3.0f);
            totalSeriesRenderer.u(3.0f);
        }

        if (lineLarge) {
            xSeriesRenderer.u(5.0f);
            ySeriesRenderer.u(5.0f);
            totalSeriesRenderer.u(5.0f);
        }

        // Switch to the fragment that shows the selected axes
        if (axisTotal && axisX && axisY && axisZ) {
            MagnetometerFragment fragment = new MagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (axisTotal && axisX && axisY && !axisZ) {
            GXYMagnetometerFragment fragment = new GXYMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (axisTotal && !axisX && axisY && axisZ) {
            GYZMagnetometerFragment fragment = new GYZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (axisTotal && axisX && !axisY && !axisZ) {
            GXMagnetometerFragment fragment = new GXMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && axisX && !axisY && !axisZ) {
            XMagnetometerFragment fragment = new XMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && !axisX && axisY && !axisZ) {
            YMagnetometerFragment fragment = new YMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && !axisX && !axisY && axisZ) {
            ZMagnetometerFragment fragment = new ZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && axisX && axisY && axisZ) {
            XYZMagnetometerFragment fragment = new XYZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && axisX && axisY && !axisZ) {
            XYMagnetometerFragment fragment = new XYMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && axisX && !axisY && axisZ) {
            XZMagnetometerFragment fragment = new XZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (!axisTotal && !axisX && axisY && axisZ) {

            YZMagnetometerFragment fragment = new YZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (axisTotal && !axisX && axisY && !axisZ) {
            GYMagnetometerFragment fragment = new GYMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (axisTotal && !axisX && !axisY && axisZ) {
            GZMagnetometerFragment fragment = new GZMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (axisTotal && !axisX && !axisY && !axisZ) {
            GMagnetometerFragment fragment = new GMagnetometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }


        // The chart view is built once per fragment instance, on the first resume, when getView()
        // is already available.
        if (chartView == null) {
            LinearLayout layout = getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset,
                    chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long click is consumed only when it lands on a plotted point; otherwise
                    // it is passed on.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            // Zoom and pan listeners are attached, but their handlers do no work of their own.
            chartView.addZoomListener(new ZoomListener() {
                        @Override
                        public void zoomApplied(ZoomEvent zoomEvent) {
                            zoomEvent.a();
                        }

                        @Override
                        public void zoomReset() {
                        }
                    },
                    true,
                    true);


            chartView.a(new PanListener() {
                @Override
                public void panApplied() {
                }

            });

            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // With no rate preference set, the fastest rate is used. If several flags are true,
        // registerListener is called once per enabled flag, in the order fastest, game, UI,
        // normal.
        if ((!fastestMode) && (!normalMode && (!uiMode) && (!gameMode))) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        } else {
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
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0..2] are the raw X, Y and Z field components; on Android they are in microtesla.
        xField = event.values[0];
        yField = event.values[1];
        zField = event.values[2];


        // Apply the calibration offset of each axis
        if (offsetX > 0) {
            // Both branches come down to xField - offsetX: with offsetX = -5 and a raw 20, the
            // else branch gives 20 + 5 = 25.
            xField = xField - offsetX;
        } else {
            xField = xField + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            yField = yField - offsetY;
        } else {
            yField = yField + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            zField = zField - offsetZ;
        } else {
            zField = zField + Math.abs(offsetZ);
        }
        // Euclidean magnitude of the corrected vector; for example (3, 4, 12) gives 13, shown as
        // "13.00". The same text is later reused for the CSV total column.
        totalField = Math.sqrt((xField*xField + yField*yField + zField*zField));
        totalText = format.format(totalField);
        gValueView.setText(" = " + totalText);

        if (alertEnabled) {
            // The frequency is re-sent on every qualifying reading, but playback and its pump
            // thread start only on the first reading of a crossing.
            if (totalField >= alertThreshold) {
                alarmPlayer.setFrequency(alertFrequency);
                if (!alertActive) {
                    alarmPlayer.play();
                    // The player is fed from its own thread for as long as it reports playing;
                    // pausing it on a later low reading lets that thread exit.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (alarmPlayer.isPlaying()) {
                                alarmPlayer.writeBuffer();
                            }
                        }
                    }).start();
                    alertActive = true;
                }
            } else {
                // Any reading below the threshold resets the crossing, so the next high reading
                // starts a new thread.
                alertActive = false;
                alarmPlayer.pause();

            }
        }
        String xText = format.format(xField);
        String yText = format.format(yField);
        String zText = format.format(zField);


        // Rows are buffered only while recording and not paused. The elapsed-seconds column uses
        // wall-clock time since the start and is not adjusted for pauses, so a pause shows as a
        // jump in time. A row with separator "," reads like 1.250,3.00,4.00,12.00,13.00.
        if ((recordState == 1) && (pauseState == 0) && (timeOffset >= 0) && (!useLocalTime)) {
            recordSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000.0;
            timeText = preciseFormat.format(recordSeconds);


            csvBuffer.add(timeText + csvSeparator);
            csvBuffer.add(xText + csvSeparator);
            csvBuffer.add(yText + csvSeparator);
            csvBuffer.add(zText + csvSeparator);
            csvBuffer.add(totalText + "\n");
            pendingRowCount++;
        }
        if ((recordState == 1) && (pauseState == 0) && (timeOffset >= 0) && (useLocalTime)) {
            // This local format shadows the sdf field and separates the milliseconds with a colon,
            // HH:mm:ss:SSS.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");


            String currentDateandTime = sdf.format(new Date());
            csvBuffer.add(currentDateandTime + csvSeparator);
            csvBuffer.add(xText + csvSeparator);
            csvBuffer.add(yText + csvSeparator);
            csvBuffer.add(zText + csvSeparator);
            csvBuffer.add(totalText + "\n");
            pendingRowCount++;
        }

        // Every 100 rows (500 buffered strings) the batch is joined and appended, keeping file
        // writes and buffer size bounded; the equality test works because the counter is reset to
        // 0 each time it reaches 100.
        if (pendingRowCount == 100) {
            String lastWord = "";
            for (Iterator<String> iterator = csvBuffer.iterator(); iterator.hasNext(); ) {
                lastWord = lastWord + iterator.next();
            }

            try {
                logWriter.append(lastWord);
            } catch (IOException e) {
                // A failed append is only printed, and that batch is still cleared, so those rows
                // are lost from the file.
                e.printStackTrace();
            }
            pendingRowCount = 0;
            csvBuffer.clear();
        }

        // The text views show the same two-decimal strings that go into the CSV.
        xValueView.setText("Bx: " + xText + " ");
        yValueView.setText("By: " + yText + " ");
        zValueView.setText("Bz: " + zText + "       ");
    }

    /**
     * Background tick loop; it sleeps rather than blocking on any data, so the chart advances in
     * time even when no new readings arrive.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            int progress = 0;

            while (true) {
                try {
                    // cancel(true) interrupts this sleep. The InterruptedException lands in the
                    // catch below, the loop goes on, and the isCancelled check on the next pass
                    // ends it.
                    Thread.sleep(100);
                    double xMin = chartRenderer.s0();
                    double xMax = chartRenderer.u0();
                    // The time axis counts 100 ms ticks, not sensor timestamps; after 60 s of
                    // ticks with 3.5 s paused, points are placed at 56.5.
                    timeSeconds += 0.1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // The window is adjusted only when xMin or xMax holds a real value rather than
                    // plus or minus Double.MAX_VALUE.
                    if (xMin != Double.MAX_VALUE && xMin != -Double.MAX_VALUE || xMax != Double.MAX_VALUE && xMax != -Double.MAX_VALUE) {
                        chartRenderer.G0();

                        double maxx = dataset.d(0).l();
                        // The window keeps its current width: with xMin 0, xMax 21 and a latest x
                        // of 30, minx is 30 - 21 = 9.
                        double minx = maxx - Math.abs(xMin - xMax);
                        // While paused, the window is not moved, so the user can inspect the
                        // frozen trace.
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);

                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxx);
                            chartRenderer.q1(minx);
                        }
                    }

                    // publishProgress hands control to onProgressUpdate on the UI thread, where
                    // the chart data is changed.
                    publishProgress(progress);

                    progress++;
                } catch (Exception ex) {
                    ex.printStackTrace();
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
            // Points are skipped while paused and while the magnitude is 0.2 or less, which
            // includes the 0 before the first sensor reading. Each point's x is shifted back by
            // all completed pauses.
            if ((pauseState != 1) && (totalField > 0.2)) {
                //update graph
                bxSeries.a(timeSeconds - pausedMillis / 1000.0, xField);
                bzSeries.a(timeSeconds - pausedMillis / 1000.0, zField);
                btotalSeries.a(timeSeconds - pausedMillis / 1000.0, totalField);

            }

            // A 21-second window is set only while minx stays below 3.0, that is, while the latest
            // x is under 24; for example, maxx 10 gives minx -11. After that, the background loop
            // moves the window.
            double maxx = dataset.d(0).l();
            double minx = maxx - 21;

            if (minx < 3.0) {
                chartRenderer.q1(minx);
                chartRenderer.o1(maxx);
            }
            // The chart is not redrawn while paused, so the trace stays frozen.
            if ((chartView != null) && (pauseState != 1)) {
                chartView.c();
            }
        }
    }
}
