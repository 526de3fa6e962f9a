/*
 * Reads the device accelerometer, or the gravity sensor when the "kalman" preference is set,
 * converts each sample to g, and applies saved offsets and optional smoothing. It shows x, y, z
 * and the total magnitude as text. A background AsyncTask loop ticks every 100 ms and, on the UI
 * thread, appends the latest x and z values to the chart, so the plot gets ten points per second
 * whatever the sensor rate. The floating button drives a recording cycle: rows are buffered in
 * memory, appended to a fixed CSV file every 100 samples, and at stop the file is renamed and
 * shared. onCreateView must run before onResume, which builds the chart view from the renderer and
 * series set up there, starts the loop and registers the sensor. The sensor callback and the loop
 * share the last-sample fields and the pause and record counters, and both lifecycle methods may
 * swap this fragment for another one chosen by the axis preferences.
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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Implements SensorEventListener itself, so the fragment is the object registered and unregistered
 * with the SensorManager in onResume, onPause and onDestroy.
 */
public class XZAccelerometerFragment extends Fragment implements SensorEventListener {

    TextView maxRangeView;
    TextView xValuesView;
    TextView yValuesView;
    TextView zValuesView;
    TextView gValueView;
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
    private SensorManager sensorManager;
    private org.achartengine.model.XYSeries xSeries;
    private org.achartengine.model.XYSeries zSeries;
    private org.achartengine.model.XYSeries gSeries;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    private GraphicalView chartView;
    Sensor accelerometerSensor;
    /**
     * Recreated on every onResume because an AsyncTask instance can be executed only once;
     * cancelled in onPause, onDetach and restartActivity.
     */
    protected XZAccelerometerFragment.Update updateTask;
    /**
     * Uptime in milliseconds when the pause button was pressed; cleared to 0 on resume.
     */
    long pauseStartTime = 0;
    long pauseEndTime = 0;
    /**
     * Length of the last pause in whole seconds, after integer division by 1000.
     */
    long pausedSeconds = 0;
    /**
     * Paused seconds subtracted from the chart's x value, so the curve continues after a pause
     * instead of jumping ahead.
     */
    long accumulatedPause = 0;
    /**
     * Chart time base in seconds. It is advanced by 0.1 on each 100 ms tick of the background loop
     * rather than read from a clock, and it keeps advancing while paused.
     */
    double elapsedSeconds;
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    /**
     * Latest sample in g after offsets or the low-pass filter. onSensorChanged writes it and each
     * chart tick reads it, so a tick sees only whatever value is current at that moment.
     */
    private float gX = 0.0F;
    private float gY = 0.0F;
    private float gZ = 0.0F;
    /**
     * Copy of the raw sensor values handed to the low-pass filter, and the filter's output, both
     * in m/s².
     */
    private float[] lowPassInput = new float[3];
    private float[] filteredValues = new float[3];
    private sensor.processing.filter.lowpass.LowPassFilter lowPassFilter;
    /**
     * 0 while running, 1 while paused; the pause button increments it, and a value of 2 is folded
     * straight back to 0.
     */
    public int pauseState;
    /**
     * 0 idle, 1 recording; each press with permission granted increments it, and 2 exists only
     * while the stop branch runs before it is reset to 0.
     */
    int recordState;
    double threshold;
    /**
     * Pending CSV text, five strings per sample, joined and appended to logWriter every 100
     * samples and at stop or destroy.
     */
    ArrayList<String> logLines = new ArrayList<String>();
    boolean useLocalTime;
    /**
     * Sensor rate preferences read by loadPreferences; onResume adds one registration per rate
     * that is on.
     */
    private boolean fastestEnabled;
    private boolean gameEnabled;
    private boolean uiEnabled;
    private boolean normalEnabled;
    /**
     * Four-slot ring buffers for the moving average of x and z, indexed by historyIndex, which
     * wraps from 4 back to 0.
     */
    float[] xHistory = new float[4];
    float[] zHistory = new float[4];
    int historyIndex = 0;
    InputMethodManager inputMethodManager;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    String elapsedText;
    /**
     * Chart smoothing choice, and the choice of the gravity sensor in place of the accelerometer.
     */
    boolean useMovingAverage;
    boolean useKalman;
    /**
     * Per-axis calibration in g, read from preferences in onResume and subtracted from each
     * sample.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Decimal separator of the default locale, read in onCreateView; loadPreferences uses it to
     * pick the CSV column separator.
     */
    char decimalSeparator;
    private String gForceText;
    /**
     * Five-decimal axis values written to the CSV; the text views use two decimals instead.
     */
    public String xFormatted;
    public String yFormatted;
    public String zFormatted;
    /**
     * Suggested name for the saved file: a timestamp without whitespace, later replaced by
     * whatever the user types in the save dialog.
     */
    private String fileName;
    String separator = ",";
    double magnitude = 0.0;
    boolean useLowPass;
    /**
     * Opened when recording starts, appended to in batches, and closed at stop or in onDestroy. It
     * always writes accelerometer_log.csv, which is renamed afterwards.
     */
    private BufferedWriter logWriter;
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    /**
     * External storage root; the record button creates the PhysicsToolboxSuitePro folder under it.
     */
    File externalStorageDir = Environment.getExternalStorageDirectory();
    boolean fftEnabled = false;
    /**
     * Samples added to logLines since the last batch append; reaching 100 triggers the append.
     */
    private int bufferedCount;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; here it
     * only sets an empty file name and a zero sample count.
     */
    public XZAccelerometerFragment() {
        bufferedCount=0;
        fileName = "";
        new XYSeriesRenderer();
    }

