/*
 * Displays offset-corrected linear acceleration, plots its z component against time, and records
 * all three components plus the magnitude to a CSV file. onSensorChanged corrects each reading and
 * updates the labels. While recording and not paused, it also queues one row in buffer and writes
 * the rows to logWriter in batches of 100. The Update task ticks every 100 ms, advancing
 * elapsedSeconds and sliding the chart window; its progress callback adds the latest z value to
 * zSeries and redraws. The floating button steps recordingState, the pause button steps
 * pauseState, and onResume builds the chart inside the view that onCreateView inflated.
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
 * Receives linear-acceleration events itself as the SensorEventListener. onResume registers it at
 * the fastest rate. onPause unregisters it unless recording, and onDestroy and the restart button
 * always unregister it.
 */
public class ZLinearFragment extends Fragment implements SensorEventListener {

    /**
     * Chart time in seconds, raised by 0.1 on every background tick. The tick loop keeps running
     * while paused, so pausedDuration is subtracted before a point is plotted.
     */
    double elapsedSeconds;
    /**
     * Only compared with zero as a condition for recording a row; this class never assigns it.
     */
    double gateValue;

    TextView totalGValueView;
    TextView totalGForceView;

    /**
     * Read by loadPreferences; when true, onResume swaps in the FFT fragment.
     */
    boolean fftLinear = false;
    /**
     * The running tick loop. onResume replaces it each time because an AsyncTask can execute only
     * once.
     */
    protected Update updateTask;

    /**
     * Magnitude formatted to two decimals; shown on screen and used as the last column of each CSV
     * row.
     */
    private String totalForceText;
    /**
     * Opened when recording starts, appended in batches of 100 rows, and flushed and closed on
     * stop or in onDestroy.
     */
    private BufferedWriter logWriter;
    /**
     * Wall-clock milliseconds at the start of recording; the time column counts from here and
     * keeps counting through pauses.
     */
    double recordStartTime = 0f;
    double lastSampleTime = 0f;

    TextView xValuesView;
    TextView yValuesView;
    TextView zValuesView;

    private SensorManager sensorManager;

    XYSeriesRenderer accelRenderer = new XYSeriesRenderer();

    double magnitude = 0;
    String timeText;

    /**
     * When true, plotted z values are the mean of the last four readings instead of the raw
     * reading.
     */
    boolean movingAverage;
    SimpleDateFormat disp = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * CSV field separator. loadPreferences sets it to ";" when the locale writes decimals with a
     * comma, so numbers and fields do not clash.
     */
    String separator = ",";

    /**
     * Decimal separator of the default locale, captured in onCreateView.
     */
    char decimalSeparator;
    /**
     * The only series added to dataset; onProgressUpdate appends to it.
     */
    private XYSeries zSeries;
    /**
     * Created once, in the first onResume after the view exists, and then reused.
     */
    private GraphicalView chartView;
    /**
     * Formats seconds since the start of recording with three decimals, for example 1234 ms gives
     * 1.234.
     */
    DecimalFormat df = new DecimalFormat("0.000");
    /**
     * When true, rows carry a wall-clock time of day instead of seconds since start.
     */
    boolean useLocalFormat;

    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Rows queued in buffer since the last batch write; it only grows while recording.
     */
    private int sampleCount = 0;
    /**
     * Timestamp name generated at start; replaced by the name typed in the save dialog.
     */
    private String fileName = "";

    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();

    /**
     * Uptime at which the current pause began; folded into pausedDuration on resume or on stop.
     */
    long pauseStartTime = 0;
    long pauseEndTime = 0;
    /**
     * Holds the total length of all pauses. Each resume adds the latest pause to it.
     */
    long pausedDuration = 0;

    InputMethodManager inputMethodManager;
    /**
     * Latest x reading minus offsetX. It is written by the sensor callback and read by the chart
     * task through correctedZ.
     */
    private float correctedX = 0;
    private float correctedY = 0;
    private float correctedZ = 0;
    /**
     * Calibration offsets loaded in onResume from the preferences; onSensorChanged subtracts them
     * from each reading.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Pending CSV text, five strings per row: time, ax, ay, az and magnitude, the last one ending
     * in a newline.
     */
    ArrayList<String> buffer = new ArrayList<>();

