/*
 * Shows the device's linear-acceleration sensor as a live chart of the y and z components, prints
 * x, y, z and the total magnitude as text, and can log readings to a CSV file. onCreateView builds
 * the views, button handlers and chart styling, while onResume reloads preferences, may hand the
 * screen to another fragment based on the axis checkboxes, creates the chart once, starts the
 * Update task and registers for sensor events. onSensorChanged stores the latest offset-corrected
 * readings in fields and, while recording, appends CSV rows to dataBuffer. The Update task wakes
 * every 100 ms, and its progress callback turns those fields into chart points. The floating
 * button moves recordingState from 0 to 1 to open the file, and on its next tap to 2 to flush,
 * rename and share it, while the pause button toggles pauseState and accumulates pausedDuration.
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

public class YZLinearFragment extends Fragment implements SensorEventListener {

    /**
     * Latest offset-corrected readings, written by onSensorChanged and read by onProgressUpdate,
     * which samples whichever values are current when each 100 ms tick is published.
     */
    private float currentX;
    private float currentY;
    private float currentZ;
    /**
     * The magnitude with two decimals, shown after " = " and reused as the last CSV column of each
     * row.
     */
    private String totalGString;
    /**
     * CSV column separator, set by loadPreferences from the locale's decimal separator so that a
     * decimal comma does not collide with the column delimiter.
     */
    private String separator = ",";
    /**
     * Read from "fftlinear" in loadPreferences; onResume swaps in FftLinearFragment when it is
     * set.
     */
    boolean fftEnabled = false;
    /**
     * Rows held in dataBuffer before onSensorChanged appends them to the writer; each row is five
     * list entries, so a batch is 500 entries.
     */
    private static final int BATCH_SIZE_LIMIT = 100;
    /**
     * recordStartTime is wall-clock milliseconds at the start of recording; recordElapsed is the
     * seconds since then, written as the time column.
     */
    double recordStartTime = 0, recordElapsed = 0;
    /**
     * elapsedSeconds is the chart clock, advanced by 0.1 on each loop of the Update task rather
     * than taken from sensor timestamps.
     */
    double totalAcceleration = 0.0, elapsedSeconds, minTime;
    private SensorManager sensorManager;
    InputMethodManager inputMethodManager;
    TextView totalGView, xValueView, yValueView, zValueView, gValueText;
    private GraphicalView chartView;
    private XYSeries ySeries, zSeries;
    private XYSeriesRenderer yRenderer = new XYSeriesRenderer(), zRenderer = new XYSeriesRenderer();
    /**
     * Loaded in onResume from "offsetxl", "offsetyl" and "offsetzl" and subtracted from every raw
     * reading.
     */
    float offsetX, offsetY, offsetZ;
    /**
     * Taken from the default locale; loadPreferences maps it to the CSV separator.
     */
    char decimalSeparator;
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Rows added since the last batch write; reset to 0 each time a full batch is appended.
     */
    private int bufferedCount;
    String timeText;
    /**
     * Open from the start of a recording until the stop tap or onDestroy closes it.
     */
    private BufferedWriter writer;
    /**
     * The default name offered when a recording stops: the "yyyy-MM-dd HH.mm.ss" pattern with the
     * space removed, giving the shape "yyyy-MM-ddHH.mm.ss".
     */
    private String fileName = "";
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    /**
     * Formats elapsed recording seconds with three decimals; for example, 2.5 becomes "2.500".
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.000");
    /**
     * When true, rows carry the clock time "HH:mm:ss:SSS" instead of the seconds since the start.
     */
    boolean useLocalTime;
    /**
     * When true, each plotted point is the mean of the last four samples instead of the latest
     * one.
     */
    boolean movingAverage;
    /**
     * All three values come from SystemClock.uptimeMillis; pausedDuration totals every finished
     * pause in milliseconds.
     */
    long pauseStartTime, pauseEndTime, pausedDuration;

    /**
     * Builds the views, listeners and chart styling only; the chart view itself and sensor
     * registration wait for onResume, which needs the inflated layout to exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);

        /*Color of line graphs */
        int yColor = Color.rgb(76, 175, 80);
        int zColor = Color.rgb(79, 195, 247);                                   // Y & Z axis

        final BottomNavigationView navigation = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);

        // The multichart and vector items replace this fragment, while the graph item leaves
        // fragment null, so nothing is committed. Returning false tells BottomNavigationView not
        // to mark the tapped item as selected.
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener(){
                    @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;

                switch (item.getItemId()) {

                    case R.id.multichart:
                        fragment = new LinearAccelerometerMultipleGXYZ();
                        break;

                    case R.id.vector:
                        fragment = new VectorLinearFragment();
                        break;

                    case R.id.graph:
                        break;
                }

                if (fragment != null) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                }

                return false;
            }
        });

        xValueView = (TextView) view.findViewById(R.id.x_values);
        yValueView = (TextView) view.findViewById(R.id.y_values);
        zValueView = (TextView) view.findViewById(R.id.z_values);
        totalGView = (TextView) view.findViewById(R.id.total_g_force);
        totalGView.setText(getString(R.string.total_acceleration));
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);

        Locale current = Locale.getDefault();
        // A DecimalFormatSymbols built with no arguments uses the default locale, so the separator
        // follows the device's number format.
        decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();

        /*Retrieves ' = value'*/
        gValueText = (TextView) view.findViewById(R.id.valueg);
        gValueText.setTextColor(Color.WHITE);

        /*TextView that outputs the total acceleration label*/
        totalGView = (TextView) view.findViewById(R.id.total_g_force);
        totalGView.setText(getString(R.string.total_acceleration));

        // The axis checkboxes choose which fragment is shown. Six of the eight combinations
        // replace this one. With x off and y and z on, or with all three off, no branch matches
        // and this fragment stays.
        boolean isCheckedX = prefs.getBoolean("axisLX", true);
        boolean isCheckedY = prefs.getBoolean("axisLY", true);
        boolean isCheckedZ = prefs.getBoolean("axisLZ", true);

        // Each branch commits its own replace into content_frame; the next combination is checked
        // even after one commits, but only one can match.
        if (isCheckedX == true && isCheckedY == true && isCheckedZ == true) {

            LinearAccelerationFragment fragment = new LinearAccelerationFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (isCheckedX == true && isCheckedY == true && isCheckedZ == false) {

            XYLinearFragment fragment = new XYLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (isCheckedX == true && isCheckedY == false && isCheckedZ == true) {

            XZLinearFragment fragment = new XZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }


        if (isCheckedX == true && isCheckedY == false && isCheckedZ == false) {

            XLinearFragment fragment = new XLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (isCheckedX == false && isCheckedY == true && isCheckedZ == false) {

            YLinearFragment fragment = new YLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (isCheckedX == false && isCheckedY == false && isCheckedZ == true) {

            ZLinearFragment fragment = new ZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        this.chartRenderer.W(true);

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton pauseButton = (ImageButton) view.findViewById(R.id.imageButton);

        final ImageButton linearNormal = (ImageButton) view.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();

        // A stored orientation of 1 means landscape and any other value means portrait; when the
        // key is absent, the field's initial 0 is kept.
        final SharedPreferences orientationPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        orientation = orientationPrefs.getInt("orientation", orientation);
        if (orientation == 1) {     // landscape
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Posting defers the layout request until the current message has finished and the button
        // is attached.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        // Three-state recording control: the first counted tap starts recording and the second
        // stops it. A tap advances recordingState only when write permission is already granted.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog raised here is asynchronous, so the check below still sees the
                // permission as it was before this tap; without it, the tap leaves recordingState
                // unchanged.
                if (Build.VERSION.SDK_INT >= 23) {
                    YZLinearFragment.this.requestStoragePermission();
                }
                int writeExternalStoragePermission = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (writeExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    File file = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!file.exists()) {
                        file.mkdir();
                    }

                    recordingState++;

                }

                // Refreshes the separator and useLocalTime before the header row below is written.
                YZLinearFragment.this.loadPreferences();

                // Every recording is first written under this fixed name and renamed only when the
                // user confirms a name, so a new recording overwrites any log that was never
                // renamed.
                final File file = new File(storageDir
                        + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                if (recordingState == 1) {
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = mdformat.format(calendar.getTime());
                    fileName = fileName.replaceAll("\\s+", "");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                            .show();
                    // Wall-clock origin for the elapsed-seconds time column of each row.
                    recordStartTime = System.currentTimeMillis();
                    try {
                        // FileWriter without the append flag truncates any existing file at this
                        // path.
                        writer = new BufferedWriter(new FileWriter(storageDir
                                + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        // With the separator "," the header reads "time,ax,ay,az,aT"; with ";" the
                        // commas become semicolons.
                        writer.write("time" + YZLinearFragment.this.separator + "ax" + YZLinearFragment.this.separator + "ay" + YZLinearFragment.this.separator
                                + "az" + YZLinearFragment.this.separator + "aT" + "\n");
                    } catch (IOException ioe) {
                        Log.e("One", "Could not write file " + ioe.getMessage());
                        // Resetting to 0 and returning leaves the button icon unchanged, so the
                        // next counted tap tries to open the file again.
                        recordingState = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                     }
                // Stop step: writes the rows left over since the last full batch of 100, then
                // closes the writer.
                if (recordingState == 2) {
                    try {

                        String allData = "";

                        // Joins the pending entries; each row already ends its last entry with
                        // "\n".
                        for (String value : dataBuffer) {
                            allData += value;
                        }
                        // Write all buffer changes to file
                        writer.append(allData);
                        writer.flush();
                        writer.close();
                        dataBuffer.clear();
                        recordingState = 0;

                    } catch (IOException ioe) {
                        Log.e("One", "Could not write file " + ioe.getMessage());
                        try {
                            writer.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            getActivity());
                    alertDialog.setTitle(getString(R.string.file_name));

                    // Set an EditText view to get user input
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setInputType(InputType.TYPE_CLASS_TEXT);

                    String fileRename;
                    // A newly created EditText has empty text, so fileRename equals fileName, and
                    // append leaves the cursor after it.
                    fileRename = text.getText().toString() + fileName;
                    text.setText("");
                    text.append(fileRename);
                    alertDialog.setView(text);

                    alertDialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // orientationPrefs is the default SharedPreferences, so the
                                    // chosen name is stored there under "fileName".
                                    fileName = text.getText().toString();

                                    SharedPreferences.Editor editor = orientationPrefs.edit();
                                    editor.putString("fileName", fileName);
                                    editor.commit();

                                    // The target sits in the same folder with ".csv" appended; for
                                    // example, "run1" becomes /PhysicsToolboxSuitePro/run1.csv.
                                    File to = new File(storageDir
                                            + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                                    // renameTo returns false on failure instead of throwing. The
                                    // share and the snackbar below then name accelerometer_log.csv.
                                    boolean success = file.renameTo(to);
                                    if (!success) {
                                        // File was not successfully renamed
                                        System.out.println("File was not successfully renamed");
                                        to = file;
                                        fileName = "accelerometer_log";
                                    }

                                    // FileProvider.getUriForFile throws IllegalArgumentException
                                    // unless this authority matches a provider declared for the
                                    // app and the file lies under one of its configured paths.
                                    Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", to);

                                    Intent sendData = new Intent(Intent.ACTION_SEND);
                                    // Without this flag, the receiving app could not open the
                                    // content URI.
                                    sendData.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    sendData.setType("text/plain");

                                    sendData.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                                    // This listener runs after the clear further down, so
                                    // dataBuffer is empty and toString() gives "[]"; the recorded
                                    // data travels as EXTRA_STREAM.
                                    sendData.putExtra(Intent.EXTRA_TEXT, dataBuffer.toString());
                                    sendData.putExtra(Intent.EXTRA_STREAM, uri);
                                    startActivity(Intent.createChooser(sendData, getString(R.string.share_file_using)));

                                    // Snackbar needs a listener to show its action button; tapping
                                    // the action dismisses the bar by default, so the body can
                                    // stay empty.
                                    View.OnClickListener onClickListener = new View.OnClickListener() {
                                        public void onClick(View v) {
                                        }
                                    };

                                    Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                            .setAction(getString(R.string.dismiss), onClickListener)
                                            .show();
                                    // Closes the keyboard that was forced open when the dialog
                                    // appeared.
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                                }
                            });

                    // show() does not block, so the resets below run right away, before the user
                    // presses OK.
                    alertDialog.show();
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    // Reset values so that accelerometer can be used again
                    recordingState = 0;
                    dataBuffer.clear();
                    // Stopping while paused would otherwise drop the open pause, because
                    // pauseState is reset to 0 just below; for example, a pause starting at 5000
                    // ms and a stop at 7500 ms add 2500.
                    if (pauseState == 1) {
                        pausedDuration += SystemClock.uptimeMillis() - pauseStartTime;
                    }
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });

        // Toggles between running (0) and paused (1); the value 2 exists only briefly before it is
        // reset to 0. While paused, onSensorChanged writes no rows and onProgressUpdate adds no
        // points.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseState = pauseState + 1;
                if (pauseState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    pauseStartTime = SystemClock.uptimeMillis();
                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG)
                                .show();
                    }

                }

                if (pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    // For example, a pause from 9000 to 12000 ms adds 3000 to pausedDuration,
                    // which onProgressUpdate then subtracts from chart time in whole seconds.
                    pauseEndTime = SystemClock.uptimeMillis();
                    // Each pause length is added to the total of earlier pauses.
                    pausedDuration += pauseEndTime - pauseStartTime;
                    pauseStartTime = 0;
                    pauseEndTime = 0;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });
        // Returns to the three-axis view; showAccelerationFragment stops the update task and the
        // sensor first.
        linearNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccelerationFragment();
            }
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Only the exact bucket values are matched; any other densityDpi, such as an intermediate
        // density, takes the default branch, which uses the same values as XXXHIGH.
        switch (metrics.densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 30, 15, 0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25, 0});
                chartRenderer.j1(30);
                chartRenderer.U(30);
                chartRenderer.Y(30);
                chartRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 30, 30, 0});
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
                chartRenderer.a0(new int[]{20, 55, 75, 0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);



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
        String seriesTitle = getString(R.string.linear_acceleration) + (dataset.e() + 1);
        XYSeries series = new XYSeries(seriesTitle);

        yRenderer.f(yColor);
        zRenderer.f(zColor);
        chartRenderer.a(yRenderer);
        chartRenderer.a(zRenderer);
        // These are the two series that onProgressUpdate appends to, y first and z second.
        ySeries = new XYSeries("y");
        zSeries = new XYSeries("z");

        dataset.b(ySeries);
        dataset.b(zSeries);

        return view;

    }

    /**
     * Accuracy changes are ignored; readings are used as delivered.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Stops the chart loop and the sensor. If a recording is still open, writes the pending rows
     * and closes the file, which keeps the name accelerometer_log.csv because no rename dialog
     * runs here.
     */
    @Override
    public void onDestroy() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);
        if (recordingState == 1) {
            try {
                String allData = "";
                for (String value : dataBuffer) {
                    allData += value;
                }
                writer.append(allData);
                writer.flush();
                writer.close();
            } catch (IOException ioe) {
                Log.e("One", "Could not write file " + ioe.getMessage());
            }
            dataBuffer.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    /**
     * Cancelling an AsyncTask that has already finished or been cancelled has no effect, so
     * repeating the call from onDestroy and onPause does no harm.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        updateTask.cancel(true);
    }

    /**
     * The chart loop stops while the fragment is paused. The sensor stays registered during a
     * recording, so rows keep arriving; otherwise it is unregistered.
     */
    @Override
    public void onPause() {
        super.onPause();
        updateTask.cancel(true);
        if (recordingState != 1) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Starts from an unregistered listener, so the registration at the end of this method is the
     * only one, whether or not onPause kept the sensor during a recording.
     */
    @Override
    public void onResume() {
        super.onResume();
        sensorManager.unregisterListener(this);
        // Must run before the fftEnabled check below, which reads the value this call sets.
        loadPreferences();
        // Each Update loops until it is cancelled, so the old one is stopped before another is
        // created.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new YZLinearFragment.Update();
        // execute() runs tasks one at a time on AsyncTask's serial executor; the new task starts
        // once the cancelled one notices isCancelled and returns, within about one 100 ms sleep.
        updateTask.execute(getActivity().getApplicationContext());
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        boolean isCheckedX = prefs.getBoolean("axisLX", true);
        boolean isCheckedY = prefs.getBoolean("axisLY", true);
        boolean isCheckedZ = prefs.getBoolean("axisLZ", true);
        boolean lineSmall = prefs.getBoolean("linesmall",false);
        boolean lineMedium = prefs.getBoolean("linemedium", false);
        boolean lineLarge = prefs.getBoolean("linelarge", false);

        boolean screenRotationOn = prefs.getBoolean("screen_on",false);

        // When a key is absent, the current field value is kept, which starts at 0.
        offsetX = prefs.getFloat("offsetxl", offsetX);
        offsetY = prefs.getFloat("offsetyl", offsetY);
        offsetZ = prefs.getFloat("offsetzl", offsetZ);
        boolean vectorDataDisplayLinear = prefs.getBoolean("vector_data_display_linear", false);

        // Transactions committed later in this method run after this one, so if an axis branch
        // below also matches, its replace is the one left in content_frame.
        if (fftEnabled){
            FftLinearFragment fragment = new FftLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }

        // Keeps the display on while this window is visible when "screen_on" is set, and clears
        // the flag otherwise.
        if (screenRotationOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // 3 is the baseline value; the flag checks below run in order, so when several are set the
        // last true one wins, for example large (5) over small (1).
        yRenderer.u(3);
        zRenderer.u(3);


        if (lineSmall) {
            yRenderer.u(1);
            zRenderer.u(1);
        }

        if (lineMedium) {
            yRenderer.u(3);
            zRenderer.u(3);
        }

        if (lineLarge) {
            yRenderer.u(5);
            zRenderer.u(5);
        }

        // Repeats the axis routing from onCreateView, because the checkboxes may have changed in
        // settings while the fragment was in the background.
        if (isCheckedX == true && isCheckedY == true && isCheckedZ == true) {

            LinearAccelerationFragment fragment = new LinearAccelerationFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (isCheckedX == true && isCheckedY == true && isCheckedZ == false) {

            XYLinearFragment fragment = new XYLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (isCheckedX == true && isCheckedY == false && isCheckedZ == true) {

            XZLinearFragment fragment = new XZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (isCheckedX == true && isCheckedY == false && isCheckedZ == false) {

            XLinearFragment fragment = new XLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (isCheckedX == false && isCheckedY == true && isCheckedZ == false) {

            YLinearFragment fragment = new YLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        if (isCheckedX == false && isCheckedY == false && isCheckedZ == true) {

            ZLinearFragment fragment = new ZLinearFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();

        }

        // The chart view is created and added to the layout only once for this instance; later
        // resumes reuse it.
        if (chartView == null) {

            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);

            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {

                // Consumes the long click only when it lands on a series point; otherwise,
                // returning false lets the event continue.
                public boolean onLongClick(View v) {
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent zoomEvent) {
                    zoomEvent.a();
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
            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }

        // SENSOR_DELAY_FASTEST delivers events as fast as the sensor allows, often much faster
        // than the 100 ms chart tick, so several readings can pass between plotted points while
        // every one can become a CSV row.
        sensorManager.registerListener(YZLinearFragment.this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);

    }

    /**
     * Refreshes the CSV separator and the recording options; the FAB calls it before each tap is
     * handled, and onResume calls it before fftEnabled is checked.
     */
    private void loadPreferences() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A decimal comma maps to ";" and a decimal point maps to ","; any other decimal separator
        // keeps whatever value separator already has.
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
        movingAverage = prefs.getBoolean("movingaverage", false);
        fftEnabled = prefs.getBoolean("fftlinear", false);

    }

    /**
     * Stops the loop and the sensor before leaving. The replace is not added to the back stack, so
     * this fragment is then destroyed, and onDestroy closes any open recording.
     */
    private void showAccelerationFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(YZLinearFragment.this);

        LinearAccelerationFragment fragment = new LinearAccelerationFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();

    }

    /**
     * recordingState is 0 when idle and 1 while recording; 2 exists only inside the FAB handler
     * while the file is being closed. pauseState is 0 when running and 1 when paused.
     */
    int recordingState;
    public int pauseState;

    /**
     * Timer loop: the background thread sleeps 100 ms, moves the visible x window to follow the
     * newest data, and publishes progress so the main thread can add points and repaint.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {
            // Only passed to publishProgress; onProgressUpdate does not read it.
            int i = 0;
            while (true) {
                try {
                    // Chart time counts ticks: each loop adds 0.1 to elapsedSeconds, so any loop
                    // that takes longer than 100 ms makes chart time fall behind the wall clock.
                    Thread.sleep(100);
                    double minX = chartRenderer.s0();
                    double maxX = chartRenderer.u0();
                    elapsedSeconds = elapsedSeconds + 0.1;
                    // cancel(true) interrupts the sleep; the InterruptedException is caught below,
                    // the loop goes round again, and this check then ends the task after the next
                    // sleep.
                    if (isCancelled()) {
                        return "COMPLETE!";
                    }
                    // When both bounds read ±Double.MAX_VALUE, the window is left alone.
                    // Otherwise, the new window keeps the width |minX − maxX| and ends at
                    // maxXAxis: with minX 5, maxX 25 and maxXAxis 40, minXAxis is 20.
                    if ((minX == Double.MAX_VALUE || minX == -Double.MAX_VALUE) && (maxX == Double.MAX_VALUE || maxX == -Double.MAX_VALUE)) {
                    } else {
                        chartRenderer.G0();
                        double maxXAxis = dataset.d(1).l();
                        double minXAxis = maxXAxis - Math.abs(minX - maxX);
                        if (pauseState == 1) {
                            // Keep previous graph view
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false, true);
                            chartRenderer.o1(maxXAxis);
                            chartRenderer.q1(minXAxis);
                        }
                    }
                    publishProgress(i);
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the main thread after each tick, so it can safely touch the series and the chart
         * view.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (pauseState != 1) {
                if (movingAverage == true) {

                    // Four-slot ring buffer: historyIndex cycles 0, 1, 2, 3, 0, overwriting the
                    // oldest sample.
                    yHistory[historyIndex] = currentY;
                    zHistory[historyIndex] = currentZ;
                    historyIndex++;
                    if (historyIndex == 4) {
                        historyIndex = 0;
                    }

                    // Plot the average once the history buffer has been filled
                    if (yHistory[3] != 0) {

                        // x is elapsedSeconds minus the paused time in whole seconds (long
                        // division): at 10.0 s with 3400 ms paused, 3400/1000L is 3 and x is 7.0.
                        // y is the mean of four samples, so 1, 2, 3 and 6 give 3.
                        ySeries.add((elapsedSeconds - (pausedDuration / 1000L)), (yHistory[0] + yHistory[1] + yHistory[2] + yHistory[3])/4);
                        zSeries.add((elapsedSeconds - (pausedDuration / 1000L)), (zHistory[0] + zHistory[1] + zHistory[2] + zHistory[3])/4);

                    }

                }

                else {
                    // Only the reading current at this tick is plotted; readings that arrived
                    // between ticks appear only in the CSV.
                    ySeries.add((elapsedSeconds - (pausedDuration / 1000L)), currentY);

                    zSeries.add((elapsedSeconds - (pausedDuration / 1000L)), currentZ);
                }
            }

            ySeries.l();

            double maxXAxis = dataset.d(1).l();
            // The two calls below run only while maxXAxis − 21 < 3, that is, while maxXAxis is
            // below 24; with maxXAxis 10 they receive −11 and 10. After that, only the background
            // loop's window is applied.
            double minXAxis = maxXAxis - 21;

            if (minXAxis < 3) {
                chartRenderer.q1(minXAxis);
                chartRenderer.o1(maxXAxis);
            }

            // chartView stays null until onResume creates it, and repainting is skipped while
            // paused, so the view keeps its last picture.
            if (chartView != null && pauseState != 1) {

                chartView.c();
            }
        }
    }

    protected Update updateTask;
    int orientation = 0;
    int historyIndex = 0;

    float[] xHistory = new float[4];
    float[] yHistory = new float[4];
    float[] zHistory = new float[4];

    ArrayList<String> dataBuffer = new ArrayList<>();

    /**
     * Called on the main thread for each sensor event. It corrects the readings by their offsets,
     * updates the labels, and while recording and not paused adds one five-entry row to
     * dataBuffer.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        DecimalFormat df = new DecimalFormat("0.00");

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        currentX = event.values[0];
        currentY = event.values[1];
        currentZ = event.values[2];

        // Both branches compute reading − offset, because adding |offset| to a non-positive offset
        // is the same as subtracting it; for example, raw 0.5 with offset −0.2 gives 0.7.
        if (offsetX > 0)
            currentX = event.values[0] - offsetX;
        else
            currentX = event.values[0] + Math.abs(offsetX);

        if (offsetY > 0)
            currentY = event.values[1] - offsetY;
        else
            currentY = event.values[1] + Math.abs(offsetY);

        if (offsetZ > 0)
            currentZ = event.values[2] - offsetZ;
        else
            currentZ = event.values[2] + Math.abs(offsetZ);

        // Euclidean magnitude of the corrected components; for example, 3, 4 and 0 give 5, shown
        // as "5.00".
        totalAcceleration = Math.sqrt((currentX * currentX) + (currentY * currentY) + (currentZ * currentZ));
        totalGString = df.format(totalAcceleration);
        gValueText.setText(" = " + totalGString);

        String readableX = df.format(currentX);
        String readableY = df.format(currentY);
        String redableZ = df.format(currentZ);


        if (recordingState == 1 && pauseState == 0 && minTime >= 0 && useLocalTime == false) {
            // Measured on the wall clock from recordStartTime, so pauses are not subtracted: rows
            // after a pause jump ahead by its length. For example, 2500 ms after the start, the
            // time column reads "2.500".
            recordElapsed = (System.currentTimeMillis() - recordStartTime) / 1000.0;
            timeText = decimalFormat.format(recordElapsed);

            dataBuffer.add(timeText + separator);
            dataBuffer.add(readableX + separator);
            dataBuffer.add(readableY + separator);
            dataBuffer.add(redableZ + separator);
            dataBuffer.add(totalGString + "\n");
            bufferedCount++;

        }
        if (recordingState == 1 && pauseState == 0 && minTime >= 0 && useLocalTime) {
            // Wall-clock time at the moment the event is handled, such as the form 14:03:07:250,
            // written in place of elapsed seconds.
            String strTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
            dataBuffer.add(strTime + separator);
            dataBuffer.add(readableX + separator);
            dataBuffer.add(readableY + separator);
            dataBuffer.add(redableZ + separator);
            dataBuffer.add(totalGString + "\n");
            bufferedCount++;
        }

        // After 100 rows, the batch is joined and appended to the writer and the list is emptied,
        // so memory stays bounded during long recordings. When the bytes reach the disk depends on
        // BufferedWriter, with a final flush at stop or onDestroy.
        if (bufferedCount == BATCH_SIZE_LIMIT) {
            String allData = "";
            for (String value : dataBuffer) {
                allData += value;
            }

            try {
                writer.append(allData);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bufferedCount = 0;
            dataBuffer.clear();
        }

        // The labels update on every event, faster than the chart, which moves only once per 100
        // ms tick.
        xValueView.setText("x: " + readableX + " ");
        yValueView.setText("y: " + readableY + " ");
        zValueView.setText("z: " + redableZ + "       ");



    }

    /**
     * Does nothing when write permission is already granted. Otherwise, it shows an explanation
     * dialog, and only pressing OK asks the system for the permission, with request code 1 and the
     * result delivered to the host activity.
     */
    public void requestStoragePermission() {
        int writeExternalStoragePermission = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            alertDialog.setTitle(getString(R.string.permission_required));
            alertDialog.setMessage(R.string.write_file_permission);

            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            });
            alertDialog.show();

        }
    }
}
