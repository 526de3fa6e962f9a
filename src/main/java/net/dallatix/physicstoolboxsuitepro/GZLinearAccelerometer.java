/*
 * Reads the linear-acceleration sensor, corrects each axis by offsets stored in preferences, shows
 * x, y, z and their magnitude as text, and plots z and the magnitude against time on a chart. A
 * background AsyncTask ticks every 100 ms to advance the chart clock, and its progress callback
 * adds the latest values to the chart on the main thread. Recording is a two-click cycle on the
 * floating button: the first click opens a CSV writer, sensor callbacks buffer rows and append
 * them in batches, and the second click writes the rest, asks for a file name, renames the file
 * and shares it. A pause button stops buffering and charting and builds up a whole-second offset
 * that is subtracted from chart time. On creation and on every resume, axis preferences may swap
 * this fragment for another one in the same container.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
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
 * This class uses the Sensor.TYPE_LINEAR_ACCELERATION sensor to chart the z acceleration and
 * the total acceleration, and can record the x, y, z and total values to a CSV file.
 */
public class GZLinearAccelerometer extends Fragment implements SensorEventListener {

	/**
	 * Sensor delay flags filled by loadPreferences; onResume registers at the fastest rate when
	 * none is set, and registers once per flag that is set.
	 */
	private boolean fastestMode;
	private boolean normalMode;
	private boolean uiMode;
	private boolean gameMode;
	/**
	 * Only read by the recording conditions in onSensorChanged, which need it to be zero or more;
	 * its default of 0 meets that.
	 */
	double startOffset;
	/**
	 * Chart clock in seconds, raised by 0.1 on each 100 ms tick of the Update loop, including
	 * ticks while paused.
	 */
	double elapsedTime;
    /**
     * Offset-corrected readings written by onSensorChanged and read by onProgressUpdate, both on
     * the main thread.
     */
    private float valueX;
    private float valueY;
    private float valueZ;
	private SensorManager sensorManager;
	TextView xView;
	TextView yView;
	TextView zView;
	/**
	 * Per-axis offsets loaded in onResume; each keeps its current value (0 at first) when no
	 * preference is stored.
	 */
	float offsetX;
	float offsetY;
	float offsetZ;
	GraphicalView chartView;
	org.achartengine.renderer.XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
	/**
	 * Total-acceleration series; it is assigned several times in onCreateView, and only the last
	 * instance is added to the dataset and charted.
	 */
	private XYSeries gForceSeries;
	public String xText;
	public String yText;
	public String zText;
	/**
	 * Z series, added to the dataset first, so it sits at index 0 and pairs with the first
	 * renderer added.
	 */
	private XYSeries zSeries;
    /**
     * Created and started in onResume, and cancelled in onPause, onDetach and by the restart
     * button.
     */
    protected  Update updateTask;
    /**
     * Four-slot ring buffers for the moving average in onProgressUpdate; magnitudeHistory uses the
     * same index.
     */
    float[] zHistory = new float[4];
    float[] xHistory = new float[4];
    /**
     * Decimal separator of the default locale, used by loadPreferences to choose a CSV field
     * separator that cannot clash with the numbers.
     */
    char decimalSeparator;
	boolean fftLinear =false;
	/**
	 * Wall-clock time at which recording started, used for the elapsed-time column.
	 */
	double startTimeMillis = 0;
	double elapsedSeconds = 0;
	//Text view that displays the total acceleration
	TextView totalGForceView;
	String timeText;
	/**
	 file writing parameters
	 */
    private BufferedWriter logWriter;
    /**
     * When true, rows carry the local time of day instead of seconds since the start.
     */
    boolean useLocalTime;
    /**
     * CSV field separator; it becomes ";" when the locale writes decimals with a comma, so that a
     * value such as 1,23 stays in one field.
     */
    String separator = ",";
	boolean movingAverageEnabled;
    /**
     * Latest magnitude of the corrected vector, shared with the chart's progress callback.
     */
    double magnitude = 0;
    /**
     * These formats use the default locale, so the decimal character in the CSV matches
     * decimalSeparator.
     */
    DecimalFormat timeFormat = new DecimalFormat("0.000");
    DecimalFormat preciseFormat = new DecimalFormat("0.00000");
  	/**
  	 * Root of external storage; the log path is built as this directory plus
  	 * "/PhysicsToolboxSuitePro/accelerometer_log.csv".
  	 */
  	File storageDir = Environment.getExternalStorageDirectory();
 
