/*
 * Records and plots a phone's motion and air pressure. onSensorChanged keeps the newest
 * accelerometer (converted to g), gyroscope, linear-acceleration and pressure values in fields,
 * shows them in text views and, while recording, adds a CSV row to logBuffer that is written to a
 * file every 100 rows. A background Update task ticks every 100 ms, advancing elapsedSeconds and
 * calling publishProgress so the UI thread adds chart points and repaints. The floating button
 * moves recordingState from idle to recording and back: it opens the log, then closes it and
 * offers to rename and share it. A second button toggles pauseToggle, which freezes plotting and
 * logging and adds paused time that is subtracted from the accelerometer x axis. onCreateView
 * prepares views and chart models before onResume attaches the charts, restarts the task and
 * registers the sensors.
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
import java.util.ArrayList;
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
 * Implements SensorEventListener itself, so every register and unregister call passes this
 * instance and all four sensor types arrive in the single onSensorChanged callback.
 */
public class RollerCoasterFragment extends Fragment implements SensorEventListener {
    /**
     * Receives the same line width as the three axis renderers each time onResume applies the
     * thickness preferences.
     */
    public XYSeriesRenderer auxRenderer = new XYSeriesRenderer();
    /**
     * Seconds since recordStartTime for the current row, e.g. a sample 1250 ms after the start
     * gives 1.25; written as the first CSV column only when local-time logging is off.
     */
    double recordTime;
    /**
     * Time to start recording acceleration
     */
    double recordStartTime;
    /**
     * One renderer per acceleration axis; they are added to accelRenderer in x, y, z order in
     * onCreateView, the same order in which xSeries, ySeries and zSeries go into accelDataset, so
     * each series lines up with its renderer.
     */
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    private XYSeries xSeries;
    private XYSeries ySeries;
    private XYSeries zSeries;
    /**
     * Holds the x, y and z acceleration series; onProgressUpdate appends to them and Update reads
     * the series at index 1 to find the newest x value.
     */
    private XYMultipleSeriesDataset accelDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer accelRenderer = new XYMultipleSeriesRenderer(2);
    /**
     * Dataset and renderer for the pressure chart, filled by setupBaroChart and turned into
     * baroChartView on the first onResume.
     */
    private XYMultipleSeriesDataset baroDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer baroRenderer = new XYMultipleSeriesRenderer();
    XYSeriesRenderer baroSeriesRenderer = new XYSeriesRenderer();
    /**
     * Pressure readings against elapsedSeconds; Update adds a point only while pressure is
     * non-zero.
     */
    private XYSeries pressureSeries;
    /**
     * Created lazily in onResume and kept afterwards, so later resumes reuse the same chart view
     * instead of adding another one to the layout.
     */
    private GraphicalView accelChartView;
    private GraphicalView baroChartView;
    /**
     * Live readouts refreshed on every sensor event, found by id in onCreateView.
     */
    TextView accelXText;
    TextView accelYText;
    TextView accelZText;
    TextView linAccelXText;
    TextView linAccelYText;
    TextView linAccelZText;
    TextView gyroXText;
    TextView gyroYText;
    TextView gyroZText;
    TextView pressureText;
    /**
     * Column separator for the CSV log; loadPreferences switches it to a semicolon when the locale
     * uses a comma decimal mark, so formatted numbers such as 1,25 don't split into two columns.
     */
    String separator = ",";
    /**
     * Base folder for the log; the PhysicsToolboxSuitePro subfolder is created under it before a
     * recording starts.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    private SensorManager sensorManager;
    /**
     * Rows buffered since the last write; onSensorChanged writes logBuffer out when this reaches
     * 100 and then resets it to 0.
     */
    private int sampleCount = 0;
    private String fileName = "";
    /**
     * Opened when recording starts and closed on stop or in onDestroy; every append in between
     * relies on it being open.
     */
    private BufferedWriter logWriter;
    /**
     * Latest reading from each sensor; an event only overwrites the fields of its own sensor type,
     * so the others keep their previous values until their sensor reports again.
     */
    private double gyroX = 0.0;
    private double gyroY = 0.0;
    private double gyroZ = 0.0;
    private double linAccelX = 0.0;
    private double linAccelY = 0.0;
    private double linAccelZ = 0.0;
    /**
     * Stays 0.0 until a pressure event arrives, which is what Update uses to skip pressure points
     * until a reading exists.
     */
    private double pressure = 0.0;
    /**
     * Times for x, y, and z points
     */
    double elapsedSeconds;
    double elapsedOffset;
    /**
     * Time when user presses pause
     */
    long pauseStartTime = 0;
    /**
     * Time when user presses resume
     */
    long resumeTime = 0;
    /**
     * Scratch value for the pause just ended: its milliseconds plus the running total, divided by
     * 1000 in whole-number arithmetic.
     */
    long pauseSeconds = 0;
    /**
     * Accumulated pause time subtracted from elapsedSeconds when plotting the accelerometer
     * series, so the curve continues without a gap after resuming; e.g. a single 3000 ms pause
     * makes it 3, and a point at elapsedSeconds 10.0 is then drawn at 7.0.
     */
    long totalPauseTime = 0l;
    /**
     * x acceleration value
     */
    private double accelX = 0.0;
    /**
     * y acceleration value
     */
    private double accelY = 0.0;
    /**
     * z acceleration value
     */
    private double accelZ = 0.0;
    /**
     * Pending CSV text: each recorded sample adds eleven strings, ten values ending in the
     * separator and the pressure value ending in a newline, so joining them in order yields
     * complete rows.
     */
    ArrayList<String> logBuffer = new ArrayList<>();
    /**
     * 0 while running, 1 while paused; the pause button raises it to 2 only briefly before setting
     * it back to 0.
     */
    public int pauseToggle = 0;
    /**
     * Decimal mark of the default locale, read in onCreateView and used by loadPreferences to
     * choose the CSV separator.
     */
    char decimalSeparator;
    /**
     * 1 selects landscape, any other value portrait; read from the orientation preference.
     */
    int orientationSetting = 0;
    /**
     * Chart refresh task; onResume replaces it with a fresh instance, and onPause and
     * resetFragment cancel it, since an AsyncTask can only be executed once.
     */
    protected Update updateTask;
    /**
     * When true, rows are stamped with the time of day instead of seconds since the start.
     */
    boolean useLocalTime;
    /**
     * 0 idle, 1 recording; the record button raises it to 2 only momentarily, and the stop branch
     * puts it back to 0.
     */
    int recordingState = 0;
    /**
     * Mode preferences read in onResume; each one that is true swaps in a different fragment.
     */
    boolean accelGyroEnabled;
    boolean linearBaroEnabled;
    boolean accelLinearEnabled;
    /**
     * Two-decimal format in the default locale, e.g. 2.0 formats as 2.00, or 2,00 where the
     * decimal mark is a comma.
     */
    DecimalFormat valueFormat = new DecimalFormat("0.00");

