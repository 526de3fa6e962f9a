/*
 * Builds the spectrogram settings screen from an XML preference resource. Link entries open the
 * about screen, a store page, an email chooser, web pages and a privacy dialog, each returning
 * true to mark the click handled. Three groups of checkboxes act as exclusive choices: two
 * colours, three sizes named six, eight and ten, and two orientations. In each group, every box
 * has a change listener that checks it and clears its siblings. Each listener reads its sibling
 * fields when it fires, so a group's fields are all assigned before that group's listeners are
 * attached.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

public class PreferencesSpectrogram extends PreferenceActivity {

	/**
	 * Colour pair. Each box's listener clears the other, so they work as a two-way choice.
	 */
	CheckBoxPreference redSpectrogram;
	CheckBoxPreference blueSpectrogram;
	
	/**
	 * Three-way group. Each of the three listeners touches all three fields.
	 */
	CheckBoxPreference sixSpectrogram;
	CheckBoxPreference eightSpectrogram;
	CheckBoxPreference tenSpectrogram;
	
	/**
	 * Orientation pair, kept exclusive the same way as the colour pair.
	 */
	CheckBoxPreference horizontalSpectrogram;
	CheckBoxPreference verticalSpectrogram;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before any content is added to the window, since requesting a feature after
		// content exists makes the framework throw.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Inflates the preference hierarchy that every later findPreference call searches by key.
		addPreferencesFromResource(R.xml.preferencesspectrogram);

		Preference aboutPref = findPreference("aboutus");
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Starts the about screen. Returning true marks the click as consumed.
				startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
				return true;
			}
		});

		Preference rate_app = findPreference("rate_app");
		rate_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// This needs an app that handles market: URIs. Otherwise startActivity throws
				// ActivityNotFoundException, which is caught below.
				Uri uri = Uri.parse("market://details?id=com.alexmorgan.physicstoolboxsuite");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					// No app on this device can open the store link.
				}
				return true;
			}
		});

		Preference email_developer = findPreference("email_developer");
		email_developer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Any app that accepts text/plain sends can take this. The recipient goes in as a
				// one-element String array, which is the form EXTRA_EMAIL expects.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String address = "support@examplelabs.example";
				sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
				// The chooser forces the app picker to appear, even if the user earlier picked a
				// default sender.
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
				return true;
			}
		});

		Preference community = findPreference("community");
		community.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// ACTION_VIEW with an https URI is routed to whichever app handles web links.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://www.facebook.com/ExampleLabsApps/"));
				startActivity(i);
				return true;
			}
		});

		Preference website_url = findPreference("website");
		website_url.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.examplelabs.example"));
				startActivity(i);
				return true;
			}
		});

		Preference twitt = findPreference("twitt");
		twitt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://twitter.com/examplelabs"));
				startActivity(i);
				return true;
			}
		});

		Preference privacy_policy = findPreference("privacypolicy");
		privacy_policy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Uses the activity as context, because a dialog needs an activity window to
				// attach to. The style resource sets its appearance.
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesSpectrogram.this, R.style.AppCompatAlertDialogStyle);
				builder.setTitle("Privacy Policy");
				// A bullet and a tab open each permission line, and a newline, space, newline
				// sequence separates the paragraphs.
				builder.setMessage(
						"Downloading our apps does not require any registration of personal information with Example Labs. "
								+ "Example Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. "
								+ "After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, "
								+ "unless otherwise transmitted voluntarily by the user to a third party through the data export feature. "
								+ "Example Labs apps do not require Internet permissions."
								+ "\n \n"
								+ "App Permissions Explained"
								+ "\n \n"
								+ "Each Example Labs app requires different levels of permissions depending upon the sensors capabilities of each app. "
								+ "At most, the following permissions are required for the following purposes:"
								+ "\n\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)"
								+ "\n \n\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data"
								+ "\n \n\u2022\tStorage: to save and/or read recorded sensor data"
								+ "\n \n\u2022\tCamera: to control the camera flash (for the Stroboscope mode)"
								+ "\n \n\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)"
								+ "\n \n\u2022\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data"
								+ "\n \n");
				// With a null listener, OK only closes the dialog.
				builder.setPositiveButton("OK", null);
				builder.show();
				return true;
			}
		});
		
		// Both colour boxes are fetched before either listener is attached, because each listener
		// writes to both.
		redSpectrogram = (CheckBoxPreference) findPreference("red_spectrogram");
		blueSpectrogram = (CheckBoxPreference) findPreference("blue_spectrogram");

		redSpectrogram.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			// Checking red clears blue, so the colour is an exclusive choice. newValue is ignored, and
			// returning true lets the framework store the new value.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				redSpectrogram.setChecked(true);
				blueSpectrogram.setChecked(false);
				return true;
			}
		});
		
		// Mirror of the red listener: checking blue clears red.
		blueSpectrogram.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				blueSpectrogram.setChecked(true);
				redSpectrogram.setChecked(false);
				return true;
			}
		});
		
		// All three size boxes are fetched first, because each of their listeners writes to all
		// three fields.
		sixSpectrogram = (CheckBoxPreference) findPreference("six_spectrogram");
		eightSpectrogram = (CheckBoxPreference) findPreference("eight_spectrogram");
		tenSpectrogram = (CheckBoxPreference) findPreference("ten_spectrogram");
		
		// Checking six clears eight and ten. For example, checking ten after six leaves only ten
		// set, through the listener below.
		sixSpectrogram.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sixSpectrogram.setChecked(true);
				eightSpectrogram.setChecked(false);
				tenSpectrogram.setChecked(false);
				return true;
			}
		});
		
		eightSpectrogram.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				eightSpectrogram.setChecked(true);
				sixSpectrogram.setChecked(false);
				tenSpectrogram.setChecked(false);
				return true;
			}
		});
		
		// Same rule as the other two size listeners, with ten as the one left checked.
		tenSpectrogram.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				eightSpectrogram.setChecked(false);
				sixSpectrogram.setChecked(false);
				tenSpectrogram.setChecked(true);
				return true;
			}
		});
		
		
		// Both orientation boxes must be assigned before their listeners are attached, because
		// each listener clears the other box.
		horizontalSpectrogram = (CheckBoxPreference)findPreference("horizontal_spectrogram");
		verticalSpectrogram = (CheckBoxPreference)findPreference("vertical_spectrogram");
		
		// Checking horizontal clears vertical, so only one orientation stays selected.
		horizontalSpectrogram.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				horizontalSpectrogram.setChecked(true);
				verticalSpectrogram.setChecked(false);
				return true;
			}
		});
		
		// Counterpart of the horizontal listener: checking vertical clears horizontal.
		verticalSpectrogram.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				horizontalSpectrogram.setChecked(false);
				verticalSpectrogram.setChecked(true);
				return true;
			}
		});
	}
}