    /**
     * 0 while running, 1 while paused; the pause button briefly sets it to 2 before resetting it
     * to 0.
     */
    public int pauseState = 0;

    /**
     * Read from preferences; 1 requests landscape, any other value portrait.
     */
    int orientation = 0;
    /**
     * 0 idle, 1 recording. Each granted tap of the floating button adds one, and 2 means stop,
     * after which it returns to 0.
     */
    int recordingState = 0;


    /**
     * Inflates the layout, wires the navigation, record, pause and restart buttons, and sizes the
     * chart for the screen density. The chart view itself is only built later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);

        BottomNavigationView navigation = view.findViewById(R.id.bottom_navigation);
        // The graph item keeps this fragment; the other items replace the content frame. Returning
        // false leaves the tapped item unselected.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;
                switch (item.getItemId()) {
                    case R.id.graph:
                        break;
                    case R.id.multichart:
                        fragment = new LinearAccelerometerMultipleGXYZ();
                        break;
                    case R.id.vector:
                        fragment = new VectorLinearFragment();
                        break;
                }
                if (fragment!= null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
                return false;
            }
        });

        xValuesView = view.findViewById(R.id.x_values);
        yValuesView = view.findViewById(R.id.y_values);
        zValuesView = view.findViewById(R.id.z_values);

        //Obtain Sensors information
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        //Setup shared preferences read
        Context mContext = getActivity().getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Read again in loadPreferences and onResume, so changes made in the settings apply on
        // return.
        useLocalFormat = sharedPref.getBoolean("checkboxPrefLocal", false);

        //Obtain decimal separator, useful for when saving file
        Locale.getDefault();
        // A no-argument DecimalFormatSymbols uses the default locale. This is the same locale that
        // formats the values written to the CSV file.
        DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols();
        decimalSeparator = unusualSymbols.getDecimalSeparator();

        totalGValueView = view.findViewById(R.id.valueg);
        totalGValueView.setTextColor(Color.WHITE);
        totalGForceView = view.findViewById(R.id.total_g_force);
        totalGForceView.setText(getString(R.string.total_acceleration));

        // Each axis defaults to shown, so with no saved choice the three-axis fragment takes over
        // the content frame.
        boolean xChecked = sharedPref.getBoolean("axisLX", true);
        boolean yChecked = sharedPref.getBoolean("axisLY", true);
        boolean zChecked = sharedPref.getBoolean("axisLZ", true);

        // Only one of the six checks can match. When only z is selected, or none, no check matches
        // and this fragment stays in place.
        if (xChecked && yChecked && zChecked) {
            LinearAccelerationFragment linear = new LinearAccelerationFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }
        if (xChecked && yChecked && zChecked == false) {
            XYLinearFragment linear = new XYLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }
        if (xChecked && yChecked == false && zChecked) {
            XZLinearFragment linear = new XZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }
        if (xChecked == false && yChecked && zChecked) {
            YZLinearFragment linear = new YZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }
        if (xChecked && yChecked == false && zChecked == false) {
            XLinearFragment linear = new XLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }
        if (xChecked == false && yChecked && zChecked == false) {
            YLinearFragment linear = new YLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }

        chartRenderer.W(true);

        final FloatingActionButton fab = view.findViewById(R.id.fab);

        final ImageButton imageButton = view.findViewById(R.id.imageButton);

        final  ImageButton restartButton = view.findViewById(R.id.restart_button);


        long uptime = SystemClock.uptimeMillis();

        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The saved value overrides the field's default of 0 only when the key exists.
        orientation = shared.getInt("orientation", orientation);

        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Queues a re-layout of the button to run after the current layout pass.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission dialog is asynchronous, so the check below still sees the old
                // state. Recording starts on a later tap, once the permission has been granted.
                if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }

                if (getContext().checkCallingOrSelfPermission
                        (Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {

                    String myDirectory = "PhysicsToolboxSuitePro";
                    File dir = new File(Environment.getExternalStorageDirectory()+ "/" +myDirectory + "/");

                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    // Only a granted tap advances the state, so without the permission taps do
                    // nothing beyond reloading preferences.
                    recordingState++;
                }

                // Refreshes separator before the header line is written with it.
                loadPreferences();
                // Recording always writes to this fixed name, and stopping renames it.
                final File exportFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");

                if (recordingState == 1) {
                    Calendar c = Calendar.getInstance();
                    // The pattern has one space between date and time, and the whitespace removal
                    // below joins them into a single token for the file name.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = df.format(c.getTime());
                    fileName = fileName.replaceAll("\\s+","");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartTime = System.currentTimeMillis();
                    try {
                        // FileWriter without an append flag truncates any earlier log of the same
                        // name.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        logWriter.write("time" + separator + "ax" + separator + "ay" + separator + "az" + separator + "aT" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Resetting to 0 lets the next tap try to start again; returning early
                        // keeps the add icon.
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Stop: writes the rows still queued since the last batch, closes the file, and
                // then asks for a name under which to rename and share it.
                if (recordingState == 2) {
                    try {
                        String myString = "";
                        for (String string : buffer) {
                            myString += string;
                        }
                        logWriter.append(myString);
                        logWriter.flush();
                        logWriter.close();
                        buffer.clear();
                        recordingState = 0;

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());

                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    // The field is still empty here, so the dialog opens with the generated
                    // timestamp name, with the cursor at its end.
                    String nameInput = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(nameInput);

                    alert.setView(input);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen name is stored under "fileName" in the shared preferences
                            // and becomes the CSV name, with ".csv" added.
                            fileName = input.getText().toString();
                            SharedPreferences.Editor editor = shared.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File newFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // Renames the fixed-name log to the chosen name. If the rename fails,
                            // the file is shared under its fixed name.
                            boolean success = exportFile.renameTo(newFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newFile = exportFile;
                                fileName = "accelerometer_log";
                            }
                            // The file is shared through a FileProvider content URI, with read
                            // permission granted to whichever app receives the intent.
                            Uri uri = FileProvider.getUriForFile(getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider", newFile);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {

                                public void onClick(View v) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved) + " " + "/PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                    .show();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(),0);
                        }
                    });

                    alert.show();

                    input.requestFocus();
                    // Forces the soft keyboard up so the name can be typed at once; the OK handler
                    // hides it again.
                    inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

                    fab.setImageResource(R.drawable.ic_action_add);
                    // Set again here because the IOException path above does not reset it.
                    recordingState = 0;
                    buffer.clear();
                    // Stopping while paused closes the open pause into pausedDuration, so the next
                    // session does not start paused.
                    if (pauseState == 1) {
                        pausedDuration += SystemClock.uptimeMillis() - pauseStartTime;
                    }
                    pauseState = 0;
                    imageButton.setImageResource(R.drawable.pause);
                }

            }
        });

        // Each tap advances pauseState: 0 to 1 pauses, and 1 to 2 resumes and returns it to 0.
        // Pausing stops both plotting and recording of rows.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseState = pauseState + 1;
                if (pauseState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    //Time at which the pause button was clicked if recording
                    pauseStartTime = SystemClock.uptimeMillis();
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    imageButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    //Time at which the resume button was clicked, for paused data while recording
                    pauseEndTime = SystemClock.uptimeMillis();
                    //Subtract to get the duration
                    pausedDuration += pauseEndTime - pauseStartTime;
                    //Reset variables to 0
                    pauseStartTime = 0;
                    pauseEndTime = 0;
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToAccelerationFragment();
            }
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int density = metrics.densityDpi;

        // Chooses chart sizes by density bucket; densities without an exact constant fall to the
        // default branch.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                // Do stuff for ldpi screens
                chartRenderer.a0(new int[] {20, 30, 15, 0});
                chartRenderer.j1(14.0f);
                chartRenderer.U(14.0f);
                chartRenderer.Y(14.0f);
                chartRenderer.Z(14.0f);

                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[] {20, 30, 15, 0});
                chartRenderer.j1(14.0f);
                chartRenderer.U(14.0f);
                chartRenderer.Y(14.0f);
                chartRenderer.Z(14.0f);

                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);

                break;
            case DisplayMetrics.DENSITY_TV:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);

                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);

                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 45, 50, 0});
                chartRenderer.j1(33);
                chartRenderer.U(33);
                chartRenderer.Y(33);
                chartRenderer.Z(33);

                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 55, 75, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);

                break;
            default:
                // Do stuff for other screen densities
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);

                // Densities strictly between 480 and 640 dpi, such as 560, replace the default
                // sizes with the larger set.
                if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);
                }
                break;
        }

        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.accel_vs_time));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33,33,33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.acceleration));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33,33,33));
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        XYSeries linearSeries = new XYSeries(getString(R.string.linear_acceleration) + (dataset.e() + 1));

        accelRenderer.f(Color.rgb(79,195,247));
        chartRenderer.a(accelRenderer);

        // A fresh series on each view creation. The dataset is a field, though, so views created
        // again in the same instance add further series to it.
        zSeries = new XYSeries("z");

        dataset.b(zSeries);

        XYSeriesRenderer renderer = new XYSeriesRenderer();

        return view;

    }

    /**
     * Runs on every sensor event. It corrects the reading, shows it, and queues a CSV row when the
     * recording conditions hold. It also writes a batch once 100 rows are queued.
     */
    public void onSensorChanged(SensorEvent event) {

        DecimalFormat mDecimalFormat = new DecimalFormat("0.00");
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        correctedX = event.values[0];
        correctedY = event.values[1];
        correctedZ = event.values[2];

        // Both branches give reading minus offset. For example, an offset of 0.3 turns 1.0 into
        // 0.7, and an offset of -0.2 turns 9.6 into 9.8.
        if (offsetX > 0.0) {
            correctedX = correctedX - offsetX;
        } else {
            correctedX = correctedX + Math.abs(offsetX);

        }

        if (offsetY > 0.0) {
            correctedY = correctedY - offsetY;
        } else {
            correctedY = correctedY + Math.abs(offsetY);

        }

        if (offsetZ > 0.0) {
            correctedZ = correctedZ - offsetZ;
        } else {
            correctedZ = correctedZ + Math.abs(offsetZ);

        }

        // Euclidean norm of the corrected vector, for example components 3, 4 and 0 give 5.00.
        magnitude = Math.sqrt(correctedX * correctedX + correctedY * correctedY + correctedZ * correctedZ);
        totalForceText = mDecimalFormat.format(magnitude);

        totalGValueView.setText(" = " + totalForceText);

        // Formatted with the default locale, so the decimal mark may be a comma, which is why
        // separator changes to ";".
        final String axText = mDecimalFormat.format(correctedX);
        final String ayText = mDecimalFormat.format(correctedY);
        final String azText = mDecimalFormat.format(correctedZ);

        // Row with seconds since recordStartTime. Paused time is not subtracted here, so a pause
        // appears as a jump in the time column.
        if (recordingState == 1 && pauseState == 0 && gateValue >= 0 && useLocalFormat == false) {

            long currentTime = System.currentTimeMillis();

            long elapsedTime = currentTime - (long) recordStartTime;

            lastSampleTime = (double) elapsedTime / 1000;

            timeText = df.format(lastSampleTime);

            buffer.add(timeText + separator);
            buffer.add(axText + separator);
            buffer.add(ayText + separator);
            buffer.add(azText + separator);
            buffer.add(totalForceText + "\n");
            sampleCount++;

        }

        // Same row, but stamped with the wall-clock time of day down to milliseconds.
        if (recordingState == 1 && pauseState == 0 && gateValue >= 0 && useLocalFormat == true) {

            String time = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());

            buffer.add(time + separator);
            buffer.add(axText + separator);
            buffer.add(ayText + separator);
            buffer.add(azText + separator);
            buffer.add(totalForceText + "\n");
            sampleCount++;
        }

