/*
 * Builds the ruler tool's settings screen from its XML preference resource and gives its items
 * click listeners in onCreate. Unlike the other two screens it has no checkbox groups or fields,
 * so every item either starts another activity or app, or shows the fixed-text privacy dialog.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AlertDialog;

public class PreferencesRuler extends PreferenceActivity {

    /**
     * Every key looked up must exist in preferences_ruler, or findPreference returns null and
     * setting the listener on it throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Kept ahead of super.onCreate, because window features must be requested before content
        // is installed.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);//This will hide the title bar

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_ruler);

        Preference aboutPreference = findPreference("aboutus");

        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Launched through the activity, so the application-context intent needs no
                // new-task flag.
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
                // The catch covers only the case of no app handling the market URI; the tap then
                // does nothing instead of crashing.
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
                // A text/plain send intent with recipient and subject extras, passed through a
                // chooser so the user picks the mail app on each tap.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.setType("text/plain");

                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,

                        new String[]{"support@examplelabs.example"});

                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,

                        "Physics Toolbox Suite Pro");

                startActivity(Intent.createChooser(emailIntent, "Share via"));

                return true;



            }
        });

        Preference websitePreference = findPreference("website");

        websitePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                // Unlike the orientation and roller screens, this item opens the site's root
                // address with no path.
                i.setData(Uri.parse("http://www.examplelabs.example"));
                startActivity(i);

                return true;

            }
        });

        Preference fbPreference = findPreference("community");

        fbPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // A bare view intent lets whatever app on the device handles web URIs open the
                // address.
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

        Preference privacyPolicyPreference = findPreference("privacypolicy");

        privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The builder gets PreferencesRuler.this, because inside the anonymous listener a
                // plain this is the listener object, not a context.
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesRuler.this, R.style.AppCompatAlertDialogStyle);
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
                // OK has a null listener, so it only dismisses the dialog.
                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
            }
        });
    }

}
