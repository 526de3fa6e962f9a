/*
 * Reads the device accelerometer, or the gravity sensor when the "kalman" preference is on, and
 * converts each reading to g by dividing by 9.8. It applies user offsets and optional low-pass
 * smoothing, then shows x, y, z and the total magnitude as text. A background task ticks every 100
 * ms and publishes progress, so the chart's series grow on the UI thread from whatever values
 * onSensorChanged stored last. The floating button starts and stops a CSV recording: rows collect
 * in logBuffer and are appended to logWriter in batches of 100, with the writer opened on the
 * first tap and closed on the second. On create and on resume, the axis preferences may replace
 * this fragment in content_frame with another accelerometer fragment.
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

import sensor.processing.filter.lowpass.LowPassFilter;
import sensor.processing.filter.lowpass.impl.SmoothingFilter;

public class XYZAccelerometerFragment extends Fragment implements SensorEventListener {
    /**
     * Filled in onCreateView and rewritten on every sensor event, so they always show the latest
     * reading, not the charted one.
     */
    TextView xValuesText, yValuesText, zValuesText, maxRangeText, gValueText;
    Sensor accelerometer;
    private XYSeries seriesX, seriesY, seriesZ;
    private SensorManager sensorManager;
    private GraphicalView chartView;
    private LowPassFilter lowPassFilter;
    /**
     * fftEnabled comes from the "fftgforce" preference; when true, onResume swaps this fragment
     * for the FFT fragment.
     */
    boolean useLocalTime, fftEnabled = false;
    private boolean fastSampling, gameMode, uiMode, normalMode;
    boolean lowPassEnabled = false;
    boolean kalmanEnabled, movingAverageEnabled;
    /**
     * Offsets are in g and are read from preferences in onResume. Both branches in onSensorChanged
     * compute value minus offset: for offsetZ = -0.02 the reading becomes accelZ + 0.02, and for
     * offsetZ = 0.02 it becomes accelZ - 0.02.
     */
    float offsetX, offsetY, offsetZ;
    double magnitudeLimit;
    /**
     * rawValues receives a copy of the event values before filtering, so the filter gets its own
     * array rather than the one owned by the sensor event.
     */
    private float[] rawValues = new float[3], filteredValues = new float[3];
    /**
     * elapsedSeconds is the chart's x coordinate and grows by 0.1 per background tick.
     * recordStartMillis is the wall-clock start of a recording, and recordSeconds is the time
     * column written for each row.
     */
    double elapsedSeconds, recordStartMillis = 0, recordSeconds = 0;
    XYSeriesRenderer rendererX = new XYSeriesRenderer();
    XYSeriesRenderer rendererY = new XYSeriesRenderer();
    XYSeriesRenderer rendererZ = new XYSeriesRenderer();
    /**
     * csvSeparator starts as "," and loadPreferences switches it to ";" when the locale uses a
     * decimal comma. Without that switch a value written as 0,98 would split into two columns.
     */
    String timeText, csvSeparator = ",";
    char decimalSeparator;
    double magnitude = 0;
    /**
     * shortFormat (three decimals) formats the time column, longFormat (five decimals) formats
     * logged axis values and the maximum range, and twoDigitFormat formats on-screen text and the
     * magnitude column. Each uses the default locale's symbols, so the decimal mark follows
     * decimalSeparator.
     */
    DecimalFormat shortFormat = new DecimalFormat("0.000");
    DecimalFormat longFormat = new DecimalFormat("0.00000");
    File storageDir = Environment.getExternalStorageDirectory();
    InputMethodManager inputMethodManager;
    protected Update updateTask;
    /**
     * sampleCount is the number of rows buffered since the last append to logWriter; it resets to
     * 0 on reaching 100.
     */
    private int sampleCount = 0;

    private String magnitudeText;
    private BufferedWriter logWriter;
    private String fileName = "";
    private XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    /**
     * pauseStartMillis and pauseEndMillis are SystemClock.uptimeMillis readings taken on the pause
     * button. accumulatedPause is subtracted from elapsedSeconds on every plotted point, so time
     * spent paused does not leave a gap on the chart.
     */
    long pauseStartMillis = 0, pauseEndMillis = 0, pausedSeconds = 0, accumulatedPause = 0;
    public String xFormatted, yFormatted, zFormatted;
    DecimalFormat twoDigitFormat = new DecimalFormat("0.00");
    private float accelX = 0, accelY = 0, accelZ = 0;
    /**
     * Each sample adds five strings: time, x, y and z each followed by csvSeparator, and then the
     * magnitude followed by a newline. A full batch of 100 rows is therefore 500 entries.
     */
    ArrayList<String> logBuffer = new ArrayList<>();
    /**
     * pauseState is 0 when running and 1 when paused. A click raises it to 2 only for a moment,
     * and that value is reset to 0 in the same handler.
     */
    public int pauseState = 0;
    /**
     * recordingState is 0 when idle and 1 while recording. The button raises it to 2 to stop, and
     * the stop branch sets it back to 0.
     */
    int recordingState = 0;
    /**
     * The three arrays form a four-slot ring buffer for the moving average. historyIndex is the
     * next slot to write and wraps from 4 back to 0.
     */
    float[] historyX = new float[4];
    float[] historyY = new float[4];
    float[] historyZ = new float[4];
    int historyIndex = 0;

    /**
     * Cancels the update loop before finishing, so the old background thread stops. The activity
     * is then relaunched with its own intent and no animation, which recreates this fragment and
     * rereads every preference.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        Intent intent = getActivity().getIntent(); // restart activity intent
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);

    }

    /**
     * Must run after onCreateView has set decimalSeparator. Before that the field holds the char
     * default, which matches neither branch, so csvSeparator keeps its current value. The four
     * sampling-rate flags read here are used only when onResume registers the sensor listener.
     */
    private void loadPreferences() {
        Context preferenceContext = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preferenceContext);
        if (decimalSeparator == ',') {
            csvSeparator = ";";
        }
        if (decimalSeparator == '.') {
            csvSeparator = ",";
        }

        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        fastSampling = prefs.getBoolean("fastest", false);
        gameMode = prefs.getBoolean("game", false);
        uiMode = prefs.getBoolean("ui", false);
        normalMode = prefs.getBoolean("normal", false);
        movingAverageEnabled = prefs.getBoolean("movingaverage", false);
        kalmanEnabled = prefs.getBoolean("kalman", false);
        fftEnabled = prefs.getBoolean("fftgforce", false);
    }

    public XYZAccelerometerFragment() {
        new SimpleDateFormat("HH:mm:ss.SSS");
        new XYSeriesRenderer();
    }

    /**
     * Shows the explanation dialog only when write permission is missing; the request itself is
     * sent from the dialog's OK button with request code 1. The FAB handler checks the permission
     * again right after calling this, so a tap that only triggers the dialog does not start a
     * recording.
     */
    public void checkWritePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            {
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

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * Builds the view and then does all setup that needs only the activity: locale separator,
     * preferences, axis-based fragment swap, sensor lookup, button handlers and chart renderer
     * styling. The chart view itself is created later in onResume, which reads the container
     * through getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_accelerometer, container, false);
        BottomNavigationView bottomNavigationView = rootView.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // The "graph" item leaves fragment null, so choosing it keeps this
                        // fragment. Returning false tells the navigation view not to mark the
                        // tapped item as selected.
                        Fragment fragment = null;
                        switch (item.getItemId()) {
                            case R.id.multichart:
                                fragment = new AccelerometerFragmentMultiGXYZ();
                                break;
                            case R.id.graph:
                                break;
                            case R.id.vector:
                                fragment = new VectorAccelerometerFragment();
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
        //Validate decimal separator by Locale
        Locale.getDefault();
        // The no-argument DecimalFormatSymbols uses the default locale. Its separator must be set
        // before loadPreferences runs a few lines below, since that method picks the CSV separator
        // from it.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

        xValuesText = rootView.findViewById(R.id.x_values);
        yValuesText = rootView.findViewById(R.id.y_values);
        zValuesText = rootView.findViewById(R.id.z_values);
        maxRangeText = rootView.findViewById(R.id.max_range_textView);
        gValueText = rootView.findViewById(R.id.valueg);

        Context showAxisContext = getActivity();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(showAxisContext);
        // The four axis flags default to true. Each if-block below matches one combination and
        // replaces this fragment. The combinations x+y+z without g, and all four off, match none
        // of the blocks, so this fragment stays only in those two cases.
        boolean agx = pref.getBoolean("axisAG", true);
        boolean axx = pref.getBoolean("axisAX", true);
        boolean ayx = pref.getBoolean("axisAY", true);
        boolean azx = pref.getBoolean("axisAZ", true);

        loadPreferences();

        // commit() schedules the replacement instead of running it at once, so the rest of
        // onCreateView still runs and this fragment still builds its own view and chart.
        if (agx == true && axx == true && ayx == true && azx == true) {
            Fragment fragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == true && ayx == true && azx == false) {
            Fragment fragment = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == true && ayx == false && azx == true) {
            Fragment fragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == false && ayx == true && azx == true) {
            Fragment fragment = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == true && ayx == false && azx == false) {
            Fragment fragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == true && ayx == false && azx == false) {
            Fragment fragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == false && ayx == true && azx == false) {
            Fragment fragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == false && ayx == false && azx == true) {
            Fragment fragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == true && ayx == true && azx == false) {
            Fragment fragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == true && ayx == false && azx == true) {
            Fragment fragment = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == false && ayx == true && azx == true) {
            Fragment fragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == false && ayx == true && azx == false) {
            Fragment fragment = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == false && ayx == false && azx == true) {
            Fragment fragment = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == false && ayx == false && azx == false) {
            Fragment fragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        //Accelerometer enumeration check and instantiation
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no such sensor. The range lookup below
        // is wrapped in a catch for that reason.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        float maxRange = 0;
        try {
            // Converts the sensor's maximum range from m/s² to g; a range of 78.4 shows as
            // 8.00000. If accelerometer is null, the exception is caught and the label shows
            // 0.00000.
            maxRange = (float) (accelerometer.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String formattedRange = longFormat.format(maxRange);
        maxRangeText.setTextColor(Color.WHITE);
        maxRangeText.setText(getString(R.string.maximum_range) + formattedRange);

        // This chooses the same sensor type that onResume registers, which looks it up again with
        // the same rule.
        if (kalmanEnabled == true) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        } else {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        chartRenderer.W(true);
        final FloatingActionButton fab = rootView.findViewById(R.id.fab);
        final ImageButton imageButton = rootView.findViewById(R.id.imageButton);
        final ImageButton restartButton = rootView.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();
        Context appContext = getActivity().getApplicationContext();
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Posting requestLayout defers it until the button has been attached and laid out once.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Drives recording as a small state machine. Each tap with write permission granted
        // increments recordingState: at 1 the writer opens and the header is written, and at 2 the
        // buffered rows are flushed, the writer is closed and the user is asked for a file name.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    checkWritePermission();
                }

                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    //When just starting recording. if folder doesn't exist in storage, create it
                    File accelFolder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!accelFolder.exists()) {
                        accelFolder.mkdir();
                    }
                    // recordingState moves only when permission is granted. Without it the checks
                    // below match neither 1 nor 2 and the tap does nothing further.
                    recordingState = recordingState + 1;
                }

                loadPreferences();
                //load preferences has a check if decimal separator from locale is a comma
                //if it is, then value of csv file separator changes to a semicolon

                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log" + ".csv");
                if (recordingState == 1) {//1 = first click starts recording, 2 = second click finishes it
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    final String mDate = dateFormat.format(calendar.getTime());
                    fileName = mDate;

                    // The pattern has exactly one space, between date and time, and removing it
                    // joins the two into one token used as the default file name.
                    fileName = fileName.replaceAll("\\s+", "");
                    //remove white spaces from file name

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartMillis = System.currentTimeMillis();
                    try {
                        logWriter = new BufferedWriter(new FileWriter(storageDir +
                                "/PhysicsToolboxSuitePro/" + "accelerometer_log" + ".csv"));
                        // For a comma locale this writes time;gFx;gFy;gFz;TgF, otherwise
                        // time,gFx,gFy,gFz,TgF, matching the five fields appended per row in
                        // onSensorChanged.
                        logWriter.write("time" + csvSeparator + "gFx" + csvSeparator + "gFy" +
                                csvSeparator + "gFz" + csvSeparator + "TgF" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On failure the state returns to 0 and the handler exits, so the button
                        // icon stays unchanged and the next tap tries to start again.
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }


                // Stops recording. Rows not yet flushed in a 100-row batch are joined and appended
                // before close. If the write fails, the writer is still closed, and the naming
                // dialog below is shown anyway.
                if (recordingState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        String text = "";
                        for (String element : logBuffer) {
                            text += element;
                        }
                        logWriter.append(text);
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    //ask for file name and rename old one
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));
                    final EditText editText = new EditText(getActivity().getApplicationContext());
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is empty, so this leaves fileName unchanged, and the box
                    // opens showing the timestamp name for the user to edit.
                    fileName = editText.getText().toString() + fileName;
                    editText.setText("");
                    editText.append(fileName);

                    alert.setView(editText);
                    // Runs when the user confirms, which is after the rest of the stop branch has
                    // already finished. The name is saved under "fileName" and the log is renamed.
                    // If the rename fails, the share and snackbar use the original file and name.
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            fileName = editText.getText().toString();
                            final SharedPreferences.Editor editor = appPrefs.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            //rename the log file to the chosen name
                            File to = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            boolean success = file.renameTo(to);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                to = file;
                                fileName = "accelerometer_log";
                            }

                            // The authority string must match the FileProvider declared for the
                            // app. The read-URI grant lets the chosen target app open the file.
                            final Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", to);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_using)));

                            // An empty listener is still needed so the indefinite snackbar gets a
                            // dismiss action; a snackbar hides itself after its action is clicked.
                            final View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            };

                            final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv"
                                    , Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), onClickListener);

                            snackbar.show();
                            InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(),0);

                        }
                    });
                    // show() does not block, so the lines below run at once. The button icon,
                    // recording state and buffer are reset before the user has named the file.
                    alert.show();
                    // Focusing the box and forcing the soft keyboard lets the user type the name
                    // immediately. The OK handler hides the keyboard again.
                    editText.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    logBuffer.clear();
                    // Stopping while paused closes the open pause: its length is folded into
                    // accumulatedPause so the chart's time axis skips it, and pauseState returns
                    // to 0 so samples are logged again.
                    if (pauseState == 1) {
                        accumulatedPause += (SystemClock.uptimeMillis() - pauseStartMillis + accumulatedPause) / 1000;
                    }
                    pauseState = 0;
                    imageButton.setImageResource(R.drawable.pause);
                }
            }
        });

        // The first tap notes the pause start. The second turns the elapsed time into whole
        // seconds with integer division and adds it to accumulatedPause. With no earlier pause,
        // 3000 ms gives 3 and 2999 ms gives 2. The sensor keeps running while paused; rows are
        // simply not logged, and the CSV time column, based on wall time since the recording
        // started, still includes the paused interval.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseState = pauseState + 1;

                if (pauseState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    pauseStartMillis = SystemClock.uptimeMillis();

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }

                if (pauseState == 2) {
                    imageButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    long pauseMillis = pauseEndMillis - pauseStartMillis;
                    pausedSeconds = pauseMillis + accumulatedPause;
                    pausedSeconds = pausedSeconds / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;

                    //Add paused seconds to accumulated paused seconds variable
                    accumulatedPause += pausedSeconds;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Restarting rebuilds the whole screen, which also resets the chart because a new fragment
        // and its series are created.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartActivity();
            }
        });

        //Screen density
        int densityDpi = getResources().getDisplayMetrics().densityDpi;

        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                new XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 35, 40, 0});
                chartRenderer.j1(34);
                chartRenderer.U(34);
                chartRenderer.Y(34);
                chartRenderer.Z(34);
                new XYSeries(getString(R.string.g_force));
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                new XYSeries(getString(R.string.g_force));
                break;
            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                new XYSeries(getString(R.string.g_force));
                if (getResources().getDisplayMetrics().densityDpi > 480
                        && getResources().getDisplayMetrics().densityDpi < 640) {
                    //densities between xxhdpi and xxxhdpi
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                    new XYSeries(getString(R.string.g_force));
                }
                break;
        }

        //Set titles for graph and axes
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.g_force_meter));
        chartRenderer.Q(true);
        chartRenderer.S(android.graphics.Color.rgb(33,33,33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.g_force));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(android.graphics.Color.rgb(33,33,33));
        chartRenderer.R(android.graphics.Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);
        rendererX.f(Color.rgb(244, 67, 54));
        rendererY.f(Color.rgb(76, 175, 80));
        rendererZ.f(Color.rgb(33, 150, 243));
        chartRenderer.a(rendererX);
        chartRenderer.a(rendererY);
        chartRenderer.a(rendererZ);

        // These three series, added to chartDataset in the order x, y, z, are the ones the
        // background task's progress updates fill with points.
        seriesX = new XYSeries("x");
        seriesY = new XYSeries("y");
        seriesZ = new XYSeries("z");

        chartDataset.b(seriesX);
        chartDataset.b(seriesY);
        chartDataset.b(seriesZ);

        new XYSeriesRenderer();

        return rootView;
    }

    /**
     * The update loop is always cancelled, but the sensor listener stays registered while
     * recording, so rows keep being logged and batched while the fragment is not visible.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        if (recordingState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * If the fragment is destroyed mid-recording, the listener is removed first so no new rows
     * arrive. The remaining rows are then written and the file is closed. No naming dialog runs,
     * so the data stays in accelerometer_log.csv.
     */
    @Override
    public void onDestroy() {
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String text = "";
                for (String element : logBuffer) {
                    text += element;
                }
                logWriter.append(text);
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
        // Removing the listener first means the registration at the end of this method does not
        // stack on a listener kept alive by onPause during a recording.
        sensorManager.unregisterListener(this);

        //Update task
        loadPreferences();

        // cancel(true) interrupts the worker thread. Thread.sleep throws, the loop's catch prints
        // the error, and the next pass sees isCancelled() and returns.
        if (updateTask != null) {
            if (updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                updateTask.cancel(true);
            }
        }

        // An AsyncTask instance can be executed only once, so each resume starts a fresh one.
        updateTask = new Update();
        Context context = getActivity().getApplicationContext();
        updateTask.execute(context);

        Context showAxisContext = getActivity().getApplicationContext();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(showAxisContext);
        boolean agx = pref.getBoolean("axisAG", true);
        boolean axx = pref.getBoolean("axisAX", true);
        boolean ayx = pref.getBoolean("axisAY", true);
        boolean azx = pref.getBoolean("axisAZ", true);
        boolean linesmallx = pref.getBoolean("linesmall", false);
        boolean linemediumx = pref.getBoolean("linemedium", false);
        boolean linelargex = pref.getBoolean("linelarge", false);
        boolean screenonx = pref.getBoolean("screen_on", false);

        //Instantiate FFT fragment if enabled
        if (fftEnabled) {
            Fragment fragment = new FftAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        //get offset values
        offsetX = pref.getFloat("offsetx", offsetX);
        offsetY = pref.getFloat("offsety", offsetY);
        offsetZ = pref.getFloat("offsetz", offsetZ);

        //Low pass filter status
        lowPassEnabled = pref.getBoolean("lowpass", false);

        // A filter is created only when the preference is on. onSensorChanged calls it only under
        // the same flag, so the field can stay null otherwise.
        if (lowPassEnabled == true) {
            lowPassFilter = new SmoothingFilter();
            lowPassFilter.setSmoothingFactor(0.18f);
        }

        //Keep Screen On preference
        if (screenonx == true) {
            getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //Line thickness
        rendererX.u(4);
        rendererY.u(4);
        rendererZ.u(4);
        if (linesmallx == true) {
            rendererX.u(3);
            rendererY.u(3);
            rendererZ.u(3);
        }
        if (linemediumx == true) {
            rendererX.u(4);
            rendererY.u(4);
            rendererZ.u(4);
        }
        if (linelargex == true) {
            rendererX.u(7);
            rendererY.u(7);
            rendererZ.u(7);
        }

        // The same axis-combination swap as in onCreateView is repeated here, so preference
        // changes made on another screen take effect when this fragment resumes.
        if (agx == true && axx == true && ayx == true && azx == true) {
            Fragment fragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == true && ayx == true && azx == false) {
            Fragment fragment = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == true && ayx == false && azx == true) {
            Fragment fragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == false && ayx == true && azx == true) {
            Fragment fragment = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == true && ayx == false && azx == false) {
            Fragment fragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == true && ayx == false && azx == false) {
            Fragment fragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == false && ayx == true && azx == false) {
            Fragment fragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == false && ayx == false && azx == true) {
            Fragment fragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == true && ayx == true && azx == false) {
            Fragment fragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == true && ayx == false && azx == true) {
            Fragment fragment = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == false && axx == false && ayx == true && azx == true) {
            Fragment fragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == false && ayx == true && azx == false) {
            Fragment fragment = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == false && ayx == false && azx == true) {
            Fragment fragment = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (agx == true && axx == false && ayx == false && azx == false) {
            Fragment fragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // The chart view is created once, on the first resume, because getView() is only available
        // after onCreateView. Later resumes reuse it, so it is not added to the layout twice.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), chartDataset, chartRenderer);

            chartRenderer.V(true);

            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press only when a series point lies under
                    // the touch.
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

            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // With no rate preference set, the listener uses the fastest rate. Otherwise each flag
        // that is true makes its own registerListener call at that rate, for the gravity sensor in
        // kalman mode and for the accelerometer otherwise.
        if (kalmanEnabled == true) {
            if (fastSampling == false && normalMode == false && uiMode == false && gameMode == false) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                if (fastSampling == true) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (gameMode == true) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
                }
                if (uiMode == true) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
                }
                if (normalMode == true)
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            if (fastSampling == false && normalMode == false && uiMode == false && gameMode == false) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                if (fastSampling == true) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (gameMode == true) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                }
                if (uiMode == true) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                }
                if (normalMode == true)
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Runs for every sensor event on the UI thread. Each reading is divided by 9.8 to get g and
     * corrected by the offsets. If the low-pass filter is on, the filtered values replace them.
     * The magnitude is then computed, the text views are updated and, while recording and not
     * paused, one CSV row is buffered. For example, values (0, 0, 9.8) with offsetZ 0.02 give
     * accelZ 0.98 and magnitude 0.98.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        //(float) (x/StandardGravity)
        accelX = (float) (event.values[0] / 9.8);
        accelY = (float) (event.values[1] / 9.8);
        accelZ = (float) (event.values[2] / 9.8);

        accelX = (offsetX > 0) ? accelX - offsetX : accelX + Math.abs(offsetX);
        accelY = (offsetY > 0) ? accelY - offsetY : accelY + Math.abs(offsetY);
        accelZ = (offsetZ > 0) ? accelZ - offsetZ : accelZ + Math.abs(offsetZ);

        float valueX = event.values[0];
        float valueY = event.values[1];
        float valueZ = event.values[2];

        if (lowPassEnabled == true) {
            System.arraycopy(event.values, 0, rawValues, 0, event.values.length);
            filteredValues = lowPassFilter.filter(rawValues);
            valueX = filteredValues[0];
            valueY = filteredValues[1];
            valueZ = filteredValues[2];
            accelX = (float) (valueX / 9.8);
            accelY = (float) (valueY / 9.8);
            accelZ = (float) (valueZ / 9.8);
        }

        // The magnitude is the Euclidean norm of the three g values: (0.6, 0.8, 0) gives 1.00.
        magnitude = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);
        magnitudeText = twoDigitFormat.format(magnitude);

        gValueText.setText(" = " + magnitudeText);

        String xText = twoDigitFormat.format(accelX);
        String yText = twoDigitFormat.format(accelY);
        String zText = twoDigitFormat.format(accelZ);

        xFormatted = longFormat.format(accelX);
        yFormatted = longFormat.format(accelY);
        zFormatted = longFormat.format(accelZ);

        // The two branches differ only in the time column: seconds since the tap that started
        // recording, or local clock time with milliseconds. A row with the "," separator looks
        // like 1.234,0.01000,0.02000,0.98000,0.98 followed by a newline.
        if (recordingState == 1 && pauseState == 0 && magnitudeLimit >= 0 && !useLocalTime) {
            recordSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000.;
            timeText = shortFormat.format(recordSeconds);
            logBuffer.add(timeText + csvSeparator);
            logBuffer.add(xFormatted + csvSeparator);
            logBuffer.add(yFormatted + csvSeparator);
            logBuffer.add(zFormatted + csvSeparator);
            logBuffer.add(magnitudeText + "\n");
            sampleCount = sampleCount + 1;
        }

        if (recordingState == 1 && pauseState == 0 && magnitudeLimit >= 0 && useLocalTime) {
            String localTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            logBuffer.add(localTime + csvSeparator);
            logBuffer.add(xFormatted + csvSeparator);
            logBuffer.add(yFormatted + csvSeparator);
            logBuffer.add(zFormatted + csvSeparator);
            logBuffer.add(magnitudeText + "\n");
            sampleCount = sampleCount + 1;
        }

        // Every 100 rows the buffer is joined and appended to the writer, then cleared. This
        // bounds memory during long recordings; the final partial batch is written by the stop
        // branch or onDestroy.
        if (sampleCount == 100) {
            String text = "";
            for (String element : logBuffer) {
                text += element;
            }

            try {
                logWriter.append(text);
            } catch (IOException e) {
                e.printStackTrace();
            }

            sampleCount = 0;
            logBuffer.clear();

        }

        xValuesText.setText("x: " + xText + " ");
        yValuesText.setText("y: " + yText + " ");
        zValuesText.setText("z: " + zText + "       ");
    }

    /**
     * The loop runs on a worker thread and sleeps 100 ms per pass. It advances elapsedSeconds and
     * calls publishProgress, so all chart mutation happens in onProgressUpdate on the UI thread.
     * It ends only when isCancelled() is seen after a sleep.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {

            int textIncrease = 0;

            while (true) {

                try {

                    Thread.sleep(100);

                    double start = chartRenderer.s0();
                    double end = chartRenderer.u0();
                    // elapsedSeconds counts ticks rather than measuring time, so the chart's x
                    // axis assumes 0.1 s per pass even if a sleep or pass runs longer.
                    elapsedSeconds = (elapsedSeconds + 0.1);

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }
                    if ((start != Double.MAX_VALUE && start != -Double.MAX_VALUE)
                            || (end != Double.MAX_VALUE && end != -Double.MAX_VALUE)) {

                        double maxLimit = chartDataset.d(0).l();
                        double absoluteValue = maxLimit - Math.abs(start - end);

                        // While paused, the renderer settings are left for the user to adjust.
                        // Otherwise the visible range is recomputed from the newest x value on
                        // each pass.
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);

                            chartRenderer.o1(maxLimit);
                            chartRenderer.q1(absoluteValue);
                        }

                    }


                    publishProgress(textIncrease);
                    textIncrease++;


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
         * Runs on the UI thread after each tick and plots the latest stored g values at x =
         * elapsedSeconds - accumulatedPause. Nothing is added while paused, so the time axis
         * resumes from where the pause began.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (pauseState != 1) {

                // The newest value goes into the ring buffer and the four slots are averaged. For
                // example, x history 1.00, 0.98, 1.02, 1.00 plots 1.00. The check on slot 3 holds
                // back plotting until that slot has received a nonzero value, normally on the
                // fourth tick.
                if (movingAverageEnabled == true) {
                    historyX[historyIndex] = accelX;
                    historyY[historyIndex] = accelY;
                    historyZ[historyIndex] = accelZ;
                    historyIndex++;

                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }

                    //Calculate moving average only when array has values (length = 4)
                    if (historyX[3] != 0) {
                        seriesX.a(elapsedSeconds - accumulatedPause, (historyX[0] + historyX[1] + historyX[2] + historyX[3]) / 4);
                        seriesY.a(elapsedSeconds - accumulatedPause, (historyY[0] + historyY[1] + historyY[2] + historyY[3]) / 4);
                        seriesZ.a(elapsedSeconds - accumulatedPause, (historyZ[0] + historyZ[1] + historyZ[2] + historyZ[3]) / 4);
                    }
                }

                // Without the moving average, the latest value is plotted as is; for low-pass it
                // was already smoothed in onSensorChanged. With the moving average on, only the
                // averaged points are added.
                if (lowPassEnabled == true && movingAverageEnabled == false) {
                    seriesX.a(elapsedSeconds - accumulatedPause, accelX);
                    seriesY.a(elapsedSeconds - accumulatedPause, accelY);
                    seriesZ.a(elapsedSeconds - accumulatedPause, accelZ);
                }

                if (lowPassEnabled == false && movingAverageEnabled == false) {
                    seriesX.a(elapsedSeconds - accumulatedPause, accelX);
                    seriesY.a(elapsedSeconds - accumulatedPause, accelY);
                    seriesZ.a(elapsedSeconds - accumulatedPause, accelZ);
                }

            }

            double maxLimit = chartDataset.d(0).l();
            double minLimit = maxLimit - 21;

            if (minLimit < 3) {
                chartRenderer.q1(minLimit);
                chartRenderer.o1(maxLimit);
            }

            // chartView is null until the first onResume creates it, so early ticks skip it. While
            // paused it is not called, which leaves the last drawn state on screen.
            if (chartView != null) {
                if (pauseState != 1) {
                    chartView.c();
                }
            }

        }
    }

}
