/*
 * Displays live magnetometer readings: each sensor event subtracts user offsets, shows Bx, By, Bz
 * and the magnitude, may sound a tone at a threshold, and while recording queues CSV rows that are
 * written to a log file every 100 rows. A background Update task ticks every 100 ms and advances
 * elapsedSeconds, so the UI thread can plot adjustedY on the single chart series. The floating
 * button steps recordingState through start (open file, write header) and stop (flush, close,
 * name, share). The pause button halts both recording and plotting. On creation and on every
 * resume, each axis-preference combination except By alone or none swaps in another fragment.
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

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class YMagnetometerFragment extends Fragment implements SensorEventListener {
    /**
     * Open only between the first and second FAB press. It is created with the header row when
     * recordingState becomes 1, appended to every 100 rows by onSensorChanged, and closed on stop
     * or in onDestroy.
     */
    private BufferedWriter logWriter;

    Sensor magnetometer;
    /**
     * Decimal separator of the default locale, captured once per view creation; loadPreferences
     * derives the CSV column separator from it on each FAB press.
     */
    char decimalSeparator;

    /**
     * Replaced in every onResume and cancelled in onPause, onDetach and by the restart button.
     */
    protected YMagnetometerFragment.Update updateTask;

    /**
     * Sampling-rate flags read from preferences. onResume registers the sensor once for each flag
     * that is true, and uses SENSOR_DELAY_FASTEST when all four are false.
     */
    private boolean uiMode;
    private boolean normalMode;
    private boolean fastestMode;
    private boolean gameMode;

    InputMethodManager inputMethodManager;

    /**
     * Tone player for the threshold alert. onSensorChanged starts it, a helper thread feeds it
     * while it plays, and onPause releases it; onCreateView is the only place one is created.
     */
    private AlertTone toneGenerator;

    float lastReading;

    TextView xValueView;
    TextView yValueView;
    TextView zValueView;
    TextView magnitudeView;

    /**
     * alertEnabled is set in onResume from whether alertValueMagnetometer holds text.
     */
    boolean alertEnabled = false;
    /**
     * Passed to setFrequency on every reading at or above the threshold.
     */
    int alertFrequency = 440;
    /**
     * True while the tone is sounding, so play and its feeder thread start only on the first
     * reading that reaches the threshold, not on every later one.
     */
    boolean alertActive = false;

    private SensorManager sensorManager;

    String alertValue;
    /**
     * Default threshold, compared with the offset-corrected magnitude; it is replaced by the
     * parsed alertValue whenever that preference is non-empty.
     */
    float alertThreshold = 200;

    /**
     * Wall-clock millisecond time at which recording started; the elapsed column is (now -
     * recordStartMillis) / 1000.0.
     */
    double recordStartMillis = 0;
    double recordElapsed = 0;
    /**
     * Counts rows, not strings, queued since the last write; reaching exactly 100 triggers a write
     * and a reset to 0.
     */
    private int bufferCount;
    String timeText;
    /**
     * CSV column separator. It stays ',' unless loadPreferences sees ',' as the decimal separator
     * and switches to ';'.
     */
    String separator = ",";
    /**
     * When true, rows are stamped with the local time of day instead of seconds since the
     * recording started.
     */
    boolean useLocalFormat;

    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Written by onSensorChanged and read by onProgressUpdate, which adds a point only while the
     * value exceeds 0.2.
     */
    double magnitude = 0;
    /**
     * Advanced by 0.1 on the Update worker thread each tick and used, minus pausedDuration, as the
     * chart's time value.
     */
    double elapsedSeconds;

    /**
     * From the gauss preference; it only selects which axis title string onResume passes to the
     * renderer.
     */
    boolean gaussUnits;
    private String magnitudeText;

    double sampleValue;

    /**
     * Renderer for the plotted series. It is added to mRenderer in onCreateView and given a value
     * from the line-size preferences in each onResume.
     */
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

    /**
     * Built once in the first onResume and added to the chart container; later resumes reuse it
     * because of the null check there.
     */
    private GraphicalView mChartView;
    /**
     * Three-decimal format for elapsed seconds in CSV rows, e.g. 1.5 s becomes 1.500; it uses the
     * default locale's symbols.
     */
    DecimalFormat preciseFormat = new DecimalFormat("0.000");

    /**
     * Root under which the PhysicsToolboxSuitePro folder and the log file are placed.
     */
    File storageDir = Environment.getExternalStorageDirectory();

    /**
     * 0 means idle and 1 means recording. The FAB increments it, and 2 exists only during stop
     * handling, before it is set back to 0.
     */
    int recordingState;
    /**
     * Base name of the saved file. It is set to a timestamp when recording starts, then to the
     * text entered in the name dialog.
     */
    private String fileName = "";
    /**
     * Read from the orientation preference; 1 forces landscape and any other value forces
     * portrait.
     */
    int orientation;

    /**
     * Shared with the chart view; Update reads both from its worker thread and onProgressUpdate
     * from the UI thread on every tick.
     */
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

    /**
     * Two-decimal format for displayed and recorded values. With a locale whose decimal separator
     * is ',' it prints 3,14, which is why the CSV separator becomes ';' in that case.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public YMagnetometerFragment() {
        decimalFormat.format(lastReading);
        new XYSeriesRenderer();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated layout must contain bottom_navigation, the value views, valueg, fab,
        // imageButton and restart_button, plus the chart container looked up later in onResume.
        View view = inflater.inflate(R.layout.fragment_magnetometer, container, false);

        BottomNavigationView bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);

        // Picking digital or multichart swaps content_frame to that view, while graph leaves
        // selectedFragment null so nothing changes. Returning false keeps the tapped item from
        // being shown as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        Fragment selectedFragment = null;

                        switch (item.getItemId()) {

                            case R.id.digital:
                                selectedFragment = new DigitalMagnetometerFragment();
                                break;
                            case net.dallatix.physicstoolboxsuitepro.R.id.graph:

                                break;
                            case net.dallatix.physicstoolboxsuitepro.R.id.multichart:
                                selectedFragment = new MagnetometerFragmentMultipleGXYZ();
                                break;

                        }

                        if (selectedFragment != null) {
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.content_frame, selectedFragment);
                            fragmentTransaction.commit();
                        }

                        return false;
                    }


                });

        Locale locale = Locale.getDefault();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        decimalSeparator = dfs.getDecimalSeparator();

        // Created per view and started at full volume.
        toneGenerator = new AlertTone();
        toneGenerator.setVolume(100);

        xValueView = (TextView) view.findViewById(R.id.x_values);
        yValueView = (TextView) view.findViewById(R.id.y_values);
        zValueView = (TextView) view.findViewById(R.id.z_values);

        magnitudeView = (TextView) view.findViewById(net.dallatix.physicstoolboxsuitepro.R.id.valueg);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        magnitudeView.setTextColor(Color.CYAN);

        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The same default preferences file is read again in onResume and loadPreferences, so
        // settings changed elsewhere are picked up there.
        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());

        useLocalFormat = appSharedPrefs.getBoolean("checkboxPrefLocal", false);
        boolean axisMT = appSharedPrefs.getBoolean("axisMT", true);
        boolean axisMX = appSharedPrefs.getBoolean("axisMX", true);
        boolean axisMY = appSharedPrefs.getBoolean("axisMY", true);
        boolean axisMZ = appSharedPrefs.getBoolean("axisMZ", true);

        // The fourteen checks below cover every axis combination except By alone and all four off.
        // Example: axisMT false, axisMX false, axisMY true, axisMZ false matches no branch, so
        // this fragment stays. Any other combination replaces it, and onResume repeats the same
        // table.
        if (axisMT == true && axisMX == true && axisMY == true && axisMZ == true) {

            Fragment magnetometerFragment = new MagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, magnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == true && axisMY == true && axisMZ == false) {

            Fragment gxyMagnetometerFragment = new GXYMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gxyMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == true && axisMY == false && axisMZ == true) {

            Fragment gxzMagnetometerFragment = new GXZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gxzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == false && axisMY == true && axisMZ == true) {

            Fragment gyzMagnetometerFragment = new GYZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gyzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == true && axisMY == false && axisMZ == false) {

            Fragment magnetometerFragment = new GXMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, magnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == true && axisMY == false && axisMZ == false) {

            Fragment magnetometerFragment = new XMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, magnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == false && axisMY == false && axisMZ == true) {

            Fragment magnetometerFragment = new ZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, magnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == true && axisMY == true && axisMZ == true) {

            Fragment xyzMagnetometerFragment = new XYZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xyzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == true && axisMY == true && axisMZ == false) {

            Fragment xyMagnetometerFragment = new XYMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xyMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == true && axisMY == false && axisMZ == true) {

            Fragment xzMagnetometerFragment = new XZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == false && axisMY == true && axisMZ == true) {

            Fragment yzMagnetometerFragment = new YZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, yzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == false && axisMY == true && axisMZ == false) {

            Fragment gyMagnetometerFragment = new GYMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gyMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == false && axisMY == false && axisMZ == true) {

            Fragment gzMagnetometerFragment = new GZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == false && axisMY == false && axisMZ == false) {

            Fragment gMagnetometerFragment = new GMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gMagnetometerFragment);
            fragmentTransaction.commit();
        }

        final float maximumRange = magnetometer.getMaximumRange();

        mRenderer.W(true);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Declared final because both the pause listener and the FAB's stop branch change its
        // icon.
        final ImageButton pauseButton = (ImageButton) view.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) view.findViewById(net.dallatix.physicstoolboxsuitepro.R.id.restart_button);

        long newestDataTime = SystemClock.uptimeMillis();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The field's current value, 0 on first creation, is the default when the preference is
        // missing, so a missing key means portrait.
        orientation = prefs.getInt("orientation", orientation);

        if (orientation == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Posting defers requestLayout until the button's message queue runs, after the current
        // layout work.
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();


            }
        });

        // A press advances recordingState only when storage permission is already granted. Without
        // it the state stays where it was, so from idle neither branch below runs and the press
        // that triggers the permission prompt records nothing.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Runtime permission prompts exist only from API 23; on older versions the
                // manifest grant applies and no dialog is shown.
                if (Build.VERSION.SDK_INT >= 23) {

                    requestStoragePermission();

                }

                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    File folder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");

                    // mkdir creates only the last path element; if it fails, the FileWriter below
                    // throws and the catch resets recordingState.
                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    recordingState++;

                }

                // Refreshes separator before the header is written, so the header and the rows of
                // this recording use the same separator.
                loadPreferences();

                // Same path the writer below opens; the OK handler later uses it as the rename
                // source.
                final File sensorData = new File(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");

                if (recordingState == 1) {

                    Calendar cal = Calendar.getInstance();
                    // Dots instead of colons keep the time usable in a file name, and the regex
                    // then removes the space, joining date and time.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String date = sdf.format(cal.getTime());
                    fileName = date;
                    fileName = fileName.replaceAll("\\s+", "");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT)
                            .show();

                    // Wall-clock start for the elapsed column; pause timing uses SystemClock
                    // instead.
                    recordStartMillis = System.currentTimeMillis();

                    try {
                        // FileWriter without the append flag truncates any earlier
                        // accelerometer_log.csv, so each recording starts a fresh file.
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        // Header row, for example time,Bx,By,Bz,BT, or time;Bx;By;Bz;BT under a
                        // decimal-comma locale.
                        logWriter.write("time" + separator + "Bx" + separator + "By" + separator + "Bz" + separator + "BT" + "\n");

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // Falling back to 0 and returning keeps the add icon, so the next press
                        // starts again at 1.
                        recordingState = 0;
                        return;
                    }
                    fab.setImageResource(net.dallatix.physicstoolboxsuitepro.R.drawable.ic_action_av_stop);
                }

                // Second press: full batches of 100 rows are already in the writer, so only the
                // rows still queued in recordBuffer are appended before the file is closed.
                if (recordingState == 2) {

                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT)
                            .show();

                    try {

                        String data = "";

                        for (String s : recordBuffer) {
                            data += s;
                        }

                        logWriter.append(data);
                        logWriter.flush();
                        logWriter.close();
                        recordBuffer.clear();
                        recordingState = 0;

                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // After a failed write the writer is still closed so the file handle is
                        // released; the naming dialog opens either way.
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // Only the OK button acts. Leaving the dialog any other way keeps the file
                    // named accelerometer_log.csv and shares nothing.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setTextColor(Color.WHITE);
                    text.setInputType(InputType.TYPE_CLASS_TEXT);

                    // The new EditText starts empty, so tempExt equals the timestamp name that
                    // pre-fills the field.
                    String tempExt = text.getText().toString() + fileName;
                    text.setText("");
                    text.append(tempExt);

                    alert.setView(text);

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Whatever was typed becomes the name, with .csv added below; an empty
                            // entry gives a file named just .csv.
                            fileName = text.getText().toString();

                            // prefs is the instance read in onCreateView and captured by this
                            // listener; commit writes the name synchronously.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("fileName", fileName);
                            editor.commit();

                            // The file is renamed to <name>.csv in the same folder. If the
                            // rename fails, the share intent below points at the original file.
                            File renamedFile = new File(storageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");
                            boolean success = sensorData.renameTo(renamedFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                renamedFile = sensorData;
                                // fileName is reset so the snackbar and the share subject name the
                                // file that is actually on disk.
                                fileName = "accelerometer_log";
                            }

                            // The authority must match a FileProvider declared in the manifest
                            // whose paths cover this folder; otherwise getUriForFile throws
                            // IllegalArgumentException.
                            Uri contentUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", renamedFile);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // Lets the receiving app read the content URI without holding storage
                            // permission itself.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, recordBuffer.toString());
                            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            // The fragment's startActivity is named explicitly because this code
                            // runs inside an anonymous dialog listener.
                            YMagnetometerFragment.this.startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file_using)));

                            // Snackbar needs a listener for its dismiss action; an empty one is
                            // enough, because tapping the action dismisses the snackbar.
                            View.OnClickListener l = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };

                            // LENGTH_INDEFINITE keeps the saved path on screen until the user
                            // dismisses it or another snackbar replaces it.
                            Snackbar.make(getView(), getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), l).show();

                            // Hides the keyboard that was forced open when the dialog appeared.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

                        }
                    });

                    alert.show();
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED keeps the keyboard up for typing the name until the OK handler
                    // hides it.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    // These resets run right after show() returns, before the user answers the
                    // dialog; the OK handler only works with the file and fileName.
                    fab.setImageResource(net.dallatix.physicstoolboxsuitepro.R.drawable.ic_action_add);
                    recordingState = 0;
                    recordBuffer.clear();
                    // Stopping while paused also ends the pause, so the pause button shows its
                    // pause icon again.
                    if (pauseState == 1) {
                        pausedDuration += (SystemClock.uptimeMillis() - pauseStart + pausedDuration) / 1000;
                    }
                    pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);

                }

            }
        });

        // pauseState cycles 0, 1, 0: the first press pauses, and the second reaches 2 and is reset
        // to 0 in that branch. While it is 1, onSensorChanged queues no rows and onProgressUpdate
        // neither adds points nor redraws.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseState = pauseState + 1;

                if (pauseState == 1) {

                    pauseButton.setImageResource(R.drawable.play);

                    // Uptime milliseconds, which unlike System.currentTimeMillis do not jump when
                    // the wall clock is changed.
                    pauseStart = SystemClock.uptimeMillis();
                    if (recordingState == 1) {
                        Snackbar.make(getView(), net.dallatix.physicstoolboxsuitepro.R.string.recording_paused, Snackbar.LENGTH_LONG)
                                .show();
                    }

                }

                // Resuming folds the pause into pausedDuration, which onProgressUpdate subtracts
                // from elapsedSeconds when placing new points.
                if (pauseState == 2) {

                    pauseButton.setImageResource(R.drawable.pause);

                    pauseState = 0;
                    pauseEnd = SystemClock.uptimeMillis();
                    pausedSeconds = (pausedSeconds = pauseEnd - pauseStart + pausedDuration) / 1000;
                    pauseStart = 0;
                    pauseEnd = 0;
                    pausedDuration = pausedSeconds + pausedDuration;

                    if (recordingState == 1) {
                        Snackbar.make(getView(), net.dallatix.physicstoolboxsuitepro.R.string.recording_resumed, Snackbar.LENGTH_LONG)
                                .show();
                    }

                }

            }

        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces this view with MagnetometerFragment after stopping the tick task and
                // the sensor listener.
                showMagnetometerFragment();

            }
        });

        // Cases match only the exact bucket constants, so any other dpi reaches default. Example:
        // 400 dpi gets the default set with 30, while 560 dpi lies between DENSITY_XXHIGH (480)
        // and DENSITY_XXXHIGH (640) and is given the 55 set.
        int displayType = getResources().getDisplayMetrics().densityDpi;

        switch (displayType) {

            case DisplayMetrics.DENSITY_LOW:
                // Low and medium share the same values; the numbers grow with density, from 14 up
                // to 55.
                mRenderer.a0(new int[]{20, 30, 15, 0});
                mRenderer.j1(14);
                mRenderer.U(14);
                mRenderer.Y(14);
                mRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                mRenderer.a0(new int[]{20, 30, 15, 0});
                mRenderer.j1(14);
                mRenderer.U(14);
                mRenderer.Y(14);
                mRenderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                mRenderer.a0(new int[]{20, 35, 25, 0});
                mRenderer.j1(21);
                mRenderer.U(21);
                mRenderer.Y(21);
                mRenderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                mRenderer.a0(new int[]{20, 30, 25, 0});
                mRenderer.j1(30);
                mRenderer.U(30);
                mRenderer.Y(30);
                mRenderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                mRenderer.a0(new int[]{20, 35, 40, 0});
                mRenderer.j1(33);
                mRenderer.U(33);
                mRenderer.Y(33);
                mRenderer.Z(33);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                mRenderer.a0(new int[]{20, 65, 105, 0});
                mRenderer.j1(55);
                mRenderer.U(55);
                mRenderer.Y(55);
                mRenderer.Z(55);
                break;
            default:
                mRenderer.a0(new int[]{20, 35, 25, 0});
                mRenderer.j1(30);
                mRenderer.U(30);
                mRenderer.Y(30);
                mRenderer.Z(30);

                // Densities between xxhigh and xxxhigh use the xxxhigh sizes
                if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH
                        && getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {

                    mRenderer.a0(new int[]{20, 65, 105, 0});
                    mRenderer.j1(55);
                    mRenderer.U(55);
                    mRenderer.Y(55);
                    mRenderer.Z(55);

                }
                break;

        }

        mRenderer.X(true);
        mRenderer.T(getString(net.dallatix.physicstoolboxsuitepro.R.string.magnetometer));
        mRenderer.Q(true);
        mRenderer.S(Color.rgb(33, 33, 33));
        mRenderer.s1(getString(net.dallatix.physicstoolboxsuitepro.R.string.time));
        mRenderer.A1(getString(net.dallatix.physicstoolboxsuitepro.R.string.magnetic_field));
        mRenderer.c0(true);
        mRenderer.V(true);
        mRenderer.k1(Color.rgb(33, 33, 33));
        mRenderer.R(Color.WHITE);
        mRenderer.l1(true, true);
        mRenderer.C1(true, true);
        mRenderer.y1(Paint.Align.LEFT);
        String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesTitle);
        seriesRenderer.f(Color.rgb(76, 175, 80));
        mRenderer.a(seriesRenderer);

        // Of the four series created here, ySeries alone goes into the dataset, so the chart plots
        // By only.
        org.achartengine.model.XYSeries xSeries = new org.achartengine.model.XYSeries("Bx");
        ySeries = new org.achartengine.model.XYSeries("By");
        org.achartengine.model.XYSeries zSeries = new org.achartengine.model.XYSeries("Bz");
        org.achartengine.model.XYSeries totalSeries = new org.achartengine.model.XYSeries("Btotal");

        dataset.b(ySeries);

        XYSeriesRenderer xRenderer = new XYSeriesRenderer();

        return view;
    }

    /**
     * Stops the tick loop and the sensor listener before the swap, so the outgoing view receives
     * no more updates. An open recording is closed later by onDestroy, because a replaced fragment
     * not kept on the back stack is destroyed.
     */
    private void showMagnetometerFragment() {
        updateTask.cancel(true);
        sensorManager.unregisterListener(this);

        Fragment magnetometerFragment = new MagnetometerFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, magnetometerFragment);
        fragmentTransaction.commit();

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * pauseStart and pauseEnd hold uptime milliseconds, and pausedDuration is what
     * onProgressUpdate subtracts from elapsedSeconds.
     */
    long pauseStart = 0;
    long pauseEnd = 0;
    long pausedSeconds = 0;
    long pausedDuration = 0;
    /**
     * The only series in the dataset; onProgressUpdate passes it the time and adjustedY on the UI
     * thread.
     */
    private org.achartengine.model.XYSeries ySeries;

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) also interrupts the sleeping worker, so the loop in doInBackground ends
        // within about one tick.
        updateTask.cancel(true);

    }

    @Override
    public void onDestroy() {
        // Only an open recording needs work here. The listener stayed registered through onPause,
        // so it is removed now, then the queued rows are written and the file closed without the
        // naming dialog, leaving it as accelerometer_log.csv.
        if (recordingState == 1) {
            sensorManager.unregisterListener(this);
            try {
                String data = "";
                for (String s : recordBuffer) {
                    data += s;
                }
                logWriter.append(data);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            recordBuffer.clear();
            recordingState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops the ticks and the tone, and clears alertActive to match the stopped tone. During a
        // recording the listener stays registered, so rows keep arriving while the view is hidden.
        updateTask.cancel(true);
        toneGenerator.release();
        alertActive = false;
        if(recordingState != 1) {
            sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An unfinished previous task is cancelled first so two loops never advance elapsedSeconds
        // at the same time.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }

        // An AsyncTask instance can execute only once, so each resume needs a new one.
        updateTask = new YMagnetometerFragment.Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Preferences are read on each resume, so edits made on a settings screen apply when
        // returning here.
        useLocalFormat = appSharedPrefs.getBoolean("checkboxPrefLocal", false);

        fastestMode = appSharedPrefs.getBoolean("fastest", false);
        gameMode = appSharedPrefs.getBoolean("game", false);
        uiMode = appSharedPrefs.getBoolean("ui", false);
        normalMode = appSharedPrefs.getBoolean("normal", false);

        boolean axisMT = appSharedPrefs.getBoolean("axisMT", true);
        boolean axisMX = appSharedPrefs.getBoolean("axisMX", true);
        boolean axisMY = appSharedPrefs.getBoolean("axisMY", true);
        boolean axisMZ = appSharedPrefs.getBoolean("axisMZ", true);

        boolean lineSmall = appSharedPrefs.getBoolean("linesmall", false);
        boolean lineMedium = appSharedPrefs.getBoolean("linemedium", false);
        boolean lineLarge = appSharedPrefs.getBoolean("linelarge", false);

        // The current field values act as defaults, 0 before any offset is stored, so a missing
        // key leaves an offset unchanged.
        offsetX = appSharedPrefs.getFloat("offsetxmagnetometer", offsetX);
        offsetY = appSharedPrefs.getFloat("offsetymagnetometer", offsetY);
        offsetZ = appSharedPrefs.getFloat("offsetzmagnetometer", offsetZ);

        alertValue = appSharedPrefs.getString("alertValueMagnetometer", alertValue);

        gaussUnits = appSharedPrefs.getBoolean("gauss", false);
        // The title is reset first, so turning gauss off restores the default title.
        mRenderer.A1(getString(R.string.magnetic_field));

        if (gaussUnits == true) {
            mRenderer.A1(getString(R.string.magnetic_gauss));
        }

        // null or empty disables the alert; a value such as "50" enables it with threshold 50.0.
        if (alertValue == null || alertValue.isEmpty()) {
            alertEnabled = false;
        } else {
            alertEnabled = true;
            // A value that is not a number makes parseFloat throw NumberFormatException, and
            // nothing in this method catches it.
            alertThreshold = Float.parseFloat(alertValue);
        }

        // FLAG_KEEP_SCREEN_ON holds the display awake while this window is visible, and only when
        // the screen_on preference is set.
        if (appSharedPrefs.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // 3 is the default. Each true size flag then overrides it, and if several are true,
        // linelarge's 5 wins because it is checked last.
        seriesRenderer.u(3f);

        if (lineSmall == true) {
            seriesRenderer.u(1f);
        }

        if (lineMedium == true) {
            seriesRenderer.u(3f);
        }

        if (lineLarge == true) {
            seriesRenderer.u(5f);
        }

        // Same redirect table as in onCreateView, so an axis change made elsewhere takes effect on
        // resume.
        if (axisMT == true && axisMX == true && axisMY == true && axisMZ == true) {

            Fragment magnetometerFragment = new MagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, magnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == true && axisMY == true && axisMZ == false) {

            Fragment gxyMagnetometerFragment = new GXYMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gxyMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == true && axisMY == false && axisMZ == true) {

            Fragment gxzMagnetometerFragment = new GXZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gxzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == false && axisMY == true && axisMZ == true) {

            Fragment gyzMagnetometerFragment = new GYZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gyzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == true && axisMY == false && axisMZ == false) {

            Fragment magnetometerFragment = new GXMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, magnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == true && axisMY == false && axisMZ == false) {

            Fragment magnetometerFragment = new XMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, magnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == false && axisMY == false && axisMZ == true) {

            Fragment magnetometerFragment = new ZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, magnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == true && axisMY == true && axisMZ == true) {

            Fragment xyzMagnetometerFragment = new XYZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xyzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == true && axisMY == true && axisMZ == false) {

            Fragment xyMagnetometerFragment = new XYMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xyMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == true && axisMY == false && axisMZ == true) {

            Fragment xzMagnetometerFragment = new XZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == false && axisMX == false && axisMY == true && axisMZ == true) {

            Fragment yzMagnetometerFragment = new YZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, yzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == false && axisMY == true && axisMZ == false) {

            Fragment gyMagnetometerFragment = new GYMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gyMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == false && axisMY == false && axisMZ == true) {

            Fragment gzMagnetometerFragment = new GZMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gzMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (axisMT == true && axisMX == false && axisMY == false && axisMZ == false) {

            Fragment gMagnetometerFragment = new GMagnetometerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gMagnetometerFragment);
            fragmentTransaction.commit();
        }

        if (mChartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            // getView() is non-null here because onCreateView has returned; the chart is built on
            // the shared dataset and mRenderer.
            mChartView = org.achartengine.ChartFactory.b(getActivity(), dataset, mRenderer);
            mRenderer.V(true);
            mChartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Consumes the long press only when a series point lies under the touch;
                    // otherwise the event passes on.
                    return mChartView.getCurrentSeriesAndPoint() != null;
                }
            });
            mChartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                @Override
                public void zoomReset() {

                }

            }, true, true);

            mChartView.addPanListener(new PanListener() {
                @Override
                public void panApplied() {

                }
            });
            // The chart fills the whole chart container.
            layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        }
        // With no rate preference set, FASTEST is used. Otherwise each true flag makes its own
        // registerListener call, so several true flags mean several calls for the same listener
        // and sensor.
        if (fastestMode == false && normalMode == false && uiMode == false && gameMode == false) {
            sensorManager.registerListener(this, sensorManager
                    .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            if (fastestMode == true) {

                sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            }

            if (gameMode == true) {
                sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }

            if (uiMode == true) {
                sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            }

            if (normalMode == true) {
                sensorManager.registerListener(this, sensorManager
                        .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            }

        }
    }

    /**
     * Called on each FAB press. It picks ';' for a ',' decimal separator and ',' for '.', and
     * leaves separator unchanged for any other character. The rate flags it refreshes take effect
     * only at the next registration in onResume.
     */
    private void loadPreferences() {

        SharedPreferences appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        if (decimalSeparator == ',') {
            separator = ";";
        }

        if (decimalSeparator == '.') {
            separator = ",";
        }

        useLocalFormat = appSharedPrefs.getBoolean("checkboxPrefLocal", false);
        fastestMode = appSharedPrefs.getBoolean("fastest", false);
        gameMode = appSharedPrefs.getBoolean("game", false);
        uiMode = appSharedPrefs.getBoolean("ui", false);
        normalMode = appSharedPrefs.getBoolean("normal", false);

    }

    /**
     * Flat list of cells: each row adds five strings, the last ending in a newline, so joining
     * them yields CSV text.
     */
    ArrayList<String> recordBuffer = new ArrayList<String>();
    /**
     * Offsets subtracted from raw readings, loaded in onResume from the offset preferences.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    /**
     * Offset-corrected components written by onSensorChanged; adjustedY is also read on each tick
     * to place the plotted point.
     */
    private float adjustedX = 0;
    private float adjustedY = 0;
    private float adjustedZ = 0;
    /**
     * 0 while running and 1 while paused; read by both button listeners, the sensor callback and
     * the Update task.
     */
    public int pauseState = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {

        // For TYPE_MAGNETIC_FIELD the three values are the field along the device axes in
        // microtesla.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        adjustedX = x;
        adjustedY = y;
        adjustedZ = z;

        // Both sign branches amount to x minus the offset: offset 5 and reading 20 give 15, offset
        // -5 and reading 20 give 25, and offset 0 leaves the raw value.
        if (offsetX > 0) {
            adjustedX = x - offsetX;
        }

        if (offsetX < 0) {
            adjustedX = x + Math.abs(offsetX);
        }

        if (offsetY > 0) {
            adjustedY = y - offsetY;
        }

        if (offsetY < 0) {
            adjustedY = y + Math.abs(offsetY);
        }

        if (offsetZ > 0) {
            adjustedZ = z - offsetZ;
        }

        if (offsetZ < 0) {
            adjustedZ = z + Math.abs(offsetZ);
        }

        // Computed from the corrected components: 3, 4 and 0 give 5.0, shown as " = 5.00", or " =
        // 5,00" under a decimal-comma locale.
        magnitude = Math.sqrt((adjustedX * adjustedX) + (adjustedY * adjustedY) + (adjustedZ * adjustedZ));
        magnitudeText = decimalFormat.format(magnitude);
        magnitudeView.setText(" = " + magnitudeText);

        // At or above the threshold the frequency is set on every reading, but play and the feeder
        // thread start only while alertActive is false, giving one thread per crossing. Falling
        // below pauses the tone and clears alertActive so the next crossing starts again.
        if (alertEnabled == true) {

            if (magnitude >= alertThreshold) {

                toneGenerator.setFrequency(alertFrequency);

                if (alertActive == false) {

                    toneGenerator.play();

                    // The feeder keeps calling writeBuffer while isPlaying reports true, off the
                    // thread that delivers sensor events.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (toneGenerator.isPlaying()) {
                                toneGenerator.writeBuffer();
                            }
                        }
                    }).start();

                    alertActive = true;

                }

            } else {

                alertActive = false;
                toneGenerator.pause();

            }

        }

        String adjustedXText = decimalFormat.format(adjustedX);
        String adjustedYText = decimalFormat.format(adjustedY);
        String adjustedZText = decimalFormat.format(adjustedZ);

        // Rows are queued only while recording and not paused. Example: 2345 ms after the start
        // gives 2.345, so a row reads 2.345,12.50,-3.10,40.00,42.02 in a '.' locale, the last
        // value being the magnitude already shown on screen.
        if (recordingState == 1 && pauseState == 0 && sampleValue >= 0 && useLocalFormat == false) {

            recordElapsed = (System.currentTimeMillis() - recordStartMillis) / 1000.0;
            timeText = preciseFormat.format(recordElapsed);
            recordBuffer.add(timeText + separator);
            recordBuffer.add(adjustedXText + separator);
            recordBuffer.add(adjustedYText + separator);
            recordBuffer.add(adjustedZText + separator);
            recordBuffer.add(magnitudeText + "\n");
            bufferCount = bufferCount + 1;

        }

        //Save data with the local time of day instead of the elapsed time

        if (recordingState == 1 && pauseState == 0 && sampleValue >= 0 && useLocalFormat == true) {

            // This pattern separates milliseconds with a colon, for example 14:05:09:123, unlike
            // the dot in the dateFormat field.
            SimpleDateFormat hourdateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
            String hourandTime = hourdateFormat.format(new Date());

            recordBuffer.add(hourandTime + separator);
            recordBuffer.add(adjustedXText + separator);
            recordBuffer.add(adjustedYText + separator);
            recordBuffer.add(adjustedZText + separator);
            recordBuffer.add(magnitudeText + "\n");
            bufferCount = bufferCount + 1;

        }

        // Every 100 rows the queued text is appended to logWriter and the queue is emptied, which
        // bounds memory on long recordings. The writer is buffered, so the text may reach the file
        // only on flush or close.
        if (bufferCount == 100) {

            String data = "";

            for (String s : recordBuffer) {
                data += s;
            }

            try {
                logWriter.append(data);
            } catch (IOException e) {
                e.printStackTrace();
            }

            bufferCount = 0;
            recordBuffer.clear();

        }

        // Labels update on every event, whatever the pause or recording state.
        xValueView.setText("Bx: " + adjustedXText + " ");
        yValueView.setText("By: " + adjustedYText + " ");
        zValueView.setText("Bz: " + adjustedZText + "       ");
    }

    //Ask for the storage permission when it has not been granted yet

    public void requestStoragePermission() {

        // Shows an explanation first and requests permission only after OK. The grant arrives
        // asynchronously and is reported to the activity with request code 1, so the FAB press
        // that called this does not start recording. If permission is already granted, nothing is
        // shown.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            alert.setTitle(getString(R.string.permission_required));
            alert.setMessage(R.string.write_file_permission);

            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ActivityCompat.requestPermissions(getActivity(), new
                            String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                }
            });

            alert.show();

        }

    }

    /**
     * Loops until cancelled. Every 100 ms it adds 0.1 to elapsedSeconds, adjusts the renderer from
     * the background thread and publishes a tick, so onProgressUpdate can add a point and redraw
     * on the UI thread. Chart time therefore counts ticks and can lag wall-clock time when sleeps
     * overshoot.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {

            int count = 0;

            while (true) {
                try {
                    // cancel(true) interrupts this sleep. The InterruptedException lands in the
                    // catch below, and the next pass sees isCancelled() and returns.
                    Thread.sleep(100);

                    double minX = mRenderer.s0();
                    double maxX = mRenderer.u0();

                    // The increment comes before the cancel check, so a cancelled task still adds
                    // one last 0.1.
                    elapsedSeconds = elapsedSeconds + 0.1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    if (((minX != Double.MAX_VALUE) && (minX != -Double.MAX_VALUE)) || (maxX != Double.MAX_VALUE) && (maxX != -Double.MAX_VALUE)) {
                        mRenderer.G0();

                        double latestX = dataset.d(0).l();
                        // newXMin keeps the same width ending at latestX; for example, latestX 30
                        // and a width of 20 give 10.
                        double newXMin = latestX - Math.abs(minX - maxX);
                        // While paused, latestX and newXMin are not handed to the renderer.
                        if (pauseState == 1) {
                            mRenderer.l1(true, true);
                        } else {
                            mRenderer.l1(false, true);
                            mRenderer.o1(latestX);
                            mRenderer.q1(newXMin);
                        }
                    }
                    // count only numbers the ticks; onProgressUpdate does not read it.
                    publishProgress(count);
                    count = count + 1;

                } catch (Exception e) {
                    // Any exception, including the interrupt from cancel, is printed and the loop
                    // carries on.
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

            // Points are added only when not paused and the magnitude is above 0.2, so nothing is
            // plotted before the first sensor event, while magnitude is still 0. Example:
            // elapsedSeconds 12.0 and pausedDuration 3 place the point at 9.0.
            if (pauseState != 1) {

                if (magnitude > 0.2) {
                    ySeries.a(elapsedSeconds - pausedDuration, adjustedY);

                }
            }

            double maxX = dataset.d(0).l();

            // Fixed 21-second span, applied only while minX < 3, that is while the latest x is
            // below 24. Example: 10 gives -11 to 10, while 30 gives 9 and skips the call, leaving
            // the window to doInBackground.
            double minX = maxX - 21;

            if (minX < 3) {
                mRenderer.q1(minX);
                mRenderer.o1(maxX);
            }

            // mChartView is null until the first onResume builds it, and redraws stop while
            // paused.
            if (mChartView != null) {
                if (pauseState != 1) {

                    mChartView.c();

                }
            }

        }

    }
}
