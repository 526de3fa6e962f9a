/*
 * Shows live gyroscope readings for the x, y and z axes as text and as a scrolling line chart, and
 * records them to a CSV file that can be renamed and shared. onSensorChanged stores the latest
 * readings in fields. updateValues then subtracts the saved offsets, refreshes the labels and
 * buffers CSV rows while logState is 1; it is called per event in fastest mode, or from a timer
 * thread in the normal and game modes. A separate Update task ticks every 100 ms and, on the UI
 * thread, appends the current readings to the chart series. The floating button moves logState
 * through start and stop, and the pause button moves recordState through pause and resume.
 * onResume has to run before data flows, because it registers the listener, starts Update and
 * builds the chart view.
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

/**
 * Implements SensorEventListener so the sensor manager delivers gyroscope events straight to
 * onSensorChanged. The same instance is unregistered in onPause, onResume and resetFragment, so
 * each registration is made against this one listener object.
 */
public class GyroscopeFragment extends Fragment implements SensorEventListener {

    private SensorManager sensorManager;
    /**
     * Open only between the start and the stop of a recording. updateValues appends to it every
     * 100 samples, and both the stop path and onDestroy close it.
     */
    private BufferedWriter logWriter;
    DecimalFormat valueFormat = new DecimalFormat("0.00");
    double startTimeMillis = 0;
    /**
     * Wall-clock start of the current recording. The CSV time column is measured from this value,
     * with no adjustment for pauses.
     */
    double recordStartMillis = 0;
    double elapsedSeconds = 0;
    String separator = ",";
    String timeText;
    private GraphicalView chartView;
    Sensor gyroscope;
    double heading;
    TextView xValueText, yValueText, zValueText, maxRangeText;
    Thread updateThread;
    private int sampleCount = 0;
    /**
     * Default log name built from the recording start time. After the rename dialog it holds the
     * name the user typed, or accelerometer_log if the rename fails.
     */
    private String fileName = "";
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    /**
     * Sampling modes read from preferences. fastestMode defaults to true, so with no saved choice
     * every sensor event goes straight to updateValues.
     */
    private boolean fastestMode, gameMode, normalMode;
    boolean useLocalTime;
    double timeSeconds;
    /**
     * Both timestamps come from uptimeMillis, so they measure time since boot and do not follow
     * changes to the wall clock.
     */
    long pauseStartMillis=0;
    long pauseEndMillis=0;
    long totalSeconds = 0;
    long accumulatedMillis= 0;
    /**
     * Custom rate for game mode, in samples per second. It defaults to 1, and onResume turns it
     * into a period of 1000 / sampleRate.
     */
    float sampleRate;
    /**
     * Latest readings from onSensorChanged, in rad/s as Android reports gyroscope values.
     * updateValues shifts these fields in place by the offsets, and the chart task reads whatever
     * they hold at each tick.
     */
    private float valueX, valueY, valueZ;
    private XYSeries seriesX, seriesY, seriesZ;
    XYSeriesRenderer rendererX = new XYSeriesRenderer();
    XYSeriesRenderer rendererY = new XYSeriesRenderer();
    XYSeriesRenderer rendererZ = new XYSeriesRenderer();
    /**
     * Pending CSV text, with four strings per sample: time, x and y each followed by the
     * separator, then z followed by a newline. The buffer is written to logWriter every 100
     * samples, on stop and in onDestroy.
     */
    ArrayList<String> dataBuffer = new ArrayList<>();
    /**
     * Pause state: 0 means running and 1 means paused. The value 2 lasts only inside the pause
     * button handler, which sets it back to 0. Update's loop and onProgressUpdate both stop adding
     * chart points while the value is 1.
     */
    public int recordState = 0;
    /**
     * logState is 0 when idle and 1 while recording. A second button press raises it to 2, which
     * runs the stop path and then returns it to 0. orientation 1 requests landscape; any other
     * value requests portrait.
     */
    int orientation = 0, logState = 0;
    protected Update updateTask;
    /**
     * Zero offsets, read from preferences in onResume. updateValues subtracts them from each
     * reading.
     */
    float offsetX, offsetY, offsetZ;
    /**
     * Four-slot circular windows for the optional moving average. windowIndex cycles through the
     * indices 0 to 3.
     */
    float[] windowX = new float[4];
    float[] windowY = new float[4];
    float[] windowZ = new float[4];
    int windowIndex = 0;
    boolean movingAverage;

