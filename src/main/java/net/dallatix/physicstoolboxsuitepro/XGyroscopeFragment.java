/*
 * Shows live gyroscope readings as text and plots the first sensor value, after its offset is
 * applied, on a single-series chart. It can also record all three axes to a CSV file. onCreateView
 * wires the bottom navigation and the record, pause and restart buttons, and it may at once hand
 * the screen to another gyroscope fragment chosen by the axis preferences. onResume starts the
 * Update task and registers the sensor listener. onSensorChanged stores the corrected values in
 * fields and buffers CSV rows, and Update's onProgressUpdate reads those fields on the UI thread
 * to extend the chart. recordState and pauseState are shared by the button handlers, the sensor
 * callback and the chart task.
 */
package net.dallatix.physicstoolboxsuitepro;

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

public class XGyroscopeFragment extends Fragment implements SensorEventListener{
    private SensorManager sensorManager;
    /**
     * Seconds since startTime, recomputed on every sensor event; when the moving average is off,
     * it is the chart's x coordinate before totalPaused is subtracted.
     */
    double elapsedSeconds = 0.0;
    /**
     * Wall-clock milliseconds, set once in onCreateView, that elapsedSeconds is measured from.
     */
    double startTime = 0.0;
    /**
     * A new task is made on every onResume because an AsyncTask instance can be executed only
     * once; it is cancelled in onPause and switchToGyroscope.
     */
    protected Update updateTask;
    TextView xText, yText, zText;
    private org.achartengine.model.XYSeries series;
    private GraphicalView chartView;
    /**
     * Ring of the last four x values used when the moving average is on; slots start at zero, so
     * plotting waits until slot 3 has been filled with a non-zero value.
     */
    float[] smoothingWindow;
    /**
     * Counts iterations of the Update loop, about one per 10 ms sleep; it is the chart x
     * coordinate in moving-average mode.
     */
    double loopCount;
    /**
     * These four flags pick the sensor delay in onResume; when none is set, the fastest delay is
     * used.
     */
    private boolean fastMode;
    private boolean normalMode;
    private boolean gameMode;
    private boolean uiMode;
    /**
     * When true, recorded rows carry a clock-of-day stamp instead of seconds since recording
     * started.
     */
    boolean useLocalTime;
    /**
     * 0 while running and 1 while paused; the pause handler briefly makes it 2 and then resets it
     * to 0 in the same click.
     */
    public int pauseState;
    /**
     * Taken from the default locale and used by loadPreferences to choose a CSV separator that
     * cannot clash with the decimal point.
     */
    char decimalSeparator;
    int orientation;
    /**
     * 0 when idle and 1 while recording with the writer open; 2 means stop was pressed, and the
     * same click handles it and returns to 0.
     */
    int recordState;
    Sensor gyroscope;
    double baseline;
    File storageDir;
    String timeText;
    /**
     * Rows buffered since the last write; at 100 the buffer is appended to the writer and this
     * count restarts at 0.
     */
    private int sampleCount;
    /**
     * Holds four strings per row: time plus separator, x plus separator, y plus separator, and z
     * plus a newline.
     */
    ArrayList<String> recordBuffer;
    boolean movingAverage;
    /**
     * Next slot of smoothingWindow to overwrite, cycling 0, 1, 2, 3 and back to 0.
     */
    int windowIndex;
    InputMethodManager inputMethod;
    /**
     * Wall-clock milliseconds when recording started; recorded times are measured from it.
     */
    double recordStart = 0.0;
    DecimalFormat decimalFormat;
    /**
     * Column separator for the CSV; loadPreferences resets it before each header is written.
     */
    String separator;
    double sampleTime;
    TextView maxRangeText;
    double recordElapsed = 0.0;
    /**
     * Opened when recording starts, appended to on each 100-row flush, and closed on stop or in
     * onDestroy.
     */
    private BufferedWriter writer;

    /**
     * Pause bookkeeping: pauseStartMillis and resumeMillis hold SystemClock.uptimeMillis readings,
     * while pausedSeconds and totalPaused are whole seconds after integer division, and
     * totalPaused is subtracted from the chart time.
     */
    long resumeMillis;
    long pauseStartMillis;
    long pausedSeconds;
    long totalPaused;

    /**
     * Per-axis offsets read in onResume from the "offsetxg", "offsetyg" and "offsetzg" preferences
     * and removed from each raw reading.
     */
    float offsetX;
    float offsetY;
    float offsetZ;

    /**
     * Latest offset-corrected readings, written by onSensorChanged and read by onProgressUpdate;
     * only xValue is plotted.
     */
    private float xValue;
    private float yValue;
    private float zValue;

