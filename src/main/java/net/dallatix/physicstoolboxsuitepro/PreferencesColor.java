/*
 * A settings screen whose items only launch actions: an about activity, a store page, an email
 * chooser, web pages, and dialogs with the privacy text and the changelog. The class reads and
 * stores nothing itself.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

/**
 * Holds the changelog preference as a field; every other item is looked up and wired once in
 * onCreate.
 */
public class PreferencesColor extends PreferenceActivity {
    Preference changelogPreference;

    /**
     * The window feature is requested before super.onCreate, because features must be set before
     * content is added.
     */
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencesspectrum);

        // Opens the about screen as a separate activity.
        findPreference("aboutus").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent  = new Intent(getApplicationContext(), AboutUsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        // Opens the app's store page; when no app can handle the store link, the exception is
        // swallowed and the click still counts as handled.
        findPreference("rate_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("market://details?id=net.dallatix.physicstoolboxsuitepro");
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                try {
                    PreferencesColor.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on this device can open the store link.
                }
                return true;
            }
        });

        // Offers every app that accepts plain-text sends, with the recipient and subject already
        // filled in.
        findPreference("email_developer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent emailIntent = new Intent("android.intent.action.SEND");
                emailIntent.setType("text/plain");
                emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@example-software.example"});
                emailIntent.putExtra("android.intent.extra.SUBJECT", "Physics Toolbox Suite Pro");
                PreferencesColor.this.startActivity(Intent.createChooser(emailIntent, "Share via"));
                return true;
            }
        });

        // Opens the website in whatever app handles web links.
        findPreference("website").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent getWebsite = new Intent("android.intent.action.VIEW");
                getWebsite.setData(Uri.parse("http://www.example-software.example"));
                PreferencesColor.this.startActivity(getWebsite);
                return true;
            }
        });

        // Opens the social page in the default viewer for the link.
        findPreference("community").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                viewIntent.setData(Uri.parse("https://www.facebook.com/ExampleSoftwareApps/"));
                PreferencesColor.this.startActivity(viewIntent);
                return true;
            }
        });

        // Opens the second social page the same way.
        findPreference("twitt").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                viewIntent.setData(Uri.parse("https://twitter.com/examplesoftware"));
                PreferencesColor.this.startActivity(viewIntent);
                return true;
            }
        });

        // Shows the fixed policy text in an AppCompat dialog that has only an OK button.
        findPreference("privacypolicy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesColor.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle("Privacy Policy");
                builder.setMessage("Downloading our apps does not require any registration of personal information with Example Software. Example Software does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Example Software apps do not require Internet permissions.\n \n" +
                        "App Permissions Explained\n \n" +
                        "Each Example Software app requires different levels of permissions depending upon the sensors " +
                        "capabilities of each app. At most, the following permissions are required for the following " +
                        "purposes:\n" +
                        "•\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
                        "•\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
                        "•\tStorage: to save and/or read recorded sensor data\n \n" +
                        "•\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
                        "•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, " +
                        "Oscilloscope, and Spectrum Analyzer modes)\n \n" +
                        "•\tOther: to control the camera flash and to prevent the mobile device from entering " +
                        "sleep mode while collecting data\n \n");
                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
            }
        });
        // The changelog text comes from a string resource, so it can change without touching this
        // class.
        changelogPreference = findPreference("changelog");
        changelogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesColor.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.changelog));
                builder.setMessage(R.string.changelog_notes);
                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
            }
        });
    }
}