        // Every 100 rows, the buffer is joined and appended to logWriter, so at most 99 rows wait
        // in memory. On an IOException the rows are still cleared.
        if (sampleCount == 100) {

            String myStringSample = "";

            for (String row : buffer) {
                myStringSample += row;
            }
            try {
                logWriter.append(myStringSample);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            buffer.clear();
        }

        xValuesView.setText("x: " + axText + " ");
        yValuesView.setText("y: " + ayText + " ");
        zValuesView.setText("z: " + azText + "       ");

    }

    float[] previousValues = new float[4];
    XYSeriesRenderer renderer = new XYSeriesRenderer();
    /**
     * Ring of the last four corrected z values for the moving average, with historyIndex as the
     * next slot to overwrite.
     */
    float[] zHistory = new float[4];
    int historyIndex = 0;

    /**
     * Background timer. doInBackground sleeps and advances the clock, and each publishProgress
     * makes onProgressUpdate plot and redraw on the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Adds one point per tick unless paused, at x equal to elapsedSeconds minus whole paused
         * seconds. The value is correctedZ or its four-reading mean.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (pauseState != 1) {
                if (movingAverage) {
                    zHistory[historyIndex] = correctedZ;
                    historyIndex++;
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }

                    // Waits until the last slot holds a nonzero value, normally once four readings
                    // have been stored. Example: 1, 2, 3 and 4 give 2.5.
                    if (zHistory[3] != 0) {
                        zSeries.add(elapsedSeconds - pausedDuration/1000, (zHistory[0] + zHistory[1] + zHistory[2] + zHistory[3]) / 4);
                    }
                } else {
                    zSeries.add(elapsedSeconds - pausedDuration/1000, correctedZ);
                }
            }


            final double maxXValue = dataset.d(0).l();
            // Fixes a 21-wide range ending at maxXValue only while its start is below 3, that is
            // while maxXValue is under 24. For example, 10 gives -11 to 10.
            final double minXValue = maxXValue - 21;

            if (minXValue < 3){
                chartRenderer.q1(minXValue);
                chartRenderer.o1(maxXValue);
            }
            if (chartView != null && pauseState != 1) {
                //Re-draw after each update
                chartView.c();
            }

        }
        /**
         * Loop AsyncTask here to specific time interval
         */
        @Override
        protected String doInBackground(Context... contexts) {
            // Loops until cancelled. cancel(true) interrupts the sleep, the catch prints the
            // exception and the loop goes on, so the isCancelled check ends it after the next
            // sleep.
            int count = 0;
            while (true) {
                try {

                    Thread.sleep(100);
                    double xAxisMin = chartRenderer.s0();
                    double xAxisMax = chartRenderer.u0();

                    elapsedSeconds += 0.1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }


                    // Adjusts the window only when either bound read from the renderer is not
                    // ±Double.MAX_VALUE.
                    if ((xAxisMin != Double.MAX_VALUE && xAxisMin != -Double.MAX_VALUE)
                            || (xAxisMax != Double.MAX_VALUE && xAxisMax != -Double.MAX_VALUE)) {
                        chartRenderer.G0();
                        final double maxXValue = dataset.d(0).l();

                        // Keeps the current window width and slides it to end at the newest x. For
                        // example, maxXValue 30 with xAxisMin 5 and xAxisMax 26 gives 9 to 30.
                        final double minXValue = maxXValue - Math.abs((xAxisMax-xAxisMin));

                        // While paused the window is left where it is; otherwise it keeps its
                        // width and moves with the newest point.
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxXValue);
                            chartRenderer.q1(minXValue);
                        }
                    }
                    publishProgress(count);
                    count++;
                }
                catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Rereads the settings into fields, and picks the CSV separator from the locale's decimal
     * mark. Any mark other than ',' or '.' keeps the previous separator.
     */
    private void loadPreferences() {
        Context mContext = getActivity();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        if (decimalSeparator == ',') {
            separator = ";";
        }

        if (decimalSeparator == '.') {
            separator = ",";
        }

        useLocalFormat = sharedPref.getBoolean("checkboxPrefLocal", false);
        boolean fastest = sharedPref.getBoolean("fastest", false);
        boolean game = sharedPref.getBoolean("game", false);
        boolean ui = sharedPref.getBoolean("ui", false);
        boolean normal = sharedPref.getBoolean("normal", false);
        movingAverage = sharedPref.getBoolean("movingaverage", false);
        fftLinear = sharedPref.getBoolean("fftlinear", false);

    }

    /**
     * Stops the timer and sensor updates before handing the content frame to the three-axis
     * fragment.
     */
    private void switchToAccelerationFragment() {
        updateTask.cancel(true);

        sensorManager.unregisterListener(this);

        LinearAccelerationFragment linear = new LinearAccelerationFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, linear);
        transaction.commit();
    }

    /**
     * Restarts the timer and reloads settings and offsets, which may replace this fragment. It
     * builds the chart on the first resume and then registers the sensor listener.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Unregistering first keeps the registration at the end from adding a second one. onPause
        // leaves the listener registered while recording.
        sensorManager.unregisterListener(ZLinearFragment.this);

        loadPreferences();

        // An AsyncTask cannot be executed twice, so a new Update is created either way; one that
        // has not finished is cancelled first.
        if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
            updateTask = new Update();
        } else if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
            updateTask = new Update();
        }

        updateTask.execute(getActivity().getApplicationContext());

        Context mContext = getActivity().getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        useLocalFormat = sharedPref.getBoolean("checkboxPrefLocal", false);

        boolean axisX = sharedPref.getBoolean("axisLX", true);
        boolean axisY = sharedPref.getBoolean("axisLY", true);
        boolean axisZ = sharedPref.getBoolean("axisLZ", true);

        boolean smallLine = sharedPref.getBoolean("linesmall", false);
        boolean mediumLine = sharedPref.getBoolean("linemedium", false);
        boolean largeLine = sharedPref.getBoolean("linelarge", false);
        boolean screenOn = sharedPref.getBoolean("screen_on", false);

        offsetX = sharedPref.getFloat("offsetxl", offsetX);
        offsetY = sharedPref.getFloat("offsetyl", offsetY);
        offsetZ = sharedPref.getFloat("offsetzl", offsetZ);

        boolean multiLinear = sharedPref.getBoolean("multi_linear_pref", false);

        boolean vectorData = sharedPref.getBoolean("vector_data_display_linear", false);

        if (fftLinear) {
            FftLinearFragment linear = new FftLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();

        }

        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Width 3 unless a size flag is set. Later checks win, so small and large both set give 5.
        accelRenderer.u(3f);

        if (smallLine) {
            accelRenderer.u(1f);
        }

        if (mediumLine) {
            accelRenderer.u(3f);
        }

        if (largeLine) {
            accelRenderer.u(5f);
        }

        if (axisX && axisY && axisZ) {
            LinearAccelerationFragment linear = new LinearAccelerationFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }
        if (axisX && axisY && axisZ == false) {
            XYLinearFragment linear = new XYLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }
        if (axisX && axisY == false && axisZ) {
            XZLinearFragment linear = new XZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }
        if (axisX == false && axisY && axisZ) {
            YZLinearFragment linear = new YZLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }
        if (axisX && axisY == false && axisZ == false) {
            XLinearFragment linear = new XLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }

        if (axisX == false && axisY && axisZ == false) {
            YLinearFragment linear = new YLinearFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, linear);
            transaction.commit();
        }


        // getView is non-null here because onResume runs after onCreateView has returned the view.
        if (chartView == null) {

            LinearLayout layout = getView().findViewById(R.id.chart);

            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);

            chartRenderer.V(true);


            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // The long press is consumed only when it lands on a chart point.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });

            ZoomListener myZoomListener = new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                public void zoomReset() {
                }
            };

            chartView.addZoomListener(myZoomListener, true, true);

            PanListener myPanListener = new PanListener() {
                public void panApplied() {
                }
            };

            chartView.a(myPanListener);

            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The fastest rate, so rows are queued as often as the device delivers events.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);


    }

    @Override
    public void onDetach() {
        super.onDetach();

        updateTask.cancel(true);

    }

    /**
     * Stops the timer and the sensor. If recording is still on, writes the rows queued since the
     * last batch and closes the file, so they are not lost.
     */
    @Override
    public void onDestroy() {
        updateTask.cancel(true);

        sensorManager.unregisterListener(this);
        if (recordingState == 1) {
            try {
                String myString = "";
                for (String string : buffer) {
                    myString += string;
                }
                logWriter.append(myString);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            buffer.clear();
            recordingState = 0;
        }
        super.onDestroy();

    }

    /**
     * Keeps the listener registered while recording, so rows keep being queued when the fragment
     * is not visible; the chart timer stops either way.
     */
    @Override
    public void onPause() {
        super.onPause();

        updateTask.cancel(true);


        if (recordingState == 1) {

        } else {
            sensorManager.unregisterListener(ZLinearFragment.this);
        }
    }

    /**
     * Shows an explanation dialog only when the write permission is missing. Its OK button
     * requests the permission with request code 1.
     */
    public void requestStoragePermission() {

        if (getContext().checkCallingOrSelfPermission
                (Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            dialog.setTitle(getString(R.string.permission_required));
            dialog.setMessage(R.string.write_file_permission);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);

                }
            });
            dialog.show();
        }
    }

}
