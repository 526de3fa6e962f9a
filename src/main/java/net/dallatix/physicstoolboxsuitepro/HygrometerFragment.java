/*
 * Shows live relative-humidity readings, plots them on a chart, and can record them to a CSV file
 * that is then renamed and shared. onResume registers this fragment with the humidity sensor and
 * starts an Update task that ticks about every 100 ms. onSensorChanged keeps the latest reading,
 * shows it, and while recording adds time/value rows to a buffer that is written out every 100
 * rows. The fab counter (0 idle, 1 recording, 2 stopping) and the pause flag (0 running, 1 paused)
 * are shared by the button handlers, the sensor callback and the background task.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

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

public class HygrometerFragment extends Fragment implements SensorEventListener {

	XYSeriesRenderer currentSeriesRenderer = new XYSeriesRenderer();
	private SensorManager sensorManager;
	/**
	 * Wall-clock milliseconds taken when recording starts; the elapsed-seconds time column is
	 * measured from it.
	 */
	double startTime = 0;
	double elapsedSeconds = 0;
	/**
	 * Chart x position in seconds, advanced by 0.1 on each Update tick; it starts at 0 for each
	 * new fragment instance.
	 */
	double sampleTime;
	protected Update updateTask;
	private XYSeries currentSeries;
	/**
	 * The default locale's decimal separator; setPrefs uses it to pick the CSV column separator.
	 */
	char decimalSeparator;
	String timeText;
	boolean graphEnabled;
	Sensor humiditySensor;
	boolean useLocalTime;
	double timeOffset;
	private BufferedWriter writer;
	String separator = ",";
	java.text.DecimalFormat df = new java.text.DecimalFormat("0.000");
	File dir = Environment.getExternalStorageDirectory();
	/**
	 * Rows buffered since the last write to the file; each row adds two strings to buffer.
	 */
	private int i = 0;
	private String fileName = "";
	private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
	private GraphicalView chartView;
	long pauseStart = 0;
	long pauseEnd = 0;
	long paused = 0;
	/**
	 * Whole seconds spent paused, subtracted from sampleTime so the chart's time axis skips paused
	 * stretches.
	 */
	long totalPaused = 0;
	private float humidity;
	/**
	 * Holds pending CSV rows as pairs of strings, "time<separator>" followed by "value\n".
	 */
	ArrayList<String> buffer = new ArrayList<String>();
	public int pause = 0;
	int orientation = 0;
	/**
	 * Save-button state: a click with storage permission moves 0 to 1 (start recording) or 1 to 2
	 * (stop, which resets it to 0).
	 */
	int fab = 0;
	/**
	 * Locales with ',' as the decimal mark get ';' as the column separator, so a value such as
	 * "45,20" does not split a column; '.' gives ','. Any other mark keeps the previous separator,
	 * which starts as ",".
	 */
	private void setPrefs() {


		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (decimalSeparator == ',') 
			separator = ";";

		if (decimalSeparator == '.') 
			separator = ",";
		useLocalTime = prefs.getBoolean("checkboxPrefLocal", false);
		Boolean fastest = prefs.getBoolean("fastest", false);
		Boolean game = prefs.getBoolean("game", false);
		Boolean ui = prefs.getBoolean("ui", false);
		Boolean normal = prefs.getBoolean("normal", false);

	}

	/**
	 * Cancels the task and unregisters the sensor before swapping in a new instance, so the old
	 * loop and listener stop, and the series, counters and sampleTime all start over.
	 */
	private void restartFragment() {
		updateTask.cancel(true);
		sensorManager.unregisterListener(this);
		HygrometerFragment frag = new HygrometerFragment();
		androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame, frag);
		ft.commit();
	}
	TextView valueTextView;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_thermometer, container, false);
		valueTextView = (TextView) rootView.findViewById(R.id.x_values);
		TextView xValues = (TextView) rootView.findViewById(R.id.y_values);
		TextView yValues = (TextView) rootView.findViewById(R.id.z_values);

		final Locale defLocale = Locale.getDefault();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		decimalSeparator = symbols.getDecimalSeparator();
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		SharedPreferences saveMode = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		final FloatingActionButton saveButton = (FloatingActionButton) rootView.findViewById(R.id.fab);
		final ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.imageButton);
		final ImageButton restart = (ImageButton) rootView.findViewById(R.id.restart_button);
		long currentTime = SystemClock.uptimeMillis();
		final Resources resources = getActivity().getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		final float densityDpi = metrics.densityDpi;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// A stored value of 1 locks the screen to landscape; any other value, including the
		// default 0, locks it to portrait.
		orientation = prefs.getInt("orientation", orientation);

		if (orientation == 1) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else { 
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}



		saveButton.post(new Runnable() {
			@Override
			public void run() {
				saveButton.requestLayout();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			public void onClick(View view) {

				// On API 23 and up this only shows an explanation dialog when permission is
				// missing. The check below reads the current state, so a click made without
				// permission leaves fab at 0 and starts nothing.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					requestStoragePermission();
				}

				if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					File folder = new File(Environment.getExternalStorageDirectory() +
							"/PhysicsToolboxSuitePro/");

					if (!folder.exists()) {
						folder.mkdir();
					}
					fab++;	
				}

				setPrefs();
				// Recording always goes to this fixed file name; the stop path renames it
				// afterward.
				final File myDir = new File(dir+"/PhysicsToolboxSuitePro/accelerometer_log.csv");
				if (fab == 1) {

					// Elapsed seconds are later taken as (now - startTime) / 1000.0; for example,
					// 2,500 ms later the time column reads "2.500".
					startTime = System.currentTimeMillis();
					try {
						// FileWriter without the append flag replaces any earlier log. The header
						// reads "time,Relative Humidity" or "time;Relative Humidity". On failure
						// fab goes back to 0, so the next click tries again.
						writer = new BufferedWriter(new FileWriter(dir+"/PhysicsToolboxSuitePro/accelerometer_log.csv"));
						writer.write("time"+separator + "Relative Humidity"+"\n");
					} catch (IOException e) {
						Log.e("One", "Could not write file " + e.getMessage());
						fab = 0;
						return;
					}
					
					
					saveButton.setImageResource(R.drawable.ic_action_av_stop);
					
				}
				// Stopping joins the rows still in buffer into one string, writes and closes the
				// file, then asks for a name.
				if (fab == 2) {
					try {
						String tbl = "";
						for (String sCurrentLine : buffer) {
							tbl += sCurrentLine;
						}
						writer.append(tbl);
						writer.flush();
						writer.close();
						buffer.clear();
						fab = 0;
					} catch (IOException e) {
						Log.e("One", "Could not write file " + e.getMessage());
						try {
							writer.close();
						} catch (IOException closeError) {
							Log.e("One", "Could not close file " + closeError.getMessage());
						}
					}

					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

					alert.setTitle("File Name");

					final EditText input = new EditText(getActivity()
							.getApplicationContext());

					input.setInputType(InputType.TYPE_CLASS_TEXT);
					alert.setView(input);

					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							fileName = input.getText().toString();
							SharedPreferences.Editor editor = prefs
									.edit();
							editor.putString("fileName", fileName);
							editor.commit();
							File to = new File(dir + "/PhysicsToolboxSuitePro/"+ fileName + ".csv");
							// If the rename fails, the file keeps its original name and that file
							// is shared instead.
							if(myDir.renameTo(to))
							{

							}
							else
							{
								System.out.println("File was not successfully renamed");
								to = myDir;
								fileName = "accelerometer_log";
							}
							Uri contentUri = FileProvider.getUriForFile(getContext(), "net.dallatix.physicstoolboxsuitepro.provider", to);

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName+".csv");
							String tbl = buffer.toString();
							shareIntent.putExtra(Intent.EXTRA_TEXT, tbl);
							shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

							startActivity(Intent.createChooser(shareIntent , getString(R.string.share_file_using)));

							View.OnClickListener myOnClickListener = new View.OnClickListener() {
								@Override
								public void onClick(View v) {}
							};
							Snackbar.make(getView(), getString(R.string.file_saved)+" /PhysicsToolboxSuitePro/"+fileName +".csv", Snackbar.LENGTH_INDEFINITE)
									.setAction(getString(R.string.dismiss), myOnClickListener)
									.show();
						}
					});

					alert.show();
					// alert.show() does not wait for OK, so the button, fab, buffer and pause
					// state are reset right away, before a name is entered.
					saveButton.setImageResource(R.drawable.ic_action_add);
					fab=0;
					buffer.clear();
					if (pause == 1) {
						// Closes an open pause, counting it in whole seconds. For example, a pause
						// started 10,000 ms ago with totalPaused 0 adds 10.
						totalPaused += (SystemClock.uptimeMillis() - pauseStart + totalPaused) / 1000;
					}
					pause = 0;
					pauseButton.setImageResource(R.drawable.pause);
				}
			}
		});

		// Each click increments pause. A value of 1 means paused and records pauseStart. A value
		// of 2 resumes, adds the pause length to totalPaused and sets pause back to 0.
		pauseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				pause++;
				if (pause==1) {
					pauseButton.setImageResource(R.drawable.play);
					pauseStart = SystemClock.uptimeMillis();
					if(fab ==1) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.recording_paused, Toast.LENGTH_SHORT).show();
					}

				}
				if (pause ==2) {
					pauseButton.setImageResource(R.drawable.pause);
					pause = 0;
					pauseEnd = SystemClock.uptimeMillis();
					// Long division keeps whole seconds only. For example, a 4,500 ms pause with
					// totalPaused 3 gives (4500 + 3) / 1000 = 4, and totalPaused becomes 7.
					paused = pauseEnd - pauseStart + totalPaused;
					paused = paused / 1000;
					pauseStart = 0;
					pauseEnd=0;
					totalPaused = paused + totalPaused;
					if(fab == 1) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.recording_resumed, Toast.LENGTH_SHORT).show();
					}
				}

			}
		});

		restart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				restartFragment();
			}
		});



		// Picks renderer values for each listed screen-density bucket. Any density not listed gets
		// the same values as 640.
		switch((int)densityDpi) {
		case 240:
			renderer.a0(new int[] { 20, 30, 15, 0 });
			renderer.j1(21);
			renderer.U(21);
			renderer.Y(21);
			renderer.Z(21);
			break;
		case 320:
			renderer.a0(new int[] { 20, 30, 25, 0 });
			renderer.j1(30);
			renderer.U(30);
			renderer.Y(30);
			renderer.Z(30);
			break;
		case 480:
			renderer.a0(new int[] { 20, 45, 50, 0 });
			renderer.j1(36);
			renderer.U(36);
			renderer.Y(36);
			renderer.Z(36);
			break;
		case 640:
			renderer.a0(new int[] { 20, 55, 75, 0 });
			renderer.j1(55);
			renderer.U(55);
			renderer.Y(55);
			renderer.Z(55);
			break;
		case 160:
			renderer.a0(new int[] { 20, 30, 15, 0 });
			renderer.j1(14);
			renderer.U(14);
			renderer.Y(14);
			renderer.Z(14);
			break;
		case 120:
			renderer.a0(new int[] { 20, 30, 15, 0 });
			renderer.j1(14);
			renderer.U(14);
			renderer.Y(14);
			renderer.Z(14);
			break;
		default:
			renderer.a0(new int[] { 20, 55, 75, 0 });
			renderer.j1(55);
			renderer.U(55);
			renderer.Y(55);
			renderer.Z(55);
		}

		renderer.X(true);
		renderer.T((getString(R.string.hygrometer)));
		renderer.Q(true);
		renderer.S(Color.rgb(33,33,33));
		renderer.s1((getString(R.string.time)));
		renderer.A1((getString(R.string.relative_humidity_percent)));
		renderer.c0(true);
		renderer.V(true);
		renderer.k1(Color.rgb(33,33,33));
		renderer.R(-1);
		renderer.l1(true, true);
		renderer.C1(true, true);
		renderer.y1(Paint.Align.LEFT);
		final String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);
		currentSeries = new XYSeries(seriesTitle);
		// Replaces the field's initial instance; onResume sets the line width on this one, and it
		// is the one added to renderer.
		currentSeriesRenderer = new XYSeriesRenderer();
		currentSeriesRenderer.f(Color.WHITE);
		renderer.a(currentSeriesRenderer);
		currentSeries = new XYSeries(" ");
		// The dataset holds this single series, which Update and onProgressUpdate read back as
		// dataset.d(0).
		dataset.b(currentSeries);

		return rootView;
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	/**
	 * If recording is still running, the rows buffered since the last 100-row write are appended
	 * and the file is closed, so they are not left unwritten.
	 */
	public void onDestroy() {
		updateTask.cancel(true);
		sensorManager.unregisterListener(HygrometerFragment.this);
		if (fab == 1 && writer != null) {
			try {
				String tbl = "";
				for (String sCurrentLine : buffer) {
					tbl += sCurrentLine;
				}
				writer.append(tbl);
				writer.flush();
				writer.close();
				buffer.clear();
			} catch (IOException e) {
				Log.e("One", "Could not write file " + e.getMessage());
			}
			fab = 0;
		}
		super.onDestroy();
	}

	/**
	 * The sensor stays registered while recording (fab == 1), so rows keep being buffered when the
	 * fragment is not visible. Only the chart task is stopped.
	 */
	public void onPause() {
		updateTask.cancel(true);
		if (fab != 1) {
			sensorManager.unregisterListener(HygrometerFragment.this);
		}

		super.onPause();

	}
	public void onResume() {
		super.onResume();
		setPrefs();
		SharedPreferences check = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		graphEnabled = check.getBoolean("graphh", true);
		Boolean thin = check.getBoolean("linesmall", false);
		Boolean medium = check.getBoolean("linemedium", false);
		Boolean large = check.getBoolean("linelarge", false);
		Boolean keepOn = check.getBoolean("screen_on", false);

		// The value passed to u is 2 by default, then 1, 3 or 5 for linesmall, linemedium and
		// linelarge. Later checks override earlier ones, so linelarge wins when several are set.
		currentSeriesRenderer.u(2);
		if(keepOn) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else { 
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		if(thin) {
			currentSeriesRenderer.u(1);
		}
		if(medium) {
			currentSeriesRenderer.u(3);

		}
		if(large) {
			currentSeriesRenderer.u(5);

		}
		if(!graphEnabled) {
			Fragment fragment = new GraphHiddenFragment();
			androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.content_frame, fragment);
			ft.commit();
		}
		// Drops any registration kept from onPause during recording; the listener is registered
		// again at the end of this method.
		sensorManager.unregisterListener(HygrometerFragment.this);
		// An AsyncTask instance can run only once, so a new Update is always created; a task still
		// running is cancelled first.
		if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
			updateTask = new Update();
		} else { 
			updateTask.cancel(true);
			updateTask = new Update();
		}

		updateTask.execute(getActivity().getApplicationContext());
		// The chart view is built and added to the layout only once per fragment instance; later
		// resumes reuse it.
		if (chartView == null) {
			final LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);
			chartView = ChartFactory.b(getActivity(), dataset, renderer);
			renderer.V(true);
			chartView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					// The long click is consumed only when a series point lies under the touch.
					return chartView.getCurrentSeriesAndPoint() != null;
				}
			});
			chartView.addZoomListener(new ZoomListener() {

				@Override
				public void zoomApplied(ZoomEvent event) {
					event.a();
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

			layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}


		sensorManager.registerListener(HygrometerFragment.this, sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY), SensorManager.SENSOR_DELAY_FASTEST);

	}

	/**
	 * Runs a loop that sleeps 100 ms, adds 0.1 to sampleTime, adjusts the renderer and publishes
	 * progress, so that onProgressUpdate adds the point on the UI thread. cancel(true) interrupts
	 * the sleep, the exception is caught, and the next pass sees isCancelled and leaves the loop.
	 */
	protected class Update extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {

			double max, min, range, endLabel;
			int ct = 0;
			while (true) {
				try {
					Thread.sleep(100);
					min = renderer.s0();
					max = renderer.u0();
					sampleTime = sampleTime + 0.1;

					if (isCancelled()) {
						break;
					}
					// Runs only when at least one of the two values read from renderer is not
					// ±Double.MAX_VALUE.
					if (((min != Double.MAX_VALUE) && (min != -Double.MAX_VALUE)) || ((max != Double.MAX_VALUE) && (max != -Double.MAX_VALUE)))
					{
						renderer.G0();
						endLabel = dataset.d(0).l();
						// Subtracts the span between the two values from the series' value. For
						// example, endLabel 30 with min 10 and max 25 gives range 15.
						range = endLabel - Math.abs(min - max);
						if (pause == 1) {

							renderer.l1(true, true);

						} else {
							renderer.l1(false, true);
							renderer.o1(endLabel);
							renderer.q1(range);
						}

					}
					publishProgress(ct);
					ct += 1;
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
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			if (pause != 1) {

				// The x value is sampleTime minus totalPaused seconds, so paused stretches leave
				// no gap on the time axis. The y value is the latest reading kept in humidity. No
				// point is added while paused.
				currentSeries.a(sampleTime-totalPaused, humidity);
			}
			// min is set 21 below the series' value, and q1/o1 are set only while that stays under
			// 3, that is, while max is below 24. For example, max 10 gives min -11.
			currentSeries.l();
			double max;
			max = dataset.d(0).l();
			double min = max - 21;
			if(min < 3) {
				renderer.q1(min);
				renderer.o1(max);
			}

			// chartView.c() is skipped while paused, so the chart stays unchanged during a pause.
			if(chartView != null) {
				if(pause != 1) {
					chartView.c();
				}
			}
		}

	}

	/**
	 * Runs for each reading. It stores the value for the next chart tick, shows it with two
	 * decimals and, while recording and not paused, adds one row. The two branches differ only in
	 * the time column: elapsed seconds as "0.000", or the local clock as "HH:mm:ss:SSS".
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		java.text.DecimalFormat valueOne = new java.text.DecimalFormat("0.00");

		humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
		String maxRangeText = valueOne.format(humiditySensor.getMaximumRange());

		final TextView rangeLabel = (TextView) getView().findViewById(R.id.max_range_textView);
		rangeLabel.setText(R.string.relative_humidity);

		humidity = event.values[0];
		float humidityPercent = event.values[0];
		String humidityPercentFormat = valueOne.format(humidityPercent);

		if (fab == 1 && pause == 0 && timeOffset >= 0 && useLocalTime == false) {
			elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000.0;
			timeText = df.format(elapsedSeconds);
			buffer.add(timeText + separator);
			buffer.add(humidityPercentFormat + "\n");
			i++;
		}

		if (fab == 1 && pause == 0 && timeOffset >= 0 && useLocalTime) {
			String localTime = new SimpleDateFormat("HH:mm:ss:SSS").format(new Date());
			buffer.add(localTime + separator);
			buffer.add(humidityPercentFormat + "\n");
			i++;
		}

		// After 100 rows (200 strings), the buffer is appended to the open file. The buffer and
		// counter are cleared whether or not the append succeeded.
		if (i == 100) {
			String tbl = "";
			for (String sCurrentLine : buffer) {
				tbl += sCurrentLine;
			}
			try {
				writer.append(tbl);
			} catch (IOException e) {
				e.printStackTrace();
			}
			i = 0;
			buffer.clear();
		}

		valueTextView.setTextColor(Color.WHITE);
		valueTextView.setText(humidityPercentFormat + " %");
	}
	/**
	 * The explanation dialog appears only when write permission is missing, and its OK button
	 * starts the system request with request code 1.
	 */
	public void requestStoragePermission() {

		if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);

			builder.setTitle(getString(R.string.permission_required));
			builder.setMessage(R.string.write_file_permission);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(getActivity(),
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			});

			builder.show();
		}
	}
}
