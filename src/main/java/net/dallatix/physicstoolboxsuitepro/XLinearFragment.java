/*
 * Reads the device's linear-acceleration sensor and shows the offset-corrected x, y and z values
 * and their magnitude as text. It also plots the x value against a tick-based time on an
 * achartengine chart, and it can record every reading to a CSV file that is then renamed and
 * shared. onCreateView builds the views and may hand the screen to a sibling fragment, depending
 * on the axis preferences. onResume loads preferences, starts the Update task, builds the chart
 * the first time and registers this fragment as the sensor listener. onSensorChanged writes the
 * latest reading into fields and appends CSV rows to a buffer; every 100 ms Update reads those
 * fields to feed the chart. The state shared between the handlers is currentX, pauseState,
 * pausedOffset, recordState, buffer and logWriter.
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
import androidx.fragment.app.FragmentManager;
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
 * Acts as its own sensor listener, so the sensor callbacks arrive on this fragment while it is
 * registered, including while paused but still recording.
 */
public class XLinearFragment extends Fragment implements SensorEventListener {


    /**
     * Replaced by a new instance in every onResume. onPause, onDetach, onDestroy and
     * showLinearAcceleration call cancel on it without a null check, so onResume must have
     * assigned it first.
     */
    protected Update updateTask;
    /**
     * From the "movingaverage" preference; when true, the chart gets the mean of the last four x
     * values instead of the latest one.
     */
    boolean movingAverage;
    TextView xValuesView;
    TextView yValuesView;
    TextView zValuesView;
    InputMethodManager inputMethodManager;
    private GraphicalView chartView;
    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer chartRenderer;
    private XYSeriesRenderer seriesRenderer;
    /**
     * CSV field separator, chosen in loadPreferences: ";" when the locale writes decimals with a
     * comma, so values such as "0,25" do not split a field, and "," when it uses a point.
     */
    String separator;
    /**
     * Formats the seconds-since-start column with exactly three decimals, for example 1.2345
     * becomes "1.235".
     */
    DecimalFormat decimalFormat;
    File storageDir;
    /**
     * Counts rows added to buffer since the last batch write; onSensorChanged appends the buffer
     * to logWriter when it reaches 100.
     */
    private int sampleCount;
    private String fileName;
    String timeText;
    /**
     * Holds pending CSV text as five strings per row: time, x, y and z, each followed by the
     * separator, then the magnitude followed by a newline.
     */
    ArrayList<String> buffer;
    /**
     * Opened on the first fab click that starts a recording and closed when that recording stops
     * or the fragment is destroyed.
     */
    private BufferedWriter logWriter;
    double sampleTime;
    /**
     * Chart x coordinate in seconds, advanced by 0.1 on each Update tick whether or not the chart
     * is paused; pausedOffset is subtracted from it when points are plotted.
     */
    double elapsedSeconds;
    /**
     * Wall-clock milliseconds at recording start; the elapsed column is (now - recordStartMillis)
     * / 1000.0.
     */
    double recordStartMillis;
    double recordElapsed;
    double totalMagnitude;
    /**
     * Latest offset-corrected readings, written by onSensorChanged and read by
     * Update.onProgressUpdate, which plots currentX.
     */
    private float currentX;
    private float currentY;
    private float currentZ;
    private String totalGText;
    private XYSeries xySeries;
    /**
     * false writes seconds since recording start in the time column; true writes the local time of
     * day instead.
     */
    boolean useLocalTime;
    /**
     * Uptime in milliseconds at which the current pause began; it is reset to 0 when the pause
     * ends.
     */
    long segmentStart;
    long segmentEnd;
    long pausedTotal;
    /**
     * Whole seconds of pause accumulated so far, kept in step with elapsedSeconds so that the
     * plotted time skips the paused spans.
     */
    long pausedOffset;
    TextView totalGForceView;
    TextView valueGView;
    /**
     * Calibration offsets read in onResume from "offsetxl", "offsetyl" and "offsetzl" and removed
     * from each raw reading.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Decimal separator of the default locale, set in onCreateView; loadPreferences reads it to
     * choose the CSV separator.
     */
    char decimalSeparator;
    /**
     * 0 means idle and 1 means recording. A fab click with storage permission increments it, so 2
     * briefly means a stop was requested before it is set back to 0.
     */
    int recordState;
    /**
     * Read from the "orientation" preference; 1 locks the activity to landscape, and any other
     * value locks it to portrait.
     */
    int orientation;
    /**
     * 0 means running and 1 means paused. The pause button increments it and folds 2 back to 0, so
     * the button toggles.
     */
    public int pauseState;
    private SensorManager sensorManager;
    /**
     * From the "fftlinear" preference; when true, onResume swaps this fragment for
     * FftLinearFragment.
     */
    boolean fftEnabled;

