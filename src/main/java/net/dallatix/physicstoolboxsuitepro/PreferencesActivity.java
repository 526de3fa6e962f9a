/*
 * Builds the main settings screen from R.xml.preferencescreen and attaches click and change
 * listeners to its entries. The link entries send view intents for the store, website and social
 * pages, a send intent for mail, and an explicit intent for AboutUsActivity. The privacy and
 * changelog entries show AppCompat dialogs with fixed text. Two checkbox pairs, the data-location
 * pair and the fastest/normal pair, act as single choices: each listener checks its own box and
 * clears its partner before the framework applies the clicked value. No sensor listener is
 * registered here, so these choices are only stored.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.view.Window;

public class PreferencesActivity extends PreferenceActivity {
    Preference changelogPref;
    /**
     * Checkbox fields are kept so that each anonymous listener can reach its partner box.
     */
    CheckBoxPreference localPref;
    CheckBoxPreference alternatePref;
    CheckBoxPreference fastestCheck;
    CheckBoxPreference normalCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is added, so it precedes
        // super.onCreate and the preference inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // All lookups below rely on this inflation; a key absent from preferencescreen would leave
        // null and throw at the listener call that follows it.
        addPreferencesFromResource(R.xml.preferencescreen);

        Preference rateAppPref = findPreference("rate_app");
        rateAppPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Market scheme URI for the store listing; the catch covers devices with
                        // no app that can handle it, and true marks the click as handled.
                        Uri uri = Uri
                                .parse("market://details?id=APP_ID_PLACEHOLDER");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // No app on this device can open the store link.
                        }

                        return true;
                    }
                });

        Preference emailPref = findPreference("email_developer");
        emailPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // ACTION_SEND text/plain intent with recipient and subject extras, shown
                        // through a chooser so the user picks the mail app.
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("text/plain");
                        email.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[]{"support@samplelabs.example"});
                        // put the Subject in the intent
                        email.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                "Physics Toolbox Suite Pro");
                        startActivity(Intent
                                .createChooser(email, "Share via"));
                        return true;
                    }
                });

        Preference websitePref = findPreference("website");
        // The website, community and social entries each open their URL with an ACTION_VIEW
        // intent.
        websitePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("http://www.samplelabs.example"));
                startActivity(intent);
                return true;
            }
        });

        Preference communityPref = findPreference("community");
        communityPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri
                                .parse("https://www.facebook.com/SampleLabsApps/"));
                        startActivity(intent);
                        return true;
                    }
                });

        Preference twittPref = findPreference("twitt");
        twittPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri
                                .parse("https://twitter.com/samplelabs"));
                        startActivity(intent);
                        return true;
                    }
                });

        localPref = (CheckBoxPreference) findPreference("checkboxPrefLocal");

        alternatePref = (CheckBoxPreference) findPreference("checkboxPref0");
        // Both boxes are set here first; returning true then lets the framework set the clicked
        // box to newValue.
        alternatePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                alternatePref.setChecked(true);
                localPref.setChecked(false);

                return true;
            }
        });

        localPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                localPref.setChecked(true);
                alternatePref.setChecked(false);

                return true;
            }
        });

        fastestCheck = (CheckBoxPreference) findPreference("fastest");
        normalCheck = (CheckBoxPreference) findPreference("normal");

        // Same single-choice pattern for the fastest and normal keys; unlike the accelerometer
        // screen, no sensor registration follows the change.
        fastestCheck.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestCheck.setChecked(true);
                normalCheck.setChecked(false);
                return true;
            }
        });

        normalCheck.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestCheck.setChecked(false);
                normalCheck.setChecked(true);
                return true;
            }
        });


        // Fixed privacy text in an AppCompat dialog using the app's dialog style; the OK button
        // has a null listener and only dismisses.
        Preference privacyPref = findPreference("privacypolicy");
        privacyPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesActivity.this, R.style.AppCompatAlertDialogStyle);
                        alertBuilder.setTitle("Privacy Policy");
                        alertBuilder.setMessage(
                                "Downloading our apps does not require any registration of "
                                        + "personal information with Sample Labs. Sample "
                                        + "Labs does not collect any data on you or your "
                                        + "use of any of our applications after it is installed"
                                        + " onto your mobile device. After installation, any "
                                        + "physical data measurements recorded using the mobile "
                                        + "device's sensors is stored in the internal memory of "
                                        + "the mobile device, unless otherwise transmitted "
                                        + "voluntarily by the user to a third party through the"
                                        + " data export feature. Sample Labs apps do not "
                                        + "require Internet permissions.\n"
                                        + " \n"
                                        + "App Permissions Explained\n"
                                        + " \n"
                                        + "Each Sample Labs app requires different levels "
                                        + "of permissions depending upon the sensors capabilities "
                                        + "of each app. At most, the following permissions are required "
                                        + "for the following purposes:\n"
                                        + "\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)\n"
                                        + " \n"
                                        + "\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data\n"
                                        + " \n"
                                        + "\u2022\tStorage: to save and/or read recorded sensor data\n"
                                        + " \n"
                                        + "\u2022\tCamera: to control the camera flash (for the Stroboscope mode)\n"
                                        + " \n"
                                        + "\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone "
                                        + "Detector, Oscilloscope, and Spectrum Analyzer modes)\n"
                                        + " \n"
                                        + "\u2022\tOther: to control the camera flash and to prevent the mobile device "
                                        + "from entering sleep mode while collecting data\n"
                                        + " \n");
                        alertBuilder.setPositiveButton("OK", null);
                        alertBuilder.show();
                        return true;
                    }
                });

        // Shows R.string.changelog_notes under the changelog title; as with the privacy dialog, OK
        // only dismisses.
        changelogPref = findPreference("changelog");
        changelogPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesActivity.this, R.style.AppCompatAlertDialogStyle);
                        alertBuilder.setTitle(getString(R.string.changelog));
                        alertBuilder.setMessage(R.string.changelog_notes);
                        alertBuilder.setPositiveButton("OK", null);
                        alertBuilder.show();
                        return true;
                    }
                });


        // Opens AboutUsActivity through an explicit intent built on the application context.
        Preference aboutUsPref = findPreference("aboutus");
        aboutUsPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getApplicationContext(), AboutUsActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
    }



}