    /**
     * The chart model: one series is added to dataset in onCreateView, and seriesRenderer is the
     * only renderer added to renderer.
     */
    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer renderer;
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

    /**
     * Starts as a timestamp when recording begins and is replaced by whatever the user types in
     * the save dialog.
     */
    private String fileName;


    /**
     * Sets the starting state; storageDir is read from the external storage root when the fragment
     * is constructed, and every counter and pause value starts at zero.
     */
    public XGyroscopeFragment(){
        super();
        new SimpleDateFormat("HH:mm:ss.SSS");
        this.separator = ",";
        this.baseline = 0.0;
        this.decimalFormat = new DecimalFormat("0.000");
        this.storageDir = Environment.getExternalStorageDirectory();
        this.sampleCount = 0;
        this.fileName = "";
        this.dataset = new XYMultipleSeriesDataset();
        this.renderer = new XYMultipleSeriesRenderer();
        this.pauseStartMillis = 0L;
        this.resumeMillis = 0L;
        this.pausedSeconds = 0L;
        this.totalPaused = 0L;
        this.xValue = 0.0f;
        this.yValue = 0.0f;
        this.zValue = 0.0f;
        this.recordBuffer = new ArrayList<>();
        this.pauseState = 0;
        this.orientation = 0;
        this.recordState = 0;
        this.smoothingWindow = new float[4];
        this.windowIndex = 0;
        new XYSeriesRenderer();
    }

