/*
 * Shows a live magnetometer reading as text and as a scrolling chart of Bx and By, and can record
 * the readings to a CSV file. onSensorChanged takes each field vector, subtracts the stored
 * offsets, computes the magnitude, updates the text views, drives the optional alert tone and,
 * while recording, buffers CSV rows that are written out every 100 samples. A background Update
 * task advances a 0.1 s clock and publishes progress, and on the UI thread that progress adds x
 * and y points to the chart series and keeps the axis window moving. The floating button starts
 * and stops a recording; stopping flushes the file, asks for a name, renames the file and offers
 * to share it. The play/pause button freezes plotting and logging. The fields recordingState,
 * playState, the corrected values, magnitude and elapsedSeconds are shared by the sensor callback,
 * the background loop and the button handlers, and on create and on resume the axis preferences
 * can replace this fragment with a different view.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.app.Activity;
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
import java.util.ListIterator;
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
 * The fragment is itself the sensor listener: onResume registers it, and onPause, onDestroy and
 * switchToMagnetometer unregister it, so every reading arrives through onSensorChanged below.
 */
public class XYMagnetometerFragment extends Fragment implements SensorEventListener {
    private SensorManager sensorManager;
    private BufferedWriter logWriter;
    /**
     * Sample-rate flags read from the "ui", "game", "fastest" and "normal" preferences. onResume
     * makes one registerListener call for each flag that is true, or a single call at the fastest
     * rate when none is true.
     */
    private boolean uiEnabled;
    private boolean gameEnabled;
    private boolean fastestEnabled;
    private boolean normalEnabled;

    /**
     * Kept so the name dialog can force the soft keyboard open after it is shown.
     */
    InputMethodManager inputMethodManager ;
    Sensor magnetometerSensor;
    /**
     * Magnitude of the last offset-corrected vector. onSensorChanged writes it and
     * onProgressUpdate reads it, and a chart point is added only while it is above 0.2.
     */
    double magnitude;
    /**
     * Column separator for the CSV. loadPreferences sets it to ";" when the locale's decimal
     * separator is a comma, so a row such as "1,25;3,40" still splits into the right columns, and
     * to "," when the decimal separator is a point.
     */
    String fieldSeparator = ",";
    /**
     * Taken from the default locale's number symbols in onCreateView, and used only to pick
     * fieldSeparator.
     */
    char decimalSeparator;
    /**
     * When true, the time column holds wall-clock time; when false, it holds seconds since the
     * recording started.
     */
    boolean localTimeStamps;

    String formattedTime;

    /**
     * Wall-clock format with a colon before the milliseconds, so a quarter second after 14:03:07
     * is written as 14:03:07:250.
     */
    SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
    /**
     * Elapsed recording time to three decimals; for example, 2.5 s becomes "2.500".
     */
    DecimalFormat timeFormat = new DecimalFormat("0.000");
    /**
     * Only changes the label string chosen in onResume. onSensorChanged never reads it, so the
     * plotted and logged numbers are the same whichever unit is selected.
     */
    boolean gaussEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View v =  inflater.inflate(R.layout.fragment_magnetometer, container, false);
        BottomNavigationView bottomNavigationView = (BottomNavigationView) v.findViewById(R.id.bottom_navigation);
        // Only the digital and multichart items replace the content frame; any other item id
        // leaves this fragment in place. Returning false tells the navigation view not to mark the
        // tapped item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.digital:
                                selectedFragment = new DigitalMagnetometerFragment();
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
        Locale deviceLocale = Locale.getDefault();
        // The no-argument constructor uses the default locale, so the separator matches what
        // valueFormat produces when it formats the sensor values.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

        // The tone player is created once per view. onPause releases it, and onSensorChanged
        // drives it when an alert threshold is set.
        tonePlayer = new AlertTone();
        tonePlayer.setVolume(100);

        xValueView = (TextView) v.findViewById(R.id.x_values);
        yValueView = (TextView) v.findViewById(R.id.y_values);
        zValueView = (TextView) v.findViewById(R.id.z_values);
        magnitudeView = (TextView) v.findViewById(R.id.valueg);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        magnitudeView.setTextColor(Color.CYAN);

        // The magnetic field sensor is kept in a field; onResume looks up the same sensor type
        // again when it registers the listener.
        magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localTimeStamps = prefs.getBoolean("checkboxPrefLocal", false);