    public GyroscopeFragment() {
    }

    /**
     * Decimal separator of the default locale, set in onCreateView. loadPreferences uses it to
     * choose the CSV column separator.
     */
    char decimalSeparator;
    SimpleDateFormat calendar = new SimpleDateFormat("HH:mm:ss.SSS");
    double baseValue = 0;
    DecimalFormat timeFormat = new DecimalFormat("0.000");
    InputMethodManager inputMethodManager;
    /**
     * Base folder for the log. Files go into its PhysicsToolboxSuitePro subfolder.
     */
    File storageDir = Environment.getExternalStorageDirectory();

    private void loadPreferences() {

        SharedPreferences savedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Locales that write 0,25 for a decimal would split every number into two CSV columns if
        // the separator were a comma, so a semicolon is used instead. For example, a row then
        // reads 1,534;0,25;-0,10;0,03.
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTime = savedPreference.getBoolean("checkboxPrefLocal", false);
        fastestMode = savedPreference.getBoolean("fastest", true);
        gameMode = savedPreference.getBoolean("game", false);
        boolean UI_Mode = savedPreference.getBoolean("ui", false);
        normalMode = savedPreference.getBoolean("normal", false);
        movingAverage = savedPreference.getBoolean("movingaverage", false);
        // A missing key gives 1 sample per second. In game mode that becomes a 1000 period.
        sampleRate = savedPreference.getFloat("customSample", 1);
    }