    public RollerCoasterFragment() {
        //required default constructor
        new SimpleDateFormat("HH:mm:ss.SSS");
        new DecimalFormat("0.000");
    }

    /**
     * Called before each recording starts and on every resume, so a changed time-stamp preference
     * takes effect for the next log.
     */
    private void loadPreferences() {
        //load stored values
        final SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // If the decimal mark is neither a comma nor a point, separator keeps whatever value it
        // already had, initially a comma.
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        prefs.getBoolean("fastest", false);
        prefs.getBoolean("game", false);
        prefs.getBoolean("ui", false);
        prefs.getBoolean("normal", false);
    }

    /**
     * Restarts the screen by swapping in a brand-new instance, which discards the series, timers
     * and pause state held in this one; the task and sensor listener are stopped first so this
     * instance stops changing its fields while it is replaced.
     */
    private void resetFragment() {
        //stop task
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        //create new fragment
        Fragment fragment = new RollerCoasterFragment();
        //Load the fragment
        FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
        // Uses content_frame, the same container onResume uses when it switches to another mode
        // fragment.
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Configures the pressure chart with the same density-based sizes and colours as the
     * acceleration chart and registers pressureSeries with baroDataset; it must run before
     * onResume builds baroChartView from these objects.
     */
    public void setupBaroChart() {
        //device appropriate values
        int displayDensity = getResources().getDisplayMetrics().densityDpi;
        // Picks margins and text sizes by exact screen density; densities with no matching case,
        // such as 420 dpi, fall to the default branch.
        switch (displayDensity) {
            case DisplayMetrics.DENSITY_LOW:
                baroRenderer.a0(new int[]{20, 30, 15, 0});
                baroRenderer.j1(14.0f);
                baroRenderer.U(14.0f);
                baroRenderer.Y(14.0f);
                baroRenderer.Z(14.0f);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                baroRenderer.a0(new int[]{20, 30, 15, 0});
                baroRenderer.j1(14.0f);
                baroRenderer.U(14.0f);
                baroRenderer.Y(14.0f);
                baroRenderer.Z(14.0f);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                baroRenderer.a0(new int[]{20, 30, 15, 0});
                baroRenderer.j1(21.0f);
                baroRenderer.U(21.0f);
                baroRenderer.Y(21.0f);
                baroRenderer.Z(21.0f);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                baroRenderer.a0(new int[]{20, 30, 25, 0});
                baroRenderer.j1(28.0f);
                baroRenderer.U(28.0f);
                baroRenderer.Y(28.0f);
                baroRenderer.Z(28.0f);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                baroRenderer.a0(new int[]{20, 40, 40, 0});
                baroRenderer.j1(36.0f);
                baroRenderer.U(36.0f);
                baroRenderer.Y(36.0f);
                baroRenderer.Z(36.0f);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                baroRenderer.a0(new int[]{20, 55, 75, 0});
                baroRenderer.j1(55.0f);
                baroRenderer.U(55.0f);
                baroRenderer.Y(55.0f);
                baroRenderer.Z(55.0f);
                break;
            default:
                baroRenderer.a0(new int[]{20, 30, 15, 0});
                baroRenderer.j1(28.0f);
                baroRenderer.U(28.0f);
                baroRenderer.Y(28.0f);
                baroRenderer.Z(28.0f);
                break;
        }
        // Catches densities strictly between 480 and 640 dpi, e.g. 560 dpi, which the switch sent
        // to the default branch, and gives them the same values as the 640 dpi case instead.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            baroRenderer.a0(new int[]{20, 55, 75, 0});
            baroRenderer.j1(55.0f);
            baroRenderer.U(55.0f);
            baroRenderer.Y(55.0f);
            baroRenderer.Z(55.0f);
        }
        baroRenderer.X(true);
        baroRenderer.T(getString(R.string.pressure_vs_time));
        baroRenderer.Q(true);
        baroRenderer.S(Color.rgb(33, 33, 33));
        baroRenderer.s1(getString(R.string.time));
        baroRenderer.A1(getString(R.string.pressure_hpa));
        baroRenderer.c0(true);
        baroRenderer.V(true);
        baroRenderer.k1(Color.rgb(33, 33, 33));
        baroRenderer.R(Color.WHITE);
        baroRenderer.l1(true, true);
        baroRenderer.C1(true, true);
        baroRenderer.y1(Paint.Align.LEFT);
        String seriesTitle3 = getString(R.string.barometer) + (baroDataset.e() + 1);
        //Dataset Series
        new XYSeries(seriesTitle3);
        baroSeriesRenderer.f(Color.WHITE);
        baroRenderer.a(baroSeriesRenderer);
        // The series actually plotted and filled by the update task; its title is the unit label.
        pressureSeries = new XYSeries("hPa");
        baroSeriesRenderer.u(2);
        baroDataset.b(pressureSeries);
    }

