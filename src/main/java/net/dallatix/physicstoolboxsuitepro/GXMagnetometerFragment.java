/*
 * Shows a live magnetometer chart of the x component and the total field, and records readings to
 * a CSV file on external storage. onCreateView wires the bottom navigation and the record, pause
 * and restart buttons and sets up the chart renderer. onResume reloads preferences, may hand the
 * screen to another fragment based on the axis checkboxes, builds the chart view once, and
 * registers the sensor listener plus an optional polling thread. Sensor events only store raw
 * values; updateReadings turns them into offset-corrected, unit-converted text, drives the alert
 * tone and buffers CSV rows. A background Update task ticks every 100 ms so onProgressUpdate can
 * append points to the two series and repaint. All of these share plain fields that are read from
 * the UI thread, the sensor callback and the background task.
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
 * Magnetometer screen that charts Bx and the total magnetic field.
 *
 */
public class GXMagnetometerFragment extends Fragment implements SensorEventListener {

    TextView xTextView, yTextView, zTextView, magnitudeTextView;
    /**
     * Formatted x, y and z strings from the latest updateReadings call; the same strings go both
     * to the text views and into the CSV rows, so display and file always agree.
     */
    String xText, yText, zText;
    private GraphicalView mChartView;
    /**
     * magnitudeSeries holds the total field and xSeries the x component; onProgressUpdate adds one
     * point to each per chart tick, always at the same x value.
     */
    private org.achartengine.model.XYSeries magnitudeSeries, xSeries;
    /**
     * Created fresh in each onResume and cancelled in onPause and openMagnetometerScreen, so at
     * most one ticker from this fragment should be running while it is visible.
     */
    protected Update updateTask;
    private AlertTone m_toneGenerator;
    /**
     * Sampling modes read from preferences. In fastest mode each sensor event refreshes the
     * readings directly; normal and game modes instead rely on the polling thread started in
     * onResume.
     */
    private boolean normalMode, fastestMode, gameMode;
    private SensorManager mSensorManager;
    Sensor magnetometer;
    float lastValue;
    /**
     * Game-mode samples per second, default 1. onResume turns it into a delay of 1000 / rate ms,
     * e.g. 4 gives 250; a rate of 0 gives float Infinity, which the int cast turns into
     * Integer.MAX_VALUE.
     */
    float customSampleRate;
    /**
     * Polling thread for normal and game mode; it is interrupted before being replaced and again
     * in onStop, which ends its loop through InterruptedException.
     */
    Thread mythread;
    private String fileName = "";
    private int mCount = 0;
    /**
     * 0 while running, 1 while paused. The play/pause button increments it and folds 2 back to 0,
     * so taps alternate between the two states.
     */
    public int playState = 0;
    /**
     * Processed values (after offsets and gauss conversion) that are shown, plotted and recorded;
     * the raw fields below are written only by onSensorChanged.
     */
    private float lastX, lastY, lastZ;
    private float rawX, rawY, rawZ;
    /**
     * Set by each sensor event and cleared once updateReadings copies the raw values, so a refresh
     * can tell whether a new sample arrived in between.
     */
    private boolean newReading;
    /**
     * Open only between the first and second tap of the record button, or until onDestroy while
     * still recording.
     */
    private BufferedWriter bw;
    File sdCard = Environment.getExternalStorageDirectory();
    InputMethodManager keyboard;
    // settings
    boolean movingAverage;
    /**
     * 1 requests landscape; any other stored value gives portrait.
     */
    int orientationSetting = 0;
    boolean useGauss;
    // alert
    String alertValue;
    /**
     * Turned on in onResume only when the alertValueMagnetometer preference is non-empty; its
     * number then replaces this default threshold.
     */
    boolean alertEnabled = false;
    int alertFrequency = 440;
    double magnitude = 0;
    /**
     * True while the tone is playing, so that updateReadings starts the tone and its feeder thread
     * only once per crossing of the threshold.
     */
    boolean alertActive = false;
    /**
     * Compared with the magnitude after offsets and any gauss division, so it is in whatever unit
     * is currently displayed.
     */
    float alertThreshold = 200;
    /**
     * Pause bookkeeping. After each resume, pausedMillis holds the running total of paused time in
     * whole seconds despite its name, which is then subtracted from sampleOffset when plotting.
     */
    long pauseStartMillis = 0;
    long pauseMillis = 0;
    long elapsedMillis = 0;
    long pausedMillis = 0;
    // record settings
    int recordState = 0;
    /**
     * Wall-clock time in ms when recording started; the time column is (now - resumeMillis) / 1000
     * seconds.
     */
    double resumeMillis = 0;
    double extrasSeconds = 0;
    /**
     * Defaults to 0.0, so the recordOffset >= 0 test in updateReadings passes unless it is set
     * somewhere.
     */
    double recordOffset;
    /**
     * Chart x clock in seconds, advanced by 0.1 on each 100 ms tick of the Update task, paused or
     * not.
     */
    double sampleOffset;
    /**
     * Column separator for the CSV: loadPreferences switches it to ";" when the locale's decimal
     * separator is a comma, so decimal commas do not split columns.
     */
    String extrasText, separator = ",";
    private String magnitudeText;
    /**
     * Three decimals for the elapsed-seconds column, e.g. 2.5 s becomes "2.500".
     */
    DecimalFormat textFormat = new DecimalFormat("0.000");
    char decimalSeparator;
    boolean useLocalFormat;
    /**
     * Pending CSV text, five entries per row (time plus four values, the last ending in a
     * newline); flushed to bw every 100 rows and on stop or destroy.
     */
    ArrayList<String> mHistory = new ArrayList < String>();
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    public XYSeriesRenderer magnitudeRenderer = new XYSeriesRenderer();
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
    /**
     * Four-slot ring buffers for the moving average of x and magnitude; moveCounter is the next
     * slot and wraps from 4 back to 0.
     */
    float[] moveWindowX = new float[4];
    float[] moveWindowT = new float[4];
    int moveCounter = 0;
    /**
     * Two decimals for displayed and recorded field values, e.g. 48.1 becomes "48.10".
     */
    DecimalFormat twoDForm = new DecimalFormat("0.00");
    /**
     * Calibration offsets loaded in onResume and subtracted from each axis in updateReadings.
     */
    float offsetX, offsetY, offsetZ;


