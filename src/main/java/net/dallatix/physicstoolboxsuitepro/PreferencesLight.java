/*
 * Builds the light meter settings screen from its preference resource and wires each entry it uses
 * once in onCreate. Two entries start in-app activities by explicit class, other link entries send
 * view or send intents out of the app, and the privacy entry shows a dialog whose text is
 * assembled in code. Change listeners make three groups of checkboxes mutually exclusive, in the
 * same way for each group: the chosen box is set on and its siblings off. setChecked stores each
 * sibling's new state, and the framework stores the clicked box's new value once its listener
 * returns true.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Window;

import androidx.appcompat.app.AlertDialog.Builder;

public class PreferencesLight extends PreferenceActivity 
{
	/**
	 * Two-way choice stored under checkboxPrefLocal and checkboxPref0. Only one box is left on
	 * once the user picks one.
	 */
	CheckBoxPreference localCheckbox;
	CheckBoxPreference zeroCheckbox;
	
	/**
	 * Three-way line width choice. Each listener turns its own box on and the other two off.
	 */
	CheckBoxPreference smallLineCheckbox;
	CheckBoxPreference mediumLineCheckbox;
	CheckBoxPreference largeLineCheckbox;
	
	/**
	 * Unit choice between foot-candles and lux, kept as a pair of boxes rather than a list
	 * preference.
	 */
	CheckBoxPreference footCandleCheckbox;
	CheckBoxPreference luxCheckbox;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		// This must come before the resource is loaded, because a window feature cannot be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		// Every findPreference below depends on this inflation. A key missing from the resource
		// yields null, and the listener setter called on it would throw.
		addPreferencesFromResource(R.xml.preferenceslight);

		Preference myPref = findPreference("aboutus");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
			     // An explicit intent names a class inside this app. The context only supplies the
			     // package, so the application context is enough here.
			     Intent new_intent = new Intent(getApplicationContext(),AboutUsActivity.class);
		    	 startActivity(new_intent);
		    	 
		    	 return true;
		     }
		});
		
		myPref = findPreference("rate_app");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
				 Uri uri = Uri.parse("market://details?id=net.dallatix.physicstoolboxsuitepro");
				 Intent rateme = new Intent(Intent.ACTION_VIEW, uri);
				 // If nothing on the device handles the store scheme, the click is swallowed and
				 // still reported as handled.
				 try {
				 	startActivity(rateme);
				 } catch (ActivityNotFoundException e) {
				 	// No app on this device can open the store link.
				 }
		    	 return true;
		     }
		});
		
		
		myPref = findPreference("email_developer");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
		    	 // Prefills the recipient and subject. The chooser lets the user pick which app
		    	 // sends it.
		    	 Intent emailIntent = new Intent(Intent.ACTION_SEND);
				 emailIntent.setType("text/plain");
				 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@northwind.example"});
				 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
				 startActivity(Intent.createChooser(emailIntent, "Share via"));
		    	 
		    	 return true;
		     }
		});
		
		myPref = findPreference("community");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
		    	 // Opens the social page through any app that handles view intents.
		    	 Intent install = new Intent();
				 install.setAction(Intent.ACTION_VIEW);
				 install.setData(Uri.parse("https://www.facebook.com/NorthwindLabs/"));
				 
				 startActivity(install);
		    	 
		    	 return true;
		     }
		});
		
		myPref = findPreference("twitt");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
		    	 Intent install = new Intent();
		    	 
				 install.setAction(Intent.ACTION_VIEW);
				 install.setData(Uri.parse("https://twitter.com/northwindlabs"));
				 
				 startActivity(install);
		    	 
		    	 return true;
		     }
		});
		
		myPref = findPreference("calibratelight");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
			     // Opens the sensor calibration screen in the same way as the about entry.
			     Intent new_intent = new Intent(getApplicationContext(),CalibrateLightSensorActivity.class);
		    	 startActivity(new_intent);
		    	 
		    	 return true;
		     }
		});
		
		// The casts require these keys to be checkboxes in the resource. Otherwise a
		// ClassCastException is thrown here.
		localCheckbox = (CheckBoxPreference) findPreference("checkboxPrefLocal");
		zeroCheckbox = (CheckBoxPreference) findPreference("checkboxPref0");
		
		// Sets zero on and local off. Returning true lets the framework then apply the clicked
		// box's new value. Example: with local on, tapping zero ends with zero on and local off.
		zeroCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// set it to on
				zeroCheckbox.setChecked(true);
				localCheckbox.setChecked(false);
				
				return true;
			}
			
		});
		
		localCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// set it to on
				localCheckbox.setChecked(true);
				zeroCheckbox.setChecked(false);
				
				return true;
			}
			
		});
		
		//light units
		footCandleCheckbox = (CheckBoxPreference) findPreference("footcandle");
		// Both unit fields are assigned before either listener is attached, so each listener can
		// reference the other box.
		luxCheckbox = (CheckBoxPreference) findPreference("lux");
		
		// Choosing lux clears foot-candles. setChecked does not call the other box's change
		// listener, so the two handlers never call each other.
		luxCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// set it to on
				footCandleCheckbox.setChecked(false);
				luxCheckbox.setChecked(true);
				
				return true;
			}
			
		});
		
		footCandleCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// set it to on
				footCandleCheckbox.setChecked(true);
				luxCheckbox.setChecked(false);
				
				return true;
			}
			
		});
		
		
		// This entry is wired after the unit group. That order does not change behaviour, because
		// each entry has its own listener.
		myPref = findPreference("website");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
		    	 Intent install = new Intent();
				 install.setAction(Intent.ACTION_VIEW);
				 install.setData(Uri.parse("http://www.northwind.example/#!citations/c683"));
				 startActivity(install);
		    	 
		    	 return true;
		     }
		});
		
		//line width
		smallLineCheckbox = (CheckBoxPreference) findPreference("linesmall");
		// The line width boxes are fetched together so that all three fields exist before any of
		// their listeners runs.
		mediumLineCheckbox = (CheckBoxPreference) findPreference("linemedium");
		largeLineCheckbox = (CheckBoxPreference) findPreference("linelarge");
		
		// Each width handler writes all three boxes. Example: with medium on, tapping small sets
		// small true, medium false and large false.
		smallLineCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// set it to on
				smallLineCheckbox.setChecked(true);
				mediumLineCheckbox.setChecked(false);
				largeLineCheckbox.setChecked(false);
				
				return true;
			}
			
		});
		
		mediumLineCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// set it to on
				smallLineCheckbox.setChecked(false);
				mediumLineCheckbox.setChecked(true);
				largeLineCheckbox.setChecked(false);
				
				return true;
			}
			
		});
		
		largeLineCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// set it to on
				smallLineCheckbox.setChecked(false);
				mediumLineCheckbox.setChecked(false);
				largeLineCheckbox.setChecked(true);
				
				return true;
			}
			
		});
		
		// This entry opens a dialog inside the app instead of sending an intent.
		Preference privacy_pref = findPreference("privacypolicy");
		privacy_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
		 		// The activity, not the application context, is passed, because the dialog must
		 		// attach to an activity window.
		 		Builder builder = new Builder(PreferencesLight.this, R.style.AppCompatAlertDialogStyle);
				
				builder.setTitle("Privacy Policy");
			
				// Paragraphs are separated by "\n \n", and each permission line begins with a
				// bullet and a tab.
				StringBuilder strVal = new StringBuilder();
				strVal.append("Downloading our apps does not require any registration of personal information with Northwind Labs. ");
				strVal.append("Northwind Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. ");
				strVal.append("After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, ");
				strVal.append("unless otherwise transmitted voluntarily by the user to a third party through the data export feature. ");
				strVal.append("Northwind Labs apps do not require Internet permissions.\n \n");
				strVal.append("App Permissions Explained\n \n");
				strVal.append("Each Northwind Labs app requires different levels of permissions depending upon the sensors capabilities of each app. ");
				strVal.append("At most, the following permissions are required for the following purposes:\n");
				strVal.append("\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n");
				strVal.append("\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n");
				strVal.append("\u2022\tStorage: to save and/or read recorded sensor data\n \n");
				strVal.append("\u2022\tCamera: to control the camera flash (for the Stroboscope mode)\n \n");
				strVal.append("\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n");
				strVal.append("\u2022\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n");
			
				builder.setMessage(strVal.toString());
				// A null listener leaves the OK button with its default action of closing the
				// dialog.
				builder.setPositiveButton("OK", null);
				// Builds and shows the dialog in one call. A fresh dialog is created each time the
				// entry is clicked.
				builder.show();
		    	 
		    	 return true;
		     }
		});
		
	}

	
}
