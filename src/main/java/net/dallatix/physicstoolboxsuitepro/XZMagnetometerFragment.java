package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.app.Activity;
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
import java.util.Iterator;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.c_2;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class XZMagnetometerFragment extends Fragment implements SensorEventListener {

    private GraphicalView sensorManager;
    private XYMultipleSeriesDataset magnetometer = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer dataset = new XYMultipleSeriesRenderer();
    private c_2 bxSeries;
    private c_2 bzSeries;

    TextView gValueView, offsetY, yValueView, zValueView;

    /**
     * Chart clock in seconds, advanced 0.1 per ticker step.
     */
    double zField;
    float offsetX;
    float xValueView;
    float csvSeparator;

    private SensorManager csvBuffer;
    Sensor fileName;

    protected Update pauseState;

    char alertValue;
    long resumeTime;
    long pauseStartMillis;
    long pauseEndMillis;
    /**
     * Whole seconds spent paused, subtracted from the chart clock.
     */
    long pausedSeconds;

    /**
     * 0 while running, 1 while paused.
     */
    public int chartView;
    int updateTask;
    /**
     * Recording state: 0 idle, 1 recording, briefly 2 while stopping.
     */
    int orientationSetting;

    private boolean gameMode;
    private boolean fastestMode;
    private boolean uiMode;
    private boolean normalMode;

    boolean useLocalTime;

    private AlertTone alertThreshold;
    boolean alertEnabled = false;
    int alertActive = 440;
    boolean alertLimit = false;
    /**
     * Alert threshold compared with the field magnitude. It only takes effect once a value is read
     * from the preferences.
     */
    float decimalSeparator = 200;

    String sensorManager2;
    String timeString;

    double recordStartMillis = 0;
    double recordSeconds = 0;

    boolean gaussUnits;

    XYSeriesRenderer xSeriesRenderer = new XYSeriesRenderer();
    XYSeriesRenderer timeText = new XYSeriesRenderer();

    /**
     * CSV field separator, chosen from the locale decimal separator.
     */
    String offsetZ = ",";

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private BufferedWriter preciseFormat;

    InputMethodManager inputMethodManager;
    double totalValue = 0;

    DecimalFormat zValue2 = new DecimalFormat("0.000");

    File logWriter = Environment.getExternalStorageDirectory();
    /**
     * Number of rows buffered since the last batch write.
     */
    private int storageDir = 0;

    private String pendingRowCount = "";

    DecimalFormat chartRenderer = new DecimalFormat("0.00");

    float format;
    private float timeOffset = 0, xField = 0, yField = 0;

    private String pausedMillis;

    ArrayList<String> timeSeconds = new ArrayList<String>();

    double totalField = 0;

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Stops the ticker and sensor updates before swapping in the main magnetometer screen, so
     * neither keeps running for a fragment that has gone.
     */
    private void returnToMain(){

        pauseState.cancel(true);
        csvBuffer.unregisterListener(XZMagnetometerFragment.this);
        Fragment Magnetometer = new MagnetometerFragment();
        FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
        fragmentManager.replace(R.id.content_frame, Magnetometer);
        fragmentManager.commit();

    }

    /**
     * Check to see if we have the necessary permissions for this app, and ask
     * for them if we don't.
     */
    public void requestStoragePermission() {
        // The dialog and request appear only when write permission is missing. The result arrives
        // later and is not awaited here.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });

            builder.show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Covers detachment as well as onPause, because the ticker loop only ends when cancelled.
        pauseState.cancel(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_magnetometer, container, false);
        BottomNavigationView bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.digital:
                                selectedFragment = new DigitalMagnetometerFragment();
                                break;
                            // The graph tab is this screen, so no transaction is made.
                            case R.id.graph:
                                break;
                            case R.id.multichart:
                                selectedFragment = new MagnetometerFragmentMultipleGXYZ();
                                break;
                        }
                        if (selectedFragment != null) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.content_frame, selectedFragment);
                            transaction.commit();
                        }

                        // Returning false leaves the navigation selection unchanged.
                        return false;
                    }
                });

        Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        alertValue = symbols.getDecimalSeparator();

        alertThreshold = new AlertTone();
        int magnetometerGraph = 100;
        alertThreshold.setVolume(magnetometerGraph);

        offsetY = (TextView) view.findViewById(R.id.x_values);
        yValueView = (TextView) view.findViewById(R.id.y_values);
        zValueView = (TextView) view.findViewById(R.id.z_values);
        gValueView = (TextView) view.findViewById(R.id.valueg);
        csvBuffer = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        gValueView.setTextColor(Color.CYAN);

        fileName = csvBuffer.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        boolean checkboxPrefLocal1 = defaultSharedPreferences.getBoolean("checkboxPrefLocal", false);
        useLocalTime = checkboxPrefLocal1;

        boolean checkboxPrefMagnetometerT1 = defaultSharedPreferences.getBoolean("axisMT", true);
        boolean checkboxPrefMagnetometerX1 = defaultSharedPreferences.getBoolean("axisMX", true);
        boolean checkboxPrefMagnetometerY1 = defaultSharedPreferences.getBoolean("axisMY", true);
        boolean checkboxPrefMagnetometerZ1 = defaultSharedPreferences.getBoolean("axisMZ", true);

        // Each combination of the T/X/Y/Z axis preferences selects a fragment. With only X and Z
        // selected, or none at all, no branch matches and this fragment stays.
        if (checkboxPrefMagnetometerT1 && checkboxPrefMagnetometerX1 && checkboxPrefMagnetometerY1 && checkboxPrefMagnetometerZ1)
        {
            Fragment XZMagnetometer = new MagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, XZMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT1 && checkboxPrefMagnetometerX1 && checkboxPrefMagnetometerY1 && !checkboxPrefMagnetometerZ1)
        {
            Fragment GXYMagnetometer = new GXYMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GXYMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT1 && checkboxPrefMagnetometerX1 && !checkboxPrefMagnetometerY1 && checkboxPrefMagnetometerZ1)
        {
            Fragment GXZMagnetometer = new GXZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GXZMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT1 && !checkboxPrefMagnetometerX1 && checkboxPrefMagnetometerY1 && checkboxPrefMagnetometerZ1)
        {
            Fragment GYZMagnetometer = new GYZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GYZMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT1 && checkboxPrefMagnetometerX1 && !checkboxPrefMagnetometerY1 && !checkboxPrefMagnetometerZ1)
        {
            Fragment GXMagnetometer = new GXMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GXMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT1 && checkboxPrefMagnetometerX1 && !checkboxPrefMagnetometerY1 && !checkboxPrefMagnetometerZ1)
        {
            Fragment XMagnetometer = new XMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, XMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT1 && !checkboxPrefMagnetometerX1 && checkboxPrefMagnetometerY1 && !checkboxPrefMagnetometerZ1)
        {
            Fragment YMagnetometer = new YMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, YMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT1 && !checkboxPrefMagnetometerX1 && !checkboxPrefMagnetometerY1 && checkboxPrefMagnetometerZ1)
        {
            Fragment ZMagnetometer = new ZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, ZMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT1 && checkboxPrefMagnetometerX1 && checkboxPrefMagnetometerY1 && checkboxPrefMagnetometerZ1)
        {
            Fragment XYZMagnetometer = new XYZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, XYZMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT1 && checkboxPrefMagnetometerX1 && checkboxPrefMagnetometerY1 && !checkboxPrefMagnetometerZ1)
        {
            Fragment XYMagnetometer = new XYMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, XYMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT1 && !checkboxPrefMagnetometerX1 && checkboxPrefMagnetometerY1 && checkboxPrefMagnetometerZ1)
        {
            Fragment YZMagnetometer = new YZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, YZMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT1 && !checkboxPrefMagnetometerX1 && checkboxPrefMagnetometerY1 && !checkboxPrefMagnetometerZ1)
        {
            Fragment GYMagnetometer = new GYMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GYMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT1 && !checkboxPrefMagnetometerX1 && !checkboxPrefMagnetometerY1 && checkboxPrefMagnetometerZ1)
        {
            Fragment GZMagnetometer = new GZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GZMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT1 && !checkboxPrefMagnetometerX1 && !checkboxPrefMagnetometerY1 && !checkboxPrefMagnetometerZ1)
        {
            Fragment GMagnetometer = new GMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GMagnetometer);
            fragmentManager.commit();
        }

        fileName.getMaximumRange();

        dataset.W(true);

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);

        SystemClock.uptimeMillis();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        updateTask = preferences.getInt("orientation", updateTask);
        // Only the stored value 1 gives landscape. Any other value, including the missing-key
        // default of 0, gives portrait.
        if (updateTask == 1) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        fab.post(new Runnable() {
            @Override
            public void run(){
                fab.requestLayout();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                final Context context = getContext();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }

                // The permission request is asynchronous, so on the first tap this check still
                // fails and recording does not start. The user taps again after granting.
                int permission = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permission == PackageManager.PERMISSION_GRANTED)
                {
                    File directory = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
                    if (!directory.exists()) {
                        directory.mkdir();
                    }

                    // The counter cycles 1 (start recording), 2 (stop and save) and back to 0. It
                    // only advances when storage can be written, so no file is opened without
                    // permission.
                    orientationSetting++;
                }

                // This must run before the header is written so the header and rows use the same
                // separator.
                loadPreferences();

                final File logFile = new File(logWriter + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv");

                // The file is always written as accelerometer_log.csv first and only gets its
                // chosen name when the save dialog is confirmed.
                if (orientationSetting == 1) {

                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    String formattedDate = df.format(c.getTime());

                    pendingRowCount = formattedDate;

                    // Removes the space between date and time so the suggested file name has no
                    // whitespace.
                    pendingRowCount = pendingRowCount.replaceAll("\\s+","");

                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();

                    // Wall-clock start used for the elapsed-time column.
                    recordStartMillis = System.currentTimeMillis();

                    try {
                        // Opening with FileWriter truncates any earlier unsaved log of the same
                        // name.
                        preciseFormat = new BufferedWriter(new FileWriter(logWriter + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
                        preciseFormat.write("time" + offsetZ + "Bx" + offsetZ + "By" + offsetZ + "Bz" + offsetZ + "BT" + '\n');
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        orientationSetting = 0;
                        return;
                    }

                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                if (orientationSetting == 2) {

                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();

                    // Rows still buffered (fewer than 100) are appended before the writer is
                    // closed, so the file is complete before it is renamed and shared.
                    try {
                        Iterator iterator = timeSeconds.iterator();
                        String gField = "";
                        while (iterator.hasNext()) {
                            gField += (String) iterator.next();
                        }
                        preciseFormat.append(gField);
                        preciseFormat.flush();
                        preciseFormat.close();
                        timeSeconds.clear();
                        orientationSetting = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            preciseFormat.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setTextColor(Color.WHITE);

                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    String sensorManager1 = text.getText().toString() + (pendingRowCount);

                    text.setText("");

                    text.append(sensorManager1);
                    builder.setView(text);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            pendingRowCount = text.getText().toString();

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("fileName", pendingRowCount);
                            editor.commit();

                            File magnetometerFile = new File(logWriter + "/PhysicsToolboxSuitePro/" + pendingRowCount + ".csv");
                            // If the rename fails, the share intent points at the original
                            // file and name.
                            boolean success = logFile.renameTo(magnetometerFile);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                magnetometerFile = logFile;
                                pendingRowCount = "accelerometer_log";
                            }

                            // The authority string must match the provider declared in the
                            // manifest, or getUriForFile throws.
                            Uri augmentedMagnetometerFile = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", magnetometerFile);

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            // Lets the receiving app read the content URI without holding storage
                            // permission itself.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, pendingRowCount + ".csv");
                            intent.putExtra(Intent.EXTRA_TEXT, timeSeconds.toString());
                            intent.putExtra(android.content.Intent.EXTRA_STREAM, augmentedMagnetometerFile);
                            startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));

                            View.OnClickListener myOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            };

                            Snackbar.make(getView(), getString(R.string.file_saved) + " " + "/PhysicsToolboxSuitePro/" + pendingRowCount + ".csv", Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.dismiss), myOnClickListener).show();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        }
                    });
                    builder.show();
                    text.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    // Also clears the pause state, so the next recording starts unpaused.
                    orientationSetting = 0;
                    timeSeconds.clear();
                    if (chartView == 1) {
                        pausedSeconds += (SystemClock.uptimeMillis() - resumeTime + pausedSeconds) / 1000;
                    }
                    chartView = 0;
                    imageButton.setImageResource(R.drawable.pause);
                }
            }
        });

        imageButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {

                // The counter toggles between 1 (paused) and 2, which resumes and resets it to 0.
                // resumeTime holds the moment the pause began.
                chartView++;

                if (chartView == 1) {

                    imageButton.setImageResource(R.drawable.play);

                    resumeTime = SystemClock.uptimeMillis();

                    if (orientationSetting == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }

                if (chartView == 2) {

                    imageButton.setImageResource(R.drawable.pause);

                    chartView = 0;

                    pauseStartMillis = SystemClock.uptimeMillis();

                    // The paused time is converted to whole seconds by long division. With nothing
                    // paused yet, a 2500 ms pause adds 2 to pausedSeconds.
                    pauseEndMillis = (pauseStartMillis - resumeTime) + pausedSeconds;

                    pauseEndMillis = pauseEndMillis / 1000;

                    resumeTime = 0;
                    pauseStartMillis = 0;

                    pausedSeconds += pauseEndMillis;

                    if (orientationSetting == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                returnToMain();
            }
        });

        int dpiValue = 0;
        dpiValue = getResources().getDisplayMetrics().densityDpi;
        switch(dpiValue)
        {
            case DisplayMetrics.DENSITY_LOW:

                dataset.setMargins(new int[] { 20, 30, 15, 0 });
                dataset.j1(14);
                dataset.U(14);
                dataset.Y(14);
                dataset.Z(14);
                break;

            case DisplayMetrics.DENSITY_MEDIUM:

                dataset.setMargins(new int[] { 20, 30, 15, 0 });
                dataset.j1(14);
                dataset.U(14);
                dataset.Y(14);
                dataset.Z(14);
                break;

            case DisplayMetrics.DENSITY_HIGH:

                dataset.setMargins(new int[] { 20, 35, 25, 0});
                dataset.j1(21);
                dataset.U(21);
                dataset.Y(21);
                dataset.Z(21);
                break;

            case DisplayMetrics.DENSITY_XHIGH:

                dataset.setMargins(new int[]{ 20, 30, 25, 0 });
                dataset.j1(30);
                dataset.U(30);
                dataset.Y(30);
                dataset.Z(30);
                break;

            case DisplayMetrics.DENSITY_XXHIGH:

                dataset.setMargins(new int[]{ 20, 35, 40, 0 });
                dataset.j1(33);
                dataset.U(33);
                dataset.Y(33);
                dataset.Z(33);
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:

                dataset.setMargins(new int[]{ 20, 65, 105, 0 });
                dataset.j1(55);
                dataset.U(55);
                dataset.Y(55);
                dataset.Z(55);
                break;

            default:

                dataset.setMargins(new int[]{ 20, 35, 25, 0 });
                dataset.j1(30);
                dataset.U(30);
                dataset.Y(30);
                dataset.Z(30);

                // The default branch catches densities between the XXHIGH (480) and XXXHIGH (640)
                // constants. It gives them the XXXHIGH sizes, while other unlisted densities keep
                // the XHIGH sizes.
                if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {

                    dataset.setMargins(new int[] { 20, 65, 105, 0 });
                    dataset.j1(55);
                    dataset.U(55);
                    dataset.Y(55);
                    dataset.Z(55);
                }
                break;
        }

        dataset.X(true);
        dataset.T(getString(R.string.magnetometer));
        dataset.Q(true);
        dataset.S(Color.rgb(33, 33, 33));
        dataset.s1(getString(R.string.time));
        dataset.A1(getString(R.string.magnetic_field));
        dataset.c0(true);
        dataset.V(true);
        dataset.k1(Color.rgb(33, 33, 33));
        String title = getString(R.string.title_activity_accelerometer) + (magnetometer.e() + 1);
        new c_2(title);
        dataset.R(Color.WHITE);
        dataset.l1(true, true);
        dataset.C1(true, true);
        dataset.y1(Paint.Align.LEFT);
        xSeriesRenderer.f(Color.rgb(211, 47, 47));
        timeText.f(Color.rgb(79, 195, 247));
        dataset.a(xSeriesRenderer);
        dataset.a(timeText);

        bxSeries = new c_2("Bx");
        c_2 byTime = new c_2("By");
        bzSeries = new c_2("Bz");
        c_2 btotalFormat = new c_2("Btotal");
        // Only Bx and Bz go into the dataset, and onProgressUpdate feeds exactly these two.
        magnetometer.b(bxSeries);
        magnetometer.b(bzSeries);
        XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

        return view;
    }

    protected class Update extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            int count = 0;

            // The loop has no exit except cancellation. Every path that leaves the screen must
            // cancel the task, or it keeps ticking.
            while (true) {
                // cancel(true) interrupts the sleep. The exception is caught below, and the next
                // pass returns once isCancelled is seen.
                try {
                    // Sleep a tenth of a second
                    Thread.sleep(100);

                    double runX = dataset.s0();
                    double gValue = dataset.u0();
                    // The chart clock advances 0.1 s per tick regardless of how many sensor events
                    // arrived.
                    zField += 0.1;

                    if (isCancelled()) {
                        return "COMPLETE!";
                    }

                    if ((runX != Double.MAX_VALUE && runX != -Double.MAX_VALUE) || (gValue != Double.MAX_VALUE && gValue != -Double.MAX_VALUE)) {

                        dataset.G0();
                        double xRange = magnetometer.d(1).l();
                        double durationTime = xRange - Math.abs(runX - gValue);

                        if (chartView == 1) {
                            dataset.l1(true, true);
                        } else {
                            dataset.l1(false, true);
                            dataset.o1(xRange);
                            dataset.q1(durationTime);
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
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... count) {
            super.onProgressUpdate(count);

            // Runs on the UI thread once per ticker step. Points are only added while not paused.
            if (chartView != 1){

                if (totalField > 0.2) {

                    // Points are plotted against the ticker clock minus the paused seconds, so the
                    // curve continues after a pause instead of jumping ahead. Nothing is plotted
                    // until the field magnitude exceeds 0.2, which also skips the time before the
                    // first sensor reading.
                    bxSeries.a(zField - pausedSeconds, timeOffset);
                    bzSeries.a(zField - pausedSeconds, yField);
                }
            }

            double xRange = magnetometer.d(1).l();
            double durationTime = xRange - 21;

            if (durationTime < 3) {
                dataset.q1(durationTime);
                dataset.o1(xRange);
            }

            // The chart view is created in onResume, so this is skipped for ticks that arrive
            // before it exists. It is also skipped while paused.
            if (sensorManager != null && chartView != 1) {
                sensorManager.c();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Only one ticker may run. Two tickers would each add 0.1 per step and the chart time
        // would run twice as fast.
        if (pauseState != null && pauseState.getStatus() != AsyncTask.Status.FINISHED){
            pauseState.cancel(true);
        }

        // An AsyncTask can execute only once, so a fresh instance is needed on every resume.
        pauseState = new Update();
        pauseState.execute(getActivity().getApplicationContext());

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean checkboxPrefLocal1 = defaultSharedPreferences.getBoolean("checkboxPrefLocal", false);
        useLocalTime = checkboxPrefLocal1;

        fastestMode = defaultSharedPreferences.getBoolean("fastest", false);
        gameMode = defaultSharedPreferences.getBoolean("game", false);
        uiMode = defaultSharedPreferences.getBoolean("ui", false);
        normalMode = defaultSharedPreferences.getBoolean("normal", false);

        sensorManager2 = defaultSharedPreferences.getString("alertValueMagnetometer", sensorManager2);

        // A missing or empty value turns the alert off. A non-numeric string makes parseFloat
        // throw.
        if (sensorManager2 != null && !sensorManager2.isEmpty()) {
            alertEnabled = true;
            decimalSeparator = Float.parseFloat(sensorManager2);
        }

        else {
            alertEnabled = false;
        }

        boolean checkboxPrefMagnetometerT = defaultSharedPreferences.getBoolean("axisMT", true);
        boolean checkboxPrefMagnetometerX = defaultSharedPreferences.getBoolean("axisMX", true);
        boolean checkboxPrefMagnetometerY = defaultSharedPreferences.getBoolean("axisMY", true);
        boolean checkboxPrefMagnetometerZ = defaultSharedPreferences.getBoolean("axisMZ", true);

        boolean linesmall = defaultSharedPreferences.getBoolean("linesmall", false);
        boolean linemedium = defaultSharedPreferences.getBoolean("linemedium", false);
        boolean linelarge = defaultSharedPreferences.getBoolean("linelarge", false);

        offsetX = defaultSharedPreferences.getFloat("offsetxmagnetometer", offsetX);
        xValueView = defaultSharedPreferences.getFloat("offsetymagnetometer", xValueView);
        csvSeparator = defaultSharedPreferences.getFloat("offsetzmagnetometer", csvSeparator);

        boolean checkboxPrefWakelock = defaultSharedPreferences.getBoolean("screen_on", false);
        gaussUnits = defaultSharedPreferences.getBoolean("gauss", false);
        // Only the axis label changes with the gauss setting. Sample values are plotted and logged
        // unscaled.
        dataset.A1(getString(R.string.magnetic_field));
        if (gaussUnits) dataset.A1(getString(R.string.magnetic_gauss));

        if (checkboxPrefWakelock) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The default width is 3. If several size flags are set, the later checks win, so "large"
        // overrides the others.
        xSeriesRenderer.u(3);
        timeText.u(3);
        if (linesmall) {
            xSeriesRenderer.u(1);
            timeText.u(1);
        }
        if (linemedium) {
            xSeriesRenderer.u(3);
            timeText.u(3);
        }
        if (linelarge) {
            xSeriesRenderer.u(5);
            timeText.u(5);
        }

        // Preferences can change while another screen is open, so the axis choice is checked again
        // on every resume.
        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment XZMagnetometer = new MagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, XZMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GXYMagnetometer = new GXYMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GXYMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment GXZMagnetometer = new GXZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GXZMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment GYZMagnetometer = new GYZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GYZMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GXMagnetometer = new GXMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GXMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment XMagnetometer = new XMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, XMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment YMagnetometer = new YMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, YMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment ZMagnetometer = new ZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, ZMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment XYZMagnetometer = new XYZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, XYZMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT && checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment XYMagnetometer = new XYMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, XYMagnetometer);
            fragmentManager.commit();
        }

        if (!checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment YZMagnetometer = new YZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, YZMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GYMagnetometer = new GYMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GYMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && checkboxPrefMagnetometerZ)
        {
            Fragment GZMagnetometer = new GZMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GZMagnetometer);
            fragmentManager.commit();
        }

        if (checkboxPrefMagnetometerT && !checkboxPrefMagnetometerX && !checkboxPrefMagnetometerY && !checkboxPrefMagnetometerZ)
        {
            Fragment GMagnetometer = new GMagnetometerFragment();
            FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
            fragmentManager.replace(R.id.content_frame, GMagnetometer);
            fragmentManager.commit();
        }

        // The chart view needs getView(), which is only available after onCreateView. It is
        // created once, so resuming does not add a second chart to the layout.
        if (sensorManager == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            sensorManager = ChartFactory.b(getActivity(), magnetometer, dataset);
            dataset.V(true);
            sensorManager.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The long click is consumed only when it lands on a data point.
                    boolean onValue = sensorManager.getCurrentSeriesAndPoint() != null;
                    return onValue;
                }
            });

            sensorManager.addZoomListener(new ZoomListener() {
                public void zoomApplied(ZoomEvent zoomEvent) {
                    zoomEvent.a();
                }

                public void zoomReset() {
                }
            }, true, true);

            sensorManager.a(new PanListener() {
                public void panApplied() {
                }
            });

            layout.addView(sensorManager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }

        // With no rate preference set, the fastest rate is used.
        if (fastestMode || normalMode || uiMode || gameMode) {
            if (fastestMode == true)
                csvBuffer.registerListener(this, csvBuffer.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            if (gameMode == true)
                csvBuffer.registerListener(this, csvBuffer.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            if (uiMode == true)
                csvBuffer.registerListener(this, csvBuffer.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
            if (normalMode == true)
                csvBuffer.registerListener(this, csvBuffer.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        }

        else {
            csvBuffer.registerListener(this, csvBuffer.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void onDestroy() {
        if (orientationSetting == 1) {
            csvBuffer.unregisterListener(XZMagnetometerFragment.this);
            try {
                Iterator iterator = timeSeconds.iterator();
                String gField = "";
                while (iterator.hasNext()) {
                    gField += (String) iterator.next();
                }
                preciseFormat.append(gField);
                preciseFormat.flush();
                preciseFormat.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            timeSeconds.clear();
            orientationSetting = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        // The ticker stops on every pause, even while recording, so the chart freezes while rows
        // keep being logged.
        pauseState.cancel(true);

        alertThreshold.release();
        alertLimit = false;

        // Keep listening while a recording is running
        if (orientationSetting != 1) {
            csvBuffer.unregisterListener(XZMagnetometerFragment.this);
        }

        super.onPause();
    }

    public void onSensorChanged(SensorEvent x_valuative) {

        timeOffset = x_valuative.values[0];
        xField = x_valuative.values[1];
        yField = x_valuative.values[2];

        // Both branches subtract the stored offset: with offset -2 and a reading of 10 the result
        // is 12, and with offset 2 it is 8. From here on timeOffset holds Bx, xField By and yField
        // Bz, and the labels and CSV columns follow that order.
        timeOffset = offsetX > 0 ? timeOffset - offsetX : timeOffset + Math.abs(offsetX);
        xField = xValueView > 0 ? xField - xValueView : xField + Math.abs(xValueView);
        yField = csvSeparator > 0 ? yField - csvSeparator : yField + Math.abs(csvSeparator);

        totalField = Math.sqrt(timeOffset * timeOffset + xField * xField + yField * yField);

        // The same formatted total is shown on screen and written as the last CSV column.
        pausedMillis = chartRenderer.format(totalField);
        gValueView.setText(" = " + pausedMillis);

        if (alertEnabled) {
            if (totalField >= decimalSeparator) {

                alertThreshold.setFrequency(alertActive);

                // alertLimit latches after the first crossing, so only one playback thread starts
                // until the field drops below the threshold again. The drop stops the tone and
                // re-arms the alert.
                if (!alertLimit) {
                    alertThreshold.play();
                    new Thread(new Runnable() {
                        public void run() {
                            while (alertThreshold.isPlaying()) {
                                alertThreshold.writeBuffer();
                            }

                        }
                    }).start();
                    alertLimit = true;
                }
            } else {
                alertLimit = false;
                alertThreshold.pause();
            }
        }

        String yValue = chartRenderer.format(timeOffset);
        String zValue = chartRenderer.format(xField);
        String xValue1 = chartRenderer.format(yField);

        // A row is buffered only while recording (orientationSetting 1) and not paused (chartView
        // 0). Each row adds five strings: time, Bx, By, Bz and total, with the last one ending the
        // line.
        if (orientationSetting == 1 && chartView == 0 && totalValue >= 0 && !useLocalTime) {

            // Elapsed time is counted from the tap that started recording, e.g. 1234 ms gives
            // "1.234". A pause does not shift it, so rows resume with the real elapsed time.
            recordSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000.0;
            timeString = zValue2.format(recordSeconds);

            timeSeconds.add(timeString + offsetZ);
            timeSeconds.add(yValue + offsetZ);
            timeSeconds.add(zValue + offsetZ);
            timeSeconds.add(xValue1 + offsetZ);
            timeSeconds.add(pausedMillis + "\n");

            storageDir++;
        }

        if (orientationSetting == 1 && chartView == 0 && totalValue >= 0 && useLocalTime) {

            // This wall-clock form puts a colon before the milliseconds and uses no
            // separator-sensitive digits.
            String currentTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());

            timeSeconds.add(currentTime + offsetZ);
            timeSeconds.add(yValue + offsetZ);
            timeSeconds.add(zValue + offsetZ);
            timeSeconds.add(xValue1 + offsetZ);
            timeSeconds.add(pausedMillis + "\n");

            storageDir++;
        }

        // Rows are written in batches of 100 (500 list entries) to limit file writes per sensor
        // event. Rows left over when recording stops are written by the stop branch of the record
        // button.
        if (storageDir == 100) {

            Iterator iterator = timeSeconds.iterator();

            String timeTextSize = "";
            while (iterator.hasNext()) {
                timeTextSize += (String) iterator.next();
            }
            try {
                preciseFormat.append(timeTextSize);
            } catch (IOException e) {
                e.printStackTrace();
            }

            storageDir = 0;
            timeSeconds.clear();
        }
        offsetY.setText("Bx: " + yValue + " ");
        yValueView.setText("By: " + zValue + " ");
        zValueView.setText("Bz: " + xValue1 + "       ");
    }

    private void loadPreferences() {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // DecimalFormat uses the default locale, so values may contain a decimal comma. In that
        // case fields are split with ';' so a comma inside a number does not create an extra
        // column.
        if (alertValue == ',')
            offsetZ = ";";

        if (alertValue == '.')
            offsetZ = ",";

        boolean checkboxPrefLocal = defaultSharedPreferences.getBoolean("checkboxPrefLocal", false);
        useLocalTime = checkboxPrefLocal;

        fastestMode = defaultSharedPreferences.getBoolean("fastest", false);
        gameMode = defaultSharedPreferences.getBoolean("game", false);
        uiMode = defaultSharedPreferences.getBoolean("ui", false);
        normalMode = defaultSharedPreferences.getBoolean("normal", false);
    }
}
