/*
 * Shows live charts of accelerometer g-force and gyroscope angular velocity and ten numeric
 * readouts, and records them to a CSV file that can be renamed and shared. onSensorChanged stores
 * each sensor's latest values in the shared values array and updates the readouts. A 100 ms ticker
 * reads the same array to add chart points, so the charts sample at a fixed rate whatever the
 * sensor rates are. Recording takes two taps of the floating button: the first opens the log and
 * writes the header, rows collect in logBuffer and are flushed every 100 rows, and the second tap
 * writes the rest, closes the file and asks for a name. onResume may hand off at once to another
 * roller coaster fragment, depending on preferences.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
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
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Roller coaster in its accelerometer + gyroscope mode: live g-force and angular velocity charts,
 * the same ten readouts and the same 11-column CSV as RollerCoasterFragment.
 */
public class fragment_accelgyro extends Fragment implements SensorEventListener {
    /**
     * Red, green and blue for the x, y and z series, used by both charts.
     */
    private static final int[] COLORS = {Color.rgb(211, 47, 47), Color.rgb(76, 175, 80), Color.rgb(79, 195, 247)};
    private final XYSeries[] accelSeries = new XYSeries[3];
    private final XYSeries[] gyroSeries = new XYSeries[3];
    private final XYMultipleSeriesDataset accelDataset = new XYMultipleSeriesDataset();
    private final XYMultipleSeriesDataset gyroDataset = new XYMultipleSeriesDataset();
    private final XYMultipleSeriesRenderer accelRenderer = new XYMultipleSeriesRenderer();
    private final XYMultipleSeriesRenderer gyroRenderer = new XYMultipleSeriesRenderer();
    private GraphicalView accelChartView;
    private GraphicalView gyroChartView;
    /**
     * Filled in onCreateView in the same order as values, so readouts[i] shows values[i].
     */
    private final TextView[] readouts = new TextView[10];
    /** gFx, gFy, gFz, ax, ay, az, wx, wy, wz, P: the order of the readouts and the CSV columns. */
    private final double[] values = new double[10];
    private SensorManager sensorManager;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Chart time in seconds; it grows by 0.1 on every tick even while paused, so a pause leaves a
     * gap on the time axis.
     */
    private double elapsedSeconds;
    File storageDir = Environment.getExternalStorageDirectory();
    String separator = ",";
    private final StringBuilder logBuffer = new StringBuilder();
    /**
     * Opened by the start tap and closed by the stop tap or in onDestroy; usable only while
     * recordingState is 1.
     */
    private BufferedWriter logWriter;
    /**
     * Rows added since the last flush; the count goes back to 0 when it reaches 100.
     */
    private int sampleCount = 0;
    /**
     * Wall-clock milliseconds at the start tap; rows store the seconds since then unless local
     * time is chosen.
     */
    private double recordStartTime;
    boolean useLocalTime;
    /** 0 is idle, 1 is recording. */
    int recordingState = 0;
    /** 1 means paused. */
    public int pauseToggle = 0;
    /**
     * Formats both the readouts and the CSV fields, so the file holds the same two-decimal values
     * as the screen, with the default locale's decimal mark.
     */
    private final DecimalFormat valueFormat = new DecimalFormat("0.00");

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds = elapsedSeconds + 0.1;
            // While paused, neither chart gets points or scrolls, though the readouts still update
            // from onSensorChanged.
            if (pauseToggle != 1) {
                for (int i = 0; i < 3; i++) {
                    accelSeries[i].add(elapsedSeconds, values[i]);
                    gyroSeries[i].add(elapsedSeconds, values[6 + i]);
                }
                // Keeps a 21-second window that ends at the newest point, e.g. at 30.0 s the axis
                // spans 9.0 to 30.0; older points stay in the series and can be panned to.
                accelRenderer.setXAxisMin(elapsedSeconds - 21);
                accelRenderer.setXAxisMax(elapsedSeconds);
                gyroRenderer.setXAxisMin(elapsedSeconds - 21);
                gyroRenderer.setXAxisMax(elapsedSeconds);
                accelChartView.repaint();
                gyroChartView.repaint();
            }
            // The tick reposts itself, so the single post from onResume keeps it running until
            // removeCallbacks in onPause or the restart button.
            ticker.postDelayed(this, 100);
        }
    };

    /**
     * Sets up one chart with titles from resources, a dark background and a grid. It adds the x, y
     * and z series and their renderers in the same order, so index i pairs COLORS[i] with
     * series[i].
     */
    private void setupChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, XYSeries[] series,
                            int title, int yTitle) {
        renderer.setChartTitle(getString(title));
        renderer.setXTitle(getString(R.string.time));
        renderer.setYTitle(getString(yTitle));
        renderer.setPanEnabled(true, true);
        // The look of RollerCoasterFragment's charts
        renderer.setMargins(new int[]{20, 30, 15, 0});
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.rgb(33, 33, 33));
        renderer.setMarginsColor(Color.rgb(33, 33, 33));
        renderer.setAxesColor(Color.WHITE);
        renderer.setShowGrid(true);
        renderer.setYLabelsAlign(Paint.Align.LEFT);
        String[] names = {"x", "y", "z"};
        for (int i = 0; i < 3; i++) {
            XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
            seriesRenderer.setColor(COLORS[i]);
            seriesRenderer.setLineWidth(2);
            renderer.addSeriesRenderer(seriesRenderer);
            series[i] = new XYSeries(names[i]);
            dataset.addSeries(series[i]);
        }
    }

    private void replaceWith(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Shows an explanation dialog and asks for write access only when it is not yet granted. It
     * does not wait for the answer, so the caller checks the permission again itself.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request code 1; the answer goes to the activity, not to this fragment.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_roller_coaster, container, false);
        // Ten view ids in the order of values: g-force x, y, z, then linear acceleration x, y, z,
        // then gyroscope x, y, z, then pressure.
        int[] ids = {R.id.x_values, R.id.y_values, R.id.z_values, R.id.axvalues, R.id.ayvalues, R.id.azvalues,
                R.id.gx_values, R.id.gy_values, R.id.gz_values, R.id.bx_values};
        for (int i = 0; i < ids.length; i++) {
            readouts[i] = root.findViewById(ids[i]);
        }
        // The CSV separator must differ from the locale's decimal mark, as in RollerCoasterFragment.
        char decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        // With a comma decimal mark a value prints as 1,23, so fields are split by ';'. Any other
        // mark keeps ','.
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // An "orientation" value of 1 locks landscape; any other value, or none, locks portrait.
        if (prefs.getInt("orientation", 0) == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setupChart(accelDataset, accelRenderer, accelSeries, R.string.g_force_vs_time, R.string.g_force);
        setupChart(gyroDataset, gyroRenderer, gyroSeries, R.string.angular_vs_time, R.string.angular_rad);

        final FloatingActionButton fab = root.findViewById(R.id.fab);
        final ImageButton imageButton = root.findViewById(R.id.imageButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On Android 6 and later, a missing permission shows the request dialog first;
                // this tap then stops at the check below, so recording starts on a later tap once
                // access is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Rows always go to this fixed name first; the name dialog renames the file after
                // the stop tap.
                final File logFile = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (recordingState == 0) {
                    // Creates only the last directory level; if that fails, the FileWriter below
                    // throws and the start is abandoned.
                    logFile.getParentFile().mkdir();
                    // Read once per recording, so changing the preference mid-recording does not
                    // change the time column.
                    useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
                    recordingState = 1;
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartTime = System.currentTimeMillis();
                    try {
                        logWriter = new BufferedWriter(new FileWriter(logFile));
                        // The header has eleven fields: time, then the ten names in the order of
                        // values.
                        logWriter.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz"
                                + separator + "ax" + separator + "ay" + separator + "az"
                                + separator + "wx" + separator + "wy" + separator + "wz" + separator + "P" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Resets the state, so the next tap tries to start again rather than
                        // stopping a file that never opened.
                        recordingState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                    return;
                }
                // Reached on the second tap, with recordingState 1: flush the buffered rows, close
                // the file, reset, and ask for a file name.
                Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                try {
                    logWriter.append(logBuffer);
                    logWriter.close();
                } catch (IOException e) {
                    Log.e("One", "Could not write file " + e.getMessage());
                    // When the append fails, closing is still tried so that the file handle is
                    // released.
                    try {
                        logWriter.close();
                    } catch (IOException closeError) {
                        Log.e("One", "Could not close file " + closeError.getMessage());
                    }
                }
                // Clears the buffer, counter, state and pause flag, so the next recording starts
                // with no old rows and the charts move again.
                logBuffer.setLength(0);
                sampleCount = 0;
                recordingState = 0;
                pauseToggle = 0;
                imageButton.setImageResource(R.drawable.pause);
                fab.setImageResource(R.drawable.ic_action_add);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getString(R.string.file_name));
                final EditText input = new EditText(getActivity().getApplicationContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alertDialog.setView(input);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String fileName = input.getText().toString();
                        // Keeps the chosen name under "fileName" in the default preferences.
                        prefs.edit().putString("fileName", fileName).commit();
                        File file = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                        // If renaming fails, the unrenamed log is shared and the message names
                        // accelerometer_log instead.
                        if (!logFile.renameTo(file)) {
                            System.out.println("File was not successfully renamed");
                            file = logFile;
                            fileName = "accelerometer_log";
                        }
                        // The authority must match a FileProvider declared for the app; the
                        // read-grant flag lets the chosen app open the file through this content
                        // URI.
                        Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", file);
                        Intent shareFile = new Intent(Intent.ACTION_SEND);
                        shareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareFile.setType("text/plain");
                        shareFile.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                        shareFile.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(shareFile, getString(R.string.share_file_using)));
                        View.OnClickListener oclBtnOk = new View.OnClickListener() { @Override public void onClick(View v) {} };
                        // The indefinite snackbar stays until its action is tapped; the empty
                        // listener only dismisses it.
                        Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), oclBtnOk).show();
                    }
                });
                alertDialog.show();
            }
        });
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between 0 and 1, whether or not recording is on; pausing stops the chart
                // updates and the CSV rows but not the readouts.
                pauseToggle = 1 - pauseToggle;
                imageButton.setImageResource(pauseToggle == 1 ? R.drawable.play : R.drawable.pause);
                if (recordingState == 1) {
                    Snackbar.make(getView(), pauseToggle == 1 ? R.string.recording_paused : R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                }
            }
        });
        root.findViewById(R.id.restart_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the ticker and the sensors before swapping to RollerCoasterFragment, so
                // updates stop at once instead of waiting for onPause.
                ticker.removeCallbacks(tick);
                sensorManager.unregisterListener(fragment_accelgyro.this);
                replaceWith(new RollerCoasterFragment());
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Each flag selects another mode; the first one that is true wins, and this fragment is
        // replaced before anything is registered.
        if (prefs.getBoolean("accelbaro", false)) {
            replaceWith(new RollerCoasterFragment());
            return;
        }
        if (prefs.getBoolean("accellinear", false)) {
            replaceWith(new RollerCoasterLinearFragment());
            return;
        }
        if (prefs.getBoolean("linearbaro", false)) {
            replaceWith(new RollerCoasterFragmentLinearBaro());
            return;
        }
        if (prefs.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Drops any registration that onPause kept during recording before registering again.
        sensorManager.unregisterListener(this);
        // Pressure and linear acceleration feed only the readouts and CSV columns; only the
        // accelerometer and the gyroscope feed the charts.
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE, Sensor.TYPE_LINEAR_ACCELERATION};
        for (int type : types) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_UI);
        }
        // The charts are built and attached only on the first resume; later resumes reuse them,
        // and the series keep their points.
        if (accelChartView == null) {
            accelChartView = ChartFactory.getLineChartView(getActivity(), accelDataset, accelRenderer);
            gyroChartView = ChartFactory.getLineChartView(getActivity(), gyroDataset, gyroRenderer);
            ((LinearLayout) getView().findViewById(R.id.chart)).addView(accelChartView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((LinearLayout) getView().findViewById(R.id.barometerGraph)).addView(gyroChartView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Removing before posting leaves exactly one pending tick.
        ticker.removeCallbacks(tick);
        ticker.postDelayed(tick, 100);
    }

    /** The charts stop; while recording, the listener stays registered so rows keep coming. */
    @Override
    public void onPause() {
        ticker.removeCallbacks(tick);
        if (recordingState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Flushes and closes a recording that is still open when the fragment is destroyed without
        // a stop tap; the file keeps its default name and is not shared.
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                logWriter.append(logBuffer);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logBuffer.setLength(0);
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each sensor writes only its own slots of values, and the others keep their last reading,
        // so every row holds the latest reading of all four sensors.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // m/s² to g-force, as RollerCoasterFragment
                for (int i = 0; i < 3; i++) {
                    // Example: 9.8 m/s² becomes 1.00 g.
                    values[i] = event.values[i] / 9.8;
                }
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                for (int i = 0; i < 3; i++) {
                    values[3 + i] = event.values[i];
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
                for (int i = 0; i < 3; i++) {
                    values[6 + i] = event.values[i];
                }
                break;
            case Sensor.TYPE_PRESSURE:
                // Pressure uses only values[0], in hPa.
                values[9] = event.values[0];
                break;
        }
        String[] texts = new String[10];
        String[] axes = {"x: ", "y: ", "z: "};
        for (int i = 0; i < 10; i++) {
            texts[i] = valueFormat.format(values[i]);
            // Indexes 0 to 8 cycle the x, y and z labels through i % 3; the pressure readout at
            // index 9 also gets "x: ".
            readouts[i].setText(axes[i == 9 ? 0 : i % 3] + texts[i] + " ");
        }
        // One row is added per event from any of the four sensors, so the row rate is the sum of
        // their rates.
        if (recordingState == 1 && pauseToggle == 0) {
            if (useLocalTime) {
                logBuffer.append(new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()));
            } else {
                // Seconds since the start as a double, e.g. 2500 ms gives 2.5.
                logBuffer.append((System.currentTimeMillis() - recordStartTime) / 1000);
            }
            for (String text : texts) {
                logBuffer.append(separator).append(text);
            }
            logBuffer.append("\n");
            sampleCount++;
            // Rows go to the file in batches of 100; the stop tap writes the rest.
            if (sampleCount == 100) {
                try {
                    logWriter.append(logBuffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                sampleCount = 0;
                logBuffer.setLength(0);
            }
        }
    }
}
