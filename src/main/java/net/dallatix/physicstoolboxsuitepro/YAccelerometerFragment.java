/*
 * Shows live acceleration in g, plots the y component against time and records all three axes plus
 * their magnitude to a CSV file. onCreateView wires the labels and buttons and prepares the chart
 * renderer and dataset. onResume then creates the chart view, starts the Update task and registers
 * this fragment for accelerometer or gravity events. onSensorChanged converts each event,
 * refreshes the labels and, while recording, queues CSV rows in buffer; Update ticks every 100 ms
 * and appends the latest gY to ySeries on the UI thread. recordState, buttonState and pausedOffset
 * tie the record and pause buttons to both paths.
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

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;

/**
 * Registered with SensorManager as its own listener, so onSensorChanged receives events from
 * whichever sensor onResume picks, and each registration is undone through
 * unregisterListener(this).
 */
public class YAccelerometerFragment extends Fragment implements SensorEventListener {
    private GraphicalView chartView;
    TextView xText;
    TextView yText;
    TextView zText;
    TextView maxRangeText;
    TextView gValueText;
    Sensor accelerometer;
    /**
     * Scratch copy of the event values handed to the low-pass filter, so the filter never receives
     * event.values itself.
     */
    private float[] rawValues = new float[3];
    private float[] filteredValues = new float[3];
    protected Update updateTask;
    boolean kalmanEnabled;
    boolean fftEnabled = false;
    private sensor.processing.filter.lowpass.LowPassFilter lowPassFilter;
    boolean lowPassEnabled = false;
    double lastValue = 0;
    /**
     * Read from the default locale in onCreateView before loadPreferences runs, because
     * loadPreferences picks the CSV column separator from it.
     */
    char decimalSeparator;
    double startTimeMillis = 0.0d;
    String dataLine;
    double elapsedSeconds = 0.0d;
    /**
     * Column separator for the CSV: ';' when the locale writes decimals with a comma, so a value
     * such as 0,981 is not split across two columns, otherwise ','.
     */
    String separator = ",";
    boolean localTimeEnabled;
    double magnitude = 0.0d;
    /**
     * Per-axis calibration offsets in g, read in onResume with the current value as the default,
     * so a missing key keeps the previous offset.
     */
    float offsetX, offsetY, offsetZ;
    /**
     * These formats use the default locale's symbols, so their decimal mark matches
     * decimalSeparator; three decimals are used for the elapsed-time column, five for recorded
     * axis values and the maximum-range label.
     */
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Open only between the start and stop taps of a recording; the stop path, onDestroy and the
     * 100-row flush in onSensorChanged all write through it.
     */
    private BufferedWriter logWriter;
    /**
     * Rows queued since the last flush; reset to 0 when it reaches 100.
     */
    private int sampleCount = 0;
    private String fileName = "";
    InputMethodManager inputMethodManager;
    private SensorManager sensorManager;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    boolean movingAverageEnabled;
    /**
     * Rows are queued in onSensorChanged only while this value is not negative.
     */
    double recordGate;
    /**
     * The series onProgressUpdate appends plot points to; the instance that ends up in the dataset
     * is the one created last in onCreateView.
     */
    private org.achartengine.model.XYSeries ySeries;
    /**
     * pauseStartMillis and pauseEndMillis are uptime stamps around a pause; pausedOffset
     * accumulates whole paused seconds that are subtracted from elapsedTicks, so the plot's time
     * axis does not advance across a pause.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    long pausedSeconds = 0;
    long pausedOffset = 0;
    DecimalFormat magnitudeFormat = new DecimalFormat("0.00");
    /**
     * Latest readings in g after offset or filtering; written by onSensorChanged and read by
     * Update.onProgressUpdate, both on the main thread because the listener is registered without
     * a Handler.
     */
    private float gX = 0, gY = 0, gZ = 0;
    /**
     * Five-decimal strings of the latest readings, the form written into the CSV rows.
     */
    public String xString;
    public String yString;
    public String zString;
    private String magnitudeText;
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

    /**
     * Plot time in seconds, raised by 0.1 on each 100 ms tick of Update, so it counts ticks rather
     * than wall-clock time.
     */
    double elapsedTicks;

