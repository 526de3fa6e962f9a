/*
 * Builds the settings screen for the linear acceleration mode from a preference XML. While the
 * screen is open, it listens to the linear acceleration sensor so the rate entries can show a
 * measured rate. registerSensorListeners reads the boolean preferences fastest, game, ui and
 * normal, resets the rate counters and registers this activity through the matching SensorManager
 * fields; it runs on create, on resume and after some checkbox changes. onSensorChanged feeds each
 * event to updateSampleRate and periodically rewrites the rate summaries. Other entries open
 * activities, web pages, an email chooser or a policy dialog.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

public class PreferencesLinear extends PreferenceActivity implements SensorEventListener
{
	Preference fastestPreference;
	Preference gamePreference;
	Preference normalPreference;
	private SensorManager fastestSensorManager;
	private SensorManager gameSensorManager;
	private SensorManager uiSensorManager;
	private SensorManager normalSensorManager;
	/**
	 * Zero means no event has been counted since the last reset in registerSensorListeners;
	 * updateSampleRate then takes the current time as the start.
	 */
	private long firstSampleTime = 0;
	private long lastSampleTime = 0;
	/**
	 * Measured events per second, rounded for display in onSensorChanged; reset to zero whenever
	 * listeners are re-registered.
	 */
	protected float sampleRate = 0.0f;
	private boolean fastestMode;
	private boolean gameMode;
	private boolean uiMode;
	private boolean normalMode;
	/**
	 * Counts events since the reset, so at any call it equals the number of intervals elapsed
	 * after the first event.
	 */
	private int sampleCount = 0;
	String collectionRateLabel;
	CheckBoxPreference localCheckBox;
	CheckBoxPreference otherCheckBox;
	CheckBoxPreference fastestCheckBox;
	CheckBoxPreference gameCheckBox;
	CheckBoxPreference normalCheckBox;
	/**
	 * Last value typed in the custom rate dialog, or 0 when the text could not be parsed.
	 */
	float customSampleRate;
	
	
	// Average number of samples per second since the first sample.
	public void updateSampleRate(){
		// The first event after a reset only fixes the start time; with no elapsed interval yet,
		// the rate stays at zero.
		if (firstSampleTime == 0) firstSampleTime = System.nanoTime();
		lastSampleTime = System.nanoTime();
		// The count is read before it is incremented, so it counts intervals rather than events.
		// For example, on the eleventh event the count is 10; if 0.5 s has passed since the first
		// event, the rate is 10 / 0.5 = 20 Hz. The guard avoids dividing by a zero interval.
		if (lastSampleTime > firstSampleTime) sampleRate = sampleCount/((lastSampleTime-firstSampleTime)/1000000000.0f);
		sampleCount++;
	}
	public void showCustomRateDialog(){
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);	
		AlertDialog.Builder alert = null;
		// Material dialog theme on API 21 and later, Holo on older releases.
		if (android.os.Build.VERSION.SDK_INT >= 21)  alert = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		else alert = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
		alert.setTitle(getString(R.string.sensor_collection_rate));
		// Set an EditText view to get user input 
		final EditText input = new EditText(getApplicationContext());
		input.setTextColor(Color.WHITE);
		// Number input only; an empty field makes parseFloat throw, which is treated as 0 and
		// leads to the error branch.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			try {
				customSampleRate = Float.parseFloat(input.getText().toString());
			} catch (NumberFormatException ex) {
				customSampleRate = 0.0f;
			}
			Context context = getApplicationContext();
			// Only a positive rate is accepted and stored under "customSample". commit writes it
			// synchronously before the toast is gone.
			if (customSampleRate > 0)
			{
				Toast.makeText(context, getString(R.string.sensor_collection_rate)+" "+customSampleRate+" Hz", Toast.LENGTH_SHORT).show();
				// Save the preference values to persistent storage  
				SharedPreferences.Editor editor = settings.edit();
	            editor.putFloat("customSample", customSampleRate );
	            editor.commit();
			}
			else
			{
				Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
				// A zero or unparsable rate returns the group to fastest. setChecked persists the
				// booleans, so the following registerSensorListeners call reads fastest as true.
				fastestCheckBox.setChecked(true);
				gameCheckBox.setChecked(false);
				normalCheckBox.setChecked(false);
				registerSensorListeners();
			}
		  }
		});
		alert.show();	
		
	}
	public void registerSensorListeners()
	{
		// Clears any earlier registration of this listener before the counters restart, so the new
		// rate is measured only from events at the new delay.
		fastestSensorManager.unregisterListener(this);
		firstSampleTime = 0;
		sampleRate = 0.0f;
		sampleCount = 0;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		fastestMode = prefs.getBoolean("fastest", false);
		gameMode =  prefs.getBoolean("game", false);
		uiMode =  prefs.getBoolean("ui", false);
		normalMode =  prefs.getBoolean("normal", false);
		// When none of the four preferences is true, nothing is registered and the summaries stop
		// updating until a choice is made.
		if (fastestMode || normalMode || uiMode || gameMode)
		{
			if (fastestMode)
				fastestSensorManager.registerListener(this, fastestSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
			if (gameMode)
				gameSensorManager.registerListener(this, fastestSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
			if (uiMode)
				uiSensorManager.registerListener(this, fastestSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
			if (normalMode)
				normalSensorManager.registerListener(this, fastestSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	@Override
	public void onCreate(Bundle icicle) 
	{
		// Must run before super.onCreate and addPreferencesFromResource, because a window feature
		// cannot be requested once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferenceslinear);
		System.currentTimeMillis();
        
		findPreference("aboutus").setOnPreferenceClickListener(new OnPreferenceClickListener() {
	         @Override
	         public boolean onPreferenceClick(Preference preference) {
	         	PreferencesLinear.this.startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
	         	return true;
	         }
		});
		findPreference("rate_app").setOnPreferenceClickListener(new OnPreferenceClickListener() {
	         @Override
	         public boolean onPreferenceClick(Preference preference) {
	        	 Uri uri = Uri.parse("market://details?id=net.dallatix.physicstoolboxsuitepro");
	        	 Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	        	 // The store link opens through whichever app handles that URI scheme.
	        	 try {
	        	 	startActivity(goToMarket);
	        	 } catch (ActivityNotFoundException e) {
	        	 	// No app on this device can open the store link.
	        	 }
	         	return true;
	         }
		});
		findPreference("email_developer").setOnPreferenceClickListener(new OnPreferenceClickListener() {
	         @Override
	         public boolean onPreferenceClick(Preference preference) {
	        	//create the send intent 	
	        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        	String recipient = "support@examplelabs.example";
	        	 //set the type 
	        	sendIntent.setType("text/plain");
	        	 //add the message
	        	sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient}); 
	        	// The subject line is fixed; the recipient is passed as a one-element array, as
	        	// EXTRA_EMAIL requires.
	        	sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
	        	 //start the chooser for sharing
	        	PreferencesLinear.this.startActivity(Intent.createChooser(sendIntent, "Share via")); 
	         	return true;
	         }
		});
		findPreference("website").setOnPreferenceClickListener(new OnPreferenceClickListener() {
	         @Override
	         public boolean onPreferenceClick(Preference preference) {
	        	 Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	        	 browserIntent.setData(Uri.parse("http://www.examplelabs.example")); 
	        	 PreferencesLinear.this.startActivity(browserIntent);   
	         	return true;
	         }
		});
		findPreference("community").setOnPreferenceClickListener(new OnPreferenceClickListener() {
	         @Override
	         public boolean onPreferenceClick(Preference preference) {
	        	 Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	        	 browserIntent.setData(Uri.parse("https://www.facebook.com/ExampleLabsApps/")); 
	        	 PreferencesLinear.this.startActivity(browserIntent);   
	         	return true;
	         }
		});	
		findPreference("twitt").setOnPreferenceClickListener(new OnPreferenceClickListener() {
	         @Override
	         public boolean onPreferenceClick(Preference preference) {
	        	 Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	        	 browserIntent.setData(Uri.parse("https://twitter.com/examplelabs")); 
	        	 PreferencesLinear.this.startActivity(browserIntent);
	         	return true;
	         }
		});	
		findPreference("calibratelinear").setOnPreferenceClickListener(new OnPreferenceClickListener() {
	         @Override
	         public boolean onPreferenceClick(Preference preference) {
	        	 PreferencesLinear.this.startActivity(new Intent(getApplicationContext(), CalibrateLinearActivity.class));
	         	return true;
	         }
		});
		localCheckBox = (CheckBoxPreference) findPreference("checkboxPrefLocal");
		otherCheckBox = (CheckBoxPreference) findPreference("checkboxPref0");
		// Makes the two storage checkboxes exclusive. The listener writes both states, and
		// returning true then lets the framework apply newValue to the tapped box.
		otherCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	otherCheckBox.setChecked(true);
		    	localCheckBox.setChecked(false);
		    	return true;
		    }
		});
		localCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	localCheckBox.setChecked(true);
		    	otherCheckBox.setChecked(false);
		    	return true;
		    }
		});
		fastestPreference = findPreference("fastest");
		gamePreference = findPreference("game");
		findPreference("ui");
		normalPreference = findPreference("normal");
		// Each SensorManager field is fetched separately from the sensor service, and each one
		// serves one delay mode in registerSensorListeners.
		fastestSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		gameSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		uiSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		normalSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		fastestSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
		// Called before the rate checkbox fields below are assigned. It reads only preferences, so
		// those fields are not needed yet.
		registerSensorListeners();
		collectionRateLabel = getString(R.string.sensor_collection_rate);
		
		fastestCheckBox = ((CheckBoxPreference) findPreference("fastest"));
		gameCheckBox = ((CheckBoxPreference) findPreference("game"));
		normalCheckBox = ((CheckBoxPreference) findPreference("normal"));
						
		// Fastest, game and normal form a radio group. Each listener writes all three states
		// before calling registerSensorListeners, so the preferences it reads already reflect the
		// choice.
		fastestCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	fastestCheckBox.setChecked(true);
		    	gameCheckBox.setChecked(false);
		    	normalCheckBox.setChecked(false);		    	
		    	registerSensorListeners();
		    	return true;
		    }
		});		
		// Choosing game does not re-register by itself. The dialog stores a positive rate, and
		// only an invalid entry falls back to fastest and re-registers.
		gameCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	fastestCheckBox.setChecked(false);
		    	gameCheckBox.setChecked(true);
		    	normalCheckBox.setChecked(false);
		    	showCustomRateDialog();
		    	return true;
		    }
		});		
		normalCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		    @Override
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	fastestCheckBox.setChecked(false);
		    	gameCheckBox.setChecked(false);
		    	normalCheckBox.setChecked(true);
		    	registerSensorListeners();		    	
		    	return true;
		    }
		});		
		
		findPreference("privacypolicy").setOnPreferenceClickListener(new OnPreferenceClickListener() {
	         @Override
	         public boolean onPreferenceClick(Preference preference) {
	        	 // Uses the AppCompat builder with the app's own dialog style; the null listener
	        	 // on OK just dismisses the dialog.
	        	 androidx.appcompat.app.AlertDialog.Builder _explain = new androidx.appcompat.app.AlertDialog.Builder(PreferencesLinear.this,R.style.AppCompatAlertDialogStyle);
			        _explain.setTitle("Privacy Policy");
			        _explain.setMessage("Downloading our apps does not require any registration of personal information with Example Labs. Example Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Example Labs apps do not require Internet permissions.\n \nApp Permissions Explained\n \nEach Example Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n\u2022\tStorage: to save and/or read recorded sensor data\n \n\u2022\tCamera: to control the camera flash (for the Stroboscope mode)\n \n\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n\u2022\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n");
			        _explain.setPositiveButton("OK", null);
			        _explain.show();

	         	return true;
	         }
		});
	} 	
	@Override
    public void onPause() 
	{
		// Stops events while the screen is hidden; onResume registers again and restarts the rate
		// measurement from zero.
		fastestSensorManager.unregisterListener(this);
		super.onPause();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		registerSensorListeners();
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The count is incremented inside this call, so the modulo check below sees the count
		// including the current event.
		updateSampleRate();
		// Rounding turns, for example, 19.6 into 20 for the summary text.
		int sr = Math.round(sampleRate);		
		// Refresh the summaries every ninth sample
		if (sampleCount % 9 == 0)
		{
			// With fastest selected, its summary shows the live rate, and the other two get their
			// fixed descriptions. The check passes on the 9th, 18th, 27th events and so on after
			// each reset.
			if (fastestCheckBox.isChecked())
			{
				fastestPreference.setSummary(collectionRateLabel+": "+sr+" Hz");
				gamePreference.setSummary(getString(R.string.game_collection));
				normalPreference.setSummary(getString(R.string.ui_collect));
			}
			
			// A new click listener is installed on every refresh. Returning true reports the click
			// as handled.
			gameCheckBox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				 @Override
				 public boolean onPreferenceClick(Preference preference) 
				 {
					 return true;
				 }
			});
				 
				 
			// With normal selected, its summary shows a fixed 1 Hz label rather than the measured
			// rate. When game is selected, neither branch runs and the summaries keep their last
			// text.
			if (normalCheckBox.isChecked())
			{
				normalPreference.setSummary(collectionRateLabel+": 1 Hz");
				gamePreference.setSummary(getString(R.string.game_collection));
				fastestPreference.setSummary(getString(R.string.fastest_collection));
			}
		}
	}
}
