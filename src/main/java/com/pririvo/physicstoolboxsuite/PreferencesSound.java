/*
 * Builds a settings screen from an XML resource, connects its link and info entries to click
 * handlers, and makes two groups of checkboxes act as single-choice selectors. The link handlers
 * fire implicit intents to an app store, a mail chooser or a browser, or start the about screen.
 * The privacy and changelog entries open dialogs instead. The checkbox fields are shared between
 * listeners. Each group listener sets every box in its group directly, then returns false so the
 * framework does not apply its own toggle on top. All wiring happens in onCreate, after the XML is
 * loaded.
 */
package com.pririvo.physicstoolboxsuite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Window;

import androidx.appcompat.app.AlertDialog.Builder;

public class PreferencesSound extends PreferenceActivity {

	/**
	 * Paired with pref0CheckBox; after a tap on either box, the tapped one is checked and the
	 * other is not.
	 */
	CheckBoxPreference localCheckBox;
	CheckBoxPreference pref0CheckBox;
	/**
	 * Three line-size boxes, kept mutually exclusive by the listeners below.
	 */
	CheckBoxPreference lineSmallCheckBox;
	CheckBoxPreference lineMediumCheckBox;
	CheckBoxPreference lineLargeCheckBox;
	/**
	 * Changelog entry kept as a field, while the other link entries reuse the local pref variable.
	 */
	Preference changelogPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, since PreferenceActivity sets its content view there
		// and window features cannot be requested afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
    	// Must run before findPreference. Keys absent from the XML return null, and the listener
    	// call that follows then throws NullPointerException.
    	addPreferencesFromResource(R.xml.preferences_sound);
    	android.preference.Preference pref = (android.preference.Preference) findPreference("rate_app");
    	//this sets a listener on this preference
    	pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(android.preference.Preference preference) {
				// Rate app
				Uri uri = Uri.parse("market://details?id=" + "com.example.physicstoolboxsuite");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				// The market: URI is handled by whichever installed app claims that scheme.
				startActivity(goToMarket);
				// Returning true marks the click as handled, so Preference does not launch any
				// intent declared for this entry in the XML.
				return true;
			}});
    	pref = (android.preference.Preference) findPreference("email_developer");
    	pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(android.preference.Preference preference) {
				//Email developer
				Intent i = new Intent(Intent.ACTION_SEND);
			    // The plain-text MIME type decides which apps the chooser offers.
			    i.setType("text/plain");
			    // EXTRA_EMAIL expects a String array, even with a single recipient.
			    i.putExtra(android.content.Intent.EXTRA_EMAIL,
			              new String[] { "support@vendor.example"});
			    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Physics Toolbox Suite");
			    // The chooser asks the user to pick an app each time, under the given title.
			    startActivity(Intent.createChooser(i, "Share via"));
				return true;
			}
    	});
    	pref = (android.preference.Preference) findPreference("community");
    	pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(android.preference.Preference preference) {
				//Join the community - facebook
				String url = "https://www.facebook.com/examplepage/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
    	});
    	pref = (android.preference.Preference) findPreference("twitt");
    	pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(android.preference.Preference preference) {
                //open twitter
            	String url = "https://twitter.com/examplepage";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
            	return true;
            }
    	});
    	pref = (android.preference.Preference) findPreference("aboutus");
    	pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(android.preference.Preference preference) {
                //about us
            	startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
            	return true;
            }
        });
    	
    	// Checking one of these two boxes unchecks the other
    	localCheckBox = (CheckBoxPreference) findPreference("checkboxPrefLocal");
    	// Both lookups happen before either listener is set, because each listener writes to the
    	// other box's field.
    	pref0CheckBox = (CheckBoxPreference) findPreference("checkboxPref0");
    	  pref0CheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  @Override
                  public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                	  // Forces this box on even when the tap would uncheck it. Tapping an already
                	  // checked box gives newValue false, which is ignored, so the pair never ends
                	  // up with both boxes off.
                	  pref0CheckBox.setChecked(true);
                	  localCheckBox.setChecked(false);
                      // Returning false stops the framework from applying newValue. The setChecked
                      // calls above have already updated both boxes and persisted their values.
                      return false;
                  }
              }
    	  );
    	  
  	  // The same rule as the listener above, with the roles of the two boxes swapped.
  	  localCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
          	  localCheckBox.setChecked(true);
          	  pref0CheckBox.setChecked(false);
                return false;
            }
        }
    	  );
  	  
    	
    	pref = (android.preference.Preference) findPreference("website");
    	pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(android.preference.Preference preference) {
				//visit website
				String url = "http://www.vendor.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
    	});
    	// All three lookups come first, because each listener below writes to all three fields.
    	lineSmallCheckBox = (CheckBoxPreference) findPreference("linesmall");
    	lineMediumCheckBox = (CheckBoxPreference) findPreference("linemedium");
    	lineLargeCheckBox = (CheckBoxPreference) findPreference("linelarge");
    	  lineSmallCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  @Override
                  public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                	  // Example: with linesmall checked, tapping linelarge gives newValue true.
                	  // The large listener sets small and medium false and large true, then
                	  // returns false, so large stays the only choice. Tapping small while it is
                	  // already checked gives newValue false, which this listener ignores.
                	  lineSmallCheckBox.setChecked(true);
                	  lineMediumCheckBox.setChecked(false);
                	  lineLargeCheckBox.setChecked(false);
                      return false;
                  }
              }
    	  );
    	  // Same pattern for the middle box: it is set on and both neighbours are cleared,
    	  // whatever newValue is.
    	  lineMediumCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  @Override
                  public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                	  lineSmallCheckBox.setChecked(false);
                	  lineMediumCheckBox.setChecked(true);
                	  lineLargeCheckBox.setChecked(false);
                      return false;
                  }
              }
    	  );
    	  // Same pattern for the large box, again returning false so only these setChecked calls
    	  // take effect.
    	  lineLargeCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  @Override
                  public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                	  lineSmallCheckBox.setChecked(false);
                	  lineMediumCheckBox.setChecked(false);
                	  lineLargeCheckBox.setChecked(true);
                      return false;
                  }
              }
    	  );
    	pref = (android.preference.Preference) findPreference("privacypolicy");
    	pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(android.preference.Preference preference) {
                //privacy policy
            	Builder b = new Builder(PreferencesSound.this, R.style.AppCompatAlertDialogStyle);
            	String title = "Privacy Policy";
            	String message = "Downloading our apps does not require any registration of personal information with Example Software. Example Software does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Example Software apps do not require Internet permissions.\n \n" +
						"App Permissions Explained\n \n" +
						"Each Example Software app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n" +
						"\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n"+
						"\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n"+
						"\u2022\tStorage: to save and/or read recorded sensor data\n \n" +
						"\u2022\tCamera: to control the camera flash (for the Stroboscope mode)\n \n"+
						"\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n"+
						"\u2022\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n";

            	String button = "OK";
            	b.setTitle(title);
            	b.setMessage(message);
            	// A null listener makes the button only dismiss the dialog.
            	b.setPositiveButton(button, null);
            	b.show();
            	return true;
            }
        });
    	changelogPreference = (android.preference.Preference) findPreference("changelog");
    	changelogPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(android.preference.Preference preference) {
                //Change log
            	Builder b = new Builder(PreferencesSound.this, R.style.AppCompatAlertDialogStyle);
            	String title = getString(R.string.changelog);
            	String button = "OK";
            	b.setTitle(title);
            	// The builder resolves the message from the resource id, while the title is
            	// resolved above with getString.
            	b.setMessage(R.string.changelog_contents);
            	b.setPositiveButton(button, null);
            	b.show();
            	return true;
            }
        });
    }   
}
