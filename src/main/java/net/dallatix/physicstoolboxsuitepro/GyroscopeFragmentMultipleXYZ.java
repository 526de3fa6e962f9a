/*
 * Shows live gyroscope readings for the x, y and z axes as text and on three charts, and can
 * record them to a CSV file that is renamed and shared when recording stops. Sensor events store
 * the latest values in valueX, valueY and valueZ. updateDisplay then formats them and updates the
 * labels; while recording and not paused it also appends rows to dataBuffer, which is written to
 * fileWriter every 100 rows and again at stop or destroy. Depending on the sampling-mode
 * preferences, updateDisplay runs once per sensor event or from a refresh thread, while the Update
 * task adds a chart point about every 100 ms. The record button steps recordState and the pause
 * button steps playState, and these two flags gate both the writing and the plotting paths.
 * onCreateView must prepare the renderers and series before onResume creates the chart views and
 * registers the sensor.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class GyroscopeFragmentMultipleXYZ extends Fragment implements SensorEventListener{

    TextView xValuesView, yValuesView, zValuesView, maxRangeView;
    /**
     * Formats to two decimals in the default locale, so on comma-decimal locales the CSV values
     * carry commas; loadPreferences switches the field separator to ';' for that case.
     */
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    private GraphicalView xChartView, yChartView, zChartView;
    private XYSeries xSeries;
    private XYSeries ySeries;
    private XYSeries zSeries;
    InputMethodManager inputMethodManager;
    /**
     * Open from the start of a recording (recordState 1) until the stop tap or onDestroy closes
     * it; the periodic write in updateDisplay only happens while rows are being recorded.
     */
    private BufferedWriter fileWriter;
    char decimalSeparator;
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    boolean useLocalTime;
    double startMillis = 0.0d;
    /**
     * Wall-clock moment the recording started; the time column counts seconds from here, so a row
     * taken 1234 ms later reads 1.234.
     */
    double recordStartMillis = 0.0d;
    double elapsedSeconds = 0.0d;
    SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Field separator for the CSV header and rows; loadPreferences sets it from the locale's
     * decimal separator.
     */
    String separator = ",";
    double zeroValue = 0.0d;
    DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    File storageDir = Environment.getExternalStorageDirectory();

    /**
     * Rows added since the last periodic write; reaching 100 writes dataBuffer out and clears it.
     */
    private int sampleCount = 0;
    private String fileName = "";

    private SensorManager sensorManager;
    /**
     * sampleRate is the custom rate read by loadPreferences and is used only in game mode to
     * derive the refresh delay.
     */
    float sampleRate, offsetX, offsetY, offsetZ;
    /**
     * Sampling-mode flags set by loadPreferences; onResume chooses the sensor registration and
     * refresh thread from them, and onSensorChanged refreshes the display per event only when
     * fastMode is set.
     */
    private boolean fastMode, normalMode, gameMode;

    Sensor gyroSensor;

    private XYMultipleSeriesDataset xDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesDataset yDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesDataset zDataset = new XYMultipleSeriesDataset();

    private XYMultipleSeriesRenderer xChartRenderer = new XYMultipleSeriesRenderer();
    private XYMultipleSeriesRenderer yChartRenderer = new XYMultipleSeriesRenderer();
    private XYMultipleSeriesRenderer zChartRenderer = new XYMultipleSeriesRenderer();

    /**
     * playStartMillis holds the moment the pause button was pressed (playState 1); on resume the
     * paused span is added to pausedTotalMillis, which is subtracted from the chart x values.
     */
    long playStartMillis = 0;
    long pauseStartMillis = 0;
    long pausedTotalMillis = 0;
    double recordTime;
    /**
     * Seconds counted by the Update task, growing by 0.1 per 100 ms tick and still growing while
     * paused; chart points use it minus the paused total.
     */
    double elapsedTime;
    /**
     * Latest sensor readings, written by onSensorChanged, adjusted and read by updateDisplay, and
     * plotted by the Update task.
     */
    private float valueX = 0;
    private float valueY = 0;
    private float valueZ = 0;

    XYSeriesRenderer xRenderer = new XYSeriesRenderer();

    XYSeriesRenderer accRenderer = new XYSeriesRenderer();
    XYSeriesRenderer gyroRenderer = new XYSeriesRenderer();

    /**
     * Pending CSV text, four strings per row (time, x, y, then z with the line break); they are
     * joined and written in the order added.
     */
    ArrayList<String> dataBuffer = new ArrayList<>();
    /**
     * 0 while running, 1 while paused; the pause handler steps it to 2 only for a moment before
     * resetting it to 0.
     */
    public int playState = 0;
    /**
     * 0 when idle, 1 while recording; the record handler steps it to 2 to take the stop path,
     * which sets it back to 0.
     */
    int recordState = 0;

    /**
     * Refresh thread for normal and game modes; only one is kept, since starting a new one
     * interrupts the old, and onStop interrupts it too.
     */
    Thread refreshThread;

    String timeText;
    /**
     * Chart ticker started in onResume and cancelled in onPause and switchToGraph.
     */
    protected Update updateTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gyro_x_y_z, container, false);

        BottomNavigationView bottomNavView = view.findViewById(R.id.bottom_navigation);

        // Only the graph item leads anywhere, replacing this fragment with GyroscopeFragment;
        // other ids leave selectedFragment null and nothing happens. Returning false means the
        // tapped item is not shown as selected.
        bottomNavView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.graph:
                                selectedFragment = new GyroscopeFragment();
                                break;
                        }

                        if (selectedFragment != null) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }

                        return false;
                    }
                });

        xValuesView = view.findViewById(R.id.x_values);
        yValuesView = view.findViewById(R.id.y_values);
        zValuesView = view.findViewById(R.id.z_values);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // With no gyroscope the default sensor is null, so the range label shows 0.00 instead of
        // dereferencing it.
        float maxRangeGyro = gyroSensor != null ? gyroSensor.getMaximumRange() : 0f;
        String maxRt = twoDecimalFormat.format(maxRangeGyro);
        maxRangeView = view.findViewById(R.id.max_range_textView);
        maxRangeView.setTextColor(Color.WHITE);
        maxRangeView.setText(getString(R.string.maximum_range) + maxRt);

        // The dialog only informs the user; setup carries on either way.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.gyroscope_not_detected));
            builder.setMessage(getString(R.string.device_no_gyroscope));
            builder.setPositiveButton("OK", null);
            builder.show();
        }

        startMillis = System.currentTimeMillis();

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());

        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);

        boolean dotX = prefs.getBoolean("axisGX", true);
        boolean lineY = prefs.getBoolean("axisGY", true);
        boolean linestepsZ = prefs.getBoolean("axisGZ", true);

        xChartRenderer.W(true);

        final FloatingActionButton fab = view.findViewById(R.id.fab);
        final ImageButton pause = view.findViewById(R.id.imageButton);
        ImageButton graph = view.findViewById(R.id.restart_button);
        final long sTime = SystemClock.uptimeMillis();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestStoragePermission only shows an explanation dialog, so the check below
                // runs before the user answers; a tap made without the permission leaves
                // recordState unchanged, and the branches below see the old state.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File dir = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    // Stepping 0 to 1 starts a recording; stepping 1 to 2 stops it.
                    recordState = recordState + 1;
                }

                // Refreshes the separator and time preference so the header and rows of this
                // recording use the current settings.
                loadPreferences();

                // Working file for this recording; the stop dialog renames it later, so this path
                // has to match the one opened below.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordState == 1) {
                    Calendar calendar = Calendar.getInstance();
                    // The timestamp, with the space between date and time removed, becomes the
                    // name suggested when recording stops.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = (sdf.format(calendar.getTime()));
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(),
                            getString(R.string.data_recording_started),
                            Snackbar.LENGTH_SHORT).show();
                    // Time zero for the elapsed-seconds column.
                    recordStartMillis = System.currentTimeMillis();
                    try {
                        // FileWriter without append mode truncates an earlier working file. On
                        // failure the log records the error and recording does not start.
                        fileWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        fileWriter.write("time" + separator + "wx" + separator + "wy" + separator + "wz" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Resetting to 0 makes the next tap try to start again, instead of taking
                        // the stop path on a writer that never opened.
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }

                // Stop path: rows still in dataBuffer are appended after those written every 100
                // samples, and the writer is closed before the rename. The naming dialog follows
                // even if writing failed.
                if (recordState == 2) {
                    try {
                        StringBuilder sb = new StringBuilder();

                        for (String s : dataBuffer) {
                            sb.append(s);
                        }
                        fileWriter.append(sb.toString());
                        fileWriter.flush();
                        fileWriter.close();
                        dataBuffer.clear();

                        recordState = 0;

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // After a failed write the close is still attempted, so the file handle is
                        // released.
                        try {
                            fileWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));

                    final EditText txtOutput = new EditText(getActivity().getApplicationContext());
                    txtOutput.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is empty, so the prefill is just the timestamp name, and
                    // append leaves the cursor after it.
                    String prefill = txtOutput.getText().toString() + fileName;

                    txtOutput.setText("");
                    txtOutput.append(prefill);

                    alert.setView(txtOutput);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The typed name is stored under fileName in the shared preferences
                            // and becomes the CSV name, with .csv added.
                            fileName = txtOutput.getText().toString();
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putString("fileName", fileName);
                            edit.apply();

                            File newFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // The rename happens only when the user confirms. If it fails, the
                            // working file is shared and reported instead.
                            boolean success = file.renameTo(newFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                // Falling back to the working file keeps the share and the
                                // saved-file message pointing at a file that exists, under the
                                // name accelerometer_log.
                                newFile = file;
                                fileName = "accelerometer_log";
                            }

                            // FileProvider turns the file into a content URI under this authority;
                            // FLAG_GRANT_READ_URI_PERMISSION below lets the receiving app read it.
                            Uri path = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, dataBuffer.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, path);
                            // Wrapping the intent in a chooser lets the user pick the target app
                            // each time.
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));

                            // The Snackbar action is shown only when it has a listener; tapping
                            // the action dismisses the indefinite message, so the body can stay
                            // empty.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };

                            Snackbar.make(getView(),
                                    (getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv"),
                                    Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                    .show();

                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txtOutput.getWindowToken(), 0);
                        }
                    });

                    // alert.show returns at once, so the lines below run before the user confirms;
                    // the dialog's OK handler does the rename and share later.
                    alert.show();
                    txtOutput.requestFocus();

                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the keyboard up so the name field can be edited without another tap.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    fab.setImageResource(R.drawable.ic_action_add);

                    recordState = 0;
                    dataBuffer.clear();
                    // If the recording is stopped while paused, the pause so far is added now,
                    // because playState is reset below without the resume path running; paused at
                    // 10000 ms and stopped at 13000 ms adds 3000.
                    if (playState == 1) {
                        pausedTotalMillis += System.currentTimeMillis() - playStartMillis;
                    }
                    playState = 0;
                    pause.setImageResource(R.drawable.pause);
                }
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap steps playState: 0 to 1 pauses, and 1 to 2 resumes and is folded back
                // to 0 below.
                playState = playState + 1;
                if (playState == 1) {
                    pause.setImageResource(R.drawable.play);
                    // Marks the start of the pause; the resume branch measures from it.
                    playStartMillis = System.currentTimeMillis();
                    if (recordState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_paused, Toast.LENGTH_SHORT).show();
                    }
                }
                if (playState == 2) {
                    pause.setImageResource(R.drawable.pause);
                    playState = 0;
                    pauseStartMillis = System.currentTimeMillis();
                    // Adds this pause's length to the running total; paused at 10000 ms and
                    // resumed at 13000 ms adds 3000 ms.
                    pausedTotalMillis = (pauseStartMillis - playStartMillis) + pausedTotalMillis;
                    playStartMillis = 0;
                    pauseStartMillis = 0;
                    if (recordState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_resumed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        graph.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchToGraph();
            }
        });

        // Renderer settings are chosen by exact density constant; a dpi that matches no case, such
        // as 420, takes the default branch.
        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                xChartRenderer.a0(new int[]{20, 30, 15, 0});
                xChartRenderer.j1(14);
                xChartRenderer.U(14);
                xChartRenderer.Y(14);
                xChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                xChartRenderer.a0(new int[]{20, 30, 15, 0});
                xChartRenderer.j1(14);
                xChartRenderer.U(14);
                xChartRenderer.Y(14);
                xChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                xChartRenderer.a0(new int[]{20, 30, 15, 0});
                xChartRenderer.j1(21);
                xChartRenderer.U(21);
                xChartRenderer.Y(21);
                xChartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                xChartRenderer.a0(new int[]{20, 30, 25, 0});
                xChartRenderer.j1(30);
                xChartRenderer.U(30);
                xChartRenderer.Y(30);
                xChartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_400:
                xChartRenderer.a0(new int[]{20, 35, 25, 0});
                xChartRenderer.j1(30);
                xChartRenderer.U(30);
                xChartRenderer.Y(30);
                xChartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                xChartRenderer.a0(new int[]{20, 45, 50, 0});
                xChartRenderer.j1(40);
                xChartRenderer.U(40);
                xChartRenderer.Y(40);
                xChartRenderer.Z(40);
                break;
            case DisplayMetrics.DENSITY_560:
                xChartRenderer.a0(new int[]{20, 75, 75, 0});
                xChartRenderer.j1(55);
                xChartRenderer.U(55);
                xChartRenderer.Y(55);
                xChartRenderer.Z(55);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                xChartRenderer.a0(new int[]{20, 75, 75, 0});
                xChartRenderer.j1(55);
                xChartRenderer.U(55);
                xChartRenderer.Y(55);
                xChartRenderer.Z(55);
                break;
            default:
                xChartRenderer.a0(new int[]{20, 35, 25, 0});
                xChartRenderer.j1(30);
                xChartRenderer.U(30);
                xChartRenderer.Y(30);
                xChartRenderer.Z(30);
                break;
        }

        // Densities strictly between 480 and 640, such as 500 or 560, get these values on top of
        // whatever the switch set; 480 and 640 themselves keep their case values.
        if ((getResources().getDisplayMetrics().densityDpi) > 480 && (getResources().getDisplayMetrics().densityDpi) < 640) {
            xChartRenderer.a0(new int[]{20, 65, 105, 0});
            xChartRenderer.j1(55);
            xChartRenderer.U(55);
            xChartRenderer.Y(55);
            xChartRenderer.Z(55);
        }

        xChartRenderer.X(true);

        xChartRenderer.T(getString(R.string.angular_vs_time));
        xChartRenderer.Q(true);
        xChartRenderer.S(Color.rgb(33, 33, 33));
        xChartRenderer.c0(true);
        xChartRenderer.V(true);
        xChartRenderer.k1(Color.rgb(33, 33, 33));
        xChartRenderer.R(Color.WHITE);
        xChartRenderer.l1(true, true);
        xChartRenderer.C1(true, true);
        xChartRenderer.y1(Paint.Align.LEFT);
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (xDataset.e() + 1);
        new XYSeries(seriesTitle);
        xRenderer.f(Color.rgb(244, 67, 54));
        xChartRenderer.a(xRenderer);

        // The x series, filled by the Update task's progress updates; ySeries and zSeries are
        // built in setupYChart and setupZChart, called below.
        xSeries = new XYSeries("x");

        xDataset.b(xSeries);

        XYSeriesRenderer currentRenderer = new XYSeriesRenderer();

        // Both have to run here, before onResume builds the y and z chart views from these
        // renderers and datasets.
        setupYChart();
        setupZChart();

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the normal- or game-mode refresh thread; its sleep throws InterruptedException,
        // which leaves the loop.
        if (refreshThread != null) {
            refreshThread.interrupt();
        }
    }

    /**
     * Applies the offsets, formats the three values to two decimals, records a row when recording
     * and not paused, writes the buffer every 100 rows, and updates the labels. Runs on the UI
     * thread, either from onSensorChanged in fast mode or from the refresh thread.
     */
    public void updateDisplay() {
        // Both branches subtract the offset: a positive offset 0.5 turns 1.2 into 0.7, and a
        // negative offset -0.5 turns 1.2 into 1.7. The result goes back into the value fields,
        // which the Update task also plots.
        if (offsetX > 0) {
            valueX = valueX - offsetX;
        } else {
            valueX = valueX + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            valueY = valueY - offsetY;
        } else {
            valueY = valueY + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            valueZ = valueZ - offsetZ;
        } else {
            valueZ = valueZ + Math.abs(offsetZ);
        }

        String offset = twoDecimalFormat.format(zeroValue);
        String xSt = twoDecimalFormat.format(valueX);
        String ySt = twoDecimalFormat.format(valueY);
        String zSt = twoDecimalFormat.format(valueZ);

        // Elapsed mode writes seconds since the recording started, with three decimals. The branch
        // below writes local clock time instead, and only one of the two runs because they differ
        // on useLocalTime.
        if (recordState == 1 && playState == 0 && recordTime >= 0 && !useLocalTime) {
            final double currentMillis = System.currentTimeMillis();
            elapsedSeconds = (currentMillis - recordStartMillis) / 1000.0;
            timeText = (threeDecimalFormat.format(elapsedSeconds));
            dataBuffer.add(timeText + separator);
            dataBuffer.add(xSt + separator);
            dataBuffer.add(ySt + separator);
            dataBuffer.add(zSt + "\n");
            sampleCount = sampleCount + 1;
        }

        if (recordState == 1 && playState == 0 && recordTime >= 0 && useLocalTime) {
            // Local clock time: hours, minutes, seconds and milliseconds, separated by colons.
            SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm:ss:SSS");
            String currTime = (simpleDate.format(new Date()));
            dataBuffer.add(currTime + separator);
            dataBuffer.add(xSt + separator);
            dataBuffer.add(ySt + separator);
            dataBuffer.add(zSt + "\n");
            sampleCount = sampleCount + 1;
        }

        // Only the recording branches raise sampleCount, so this fires while fileWriter is open.
        // The buffer is cleared even when the append throws, so those rows are then dropped.
        if (sampleCount == 100) {
            StringBuilder sb = new StringBuilder();

            for (String s : dataBuffer) {
                sb.append(s);
            }
            try {
                // append hands the text to the BufferedWriter, which writes through when its
                // buffer fills; the stop path and onDestroy flush or close it.
                fileWriter.append(sb.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            dataBuffer.clear();
        }

        xValuesView.setText("x: " + xSt + " ");
        yValuesView.setText("y: " + ySt + " ");
        zValuesView.setText("z: " + zSt + "       ");

    }

    // pause data acquisition
    @Override
    public void onPause() {
        // Cancelling stops the chart ticker. While a recording runs, the sensor stays registered,
        // so rows keep being collected while the fragment is paused; otherwise the sensor is
        // released.
        updateTask.cancel(true);
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A recording still open when the fragment is destroyed is saved. The sensor is released
        // first so no more rows are added, then the pending rows are appended and the file is
        // closed. No rename or share follows, so the data stays in the working file.
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            StringBuilder sb = new StringBuilder();
            for (String s : dataBuffer) {
                sb.append(s);
            }
            try {
                fileWriter.append(sb.toString());
                fileWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            dataBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starting from no registration avoids stacking listeners, since onPause keeps the sensor
        // registered while recording.
        sensorManager.unregisterListener(this);

        // A task left running from before is cancelled, so only one ticker adds chart points.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean dotX = prefs.getBoolean("axisGX", true);
        boolean lineY = prefs.getBoolean("axisGY", true);
        boolean linestepsZ = prefs.getBoolean("axisGZ", true);

        boolean lineSmall = prefs.getBoolean("linesmall", false);
        boolean lineMedium = prefs.getBoolean("linemedium", false);
        boolean lineLarge = prefs.getBoolean("linelarge", false);

        boolean keepOn = prefs.getBoolean("screen_on", false);
        if (keepOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Every resume starts from 4f, then each set line preference overrides it in order, so the
        // last true one wins; with small and large both set, the value is 7f.
        xRenderer.u(4f);
        yRenderer.u(4f);
        zRenderer.u(4f);

        if (lineSmall) {
            xRenderer.u(3f);
            yRenderer.u(3f);
            zRenderer.u(3f);
        }
        if (lineMedium) {
            xRenderer.u(4f);
            yRenderer.u(4f);
            zRenderer.u(4f);
        }
        if (lineLarge) {
            xRenderer.u(7f);
            yRenderer.u(7f);
            zRenderer.u(7f);
        }

        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        // Has to run before the registration below, which reads the mode flags it sets.
        loadPreferences();

        // x chart

        if (xChartView == null) {
            // The chart view is created and added only while the field is null, so repeated
            // resumes reuse it instead of adding another view to the container.
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.xchart);
            xChartView = ChartFactory.b(getActivity(), xDataset, xChartRenderer);

            xChartRenderer.V(true);
            // Returning true consumes the long press only when it lands on a series point;
            // otherwise the press passes on.
            xChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return xChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            xChartView.b(new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                public void zoomReset() {
                }
            }, true, true);

            xChartView.a(new PanListener() {
                public void panApplied() {
                }
            });
            layout.addView(xChartView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
        }

        // y chart
        if (yChartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.ychart);
            yChartView = ChartFactory.b(getActivity(), yDataset, yChartRenderer);

            yChartRenderer.V(true);
            yChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return yChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            yChartView.b(new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                public void zoomReset() {
                }
            }, true, true);

            yChartView.a(new PanListener() {
                public void panApplied() {
                }
            });

            layout.addView(yChartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        }

        // z chart
        if (zChartView == null) {

            LinearLayout layout = getView().findViewById(R.id.zchart);

            zChartView = ChartFactory.b(getActivity(), zDataset, zChartRenderer);

            zChartRenderer.V(true);
            zChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return zChartView.getCurrentSeriesAndPoint() != null;
                }
            });

            zChartView.b(new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                public void zoomReset() {
                }
            }, true, true);

            zChartView.a(new PanListener() {
                public void panApplied() {
                }
            });

            layout.addView(zChartView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        }

        // Register the cool sensors

        if (fastMode || normalMode || gameMode) {

            if (fastMode) {
                sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

            if (normalMode) {
                // sampling period of 1000 microseconds
                sensorManager.registerListener(this, gyroSensor, 1000);

                // An earlier refresh thread is stopped so updateDisplay is not driven twice.
                if (refreshThread != null) {
                    refreshThread.interrupt();
                }
                // Calls updateDisplay on the UI thread about once a second until interrupted or
                // until the fragment has no activity.
                refreshThread = new Thread() {
                    public void run() {
                        try {
                            while (true && !isInterrupted()) {
                                sleep(1000);
                                Activity activity = getActivity();
                                // A detached fragment gets null here; breaking out ends the thread
                                // instead of posting to an activity that is gone.
                                if (activity == null) {
                                    break;
                                }
                                activity.runOnUiThread(new Runnable() {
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

                refreshThread.start();
            }

        }

        // This is checked separately from the block above. With normal and game both on, the
        // thread started above is interrupted before the second one replaces it, and onStop
        // interrupts the second.
        if (gameMode) {
            // Float division then truncation: sampleRate 20 gives 50, the default 1 gives 1000,
            // and 0 gives Infinity, which the cast turns into Integer.MAX_VALUE. The same number
            // is the refresh thread's sleep in milliseconds and the sampling period passed to
            // registerListener.
            final int delayMillis = (int) (1000 / sampleRate);
            sensorManager.registerListener(this, gyroSensor, delayMillis);

            if (refreshThread != null) {
                refreshThread.interrupt();
            }
            refreshThread = new Thread() {
                public void run() {
                    try {
                        while (true && !isInterrupted()) {
                            sleep(delayMillis);
                            Activity activity = getActivity();
                            if (activity == null) {
                                break;
                            }
                            activity.runOnUiThread(new Runnable() {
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

            refreshThread.start();
        } else {
            // Without game mode the listener is also registered at the fastest rate, whichever
            // other flag is set.
            sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Background ticker: every 100 ms it advances elapsedTime, adjusts the three renderers from
     * their current values, and publishes progress so onProgressUpdate adds points and redraws on
     * the UI thread. It runs until cancelled.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            int k = 0;
            while (true) {
                try {
                    // cancel(true) interrupts this sleep; the InterruptedException is caught
                    // below, the loop repeats, and the isCancelled check then returns.
                    Thread.sleep(100);
                    double minXRenderer = xChartRenderer.s0();
                    double maxXRenderer = xChartRenderer.u0();
                    double minYRenderer = yChartRenderer.s0();
                    double maxYRenderer = yChartRenderer.u0();
                    double minZRenderer = zChartRenderer.s0();
                    double maxZRenderer = zChartRenderer.u0();
                    // One tick always counts as exactly 0.1 s, however long the loop actually
                    // took.
                    elapsedTime = elapsedTime + 0.1;
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // x chart: scroll only once at least one axis bound is set

                    if ((minXRenderer == Double.MAX_VALUE
                            || minXRenderer == -Double.MAX_VALUE)
                            && (maxXRenderer == Double.MAX_VALUE
                            || maxXRenderer == -Double.MAX_VALUE)) {
                    } else {
                        xChartRenderer.G0();
                        double maxV = xDataset.d(0).l();
                        // Keeps the same span, ending at maxV: renderer values 0 and 21 with maxV
                        // 30 give minV 9.
                        double minV = maxV - Math.abs(minXRenderer - maxXRenderer);

                        // While paused (playState 1) the renderer gets different settings from the
                        // running case, where maxV and minV are passed to it.
                        if (playState == 1) {
                            xChartRenderer.l1(true, true);
                        } else {
                            xChartRenderer.l1(false, true);
                            xChartRenderer.o1(maxV);
                            xChartRenderer.q1(minV);
                        }
                    }

                    // y chart
                    if ((minYRenderer == Double.MAX_VALUE
                            || minYRenderer == -Double.MAX_VALUE)
                            && (maxYRenderer == Double.MAX_VALUE
                            || maxYRenderer == -Double.MAX_VALUE)) {
                    } else {
                        yChartRenderer.G0();
                        double maxV = yDataset.d(0).l();
                        double minV = maxV - Math.abs(minXRenderer - maxXRenderer);

                        // As for x, the paused and running cases hand the renderer different
                        // settings.
                        if (playState == 1) {
                            yChartRenderer.l1(true, true);
                            yChartRenderer.C1(true, false);
                        } else {
                            yChartRenderer.l1(false, true);
                            yChartRenderer.C1(true, true);
                            yChartRenderer.o1(maxV);
                            yChartRenderer.q1(minV);
                        }
                    }

                    // z chart

                    if ((minZRenderer == Double.MAX_VALUE
                            || minZRenderer == -Double.MAX_VALUE)
                            && (maxZRenderer == Double.MAX_VALUE
                            || maxZRenderer == -Double.MAX_VALUE)) {
                    } else {
                        zChartRenderer.G0();
                        double maxV = zDataset.d(0).l();
                        double minV = maxV - Math.abs(minXRenderer - maxXRenderer);

                        if (playState == 1) {
                            zChartRenderer.l1(true, true);
                            zChartRenderer.C1(true, false);
                        } else {
                            zChartRenderer.l1(false, true);
                            zChartRenderer.C1(true, true);
                            zChartRenderer.o1(maxV);
                            zChartRenderer.q1(minV);
                        }
                    }
                    // publishProgress makes AsyncTask call onProgressUpdate on the UI thread with
                    // the tick count, which the handler does not read.
                    publishProgress(k);
                    k++;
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
         * Runs on the UI thread for each tick. While not paused, each series gets a point at the
         * current tick time shifted back by the paused time; then the axis window is checked and
         * the charts are redrawn.
         */
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (playState != 1) {
                // pausedTotalMillis / 1000 is long division and drops the fraction: with
                // elapsedTime 12.0 and 2500 ms paused, the x value is 12.0 - 2 = 10.0.
                xSeries.a(elapsedTime - pausedTotalMillis / 1000, valueX);
                ySeries.a(elapsedTime - pausedTotalMillis / 1000, valueY);
                zSeries.a(elapsedTime - pausedTotalMillis / 1000, valueZ);
            }

            // check x set range
            double maxV = xSeries.l();
            double maxX = xDataset.d(0).l();
            int range = 21;

            // scrolling x-axis

            double difference_X = (maxX - range);
            // difference_X is below 3 only while the value read from the first x series is under
            // 24 (range 21 plus 3); a value of 20 gives -1, and the renderer gets -1 and 20.
            if (difference_X < 3) {
                xChartRenderer.q1(difference_X);
                xChartRenderer.o1(maxX);
            }

            // check y set range

            double difference_Y = yDataset.d(0).l() - range;
            if (difference_Y < 3) {
                yChartRenderer.q1(difference_X);
                yChartRenderer.o1(maxX);
            }

            // check z set range

            double difference_Z = zDataset.d(0).l() - range;
            if (difference_Z < 3) {
                zChartRenderer.q1(difference_X);
                zChartRenderer.o1(maxX);
            }

            // Redraws are skipped while paused, so the charts hold their last frame.
            if (xChartView != null && playState != 1) {
                xChartView.c();
            }

            // y
            if (yChartView != null && playState != 1) {
                yChartView.c();
            }

            // z
            if (zChartView != null && playState != 1) {
                zChartView.c();
            }
        }
    }

    /**
     * Reads the locale's decimal separator and the recording and sampling preferences into fields;
     * called from the record button and from onResume.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        decimalSeparator = symbols.getDecimalSeparator();

        // A comma decimal makes the CSV use ';', so values like 0,25 stay one field; any other
        // decimal separator keeps whatever separator already held.
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }

        boolean comma = prefs.getBoolean("comma", true);

        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);

        // fastMode defaults to true and the other modes to false, so without saved settings fast
        // mode is active.
        fastMode = prefs.getBoolean("fastest", true);
        gameMode = prefs.getBoolean("game", false);
        boolean uiMode = prefs.getBoolean("ui", false);
        normalMode = prefs.getBoolean("normal", false);
        // Samples per second for game mode; defaults to 1.
        sampleRate = prefs.getFloat("customSample", 1f);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Stores the three axis readings from the event. updateDisplay runs here only in fast mode;
     * other modes leave the display and recording to the refresh thread.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long actualTime =System.currentTimeMillis();

        // For the gyroscope sensor these are angular speeds about the device's x, y and z axes, in
        // rad/s.
        valueX = event.values[0];
        valueY = event.values[1];
        valueZ = event.values[2];

        if (fastMode) {
            updateDisplay();
        }
    }

    private void switchToGraph() {
        // The sensor is released and the task stopped before the replacement fragment is shown,
        // whether or not a recording is running. onDestroy writes out and closes a running one.
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);

        Fragment newFragment = new GyroscopeFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, newFragment);
        transaction.commit();
    }

    /**
     * Shows an explanation dialog only when WRITE_EXTERNAL_STORAGE is missing. The system request,
     * with code 1, starts only after OK, and its result is not awaited here, so recording starts
     * on a later tap once the permission is granted.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });

            builder.show();
        }
    }

    /**
     * Configures the y renderer, series and dataset, and has to run before onResume creates the y
     * chart view. Apart from its per-density numbers it follows the x setup, with a green line and
     * the series named y.
     */
    public void setupYChart() {

        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                yChartRenderer.a0(new int[]{20, 30, 15, 0});
                yChartRenderer.j1(14);
                yChartRenderer.U(14);
                yChartRenderer.Y(14);
                yChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                yChartRenderer.a0(new int[]{20, 30, 15, 0});
                yChartRenderer.j1(14);
                yChartRenderer.U(14);
                yChartRenderer.Y(14);
                yChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                yChartRenderer.a0(new int[]{20, 30, 15, 0});
                yChartRenderer.j1(21);
                yChartRenderer.U(21);
                yChartRenderer.Y(21);
                yChartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                yChartRenderer.a0(new int[]{20, 30, 25, 0});
                yChartRenderer.j1(30);
                yChartRenderer.U(30);
                yChartRenderer.Y(30);
                yChartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_400:
                yChartRenderer.a0(new int[]{20, 75, 75, 0});
                yChartRenderer.j1(30);
                yChartRenderer.U(30);
                yChartRenderer.Y(30);
                yChartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                yChartRenderer.a0(new int[]{20, 40, 40, 0});
                yChartRenderer.j1(40);
                yChartRenderer.U(40);
                yChartRenderer.Y(40);
                yChartRenderer.Z(40);
                break;
            case DisplayMetrics.DENSITY_560:
                yChartRenderer.a0(new int[]{20, 75, 75, 0});
                yChartRenderer.j1(55);
                yChartRenderer.U(55);
                yChartRenderer.Y(55);
                yChartRenderer.Z(55);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                yChartRenderer.a0(new int[]{20, 75, 75, 0});
                yChartRenderer.j1(55);
                yChartRenderer.U(55);
                yChartRenderer.Y(55);
                yChartRenderer.Z(55);
                break;
            default:
                yChartRenderer.a0(new int[]{20, 75, 75, 0});
                yChartRenderer.j1(30);
                yChartRenderer.U(30);
                yChartRenderer.Y(30);
                yChartRenderer.Z(30);
                break;
        }

        // Same override rule as for x: a dpi strictly between 480 and 640 replaces the values the
        // switch set.
        if ((getResources().getDisplayMetrics().densityDpi) > 480 && (getResources().getDisplayMetrics().densityDpi) < 640) {
            yChartRenderer.a0(new int[]{20, 75, 75, 0});
            yChartRenderer.j1(55);
            yChartRenderer.U(55);
            yChartRenderer.Y(55);
            yChartRenderer.Z(55);
        }

        yChartRenderer.X(true);
        yChartRenderer.Q(true);
        yChartRenderer.S(Color.rgb(33, 33, 33));
        yChartRenderer.A1(getString(R.string.angular_rad));
        yChartRenderer.c0(true);
        yChartRenderer.V(true);
        yChartRenderer.k1(Color.rgb(33, 33, 33));
        yChartRenderer.R(Color.WHITE);
        yChartRenderer.l1(true, true);
        yChartRenderer.C1(true, true);
        yChartRenderer.y1(Paint.Align.LEFT);
        String seriesTitle = getString(R.string.barometer) + (yDataset.e() + 1);
        new XYSeries(seriesTitle);
        yRenderer.f(Color.rgb(76, 175, 80));
        yChartRenderer.a(yRenderer);

        ySeries = new XYSeries("y");

        // Replaced on every onResume by the value chosen from the line preferences.
        yRenderer.u(2);
        yDataset.b(ySeries);
    }

    /**
     * Configures the z renderer, series and dataset in the same way, with a blue line and the
     * series named z; it has to run before onResume builds the z chart view.
     */
    public void setupZChart() {

        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                zChartRenderer.a0(new int[]{20, 30, 15, 0});
                zChartRenderer.j1(14);
                zChartRenderer.U(14);
                zChartRenderer.Y(14);
                zChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zChartRenderer.a0(new int[]{20, 30, 15, 0});
                zChartRenderer.j1(14);
                zChartRenderer.U(14);
                zChartRenderer.Y(14);
                zChartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zChartRenderer.a0(new int[]{20, 30, 15, 0});
                zChartRenderer.j1(21);
                zChartRenderer.U(21);
                zChartRenderer.Y(21);
                zChartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                zChartRenderer.a0(new int[]{20, 30, 25, 0});
                zChartRenderer.j1(30);
                zChartRenderer.U(30);
                zChartRenderer.Y(30);
                zChartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_400:
                zChartRenderer.a0(new int[]{20, 30, 15, 0});
                zChartRenderer.j1(30);
                zChartRenderer.U(30);
                zChartRenderer.Y(30);
                zChartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                zChartRenderer.a0(new int[]{20, 40, 40, 0});
                zChartRenderer.j1(40);
                zChartRenderer.U(40);
                zChartRenderer.Y(40);
                zChartRenderer.Z(40);
                break;
            case DisplayMetrics.DENSITY_560:
                zChartRenderer.a0(new int[]{20, 75, 75, 0});
                zChartRenderer.j1(55);
                zChartRenderer.U(55);
                zChartRenderer.Y(55);
                zChartRenderer.Z(55);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                zChartRenderer.a0(new int[]{20, 75, 75, 0});
                zChartRenderer.j1(55);
                zChartRenderer.U(55);
                zChartRenderer.Y(55);
                zChartRenderer.Z(55);
                break;
            default:
                zChartRenderer.a0(new int[]{20, 30, 15, 0});
                zChartRenderer.j1(30);
                zChartRenderer.U(30);
                zChartRenderer.Y(30);
                zChartRenderer.Z(30);
                break;
        }

        if ((getResources().getDisplayMetrics().densityDpi) > 480 && (getResources().getDisplayMetrics().densityDpi) < 640) {
            zChartRenderer.a0(new int[]{20, 55, 75, 0});
            zChartRenderer.j1(55);
            zChartRenderer.U(55);
            zChartRenderer.Y(55);
            zChartRenderer.Z(55);
        }

        zChartRenderer.X(true);
        zChartRenderer.Q(true);
        zChartRenderer.S(Color.rgb(33, 33, 33));
        zChartRenderer.s1(getString(R.string.time));
        zChartRenderer.c0(true);
        zChartRenderer.V(true);
        zChartRenderer.k1(Color.rgb(33, 33, 33));
        zChartRenderer.R(Color.WHITE);
        zChartRenderer.l1(true, true);
        zChartRenderer.C1(true, true);
        zChartRenderer.y1(Paint.Align.LEFT);
        String seriesTitle = getString(R.string.barometer) + (zDataset.e() + 1);
        new XYSeries(seriesTitle);
        zRenderer.f(Color.rgb(33, 150, 243));
        zChartRenderer.a(zRenderer);

        zSeries = new XYSeries("z");

        zRenderer.u(2);
        zDataset.b(zSeries);
    }
}
