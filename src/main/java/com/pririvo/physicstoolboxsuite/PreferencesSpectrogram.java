/*
 * Builds a settings screen from XML, connects its link and info entries to handlers, and groups
 * seven checkboxes into three single-choice sets. The sets are two boxes keyed red and blue, three
 * keyed six, eight and ten, and two keyed horizontal and vertical. Each checkbox listener checks
 * its own box and unchecks the others in its group. The red listener returns false, so only its
 * own setChecked calls take effect. The other listeners return true, which lets the framework then
 * apply the tapped box's newValue as well. All wiring runs in onCreate after the XML is loaded;
 * the fields exist so listeners can reach their group mates.
 */
package com.pririvo.physicstoolboxsuite;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Window;

import androidx.appcompat.app.AlertDialog.Builder;

public class PreferencesSpectrogram extends PreferenceActivity {

	/**
	 * The two-box group keyed red_spectrogram and blue_spectrogram; each of its listeners turns
	 * the other box off.
	 */
	CheckBoxPreference redSpectrogramCheckBox;
	CheckBoxPreference blueSpectrogramCheckBox;
	/**
	 * The three-box group; each of its listeners writes to all three fields.
	 */
	CheckBoxPreference sixSpectrogramCheckBox;
	CheckBoxPreference eightSpectrogramCheckBox;
	CheckBoxPreference tenSpectrogramCheckBox;
	/**
	 * The two-box orientation group, handled the same way as the red/blue pair.
	 */
	CheckBoxPreference horizontalSpectrogramCheckBox;
	CheckBoxPreference verticalSpectrogramCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must precede super.onCreate, because PreferenceActivity sets its content view there and
		// window features cannot be requested after that.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
    	// Must run before findPreference. Keys missing from the XML return null, and the listener
    	// call that follows then throws NullPointerException.
    	addPreferencesFromResource(R.xml.preferences_spectrogram);
    	// Uses its own local variable rather than the reused pref; none of the listeners reads
    	// either variable.
    	android.preference.Preference aboutus = (android.preference.Preference) findPreference("aboutus");
    	aboutus.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(android.preference.Preference preference) {
                //about us
            	startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
            	return true;
            }
        });
    	android.preference.Preference pref = (android.preference.Preference) findPreference("rate_app");
    	//this sets a listener on this preference
    	pref.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(android.preference.Preference preference) {
				// Rate app
				Uri uri = Uri.parse("market://details?id=" + "com.example.physicstoolboxsuite");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					// If no installed app handles the market: URI, the ActivityNotFoundException
					// is caught below and the tap does nothing visible.
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					// No app on the device can open this link.
				}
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
			    // EXTRA_EMAIL expects a String array, even for one recipient.
			    i.putExtra(android.content.Intent.EXTRA_EMAIL,
			              new String[] { "support@vendor.example"});
			    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
			    // createChooser shows a picker under the given title instead of using a default
			    // app.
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
				// No MIME type is set, so the URI scheme alone selects the app that opens it.
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
    	});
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
    	pref = (android.preference.Preference) findPreference("privacypolicy");
    	pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(android.preference.Preference preference) {
                //privacy policy
            	Builder b = new Builder(PreferencesSpectrogram.this, R.style.AppCompatAlertDialogStyle);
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
    	
    	// Each group of checkboxes below acts as a single choice
    	redSpectrogramCheckBox = (CheckBoxPreference) findPreference("red_spectrogram");
    	// Both lookups come before either listener, because each listener writes to the other
    	// box's field.
    	blueSpectrogramCheckBox = (CheckBoxPreference) findPreference("blue_spectrogram");
    	redSpectrogramCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  @Override
                  public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                	  // Example: with blue checked, tapping red gives newValue true; red is set on
                	  // and blue off. Because this listener returns false, the framework applies
                	  // nothing further. Tapping red while it is already checked gives newValue
                	  // false, which is ignored, so red stays on.
                	  redSpectrogramCheckBox.setChecked(true);
                	  blueSpectrogramCheckBox.setChecked(false);
                      return false;
                  }
              }
    	  );
    	  blueSpectrogramCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                  @Override
                  public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                	  blueSpectrogramCheckBox.setChecked(true);
                	  redSpectrogramCheckBox.setChecked(false);
                      // Returning true lets the framework call setChecked(newValue) on blue after
                      // this listener. For a tap on an unchecked blue box that value is true, the
                      // same as set here.
                      return true;
                  }
              }
    	  );
  	  sixSpectrogramCheckBox = (CheckBoxPreference) findPreference("six_spectrogram");
  	eightSpectrogramCheckBox = (CheckBoxPreference) findPreference("eight_spectrogram");
  	// All three lookups come before the listeners, because each listener writes to all three
  	// fields.
  	tenSpectrogramCheckBox = (CheckBoxPreference) findPreference("ten_spectrogram");
  	  sixSpectrogramCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		  @Override
		  public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
			  // Example: with eight checked, tapping six gives newValue true. The listener sets
			  // six on and eight and ten off, then returns true, so the framework's own
			  // setChecked(true) on six repeats the value already set.
			  sixSpectrogramCheckBox.setChecked(true);
			  eightSpectrogramCheckBox.setChecked(false);
			  tenSpectrogramCheckBox.setChecked(false);
		      return true;
		  }
	  }
	);
	eightSpectrogramCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
      	  // Same pattern for the middle box: eight on, six and ten off, then the framework applies
      	  // newValue to eight.
      	  eightSpectrogramCheckBox.setChecked(true);
      	  sixSpectrogramCheckBox.setChecked(false);
      	tenSpectrogramCheckBox.setChecked(false);
          return true;
      }
    	  }
    	  );
  	tenSpectrogramCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
    	  // The ten box clears the other two before turning itself on; returning true then hands
    	  // newValue to the framework for this box.
    	  eightSpectrogramCheckBox.setChecked(false);
    	  sixSpectrogramCheckBox.setChecked(false);
    	  tenSpectrogramCheckBox.setChecked(true);
          return true;
      }
	  }
	  );
  	
  	  // Both orientation lookups come before the listeners, because each listener writes to both
  	  // fields.
  	  horizontalSpectrogramCheckBox = (CheckBoxPreference) findPreference("horizontal_spectrogram");
  	  verticalSpectrogramCheckBox = (CheckBoxPreference) findPreference("vertical_spectrogram");
  	  horizontalSpectrogramCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
          	  // Horizontal is set on and vertical off; with return true, the framework then
          	  // applies newValue to the horizontal box.
          	  horizontalSpectrogramCheckBox.setChecked(true);
          	  verticalSpectrogramCheckBox.setChecked(false);
                return true;
            }
        }
	  );
  	  verticalSpectrogramCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
          	  // Mirror of the listener above: vertical ends up on and horizontal off when the
          	  // tapped box was unchecked.
          	  horizontalSpectrogramCheckBox.setChecked(false);
          	  verticalSpectrogramCheckBox.setChecked(true);
                return true;
            }
        }
	  );
    }   
}
