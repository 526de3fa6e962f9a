/*
 * Shows two live sensor charts, one above the other, and can log both sensors' readings to a CSV
 * file. The two sensor choices come from shared preferences as sensorOne and sensorTwo.
 * onSensorChanged keeps the latest reading of each registered sensor in fields and updates the
 * text views. While recording, it also buffers one row per event in outputLines and appends the
 * buffer to the BufferedWriter each time 100 rows pile up. A background Update task ticks every
 * 100 ms, and its UI-thread progress callback plots the latest field values on both charts and
 * redraws them. onCreateView fills the datasets and renderers, and onResume, which must come after
 * it, registers the sensors and builds the chart views from them.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
 * Acts as its own SensorEventListener, so every sensor registered in onResume reports to the one
 * onSensorChanged method. That method tells the sensors apart by sensor type.
 */
public class DualSensorGraphFragment extends Fragment implements SensorEventListener {

    private SensorManager sensorManager;
    private GraphicalView chartView;
    private BufferedWriter writer;
    /**
     * Lines of the first chart, created in onCreateView for sensorOne. Barometer, light and sound
     * create only seriesX, so seriesY and seriesZ stay null for those choices, and
     * onProgressUpdate then touches only seriesX.
     */
    private org.achartengine.model.XYSeries seriesX;
    private org.achartengine.model.XYSeries seriesY;
    private org.achartengine.model.XYSeries seriesZ;
    /**
     * Lines of the second chart, created in configureBarometerRenderer according to sensorTwo and
     * placed in barometerDataset. They stay null when sensorTwo matches none of the keys there.
     */
    private org.achartengine.model.XYSeries secondSeriesX;
    private org.achartengine.model.XYSeries secondSeriesY;
    private org.achartengine.model.XYSeries secondSeriesZ;
    /**
     * Display strings loaded from resources in onCreateView. Every per-sensor branch in this class
     * tests sensorOne or sensorTwo against one of these.
     */
    String gForceKey, linearAccelKey, gyroKey, barometerKey, magnetometerKey, lightKey, inclinometerKey, soundKey;
    /**
     * Read from the preferences "sensorOne" and "sensorTwo", each defaulting to "". They are
     * reloaded on every resume and every press of the record button.
     */
    String sensorOne, sensorTwo;
    /**
     * Renderers for the three lines of the first chart. Colours are set per sensor in
     * onCreateView; line widths are reset on every resume.
     */
    XYSeriesRenderer xSeriesRenderer = new XYSeriesRenderer();
    XYSeriesRenderer ySeriesRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zSeriesRenderer = new XYSeriesRenderer();

    /**
     * Chart, dataset and renderers for the second chart. configureBarometerRenderer sets them up
     * for whatever sensorTwo selects, not only for pressure.
     */
    private GraphicalView barometerChartView;
    private XYMultipleSeriesDataset barometerDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer barometerRenderer = new XYMultipleSeriesRenderer();
    XYSeriesRenderer barometerXRenderer = new XYSeriesRenderer();
    XYSeriesRenderer barometerYRenderer = new XYSeriesRenderer();
    XYSeriesRenderer barometerZRenderer = new XYSeriesRenderer();
    /**
     * Column separator for the CSV file; loadPreferences changes it to suit the locale's decimal
     * mark.
     */
    String separator = ",";
    /**
     * Three-decimal format used only for the orientation angles; the other readings use
     * shortFormat.
     */
    DecimalFormat df = new DecimalFormat("0.000");
    char decimalSeparator;
    /**
     * Base directory for the PhysicsToolboxSuitePro folder that holds multi_report.csv and the
     * renamed copies.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Rows buffered in outputLines since the last append. onSensorChanged appends the buffer and
     * resets this to 0 when it reaches 100.
     */
    private int sampleCount = 0;
    private String fileName = "";
    /**
     * Written by the Update task on its background thread on every tick.
     */
    double xAxisMax = 0;
    double chartAxisMin = 0;
    private double luxValue = 0;
    private double gyroX = 0;
    private double gyroY = 0;
    private double gyroZ = 0;
    private double magneticX = 0;
    private double magneticY = 0;
    private double magneticZ = 0;
    private double linearX = 0;
    private double linearY = 0;
    private double linearZ = 0;
    private double pressure = 0;
    protected Update updateTask;
    private XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer(2);
    /**
     * Wall-clock time, in milliseconds, when recording started; elapsed-time rows are measured
     * from it.
     */
    double recordStartMillis = 0;
    double elapsedSeconds = 0;
    /**
     * Pause bookkeeping. The pause button sets these with SystemClock.uptimeMillis, which does not
     * advance while the device is in deep sleep.
     */
    long pauseStartTime = 0;
    long pauseEndTime = 0;
    long pausedSeconds = 0;
    long pausedMillis = 0;
    public XYSeriesRenderer auxRenderer;
    private double accelX = 0;
    private double accelY = 0;
    private double accelZ = 0;
    /**
     * X coordinate for new chart points. The Update task adds 0.1 to it every 100 ms tick,
     * including while paused.
     */
    double graphTime;
    /**
     * Cells not yet written to the file. Each row is several entries, the time first and then the
     * values, each ending with the separator, followed by a "\n" entry.
     */
    ArrayList<String> outputLines = new ArrayList<>();
    /**
     * 0 while running and 1 while paused. A press moves it to 2 for a moment, and the handler sets
     * it back to 0 straight away.
     */
    public int pauseState = 0;
    /**
     * Screen orientation preference: 1 requests landscape, and any other value requests portrait.
     */
    int orientation = 0;
    /**
     * 0 when idle and 1 while recording. A second press of the record button briefly makes it 2,
     * which triggers the stop branch and resets it to 0.
     */
    int recordState = 0;

    TextView xValueView;
    TextView yValueView;
    TextView zValueView;
    TextView gxValueView;
    TextView gyValueView;
    TextView gzValueView;
    TextView maxRangeView;
    TextView titleView;
    /**
     * Latest raw accelerometer and magnetometer arrays. Orientation angles are computed only once
     * both have been received at least once.
     */
    float[] accelValues;
    float[] magneticValues;
    /**
     * The angle texts stay null until the first rotation matrix succeeds. A row recorded before
     * then has the text "null" in those columns, because string concatenation prints null that
     * way.
     */
    float azimuthDeg, pitchDeg, rollDeg;
    String azimuthText, pitchText, rollText;
    /**
     * Two-decimal format used for every displayed and recorded sensor value. Like df, it follows
     * the default locale, so in some locales it writes a comma as the decimal mark.
     */
    DecimalFormat shortFormat = new DecimalFormat("0.00");
    InputMethodManager inputMethodManager;

    /**
     * Creates the extra renderer whose line width onResume sets along with the three series
     * renderers.
     */
    public DualSensorGraphFragment() {
        new SimpleDateFormat("HH:mm:ss.SSS");
        auxRenderer = new XYSeriesRenderer();
    }

