/*
 * Reads the device accelerometer, or the gravity sensor when the kalman preference is set, and
 * converts each reading to g units. It shows x, y, z and the total g-force as text and as a live
 * chart, and it can record them as CSV rows to a file that the user then renames and shares.
 * onCreateView may hand control to another fragment chosen by the axis preferences, and it builds
 * the buttons and chart styling. onResume reloads the preferences, creates the chart view once,
 * registers the sensor and, in normal and game modes, starts a thread that sets the row rate.
 * onSensorChanged feeds updateDisplay, which appends rows to buffer. The Update task adds one
 * chart point every 100 ms. The record and pause buttons, updateDisplay and Update coordinate
 * through recordState, pauseToggle, buffer and pausedTotal.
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

import sensor.processing.filter.lowpass.LowPassFilter;
import sensor.processing.filter.lowpass.impl.SmoothingFilter;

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
import org.achartengine.tools.ZoomEvent;

/**
 * The fragment is its own SensorEventListener, so the same instance is registered in onResume and
 * unregistered in onPause, onResume and onDestroy. onCreateView must run before onResume, because
 * sensorManager, the text views and the chart series are first assigned there.
 */
public class GAccelerometerFragment extends Fragment implements SensorEventListener  {

    /**
     * Non-null only from the first tap of the record button until the file is closed. It is set
     * back to null when opening the file fails, so rows are only ever appended while this writer
     * is open.
     */
    private BufferedWriter logWriter;
    public String xText;
    public String yText;
    public String zText;
    /**
     * 0 means live and 1 means paused. The pause button raises it to 2 only for a moment before
     * resetting it to 0, so other methods see only 0 or 1.
     */
    public int pauseToggle = 0;
    public XYSeriesRenderer lineRenderer = new XYSeriesRenderer();
    double recordingOffset;
    boolean kalman;
    float sampleRate;
    double lastUpdateTime = 0;
    /**
     * 0 is idle and 1 is recording. The record button moves it to 1 on the first granted tap and
     * to 2 on the next one, where the stop branch writes the file and returns it to 0. Rows are
     * buffered only while it is 1.
     */
    int recordState = 0;
    TextView xView;
    TextView yView;
    TextView zView;
    TextView maxRangeView;
    TextView gValueView;
    /**
     * When true, each CSV row starts with the time of day instead of the seconds since recording
     * began.
     */
    boolean localTimestamps;
    /**
     * Used only in normal and game modes, where it calls updateDisplay at a fixed interval. onStop
     * interrupts it, and onResume interrupts it before starting a replacement.
     */
    Thread dataThread;
    /**
     * Taken from the default locale in onCreateView before the first loadPreferences call, which
     * derives the CSV separator from it.
     */
    char decimalSeparator;
    String timeText;
    /**
     * Increased by 0.1 on each 100 ms tick of Update. It is not reset when a new Update starts, so
     * chart time keeps counting across resumes.
     */
    double elapsedSeconds;
    boolean fftEnabled = false;
    InputMethodManager inputMethodManager;
    protected Update updateTask;
    /**
     * The offsets are in g and are read from preferences in onResume. Each is removed from its
     * axis in onSensorChanged.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * onCreateView sets this to the gravity sensor when kalman is on and to the accelerometer
     * otherwise. Only the non-kalman branch of onResume registers it directly.
     */
    Sensor sensor;
    private org.achartengine.GraphicalView chartView;
    /**
     * Update appends one (time, g-force) point to this series on each tick. Only the instance
     * assigned last in onCreateView is added to dataset.
     */
    private org.achartengine.model.XYSeries gSeries;
    /**
     * rawValues is a copy of the event's values passed to the low-pass filter, and filteredValues
     * holds the filter's output, both still in m/s².
     */
    private float[] rawValues = new float[3];
    private float[] filteredValues = new float[3];
    private LowPassFilter kalmanFilter;
    boolean lowPass = false;
    private SensorManager sensorManager;
    /**
     * Wall-clock start of the recording in milliseconds. It is a double, so the division in
     * updateDisplay keeps fractions of a second.
     */
    double recordStart = 0.0f;
    double elapsedTime = 0;
    private String fileName = "";
    /**
     * Sample-rate modes loaded by loadPreferences. fastest defaults to true and the others to
     * false, and more than one may be true at once.
     */
    private boolean fastest;
    private boolean game;
    private boolean ui;
    private boolean normal;
    /**
     * Cell separator for the CSV file. loadPreferences switches it to a semicolon when the locale
     * writes decimals with a comma, so a value like 0,12345 does not split a cell.
     */
    String separator = ",";
    /**
     * Latest total g-force. onSensorChanged writes it and onProgressUpdate reads it for the chart.
     */
    double gForce = 0;
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * The g-force formatted to three decimals. The g-value text view and every recorded row use
     * it.
     */
    private String gforceText;
    /**
     * Counts complete rows added to buffer since the last write. Each row puts five strings in
     * buffer but adds one here, so 100 rows mean 500 strings.
     */
    private int bufferedCount = 0;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

