/*
 * Shows live accelerometer readings as g-force on four scrolling charts (x, y, z and magnitude)
 * and records them to a CSV file that can be renamed and shared. Sensor events reach
 * onSensorChanged, which converts m/s² to g, removes the saved offsets and stores the latest x, y,
 * z and magnitude in fields. updateDisplay reads those fields to refresh the labels and, while
 * recording and not paused, to buffer CSV rows. An Update task ticks every 100 ms, advancing a
 * shared time index and appending the same fields to the chart series on the UI thread. onResume
 * must follow onCreateView, because it builds the chart views from the renderers and datasets
 * prepared there and registers the listener according to the preferences read by loadPreferences.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;

import sensor.processing.filter.lowpass.LowPassFilter;

/**
 * The fragment is both the view controller and the SensorEventListener, so every
 * registerListener(this, …) call routes samples to onSensorChanged below, and
 * unregisterListener(this) stops them whichever sensor was registered.
 */
public class AccelerometerFragmentMultiGXYZ extends Fragment implements
		SensorEventListener{

	// XY plot variables
	private GraphicalView xChartView;
	private org.achartengine.model.XYSeries xSeries;
	/**
	 * Each of the four charts has its own multi-series renderer and dataset pair, filled by
	 * onCreateView for x and by configureYChart, configureZChart and configureTotalChart for the
	 * others, then passed to a chart view in onResume.
	 */
	private XYMultipleSeriesRenderer yRenderer= new XYMultipleSeriesRenderer();
	private XYMultipleSeriesRenderer zRenderer=new XYMultipleSeriesRenderer();
	private XYMultipleSeriesRenderer totalRenderer=new XYMultipleSeriesRenderer();
	private XYMultipleSeriesDataset yDataset=new XYMultipleSeriesDataset();
	private XYMultipleSeriesDataset zDataset=new XYMultipleSeriesDataset();
	private XYMultipleSeriesDataset totalDataset=new XYMultipleSeriesDataset();
	public XYSeriesRenderer yChartRenderer=new XYSeriesRenderer();
	public XYSeriesRenderer zChartRenderer=new XYSeriesRenderer();
	public XYSeriesRenderer totalChartRenderer=new XYSeriesRenderer();
	XYSeriesRenderer xSeriesRenderer = new XYSeriesRenderer();
	/**
	 * These two fields and totalSeriesRendererWhite alias yChartRenderer, zChartRenderer and
	 * totalChartRenderer rather than new objects, so calls through either name reach the same
	 * renderer; the z colour passed through zSeriesRenderer in onCreateView is followed by a
	 * different colour that configureZChart passes to the same object.
	 */
	XYSeriesRenderer ySeriesRenderer = yChartRenderer;
	XYSeriesRenderer zSeriesRenderer = zChartRenderer;
	private org.achartengine.model.XYSeries ySeries;
	private org.achartengine.model.XYSeries zSeries;
	private org.achartengine.model.XYSeries totalSeries;
	private GraphicalView yChartView;
	private GraphicalView zChartView;
	private GraphicalView totalChartView;
	/**
	 * Field separator for CSV rows; loadPreferences switches it to ";" when the locale's decimal
	 * separator is a comma, so a value such as 0,1234 is not split across two columns.
	 */
	String separator=",";

	// sensor variables
	InputMethodManager inputMethodManager;
	Sensor accelerometer;
	/**
	 * Timer thread that calls updateDisplay at a fixed interval in normal and game modes; onResume
	 * interrupts any previous one before starting another, and onStop interrupts it.
	 */
	Thread sensorThread;
	char decimalSeparator;
	/**
	 * Open only while recordState is 1: created when recording starts, appended every 100 rows by
	 * updateDisplay, and closed when recording stops or the fragment is destroyed.
	 */
	private BufferedWriter logWriter;
	private SensorManager sensorManager;
	/**
	 * Scratch buffers for the filter path of onSensorChanged: raw event values are copied into
	 * rawValues and the filter's output replaces filteredValues.
	 */
	private float[] rawValues = new float[3];
	private float[] filteredValues = new float[3];
	private LowPassFilter kalmanFilter;
	boolean filterActive = false;
	/**
	 * Wall-clock time in milliseconds at which recording began; updateDisplay subtracts it from
	 * the current time to get the elapsed seconds written in the first CSV column.
	 */
	double recordStartMillis;
	String elapsedTimeText;
	double lastSum=0.0;
	/**
	 * Length of the (x, y, z) g-force vector from the latest sample, shown in the label, charted
	 * on the total chart and written as the last CSV column.
	 */
	double magnitude=0.0;
	DecimalFormat magnitudeFormat = new DecimalFormat("0.000");
	private String magnitudeText;
	double pendingMagnitude;
	double elapsedSeconds;
	/**
	 * Sampling modes read from preferences; onResume registers the listener differently for each,
	 * and only fastestMode makes onSensorChanged refresh the display directly.
	 */
	private boolean fastestMode, gameMode, normalMode;
	/**
	 * Per-axis offsets in g, read in onResume and subtracted from every sample in onSensorChanged.
	 */
	float offsetX, offsetY, offsetZ;
	boolean useLocalTime, useKalman;
	/**
	 * Samples per second chosen for game mode; onResume turns it into a delay of 1000 / rate
	 * milliseconds.
	 */
	float customSampleRate;
	/**
	 * When set in preferences, onResume hands the screen over to the FFT fragment.
	 */
	boolean fftEnabled = false;
	// page layout references
	TextView xValueView, yValueView, zValueView, maxRangeView, gValueView;
	DecimalFormat fourDecimalFormat = new DecimalFormat("0.0000");
	DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
	// CSV output file variables
	File externalStorageDir = Environment.getExternalStorageDirectory();
	/**
	 * Number of complete rows buffered in logLines since the last write; reaching 100 triggers a
	 * batch append to logWriter.
	 */
	private int recordCount = 0;
	private String fileName = "";
	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
	public String xValueText, yValueText, zValueText;

	/**
	 * Chart feed task; it is cancelled and replaced in onResume and on every resume from pause,
	 * and its loop ends on its own once playState becomes 1.
	 */
	protected Update updateTask;



	private XYMultipleSeriesDataset xDataset = new XYMultipleSeriesDataset();

	private  XYMultipleSeriesRenderer xRenderer = new XYMultipleSeriesRenderer();

	/**
	 * Pause bookkeeping: playStartTime marks the moment pause was pressed and, on resume, the gap
	 * up to that moment is added to totalPauseDuration before both marks reset to zero.
	 */
	long playStartTime=0;
	long pauseStartTime=0;
	long totalPauseDuration=0;

	DecimalFormat valueFormat = new DecimalFormat("0.000");

	/**
	 * Latest offset-corrected readings in g, written by onSensorChanged and read by updateDisplay
	 * and by the chart task's progress step.
	 */
	private float xGValue=0, yGValue=0,zGValue=0;
	/**
	 * Chart time axis in seconds; the Update loop adds 0.1 per 100 ms tick and it is never reset,
	 * so after a pause the charts continue from where they stopped.
	 */
	private double timeIndex;

	// csv lines
	ArrayList<String> logLines = new ArrayList<>();
	//normal playstate is 0, pause playstate is 1
	public int playState =0;

	//not recording recordState is 0, recording recordState is 1, stop requested recordState is 2
	int recordState =0;

	public XYSeriesRenderer totalSeriesRendererWhite = totalChartRenderer;

	/**
	 * Builds the screen: wires the bottom navigation, the record, play and restart buttons, shows
	 * the sensor's maximum range, and prepares renderers and series for all four charts; the chart
	 * views themselves are created later in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_multi_accelerometer_g_x__y_z, container, false);

		Activity parentActivity = getActivity();

		BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
		navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				Fragment fragment = null;
				// The multichart item is the current screen, so it leaves fragment null and no
				// transaction happens; returning false means the tapped item is not shown as
				// selected.
				switch (item.getItemId()) {
					case R.id.graph:
						fragment = new AccelerometerFragment();
						break;
					case R.id.multichart:
						break;
					case R.id.vector:
						fragment = new VectorAccelerometerFragment();
						break;
				}
				if (fragment != null) {
					androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.content_frame, fragment);
					ft.commit();
				}
				return false;
			}
		});

		long startTime=System.currentTimeMillis();

		DecimalFormatSymbols otherSymbols= new DecimalFormatSymbols();
		// The default locale's decimal separator decides the CSV field separator in
		// loadPreferences.
		decimalSeparator=otherSymbols.getDecimalSeparator();

		xValueView = (TextView) rootView.findViewById(R.id.x_values);
		yValueView = (TextView) rootView.findViewById(R.id.y_values);
		zValueView = (TextView) rootView.findViewById(R.id.z_values);
		maxRangeView = (TextView) rootView.findViewById(R.id.max_range_textView);
		gValueView = (TextView) rootView.findViewById(R.id.valueg);
		gValueView.setTextColor(Color.WHITE);


		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		PackageManager manager = getActivity().getPackageManager();
		// The check is for the accelerometer feature; without it only an informational dialog is
		// shown and setup continues.
		boolean hasLightSensor = manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		if (!hasLightSensor) {
			androidx.appcompat.app.AlertDialog.Builder aBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
			aBuilder.setTitle(getString(R.string.device_no_light_sensor));
			aBuilder.setMessage(getString(R.string.device_no_light_sensor));
			aBuilder.setPositiveButton("OK", null);
			aBuilder.show();
		}

		boolean screen_on = sharedPreferences.getBoolean("axisAG", true);
		boolean screen_on1 = sharedPreferences.getBoolean("axisAX", true);
		boolean screen_on2 = sharedPreferences.getBoolean("axisAY", true);
		boolean screen_on3 = sharedPreferences.getBoolean("axisAZ", true);
		final SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The flag is cleared before the intro starts and the activity finishes, so the intro
		// appears only on the first launch.
		boolean isFirstRun = sharedPreferences1.getBoolean("FIRSTRUN", true);
		if (isFirstRun) {
			SharedPreferences.Editor editor = sharedPreferences1.edit();
			editor.putBoolean("FIRSTRUN", false);
			editor.apply();
			Intent i = new Intent(getActivity(), Intro.class);
			startActivity(i);
			getActivity().finish();
		}

		decimalSeparator=otherSymbols.getDecimalSeparator();
		// sensorManager and accelerometer are set here and used by onResume, onPause, onDestroy
		// and restartActivity, so they must exist before the first resume.
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		float mMax = 0;
		try {
			// getMaximumRange is in m/s², so dividing by 9.8 gives g: a range of 39.2 shows as
			// 4.00. With no accelerometer the null sensor throws, the exception is caught and 0.00
			// is shown.
			mMax = (float) (accelerometer.getMaximumRange() / 9.8);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String max = twoDecimalFormat.format(mMax);
		maxRangeView.setTextColor(Color.WHITE);
		maxRangeView.setText(getString(R.string.maximum_range)+max);

		xRenderer.W(true);

		ImageButton playButton = (ImageButton) rootView.findViewById(R.id.imageButton);
		ImageButton restartButton = (ImageButton) rootView.findViewById(R.id.restart_button);

		long timeStart = System.currentTimeMillis();

		final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
		final Context context = getActivity().getApplicationContext();
		final SharedPreferences appPreferences= PreferenceManager.getDefaultSharedPreferences(context);

		fab.post(new Runnable() {
			@Override
			public void run() {
				fab.requestLayout();
			}
		});

		// Each tap advances recordState only when write permission is held: the first tap (0 to 1)
		// opens the log file and writes the header, the second (1 to 2) writes what is buffered,
		// closes the file and asks for a name. Without permission the state does not change and
		// neither branch runs.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// On API 23 and above the permission is asked for at run time; the dialog returns
				// at once, so the check below sees the old state and recording begins on a later
				// tap once access is granted.
				if (Build.VERSION.SDK_INT >= 23) {
					requestStoragePermission();
				}

				if (  (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
						== android.content.pm.PackageManager.PERMISSION_GRANTED ) ) {

					// The output folder under external storage is created on first use.
					final File physicsToolBox = new File(Environment.getExternalStorageDirectory() + "/PhysicsToolboxSuitePro/");

					if (!physicsToolBox.exists()) {
						physicsToolBox.mkdir();
					}

					recordState=recordState+1;
				}


				loadPreferences();

				final File accelerometerLogger = new File(externalStorageDir + "/PhysicsToolboxSuitePro/"+"accelerometer_log.csv");

				// fileName defaults to the start time with whitespace removed (pattern
				// yyyy-MM-ddHH.mm.ss) and is offered later as the save name.
				if (recordState == 1) {
					//Saves file name in format yyyy-MM-ddHH.mm.ss
					Calendar c = Calendar.getInstance();
					SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
					String formattedDate = dformat.format(c.getTime());
					fileName = formattedDate;
					fileName = fileName.replaceAll("\\s+", "");

					Snackbar.make(getView(), getString(R.string.data_recording_started), Snackbar.LENGTH_SHORT).show();

					recordStartMillis = System.currentTimeMillis();


					try {
						// Data always goes to accelerometer_log.csv first, opened without append
						// so any previous log of that name is overwritten; it is renamed only when
						// the user confirms a name.
						logWriter = new BufferedWriter(new FileWriter(externalStorageDir + "/PhysicsToolboxSuitePro/" + "accelerometer_log.csv"));
						logWriter.write("time" + separator + "gFx" + separator + "gFy" + separator + "gFz" + separator + "TgF" + "\n");
					} catch (IOException e) {
						Log.e("One", "Could not write file " + e.getMessage());
						// A failed open resets the state to 0, so the next tap tries again to
						// start a recording and the icon stays unchanged.
						recordState = 0;
						return;
					}
					// The stop icon shows that the next tap ends the recording.
					fab.setImageResource(R.drawable.ic_action_av_stop);
				}

				if (recordState == 2) {
					Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
					// Rows still in logLines (fewer than 100, as updateDisplay writes full
					// batches) are appended before the file is closed.
					StringBuilder builder = new StringBuilder();
					try {

						for (String logEntry : logLines) {
							builder.append(logEntry);
						}
						logWriter.append(builder.toString());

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


					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

					alert.setTitle(getString(R.string.file_name));
					// Set up the input
					final EditText input = new EditText(getActivity().getApplicationContext());
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					// The field starts empty, so the prefilled text is just the timestamp name.
					String adtFileName= input.getText().toString()+fileName;
					input.setText("");
					input.append(adtFileName);
					alert.setView(input);

					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							// The confirmed name is stored in preferences under fileName and
							// becomes the CSV file name.
							fileName = input.getText().toString();

							//store last file name used
							SharedPreferences.Editor editor= appPreferences.edit();
							editor.putString("fileName",fileName);
							editor.apply();

							File accelerometerLogger1 = new File(externalStorageDir + "/PhysicsToolboxSuitePro/" + fileName + ".csv");

							// If the rename fails, the original file is shared and the name shown
							// falls back to accelerometer_log.
							if (!accelerometerLogger.renameTo(accelerometerLogger1)) {
								accelerometerLogger1 = accelerometerLogger;
								fileName = "accelerometer_log";
							}

							// The file is exposed through a FileProvider content URI with a read
							// grant so the chosen app can open it.
							Uri uri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", accelerometerLogger1);

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, fileName + ".csv");
							intent.putExtra(Intent.EXTRA_TEXT, logLines.toString());
							intent.putExtra(Intent.EXTRA_STREAM, uri);

							startActivity(Intent.createChooser(intent,getString(R.string.share_file_using)));

							View.OnClickListener myOnClickListener = new View.OnClickListener() {
								@Override
								public void onClick(View view) {
								}

							};
							Snackbar snackBar = Snackbar.make(getView(), getString(R.string.file_saved)+" /PhysicsToolboxSuitePro/"+fileName+".csv", Snackbar.LENGTH_INDEFINITE).
									setAction(getString(R.string.dismiss), myOnClickListener);
							snackBar.show();

							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(),0);
						}
					});

					alert.show();
					// The keyboard is forced open so the name can be edited at once; the OK
					// handler hides it again.
					input.requestFocus();
					inputMethodManager =(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

					// These steps run right after the dialog is shown, before the user answers;
					// the OK handler later relies only on fileName, the input field and the
					// original file.
					fab.setImageResource(R.drawable.ic_action_add);
					recordState = 0;
					logLines.clear();
					// Stopping a recording while paused resumes the live view and starts a fresh
					// Update task, since the previous one has left its loop.
					if (playState == 1) {
						playState = 0;
						playButton.setImageResource(R.drawable.pause);
						if( (updateTask != null) && (updateTask.getStatus() != AsyncTask.Status.FINISHED)) updateTask.cancel(true);
						updateTask = new Update();
						updateTask.execute(getActivity().getApplicationContext());
					}
					playState=0;
				}
			}

		});

		// playState goes 0 to 1 on the first tap (paused) and 1 to 2 on the next, where it is
		// reset to 0; the Update loop exits on its own when it sees 1, so resuming must start a
		// new task.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playState = playState+1;
				if (playState == 1) {
					playButton.setImageResource(R.drawable.play);
					playStartTime = System.currentTimeMillis();
					if (recordState == 1){
						Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
					}

				}

				if (playState == 2) {
					playButton.setImageResource(R.drawable.pause);
					playState = 0;
					pauseStartTime = System.currentTimeMillis();
					// Example: paused at 10000 ms and resumed at 13500 ms adds 3500 ms to
					// totalPauseDuration.
					totalPauseDuration = totalPauseDuration + (pauseStartTime - playStartTime);
					playStartTime = pauseStartTime = 0l;

					if (recordState == 1){
						Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
					}

					if( (updateTask != null) && (updateTask.getStatus() != AsyncTask.Status.FINISHED)) updateTask.cancel(true);
					updateTask = new Update();
					updateTask.execute(getActivity().getApplicationContext());
				}
			}
		});

		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restartActivity();
			}
		});

		final String SERIES_NAME = getString(R.string.title_activity_accelerometer)+(xDataset.e()+1);
		final org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(SERIES_NAME);
		xSeriesRenderer.f(Color.rgb(211, 47, 47));
		ySeriesRenderer.f(Color.rgb(76, 175, 80));
		zSeriesRenderer.f(Color.rgb(79, 195, 247));
		totalSeriesRendererWhite.f(Color.WHITE);
		xSeries = new org.achartengine.model.XYSeries("x");
		ySeries = new org.achartengine.model.XYSeries("y");
		zSeries = new org.achartengine.model.XYSeries("z");

		// The values passed to the x renderer scale with screen density: 14 at 120 and 160 dpi, 21
		// at 240, 28 at 320, 36 at 480 and 55 at 640; other densities get 28 unless they lie
		// strictly between 480 and 640, which get the 640 values.
		switch (getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW: //120
				xRenderer.a0(new int[]{20, 30, 15, 0});
				xRenderer.j1(14);
				xRenderer.U(14);
				xRenderer.Y(14);
				xRenderer.Z(14);
				new org.achartengine.model.XYSeries(getString(R.string.gf));
				break;
			case DisplayMetrics.DENSITY_MEDIUM: //160
				xRenderer.a0(new int[]{20, 30, 15, 0});
				xRenderer.j1(14);
				xRenderer.U(14);
				xRenderer.Y(14);
				xRenderer.Z(14);
				new org.achartengine.model.XYSeries(getString(R.string.gf));
				break;
			case DisplayMetrics.DENSITY_HIGH: //240
				xRenderer.a0(new int[]{20, 35, 25, 0});
				xRenderer.j1(21);
				xRenderer.U(21);
				xRenderer.Y(21);
				xRenderer.Z(21);
				new org.achartengine.model.XYSeries(getString(R.string.gf));
				break;
			case DisplayMetrics.DENSITY_XHIGH: //320
				xRenderer.a0(new int[]{20, 30, 25, 0});
				xRenderer.j1(28);
				xRenderer.U(28);
				xRenderer.Y(28);
				xRenderer.Z(28);
				new org.achartengine.model.XYSeries(getString(R.string.gf));
				break;
			case DisplayMetrics.DENSITY_XXHIGH: //480
				xRenderer.a0(new int[]{20, 45, 50, 0});
				xRenderer.j1(36);
				xRenderer.U(36);
				xRenderer.Y(36);
				xRenderer.Z(36);
				new org.achartengine.model.XYSeries(getString(R.string.g_force));
				break;
			case 640:
				xRenderer.a0(new int[]{20, 65, 105, 0});
				xRenderer.j1(55);
				xRenderer.U(55);
				xRenderer.Y(55);
				xRenderer.Z(55);
				new org.achartengine.model.XYSeries(getString(R.string.g_force));
				break;
			default:
				xRenderer.a0(new int[]{20, 35, 25, 0});
				xRenderer.j1(28);
				xRenderer.U(28);
				xRenderer.Y(28);
				xRenderer.Z(28);
				new org.achartengine.model.XYSeries(getString(R.string.g_force));
				if(getResources().getDisplayMetrics().densityDpi>480 && getResources().getDisplayMetrics().densityDpi<640) {
					xRenderer.a0(new int[]{20, 65, 105, 0});
					xRenderer.j1(55);
					xRenderer.U(55);
					xRenderer.Y(55);
					xRenderer.Z(55);
				}
				break;
		}
		xRenderer.a(xSeriesRenderer);
		xRenderer.X(true);
		xRenderer.T(getString(R.string.g_force_vs_time));
		xRenderer.Q(true);
		xRenderer.S(Color.rgb(33, 33, 33));
		xRenderer.c0(true);
		xRenderer.k1(Color.rgb(33, 33, 33));
		xRenderer.R(Color.WHITE);
		xRenderer.l1(true,true);
		xRenderer.C1(true,true);
		xRenderer.y1(Paint.Align.LEFT);

		// add the x series to the dataset
		xDataset.b(xSeries);

		// Each configure method sets up one chart's renderer and creates the series the Update
		// task feeds; totalSeries is assigned only in configureTotalChart, so these calls must
		// precede the first progress update.
		configureYChart();

		configureZChart();

		configureTotalChart();

		return rootView;
	}

	/**
	 * Stops the chart task; while a recording is running the listener is left registered so
	 * onSensorChanged keeps receiving samples, otherwise it is removed.
	 */
	@Override
	public void onPause() {

		updateTask.cancel(true);
		if (recordState != 1) {
			sensorManager.unregisterListener(this);
		}
		super.onPause();
	}

	/**
	 * Re-reads preferences, restarts the chart task, applies display settings, creates the chart
	 * views on the first resume and registers the listener for the chosen mode; the listener is
	 * removed first so an earlier registration does not stay in place.
	 */
	@Override
	public void onResume() {
		super.onResume();
		sensorManager.unregisterListener(this);

		loadPreferences();

		if( (updateTask != null) && (updateTask.getStatus() != AsyncTask.Status.FINISHED)) updateTask.cancel(true);
		updateTask = new Update();
		updateTask.execute(getActivity().getApplicationContext());

		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		boolean axisAG = sh.getBoolean("axisAG", true);
		boolean axisAX = sh.getBoolean("axisAX", true);
		boolean axisAY = sh.getBoolean("axisAY", true);
		boolean axisAZ = sh.getBoolean("axisAZ", true);
		boolean line_small = sh.getBoolean("linesmall", false);
		boolean line_medium = sh.getBoolean("linemedium", false);
		boolean line_large = sh.getBoolean("linelarge", false);
		boolean screen_on = sh.getBoolean("screen_on", false);
		// The FFT fragment replaces this one, but the rest of this method still runs.
		if (fftEnabled) {
			FftAccelerometerFragment fragment = new FftAccelerometerFragment();
			androidx.fragment.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, fragment);
			fragmentTransaction.commit();
		}
		// Saved offsets override the current values only when present; otherwise the previous
		// field value is kept.
		offsetX = sh.getFloat("offsetx", offsetX);
		offsetY = sh.getFloat("offsety", offsetY);
		offsetZ = sh.getFloat("offsetz", offsetZ);
		if (screen_on == false) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Each series renderer gets 4 first, then each enabled size preference makes a further
		// call: small 3, medium 4, large 7, with large checked last.
		xSeriesRenderer.u(4);
		ySeriesRenderer.u(4);
		zSeriesRenderer.u(4);
		totalSeriesRendererWhite.u(4);
		if (line_small == true) {
			xSeriesRenderer.u(3);
			ySeriesRenderer.u(3);
			zSeriesRenderer.u(3);
			totalSeriesRendererWhite.u(3);
		}
		if (line_medium == true) {
			xSeriesRenderer.u(4);
			ySeriesRenderer.u(4);
			zSeriesRenderer.u(4);
			totalSeriesRendererWhite.u(4);
		}
		if (line_large == true) {
			xSeriesRenderer.u(7);
			ySeriesRenderer.u(7);
			zSeriesRenderer.u(7);
			totalSeriesRendererWhite.u(7);
		}

		// Chart views are built only on the first resume; later resumes reuse them, so each layout
		// gets exactly one chart.
		if (xChartView == null) {
			LinearLayout layout = (LinearLayout) getView().findViewById(R.id.xchart);
			xChartView = org.achartengine.ChartFactory.b(getActivity(), xDataset, xRenderer);
			xRenderer.V(true);
			// A long press is consumed only when it lands on a data point; otherwise it falls
			// through to the view's default handling.
			xChartView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return xChartView.getCurrentSeriesAndPoint() != null;
				}
			});
			xChartView.b(new org.achartengine.tools.ZoomListener() {
				@Override
				public void zoomApplied(ZoomEvent event) {
					event.a();
				}

				@Override
				public void zoomReset() {

				}
			}, true, true);
			xChartView.a(new org.achartengine.tools.PanListener() {
				@Override
				public void panApplied() {

				}
			});
			// The x chart fills its layout while the y, z and total charts use WRAP_CONTENT.
			layout.addView(xChartView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		if (yChartView == null) {
			LinearLayout layout = (LinearLayout) getView().findViewById(R.id.ychart);
			yChartView = org.achartengine.ChartFactory.b(getActivity(), yDataset, yRenderer);
			yRenderer.V(true);
			yChartView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return yChartView.getCurrentSeriesAndPoint() != null;
				}
			});

			yChartView.b(new org.achartengine.tools.ZoomListener() {
				@Override
				public void zoomApplied(ZoomEvent event) {
					event.a();
				}

				@Override
				public void zoomReset() {

				}
			}, true, true);

			yChartView.a(new org.achartengine.tools.PanListener() {
				@Override
				public void panApplied() {

				}
			});
			layout.addView(yChartView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		if (zChartView == null) {
			LinearLayout layout = (LinearLayout) getView().findViewById(R.id.zchart);
			zChartView = org.achartengine.ChartFactory.b(getActivity(), zDataset, zRenderer);
			zRenderer.V(true);
			zChartView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return zChartView.getCurrentSeriesAndPoint()!=null;
				}
			});

			zChartView.b(new org.achartengine.tools.ZoomListener() {
				@Override
				public void zoomApplied(ZoomEvent event) {
					event.a();
				}

				@Override
				public void zoomReset() {

				}
			}, true, true);
			zChartView.a(new org.achartengine.tools.PanListener() {
				@Override
				public void panApplied() {

				}
			});

			layout.addView(zChartView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		if (totalChartView == null) {
			LinearLayout layout = (LinearLayout) getView().findViewById(R.id.totalchart);
			totalChartView = org.achartengine.ChartFactory.b(getActivity(), totalDataset, totalRenderer);
			totalRenderer.V(true);
			totalChartView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return totalChartView.getCurrentSeriesAndPoint()!=null;
				}
			});

			totalChartView.b(new org.achartengine.tools.ZoomListener() {
				@Override
				public void zoomApplied(ZoomEvent event) {
					event.a();
				}

				@Override
				public void zoomReset() {

				}
			}, true, true);
			totalChartView.a(new org.achartengine.tools.PanListener() {
				@Override
				public void panApplied() {

				}
			});

			layout.addView(totalChartView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		// Without the filter preference the accelerometer is registered; with it, the branch below
		// registers the gravity sensor with the same mode logic.
		if (useKalman != true) {
			if (fastestMode || normalMode || gameMode) {
				if (fastestMode) {
					// Registered at the fastest rate; onSensorChanged itself calls updateDisplay
					// on each event.
					sensorManager.registerListener(this,
							accelerometer,
							SensorManager.SENSOR_DELAY_FASTEST);
				}
				if (normalMode) {
					// sampling period in microseconds
					sensorManager.registerListener(this,
							accelerometer,
							1000);
					// Normal mode refreshes the display once per second from a background thread,
					// which checks getActivity each tick and exits once the fragment is detached.
					if (sensorThread != null) {
						sensorThread.interrupt();
					}
					sensorThread = new Thread() {
						@Override
						public void run() {
							try {
								while (!Thread.currentThread().isInterrupted()) {
									Thread.sleep(1000);
									if (getActivity() == null) {
										return;
									}
									// updateDisplay touches views, so it is posted to the UI
									// thread.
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
					sensorThread.start();
				}
			}
			if (gameMode) {

				// The rate becomes a whole-number delay used both as the thread's sleep in
				// milliseconds and as the sampling period passed to registerListener; rate 1.0
				// gives 1000, rate 4 gives 250, and rates above 1000 truncate to 0.
				final int sampleDelay = (int) (1000.0f / customSampleRate); //1000 for one second

				sensorManager.registerListener(this,
						accelerometer,
						sampleDelay);
				if (sensorThread != null) {
					sensorThread.interrupt();
				}
				sensorThread = new Thread() {
					@Override
					public void run() {
						try {
							while (!Thread.currentThread().isInterrupted()) {
								Thread.sleep(sampleDelay);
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
				sensorThread.start();
				// Game mode returns here, so it skips the final registration below.
				return;
			}
			// Reached in fastest and normal modes and when no mode is set; a period of 0 equals
			// SENSOR_DELAY_FASTEST.
			sensorManager.registerListener(this,
					accelerometer,
					0);
		} else {
			// Mirrors the branch above with the gravity sensor in place of the accelerometer.
			if (fastestMode || normalMode || gameMode) {
				if (fastestMode) {
					sensorManager.registerListener(this,
							sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
							SensorManager.SENSOR_DELAY_FASTEST);
				}

				if (normalMode) {
					// sampling period in microseconds
					sensorManager.registerListener(this,
							sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
							1000);
					if (sensorThread != null) {
						sensorThread.interrupt();
					}
					sensorThread = new Thread() {
						@Override
						public void run() {
							try {
								while (!Thread.currentThread().isInterrupted()) {
									Thread.sleep(1000);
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
					sensorThread.start();
				}
			}

			if (gameMode) {
				final int sampleDelay = (int) (1000.0f / customSampleRate); //1000 for one second
				sensorManager.registerListener(this,
						sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
						sampleDelay);

				if (sensorThread != null) {
					sensorThread.interrupt();
				}
				sensorThread = new Thread() {
					@Override
					public void run() {
						try {
							while (!Thread.currentThread().isInterrupted()) {
								Thread.sleep(sampleDelay);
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
				sensorThread.start();
				return;
			}
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
					0);
		}
	}

	/**
	 * Reads the settings that onResume and the record button use; the separator is set only for
	 * '.' or ',' decimal separators and otherwise keeps its last value, ',' initially.
	 */
	private void loadPreferences(){

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (decimalSeparator==',') {separator=";";}
		if (decimalSeparator=='.') {separator=",";}
		useLocalTime=sharedPreferences.getBoolean("checkboxPrefLocal", false);
		fastestMode = sharedPreferences.getBoolean("fastest", true);
		gameMode = sharedPreferences.getBoolean("game", false);
		boolean uiMode = sharedPreferences.getBoolean("ui", false);
		normalMode=sharedPreferences.getBoolean("normal", false);
		useKalman = sharedPreferences.getBoolean("kalman", false);
		// Defaults: fastest mode on, the other modes off, and 1 sample per second for game mode.
		customSampleRate = sharedPreferences.getFloat("customSample", 1.0f);
		fftEnabled = sharedPreferences.getBoolean("fftgforce", false);

	}

	/**
	 * Shows an explanation dialog when write access is missing and asks for the permission only
	 * after the user presses OK.
	 */
	public void requestStoragePermission() {

		int permissionCheck = getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck!= android.content.pm.PackageManager.PERMISSION_GRANTED) {

			androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
			alertBuilder.setTitle(getString(R.string.permission_required));
			alertBuilder.setMessage(R.string.write_file_permission);
			alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(getActivity(),
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							1);
				}
			});
			alertBuilder.show();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Converts each sample to g, removes the offsets, optionally filters, and stores the result
	 * and its magnitude in fields for updateDisplay and the chart task.
	 */
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {

		long startTime = System.currentTimeMillis();

		// Dividing m/s² by 9.8 gives g: 9.8 on an axis becomes 1.0.
		xGValue = (float) (sensorEvent.values[0] / 9.8);
		yGValue = (float) (sensorEvent.values[1] / 9.8);
		zGValue = (float) (sensorEvent.values[2] / 9.8);

		// subtract offset
		if (offsetX > 0) {
			xGValue = xGValue - offsetX;
		} else {
			xGValue = xGValue + Math.abs(offsetX);
		}
		// For x above and for y and z here, both branches subtract the offset: an offset of -0.02
		// adds 0.02, the same as subtracting -0.02.
		if (offsetY > 0) {
			yGValue = yGValue - offsetY;
		} else {
			yGValue = yGValue + Math.abs(offsetY);
		}
		if (offsetZ > 0) {
			zGValue = zGValue - offsetZ;
		} else {
			zGValue = zGValue + Math.abs(offsetZ);
		}

		// When the filter is active, the filtered raw values replace the offset-corrected ones, so
		// offsets do not apply on this path; kalmanFilter must be set before filterActive is
		// turned on.
		if (filterActive == true) {
			System.arraycopy(sensorEvent.values, 0, rawValues, 0, sensorEvent.values.length);
			filteredValues = kalmanFilter.filter(rawValues);
			xGValue = (float) (filteredValues[0] / 9.8);
			yGValue = (float) (filteredValues[1] / 9.8);
			zGValue = (float) (filteredValues[2] / 9.8);
		}

		// Example: x 0.0, y 0.6, z 0.8 gives a magnitude of 1.0, formatted as 1.000.
		magnitude = Math.sqrt(xGValue * xGValue + yGValue * yGValue + zGValue * zGValue);
		magnitudeText = magnitudeFormat.format(magnitude);

		// In normal and game modes the timer thread calls updateDisplay instead.
		if (fastestMode == true) {
			updateDisplay();
		}
	}

	/**
	 * Refreshes the labels and, while recording and not paused, buffers one CSV row of five
	 * entries per call, so the row rate follows how often this runs: each event in fastest mode,
	 * each timer tick in the others.
	 */
	public void updateDisplay() {

		gValueView.setText(" = " + magnitudeText);

		xValueText = fourDecimalFormat.format(xGValue);
		yValueText = fourDecimalFormat.format(yGValue);
		zValueText = fourDecimalFormat.format(zGValue);
		// Rows are skipped while paused, and elapsed time keeps counting through the pause: 2500
		// ms after the start gives 2.5000.
		if (recordState == 1 && playState == 0 && pendingMagnitude >= 0.0 && useLocalTime != true) {
			elapsedSeconds = (System.currentTimeMillis() - recordStartMillis) / 1000.0;
			elapsedTimeText = fourDecimalFormat.format(elapsedSeconds);
			logLines.add(elapsedTimeText + separator);
			logLines.add(xValueText + separator);
			logLines.add(yValueText + separator);
			logLines.add(zValueText + separator);
			logLines.add(magnitudeText + "\n");
			recordCount++;
		}

		// With the local-time preference the first column holds the clock time as
		// hours:minutes:seconds:milliseconds instead of elapsed seconds.
		if (recordState == 1 && playState == 0 && pendingMagnitude >= 0.0 && useLocalTime == true) {
			Calendar cal = Calendar.getInstance();
			Date date = cal.getTime();
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss:SSS");
			String localTime = format.format(cal.getTime());
			logLines.add(localTime + separator);
			logLines.add(xValueText + separator);
			logLines.add(yValueText + separator);
			logLines.add(zValueText + separator);
			logLines.add(magnitudeText + "\n");
			recordCount++;
		}

		// write the buffered lines to the file every 100 records
		if (recordCount == 100) {
			// Every 100 rows, that is 500 entries, the buffer is joined and appended to the
			// writer, then cleared; an I/O failure is only printed and those rows are not kept.
			String dataRecord = "";
			Iterator<String> iterator = logLines.iterator();
			while (iterator.hasNext()) {
				String logEntry = iterator.next();
				dataRecord += logEntry;
			}

			try {
				logWriter.append(dataRecord);
			} catch (IOException e) {
				e.printStackTrace();
			}

			recordCount = 0;
			logLines.clear();
		}

		// Labels use three decimals while the CSV uses four.
		String gtext = "x: " + valueFormat.format(xGValue) + " ";
		xValueView.setText(gtext);
		gtext = "y: " + valueFormat.format(yGValue) + " ";
		yValueView.setText(gtext);
		gtext = "z: " + valueFormat.format(zGValue) + " ";
		zValueView.setText(gtext);

	}
	/**
	 * Interrupts the timer thread; onResume starts a new one when the fragment returns.
	 */
	@Override
	public void onStop(){
		super.onStop();
		if (sensorThread != null) {
			sensorThread.interrupt();
		}
	}

	/**
	 * Stops sensor delivery and, if a recording is still running, writes the unsaved rows and
	 * closes the file so the partial log stays on disk.
	 */
	@Override
	public void onDestroy() {
		sensorManager.unregisterListener(this);
		if (recordState == 1) {
			try {
				StringBuilder builder = new StringBuilder();
				for (String logEntry : logLines) {
					builder.append(logEntry);
				}
				logWriter.append(builder.toString());
				logWriter.close();
			} catch (IOException e) {
				Log.e("One", "Could not write file " + e.getMessage());
			}
		}
		super.onDestroy();
	}

	/**
	 * Drives the charts: doInBackground ticks every 100 ms until paused or cancelled, adjusting
	 * each renderer, and publishProgress hands each tick to onProgressUpdate on the UI thread,
	 * which appends the latest readings at timeIndex and redraws.
	 */
	protected class Update extends AsyncTask<Context, Integer,  String>{


		protected void onPreExecute() {
			super.onPreExecute();

		}
		@Override
		protected String doInBackground(Context... ctx) {
			int count = 0;

			// The loop runs until the play button sets playState to 1 or the task is cancelled;
			// either way the task then finishes and must be recreated to resume.
			while (playState!=1) {

				try {
					Thread.sleep(100);
					//get the range of x values
					double xmin;
					double xmax;
					double ymin;
					double ymax;
					double zmin;
					double zmax;
					double totalmin;
					double totalmax;

					xmin = xRenderer.s0();
					xmax = xRenderer.u0();
					ymin = yRenderer.s0();
					ymax = yRenderer.u0();
					zmin = zRenderer.s0();
					zmax = zRenderer.u0();
					totalmin = zRenderer.s0();
					totalmax = zRenderer.u0();

					// increment increases time
					timeIndex = timeIndex+0.1;

					// cancel(true) interrupts the sleep, the catch below absorbs that, and the
					// following tick reaches this check and leaves the loop.
					if (this.isCancelled()) break;

					// The block runs when either bound read above differs from both
					// Double.MAX_VALUE and -Double.MAX_VALUE.
					if ((xmin != Double.MAX_VALUE && xmin != -Double.MAX_VALUE) || (xmax != Double.MAX_VALUE && xmax != -Double.MAX_VALUE)) {

						xRenderer.G0();
						double xlowerMostVisible = xDataset.d(0).l();

						// lowest time to keep visible
						double lowerMostTimeVisible = xlowerMostVisible - (Math.abs(xmin - xmax));

						if(playState!=1) {
							xRenderer.l1(false, true);
							xRenderer.o1(xlowerMostVisible);
							xRenderer.q1(lowerMostTimeVisible);
						} else xRenderer.l1(true,true);
					}

					// The y, z and total blocks take the width of their window from the x chart's
					// bounds, not their own.
					if ((ymin != Double.MAX_VALUE && ymin != -Double.MAX_VALUE) || (ymax != Double.MAX_VALUE && ymax != -Double.MAX_VALUE)) {

						yRenderer.G0();
						double ylowerMostVisible = yDataset.d(0).l();

						// lowest time to keep visible
						double lowerMostTimeVisible = ylowerMostVisible - (Math.abs(xmin - xmax));

						if(playState!=1) {
							yRenderer.l1(false, true);
							yRenderer.C1(true,true);
							yRenderer.o1(ylowerMostVisible);
							yRenderer.q1(lowerMostTimeVisible);
						}

						else {
							yRenderer.l1(true,true);
							yRenderer.C1(true,false);
						}

					}

					if ((zmin != Double.MAX_VALUE && zmin != -Double.MAX_VALUE) || (zmax != Double.MAX_VALUE && zmax != -Double.MAX_VALUE)) {

						zRenderer.G0();
						double zlowerMostVisible = zDataset.d(0).l();

						// lowest time to keep visible
						double lowerMostTimeVisible = zlowerMostVisible - (Math.abs(xmin - xmax));

						if(playState!=1) {
							zRenderer.l1(false, true);
							zRenderer.C1(true,true);
							zRenderer.o1(zlowerMostVisible);
							zRenderer.q1(lowerMostTimeVisible);

						}

						else  {
							zRenderer.l1(true, true);
							zRenderer.C1(true,false);
						}

					}

					if ((totalmin != Double.MAX_VALUE && totalmin != -Double.MAX_VALUE) || (totalmax != Double.MAX_VALUE && totalmax != -Double.MAX_VALUE)) {

						totalRenderer.G0();
						double totallowerMostVisible = totalDataset.d(0).l();

						// lowest time to keep visible
						double lowerMostTimeVisible = totallowerMostVisible - (Math.abs(xmin - xmax));

						if(playState!=1) {
							totalRenderer.l1(false, true);
							totalRenderer.C1(true,true);
							totalRenderer.o1(totallowerMostVisible);
							totalRenderer.q1(lowerMostTimeVisible);
						}

						else {
							totalRenderer.l1(true,true);
							totalRenderer.C1(true, false);
						}
					}

					publishProgress(count);

					count++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "COMPLETE!";
		}

		/**
		 * Runs on the UI thread for each published tick; points are added only while playing, so a
		 * tick that arrives after pause adds nothing.
		 */
		protected void onProgressUpdate(Integer...values){
			super.onProgressUpdate(values);

			//time index in 0.1 second intervals
			if(playState !=1) {
				xSeries.a(timeIndex, xGValue);
				ySeries.a(timeIndex,yGValue);
				zSeries.a(timeIndex,zGValue);
				totalSeries.a(timeIndex,magnitude);
			}

			xSeries.l();
			double xEnd = xDataset.d(0).l();
			// Twenty-one time units back from the newest x point. For y and z, the condition xStart <
			// 3 holds only while the newest point is below 24. The total chart uses these values
			// on every tick. The y and z charts are given the x chart's xEnd and xStart, not their own.
			double xStart = xEnd - 21;
			// Example: a newest x point at 12 gives xStart -9, below 3, so -9 and 12 are passed;
			// at 30 the start is 9 and nothing is passed.
			if(xStart<3==true){

				xRenderer.q1(xStart);
				xRenderer.o1(xEnd);
			}

			double yEnd = yDataset.d(0).l();
			double yStart = yEnd - 21;
			if(yStart<3==true){
				yRenderer.q1(xStart);
				yRenderer.o1(xEnd);
			}

			double zEnd = zDataset.d(0).l();
			double zStart = zEnd - 21;
			if(zStart<3==true){
				zRenderer.q1(xStart);
				zRenderer.o1(xEnd);
			}

			double totalEnd = totalDataset.d(0).l();
			double totalStart = totalEnd - 21;

			totalRenderer.q1(xStart);
			totalRenderer.o1(xEnd);


			// Redraws happen only while playing; while paused the charts keep their last frame.
			if (xChartView != null) {
				if(playState!=1){
					xChartView.c();
				}
			}

			if (yChartView != null) {
				if(playState!=1){
					yChartView.c();
				}
			}

			if (zChartView != null) {
				if(playState!=1){
					zChartView.c();
				}
			}

			if (totalChartView != null) {
				if(playState!=1){
					totalChartView.c();
				}
			}

		}
	}
	/**
	 * Sets up the y chart renderer with density-based values, styling and one green series; the
	 * ySeries it creates replaces the one made in onCreateView and is the one the Update task
	 * fills.
	 */
	public void configureYChart(){
		switch (getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW: //120
				yRenderer.a0(new int[]{20, 30, 15, 0});
				yRenderer.j1(14);
				yRenderer.U(14);
				yRenderer.Y(14);
				yRenderer.Z(14);
				break;
			case DisplayMetrics.DENSITY_MEDIUM: //160
				yRenderer.a0(new int[]{20, 30, 15, 0});
				yRenderer.j1(14);
				yRenderer.U(14);
				yRenderer.Y(14);
				yRenderer.Z(14);
				break;
			case DisplayMetrics.DENSITY_HIGH: //240
				yRenderer.a0(new int[]{20, 30, 15, 0});
				yRenderer.j1(21);
				yRenderer.U(21);
				yRenderer.Y(21);
				yRenderer.Z(21);
				break;
			case DisplayMetrics.DENSITY_XHIGH: //320
				yRenderer.a0(new int[]{20, 30, 25, 0});
				yRenderer.j1(28);
				yRenderer.U(28);
				yRenderer.Y(28);
				yRenderer.Z(28);
				break;
			case DisplayMetrics.DENSITY_XXHIGH: //480
				yRenderer.a0(new int[]{20, 40, 40, 0});
				yRenderer.j1(36);
				yRenderer.U(36);
				yRenderer.Y(36);
				yRenderer.Z(36);
				break;
			case 640:
				yRenderer.a0(new int[]{20, 75, 75, 0});
				yRenderer.j1(55);
				yRenderer.U(55);
				yRenderer.Y(55);
				yRenderer.Z(55);
				break;
			default:
				yRenderer.a0(new int[]{20, 75, 75, 0});
				yRenderer.j1(28);
				yRenderer.U(28);
				yRenderer.Y(28);
				yRenderer.Z(28);
				break;

		}

		// Densities strictly between 480 and 640 get the 640 values, overriding those of the
		// default case.
		if(getResources().getDisplayMetrics().densityDpi>480 && getResources().getDisplayMetrics().densityDpi<640) {
			yRenderer.a0(new int[]{20, 75, 75, 0});
			yRenderer.j1(55);
			yRenderer.U(55);
			yRenderer.Y(55);
			yRenderer.Z(55);
		}

		yRenderer.X(true);
		yRenderer.Q(true);
		yRenderer.S(Color.rgb(33, 33, 33));
		yRenderer.A1(getString(R.string.g_force));
		yRenderer.c0(true);
		yRenderer.V(true);
		yRenderer.k1(Color.rgb(33, 33, 33));
		yRenderer.R(Color.WHITE);
		yRenderer.l1(true,true);
		yRenderer.C1(true,true);
		yRenderer.y1(Paint.Align.LEFT);

		final String SERIES_NAME = getString(R.string.barometer)+(yDataset.e()+1);
		final org.achartengine.model.XYSeries series1 = new org.achartengine.model.XYSeries(SERIES_NAME);

		yChartRenderer.f(Color.rgb(76, 175, 80));
		yRenderer.a(yChartRenderer);
		ySeries = new org.achartengine.model.XYSeries("y");
		yChartRenderer.u(2);
		yDataset.b(ySeries);
	}

	/**
	 * Same setup for the magnitude chart, with a white series named total; this is the only place
	 * totalSeries is assigned.
	 */
	public void configureTotalChart(){

		switch (getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW: //120
				totalRenderer.a0(new int[]{20, 30, 15, 0});
				totalRenderer.j1(14);
				totalRenderer.U(14);
				totalRenderer.Y(14);
				totalRenderer.Z(14);
				break;
			case DisplayMetrics.DENSITY_MEDIUM: //160
				totalRenderer.a0(new int[]{20, 30, 15, 0});
				totalRenderer.j1(14);
				totalRenderer.U(14);
				totalRenderer.Y(14);
				totalRenderer.Z(14);
				break;
			case DisplayMetrics.DENSITY_HIGH: //240
				totalRenderer.a0(new int[]{20, 30, 15, 0});
				totalRenderer.j1(21);
				totalRenderer.U(21);
				totalRenderer.Y(21);
				totalRenderer.Z(21);
				break;
			case DisplayMetrics.DENSITY_XHIGH: //320
				totalRenderer.a0(new int[]{20, 30, 25, 0});
				totalRenderer.j1(28);
				totalRenderer.U(28);
				totalRenderer.Y(28);
				totalRenderer.Z(28);
				break;
			case DisplayMetrics.DENSITY_XXHIGH: //480
				totalRenderer.a0(new int[]{20, 40, 40, 0});
				totalRenderer.j1(36);
				totalRenderer.U(36);
				totalRenderer.Y(36);
				totalRenderer.Z(36);
				break;
			case 640:
				totalRenderer.a0(new int[]{20, 75, 75, 0});
				totalRenderer.j1(55);
				totalRenderer.U(55);
				totalRenderer.Y(55);
				totalRenderer.Z(55);
				break;
			default:
				totalRenderer.a0(new int[]{20, 30, 15, 0});
				totalRenderer.j1(28);
				totalRenderer.U(28);
				totalRenderer.Y(28);
				totalRenderer.Z(28);
				break;

		}

		// Between 480 and 640 dpi the total chart gets {20, 55, 75, 0} rather than the {20, 75,
		// 75, 0} of the 640 case.
		if(getResources().getDisplayMetrics().densityDpi>480 && getResources().getDisplayMetrics().densityDpi<640) {
			totalRenderer.a0(new int[]{20, 55, 75, 0});
			totalRenderer.j1(55);
			totalRenderer.U(55);
			totalRenderer.Y(55);
			totalRenderer.Z(55);
		}

		totalRenderer.X(true);
		totalRenderer.Q(true);
		totalRenderer.S(Color.rgb(33, 33, 33));
		totalRenderer.s1(getString(R.string.time));
		totalRenderer.c0(true);
		totalRenderer.V(true);
		totalRenderer.k1(Color.rgb(33, 33, 33));
		totalRenderer.R(Color.WHITE);
		totalRenderer.l1(true,true);
		totalRenderer.C1(true,true);
		totalRenderer.y1(Paint.Align.LEFT);

		final String SERIES_NAME = getString(R.string.barometer)+(totalDataset.e()+1);
		final org.achartengine.model.XYSeries series1 = new org.achartengine.model.XYSeries(SERIES_NAME);
		totalChartRenderer.f(Color.WHITE);
		totalRenderer.a(totalChartRenderer);
		totalSeries = new org.achartengine.model.XYSeries("total");
		totalChartRenderer.u(2);
		totalDataset.b(totalSeries);
	}

	/**
	 * Z chart setup; the blue colour passed here follows the one passed through zSeriesRenderer in
	 * onCreateView to the same object.
	 */
	public void configureZChart(){

		switch (getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW: //120
				zRenderer.a0(new int[]{20, 30, 15, 0});
				zRenderer.j1(14);
				zRenderer.U(14);
				zRenderer.Y(14);
				zRenderer.Z(14);
				break;
			case DisplayMetrics.DENSITY_MEDIUM: //160
				zRenderer.a0(new int[]{20, 30, 15, 0});
				zRenderer.j1(14);
				zRenderer.U(14);
				zRenderer.Y(14);
				zRenderer.Z(14);
				break;
			case DisplayMetrics.DENSITY_HIGH: //240
				zRenderer.a0(new int[]{20, 30, 15, 0});
				zRenderer.j1(21);
				zRenderer.U(21);
				zRenderer.Y(21);
				zRenderer.Z(21);
				break;
			case DisplayMetrics.DENSITY_XHIGH: //320
				zRenderer.a0(new int[]{20, 30, 25, 0});
				zRenderer.j1(28);
				zRenderer.U(28);
				zRenderer.Y(28);
				zRenderer.Z(28);
				break;
			case DisplayMetrics.DENSITY_XXHIGH: //480
				zRenderer.a0(new int[]{20, 40, 40, 0});
				zRenderer.j1(36);
				zRenderer.U(36);
				zRenderer.Y(36);
				zRenderer.Z(36);
				break;
			case 640:
				zRenderer.a0(new int[]{20, 75, 75, 0});
				zRenderer.j1(55);
				zRenderer.U(55);
				zRenderer.Y(55);
				zRenderer.Z(55);
				break;
			default:
				zRenderer.a0(new int[]{20, 30, 15, 0});
				zRenderer.j1(28);
				zRenderer.U(28);
				zRenderer.Y(28);
				zRenderer.Z(28);
				break;

		}

		if(getResources().getDisplayMetrics().densityDpi>480 && getResources().getDisplayMetrics().densityDpi<640) {
			zRenderer.a0(new int[]{20, 55, 75, 0});
			zRenderer.j1(55);
			zRenderer.U(55);
			zRenderer.Y(55);
			zRenderer.Z(55);
		}

		zRenderer.X(true);
		zRenderer.Q(true);
		zRenderer.S(android.graphics.Color.rgb(33, 33, 33));
		zRenderer.c0(true);
		zRenderer.V(true);
		zRenderer.k1(Color.rgb(33, 33, 33));
		zRenderer.R(Color.WHITE);
		zRenderer.l1(true,true);
		zRenderer.C1(true,true);
		zRenderer.y1(Paint.Align.LEFT);

		final String SERIES_NAME = getString(R.string.barometer)+(zDataset.e()+1);
		final org.achartengine.model.XYSeries series1 = new org.achartengine.model.XYSeries(SERIES_NAME);
		zChartRenderer.f(Color.rgb(33, 150, 243));
		zRenderer.a(zChartRenderer);
		zSeries = new org.achartengine.model.XYSeries("z");
		zChartRenderer.u(2);
		zDataset.b(zSeries);
	}
	/**
	 * Relaunches the hosting activity with its own intent and no animation; the chart task is
	 * cancelled and the listener removed before the new instance starts.
	 */
	private void restartActivity() {
		updateTask.cancel(true);
		Intent intent = getActivity().getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().finish();
		sensorManager.unregisterListener(this);
		startActivity(intent);
	}
}