    //read in user preferences
    private void loadPreferences() {

        // Keeps the CSV columns separable in the locale's number format. If the decimal mark is a
        // comma, 0.25 is written as "0,25", so the separator becomes ";" and a cell reads "0,25;".
        // Any other decimal mark leaves the separator as it was before, "," by default.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Chooses the time column format: wall-clock time of day when true, seconds since the
        // start of recording when false.
        useLocalTime = sharedPrefs.getBoolean("checkboxPrefLocal", false);
        sharedPrefs.getBoolean("fastest", false);
        sharedPrefs.getBoolean("game", false);
        sharedPrefs.getBoolean("ui", false);
        sharedPrefs.getBoolean("normal", false);

        // An empty string matches none of the sensor keys. For sensorOne, onCreateView then falls
        // back to the acceleration layout, and for sensorTwo the second chart gets no series.
        sensorOne = sharedPrefs.getString("sensorOne", "");
        sensorTwo = sharedPrefs.getString("sensorTwo", "");
    }

    // recreate the fragment to get fresh graph
    private void restartFragment() {

        // Stops the background loop before the fragment is replaced, so no further progress
        // updates reach its charts.
        if (updateTask != null) {
            updateTask.cancel(true);
        }

        // Unregisters here as well as relying on onPause, because onPause keeps the sensors
        // registered while recording. Once this fragment is destroyed, onDestroy writes any
        // recording that is still open.
        sensorManager.unregisterListener(this);

        // A new instance starts with empty series and graphTime 0, which gives the fresh charts.
        // It is built again from the current preferences.
        DualSensorGraphFragment fragment = new DualSensorGraphFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();

    }

