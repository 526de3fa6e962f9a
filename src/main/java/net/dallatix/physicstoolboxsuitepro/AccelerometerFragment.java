/*
 * Reads the device accelerometer (or the gravity sensor when the "kalman" preference is set),
 * converts each reading from m/s² to g by dividing by 9.8, applies per-axis offsets and optional
 * smoothing, and shows x, y, z and total g both as text and as a scrolling four-series chart.
 * Three threads of control share the fields accelX/accelY/accelZ/totalG: the sensor callback
 * writes them, updateDisplay reads them to refresh text and buffer CSV rows, and the Update task
 * reads them every 100 ms to extend the chart. The floating button steps recordState from idle to
 * recording to a save-and-share step. The pause button toggles pauseState, which halts both
 * plotting and row buffering. onCreateView and onResume also hand over to another fragment
 * whenever the axis preferences select a different set of series.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import sensor.processing.filter.lowpass.LowPassFilter;
import sensor.processing.filter.lowpass.impl.SmoothingFilter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class AccelerometerFragment extends Fragment implements SensorEventListener {
    /**
     * Chooses the first CSV column: clock time of day when true, seconds since recording started
     * when false; reloaded from "checkboxPrefLocal" by loadPreferences.
     */
    boolean useLocalTime;
    /**
     * Points at the default accelerometer; it is reassigned in onCreateView and is the sensor
     * registered in onResume when the gravity sensor is not chosen.
     */
    Sensor accelerometer;
    TextView xValueText;
    TextView yValueText;
    TextView zValueText;
    TextView gValueText;
    double sampleTime;
    /**
     * When true, onProgressUpdate plots the mean of the last four samples instead of the latest
     * sample.
     */
    boolean useMovingAverage;
    /**
     * When true, onResume registers the gravity sensor instead of the accelerometer; set only by
     * loadPreferences.
     */
    boolean useKalman;
    TextView maxRangeText;
    /**
     * Set from the "fftgforce" preference; when true, onResume replaces this fragment with the FFT
     * view.
     */
    boolean useFft = false;
    private GraphicalView chartView;
    private org.achartengine.model.XYSeries seriesX;
    private org.achartengine.model.XYSeries seriesY;
    private org.achartengine.model.XYSeries seriesZ;
    /**
     * Scratch copy of the raw event values, fed to the low-pass filter so the sensor's own array
     * is not handed to it.
     */
    private float[] rawValues = new float[3];
    /**
     * The running chart ticker; at most one should run, so every start first cancels the previous
     * one if it has not finished.
     */
    protected Update updateTask;
    /**
     * Filter output in m/s², divided by 9.8 in onSensorChanged to give g.
     */
    private float[] filteredValues = new float[3];
    /**
     * Read from the "lowpass" preference in onResume, which also builds lowPassFilter when it is
     * true; onSensorChanged dereferences the filter only when this flag is set.
     */
    boolean useLowPass = false;
    double startMillis = 0;
    /**
     * Created in onResume only when useLowPass is true, with a smoothing factor of 0.18.
     */
    private LowPassFilter lowPassFilter;
    /**
     * X coordinate of the next plotted point; the Update task adds 0.1 per 100 ms tick, so it
     * tracks running seconds approximately and never resets while the fragment lives.
     */
    double chartTime;
    /**
     * Custom rate from the "customSample" preference (default 1); the game mode turns it into a
     * period of 1000 / rate milliseconds.
     */
    float customSampleRate;
    /**
     * Timer thread that calls updateDisplay in the normal and game modes; it is interrupted before
     * a replacement starts and again in onStop.
     */
    Thread sensorThread;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    /**
     * Decimal separator of the default locale; loadPreferences uses it to pick a CSV field
     * separator that won't clash with the numbers.
     */
    char decimalSeparator;
    private SensorManager sensorManager;
    private org.achartengine.model.XYSeries gSeries;
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    /**
     * The three rate flags come from preferences; fastestEnabled also makes onSensorChanged
     * refresh the display on every event.
     */
    private boolean fastestEnabled;
    private boolean gameEnabled;
    private boolean normalEnabled;
    InputMethodManager inputMethodManager;
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    /**
     * Wall-clock start of the current recording in ms; held as a double, so the elapsed-time
     * division in updateDisplay keeps fractions.
     */
    double recordStartMillis;
    /**
     * Seconds since recordStartMillis; for example, 2500 ms after start gives 2.5, formatted as
     * "2.5000".
     */
    double elapsedSeconds;
    String elapsedText;
    /**
     * Field separator for CSV rows; "," by default, switched to ";" for locales whose decimal
     * separator is a comma.
     */
    String separator = ",";
    /**
     * Four-decimal text of the latest axis values, rebuilt on each updateDisplay call and written
     * into CSV rows.
     */
    public String xString;
    public String yString;
    public String zString;
    /**
     * Two-decimal text of totalG, set in onSensorChanged; it is the last field of each CSV row and
     * the number shown after " = ".
     */
    private String magnitudeString;
    /**
     * Vector magnitude in g of the latest reading, the square root of x² + y² + z².
     */
    double totalG = 0;
    DecimalFormat fourDecimalFormat = new DecimalFormat("0.0000");
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    File externalStorageDir = Environment.getExternalStorageDirectory();
    /**
     * Open only between the first and second press of the record button; rows reach it in batches
     * of 100 and on stop or destroy.
     */
    private BufferedWriter logWriter;
    /**
     * Rows buffered in logLines since the last write; reaching 100 triggers a batch append.
     */
    private int bufferedCount = 0;
    /**
     * Timestamp-based default name for the saved log, later replaced by whatever the user types in
     * the save dialog.
     */
    private String fileName = "";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private  XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    /**
     * Pause bookkeeping: the pause button stamps pauseStartMillis, and on resume it adds the
     * paused span to totalPausedMillis and zeroes both stamps.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    long totalPausedMillis = 0;
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    /**
     * Latest calibrated g values per axis, written by onSensorChanged and read by updateDisplay
     * and the Update task.
     */
    private float accelX = 0;
    private float accelY = 0;
    private float accelZ = 0;
    /**
     * Pending CSV text, five fragments per row (time, x, y, z, total), so 100 rows hold 500
     * entries.
     */
    ArrayList<String> logLines = new ArrayList<String>();
    /**
     * 0 means running and 1 means paused; 2 appears only briefly inside the pause button handler
     * before it is reset to 0.
     */
    public int pauseState = 0;
    /**
     * 0 idle, 1 recording; 2 exists only during the stop press, which resets it to 0 after saving.
     */
    int recordState = 0;
    /**
     * Per-axis calibration offsets in g, loaded in onResume using the current values as defaults.
     */
    float offsetX;
    /**
     * Next slot of the four-slot moving-average ring, cycling 0, 1, 2, 3, 0.
     */
    int historyIndex;
    float offsetY;
    float offsetZ;
    /**
     * Four-sample rings for the moving average, one per axis plus one for the magnitude.
     */
    float[] historyX = new float[4];
    float[] historyY = new float[4];
    float[] historyZ = new float[4];
    float[] historyMagnitude = new float[4];
    public XYSeriesRenderer totalRenderer = new XYSeriesRenderer();

    /**
     * Public no-argument constructor, which the platform needs in order to recreate the fragment.
     */
    public AccelerometerFragment() {
    }

    /**
     * Inflates the layout, wires the navigation, record, pause and restart buttons, and builds the
     * chart dataset; the chart view itself is attached later in onResume, once getView() is
     * available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_accelerometer, container, false);
        BottomNavigationView bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
        // The bottom bar swaps in another accelerometer fragment; the "graph" item is this view,
        // so it does nothing.
        bottomNavigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.graph:

                                break;
                            case R.id.multichart:
                                selectedFragment = new AccelerometerFragmentMultiGXYZ();
                                break;
                            case R.id.vector:
                                selectedFragment = new VectorAccelerometerFragment();
                                break;
                        }
                        if (selectedFragment != null) {
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }
                        // Returning false means the tapped item is not marked as selected in the
                        // bar.
                        return false;
                    }
                });


        Locale locale = Locale.getDefault();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Read once here; loadPreferences uses it on every call to pick the CSV separator.
        decimalSeparator = dfs.getDecimalSeparator();


        xValueText = (TextView) view.findViewById(R.id.x_values);
        yValueText = (TextView) view.findViewById(R.id.y_values);
        zValueText = (TextView) view.findViewById(R.id.z_values);
       maxRangeText = (TextView) view.findViewById(R.id.max_range_textView);
        gValueText = (TextView) view.findViewById(R.id.valueg);
        gValueText.setTextColor(Color.WHITE);

        SharedPreferences prefsG = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean chartG = prefsG.getBoolean("axisAG", true);
        boolean chartX = prefsG.getBoolean("axisAX", true);
        boolean chartY = prefsG.getBoolean("axisAY", true);
        boolean chartZ = prefsG.getBoolean("axisAZ", true);


        // On the very first launch the flag is cleared, the intro activity starts and the hosting
        // activity finishes.
        boolean isFirstRun = prefsG.getBoolean("FIRSTRUN",true);
        if (isFirstRun) {

            SharedPreferences.Editor editor = prefsG.edit();
            editor.putBoolean("FIRSTRUN", false);
            editor.commit();

            startActivity(new Intent(getActivity(), Intro.class));
            getActivity().finish();

        }


        // Each block below replaces this fragment with a view for one exact combination of the
        // four axis preferences. Fourteen combinations are covered; with all four on, or all four
        // off, no block matches and this fragment stays.
        if (chartG && chartX && chartY && !chartZ) {
            Fragment newFragment = new GXYAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && chartX && !chartY && chartZ) {
            Fragment newFragment = new GXZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && !chartX && chartY && chartZ) {
            Fragment newFragment = new GYZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && chartX && !chartY && !chartZ) {
            Fragment newFragment = new GXAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && chartX && !chartY && !chartZ) {
            Fragment newFragment = new XAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && !chartX && chartY && !chartZ) {
            Fragment newFragment = new YAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && !chartX && !chartY && chartZ) {
            Fragment newFragment = new ZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && chartX && chartY && chartZ) {
            Fragment newFragment = new XYZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && chartX && chartY&& !chartZ) {
            Fragment newFragment = new XYAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && chartX && !chartY && chartZ) {
            Fragment newFragment = new XZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && !chartX && chartY && chartZ) {
            Fragment newFragment = new YZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && !chartX && chartY && !chartZ) {
            Fragment newFragment = new GYAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && !chartX && !chartY && chartZ) {
            Fragment newFragment = new GZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && !chartX && !chartY && !chartZ) {
            Fragment newFragment = new GAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }


        // The sensor manager is kept for registering and unregistering this listener across the
        // lifecycle.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);


        float maximumRange = 0;
        try {
            // The maximum range in m/s² is turned into g; for example, 39.2 gives 4.0, shown as
            // "4.00". If the device has no accelerometer the exception is caught and 0.00 is
            // shown.
            maximumRange = (float) (accelerometer.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String maximumRangeString = twoDecimalFormat.format(maximumRange);
        String maximumRange1 = getString(R.string.maximum_range);
        maxRangeText.setTextColor(Color.WHITE);
        maxRangeText.setText(maximumRange1 + maximumRangeString);

        // useKalman is filled in only by loadPreferences, which has not yet run on a first
        // creation, so this normally picks the accelerometer; onResume looks up the gravity sensor
        // directly when that preference is on.
        if (useKalman) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        } else {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        renderer.W(true);

        final ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);


        long currentTimeMillis = System.currentTimeMillis();

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);

        final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        startMillis = System.currentTimeMillis();
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
        // Each press advances recordState only when write permission is held; without it the press
        // shows the permission dialog and changes nothing else, so recording starts on a later
        // press once permission is granted.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >=23){ requestStoragePermission(); }
                if ( (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                    File direct = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!direct.exists()) {
                        // Creates the app folder on external storage so the log file can be opened
                        // inside it.
                        direct.mkdir();
                    }
                    recordState++;
                }
                // Refreshes the separator and time-column choice so the header and rows use the
                // current settings.
                loadPreferences();
                final File file = new File ( externalStorageDir +
                        "/PhysicsToolboxSuitePro/"+"accelerometer_log.csv");

                // First press: builds the default name from the "yyyy-MM-dd HH.mm.ss" pattern with
                // whitespace removed, opens the fixed-name log file and writes the header row.
                if (recordState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String dateTime = df.format(c.getTime());
                    fileName = dateTime;
                    fileName = fileName.replaceAll("\\s+", "");
                    View contextView = getView();
                    Snackbar.make(contextView, getString(R.string.data_recording_started)
                            , Snackbar.LENGTH_SHORT)
                            .show();
                    recordStartMillis = System.currentTimeMillis();
                    try {
                        logWriter = new BufferedWriter(new FileWriter(externalStorageDir +
                                "/PhysicsToolboxSuitePro/"+"accelerometer_log.csv"));
                        // The header has five columns in the same order as the rows that
                        // updateDisplay buffers.
                        logWriter.write("time"+separator+"gFx"+separator+"gFy"+separator+"gFz"+separator+"TgF"+"\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // If the file cannot be opened, recording returns to idle and the handler
                        // stops before the button icon changes.
                        recordState = 0;
                        Snackbar.make(contextView, R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);


                }
                // Second press: writes every row still buffered, closes the file, then asks for a
                // name under which to rename and share it.
                if (recordState==2) {
                    View contextView = getView();
                    Snackbar.make(contextView, R.string.data_recording_stopped
                            , Snackbar.LENGTH_SHORT)
                            .show();
                    try {
                        Iterator<String> iterator = logLines.iterator();
                        String items= "";
                        while (iterator.hasNext()) {
                            // Joins the fragments into one string so a single append writes all
                            // remaining rows.
                            items += iterator.next();
                        }
                        logWriter.append(items);
                        logWriter.flush();
                        logWriter.close();
                        logLines.clear();
                        recordState = 0;
                        } catch (IOException e) {Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));

                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The field starts out holding the timestamp default name, so pressing OK
                    // unchanged keeps that name.
                    String nameText = (text.getText().toString() + fileName);
                    text.setText("");
                    text.append(nameText);
                    alert.setView(text);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen name is also stored under "fileName" in the app's shared
                            // preferences.
                            fileName = text.getText().toString();

                            //create a new shared prefs editor
                            SharedPreferences.Editor editor = appPreferences.edit();

                            //put the name var in the fileName key of shared preferences
                            editor.putString("fileName", fileName);
                            editor.commit();



                            File to = new File(externalStorageDir +
                                    "/PhysicsToolboxSuitePro/"+fileName+".csv");
                            // renameTo returns false if the move fails. The log is then shared
                            // under its fixed name.
                            if(!file.renameTo(to)) {
                                System.out.println("File was not successfully renamed");
                                to = file;
                                // When renaming fails, the share and the message below both use
                                // the fixed log file name.
                                fileName = "accelerometer_log";
                            }
                            // Android 7 and later require a content URI, issued here through the
                            // app's FileProvider authority, to share a file; the read-grant flag
                            // lets the receiving app open it.
                            Uri uri = FileProvider.getUriForFile(getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider",
                                    to);

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName+".csv");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, (logLines.toString()));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_using)));

                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                                };

                            Snackbar.make(getView(), getString(R.string.file_saved)
                                    + " /PhysicsToolboxSuitePro/"+ fileName+".csv" , Snackbar.LENGTH_INDEFINITE).setAction(
                                            getString(R.string.dismiss), onClickListener).show();
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        }

                    });

                    alert.show();
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Shows the soft keyboard so the name can be edited at once; the OK handler
                    // hides it again.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    logLines.clear();
                    // Stopping while paused also resumes, because the Update loop exits on its own
                    // once pauseState is 1 and has to be started again.
                    if (pauseState == 1) {
                        pauseState = 0;
                        imageButton.setImageResource(R.drawable.pause);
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

        // Toggles pause: the first press stops plotting and row buffering, the second resumes and
        // restarts the chart ticker.
        imageButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // pauseState goes 0 to 1 on pause and 1 to 2 on resume, and 2 is immediately
                // turned back into 0 below.
                pauseState++;

                if (pauseState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    pauseStartMillis= System.currentTimeMillis();

                    if (recordState==1) {
                        View contextView = getView();
                        Snackbar.make(contextView, R.string.recording_paused
                                , Snackbar.LENGTH_LONG)
                                .show();

                    }
                }
                if (pauseState == 2) {
                    imageButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis= System.currentTimeMillis();
                    // Adds the length of this pause; for example, paused at 10000 ms and resumed
                    // at 13500 ms adds 3500.
                    totalPausedMillis = totalPausedMillis + (pauseEndMillis - pauseStartMillis);
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    if (recordState==1) {
                        View contextView = getView();
                        Snackbar.make(contextView, R.string.recording_resumed
                                , Snackbar.LENGTH_LONG)
                                .show();

                    }

                    if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                        updateTask.cancel(true);
                    }
                    // A new task is needed because the previous one ended its loop when pauseState
                    // became 1.
                    updateTask = new Update();
                    updateTask.execute(getActivity().getApplicationContext());

                }
            }

        });


        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Restarts the hosting activity, which clears the chart and any recording state.
                restartActivity();
            }
        });


        String title = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        // Create a new series of data
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(title);


        xRenderer.f(Color.rgb(211, 47, 47));
        yRenderer.f(Color.rgb(76, 175, 80));
        zRenderer.f(Color.rgb(79, 195, 247));
        totalRenderer.f(Color.WHITE);

        seriesX = new org.achartengine.model.XYSeries("x");
        seriesY = new org.achartengine.model.XYSeries("y");
        seriesZ = new org.achartengine.model.XYSeries("z");

        // Chart text sizes and the label of the total series are chosen by screen density;
        // densities of 320 and below use the shorter "gf" label.
        int densityDpi = this.getResources().getDisplayMetrics().densityDpi;

        if (densityDpi == 120) {
            renderer.a0(new int[]{20, 30, 15, 0});
            renderer.j1(14);
            renderer.U(14);
            renderer.Y(14);
            renderer.Z(14);
            gSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));

        } else if (densityDpi ==  160) {
            renderer.a0(new int[]{20, 30, 15, 0});
            renderer.j1(14);
            renderer.U(14);
            renderer.Y(14);
            renderer.Z(14);
            gSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));
        }else if (densityDpi == 240) {
            renderer.a0(new int[]{20, 35, 25, 0});
            renderer.j1(21);
            renderer.U(21);
            renderer.Y(21);
            renderer.Z(21);
            gSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));
        } else if (densityDpi == 320) {
            renderer.a0(new int[]{20, 30, 25, 0});
            renderer.j1(28);
            renderer.U(28);
            renderer.Y(28);
            renderer.Z(28);
            gSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));
        } else if (densityDpi ==  480) {
            renderer.a0(new int[]{20, 45, 50, 0});
            renderer.j1(36);
            renderer.U(36);
            renderer.Y(36);
            renderer.Z(36);
            gSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
        } else if (densityDpi == 640) {
            renderer.a0(new int[]{20,65, 105, 0});
            renderer.j1(55);
            renderer.U(55);
            renderer.Y(55);
            renderer.Z(55);
            gSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
        }else {
            renderer.a0(new int[]{20, 35, 25, 0});
            renderer.j1(28);
            renderer.U(28);
            renderer.Y(28);
            renderer.Z(28);
            gSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));

            // A density strictly between 480 and 640 (such as 560) gets the same settings as 640;
            // any other unlisted density keeps the default set above.
            if (getResources().getDisplayMetrics().densityDpi > 480 &&
                    getResources().getDisplayMetrics().densityDpi < 640) {
                renderer.a0(new int[]{20,65, 105, 0});
                renderer.j1(55);
                renderer.U(55);
                renderer.Y(55);
                renderer.Z(55);
            }
        }
        renderer.a(xRenderer);
        renderer.a(yRenderer);
        renderer.a(zRenderer);
        renderer.a(totalRenderer);
        renderer.X(true);
        renderer.T(getString(R.string.g_force_vs_time));
        renderer.Q(true);
        renderer.S(Color.rgb(33, 33, 33));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.g_force));
        renderer.c0(true);
        renderer.k1(Color.rgb(33, 33, 33));
        renderer.R(Color.WHITE);
        renderer.l1(true, true);
        renderer.C1(true, true);
        renderer.y1(Paint.Align.LEFT);

        // The series are added in x, y, z, total order, the same order in which their renderers
        // are added above.
        dataset.b(seriesX);
        dataset.b(seriesY);
        dataset.b(seriesZ);
        dataset.b(gSeries);


        return view;
    }


    /**
     * Stops the chart ticker; while recording, the sensor listener stays registered so readings
     * keep arriving while the fragment is paused.
     */
    @Override
    public void onPause() {

            updateTask.cancel(true);

        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }

        super.onPause();
    }


    /**
     * Rebuilds everything that depends on preferences: sampling mode, sensor, offsets, filter,
     * line width, screen lock and which fragment is shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Unregistering first ensures the registrations below do not pile up on top of those from
        // an earlier resume.
        sensorManager.unregisterListener(this);

        loadPreferences();

        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new Update();
        // The chart ticker is always restarted here, after any earlier unfinished one has been
        // cancelled.
        updateTask.execute(getActivity().getApplicationContext());



        final SharedPreferences prefsG = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean chartG = prefsG.getBoolean("axisAG", true);
        boolean chartX = prefsG.getBoolean("axisAX", true);
        boolean chartY = prefsG.getBoolean("axisAY", true);
        boolean chartZ = prefsG.getBoolean("axisAZ", true);

        boolean lineSize1 = prefsG.getBoolean("linesmall",false);
        boolean lineSize2 = prefsG.getBoolean("linemedium",false);
        boolean lineSize3 = prefsG.getBoolean("linelarge",false);
        boolean lockScreen = prefsG.getBoolean("screen_on", false);

        // Offsets keep their current values when the preference is missing, so they stay at zero
        // until calibrated.
        offsetX = prefsG.getFloat("offsetx", offsetX);
        offsetY = prefsG.getFloat("offsety", offsetY);
        offsetZ = prefsG.getFloat("offsetz", offsetZ);
        useLowPass = prefsG.getBoolean("lowpass", false);
        boolean displayG = prefsG.getBoolean("vector_data_display_gforce", false);

       loadPreferences();
       if (useFft) {
            Fragment newFragment = new FftAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

            if (lockScreen) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        // The line width defaults to 4, and later checks override earlier ones: if both
        // "linesmall" and "linelarge" are set, the width ends up as 7.
        xRenderer.u(4);
        yRenderer.u(4);
        zRenderer.u(4);
        totalRenderer.u(4);
        if (lineSize1) {
            xRenderer.u(3);
            yRenderer.u(3);
            zRenderer.u(3);
            totalRenderer.u(3);
        }
        if (lineSize2) {
            xRenderer.u(4);
            yRenderer.u(4);
            zRenderer.u(4);
            totalRenderer.u(4);
        }
        if (lineSize3) {
            xRenderer.u(7);
            yRenderer.u(7);
            zRenderer.u(7);
            totalRenderer.u(7);
        }
        // A new filter is created on each resume with the low-pass option on, so smoothing
        // restarts from its initial state.
        if (useLowPass) {
            lowPassFilter = new SmoothingFilter();
            lowPassFilter.setSmoothingFactor(0.18f);
        }

        // Same axis-combination routing as in onCreateView, repeated so that preference changes
        // made while away take effect on return.
        if (chartG && chartX && chartY && !chartZ) {
            Fragment newFragment = new GXYAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && chartX && !chartY && chartZ) {
            Fragment newFragment = new GXZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && !chartX && chartY && chartZ) {
            Fragment newFragment = new GYZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && chartX && !chartY && !chartZ) {
            Fragment newFragment = new GXAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && chartX && !chartY && !chartZ) {
            Fragment newFragment = new XAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && !chartX && chartY && !chartZ) {
            Fragment newFragment = new YAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && !chartX && !chartY && chartZ) {
            Fragment newFragment = new ZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && chartX && chartY && chartZ) {
            Fragment newFragment = new XYZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && chartX && chartY && !chartZ) {
            Fragment newFragment = new XYAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && chartX && !chartY && chartZ) {
            Fragment newFragment = new XZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (!chartG && !chartX && chartY && chartZ) {
            Fragment newFragment = new YZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && !chartX && chartY && !chartZ) {
            Fragment newFragment = new GYAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && !chartX && !chartY && chartZ) {
            Fragment newFragment = new GZAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }

        if (chartG && !chartX && !chartY && !chartZ) {
            Fragment newFragment = new GAccelerometerFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, newFragment);
            transaction.commit();
        }


        // The chart view is created and attached only once; later resumes reuse it.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);

            chartView = ChartFactory.b(getActivity(), dataset, renderer);
            renderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {

                    // A long press is consumed only when it lands on a plotted point.
                    boolean showPointValue = chartView.getCurrentSeriesAndPoint() != null;
                    return showPointValue;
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
                public void panApplied() {

                }
            });
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }

        // Registration: the fastest mode relies on sensor events to refresh the display; the
        // normal and game modes register the sensor and start a timer thread that refreshes it
        // instead.
        if (useKalman) {
            if (fastestEnabled || normalEnabled || gameEnabled) {
                if (fastestEnabled) {
                    sensorManager.registerListener(this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                            SensorManager.SENSOR_DELAY_FASTEST);
                }
                // In normal mode the thread refreshes the display once per second
                // (Thread.sleep(1000)), while the sensor is registered with a 1000 µs sampling
                // period.
                if (normalEnabled) {
                    // sampling period in microseconds
                    sensorManager.registerListener(this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                            1000);
                    if (sensorThread != null) {
                        // Interrupting the previous thread ends its loop so that only one timer
                        // updates the display.
                        sensorThread.interrupt();
                    }
                    sensorThread = new Thread() {
                        public void run() {
                            try {
                                while (!Thread.currentThread().isInterrupted()) {
                                    Thread.sleep(1000);
                                    // Once the fragment is detached, getActivity() returns null
                                    // and the thread ends.
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    // Views may only be changed on the UI thread, so each tick
                                    // posts the update there.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            updateDisplay();
                                        }
                                    });
                                }
                            } catch (InterruptedException e) {
                                System.out.println("missing activity");
                            }
                        }
                    };
                    sensorThread.start();
                }
            }
            if (gameEnabled) {

                // Period in ms as 1000 / rate: a rate of 20 gives 50 ms and the default 1 gives
                // 1000 ms. The same number is passed to registerListener, where it is read as
                // microseconds. Because the division is done in float, a rate of 0 gives
                // Integer.MAX_VALUE.
                final int varGame = (int) (1000 / customSampleRate);
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), varGame
                );
                if (sensorThread != null) {
                    sensorThread.interrupt();
                }
                sensorThread = new Thread() {
                    public void run() {
                        try {
                            while (!Thread.currentThread().isInterrupted()) {
                                Thread.sleep(varGame);
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        updateDisplay();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            System.out.println("missing activity");
                        }
                    }
                };
                sensorThread.start();
            } else {
                    sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                    SensorManager.SENSOR_DELAY_FASTEST);
        }

    } else
        {
            // Same registration logic as above, but for the accelerometer held in the
            // accelerometer field.
            if (fastestEnabled || normalEnabled || gameEnabled) {
                if (fastestEnabled) {
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
                }

                if (normalEnabled) {
                    // sampling period in microseconds
                    sensorManager.registerListener(this,
                            accelerometer,
                            1000);
                    if (sensorThread != null) {
                        sensorThread.interrupt();
                    }
                    sensorThread = new Thread() {
                        public void run() {
                            try {
                                while (!Thread.currentThread().isInterrupted()) {
                                    Thread.sleep(1000);
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            updateDisplay();
                                        }
                                    });
                                }
                            } catch (InterruptedException e) {
                                System.out.println("missing activity");
                            }
                        }
                    };
                    sensorThread.start();
                }
            }
            if (gameEnabled) {

                final int varGame = (int) (1000 / customSampleRate);
                sensorManager.registerListener(this,
                        accelerometer, varGame
                );
                if (sensorThread != null) {
                    sensorThread.interrupt();
                }
                sensorThread = new Thread() {
                    public void run() {
                        try {
                            while (!Thread.currentThread().isInterrupted()) {
                                Thread.sleep(varGame);
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        updateDisplay();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            System.out.println("missing activity");
                        }
                    }
                };
                sensorThread.start();
            } else {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            }

        }



    }


    /**
     * Converts each event from m/s² to g; for example, 9.8 becomes 1.0.
     */
    public void onSensorChanged(SensorEvent sensorEvent) {

        long currentTimeMillis = System.currentTimeMillis();
            accelX = (float) (sensorEvent.values[0] / 9.8);
            accelY = (float) (sensorEvent.values[1] / 9.8);
            accelZ = (float) (sensorEvent.values[2] / 9.8);
            // Both branches subtract the offset: with an offset of -0.05, a reading of 0.98
            // becomes 1.03.
            accelX = (offsetX > 0) ? accelX - offsetX : accelX + Math.abs(offsetX);
            accelY = (offsetY > 0) ? accelY - offsetY : accelY + Math.abs(offsetY);
            accelZ = (offsetZ > 0) ? accelZ - offsetZ : accelZ + Math.abs(offsetZ);


            // The filtered values are recomputed from the raw event, so when smoothing is on they
            // replace the offset-adjusted values computed above.
            if (useLowPass) {
                System.arraycopy(sensorEvent.values, 0, rawValues, 0, sensorEvent.values.length);
                filteredValues = lowPassFilter.filter(rawValues);
                accelX = (float) (filteredValues[0] / 9.8);
                accelY = (float) (filteredValues[1] / 9.8);
                accelZ = (float) (filteredValues[2] / 9.8);
            }

            // Magnitude example: (0.6, 0.8, 0.0) gives 1.0, shown as "1.00".
            totalG = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);
            magnitudeString = twoDecimalFormat.format(totalG);
            // Only the fastest mode refreshes the display on every event; the other modes leave
            // this to their timer threads.
            if (fastestEnabled) {
            updateDisplay();
        }

    }

    public void onAccuracyChanged(Sensor sensor, int i) {}

    /**
     * Refreshes the text views and, while recording and not paused, buffers one CSV row per call,
     * so the row rate equals the display refresh rate of the chosen mode.
     */
    public void updateDisplay() {
        gValueText.setText(" = "+ magnitudeString) ;
        final long currentTimeMillis = System.currentTimeMillis();
        xString = fourDecimalFormat.format(accelX);
        yString = fourDecimalFormat.format(accelY);
        zString = fourDecimalFormat.format(accelZ);

        if (recordState==1 && pauseState==0 && sampleTime >= 0) {

            if (!useLocalTime) {
                // The time keeps counting during pauses, since it is wall time since the start. A
                // row taken 2.5 s after starting, with "," as separator, reads
                // "2.5000,0.0123,-0.0040,0.9981,1.00".
                elapsedSeconds = (currentTimeMillis - recordStartMillis)/1000;
                elapsedText = fourDecimalFormat.format(elapsedSeconds);
                    logLines.add(elapsedText+separator);
                    logLines.add(xString+separator);
                    logLines.add(yString+separator);
                    logLines.add(zString+separator);
                    logLines.add(magnitudeString+"\n");
                    bufferedCount++;
            }
            }
            // The same recording condition again, this time for the clock-time column.
            if (recordState==1 && pauseState==0 && sampleTime >= 0) {
            if (useLocalTime) {
                Calendar cal = Calendar.getInstance();
                cal.getTime();
                // The local time uses a colon before the milliseconds, padded to three digits.
                // 12:03:04.005 becomes "12:03:04:005".
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
                logLines.add(sdf.format(cal.getTime())+separator);
                logLines.add(xString+separator);
                logLines.add(yString+separator);
                logLines.add(zString+separator);
                logLines.add(magnitudeString+"\n");
                bufferedCount++;

            }
        }
            // The batch write is checked outside the recording branches, but bufferedCount rises
            // only while recording. Every 100 rows, the 500 buffered fragments are joined and
            // appended, and the buffer is emptied.
            if (bufferedCount==100) {
                Iterator<String> iterator = logLines.iterator();
                String items= "";
                while (iterator.hasNext()) {
                    items += iterator.next();
                }
        try {
            logWriter.append(items);
        }
        catch (IOException e)
        {e.printStackTrace();
            // A write failure ends recording and restores the record icon; the buffer is still
            // cleared below.
            recordState = 0;
            ((FloatingActionButton) getView().findViewById(R.id.fab)).setImageResource(R.drawable.ic_action_add);
            Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();}
            bufferedCount = 0;
            logLines.clear();
        }

        // The on-screen values use two decimals, while the CSV rows use four.
        xValueText.setText("x: "+twoDecimalFormat.format(accelX) +" ");
        yValueText.setText("y: "+twoDecimalFormat.format(accelY) +" ");
        zValueText.setText("z: "+twoDecimalFormat.format(accelZ) +" ");


    }

    /**
     * Chart ticker: the background loop sleeps 100 ms, advances chartTime and publishes a tick,
     * and onProgressUpdate adds the points on the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {


            int w = 0;
            // The loop ends when paused, which is why resuming has to start a new task.
            while (pauseState != 1) {
                try {
                    Thread.sleep(100);
                    double minX = renderer.s0();
                    double maxX = renderer.u0();

                    chartTime += 0.1;

                    // cancel(true) interrupts the sleep; the exception is caught below and the
                    // loop runs once more, adding another 0.1 to chartTime, before this check
                    // breaks out.
                    if (isCancelled()) {
                        break;
                    }

                    if ((minX != Double.MAX_VALUE && minX != -Double.MAX_VALUE) || (maxX != Double.MAX_VALUE && maxX != -Double.MAX_VALUE)) {
                        double maxX2 = dataset.d(0).l();
                        double minX2 = maxX2 - Math.abs(minX - maxX);
                        if (pauseState == 1) {
                            renderer.l1(true, true);
                            renderer.C1(true, false);
                        } else {
                            renderer.l1(false, true);
                            renderer.C1(true, true);
                            renderer.o1(maxX2);
                            renderer.q1(minX2);
                        }
                    }
                    // Each publishProgress call leads to one onProgressUpdate on the UI thread,
                    // and so to one plotted point per series.
                    publishProgress(w);
                    w += 1;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return "COMPLETE!";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Integer... w) {
            super.onProgressUpdate(w);

            // Ticks that arrive after a pause add no points.
            if (pauseState != 1) {
                if (useMovingAverage) {
                    historyX[historyIndex] = accelX;
                    historyY[historyIndex] = accelY;
                    historyZ[historyIndex] = accelZ;
                    historyMagnitude[historyIndex] = (float) totalG;

                    historyIndex++;
                    // Wraps the ring so that each slot holds one of the last four samples.
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }
                    // Plotting waits until the fourth slot is filled, so the first averaged point
                    // appears on the fourth tick. For example, x values 0.9, 1.0, 1.1 and 1.0 plot
                    // as 1.0.
                    if (historyX[3] != 0) {
                        seriesX.a(chartTime, ((historyX[0] + historyX[1] + historyX[2] + historyX[3]) / 4));
                        seriesY.a(chartTime, ((historyY[0] + historyY[1] + historyY[2] + historyY[3]) / 4));
                        seriesZ.a(chartTime, ((historyZ[0] + historyZ[1] + historyZ[2] + historyZ[3]) / 4));
                        gSeries.a(chartTime, ((historyMagnitude[0] + historyMagnitude[1] + historyMagnitude[2] + historyMagnitude[3]) / 4));
                    }
                }

                // With smoothing on, the values have already been filtered in onSensorChanged, so
                // they are plotted exactly like raw values.
                if (useLowPass && !useMovingAverage) {
                    seriesX.a(chartTime, accelX);
                    seriesY.a(chartTime, accelY);
                    seriesZ.a(chartTime, accelZ);
                    gSeries.a(chartTime, totalG);
                }

                if (!useLowPass && !useMovingAverage) {
                    seriesX.a(chartTime, accelX);
                    seriesY.a(chartTime, accelY);
                    seriesZ.a(chartTime, accelZ);
                    gSeries.a(chartTime, totalG);
                }

            }
            double maxX2 = dataset.d(0).l();
            // The window is 21 chartTime units wide, and the bounds are passed on only while maxX2
            // - 21 is below 3, that is while maxX2 is below 24.
            double minX2 = maxX2-(21);

            if (minX2 < 3) {
                renderer.q1(minX2);
                renderer.o1(maxX2);
            }
            // The chart is redrawn only while running; a paused chart stays still.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }


    /**
     * Shows an explanation dialog only when write permission is missing; pressing OK makes the
     * system request with request code 1.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new
                    androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            alertDialogBuilder.setTitle(getString(R.string.permission_required));
            alertDialogBuilder.setMessage(R.string.write_file_permission);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Reloads the sampling, filtering, time-format and FFT flags; it is called on resume and on
     * each record-button press.
     */
    private void loadPreferences() {
        SharedPreferences prefsA = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A comma decimal separator switches the field separator to ";" so that "0,25" stays one
        // field. Any other decimal separator leaves the current value in place.
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTime = prefsA.getBoolean("checkboxPrefLocal", false);
        fastestEnabled = prefsA.getBoolean("fastest", true);
        gameEnabled = prefsA.getBoolean("game", false);
        boolean batteryEnabled = prefsA.getBoolean("ui", false);
        normalEnabled = prefsA.getBoolean("normal", false);
        useMovingAverage = prefsA.getBoolean("movingaverage", false);
        useKalman = prefsA.getBoolean("kalman", false);
        // The default rate of 1 gives a 1000 ms game-mode period.
        customSampleRate = prefsA.getFloat("customSample", 1);
        useFft = prefsA.getBoolean("fftgforce",false);
    }

    /**
     * Stops the display timer thread; sensor unregistration happens in onPause or onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (sensorThread != null) {
            sensorThread.interrupt();
        }
    }

    /**
     * Unregisters the sensor, writes any rows still buffered if recording is active, and closes
     * the log so that the rows written so far stay in the file.
     */
    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        if (logWriter != null) {
            try {
                if (recordState == 1) {
                    for (String line : logLines) {
                        logWriter.append(line);
                    }
                }
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    /**
     * Cancels the ticker and the sensor, then relaunches the same activity with its original
     * intent and no transition animation.
     */
    private void restartActivity() {
        // stop the task
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);

        // restart the activity
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }

}
