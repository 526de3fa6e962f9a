/*
 * Builds the sound settings screen from an XML preference resource and wires up every entry once,
 * in onCreate. Link entries open other screens, a store page, an email chooser, web pages or a
 * privacy dialog, and each click handler returns true to mark the click as handled. Two groups of
 * checkboxes behave as exclusive choices: a pair, and a set of three line sizes. In each group, a
 * change listener checks the chosen box and clears its siblings. Those listeners read the checkbox
 * fields when a change arrives, so every field in a group is looked up before any listener can
 * fire.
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

public class PreferencesSound extends PreferenceActivity {

	/**
	 * These are fields rather than locals because each listener in a group reads its sibling boxes
	 * later, when the user changes one, long after onCreate has returned.
	 */
	CheckBoxPreference checkBox0;
	CheckBoxPreference smallLine;
	CheckBoxPreference mediumLine;
	CheckBoxPreference largeLine;

	CheckBoxPreference localCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is placed in the window, or the
		// framework throws. That is why this call comes before super.onCreate and the resource
		// inflation.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Inflates the preference tree. Each findPreference call below searches only this inflated
		// hierarchy, so the lookups must come after it.
		addPreferencesFromResource(R.xml.preferencessound);

		Preference aboutPref = findPreference("aboutus");
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Opens the about screen as its own activity. Returning true tells the framework
				// the click was consumed.
				startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
				return true;
			}
		});

		Preference rate_app = findPreference("rate_app");
		rate_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// This needs an installed app that handles market: URIs. Otherwise startActivity
				// throws ActivityNotFoundException, which is caught below.
				Uri uri = Uri.parse("market://details?id=net.examplelabs.physicstoolboxsuitepro");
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
				// ACTION_SEND with a text/plain type lets any mail or messaging app take the
				// request. EXTRA_EMAIL must be a String array, even for a single recipient.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String address = "support@examplelabs.example";
				sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
				// Wrapping the intent in a chooser makes the system show the app picker each time
				// instead of silently reusing a default handler.
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
				return true;
			}
		});

		Preference community = findPreference("community");
		community.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// A bare ACTION_VIEW with an https URI goes to whichever app handles web links,
				// usually a browser, which shows the social page.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://www.facebook.com/ExampleLabsApps/"));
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

		// Looked up before checkBox0's listener is attached, because that listener clears this box
		// when it fires.
		localCheckBox = (CheckBoxPreference) findPreference("checkboxPrefLocal");

		checkBox0 = (CheckBoxPreference) findPreference("checkboxPref0");
		checkBox0.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			// Checking either box forces it on and clears localCheckBox, so the two act as
			// exclusive options. newValue is not consulted, and returning true lets
			// the framework store it.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				checkBox0.setChecked(true);
				localCheckBox.setChecked(false);
				return true;
			}
		});

		// Mirrors checkBox0's listener: checking this box clears checkBox0, so at most one of the
		// pair ends up checked.
		localCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				localCheckBox.setChecked(true);
				checkBox0.setChecked(false);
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

		// All three size boxes are fetched before any listener is attached, because every one of
		// the three listeners writes to all three fields.
		smallLine = (CheckBoxPreference) findPreference("linesmall");
		mediumLine = (CheckBoxPreference) findPreference("linemedium");
		largeLine = (CheckBoxPreference) findPreference("linelarge");

		// Checking small clears medium and large. With matching listeners on the other two,
		// checking large after small leaves only large set.
		smallLine.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				smallLine.setChecked(true);
				mediumLine.setChecked(false);
				largeLine.setChecked(false);
				return true;
			}
		});

		mediumLine.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				smallLine.setChecked(false);
				mediumLine.setChecked(true);
				largeLine.setChecked(false);
				return true;
			}
		});

		largeLine.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				smallLine.setChecked(false);
				mediumLine.setChecked(false);
				largeLine.setChecked(true);
				return true;
			}
		});
		
		Preference calibrateSound = findPreference("calibratesound");
		calibrateSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Opens the sound calibration screen as a separate activity.
				startActivity(new Intent(getApplicationContext(), CalibrateSoundActivity.class));
				return true;
			}
		});

		Preference privacy_policy = findPreference("privacypolicy");
		privacy_policy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// The builder gets the activity itself rather than the application context,
				// because a dialog must attach to an activity window. The style resource sets its
				// appearance.
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesSound.this, R.style.AppCompatAlertDialogStyle);
				builder.setTitle("Privacy Policy");
				// The notice is one concatenated literal. A bullet character and a tab start each
				// permission item, and a newline, space, newline sequence separates the
				// paragraphs.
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
				// Passing null as the click listener means OK simply dismisses the dialog.
				builder.setPositiveButton("OK", null);
				builder.show();
				return true;
			}
		});

	}

}