    /**
     * Pending CSV text, five strings per sample (time, x, y, z, then the magnitude with the row's
     * newline); joined and appended to logWriter every 100 samples and when recording stops.
     */
    ArrayList<String> buffer = new ArrayList<String>();

    /**
     * 0 while the plot runs and 1 while paused; a second press of the play/pause button reaches 2
     * and is reset to 0 at once.
     */
    public int buttonState = 0;

    /**
     * 0 when idle, 1 while recording; 2 lasts only while the FAB handler finishes a recording,
     * after which it is set back to 0.
     */
    int recordState = 0;

    /**
     * Sample-rate preferences; onResume registers at FASTEST when none is set and once per flag
     * that is set.
     */
    private boolean fastestEnabled;
    private boolean gameEnabled;
    private boolean uiEnabled;
    private boolean normalEnabled;


    /**
     * Must run after decimalSeparator has been read. It also refreshes the rate, moving-average,
     * gravity-sensor and FFT flags used by onResume and onSensorChanged. For a locale whose
     * separator is neither '.' nor ',', separator keeps its last value.
     */
    private void loadPreferences() {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences((getActivity()));
        if (decimalSeparator == ',')
            separator = ";";
        if (decimalSeparator == '.')
            separator = ",";
        localTimeEnabled = appPrefs.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = appPrefs.getBoolean("fastest", false);
        gameEnabled = appPrefs.getBoolean("game", false);
        uiEnabled = appPrefs.getBoolean("ui", false);
        normalEnabled = appPrefs.getBoolean("normal", false);
        movingAverageEnabled = appPrefs.getBoolean("movingaverage", false);
        kalmanEnabled = appPrefs.getBoolean("kalman", false);
        fftEnabled = appPrefs.getBoolean("fftgforce", false);
    }