    /**
     * Sets every counter and state to its idle value and builds an empty dataset and renderer.
     * storageDir is resolved once here, at construction.
     */
    public XLinearFragment() {
        fftEnabled = false;
        sampleCount = 0;
        buffer = new ArrayList<>();
        pauseState = 0;
        seriesRenderer = new XYSeriesRenderer();
        orientation = 0;
        recordState = 0;
        recordStartMillis = 0;
        recordElapsed = 0;
        totalMagnitude = 0;
        separator = ",";
        SimpleDateFormat pattern = new SimpleDateFormat("HH:mm:ss.SSS");
        decimalFormat = new DecimalFormat("0.000");
        storageDir = Environment.getExternalStorageDirectory();
        sampleCount = 0;
        fileName = "";
        dataset = new XYMultipleSeriesDataset();
        chartRenderer = new XYMultipleSeriesRenderer();
        segmentStart = 0;
        segmentEnd = 0;
        pausedTotal = 0;
        pausedOffset = 0;
        currentX = 0;
        currentY = 0;
        currentZ = 0;
    }

    /**
     * Ring of the last four x values used for the moving average. It starts as zeros, so averaging
     * begins only once slot 3 holds a nonzero value, normally on the fourth tick.
     */
    float[] recentValues = new float[4];
    /**
     * Next slot of recentValues to overwrite; it cycles 0, 1, 2, 3, 0.
     */
    int ringIndex = 0;

    /**
     * Runs on every fab click and in onResume. If decimalSeparator is neither ',' nor '.',
     * separator keeps its previous value, which is "," from the constructor.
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

        boolean fastestMode = sharedPreferences.getBoolean("fastest", false);
        boolean gameMode = sharedPreferences.getBoolean("game", false);
        boolean uiMode = sharedPreferences.getBoolean("ui", false);
        boolean normalMode = sharedPreferences.getBoolean("normal", false);

        movingAverage = sharedPreferences.getBoolean("movingaverage", false);
        fftEnabled = sharedPreferences.getBoolean("fftlinear", false);
    }

    /**
     * Cancels the chart task and unregisters the sensor before the replacement, so this fragment
     * stops receiving readings once LinearAccelerationFragment takes its place.
     */
    private void showLinearAcceleration() {
        updateTask.cancel(true); //stop data update

        sensorManager.unregisterListener(this);

        Fragment fragmentLinear = new LinearAccelerationFragment();
        FragmentManager linearFragmentManager = getFragmentManager();
        FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
        accelerationfragmentTransaction.replace(R.id.content_frame, fragmentLinear);
        accelerationfragmentTransaction.commit();

    }

