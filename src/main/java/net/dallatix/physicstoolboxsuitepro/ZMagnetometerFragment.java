/*
 * Reads the device magnetometer, shows offset-corrected Bx, By, Bz and the total field as text,
 * plots Bz against elapsed time, and can record every reading to a CSV file. onCreateView wires
 * bottom navigation and the record, pause and restart buttons, and sizes the chart for the screen
 * density. onResume reloads preferences, starts the Update task, builds the chart once and
 * registers the sensor listener. onSensorChanged corrects each reading, drives the alert tone and
 * buffers CSV rows. The Update task adds one Bz point to the chart every 100 ms on the UI thread.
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

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class ZMagnetometerFragment extends Fragment implements SensorEventListener {
    /**
     * Background ticker started fresh in each onResume and cancelled in onPause, onDetach and
     * switchToMagnetometer, so at most one instance normally advances runTime.
     */
    protected Update updateTask;
    TextView xView, yView, zView, totalView;
    /**
     * Two-decimal pattern used for both the on-screen values and the recorded CSV values, for
     * example 48.2 becomes "48.20". It takes the default locale's decimal separator, which is why
     * loadPreferences chooses the column separator from decimalSeparator.
     */
    DecimalFormat valueFormat;
    double timestamp;
    float lastReading;
    char decimalSeparator;
    /**
     * Raw preference text for the alert threshold; onResume parses it into alertThreshold when it
     * is non-empty.
     */
    String alertValue;
    /**
     * True while the tone is sounding above the threshold, so the tone and its feeder thread start
     * only once per crossing rather than on every sensor event.
     */
    boolean alerting;
    float alertThreshold;
    /**
     * Sampling-rate flags read from preferences; onResume turns them into the delay passed to
     * registerListener.
     */
    private boolean uiMode, normalMode, gameMode, fastestMode;
    /**
     * Passed to alertTone.setFrequency each time the magnitude is at or above the threshold.
     */
    int alertFrequency;
    private AlertTone alertTone;
    /**
     * Seconds since the Update task began ticking, advanced by 0.1 per tick; after totalPaused is
     * subtracted it is the chart's x value.
     */
    double runTime;
    /**
     * recordStartMillis is the wall-clock time when recording started; recordSeconds is the
     * elapsed time written into each CSV row when device time is off.
     */
    double recordStartMillis, recordSeconds;
    XYSeriesRenderer seriesRenderer;

    String timeText;
    double magnitude;

    private String totalText;
    DecimalFormat timeFormat;

    /**
     * Number of complete CSV rows in recordBuffer since the last write; at 100 they are appended
     * to the writer and the count restarts.
     */
    private int bufferedRows;
    /**
     * Offset-adjusted axis readings written by onSensorChanged and read by onProgressUpdate, so
     * the chart plots the latest corrected Bz.
     */
    private float correctedX, correctedY, correctedZ;

    InputMethodManager inputMethodManager;
    /**
     * Only switches the y-axis title in onResume; the readings themselves are not scaled in this
     * class.
     */
    boolean gaussUnits;
    /**
     * The one series added to dataset; onProgressUpdate appends each new Bz point to it.
     */
    private org.achartengine.model.XYSeries zSeries;
    private XYMultipleSeriesDataset dataset;

    public int playState; //0== play, 1,pause
    /**
     * Sets defaults that stay in force until preferences are read: a comma column separator, the
     * alert off with threshold 200 and frequency 440, idle recording and playing state.
     */
    public ZMagnetometerFragment() {
        SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss.SSS");
        separator = ",";

        alertEnabled = false; alertFrequency = 440; alerting = false; alertThreshold = 200;
        recordStartMillis = 0; recordSeconds = 0;
        magnitude = 0;
        timeFormat = new DecimalFormat("0.000");

        bufferedRows = 0;
        fileName = "";
        dataset = new XYMultipleSeriesDataset();
        renderer = new XYMultipleSeriesRenderer();
        seriesRenderer = new XYSeriesRenderer();
        valueFormat = new DecimalFormat("0.00");
        segmentStart = 0; segmentEnd = 0; pausedSeconds = 0;
        totalPaused = 0;
        String lastReadingText = valueFormat.format(lastReading);
        correctedX = 0; correctedY = 0; correctedZ = 0;

        recordBuffer = new ArrayList<String>();
        playState = 0; orientation = 0;
        recordingState = 0;
        XYSeriesRenderer renderer = new XYSeriesRenderer();

    }
    /**
     * Called on every record-button press, so the CSV separator follows the current locale: a
     * comma decimal separator gives ";" so values like "12,50" stay in one column, a point gives
     * ",". Any other separator leaves the previous choice in place.
     */
    private void loadPreferences(){
        SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {separator = ";";}
        if (decimalSeparator == '.') {separator = ",";}
        useDeviceTime = sp.getBoolean("checkboxPrefLocal", false);
        fastestMode = sp.getBoolean("fastest", false);
        gameMode = sp.getBoolean("game", false);
        uiMode = sp.getBoolean("ui", false);
        normalMode = sp.getBoolean("normal", false);
    }

    /**
     * Column separator between CSV fields and in the header row.
     */
    String separator;
    /**
     * When true, each CSV row starts with a wall-clock time of day instead of the seconds since
     * recording began.
     */
    boolean useDeviceTime;
    private SensorManager sensorManager;
    Sensor magneticSensor;

    /**
     * Pause bookkeeping: segmentStart and segmentEnd are uptime milliseconds bounding one pause,
     * pausedSeconds is the last computed pause length, and totalPaused is the whole number of
     * seconds subtracted from runTime for chart x values.
     */
    long segmentStart, segmentEnd, pausedSeconds, totalPaused;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Stops the ticker and the sensor callbacks before swapping in a MagnetometerFragment, so this
     * fragment no longer updates views or buffers readings once it has been replaced.
     */
    private void switchToMagnetometer(){
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        MagnetometerFragment magFragment = new MagnetometerFragment();
        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, magFragment);
        transaction.commit();

    }

    /**
     * Recording name built from the start time with whitespace removed; it fills the name dialog
     * and is replaced by whatever the user types.
     */
    private String fileName;
    /**
     * 0 idle, 1 recording; a second record press raises it to 2, which is handled as stop and
     * reset to 0.
     */
    int recordingState;
    /**
     * Stored orientation preference; 1 locks landscape, any other value locks portrait.
     */
    int orientation;

    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Opened when recording starts, fed in batches of 100 rows, and closed on stop or in onDestroy
     * if recording is still active.
     */
    private BufferedWriter writer;
    /**
     * Holds pending CSV text as five strings per row, the last ending in a newline, until it is
     * joined and written.
     */
    ArrayList<String> recordBuffer;

    /**
     * Null until the first onResume creates it, which keeps a single chart view in the layout
     * across resumes.
     */
    private GraphicalView chartView;
    private XYMultipleSeriesRenderer renderer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_magnetometer, viewGroup, false);
        BottomNavigationView bottomnavigation = (BottomNavigationView)rootView.findViewById(R.id.bottom_navigation);
        // Selecting the graph item keeps this fragment; the other items replace it. Returning
        // false leaves the item unselected in the bar.
        bottomnavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;
                switch (item.getItemId()) {
                    case R.id.graph:
                        break;

                    case R.id.digital:
                        fragment = new DigitalMagnetometerFragment();
                        break;
                    case R.id.multichart:
                        fragment = new MagnetometerFragmentMultipleGXYZ();
                        break;
                }
                if (fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
                return false;}

        });



        Locale Locale_US = Locale.getDefault(); // System Region(Locale)
        // Default-locale symbols, whose decimal separator later decides the CSV column separator.
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
            decimalSeparator = formatSymbols.getDecimalSeparator();
        alertTone = new AlertTone();
        // The tone object is created here but released in onPause.
        alertTone.setVolume(100);
        xView = (TextView) rootView.findViewById(R.id.x_values);
        yView = (TextView) rootView.findViewById(R.id.y_values);
        zView = (TextView) rootView.findViewById(R.id.z_values);
        totalView = (TextView) rootView.findViewById(R.id.valueg);

        // Sensor manager used both to look up the magnetometer and to register and unregister this
        // listener.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        totalView.setTextColor(Color.CYAN);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Axis preferences default to true, so with nothing saved the first branch applies and a
        // MagnetometerFragment replaces this one.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useDeviceTime = sp.getBoolean("checkboxPrefLocal", false);
        boolean axisT = sp.getBoolean("axisMT", true);
        boolean axisX = sp.getBoolean("axisMX", true);
        boolean axisY = sp.getBoolean("axisMY", true);
        boolean axisZ = sp.getBoolean("axisMZ", true);

        // Each axis combination has a fragment of its own. The fourteen conditions are mutually
        // exclusive, so at most one replacement is committed; only with Z alone or no axis
        // selected does this fragment stay on screen.
        if (axisT && axisX && axisY && axisZ) {
            MagnetometerFragment magFragment = new MagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && axisX && axisY && !axisZ) {
            GXYMagnetometerFragment magFragment = new GXYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && axisX && !axisY && axisZ) {
            GXZMagnetometerFragment magFragment = new GXZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && !axisX && axisY && axisZ) {
            GYZMagnetometerFragment magFragment = new GYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && axisX && !axisY && !axisZ) {
            GXMagnetometerFragment magFragment = new GXMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && axisX && !axisY && !axisZ) {
            XMagnetometerFragment magFragment = new XMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && !axisX && axisY && !axisZ) {
            YMagnetometerFragment magFragment = new YMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && axisX && axisY && axisZ) {
            XYZMagnetometerFragment magFragment = new XYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && axisX && axisY && !axisZ) {
            XYMagnetometerFragment magFragment = new XYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && axisX && !axisY && axisZ) {
            XZMagnetometerFragment magFragment = new XZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && !axisX && axisY && axisZ) {
            YZMagnetometerFragment magFragment = new YZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && !axisX && axisY && !axisZ) {
            GYMagnetometerFragment magFragment = new GYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && !axisX && !axisY && axisZ) {
            GZMagnetometerFragment magFragment = new GZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && !axisX && !axisY && !axisZ) {
            GMagnetometerFragment magFragment = new GMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }

        double maxRange = magneticSensor.getMaximumRange();

        renderer.W(true);

        // The floating button starts and stops recording, imgButton toggles pause, and
        // restartButton switches to the full magnetometer view.
        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton imgButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);

        final long start = SystemClock.uptimeMillis();

        final SharedPreferences Sharedpreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The stored orientation is applied before the buttons are wired; its default is the
        // field's current value.
        orientation = Sharedpreferences.getInt("orientation", orientation);
        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Requests a layout pass for the button once the view has been laid out.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Each press with storage permission granted advances recordingState: first press to 1
        // starts recording, second press to 2 stops it. On API 23 and above a missing permission
        // raises the explanation dialog, and that press leaves the state unchanged so the user
        // presses again after granting.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= 23) requestStoragePermission();
                    if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        recordingState++;
                    File mydir = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!mydir.exists()) {
                        mydir.mkdir();
                    }
                }
                loadPreferences();
                // Fixed path the rows are written to while recording; the stop dialog later
                // renames this file.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer" + "_log.csv");
                // Start: the timestamp becomes the default name, the writer truncates and reopens
                // the log file, and a header row is written. If the file cannot be opened the
                // state returns to 0 and the button icon stays unchanged.
                if (recordingState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());
                    fileName = formattedDate;
                    // Removes the space between the date and the time parts so the default name
                    // contains no whitespace.
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartMillis = System.currentTimeMillis();
                    try {
                        writer = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer" + "_log.csv"));
                        writer.write("time" + separator + "Bx" + separator + "By" + separator + "Bz" + separator + "BT" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Stop: rows still buffered since the last 100-row batch are joined, appended,
                // flushed and closed, and then the user is asked for a file name.
                if (recordingState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped,Snackbar.LENGTH_SHORT).show();
                    String sendBuffer = "";
                    try {
                        // String concatenation over the buffer; at most 99 rows remain here
                        // because full batches were already written by onSensorChanged.
                        Iterator it = recordBuffer.iterator();
                        while (it.hasNext()) {
                            sendBuffer = sendBuffer + it.next();
                        }
                        writer.append(sendBuffer);
                        writer.flush();
                        writer.close();
                        recordBuffer.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            writer.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());

                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is empty, so this is just fileName, shown as the editable
                    // default.
                    String combinedstring = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(combinedstring);
                    builder.setView(input);
                    // Set up the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen name is saved under "fileName" before the rename so it is
                            // kept even if the rename fails.
                            final SharedPreferences.Editor sharedpreferencesEditor = Sharedpreferences.edit();
                            fileName = input.getText().toString();
                            sharedpreferencesEditor.putString("fileName", fileName);
                            sharedpreferencesEditor.commit();

                            File newFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                            // After a failed rename, sharing continues with the original file.
                            boolean success = file.renameTo(newFile);

                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newFile = file;
                                fileName = "accelerometer_log";
                            }
                            // A content URI from the app's provider authority, with the read grant
                            // flag below, lets the receiving app open the CSV.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, recordBuffer.toString());
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_file_using)));

                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            };

                            // Snackbar action clicks dismiss the bar, so the empty listener is
                            // enough to give the indefinite message a close button.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener).show();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });
                    // Shows the name dialog and forces the soft keyboard up so the name can be
                    // edited at once.
                    builder.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // Stop also resets playback: the icon and state return to playing and the
                    // buffer is emptied.
                    fab.setImageResource(R.drawable.ic_action_add);  //stops recording
                    recordingState = 0;
                    recordBuffer.clear();
                    // A pause still open at stop is folded into totalPaused. With 4000 ms since
                    // segmentStart and totalPaused 2, (4000 + 2) / 1000 is 4 by long division, so
                    // totalPaused becomes 6.
                    if (playState == 1) {
                        totalPaused += (SystemClock.uptimeMillis() - segmentStart + totalPaused) / 1000;
                    }
                    playState = 0;
                    imgButton.setImageResource(R.drawable.pause);
                }
            }
        });

        // Cycles playState: the first press pauses (1) and stamps segmentStart; the second reaches
        // 2, which is handled as resume and reset to 0. While paused, no CSV rows are buffered and
        // no chart points are added.
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playState++;
                if (playState == 1) {

                    imgButton.setImageResource(R.drawable.play);  //play button
                    segmentStart = SystemClock.uptimeMillis();
                    //recording
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (playState == 2) {
                    imgButton.setImageResource(R.drawable.pause);  //pause button
                    playState = 0;
                    segmentEnd = SystemClock.uptimeMillis();
                    // Pause length in whole seconds plus the earlier total: a 3500 ms pause with
                    // totalPaused 0 gives 3, and totalPaused becomes 3. The fraction is dropped by
                    // long division.
                    pausedSeconds = segmentEnd - segmentStart + totalPaused;
                    pausedSeconds = pausedSeconds / 1000;
                    segmentStart = 0;
                    segmentEnd = 0;
                    totalPaused = pausedSeconds + totalPaused;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }

                }
            }
        });
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switchToMagnetometer();

            }
        });

        // Chart margins and a shared size value are chosen by screen density bucket; densities not
        // listed use the default values.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityIndex = dm.densityDpi;
        switch (densityIndex) {
            case 120:
                renderer.setMargins(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);
                break;
            case 160:
                renderer.setMargins(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);
                break;
            case 240:
                renderer.setMargins(new int[]{20, 35, 25, 0});
                renderer.j1(21);
                renderer.U(21);
                renderer.Y(21);
                renderer.Z(21);
                break;
            case 320:
                renderer.setMargins(new int[]{20, 30, 25, 0});
                renderer.j1(30);
                renderer.U(30);
                renderer.Y(30);
                renderer.Z(30);
                break;
            case 480:
                renderer.setMargins(new int[]{20, 35, 40, 0});
                renderer.j1(33);
                renderer.U(33);
                renderer.Y(33);
                renderer.Z(33);
                break;
            case 640:
                renderer.setMargins(new int[]{20, 65, 105, 0});
                renderer.j1(55);
                renderer.U(55);
                renderer.Y(55);
                renderer.Z(55);

                break;
            default:
                renderer.setMargins(new int[]{20, 35, 25, 0});
                renderer.j1(30);
                renderer.U(30);
                renderer.Y(30);
                renderer.Z(30);
                break;
        }

        // Densities strictly between 480 and 640, such as 560, fall to the default case above and
        // are overridden here with the 640 values.
        if (getResources().getDisplayMetrics().densityDpi > 480
                && getResources().getDisplayMetrics().densityDpi < 640) {
            renderer.setMargins(new int[]{20, 65, 105, 0});
            renderer.j1(55);
            renderer.U(55);
            renderer.Y(55);
            renderer.Z(55);
        }

        renderer.X(true); // sets whether to show axes & labels
        renderer.T(getString(R.string.magnetometer));
        renderer.Q(true); //shows grid lines
        renderer.S(Color.rgb(33, 33, 33)); //grid lines color
        renderer.s1(getString(R.string.time));

        renderer.A1(getString(R.string.magnetic_field));
        renderer.c0(true);
        renderer.V(true); //shows measurement system axes
        renderer.k1(Color.rgb(33, 33, 33)); //sets color of axis labels
        renderer.R(-1);

        renderer.l1(true, true);
        renderer.C1(true, true); //ability to zoom x & y

        renderer.y1(Paint.Align.LEFT);

        String titleM = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        org.achartengine.model.XYSeries tSeries = new org.achartengine.model.XYSeries(titleM);
        seriesRenderer.f(Color.rgb(79, 195, 247));
        renderer.a(seriesRenderer);

        org.achartengine.model.XYSeries xSeries = new org.achartengine.model.XYSeries("Bx");
        org.achartengine.model.XYSeries ySeries = new org.achartengine.model.XYSeries("By");
         // zSeries is the only series added to dataset, so the chart shows Bz alone.
         zSeries = new org.achartengine.model.XYSeries("Bz");
        org.achartengine.model.XYSeries TtSeries = new org.achartengine.model.XYSeries("Btotal");
        dataset.b(zSeries);

        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();


        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    /**
     * If recording is still active, rows collected since the last 100-row batch are written and
     * the file is closed, so the tail of the recording is kept when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String sendBuffer = "";
                Iterator it = recordBuffer.iterator();
                while (it.hasNext()) {
                    sendBuffer = sendBuffer + it.next();
                }
                writer.append(sendBuffer);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordBuffer.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    /**
     * The ticker is stopped and the tone released, and alerting is cleared so a later crossing
     * starts the tone again. The sensor listener stays registered while recording so rows keep
     * reaching the file in the background.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        alertTone.release();
        alerting = false;

        if (recordingState != 1) {
            sensorManager.unregisterListener(this);
        }

        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // An AsyncTask instance runs only once, so any unfinished ticker is cancelled and a new
        // one is started on each resume.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        useDeviceTime = sp.getBoolean("checkboxPrefLocal", false);
        fastestMode = sp.getBoolean("fastest", false);
        gameMode = sp.getBoolean("game", false);
        uiMode = sp.getBoolean("ui", false);
        normalMode = sp.getBoolean("normal", false);
        // A missing or empty value disables the alert; otherwise the text is parsed as a float,
        // and text that is not a number makes Float.parseFloat throw NumberFormatException.
        alertValue = sp.getString("alertValueMagnetometer",alertValue);
        //setting the conditions to what was saved
        if (alertValue == null || alertValue.isEmpty()) {
            alertEnabled = false;
        } else {
            alertEnabled = true;
            alertThreshold = Float.parseFloat(alertValue);
        }
        boolean axisT = sp.getBoolean("axisMT", true);
        boolean axisX = sp.getBoolean("axisMX", true);
        boolean axisY = sp.getBoolean("axisMY", true);
        boolean axisZ = sp.getBoolean("axisMZ", true);
        boolean lineSmall = sp.getBoolean("linesmall", false);
        boolean lineMedium = sp.getBoolean("linemedium", false);
        boolean lineLarge = sp.getBoolean("linelarge", false);
        // Offsets default to their current values, which start at 0, so no preference means no
        // correction.
        offsetX = sp.getFloat("offsetxmagnetometer", offsetX);
        offsetY = sp.getFloat("offsetymagnetometer", offsetY);
        offsetZ = sp.getFloat("offsetzmagnetometer", offsetZ);

        boolean scrOn = sp.getBoolean("screen_on", false);
        gaussUnits = sp.getBoolean("gauss", false);
              renderer.A1(getString(R.string.magnetic_field));

        if (gaussUnits){
            renderer.A1(getString(R.string.magnetic_gauss));

        }
        if (scrOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Width 3 is the default; the flags are checked in order, so when several are set the
        // later one wins, for example small and large together give 5.
        seriesRenderer.u(3);
        if (lineSmall) {
            seriesRenderer.u(1);  //set line thickness here
        }
        if (lineMedium) {
            seriesRenderer.u(3);  //set line thickness here

        }
        if (lineLarge) {
            seriesRenderer.u(5);  //set line thickness here
        }
        // Same axis dispatch as in onCreateView, repeated so that preference changes made while
        // away take effect on return.
        if (axisT && axisX && axisY && axisZ) {
            MagnetometerFragment magFragment = new MagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && axisX && axisY && !axisZ) {
            GXYMagnetometerFragment magFragment = new GXYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && axisX && !axisY && axisZ) {
            GXZMagnetometerFragment magFragment = new GXZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && !axisX && axisY && axisZ) {
            GYZMagnetometerFragment magFragment = new GYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && axisX && !axisY && !axisZ) {
            GXMagnetometerFragment magFragment = new GXMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && axisX && !axisY && !axisZ) {
            XMagnetometerFragment magFragment = new XMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && !axisX && axisY && !axisZ) {
            YMagnetometerFragment magFragment = new YMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && axisX && axisY && axisZ) {
            XYZMagnetometerFragment magFragment = new XYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && axisX && axisY && !axisZ) {
            XYMagnetometerFragment magFragment = new XYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && axisX && !axisY && axisZ) {
            XZMagnetometerFragment magFragment = new XZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (!axisT && !axisX && axisY && axisZ) {
            YZMagnetometerFragment magFragment = new YZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && !axisX && axisY && !axisZ) {
            GYMagnetometerFragment magFragment = new GYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && !axisX && !axisY && axisZ) {
            GZMagnetometerFragment magFragment = new GZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        if (axisT && !axisX && !axisY && !axisZ) {
            GMagnetometerFragment magFragment = new GMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magFragment);
            transaction.commit();
        }
        // The chart is created and added to the layout only once; later resumes reuse it.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, renderer);

            renderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // A long press is consumed only when it lands on a series point.
                    if (chartView.getCurrentSeriesAndPoint() != null) {
                        return true;
                    }
                    return false;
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
        // With no rate flag set, the sensor is registered at the fastest rate.
        if (!fastestMode && !normalMode && !uiMode && !gameMode) {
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

    boolean alertEnabled = false;
    float offsetX, offsetY, offsetZ; //per-axis offsets

    /**
     * Each event updates the text views and, while recording and not paused, adds one CSV row;
     * events also feed the values the Update task plots.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        correctedX = event.values[0];
        correctedY = event.values[1];
        correctedZ = event.values[2];

        // Both branches for each axis subtract the offset: with offset -3 and a reading of 10,
        // adding |-3| gives 13, the same as 10 - (-3).
        if (offsetX > 0) {
            correctedX = correctedX - offsetX;
        }
        if (offsetX <= 0) {
            correctedX = correctedX + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            correctedY = correctedY - offsetY;

        }
        if (offsetY <= 0) {
            correctedY = correctedY + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            correctedZ = correctedZ - offsetZ;
        }
        if (offsetZ <= 0) {
            correctedZ = correctedZ + Math.abs(offsetZ);
        }

        // Total field strength from the corrected axes, for example 3, 4 and 12 give 13.
        magnitude = (Math.sqrt(correctedX * correctedX + correctedY * correctedY + correctedZ * correctedZ));
        totalText = valueFormat.format(magnitude);
        totalView.setText(" = " + totalText);
        // At or above the threshold the tone starts once, and a helper thread keeps feeding its
        // buffer while it plays; falling below pauses it and re-arms the next crossing. Nothing
        // happens when the alert is disabled.
        if (alertEnabled) {
            if (magnitude >= alertThreshold) {
                alertTone.setFrequency(alertFrequency);
                if (!alerting) {
                    alertTone.play();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (alertTone.isPlaying()) {
                                alertTone.writeBuffer();
                            }
                        }
                    }).start();
                    alerting = true;
                }
            } else {
                alerting = false;
                alertTone.pause();
            }
        }

        String xText = valueFormat.format(correctedX);
        String yText = valueFormat.format(correctedY);
        String zText = valueFormat.format(correctedZ);

        // Rows are added only while recording and not paused. Elapsed wall-clock time goes out
        // with three decimals, for example 1234 ms since start becomes "1.234".
        if (recordingState == 1 && playState == 0 && timestamp >= 0 && !useDeviceTime) {
            recordSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000.0;

            timeText = timeFormat.format(recordSeconds);
        recordBuffer.add(timeText + separator);
        recordBuffer.add(xText + separator);
        recordBuffer.add(yText + separator);
        recordBuffer.add(zText + separator);
        recordBuffer.add(totalText + "\n");
            bufferedRows++;
        }
        if (recordingState == 1 && playState == 0 && timestamp >= 0 && useDeviceTime) {
            // Device-time rows carry the time of day with a colon before the milliseconds, for
            // example "14:05:09:250".
            SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss:SSS");
            String timeString = s.format(new Date());
            recordBuffer.add(timeString + separator);
            recordBuffer.add(xText + separator);
            recordBuffer.add(yText + separator);
            recordBuffer.add(zText + separator);
            recordBuffer.add(totalText + "\n");
            bufferedRows++;
        }
        // Every 100 rows the buffer is appended to the open file. If the append fails the error is
        // printed and those rows are still cleared from memory.
        if (bufferedRows == 100) {
            String sendBuffer = "";
            Iterator it = recordBuffer.iterator();
            while (it.hasNext()) {
                sendBuffer = sendBuffer + it.next();
            }
            try {
                writer.append(sendBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedRows = 0;
            recordBuffer.clear();
        }
        xView.setText("Bx: " + xText + " ");
        yView.setText("By: " + yText + " ");
        zView.setText("Bz: " + zText + "       ");
    }


    public void requestStoragePermission() {


        // Shows an explanation first and requests the permission only after OK; request code 1
        // identifies the request in the activity's result callback. Nothing is shown when the
        // permission is already granted.
        if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Prompt the user once explanation has been shown
                    ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }

    }

    /**
     * Runs a 100 ms ticker in the background and hands each tick to the UI thread through
     * publishProgress, where chart points are added and the chart view is touched.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        // Do the long-running work in here
        @Override
        protected String doInBackground(Context... params) {
            int n = 0;
            while (true) {
                try {

                    // cancel(true) interrupts this sleep; the exception is caught below, and the
                    // next pass finds isCancelled true and returns.
                    Thread.sleep(100);

                    double sMax = renderer.s0();
                    double sMin = renderer.u0();
                    runTime = runTime + 0.1;
                    if (isCancelled()) return "COMPLETE!";
                    // The block runs only when at least one of the two values read from the
                    // renderer is finite, that is, not plus or minus Double.MAX_VALUE.
                    if ((sMax != Double.MAX_VALUE && sMax != -Double.MAX_VALUE) || (sMin != Double.MAX_VALUE && sMin != -Double.MAX_VALUE)) {
                        renderer.G0();

                        double lengthData = dataset.d(0).l();
                        double lengthXaxis = Math.abs(sMax - sMin);
                        // Difference between the data length and the span of the two renderer
                        // values; outside a pause it is handed back to the renderer together with
                        // lengthData.
                        double diff = lengthData - lengthXaxis;

                        if (playState == 1) {
                            renderer.l1(true, true);
                        }
                        if (playState != 1) {
                            renderer.l1(false, true);
                            renderer.o1(lengthData);
                            renderer.q1(diff);

                        }
                    }
                    // Each tick triggers onProgressUpdate on the UI thread with a running counter.
                    publishProgress(n);
                    n++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Points are added only when not paused and when the magnitude is above 0.2. The x
            // value excludes paused time: runTime 12.3 with totalPaused 3 gives 9.3.
            if (playState != 1 && magnitude > .2) {  //prevents registering y-values of around 0
                zSeries.add(runTime - totalPaused, correctedZ);
            }

            double lengthData = dataset.d(0).l();
            // A fixed span of 21 is compared with the data length, and the renderer is updated
            // only while the difference stays below 3.0.
            double lengthXaxis = 21;
            double diff = lengthData - lengthXaxis;
            if (diff < 3.0) {
                renderer.q1(diff);
                renderer.o1(lengthData);
            }
            // chartView stays null until onResume builds it, and the chart is left untouched while
            // paused.
            if (chartView != null && playState != 1) {
                chartView.c();
            }

        }
    }

}
