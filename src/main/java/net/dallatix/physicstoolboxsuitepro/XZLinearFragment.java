/*
 * Shows live linear-acceleration readings and plots the x and z components against time. It can
 * also record all three components and their magnitude to a CSV file that is then renamed and
 * shared. The sensor callback updates the text views and fills a row buffer. That buffer is
 * written to the open log every 100 rows while recording is on and not paused. A background task
 * ticks every 100 ms, advances a plot clock, and on the UI thread appends the latest x and z
 * values to the chart. The floating button steps recording from off to started to stopped, and the
 * pause button gates both recording and plotting. The screen redirects to another axis fragment on
 * create and on resume unless the axis preferences select x and z only or no axis, and to an FFT
 * fragment on resume when the fftlinear preference is set.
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
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Fields here are shared between the sensor callback, the button listeners and the Update task.
 * onProgressUpdate reads accelX, accelZ, pauseState and pausedMillisTotal as they stand at each
 * tick. doInBackground reads pauseState and plotTime without any locking.
 */
public class XZLinearFragment extends Fragment implements SensorEventListener {

	/**
	 * A dialog that asks for permission to write to the external storage.
	 */
	public void requestStoragePermission() {
		// The dialog appears only while the permission is missing. Its OK button then asks the
		// system for it with request code 1.
		if (getContext().checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			androidx.appcompat.app.AlertDialog.Builder dialog;
			dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

			dialog.setTitle(getString(R.string.permission_required));
			dialog.setMessage(R.string.write_file_permission);
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							ActivityCompat.requestPermissions(getActivity(), new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
						}
					});
			dialog.show();
		}
	}
	/**
	 * Captured once in the constructor. Both the log writer and the rename target are built from
	 * this directory plus "/PhysicsToolboxSuitePro/".
	 */
	File storageDir;
	private SensorManager sensorManager;
	/**
	 * Latest offset-corrected readings. onSensorChanged writes them and onProgressUpdate samples
	 * them for the plot.
	 */
	private float accelX, accelY, accelZ;
	/**
	 * Loaded in onResume from the preferences offsetxl, offsetyl and offsetzl. Each read falls
	 * back to the current field value, which is 0 at first.
	 */
	float offsetX, offsetY, offsetZ;
	double magnitude;
	private String totalGText;
	TextView xValuesView, yValuesView, zValuesView;
	TextView totalGView, totalGForceView;
	protected Update updateTask;
	public int pauseState;
	private BufferedWriter logWriter;
	/**
	 * Rows buffered since the last write to logWriter. At 100 rows the buffer is written out and
	 * this returns to 0.
	 */
	private int sampleCount;
	private String fileName;
	/**
	 * Each row is stored as five strings: the time, x, y and z (each followed by the separator),
	 * then the magnitude followed by a newline.
	 */
	ArrayList<String> dataBuffer;
	InputMethodManager inputMethodManager;
	DecimalFormat decimalFormat;

	/**
	 * Taken from the default locale's number symbols in onCreateView. loadPreferences uses it to
	 * pick the CSV field separator.
	 */
	char decimalSeparator;
	String separator;

	double elapsedSeconds;
	/**
	 * Advanced by 0.1 on every Update tick, including ticks while paused. Plotted x positions are
	 * this value minus pausedMillisTotal.
	 */
	double plotTime;
	/**
	 * Set when a pause ends: the paused span plus pausedMillisTotal, divided by 1000 with long
	 * division.
	 */
	long pausedSeconds;
	long pausedMillisTotal;
	long pauseStartMillis, pauseEndMillis;
	double gateValue;

	/**
	 * Wall-clock time when recording started. The elapsed-seconds column is now minus this value,
	 * divided by 1000.
	 */
	double recordStartMillis;
	private GraphicalView chartView;
	private XYMultipleSeriesDataset dataset;
	private org.achartengine.model.XYSeries
			xSeries; // The series of x values
	XYSeriesRenderer xRenderer;
	private org.achartengine.model.XYSeries
			zSeries; // The series of z values
	XYSeriesRenderer zRenderer;
	private XYMultipleSeriesRenderer
			chartRenderer;
	boolean localTimeEnabled;
	boolean fftEnabled;
	int orientation;
	String timeString;
	/**
	 * The floating button raises this by one only when storage permission is granted: 0 to 1
	 * starts recording and 1 to 2 stops it. The stop branch then sets it back to 0.
	 */
	int recordingState;
	public XZLinearFragment() {

		fftEnabled = false;
		recordStartMillis = 0.0;
		elapsedSeconds = 0.0;
		xRenderer = new XYSeriesRenderer();
		zRenderer = new XYSeriesRenderer();
		magnitude = 0;
		separator = ",";
		// Formats the elapsed-seconds column with exactly three decimals, so 2.5 is written as
		// "2.500".
		decimalFormat = new DecimalFormat("0.000");
		storageDir = Environment.getExternalStorageDirectory();
		sampleCount = 0;
		fileName = "";
		dataset = new XYMultipleSeriesDataset();
		chartRenderer = new XYMultipleSeriesRenderer();
		pauseStartMillis = 0;
		pauseEndMillis = 0;
		pausedSeconds = 0;
		pausedMillisTotal = 0;
		accelX = 0;
		accelY = 0;
		accelZ = 0;
		dataBuffer = new ArrayList<String>();
		pauseState = 0; // 0 = running, 1 = paused
		orientation = 0;
		recordingState = 0; // 0 = off, 1 = recording, 2 = stopping
		new XYSeriesRenderer();

	}

	SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Called from the record button before the header is written and from onResume, after
	 * onCreateView has set decimalSeparator. Only localTimeEnabled, fftEnabled and separator are
	 * kept in fields here.
	 */
	private void loadPreferences() {

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// A comma decimal separator would collide with comma-separated fields, so ";" is used
		// instead. For example "0,12;0,40". Any other separator character leaves the previous
		// separator in place, which is "," from the constructor.
		if (decimalSeparator == ',')
			separator = ";";
		if (decimalSeparator == '.')
			separator = ",";

		localTimeEnabled = sharedPreferences.getBoolean("checkboxPrefLocal",
				false);
		final boolean fastestEnabled = sharedPreferences.getBoolean("fastest",
				false);
		final boolean gameEnabled = sharedPreferences
				.getBoolean("game", false);
		final boolean uiEnabled = sharedPreferences.getBoolean("ui",
				false);
		final boolean normalEnabled = sharedPreferences.getBoolean("normal",
				false);

		fftEnabled = sharedPreferences.getBoolean("fftlinear",
				false);

	}

	/**
	 * Stops the tick loop and sensor callbacks before swapping in the three-axis fragment, so this
	 * instance no longer updates views or buffers rows.
	 */
	private void returnToLinearAcceleration() {
		updateTask.cancel(true);
		sensorManager.unregisterListener(this);
		Fragment newFragment = new LinearAccelerationFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, newFragment);
		transaction.commit();

	}

	/**
	 * Accuracy changes are ignored. Every reading is used as delivered.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Builds the view, wires navigation, records, pause and restart handlers, styles the chart,
	 * and adds xSeries and zSeries to the dataset. The GraphicalView itself is only created in
	 * onResume, once getView() has the chart container.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Create View
		final View view = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);

		//  Navigation bar
		BottomNavigationView bottomNavigationView;
		bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
		bottomNavigationView.setOnNavigationItemSelectedListener
				(new BottomNavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(@NonNull MenuItem item) {
						// The graph item leaves fragment null, so nothing happens because this is
						// already the graph screen. The other two items swap in the multi-chart or
						// vector fragment.
						Fragment fragment = null;
						switch (item.getItemId()) {
							case R.id.graph:
								break;

							case R.id.multichart:
								fragment = new LinearAccelerometerMultipleGXYZ();
								break;

							case R.id.vector:
								fragment = new VectorLinearFragment();
								break;
						}
						if (fragment != null) {
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							ft.replace(R.id.content_frame, fragment);
							ft.commit();
						}
						// Returning false tells BottomNavigationView not to show the tapped item
						// as selected.
						return false;
					}
				});

		xValuesView = (TextView) view.findViewById(R.id.x_values);
		yValuesView = (TextView) view.findViewById(R.id.y_values);
		zValuesView = (TextView) view.findViewById(R.id.z_values);
		totalGForceView = (TextView) view.findViewById(R.id.total_g_force);
		totalGForceView.setText(getString(R.string.total_acceleration));

		sensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);

		// Read here as well as in loadPreferences because the record handler below is built before
		// loadPreferences runs.
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		localTimeEnabled = sharedPreferences.getBoolean("checkboxPrefLocal", false);

		Locale.getDefault();
		// The no-argument constructor uses the default locale. For example, a German locale yields
		// ',' as the decimal separator.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();

		decimalSeparator = otherSymbols.getDecimalSeparator();

		totalGView = (TextView) view.findViewById(R.id.valueg);
		totalGView.setTextColor(Color.WHITE);
		totalGForceView = (TextView) view.findViewById(R.id.total_g_force);
		totalGForceView.setText(getString(R.string.total_acceleration));

		// Each axis defaults to true, so with no stored preferences all three are on and the first
		// redirect below fires.
		final boolean xEnabled = sharedPreferences.getBoolean("axisLX", true);
		final boolean yEnabled = sharedPreferences.getBoolean("axisLY", true);
		final boolean zEnabled = sharedPreferences.getBoolean("axisLZ", true);

		final ImageButton pauseButton = (ImageButton) view
				.findViewById(R.id.imageButton);
		final ImageButton restartButton = (ImageButton) view
				.findViewById(R.id.restart_button);

		SystemClock.uptimeMillis();

		// The six conditions exclude each other, so at most one replacement is committed. With x
		// and z on and y off, or with no axis on, none match and this fragment stays. The view is
		// still built and returned even when a replacement has been committed.
		if (xEnabled && yEnabled && zEnabled) {
			Fragment newFragment = new LinearAccelerationFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if xyz
		}

		if (xEnabled && yEnabled && !zEnabled) {
			Fragment newFragment = new XYLinearFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if xy
		}

		if (!xEnabled && yEnabled && zEnabled) {
			Fragment newFragment = new YZLinearFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if		yz
		}

		if (xEnabled && !yEnabled && !zEnabled) {
			Fragment newFragment = new XLinearFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if x only
		}

		if (!xEnabled && yEnabled && !zEnabled) {
			Fragment newFragment = new YLinearFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if y only
		}

		if (!xEnabled && !yEnabled && zEnabled) {
			Fragment newFragment = new ZLinearFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if z only
		}


		chartRenderer.W(true);

		// fab
		final FloatingActionButton fab = view.findViewById(R.id.fab);

		// restore the saved screen orientation
		orientation = sharedPreferences.getInt("orientation", orientation);
		// 1 requests landscape and any other stored value, including the default 0, requests
		// portrait.
		if (orientation == 1) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Queues a layout request for the button on the UI thread, to run after the view has been
		// attached.
		fab.post(new Runnable() {
			@Override
			public void run() {
				fab.requestLayout();
			}
		});

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context ;
				// The permission dialog is asynchronous, so the check a few lines below still sees
				// the old status. A first press without permission therefore leaves recordingState
				// unchanged, and neither branch runs when it was 0.
				if (Build.VERSION.SDK_INT >= 23) {
					requestStoragePermission();
				}
				context = getContext();

				final int perm = context
						.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
				// The folder is created if needed and the state is advanced only when permission
				// is held. This is the only place recordingState is incremented.
				if (perm == PackageManager.PERMISSION_GRANTED) {
					File fileDir = new File(Environment
							.getExternalStorageDirectory()
							+ "/PhysicsToolboxSuitePro/");
					if (!fileDir.exists()) {
						fileDir.mkdir();
					}
					recordingState++;
				}

				// load preferences
				loadPreferences();

				// The same path the writer opens. It is kept as the source of the rename once the
				// user picks a name.
				final File logFile = new File(storageDir
						+ "/PhysicsToolboxSuitePro/accelerometer_log.csv");

				// starting
				if (recordingState == 1) {
					// The pattern yields the date, a space and a dotted time. replaceAll strips
					// the whitespace, so the date and time are joined directly into one name.
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH.mm.ss");
					String date = df.format(c.getTime());
					fileName = date;
					fileName = fileName.replaceAll("\\s+", "");

					Snackbar.make(getView(),
							getString(R.string.data_recording_started),
							Snackbar.LENGTH_SHORT).show();
					// Used as time zero for the elapsed-seconds column.
					recordStartMillis = System.currentTimeMillis();

					try {
						// FileWriter without an append flag truncates any earlier
						// accelerometer_log.csv, so each recording starts with just the header.
						// With ';' as separator the header reads time;ax;ay;az;aT.
						logWriter = new BufferedWriter(
								new FileWriter(storageDir
										+ "/PhysicsToolboxSuitePro/accelerometer_log.csv"));
						logWriter.write("time" + separator + "ax" + separator + "ay" + separator
								+ "az" + separator + "aT\n");
					} catch (IOException e) {
						// Resets to off and returns before the icon changes, so the next press
						// tries to start again.
						Log.e("One", "Could not write file " + e.getMessage());
						recordingState = 0;
						return;
					}

					// The button now shows stop. The next granted press moves the state to 2.
					fab.setImageResource(R.drawable.ic_action_av_stop);
				}

				// stopping
				if (recordingState == 2) {

					// onSensorChanged has already written every full batch of 100 rows. Only the
					// rows since the last batch are appended here before the file is flushed and
					// closed.
					try {
						String logString = "";
						for (String s : dataBuffer) {
							logString += s;
						}
						logWriter.append(logString);
						logWriter.flush();
						logWriter.close();
						dataBuffer.clear();
						recordingState = 0; // set state to off
					} catch (IOException e) {
						Log.e("One", "Could not write file " + e.getMessage());
						// On a write failure the file is still closed. The naming dialog below is
						// shown either way.
						try {
							logWriter.close();
						} catch (IOException closeError) {
							Log.e("One", "Could not close file " + closeError.getMessage());
						}
					}
					// set the filename
					AlertDialog.Builder alert;
					alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(getString(R.string.file_name));

					// Set an EditText view to get user input
					final EditText input = new EditText(getActivity()
							.getApplicationContext());
					input.setInputType(InputType.TYPE_CLASS_TEXT);

					// make date the input text
					String newFileName = input.getText().toString() + fileName;

					// The fresh EditText is empty, so newFileName equals the timestamp name.
					// append leaves the cursor after it for editing.
					input.setText(""); // reset the input to blank
					input.append(newFileName); // set the input to the input +
												// date

					alert.setView(input);
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The typed text, with no extension, becomes the base name and
									// is also stored under the "fileName" preference.
									fileName = input.getText().toString();
									SharedPreferences.Editor edit = sharedPreferences.edit();
									edit.putString("fileName", fileName);
									edit.commit();

									File to = new File(storageDir
											+ "/PhysicsToolboxSuitePro/"
											+ fileName + ".csv");

									// If renameTo returns false, the share and the message fall
									// back to the unrenamed log and the name accelerometer_log.
									boolean success = logFile.renameTo(to);

									if (!success) {
										System.out
												.println("File was not successfully renamed");
										to = logFile;
										fileName = "accelerometer_log";
									}

									// The authority string has to match a FileProvider declared
									// for the app, or getUriForFile throws.
									Uri newFile = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider",to);

									final Intent intent;
									intent = new Intent(
											android.content.Intent.ACTION_SEND);
									// Lets the app chosen from the share sheet read the content
									// URI.
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									intent.setType("text/plain");
									intent.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											fileName + ".csv");
									intent.putExtra(
											android.content.Intent.EXTRA_TEXT,
											dataBuffer.toString());
									intent.putExtra(Intent.EXTRA_STREAM,
											newFile);
									startActivity(Intent.createChooser(intent,
											getString(R.string.share_file_using)));

									Snackbar
											.make(
													getView(),
													getString(R.string.file_saved)
															+ " "
															+ "/PhysicsToolboxSuitePro/"
															+ fileName
															+ ".csv",
													Snackbar.LENGTH_INDEFINITE)
											.setAction(
													getString(R.string.dismiss),
													new View.OnClickListener() {
														@Override
														public void onClick(View view) {

														}
													}).show();

									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											input.getWindowToken(), 0);
								}
							});

					// The keyboard is forced open for the name field. The OK handler hides it
					// again.
					alert.show();
					input.requestFocus();
					inputMethodManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInput(
							InputMethodManager.SHOW_FORCED,
							0);

					// These resets run as soon as the dialog is shown, before the user confirms.
					// The button returns to the add icon and the pause state is cleared.
					fab.setImageResource(R.drawable.ic_action_add);
					recordingState = 0;
					dataBuffer.clear();
					// Stopping while paused folds the open pause into pausedMillisTotal using long
					// division. For example, a 2500 ms pause with a total of 0 adds 2.
					if (pauseState == 1) {
						pausedMillisTotal += (SystemClock.uptimeMillis() - pauseStartMillis + pausedMillisTotal) / 1000;
					}
					pauseState = 0;
					pauseButton.setImageResource(R.drawable.pause);
				}
			}
		});

		// Each press adds one to pauseState. 1 means paused, and 2 means resume and wrap back to
		// 0.
		pauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				pauseState++;
				if (pauseState == 1) {
					// current state - paused. Change icon to play
					pauseButton.setImageResource(R.drawable.play);
					// Uptime at pause start. The resume branch measures the pause from this value.
					pauseStartMillis = SystemClock.uptimeMillis();
					if (recordingState == 1) {
						Snackbar.make(getView(),
								R.string.recording_paused,
								Snackbar.LENGTH_LONG).show();
					}

				}
				if (pauseState == 2) {
					pauseButton.setImageResource(R.drawable.pause);
					pauseState = 0;
					pauseEndMillis = SystemClock.uptimeMillis();
					// The pause span plus the old total, divided by 1000, is added to the total.
					// For example, 3400 ms with a total of 0 gives 3 and a new total of 3. Then
					// 2000 ms gives (2000 + 3) / 1000 = 2 and a total of 5.
					pausedSeconds = (pauseEndMillis - pauseStartMillis) + pausedMillisTotal;
					pausedSeconds = pausedSeconds / 1000;
					pauseStartMillis = 0;
					pauseEndMillis = 0;
					pausedMillisTotal += pausedSeconds;
					if (recordingState == 1) {
						Snackbar.make(getView(),
								R.string.recording_resumed,
								Snackbar.LENGTH_LONG).show();
					}
				}
			}
		});

		// Replaces this screen with the three-axis fragment after stopping the updater and the
		// sensor.
		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnToLinearAcceleration();
			}
		});

		// Chart renderer
		// Margin: top, left, bottom, right

		int densityDpi = getResources().getDisplayMetrics().densityDpi;

		// Only exact density constants match a case, and any other density takes the default. Low
		// and medium share the same values. Each case passes a four-value array to a0 and one
		// float to U, j1, Z and Y. After the switch, densities strictly between 480 and 640, such
		// as 560, are overridden with larger values.
		switch (densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				chartRenderer.a0(new int[]{20, 30, 15, 0});
				chartRenderer.U(14.0f);
				chartRenderer.j1(14.0f);
				chartRenderer.Z(14.0f);
				chartRenderer.Y(14.0f);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				chartRenderer.a0(new int[]{20, 30, 15, 0});
				chartRenderer.U(14.0f);
				chartRenderer.j1(14.0f);
				chartRenderer.Z(14.0f);
				chartRenderer.Y(14.0f);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				chartRenderer.a0(new int[]{20, 30, 15, 0});
				chartRenderer.U(21.0f);
				chartRenderer.j1(21.0f);
				chartRenderer.Z(21.0f);
				chartRenderer.Y(21.0f);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				chartRenderer.a0(new int[]{20, 30, 25, 0});
				chartRenderer.U(30.0f);
				chartRenderer.j1(30.0f);
				chartRenderer.Z(30.0f);
				chartRenderer.Y(30.0f);
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				chartRenderer.a0(new int[]{20, 45, 50, 0});
				chartRenderer.U(33.0f);
				chartRenderer.j1(33.0f);
				chartRenderer.Z(33.0f);
				chartRenderer.Y(33.0f);
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				chartRenderer.a0(new int[]{20, 55, 75, 0});
				chartRenderer.U(55.0f);
				chartRenderer.j1(55.0f);
				chartRenderer.Z(55.0f);
				chartRenderer.Y(55.0f);
				break;
			default:
				chartRenderer.a0(new int[]{20, 35, 25, 0});
				chartRenderer.U(30.0f);
				chartRenderer.j1(30.0f);
				chartRenderer.Z(30.0f);
				chartRenderer.Y(30.0f);
				break;
		}

		// densities between xxhigh and xxxhigh get larger margins and text
		if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640) {
			// Margin: top, left, bottom, right
			chartRenderer.a0(new int[]{20, 65, 105, 0});
			chartRenderer.U(55.0f);
			chartRenderer.j1(55.0f);
			chartRenderer.Z(55.0f);
			chartRenderer.Y(55.0f);
		}

		chartRenderer.X(true);

		chartRenderer.T(getString(R.string.accel_vs_time));

		chartRenderer.Q(true); // set grid on
		chartRenderer.S(Color.rgb(33, 33, 33));

		chartRenderer.s1(getString(R.string.time));
		chartRenderer.A1(getString(R.string.acceleration));

		chartRenderer.c0(true);
		chartRenderer.V(true); // chart anti-aliased
		chartRenderer.k1(Color.rgb(33, 33, 33)); // set label color

		chartRenderer
				.R(Color.WHITE); // set background color for chart

		// interaction
		chartRenderer.l1(true, true);
		chartRenderer.C1(true, true);
		chartRenderer.y1(Paint.Align.LEFT);

		// series title
		String seriesLinearX = getString(R.string.linear_acceleration)
				+ (dataset.e() + 1);
		org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(seriesLinearX);

		// The renderers are added in the same order as the series below, x first then z.
		xRenderer.f(Color.rgb(211, 47, 47));
		zRenderer.f(Color.rgb(79, 195, 247));

		chartRenderer.a(xRenderer);
		chartRenderer.a(zRenderer);

		xSeries = new org.achartengine.model.XYSeries("x");
		zSeries = new org.achartengine.model.XYSeries("z");
		dataset.b(xSeries);
		dataset.b(zSeries);

		final XYSeriesRenderer renderer1 = new XYSeriesRenderer();

		return view;
	}

	/**
	 * If recording is still on, the buffered rows are written and the file is closed so they are
	 * not lost. The state is then reset to off.
	 */
	@Override
	public void onDestroy() {
		// unregister listener
		updateTask.cancel(true);
		sensorManager.unregisterListener(this);
		if (recordingState == 1) {
			try {
				String logString = "";
				for (String s : dataBuffer) {
					logString += s;
				}
				logWriter.append(logString);
				logWriter.flush();
				logWriter.close();
			} catch (IOException e) {
				Log.e("One", "Could not write file " + e.getMessage());
			}
			dataBuffer.clear();
			recordingState = 0;
		}
		super.onDestroy();
	}

	/**
	 * Cancels the tick loop again in case the fragment is detached without passing through
	 * onPause.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		updateTask.cancel(true);
	}

	/**
	 * The Update loop is always cancelled here, so the chart stops advancing. The sensor stays
	 * registered while recording, so rows keep being buffered and written while the screen is
	 * away.
	 */
	@Override
	public void onPause() {
		// unregister listener unless recording

		super.onPause();
		updateTask.cancel(true);
		if (recordingState != 1) {
			sensorManager.unregisterListener(this);
		}

	}

	/**
	 * Restarts the tick loop and reloads preferences, offsets and line widths. It may redirect to
	 * another fragment, creates the chart view on the first resume, and finally registers for
	 * linear acceleration at the fastest rate. Callbacks then arrive on the main looper, which is
	 * why onSensorChanged may touch views.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Clears any registration onPause left in place while recording, so the registration at
		// the end of this method does not add a second one.
		sensorManager.unregisterListener(this);
		loadPreferences();

		// An AsyncTask can be executed only once, so each resume cancels the previous task if it
		// is still running and creates a new one.
		if (updateTask != null) {
			if (updateTask.getStatus() != AsyncTask.Status.FINISHED) {
				updateTask.cancel(true);
			}
		}
		// execute runs tasks on a shared serial executor. The new loop starts only after the
		// cancelled one reaches its next isCancelled check and returns.
		updateTask = new Update();
		updateTask.execute(new Context[] { getActivity()
				.getApplicationContext() });

		// load preferences

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		localTimeEnabled = sharedPreferences.getBoolean("checkboxPrefLocal", false);

		// The same axis redirects as in onCreateView run on every resume, so axis changes made
		// elsewhere take effect when this screen returns.
		final boolean xEnabled = sharedPreferences.getBoolean("axisLX", true);
		final boolean yEnabled = sharedPreferences.getBoolean("axisLY", true);
		final boolean zEnabled = sharedPreferences.getBoolean("axisLZ", true);

		// plot line size preferences
		final boolean lineSmallEnabled = sharedPreferences.getBoolean(
				"linesmall", false);
		final boolean lineMediumEnabled = sharedPreferences.getBoolean(
				"linemedium", false);
		final boolean lineLargeEnabled = sharedPreferences.getBoolean(
				"linelarge", false);

		final boolean screenOnEnabled = sharedPreferences.getBoolean(
				"screen_on", false);

		offsetX = sharedPreferences.getFloat("offsetxl", offsetX);
		offsetY = sharedPreferences.getFloat("offsetyl", offsetY);
		offsetZ = sharedPreferences.getFloat("offsetzl", offsetZ);

		final boolean vectorDataDisplayEnabled = sharedPreferences.getBoolean("vector_data_display_linear", false);


		// The fftlinear flag, read by loadPreferences above, sends the user to the FFT view
		// instead.
		if (fftEnabled) {

			Fragment newFragment = new FftLinearFragment();
			FragmentTransaction transaction = getFragmentManager() .beginTransaction();
			transaction.replace(R.id.content_frame, newFragment); transaction.commit();

		}

		// set screen on
		if (screenOnEnabled) {
			getActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Line size preferences
		// default is medium

		xRenderer.u(3); // line size
		zRenderer.u(3);

		// The width starts at 3 and the flags are applied in order: small, medium, large. The last
		// true flag wins, so small and large both set give 5.
		if (lineSmallEnabled) {
			xRenderer.u(1); // line size
			zRenderer.u(1);
		}

		if (lineMediumEnabled) {
			xRenderer.u(3);
			zRenderer.u(3);
		}

		if (lineLargeEnabled) {
			xRenderer.u(5);
			zRenderer.u(5);
		}

		// Load axes on or off

		if (xEnabled && yEnabled && zEnabled) {
			Fragment newFragment = new LinearAccelerationFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if xyz
		}

		if (xEnabled && yEnabled && !zEnabled) {
			Fragment newFragment = new XYLinearFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if xy
		}

		if (!xEnabled && yEnabled && zEnabled) {
			Fragment newFragment = new YZLinearFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if		yz
		}

		if (xEnabled && !yEnabled && !zEnabled) {
			Fragment newFragment = new XLinearFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if x only
		}

		if (!xEnabled && yEnabled && !zEnabled) {
			Fragment newFragment = new YLinearFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if y only
		}

		if (!xEnabled && !yEnabled && zEnabled) {
			Fragment newFragment = new ZLinearFragment();
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.content_frame, newFragment);
			transaction.commit();
// if z only
		}


		// Created once, on the first resume, when getView() has the chart container. Later resumes
		// reuse the same view and dataset.
		if (chartView == null) {

			final LinearLayout chart = (LinearLayout) getView().findViewById(
					R.id.chart);
			chartView = ChartFactory.b(getActivity(),
					dataset, chartRenderer);
			chartRenderer.V(true);
			chartView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The long press is consumed only when a series point lies under the touch.
					// Otherwise it is passed on.
					final boolean result = chartView
							.getCurrentSeriesAndPoint() != null;

					return result;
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
			}, true, true);
			chartView.a(new PanListener() {
				@Override
				public void panApplied() {

				}
			});

			chart.addView(chartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT)); // chart view match
			// parent

		}

		// register this class as a listener for the linear acceleration sensor
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
				SensorManager.SENSOR_DELAY_FASTEST);

	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// Two-decimal formatting is used for the on-screen values and for the x, y, z and
		// magnitude columns of the CSV.
		final DecimalFormat valueFormat = new DecimalFormat("0.00");
		final Sensor sensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

		accelX = sensorEvent.values[0];
		accelY = sensorEvent.values[1];
		accelZ = sensorEvent.values[2];

		// apply the calibration offsets
		if (offsetX > 0) {
			accelX -= offsetX;
		} else
			accelX += Math.abs(offsetX);

		// For every axis, both branches subtract the offset: a positive one directly, and a
		// negative one by adding its absolute value. For example, offset -0.2 turns a reading of
		// 1.0 into 1.2, and an offset of 0 leaves the reading unchanged.
		if (offsetY > 0) {
			accelY -= offsetY;
		} else
			accelY += Math.abs(offsetY);
		if (offsetZ > 0) {
			accelZ -= offsetZ;
		} else
			accelZ += Math.abs(offsetZ);

		// Magnitude of the corrected vector. For example, components 3, 4 and 0 give 5.00 on
		// screen.
		magnitude = Math.sqrt(accelX * accelX + accelY * accelY + accelZ
				* accelZ); // total acceleration

		totalGText = valueFormat.format(magnitude);
		totalGView.setText(" = " + totalGText);

		final String xValue = valueFormat.format(accelX);
		final String yValue = valueFormat.format(accelY);
		final String zValue = valueFormat.format(accelZ);

		// Exactly one of the two recording blocks runs while recording is on and not paused. This
		// one writes elapsed seconds, so 2345 ms after the start the time column reads "2.345".
		if (recordingState == 1 && pauseState == 0 && gateValue >= 0
				&& !localTimeEnabled) {

			elapsedSeconds = (System.currentTimeMillis()) - recordStartMillis;
			elapsedSeconds = elapsedSeconds / 1000;

			timeString = decimalFormat.format(elapsedSeconds); // elapsed
																// seconds
			dataBuffer.add(timeString + separator); // elapsed seconds
			dataBuffer.add(xValue + separator);
			dataBuffer.add(yValue + separator);
			dataBuffer.add(zValue + separator);
			dataBuffer.add(totalGText + "\n");

			sampleCount++;
		}

		// Same row layout, but the first column is the time of day in
		// hours:minutes:seconds:milliseconds instead of elapsed seconds.
		if (recordingState == 1 && pauseState == 0 && gateValue >= 0
				&& localTimeEnabled) {

			// update time string
			SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss:SSS");

			Date date = new Date();
			String timeString = time.format(date);

			dataBuffer.add(timeString + separator); // time of day
			dataBuffer.add(xValue + separator);
			dataBuffer.add(yValue + separator);
			dataBuffer.add(zValue + separator);
			dataBuffer.add(totalGText + "\n");

			sampleCount++;
		}

		// Counts rows, not strings, so 100 rows (500 buffered strings) are appended in one write.
		// They go into the BufferedWriter and reach the file on its own flushes or at stop.
		if (sampleCount == 100) {

			String logString = "";
			for (String s : dataBuffer) {
				logString += s;
			}
			try {
				logWriter.append(logString); // write the accumulated readings
												// from
												// the array to the external
												// storage
			} catch (IOException e) {
				e.printStackTrace();
			}
			sampleCount = 0; // reset the counter
			dataBuffer.clear(); // empty the array - we've saved those readings!
		}

		// The z label carries extra trailing spaces after its value.
		final String xValuesText = "x: " + xValue + " ";
		final String yValuesText = "y: " + yValue + " ";
		final String zValuesText = "z: " + zValue + "       ";

		xValuesView.setText(xValuesText);

		yValuesView.setText(yValuesText);

		zValuesView.setText(zValuesText);

	}

	/**
	 * Ticks about every 100 ms until cancelled. On the background thread it advances plotTime and
	 * adjusts the renderer range from the newest plotted x. On the UI thread, through
	 * publishProgress, it appends the current readings and redraws.
	 */
	protected class Update extends AsyncTask<Context, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... params) {

			double minX;
			int count = 0;
			double maxX;

			while (true) {
				try {
					Thread.sleep(100);

					// s0 and u0 are read before the cancellation check, so each tick sees the
					// range as it stood after the last tick.
					minX = chartRenderer.s0();
					maxX = chartRenderer.u0();

					// Advanced before the cancellation check and also while paused. The paused
					// total subtracted in onProgressUpdate closes the gap this leaves in the plot.
					plotTime += 0.1;

					// cancel(true) interrupts the sleep, and the catch below swallows that. The
					// loop then sleeps once more and leaves here with isCancelled true.
					if (isCancelled()) {
						return "COMPLETE!";
					}

					// The block is skipped only while both values are Double.MAX_VALUE or
					// -Double.MAX_VALUE. One finite value is enough to proceed.
					if ((minX != Double.MAX_VALUE && minX != -Double.MAX_VALUE)
							|| (maxX != Double.MAX_VALUE && maxX != -Double.MAX_VALUE)) {

						chartRenderer.G0();

						// keep the current visible width while scrolling
						double scrollingDistance = Math.abs(minX - maxX);
						// The window keeps its width and ends at this value. For example, with the
						// range 5 to 26 (width 21) and this value at 30, minX becomes 9.
						maxX = dataset.d(0).l(); // get the biggest x value
						minX = maxX - scrollingDistance;

						// While paused, l1 gets true, true and the range is left alone. While
						// running, l1 gets false, true and the range from the scroll calculation
						// above is applied.
						if (pauseState == 1) {
							chartRenderer.l1(true,
									true);
						} else {
							chartRenderer.l1(false, true);
							chartRenderer.o1(maxX);
							chartRenderer.q1(minX);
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
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

			// Points are added at the tick rate, about 10 per second, whatever the sensor rate.
			// For example, plotTime 12.0 with a paused total of 3 places the point at 9.0.
			if (pauseState != 1) {
				xSeries.a(
						plotTime - pausedMillisTotal,
						accelX);

				zSeries.a(
						plotTime - pausedMillisTotal,
						accelZ);

			}

			double max = dataset.d(0).l(); // get the biggest x value

			// Only while the newest x is below 24 (max - 21 < 3) is the range pinned to max - 21
			// through max. For example, max 10 gives -11 to 10. After that, the background tick's
			// window calculation decides the range alone.
			double scrollDistance = 21;
			// follow the newest values while the plot is still short
			if (max - scrollDistance < 3) {
				chartRenderer.q1(max - scrollDistance);
				chartRenderer.o1(max);
			}

			// The null check covers ticks that arrive before onResume has created chartView. The
			// redraw is skipped while paused.
			if (chartView != null && pauseState != 1) {
				chartView.c();
			}
		}
	}

}
