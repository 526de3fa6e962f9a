/*
 * Shows live gyroscope readings for all three axes as text, charts the x and z axes over time, and
 * records x, y and z to a CSV file on external storage. onResume reads preferences, starts the
 * Update AsyncTask and registers this fragment as the gyroscope listener; onSensorChanged stores
 * the offset-corrected reading in gyroX, gyroY and gyroZ, and the task's onProgressUpdate, on the
 * UI thread, feeds that latest reading to the x and z series on each tick. Recording is driven by
 * the floating button through recordState 0, 1, 2: rows pile up in recordedLines and go to
 * logWriter every 100 samples, and on stop the rest is written, the file renamed from a dialog and
 * shared. playState, toggled by the pause button, stops both plotting and recording while a tally
 * of paused seconds is kept. When the axis preferences select a different set of axes,
 * onCreateView and onResume replace this fragment with the matching one.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.app.ActionBar;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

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

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * The fragment is itself the SensorEventListener, so this object is what gets registered and
 * unregistered; registration happens only in onResume, and unregistration in onResume, onPause,
 * onDestroy and returnToGyroscope.
 */
public class XZGyroscopeFragment extends Fragment implements SensorEventListener {
    TextView xValuesView;
    TextView yValuesView;
    TextView zValuesView;
    TextView maxRangeView;
    /**
     * Wall-clock start of the session in milliseconds, set in onCreateView; onSensorChanged turns
     * the difference into elapsedTime in seconds, and since both are doubles the division keeps
     * fractions, e.g. 2500 ms gives 2.5.
     */
    double startTimeMillis = 0;
    double elapsedTime = 0;
    /**
     * recordElapsed is seconds since the record button opened the log, used as the time column
     * when local time is off, e.g. 1234 ms becomes 1.234 through decimalFormat.
     */
    double recordStartMillis = 0; //time recording starts
    double recordElapsed = 0;
    /*
     * Preferences
     */
    boolean useLocalTime;
    /**
     * Sampling-rate flags from preferences; onResume registers the gyroscope once for each flag
     * that is set, and at the fastest rate when none is.
     */
    private boolean fastestEnabled;
    private boolean gameEnabled;
    private boolean uiEnabled;
    private boolean normalEnabled;
    /**
     * When set, onProgressUpdate plots a four-sample running average from xHistory and zHistory
     * instead of the latest reading; it is read only in loadPreferences, which runs on record
     * button taps.
     */
    boolean movingAverageEnabled;
    /**
     * The Renderer that will be used to customize the x series.
     */
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    /**
     * The Renderer that will be used to customize the z series.
     */
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    /**
     * Column separator for the CSV; loadPreferences switches it to a semicolon when the locale's
     * decimal separator is a comma, because the numbers are written with that comma, e.g.
     * 1,25;0,40.
     */
    String csvSeparator = ",";
    /**
     * Main chart
     */
    private GraphicalView chartView;
    /**
     * New objects for saving data
     */
    double lastValue = 0;
    /**
     * Formats the elapsed-seconds time column to three decimals, so 2.5 becomes 2.500, using the
     * locale's decimal separator.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.000");
    /**
     * Set in onCreateView from the default locale; loadPreferences needs it to choose
     * csvSeparator, so it must be read before the first record tap.
     */
    char decimalSeparator;
    /**
     * Root under which the PhysicsToolboxSuitePro folder and its accelerometer_log.csv working
     * file are placed.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Background Async task to periodically update shared variables
     */
    protected Update updateTask;
    /**
     * Recording stuff
     */
    private int sampleCounter = 0;
    /**
     * Suggested save name: the current time in the pattern yyyy-MM-dd HH.mm.ss with whitespace
     * removed, so date and time run together; it is replaced by whatever the user types in the
     * save dialog.
     */
    private String fileName = "";
    /**
     * Open from the start of a recording until stop or onDestroy; it receives the header, then a
     * block of buffered rows every 100 samples, then the remainder.
     */
    private BufferedWriter logWriter;
    /**
     * Kept from the save dialog, where it forces the soft keyboard open for the name field.
     */
    InputMethodManager inputMethodManager;
    /**
     * Sensor stuff
     */
    Sensor sensor;
    /**
     * Used to register and unregister this fragment and, on every sensor event, to look up the
     * default gyroscope for its maximum range.
     */
    private SensorManager sensorManager;
    //Values including offset to plot
    float gyroX;
    /**
     * gyroX, gyroY and gyroZ hold the latest offset-corrected reading; onSensorChanged writes them
     * and onProgressUpdate reads gyroX and gyroZ, so each chart tick shows whatever reading was
     * last received.
     */
    float gyroY;
    float gyroZ;
    /**
     * The main dataset for series
     */
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    /**
     * The main renderer for multiple series
     */
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    /**
     * The series to hold our values
     */
    private org.achartengine.model.XYSeries xSeries;
    /**
     * Only x and z are charted; y still appears as text and in the recorded file.
     */
    private org.achartengine.model.XYSeries zSeries;
    /**
     * For the use of time
     */
    double baseline, ticks; //baseline and tick count of the update task
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Carries the elapsed-seconds string from decimalFormat into recordedLines.
     */
    String formattedTime;
    /**
     * Offset
     */
    float offsetX;
    /**
     * offsetX, offsetY and offsetZ are read from preferences in onResume and removed from each
     * reading in onSensorChanged; their current values serve as defaults when the keys are absent,
     * so they start at 0.
     */
    float offsetY;
    float offsetZ;
    /**
     * Play and pause
     */
    long segmentStartMillis = 0, segmentEndMillis = 0, pausedSeconds = 0, pausedTotal = 0;
    /**
     * Pending CSV text: each recorded sample adds four strings, time, x and y each followed by
     * csvSeparator and z followed by a newline, so 100 samples make 400 entries before they are
     * written out.
     */
    ArrayList<String> recordedLines = new ArrayList<>();
    /**
     * 0: playing; 1: paused
     */
    public int playState = 0;
    /**
     * Screen orientation setting: 1 landscape, otherwise portrait
     */
    int orientationPrefs = 0;
    /**
     * 0: not recording data; 1: recording data; 2: saving data
     */
    int recordState = 0;
    XYSeriesRenderer r = new XYSeriesRenderer();
    /**
     * Ring buffers of the last four x and z values seen by the update task; historyIndex walks 0,
     * 1, 2, 3 and wraps to 0, and zeros fill the slots until four ticks have passed.
     */
    float[] xHistory = new float[4];
    float[] zHistory = new float[4];
    int historyIndex = 0;

