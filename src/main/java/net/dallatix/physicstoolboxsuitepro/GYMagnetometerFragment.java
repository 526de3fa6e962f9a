/*
 * Reads the magnetic field sensor, subtracts per-axis offsets stored in preferences, shows Bx, By,
 * Bz and the field magnitude as text, and plots By and the magnitude on a scrolling chart.
 * onCreateView wires the record, pause and restart buttons and styles the chart. onResume reloads
 * preferences, starts the Update background task, builds the chart view once and registers the
 * sensor listener. onSensorChanged fills shared fields (offset-corrected axes, magnitude,
 * logBuffer), which Update reads every 100 ms to add chart points. recordingState and pauseState,
 * advanced by the record and pause buttons, decide whether samples are written to CSV and whether
 * the chart moves; the axis preferences can also swap this fragment for another chart fragment.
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
import org.achartengine.tools.ZoomEvent;

/**
 * Registers itself as the sensor listener, so onSensorChanged is called on this instance until
 * unregisterListener is called in onPause, onDestroy or restartFragment.
 */
public class GYMagnetometerFragment extends Fragment implements SensorEventListener {
    /**
     * Kept after the file-name dialog opens so the soft keyboard can be forced up for the input
     * field.
     */
    InputMethodManager inputMethodManager;
    private SensorManager sensorManager;
    /**
     * Created in onCreateView and released in every onPause; the alert thread in onSensorChanged
     * feeds it while it reports playing.
     */
    private AlertTone alarmPlayer;
    Sensor magnetometer;
    private String magnitudeText;
    /**
     * The four rate flags come from preferences; onResume registers the listener once for each
     * flag that is set, and uses the fastest rate when none is set.
     */
    private boolean fastestMode;
    private boolean normalMode;
    private boolean gameMode;
    private boolean uiMode;
    float reading;
    /**
     * Offset-corrected Y value written by onSensorChanged and read by Update.onProgressUpdate as
     * the By chart point.
     */
    private float calibratedY;
    /**
     * Only these two series are added to the dataset, in this order, so index 1 of the dataset is
     * always seriesTotal.
     */
    private org.achartengine.model.XYSeries seriesY, seriesTotal;
    protected Update updateTask;
    private GraphicalView chartView;
    /**
     * alertEnabled is true only when the alert preference string is non-empty; alertPlaying stops
     * a second feeder thread from being started while the tone is already on.
     */
    boolean alertEnabled = false;
    int alertFrequency = 440;
    boolean alertPlaying = false;
    float alertThreshold = 200f;
    /**
     * Per-axis offsets from preferences, subtracted from each raw reading; they default to 0 until
     * onResume loads them.
     */
    float offsetX, offsetY, offsetZ;
    /**
     * Only changes the axis title string in onResume; sample values are not scaled by it.
     */
    boolean gaussUnits;
    /**
     * elapsedSeconds is advanced by 0.1 on each Update loop pass and is the x coordinate of
     * plotted points.
     */
    double elapsedSeconds, startOffset;
    /**
     * recordStartTime holds wall-clock milliseconds at recording start; recordElapsed is the
     * seconds since then, written in the time column.
     */
    double recordStartTime = 0;
    double recordElapsed = 0;
    String timeText, alertValueText;
    XYSeriesRenderer primaryRenderer = new XYSeriesRenderer();
    private BufferedWriter logWriter;
    /**
     * When true the CSV time column holds clock time (HH:mm:ss:SSS) instead of seconds since
     * recording began.
     */
    boolean localTimeStamps;
    /**
     * Column separator for the CSV; loadPreferences changes it to ";" when the locale's decimal
     * mark is a comma, so numbers like 12,34 stay in one column.
     */
    String separator = ",";
    TextView xValuesView, yValuesView, zValuesView, magnitudeView;
    double magnitude = 0;
    /**
     * Three decimals for the time column; the two-decimal format below is used for the field
     * values. Both use the default locale, so their decimal mark may be a comma.
     */
    DecimalFormat preciseFormat = new DecimalFormat("0.000");
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * 0 is idle, 1 is recording; the record button raises it to 2 only for the duration of the
     * stop branch, which resets it to 0.
     */
    int recordingState;
    /**
     * Rows buffered since the last write to logWriter; onSensorChanged writes the buffer out when
     * this reaches 100.
     */
    private int bufferedCount = 0;
    private String fileName = "";
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    public XYSeriesRenderer secondaryRenderer = new XYSeriesRenderer();
    DecimalFormat format = new DecimalFormat("0.00");
    /**
     * Pause bookkeeping: the two uptime stamps bound the current pause, and totalPausedMillis is
     * the amount subtracted from elapsedSeconds when plotting, so the chart's time axis does not
     * jump forward after a pause.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    long pausedSeconds = 0;
    long totalPausedMillis = 0;
    /**
     * Decimal mark of the default locale, set in onCreateView and read by loadPreferences to pick
     * the separator.
     */
    char decimalSeparator;
    private float calibratedX;
    private float calibratedZ;
    /**
     * Each recorded sample adds five strings (time, Bx, By, Bz each followed by the separator,
     * then the magnitude with a newline), so five entries make one CSV row.
     */
    ArrayList<String> logBuffer = new ArrayList<>();

