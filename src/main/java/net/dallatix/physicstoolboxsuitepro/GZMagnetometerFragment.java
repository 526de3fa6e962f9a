/*
 * Shows live magnetic field readings as text, plots the Bz and total-field values on a scrolling
 * chart, and offers CSV recording, a pause control and a threshold tone. Each sensor event in
 * onSensorChanged computes offset-corrected components and the magnitude, and updates the text
 * views. While recording, it also adds row pieces to logBuffer, which is written through logWriter
 * every 100 samples and again on stop or destroy. A background Update task ticks every 100 ms and,
 * on the UI thread, passes the latest correctedZ and magnitude to the chart series, so the task
 * and the sensor callbacks share those fields, pauseToggle and the renderer. onCreateView must run
 * before onResume, since onResume needs the views, sensorManager, tonePlayer and series built
 * there; both read the axis preferences and, for most combinations, replace the content frame with
 * another fragment.
 */
package net.dallatix.physicstoolboxsuitepro;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * The class is its own SensorEventListener, so this same instance is what onResume registers and
 * what onPause, onDestroy and switchToMagnetometer unregister.
 */
public class GZMagnetometerFragment extends Fragment implements SensorEventListener {

    /**
     * Replaced on each onResume; switchToMagnetometer, onPause and onDetach call cancel on it
     * directly, so they need onResume to have run at least once.
     */
    protected Update updateTask;
    TextView zValueView;
    TextView yValueView;
    TextView xValueView;
    TextView totalValueView;
    /**
     * Sampling-rate choices read in loadPreferences and onResume; in onResume each flag that is
     * true leads to its own registerListener call.
     */
    private boolean uiMode;
    private boolean gameMode;
    private boolean normalMode;
    private boolean fastestMode;
    String elapsedText;
    String alertValue;
    /**
     * Set when the tone has been started during the current stretch at or above the threshold, so
     * that only one playback thread starts per crossing; it is cleared when the magnitude drops
     * below the threshold and in onPause.
     */
    boolean alertTriggered = false;
    private org.achartengine.model.XYSeries totalSeries;
    private org.achartengine.model.XYSeries zSeries;
    /**
     * Wall-clock start of the current recording in milliseconds; the elapsed-time column of each
     * CSV row is measured from it.
     */
    double startMillis;
    Sensor magneticSensor;
    InputMethodManager inputMethodManager;
    /**
     * Per-axis offsets loaded in onResume and subtracted from the raw readings; if the preference
     * key is absent, the previous value is kept because it is passed as the default.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * 0 while running and 1 while paused; the pause button counts it up to 2 and resets it to 0 in
     * the same click.
     */
    public int pauseToggle;
    /**
     * Latest total field from onSensorChanged, read on the UI thread by onProgressUpdate both to
     * plot it and to skip values at or below 0.2.
     */
    double magnitude;   
    private String magnitudeText;
    DecimalFormat threeDecimalFormat;
    /**
     * Decimal separator of the default locale, captured in onCreateView; loadPreferences uses it
     * to choose the CSV column separator.
     */
    private char decimalSeparator;
    /**
     * Chart time base, advanced by 0.1 on each 100 ms pass of Update instead of being read from a
     * clock, so it counts passes rather than exact time.
     */
    double elapsedSeconds;
    boolean localTimeMode;
    /**
     * CSV column separator. loadPreferences sets ";" when the locale writes decimals with a comma,
     * so that a value like 1,25 stays in one column, and "," when the locale uses a dot.
     */
    String separator;
    boolean alertEnabled = false;
    /**
     * Tone frequency passed to tonePlayer each time the magnitude is at or above alertThreshold.
     */
    int alertFrequency = 440;
    File externalDir;
    /**
     * Samples buffered since the last write to the file; when it reaches 100, the buffer is
     * appended to logWriter and both the counter and the buffer are reset.
     */
    private int sampleCount;
    /**
     * Opened by the start branch of the record button; closed on stop or in onDestroy, and set to
     * null when opening fails.
     */
    private BufferedWriter logWriter;
    double timeOffset;
    boolean gaussUnits;
    /**
     * Suggested log name built from the start time; after the dialog it holds the user's name, or
     * accelerometer_log if the rename failed.
     */
    private String fileName;
    private XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    private GraphicalView chartView;
    DecimalFormat twoDecimalFormat;
    /**
     * pauseStart and pauseEnd hold SystemClock.uptimeMillis stamps, while pausedSeconds and
     * totalPausedMillis hold whole seconds after division by 1000; the chart subtracts
     * totalPausedMillis from elapsedSeconds.
     */
    long pauseStart;
    long pauseEnd;
    long pausedSeconds;
    long totalPausedMillis;
    private SensorManager sensorManager;
    /**
     * Offset-corrected components written on each sensor event; correctedZ is also read by
     * onProgressUpdate to plot the Z series.
     */
    private float correctedX;
    private float correctedY;
    private float correctedZ;
    /**
     * Pieces of CSV rows, five strings per sample with the last one ending in a newline; they are
     * joined in order when written, so each group of five forms one row.
     */
    ArrayList<String> logBuffer;
    /**
     * Orientation lock read from the orientation preference in onCreateView.
     */
    int orientationSetting;
    /**
     * 0 while idle and 1 while recording; the record button raises it to 2 only long enough for
     * the stop branch, which sets it back to 0.
     */
    int recordingState;
    float sampleValue;
    /**
     * Magnitude at or above which the tone plays; it starts at 200 and is replaced from the alert
     * preference in onResume.
     */
    float alertThreshold;


