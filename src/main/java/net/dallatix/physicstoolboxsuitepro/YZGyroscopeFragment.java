/*
 * Shows live gyroscope Y and Z readings as two scrolling chart lines, with numeric x, y and z
 * labels, and records them to a CSV file. onCreateView first hands off to a sibling fragment when
 * the saved axis choices are anything other than Y and Z without X, or none at all. It then styles
 * the chart and wires the record, pause and restart buttons. onResume registers this class as the
 * gyroscope listener and starts the Update task. onSensorChanged stores offset-corrected values
 * that Update's UI callback adds to the chart roughly every 10 ms; while recording, it buffers
 * rows and writes them in batches of 100. The pauseState and recordState counters, the pause
 * timing fields and the writer are shared by all of these paths.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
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

/**
 * The sensor callback writes the latest sample into fields and the Update task reads them, so the
 * chart and the file use the same corrected values.
 */
public class YZGyroscopeFragment extends Fragment implements SensorEventListener {


    /**
     * Looked up again on each sensor event, only to show its maximum range in the label.
     */
    Sensor sensor;
    /**
     * Wall-clock start taken in onCreateView. elapsedSeconds is measured from it and is the
     * chart's x value when moving average is off.
     */
    double startTimeMillis = 0;
    double elapsedSeconds = 0;
    /**
     * Set when recording starts. In non-local-time mode the time column is seconds since this
     * moment, e.g. 2.5 s later gives 2.500.
     */
    double recordStartMillis = 0;
    double recordSeconds = 0;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    TextView xValueText;
    TextView yValueText;
    TextView zValueText;
    TextView maxRangeText;
    protected Update updateTask;
    /**
     * Decimal mark of the default locale; loadPreferences picks the CSV field separator from it.
     */
    char decimalSeparator;
    /**
     * Open from the first record click until the stop click or onDestroy; onSensorChanged appends
     * to it in batches.
     */
    private BufferedWriter logWriter;
    /**
     * When true, the time column holds clock time as HH:mm:ss:SSS instead of seconds since
     * recording began.
     */
    boolean useLocalTime;
    double baseTime;
    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
    InputMethodManager inputMethodManager;
    String timeText;
    /**
     * Field separator. It becomes ';' when the decimal mark is ',', so numbers like 1,25 don't
     * split into two columns.
     */
    String separator = ",";
    /**
     * Sampling-rate choices read in onResume; each flag that is set registers the listener at that
     * delay.
     */
    private boolean normalMode;
    private boolean fastest;
    private boolean gameMode;
    private boolean uiMode;

    double baseValue = 0;
    /**
     * Three-decimal format for the seconds column.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.000");
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Rows buffered since the last batch write; reset to 0 when it reaches 100.
     */
    private int sampleCount = 0;

    /**
     * Timestamp name set when recording starts, then replaced by the user's entry in the save
     * dialog.
     */
    private String fileName = "";
    /**
     * Despite the field names, xSeries is titled "y" and receives the Y rate, and ySeries is
     * titled "z" and receives the Z rate.
     */
    private org.achartengine.model.XYSeries xSeries;
    private org.achartengine.model.XYSeries ySeries;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new  XYMultipleSeriesRenderer();
    /**
     * Created once in onResume while still null, then reused on later resumes.
     */
    private GraphicalView chartView;
    private SensorManager sensorManager;
    /**
     * Pause bookkeeping. playStartMillis records uptime when pause is pressed. On play, the pause
     * length is folded into accumulatedSeconds, which is subtracted from the chart's x so the
     * trace continues without a gap.
     */
    long playStartMillis = 0;
    long pauseStartMillis = 0;
    long pausedSeconds = 0;
    long accumulatedSeconds = 0;
    /**
     * Latest sensor values after subtracting the stored offsets; onSensorChanged writes them and
     * Update plots them.
     */
    private float calibratedX = 0;
    private float calibratedY = 0;
    private float calibratedZ = 0;
    /**
     * When true, the chart plots 4-sample averages keyed on elapsedTicks instead of raw values.
     */
    boolean movingAverage;

