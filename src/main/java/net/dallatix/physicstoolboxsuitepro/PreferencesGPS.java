/*
 * Builds the GPS settings screen from the preferencesgps XML resource and attaches a click handler
 * to each of its link-style entries. Those handlers open the about screen, the app's store page,
 * an email chooser, three web pages and a privacy-policy dialog. Each handler returns true, so the
 * framework treats the click as handled and does nothing further. Two change listeners keep the
 * km/h and mph checkboxes mutually exclusive. All wiring happens once in onCreate, and every
 * lookup by key assumes the XML defines that key.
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

public class PreferencesGPS extends PreferenceActivity {

    CheckBoxPreference kmhPreference;
    CheckBoxPreference mphPreference;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is attached. super.onCreate and
        // addPreferencesFromResource attach the list content, so this call has to come first or
        // the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // load the preferences from an XML file
        addPreferencesFromResource(R.xml.preferencesgps);

        //When about us button is pressed, start a new activity called about us
        Preference aboutButton = findPreference("aboutus");
        // findPreference returns null when the XML has no "aboutus" key, so this line depends on
        // the resource defining it. Every lookup below has the same dependency.
        aboutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
                return true;
            }

        });

        //When rate app button is pressed, open the app's store page
        Preference rateAppButton = findPreference("rate_app");
        rateAppButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The market: scheme is resolved by an installed store app, not by a browser.
                Uri uri = Uri.parse("market://details?id=" + "com.example.physicstoolbox");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // This is the only startActivity in the file wrapped in a try. If nothing
                    // resolves the market URI, the click still reports handled and nothing opens.
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No app on this device can open the store link.
                }
                return true;
            }

        });

        //When developer button is pressed, open email program
        Preference emailDeveloper = findPreference("email_developer");
        emailDeveloper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_SEND with a text/plain type lets any messaging or mail app offer itself
                // as a target.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // EXTRA_EMAIL is read by receiving apps as a String array of recipients, so even a
                // single address is wrapped in an array.
                String emails[] = {"support@acmelabs.example"};
                sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
                // createChooser makes the system show the app picker on every click, even if the
                // user has set a default handler.
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                return true;
            }

        });

        //When website button is pressed, open the website
        Preference website = findPreference("website");
        website.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // An ACTION_VIEW intent with an http(s) URI is normally handled by a browser. The
                // same pattern is used for the community and social links below.
                Intent intentWebsite = new Intent(Intent.ACTION_VIEW);
                intentWebsite.setData(Uri.parse("http://www.acmelabs.example"));
                startActivity(intentWebsite);
                return true;
            }

        });

        //When community button is pressed, open the community page
        Preference facebook = findPreference("community");
        facebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                facebookIntent.setData(Uri.parse("https://community.acmelabs.example/"));
                startActivity(facebookIntent);
                return true;
            }

        });
        //When twitter button is pressed, open the social media page
        Preference twitter = findPreference("twitt");
        twitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent twittIntent = new Intent(Intent.ACTION_VIEW);
                twittIntent.setData(Uri.parse("https://social.acmelabs.example/"));
                startActivity(twittIntent);
                return true;
            }

        });

        // speed unit checkboxes
        kmhPreference = (CheckBoxPreference) findPreference("kmh");
        // Both casts fail with ClassCastException unless the "kmh" and "mph" entries are declared
        // as checkboxes in the XML.
        mphPreference = (CheckBoxPreference) findPreference("mph");

        // both unit preferences cannot be on at the same time
        kmhPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // newValue is never read, so whichever box is tapped is forced on and the
                        // other is forced off. Returning true then lets the framework store
                        // newValue for the tapped box.
                        kmhPreference.setChecked(true);
                        mphPreference.setChecked(false);
                        return true;
                    }
                });

        mphPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // This mirrors the km/h listener, so at most one unit ends checked after a
                        // tap.
                        kmhPreference.setChecked(false);
                        mphPreference.setChecked(true);
                        return true;
                    }
                });

        Preference privacyPolicy = findPreference("privacypolicy");
        privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The androidx builder is given the app's AppCompatAlertDialogStyle theme and the
                // activity as context. An application context is not used here because a dialog
                // needs an activity window.
                androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesGPS.this, R.style.AppCompatAlertDialogStyle);

                // set title
                alertDialogBuilder.setTitle("Privacy Policy");

                // set dialog message
                alertDialogBuilder
                        .setMessage("Downloading our apps does not require any registration of " +
                                "personal information with Acme Labs. Acme Labs does not collect any data " +
                                "on you or your use of any of our applications after it is installed onto your mobile " +
                                "device. After installation, any physical data measurements recorded using the mobile " +
                                "device's sensors is stored in the internal memory of the mobile device, unless otherwise " +
                                "transmitted voluntarily by the user to a third party through the data export feature. " +
                                "Acme Labs apps do not require Internet permissions.\n \n" +
                                "App Permissions Explained\n \n" +
                                "Each Acme Labs app requires different levels of permissions depending upon the sensors " +
                                "capabilities of each app. At most, the following permissions are required for the following purposes:\n" +
                                "•	Location: to determine precise location via the GPS (for the GPS mode)\n \n" +
                                "•	Photos/Media/Files: to save and/or read recorded sensor data\n \n" +
                                "•	Storage: to save and/or read recorded sensor data\n \n" +
                                "•	Camera: to control the camera flash (for the Stroboscope mode)\n \n" +
                                "•	Microphone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, " +
                                "and Spectrum Analyzer modes)\n \n" +
                                "•	Other: to control the camera flash and to prevent the mobile device from entering sleep " +
                                "mode while collecting data\n \n");


                // A null listener on the positive button means pressing OK only dismisses the
                // dialog.
                alertDialogBuilder.setPositiveButton("OK", null);
                // show() creates the dialog and displays it in one step, so nothing is kept for
                // later dismissal.
                alertDialogBuilder.show();

                return true;
            }

        });
    }
}
