/*
 * Reads the accelerometer, or the gravity sensor when the "kalman" preference is set, and converts
 * each reading to g by dividing by 9.8. It then applies stored per-axis offsets or an optional
 * smoothing filter and shows x, y, z and their magnitude as text. onResume registers the sensor
 * listener and starts the Update background task, which ticks every 100 ms and hands each tick to
 * the main thread, where the latest z and magnitude values are appended to the chart. The sensor
 * callback, the button handlers and Update share state through fields such as accelZ, gForce,
 * pauseState and recordingState. Recording takes two taps: the first opens a CSV file, rows are
 * buffered in recordBuffer and written every 100 rows, and the second writes the rest, closes the
 * file and offers to rename and share it. Both onCreateView and onResume may replace this fragment
 * with another one, chosen from the axis and display preferences.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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

import sensor.processing.filter.lowpass.LowPassFilter;
import sensor.processing.filter.lowpass.impl.SmoothingFilter;

public class GZAccelerometerFragment extends Fragment implements SensorEventListener {

    /**
     * Holds the accelerometer while the maximum-range label is computed, then is reassigned when
     * useKalman is on; onResume looks the sensor up again itself, so this field only feeds that
     * label.
     */
    Sensor sensor;
    TextView xValueText,yValueText,zValueText,gValueText,maxRangeText;
    private SensorManager sensorManager;
    /**
     * Created in onResume only when the "lowpass" preference is on, in the same pass that sets
     * useLowPass, so it is non-null whenever onSensorChanged calls it.
     */
    private LowPassFilter filter;
    /**
     * Created in onResume; onPause, onDetach and restartActivity call cancel on it without a null
     * check, so they rely on onResume having run at least once.
     */
    protected Update updateTask;
    private GraphicalView chartView;
    /**
     * zSeries is added to the dataset first, so it is series 0, which Update reads on every tick;
     * it must stay first.
     */
    private org.achartengine.model.XYSeries zSeries;
    private org.achartengine.model.XYSeries gForceSeries;

    /**
     * When true, CSV rows carry the local clock time instead of seconds since recording started.
     */
    boolean useLocalTime;
    double timeOffset;
    boolean useFft = false;
    /**
     * The filter works on raw m/s² values, so the input is a copy of the event values and the
     * output is divided by 9.8 afterwards.
     */
    private float[] lowpassInput = new float[3];
    private float[] lowpassOutput = new float[3];
    boolean useLowPass = false;
    /**
     * Wall-clock start of the recording; a sample 2500 ms later gets (2500)/1000 = 2.5, written as
     * "2.500".
     */
    double startMillis = 0.0;
    double elapsedSeconds = 0.0;
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    boolean useKalman;
    private boolean isFastest;
    private boolean isGame;
    private boolean isNormal;
    private boolean isUi;
    /**
     * X coordinate for chart points; it grows by 0.1 per Update tick, so it follows the 100 ms
     * sleep rather than sensor timestamps.
     */
    double elapsedTime;
    /**
     * Becomes ";" when the locale writes decimals with a comma, so a value such as 0,12345 does
     * not split a CSV column.
     */
    String separator = ",";
    double gForce = 0.0;
    boolean useMovingAverage;
    DecimalFormat timeFormat = new DecimalFormat("0.000");
    DecimalFormat preciseFormat = new DecimalFormat("0.00000");
    /**
     * Set near the end of onCreateView, after the first loadPreferences call has already run, so
     * that call sees '\0' and leaves separator at ","; later calls from the record button and
     * onResume see the real value.
     */
    char decimalSeparator;
    File storageDir = Environment.getExternalStorageDirectory();
    private String magnitudeText;
    String timeText;
    /**
     * Offsets are in g, because they are applied after the division by 9.8.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    public String formattedX,formattedY,formattedZ;
    InputMethodManager inputMethodManager;
    /**
     * Counts rows buffered since the last write; each row adds five strings to recordBuffer.
     */
    private int bufferedRows = 0;
    private String fileName = "";
    /**
     * Opened on the first record tap, appended every 100 rows, and closed on the second tap or in
     * onDestroy.
     */
    private BufferedWriter writer;

    /**
     * Derives the CSV separator from decimalSeparator and rereads the rate, time, averaging,
     * sensor and FFT flags; the low-pass flag and offsets are read in onResume instead.
     */
    private void loadPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTime = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        isFastest = sharedPreferences.getBoolean("fastest", false);
        isGame = sharedPreferences.getBoolean("game", false);
        isUi = sharedPreferences.getBoolean("ui", false);
        isNormal = sharedPreferences.getBoolean("normal", false);
        useMovingAverage = sharedPreferences.getBoolean("movingaverage", false);
        useKalman = sharedPreferences.getBoolean("kalman", false);
        useFft = sharedPreferences.getBoolean("fftgforce", false);
    }

    /**
     * Stops the chart task, then finishes the host activity and starts it again with its own
     * intent and no animation, so the whole screen is rebuilt from current preferences.
     */
    private void restartActivity() {
        updateTask.cancel(true);
        final Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Accuracy changes are ignored; only values are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, may hand off to another fragment, sets up the max-range label, the
        // record, pause and restart buttons and the chart renderer, and returns the view; the
        // chart itself is attached in onResume.
        View view = inflater.inflate(R.layout.fragment_accelerometer, container, false);
        xValueText = (TextView) view.findViewById(R.id.x_values);
        yValueText = (TextView) view.findViewById(R.id.y_values);
        zValueText = (TextView) view.findViewById(R.id.z_values);
        maxRangeText = (TextView) view.findViewById(R.id.max_range_textView);
        gValueText = (TextView) view.findViewById(R.id.valueg);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Every axis flag defaults to true, so with no saved choice the all-axes branch below
        // replaces this fragment.
        final boolean axisAG = sharedPreferences.getBoolean("axisAG", true);
        final boolean axisAX = sharedPreferences.getBoolean("axisAX", true);
        final boolean axisAY = sharedPreferences.getBoolean("axisAY", true);
        final boolean axisAZ = sharedPreferences.getBoolean("axisAZ", true);
        loadPreferences();

        // The fourteen conditions are mutually exclusive, so at most one replacement is committed.
        // None applies only when G and Z are chosen without X and Y, or when no axis is chosen;
        // this fragment stays in those two cases.
        if(axisAG && axisAX && axisAY && axisAZ) {
            AccelerometerFragment fragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && axisAX && axisAY && !axisAZ) {
            GXYAccelerometerFragment fragment = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && axisAX && !axisAY && axisAZ) {
            GXZAccelerometerFragment fragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && !axisAX && axisAY && axisAZ) {
            GYZAccelerometerFragment fragment = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && axisAX && !axisAY && !axisAZ) {
            GXAccelerometerFragment fragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && axisAX && !axisAY && !axisAZ) {
            XAccelerometerFragment fragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && !axisAX && axisAY && !axisAZ) {
            YAccelerometerFragment fragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && !axisAX && !axisAY && axisAZ) {
            ZAccelerometerFragment fragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && axisAX && axisAY && axisAZ) {
            XYZAccelerometerFragment fragment = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && axisAX && axisAY && !axisAZ) {
            XYAccelerometerFragment fragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && axisAX && !axisAY && axisAZ) {
            XZAccelerometerFragment fragment = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && !axisAX && axisAY && axisAZ) {
            YZAccelerometerFragment fragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && !axisAX && axisAY && !axisAZ) {
            GYAccelerometerFragment fragment = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && !axisAX && !axisAY && !axisAZ) {
            GAccelerometerFragment fragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor accelerometer = sensor;
        float maxRange = 0.0f;
        try {
            // getMaximumRange is in m/s², so a range of 78.4 shows as 8.00000 g; if no
            // accelerometer exists the exception is caught and the label shows 0.00000.
            maxRange = (float) (accelerometer.getMaximumRange() / 9.8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String maxRangeValue = preciseFormat.format(maxRange);
        maxRangeText.setTextColor(Color.WHITE);
        maxRangeText.setText(getString(R.string.maximum_range) + maxRangeValue);
        // The gravity sensor is chosen when useKalman is set; registration in onResume makes the
        // same choice independently.
        sensor = useKalman ? sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        renderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton pauseButton = (ImageButton) view.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);
        SystemClock.uptimeMillis();
        final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Locale.getDefault();
        // Taken from the default locale; loadPreferences turns it into the CSV separator.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

        // Posting runs requestLayout after the current layout pass, once the button is attached.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // first tap starts recording, second tap stops it and offers to save and share the file
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and later this only shows an explanation dialog when permission is
                // missing; the request is asynchronous, so on that tap the check below still fails
                // and recording does not advance.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File directory = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!directory.exists()) {
                        directory.mkdir();
                    }
                    // Advances only with permission: 0 becomes 1 to start recording, and 1 becomes
                    // 2 to stop it.
                    recordingState++;
                }
                // Reloaded so the header and rows use the separator that matches decimalSeparator,
                // which is known by now.
                loadPreferences();
                // Data is always written to this fixed name first; the OK button of the naming
                // dialog renames it.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordingState == 1) {
                    Calendar calendar = Calendar.getInstance();
                    // Timestamp used as the suggested file name; replaceAll drops the space
                    // between the date and time parts, giving the form yyyy-MM-ddHH.mm.ss.
                    fileName = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(calendar.getTime());
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // Baseline for the elapsed-seconds column.
                    startMillis = System.currentTimeMillis();
                    try {
                        // FileWriter without the append flag truncates any earlier log. If opening
                        // fails, the state returns to 0 and the handler returns before the icon
                        // changes, so the next tap tries again.
                        writer = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        writer.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Stop branch: rows still buffered since the last 100-row write are appended, then
                // the file is flushed and closed.
                if (recordingState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        // Concatenating the pieces in order rebuilds complete rows, because each
                        // row's last piece ends with a newline.
                        Iterator iterator = recordBuffer.iterator();
                        String dataRow = "";
                        while (iterator.hasNext()) {
                            dataRow += iterator.next();
                        }
                        writer.append(dataRow);
                        writer.flush();
                        writer.close();
                        recordBuffer.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            writer.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // Asks for a file name, prefilled with the timestamp; the file is renamed and
                    // shared only if the user presses OK.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The field is still empty here, so the default is just the timestamp.
                    String defaultName = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(defaultName);
                    builder.setView(input);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen name is saved under "fileName" in shared preferences
                            // before the rename.
                            fileName = input.getText().toString();
                            SharedPreferences.Editor editor = appPreferences.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File renamedFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // If the rename fails, the original file is shared and the name falls
                            // back to "accelerometer_log", so the snackbar shows the path that
                            // really exists.
                            if (!file.renameTo(renamedFile)) {
                                System.out.println("File was not successfully renamed");
                                renamedFile = file;
                                fileName = "accelerometer_log";
                            }
                            // The content URI and the read grant let the receiving app open the
                            // file.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", renamedFile);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, recordBuffer.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));
                            View.OnClickListener dismissListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };
                            // Indefinite, so the saved path stays visible until the dismiss action
                            // is tapped; the action closes the snackbar even though its listener
                            // is empty.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), dismissListener).show();
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });
                    builder.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the keyboard open so the name can be typed right away.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    // Recording ends here whatever the dialog later does; the next tap starts a
                    // new file.
                    recordingState = 0;
                    recordBuffer.clear();
                    if (pauseState == 1) {
                        totalPausedMillis += (SystemClock.uptimeMillis() - pauseStartMillis + totalPausedMillis) / 1000;
                    }
                    // Stopping while paused also clears the pause, so the next recording starts
                    // unpaused and the button shows the pause icon.
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Incrementing first makes one tap move one step: 0 becomes 1 and pauses; 1
                // becomes 2, and the resume branch below sets it back to 0 in the same click.
                if (++pauseState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    // Start of the pause, on the uptime clock, which does not advance during deep
                    // sleep.
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    long pauseDuration = pauseEndMillis - pauseStartMillis;
                    long previousTotal = totalPausedMillis;
                    pausedMillis = (pauseDuration + previousTotal) / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    // This total is subtracted from elapsedTime when Update plots points.
                    totalPausedMillis = pausedMillis + previousTotal;
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Rebuilds the screen through restartActivity, which also clears the chart.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartActivity();
            }
        });

        // chart margins and text sizes depend on the screen density
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Exact density buckets map to fixed margins and text sizes. Other values use the default
        // branch, where densities strictly between 480 and 640 get the largest sizes: 560 dpi gets
        // 55, and 420 dpi gets 28.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14.0f);
                renderer.U(14.0f);
                renderer.Y(14.0f);
                renderer.Z(14.0f);
                gForceSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(21.0f);
                renderer.U(21.0f);
                renderer.Y(21.0f);
                renderer.Z(21.0f);
                gForceSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                renderer.a0(new int[]{20, 30, 25, 0});
                renderer.j1(28.0f);
                renderer.U(28.0f);
                renderer.Y(28.0f);
                renderer.Z(28.0f);
                gForceSeries = new org.achartengine.model.XYSeries("GF");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                renderer.a0(new int[]{20, 35, 40, 0});
                renderer.j1(34.0f);
                renderer.U(34.0f);
                renderer.Y(34.0f);
                renderer.Z(34.0f);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                renderer.a0(new int[]{20, 65, 105, 0});
                renderer.j1(55.0f);
                renderer.U(55.0f);
                renderer.Y(55.0f);
                renderer.Z(55.0f);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                break;
            default:
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(28.0f);
                renderer.U(28.0f);
                renderer.Y(28.0f);
                renderer.Z(28.0f);
                gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                if (densityDpi > 480 && densityDpi < 640) {
                    renderer.a0(new int[]{20, 65, 105, 0});
                    renderer.j1(55.0f);
                    renderer.U(55.0f);
                    renderer.Y(55.0f);
                    renderer.Z(55.0f);
                    gForceSeries = new org.achartengine.model.XYSeries(getString(R.string.g_force));
                }
                break;
        }

        renderer.X(true);
        renderer.T(getString(R.string.g_force_meter));
        renderer.Q(true);
        renderer.S(Color.rgb(33, 33, 33));
        renderer.s1(getString(R.string.time));
        renderer.A1(getString(R.string.g_force));
        renderer.c0(true);
        renderer.V(true);
        renderer.k1(Color.rgb(33, 33, 33));
        renderer.R(Color.WHITE);
        renderer.l1(true, true);
        renderer.C1(true, true);
        renderer.y1(Paint.Align.LEFT);
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.getSeriesCount() + 1);
        new org.achartengine.model.XYSeries(seriesTitle);
        // The two per-series renderers are added in the same order as the series below: z first,
        // then magnitude.
        seriesRenderer.f(Color.rgb(33, 150, 243));
        gForceRenderer.f(Color.WHITE);
        renderer.a(seriesRenderer);
        renderer.a(gForceRenderer);
        // The order of these two calls sets the series indexes that Update depends on.
        zSeries = new org.achartengine.model.XYSeries("z");
        gForceSeries = new org.achartengine.model.XYSeries("G-Force");
        dataset.b(zSeries);
        dataset.b(gForceSeries);
        new XYSeriesRenderer();
        return view;
    }

    /**
     * Pause bookkeeping is kept on the uptime clock, separate from the wall-clock values used for
     * recording.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    long pausedMillis = 0;
    long totalPausedMillis = 0;
    DecimalFormat magnitudeFormat = new DecimalFormat("0.00");
    /**
     * 0 means running and 1 means paused; it passes through 2 only inside the pause click handler.
     */
    public int pauseState;
    private float accelX = 0, accelY = 0, accelZ = 0;
    /**
     * 0 means idle and 1 means recording; 2 exists only while the stop tap is handled.
     */
    int recordingState;

    /**
     * The dataset and renderer are shared by the chart view, the main thread and the Update
     * thread.
     */
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    public XYSeriesRenderer gForceRenderer = new XYSeriesRenderer();

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the background loop when the fragment leaves its activity.
        updateTask.cancel(true);
    }

    @Override
    public void onDestroy() {
        // Because onPause keeps the listener while recording, a recording can still be running
        // here; the listener is removed and the remaining rows are written. BufferedWriter.close
        // flushes them, and the file keeps its fixed default name.
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                Iterator iterator = recordBuffer.iterator();
                String dataRow = "";
                while (iterator.hasNext()) {
                    dataRow += iterator.next();
                }
                writer.append(dataRow);
                writer.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordBuffer.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops chart updates whenever the fragment is hidden.
        updateTask.cancel(true);
        // keep listening while a recording is running
        if (recordingState != 1) {
            // While recording, onSensorChanged keeps buffering and writing rows in the background.
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // SENSOR_DELAY_NORMAL is 3, so subtracting 3, 2 and 1 gives the FASTEST (0), GAME (1) and
        // UI (2) delay constants.
        final int defaultDelay = SensorManager.SENSOR_DELAY_NORMAL;
        // Unregistering first clears a registration kept through onPause during a recording, so
        // the listener is never registered twice.
        sensorManager.unregisterListener(this);
        loadPreferences();

        // cancel(true) interrupts the old loop's sleep; the loop catches that, sleeps once more
        // and then sees isCancelled, so it ends within about one tick.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        // execute() uses AsyncTask's serial executor, so the new loop starts only after the old
        // one has returned.
        updateTask.execute(getActivity().getApplicationContext());

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean keepScreenOn = sharedPreferences.getBoolean("screen_on", false);
        useLowPass = sharedPreferences.getBoolean("lowpass", false);
        // The current field values serve as defaults, so a missing key keeps the previous offset,
        // which starts at 0.
        offsetX = sharedPreferences.getFloat("offsetx", offsetX);
        offsetY = sharedPreferences.getFloat("offsety", offsetY);
        offsetZ = sharedPreferences.getFloat("offsetz", offsetZ);

        final boolean displayCurrentLocation = sharedPreferences.getBoolean("vector_data_display_gforce", false);

        // Each of these replacements, and the axis checks below, commits its own transaction on
        // content_frame; when several apply, the last one committed is what ends up shown.
        if (useFft) {
            FftAccelerometerFragment fragment = new FftAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (displayCurrentLocation) {
            VectorAccelerometerFragment fragment = new VectorAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        final boolean multigxyz = sharedPreferences.getBoolean("multi_gforce_pref", false);
        if(multigxyz) {
            AccelerometerFragmentMultiGXYZ fragment = new AccelerometerFragmentMultiGXYZ();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (useLowPass) {
            filter = new SmoothingFilter();
            // The smoothing time constant is fixed at 0.18.
            filter.setTimeConstant(.18f);
        }

        if (keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        final boolean axisAG = sharedPreferences.getBoolean("axisAG", true);
        final boolean axisAX = sharedPreferences.getBoolean("axisAX", true);
        final boolean axisAY = sharedPreferences.getBoolean("axisAY", true);
        final boolean axisAZ = sharedPreferences.getBoolean("axisAZ", true);

        boolean lineSmall;
        boolean lineMedium;
        boolean lineLarge;

        // Width 3 is the default. The flags are checked in the order small, medium, large, so when
        // several are set the largest width wins.
        seriesRenderer.u(3.0f);
        gForceRenderer.u(3.0f);

        lineSmall = sharedPreferences.getBoolean("linesmall", false);
        lineMedium = sharedPreferences.getBoolean("linemedium", false);
        lineLarge = sharedPreferences.getBoolean("linelarge", false);

        if(lineSmall) {
            seriesRenderer.u(1.0f);
            gForceRenderer.u(1.0f);
        }
        if(lineMedium) {
            seriesRenderer.u(3.0f);
            gForceRenderer.u(3.0f);
        }
        if(lineLarge) {
            seriesRenderer.u(5.0f);
            gForceRenderer.u(5.0f);
        }

        // The same axis mapping as in onCreateView is checked again, because the preferences may
        // have changed while another screen was open.
        if(axisAG && axisAX && axisAY && axisAZ) {
            AccelerometerFragment fragment = new AccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && axisAX && axisAY && !axisAZ) {
            GXYAccelerometerFragment fragment = new GXYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && axisAX && !axisAY && axisAZ) {
            GXZAccelerometerFragment fragment = new GXZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && !axisAX && axisAY && axisAZ) {
            GYZAccelerometerFragment fragment = new GYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && axisAX && !axisAY && !axisAZ) {
            GXAccelerometerFragment fragment = new GXAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && axisAX && !axisAY && !axisAZ) {
            XAccelerometerFragment fragment = new XAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && !axisAX && axisAY && !axisAZ) {
            YAccelerometerFragment fragment = new YAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && !axisAX && !axisAY && axisAZ) {
            ZAccelerometerFragment fragment = new ZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && axisAX && axisAY && axisAZ) {
            XYZAccelerometerFragment fragment = new XYZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && axisAX && axisAY && !axisAZ) {
            XYAccelerometerFragment fragment = new XYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && axisAX && !axisAY && axisAZ) {
            XZAccelerometerFragment fragment = new XZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(!axisAG && !axisAX && axisAY && axisAZ) {
            YZAccelerometerFragment fragment = new YZAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && !axisAX && axisAY && !axisAZ) {
            GYAccelerometerFragment fragment = new GYAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if(axisAG && !axisAX && !axisAY && !axisAZ) {
            GAccelerometerFragment fragment = new GAccelerometerFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // The chart view is created only once and kept in the field, so returning from onPause
        // reuses the existing chart and its data.
        if (chartView == null) {
            LinearLayout layout = getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, renderer);
            renderer.V(true);

            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press is consumed only when it lands on a plotted point.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });

            // Listen for zoom events
            chartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                @Override
                public void zoomReset() {
                    // Ignore
                }
            }, true, true);

            // Listen for panning events
            chartView.a(new PanListener() {
                @Override
                public void panApplied() {
                    // Ignore
                }
            });


            layout.addView(chartView, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        }

        // The sensor type follows useKalman. With no rate flag set it runs at the fastest rate;
        // otherwise one registration is made for each rate flag that is set.
        if (useKalman) {
            if (!(isFastest || isNormal || isUi || isGame)) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                if (isFastest) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), defaultDelay - 3);
                if (isGame) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), defaultDelay - 2);
                if (isUi) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), defaultDelay - 1);
                if (isNormal) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), defaultDelay);
            }
        } else {
            if (!(isFastest || isNormal || isUi || isGame)) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            } else {
                if (isFastest) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), defaultDelay - 3);
                if (isGame) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), defaultDelay - 2);
                if (isUi) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), defaultDelay - 1);
                if (isNormal) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), defaultDelay);
            }
        }

    }

    /**
     * Holds five strings per row, at most 100 rows, before they are written; it is shared by the
     * sensor callback and the record and destroy paths, all on the main thread.
     */
    ArrayList<String> recordBuffer = new ArrayList<>();

    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Divides by 9.8 to get g, so a device lying flat with 9.8 m/s² on z reads 1.00.
        accelX = (float) (sensorEvent.values[0] / 9.8);
        accelY = (float) (sensorEvent.values[1] / 9.8);
        accelZ = (float) (sensorEvent.values[2] / 9.8);

        float rawX = sensorEvent.values[0];
        float rawY = sensorEvent.values[1];
        float rawZ = sensorEvent.values[2];

        // Both branches of each ternary give value minus offset: with an offset of -0.02, 0.98 +
        // 0.02 = 0.98 - (-0.02) = 1.00.
        accelX = (offsetX > 0.0f ? (accelX - offsetX) : (accelX + Math.abs(offsetX)));
        accelY = (offsetY > 0.0f ? (accelY - offsetY) : (accelY + Math.abs(offsetY)));
        accelZ = (offsetZ > 0.0f ? (accelZ - offsetZ) : (accelZ + Math.abs(offsetZ)));


        // In low-pass mode the offset-corrected values are replaced by the filtered raw values
        // divided by 9.8, so the offsets have no effect in this mode.
        if (useLowPass) {
            System.arraycopy(sensorEvent.values, 0, lowpassInput, 0, sensorEvent.values.length);
            lowpassOutput = filter.filter(lowpassInput);

            accelX = (float) (lowpassOutput[0] / 9.8);
            accelY = (float) (lowpassOutput[1] / 9.8);
            accelZ = (float) (lowpassOutput[2] / 9.8);
        }

        // Euclidean magnitude in g: (0.6, 0, 0.8) gives 1.00.
        gForce = Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);
        magnitudeText = magnitudeFormat.format(gForce);
        gValueText.setText(" = " + magnitudeText);

        String xValuesText = magnitudeFormat.format(accelX);
        String yValuesText = magnitudeFormat.format(accelY);
        String zValuesText = magnitudeFormat.format(accelZ);

        formattedX = preciseFormat.format(accelX);
        formattedY = preciseFormat.format(accelY);
        formattedZ = preciseFormat.format(accelZ);

        // The two recording branches differ only in the first column: elapsed seconds with three
        // decimals here, or the local clock time below. Rows are taken at the sensor rate, not at
        // the chart's 100 ms tick.
        if (recordingState == 1 && pauseState == 0 && timeOffset >= 0 && !useLocalTime) {
            elapsedSeconds = (System.currentTimeMillis() - startMillis) / 1000;
            timeText = timeFormat.format(elapsedSeconds);
            recordBuffer.add(timeText + separator);
            recordBuffer.add(formattedX + separator);
            recordBuffer.add(formattedY + separator);
            recordBuffer.add(formattedZ + separator);
            recordBuffer.add(magnitudeText + "\n");
            bufferedRows++;
        }

        if (recordingState == 1 && pauseState == 0 && timeOffset >= 0 && useLocalTime) {
            // This local time formatter hides the decimal field of the same name only inside this
            // block; the rows below still use magnitudeText, which was formatted earlier.
            SimpleDateFormat magnitudeFormat = new SimpleDateFormat("HH:mm:ss:SSS");
            String dateTime = magnitudeFormat.format(new Date());
            recordBuffer.add(dateTime + separator);
            recordBuffer.add(formattedX + separator);
            recordBuffer.add(formattedY + separator);
            recordBuffer.add(formattedZ + separator);
            recordBuffer.add(magnitudeText + "\n");
            bufferedRows++;
        }

        // flush the buffered rows to the file every 100 samples
        if (bufferedRows == 100) {
            // bufferedRows grows only while recording, so this write happens only while the writer
            // is open. The text goes to the BufferedWriter without a flush; it reaches the file
            // when the writer flushes or closes.
            Iterator iterator = recordBuffer.iterator();
            String dataRow = "";
            while (iterator.hasNext()) {
                dataRow += iterator.next();
            }
            try {
                writer.append(dataRow);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedRows = 0;
            recordBuffer.clear();
        }

        xValueText.setText("x: " + xValuesText + " ");
        yValueText.setText("y: " + yValuesText + " ");
        zValueText.setText("z: " + zValuesText + "       ");

    }

    /**
     * Background clock for the chart: it sleeps 100 ms, advances elapsedTime, computes a new x
     * window from the renderer, publishes progress, and repeats until cancelled.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... contexts) {

            int count = 0;

            // The loop ends only through the isCancelled check; the InterruptedException from
            // cancel(true) is caught, logged and followed by one more iteration before that check.
            while (true) {

                try {
                    Thread.sleep(100);
                    double maxX = renderer.s0();
                    double minX = renderer.u0();
                    elapsedTime += 0.1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    // The window is recomputed only when a bound from the renderer is not
                    // ±Double.MAX_VALUE. It keeps the current width and ends at the value read
                    // from the first series: bounds 5 and 26 give width 21, so an end of 40 starts
                    // at 19.
                    if ((maxX != Double.MAX_VALUE && maxX != -Double.MAX_VALUE) || (minX != Double.MAX_VALUE && minX != -Double.MAX_VALUE)) {
                        double maxXX = dataset.getSeriesAt(0).l();
                        double minXX = maxXX - Math.abs(maxX - minX);
                        if (pauseState == 1) {
                            renderer.l1(true, true);
                        } else {
                            renderer.l1(false, true);
                            renderer.o1(maxXX);
                            renderer.q1(minXX);
                        }
                    }

                    // onProgressUpdate runs on the main thread for each tick, so the chart gets at
                    // most one point per series every 100 ms, whatever the sensor rate.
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

        /**
         * While not paused, appends one point per series at x = elapsedTime - totalPausedMillis,
         * using whatever onSensorChanged stored last, then redraws.
         */
        @Override
        protected void onProgressUpdate(Integer... x) {
            super.onProgressUpdate(x);

            if (pauseState != 1) {

                // Four-slot ring buffers give a moving average: z samples 1.0, 1.0, 1.2 and 1.2
                // plot as 1.1.
                if (useMovingAverage) {
                    //store the latest samples
                    zHistory[historyIndex] = accelZ;
                    gForceHistory[historyIndex] = (float) gForce;

                    //increment index
                    historyIndex++;

                    // reset when we get to the end
                    if (historyIndex == 4) historyIndex = 0;

                    //dont chart until we have acquired 4 samples
                    if (zHistory[3] != 0) {
                        zSeries.a((elapsedTime - totalPausedMillis), ((zHistory[0] + zHistory[1] + zHistory[2] + zHistory[3]) / 4));
                        gForceSeries.a((elapsedTime - totalPausedMillis), ((gForceHistory[0] + gForceHistory[1] + gForceHistory[2] + gForceHistory[3]) / 4));
                    }
                }

                // Both non-averaged branches plot the current values; smoothing has already
                // happened in onSensorChanged.
                if (useLowPass && !useMovingAverage) {
                    zSeries.a((elapsedTime - totalPausedMillis), accelZ);
                    gForceSeries.a((elapsedTime - totalPausedMillis), gForce);
                }

                if (!useLowPass && !useMovingAverage) {
                    zSeries.a((elapsedTime - totalPausedMillis), accelZ);
                    gForceSeries.a((elapsedTime - totalPausedMillis), gForce);
                }
            }

            // With v read from the first series, the lower end is v - 21 and both values are
            // applied only while v - 21 < 3: v = 10 gives -11, while v = 30 gives 9, so nothing is
            // set here.
            double maxXX = dataset.getSeriesAt(0).l();
            double minXX = maxXX - 21;
            if (minXX < 3) {
                renderer.q1(minXX);
                renderer.o1(maxXX);
            }

            // Redraws are skipped while paused, so the chart freezes until resumed.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }

        }
    }

    /**
     * Next slot in the history arrays, cycling through 0 to 3.
     */
    int historyIndex;
    float[] xHistory = new float[4];
    float[] zHistory = new float[4];
    float[] gForceHistory = new float[4];

    /**
     * Shows an explanation dialog only when write permission is missing; OK launches the system
     * request with code 1. Because the record handler checks permission right after calling this,
     * recording begins on a later tap once permission is granted.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }
    }

}
