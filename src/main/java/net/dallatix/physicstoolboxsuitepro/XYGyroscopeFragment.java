/*
 * Shows live gyroscope readings as numbers and plots the x and y rates against time on a
 * two-series chart, with pause, restart and CSV recording of x, y and z. onSensorChanged stores
 * the offset-corrected readings in currentX/Y/Z, updates the text views and, while recording,
 * buffers CSV rows in logLines that are written to logWriter in batches. A background Update task
 * ticks about every 10 ms and, on each tick, appends the latest values to xSeries and ySeries and
 * repaints the chart. playState (live or paused) and recordState (idle or recording) are counters
 * advanced by the two buttons, and onCreateView and onResume may replace this fragment with
 * another one, depending on the axis preferences.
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
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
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

public class XYGyroscopeFragment extends Fragment implements SensorEventListener{

    private GraphicalView chartView;
    /**
     * Wall-clock time taken in onCreateView; onSensorChanged subtracts it to get elapsedSeconds,
     * so the plotted time axis starts when the view is created.
     */
    double startTimeMillis = 0;
    double elapsedSeconds = 0;
    /**
     * Wall-clock time at which recording started; the relative time column in the CSV is measured
     * from here.
     */
    double recordStartMillis = 0;
    double recordElapsedSeconds = 0;
    String timeText;
    TextView xValueView;
    TextView yValueView;
    TextView zValueView;
    TextView maxRangeView;
    private SensorManager sensorManager;
    char decimalSeparator;
    private boolean fastestMode;
    private boolean gameMode;
    private boolean uiMode;
    private boolean normalMode;
    InputMethodManager inputMethodManager;
    /**
     * Calibration offsets read from preferences in onResume; onSensorChanged subtracts them from
     * each raw reading.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    Sensor gyroscope;
    protected Update updateTask;
    boolean localTimeFormat;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * CSV field separator. loadPreferences switches it to ";" when the locale writes decimals with
     * a comma, so that numbers such as 0,52 do not split into two fields.
     */
    String separator = ",";
    double timestamp = 0;
    DecimalFormat timeFormat = new DecimalFormat("0.000");
    /**
     * Opened when recording starts. It receives rows in batches of 100 from onSensorChanged and is
     * closed on stop or in onDestroy.
     */
    private BufferedWriter logWriter;
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Rows buffered since the last batch write. It rises only while recording, and at 100 the
     * buffer is appended to logWriter and the count goes back to 0.
     */
    private int sampleCount=0;
    private String fileName="";
    private XYSeries xSeries;
    private XYSeries ySeries;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    /**
     * pauseStartMillis, pauseEndMillis and pausedDuration use SystemClock.uptimeMillis(), not
     * wall-clock time.
     */
    long pauseStartMillis = 0;
    long pauseEndMillis = 0;
    long pausedDuration = 0;
    double totalSeconds;
    /**
     * Despite the name, this holds whole-second amounts after the integer divisions in the pause
     * handlers. The non-averaged chart points subtract it from elapsedSeconds.
     */
    long totalPausedMillis = 0;
    private float currentX = 0;
    private float currentY = 0;
    private float currentZ = 0;
    /**
     * Incremented once per loop of the Update task, about every 10 ms. Moving-average mode uses it
     * as the x coordinate instead of elapsedSeconds.
     */
    double elapsedTicks;
    /**
     * Each recorded sample adds four strings: time, x and y each ending in the separator, then z
     * ending in a newline. Concatenating the list therefore gives complete CSV rows.
     */
    ArrayList<String> logLines = new ArrayList<>();
    boolean movingAverage;
    /**
     * 0 means live and 1 means paused. The pause button increments it, and the value 2 is
     * immediately folded back to 0.
     */
    public int playState = 0;
    int orientation = 0;
    /**
     * 0 means idle and 1 means recording. The fab increments it only when storage permission is
     * granted, and reaching 2 runs the stop-and-save path.
     */
    int recordState = 0;
    XYSeriesRenderer xRenderer = new XYSeriesRenderer();
    XYSeriesRenderer yRenderer = new XYSeriesRenderer();
    XYSeriesRenderer zRenderer = new XYSeriesRenderer();
    /**
     * Four-slot ring buffers for the moving average. historyIndex cycles through 0 to 3.
     */
    float[] xHistory = new float[4];
    float[] yHistory = new float[4];
    int historyIndex = 0;




    /**
     * Chooses the CSV separator from the decimal separator captured in onCreateView and reloads
     * the time-format, sampling-rate and moving-average flags. The fab handler calls it before
     * writing the CSV header, so the header uses the current separator.
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (decimalSeparator == ',') {
            separator = ";";
        }
        if (decimalSeparator == '.') {
            separator = ",";
        }
            localTimeFormat = sharedPref.getBoolean("checkboxPrefLocal", false);
            fastestMode = sharedPref.getBoolean("fastest", false);
            gameMode = sharedPref.getBoolean("game", false);
            uiMode = sharedPref.getBoolean("ui", false);
            normalMode = sharedPref.getBoolean("normal", false);
            movingAverage = sharedPref.getBoolean("movingaverage", false);
        }

    /**
     * Stops the tick task and sensor updates before swapping in a fresh GyroscopeFragment, so no
     * callbacks reach this instance after it is replaced.
     */
    private void restart() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        Fragment fragment = new GyroscopeFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
    }

    public XYGyroscopeFragment() {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Builds the view, wires the navigation bar and the three buttons, and configures the chart
     * renderer. The chart view itself is not created here; onResume creates it once, when
     * getView() is available.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_gyroscope, container, false);

        BottomNavigationView navigation = (BottomNavigationView) v.findViewById(R.id.bottom_navigation);

        // Only the multichart item swaps the fragment; the graph item leaves the current screen in
        // place. Returning false keeps the bottom navigation from marking the tapped item as
        // selected.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment CurrentFragment = null;
                switch (item.getItemId()) {
                    case R.id.graph:

                        break;

                    case R.id.multichart:
                        CurrentFragment = new GyroscopeFragmentMultipleXYZ();

                        break;



                }

                if (CurrentFragment != null) {

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, CurrentFragment);
                    transaction.commit();

                }

                return false;
            }
        });

        setHasOptionsMenu(true);

        xValueView = (TextView) v.findViewById(R.id.x_values);
        yValueView = (TextView) v.findViewById(R.id.y_values);
        zValueView = (TextView) v.findViewById(R.id.z_values);
        maxRangeView = (TextView) v.findViewById(R.id.max_range_textView);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);


        Locale locale = Locale.getDefault();
        // Built for the default locale; its decimal separator later decides between "," and ";" as
        // the CSV separator.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        decimalSeparator = dfs.getDecimalSeparator();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        localTimeFormat = sharedPref.getBoolean("checkboxPrefLocal", false);
        // Captured before any sensor event, so elapsedSeconds is never computed against the
        // initial 0.
        startTimeMillis = System.currentTimeMillis();

        boolean axisGX = sharedPref.getBoolean("axisGX", true);
        boolean axisGY = sharedPref.getBoolean("axisGY", true);
        boolean axisGZ = sharedPref.getBoolean("axisGZ", true);

        // Each of the six combinations below hands the screen to a fragment for that set of axes.
        // Only x and y without z, or all three off, match none of them and leave this fragment
        // showing.
        if (axisGX == true && axisGY == true && axisGZ == true) {
            Fragment fragment = new GyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (axisGX == true && axisGY == false && axisGZ == true) {
            Fragment fragment = new XZGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisGX == false && axisGY == true && axisGZ == true) {
            Fragment fragment = new YZGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisGX == true && axisGY == false && axisGZ == false) {
            Fragment fragment = new XGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisGX == false && axisGY == true && axisGZ == false) {
            Fragment fragment = new YGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisGX == false && axisGY == false && axisGZ == true) {
            Fragment fragment = new ZGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        chartRenderer.W(true);
        final FloatingActionButton fab;
        final ImageButton imageButton = (ImageButton) v.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) v.findViewById(R.id.restart_button);

        long nowMillis = SystemClock.uptimeMillis();
        SharedPreferences sharedPrefColor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // An orientation value of 1 selects landscape; any other value, including a missing
        // preference, selects portrait.
        orientation = sharedPrefColor.getInt("orientation", orientation);
        if(orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        fab = (FloatingActionButton) v.findViewById(R.id.fab);

        // Requests a fresh layout of the button after the current layout pass has finished.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });


        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // On API 23 and later this only shows an explanation dialog when permission is
                // missing. The check just below runs straight away, so a first tap without
                // permission does not advance recordState, and another tap is needed after
                // permission is granted.
                if (Build.VERSION.SDK_INT >= 23) {

                    requestStoragePermission();
                }
                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    File direct = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if(!direct.exists()) {
                        // Creates the app folder only if it is absent. mkdir makes a single level,
                        // which is enough for a folder directly under external storage.
                        direct.mkdir();
                    }
                    recordState++;
                }
                loadPreferences();
                // Fixed working file that recording writes to. The stop path later tries to rename
                // it to the name the user chooses.
                final File fileCSV = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                // Start of recording. The default name comes from the pattern "yyyy-MM-dd
                // HH.mm.ss" with whitespace removed, giving a single token of the form
                // yyyy-MM-ddHH.mm.ss.
                if (recordState == 1) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = sdf.format(cal.getTime());
                    fileName = fileName.replaceAll("\\s+","");
                    recordStartMillis = System.currentTimeMillis();
                    Snackbar.make(getView(), getString(R.string.data_recording_started), BaseTransientBottomBar.LENGTH_SHORT).show();


                    try {
                        // FileWriter without the append flag truncates any earlier working file.
                        // If opening fails, recordState goes back to 0 and the method returns
                        // before the icon changes, so the next tap tries again from the start.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time" + separator + "wx" + separator + "wy" + separator + "wz" + "\n");

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);

                }

                // Stop path. It writes the rows still buffered since the last 100-row batch,
                // closes the writer, and then asks for a file name.
                if (recordState == 2) {
                    try {
                        String content="";
                        for(String line : logLines)
                            content +=line;
                        logWriter.append(content);
                        logWriter.flush();
                        logWriter.close();
                        logLines.clear();
                        recordState = 0;

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    // The dialog is non-blocking. alert.show() returns at once, so the reset code
                    // after it, including logLines.clear(), runs before the user presses OK.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // A new EditText starts empty, so this text is just fileName. Appending it
                    // rather than setting it leaves the cursor at the end.
                    String editTextString = text.getText().toString();
                    editTextString = editTextString + fileName;
                    text.setText("");
                    text.append(editTextString);
                    alert.setView(text);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The typed name is also saved to preferences as fileName.
                            fileName = text.getText().toString();
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            File newFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            // Renaming can fail, for example when the name contains a path
                            // character. In that case the share and the message below use the
                            // working file and the name accelerometer_log.
                            boolean success = fileCSV.renameTo(newFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newFile = fileCSV;
                                fileName = "accelerometer_log";
                            }

                            Uri uri = null;
                            // The share goes through a FileProvider content URI with a read grant,
                            // so the receiving app can open the file without direct storage
                            // access.
                            uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            // logLines has already been cleared when this runs, so this extra
                            // carries the text of an empty list.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, logLines.toString());
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));

                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            };
                            // An indefinite snackbar with a dismiss action reports the saved path.
                            // The action's listener is empty; tapping it only closes the bar.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), myOnClickListener)
                                    .show();

                            InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

                        }
                    });
                    alert.show();
                    text.requestFocus();
                    // Forces the soft keyboard open so the name field can be edited straight away.
                    // The OK handler hides it again.
                    inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    logLines.clear();
                    if (playState == 1) {
                        // Stopping while paused folds the open pause into the total. For example,
                        // with the pause started 2500 ms ago and a total of 0, (2500 + 0) / 1000
                        // is 2 in long division, so the total becomes 2.
                        totalPausedMillis += (SystemClock.uptimeMillis() - pauseStartMillis + totalPausedMillis) / 1000;
                    }
                    // Recording always ends in live mode, so the pause button is reset to show its
                    // pause icon.
                    playState = 0;
                    imageButton.setImageResource(R.drawable.pause);
                }
            }
        });


        // Toggles between live and paused. Pausing records the start time; resuming folds the
        // pause length, in whole seconds, into the time offsets used for plotting.
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                playState++;

                if (playState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    pauseStartMillis = SystemClock.uptimeMillis();
                    if (recordState == 1) {

                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_paused, Toast.LENGTH_SHORT).show();

                    }
                }
                if (playState == 2) {
                    imageButton.setImageResource(R.drawable.pause);
                    playState = 0;
                    pauseEndMillis = SystemClock.uptimeMillis();
                    // The running total is added before dividing. For example, a 3400 ms pause
                    // with a total of 2 gives (3400 + 2) / 1000 = 3, and the total becomes 5.
                    // pausedDuration keeps the 3, which moving-average mode divides by 1000 again.
                    pausedDuration = pauseEndMillis - pauseStartMillis + totalPausedMillis;
                    pausedDuration = pausedDuration / 1000;
                    pauseStartMillis = 0;
                    pauseEndMillis = 0;
                    totalPausedMillis += pausedDuration;

                    if (recordState == 1) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.recording_resumed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                restart();
            }
        });

        // The margins and the size value passed to j1, U, Y and Z grow with screen density, so the
        // chart text stays readable on denser screens.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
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
                chartRenderer.setMargins(new int[]{20, 30, 15, 0});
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
                chartRenderer.setMargins(new int[]{20, 45, 50, 0});
                chartRenderer.j1(40);
                chartRenderer.U(40);
                chartRenderer.Y(40);
                chartRenderer.Z(40);
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:

                chartRenderer.setMargins(new int[]{20, 55, 75, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;

            // Densities other than the named buckets land here. Values strictly between 480 and
            // 640, for example 560 dpi, get the larger margins and the value 55.
            default:
                chartRenderer.setMargins(new int[]{20, 35, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);

                if(getResources().getDisplayMetrics().densityDpi>480 && getResources().getDisplayMetrics().densityDpi<640){
                    chartRenderer.setMargins(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55);
                    chartRenderer.U(55);
                    chartRenderer.Y(55);
                    chartRenderer.Z(55);                }


        }
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.angular_vs_time));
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

        // seriesTitle and series are built here but never added to dataset. Only the x and y
        // series created below are charted.
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        XYSeries series = new XYSeries(seriesTitle);
        // xRenderer and yRenderer are handed to chartRenderer in the same x-then-y order in which
        // xSeries and ySeries are handed to dataset below.
        xRenderer.f(Color.rgb(244, 67, 54));
        yRenderer.f(Color.rgb(76, 175, 80));
        chartRenderer.a(xRenderer);
        chartRenderer.a(yRenderer);



        // Only x and y are plotted. z is shown in its text view and written to the CSV but has no
        // series.
        xSeries = new XYSeries("x");
        ySeries = new XYSeries("y");

        dataset.b(xSeries);
        dataset.b(ySeries);
        XYSeriesRenderer renderer = new XYSeriesRenderer();

        return v;
    }



    /**
     * Drives the chart. A background loop ticks about every 10 ms and publishes progress, and
     * onProgressUpdate then appends points and repaints on the UI thread. A new instance is
     * started in each onResume because an AsyncTask can execute only once.
     */
    protected class Update extends AsyncTask<Context,Integer,String>
    {

        @Override
        protected String doInBackground(Context... params) {

            int progress =0;
            while (true) {
                try {

                    // The 10 ms sleep sets the rate of chart updates, roughly 100 per second,
                    // regardless of the sensor rate.
                    Thread.sleep(10);
                    double xMin = chartRenderer.s0();
                    double xMax = chartRenderer.u0();
                    elapsedTicks++;
                    if (isCancelled()) {
                        break;
                    }
                    // When both bounds read from chartRenderer still hold ±Double.MAX_VALUE, the
                    // window logic is skipped. Otherwise the window end is the largest value from
                    // dataset.d(1) and the window start lies the current span before it.
                    if ((xMin == Double.MAX_VALUE || xMin == -Double.MAX_VALUE) && (xMax == Double.MAX_VALUE || xMax == -Double.MAX_VALUE)) {
                    } else {
                        chartRenderer.G0();
                        double highestXVal = dataset.d(1).l();
                        double newXVal = highestXVal - Math.abs(xMin - xMax);
                        // While paused, l1 receives (true, true). When live, it receives (false,
                        // true) and the window bounds are pushed, so the view follows the newest
                        // data.
                        if (playState == 1){
                            chartRenderer.l1(true, true);
                        }
                        else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(highestXVal);
                            chartRenderer.q1(newXVal);
                        }

                    }
                    // Each tick publishes an increasing counter. Its value is not used by
                    // onProgressUpdate.
                    publishProgress(progress++);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            return "COMPLETE!";
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }



        /**
         * Runs on the UI thread once per tick. While live it appends one point to each series,
         * built from whatever readings onSensorChanged stored last, so the same reading can be
         * plotted more than once.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (playState != 1) {
                // Moving average over the last four ticks. For example, buffered x values 1, 2, 3
                // and 6 plot as 3. Points are skipped until slot 3 holds a non-zero value, which
                // holds back the first three ticks and any tick whose fourth-slot x reading is
                // exactly 0.
                if (movingAverage) {
                    xHistory[historyIndex] = currentX;
                    yHistory[historyIndex] = currentY;
                    historyIndex++;
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }
                    if (xHistory[3] != 0) {
                        // The x coordinate is the tick count minus pausedDuration / 1000.
                        // pausedDuration is a long, so this is integer division and is 0 for any
                        // value under 1000.
                        xSeries.add(elapsedTicks - pausedDuration / 1000, (xHistory[0] + xHistory[1] + xHistory[2] + xHistory[3]) / 4);
                        ySeries.add(elapsedTicks - pausedDuration / 1000, (yHistory[0] + yHistory[1] + yHistory[2] + yHistory[3]) / 4);
                    }
                } else {
                    // The x coordinate is seconds since view creation minus the accumulated pause
                    // offset. For example, 12.5 s with an offset of 2 plots at 10.5.
                    xSeries.add(elapsedSeconds - totalPausedMillis, currentX);
                    ySeries.add(elapsedSeconds - totalPausedMillis, currentY);
                }
            }
            ySeries.l();
            double highestXVal = dataset.d(1).l();
            // While the largest value read from dataset.d(1) is below 24, newXVal is below 3, and
            // both values are pushed to chartRenderer as the window.
            double newXVal = highestXVal - 21;
            if(newXVal < 3){
                chartRenderer.q1(newXVal);
                chartRenderer.o1(highestXVal);
            }
            // chartView exists only after onResume has built it. Repaints stop while paused so the
            // frozen view stays as it is.
            if(chartView != null){
                if (playState != 1){
                    chartView.c();
                }
            }
        }

    }


    @Override
    public void onSensorChanged(SensorEvent event) {



        // Seconds since onCreateView as a double, for example 12345 ms gives 12.345. The chart
        // uses this value as its time axis.
        elapsedSeconds = (System.currentTimeMillis() - startTimeMillis)/1000.00;
        DecimalFormat df = new DecimalFormat("0.00");
        // The default gyroscope and its maximum range are looked up again on every event. The
        // range is shown with two decimals.
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        String maxRange = df.format(gyroscope.getMaximumRange());
        maxRangeView.setTextColor(Color.WHITE);
        maxRangeView.setText(getString(R.string.maximum_range) + maxRange);
        String newline = "\n";

        currentX = event.values[0];
        currentY = event.values[1];
        currentZ = event.values[2];

        // Both branches of each axis amount to subtracting the signed offset. For example, an
        // offset of -0.2 turns a reading of 1.0 into 1.2, and an offset of 0 leaves the reading
        // unchanged.
        if (offsetX > 0) {
            currentX = currentX - offsetX;
        }
        if (offsetX < 0) {
            currentX = currentX + Math.abs(offsetX);
        }
        if (offsetY > 0) {
            currentY = currentY - offsetY;
        }
        if (offsetY < 0) {
            currentY = currentY + Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            currentZ = currentZ - offsetZ;
        }
        if (offsetZ < 0) {
            currentZ = currentZ + Math.abs(offsetZ);
        }

        String timeStampString = df.format(timestamp);
        // Two decimals are used for both display and CSV, and DecimalFormat uses the locale's
        // decimal mark, which is why the separator switches to ";" for comma locales.
        String xString = df.format(currentX);
        String yString = df.format(currentY);
        String zString = df.format(currentZ);

        // if recording is on
        if (recordState == 1 && playState == 0 && totalSeconds >= 0 && localTimeFormat == false) {
            recordElapsedSeconds =(System.currentTimeMillis() - recordStartMillis)/1000.00;
            timeText = timeFormat.format(recordElapsedSeconds);
            logLines.add(timeText + separator);
            logLines.add(xString + separator);
            logLines.add(yString + separator);
            logLines.add(zString + newline);
            sampleCount++;
        }

        // With the local-time preference set, the time column is the wall-clock time of day, with
        // a colon before the milliseconds.
        if (recordState == 1 && playState == 0 && totalSeconds >= 0 && localTimeFormat == true) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
            Date resultdate = new Date();
            String localTimeText = sdf.format(resultdate);
            logLines.add(localTimeText + separator);
            logLines.add(xString + separator);
            logLines.add(yString + separator);
            logLines.add(zString + newline);
            sampleCount++;
        }


        // Batch write. After 100 buffered rows the buffer is appended to logWriter, and it is
        // cleared whether or not the append succeeded. Rows left below 100 are written on stop or
        // in onDestroy.
        if (sampleCount == 100) {
            String content="";
            for(String line : logLines)
                content +=line;
            try {
                logWriter.append(content);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sampleCount = 0;
            logLines.clear();
        }
        // The trailing spaces pad the labels inside the layout.
        xValueView.setText("x: " + xString + " ");
        yValueView.setText("y: " + yString + " ");
        zValueView.setText("z: " + zString + "       ");
    }

    @Override
    public void onPause()
    {
        // The tick task always stops here. The sensor listener stays registered while recording,
        // so rows keep being logged while the fragment is paused.
        updateTask.cancel(true);
        if (recordState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Recording still active at destruction is finished here. Sensor updates stop, the
        // buffered rows are written and the file is closed under its working name, without the
        // naming dialog.
        if (recordState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String content="";
                for(String line : logLines)
                    content +=line;
                logWriter.append(content);
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logLines.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Unregistering first means the registration below does not add a second callback after a
        // pause that left the listener active during recording.
        sensorManager.unregisterListener(this);
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED)
            updateTask.cancel(true);


        // A fresh task is needed each time because an AsyncTask instance cannot be executed twice.
        updateTask= new Update();
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean axisGX = sharedPref.getBoolean("axisGX", true);
        boolean axisGY = sharedPref.getBoolean("axisGY", true);
        boolean axisGZ = sharedPref.getBoolean("axisGZ", true);

        boolean lineSmall = sharedPref.getBoolean("linesmall", false);
        boolean lineMedium = sharedPref.getBoolean("linemedium", false);
        boolean lineLarge = sharedPref.getBoolean("linelarge", false);

        // The current field values serve as defaults, so a missing preference keeps the last
        // offset, starting from 0.
        offsetX = sharedPref.getFloat("offsetxg", offsetX);
        offsetY = sharedPref.getFloat("offsetyg", offsetY);
        offsetZ = sharedPref.getFloat("offsetzg", offsetZ);

        boolean DisableSleep = sharedPref.getBoolean("screen_on", false);
        if (DisableSleep == true) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The default line width is 3. When several size flags are set, the later checks win:
        // large over medium over small.
        xRenderer.u(3f);
        yRenderer.u(3f);
        if (lineSmall == true) {
            xRenderer.u(1f);
            yRenderer.u(1f);
        }
        if (lineMedium == true) {
            xRenderer.u(3f);
            yRenderer.u(3f);
        }
        if (lineLarge == true) {
            xRenderer.u(5f);
            yRenderer.u(5f);
        }


        // The same axis check as in onCreateView runs again, so changes made in settings take
        // effect on return.
        if (axisGX == true && axisGY == true && axisGZ == true) {
            Fragment fragment = new GyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        if (axisGX == true && axisGY == false && axisGZ == true) {
            Fragment fragment = new XZGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisGX == false && axisGY == true && axisGZ == true) {
            Fragment fragment = new YZGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisGX == true && axisGY == false && axisGZ == false) {
            Fragment fragment = new XGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisGX == false && axisGY == true && axisGZ == false) {
            Fragment fragment = new YGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        if (axisGX == false && axisGY == false && axisGZ == true) {
            Fragment fragment = new ZGyroscopeFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        localTimeFormat = sharedPref.getBoolean("checkboxPrefLocal", false);
        fastestMode = sharedPref.getBoolean("fastest", false);
        gameMode = sharedPref.getBoolean("game", false);
        uiMode = sharedPref.getBoolean("ui", false);
        normalMode = sharedPref.getBoolean("normal", false);
        // The chart view is built and added to the layout only once per fragment instance. Later
        // resumes reuse it, together with the data already plotted.
        if (chartView == null) {
                LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
                chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
                chartRenderer.V(true);
                chartView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press is consumed only when it lands on a plotted point.
                        return chartView.getCurrentSeriesAndPoint() != null;
                    }
                });
                chartView.addZoomListener(new ZoomListener() {
                    @Override
                    public void zoomReset() {

                    }


                    @Override
                    public void zoomApplied(ZoomEvent e) {
                        e.a();
                    }
                }, true, true);
                chartView.a(new PanListener() {
                    @Override
                    public void panApplied() {

                    }
                });
                layout.addView(chartView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));
            }
            // With no rate flag set, the fastest rate is used. Each flag that is set makes its own
            // registerListener call.
            if ((fastestMode == false && normalMode == false && uiMode == false && gameMode == false)) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
            }
            else {
                if (fastestMode == true) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
                }
                if (gameMode == true) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
                }
                if (uiMode == true) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
                }
                if (normalMode == true) {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
    }


    /**
     * Shows an explanation dialog only when write permission is missing. Its OK button starts the
     * runtime request with request code 1, and the result goes to the host activity. The calling
     * click handler does not wait for the answer.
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
