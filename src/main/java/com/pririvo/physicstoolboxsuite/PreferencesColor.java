/*
 * Settings screen loaded from the color preference XML that only wires fixed entries. After
 * onCreate inflates the XML, each entry gets a click handler that either starts another activity
 * through an intent or shows a dark-themed dialog. The only state kept is the changelog preference
 * reference, and every handler returns true to mark the click as handled.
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

public class PreferencesColor extends PreferenceActivity{
	
	Preference changelogPreference;
	
    /**
     * requestWindowFeature must come before any content is created. addPreferencesFromResource
     * must run before the findPreference lookups, which would otherwise return null.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.color_preferences);

        // Opens the store listing through a market URI. The catch keeps the tap from crashing the
        // screen when nothing on the device handles that scheme.
        findPreference("rate_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                Uri uri = Uri.parse("market://details?id=com.example.physicstoolboxsuite");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    PreferencesColor.this.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No app on this device can open the listing.
                }
                return true;
            }
        });


        // Builds a plain-text send intent prefilled with the recipient and subject, and wraps it
        // in a chooser so the user picks the mail app each time.
        findPreference("email_developer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{"support@acme.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "Physics Toolbox Suite");
                {
                    PreferencesColor.this.startActivity(Intent.createChooser(emailIntent, "Share via"));
                }
                return true;
            }
        });

        // Each link entry passes an http or https URI to ACTION_VIEW and lets the system choose
        // the app that opens it.
        findPreference("website").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent openWebsite = new Intent(Intent.ACTION_VIEW);
                openWebsite.setData(Uri.parse("http://www.acme.example"));

                startActivity(openWebsite);
                return true;
            }
        });

        findPreference("community").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("https://community.acme.example/"));
                startActivity(myIntent);
                return true;
            }
        });


        findPreference("twitt").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("https://social.acme.example/"));
                startActivity(myIntent);
                return true;
            }
        });

        // Shows a fixed policy text, built from literals joined with blank-line separators, in the
        // app's dark dialog theme. The OK button has a null listener, so it only dismisses the
        // dialog.
        findPreference("privacypolicy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String policyString = "Downloading our apps does not require any registration of personal information with Acme Labs. Acme Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Acme Labs apps do not require Internet permissions." +
                        "\n \nApp Permissions Explained" +
                        "\n \nEach Acme Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:" +
                        "\n•\tLocation: to determine precise location via the GPS (for the GPS mode)" +
                        "\n \n•\tPhotos/Media/Files: to save and/or read recorded sensor data" +
                        "\n \n•\tStorage: to save and/or read recorded sensor data" +
                        "\n \n•\tCamera: to control the camera flash (for the Stroboscope mode)" +
                        "\n \n•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)"+
                        "\n \n•\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data" +
                        "\n \n";
                AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesColor.this, R.style.myScienceToolboxAlertDialogTheme_Dark);
                builder.setTitle("Privacy Policy");
                builder.setMessage(policyString);
                builder.setPositiveButton("OK", null);
                builder.create().show();
                return true;
            }
        });
		
        // Starts the about screen as a separate activity, using the application context to build
        // the intent.
        findPreference("aboutus").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                   public boolean onPreferenceClick(Preference preference)
                   {
                       Intent i = null;
                       i = new Intent(getApplicationContext(), AboutUsActivity.class);
                       PreferencesColor.this.startActivity(i);


                       return true;

                   }

                });

        // Kept as a field only so this listener can be attached. The dialog text comes from a
        // string resource, so it can change without touching this code.
        changelogPreference = (Preference) findPreference("changelog");
        
        changelogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesColor.this, R.style.myScienceToolboxAlertDialogTheme_Dark);
	        	builder.setTitle(getString(R.string.recentChanges));
	        	builder.setMessage(R.string.changeloglong);
	        	builder.setPositiveButton("OK", null);
	        	builder.create().show();
	        	return true;}
        });

	}

    
}
