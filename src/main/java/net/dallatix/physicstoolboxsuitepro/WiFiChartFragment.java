/*
 * Shows the RSSI of the current Wi-Fi connection as a live line chart and can record the readings
 * to a CSV file, which is then renamed and shared. A Handler-driven poller reads the RSSI every
 * two seconds into a shared field and updates the label. While recording is on and not paused, the
 * poller also appends a timestamped row to an in-memory list. The Update background task ticks
 * every 100 ms, advancing the chart's time value and publishing progress, so the UI thread adds
 * the latest RSSI to the series and redraws. The record button cycles recordState to start and
 * stop a recording, and the pause button cycles pauseState, which ends the task's loop until
 * resume starts a new task.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import digital.display.fragment.DigitalFragment;

/**
 * onCreateView builds the controls and the chart settings, and onResume starts the update task
 * and, once per instance, creates the chart view from the shared dataset and renderer.
 */
public class WiFiChartFragment extends Fragment {

    //Graphing
    private GraphicalView chartView;
    /**
     * The only series plotted; the UI thread adds one point to it per update tick.
     */
    private XYSeries series;
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

    //Recording
     int recordState = 0; //Are we recording data?
    /**
     * Latest reading in dBm, written by the poller and read by onProgressUpdate; it stays 0 if the
     * poller was never started.
     */
    int rssi = 0;
    /**
     * calculateSignalLevel with 100 levels yields 0..99, and the increment in the poller shifts
     * this to 1..100.
     */
    public int signalLevel = 0;
    XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    String separator= ",";
    /**
     * Wall-clock milliseconds at the start of recording; each recorded row's time column is
     * counted in seconds from this value.
     */
    double startTime;
    File storageDir = Environment.getExternalStorageDirectory();
    private BufferedWriter writer;
    /**
     * Holds the timestamp default name during recording, then the name the user types, or the
     * fallback if the rename fails.
     */
    private String fileName = "";

    /**
     * Buffered CSV rows; they reach the file only when recording stops or the fragment is
     * destroyed.
     */
    ArrayList<String> dataLines;

    //Timing
    public int pauseState = 0;
    long pauseStart = 0, resumeTime = 0,
    elapsedSeconds = 0, totalPausedTime = 0;
    /**
     * Chart x value, advanced by 0.1 per 100 ms task tick rather than read from a clock, so it
     * stands still while the task loop is stopped by a pause.
     */
    double elapsedTime;

    //Screen orientation preference
    int orientation = 0;

    //InputMethodManager
    InputMethodManager inputMethodManager;

    //Update task
    protected Update updateTask;

    //Handler and runnable
    private Handler handler = null;
    Runnable rssiPoller;

    //WifiManager
    private WifiManager wifiManager;
    private boolean connected; //is the device connected to the network?
    private TextView rssiText;

    /**
     * The poller uses wifiManager, rssiText and handler, which are only assigned in onCreateView,
     * so it must not run before they are set (it is first posted there).
     */
    public WiFiChartFragment() {
        dataLines = new ArrayList<>();
        rssiPoller = new Runnable() {
            @Override
            public void run() {
                rssi = wifiManager.getConnectionInfo().getRssi();
                signalLevel = wifiManager.calculateSignalLevel(rssi, 100);
                signalLevel ++;
                rssiText.setText(rssi + " dBm");
                // Locale.US keeps the decimal point a dot so it cannot be confused with the comma
                // separator; a reading 2500 ms after startTime gives the row "2.500,<rssi>".
                if (recordState == 1 && pauseState == 0) dataLines.add(String.format(java.util.Locale.US, "%.3f", (System.currentTimeMillis() - startTime) / 1000.0) + separator + rssi + "\n");
                // Re-posting makes the read repeat every two seconds, while the chart adds a point
                // every 100 ms, so about 20 consecutive points share the same RSSI.
                handler.postDelayed(this, 2000);
            }
        };
    }

