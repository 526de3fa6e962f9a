/*
 * Shows the spectrum settings screen, inflated from an XML preference resource, and attaches click
 * handlers to its link entries in onCreate. The handlers open the about screen, a store listing,
 * an email chooser, two web pages and a privacy dialog, and each returns true to mark the click
 * handled. This screen attaches no checkbox listeners, so its stored preferences are left to the
 * framework's default handling.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

public class PreferencesSpectrum extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Has to come before any content is added to the window, because a later feature request
		// makes the framework throw.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Inflates the preference tree; the findPreference lookups below depend on this running
		// first.
		addPreferencesFromResource(R.xml.preferencesspectrum);

		Preference aboutPref = findPreference("aboutus");
		aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Opens the about screen as its own activity.
				startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
				return true;
			}
		});

		Preference rate_app = findPreference("rate_app");
		rate_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Builds a market: link to the store listing and hands it to whichever app claims
				// that scheme.
				Uri uri = Uri.parse("market://details?id=net.examplelabs.physicstoolboxsuitepro");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(goToMarket);
				return true;
			}
		});

		Preference email_developer = findPreference("email_developer");
		email_developer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// ACTION_SEND with text/plain reaches mail and messaging apps. EXTRA_EMAIL takes a
				// String array, here holding one address.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String address = "support@examplelabs.example";
				sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
				// The chooser makes the system offer the app list every time.
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
				return true;
			}
		});

		Preference community = findPreference("community");
		community.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// ACTION_VIEW on an https URI goes to whichever app handles web links, showing the
				// social page.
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
				// The activity, not the application context, is passed, because the dialog must
				// attach to an activity window.
				AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesSpectrum.this, R.style.AppCompatAlertDialogStyle);
				builder.setTitle("Privacy Policy");
				// A bullet and a tab begin each permission line, and a newline, space, newline
				// sequence splits the paragraphs.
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
				// A null listener means OK just dismisses the dialog.
				builder.setPositiveButton("OK", null);
				builder.show();
				return true;
			}
		});

	}

}
