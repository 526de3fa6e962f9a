/*
 * Turns accelerometer and magnetometer readings into azimuth, pitch and roll. It shows them as
 * coloured text and as a three-line scrolling chart, and can record them to a CSV file.
 * onSensorChanged keeps the latest vector from each sensor and writes the angles in degrees to
 * shared fields. The Update background task ticks every 100 ms, advances elapsedTime and, on the
 * main thread, appends those angles to the chart series. The floating button cycles recordState:
 * the first press opens the log and the second closes it, asks for a name, renames the file and
 * shares it. The pause button toggles pauseState, which freezes the text, the chart and logging,
 * and adds up paused seconds in savedPauseTime.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.app.ActionBar;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class OrientationGraphFragment extends Fragment implements SensorEventListener {

    private SensorManager sensorManager;
    Sensor accelerometer;
    Sensor magneticField;
    /**
     * Latest raw vectors from each sensor, stored as the event's own values arrays. Each stays
     * null until that sensor reports, and no orientation is computed until both are set.
     */
    float[] accelerometerValues;
    float[] magneticValues;
    /**
     * Only read in the two logging guards, where it must be non-negative for rows to be recorded.
     */
    double timeOffset;
    /**
     * Chart clock in seconds, driven by the background task's ticks (0.1 per tick) rather than by
     * the wall clock, and not reset by recording.
     */
    double elapsedTime;
    String timeText;
    String azimuthLabel;
    String pitchLabel;
    String rollLabel;
    String azimuthText;
    String pitchText;
    String rollText;
    /**
     * Latest angles in degrees, written in onSensorChanged and read by onProgressUpdate to plot
     * the next chart point.
     */
    float azimuthDegrees;
    float pitchDegrees;
    float rollDegrees;
    TextView azimuthView; //x_values
    TextView rollView;  //y_values
    TextView pitchView; //z_values
    boolean GraphInclinometerEnabled;
    private final SimpleDateFormat sFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    DecimalFormat mDecimalFormat = new DecimalFormat("0.000");
    /**
     * Wall-clock milliseconds at which the current recording began; the elapsed-seconds column in
     * the CSV is measured from here.
     */
    double mStartTime = 0;
    /**
     * Seconds since mStartTime for the most recent logged row.
     */
    double lastSampleSeconds = 0;
    private boolean useCommaSeparator;
    boolean useLocalTime;
    private GraphicalView mChartView;
    private XYSeries azimuthSeries;
    private XYSeries rollSeries;
    private XYSeries pitchSeries;
    /**
     * Open only between the first and second fab presses (recordState 1); the batched rows in
     * dataPoints are appended to it.
     */
    private BufferedWriter logWriter;
    /**
     * Field separator for the CSV, chosen again on every fab press from the "comma" preference:
     * "," when it is true, ";" when false.
     */
    String separator = ",";
    File storageDirectory = Environment.getExternalStorageDirectory();
    /**
     * Rows buffered since the last write; at 200 the buffer is appended to the log and this drops
     * back to 0.
     */
    private int resolution;
    /**
     * Default log name built from the recording start time, later replaced by what the user types.
     */
    private String fileName = "";
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    protected Update updateTask;
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
    InputMethodManager inputMethodManager;
    /**
     * Pause bookkeeping: start and stop stamps are uptime milliseconds, while timeSpentPaused and
     * savedPauseTime hold whole seconds.
     */
    long startPauseTime = 0;
    long stopPauseTime = 0;
    long timeSpentPaused = 0;
    long savedPauseTime = 0;
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    /**
     * Pending CSV text, four strings per row (time, azimuth, pitch, roll), the last ending in a
     * newline; joined and written in batches.
     */
    ArrayList<String> dataPoints = new ArrayList<>();
    /**
     * 0 while running, 1 while paused; 2 exists only briefly inside the pause button handler
     * before being reset to 0.
     */
    public int pauseState = 0;
    /**
     * Stored screen orientation choice: 1 locks landscape, any other value locks portrait.
     */
    int orientationSetting = 0;
    /**
     * 0 idle, 1 recording; each fab press adds one, and 2 triggers the stop-and-save path, which
     * resets it to 0.
     */
    int recordState = 0;



    /**
     * Builds the view, binds the text fields, locks the screen orientation, wires the record,
     * pause and restart buttons, sizes chart fonts by display density and creates the three chart
     * series; sensors and the chart view are attached later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        final View rootView = inflater.inflate(R.layout.fragment_inlclinometer_graph, container, false);
        setHasOptionsMenu(true);
        final TextView x_Names = (TextView) rootView.findViewById(R.id.x_values);
        final TextView y_Names = (TextView) rootView.findViewById(R.id.y_values);
        final TextView z_Names = (TextView) rootView.findViewById(R.id.z_values);



        // Sensors are looked up here once and registered in onResume, so this must run before any
        // resume.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);


        //Display a warning if the phone is lacking a compass.
        if (!getActivity().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
            // Only a warning; the fragment keeps running, but without magnetometer events
            // magneticValues stays null and no angles are ever computed.
            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertDialog.setTitle(getString(R.string.magnetometer_not_detected));
            alertDialog.setMessage(getString(R.string.no_magnetometer));
            alertDialog.setPositiveButton("OK", null);
            alertDialog.show();
        }


        // Labels are cached so each sensor event can build its text without a resource lookup.
        azimuthLabel=getResources().getString(R.string.azimuth);
        pitchLabel=getResources().getString(R.string.pitch);
        rollLabel=getResources().getString(R.string.roll);

        azimuthView = (TextView)rootView.findViewById(R.id.x_values);
        rollView = (TextView)rootView.findViewById(R.id.y_values);
        pitchView = (TextView)rootView.findViewById(R.id.z_values);

        azimuthView.setTextColor(Color.rgb(211, 47, 47));
        pitchView.setTextColor(Color.rgb(76, 175, 80));
        rollView.setTextColor(Color.rgb(79, 195, 247));



        long thisTime = System.currentTimeMillis();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The local-time choice is read again in onResume and loadPreferences, so a change made in
        // settings takes effect on the next resume or fab press.
        useLocalTime = preferences.getBoolean("checkboxPrefLocal", false);

        boolean AXEnabled = preferences.getBoolean("axisAX", true);
        boolean PYEnabled = preferences.getBoolean("axisPY", true);
        boolean RZEnabled = preferences.getBoolean("axisRZ", true);

        mRenderer.W(true);
        final FloatingActionButton fab = rootView.findViewById(R.id.fab);
        final ImageButton imageButton = rootView.findViewById(R.id.imageButton);
        ImageButton button = rootView.findViewById(R.id.restart_button);
        long currentTime = SystemClock.uptimeMillis();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Defaults to the current field value (0), which means portrait when the preference was
        // never saved.
        orientationSetting = settings.getInt("orientation", orientationSetting);
        if (orientationSetting == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }



        // Posted so it runs after the first layout pass, forcing the button to be measured again
        // once the view is attached.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });


        // Record button. First press (recordState 0 to 1) opens the log and writes the header;
        // second press (1 to 2) writes the remaining rows, closes the file, asks for a name, then
        // renames and shares the file.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The permission request is asynchronous, so the check below sees the state from
                // before this press; without permission recordState is not incremented and neither
                // branch below runs, so the user presses again once it has been granted.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestWritePermission();
                }

                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    // Only a press made while permission is granted advances the state, so
                    // recording cannot begin without it.
                    recordState = recordState + 1;

                }


                // Reloaded on every press so the header written at start uses the current
                // separator setting.
                loadPreferences();
                if (useCommaSeparator == false) {
                    separator = ";";
                } else {
                    separator = ",";
                }

                // Fixed path that each recording writes to first; the stop path renames it to the
                // chosen name.
                File locationFile = new File(storageDirectory + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordState == 1) {


                    // The pattern contains one space between date and time, and the replaceAll
                    // removes it, joining the two parts into one token.
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = sdf.format(cal.getTime());
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    mStartTime = System.currentTimeMillis();
                    try {
                        // FileWriter without the append flag truncates any earlier log left at
                        // this fixed path.
                        logWriter = new BufferedWriter(new FileWriter(storageDirectory + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + separator + getString(R.string.azimuth)+ separator + getString(R.string.pitch) +separator + getString(R.string.roll) + "\n");
                    } catch (IOException ex) {
                        Log.e("One", "Could not write file " + ex.getMessage());
                        // Resetting to 0 and returning keeps the add icon on the button and stops
                        // any rows from being logged.
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // When the user clicks for the second time on the fab button
                if (recordState == 2) {
                    // this creates a string from the entire list (0 to end)
                    try {
                        // Joins the rows still buffered (fewer than 200) so they reach the file
                        // before it is closed.
                        String dataString = "";
                        for (String val : dataPoints) {
                            dataString += val;
                        }
                        logWriter.append(dataString);
                        logWriter.flush();
                        logWriter.close();
                        dataPoints.clear();
                        recordState = 0;
                    } catch (IOException ex) {
                        // On a write failure the writer is still closed, so the file handle is not
                        // left open.
                        Log.e("One", "Could not write file " + ex.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    // Name dialog: the field is prefilled with the timestamp name, and the rename
                    // and share happen only when OK is pressed.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));
                    // Set an EditText view to get user input
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    // A freshly created EditText has no text, so this leaves fileName as the
                    // timestamp, which is then placed in the field as the editable default.
                    fileName = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(fileName);
                    alert.setView(input);


                    // Runs later, after the code below this listener has already reset
                    // recordState, the icon and the buffer.
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            fileName = input.getText().toString();
                            // The chosen name is stored under "fileName" in the default
                            // preferences.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            // The entered text gets ".csv" appended, so typing "run1" yields
                            // run1.csv in the same folder.
                            File newName = new File(storageDirectory + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                            // The log file is moved to the user-chosen name; if that fails, the
                            // share intent below points at the original file.
                            if (!locationFile.renameTo(newName)) {
                                System.out.println("File was not successfully renamed");
                                newName = locationFile;
                                fileName = "accelerometer_log";
                            }

                            // The authority string has to match the one declared for the
                            // FileProvider, otherwise getUriForFile throws.
                            Uri attachedUri = FileProvider.getUriForFile(
                                    getContext(),
                                    "net.dallatix.physicstoolboxsuitepro.provider",
                                    newName);
                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            // Grants the receiving app read access to the content URI, since it
                            // cannot open the file path directly.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, dataPoints.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, attachedUri);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));
                            // Empty action listener: the Snackbar dismisses itself when its action
                            // is tapped, so the action only serves as a dismiss button.
                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved)+" /PhysicsToolboxSuitePro/" + fileName +".csv" , Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                    .show();

                            // Hides the keyboard that was opened for the name field.
                            InputMethodManager imm = (InputMethodManager) getActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });

                    // show() returns at once, so the reset below runs before the user answers; the
                    // keyboard is toggled open so the name can be typed straight away.
                    alert.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.RESULT_SHOWN, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    dataPoints.clear();
                    // Stopping while paused folds the open pause into savedPauseTime and clears
                    // the pause, so the next recording starts running. With saved 0 and a pause
                    // begun 4000 ms earlier, (4000 + 0) / 1000 adds 4.
                    if (pauseState == 1) {
                        savedPauseTime += (SystemClock.uptimeMillis() - startPauseTime + savedPauseTime) / 1000;
                    }
                    pauseState = 0;
                    imageButton.setImageResource(R.drawable.pause);

                }
            }
        });

        // Pause button: pauseState goes 0 to 1 (pause), and 1 to 2, which is handled at once and
        // reset to 0 (resume).
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseState = (pauseState + 1);

                // The toast appears only while recording; the chart and text still freeze when not
                // recording.
                if (pauseState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    startPauseTime = SystemClock.uptimeMillis();
                    if (recordState == 1)
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_paused, Toast.LENGTH_SHORT).show();

                }

                if (pauseState == 2) {
                    imageButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    stopPauseTime = SystemClock.uptimeMillis();
                    // Pause length in whole seconds, truncated by long division. Pausing 2500 ms
                    // with saved 0 gives 2 and saved becomes 2; a later 3000 ms pause gives (3000
                    // + 2) / 1000 = 3, and saved becomes 5.
                    timeSpentPaused = stopPauseTime - startPauseTime + savedPauseTime;
                    timeSpentPaused = timeSpentPaused / 1000;
                    startPauseTime = 0;
                    stopPauseTime = 0;
                    savedPauseTime = timeSpentPaused + savedPauseTime;
                    if (recordState == 1)
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_resumed, Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Restart swaps in a fresh fragment, clearing the chart, clocks and pause totals.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restart();
            }
        });


        // Each density bucket gets its own margins and a single font size applied four times;
        // higher densities get larger values (14 at low and medium, up to 55 at 640 dpi).
        final int density = getResources().getDisplayMetrics().densityDpi;
        float fontSize = 14;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW: //120
                mRenderer.a0(new int[]{20, 30, 15, 0});
                fontSize = 14;
                mRenderer.j1(fontSize);
                mRenderer.U(fontSize);
                mRenderer.Y(fontSize);
                mRenderer.Z(fontSize);
                break;
            case DisplayMetrics.DENSITY_MEDIUM: //160
                mRenderer.a0(new int[]{20, 30, 15, 0});
                fontSize = 14;
                mRenderer.j1(fontSize);
                mRenderer.U(fontSize);
                mRenderer.Y(fontSize);
                mRenderer.Z(fontSize);
                break;
            case DisplayMetrics.DENSITY_HIGH: //240
                mRenderer.a0(new int[]{20, 30, 15, 0});
                fontSize = 21;
                mRenderer.j1(fontSize);
                mRenderer.U(fontSize);
                mRenderer.Y(fontSize);
                mRenderer.Z(fontSize);
                break;
            case DisplayMetrics.DENSITY_XHIGH: //320
                mRenderer.a0(new int[]{20, 30, 25, 0});
                fontSize = 30;
                mRenderer.j1(fontSize);
                mRenderer.U(fontSize);
                mRenderer.Y(fontSize);
                mRenderer.Z(fontSize);
                break;
            case DisplayMetrics.DENSITY_XXHIGH: //480
                mRenderer.a0(new int[]{20, 45, 50, 0});
                fontSize = 40;
                mRenderer.j1(fontSize);
                mRenderer.U(fontSize);
                mRenderer.Y(fontSize);
                mRenderer.Z(fontSize);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH: //640
                mRenderer.a0(new int[]{20, 55, 75, 0});
                fontSize = 55;
                mRenderer.j1(fontSize);
                mRenderer.U(fontSize);
                mRenderer.Y(fontSize);
                mRenderer.Z(fontSize);
                break;
            default:
                mRenderer.a0(new int[]{20, 35, 25, 0});
                fontSize = 30;
                mRenderer.j1(fontSize);
                mRenderer.U(fontSize);
                mRenderer.Y(fontSize);
                mRenderer.Z(fontSize);
        }

        // Densities between the named buckets, such as 560 dpi, match no case above and fall into
        // default; this block then overrides them with larger values.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) //between XXHDPI and XXXHDPI
        {
            mRenderer.a0(new int[]{20, 65, 105, 0});
            mRenderer.j1(55);
            mRenderer.U(55);
            mRenderer.Y(55);
            mRenderer.Z(55);
        }

        mRenderer.X(true);
        mRenderer.T("");
        mRenderer.Q(true);
        mRenderer.S(Color.rgb(33, 33, 33));
        mRenderer.s1(getString(R.string.time));
        mRenderer.T(getString(R.string.inclinometer));
        mRenderer.A1(getString(R.string.inclinometer));
        mRenderer.c0(true);
        mRenderer.V(true);
        mRenderer.k1(Color.rgb(33, 33, 33));
        mRenderer.R(Color.WHITE);
        mRenderer.l1(true, true);
        mRenderer.C1(true, true);
        mRenderer.y1(Paint.Align.LEFT);

            String mCurrentSeries = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
            XYSeries series = new XYSeries(mCurrentSeries);
            xRenderer.f(Color.rgb(244, 67, 54));
            yRenderer.f(Color.rgb(76, 175, 80));
            zRenderer.f(Color.rgb(33, 150, 243));
            mRenderer.a(xRenderer);
            mRenderer.a(yRenderer);
            mRenderer.a(zRenderer);
            // Field names and titles differ: rollSeries is titled "Pitch" and is given
            // pitchDegrees in onProgressUpdate, while pitchSeries is titled "Roll" and is given
            // rollDegrees, so each line's title matches what it plots.
            azimuthSeries = new XYSeries("Azimuth");
            rollSeries = new XYSeries("Pitch");
            pitchSeries = new XYSeries("Roll");
            dataset.b(azimuthSeries);
            dataset.b(rollSeries);
            dataset.b(pitchSeries);
            new XYSeriesRenderer();

        return rootView;
    }

    /**
     * Stops the chart ticker whenever the fragment leaves the screen, but while recording keeps
     * the sensor listener so rows continue to be logged in the background.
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
     * If the fragment is destroyed mid-recording, the buffered rows are written and the file is
     * closed so the log is complete; this path does not rename or share the file.
     */
    @Override
    public void onDestroy() {
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String dataString = "";
                for (String val : dataPoints) {
                    dataString += val;
                }
                logWriter.append(dataString);
                logWriter.close();
            } catch (IOException ex) {
                Log.e("One", "Could not write file " + ex.getMessage());
            }
            dataPoints.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * Restarts the chart ticker and re-registers the sensors, reapplying display preferences each
     * time the fragment becomes visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first prevents a second registration when the listener was left active by
        // onPause during recording.
        sensorManager.unregisterListener(this);
        // Cancels a leftover task so only one ticker advances elapsedTime; a new instance is
        // needed because an AsyncTask can be executed only once.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());


        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean AXEnabled = preferences.getBoolean("axisAX", true);
        boolean PYEnabled = preferences.getBoolean("axisPY", true);
        boolean RZEnabled = preferences.getBoolean("axisRZ", true);
        boolean line_small = preferences.getBoolean("linesmall", false);
        boolean line_medium = preferences.getBoolean("linemedium", false);
        boolean line_large = preferences.getBoolean("linelarge", false);
        boolean KeepOn = preferences.getBoolean("screen_on", false);
        // When the graph preference is off, the plain inclinometer fragment replaces this one; the
        // rest of this method still runs on this instance.
        GraphInclinometerEnabled = preferences.getBoolean("graphinclinometer", false);
        if (GraphInclinometerEnabled == false) {
            // Graph disabled: replace this fragment in the container
            InclinometerFragment ld = new InclinometerFragment();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, ld);
            ft.commit();
        }

        final Window window = getActivity().getWindow();
        if (KeepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Line width is 3 by default and becomes 1, 3 or 5 for the small, medium or large setting;
        // if several are true, the later check wins, so large takes precedence.
        xRenderer.u(3);
        yRenderer.u(3);
        zRenderer.u(3);
        if (line_small) {
            xRenderer.u(1);
            yRenderer.u(1);
            zRenderer.u(1);
        }
        if (line_medium) {
            xRenderer.u(3);
            yRenderer.u(3);
            zRenderer.u(3);
        }
        if (line_large) {
            xRenderer.u(5);
            yRenderer.u(5);
            zRenderer.u(5);
        }

        useLocalTime = preferences.getBoolean("checkboxPrefLocal", false);
        // SENSOR_DELAY_UI sets how often events arrive, which is also the ceiling on how many rows
        // per second are logged.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
        useLocalTime = preferences.getBoolean("checkboxPrefLocal", false);

        if (KeepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The chart view is created once and kept in the field, so later resumes reuse it instead
        // of adding another view to the layout.
        if (mChartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            mChartView = ChartFactory.b(getActivity(), dataset, mRenderer);
            mRenderer.V(true);
            // Returning true consumes the long press only when it lands on a plotted point.
            mChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mChartView.getCurrentSeriesAndPoint() != null;
                }
            });
            mChartView.addZoomListener(
                    new ZoomListener() {
                        public void zoomApplied(ZoomEvent zoomEvent) {
                            zoomEvent.a();
                        }

                        public void zoomReset() {
                        }
                    },
                    true, true);

            mChartView.a(new PanListener() {
                public void panApplied() {
                }
            });

            // The chart fills its container in both directions.
            layout.addView(mChartView, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                    ActionBar.LayoutParams.FILL_PARENT));
        }
    }

    /**
     * Runs for both sensors. Each event refreshes one stored vector; once both exist, it
     * recomputes the angles, updates the text unless paused, and logs a row while recording and
     * not paused.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
             accelerometerValues = event.values;

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magneticValues = event.values;

        // Both vectors are needed because the rotation matrix combines the gravity direction with
        // the magnetic field.
        if (accelerometerValues != null && magneticValues != null) {
            float R[] = new float[9];        // First, we get the rotation matrix
            float I[] = new float[9];
            // getRotationMatrix returns false when it cannot form a matrix, for example in free
            // fall; the previous angles and text then stay in place.
            boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues, magneticValues);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // getOrientation gives radians (azimuth and roll in -π to π, pitch in -π/2 to
                // π/2); a value of π/2 becomes 90.0 degrees and is shown as "90.000".
                azimuthDegrees = (float) Math.toDegrees(orientation[0]);
                pitchDegrees = (float) Math.toDegrees(orientation[1]);
                rollDegrees = (float) Math.toDegrees(orientation[2]);

                    azimuthText = mDecimalFormat.format(azimuthDegrees);
                    pitchText = mDecimalFormat.format(pitchDegrees);
                    rollText = mDecimalFormat.format(rollDegrees);
            }

            long sensorTimeStamp = event.timestamp;
            int currentTimeStampLength = String.valueOf(sensorTimeStamp).length();
            // While paused, the on-screen values stay frozen even though the angles keep updating.
            if (pauseState != 1) {
                // Assign text to TextViews
                azimuthView.setText(azimuthLabel + " " + azimuthText + " ");
                pitchView.setText(pitchLabel + " " + pitchText + " ");
                rollView.setText(rollLabel + " " + rollText + " ");
            }

            // Log values with elapsed seconds
            if (recordState == 1 && pauseState == 0 && timeOffset >= 0 && useLocalTime == false) {
                // Elapsed time from the wall clock, not pause-corrected: a row 1500 ms after start
                // shows "1.500", and pauses only leave a gap in the rows.
                lastSampleSeconds = (System.currentTimeMillis() - mStartTime) / 1000.0;
                timeText = mDecimalFormat.format(lastSampleSeconds);
                 dataPoints.add(timeText + separator);
                 dataPoints.add(azimuthText + separator);
                 dataPoints.add(pitchText + separator);
                 dataPoints.add(rollText + "\n");
                resolution = resolution + 1;
            }

            // Log values with local time
            if (recordState == 1 && pauseState == 0 && timeOffset >= 0 && useLocalTime == true) {
                // The local-time column uses a colon before the milliseconds, for example
                // 14:03:07:250.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
                String timeText = sdf.format(new Date());
                 dataPoints.add(timeText + separator);
                 dataPoints.add(azimuthText + separator);
                 dataPoints.add(pitchText + separator);
                 dataPoints.add(rollText + "\n");
                resolution = resolution + 1;
            }

            // Write to file once 200 lines have been added.
            if (resolution == 200) {
                // Batching keeps file writes to one per 200 rows (800 strings); on a write error
                // the batch is still cleared, so those rows are lost.
                String dataString = "";
                for (String val : dataPoints) {
                    dataString += val;
                }
                try {
                    logWriter.append(dataString);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                resolution = 0;
                dataPoints.clear();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Cancels the ticker and sensors before the replacement, so the old instance stops feeding
     * data once the new one starts.
     */
    private void restart() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        OrientationGraphFragment ld = new OrientationGraphFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, ld);
        ft.commit();
    }

    /**
     * Background ticker: sleeps 100 ms per loop, advances elapsedTime, adjusts the renderer's axis
     * settings, then publishes progress so the main thread can add chart points.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() { // What it does before the task executed
            super.onPreExecute();
        }

        /**
         * Loops until cancelled. cancel(true) interrupts the sleep, and the catch below swallows
         * that exception; the loop then continues until the isCancelled check ends it.
         */
        @Override
        protected String doInBackground(Context... params) {
            int j = 0;
            // Updating chart
            while (true) {
                try {
                    Thread.sleep(100);
                    double previousAxisValue = mRenderer.s0();
                    double maxAxisValue = mRenderer.u0();
                    elapsedTime = elapsedTime + 0.1;
                    // The cancellation check comes after elapsedTime has already been advanced, so
                    // the final tick still adds 0.1.
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }
                    // The axis adjustment runs only once at least one of the two renderer values
                    // is finite, i.e. not ±Double.MAX_VALUE.
                    if (previousAxisValue != Double.MAX_VALUE && previousAxisValue != -Double.MAX_VALUE ||
                            maxAxisValue != Double.MAX_VALUE && maxAxisValue != -Double.MAX_VALUE) {
                        mRenderer.G0();
                        double maxRange = dataset.d(1).l();
                        double range = maxRange - Math.abs(previousAxisValue - maxAxisValue);
                        // While paused, the renderer is given different arguments and the x range
                        // is left unchanged; otherwise it is reset around the latest data.
                        if (pauseState == 1) {
                            mRenderer.l1(true, true);
                        } else {
                            mRenderer.l1(false, true);
                            mRenderer.o1(maxRange);
                            mRenderer.q1(range);
                        }
                    }
                    // The counter value itself is unused by onProgressUpdate; publishing only
                    // moves the chart update onto the main thread.
                    publishProgress(j);
                    j++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Adds one point per series at x = elapsedTime - savedPauseTime; with elapsedTime 12.0 and
         * 5 paused seconds, the point lands at 7.0, so paused stretches leave no gap in the chart.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(pauseState !=1) {
                azimuthSeries.a(elapsedTime - savedPauseTime, azimuthDegrees);
                rollSeries.a(elapsedTime - savedPauseTime, pitchDegrees);
                pitchSeries.a(elapsedTime - savedPauseTime, rollDegrees);
            }
            rollSeries.l();
            double maxRange = dataset.d(1).l();
            double range = maxRange - 21;
            if (range < 3) {
                mRenderer.q1(range);
                mRenderer.o1(maxRange);
            }
            // Redraws only when the chart exists and the display is not paused.
            if (mChartView != null && pauseState != 1) {
                mChartView.c();
            }
        }
    }

    /**
     * Refreshes the CSV separator choice and the local-time choice; called on every fab press.
     */
    private void loadPreferences() {
        //Read shared preferences and assign variables
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        useCommaSeparator = preferences.getBoolean("comma", true);
        useLocalTime = preferences.getBoolean("checkboxPrefLocal", false);

        preferences.getBoolean("fastest", false);
        preferences.getBoolean("game", false);
        preferences.getBoolean("ui", false);
        preferences.getBoolean("normal", false);
    }


    /**
     * Shows an explanation only when write permission is denied; pressing OK asks the system with
     * request code 1. The answer arrives later, so a new press is needed to start recording.
     */
    public void requestWritePermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertDialog.setTitle(getString(R.string.permission_required));
            alertDialog.setMessage(R.string.write_file_permission);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            alertDialog.show();
        }
    }
}
