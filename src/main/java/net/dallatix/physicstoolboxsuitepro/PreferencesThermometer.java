/*
 * Builds the thermometer settings screen from an XML preference resource and wires every entry in
 * a single onCreate pass. Link-style entries leave the screen through intents: a store page, an
 * email chooser and three web pages. One entry opens an in-app privacy dialog. Five groups of
 * CheckBoxPreferences are linked so that checking one box clears the others in its group. The
 * fields hold the looked-up boxes so that the change listeners, which run later on user taps, can
 * reach the sibling boxes.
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

import androidx.appcompat.app.AlertDialog;

/**
 * As a framework PreferenceActivity, the entries and their checked states come from
 * R.xml.preferences_thermometer and are kept in the default shared preferences.
 */
public class PreferencesThermometer extends PreferenceActivity {
    /**
     * Each checkbox field stays null until onCreate looks it up. The listeners read these fields
     * rather than their own Preference argument so that one handler can reset every box in its
     * group.
     */
    CheckBoxPreference fastestCheckBox;
    CheckBoxPreference normalCheckBox;
    CheckBoxPreference gameCheckBox;
    CheckBoxPreference uiCheckBox;
    CheckBoxPreference localCheckBox;
    CheckBoxPreference externalCheckBox;
    CheckBoxPreference readoutCheckBox;
    CheckBoxPreference graphCheckBox;
    CheckBoxPreference celsiusCheckBox;
    CheckBoxPreference kelvinCheckBox;
    CheckBoxPreference fahrenheitCheckBox;
    CheckBoxPreference lineSmallCheckBox;
    CheckBoxPreference lineMediumCheckBox;
    CheckBoxPreference lineLargeCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate and before addPreferencesFromResource installs
        // content, because window features cannot be requested once content is set; it removes the
        // title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);


