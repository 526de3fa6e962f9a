/*
 * Reads the device barometer, shows the latest reading in Pa, hPa, inHg or mmHg, plots it against
 * time in a scrolling chart, and can log it to a CSV file that is renamed and shared when
 * recording stops. Sensor callbacks store the raw reading in currentPressure, and updateDisplay
 * converts it, shows it and, while a recording runs, buffers time/value lines that are written
 * every 100 samples and on stop. An AsyncTask ticks every 100 ms, advancing timeAxis and adding
 * the current reading to the chart on the UI thread until the user pauses. The play, record and
 * restart buttons, the sensor path and the chart task all share the integer fields playState and
 * recordingState. onResume creates the chart view and the chart task, and onPause relies on that
 * task existing.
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

import digital.display.fragment.DigitalFragment;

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

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class BarometerFragment extends Fragment implements SensorEventListener  {
    private XYMultipleSeriesRenderer chartRenderer;
    /**
     * 0 while the chart runs and 1 while paused; the play button briefly sets it to 2 before
     * returning it to 0, and the chart task loops only while it is not 1.
     */
    public int playState;
    private org.achartengine.model.XYSeries series;
    private XYMultipleSeriesDataset dataset;
    private SensorManager sensorManager;
    protected Update refreshTask;
    private BufferedWriter logWriter;
    private GraphicalView chartView;
    TextView valueView, rangeView;
    boolean showInHg,showMmHg,showHpa, useLocalTime;
    Thread refreshThread;
    private boolean fastMode,gameMode,normalMode;
    /**
     * offset is added to each reading in hPa before unit conversion; sampleRate sets the game-mode
     * refresh delay as 1000 / sampleRate.
     */
    float offset,sampleRate;
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    double sensorBaseline,timeAxis;
    int orientation;
    XYSeriesRenderer seriesRenderer;
    /**
     * recordStartMillis is the wall-clock time when a recording starts; elapsedSeconds is the time
     * column computed for each logged sample.
     */
    double recordStartMillis, elapsedSeconds;
    /**
     * 0 when idle and 1 while recording; the record button increments it, and the value 2 exists
     * only while the stop branch runs, which resets it to 0.
     */
    int recordingState;
    String separator,formattedTime;
    InputMethodManager inputMethodManager;
    char decimalSeparator ;
    DecimalFormat threeDecimalFormat;
    File storageDir;
    /**
     * Counts samples buffered in logLines since the last write; when it reaches 100 the buffer is
     * appended to logWriter.
     */
    private int bufferCount;
    private String fileName;
    Sensor barometer;
    /**
     * Pause timing in SystemClock.uptimeMillis units; the play button handler shows how they
     * combine.
     */
    long segmentStartMillis,segmentEndMillis,totalElapsedSeconds,accumulatedSeconds;
    /**
     * Latest sensor value as delivered by onSensorChanged; updateDisplay overwrites it with the
     * offset-adjusted, converted value, which the chart task then plots.
     */
    private double currentPressure;
    /**
     * Pending CSV text stored as alternating entries, a time with separator followed by a value
     * with newline, so each sample adds two entries.
     */
    ArrayList<String> logLines;


    /**
     * Builds the chart dataset and renderers and resets the recording, buffer and pause state, so
     * every new instance, including the one made by restartFragment, starts idle with the chart
     * running.
     */
    public BarometerFragment() {

        new SimpleDateFormat("HH:mm:ss.SSS");
        //factory-initialize graphics elements
        dataset = new XYMultipleSeriesDataset();
        chartRenderer= new XYMultipleSeriesRenderer();
        seriesRenderer= new XYSeriesRenderer();

        // path to storage directory
        storageDir = Environment.getExternalStorageDirectory();
        recordStartMillis =0;
        elapsedSeconds=0;
        separator=",";
        threeDecimalFormat=new DecimalFormat("0.000");
        bufferCount=0;
        fileName="";
        segmentStartMillis=0;
        segmentEndMillis=0;
        totalElapsedSeconds=0;
        accumulatedSeconds=0;
        currentPressure=0;
        logLines = new ArrayList<String>();
        playState=0;
        orientation=0;
        recordingState=0;

        XYSeriesRenderer renderer = new XYSeriesRenderer();
    }

    // loads the CSV separator and the sampling preferences
    private void loadPreferences() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //determine locale (comma or point separator for decimals) -> adjust separator for CSV
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator() ;
        if (decimalSeparator ==',')
        {
            separator=";";
        }
        if (decimalSeparator =='.')
        {
            separator=",";
        }

        boolean comma= preferences.getBoolean("comma", true);
        useLocalTime=preferences.getBoolean("checkboxPrefLocal", false);
        fastMode=preferences.getBoolean("fastest",false);
        gameMode=preferences.getBoolean("game",false);
        normalMode=preferences.getBoolean("normal",false);

    }
    // replaces this fragment with a fresh instance
    private void restartFragment(){

        // The task is cancelled and the listener unregistered before the replace, so the old
        // instance stops ticking the chart and receiving readings; refreshTask is set by onResume,
        // which runs before the refresh button can be pressed.
        refreshTask.cancel(true);
        sensorManager.unregisterListener(this);

        BarometerFragment fragment = new BarometerFragment ();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }



    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The buttons, density-dependent chart styling, axis titles and the plotted series are set
        // up here, while the chart view itself and the sensor registration are created in
        // onResume.
        View v = inflater.inflate(R.layout.fragment_barometer_new_ui, container, false);

        BottomNavigationView bottomNavigationView = (BottomNavigationView) v.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment fragment=null;

                        // Digital opens the digital display configured with TYPE_PRESSURE through
                        // its arguments, altimeter opens the altimeter screen, and any other item
                        // leaves fragment null so nothing is replaced.
                        switch (item.getItemId()) {


                            case R.id.digital:
                                fragment = new DigitalFragment();
                                fragment.setArguments(DigitalFragment.args(Sensor.TYPE_PRESSURE));

                                break;

                            case R.id.altimeter:
                                fragment = new AltimeterFragment();
                                break;
                        }

                        //create new fragment
                        if (fragment != null) {

                            FragmentTransaction transaction = getFragmentManager().beginTransaction();

                            transaction.replace(R.id.content_frame, fragment);
                            transaction.commit();

                        }

                        // Returning false tells the bottom navigation not to show the tapped item
                        // as selected.
                        return false;
                    }
                });

        // retrieve text view
        valueView = (TextView)v.findViewById(R.id.x_values);
        valueView.setTextColor(Color.WHITE);



        // Some devices don't have barometer sensors.
        PackageManager manager = getActivity().getPackageManager();
        boolean hasBarometer = manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);

        rangeView = (TextView)v.findViewById(R.id.max_range_textView);
        rangeView.setText(getString(R.string.barometric_pressure));
        rangeView.setTextColor(Color.WHITE);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);


        // whether log timestamps use the local time of day
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime= sharedPreferences.getBoolean("checkboxPrefLocal", false);

        // check whether the root directory of the app exists
        final File pathCheck = new File(Environment.getExternalStorageDirectory()
                + "/PhysicsToolboxSuitePro/");
        // The app folder is created up front so the working CSV can be opened in it later; the
        // record handler repeats this check once the storage permission is granted.
        if (!pathCheck.exists()) {
            pathCheck.mkdir();
        }

        chartRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        final ImageButton playButton = (ImageButton) v.findViewById(R.id.imageButton);
        final ImageButton refreshButton = (ImageButton) v.findViewById(R.id.restart_button);
        final long startTime = SystemClock.uptimeMillis();

        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // A stored 1 forces landscape; any other value, including the default 0 when nothing is
        // stored, forces portrait.
        orientation = preferences.getInt("orientation", orientation);
        if (orientation==1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }




        // Without the feature the dialog only informs the user; setup continues with whatever
        // getDefaultSensor returned.
        if (!hasBarometer)
                {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(getString(R.string.barometer_not));
                    builder.setMessage(getString(R.string.device_no_barometer));
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }




        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });


        // The user clicks the record button - starts or stops logging the data to a CSV file
        fab.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // From API 23 storage permission is granted at run time; the dialog shown here is
                // asynchronous, so on a first click without permission the check below still fails
                // and recording starts only on a later click after the user grants it.
                if (Build.VERSION.SDK_INT >= 23)
                {
                    requestStoragePermission();
                }

                if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                        == PackageManager.PERMISSION_GRANTED)
                {
                    File root = new File(Environment.getExternalStorageDirectory()
                            + "/PhysicsToolboxSuitePro/");
                    if (!root.exists()) {
                        root.mkdir();
                    }
                    // Each granted click advances the state: 0 to 1 starts a recording and 1 to 2
                    // stops it; without permission the state stays as it was and neither branch
                    // below runs.
                    recordingState++;
                }

                // has to be set before the recording to make the correct header
                loadPreferences();


                // Recording always writes to this fixed working file, and the stop dialog later
                // renames it to the chosen name.
                final File csvFileCheck = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");
                if (recordingState == 1) {
                    Calendar sCalendar = Calendar.getInstance();
                    SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    // The pattern puts a space between date and time, which replaceAll removes, so
                    // the suggested name is one token of the form yyyy-MM-ddHH.mm.ss.
                    fileName = fileNameFormat.format(sCalendar.getTime());
                    fileName=fileName.replaceAll("\\s+","");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    recordStartMillis = System.currentTimeMillis();

                    try {
                        // FileWriter without append truncates any earlier working file; on failure
                        // the state drops back to 0 so the next click starts a recording again,
                        // and the header row reads "time,P" or "time;P" depending on the
                        // separator.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        logWriter.write("time" + separator +  "P" + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordingState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // second click (changed to "stop" icon)
                if (recordingState ==2)
                {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    try {

                        // Lines buffered since the last 100-sample write are appended before
                        // closing, so samples after the last full batch still reach the file.
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String s : logLines) {
                            stringBuilder.append(s);

                        }

                        logWriter.append(stringBuilder.toString());
                        logWriter.flush();
                        logWriter.close();
                        logLines.clear();
                        recordingState = 0;


                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setTextColor(Color.WHITE);
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // The new edit box starts empty, so textToAdjust is just the suggested
                    // timestamp name, which the user may edit before pressing OK.
                    String textToAdjust = text.getText().toString();
                    textToAdjust += fileName;

                    text.setText("");//clears the text
                    text.append(textToAdjust);


                    builder.setView(text);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The typed name is stored under the "fileName" preference,
                                    // and ".csv" is appended below, so typing "run1" produces
                                    // run1.csv in the app folder.
                                    fileName = text.getText().toString();

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("fileName", fileName);
                                    editor.apply();

                                    File logCsv = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                                    // renameTo reports failure only by returning false; the
                                    // working file is then shared under its own name.
                                    boolean success = csvFileCheck.renameTo(logCsv);
                                    // After a failed rename fileName becomes "accelerometer_log",
                                    // so the share subject and the saved-file message name the
                                    // file that is actually shared.
                                    if (!success) {
                                        System.out.println("File was not successfully renamed");
                                        logCsv = csvFileCheck;
                                        fileName = "accelerometer_log";
                                    }

                                    //create a URI for the file
                                    Uri uriFromFile = FileProvider.getUriForFile(getContext(),"net.dallatix.physicstoolboxsuitepro.provider",logCsv);
                                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

                                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName + ".csv");
                                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, logLines.toString());
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, uriFromFile);
                                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));


                                    View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    };

                                    Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnClickListener).show();
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

                                }


                            }
                    );


                    //Dialog will be shown after alert box is created
                    AlertDialog dialog = builder.show();
                    // builder.show returns at once, so the lines from here on run before the user
                    // presses OK: the button icon is reset and the buffer cleared while the dialog
                    // is still open.
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    fab.setImageResource(R.drawable.ic_action_add);
                    recordingState = 0;
                    logLines.clear();
                    // Stopping while paused resumes the chart: the old task's loop ended when
                    // playState became 1, so playState returns to 0 and a new task is started.
                    if (playState == 1) {
                        playState = 0;
                        playButton.setImageResource(R.drawable.pause);
                        if(refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED)
                            refreshTask.cancel(true);
                        refreshTask = new BarometerFragment.Update();
                        refreshTask.execute(getActivity().getApplicationContext());
                    }
                    playState = 0;



                }
            }

        });


        // same button sets play/pause state
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first click (0 to 1) pauses: the chart task's loop ends and updateDisplay
                // stops logging, leaving a gap in a paused recording. The second click (1 to 2)
                // resets the state to 0 and starts a fresh chart task.
                playState ++;
                if ( playState == 1 )

                {
                    // paused: the icon switches to "play"
                    playButton.setImageResource(R.drawable.play);
                    segmentStartMillis = SystemClock.uptimeMillis();
                    if (recordingState==1){
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }

                }
                if (playState==2)

                {
                    playButton.setImageResource(R.drawable.pause);
                    playState = 0;
                    segmentEndMillis = SystemClock.uptimeMillis();
                    // Example: a 2500 ms pause with accumulatedSeconds 0 gives (2500 + 0) / 1000 =
                    // 2 by long division, so accumulatedSeconds becomes 2; a later 3000 ms pause
                    // gives (3000 + 2) / 1000 = 3 and a total of 5.
                    totalElapsedSeconds = ((segmentEndMillis-segmentStartMillis) + accumulatedSeconds)/1000;
                    segmentStartMillis=0;
                    segmentEndMillis=0;
                    accumulatedSeconds = totalElapsedSeconds + accumulatedSeconds;

                    if (recordingState==1){
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();

                    }
                    // A task that has not finished is cancelled first, so only one task at a time
                    // advances timeAxis and adds points.
                    if(refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED)
                        refreshTask.cancel(true);
                        refreshTask = new BarometerFragment.Update();
                        refreshTask.execute(getActivity().getApplicationContext());



                }
            }

        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartFragment();
            }

        });

        int dpiClassification = getResources().getDisplayMetrics().densityDpi;
        // One fixed set of chart settings is chosen per density bucket; 600 shares the xxxhigh
        // set, and any unlisted density, such as 420 or 560, takes the default set.
        switch(dpiClassification) {

            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[] {20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_DEFAULT:
                chartRenderer.a0(new int[] {20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[] {20, 30, 15, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;
            case 360:
                chartRenderer.a0(new int[] {20, 35, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
            case 400:
                chartRenderer.a0(new int[] {20, 35, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[] {20, 30, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[] {20, 45, 50, 0});
                chartRenderer.j1(36);
                chartRenderer.U(36);
                chartRenderer.Y(36);
                chartRenderer.Z(36);
                break;
            case 600:
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[] {20, 55, 75, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
            default:
                chartRenderer.a0(new int[] {20, 35, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
        }

        // densities between xxhigh and xxxhigh get wider margins and larger text
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
            // Example: 560 dpi took the default set in the switch and is overridden here, and 600
            // loses its switch values as well; 480 and 640 fail the strict comparisons and keep
            // theirs.
            chartRenderer.a0(new int[] {20, 65, 105, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        }

        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.pressure_vs_time));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33,33,33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.pressurepa));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33,33,33));
        chartRenderer.R(Color.WHITE);
        chartRenderer.l1(true,true);

        chartRenderer.C1(true,true);
        chartRenderer.y1(Paint.Align.LEFT);



        final String title=getString(R.string.title_activity_accelerometer) + (dataset.e()+1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(title);
        // The plotted series has a single-space title and is the only series this fragment adds to
        // dataset.
        this.series =  new org.achartengine.model.XYSeries(" ");
        seriesRenderer.f(Color.WHITE);

        chartRenderer.a(seriesRenderer);
        dataset.b(this.series);
        final XYSeriesRenderer renderer = new XYSeriesRenderer();

        return v;



    }

    @Override
    public void onPause()
    {
        // refreshTask is created in onResume, which precedes onPause; the refresh thread is left
        // running until onStop.
        refreshTask.cancel(true);
        // keep the sensor running while a recording is in progress
        if (recordingState!=1){
            sensorManager.unregisterListener((SensorEventListener) this);
        }
        super.onPause();



    }

    @Override
    public void onResume() {

        super.onResume();
        // Unregistering first keeps repeated resumes from stacking registrations, because the
        // listener is registered again below.
        sensorManager.unregisterListener((SensorEventListener) this);
        loadPreferences();
        if(refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED)
            refreshTask.cancel(true);
        refreshTask = new BarometerFragment.Update();
        refreshTask.execute(getActivity().getApplicationContext());

        // read sampling mode, units and offset and set up the screen accordingly
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime= preferences.getBoolean("checkboxPrefLocal", false);
        fastMode=preferences.getBoolean("fastest",false);
        gameMode=preferences.getBoolean("game",false);
        normalMode=preferences.getBoolean("normal",false);
        sampleRate = preferences.getFloat("customSample", 1);
        showInHg=preferences.getBoolean("inHg", false);
        showMmHg=preferences.getBoolean("mmHg", false);
        showHpa=preferences.getBoolean("hPa", false);
        // The stored offset defaults to the current field value, which is 0 on a new instance.
        offset=preferences.getFloat("offsetb",offset);


        boolean screenOn = preferences.getBoolean("screen_on", false);
        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Pa is the default title, and each set flag overwrites it, so when several unit flags are
        // set the last one checked, hPa, ends up as the title.
        chartRenderer.A1(getString(R.string.pressurepa));
        if (showInHg){chartRenderer.A1(getString(R.string.inHg));}
        if (showMmHg){chartRenderer.A1(getString(R.string.mmHg));}
        if (showHpa){chartRenderer.A1(getString(R.string.pressure_hpa));}
        // set the line thickness

        boolean small = preferences.getBoolean("linesmall", false);
        boolean medium = preferences.getBoolean("linemedium", false);
        boolean large = preferences.getBoolean("linelarge", false);

        // The default width is 4, and each set flag overrides in turn, so large (7) wins over
        // medium and small.
        seriesRenderer.u(4);

        if (small) {
            seriesRenderer.u(3);
        }
        if (medium) {
            seriesRenderer.u(4);
        }
        if (large) {
            seriesRenderer.u(7);
        }


        // The chart view is created once per instance; later resumes reuse it, so its listeners
        // and its layout child are added only once.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view)
                {
                    // handled only when a data point was clicked
                    return chartView.getCurrentSeriesAndPoint() != null;
                }});

            chartView.b(new ZoomListener()
            {
                public void zoomApplied(ZoomEvent e)
                {
                    e.a();
                }

                public void zoomReset()
                {
                }
            }, true, true);

            chartView.a(new PanListener() {
                public void panApplied()
                {
                }
            });

            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        }


        // Fast mode registers at the fastest delay; normal mode registers with a period of 1000
        // microseconds and also starts a thread that refreshes the display once a second.
        if (fastMode || normalMode || gameMode)
        {
            if (fastMode) {
                sensorManager.registerListener((SensorEventListener) this, barometer, SensorManager.SENSOR_DELAY_FASTEST);}

            if (normalMode) {
                // sampling period in microseconds
                sensorManager.registerListener((SensorEventListener) this, barometer, 1000);

                System.out.println("App should not enter this normal");
                if (refreshThread != null) // reentry may happen
                {
                    // Interrupting the previous thread ends its loop, either at the interrupted
                    // check or through InterruptedException from sleep.
                    refreshThread.interrupt();
                }

                refreshThread = new Thread()
                {
                    @Override
                    public void run() {
                        try {
                            while (!isInterrupted()) {
                                int delay=1000;
                                Thread.sleep(delay);
                                // Once the fragment is detached getActivity() returns null, and
                                // the thread ends instead of posting work.
                                if (getActivity() == null) {
                                    return;
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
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


        // game mode refreshes the display from its own thread

        if (gameMode) {

            System.out.println("App should not enter this game");
            // Example: a sampleRate of 4 gives a delay of 250, used as the thread's sleep in
            // milliseconds and passed to registerListener, which reads an int period as
            // microseconds. A sampleRate of 0 gives float infinity, which the cast turns into
            // Integer.MAX_VALUE.
            final int delay=(int) (1000/ sampleRate);
            sensorManager.registerListener((SensorEventListener) this, barometer, delay);

            if (refreshThread != null) {
                refreshThread.interrupt();
            }
            refreshThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (!isInterrupted()) {
                            Thread.sleep(delay);
                            if (getActivity() == null) {
                                return;
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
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
        else {
            // Any mode other than game, including no mode set, ends up registered at the fastest
            // delay here, and onSensorChanged then refreshes the display on every reading.
            sensorManager.registerListener((SensorEventListener) this, barometer, SensorManager.SENSOR_DELAY_FASTEST);
        }

    } // end of onResume

    @Override
   public void onSensorChanged(SensorEvent event) {

        // For TYPE_PRESSURE, values[0] is the pressure in hPa. In game mode the reading is only
        // stored here and is shown by the timed thread instead.
        currentPressure = event.values[0];
        if (!gameMode) {
            updateDisplay();
        }

    }
    @Override
    public void onStop() {
        super.onStop();
        // Only normal and game modes create this thread; the sensor listener itself is handled in
        // onPause and onDestroy.
        if (refreshThread != null) {
            refreshThread.interrupt();

        }
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener((SensorEventListener) this);
        }
        // If the fragment is destroyed mid-recording, which onPause allows by keeping the sensor
        // registered, pending lines are written and the file is closed, but no rename or share
        // dialog is shown, so the data stays in the working file.
        if (recordingState == 1 && logWriter != null) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                for (String s : logLines) {
                    stringBuilder.append(s);
                }
                logWriter.append(stringBuilder.toString());
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logLines.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    // converts the latest reading to the chosen unit, shows it and buffers it for the CSV log
    public void updateDisplay() {

        // The offset is applied in hPa before conversion. Example for 1013.25 hPa with offset 0:
        // inHg gives about 29.92, mmHg about 760.00, and Pa 101325.00.
        currentPressure= currentPressure + offset;
        String formattedValue = "0";
        if (showInHg)
        {
            currentPressure= (float) (currentPressure*0.02952998751);
            formattedValue = twoDecimalFormat.format(currentPressure);
            valueView.setText(formattedValue +" inHg");

        }

        if (showMmHg)
        {
            currentPressure= (float) (currentPressure*0.75006375541921);
            formattedValue = twoDecimalFormat.format(currentPressure);
            valueView.setText(formattedValue +" mmHg");

        }

        if (showHpa)
        {
            formattedValue = twoDecimalFormat.format(currentPressure);
            valueView.setText(formattedValue +" hPa");
        }

        // With no unit flag set, the hPa value times 100 gives pascals.
        if (!(showInHg) && !(showMmHg) && !(showHpa))
        {
            currentPressure=currentPressure*100;
            formattedValue = twoDecimalFormat.format(currentPressure);
            valueView.setText(formattedValue + " Pa");

        }

        String timeStamp;

        // Samples are logged only while recording and not paused. The time column is seconds since
        // the recording started, with three decimals: 1234 ms after start gives "1.234", or
        // "1,234" in comma locales, where the column separator is ";".
        if (recordingState == 1 && (playState == 0) && sensorBaseline>=0 && !useLocalTime)
        {
            elapsedSeconds =  (System.currentTimeMillis() - recordStartMillis) /1000.000;
            formattedTime = threeDecimalFormat.format(elapsedSeconds);
            logLines.add(formattedTime + separator);
            logLines.add(formattedValue + "\n");
            bufferCount++;
        }

        // With local time enabled the first column becomes the time of day, for example
        // "14:05:09:120" for 120 ms past 14:05:09.
        if (recordingState == 1 && (playState == 0) && sensorBaseline >= 0 && useLocalTime) {
            timeStamp = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            logLines.add(timeStamp + separator);
            logLines.add(formattedValue + "\n");
            bufferCount++;
        }

        // After 100 samples (200 entries) the buffer is joined and appended to the open writer,
        // then cleared; the count grows by one per logged sample, so it reaches exactly 100.
        if (bufferCount == 100) {
            Iterator<String> bufferIterator = logLines.iterator();
            String content = "";
            while (bufferIterator.hasNext()) {
                content += bufferIterator.next();
            }


            try {
                logWriter.append(content);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // clear the list and reset buffer counter
            bufferCount = 0;
            logLines.clear();
        }

    }


    // background task that advances the time axis and refreshes the chart
    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {

            int i = 0;
            // The loop ends when playState becomes 1 or the task is cancelled; cancel(true)
            // interrupts the sleep, the exception is caught below, and the next pass sees
            // isCancelled and breaks.
            while (playState != 1) {
                try {
                    Thread.sleep(100);

                    double arrayMinVal = chartRenderer.s0();
                    double arrayMaxVal = chartRenderer.u0();

                    // Each pass adds 0.1, so the x axis counts seconds, with 50 passes giving
                    // about 5.0. timeAxis is a fragment field, so it keeps its value across pauses
                    // and new tasks and does not advance while paused.
                    timeAxis=timeAxis + 0.1;

                    if (isCancelled()) {
                        break;
                    } else {
                        // skip the axis update until the renderer has data
                        if ((arrayMinVal != Double.MAX_VALUE && arrayMinVal != -Double.MAX_VALUE)
                                || (arrayMaxVal != Double.MAX_VALUE && arrayMaxVal != -Double.MAX_VALUE)) {

                            chartRenderer.G0();

                            final double newMaxY = dataset.d(0).l();
                            // newMinY keeps the span between the two values read at the top of the
                            // pass: readings of 1000 and 1012 with newMaxY at 1015 give newMinY
                            // 1003.
                            final double newMinY = newMaxY - Math.abs(arrayMinVal - arrayMaxVal);

                            // playState is checked again because the UI thread may change it
                            // between the loop test and this point.
                            if (playState == 1) {
                                chartRenderer.l1(true, true);
                            } else {

                                chartRenderer.l1(false, true);
                                chartRenderer.o1(newMaxY);
                                chartRenderer.q1(newMinY);
                            }
                        }

                        // publishProgress hands control to onProgressUpdate on the UI thread,
                        // where the point is added and the chart redrawn.
                        publishProgress(i);
                        i++;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ("COMPLETE!");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        // add on UI thread values to plot
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);


            // Readings at or below 10.0, such as the initial 0 before any sensor event, are not
            // plotted.
            if ((playState != 1) && !(currentPressure<=10.0)) {
                series.a(timeAxis,currentPressure);
            }

            series.l();

            final double newMaxY =  dataset.d(0).l();
            // A fixed 21-unit window is forced only when its lower edge would fall below 3.0, that
            // is when newMaxY is below 24; for example newMaxY 20 gives a window from -1 to 20.
            final double newMinY =  newMaxY - 21.0;

            if (newMinY<3.0) {

                // force a new plot window!
                chartRenderer.q1(newMinY);
                chartRenderer.o1(newMaxY);

            }

            // While paused no redraw is requested, so the chart stays as it was when the pause
            // began.
            if ((chartView != null)&& playState != 1) {
                chartView.c();

            }

        }



    }// end of class

    public void requestStoragePermission()
    {
        // When the permission is missing, an explanation is shown first, and requestPermissions is
        // called with request code 1 only from its OK button; when the permission is already
        // granted nothing happens.
        if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);

            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);}});

            builder.show();}
    }



}