    /**
     * Inflates the layout, wires the navigation and buttons, may redirect to another axis fragment
     * and configures the chart renderer. The chart view itself is created later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);
        BottomNavigationView bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
       bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // multichart and vector replace this fragment; graph leaves
                        // selectedFragment null, so nothing changes. Returning false leaves the
                        // tapped item unselected.
                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.multichart:
                                selectedFragment = new LinearAccelerometerMultipleGXYZ();
                                break;
                            case R.id.vector:
                                selectedFragment = new VectorLinearFragment();
                                break;
                            case R.id.graph:
                               break;
                        }
                        if (selectedFragment != null) {
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, selectedFragment);
                            fragmentTransaction.commit();
                        }
                        return false;
                    }

                });

        xValuesView = (TextView) view.findViewById(R.id.x_values);
        yValuesView = (TextView) view.findViewById(R.id.y_values);
        this.zValuesView = (TextView) view.findViewById(R.id.z_values);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        Locale locale = Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // DecimalFormatSymbols built with no argument uses the default locale, so the CSV
        // separator follows the device language.
        decimalSeparator = symbols.getDecimalSeparator();
        totalGForceView = (TextView) view.findViewById(R.id.total_g_force);
        totalGForceView.setText(getString(R.string.total_acceleration));
        valueGView = (TextView) view.findViewById(R.id.valueg);
        valueGView.setTextColor(Color.WHITE);



        // All three axis preferences default to true. The branches below cover six of the eight
        // combinations; with only X on, or with no axis on, none matches and this fragment stays.
        boolean checkboxPrefX = sharedPreferences.getBoolean("axisLX", true);
        boolean checkboxPrefY = sharedPreferences.getBoolean("axisLY", true);
        boolean checkboxPrefZ = sharedPreferences.getBoolean("axisLZ", true);


        if (checkboxPrefX == true && checkboxPrefY == true && checkboxPrefZ == true) {

            Fragment linearFragment = new LinearAccelerationFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();
        }
        if (checkboxPrefX == true && checkboxPrefY == true && checkboxPrefZ == false) {

            Fragment linearFragment = new XYLinearFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();

        }


        if (checkboxPrefX == true && checkboxPrefY == false && checkboxPrefZ == true) {

            Fragment linearFragment = new XZLinearFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();
        }


        if (checkboxPrefX == false && checkboxPrefY == true && checkboxPrefZ == true) {


            Fragment linearFragment = new YZLinearFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();

        }

        if (checkboxPrefX == false && checkboxPrefY == true && checkboxPrefZ == false) {


            Fragment linearFragment = new YLinearFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();

        }

        if (checkboxPrefX == false && checkboxPrefY == false && checkboxPrefZ == true) {

            Fragment linearFragment = new ZLinearFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();

        }


        chartRenderer.W(true);
        FloatingActionButton fabChart;
        ImageButton imageButton;
        ImageButton restartButton;


        fabChart = (FloatingActionButton) view.findViewById(R.id.fab);
        imageButton = (ImageButton) view.findViewById(R.id.imageButton);
        restartButton = (ImageButton) view.findViewById(R.id.restart_button);
        // eventTime is not read anywhere in the fragment.
        long eventTime = SystemClock.uptimeMillis();


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The stored value wins if present; otherwise the current field value of 0 is kept, which
        // means portrait.
        orientation = sharedPref.getInt("orientation", orientation);
        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Posting the requestLayout queues it on the button's message queue, so it runs after the
        // current setup instead of during onCreateView.
        Runnable rFabPro = new Runnable() {
            @Override
            public void run() {
                fabChart.requestLayout();


            }
        };
        fabChart.post(rFabPro);

        // The fab drives recording. With permission granted, the first click sets recordState to
        // 1, opens the file and writes the header. The second click sets it to 2, which writes the
        // rest of the buffer, closes the file, asks for a name and resets to 0.
        fabChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The permission dialog does not block, so the check below runs before the user
                // answers; without permission, recordState is not incremented and the click does
                // nothing beyond loadPreferences.
                if (Build.VERSION.SDK_INT >= 23) {
                    //Do not try anything related to storage until permission is granted
                    requestStoragePermission();

                }

                if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {


                    File folder = new File(Environment.getExternalStorageDirectory() +
                            "/PhysicsToolboxSuitePro/");
                    boolean var = false;
                    if (!folder.exists()) {
                        var = folder.mkdir();

                    }
                    recordState++;
                }


                // Refreshing preferences here makes the header separator and the time mode follow
                // the latest settings before a recording begins.
                loadPreferences();


                // Every recording is first written to this fixed name and renamed only when the
                // user confirms a name in the stop dialog.
                final File file = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");


                if (recordState == 1) {

                    Calendar calendar = Calendar.getInstance();

                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = sdfDate.format(calendar.getTime());
                    // The date pattern contains a single space between the date and the time, and
                    // removing whitespace joins the two parts, so the suggested file name has no
                    // spaces.
                    fileName = fileName.replaceAll("\\s+", "");


                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();

                    // Taken before the header is written; each elapsed-time value in the rows is
                    // measured from this instant.
                    recordStartMillis = System.currentTimeMillis();
                    try {

                        // FileWriter without the append flag truncates any earlier
                        // accelerometer_log.csv left from a previous recording.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/" + "PhysicsToolboxSuitePro/" +
                                "accelerometer_log.csv"));



                        // The header has five columns to match the five strings onSensorChanged
                        // adds per row, with aT being the magnitude.
                        StringBuilder headerTextBuilder = new StringBuilder();
                        headerTextBuilder.append("time" + separator);
                        headerTextBuilder.append("ax" + separator);
                        headerTextBuilder.append("ay" + separator);
                        headerTextBuilder.append("az" + separator);
                        headerTextBuilder.append("aT\n");
                        logWriter.write(headerTextBuilder.toString());
                    } catch (IOException io) {
                        Log.e("One", "Could not write file " + io.getMessage());
                        // Resetting to 0 and returning leaves the icon unchanged, so the next
                        // click tries to start again instead of trying to stop.
                        recordState = 0;
                        return;
                    }

                    fabChart.setImageResource(R.drawable.ic_action_av_stop);
                }


                if (recordState == 2) {

                    try {

                        // Holds only the rows since the last 100-row batch, because earlier rows
                        // were already appended in onSensorChanged.
                        String arrToString = "";
                        Iterator it = buffer.iterator();
                        while (it.hasNext()) {


                            arrToString += (String) it.next();
                        }
                        logWriter.append(arrToString);
                        logWriter.flush();
                        logWriter.close();
                        buffer.clear();
                        recordState = 0;


                    } catch (IOException io) {
                        Log.e("One", "Could not write file " + io.getMessage());
                        try {
                            // Attempts a close so the file handle is released even when the final
                            // write failed.
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }


                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());

                    input.setInputType(InputType.TYPE_CLASS_TEXT);

                    // The new EditText is empty, so the prefilled text is just the timestamp name
                    // produced at start.
                    String temptext = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(temptext);
                    alert.setView(input);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The chosen name is stored under "fileName", and the temp file is
                            // renamed to that name with ".csv" added.
                            fileName = input.getText().toString();


                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();
                            File to = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");


                            boolean success = file.renameTo(to);
                            // On a failed rename, the unrenamed temp file is shared and the name
                            // reported becomes "accelerometer_log".
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                to = file;
                                fileName = "accelerometer_log";
                            }

                            // The FileProvider URI, together with FLAG_GRANT_READ_URI_PERMISSION,
                            // lets the app picked in the chooser read the file.
                            Uri uriFile = FileProvider.getUriForFile(getContext(),"net.dallatix.physicstoolboxsuitepro.provider",to);
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            String subject = fileName + ".csv";
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, buffer.toString());

                            sendIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_file_using)));

                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };
                            Snackbar.make(getView(), getString(R.string.file_saved) + " " + "/PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnClickListener).show()
                            ;


                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });


                    // The keyboard is forced open so the name can be edited at once.
                    alert.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // These resets run right after the dialog is shown, without waiting for OK, so
                    // the recording ends whichever way the dialog is closed.
                    fabChart.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    buffer.clear();
                    if (pauseState == 1) {
                        // Long arithmetic in milliseconds: stopping 3000 ms into a pause with
                        // pausedOffset 2 gives (3000 - 0 + 2) / 1000 = 3, so pausedOffset becomes
                        // 5.
                        pausedOffset += (SystemClock.uptimeMillis() - segmentStart + pausedOffset) / 1000;
                    }
                    pauseState = 0;
                    imageButton.setImageResource(R.drawable.pause);

                }


            }
        });

        // Toggles pause for the chart and for the recording: onSensorChanged adds no rows and
        // onProgressUpdate plots no points while pauseState is 1.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseState += 1;
                if (pauseState == 1) {
                    imageButton.setImageResource(R.drawable.play);

                    // uptimeMillis does not advance during deep sleep, so pause lengths exclude
                    // time the device was asleep.
                    segmentStart = SystemClock.uptimeMillis();

                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }
                if (pauseState == 2) {
                    imageButton.setImageResource(R.drawable.pause);

                    pauseState = 0;

                    segmentEnd = SystemClock.uptimeMillis();

                    // The division is on longs and truncates: a 2500 ms pause with no earlier
                    // offset gives pausedTotal 2 and pausedOffset 2.
                    pausedTotal = (segmentEnd - segmentStart) + pausedOffset;
                    pausedTotal = pausedTotal / 1000;

                    segmentStart = 0;
                    segmentEnd = 0;
                    // pausedTotal already includes the old offset: with pausedOffset 2, a 1000 ms
                    // pause gives (1000 + 2) / 1000 = 1, and pausedOffset becomes 3.
                    pausedOffset = pausedTotal + pausedOffset;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                showLinearAcceleration();
            }
        });
        // Chooses one set of renderer values for each density bucket, with larger values for
        // denser screens.
        int density = getResources().getDisplayMetrics().densityDpi;

        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14f);
                chartRenderer.U(14f);
                chartRenderer.Y(14f);
                chartRenderer.Z(14f);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14f);
                chartRenderer.U(14f);
                chartRenderer.Y(14f);
                chartRenderer.Z(14f);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(21f);
                chartRenderer.U(21f);
                chartRenderer.Y(21f);
                chartRenderer.Z(21f);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(30f);
                chartRenderer.U(30f);
                chartRenderer.Y(30f);
                chartRenderer.Z(30f);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 45, 50, 0});
                chartRenderer.j1(33f);
                chartRenderer.U(33f);
                chartRenderer.Y(33f);
                chartRenderer.Z(33f);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 55, 75, 0});
                chartRenderer.j1(55f);
                chartRenderer.U(55f);
                chartRenderer.Y(55f);
                chartRenderer.Z(55f);
                break;

            default:
                chartRenderer.a0(new int[]{20, 35, 25, 0});
                chartRenderer.j1(30f);
                chartRenderer.U(30f);
                chartRenderer.Y(30f);
                chartRenderer.Z(30f);
                // Densities that match no named bucket fall here. For example, 560 dpi lies
                // between 480 and 640 and gets the 55 set, while 400 dpi keeps the 30 set.
                if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
                    chartRenderer.a0(new int[]{20, 65, 105, 0});
                    chartRenderer.j1(55f);
                    chartRenderer.U(55f);
                    chartRenderer.Y(55f);
                    chartRenderer.Z(55f);
                }

        }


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

        String seriesTitle1 = getString(R.string.linear_acceleration) + (dataset.e() + 1);

        XYSeries series1 = new XYSeries(seriesTitle1);
        seriesRenderer.f(Color.rgb(211, 47, 47));

        chartRenderer.a(seriesRenderer);


        xySeries = new XYSeries("x");
        dataset.b(xySeries);

        return view;
    }

    //Stop data updates
    @Override
    public void onDestroy() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        if (recordState == 1) {
            try {
                String arrToString = "";
                Iterator it = buffer.iterator();
                while (it.hasNext()) {
                    arrToString += (String) it.next();
                }
                logWriter.append(arrToString);
                logWriter.flush();
                logWriter.close();
            } catch (IOException io) {
                Log.e("One", "Could not write file " + io.getMessage());
            }
            buffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancelling an AsyncTask that is already cancelled or finished has no effect, so
        // repeating it after onPause or onDestroy is harmless.
        updateTask.cancel(true);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The chart stops updating, but while recording the sensor stays registered, so rows keep
        // being buffered and written while the fragment is in the background.
        updateTask.cancel(true);

        if (recordState != 1) {
            sensorManager.unregisterListener(this);

        }
    }

    /**
     * Called after called onCreate(); Getting the context of the current activity and registers the listener
     */
    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps the registration at the end of this method from adding this
        // listener a second time.
        sensorManager.unregisterListener(this);