    /**
     * Loads all sorts of preferences
     */
    private void loadPreferences(){
        // Only the separators '.' and ',' change csvSeparator; any other separator leaves the
        // previous value, which starts as a comma.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(decimalSeparator == ','){
            csvSeparator = ";";
        }
        if(decimalSeparator == '.'){
            csvSeparator = ",";
        }
        useLocalTime = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = sharedPreferences.getBoolean("fastest", false);
        gameEnabled = sharedPreferences.getBoolean("game", false);
        uiEnabled = sharedPreferences.getBoolean("ui", false);
        normalEnabled = sharedPreferences.getBoolean("normal", false);
        movingAverageEnabled = sharedPreferences.getBoolean("movingaverage", false);
    }
    //ACCURACY CHANGED //////////////////////////////
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Public no-argument constructor, which the fragment manager needs in order to recreate the
     * fragment.
     */
    public XZGyroscopeFragment(){
    }
    //CREATE VIEW /////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the gyroscope layout; onResume later adds the chart to its chart container,
        // which requires this view to exist.
        final View rootView = inflater.inflate(R.layout.fragment_gyroscope, container, false);
        BottomNavigationView bottomNavigationView =
                (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // The graph item is this screen, so it does nothing; multichart swaps in
        // GyroscopeFragmentMultipleXYZ. Returning false tells the view not to mark the tapped item
        // as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.graph:
                                break;
                            case R.id.multichart:
                                selectedFragment = new GyroscopeFragmentMultipleXYZ();
                                break;
                        }
                        if (selectedFragment != null) {
                            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }
                        return false;
                    }
                });
        setHasOptionsMenu(true);
        xValuesView = (TextView) rootView.findViewById(R.id.x_values);
        yValuesView = (TextView) rootView.findViewById(R.id.y_values);
        zValuesView = (TextView) rootView.findViewById(R.id.z_values);
        maxRangeView = (TextView) rootView.findViewById(R.id.max_range_textView);
        //Sensor stuff//
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Time basis preference; loadPreferences and onResume read the same key again, so a change
        // made in settings applies when the fragment returns.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = preferences.getBoolean("checkboxPrefLocal", false);
        //For local time//
        startTimeMillis = System.currentTimeMillis();
        Locale currentLocale = Locale.getDefault();
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        // Decimal separator of the default locale, which later decides csvSeparator.
        decimalSeparator = symbol.getDecimalSeparator();
        //Start other fragments on graph selection//
        boolean graphX = preferences.getBoolean("axisGX", true);
        // Axis preferences pick the fragment: each listed combination immediately replaces this
        // one with the matching single-, two- or three-axis fragment. Only x and z together, and
        // all three off, match no branch and keep this fragment; onResume repeats the same check.
        boolean graphY = preferences.getBoolean("axisGY", true);
        boolean graphZ = preferences.getBoolean("axisGZ", true);
        if(graphX && graphY && graphZ){
            GyroscopeFragment fragment = new GyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(graphX && graphY && !graphZ){
            XYGyroscopeFragment fragment = new XYGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!graphX && graphY && graphZ){
            YZGyroscopeFragment fragment = new YZGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(graphX && !graphY && !graphZ){
            XGyroscopeFragment fragment = new XGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!graphX && graphY && !graphZ){
            YGyroscopeFragment fragment = new YGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!graphX && !graphY && graphZ){
            ZGyroscopeFragment fragment = new ZGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        //Set renderer parameters
        //////NEW RENDERING ///////////////////
        chartRenderer.W(true);
        // fab starts and stops recording, imageButton pauses and resumes, and restartButton leaves
        // for GyroscopeFragment.
        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);
        SystemClock.uptimeMillis();
        // Orientation preference: 1 locks landscape, any other value locks portrait; the stored
        // default is the field's initial 0.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        orientationPrefs = prefs.getInt("orientation", orientationPrefs);
        if (orientationPrefs == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Asks the floating button for a fresh layout once the current layout pass has finished.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
        /////Floating action button///////
        fab.setOnClickListener(new View.OnClickListener() {
            // The record button walks recordState from 0 to 1 to 2: the first tap opens the
            // working file and writes the header, the second writes what is left, closes the file
            // and asks for a name. The counter moves only when write permission is already
            // granted, so a tap that only brings up the permission dialog starts nothing.
            @Override
            public void onClick(View view) {
                //Permissions
                if(Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File dir = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    recordState++; //from 0 (default state) to 1 = we're recording data
                }
                // Runs on every tap so the separator and flags in use match the current settings
                // when a recording starts.
                loadPreferences();
                // Working file path; the rename in the save dialog moves this same file.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (recordState == 1) {
                    /*
                     * Time and date
                     */
                    final Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());
                    // fileName becomes the suggested name shown later in the save dialog.
                    fileName = formattedDate;
                    fileName = fileName.replaceAll("\\s+","");
                    /*
                     * Recording time in seconds
                     */
                    recordStartMillis = System.currentTimeMillis();
                    //create a temporary file
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    try {
                        // FileWriter without append truncates any earlier working file, so each
                        // recording starts with one header row: time, wx, wy, wz.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + csvSeparator + "wx" + csvSeparator + "wy" + csvSeparator + "wz" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On failure the state drops back to 0 and the return skips the stop icon,
                        // so the next tap tries again from the start.
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                if (recordState == 2){
                    // Stop: joins the rows not yet flushed, appends them, flushes and closes; on
                    // an error the writer is still closed so the file handle is released.
                    try {
                        String input = "";
                        for (String s : recordedLines) {
                            input = input + s;
                        }
                        logWriter.append(input);
                        logWriter.flush();
                        logWriter.close();
                        recordedLines.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    //Dialog to get filename
                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));
                    final EditText inputName = new EditText(getActivity().getApplicationContext());
                    inputName.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Prefills the field with the suggested timestamp name; the EditText is new,
                    // so its own text is empty.
                    String hint = inputName.getText().toString() + fileName;
                    inputName.setText("");
                    inputName.append(hint);
                    alert.setView(inputName);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // SAVE FILE NAME
                            fileName = inputName.getText().toString();
                            // The chosen name is also stored under the fileName preference.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            // Change the name of the temp file accordingly with the name given by the user
                            File to = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // If the rename fails, sharing uses the original file.
                            if (!file.renameTo(to)) {
                                System.out.println("File was not successfully renamed");
                                to = file;
                                fileName = "accelerometer_log";
                            }
                            // FileProvider turns the file into a content URI; the read-grant flag
                            // lets the app picked in the chooser open it.
                            Uri uri = FileProvider.getUriForFile(
                                    getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider",
                                    to);
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName + ".csv");
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, recordedLines.toString());
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(emailIntent, getString(R.string.share_file_using)));
                            // Display a confirmation message
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                public void onClick(View v) {
                                }
                            };
                            // The indefinite snackbar stays until its dismiss action is pressed;
                            // the action listener does nothing because dismissing is all that is
                            // needed.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnClickListener).show();
                            // Hide the soft keyboard
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(inputName.getWindowToken(), 0);
                        }
                    });
                    // The dialog does not block, so the lines below run as soon as it appears,
                    // before the user presses OK.
                    alert.show();
                    inputName.requestFocus();
                    // Forces the keyboard open so the name can be edited at once.
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // The state is reset here rather than in the OK handler, so dismissing the
                    // dialog without OK still leaves the button ready for a new recording.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    recordedLines.clear();
                    // A stop while paused folds the running pause into pausedTotal, e.g. 4000 ms
                    // paused with pausedTotal 0 adds 4; plotting then resumes with playState 0.
                    if (playState == 1) {
                        pausedTotal += (SystemClock.uptimeMillis() - segmentStartMillis + pausedTotal) / 1000;
                    }
                    playState = 0;
                    imageButton.setImageResource(R.drawable.pause);
                }
            }
        });
        //Play/Pause button
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // playState goes 0 to 1 on the first tap and 1 to 2 on the next, where it is set
                // back to 0. While it is 1, onSensorChanged records nothing and onProgressUpdate
                // plots nothing.
                playState++;
                if (playState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    // Start of the pause on the uptime clock, which wall-clock changes do not
                    // move.
                    segmentStartMillis = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_paused, Toast.LENGTH_SHORT).show();
                    }
                }
                if (playState == 2) { //back to default playstate, reset play button
                    imageButton.setImageResource(R.drawable.pause);
                    playState = 0;
                    segmentEndMillis = SystemClock.uptimeMillis();
                    // Pause length in whole seconds, added to pausedTotal, which is subtracted
                    // from elapsedTime on the chart. For example, a 3000 ms pause with pausedTotal
                    // 0 gives 3 and pausedTotal 3; a later 2000 ms pause gives (2000 + 3) / 1000 =
                    // 2 by long division and pausedTotal 5.
                    pausedSeconds = (segmentEndMillis - segmentStartMillis + pausedTotal) / 1000;
                    segmentStartMillis = 0;
                    segmentEndMillis = 0;
                    pausedTotal = pausedSeconds + pausedTotal;
                    if (recordState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_resumed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        //Reset:
        restartButton.setOnClickListener(new View.OnClickListener() {
            // Reset cancels the update loop, drops the sensor listener and shows a fresh
            // GyroscopeFragment.
            @Override
            public void onClick(View view) {
                returnToGyroscope();
            }
        });
        //**********graph text sizes, scaled for different screens******************
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Each density bucket passes a four-value array to a0 and one size to j1, U, Y and Z. The
        // default branch covers densities not named, and for 481 to 639 dpi it overrides with the
        // size of the largest bucket and a wider array.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[] { 20, 30, 15, 0 });
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[] { 20, 30, 15, 0 });
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[] { 20, 30, 15, 0 });
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[] { 20, 30, 25, 0 });
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[] { 20, 45, 50, 0 });
                chartRenderer.j1(40);
                chartRenderer.U(40);
                chartRenderer.Y(40);
                chartRenderer.Z(40);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[] { 20, 55, 75, 0 });
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
            default:
                chartRenderer.a0(new int[] { 20, 35, 25, 0 });
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
                    chartRenderer.a0(new int[] { 20, 65, 105, 0 });
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                }
                break;
        }
        //**********************************************
        //*****TEST NEW GRAPH RENDERING SCHEME***************
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.gyroscope));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.rads));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(-1);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        //Align graph title to left
        chartRenderer.y1(Paint.Align.LEFT);
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e()+1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);
        // x uses Color.rgb(211, 47, 47) and z Color.rgb(79, 195, 247). Renderers and series are
        // added in the same order, x first and z second, which keeps each renderer paired with its
        // series by position.
        xRenderer.f(Color.rgb(211, 47, 47));
        zRenderer.f(Color.rgb(79, 195, 247));
        chartRenderer.a(xRenderer);
        chartRenderer.a(zRenderer);
        xSeries = new org.achartengine.model.XYSeries("x");
        zSeries = new org.achartengine.model.XYSeries("z");
        dataset.b(xSeries);
        dataset.b(zSeries);
        final XYSeriesRenderer renderer = new XYSeriesRenderer();
        return rootView;
    }

    /**
     * Asks permission to write to external storage
     */
    public void requestStoragePermission(){
        // Shows a rationale dialog only when write permission is missing; its OK button asks the
        // system with request code 1. The request is asynchronous, so the calling click goes on
        // and still sees the permission denied.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertBuilder.setTitle(getString(R.string.permission_required));
            alertBuilder.setMessage(R.string.write_file_permission);
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });
            alertBuilder.show();
        }
    }
    /**
     * Returns to the gyroscope fragment
     */
    private void returnToGyroscope() {
        // cancel(true) interrupts the update loop so it stops touching this renderer, and the
        // listener is removed before the swap so no events reach the replaced fragment. updateTask
        // is created in onResume, so this must run after it.
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        GyroscopeFragment fragment = new GyroscopeFragment();
        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }
    ////////SENSOR READINGS//////////////////////////
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every reading first updates elapsedTime, the fractional seconds since onCreateView.
        elapsedTime = (System.currentTimeMillis() - startTimeMillis) / 1000;
        DecimalFormat df = new DecimalFormat("0.00");
        // The default gyroscope is looked up again on each event so its maximum range can be shown
        // with two decimals.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        final String maximumRange = df.format(sensor.getMaximumRange());
        maxRangeView.setTextColor(Color.WHITE);
        maxRangeView.setText(getString(R.string.maximum_range) + maximumRange);
        ////////////////////////
        gyroX = event.values[0];
        gyroY = event.values[1];
        gyroZ = event.values[2];
        ///FIX/REMOVE OFFSET FOR PLOTTING///
        if (offsetX > 0) {
            // Both branches subtract the stored offset, since adding the absolute value of a
            // negative offset is the same. For example, a reading of 1.00 with offsetX -0.20 gives
            // 1.20, and with offsetX 0.20 gives 0.80.
            gyroX = gyroX - offsetX;
        } else {
            gyroX = gyroX + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            gyroY = gyroY - offsetY;
        } else {
            gyroY = gyroY + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            gyroZ = gyroZ - offsetZ;
        } else {
            gyroZ = gyroZ + Math.abs(offsetZ);
        }
        ///////////////////////////////////
        String lastValueResult = df.format(lastValue);
        // Two-decimal strings with the locale's decimal separator feed both the text views and the
        // CSV rows.
        String formattedX = df.format(gyroX);
        String formattedY = df.format(gyroY);
        String formattedZ = df.format(gyroZ);
        //Save Data////////////////////
        if (recordState == 1 && playState == 0 && baseline >= 0 && !useLocalTime) {
            // Rows are added only while recording and not paused. The time column is seconds since
            // recording started and ignores pauses, so a pause leaves a jump in time rather than
            // shifting later rows.
            recordElapsed = (System.currentTimeMillis() - recordStartMillis) / 1000;
            formattedTime = decimalFormat.format(recordElapsed);
            recordedLines.add(formattedTime + csvSeparator);
            recordedLines.add(formattedX + csvSeparator);
            recordedLines.add(formattedY + csvSeparator);
            recordedLines.add(formattedZ + "\n");
            sampleCounter++;
        }
        // Local-time rows use the wall clock with pattern HH:mm:ss:SSS, a colon before the
        // milliseconds too; exactly one of the two branches runs for a recorded sample because
        // they differ only in useLocalTime.
        if (recordState == 1 && playState == 0 && baseline >= 0 && useLocalTime){
            String formattedLocalTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            recordedLines.add(formattedLocalTime + csvSeparator);
            recordedLines.add(formattedX + csvSeparator);
            recordedLines.add(formattedY + csvSeparator);
            recordedLines.add(formattedZ + "\n");
            sampleCounter++;
        }
        // sampleCounter rises only while recording, so this write happens once per 100 recorded
        // samples and the buffer then starts empty; after a write error the exception is printed
        // and the buffered rows are still dropped.
        if (sampleCounter == 100) { //when we get to 100 samples, save to file and clear data
            String lines = "";
            for (String s : recordedLines) {
                lines = lines + s;
            }
            try {
                logWriter.append(lines);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCounter = 0;
            recordedLines.clear();
        }
        //TextViews//
        xValuesView.setText("x: " + formattedX + " ");
        // The labels show the corrected values; y appears only here and in the file.
        yValuesView.setText("y: " + formattedY + " ");
        zValuesView.setText("z: " + formattedZ + "       ");
    }
    //ON PAUSE //////////////////////////////////////////
    @Override
    public void onPause() {
        // The update loop stops while the fragment is in the background; the sensor listener stays
        // registered during a recording so samples keep reaching recordedLines and the file.
        updateTask.cancel(true);
        if(recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // If a recording is still running, the buffered rest is appended and the writer closed,
        // which also flushes it, so the file holds every row even though no save dialog appears.
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String input = "";
                for (String s : recordedLines) {
                    input = input + s;
                }
                logWriter.append(input);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordedLines.clear();
            recordState = 0;
        }
        super.onDestroy();
    }
    // ON RESUME  ///////////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
        // Unregisters first so the registrations at the end do not pile onto those from an earlier
        // resume, and cancels any unfinished update task before starting a new one.
        sensorManager.unregisterListener(this);
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        //Update task
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean graphX = sharedPreferences.getBoolean("axisGX", true);
        boolean graphY = sharedPreferences.getBoolean("axisGY", true);
        boolean graphZ = sharedPreferences.getBoolean("axisGZ", true);
        boolean linesmall = sharedPreferences.getBoolean("linesmall", false);
        boolean linemedium = sharedPreferences.getBoolean("linemedium", false);
        boolean linelarge = sharedPreferences.getBoolean("linelarge", false);
        // Offsets fall back to their current values when the preference keys are missing, which is
        // 0 on first use.
        offsetX = sharedPreferences.getFloat("offsetxg", offsetX);
        offsetY = sharedPreferences.getFloat("offsetyg", offsetY);
        offsetZ = sharedPreferences.getFloat("offsetzg", offsetZ);
        //Keep screen on
        boolean keepScreenOn = sharedPreferences.getBoolean("screen_on", false);
        // FLAG_KEEP_SCREEN_ON follows the screen_on preference and is added or cleared on every
        // resume.
        if (keepScreenOn == true) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Both renderers get 3 by default; the line preferences are checked small (1), medium (3),
        // large (5), so if several are set the last one checked wins, e.g. small and large give 5.
        xRenderer.u(3);
        zRenderer.u(3);
        if (linesmall) {
            xRenderer.u(1);
            zRenderer.u(1);
        }
        if (linemedium) {
            xRenderer.u(3);
            zRenderer.u(3);
        }
        if (linelarge) {
            xRenderer.u(5);
            zRenderer.u(5);
        }
        //Refresh fragment if graphs were deselected
        if (graphX == true && graphY == true && graphZ == true){
            GyroscopeFragment fragment = new GyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (graphX == true && graphY == true && graphZ == false){
            XYGyroscopeFragment fragment = new XYGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (graphX == false && graphY == true && graphZ == true){
            YZGyroscopeFragment fragment = new YZGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (graphX == true && graphY == false && graphZ == false){
            XGyroscopeFragment fragment = new XGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (graphX == false && graphY == true && graphZ == false){
            YGyroscopeFragment fragment = new YGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (graphX == false && graphY == false && graphZ == true){
            ZGyroscopeFragment fragment = new ZGyroscopeFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        // These reloads repeat loadPreferences except for the separator and the moving-average
        // flag, which change only on a record tap.
        useLocalTime = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = sharedPreferences.getBoolean("fastest", false);
        gameEnabled = sharedPreferences.getBoolean("game", false);
        uiEnabled = sharedPreferences.getBoolean("ui", false);
        normalEnabled = sharedPreferences.getBoolean("normal", false);
        /**
         * Initialize the GraphicalView and ToolBars
         *************************************************************************************/
        if (chartView == null) {
            // The chart is created once per fragment instance and added to the chart container;
            // later resumes reuse it and keep the plotted points.
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            // The long click is consumed only when getCurrentSeriesAndPoint returns something;
            // otherwise it passes on.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            // Enable Zoom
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
            layout.addView(chartView, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
        }
        /** Sets initial sampling rate to fastest*/
        if(fastestEnabled || normalEnabled || uiEnabled || gameEnabled){
            // Each set flag registers the same listener again at its own rate; with none set, the
            // gyroscope is registered at the fastest rate.
            if(fastestEnabled){
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if(gameEnabled){
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            }
            if(uiEnabled){
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
            }
            if(normalEnabled){
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        }
    }
    //UPDATE TASK//////////////////////////////////////////
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... contexts) {
            // Each pass sleeps 10 ms, checks for cancellation, adjusts the time axis and publishes
            // a tick, so the chart updates at most about 100 times a second. The loop has no other
            // exit; only cancel ends it.
            int counter = 0;
            while (true) {
                try {
                    Thread.sleep(10);
                    final double dSeriesLength = chartRenderer.s0();
                    final double mMaxX = chartRenderer.u0();
                    // ticks counts loop passes, roughly hundredths of a second, and is the x
                    // coordinate in moving-average mode; it is written on this background thread
                    // and read on the UI thread.
                    ticks = ticks+1;
                    // cancel(true) interrupts the sleep, the exception is caught below, and the
                    // next pass returns here after one more sleep.
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }
                    //FIX FOR AXIS OUTSIDE BOUNDS
                    if ((dSeriesLength != Double.MAX_VALUE && dSeriesLength != -Double.MAX_VALUE)
                            || (mMaxX != Double.MAX_VALUE && mMaxX != -Double.MAX_VALUE)) {
                        //ADJUSTMENT OF TIME AXIS
                        chartRenderer.G0();
                        // The block runs when either renderer value is not plus or minus
                        // Double.MAX_VALUE. newXTick is mMax less the gap between the two values,
                        // e.g. mMax 30, dSeriesLength 20 and mMaxX 25 give 30 - 5 = 25.
                        final double mMax = dataset.d(1).l();
                        double newXTick = mMax - Math.abs(dSeriesLength - mMaxX);
                        //No refresh while paused
                        if (playState == 1){
                            // While paused, only l1(true, true) is called and the bounds are left
                            // alone; while playing, l1(false, true) is followed by o1 and q1 with
                            // mMax and newXTick.
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(mMax);
                            chartRenderer.q1(newXTick);
                        }
                    }
                    publishProgress(counter);
                    counter++;
                } catch (Exception e) {
                    // Any exception, the interrupt from cancel(true) included, is printed and the
                    // loop goes on.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread for each published tick and feeds the latest reading to the
            // series; nothing is added while paused.
            super.onProgressUpdate(progress);
            if (playState != 1) {
                if (movingAverageEnabled) {
                    // The newest x and z go into slot historyIndex, which wraps to 0 after slot 3.
                    xHistory[historyIndex] = gyroX;
                    zHistory[historyIndex] = gyroZ;
                    historyIndex++;
                    if (historyIndex == xHistory.length) {
                        historyIndex = 0;
                    }
                    // No point is added until slot 3 holds a nonzero x, so not before the fourth
                    // tick; then each point is the mean of four slots, e.g. 0.1, 0.2, 0.3 and 0.4
                    // give 0.25. Ticks with no new sensor event repeat the last reading.
                    if (xHistory[3] != 0) {
                        xSeries.a(ticks - (pausedSeconds / 1000), (xHistory[0] + xHistory[1] + xHistory[2] + xHistory[3]) / 4);
                        zSeries.a(ticks-(pausedSeconds/1000), (zHistory[0] + zHistory[1] + zHistory[2] + zHistory[3])/4);
                    }
                } else {
                    // Plain mode uses elapsedTime minus pausedTotal so the time spent paused is
                    // taken out of the plot, e.g. elapsedTime 12.5 with pausedTotal 3 gives 9.5.
                    xSeries.a(elapsedTime - pausedTotal, gyroX);
                    zSeries.a(elapsedTime-pausedTotal, gyroZ);
                }
            }
            final double mMax = dataset.d(1).l();
            // While mMax - 21 is below 3, that is mMax below 24, q1 and o1 get offset and mMax on
            // every tick, e.g. mMax 10 gives offset -11; from 24 on this step does nothing and
            // only the background loop sets them.
            final double offset = mMax - 21;
            if (offset < 3) {
                chartRenderer.q1(offset);
                chartRenderer.o1(mMax);
            }
            // chartView stays null until onResume creates it, and c() is called only while
            // playing, so a paused chart is left as it is.
            if (chartView != null) {
                if (playState != 1) {
                    chartView.c();
                }
            }
        }
    }
}
