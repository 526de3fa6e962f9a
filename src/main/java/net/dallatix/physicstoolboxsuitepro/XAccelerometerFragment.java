/*
 * Reads the accelerometer, or the gravity sensor when the "kalman" preference is set, and converts
 * each reading to g. It applies calibration offsets and can smooth the readings, then shows the x,
 * y and z values and the total magnitude as text. A background task ticks every 100 ms, and on the
 * UI thread each tick adds the current x value to a chart and adjusts its visible range. The
 * floating button steps recordState to start a CSV log, which sensor callbacks fill in batches of
 * 100 rows. A second press closes the log and offers to rename and share it, while the pause
 * button's playState stops both logging and plotting. When the fragment is created or resumed, the
 * axis and FFT preferences may replace it in the content frame with another chart fragment.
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
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class XAccelerometerFragment extends Fragment implements SensorEventListener {

    /**
     * Five-decimal text of the latest corrected x, y and z values in g, written by onSensorChanged
     * and copied into each CSV row.
     */
    public String xText;
    public String yText;
    public String zText;
    /**
     * Background ticker, created anew in each onResume and cancelled in onPause, onDetach and
     * restartActivity.
     */
    protected Update updateTask;

    private String magnitudeText;
    /**
     * Euclidean length of the three g components, recomputed on every sensor event.
     */
    double magnitude = 0;
    Sensor sensor;
    InputMethodManager inputMethodManager;
    TextView gValueText;
    TextView maxRangeText;
    TextView xValuesText;
    TextView yValuesText;
    TextView zValuesText;
    /**
     * Two decimals are used on screen, three for the elapsed-time column and five for logged
     * values and the maximum range. These formats follow the default locale, so they may print a
     * comma as the decimal mark.
     */
    DecimalFormat magnitudeFormat = new DecimalFormat("0.00");
    DecimalFormat timeFormat = new DecimalFormat("0.000");
    DecimalFormat preciseFormat = new DecimalFormat("0.00000");
    private SensorManager sensorManager;
    /**
     * Latest corrected readings in g, shared between the sensor callback and the chart ticker,
     * which plots gForceX.
     */
    private float gForceX = 0.0f;
    private float gForceY = 0.0f;
    private float gForceZ = 0.0f;
    boolean fftEnabled = false;
    /**
     * Created in onResume only when the "lowpass" preference is on, and used in onSensorChanged
     * only while lowPassEnabled is true.
     */
    private sensor.processing.filter.lowpass.LowPassFilter lowPassFilter;
    /**
     * Copy of the raw event values in m/s² handed to the filter; filteredValues receives its
     * output.
     */
    private float[] filterInput = new float[3];
    private float[] filteredValues = new float[3];
    boolean lowPassEnabled = false;
    boolean movingAverageEnabled;
    /**
     * Open only while recordState is 1: opened on the first record press, then closed on the stop
     * press or in onDestroy.
     */
    private BufferedWriter logWriter;
    /**
     * Pending CSV text. Each sample adds five strings, the last one ending in a newline, and the
     * list is emptied whenever it is written out.
     */
    ArrayList<String> recordBuffer = new ArrayList<>();
    /**
     * Wall-clock milliseconds at the start of recording. The time column is computed as (now -
     * start) / 1000.
     */
    double recordStartTime = 0;
    double timeReference;
    /**
     * Chart x coordinate in seconds. The ticker adds 0.1 to it on every pass, so it follows the
     * ticker rather than sensor timestamps, and it is not reset when the fragment resumes.
     */
    double elapsedTime;
    double elapsedSeconds = 0;
    /**
     * 0 means live and 1 means paused. The pause button's handler pushes it to 2 for a moment
     * before setting it back to 0.
     */
    public int playState = 0;
    /**
     * 0 means idle and 1 means recording. The record button pushes it to 2 only to trigger the
     * stop branch, which then sets it back to 0.
     */
    int recordState = 0;
    private GraphicalView chartView;
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    /**
     * CSV field separator. loadPreferences switches it to ";" when the locale writes decimals with
     * a comma, so values such as 0,98000 do not split into two fields.
     */
    String separator = ",";
    /**
     * Sampling-rate flags. Each flag that is true registers the listener at that rate, and when
     * none is set the fastest rate is used.
     */
    private boolean fastestMode;
    private boolean gameMode;
    private boolean uiMode;
    private boolean normalMode;
    String timeText;
    /**
     * When true, the CSV time column holds the local clock time instead of the seconds since
     * recording began.
     */
    boolean useLocalTime;
    /**
     * Calibration offsets in g, read from preferences on each resume; onSensorChanged subtracts
     * them from the converted readings.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Ring of the last four x values sampled at chart ticks; bufferIndex is the slot that the next
     * value overwrites.
     */
    float[] movingAverageBuffer = new float[4];
    int bufferIndex = 0;
    /**
     * Decimal mark of the default locale, set in onCreateView before loadPreferences reads it to
     * choose the separator.
     */
    char decimalSeparator;
    boolean kalmanEnabled;
    /**
     * The only series the chart ticker appends points to.
     */
    private XYSeries xSeries;
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Number of samples buffered since the last write; onSensorChanged writes the buffer out when
     * it reaches 100.
     */
    private int counter = 0;
    /**
     * Holds a timestamp-based default while recording, then the name the user confirms in the save
     * dialog.
     */
    private String fileName = "";
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    /**
     * segmentStart is the uptime when a pause began. accumulatedMillis is subtracted from
     * elapsedTime when plotting, so points after a pause continue from where plotting stopped.
     */
    long segmentStart = 0;
    long segmentEnd = 0;
    long pausedSeconds = 0;
    long accumulatedMillis = 0;

    /**
     * A fragment needs a public no-argument constructor so the framework can re-create it.
     */
    public XAccelerometerFragment() {
        new SimpleDateFormat("HH:mm:ss.SSS");
        new XYSeriesRenderer();
    }

    /**
     * Re-reads the logging, sampling-rate and filtering preferences. It runs on creation, on every
     * record press and on every resume, so a change in settings applies at the next such point. If
     * the decimal mark is neither ',' nor '.', the separator keeps its previous value, "," by
     * default.
     */
    private void loadPreferences() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }

        useLocalTime = preference.getBoolean("checkboxPrefLocal", false);

        fastestMode = preference.getBoolean("fastest", false);
        gameMode = preference.getBoolean("game", false);
        uiMode = preference.getBoolean("ui", false);
        normalMode = preference.getBoolean("normal", false);

        movingAverageEnabled = preference.getBoolean("movingaverage", false);
        kalmanEnabled = preference.getBoolean("kalman", false);

        fftEnabled = preference.getBoolean("fftgforce", false);
    }


    /**
     * Finishes the host activity and starts it again with the same intent and no transition
     * animation, which rebuilds this fragment, its sensor state and its chart from scratch. The
     * ticker is cancelled first so it stops touching the old chart.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }


    /**
     * Inflates the layout and wires the navigation, record, pause and restart buttons. It shows
     * the sensor's range and configures the chart renderer. The chart view itself is attached
     * later in onResume, where getView() is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_accelerometer, container, false);

        BottomNavigationView bottomNavigationView = view.findViewById(R.id.bottom_navigation);

        // The graph item does nothing because this fragment is already a graph view, while the
        // other two items swap in a different fragment. Returning false tells BottomNavigationView
        // not to mark the tapped item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        Fragment frag = null;
                        switch (item.getItemId()) {
                            case R.id.graph:
                                break;
                            case R.id.multichart:
                                frag = new AccelerometerFragmentMultiGXYZ();
                                break;
                            case R.id.vector:
                                frag = new VectorAccelerometerFragment();
                                break;
                        }

                        if (frag != null) {

                            FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
                            mFragmentTransaction.replace(R.id.content_frame, frag);
                            mFragmentTransaction.commit();
                        }

                        return false;
                    }
                });


        Locale.getDefault();
        // DecimalFormatSymbols created without an argument uses the default locale. Its decimal
        // mark must be read before loadPreferences picks the CSV separator below.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = symbols.getDecimalSeparator();


        xValuesText = (TextView) view.findViewById(R.id.x_values);
        yValuesText = (TextView) view.findViewById(R.id.y_values);
        zValuesText = (TextView) view.findViewById(R.id.z_values);

        maxRangeText = (TextView) view.findViewById(R.id.max_range_textView);


        gValueText = (TextView) view.findViewById(R.id.valueg);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Every axis flag defaults to true, so with no stored choices the combined
        // AccelerometerFragment replaces this one.
        boolean numericAG = preferences.getBoolean("axisAG", true);
        boolean numericAX = preferences.getBoolean("axisAX", true);
        boolean numericAY = preferences.getBoolean("axisAY", true);
        boolean numericAZ = preferences.getBoolean("axisAZ", true);

        loadPreferences();

        // The fourteen conditions below are mutually exclusive, so at most one replacement is
        // committed. The two combinations with no branch are x alone and all four axes cleared,
        // and both keep this fragment.
        if (numericAG && numericAX && numericAY && numericAZ) {


            Fragment fragment = new AccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }

        if (numericAG && numericAX && numericAY && !numericAZ) {


            Fragment fragment = new GXYAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }

        if (numericAG && numericAX && !numericAY && numericAZ) {


            Fragment fragment = new GXZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }

        if (numericAG && !numericAX && numericAY && numericAZ) {


            Fragment fragment = new GYZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (numericAG && numericAX && !numericAY && !numericAZ) {


            Fragment fragment = new GXAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (!numericAG && !numericAX && numericAY && !numericAZ) {


            Fragment fragment = new YAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (!numericAG && !numericAX && !numericAY && numericAZ) {


            Fragment fragment = new ZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (!numericAG && numericAX && numericAY && numericAZ) {


            Fragment fragment = new XYZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (!numericAG && numericAX && numericAY && !numericAZ) {


            Fragment fragment = new XYAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();

        }
        if (!numericAG && numericAX && !numericAY && numericAZ) {


            Fragment fragment = new XZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (!numericAG && !numericAX && numericAY && numericAZ) {


            Fragment fragment = new YZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (numericAG && !numericAX && numericAY && !numericAZ) {


            Fragment fragment = new GYAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (numericAG && !numericAX && !numericAY && numericAZ) {


            Fragment fragment = new GZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (numericAG && !numericAX && !numericAY && !numericAZ) {


            Fragment fragment = new GAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        // The sensor is looked up again in onResume, so this value matters here only for the range
        // shown below.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        float maximumRangeX = 0;
        // A device with no accelerometer makes the sensor null, so this throws and the range stays
        // 0. For example, a range of 39.2 m/s² shows as 4.00000 g.
        try {
            maximumRangeX = (float) (sensor.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String mRangeX = preciseFormat.format(maximumRangeX);
        maxRangeText.setTextColor(Color.WHITE);
        maxRangeText.setText(getString(R.string.maximum_range) + mRangeX);

        // The sensor field switches to the gravity sensor when "kalman" is on, matching the sensor
        // that onResume registers.
        if (kalmanEnabled) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        } else {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        chartRenderer.W(true);


        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton button = (ImageButton) view.findViewById(R.id.imageButton);
        ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);

        long upTimeMillis = SystemClock.uptimeMillis();


        // The application-level preferences are captured here so the save dialog's OK handler can
        // store the chosen file name.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Posted to run on the UI thread after the current layout pass, so the button lays itself
        // out again once it is attached.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Record button: the first press starts a log and the second stops, saves and shares it.
        // recordState rises only when write permission is already granted. Permission is requested
        // on API 23 and above, but the check runs right away, so a press made before permission is
        // granted leaves the state unchanged.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (android.os.Build.VERSION.SDK_INT >= 23) {

                    requestStoragePermission();
                }

                boolean permissionGranted = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                if (permissionGranted) {

                    File folder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");

                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    recordState++;
                }


                loadPreferences();

                // Working log path. Every new recording overwrites it, and the stop branch renames
                // it to the name the user chooses.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");

                // Start branch: the default name is the current date and time with its whitespace
                // removed, so the date and time parts run together.
                if (recordState == 1) {
                    Calendar calendar = Calendar.getInstance();

                    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");

                    String filenameDefault = simpleFormat.format(calendar.getTime());

                    fileName = filenameDefault;

                    fileName = fileName.replaceAll("\\s+", "");
                    {
                        Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();

                        recordStartTime = System.currentTimeMillis();

                        try {
                            // FileWriter without the append flag truncates any earlier working
                            // log. With "," as the separator the header is time,gFx,gFy,gFz,TgF.
                            // If opening fails, the state goes back to idle and the button keeps
                            // its record icon.
                            logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));

                            logWriter.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF" + "\n");

                        } catch (IOException e) {
                            Log.e("One", "Could not write file " + e.getMessage());
                            recordState = 0;
                            return;
                        }

                        fab.setImageResource(R.drawable.ic_action_av_stop);
                    }

                }


                // Stop branch: writes the rows still buffered, closes the file and asks for a file
                // name. The buffer and the state are reset afterwards whatever the write did.
                if (recordState == 2) {

                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();


                    try {

                        String string = "";
                        // Joins all pending fields into one string so they go to the writer in a
                        // single append call.
                        for (String line : recordBuffer) {
                            string += line;
                        }


                        logWriter.append(string);

                        logWriter.flush();
                        logWriter.close();

                        recordBuffer.clear();
                        recordState = 0;

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }


                    // The name dialog is pre-filled with the timestamp name. On OK, the name is
                    // saved under "fileName", the working file is renamed to name + ".csv", and a
                    // share chooser is opened.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(getString(R.string.file_name));

                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);

                    // A freshly built EditText holds no text, so the pre-filled value equals
                    // fileName.
                    String filenameDefault = text.getText().toString() + fileName;

                    text.setText("");

                    text.append(filenameDefault);

                    builder.setView(text);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fileName = text.getText().toString();

                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putString("fileName", fileName);

                            // commit writes the preference synchronously before the file is
                            // renamed.
                            editor.commit();

                            File newfile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                            // renameTo reports failure only by returning false. That is printed,
                            // and sharing falls back to the working file.
                            boolean success = file.renameTo(newfile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newfile = file;
                                fileName = "accelerometer_log";
                            }

                            // getUriForFile gives other apps a content URI instead of a file path.
                            // The read-grant flag added below lets the receiving app open that
                            // URI.
                            Uri path = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newfile);
                            Intent intent = new Intent(Intent.ACTION_SEND);

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, recordBuffer.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, path);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));

                            // The action has no work of its own; tapping a Snackbar action
                            // dismisses the indefinite Snackbar.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };

                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener).show();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);

                            // Closes the keyboard that was forced open for the name field.
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        }
                    });

                    builder.show();

                    text.requestFocus();

                    inputMethodManager =
                            (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);

                    // SHOW_FORCED opens the keyboard at once so the file name can be typed without
                    // first tapping the field.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // Returns the UI to idle and live: the button shows the record icon again and
                    // plotting resumes.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    recordBuffer.clear();
                    if (playState == 1) {
                        // A pause still open when recording stops is added in whole seconds. For
                        // example, 3000 ms since segmentStart with an accumulated 2 adds (3000 +
                        // 2) / 1000 = 3, which makes 5, using long division.
                        accumulatedMillis += (SystemClock.uptimeMillis() - segmentStart + accumulatedMillis) / 1000;
                    }
                    playState = 0;
                    button.setImageResource(R.drawable.pause);
                }
            }
        });

        // Pause button: the first press moves playState from 0 to 1 and marks when the pause
        // began. The next press reaches 2, so only the second block runs; it returns playState to
        // 0 and adds the pause length to accumulatedMillis.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (++playState == 1) {

                    button.setImageResource(R.drawable.play);

                    segmentStart = SystemClock.uptimeMillis();

                    if (recordState == 1) {
                        // Recording stays open while paused; onSensorChanged just skips writing
                        // rows until playState is 0 again.
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }

                if (playState == 2) {

                    button.setImageResource(R.drawable.pause);

                    playState = 0;


                    segmentEnd = SystemClock.uptimeMillis();

                    // The result is converted to whole seconds by long division. For example, a
                    // 5300 ms pause with 0 accumulated gives 5, so later points are plotted at
                    // elapsedTime - 5. A following 4000 ms pause gives (4000 + 5) / 1000 = 4, for
                    // a total of 9.
                    pausedSeconds = segmentEnd - segmentStart + accumulatedMillis;

                    pausedSeconds = pausedSeconds / 1000;

                    segmentStart = 0;
                    segmentEnd = 0;

                    accumulatedMillis = accumulatedMillis + pausedSeconds;

                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }

                }
            }
        });


        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restartActivity();
            }
        });

        // Exact density buckets use the settings in their case. Any other density gets the default
        // values, except values strictly between 480 and 640, such as 560, which get the same
        // values as 640.
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int densityDPI = metrics.densityDpi;

        // Chart margins and text sizes depend on the screen density
        switch (densityDPI) {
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

                if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                    new XYSeries(getString(R.string.g_force));
                }

                break;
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


        // xSeries is added to the dataset that the ticker reads back when it updates the visible
        // range.
        String seriesName = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        new XYSeries(seriesName);
        seriesRenderer.f(Color.rgb(0xf4, 0x43, 0x36));
        chartRenderer.a(seriesRenderer);
        xSeries = new XYSeries("x");
        dataset.b(xSeries);
        new XYSeriesRenderer();

        return view;
    }


    /**
     * Required by SensorEventListener; changes in accuracy are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) interrupts the ticker's sleep. The loop catches that, and its next
        // isCancelled check ends the task.
        updateTask.cancel(true);

    }

    @Override
    public void onDestroy() {
        // If the fragment is destroyed while recording, the sensor is stopped and the buffered
        // rows are written and closed. No rename or share dialog is shown in this case.
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String string = "";
                for (String line : recordBuffer) {
                    string += line;
                }
                logWriter.append(string);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        // The chart ticker always stops on pause, but the sensor stays registered while recording
        // so rows keep being logged in the background.
        updateTask.cancel(true);

        if (recordState != 1) {
            sensorManager.unregisterListener(XAccelerometerFragment.this);
        }

        super.onPause();
    }

    @Override
    public void onResume()

    {
        super.onResume();

        // A recording kept through onPause leaves the listener registered, so it is removed first
        // to avoid a second registration below.
        sensorManager.unregisterListener(this);

        loadPreferences();

        // Any ticker still running is cancelled before a new one starts, so only one loop updates
        // the chart.
        if (this.updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        this.updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean numericAG = preferences.getBoolean("axisAG", true);
        boolean numericAX = preferences.getBoolean("axisAX", true);
        boolean numericAY = preferences.getBoolean("axisAY", true);
        boolean numericAZ = preferences.getBoolean("axisAZ", true);

        boolean smallLine = preferences.getBoolean("linesmall", false);
        boolean mediumLine = preferences.getBoolean("linemedium", false);
        boolean largeLine = preferences.getBoolean("linelarge", false);

        offsetX = preferences.getFloat("offsetx", offsetX);
        offsetY = preferences.getFloat("offsety", offsetY);
        offsetZ = preferences.getFloat("offsetz", offsetZ);


        // With the "fftgforce" preference on, the FFT fragment replaces this one in the content
        // frame.
        if (fftEnabled) {

            Fragment fragment = new FftAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }

        lowPassEnabled = preferences.getBoolean("lowpass", false);


        boolean screenOn = preferences.getBoolean("screen_on", false);

        if (lowPassEnabled) {
            // Each resume builds a new filter object, replacing any one from an earlier resume.
            lowPassFilter = new sensor.processing.filter.lowpass.impl.SmoothingFilter();
            lowPassFilter.a(0.18f);
        }


        // The keep-screen-on flag is set or cleared on every resume, so it always follows the
        // current preference.
        if (screenOn) {

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The line width defaults to 3, and a later flag wins when several are set: large over
        // medium over small.
        seriesRenderer.u(3);

        if (smallLine) {
            seriesRenderer.u(1);
        }

        if (mediumLine) {
            seriesRenderer.u(3);
        }

        if (largeLine) {
            seriesRenderer.u(5);
        }


        // The same axis mapping as in onCreateView is applied again, so a choice changed in
        // settings takes effect when the fragment returns.
        if (numericAG && numericAX && numericAY && numericAZ) {


            Fragment fragment = new AccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }

        if (numericAG && numericAX && numericAY && !numericAZ) {


            Fragment fragment = new GXYAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }

        if (numericAG && numericAX && !numericAY && numericAZ) {


            Fragment fragment = new GXZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }

        if (numericAG && !numericAX && numericAY && numericAZ) {


            Fragment fragment = new GYZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (numericAG && numericAX && !numericAY && !numericAZ) {


            Fragment fragment = new GXAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (!numericAG && !numericAX && numericAY && !numericAZ) {


            Fragment fragment = new YAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (!numericAG && !numericAX && !numericAY && numericAZ) {


            Fragment fragment = new ZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (!numericAG && numericAX && numericAY && numericAZ) {


            Fragment fragment = new XYZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (!numericAG && numericAX && numericAY && !numericAZ) {


            Fragment fragment = new XYAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();

        }
        if (!numericAG && numericAX && !numericAY && numericAZ) {


            Fragment fragment = new XZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (!numericAG && !numericAX && numericAY && numericAZ) {


            Fragment fragment = new YZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (numericAG && !numericAX && numericAY && !numericAZ) {


            Fragment fragment = new GYAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (numericAG && !numericAX && !numericAY && numericAZ) {


            Fragment fragment = new GZAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }
        if (numericAG && !numericAX && !numericAY && !numericAZ) {


            Fragment fragment = new GAccelerometerFragment();

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment).commit();
        }


        // The chart view is created only once per fragment instance and placed to fill the "chart"
        // container.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press is consumed only when it lands on a plotted point; otherwise it
                    // is passed on.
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

            layout.addView(chartView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }


        // The sensor is registered here on every resume. With no rate flag set, both the gravity
        // path and the accelerometer path fall back to the fastest rate.
        if (kalmanEnabled) {
            if (fastestMode == false && normalMode == false && uiMode == false && gameMode == false) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
            }

            if (fastestMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
            }

        } else {
            if (fastestMode == false && normalMode == false && uiMode == false && gameMode == false) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            }

            if (fastestMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalMode == true) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            }

        }
    }


    /**
     * Sensor callback on the main thread. It turns one event into corrected g values, updates the
     * readouts and, while recording and live, buffers one CSV row.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Convert m/s² to g and apply the calibration offsets
        gForceX = (float) (event.values[0] / 9.8);
        gForceY = (float) (event.values[1] / 9.8);
        gForceZ = (float) (event.values[2] / 9.8);

        // Both branches subtract the offset. For example, a reading of 9.8 m/s² gives 1.0 g; an
        // offset of 0.02 makes it 0.98, and an offset of -0.02 makes it 1.02.
        if (offsetX > 0) {
            gForceX = gForceX - offsetX;
        } else {
            gForceX = gForceX + Math.abs(offsetX);
        }

        if (offsetY > 0) {
            gForceY = gForceY - offsetY;
        } else {
            gForceY = gForceY + Math.abs(offsetY);
        }

        if (offsetZ > 0) {
            gForceZ = gForceZ - offsetZ;
        } else {
            gForceZ = gForceZ + Math.abs(offsetZ);
        }

        // When filtering is on, the filter's output from the raw m/s² values replaces the
        // offset-corrected values, so offsets have no effect in this mode.
        if (lowPassEnabled) {
            System.arraycopy(event.values, 0, filterInput, 0, event.values.length);
            filteredValues = lowPassFilter.b(filterInput);
            gForceX = (float) (filteredValues[0] / 9.8);
            gForceY = (float) (filteredValues[1] / 9.8);
            gForceZ = (float) (filteredValues[2] / 9.8);
        }


        // For example, components of 0.6, 0 and 0.8 give a magnitude of 1.00.
        magnitude = Math.sqrt(gForceX * gForceX + gForceY * gForceY + gForceZ * gForceZ);

        magnitudeText = magnitudeFormat.format(magnitude);

        gValueText.setText(" = " + magnitudeText);

        String gX = magnitudeFormat.format(gForceX);
        String gY = magnitudeFormat.format(gForceY);
        String gZ = magnitudeFormat.format(gForceZ);

        xText = preciseFormat.format(gForceX);
        yText = preciseFormat.format(gForceY);
        zText = preciseFormat.format(gForceZ);

        // Rows are buffered only while recording and not paused. The elapsed time is fractional
        // because recordStartTime is a double: 1234 ms becomes 1.234, giving a row such as
        // 1.234,0.01000,-0.02000,0.98000,0.98 followed by a newline.
        if (recordState == 1 && playState == 0 && timeReference >= 0 && useLocalTime == false) {

            elapsedSeconds = (System.currentTimeMillis() - recordStartTime) / 1000;

            timeText = timeFormat.format(elapsedSeconds);

            recordBuffer.add(timeText + separator);
            recordBuffer.add(xText + separator);
            recordBuffer.add(yText + separator);
            recordBuffer.add(zText + separator);
            recordBuffer.add(magnitudeText + "\n");
            counter++;
        }

        if (recordState == 1 && playState == 0 && timeReference >= 0 && useLocalTime == true) {
            // Local-time mode stamps the hours, minutes, seconds and milliseconds, with a colon
            // before the milliseconds.
            String localTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            recordBuffer.add(localTime + separator);
            recordBuffer.add(xText + separator);
            recordBuffer.add(yText + separator);
            recordBuffer.add(zText + separator);
            recordBuffer.add(magnitudeText + "\n");
            counter++;


        }


        // Flush the buffered rows to the log file every 100 samples
        if (counter == 100) {

            String string = "";
            for (String line : recordBuffer) {
                string += line;
            }

            try {
                logWriter.append(string);

            } catch (IOException e) {
                e.printStackTrace();
            }

            counter = 0;
            recordBuffer.clear();
        }

        // The on-screen readouts always update, whether or not recording or pause is active.
        xValuesText.setText("x: " + gX + " ");
        yValuesText.setText("y: " + gY + " ");
        zValuesText.setText("z: " + gZ + "       ");
    }


    /**
     * Shows an explanation dialog only when write permission is missing. Its OK button asks the
     * activity for the permission with request code 1.
     */
    public void requestStoragePermission() {

        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertBuilder.setTitle(getString(R.string.permission_required));
            alertBuilder.setMessage(R.string.write_file_permission);
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });

            alertBuilder.show();

        }
    }


    /**
     * Chart ticker: it sleeps 100 ms per pass in the background and then hands control to
     * onProgressUpdate on the UI thread. An exception, including the interrupt sent by
     * cancel(true), is printed and the loop continues, and the isCancelled check after the next
     * sleep ends the task.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            int ticks = 0;
            while (true) {
                try {
                    Thread.sleep(100);

                    double miX = chartRenderer.s0();
                    double maX = chartRenderer.u0();

                    // elapsedTime advances before the cancellation check, so the last pass of a
                    // cancelled task still adds 0.1 s.
                    elapsedTime = (elapsedTime + 0.1);

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    if (miX != Double.MAX_VALUE && miX != -Double.MAX_VALUE || maX != Double.MAX_VALUE && maX != -Double.MAX_VALUE) {
                        double maxX = dataset.d(0).l();
                        double diffX = Math.abs(miX - maX);
                        // For example, maxX of 30 with a difference of 21 between miX and maX
                        // gives maxestX of 9.
                        double maxestX = maxX - diffX;



                        if (playState == 1) {
                            chartRenderer.l1(true, true);
                        } else {

                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxX);
                            chartRenderer.q1(maxestX);
                        }


                    }


                    // The tick count is published only to trigger onProgressUpdate, which does not
                    // read it.
                    publishProgress(ticks);


                    ticks++;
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
         * Runs on the UI thread after each tick and adds at most one point, taken from the latest
         * gForceX, at x = elapsedTime - accumulatedMillis. No point is added while paused.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);



                    if (playState != 1) {

                        // Averaged points start once slot 3 is non-zero, normally after the fourth
                        // tick. For example, readings of 1.0, 0.9, 1.1 and 1.0 plot 1.0.
                        if (movingAverageEnabled) {
                            movingAverageBuffer[bufferIndex] = gForceX;
                            bufferIndex++;
                            if (bufferIndex == 4) {
                                bufferIndex = 0;
                            }
                            if (movingAverageBuffer[3] != 0) {
                                xSeries.a(elapsedTime - accumulatedMillis, (movingAverageBuffer[0] + movingAverageBuffer[1] + movingAverageBuffer[2] + movingAverageBuffer[3]) / 4.0f);
                            }
                        }

                        // Without the moving average, the value is plotted as it is; when low-pass
                        // is on, gForceX is already filtered.
                        if (lowPassEnabled && !movingAverageEnabled) {
                            xSeries.a(elapsedTime - accumulatedMillis, gForceX);
                        }
                        if (!lowPassEnabled && !movingAverageEnabled) {
                            xSeries.a(elapsedTime - accumulatedMillis, gForceX);
                        }
                    }

            double maxX = dataset.d(0).l();

            // For example, maxX of 10 gives minX of -11, showing -11 to 10. Once maxX reaches 24,
            // minX is at least 3 and this block stops setting the range.
            double minX = maxX - 21;

            // Keep a fixed 21 s wide window at the start of the plot
            if (minX < 3) {

                chartRenderer.q1(minX);

                chartRenderer.o1(maxX);
            }


            if (chartView != null) {

                // Skipped while paused, so the chart is not touched until playState returns to 0.
                if (playState != 1) {

                    chartView.c();
                }
            }

        }


    }
}
