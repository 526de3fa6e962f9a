/*
 * Builds the GPS tool's settings screen from the prefs_gps XML and attaches a handler to each
 * actionable entry, all inside onCreate. Link-style entries hand off to other apps through view or
 * send intents, the About entry opens an in-app activity, and the privacy and changelog entries
 * build alert dialogs in place. The km/h and mph checkboxes form a pair in which exactly one is
 * checked after any user change. Both unit listeners read the two fields that onCreate fills
 * before attaching them.
 */
package com.pririvo.physicstoolboxsuite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

/**
 * Settings screen for the GPS tool. Each click handler below returns true so the click counts
 * as handled.
 */
public class PreferencesGPS extends PreferenceActivity {

	Preference changelogPreference;
	/**
	 * These are fields rather than locals because each unit's change listener must reach the other
	 * checkbox as well as its own.
	 */
	CheckBoxPreference kmhPreference, mphPreference;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is attached, so this comes ahead
		// of super.onCreate and the preference inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// This inflates the preference tree that every findPreference below searches. A key
		// missing from this resource gives null, and the listener call on that result would then
		// throw.
		addPreferencesFromResource(R.xml.prefs_gps);
		Preference rateAppPref = findPreference("rate_app");
		rateAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// this will take you to google play and show the rating app screen
				Uri uri = Uri.parse("market://details?id=com.example.physicstoolboxsuite");
				// ACTION_VIEW with a market: URI lets whichever installed store app claims that
				// scheme open the listing.
				Intent intentStart = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intentStart);
				return true;
			}
		});
		Preference emailDevPref = findPreference("email_developer");
		emailDevPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// this will open the email app
				Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
				myIntent.setType("text/plain");
				// EXTRA_EMAIL takes an array of addresses, even for a single recipient.
				myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
				myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Physics Toolbox Suite");
				// Wrapping the intent in a chooser makes the system list every app that accepts
				// text/plain sends each time, rather than using a saved default.
				startActivity(Intent.createChooser(myIntent, "Share via"));
				return true;
			}
		});
		Preference websitePref = findPreference("website");
		websitePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// this will open the website
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse("http://www.vendor.example"));
				startActivity(myIntent);
				return true;
			}
		});
		Preference communityPref = findPreference("community");
		communityPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// this will open the facebook community page
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse("https://www.facebook.com/ExampleApps/"));
				startActivity(myIntent);
				return true;
			}
		});
		Preference twittPref = findPreference("twitt");
		twittPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// this will open the twitter page
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse("https://twitter.com/exampleapps"));
				startActivity(myIntent);
				return true;
			}
		});

		// set kmh and mph checkboxes
		kmhPreference = (CheckBoxPreference) findPreference("kmh");
		// The cast assumes the "mph" entry in prefs_gps is declared as a checkbox. Any other
		// preference type fails here with a ClassCastException.
		mphPreference = (CheckBoxPreference) findPreference("mph");
		// Picking either unit checks it and clears the other. Returning false keeps the clicked box
		// from then storing newValue.
		kmhPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// The states are set outright, not toggled. Clicking an already checked km/h box
				// therefore leaves it checked instead of clearing it.
				kmhPreference.setChecked(true);
				mphPreference.setChecked(false);

				return false;
			}
		});
		mphPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// This mirrors the km/h listener: mph ends checked and km/h cleared, whatever
				// newValue the click carried.
				kmhPreference.setChecked(false);
				mphPreference.setChecked(true);

				return false;
			}
		});
		
		// Show privacy policy
		Preference privacyPolicyPref = findPreference("privacypolicy");
		privacyPolicyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// PreferencesGPS.this supplies the Context, because inside the anonymous listener
				// plain this is the listener, not the activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesGPS.this, R.style.AppCompatAlertDialogStyle);
				builder.p("Privacy Policy");
				builder.h("Downloading our apps does not require any registration of personal information with Acme Labs. Acme Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Acme Labs apps do not require Internet permissions.\n \n" +
								   "App Permissions Explained\n \n" +
								   "Each Acme Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n" +
								   "\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
								   "\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
								   "\u2022\tStorage: to save and/or read recorded sensor data\n \n" +
								   "\u2022\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
								   "\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n" +
								   "\u2022\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n");
				builder.m("OK",  null);
				builder.r();
				return true;
			}

		});
		
		//set button for About Us
		Preference aboutusPref = findPreference("aboutus");
		aboutusPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The About screen is an activity inside the app, started by explicit class rather
				// than through an intent filter.
				startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
				
				return true;
			}

		});
		// setup the changelog button
		changelogPreference = (Preference) findPreference("changelog");
		changelogPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesGPS.this, R.style.AppCompatAlertDialogStyle);

				// The title is resolved to a String here, while the body on the next line is
				// handed over as a resource id. Both come from R.string.
				builder.p(PreferencesGPS.this.getString(R.string.pref_changelog_title));
				builder.g(R.string.pref_changelog_changelog);
				builder.m("OK",  null);
				builder.r();

				return true;
			}

		});
	}



}
