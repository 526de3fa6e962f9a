/*
 * Reads the default magnetic field sensor, subtracts per-axis offsets taken from settings, shows
 * the three corrected components and their magnitude, and plots only By and Bz against a
 * tick-based time axis. A background Update task sleeps 100 ms per loop, advances elapsedSeconds
 * and moves the chart window, and on the UI thread appends the latest corrected values as points.
 * The floating button steps recordState: the first press opens a CSV writer and writes a header,
 * sensor callbacks then queue row pieces in buffer and write them out every 100 rows, and the
 * second press writes the rest, closes the file, asks for a name, renames the file and offers to
 * share it. The pause button toggles pauseState, which stops both row recording and plotting and
 * shifts later plot times back by accumulatedPause. In onCreateView and again in onResume, the
 * saved axis selection can replace this fragment with another one.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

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

public class YZMagnetometerFragment extends Fragment implements SensorEventListener {

    /**
     * Filled in onCreateView from the default locale's symbols; loadPreferences reads it to choose
     * the CSV field separator.
     */
    char decimalSeparator;
    private SensorManager sensorManager;
    /**
     * The two plotted series, and the only ones added to dataset, with seriesY first so it sits at
     * index 0.
     */
    private org.achartengine.model.XYSeries seriesY;
    private org.achartengine.model.XYSeries seriesZ;
    private GraphicalView chartView;
    private AlertTone tone;
    /**
     * Open only while recordState is 1: created on the first fab press and closed on the second
     * press or in onDestroy.
     */
    private BufferedWriter logWriter;
    /**
     * The plot clock in seconds, raised by 0.1 on each 100 ms pass of Update. It counts loop
     * passes rather than measured time, and it keeps counting while paused.
     */
    double elapsedSeconds;
    private boolean normalEnabled;
    private boolean fastestEnabled;
    private boolean uiEnabled;
    boolean gaussEnabled;
    private boolean gameEnabled;
    /**
     * The magnitude with two decimals, shown on screen and reused as the last column of each
     * recorded row.
     */
    private String formattedTotal;

    InputMethodManager inputMethodManager;

    /**
     * Replaced with a fresh instance on every onResume, because an AsyncTask runs only once, and
     * cancelled in onPause, onDetach and returnToMagnetometer.
     */
    protected Update updateTask;
    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer chartRenderer;
    /**
     * True only when the alertValueMagnetometer setting is non-empty; onResume then parses that
     * setting into alertLevel.
     */
    boolean alertEnabled = false;
    String alertValue;
    int toneFrequency = 440;
    Sensor magnetometer;
    /**
     * Set when the tone starts so that later readings above the level start neither a second play
     * nor a second feeder thread; cleared when the magnitude falls below the level or on pause.
     */
    boolean toneActive = false;
    /**
     * The magnitude at or above which the tone plays, in the same units as the corrected sensor
     * values.
     */
    float alertLevel = 200;


    /**
     * Three decimals for the elapsed-seconds column, for example 12.3456 becomes "12.346".
     */
    DecimalFormat timeFormat;
    DecimalFormat valueFormat;
    /**
     * When true, rows carry the wall-clock time as HH:mm:ss:SSS instead of seconds since recording
     * began.
     */
    boolean localTime;
    String timeText;
    /**
     * Holds a timestamp-based default name between the two fab presses, then the name typed in the
     * dialog, without the .csv extension.
     */
    private String fileName;
    /**
     * Read from settings in onCreateView: 1 requests landscape, and any other value requests
     * portrait.
     */
    int orientation;
    /**
     * 0 means idle and 1 means recording. The fab handler briefly reaches 2 when stopping and sets
     * it back to 0 within the same click.
     */
    int recordState;

    /**
     * Length of the corrected field vector. Update adds no point while it is 0.2 or below, which
     * includes the time before the first reading arrives.
     */
    double magnitude = 0;
    double lastTimestamp;
    /**
     * recordStart is the wall-clock time in ms at the start of recording, and lastElapsed is the
     * seconds since then for the latest row.
     */
    double recordStart=0, lastElapsed=0;

    /**
     * Calibration offsets read in onResume, each subtracted from its raw axis value in
     * onSensorChanged.
     */
    float offsetX;
    float offsetY;
    float offsetZ;

    // variables to track the paused time of the plot
    long pauseStart = 0;
    long pauseEnd = 0;
    /**
     * Length of the last pause in whole seconds, computed when resuming.
     */
    long pausedTotal = 0;
    /**
     * Whole seconds of pause so far, subtracted from elapsedSeconds when a point is plotted so
     * that paused time leaves no gap on the x axis.
     */
    long accumulatedPause = 0;

    /**
     * Switched to ";" when the locale writes decimals with a comma, so that a value such as 1,25
     * does not split into two CSV fields.
     */
    String separator = ",";

    TextView xValueView, yValueView, zValueView, totalValueView;
    XYSeriesRenderer rendererX = new XYSeriesRenderer();
    XYSeriesRenderer rendererY = new XYSeriesRenderer();

    /**
     * Root of external storage; the log and the renamed files live in the app's folder under it.
     */
    File externalDir;
    float sensorValue;


    /**
     * Rows queued in buffer since the last write. At 100, onSensorChanged writes them to logWriter
     * and resets the count to 0.
     */
    private int batchCount=0;

    /**
     * Creates the chart dataset and renderer and the number formats before any view exists. "0.00"
     * gives two decimals, for example 3.14159 becomes "3.14".
     */
    public YZMagnetometerFragment() {
        new SimpleDateFormat("HH:mm:ss.SSS");
        fileName = "";
        timeFormat = new DecimalFormat("0.000");
        externalDir = Environment.getExternalStorageDirectory();
        dataset = new XYMultipleSeriesDataset();
        chartRenderer = new XYMultipleSeriesRenderer();
        valueFormat = new DecimalFormat("0.00");
        String formatteValue = valueFormat.format(sensorValue);
        new XYSeriesRenderer();
    }

    // variables to check the state of the data recording and the state of the plot
    public int pauseState;

    /**
     * Chooses the separator from decimalSeparator (";" for a comma, "," for a dot, otherwise
     * unchanged) and rereads the time-column and sample-rate settings. The fab handler calls it
     * before a recording starts so that these choices apply to the new file.
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A comma decimal separator forces ";" between fields. For example, the row values 1,25
        // and 3,50 are written as 1,25;3,50.
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }

        // get some preferences based on user input (or set defaults)
        localTime = sharedPref.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = sharedPref.getBoolean("fastest", false);
        gameEnabled = sharedPref.getBoolean("game", false);
        uiEnabled = sharedPref.getBoolean("ui", false);
        normalEnabled = sharedPref.getBoolean("normal", false);

    }

    /**
     * Stops the tick task and the sensor callbacks before the swap, so that no updates reach this
     * fragment's views after MagnetometerFragment replaces it.
     */
    private void returnToMagnetometer(){

        // halt sensor data updates
        updateTask.cancel(true);
        // Unregisters this listener from every sensor it was registered for, including each extra
        // registration made in onResume.
        sensorManager.unregisterListener(this);



        // return to 3-axes Magnetometer
        Fragment magnetometer = new MagnetometerFragment();
        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, magnetometer);
        transaction.commit();

    }

    /**
     * Shows an explanation dialog only when write access is missing, and its OK button asks for
     * the permission with request code 1. The request is asynchronous, and the fab handler checks
     * the permission again right after this call, so the press that shows the dialog does not
     * start a recording.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            dialogBuilder.setTitle(getString(R.string.permission_required));
            dialogBuilder.setMessage(R.string.write_file_permission);
            dialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    });
            dialogBuilder.show();
        }
    }

    /**
     * Accuracy changes are ignored; readings are used as they arrive.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Inflates the layout for the screen density, connects the value views and the sensor, sends
     * unsupported axis selections to other fragments, sets up the record, pause and return
     * buttons, and builds the chart styling and series. The chart view itself is attached later,
     * in onResume, once getView() is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get device density
        int density = getResources().getDisplayMetrics().densityDpi;

        // Inflate the layout for this fragment; ldpi and hdpi devices use a smaller layout
        View view = inflater.inflate(density != DisplayMetrics.DENSITY_LOW && density != DisplayMetrics.DENSITY_HIGH
                ? R.layout.fragment_magnetometer
                : R.layout.fragment_mini_magnetometer, container, false);

        // Low-density and high-density screens get the mini layout; every other density gets the
        // regular one.
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Read once per view creation, so a locale change takes effect the next time the view is
        // built.
        decimalSeparator = dfs.getDecimalSeparator();

        // The tone is created here and released in onPause. A view built after that has a new
        // instance.
        tone = new AlertTone();
        tone.setVolume(100);

        // TextView variables for magnetometer data
        xValueView = view.findViewById(R.id.x_values);
        yValueView = view.findViewById(R.id.y_values);
        zValueView = view.findViewById(R.id.z_values);
        totalValueView = view.findViewById(R.id.valueg);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        totalValueView.setTextColor(Color.CYAN);

        // magnetometer input
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // get some values stored from the settings menu

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Each of the following blocks tests all four flags, so at most one matches. Every
        // combination with total on has its own fragment, and with total off only "By and Bz"
        // (this fragment) and "no axis" match nothing and stay here. A matching block commits a
        // replacement, but the rest of this method still runs.
        localTime = sharedPref.getBoolean("checkboxPrefLocal", false);
        boolean axisMT = sharedPref.getBoolean("axisMT", true);
        boolean axisMX = sharedPref.getBoolean("axisMX", true);
        boolean axisMY = sharedPref.getBoolean("axisMY", true);
        boolean axisMZ = sharedPref.getBoolean("axisMZ", true);

        // if all axes are selected return to total 3-axes
        if (axisMT == true && axisMX == true && axisMY ==true && axisMZ==true) {


            Fragment magnetometer = new MagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magnetometer);
            transaction.commit();
        }

        // x,y axes are selected and z is not: plot gX vs gY
        if (axisMT == true && axisMX == true && axisMY ==true && axisMZ==false) {


            GXYMagnetometerFragment gxy = new GXYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxy);
            transaction.commit();
        }

        // x,z axes are selected and y is not: plot gX vs gZ
        if (axisMT == true && axisMX == true && axisMY ==false && axisMZ==true) {


            GXZMagnetometerFragment gxz = new GXZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxz);
            transaction.commit();
        }

        // y,z axes are selected and x is not: plot gY vs gZ
        if (axisMT == true && axisMX == false && axisMY ==true && axisMZ==true) {


            GYZMagnetometerFragment gyz = new GYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gyz);
            transaction.commit();
        }

        // x is selected, y and z are not: plot gX vs time
        if (axisMT == true && axisMX == true && axisMY ==false && axisMZ==false) {


            GXMagnetometerFragment gx = new GXMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gx);
            transaction.commit();
        }

        // x id true, t,y and z are false:
        if (axisMT == false && axisMX == true && axisMY ==false && axisMZ==false) {


            XMagnetometerFragment x = new XMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, x);
            transaction.commit();
        }

        // y id true, t,x and z are false:
        if (axisMT == false && axisMX == false && axisMY ==true && axisMZ==false) {


            YMagnetometerFragment y = new YMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, y);
            transaction.commit();
        }

        // z id true, t,x and y are false:
        if (axisMT == false && axisMX == false && axisMY == false && axisMZ == true) {


            ZMagnetometerFragment z = new ZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, z);
            transaction.commit();
        }

        // x,y,z id true, t is false:
        if (axisMT == false && axisMX == true && axisMY == true && axisMZ == true) {


            XYZMagnetometerFragment xyz = new XYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xyz);
            transaction.commit();
        }

        // x,y id true, t and z are false:
        if (axisMT == false && axisMX == true && axisMY == true && axisMZ == false) {


            XYMagnetometerFragment xy = new XYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xy);
            transaction.commit();
        }

        // x,z id true, t and y are false:
        if (axisMT == false && axisMX == true && axisMY == false && axisMZ == true) {


            XZMagnetometerFragment xz = new XZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xz);
            transaction.commit();
        }

        // y,t id true, x and z are false:
        if (axisMT == true && axisMX == false && axisMY == true && axisMZ == false) {


            GYMagnetometerFragment gy = new GYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gy);
            transaction.commit();
        }

        // z,t id true, x and y are false:
        if (axisMT == true && axisMX == false && axisMY == false && axisMZ == true) {


            GZMagnetometerFragment gz = new GZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gz);
            transaction.commit();
        }

        // t is true, x,y and z are false:
        if (axisMT == true && axisMX == false && axisMY == false && axisMZ == false) {


            GMagnetometerFragment g = new GMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, g);
            transaction.commit();
        }

        // find the magnetometer's maximum range
        float range = magnetometer.getMaximumRange();

        chartRenderer.W(true);

        // The record, pause and return controls; they are final because the click handlers below
        // refer to them.
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton pauseButton = (ImageButton) view.findViewById(R.id.imageButton);
        final ImageButton returnButton = (ImageButton) view.findViewById(R.id.restart_button);


        long lastUpdate = SystemClock.uptimeMillis();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The default is the field's current value, which is 0 on a new fragment, so portrait
        // applies until the setting is 1.
        orientation = sharedPreferences.getInt("orientation", orientation);

        if(orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Asks for another layout of the button after it is attached, on the next pass of the UI
        // thread.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Runs one step of the recording cycle for each press. With the permission granted, a
        // press from idle moves recordState to 1 and opens the file, and a press while recording
        // moves it to 2, which writes, closes, names and shares the file and then returns to 0.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // check if android device is running Marshmallow or later
                if (Build.VERSION.SDK_INT >= 23) {
                    // Runtime permission dialogs apply only from API 23 on; older versions grant
                    // storage access at install.
                    requestStoragePermission();
                }

                // recordState advances only when write access is held, so without the permission
                // neither branch below runs.
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    File sdCard = Environment.getExternalStorageDirectory();
                    File dir = new File(sdCard.getAbsolutePath() + "/PhysicsToolboxSuitePro/");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    // From 0 this becomes 1 (start). From 1 it becomes 2 (stop).
                    recordState++;
                }


                // reload the recording preferences
                loadPreferences();


                // Captured by the naming dialog's OK handler, which renames this file after the
                // writer has been closed.
                final File logFile = new File(externalDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                // start data recording
                if (recordState == 1) {
                    // get system date and time, applied to the filename
                    Calendar calendar = Calendar.getInstance();
                    // The pattern yields a date, a space and a dotted time, and replaceAll then
                    // removes the space, so the default name has no whitespace.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String date = simpleDateFormat.format(calendar.getTime());
                    fileName = date;
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                            .show();
                    // Wall-clock base for the seconds column. It is separate from elapsedSeconds,
                    // which drives only the chart.
                    recordStart = System.currentTimeMillis();

                    // initialize the writer
                    try {
                        // Recording always goes to the fixed file accelerometer_log.csv,
                        // overwriting any earlier one, and starts with the header row. The name
                        // entered at stop is applied by renaming this file, so the path must match
                        // the one held in logFile.
                        logWriter = new BufferedWriter(new FileWriter(externalDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + separator + "Bx" + separator + "By" + separator + "Bz" + separator + "BT\n");
                    } catch (IOException e) {
                        // If the file cannot be opened, the state goes back to idle and the
                        // handler returns before the icon changes, so the next press tries to
                        // start again.
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                        return;
                    }

                    // change button appearance
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Stop branch: it first writes whatever rows are still queued, since at most 99
                // can remain after the last batch of 100.
                if (recordState == 2) {
                    Snackbar.make(getView(), "Data recording stopped", Snackbar.LENGTH_SHORT)
                            .show();

                    // write the incoming data to the log file
                    try {

                        // Joins the queued pieces in order; each row is five pieces ending with a
                        // newline.
                        String collectedData = "";

                        Iterator<String> iterator = buffer.iterator();
                        while (iterator.hasNext()) {
                            String entry = iterator.next();
                            collectedData = collectedData + entry;

                        }

                        logWriter.append(collectedData);
                        logWriter.flush();

                        // close also flushes, but the explicit flush comes first so the data is
                        // written even if the close fails.
                        logWriter.close();
                        buffer.clear();
                        recordState = 0;

                    } catch (IOException e) {
                        // On a failed write the writer is still closed. The queued rows are
                        // dropped further down when buffer is cleared.
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // ask to name the data file
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The naming dialog is shown without blocking, so the reset steps after
                    // builder.show() run before the user presses OK.
                    builder.setTitle(getString(R.string.file_name));

                    // A plain text field with white text, prefilled with the default timestamp
                    // name.
                    final EditText fileNameText = new EditText(getActivity().getApplicationContext());
                    fileNameText.setTextColor(Color.WHITE);
                    fileNameText.setInputType(InputType.TYPE_CLASS_TEXT);


                    // set file name based on system time
                    String existingValue = fileNameText.getText().toString();
                    // The field is empty when it is created, so newText is just fileName.
                    // Appending instead of setText leaves the cursor at the end.
                    String newText = existingValue + fileName;
                    fileNameText.setText("");
                    fileNameText.append(newText);

                    builder.setView(fileNameText);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs when OK is pressed: it takes the typed name, saves it to
                            // settings, renames the log file and opens a share chooser for it.
                            fileName = fileNameText.getText().toString();

                            // store the file name
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // commit writes the settings synchronously before the rename
                            // continues.
                            editor.putString("fileName", fileName);
                            editor.commit();

                            // The target path in the same folder with .csv added, for example the
                            // name "run1" gives run1.csv.
                            File newFile = new File(externalDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // The rename moves the finished log to the chosen name. If it fails,
                            // the old file stays on disk and is the one shared and reported.
                            boolean success = logFile.renameTo(newFile);
                            if (!success) {
                                // File was not successfully renamed
                                System.out.println("File was not successfully renamed");
                                newFile = logFile;
                                fileName = "accelerometer_log";
                            }

                            // The authority string has to match the file provider declared for the
                            // app, otherwise getUriForFile throws.
                            final Uri fileUri = FileProvider.getUriForFile(
                                    getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider",
                                    newFile
                            );
                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            // Lets the app chosen in the chooser read the shared file through the
                            // content URI.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent
                                    .putExtra(android.content.Intent.EXTRA_TEXT, buffer.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            startActivity(Intent.createChooser(sendIntent,
                                    getString(R.string.share_file_using)));

                            // The listener's body is empty; tapping the action only closes the
                            // Snackbar.
                            final View.OnClickListener undoListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                }
                            };

                            // Stays visible until dismissed and shows the final name, which is
                            // accelerometer_log when the rename failed.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), undoListener)
                                    .show();

                            ((InputMethodManager)
                                    getActivity().getSystemService(
                                            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                    fileNameText.getWindowToken(), 0);


                        }
                    });
                    // The keyboard is shown with SHOW_FORCED right after the dialog opens, and the
                    // OK handler hides it again.
                    builder.show();
                    fileNameText.requestFocus();

                    inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(
                            InputMethodManager.SHOW_FORCED, 0);


                    // Restores the start icon so that the next press begins a new recording.
                    fab.setImageResource(R.drawable.ic_action_add);

                    // return to initial state
                    recordState = 0;
                    // Clears the queue right away so that rows from this recording cannot reach
                    // the next file.
                    buffer.clear();
                    if (pauseState == 1) {
                        accumulatedPause += (SystemClock.uptimeMillis() - pauseStart + accumulatedPause) / 1000;
                    }
                    // Ending a recording always leaves the plot unpaused and resets the pause icon
                    // to match.
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);

                }


            }
        });

        // set the pause/play button function
        pauseButton.setOnClickListener(new View.OnClickListener() {
            // pauseState is 0 when running. A press raises it to 1 (paused). The next press raises
            // it to 2, which is handled as resume and set straight back to 0.
            public void onClick(View v) {

                pauseState++;

                if (pauseState == 1) {

                    pauseButton.setImageResource(R.drawable.play);
                    // Uptime in ms at the start of the pause, used when resuming to measure how
                    // long the pause lasted.
                    pauseStart = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar pauseSnack = Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG);
                        pauseSnack.show();
                    }

                }

                // Resume: the length of the pause is turned into whole seconds and added to
                // accumulatedPause.
                if (pauseState == 2) {

                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEnd = SystemClock.uptimeMillis();
                    // Worked example with no earlier pause: pauseStart 10000 and pauseEnd 12500
                    // give 2500 here, 2 after the division below, and accumulatedPause 2.
                    pausedTotal=pauseEnd - pauseStart + accumulatedPause;

                    // Integer division drops the fraction, so the half second in a 2500 ms pause
                    // is not carried into accumulatedPause.
                    pausedTotal = pausedTotal/1000;

                    pauseStart = 0;
                    pauseEnd = 0;
                    accumulatedPause = accumulatedPause + pausedTotal;
                    if (recordState == 1) {
                        Snackbar resumeSnack = Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG);
                        resumeSnack.show();
                    }

                }


            }
        });


        // set the return to Magnetometer button function
        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // Leaves this two-axis view for the three-axis magnetometer fragment.
                returnToMagnetometer();
            }
        });

        // set chart margins and text sizes based on screen density
        switch (getResources().getDisplayMetrics().densityDpi) {
            // The values passed for margins and text sizes grow with the density bucket. Densities
            // that match no case, such as 420 dpi, fall to the default values.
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
        }
        // Catches densities strictly between XXHIGH (480) and XXXHIGH (640). For example, 560 dpi
        // first gets the default values in the switch and then the XXXHIGH values here.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH &&
                getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH){
            chartRenderer.a0(new int[]{20, 65, 105, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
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
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);


        String legend = getString(R.string.title_activity_accelerometer);

        legend += (dataset.e() + 1);
        org.achartengine.model.XYSeries seriesX = new org.achartengine.model.XYSeries(legend);
        rendererX.f(Color.rgb(76, 175, 80));

        rendererY.f(Color.rgb(79, 195, 247));

        chartRenderer.a(rendererX);
        chartRenderer.a(rendererY);

        seriesX = new org.achartengine.model.XYSeries("Bx");
        seriesY = new org.achartengine.model.XYSeries("By");
        seriesZ = new org.achartengine.model.XYSeries("Bz");

        org.achartengine.model.XYSeries seriesT = new org.achartengine.model.XYSeries("Btotal");

        // Only By and Bz go into the dataset, in this order. The lookups by index 0 in Update
        // depend on that order.
        dataset.b(seriesY);
        dataset.b(seriesZ);
        XYSeriesRenderer rendererT = new XYSeriesRenderer();

        return view;
    }

    /**
     * Stops the tick loop when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);

    }

    /**
     * If the fragment is destroyed while still recording, the queued rows are written and the file
     * is closed. No naming dialog runs, so the data stays under the fixed log name.
     */
    @Override
    public void onDestroy() {
        // Only recording needs this cleanup. At other times the listener was already unregistered
        // in onPause.
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String collectedData = "";
                Iterator<String> iterator = buffer.iterator();
                while (iterator.hasNext()) {
                    collectedData = collectedData + iterator.next();
                }
                logWriter.append(collectedData);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            buffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * Stops the tick loop and releases the tone. The sensor stays registered while recording, so
     * rows keep being queued and written in batches while the fragment is in the background.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        tone.release();
        toneActive = false;
        // While recording, the listener stays registered so that data is not lost; it is removed
        // in onDestroy.
        if(recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * Restarts the tick loop, rereads every setting (rates, alert, offsets, units, line width,
     * screen-on, axes), attaches the chart the first time, and registers the sensor listener.
     */
    @Override
    public void onResume() {
        super.onResume();


        // A task that is still running is cancelled first, so two loops never advance
        // elapsedSeconds at the same time.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            // My AsyncTask is currently doing work in doInBackground().
            updateTask.cancel(true);
        }

        // The application context is passed in, but doInBackground does not read its parameters.
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localTime = sharedPref.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = sharedPref.getBoolean("fastest", false);
        gameEnabled = sharedPref.getBoolean("game", false);
        uiEnabled = sharedPref.getBoolean("ui", false);
        normalEnabled = sharedPref.getBoolean("normal", false);
        // The default is the current field value, so the earlier alert value is kept if the
        // setting is missing.
        alertValue = sharedPref.getString("alertValueMagnetometer", alertValue);
        // An empty or missing value turns the alert off. Otherwise the text is parsed as the
        // threshold, for example "150" gives alertLevel 150.0.
        if (alertValue == null || alertValue.isEmpty()) {
            alertEnabled = false;
        } else {
            alertEnabled = true;
            alertLevel = Float.parseFloat(alertValue);
        }
        // The axis flags default to true, like in onCreateView, so with nothing saved they route
        // to the three-axis fragment.
        boolean axisMT = sharedPref.getBoolean("axisMT", true);
        boolean axisMX = sharedPref.getBoolean("axisMX", true);
        boolean axisMY = sharedPref.getBoolean("axisMY", true);
        boolean axisMZ = sharedPref.getBoolean("axisMZ", true);
        boolean lineSmall = sharedPref.getBoolean("linesmall", false);
        boolean lineMedium = sharedPref.getBoolean("linemedium", false);
        boolean lineLarge = sharedPref.getBoolean("linelarge", false);

        // Each offset defaults to its current value, which is 0 before any calibration is saved,
        // and 0 leaves readings unchanged.
        offsetX = sharedPref.getFloat("offsetxmagnetometer", offsetX);
        offsetY = sharedPref.getFloat("offsetymagnetometer", offsetY);
        offsetZ = sharedPref.getFloat("offsetzmagnetometer", offsetZ);

        gaussEnabled = sharedPref.getBoolean("gauss", false);

        // Only the axis title changes with the gauss setting; the plotted and recorded values are
        // not rescaled in this fragment.
        chartRenderer.A1(getString(R.string.magnetic_field));

        if (gaussEnabled){
            chartRenderer.A1(getString(R.string.magnetic_gauss));
        }

        // Keeps the screen awake while this window is shown, or removes that flag when the setting
        // is off.
        boolean screenOn = sharedPref.getBoolean("screen_on", false);

        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Width 3 is the default. The checks below run in order, so if more than one size is set,
        // the large size wins.
        rendererX.u(3f);
        rendererY.u(3f);

        if (lineSmall) {
            rendererX.u(1f);
            rendererY.u(1f);
        }
        if (lineMedium) {
            rendererX.u(3f);
            rendererY.u(3f);
        }
        if (lineLarge) {
            rendererX.u(5f);
            rendererY.u(5f);
        }

        // if all axes are selected return to total 3-axes
        if (axisMT == true && axisMX == true && axisMY ==true && axisMZ==true) {


            // Same routing as in onCreateView, so an axis change made in settings takes effect
            // when returning to this screen.
            Fragment magnetometer = new MagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, magnetometer);
            transaction.commit();
        }

        // x,y axes are selected and z is not: plot gX vs gY
        if (axisMT == true && axisMX == true && axisMY ==true && axisMZ==false) {


            GXYMagnetometerFragment gxy = new GXYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxy);
            transaction.commit();
        }

        // x,z axes are selected and y is not: plot gX vs gZ
        if (axisMT == true && axisMX == true && axisMY ==false && axisMZ==true) {


            GXZMagnetometerFragment gxz = new GXZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gxz);
            transaction.commit();
        }

        // y,z axes are selected and x is not: plot gY vs gZ
        if (axisMT == true && axisMX == false && axisMY ==true && axisMZ==true) {


            GYZMagnetometerFragment gyz = new GYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gyz);
            transaction.commit();
        }

        // x is selected, y and z are not: plot gX vs time
        if (axisMT == true && axisMX == true && axisMY ==false && axisMZ==false) {


            GXMagnetometerFragment gx = new GXMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gx);
            transaction.commit();
        }

        // x id true, t,y and z are false:
        if (axisMT == false && axisMX == true && axisMY ==false && axisMZ==false) {


            XMagnetometerFragment x = new XMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, x);
            transaction.commit();
        }

        // y id true, t,x and z are false:
        if (axisMT == false && axisMX == false && axisMY ==true && axisMZ==false) {


            YMagnetometerFragment y = new YMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, y);
            transaction.commit();
        }

        // z id true, t,x and y are false:
        if (axisMT == false && axisMX == false && axisMY == false && axisMZ == true) {


            ZMagnetometerFragment z = new ZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, z);
            transaction.commit();
        }

        // x,y,z id true, t is false:
        if (axisMT == false && axisMX == true && axisMY == true && axisMZ == true) {


            XYZMagnetometerFragment xyz = new XYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xyz);
            transaction.commit();
        }

        // x,y id true, t and z are false:
        if (axisMT == false && axisMX == true && axisMY == true && axisMZ == false) {


            XYMagnetometerFragment xy = new XYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xy);
            transaction.commit();
        }

        // x,z id true, t and y are false:
        if (axisMT == false && axisMX == true && axisMY == false && axisMZ == true) {


            XZMagnetometerFragment xz = new XZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, xz);
            transaction.commit();
        }

        // y,t id true, x and z are false:
        if (axisMT == true && axisMX == false && axisMY == true && axisMZ == false) {


            GYMagnetometerFragment gy = new GYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gy);
            transaction.commit();
        }

        // z,t id true, x and y are false:
        if (axisMT == true && axisMX == false && axisMY == false && axisMZ == true) {


            GZMagnetometerFragment gz = new GZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, gz);
            transaction.commit();
        }

        // t is true, x,y and z are false:
        if (axisMT == true && axisMX == false && axisMY == false && axisMZ == false) {


            GMagnetometerFragment g = new GMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, g);
            transaction.commit();
        }


        // The chart view is created and added to the layout only once per fragment instance; later
        // resumes reuse it.
        if (chartView == null) {

            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);

            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);

            chartView.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    // The long press is consumed only when it lands on a plotted point; otherwise
                    // it is passed on.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            // The two boolean arguments are passed with the zoom listener; the reset callback has
            // an empty body.
            chartView.addZoomListener(new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();

                }

                public void zoomReset() {

                }
            }, true, true);
            // Panning needs no extra work here, so the callback is empty.
            chartView.a(new PanListener() {
                public void panApplied() {
                }
            });
            // The chart fills the chart container in both directions.
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // registerListener is called once for each enabled rate. When none is enabled, the fastest
        // rate is used.
        if (fastestEnabled || normalEnabled || uiEnabled || gameEnabled) {
            if (fastestEnabled) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameEnabled) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiEnabled) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalEnabled) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        }

    }

    /**
     * The latest offset-corrected components, written by onSensorChanged and read by
     * onProgressUpdate to plot By and Bz.
     */
    private float correctedX = 0;
    private float correctedY = 0;
    private float correctedZ = 0;

    /**
     * Applies the offsets, computes and shows the magnitude, plays or pauses the alert tone,
     * queues a CSV row when recording and not paused, writes the queue out every 100 rows, and
     * updates the three component texts.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // The raw values are kept when the offset for that axis is exactly 0.
        correctedX = event.values[0];
        correctedY = event.values[1];
        correctedZ = event.values[2];

        // Both branches come to value minus offset. For example, raw 30 with offset 5 gives 25,
        // and raw 30 with offset -5 gives 35.
        if (offsetX > 0) {
            correctedX = event.values[0] - offsetX;
        } else if (offsetX < 0) {
            correctedX = event.values[0] + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            correctedY = event.values[1] - offsetY;
        } else if (offsetY < 0) {
            correctedY = event.values[1] + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            correctedZ = event.values[2] - offsetZ;
        } else if (offsetZ < 0) {
            correctedZ = event.values[2] + Math.abs(offsetZ);
        }
        // Example: corrected (3, 4, 0) gives 5.0, shown as " = 5.00".
        magnitude = Math.sqrt(correctedX * correctedX + correctedY * correctedY + correctedZ * correctedZ);
        formattedTotal = valueFormat.format(magnitude);
        totalValueView.setText(" = " + formattedTotal);

        if (alertEnabled) {
            // The threshold is inclusive, so a magnitude exactly equal to alertLevel sounds the
            // tone.
            if (magnitude >= alertLevel) {
                tone.setFrequency(toneFrequency);
                // Only the first reading of a crossing starts playback and a feeder thread. That
                // thread keeps writing tone buffers until playback stops.
                if (!toneActive) {
                    tone.play();
                    new Thread(new Runnable() {
                        public void run() {
                            while (tone.isPlaying()) {
                                tone.writeBuffer();
                            }
                        }
                    }).start();
                    toneActive = true;
                }
            } else {
                // Below the level the tone pauses, and the flag is cleared so that the next
                // crossing starts playback again.
                toneActive = false;
                tone.pause();
            }
        }

        // Two decimals each; these strings are both shown on screen and written to the file.
        String formatteX = valueFormat.format(correctedX);
        String formatteY = valueFormat.format(correctedY);
        String formatteZ = valueFormat.format(correctedZ);

        // Seconds-column branch. It and the wall-clock branch below check the same conditions
        // except localTime, so each reading queues at most one row.
        if (recordState == 1 && pauseState == 0 && lastTimestamp >= 0 && !localTime) {
            // Example: a reading 2345 ms after recordStart gives 2.345, written as "2.345".
            lastElapsed = ((System.currentTimeMillis()) - recordStart) / 1000.0;
            timeText = timeFormat.format(lastElapsed);
            // A row is five pieces: time, Bx, By and Bz each followed by the separator, then the
            // total and a newline.
            buffer.add(timeText + separator);
            buffer.add(formatteX + separator);
            buffer.add(formatteY + separator);
            buffer.add(formatteZ + separator);
            buffer.add(formattedTotal + "\n");
            batchCount++;
        }
        // Wall-clock branch: the first column is the local time of day with colons between all
        // parts, including the milliseconds.
        if (recordState == 1 && pauseState == 0 && lastTimestamp >= 0 && localTime) {
            final Date date = new Date();
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss:SSS");
            String dateForRow = timeFormatter.format(date);

            buffer.add(dateForRow + separator);
            buffer.add(formatteX + separator);
            buffer.add(formatteY + separator);
            buffer.add(formatteZ + separator);
            buffer.add(formattedTotal + "\n");
            batchCount++;
        }


        // After 100 queued rows they are joined and appended to the writer. The writer buffers
        // them, and they reach the file on a later flush or on close.
        if (batchCount == 100) {
            String pendingRows = "";
            Iterator<String> iterator = buffer.iterator();
            while (iterator.hasNext()) {
                String entry = iterator.next();
                pendingRows = pendingRows + entry;

            }
            try {
                logWriter.append(pendingRows);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The count and the queue are reset whether or not the append succeeded.
            batchCount = 0;
            buffer.clear();
        }


        // The component texts update on every reading, also while paused or not recording.
        xValueView.setText("Bx" + ": " + formatteX + " ");
        yValueView.setText("By" + ": " + formatteY + " ");
        zValueView.setText("Bz" + ": " + formatteZ + "       ");

    }

    /**
     * Row pieces waiting to be written. It is filled by onSensorChanged and emptied by the batch
     * write, the stop branch and onDestroy.
     */
    ArrayList<String> buffer = new ArrayList<String>();


    /**
     * Background loop that paces the chart: every 100 ms it advances the clock and moves the x
     * window, and through publishProgress it gets onProgressUpdate to add points on the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(Context... params) {

            // Passed to publishProgress on each pass, but onProgressUpdate does not read it.
            int count = 0;

            while (true) {
                try {

                    Thread.sleep(100);
                    double min = chartRenderer.s0();
                    double max = chartRenderer.u0();
                    // One tick is 0.1 s whatever the real sleep took, so the plot's x axis counts
                    // loop passes.
                    elapsedSeconds+=.1;


                    // Cancellation is checked after each sleep, so the loop ends at most one pass
                    // after cancel is called.
                    if (this.isCancelled()) {
                        return "COMPLETE!";
                    }

                    // The window moves once at least one of the two values is neither
                    // Double.MAX_VALUE nor its negative.
                    if ((min != Double.MAX_VALUE && min != -Double.MAX_VALUE) || (max != Double.MAX_VALUE && max != -Double.MAX_VALUE)) {

                        // scroll chart

                        chartRenderer.G0();
                        double latestX = dataset.d(0).l();

                        // The visible width is the distance between the two bounds, and newXMin
                        // is that width back from latestX. For example, bounds 10 and 25 with
                        // latestX = 30 give newXMin = 15.
                        double newXMin = latestX - Math.abs(min - max);

                        // scroll only if pauseState = 0
                        if (pauseState == 1) {

                            // While paused, latestX and newXMin are not applied, so the visible
                            // range stays where it was.
                            chartRenderer.l1(true, true);

                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(latestX);
                            chartRenderer.q1(newXMin);
                        }

                    }
                    // Queues onProgressUpdate on the UI thread, which adds the point and redraws.
                    publishProgress(count++);

                } catch (Exception e) {
                    // cancel(true) interrupts the sleep, and the InterruptedException is caught
                    // here. The loop goes round once more, and after the next sleep the
                    // isCancelled check returns.
                    e.printStackTrace();
                }
            }

        }


        /**
         * Runs on the UI thread after each pass. It adds By and Bz at the pause-adjusted time
         * unless paused or the magnitude is 0.2 or below, sets the window during the first
         * seconds, and calls the chart view unless paused.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        // plot magnetometer values

            if (pauseState != 1 && magnitude > .2) {
                // Example: elapsedSeconds 12.0 with accumulatedPause 3 plots both points at x =
                // 9.0.
                seriesY.a((elapsedSeconds - accumulatedPause), correctedY);
                seriesZ.a((elapsedSeconds - accumulatedPause), correctedZ);
            }
            // Index 0 is seriesY, the first series added to the dataset. With 21 taken off, the
            // window is set here only while newXMin is below 3. For example, latestX = 10 gives
            // newXMin = -11.
            double latestX = dataset.d(0).l();
            double newXMin = latestX - 21;
            if (newXMin < 3) {
                chartRenderer.q1(newXMin);
                chartRenderer.o1(latestX);


            }
            // Skipped while paused and until onResume has created the chart view.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }

        }
    }
}
