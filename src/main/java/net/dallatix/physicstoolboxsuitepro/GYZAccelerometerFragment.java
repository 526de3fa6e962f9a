/*
 * Reads the device accelerometer (or the gravity sensor when the "kalman" preference is on),
 * converts each reading to g, and shows the y, z and total-magnitude values as live lines on a
 * scrolling chart, with text readouts for x, y, z and the magnitude. onCreateView and onResume
 * first check the axis preferences and may hand the screen to a different fragment; otherwise they
 * build the chart, wire the record, pause and restart buttons, register the sensor listener and
 * start the Update task. onSensorChanged writes the latest values into shared fields and, while
 * recording, buffers CSV rows and writes them out every 100 samples. The Update task ticks every
 * 100 ms, and on each tick the UI thread reads those fields and adds points to the chart.
 * playState (paused or not) and recordState (idle or recording) link the buttons, the sensor
 * callback and the task.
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
 * The fragment is its own SensorEventListener, so it is what onResume registers and what
 * restartActivity, onPause, onResume and onDestroy unregister; onAccuracyChanged is left empty.
 */
public class GYZAccelerometerFragment extends Fragment implements SensorEventListener {

    /**
     * Latest per-axis readings formatted to four decimals; onSensorChanged sets them and reuses
     * the same strings for the CSV rows.
     */
    public String xText;
    public String yText;
    public String zText;
    public XYSeriesRenderer gRenderer = new XYSeriesRenderer();
    /**
     * When true, both sensor selection in onCreateView and registration in onResume use
     * Sensor.TYPE_GRAVITY instead of the accelerometer.
     */
    boolean kalmanEnabled;
    TextView maxRangeText;
    TextView xValueText;
    TextView yValueText;
    TextView zValueText;
    TextView gValueText;
    /**
     * Loaded by loadPreferences; onResume swaps in FftAccelerometerFragment whenever it is true.
     */
    boolean fftEnabled = false;
    private GraphicalView chartView;
    protected Update updateTask;
    private SensorManager sensorManager;
    private org.achartengine.model.XYSeries ySeries;
    private org.achartengine.model.XYSeries zSeries;
    /**
     * Buffer the raw event values are copied into before filtering, so the event's own array is
     * not handed to the filter.
     */
    private float[] inputValues = new float[3];
    private float[] filteredValues = new float[3];
    /**
     * Built only in onResume, and only when the "lowpass" preference is set; onSensorChanged calls
     * it only when lowPassEnabled, which onResume sets from the same preference.
     */
    private sensor.processing.filter.lowpass.LowPassFilter lowPassFilter;
    boolean lowPassEnabled = false;
    /**
     * Wall-clock milliseconds when recording started; the elapsed-time CSV column is measured from
     * it.
     */
    double startTime;
    /**
     * When true, CSV rows carry the time of day instead of seconds since recording started.
     */
    boolean localTimeStamps;
    /**
     * Opened when recording starts, gets the header and then rows in batches, and is closed when
     * recording stops or in onDestroy.
     */
    private BufferedWriter csvWriter;
    /**
     * Chart time base, raised by 0.1 on every 100 ms tick of the Update task rather than read from
     * a clock.
     */
    double elapsedSeconds;
    /**
     * Sampling-rate preferences; in onResume each flag that is true registers the listener with
     * the matching SensorManager delay, and if all are false the fastest delay is used.
     */
    private boolean fastMode, gameMode, uiMode, normalMode;
    private org.achartengine.model.XYSeries gForceSeries;
    /**
     * Enables the four-sample moving average in onProgressUpdate; with it on, the lowPassEnabled
     * plotting branches are skipped.
     */
    boolean movingAverageEnabled;
    /**
     * Per-axis offsets in g, read from preferences in onResume and subtracted from each reading;
     * they stay 0 until then.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    InputMethodManager inputMethodManager;
    /**
     * Decimal separator of the default locale; loadPreferences uses it to pick the CSV column
     * separator, so it must be set before that call.
     */
    char decimalSeparator;
    double lastSampleTime;
    String timeText;
    private String magnitudeText;
    double magnitude;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    /**
     * Column separator for the CSV; it becomes ";" when the locale writes decimals with a comma,
     * so a value such as 0,9800 does not get split into two columns.
     */
    String separator = ",";
    double totalG = 0;
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    DecimalFormat fourDecimalFormat = new DecimalFormat("0.0000");
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    Sensor sensor;
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Samples buffered in csvRows since the last write; onSensorChanged writes and resets once it
     * reaches 100.
     */
    private int sampleCount = 0;
    private String fileName = "";
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    /**
     * Time the pause button was pressed into the paused state, or 0 while running.
     */
    long resumeTime = 0;
    long pauseTime = 0;
    /**
     * Sum of all paused intervals in milliseconds; chart x values subtract it so the time axis
     * does not jump over pauses.
     */
    long totalPausedTime = 0;
    DecimalFormat decimalFormat = new DecimalFormat("0.000");
    private float accelX = 0;
    private float accelY = 0;
    private float accelZ = 0;
    /**
     * Pending CSV text, five strings per sample (time, x, y, z, magnitude with a newline), joined
     * and written in batches.
     */
    ArrayList<String> csvRows = new ArrayList<String>();
    /**
     * 0 while plotting and recording, 1 while paused; the pause button raises it to 2, which is
     * reset to 0 straight away.
     */
    public int playState = 0;
    /**
     * 0 when idle, 1 while a file is being written; the record button raises it to 2 on the stop
     * tap, and that same click puts it back to 0.
     */
    int recordState = 0;
    /**
     * Four-slot ring buffers for the moving average, filled at historyIndex and wrapped back to
     * slot 0 after slot 3.
     */
    float[] historyX = new float[4];
    float[] historyY = new float[4];
    float[] historyZ = new float[4];
    float[] historyMagnitude = new float[4];
    int historyIndex = 0;
    double startMillis = 0;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public GYZAccelerometerFragment() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    }

    /**
     * Stops the update task and sensor events first so nothing touches the views after the
     * activity finishes, then relaunches the same intent without a transition animation.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);

        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Reads the flags that can change in settings; it is called again on each record tap and in
     * onResume so new values take effect. If decimalSeparator is neither ',' nor '.', separator
     * keeps its previous value, which starts as ",".
     */
    private void loadPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        localTimeStamps = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        fastMode = sharedPreferences.getBoolean("fastest", false);
        gameMode = sharedPreferences.getBoolean("game", false);
        uiMode = sharedPreferences.getBoolean("ui", false);
        normalMode = sharedPreferences.getBoolean("normal", false);
        movingAverageEnabled = sharedPreferences.getBoolean("movingaverage", false);
        kalmanEnabled = sharedPreferences.getBoolean("kalman", false);
        fftEnabled = sharedPreferences.getBoolean("fftgforce", false);
    }

    /**
     * Does nothing when write permission is already granted; otherwise it explains why in a dialog
     * and asks for the permission with request code 1 only after the user taps OK.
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
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });
            builder.show();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Inflates the screen, may start the intro or switch to another fragment, then prepares the
     * readouts, buttons and chart renderer. The chart view itself is created later in onResume,
     * because it needs getView().
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_accelerometer, container, false);

        BottomNavigationView bottomNavigationView = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // The graph item leaves fragment null, because this fragment already is
                        // the graph view, so nothing is replaced for it.
                        Fragment fragment = null;
                        int itemId = item.getItemId();
                        if (itemId == R.id.multichart) {
                            fragment = new AccelerometerFragmentMultiGXYZ();
                        } else if (itemId == R.id.graph) {
                        } else if (itemId == R.id.vector) {
                            fragment = new VectorAccelerometerFragment();
                        }

                        if (fragment != null) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, fragment);
                            transaction.commit();
                        }
                        // Returning false tells BottomNavigationView not to show the tapped item
                        // as selected.
                        return false;
                    }
                });

        Locale myLocale = Locale.getDefault();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Taken from a DecimalFormatSymbols for the default locale, and read before
        // loadPreferences below so the CSV separator matches it.
        decimalSeparator = dfs.getDecimalSeparator();

        xValueText = (TextView) rootView.findViewById(R.id.x_values);
        yValueText = (TextView) rootView.findViewById(R.id.y_values);
        zValueText = (TextView) rootView.findViewById(R.id.z_values);
        maxRangeText = (TextView) rootView.findViewById(R.id.max_range_textView);
        gValueText = (TextView) rootView.findViewById(R.id.valueg);
        gValueText.setTextColor(Color.WHITE);
        final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        loadPreferences();

        boolean allAxisG;
        boolean allAxisX;
        boolean allAxisY;
        boolean allAxisZ;
        allAxisG = appPreferences.getBoolean("axisAG", true);
        allAxisX = appPreferences.getBoolean("axisAX", true);
        allAxisY = appPreferences.getBoolean("axisAY", true);
        allAxisZ = appPreferences.getBoolean("axisAZ", true);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // On the very first launch the flag is cleared with commit() so it is stored at once, then
        // the intro activity is started and the host activity finished.
        boolean firstrun = prefs.getBoolean("FIRSTRUN", true);

        if (firstrun) {
            final SharedPreferences.Editor editPrefs = prefs.edit();
            editPrefs.putBoolean("FIRSTRUN", false);
            editPrefs.commit();
            Intent intro = new Intent(getActivity(), Intro.class);
            startActivity(intro);
            getActivity().finish();
        }

        // Switch to the fragment that shows the selected combination of axes
        if (allAxisG && allAxisX && allAxisY && allAxisZ) {
            // The fourteen branches below each match one axis combination. Only G, Y and Z without
            // X, or all four off, match none and keep this fragment. Because commit() is applied
            // later, the rest of onCreateView still runs even after a replace is queued.
            Fragment fragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && allAxisX && allAxisY && !allAxisZ) {
            Fragment fragment = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && allAxisX && !allAxisY && allAxisZ) {
            Fragment fragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && allAxisX && !allAxisY && !allAxisZ) {
            Fragment fragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && allAxisX && !allAxisY && !allAxisZ) {
            Fragment fragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && !allAxisX && allAxisY && !allAxisZ) {
            Fragment fragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && !allAxisX && !allAxisY && allAxisZ) {
            Fragment fragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && allAxisX && allAxisY && allAxisZ) {
            Fragment fragment = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && allAxisX && allAxisY && !allAxisZ) {
            Fragment fragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && allAxisX && !allAxisY && allAxisZ) {
            Fragment fragment = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && !allAxisX && allAxisY && allAxisZ) {
            Fragment fragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && !allAxisX && allAxisY && !allAxisZ) {
            Fragment fragment = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && !allAxisX && !allAxisY && allAxisZ) {
            Fragment fragment = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && !allAxisX && !allAxisY && !allAxisZ) {
            Fragment fragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // This first lookup always uses the accelerometer, so the range shown below comes from it
        // even when the gravity sensor is chosen afterwards.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        float maxRange = 0.0F;
        try {
            // Converts m/s² to g, e.g. a 39.2 m/s² range shows as 4.00; if there is no
            // accelerometer the exception is caught and 0.00 is shown.
            maxRange = (float) (sensor.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String maxRangeString = twoDecimalFormat.format(maxRange);
        maxRangeText.setTextColor(Color.WHITE);
        maxRangeText.setText((getString(R.string.maximum_range)) + maxRangeString);

        // The gravity sensor replaces the accelerometer when the "kalman" preference is on.
        if (kalmanEnabled) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        } else {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        chartRenderer.W(true);

        final ImageButton button = (ImageButton) rootView.findViewById(R.id.imageButton);
        final ImageButton btExit = (ImageButton) rootView.findViewById(R.id.restart_button);
        Long timeID = System.currentTimeMillis();
        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        startMillis = System.currentTimeMillis();

        // View.post runs the relayout after onCreateView returns, once the button is in the view
        // tree.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Each tap moves recordState one step: the first starts a new file, the second writes the
        // rest of the data, closes the file and opens the rename-and-share dialog.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runtime permission requests exist from API 23; older devices get the permission
                // at install time.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }

                // This check runs right after the request dialog appears, before the user answers,
                // so a tap without permission leaves recordState unchanged and neither branch
                // below runs.
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File directory = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!directory.exists()) {
                        directory.mkdir();
                    }

                    recordState++;
                }
                // Reloaded here so the separator and timestamp mode in the file match the current
                // settings.
                loadPreferences();

                // Built from the fileName chosen when recording started, so on the stop tap it
                // points at the file that was just written; the OK handler renames that file.
                final File logfile = new File(storageDir
                        + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                // Start of recording: the file is named from the current date and time, and
                // startTime resets the elapsed-time column to zero.
                if (recordState == 1) {
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String date = dateFormat
                            .format(calendar.getTime());
                    fileName = date;
                    // Removes the space between date and time so the file name contains no
                    // whitespace.
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    startTime = System.currentTimeMillis();
                    try {
                        csvWriter = new BufferedWriter(new FileWriter(storageDir
                                + "/PhysicsToolboxSuitePro/" + fileName
                                + ".csv"));
                        // The header's five columns match the five strings onSensorChanged adds
                        // for each sample.
                        csvWriter.write("time" + separator + "gFx" + separator + "gFy"
                                + separator + "gFz" + separator + "TgF"
                                + '\n');
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On failure recording goes back to idle and the method returns before the
                        // button icon changes to stop.
                        recordState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Stop of recording: rows not yet written (fewer than 100, since full batches are
                // written in onSensorChanged) are joined and appended before the writer is closed.
                if (recordState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    try {
                        Iterator i = csvRows.iterator();
                        String text = "";
                        while (i.hasNext()) {
                            text += i.next();
                        }

                        csvWriter.append(text);
                        csvWriter.flush();
                        csvWriter.close();
                        csvRows.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // The writer is still closed if the append or flush fails; recordState is
                        // set back to 0 further down in any case.
                        try {
                            csvWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));

                    // The text box starts empty, so prefilledName is just the timestamp file name,
                    // and append() leaves the cursor after it for editing.
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    String prefilledName = text.getText().toString() + fileName;
                    text.setText("");
                    text.append(prefilledName);
                    builder.setView(text);


                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On OK the typed name is saved to preferences and the recorded file
                            // renamed to it. If renaming fails, the original file and its name are
                            // kept so the share and the message below still point at a real file.
                            fileName = text.getText().toString();
                            SharedPreferences.Editor editor = appPreferences.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File fileNewName = new File(storageDir
                                    + "/PhysicsToolboxSuitePro/" + fileName
                                    + ".csv");
                            boolean success = logfile.renameTo(fileNewName);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                fileNewName = logfile;
                                fileName = logfile.getName().replace(".csv", "");
                            }

                            // A FileProvider content URI plus FLAG_GRANT_READ_URI_PERMISSION lets
                            // the chosen app read the file without direct access to storage.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", fileNewName);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, csvRows.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));

                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            };
                            // The snackbar stays until dismissed; the action's listener is empty,
                            // and tapping the action closes the snackbar.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), listener).show();
                            InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        }
                    });

                    builder.show();
                    // The keyboard is forced open so the name can be edited at once; the OK
                    // handler hides it again through the text box's window token.
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // The rest runs right after the dialog is shown, not after OK, so the button
                    // and state are back to idle while the dialog is still open.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    csvRows.clear();
                    // If recording is stopped while paused, the open pause is added to
                    // totalPausedTime and plotting resumes, so the chart's time axis stays
                    // continuous.
                    if (playState == 1) {
                        totalPausedTime = (System.currentTimeMillis() - resumeTime) + totalPausedTime;
                    }
                    playState = 0;
                    button.setImageResource(R.drawable.pause);
                }
            }
        });

        // Toggles between running (playState 0) and paused (1). Pausing stores the start time in
        // resumeTime; resuming adds the pause length, e.g. 3000 ms, to totalPausedTime and clears
        // both timestamps.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playState++;
                if (playState == 1) {
                    button.setImageResource(R.drawable.play);
                    resumeTime = System.currentTimeMillis();

                    // The snackbars appear only while a file is being recorded, since pausing also
                    // stops rows from being added to it.
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (playState == 2) {
                    button.setImageResource(R.drawable.pause);
                    playState = 0;
                    pauseTime = System.currentTimeMillis();
                    totalPausedTime = (pauseTime - resumeTime) + totalPausedTime;
                    resumeTime = 0;
                    pauseTime = 0;

                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }

            }
        });

        // Restarts the host activity, which rebuilds this screen from scratch.
        btExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartActivity();

            }
        });

        String title = this.getString(R.string.title_activity_accelerometer)
                + (dataset.e() + 1);

        org.achartengine.model.XYSeries currentSeries = new org.achartengine.model.XYSeries(title);

        yRenderer.f(Color.rgb(76, 175, 80)); // green
        zRenderer.f(Color.rgb(79, 195, 247)); // light blue
        gRenderer.f(Color.WHITE); //white

        ySeries = new org.achartengine.model.XYSeries("y");
        zSeries = new org.achartengine.model.XYSeries("z");

        // Chart margins and text sizes depend on the screen density
        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                // Each density branch also names the magnitude series: the shorter gf string up to
                // extra-high density, the g_force string above that and in the default branch.
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.gf));
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 45, 50, 0});
                chartRenderer.j1(36);
                chartRenderer.U(36);
                chartRenderer.Y(36);
                chartRenderer.Z(36);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                // Densities between 480 and 640 with no case of their own, such as 560 dpi, fall
                // into default and get the values used for the highest density.
                if (getResources().getDisplayMetrics().densityDpi > 480
                        && getResources().getDisplayMetrics().densityDpi < 640) {
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                }
                break;
        }

        // The renderers are added in the order y (green), z (light blue), magnitude (white), the
        // same order in which the series are added to the dataset below.
        chartRenderer.a(yRenderer);
        chartRenderer.a(zRenderer);
        chartRenderer.a(gRenderer);
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.g_force_vs_time));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.g_force));
        chartRenderer.c0(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        dataset.b(ySeries);
        dataset.b(zSeries);
        dataset.b(gForceSeries);

        return rootView;
    }

    /**
     * The update task always stops here, but the sensor listener stays registered while recording
     * so samples keep being written in the background; onResume re-registers it either way.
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
     * If the fragment is destroyed mid-recording, the buffered rows are written and the file
     * closed so the data up to that point is kept.
     */
    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        if (recordState == 1 && csvWriter != null) {
            try {
                for (String row : csvRows) {
                    csvWriter.append(row);
                }
                csvWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            csvRows.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * Runs on every return to the screen: it restarts the update task, re-reads settings, may
     * switch to another fragment, creates the chart on first use and registers the sensor
     * listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps a listener left registered by onPause during recording from
        // being registered a second time below.
        sensorManager.unregisterListener(this);
        loadPreferences();

        // Any earlier task is cancelled so only one Update loop adds points to the series.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean allAxisG;
        boolean allAxisX;
        boolean allAxisY;
        boolean allAxisZ;
        allAxisG = appPreferences.getBoolean("axisAG", true);
        allAxisX = appPreferences.getBoolean("axisAX", true);
        allAxisY = appPreferences.getBoolean("axisAY", true);
        allAxisZ = appPreferences.getBoolean("axisAZ", true);
        boolean thinLine = appPreferences.getBoolean("linesmall", false);
        boolean mediumLine = appPreferences.getBoolean("linemedium", false);
        boolean thickLine = appPreferences.getBoolean("linelarge", false);
        boolean screenOn = appPreferences.getBoolean("screen_on", false);
        lowPassEnabled = appPreferences.getBoolean("lowpass", false);
        // The current field value is the default, so offsets keep their last value when the
        // preference is not stored.
        offsetX = appPreferences.getFloat("offsetx", offsetX);
        offsetY = appPreferences.getFloat("offsety", offsetY);
        offsetZ = appPreferences.getFloat("offsetz", offsetZ);

        // With the FFT preference on, this screen is replaced at once by the FFT view.
        if (fftEnabled) {
            Fragment fragment = new FftAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (lowPassEnabled) {
            // A new filter is created on each resume with lowpass on, and 0.18 is passed to its
            // a() method.
            lowPassFilter = new sensor.processing.filter.lowpass.impl.SmoothingFilter();
            lowPassFilter.a(.18f);
        }

        // FLAG_KEEP_SCREEN_ON is set or cleared on every resume so a change in settings takes
        // effect immediately.
        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Every renderer gets 3 through u() first, then the line-size preferences override it; if
        // several are set the last matching one wins, so "linelarge" (5) beats "linemedium" (3)
        // and "linesmall" (1).
        xRenderer.u(3);
        yRenderer.u(3);
        zRenderer.u(3);
        gRenderer.u(3);

        if (thinLine) {
            xRenderer.u(1);
            yRenderer.u(1);
            zRenderer.u(1);
            gRenderer.u(1);
        }

        if (mediumLine) {
            xRenderer.u(3);
            yRenderer.u(3);
            zRenderer.u(3);
            gRenderer.u(3);
        }

        if (thickLine) {
            xRenderer.u(5);
            yRenderer.u(5);
            zRenderer.u(5);
            gRenderer.u(5);
        }

        // Repeats onCreateView's axis dispatch so a change made in settings switches the view on
        // return.
        if (allAxisG && allAxisX && allAxisY && allAxisZ) {
            Fragment fragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && allAxisX && allAxisY && !allAxisZ) {
            Fragment fragment = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && allAxisX && !allAxisY && allAxisZ) {
            Fragment fragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && allAxisX && !allAxisY && !allAxisZ) {
            Fragment fragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && allAxisX && !allAxisY && !allAxisZ) {
            Fragment fragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && !allAxisX && allAxisY && !allAxisZ) {
            Fragment fragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && !allAxisX && !allAxisY && allAxisZ) {
            Fragment fragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && allAxisX && allAxisY && allAxisZ) {
            Fragment fragment = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && allAxisX && allAxisY && !allAxisZ) {
            Fragment fragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && allAxisX && !allAxisY && allAxisZ) {
            Fragment fragment = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (!allAxisG && !allAxisX && allAxisY && allAxisZ) {
            Fragment fragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && !allAxisX && allAxisY && !allAxisZ) {
            Fragment fragment = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && !allAxisX && !allAxisY && allAxisZ) {
            Fragment fragment = new GZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (allAxisG && !allAxisX && !allAxisY && !allAxisZ) {
            Fragment fragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }


        // The chart view is created only once; later resumes reuse it instead of adding another
        // copy to the layout.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long click is consumed only when it lands on a chart point, so long
                    // presses elsewhere reach other handlers.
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
            layout.addView(chartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // With more than one rate flag true, registerListener is called once per flag with its own
        // delay; with none true the fastest delay is used.
        if (kalmanEnabled) {
            if (fastMode == true || normalMode == true || uiMode == true
                    || gameMode == true) {
                if (fastMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                            SensorManager.SENSOR_DELAY_FASTEST);
                }

                if (gameMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                            SensorManager.SENSOR_DELAY_GAME);
                }

                if (uiMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                            SensorManager.SENSOR_DELAY_UI);
                }

                if (normalMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                            SensorManager.SENSOR_DELAY_NORMAL);
                }

            } else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
        } else {

            if (fastMode == true || normalMode == true || uiMode == true
                    || gameMode == true) {
                if (fastMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_FASTEST);
                }

                if (gameMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_GAME);
                }

                if (uiMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_UI);
                }

                if (normalMode) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_NORMAL);
                }

            } else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
        }

    }

    /**
     * Runs for every sensor event: computes the readings in g, updates the readouts and, while
     * recording and not paused, adds one CSV row.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long timeStamp = System.currentTimeMillis();

        // Dividing by 9.8 turns m/s² into g, e.g. 9.8 becomes 1.0.
        accelX = (float) (event.values[0] / 9.8);
        accelY = (float) (event.values[1] / 9.8);
        accelZ = (float) (event.values[2] / 9.8);
        // Both branches work out to the reading minus the offset, e.g. 0.98 with an offset of
        // -0.02 becomes 1.00, and a positive offset of 0.02 gives 0.96.
        accelX = offsetX > 0 ? accelX - offsetX : accelX + Math.abs(offsetX);
        accelY = offsetY > 0 ? accelY - offsetY : accelY + Math.abs(offsetY);
        accelZ = offsetZ > 0 ? accelZ - offsetZ : accelZ + Math.abs(offsetZ);

        // With the low-pass filter on, the axis values are replaced by the filtered raw values
        // divided by 9.8, so the offsets above are not applied to them.
        if (lowPassEnabled) {
            System.arraycopy(event.values, 0, inputValues, 0, event.values.length);
            filteredValues = lowPassFilter.b(inputValues);
            accelX = (float) (filteredValues[0] / 9.8);
            accelY = (float) (filteredValues[1] / 9.8);
            accelZ = (float) (filteredValues[2] / 9.8);
        }

        // Length of the acceleration vector in g, e.g. (0.6, 0.8, 0) gives 1.0; it is shown to
        // three decimals and written to the CSV in that form.
        totalG = Math.sqrt((accelX * accelX) + (accelY * accelY) + (accelZ * accelZ));
        magnitudeText = threeDecimalFormat.format(totalG);
        gValueText.setText(" = " + magnitudeText);
        xText = fourDecimalFormat.format(accelX);

        yText = fourDecimalFormat.format(accelY);

        zText = fourDecimalFormat.format(accelZ);

        // Elapsed-time rows: seconds since recording started to four decimals, e.g. 1234 ms
        // becomes 1.2340. The two blocks are exclusive on localTimeStamps, so each sample adds
        // exactly five strings.
        if (recordState == 1 && playState == 0 && magnitude >= 0 && !localTimeStamps) {
            double currentTime = System.currentTimeMillis();
            lastSampleTime = (currentTime - startTime) / 1000;
            timeText = fourDecimalFormat.format(lastSampleTime);

            csvRows.add(timeText + separator);
            csvRows.add(xText + separator);
            csvRows.add(yText + separator);
            csvRows.add(zText + separator);
            csvRows.add(magnitudeText + '\n');
            sampleCount++;
        }

        if (recordState == 1 && playState == 0 && magnitude >= 0 && localTimeStamps) {
            // Wall-clock time with milliseconds, e.g. 14:03:27:512, used when local timestamps are
            // on.
            String pattern = "HH:mm:ss:SSS";
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            String date = format.format(new Date());
            csvRows.add(date + separator);
            csvRows.add(xText + separator);
            csvRows.add(yText + separator);
            csvRows.add(zText + separator);
            csvRows.add(magnitudeText + '\n');
            sampleCount++;

        }
        // Every 100 samples (500 strings) the buffer is joined and appended to the file, so memory
        // stays bounded on long recordings. sampleCount only grows while recording, so this cannot
        // run when no file is open.
        if (sampleCount == 100) {
            Iterator i = csvRows.iterator();
            String text = "";
            while (i.hasNext()) {
                text += i.next();
            }

            try {
                csvWriter.append(text);
            } catch (IOException e) {
                e.printStackTrace();
            }

            sampleCount = 0;
            csvRows.clear();

        }

        // The on-screen readouts use three decimals, while the CSV uses four.
        xValueText.setText("x: "
                + decimalFormat.format(accelX)
                + " ");
        yValueText.setText("y: "
                + decimalFormat.format(accelY)
                + " ");
        zValueText.setText("z: "
                + decimalFormat.format(accelZ)
                + " ");

    }

    /**
     * Drives the chart: doInBackground ticks every 100 ms and publishes progress, and
     * onProgressUpdate, which runs on the UI thread, adds the current sensor values to the series.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            int count = 0;
            // The loop only ends when it finds isCancelled() true after a sleep. A cancel(true)
            // that interrupts the sleep lands in the catch, so the loop goes round once more
            // before returning.
            do {
                try {
                    Thread.sleep(100);
                    double minimoX = chartRenderer.s0();
                    double maximoX = chartRenderer.u0();

                    // Raised by 0.1 on every tick, including while paused, so elapsedSeconds
                    // counts ticks, and chart x values subtract totalPausedTime to remove paused
                    // time.
                    elapsedSeconds = elapsedSeconds + 0.1;
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // Proceeds once either bound from s0() or u0() is no longer ±Double.MAX_VALUE.
                    // The window width is kept from them, e.g. bounds 5 and 25 with maxTime 40
                    // give valorMinimo 40 - 20 = 20.
                    if ((minimoX != Double.MAX_VALUE && minimoX != -Double.MAX_VALUE) || ((maximoX != Double.MAX_VALUE && maximoX != -Double.MAX_VALUE))) {
                        double maxTime = dataset.d(0).l();
                        double valor = Math.abs(minimoX - maximoX);
                        double valorMinimo = maxTime - valor;
                        // While paused different flags go to l1 and C1 and the range is left
                        // alone; while running maxTime and valorMinimo are passed to o1 and q1 so
                        // the window follows the newest data.
                        if (playState == 1) {
                            chartRenderer.l1(true, true);
                            chartRenderer.C1(true, false);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.C1(true, true);
                            chartRenderer.o1(maxTime);
                            chartRenderer.q1(valorMinimo);

                        }


                    }

                    publishProgress(count);
                    count++;

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } while (true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            super.onProgressUpdate(progress);

            if (playState != 1) {

                // Stores the current values at historyIndex and plots the mean of all four slots,
                // e.g. y values 0.1, 0.2, 0.3 and 0.4 plot as 0.25.
                if (movingAverageEnabled) {
                    historyX[historyIndex] = accelX;
                    historyY[historyIndex] = accelY;
                    historyZ[historyIndex] = accelZ;

                    historyMagnitude[historyIndex] = (float) totalG;

                    historyIndex++;
                    if (historyIndex == historyX.length) historyIndex = 0;

                    // Points start only once slot 3 holds a nonzero x value, so the mean is not
                    // taken over slots still at their initial zero.
                    if (historyX[3] != 0) {
                        // totalPausedTime / 1000 is long division, so e.g. 2500 ms of pauses moves
                        // the point back by 2 seconds.
                        ySeries.a(elapsedSeconds - totalPausedTime / 1000, (historyY[0] + historyY[1] + historyY[2] + historyY[3]) / 4f);
                        zSeries.a(elapsedSeconds - totalPausedTime / 1000, (historyZ[0] + historyZ[1] + historyZ[2] + historyZ[3]) / 4f);
                        gForceSeries.a(elapsedSeconds - totalPausedTime / 1000, (historyMagnitude[0] + historyMagnitude[1] + historyMagnitude[2] + historyMagnitude[3]) / 4);
                    }
                }

                // With the moving average off, the low-pass and plain branches add the same
                // values; filtering has already happened in onSensorChanged.
                if (lowPassEnabled && !movingAverageEnabled) {
                    ySeries.a(elapsedSeconds - totalPausedTime / 1000, accelY);
                    zSeries.a(elapsedSeconds - totalPausedTime / 1000, accelZ);
                    gForceSeries.a(elapsedSeconds - totalPausedTime / 1000, totalG);
                }

                if (!lowPassEnabled && !movingAverageEnabled) {
                    ySeries.a(elapsedSeconds - totalPausedTime / 1000, accelY);
                    zSeries.a(elapsedSeconds - totalPausedTime / 1000, accelZ);
                    gForceSeries.a(elapsedSeconds - totalPausedTime / 1000, totalG);
                }

            }
            // While maxTime is under 24, valorMinimo = maxTime - 21 is below 3 and both values go
            // to q1 and o1, e.g. maxTime 10 passes -11 and 10. After that this block does nothing.
            double maxTime = dataset.d(0).l();
            double valor = 21;
            double valorMinimo = maxTime - valor;
            if (valorMinimo < 3) {
                chartRenderer.q1(valorMinimo);
                chartRenderer.o1(maxTime);

            }

            // Skipped while paused, so the chart stays frozen as it was when pause was pressed.
            if (chartView != null && playState != 1) {
                chartView.c();
            }
        }
    }
}
