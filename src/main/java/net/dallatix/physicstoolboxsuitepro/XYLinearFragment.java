/*
 * Shows live linear-acceleration readings as text and plots the x and y components against time on
 * a line chart, with optional logging of each sample to a CSV file. onResume registers the
 * fragment as the sensor listener and starts the Update background task. onSensorChanged applies
 * the stored per-axis offsets, updates the labels and, while recording and not paused, queues rows
 * in logBuffer, which is written out in batches of 100 samples. Update ticks about every 100 ms,
 * advancing elapsedTime and adding one chart point per tick from the latest readings, so the
 * chart's point rate follows the tick rate rather than the sensor rate. The floating button moves
 * recordState through 0, 1 and 2 to start and stop a log, the pause button toggles playState to
 * freeze logging and plotting, and several preference combinations replace this screen with
 * another fragment.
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

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class XYLinearFragment extends Fragment implements SensorEventListener {
    private GraphicalView chartView;
    private SensorManager sensorManager;
    DecimalFormat decimalFormat;
    TextView xValuesView, yValuesView, zValuesView, magnitudeView, totalForceView;
    /**
     * Opened when recording starts and closed on stop or in onDestroy; between those points it
     * receives each 100-sample batch from onSensorChanged.
     */
    private BufferedWriter logWriter;
    /**
     * Both logging branches in onSensorChanged require this to be non-negative; the default of 0.0
     * passes that check.
     */
    double timeOffset;
    File storageDir;
    String timeText;
    private int sampleCount;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    /**
     * Time axis value in seconds, advanced by 0.1 on every Update tick rather than read from a
     * clock, so it counts ticks, not measured time.
     */
    double elapsedTime;
    char decimalSeparator;
    /**
     * Pause bookkeeping. resumeTime holds the uptime at which pause was pressed, and
     * totalPausedTime accumulates whole paused seconds that onProgressUpdate subtracts from
     * elapsedTime.
     */
    long resumeTime, pauseTime, pausedSeconds, totalPausedTime;
    private org.achartengine.model.XYSeries xSeries, ySeries;
    private float accelX = 0, accelY = 0, accelZ = 0;
    /**
     * Holds five strings per logged sample: four fields that each end in the separator, then the
     * magnitude ending in a newline.
     */
    ArrayList<String> logBuffer = new ArrayList<String>();
    /**
     * 0 means idle and 1 means recording; 2 exists only briefly inside the floating button's click
     * handler, which resets it to 0 in the same call.
     */
    int recordState;
    private String fileName;
    /**
     * 0 means running and 1 means paused; 2 appears only briefly inside the pause click handler
     * before it is set back to 0.
     */
    public int playState = 0;
    /**
     * Per-axis offsets from preferences, subtracted from the raw readings in onSensorChanged.
     */
    float offsetX, offsetY, offsetZ;
    double startTime = 0, lastSampleTime = 0;
    /**
     * CSV field separator, chosen in loadPreferences from the locale's decimal separator so
     * numeric fields are not split.
     */
    String separator;
    boolean fftEnabled = false;
    InputMethodManager inputMethodManager;
    boolean useLocalTimeFormat;
    double magnitude;
    private String magnitudeText;
    int orientation;
    protected Update updateTask;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();

    public XYLinearFragment() {
        new SimpleDateFormat("HH:mm:ss.SSS");
        magnitude = 0;
        separator = ",";
        // Formats the relative time column to three decimals, for example 1.5 seconds becomes
        // "1.500".
        decimalFormat = new DecimalFormat("0.000");
        // Captured once at construction; the log path and the renamed file are both built from
        // this root.
        storageDir = Environment.getExternalStorageDirectory();
        sampleCount = 0;
        fileName = "";
        resumeTime = 0;
        pauseTime = 0;
        pausedSeconds = 0;
        totalPausedTime = 0;
        accelX = 0;
        accelY = 0;
        accelZ = 0;
        playState = 0;
        recordState = 0;
        new XYSeriesRenderer();
    }

    /**
     * Inflates the layout, wires the navigation bar and the three buttons, and configures the
     * chart renderer and the two series. Depending on the axis preferences, it may also commit a
     * replacement fragment right away.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);
        final BottomNavigationView bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
        // The multichart and vector items swap in other fragments, while graph leaves this one in
        // place. Returning false leaves the item unmarked as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                Fragment linearAccelerometerMultipleGXYZ = null;
                switch (menuItem.getItemId()) {
                    case R.id.multichart:
                        linearAccelerometerMultipleGXYZ = new LinearAccelerometerMultipleGXYZ();
                        break;
                    case R.id.graph:
                        break;
                    case R.id.vector:
                        linearAccelerometerMultipleGXYZ = new VectorLinearFragment();
                }
                if (linearAccelerometerMultipleGXYZ != null) {
                    FragmentTransaction transaction = XYLinearFragment.this.getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, linearAccelerometerMultipleGXYZ);
                    transaction.commit();
                }
                return false;
            }
        });
        xValuesView = (TextView) view.findViewById(R.id.x_values);
        yValuesView = (TextView) view.findViewById(R.id.y_values);
        zValuesView = (TextView) view.findViewById(R.id.z_values);
        // "sensor" is the value of Context.SENSOR_SERVICE.
        sensorManager = (SensorManager) getActivity().getSystemService("sensor");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTimeFormat = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        magnitudeView = (TextView) view.findViewById(R.id.valueg);
        magnitudeView.setTextColor(-1);
        totalForceView = (TextView) view.findViewById(R.id.total_g_force);
        totalForceView.setText(getString(R.string.total_acceleration));
        Locale.getDefault();
        // The default locale's decimal mark, for example ',' in many European locales, later
        // decides the CSV separator in loadPreferences.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        totalForceView = (TextView) view.findViewById(R.id.total_g_force);
        totalForceView.setText(getString(R.string.total_acceleration));
        // The six checks below cover every combination except x and y on with z off, and all three
        // off, so this fragment stays only in those two cases.
        boolean axisX = sharedPreferences.getBoolean("axisLX", true);
        boolean axisY = sharedPreferences.getBoolean("axisLY", true);
        boolean axisZ = sharedPreferences.getBoolean("axisLZ", true);
        if ((axisX) && (axisY) && (axisZ)) {
            Fragment fragment = new LinearAccelerationFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if ((axisX) && (!axisY) && (axisZ)) {
            Fragment fragment = new XZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if ((!axisX) && (axisY) && (axisZ)) {
            Fragment fragment = new YZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if ((axisX) && (!axisY) && (!axisZ)) {
            Fragment fragment = new XLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if ((!axisX) && (axisY) && (!axisZ)) {
            Fragment fragment = new YLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if ((!axisX) && (!axisY) && (axisZ)) {
            Fragment fragment = new ZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        renderer.W(true);
        final FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton pauseButton = (ImageButton) view.findViewById(R.id.imageButton);
        ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);
        SystemClock.uptimeMillis();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The default is the field's current value, which is 0 on a new instance.
        orientation = prefs.getInt("orientation", this.orientation);
        // Preference value 1 requests landscape. Any other value requests portrait.
        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Posting defers the relayout to the UI message queue so it runs after the current layout
        // work.
        floatingActionButton.post(new Runnable() {
            public void run() {
                floatingActionButton.requestLayout();
            }
        });
        // A tap advances recordState only when write permission is held. A value of 1 starts a new
        // log, and 2 writes the remaining rows, closes the file, asks for a name and offers to
        // share it.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The permission dialog is asynchronous, so this tap continues with the current
                // grant state; without permission recordState stays 0 and neither branch below
                // runs.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    File localFile = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!localFile.exists()) {
                        localFile.mkdir();
                    }
                    recordState = (1 + recordState);
                }
                // Refreshes the separator before the header is written, so header and rows use the
                // same one.
                loadPreferences();
                // Recording always writes to this fixed name; the file is renamed only when the
                // name dialog is confirmed.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (recordState == 1) {
                    Calendar calendar = Calendar.getInstance();
                    // The pattern puts a space between date and time, which the next line strips,
                    // giving a name shaped like "yyyy-MM-ddHH.mm.ss".
                    fileName = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(calendar.getTime());
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // Wall-clock base in milliseconds for the relative time column written in
                    // onSensorChanged.
                    startTime = System.currentTimeMillis();
                    try {
                        // FileWriter without the append flag truncates any earlier log at this
                        // path.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        // Column order here matches the row order built in onSensorChanged: time,
                        // x, y, z, total.
                        logWriter.write("time" + separator + "ax" + separator + "ay" + separator + "az" + separator + "aT" + "\n");
                    } catch (IOException localIOException) {
                        Log.e("One", "Could not write file " + localIOException.getMessage());
                        // Resetting to 0 lets the next tap try again; the early return leaves the
                        // button icon unchanged.
                        recordState = 0;
                        return;
                    }
                    floatingActionButton.setImageResource(R.drawable.ic_action_av_stop);
                }
                if (recordState == 2) {
                    try {
                        // Collects the rows buffered since the last 100-sample batch so they land
                        // after it in the file.
                        Iterator localIterator = logBuffer.iterator();
                        String sampleText = "";
                        while (localIterator.hasNext()) {
                            sampleText += (String) localIterator.next();
                        }
                        logWriter.append(sampleText);
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
                        recordState = 0;
                    } catch (IOException localIOException) {
                        Log.e("One", "Could not write file " + localIOException.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getString(R.string.file_name));
                    final EditText editText = new EditText(getActivity().getApplicationContext());
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText starts empty, so the suggested name is just the timestamp
                    // from when recording started.
                    String defaultName = editText.getText().toString() + fileName;
                    editText.setText("");
                    editText.append(defaultName);
                    dialog.setView(editText);
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The entered name replaces the timestamp and is stored under the
                            // "fileName" preference.
                            fileName = editText.getText().toString();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File savedFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // If the rename fails, a message is printed and the fixed log file
                            // is shared under its own name.
                            if (!file.renameTo(savedFile)) {
                                System.out.println("File was not successfully renamed");
                                savedFile = file;
                                fileName = "accelerometer_log";
                            }
                            // FileProvider.getUriForFile needs a provider declared with this
                            // authority, and the read-grant flag below lets the receiving app open
                            // the URI.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", savedFile);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));
                            View.OnClickListener listener = new View.OnClickListener() {
                                public void onClick(final View v) {
                                }
                            };
                            // The action listener is empty; tapping the action simply dismisses
                            // the indefinite snackbar.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), listener).show();
                            ((InputMethodManager) getActivity().getSystemService("input_method")).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    });
                    // The keyboard is forced up here for the name field and hidden again in the OK
                    // handler.
                    dialog.show();
                    editText.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService("input_method");
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    floatingActionButton.setImageResource(R.drawable.ic_action_add);
                    // The button and state reset as soon as the dialog opens, whether or not the
                    // user confirms a name.
                    recordState = 0;
                    logBuffer.clear();
                    // Stopping while paused folds the current pause into totalPausedTime before
                    // unpausing. For example, with a pause that began 4000 ms ago and
                    // totalPausedTime 0, this adds 4.
                    if (playState == 1) {
                        totalPausedTime += (SystemClock.uptimeMillis() - resumeTime + totalPausedTime) / 1000;
                    }
                    playState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });
        // The first tap pauses and saves the uptime; the second tap resumes and adds the paused
        // whole seconds to totalPausedTime.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                playState = (1 + playState);
                if (playState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    resumeTime = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (playState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    playState = 0;
                    pauseTime = SystemClock.uptimeMillis();
                    // Worked example: with resumeTime 10000, pauseTime 13500 and totalPausedTime
                    // 0, pausedSeconds is 3500 / 1000 = 3 (long division truncates), and
                    // totalPausedTime becomes 3.
                    pausedSeconds = (pauseTime - resumeTime + totalPausedTime);
                    pausedSeconds /= 1000;
                    resumeTime = 0;
                    pauseTime = 0;
                    totalPausedTime = pausedSeconds + totalPausedTime;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        restartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Stops the tick task and sensor updates before handing the screen to the
                // three-axis fragment.
                showLinearAccelerationFragment();
            }
        });
        // The density bucket picks chart margins and text size. 160 keeps the default size 14, and
        // unlisted densities get 30 unless the range check below applies.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        float textSize = 14;
        switch (densityDpi) {
            case 120:
                // The 120 dpi case repeats the shared setup below with text size 14 and returns
                // early.
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(textSize);
                renderer.U(textSize);
                renderer.Y(textSize);
                renderer.Z(textSize);
                renderer.X(true);
                renderer.T(getString(R.string.accel_vs_time));
                renderer.Q(true);
                renderer.S(Color.rgb(33, 33, 33));
                renderer.s1(getString(R.string.time));
                renderer.A1(getString(R.string.acceleration));
                renderer.c0(true);
                renderer.V(true);
                renderer.k1(Color.rgb(33, 33, 33));
                renderer.R(-1);
                renderer.l1(true, true);
                renderer.C1(true, true);
                renderer.y1(Paint.Align.LEFT);
                String seriesTitle = getString(R.string.linear_acceleration) + (1 + dataset.e());
                new org.achartengine.model.XYSeries(seriesTitle);
                // x is drawn in red and y in green; xRenderer and yRenderer are passed in the same
                // order that xSeries and ySeries are passed to the dataset.
                xRenderer.f(Color.rgb(211, 47, 47));
                yRenderer.f(Color.rgb(76, 175, 80));
                renderer.a(xRenderer);
                renderer.a(yRenderer);
                // These are the series that onProgressUpdate appends to on each tick.
                xSeries = new org.achartengine.model.XYSeries("x");
                ySeries = new org.achartengine.model.XYSeries("y");
                dataset.b(xSeries);
                dataset.b(ySeries);
                new XYSeriesRenderer();
                return view;
            case 160:
                renderer.a0(new int[]{20, 30, 15, 0});
                break;
            case 240:
                renderer.a0(new int[]{20, 30, 15, 0});
                textSize = 21;
                break;
            case 320:
                renderer.a0(new int[]{20, 30, 25, 0});
                textSize = 30;
                break;
            case 480:
                renderer.a0(new int[]{20, 45, 50, 0});
                textSize = 33;
                break;
            case 640:
                renderer.a0(new int[]{20, 55, 75, 0});
                textSize = 55;
                break;
            default:
                renderer.a0(new int[]{20, 35, 25, 0});
                textSize = 30;
                break;
        }
        // densities between the xxhdpi and xxxhdpi buckets use the large layout
        if ((getResources().getDisplayMetrics().densityDpi > 480) && (getResources().getDisplayMetrics().densityDpi < 640)) {
            renderer.a0(new int[]{20, 65, 105, 0});
            textSize = 55;
        }
        // Shared setup for all densities except 120, using the text size chosen above.
        renderer.j1(textSize);
        renderer.U(textSize);
        renderer.Y(textSize);
        renderer.Z(textSize);
        renderer.X(true);
        renderer.T(getString(R.string.accel_vs_time));
        renderer.Q(true);
        renderer.S(Color.rgb(33, 33, 33));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.acceleration));
        renderer.c0(true);
        renderer.V(true);
        renderer.k1(Color.rgb(33, 33, 33));
        renderer.R(-1);
        renderer.l1(true, true);
        renderer.C1(true, true);
        renderer.y1(Paint.Align.LEFT);
        String seriesTitle = getString(R.string.linear_acceleration) + (1 + dataset.e());
        new org.achartengine.model.XYSeries(seriesTitle);
        xRenderer.f(Color.rgb(211, 47, 47));
        yRenderer.f(Color.rgb(76, 175, 80));
        renderer.a(xRenderer);
        renderer.a(yRenderer);
        xSeries = new org.achartengine.model.XYSeries("x");
        ySeries = new org.achartengine.model.XYSeries("y");
        dataset.b(xSeries);
        dataset.b(ySeries);
        new XYSeriesRenderer();
        return view;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The tick task and sensor are stopped first, so no new rows enter logBuffer during the final
     * write. An active recording is then flushed and closed without the rename and share dialog.
     */
    public void onDestroy() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        if (recordState == 1) {
            try {
                Iterator localIterator = logBuffer.iterator();
                String sampleText = "";
                while (localIterator.hasNext()) {
                    sampleText += (String) localIterator.next();
                }
                logWriter.append(sampleText);
                logWriter.flush();
                logWriter.close();
            } catch (IOException localIOException) {
                Log.e("One", "Could not write file " + localIOException.getMessage());
            }
            logBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * Cancelling a task that is already cancelled has no further effect.
     */
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    /**
     * While recording, the sensor stays registered so rows keep being logged in the background;
     * the chart task is cancelled in either case.
     */
    public void onPause() {
        super.onPause();
        updateTask.cancel(true);
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Chooses the CSV separator and reloads the time-format and FFT flags. The four rate flags are
     * read but not used here.
     */
    private void loadPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A comma decimal mark would clash with comma-separated fields, so ';' is used then; for
        // any other mark, the existing separator is kept.
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTimeFormat = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        sharedPreferences.getBoolean("fastest", false);
        sharedPreferences.getBoolean("game", false);
        sharedPreferences.getBoolean("ui", false);
        sharedPreferences.getBoolean("normal", false);
        fftEnabled = sharedPreferences.getBoolean("fftlinear", false);
    }

    /**
     * Unregisters first so the registration at the end does not add a second listener. It then
     * restarts the tick task, applies preferences that may replace this fragment, and builds the
     * chart once.
     */
    public void onResume() {
        super.onResume();
        sensorManager.unregisterListener(this);
        loadPreferences();
        // An AsyncTask can be executed only once, so each resume creates a new Update after
        // cancelling a running one.
        if ((this.updateTask != null) && this.updateTask.getStatus() != AsyncTask.Status.FINISHED)
            updateTask.cancel(true);
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTimeFormat = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        boolean axisX = sharedPreferences.getBoolean("axisLX", true);
        boolean axisY = sharedPreferences.getBoolean("axisLY", true);
        boolean axisZ = sharedPreferences.getBoolean("axisLZ", true);
        boolean lineSmall = sharedPreferences.getBoolean("linesmall", false);
        boolean lineMedium = sharedPreferences.getBoolean("linemedium", false);
        boolean lineLarge = sharedPreferences.getBoolean("linelarge", false);
        boolean screenOn = sharedPreferences.getBoolean("screen_on", false);
        // The current field values are the defaults, which are 0 before the first stored value.
        offsetX = sharedPreferences.getFloat("offsetxl", this.offsetX);
        offsetY = sharedPreferences.getFloat("offsetyl", this.offsetY);
        offsetZ = sharedPreferences.getFloat("offsetzl", this.offsetZ);
        sharedPreferences.getBoolean("vector_data_display_linear", false);
        Fragment fragment;
        FragmentTransaction transaction;
        if (fftEnabled) {
            fragment = new FftLinearFragment();
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Line width defaults to 3. The flags are checked in order, so if several are set the last
        // true one wins; for example, small and large both set gives 5.
        xRenderer.u(3);
        yRenderer.u(3);
        if (lineSmall) {
            xRenderer.u(1);
            yRenderer.u(1);
        }
        if (lineMedium) {
            xRenderer.u(3);
            yRenderer.u(3);
        }
        if (lineLarge) {
            xRenderer.u(5);
            yRenderer.u(5);
        }
        if ((axisX) && (axisY) && (axisZ)) {
            fragment = new LinearAccelerationFragment();
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if ((axisX) && (!axisY) && (axisZ)) {
            fragment = new XZLinearFragment();
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if ((!axisX) && (axisY) && (axisZ)) {
            fragment = new YZLinearFragment();
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if ((axisX) && (!axisY) && (!axisZ)) {
            fragment = new XLinearFragment();
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if ((!axisX) && (axisY) && (!axisZ)) {
            fragment = new YLinearFragment();
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if ((!axisX) && (!axisY) && (axisZ)) {
            fragment = new ZLinearFragment();
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        // The chart is created once per fragment instance and kept across pause and resume, so
        // plotted points are retained.
        if (this.chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            this.chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, renderer);
            renderer.V(true);
            this.chartView.setOnLongClickListener(new View.OnLongClickListener() {
                // Consumes the long press only when a point lies under the touch.
                public boolean onLongClick(final View v) {
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            this.chartView.b(new ZoomListener() {
                public void zoomApplied(final ZoomEvent zoomEvent) {
                    zoomEvent.a();
                }

                public void zoomReset() {
                }
            }, true, true);
            this.chartView.a(new PanListener() {
                public void panApplied() {
                }
            });
            layout.addView(this.chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // FASTEST requests the highest delivery rate the device supports.
        sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Runs once per sensor event on the thread the listener was registered on, the main thread
     * here. It updates the readouts and queues or writes log rows.
     */
    public void onSensorChanged(SensorEvent event) {
        DecimalFormat df = new DecimalFormat("0.00");
        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        this.accelX = event.values[0];
        this.accelY = event.values[1];
        this.accelZ = event.values[2];
        // Both branches compute value minus offset. For example, a raw 1.0 with offset 0.3 gives
        // 0.7, with offset -0.2 gives 1.2, and with offset 0 it is unchanged.
        this.accelX = (offsetX > 0 ? (this.accelX - offsetX) : (this.accelX + Math.abs(offsetX)));
        this.accelY = (offsetY > 0 ? (this.accelY - offsetY) : (this.accelY + Math.abs(offsetY)));
        this.accelZ = (offsetZ > 0 ? (this.accelZ - offsetZ) : (this.accelZ + Math.abs(offsetZ)));
        float squareX = this.accelX;
        float squareY = this.accelY;
        float squareZ = this.accelZ;
        // Magnitude uses the offset-corrected components, so 3, 4 and 0 give 5.00.
        magnitude = Math.sqrt(squareX * squareX + squareY * squareY + squareZ * squareZ);
        magnitudeText = df.format(magnitude);
        magnitudeView.setText(" = " + magnitudeText);
        String xText = df.format(this.accelX);
        String yText = df.format(this.accelY);
        String zText = df.format(this.accelZ);
        // A row is queued only while recording and not paused. This branch writes seconds since
        // start, and the next writes the local clock time.
        if ((recordState == 1) && (playState == 0) && (timeOffset >= 0.0D) && (!useLocalTimeFormat)) {
            // startTime is a double, so the division keeps the fraction: 2345 ms elapsed gives
            // 2.345, written as "2.345".
            double logSecond = (System.currentTimeMillis() - startTime) / 1000 ;
            lastSampleTime = logSecond;
            timeText = decimalFormat.format(logSecond);
            logBuffer.add(timeText + separator);
            logBuffer.add(xText + separator);
            logBuffer.add(yText + separator);
            logBuffer.add(zText + separator);
            logBuffer.add(magnitudeText + "\n");
            sampleCount = (1 + sampleCount);
        }
        if ((recordState == 1) && (playState == 0) && (timeOffset >= 0.0D) && (useLocalTimeFormat)) {
            // The clock column uses a colon before the milliseconds.
            String currentTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            logBuffer.add(currentTime + separator);
            logBuffer.add(xText + separator);
            logBuffer.add(yText + separator);
            logBuffer.add(zText + separator);
            logBuffer.add(magnitudeText + "\n");
            sampleCount = (1 + sampleCount);
        }
        // A batch of 100 samples is 500 buffered strings. sampleCount grows only while a row is
        // queued, so the batch write runs only during recording.
        if (sampleCount == 100) {
            Iterator iterator = logBuffer.iterator();
            String sampleText = "";
            while ((iterator.hasNext())) {
                sampleText += (String) iterator.next();
            }
            try {
                // The BufferedWriter may hold this text in memory; it reaches the file on the
                // flush at stop or in onDestroy.
                logWriter.append(sampleText);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            logBuffer.clear();
        }
        xValuesView.setText("x: " + xText + " ");
        yValuesView.setText("y: " + yText + " ");
        zValuesView.setText("z: " + zText + "       ");
    }

    /**
     * Background ticker: doInBackground sleeps about 100 ms per round, advances elapsedTime and
     * adjusts the visible x range, and publishProgress runs onProgressUpdate on the UI thread to
     * add the new chart points.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... params) {
            int i;
            // The loop ends only through the isCancelled check. An interrupted sleep from
            // cancel(true) is caught below, and the next round then returns.
            for (i = 0; ; )
                try {
                    Thread.sleep(100);
                    double xAxisMin = renderer.s0();
                    double xAxisMax = renderer.u0();
                    elapsedTime = (0.1D + elapsedTime);
                    if (isCancelled())
                        return "COMPLETE!";
                    // The window is adjusted only when at least one of the two values read is a
                    // finite bound rather than plus or minus Double.MAX_VALUE.
                    if (((xAxisMin != Double.MAX_VALUE) && (xAxisMin != -Double.MAX_VALUE)) || ((xAxisMax != Double.MAX_VALUE) && (xAxisMax != -Double.MAX_VALUE))) {
                        renderer.G0();
                        double maxXValue = dataset.d(1).l();
                        // minXValue lies one current span below maxXValue. For example, with
                        // xAxisMin = 30 and xAxisMax = 9, minXValue is maxXValue - 21.
                        double minXValue = maxXValue - Math.abs(xAxisMin - xAxisMax);
                        // Paused and running states set up the renderer differently; only while
                        // running are maxXValue and minXValue passed to it, so the window follows
                        // the newest point.
                        if (playState == 1) {
                            renderer.l1(true, true);
                        } else {
                            renderer.l1(false, true);
                            renderer.o1(maxXValue);
                            renderer.q1(minXValue);
                        }
                    }
                    Integer[] progress = new Integer[1];
                    progress[0] = Integer.valueOf(i);
                    publishProgress(progress);
                    i = 1 + i;
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Adds one point per series per tick unless paused, at x = elapsedTime minus
         * totalPausedTime. For example, 12.0 with 3 paused seconds plots at 9.0.
         */
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
            if (playState != 1) {
                xSeries.a(elapsedTime - totalPausedTime, accelX);
                ySeries.a(elapsedTime - totalPausedTime, accelY);
            }
            ySeries.l();
            double maxXValue = dataset.d(1).l();
            // A 21-second window is set here only while the newest x minus 21 is below 3. At x =
            // 10 the range is -11 to 10; at x = 25 the minimum is 4, so the window is left to
            // doInBackground.
            double timespan = 21;
            double minimum = maxXValue - timespan;
            if (minimum < 3) {
                renderer.q1(minimum);
                renderer.o1(maxXValue);
            }
            // Repaints only while running, so a paused chart keeps its last frame.
            if (chartView != null) {
                if (playState != 1) {
                    chartView.c();
                }
            }
        }
    }

    /**
     * Shows an explanation only when write permission is missing; OK then asks the system with
     * request code 1. The result is not read in this method.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            dialogBuilder.setTitle(getString(R.string.permission_required));
            dialogBuilder.setMessage(R.string.write_file_permission);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                }
            });
            dialogBuilder.show();
        }
    }

    private void showLinearAccelerationFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        Fragment fragment = new LinearAccelerationFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }
}
