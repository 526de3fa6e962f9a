/*
 * Shows the magnetometer settings screen and measures, while it is open, how often the magnetic
 * field sensor delivers samples at the chosen rate. onCreate loads the preference screen, wires
 * click handlers that open other screens, web pages or input dialogs, and makes groups of
 * checkboxes behave as single-choice sets. registerSensorListeners reads the persisted rate
 * choice, resets the rate counters and registers this activity with the sensor. Each
 * onSensorChanged call then goes through updateFrequency and refreshes the rate summaries every
 * ninth sample. onResume calls registerSensorListeners again, and onPause unregisters from the
 * main manager.
 */
package com.pririvo.physicstoolboxsuite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The activity is its own SensorEventListener, so the same instance is passed to every
 * registerListener and unregisterListener call and receives all samples.
 */
public class PreferencesMagnetometer extends PreferenceActivity implements SensorEventListener {

    private SensorManager sensorManager;
    CheckBoxPreference gaussPref;
    CheckBoxPreference microteslaPref;
    CheckBoxPreference lineSmallPref;
    CheckBoxPreference lineMediumPref;
    CheckBoxPreference lineLargePref;
    /**
     * Each of these three managers comes from the same getSystemService call as sensorManager and
     * is used only for the game, UI and normal registrations respectively.
     */
    private SensorManager gameSensorManager;
    private SensorManager uiSensorManager;
    private SensorManager normalSensorManager;
    Sensor magnetometer;

    /**
     * These flags mirror the persisted booleans under the keys "fastest", "game", "ui" and
     * "normal"; registerSensorListeners refreshes them on each call.
     */
    private boolean fastestEnabled;
    private boolean gameEnabled;
    private boolean uiEnabled;
    private boolean normalEnabled;

    /**
     * checkbox0Pref and localCheckboxPref form a two-way choice kept in step by their change
     * listeners in onCreate.
     */
    CheckBoxPreference checkbox0Pref;
    CheckBoxPreference localCheckboxPref;
    CheckBoxPreference fastestPref;
    CheckBoxPreference gamePref;
    CheckBoxPreference normalPref;
    /**
     * Text last entered in the alert dialog; it is stored unvalidated under
     * "alertValueMagnetometer".
     */
    String alertValue;
    Preference fastestSummary;
    Preference gameSummary;
    Preference uiSummary;
    Preference normalSummary;
    String unitLabel;

    // Timestamps of the first and latest samples, in nanoseconds
    private float firstNanos = 0;
    /**
     * firstNanos equal to 0 means no sample has arrived since the last reset; updateFrequency then
     * takes the current time as the start.
     */
    private float lastNanos = 0;
    // average sample rate in Hz
    protected float frequency = 0.0f;
    /**
     * Samples counted since the last reset; it feeds the rate formula and decides which samples
     * refresh the summaries.
     */
    private int sampleCount = 0;
    double startTime;
    /**
     * Rate typed into the custom sample dialog; a saved value is always above 0 and at most 100.
     */
    float customSample;

