/*
 * Shows the magnetometer's X component as a scrolling line chart beside live Bx, By, Bz and
 * total-field readings, and records time plus all four values to a CSV file on external storage.
 * onSensorChanged applies the saved offsets, updates the text views, drives an optional threshold
 * beep and appends rows to logBuffer, which is written to logWriter every 100 samples and when
 * recording stops. The Update task ticks every 100 ms, advancing graphTime and publishing progress
 * so the UI thread can add a chart point and move the visible window. The record button steps
 * recordingState from 0 to 1 (open file, write header) and then to 2 (flush, close, rename,
 * share), while the pause button toggles pauseState and accumulates pausedDuration, which is
 * subtracted from chart times. On creation and on every resume, the axis-choice preferences can
 * replace this fragment with another magnetometer view.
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
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class XMagnetometerFragment extends Fragment implements SensorEventListener{

    private SensorManager sensorManager;

    TextView yValuesView;
    TextView xValuesView;
    TextView zValuesView;
    TextView gValueView;

    Sensor magneticSensor;


    private GraphicalView chartView;

    /**
     * Sampling-rate choices read from preferences. onResume registers the sensor once for each
     * flag that is set, or at the fastest rate when none is set.
     */
    private boolean fastMode;
    private boolean gameMode;
    private boolean uiMode;
    private boolean normalMode;

    /**
     * Recreated on every resume. onPause, onDetach and returnToMagnetometer cancel it, which ends
     * its loop at the next isCancelled check.
     */
    protected Update updateTask;

    /**
     * Set in onResume from whether the alert preference text is non-empty. While false, readings
     * never touch the beeper.
     */
    boolean alertEnabled = false;

    /**
     * Guards against starting playback and its writer thread again on every reading that stays
     * above the threshold. It is cleared once a reading falls below the threshold, or in onPause.
     */
    boolean beeping = false;

    /**
     * Chart x position in seconds. Update adds 0.1 on every tick, including while paused;
     * pausedDuration is subtracted when points are plotted.
     */
    double graphTime;

    /**
     * Used until onResume parses a non-empty alert preference.
     */
    float alertThreshold = 200.0f;


    private org.achartengine.model.XYSeries xSeries;

    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();


    /**
     * Opened when recording starts, appended every 100 samples, and closed either on stop or in
     * onDestroy.
     */
    private BufferedWriter logWriter;


    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    double timeOffset;

    float magnitude;

    InputMethodManager inputMethodManager;

    String alertValueText;

    private AlertTone beeper;



    /**
     * Column separator for the CSV. loadPreferences switches it to ";" when the locale's decimal
     * separator is a comma, so a row reads 1,250;3,40 instead of mixing the two meanings of ",".
     */
    String valueSeparator = ",";

    char decimalSeparator;

    /**
     * Latest total field. Besides being displayed and logged, it gates chart points:
     * onProgressUpdate plots only while this exceeds 0.2.
     */
    double fieldMagnitude = 0;

    DecimalFormat elapsedFormat = new DecimalFormat("0.000");

    private String magnitudeText;

    String elapsedText;

    double elapsedSeconds = 0;


    File externalDir = Environment.getExternalStorageDirectory();

    /**
     * Counts rows buffered since the last write. It only advances while recording and unpaused,
     * and it is reset to 0 after each 100-row write.
     */
    private int sampleCount = 0;

    /**
     * Holds the timestamp-based default name from start until the dialog's OK replaces it with the
     * typed name, or with the fallback name.
     */
    private String fileName = "";

    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

    boolean useLocalTime;
    DecimalFormat valueFormat = new DecimalFormat("0.00");

    /**
     * Holds SystemClock.uptimeMillis() taken when a pause begins. It is reset to 0 when the pause
     * ends.
     */
    long resumeTime = 0;
    long pauseTime = 0;
    long pausedSeconds = 0;
    /**
     * Total paused time in whole seconds. It is subtracted from graphTime so plotted times skip
     * the paused span.
     */
    long pausedDuration = 0;

    String gValueText = valueFormat.format(magnitude);

    /**
     * Latest offset-corrected readings. The sensor callback writes them and onProgressUpdate reads
     * valueX.
     */
    private float valueX = 0;
    private float valueY = 0;
    private float valueZ = 0;

    /**
     * Pending CSV text. Each recorded sample adds five strings, the last ending in a newline, so
     * 100 samples form 100 rows.
     */
    ArrayList<String> logBuffer = new ArrayList<String>();

    /**
     * 0 means running and 1 means paused. It reaches 2 only inside the pause click handler, which
     * immediately resets it to 0.
     */
    public int pauseState = 0;

    int screenOrientation = 0;

    /**
     * 0 is idle and 1 is recording. The value 2 exists only briefly inside the record click
     * handler, which sets it back to 0 after stopping.
     */
    int recordingState = 0;

    XYSeriesRenderer currentRenderer = new XYSeriesRenderer();

    /**
     * Wall-clock start of recording in milliseconds. Elapsed-time rows are measured from here.
     */
    double startMillis = 0;

    /**
     * Multiplied by 100 to give the Update tick in milliseconds. The fixed 0.1 s step added to
     * graphTime matches only while this is 1.
     */
    final int recordingPeriod=1;

    /**
     * Passed to beeper.setFrequency on each reading at or above alertThreshold.
     */
    int beepFrequency = 440;

    /**
     * Per-axis offsets loaded in onResume and subtracted from every raw reading.
     */
    float offsetX;
    float offsetY;
    float offsetZ;

    /**
     * Only switches the chart's axis title in onResume. Readings are not rescaled anywhere in this
     * class.
     */
    boolean gaussUnits;

    /**
     * Inflates the layout and wires navigation, the record, pause and restart buttons, the
     * renderer sizing and the single plotted series. The chart view itself is created later, in
     * onResume, because that code needs getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // We create the overall view with the following
        View rootView = inflater.inflate(R.layout.fragment_magnetometer, container, false);

        BottomNavigationView bottomView = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);

        bottomView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The graph item leaves fragment null, so choosing it changes nothing. Returning
                // false means the tapped item is not shown as selected.
                int id = item.getItemId();
                Fragment fragment = null;
                if(id==R.id.digital){
                    fragment = new DigitalMagnetometerFragment();
                }else if(id==R.id.graph){
                }else if(id==R.id.multichart){
                    fragment = new MagnetometerFragmentMultipleGXYZ();
                }
                if (fragment != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }

                return false;
            }
        });

        Locale currentLocale = Locale.getDefault();
        // The separator comes from the default locale and is used by loadPreferences to pick the
        // CSV column separator.
        final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        decimalSeparator = otherSymbols.getDecimalSeparator();

        beeper=new AlertTone();
        beeper.setVolume(100);

        xValuesView = (TextView) rootView.findViewById(R.id.x_values);
        yValuesView = (TextView) rootView.findViewById(R.id.y_values);
        zValuesView = (TextView) rootView.findViewById(R.id.z_values);
        gValueView  = (TextView) rootView.findViewById(R.id.valueg);

        // Sensor and preference lookups need the hosting activity, so the fragment must be
        // attached when this runs.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        gValueView.setTextColor(Color.CYAN);

        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The four axis flags default to true, so with no saved preferences the all-axes branch
        // below replaces this fragment.
        useLocalTime = prefs.getBoolean("checkboxPrefLocal",false);

        boolean MTA = prefs.getBoolean("axisMT",true);

        boolean MXA = prefs.getBoolean("axisMX",true);

        boolean MYA = prefs.getBoolean("axisMY",true);

        boolean MZA = prefs.getBoolean("axisMZ",true);

        // These fourteen branches cover every combination of the four flags except X alone and
        // none selected. Only in those two cases does no branch fire, and this fragment stays on
        // screen. The same table runs again in onResume.
        if(MTA&&MXA&&MYA&&MZA){
            MagnetometerFragment fragment = new MagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(MTA&&MXA&&MYA&&!MZA){
            GXYMagnetometerFragment fragment = new GXYMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(MTA&&MXA&&!MYA&&MZA){
            GXZMagnetometerFragment fragment = new GXZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(MTA&&!MXA&&MYA&&MZA){
            GYZMagnetometerFragment fragment = new GYZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(MTA&&MXA&&!MYA&&!MZA){
            GXMagnetometerFragment fragment = new GXMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!MTA&&!MXA&&MYA&&!MZA){
            YMagnetometerFragment fragment = new YMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(!MTA&&!MXA&&!MYA&&MZA){
            ZMagnetometerFragment fragment = new ZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(!MTA&&MXA&&MYA&&MZA){
            XYZMagnetometerFragment fragment = new XYZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(!MTA&&MXA&&MYA&&!MZA){
            XYMagnetometerFragment fragment = new XYMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(!MTA&&MXA&&!MYA&&MZA){
            XZMagnetometerFragment fragment = new XZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!MTA&&!MXA&&MYA&&MZA){
            YZMagnetometerFragment fragment = new YZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(MTA&&!MXA&&MYA&&!MZA){
            GYMagnetometerFragment fragment = new GYMagnetometerFragment();
            final FragmentTransaction transation = getFragmentManager().beginTransaction();
            transation.replace(R.id.content_frame,fragment);
            transation.commit();
        }

        if(MTA&&!MXA&&!MYA&&MZA){
            GZMagnetometerFragment fragment = new GZMagnetometerFragment();
            final FragmentTransaction transation = getFragmentManager().beginTransaction();
            transation.replace(R.id.content_frame,fragment);
            transation.commit();
        }

        if(MTA&&!MXA&&!MYA&&!MZA){
            GMagnetometerFragment fragment = new GMagnetometerFragment();
            final FragmentTransaction transation = getFragmentManager().beginTransaction();
            transation.replace(R.id.content_frame,fragment);
            transation.commit();
        }

        final float maximumRange = magneticSensor.getMaximumRange();

        renderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        final ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.imageButton);

        ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);

        final long timeNow = SystemClock.uptimeMillis();

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The saved value 1 requests landscape. Any other value, including the default 0, requests
        // portrait.
        screenOrientation = sharedPrefs.getInt("orientation",screenOrientation);

        //if variable is set to 1....
        if(screenOrientation==1){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //force an update of the fab FloatingActionButton layout
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab. requestLayout();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On Android 6 and later this may only show a rationale dialog. The permission
                // request it leads to completes later, so the check below still fails on a first
                // tap made without permission, and the tap does not start recording.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    requestWritePermission();
                }

                // recordingState advances only when the permission is already held. Without it, a
                // tap from idle leaves the state at 0, and neither branch below runs.
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(Environment.getExternalStorageDirectory() +
                            "/PhysicsToolboxSuitePro/");

                    if (!folder.exists()) {
                        boolean success = folder.mkdir();
                    }

                    recordingState++;
                }

                // Reloaded here so the header and rows use the separator that matches the current
                // locale.
                loadPreferences();

                // Fixed path that every recording is written to first. The dialog's OK later
                // renames it to the chosen name.
                File file = new File(externalDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordingState == 1) {
                    Calendar c = Calendar.getInstance();
                    String strDate = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(c.getTime());
                    fileName = strDate;
                    // The timestamp pattern contains one space between date and time, and this
                    // removes it so the default file name has no whitespace.
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // Base for the elapsed-time column, so the first row starts near 0.000.
                    startMillis = System.currentTimeMillis();
                    try {
                        logWriter =
                                new BufferedWriter(new FileWriter(externalDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        // The header lists five columns in the same order that onSensorChanged
                        // appends each row.
                        logWriter.write("time" + valueSeparator + "Bx" + valueSeparator + "By"+ valueSeparator +"Bz" + valueSeparator+ "BT" + '\n');
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Resetting to 0 means the next tap tries to start again instead of
                        // treating the tap as a stop.
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }

                // Stop: write any rows not yet flushed by the 100-sample batching, close the file,
                // then ask for a name to rename and share it.
                if (recordingState == 2) {

                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    try {

                        // Joins the buffered pieces into one string so the remaining rows go out
                        // in a single append.
                        String logString = "";

                        for (String s : logBuffer) {
                            logString += s;
                        }

                        logWriter.append(logString);

                        logWriter.flush();

                        logWriter.close();

                        logBuffer.clear();

                        recordingState = 0;

                    } catch (IOException e) {
                        // On a write failure the writer is still closed. The state is reset
                        // further down either way.
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle(getString(R.string.file_name));

                    // A fresh EditText is empty, so the prefilled text below is just the
                    // timestamp-based fileName.
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setTextColor(Color.WHITE);

                    text.setInputType(InputType.TYPE_CLASS_TEXT);

                    String logFileName = text.getText().toString();

                    logFileName = logFileName + fileName;

                    text.setText("");

                    text.append(logFileName);

                    alert.setView(text);


                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Whatever the user typed, including an empty string, becomes the new
                            // name and is saved under the "fileName" key.
                            fileName = text.getText().toString();

                            SharedPreferences.Editor editor = sharedPrefs.edit();

                            editor.putString("fileName", fileName);

                            // commit writes the preference synchronously before the rename and
                            // share run.
                            editor.commit();

                            File renamedFile = new File(externalDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                            // The rename target is the name typed by the user. If the rename
                            // fails, the share below uses the original file.
                            boolean success = file.renameTo(renamedFile);

                            if (!success) {
                                // File was not successfully renamed
                                System.out.println("File was not successfully renamed");
                                // On a failed rename the share and the message refer to the
                                // original log file and its base name.
                                renamedFile = file;
                                fileName = "accelerometer_log";
                            }

                            Uri fileUri = null;
                            // The authority string must match a FileProvider declared for this
                            // package, or getUriForFile throws.
                            fileUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", renamedFile);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            // Lets the receiving app read the content URI without holding storage
                            // permission itself.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            // Send the intent
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));


                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            };

                            Snackbar.make(getView(),
                                    getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), onClickListener).show();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

                        }
                    });

                    alert.show();

                    text.requestFocus();

                    //Show soft keyboard for EditText

                    inputMethodManager = (InputMethodManager)
                            getActivity().
                                    getSystemService(
                                            Context.INPUT_METHOD_SERVICE);

                    // Forces the keyboard up so the name field can be edited straight away. The
                    // dialog's OK handler hides it again.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    fab.setImageResource(R.drawable.ic_action_add);

                    // Returns to idle right away, while the dialog is still open, so the next tap
                    // starts a new recording.
                    recordingState = 0;

                    logBuffer.clear();

                    // If recording stops during a pause, the time paused so far is folded into
                    // pausedDuration before the pause state is cleared.
                    if (pauseState == 1) {
                        pausedDuration += (SystemClock.uptimeMillis() - resumeTime + pausedDuration) / 1000;
                    }
                    pauseState = 0;
                    imageButton.setImageResource(R.drawable.pause);

                }

            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap advances pauseState: 0 to 1 pauses, and 1 to 2 resumes and wraps back
                // to 0.
                pauseState++;

                if (pauseState == 1) {

                    imageButton.setImageResource(R.drawable.play);

                    // Pause start time. It is later compared against uptime when the pause ends.
                    resumeTime = SystemClock.uptimeMillis();

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }

                }

                if (pauseState == 2) {

                    imageButton.setImageResource(R.drawable.pause);

                    pauseState = 0;

                    pauseTime = SystemClock.uptimeMillis();

                    // Example with pausedDuration 0 and a pause of 4500 ms: pausedSeconds is (4500
                    // + 0) / 1000 = 4 by integer division, so pausedDuration becomes 4 and later
                    // points are plotted 4 s earlier.
                    pausedSeconds = (pauseTime - resumeTime) + pausedDuration;

                    pausedSeconds = pausedSeconds / 1000;

                    // Both timestamps are cleared so the next pause starts from fresh values.
                    resumeTime = 0;

                    pauseTime = 0;

                    pausedDuration = pausedDuration + pausedSeconds;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }

            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the ticker and sensor updates before swapping in MagnetometerFragment.
                returnToMagnetometer();
            }
        });

        int density = getResources().getDisplayMetrics().densityDpi;
        // Picks chart margin and size values by screen density bucket. Low and medium share the
        // same values.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14.0f);
                renderer.U(14.0f);
                renderer.Y(14.0f);
                renderer.Z(14.0f);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14.0f);
                renderer.U(14.0f);
                renderer.Y(14.0f);
                renderer.Z(14.0f);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(21.0f);
                renderer.U(21.0f);
                renderer.Y(21.0f);
                renderer.Z(21.0f);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                renderer.a0(new int[]{20, 30, 25, 0});
                renderer.j1(30.0f);
                renderer.U(30.0f);
                renderer.Y(30.0f);
                renderer.Z(30.0f);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                renderer.a0(new int[]{20, 35, 40, 0});
                renderer.j1(33.0f);
                renderer.U(33.0f);
                renderer.Y(33.0f);
                renderer.Z(33.0f);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                renderer.a0(new int[]{20, 65, 105, 0});
                renderer.j1(55.0f);
                renderer.U(55.0f);
                renderer.Y(55.0f);
                renderer.Z(55.0f);
                break;
            // Any density without its own case lands here. For example, 420 dpi keeps these sizes,
            // while 560 dpi also passes the range check below and gets the XXXHIGH values.
            default:
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(30.0f);
                renderer.U(30.0f);
                renderer.Y(30.0f);
                renderer.Z(30.0f);
                // densities between XXHIGH and XXXHIGH use the XXXHIGH sizes
                if (getResources().getDisplayMetrics().densityDpi > 480
                        && getResources().getDisplayMetrics().densityDpi < 640) {
                    renderer.a0(new int[]{20, 65, 105, 0});
                    renderer.j1(55.0f);
                    renderer.U(55.0f);
                    renderer.Y(55.0f);
                    renderer.Z(55.0f);
                }
                break;
        }

        renderer.X(true);
        renderer.T(getString(R.string.magnetometer));
        renderer.Q(true);
        renderer.S(Color.rgb(33,33,33));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.magnetic_field));




        renderer.c0(true);

        renderer.V(true);

        renderer.k1(Color.rgb(33,33,33));
        renderer.R(Color.WHITE);
        renderer.l1(true, true);
        renderer.C1(true, true);
        renderer.y1(Paint.Align.LEFT);

        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);

        // This first series is replaced two lines down by one titled "x", so only the "x" series
        // is passed to dataset.b.
        xSeries = new org.achartengine.model.XYSeries(seriesTitle);

        // Red line colour for the single series, set on the renderer that was attached to the
        // multi-renderer before the dataset receives the series.
        seriesRenderer.f(Color.rgb(211,47,47));

        renderer.a(seriesRenderer);

        xSeries = new org.achartengine.model.XYSeries("x");


        dataset.b(xSeries);

        currentRenderer = new XYSeriesRenderer();

        return rootView;


    }


    /**
     * Background ticker. doInBackground sleeps about 100 ms per step and adjusts the view window,
     * and onProgressUpdate, which runs on the UI thread, adds the plotted point and redraws.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {


        @Override
        protected String doInBackground(Context... params) {

            // Only passed to publishProgress. onProgressUpdate does not read it.
            int count = 0;

            // The loop has no exit other than the isCancelled check, so the task runs until it is
            // cancelled.
            while (true) {

                try {

                    // With recordingPeriod 1, this sleeps 100 ms per tick.
                    Thread.sleep(recordingPeriod*100);

                    double minX = renderer.s0();

                    double maxX = renderer.u0();

                    graphTime = graphTime + 0.1;//we are adding 0.1 because of the 100 ms update period

                    // we make sure we stop this if the asynctask is cancelled
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // The window is adjusted when either bound returned by s0 or u0 is not plus or
                    // minus Double.MAX_VALUE.
                    if (minX != Double.MAX_VALUE && minX != -Double.MAX_VALUE
                            || maxX != Double.MAX_VALUE && maxX != -Double.MAX_VALUE) {

                        renderer.G0();

                        double largestX = dataset.d(0).l();

                        // Keeps the current visible width while sliding it to the latest point.
                        // For example, with minX 10, maxX 31 and largestX 40, smallestX becomes
                        // 19, giving a 21 s wide window ending at 40.
                        double smallestX = largestX - Math.abs(minX - maxX);
                        //The largestX and smallestX set up the sliding window on the screen
                        if (pauseState == 1) {
                            // While paused the window is left where it is, so the user can inspect
                            // the chart without it moving.
                            renderer.l1(true, true);

                        } else {
                            renderer.l1(false, true);
                            renderer.o1(largestX);
                            renderer.q1(smallestX);
                        }

                    }

                    // Triggers onProgressUpdate on the UI thread, which is where the series and
                    // view are changed.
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
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // add the latest x value to the first series


            if (!(pauseState == 1)) {

                // Points are added only when the total field exceeds 0.2, so before the first
                // sensor reading, while fieldMagnitude is still 0, nothing is plotted.
                if (fieldMagnitude > 0.2 ) {

                    // Plotted time excludes whole seconds spent paused. For example, graphTime
                    // 30.0 with pausedDuration 4 plots at 26.0.
                    xSeries.a(graphTime - pausedDuration, valueX);

                }
            }


            double largestX = dataset.d(0).l();

            // Sets a fixed 21 s window only while smallestX is below 3, that is while largestX is
            // below 24. For example, largestX 10 gives -11 to 10, while largestX 30 gives 9 and is
            // skipped, leaving the window to doInBackground.
            double smallestX = largestX - 21;
            //The largestX and smallestX set up the sliding window
            if (smallestX < 3) {
                renderer.q1(smallestX);
                renderer.o1(largestX);
            }


            //it's very important that we redraw the chart
            // after adding the data!
            if (chartView != null) {
                // No redraw while paused, so the displayed chart stays frozen.
                if (pauseState == 1) {
                } else {
                    chartView.c();

                }
            }


        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {


    }

    /**
     * Runs for each magnetometer reading. It updates the display, checks the alert, and buffers a
     * CSV row when recording and not paused.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        valueX = event.values[0];
        valueY = event.values[1];
        valueZ = event.values[2];

        // Both branches of each line subtract the offset. With offset -5 and a reading of 30, the
        // second branch gives 30 + 5 = 35, which equals 30 - (-5).
        valueX = offsetX > 0 ? valueX - offsetX : valueX + Math.abs(offsetX);
        valueY = offsetY > 0 ? valueY - offsetY : valueY + Math.abs(offsetY);
        valueZ = offsetZ > 0 ? valueZ - offsetZ : valueZ + Math.abs(offsetZ);

        // Euclidean magnitude of the corrected components. For example, 3, 4 and 0 give 5.00.
        fieldMagnitude = Math.sqrt(valueX * valueX + valueY * valueY + valueZ * valueZ);

        magnitudeText = valueFormat.format(fieldMagnitude);

        gValueView.setText(" = " + magnitudeText);

        if (alertEnabled == true) {
            // A reading equal to the threshold already triggers the tone.
            if (fieldMagnitude >= alertThreshold) {
                beeper.setFrequency(beepFrequency);
                if (beeping == false) {
                    beeper.play();
                    // Keeps feeding audio on a separate thread for as long as the beeper reports
                    // playing, so the sensor callback is not blocked.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (beeper.isPlaying()) {
                                beeper.writeBuffer();
                            }
                        }
                    }).start();
                    beeping = true;
                }
            } else {
                // Clearing beeping lets the next reading above the threshold start playback again.
                beeping = false;
                beeper.pause();
            }
        }


        String xString = valueFormat.format(valueX);
        String yString = valueFormat.format(valueY);
        String zString = valueFormat.format(valueZ);


        // Elapsed-time rows: milliseconds since startMillis divided by 1000 and formatted to three
        // decimals. For example, 12345 ms is written as 12.345.
        if (recordingState == 1 && pauseState == 0 && timeOffset >= 0 && useLocalTime == false) {

            elapsedSeconds = (System.currentTimeMillis() - startMillis) / 1000.000;
            elapsedText = elapsedFormat.format(elapsedSeconds);
            logBuffer.add(elapsedText + valueSeparator);
            logBuffer.add(xString + valueSeparator);
            logBuffer.add(yString + valueSeparator);
            logBuffer.add(zString + valueSeparator);
            logBuffer.add(magnitudeText + '\n');


            sampleCount++;

        }

        // Clock-time rows use a local HH:mm:ss:SSS pattern with a colon before the milliseconds.
        // The dateFormat field, which uses a dot, is not used here.
        if (recordingState == 1 && pauseState == 0 && timeOffset >= 0 && useLocalTime == true) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
            String timeString = dateFormat.format(new Date());

            logBuffer.add(timeString + valueSeparator);
            logBuffer.add(xString + valueSeparator);
            logBuffer.add(yString + valueSeparator);
            logBuffer.add(zString + valueSeparator);
            logBuffer.add(magnitudeText+ '\n');

            sampleCount++;

        }



        // Writes the buffered rows every 100 recorded samples, so at most 100 rows are held in
        // memory between writes. Write errors are printed and the rows are discarded anyway.
        if (sampleCount == 100) {


            String logString = "";

            for (String s : logBuffer) {
                logString += s;
            }

            try {
                logWriter.append(logString);
            } catch (IOException e) {
                e.printStackTrace();
            }


            sampleCount = 0;

            logBuffer.clear();


        }

        xValuesView.setText("Bx: " + xString + " ");
        yValuesView.setText("By: " + yString + " ");
        zValuesView.setText("Bz: " + zString + "       ");

    }


    /**
     * Stops the ticker when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);

    }

    @Override
    public void onDestroy() {
        // Recording is still active only if the user never pressed stop. The remaining rows are
        // written and the file is closed, so the data is kept, but no rename or share happens.
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String logString = "";
                for (String s : logBuffer) {
                    logString += s;
                }
                logWriter.append(logString);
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

        // The ticker and the beeper are stopped on every pause.
        updateTask.cancel(true);
        beeper.release();
        beeping = false;


        // The listener stays registered while recording, so rows keep being buffered and written
        // while the fragment is paused.
        if (recordingState != 1) {
            sensorManager.unregisterListener(this);
        }

        super.onPause();
    }


    @Override
    public void onResume() {

        super.onResume();

        // Cancels a ticker that is still running so that only one loop updates the chart.
        if (updateTask != null&&updateTask.getStatus()!=AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }


        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        useLocalTime = prefs.getBoolean("checkboxPrefLocal",false);

        fastMode = prefs.getBoolean("fastest",false);

        gameMode = prefs.getBoolean("game",false);

        uiMode = prefs.getBoolean("ui",false);

        normalMode = prefs.getBoolean("normal",false);

        boolean MTA = prefs.getBoolean("axisMT",true);

        boolean MXA = prefs.getBoolean("axisMX",true);

        boolean MYA = prefs.getBoolean("axisMY",true);

        boolean MZA = prefs.getBoolean("axisMZ",true);

        boolean LS = prefs.getBoolean("linesmall",false);

        boolean LM = prefs.getBoolean("linemedium",false);

        boolean LL = prefs.getBoolean("linelarge",false);

        // Each offset falls back to its current field value when its key is missing.
        offsetX = prefs.getFloat("offsetxmagnetometer",offsetX);
        offsetY = prefs.getFloat("offsetymagnetometer",offsetY);
        offsetZ = prefs.getFloat("offsetzmagnetometer",offsetZ);

        gaussUnits = prefs.getBoolean("gauss",false);
        // The default title is set first, and the gauss title replaces it only when that
        // preference is on.
        renderer.A1(getString(R.string.magnetic_field));

        if(gaussUnits){
            renderer.A1(getString(R.string.magnetic_gauss));
        }

        boolean screenOn = prefs.getBoolean("screen_on",false);

        // Falls back to the previous text when the key is missing. A null or empty value turns the
        // alert off.
        alertValueText = prefs.getString("alertValueMagnetometer",alertValueText);

        if(alertValueText==null || alertValueText.isEmpty()){
            alertEnabled=false;
        }else {
            alertEnabled = true;
            // Any non-empty alert value must parse as a float, or this call throws
            // NumberFormatException from onResume.
            alertThreshold=Float.parseFloat(alertValueText);
        }

        if (screenOn == true) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Width 3 is the default. The later flags override earlier ones, so if both small and
        // large are set the large width of 5 wins.
        seriesRenderer.u(3f);
        if(LS){
            seriesRenderer.u(1f);
        }
        if(LM){
            seriesRenderer.u(3f);
        }
        if(LL){
            seriesRenderer.u(5f);
        }

        // Same axis table as in onCreateView. It runs again because the preferences may have
        // changed while another screen was showing.
        if(MTA&&MXA&&MYA&&MZA){
            MagnetometerFragment fragment = new MagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(MTA&&MXA&&MYA&&!MZA){
            GXYMagnetometerFragment fragment = new GXYMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(MTA&&MXA&&!MYA&&MZA){
            GXZMagnetometerFragment fragment = new GXZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(MTA&&!MXA&&MYA&&MZA){
            GYZMagnetometerFragment fragment = new GYZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(MTA&&MXA&&!MYA&&!MZA){
            GXMagnetometerFragment fragment = new GXMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!MTA&&!MXA&&MYA&&!MZA){
            YMagnetometerFragment fragment = new YMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(!MTA&&!MXA&&!MYA&&MZA){
            ZMagnetometerFragment fragment = new ZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(!MTA&&MXA&&MYA&&MZA){
            XYZMagnetometerFragment fragment = new XYZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(!MTA&&MXA&&MYA&&!MZA){
            XYMagnetometerFragment fragment = new XYMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame,fragment);
            transaction.commit();
        }

        if(!MTA&&MXA&&!MYA&&MZA){
            XZMagnetometerFragment fragment = new XZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!MTA&&!MXA&&MYA&&MZA){
            YZMagnetometerFragment fragment = new YZMagnetometerFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(MTA&&!MXA&&MYA&&!MZA){
            GYMagnetometerFragment fragment = new GYMagnetometerFragment();
            final FragmentTransaction transation = getFragmentManager().beginTransaction();
            transation.replace(R.id.content_frame,fragment);
            transation.commit();
        }

        if(MTA&&!MXA&&!MYA&&MZA){
            GZMagnetometerFragment fragment = new GZMagnetometerFragment();
            final FragmentTransaction transation = getFragmentManager().beginTransaction();
            transation.replace(R.id.content_frame,fragment);
            transation.commit();
        }

        if(MTA&&!MXA&&!MYA&&!MZA){
            GMagnetometerFragment fragment = new GMagnetometerFragment();
            final FragmentTransaction transation = getFragmentManager().beginTransaction();
            transation.replace(R.id.content_frame,fragment);
            transation.commit();
        }

        // The chart is built and added to the layout only once. Later resumes reuse it with the
        // same dataset and renderer.
        if (chartView == null) {

            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);

            // Create the chart with our chart data and renderer
            chartView = ChartFactory.b(getActivity(), dataset, renderer);
            renderer.V(true);

            // Consumes the long click only when getCurrentSeriesAndPoint returns a value.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });

            chartView.b(new ZoomListener() {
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


            // Add the chart view to the main layout
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        }


        // With no rate flag set it registers at the fastest rate. Otherwise it makes one
        // registerListener call for each flag that is set, so several flags mean several calls.
        if(!fastMode&&!normalMode&&!uiMode&&!gameMode){
            sensorManager.registerListener(this, sensorManager
                    .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), sensorManager.SENSOR_DELAY_FASTEST);}
        else{
            if(fastMode){
                sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), sensorManager.SENSOR_DELAY_FASTEST);
            }
            if(gameMode){
                sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), sensorManager.SENSOR_DELAY_GAME);
            }
            if(uiMode){
                sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), sensorManager.SENSOR_DELAY_UI);
            }
            if(normalMode){
                sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), sensorManager.SENSOR_DELAY_NORMAL);
            }}


    }


    /**
     * Chooses the CSV column separator from the locale's decimal separator and rereads the rate
     * and time-format flags. Because it runs before the header is written, the header and the rows
     * share one separator.
     */
    private void loadPreferences(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // For a separator that is neither ',' nor '.', neither branch runs and the previous value,
        // "," by default, is kept.
        if (decimalSeparator == ',') {
            valueSeparator = ";";
        }

        if (decimalSeparator == '.') {
            valueSeparator = ",";
        }

        useLocalTime = prefs.getBoolean("checkboxPrefLocal",false);

        fastMode = prefs.getBoolean("fastest",false);

        gameMode = prefs.getBoolean("game",false);

        uiMode = prefs.getBoolean("ui",false);

        normalMode = prefs.getBoolean("normal",false);

    }

    /**
     * Cancels the ticker and stops sensor updates before replacing this fragment, so neither keeps
     * running for a fragment that is no longer shown.
     */
    private void returnToMagnetometer(){
        updateTask.cancel(true);
         sensorManager.unregisterListener(this);
        MagnetometerFragment fragment = new MagnetometerFragment();
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Acts only when the write permission is missing. It shows an explanation first, and only the
     * OK button issues the system request, with request code 1.
     */
    public void requestWritePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });

            builder.show();

        }
    }

}