    double lastElapsed = 0;
    /**
     * Created in onCreateView and released in onPause; onSensorChanged and the playback thread
     * both drive it.
     */
    private AlertTone tonePlayer;
    /**
     * primaryRenderer and secondaryRenderer get their colours in onCreateView and their line
     * widths in onResume, and they are passed to chartRenderer in the same order that zSeries and
     * totalSeries are passed to chartDataset.
     */
    XYSeriesRenderer primaryRenderer = new XYSeriesRenderer();
    public XYSeriesRenderer secondaryRenderer = new XYSeriesRenderer();

    /**
     * Sets starting values before any view exists; separator stays "," until loadPreferences
     * chooses one from the locale, and the pause counters start at zero so the first pause adds to
     * an empty total.
     */
    public GZMagnetometerFragment() {
        
        threeDecimalFormat = new DecimalFormat("0.000");
        // Root for the recording folder; every CSV path is built as this directory followed by
        // /PhysicsToolboxSuitePro/.
        externalDir = Environment.getExternalStorageDirectory();
        sampleCount = 0;
        fileName = "";
        pauseStart = 0;
        pauseEnd = 0;
        pausedSeconds = 0;
        totalPausedMillis = 0;
        alertThreshold = 200;
        twoDecimalFormat = new DecimalFormat("0.00");
        float xValue = sampleValue;
        twoDecimalFormat.format(xValue);
        correctedX = 0;
        correctedY = 0;
        correctedZ = 0;
        
        // Starts empty so onSensorChanged can add rows as soon as recording begins.
        logBuffer = new ArrayList<String>();
        pauseToggle = 0;
        orientationSetting = 0;
        recordingState = 0;
        magnitude = 0.0;
        separator=",";
        new SimpleDateFormat("HH:mm:ss.SSS");
    }

    /**
     * Builds the views, reads preferences, wires the record, pause and restart buttons, and
     * prepares the chart renderer and series; the chart view itself is created later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_magnetometer, container, false);

        BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // Picks a replacement fragment for the tapped item; the graph item leaves fragment null,
        // so tapping it starts no transaction.
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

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


                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.content_frame, fragment);
                            ft.commit();

                        }
                        // Returning false tells the bottom bar not to show the tapped item as
                        // selected.
                        return false;
                    }
                });

        tonePlayer = new AlertTone();
        // Volume is set once here; frequency is set on each reading that crosses the threshold.
        tonePlayer.setVolume(100);

        /* Find the TextView fields */
        xValueView = (TextView) rootView.findViewById(R.id.x_values);
        yValueView = (TextView) rootView.findViewById(R.id.y_values);
        zValueView = (TextView) rootView.findViewById(R.id.z_values);
        totalValueView = (TextView) rootView.findViewById(R.id.valueg);
        // sensorManager is kept for registering in onResume and unregistering in onPause,
        // onDestroy and switchToMagnetometer.
        sensorManager = (SensorManager) getActivity()
                .getSystemService(Context.SENSOR_SERVICE);
        // Only the total readout is coloured cyan; the component views keep the layout's colour.
        totalValueView.setTextColor(Color.CYAN);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Each axis flag defaults to true, so with no stored preferences the first branch below
        // runs.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localTimeMode = prefs.getBoolean("checkboxPrefLocal", false);
        boolean mTotal = prefs.getBoolean("axisMT", true);
        boolean mXaxis = prefs.getBoolean("axisMX", true);
        boolean mYaxis = prefs.getBoolean("axisMY", true);
        boolean mZaxis = prefs.getBoolean("axisMZ", true);
     
