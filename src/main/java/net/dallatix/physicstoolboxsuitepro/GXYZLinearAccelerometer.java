/*
 * Shows live linear-acceleration readings as text and as four chart series (x, y, z and their
 * magnitude), and can log them to a CSV file. The sensor callback stores raw x, y, z, and
 * updateReadings applies offsets, computes the magnitude, refreshes the labels and buffers CSV
 * rows, writing them every 100 samples. Separately, the Update task ticks every 100 ms, appends
 * the current values to the series and moves the visible window. onCreateView must run first to
 * build views, series and renderer; onResume then registers the sensor, starts the task and
 * attaches the chart once.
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
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Show a plot of all three linear acceleration components and total acceleration as a function of time
 * This class also allows you to save the data to a text file and the charts can be paused and zoomed.
 */

public class GXYZLinearAccelerometer extends Fragment implements SensorEventListener {

    /**
     * When showFft is set by the preferences, onResume replaces this fragment with the FFT view;
     * movingAverage makes the chart plot a four-sample mean instead of raw values.
     */
    boolean showFft = false, movingAverage;
    /**
     * 0 while the chart runs, 1 while paused; the pause button briefly sets 2 before resetting it
     * to 0, and the Update loop exits as soon as it sees 1.
     */
    public int pauseState = 0;
    /**
     * 0 idle, 1 recording; a fab click raises it to 2 to enter the stop path, which resets it to
     * 0.
     */
    int recordingState = 0;
    /**
     * recordStartTime is a System.currentTimeMillis value taken when recording starts; graphTime
     * is the chart's x coordinate in seconds, advanced 0.1 per Update tick rather than taken from
     * sensor timestamps.
     */
    double  totalAcceleration = 0.0, recordStartTime, graphTime, elapsedSeconds, recordingThreshold;
    /**
     * Open only between the start and the stop of a recording; updateReadings, the stop path and
     * onDestroy append to it.
     */
    private BufferedWriter logWriter;
    private org.achartengine.model.XYSeries xSeries, ySeries, zSeries, totalSeries;
    InputMethodManager inputMethodManager;
    /**
     * Decimal separator of the default locale, read in onCreateView; loadPreferences uses it to
     * choose the CSV column separator.
     */
    char decimalSeparator;
    /**
     * Four-decimal strings of the offset-corrected components from the latest updateReadings call,
     * also written into the CSV rows.
     */
    public String xText, yText, zText;
    private String totalText;
    String separator = ",";
    TextView totalLabel, totalValue, xValueText, yValueText, zValueText;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    /**
     * The magnitude is shown and logged with three decimals, components and elapsed time are
     * logged with four, and the on-screen component labels use two.
     */
    DecimalFormat threeDecimals = new DecimalFormat("0.000");
    DecimalFormat   fourDecimals = new DecimalFormat("0.0000");
    DecimalFormat   twoDecimals = new DecimalFormat("0.00");
    /**
     * Resolved once when the fragment object is built; every log path below sits in its
     * PhysicsToolboxSuitePro folder.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Samples held in dataRows since the last write; each sample adds five strings.
     */
    private int bufferedSamples = 0;
    private String fileName = "";
    private boolean fastestMode, gameMode, normalMode;
    Sensor  linearSensor;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    boolean localTime;
    /**
     * Pause bookkeeping in milliseconds; pausedTotal sums the length of every finished pause.
     */
    long pauseStart=0, pauseEnd=0, pausedTotal=0;
    /**
     * Latest raw components from the sensor callback; updateReadings overwrites them with
     * offset-corrected values, and the Update task plots whatever they hold at each tick.
     */
    private float xValue = 0, yValue = 0, zValue = 0;
    /**
     * Current chart task; a new instance is made on resume, on unpause and after a stop that ended
     * a pause, because an AsyncTask can be executed only once.
     */
    protected Update updateTask;
    /**
     * CSV text waiting to be written: five strings per sample, the last one ending in a newline.
     */
    ArrayList<String> dataRows = new ArrayList<>();
    private SensorManager sensorManager;
    private GraphicalView chartView;
    /**
     * Samples per second from preferences, used only in game mode to derive the delay in onResume.
     */
    float customSampleRate;
    /**
     * Removed from each component in updateReadings; onResume reads them from preferences, falling
     * back to the current value.
     */
    float offsetX, offsetY, offsetZ;
    /**
     * Timer thread for normal and game modes that calls updateReadings on the UI thread; it is
     * interrupted in onStop and before a replacement starts.
     */
    Thread updateThread;
    String timeText;
    /**
     * Ring buffers of the last four ticks for the moving average; filterIndex is the next slot to
     * overwrite, always 0 to 3.
     */
    float[] xFilter = new float[4];
    float[] yFilter = new float[4];
    float[] zFilter = new float[4];
    float[] totalFilter = new float[4];
    int filterIndex = 0;
    public XYSeriesRenderer totalRenderer = new XYSeriesRenderer();
    double viewCreatedTime = 0;