    /**
     * Rereads the preference flags that can change while the fragment lives, so it runs in
     * onCreateView, on every record button press and in onResume. The separator follows the locale
     * so number and column separators never collide: with a comma decimal a row reads
     * "12,345;0,01234;..." and with a dot decimal "12.345,0.01234,...". If decimalSeparator is
     * neither character, the separator keeps its last value, initially a comma. Every flag
     * defaults to false when its preference is missing.
     */
    private void loadPreferences(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (decimalSeparator == ',') { separator = ";"; }
        if (decimalSeparator == '.') { separator = ","; }

        useLocalTime = sharedPreferences.getBoolean("checkboxPrefLocal", false);

        fastestEnabled = sharedPreferences.getBoolean("fastest", false);
        gameEnabled = sharedPreferences.getBoolean("game", false);
        uiEnabled = sharedPreferences.getBoolean("ui", false);
        normalEnabled = sharedPreferences.getBoolean("normal", false);

        useMovingAverage = sharedPreferences.getBoolean("movingaverage", false);
        useKalman = sharedPreferences.getBoolean("kalman", false);
        fftEnabled = sharedPreferences.getBoolean("fftgforce", false);
    }


    /**
     * Cancels the chart loop, then finishes the host activity and starts it again with its own
     * intent and no transition animation. This resets the chart, timers and fragment state.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        Intent mIntent = getActivity().getIntent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(mIntent);
    }

    /**
     * Shows an explanation dialog only when write access is missing; the system request, with
     * request code 1, is issued when the user taps OK. The dialog is asynchronous, so the record
     * button's own permission check that follows still sees no permission, and that first press
     * does not start recording.
     */
    public void requestStoragePermission(){
        int permission = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alertDialog =
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
            alertDialog.setTitle(getString(R.string.permission_required));
            alertDialog.setMessage(R.string.write_file_permission);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Accuracy changes are ignored; every sample is used as delivered.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Builds the view tree and everything that does not need the view attached: the navigation
     * listener, the text views, the sensor maximum, the three buttons, and the chart renderer and
     * series. The chart view itself is created in onResume, once getView() returns this tree.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_accelerometer, container, false);

        BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // The graph item does nothing because this fragment already is the graph; the other two
        // items swap in their fragments. Returning false leaves the menu selection unchanged.
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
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
                        if(selectedFragment != null) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }
                        return false;
                    }
                });



        Locale locale = Locale.getDefault();

        // Symbols for the default locale, e.g. ',' on a German device and '.' on a US one.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = symbols.getDecimalSeparator();

        xValuesView = (TextView) rootView.findViewById(R.id.x_values);
        yValuesView = (TextView) rootView.findViewById(R.id.y_values);
        zValuesView = (TextView) rootView.findViewById(R.id.z_values);
        maxRangeView = (TextView) rootView.findViewById(R.id.max_range_textView);
        gValueView = rootView.findViewById(R.id.valueg);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Axis visibility flags, each defaulting to true, so a fresh install with nothing stored
        // matches the first branch and leaves for the four-axis fragment.
        final boolean boolAGpf = preferences.getBoolean("axisAG", true);
        final boolean boolAXpf = preferences.getBoolean("axisAX", true);
        final boolean boolAYpf = preferences.getBoolean("axisAY", true);
        final boolean boolAZpf = preferences.getBoolean("axisAZ", true);

        loadPreferences();

        // The fourteen conditions test mutually exclusive combinations, so at most one replacement
        // is committed. Checked case by case, only two combinations stay here: x and z shown
        // without g and y, and all four hidden.
        if (boolAGpf && boolAXpf && boolAYpf && boolAZpf) {
            AccelerometerFragment currentFragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }
        if (boolAGpf && boolAXpf && boolAYpf && !boolAZpf) {
            GXYAccelerometerFragment currentFragment = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (boolAGpf && boolAXpf && !boolAYpf && boolAZpf) {
            GXZAccelerometerFragment currentFragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }
        if (boolAGpf && !boolAXpf && boolAYpf && boolAZpf) {
            GYZAccelerometerFragment currentFragment = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }
        if (boolAGpf && boolAXpf && !boolAYpf && !boolAZpf) {
            GXAccelerometerFragment currentFragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && boolAXpf && !boolAYpf && !boolAZpf) {
           XAccelerometerFragment currentFragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && !boolAXpf && boolAYpf && !boolAZpf) {
            YAccelerometerFragment currentFragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && !boolAXpf && !boolAYpf && boolAZpf) {
            ZAccelerometerFragment currentFragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && boolAXpf && boolAYpf && boolAZpf) {
            XYZAccelerometerFragment currentFragment = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && boolAXpf && boolAYpf && !boolAZpf) {
            XYAccelerometerFragment currentFragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && !boolAXpf && boolAYpf && boolAZpf) {
            YZAccelerometerFragment currentFragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (boolAGpf && !boolAXpf && boolAYpf && !boolAZpf) {
            GYAccelerometerFragment currentFragment = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (boolAGpf && !boolAXpf && !boolAYpf && boolAZpf) {
            GZAccelerometerFragment currentFragment = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (boolAGpf && !boolAXpf && !boolAYpf && !boolAZpf) {
            GAccelerometerFragment currentFragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float max_range = 0.0F;
        try {
            // Converts the reported range from m/s² to g, e.g. 78.4 / 9.8 shows 8.00000. If no
            // accelerometer exists, getDefaultSensor returns null, the call throws, the exception
            // is printed and 0.00000 is shown.
            max_range = (float) (accelerometerSensor.getMaximumRange()/9.8);
        } catch (Exception e) { e.printStackTrace(); }
        String strMaxValueFormated = fiveDecimalFormat.format(max_range);
        maxRangeView.setTextColor(Color.WHITE);
        maxRangeView.setText(getString(R.string.maximum_range)+strMaxValueFormated);
        // This field is not the sensor onResume registers; onResume asks the SensorManager again
        // for the same type.
        if (useKalman) {
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        } else {
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        chartRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);
        long startApp = SystemClock.uptimeMillis();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Queued on the button's message queue, so it runs after the view is attached and requests
        // one more layout pass of the button.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // One press starts recording and the next stops it, and the counter only rises when write
        // permission is granted. For example, 0 → 1 opens the log and writes the header, and 1 → 2
        // writes the rest, asks for a name and shares; the stop branch then returns the counter to
        // 0.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= 23) { requestStoragePermission(); }

                int storagePermission = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (storagePermission == PackageManager.PERMISSION_GRANTED) {
                    // mkdir creates just this one folder under the external storage root; an
                    // existing folder is left as is.
                    File root = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (root.exists()) { } else { root.mkdir(); }
                    recordState++;
                }

                loadPreferences();

                // Every recording is written to the same fixed file. FileWriter without the append
                // flag truncates it, so starting a new recording discards a log that was not
                // renamed.
                String filePath = "accelerometer_log.csv";
                final File fileGForce = new File(externalStorageDir + "/PhysicsToolboxSuitePro/" + filePath);

                if (recordState == 1) {

                    Calendar c = Calendar.getInstance();
                    // Dots replace colons in the time so the result works as a file name, and
                    // removing whitespace joins date and time into one token.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());
                    fileName = formattedDate;
                    fileName = fileName.replaceAll("\\s+","");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                            .show();
                    // Wall-clock start used for the time column. Unlike the chart it is not
                    // adjusted for pauses, so the column jumps by the length of each pause.
                    recordStartMillis = System.currentTimeMillis();

                    try
                    {
                        logWriter =
                                new BufferedWriter(new FileWriter(externalStorageDir + "/PhysicsToolboxSuitePro/" + filePath));
                        // Header row with the time column, three axis columns and the total, using
                        // the same separator as the data rows.
                        logWriter.write("time" + separator
                                + "gFx" + separator
                                + "gFy" + separator
                                + "gFz" + separator
                                + "TgF" + "\n" );
                    }
                    catch(IOException e)
                    {
                        // If the file fails to open, the counter goes back to 0 and the handler
                        // returns before the icon change, so the next press tries to start again.
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                        return;
                    }
                    // The stop icon shows that the next press ends the recording.
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Writes the rows still buffered since the last batch of 100, then closes the file
                // before it is renamed.
                if (recordState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT)
                            .show();

                    try
                    {
                        String buffer = "";
                        Iterator<String> i = logLines.iterator();
                        while (i.hasNext()) {
                            buffer += i.next();
                        }
                        logWriter.append(buffer);
                        logWriter.flush();
                        logWriter.close();
                        logLines.clear();
                        recordState=0;
                    }
                    catch(IOException e)
                    {
                        // The writer is closed so the file handle is released; the counter is
                        // reset to 0 further down whether or not the write succeeded.
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // The name dialog's field is prefilled with the timestamp. The field is still
                    // empty when read, so the prefill equals fileName alone, and append leaves the
                    // cursor after it.
                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);

                    String originalFileName = text.getText().toString() + fileName;
                    text.setText("");
                    text.append(originalFileName);
                    alert.setView(text);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // The chosen name is stored under "fileName" with commit, which writes
                            // synchronously before the rename runs.
                            fileName = text.getText().toString();

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("fileName",fileName);
                            editor.commit();

                            File file = new File(externalStorageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // If the rename fails, the data stays in accelerometer_log.csv and
                            // that file is shared instead.
                            boolean success = fileGForce.renameTo(file);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                file = fileGForce;
                                fileName = "accelerometer_log";
                            }

                            // The authority string must match the provider declared in the app
                            // manifest; otherwise getUriForFile throws IllegalArgumentException.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", file);

                            Intent sendIntent = new Intent("android.intent.action.SEND");

                            // The read grant lets the receiving app open the content URI without
                            // storage permission of its own.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            sendIntent.setType("text/plain");

                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");

                            sendIntent.putExtra(Intent.EXTRA_TEXT, logLines.toString());

                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));

                            // Empty listener: Snackbar shows the action only when a listener is
                            // set, and dismisses itself when the action is tapped.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                public void onClick(View v) {
                                }
                            };

                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv",
                                            Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                    .show();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        }
                    });
                    alert.show();

                    // Focuses the field and forces the soft keyboard open; the OK handler hides it
                    // again using the field's window token.
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // Resets to the idle state: add icon, counter 0, no pending rows, and any
                    // pause ended so the next recording starts unpaused.
                    fab.setImageResource(R.drawable.ic_action_add);
                    // Reset
                    recordState = 0;
                    logLines.clear(); // delete all string records inside the array-list
                    if (pauseState == 1) {
                        accumulatedPause += (SystemClock.uptimeMillis() - pauseStartTime + accumulatedPause) / 1000;
                    }
                    pauseState = 0;
                    imageButton.setImageResource(R.drawable.pause);
                }
            }
        });

        // First press pauses, second press resumes. While paused, onSensorChanged writes no CSV
        // rows and the chart loop neither adds points nor redraws. On resume the pause length is
        // added to accumulatedPause in whole seconds: paused at uptime 10,000 ms and resumed at
        // 13,500 ms with accumulatedPause 0 gives (3500 + 0) / 1000 = 3, so accumulatedPause
        // becomes 3.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pauseState++;
                if (pauseState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    pauseStartTime = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
                if (pauseState == 2) {
                    imageButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndTime = SystemClock.uptimeMillis();
                    pausedSeconds = (pauseEndTime - pauseStartTime) + accumulatedPause;
                    pausedSeconds = pausedSeconds / 1000;
                    pauseStartTime = 0;
                    pauseEndTime = 0;
                    accumulatedPause = accumulatedPause + pausedSeconds;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });

        // Rebuilds the activity from scratch through restartActivity.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartActivity();
            }
        });

        // Passes a four-value array and one size to the renderer calls according to the screen
        // density bucket: 14 for low and medium, 21 for high, 28 for extra-high, 34 for 480 dpi
        // and 55 for 640 dpi. The g series name is shortened to "GF" on the three smallest
        // buckets.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                gSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                gSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                gSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                gSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 35, 40, 0});
                chartRenderer.j1(34);
                chartRenderer.U(34);
                chartRenderer.Y(34);
                chartRenderer.Z(34);
                gSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            case 640:
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                gSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                gSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                // densities between xxhigh and xxxhigh use the large layout
                if (getResources().getDisplayMetrics().densityDpi > 480
                        && getResources().getDisplayMetrics().densityDpi < 640) {
                    // For example, a 560 dpi screen falls into the default case, first gets the 28
                    // set, and is then overwritten with the 55 set used for 640 dpi.
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                    gSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                }
                break;
        }

        // These renderer calls receive the chart title, the time and g-force axis labels, the dark
        // rgb(33, 33, 33) colour and white. They must be in place before onResume hands
        // chartRenderer to ChartFactory.
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.title_activity_accelerometer));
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

        String dataName = getString(R.string.title_activity_accelerometer) + (dataset.e() +1);
        org.achartengine.model.XYSeries newSeries = new org.achartengine.model.XYSeries(dataName);

        // x is drawn red and z light blue.
        xRenderer.f(Color.rgb(211, 47, 47));
        zRenderer.f(Color.rgb(79,195,247));

        // Renderers and series are passed in the same order, x first then z, so the first renderer
        // goes with the first series. Index 0 of the dataset, which the chart loop reads as
        // dataset.d(0), is the slot of xSeries.
        chartRenderer.a(xRenderer);
        chartRenderer.a(zRenderer);

        xSeries = new org.achartengine.model.XYSeries("x");
        zSeries = new org.achartengine.model.XYSeries("z");

        dataset.b(xSeries);
        dataset.b(zSeries);

        XYSeriesRenderer renderer = new XYSeriesRenderer();

        return rootView;
    }

    /**
     * Stops the chart loop when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    /**
     * If the fragment is destroyed mid-recording, the sensor is released, the remaining rows are
     * written and the file is closed. The data then stays in accelerometer_log.csv without the
     * rename and share dialog.
     */
    @Override
    public void onDestroy() {
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String buffer = "";
                Iterator<String> i = logLines.iterator();
                while (i.hasNext()) {
                    buffer += i.next();
                }
                logWriter.append(buffer);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logLines.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * The chart loop always stops here. While recording, though, the listener stays registered, so
     * samples keep being logged while the fragment is paused, e.g. with the screen off.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps the registration below from stacking on one that survived
        // onPause during a recording.
        sensorManager.unregisterListener(this);

        loadPreferences();

        // A loop still running from before is cancelled, so only one loop drives the chart.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new XZAccelerometerFragment.Update();
        updateTask.execute(getActivity().getApplicationContext());

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        final boolean boolAGpf = sharedPreferences.getBoolean("axisAG", true);
        final boolean boolAXpf = sharedPreferences.getBoolean("axisAX", true);
        final boolean boolAYpf = sharedPreferences.getBoolean("axisAY", true);
        final boolean boolAZpf = sharedPreferences.getBoolean("axisAZ", true);

        final boolean boolLS = sharedPreferences.getBoolean("linesmall", false);
        final boolean boolLM = sharedPreferences.getBoolean("linemedium", false);
        final boolean boolLL = sharedPreferences.getBoolean("linelarge", false);

        final boolean boolSO = sharedPreferences.getBoolean("screen_on", false);

        // Offsets default to the current field values, which are 0 on the first resume.
        offsetX = sharedPreferences.getFloat("offsetx",offsetX);
        offsetY = sharedPreferences.getFloat("offsety",offsetY);
        offsetZ = sharedPreferences.getFloat("offsetz",offsetZ);

        useLowPass = sharedPreferences.getBoolean("lowpass", false);

        // When the FFT preference is on, this fragment is replaced by the FFT one; the rest of
        // onResume still runs on this instance.
        if (fftEnabled){
            // Launch the FFT fragment
            FftAccelerometerFragment currentFragmentFFT = new FftAccelerometerFragment();
            FragmentTransaction transactionFFT = getFragmentManager().beginTransaction();
            transactionFFT.replace(R.id.content_frame, currentFragmentFFT);
            transactionFFT.commit();
        }

        // The filter exists only while the preference is on. onSensorChanged calls it under the
        // same useLowPass flag set just above, so the two stay in step.
        if (useLowPass) {
            lowPassFilter = new sensor.processing.filter.lowpass.impl.SmoothingFilter();
            lowPassFilter.a(0.18f);
        }

        // Keeps the screen on during measurements only when the user chose it, and clears the flag
        // otherwise so an earlier setting does not linger.
        if (boolSO == true) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // 3 is the default. The small, medium and large preferences then pass 1, 3 or 5, and when
        // several are on the last check wins, e.g. small and large together give 5.
        xRenderer.u(3);
        zRenderer.u(3);

        if (boolLS == true) {
            xRenderer.u(1);
            zRenderer.u(1);
        }

        if (boolLM == true) {
            xRenderer.u(3);
            zRenderer.u(3);
        }

        if (boolLL == true) {
            xRenderer.u(5);
            zRenderer.u(5);
        }

        // Repeats the fourteen axis cases from onCreateView, so a change made in settings takes
        // effect when the user returns here.
        if (boolAGpf && boolAXpf && boolAYpf && boolAZpf) {
            AccelerometerFragment currentFragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }
        if (boolAGpf && boolAXpf && boolAYpf && !boolAZpf) {
            GXYAccelerometerFragment currentFragment = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (boolAGpf && boolAXpf && !boolAYpf && boolAZpf) {
            GXZAccelerometerFragment currentFragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }
        if (boolAGpf && !boolAXpf && boolAYpf && boolAZpf) {
            GYZAccelerometerFragment currentFragment = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }
        if (boolAGpf && boolAXpf && !boolAYpf && !boolAZpf) {
            GXAccelerometerFragment currentFragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && boolAXpf && !boolAYpf && !boolAZpf) {
            XAccelerometerFragment currentFragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && !boolAXpf && boolAYpf && !boolAZpf) {
            YAccelerometerFragment currentFragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && !boolAXpf && !boolAYpf && boolAZpf) {
            ZAccelerometerFragment currentFragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && boolAXpf && boolAYpf && boolAZpf) {
            XYZAccelerometerFragment currentFragment = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && boolAXpf && boolAYpf && !boolAZpf) {
            XYAccelerometerFragment currentFragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (!boolAGpf && !boolAXpf && boolAYpf && boolAZpf) {
            YZAccelerometerFragment currentFragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (boolAGpf && !boolAXpf && boolAYpf && !boolAZpf) {
            GYAccelerometerFragment currentFragment = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (boolAGpf && !boolAXpf && !boolAYpf && boolAZpf) {
            GZAccelerometerFragment currentFragment = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        if (boolAGpf && !boolAXpf && !boolAYpf && !boolAZpf) {
            GAccelerometerFragment currentFragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, currentFragment);
            transaction.commit();
        }

        // The chart view is built once per fragment instance and reused on later resumes.
        // getView() is non-null here because onCreateView has already returned.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);

            chartView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Consumes the long press only when it lands on a plotted point, so other long
                    // presses go on to the parent.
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
            // Empty pan listener; panning needs no extra handling here.
            chartView.a(new PanListener() {
                @Override
                public void panApplied() {

                }
            });
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Uses the gravity sensor when the "kalman" preference is set and the raw accelerometer
        // otherwise. Each rate flag that is on adds a registration at that rate; when none is on,
        // the fastest rate is used.
        if (useKalman) {
            if (fastestEnabled || normalEnabled || uiEnabled || gameEnabled){
                if (fastestEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (gameEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
                }
                if (uiEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
                }
                if (normalEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
        } else {
            if (fastestEnabled || normalEnabled || uiEnabled || gameEnabled){
                if (fastestEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (gameEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                }
                if (uiEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                }
                if (normalEnabled) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    /**
     * Wall-clock start of the current recording and the seconds since then, used for the time
     * column when local time is off.
     */
    double recordStartMillis = 0;
    double recordElapsedSeconds = 0;

    /**
     * Runs on each sensor event: scales to g, applies offsets or the filter, and updates the text
     * views. While recording and not paused it also adds a CSV row, and it appends the buffer to
     * the file every 100 rows.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Divides m/s² by 9.8 to get g, e.g. 9.81 m/s² gives about 1.001 g.
        gX = (float) (sensorEvent.values[0] / 9.8);
        gY = (float) (sensorEvent.values[1] / 9.8);
        gZ = (float) (sensorEvent.values[2] / 9.8);

        // Each pair of branches subtracts the offset whatever its sign: an offset of -0.02 turns
        // 0.98 into 1.00, and 0.02 turns 1.02 into 1.00. A zero offset changes nothing.
        if (offsetX > 0) { gX = gX - offsetX; }
        if (offsetX < 0) { gX = gX + Math.abs(offsetX); }

        if (offsetY > 0) { gY = gY - offsetY; }
        if (offsetY < 0) { gY = gY + Math.abs(offsetY); }

        if (offsetZ > 0) { gZ = gZ - offsetZ; }
        if (offsetZ < 0) { gZ = gZ + Math.abs(offsetZ); }

        float lastGXraw = sensorEvent.values[0];
        float lastGYraw = sensorEvent.values[1];
        float lastGZraw = sensorEvent.values[2];

        // With the filter on, g values are recomputed from the filtered raw readings and replace
        // the offset-corrected ones, so the offsets are not applied in this mode.
        if (useLowPass) {
            System.arraycopy(sensorEvent.values, 0, lowPassInput, 0, sensorEvent.values.length);
            filteredValues = lowPassFilter.b(lowPassInput);
            gX = (float) (filteredValues[0] / 9.8);
            gY = (float) (filteredValues[1] / 9.8);
            gZ = (float) (filteredValues[2] / 9.8);
        }

        // Total acceleration in g; e.g. a device lying flat at (0, 0, 1) gives 1.00. This
        // two-decimal string is both shown and written as the last CSV column.
        magnitude = Math.sqrt( gX * gX + gY * gY + gZ * gZ );
        gForceText = twoDecimalFormat.format(magnitude);
        gValueView.setText(" = " + gForceText);

        String dataX = twoDecimalFormat.format(gX);
        String dataY = twoDecimalFormat.format(gY);
        String dataZ = twoDecimalFormat.format(gZ);

        xFormatted = fiveDecimalFormat.format(gX);
        yFormatted = fiveDecimalFormat.format(gY);
        zFormatted = fiveDecimalFormat.format(gZ);

        // The two recording branches differ only in the first column: seconds since start with
        // three decimals, e.g. "12.345", or local time as "HH:mm:ss:SSS". With a dot locale one
        // row is "12.345,0.01234,-0.00500,0.99800,1.00" followed by a newline.
        if (recordState == 1 && pauseState == 0 && threshold >=0 && !useLocalTime) {
            recordElapsedSeconds = System.currentTimeMillis() - recordStartMillis;
            recordElapsedSeconds = recordElapsedSeconds / 1000;
            elapsedText = threeDecimalFormat.format(recordElapsedSeconds);
            logLines.add(elapsedText + separator);
            logLines.add(xFormatted + separator);
            logLines.add(yFormatted + separator);
            logLines.add(zFormatted + separator);
            logLines.add(gForceText + "\n");

            bufferedCount++;
        }

        if (recordState == 1 && pauseState == 0 && threshold >=0 && useLocalTime) {

            // A new formatter is made for each sample, with a colon rather than a dot before the
            // milliseconds.
            String formattedLocalTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());

            logLines.add(formattedLocalTime + separator);

            logLines.add(xFormatted + separator);
            logLines.add(yFormatted + separator);
            logLines.add(zFormatted + separator);
            logLines.add(gForceText + "\n");

            bufferedCount++;
        }

        // bufferedCount only rises while rows are being added during a recording, so logWriter has
        // been opened whenever the count reaches 100. After the append both the count and the list
        // restart, keeping about 100 rows in memory.
        if (bufferedCount==100) {
            String buffer = "";
            Iterator<String> i = logLines.iterator();
            while (i.hasNext()) {
                buffer += i.next();
            }
            try {
                logWriter.append(buffer);
            } catch (IOException ioException) {
                // A failed batch write is only printed; those rows are dropped when the list is
                // cleared below.
                ioException.printStackTrace();
            }
            bufferedCount=0;
            logLines.clear();
        }

        // The text views show two decimals; the trailing spaces pad the labels.
        xValuesView.setText("x: "+dataX +" ");
        yValuesView.setText("y: "+dataY +" ");
        zValuesView.setText("z: "+dataZ +"       ");
    }

    /**
     * Drives the chart. doInBackground sleeps 100 ms per tick, advances elapsedSeconds and
     * publishes progress, and onProgressUpdate runs on the UI thread to append points and repaint.
     * The loop ends only through cancel.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... activity) {
            int count = 0;
            while (true) {
                try {
                    // cancel(true) interrupts this sleep. The InterruptedException is caught
                    // below, the loop runs once more, and the cancellation check then returns, so
                    // the task ends within about 100 ms.
                    Thread.sleep(100);
                    double max = chartRenderer.s0();
                    double min = chartRenderer.u0();
                    elapsedSeconds = elapsedSeconds + 0.1; //Time step

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // When both values still equal plus or minus Double.MAX_VALUE, nothing is
                    // changed. Otherwise right_scale comes from dataset.d(0).l() and left_scale is
                    // that minus |max - min|; e.g. right 30 with max 10 and min -11 gives left 9.
                    // Both edges go to the renderer only when not paused.
                    if ((max == Double.MAX_VALUE || max == -java.lang.Double.MAX_VALUE) && (min == Double.MAX_VALUE || min == -java.lang.Double.MAX_VALUE)) {
                    } else {

                        double right_scale = dataset.d(0).l();
                        double left_scale = right_scale - Math.abs(max - min);
                        if ( pauseState == 1) {
                            chartRenderer.l1(true,true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(right_scale);
                            chartRenderer.q1(left_scale);
                        }
                    }
                    // The count is passed along, but onProgressUpdate does not use it.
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
        protected void onProgressUpdate(Integer... item) {

            super.onProgressUpdate(item);

            // Paused ticks add no points, and subtracting accumulatedPause lets the curve pick up
            // close to where it stopped. For example, pause at elapsedSeconds 20.0 and resume 3.5
            // s later: accumulatedPause is 3, so the next point sits at about 23.6 - 3 = 20.6, a
            // gap of 0.6 from the truncated half second.
            if (pauseState != 1) {
                if (useMovingAverage) {
                    xHistory[historyIndex] = gX;
                    zHistory[historyIndex] = gZ;

                    // Then increment the index pointer for the next reading
                    // If the pointer reaches the end of the array, put it back at the start.
                    historyIndex++;
                    if (historyIndex == xHistory.length) {
                        historyIndex = 0;
                    }
                    // Plotting starts once the last slot is non-zero, normally after the fourth
                    // tick. Each point is the mean of the last four readings, e.g. 1.00, 1.00,
                    // 0.96 and 1.04 give 1.00.
                    if (xHistory[xHistory.length - 1] != 0) {
                        xSeries.a(elapsedSeconds - accumulatedPause, (xHistory[0] + xHistory[1] + xHistory[2] + xHistory[3]) / 4);
                        zSeries.a(elapsedSeconds - accumulatedPause, (zHistory[0] + zHistory[1] + zHistory[2] + zHistory[3]) / 4);
                    }
                }

                // Low-pass mode adds x to xSeries and adds the magnitude to gSeries rather than z
                // to zSeries.
                if (useLowPass && !useMovingAverage) {
                    xSeries.a(elapsedSeconds - accumulatedPause, gX);
                    gSeries.a(elapsedSeconds - accumulatedPause, magnitude);
                }

                if (!useLowPass && !useMovingAverage) {
                    xSeries.a(elapsedSeconds - accumulatedPause, gX);
                    zSeries.a(elapsedSeconds - accumulatedPause, gZ);
                }

            }

            // The 21-second window is applied only while its left edge is below 3, i.e. until the
            // latest x value reaches 24 s; e.g. right 10 gives left -11. Later ticks leave the
            // edges to the background loop.
            double right_scale = dataset.d(0).l();
            double left_scale = right_scale - 21; // show the last 21 seconds

            if (left_scale < 3) {
                chartRenderer.q1(left_scale);
                chartRenderer.o1(right_scale);
            }

            // Repaints only when the view exists and the chart is not paused, so a paused chart
            // stays still for inspection.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }
}