    /**
     * resumeTime is the uptime at the tap that paused, and pauseTime the uptime at the tap that
     * resumed. Their difference is the length of that pause.
     */
    long resumeTime= 0, pauseTime= 0;
    long totalElapsed = 0;
    /**
     * Seconds spent paused. onProgressUpdate subtracts it from elapsedSeconds, so chart x values
     * skip the paused time.
     */
    long pausedTotal = 0;
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Latest per-axis values in g, after the offset or the filter. updateDisplay formats them for
     * the views and the rows.
     */
    private float accelX = 0;
    private float accelY = 0;
    private float accelZ = 0;
    /**
     * Pending CSV text, five strings per row: time, x, y and z each followed by the separator,
     * then the g-force with a newline. It is emptied each time its contents are appended to
     * logWriter.
     */
    ArrayList<String> buffer = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must be inflated first, because every view looked up below comes from
        // rootView.
        View rootView = inflater.inflate(
                R.layout.fragment_accelerometer, container, false);
        BottomNavigationView bottomNavigationView = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // The graph item keeps this fragment, and the vector and multichart items replace it in
        // content_frame. Returning false means the tapped item is not shown as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                Fragment fragment = null;
                switch (id) {
                    case R.id.graph:
                        break;
                    case R.id.vector:
                        fragment = new VectorAccelerometerFragment();
                        break;
                    case R.id.multichart:
                        fragment = new AccelerometerFragmentMultiGXYZ();
                        break;
                }

