/*
 * Builds the hygrometer settings screen from an XML preference resource and attaches a handler to
 * each entry it uses. Link entries send view or send intents out of the app, and the privacy entry
 * shows a dialog whose text is assembled in code. Change listeners on four groups of checkboxes
 * make each group act like a set of radio buttons: choosing one box writes false to its siblings.
 * All wiring happens once in onCreate, and its steps must stay in order because every lookup needs
 * the resource to have been loaded first.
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

public class PreferencesHygrometer extends PreferenceActivity 
{
	/**
	 * Two-way choice stored under the keys checkboxPrefLocal and checkboxPref0. The listeners
	 * below set the chosen box on and the other off.
	 */
	CheckBoxPreference localCheckbox;
	CheckBoxPreference zeroCheckbox;
	
	/**
	 * Four-way update speed choice. Each of the four listeners sets its own box on and the other
	 * three off.
	 */
	CheckBoxPreference fastestCheckbox;
	CheckBoxPreference uiCheckbox;
	CheckBoxPreference normalCheckbox;
	CheckBoxPreference gameCheckbox;

	/**
	 * Two-way screen mode choice between the graph box and the readout box.
	 */
	CheckBoxPreference graphCheckbox;
	CheckBoxPreference readoutCheckbox;
	
	/**
	 * Three-way line width choice, handled the same way as the other groups.
	 */
	CheckBoxPreference smallLineCheckbox;
	CheckBoxPreference mediumLineCheckbox;
	CheckBoxPreference largeLineCheckbox;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		// A window feature can only be requested before content is added, so this call comes
		// before addPreferencesFromResource. Requesting it afterwards throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		// Inflates the preference hierarchy. Each findPreference call below looks up a key in it
		// and returns null when the key is absent, and the setter called next would then throw.
		addPreferencesFromResource(R.xml.preferences_hygrometer);

		Preference myPref = findPreference("rate_app");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
				 // The store URI names this app's package, so the store opens on this app's own
				 // details page.
				 Uri uri = Uri.parse("market://details?id=net.dallatix.physicstoolboxsuitepro");
				 Intent rateme = new Intent(Intent.ACTION_VIEW, uri);
				 // If no installed app handles the store scheme, the exception is caught and the
				 // click has no visible effect. The handler still reports the click as consumed.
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
		    	 // Builds a plain-text send intent with the recipient array and subject prefilled.
		    	 // createChooser lets the user pick the sending app from a list titled by its
		    	 // second argument.
		    	 Intent emailIntent = new Intent(Intent.ACTION_SEND);
				 emailIntent.setType("text/plain");
				 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@northwind.example"});
				 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
				 startActivity(Intent.createChooser(emailIntent, "Share via"));
		    	 
		    	 return true;
		     }
		});
		
		
		myPref = findPreference("website");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
		    	 // Opens the web page in whichever app handles view intents for that scheme.
		    	 Intent install = new Intent();
				 install.setAction(Intent.ACTION_VIEW);
				 install.setData(Uri.parse("http://www.northwind.example"));
				 startActivity(install);
		    	 
		    	 return true;
		     }
		});
		
		myPref = findPreference("community");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
		    	 // Same view-intent pattern as the website entry, aimed at a social page.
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
		
		// The casts assume these keys are declared as checkboxes in the resource. Any other
		// preference type under these keys would fail here with a ClassCastException.
		localCheckbox = (CheckBoxPreference) findPreference("checkboxPrefLocal");
		zeroCheckbox = (CheckBoxPreference) findPreference("checkboxPref0");
		
		// The change listener runs before the new value is stored. Returning true lets the
		// framework then apply newValue to the clicked box. setChecked does not call the sibling's
		// change listener, so the listeners never call each other. Example: with local on, tapping
		// zero passes true, so zero ends on and local off.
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
		
		// Mirror of the handler above, with the two boxes' roles swapped.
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
		
		
		//humidity update speed
		fastestCheckbox = (CheckBoxPreference) findPreference("fastest");
		// All four speed fields are assigned before any listener can fire, because the user cannot
		// click until onCreate returns.
		gameCheckbox = (CheckBoxPreference) findPreference("game");
		normalCheckbox = (CheckBoxPreference) findPreference("normal");
		uiCheckbox = (CheckBoxPreference) findPreference("ui");
		
		// Each speed handler writes the state of all four boxes, not just the one that was on
		// before. This leaves exactly one box on whichever was on before. Example: with normal on,
		// tapping fastest sets fastest true and the other three false.
		fastestCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				fastestCheckbox.setChecked(true);
				gameCheckbox.setChecked(false);
				normalCheckbox.setChecked(false);
				uiCheckbox.setChecked(false);
				
				return true;
			}
			
		});

		gameCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				fastestCheckbox.setChecked(false);
				gameCheckbox.setChecked(true);
				normalCheckbox.setChecked(false);
				uiCheckbox.setChecked(false);
				
				return true;
			}
			
		});

		normalCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				fastestCheckbox.setChecked(false);
				gameCheckbox.setChecked(false);
				normalCheckbox.setChecked(true);
				uiCheckbox.setChecked(false);
				
				return true;
			}
			
		});

		// The order of the setChecked calls does not matter, because none of them triggers another
		// listener.
		uiCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				fastestCheckbox.setChecked(false);
				gameCheckbox.setChecked(false);
				normalCheckbox.setChecked(false);
				uiCheckbox.setChecked(true);
				
				return true;
			}
			
		});

		
		//humidity screen mode
		graphCheckbox = (CheckBoxPreference) findPreference("graphh");
		// The keys graphh and readaouth are used exactly as spelled and must match the resource.
		readoutCheckbox = (CheckBoxPreference) findPreference("readaouth");
		
		graphCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// set it to on
				graphCheckbox.setChecked(true);
				readoutCheckbox.setChecked(false);
				
				return true;
			}
			
		});
		
		readoutCheckbox.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// set it to on
				graphCheckbox.setChecked(false);
				readoutCheckbox.setChecked(true);
				
				return true;
			}
			
		});
		
		//line width
		smallLineCheckbox = (CheckBoxPreference) findPreference("linesmall");
		// The line width group is fetched the same way. All three fields are set before the
		// listeners below are attached.
		mediumLineCheckbox = (CheckBoxPreference) findPreference("linemedium");
		largeLineCheckbox = (CheckBoxPreference) findPreference("linelarge");
		
		// Same pattern over three boxes. Example: with large on, tapping small ends with small on
		// and medium and large off.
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
				
		// This entry shows an in-app dialog instead of starting another activity.
		Preference privacy_pref = findPreference("privacypolicy");
		privacy_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() 
		{
		     public boolean onPreferenceClick(Preference preference)
		     {
		 		// The activity itself is passed as context, because a dialog needs an activity
		 		// window to attach to. The style argument sets the dialog's appearance.
		 		Builder builder = new Builder(PreferencesHygrometer.this, R.style.AppCompatAlertDialogStyle);
				
				builder.setTitle("Privacy Policy");
			
				// The message is built from fixed sentences. Each "\n \n" piece inserts a line
				// holding a single space between paragraphs and between bullets.
				StringBuilder strVal = new StringBuilder();
				strVal.append("Downloading our apps does not require any registration of personal information with Northwind Labs. ");
				strVal.append("Northwind Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. ");
				strVal.append("After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, ");
				strVal.append("unless otherwise transmitted voluntarily by the user to a third party through the data export feature. ");
				strVal.append("Northwind Labs apps do not require Internet permissions.\n \n");
				strVal.append("App Permissions Explained\n \n");
				strVal.append("Each Northwind Labs app requires different levels of permissions depending upon the sensors capabilities of each app. ");
				strVal.append("At most, the following permissions are required for the following purposes:\n");
				// Each permission entry starts with a bullet character and a tab.
				strVal.append("\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n");
				strVal.append("\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n");
				strVal.append("\u2022\tStorage: to save and/or read recorded sensor data\n \n");
				strVal.append("\u2022\tCamera: to control the camera flash (for the Stroboscope mode)\n \n");
				strVal.append("\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n");
				strVal.append("\u2022\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n");
			
				builder.setMessage(strVal.toString());
				// A null listener on the positive button means the button only closes the dialog.
				builder.setPositiveButton("OK", null);
				// show() creates and displays the dialog in one call. No reference is kept, so
				// each click builds a new dialog.
				builder.show();
		    	
		    	 return true;
		     }
		});
		
	}

}