        loadPreferences();

        // An AsyncTask can be executed only once, so a new Update is built on every resume after
        // the old one is stopped.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        updateTask = new Update();
        // doInBackground loops until it is cancelled, so this task occupies the serial executor
        // that execute() uses for as long as the fragment is resumed.
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = sharedPreferences.getBoolean("checkboxPrefLocal", false);
        boolean checkboxPrefX = sharedPreferences.getBoolean("axisLX", true);
        boolean checkboxPrefY = sharedPreferences.getBoolean("axisLY", true);
        boolean checkboxPrefZ = sharedPreferences.getBoolean("axisLZ", true);

        boolean linesmall = sharedPreferences.getBoolean("linesmall", false);
        boolean linemedium = sharedPreferences.getBoolean("linemedium", false);
        boolean linelarge = sharedPreferences.getBoolean("linelarge", false);
        boolean checkboxPrefScreen = sharedPreferences.getBoolean("screen_on", false);
        // The current field values are the defaults, so offsets stay 0 until the preferences hold
        // values.
        offsetX = sharedPreferences.getFloat("offsetxl", offsetX);
        offsetY = sharedPreferences.getFloat("offsetyl", offsetY);
        offsetZ = sharedPreferences.getFloat("offsetzl", offsetZ);

        boolean checkboxPrefVector = sharedPreferences.getBoolean("vector_data_display_linear", false);