        // The four axis toggles default to true. Exactly one of the mutually exclusive checks
        // below matches each combination, so at most one replacement is committed.
        boolean axisMT = prefs.getBoolean("axisMT", true);
        boolean axisMX = prefs.getBoolean("axisMX", true);
        boolean axisMY = prefs.getBoolean("axisMY", true);
        boolean axisMZ = prefs.getBoolean("axisMZ", true);

        // Fourteen of the sixteen flag combinations hand the content frame to another fragment.
        // Only x and y on with total and z off, or all four off, match no check, and in those two
        // cases this fragment stays and builds its own chart.
        if (axisMT && axisMX && axisMY && axisMZ) {
            MagnetometerFragment selectedMagFragment = new MagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedMagFragment);
            transaction.commit();
        }
        if (axisMT && axisMX && axisMY && !axisMZ) {
            GXYMagnetometerFragment gxyMagFrag = new GXYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxyMagFrag);
            transaction.commit();
        }
        if (axisMT && axisMX && !axisMY && axisMZ) {
            GXZMagnetometerFragment gxzMagFrag = new GXZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxzMagFrag);
            transaction.commit();
        }
        if (axisMT && !axisMX && axisMY && axisMZ) {
            GYZMagnetometerFragment gyzMagFrag = new GYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gyzMagFrag);
            transaction.commit();
        }
        if (axisMT && axisMX && !axisMY && !axisMZ) {
            GXMagnetometerFragment gxMagFrag = new GXMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxMagFrag);
            transaction.commit();
        }
        if (!axisMT && axisMX && !axisMY && !axisMZ) {
            XMagnetometerFragment xMagFrag = new XMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xMagFrag);
            transaction.commit();
        }
        if (!axisMT && !axisMX && axisMY && !axisMZ) {
            YMagnetometerFragment yMagFrag = new YMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yMagFrag);
            transaction.commit();
        }
        if (!axisMT && !axisMX && !axisMY && axisMZ) {
            ZMagnetometerFragment zMagFrag = new ZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, zMagFrag);
            transaction.commit();
        }
        if (!axisMT && axisMX && axisMY && axisMZ) {
            XYZMagnetometerFragment xyzMagFrag = new XYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xyzMagFrag);
            transaction.commit();
        }
        if (!axisMT && axisMX && !axisMY && axisMZ) {
            XZMagnetometerFragment xzMagFrag = new XZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xzMagFrag);
            transaction.commit();
        }
        if (!axisMT && !axisMX && axisMY && axisMZ) {
            YZMagnetometerFragment yzMagFrag = new YZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yzMagFrag);
            transaction.commit();
        }
        if (axisMT && !axisMX && axisMY && !axisMZ) {
            GYMagnetometerFragment gyMagFrag = new GYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gyMagFrag);
            transaction.commit();
        }
        if (axisMT && !axisMX && !axisMY && axisMZ) {
            GZMagnetometerFragment gzMagFrag = new GZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gzMagFrag);
            transaction.commit();
        }
        if (axisMT && !axisMX && !axisMY && !axisMZ) {
            GMagnetometerFragment gMagFrag = new GMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gMagFrag);
            transaction.commit();
        }

        magnetometerSensor.getMaximumRange();
        chartRenderer.W(true);

        //add button
        final FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        final ImageButton play_pause_button = (ImageButton) v.findViewById(R.id.imageButton);
        final ImageButton exit_button = (ImageButton) v.findViewById(R.id.restart_button);

        final long startTime = SystemClock.uptimeMillis();

        // The orientation preference falls back to the field's current value, which is 0 on first
        // use. A value of 1 locks landscape and any other value locks portrait.
        SharedPreferences PREFS =  PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        orientationSetting = PREFS.getInt("orientation", orientationSetting);
        if (orientationSetting == 1){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // The layout request is posted to the button's queue, so it runs on the UI thread after
        // the current pass rather than inside onCreateView.
        fab.post(new Runnable() {
            public void run() {
                fab.requestLayout();
            }
        });

        // recordingState steps from 0 to 1 (start) and from 1 to 2 (stop), and it advances only
        // when write permission is already held. The permission dialog is asynchronous, so a click
        // made while permission is missing shows the dialog but neither starts nor stops a
        // recording.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    // mkdir creates only the last directory level, which is enough because the
                    // parent is the external storage root.
                    File folderCheck = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    boolean folderExists = folderCheck.exists();
                    if(!folderExists){
                        folderCheck.mkdir();
                    }
                    recordingState = recordingState+1;
                }

                // Refreshed before the header is written, so the header and every row of a
                // recording use the same separator.
                loadPreferences();

                // The same fixed path is used for writing and as the source of the rename when the
                // recording stops.
                final File file = new File(externalStorageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                //StartRecording
                if(recordingState == 1) {

                    //Format the timestamp
                    Calendar c = Calendar.getInstance();
                    // The default name is the start time with the space removed, giving the form
                    // yyyy-MM-ddHH.mm.ss. It is kept in fileName until the stop dialog offers it
                    // for editing.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String timeString = sdf.format(c.getTime());
                    fileName = timeString;
                    fileName = fileName.replaceAll("\\s+","");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                            .show();
                    // Wall-clock milliseconds at the start. onSensorChanged subtracts this from
                    // the current time and divides by 1000.0 to get the seconds written in each
                    // row.
                    recordStartTime = System.currentTimeMillis();
                    try {
                        // FileWriter without an append flag overwrites the previous log. If
                        // opening or writing the header fails, the state returns to 0 and the
                        // handler exits before the icon changes, so the next click tries to start
                        // again.
                        logWriter = new BufferedWriter(new FileWriter(externalStorageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + fieldSeparator + "Bx" + fieldSeparator + "By" + fieldSeparator + "Bz" + fieldSeparator + "BT\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Stop branch. onSensorChanged has already appended every completed block of 100
                // samples, so only the rows since the last block are still in logBuffer.
                if(recordingState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT)
                            .show();
                    try {
                        // Joins the remaining rows into one string so they go to the writer in a
                        // single append before it is flushed and closed.
                        String writeThis="";
                        ListIterator<String> litr = logBuffer.listIterator();
                        while (litr.hasNext()) {
                            writeThis = writeThis + litr.next();
                        }
                        logWriter.append(writeThis);
                        logWriter.flush();
                        logWriter.close();
                        // clear the buffer
                        logBuffer.clear();
                        recordingState = 0;

                    } catch (IOException e) {
                        // On a write error the writer is still closed. recordingState is reset
                        // further down either way.
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    //ask for a file name
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    // The field starts empty, so the prefilled text below is just the timestamp
                    // name.
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setTextColor(Color.WHITE);
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    String fileNameTextA = text.getText().toString();
                    String fileNameText = fileNameTextA + fileName;
                    text.setText("");
                    text.append(fileNameText);
                    builder.setView(text);
                    // Runs when the user confirms, which is after the rest of this branch has
                    // reset the state. The chosen name is stored under "fileName" and the log is
                    // renamed to that name with ".csv" added.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            fileName = text.getText().toString();
                            SharedPreferences.Editor editor = PREFS.edit();
                            editor.putString("fileName",fileName);
                            editor.commit();
                            File newFile = new File(externalStorageDir + "/PhysicsToolboxSuitePro/"+ fileName +".csv");
                            boolean success = file.renameTo(newFile);
                            // If the rename fails, the share and the message refer to the log
                            // under its original fixed name, so what is reported still exists on
                            // disk.
                            if (!success) {
                                // File was not successfully renamed
                                System.out.println("File was not successfully renamed");
                                newFile = file;
                                fileName = "accelerometer_log";
                            }
                            // A content URI from the FileProvider authority, with the read-grant
                            // flag, lets the chosen receiving app open the file.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.setType("text/plain");
                            // Add the Subject
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName+".csv");
                            // Add the message
                            emailIntent.putExtra(Intent.EXTRA_TEXT,logBuffer.toString());
                            // Add data to the intent, the receiving app will decide what to do with it.
                            emailIntent.putExtra(Intent.EXTRA_STREAM,uri);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.share_file_using)));

                            // A Snackbar dismisses itself when its action is tapped, so the action
                            // listener needs no body.
                            View.OnClickListener clickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //dismiss snackbar
                                }
                            };
                            Snackbar.make(
                                    getView(),
                                    getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv",
                                    Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), clickListener)
                                    .show();
                             //hide the keyboard
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the keyboard that was forced open when the dialog was shown.
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

                        }
                    });


                    builder.show();
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard even though the EditText was not tapped.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);

                    // These resets run straight after the dialog is shown, not when it is
                    // confirmed, so the fragment is idle while the user types the name.
                    recordingState = 0;
                    logBuffer.clear();
                    // Stopping while paused counts the open pause using the same kind of
                    // expression as the resume branch of the play/pause handler. playState 0 then
                    // restarts live plotting and the icon goes back to pause.
                    if (playState == 1) {
                        pausedDuration += (SystemClock.uptimeMillis() - resumeTime + pausedDuration) / 1000;
                    }
                    playState = 0;
                    play_pause_button.setImageResource(R.drawable.pause);
                }

            }
        });

        // playState is 0 while running and 1 while paused; the second click bumps it to 2, which
        // is at once folded back to 0. While paused, onSensorChanged logs no rows,
        // onProgressUpdate adds no points, and the Update loop passes the paused flags to the
        // renderer.
        play_pause_button.setOnClickListener(new View.OnClickListener(){
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                playState = playState+1;
                if(playState== 1){
                    play_pause_button.setImageResource(R.drawable.play);
                    // resumeTime holds the moment the pause began, in uptime milliseconds.
                    resumeTime = SystemClock.uptimeMillis();
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
                if(playState== 2) {
                    play_pause_button.setImageResource(R.drawable.pause);
                    playState = 0;
                    pauseTime = SystemClock.uptimeMillis();
                    // Pause lengths are turned into whole seconds by long division. For example, a
                    // pause from 10000 ms to 13500 ms with pausedDuration 0 gives (3500 + 0) /
                    // 1000 = 3, so pausedDuration becomes 3, and later chart points are shifted
                    // left by 3 s to close the gap.
                    totalElapsed = (pauseTime - resumeTime + pausedDuration) / 1000 ;
                    resumeTime = 0;
                    pauseTime = 0;
                    pausedDuration = totalElapsed + pausedDuration;
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });

        // Goes back to the full magnetometer view, stopping this fragment's task and listener
        // first.
        exit_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switchToMagnetometer();
            }
        });

        int deviceDpi = getResources().getDisplayMetrics().densityDpi;
        // Only exact density values match a case, and each one gets its own set of renderer sizes;
        // for example, 400 dpi falls through to the default set.
        switch(deviceDpi){
            case 120:
                chartRenderer.a0(new int[]{20,30,15,0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case 160:
                chartRenderer.a0(new int[]{20,30,15,0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case 240:
                chartRenderer.a0(new int[]{20,35,25,0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;
            case 320:
                chartRenderer.a0(new int[]{20,30,25,0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
            case 480:
                chartRenderer.a0(new int[]{20,35,40,0});
                chartRenderer.j1(33);
                chartRenderer.U(33);
                chartRenderer.Y(33);
                chartRenderer.Z(33);
                break;
            case 640:
                chartRenderer.a0(new int[]{20,65,105,0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
            default:
                chartRenderer.a0(new int[]{20,35,25,0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
        }

        // Densities strictly between 480 and 640, for example 560, first take the default set in
        // the switch and are then given the 640 set here.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
            chartRenderer.a0(new int[]{20, 65, 105, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        }

        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.magnetometer));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33,33,33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.magnetic_field));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33,33,33));
        chartRenderer.R(Color.WHITE);

        chartRenderer.l1(true,true);
        chartRenderer.C1(true,true);
        chartRenderer.y1(Paint.Align.LEFT);

        String seriesTitle = getString(R.string.title_activity_accelerometer)+ (chartDataset.e() + 1);

        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);
        // The two renderers and the two series are added in matching order, x first and then y,
        // and both colours are fixed here.
        firstSeriesRenderer.f(Color.rgb(211,47,47));
        secondSeriesRenderer.f(Color.rgb(76,175,80));
        chartRenderer.a(firstSeriesRenderer);
        chartRenderer.a(secondSeriesRenderer);

        // xSeries and ySeries are fields because onProgressUpdate adds points to them. Only these
        // two are added to the dataset, so the chart shows Bx and By.
        xSeries = new org.achartengine.model.XYSeries("Bx");
        ySeries = new org.achartengine.model.XYSeries("By");
        org.achartengine.model.XYSeries zSeries = new org.achartengine.model.XYSeries("Bz");
        org.achartengine.model.XYSeries gSeries = new org.achartengine.model.XYSeries("Btotal");

        chartDataset.b(xSeries);
        chartDataset.b(ySeries);

        return v;
    }
        /**
         * The explanation dialog appears only when write permission is missing. Its OK button asks
         * the system with request code 1, and the answer arrives later, after the caller's own
         * permission check has already run.
         */
        public void requestStoragePermission(){
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.permission_required));
                builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                }});
            builder.show();

             }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // cancel(true) interrupts the sleeping background thread. The loop catches the
        // interruption, sleeps once more and then leaves through its isCancelled check.
        updateTask.cancel(true);

    }

    @Override
    public void onDestroy() {
        // onPause keeps the listener registered during a recording, so a recording can still be
        // open here. In that case the listener is removed first and the remaining rows are written
        // out before the file is closed.
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String writeThis="";
                ListIterator<String> litr = logBuffer.listIterator();
                while (litr.hasNext()) {
                    writeThis = writeThis + litr.next();
                }
                logWriter.append(writeThis);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logBuffer.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The chart task and the tone stop on pause, and alertActive is cleared so a later
        // threshold crossing starts the tone again. The sensor listener stays registered while
        // recording, so rows keep being logged in the background.
        updateTask.cancel(true);
        tonePlayer.release();
        alertActive = false;
        if (recordingState != 1){
        sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Any task still running is cancelled before a new one starts. Each task adds 0.1 to
        // elapsedSeconds per tick, so two tasks running together would make the chart clock run at
        // double speed.
        if (updateTask!= null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // All settings are read again on every resume, so changes made on the settings screen take
        // effect when the user returns.
        localTimeStamps = prefs.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = prefs.getBoolean("fastest", false);
        gameEnabled = prefs.getBoolean("game", false);
        uiEnabled = prefs.getBoolean("ui", false);
        normalEnabled = prefs.getBoolean("normal", false);
        boolean axisMT = prefs.getBoolean("axisMT", true);
        boolean axisMX = prefs.getBoolean("axisMX", true);
        boolean axisMY = prefs.getBoolean("axisMY", true);
        boolean axisMZ = prefs.getBoolean("axisMZ", true);
        boolean lineSmall = prefs.getBoolean("linesmall", false);
        boolean lineMedium = prefs.getBoolean("linemedium", false);
        boolean lineLarge = prefs.getBoolean("linelarge", false);

        // Each offset falls back to the value already in its field, which is 0 the first time.
        offsetX = prefs.getFloat("offsetxmagnetometer", offsetX);
        offsetY = prefs.getFloat("offsetymagnetometer", offsetY);
        offsetZ = prefs.getFloat("offsetzmagnetometer", offsetZ);

        gaussEnabled = prefs.getBoolean("gauss", false);

        // The field label string is set first and then replaced by the gauss label when that
        // preference is on, so turning gauss off restores the first label.
        chartRenderer.A1(getString(R.string.magnetic_field));
        if (gaussEnabled)
        {
            chartRenderer.A1(getString(R.string.magnetic_gauss));
        }

        boolean screenOn = prefs.getBoolean("screen_on", false);

        alertValueText = prefs.getString("alertValueMagnetometer",alertValueText);

        // Any non-empty alert text turns the alert on, and that text must parse as a float because
        // parseFloat throws on anything else. The default of 200 in alertThreshold is therefore
        // replaced whenever the alert is enabled.
        if ((alertValueText != null) && !alertValueText.isEmpty()) {
            alertEnabled = true;
            alertThreshold = Float.parseFloat(alertValueText);
        } else {
            alertEnabled = false;
        }

        // The keep-screen-on flag is set or cleared on every resume, so turning the preference off
        // takes effect too.
        if (screenOn == true){
            Activity activity = getActivity();
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


        // Both renderers get 3 by default, then 1, 3 or 5 from the small, medium and large
        // preferences. If more than one is set, the later check wins, so large beats small.
        firstSeriesRenderer.u(3);
        secondSeriesRenderer.u(3);


        if (lineSmall == true) {
            firstSeriesRenderer.u(1);
            secondSeriesRenderer.u(1);

        }
        if (lineMedium == true) {
            firstSeriesRenderer.u(3);
            secondSeriesRenderer.u(3);

        }
        if (lineLarge == true) {
            firstSeriesRenderer.u(5);
            secondSeriesRenderer.u(5);

        }

        // The same routing as in onCreateView is run again, so changing the axis toggles and
        // returning switches to the matching fragment.
        if (axisMT && axisMX && axisMY && axisMZ) {
            MagnetometerFragment selectedMagFragment = new MagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, selectedMagFragment);
            transaction.commit();
        }
        if (axisMT && axisMX && axisMY && !axisMZ) {
            GXYMagnetometerFragment gxyMagFrag = new GXYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxyMagFrag);
            transaction.commit();
        }
        if (axisMT && axisMX && !axisMY && axisMZ) {
            GXZMagnetometerFragment gxzMagFrag = new GXZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxzMagFrag);
            transaction.commit();
        }
        if (axisMT && !axisMX && axisMY && axisMZ) {
            GYZMagnetometerFragment gyzMagFrag = new GYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gyzMagFrag);
            transaction.commit();
        }
        if (axisMT && axisMX && !axisMY && !axisMZ) {
            GXMagnetometerFragment gxMagFrag = new GXMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxMagFrag);
            transaction.commit();
        }
        if (!axisMT && axisMX && !axisMY && !axisMZ) {
            XMagnetometerFragment xMagFrag = new XMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xMagFrag);
            transaction.commit();
        }
        if (!axisMT && !axisMX && axisMY && !axisMZ) {
            YMagnetometerFragment yMagFrag = new YMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yMagFrag);
            transaction.commit();
        }
        if (!axisMT && !axisMX && !axisMY && axisMZ) {
            ZMagnetometerFragment zMagFrag = new ZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, zMagFrag);
            transaction.commit();
        }
        if (!axisMT && axisMX && axisMY && axisMZ) {
            XYZMagnetometerFragment xyzMagFrag = new XYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xyzMagFrag);
            transaction.commit();
        }
        if (!axisMT && axisMX && !axisMY && axisMZ) {
            XZMagnetometerFragment xzMagFrag = new XZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xzMagFrag);
            transaction.commit();
        }
        if (!axisMT && !axisMX && axisMY && axisMZ) {
            YZMagnetometerFragment yzMagFrag = new YZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, yzMagFrag);
            transaction.commit();
        }
        if (axisMT && !axisMX && axisMY && !axisMZ) {
            GYMagnetometerFragment gyMagFrag = new GYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gyMagFrag);
            transaction.commit();
        }
        if (axisMT && !axisMX && !axisMY && axisMZ) {
            GZMagnetometerFragment gzMagFrag = new GZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gzMagFrag);
            transaction.commit();
        }
        if (axisMT && !axisMX && !axisMY && !axisMZ) {
            GMagnetometerFragment gMagFrag = new GMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gMagFrag);
            transaction.commit();
        }
        // The chart view is created only on the first resume and is then reused. It is built from
        // the same dataset and renderer that onCreateView filled and that the Update task keeps
        // changing.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), chartDataset, chartRenderer);
            //enable the chart click events
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long click is consumed only when the touch is on a series point;
                    // otherwise it is passed on.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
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

            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (!fastestEnabled && !normalEnabled && !uiEnabled && !gameEnabled) {
            // With no rate flag set, the fastest rate is used. Otherwise each enabled flag makes its
            // own registerListener call with this same listener.
            sensorManager.registerListener((SensorEventListener) this, this.sensorManager
                    .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            if (fastestEnabled) {
                sensorManager.registerListener((SensorEventListener) this, this.sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameEnabled) {
                sensorManager.registerListener((SensorEventListener) this, this.sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiEnabled) {
                sensorManager.registerListener((SensorEventListener) this, this.sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalEnabled) {
                sensorManager.registerListener((SensorEventListener) this, this.sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        // this method intentionally left blank
    }

    double sampleTime;

    @Override
    public void onSensorChanged(SensorEvent event) {

        // For a magnetic field sensor, Android reports the x, y and z components in microtesla in
        // values[0] to values[2].
        correctedX = event.values[0];
        correctedY = event.values[1];
        correctedZ = event.values[2];

        // offset
        if (offsetX > 0) {
            // Both branches give the reading minus the offset. For example, a reading of 30 with
            // offset 5 gives 25, and with offset -5 gives 30 + 5 = 35.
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

        // Euclidean norm of the corrected vector; for example, (3, 4, 0) gives 5, shown as " =
        // 5.00".
        magnitude = Math.sqrt(correctedX*correctedX + correctedY*correctedY + correctedZ*correctedZ);
        formattedMagnitude = valueFormat.format(magnitude);
        magnitudeView.setText(" = " + formattedMagnitude);

        // The tone starts only on the first reading at or above the threshold. alertActive stops
        // later readings from starting more writer threads, and a reading below the threshold
        // pauses the tone and clears the flag, so the next crossing starts a fresh thread.
        if (alertEnabled) {
            if (magnitude >= alertThreshold) {
                tonePlayer.setFrequency(alertFrequency);
                if (!alertActive) {
                    tonePlayer.play();
                    // The writer thread loops for as long as the player reports that it is
                    // playing, so pausing the tone below the threshold is what ends the thread.
                    new Thread(new Runnable() {
                        public void run(){
                            //constantly send a new tone of given frequency for as long as the sound is above the threshold
                            while (tonePlayer.isPlaying()) {
                                tonePlayer.writeBuffer();
                            }
                        }
                    }).start();
                    alertActive = true;
                }
            } else  {
                alertActive = false;
                tonePlayer.pause();
            }
        }

        // Two decimals in the default locale, the same locale that decided the CSV field
        // separator.
        formattedX = valueFormat.format(correctedX);
        formattedY = valueFormat.format(correctedY);
        formattedZ = valueFormat.format(correctedZ);

        // Each logged sample adds five strings, ending with a newline, so a row reads like
        // "1.234,12.00,-3.50,40.10,42.03" when using relative time.
        if  (recordingState ==1 && playState ==0 && sampleTime >= 0) {
            if(!localTimeStamps){
                //using the time elapsed since recording started
                recordedSeconds = ((System.currentTimeMillis() - recordStartTime) / 1000.0);
                formattedTime = timeFormat.format(recordedSeconds);
                logBuffer.add(formattedTime + fieldSeparator);
                logBuffer.add(formattedX + fieldSeparator);
                logBuffer.add(formattedY + fieldSeparator);
                logBuffer.add(formattedZ + fieldSeparator);
                logBuffer.add(formattedMagnitude + "\n");
                bufferedSampleCount++;

            }
        }

        // This block and the one above depend on opposite values of localTimeStamps, so each
        // sample adds exactly one row.
        if  (recordingState ==1 && playState ==0 && sampleTime >=0) {
            if(localTimeStamps){
                //using local time stamp
                java.util.Date now = new java.util.Date();
                formattedTime = localSimpleDateFormat.format(now);
                logBuffer.add(formattedTime + fieldSeparator);
                logBuffer.add(formattedX + fieldSeparator);
                logBuffer.add(formattedY + fieldSeparator);
                logBuffer.add(formattedZ + fieldSeparator);
                logBuffer.add(formattedMagnitude + "\n");
                bufferedSampleCount++;

            }
        }
        // The counter goes up only while recording, so this fires once every 100 logged rows. They
        // are appended to the BufferedWriter and the list is emptied; the stop branch writes
        // whatever is left over.
        if (bufferedSampleCount == 100){
            String writeThis="";
            ListIterator<String> litr = logBuffer.listIterator();
            while (litr.hasNext()) {
                writeThis = writeThis + litr.next();
            }
            try {
                logWriter.append(writeThis);

            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedSampleCount = 0;
            logBuffer.clear();
        }

        xValueView.setText("Bx: " + formattedX + " ");
        yValueView.setText("By: " + formattedY + " ");
        zValueView.setText("Bz: " + formattedZ + "       ");
    }

    /**
     * Written by onSensorChanged and read by onProgressUpdate as the y values of the next chart
     * points.
     */
    private float correctedX,correctedY,correctedZ;
    /**
     * Offsets loaded from preferences in onResume and subtracted from each raw component.
     */
    float offsetX;
    float offsetY;
    float offsetZ;

    /**
     * The chart clock in seconds, advanced only by the Update loop. Minus pausedDuration, it is
     * the x coordinate of each new point.
     */
    double elapsedSeconds;

    public int playState;
    int orientationSetting;
    private org.achartengine.model.XYSeries xSeries;
    private org.achartengine.model.XYSeries ySeries;
    protected Update updateTask;
    /**
     * Pending CSV text, five strings per sample, emptied every 100 samples and when a recording
     * stops.
     */
    ArrayList<String> logBuffer = new ArrayList<>();

    boolean alertEnabled = false;
    /**
     * Fixed tone frequency handed to the player each time the threshold is reached.
     */
    int alertFrequency = 440;
    boolean alertActive = false;
    float alertThreshold = 200;
    String alertValueText;

    private String formattedMagnitude;

    TextView xValueView;
    TextView yValueView;
    TextView zValueView;
    TextView magnitudeView;

    /**
     * recordStartTime is wall-clock milliseconds; resumeTime and pauseTime are uptime
     * milliseconds. pausedDuration and totalElapsed hold whole seconds.
     */
    double recordStartTime = 0;
    double recordedSeconds = 0;
    long resumeTime = 0;
    long pauseTime = 0;
    long totalElapsed = 0;
    long pausedDuration = 0;

    float lastValue;
    XYSeriesRenderer firstSeriesRenderer = new XYSeriesRenderer();
    XYSeriesRenderer secondSeriesRenderer  = new XYSeriesRenderer();

    /**
     * doInBackground runs on a worker thread and loops every 100 ms. Each publishProgress call
     * schedules onProgressUpdate on the UI thread, where the series are changed.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {
            int pos = 0;
            // advance the chart clock every 100 ms and keep the x-axis following the newest data
            while (true) {
                try {
                    Thread.sleep(100);
                    double minX = chartRenderer.s0();
                    double maxX = chartRenderer.u0();

                    // The clock counts loop ticks, not measured time, so it gains exactly 0.1 per
                    // loop however long the sleep and the loop body took.
                    elapsedSeconds = elapsedSeconds + 0.1;
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // The window code runs only when at least one of the two bounds read from the
                    // renderer is not ±Double.MAX_VALUE.
                    if ((minX != Double.MAX_VALUE && minX != -Double.MAX_VALUE)
                            || (maxX != Double.MAX_VALUE && maxX != -Double.MAX_VALUE)) {
                        chartRenderer.G0();
                        double maxValue = chartDataset.d(1).l();

                        // Keeps the current window width but ends it at the newest value. For
                        // example, bounds of 5 and 25 with a newest value of 40 give 20 to 40.
                        double minValue = maxValue - Math.abs(minX - maxX);

                        // While paused, only the paused flags go to the renderer. While running,
                        // the running flags are passed and the computed bounds are pushed as well,
                        // so the view follows new data.
                        if (playState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxValue);
                            chartRenderer.q1(minValue);
                        }
                    }


            publishProgress(pos); // calls publishProgress and sends pos which will eventually be used to update the graph
            pos++;

                } catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Points are added only while running and while the magnitude is above 0.2. For
            // example, at elapsedSeconds 12.0 with pausedDuration 3, the points are placed at x =
            // 9.0.
            if (playState != 1) {
                if (magnitude > 0.2) {
                    xSeries.a(elapsedSeconds - pausedDuration, correctedX);
                    ySeries.a(elapsedSeconds - pausedDuration, correctedY);
                }
            }

            double pos = ySeries.l();
            double lastValue = chartDataset.d(1).l();
            // This runs only while lastValue is below 24. For example, 10 gives the pair -11 and
            // 10; from 24 on the block is skipped.
            double BEGIN_POINT = lastValue - 21;
            if (BEGIN_POINT<3){
                chartRenderer.q1(BEGIN_POINT);
                chartRenderer.o1(lastValue);
            } // sets the x-axis so that it fits them the width of the chart
            // Skipped while paused, and also before onResume has created the chart view.
            if (chartView != null) {
                if (playState != 1){
                    chartView.c();
                }
            }
        }
    }

    private GraphicalView chartView;


    /**
     * Created in onCreateView and released in onPause.
     */
    private AlertTone tonePlayer;

    /**
     * Resolved once, when the fragment object is created, and used for every path in the recording
     * flow.
     */
    File externalStorageDir = Environment.getExternalStorageDirectory();
    /**
     * Samples buffered since the last write to the file; reset to 0 after each block of 100.
     */
    private int bufferedSampleCount = 0;

    private String fileName = "";

    /**
     * The dataset and renderer are created together with the fragment and shared by onCreateView,
     * onResume and the Update task.
     */
    private XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();
    /**
     * 0 when idle and 1 while recording. The value 2 exists only inside a single click of the
     * floating button, before it is reset to 0.
     */
    int recordingState;
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();


    String formattedX;
    String formattedY;
    String formattedZ;
    /**
     * Two fixed decimals; for example, 40.1 becomes "40.10". It formats the text views, the CSV
     * values and the magnitude.
     */
    DecimalFormat valueFormat = new DecimalFormat("0.00"); // a decimal format for the chart


    /**
     * Called only from the floating button's handler, so the separator is fixed before a
     * recording's header is written. A decimal separator other than a comma or a point keeps the
     * previous value. The rate flags read here only take effect at the next onResume, where the
     * listener is registered.
     */
    private void loadPreferences() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            fieldSeparator = ";";
        }
        if (decimalSeparator == '.') {
            fieldSeparator = ",";
        }
        localTimeStamps = prefs.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = prefs.getBoolean("fastest", false);
        gameEnabled = prefs.getBoolean("game", false);
        uiEnabled = prefs.getBoolean("ui", false);
        normalEnabled = prefs.getBoolean("normal", false);

    }


    /**
     * The task is cancelled and the listener removed before the replacement, so no further
     * readings or ticks reach this fragment once the new one takes the frame.
     */
    private void switchToMagnetometer() {
        updateTask.cancel(true);
        this.sensorManager.unregisterListener((SensorEventListener) this);
        MagnetometerFragment selectedMagnetometerFragment = new MagnetometerFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, selectedMagnetometerFragment);
        transaction.commit();
    }
}