    /**
     * Accuracy changes are ignored; only the values delivered to onSensorChanged are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Builds the view: finds the text views, loads preferences and sensor keys, applies the
     * orientation, wires the three buttons and sets up both renderers and datasets. The chart
     * views themselves are made later, in onResume, from the datasets filled here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_dual_graph, container, false);

        xValueView = (TextView) rootView.findViewById(R.id.x_values);
        yValueView = (TextView) rootView.findViewById(R.id.y_values);
        zValueView = (TextView) rootView.findViewById(R.id.z_values);
        TextView axValuesView = (TextView) rootView.findViewById(R.id.axvalues);
        TextView ayValuesView = (TextView) rootView.findViewById(R.id.ayvalues);
        TextView azValuesView = (TextView) rootView.findViewById(R.id.azvalues);

        gxValueView = (TextView) rootView.findViewById(R.id.gx_values);
        gyValueView = (TextView) rootView.findViewById(R.id.gy_values);
        gzValueView = (TextView) rootView.findViewById(R.id.gz_values);
        TextView bxValuesView = (TextView) rootView.findViewById(R.id.bx_values);

        maxRangeView = (TextView) rootView.findViewById(R.id.max_range_textView);

        titleView = (TextView) rootView.findViewById(R.id.gyroscope);


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        useLocalTime = sharedPrefs.getBoolean("checkboxPrefLocal", false);

        // Must run before the per-sensor branches below, since they all test sensorOne and
        // sensorTwo.
        loadPreferences();

        // The keys are loaded after the preferences and before any branch that compares against
        // them.
        this.gForceKey = getString(R.string.g_force);
        this.linearAccelKey = getString(R.string.linear_acceleration);
        this.gyroKey = getString(R.string.gyro);
        this.barometerKey = getString(R.string.barometer);
        this.magnetometerKey = getString(R.string.magnetometer);
        this.lightKey = getString(R.string.light_meter);
        this.inclinometerKey = getString(R.string.inclinometer);
        this.soundKey = getString(R.string.sound_meter);

        chartRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        final ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        //read out the saved orientation preference
        orientation = prefs.getInt("orientation", orientation);
        //set orientation to landscape
        if (orientation == 1) {
            // setRequestedOrientation is applied each time the view is created, so the preference
            // takes effect on every visit to this screen.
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

        // The same button starts and stops recording, driven by recordState: one press moves it
        // from 0 to 1 (start), and the next from 1 to 2 (stop).
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The permission dialog is asynchronous, so the check below still sees the state
                // from before the user answers. On the first press without permission nothing is
                // recorded, and a later press after granting starts the recording.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                // recordState advances only when the write permission is held. Without it,
                // recordState stays at 0, neither branch below runs, and the press only reloads
                // preferences.
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    //set up directory for files
                    File dir = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    recordState++;

                }

                // Reloaded so the header and the rows use the current separator and sensor
                // choices.
                loadPreferences();

                // The recording always goes to this fixed file first. The stop dialog later
                // renames it to the name the user chooses.
                final File sourceFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + "multi_report.csv");

                if (recordState == 1) {
                    Calendar now = Calendar.getInstance();
                    // Produces a name from the pattern with its one space removed, so the date and
                    // the time run together, such as "yyyy-MM-ddHH.mm.ss" filled in. This becomes
                    // the suggested name in the stop dialog.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = dateFormat.format(now.getTime());
                    //clean up filename
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                            .show();

                    //start timer
                    recordStartMillis = System.currentTimeMillis();

                    //change icon to stop
                    fab.setImageResource(R.drawable.ic_action_av_stop);

                    try {
                        // FileWriter without the append flag truncates any earlier
                        // multi_report.csv. If opening fails, recording is not started.
                        writer = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/" + "multi_report.csv"));
                    } catch (IOException e) {
                        e.printStackTrace();
                        recordState = 0;
                        fab.setImageResource(R.drawable.ic_action_add);
                        return;
                    }

                    // A blank line is written first, so the header is the file's second line.
                    try {
                        writer.newLine();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        // "time" is always the first column. Each header below ends with the
                        // separator, as each row cell does, so both lines end with a trailing
                        // separator before "\n".
                        writer.write("time" + separator);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    //write headers
                    if (sensorOne == gForceKey) {
                        try {
                            writer.write("gFx" + separator + "gFy" + separator + "gFz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorOne == linearAccelKey) {
                        try {
                            writer.write("ax" + separator + "ay" + separator + "az" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorOne == gyroKey) {
                        try {
                            writer.write("wx" + separator + "wy" + separator + "wz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorOne == barometerKey) {
                        try {
                            writer.write("p" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorOne == magnetometerKey) {
                        try {
                            writer.write("Bx" + separator + "By" + separator + "Bz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorOne == lightKey) {
                        try {
                            writer.write("I" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // sensorTwo headers follow. Each branch writes as many names as
                    // onSensorChanged adds values for that sensor: three for vectors, one for
                    // pressure and light.
                    if (sensorTwo == inclinometerKey) {
                        try {
                            writer.write("Azimuth" + separator + "Pitch" + separator + "Roll" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorTwo == gForceKey) {
                        try {
                            writer.write("gFx" + separator + "gFy" + separator + "gFz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorTwo == linearAccelKey) {
                        try {
                            writer.write("ax" + separator + "ay" + separator + "az" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorTwo == gyroKey) {
                        try {
                            writer.write("wx" + separator + "wy" + separator + "wz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorTwo == barometerKey) {
                        try {
                            writer.write("p" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorTwo == magnetometerKey) {
                        try {
                            writer.write("Bx" + separator + "By" + separator + "Bz" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorTwo == lightKey) {

                        try {
                            writer.write("I" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (sensorTwo == inclinometerKey) {

                        try {
                            writer.write("Azimuth" + separator + "Pitch" + separator + "Roll" + separator);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Ends the header with "\n", the same line ending the data rows use.
                    try {
                        writer.write("\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Stop branch: writes whatever is still buffered, closes the file, then asks for a
                // name under which to keep and share it.
                if (recordState == 2) {

                    Snackbar.make(getView(), getString(R.string.data_recording_stopped), Snackbar.LENGTH_SHORT)
                            .show();

                    try {
                        // Joins the leftover rows (fewer than 100 unless the count was never
                        // reached) into one string and appends it. If writing fails, the error is
                        // logged and the writer is still closed.
                        String printString = "";
                        for (String aString : outputLines) {
                            printString += aString;
                        }

                        writer.append(printString);
                        writer.flush();
                        writer.close();
                        outputLines.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            writer.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // The Holo dialog theme is the default; on Lollipop and later the builder is
                    // replaced with the Material alert theme.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Dialog);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        alert = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                    }

                    alert.setTitle(getString(R.string.file_name));

                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The EditText is new and still empty, so newFileName is just the timestamp
                    // name made when recording started.
                    String newFileName = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(newFileName);
                    alert.setView(input);

                    final File file = sourceFile;

                    // When the user confirms, the name is saved in preferences, multi_report.csv
                    // is renamed to that name plus ".csv", and the file is offered to other apps
                    // through a share chooser.
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            fileName = input.getText().toString();

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            // The typed text is used unchanged as the file name. An empty entry
                            // gives ".csv" in the same folder.
                            final File newFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                            // A failed rename is printed, and the share intent below then uses
                            // the file that kept its original name.
                            boolean success = file.renameTo(newFile);
                            File sharedFile = newFile;
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                sharedFile = file;
                                fileName = "multi_report";
                            }
                            // FileProvider turns the file into a content URI, and
                            // FLAG_GRANT_READ_URI_PERMISSION lets the app the user picks read it.
                            // getUriForFile throws IllegalArgumentException if the file lies
                            // outside the paths this provider shares.
                            final Uri myUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", sharedFile);

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, outputLines.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, myUri);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));

                            // The listener does nothing itself. Tapping a Snackbar action
                            // dismisses the bar, so the Dismiss action simply closes the
                            // indefinite message.
                            View.OnClickListener listener = new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                }

                            };

                            // LENGTH_INDEFINITE keeps the saved path on screen until the user
                            // dismisses it.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), listener)
                                    .show();

                            //dismiss the keyboard
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        }
                    });

                    alert.show();

                    // Focuses the name field and forces the keyboard up so the name can be edited
                    // at once; the OK handler hides it again.
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    //change icon to plus
                    fab.setImageResource(R.drawable.ic_action_add);

                    // Resets the state right after showing the dialog, so the next press starts a
                    // new recording while the rename is still pending.
                    recordState = 0;
                    outputLines.clear();
                }
            }
        });

        final ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Example: a first press takes pauseState from 0 to 1 (pause), and a second press
                // takes it to 2, which this handler resets to 0 (resume).
                pauseState++;
                if (pauseState == 1) {

                    pauseButton.setImageResource(R.drawable.play);

                    // While paused, onSensorChanged adds no rows and onProgressUpdate adds no
                    // points. The sensors stay registered and the text views keep updating.
                    pauseStartTime = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
                if (pauseState == 2) {

                    pauseButton.setImageResource(R.drawable.pause);

                    //pause button turned off
                    pauseState = 0;
                    pauseEndTime = SystemClock.uptimeMillis();

                    // Example: with pauseStartTime 10000, pauseEndTime 13500 and pausedMillis 0,
                    // pausedSeconds is 3500 / 1000 = 3 by integer division, and pausedMillis then
                    // becomes 3.
                    pausedSeconds = (pauseEndTime - pauseStartTime + pausedMillis) / 1000;

                    pauseStartTime = 0;
                    pauseEndTime = 0;

                    pausedMillis = pausedSeconds + pausedMillis;

                    // The resume message appears only during a recording, as the pause message
                    // does.
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG)
                                .show();
                    }

                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartFragment();
            }
        });

        // Picks one set of numbers per density bucket for the renderer calls: 14 for low and
        // medium, 21 for high, 28 for xhigh, 36 for xxhigh and 55 for xxxhigh. Any density not
        // listed takes the default set with 28.
        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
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
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 40, 40, 0});
                chartRenderer.j1(36);
                chartRenderer.U(36);
                chartRenderer.Y(36);
                chartRenderer.Z(36);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 55, 75, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
            default:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                break;
        }

        // Densities strictly between xxhigh (480) and xxxhigh (640) dpi fall into the switch
        // default. Example: 560 dpi first gets the 28 set there, and this block then replaces it
        // with the 55 set used for xxxhigh.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            chartRenderer.a0(new int[]{20, 55, 75, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        }

        chartRenderer.X(true);

        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));

        chartRenderer.s1(getString(R.string.time));
        chartRenderer.c0(true);

        chartRenderer.V(true);

        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);

        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        // Each sensorOne branch sets the chart titles, creates its series, and passes the
        // renderers to chartRenderer.a and the series to chartDataset.b in the same x, y, z order.
        // Vector sensors use red, green and light blue for x, y and z.
        if (sensorOne == gForceKey) {
            chartRenderer.T(getString(R.string.g_force_vs_time));
            chartRenderer.A1(getString(R.string.g_force));
            xSeriesRenderer.f(Color.rgb(211, 47, 47));
            ySeriesRenderer.f(Color.rgb(76, 175, 80));
            zSeriesRenderer.f(Color.rgb(79, 195, 247));
            seriesX = new org.achartengine.model.XYSeries("x");
            seriesY = new org.achartengine.model.XYSeries("y");
            seriesZ = new org.achartengine.model.XYSeries("z");
            chartRenderer.a(xSeriesRenderer);
            chartRenderer.a(ySeriesRenderer);
            chartRenderer.a(zSeriesRenderer);

            maxRangeView.setText(getString(R.string.g_force));

            chartDataset.b(seriesX);
            chartDataset.b(seriesY);
            chartDataset.b(seriesZ);
        }

        if (sensorOne == linearAccelKey) {
            chartRenderer.T(getString(R.string.accel_vs_time));
            chartRenderer.A1(getString(R.string.acceleration));
            xSeriesRenderer.f(Color.rgb(211, 47, 47));
            ySeriesRenderer.f(Color.rgb(76, 175, 80));
            zSeriesRenderer.f(Color.rgb(79, 195, 247));
            seriesX = new org.achartengine.model.XYSeries("x");
            seriesY = new org.achartengine.model.XYSeries("y");
            seriesZ = new org.achartengine.model.XYSeries("z");
            chartRenderer.a(xSeriesRenderer);
            chartRenderer.a(ySeriesRenderer);
            chartRenderer.a(zSeriesRenderer);
            chartDataset.b(seriesX);
            chartDataset.b(seriesY);
            chartDataset.b(seriesZ);

            maxRangeView.setText(getString(R.string.linear_acceleration));
        }

        if (sensorOne == gyroKey) {
            chartRenderer.T(getString(R.string.angular_vs_time));
            chartRenderer.A1(getString(R.string.angular_rad));
            xSeriesRenderer.f(Color.rgb(211, 47, 47));
            ySeriesRenderer.f(Color.rgb(76, 175, 80));
            zSeriesRenderer.f(Color.rgb(79, 195, 247));
            seriesX = new org.achartengine.model.XYSeries("x");
            seriesY = new org.achartengine.model.XYSeries("y");
            seriesZ = new org.achartengine.model.XYSeries("z");
            chartRenderer.a(xSeriesRenderer);
            chartRenderer.a(ySeriesRenderer);
            chartRenderer.a(zSeriesRenderer);
            chartDataset.b(seriesX);
            chartDataset.b(seriesY);
            chartDataset.b(seriesZ);

            maxRangeView.setText(getString(R.string.gyroscope));
        }

        // The second colour call overrides the first, so the single pressure line is white. The x
        // text view is widened to 350 pixels, since layout params widths are in pixels, to fit a
        // reading such as "101325.00 Pa".
        if (sensorOne == barometerKey) {
            chartRenderer.T(getString(R.string.pressure_vs_time));
            chartRenderer.A1(getString(R.string.pressurepa));
            xSeriesRenderer.f(Color.rgb(211, 47, 47));
            xSeriesRenderer.f(Color.WHITE);
            seriesX = new org.achartengine.model.XYSeries(" ");
            chartRenderer.a(xSeriesRenderer);
            chartDataset.b(seriesX);

            maxRangeView.setText(getString(R.string.barometric_pressure));
            ViewGroup.LayoutParams params = xValueView.getLayoutParams();
            params.width = 350;
            xValueView.setLayoutParams(params);

            xValueView.setTextColor(Color.WHITE);

        }

        if (sensorOne == magnetometerKey) {
            chartRenderer.T(getString(R.string.magnetic_vs_time));
            chartRenderer.A1(getString(R.string.magnetic_field));
            xSeriesRenderer.f(Color.rgb(211, 47, 47));
            ySeriesRenderer.f(Color.rgb(76, 175, 80));
            zSeriesRenderer.f(Color.rgb(79, 195, 247));
            seriesX = new org.achartengine.model.XYSeries("x");
            seriesY = new org.achartengine.model.XYSeries("y");
            seriesZ = new org.achartengine.model.XYSeries("z");
            chartRenderer.a(xSeriesRenderer);
            chartRenderer.a(ySeriesRenderer);
            chartRenderer.a(zSeriesRenderer);
            chartDataset.b(seriesX);
            chartDataset.b(seriesY);
            chartDataset.b(seriesZ);

            maxRangeView.setText(getString(R.string.magnetic_field));
        }

        // Light uses one white series; onSensorChanged shows its value with a " lx" suffix.
        if (sensorOne == lightKey) {
            chartRenderer.T(getString(R.string.light_intensity_vs_time));
            chartRenderer.A1(getString(R.string.lux));
            xSeriesRenderer.f(Color.WHITE);
            seriesX = new org.achartengine.model.XYSeries(" ");
            chartRenderer.a(xSeriesRenderer);
            chartDataset.b(seriesX);

            maxRangeView.setText(getString(R.string.luminosity_n));
            xValueView.setTextColor(Color.WHITE);
        }

        // Sound has one series. onProgressUpdate plots accelX on it, and onResume registers no
        // sensor for this key.
        if (sensorOne == soundKey) {
            chartRenderer.T(getString(R.string.sound_intensity_time));
            chartRenderer.A1(getString(R.string.sound_intensity));
            xSeriesRenderer.f(Color.WHITE);
            seriesX = new org.achartengine.model.XYSeries(" ");
            chartRenderer.a(xSeriesRenderer);
            chartDataset.b(seriesX);

            maxRangeView.setText(getString(R.string.sound_intensity));
        }

        // If chartDataset.e() returns 0, the first chart falls back to the three-series
        // acceleration layout. This also covers the empty-string default of sensorOne.
        if (chartDataset.e() == 0) {
            chartRenderer.T(getString(R.string.accel_vs_time));
            chartRenderer.A1(getString(R.string.acceleration));
            xSeriesRenderer.f(Color.rgb(211, 47, 47));
            ySeriesRenderer.f(Color.rgb(76, 175, 80));
            zSeriesRenderer.f(Color.rgb(79, 195, 247));
            seriesX = new org.achartengine.model.XYSeries("x");
            seriesY = new org.achartengine.model.XYSeries("y");
            seriesZ = new org.achartengine.model.XYSeries("z");
            chartRenderer.a(xSeriesRenderer);
            chartRenderer.a(ySeriesRenderer);
            chartRenderer.a(zSeriesRenderer);
            chartDataset.b(seriesX);
            chartDataset.b(seriesY);
            chartDataset.b(seriesZ);

            maxRangeView.setText(getString(R.string.linear_acceleration));
        }

        // Must come after the text views are looked up and the preferences are loaded, because the
        // second-chart branches write to titleView and gxValueView and test sensorTwo.
        configureBarometerRenderer();

        return rootView;

    }

    /**
     * Stops the chart loop; onResume starts a new one. updateTask is assigned in onResume, which
     * runs before any onPause.
     */
    @Override
    public void onPause() {

        updateTask.cancel(true);

        // While recording, the sensors stay registered, so rows keep being buffered, and written
        // every 100 rows, while the screen is in the background.
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }

