/*
 * Shows the general settings screen from the preferences XML and wires its items. Link items open
 * the store page, a mail chooser, the website and the social pages; the privacy and changelog
 * items open androidx dialogs. Two pairs of checkboxes act as single choices: reference local
 * versus zero, and fastest versus normal rate. Listeners do this by checking one box and clearing
 * the other. Nothing here touches sensors; choices are only stored through the checkbox
 * preferences.
 */
package com.pririvo.physicstoolboxsuite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

/**
 * A preference form for the app settings.
 */
public class PreferencesActivity extends PreferenceActivity {
    /**
     * Local and zero are kept as one choice by the listeners in onCreate.
     */
    CheckBoxPreference localPref;
    CheckBoxPreference zeroPref;
    /**
     * Fastest and normal form the rate pair. Game is held as a plain Preference with no listener
     * here, so it is not part of that choice.
     */
    CheckBoxPreference fastestPref;
    Preference gamePref;
    CheckBoxPreference normalPref;


    Preference changelogPref;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before content is added to the window, so it runs ahead of super.onCreate and
        // the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Must come before every findPreference call, because findPreference returns null for keys
        // not yet loaded.
        addPreferencesFromResource(R.xml.preferences);

        Preference rateApp = (Preference)findPreference("rate_app");
        rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Store listing id for this screen's rate link; the accelerometer screen uses a
                // different id.
                final String appName = "com.example.sampleapp";

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                startActivity(intent);
                return true;
            }
        });
        Preference emailDeveloper = (Preference)findPreference("email_developer");
        emailDeveloper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Send intent with type text/plain. The chooser lets the user pick the mail app
                // rather than falling to a default.
                Intent email = new Intent(Intent.ACTION_SEND);
                String[] emailArray = new String[] {"support@sampleapps.example"};
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_EMAIL, emailArray);
                email.putExtra(Intent.EXTRA_SUBJECT, "Physics Toolbox Suite");
                startActivity(Intent.createChooser(email, "Share via"));

                return true;
            }
        });

        localPref = (CheckBoxPreference)findPreference("checkboxPrefLocal");
        zeroPref = (CheckBoxPreference)findPreference("checkboxPref0");

        // Opens the website in whatever app handles a plain view intent for that address.
        Preference website = findPreference("website");
        website.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.sampleapps.example"));
                startActivity(intent);
                return true;
            }
        });
        Preference community = findPreference("community");
        community.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/SampleApps/"));
                startActivity(intent);
                return true;
            }
        });

        Preference twitt = findPreference("twitt");
        twitt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://twitter.com/sampleapps"));
                startActivity(intent);
                return true;
            }
        });

        // Checking one box clears the other; returning true lets the framework apply the change.
        zeroPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                zeroPref.setChecked(true);
                localPref.setChecked(false);
                return true;
            }
        });
        localPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                localPref.setChecked(true);
                zeroPref.setChecked(false);
                return true;
            }
        });

        // These keys match the ones registerSensorListeners reads in the accelerometer screen.
        fastestPref = (CheckBoxPreference) findPreference("fastest");
        gamePref = (Preference) findPreference("game");
        normalPref = (CheckBoxPreference) findPreference("normal");

        // Unlike the accelerometer screen, picking a rate here registers nothing; it only stores
        // the state of the pair.
        fastestPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestPref.setChecked(true);
                normalPref.setChecked(false);
                return true;
            }
        });
        normalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestPref.setChecked(false);
                normalPref.setChecked(true);
                return true;
            }
        });


        // Dialog with a fixed English policy text. The OK button has a null listener, so it only
        // dismisses the dialog.
        findPreference("privacypolicy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder;
                // The builder is the androidx one, imported above.
                builder = new AlertDialog.Builder(PreferencesActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle("Privacy Policy");
                builder.setMessage("Downloading our apps does not require any registration of personal information with Example Labs. Example Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Example Labs apps do not require Internet permissions.\n \n" +
                        "App Permissions Explained\n \n" +
                        "Each Example Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n" +
                        "•\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
                        "•\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
                        "•\tStorage: to save and/or read recorded sensor data\n \n" +
                        "•\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
                        "•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n" +
                        "•\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n");

                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
            }
        });

        // Title and body come from string resources; setMessage takes the resource id directly.
        changelogPref = (Preference) findPreference("changelog");
        changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.pref_version_changelog_title_2));
                builder.setMessage(R.string.pref_version_changelog_contents_2);

                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
            }
        });
    }
}
