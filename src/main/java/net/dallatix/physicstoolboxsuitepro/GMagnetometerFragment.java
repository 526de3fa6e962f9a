/*
 * Shows the magnitude of the magnetic field as a live line chart, with readouts of each corrected
 * axis, an optional alert tone and CSV recording. onSensorChanged subtracts the stored offsets,
 * computes the magnitude into totalField and, while recording, buffers one row per sample. The
 * Update task ticks every 100 ms, appending totalField to btotalSeries and repainting the chart on
 * the UI thread. The fab drives recordState and the pause button drives pauseState and the pause
 * clock, and both states gate what the sensor callback and the ticks do. onCreateView and onResume
 * each read the axis preferences and hand the screen to another fragment for fourteen of the
 * sixteen combinations; onResume needs the view from onCreateView because it builds the chart into
 * it.
 */
package net.dallatix.physicstoolboxsuitepro;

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

public class GMagnetometerFragment extends Fragment implements SensorEventListener {

    /**
     * Readouts for the corrected X, Y and Z components, rewritten on every sensor event.
     */
    TextView xText, yText, zText;
    Sensor magnetometer;
    float lastValue;
    private SensorManager sensorManager;
    /**
     * The chart ticker; onResume replaces it with a new instance each time, and onPause, onDetach
     * and returnToMagnetometer cancel it.
     */
    protected GMagnetometerFragment.Update updateTask;
    private GraphicalView chartView;
    /**
     * The one series added to dataset, so dataset index 0 refers to it; it holds points of chart
     * time in seconds against field magnitude.
     */
    private org.achartengine.model.XYSeries btotalSeries;
    /**
     * Latest magnitude formatted with valueFormat; it is shown on screen and is also the last
     * column of each recorded row.
     */
    private String totalText;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    public XYSeriesRenderer secondRenderer = new XYSeriesRenderer();
    /**
     * 0 while the chart runs and 1 while paused; the pause handler briefly sets 2 and resets it to
     * 0 in the same click.
     */
    public int pauseState = 0;
    float[] xHistory = new float[4];
    /**
     * Four-slot ring of recent magnitudes for the moving average, written at historyIndex, which
     * wraps from 4 back to 0.
     */
    float[] totalHistory = new float[4];
    int historyIndex = 0;
    /**
     * pauseStartMillis and resumeMillis are uptime milliseconds; pausedTotal and offsetTime are
     * whole seconds after long division, and offsetTime is subtracted from the chart clock in the
     * plain plotting mode.
     */
    long pauseStartMillis = 0, resumeMillis = 0, pausedTotal = 0, offsetTime = 0;
    /**
     * elapsedTime is the chart clock in seconds, advanced by 0.1 on every 100 ms tick, paused or
     * not.
     */
    double startTime, elapsedTime = 0;
    /**
     * Per-axis calibration offsets loaded in onResume and subtracted from every raw reading.
     */
    float offsetX, offsetY, offsetZ;
    /**
     * Raw alert text preference; a non-empty value is parsed into alertThreshold, replacing the
     * 200 default.
     */
    String alertValue;
    float alertThreshold = 200.0F;
    TextView totalView;
    /**
     * Latest magnitude, written by onSensorChanged and read by each Update tick on the UI thread.
     */
    double totalField = 0;
    /**
     * Wall-clock start of the current recording; the recorded time column counts seconds from
     * here.
     */
    double recordStartMillis = 0;
    private File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Pending CSV fragments, five per sample (time, Bx, By, Bz, total), written to logWriter every
     * 100 samples and on stop or onDestroy.
     */
    ArrayList<String> recordBuffer = new ArrayList<>();
    private String fileName = "";
    /**
     * Opened when a recording starts and closed on stop or in onDestroy.
     */
    private BufferedWriter logWriter;
    /**
     * The four rate flags choose the sensor delay, movingAverage switches the plot to a
     * four-sample mean, localFormat swaps the time column for wall-clock time and gaussUnits
     * changes the axis title.
     */
    boolean fastestMode, gameMode, uiMode, normalMode, movingAverage, localFormat, gaussUnits;
    int orientationMode = 0;
    /**
     * Taken from the default locale's format symbols; loadPreferences derives the CSV separator
     * from it.
     */
    char decimalSeparator;
    AlertTone alertTone;
    boolean alertEnabled = false;
    int alertFrequency = 440;
    /**
     * True from the moment the tone starts until a sample drops below the threshold or the
     * fragment pauses, so the tone and its feeder thread start once per crossing.
     */
    boolean alertActive = false;
    String timeText;
    /**
     * Seconds from recordStartMillis to the latest recorded row.
     */
    double lastSampleTime = 0;
    /**
     * Read by the fab handler right after loadPreferences: false selects ";" and true selects ",",
     * overriding the locale-based choice.
     */
    private boolean commaSeparator;
    /**
     * 0 idle and 1 recording; each granted fab tap increments it, and the value 2 is handled as
     * stop and set back to 0.
     */
    int recordState = 0;
    /**
     * Field separator used by the CSV header and by every buffered row.
     */
    String separator = ",";