    public GXMagnetometerFragment() {
        new SimpleDateFormat("HH:mm:ss.SSS");
        twoDForm.format(lastValue);
    }

    /**
     * Stops the chart ticker and sensor callbacks before replacing content_frame with
     * MagnetometerFragment, so this fragment no longer updates views after it leaves the screen.
     * Used by the restart button.
     */
    private void openMagnetometerScreen(){
        updateTask.cancel(true);
        mSensorManager.unregisterListener(this);

        // Create new fragment and transaction
        Fragment newFragment = new MagnetometerFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.content_frame, newFragment);
        transaction.commit();
    }

    /**
     * Shows an explanation dialog only when WRITE_EXTERNAL_STORAGE is not yet granted; its OK
     * button asks the system for the permission with request code 1. The request completes
     * asynchronously, so the record button's own permission check right after this call still sees
     * the old result and that tap does not start recording.
     */
    public void requestWritePermission() {
        int result = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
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

    /**
     * Re-derives the CSV separator and reloads sampling, format and averaging preferences. A
     * decimal separator other than ',' or '.' leaves separator at its previous value. Called on
     * each record-button tap so a new file uses current settings.
     */
    private void loadPreferences(){
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalFormat = mySharedPreferences.getBoolean("checkboxPrefLocal", false);
        fastestMode = mySharedPreferences.getBoolean("fastest", false);
        gameMode = mySharedPreferences.getBoolean("game", false);
        mySharedPreferences.getBoolean("ui", false);
        normalMode = mySharedPreferences.getBoolean("normal", false);
        movingAverage = mySharedPreferences.getBoolean("movingaverage", false);
        customSampleRate = mySharedPreferences.getFloat("customSample", 1);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_magnetometer, container, false);
        BottomNavigationView bottomNav = (BottomNavigationView)rootView.findViewById(R.id.bottom_navigation);
        // The graph item leaves this screen in place; digital and multichart replace
        // content_frame. Returning false means BottomNavigationView does not mark the tapped item
        // as selected.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                Fragment newFragment = null;
                switch (menuItem.getItemId()) {
                    case R.id.graph:
                        break;
                    case R.id.digital:
                        newFragment = new DigitalMagnetometerFragment();
                        break;
                    case R.id.multichart:
                        newFragment = new MagnetometerFragmentMultipleGXYZ();
                        break;
                }
                if(newFragment != null) {
                    // Create new fragment and transaction
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    transaction.replace(R.id.content_frame, newFragment);
                    transaction.commit();
                }

                return false;
            }
        });

        m_toneGenerator = new AlertTone();
        m_toneGenerator.setVolume(100);
        xTextView = (TextView) rootView.findViewById(R.id.x_values);
        yTextView = (TextView) rootView.findViewById(R.id.y_values);
        zTextView = (TextView) rootView.findViewById(R.id.z_values);
        magnitudeTextView = (TextView) rootView.findViewById(R.id.valueg);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        magnetometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The four axis checkboxes pick which fragment to show. Of the 16 combinations, 14 have a
        // branch that replaces this fragment; only total+x (this screen) and all four unchecked
        // have no branch, so the screen stays.
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalFormat = mySharedPreferences.getBoolean("checkboxPrefLocal", false);
        final boolean axisTMag = mySharedPreferences.getBoolean("axisMT", true);
        final boolean axisXMag = mySharedPreferences.getBoolean("axisMX", true);
        final boolean axisYMag = mySharedPreferences.getBoolean("axisMY", true);
        final boolean axisZMag = mySharedPreferences.getBoolean("axisMZ", true);
        if  (axisTMag && axisXMag && axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new MagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && axisXMag && axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GXYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && axisXMag && !axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GXZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && !axisXMag && axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && axisXMag && !axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new XMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && !axisXMag && axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new YMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && !axisXMag && !axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new ZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && axisXMag && axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new XYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && axisXMag && axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new XYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && axisXMag && !axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new XZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && !axisXMag && axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new YZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && !axisXMag && axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && !axisXMag && !axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && !axisXMag && !axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        magnetometer.getMaximumRange();
        mRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton play_pause = (ImageButton) rootView.findViewById(R.id.imageButton);
        final ImageButton restart = (ImageButton) rootView.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The saved orientation is applied on every view creation, so changing the preference
        // takes effect the next time the view is built.
        orientationSetting = prefs.getInt("orientation", orientationSetting);
        if (orientationSetting == 1) {

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }
        else {

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        {
            Locale.getDefault();
            // The default locale's decimal separator, read here and used by loadPreferences to
            // choose between ',' and ';' for CSV columns.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            decimalSeparator = symbols.getDecimalSeparator();

        }

        // Posts a layout request for the next frame, after the view hierarchy is attached.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();}
        });

        // Each tap with write permission advances recordState: the first tap opens a timestamped
        // log and switches the icon to stop; the second flushes and closes it, asks for a file
        // name, then renames and shares it. Without permission recordState stays put, so neither
        // branch runs.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check Permissions Now
                if (Build.VERSION.SDK_INT >= 23) {
                    requestWritePermission();
                }
                int permissionCheck = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED){
                    File myNewFolder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!myNewFolder.exists()) {
                        myNewFolder.mkdir();

                    }
                    recordState++;
                }

                loadPreferences();
                // Recording always writes to this fixed path first; the file is renamed only after
                // the user confirms a name in the stop dialog.
                final File logFile = new File(sdCard + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                // Start recording data
                if(recordState==1) {

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = sdf.format(cal.getTime());
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    resumeMillis = System.currentTimeMillis();

                    try {
                        // FileWriter without the append flag truncates any earlier log at this
                        // path before the five-column header is written.
                        bw = new BufferedWriter(new FileWriter(sdCard + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        bw.write("time" + separator + "Bx" + separator + "By" + separator + "Bz" + separator + "BT" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On failure recordState returns to 0 and the icon is left unchanged, so
                        // the next tap tries to start again.
                        recordState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Rows still buffered in mHistory (fewer than 100) are joined and written before
                // closing; recordState is set back to 0 here on success and again further below.
                if(recordState==2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    try {
                        Iterator<String> iter = mHistory.iterator();
                        String pendingRows = "";
                        while (iter.hasNext()) {
                            String item = iter.next();
                            pendingRows = pendingRows + item;
                        }
                        bw.append(pendingRows);

                        bw.flush();
                        bw.close();
                        mHistory.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // After a failed write the writer is still closed, so the file handle is
                        // released even when the pending rows were lost.
                        try {
                            bw.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    // Put text field inside alert dialog
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getString(R.string.file_name));

                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setTextColor(Color.WHITE);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    // Prefills the name box with the timestamp name; append leaves the cursor at
                    // the end of the text.
                    String prefilledName = input.getText().toString() + fileName ;
                    input.setText("");
                    input.append(prefilledName);
                    alertDialog.setView(input);

                    alertDialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chosen name is stored under "fileName" and the log
                                    // renamed to it. If the rename fails, the share and the
                                    // snackbar use the original log file and the name
                                    // accelerometer_log instead.
                                    fileName = input.getText().toString();
                                    // put in shared preferences
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("fileName", fileName);
                                    editor.commit();
                                    // rename the file
                                    File newfile=new File(sdCard + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                                    boolean success=logFile.renameTo(newfile);
                                    if (!success){
                                        System.out.println("File was not successfully renamed");
                                        newfile = logFile;
                                        fileName = "accelerometer_log";}
                                    // The file is shared through a FileProvider content URI, with
                                    // FLAG_GRANT_READ_URI_PERMISSION so the receiving app can read
                                    // it.
                                    Uri contentUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newfile);

                                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    emailIntent.setType("text/plain");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName + ".csv");
                                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mHistory.toString());
                                    emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                                    startActivity(Intent.createChooser(emailIntent, getString(R.string.share_file_using)));
                                    final View.OnClickListener clickListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View newView) {
                                        }
                                    };
                                    Snackbar.make(getView(),getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                            .setAction(getString(R.string.dismiss), clickListener)
                                            .show();
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);}
                            });
                    // The dialog returns at once, so the reset below runs before the user presses
                    // OK.
                    alertDialog.show();
                    input.requestFocus();
                    keyboard =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // Stopping always resumes live plotting: if it was paused, the pause time so
                    // far is folded into pausedMillis before playState goes back to 0.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    mHistory.clear();
                    if (playState == 1) {
                        pausedMillis += (SystemClock.uptimeMillis() - pauseStartMillis + pausedMillis) / 1000;
                    }
                    playState = 0;
                    play_pause.setImageResource(R.drawable.pause);
                }
            }
        });

        // First tap pauses, second resumes. On resume, the pause length is added to pausedMillis
        // in seconds: paused from 10000 to 15000 ms with pausedMillis 0 gives 5000 ms, then 5, so
        // pausedMillis becomes 5; a later 3000 ms pause gives (3000 + 5) / 1000 = 3 and
        // pausedMillis 8. Subtracting this from sampleOffset keeps the plotted curve continuous,
        // since sampleOffset keeps advancing during pauses.
        play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playState++;
                if(playState == 1){ play_pause.setImageResource(R.drawable.play);
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordState == 1){
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();}}
                if(playState == 2){
                    play_pause.setImageResource(R.drawable.pause);
                    playState = 0;
                    pauseMillis = SystemClock.uptimeMillis();
                    long pausedElapsed = pauseMillis - pauseStartMillis;
                    elapsedMillis = pausedElapsed + pausedMillis;
                    elapsedMillis = elapsedMillis / 1000;
                    pauseStartMillis = 0;
                    pauseMillis = 0;
                    pausedMillis = elapsedMillis + pausedMillis;
                    if (recordState == 1){
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();}
                }}});

        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              openMagnetometerScreen();
            }
        });

        // Applies one fixed set of renderer values per screen density bucket; densities that match
        // no named bucket use the default case.
        class ResolutionChecker {
            public void checkResolution(Context ctx) {
                DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
                switch (metrics.densityDpi){
                    case DisplayMetrics.DENSITY_LOW:
                    {
                        mRenderer.a0(new int[] { 20, 30, 15, 0 });
                        mRenderer.j1(14);
                        mRenderer.U(14);
                        mRenderer.Y(14);
                        mRenderer.Z(14);
                        break;
                    }
                    case DisplayMetrics.DENSITY_MEDIUM:
                    {
                        mRenderer.a0(new int[] { 20, 30, 15, 0 });
                        mRenderer.j1(14);
                        mRenderer.U(14);
                        mRenderer.Y(14);
                        mRenderer.Z(14);
                        break;}
                    case DisplayMetrics.DENSITY_HIGH:
                    {
                        mRenderer.a0(new int[] { 20, 35, 25, 0 });
                        mRenderer.j1(21);
                        mRenderer.U(21);
                        mRenderer.Y(21);
                        mRenderer.Z(21);
                        break;
                    }
                    case DisplayMetrics.DENSITY_XHIGH:
                    {
                        mRenderer.a0(new int[] { 20, 30, 25, 0 });
                        mRenderer.j1(30);
                        mRenderer.U(30);
                        mRenderer.Y(30);
                        mRenderer.Z(30);
                        break;
                    }
                    case DisplayMetrics.DENSITY_XXHIGH:
                    {
                        mRenderer.a0(new int[] { 20, 35, 40, 0 });
                        mRenderer.j1(33);
                        mRenderer.U(33);
                        mRenderer.Y(33);
                        mRenderer.Z(33);
                        break;
                    }
                    case DisplayMetrics.DENSITY_XXXHIGH:
                    {
                        mRenderer.a0(new int[] { 20, 65, 105, 0 });
                        mRenderer.j1(55);
                        mRenderer.U(55);
                        mRenderer.Y(55);
                        mRenderer.Z(55);
                        break;
                    }
                    default:
                    {
                        mRenderer.a0(new int[] { 20, 35, 25, 0 });
                        mRenderer.j1(30);
                        mRenderer.U(30);
                        mRenderer.Y(30);
                        mRenderer.Z(30);
                        break;
                    }
                }
            }
        }

        ResolutionChecker resolutionChecker = new ResolutionChecker();
        resolutionChecker.checkResolution(getActivity());
        // densities between XXHIGH and XXXHIGH get the XXXHIGH sizes
        if (getResources().getDisplayMetrics().densityDpi >480 & getResources().getDisplayMetrics().densityDpi <640){
            mRenderer.a0(new int[]{20, 65, 105, 0});
            mRenderer.j1(55);
            mRenderer.U(55);
            mRenderer.Y(55);
            mRenderer.Z(55);
        }

        // Chart titles and axis labels come from string resources; onResume later passes either
        // the magnetic field or the gauss label to A1, depending on useGauss.
        mRenderer.X(true);
        mRenderer.T(getString(R.string.magnetometer));
        mRenderer.Q(true);
        mRenderer.S(Color.rgb(33, 33, 33));
        mRenderer.s1(getString(R.string.time));
        mRenderer.A1(getString(R.string.magnetic_field));
        mRenderer.c0(true);
        mRenderer.V(true);
        mRenderer.k1(Color.rgb(33, 33, 33));


        mRenderer.R(Color.WHITE);
        mRenderer.l1(true,true);
        mRenderer.C1(true,true);
        mRenderer.y1(Paint.Align.LEFT);

        String mLine = new String(getString(R.string.title_activity_accelerometer) + (mDataset.getSeriesCount() + 1));
        new org.achartengine.model.XYSeries(mLine);
        // The x series is drawn in red and the total in white; the renderers and the series are
        // each passed to mRenderer and mDataset in the same order, x first.
        xRenderer.f(Color.rgb(211, 47, 47));
        magnitudeRenderer.f(Color.WHITE);
        mRenderer.a(xRenderer);
        mRenderer.a(magnitudeRenderer);

        xSeries = new org.achartengine.model.XYSeries("Bx");
        magnitudeSeries = new org.achartengine.model.XYSeries("Btotal");
        mDataset.b(xSeries);
        mDataset.b(magnitudeSeries);

        new XYSeriesRenderer();

        return rootView;
    }

    /**
     * While recording, the sensor listener stays registered so readings keep arriving after the
     * screen is left. Setting alertActive to false lets the next threshold crossing start the tone
     * again.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        m_toneGenerator.release();
        alertActive = false;
        if (!(recordState==1)){
            mSensorManager.unregisterListener(this);}
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancels any ticker that is still running before starting a new one, so two tasks do not
        // both advance sampleOffset.
        if (updateTask != null) {
            if (updateTask.getStatus() != AsyncTask.Status.FINISHED)
                updateTask.cancel(true);
        }

        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalFormat = mySharedPreferences.getBoolean("checkboxPrefLocal", false);
        fastestMode = mySharedPreferences.getBoolean("fastest", false);
        gameMode = mySharedPreferences.getBoolean("game", false);
        mySharedPreferences.getBoolean("ui", false);
        normalMode = mySharedPreferences.getBoolean("normal", false);
        customSampleRate = mySharedPreferences.getFloat("customSample", 1);

        // alert
        alertValue = mySharedPreferences.getString("alertValueMagnetometer", alertValue);

        // Float.parseFloat throws NumberFormatException if the stored alert value is not a number.
        if(alertValue != null && !alertValue.isEmpty())
        {
            alertEnabled = true;
            alertThreshold = Float.parseFloat(alertValue);
        }
        else
            alertEnabled = false;

        final boolean axisTMag = mySharedPreferences.getBoolean("axisMT", true);
        final boolean axisXMag = mySharedPreferences.getBoolean("axisMX", true);
        final boolean axisYMag = mySharedPreferences.getBoolean("axisMY", true);
        final boolean axisZMag = mySharedPreferences.getBoolean("axisMZ", true);

        final boolean lineSMag = mySharedPreferences.getBoolean("linesmall",false);
        final boolean lineMMag = mySharedPreferences.getBoolean("linemedium",false);
        final boolean lineLMag = mySharedPreferences.getBoolean("linelarge",false);

        // Each offset keeps its current value when its preference is absent.
        offsetX = mySharedPreferences.getFloat("offsetxmagnetometer", offsetX);
        offsetY = mySharedPreferences.getFloat("offsetymagnetometer", offsetY);
        offsetZ = mySharedPreferences.getFloat("offsetzmagnetometer", offsetZ);

        useGauss = mySharedPreferences.getBoolean("gauss", false);
        mRenderer.A1(getString(R.string.magnetic_field));
        if(useGauss) mRenderer.A1(getString(R.string.magnetic_gauss));

        final boolean screenOn = mySharedPreferences.getBoolean("screen_on", false);
        if(screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Line width defaults to 3; when several size flags are set, the later checks win, so
        // large overrides medium and small.
        xRenderer.u(3);
        magnitudeRenderer.u(3);
        if (lineSMag) {
            xRenderer.u(1);
            magnitudeRenderer.u(1);
        }
        if (lineMMag) {
            xRenderer.u(3);
            magnitudeRenderer.u(3);
        }
        if (lineLMag) {
            xRenderer.u(5);
            magnitudeRenderer.u(5);
        }

        // Same axis routing as in onCreateView, repeated so that checkbox changes made in settings
        // take effect when returning to this screen.
        if (axisTMag && axisXMag && axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new MagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && axisXMag && axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GXYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && axisXMag && !axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GXZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && !axisXMag && axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && axisXMag && !axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new XMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && !axisXMag && axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new YMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && !axisXMag && !axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new ZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && axisXMag && axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new XYZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && axisXMag && axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new XYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && axisXMag && !axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new XZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (!axisTMag && !axisXMag && axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new YZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && !axisXMag && axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GYMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && !axisXMag && !axisYMag && axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GZMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }
        if  (axisTMag && !axisXMag && !axisYMag && !axisZMag) {
            // Create new fragment and transaction
            Fragment newFragment = new GMagnetometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        // The chart view is built and attached only once; later resumes reuse it, so the listeners
        // below are never added twice.
        if (mChartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            mChartView = ChartFactory.b(getActivity(), mDataset,
                    mRenderer);

            mRenderer.V(true);
            // A long press is consumed only when it lands on a series point.
            mChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return mChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            mChartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);
            mChartView.a(new PanListener() {
                @Override
                public void panApplied() {
                }
            });
            layout.addView(mChartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
        }

        // Fastest mode registers at SENSOR_DELAY_FASTEST and refreshes in onSensorChanged. Normal
        // mode registers with a 1000 microsecond sampling period and refreshes once per second
        // from a thread that posts updateReadings to the UI thread.
        if ((fastestMode) | (normalMode) | (gameMode)) {
            if (fastestMode)
                mSensorManager.registerListener(this, magnetometer,
                        SensorManager.SENSOR_DELAY_FASTEST);
            if (normalMode) {
                mSensorManager.registerListener(this, magnetometer,
                        1000);

                if (mythread != null) {
                    mythread.interrupt();
                }
                mythread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (!(this.isInterrupted())) {
                                Thread.sleep(1000);


                                // A detached fragment has no activity; the thread then ends
                                // instead of posting to a missing UI thread.
                                if (getActivity() == null) {
                                    return;
                                }

                                getActivity().runOnUiThread(
                                        new Runnable() {

                                            @Override
                                            public void run() {

                                                updateReadings();
                                            }

                                        });

                            }
                        } catch (InterruptedException e) {
                            System.out.println("missing activity");
                        }

                    }
                };

                mythread.start();
            }
        }

        // Game mode sleeps delay ms between refreshes, e.g. a rate of 4 gives 250 ms;
        // registerListener reads the same number as a period in microseconds.
        if(gameMode) {
            final int delay = (int) (1000 / customSampleRate);
            mSensorManager.registerListener(this, magnetometer,
                    delay);
            if (mythread != null) {
                mythread.interrupt();
            }
            mythread = new Thread() {
                @Override
                public void run() {
                    try {

                        while (!(this.isInterrupted())) {
                            Thread.sleep(delay);

                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(
                                    new Runnable() {

                                        @Override
                                        public void run() {

                                            updateReadings();
                                        }

                                    });

                        }
                    } catch (InterruptedException e) {
                        System.out.println("missing activity");
                    }

                }

            };

            mythread.start();

        }
        else {
            mSensorManager.registerListener(this, magnetometer,
                    SensorManager.SENSOR_DELAY_FASTEST);

        }

    }

    /**
     * Only stores the sample; the display and recording change in updateReadings, which is called
     * from here in fastest mode and from the polling thread in the other modes.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        rawX = event.values[0];
        rawY = event.values[1];
        rawZ = event.values[2];
        newReading = true;

        if (fastestMode){
            updateReadings();
        }
    }

    /**
     * Interrupting the polling thread wakes its sleep with InterruptedException, which ends its
     * loop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(mythread != null) {
            mythread.interrupt();
        }
    }

    /**
     * If recording is still active, buffered rows are written and the file closed so the data
     * gathered so far is kept.
     */
    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
        if (recordState == 1 && bw != null) {
            try {
                for (String item : mHistory) {
                    bw.append(item);
                }
                bw.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            mHistory.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    public void updateReadings() {
        // A reading that arrived since the last refresh replaces the values. Without one, the
        // offsets and units below are applied again to the values already shown.
        if (newReading) {
            lastX = rawX;
            lastY = rawY;
            lastZ = rawZ;
            newReading = false;
        }

        // Both branches subtract the offset, since adding |offset| equals subtracting a negative
        // one: offsetX -2 and a reading of 30 give 32.
        if (offsetX > 0) {
            lastX = lastX - offsetX;
        } else {
            lastX = lastX + Math.abs(offsetX);
        }

        if (offsetY > 0) {
            lastY = lastY - offsetY;
        } else {
            lastY = lastY + Math.abs(offsetY);
        }

        if (offsetZ > 0) {
            lastZ = lastZ - offsetZ;
        } else {
            lastZ = lastZ + Math.abs(offsetZ);
        }

        // Android reports the field in microtesla; dividing by 100 gives gauss, so 50 µT shows as
        // 0.50.
        if(useGauss) {
            lastX = lastX / 100;
            lastY = lastY / 100;
            lastZ = lastZ / 100;
            xText = twoDForm.format(lastX);
        }
        else {
            xText = twoDForm.format(lastX);
        }

        yText = twoDForm.format(lastY);
        zText = twoDForm.format(lastZ);
        // Euclidean norm of the processed axes: 3, 4 and 12 give 13, shown as "13.00".
        magnitude = (Math.sqrt((lastX * lastX) + (lastY * lastY) + (lastZ * lastZ)));
        magnitudeText = twoDForm.format(magnitude);
        magnitudeTextView.setText(" = " + magnitudeText);

        // alert tone while the magnitude reaches the threshold

        if(alertEnabled) {
            if (magnitude >= alertThreshold) {
                // alertFrequency (440) is passed as the tone frequency.
                m_toneGenerator.setFrequency(alertFrequency);
                if (!alertActive) {
                    m_toneGenerator.play();
                    new Thread(new Runnable() {
                        public void run() {
                            while (m_toneGenerator.isPlaying()) {
                                m_toneGenerator.writeBuffer();
                            }
                        }
                    }).start();
                    alertActive = true;
                }
            } else {
                alertActive = false;
                m_toneGenerator.pause();
            }
        }
        // record data

        if ((recordState==1) && (playState==0) && (recordOffset >=0) && (!useLocalFormat)){
            extrasSeconds = (System.currentTimeMillis() - resumeMillis) / 1000;
            extrasText = textFormat.format(extrasSeconds);
            mHistory.add(extrasText + separator);
            mHistory.add(xText + separator);
            mHistory.add(yText + separator);
            mHistory.add(zText + separator);
            mHistory.add(magnitudeText + "\n");
            mCount++;
        }

        // record data with local time format

        if ((recordState==1) && (playState==0) && (recordOffset >=0) && (useLocalFormat)){
            // The local-format variant writes the time of day with colons as the first column
            // instead of elapsed seconds.
            final String pattern = "HH:mm:ss:SSS";
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            String time = format.format(new Date());
            mHistory.add(time + separator);
            mHistory.add(xText + separator);
            mHistory.add(yText + separator);
            mHistory.add(zText + separator);
            mHistory.add(magnitudeText + "\n");
            mCount++;
        }

        // Every 100 buffered rows are written to bw in one append and the buffer cleared, so
        // memory use stays bounded during long recordings. A write error is printed and the rows
        // are dropped.
        if (mCount==100){
            Iterator<String> iter = mHistory.iterator();
            String pendingRows = "";
            while (iter.hasNext()) {
                String item = iter.next();
                pendingRows = pendingRows + item;
            }
            try {

                bw.append(pendingRows);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCount =0;
            mHistory.clear();
        }

        xTextView.setText("x: " + xText + " ");
        yTextView.setText("y: " + yText + " ");
        zTextView.setText("z: " + zText + "       ");
    }

    /**
     * Chart ticker: doInBackground loops forever on a background thread, sleeping 100 ms and
     * publishing progress each time, until cancelled. cancel(true) interrupts the sleep; the
     * generic catch swallows that, and the next pass returns once isCancelled is seen.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            int iteration = 0;
            while (true) {
                try {
                    Thread.sleep(100);
                    double minX = mRenderer.s0();
                    double maxX = mRenderer.u0();
                    // The increment runs before the cancellation check, so the clock keeps
                    // advancing 0.1 s per tick whether or not points are being plotted.
                    sampleOffset = sampleOffset + 0.1;
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // Because & binds tighter than ||, this runs when either bound differs from
                    // both Double.MAX_VALUE and -Double.MAX_VALUE.
                    if (minX != Double.MAX_VALUE & minX != -Double.MAX_VALUE || maxX != Double.MAX_VALUE & maxX != -Double.MAX_VALUE) {
                        mRenderer.G0();

                        double maxY = mDataset.getSeriesAt(0).l();
                        // The lower value lies the x span below maxY: bounds 0 and 10 give minY =
                        // maxY - 10.
                        double minY = maxY - Math.abs(minX - maxX);

                        // While paused the renderer only gets l1(true, true); while running it
                        // gets l1(false, true) and the computed maxY/minY pair.
                        if (playState==1) {
                            mRenderer.l1(true, true);
                        }
                        else {
                            mRenderer.l1(false, true);
                            mRenderer.o1(maxY);
                            mRenderer.q1(minY);
                        }
                    }
                    publishProgress(iteration);
                    iteration++;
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
         * Runs on the UI thread once per tick. Paused ticks add nothing and skip the repaint, so
         * the chart freezes while the clock still runs.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (playState!=1) {
                // Averages the last four x and magnitude values: x samples 10, 12, 14 and 16 plot
                // 13. Points are added only once slot 3 has been filled and the magnitude exceeds
                // 0.2.
                if (movingAverage) {
                    moveWindowX[moveCounter] = lastX;
                    moveWindowT[moveCounter] = (float)magnitude;
                    moveCounter++;
                    if (moveCounter == 4)
                        moveCounter = 0;

                    if (moveWindowX[3] != 0 & magnitude > 0.2) {
                        xSeries.a(sampleOffset - (elapsedMillis / 1000), ((moveWindowX[0] + moveWindowX[1] + moveWindowX[2] + moveWindowX[3]) / 4));
                        magnitudeSeries.a(sampleOffset - (elapsedMillis / 1000), ((moveWindowT[0] + moveWindowT[1] + moveWindowT[2] + moveWindowT[3]) / 4));

                    }
                }
                else {

                    // Without averaging, a point is added here only when the magnitude exceeds 5.
                    if (magnitude > 5) {
                        xSeries.a(sampleOffset - pausedMillis, lastX);
                        magnitudeSeries.a(sampleOffset - (pausedMillis), magnitude);

                    }
                }
            }
            // This check runs after either branch above, so on each unpaused tick a point is also
            // added here at sampleOffset minus pausedMillis.
            if (playState!=1) {
                xSeries.a(sampleOffset - (pausedMillis), lastX);
                magnitudeSeries.a(sampleOffset - (pausedMillis), magnitude);
            }

            double maxY = mDataset.getSeriesAt(0).l();
            // minY sits 21 below maxY and is applied only when it falls below 3: maxY 20 gives
            // minY -1, which is applied, while maxY 30 gives 9, which is not.
            double minY = maxY - ((21));

            if (minY < 3) {
                mRenderer.q1(minY);
                mRenderer.o1(maxY);

            }

            // The non-short-circuit & still evaluates both tests; c() is called only when the
            // chart view exists and plotting is not paused.
            if (mChartView != null & playState!=1) {
                mChartView.c();
            }

        }

    }

}