    /**
     * Pending CSV text, four strings per sample (time, x, y with separators, then z with a
     * newline). Emptied on each batch write and on stop.
     */
    ArrayList<String> recordBuffer = new ArrayList<String>();
    public int pauseState = 0; // playing = 0, pause button pressed = 1, play button pressed = 2
    /**
     * Read from the "orientation" preference; 1 locks landscape and any other value locks
     * portrait.
     */
    int orientationSetting = 0;
    int recordState = 0; // start recording = 0, user presses the stop and name file = 2, user presses the START recording button = 1


    /**
     * Required by SensorEventListener; accuracy changes have no effect here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Refreshes the separator and the time, rate and averaging options. Called on each
     * record-button click, so a settings change applies to the next file's header and rows.
     */
    private void loadPreferences() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // decimalSeparator must already be set, which onCreateView does. With any other mark, the
        // separator keeps its previous value.
        if (decimalSeparator == ',') separator = ";";
        if (decimalSeparator == '.') separator = ",";
        useLocalTime = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        fastest = sharedPreferences.getBoolean("fastest", false);
        gameMode = sharedPreferences.getBoolean("game", false);
        uiMode = sharedPreferences.getBoolean("ui", false);
        normalMode = sharedPreferences.getBoolean("normal", false);
        movingAverage = sharedPreferences.getBoolean("movingaverage", false);
    }

    /**
     * Inflates the layout, wires navigation and the three buttons, and configures the renderer and
     * the two series. The chart view is attached later in onResume, where getView() already
     * returns this root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)  {
        View rootView = inflater.inflate(R.layout.fragment_gyroscope, container, false);
        BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        // Choosing the graph item does nothing, while multichart replaces this fragment. Returning
        // false leaves the item unselected in the bar.
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        Fragment fragment = null;
                        switch (item.getItemId()) {
                            case R.id.graph:

                                break;

                            case R.id.multichart:
                                fragment = new GyroscopeFragmentMultipleXYZ();

                                break;

                        }
                        if (fragment != null) {
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.replace(R.id.content_frame, fragment);

                            ft.commit();
                        }
                        return false;
                    }
                });
        setHasOptionsMenu(true);

        xValueText = (TextView) rootView.findViewById(R.id.x_values);
        yValueText = (TextView) rootView.findViewById(R.id.y_values);
        zValueText = (TextView) rootView.findViewById(R.id.z_values);
        maxRangeText = (TextView) rootView.findViewById(R.id.max_range_textView);

        sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = sharedPref.getBoolean("checkboxPrefLocal", false);
        // Start of the chart's time axis.
        startTimeMillis = System.currentTimeMillis();

        Locale current = Locale.getDefault();
        // Decimal mark of the default locale, used later by loadPreferences.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();


        // Axis choices. Each of the six combinations tested below replaces this fragment with the
        // matching one. Only Y+Z without X, and all three off, fall through and keep this
        // fragment. The same test runs again in onResume.
        final boolean xAxisEnabled = sharedPref.getBoolean("axisGX", true);
        final boolean yAxisEnabled = sharedPref.getBoolean("axisGY", true);
        final boolean zAxisEnabled = sharedPref.getBoolean("axisGZ", true);

        if ((xAxisEnabled == true) && (yAxisEnabled == true) && (zAxisEnabled == true)) {
            Fragment fragment = new GyroscopeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);

            ft.commit();
        }

        if ((xAxisEnabled == true) && (yAxisEnabled == true) && (zAxisEnabled == false)) {
            Fragment fragment = new XYGyroscopeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);

            ft.commit();
        }
        if ((xAxisEnabled == true) && (yAxisEnabled == false) && (zAxisEnabled == true)) {
            Fragment fragment = new XZGyroscopeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);

            ft.commit();

        }
        if ((xAxisEnabled == true) && (yAxisEnabled == false) && (zAxisEnabled == false)) {

            Fragment fragment = new XGyroscopeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);

            ft.commit();
        }

        if ((xAxisEnabled == false) && (yAxisEnabled == true) && (zAxisEnabled == false)) {
            final Fragment fragment = new YGyroscopeFragment();

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);

            ft.commit();


        }
        if ((xAxisEnabled == false) && (yAxisEnabled == false) && (zAxisEnabled == true)) {

            final Fragment fragment = new ZGyroscopeFragment();

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);

            ft.commit();
        }









        chartRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        final ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);
        long timeMs = SystemClock.uptimeMillis();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Defaults to the field's current value, 0, so the screen is portrait unless the
        // preference is 1.
        orientationSetting = prefs.getInt("orientation", orientationSetting);
        if (orientationSetting == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);



        // Posting the request runs requestLayout after the current layout pass.
        fab.post(new Runnable(){
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
        // Each click advances recordState only when write permission is granted. 0→1 opens the log
        // file and starts buffering. 1→2 writes the remaining rows, asks for a name, renames and
        // shares the file, then returns to 0. Without permission the state stays put and neither
        // branch runs, so another click is needed once permission is granted.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On API 23+ this may show a dialog, but the check below runs immediately, before
                // the user answers it.
                if (Build.VERSION.SDK_INT >= 23) {
                    requestStoragePermission();
                }

                int hasWriteStoragePermission = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    File folder = new File(Environment.getExternalStorageDirectory()
                            + "/PhysicsToolboxSuitePro/");

                    boolean success = true;
                    // Creates the app folder under external storage if it is absent.
                    if (!folder.exists()) {
                        success = folder.mkdir();}

                    recordState = recordState + 1;
                }

                loadPreferences();

                // Handle used for the rename in the save dialog; it is the same path the writer
                // opens.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordState == 1) {
                    // Timestamp name with whitespace removed, so the date and time parts join into
                    // one token. It prefills the save dialog.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String strDate = sdf.format(c.getTime());
                    fileName = strDate;
                    fileName = fileName.replaceAll("\\s+","");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                            .show();

                    // Start point for the seconds column.
                    recordStartMillis = System.currentTimeMillis();

                    try {
                        // Opening a FileWriter this way truncates any earlier log at this path.
                        // The header uses the separator that loadPreferences just chose.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv" ));
                        logWriter.write("time" + separator  + "wx" + separator + "wy" + separator + "wz" + '\n');
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // On failure, recording is abandoned and the state resets, so the next
                        // click tries again from the start.
                        recordState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                if (recordState == 2) {
                    try {
                        // Joins the rows still buffered since the last 100-row batch and writes
                        // them before closing.
                        Iterator i = recordBuffer.iterator();
                        String s = "";
                        while (i.hasNext()) {

                            s += i.next();
                        }
                        logWriter.append(s);
                        logWriter.flush();
                        logWriter.close();

                        recordBuffer.clear();

                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Closing in the catch releases the file even when the append fails.
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));

                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    // The field starts empty, so this only prefills it with the timestamp name.
                    String startString = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(startString);

                    builder.setView(input);
                    // Runs after the user confirms. By then, the code after builder.show() has
                    // already reset the recording state.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            fileName = input.getText().toString();
                            SharedPreferences.Editor e = prefs.edit();
                            e.putString("fileName", fileName);
                            e.commit();

                            // Renames the closed log to <name>.csv in the same folder. If that
                            // fails, the original log file and name are shared instead.
                            File to = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

                            boolean success = file.renameTo(to);

                            if (!success){
                                System.out.println("File was not successfully renamed");
                                to = file;
                                fileName = "accelerometer_log";
                            }

                            // Shares the file through the app's FileProvider authority and grants
                            // read access to the receiving app.
                            Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider",to);

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, recordBuffer.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));

                            // No-op listener whose only role is to give the snackbar a dismiss
                            // button.
                            View.OnClickListener l = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            };

                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), l)
                                    .show();

                            // Hides the keyboard that is forced open further down.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });

                    // show() doesn't block, so the lines after it run right away while the dialog
                    // is still open.
                    builder.show();
                    input.requestFocus();

                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the soft keyboard up for the name field.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);


                    // Resets for the next recording and clears pause, so a new recording starts in
                    // the playing state.
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    recordBuffer.clear();
                    // If stopped while paused, the pause so far is added to accumulatedSeconds.
                    // E.g. 3000 ms paused with accumulatedSeconds 2 adds (3000 + 2) / 1000 = 3 in
                    // long division, giving 5.
                    if (pauseState == 1) {
                        accumulatedSeconds += (SystemClock.uptimeMillis() - playStartMillis + accumulatedSeconds) / 1000;
                    }
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }

        });
        // pauseState goes 0→1 on the first click (pause), then 1→2→0 on the next click (resume),
        // so it is 0 or 1 between clicks.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pauseState = pauseState + 1;
                if (pauseState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    // Uptime at the moment of pausing, despite the field name.
                    playStartMillis = SystemClock.uptimeMillis();
                    if (recordState == 1) Toast.makeText(getActivity().getApplicationContext(),R.string.recording_paused , Toast.LENGTH_SHORT).show();

                }
                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    // Pause length. E.g. paused at uptime 10000 and resumed at 15400 with
                    // accumulatedSeconds 0 gives (5400 + 0) / 1000 = 5 in long division, so
                    // accumulatedSeconds becomes 5 and the x values shift back 5 s.
                    pauseStartMillis = SystemClock.uptimeMillis();
                    pausedSeconds = (pauseStartMillis - playStartMillis) + accumulatedSeconds;
                    pausedSeconds = pausedSeconds/1000;
                    playStartMillis = 0;
                    pauseStartMillis = 0;
                    accumulatedSeconds = pausedSeconds + accumulatedSeconds;
                    if (recordState == 1)Toast.makeText(getActivity().getApplicationContext(),R.string.recording_resumed , Toast.LENGTH_SHORT).show();

                }

            }
        });

        // Restart discards this view's chart and hands over to the three-axis fragment.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showGyroscopeFragment();

            }
        });

        // Text sizes and margin array chosen by screen density. Only exact bucket values match;
        // any other dpi takes the default values.
        int density = getResources().getDisplayMetrics().densityDpi;
        switch(density)
        {
            case DisplayMetrics.DENSITY_HIGH:

                chartRenderer.a0(new int[] { 20, 30, 15, 0 });
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;

            case DisplayMetrics.DENSITY_LOW: // 120dpi 'ldpi'

                chartRenderer.a0(new int[] { 20, 30, 15, 0 });
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;

            case DisplayMetrics.DENSITY_MEDIUM: // 160dpi (a 'normal' density screen)



                chartRenderer.a0(new int[] { 20, 30, 15, 0 });
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;

            case DisplayMetrics.DENSITY_XHIGH:  // 320dpi extra-high density screens


                chartRenderer.a0(new int[] { 20, 30, 25, 0 });
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;

            case DisplayMetrics.DENSITY_XXHIGH:

                chartRenderer.a0(new int[] { 20, 45, 50, 0 });
                chartRenderer.j1(40);
                chartRenderer.U(40);
                chartRenderer.Y(40);
                chartRenderer.Z(40);

                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[] { 20, 55, 75, 0 });
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;
            default:

                chartRenderer.a0(new int[] { 20, 35, 25, 0 });
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
        }


        // Densities strictly between 480 and 640, such as 560, override the switch's choice with
        // the largest settings. 480 and 640 themselves keep their switch values.
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {

            chartRenderer.a0(new int[] { 20, 65, 105, 0 });
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);

        }

        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.gyroscope));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(33, 33, 33));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.rads));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(33, 33, 33));
        chartRenderer.R(Color.WHITE);

        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);


        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        new org.achartengine.model.XYSeries(seriesTitle);




        // Green for the Y line and light blue for the Z line. Renderers and series are passed in
        // the same Y-then-Z order.
        xRenderer.f(Color.rgb(76,175,80));
        yRenderer.f(Color.rgb(79,195,247));

        chartRenderer.a(xRenderer);
        chartRenderer.a(yRenderer);

        xSeries = new org.achartengine.model.XYSeries("y");
        ySeries = new org.achartengine.model.XYSeries("z");


        dataset.b(xSeries);
        dataset.b(ySeries);

        XYSeriesRenderer currentRenderer = new XYSeriesRenderer();




        return rootView;


    }

    /**
     * Background loop that wakes about every 10 ms, advances elapsedTicks and publishes progress
     * so onProgressUpdate can plot on the UI thread. It ends only through cancel: cancel(true)
     * interrupts the sleep, the exception is caught, and the next pass sees isCancelled() and
     * returns. Any other exception is printed and the loop carries on.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            int i = 0;

            while(true)
            {
                try{

                    Thread.sleep(10);

                    double minScaleVal = chartRenderer.s0();
                    double maxScaleVal = chartRenderer.u0();
                    // Counts loop passes. It is written on this worker thread and read on the UI
                    // thread as the moving-average x value.
                    elapsedTicks = elapsedTicks + 1;
                    if (isCancelled()) return "COMPLETE!";

                    // Keeps the zoomed width but moves the window to end at the value from
                    // dataset.d(1).l(). E.g. bounds 2 and 12 give a width of 10, so with max 30
                    // the window becomes 20 to 30. While paused, the bounds are not passed on.
                    if ((minScaleVal != Double.MAX_VALUE && minScaleVal != -Double.MAX_VALUE) || (maxScaleVal != Double.MAX_VALUE && maxScaleVal!= -Double.MAX_VALUE)) { // if user pressed zoom button
                        chartRenderer.G0();
                        double max = dataset.d(1).l();
                        double min = max - Math.abs((minScaleVal - maxScaleVal));
                        if (pauseState == 1){
                            chartRenderer.l1(true, true);
                        }
                        else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(max);
                            chartRenderer.q1(min);
                        }
                    }

                    publishProgress(i);
                    i = i + 1;
                }
                catch(Exception e) { // catches exception like empty collection etc
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread once per loop pass. Unless paused, it adds one point to each
         * series, then adjusts the window and redraws.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (pauseState == 1) {
                // do nothing
            }
            else if (movingAverage == true) {

                // Four-slot ring buffer. historyIndex runs 0, 1, 2, 3 and then wraps to 0, so the
                // slots hold the last four readings.
                yHistory[historyIndex] = calibratedY;
                zHistory[historyIndex] = calibratedZ;

                if (++historyIndex == 4) historyIndex = 0;

                // plot only once the averaging window has been filled
                if (yHistory[3] != 0) {
                    // x is elapsedTicks (loop passes, not seconds) minus pausedSeconds/1000 in
                    // long division. y is the plain mean of the four slots, e.g. 0.1, 0.2, 0.3 and
                    // 0.4 give 0.25. A reading of exactly 0 in slot 3 also holds off plotting
                    // until that slot is overwritten.
                    xSeries.a(elapsedTicks - pausedSeconds/1000, (yHistory[0] + yHistory[1] + yHistory[2] + yHistory[3])/4);
                    ySeries.a(elapsedTicks - pausedSeconds/1000, (zHistory[0] + zHistory[1] + zHistory[2] + zHistory[3])/4);
                }

            }
            else {
                // In raw mode, x is wall-clock seconds less paused time, e.g. 12.5 s with
                // accumulatedSeconds 5 plots at 7.5.
                xSeries.a(elapsedSeconds - accumulatedSeconds, calibratedY);
                ySeries.a(elapsedSeconds - accumulatedSeconds, calibratedZ);
            }


            xSeries.l();
            double max = dataset.d(1).l();
            // Fixed 21-unit window. E.g. max 10 gives min -11, and both go to the renderer. Once
            // min reaches 3 (max of 24 or more), this step no longer applies.
            double min = max - 21;
            if (min < 3) {
                chartRenderer.q1(min);
                chartRenderer.o1(max);
            }


            // Redraw is skipped while paused and before onResume has built chartView.
            if (chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }
/**
 * Per-axis offsets loaded in onResume from the offsetxg, offsetyg and offsetzg preferences.
 */