    /**
     * 0 while running and 1 while paused; the pause handler briefly raises it to 2 and resets it
     * to 0.
     */
    public int pauseState = 0;

    /**
     * 1 requests landscape; any other stored value requests portrait.
     */
    int orientation = 0;

    /**
     * Inflates the layout, may hand the screen to another chart fragment based on the axis
     * preferences, sets the requested orientation, attaches the button handlers and applies chart
     * styling. The chart view itself is built later in onResume, which needs getView() to be
     * available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_magnetometer, container, false);

        BottomNavigationView navigation = rootView.findViewById(R.id.bottom_navigation);
        // Choosing "graph" keeps this fragment; the other two items replace it in content_frame.
        // Returning false means the tapped item is not shown as selected.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;
                switch (item.getItemId()) {
                    case R.id.graph:
                        break;
                    case R.id.digital:
                        fragment = new DigitalMagnetometerFragment();
                        break;
                    case R.id.multichart:
                        fragment = new MagnetometerFragmentMultipleGXYZ();
                        break;
                }
                if (fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
                return false;
            }
        });

        // TONE PLAYER FOR ALERTS
        alarmPlayer = new AlertTone();
        // The alert tone is set to volume 100 before any alert can fire.
        alarmPlayer.setVolume(100);

        xValuesView = (TextView) rootView.findViewById(R.id.x_values);
        yValuesView = (TextView) rootView.findViewById(R.id.y_values);
        zValuesView = (TextView) rootView.findViewById(R.id.z_values);
        magnitudeView = (TextView) rootView.findViewById(R.id.valueg);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The axis flags default to true, so with no stored preferences all four are on and the
        // first branch below replaces this fragment.
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localTimeStamps = sharedPrefs.getBoolean("checkboxPrefLocal", false);
        boolean showMagTotal = sharedPrefs.getBoolean("axisMT", true);
        boolean showMagX = sharedPrefs.getBoolean("axisMX", true);
        boolean showMagY = sharedPrefs.getBoolean("axisMY", true);
        boolean showMagZ = sharedPrefs.getBoolean("axisMZ", true);
        // The fourteen conditions are mutually exclusive, so at most one replacement is committed.
        // Two combinations match none: total with By only (the view this fragment draws) and all
        // four off; in both cases this fragment stays.
        if (showMagTotal==true && showMagX==true && showMagY==true && showMagZ==true) {
            MagnetometerFragment fragment = new MagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==true && showMagY==true && showMagZ==false) {
            GXYMagnetometerFragment fragment = new GXYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==true && showMagY==false && showMagZ==true) {
            GXZMagnetometerFragment fragment = new GXZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==false && showMagY==true && showMagZ==true) {
            GYZMagnetometerFragment fragment = new GYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==true && showMagY==false && showMagZ==false) {
            GXMagnetometerFragment fragment = new GXMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==true && showMagY==false && showMagZ==false) {
            XMagnetometerFragment fragment = new XMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==false && showMagY==true && showMagZ==false) {
            YMagnetometerFragment fragment = new YMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==false && showMagY==false && showMagZ==true) {
            ZMagnetometerFragment fragment = new ZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==true && showMagY==true && showMagZ==true) {
            XYZMagnetometerFragment fragment = new XYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==true && showMagY==true && showMagZ==false) {
            XYMagnetometerFragment fragment = new XYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==true && showMagY==false && showMagZ==true) {
            XZMagnetometerFragment fragment = new XZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==false && showMagY==true && showMagZ==true) {
            YZMagnetometerFragment fragment = new YZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==false && showMagY==false && showMagZ==true) {
            GZMagnetometerFragment fragment = new GZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==false && showMagY==false && showMagZ==false) {
            GMagnetometerFragment fragment = new GMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        float range = magnetometer.getMaximumRange();
        chartRenderer.W(true);
        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);
        final ImageButton pause = (ImageButton) rootView.findViewById(R.id.imageButton);
        final long startTime = SystemClock.uptimeMillis();

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The stored value defaults to the field's current value, 0, which means portrait.
        orientation = sharedPref.getInt("orientation", orientation);
        if (orientation == 1) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // GET THE LOCALE DECIMAL SEPARATOR TO KNOW HOW TO SEPARATE THE CSV FILE
        Locale currentLocale = Locale.getDefault();
        // The no-argument constructor uses the default locale, so decimalSeparator follows the
        // device language setting.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

        // RECORDING BUTTON
        fab.post(new Runnable() {
            public void run() {
                fab.requestLayout();
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On API 23 and above this only shows an explanation dialog when permission is
                // missing; the check below runs straight away, so on a tap without permission
                // recordingState is not advanced and no recording starts.
                if (Build.VERSION.SDK_INT >= 23) { requestStoragePermission(); }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Creates the output folder on first use; recordingState then goes 0 to 1
                    // (start) or 1 to 2 (stop).
                    File folder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    boolean success = true;
                    if (!folder.exists()) {
                        success = folder.mkdir();
                    }
                    recordingState++;
                }

                // Must run before the header is written so the header uses the same separator as
                // the data rows.
                loadPreferences();

                // FILE
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                // Start branch: the default file name is the current date and time in the pattern
                // yyyy-MM-dd HH.mm.ss with all whitespace removed, so the date and time are joined
                // without the space.
                if (recordingState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());
                    fileName = formattedDate;
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartTime = System.currentTimeMillis();
                    try {
                        // FileWriter without append truncates any earlier temporary log. If
                        // opening fails, state returns to 0 so the next tap tries again, and the
                        // button icon stays unchanged.
                        logWriter =
                                new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + separator + "Bx" + separator + "By" + separator + "Bz" + separator + "BT" + "\n");

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Stop branch: rows still in logBuffer (fewer than 100, since full batches are
                // written in onSensorChanged) are appended before closing, then the user is asked
                // for a file name.
                if (recordingState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    // WRITE LAST DATA INTO THE FILE
                    try {
                        String values = "";
                        for (String entry : logBuffer) {
                            values += entry;
                        }
                        logWriter.append(values);
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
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
                    input.setTextColor(Color.WHITE);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new EditText is empty, so text is just fileName, and the dialog opens
                    // pre-filled with the timestamp name.
                    String text = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(text);
                    alert.setView(input);
                    // On OK the chosen name is stored in preferences and the temporary file is
                    // renamed. If the rename fails, the temporary file is shared under the name
                    // accelerometer_log instead.
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            fileName = input.getText().toString();
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File newfile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            if (file.renameTo(newfile)) {
                            } else {
                                System.out.println("File was not successfully renamed");
                                newfile = file;
                                fileName = "accelerometer_log";
                            }
                            // FileProvider wraps the file in a content URI, and the read-grant
                            // flag lets the app chosen in the share sheet open it.
                            Uri uri = FileProvider.getUriForFile(getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider", newfile);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(intent,
                                    getString(R.string.share_file_using)));

                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            };
                            // The snackbar stays until dismissed; Snackbar closes itself when its
                            // action is tapped, so the empty listener is enough.
                            Snackbar.make(getView(), getString(R.string.file_saved) +
                                    " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener).show();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });

                    // The keyboard is forced up so the name can be typed at once; the OK handler
                    // hides it again.
                    alert.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // Resets the record icon and state. If recording stops while paused, the open
                    // pause is folded into totalPausedMillis with the same arithmetic as the pause
                    // handler, and pauseState returns to running.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    logBuffer.clear();
                    if (pauseState == 1) {
                        totalPausedMillis += (SystemClock.uptimeMillis() - pauseStartMillis + totalPausedMillis) / 1000;
                    }
                    pauseState = 0;
                    pause.setImageResource(R.drawable.pause);
                }

            }
        });
        // Each tap advances pauseState: 1 pauses, 2 resumes and resets it to 0. On resume,
        // pausedSeconds = (pause length in ms + totalPausedMillis) / 1000 in integer division,
        // added to the total. Example: a 5000 ms first pause gives (5000 + 0) / 1000 = 5, so the
        // total is 5; a later 3000 ms pause gives (3000 + 5) / 1000 = 3, so the total is 8.
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseState++;
                if (pauseState == 1) {
                    pause.setImageResource(R.drawable.play);
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    pause.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    pausedSeconds = (pauseEndMillis - pauseStartMillis);
                    pausedSeconds = (pausedSeconds + totalPausedMillis) / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    totalPausedMillis = totalPausedMillis + pausedSeconds;
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Restarting drops this fragment and its chart data and loads the default magnetometer
        // view.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartFragment();
            }
        });
        // FORMAT Y-AXIS LABELS ACCORDING TO THE DENSITY
        final int densityDpi = getResources().getDisplayMetrics().densityDpi;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.setMargins(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.setMargins(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.setMargins(new int[]{20, 35, 25, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.setMargins(new int[]{20, 30, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.setMargins(new int[]{20, 35, 40, 0});
                chartRenderer.j1(33);
                chartRenderer.U(33);
                chartRenderer.Y(33);
                chartRenderer.Z(33);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.setMargins(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
            default:
                chartRenderer.setMargins(new int[]{20, 35, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
        }
        // Densities strictly between 480 and 640, such as 560, are not matched by any case above,
        // so they fall to the default branch and are then given the xxxhigh values here.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
            chartRenderer.setMargins(new int[]{20, 65, 105, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        }
        // ANDROID CHART VIEW
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.magnetometer));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.magnetic_field));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);
        String title = getString(R.string.title_activity_accelerometer) + (dataset.getSeriesCount() + 1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(title);
        // The renderers are added in the same order as the series below, so By draws in green and
        // Btotal in white.
        primaryRenderer.f(Color.rgb(76, 175, 80));
        secondaryRenderer.f(Color.WHITE);
        chartRenderer.a(primaryRenderer);
        chartRenderer.a(secondaryRenderer);
        // ADDS THE Y AND TOTAL SERIES TO BE PLOTTED ON THE CHART
        org.achartengine.model.XYSeries seriesX = new org.achartengine.model.XYSeries("Bx");
        seriesY = new org.achartengine.model.XYSeries("By");
        org.achartengine.model.XYSeries seriesZ = new org.achartengine.model.XYSeries("Bz");
        seriesTotal = new org.achartengine.model.XYSeries("Btotal");
        // Order matters: Update reads dataset.getSeriesAt(1), which is seriesTotal.
        dataset.b(seriesY);
        dataset.b(seriesTotal);
        XYSeriesRenderer rendererT = new XYSeriesRenderer();

        return rootView;

    }
    /**
     * cancel(true) interrupts the Update loop's sleep so the background loop ends when the
     * fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }
    /**
     * If the fragment is destroyed while recording, the listener is removed and buffered rows are
     * written before closing. No name dialog appears, so the data stays in the temporary log file.
     */
    @Override
    public void onDestroy() {
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String values = "";
                for (String entry : logBuffer) {
                    values += entry;
                }
                logWriter.append(values);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logBuffer.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }
    /**
     * The listener is left registered while recording, so samples keep being logged while the
     * fragment is paused; the tone is released and its flag cleared so a later alert starts a
     * fresh tone.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        alarmPlayer.release();
        alertPlaying = false;
        if (recordingState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }
    /**
     * Any still-running Update is cancelled before a new one starts; two loops would each add 0.1
     * to elapsedSeconds and make the time axis run at double speed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        // The context argument is passed in, but doInBackground does not read it.
        updateTask.execute(new Context[] { getActivity().getApplicationContext() });
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localTimeStamps = sharedPrefs.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPrefs.getBoolean("fastest", false);
        gameMode = sharedPrefs.getBoolean("game", false);
        uiMode = sharedPrefs.getBoolean("ui", false);
        normalMode = sharedPrefs.getBoolean("normal", false);
        alertValueText = sharedPrefs.getString("alertValueMagnetometer", alertValueText);
        gaussUnits = sharedPrefs.getBoolean("gauss", false);
        chartRenderer.A1(getString(R.string.magnetic_field));
        if (gaussUnits) {
            chartRenderer.A1(getString(R.string.magnetic_gauss));
        }
        // An empty or missing alert preference turns the alert off; a non-empty value must parse
        // as a float or parseFloat throws.
        if (alertValueText == null || alertValueText.isEmpty()) {
            alertEnabled = false;
        } else {
            alertEnabled = true;
            alertThreshold = Float.parseFloat(alertValueText);
        }
        boolean showMagTotal = sharedPrefs.getBoolean("axisMT", true);
        boolean showMagX = sharedPrefs.getBoolean("axisMX", true);
        boolean showMagY = sharedPrefs.getBoolean("axisMY", true);
        boolean showMagZ = sharedPrefs.getBoolean("axisMZ", true);
        boolean lineSmall = sharedPrefs.getBoolean("linesmall", false);
        boolean lineMedium = sharedPrefs.getBoolean("linemedium", false);
        boolean lineLarge = sharedPrefs.getBoolean("linelarge", false);
        offsetX = sharedPrefs.getFloat("offsetxmagnetometer", offsetX);
        offsetY = sharedPrefs.getFloat("offsetymagnetometer", offsetY);
        offsetZ = sharedPrefs.getFloat("offsetzmagnetometer", offsetZ);
        boolean screenOn = sharedPrefs.getBoolean("screen_on", false);
        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Line width defaults to 3; when several size flags are set, the later checks override, so
        // "large" (5) wins.
        primaryRenderer.u(3);
        secondaryRenderer.u(3);
        if (lineSmall) {
            primaryRenderer.u(1);
            secondaryRenderer.u(1);
        }
        if (lineMedium) {
            primaryRenderer.u(3);
            secondaryRenderer.u(3);
        }
        if (lineLarge) {
            primaryRenderer.u(5);
            secondaryRenderer.u(5);
        }
        // Same exclusive axis check as in onCreateView, repeated so that preference changes made
        // while this fragment was in the background take effect.
        if (showMagTotal==true && showMagX==true && showMagY==true && showMagZ==true) {
            MagnetometerFragment fragment = new MagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==true && showMagY==true && showMagZ==false) {
            GXYMagnetometerFragment fragment = new GXYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==true && showMagY==false && showMagZ==true) {
            GXZMagnetometerFragment fragment = new GXZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==false && showMagY==true && showMagZ==true) {
            GYZMagnetometerFragment fragment = new GYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==true && showMagY==false && showMagZ==false) {
            GXMagnetometerFragment fragment = new GXMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==true && showMagY==false && showMagZ==false) {
            XMagnetometerFragment fragment = new XMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==false && showMagY==true && showMagZ==false) {
            YMagnetometerFragment fragment = new YMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==false && showMagY==false && showMagZ==true) {
            ZMagnetometerFragment fragment = new ZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==true && showMagY==true && showMagZ==true) {
            XYZMagnetometerFragment fragment = new XYZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==true && showMagY==true && showMagZ==false) {
            XYMagnetometerFragment fragment = new XYMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==true && showMagY==false && showMagZ==true) {
            XZMagnetometerFragment fragment = new XZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==false && showMagX==false && showMagY==true && showMagZ==true) {
            YZMagnetometerFragment fragment = new YZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==false && showMagY==false && showMagZ==true) {
            GZMagnetometerFragment fragment = new GZMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }   if (showMagTotal==true && showMagX==false && showMagY==false && showMagZ==false) {
            GMagnetometerFragment fragment = new GMagnetometerFragment();
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        // chartView survives pause and resume, so the chart, its listeners and its series are
        // created and attached only on the first resume.
        if (chartView == null) {
            // CREATE THE CHART VIEW ONCE
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset,
                    chartRenderer);
            chartRenderer.V(true);
            // The long click is consumed only when the touch lands on a series point.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.addZoomListener(new org.achartengine.tools.ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                @Override
                public void zoomReset() {

                }
            }, true, true);

            chartView.a(new org.achartengine.tools.PanListener() {
                @Override
                public void panApplied() {
                }
            });
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // No rate preference set means the fastest rate. Otherwise each flag that is set issues
        // its own registerListener call for the same sensor.
        if (!fastestMode && !normalMode && !uiMode && !gameMode) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            if (fastestMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_UI);
            }
            if (normalMode) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Runs for each sensor reading. It corrects the three axes, updates the text views, drives the
     * alert tone and, while recording and not paused, appends a CSV row that is written out in
     * batches of 100.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        calibratedX = event.values[0];
        calibratedY = event.values[1];
        calibratedZ = event.values[2];
        // Both branches reduce to value minus offset, with offset 0 leaving the reading unchanged.
        // Example: raw 30 with offset -5 gives 30 + 5 = 35.
        calibratedX = (offsetX > 0) ? calibratedX - offsetX : calibratedX + Math.abs(offsetX);
        calibratedY = (offsetY > 0) ? calibratedY - offsetY : calibratedY + Math.abs(offsetY);
        calibratedZ = (offsetZ > 0) ? calibratedZ - offsetZ : calibratedZ + Math.abs(offsetZ);

        // Euclidean magnitude of the corrected vector; for (3, 4, 12) it is sqrt(9 + 16 + 144) =
        // 13.
        magnitude = Math.sqrt((calibratedX*calibratedX)+(calibratedY*calibratedY)+(calibratedZ*calibratedZ));
        magnitudeText = format.format(magnitude);
        magnitudeView.setText(" = " + magnitudeText);

        // At or above the threshold the tone frequency is set each time. The tone is started and a
        // feeder thread launched only on the first crossing. Dropping below pauses the tone and
        // re-arms it for the next crossing.
        if (alertEnabled) {
            if (magnitude >= alertThreshold) {
                alarmPlayer.setFrequency(alertFrequency);
                if (!alertPlaying) {
                    alarmPlayer.play();
                    // The feeder thread keeps writing tone data for as long as the player reports
                    // playing, so it ends once pause or release stops it.
                    new Thread(new Runnable() {
                        public void run() {
                            // a potentially time consuming task
                            while (alarmPlayer.isPlaying()) {
                                alarmPlayer.writeBuffer();
                            }
                        }
                    }).start();
                    alertPlaying = true;
                }
            } else {
                alertPlaying = false;
                alarmPlayer.pause();
            }
        }

        String xValue = format.format(calibratedX);
        String yValue = format.format(calibratedY);
        String zValue = format.format(calibratedZ);
        // Relative-time row: seconds since recording start with three decimals, e.g. 2.5 s after
        // start gives 2.500 in the default locale.
        if (recordingState == 1 && pauseState == 0 && startOffset >= 0 && localTimeStamps == false) {
            recordElapsed = (System.currentTimeMillis() - recordStartTime) / 1000d;
            timeText = preciseFormat.format(recordElapsed);
            logBuffer.add(timeText + separator);
            logBuffer.add(xValue + separator);
            logBuffer.add(yValue + separator);
            logBuffer.add(zValue + separator);
            logBuffer.add(magnitudeText + "\n");
            bufferedCount++;
        }
        // Clock-time row: the same five columns, but the first holds the wall-clock time with
        // milliseconds.
        if (recordingState == 1 && pauseState == 0 && startOffset >= 0 && localTimeStamps == true) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SSS");
            String formattedDate = df.format(new Date());
            logBuffer.add(formattedDate + separator);
            logBuffer.add(xValue + separator);
            logBuffer.add(yValue + separator);
            logBuffer.add(zValue + separator);
            logBuffer.add(magnitudeText + "\n");
            bufferedCount++;
        }
        // Writes the buffered rows in one append and empties the buffer, so memory holds at most
        // 100 rows between writes.
        if (bufferedCount == 100) {
            String values = "";
            for (String list : logBuffer) {
                values = values + list;
            }
            try {
                logWriter.append(values);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedCount = 0;
            logBuffer.clear();
        }
        // Trailing spaces are part of the displayed text and pad the labels in the layout.
        xValuesView.setText("Bx: " + xValue + " ");
        yValuesView.setText("By: " + yValue + " ");
        zValuesView.setText("Bz: " + zValue + "       ");

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    /**
     * Shows an explanation dialog only when write permission is missing; OK then triggers the
     * system request with request code 1.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });
            builder.show();
        }
    }
    /**
     * Sets the CSV separator from the locale decimal mark and rereads the time and rate
     * preferences. A decimal mark other than '.' or ',' leaves the previous separator. The rate
     * flags only take effect at the next registration in onResume.
     */
    private void loadPreferences() {
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        localTimeStamps = settings.getBoolean("checkboxPrefLocal", false);
        fastestMode = settings.getBoolean("fastest", false);
        gameMode = settings.getBoolean("game", false);
        uiMode = settings.getBoolean("ui", false);
        normalMode = settings.getBoolean("normal", false);
    }

