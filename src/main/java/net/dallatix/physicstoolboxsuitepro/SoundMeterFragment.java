/*
 * Shows a live sound level read from the microphone, plots it over time and can log it to a CSV
 * file that the user then names and shares. A MediaRecorder writing to /dev/null supplies peak
 * amplitudes. A runner thread posts updateDisplay every 300 ms, which turns a shared moving
 * average of those peaks into a dB figure held in currentDb and shown in a text view. The Update
 * AsyncTask ticks every 100 ms: it advances elapsedTime, and on the UI thread it appends currentDb
 * to the chart series and buffers log rows that reach the file in batches of 50. The record button
 * steps recordState through start, stop and share, the play button toggles playState between
 * running and paused, and pausedOffset shifts the plotted time back by the paused seconds.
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
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class SoundMeterFragment extends Fragment {
    private XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
    /**
     * Static, so every instance of this fragment shares one average and it carries over through
     * restartFragment; each soundDb or getAmplitudeEMA call moves it one step.
     */
    private static double amplitudeEma = 0;
    private GraphicalView chartView;
    TextView valueText;
    TextView dbTextView;
    double threshold;
    InputMethodManager inputMethodManager;
    String dbText;
    /**
     * Wall-clock millis when recording started; in elapsed-time mode, log rows carry the seconds
     * since this.
     */
    double startMillis = 0;
    /**
     * elapsedTime grows by 0.1 per tick on the Update task's background thread and is read on the
     * UI thread as the chart's x value.
     */
    double elapsedTime, elapsedSeconds = 0;
    /**
     * Taken from the default locale in onCreateView; loadPreferences picks the CSV separator from
     * it.
     */
    char decimalSeparator;
    boolean useLocalTime;

    private org.achartengine.model.XYSeries dataSeries;
    MediaRecorder recorder;
    String timeText;
    DecimalFormat timeFormat = new DecimalFormat ("0.000");
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();

    private String fileName = "";
    /**
     * Base for the working log path /PhysicsToolboxSuitePro/accelerometer_log.csv, used both for
     * writing and for the later rename.
     */
    File storageDir = Environment.getExternalStorageDirectory();
    /**
     * Opened when recording starts, appended to every 50 rows and at stop, and closed at stop or
     * in onDestroy.
     */
    private BufferedWriter logWriter;
    /**
     * Rows buffered since the last write; reaching exactly 50 flushes logBuffer into logWriter.
     */
    private int logRowCount = 0;
    /**
     * pauseStart and resumeStart hold uptime millis; pausedTotal and pausedOffset hold whole
     * seconds after the division by 1000 in the play handler.
     */
    long pauseStart = 0, resumeStart = 0, pausedTotal = 0, pausedOffset = 0;
    boolean movingAverage;

    /**
     * This initializer runs while recorder is still null, so getAmplitude gives 0 and the call
     * only scales the shared average by 0.4; with the block below, each new instance scales it
     * twice, e.g. 500 becomes 200 and then 80.
     */
    private float currentDb = (float) (soundDb(0.00911881965) - 40.0);
    {
        // a second reading advances the shared amplitude average once more
        soundDb(0.00911881965);
    }
    /**
     * dB correction added in updateDisplay; read from the offsetsound preference in onResume and 0
     * until then.
     */
    float offset;

    /**
     * Holds alternating time and value strings, each value ending in a newline, until they are
     * joined and written.
     */
    ArrayList<String> logBuffer = new ArrayList<String>();

    /**
     * 0 means running and 1 paused; the play button increments it and folds 2 back to 0.
     */
    public int playState = 0;
    int orientation = 0;
    /**
     * 0 is idle and 1 is recording; the fab increments it only when write permission is held, and
     * the value 2 runs the stop-and-share steps and then resets it to 0.
     */
    int recordState = 0;

    /**
     * CSV field separator; loadPreferences switches it to a semicolon where the locale's decimal
     * mark is a comma, so a value such as 45,12 does not split the row.
     */
    String separator = ",";

    protected Update updateTask;

    Thread runnerThread;
    /**
     * Posted to handler so that updateDisplay touches the views on the handler's thread rather
     * than on runnerThread.
     */
    final Runnable updateRunnable = new Runnable() {
        public void run() {
            updateDisplay();
        }
    };
    /**
     * Created during construction, so it is bound to the looper of the thread that constructs the
     * fragment.
     */
    final Handler handler = new Handler();

    /**
     * Ring of the last four dB readings for the moving average; recentIndex wraps from 4 back to
     * 0.
     */
    float recentValues[] = new float[4];
    int recentIndex = 0;

    /**
     * Each call first pulls a new peak into the shared average and then computes 20·log10(average
     * / ampl), so calling it changes state. An average 10 times ampl gives 20 dB and 100 times
     * gives 40 dB; an average of 0 gives log10(0), which is negative infinity.
     */
    public double soundDb(double ampl){

        return 20 * Math.log10(getAmplitudeEMA() / ampl);
    }

    /**
     * The pref data as stored in this fragment.
     */
    private void loadPreferences(){
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A locale with any other decimal mark keeps whichever separator was last set.
        if (decimalSeparator == ',') { separator = ";"; }
        if (decimalSeparator == '.') { separator = ","; }
        boolean numComma = settings.getBoolean("comma", true);
        // These two settings decide whether log rows carry local clock time or elapsed seconds,
        // and whether the plot uses the four-point average.
        useLocalTime = settings.getBoolean( "checkboxPrefLocal", false);
        movingAverage = settings.getBoolean( "movingaverage", false);
    }

    /**
     * Restarts by replacing this fragment with a new instance.
     */
    private void restartFragment() {
        // updateTask is the task started in onResume; cancelling it ends its loop at the next
        // isCancelled check.
        updateTask.cancel(true);
        // The new instance gets its own runner thread and chart, while the static amplitude
        // average carries over.
        Fragment fragment = new SoundMeterFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commit();
        // The recorder is released after the commit; the replacement opens its own in onResume.
        stopRecorder();
    }

    /**
     * Start the recorder used to record/derive amplitude
     */
    public void startRecorder(){
        // Does nothing when a recorder already exists, so repeated onResume calls do not open a
        // second one.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Output is discarded to /dev/null; the recorder is kept only so that getMaxAmplitude
            // can be read.
            recorder.setOutputFile("/dev/null");
            try { recorder.prepare();
            } catch (java.io.IOException ioe) {
                android.util.Log.e("[Monkey]", "IOException: " +
                        android.util.Log.getStackTraceString(ioe));
                // On a prepare failure the recorder is released and the field cleared, so
                // getAmplitude returns 0 and the average shrinks by 0.4 with each reading.
                recorder.release();
                recorder = null;
                return;
            } catch (java.lang.SecurityException e) {
                android.util.Log.e("[Monkey]", "SecurityException: " +
                        android.util.Log.getStackTraceString(e));
                recorder.release();
                recorder = null;
                return;
            }
            // A start failure gets the same cleanup and leaves recorder null.
            try { recorder.start();
            } catch (java.lang.RuntimeException e) {
                android.util.Log.e("[Monkey]", "SecurityException: " +
                        android.util.Log.getStackTraceString(e));
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * A RuntimeException from stop is swallowed; the recorder is released and the field cleared
     * either way.
     */
    public void stopRecorder(){
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Update the display, called every 300 ms from the runner thread.
     */
    public void updateDisplay(){
        // Takes one reading per call: the average advances, is converted to dB against the fixed
        // reference, then shifted down by 40 and by the user offset. currentDb is also the value
        // onProgressUpdate plots, so the plot samples the latest value set here.
        currentDb = (float) (soundDb(0.00911881965) - 40.0) + offset;
        // 2 decimals

        DecimalFormat target = new DecimalFormat("0.00");

        // onProgressUpdate reuses dbText as the logged value, so log rows carry this two-decimal
        // text.
        dbText= target.format(currentDb);

        // dbTextView and valueText are both found by the id R.id.x_values, so they refer to the
        // same view.
        dbTextView.setTextColor(Color.WHITE);
        valueText.setText(dbText+" dB");
    }

    public void requestStoragePermission() {
        // Shows an explanation dialog only when write permission is missing, and makes the system
        // request (code 1) only after OK is pressed. The check the fab handler runs right after
        // this call therefore still sees the permission as missing on that click.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.permission_required));
            builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //making an alert dialogue before launching the default permission dialogue
                    //Prompt the user once explanation has been shown
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1
                    );
                }
            });
            builder.show();
        }
    }

    public double getAmplitude() {
        // MediaRecorder.getMaxAmplitude reports the peak since its previous call, so each reading
        // covers the interval since the last one; the result is 0 when there is no recorder.
        if (recorder != null)
            return  (recorder.getMaxAmplitude());
        else
            return 0;
    }

    public double getAmplitudeEMA() {
        double amp =  getAmplitude();
        // Weights the new peak by 0.6 and the old average by 0.4: peaks of 1000 from a zero start
        // give 600, then 840, then 936.
        amplitudeEma = 0.6 * amp + 0.4 * amplitudeEma;
        return amplitudeEma;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_sound, container, false);

        BottomNavigationView bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Only the digital item switches fragments; any other item leaves thisfragment
                // null and nothing happens.
                Fragment thisfragment = null;
                switch (item.getItemId()) {
                    case R.id.digital:
                        thisfragment = new DigitalMeterFragment();
                        break;
                }
                if (thisfragment != null){
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, thisfragment);
                    fragmentTransaction.commit();
                }

                // Returning false tells the bottom navigation view not to show the item as
                // selected.
                return false;
            }});

        dbTextView = (TextView) view.findViewById(R.id.x_values);
        TextView maxRangeText = (TextView) view.findViewById(R.id.max_range_textView);
        TextView totalGText = (TextView) view.findViewById(R.id.total_g_force);
        // Get an instance of the SensorManager
        SensorManager mSensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        valueText = (TextView) view.findViewById(R.id.x_values);
        useLocalTime = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("checkboxPrefLocal",false);
        Locale currentLocale = Locale.getDefault();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Separator symbols come from the default locale.
        decimalSeparator = symbols.getDecimalSeparator();

        // Log files go under this directory on external storage; it is created here if absent.
        File directory = new File( Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/" );
        if(!directory.exists())
            directory.mkdir();

        chartRenderer.W(true);
        final ImageButton playButton = (ImageButton) view.findViewById(R.id.imageButton);
        final ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);

        long then = SystemClock.uptimeMillis();
        // A thread is started only when none is held, so a view recreated on the same instance
        // keeps the running one.
        if (runnerThread == null){
            runnerThread = new Thread(){
                public void run(){
                    // The loop watches the field itself: once onDestroy sets it to null, the
                    // thread finishes its current sleep, makes one last post and exits.
                    while (runnerThread != null){
                        try {Thread.sleep(300);
                        }catch (InterruptedException e){};
                        handler.post(updateRunnable);
                    }
                }
            };
            runnerThread.start();
            Log.d("Noise", "start runner()");
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Stored orientation preference: 1 forces landscape, and any other value forces portrait.
        orientation = prefs.getInt("orientation", orientation);

        if(orientation == 1) { getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
        else { getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}

        // Posted so that requestLayout runs after the current layout pass.
        fab.post(new Runnable() {
            @Override
            public void run() {
                // Request a new layout pass for the button
                fab.requestLayout();
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // On API 23 and later the explanation dialog may appear; either way, the check
                // below decides this click by the permission as it stands now.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission();
                }

                if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    File sdCard = Environment.getExternalStorageDirectory();
                    File dir = new File (sdCard.getAbsolutePath() + "/PhysicsToolboxSuitePro/");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    // recordState advances only while permission is held, so without it a click
                    // from idle goes no further.
                    recordState++;
                }


                // Reloaded on every click so that the separator, time mode and averaging follow
                // the current settings.
                loadPreferences();

                // Fixed working file: it is overwritten by each new recording and renamed only
                // after the user names it.
                final File accelerometer_log  = new File(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv");

                // Start: builds a default name from the current date and time, notes startMillis,
                // and opens a fresh writer with a header row; on failure recordState goes back to
                // 0 and the icon stays unchanged.
                if (recordState ==1) {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                    fileName = df.format(c.getTime());
                    // Removes the space between the date and time parts.
                    fileName = fileName.replaceAll("\\s+","");
                    Snackbar.make(getView(),getString(R.string.data_recording_started),Snackbar.LENGTH_SHORT).show();
                    startMillis = System.currentTimeMillis();
                    try {
                        logWriter = new BufferedWriter(new FileWriter(storageDir + "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
                        logWriter.write("time"+separator+"gain"+"\n");
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        recordState = 0;
                        return;
                    }
                    fab.setImageResource(R.drawable.ic_action_av_stop);
                }

                // Stop: joins whatever is still buffered, then writes, flushes and closes before
                // asking for a name.
                if (recordState == 2) {
                    Snackbar.make(getView(),R.string.data_recording_stopped,Snackbar.LENGTH_SHORT).show();
                    try {
                        String s = "";
                        Iterator i = logBuffer.iterator();
                        while (i.hasNext())
                            s += (String)i.next();
                        logWriter.append(s);
                        logWriter.flush();
                        logWriter.close();
                        logBuffer.clear();
                        recordState = 0;
                    } catch (IOException e) {
                        Log.e("One", "Could not write file " + e.getMessage());
                        try {
                            logWriter.close();
                        } catch (IOException closeError) {
                            Log.e("One", "Could not close file " + closeError.getMessage());
                        }
                    }

                    // The suggested name is the timestamp from the start. OK renames the working
                    // file to that name plus .csv, stores the name under the fileName preference,
                    // and opens a share chooser for the file.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.file_name));
                    final EditText input = new EditText(getActivity().getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    String enterFilePrompt = input.getText().toString() + fileName;
                    input.setText("");
                    input.append(enterFilePrompt);
                    builder.setView(input);
                    // Set up the buttons
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fileName = input.getText().toString();
                            final SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putString("fileName", fileName);
                            prefsEditor.commit();
                            File from = new File(storageDir + "/PhysicsToolboxSuitePro/", fileName
                                    + ".csv");
                            // If the rename fails, the share below uses the original file.
                            boolean success = accelerometer_log.renameTo(from);
                            if (!success) {
                                System.out.println("File was not successfully renamed");
                                from = accelerometer_log;
                                fileName = "accelerometer_log";
                            }
                            // The Uri comes from the FileProvider authority, and
                            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
                            Uri x_uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", from);
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
                            share.putExtra(Intent.EXTRA_TEXT, logBuffer.toString());
                            share.putExtra(Intent.EXTRA_STREAM, x_uri);
                            startActivity(Intent.createChooser(share, getString(R.string.share_file_using)));

                            // The snackbar action needs a listener; this one does nothing beyond
                            // the dismissal.
                            View.OnClickListener undoFileSave = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            };

                            Snackbar.make(getView(),(getString(R.string.file_saved))+ " /PhysicsToolboxSuitePro/" +fileName + ".csv", Snackbar.LENGTH_INDEFINITE)
                                    .setAction(getString(R.string.dismiss), undoFileSave).show();
                            InputMethodManager imm = (InputMethodManager) getActivity().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        }
                    });
                    builder.show();
                    input.requestFocus();
                    inputMethodManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the keyboard up so the name field can be edited at once; the OK
                    // handler hides it again.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    fab.setImageResource(R.drawable.ic_action_add);
                    // Reset here as well, so the fab returns to idle even when the write above
                    // failed and skipped its own reset.
                    recordState = 0;
                    logBuffer.clear();
                    // Stopping while paused also unpauses: the paused time so far is added to
                    // pausedOffset the same way the play button does on resume, so 2500 ms with an
                    // offset of 0 adds 2.
                    if (playState == 1) {
                        pausedOffset += (SystemClock.uptimeMillis() - pauseStart + pausedOffset) / 1000;
                    }
                    playState = 0;
                    playButton.setImageResource(R.drawable.pause);
                }

            }

        });

        playButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                playState++;

                if (playState == 1) {
                    // freeze
                    playButton.setImageResource(R.drawable.play);
                    // pauseStart marks the freeze; plotting and logging stop while playState is 1.
                    pauseStart = SystemClock.uptimeMillis();
                    if (recordState  == 1){
                        Snackbar.make(getView(),R.string.recording_paused,Snackbar.LENGTH_LONG).show();
                    }

                }

                if (playState == 2){
                    playButton.setImageResource(R.drawable.pause);
                    playState = 0;
                    resumeStart = SystemClock.uptimeMillis();
                    // Integer division to whole seconds, with the current offset inside the
                    // numerator. A 3500 ms pause with offset 0 gives 3, so plotted times drop by 3
                    // from then on; a later 2000 ms pause with offset 3 gives (2000+3)/1000 = 2,
                    // and the offset becomes 5.
                    pausedTotal = (resumeStart - pauseStart + pausedOffset) / 1000;
                    pauseStart = 0;
                    resumeStart = 0;
                    pausedOffset += pausedTotal;
                    if (recordState  == 1){
                        Snackbar.make(getView(),R.string.recording_resumed,Snackbar.LENGTH_LONG).show();
                    }
                }

            }
        });

        restartButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                restartFragment();
            }
        });

        // Padding and sizes are chosen per density bucket; densities not listed fall to the
        // default case.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                chartRenderer.a0(new int[]{20, 30, 15,0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                chartRenderer.a0(new int[]{20, 30, 15,0});
                chartRenderer.j1(14);
                chartRenderer.U(14);
                chartRenderer.Y(14);
                chartRenderer.Z(14);
                break;

            case DisplayMetrics.DENSITY_HIGH:
                chartRenderer.a0(new int[]{20, 30, 15,0});
                chartRenderer.j1(21);
                chartRenderer.U(21);
                chartRenderer.Y(21);
                chartRenderer.Z(21);
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                chartRenderer.a0(new int[]{20, 30, 25,0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                chartRenderer.a0(new int[]{20, 45, 50,0});
                chartRenderer.j1(36);
                chartRenderer.U(36);
                chartRenderer.Y(36);
                chartRenderer.Z(36);
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                chartRenderer.a0(new int[]{20, 55, 75,0});
                chartRenderer.j1(55);
                chartRenderer.U(55);
                chartRenderer.Y(55);
                chartRenderer.Z(55);
                break;

            default:
                chartRenderer.a0(new int[]{20, 35, 25,0});
                chartRenderer.j1(28);
                chartRenderer.U(28);
                chartRenderer.Y(28);
                chartRenderer.Z(28);
                break;
        }

        org.achartengine.model.XYSeries mCurrentSeries = new org.achartengine.model.XYSeries("G-Force");

        // densities between the named buckets
        if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
            // Runs after the switch, so these values replace the default-case ones for densities
            // strictly between 480 and 640.
            chartRenderer.a0(new int[]{20, 65, 105, 0});
            chartRenderer.j1(55);
            chartRenderer.U(55);
            chartRenderer.Y(55);
            chartRenderer.Z(55);
        }

        // The remaining renderer settings take the titles and axis labels from string resources
        // and use white and dark grey 0x212121 as colours.
        chartRenderer.X(true);
        chartRenderer.T(getString(R.string.sound_intensity_time));
        chartRenderer.Q(true);
        chartRenderer.S(Color.rgb(0x21, 0x21, 0x21));
        chartRenderer.s1(getString(R.string.time));
        chartRenderer.A1(getString(R.string.sound_intensity));
        chartRenderer.c0(true);
        chartRenderer.V(true);
        chartRenderer.k1(Color.rgb(0x21, 0x21, 0x21));
        chartRenderer.R(Color.WHITE);

        chartRenderer.l1(true, true);
        chartRenderer.C1(true, true);
        chartRenderer.y1(Paint.Align.LEFT);

        String fileTitle =  getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
        mCurrentSeries = new org.achartengine.model.XYSeries(fileTitle);
        seriesRenderer.f(Color.WHITE);
        chartRenderer.a(seriesRenderer);
        // dataSeries is the series that onProgressUpdate appends to; it goes into the dataset that
        // onResume hands to ChartFactory.
        dataSeries = new org.achartengine.model.XYSeries(" ");
        dataset.b(dataSeries);

        return view;
    }

    @Override
    public void onDestroy() {
        // Stops the microphone first, then nulls runnerThread to end the 300 ms loop.
        stopRecorder();
        runnerThread = null;
        // An unfinished recording is written out and closed here so that buffered rows are kept;
        // no rename or share happens on this path.
        if (recordState == 1) {
            try {
                String s = "";
                Iterator i = logBuffer.iterator();
                while (i.hasNext())
                    s += (String)i.next();
                logWriter.append(s);
                logWriter.flush();
                logWriter.close();
            } catch (IOException e) {
                Log.e("One", "Could not write file " + e.getMessage());
            }
            logBuffer.clear();
            recordState = 0;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // updateTask is set in onResume, which runs before any onPause.
        updateTask.cancel(true);
        stopRecorder();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startRecorder();
        // A previous task that is still running is cancelled before the new one replaces it, so a
        // single loop feeds the chart.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            updateTask.cancel(true);
        }
        updateTask = new Update();
        updateTask.execute(getActivity().getApplicationContext());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean lineSmall = settings.getBoolean("linesmall", false);
        boolean lineMedium = settings.getBoolean("linemedium", false);
        boolean lineLarge = settings.getBoolean("linelarge", false);
        // Defaults to the current offset, so a missing preference keeps the previous value, which
        // is 0 on the first resume.
        offset = settings.getFloat("offsetsound", offset);
        if (settings.getBoolean("screen_on", false)) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // line width of the plotted series
        seriesRenderer.u(4.0f);
        // The checks run small, medium, large, so the last one set wins: with small and large both
        // set, the width is 7.
        if (lineSmall) {
            seriesRenderer.u(3.0f);
        }
        if (lineMedium) {
            seriesRenderer.u(4.0f);
        }
        if (lineLarge) {
            seriesRenderer.u(7.0f);
        }
        useLocalTime = settings.getBoolean("checkboxPrefLocal", false);

        // The chart view is built once per instance, on the first resume, since getView is needed
        // to find its container.
        if (chartView == null) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
            chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
            chartRenderer.V(true);
            chartView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press is consumed only when it lands on a series point.
                    return chartView.getCurrentSeriesAndPoint() != null;
                }
            });
            chartView.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    e.a();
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
    }


    /**
     * Drives plotting: doInBackground wakes every 100 ms and publishes a tick, and
     * onProgressUpdate handles each tick on the UI thread, plotting and logging the latest
     * currentDb.
     */
    protected class Update extends AsyncTask<android.content.Context, Integer, String> {
        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(android.content.Context... params) {
            int old = 0;
            // gives the plot time to do other stuff
            try {Thread.sleep(900);} catch (InterruptedException e){e.printStackTrace();}
            // The loop ends only through the isCancelled return. Other exceptions, including the
            // interrupt that cancel(true) causes during a sleep, are printed and the loop carries
            // on to that check.
            while (true) {
                try {
                    Thread.sleep(100);

                    double start = chartRenderer.s0();
                    double end = chartRenderer.u0();
                    // Each tick counts as 0.1 s however long the sleep and work took, so
                    // elapsedTime equals the tick count times 0.1.
                    elapsedTime += .1d;

                    if (isCancelled()) {
                        return ("COMPLETE!");
                    }

                    // Runs when either value differs from both plus and minus Double.MAX_VALUE.
                    if ((start != Double.MAX_VALUE && start != -Double.MAX_VALUE)
                            || (end != Double.MAX_VALUE && end != -Double.MAX_VALUE)) {
                        chartRenderer.G0();
                        double right = dataset.d(0).l();
                        // left lies the same distance |start - end| before right, keeping the
                        // span's width while moving its end to right.
                        double left = right - Math.abs(start-end);

                        // While paused, l1 gets (true, true); while running, it gets (false, true)
                        // and the span from left to right is passed on.
                        if (playState == 1) {
                            chartRenderer.l1(true, true);
                        } else {
                            chartRenderer.l1(false,true);
                            chartRenderer.o1(right);
                            chartRenderer.q1(left);
                        }
                    }
                    // publishProgress hands the counter to onProgressUpdate on the UI thread,
                    // which does not read it.
                    publishProgress(old); // triggers onProgressUpdate

                    old++;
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
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (playState != 1) { // unless paused, update the plot
                String log ="";
                // Averaged mode: the current reading goes into the ring, and a point is plotted
                // only once slot 3 is non-zero, that is from the fourth tick on; readings 50, 52,
                // 54 and 56 plot 53.
                if (movingAverage) {
                    recentValues[recentIndex] = currentDb;
                    recentIndex++;
                    if (recentIndex == 4) recentIndex = 0;
                    if (recentValues[3] != 0) {
                        // The x value is elapsedTime minus pausedOffset, so 12.0 s elapsed with 3
                        // s paused plots at 9.0.
                        dataSeries.a(elapsedTime - pausedOffset, (recentValues[0] + recentValues[1] + recentValues[2] + recentValues[3]) / 4);
                    }
                    // logging while recording
                    if (recordState ==1 && playState == 0) {
                        if (threshold >= 0) {
                            if (useLocalTime == false){
                                // Elapsed mode logs seconds since startMillis to three decimals
                                // (1234 ms gives 1.234), then the separator and the latest dbText,
                                // which is the unaveraged value rather than the plotted mean.
                                elapsedSeconds = (System.currentTimeMillis() - startMillis) / 1000.0;
                                timeText = timeFormat.format(elapsedSeconds);
                                logBuffer.add(timeText + separator);
                                logBuffer.add(dbText + "\n");
                                logRowCount++;
                            }

                            if (recordState ==1 && playState == 0) {

                                if (threshold >= 0 && useLocalTime ==true) {
                                    // Local-time mode logs the clock time to milliseconds instead
                                    // of elapsed seconds.
                                    SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm:ss:SSS");
                                    Date time = new Date();
                                    String localTimeString = localTimeFormat.format(time);
                                    logBuffer.add(localTimeString + separator);
                                    logBuffer.add(dbText + "\n");
                                    logRowCount++;
                                }
                            }

                            // write the buffer out every 50 rows
                            if (logRowCount ==50) {
                                // Only the exact count of 50 triggers a write; the joined text is
                                // appended, then the buffer and count are reset, so each write
                                // holds 50 rows.
                                Iterator i = logBuffer.iterator();
                                while (i.hasNext())
                                    log += (String) i.next();
                                try {
                                    logWriter.append(log);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                logRowCount = 0;
                                logBuffer.clear();
                            }
                        }
                    }


                } else {
                    // Unaveraged mode plots currentDb on every tick.
                    dataSeries.a(elapsedTime - pausedOffset, currentDb);

                    if (recordState ==1 && playState == 0) {

                        if (threshold >= 0 && useLocalTime ==false){
                            elapsedSeconds = (System.currentTimeMillis() - startMillis) / 1000.0;
                            timeText = timeFormat.format(elapsedSeconds);
                            logBuffer.add(timeText + separator);
                            logBuffer.add(dbText + "\n");
                            logRowCount++;
                        }
                    }

                    if (recordState ==1 && playState == 0) {
                        if (threshold >= 0 && useLocalTime ==true){
                            Calendar cal = Calendar.getInstance();
                            Date currentLocalTime = cal.getTime();
                            // SSS zero-pads milliseconds, so 7 ms prints as 007, as in the
                            // pattern at 709.
                            SimpleDateFormat date = new SimpleDateFormat("HH:mm:ss:SSS");
                            String localTime = date.format(currentLocalTime);
                            logBuffer.add(localTime + separator);
                            logBuffer.add(dbText + "\n");
                            logRowCount++;
                        }

                    }
                    // write the buffer out every 50 rows
                    if (logRowCount ==  50) {
                        // Same batching as the averaged branch; rows still buffered when recording
                        // stops are written by the fab handler or by onDestroy.
                        String s = "";
                        Iterator i = logBuffer.iterator();
                        while (i.hasNext())
                            s += (String) i.next();
                        try {
                            logWriter.append(s);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        logRowCount = 0;
                        logBuffer.clear();
                    }

                }

            } // if not playing
            dataSeries.l();
            double right =  dataset.d(0).l(); // 0 is the first series of the set
            // left lies 21 before right, and the renderer receives the pair only while left is
            // below 3, that is while right is below 24.
            double left = right - (8 + 13);
            if (left < 3) {
                chartRenderer.q1(left);
                chartRenderer.o1(right);
            }
            if (chartView != null) {
                // The chart view call is skipped while paused.
                if (playState != 1) {
                    chartView.c();
                }
            }
        } // public void onProgressUpdate
    } // protected class Update

} //public class
