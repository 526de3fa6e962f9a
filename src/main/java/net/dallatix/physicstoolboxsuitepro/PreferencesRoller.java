/*
 * Builds the roller tool's settings screen from its own XML preference resource and wires
 * listeners onto items found by key, all once in onCreate. The about, rate, email, website,
 * community, social and privacy items work as in the orientation screen: intents to other
 * activities or apps, and a fixed-text dialog. Two checkbox groups are kept as single choices by
 * listeners that set every box in the group explicitly: a local/default pair and a four-way group
 * keyed accelbaro, accelgyro, accellinear and linearbaro. The listeners read the checkbox fields
 * when a box changes, so all lookups finish before the screen takes input.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AlertDialog;

public class PreferencesRoller extends PreferenceActivity {

    /**
     * Held as fields so each group's listeners can reach the partner boxes; all six are assigned
     * in onCreate before any listener can fire.
     */
    CheckBoxPreference localPref;
    CheckBoxPreference defaultPref;
    CheckBoxPreference accelBaroPref;
    CheckBoxPreference accelGyroPref;
    CheckBoxPreference accelLinearPref;
    CheckBoxPreference linearBaroPref;

    /**
     * Each key looked up here must exist in preferences_roller, since findPreference returns null
     * for an unknown key and the following call on it would throw; the six cast keys must name
     * checkbox items.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must precede super.onCreate and addPreferencesFromResource, because window features can
        // only be requested before content is installed.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);//This will hide the title bar

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_roller);

        Preference aboutPreference = findPreference("aboutus");

        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Started through the activity's startActivity, so the application-context intent
                // needs no new-task flag.
                Intent i = new Intent(getApplicationContext(), AboutUsActivity.class);
                startActivity(i);

                return true;

            }
        });

        Preference rateMePreference = findPreference("rate_app");

        rateMePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("market://details?id=net.examplelabs.physicstoolboxsuitepro");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Only ActivityNotFoundException is caught: with no handler for the market URI the
                // tap does nothing instead of crashing.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No app on this device can open the store link.
                }
                return true;
            }
        });

        Preference emailDevPreference = findPreference("email_developer");

        emailDevPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {


            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The subject here differs from the orientation screen's subject; the recipient
                // and the chooser title are the same.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.setType("text/plain");

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,

                        new String[]{"support@examplelabs.example"});

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,

                        "Physics Toolbox Suite Pro");

                // The chooser asks the user for an app on every tap rather than using a saved
                // default.
                startActivity(Intent.createChooser(emailIntent, "Share via"));

                return true;



            }
        });

        Preference websitePreference = findPreference("website");

        websitePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // A bare view intent hands the web address to whatever app on the device handles
                // it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.examplelabs.example/#!citations/c683"));
                startActivity(i);

                return true;

            }
        });

        Preference fbPreference = findPreference("community");

        fbPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.facebook.com/ExampleLabsApps/"));
                startActivity(i);

                return true;

            }
        });

        Preference twitterPreference = findPreference("twitt");

        twitterPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://twitter.com/examplelabs"));
                startActivity(i);

                return true;

            }
        });

        localPref = (CheckBoxPreference) this.findPreference(
                "checkboxPrefLocal");

        defaultPref = (CheckBoxPreference) this.findPreference(
                "checkboxPref0");
        // Returning true accepts the change, so the framework then stores the tapped box's new
        // value under its key after the partner has been cleared.
        defaultPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                defaultPref.setChecked(true);
                localPref.setChecked(false);
                return true;
            }
        });

        localPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                localPref.setChecked(true);
                defaultPref.setChecked(false);

                return true;
            }
        });

        accelBaroPref = (CheckBoxPreference) this.findPreference(
                "accelbaro");

        accelGyroPref = (CheckBoxPreference) this.findPreference(
                "accelgyro");

        accelLinearPref = (CheckBoxPreference) this.findPreference(
                "accellinear");

        linearBaroPref = (CheckBoxPreference) this.findPreference(
                "linearbaro");

        // Four-way group: every listener sets all four boxes, one true and three false, so adding
        // a fifth option means a new field plus an extra setChecked(false) call in each of the
        // four listeners.
        accelBaroPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Setting every box explicitly, rather than only clearing the one that was checked
                // before, means the result does not depend on the group's earlier state.
                accelBaroPref.setChecked(true);
                accelGyroPref.setChecked(false);
                accelLinearPref.setChecked(false);
                linearBaroPref.setChecked(false);
                return true;
            }
        });

        accelGyroPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                accelBaroPref.setChecked(false);
                accelGyroPref.setChecked(true);
                accelLinearPref.setChecked(false);
                linearBaroPref.setChecked(false);
                return true;
            }
        });

        accelLinearPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                accelBaroPref.setChecked(false);
                accelGyroPref.setChecked(false);
                accelLinearPref.setChecked(true);
                linearBaroPref.setChecked(false);
                return true;
            }
        });

        linearBaroPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                accelBaroPref.setChecked(false);
                accelGyroPref.setChecked(false);
                accelLinearPref.setChecked(false);
                linearBaroPref.setChecked(true);
                return true;
            }
        });

        Preference privacyPolicyPreference = findPreference("privacypolicy");

        privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // PreferencesRoller.this is needed because inside the listener a plain this is the
                // listener object, and the dialog needs the activity as its context.
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesRoller.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle("Privacy Policy");
                builder.setMessage("Downloading our apps does not require any registration of personal information with Example Labs. Example Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Example Labs apps do not require Internet permissions.\n \n"
                        +"App Permissions Explained\n \n"
                        +"Each Example Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n"
                        +"•\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n"
                        +"•\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n"
                        +"•\tStorage: to save and/or read recorded sensor data\n \n"
                        +"•\tCamera: to control the camera flash (for the Stroboscope mode)\n \n"
                        +"•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n"
                        +"•\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n"
                );
                // A null listener makes OK only dismiss the dialog.
                builder.setPositiveButton("OK", null);
                builder.show();
                return true;

            }
        });
    }

}