    /**
     * Counts rows, not strings, added since the last batch write; each row adds five strings to
     * recordBuffer.
     */
    private int bufferedCount = 0;
    /**
     * Starts as a timestamp when recording begins, then becomes the name the user types, or
     * "accelerometer_log" if the rename fails.
     */
    private String fileName = "";
    /**
     * Holds the z series and then the total series, and is drawn with chartRenderer.
     */
    private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
    InputMethodManager inputMethodManager;
    /**
     * Pause timing in uptime milliseconds; pausedOffset builds up whole seconds that are
     * subtracted from chart time.
     */
    long pauseStartMillis=0;
    long pauseEndMillis = 0;
    long pausedMillis = 0;
    /**
     * Running total in seconds (truncated) of paused time, subtracted from elapsedTime when points
     * are added.
     */
    long pausedOffset = 0;
    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    
    /**
     * Pending CSV text: five strings per reading, the last ending in a newline, written in one
     * append when flushed.
     */
    ArrayList<String> recordBuffer = new ArrayList<String>();
   
    /**
     * 0 = running, 1 = paused; the pause button briefly makes it 2 and at once resets it to 0.
     */
    public int pauseState =0;
    // 0 = not recording, 1 = recording, 2 = stop requested
    int recordState=0;

    private String magnitudeText;
	/**
	 * historyIndex moves through 0..3 and wraps, so the two history arrays always hold the four
	 * most recent ticks.
	 */
	float[] magnitudeHistory = new float[4];
	int historyIndex = 0;