    /**
     * Stops the chart task and the sensor feed, then swaps in a brand-new instance. All counters,
     * series and offsets-in-memory start over, because they are instance fields of the new object.
     */
    private void resetFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        GyroscopeFragment fragment = new GyroscopeFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Shows an explanation dialog first, and asks the system for the storage permission only when
     * the user presses OK. The request is asynchronous, so the caller's check that follows still
     * sees the old permission state.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Request code 1 identifies this request in the activity's permission result
                    // callback.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });
            builder.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gyroscope, container, false);

        BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // Only the multichart item switches views. Selecting the graph item leaves this fragment
        // in place.
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        Fragment fragment = null;
                        switch (item.getItemId()){
                            case R.id.graph:
                                break;
                            case R.id.multichart:
                                fragment = new GyroscopeFragmentMultipleXYZ();
                        }
                        if(fragment!=null){
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.content_frame, fragment);
                            ft.commit();
                        }
                        // Returning false means the bottom bar does not mark the tapped item as
                        // selected.
                        return false;
                    }
                });

        setHasOptionsMenu(true);
        xValueText = (TextView) rootView.findViewById(R.id.x_values);
        yValueText = (TextView) rootView.findViewById(R.id.y_values);
        zValueText = (TextView) rootView.findViewById(R.id.z_values);
        maxRangeText = (TextView) rootView.findViewById(R.id.max_range_textView);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // The result is null on devices without a gyroscope. The range label below is then
        // skipped, and the feature check that follows shows a dialog.
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        if (gyroscope != null) {
            // The maximum range is reported in the sensor's units (rad/s for a gyroscope) and
            // formatted with two decimals, for example 34.91.
            float maxRange = gyroscope.getMaximumRange();
            String maximumRange = valueFormat.format(maxRange);
            maxRangeText.setTextColor(Color.WHITE);
            maxRangeText.setText(getString(R.string.maximum_range) + maximumRange);
        }

        // Check device for gyroscope
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.gyroscope_not_detected));
            builder.setMessage(getString(R.string.device_no_gyroscope));
            builder.setPositiveButton("OK", null);
            builder.show();
        }
        startTimeMillis = System.currentTimeMillis();

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = preference.getBoolean("checkboxPrefLocal", false);
        boolean XON = preference.getBoolean("axisGX", true);
        boolean YON = preference.getBoolean("axisGY", true);
        boolean ZON = preference.getBoolean("axisGZ", true);
        // Each mix of exactly one or two enabled axes hands off to the fragment for that mix. With
        // all three axes on, or all three off, no branch matches and this three-axis view stays.
        // onResume repeats the same dispatch.
        if (XON && YON && !ZON) {
            XYGyroscopeFragment xygyrofragment = new XYGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, xygyrofragment);
            fn.commit();
        }
        if (XON && !YON && ZON) {
            XZGyroscopeFragment xzgyrofragment = new XZGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, xzgyrofragment);
            fn.commit();
        }
        if (!XON && YON && ZON) {
            YZGyroscopeFragment yzgyrofragment = new YZGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, yzgyrofragment);
            fn.commit();
        }
        if (XON && !YON && !ZON) {
            XGyroscopeFragment xgyrofragment = new XGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, xgyrofragment);
            fn.commit();
        }
        if (!XON && YON && !ZON) {
            YGyroscopeFragment ygyrofragment = new YGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, ygyrofragment);
            fn.commit();
        }
        if (!XON && !YON && ZON) {
            ZGyroscopeFragment zgyrofragment = new ZGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, zgyrofragment);
            fn.commit();
        }

        renderer.W(true);

        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        ImageButton pauseButton = rootView.findViewById(R.id.imageButton);
        ImageButton restartButton = rootView.findViewById(R.id.restart_button);

        long millis = SystemClock.uptimeMillis();

        //set screen orientation
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The stored orientation is read with the current field value, 0, as its default, so a
        // device with no saved choice starts in portrait.
        orientation = appPreferences.getInt("orientation", orientation);
        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // DecimalFormatSymbols() uses the default locale, the same one the DecimalFormat fields
        // use. This keeps the separator choice in line with the numbers that are written.
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

        // Request a layout pass for the FAB once it is attached
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });


        // Each press with the permission granted advances logState: the first press starts a
        // recording, and the second runs the stop path below. Without the permission, logState
        // stays 0, so a press only asks for access and the user has to press again once it is
        // granted.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }
                // The folder is created before the first recording, because FileWriter cannot
                // create missing parent directories.
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File dir = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    logState = logState + 1;
                }
                // Reloaded here so that the header row and later rows use the current separator
                // and time setting.
                loadPreferences();

                // Every recording goes to the same working file. The stop path later renames it to
                // the chosen name.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");

                // START RECORDING
                if (logState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());
                    fileName = formattedDate;
                    // Removing whitespace drops the space between the date and the time, so the
                    // suggested name contains no blanks.
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartMillis = (System.currentTimeMillis());
                    try {
                        // FileWriter without the append flag truncates any earlier working file
                        // before the header row is written.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        logWriter.write("time" + separator + "wx" +
                                separator + "wy" + separator + "wz" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Resetting logState lets the next press try a fresh start. The early
                        // return leaves the button icon unchanged.
                        logState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // END RECORDING
                if (logState == 2) {

                    // The remaining buffered rows (fewer than 100 samples, since updateValues
                    // flushes at exactly 100) are joined and appended before the file is closed.
                    try {
                        // Write buffer data to external storage
                        String finalText = "";
                        for (String s : dataBuffer) {
                            finalText = finalText + s;
                        }
                        logWriter.append(finalText);
                        logWriter.flush();
                        logWriter.close();
                        dataBuffer.clear();
                        logState = 0;

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    // ASK FOR FILENAME
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    // The rename dialog is shown after the file is already closed, so the file on
                    // disk is complete whether or not the user presses OK.
                    alert.setTitle(getString(R.string.file_name));
                    // Set an EditText view to get user input
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // A new EditText is empty, so the prefilled text is just the timestamp name.
                    String saved = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(saved);

                    alert.setView(input);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The name the user typed replaces the default name. It is also stored
                            // under the key fileName in the shared preferences.
                            fileName = input.getText().toString();
                            SharedPreferences.Editor editor = appPreferences.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            // The target sits in the same folder as the working file and gets a
                            // .csv extension. renameTo returns false on failure instead of
                            // throwing.
                            File to = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // If the rename fails, the share below uses the original file.
                            boolean success = file.renameTo(to);
                            if (!success) {
                                // File was not successfully renamed
                                System.out.println("File was not successfully renamed");
                                to = file;
                                fileName = "accelerometer_log";
                            }

                            // Share file
                            Uri fileLocation = FileProvider.getUriForFile(
                                    getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider",
                                    to);
                            Intent share = new Intent(Intent.ACTION_SEND);
                            // Lets the app that receives the share read the FileProvider content
                            // URI.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            share.putExtra(Intent.EXTRA_TEXT, dataBuffer.toString());
                            share.putExtra(Intent.EXTRA_STREAM, fileLocation);
                            startActivity(Intent.createChooser(share, getString(R.string.share_file_using)));

                            View.OnClickListener myListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myListener)
                                    .show();

                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });
                    alert.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard for the name field as soon as the dialog
                    // appears.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // Recording is reset here, without waiting for the dialog, so the next press
                    // starts a new recording.
                    fab.setImageResource(R.drawable.ic_action_add);
                    logState = 0;
                    dataBuffer.clear();
                    // A recording stopped while paused also ends the pause. A new Update is needed
                    // because the previous one ended its loop once recordState became 1.
                    if (recordState == 1) {
                        recordState = 0;
                        pauseButton.setImageResource(R.drawable.pause);
                        if (updateTask != null) {
                            if (updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                                updateTask.cancel(true);
                            }
                        }
                        updateTask = new Update();
                        updateTask.execute(getActivity().getApplicationContext());
                    }
                    recordState = 0;
                }
            }
        });

        // The first press pauses and the second resumes. When recordState would reach 2, it is set
        // back to 0.
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                recordState = recordState + 1;
                if (recordState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    // While paused, updateValues skips logging and the chart stops growing, but
                    // the labels keep updating from sensor events.
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (logState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_paused, Toast.LENGTH_SHORT).show();
                    }
                }
                if (recordState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    recordState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    // Worked trace: a 2500 ms pause with accumulatedMillis at 0 gives totalSeconds
                    // = 2500 / 1000 = 2 with integer division, and accumulatedMillis becomes 2.
                    totalSeconds = (pauseEndMillis - pauseStartMillis + accumulatedMillis) / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    accumulatedMillis = accumulatedMillis + totalSeconds;

                    if (logState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_resumed, Toast.LENGTH_SHORT).show();
                    }

                    // The previous task has normally finished already, because its loop exits when
                    // recordState is 1. The cancel only covers a task that is still running.
                    if (updateTask != null) {
                        if (updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                            updateTask.cancel(true);
                        }
                    }
                    updateTask = new Update();
                    updateTask.execute(getActivity().getApplicationContext());
                }
            }
        });

        // Restarting discards the live chart and state by replacing this fragment. The replaced
        // instance goes through onDestroy, which closes an open log.
        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetFragment();
            }
        });

        // Chart margins and text sizes by screen density
        int density = getResources().getDisplayMetrics().densityDpi;
        // The cases match exact bucket values only. Other densities fall to the default case, and
        // the check below then adjusts some of them.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(21);
                renderer.U(21);
                renderer.Y(21);
                renderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                renderer.a0(new int[]{20, 30, 25, 0});
                renderer.j1(30);
                renderer.U(30);
                renderer.Y(30);
                renderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                renderer.a0(new int[]{20, 45, 50, 0});
                renderer.j1(40);
                renderer.U(40);
                renderer.Y(40);
                renderer.Z(40);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                renderer.a0(new int[]{20, 55, 75, 0});
                renderer.j1(55);
                renderer.U(55);
                renderer.Y(55);
                renderer.Z(55);
                break;
            default:
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(30);
                renderer.U(30);
                renderer.Y(30);
                renderer.Z(30);
        }

        // Densities between XXHIGH (480 dpi) and XXXHIGH (640 dpi), such as 560 dpi, first take
        // the default case. This block then replaces those values with larger ones.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            renderer.a0(new int[]{20, 65, 105, 0});
            renderer.j1(55);
            renderer.U(55);
            renderer.Y(55);
            renderer.Z(55);
        }

        renderer.X(true);
        renderer.T(getString(R.string.angular_vs_time));
        renderer.Q(true);
        renderer.S(Color.rgb(33, 33, 33));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.angular_rad));
        renderer.c0(true);
        renderer.V(true);
        renderer.k1(Color.rgb(33, 33, 33));
        renderer.R(Color.WHITE);
        renderer.l1(true, true);
        renderer.C1(true, true);
        renderer.y1(Paint.Align.LEFT);
        String seriesTitle = (getString(R.string.title_activity_accelerometer) + (dataset.getSeriesCount() + 1));
        XYSeries series = new XYSeries(seriesTitle);
        rendererX.setColor(Color.rgb(244, 67, 54));// red
        rendererY.setColor(Color.rgb(76, 175, 80));// green
        rendererZ.setColor(Color.rgb(33, 150, 243));// blue

        renderer.a(rendererX);
        renderer.a(rendererY);
        renderer.a(rendererZ);

        //Add sensor data to chart series
        seriesX = new XYSeries("x");
        seriesY = new XYSeries("y");
        seriesZ = new XYSeries("z");

        dataset.b(seriesX);
        dataset.b(seriesY);
        dataset.b(seriesZ);

        new XYSeriesRenderer();

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (updateThread != null) {
            updateThread.interrupt();
        }
    }

    @Override
    public void onPause() {
        // Chart updates stop whenever the fragment pauses. onResume creates a fresh Update.
        updateTask.cancel(true);
        // While a recording is running, the listener stays registered, so samples keep going into
        // the log when the screen is left.
        if (logState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A recording still open when the fragment is destroyed is completed here. Remaining rows
        // are written, the file is closed, and no rename or share dialog appears.
        if (logState == 1 && logWriter != null) {
            sensorManager.unregisterListener(this);
            try {
                String finalText = "";
                for (String s : dataBuffer) {
                    finalText = finalText + s;
                }
                logWriter.append(finalText);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            dataBuffer.clear();
            logState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering before registering again keeps repeated resumes from stacking duplicate
        // registrations of this listener.
        sensorManager.unregisterListener(this);

        if (updateTask != null) {
            if (updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                updateTask.cancel(true);
            }
        }
        // Each resume starts one new Update, after cancelling any task still running, so only one
        // ticker appends chart points.
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean XON = preference.getBoolean("axisGX", true);
        boolean YON = preference.getBoolean("axisGY", true);
        boolean ZON = preference.getBoolean("axisGZ", true);
        boolean SMALL = preference.getBoolean("linesmall", false);
        boolean MEDIUM = preference.getBoolean("linemedium", false);
        boolean LARGE = preference.getBoolean("linelarge", false);
        boolean SCREENON = preference.getBoolean("screen_on", false);
        // Each offset keeps its current value when its key is missing, so zeroing set elsewhere
        // survives a resume.
        offsetX = preference.getFloat("offsetxg", offsetX);
        offsetY = preference.getFloat("offsetyg", offsetY);
        offsetZ = preference.getFloat("offsetzg", offsetZ);

        // Keeps the screen awake only when the screen_on preference is set. Otherwise the flag is
        // cleared, which undoes an earlier resume that set it.
        if(SCREENON){
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The width starts at 4, and each set flag overrides it in turn. If several flags are
        // true, the last one checked wins, so LARGE (7) beats MEDIUM and SMALL.
        rendererX.setLineWidth(4.0f);
        rendererY.setLineWidth(4.0f);
        rendererZ.setLineWidth(4.0f);
        if (SMALL) {
            rendererX.setLineWidth(3.0f);
            rendererY.setLineWidth(3.0f);
            rendererZ.setLineWidth(3.0f);
        }
        if (MEDIUM) {
            rendererX.setLineWidth(4.0f);
            rendererY.setLineWidth(4.0f);
            rendererZ.setLineWidth(4.0f);
        }
        if (LARGE) {
            rendererX.setLineWidth(7.0f);
            rendererY.setLineWidth(7.0f);
            rendererZ.setLineWidth(7.0f);
        }


        if (XON && YON && !ZON) {
            XYGyroscopeFragment xygyrofragment = new XYGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, xygyrofragment);
            fn.commit();
        }
        if (XON && !YON && ZON) {
            XZGyroscopeFragment xzgyrofragment = new XZGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, xzgyrofragment);
            fn.commit();
        }
        if (!XON && YON && ZON) {
            YZGyroscopeFragment yzgyrofragment = new YZGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, yzgyrofragment);
            fn.commit();
        }
        if (XON && !YON && !ZON) {
            XGyroscopeFragment xgyrofragment = new XGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, xgyrofragment);
            fn.commit();
        }
        if (!XON && YON && !ZON) {
            YGyroscopeFragment ygyrofragment = new YGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, ygyrofragment);
            fn.commit();
        }
        if (!XON && !YON && ZON) {
            ZGyroscopeFragment zgyrofragment = new ZGyroscopeFragment();
            FragmentTransaction fn = getFragmentManager().beginTransaction();
            fn.replace(R.id.content_frame, zgyrofragment);
            fn.commit();
        }

        useLocalTime = preference.getBoolean("checkboxPrefLocal", false);
        fastestMode = preference.getBoolean("fastest", true);
        gameMode = preference.getBoolean("game", false);
        boolean UI_Mode = preference.getBoolean("ui", false);
        normalMode = preference.getBoolean("normal", false);

        // The chart view is built once per instance, on the first resume, because getView is only
        // available after onCreateView.
        if (chartView == null) {
            LinearLayout layout = getView().findViewById(R.id.chart);
            chartView = ChartFactory.getLineChartView(getActivity(), dataset, renderer);
            renderer.V(true);
            // enable the chart click events
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                        public boolean onLongClick(View v) {
                            // A long press is consumed only when it lands on a plotted point.
                            return (chartView.getCurrentSeriesAndPoint() != null) ? true : false;
                        }
            });
            //Zoom
            chartView.addZoomListener(
                    new ZoomListener() {
                        @Override
                        public void zoomApplied(ZoomEvent zoomEvent) {
                            zoomEvent.a();
                        }
                        @Override
                        public void zoomReset() {
                        }
                    }, true, true);
            //Pan
            chartView.addPanListener(new PanListener() {
                @Override
                public void panApplied() {
                }
            });

            layout.addView(chartView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
        }
        // Loaded again because game mode below needs sampleRate, and loadPreferences is where that
        // value is read.
        loadPreferences();

        if (fastestMode || normalMode || gameMode) {


            if (fastestMode) {
                sensorManager.registerListener(this, gyroscope,
                            SensorManager.SENSOR_DELAY_FASTEST);
            }

            if (normalMode) {
                // sampling period in microseconds
                int samplingPeriodUs = 1000;
                // Normal mode registers at a fixed 1000 µs period, and a timer thread refreshes
                // the display and the log once per second.
                sensorManager.registerListener(this, gyroscope,
                        samplingPeriodUs);
                if (updateThread != null) {
                    updateThread.interrupt();
                }
                // The thread ends when it is interrupted, either through the isInterrupted check
                // or through an InterruptedException during sleep, or when the fragment is
                // detached and getActivity returns null. updateValues runs on the UI thread
                // because it sets TextViews.
                updateThread = new Thread() {
                    public void run() {
                        try {
                            while (!isInterrupted()) {
                                Thread.sleep(1000);
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateValues();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            System.out.println("missing activity");
                        }
                    }
                };
                updateThread.start();
            }
        }
        if (gameMode) {
            // Example: sampleRate 20 gives 1000 / 20 = 50. A rate above 1000 gives 0 after the
            // cast. A rate of 0 gives float infinity, and the cast turns that into
            // Integer.MAX_VALUE.
            int period = (int) (1000 / sampleRate);
            sensorManager.registerListener(this, gyroscope,
                    period);
            if (updateThread != null) {
                updateThread.interrupt();
            }
            updateThread = new Thread() {
                public void run() {
                    try {
                        while (!isInterrupted()) {
                            // period is reused here as the refresh sleep in milliseconds.
                            Thread.sleep(period);
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateValues();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        System.out.println("missing activity");
                    }
                }
            };
            updateThread.start();
        } else {
            // This runs whenever game mode is off, including after the fastest or normal
            // registrations above.
            sensorManager.registerListener(this, gyroscope,
                    SensorManager.SENSOR_DELAY_FASTEST);

        }
    }

    /**
     * Gyroscope events carry the angular speed around the x, y and z axes in values 0 to 2. Only
     * the latest event is kept, because each call overwrites the fields.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Getting the timestamp
        long timestamp = System.currentTimeMillis();
        float[] values = sensorEvent.values;
        valueX = values[0];
        valueY = values[1];
        valueZ = values[2];

        // In fastest mode, or with no mode set, every sensor event refreshes the display and the log
        // directly. The normal and game modes rely on updateThread to call updateValues.
        if (fastestMode || !(normalMode || gameMode)) {
            updateValues();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Shared by the sensor callback and the timer threads. It applies the offsets, formats two
     * decimals, logs a row while recording and not paused, flushes every 100 rows and updates the
     * labels.
     */
    public void updateValues() {

        // Both branches compute value minus offset. With an offset of -0.2, a reading of 1.00
        // becomes 1.20, and with an offset of 0.2 it becomes 0.80.
        if (offsetX > 0.0) {
            valueX = valueX - offsetX;
        } else {
            valueX = valueX + Math.abs(offsetX);
        }
        if (offsetY > 0.0) {
            valueY = valueY - offsetY;
        } else {
            valueY = valueY + Math.abs(offsetY);
        }
        if (offsetZ > 0.0) {
            valueZ = valueZ - offsetZ;
        } else {
            valueZ = valueZ + Math.abs(offsetZ);
        }

        valueFormat.format(baseValue);
        String textX = null;
        textX = valueFormat.format(valueX);
        String textY = null;
        textY = valueFormat.format(valueY);
        String textZ = null;
        textZ = valueFormat.format(valueZ);

        if (logState == 1) {
            // Rows are logged only while recording and not paused. Elapsed time or local clock
            // time fills the first column, depending on the preference.
            if (recordState == 0 && heading >= 0.0 && !useLocalTime) {
                // Example: 1534 ms after the start, the time column reads 1.534. Because pauses
                // are not subtracted, a pause shows up as a jump in this column.
                elapsedSeconds = ((System.currentTimeMillis()) - recordStartMillis) / 1000.0;
                timeText = null;
                timeText = timeFormat.format(elapsedSeconds);
                dataBuffer.add(timeText + separator);

                dataBuffer.add(textX + separator);
                dataBuffer.add(textY + separator);
                dataBuffer.add(textZ + "\n");
                sampleCount++;

            }
            // The local-time column uses colons before the milliseconds, as in the pattern below.
            // The field calendar uses a dot there instead.
            if (recordState == 0 && heading >= 0.0 && useLocalTime) {
                SimpleDateFormat calendar = new SimpleDateFormat("HH:mm:ss:SSS");
                Date date = new Date();
                String localTime = calendar.format(date);
                dataBuffer.add(localTime + separator);
                dataBuffer.add(textX + separator);
                dataBuffer.add(textY + separator);
                dataBuffer.add(textZ + "\n");
                sampleCount++;
            }
        }
        // sampleCount is only incremented while logging, so this flush never runs before logWriter
        // is opened. With 4 strings per row, 100 rows make 400 buffered strings per append.
        if (sampleCount == 100) {
            String finalText = "";
            for (String s : dataBuffer) {
                finalText = finalText + s;
            }
            try {
                logWriter.append(finalText);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            dataBuffer.clear();
        }
        // The labels update on every call, even when paused or not recording.
        xValueText.setText("x: " + textX + " ");
        yValueText.setText("y: " + textY + " ");
        zValueText.setText("z: " + textZ + "       ");
    }
    /**
     * Background ticker for the chart. doInBackground sleeps 100 ms per step and, while not paused
     * or cancelled, publishes progress. onProgressUpdate then appends the current readings on the
     * UI thread, so points arrive about ten times per second whatever the sensor rate.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            int i = 0;
            // Runs only while not paused. Setting recordState to 1 ends the loop and the task
            // completes, which is why resuming in pauseButton starts a new Update.
            while (recordState != 1) {
                // A cancel(true) interrupts the sleep. The catch below then continues, and the
                // next pass sees isCancelled and breaks.
                try {
                    Thread.sleep(100);
                    double maxValue = renderer.s0();
                    double minValue = renderer.u0();
                    // The chart's time axis grows by 0.1 per tick and is never reset within this
                    // instance. It does not advance while paused, unlike the CSV time column.
                    timeSeconds = timeSeconds + 0.1;

                    if (!isCancelled()) {
                        // The && checks bind tighter than ||, so the block runs when either value
                        // returned by s0 or u0 is something other than plus or minus
                        // Double.MAX_VALUE. The window width is the absolute difference of those
                        // two values.
                        if (maxValue != Double.MAX_VALUE && maxValue != -Double.MAX_VALUE || minValue != Double.MAX_VALUE && minValue != -Double.MAX_VALUE) {
                            renderer.G0();
                            // The right edge is the largest x of the dataset's series at index 1.
                            // The left edge lies one window width before it.
                            double maxXVal = dataset.getSeriesAt(1)
                                    .getMaxX();
                            double minXVal = maxXVal - Math.abs(maxValue - minValue);
                            if (recordState == 1) {
                                renderer.l1(true, true);
                            } else {
                                renderer.l1(false, true);
                                renderer.o1(maxXVal);
                                renderer.q1(minXVal);
                            }
                        }
                        // publishProgress hands the tick number to onProgressUpdate, which runs on
                        // the UI thread, so chart series are changed only there.
                        publishProgress(i++);
                        continue;
                    }
                } catch (Exception e) {
                    // Exceptions, including an interrupted sleep, are printed and the loop goes
                    // on, so a single failed tick does not end the task.
                    e.printStackTrace();
                    continue;
                }
                // stop once the task has been cancelled
                break;
            }
            return "COMPLETE!";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Nothing is plotted while paused, but the axis bounds below are still updated.
            if (recordState != 1) {
                if (movingAverage) {
                    // Example: x readings 1, 2, 3 and 4 in the four slots give a plotted x of (1 +
                    // 2 + 3 + 4) / 4 = 2.5. After that, each new reading replaces the oldest slot.
                    int arraySize=4;
                    windowX[windowIndex]=valueX;
                    windowY[windowIndex]=valueY;
                    windowZ[windowIndex]=valueZ;
                    windowIndex = windowIndex + 1;
                    if(windowIndex == arraySize){
                        windowIndex  = 0;
                    }
                    // Points are withheld until slot 3 has been written, which happens after the
                    // fourth tick, so the first average never includes the zero-filled starting
                    // slots. An x reading of exactly 0 in slot 3 also skips a point.
                    if(windowX[3]!=0) {
                        seriesX.add(timeSeconds, (windowX[0] + windowX[1] + windowX[2] + windowX[3]) / 4);
                        seriesY.add(timeSeconds, (windowY[0] + windowY[1] + windowY[2] + windowY[3]) / 4);
                        seriesZ.add(timeSeconds, (windowZ[0] + windowZ[1] + windowZ[2] + windowZ[3]) / 4);
                    }
                } else {
                    // No moving average
                    seriesX.add(timeSeconds, valueX);
                    seriesY.add(timeSeconds, valueY);
                    seriesZ.add(timeSeconds, valueZ);
                }
            }

            // The first assignment is overwritten at once. The bound that is used comes from the
            // dataset's series at index 1.
            double maxXVal = seriesY.getMaxX();
            maxXVal = dataset.getSeriesAt(1).getMaxX();
            double minXVal = maxXVal - 21.0;

            // A 21-second span ending at the newest point is passed to q1 and o1 only while
            // minXVal is below 3, that is while maxXVal is under 24. For example, at 10 s minXVal
            // is -11 and the bounds are passed, but at 30 s minXVal is 9 and they are not.
            if (minXVal < 3.0) {
                renderer.q1(minXVal);
                renderer.o1(maxXVal);
            }
            if (chartView != null) {
                // The chart is redrawn only while running, so a paused chart keeps its last frame.
                if (recordState != 1) {
                    chartView.repaint();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
    }
}
