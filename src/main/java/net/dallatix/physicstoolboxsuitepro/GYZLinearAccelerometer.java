/*
 * Shows the device's linear acceleration as live text and a scrolling time chart, and can log the
 * readings to a CSV file and share it. Sensor callbacks store the latest offset-corrected x, y, z
 * values and their magnitude, and queue CSV pieces while recording. A background Update task ticks
 * every 100 ms and hands each tick to the UI thread, which turns the latest values into chart
 * points. The floating button steps recordState through start and stop, the play button steps
 * playState through pause and resume, and both share the pause bookkeeping used for chart times.
 * onCreateView must run before onResume, which builds the chart in the inflated view, starts the
 * task and registers the sensor; onPause and onDetach expect that task to exist.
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

/**
 * On creation and again on each resume, the axis preferences are checked and this fragment
 * replaces itself with a sibling unless the combination is G, Y and Z shown with X hidden, or all
 * four hidden.
 */
public class GYZLinearAccelerometer extends Fragment implements SensorEventListener {

    private GraphicalView chartView;

    /**
     * Y-component points over time, filled by onProgressUpdate and registered with the dataset in
     * onCreateView.
     */
    private org.achartengine.model.XYSeries seriesY;
    private org.achartengine.model.XYSeries seriesZ;

    /**
     * Created afresh in each onResume; cancelled in onPause, onDetach and
     * returnToLinearAcceleration.
     */
    protected  Update updateTask;

    /**
     * Kept from the stop branch of the record button, where it forces the soft keyboard open for
     * the file-name dialog.
     */
    InputMethodManager i;

    /**
     * Five-decimal text of the latest corrected reading, used as the axis columns of each CSV row.
     */
    public String xString;
    public String yString;
    public String zString;

    /**
     * Wall-clock time at which recording started; the CSV time column is seconds since this
     * instant.
     */
    double startMillis= 0;

    /**
     * Line renderers for the chart; onResume sets all three to the same width from the line-size
     * preferences.
     */
    XYSeriesRenderer rendererX = new XYSeriesRenderer();
    XYSeriesRenderer rendererY = new XYSeriesRenderer();
    public XYSeriesRenderer rendererZ = new XYSeriesRenderer();

    /**
     * Sample-rate choices read in loadPreferences; onResume registers the sensor at the rate of
     * each flag that is set, and at the fastest rate when none is.
     */
    private boolean isFastest;
    private boolean isGameMode;
    private boolean isNormalMode;
    private boolean isUiMode;
    /**
     * When set, each chart point is the mean of the last four ticks rather than the latest
     * reading.
     */
    private boolean movingAverage;

    /**
     * CSV column separator. loadPreferences swaps it to ";" when the locale's decimal separator is
     * a comma, so that a value formatted as 1,23456 is not split across two columns.
     */
    String separator=",";

    /**
     * Two-decimal magnitude text, shown on screen and written as the last CSV column.
     */
    private String totalGString;
    boolean useLocalTime;
    double totalG=0.0;


    /**
     * Reassigned several times in onCreateView; the instance created last there is the one passed
     * to the dataset.
     */
    private org.achartengine.model.XYSeries totalSeries;

    /**
     * Three decimals for the elapsed-seconds column. Like the other formats, it follows the
     * default locale's decimal separator, which is why the CSV separator depends on it.
     */
    DecimalFormat shortFormat = new DecimalFormat("0.000");
    DecimalFormat preciseFormat = new DecimalFormat("0.00000");
    TextView xValueText;
    TextView yValueText;
    TextView zValueText;
    TextView totalGText;
    TextView valueGText;
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Counts samples, not strings; each recorded sample adds five strings to dataBuffer.
     */
    private int bufferCount=0;
    /**
     * Starts as a timestamp name when recording begins and becomes the name typed in the save
     * dialog.
     */
    private String fileName="";
    /**
     * Open from the start of a recording until stop or onDetach; batches of rows are appended
     * while it is open.
     */
    private BufferedWriter logWriter;