    /**
     * Stops the Update loop first, then relaunches the hosting activity with its own intent and
     * without a transition, so the new instance builds this fragment again from the current
     * preferences.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only sets up views, listeners, the renderer and the dataset; the chart view itself is
        // created in onResume, where getView() is available.
        View rootView = inflater.inflate(net.dallatix.physicstoolboxsuitepro.R.layout.fragment_accelerometer, container, false);

        BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Only the multichart and vector items swap the fragment; any other id
                        // leaves newFragment null and nothing changes. Returning false keeps the
                        // tapped item from being shown as selected.
                        Fragment newFragment = null;
                        switch (item.getItemId()) {
                            case net.dallatix.physicstoolboxsuitepro.R.id.multichart:
                                newFragment = new AccelerometerFragmentMultiGXYZ();
                                break;
                            case R.id.vector:
                                newFragment = new VectorAccelerometerFragment();
                                break;
                        }
                        if ((newFragment != null)) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, newFragment);
                            transaction.commit();
                        }
                        return false;
                    }
                });


        Locale current = Locale.getDefault();
        //Verify system decimal separator setting
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = symbols.getDecimalSeparator();

        xText = (TextView) rootView.findViewById(R.id.x_values);
        yText = (TextView) rootView.findViewById(R.id.y_values);
        zText = (TextView) rootView.findViewById(R.id.z_values);
        maxRangeText = (TextView) rootView.findViewById(R.id.max_range_textView);
        gValueText = (TextView) rootView.findViewById(R.id.valueg);



        // Each axis preference defaults to true, so with nothing saved all four are on and the
        // block below replaces this fragment with AccelerometerFragment.
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showG = appPrefs.getBoolean("axisAG", true);
        boolean showGX = appPrefs.getBoolean("axisAX", true);
        boolean showGY = appPrefs.getBoolean("axisAY", true);
        boolean showGZ = appPrefs.getBoolean("axisAZ", true);

        loadPreferences();

        //default fragments
        if (showG && showGX && showGY && showGZ == true) {
            // The fourteen branches here are mutually exclusive and cover every combination of the
            // four axis flags except y alone and none at all, so this fragment keeps its place
            // only for those two. Each branch replaces it in content_frame with the matching
            // layout. In the tests, !showGZ == true parses as (!showGZ) == true.
            Fragment layout = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && showGX && showGY && !showGZ == true) {
            Fragment layout = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && showGX && !showGY && showGZ == true) {
            Fragment layout = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && !showGX && showGY && showGZ == true) {
            Fragment layout = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && showGX && !showGY && !showGZ == true) {
            Fragment layout = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && showGX && !showGY && !showGZ == true) {
            Fragment layout = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && !showGX && !showGY && showGZ == true) {
            Fragment layout = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && showGX && showGY && showGZ == true) {
            Fragment layout = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && showGX && showGY && !showGZ == true) {
            Fragment layout = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && showGX && !showGY && showGZ == true) {
            Fragment layout = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && !showGX && showGY && showGZ == true) {
            Fragment layout = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && !showGX && showGY && !showGZ == true) {
            Fragment layout = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && !showGX && !showGY && showGZ == true) {
            Fragment layout = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && !showGX && !showGY && !showGZ == true) {
            Fragment layout = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }

        // Kept in a field because onPause, onResume and onDestroy all register or unregister
        // through it.
        sensorManager = (SensorManager) getActivity().getSystemService(android.content.Context.SENSOR_SERVICE);

        //Get Accelerometer's maximum range
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float maxRange = 0;
        try {
            // getMaximumRange is in m/s², so dividing by 9.8 gives g; for example 78.4 is shown as
            // 8.00000. If the device has no accelerometer, getDefaultSensor returns null, the call
            // throws and the label shows 0.
            maxRange = (float) (accelerometer.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String maxRangeString = fiveDecimalFormat.format(maxRange);
        maxRangeText.setTextColor(Color.WHITE);
        maxRangeText.setText(getString(R.string.maximum_range) + maxRangeString);

// Sensor type 9 when the Kalman option is set, otherwise the accelerometer (type 1)
        if (kalmanEnabled) accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        else accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);


// Initialize DataSet Renderer

        chartRenderer.W(true);


        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(net.dallatix.physicstoolboxsuitepro.R.id.fab);

        final ImageButton playPause = (ImageButton) rootView.findViewById(net.dallatix.physicstoolboxsuitepro.R.id.imageButton);

        final ImageButton restartButton = (ImageButton) rootView.findViewById(net.dallatix.physicstoolboxsuitepro.R.id.restart_button);

        final long start = SystemClock.uptimeMillis();
        // Held final so the file-name dialog's OK handler can store the chosen name in the
        // preferences.
        final SharedPreferences appPrefs2 = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Queued on the button's message queue, so the layout request runs after the rest of this
        // setup has finished.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // A tap advances recordState only when write permission is already granted: the first such
        // tap starts a recording (state 1) and the next stops it (state 2). While permission is
        // still missing, a tap only shows the request dialog and leaves the state unchanged,
        // because the request is answered asynchronously.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runtime permission requests exist from Android M on; on older versions the check
                // below sees the install-time grant directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestWritePermission();


                if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    File dir = new File(android.os.Environment.getExternalStorageDirectory()
                            + File.separator + "PhysicsToolboxSuitePro" + File.separator);
                    // Creates the folder that both the working file and the renamed file live in.
                    if (!dir.exists())
                        dir.mkdir();
                    recordState++;
                }

                // Reloaded on every tap so that a separator or time-format change takes effect for
                // the new header and rows.
                loadPreferences();

                // Fixed path every recording is first written to; the OK handler of the naming
                // dialog renames this file.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/"
                        + "accelerometer_log.csv");


                // Start of a recording. The proposed name follows the pattern yyyy-MM-dd HH.mm.ss,
                // and the whitespace is then stripped from it, so the date and time run together.
                if (recordState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());
                    fileName = formattedDate;
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();

                    // Wall-clock start for the elapsed column; a sample taken 1234 ms later is
                    // written as 1.234.
                    startTimeMillis = System.currentTimeMillis();

                    try {
                        // FileWriter opens without append, so any earlier accelerometer_log.csv is
                        // truncated. The header names the five columns in the order
                        // onSensorChanged queues them.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/"
                                + "accelerometer_log.csv"));
                        logWriter.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Back to idle, so the next tap tries to start a recording again instead
                        // of stopping one.
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }
                // Stop branch: writes what is left in the queue, closes the file, then asks for a
                // name and offers to share the file.
                if (recordState == 2) {

                    Snackbar.make(getView(), net.dallatix.physicstoolboxsuitepro.R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        // Joins the rows queued since the last 100-row flush so they reach the
                        // file before it is closed.
                        String bufferWrite = "";
                        Iterator iterate = buffer.iterator();
                        while (iterate.hasNext()) {
                            bufferWrite += (String) iterate.next();
                        }
                        logWriter.append(bufferWrite);
                        logWriter.flush();
                        logWriter.close();
                        buffer.clear();
                        recordState = 0;
                    }catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // The dialog is shown without waiting for an answer; the statements after
                    // alert.show() run at once and reset buffer, recordState and the pause state
                    // before the user confirms.
                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(net.dallatix.physicstoolboxsuitepro.R.string.file_name));

                    // Set an EditText view to get user input
                    final EditText inputFileName = new EditText(getActivity().getApplicationContext());
                    inputFileName.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Prefills the field with the timestamp name, so pressing OK without editing
                    // keeps it.
                    String initialName = inputFileName.getText().toString() + fileName;
                    inputFileName.setText("");
                    inputFileName.append(initialName);
                    alert.setView(inputFileName);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The confirmed name is also stored under the fileName preference;
                            // commit writes it synchronously.
                            fileName = inputFileName.getText().toString();
                            SharedPreferences.Editor editor = appPrefs2.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            // If the rename fails, sharing falls back to the unrenamed
                            // accelerometer_log.csv, and the snackbar then shows that name.
                            File newName = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                            // Whether or not the file was successfully renamed
                            if (!file.renameTo(newName)) {
                                // What to do if the file was not successfully renamed
                                System.out.println("File was not successfully renamed");
                                newName = file;
                                fileName = "accelerometer_log";
                            }

                            // FileProvider turns the file into a content URI under the app's
                            // authority; FLAG_GRANT_READ_URI_PERMISSION lets the app the user
                            // picks read it.
                            Uri u = FileProvider.getUriForFile(getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider",
                                    newName);
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            i.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                            i.putExtra(Intent.EXTRA_STREAM, u);
                            startActivity(Intent.createChooser(i, getString(net.dallatix.physicstoolboxsuitepro.R.string.share_file_using)));

                            // The Dismiss action does nothing else; a Snackbar closes when its
                            // action is tapped.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            };

                            // LENGTH_INDEFINITE keeps the saved path on screen until the user
                            // dismisses it.
                            Snackbar.make(getView(), getString(net.dallatix.physicstoolboxsuitepro.R.string.file_saved) +
                                    " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnClickListener).show();
                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(inputFileName.getWindowToken(), 0);

                        }
                    });
                    alert.show();

                    inputFileName.requestFocus();
                    // Forces the soft keyboard up so the name can be typed right away.
                    inputMethodManager = (InputMethodManager)
                            getActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.
                            toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                    0);

                    // Returns the button icon, the recording state and the pause state to idle.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    buffer.clear();
                    // If the recording ended while paused, the running pause is added into
                    // pausedOffset before buttonState is reset; for example offset 0 and 4000 ms
                    // of pause give 0 + (0 + 4000) / 1000 = 4.
                    if (buttonState == 1) {
                        pausedOffset += (pausedOffset + (SystemClock.uptimeMillis() - pauseStartMillis)) / 1000;
                    }
                    buttonState = 0;
                    playPause.setImageResource(net.dallatix.physicstoolboxsuitepro.R.drawable.pause);
                }
            }
        });

        //Play/Pause
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Counts presses: the first one pauses (state 1), the second resumes and goes back
                // to 0.
                buttonState++;
                if (buttonState == 1) {
                    playPause.setImageResource(net.dallatix.physicstoolboxsuitepro.R.drawable.play);
                    // Uptime is used, so changes to the wall clock do not alter the measured pause
                    // length.
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), net.dallatix.physicstoolboxsuitepro.R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }

                if (buttonState == 2) {
                    playPause.setImageResource(net.dallatix.physicstoolboxsuitepro.R.drawable.pause);

                    buttonState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    // Worked example: with pausedOffset 0 and a 2500 ms pause, pausedSeconds =
                    // 2500 / 1000 = 2 in long division and pausedOffset becomes 2; a later 3000 ms
                    // pause gives (2 + 3000) / 1000 = 3, and pausedOffset becomes 5.
                    pausedSeconds = pausedOffset + (pauseEndMillis - pauseStartMillis);
                    pausedSeconds = pausedSeconds / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    pausedOffset = (pausedSeconds + pausedOffset);
                    // The resume notice is shown only when a recording is running.
                    if (recordState == 1) {
                        Snackbar.make(getView(), net.dallatix.physicstoolboxsuitepro.R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        
        //Restart Button
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartActivity();
            }
        });


        // Chooses renderer numbers by screen-density bucket; the low and medium buckets get
        // identical values.
        int display = getResources().getDisplayMetrics().densityDpi;
        switch (display) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                ySeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                ySeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                ySeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                ySeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 35, 40, 0});
                chartRenderer.j1(34);
                chartRenderer.U(34);
                chartRenderer.Y(34);
                chartRenderer.Z(34);
                ySeries = new org.achartengine.model.XYSeries(getString(net.dallatix.physicstoolboxsuitepro.R.string.g_force));
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                ySeries = new org.achartengine.model.XYSeries(getString(net.dallatix.physicstoolboxsuitepro.R.string.g_force));
                break;
            // Densities outside the named buckets arrive here; those strictly between 480 and 640
            // dpi, such as 560, get the XXXHIGH values, and the rest keep the values set just
            // above.
            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                ySeries = new org.achartengine.model.XYSeries(getString(net.dallatix.physicstoolboxsuitepro.R.string.g_force));
                if (getResources().getDisplayMetrics().densityDpi > 480  && getResources().getDisplayMetrics().densityDpi < 640) {
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                    ySeries = new org.achartengine.model.XYSeries(getString(net.dallatix.physicstoolboxsuitepro.R.string.g_force));
                }
        }
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.g_force_meter));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.g_force));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);


// Add single dataset to multiple dataset
        String seriesTitle = getString(net.dallatix.physicstoolboxsuitepro.R.string.title_activity_accelerometer) + (dataset.e() + 1);
        ySeries = new org.achartengine.model.XYSeries(seriesTitle);
        seriesRenderer.f(Color.rgb(76, 175, 80));
        // onResume later passes line-width values to this same seriesRenderer object, so those
        // changes reach the chart without adding it again.
        chartRenderer.a(seriesRenderer);
        ySeries = new org.achartengine.model.XYSeries("y");
        dataset.b(ySeries);

        XYSeriesRenderer renderer = new XYSeriesRenderer();

        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the Update loop when the fragment leaves its activity.
        updateTask.cancel(true);
    }

    @Override
    public void onDestroy() {
        // If a recording is still running, listening stops first so that no later event writes to
        // logWriter after it is closed. The queued rows are then written and the file closed, with
        // no naming or share dialog on this path.
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String bufferWrite = "";
                Iterator iterate = buffer.iterator();
                while (iterate.hasNext()) {
                    bufferWrite += (String) iterate.next();
                }
                logWriter.append(bufferWrite);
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

    @Override
    public void onPause() {
        // While recording, the sensor stays registered, so rows keep being queued with the
        // fragment in the background; only the plot task stops.
        updateTask.cancel(true);
        if (recordState != 1)
            sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first means that a recording which kept its listener through onPause does
        // not end up registered twice by the calls below.
        sensorManager.unregisterListener(this);

        // load preferences
        loadPreferences();

        // Cancel task and create new one
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED)
            updateTask.cancel(true);
        // A fresh task is created because an AsyncTask instance can be executed only once.
        updateTask = new YAccelerometerFragment.Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean showG = appPrefs.getBoolean("axisAG", true);
        boolean showGX = appPrefs.getBoolean("axisAX", true);
        boolean showGY = appPrefs.getBoolean("axisAY", true);
        boolean showGZ = appPrefs.getBoolean("axisAZ", true);
        boolean lineSmall = appPrefs.getBoolean("linesmall", false);
        boolean lineMedium = appPrefs.getBoolean("linemedium", false);
        boolean lineLarge = appPrefs.getBoolean("linelarge", false);
        boolean keepScreenOn = appPrefs.getBoolean("screen_on", false);
        // The offsets are subtracted from the g values in onSensorChanged.
        offsetX = appPrefs.getFloat("offsetx", offsetX);
        offsetY = appPrefs.getFloat("offsety", offsetY);
        offsetZ = appPrefs.getFloat("offsetz", offsetZ);
        lowPassEnabled = appPrefs.getBoolean("lowpass", false);

        // With the FFT preference on, this fragment is replaced in content_frame by
        // FftAccelerometerFragment.
        if (fftEnabled){
            Fragment layout = new FftAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }

        // A new filter object is made on every resume while the preference is on; 0.18F is passed
        // to it before onSensorChanged uses it.
        if (lowPassEnabled){
            lowPassFilter = new sensor.processing.filter.lowpass.impl.SmoothingFilter();
            lowPassFilter.a(0.18F);
        }


        // The window flag is set or cleared on every resume, so turning the preference off also
        // takes effect.
        if (keepScreenOn)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Passes 3 by default, then 1, 3 or 5 for the small, medium or large preference; when
        // several are set, the last check (large) wins.
        seriesRenderer.u(3);
        if(lineSmall) seriesRenderer.u(1);
        if(lineMedium) seriesRenderer.u(3);
        if(lineLarge) seriesRenderer.u(5);


        // Same axis mapping as in onCreateView, repeated so that a preference changed while the
        // fragment was away takes effect on return.
        if (showG && showGX && showGY && showGZ == true) {
            Fragment layout = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && showGX && showGY && !showGZ == true) {
            Fragment layout = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && showGX && !showGY && showGZ == true) {
            Fragment layout = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && !showGX && showGY && showGZ == true) {
            Fragment layout = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && showGX && !showGY && !showGZ == true) {
            Fragment layout = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && showGX && !showGY && !showGZ == true) {
            Fragment layout = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && !showGX && !showGY && showGZ == true) {
            Fragment layout = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && showGX && showGY && showGZ == true) {
            Fragment layout = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && showGX && showGY && !showGZ == true) {
            Fragment layout = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && showGX && !showGY && showGZ == true) {
            Fragment layout = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (!showG && !showGX && showGY && showGZ == true) {
            Fragment layout = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && !showGX && showGY && !showGZ == true) {
            Fragment layout = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && !showGX && !showGY && showGZ == true) {
            Fragment layout = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }
        if (showG && !showGX && !showGY && !showGZ == true) {
            Fragment layout = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(net.dallatix.physicstoolboxsuitepro.R.id.content_frame, layout);
            transaction.commit();
        }



        // Guarded so that repeated resumes reuse the existing chart view instead of adding another
        // one to the layout.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(net.dallatix.physicstoolboxsuitepro.R.id.chart);
            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns true, consuming the long press, only when a series point lies under
                    // the touch.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.addZoomListener(new org.achartengine.tools.ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                @Override
                public void zoomReset() {
                }

            }, true, true);


            chartView.addPanListener(new org.achartengine.tools.PanListener() {
                         @Override
                         public void panApplied() {
                         }
                     }
            );

            layout.addView(chartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The gravity sensor is used when the kalman preference is on, otherwise the
        // accelerometer. FASTEST applies when no rate flag is set, and every flag that is set
        // makes its own registerListener call for the same sensor.
        if(kalmanEnabled) {
            if (fastestEnabled == false && normalEnabled == false && uiEnabled == false && gameEnabled == false)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
            if (fastestEnabled == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
            if (gameEnabled == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
            if (uiEnabled == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
            if (normalEnabled == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
        else{
            if (fastestEnabled == false && normalEnabled == false && uiEnabled == false && gameEnabled == false)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            if (fastestEnabled == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            if (gameEnabled == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            if (uiEnabled == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            if (normalEnabled == true)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }

    }



    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    float[] windowFill = new float[4];
    /**
     * Ring of the last four gY values for the moving average in onProgressUpdate; windowIndex is
     * the next slot to overwrite.
     */
    float[] movingWindow = new float[4];
    int windowIndex = 0;
    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();
        // Sensor values are in m/s², so dividing by 9.8 gives g; a reading of 9.8 becomes 1.00.
        gX = (float) (event.values[0] / 9.8);
        gY = (float) (event.values[1] / 9.8);
        gZ = (float) (event.values[2] / 9.8);