float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Loop-pass counter advanced by Update; it is the x value in moving-average mode.
     */
    double elapsedTicks;
    /**
     * Called for each gyroscope reading. It refreshes the range label, corrects the three values
     * by their offsets and shows them. While recording and not paused, it adds one CSV row to the
     * buffer and writes the buffer out at every 100th row.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Updated on every event, so the raw-mode x value is the time of the latest reading.
        elapsedSeconds = (System.currentTimeMillis() - startTimeMillis) / 1000.0;
        DecimalFormat nf = new DecimalFormat("0.00");

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        String max = nf.format(sensor.getMaximumRange());
        maxRangeText.setTextColor(Color.WHITE); // set the color
        maxRangeText.setText(getString(R.string.maximum_range) + max);
        calibratedX = event.values[0];
        calibratedY = event.values[1];
        calibratedZ = event.values[2];
        // Both branches compute value minus offset. A positive offset is subtracted, and a zero or
        // negative one is added back as its magnitude, e.g. raw 1.00 with offset -0.20 gives 1.20.
        if (offsetX > 0) {
            calibratedX = calibratedX - offsetX;
        }
        else {
            calibratedX = calibratedX + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            calibratedY = calibratedY - offsetY;
        }
        else {
            calibratedY = calibratedY + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            calibratedZ = calibratedZ - offsetZ;
        }
        else {
            calibratedZ = calibratedZ + Math.abs(offsetZ);
        }


        String t = nf.format(baseValue);
        // Two-decimal strings formatted for the locale serve both the labels and the CSV rows.
        String x = nf.format(calibratedX);
        String y = nf.format(calibratedY);
        String z = nf.format(calibratedZ);


        // Recording and not paused: the row time is seconds since recording started. No line in
        // this class assigns baseTime, so it stays 0 and its test holds.
        if (recordState == 1 && pauseState == 0 && baseTime >= 0 && useLocalTime == false) {

            recordSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000.0;
            timeText = decimalFormat.format(recordSeconds);
            recordBuffer.add(timeText + separator);
            recordBuffer.add(x + separator);
            recordBuffer.add(y + separator);
            recordBuffer.add(z + '\n');
            sampleCount++;
        }
        else if (recordState == 1 && pauseState == 0 && baseTime >= 0 && useLocalTime == true) {
            DateFormat dataFormat = new SimpleDateFormat("HH:mm:ss:SSS");
            String date = dataFormat.format(new Date());
            recordBuffer.add(date + separator);
            recordBuffer.add(x + separator);
            recordBuffer.add(y + separator);
            recordBuffer.add(z + '\n');
            sampleCount++;
        }


        // Batch write at every 100th row. Outside the stop click and onDestroy, this append is the
        // only way rows reach the file. An IOException here is printed, and the batch is still
        // cleared.
        if (sampleCount == 100) {
            Iterator i = recordBuffer.iterator();
            String s = "";

            while (i.hasNext()) {
                s += i.next();
            }
            try {
                logWriter.append(s);
            }
            catch (IOException e){
                e.printStackTrace();
            }

            sampleCount = 0;
            recordBuffer.clear();
        }

        xValueText.setText("x: " + x + " ");
        yValueText.setText("y: " + y + " ");
        zValueText.setText("z: " + z + "       ");




    }


    /**
     * Stops the update loop and the sensor listener, then swaps in the three-axis
     * GyroscopeFragment, so neither keeps running for the departing view. Needs onResume to have
     * created updateTask.
     */
    private void showGyroscopeFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);

        Fragment fragment = new GyroscopeFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
    }

    /**
     * While recording, the listener stays registered, so rows keep being buffered and
     * batch-written while the fragment is paused. The chart loop stops either way, and onResume
     * starts a fresh one.
     */
    @Override
    public void onPause() {
        updateTask.cancel(true);
        if(recordState !=1)sensorManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * If still recording, it stops the sensor, writes the remaining rows and closes the file, so
     * buffered rows reach the file even without a stop click.
     */
    @Override
    public void onDestroy() {
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                Iterator i = recordBuffer.iterator();
                String s = "";
                while (i.hasNext()) {
                    s += i.next();
                }
                logWriter.append(s);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the live pipeline. It drops any earlier listener and task, starts a new Update,
     * applies the offset, line-width and screen-on settings, repeats the axis hand-off, attaches
     * the chart once, then registers for gyroscope events.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first means the registration below starts from none, even after a
        // recording-time onPause left the listener in place.
        sensorManager.unregisterListener(this);
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean xAxisEnabled = prefs.getBoolean("axisGX", true);
        boolean yAxisEnabled = prefs.getBoolean("axisGY", true);
        boolean zAxisEnabled = prefs.getBoolean("axisGZ", true);
        // Defaults are the current field values, so the offsets start at 0 the first time.
        offsetX = prefs.getFloat("offsetxg", offsetX);
        offsetY = prefs.getFloat("offsetyg", offsetY);
        offsetZ = prefs.getFloat("offsetzg", offsetZ);
        boolean lineSmall = prefs.getBoolean("linesmall", false);
        boolean lineMedium = prefs.getBoolean("linemedium", false);
        boolean lineLarge = prefs.getBoolean("linelarge", false);

        boolean keepScreenOn = prefs.getBoolean("screen_on", false);
        if (keepScreenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Width 3 unless a line-size preference is set. The checks run small, medium, then large,
        // so the last one set wins.
        xRenderer.u(3);
        yRenderer.u(3);


        if (lineSmall) {
            xRenderer.u(1.0f);
            yRenderer.u(1.0f);

        }
        if (lineMedium) {
            xRenderer.u(3.0f);
            yRenderer.u(3.0f);

        }
        if (lineLarge) {
            xRenderer.u(5.0f);
            yRenderer.u(5.0f);

        }






        // Same axis hand-off as in onCreateView, so a change made in settings takes effect on
        // return.
        if ((xAxisEnabled == true) && (yAxisEnabled == true) && (zAxisEnabled == true)) {
            Fragment fragment = new GyroscopeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }

        if ((xAxisEnabled == true) && (yAxisEnabled == true) && (zAxisEnabled == false)) {
            Fragment fragment = new XYGyroscopeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);

            ft.commit();
        }
        if ((xAxisEnabled == true) && (yAxisEnabled == false) && (zAxisEnabled == true)) {
            Fragment fragment = new XZGyroscopeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);

            ft.commit();

        }

        if ((xAxisEnabled == true) && (yAxisEnabled == false) && (zAxisEnabled == false)) {
            Fragment fragment = new XGyroscopeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);

            ft.commit();
        }

        if ((xAxisEnabled == false) && (yAxisEnabled == true) && (zAxisEnabled == false)) {
            Fragment fragment = new YGyroscopeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);

            ft.commit();
        }

        if ((xAxisEnabled == false) && (yAxisEnabled == false) && (zAxisEnabled == true)) {
            Fragment fragment = new ZGyroscopeFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }

        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        fastest = prefs.getBoolean("fastest", false);
        gameMode = prefs.getBoolean("game", false);
        uiMode = prefs.getBoolean("ui", false);
        normalMode = prefs.getBoolean("normal", false);

        // Built only once, because getView() is available here and the view is then kept across
        // resumes.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);

            chartRenderer.V(true);
            // A long press is consumed only when it lands on a plotted point.
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.b(new ZoomListener() {
                                                         @Override
                                                         public void zoomApplied(ZoomEvent zoomEvent) {

                                                             zoomEvent.a();

                                                         }

                                                         @Override
                                                         public void zoomReset() {


                                                         }


                                                    },
                    true, true);

            chartView.a(new PanListener() {
                @Override
                public void panApplied() {

                }

            });


            // Fills the chart container in the layout.
            layout.addView(chartView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));


        }

        // Each rate flag that is set registers the listener with that delay, so several set flags
        // mean several calls. With none set, the fastest delay is used.
        if (fastest == true || normalMode == true|| uiMode == true|| gameMode == true) {
            if (fastest == true) sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
            if (gameMode == true)sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            if (uiMode == true)sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
            if (normalMode == true)sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
        } else sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);

}

    /**
     * Shows an explanation dialog only when write permission is missing. The system prompt appears
     * after OK, and the result goes to the activity with request code 1.
     */
    public void requestStoragePermission() {
        int hasWriteStoragePermission = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {

            // request the permission.
            final int REQUEST_CODE_ASK_PERMISSIONS=1;
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);

            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_ASK_PERMISSIONS);
                }
            });

            builder.show();
        }
    }
/**
 * Four-slot histories for the moving average, indexed by historyIndex.
 */
float[] xHistory;
    float[] yHistory;
    float[] zHistory;
    int historyIndex;

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate the fragment.
     * It sizes each history to 4 to match the averaging window.
     */
    public YZGyroscopeFragment(){
        xHistory= new float[4];
        yHistory=new float[4];
        zHistory=new float[4];
        historyIndex=0;
    }
}