    // STOPS UPDATES AND RELOADS THE DEFAULT MAGNETOMETER VIEW
    private void restartFragment() {
        // Stops the update loop and the sensor before the replace. A recording in progress
        // therefore stops receiving samples.
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        MagnetometerFragment fragment = new MagnetometerFragment();
        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }


    /**
     * Loops until cancelled, sleeping 100 ms per pass on a background thread and adjusting the
     * chart window. publishProgress hands each pass to onProgressUpdate on the UI thread, which
     * adds the chart points.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected String doInBackground(Context... params) {
            for (int i = 0; ; ++i) {
                try {
                    Thread.sleep(100);
                    // elapsedSeconds is advanced before the cancellation check, so the last pass
                    // after a cancel still adds 0.1.
                    double xMin = chartRenderer.s0();
                    double xMax = chartRenderer.u0();
                    elapsedSeconds = elapsedSeconds + 0.1;
                    if (isCancelled()) break;
                    // The block runs when either value read from chartRenderer is finite (not
                    // ±Double.MAX_VALUE). diffY is series 1's value from l() minus the window
                    // width. Example: bounds 10 and 30 give width 20; with 45 from l(), diffY is
                    // 25. While paused the window calls are skipped.
                    if ((xMin != Double.MAX_VALUE && xMin != -Double.MAX_VALUE)
                            || (xMax != Double.MAX_VALUE && xMax != -Double.MAX_VALUE)) {
                        chartRenderer.G0();
                        double maxValY = dataset.getSeriesAt(1).l();
                        double diff = Math.abs(xMin - xMax);
                        double diffY = maxValY - diff;
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        }
                        else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxValY);
                            chartRenderer.q1(diffY);
                        }
                    }
                    publishProgress(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "COMPLETE!";
        }
        /**
         * Points are added only when running and the magnitude is above 0.2, which skips the zero
         * value before the first sensor event. The x value is elapsedSeconds minus the pause
         * total; for example 12.3 - 5 gives 7.3.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (pauseState != 1) {
                if (magnitude > .2)  {
                    seriesY.a(elapsedSeconds - totalPausedMillis, calibratedY);
                    seriesTotal.a(elapsedSeconds - totalPausedMillis, magnitude);
                }
            }
            seriesY.l();
            double maxValY = dataset.getSeriesAt(1).l();
            // diffY is below 3 only when the value from l() is under 24; for example 10 gives -11,
            // and both values are then passed to chartRenderer.
            double diffY = maxValY - 21;
            // SCROLLING
            if (diffY < 3) {
                chartRenderer.q1(diffY);
                chartRenderer.o1(maxValY);
            }
            // Repaints only while running, so a paused chart stays still for inspection.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }
}
