/*
 * Shows live readings from the device's light sensor as a number and as a scrolling chart, and can
 * record them to a CSV file. Each sensor callback stores the latest value in luxValue. While
 * recording, it also appends rows to logBuffer, which is written to logWriter every 100 samples
 * and again when recording stops or the fragment is destroyed. A background Update task ticks
 * every 100 ms, advancing timeSeconds and publishing progress, so the UI thread plots luxValue
 * against that clock and redraws the chart. The floating button drives recordState, the pause
 * button drives pauseState, and onResume must follow onCreateView because it builds the chart view
 * and registers the sensor listener.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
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

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import digital.display.fragment.DigitalFragment;

public class LightSensorFragment extends Fragment implements SensorEventListener {
    private GraphicalView chartView;
    private SensorManager sensorManager;
    /**
     * Chart ticker. An AsyncTask runs only once, so every restart (resume, unpause, stop while
     * paused) assigns a fresh Update instance here.
     */
    protected Update updateTask;
    /**
     * Wall-clock time at which recording started; each CSV row's elapsed-seconds column is
     * measured from it.
     */
    double recordingStartMillis = 0;
    /**
     * The locale's decimal separator; readPreferences picks the CSV column separator from it so
     * the two never collide.
     */
    char decimalSeparator;
    double elapsedSeconds = 0;
    private BufferedWriter logWriter;
    /**
     * Rows buffered since the last write to logWriter; reaching 100 triggers a write in
     * onSensorChanged.
     */
    private int pendingCount;
    /**
     * The chart's x value, advanced by 0.1 on each Update tick rather than taken from sensor
     * timestamps.
     */
    double timeSeconds;
    /**
     * useLocalFormat puts clock time instead of elapsed seconds in the first CSV column;
     * useFootcandles switches the display, chart and log to footcandles.
     */
    boolean useLocalFormat, useFootcandles;
    String elapsedText;
    private String fileName = "";
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    /**
     * Pause bookkeeping, all read from SystemClock.uptimeMillis in the pause button handler.
     */
    long pauseStartMillis = 0, resumeMillis = 0, pausedSeconds = 0, accumulatedMillis = 0;
    /**
     * Latest reading after the offset (and after footcandle conversion when enabled); the Update
     * task reads it on each tick to plot.
     */
    private double luxValue = 0;
    double minLux;
    private float currentLux = 0;
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00"), preciseFormat;
    float lastReading;
    /**
     * Each logged sample adds two strings, time plus separator and then value plus newline, so
     * concatenating the list gives one CSV row per sample.
     */
    ArrayList<String> logBuffer = new ArrayList<>();
    boolean averageEnabled;
    /**
     * 0 while running, 1 while paused; the pause button counts it up and turns 2 back into 0.
     */
    public int pauseState;
    /**
     * orientationPref 1 means landscape and any other value portrait; recordState is 0 when idle
     * and 1 while recording, and a stop tap briefly makes it 2.
     */
    int orientationPref, recordState;
    /**
     * Added to every raw reading before display and logging; loaded from the "offsetlight"
     * preference in onResume.
     */
    float luxOffset;
    String separator = ",";
    InputMethodManager inputMethodManager;
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    private org.achartengine.model.XYSeries dataSeries;
    /**
     * Ring of the last four plotted readings for averaging; historyIndex is the next slot to
     * overwrite and wraps from 3 to 0.
     */
    float[] luxHistory = new float[4];
    int historyIndex = 0;
    TextView maxRangeText, valueText;
    File storageDir = Environment.getExternalStorageDirectory();


    /**
     * Sets preciseFormat, the three-decimal pattern used for elapsed seconds in CSV rows, e.g.
     * 1.234.
     */
    public LightSensorFragment() {
        new SimpleDateFormat("HH:mm:ss.SSS");
        new XYSeriesRenderer();
        preciseFormat = new DecimalFormat("0.000");
    }

    /**
     * Inflates the layout, wires the navigation, record, pause and restart buttons, applies the
     * saved orientation and sets up the chart renderer; the chart view itself is created later in
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_light, container, false);
        BottomNavigationView bottomNavigationView = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // Only the digital item maps to a fragment: a DigitalFragment set up for the light sensor
        // type replaces this one in content_frame. Returning false leaves the item unhighlighted.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                Fragment selectedFragment = null;

                switch (id) {
                    case R.id.digital:
                        selectedFragment = new DigitalFragment();
                        selectedFragment.setArguments(DigitalFragment.args(Sensor.TYPE_LIGHT));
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
        valueText = (TextView) rootView.findViewById(R.id.x_values);
        maxRangeText = (TextView) rootView.findViewById(R.id.max_range_textView);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalFormat = pref.getBoolean("checkboxPrefLocal", false);
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // In locales that use ',' as the decimal mark, readPreferences switches the CSV column
        // separator to ';'.
        decimalSeparator = symbols.getDecimalSeparator();
        twoDecimalFormat.format(lastReading);
        maxRangeText.setText(R.string.luminosity_n);
        chartRenderer.W(true);
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);
        long elapsedTime = SystemClock.uptimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The stored value defaults to the field's current value, 0, so portrait is used unless
        // the preference holds 1.
        orientationPref = prefs.getInt("orientation", orientationPref);
        if (orientationPref == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // This only warns the user; setup continues and the listener is still registered in
        // onResume.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.light_sensor_not));
            builder.setMessage(getString(R.string.device_no_light_sensor));
            builder.setPositiveButton("OK", null);
            builder.show();
        }
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
        // Record button. recordState advances only when storage permission is already granted at
        // tap time. On API 23+ without permission, the tap just shows the explanation dialog and
        // leaves the state unchanged. From idle, a granted tap goes 0 to 1 and starts recording;
        // the next goes 1 to 2 and stops.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File theDirectory = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!theDirectory.exists()) {
                        theDirectory.mkdir();
                    }
                    recordState++;
                }
                // Refreshes the column separator before the header line is written.
                readPreferences();
                final File fileWrite = new File(storageDir + "/PhysicsToolboxSuitePro/light_sensor_log.csv");
                if (recordState == 1) {
                    Calendar c = Calendar.getInstance();
                    String myFormat = "yyyy-MM-dd HH.mm.ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                    // The default file name comes from the current date and time, with the space
                    // between the two removed by the regex.
                    fileName = sdf.format(c.getTime());
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordingStartMillis = System.currentTimeMillis();
                    try {
                        // FileWriter without the append flag truncates any earlier
                        // light_sensor_log.csv, so each recording starts a fresh file with a
                        // "time" and "I" header.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/light_sensor_log.csv"));
                        logWriter.write("time" + separator + "I" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On failure the state goes back to idle and the icon is left unchanged,
                        // so the next tap tries again.
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Stop: buffered rows are written and the writer closed, then a dialog asks for
                // the final file name.
                if (recordState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        String stopString = "";
                        for (String line : logBuffer) {
                            stopString += line;
                        }
                        logWriter.append(stopString);
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Prefills the name field with the timestamp-based default so the user can
                    // just confirm it.
                    String startString = "" + text.getText().toString() + fileName;
                    text.setText("");
                    text.append(startString);
                    builder.setView(text);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the chosen name in the "fileName" preference, renames the
                            // fixed log file to that name plus ".csv", and shares it through the
                            // FileProvider URI with read permission granted to the receiving app.
                            fileName = text.getText().toString();
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putString("fileName", fileName);
                            prefsEditor.commit();
                            File newFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // If the rename fails, the share below uses the original file.
                            if (!fileWrite.renameTo(newFile)) {
                                System.out.println("File was not successfully renamed");
                                newFile = fileWrite;
                                // Keeps the share subject and the saved-file message in step with
                                // the file that actually exists.
                                fileName = "light_sensor_log";
                            }
                            Uri path = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, path);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));
                            View.OnClickListener oc = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), oc).show();
                            // Closes the keyboard that was forced open when the dialog appeared.
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        }
                    });
                    builder.show();
                    text.requestFocus();
                    // Forces the soft keyboard open so the name can be typed straight away.
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // These run as soon as the dialog is shown, not after OK, so the fragment is
                    // idle again while the name is being entered.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    logBuffer.clear();
                    // The Update loop ends when paused, so a stop made while paused also unpauses
                    // and starts a new ticker to keep the chart moving.
                    if (pauseState == 1) {
                        pauseState = 0;
                        pauseButton.setImageResource(R.drawable.pause);
                        updateTask = new Update();
                        updateTask.execute(getActivity().getApplicationContext());
                    }
                    pauseState = 0;
                }
            }
        });
        // First tap pauses: the Update loop exits at its next check, and onSensorChanged stops
        // logging because it needs pauseState 0, though the number on screen keeps updating.
        // Second tap resumes with a new Update task. The CSV time column comes from the wall
        // clock, so a pause shows up as a gap in time.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseState++;
                if (pauseState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    resumeMillis = SystemClock.uptimeMillis();
                    // Worked numbers: a 2500 ms pause with accumulatedMillis 0 gives pausedSeconds
                    // 2 by integer division, and accumulatedMillis then becomes 2.
                    long startPause = resumeMillis - pauseStartMillis;
                    pausedSeconds = startPause + accumulatedMillis;
                    pausedSeconds = pausedSeconds / 1000;
                    pauseStartMillis = 0;
                    resumeMillis = 0;
                    accumulatedMillis = pausedSeconds + accumulatedMillis;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                    // Cancels a task left over from onResume so that two tickers never advance
                    // timeSeconds at once.
                    if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                        updateTask.cancel(true);
                    }
                    updateTask = new Update();
                    updateTask.execute(getActivity().getApplicationContext());
                }
            }
        });
        // Restart swaps in a brand-new instance, which clears the chart, the time axis and all
        // state.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartFragment();
            }
        });
        // Chart margins and text sizes depend on the screen density
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // Only exact density values match the first six branches; values strictly between 480 and
        // 640 get the widest margins, and anything else, such as 213 or 400, falls to the last
        // branch.
        if (densityDpi == 120) {
            chartRenderer.a0(new int[] {20, 30, 15, 0});
            chartRenderer.j1(14);
            chartRenderer.U(14);
            chartRenderer.Y(14);
            chartRenderer.Z(14);
        } else if (densityDpi == 160) {
            chartRenderer.a0(new int[] {20, 30, 15, 0});
            chartRenderer.j1(14);
            chartRenderer.U(14);
            chartRenderer.Y(14);
            chartRenderer.Z(14);
        } else if (densityDpi == 240) {
            chartRenderer.a0(new int[] {20, 30, 15, 0});
            chartRenderer.j1(21);
            chartRenderer.U(21);
            chartRenderer.Y(21);
            chartRenderer.Z(21);
        } else if (densityDpi == 320) {
            chartRenderer.a0(new int[] {20, 30, 25, 0});
            chartRenderer.j1(30);
            chartRenderer.U(30);
            chartRenderer.Y(30);
            chartRenderer.Z(30);
        } else if (densityDpi == 480) {
            chartRenderer.a0(new int[] {20, 45, 50, 0});
            chartRenderer.j1(36);
            chartRenderer.U(36);
            chartRenderer.Y(36);
            chartRenderer.Z(36);
        } else if (densityDpi == 640) {
            chartRenderer.a0(new int[] {20, 55, 75, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        } else if (metrics.densityDpi > 480 && metrics.densityDpi < 640) {
            chartRenderer.a0(new int[] {20, 65, 115, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        } else {
            chartRenderer.a0(new int[] {20, 35, 25, 0});
            chartRenderer.j1(30);
            chartRenderer.U(30);
            chartRenderer.Y(30);
            chartRenderer.Z(30);
        }
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.light_intensity_vs_time));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.lux));
        // useFootcandles still holds its field default here; onResume re-applies the axis title
        // from the preference.
        if (useFootcandles) {
            chartRenderer.A1(getString(R.string.footcandle));
        }
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);
        String title = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(title);
        seriesRenderer.f(Color.WHITE);
        chartRenderer.a(seriesRenderer);
        // dataSeries is the only series added to dataset; the Update task plots every point into
        // it.
        dataSeries = new org.achartengine.model.XYSeries(" ");
        dataset.b(dataSeries);
        new XYSeriesRenderer();
        return rootView;
    }

    /**
     * Cancels the ticker and unregisters the listener before replacing the fragment, so the old
     * instance stops receiving readings.
     */
    private void restartFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        LightSensorFragment fragment = new LightSensorFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Picks the CSV column separator from the locale's decimal mark: ',' gives ';' and '.' gives
     * ','. Any other mark keeps the previous separator.
     */
    private void readPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalFormat = prefs.getBoolean("checkboxPrefLocal", false);
    }

    /**
     * The ticker always stops, but while recording the sensor listener stays registered, so
     * samples keep being logged while the fragment is in the background.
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
     * If recording is still running, the remaining buffered rows are written and the file closed,
     * so the data survives without a stop tap.
     */
    @Override
    public void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (recordState == 1) {
            try {
                String stopString = "";
                for (String line : logBuffer) {
                    stopString += line;
                }
                logWriter.append(stopString);
                logWriter.flush();
                logWriter.close();
                logBuffer.clear();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * Unregisters first because onPause may have left the listener registered during a recording;
     * otherwise the registration at the end would add a second one.
     */
    @Override
    public void onResume() {
        super.onResume();
        sensorManager.unregisterListener(this);
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalFormat = pref.getBoolean("checkboxPrefLocal", false);
        boolean small = pref.getBoolean("linesmall", false);
        boolean medium = pref.getBoolean("linemedium", false);
        boolean large = pref.getBoolean("linelarge", false);
        // The default is the current field value, so a missing preference keeps the previous
        // offset.
        luxOffset = pref.getFloat("offsetlight", luxOffset);
        if (pref.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Line width defaults to 4.0 and later checks win, so "linelarge" overrides "linemedium",
        // which overrides "linesmall".
        seriesRenderer.u(4.0f);
        if (small) {
            seriesRenderer.u(3.0f);
        }
        if (medium) {
            seriesRenderer.u(4.0f);
        }
        if (large) {
            seriesRenderer.u(7.0f);
        }
        useFootcandles = pref.getBoolean("footcandle", false);
        // Resets the axis title to lux first so that switching footcandles off in settings takes
        // effect.
        chartRenderer.A1(getString(R.string.lux));
        if (useFootcandles) {
            chartRenderer.A1(getString(R.string.footcandle));
        }
        // The chart view is created and added to the layout only once per fragment instance; later
        // resumes reuse it.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long click is consumed only when it lands on a plotted point.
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
            chartView.a(new PanListener() {
                @Override
                public void panApplied() {
                }
            });
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Uses the fastest delivery rate, so callbacks, logged rows and the 100-row flush come as
        // often as the sensor reports.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * Worked example: raw 100 lx with offset 5 gives 105. With footcandles on, 105 × 0.09290304 =
     * 9.7548…, shown as "9.75 fc". The same formatted string is logged, and luxValue keeps the
     * converted value, so the chart also plots footcandles.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        luxValue = event.values[0];
        luxValue = luxValue + luxOffset;
        currentLux = (float) (luxValue);
        twoDecimalFormat.format(currentLux);
        String currentText = "";
        if (useFootcandles) {
            luxValue = luxValue * 0.09290304;
            currentText = twoDecimalFormat.format(luxValue);
            valueText.setText(currentText + " fc");
        } else {
            currentText = twoDecimalFormat.format(luxValue);
            valueText.setText(currentText + " lx");
        }
        // The two logging branches are mutually exclusive on useLocalFormat. Here 1234 ms since
        // start becomes 1.234 s, formatted as "1.234".
        if (recordState == 1 && pauseState == 0 && minLux >= 0 && useLocalFormat == false) {
            elapsedSeconds = System.currentTimeMillis() - recordingStartMillis;
            elapsedSeconds = elapsedSeconds / 1000.0;
            elapsedText = preciseFormat.format(elapsedSeconds);
            logBuffer.add(elapsedText + separator);
            logBuffer.add(currentText + "\n");
            pendingCount++;
        }
        // Local format writes the clock time as HH:mm:ss:SSS instead of elapsed seconds.
        if (recordState == 1 && pauseState == 0 && minLux >= 0 && useLocalFormat == true) {
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
            String currentTime = sdf.format(now);
            logBuffer.add(currentTime + separator);
            logBuffer.add(currentText + "\n");
            pendingCount++;
        }
        // Flush the buffered rows to the log file every 100 samples
        if (pendingCount == 100) {
            String stopString = "";
            for (String line : logBuffer) {
                stopString += line;
            }
            try {
                logWriter.append(stopString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The counter and buffer are reset together, so each row is written once; the writer
            // itself is flushed only at stop or destroy.
            pendingCount = 0;
            logBuffer.clear();
        }
        valueText.setTextColor(Color.WHITE);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Ticker that drives the chart: the background thread sleeps and advances the time axis, and
     * onProgressUpdate does the plotting on the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final Context... params) {
            int i = 0;
            // The loop ends when paused or when isCancelled is seen after a sleep; in either case
            // a new Update is needed to resume.
            while (pauseState != 1) {
                try {
                    Thread.sleep(100);
                    double xAxisMin = chartRenderer.s0();
                    double xAxisMax = chartRenderer.u0();
                    timeSeconds = timeSeconds + 0.1;
                    if (isCancelled()) {
                        break;
                    }
                    // Runs only once some x-axis bound differs from the ±Double.MAX_VALUE values.
                    // It keeps the current window width while moving its right edge to the latest
                    // x value: with bounds 10 and 31 and a latest x of 40, minRange becomes 40 −
                    // 21 = 19.
                    if (xAxisMin != Double.MAX_VALUE && xAxisMin != -Double.MAX_VALUE || xAxisMax != Double.MAX_VALUE && xAxisMax != -Double.MAX_VALUE) {
                        chartRenderer.G0();
                        double maxRange = dataset.d(0).l();
                        double minRange = maxRange - (Math.abs(xAxisMin - xAxisMax));
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxRange);
                            chartRenderer.q1(minRange);
                        }
                    }
                    // publishProgress hands off to onProgressUpdate on the UI thread, where the
                    // series and chart are changed.
                    publishProgress(i);
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "COMPLETE!";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (pauseState != 1) {
                // Averages four readings, e.g. 10, 12, 14 and 16 give 13. Nothing is plotted until
                // slot 3 is non-zero, that is, until the fourth tick after the ring was last
                // empty.
                if (averageEnabled) {
                    // Plot the mean of the last four readings
                    luxHistory[historyIndex] = (float) luxValue;
                    historyIndex++;
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }
                    if (luxHistory[3] != 0) {
                        dataSeries.a(timeSeconds, (luxHistory[0] + luxHistory[1] + luxHistory[2] + luxHistory[3]) / 4);
                    }
                } else {
                    dataSeries.a(timeSeconds, luxValue);
                }
            }
            dataSeries.l();
            double maxXRange = dataset.d(0).l();
            // A 21-unit window trails the latest x value. The condition holds only while minXRange
            // < 3, i.e. while that value is below 24: at 10, minXRange is −11.
            double minXRange = maxXRange - 21;
            if (minXRange < 3) {
                chartRenderer.q1(minXRange);
                chartRenderer.o1(maxXRange);
            }
            // The redraw is skipped while paused, so the chart on screen stays frozen.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }

    /**
     * Shows an explanation dialog only when write permission is missing; OK then starts the system
     * request with code 1. This returns at once, so a permission check straight after the call
     * still sees the old state.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertDialogBuilder.setTitle(getString(R.string.permission_required));
            alertDialogBuilder.setMessage(R.string.write_file_permission);
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            alertDialogBuilder.show();
        }
    }
}