        super.onPause();
    }

    /**
     * If the fragment goes away mid-recording, the sensors are stopped and the buffered rows are
     * appended and closed into multi_report.csv. No rename dialog is shown in that case.
     */
    @Override
    public void onDestroy() {
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                for (String aString : outputLines) {
                    writer.append(aString);
                }
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputLines.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Removes every registration of this listener first, so only the current preference
        // choices are registered below, even after repeated resumes.
        sensorManager.unregisterListener(this);

        loadPreferences();

        // A task that has already run cannot be executed again, so each resume cancels any
        // unfinished task and starts a fresh Update.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The "screen_on" preference sets or clears the keep-screen-on window flag on every
        // resume, so changes made in settings apply on return.
        boolean keepScreenOn = sharedPrefs.getBoolean("screen_on", false);
        if (keepScreenOn) {
            getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        useLocalTime = sharedPrefs.getBoolean("checkboxPrefLocal", false);

        boolean lineSmall = sharedPrefs.getBoolean("linesmall", false);
        boolean lineMedium = sharedPrefs.getBoolean("linemedium", false);
        boolean lineLarge = sharedPrefs.getBoolean("linelarge", false);

        // Width 4 is the baseline. The checks then run in order and the last true one wins: with
        // "linesmall" and "linelarge" both set, the width ends at 7. The second chart's renderers
        // are not touched here and keep the 4 set in configureBarometerRenderer.
        xSeriesRenderer.u(4);
        ySeriesRenderer.u(4);
        zSeriesRenderer.u(4);
        auxRenderer.u(4);
        if (lineSmall) {
            xSeriesRenderer.u(3);
            ySeriesRenderer.u(3);
            zSeriesRenderer.u(3);
            auxRenderer.u(3);
        }
        if (lineMedium) {
            xSeriesRenderer.u(4);
            ySeriesRenderer.u(4);
            zSeriesRenderer.u(4);
            auxRenderer.u(4);
        }
        if (lineLarge) {
            xSeriesRenderer.u(7);
            ySeriesRenderer.u(7);
            zSeriesRenderer.u(7);
            auxRenderer.u(7);
        }

        // A sensor is registered once even when both slots choose it, since the test ORs the two
        // choices. All sensors use the fastest delay, so rows are added as often as the hardware
        // reports.
        if (sensorOne == gForceKey || sensorTwo == gForceKey) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (sensorOne == linearAccelKey || sensorTwo == linearAccelKey) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (sensorOne == gyroKey || sensorTwo == gyroKey) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (sensorOne == barometerKey || sensorTwo == barometerKey) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (sensorOne == magnetometerKey || sensorTwo == magnetometerKey) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (sensorOne == lightKey || sensorTwo == lightKey) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_FASTEST);
        }

        // The chart views are made only once per fragment instance, so each resume reuses them
        // instead of adding another view to the layout.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), chartDataset, chartRenderer);
            chartRenderer.V(true);
            // Returning true consumes the long press only when it lands on a plotted point.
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

            chartView.a(new PanListener() {
                @Override
                public void panApplied() {
                }
            });

            // The chart fills the LinearLayout reserved for it in the layout file.
            layout.addView(chartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The second chart is built the same way from barometerDataset and barometerRenderer and
        // placed in the second layout slot.
        if (barometerChartView == null) {
            LinearLayout barometerLayout = (LinearLayout) getView().findViewById(R.id.barometerGraph);
            barometerChartView = ChartFactory.b(getActivity(), barometerDataset, barometerRenderer);
            barometerRenderer.V(true);
            barometerChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return barometerChartView.getCurrentSeriesAndPoint() != null;
                }
            });
            barometerChartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent zoomEvent) {
                    zoomEvent.a();
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);

            barometerChartView.a(new PanListener() {
                @Override
                public void panApplied() {
                }
            });

            barometerLayout.addView(barometerChartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * useLocalTime picks the time column format. timeOffset starts at 0.0, and nothing in this
     * class assigns it, so the timeOffset >= 0 tests below pass.
     */
    boolean useLocalTime;
    double timeOffset;

    /**
     * Each event updates only the fields of its own sensor type. The formatting, recording and
     * display steps below then run on every event, using the latest held values of all sensors.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        //listen to the set of available sensors
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Converts m/s² to multiples of g by dividing by 9.8. Example: 9.8 becomes 1.000 and
            // 4.9 becomes 0.500.
            accelX = sensorEvent.values[0] / 9.800000;
            accelY = sensorEvent.values[1] / 9.800000;
            accelZ = sensorEvent.values[2] / 9.800000;
            accelValues = sensorEvent.values;
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            gyroX = sensorEvent.values[0];
            gyroY = sensorEvent.values[1];
            gyroZ = sensorEvent.values[2];
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_PRESSURE) {
            // The platform reports pressure in hPa, and the factor 100 turns it into Pa: 1013.25
            // hPa becomes 101325 Pa.
            pressure = (double)sensorEvent.values[0];
            pressure = pressure*100.0;
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            linearX = sensorEvent.values[0];
            linearY = sensorEvent.values[1];
            linearZ = sensorEvent.values[2];
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticX = sensorEvent.values[0];
            magneticY = sensorEvent.values[1];
            magneticZ = sensorEvent.values[2];
            magneticValues = sensorEvent.values;
        }

        if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
            luxValue = sensorEvent.values[0];
        }

        //calculate orientation when both values are available
        if (accelValues != null && magneticValues != null) {
            float gravityOrientation[] = new float[9];
            // getRotationMatrix returns false when it cannot form a matrix, for example in free
            // fall. The previous angles and texts are then kept.
            if (SensorManager.getRotationMatrix(gravityOrientation, new float[9], accelValues, magneticValues)) {
                float[] orientationAngles = new float[3];
                SensorManager.getOrientation(gravityOrientation, orientationAngles);
                // getOrientation gives radians, converted here to degrees: 1.5708 rad becomes
                // about 90.000.
                azimuthDeg = (float) (Math.toDegrees(orientationAngles[0]));
                pitchDeg = (float) (Math.toDegrees(orientationAngles[1]));
                rollDeg = (float) (Math.toDegrees(orientationAngles[2]));
                azimuthText = df.format(azimuthDeg);
                pitchText = df.format(pitchDeg);
                rollText = df.format(rollDeg);
            }
        }

        // All values are formatted once per event, so the display and the recorded row show the
        // same two-decimal text.
        String luxText = shortFormat.format(luxValue);
        String magneticXText = shortFormat.format(magneticX);
        String magneticYText = shortFormat.format(magneticY);
        String magneticZText = shortFormat.format(magneticZ);
        String gyroXText = shortFormat.format(gyroX);
        String gyroYText = shortFormat.format(gyroY);
        String gyroZText = shortFormat.format(gyroZ);
        String pressureText = shortFormat.format(pressure);
        String linearXText = shortFormat.format(linearX);
        String linearYText = shortFormat.format(linearY);
        String linearZText = shortFormat.format(linearZ);
        String accelXText = shortFormat.format(accelX);
        String accelYText = shortFormat.format(accelY);
        String accelZText = shortFormat.format(accelZ);

        // Elapsed-time branch. A row is added on every event from any registered sensor, not on a
        // fixed clock, so with two fast sensors the rows come from both and each repeats the
        // other's last value.
        if (recordState == 1 && pauseState == 0 && timeOffset >= 0 && useLocalTime == false) {

            // Example: an event 2500 ms after the start gives 2.5. This number is printed with
            // Double.toString, so it keeps a point as its decimal mark in every locale.
            elapsedSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000.0;

            outputLines.add(elapsedSeconds + separator);

            // sensorOne values come first, then sensorTwo values, matching the order of the header
            // columns.
            if (sensorOne == gForceKey) {
                outputLines.add(accelXText + separator);
                outputLines.add(accelYText + separator);
                outputLines.add(accelZText + separator);
            }

            if (sensorOne == linearAccelKey) {
                outputLines.add(linearXText + separator);
                outputLines.add(linearYText + separator);
                outputLines.add(linearZText + separator);
            }

            if (sensorOne == gyroKey) {
                outputLines.add(gyroXText + separator);
                outputLines.add(gyroYText + separator);
                outputLines.add(gyroZText + separator);
            }

            if (sensorOne == barometerKey) {
                outputLines.add(pressureText + separator);
            }

            if (sensorOne == magnetometerKey) {
                outputLines.add(magneticXText + separator);
                outputLines.add(magneticYText + separator);
                outputLines.add(magneticZText + separator);
            }

            if (sensorOne == lightKey) {
                outputLines.add(luxText + separator);
            }

            if (sensorOne == inclinometerKey) {
                outputLines.add(azimuthText + separator);
                outputLines.add(pitchText + separator);
                outputLines.add(rollText + separator);
            }

            if (sensorTwo == gForceKey) {

                outputLines.add(accelXText + separator);
                outputLines.add(accelYText + separator);
                outputLines.add(accelZText + separator);
            }

            if (sensorTwo == linearAccelKey) {

                outputLines.add(linearXText + separator);
                outputLines.add(linearYText + separator);
                outputLines.add(linearZText + separator);
            }

            if (sensorTwo == gyroKey) {

                outputLines.add(gyroXText + separator);
                outputLines.add(gyroYText + separator);
                outputLines.add(gyroZText + separator);
            }

            if (sensorTwo == barometerKey) {

                outputLines.add(pressureText + separator);
            }

            if (sensorTwo == magnetometerKey) {

                outputLines.add(magneticXText + separator);
                outputLines.add(magneticYText + separator);
                outputLines.add(magneticZText + separator);
            }

            if (sensorTwo == lightKey) {

                outputLines.add(luxText + separator);
            }

            if (sensorTwo == inclinometerKey) {

                outputLines.add(azimuthText + separator);
                outputLines.add(pitchText + separator);
                outputLines.add(rollText + separator);
            }

            // "\n" closes the row, and sampleCount counts whole rows, not list entries.
            outputLines.add("\n");

            sampleCount++;
        }

        // Wall-clock branch: the row starts with the time of day in HH:mm:ss:SSS form, such as
        // "09:15:30:125", instead of elapsed seconds. The value columns are the same as in the
        // branch above.
        if (recordState == 1 && pauseState == 0 && timeOffset >= 0 && useLocalTime == true) {

            String dateString = "";
            //get current time
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
            Date time = new Date();
            dateString = sdf.format(time);

            outputLines.add(dateString + separator);

            if (sensorOne == gForceKey) {
                outputLines.add(accelXText + separator);
                outputLines.add(accelYText + separator);
                outputLines.add(accelZText + separator);
            }

            if (sensorOne == linearAccelKey) {
                outputLines.add(linearXText + separator);
                outputLines.add(linearYText + separator);
                outputLines.add(linearZText + separator);
            }

            if (sensorOne == gyroKey) {
                outputLines.add(gyroXText + separator);
                outputLines.add(gyroYText + separator);
                outputLines.add(gyroZText + separator);
            }

            if (sensorOne == barometerKey) {
                outputLines.add(pressureText + separator);
            }

            if (sensorOne == magnetometerKey) {
                outputLines.add(magneticXText + separator);
                outputLines.add(magneticYText + separator);
                outputLines.add(magneticZText + separator);
            }

            if (sensorOne == lightKey) {
                outputLines.add(luxText + separator);
            }

            if (sensorOne == inclinometerKey) {
                outputLines.add(azimuthText + separator);
                outputLines.add(pitchText + separator);
                outputLines.add(rollText + separator);
            }

            if (sensorTwo == gForceKey) {

                outputLines.add(accelXText + separator);
                outputLines.add(accelYText + separator);
                outputLines.add(accelZText + separator);
            }

            if (sensorTwo == linearAccelKey) {

                outputLines.add(linearXText + separator);
                outputLines.add(linearYText + separator);
                outputLines.add(linearZText + separator);
            }

            if (sensorTwo == gyroKey) {

                outputLines.add(gyroXText + separator);
                outputLines.add(gyroYText + separator);
                outputLines.add(gyroZText + separator);
            }

            if (sensorTwo == barometerKey) {

                outputLines.add(pressureText + separator);
            }

            if (sensorTwo == magnetometerKey) {

                outputLines.add(magneticXText + separator);
                outputLines.add(magneticYText + separator);
                outputLines.add(magneticZText + separator);
            }

            if (sensorTwo == lightKey) {

                outputLines.add(luxText + separator);
            }

            if (sensorTwo == inclinometerKey) {

                outputLines.add(azimuthText + separator);
                outputLines.add(pitchText + separator);
                outputLines.add(rollText + separator);
            }

            outputLines.add("\n");

            sampleCount++;
        }

        // sampleCount rises only while recording, so this append runs only then. With three-axis
        // sensors in both slots, 100 rows are 800 list entries joined into one string. The
        // BufferedWriter may hold the text until it is flushed or closed.
        if (sampleCount == 100) {

            String printString = "";

            for (String aString : outputLines) {
                printString += aString;
            }

            try {

                writer.append(printString);

            } catch (IOException e) {

                e.printStackTrace();
            }

            sampleCount = 0;
            outputLines.clear();
        }

        // The first sensor's reading goes to the x, y and z views; pressure and light show one
        // value with a unit in the x view.
        if (sensorOne == gForceKey) {
            xValueView.setText("x: " + accelXText + " ");
            yValueView.setText("y: " + accelYText + " ");
            zValueView.setText("z: " + accelZText + " ");
        }
        if (sensorOne == linearAccelKey) {
            xValueView.setText("x: " + linearXText + " ");
            yValueView.setText("y: " + linearYText + " ");
            zValueView.setText("z: " + linearZText + " ");
        }
        if (sensorOne == gyroKey) {
            xValueView.setText("x: " + gyroXText + " ");
            yValueView.setText("y: " + gyroYText + " ");
            zValueView.setText("z: " + gyroZText + " ");
        }

        if (sensorOne == barometerKey) {
            xValueView.setText(pressureText + " Pa");
        }

        if (sensorOne == magnetometerKey) {
            xValueView.setText("x: " + magneticXText + " ");
            yValueView.setText("y: " + magneticYText + " ");
            zValueView.setText("z: " + magneticZText + " ");
        }

        if (sensorOne == lightKey) {
            xValueView.setText(luxText + " lx");
        }

        // The second sensor's reading goes to the gx, gy and gz views in the same way.
        if (sensorTwo == gForceKey) {
            gxValueView.setText("x: " + accelXText + " ");
            gyValueView.setText("y: " + accelYText + " ");
            gzValueView.setText("z: " + accelZText + " ");
        }

        if (sensorTwo == linearAccelKey) {
            gxValueView.setText("x: " + linearXText + " ");
            gyValueView.setText("y: " + linearYText + " ");
            gzValueView.setText("z: " + linearZText + " ");
        }

        if (sensorTwo == gyroKey) {
            gxValueView.setText("x: " + gyroXText + " ");
            gyValueView.setText("y: " + gyroYText + " ");
            gzValueView.setText("z: " + gyroZText + " ");
        }

        if (sensorTwo == barometerKey) {
            gxValueView.setText(pressureText + " Pa");
        }

        if (sensorTwo == magnetometerKey) {
            gxValueView.setText("x: " + magneticXText + " ");
            gyValueView.setText("y: " + magneticYText + " ");
            gzValueView.setText("z: " + magneticZText + " ");
        }

        if (sensorTwo == lightKey) {
            gxValueView.setText(luxText + " lx");
        }
    }

    /**
     * Paces the charts: every 100 ms it advances graphTime and reads the two renderers on its
     * worker thread, then hands off to onProgressUpdate, which changes the series on the UI
     * thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {

            int count = 0;
            while (true) {
                try {
                    while (true) {
                        // cancel(true) interrupts the sleep. The InterruptedException is caught
                        // and printed, the outer loop starts the inner one again, and the
                        // isCancelled test then returns.
                        Thread.sleep(100);

                        chartAxisMin = chartRenderer.s0();
                        double chartAxisMax = chartRenderer.u0();
                        double barometerAxisMin = barometerRenderer.s0();
                        double barometerAxisMax = barometerRenderer.u0();

                        // Ten ticks make 1.0, so graphTime runs close to seconds, plus the time
                        // each tick takes beyond its 100 ms sleep.
                        graphTime = graphTime + 0.1;

                        if (isCancelled()) {

                            return "COMPLETE!";
                        } else {

                            // && binds tighter than ||, so this holds when chartAxisMin is neither
                            // +MAX_VALUE nor -MAX_VALUE, or when chartAxisMax is neither.
                            if (chartAxisMin != Double.MAX_VALUE && chartAxisMin != -Double.MAX_VALUE || chartAxisMax != Double.MAX_VALUE && chartAxisMax != -Double.MAX_VALUE) {

                                xAxisMax = chartDataset.d(0).l();
                                // The visible width is kept as |chartAxisMin - chartAxisMax| and
                                // anchored at the newest x value. With xAxisMax 30, chartAxisMin 9
                                // and chartAxisMax 30, the width is 21, so xAxisMin is 9.
                                double xAxisMin = (xAxisMax) - Math.abs(chartAxisMin - chartAxisMax);

                                if (pauseState == 1) {
                                    //stop auto scroll
                                    chartRenderer.l1(true, true);
                                    chartRenderer.C1(true, false);
                                } else {
                                    //minimum, maximum
                                    chartRenderer.l1(false, true);
                                    chartRenderer.C1(true, true);
                                    chartRenderer.o1(xAxisMax);
                                    chartRenderer.q1(xAxisMin);
                                }
                            }

                            // The second chart's window uses the first chart's width,
                            // |chartAxisMin - chartAxisMax|. Example: width 21 and a
                            // barometerXAxisMax of 50 give 29.
                            if (barometerAxisMin != Double.MAX_VALUE && barometerAxisMin != -Double.MAX_VALUE || barometerAxisMax != Double.MAX_VALUE && barometerAxisMax != -Double.MAX_VALUE) {

                                // the second chart scrolls with the width of the first chart's range
                                double barometerXAxisMax = barometerDataset.d(0).l();
                                double xAxisMin = (barometerXAxisMax) - Math.abs(chartAxisMin - chartAxisMax);

                                if (pauseState == 1) {
                                    //stop auto scroll
                                    barometerRenderer.l1(true, true);
                                    barometerRenderer.C1(true, false);
                                } else {
                                    //minimum, maximum
                                    barometerRenderer.l1(false, true);
                                    barometerRenderer.C1(true, true);
                                    barometerRenderer.o1(barometerXAxisMax);
                                    barometerRenderer.q1(xAxisMin);
                                }
                            }

                            // Each call queues one onProgressUpdate on the UI thread, so about ten
                            // points per second are plotted.
                            publishProgress(count++);
                        }
                    }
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
         * Runs on the UI thread, where chart series can be changed while the views draw them.
         * graphTime keeps advancing during a pause, so a 3-second pause leaves a gap of about 3.0
         * on the x axis before the next point.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (pauseState != 1) {
                if (sensorOne == gForceKey) {
                    seriesX.a(graphTime, accelX);
                    seriesY.a(graphTime, accelY);
                    seriesZ.a(graphTime, accelZ);
                }

                if (sensorOne == linearAccelKey) {
                    seriesX.a(graphTime, linearX);
                    seriesY.a(graphTime, linearY);
                    seriesZ.a(graphTime, linearZ);
                }

                if (sensorOne == gyroKey) {
                    seriesX.a(graphTime, gyroX);
                    seriesY.a(graphTime, gyroY);
                    seriesZ.a(graphTime, gyroZ);
                }

                if (sensorOne == barometerKey) {
                    // Points below 5 Pa are skipped. Before the first pressure event the field is
                    // 0, so no false zero is plotted.
                    if (pressure < 5) {
                    } else {
                        seriesX.a(graphTime, pressure);
                    }
                }

                if (sensorOne == magnetometerKey) {
                    seriesX.a(graphTime, magneticX);
                    seriesY.a(graphTime, magneticY);
                    seriesZ.a(graphTime, magneticZ);
                }

                if (sensorOne == lightKey) {
                    seriesX.a(graphTime, luxValue);
                }

                if (sensorOne == soundKey) {
                    seriesX.a(graphTime, accelX);
                }

                if (sensorTwo == gForceKey) {
                    secondSeriesX.a(graphTime, accelX);
                    secondSeriesY.a(graphTime, accelY);
                    secondSeriesZ.a(graphTime, accelZ);
                }

                if (sensorTwo == linearAccelKey) {
                    secondSeriesX.a(graphTime, linearX);
                    secondSeriesY.a(graphTime, linearY);
                    secondSeriesZ.a(graphTime, linearZ);
                }

                if (sensorTwo == gyroKey) {
                    secondSeriesX.a(graphTime, gyroX);
                    secondSeriesY.a(graphTime, gyroY);
                    secondSeriesZ.a(graphTime, gyroZ);
                }

                if (sensorTwo == barometerKey) {

                    if (pressure < 5) {

                    } else {
                        secondSeriesX.a(graphTime, pressure);
                    }
                }

                if (sensorTwo == magnetometerKey) {
                    secondSeriesX.a(graphTime, magneticX);
                    secondSeriesY.a(graphTime, magneticY);
                    secondSeriesZ.a(graphTime, magneticZ);
                }

                if (sensorTwo == lightKey) {
                    secondSeriesX.a(graphTime, luxValue);
                }

                if (sensorTwo == soundKey) {
                    secondSeriesX.a(graphTime, accelX);
                }

            }

            // Example: a value of 10 gives rendererMin -11, which is below 3, so both numbers go
            // to the renderer. A value of 30 gives 9, and this step is skipped.
            double rendererMax = chartDataset.d(0).l();

            double rendererMin = rendererMax - 21;

            if (rendererMin < 3) {
                chartRenderer.q1(rendererMin);
                chartRenderer.o1(rendererMax);
            }

            // While paused, the charts are not redrawn, so a pan or zoom made during the pause
            // stays on screen.
            if (chartView != null) {
                if (pauseState != 1) {
                    chartView.c();
                }
            }

            // This pair is also read from chartDataset, so the second renderer gets the same
            // numbers as the first.
            double rendererMax2 = chartDataset.d(0).l();

            double rendererMin2 = rendererMax2 - 21;

            if (rendererMin2 < 3) {
                barometerRenderer.q1(rendererMin2);
                barometerRenderer.o1(rendererMax2);
            }

            if (barometerChartView != null) {
                if (pauseState != 1) {
                    barometerChartView.c();
                }
            }
        }

    }

    /**
     * Shows an explanation dialog only when write permission is missing. Pressing OK starts the
     * system permission request with request code 1.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }
    }

    /**
     * Sets up the second chart's renderer the way onCreateView sets up the first: same density
     * numbers and common settings, then series and titles for sensorTwo. It writes to titleView
     * and gxValueView, so it must run after they are looked up.
     */
    public void configureBarometerRenderer() {

        // The same density table as onCreateView: 14, 14, 21, 28, 36 and 55 for low through
        // xxxhigh, and 28 for other values.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                barometerRenderer.a0(new int[]{20, 30, 15, 0});
                barometerRenderer.j1(14);
                barometerRenderer.U(14);
                barometerRenderer.Y(14);
                barometerRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                barometerRenderer.a0(new int[]{20, 30, 15, 0});
                barometerRenderer.j1(14);
                barometerRenderer.U(14);
                barometerRenderer.Y(14);
                barometerRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                barometerRenderer.a0(new int[]{20, 30, 15, 0});
                barometerRenderer.j1(21);
                barometerRenderer.U(21);
                barometerRenderer.Y(21);
                barometerRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                barometerRenderer.a0(new int[]{20, 30, 25, 0});
                barometerRenderer.j1(28);
                barometerRenderer.U(28);
                barometerRenderer.Y(28);
                barometerRenderer.Z(28);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                barometerRenderer.a0(new int[]{20, 40, 40, 0});
                barometerRenderer.j1(36);
                barometerRenderer.U(36);
                barometerRenderer.Y(36);
                barometerRenderer.Z(36);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                barometerRenderer.a0(new int[]{20, 55, 75, 0});
                barometerRenderer.j1(55);
                barometerRenderer.U(55);
                barometerRenderer.Y(55);
                barometerRenderer.Z(55);
                break;
            default:
                barometerRenderer.a0(new int[]{20, 30, 15, 0});
                barometerRenderer.j1(28);
                barometerRenderer.U(28);
                barometerRenderer.Y(28);
                barometerRenderer.Z(28);
                break;
        }

        // As for the first chart, 560 dpi takes the 28 default in the switch and is then raised to
        // the 55 set.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            barometerRenderer.a0(new int[]{20, 55, 75, 0});
            barometerRenderer.j1(55);
            barometerRenderer.U(55);
            barometerRenderer.Y(55);
            barometerRenderer.Z(55);
        }

        barometerRenderer.X(true);

        // The pressure title and the hPa axis label are defaults; each sensorTwo branch below sets
        // its own title and label, replacing them.
        barometerRenderer.T(getString(R.string.pressure_vs_time));
        barometerRenderer.Q(true);

        barometerRenderer.S(Color.rgb(33, 33, 33));

        barometerRenderer.s1(getString(R.string.time));
        barometerRenderer.A1(getString(R.string.pressure_hpa));
        barometerRenderer.c0(true);

        barometerRenderer.V(true);

        barometerRenderer.k1(Color.rgb(33, 33, 33));

        barometerRenderer.R(Color.WHITE);
        barometerRenderer.l1(true, true);
        barometerRenderer.C1(true, true);
        barometerRenderer.y1(Paint.Align.LEFT);

        String title = getString(R.string.barometer) + (barometerDataset.e() + 1);
        new org.achartengine.model.XYSeries(title);

        // These widths are set only here; onResume's line-width preferences change just the first
        // chart's renderers.
        barometerXRenderer.u(4);
        barometerYRenderer.u(4);
        barometerZRenderer.u(4);

        // Each sensorTwo branch mirrors the matching sensorOne branch in onCreateView, but it
        // fills secondSeriesX, secondSeriesY and secondSeriesZ and puts its heading in titleView.
        if (sensorTwo == gForceKey) {
            barometerRenderer.T(getString(R.string.g_force_vs_time));
            barometerRenderer.A1(getString(R.string.g_force));
            barometerXRenderer.f(Color.rgb(211, 47, 47));
            barometerYRenderer.f(Color.rgb(76, 175, 80));
            barometerZRenderer.f(Color.rgb(79, 195, 247));
            secondSeriesX = new org.achartengine.model.XYSeries("x");
            secondSeriesY = new org.achartengine.model.XYSeries("y");
            secondSeriesZ = new org.achartengine.model.XYSeries("z");
            barometerRenderer.a(barometerXRenderer);
            barometerRenderer.a(barometerYRenderer);
            barometerRenderer.a(barometerZRenderer);

            titleView.setText(getString(R.string.g_force));

            barometerDataset.b(secondSeriesX);
            barometerDataset.b(secondSeriesY);
            barometerDataset.b(secondSeriesZ);
        }

        if (sensorTwo == linearAccelKey) {
            barometerRenderer.T(getString(R.string.accel_vs_time));
            barometerRenderer.A1(getString(R.string.acceleration));
            barometerXRenderer.f(Color.rgb(211, 47, 47));
            barometerYRenderer.f(Color.rgb(76, 175, 80));
            barometerZRenderer.f(Color.rgb(79, 195, 247));
            secondSeriesX = new org.achartengine.model.XYSeries("x");
            secondSeriesY = new org.achartengine.model.XYSeries("y");
            secondSeriesZ = new org.achartengine.model.XYSeries("z");
            barometerRenderer.a(barometerXRenderer);
            barometerRenderer.a(barometerYRenderer);
            barometerRenderer.a(barometerZRenderer);
            barometerDataset.b(secondSeriesX);
            barometerDataset.b(secondSeriesY);
            barometerDataset.b(secondSeriesZ);

            titleView.setText(getString(R.string.linear_acceleration));
        }

        if (sensorTwo == gyroKey) {
            barometerRenderer.T(getString(R.string.angular_vs_time));
            barometerRenderer.A1(getString(R.string.angular_rad));
            barometerXRenderer.f(Color.rgb(211, 47, 47));
            barometerYRenderer.f(Color.rgb(76, 175, 80));
            barometerZRenderer.f(Color.rgb(79, 195, 247));
            secondSeriesX = new org.achartengine.model.XYSeries("x");
            secondSeriesY = new org.achartengine.model.XYSeries("y");
            secondSeriesZ = new org.achartengine.model.XYSeries("z");
            barometerRenderer.a(barometerXRenderer);
            barometerRenderer.a(barometerYRenderer);
            barometerRenderer.a(barometerZRenderer);
            barometerDataset.b(secondSeriesX);
            barometerDataset.b(secondSeriesY);
            barometerDataset.b(secondSeriesZ);

            titleView.setText(getString(R.string.gyroscope));
        }

        // The last colour call wins, giving a white pressure line. gxValueView is widened to 350
        // pixels for the longer Pa reading.
        if (sensorTwo == barometerKey) {
            barometerRenderer.T(getString(R.string.pressure_vs_time));
            barometerRenderer.A1(getString(R.string.pressurepa));
            barometerXRenderer.f(Color.rgb(211, 47, 47));
            barometerXRenderer.f(Color.WHITE);
            secondSeriesX = new org.achartengine.model.XYSeries(" ");
            barometerRenderer.a(barometerXRenderer);
            barometerDataset.b(secondSeriesX);

            titleView.setText(getString(R.string.barometric_pressure));
            ViewGroup.LayoutParams params = gxValueView.getLayoutParams();
            params.width = 350;
            gxValueView.setLayoutParams(params);
            gxValueView.setTextColor(Color.WHITE);
        }

        if (sensorTwo == magnetometerKey) {
            barometerRenderer.T(getString(R.string.magnetic_vs_time));
            barometerRenderer.A1(getString(R.string.magnetic_field));
            barometerXRenderer.f(Color.rgb(211, 47, 47));
            barometerYRenderer.f(Color.rgb(76, 175, 80));
            barometerZRenderer.f(Color.rgb(79, 195, 247));
            secondSeriesX = new org.achartengine.model.XYSeries("x");
            secondSeriesY = new org.achartengine.model.XYSeries("y");
            secondSeriesZ = new org.achartengine.model.XYSeries("z");
            barometerRenderer.a(barometerXRenderer);
            barometerRenderer.a(barometerYRenderer);
            barometerRenderer.a(barometerZRenderer);
            barometerDataset.b(secondSeriesX);
            barometerDataset.b(secondSeriesY);
            barometerDataset.b(secondSeriesZ);

            titleView.setText(getString(R.string.magnetic_field));
        }

        // Light has one white series, and its reading appears in gxValueView with a " lx" suffix.
        if (sensorTwo == lightKey) {
            barometerRenderer.T(getString(R.string.light_intensity_vs_time));
            barometerRenderer.A1(getString(R.string.lux));
            barometerXRenderer.f(Color.WHITE);
            secondSeriesX = new org.achartengine.model.XYSeries(" ");
            barometerRenderer.a(barometerXRenderer);

            gxValueView.setTextColor(Color.WHITE);
            barometerDataset.b(secondSeriesX);

            titleView.setText(getString(R.string.luminosity_n));
        }

        // Sound has one series; onProgressUpdate plots accelX on secondSeriesX for this key.
        if (sensorTwo == soundKey) {
            barometerRenderer.T(getString(R.string.sound_intensity_time));
            barometerRenderer.A1(getString(R.string.sound_intensity));
            barometerXRenderer.f(Color.WHITE);
            secondSeriesX = new org.achartengine.model.XYSeries(" ");
            barometerRenderer.a(barometerXRenderer);
            barometerDataset.b(secondSeriesX);

            titleView.setText(getString(R.string.sound_intensity));
        }

        barometerDataset.e();
    }

}