        // Every branch tests all four flags, so at most one of these transactions is committed. Of
        // the sixteen combinations, fourteen replace the content frame; only total with Z alone
        // and all four off fall through and keep this fragment.
        if (mTotal && mXaxis && mYaxis && mZaxis) {
            
            MagnetometerFragment fragment = new MagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (mTotal && mXaxis && mYaxis && !mZaxis) {
            
            GXYMagnetometerFragment fragment = new GXYMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (mTotal && mXaxis && !mYaxis && mZaxis) {
            
            GXZMagnetometerFragment fragment = new GXZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (mTotal && !mXaxis && mYaxis && mZaxis) {
            
            GYZMagnetometerFragment fragment = new GYZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }

        if (mTotal && mXaxis && !mYaxis && !mZaxis) {
            
            GXMagnetometerFragment fragment = new GXMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
   

        if (!mTotal && mXaxis && !mYaxis && !mZaxis) {
            
            XMagnetometerFragment fragment = new XMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (!mTotal && !mXaxis && mYaxis && !mZaxis) {
            
            YMagnetometerFragment fragment = new YMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }


        if (!mTotal && !mXaxis && !mYaxis && mZaxis) {
            
            ZMagnetometerFragment fragment = new ZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (!mTotal && mXaxis && mYaxis && mZaxis) {
            
            XYZMagnetometerFragment fragment = new XYZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (!mTotal && mXaxis && mYaxis && !mZaxis) {
            
            XYMagnetometerFragment fragment = new XYMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }

        if (!mTotal && mXaxis && !mYaxis && mZaxis) {
            
            XZMagnetometerFragment fragment = new XZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }

        if (!mTotal && !mXaxis && mYaxis && mZaxis) {
            
            YZMagnetometerFragment fragment = new YZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
     
        if (mTotal && !mXaxis && mYaxis && !mZaxis) {
            
            GYMagnetometerFragment fragment = new GYMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }

        if (mTotal && !mXaxis && !mYaxis && !mZaxis) {
            
            GMagnetometerFragment fragment = new GMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
     
        magneticSensor.getMaximumRange();
        chartRenderer.W(true);

        // The button fields are final locals because the anonymous listeners below capture them.
        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        ImageButton switchView = (ImageButton) rootView.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();
        /* Check the phone's orientation locking */
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // A stored value of 1 locks landscape; any other value, including the default 0, locks
        // portrait.
        orientationSetting = settings.getInt("orientation", orientationSetting);
        if (orientationSetting == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (orientationSetting != 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        /* Read the locale's decimal separator */
        Locale.getDefault();
        // A DecimalFormatSymbols created with no argument uses the default locale, the same locale
        // DecimalFormat uses for the readings, so the separator matches the numbers that will be
        // written.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

        /* Floating Action Button */
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });


        // Each click is one step of a start/stop cycle. With permission granted, the click raises
        // recordingState, so the first click starts recording and the next one stops it. Without
        // permission, recordingState stays 0 and the click only refreshes preferences.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From API level M on, a dialog is shown when the permission is missing. The
                // system request it starts finishes asynchronously, so the check just below still
                // sees the old result and another click is needed after the user grants it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                int permissionCheck = getContext().checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE);
                // 0 is PackageManager.PERMISSION_GRANTED; mkdir creates the folder only if the
                // parent exists and returns false otherwise.
                if (permissionCheck == 0) {
                    File folder = new File(Environment.getExternalStorageDirectory() +
                            "/PhysicsToolboxSuitePro/");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    recordingState++;
                }

                // Refreshes the separator before the header is written, so the header and the rows
                // use the same separator.
                loadPreferences();
                // The same fixed path is opened at start and renamed at stop; it is captured as
                // final for the dialog listener.
                final File file = new File(externalDir
                        + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                /* Start recording data to file */
                if (recordingState == 1) {
                    // The default name is the start time with date and time separated by a space;
                    // the whitespace is then stripped, so the suggested name has no spaces.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String customFileName = sdf.format(c.getTime());
                    fileName = customFileName;
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(),
                            getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    startMillis = System.currentTimeMillis();

                    try {
                        // FileWriter without append mode truncates any earlier
                        // accelerometer_log.csv, so each recording starts fresh with one header
                        // row of five columns matching the five pieces buffered per sample.
                        logWriter = new BufferedWriter(new FileWriter(externalDir
                                + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + separator + "Bx" + separator + "By" + separator + "Bz" + separator + "BT" + "\n");
                    } catch (IOException e) {
                        // Resetting to 0 and returning leaves the icon unchanged and lets the next
                        // click try to start again.
                        Log.e("One", "Could not write file " + e.getMessage());
                        logWriter = null;
                        recordingState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                /* Stop recording data to file */
                if (recordingState == 2) {
                    Snackbar.make(getView(),
                            R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    try {
                        String pendingRows = "";
                        // Joins the buffered pieces in order; because each sample's last piece
                        // ends in a newline, the result is whole rows.
                        for (Iterator<String> iter = logBuffer.iterator(); iter.hasNext(); ) {
                            pendingRows += iter.next();
                        }
                        logWriter.append(pendingRows);
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // After a failed write the writer is still closed so the file handle is
                        // not left open.
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // Ask for the file name
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.file_name));

                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    // Puts the timestamp name into the empty EditText as the suggested default.
                    String time = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(time);

                    alertDialogBuilder.setView(input);

                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // get user input and set it to result
                            fileName = input.getText().toString();
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            File renamedFile = new File(externalDir +
                                    "/PhysicsToolboxSuitePro/"
                                    + fileName + ".csv");
                            // If renameTo returns false, the unrenamed log is shared instead and
                            // accelerometer_log becomes the name shown in the subject and
                            // Snackbar.
                            boolean success = file.renameTo(renamedFile);
                            if (!success) {
                                // File was not successfully renamed
                                System.out.println("File was not successfully renamed");
                                renamedFile = file;
                                fileName = "accelerometer_log";
                            }
                            // A FileProvider content URI together with
                            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the file
                            // without its own storage permission.
                            Uri fileLocation = FileProvider.getUriForFile(getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider", renamedFile);

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileLocation);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_using)));
                            // An action listener with an empty body gives the indefinite Snackbar
                            // a dismiss button; tapping a Snackbar action also closes it.
                            View.OnClickListener onClickListener = new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                }
                            };

                            Snackbar.make(getView(),
                                    getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), onClickListener).show();

                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow((input).getWindowToken(), 0);
                        }
                    });

                    alertDialogBuilder.show();
                    input.requestFocus();

                    // The keyboard is forced open so the name can be edited as soon as the dialog
                    // shows.
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // These resets run right after show returns, before the user answers the
                    // dialog, so the record button is ready for a new recording while the dialog
                    // is still open.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    logBuffer.clear();
                    // Stopping while paused also ends the pause. For example, with pauseStart 2000
                    // ms before now and a total of 3, the total grows by (2000 + 3) / 1000 = 2, to
                    // 5, using long division.
                    if (pauseToggle == 1) {
                        totalPausedMillis += (SystemClock.uptimeMillis() - pauseStart + totalPausedMillis) / 1000;
                    }
                    pauseToggle = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });

        /* OnClickListener for pause button */
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts clicks: 1 pauses, 2 resumes and is immediately reset to 0, so the count
                // never stays above 1.
                pauseToggle++;
                if (pauseToggle == 1) {

                    pauseButton.setImageResource(R.drawable.play);

                    // update the pause start value
                    pauseStart = SystemClock.uptimeMillis();

                    // The Snackbar appears only while recording, because pausing is what stops
                    // rows from being buffered.
                    if (recordingState == 1) {
                        Snackbar.make(getView(),
                                R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseToggle == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseToggle = 0;

                    // update the pause end value
                    pauseEnd = SystemClock.uptimeMillis();

                    // paused time plus the previous total, divided by 1000
                    pausedSeconds = (pauseEnd - pauseStart) + totalPausedMillis;
                    pausedSeconds = pausedSeconds / 1000;
                    // update the pause start and end values to zero
                    pauseStart = 0;
                    pauseEnd = 0;
                    // add paused seconds to the total
                    totalPausedMillis = pausedSeconds + totalPausedMillis;

                    if (recordingState == 1) {
                        Snackbar.make(getView(),
                                R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        /* OnClickListener for the restart button */
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToMagnetometer();
            }
        });

        // Chooses the values passed to chartRenderer by screen density. A density that matches no
        // case, such as 600, falls to default, which first uses the general values and then, for
        // densities strictly between 480 and 640, the same values as 560 and XXXHIGH.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14f);
                chartRenderer.U(14f);
                chartRenderer.Y(14f);
                chartRenderer.Z(14f);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14f);
                chartRenderer.U(14f);
                chartRenderer.Y(14f);
                chartRenderer.Z(14f);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21f);
                chartRenderer.U(21f);
                chartRenderer.Y(21f);
                chartRenderer.Z(21f);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(30f);
                chartRenderer.U(30f);
                chartRenderer.Y(30f);
                chartRenderer.Z(30f);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 35, 40, 0});
                chartRenderer.j1(33f);
                chartRenderer.U(33f);
                chartRenderer.Y(33f);
                chartRenderer.Z(33f);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55f);
                chartRenderer.U(55f);
                chartRenderer.Y(55f);
                chartRenderer.Z(55f);
                break;
            case DisplayMetrics.DENSITY_400:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(30f);
                chartRenderer.U(30f);
                chartRenderer.Y(30f);
                chartRenderer.Z(30f);
                break;
            case DisplayMetrics.DENSITY_560:
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55f);
                chartRenderer.U(55f);
                chartRenderer.Y(55f);
                chartRenderer.Z(55f);
                break;
            case DisplayMetrics.DENSITY_TV:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(30f);
                chartRenderer.U(30f);
                chartRenderer.Y(30f);
                chartRenderer.Z(30f);
                break;
            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(30f);
                chartRenderer.U(30f);
                chartRenderer.Y(30f);
                chartRenderer.Z(30f);
                
                if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
                    
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                }
                if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
                    chartRenderer.j1(55f);
                    chartRenderer.U(55f);
                    chartRenderer.Y(55f);
                    chartRenderer.Z(55f);
                }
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
        /* End Chart styling */

        final String title = getString(R.string.title_activity_accelerometer) + (chartDataset.e() + 1);
        new org.achartengine.model.XYSeries(title);
        
        // primaryRenderer is light blue and secondaryRenderer white; they are paired by position
        // with zSeries and totalSeries passed below.
        primaryRenderer.f(Color.rgb(79, 195, 247));
        secondaryRenderer.f(Color.WHITE);
        chartRenderer.a(primaryRenderer);
        chartRenderer.a(secondaryRenderer);

        new org.achartengine.model.XYSeries("Bx");
        new org.achartengine.model.XYSeries("By");
        zSeries = new org.achartengine.model.XYSeries("Bz");
        totalSeries = new org.achartengine.model.XYSeries("Btotal");

        // zSeries goes in first and totalSeries second; Update and onProgressUpdate read index 0
        // of the dataset to get the latest X value.
        chartDataset.b(zSeries);
        chartDataset.b(totalSeries);

        new XYSeriesRenderer();
        return rootView;
    }

    /**
     * Derives the CSV separator from the locale's decimal separator and rereads the time and
     * sampling preferences; any separator character other than comma or dot leaves the previous
     * value in place.
     */
    private void loadPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        localTimeMode = sharedPrefs.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPrefs.getBoolean("fastest", false);
        gameMode = sharedPrefs.getBoolean("game", false);
        uiMode = sharedPrefs.getBoolean("ui", false);
        normalMode = sharedPrefs.getBoolean("normal", false);
    }

    /**
     * Stops the updates and the sensor, then shows the MagnetometerFragment.
     */
    private void switchToMagnetometer() {
        // cancel(true) interrupts the task's sleep so it can return; unregistering here stops
        // sensor callbacks from reaching this fragment once it has been replaced.
        updateTask.cancel(true);
        sensorManager.unregisterListener(GZMagnetometerFragment.this);
        Fragment fragment = new MagnetometerFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the chart loop when the fragment leaves its activity, because the task would
        // otherwise keep looping.
        updateTask.cancel(true);
    }

    @Override
    public void onPause() {
        // The task is cancelled here and a new one is started by onResume. The tone is released
        // and alertTriggered is cleared so that a later crossing starts playback again.
        updateTask.cancel(true);
        tonePlayer.release();
        alertTriggered = false;
        // While recording, the listener stays registered so rows keep being buffered after the
        // fragment is paused; otherwise sensor callbacks stop until onResume registers again.
        if (recordingState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        // Writes out rows buffered since the last 100-sample write, so a recording still running
        // at destroy keeps its tail; the rename-and-share dialog of a normal stop does not run on
        // this path.
        if (recordingState == 1 && logWriter != null) {
            try {
                for (String row : logBuffer) {
                    logWriter.append(row);
                }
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
    public void onResume() {
        super.onResume();
        // A task still running from an earlier resume is cancelled first, so only one loop drives
        // the chart at a time.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localTimeMode = sharedPrefs.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPrefs.getBoolean("fastest", false);
        gameMode = sharedPrefs.getBoolean("game", false);
        uiMode = sharedPrefs.getBoolean("ui", false);
        normalMode = sharedPrefs.getBoolean("normal", false);
        // Falls back to the current value when the key is missing. A null or empty value disables
        // the alert; any other text must parse as a float, or parseFloat throws.
        alertValue = sharedPrefs.getString("alertValueMagnetometer", alertValue);
        gaussUnits = sharedPrefs.getBoolean("gauss", false);
        // The axis label is reset to the default unit first, so turning the gauss preference off
        // takes effect on the next resume.
        chartRenderer.A1(getString(R.string.magnetic_field));
        if (gaussUnits) {
            chartRenderer.A1(getString(R.string.magnetic_gauss));
        }

        /* Set the alert if a user requests one */
        if (!(alertValue == null || alertValue.isEmpty())) {
            alertEnabled = true;
            alertThreshold = Float.parseFloat(alertValue);
        } else {
            alertEnabled = false;
        }

        boolean mTotal = sharedPrefs.getBoolean("axisMT", true);
        boolean mXaxis = sharedPrefs.getBoolean("axisMX", true);
        boolean mYaxis = sharedPrefs.getBoolean("axisMY", true);
        boolean mZaxis = sharedPrefs.getBoolean("axisMZ", true);
        // The line width starts at 3, and each true flag overrides it in the order small, medium,
        // large; with small and large both set, the width ends at 5.
        boolean sLine = sharedPrefs.getBoolean("linesmall", false);
        boolean mLine = sharedPrefs.getBoolean("linemedium", false);
        boolean lLine = sharedPrefs.getBoolean("linelarge", false);
        offsetX = sharedPrefs.getFloat("offsetxmagnetometer", offsetX);
        offsetY = sharedPrefs.getFloat("offsetymagnetometer", offsetY);
        offsetZ = sharedPrefs.getFloat("offsetzmagnetometer", offsetZ);

        /* Set the app to stay awake if a user requests it */
        if (sharedPrefs.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        /* Set the width for the chart line */
        primaryRenderer.u(3);
        secondaryRenderer.u(3);
        if (sLine) {
            primaryRenderer.u(1);
            secondaryRenderer.u(1);
        }
        if (mLine) {
            primaryRenderer.u(3);
            secondaryRenderer.u(3);
        }
        if (lLine) {
            primaryRenderer.u(5);
            secondaryRenderer.u(5);
        }

        // The same fourteen-way choice as in onCreateView, repeated so that axis changes made
        // elsewhere take effect when the fragment resumes.
        if (mTotal && mXaxis && mYaxis && mZaxis) {
            
            MagnetometerFragment fragment = new MagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (mTotal && mXaxis && mYaxis && !mZaxis) {
           
            GXYMagnetometerFragment fragment = new GXYMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (mTotal && mXaxis && !mYaxis && mZaxis) {
            
            GXZMagnetometerFragment fragment = new GXZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (mTotal && !mXaxis && mYaxis && mZaxis) {
            
            GYZMagnetometerFragment fragment = new GYZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }

        if (mTotal && mXaxis && !mYaxis && !mZaxis) {
            
            GXMagnetometerFragment fragment = new GXMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }

        if (!mTotal && mXaxis && !mYaxis && !mZaxis) {
         
            XMagnetometerFragment fragment = new XMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (!mTotal && !mXaxis && mYaxis && !mZaxis) {
           
            YMagnetometerFragment fragment = new YMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }


        if (!mTotal && !mXaxis && !mYaxis && mZaxis) {
           
            ZMagnetometerFragment fragment = new ZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (!mTotal && mXaxis && mYaxis && mZaxis) {
      
            XYZMagnetometerFragment fragment = new XYZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        if (!mTotal && mXaxis && mYaxis && !mZaxis) {
        
            XYMagnetometerFragment fragment = new XYMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }

        if (!mTotal && mXaxis && !mYaxis && mZaxis) {
            
            XZMagnetometerFragment fragment = new XZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }

        if (!mTotal && !mXaxis && mYaxis && mZaxis) {
           
            YZMagnetometerFragment fragment = new YZMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }


        if (mTotal && !mXaxis && mYaxis && !mZaxis) {
           
            GYMagnetometerFragment fragment = new GYMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }

        if (mTotal && !mXaxis && !mYaxis && !mZaxis) {
            
            GMagnetometerFragment fragment = new GMagnetometerFragment();
            FragmentTransaction xValues = getFragmentManager().beginTransaction();
            xValues.replace(R.id.content_frame, fragment);
            xValues.commit();
        }
        /* Add the chart */
        if (chartView == null) {

            final LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), chartDataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    boolean result = false;
                    // The long press is consumed only when getCurrentSeriesAndPoint returns a
                    // non-null value; otherwise it passes on.
                    if ((chartView.getCurrentSeriesAndPoint() != null)) {
                        result = true;
                    }
                    return result;
                }
            });
            /* Make sure we can zoom in and out */
            chartView.addZoomListener(new ZoomListener() {

                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                public void zoomReset() {
                }
            }, true, true);
            /* Add a pan listener */
            chartView.a(new PanListener() {

                public void panApplied() {
                }
            });
            layout.addView(chartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /* Set sampling rate for sensor from the preferences */
        if (fastestMode || normalMode || uiMode || gameMode) {
            if (fastestMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(
                        Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(
                        Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(
                        Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(
                        Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            sensorManager.registerListener(this, sensorManager
                            .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Handles when the accuracy of a sensor has changed.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Handles when a the sensor senses a change
     * sensorEvent = object used to pass the sensor data to a specified EventListener
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // values[0..2] are the device-axis field components as delivered by the magnetic field
        // sensor, before any offset.
        correctedX = sensorEvent.values[0];
        correctedY = sensorEvent.values[1];
        correctedZ = sensorEvent.values[2];

        /* Apply the B field offsets */
        if (offsetX > 0) {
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

        // For example, corrected components 3, 4 and 0 give a magnitude of 5, shown as "5.00" with
        // the two-decimal format.
        double dMagnitude = Math.sqrt(correctedX * correctedX + correctedY * correctedY + correctedZ * correctedZ);
        magnitude = dMagnitude;
        magnitudeText = twoDecimalFormat.format(dMagnitude);

        totalValueView.setText(" = " + magnitudeText);

        /* Check if the user wants to be alerted */
        if (alertEnabled) {
            if (magnitude >= alertThreshold) {
                tonePlayer.setFrequency(alertFrequency);
                if (!alertTriggered) {
                    tonePlayer.play();
                    // The buffer writes run on their own thread so the sensor callback returns at
                    // once; the loop ends when isPlaying reports false.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (tonePlayer.isPlaying()) {
                                tonePlayer.writeBuffer();
                            }
                        }
                    });
                    thread.start();
                    alertTriggered = true;
                }
            } else {
                alertTriggered = false;
                tonePlayer.pause();
            }
        }

        // The components are formatted once and used for both the CSV row and the text views, so
        // the file matches what is on screen.
        String xValue = twoDecimalFormat.format(correctedX);
        String yValue = twoDecimalFormat.format(correctedY);
        String zValue = twoDecimalFormat.format(correctedZ);
        // Rows are buffered only while recording and not paused; the elapsed column is not shifted
        // by paused time, so a pause leaves a gap in the timestamps.
        if (recordingState == 1) {
            if (pauseToggle == 0) {
                if (timeOffset >= 0 && !localTimeMode) {
                    // Seconds since start with three decimals; a reading 1500 ms after start is
                    // written as 1.500.
                    lastElapsed = ((System.currentTimeMillis() - startMillis) / 1000d);
                    elapsedText = threeDecimalFormat.format(lastElapsed);
                    logBuffer.add(elapsedText + separator);
                    logBuffer.add(xValue + separator);
                    logBuffer.add(yValue + separator);
                    logBuffer.add(zValue + separator);
                    logBuffer.add(magnitudeText + "\n");
                    sampleCount++;
                }
                // Local-time mode replaces the elapsed column with the time of day to the
                // millisecond, leaving the other four columns the same.
                if (timeOffset >= 0 && localTimeMode) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
                    Date date = new Date();
                    final String dateTime = dateFormat.format(date);
                    logBuffer.add(dateTime + separator);
                    logBuffer.add(xValue + separator);
                    logBuffer.add(yValue + separator);
                    logBuffer.add(zValue + separator);
                    logBuffer.add(magnitudeText + "\n");
                    sampleCount++;
                }
            }
        }

        /* Output to file if sample count reaches 100 */
        if (sampleCount == 100) {
            String strTemp = "";

            // Output the values from the buffer to the log file
            for (Iterator<String> iter = logBuffer.iterator(); iter.hasNext(); ) {
                strTemp += iter.next();
            }
            try {
                logWriter.append(strTemp);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // clear the samples count and data buffer
            sampleCount = 0;
            logBuffer.clear();
        }

        // The component views are updated on every event, whether or not recording is on.
        xValueView.setText("Bx: " + xValue + " ");
        yValueView.setText("By: " + yValue + " ");
        zValueView.setText("Bz: " + zValue + "       ");
    }

    /**
     * Shows an explanation dialog only when the write permission is missing; pressing OK asks the
     * system for it with request code 1.
     */
    public void requestStoragePermission() {
        int permissionCheck = getContext().checkCallingOrSelfPermission(WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != 0) {
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            alertDialogBuilder.setTitle(getString(R.string.permission_required));
            alertDialogBuilder.setMessage(R.string.write_file_permission);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Display the Android OS permission dialog
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });
            alertDialogBuilder.show();
        }
    }


    /**
     * Loops off the UI thread and hands each tick to onProgressUpdate on the UI thread through
     * publishProgress; it returns only once it has been cancelled.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {

            // The tick count passed to publishProgress; onProgressUpdate does not use its value.
            int i = 0;
            while (true) {
                try {
                    while (true) {
                        // cancel(true) interrupts this sleep; the InterruptedException reaches the
                        // outer catch, the loop starts again, and after the next sleep the
                        // isCancelled check returns.
                        Thread.sleep(100); // one pass - desired user update interval
                        double xMin = chartRenderer.s0();
                        double xMax = chartRenderer.u0();
                        elapsedSeconds = elapsedSeconds + 0.1;

                        if (isCancelled()) {
                            return "COMPLETE!";
                        }
                        // By Java precedence this reads (xMin set) || (xMax set), where "set"
                        // means neither +MAX_VALUE nor -MAX_VALUE.
                        if (xMin != Double.MAX_VALUE && xMin != -Double.MAX_VALUE || (xMax != Double.MAX_VALUE && xMax != -Double.MAX_VALUE)) {

                            chartRenderer.G0();
                            org.achartengine.model.XYSeries chartLine = chartDataset.d(0);
                            double latestX = chartLine.l();
                            // Keeps the current visible width while ending at the newest X: with
                            // xMin 10, xMax 31 and a latest X of 40, newXMin is 40 - 21 = 19.
                            double newXMin = latestX - Math.abs(xMin - xMax);
                            if (pauseToggle == 1) {
                                chartRenderer.l1(true, true);
                            } else {
                                chartRenderer.l1(false, true);
                                chartRenderer.o1(latestX);
                                chartRenderer.q1(newXMin);
                            }
                        }
                        // Periodically update the main activity
                        publishProgress(i);
                        ++i;
                    }
                } catch (Exception e) {
                    e.printStackTrace(); /* Keep the loop running */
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
            // Values are passed to the series only when not paused and when the magnitude is above
            // 0.2, which also skips the starting 0.0 before the first sensor event. X is
            // elapsedSeconds minus the paused total; for example, 12.0 with 5 paused seconds gives
            // 7.0.
            if (pauseToggle != 1 && magnitude > 0.2) {
                zSeries.a(elapsedSeconds - totalPausedMillis, correctedZ);
                totalSeries.a(elapsedSeconds - totalPausedMillis, magnitude);
            }

            org.achartengine.model.XYSeries chartLine = chartDataset.d(0);
            double latestX = chartLine.l();
            // newXMin is below 3 only while latestX is under 24. With latestX 10, newXMin is -11
            // and the values are passed to the renderer; with latestX 30 it is 9 and nothing
            // changes here.
            double newXMin = latestX - 21;

            if (newXMin < 3) {
                chartRenderer.q1(newXMin);
                chartRenderer.o1(latestX);
            }
          
            // Skipped while paused, and before onResume has created chartView.
            if ((chartView != null) && (pauseToggle != 1)) {
                chartView.c();
            }
        }
    }
}