        // Both branches subtract the stored offset: a positive one is taken away directly, and a
        // non-positive one is added back as its absolute value. For example gX 1.00 with offset
        // -0.02 becomes 1.02.
        if (offsetX > 0) gX = gX - offsetX;
        else gX = gX + Math.abs(offsetX);
        if (offsetY > 0) gY = gY - offsetY;
        else gY = gY + Math.abs(offsetY);
        if (offsetZ > 0) gZ = gZ - offsetZ;
        else gZ = gZ + Math.abs(offsetZ);

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // When smoothing is on, the filter output replaces the offset-corrected values, so the
        // filtered readings carry no offset.
        if (lowPassEnabled) {
            System.arraycopy(event.values, 0, rawValues, 0, event.values.length);
            filteredValues = lowPassFilter.b(rawValues);
            gX = (float) (filteredValues[0] / 9.8);
            gY = (float) (filteredValues[1] / 9.8);
            gZ = (float) (filteredValues[2] / 9.8);
        }

        float gX2 = gX;
        float gY2 = gY;
        float gZ2 = gZ;

        // Magnitude of the g vector; for 0, 0.6 and 0.8 it is sqrt(0 + 0.36 + 0.64) = 1.00.
        magnitude = Math.sqrt(gX2*gX2 + gY2*gY2 + gZ2*gZ2);