    /**
     * Reads sampling mode, time format, moving average, sample rate and FFT flags from the default
     * preferences and picks the CSV separator; it relies on decimalSeparator already being set in
     * onCreateView and is called from onResume and on every fab click.
     */
    private void loadPreferences() {

//     obtain the shared Preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With a comma decimal separator a value like 1,2345 would split across columns, so
        // semicolons separate the fields; a separator that is neither comma nor point leaves the
        // previous choice in place.
        if (decimalSeparator == ',')
            separator = ";";
        if (decimalSeparator == '.')
            separator = ",";

//        sampling and display options
        localTime = settings.getBoolean("checkboxPrefLocal", false);
        // fastest defaults to true, so with no saved choice the sensor runs at its fastest rate
        // and updateReadings follows every sensor event.
        fastestMode = settings.getBoolean("fastest", true);
        gameMode = settings.getBoolean("game", false);
        settings.getBoolean("ui", false);
        normalMode = settings.getBoolean("normal", false);
        movingAverage = settings.getBoolean("movingaverage",false);
        // Defaults to 1 sample per second; game mode divides 1000 by this value.
        customSampleRate = settings.getFloat("customSample",1);
        showFft = settings.getBoolean("fftlinear",false);
    }

    /**
     * Stops the chart task and the sensor listener before swapping in the linear acceleration
     * fragment, so neither keeps feeding the views of this replaced fragment.
     */
    private void returnToLinearAcceleration() {

        //     go back to the linear acceleration fragment
        Fragment LinearAccel = new LinearAccelerationFragment();
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        FragmentTransaction accelButtonPressed = getFragmentManager().beginTransaction();
        accelButtonPressed.replace(R.id.content_frame, LinearAccel);
        accelButtonPressed.commit();

    }
    // data handling
    public void updateReadings() {

//      set offsets
        if (offsetX>0) xValue = xValue - offsetX; else xValue = xValue + Math.abs(offsetX);
        // Both branches amount to subtracting the offset: with offsetX = -0.2 and a raw 1.0 the
        // else branch gives 1.0 + 0.2 = 1.2, which equals 1.0 - (-0.2). x, y and z follow the same
        // rule, and the corrected values are written back into the shared fields.
        if (offsetY>0) yValue = yValue - offsetY; else yValue = yValue + Math.abs(offsetY);
        if (offsetZ>0) zValue = zValue - offsetZ; else zValue = zValue + Math.abs(offsetZ);

//      total
        totalAcceleration = Math.sqrt(xValue*xValue+yValue*yValue+zValue*zValue);
        // Magnitude of the corrected vector: for (3, 4, 0) totalAcceleration is 5, shown as " =
        // 5.000".
        totalText = threeDecimals.format(totalAcceleration);
        totalValue.setText(" = " + totalText);

        // These four-decimal strings feed the CSV rows; the labels below use two decimals.
        xText = fourDecimals.format(xValue);
        yText = fourDecimals.format(yValue);
        zText = fourDecimals.format(zValue);

//      save data

        if (recordingState == 1 && pauseState == 0 && recordingThreshold >= 0 && !localTime) {
            // Seconds since recording started: 2500 ms elapsed gives 2.5, written as 2.5000. Rows
            // are added only while recording and not paused, and time spent paused still counts
            // here because recordStartTime is not shifted.
            elapsedSeconds = (System.currentTimeMillis() - recordStartTime) / 1000.0;
            timeText = fourDecimals.format(elapsedSeconds);
            dataRows.add(timeText+separator);
            dataRows.add(xText + separator);
            dataRows.add(yText+ separator);
            dataRows.add(zText + separator);
            dataRows.add(totalText + "\n");
            bufferedSamples++;
        }

        // With the local-time preference the first column holds the time of day to the millisecond
        // instead of elapsed seconds; the other four columns are the same.
        if (recordingState == 1 && pauseState == 0 && recordingThreshold >= 0 && localTime) {
            String date = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            dataRows.add(date+separator);
            dataRows.add(xText + separator);
            dataRows.add(yText+ separator);
            dataRows.add(zText + separator);
            dataRows.add(totalText + "\n");
            bufferedSamples++;
        }

//        when there are 100 data points then write and clear array

        if (bufferedSamples == 100) {
            // After 100 samples the 500 buffered strings are joined and appended in one write,
            // then the buffer is emptied; a failed write is only printed and those rows are still
            // dropped.
            String listString = "";

            for (String row : dataRows)
            {
                listString += row;
            }
            try {
                logWriter.append(listString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedSamples = 0;
            dataRows.clear();
        }

//        display values
        xValueText.setText("x: " + twoDecimals.format(xValue) + " ");
        yValueText.setText("y: " + twoDecimals.format(yValue) + " ");
        zValueText.setText("z: " + twoDecimals.format(zValue) + " ");
    }

    /**
     * Inflates the layout, wires the bottom navigation and the buttons, may replace itself
     * according to the axis preferences, and sets up the four series and the renderer; the chart
     * view itself is created later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_linear_acceleration, root, false);

//      switch between linear accelerometer views
        BottomNavigationView bottomNavigationView = view.findViewById(R.id.bottom_navigation);

        // Choosing graph leaves this fragment in place; multichart and vector replace it in the
        // content frame.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

                Fragment selectedFragment = null;

                switch (menuItem.getItemId()) {

                    case R.id.graph:

                        break;
                    case R.id.multichart:
//                      show Linear g acceleration and components
                        selectedFragment = new LinearAccelerometerMultipleGXYZ();
                        break;

                    case R.id.vector:
//                      show Linear g acceleration vectors
                        selectedFragment = new VectorLinearFragment();
                        break;
                }

                if (selectedFragment != null)
//                  begin the transaction of fragment
                   { FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, selectedFragment);
                    transaction.commit();
                }

//                disable highlight
                return false;
            }
        });


//      read the decimal separator
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

//      references
        xValueText = (TextView) view.findViewById(R.id.x_values);
        yValueText = (TextView) view.findViewById(R.id.y_values);
        zValueText = (TextView) view.findViewById(R.id.z_values);
        TextView max_range = (TextView) view.findViewById(R.id.max_range_textView);
        totalValue = (TextView) view.findViewById(R.id.valueg);
        totalValue.setTextColor(Color.WHITE);

//      obtain the shared Preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // check if gyroscope sensor is available
        if(!(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)))
        {
            // gyro not found
            androidx.appcompat.app.AlertDialog.Builder builder;
            // Only a warning: without a gyroscope the dialog is shown and setup carries on.
            builder= new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            builder.setTitle(getString(R.string.gyroscope_not_detected));
            builder.setMessage(getString(R.string.linear_no_gyro));
            builder.setPositiveButton("OK",null);
            builder.show();
        }



//      show and hide Linear views depending user preferences


//      if Linear has g,x,y then show g,x,y Linear graphs
        boolean axisG = settings.getBoolean("axisLG", true);
        boolean axisX = settings.getBoolean("axisLX", true);
        boolean axisY = settings.getBoolean("axisLY", true);
        boolean axisZ = settings.getBoolean("axisLZ", true);

        // Each of the fourteen mixed combinations of the four axis flags replaces this fragment
        // with a matching view; with all four on, which is the default, or all four off, no branch
        // matches and this fragment stays.
        if (axisG && axisX && axisY && !axisZ) {
            GXYLinearAccelerometer testactivity = new GXYLinearAccelerometer();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            // commit only schedules the swap, so the rest of this method still runs and returns
            // its view.
            ft.commit();
        }

        if (axisG && axisX && !axisY && axisZ) {
            GXZLinearAccelerometer testactivity = new GXZLinearAccelerometer();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }

        if (axisG && !axisX && axisY && axisZ) {
            GYZLinearAccelerometer testactivity = new GYZLinearAccelerometer();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }

//      if Linear has g,x then show Linear g-x
        if (axisG && axisX && !axisY && !axisZ) {
            GXLinearAccelerometer testactivity = new GXLinearAccelerometer ();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }

        if (!axisG && axisX && !axisY && !axisZ){

            XLinearFragment accframe = new XLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && !axisX && axisY && !axisZ) {

            YLinearFragment accframe = new YLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && !axisX && !axisY && axisZ) {

            ZLinearFragment accframe = new ZLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && axisX && axisY && axisZ) {

            LinearAccelerationFragment accframe = new LinearAccelerationFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && axisX && axisY && !axisZ) {

            XYLinearFragment accframe = new XYLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && axisX && !axisY && axisZ) {

            XZLinearFragment accframe = new XZLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && !axisX && axisY && axisZ) {
            YZLinearFragment accframe = new YZLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

//      if Linear has y,g then show Linear y-g
        if (axisG && !axisX && axisY && !axisZ) {
            GYLinearAccelerometer testactivity = new GYLinearAccelerometer();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }

        if (axisG && !axisX && !axisY && axisZ) {
            GZLinearAccelerometer testactivity = new GZLinearAccelerometer();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }

//      if Linear has only g then show Linear g
        if (axisG && !axisX && !axisY && !axisZ) {
            GLinearAccelerometer testactivity = new GLinearAccelerometer();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }

        //        get an instance of the sensormanager and the linear acceleration sensor
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        linearSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        totalLabel = (TextView) view.findViewById(R.id.total_g_force);
        totalLabel.setText(getString(R.string.total_acceleration));
        renderer.W(true);

//        buttons
        final ImageButton pauseButton = (ImageButton) view.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        // Application-level preferences where the chosen file name is stored after a recording.
        final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

//      Floating button 2 runnable
        viewCreatedTime = System.currentTimeMillis();
        // Posting the relayout defers it until the fab has been attached and measured.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
//      Floating button 2 click listener
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and up this may show a dialog, which does not block; when permission
                // is still missing, the check below fails on this click and recording starts only
                // on a later click after the grant.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestWritePermission();
                }

                if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(Environment.getExternalStorageDirectory() +  "/PhysicsToolboxSuitePro/");
                    if(!folder.exists()) {
                        folder.mkdir();
                    }
                    // Each permitted click advances the state: 0 to 1 starts recording, 1 to 2
                    // stops it.
                    recordingState++;
                }

                // Reloaded so that the separator and time-format flags in force at this click
                // shape the header and the rows.
                loadPreferences();

                // Same path the writer opens; the stop dialog renames this file.
                final File logFile = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordingState == 1) {

                    final Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    // Proposed file name: the timestamp with whitespace removed, so the space
                    // between date and time disappears.
                    fileName = sdf.format(cal.getTime());
                    fileName = fileName.replaceAll("\\s+","");

                    Snackbar.make(getView(),
                            getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();

                    // Reference point for the elapsed-time column written by updateReadings.
                    recordStartTime = System.currentTimeMillis();

                    try {
                        // FileWriter without the append flag truncates any earlier log at this
                        // fixed path, and the header uses the current separator. On failure the
                        // state returns to 0 and the method returns before the fab icon changes.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time"+separator+"ax"+separator+"ay"+separator+"az"+separator+"aT\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Stop path: the remaining buffered rows are written and the file is flushed and
                // closed before the rename dialog appears, so the renamed file is complete.
                if (recordingState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {

                        String listString = "";

                        for (String row : dataRows)
                        {
                            listString += row;
                        }
                        logWriter.append(listString);
                        logWriter.flush();
                        logWriter.close();
                        dataRows.clear();
                        recordingState = 0;

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // The dialog is pre-filled with the proposed name; the file is renamed and
                    // shared only when OK is pressed.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));

                    //Set an EditText view to get user input
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // input is still empty here, so st equals fileName, and append leaves the
                    // cursor after it.
                    String st = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(st);
                    alert.setView(input);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            fileName = input.getText().toString();

                            SharedPreferences.Editor editor = appPreferences.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            // The log is renamed to the chosen name in the same folder; after a
                            // failed rename the log keeps its fixed name and that file is shared.
                            File newFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                            boolean success = logFile.renameTo(newFile);

                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newFile = logFile;
                                fileName = "accelerometer_log";
                            }

                            // The authority string must match a FileProvider declared in the app
                            // manifest, otherwise getUriForFile throws.
                            Uri u = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);

                            Intent share = new Intent(Intent.ACTION_SEND);
                            // Lets the receiving app read the content URI without storage
                            // permission of its own.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            share.putExtra(Intent.EXTRA_TEXT, dataRows.toString());
                            share.putExtra(Intent.EXTRA_STREAM, u);

                            startActivity(Intent.createChooser(share, getString(R.string.share_file_using)));

                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                public void onClick(View v) {
                                }
                            };

                            // Stays until dismissed and shows the final path; its action listener
                            // is empty, so the action only closes the snackbar.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnClickListener).show();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });

                    alert.show();

                    // Focus and a forced keyboard let the name be edited at once; the OK handler
                    // hides the keyboard again.
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

                    // These steps run as soon as the dialog is shown, not after OK, so the fab is
                    // ready for a new recording while the dialog is still open.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    dataRows.clear();
                    // A stop while paused also unpauses: the Update loop ended when pauseState
                    // became 1, so a fresh task is started to resume plotting.
                    if (pauseState == 1) {
                        pauseState = 0;
                        pauseButton.setImageResource(R.drawable.pause);
                        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                            updateTask.cancel(true);
                        }
                        updateTask = new Update();
                        updateTask.execute(getActivity().getApplicationContext());
                    }
                    pauseState = 0;

                }
            }
        });

//      pause button
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cycles 0 to 1 (paused), then to 2, which is reset to 0 (running) within the same
                // click.
                pauseState++;

                if (pauseState == 1) {

                    pauseButton.setImageResource(R.drawable.play);

                    pauseStart = System.currentTimeMillis();

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }

                if (pauseState ==2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState=0;
                    pauseEnd = System.currentTimeMillis();
                    // Adds this pause's length: paused at 5000 ms and resumed at 8000 ms adds 3000
                    // to pausedTotal.
                    pausedTotal = pauseEnd - pauseStart + pausedTotal;
                    pauseStart = 0;
                    pauseEnd = 0;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }

                    // The old task has already left its loop on seeing pauseState 1; any instance
                    // still running is cancelled and a new one starts, because an AsyncTask runs
                    // only once.
                    if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                        updateTask.cancel(true);
                    }
                    updateTask = new Update();
                    updateTask.execute(getActivity().getApplicationContext());
                }

            }
        });

//        restart button
        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Restart discards the current chart by replacing this fragment with a new linear
                // acceleration fragment.
                returnToLinearAcceleration();
            }
        });

        final String accelerometerTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        new org.achartengine.model.XYSeries(accelerometerTitle);

//        define the color here
       xRenderer.f(Color.rgb(211, 47, 47));
       yRenderer.f(Color.rgb(76, 175, 80));
       zRenderer.f(Color.rgb(79, 195, 247));
       totalRenderer.f(Color.WHITE);

//      linear title
        xSeries= new org.achartengine.model.XYSeries("x");
        ySeries= new org.achartengine.model.XYSeries("y");
        zSeries= new org.achartengine.model.XYSeries("z");

//        get the dpi of the screen to modify the size of titles and axes
        int scale = getResources().getDisplayMetrics().densityDpi;

//        default labels size for very small or very large
            renderer.a0(new int[]{20, 35, 25, 0});
            // These values stay for any density not caught below, such as 400 dpi; the later
            // branches cover exactly 120, 160, 240, 320, 480 and 640 dpi and anything strictly
            // between 480 and 640.
            renderer.j1(28);
            renderer.U(28);
            renderer.Y(28);
            renderer.Z(28);
            totalSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));

//        between xxhdpi and xxxhdpi
        if (scale > 480 && scale < 640) {
            renderer.a0(new int[]{20, 65, 105, 0});
            renderer.j1(55);
            renderer.U(55);
            renderer.Y(55);
            renderer.Z(55);
        }

//        xhdpi
        if (scale == 320) {
            renderer.a0(new int[]{20, 30, 25, 0});
            renderer.j1(28);
            renderer.U(28);
            renderer.Y(28);
            renderer.Z(28);
            totalSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));
        }

        //        hdpi
        if (scale == 240) {
            renderer.a0(new int[]{20, 35, 25, 0});
            renderer.j1(21);
            renderer.U(21);
            renderer.Y(21);
            renderer.Z(21);
            totalSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));
        }

//        mdpi
        if (scale == 160) {
            renderer.a0(new int[]{20, 30, 15, 0});
            renderer.j1(14);
            renderer.U(14);
            renderer.Y(14);
            renderer.Z(14);
            totalSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));

        }

//        ldpi
        if (scale == 120) {
            renderer.a0(new int[]{20, 30, 15, 0});
            renderer.j1(14);
            renderer.U(14);
            renderer.Y(14);
            renderer.Z(14);
            totalSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));
        }

//        xxdpi
        if (scale == 480) {
            renderer.a0(new int[]{20, 45, 50, 0});
            renderer.j1(36);
            renderer.U(36);
            renderer.Y(36);
            renderer.Z(36);
            totalSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
        }

        // xxxdpi
        if (scale == 640) {
            renderer.a0(new int[]{20, 65, 105, 0});
            renderer.j1(55);
            renderer.U(55);
            renderer.Y(55);
            renderer.Z(55);
            totalSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
        }

            // Created after all the density branches, so this is the total series that is added to
            // the dataset and plotted, whichever title a branch chose.
            totalSeries = new org.achartengine.model.XYSeries(getString(R.string.acceleration_stand_alone));


        renderer.a(xRenderer);
        renderer.a(yRenderer);
        renderer.a(zRenderer);
        renderer.a(totalRenderer);
        renderer.X(true);
        renderer.T(getString(R.string.accel_vs_time));
        renderer.Q(true);
        renderer.S(Color.rgb(33,33,33));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.acceleration));
        renderer.c0(true);
        renderer.k1(Color.rgb(33,33,33));
        renderer.R(Color.WHITE);
        renderer.l1(true,true);
        renderer.C1(true,true);
        renderer.y1(Paint.Align.LEFT);
        dataset.b(xSeries);
        dataset.b(ySeries);
        dataset.b(zSeries);
        dataset.b(totalSeries);

        return view;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Stops the chart task; while recording, the sensor listener stays registered so samples keep
     * reaching the callback. The timer thread is stopped separately in onStop.
     */
    @Override
    public void onPause() {

        // updateTask is first assigned in onResume, so this relies on onResume having run before.
        updateTask.cancel(true);
        if (recordingState != 1)
        sensorManager.unregisterListener(this);
        super.onPause();}

    /**
     * Unregisters first so the listener is not registered twice, reloads preferences, restarts the
     * chart task, applies offsets, FFT, screen and line-width options, may swap the fragment by
     * axis flags, builds the chart on the first resume and registers the sensor for the chosen
     * mode.
     */
    @Override
    public void onResume() {

        super.onResume();
        sensorManager.unregisterListener(this);
        loadPreferences();


        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

//      obtain the shared Preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

//      show and hide Linear views depending user preferences
//      get preferences for axes
        boolean axisG = settings.getBoolean("axisLG", true);
        boolean axisX = settings.getBoolean("axisLX", true);
        boolean axisY = settings.getBoolean("axisLY", true);
        boolean axisZ = settings.getBoolean("axisLZ", true);

        boolean linesmall = settings.getBoolean("linesmall", false);
        boolean linemedium = settings.getBoolean("linemedium", false);
        boolean linelarge = settings.getBoolean("linelarge", false);

        boolean screenon = settings.getBoolean("screen_on",false);

//        offset
        offsetX = settings.getFloat("offsetxl",offsetX);
        offsetY = settings.getFloat("offsetyl",offsetY);
        offsetZ = settings.getFloat("offsetzl",offsetZ);

//        vector component data display
        settings.getBoolean("vector_data_display_linear", false);

        // showFft was just read by loadPreferences; the FFT fragment replaces this one, but the
        // rest of onResume still runs.
        if (showFft) {

            Fragment FFT = new FftLinearFragment();
            FragmentTransaction on = getFragmentManager().beginTransaction();
            on.replace(R.id.content_frame, FFT);
            on.commit();
        }

        if (screenon) {

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // default line width
        xRenderer.u(4);
        yRenderer.u(4);
        zRenderer.u(4);
        totalRenderer.u(4);

        // Width 4 is the default; the size flags are checked in order, so if several are set the
        // last one applied wins, large at 7 over medium and small.
        if (linesmall) {

            xRenderer.u(3);
            yRenderer.u(3);
            zRenderer.u(3);
            totalRenderer.u(3);

        }

        if (linemedium) {

            xRenderer.u(4);
            yRenderer.u(4);
            zRenderer.u(4);
            totalRenderer.u(4);
        }

        if (linelarge) {

            xRenderer.u(7);
            yRenderer.u(7);
            zRenderer.u(7);
            totalRenderer.u(7);
        }

        // Same axis table as in onCreateView, applied again so a change made in the settings takes
        // effect on return.
        if (axisG && axisX &&  axisY && !axisZ) {
            GXYLinearAccelerometer testactivity = new GXYLinearAccelerometer();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }

        if (axisG && axisX &&  !axisY && axisZ) {

            GXZLinearAccelerometer testactivity = new GXZLinearAccelerometer ();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();

        }

        if (axisG && !axisX &&  axisY && axisZ) {

            GYZLinearAccelerometer testactivity = new GYZLinearAccelerometer ();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();

        }

//      if Linear has g,x then show Linear g-x
        if (axisG && axisX && !axisY && !axisZ) {
            GXLinearAccelerometer testactivity = new GXLinearAccelerometer ();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }

        if (!axisG && axisX && !axisY && !axisZ) {

            XLinearFragment accframe = new XLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && !axisX && axisY && !axisZ) {

            YLinearFragment accframe = new YLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && !axisX && !axisY && axisZ) {

            ZLinearFragment accframe = new ZLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && axisX && axisY && axisZ) {

            LinearAccelerationFragment accframe = new LinearAccelerationFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && axisX && axisY && !axisZ) {

            XYLinearFragment accframe = new XYLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && axisX && !axisY && axisZ) {

            XZLinearFragment accframe = new XZLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

        if (!axisG && !axisX && axisY && axisZ) {

            YZLinearFragment accframe = new YZLinearFragment();
            FragmentTransaction pressedButton = getFragmentManager().beginTransaction();
            pressedButton.replace(R.id.content_frame, accframe);
            pressedButton.commit();

        }

//      if Linear has y,g then show Linear y-g
        if (axisG && !axisX && axisY && !axisZ) {
            GYLinearAccelerometer testactivity = new GYLinearAccelerometer ();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }

        if (axisG && !axisX && !axisY && axisZ) {
            GZLinearAccelerometer testactivity = new GZLinearAccelerometer ();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }

//      if Linear has only g then show Linear g
        if (axisG && !axisX && !axisY && !axisZ) {
            GLinearAccelerometer testactivity = new GLinearAccelerometer ();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, testactivity);
            ft.commit();
        }
        // The chart view is built once and kept across resumes; getView is non-null here because
        // onCreateView has already returned the view.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, renderer);

            renderer.V(true);
            // The long press is consumed only when it lands on a series point, as reported by
            // getCurrentSeriesAndPoint.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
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

            chartView.addPanListener(new PanListener() {
                @Override
                public void panApplied() {
                }

            });

            // The chart fills its container in the layout.
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        }

        // The mode flags are not exclusive in this code: each enabled flag makes its own
        // registration.
        if (fastestMode || normalMode || gameMode) {

            if (fastestMode) {

                sensorManager.registerListener(this, linearSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

            if (normalMode) {
                // Normal mode passes 1000 as the sampling period in microseconds and adds a thread
                // that calls updateReadings on the UI thread once per second, so the labels and
                // CSV rows change once per second whatever the sensor rate.
                sensorManager.registerListener( this, linearSensor, 1000);

                if (updateThread != null) {
                    // The previous timer thread is interrupted so that only one thread drives
                    // updateReadings.
                    updateThread.interrupt();
                }

                updateThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (!this.isInterrupted()) {
//                              set milliseconds delay time when sensors update UI
                                Thread.sleep(1000);

                                // Once the fragment is detached getActivity returns null and the
                                // thread ends.
                                if (getActivity() == null) {
                                    return;
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateReadings();
                                        }
                                    });
                                }
                            }
                        } catch (InterruptedException e) {
                            // An interrupt during the sleep lands here and ends the thread.
                            System.out.println("missing activity");
                        }
                    }
                };
                updateThread.start();
            }

        }

        if (gameMode) {

            // One delay serves both purposes: 20 samples per second gives 1000 / 20 = 50, the
            // sensor period in microseconds and the thread's sleep in milliseconds. When game mode
            // is off, the else below registers the fastest rate as well, normal mode included.
            int delay = (int) (1000/customSampleRate);
            sensorManager.registerListener(this, linearSensor, delay);

            if (updateThread != null) {
                updateThread.interrupt();
            }

            updateThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!this.isInterrupted()) {
//                              set milliseconds delay time when sensors update UI
                            Thread.sleep(delay);

                            if (getActivity() == null) {
                                return;
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateReadings();
                                    }
                                });
                            }
                        }
                    } catch (InterruptedException e) {
                        System.out.println("missing activity");
                    }
                }
            };
            updateThread.start();
        }

        else

            sensorManager.registerListener(this, linearSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Stores the raw components; updateReadings runs here only in fastest mode or when neither
     * timed mode is on, otherwise the timer thread calls it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        xValue = event.values[0];
        yValue = event.values[1];
        zValue = event.values[2];
        if (fastestMode || !(normalMode || gameMode)) {updateReadings();}
    }

    /**
     * Ends the timer thread; onResume starts a new one if the mode needs it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (updateThread != null) {
            updateThread.interrupt();
        }
    }

    /**
     * If a recording is still open, the remaining rows are appended and the file closed so
     * buffered samples reach the file; a failure is only logged.
     */
    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        if (recordingState == 1) {
            try {
                for (String row : dataRows) {
                    logWriter.append(row);
                }
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not close file " + e.getMessage());
            }
            dataRows.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    /**
     * Background ticker: every 100 ms it advances graphTime, derives a window from the renderer
     * and publishes progress so onProgressUpdate can plot on the UI thread. It ends when paused
     * or, after cancellation, at the next check.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            int i = 0;

            while (true && pauseState != 1) {
                try {
                    Thread.sleep(100);
                    // When either renderer value is not plus or minus Double.MAX_VALUE, minX is
                    // maxX minus their distance: x = 25, y = 4 and maxX = 30 give minX = 9; both
                    // bounds go to the renderer unless paused.
                    double x = renderer.s0();
                    double y = renderer.u0();
                    // Chart time grows 0.1 s per tick, so the time axis follows ticks, not sensor
                    // timestamps.
                    graphTime = graphTime + 0.1;
                    // cancel(true) interrupts the sleep; the exception is caught below, the loop
                    // sleeps once more and then returns from this branch.
                    if (!this.isCancelled()) {
                        if ((x != Double.MAX_VALUE && x != -Double.MAX_VALUE) || (y != Double.MAX_VALUE && y != -Double.MAX_VALUE)) {
                            double maxX = dataset.d(0).l();
                            double minX = maxX - Math.abs(x - y);
                            // pauseState can change to 1 during the sleep; in that case maxX and
                            // minX are not passed on.
                            if (pauseState == 1) {
                                renderer.l1(true, true);
                                renderer.C1(true,false);
                            } else {
                                renderer.l1(false, true);
                                renderer.C1(true, true);
                                renderer.o1(maxX);
                                renderer.q1(minX);

                            }
                        }

                        this.publishProgress(i);
                        i++;
                    } else {
                        return "COMPLETE!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return "COMPLETE!";
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread once for each published tick.
         */
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (pauseState != 1)
            {
                if (movingAverage) {
                    // Writes into slot filterIndex and then wraps 3 back to 0, so each array holds
                    // the values of the last four ticks.
                    xFilter[filterIndex] = xValue;
                    yFilter[filterIndex] = yValue;
                    zFilter[filterIndex] = zValue;
                    totalFilter[filterIndex] = (float) totalAcceleration;

                    filterIndex++;
                    if (filterIndex == 4)
                    {
                        filterIndex = 0;
                    }

                    // Points are added only once slot 3 is non-zero, which first happens on the
                    // fourth tick; each point is the plain mean, so x values 1, 2, 3 and 6 plot 3.
                    if (xFilter[3]!=0) {
                        xSeries.a(graphTime, (xFilter[0] + xFilter[1] + xFilter[2] + xFilter[3]) / 4);
                        ySeries.a(graphTime, (yFilter[0] + yFilter[1] + yFilter[2] + yFilter[3]) / 4);
                        zSeries.a(graphTime, (zFilter[0] + zFilter[1] + zFilter[2] + zFilter[3]) / 4);
                        totalSeries.a(graphTime, (totalFilter[0] + totalFilter[1] + totalFilter[2] + totalFilter[3]) / 4);
                    }
                }

                else {
                    // Without averaging, the current values are plotted at graphTime, one point
                    // per series per tick.
                    xSeries.a(graphTime, xValue);
                    ySeries.a(graphTime, yValue);
                    zSeries.a(graphTime, zValue);
                    totalSeries.a(graphTime, totalAcceleration);
                }

            }

            // minX is maxX minus 21 and both are passed to the renderer only while minX is below
            // 3: maxX = 10 gives minX = -11; from maxX = 24 on, this step stops and only the
            // background loop supplies the bounds.
            double maxX = dataset.d(0).l();
            double minX = maxX - 21;

            if( minX < 3) {
                renderer.q1(minX);
                renderer.o1(maxX);
            }

            // The chart is redrawn only while it is running.
            if (chartView != null && pauseState != 1)
                chartView.c();
        }

    }

    /**
     * Shows an explanation first and requests WRITE_EXTERNAL_STORAGE with request code 1 when OK
     * is tapped; it does nothing when the permission is already granted, and the grant arrives
     * asynchronously, after this method has returned.
     */
    public void requestWritePermission() {
        if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder;

            builder= new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }

    }

}