    /**
     * Calibration offsets read in onResume from preferences and subtracted from each raw reading
     * in onSensorChanged.
     */
    float offsetX;
    float offsetY;
    float offsetZ;

    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();

    /**
     * Uptime at which the current pause began; zeroed after a resume.
     */
    long pauseStart = 0;
    long pauseEnd = 0;
    /**
     * Total paused milliseconds so far. onProgressUpdate subtracts it from the tick time, in
     * seconds, so the chart skips paused spans.
     */
    long pausedTime = 0;
    double sampleTime;
    /**
     * Chart time in seconds, advanced by 0.1 on each background tick rather than taken from sensor
     * timestamps.
     */
    double elapsedTime;

    /**
     * Running sum of earlier pauses; each resume, or a stop while paused, folds the latest pause
     * into it.
     */
    long totalPausedMillis=0;
    /**
     * Two decimals for the on-screen values and the magnitude column.
     */
    DecimalFormat totalFormat = new DecimalFormat("0.00");
    private SensorManager sensorManager;

    /**
     * Latest corrected components, written by the sensor callback and read by onProgressUpdate on
     * each tick.
     */
    private float accelX = 0.0f;
    private float accelY = 0.0f;
    private float accelZ = 0.0f;

    /**
     * Pending CSV pieces, five per sample with the last ending in a newline, written to logWriter
     * in batches of 100 samples or at stop.
     */
    ArrayList<String> dataBuffer = new ArrayList<String>();

    /**
     * 0 while running and 1 while paused; the play button briefly raises it to 2 and then resets
     * it to 0.
     */
    public int playState = 0;
    String timeString;
    /**
     * 0 when idle, 1 while recording; the record button moves it to 2 to stop, and the stop branch
     * then returns it to 0.
     */
    int recordState=0;
    double elapsedSeconds=0;

    /**
     * Set in onCreateView from the default-locale symbols and read by loadPreferences to pick the
     * CSV separator.
     */
    char decimalSeparator;
    /**
     * Four-slot ring buffers for the moving average; index is the next slot to write and wraps
     * from 3 back to 0.
     */
    float[] historyX=new float[4];
    float[] historyY=new float[4];
    float[] historyZ=new float[4];
    float[] historyTotal=new float[4];
    int index=0;

    /**
     * When the preference is set, onResume swaps this fragment for the FFT view.
     */
    boolean isFftLinear=false;

    /**
     * Reads the preferences that affect sampling and recording. decimalSeparator must already be
     * set by onCreateView; if it is neither ',' nor '.', the separator keeps its previous value.
     * Runs in onResume and on every record-button tap, so a recording uses the settings current at
     * its start.
     */
    private void loadPreferences(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(decimalSeparator==',')
            separator=";";
        if(decimalSeparator=='.')
            separator=",";
        useLocalTime = prefs.getBoolean("checkboxPrefLocal",false);
        isFastest=prefs.getBoolean("fastest",false);
        isGameMode=prefs.getBoolean("game",false);
        isUiMode=prefs.getBoolean("ui",false);
        isNormalMode=prefs.getBoolean("normal",false);
        movingAverage=prefs.getBoolean("movingaverage",false);
        isFftLinear=prefs.getBoolean("fftlinear",false);
    }