        magnitudeText = magnitudeFormat.format(magnitude);

        gValueText.setText(" = "+magnitudeText);
        // These locals with two decimals feed the on-screen labels, while the fields set below
        // with five decimals feed the CSV rows.
        String xString = magnitudeFormat.format(gX);
        String yString = magnitudeFormat.format(gY);
        String zString = magnitudeFormat.format(gZ);

        this.xString = fiveDecimalFormat.format(gX);
        this.yString = fiveDecimalFormat.format(gY);
        this.zString = fiveDecimalFormat.format(gZ);

        // Rows use seconds elapsed since startTimeMillis unless the local-time preference is set;
        // in that case the next block writes an HH:mm:ss:SSS wall-clock stamp. Exactly one of the
        // two blocks runs for each recorded sample.
        if (recordState == 1 && buttonState == 0 && recordGate >= 0 && !localTimeEnabled) {

            double curTime2 = System.currentTimeMillis();
            elapsedSeconds = (curTime2 - startTimeMillis)/1000;
            dataLine = threeDecimalFormat.format(elapsedSeconds);
            // Five strings make one row, with the separator after each of the first four and the
            // newline after the magnitude.
            buffer.add(dataLine + this.separator);
            buffer.add(this.xString + this.separator);
            buffer.add(this.yString + this.separator);
            buffer.add(this.zString + this.separator);
            buffer.add(magnitudeText + "\n");

            sampleCount++;
        }
        if (recordState == 1 && buttonState == 0 && recordGate >= 0 && localTimeEnabled) {

            String currentTimeStamp = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            buffer.add(currentTimeStamp + this.separator);
            buffer.add(this.xString + this.separator);
            buffer.add(this.yString + this.separator);
            buffer.add(this.zString + this.separator);
            buffer.add(magnitudeText + "\n");

            sampleCount++;
        }