            // Inflates the preference hierarchy. Every key passed to findPreference below must be
            // declared in this resource; otherwise the lookup returns null and the following
            // set-listener call throws a NullPointerException.
            addPreferencesFromResource(R.xml.preferences_thermometer);
            Preference rateAppBtn = findPreference("rate_app");
            rateAppBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The market scheme asks an installed store app to open the details page for
                    // the given package id.
                    Uri uri = Uri.parse("market://details?id=" + "com.example.app");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // No app on this device can open the store link.
                    }
                    // Returning true marks the click as handled, so the framework does not also
                    // fire an intent attached to the preference.
                    return true;
                }
            });


            Preference emailBtn = findPreference("email_developer");
            emailBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // ACTION_SEND with a text/plain type lets any app that accepts shared text
                    // answer. EXTRA_EMAIL is given as a String array because the platform reads
                    // that extra as an array.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{"support@developer.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
                    // Wrapping the intent in a chooser shows the app picker on every tap instead
                    // of reusing a remembered default.
                    startActivity(Intent.createChooser(emailIntent, "Share via"));
                    return true;
                }
            });

        Preference iconMainBtn = findPreference("website");
        iconMainBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The URI is set as data on a bare ACTION_VIEW intent, so the system picks
                // whichever app handles http links.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.developer.example"));
                startActivity(i);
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


        // Each group of checkboxes below behaves like a radio group: checking one unchecks the others.
        localCheckBox = (CheckBoxPreference) findPreference("checkboxPrefLocal");
        // These two keys form a two-way group. "checkboxPref0" pairs with "checkboxPrefLocal", and
        // the keys must match the XML exactly.
        externalCheckBox = (CheckBoxPreference) findPreference("checkboxPref0");

        // Returning true accepts newValue, which the framework then writes to this box after the
        // listener returns. For example, tapping an unchecked external box gives newValue true:
        // external is set true and local false, and the accepted value keeps external checked.
        externalCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                externalCheckBox.setChecked(true);
                localCheckBox.setChecked(false);
                return true;
            }
        });
        localCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                localCheckBox.setChecked(true);
                externalCheckBox.setChecked(false);
                return true;
            }

        });



                // This group has four members. Each of the four listeners below sets all four
                // boxes explicitly, so adding another option means editing every listener in the
                // group.
                fastestCheckBox = (CheckBoxPreference) findPreference("fastest");
                gameCheckBox = (CheckBoxPreference) findPreference("game");
                normalCheckBox = (CheckBoxPreference) findPreference("normal");
                uiCheckBox = (CheckBoxPreference) findPreference("ui");


                fastestCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        fastestCheckBox.setChecked(true);
                        gameCheckBox.setChecked(false);
                        normalCheckBox.setChecked(false);
                        uiCheckBox.setChecked(false);
                        return true;
                    }
                });
                gameCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Trace: tapping an unchecked game box while normal is checked sets
                        // fastest, normal and ui to false and game to true. The accepted newValue
                        // of true then leaves only game checked.
                        fastestCheckBox.setChecked(false);
                        gameCheckBox.setChecked(true);
                        normalCheckBox.setChecked(false);
                        uiCheckBox.setChecked(false);
                        return true;
                    }
                });
                normalCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        fastestCheckBox.setChecked(false);
                        gameCheckBox.setChecked(false);
                        normalCheckBox.setChecked(true);
                        uiCheckBox.setChecked(false);
                        return true;
                    }

                });
                uiCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        fastestCheckBox.setChecked(false);
                        gameCheckBox.setChecked(false);
                        normalCheckBox.setChecked(false);
                        uiCheckBox.setChecked(true);
                        return true;
                    }

                });


        // The keys "grapht" and "readaoutt" are used exactly as they appear in the resource.
        // Changing the spelling on one side only makes findPreference return null.
        graphCheckBox = (CheckBoxPreference) findPreference("grapht");
        readoutCheckBox = (CheckBoxPreference) findPreference("readaoutt");


        // The two boxes form a pair, and each listener sets both of them. Whichever box is tapped
        // while unchecked ends up as the only checked one.
        graphCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                graphCheckBox.setChecked(true);
                readoutCheckBox.setChecked(false);
                return true;
            }
        });

        readoutCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                graphCheckBox.setChecked(false);
                readoutCheckBox.setChecked(true);
                return true;
            }
        });



        // All three unit boxes must be assigned before any of their listeners runs. That holds
        // because listeners fire only on taps after onCreate returns.
        celsiusCheckBox = (CheckBoxPreference) findPreference("celcius");
        fahrenheitCheckBox = (CheckBoxPreference) findPreference("farenheit");
        kelvinCheckBox = (CheckBoxPreference) findPreference("kelvin");

        // Trace: with celcius checked, tapping farenheit gives newValue true. The listener clears
        // celcius and kelvin and sets farenheit, and the framework then applies the accepted true.
        fahrenheitCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                celsiusCheckBox.setChecked(false);
                fahrenheitCheckBox.setChecked(true);
                kelvinCheckBox.setChecked(false);
                return true;
            }
        });
        celsiusCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fahrenheitCheckBox.setChecked(false);
                celsiusCheckBox.setChecked(true);
                kelvinCheckBox.setChecked(false);
                return true;
            }
        });

        kelvinCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                celsiusCheckBox.setChecked(false);
                fahrenheitCheckBox.setChecked(false);
                kelvinCheckBox.setChecked(true);
                return true;
            }
        });





        // Three boxes for line size follow the same pattern: each listener names all three boxes
        // and sets exactly one of them to true.
        lineSmallCheckBox = (CheckBoxPreference) findPreference("linesmall");
        lineMediumCheckBox = (CheckBoxPreference) findPreference("linemedium");
        lineLargeCheckBox = (CheckBoxPreference) findPreference("linelarge");


        lineSmallCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallCheckBox.setChecked(true);
                lineMediumCheckBox.setChecked(false);
                lineLargeCheckBox.setChecked(false);
                return true;
            }
        });
        lineMediumCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallCheckBox.setChecked(false);
                lineMediumCheckBox.setChecked(true);
                lineLargeCheckBox.setChecked(false);
                return true;
            }
        });

        lineLargeCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallCheckBox.setChecked(false);
                lineMediumCheckBox.setChecked(false);
                lineLargeCheckBox.setChecked(true);
                return true;
            }
        });



        // The privacy entry opens a dialog inside this activity instead of launching an intent, so
        // it works without any other app installed.
        Preference privacyBtn = findPreference("privacypolicy");
        privacyBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The text is built inside the click handler, so a new string is created on every
                // tap. The "\n \n" pairs separate paragraphs and bullets with visible gaps.
                final String privacy = "Downloading our apps does not require any registration of personal information with Acme Labs. Acme Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Acme Labs apps do not require Internet permissions.\n \n" +
                        "App Permissions Explained\n \n" +
                        "Each Acme Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n" +
                        "•\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
                        "•\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
                        "•\tStorage: to save and/or read recorded sensor data\n \n" +
                        "•\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
                        "•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n" +
                        "•\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n";


                // PreferencesThermometer.this is needed because a plain this inside the anonymous
                // listener is the listener, not a Context. The style resource gives the dialog its
                // AppCompat look.
                AlertDialog.Builder ad = new AlertDialog.Builder(PreferencesThermometer.this, R.style.AppCompatAlertDialogStyle);
                ad.setTitle("Privacy Policy");


                ad.setMessage(privacy);


                // A null listener means tapping OK only dismisses the dialog.
                ad.setNegativeButton("OK", null);
                ad.show();

                return true;
            }
        });

    }
}