    public PreferencesMagnetometer() {
        super();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and the preference resource.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Every findPreference call below looks up a key in this resource, so it has to be loaded
        // first or the lookups return null.
        addPreferencesFromResource(R.xml.preferences_magnetometer);

        startTime = System.currentTimeMillis();
        Preference aboutus_Button = findPreference("aboutus");
        aboutus_Button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg) {
                Intent openNewActivity = new Intent(getApplicationContext(),
                        AboutUsActivity.class);
                startActivity(openNewActivity);
                return true;
            }
        });

        Preference rate_app_Button = (Preference) findPreference("rate_app");
        rate_app_Button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                // Opens the store listing through a market URI, which needs an installed app that
                // handles that scheme.
                Uri uri = Uri.parse("market://details?id=com.example.sensorsuitepro");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(marketIntent);
                return true;
            }
        });

        Preference email_developer_Button = (Preference) findPreference("email_developer");
        email_developer_Button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@brightfield-labs.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
                // The chooser lets the user pick which app sends the prefilled message.
                startActivity(Intent.createChooser(emailIntent, "Share via"));
                return true;
            }
        });

        Preference website = (Preference) findPreference("website");
        website
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference pref) {
                        Intent myWebLink = new Intent(Intent.ACTION_VIEW);
                        myWebLink.setData(Uri.parse("http://www.brightfield-labs.example"));
                        startActivity(myWebLink);
                        return true;
                    }
                });

        Preference community = (Preference) findPreference("community");
        community
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference pref) {
                        Intent myWebLink = new Intent(Intent.ACTION_VIEW);
                        myWebLink.setData(Uri.parse("https://community.brightfield-labs.example/"));
                        startActivity(myWebLink);
                        return true;
                    }
                });

        Preference twitt = (Preference) findPreference("twitt");
        twitt
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference pref) {
                        Intent myWebLink = new Intent(Intent.ACTION_VIEW);
                        myWebLink.setData(Uri.parse("https://social.brightfield-labs.example/sensorsuite"));
                        startActivity(myWebLink);
                        return true;
                    }
                });

        localCheckboxPref = (CheckBoxPreference) findPreference("checkboxPrefLocal");
        checkbox0Pref = (CheckBoxPreference) findPreference("checkboxPref0");

        // Checking either box clears the other; returning true lets the framework then apply the
        // new value to the touched box.
        checkbox0Pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                checkbox0Pref.setChecked(true);
                localCheckboxPref.setChecked(false);
                return true;
            }
        });
        localCheckboxPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                localCheckboxPref.setChecked(true);
                checkbox0Pref.setChecked(false);
                return true;
            }
        });

        // Preferences whose summaries show the sample rates
        fastestSummary = (Preference) findPreference("fastest");
        gameSummary = (Preference) findPreference("game");
        uiSummary= (Preference) findPreference("ui");
        normalSummary = (Preference) findPreference("normal");

        // Get an instance of the SensorManager
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The sensor lookup and the first registration below both need sensorManager set here.
        gameSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        uiSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        normalSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // find the magnetometer
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // register the listeners for the selected sample rate
        registerSensorListeners();

        // Label shown before the measured sample rate
        unitLabel = getString(R.string.magnetometer_label_microtesla);

        Preference Calibrate_Button = (Preference) findPreference("calibratemagnetometer");
        Calibrate_Button
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference pref) {
                        Intent openNewActivity = new Intent(getApplicationContext(),
                                CalibrateMagnetometerActivity.class);
                        startActivity(openNewActivity);
                        return true;
                    }
                });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Opens a dialog asking for a numeric alert value, which is saved to the default shared
        // preferences.
        Preference alertMagnet_Button = (Preference) findPreference("alertmagnet");
        alertMagnet_Button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(PreferencesMagnetometer.this, android.R.style.Theme_Holo_Dialog);
                final float scale = getResources().getDisplayMetrics().density;

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(PreferencesMagnetometer.this, android.R.style.Theme_Material_Dialog_Alert);
                builder.setTitle(getString(R.string.magnetometer_alert_dialog_title));
                // Set up the input
                final EditText input = new EditText(getApplicationContext());
                input.setTextColor(Color.WHITE);
                // A number-class input type brings up a numeric keyboard for the value.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertValue = input.getText().toString();
                        Toast.makeText(getApplicationContext(), getString(R.string.pressure_set_alert) + " " + alertValue, Toast.LENGTH_SHORT).show();
                        // commit writes synchronously, so the saved value is on disk when the
                        // toast has already been shown.
                        Editor editor = prefs.edit();
                        editor.putString("alertValueMagnetometer", alertValue);
                        editor.commit();
                    }
                });

                builder.show();
                return true;
            }
        });

        // These keys are also read back as booleans by registerSensorListeners, which is how the
        // checkbox state picks the sampling rate.
        fastestPref = (CheckBoxPreference) findPreference("fastest");
        gamePref = (CheckBoxPreference) findPreference("game");
        normalPref = (CheckBoxPreference) findPreference("normal");

        // setChecked persists each box's state, so registerSensorListeners, called right after,
        // reads the new selection from shared preferences.
        fastestPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestPref.setChecked(true);
                gamePref.setChecked(false);
                normalPref.setChecked(false);

                registerSensorListeners();

                return true;
            }
        });

        gamePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestPref.setChecked(false);
                gamePref.setChecked(true);
                normalPref.setChecked(false);

                // Choosing the game rate asks for a custom rate; this handler does not call
                // registerSensorListeners itself, though the dialog does when the entry is
                // rejected.
                showCustomSampleDialog();

                return true;
            }
        });

        normalPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestPref.setChecked(false);
                gamePref.setChecked(false);
                normalPref.setChecked(true);

                registerSensorListeners();

                return true;
            }
        });

        gaussPref = (CheckBoxPreference) findPreference("gauss");
        microteslaPref = (CheckBoxPreference) findPreference("microtesla");

        // Gauss and microtesla are a single-choice pair: checking one unchecks the other.
        microteslaPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                gaussPref.setChecked(false);
                microteslaPref.setChecked(true);
                return true;
            }
        });

        gaussPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                gaussPref.setChecked(true);
                microteslaPref.setChecked(false);
                return true;
            }
        });

        lineSmallPref = (CheckBoxPreference) findPreference("linesmall");
        lineMediumPref = (CheckBoxPreference) findPreference("linemedium");
        lineLargePref = (CheckBoxPreference) findPreference("linelarge");

        // The three line-size boxes are a single-choice set; each handler checks its own box and
        // clears the other two.
        lineSmallPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallPref.setChecked(true);
                lineMediumPref.setChecked(false);
                lineLargePref.setChecked(false);
                return true;
            }
        });
        lineMediumPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallPref.setChecked(false);
                lineMediumPref.setChecked(true);
                lineLargePref.setChecked(false);
                return true;
            }
        });
        lineLargePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallPref.setChecked(false);
                lineMediumPref.setChecked(false);
                lineLargePref.setChecked(true);
                return true;
            }
        });

        Preference privacyPolicy = (Preference) findPreference("privacypolicy");
        privacyPolicy.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                        new androidx.appcompat.app.AlertDialog.Builder(PreferencesMagnetometer.this, R.style.AppCompatAlertDialogStyle);
                alertDialogBuilder.setTitle("Privacy Policy");
                alertDialogBuilder.setMessage("Downloading our apps does not require any registration of personal information with Brightfield Labs. Brightfield Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Brightfield Labs apps do not require Internet permissions.\n \n" +
                        "App Permissions Explained\n \n" +
                        "Each Brightfield Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n•\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
                        "•\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
                        "•\tStorage: to save and/or read recorded sensor data\n \n" +
                        "•\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
                        "•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n" +
                        "•\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n");

                // A null listener makes OK simply dismiss the dialog.
                alertDialogBuilder.setPositiveButton("OK", null);

                alertDialogBuilder.show();
                return true;
            }
        });
    }

    // And this is where we actually use our Sensor object
    @Override
    public void onSensorChanged(SensorEvent event) {
        // updateFrequency runs first, so sampleCount already includes this sample when the modulo
        // check below runs: samples 9, 18, 27 and so on trigger a refresh.
        updateFrequency();

        // While no time has elapsed, the rate keeps its previous value, which is 0 after a reset.
        // Every later sample gives a finite rate.
        int frequencyRound = Math.round(frequency);

        // Update the summaries only every ninth sample.
        if ((sampleCount % 9) == 0) {
            // In fastest mode the summary shows the measured rate, while the other two entries get
            // their fixed descriptive text.
            if (fastestPref.isChecked()) {
                fastestSummary.setSummary(unitLabel + ": " + frequencyRound + " Hz");
                gameSummary.setSummary(getString(R.string.mode_game_rate));
                normalSummary.setSummary(getString(R.string.mode_normal_rate));
            }
            gamePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }
            });
            // In normal mode the summary shows a fixed 1 Hz text rather than the measured rate.
            if (normalPref.isChecked()) {
                normalSummary.setSummary(unitLabel + ": 1 Hz");
                gameSummary.setSummary(getString(R.string.mode_game_rate));
                fastestSummary.setSummary(getString(R.string.mode_fastest_rate));
            }
        }
    }

    /**
     * Estimates the average delivery rate since the last reset from the first and latest arrival
     * times; it is called once per sample from onSensorChanged.
     */
    public void updateFrequency() {
        // On the first sample after a reset, first and last times are equal, so no rate is
        // computed and only the count rises to 1.
        if (firstNanos == 0) {
            firstNanos = System.nanoTime();
        }
        lastNanos = System.nanoTime();
        // The division uses the count before this sample. The interval from the first
        // sample to this one holds exactly that many gaps.
        if (lastNanos > firstNanos) {
            // The count here is the number of gaps between samples, so the result is gaps per
            // second. Example: the tenth sample arrives 0.18 s after the first, sampleCount is 9,
            // giving 9 / 0.18 = 50 Hz.
            frequency = sampleCount / ((lastNanos - firstNanos) / 1000000000.0f);
        }
        sampleCount++;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // And here's where we free up our Sensor so it can be used by
    // other applications while we're paused
    @Override
    public void onPause() {
        // unregister ourselves so we don't get called when paused
        sensorManager.unregisterListener(this);
        // call up to our superclass
        super.onPause();
    }

    /**
     * Because onPause unregisters, returning to the screen must register again; this also resets
     * the counters, so the shown rate restarts from fresh samples.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerSensorListeners();
    }

    /**
     * Asks for a custom sample rate after the game rate box is chosen. A positive entry is capped
     * at 100 and saved under "customSample". Zero, or text that does not parse, shows a warning
     * and falls back to the fastest rate.
     */
    public void showCustomSampleDialog(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(PreferencesMagnetometer.this, android.R.style.Theme_Holo_Dialog);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(PreferencesMagnetometer.this, android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(getString(R.string.magnetometer_label_microtesla));
        // Set up the input
        final EditText input = new EditText(getApplicationContext());
        input.setTextColor(Color.WHITE);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Example: "40" gives 40.0, while empty text throws NumberFormatException and
                    // is treated as 0.
                    customSample = Float.parseFloat(input.getText().toString());
                } catch (NumberFormatException e) {
                    // empty input counts as an invalid rate
                    customSample = 0;
                }
                // A rejected rate reselects the fastest box, and its persisted state is what
                // registerSensorListeners reads.
                if (customSample <= 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.magnetometer_warning_sample_rate), Toast.LENGTH_SHORT).show();
                    // The checkboxes are reset, and registerSensorListeners is called.
                    // Listener registration follows the reset selection.
                    fastestPref.setChecked(true);
                    gamePref.setChecked(false);
                    normalPref.setChecked(false);
                    registerSensorListeners();
                }
                else {
                    // Example: an entry of 250 shows "250.0 Hz" in the toast but stores 100,
                    // because the cap is applied after the message.
                    if (customSample >= 100) {
                        Toast.makeText(getApplicationContext(), getString(R.string.magnetometer_label_microtesla) + " " + customSample  + " Hz", Toast.LENGTH_SHORT).show();
                        customSample = 100;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.magnetometer_label_microtesla) + " " + customSample  + " Hz", Toast.LENGTH_SHORT).show();
                    }

                    // Only accepted rates reach the preferences; a rejected one leaves any earlier
                    // stored value in place.
                    Editor editor = prefs.edit();
                    editor.putFloat("customSample", customSample);
                    editor.commit();
                }
            }
        });

        builder.show();
    }

    /**
     * Rebuilds the sensor registration from the persisted rate checkboxes. It can be called
     * repeatedly: from onCreate, onResume, the rate handlers and the custom rate dialog.
     */
    public void registerSensorListeners()
    {
        // Removing the earlier registration from the main manager and zeroing the counters makes
        // the measured rate describe only samples delivered at the newly chosen rate.
        sensorManager.unregisterListener(this);
        firstNanos = 0;
        frequency = 0.0f;
        sampleCount = 0;

        // The keys match the checkbox preference keys, and false is the default for a key never
        // saved.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        fastestEnabled = prefs.getBoolean("fastest", false);
        gameEnabled = prefs.getBoolean("game", false);
        uiEnabled = prefs.getBoolean("ui", false);
        normalEnabled = prefs.getBoolean("normal", false);

        // When no rate is selected nothing is registered, so onSensorChanged never runs and the
        // summaries keep their last text.
        if(fastestEnabled | normalEnabled | uiEnabled | gameEnabled)//only register the listeners if any of them are selected, any ==true
        {
            if(fastestEnabled) {
                // The magnetic field sensor is looked up again through the main manager for each
                // registration, with one registration per enabled rate.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
            if(gameEnabled){
                gameSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_GAME);
            }
            if(uiEnabled) {
                uiSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_UI);
            }
            if(normalEnabled) {
                normalSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }
}