	/**
	 * Renderer for the total series, added second so that it pairs with gForceSeries at dataset
	 * index 1.
	 */
	public XYSeriesRenderer totalSeriesRenderer = new XYSeriesRenderer();
    /**
     * Builds the chart and the recording controls.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container,
                              Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_linear_acceleration, container, false);

        BottomNavigationView bottomNav = view.findViewById(R.id.bottom_navigation);
        // Bottom navigation swaps in another view of the same sensor data; the graph item keeps
        // this fragment.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // By using switch we can easily get
                // the selected fragment
                // by using there id.
                Fragment selectedFragment = null;
                int itemId = item.getItemId();
                switch (itemId) {
                    case R.id.multichart:
                        selectedFragment = new LinearAccelerometerMultipleGXYZ();
                        break;
                    case R.id.graph:
                        break;
                    case R.id.vector:
                        selectedFragment = new VectorLinearFragment();
                        break;
                }
                // It will help to replace the
                // one fragment to other.
                if (selectedFragment != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, selectedFragment);
                    transaction.commit();
                }
                // Returning false leaves the tapped item unselected in the navigation bar.
                return false;
            }
        });

        //TextViews that show x, y, and z acceleration values
        xView = view.findViewById(R.id.x_values);
        yView = view.findViewById(R.id.y_values);
        zView = view.findViewById(R.id.z_values);
        TextView rateTextView = (TextView) view.findViewById(R.id.max_range_textView);
        magnitudeView = view.findViewById(R.id.valueg);
        totalGForceView = (TextView) view.findViewById(R.id.total_g_force);
        totalGForceView.setText(getString(R.string.total_acceleration));

        //Switch to the fragment that matches the selected axes
        boolean axisLGF = true;
        boolean axisX = true;
        boolean axisY = true;
        boolean axisZ = true;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        axisLGF = prefs.getBoolean("axisLG", true);
        axisX = prefs.getBoolean("axisLX", true);
        axisY = prefs.getBoolean("axisLY", true);
        axisZ = prefs.getBoolean("axisLZ", true);
        
        // No branch matches when only the total and z are selected, or when nothing is selected,
        // so this fragment stays in place in exactly those two cases.
        if (axisLGF  && axisX && axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GXYZLinearAccelerometer newFragment = new GXYZLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && axisX && axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GXYLinearAccelerometer newFragment = new GXYLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && axisX && !axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GXZLinearAccelerometer newFragment = new GXZLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && !axisX && axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GYZLinearAccelerometer newFragment = new GYZLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && axisX && !axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GXLinearAccelerometer newFragment = new GXLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
               
        if (!axisLGF  && axisX && !axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		XLinearFragment newFragment = new XLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && !axisX && axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		YLinearFragment newFragment = new YLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && !axisX && !axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		ZLinearFragment newFragment = new ZLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && axisX && axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		LinearAccelerationFragment newFragment = new LinearAccelerationFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && axisX && axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		XYLinearFragment newFragment = new XYLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && axisX && !axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		XZLinearFragment newFragment = new XZLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && !axisX && axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		YZLinearFragment newFragment = new YZLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && !axisX && axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GYLinearAccelerometer newFragment = new GYLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && !axisX && !axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GLinearAccelerometer newFragment = new GLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
 
    //check available sensors
        sensorManager = (SensorManager) this.getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        chartRenderer.W(true);

        final FloatingActionButton fabAdd = (FloatingActionButton) view.findViewById(R.id.fab);
        final ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);
        ImageButton restartButton = (ImageButton) view.findViewById(R.id.restart_button);
        SystemClock.uptimeMillis();
        final SharedPreferences appPreferences =
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        decimalSeparator = (new DecimalFormatSymbols()).getDecimalSeparator();
		// Posting defers the relayout until the view tree has been attached and laid out.
		fabAdd.post(new Runnable() {
			@Override
			public void run() {
				fabAdd.requestLayout();
				}
			});
        //fab recording listener
		fabAdd.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    	//v23 and up requires runtime request for manifest level permission
					if (Build.VERSION.SDK_INT >= 23) {
						// The dialog answer comes back later, so the check below only passes on
						// this click if permission was already held.
						requestStoragePermission();
					}
					//check permission and determine if recording data to file
		    		int hasWritePermission = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (hasWritePermission == PackageManager.PERMISSION_GRANTED){
						File storageDir = new File(Environment.getExternalStorageDirectory()+"/PhysicsToolboxSuitePro/");
						if (!storageDir.exists()){
							//noinspection ResultOfMethodCallIgnored
							storageDir.mkdir();
						}
						// Without permission the state is not advanced, so the click neither
						// starts nor stops a recording.
						recordState++;
					}
	    			// Refreshes the separator and the time mode before the header and rows are
	    			// written.
	    			loadPreferences();
	    			final File file = new File(storageDir+"/PhysicsToolboxSuitePro/"+"accelerometer_log.csv");
					// First click: name the file from the current date and time and open the log,
					// replacing any earlier accelerometer_log.csv.
					if (recordState == 1){
						Calendar c = Calendar.getInstance();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
						fileName = sdf.format(c.getTime());
						// Removes the space between the date and time parts, so the default name
						// has no whitespace.
						fileName = fileName.replaceAll("\\s+","");
						Snackbar.make(getView(), R.string.data_recording_started, Snackbar.LENGTH_SHORT).show();
		    			// Set just before the writer opens; the first recorded row has an elapsed
		    			// time measured from here.
		    			startTimeMillis = System.currentTimeMillis();
		    			try {
	    				    logWriter =
	    				        new BufferedWriter(new FileWriter(storageDir+"/PhysicsToolboxSuitePro/"+ "accelerometer_log.csv"));	    				    
	    				    // Header order matches the five strings that onSensorChanged adds per
	    				    // reading.
	    				    logWriter.write("time"+separator+ "ax"+separator+"ay"+separator+"az"+separator+"aT"+"\n");
	    				} catch (IOException e) {
	    				    Log.e("One", "Could not write file " + e.getMessage());
	    				    // Going back to 0 means the next click tries to start again, rather
	    				    // than stop a recording whose writer is not open.
	    				    recordState = 0;
	    				    return;
	    				}
						fabAdd.setImageResource(R.drawable.ic_action_av_stop);

					}
		         
					// Second click: write the rows still buffered, close the file, then ask for a
					// name to rename and share it.
					if (recordState == 2){
		        		Snackbar.make(getView(), R.string.data_recording_stopped, Snackbar.LENGTH_SHORT).show();
		    			// Each pass stores the whole builder text in s, so after the loop s holds
		    			// all buffered rows, or "" when the buffer is empty.
		    			StringBuilder buf = new StringBuilder();
		    			String s= "";
		    			for(final String row : recordBuffer){
		    				buf.append(row);
		    				s = buf.toString();
		    			} try {
		    				logWriter.append(s);
		    				logWriter.flush();
		    				logWriter.close();
		    				recordBuffer.clear();
		    				recordState=0;
		    			} catch (IOException e) {
		    				Log.e("One", "Could not write file " + e.getMessage());
		    				// The writer is closed even when the final append or flush fails, so
		    				// the file handle is not left open.
		    				try {
		    					logWriter.close();
		    				} catch (IOException closeError) {
		    					Log.e("One", "Could not close file " + closeError.getMessage());
		    				}
		    			}
									
						// Name prompt: the field is pre-filled with the timestamp name and the
						// user can edit it before confirming.
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.file_name));
			
						// Set up the input
					    final EditText text = new EditText(getActivity().getApplicationContext());

						text.setInputType(InputType.TYPE_CLASS_TEXT);
						// The new field is empty, so m_Text ends up equal to fileName.
						String m_Text= text.getText().toString();
						m_Text= m_Text +fileName;
						text.setText("");
						text.append(m_Text);

						builder.setView(text);

						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
					        // The chosen name is saved under "fileName" in the app's default
					        // preferences.
					        fileName = text.getText().toString();
					        SharedPreferences.Editor edit = appPreferences.edit();
					        edit.putString("fileName", fileName);
					        edit.commit();
					        
							// If the rename fails, the share below uses the original file.
							File to = new File(storageDir+"/PhysicsToolboxSuitePro/"+fileName+".csv");
							// Falls back to the unrenamed log and its name so that the subject and
							// the snackbar match the file actually shared.
							if (!file.renameTo(to)) {
		            		  System.out.println("File was not successfully renamed");
		            		  to = file;
		            		  fileName = "accelerometer_log";
							}

    			    		// A content URI from the app's FileProvider, with a read grant, lets
    			    		// the receiving app open the CSV.
    			    		Uri path = FileProvider.getUriForFile(getContext(),
    			    				"net.dallatix.physicstoolboxsuitepro.provider", to);
    			    		Intent intent = new Intent(Intent.ACTION_SEND);
    						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    						intent.setType("text/plain");		    		        
    		                intent.putExtra(Intent.EXTRA_SUBJECT, fileName+".csv");
    		                intent.putExtra(Intent.EXTRA_TEXT, recordBuffer.toString());
    		                intent.putExtra(Intent.EXTRA_STREAM, path);
    		                startActivity(Intent.createChooser(intent, getString(R.string.share_file_using)));
						
    						// The action has no work of its own; tapping it just closes the
    						// indefinite snackbar.
    						View.OnClickListener myOnClickListener = new View.OnClickListener() {
    							@Override
    							public void onClick(View v) {
    							} 
    						};
    					    Snackbar.make(getView(), getString(R.string.file_saved)+" /PhysicsToolboxSuitePro/"+fileName+".csv", Snackbar.LENGTH_INDEFINITE)
    					    .setAction(getString(R.string.dismiss), myOnClickListener)
    					    .show();
							
						    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
					    }
						});
						
					    // The keyboard is forced up for the name field and hidden again in the OK
					    // handler.
					    builder.show();
					    //show keyboard
					    text.requestFocus();
					    inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					    fabAdd.setImageResource(R.drawable.ic_action_add);
		    			// The state is reset at once, without waiting for the dialog, so a further
		    			// click starts a new recording.
		    			recordState=0;
		    			recordBuffer.clear();
			        // If the recording stops while paused, the open pause is folded into
			        // pausedOffset in whole seconds, since the resume branch will not run for it.
			        if (pauseState == 1) {
			            pausedOffset += (SystemClock.uptimeMillis() - pauseStartMillis + pausedOffset) / 1000;
			        }
			        pauseState = 0;
			        imageButton.setImageResource(R.drawable.pause);
				}
		    }	
		});
        
        //play/pause button functionality
        imageButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
					// Each click adds 1: from 0 it pauses, and from 1 it reaches 2, resumes and
					// goes back to 0.
					pauseState = pauseState+1;
					if (pauseState ==1) {
						imageButton.setImageResource(R.drawable.play);
						// Pausing stops onSensorChanged from buffering rows and onProgressUpdate
						// from adding points.
						pauseStartMillis = SystemClock.uptimeMillis();
					  if (recordState == 1){ 
						  Snackbar.make(getView(), R.string.recording_paused, Snackbar.LENGTH_LONG).show();
					   }			
					}
						
					if (pauseState ==2) {
						imageButton.setImageResource(R.drawable.pause);
						pauseState=0;
						pauseEndMillis = SystemClock.uptimeMillis();
						// The earlier offset is added before dividing, so any leftover from it
						// counts toward the truncated result: with offset 2 and a 3000 ms pause,
						// 3002 / 1000 gives 3 and the offset becomes 5.
						pausedMillis = pauseEndMillis-pauseStartMillis+pausedOffset;
						// Long division truncates: a first pause of 2500 ms adds 2 seconds.
						long pauseSeconds = pausedMillis = pausedMillis/1000;
						pauseStartMillis= 0;
						pauseEndMillis = 0;
						pausedOffset = pausedOffset+pauseSeconds;
						if (recordState == 1){
							Snackbar.make(getView(), R.string.recording_resumed, Snackbar.LENGTH_LONG).show();
						}
					}		
		      }	
		});
		
		//restart button functionality
		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Stops the chart task and the sensor before handing the container to the full
					// linear-acceleration fragment.
					returnToLinearAcceleration();
			}
		});

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int densityDpi = metrics.densityDpi;

		//Set chart text size according to the dpi
		switch(densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
				chartRenderer.a0(new int[] {20, 30, 15, 0});
				chartRenderer.j1(14);
				chartRenderer.U(14);
				chartRenderer.Y(14);
				chartRenderer.Z(14);
				gForceSeries = new XYSeries("GF");
				break;
			case DisplayMetrics.DENSITY_HIGH:
				chartRenderer.a0(new int[] {20, 35, 25, 0});
				chartRenderer.j1(21);
				chartRenderer.U(21);
				chartRenderer.Y(21);
				chartRenderer.Z(21);
				gForceSeries = new XYSeries("GF");
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				chartRenderer.a0(new int[] {20, 30, 25, 0});
				chartRenderer.j1(28);
				chartRenderer.U(28);
				chartRenderer.Y(28);
				chartRenderer.Z(28);
				gForceSeries = new XYSeries("GF");
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				chartRenderer.a0(new int[] {20, 35, 40, 0});
				chartRenderer.j1(34);
				chartRenderer.U(34);
				chartRenderer.Y(34);
				chartRenderer.Z(34);
				gForceSeries = new XYSeries("G-Force");
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				chartRenderer.a0(new int[] {20, 65, 105, 0});
				chartRenderer.j1(55);
				chartRenderer.U(55);
				chartRenderer.Y(55);
				chartRenderer.Z(55);
				gForceSeries = new XYSeries("G-Force");
				break;
			// Densities not listed fall here; values strictly between 480 and 640 get the same
			// settings as the 640 case.
			default: 
				chartRenderer.a0(new int[] {20, 35, 25, 0});
				chartRenderer.j1(28);
				chartRenderer.U(28);
				chartRenderer.Y(28);
				chartRenderer.Z(28);
				gForceSeries = new XYSeries("G-Force");
				if (getResources().getDisplayMetrics().densityDpi > 480 && getResources().getDisplayMetrics().densityDpi < 640){
					chartRenderer.a0(new int[] {20, 65, 105, 0});
					chartRenderer.j1(55);
					chartRenderer.U(55);
					chartRenderer.Y(55);
					chartRenderer.Z(55);
				}
		}
		chartRenderer.X(true);
		// This series is replaced again before the dataset add below, so only that later instance
		// is charted.
		gForceSeries = new XYSeries(getString(R.string.acceleration_stand_alone));
		 
		chartRenderer.X(true);
		//chart title and axis labels
		chartRenderer.T(getString(R.string.accel_vs_time));
	 	chartRenderer.Q(true);
	 	chartRenderer.S(Color.rgb(33, 33, 33));
	 	chartRenderer.s1(this.getString(R.string.time));
	 	chartRenderer.A1(this.getString(R.string.acceleration));
	 	chartRenderer.c0(true);
	 	chartRenderer.V(true);
	 	chartRenderer.k1(Color.rgb(33, 33, 33));       
	 	chartRenderer.R(Color.WHITE);
	 	chartRenderer.l1(true, true);   
	 	chartRenderer.C1(true, true);
	 	chartRenderer.y1(Paint.Align.LEFT);
	 	
	 	String seriesTitle = getString(R.string.title_activity_accelerometer) + (dataset.e() + 1);             
	 	XYSeries series = new XYSeries(seriesTitle);
	 	seriesRenderer.f(Color.rgb(33, 150, 243));
	 	totalSeriesRenderer.f(Color.WHITE);
	 	
	 	 // Renderers are added in the same order as the series below: the blue one for z, the
	 	 // white one for the total.
	 	 chartRenderer.a(seriesRenderer);
	   	 chartRenderer.a(totalSeriesRenderer);
	   	 zSeries = new XYSeries("z");
		 gForceSeries = new XYSeries(getString(R.string.acceleration_stand_alone));
	   	 // Dataset order matters: the Update task reads series 0 (z) to position the chart window.
	   	 dataset.b(zSeries);
	   	dataset.b(gForceSeries);
	   	
		XYSeriesRenderer r = new XYSeriesRenderer();
		
		return view;
		
    }
    
    TextView magnitudeView;
    
    /**
     * Cancels the chart task and unregisters the sensor first, so no callbacks reach this fragment
     * after it is replaced.
     */
    private void returnToLinearAcceleration() {
    	updateTask.cancel(true);
    	sensorManager.unregisterListener(this);
		LinearAccelerationFragment newFragment = new LinearAccelerationFragment();
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, newFragment);
		fragmentTransaction.commit();
	}	
    
	/**
	 * Cancels the chart task so its loop ends once the fragment is detached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		updateTask.cancel(true);
	}

	/**
	 * A recording still running at destruction is finished here: buffered rows are appended and
	 * the file closed, but nothing is renamed or shared.
	 */
	@Override
	public void onDestroy() {
		if (recordState == 1) {
			sensorManager.unregisterListener(this);
			try {
				String s = "";
				for (String row : recordBuffer) {
					s += row;
				}
				logWriter.append(s);
				logWriter.close();
			} catch (IOException e) {
				Log.e("One", "Could not write file " + e.getMessage());
			}
			recordBuffer.clear();
			recordState = 0;
		}
		super.onDestroy();
	}
	 
	/**
	 * Cancels the chart task; the sensor stays registered while recording so rows keep going into
	 * the buffer and the file.
	 */
	@Override
	public void onPause() {
    	updateTask.cancel(true);
    	if (recordState !=1){
    		sensorManager.unregisterListener(this);
    	}
		super.onPause();
	}
	  
	/**
	 * Starts the chart loop, applies display and axis preferences, creates the chart once, and
	 * registers the sensor at the chosen rate.
	 */
	@Override
     public void onResume() {
        super.onResume();
        // Unregistering first stops a listener left running by onPause during a recording from
        // being registered a second time below.
        sensorManager.unregisterListener(this);
	        
        loadPreferences();
        // Only one Update loop should run, since each one adds 0.1 s to elapsedTime per tick.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
        	updateTask.cancel(true);
        	}
        updateTask = new  Update();
        updateTask.execute(getActivity().getApplicationContext());
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean axisLGF = prefs.getBoolean("axisLG", true);
        boolean axisX = prefs.getBoolean("axisLX", true);
        boolean axisY = prefs.getBoolean("axisLY", true);
		boolean axisZ = prefs.getBoolean("axisLZ", true);
		
		boolean lineSmall = prefs.getBoolean("linesmall", false);
        boolean lineMedium = prefs.getBoolean("linemedium", false);
        boolean lineLarge = prefs.getBoolean("linelarge", false);
		boolean keepscreenon = prefs.getBoolean("screen_on", false);
		// Missing keys keep the current offset, so a value set earlier in this session survives.
		offsetX =  prefs.getFloat("offsetxl", offsetX);
		offsetY =  prefs.getFloat("offsetyl", offsetY);
		offsetZ =  prefs.getFloat("offsetzl", offsetZ);
		boolean vectorDataDisplay = prefs.getBoolean("vector_data_display_linear", false);
		
		//load fft if user so chooses
		if (fftLinear) {
	   		FragmentTransaction ft = getFragmentManager().beginTransaction();
	   		FftLinearFragment newFragment = new FftLinearFragment();
	   		ft.replace(R.id.content_frame, newFragment);
	   		ft.commit();
	  	}
		//check user settings for keep screen on and adjust accordingly
		if (keepscreenon) {
	   		 getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    } else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Width 3 is the default; the checks run small, medium, large, so when several are set the
		// last one wins.
		seriesRenderer.u(3);
		totalSeriesRenderer.u(3);
		if (lineSmall) {
		seriesRenderer.u(1);
		totalSeriesRenderer.u(1);
		}
		if (lineMedium) {
		seriesRenderer.u(3);
		totalSeriesRenderer.u(3);
		}
		if (lineLarge) {
		seriesRenderer.u(5);
		totalSeriesRenderer.u(5);
		}
	
		//show only those axes selected
        if (axisLGF  && axisX && axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GXYZLinearAccelerometer newFragment = new GXYZLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && axisX && axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GXYLinearAccelerometer newFragment = new GXYLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && axisX && !axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GXZLinearAccelerometer newFragment = new GXZLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && !axisX && axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GYZLinearAccelerometer newFragment = new GYZLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && axisX && !axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GXLinearAccelerometer newFragment = new GXLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
               
        if (!axisLGF  && axisX && !axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		XLinearFragment newFragment = new XLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && !axisX && axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		YLinearFragment newFragment = new YLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && !axisX && !axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		ZLinearFragment newFragment = new ZLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && axisX && axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		LinearAccelerationFragment newFragment = new LinearAccelerationFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && axisX && axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		XYLinearFragment newFragment = new XYLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && axisX && !axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		XZLinearFragment newFragment = new XZLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (!axisLGF  && !axisX && axisY && axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		YZLinearFragment newFragment = new YZLinearFragment();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && !axisX && axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GYLinearAccelerometer newFragment = new GYLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
        if (axisLGF  && !axisX && !axisY && !axisZ) {
    		FragmentTransaction ft = getFragmentManager().beginTransaction();
    		GLinearAccelerometer newFragment = new GLinearAccelerometer();
    		ft.replace(R.id.content_frame, newFragment);
    		ft.commit();
        }
        
	 	// The chart view is built and added to the layout only once per fragment instance; later
	 	// resumes reuse it.
	 	if (chartView == null) {
	 		LinearLayout layout = (LinearLayout) getView().findViewById(R.id.chart);

	 		chartView = ChartFactory.b(getActivity(), dataset, chartRenderer);
	 		chartRenderer.V(true);
	 		chartView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// The long click counts as handled only when a series point lies under the
					// touch.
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

        // If several delay flags are set, the listener is registered once per flag.
        if (!fastestMode && !normalMode && !uiMode && !gameMode) { 
	           sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), 
	           SensorManager.SENSOR_DELAY_FASTEST);     
        	} else { 
		        if (fastestMode){
		        	sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), 
		        			                       SensorManager.SENSOR_DELAY_FASTEST);
		     	}
		        if (gameMode) {
		        	sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), 
		        			                       SensorManager.SENSOR_DELAY_GAME);
		     	}
		        if (uiMode) {
		        	sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), 
		        				                   SensorManager.SENSOR_DELAY_UI);
		     	}         
		        if (normalMode) {
		        	sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), 
		                                           SensorManager.SENSOR_DELAY_NORMAL);
				}
            } 
  	     }         
	    
	/**
	 * Must run before recording or registration, since separator, the time mode, the delay flags,
	 * the moving average and the FFT flag all come from here.
	 */
	private void loadPreferences() {
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
		   getActivity());
				 // If the locale separator is neither ',' nor '.', separator keeps its current
				 // value, ",", at first.
				 if (decimalSeparator == ',') {
					  separator = ";";
				 } if (decimalSeparator == '.') {
					 separator = ",";
				 }
				 
			useLocalTime = prefs.getBoolean("checkboxPrefLocal", 	false);
	      // check which sensor delay is set
			fastestMode = prefs.getBoolean("fastest", false);
			gameMode= prefs.getBoolean("game", false);
			uiMode =  prefs.getBoolean("ui", false);
			normalMode = prefs.getBoolean("normal", false);
			movingAverageEnabled = prefs.getBoolean("movingaverage", false);
			fftLinear = prefs.getBoolean("fftlinear", false);
	}
            
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * Corrects the reading, updates the text views, buffers a CSV row while recording and not
	 * paused, and appends the buffer to the file when the counter reaches 100.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
	    valueX = event.values[0];
	    valueY = event.values[1];
	    valueZ = event.values[2];
	    float vx = event.values[0];
	    float vy = event.values[1];
	    float vz = event.values[2];
	    
			// Both branches compute the reading minus the offset: with offset -0.2 and reading
			// 1.0, the else branch gives 1.0 + 0.2 = 1.2.
			if (offsetX > 0) {
		  		valueX = (vx - offsetX);
	  		} else valueX = (vx+ Math.abs(offsetX));
		  		
			if (offsetY > 0) {
		  		valueY = (vy - offsetY);
				} else valueY = (vy+Math.abs(offsetY));
		  		
			
		    if (offsetZ > 0) {
		  		valueZ = (vz - offsetZ);
				} else valueZ = (vz+Math.abs(offsetZ));
	  		
	    // Example: corrected values 3, 4 and 0 give a magnitude of 5, shown as "5.00".
	    magnitude = Math.sqrt((valueX*valueX)+(valueY*valueY)+(valueZ*valueZ));
		magnitudeText = twoDecimalFormat.format(magnitude);
		magnitudeView.setText(" = "+magnitudeText);
	  
	    String info = (twoDecimalFormat.format(valueX));
	    String infoy = twoDecimalFormat.format(valueY);
	    String infoz = twoDecimalFormat.format(valueZ);

	    // Five decimals for the axis columns, while the total column uses the two-decimal
	    // magnitudeText.
	    xText = (preciseFormat.format(valueX));
	    yText = preciseFormat.format(valueY);
	    zText = (preciseFormat.format(valueZ));
	    //buffer the time and acceleration values of every sensor reading;
	    //after 100 readings the buffer is appended to the file
		  if (recordState == 1 && pauseState == 0 && startOffset >= 0 && useLocalTime == false) {
           // Wall-clock seconds since recording started, to three decimals; time spent paused is
           // not subtracted, so a pause shows as a jump in this column.
           elapsedSeconds = (System.currentTimeMillis() - startTimeMillis)/1000.0;
           timeText = timeFormat.format(elapsedSeconds);
           
           		  recordBuffer.add(timeText+separator);  		
		          recordBuffer.add(xText + separator);
		          recordBuffer.add(yText + separator);
		          recordBuffer.add(zText + separator);
		          recordBuffer.add(magnitudeText+"\n");
		          
		          bufferedCount++;
		          
           }
		  // Local-time mode stamps each row with the hour, minute, second and millisecond of the
		  // reading.
		  if (recordState == 1 && pauseState == 0 && startOffset >= 0 && useLocalTime) {
			  SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
			  String	localTimeText = sdf.format(new Date());
	           
			   recordBuffer.add(localTimeText+separator);  		
		         recordBuffer.add(xText + separator);
		         recordBuffer.add(yText + separator);
		         recordBuffer.add(zText + separator);
		         recordBuffer.add(magnitudeText+"\n");
		         
		         bufferedCount++;
		          
		         }
		 // The batch is handed to the BufferedWriter, which may hold it in memory until its buffer
		 // fills or the writer is flushed or closed on stop.
		 if (bufferedCount == 100) {
			 StringBuilder buf = new StringBuilder();
				String s= "";
				// iterate through buffer array list, and write to the file
				for(final String row : recordBuffer){
					buf.append(row);
					s = buf.toString();
				}
				try {
					// On failure the batch is still cleared below, so those rows are lost from the
					// file.
					logWriter.append(s);
				} catch (IOException e) {
					e.printStackTrace();
				}
			bufferedCount =0;
			recordBuffer.clear();
		 }
	    // Display uses two decimals; trailing spaces pad the labels.
	    xView.setText("x: " + info+" ");
	    yView.setText("y: " + infoy+ " ");
	    zView.setText("z: " + infoz+"       ");
	}

	/**
	 * Updates the chart with the z and total acceleration values
	 *  from a background thread
	 */
	protected class Update extends AsyncTask<Context, Integer, String> { 
        /**
         * Loops until cancelled: sleeps 100 ms, advances elapsedTime, adjusts the renderer's range
         * while not paused, then calls publishProgress so onProgressUpdate runs on the main
         * thread.
         */
        @Override
        protected String doInBackground(Context... params) {
        	int i  =0;
        	while (true) {
        		try {
        			// cancel(true) interrupts this sleep; the exception is caught below, the loop
        			// goes round once more, and the isCancelled check then returns.
        			Thread.sleep(100);
        		 	double xr = chartRenderer.s0();
        		    double xi = chartRenderer.u0();
		       	    elapsedTime = elapsedTime + 1/10.0;
		    	    //when done or interrupted exit out of loop
		    		if (isCancelled()) {
		    			return "COMPLETE!";
		    		}
	    		    // Because && binds tighter than ||, the block is skipped only when xr and xi
	    		    // each equal plus or minus Double.MAX_VALUE.
	    		    if (xr != Double.MAX_VALUE && 
		    		    	        xr != -Double.MAX_VALUE || 
		    		    	        xi != Double.MAX_VALUE &&
		    		    	        xi != -Double.MAX_VALUE) { 	
	    		        double xMax = dataset.d(0).l();
		    		    // Keeps the gap between the two renderer values: with xMax 30, xr 25 and
		    		    // xi 5, xRange is 30 - 20 = 10.
		    		    double xRange = xMax - Math.abs((xr-xi));
			    		// While paused, the renderer is left for the user to adjust instead of
			    		// following new data.
			    		if (pauseState ==1) {
			    			chartRenderer.l1(true, true);
					    } else {
		    			chartRenderer.l1(false, true);
		    		    	chartRenderer.o1(xMax);
		    		    	chartRenderer.q1(xRange);
					    }
		    		   	}
		    		   	// i is only a counter; onProgressUpdate reads the shared fields rather
		    		   	// than this value.
		    		   	publishProgress(i);
		    		    i++;
		    		}
		    	    catch (Exception e) {
		    		    e.printStackTrace();
		    	    	}
         	}
		    
		}   
        @Override
        protected void onPreExecute(){
        	super.onPreExecute();   	
        	}
        /**
         * Adds one point per tick to each series, offset by pausedOffset; with the moving average
         * on, it adds the mean of the last four ticks, for example z values 1, 2, 3 and 6 plot as
         * 3.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
        	super.onProgressUpdate(progress);	
            if (pauseState !=1) { 
            	if (movingAverageEnabled) {
            	// Values are stored even before points are plotted, so the ring fills over the
            	// first four ticks.
            	zHistory[historyIndex] = valueZ;
            	magnitudeHistory[historyIndex] = (float) magnitude;
            		historyIndex ++;
            		if (historyIndex == 4){
            			historyIndex = 0;
            		}
            		// Points start once the fourth slot is non-zero, normally after four ticks; a
            		// z reading of exactly 0 in that slot also holds back that tick's point.
            		if (zHistory[3] != 0){
            		//return the average of 4 numbers in the array
            		zSeries.add((elapsedTime-pausedOffset),(zHistory[0]+zHistory[1]+zHistory[2]+zHistory[3])/4);
                    gForceSeries.add((elapsedTime-pausedOffset),(magnitudeHistory[0]+magnitudeHistory[1]+magnitudeHistory[2]+magnitudeHistory[3])/4);}
            		        		
           } else { 
        	   // Without the moving average, the latest reading is plotted at the tick's time.
        	   zSeries.add((elapsedTime-pausedOffset),valueZ);
        	   gForceSeries.add((elapsedTime-pausedOffset),magnitude); 
        	   }
            }
            // While this value from the z series is below 24, the renderer gets it together with
            // that value minus 21: for 10, those are 10 and -11.
            double xRange = dataset.d(0).l();
            double xElapsed = xRange - 21;
        	if (xElapsed < 3) {
        	chartRenderer.q1(xElapsed);
        	chartRenderer.o1(xRange);
        	}
		 	 if (chartView != null && pauseState !=1) {
		 		 //redraw the chart unless paused
			     chartView.c();

        	 }
          	}
        }       

	/**
	 * Shows an explanation dialog only when write permission is missing; OK then asks the system
	 * for it with request code 1.
	 */
	public void requestStoragePermission() {
		int hasWritePermission = getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		//If do not have storage permission dialog box requesting user permission
		if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
					R.style.AppCompatAlertDialogStyle);
			builder.setTitle(getString(R.string.permission_required));
			builder.setMessage(R.string.write_file_permission);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The answer arrives asynchronously, so the user has to press the record
					// button again after granting it.
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			});
			builder.show();
		}
	}
	}