        // Every 100 queued rows, the text is appended to logWriter and the queue cleared, so at
        // most 100 rows wait in memory; the count rises only while recording.
        if (sampleCount == 100) {
            String pendingText = "";
            Iterator iterate = buffer.iterator();
            while(iterate.hasNext()) {
                pendingText += (String) iterate.next();
            }
            try {
                // On a write error the stack trace is printed, and the rows are still cleared
                // below.
                logWriter.append(pendingText);
            }catch(IOException e){
                e.printStackTrace();
            }



            sampleCount = 0;
            buffer.clear();
        }


        // The labels show the two-decimal locals, not the five-decimal fields.
        xText.setText("x: "+xString+" ");
        yText.setText("y: "+yString+" ");
        zText.setText("z: "+zString+"       ");
    }

    /**
     * Shows an explanation dialog only when the write permission is missing; its OK button asks
     * the system with request code 1, and the answer goes to the activity asynchronously.
     */
    public void requestWritePermission()  {
        if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }
    }


    /**
     * Ticker behind the plot. doInBackground sleeps 100 ms per pass, adjusts the chart window from
     * the worker thread and publishes a tick. onProgressUpdate then runs on the UI thread, adds
     * the latest gY point and repaints.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {

            int i = 0;
            while (true) {
                try {
                    // cancel(true) interrupts this sleep, and the InterruptedException lands in
                    // the catch below; the next pass then sees isCancelled() and returns. Any
                    // other exception is only printed, so cancellation is the only way out of the
                    // loop.
                    Thread.sleep(100);
                    double minScale = chartRenderer.s0();
                    double maxScale= chartRenderer.u0();

                    // elapsedTicks is a field, so it keeps growing across a pause and resume of
                    // the fragment and never starts over when a new task is created.
                    elapsedTicks += .1;

                    if (isCancelled()) {
                        return ("COMPLETE!");
                    }
                    // The window is adjusted only when at least one of the two renderer values is
                    // not ±Double.MAX_VALUE.
                    if (!(minScale == Double.MAX_VALUE || minScale == -Double.MAX_VALUE)
                            || !(maxScale  == Double.MAX_VALUE || maxScale  == -Double.MAX_VALUE)) {
                        double actualLength = dataset.d(0).l();
                        // startWindow is the series value minus the distance between the two
                        // renderer values; for example 30 with values 5 and 15 gives 30 - 10 = 20.
                        double startWindow = actualLength - Math.abs(minScale - maxScale);

                        if (buttonState==1){//to NOT scroll automatically,
                            chartRenderer.l1(true,true);
                        }
                        else
                        {
                            chartRenderer.l1(false,true);

                            //to follow ySeries, end of the data

                            chartRenderer.o1(actualLength);
                            chartRenderer.q1(startWindow);
                        }
                    }
                    // Hands the tick to onProgressUpdate on the UI thread, which is where points
                    // are added.
                    publishProgress(i);
                    i++;
                }

                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer... progress)// It is also safe to use UI thread here.
        {
            super.onProgressUpdate(progress);

            // No point is added while paused.
            if (buttonState != 1) {
                if (movingAverageEnabled){
                    // Example: once gY values 1.0, 1.2, 0.8 and 1.0 fill the four slots, the point
                    // plotted is 4.0 / 4 = 1.0. Until slot 3 has been written, and whenever it
                    // holds exactly 0, no point is added.
                    movingWindow[windowIndex] = gY;
                    windowIndex++;
                    if (windowIndex == 4) windowIndex = 0;
                    if (movingWindow[3]!=0) ySeries.a(elapsedTicks - pausedOffset , (movingWindow[0]+movingWindow[1]+movingWindow[2]+movingWindow[3])/4);
                }
                // Both remaining cases plot gY unchanged; with low-pass on, gY already holds the
                // filtered value from onSensorChanged.
                if (lowPassEnabled && !movingAverageEnabled) ySeries.a(elapsedTicks - pausedOffset , gY);
                if (!lowPassEnabled && !movingAverageEnabled) ySeries.a(elapsedTicks - pausedOffset , gY);
            }

            // 21 is subtracted from the series value, and the two values are passed on only while
            // the result is below 3; for example 10 gives -11 and is passed, while 30 gives 9 and
            // is not.
            double actualLength = dataset.d(0).l();
            double startWindow = actualLength - 21;
            if (startWindow < 3) {
                //to follow ySeries, end of the data 
                chartRenderer.q1(startWindow);
                chartRenderer.o1(actualLength);
            }

            // The chart is repainted only when it exists and the plot is not paused, so a paused
            // chart keeps its last frame.
            if (chartView != null) {
                if (buttonState != 1)

                    chartView.c();
            }
        }
    }
}
