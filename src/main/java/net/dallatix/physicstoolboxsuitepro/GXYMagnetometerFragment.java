/*
 * Shows live readings from the device's default magnetic field sensor as Bx, By and Bz text, a
 * total-field value and a chart of Bx, By and the total, and can log the readings to a CSV file
 * that is then renamed and shared. onCreateView wires the buttons and prepares the renderer and
 * three series; onResume reads settings, starts the Update task, builds the chart view once and
 * registers the sensor listener. onSensorChanged corrects and formats each reading, drives the
 * alert tone and buffers CSV rows, while Update ticks every 100 ms and feeds the chart from the
 * latest values on the main thread. The sensor callback, the background loop and the button
 * handlers all share valueX, valueY, magnitude, pauseState, recordingState and the pause offsets.
 * Both onCreateView and onResume may swap this fragment for another one chosen from the axis
 * preferences.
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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class GXYMagnetometerFragment extends Fragment implements SensorEventListener {

    /**
     * Obtained in onCreateView; onResume registers this fragment on it, and onPause, onDestroy and
     * switchToMagnetometer unregister it.
     */
    private SensorManager sensorManager;
    /**
     * Opened only when a recording starts, so it stays null until the record button has first
     * succeeded; the stop handler, onDestroy and the 100-row flush in onSensorChanged all write
     * through it.
     */
    private BufferedWriter writer;
    /**
     * Taken from the default locale's number symbols in onCreateView; loadPreferences uses it to
     * pick a CSV column separator that differs from the decimal mark.
     */
    char decimalSeparator;
    Sensor sensor;
    InputMethodManager inputMethodManager;
    /**
     * Set in onResume: true only when the stored alert value is a non-empty string.
     */
    boolean alertEnabled = false;
    /**
     * Passed to alertTone.setFrequency each time a reading reaches alertThreshold.
     */
    int alertFrequency = 440;
    /**
     * Guards the start of the tone: while true, further readings above the threshold do not call
     * play again or start a second writer thread; it is reset when a reading drops below the
     * threshold or the fragment pauses.
     */
    boolean alertPlaying = false;
    /**
     * Created and started in onResume; onPause, onDetach and switchToMagnetometer call cancel on
     * it, so they rely on onResume having run first.
     */
    protected Update updateTask;
    private GraphicalView chartView;
    /**
     * Replaced in onResume by the parsed alert preference; onSensorChanged compares the total
     * field against it.
     */
    float alertThreshold = 200;
    TextView textZ;
    /**
     * Only changes which y-axis title string onResume passes to the renderer; the plotted and
     * logged values are not rescaled.
     */
    boolean gaussUnits;
    /**
     * Sampling-rate choices read from preferences; onResume registers the sensor once for each
     * flag that is true, or at the fastest rate when none is set.
     */
    private boolean fastestMode, gameMode, uiMode, normalMode;
    private AlertTone alertTone;
    String alertValue, timeText;
    private String magnitudeText;
    TextView textX;
    TextView textY;
    TextView textTotal;
    /**
     * Total field of the latest reading, written by onSensorChanged and read on each Update tick
     * to decide whether points are plotted.
     */
    double magnitude = 0;
    /**
     * Assigned only in loadPreferences, which runs when the record button is pressed, so it keeps
     * its default of false until then.
     */
    boolean movingAverage;
    /**
     * Per-axis corrections read from preferences in onResume and subtracted from every raw
     * reading.
     */
    float offsetX, offsetY, offsetZ;
    public XYSeriesRenderer seriesRendererBtotal = new XYSeriesRenderer();
    /**
     * Pending CSV text: each logged reading adds five strings, the time, Bx, By and Bz each
     * followed by the separator and the total followed by a newline.
     */
    ArrayList<String> recordBuffer = new ArrayList<>();
    /**
     * 0 while running and 1 while paused; the pause button increments it and folds the value 2
     * straight back to 0.
     */
    public int pauseState = 0;
    int orientation = 0;
    /**
     * Rows added since the last write; onSensorChanged writes and clears the buffer when it
     * reaches 100.
     */
    private int recordCount = 0;
    /**
     * Default log name, built from a yyyy-MM-dd HH.mm.ss timestamp with whitespace removed, so the
     * date and time run together; later replaced by whatever the user types in the save dialog.
     */
    private String fileName = "";
    /**
     * elapsedSeconds is the chart's time axis and grows by 0.1 on each Update tick; lastTime is
     * never assigned, so it stays 0 and the lastTime >= 0 checks in onSensorChanged always pass.
     */
    double lastTime, elapsedSeconds;
    float currentValue;
    /**
     * Default CSV column separator, kept when the locale's decimal mark is neither a comma nor a
     * point.
     */
    String separator = ",";
    /**
     * The series of data to display.
     */
    private XYSeries seriesBx;
    /**
     * Holds the three series in the order Bx, By, Btotal, so index 1 of this dataset is the By
     * series.
     */
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    /**
     * The renderer of the displayed data.
     */
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    /**
     * Two-decimal formatting in the default locale, so logged numbers use the same decimal mark
     * that loadPreferences paired the separator with.
     */
    DecimalFormat valueFormat = new DecimalFormat("0.00");

    /**
     * pauseStart and pauseEnd are uptime milliseconds around a pause; pausedSeconds is the last
     * pause length in whole seconds and pausedOffset their running total, which is subtracted from
     * the chart time.
     */
    long pauseStart = 0, pauseEnd = 0, pausedSeconds = 0, pausedOffset = 0;
    /**
     * Four-slot rings of the latest X, Y and total readings, averaged on each tick when
     * movingAverage is on.
     */
    float[] historyX = new float[4], historyY = new float[4], historyTotal = new float[4];
    /**
     * Next ring slot to overwrite; cycles 0, 1, 2, 3 and back to 0.
     */
    int historyIndex = 0;

    /**
     * Wall-clock milliseconds at recording start; relative timestamps in the log are measured from
     * it.
     */
    double startMillis = 0;
    /**
     * Relative time in seconds of the most recently logged row.
     */
    double lastElapsed = 0;

    // create time stamps
    DecimalFormat timeFormat = new DecimalFormat("0.000");

    // external storage directory
    File storageDir = Environment.getExternalStorageDirectory();

    /**
     * Latest offset-corrected components, written by the sensor callback and read on the main
     * thread by Update's progress step.
     */
    private float valueX = 0;
    private float valueY = 0;
    private float valueZ = 0;

    /**
     * When true, log rows carry the wall-clock time of day instead of seconds since recording
     * started.
     */
    boolean localTimestamps;

    // initialized renderers for the Bx and By series
    XYSeriesRenderer seriesRendererBx = new XYSeriesRenderer();
    /**
     * Added to the renderer in the order Bx, By, total, matching the order the series are added to
     * the dataset.
     */
    XYSeriesRenderer seriesRendererBy = new XYSeriesRenderer();

    //file reading and writing variables
    int recordingState = 0;

    // data series for each sensor direction
    private XYSeries seriesBy, seriesBtotal;

    /**
     * Cancels the chart task and drops the sensor listener before replacing this fragment, so
     * neither keeps feeding a fragment that is being removed.
     */
    private void switchToMagnetometer() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        Fragment fragment = null;
        fragment = new MagnetometerFragment();

        // The replacement is committed asynchronously, so this fragment's own lifecycle callbacks
        // still run as it is torn down.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Called on each record press before the log file is opened, so the header and every row use a
     * separator that matches the current locale; for a locale whose decimal mark is ',' the
     * columns are split by ';', e.g. 1,25;3,40.
     */
    private void loadPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        // Refreshes the timestamp style, the sampling flags and the moving-average switch from the
        // default shared preferences.
        localTimestamps = sharedPrefs.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPrefs.getBoolean("fastest", false);
        gameMode = sharedPrefs.getBoolean("game", false);
        uiMode = sharedPrefs.getBoolean("ui", false);
        normalMode = sharedPrefs.getBoolean("normal", false);
        movingAverage = sharedPrefs.getBoolean("movingaverage", false);
    }

    /**
     * Only acts when write access to external storage is not yet granted: it shows an explanation
     * dialog, and the system permission request with code 1 is made only after the user taps OK.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                    getActivity(), R.style.AppCompatAlertDialogStyle);

            alertDialogBuilder.setTitle(getString(R.string.permission_required));
            alertDialogBuilder.setMessage(R.string.write_file_permission);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat
                            .requestPermissions(getActivity(),
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                }
            });

            // show returns at once, so the caller continues before the user has answered either
            // dialog.
            alertDialogBuilder.show();

        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public GXYMagnetometerFragment() {
        new SimpleDateFormat("HH:mm:ss.SSS");
        valueFormat.format(currentValue);
    }

    /**
     * Builds the screen: hooks up navigation and the record, pause and restart buttons, may swap
     * in another fragment chosen from the axis preferences, fixes the orientation and prepares the
     * renderer and the three series; the chart view itself is created later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_magnetometer, container, false);

        // The digital and multichart items replace this fragment; the graph item leaves it in
        // place, and returning false leaves the menu selection unchanged.
        BottomNavigationView bottomNavigationView = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;
                switch (item.getItemId()) {
                    case R.id.digital:
                        fragment = new DigitalMagnetometerFragment();
                        break;

                    case R.id.graph:
                        break;

                    case R.id.multichart:
                        fragment = new MagnetometerFragmentMultipleGXYZ();
                        break;
                }
                if (fragment != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }

                return false;
            }
        });

        // The tone object is created here and released in onPause; onSensorChanged starts and
        // pauses it.
        alertTone = new AlertTone();
        alertTone.setVolume(100);

        //load the appropriate view depending on the selected sensors and axis
        textX = (TextView) rootView.findViewById(R.id.x_values);
        textY = (TextView) rootView.findViewById(R.id.y_values);
        textZ = (TextView) rootView.findViewById(R.id.z_values);
        textTotal = (TextView) rootView.findViewById(R.id.valueg);

        // The sensor must exist, since getMaximumRange is called on it further down.
        sensorManager = (SensorManager) getActivity().getSystemService(android.content.Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        localTimestamps = sharedPrefs.getBoolean("checkboxPrefLocal", false);

        // Each axis preference defaults to true, so with nothing stored the first check below
        // matches.
        boolean magnitudeSelected = sharedPrefs.getBoolean("axisMT", true);
        boolean xAxisSelected = sharedPrefs.getBoolean("axisMX", true);
        boolean yAxisSelected = sharedPrefs.getBoolean("axisMY", true);
        boolean zAxisSelected = sharedPrefs.getBoolean("axisMZ", true);

        // The conditions are mutually exclusive, so at most one replacement is committed; only two
        // combinations, total with X and Y but not Z, or nothing selected, leave this fragment in
        // place.
        if (magnitudeSelected == true && xAxisSelected == true && yAxisSelected == true && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new MagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == true && xAxisSelected == true && yAxisSelected == false && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new GXZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == true && xAxisSelected == false && yAxisSelected == true && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new GYZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == true && xAxisSelected == true && yAxisSelected == false && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new GXMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == true && yAxisSelected == false && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new XMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == false && yAxisSelected == true && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new YMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == false && yAxisSelected == false && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new ZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == true && yAxisSelected == true && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new XYZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == true && yAxisSelected == true && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new XYMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == true && yAxisSelected == false && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new XZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == false && yAxisSelected == true && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new YZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (magnitudeSelected == true && xAxisSelected == false && yAxisSelected == true && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new GYMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (magnitudeSelected == true && xAxisSelected == false && yAxisSelected == false && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new GZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (magnitudeSelected == true && xAxisSelected == false && yAxisSelected == false && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new GMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // maximum range of sensor (float)
        float maxRange = sensor.getMaximumRange();

        renderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton button = (ImageButton) rootView.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);

        long msElapsed = SystemClock.uptimeMillis();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().
                getApplicationContext());
        // The stored orientation preference falls back to the field's initial 0; only the value 1
        // selects landscape, and any other value selects portrait.
        orientation = sharedPreferences.getInt("orientation", this.orientation);

        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Locale locale = Locale.getDefault();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Read from DecimalFormatSymbols for the default locale; loadPreferences depends on it
        // being set before the first record press.
        decimalSeparator = dfs.getDecimalSeparator();

        // Posting requestLayout makes the floating button lay itself out again after the first
        // layout pass has run.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Start/stop toggle for logging; each press bumps recordingState only when storage
        // permission is already granted, so a press without permission just shows the request
        // dialog and starts nothing.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Runtime permissions exist from API 23, so earlier versions skip the dialog and
                // rely on the install-time grant.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }

                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The data folder on external storage is created if absent; mkdir makes only
                    // the last path element.
                    File dir = new File(Environment.getExternalStorageDirectory() +
                            "/PhysicsToolboxSuitePro/");

                    // check to see if data directory exists
                    if (!dir.exists()) {
                        // if not, create a new directory
                        dir.mkdir();
                    }
                    recordingState++;
                }

                // Reloads the separator and other settings before the file header is written.
                loadPreferences();

                // Working file that always receives the log; on save it is renamed to the name the
                // user enters.
                final File accelerometerCsv = new File(
                        storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");

                // get time and date to be used as the default log file name
                if (recordingState == 1) {

                    Calendar cl = Calendar.getInstance();
                    // set date and time format
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");

                    // apply the custom date format to the date
                    String dateTime = sdf.format(cl.getTime());

                    fileName = dateTime;

                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                            .show();

                    // Relative timestamps in onSensorChanged are measured from this wall-clock
                    // moment.
                    startMillis = System.currentTimeMillis();

                    // FileWriter without the append flag truncates any earlier working file before
                    // the header is written.
                    try {
                        //open file writer

                        writer = new BufferedWriter(new FileWriter(
                                storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));

                        // write descriptive text at the top of the file
                        writer.write("time" + separator
                                + "Bx" + separator
                                + "By" + separator
                                + "Bz" + separator + "BT" + "\n");

                    } catch (IOException e) {
                        // On failure the state goes back to idle and the handler returns before
                        // the stop icon is shown, so the button keeps its start icon.
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }

                // Second press: flush whatever rows are still buffered, close the file, then ask
                // for a name.
                if (recordingState == 2) {

                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT)
                            .show();

                    try {
                        //write data buffer to file
                        String s = "";

                        // Rows not yet written by the 100-row flush in onSensorChanged are joined
                        // here and appended in one call.
                        for (String entry : recordBuffer) {
                            s = s + entry;
                        }
                        writer.append(s);

                        //close the file writer
                        writer.flush();
                        // After closing, this writer cannot be reused; the next recording opens a
                        // new one.
                        writer.close();
                        recordBuffer.clear();
                        recordingState = 0;

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // The close is still attempted after a failed write so the file handle is
                        // not left open.
                        try {
                            writer.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // The dialog's text field is prefilled with the timestamp name from the start
                    // of the recording.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));

                    // Set up the input
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    // Specify the type of input expected
                    input.setTextColor(Color.WHITE);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    // The new field is empty, so this ends up equal to fileName; append places the
                    // cursor after the prefilled text.
                    String prefilledName = input.getText().toString();

                    prefilledName += fileName;

                    input.setText("");
                    input.append(prefilledName);
                    builder.setView(input);


                    // Set up the buttons

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fileName = input.getText().toString();
                            // commit writes the preference synchronously before the file is
                            // renamed.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            File to = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // renameTo returns false when the rename cannot be done, for instance
                            // when the name cannot be used as a file name; the working file and
                            // its base name are then shared instead.
                            boolean success = accelerometerCsv.renameTo(to);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                to = accelerometerCsv;
                                fileName = "accelerometer_log";
                            }

                            // A content URI from the FileProvider, together with the read-grant
                            // flag, lets the receiving app open the file.
                            Uri fileUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", to);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, recordBuffer.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));

                            // The empty handler only exists so the Snackbar shows a dismiss
                            // action; tapping an action dismisses the Snackbar on its own.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    //dismisses
                                }
                            };

                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                    .show();

                            // Hides the keyboard that was forced open when the dialog was shown.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        }
                    });

                    // The dialog is non-blocking, so everything below runs immediately, before the
                    // user has typed a name.
                    builder.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the soft keyboard for the name field straight away.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

                    fab.setImageResource(R.drawable.ic_action_add);

                    // Resets to idle whether or not the writes above succeeded, and clears the
                    // buffer so rows from this recording do not spill into the next.
                    recordingState = 0;
                    recordBuffer.clear();
                    // If the recording is stopped while paused, the pause so far is folded into
                    // pausedOffset and the pause state is cleared, matching the pause icon set
                    // below.
                    if (pauseState == 1) {
                        pausedOffset += (SystemClock.uptimeMillis() - pauseStart + pausedOffset) / 1000;
                    }
                    pauseState = 0;
                    button.setImageResource(R.drawable.pause);
                }
            }
        });

        // Toggles pausing of both chart and logging: the first press records when the pause began,
        // the second adds its length to pausedOffset.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pauseState++;
                if (pauseState == 1) {
                    button.setImageResource(R.drawable.play);
                    pauseStart = SystemClock.uptimeMillis();
                    // The Snackbar only appears while recording, because pausing also stops rows
                    // being logged.
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
                if (pauseState == 2) {
                    button.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEnd = SystemClock.uptimeMillis();
                    // Long arithmetic truncates to whole seconds: a pause from 10000 to 13500 ms
                    // with pausedOffset 0 gives 3, so pausedOffset becomes 3; a later 2000 ms
                    // pause gives (2000 + 3) / 1000 = 2 and pausedOffset 5.
                    pausedSeconds = (pauseEnd - pauseStart) + pausedOffset;
                    pausedSeconds /= 1000;
                    pauseStart = 0;
                    pauseEnd = 0;
                    pausedOffset += pausedSeconds;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });

        // Restart replaces this fragment with a fresh MagnetometerFragment through
        // switchToMagnetometer.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToMagnetometer();
            }
        });

        // Picks one fixed set of renderer values per screen density bucket, with larger numbers
        // for denser screens.
        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH: //21
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(21);
                renderer.U(21);
                renderer.Y(21);
                renderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH: //30
                renderer.a0(new int[]{20, 30, 25, 0});
                renderer.j1(30);
                renderer.U(30);
                renderer.Y(30);
                renderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH: //33
                renderer.a0(new int[]{20, 35, 40, 0});
                renderer.j1(33);
                renderer.U(33);
                renderer.Y(33);
                renderer.Z(33);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH: //55
                renderer.a0(new int[]{20, 65, 105, 0});
                renderer.j1(55);
                renderer.U(55);
                renderer.Y(55);
                renderer.Z(55);
                break;
            // Densities outside the named buckets get the xhigh-like set, except those strictly
            // between xxhigh and xxxhigh, which are switched to the xxxhigh set.
            default: // any other density
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(30);
                renderer.U(30);
                renderer.Y(30);
                renderer.Z(30);
                if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH
                        && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {     // densities between xxhigh and xxxhigh
                    renderer.a0(new int[]{20, 65, 105, 0});
                    renderer.j1(55);
                    renderer.U(55);
                    renderer.Y(55);
                    renderer.Z(55);
                }
        }

        // Passes the localized chart and axis title strings and the dark grey and white colours to
        // the renderer.
        renderer.X(true);
        String title = getString(R.string.magnetometer);
        renderer.T(title);
        renderer.Q(true);
        renderer.S(Color.rgb(33, 33, 33));
        String xTitle = (getString(R.string.time));
        renderer.s1(xTitle);
        String yTitle = (getString(R.string.magnetic_field));
        renderer.A1(yTitle);
        renderer.c0(true);
        renderer.V(true);
        renderer.k1(Color.rgb(33, 33, 33));
        renderer.R(Color.WHITE);
        renderer.l1(true, true);
        renderer.C1(true, true);

        // change text orientation to left
        renderer.y1(Paint.Align.LEFT);
        title = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        XYSeries series = new XYSeries(title);

        // change series colors
        seriesRendererBx.f(Color.rgb(211, 47, 47));
        seriesRendererBy.f(Color.rgb(76, 175, 80));
        seriesRendererBtotal.f(Color.WHITE);

        // Renderers are added in the same order as the series below, so the nth renderer goes with
        // the nth series.
        renderer.a(seriesRendererBx);
        renderer.a(seriesRendererBy);
        renderer.a(seriesRendererBtotal);
        // These names are the series labels; dataset index 1 is By, which the Update task reads
        // from.
        seriesBx = new XYSeries("Bx");
        seriesBy = new XYSeries("By");
        seriesBtotal = new XYSeries("Btotal");

        // add all series data
        dataset.b(seriesBx);
        dataset.b(seriesBy);
        dataset.b(seriesBtotal);

        XYSeriesRenderer currentRenderer = new XYSeriesRenderer();

        return rootView;
    }

    /**
     * Stops the background loop once the fragment leaves its activity.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        updateTask.cancel(true);
        // once the screen is closed, then there is no reason to keep updating the graph by the thread
    }

    /**
     * Stops sensor delivery; if a recording is still running, the rows not yet flushed are
     * appended and the file closed so they are kept.
     */
    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        if (recordingState == 1) {
            try {
                for (String entry : recordBuffer) {
                    writer.append(entry);
                }
                writer.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordBuffer.clear();
            // Without this reset a later stop press would try to write to the closed writer.
            recordingState = 0;
        }
        super.onDestroy();
    }

    /**
     * Stops the chart loop and the tone; the sensor stays registered while recording so logging
     * continues, for example with the screen off.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        alertTone.release();
        alertPlaying = false;

        if (recordingState != 1) {
            sensorManager.unregisterListener(this);      //stops listening to sensor when screen goes to sleep
        }

        super.onPause();
    }

    /**
     * Restarts the chart loop, rereads all settings, may swap in another fragment, creates the
     * chart view on first resume and registers the sensor.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Any earlier task that has not finished is cancelled so two loops never drive the same
        // renderer.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new Update();
        // The application context is passed in, but doInBackground does not read its parameters.
        updateTask.execute(
                new Context[]{
                        getActivity().getApplicationContext()});
        // preferences for app settings
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        localTimestamps = sharedPrefs.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPrefs.getBoolean("fastest", false);
        gameMode = sharedPrefs.getBoolean("game", false);
        uiMode = sharedPrefs.getBoolean("ui", false);
        normalMode = sharedPrefs.getBoolean("normal", false);
        // Falls back to the current field value, which is null on first run, so with no stored
        // value the alert stays disabled.
        alertValue = sharedPrefs.getString("alertValueMagnetometer", alertValue);
        gaussUnits = sharedPrefs.getBoolean("gauss", false);

        // The default axis title is set first and only replaced when gauss is selected.
        renderer.A1(getString(R.string.magnetic_field));

        if (gaussUnits == true) {
            renderer.A1(getString(R.string.magnetic_gauss));
        }

        // Float.parseFloat throws NumberFormatException on text that is not a number.
        if (alertValue != null && !alertValue.isEmpty()) {
            alertEnabled = true;
            alertThreshold = Float.parseFloat(alertValue);
        } else {
            alertEnabled = false;
        }
        boolean magnitudeSelected = sharedPrefs.getBoolean("axisMT", true);
        boolean xAxisSelected = sharedPrefs.getBoolean("axisMX", true);
        boolean yAxisSelected = sharedPrefs.getBoolean("axisMY", true);
        boolean zAxisSelected = sharedPrefs.getBoolean("axisMZ", true);

        boolean lineSmall = sharedPrefs.getBoolean("linesmall", false);
        boolean lineMedium = sharedPrefs.getBoolean("linemedium", false);
        boolean lineLarge = sharedPrefs.getBoolean("linelarge", false);

        // Offsets default to the values already held, so a missing key keeps the previous
        // correction.
        offsetX = sharedPrefs.getFloat("offsetxmagnetometer", offsetX);
        offsetY = sharedPrefs.getFloat("offsetymagnetometer", offsetY);
        offsetZ = sharedPrefs.getFloat("offsetzmagnetometer", offsetZ);

        // Keeps the screen awake only while this preference is set, and clears the flag otherwise.
        boolean screenPrefOn = sharedPrefs.getBoolean("screen_on", false);
        if (screenPrefOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Line width starts at 3; the flags are checked small, medium, large in turn, so if
        // several are set the last true one wins.
        seriesRendererBx.u(3);
        seriesRendererBy.u(3);
        seriesRendererBtotal.u(3);

        if (lineSmall == true) {
            seriesRendererBx.u(1);
            seriesRendererBy.u(1);
            seriesRendererBtotal.u(1);
        }
        if (lineMedium == true) {
            seriesRendererBx.u(3);
            seriesRendererBy.u(3);
            seriesRendererBtotal.u(3);
        }
        if (lineLarge == true) {
            seriesRendererBx.u(5);
            seriesRendererBy.u(5);
            seriesRendererBtotal.u(5);
        }
        // Same mutually exclusive axis check as in onCreateView, so settings changed elsewhere
        // take effect on return.
        if (magnitudeSelected == true && xAxisSelected == true && yAxisSelected == true && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new MagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == true && xAxisSelected == true && yAxisSelected == false && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new GXZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == true && xAxisSelected == false && yAxisSelected == true && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new GYZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == true && xAxisSelected == true && yAxisSelected == false && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new GXMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == true && yAxisSelected == false && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new XMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == false && yAxisSelected == true && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new YMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == false && yAxisSelected == false && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new ZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == true && yAxisSelected == true && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new XYZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == true && yAxisSelected == true && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new XYMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == true && yAxisSelected == false && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new XZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (magnitudeSelected == false && xAxisSelected == false && yAxisSelected == true && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new YZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (magnitudeSelected == true && xAxisSelected == false && yAxisSelected == true && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new GYMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);

            transaction.commit();
        }

        if (magnitudeSelected == true && xAxisSelected == false && yAxisSelected == false && zAxisSelected == true) {
            Fragment fragment = null;
            fragment = new GZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (magnitudeSelected == true && xAxisSelected == false && yAxisSelected == false && zAxisSelected == false) {
            Fragment fragment = null;
            fragment = new GMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        // The chart view is built only once from the dataset and renderer and added to the chart
        // container; later resumes reuse it, so the series keep their points.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(),
                    dataset, renderer);
            // enable the chart click events
            renderer.V(true);
            // The long click is consumed only when a series point lies under the touch; otherwise
            // it is passed on.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (chartView.getCurrentSeriesAndPoint() != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // Registers a zoom listener for both axes and an empty pan listener.
            chartView.b(
                    new ZoomListener() {
                        public void zoomApplied(
                                ZoomEvent e) {
                            e.a();
                        }

                        public void zoomReset() {
                        }
                    }, true, true);
            chartView.a(new PanListener() {
                public void panApplied() {
                }
            });
            layout.addView(chartView , new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // With no rate chosen the sensor is registered at the fastest rate; otherwise each flag
        // that is true makes its own registerListener call.
        if (fastestMode == false && normalMode == false && uiMode == false && gameMode == false) {        //if there is no preferences made at all
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);  //this is the default
        } else {
            if (fastestMode == true)    //this is only true when user makes preference, the default is always false
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);   //fastest sampling rate
            if (gameMode == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            if (uiMode == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            if (normalMode == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Android delivers TYPE_MAGNETIC_FIELD readings in microtesla as values[0..2], one per device
     * axis.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // this time step's magnetic field values
        valueX = event.values[0];
        valueY = event.values[1];
        valueZ = event.values[2];

        // Both branches subtract the offset: for a non-positive offset adding its absolute value
        // is the same as subtracting it, e.g. raw 30 with offset -2 gives 32.
        if (offsetX > 0) {
            valueX = valueX - offsetX;
        } else {
            valueX = valueX + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            valueY = valueY - offsetY;
        } else {
            valueY = valueY + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            valueZ = valueZ - offsetZ;
        } else {
            valueZ = valueZ + Math.abs(offsetZ);
        }

        // Euclidean norm of the corrected vector, e.g. components 30, 40 and 0 give 50.
        magnitude = (Math.sqrt(valueX * valueX + valueY * valueY + valueZ * valueZ));

        magnitudeText = valueFormat.format(magnitude);
        String totalVecFormated = valueFormat.format(magnitude);
        textTotal.setText(" = " + totalVecFormated);

        // Crossing the threshold sets the frequency each time, but play and the buffer-writing
        // thread start only once; that thread keeps calling writeBuffer while isPlaying reports
        // true, and a reading below the threshold pauses the tone.
        if (alertEnabled == true) {
            if (magnitude >= alertThreshold) {
                alertTone.setFrequency(alertFrequency);
                if(alertPlaying == false) {
                    alertTone.play();
                    Thread alertThread = new Thread(new Runnable() {
                        public void run() {
                            while (alertTone.isPlaying()) {
                                alertTone.writeBuffer();
                            }
                        }
                    });
                    alertThread.start();
                    alertPlaying = true;
                }
            } else {
                alertPlaying = false;
                alertTone.pause();
            }
        }

        // File log
        String xText = valueFormat.format(valueX);
        String yText = valueFormat.format(valueY);
        String zText = valueFormat.format(valueZ);

        // Rows are buffered only while recording and not paused; the relative time keeps counting
        // from startMillis, so a pause shows up as a gap in the time column.
        if (recordingState == 1 && pauseState == 0) {
            if (lastTime >= 0 && localTimestamps == false) {

                // get elapsed time
                double millis = System.currentTimeMillis();
                // Milliseconds since the start converted to seconds, e.g. 2345 ms later gives
                // 2.345, printed with three decimals.
                double curTime = (millis - startMillis) / 1000;
                lastElapsed = curTime;

                timeText = timeFormat.format(curTime);

                recordBuffer.add(timeText + separator);
                recordBuffer.add(xText + separator);
                recordBuffer.add(yText + separator);
                recordBuffer.add(zText + separator);
                recordBuffer.add(magnitudeText + "\n");
                recordCount++;
            }
            if (lastTime >= 0 && localTimestamps == true) {
                // Time-of-day stamp with a colon before the milliseconds, taken from the wall
                // clock at the moment of the reading.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
                String currentTime = simpleDateFormat.format(new Date());

                recordBuffer.add(currentTime + separator);
                recordBuffer.add(xText + separator);
                recordBuffer.add(yText + separator);
                recordBuffer.add(zText + separator);
                recordBuffer.add(magnitudeText + "\n");
                recordCount++;
            }
        }

        // recordCount grows only while recording, so this flush runs after every 100 logged rows;
        // the counter and buffer are cleared even if the append fails, so those rows are dropped
        // then.
        if (recordCount == 100) {
            String s=  "";

            for (String entry : recordBuffer)    {
                s = s + entry;
            }
            try {
                writer.append(s);
            } catch (IOException e) {
                e.printStackTrace();
            }
            recordCount = 0;
            recordBuffer.clear();
        }

        // The labels are refreshed on every reading, whether or not recording is on.
        String gValueXtitle = ("Bx: " + xText + " ");
        textX.setText(gValueXtitle);

        String gValueYtitle = ("By: " + yText + " ");
        textY.setText(gValueYtitle);

        String gValueZtitle = ("Bz: " + zText + "       ");
        textZ.setText(gValueZtitle);
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    /**
     * Background loop that ticks every 100 ms, advances elapsedSeconds, passes y-axis limits
     * derived from the By series to the renderer, and hands each tick to onProgressUpdate on the
     * main thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {
            // Tick counter sent with each progress update; onProgressUpdate does not read it.
            int t = 0;
            // an exception restarts the update loop
            while (true) {
                try{
                    while(true){
                        // wait for 100 ms before each update.
                        Thread.sleep(100);

                        // check if there are no points to be visualized currently based on the pre-set
                        // size of the x-axis (visible range)
                        double minx = renderer.s0();
                        double maxx= renderer.u0();

                        // increment the timer
                        elapsedSeconds += 0.1;
                        // exist this loop if instructed outside and stop the current thread
                        if( isCancelled() ){
                            return "COMPLETE!";
                        }

                        // When both range ends are still at ±Double.MAX_VALUE nothing is changed
                        // on this tick.
                        if((minx == Double.MAX_VALUE || minx == -Double.MAX_VALUE)
                                && (maxx == Double.MAX_VALUE || maxx == -Double.MAX_VALUE)) {
                        } // end if
                        else {
                            renderer.G0();
                            double maxsY = dataset.d(1).l();
                            // the noise range around this max remains the same
                            double scaleFactor = Math.abs(minx - maxx);
                            double minsY = maxsY - scaleFactor;

                            // While paused different flags are passed and the y limits are left as
                            // they were.
                            if (pauseState == 1) {
                                renderer.l1(true, true);
                            } else {
                                renderer.l1(false, true);
                                renderer.o1(maxsY);
                                renderer.q1(minsY);
                            }
                        }
                        // publishProgress makes AsyncTask run onProgressUpdate on the main thread,
                        // where the series and chart view may be touched.
                        publishProgress(t);
                        t = t + 1;
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                } // end try-catch Exception
            }
        }

        /**
         * Runs on the main thread once per tick; turns the latest reading into chart points unless
         * paused.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (pauseState != 1) {

                // Stores the latest values in the four-slot rings and plots their mean, e.g. X
                // readings 10, 12, 14 and 16 plot as 13.
                if (movingAverage == true) {
                    historyX[historyIndex] = valueX;
                    historyY[historyIndex] = valueY;
                    historyTotal[historyIndex] = (float) magnitude;
                    historyIndex++;
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }

                    // Slot 3 is first written on the fourth tick, so plotting starts once the ring
                    // has filled, unless a reading there is exactly zero; readings whose total is
                    // 0.2 or less are skipped.
                    if (historyX[3] != 0 && magnitude > 0.2) {
                        seriesBx.a(elapsedSeconds - pausedSeconds / 1000, (historyX[0] + historyX[1] + historyX[2] + historyX[3]) / 4);
                        seriesBy.a(elapsedSeconds - pausedSeconds / 1000, (historyY[0] + historyY[1] + historyY[2] + historyY[3]) / 4);
                        seriesBtotal.a(elapsedSeconds - pausedSeconds / 1000, (historyTotal[0] + historyTotal[1] + historyTotal[2] + historyTotal[3]) / 4);
                    }
                } else if (magnitude > 5) {
                    seriesBx.a(elapsedSeconds - pausedOffset,
                            valueX);
                    seriesBy.a(elapsedSeconds - pausedOffset,
                            valueY);
                    seriesBtotal.a(elapsedSeconds - pausedOffset,
                            magnitude);
                }

            }
            //rescale y axis
            if (pauseState != 1 && magnitude > 5) {     // very important, actually makes it able to rescale after 5
                seriesBx.a(elapsedSeconds - pausedOffset,
                        valueX);
                seriesBy.a(elapsedSeconds - pausedOffset,
                        valueY);
                seriesBtotal.a(elapsedSeconds - pausedOffset,
                        magnitude);
            }

            double maxYscale = seriesBy.l();
            maxYscale = dataset.d(1).l();

            // The lower limit is 21 below the By value read from the dataset, and the pair is
            // passed on only when that lower limit is under 3: a value of 20 gives -1 and is
            // applied, while 50 gives 29 and is skipped.
            double minYscale = maxYscale - 21;

            if (minYscale < 3) {
                renderer.q1(minYscale);
                renderer.o1(maxYscale);
            }

            // chartView is null until onResume has built it, so ticks before then skip this call,
            // and it is also skipped while paused.
            if (chartView != null) {    //so it won't crash if app closed before a new chart is loaded
                if (pauseState != 1)
                    chartView.c();

            }
        }
    }
}