    public GMagnetometerFragment() {
        // Required empty public constructor
    }

    /**
     * Its line width follows the same line-size preferences as secondRenderer in onResume.
     */
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

    /**
     * Formats the recorded time column with three decimals, so 1.5 s is written as "1.500".
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.000");
    /**
     * Rows buffered since the last write to logWriter; reaching 100 triggers the write.
     */
    private int sampleCount = 0;

    InputMethodManager inputMethodManager;

    /**
     * Inflates the layout, wires the bottom navigation and the three buttons, and sets up the
     * renderer and dataset; the chart view itself is built later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_magnetometer, container, false);
        BottomNavigationView navigation = rootView.findViewById(R.id.bottom_navigation);
        // Multichart and digital items swap in their fragments; returning false leaves the tapped
        // item not shown as selected.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;
                switch (item.getItemId()) {
                    case R.id.multichart:
                        fragment = new MagnetometerFragmentMultipleGXYZ();
                        break;
                    case R.id.digital:
                        fragment = new DigitalMagnetometerFragment();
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
        Locale defloc = Locale.getDefault();
        DecimalFormatSymbols dfSymbol = new DecimalFormatSymbols();
        // Locales that write decimals with a comma yield ',' here, which loadPreferences turns
        // into a ";" separator.
        decimalSeparator = dfSymbol.getDecimalSeparator();
        // Created per view and released in onPause.
        alertTone = new AlertTone();
        alertTone.setVolume(100);

        xText = rootView.findViewById(R.id.x_values);
        yText = rootView.findViewById(R.id.y_values);
        zText = rootView.findViewById(R.id.z_values);
        totalView = rootView.findViewById(R.id.valueg);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localFormat = preferences.getBoolean("checkboxPrefLocal", false);
        boolean magnetometerTotal, magnetometerX, magnetometerY, magnetometerZ;

        // All four axis flags default to true when never set, which selects the all-axes fragment
        // below.
        magnetometerTotal = preferences.getBoolean("axisMT", true);
        magnetometerX = preferences.getBoolean("axisMX", true);
        magnetometerY = preferences.getBoolean("axisMY", true);
        magnetometerZ = preferences.getBoolean("axisMZ", true);

        // Each condition below matches exactly one combination of the four flags, so at most one
        // replace is committed; total-only and all-off match none and this fragment stays. Nothing
        // returns after a replace, so setup below still runs.
        if (magnetometerTotal && magnetometerX && magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new MagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && magnetometerX && magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new GXYMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && magnetometerX && !magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new GXZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && !magnetometerX && magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new GYZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && magnetometerX && !magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new GXMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && magnetometerX && !magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new XMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && !magnetometerX && magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new YMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && !magnetometerX && !magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new ZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && magnetometerX && magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new XYZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && magnetometerX && magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new XYMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && magnetometerX && !magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new XZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && !magnetometerX && magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new YZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && !magnetometerX && magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new GYMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && !magnetometerX && !magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new GZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        int mMaxRangeX = (int) magnetometer.getMaximumRange();

        renderer.W(true);

        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        final ImageButton send = rootView.findViewById(R.id.imageButton);
        final ImageButton restart = rootView.findViewById(R.id.restart_button);

        long time = SystemClock.uptimeMillis();
        SharedPreferences sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Stored value 1 forces landscape; any other value, including the default 0, forces
        // portrait.
        orientationMode = sharedPreferences.getInt("orientation", orientationMode);
        if (orientationMode == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The layout request is posted to the UI thread's queue, so it runs after inflation rather
        // than during it.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // One granted tap starts a recording and the next stops it, each advancing recordState.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The permission dialog does not block, so the check below still sees the state
                // from before the user answers; recordState advances only once write access is
                // already granted.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File saveLocation = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    boolean isSaveDirectoryCreated = saveLocation.exists();
                    if (!isSaveDirectoryCreated) {
                        saveLocation.mkdir();
                    }
                    // Becomes 1 on the first granted tap and 2 on the second.
                    recordState++;
                }
                // loadPreferences sets separator from the locale, but the commaSeparator check
                // just after overrides that choice for the recording.
                loadPreferences();
                if (!commaSeparator) {
                    separator = ";";
                } else {
                    separator = ",";
                }

                // The working file each recording writes to; it is renamed to the user's chosen
                // name on stop.
                File fileLog = new File(storageDir +"/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");

                // Start: the default name is a timestamp with all whitespace removed, so the space
                // between its date and time parts disappears.
                if (recordState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String dateTime = format.format(c.getTime());
                    fileName = dateTime;
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartMillis = System.currentTimeMillis();
                    try {

                        // FileWriter without append mode truncates any earlier working file; with
                        // ";" the header reads time;Bx;By;Bz;BT. On failure recordState goes back
                        // to 0 and the handler returns, so the next tap tries to start again.
                        logWriter = new BufferedWriter(new FileWriter(storageDir +"/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        logWriter.write("time" + separator + "Bx" + separator + "By" +
                                separator + "Bz" + separator + "BT" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }

                // Stop: buffered rows are concatenated and appended, then the writer is flushed
                // and closed; if writing fails the writer is still closed and the reset below
                // clears recordState.
                if (recordState == 2) {
                    Snackbar.make(GMagnetometerFragment.this.getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        String records = "";
                        for (String record: recordBuffer) { records = records + record; }
                        logWriter.append(records);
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
                    // The file name field is empty when created, so inputValue equals the
                    // timestamp name; append leaves the cursor after it.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setTextColor(Color.WHITE);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    String inputValue = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(inputValue);
                    alert.setView(input);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Runs only when OK is tapped; the typed name is kept under the
                            // "fileName" preference before the rename.
                            fileName = input.getText().toString();

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            File newfileLog = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            boolean success = fileLog.renameTo(newfileLog);
                            // On failure a message is printed and the working file is shared.
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newfileLog = fileLog;
                                fileName = "accelerometer_log";
                            }


                            // Content URI for the file through the app's FileProvider authority;
                            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
                            Uri path = FileProvider.getUriForFile(getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider",
                                    newfileLog);

                            Intent shareIntent =
                                    new Intent(Intent.ACTION_SEND);

                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, recordBuffer.toString());

                            shareIntent.putExtra(Intent.EXTRA_STREAM, path);

                            startActivity(Intent.createChooser(shareIntent,
                                    getString(R.string.share_file_using)));
                            // An indefinite snackbar with the saved path; its dismiss action has
                            // an empty body, and tapping it closes the snackbar.
                            Snackbar.make(GMagnetometerFragment.this.getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                        }
                                    }).show();

                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });


                    // show does not block, so the lines after it run at once and reset state
                    // before a name is chosen; the OK handler needs only fileName, fileLog and the
                    // preferences.
                    alert.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED opens the keyboard for the name field without waiting for a tap.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    fab.setImageResource(R.drawable.ic_action_add);
                    // Clearing pauseState means the next recording starts with the chart running.
                    recordState = 0;
                    recordBuffer.clear();
                    // Stopping while paused folds the pause into offsetTime: a 3000 ms pause with
                    // offsetTime 2 gives (3000 + 2) / 1000 = 3 in long division, so offsetTime
                    // becomes 5.
                    if (pauseState == 1) {
                        offsetTime += (SystemClock.uptimeMillis() - pauseStartMillis + offsetTime) / 1000;
                    }
                    pauseState = 0;
                    send.setImageResource(R.drawable.pause);
                }

            }

        });

        // Toggles pause; recording continues, but onSensorChanged adds rows only while pauseState
        // is 0.
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Pre-increment moves 0 to 1 (pause) here, or 1 to 2, which the next block treats
                // as resume.
                if (++pauseState == 1) {

                    send.setImageResource(R.drawable.play);

                    // Uptime milliseconds, the same clock the resume branch subtracts from.
                    pauseStartMillis = SystemClock.uptimeMillis();

                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }

                }

                if (pauseState == 2) {

                    send.setImageResource(R.drawable.pause);

                    pauseState = 0;

                    // Worked example: a 2500 ms pause with offsetTime 0 gives pausedTotal 2500 /
                    // 1000 = 2 in long division, and offsetTime becomes 2, so later plain-mode
                    // points sit 2 s earlier on the chart clock. pausedTotal keeps that value for
                    // the moving-average plot.
                    resumeMillis = SystemClock.uptimeMillis();

                    pausedTotal = resumeMillis - pauseStartMillis;

                    pausedTotal = pausedTotal + offsetTime;

                    pausedTotal = pausedTotal / 1000;

                    pauseStartMillis = 0;

                    resumeMillis = 0;

                    offsetTime = offsetTime + pausedTotal;

                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }

            }

        });

        // Restart hands the screen to the all-axes magnetometer fragment.
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToMagnetometer();
            }
        });

        // Worked example: DENSITY_XHIGH selects margins {20, 30, 25, 0} and label size 30; any
        // density not listed falls to the default case.
        int mDevicedensity = 1;
        mDevicedensity = getResources().getDisplayMetrics().densityDpi;

        int[] margins;
        int mChartLabelTextSize;
        switch (mDevicedensity) {
            case DisplayMetrics.DENSITY_LOW:
                margins = new int[]{20, 30, 15, 0};
                renderer.a0(margins);
                mChartLabelTextSize = 14;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                margins = new int[]{20, 30, 15, 0};
                renderer.a0(margins);
                mChartLabelTextSize = 14;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                margins = new int[]{20, 35, 25, 0};
                renderer.a0(margins);
                mChartLabelTextSize = 21;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                margins = new int[]{20, 30, 25, 0};
                renderer.a0(margins);
                mChartLabelTextSize = 30;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                margins = new int[]{20, 35, 40, 0};
                renderer.a0(margins);
                mChartLabelTextSize = 33;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                margins = new int[]{20, 65, 105, 0};
                renderer.a0(margins);
                mChartLabelTextSize = 55;
                break;
            default:
                margins = new int[]{20, 35, 25, 0};
                renderer.a0(margins);
                mChartLabelTextSize = 30;
        }
        // The chosen label size is passed to four renderer calls, so one value covers all of them.
        renderer.j1(mChartLabelTextSize);
        renderer.U(mChartLabelTextSize);
        renderer.Y(mChartLabelTextSize);
        renderer.Z(mChartLabelTextSize);
        // A densityDpi strictly between 480 (DENSITY_XXHIGH) and 640 (DENSITY_XXXHIGH), such as
        // 560, first takes the default case and is then given the largest margins and size 55.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
            margins = new int[]{20, 65, 105, 0};
            renderer.a0(margins);
            mChartLabelTextSize = 55;
            renderer.j1(mChartLabelTextSize);
            renderer.U(mChartLabelTextSize);
            renderer.Y(mChartLabelTextSize);
            renderer.Z(mChartLabelTextSize);
        }

        renderer.X(true);
        renderer.T(getString(R.string.magnetometer));
        renderer.Q(true);
        renderer.S(Color.rgb(33, 33, 33));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.magnetic_field));
        renderer.c0(true);
        renderer.V(true);
        renderer.k1(Color.rgb(33, 33, 33));
        renderer.R(Color.WHITE);
        renderer.l1(true, true);
        renderer.C1(true, true);
        renderer.y1(Paint.Align.LEFT);

        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);

        // The white line renderer is added to renderer; its width is set from preferences in
        // onResume.
        secondRenderer.f(Color.WHITE);
        renderer.a(secondRenderer);

        // The dataset's first series, which is why Update and onProgressUpdate read index 0.
        seriesTitle = "Btotal";
        btotalSeries = new org.achartengine.model.XYSeries(seriesTitle);
        dataset.b(btotalSeries);

        XYSeriesRenderer gridRenderer = new XYSeriesRenderer();

        return rootView;
    }

    /**
     * Cancels the ticker and stops sensor events before the replacement, so neither keeps driving
     * this fragment's views; an open recording is finished in onDestroy.
     */
    private void returnToMagnetometer() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(GMagnetometerFragment.this);
        MagnetometerFragment nextFrag = new MagnetometerFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, nextFrag);
        transaction.commit();
    }

    /**
     * Cancels the ticker again when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    /**
     * onPause keeps the listener registered while recording, so it is unregistered here before the
     * remaining rows are appended; close also flushes the buffered writer.
     */
    @Override
    public void onDestroy() {
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String records = "";
                for (String record: recordBuffer) { records = records + record; }
                logWriter.append(records);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * Background loop that advances the chart clock every 100 ms and shifts the renderer range,
     * handing each tick to onProgressUpdate on the UI thread through publishProgress.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {

            int counter = 0;
            while (true) {
                try {
                    // cancel(true) interrupts this sleep; the exception is caught below and the
                    // loop goes on, so the task returns at the isCancelled check after the next
                    // sleep.
                    Thread.sleep(100);

                    double xMin = renderer.s0();
                    double xMax = renderer.u0();
                    // Advanced before the cancel check and also while paused, so the chart clock
                    // keeps running in 0.1 s steps.
                    elapsedTime = elapsedTime + 0.1;
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // Runs once either value read back differs from plus or minus
                    // Double.MAX_VALUE; while running, maxTime and minTime keep the width |xMin -
                    // xMax|, e.g. width 10 and maxTime 35 give minTime 25.
                    if (xMin != Double.MAX_VALUE && xMin != -Double.MAX_VALUE
                            || xMax != Double.MAX_VALUE && xMax != -Double.MAX_VALUE) {
                        renderer.G0();
                        double maxTime = dataset.d(0).l();
                        double minTime = maxTime - Math.abs(xMin - xMax);

                        if (pauseState == 1) {
                            renderer.l1(true, true);
                        } else {
                            renderer.l1(false, true);
                            renderer.o1(maxTime);
                            renderer.q1(minTime);
                        }
                    }
                    publishProgress(counter);
                    counter++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread once per tick and adds at most one point, so the chart is sampled
         * at ten points per second whatever the sensor rate.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {

            super.onProgressUpdate(progress);

            if (pauseState != 1) {

                // Moving average: with 40, 42, 44 and 46 in the ring, 43 is plotted. In a fresh
                // ring, points begin only once slot 3 is non-zero, after the fourth tick, and only
                // while totalField exceeds 0.2; the x value subtracts pausedTotal / 1000 in long
                // division.
                if (movingAverage) {
                    totalHistory[historyIndex] = (float) totalField;
                    ++historyIndex;
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }
                    if (totalHistory[3] != 0 && totalField > 0.2) {
                        btotalSeries.a(elapsedTime - (pausedTotal / 1000), (totalHistory[0] + totalHistory[1] + totalHistory[2] + totalHistory[3]) / 4);

                    }

                } else {
                    // Plain mode skips magnitudes of 5 or less and plots against elapsedTime minus
                    // offsetTime.
                    if (totalField > 5) {
                        btotalSeries.a(elapsedTime - offsetTime, totalField);
                    }
                }
            }

            // The range is set here only while minTime is below 3, meaning maxTime below 24; e.g.
            // maxTime 10 gives a range from -11 to 10, after which the background loop handles the
            // range.
            double maxTime = dataset.d(0).l();
            double minTime = maxTime - 21;

            if (minTime < 3) {
                renderer.q1(minTime);
                renderer.o1(maxTime);
            }

            // Repaint is skipped while paused, so the chart holds still even though points could
            // still be added.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }

    }

    /**
     * Stops the ticker, releases the tone and clears alertActive so the next crossing restarts it.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        alertTone.release();
        alertActive = false;
        // While recording, the listener stays registered so rows keep being collected in the
        // background until stop or onDestroy.
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * Comma locales get ";" and point locales ","; any other separator character leaves separator
     * unchanged. The mode flags are reloaded too.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }

        if (decimalSeparator == '.') {
            separator = ",";
        }
        localFormat = preferences.getBoolean("checkboxPrefLocal", false);
        fastestMode = preferences.getBoolean("fastest", false);
        gameMode = preferences.getBoolean("game", false);
        uiMode = preferences.getBoolean("ui", false);
        normalMode = preferences.getBoolean("normal", false);
        movingAverage = preferences.getBoolean("movingaverage", false);
    }

    /**
     * Starts a new ticker, reloads preferences, may hand the screen to another fragment, builds
     * the chart once and registers the sensor listener.
     */
    @Override
    public void onResume() {
        super.onResume();

        // An AsyncTask instance executes only once, so a new one is created on every resume after
        // cancelling one that has not finished.
        if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
        } else {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localFormat = preferences.getBoolean("checkboxPrefLocal", false);
        fastestMode = preferences.getBoolean("fastest", false);
        gameMode = preferences.getBoolean("game", false);
        uiMode = preferences.getBoolean("ui", false);
        normalMode = preferences.getBoolean("normal", false);
        boolean magnetometerTotal = preferences.getBoolean("axisMT", true);
        boolean magnetometerX = preferences.getBoolean("axisMX", true);
        boolean magnetometerY = preferences.getBoolean("axisMY", true);
        boolean magnetometerZ = preferences.getBoolean("axisMZ", true);
        boolean smallLine = preferences.getBoolean("linesmall", false);
        boolean mediumLine = preferences.getBoolean("linemedium", false);
        boolean largeLine = preferences.getBoolean("linelarge", false);
        // The current offsets are the defaults, so a missing key keeps the existing value, 0 at
        // first.
        offsetX = preferences.getFloat("offsetxmagnetometer", offsetX);
        offsetY = preferences.getFloat("offsetymagnetometer", offsetY);
        offsetZ = preferences.getFloat("offsetzmagnetometer", offsetZ);

        alertValue = preferences.getString("alertValueMagnetometer", alertValue);

        gaussUnits = preferences.getBoolean("gauss", false);

        renderer.A1(getString(R.string.magnetic_field));

        if (gaussUnits) {
            renderer.A1(getString(R.string.magnetic_gauss));
        }


        // parseFloat throws NumberFormatException on non-numeric text; "150" makes 150 the
        // threshold. An empty or unset value turns the alert off.
        if (alertValue != null && !alertValue.isEmpty()) {
            alertEnabled = true;
            alertThreshold = Float.parseFloat(alertValue);
        } else {
            alertEnabled = false;
        }

        // FLAG_KEEP_SCREEN_ON is set or cleared on every resume, so the preference also undoes
        // itself.
        if (preferences.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Width 3 is the default; small gives 1, medium 3 and large 5, and with several flags set
        // the last check, large, wins.
        seriesRenderer.u(3);
        secondRenderer.u(3);
        if (smallLine) {
            seriesRenderer.u(1);
            secondRenderer.u(1);
        }
        if (mediumLine) {
            seriesRenderer.u(3);
            secondRenderer.u(3);
        }
        if (largeLine) {
            seriesRenderer.u(5);
            secondRenderer.u(5);
        }

        // The same axis-based handoff as in onCreateView; it runs on every resume, so a changed
        // preference takes effect on return.
        if (magnetometerTotal && magnetometerX && magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new MagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && magnetometerX && magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new GXYMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && magnetometerX && !magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new GXZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && !magnetometerX && magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new GYZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && magnetometerX && !magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new GXMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && magnetometerX && !magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new XMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && !magnetometerX && magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new YMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && !magnetometerX && !magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new ZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && magnetometerX && magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new XYZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && magnetometerX && magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new XYMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && magnetometerX && !magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new XZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (!magnetometerTotal && !magnetometerX && magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new YZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && !magnetometerX && magnetometerY && !magnetometerZ) {
            Fragment fragment;

            fragment = new GYMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (magnetometerTotal && !magnetometerX && !magnetometerY && magnetometerZ) {
            Fragment fragment;

            fragment = new GZMagnetometerFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        // Built only on the first resume; later resumes reuse the view with the same dataset and
        // renderer. getView is set by then because onCreateView has run.
        if (chartView == null) {
            LinearLayout layout = getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, renderer);
            renderer.V(true);
            // The long press is consumed only when getCurrentSeriesAndPoint finds a point under
            // the touch.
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
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Each set flag registers at its own delay; with none set the default is the fastest rate.
        if (fastestMode || normalMode || uiMode || gameMode) {
            if (fastestMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Offset-corrected components of the latest event, formatted for the readouts and the CSV
     * rows.
     */
    private float correctedX;
    private float correctedY;
    private float correctedZ;
    /**
     * Two decimals for readouts and recorded values, e.g. 48.1234 becomes "48.12".
     */
    DecimalFormat valueFormat = new DecimalFormat("0.00");

    /**
     * For each event: apply offsets, compute the magnitude, drive the alert, buffer a row if
     * recording, write every 100 rows and update the readouts.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        correctedX = event.values[0];
        correctedY = event.values[1];
        correctedZ = event.values[2];

        // Both branches subtract the offset: with offsetX = -1.5 the else branch adds 1.5, the
        // same as x - (-1.5).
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


        // Euclidean magnitude of the corrected vector; components 30, 40 and 0 give 50, shown as "
        // = 50.00".
        totalField = Math.sqrt(correctedX * correctedX
                + correctedY * correctedY + correctedZ * correctedZ);

        totalText = valueFormat.format(totalField);
        totalView.setText(" = " + totalText);

        // Only checked when a threshold was loaded; the frequency is set again on every sample at
        // or above it.
        if (alertEnabled) {
            if (totalField >= alertThreshold) {
                alertTone.setFrequency(alertFrequency);
                if (!alertActive) {
                    alertTone.play();

                    // keeps feeding the tone while it is playing
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (alertTone.isPlaying()) {
                                alertTone.writeBuffer();
                            }
                        }
                    });
                    // The tone and its feeder thread start only when alertActive is false, and the
                    // flag is set right after, so one thread runs per crossing.
                    t.start();
                    alertActive = true;
                }
            } else {
                // Dropping below the threshold pauses the tone and re-arms the start for the next
                // crossing.
                alertActive = false;
                alertTone.pause();
            }
        }
        String xString = valueFormat.format(correctedX);
        String yString = valueFormat.format(correctedY);
        String zString = valueFormat.format(correctedZ);

        // Seconds since recordStartMillis; because that field is a double the division keeps the
        // fraction, so 1234 ms becomes "1.234".
        if (recordState == 1 && pauseState == 0 && startTime >= 0 && !localFormat) {
            lastSampleTime = (System.currentTimeMillis() - recordStartMillis) / 1000;
            timeText = decimalFormat.format(lastSampleTime);
            recordBuffer.add(timeText + separator);
            recordBuffer.add(xString + separator);
            recordBuffer.add(yString + separator);
            recordBuffer.add(zString + separator);
            recordBuffer.add(totalText + "\n");
            sampleCount++;
        }

        // Same row but with the wall-clock time of day in HH:mm:ss:SSS as its first column.
        if (recordState == 1 && pauseState == 0 && startTime >= 0 && localFormat) {
            String dateTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            recordBuffer.add(dateTime + separator);
            recordBuffer.add(xString + separator);
            recordBuffer.add(yString + separator);
            recordBuffer.add(zString + separator);
            recordBuffer.add(totalText + "\n");
            sampleCount++;
        }

        // Reached only while recording, since only the two branches above count; 100 rows (500
        // fragments) are appended without a flush, so they reach the file when the writer's buffer
        // fills or on close.
        if (sampleCount == 100) {
            String records = "";
            for (String record: recordBuffer) { records = records + record; }
            try {
                logWriter.append(records);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            recordBuffer.clear();
        }

        // The readouts refresh on every event, paused or recording or not.
        xText.setText("Bx: " + xString + " ");
        yText.setText("By: " + yString + " ");
        zText.setText("Bz: " + zString + "       ");

    }

    /**
     * Shows an explanation only when write access is missing; tapping OK asks the system with
     * request code 1.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alert.setTitle(getString(R.string.permission_required));
            alert.setMessage(R.string.write_file_permission);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            alert.show();
        }
    }

}