                if (fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
                return false;
            }
        });
        Locale.getDefault();
        // These symbols follow the default locale. A locale that writes 1,5 gives ',' here, which
        // loadPreferences turns into a ';' separator.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        xView = (TextView) rootView.findViewById(R.id.x_values);
        yView = (TextView) rootView.findViewById(R.id.y_values);
        zView = (TextView) rootView.findViewById(R.id.z_values);
        maxRangeView = (TextView) rootView.findViewById(R.id.max_range_textView);
        gValueView = (TextView) rootView.findViewById(R.id.valueg);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        lastUpdateTime = System.currentTimeMillis();

        // Each axis preference defaults to true. The fourteen checks below are mutually exclusive,
        // so at most one replacement is committed. All four true gives AccelerometerFragment, and
        // only g-force alone or no axis at all keeps this fragment.
        boolean accelG = preferences.getBoolean("axisAG",true);
        boolean accelX = preferences.getBoolean("axisAX",true);
        boolean accelY = preferences.getBoolean("axisAY",true);
        boolean accelZ = preferences.getBoolean("axisAZ",true);
        // This call sets kalman, which chooses the sensor a few steps below, and also sets the
        // separator from decimalSeparator.
        loadPreferences();
        if (accelG && accelX && accelY && accelZ) {
            Fragment fragment = new AccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (accelG && accelX && accelY && !accelZ) {
            Fragment fragment = new GXYAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (accelG && accelX && !accelY && accelZ) {
            Fragment fragment = new GXZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        if (accelG && !accelX && accelY && accelZ) {
            Fragment fragment = new GYZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (accelG && accelX && !accelY && !accelZ) {
            Fragment fragment = new GXAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && accelX && !accelY && !accelZ) {
            Fragment fragment = new XAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && !accelX && accelY && !accelZ) {
            Fragment fragment = new YAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        if (!accelG && !accelX && !accelY && accelZ) {
            Fragment fragment = new ZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && accelX && accelY && accelZ) {
            Fragment fragment = new XYZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && accelX && accelY && !accelZ) {
            Fragment fragment = new XYAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && accelX && !accelY && accelZ) {
            Fragment fragment = new XZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && !accelX && accelY && accelZ) {
            Fragment fragment = new YZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        if (accelG && !accelX && accelY && !accelZ) {
            Fragment fragment = new GYAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (accelG && !accelX && !accelY && accelZ) {
            Fragment fragment = new GZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        // This sensorManager is kept in a field and used by onResume, onPause and onDestroy.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float max = 0.f;
        try{
            // The maximum range is in m/s², so dividing by 9.8 gives g: 78.4 becomes 8.0 and is
            // shown as 8.00000. With no accelerometer the call throws, the catch keeps max at 0
            // and 0.00000 is shown. The range always comes from the accelerometer, even when
            // kalman switches to the gravity sensor below.
            max = (float) (sensor.getMaximumRange() / 9.8);
        }catch (Exception e){
              e.printStackTrace();
        }

        String maxStr = fiveDecimalFormat.format(max);
        // -1 is the int value of opaque white, the same as Color.WHITE.
        maxRangeView.setTextColor(-1);
        maxRangeView.setText(this.getString(R.string.maximum_range)+maxStr);
        if(kalman){
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }
        else{
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        chartRenderer.W(true);
        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton pause = rootView.findViewById(R.id.imageButton);
        final ImageButton restart = rootView.findViewById(R.id.restart_button);
        long add = SystemClock.uptimeMillis();
        // Captured as final so the rename dialog's OK handler can store the chosen file name.
        final SharedPreferences storedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The runnable runs after the button has been attached and laid out, and asks for one more
        // layout pass of it.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Android 6 and later, the explanation dialog is shown when permission is
                // missing. The check on the next line runs right after that dialog opens, not
                // after the user answers, so a first tap without permission leaves recordState
                // unchanged and recording only starts on a later tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }

                int permissionCheck = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    // The folder is created only when missing. mkdir makes just this one level
                    // under external storage.
                    File save_folder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!save_folder.exists()) {
                        save_folder.mkdir();
                    }
                    // Only a granted permission advances the state. Without it neither branch
                    // below runs, and the tap changes nothing but the reloaded preferences.
                    recordState++;
                }
                // Preferences are reloaded on each tap, so the separator and timestamp style in
                // force at that moment are used for the header and rows.
                loadPreferences();
                // Always the fixed working file. The stop branch renames it once the user confirms
                // a name.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");
                if(recordState == 1) {
                    Calendar cal = Calendar.getInstance();
                    // The default name is built from the current date and time. replaceAll removes
                    // the space between the date and time parts, so the suggested name has no
                    // whitespace.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = sdf.format(cal.getTime());
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStart = System.currentTimeMillis();

                    try {
                        // FileWriter is opened without append mode, so an earlier working log of
                        // the same name is overwritten. With a ',' separator the header reads
                        // time,x,y,z,gforce.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        logWriter.write("time" + separator + "x" + separator + "y" + separator + "z" + separator + "gforce" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On failure the state goes back to idle and the method returns, so the
                        // button keeps its start icon and no rows are collected.
                        logWriter = null;
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                if(recordState == 2) {
                    // Reached on the second granted tap. Rows still waiting in buffer, fewer than
                    // 100 since the last write, are joined and appended before the writer is
                    // flushed and closed.
                    Snackbar.make(getView(), R.string.data_recording_stopped , Snackbar.LENGTH_SHORT).show();
                    try {
                        String s = "";
                        for(String entry: buffer) {
                            s += entry;
                        }
                        logWriter.append(s);
                        logWriter.flush();
                        logWriter.close();
                        buffer.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // When the write fails, the writer is still closed, and the naming dialog
                        // below opens anyway.
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getString(R.string.file_name));
                    // The field's text starts empty, so after the append it holds just the
                    // timestamp name as a suggestion.
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    String m_Text = input.getText().toString();
                    m_Text+=fileName;
                    input.setText("");
                    input.append(m_Text);
                    dialog.setView(input);

                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The confirmed name is stored under fileName in the default
                            // preferences and used as the new file name with .csv added.
                            fileName = input.getText().toString();
                            SharedPreferences.Editor edit = storedPreferences.edit();
                            edit.putString("fileName", fileName);
                            edit.commit();
                            File renamedFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            boolean success = file.renameTo(renamedFile);
                            // When the rename fails, sharing falls back to the working file and
                            // the name shown and sent becomes accelerometer_log.
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                renamedFile = file;
                                fileName = "accelerometer_log";
                            }
                            // FileProvider turns the file into a content URI under the app's
                            // authority. The read-grant flag lets the app chosen in the share
                            // sheet open it.
                            Uri attachment = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", renamedFile);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, attachment);
                            startActivity(Intent.createChooser(intent,
                                    getString(R.string.share_file_using)));

                            View.OnClickListener myOnlyhandler = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            };
                            // The message stays until the user taps dismiss. The action's handler
                            // is empty, and a Snackbar dismisses itself when its action is tapped.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv",
                                    Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnlyhandler).show();
                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });


                        // show returns at once, so the lines after it run before the user presses
                        // OK. The rename and share happen later in the callback.
                        dialog.show();
                        input.requestFocus();
                        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the keyboard open so the name can be typed straight away.
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                        fab.setImageResource(R.drawable.ic_action_add);
                        recordState = 0;
                        buffer.clear();
                        // Stopping while paused folds the current pause into pausedTotal.
                        // resumeTime holds the uptime at the pause tap, so a 4000 ms pause with
                        // pausedTotal 0 adds 4. The pause state is then cleared so the next
                        // recording starts live.
                        if(pauseToggle == 1) {
                            pausedTotal += (SystemClock.uptimeMillis() - resumeTime + pausedTotal) / 1000;
                        }
                        pauseToggle = 0;
                        pause.setImageResource(R.drawable.pause);
                    }
                }
            });
        // Two taps make a full cycle: the first pauses and the second resumes. While paused, no
        // rows are recorded and the chart gets no new points.
        pause.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                pauseToggle += 1;
                // resumeTime stores the moment of pausing, despite its name. The pause length is
                // measured from it on the next tap.
                if(pauseToggle == 1) {
                    pause.setImageResource(R.drawable.play);
                    resumeTime = SystemClock.uptimeMillis();
                    if(recordState == 1)
                        Snackbar.make(getView(),R.string.recording_paused,Snackbar.LENGTH_LONG).show();
                }
                // The resume tap adds the length of the pause to pausedTotal and resets
                // pauseToggle to 0 in the same tap.
                if(pauseToggle == 2) {
                    pause.setImageResource(R.drawable.pause);
                    pauseToggle = 0;
                    pauseTime = SystemClock.uptimeMillis();
                    // With long division, a 5000 ms pause from pausedTotal 0 gives totalElapsed 5
                    // and pausedTotal 5. A second 3000 ms pause gives (3000 + 5) / 1000 = 3, so
                    // pausedTotal becomes 8.
                    totalElapsed = (pauseTime - resumeTime) + pausedTotal;
                    totalElapsed = totalElapsed / 1000;
                    resumeTime= 0;
                    pauseTime= 0;
                    pausedTotal = totalElapsed + pausedTotal;
                    if(recordState == 1)
                        Snackbar.make(getView(),R.string.recording_resumed,Snackbar.LENGTH_LONG).show();
                }
            }
        });
        restart.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Recreates the whole activity. See restartActivity for what is kept and what is
                // lost.
                restartActivity();
            }
        });

        // chart margins and text sizes per screen density
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                gSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                gSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                gSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                gSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 35, 40, 0});
                chartRenderer.j1(34);
                chartRenderer.U(34);
                chartRenderer.Y(34);
                chartRenderer.Z(34);
                gSeries = new org.achartengine.model.XYSeries("G-Force");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                gSeries = new org.achartengine.model.XYSeries("G-Force");
                break;
            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                gSeries = new org.achartengine.model.XYSeries("G-Force");
                // Densities between the two named constants, 480 and 640 dpi, for example 560, get
                // the largest values. Other unlisted densities, such as 420, keep the values set
                // just above.
                if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH &&
                        getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                }
                break;
        }
        chartRenderer.X(true);
        chartRenderer.T(this.getString(R.string.g_force_meter));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33,33,33));
        chartRenderer.s1(this.getString(R.string.time));
        chartRenderer.A1(this.getString(R.string.g_force));

        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33,33,33));
        chartRenderer.R(Color.WHITE);

        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        String seriesTitle = this.getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        // create a new series of data
        gSeries = new org.achartengine.model.XYSeries(seriesTitle);

        lineRenderer.f(Color.WHITE);
        chartRenderer.a(lineRenderer);

        gSeries = new org.achartengine.model.XYSeries("G-Force");
        // From here on, gSeries is the series held in dataset, and onProgressUpdate appends to it.
        dataset.b(gSeries);
        XYSeriesRenderer renderer = new XYSeriesRenderer();

        return rootView;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // The chart task loops until cancelled, so it is stopped when the fragment leaves its
        // activity.
        updateTask.cancel(true);
    }

      @Override
    public void onPause() {
        // cancel(true) interrupts the task's sleep, and the task ends on its next check.
        updateTask.cancel(true);
        // While recording, the listener stays registered, so onSensorChanged keeps delivering
        // readings. In modes where it calls updateDisplay directly, rows keep being added while
        // the fragment is not resumed.
        if (recordState!=1){
            sensorManager.unregisterListener(this);
        }
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything is unregistered first, so the registrations made further down replace earlier
        // ones rather than adding to them.
        sensorManager.unregisterListener(this);
        loadPreferences();
        // A task still running from before is cancelled before a new one starts, so only one loop
        // feeds the chart.
        if (updateTask != null && updateTask.getStatus() != Update.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());
        final SharedPreferences storedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean accelG = storedPreferences.getBoolean("axisAG",true);
        boolean accelX = storedPreferences.getBoolean("axisAX",true);
        boolean accelY = storedPreferences.getBoolean("axisAY",true);
        boolean accelZ = storedPreferences.getBoolean("axisAZ",true);
        final boolean smallLine = storedPreferences.getBoolean("linesmall",false);
        final boolean mediumLine = storedPreferences.getBoolean("linemedium",false);
        final boolean largeLine = storedPreferences.getBoolean("linelarge",false);

        lowPass = storedPreferences.getBoolean("lowpass", false);
        // The current field value is the fallback, so a missing key keeps the old offset. Before
        // the first resume that value is 0.
        offsetX = storedPreferences.getFloat("offsetx",offsetX);
        offsetY = storedPreferences.getFloat("offsety",offsetY);
        offsetZ = storedPreferences.getFloat("offsetz",offsetZ);

        boolean barMode = storedPreferences.getBoolean("vector_data_display_gforce",false);

        // When the FFT preference is on, this fragment is replaced by the FFT view. The code below
        // still runs.
        if(fftEnabled){
            Fragment fragment = new FftAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        // A new SmoothingFilter with coefficient 0.18 is made on each resume while lowPass is on.
        // onSensorChanged uses it only while lowPass is true.
        if(lowPass){
            kalmanFilter = new SmoothingFilter();
            ((SmoothingFilter)kalmanFilter).setCoefficient(0.18f);
        }

        // The keep-screen-on flag is set or cleared on every resume, so turning the preference off
        // takes effect too.
        boolean screen = storedPreferences.getBoolean("screen_on",false);
        if(screen) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both renderers start with 3, and each enabled preference overrides it in the order small
        // (1), medium (3), large (5). When several are on, the last one checked wins, so small
        // plus large gives 5.
        seriesRenderer.u(3);
        lineRenderer.u(3);
        if (smallLine) {
            seriesRenderer.u(1);
            lineRenderer.u(1);
        }
        if (mediumLine) {
            seriesRenderer.u(3);
            lineRenderer.u(3);
        }
        if (largeLine) {
            seriesRenderer.u(5);
            lineRenderer.u(5);
        }
        // These are the same fourteen axis checks as in onCreateView. They run again on every
        // resume, so a change made in settings takes effect when the user returns.
        if (accelG && accelX && accelY && accelZ) {
            Fragment fragment = new AccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (accelG && accelX && accelY && !accelZ) {
            Fragment fragment = new GXYAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (accelG && accelX && !accelY && accelZ) {
            Fragment fragment = new GXZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        if (accelG && !accelX && accelY && accelZ) {
            Fragment fragment = new GYZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (accelG && accelX && !accelY && !accelZ) {
            Fragment fragment = new GXAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        if (!accelG && accelX && !accelY && !accelZ) {
            Fragment fragment = new XAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && !accelX && accelY && !accelZ) {
            Fragment fragment = new YAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        if (!accelG && !accelX && !accelY && accelZ) {
            Fragment fragment = new ZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && accelX && accelY && accelZ) {
            Fragment fragment = new XYZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && accelX && accelY && !accelZ) {
            Fragment fragment = new XYAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && accelX && !accelY && accelZ) {
            Fragment fragment = new XZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!accelG && !accelX && accelY && accelZ) {
            Fragment fragment = new YZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        if (accelG && !accelX && accelY && !accelZ) {
            Fragment fragment = new GYAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (accelG && !accelX && !accelY && accelZ) {
            Fragment fragment = new GZAccelerometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        // The chart view is built only once. Later resumes reuse it with its data.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);

            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // handled only when a chart element was long pressed
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            org.achartengine.tools.ZoomListener zoomListener = new org.achartengine.tools.ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    double newZoomRate = e.a();
                }
                public void zoomReset() {

                }
            };

            chartView.b(zoomListener, true, true);

            org.achartengine.tools.PanListener panListener = new org.achartengine.tools.PanListener() {
                public void panApplied() {
                }

            };
            chartView.a(panListener);

            // The chart fills the container that has the chart id.
            layout.addView(chartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // In kalman mode the gravity sensor is registered once for each mode flag that is set, at
        // that flag's delay. With none set it is registered at the fastest delay.
        if (kalman){
            if(fastest || normal || ui || game) {
                if (fastest) {
                    sensorManager.registerListener(this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), sensorManager.SENSOR_DELAY_FASTEST);
                }
                if (game) {
                    sensorManager.registerListener(this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), sensorManager.SENSOR_DELAY_GAME);
                }
                if (ui) {
                    sensorManager.registerListener(this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), sensorManager.SENSOR_DELAY_UI);
                }
                if (normal) {
                    sensorManager.registerListener(this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), sensorManager.SENSOR_DELAY_NORMAL);
                }
            }  else sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            // The ui flag is not tested in this branch. ui alone ends up with the fastest
            // registration made by the else attached to the game test.
            if(fastest || normal || game) {
                if (fastest) {
                    sensorManager.registerListener(this, sensor, sensorManager.SENSOR_DELAY_FASTEST);
                }
                if (normal) {
                    // Numbers other than the SENSOR_DELAY constants are taken as a sampling period
                    // in microseconds, so 1000 asks for events about every millisecond. The thread
                    // below still paces the rows at one per 1000 ms.
                    sensorManager.registerListener(this, sensor, 1000);
                    // The earlier thread is stopped first, so only one pacing thread runs.
                    if(dataThread != null) {
                        dataThread.interrupt();
                    }
                    dataThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The loop ends when interrupted, either through the
                                // InterruptedException from sleep or through the flag at the loop
                                // test. It also returns once the fragment has no activity.
                                while (!this.isInterrupted()) {
                                    Thread.sleep(1000);
                                    if (getActivity() != null) {
                                        // updateDisplay sets TextView text, so it has to run on
                                        // the UI thread and is posted there.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateDisplay();
                                            }
                                        });
                                    } else {
                                       return;
                                    }
                                }
                            } catch (InterruptedException e) {
                                System.out.println("missing activity");
                            }
                        }
                    };

                    dataThread.start();
                }
            }
            // The else after this block belongs to the game test alone. Whenever game is off, a
            // registration at the fastest delay is made in addition to any made above.
            if ( game) {
                // Float division: sampleRate 1 (the default) gives 1000, 10 gives 100, anything
                // above 1000 gives 0, and 0 gives Infinity, which the cast turns into
                // Integer.MAX_VALUE. The same number is passed as microseconds to registerListener
                // and as milliseconds to sleep, so 10 means ten rows a second.
                int delay =  (int)(1000/sampleRate);
                sensorManager.registerListener(this, sensor, delay);
                if(dataThread != null) {
                    dataThread.interrupt();
                }
                dataThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (!this.isInterrupted()) {
                                // The thread sleeps delay milliseconds between updateDisplay
                                // calls, so this interval, not the sensor rate, sets how often
                                // rows are added.
                                Thread.sleep(delay);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateDisplay();
                                        }
                                    });
                                } else {
                                    return;
                                }
                            }
                        } catch (InterruptedException e) {
                            System.out.println("missing activity");
                        }
                    }
                };

                dataThread.start();
            }
            else sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        // Android gives acceleration in m/s², and dividing by 9.8 gives g: a reading of 9.8
        // becomes 1.0.
        this.accelX = (float) (event.values[0] / 9.8);
        this.accelY = (float) (event.values[1] / 9.8);
        this.accelZ = (float) (event.values[2] / 9.8);
        // Both branches subtract the offset. An offset of 0.05 gives accelX − 0.05, and −0.05
        // gives accelX + 0.05. Zero takes the second branch and adds nothing.
        accelX = (offsetX>0.0f?accelX-offsetX:accelX+Math.abs(offsetX));
        accelY = (offsetY>0.0f?accelY-offsetY:accelY+Math.abs(offsetY));
        accelZ = (offsetZ>0.0f?accelZ-offsetZ:accelZ+Math.abs(offsetZ));
        // With lowPass on, the axis values are recomputed from the filtered raw readings divided
        // by 9.8. These replace the offset-corrected values from just above.
        if(lowPass){
            // The system may reuse SensorEvent objects, so the readings are copied into rawValues
            // before they are filtered.
            System.arraycopy(event.values,0,rawValues,0,event.values.length);
            filteredValues = kalmanFilter.filter(rawValues);
            accelX = (float) (filteredValues[0] / 9.8);
            accelY = (float) (filteredValues[1] / 9.8);
            accelZ = (float) (filteredValues[2] / 9.8);
        }
        // The g-force is the length of the vector in g. For (0.6, 0, 0.8): sqrt(0.36 + 0 + 0.64) =
        // 1, shown as 1.000.
        double sumOfSquares = (accelX * accelX) + (accelY * accelY) + (accelZ * accelZ);
        this.gForce = Math.sqrt(sumOfSquares);
        gforceText = threeDecimalFormat.format(this.gForce);
        // In fastest, UI and gravity modes every sensor event refreshes the display and may add a
        // CSV row. In the normal and game modes, dataThread sets the pace of rows, not the sensor rate.
        if (fastest || kalman || !(normal || game)) {
            updateDisplay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Interrupting ends the pacing thread, so no updateDisplay calls are posted after the
        // fragment stops.
        if(dataThread != null) {
            dataThread.interrupt();
        }
    }

    @Override
    public void onDestroy() {
        // A recording still running when the fragment goes away is ended here: pending rows are
        // written, the log file is closed and the sensor listener is released.
        if (recordState == 1 && logWriter != null) {
            try {
                String s = "";
                for(String entry: buffer) {
                    s += entry;
                }
                logWriter.append(s);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            buffer.clear();
            recordState = 0;
        }
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Must run on the UI thread, because it sets TextView text. onSensorChanged and the pacing
     * thread are its callers, and they reach it on the UI thread.
     */
    public void updateDisplay(){
                gValueView.setText(" = "+gforceText);
                this.xText = fiveDecimalFormat.format(accelX);
                this.yText = fiveDecimalFormat.format(accelY);
                this.zText = fiveDecimalFormat.format(accelZ);
                // The two row branches differ only in the time column and exclude each other
                // through localTimestamps. Both require recording and not paused.
                if(recordState == 1 && pauseToggle == 0 && recordingOffset >= 0 && !localTimestamps){
                    // recordStart is a double, so the division keeps fractions: 2500 ms gives 2.5.
                    // With ',' as separator the row reads 2.50000,0.01000,-0.02000,0.99000,0.990
                    // and ends in a newline.
                    this.elapsedTime = (System.currentTimeMillis()-recordStart)/1000;
                    timeText = fiveDecimalFormat.format(elapsedTime);
                    buffer.add(timeText+separator);
                    buffer.add(xText+separator);
                    buffer.add(yText+separator);
                    buffer.add(zText+separator);
                    buffer.add(gforceText+"\n");
                    bufferedCount++;
                }
                // In the time-of-day format the first column follows the pattern HH:mm:ss:SSS,
                // with milliseconds after the last colon.
                if(recordState == 1 && pauseToggle == 0 && recordingOffset >= 0 && localTimestamps){
                    Calendar cal = Calendar.getInstance();
                    Date d = cal.getTime();
                    SimpleDateFormat localDate = new SimpleDateFormat("HH:mm:ss:SSS");
                    buffer.add(localDate.format(cal.getTime())+separator);
                    buffer.add(xText+separator);
                    buffer.add(yText+separator);
                    buffer.add(zText+separator);
                    buffer.add(gforceText+"\n");
                    bufferedCount++;
                }
                // write buffered rows to the log file every 100 samples
                if(bufferedCount == 100){
                    // The 500 strings of 100 rows are joined and appended in one write. logWriter
                    // is open here, because rows are added only while recordState is 1, and that
                    // state is set only after the file opened. A failed write is only printed, and
                    // the rows are still dropped from buffer.
                    String s = "";
                    for(String entry: buffer) {
                        s += entry;
                    }
                    try {
                        logWriter.append(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bufferedCount = 0;
                    buffer.clear();
                }
                // The screen shows two decimals, while the rows in the file keep five.
                xView.setText("x: " + twoDecimalFormat .format(accelX) + " ");
                yView.setText("y: " + twoDecimalFormat .format(accelY) + " ");
                zView.setText("z: " + twoDecimalFormat .format(accelZ) + " ");
    }

    /**
     * Reads all mode and recording preferences into fields. Both onCreateView and onResume call
     * it, and the record button calls it again on each tap.
     */
    private void loadPreferences() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A decimal separator other than ',' or '.' leaves separator as it was, which is ','
        // unless set before.
        if(decimalSeparator == ',') separator = ";";
        if(decimalSeparator == '.') separator = ",";
        this.localTimestamps = settings.getBoolean("checkboxPrefLocal",false);
        this.fastest = settings.getBoolean("fastest", true);
        this.game = settings.getBoolean("game", false);
        this.ui = settings.getBoolean("ui", false);
        this.normal = settings.getBoolean("normal", false);
        boolean avg = settings.getBoolean("movingaverage", false);
        this.kalman = settings.getBoolean("kalman", false);
        this.fftEnabled = settings.getBoolean("fftgforce", false);
        // The default of 1.0 gives a 1000 ms interval in game mode.
        this.sampleRate = settings.getFloat("customSample",1.0f);
    }

    /**
     * Ticks about ten times a second in the background. Each tick publishes progress, so
     * onProgressUpdate runs on the UI thread and adds one chart point, whatever the sensor rate.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        /**
         * The loop only ends through the isCancelled check. Any exception is printed and the loop
         * goes on.
         */
        @Override
        protected String doInBackground(Context... params) {
            int count = 0;
            while(true) {
                try {
                    // cancel(true) interrupts this sleep. The catch at the end swallows the
                    // exception, the loop repeats, and after the next sleep isCancelled returns
                    // true and the task ends.
                    Thread.sleep(100);
                    double maxX = chartRenderer.s0();
                    double maxY = chartRenderer.u0();
                    elapsedSeconds += 0.1;

                    if (isCancelled()) return "COMPLETE!";
                    // This runs when either value read from chartRenderer is not
                    // ±Double.MAX_VALUE. minXPlot is maxXPlot minus the gap between them: for
                    // example maxXPlot 40, maxX 20 and maxY 0 give 20. While paused, a different
                    // call is made and the bounds are left alone.
                    if ((maxX != Double.MAX_VALUE && maxX != -Double.MAX_VALUE) || (maxY != Double.MAX_VALUE && maxY != -Double.MAX_VALUE)){
                        double maxXPlot = dataset.d(0).l();
                        double minXPlot = maxXPlot-Math.abs(maxX-maxY);

                        if(pauseToggle == 1) chartRenderer.l1(true, true);
                        else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxXPlot);
                            chartRenderer.q1(minXPlot);
                        }
                    }
                    publishProgress(count);
                    count++;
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
         * Runs on the UI thread after each publishProgress, so the series and the chart view are
         * changed there.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The x value leaves out paused time: 30.0 s elapsed with 8 s paused gives 22.0. While
            // paused, no point is added and the view is not redrawn.
            if(pauseToggle != 1) gSeries.a(elapsedSeconds-pausedTotal, gForce);
            double maxXPlot = dataset.d(0).l();
            // The bounds are set only while maxXPlot is below 24. At 10, minXPlot is −11 and both
            // are passed on. At 30 it is 9, so this is skipped and the values from doInBackground
            // stay.
            double minXPlot = maxXPlot-21;
            if(minXPlot < 3) {
                chartRenderer.q1(minXPlot);
                chartRenderer.o1(maxXPlot);
            }
            if(chartView != null && pauseToggle != 1) {
                chartView.c();
            }
        }
    }

    /**
     * Nothing happens when the permission is already granted. Otherwise the system request is made
     * only after the user presses OK in the explanation dialog.
     */
    public void requestStoragePermission() {
        int permissionCheck = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(this.getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Request code 1 marks this request in the activity's permission result.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();

        }
    }

    /**
     * The chart task is cancelled before the activity finishes, so its loop does not outlive the
     * fragment.
     */
    private void restartActivity(){
        updateTask.cancel(true);
        // The activity's own intent is reused with the no-animation flag. Finishing and then
        // starting it gives fresh fragments, so the chart and counters start over, and a recording
        // still open is written and closed by onDestroy.
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }
}