    //Restart the fragment
    private void restart() {
        // Replaces this fragment with a fresh instance, so the chart, the buffered rows and all
        // state start over; it needs updateTask set, which onResume does.
        updateTask.cancel(true);
        WiFiChartFragment newFragment = new WiFiChartFragment();
        FragmentManager fragMan = getFragmentManager();
        FragmentTransaction newTransaction = fragMan.beginTransaction();
        newTransaction.replace(R.id.content_frame, newFragment);
        newTransaction.commit();
    }

    @SuppressLint("WifiManagerLeak")
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local chartView is the inflated layout and shadows the field of the same name,
        // which holds the chart created later in onResume.
        View chartView = inflater.inflate(R.layout.fragment_wifi, container, false);
        wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Must run before the connected check below, which reads the field it sets.
        updateConnectionState();
        rssiText = (TextView)chartView.findViewById(R.id.x_values);
        rssiText.setTextColor(Color.WHITE);

        // The poller starts only when connected; otherwise only the dialog is shown, and rssi
        // stays 0 for the chart.
        if(connected) {
            showWifiInfo();
            //Start the runnable
            handler = new Handler();
            handler.post(rssiPoller);
        } else {
            //Create alert dialog
            androidx.appcompat.app.AlertDialog.Builder dialogBuilder =
                    new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            dialogBuilder.setTitle(getString(R.string.alert));
            dialogBuilder.setMessage(getString(R.string.not_connected_wifi));
            dialogBuilder.setPositiveButton("OK", null);
            dialogBuilder.show();
        }

        //Set preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sharedPrefs.getBoolean("checkboxPrefLocal", false);

        //Make directory if it doesn't exist
        File pstDirectory = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");
        // mkdir creates only the last path level and its result is ignored.
        if (!pstDirectory.exists()) {
            pstDirectory.mkdir();
        }

        renderer.W(true);
        final FloatingActionButton fab = (FloatingActionButton) chartView.findViewById(R.id.fab);
        final ImageButton imageButton;
        imageButton = (ImageButton) chartView.findViewById(R.id.imageButton);
        final ImageButton restart_wheel = (ImageButton) chartView.findViewById(R.id.restart_button);
        SystemClock.uptimeMillis();

        //Set orientation
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // A stored value of 1 selects landscape, and any other value, including the default 0,
        // selects portrait.
        orientation = prefs.getInt("orientation", orientation);
        if(orientation==1){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        fab.post(new Runnable() {
            @Override
            public void run() {
                fab.requestLayout();
            }
        });

        //Set onClickListener for FAB
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //First check for proper permissions
                if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                        == PackageManager.PERMISSION_GRANTED) {

                    File pstDirectory = new File(Environment.getExternalStorageDirectory()
                            + "/PhysicsToolboxSuitePro/");
                    if (!pstDirectory.exists()) {
                        pstDirectory.mkdir();
                    }
                    recordState++;
                }