    /**
     * Only acts when the storage write permission is missing; the request itself is made from the
     * dialog's OK button with request code 1, and the result arrives later.
     */
    public void requestStoragePermission() {
        //if app does not have permissions to write to external storage
        //request them
        if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    {
                        //request permission.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                }
            });
            builder.show();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Binds views, reads orientation and time-stamp preferences, wires the record, pause and
     * restart buttons and configures both charts; the chart views are attached only in onResume,
     * because getView() returns null until this method has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_roller_coaster, container, false);
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // Captured here before any recording so loadPreferences can pick a separator that does not
        // clash with the formatted numbers.
        decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        //Text views for accelerometer values
        accelXText = root.findViewById(R.id.x_values);
        accelYText = root.findViewById(R.id.y_values);
        accelZText = root.findViewById(R.id.z_values);
        //Text views for linear acceleration values
        linAccelXText = root.findViewById(R.id.axvalues);
        linAccelYText = root.findViewById(R.id.ayvalues);
        linAccelZText = root.findViewById(R.id.azvalues);
        //Text views for gyroscope values
        gyroXText = root.findViewById(R.id.gx_values);
        gyroYText = root.findViewById(R.id.gy_values);
        gyroZText = root.findViewById(R.id.gz_values);
        //Test view for barometer values
        pressureText = root.findViewById(R.id.bx_values);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Setup sensor manager
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);

        accelRenderer.W(true);
        final FloatingActionButton fab = root.findViewById(R.id.fab);
        final ImageButton imageButton = root.findViewById(R.id.imageButton);
        final ImageButton restartButton = root.findViewById(R.id.restart_button);
        long startTime = SystemClock.uptimeMillis();

        // Falls back to the field's current value, 0, so a missing preference means portrait.
        orientationSetting = prefs.getInt("orientation", orientationSetting);
        // Apply the saved orientation setting
        if (orientationSetting == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        //end orientation setting

        fab.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the layout request runs after the button has been attached to the view
                // tree.
                fab.requestLayout();
            }
        });

        // Each tap advances recordingState: the first tap with permission opens
        // accelerometer_log.csv and starts buffering, the next one stops, writes out the buffer
        // and asks for a file name.
        fab.setOnClickListener(new View.OnClickListener() {
            //write logfile
            @Override
            public void onClick(View view) {
                //request permission if needed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On older versions the permission is granted at install, so only M and later
                    // need the runtime dialog.
                    requestStoragePermission();
                }
                //check if user granted permission
                if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Same folder that the storageDir-based paths below use, since both start from
                    // the external storage directory.
                    File dir = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!dir.exists()) {
                        boolean didItCreate = dir.mkdir();
                    }
                    // Counts the tap only once permission is held; without it recordingState stays
                    // 0 and neither branch below runs, so the user taps again after granting.
                    recordingState++;
                }
                // Runs before the header is written so the header and every row use the same
                // separator.
                loadPreferences();
                //current logFile
                final File logFile = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (recordingState == 1) {
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    // Wall-clock start, so recordTime in onSensorChanged measures seconds from
                    // this tap.
                    recordStartTime = System.currentTimeMillis();//record start time when user hits start
                    try {
                        //initialize buffered writer
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        //write column headers
                        logWriter.write("time" +
                                separator + "gFx" + separator + "gFy" + separator + "gFz"
                                + separator + "ax" + separator + "ay" + separator + "az"
                                + separator + "wx" + separator + "wy" + separator + "wz" + separator + "P" + "\n");
                    } catch (IOException e) {
                        // Dropping back to 0 and returning leaves the button icon unchanged, so
                        // the next tap tries to start again.
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }
                    // The stop icon shows that the next tap ends the recording.
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                if (recordingState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        // Joins whatever rows have not yet reached the 100-row write, so the file
                        // ends with every sample taken before the stop.
                        String logString = "";
                        for (String s : logBuffer) {
                            logString = logString + s;
                        }
                        //append log string buffer
                        logWriter.append(logString);
                        //close buffered writer
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
                        recordingState = 0;
                    } catch (IOException e) {
                        // If the final write fails the writer is still closed, and the rename
                        // dialog below is shown either way.
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    // Asks for a name for the finished log; the file stays accelerometer_log.csv
                    // until the user presses OK.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getString(R.string.file_name));
                    // Set up the input
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    // Plain text input
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    alertDialog.setView(input);

                    alertDialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chosen name is saved under fileName in the preferences
                                    // as well as used for the rename.
                                    fileName = input.getText().toString();
                                    SharedPreferences.Editor fileNamePrefs = prefs.edit();
                                    fileNamePrefs.putString("fileName", fileName);
                                    fileNamePrefs.commit();
                                    //Name the log file and save it before sending
                                    File file = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                                    // Renames the closed log in place, e.g. the name run1 turns
                                    // accelerometer_log.csv into run1.csv in the same folder.
                                    boolean success = logFile.renameTo(file);
                                    // On failure the share and the snackbar fall back to the
                                    // original file and name so the user still gets the data.
                                    if (!success) {
                                        System.out.println("File was not successfully renamed");
                                        file = logFile;
                                        fileName = "accelerometer_log";
                                    } //end log file naming block

                                    //send file via email or other app
                                    Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", file);
                                    //Share the file using the share menu intent
                                    Intent shareFile = new Intent(Intent.ACTION_SEND);
                                    //add read permission for user email app
                                    shareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    shareFile.setType("text/plain");
                                    shareFile.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                                    shareFile.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                                    // The file is shared through a content URI from the
                                    // FileProvider, and the read-grant flag above lets the
                                    // receiving app open it.
                                    shareFile.putExtra(Intent.EXTRA_STREAM, uri);
                                    startActivity(Intent.createChooser(shareFile, getString(R.string.share_file_using)));
                                    // An empty listener lets the action just dismiss the snackbar.
                                    View.OnClickListener oclBtnOk = new View.OnClickListener() { @Override public void onClick(View v) {} };
                                    // Stays until dismissed so the saved path remains visible
                                    // after returning from the share sheet.
                                    Snackbar.make(getView(), getString(R.string.file_saved)+" /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), oclBtnOk).show();
                                }
                            });//end setPositiveButton
                    // show() does not wait for the user, so the reset steps below run at once and
                    // the OK handler later works only with the already closed file.
                    alertDialog.show();
                    //change icon on fab

                    fab.setImageResource(R.drawable.ic_action_add);
                    //reset recording state variable
                    recordingState = 0;
                    // Cleared again here because this line runs whether or not the final write
                    // above succeeded.
                    logBuffer.clear();
                    // Stopping while paused folds the current pause into totalPauseTime before
                    // pauseToggle is reset, so plotting resumes unpaused with the icon back to
                    // pause.
                    if (pauseToggle == 1) {
                        totalPauseTime += (SystemClock.uptimeMillis() - pauseStartTime + totalPauseTime) / 1000;
                    }
                    //reset pause state
                    pauseToggle = 0;
                    imageButton.setImageResource(R.drawable.pause);
                }
            }
        });
        // Toggles pauseToggle between 0 and 1; while it is 1, Update stops adding points and
        // repainting and onSensorChanged stops logging rows.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseToggle++;
                //pause chart drawing
                if (pauseToggle == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    //get time of pause
                    pauseStartTime = SystemClock.uptimeMillis();
                    // The snackbar appears only during a recording, since that is when pausing
                    // also halts the log.
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                //restart chart drawing
                if (pauseToggle == 2) {
                    // Worked example: a 3000 ms pause with totalPauseTime 0 gives pauseSeconds 3
                    // and then totalPauseTime 3; a later 2000 ms pause gives (2000 + 3) / 1000 = 2
                    // and a total of 5.
                    imageButton.setImageResource(R.drawable.pause);
                    // Goes straight back to 0, so the next tap is again a pause.
                    pauseToggle = 0;
                    //get time of resume
                    resumeTime = SystemClock.uptimeMillis();
                    //get difference in pause times
                    pauseSeconds = (resumeTime - pauseStartTime) + totalPauseTime;
                    //convert to seconds
                    pauseSeconds = pauseSeconds / 1000;
                    //reset variables
                    pauseStartTime = 0;
                    resumeTime = 0;
                    //add time paused to totalPauseTime variable to shift plot x after resuming
                    totalPauseTime = pauseSeconds + totalPauseTime;
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Lets a run start over in place; see resetFragment.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //reset button clicked.
                //this allows the user to restart a run without leaving and
                //returning to this fragment
                resetFragment();
            }
        });
        //Setup data set series renderers
        //device appropriate values
        int displayDensity = getResources().getDisplayMetrics().densityDpi;
        // Same density table as setupBaroChart, applied to the acceleration chart.
        switch (displayDensity) {
            case DisplayMetrics.DENSITY_LOW:
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(14.0f);
                accelRenderer.U(14.0f);
                accelRenderer.Y(14.0f);
                accelRenderer.Z(14.0f);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(14.0f);
                accelRenderer.U(14.0f);
                accelRenderer.Y(14.0f);
                accelRenderer.Z(14.0f);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(21.0f);
                accelRenderer.U(21.0f);
                accelRenderer.Y(21.0f);
                accelRenderer.Z(21.0f);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                accelRenderer.a0(new int[]{20, 30, 25, 0});
                accelRenderer.j1(28.0f);
                accelRenderer.U(28.0f);
                accelRenderer.Y(28.0f);
                accelRenderer.Z(28.0f);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                accelRenderer.a0(new int[]{20, 40, 40, 0});
                accelRenderer.j1(36.0f);
                accelRenderer.U(36.0f);
                accelRenderer.Y(36.0f);
                accelRenderer.Z(36.0f);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                accelRenderer.a0(new int[]{20, 55, 75, 0});
                accelRenderer.j1(55.0f);
                accelRenderer.U(55.0f);
                accelRenderer.Y(55.0f);
                accelRenderer.Z(55.0f);
                break;
            default:
                accelRenderer.a0(new int[]{20, 30, 15, 0});
                accelRenderer.j1(28.0f);
                accelRenderer.U(28.0f);
                accelRenderer.Y(28.0f);
                accelRenderer.Z(28.0f);
                break;
        }//end switch
        // Same 480 to 640 dpi override as in setupBaroChart.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            accelRenderer.a0(new int[]{20, 55, 75, 0});
            accelRenderer.j1(55.0f);
            accelRenderer.U(55.0f);
            accelRenderer.Y(55.0f);
            accelRenderer.Z(55.0f);
        }
        //end device appropriate value setting
        accelRenderer.X(true);
        accelRenderer.T(getString(R.string.g_force_vs_time));
        accelRenderer.Q(true);
        accelRenderer.S(Color.rgb(33, 33, 33));
        accelRenderer.s1(getString(R.string.time));
        accelRenderer.A1(getString(R.string.g_force));
        accelRenderer.c0(true);
        accelRenderer.V(true);
        accelRenderer.k1(Color.rgb(33, 33, 33));
        accelRenderer.R(Color.WHITE);
        accelRenderer.l1(true, true);
        accelRenderer.C1(true, true);
        accelRenderer.y1(Paint.Align.LEFT);
        //next step is to add a series to each dataset
        //Dataset Series
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (accelDataset.e() + 1);
        new XYSeries(seriesTitle);
        // Now we set the renderer colors
        xRenderer.f(Color.rgb(211, 47, 47));
        yRenderer.f(Color.rgb(76, 175, 80));
        zRenderer.f(Color.rgb(79, 195, 247));
        // Renderers are added in x, y, z order to mirror the series order below.
        accelRenderer.a(xRenderer);
        accelRenderer.a(yRenderer);
        accelRenderer.a(zRenderer);
        // The titles x, y and z are the legend labels; each colour comes from the renderer at the
        // same position.
        xSeries = new XYSeries("x");
        ySeries = new XYSeries("y");
        zSeries = new XYSeries("z");
        accelDataset.b(xSeries);
        accelDataset.b(ySeries);
        accelDataset.b(zSeries);
        new XYSeriesRenderer();
        //Setup barometer graphics
        setupBaroChart();
        return root;
    }

    /**
     * Stops the chart task every time, but keeps the sensor listener while recording so rows keep
     * going into logBuffer and the file while the screen is in the background.
     */
    @Override
    public void onPause() {
        //cancel the task
        updateTask.cancel(true);
        //keep listening to the sensors while recording
        if (recordingState != 1) {
            //stop sensor updates while paused
            sensorManager.unregisterListener(RollerCoasterFragment.this);
        }
        super.onPause();
    }

    /**
     * If the fragment goes away mid-recording, the buffered rows are written and the file is
     * closed so the partial log is kept; no rename or share dialog is shown in this case.
     */
    @Override
    public void onDestroy() {
        if (recordingState == 1) {
            sensorManager.unregisterListener(RollerCoasterFragment.this);
            try {
                String logString = "";
                for (String s : logBuffer) {
                    logString = logString + s;
                }
                logWriter.append(logString);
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
     * Re-reads preferences, restarts the chart task, may hand over to another mode fragment,
     * applies line thickness, attaches the charts the first time and registers all four sensors at
     * the UI delay.
     */
    @Override
    public void onResume() {
        super.onResume();
        //unregister before registering again below
        sensorManager.unregisterListener(RollerCoasterFragment.this);
        // Refreshes the separator and time-stamp mode in case the settings changed while this
        // screen was away.
        loadPreferences();
        // A task from a previous resume may still be running, and an AsyncTask cannot be
        // restarted, so the old one is cancelled and a new one is created and executed.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            //cancel the task if it is running
            updateTask.cancel(true);
        }//end if canceling running updateTask
        // start new chart update task
        updateTask = new Update();
        //execute task
        updateTask.execute(getActivity().getApplicationContext());

        //Retrieve user settings
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        //Keep screen on settings begin
        if (prefs.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }//end keep screen on settings
        // These flags can all be true at once; each true one commits its own replace, and the
        // transactions run in order, so the last true flag checked decides which fragment ends up
        // in content_frame.
        accelGyroEnabled = prefs.getBoolean("accelgyro", false);
        accelLinearEnabled = prefs.getBoolean("accellinear", false);
        linearBaroEnabled = prefs.getBoolean("linearbaro", false);
        //check preferences and load appropriate fragment
        if (accelGyroEnabled) {
            Fragment accelGyroFragment = new fragment_accelgyro();
            //Load the fragment
            FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, accelGyroFragment);
            fragmentTransaction.commit();
        }
        if (accelLinearEnabled) {
            Fragment linearFragment = new RollerCoasterLinearFragment();
            //Load the fragment
            FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearFragment);
            fragmentTransaction.commit();
        }
        if (linearBaroEnabled) {
            Fragment linearBaroFragment = new RollerCoasterFragmentLinearBaro();
            //Load the fragment
            FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, linearBaroFragment);
            fragmentTransaction.commit();
        }
        prefs.getBoolean("fastest", false);
        prefs.getBoolean("game", false);
        prefs.getBoolean("ui", false);
        prefs.getBoolean("normal", false);
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        // Width starts at 2; the checks run small, medium, large, so if more than one preference
        // is set the later one wins, e.g. small and large together give width 4.
        boolean lineThicknessSmall = prefs.getBoolean("linesmall", false);
        boolean lineThicknessMedium = prefs.getBoolean("linemedium", false);
        boolean lineThicknessLarge = prefs.getBoolean("linelarge", false);
        xRenderer.u(2);
        yRenderer.u(2);
        zRenderer.u(2);
        auxRenderer.u(2);
        //set line thickness based on preferences file
        if (lineThicknessSmall) {
            xRenderer.u(1);
            yRenderer.u(1);
            zRenderer.u(1);
            auxRenderer.u(1);
        }
        if (lineThicknessMedium) {
            xRenderer.u(2);
            yRenderer.u(2);
            zRenderer.u(2);
            auxRenderer.u(2);
        }
        if (lineThicknessLarge) {
            xRenderer.u(4);
            yRenderer.u(4);
            zRenderer.u(4);
            auxRenderer.u(4);
        }
        // Created only on the first resume; later resumes keep the existing view and let Update
        // repaint it.
        if (accelChartView == null) {
            LinearLayout layout = getView().findViewById(R.id.chart);
            accelChartView = ChartFactory.b(getActivity(), accelDataset, accelRenderer);
            accelRenderer.V(true);
            // The long click is consumed only when the touch lands on a data point.
            accelChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return accelChartView.getCurrentSeriesAndPoint() != null;
                }
            });
            //Enable Zoom
            accelChartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }
                @Override
                public void zoomReset() {
                }
            }, true, true);
            accelChartView.a(new PanListener() {
                @Override
                public void panApplied() {
                }
            });
            layout.addView(accelChartView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        }
        //re-register with the sensor manager
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        // Accelerometer, gyroscope, pressure and linear-acceleration events all go to
        // onSensorChanged; the listener was unregistered at the top of this method, so these calls
        // do not pile up across resumes.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
        // Same lazy creation as the acceleration chart, placed in the barometerGraph layout.
        if (baroChartView == null) {
            LinearLayout layout = getView().findViewById(R.id.barometerGraph);
            baroChartView = ChartFactory.b(getActivity(), baroDataset, baroRenderer);
            baroRenderer.V(true);
            baroChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return baroChartView.getCurrentSeriesAndPoint() != null;
                }
            });
            //Enable Zoom
            baroChartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }
                @Override
                public void zoomReset() {
                }
            }, true, true);
            baroChartView.a(new PanListener() {
                @Override
                public void panApplied() {
                }
            });
            layout.addView(baroChartView, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        }//end if baroChartView is null
    }

    /**
     * Timer for the charts: the background thread ticks every 100 ms, advances elapsedSeconds by
     * 0.1 and sets axis ranges, and each tick's publishProgress makes onProgressUpdate add points
     * and repaint on the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... contexts) {
            // Tick counter passed to publishProgress; onProgressUpdate does not read its value.
            int i = 0;
            //refresh the charts every 100 ms
            while (true) {
                // Any exception is printed and the loop continues, which is how cancel(true) ends
                // the task: the interrupt breaks the sleep, the catch absorbs it, and the next
                // pass finds isCancelled() true and returns.
                try {
                    // Plot time advances by tick count, not by sensor timestamps, e.g. 50 ticks
                    // put elapsedSeconds at 5.0.
                    Thread.sleep(100);
                    // y
                    double yMinValue = accelRenderer.s0();
                    double yMaxValue = accelRenderer.u0();
                    double yMinValueBaro = baroRenderer.s0();
                    double yMaxValueBaro = baroRenderer.u0();

                    //advance the chart time
                    elapsedSeconds = elapsedSeconds + 0.1;
                    // Checked after the sleep and after elapsedSeconds has already moved, so a
                    // cancelled task still adds one last 0.1.
                    if (this.isCancelled()) {
                        return "COMPLETE!";
                    } else {
                        // While both values still equal plus or minus Double.MAX_VALUE, the axis
                        // calls are skipped and only publishProgress runs.
                        if ((yMinValue == Double.MAX_VALUE || yMinValue == -Double.MAX_VALUE) &&
                                (yMaxValue == Double.MAX_VALUE || yMaxValue == -Double.MAX_VALUE)) {
                            //no bounds yet, don't update the renderer
                            //continue looping
                        } else {
                            //bounds are set so we can update the axes
                            //get the series
                            XYSeries series = accelDataset.d(1);
                            //get the last x value
                            double lastX = series.l();
                            //lastX minus the ry
                            double minX = lastX - Math.abs(yMinValue - yMaxValue);
                            // Paused and running states pass different flags to l1 and C1; only
                            // the running branch passes lastX and minX to o1 and q1, where minX
                            // comes from the y spread, e.g. lastX 30 with values -2 and 2 gives
                            // minX 26.
                            if (pauseToggle == 1) {
                                //if paused
                                accelRenderer.l1(true, true);
                                accelRenderer.C1(true, false);
                            } else {
                                accelRenderer.l1(false, true);
                                accelRenderer.C1(true, true);
                                accelRenderer.o1(lastX);
                                accelRenderer.q1(minX);
                            }
                        }
                        // Same pattern for the pressure chart, reading the series at index 0 of
                        // baroDataset.
                        if ((yMinValueBaro == Double.MAX_VALUE || yMinValueBaro == -Double.MAX_VALUE) &&
                                (yMaxValueBaro == Double.MAX_VALUE || yMaxValueBaro == -Double.MAX_VALUE)) {
                            // continue looping
                        } else {
                            baroRenderer.G0();
                            //get dataset
                            XYSeries series = baroDataset.d(0);
                            //get last x value
                            double lastX = series.l();
                            //lastX minus the ry
                            double minX = lastX - Math.abs(yMinValue - yMaxValue);
                            if (pauseToggle == 1) {
                                //if paused
                                baroRenderer.l1(true, true);
                                accelRenderer.C1(true, false);
                            } else {
                                baroRenderer.l1(false, true);
                                accelRenderer.C1(true, true);
                                baroRenderer.o1(lastX);
                                baroRenderer.q1(minX);
                            }
                        }//end barometer chart updates
                        // Queues onProgressUpdate on the UI thread, where the chart series are
                        // changed.
                        publishProgress(i);
                        i++;
                    }
                } catch (Exception ex) {
                    // an exception has occured!
                    ex.printStackTrace();
                }//end catching exception
            }// end while
        } // end doInBackground

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //This method is called to update the UI
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread once per tick; while the newest x is below 24, e.g. 15, the
            // values 15 - 21 = -6 and 15 are passed to q1 and o1.
            super.onProgressUpdate(values);
            //check paused state to add to the renderer datasets
            if (pauseToggle != 1) {
                //add the element to the renderer dataset
                xSeries.a(elapsedSeconds - totalPauseTime, accelX);
                ySeries.a(elapsedSeconds - totalPauseTime, accelY);
                zSeries.a(elapsedSeconds - totalPauseTime, accelZ);
                // Pressure is plotted against the raw elapsedSeconds and only once a reading has
                // arrived.
                if (pressure != 0.0) {
                    pressureSeries.a(elapsedSeconds, pressure);
                }
            }
            //accelerometer chart
            //get the last (newest) x point
            double lastX = accelDataset.d(1).l();
            //while the last x point is below 24
            if ((lastX - 21) < 3) {
                //set min bounds for viewport
                accelRenderer.q1(lastX - 21);
                //set max bounds for viewport
                accelRenderer.o1(lastX);
            }
            //only repaint when not paused
            if (accelChartView != null) {
                // Repaint is skipped while paused, so the chart keeps its last frame even though
                // the calls above still run.
                if (pauseToggle != 1) {
                    //repaint chart
                    accelChartView.c();
                }
            }  //end if pauseToggle != 1 for paused/unpaused state
            //Barometer chart
            if (baroDataset.d(0).l() - 21 < 3) {
                baroRenderer.q1(lastX - 21);
                //set max bounds for viewport
                baroRenderer.o1(lastX);
            }
            //only repaint when not paused
            if (baroChartView != null) {
                if (pauseToggle != 1) {
                    //repaint chart
                    baroChartView.c();
                }//end repaint
            } //end if pauseToggle != 1 for paused/unpaused state
        }//end onProgressUpdate
    } //end inner class Update()

    /**
     * Pressure-only variant of Update with the same 100 ms loop, elapsedSeconds step, cancellation
     * path and pause handling; it plots pressure without the non-zero check and computes minX from
     * the pressure chart's own y values.
     */
    protected class UpdateBarometer extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... contexts) {
            int i = 0;
            //refresh the chart every 100 ms
            while (true) {
                try {
                    Thread.sleep(100);
                    //get bounding y values
                    double yMinValueBaro = baroRenderer.s0();
                    double yMaxValueBaro = baroRenderer.u0();
                    //advance the chart time
                    elapsedSeconds = elapsedSeconds + 0.1;
                    if (this.isCancelled()) {
                        return "COMPLETE!";
                    } else {
                        //barometer chart
                        if ((yMinValueBaro == Double.MAX_VALUE || yMinValueBaro == -Double.MAX_VALUE) &&
                                (yMaxValueBaro == Double.MAX_VALUE || yMaxValueBaro == -Double.MAX_VALUE)) {
                            //no bounds yet, don't update the renderer
                            //continue looping
                        } else {
                            //bounds are set so we can update the axes
                            baroRenderer.G0();
                            //get dataset
                            XYSeries series = baroDataset.d(0);
                            //get last x value
                            double lastX = series.l();
                            //lastX minus the ry
                            double minX = lastX - Math.abs(yMinValueBaro - yMaxValueBaro);
                            if (pauseToggle == 1) {
                                //if paused
                                baroRenderer.l1(true, true);
                            } else {
                                baroRenderer.l1(false, true);
                                baroRenderer.o1(lastX);
                                baroRenderer.q1(minX);
                            }
                        }//end bounds check
                        publishProgress(i);
                        i++;
                    }
                } catch (Exception ex) {
                    // an exception has occured!
                    ex.printStackTrace();
                }//end catching exception
            }// end while
        } // end doInBackground

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        //This method is called to update the UI
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Adds a pressure point on every unpaused tick, including 0.0 before any reading has
            // arrived.
            super.onProgressUpdate(values);
            //check paused state to add to the renderer datasets
            if (pauseToggle != 1) {
                //add the element to the renderer dataset
                pressureSeries.a(elapsedSeconds, pressure);
            }
            //barometer chart
            //get the last (newest) x point
            double lastX = baroDataset.d(0).l();
            //while the last x point is below 24
            if ((lastX - 21) < 3) {
                //set min bounds for viewport
                baroRenderer.q1(lastX - 21);
                //set max bounds for viewport
                baroRenderer.o1(lastX);
            }
            //only repaint when the pauseToggle variable is not equal to 1
            if (baroChartView != null) {
                if (pauseToggle != 1) {
                    //repaint chart
                    baroChartView.c();
                }//end if pauseToggle != 1 statement
            } //end if baroChartView not null
        }//end onProgressUpdate
    }//end inner class UpdateBarometer

    /**
     * Called for each event from any of the four registered sensors; after updating that sensor's
     * fields it formats all ten current values, logs a row when recording and unpaused, writes the
     * buffer out every 100 rows and refreshes the readouts.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                //acceleration
                case Sensor.TYPE_ACCELEROMETER:
                    // Converts m/s² to g, e.g. 19.6 / 9.8 = 2.0, which the text view shows as
                    // 2.00.
                    accelX = event.values[0] / 9.8;
                    accelY = event.values[1] / 9.8;
                    accelZ = event.values[2] / 9.8;
                    break;
                //gyroscope
                case Sensor.TYPE_GYROSCOPE:
                    // Gyroscope and linear-acceleration values are logged and shown as the sensor
                    // reports them, without conversion.
                    gyroX = event.values[0];
                    gyroY = event.values[1];
                    gyroZ = event.values[2];
                    break;
                //barometer
                case Sensor.TYPE_PRESSURE:
                    // The pressure value is stored as reported; the chart series is labelled hPa.
                    pressure = event.values[0];
                    break;
                //linear acceleration
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    linAccelX = event.values[0];
                    linAccelY = event.values[1];
                    linAccelZ = event.values[2];
                    break;
            }
        // All values are formatted on every event, so a row written after a gyroscope event
        // repeats the last accelerometer, linear and pressure values.
        String gyroXStr = valueFormat.format(gyroX);
        String gyroYStr = valueFormat.format(gyroY);
        String gyroZStr = valueFormat.format(gyroZ);
        String pressureStr = valueFormat.format(pressure);
        String linAccelXStr = valueFormat.format(linAccelX);
        String linAccelYStr = valueFormat.format(linAccelY);
        String linAccelZStr = valueFormat.format(linAccelZ);
        String accelXStr = valueFormat.format(accelX);
        String accelYStr = valueFormat.format(accelY);
        String accelZStr = valueFormat.format(accelZ);
            //if recording started and not set to record local time
            if (recordingState == 1 && pauseToggle == 0 && elapsedOffset >= 0 && useLocalTime == false) {
                // Elapsed seconds from the start tap, e.g. 1250 ms later gives 1.25; it is
                // appended with Java's default double formatting rather than valueFormat, so it
                // always uses a point as the decimal mark.
                recordTime = (((double) System.currentTimeMillis() - recordStartTime) / 1000);
                logBuffer.add(recordTime + separator);
                logBuffer.add(accelXStr + separator);
                logBuffer.add(accelYStr + separator);
                logBuffer.add(accelZStr + separator);
                logBuffer.add(linAccelXStr + separator);
                logBuffer.add(linAccelYStr + separator);
                logBuffer.add(linAccelZStr + separator);
                logBuffer.add(gyroXStr + separator);
                logBuffer.add(gyroYStr + separator);
                logBuffer.add(gyroZStr + separator);
                logBuffer.add(pressureStr + "\n");
                // Counted per row, not per string, so 100 rows mean 1100 buffered strings.
                sampleCount ++;
            }
            //if recording started and set to record local time
            if (recordingState == 1 && pauseToggle == 0 && elapsedOffset >= 0 && useLocalTime == true) {
                // Time of day as hours:minutes:seconds:milliseconds, with a colon before the
                // milliseconds as well.
                SimpleDateFormat localSdf = new SimpleDateFormat("HH:mm:ss:SSS");
                String currentLocalTime = localSdf.format(new Date());
                logBuffer.add(currentLocalTime + separator);
                logBuffer.add(accelXStr + separator);
                logBuffer.add(accelYStr + separator);
                logBuffer.add(accelZStr + separator);
                logBuffer.add(linAccelXStr + separator);
                logBuffer.add(linAccelYStr + separator);
                logBuffer.add(linAccelZStr + separator);
                logBuffer.add(gyroXStr + separator);
                logBuffer.add(gyroYStr + separator);
                logBuffer.add(gyroZStr + separator);
                logBuffer.add(pressureStr + "\n");
                sampleCount ++;
            }
        // Writes the buffered rows to the open logWriter every 100 rows so the buffer does not
        // keep growing during long recordings; the last partial batch is written by the stop
        // branch or onDestroy.
        if (sampleCount == 100) {
            String logString = "";
            for (String s : logBuffer) {
                logString = logString + s;
            }
            try {
                // A failed append is only printed; the buffer is still cleared below, so those
                // rows are not retried.
                logWriter.append(logString);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            logBuffer.clear();
        } //end if sampleCount = 100
            // Readouts update on every event, whether recording or not and also while paused.
            accelXText.setText("x: " +  accelXStr + " ");
            accelYText.setText("y: " +  accelYStr + " ");
            accelZText.setText("z: " +  accelZStr + " ");
            gyroXText.setText("x: " +  gyroXStr + " ");
            gyroYText.setText("y: " +  gyroYStr + " ");
            gyroZText.setText("z: " +  gyroZStr + " ");
            // The pressure readout uses the same two-decimal format as the others.
            pressureText.setText("x: " +  pressureStr + " ");
            linAccelXText.setText("x: " + linAccelXStr + " ");
            linAccelYText.setText("y: " + linAccelYStr + " ");
            linAccelZText.setText("z: " + linAccelZStr + " ");
    }//end onSensorChanged, event
}