        if(fftEnabled) {
            Fragment fragment = new FftLinearFragment();

            FragmentManager fragmentManager = getFragmentManager();

            FragmentTransaction accelerationfragmentTransaction = fragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, fragment);
            accelerationfragmentTransaction.commit();
        }

        if (checkboxPrefScreen == true) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // 3.0 is the default. The linesmall, linemedium and linelarge preferences set 1, 3 and 5,
        // and when several are true the last one checked wins.
        seriesRenderer.u(3.0f);
        if (linesmall == true) {
            seriesRenderer.u(1.0f);
        }
        if (linemedium == true) {
            seriesRenderer.u(3.0f);
        }
        if (linelarge == true) {
            seriesRenderer.u(5.0f);
        }


        // The same axis routing as in onCreateView, so an axis change made on a settings screen
        // takes effect when the user returns here.
        if (checkboxPrefX == true && checkboxPrefY == true && checkboxPrefZ == true) {

            Fragment linearFragment = new LinearAccelerationFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();
        }
        if (checkboxPrefX == true && checkboxPrefY == true && checkboxPrefZ == false) {

            Fragment linearFragment = new XYLinearFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();

        }


        if (checkboxPrefX == true && checkboxPrefY == false && checkboxPrefZ == true) {

            Fragment linearFragment = new XZLinearFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();
        }


        if (checkboxPrefX == false && checkboxPrefY == true && checkboxPrefZ == true) {


            Fragment linearFragment = new YZLinearFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();

        }

        if (checkboxPrefX == false && checkboxPrefY == true && checkboxPrefZ == false) {


            Fragment linearFragment = new YLinearFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();

        }

        if (checkboxPrefX == false && checkboxPrefY == false && checkboxPrefZ == true) {

            Fragment linearFragment = new ZLinearFragment();
            FragmentManager linearFragmentManager = getFragmentManager();
            FragmentTransaction accelerationfragmentTransaction = linearFragmentManager.beginTransaction();
            accelerationfragmentTransaction.replace(R.id.content_frame, linearFragment);
            accelerationfragmentTransaction.commit();

        }

        // Built only once per fragment instance and kept in the field, so later resumes reuse the
        // view already in the layout. getView is non-null here because onCreateView has run.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);

            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);


            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    // The long click is consumed only when the touch is over a plotted point;
                    // elsewhere it passes on.
                    return chartView.getCurrentSeriesAndPoint() != null;

                }
            });

            chartView.addZoomListener(new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();

                }

                public void zoomReset() {
                }
            }, true, true);


            chartView.a(new PanListener() {
                public void panApplied() {

                }
            });


            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        int accelerationSensorType = Sensor.TYPE_LINEAR_ACCELERATION;

        // SENSOR_DELAY_FASTEST delivers readings as fast as the hardware allows, which usually
        // exceeds the 10 Hz rate at which the chart is updated.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(accelerationSensorType),
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Runs on the main thread for every reading. It applies the offsets, updates the text views
     * and, while recording and not paused, appends one CSV row.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Despite its name, the pattern keeps two decimals, for example 0.256 becomes "0.26". It
        // uses default-locale symbols, which is why the CSV separator switches to ";" for comma
        // locales.
        DecimalFormat threeDecimalForm = new DecimalFormat("0.00");


        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        currentX = event.values[0];
        currentY = event.values[1];
        currentZ = event.values[2];


        // Both branches subtract the offset: a raw 0.50 with offset -0.20 becomes 0.50 + 0.20 =
        // 0.70, and with offset 0.20 it becomes 0.30.
        if (offsetX > 0) {
            currentX -= offsetX;
        } else {
            currentX += Math.abs(offsetX);
        }

        if (offsetY > 0) {
            currentY -= offsetY;
        } else {
            currentY += Math.abs(offsetY);
        }

        if (offsetZ > 0) {
            currentZ -= offsetZ;
        } else {
            currentZ += Math.abs(offsetZ);
        }


        // Euclidean norm of the corrected components, for example x 3, y 4, z 0 gives 5.00.
        totalMagnitude = Math.sqrt(currentX * currentX + currentY * currentY + currentZ * currentZ);

        totalGText = threeDecimalForm.format(totalMagnitude);
        valueGView.setText(" = " + totalGText);

        String xText = threeDecimalForm.format(currentX);
        String yText = threeDecimalForm.format(currentY);
        String zText = threeDecimalForm.format(currentZ);
        // This block and the next test the same conditions but opposite useLocalTime values, so
        // each sample adds exactly one row. Here 1234 ms after start, the time cell is "1.234".
        if (recordState == 1 && pauseState == 0 && sampleTime >= 0) {

            if (useLocalTime == false) {

                recordElapsed = (System.currentTimeMillis() - recordStartMillis) / 1000.0;

                timeText = decimalFormat.format(recordElapsed);

                buffer.add(timeText + separator);
                buffer.add(xText + separator);
                buffer.add(yText + separator);
                buffer.add(zText + separator);
                buffer.add(totalGText + "\n");
                sampleCount++;
            }
        }
        if (recordState == 1 && pauseState == 0 && sampleTime >= 0) {

            if (useLocalTime == true) {
                // The local-time cell uses a colon before the milliseconds, for example
                // "14:05:09:120".
                SimpleDateFormat pattern = new SimpleDateFormat("HH:mm:ss:SSS");
                timeText = pattern.format(new Date());

                buffer.add(timeText + separator);

                buffer.add(xText + separator);
                buffer.add(yText + separator);
                buffer.add(zText + separator);
                buffer.add(totalGText + "\n");
                sampleCount++;
            }

        }
        // Batches the file writes every 100 rows. sampleCount grows only when a row is added while
        // recording, and BufferedWriter.append does not flush; the final flush happens on stop or
        // destroy.
        if (sampleCount == 100) {
            String arrToString = "";
            Iterator it = buffer.iterator();
            while (it.hasNext()) {

                arrToString += (String) it.next();
            }
            try {
                logWriter.append(arrToString);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            sampleCount = 0;
            buffer.clear();
        }


        xValuesView.setText("x: " + xText + " ");
        yValuesView.setText("y: " + yText + " ");
        zValuesView.setText("z: " + zText + "       ");

    }

    /**
     * The loop in doInBackground paces the chart at about 10 ticks a second, and publishProgress
     * hands each tick to onProgressUpdate on the main thread, where points are added and the view
     * is redrawn.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Context... params) {
            int count = 0;
            for (; ; ) {
                try {
                    // The time is counted rather than measured: after 50 ticks, elapsedSeconds is
                    // 5.0, however long the sleeps and the work around them actually took.
                    Thread.sleep(100);
                    double minX = chartRenderer.s0();
                    double maxX = chartRenderer.u0();
                    elapsedSeconds += 0.1;
                    // cancel(true) interrupts the sleep. The InterruptedException is caught below,
                    // the loop sleeps once more, and then this check returns.
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }


                    // Acts only when at least one of the two renderer values is an ordinary number
                    // rather than ±Double.MAX_VALUE.
                    if ((minX != Double.MAX_VALUE && minX != -Double.MAX_VALUE) || (maxX != Double.MAX_VALUE && maxX != -Double.MAX_VALUE)) {
                        chartRenderer.G0();

                        double currentsampleTime = dataset.d(0).l();
                        // Keeps the current width: a latest value of 30.0 with minX 9 and maxX 30
                        // gives windowStart 30 - 21 = 9.
                        double windowStart = currentsampleTime - Math.abs(minX - maxX);
                        if (pauseState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(currentsampleTime);
                            chartRenderer.q1(windowStart);
                        }
                    }
                    publishProgress(count);
                    count++;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            // No point is added while paused. With the moving average on, the values 1, 2, 3 and 4
            // in the ring give the mean 2.5.
            super.onProgressUpdate(params);
            if (pauseState != 1) {

                if(movingAverage) {
                    recentValues[ringIndex] = currentX;
                    ringIndex++;
                    if (ringIndex == 4)
                        ringIndex = 0;
                    if (recentValues[3] != 0.0f) {
                        // The x coordinate leaves out paused time: elapsedSeconds 12.0 with
                        // pausedOffset 3 gives 9.0.
                        xySeries.a(elapsedSeconds - pausedOffset, (recentValues[0] + recentValues[1] + recentValues[2] + recentValues[3]) / 4);
                    }
                }else{
                    xySeries.a(elapsedSeconds - pausedOffset, currentX);

                }

            }

            double currentsampleTime = dataset.d(0).l();
            // A fixed width of 21 is applied only while the latest value is below 24. For example,
            // 10 gives windowStart -11, and 30 gives 9, which is not below 3.0, so nothing is
            // applied.
            double windowStart = currentsampleTime - 21;

            if (windowStart < 3.0) {
                chartRenderer.q1(windowStart);
                chartRenderer.o1(currentsampleTime);
            }


            // The redraw is skipped while paused, so the chart stays as it was when the pause
            // began.
            if (chartView != null && pauseState != 1) {
                chartView.c();

            }

        }

    }

    /**
     * Shows a dialog only when write permission is missing; OK then asks the system for
     * WRITE_EXTERNAL_STORAGE with request code 1.
     */
    public void requestStoragePermission() {
        if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            builder.show();
        }
    }
}
