/*
 * Shows the X and Z components of the magnetometer reading on a scrolling chart, with live Bx, By,
 * Bz and total text, and can record all four values to a CSV file that is then renamed and shared.
 * onSensorChanged applies the stored offsets, updates the labels, drives an alert tone and buffers
 * CSV rows. The Update task ticks every 100 ms to advance chartSeconds and, on the UI thread, adds
 * the latest xField and zField to the chart. The floating button moves recordingState through
 * start and stop, and the image button toggles pauseState; pausedSeconds is subtracted from chart
 * time so the time axis shifts back by the paused span in whole seconds. onCreateView and onResume
 * both read the axis preferences and swap in another fragment unless only X and Z, or no axis, are
 * chosen; onResume starts the listener and the task, and onPause stops them, except that the
 * listener stays registered while recording.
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
import java.util.Iterator;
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
 * Implements SensorEventListener itself, so onResume registers this fragment directly and the
 * sensor calls onSensorChanged and onAccuracyChanged on it.
 */
public class XZMagnetometerFragment extends Fragment implements SensorEventListener {

    /**
     * Created the first time onResume finds it null, then reused, because it is added to the chart
     * layout only once; onProgressUpdate skips its call on it while it is still null.
     */
    private GraphicalView chartView;
    /**
     * Holds bxSeries and then bzSeries, added in that order at the end of onCreateView and filled
     * from onProgressUpdate.
     */
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    private XYSeries bxSeries;
    private XYSeries bzSeries;

    TextView gValueView, xValueView, yValueView, zValueView;

    /**
     * Chart time in seconds, advanced by 0.1 on each pass of the background loop rather than read
     * from a clock, so after 50 passes it is about 5.0. onProgressUpdate places points at
     * chartSeconds minus pausedSeconds.
     */
    double chartSeconds;
    /**
     * Per-axis calibration offsets read in onResume from offsetxmagnetometer, offsetymagnetometer
     * and offsetzmagnetometer and subtracted from every reading. The current value serves as the
     * default, so a missing key keeps what was there, which starts as 0.
     */
    float offsetX;
    float offsetY;
    float offsetZ;

    private SensorManager sensorManager;
    Sensor magnetometer;

    protected Update updateTask;

    /**
     * Locale decimal separator captured in onCreateView; loadPreferences uses it to pick
     * csvSeparator so that numbers and columns never share a character.
     */
    char decimalSeparator;
    /**
     * Uptime in milliseconds when the current pause began and ended; both go back to 0 once a
     * resume has been accounted for.
     */
    long pauseStartMillis;
    long pauseEndMillis;
    /**
     * Length of the latest pause in whole seconds, worked out on resume and then added to
     * pausedSeconds.
     */
    long lastPauseSeconds;
    /**
     * Running total of paused time in whole seconds, subtracted from chartSeconds when points are
     * plotted so the time axis does not jump forward by the paused span.
     */
    long pausedSeconds;

    /**
     * 0 while running and 1 while paused; the image button increments it and folds 2 back to 0.
     * The background loop, onProgressUpdate and onSensorChanged all read it.
     */
    public int pauseState;
    /**
     * Read from the orientation preference in onCreateView; 1 locks landscape and any other value
     * locks portrait.
     */
    int orientationSetting;
    /**
     * 0 when idle and 1 while recording. The record button increments it, the value 2 triggers the
     * stop branch, and that branch sets it back to 0. onPause keeps the listener registered, and
     * onDestroy flushes the file, only while it is 1.
     */
    int recordingState;

    /**
     * Sensor rate flags from preferences. onResume registers the listener once for each flag that
     * is set, and at the fastest rate when none is.
     */
    private boolean gameMode;
    private boolean fastestMode;
    private boolean uiMode;
    private boolean normalMode;

    /**
     * When set, CSV rows start with wall-clock time in the form HH:mm:ss:SSS instead of seconds
     * since recording began.
     */
    boolean useLocalTime;