    /**
     * Builds the view and its handlers, then sets up the chart renderer and the single series.
     * When the axis preferences ask for a view other than this X-only one, it also commits a
     * replacement fragment before returning.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gyroscope, container, false);
        final BottomNavigationView bottomNavigation = view.findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Only the multichart item creates a replacement fragment; choosing the graph item
                // or any other item leaves this fragment in place.
                final int itemId = item.getItemId();
                GyroscopeFragmentMultipleXYZ multipleFragment = null;
                if (itemId != R.id.graph && itemId == R.id.multichart) {
                    multipleFragment = new GyroscopeFragmentMultipleXYZ();
                }
                if (multipleFragment != null) {
                    final androidx.fragment.app.FragmentTransaction fragmentTransaction = XGyroscopeFragment.this.getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, multipleFragment);
                    fragmentTransaction.commit();
                }
                // Returning false tells BottomNavigationView not to show the tapped item as
                // selected.
                return false;
            }
        });
        setHasOptionsMenu(true);
        this.xText = view.findViewById(R.id.x_values);
        this.yText = view.findViewById(R.id.y_values);
        this.zText = view.findViewById(R.id.z_values);
        this.maxRangeText = view.findViewById(R.id.max_range_textView);
        // onResume uses this manager, so it relies on onCreateView having run first.
        this.sensorManager = (SensorManager) this.getActivity().getSystemService(Context.SENSOR_SERVICE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
        this.useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        this.startTime = System.currentTimeMillis();
        Locale.getDefault();
        this.decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator();
        // The axis flags default to true. Six combinations each replace this fragment; only X
        // alone (true, false, false) and all off (false, false, false) match none of the checks,
        // so this fragment stays.
        final boolean axisGX = prefs.getBoolean("axisGX", true);
        final boolean axisGY = prefs.getBoolean("axisGY", true);
        final boolean axisGZ = prefs.getBoolean("axisGZ", true);
        if (axisGX && axisGY && axisGZ) {
            final GyroscopeFragment gyroscopeFragment = new GyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gyroscopeFragment);
            fragmentTransaction.commit();
        }
        if (axisGX && axisGY && !axisGZ) {
            final XYGyroscopeFragment xYGyroscopeFragment = new XYGyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xYGyroscopeFragment);
            fragmentTransaction.commit();
        }
        if (axisGX && !axisGY && axisGZ) {
            final XZGyroscopeFragment xZGyroscopeFragment = new XZGyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xZGyroscopeFragment);
            fragmentTransaction.commit();
        }
        if (!axisGX && axisGY && axisGZ) {
            final YZGyroscopeFragment yZGyroscopeFragment = new YZGyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, yZGyroscopeFragment);
            fragmentTransaction.commit();
        }
        if (!axisGX && axisGY && !axisGZ) {
            final YGyroscopeFragment yGyroscopeFragment = new YGyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, yGyroscopeFragment);
            fragmentTransaction.commit();
        }
        if (!axisGX && !axisGY && axisGZ) {
            final ZGyroscopeFragment zGyroscopeFragment = new ZGyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, zGyroscopeFragment);
            fragmentTransaction.commit();
        }
        this.renderer.W(true);
        final FloatingActionButton fab = view.findViewById(R.id.fab);
        final ImageButton pauseButton = view.findViewById(R.id.imageButton);
        final ImageButton restartButton = view.findViewById(R.id.restart_button);
        SystemClock.uptimeMillis();
        // Captured by the save dialog below, which stores the chosen file name under "fileName".
        final SharedPreferences recordPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
        // 1 requests landscape. Any other stored value requests portrait.
        this.orientation = recordPrefs.getInt("orientation", this.orientation);
        if (this.orientation == 1) {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });
        // Each press moves recording on by one step, but only when write permission is held: the
        // first press goes from 0 to 1 and opens the file, and the next goes from 1 to 2 and
        // stops, saves and shares it.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // requestStoragePermission only shows a dialog; the check just below runs at once,
                // so a grant given from that dialog counts on the next press.
                if (Build.VERSION.SDK_INT >= 23) {
                    XGyroscopeFragment.this.requestStoragePermission();
                }
                if (XGyroscopeFragment.this.getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    final File folder = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    ++XGyroscopeFragment.this.recordState;
                }
                // Refreshes the separator and mode flags before the header is written, and this is
                // the only place movingAverage is read, so its setting takes effect once this
                // button has been pressed.
                XGyroscopeFragment.this.loadPreferences();
                // Both branches use the fixed log path; stopping renames this file to the name the
                // user chooses.
                final File file = new File(XGyroscopeFragment.this.storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");
                if (XGyroscopeFragment.this.recordState == 1) {
                    final Calendar c = Calendar.getInstance();
                    final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    final String formattedDate = df.format(c.getTime());
                    XGyroscopeFragment.this.fileName = formattedDate;
                    final XGyroscopeFragment fragment = XGyroscopeFragment.this;
                    // Strips the space between the date and time parts so the default file name
                    // holds no whitespace.
                    fragment.fileName = fragment.fileName.replaceAll("\\s+", "");
                    XGyroscopeFragment.this.recordStart = System.currentTimeMillis();
                    Snackbar.make(XGyroscopeFragment.this.getView(), XGyroscopeFragment.this.getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    try {
                        // FileWriter is opened without append mode, so any earlier log at this
                        // path is truncated.
                        XGyroscopeFragment.this.writer = new BufferedWriter(new FileWriter(XGyroscopeFragment.this.storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        XGyroscopeFragment.this.writer.write("time" + XGyroscopeFragment.this.separator + "wx" + XGyroscopeFragment.this.separator + "wy" + XGyroscopeFragment.this.separator + "wz" + "\n");
                    }
                    catch (IOException ioe) {
                        Log.e("One", "Could not write file " + ioe.getMessage());
                        // Resetting to 0 and returning leaves the button icon unchanged, and no
                        // rows are buffered because buffering requires recordState 1.
                        XGyroscopeFragment.this.recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }
                // Reached in the same click that raised recordState from 1 to 2; any rows still
                // buffered, always fewer than 100, are written before closing.
                if (XGyroscopeFragment.this.recordState == 2) {
                    try {
                        String recordedDataString = "";
                        for (final String entry : XGyroscopeFragment.this.recordBuffer) {
                            recordedDataString += entry;
                        }
                        XGyroscopeFragment.this.writer.append(recordedDataString);
                        XGyroscopeFragment.this.writer.flush();
                        XGyroscopeFragment.this.writer.close();
                        // On a write error the writer is closed in the catch below, and
                        // recordState is set to 0 further down either way.
                        XGyroscopeFragment.this.recordBuffer.clear();
                        XGyroscopeFragment.this.recordState = 0;
                    }
                    catch (IOException writeError) {
                        Log.e("One", "Could not write file " + writeError.getMessage());
                        try {
                            XGyroscopeFragment.this.writer.close();
                        }
                        catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }
                    // The dialog opens with the timestamp name already typed in; the new field is
                    // empty, so the prefill equals fileName.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(XGyroscopeFragment.this.getActivity());
                    builder.setTitle(XGyroscopeFragment.this.getString(R.string.file_name));
                    final EditText input = new EditText(XGyroscopeFragment.this.getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    String textFieldString = input.getText().toString() + XGyroscopeFragment.this.fileName;
                    input.setText("");
                    input.append(textFieldString);
                    builder.setView(input);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The typed text becomes the base name and ".csv" is added; the choice
                            // is also saved to preferences.
                            XGyroscopeFragment.this.fileName = input.getText().toString();
                            final SharedPreferences.Editor editor = recordPrefs.edit();
                            editor.putString("fileName", XGyroscopeFragment.this.fileName);
                            editor.commit();
                            File newFile = new File(XGyroscopeFragment.this.storageDir + "/PhysicsToolboxSuitePro/" + XGyroscopeFragment.this.fileName + ".csv");
                            // If the rename fails, the share below uses the original file.
                            final boolean success = file.renameTo(newFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                newFile = file;
                                XGyroscopeFragment.this.fileName = "accelerometer_log";
                            }
                            // The authority string must match a FileProvider declared for the app,
                            // or getUriForFile throws.
                            final Uri doc = FileProvider.getUriForFile(XGyroscopeFragment.this.getContext(), "net.dallatix.physicstoolboxsuitepro.provider", newFile);
                            final Intent intent = new Intent("android.intent.action.SEND");
                            // The flag lets the receiving app read the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.SUBJECT", XGyroscopeFragment.this.fileName + ".csv");
                            intent.putExtra("android.intent.extra.TEXT", XGyroscopeFragment.this.recordBuffer.toString());
                            intent.putExtra("android.intent.extra.STREAM", doc);
                            XGyroscopeFragment.this.startActivity(Intent.createChooser(intent, XGyroscopeFragment.this.getString(R.string.share_file_using)));
                            final View.OnClickListener onDismiss = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                }
                            };
                            // The indefinite snackbar stays until its action is tapped; the empty
                            // listener is enough because tapping a Snackbar action dismisses it.
                            Snackbar.make(XGyroscopeFragment.this.getView(), XGyroscopeFragment.this.getString(R.string.file_saved) + " /PhysicsToolboxSuitePro/" + XGyroscopeFragment.this.fileName + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(XGyroscopeFragment.this.getString(R.string.dismiss), onDismiss).show();
                            final InputMethodManager imm = (InputMethodManager) XGyroscopeFragment.this.getActivity().getSystemService("input_method");
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    });
                    builder.show();
                    // Focuses the name field and forces the soft keyboard open; the OK handler
                    // hides it again.
                    input.requestFocus();
                    XGyroscopeFragment.this.inputMethod = (InputMethodManager) XGyroscopeFragment.this.getActivity().getSystemService("input_method");
                    XGyroscopeFragment.this.inputMethod.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // These run right after the dialog is shown, before the user answers, so the
                    // button and state are back to idle while the dialog is still open.
                    fab.setImageResource(R.drawable.ic_action_add);
                    XGyroscopeFragment.this.recordState = 0;
                    XGyroscopeFragment.this.recordBuffer.clear();
                    // If recording stopped while paused, the time spent paused so far is folded
                    // into totalPaused, and pauseState is cleared so plotting resumes.
                    if (XGyroscopeFragment.this.pauseState == 1) {
                        XGyroscopeFragment.this.totalPaused += (SystemClock.uptimeMillis() - XGyroscopeFragment.this.pauseStartMillis + XGyroscopeFragment.this.totalPaused) / 1000L;
                    }
                    XGyroscopeFragment.this.pauseState = 0;
                    pauseButton.setImageResource(R.drawable.pause);
                }
            }
        });
        // The first press pauses (pauseState 1) and notes the time; the second press passes 2 and
        // resets to 0. While paused, no rows are buffered and no points are plotted, but the text
        // readouts keep updating.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                XGyroscopeFragment.this.pauseState++;
                if (XGyroscopeFragment.this.pauseState == 1) {
                    pauseButton.setImageResource(R.drawable.play);
                    XGyroscopeFragment.this.pauseStartMillis = SystemClock.uptimeMillis();
                    if (XGyroscopeFragment.this.recordState == 1) {
                        Toast.makeText(XGyroscopeFragment.this.getActivity().getApplicationContext(), R.string.recording_paused, Toast.LENGTH_SHORT).show();
                    }
                }
                if (XGyroscopeFragment.this.pauseState == 2) {
                    pauseButton.setImageResource(R.drawable.pause);
                    XGyroscopeFragment.this.pauseState = 0;
                    XGyroscopeFragment.this.resumeMillis = SystemClock.uptimeMillis();
                    // Example: with a pause at uptime 10000, a resume at 13500 and totalPaused 0,
                    // pausedSeconds is 3500/1000 = 3 and totalPaused becomes 3; a later pause from
                    // 20000 to 22000 gives (2000 + 3)/1000 = 2 and totalPaused 5.
                    XGyroscopeFragment.this.pausedSeconds = (XGyroscopeFragment.this.resumeMillis - XGyroscopeFragment.this.pauseStartMillis) + XGyroscopeFragment.this.totalPaused;
                    XGyroscopeFragment.this.pausedSeconds /= 1000L;
                    XGyroscopeFragment.this.pauseStartMillis = 0L;
                    XGyroscopeFragment.this.resumeMillis = 0L;
                    XGyroscopeFragment.this.totalPaused += XGyroscopeFragment.this.pausedSeconds;
                    if (XGyroscopeFragment.this.recordState == 1) {
                        Toast.makeText(XGyroscopeFragment.this.getActivity().getApplicationContext(), R.string.recording_resumed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                XGyroscopeFragment.this.switchToGyroscope();
            }
        });
        // Chart margins and text sizes depend on the screen density
        final int density = this.getResources().getDisplayMetrics().densityDpi;
        // Each listed density passes one four-int array and one float to the same four renderer
        // calls; any other density takes the default values. Example: 400 dpi uses {20, 35, 25, 0}
        // and 30, while 560 dpi, strictly between 480 and 640, is overridden to {20, 65, 105, 0}
        // and 55.
        switch (density) {
            case 120: {
                this.renderer.a0(new int[] { 20, 30, 15, 0 });
                this.renderer.j1(14.0f);
                this.renderer.U(14.0f);
                this.renderer.Y(14.0f);
                this.renderer.Z(14.0f);
                break;
            }
            case 160: {
                this.renderer.a0(new int[] { 20, 30, 15, 0 });
                this.renderer.j1(14.0f);
                this.renderer.U(14.0f);
                this.renderer.Y(14.0f);
                this.renderer.Z(14.0f);
                break;
            }
            case 240: {
                this.renderer.a0(new int[] { 20, 30, 15, 0 });
                this.renderer.j1(21.0f);
                this.renderer.U(21.0f);
                this.renderer.Y(21.0f);
                this.renderer.Z(21.0f);
                break;
            }
            case 320: {
                this.renderer.a0(new int[] { 20, 30, 25, 0 });
                this.renderer.j1(30.0f);
                this.renderer.U(30.0f);
                this.renderer.Y(30.0f);
                this.renderer.Z(30.0f);
                break;
            }
            case 480: {
                this.renderer.a0(new int[] { 20, 45, 50, 0 });
                this.renderer.j1(40.0f);
                this.renderer.U(40.0f);
                this.renderer.Y(40.0f);
                this.renderer.Z(40.0f);
                break;
            }
            case 640: {
                this.renderer.a0(new int[] { 20, 55, 75, 0 });
                this.renderer.j1(55.0f);
                this.renderer.U(55.0f);
                this.renderer.Y(55.0f);
                this.renderer.Z(55.0f);
                break;
            }
            default: {
                this.renderer.a0(new int[] { 20, 35, 25, 0 });
                this.renderer.j1(30.0f);
                this.renderer.U(30.0f);
                this.renderer.Y(30.0f);
                this.renderer.Z(30.0f);
                if (this.getResources().getDisplayMetrics().densityDpi > 480 && this.getResources().getDisplayMetrics().densityDpi < 640) {
                    this.renderer.a0(new int[] { 20, 65, 105, 0 });
                    this.renderer.j1(55.0f);
                    this.renderer.U(55.0f);
                    this.renderer.Y(55.0f);
                    this.renderer.Z(55.0f);
                    break;
                }
                break;
            }
        }
        this.renderer.X(true);
        this.renderer.T(this.getString(R.string.gyroscope));
        this.renderer.Q(true);
        this.renderer.S(Color.rgb(33, 33, 33));
        this.renderer.s1(this.getString(R.string.time));
        this.renderer.A1(this.getString(R.string.rads));
        this.renderer.c0(true);
        this.renderer.V(true);
        this.renderer.k1(Color.rgb(33, 33, 33));
        this.renderer.R(-1);
        this.renderer.l1(true, true);
        this.renderer.C1(true, true);
        this.renderer.y1(Paint.Align.LEFT);
        final String xTitle = this.getString(R.string.title_activity_accelerometer) + (this.dataset.e() + 1);
        new org.achartengine.model.XYSeries(xTitle);
        this.seriesRenderer.f(Color.rgb(244, 67, 54));
        this.renderer.a(this.seriesRenderer);
        // The only series in the dataset; onProgressUpdate passes each new point to it, and Update
        // reads the dataset's first series.
        this.series = new org.achartengine.model.XYSeries("x");
        this.dataset.b(this.series);
        new XYSeriesRenderer();
        return view;
    }

    /**
     * Chooses the CSV separator from the locale's decimal separator: ',' gives ';' and '.' gives
     * ','. Any other separator keeps the previous value, which starts as ",". It then rereads the
     * timestamp, sampling-rate and moving-average preferences.
     */
    private void loadPreferences() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (this.decimalSeparator == ',') {
            this.separator = ";";
        }
        if (this.decimalSeparator == '.') {
            this.separator = ",";
        }
        this.useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        this.fastMode = prefs.getBoolean("fastest", false);
        this.gameMode = prefs.getBoolean("game", false);
        this.uiMode = prefs.getBoolean("ui", false);
        this.normalMode = prefs.getBoolean("normal", false);
        this.movingAverage = prefs.getBoolean("movingaverage", false);
    }

    /**
     * Restarts the chart task, applies the screen, line and offset preferences, and may redirect
     * to another axis fragment. It creates the chart view the first time, then registers the
     * sensor listener at the chosen delay.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps a resume from registering this listener a second time.
        this.sensorManager.unregisterListener(this);
        if (this.updateTask != null && this.updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.updateTask.cancel(true);
        }
        this.updateTask = new Update();
        this.updateTask.execute(new Context[] { this.getActivity().getApplicationContext() });
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext());
        final boolean axisGX = prefs.getBoolean("axisGX", true);
        final boolean axisGY = prefs.getBoolean("axisGY", true);
        final boolean axisGZ = prefs.getBoolean("axisGZ", true);
        final boolean lineSmall = prefs.getBoolean("linesmall", false);
        final boolean lineMedium = prefs.getBoolean("linemedium", false);
        final boolean lineLarge = prefs.getBoolean("linelarge", false);
        // Each offset defaults to its current field value, 0 on first use, when the preference is
        // missing.
        this.offsetX = prefs.getFloat("offsetxg", this.offsetX);
        this.offsetY = prefs.getFloat("offsetyg", this.offsetY);
        this.offsetZ = prefs.getFloat("offsetzg", this.offsetZ);
        final boolean screenOn = prefs.getBoolean("screen_on", false);
        if (screenOn) {
            this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The value passed is 3 unless a line flag is set; if several are set, the last true one
        // in the order small, medium, large decides, so small plus large gives 5.
        this.seriesRenderer.u(3.0f);
        if (lineSmall) {
            this.seriesRenderer.u(1.0f);
        }
        if (lineMedium) {
            this.seriesRenderer.u(3.0f);
        }
        if (lineLarge) {
            this.seriesRenderer.u(5.0f);
        }
        // Repeats the axis check from onCreateView so that preferences changed elsewhere take
        // effect when this fragment resumes.
        if (axisGX && axisGY && axisGZ) {
            final GyroscopeFragment gyroscopeFragment = new GyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, gyroscopeFragment);
            fragmentTransaction.commit();
        }
        if (axisGX && axisGY && !axisGZ) {
            final XYGyroscopeFragment xYGyroscopeFragment = new XYGyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xYGyroscopeFragment);
            fragmentTransaction.commit();
        }
        if (axisGX && !axisGY && axisGZ) {
            final XZGyroscopeFragment xZGyroscopeFragment = new XZGyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, xZGyroscopeFragment);
            fragmentTransaction.commit();
        }
        if (!axisGX && axisGY && axisGZ) {
            final YZGyroscopeFragment yZGyroscopeFragment = new YZGyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, yZGyroscopeFragment);
            fragmentTransaction.commit();
        }
        if (!axisGX && axisGY && !axisGZ) {
            final YGyroscopeFragment yGyroscopeFragment = new YGyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, yGyroscopeFragment);
            fragmentTransaction.commit();
        }
        if (!axisGX && !axisGY && axisGZ) {
            final ZGyroscopeFragment zGyroscopeFragment = new ZGyroscopeFragment();
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, zGyroscopeFragment);
            fragmentTransaction.commit();
        }
        this.useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
        this.fastMode = prefs.getBoolean("fastest", false);
        this.gameMode = prefs.getBoolean("game", false);
        this.uiMode = prefs.getBoolean("ui", false);
        this.normalMode = prefs.getBoolean("normal", false);
        // The chart view is created once per fragment instance and added to the chart layout;
        // getView is set here because onCreateView has already returned.
        if (this.chartView == null) {
            final LinearLayout layout = this.getView().findViewById(R.id.chart);
            this.chartView = org.achartengine.ChartFactory.b(this.getActivity(), this.dataset, this.renderer);
            this.renderer.V(true);
            this.chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    // A long press is consumed only when it lands on a plotted point.
                    return XGyroscopeFragment.this.chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            this.chartView.addZoomListener(new org.achartengine.tools.ZoomListener() {
                @Override
                public void zoomApplied(final ZoomEvent zoomEvent) {
                    zoomEvent.a();
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);
            this.chartView.a(new org.achartengine.tools.PanListener() {
                @Override
                public void panApplied() {
                }
            });
            layout.addView(this.chartView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
        // With no mode flag set, the fastest delay is used; otherwise registerListener is called
        // once for each flag that is true, in the order fastest, game, UI, normal.
        if (!this.fastMode && !this.normalMode && !this.uiMode && !this.gameMode) {
            this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            if (this.fastMode) {
                this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (this.gameMode) {
                this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            }
            if (this.uiMode) {
                this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
            }
            if (this.normalMode) {
                this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * The chart task always stops, but the sensor listener stays registered while recording so
     * rows keep being buffered while the fragment is paused.
     */
    @Override
    public void onPause() {
        this.updateTask.cancel(true);
        if (this.recordState != 1) {
            this.sensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.recordState == 1) {
            this.sensorManager.unregisterListener(this);
            try {
                String recordedDataString = "";
                for (final String entry : this.recordBuffer) {
                    recordedDataString += entry;
                }
                this.writer.append(recordedDataString);
                this.writer.close();
            }
            catch (IOException ioe) {
                Log.e("One", "Could not write file " + ioe.getMessage());
            }
            this.recordBuffer.clear();
            this.recordState = 0;
        }
        super.onDestroy();
    }

    /**
     * Stops the chart task and the sensor listener before this fragment is replaced by
     * GyroscopeFragment.
     */
    private void switchToGyroscope() {
        this.updateTask.cancel(true);
        this.sensorManager.unregisterListener(this);
        final GyroscopeFragment gyroscopeFragment = new GyroscopeFragment();
        final androidx.fragment.app.FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, gyroscopeFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        this.elapsedSeconds = (System.currentTimeMillis() - this.startTime) / 1000.0;
        final DecimalFormat twoDecimals = new DecimalFormat("0.00");
        this.gyroscope = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        final String formattedMaxRange = twoDecimals.format(this.gyroscope.getMaximumRange());
        this.maxRangeText.setTextColor(-1);
        this.maxRangeText.setText(this.getString(R.string.maximum_range) + formattedMaxRange);
        xValue = event.values[0];
        yValue = event.values[1];
        zValue = event.values[2];
        // Both branches subtract the offset: for a raw reading of 0.50, an offset of 0.20 gives
        // 0.30 and an offset of -0.20 gives 0.70.
        if (offsetX > 0) {
            xValue -= offsetX;
        } else {
            xValue += Math.abs(offsetX);
        }
        if (offsetY > 0) {
            yValue -= offsetY;
        } else {
            yValue += Math.abs(offsetY);
        }
        if (offsetZ > 0) {
            zValue -= offsetZ;
        } else {
            zValue += Math.abs(offsetZ);
        }
        twoDecimals.format(this.baseline);
        final String x = twoDecimals.format(xValue);
        final String y = twoDecimals.format(yValue);
        final String z = twoDecimals.format(zValue);
        // Rows are timed in seconds since recordStart with three decimals, so 1234 ms is written
        // as "1.234".
        if (this.recordState == 1 && this.pauseState == 0 && this.sampleTime >= 0.0 && !this.useLocalTime) {
            this.recordElapsed = (System.currentTimeMillis() - this.recordStart) / 1000.0;
            this.timeText = this.decimalFormat.format(this.recordElapsed);
            this.recordBuffer.add(this.timeText + this.separator);
            this.recordBuffer.add(x + this.separator);
            this.recordBuffer.add(y + this.separator);
            this.recordBuffer.add(z + "\n");
            ++this.sampleCount;
        }
        // In local-time mode the row starts with an HH:mm:ss:SSS clock stamp instead.
        if (this.recordState == 1 && this.pauseState == 0 && this.sampleTime >= 0.0 && this.useLocalTime) {
            final Date gyroscopeRawTime = new Date();
            final String gyroscopeTimeStamp = new SimpleDateFormat("HH:mm:ss:SSS").format(gyroscopeRawTime);
            this.recordBuffer.add(gyroscopeTimeStamp + this.separator);
            this.recordBuffer.add(x + this.separator);
            this.recordBuffer.add(y + this.separator);
            this.recordBuffer.add(z + "\n");
            ++this.sampleCount;
        }
        // After 100 rows (400 strings) the buffer is joined and appended. BufferedWriter may hold
        // the text in memory until it is flushed or closed, and the counter and buffer reset
        // whether or not the append succeeded.
        if (this.sampleCount == 100) {
            String recordedDataString = "";
            for (final String entry : recordBuffer) {
                recordedDataString += entry;
            }
            try {
                this.writer.append(recordedDataString);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            this.sampleCount = 0;
            this.recordBuffer.clear();
        }
        // The readouts change on every event, even while paused.
        this.xText.setText("x: " + x + " ");
        this.yText.setText("y: " + y + " ");
        this.zText.setText("z: " + z + "       ");
    }

    /**
     * Shows an explanation dialog only when write permission is missing; its OK button asks the
     * system for the permission with request code 1.
     */
    public void requestStoragePermission() {
        if (this.getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            final androidx.appcompat.app.AlertDialog.Builder permissionDialog = new androidx.appcompat.app.AlertDialog.Builder(this.getActivity(), R.style.AppCompatAlertDialogStyle);
            permissionDialog.setTitle(this.getString(R.string.permission_required));
            permissionDialog.setMessage(R.string.write_file_permission);
            permissionDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ActivityCompat.requestPermissions(XGyroscopeFragment.this.getActivity(), new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 1);
                }
            });
            permissionDialog.show();
        }
    }

    /**
     * Drives chart updates from a background loop that publishes progress about every 10 ms, so
     * that onProgressUpdate can change the series and chart view on the UI thread.
     */
    protected class Update extends AsyncTask<Context, Integer, String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Each pass sleeps 10 ms, bumps loopCount and returns once cancelled. Only when one of the
         * two renderer values is not ±Double.MAX_VALUE does it call the renderer with the last
         * point's value, which is then used as-is or with the window width taken off depending on
         * pauseState. It then publishes a counter.
         */
        @Override
        protected String doInBackground(final Context... ctx) {
            int i = 0;
            // Errors are logged and the update loop keeps running until cancelled
            while (true) {
                try {
                    while (true) {
                        Thread.sleep(10L);
                        final double min = renderer.s0();
                        final double max = renderer.u0();
                        loopCount++;
                        // Cancellation is checked after the sleep, so a cancel seen during the
                        // sleep ends the loop within one pass.
                        if (this.isCancelled()) {
                            return "COMPLETE!";
                        }
                        if ((min != Double.MAX_VALUE && min != -1.7976931348623157E308) || (max != Double.MAX_VALUE && max != -1.7976931348623157E308)) {
                            renderer.G0();
                            final double maxY = dataset.d(0).l();
                            // Example: with the two renderer values at 0 and 20 and the series
                            // value at 50, start is 50 - 20 = 30.
                            final double start = maxY - Math.abs(min - max);
                            if (pauseState == 1) {
                                renderer.l1(true, true);
                            }
                            else {
                                renderer.l1(false, true);
                                renderer.o1(maxY);
                                renderer.q1(start);
                            }
                        }
                        this.publishProgress(new Integer[] { i });
                        i++;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Adds one point per published tick unless paused, using either the four-sample average at
         * loopCount time or the raw x at elapsed time minus pauses. It then adjusts the renderer
         * from the last series value and repaints.
         */
        @Override
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
            if (pauseState != 1) {
                if (XGyroscopeFragment.this.movingAverage) {
                    // The window is filled at the tick rate, not the sensor rate, so the same
                    // reading can take several slots. Example: slots 0.1, 0.2, 0.3 and 0.4 plot
                    // (0.1 + 0.2 + 0.3 + 0.4) / 4 = 0.25.
                    XGyroscopeFragment.this.smoothingWindow[XGyroscopeFragment.this.windowIndex] = XGyroscopeFragment.this.xValue;
                    XGyroscopeFragment.this.windowIndex++;
                    if (XGyroscopeFragment.this.windowIndex == 4) {
                        XGyroscopeFragment.this.windowIndex = 0;
                    }
                    if (XGyroscopeFragment.this.smoothingWindow[3] != 0.0f) {
                        // The x coordinate is loopCount minus pausedSeconds / 1000L, using integer
                        // division.
                        XGyroscopeFragment.this.series.a(XGyroscopeFragment.this.loopCount - (double)(XGyroscopeFragment.this.pausedSeconds / 1000L), (XGyroscopeFragment.this.smoothingWindow[0] + XGyroscopeFragment.this.smoothingWindow[1] + XGyroscopeFragment.this.smoothingWindow[2] + XGyroscopeFragment.this.smoothingWindow[3]) / 4.0f);
                    }
                } else {
                    // Example: 12.6 s since start with totalPaused 3 plots xValue at 9.6.
                    series.a(elapsedSeconds - totalPaused, xValue);
                }
            }
            double min;
            final double x = min = dataset.d(0).l();
            // The renderer calls run only while the value less 21 is below 3. A value of 10 gives
            // -11 and passes; a value of 30 gives 9 and is skipped.
            min -= 21.0;
            if (min < 3.0) {
                renderer.q1(min);
                renderer.o1(x);
            }
            // Repainting is skipped while paused, so the chart stays fixed until pause is
            // released.
            if (XGyroscopeFragment.this.chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }
}
