/*
 * Builds the tone settings screen from R.xml.preferencestone and attaches click handlers to its
 * entries. One opens an about activity inside the app, and another shows a privacy dialog. The
 * others launch a store page, an email chooser and three web pages. The screen keeps no fields and
 * has no linked checkbox groups. Every handler is set up once in onCreate and runs later when the
 * user taps.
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

public class PreferencesTone extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate and before the resource adds content, because
        // window features cannot be requested after content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);


        // Each key looked up below must exist in this resource; otherwise findPreference returns
        // null and setting the listener throws.
        addPreferencesFromResource(R.xml.preferencestone);



        Preference iconMainBtn = findPreference("aboutus");
        iconMainBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The application context only supplies the package for the explicit component.
                // The call goes through this activity's startActivity, so the new screen opens on
                // the current task.
                startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
                return true;
            }
        });


        Preference rateAppBtn = findPreference("rate_app");
        rateAppBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("market://details?id=" + "com.example.app");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // If no app can open the market link, the catch swallows the exception and the
                    // tap has no visible effect.
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No app on this device can open the store link.
                }
                return true;
            }
        });


        Preference emailBtn = findPreference("email_developer");
        emailBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // EXTRA_EMAIL takes a String array, and the chooser below asks the user to pick an
                // app on every tap.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"support@developer.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
                startActivity(Intent.createChooser(emailIntent, "Share via"));
                return true;
            }
        });

        Preference communityBtn = findPreference("community");
        communityBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://community.developer.example/"));
                startActivity(i);
                return true;
            }
        });

        Preference websiteBtn = findPreference("website");
        websiteBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Plain ACTION_VIEW with an http URI lets the system choose the app that opens the
                // page.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.developer.example"));
                startActivity(i);
                return true;
            }
        });

        Preference twittBtn = findPreference("twitt");
        twittBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://social.developer.example/"));
                startActivity(i);
                return true;
            }
        });

        Preference privacyBtn = findPreference("privacypolicy");
        privacyBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The same policy text is also built in the thermometer screen, so a wording
                // change has to be made in both handlers.
                final String privacy = "Downloading our apps does not require any registration of personal information with Acme Labs. Acme Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Acme Labs apps do not require Internet permissions.\n \n" +
                        "App Permissions Explained\n \n" +
                        "Each Acme Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n" +
                        "•\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
                        "•\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
                        "•\tStorage: to save and/or read recorded sensor data\n \n" +
                        "•\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
                        "•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n" +
                        "•\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n";


                // The qualified PreferencesTone.this supplies the activity as the dialog's
                // Context; a plain this here would be the listener.
                AlertDialog.Builder ad = new AlertDialog.Builder(PreferencesTone.this, R.style.AppCompatAlertDialogStyle);
                ad.setTitle("Privacy Policy");


                ad.setMessage(privacy);


                // Passing no listener makes OK dismiss the dialog without running any other code.
                ad.setNegativeButton("OK", null);
                ad.show();


                // Returning true reports the click as handled, so no default preference action
                // runs.
                return true;
            }
        });

    }
}
