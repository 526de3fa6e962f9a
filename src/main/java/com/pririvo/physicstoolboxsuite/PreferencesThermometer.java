/*
 * Settings screen for the thermometer mode. onCreate inflates a preference resource, looks up
 * entries by key and attaches listeners. Link entries start view or send intents, and the privacy
 * and changelog entries build dialogs with a shared AlertDialog style. Five groups of check boxes
 * act as exclusive choices: each box's change listener checks itself and unchecks its siblings.
 * The groups are keyed checkboxPref0/checkboxPrefLocal, fastest/game/normal/ui, grapht/readaoutt,
 * the three temperature units and the three line sizes. The listeners reach sibling boxes through
 * the fields, so onCreate fills every field before it returns, and no box can be tapped before
 * then.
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

public class PreferencesThermometer extends PreferenceActivity{
    /**
     * Check boxes are held as fields so the anonymous listeners can reach each other's siblings.
     * Each is null until findPreference fills it in onCreate.
     */
    CheckBoxPreference localPrefBox, prefBox0, fastestBox, gameBox, normalBox,
            uiBox, graphBox, readoutBox, celsiusBox, fahrenheitBox, kelvinBox,
            smallLineBox, mediumLineBox, largeLineBox;
    /**
     * Kept as a field, unlike the link entries, which are plain locals; it is looked up and wired
     * the same way.
     */
    Preference changelogPref;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is added to the window, so it comes
        // before super.onCreate and addPreferencesFromResource. Moved after the preferences are
        // inflated, it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Every key looked up below must exist in this resource. findPreference returns null for
        // an unknown key, and the listener call on the next line would then throw
        // NullPointerException.
        addPreferencesFromResource(2132082695);
        Preference button = findPreference("rate_app");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // The market: URI is opened with ACTION_VIEW. If no installed app handles that
                // scheme, startActivity throws ActivityNotFoundException, which nothing in this
                // listener catches.
                Uri uri = Uri.parse("market://details?id=com.example.physicstoolboxsuite");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                return true;
            }
        });

        Preference button2 = findPreference("email_developer");
        button2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // For ACTION_SEND, EXTRA_EMAIL must be a String array of recipients, and the
                // text/plain type limits the apps offered. createChooser makes the system list
                // those apps on every tap instead of using a saved default.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@exampleapps.example" });
                i.putExtra(Intent.EXTRA_SUBJECT, "Physics Toolbox Suite");
                startActivity(Intent.createChooser(i, "Share via"));
                return true;
            }
        });

        Preference button3 = findPreference("website");
        button3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Each link entry builds a fresh ACTION_VIEW intent with its web address as data
                // and returns true, so the click counts as handled.
                i.setData(Uri.parse("http://www.exampleapps.example"));
                startActivity(i);
                return true;
            }
        });

        Preference button4 = findPreference("community");
        button4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.facebook.com/groups/exampleapps/"));
                startActivity(i);
                return true;
            }
        });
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
        // These two boxes form an exclusive pair: tapping either one checks it and clears the
        // other.
        localPrefBox = (CheckBoxPreference) findPreference("checkboxPrefLocal");
        prefBox0 = (CheckBoxPreference) findPreference("checkboxPref0");
        prefBox0.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The tapped box is set checked and its partner cleared. Because true is returned,
                // the framework then stores the toggled value o for the tapped box after this
                // listener returns. Its final state therefore comes from o, not from this
                // setChecked.
                prefBox0.setChecked(true);
                localPrefBox.setChecked(false);
                return true;}});
        localPrefBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                localPrefBox.setChecked(true);
                prefBox0.setChecked(false);
                return true;}});

        // Four boxes, keyed fastest, game, normal and ui, form a single exclusive group.
        fastestBox = (CheckBoxPreference) findPreference("fastest");
        gameBox = (CheckBoxPreference) findPreference("game");
        normalBox = (CheckBoxPreference) findPreference("normal");
        uiBox = (CheckBoxPreference) findPreference("ui");
        fastestBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Unlike the other groups, these four listeners return false, so the framework
                // discards the toggle and keeps only what the listener set. For example, tapping
                // an already checked fastest box leaves it checked and the other three clear,
                // rather than unchecking it.
                fastestBox.setChecked(true);
                gameBox.setChecked(false);
                normalBox.setChecked(false);
                uiBox.setChecked(false);
                return false;}});

        gameBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                fastestBox.setChecked(false);
                gameBox.setChecked(true);
                normalBox.setChecked(false);
                uiBox.setChecked(false);
                return false;}});

        normalBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                fastestBox.setChecked(false);
                gameBox.setChecked(false);
                normalBox.setChecked(true);
                uiBox.setChecked(false);
                return false;}});

        uiBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                fastestBox.setChecked(false);
                gameBox.setChecked(false);
                normalBox.setChecked(false);
                uiBox.setChecked(true);
                return false;}});

        // The keys grapht and readaoutt are used exactly as spelled. Changing them here without
        // changing the resource makes findPreference return null, and values saved under the old
        // key are no longer read.
        graphBox = (CheckBoxPreference) findPreference("grapht");
        readoutBox = (CheckBoxPreference) findPreference("readaoutt");
        graphBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                graphBox.setChecked(true);
                readoutBox.setChecked(false);
                return true;}});
        readoutBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                graphBox.setChecked(false);
                readoutBox.setChecked(true);
                return true;}});

        // celcius and farenheit are likewise the stored keys and must match the resource letter
        // for letter.
        celsiusBox = (CheckBoxPreference) findPreference("celcius");
        fahrenheitBox = (CheckBoxPreference) findPreference("farenheit");
        kelvinBox = (CheckBoxPreference) findPreference("kelvin");
        // Each unit listener checks its own box, clears the other two and returns true. The order
        // in which the three listeners are attached has no effect on the outcome.
        fahrenheitBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                celsiusBox.setChecked(false);
                fahrenheitBox.setChecked(true);
                kelvinBox.setChecked(false);
                return true;}});

        celsiusBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                fahrenheitBox.setChecked(false);
                celsiusBox.setChecked(true);
                kelvinBox.setChecked(false);
                return true;}});

        kelvinBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                celsiusBox.setChecked(false);
                fahrenheitBox.setChecked(false);
                kelvinBox.setChecked(true);
                return true;}});

        // The three line-size boxes follow the same three-way pattern as the units, again
        // returning true from each listener.
        smallLineBox = (CheckBoxPreference) findPreference("linesmall");
        mediumLineBox = (CheckBoxPreference) findPreference("linemedium");
        largeLineBox = (CheckBoxPreference) findPreference("linelarge");
        smallLineBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                smallLineBox.setChecked(true);
                mediumLineBox.setChecked(false);
                largeLineBox.setChecked(false);
                return true;}});

        mediumLineBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                smallLineBox.setChecked(false);
                mediumLineBox.setChecked(true);
                largeLineBox.setChecked(false);
                return true;}});

        largeLineBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                smallLineBox.setChecked(false);
                mediumLineBox.setChecked(false);
                largeLineBox.setChecked(true);
                return true;}});

        // Opens a dialog rather than starting another app, so this entry needs no installed
        // handler.
        Preference button6 = findPreference("privacypolicy");
        button6.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // The builder takes this activity rather than the application context, since a
                // dialog needs an activity window to attach to. It also takes the AppCompat dialog
                // style resource shared by both dialogs.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreferencesThermometer.this, R.style.AppCompatAlertDialogStyle);
                alertDialogBuilder.p(
                        "Privacy Policy");
                // The policy text is one literal joined with +. Each "\n \n" leaves a space-only
                // line between paragraphs, and "\t" follows each bullet.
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
        // Unlike the privacy dialog, this one's content comes from string resources. One is
        // resolved through getString before it is passed; the other is passed as a raw resource
        // ID.
        changelogPref = findPreference("changelog");
        changelogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A new builder is made on every tap, so no dialog state carries over between
                // clicks.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreferencesThermometer.this, R.style.AppCompatAlertDialogStyle);
                alertDialogBuilder.p(
                    getString(2131886268));
        alertDialogBuilder.g(2131886269);
                    alertDialogBuilder.m(
                            "OK",
                            null
                    );
                    alertDialogBuilder.r();

            return true; }});
    }
}