                // Every recording is first written to this fixed file and renamed only after the
                // user picks a name.
                File dstFile = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                //Start recording
                if (recordState == 1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    // The pattern puts a space between date and time, and the replaceAll removes
                    // it, so the default name contains no whitespace.
                    fileName = df.format(c.getTime());
                    fileName = fileName.replaceAll("\\s+","");
                    Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();
                    startTime = System.currentTimeMillis();
                    try {
                        // FileWriter without append mode truncates any earlier file of this name.
                        writer = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        writer.write("time" + separator + "RSSI"  + "\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        // The reset lets the next click try to start again, and the early return
                        // leaves the record icon unchanged.
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                //Stop recording
                if (recordState == 2) {
                    Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
                    try {
                        StringBuilder contents = new StringBuilder();
                        for (String line : dataLines) {
                            contents.append(line);
                        }
                        writer.append(contents.toString());
                        writer.flush();
                        writer.close();
                        dataLines.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            writer.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    //Create alert dialog
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(getString(R.string.file_name));
                    final EditText text = new EditText(getActivity().getApplicationContext());
                    text.setTextColor(Color.WHITE);
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    String textString;
                    // The field is still empty here, so the prefilled text equals fileName;
                    // appending rather than setting it leaves the cursor at the end.
                    textString=text.getText().toString()+ fileName;
                    text.setText("");
                    text.append(textString);
                    dialog.setView(text);
                    dialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Runs only when OK is pressed, after the stop branch below
                                    // has already reset the recording state.
                                    fileName = text.getText().toString();
                                    SharedPreferences.Editor editor =prefs.edit();
                                    editor.putString("fileName", fileName);
                                    editor.apply();
                                    File myFile = new File(storageDir + "/PhysicsToolboxSuitePro/"+fileName+ ".csv");

                                    // On a failed rename the share and the message fall back to
                                    // the fixed file and its name, so they point at a file that
                                    // exists.
                                    boolean success = dstFile.renameTo(myFile);
                                    if (!success) {
                                        System.out.println("File was not successfully renamed");
                                        myFile = dstFile;
                                        fileName = "accelerometer_log";
                                    }

                                    Uri uri;
                                    // A FileProvider content URI, together with the read grant
                                    // flag, lets the receiving app open the file.
                                    uri = FileProvider.getUriForFile(getContext(),
                                            "net.dallatix.physicstoolboxsuitepro.provider",
                                            myFile);
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, dataLines.toString());
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                    startActivity(Intent.createChooser(sendIntent,
                                            getString(R.string.share_file_using)));

                                    //Create undo listener
                                    View.OnClickListener undoListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //Ignore
                                        }
                                    };
                                    //Notify the user
                                    Snackbar.make(getView(), getString(R.string.file_saved) +
                                            " /PhysicsToolboxSuitePro/" + fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                            .setAction(getString(R.string.dismiss), undoListener).show();
                                    //Hide the keyboard
                                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                            .hideSoftInputFromWindow(text.getWindowToken(), 0);
                                }
                            });
                    dialog.show();
                    text.requestFocus();
                    // Forcing the soft keyboard lets the user edit the name at once.
                    inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    //restart
                    fab.setImageResource(R.drawable.ic_action_add);
                    recordState = 0;
                    dataLines.clear();
                    // If the user stopped while paused, the task loop has already ended, so the
                    // pause is cleared and a new task is started to resume the chart.
                    if (pauseState == 1) {
                        imageButton.setImageResource(R.drawable.pause);
                        pauseState = 0;
                        if (updateTask!= null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                            updateTask.cancel(true);
                        }
                        updateTask = new Update();
                        updateTask.execute(getActivity().getApplicationContext());
                    }
                    pauseState = 0;
                }
            }
        });

        //Pause/play button
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each click advances the counter, so 0 becomes 1 (pause) and 1 becomes 2, which
                // the resume branch handles and resets.
                pauseState++;
                if (pauseState == 1) {
                    imageButton.setImageResource(R.drawable.play);
                    // Uptime is used for pause timing because it does not jump when the wall clock
                    // is changed.
                    pauseStart = SystemClock.uptimeMillis();
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
                    }
                }

                if (pauseState == 2) {
                    imageButton.setImageResource(R.drawable.pause);
                    pauseState = 0;
                    resumeTime = SystemClock.uptimeMillis();
                    // Example: a first pause of 3500 ms with totalPausedTime 0 gives 3 and a total
                    // of 3; a second pause of 2000 ms gives (2000+3)/1000 = 2 and a total of 5.
                    elapsedSeconds= (resumeTime-pauseStart+totalPausedTime)/1000;
                    pauseStart = 0;
                    resumeTime=0;
                    totalPausedTime=elapsedSeconds+totalPausedTime;
                    if (recordState == 1) {
                        Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
                    }
                    if (updateTask!= null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                        updateTask.cancel(true);
                    }
                    // A new task is needed because the old loop exited when pauseState became 1,
                    // and an AsyncTask instance can run only once.
                    updateTask = new Update();
                    updateTask.execute(getActivity().getApplicationContext());
                }
            }
        });

        //restart button
        restart_wheel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restart();
            }
        });

        //Graph formatting
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        // Densities without a case, such as 400 dpi, use the default values.
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(14);
                renderer.U(14);
                renderer.Y(14);
                renderer.Z(14);
                break;
            case DisplayMetrics.DENSITY_HIGH:
                renderer.a0(new int[]{20, 30, 15, 0});
                renderer.j1(21);
                renderer.U(21);
                renderer.Y(21);
                renderer.Z(21);
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                renderer.a0(new int[]{20, 30, 25, 0});
                renderer.j1(30);
                renderer.U(30);
                renderer.Y(30);
                renderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_420:
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(30);
                renderer.U(30);
                renderer.Y(30);
                renderer.Z(30);
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                renderer.a0(new int[]{20, 45, 50, 0});
                renderer.j1(36);
                renderer.U(36);
                renderer.Y(36);
                renderer.Z(36);
                break;
            case DisplayMetrics.DENSITY_560:
                renderer.a0(new int[]{20, 55, 75, 0});
                renderer.j1(55);
                renderer.U(55);
                renderer.Y(55);
                renderer.Z(55);
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                renderer.a0(new int[]{20, 55, 75, 0});
                renderer.j1(55);
                renderer.U(55);
                renderer.Y(55);
                renderer.Z(55);
                break;
            default:
                renderer.a0(new int[]{20, 35, 25, 0});
                renderer.j1(30);
                renderer.U(30);
                renderer.Y(30);
                renderer.Z(30);
        }

        // This range also covers 560 dpi, so that case's values are replaced; for example 560 is
        // above 480 and below 640.
        if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_XXHIGH &&
                getResources().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
            renderer.a0(new int[]{20, 65, 105, 0});
            renderer.j1(55);
            renderer.U(55);
            renderer.Y(55);
            renderer.Z(55);
        }
        renderer.X(true);
        renderer.T(getString(R.string.rssi_vs_time));
        renderer.Q(true);
        renderer.S(Color.rgb(33, 33, 33));
        renderer.s1(getString(R.string.time));
        renderer.A1("RSSI (dBm)");
        renderer.c0(true);
        renderer.V(true);
        renderer.k1(Color.rgb(33, 33, 33));
        renderer.R(Color.WHITE);
        renderer.l1(true, true);
        renderer.C1(true, true);
        renderer.y1(Paint.Align.LEFT);



        //Create series
        String fullName = "";
        fullName = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);

        new XYSeries(fullName);
        seriesRenderer.f(Color.WHITE);

        // The single series renderer and the single series are registered once here; onResume
        // builds the chart from this dataset and renderer.
        renderer.a(seriesRenderer);
        series = new XYSeries(" ");
        dataset.b(series);

        new XYSeriesRenderer();

        //Bottom navigation setup
        BottomNavigationView navigation = (BottomNavigationView) chartView.findViewById(R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                FragmentTransaction ft;
                Fragment newDisplayMode = null;

                // Only the digital item is handled; any other item leaves newDisplayMode null and
                // nothing is replaced.
                switch (item.getItemId()) {
                    case R.id.digital:
                        newDisplayMode = new DigitalFragment();
                        newDisplayMode.setArguments(DigitalFragment.args(DigitalFragment.WIFI));
                        break;
                }

                if(newDisplayMode != null) {
                    ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, newDisplayMode);
                    ft.commit();
                }
                // Returning false leaves the tapped item unselected in the bar.
                return false;
            }
        });

        return chartView;
    }

    @Override
    public void onPause() {
        // The task's loop checks isCancelled each tick and exits; this relies on onResume having
        // created the task.
        updateTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A recording still running when the fragment is destroyed is written to the fixed file,
        // without the rename or the share step.
        if (recordState == 1) {
            try {
                StringBuilder contents = new StringBuilder();
                for (String line : dataLines) {
                    contents.append(line);
                }
                writer.append(contents.toString());
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            dataLines.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Any running task is cancelled before a new one starts, so only one loop feeds the chart.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefs.getBoolean("checkboxPrefLocal", false);

        // The keep-screen-on flag follows the preference on every resume, including when it is
        // turned off.
        boolean screenOn = prefs.getBoolean("screen_on", false);
        if (screenOn) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        boolean smallLines = prefs.getBoolean("linesmall", false);
        boolean mediumLines = prefs.getBoolean("linemedium", false);
        boolean largeLines = prefs.getBoolean("linelarge", false);

        // The default of 4 is overwritten by each preference in turn, so the last one set wins:
        // small and large both set give 7.
        seriesRenderer.u(4);
        if (smallLines) {
            seriesRenderer.u(3);
        }
        if (mediumLines) {
            seriesRenderer.u(4);
        }
        if (largeLines) {
            seriesRenderer.u(7);
        }

        // The field is null only on the first resume of this instance, so the chart is created
        // once and reused afterwards.
        if (chartView == null) {

            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = org.achartengine.ChartFactory.b(getActivity(), dataset, renderer);

            renderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The long click is consumed only when a series point is under the touch.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });


            //Only one zoom and move event listeners:
            chartView.b(new ZoomListener() {
                public void zoomApplied(ZoomEvent e) {
                    e.a();
                }

                public void zoomReset() {
                    //Do nothing
                }
            }, true, true);

            chartView.a(new PanListener() {
                @Override
                public void panApplied() {
                    //Do nothing
                }
            });

            layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Update the state of the wifi connection.
     */
    public void updateConnectionState() {
        // Checks the active network of any type; connected becomes true when it is connected or
        // connecting, and false when there is no active network.
        ConnectivityManager connManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public void showWifiInfo() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        String mac = wifiInfo.getBSSID();
        float freq = wifiInfo.getFrequency();
        int speed = wifiInfo.getLinkSpeed();
        int ipAddressInt = wifiInfo.getIpAddress();
        // The address int holds the first octet in its lowest byte, so 0x04030201 prints as
        // 1.2.3.4.
        String ipAddress = String.format("%d.%d.%d.%d", (ipAddressInt & 0xff),(ipAddressInt >> 8 & 0xff),
                (ipAddressInt >> 16 & 0xff),(ipAddressInt >> 24 & 0xff));
        String infoText = "\nSSID: " + ssid + "\nLink Speed: " + speed + " Mbps\nFrequency: " + freq
                + "\nMAC Address: " + mac + "\nIP Address: " + ipAddress;
    }

    /**
     * Runs the 100 ms tick loop off the UI thread and applies each tick on the UI thread through
     * onProgressUpdate.
     */
    protected class Update extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {
            int counter = 0;
            // Ends when paused or cancelled; pause and resume start a new instance rather than
            // reusing this one.
            while(pauseState != 1) {
                try {
                    //Pause for a tenth of a second
                   Thread.sleep(100);
                    //Record x bounds for autoscaling
                    double xAxisMin = renderer.s0();
                    double xAxisMax = renderer.u0();
                    //Update elapsed time
                    elapsedTime += 0.1;
                    //Update graph
                    if (!isCancelled()) {
                        // The block runs when at least one bound is not ±Double.MAX_VALUE; since
                        // && binds tighter than ||, a finite minimum alone is enough.
                        if (xAxisMin != Double.MAX_VALUE && xAxisMin != -Double.MAX_VALUE
                                || xAxisMax != Double.MAX_VALUE && xAxisMax != -Double.MAX_VALUE) {
                            renderer.G0();
                            double maxX = dataset.d(0).l();
                            // The window keeps the earlier width: values 30 and 10 give minX =
                            // maxX − 20.
                            double minX = maxX - Math.abs(xAxisMin - xAxisMax);
                            // pauseState can change between the loop check and here, so it is
                            // tested again.
                            if (pauseState == 1) {
                                renderer.l1(true, true);
                            } else {
                                renderer.l1(false, true);
                                renderer.o1(maxX);
                                renderer.q1(minX);
                            }
                        }
                        publishProgress(counter);
                        counter++;
                    }
                    else
                    {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "COMPLETE!";
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);

            // While paused no point is added and the redraw below is skipped, so the chart stays
            // frozen.
            if (pauseState != 1) {
                series.a(elapsedTime, rssi);
            }

            //Autoscale
            series.l();
            double maxX = dataset.d(0).l();
            // Fixed 21-unit window, applied only when maxX < 24. For example, maxX −50 gives a
            // lower bound of −71.
            double minX = maxX - 21;
            if(minX < 3) {
                renderer.q1(minX);
                renderer.o1(maxX);
            }
            // Guards against redrawing before onResume has created the chart.
            if(chartView != null && pauseState != 1) {
                chartView.c();
            }
        }
    }
}