    /**
     * Stops the chart task and sensor callbacks before swapping fragments, so neither keeps
     * working after this view is replaced.
     */
    private void returnToLinearAcceleration() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        Fragment fragment;
        fragment = new LinearAccelerationFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Shows an explanation dialog only while write permission is missing; the system request
     * starts when OK is tapped. The result comes back later, so the tap that triggered this still
     * sees no permission and does not start recording; a later tap does.
     */
    public void requestStoragePermission(){
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //Prompt the user once explanation has been shown
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });
            builder.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_linear_acceleration,
                container, false);
        BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;

                // The graph item is the current screen, so it leaves fragment null and nothing is
                // replaced.
                switch (item.getItemId()) {
                    case R.id.graph:
                        fragment = null;
                        break;
                    case R.id.multichart:
                        fragment = new LinearAccelerometerMultipleGXYZ();
                        break;
                    case R.id.vector:
                        fragment = new VectorLinearFragment();
                        break;
                }
                if (fragment != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }
                // Returning false leaves the tapped item unselected in the bottom bar.
                return false;
            }
        });

        xValueText = (TextView) rootView.findViewById(R.id.x_values);
        yValueText = (TextView) rootView.findViewById(R.id.y_values);
        zValueText = (TextView) rootView.findViewById(R.id.z_values);
        TextView scaleText = (TextView) rootView.findViewById(R.id.max_range_textView);
        valueGText = (TextView) rootView.findViewById(R.id.valueg);
        totalGText = (TextView) rootView.findViewById(R.id.total_g_force);
        totalGText.setText(getString(R.string.total_acceleration));

        // Each axis visibility flag defaults to true when it has never been saved.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showG = prefs.getBoolean("axisLG",true);
        boolean showX = prefs.getBoolean("axisLX",true);
        boolean showY = prefs.getBoolean("axisLY",true);
        boolean showZ = prefs.getBoolean("axisLZ",true);

        // Each matching combination commits a replacement; the checks are mutually exclusive, so
        // at most one transaction commits.
        if(showG && showX && showY && showZ) {
            Fragment accelerometer = new GXYZLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();

        }
        if(showG && showX && showY && !showZ) {
            Fragment accelerometer = new GXYLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();

        }
        if(showG && showX && !showY && showZ) {
            Fragment accelerometer = new GXZLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();

        }
        if(showG && showX && !showY && !showZ) {
            Fragment accelerometer = new GXLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();
        }
        if(!showG && showX && !showY && !showZ) {
            Fragment fragment = new XLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && !showX && showY && !showZ) {
            Fragment fragment = new YLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && !showX && !showY && showZ) {
            Fragment fragment = new ZLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && showX && showY && showZ) {
            Fragment fragment = new LinearAccelerationFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && showX && showY && !showZ) {
            Fragment fragment = new XYLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && showX && !showY && showZ) {
            Fragment fragment = new XZLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && !showX && showY && showZ) {
            Fragment fragment = new YZLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(showG && !showX && showY && !showZ) {
            Fragment accelerometer = new GYLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();
        }
        if(showG && !showX && !showY && showZ) {
            Fragment accelerometer = new GZLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();
        }
        if(showG && !showX && !showY && !showZ) {
            Fragment accelerometer = new GLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();
        }
        // The manager is kept for onResume, where listeners are registered, and for the methods
        // that unregister them.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        chartRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        ImageButton playButton=(ImageButton) rootView.findViewById(R.id.imageButton);
        ImageButton returnButton=(ImageButton) rootView.findViewById(R.id.restart_button);
        final long uptimeMilliseconds = SystemClock.uptimeMillis();
        final SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        Locale locale=Locale.getDefault();
        DecimalFormatSymbols symbols=new DecimalFormatSymbols();
        // Captured before any loadPreferences call, which depends on it.
        decimalSeparator=symbols.getDecimalSeparator();
        // Posted so the layout request runs after the current layout pass has placed the button.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Each tap advances recordState only when write permission is held: from 0 to 1 it opens
        // the log and starts, and from 1 to 2 it writes the remainder, closes the file and opens
        // the save dialog.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Runtime permission prompts exist only from Android M onward; on older versions
                // the manifest grant is checked directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();}
                if(getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    File appFolder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    boolean foldercreated = true;
                    if (!appFolder.exists()) {
                        // mkdir creates only the last path element, which is enough because the
                        // external storage root already exists.
                        foldercreated = appFolder.mkdir();
                    }
                    recordState++;
                }
                loadPreferences();
                    // Samples are always written to this fixed name first; the save dialog renames
                    // the file afterwards.
                    final File sdCard = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                    if (recordState == 1) {
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                        fileName = sdf.format(cal.getTime());
                        // Drops the space between date and time, so the pattern yyyy-MM-dd
                        // HH.mm.ss yields yyyy-MM-ddHH.mm.ss.
                        fileName = fileName.replaceAll("\\s+", "");

                        Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                        startMillis = System.currentTimeMillis();
                        try {
                            // FileWriter without append mode truncates any earlier log of the same
                            // name before the header row is written.
                            logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                            logWriter.write("time" + separator + "ax" + separator + "ay" + separator + "az" + separator + "aT" + "\n");
                        } catch (IOException e) {
                            Log.e("One", "Could not write file " + e.getMessage());
                            // A failed open returns to idle, so the icon stays unchanged and the
                            // next tap tries again.
                            recordState = 0;
                        }
                        // The stop icon is shown only when the writer opened, which keeps the icon
                        // in step with recordState.
                        if (recordState == 1) {
                            fab.setImageResource(R.drawable.ic_action_av_stop);
                        }
                    }
                    if (recordState == 2) {
                        Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                        try {
                            // Batches of 100 samples were written during recording; this
                            // concatenates the rest of the buffer into one append before closing.
                            Iterator<String> dataIterator = dataBuffer.iterator();
                            String result = "";
                            while (dataIterator.hasNext()) {
                                result += dataIterator.next();
                            }
                            logWriter.append(result);
                            logWriter.flush();
                            logWriter.close();
                            dataBuffer.clear();
                            recordState = 0;
                        } catch (IOException e) {
                            Log.e("One", "Could not write file " + e.getMessage());
                            try {
                                logWriter.close();
                            } catch (IOException closeError) {
                                Log.e("One", "Could not close file " + closeError.getMessage());
                            }
                        }
                        // The dialog's text starts as the timestamp name; append leaves the cursor
                        // after it for editing.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.file_name));
                        final EditText input = new EditText(getActivity().getApplicationContext());
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        String message = input.getText().toString();
                        message += fileName;
                        input.setText("");
                        input.append(message);
                        alert.setView(input);

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The confirmed name is saved under the key fileName before the
                                // rename is attempted.
                                fileName = input.getText().toString();
                                SharedPreferences.Editor editor = appPrefs.edit();
                                editor.putString("fileName", fileName);
                                editor.commit();

                                File from = sdCard;
                                File to = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                                // If the rename fails, the log keeps its fixed name and is
                                // shared and reported under that name.
                                boolean fileSaved = from.renameTo(to);
                                if (!fileSaved) {
                                    System.out.println("File was not successfully renamed");
                                    to = from;
                                    fileName = "accelerometer_log";
                                }
                                // Shared through the FileProvider authority with a read grant, so
                                // the receiving app can open the file through the content URI.
                                Uri shareFileUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", to);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                                intent.putExtra(Intent.EXTRA_TEXT, dataBuffer.toString());
                                intent.putExtra(Intent.EXTRA_STREAM, shareFileUri);

                                startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));
                                // The listener does nothing; the action button only lets the user
                                // close the indefinite snackbar.
                                View.OnClickListener myOnClickListener = new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                    }
                                };
                                Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                        .setAction(getString(R.string.dismiss), myOnClickListener)
                                        .show();

                                // Hides the keyboard that was forced open when the dialog
                                // appeared.
                                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                mgr.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            }
                        });
                        alert.show();
                        input.requestFocus();
                        i = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        i.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                        // These resets run as soon as the dialog is shown, before the user
                        // confirms the name.
                        fab.setImageResource(R.drawable.ic_action_add);
                        recordState = 0;
                        dataBuffer.clear();
                        // When recording stops during a pause, the pause so far is folded into the
                        // total and playback resumes. For example, 1500 ms paused on top of 1000
                        // ms already counted gives 2500.
                        if (playState == 1) {
                            pausedTime = SystemClock.uptimeMillis() - pauseStart + totalPausedMillis;
                            totalPausedMillis = pausedTime;
                        }
                        playState = 0;
                        playButton.setImageResource(R.drawable.pause);
                    }
                }

        });
        // Each tap toggles between pause and resume. 0 becomes 1 to pause, and 1 becomes 2, which
        // is handled as a resume and reset to 0.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playState++;
                if (playState == 1) {
                    playButton.setImageResource(R.drawable.play);
                    // Uptime rather than wall clock, so changes to the system time do not distort
                    // the paused duration.
                    pauseStart = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if(playState ==2) {
                    playButton.setImageResource(R.drawable.pause);
                        playState = 0;
                        pauseEnd = SystemClock.uptimeMillis();
                        // pausedTime holds the total paused time in milliseconds. A 2500 ms
                        // pause with nothing accumulated gives 2500.
                        pausedTime = pauseEnd - pauseStart;
                        pausedTime += totalPausedMillis;
                        // Zeroed so a later stop-while-paused calculation cannot reuse a finished
                        // pause.
                        pauseStart = 0;
                        pauseEnd = 0;
                        totalPausedMillis = pausedTime;
                        if (recordState == 1) {
                            Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToLinearAcceleration();
            }
        });

        /*
        Sets the chart margins and text sizes based on the screen density
        so that labels do not overlap and axes stay visible.
         */
        int displayDpi=getResources().getDisplayMetrics().densityDpi;
        // The screen densities listed share some of the same argument values: 120 and 160 match,
        // and densities not listed fall to the final branch.
        if(displayDpi==120) {
            chartRenderer.a0(new int[]{20, 30, 15, 0});
            chartRenderer.j1(14);
            chartRenderer.U(14);
            chartRenderer.Y(14);
            chartRenderer.Z(14);
            totalSeries = new org.achartengine.model.XYSeries("GF");
        }
        else if(displayDpi==160) {
            chartRenderer.a0(new int[]{20, 30, 15,  0});
            chartRenderer.j1(14);
            chartRenderer.U(14);
            chartRenderer.Y(14);
            chartRenderer.Z(14);
            totalSeries = new org.achartengine.model.XYSeries("GF");
        }
        else if(displayDpi==240) {
            chartRenderer.a0(new int[]{20, 35, 25, 0});
            chartRenderer.j1(21);
            chartRenderer.U(21);
            chartRenderer.Y(21);
            chartRenderer.Z(21);
            totalSeries = new org.achartengine.model.XYSeries("GF");
        }
        else if(displayDpi==320) {
            chartRenderer.a0(new int[]{20, 30, 25,  0});
            chartRenderer.j1(28);
            chartRenderer.U(28);
            chartRenderer.Y(28);
            chartRenderer.Z(28);
            totalSeries = new org.achartengine.model.XYSeries("GF");
        }

        else if(displayDpi==480) {
            chartRenderer.a0(new int[]{20, 35, 40, 0});
            chartRenderer.j1(34);
            chartRenderer.U(34);
            chartRenderer.Y(34);
            chartRenderer.Z(34);
            totalSeries = new org.achartengine.model.XYSeries("G-Force");
        }
        else if(displayDpi==640) {
            chartRenderer.a0(new int[]{20, 65, 105, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
            totalSeries = new org.achartengine.model.XYSeries("G-Force");
        }
        else {
            chartRenderer.a0(new int[]{20, 35, 25,  0});
            chartRenderer.j1(28);
            chartRenderer.U(28);
            chartRenderer.Y(28);
            chartRenderer.Z(28);
            totalSeries = new org.achartengine.model.XYSeries("G-Force");
            // Densities strictly between 480 and 640, such as 560, first get the default values
            // and then the 640 values instead.
            if(getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi<640) {
                chartRenderer.a0(new int[]{20, 65, 105, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
            }
        }
        chartRenderer.X(true);
        totalSeries = new org.achartengine.model.XYSeries(getString(R.string.acceleration_stand_alone));
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.accel_vs_time));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.acceleration));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);
        String seriesTitle = getString(R.string.g_force_meter) + (dataset.e() + 1);

        final org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);
        // White, green and blue are set for rendererZ, rendererX and rendererY, in that order.
        rendererZ.f(Color.WHITE);
        rendererX.f(Color.rgb(76, 175, 80));
        rendererY.f(Color.rgb(33, 150, 243));

        chartRenderer.a(rendererX);
        chartRenderer.a(rendererY);
        chartRenderer.a(rendererZ);

        seriesY = new org.achartengine.model.XYSeries("y");
        seriesZ= new org.achartengine.model.XYSeries("z");

        totalSeries = new org.achartengine.model.XYSeries(getString(R.string.acceleration_stand_alone));

        // Only seriesY, seriesZ and totalSeries are passed to the dataset, in this order.
        dataset.b(seriesY);
        dataset.b(seriesZ);
        dataset.b(totalSeries);

        final XYSeriesRenderer renderer = new XYSeriesRenderer();
        return rootView;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        if (recordState == 1 && logWriter != null) {
            try {
                for (String row : dataBuffer) {
                    logWriter.append(row);
                }
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            dataBuffer.clear();
            recordState = 0;
        }
    }

    @Override
    public void onPause() {
        updateTask.cancel(true);
        if(recordState!=1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unregistering first means the registrations below start from a clean state after
        // returning from settings.
        sensorManager.unregisterListener(this);
        loadPreferences();
        // restart the chart update task
        if (updateTask != null
                && updateTask.getStatus() != AsyncTask.Status.FINISHED)
            updateTask.cancel(true);
        // A new task is needed each time, because an AsyncTask instance can be executed only once.
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean showG = prefs.getBoolean("axisLG",true);
        boolean showX = prefs.getBoolean("axisLX",true);
        boolean showY = prefs.getBoolean("axisLY",true);
        boolean showZ = prefs.getBoolean("axisLZ",true);

        boolean lineSmallPref = prefs.getBoolean("linesmall", false);
        boolean lineMediumPref = prefs.getBoolean("linemedium", false);
        boolean lineLargePref = prefs.getBoolean("linelarge", false);

        boolean screen_on = prefs.getBoolean("screen_on", false);
        // The current field values serve as defaults, so a missing key leaves the previous offset
        // in place.
        offsetX = prefs.getFloat("offsetxl", offsetX);
        offsetY = prefs.getFloat("offsetyl", offsetY);
        offsetZ = prefs.getFloat("offsetzl", offsetZ);
        boolean vectorMode = prefs.getBoolean("vector_data_display_linear",false);

        if(isFftLinear){
            Fragment fragment;
            fragment = new FftLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (screen_on) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Width 3 is the default; a set size preference overrides it, and if several are set the
        // last one checked, large, wins.
        rendererX.u((float) 3.0);
        rendererY.u((float) 3.0);
        rendererZ.u((float) 3.0);
        if(lineSmallPref){
            rendererX.u((float)1.0);
            rendererY.u((float)1.0);
            rendererZ.u((float)1.0);
            }
            if(lineMediumPref){
                rendererX.u((float)3.0);
                rendererY.u((float)3.0);
                rendererZ.u((float)3.0);
            }
            if(lineLargePref){
                rendererX.u((float)5.0);
                rendererY.u((float)5.0);
                rendererZ.u((float)5.0);
        }
        // Repeats the redirect from onCreateView so that axis choices changed in settings take
        // effect on return.
        if(showG && showX && showY && showZ) {
            Fragment accelerometer = new GXYZLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();

        }
        if(showG && showX && showY && !showZ) {
            Fragment accelerometer = new GXYLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();

        }
        if(showG && showX && !showY && showZ) {
            Fragment accelerometer = new GXZLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();

        }
        if(showG && showX && !showY && !showZ) {
            Fragment accelerometer = new GXLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();
        }
        if(!showG && showX && !showY && !showZ) {
            Fragment fragment = new XLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && !showX && showY && !showZ) {
            Fragment fragment = new YLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && !showX && !showY && showZ) {
            Fragment fragment = new ZLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && showX && showY && showZ) {
            Fragment fragment = new LinearAccelerationFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && showX && showY && !showZ) {
            Fragment fragment = new XYLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && showX && !showY && showZ) {
            Fragment fragment = new XZLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(!showG && !showX && showY && showZ) {
            Fragment fragment = new YZLinearFragment();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if(showG && !showX && showY && !showZ) {
            Fragment accelerometer = new GYLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();
        }
        if(showG && !showX && !showY && showZ) {
            Fragment accelerometer = new GZLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();
        }
        if(showG && !showX && !showY && !showZ) {
            Fragment accelerometer = new GLinearAccelerometer();
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, accelerometer);
            transaction.commit();
        }

        // Built only once per fragment instance because chartView is kept; getView needs the view
        // inflated in onCreateView.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = org.achartengine.ChartFactory.b(getActivity(),
                    dataset, chartRenderer);
            chartRenderer.V(true);

            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // The long press counts as handled only when it lands on a series point.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });

            chartView.b(new ZoomListener() {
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

            layout.addView(chartView,  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // With no rate preference set, the fastest rate is used.
        if (!isFastest && !isNormalMode && !isUiMode && !isGameMode) {
            Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_FASTEST);
        } else{
            if (isFastest) {
                Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            if(isGameMode) {
                Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            if(isUiMode) {
                Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_UI);
            }

            if(isNormalMode) {
                Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                sensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Index 0, 1 and 2 are the device x, y and z axes of the linear acceleration sensor, in
        // m/s².
        accelX = event.values[0];
        accelY = event.values[1];
        accelZ = event.values[2];

        // Both branches subtract the offset: for offset -0.2, |offset| is 0.2 and a raw 1.0
        // becomes 1.2, the same as 1.0 - (-0.2).
        if(offsetX > 0){
            accelX -= offsetX;
        } else {
            accelX += Math.abs(offsetX);
        }
        if(offsetY > 0){
            accelY -= offsetY;
        } else {
            accelY += Math.abs(offsetY);
        }
        if(offsetZ > 0){
            accelZ -= offsetZ;
        } else {
            accelZ += Math.abs(offsetZ);
        }

        // Euclidean magnitude of the corrected components; x 3, y 4 and z 0 give 5.00.
        totalG = Math.sqrt(accelX*accelX + accelY*accelY + accelZ*accelZ);
        totalGString = totalFormat.format(totalG);
        valueGText.setText(" = " + totalGString);

        String displayX = totalFormat.format(accelX);
        String displayY = totalFormat.format(accelY);
        String displayZ = totalFormat.format(accelZ);

        xString = preciseFormat.format(accelX);
        yString = preciseFormat.format(accelY);
        zString =preciseFormat.format(accelZ);

        // Rows are queued only while recording and not paused, so a pause leaves a gap in the CSV.
        // The time column is seconds since start, or a local clock time when the local-time
        // preference is set.
        if(recordState==1 && playState==0 && sampleTime>=0 && useLocalTime==false){
            elapsedSeconds=(System.currentTimeMillis() - startMillis) / 1000.0d;
            timeString=shortFormat.format(elapsedSeconds);
            dataBuffer.add(timeString + separator);
            dataBuffer.add(xString + separator);
            dataBuffer.add(yString + separator);
            dataBuffer.add(zString + separator);
            dataBuffer.add(totalGString+"\n");
            bufferCount++;}
        if(recordState==1 && playState==0 && sampleTime>=0 && useLocalTime==true){
            // A new formatter per sample gives HH:mm:ss:SSS local time, with milliseconds after
            // the last colon.
            String timeStamp = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            dataBuffer.add(timeStamp + separator);
            dataBuffer.add(xString + separator);
            dataBuffer.add(yString + separator);
            dataBuffer.add(zString + separator);
            dataBuffer.add(totalGString+"\n");
            bufferCount++;
        }
        // The batch is appended when exactly 100 samples have been queued. logWriter is buffered,
        // so the data reaches the file on a later flush or close.
        if(bufferCount==100){
            Iterator<String> dataIterator = dataBuffer.iterator();
            String result="";
            while(dataIterator.hasNext())
                result+=dataIterator.next();
            try {
                logWriter.append(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Both counters reset together, keeping bufferCount equal to the number of samples in
            // dataBuffer.
            bufferCount=0;
            dataBuffer.clear();
        }
        // The trailing spaces pad the labels on screen.
        xValueText.setText("x: "+displayX+" ");
        yValueText.setText("y: "+displayY+" ");
        zValueText.setText("z: "+displayZ+"       ");

    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    /**
     * The thread doing the real work updates the data in the chart represented
     * by the GraphicalView (chartView).
     */
    protected class Update extends AsyncTask<Context, Integer, String> {


        @Override
        protected String doInBackground(Context... params) {
            // Runs until cancelled. cancel(true) interrupts the sleep; that exception is caught
            // and printed, and the following pass returns after its sleep finds isCancelled true.
            int i=0;
            while (true) {
                try {
                    // sleep to slow down the add of entries
                    Thread.sleep(100);
                    double start = chartRenderer.s0();
                    double end = chartRenderer.u0();
                    // Advanced on the background thread and read on the UI thread in
                    // onProgressUpdate.
                    GYZLinearAccelerometer.this.elapsedTime += 0.1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }
                    //makes x axis scroll
                    if((start != java.lang.Double.MAX_VALUE && start != -java.lang.Double.MAX_VALUE) ||
                            (end != java.lang.Double.MAX_VALUE && end != -java.lang.Double.MAX_VALUE)) {
                        double timeMax = dataset.d(0).l();
                        double timeMin = timeMax-Math.abs(start-end);
                        // While paused, only l1 is called and o1 and q1 are not, so the window
                        // stops following new times.
                        if (GYZLinearAccelerometer.this.playState == 1){
                            chartRenderer.l1(true,true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(timeMax);
                            chartRenderer.q1(timeMin);
                        }
                    }
                    // Passes the tick count to onProgressUpdate, which runs on the UI thread where
                    // the series and views are changed.
                    publishProgress(i);
                    i++;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(playState!=1){
                if(movingAverage){
                    // Writes the newest values into the current slot; after four ticks each slot
                    // holds one of the last four readings.
                    historyX[index]=accelX;
                    historyY[index]=accelY;
                    historyZ[index]=accelZ;
                    historyTotal[index]=(float)totalG;
                    index++;
                    if(index==4){
                        index=0;
                    }
                    // Points start only once the last slot has been written, unless that reading
                    // was exactly zero. Readings 1, 2, 3 and 4 plot as 2.5.
                    if(historyX[3]!=0){
                        seriesY.a(elapsedTime - pausedTime/1000, (historyY[0]+historyY[1]+historyY[2]+historyY[3])/4);

                        seriesZ.a(elapsedTime - pausedTime/1000,(historyZ[0]+historyZ[1]+historyZ[2]+historyZ[3])/4);
                        totalSeries.a(elapsedTime - pausedTime/1000,(historyTotal[0]+historyTotal[1]+historyTotal[2]+historyTotal[3])/4);
                    }
                } else {
                    // Each point's time is the tick time minus the paused total in seconds.
                    seriesY.a(elapsedTime - pausedTime / 1000, accelY);
                    seriesZ.a(elapsedTime - pausedTime / 1000, accelZ);
                    totalSeries.a(elapsedTime - pausedTime / 1000, totalG);
                }
            }
            /*
             autoscale range window
             */
            int range=21;
            double timeMax = dataset.d(0).l();
            double timeMin=timeMax-range;
            if(timeMin<3){
                chartRenderer.q1(timeMin);
                chartRenderer.o1(timeMax);
            }
            // Skipped while paused, so the chart stays frozen until play resumes.
            if (chartView != null && playState!=1) {
               chartView.c();
            }
        }
    }
}