    /**
     * Created and set to volume 100 in onCreateView and released in onPause; while it plays, a
     * worker thread started in onSensorChanged keeps calling writeBuffer.
     */
    private AlertTone alertTone;
    /**
     * alertEnabled follows whether alertValueMagnetometer holds a non-empty value. alertThreshold
     * is the total field at or above which the tone plays, starting at 200, and the tone frequency
     * starts at 440. alertActive latches while the tone plays.
     */
    boolean alertEnabled = false;
    int alertFrequency = 440;
    boolean alertActive = false;
    float alertThreshold = 200;

    String alertValue;
    String timeString;

    /**
     * Wall-clock start of the current recording in milliseconds; recordSeconds is the elapsed time
     * written as the first CSV column, so 2345 ms after the start it is 2.345.
     */
    double recordStartMillis = 0;
    double recordSeconds = 0;

    /**
     * Set from the gauss preference; it only selects which string resource onResume passes to
     * chartRenderer.A1, and nothing in this class rescales the readings.
     */
    boolean gaussUnits;

    XYSeriesRenderer xSeriesRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zSeriesRenderer = new XYSeriesRenderer();

    /**
     * Column separator, ',' by default. loadPreferences switches it to ';' when the locale writes
     * decimals with a comma, so a value such as 1,25 stays one field.
     */
    String csvSeparator = ",";

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Open only between the start and stop taps: created at start with the header row, appended to
     * every 100 rows by onSensorChanged, and flushed and closed on stop or in onDestroy.
     */
    private BufferedWriter logWriter;

    InputMethodManager inputMethodManager;
    double totalValue = 0;

    DecimalFormat preciseFormat = new DecimalFormat("0.000");

    /**
     * Root of the PhysicsToolboxSuitePro folder. The working file is always written there as
     * accelerometer_log.csv and is renamed when recording stops.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Rows added to csvBuffer since the last write; when it reaches exactly 100, onSensorChanged
     * writes the buffer out and resets the count.
     */
    private int pendingRowCount = 0;

    /**
     * Set to a timestamp when recording begins, replaced by what the user types in the save
     * dialog, and set to accelerometer_log if the rename fails.
     */
    private String fileName = "";

    /**
     * Two decimals for the labels and CSV values, rounded, so 12.346 shows as 12.35; the separator
     * follows the default locale.
     */
    DecimalFormat valueFormat = new DecimalFormat("0.00");

    float format;
    /**
     * Latest offset-corrected components; onSensorChanged writes them and onProgressUpdate reads
     * xField and zField for the chart.
     */
    private float xField = 0, yField = 0, zField = 0;

    private String totalText;

    /**
     * Pending CSV text, five strings per row (time, Bx, By, Bz and total with the newline). It is
     * joined and written every 100 rows, at stop and in onDestroy.
     */
    ArrayList<String> csvBuffer = new ArrayList<String>();

