/*
 * Settings screen for the tone mode. onCreate inflates its own preference resource and gives each
 * link entry a click listener that starts a view, send or explicit activity intent. The privacy
 * and changelog entries open dialogs instead. It holds no check boxes, so no listener touches
 * another preference. Every callback only builds an intent or a dialog and returns true to mark
 * the click handled.
 */
package com.pririvo.physicstoolboxsuite;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

public class PreferencesTone extends PreferenceActivity{
    /**
     * The only field; all other preferences are locals used just long enough to attach their
     * listeners.
     */
    Preference changelogPref;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate and the inflation below, since a window feature cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Each key passed to findPreference must exist in this resource, or the following listener
        // call throws NullPointerException on the null result.
        addPreferencesFromResource(2132082708);
        Preference button = findPreference("rate_app");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {       
                // startActivity throws ActivityNotFoundException when no app handles market: URIs,
                // so it is caught here.
                Uri uri = Uri.parse("market://details?id=com.example.physicstoolboxsuite");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No app can open the link; the tap is ignored.
                }
                // Returned even after the catch has swallowed a failure, so the tap counts as
                // handled either way.
                return true;
            }
        });

        Preference button2 = findPreference("email_developer");
        button2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Recipients go in EXTRA_EMAIL as a String array, and createChooser shows the list
                // of matching apps on every tap.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@exampleapps.example" });
                i.putExtra(Intent.EXTRA_SUBJECT, "Physics Toolbox Suite");
                startActivity(Intent.createChooser(i, "Share via"));
                return true;
            }
        });
        Preference button4 = findPreference("community");
        button4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Unlike the rate entry, this call has no try block, so an
                // ActivityNotFoundException would propagate out of the listener.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.facebook.com/exampleapps/"));
                startActivity(i);
                return true;
            }
        });
        
        Preference button3 = findPreference("website");
        button3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.exampleapps.example"));
                startActivity(i);
                return true;
            }
        });
        // Built the same way as the website and community entries: a fresh ACTION_VIEW intent per
        // tap.
        Preference button5 = findPreference("twitt");
        button5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://twitter.com/exampleapps"));
                startActivity(i);
                return true;
            }
        });
        Preference button7 = findPreference("aboutus");
        button7.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // An explicit intent that names AboutUsActivity directly. The application context
                // only supplies the package, and the activity itself starts the intent.
                Intent i2 = new Intent(getApplicationContext(), AboutUsActivity.class);
                startActivity(i2);
                return true; }});
        Preference button6 = findPreference("privacypolicy");
        button6.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Built on this activity, because a dialog needs an activity window, with the same
                // style resource as the changelog dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreferencesTone.this, R.style.AppCompatAlertDialogStyle);
                // This first call gets a resolved string resource here, whereas the thermometer
                // screen passes a literal at the same point; the body text after it is identical
                // in both.
                alertDialogBuilder.p(
                        getString(2131886925));
                alertDialogBuilder.h("Downloading our apps does not require any registration " +
                        "of personal information with Example Apps. Example Apps does not " +
                        "collect any data on you or your use of any of our applications after it is " +
                        "installed onto your mobile device. After installation, any physical data " +
                        "measurements recorded using the mobile device's sensors is stored in the " +
                        "internal memory of the mobile device, unless otherwise transmitted voluntarily " +
                        "by the user to a third party through the data export feature. Example Apps " +
                        "apps do not require Internet permissions.\n \n" +
                        "App Permissions Explained\n \n" +
                        "Each Example Apps app requires different levels of permissions depending " +
                        "upon the sensors capabilities of each app. At most, the following permissions " +
                        "are required for the following purposes:\n" +
                        "•\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
                        "•\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
                        "•\tStorage: to save and/or read recorded sensor data\n \n" +
                        "•\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
                        "•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, " +
                        "Oscilloscope, and Spectrum Analyzer modes)\n \n" +
                        "•\tOther: to control the camera flash and to prevent the mobile device from " +
                        "entering sleep mode while collecting data\n \n");

                alertDialogBuilder.m(
                        "OK",
                        null
                );
                alertDialogBuilder.r();
                return true;
            }
        });
        changelogPref = findPreference("changelog");
        changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreferencesTone.this, R.style.AppCompatAlertDialogStyle);
                alertDialogBuilder.p(
                        getString(2131886268));
                // Takes the resource ID directly rather than a string resolved with getString.
                alertDialogBuilder.g(2131886269);

                alertDialogBuilder.m(
                        "OK",
                        null
                );
                alertDialogBuilder.r();

                return true; }});

    }
}