    /**
     * Magnitude of the corrected field. onProgressUpdate adds chart points only while it is above
     * 0.2, so nothing is plotted before the first reading arrives.
     */
    double totalField = 0;

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Wired to the restart button. It cancels the update task and removes the sensor listener
     * before replacing this fragment with MagnetometerFragment, so neither goes on running after
     * the switch.
     */
    private void returnToMain(){

        updateTask.cancel(true);
        sensorManager.unregisterListener(XZMagnetometerFragment.this);
        Fragment Magnetometer = new MagnetometerFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, Magnetometer);
        transaction.commit();

    }

    /**
     * Check to see if we have the necessary permissions for this app, and ask
     * for them if we don't.
     */
    public void requestStoragePermission() {
        // Does nothing when write access is already granted. Otherwise it shows a dialog whose OK
        // button asks the system for WRITE_EXTERNAL_STORAGE with request code 1.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });

            builder.show();
        }
    }

    /**
     * Ends the background loop when the fragment leaves its activity; cancel(true) interrupts the
     * sleep, and the loop returns on its next pass.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    /**
     * Inflates the layout; wires the navigation, record, pause and restart buttons; applies the
     * orientation and axis preferences; and sets up chart styling and the two series. The chart
     * view itself is attached later, in onResume.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_magnetometer, container, false);
        BottomNavigationView bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
        // The graph item is this screen, so it leaves selectedFragment null and nothing is
        // replaced. Returning false means the tapped item is not shown as selected.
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
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }

                        return false;
                    }
                });

        Locale.getDefault();
        // The no-argument DecimalFormatSymbols constructor uses the default locale, so
        // decimalSeparator is ',' in locales that write decimal commas and '.' in English.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = symbols.getDecimalSeparator();

        alertTone = new AlertTone();
        alertTone.setVolume(100);

        xValueView = (TextView) view.findViewById(R.id.x_values);
        yValueView = (TextView) view.findViewById(R.id.y_values);
        zValueView = (TextView) view.findViewById(R.id.z_values);
        gValueView = (TextView) view.findViewById(R.id.valueg);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        gValueView.setTextColor(Color.CYAN);

        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        useLocalTime = defaultSharedPreferences.getBoolean("checkboxPrefLocal", false);

        boolean checkboxPrefMagnetometerT = defaultSharedPreferences.getBoolean("axisMT", true);
        boolean checkboxPrefMagnetometerX = defaultSharedPreferences.getBoolean("axisMX", true);
        boolean checkboxPrefMagnetometerY = defaultSharedPreferences.getBoolean("axisMY", true);
        boolean checkboxPrefMagnetometerZ = defaultSharedPreferences.getBoolean("axisMZ", true);

        // Each block below matches one combination of the four axis preferences (total, X, Y, Z)
        // and replaces this fragment with the matching screen. Fourteen of the sixteen
        // combinations are listed. X and Z only, or nothing selected, match no block and leave
        // this fragment in place. onResume repeats the same table, so a new screen must be added
        // in both.
        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment Magnetometer = new MagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, Magnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GXYMagnetometer = new GXYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GXYMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment GXZMagnetometer = new GXZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GXZMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment GYZMagnetometer = new GYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GYZMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GXMagnetometer = new GXMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GXMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment XMagnetometer = new XMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, XMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment YMagnetometer = new YMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, YMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment ZMagnetometer = new ZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, ZMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment XYZMagnetometer = new XYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, XYZMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment XYMagnetometer = new XYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, XYMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment YZMagnetometer = new YZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, YZMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GYMagnetometer = new GYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GYMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment GZMagnetometer = new GZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GZMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GMagnetometer = new GMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GMagnetometer);
            transaction.commit();
        }

        magnetometer.getMaximumRange();

        chartRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        orientationSetting = preferences.getInt("orientation", orientationSetting);
        if (orientationSetting == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Posted so the layout request runs after the button's first layout pass.
        fab.post(new Runnable() {
            @Override
            public void run(){
                fab.requestLayout();
            }
        });

        // Each tap advances recordingState, but only when write permission is held at that moment,
        // giving 1 (start) or 2 (stop). A tap without permission leaves the state as it was.
        fab.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                final Context context = getContext();
                // From Android 6 on, this permission is granted at runtime. The dialog is shown
                // asynchronously, so the check below still sees the old result, and recording
                // starts only on a tap made after access is granted.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }

                int permission = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permission == PackageManager.PERMISSION_GRANTED)
                {
                    // mkdir creates only the last folder, so this relies on the external storage
                    // root already existing.
                    File directory = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!directory.exists()) {
                        directory.mkdir();
                    }

                    recordingState++;
                }

                // Refreshes csvSeparator and the flags before the header is written, so the header
                // and the rows use the same separator.
                loadPreferences();

                // The same path the writer opens below; the stop branch renames this File to the
                // name typed in the dialog.
                final File logFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");

                if (recordingState == 1) {

                    // Builds a timestamp for the default file name. Removing whitespace joins the
                    // date and time parts, so the pattern yyyy-MM-dd HH.mm.ss yields one token
                    // shaped like yyyy-MM-ddHH.mm.ss.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());

                    fileName = formattedDate;

                    fileName = fileName.replaceAll("\\s+","");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();

                    // recordSeconds is measured from here with currentTimeMillis, apart from
                    // chartSeconds and pausedSeconds, so pauses are not subtracted from the CSV
                    // time column.
                    recordStartMillis = System.currentTimeMillis();

                    try {
                        // FileWriter without append mode truncates any earlier
                        // accelerometer_log.csv. If opening fails, the state returns to 0 and the
                        // icon stays unchanged, so the next tap tries to start again.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        logWriter.write("time" + csvSeparator + "Bx" + csvSeparator + "By" + csvSeparator + "Bz" + csvSeparator + "BT" + '\n');
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Writes out whatever is still buffered, closes the file, then asks for a name.
                // The dialog does not block: the lines after builder.show() run at once, and the
                // OK handler renames and shares the file later.
                if (recordingState == 2) {

                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    try {
                        // The buffered strings are joined into one and appended in a single call.
                        Iterator iterator = csvBuffer.iterator();
                        String pendingRows = "";
                        while (iterator.hasNext()) {
                            pendingRows += (String) iterator.next();
                        }
                        logWriter.append(pendingRows);
                        logWriter.flush();
                        logWriter.close();
                        csvBuffer.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setTextColor(Color.WHITE);

                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The field is still empty here, so prefilledName equals fileName; setText
                    // then append leaves the cursor after the suggested name.
                    String prefilledName = text.getText().toString() + (fileName);

                    text.setText("");

                    text.append(prefilledName);
                    builder.setView(text);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The typed name is stored under fileName in the default preferences,
                            // and commit() writes it synchronously.
                            fileName = text.getText().toString();

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            File magnetometerFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // If the rename fails, the share intent points at the original
                            // file and name.
                            boolean success = logFile.renameTo(magnetometerFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                magnetometerFile = logFile;
                                fileName = "accelerometer_log";
                            }

                            // The authority string must match the provider the app declares; the
                            // content URI together with FLAG_GRANT_READ_URI_PERMISSION lets the
                            // chosen app read the file.
                            Uri fileUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", magnetometerFile);

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, csvBuffer.toString());
                            intent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));

                            // The snackbar action needs a listener; tapping it only dismisses the
                            // indefinite snackbar.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };

                            Snackbar.make(getView(), getString(R.string.file_saved) + " " + "/PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnClickListener).show();

                            // Hides the keyboard that was forced open for the name field below.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        }
                    });
                    builder.show();
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED keeps the keyboard up for the name field until the OK handler
                    // hides it.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    // The state resets here, right after show(), so recording has already stopped
                    // while the dialog is open, and the next tap starts a new recording.
                    recordingState = 0;
                    csvBuffer.clear();
                    // A pause still open at stop is added to pausedSeconds with a formula of the
                    // same shape as on resume; then the pause is cleared and the button shows the
                    // pause icon again.
                    if (pauseState == 1) {
                        pausedSeconds += (SystemClock.uptimeMillis() - pauseStartMillis + pausedSeconds) / 1000;
                    }
                    pauseState = 0;
                    imageButton.setImageResource(R.drawable.pause);
                }
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {

                // The counter toggles between 1 (paused) and 2, which resumes and resets it to 0.
                // pauseStartMillis holds the moment the pause began.
                pauseState++;

                if (pauseState == 1) {

                    imageButton.setImageResource(R.drawable.play);

                    pauseStartMillis = SystemClock.uptimeMillis();

                    // The pause applies whether or not a recording is running: onProgressUpdate
                    // stops adding points and onSensorChanged stops adding rows; the snackbar
                    // appears only while recording.
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }

                if (pauseState == 2) {

                    imageButton.setImageResource(R.drawable.pause);

                    pauseState = 0;

                    pauseEndMillis = SystemClock.uptimeMillis();

                    // Worked example: with pausedSeconds at 2 and a 3000 ms pause, (3000 + 2) /
                    // 1000 is 3 in long division, so pausedSeconds becomes 5; fractions of a
                    // second are dropped.
                    lastPauseSeconds = (pauseEndMillis - pauseStartMillis) + pausedSeconds;

                    lastPauseSeconds = lastPauseSeconds / 1000;

                    pauseStartMillis = 0;
                    pauseEndMillis = 0;

                    pausedSeconds += lastPauseSeconds;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                returnToMain();
            }
        });

        // Picks margins and a value for the four renderer calls by density bucket. Densities that
        // are not a named bucket fall to default, where 481 to 639 dpi, such as 560, get the same
        // values as XXXHIGH (640), and any other density, such as 420, gets the XHIGH values.
        int dpiValue = 0;
        dpiValue = getResources().getDisplayMetrics().densityDpi;
        switch(dpiValue)
        {
            case DisplayMetrics.DENSITY_LOW:

                chartRenderer.setMargins(new int[] { 20, 30, 15, 0 });
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;

            case DisplayMetrics.DENSITY_MEDIUM:

                chartRenderer.setMargins(new int[] { 20, 30, 15, 0 });
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;

            case DisplayMetrics.DENSITY_HIGH:

                chartRenderer.setMargins(new int[] { 20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;

            case DisplayMetrics.DENSITY_XHIGH:

                chartRenderer.setMargins(new int[]{ 20, 30, 25, 0 });
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;

            case DisplayMetrics.DENSITY_XXHIGH:

                chartRenderer.setMargins(new int[]{ 20, 35, 40, 0 });
                chartRenderer.j1(33);
                chartRenderer.U(33);
                chartRenderer.Y(33);
                chartRenderer.Z(33);
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:

                chartRenderer.setMargins(new int[]{ 20, 65, 105, 0 });
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;

            default:

                chartRenderer.setMargins(new int[]{ 20, 35, 25, 0 });
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);

                if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {

                    chartRenderer.setMargins(new int[] { 20, 65, 105, 0 });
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
        chartRenderer.A1(getString(R.string.magnetic_field));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        String title = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        new XYSeries(title);
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);
        // rgb(211, 47, 47) is a red and rgb(79, 195, 247) a light blue. xSeriesRenderer and
        // zSeriesRenderer are handed to chartRenderer in the same order in which bxSeries and
        // bzSeries are handed to dataset.
        xSeriesRenderer.f(Color.rgb(211, 47, 47));
        zSeriesRenderer.f(Color.rgb(79, 195, 247));
        chartRenderer.a(xSeriesRenderer);
        chartRenderer.a(zSeriesRenderer);

        bxSeries = new XYSeries("Bx");
        XYSeries bySeries = new XYSeries("By");
        bzSeries = new XYSeries("Bz");
        XYSeries btotalSeries = new XYSeries("Btotal");
        dataset.b(bxSeries);
        dataset.b(bzSeries);
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

        return view;
    }

    /**
     * Background ticker whose doInBackground never returns on its own: it loops until cancelled,
     * publishing every 100 ms so that onProgressUpdate can add points on the UI thread. onResume
     * starts a fresh instance, and onPause, onDetach and returnToMain cancel it.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            int count = 0;

            while (true) {
                try {
                    // Sleep a tenth of a second
                    Thread.sleep(100);

                    double xMin = chartRenderer.s0();
                    double xMax = chartRenderer.u0();
                    // chartSeconds is advanced on this worker thread and read in onProgressUpdate
                    // on the UI thread.
                    chartSeconds += 0.1;

                    // cancel(true) interrupts Thread.sleep. The exception is caught below, the
                    // loop comes round, sleeps again, and returns here.
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // Runs once either xMin or xMax differs from both Double.MAX_VALUE and
                    // -Double.MAX_VALUE. newXMin keeps the current span: with xMin 5, xMax 25 and
                    // latestX 40 it is 40 - 20 = 20.
                    if ((xMin != Double.MAX_VALUE && xMin != -Double.MAX_VALUE) || (xMax != Double.MAX_VALUE && xMax != -Double.MAX_VALUE)) {

                        chartRenderer.G0();
                        double latestX = dataset.d(1).l();
                        double newXMin = latestX - Math.abs(xMin - xMax);

                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(latestX);
                            chartRenderer.q1(newXMin);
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

        @Override
        protected void onProgressUpdate(Integer... count) {
            super.onProgressUpdate(count);

            if (pauseState != 1){

                if (totalField > 0.2) {

                    bxSeries.a(chartSeconds - pausedSeconds, xField);
                    bzSeries.a(chartSeconds - pausedSeconds, zField);
                }
            }

            // While newXMin = latestX - 21 is below 3, that is while latestX is under 24, both
            // bounds are passed on every tick; latestX 10 gives -11 and 10. After that, bounds
            // come from the background loop's branch.
            double latestX = dataset.d(1).l();
            double newXMin = latestX - 21;

            if (newXMin < 3) {
                chartRenderer.q1(newXMin);
                chartRenderer.o1(latestX);
            }

            // chartView.c() is skipped while paused and until onResume has created the chart view.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }

    /**
     * Restarts the ticker; rereads the preferences for time, rates, alert, axes, line width,
     * offsets, screen wake and units; reroutes when the axis choice no longer fits; attaches the
     * chart once; and registers the sensor listener.
     */
    @Override
    public void onResume(){
        super.onResume();

        // A task that has not finished is cancelled before the new one starts, so only the new
        // loop goes on advancing chartSeconds once the old one sees its cancellation.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED){
            updateTask.cancel(true);
        }

        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = defaultSharedPreferences.getBoolean("checkboxPrefLocal", false);

        fastestMode = defaultSharedPreferences.getBoolean("fastest", false);
        gameMode = defaultSharedPreferences.getBoolean("game", false);
        uiMode = defaultSharedPreferences.getBoolean("ui", false);
        normalMode = defaultSharedPreferences.getBoolean("normal", false);

        alertValue = defaultSharedPreferences.getString("alertValueMagnetometer", alertValue);

        // An empty or missing value disables the alert. Any other value must parse as a float and
        // becomes the threshold, so "50" plays the tone at a total of 50 or more.
        if (alertValue != null && !alertValue.isEmpty()) {
            alertEnabled = true;
            alertThreshold = Float.parseFloat(alertValue);
        }

        else {
            alertEnabled = false;
        }

        boolean checkboxPrefMagnetometerT = defaultSharedPreferences.getBoolean("axisMT", true);
        boolean checkboxPrefMagnetometerX = defaultSharedPreferences.getBoolean("axisMX", true);
        boolean checkboxPrefMagnetometerY = defaultSharedPreferences.getBoolean("axisMY", true);
        boolean checkboxPrefMagnetometerZ = defaultSharedPreferences.getBoolean("axisMZ", true);

        boolean linesmall = defaultSharedPreferences.getBoolean("linesmall", false);
        boolean linemedium = defaultSharedPreferences.getBoolean("linemedium", false);
        boolean linelarge = defaultSharedPreferences.getBoolean("linelarge", false);

        offsetX = defaultSharedPreferences.getFloat("offsetxmagnetometer", offsetX);
        offsetY = defaultSharedPreferences.getFloat("offsetymagnetometer", offsetY);
        offsetZ = defaultSharedPreferences.getFloat("offsetzmagnetometer", offsetZ);

        boolean checkboxPrefWakelock = defaultSharedPreferences.getBoolean("screen_on", false);
        gaussUnits = defaultSharedPreferences.getBoolean("gauss", false);
        // The default string is passed first, so turning gauss off restores it on the next resume.
        chartRenderer.A1(getString(R.string.magnetic_field));
        if (gaussUnits) chartRenderer.A1(getString(R.string.magnetic_gauss));

        // The screen_on preference keeps the display awake through the window flag, and clearing
        // the flag otherwise undoes an earlier setting.
        if (checkboxPrefWakelock) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // 3 is the default. Each set flag overrides it in turn, so when several are set the last
        // one checked, linelarge, wins.
        xSeriesRenderer.u(3);
        zSeriesRenderer.u(3);
        if (linesmall) {
            xSeriesRenderer.u(1);
            zSeriesRenderer.u(1);
        }
        if (linemedium) {
            xSeriesRenderer.u(3);
            zSeriesRenderer.u(3);
        }
        if (linelarge) {
            xSeriesRenderer.u(5);
            zSeriesRenderer.u(5);
        }

        // The same routing table as in onCreateView, so a change to the axis preferences takes
        // effect on resume.
        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment Magnetometer = new MagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, Magnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GXYMagnetometer = new GXYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GXYMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment GXZMagnetometer = new GXZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GXZMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment GYZMagnetometer = new GYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GYZMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GXMagnetometer = new GXMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GXMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment XMagnetometer = new XMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, XMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment YMagnetometer = new YMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, YMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment ZMagnetometer = new ZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, ZMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment XYZMagnetometer = new XYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, XYZMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment XYMagnetometer = new XYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, XYMagnetometer);
            transaction.commit();
        }

        if (!checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment YZMagnetometer = new YZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, YZMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GYMagnetometer = new GYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GYMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment GZMagnetometer = new GZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GZMagnetometer);
            transaction.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GMagnetometer = new GMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, GMagnetometer);
            transaction.commit();
        }

        // Created only once; later resumes reuse the view already in the layout. getView() is
        // non-null here because onResume runs after onCreateView.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press only when it lands on a data point.
                    boolean onValue = chartView.getCurrentSeriesAndPoint() != null;
                    return onValue;
                }
            });

            chartView.addZoomListener(new ZoomListener() {
                public void zoomApplied(ZoomEvent zoomEvent) {
                    zoomEvent.a();
                }

                public void zoomReset() {
                }
            }, true, true);

            chartView.a(new PanListener() {
                public void panApplied() {
                }
            });

            // FILL_PARENT is the older name for MATCH_PARENT, so the chart fills the chart layout.
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }

        // Each set flag registers again at its own rate, and with none set the fastest rate is
        // used. This runs on every resume, while onPause unregisters only when not recording.
        if (fastestMode || normalMode || uiMode || gameMode) {
            if (fastestMode == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            if (gameMode == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            if (uiMode == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            if (normalMode == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        }

        else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * When the fragment is destroyed mid-recording, the listener is removed and the buffered rows
     * are written before closing, so the file holds data up to this point; no rename or share
     * happens.
     */
    @Override
    public void onDestroy() {
        if (recordingState == 1) {
            sensorManager.unregisterListener(XZMagnetometerFragment.this);
            try {
                Iterator iterator = csvBuffer.iterator();
                String pendingRows = "";
                while (iterator.hasNext()) {
                    pendingRows += (String) iterator.next();
                }
                logWriter.append(pendingRows);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            csvBuffer.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        // On every pause the ticker is cancelled and the tone released, and the alert is re-armed
        // so the next crossing starts a new feeder thread.
        updateTask.cancel(true);

        alertTone.release();
        alertActive = false;

        // Keep listening while a recording is running
        if (recordingState != 1) {
            sensorManager.unregisterListener(XZMagnetometerFragment.this);
        }

        super.onPause();
    }

    /**
     * Called for each reading at the registered rate, on the thread the sensor manager delivers
     * to; it corrects, shows, alerts on and buffers each reading.
     */
    public void onSensorChanged(SensorEvent event) {

        xField = event.values[0];
        yField = event.values[1];
        zField = event.values[2];

        // Both branches subtract the stored offset: with offset -2 and a reading of 10 the result
        // is 12, and with offset 2 it is 8. From here on xField holds Bx, yField By and zField
        // Bz, and the labels and CSV columns follow that order.
        xField = offsetX > 0 ? xField - offsetX : xField + Math.abs(offsetX);
        yField = offsetY > 0 ? yField - offsetY : yField + Math.abs(offsetY);
        zField = offsetZ > 0 ? zField - offsetZ : zField + Math.abs(offsetZ);

        // Magnitude of the corrected vector: components 3, 4 and 12 give sqrt(9 + 16 + 144) = 13.
        totalField = Math.sqrt(xField * xField + yField * yField + zField * zField);

        totalText = valueFormat.format(totalField);
        gValueView.setText(" = " + totalText);

        if (alertEnabled) {
            if (totalField >= alertThreshold) {

                alertTone.setFrequency(alertFrequency);

                // alertActive latches after the first crossing, so only one playback thread starts
                // until the field drops below the threshold again. The drop stops the tone and
                // re-arms the alert.
                if (!alertActive) {
                    alertTone.play();
                    // The feeder thread keeps writing audio while isPlaying() is true and ends by
                    // itself once it returns false.
                    new Thread(new Runnable() {
                        public void run() {
                            while (alertTone.isPlaying()) {
                                alertTone.writeBuffer();
                            }

                        }
                    }).start();
                    alertActive = true;
                }
            } else {
                alertActive = false;
                alertTone.pause();
            }
        }

        String xValue = valueFormat.format(xField);
        String yValue = valueFormat.format(yField);
        String zValue = valueFormat.format(zField);

        // A row is buffered only while recording (recordingState 1) and not paused (pauseState
        // 0). Each row adds five strings: time, Bx, By, Bz and total, with the last one ending the
        // line.
        if (recordingState == 1 && pauseState == 0 && totalValue >= 0 && !useLocalTime) {

            // Elapsed wall-clock seconds since the start with three decimals, so 12.5 s prints as
            // 12.500.
            recordSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000.0;
            timeString = preciseFormat.format(recordSeconds);

            csvBuffer.add(timeString + csvSeparator);
            csvBuffer.add(xValue + csvSeparator);
            csvBuffer.add(yValue + csvSeparator);
            csvBuffer.add(zValue + csvSeparator);
            csvBuffer.add(totalText + "\n");

            pendingRowCount++;
        }

        if (recordingState == 1 && pauseState == 0 && totalValue >= 0 && useLocalTime) {

            // The local-time variant puts a colon before the milliseconds, a different pattern
            // from timeFormat's dot.
            String currentTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());

            csvBuffer.add(currentTime + csvSeparator);
            csvBuffer.add(xValue + csvSeparator);
            csvBuffer.add(yValue + csvSeparator);
            csvBuffer.add(zValue + csvSeparator);
            csvBuffer.add(totalText + "\n");

            pendingRowCount++;
        }

        // At exactly 100 rows, the 500 buffered strings are joined and appended without an
        // explicit flush; the writer is flushed and closed at stop or in onDestroy.
        if (pendingRowCount == 100) {

            Iterator iterator = csvBuffer.iterator();

            String pendingRows = "";
            while (iterator.hasNext()) {
                pendingRows += (String) iterator.next();
            }
            try {
                logWriter.append(pendingRows);
            } catch (IOException e) {
                e.printStackTrace();
            }

            pendingRowCount = 0;
            csvBuffer.clear();
        }
        // The labels show the two-decimal values, and the trailing spaces pad the text.
        xValueView.setText("Bx: " + xValue + " ");
        yValueView.setText("By: " + yValue + " ");
        zValueView.setText("Bz: " + zValue + "       ");
    }

    /**
     * Called on each record tap. A decimal separator other than ',' or '.' leaves csvSeparator at
     * its previous value.
     */
    private void loadPreferences() {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (decimalSeparator == ',')
            csvSeparator = ";";

        if (decimalSeparator == '.')
            csvSeparator = ",";

        useLocalTime = defaultSharedPreferences.getBoolean("checkboxPrefLocal", false);

        fastestMode = defaultSharedPreferences.getBoolean("fastest", false);
        gameMode = defaultSharedPreferences.getBoolean("game", false);
        uiMode = defaultSharedPreferences.getBoolean("ui", false);
        normalMode = defaultSharedPreferences.getBoolean("normal", false);
    }
}
