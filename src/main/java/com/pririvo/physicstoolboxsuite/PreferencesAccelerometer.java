/*
 * Shows the accelerometer settings screen and, while it is visible, listens to the device
 * accelerometer at the chosen rate so that the rate actually achieved can be shown. onCreate loads
 * the preference layout, wires the link and dialog items, and makes groups of checkboxes act as
 * single choices by clearing the others on each change. The rate checkboxes drive
 * registerSensorListeners, which re-reads the stored flags and registers at the matching delay.
 * The game checkbox opens promptCustomRate instead, which stores a typed rate. Each sensor event
 * goes to updateSampleRate, which averages arrivals since registration and refreshes the
 * summaries; onResume and onPause register and unregister the listener.
 */
package com.pririvo.physicstoolboxsuite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

/**
 * A preference form for the accelerometer settings.
 */
public class PreferencesAccelerometer extends PreferenceActivity implements SensorEventListener {
    /**
     * Default accelerometer looked up in onCreate; registerSensorListeners looks the sensor up
     * again instead of using this field.
     */
    Sensor accelerometer;

    /**
     * Float copy of the first event's time. Here it works only as a started flag: it is zero until
     * the first event after each registration.
     */
    private float startNanos = 0.0f;
    /**
     * Exact start time kept as a long for the elapsed-time arithmetic, since a float cannot hold a
     * nanosecond clock reading without rounding.
     */
    private long startNanosExact = 0L;
    private float lastSampleNanos = 0.0f;
    /**
     * Average events per second since the first event of the current registration, recomputed on
     * every event.
     */
    protected float sampleRate = 0.0f;
    /**
     * Events seen since registration; reset together with startNanos in registerSensorListeners.
     */
    private int sampleCount = 0;
    public float currentRate = 0.0f;

    /**
     * Called once per sensor event. sampleRate is the number of gaps between events divided by the
     * seconds since the first event, so it is an average over the whole registration, not an
     * instant rate.
     */
    public void updateSampleRate() {
        long nowNanos = System.nanoTime();
        // The first event after a reset only records the start time; registerSensorListeners sets
        // startNanos back to zero so that timing restarts with each registration.
        if (0.0f == startNanos) {
            startNanosExact = nowNanos;
            startNanos = startNanosExact;
        }
        lastSampleNanos = nowNanos;
        // The post-increment uses the count before this event, which equals the number of gaps
        // since the first event. Example: the 91st event arriving 0.5 s after the first gives 90 /
        // 0.5 = 180 Hz.
        sampleRate = (sampleCount++/((nowNanos - startNanosExact)/1000000000f));
        int integerSampleRate = Math.round(sampleRate);

        // refresh the summaries every 9 samples
        if (0 == sampleCount % 9) {
            // Only the fastest option shows the measured rate; the other two summaries go back to
            // their fixed text so they do not keep an old number.
            if (fastestCheckbox.isChecked()) {
                fastestPref.setSummary(appTitle + ": " + integerSampleRate  + " Hz");
                gamePref.setSummary(getString(R.string.delay_game));
                normalPref.setSummary(getString(R.string.delay_normal));
            }
            // A new click listener is set on each refresh. It returns true, so each click on the
            // game checkbox is reported as handled.
            gameCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }
            });
            // The normal option shows a fixed 1 Hz label, not the measured rate.
            if (normalCheckbox.isChecked()) {
                normalPref.setSummary(appTitle + ": 1 Hz");
                gamePref.setSummary(getString(R.string.delay_game));
                fastestPref.setSummary(getString(R.string.delay_fastest));
            }
        }
    }

    /**
     * The local and zero options are kept mutually exclusive by listeners set in onCreate.
     */
    CheckBoxPreference localOptionPref;
    CheckBoxPreference zeroOptionPref;
    /**
     * These three rate checkboxes use the same keys as fastestPref, gamePref and normalPref. The
     * same items are therefore held twice: as checkboxes for their state and as plain preferences
     * for their summaries.
     */
    CheckBoxPreference fastestCheckbox;
    CheckBoxPreference gameCheckbox;
    CheckBoxPreference normalCheckbox;
    Preference fastestPref;
    Preference gamePref;
    Preference uiPref;
    Preference normalPref;
    String appTitle;
    /**
     * All four managers come from identical getSystemService(SENSOR_SERVICE) calls; each rate
     * option registers through its own field.
     */
    private SensorManager sensorManager;
    private SensorManager gameSensorManager;
    private SensorManager uiSensorManager;
    private SensorManager normalSensorManager;

    /**
     * Copies of the stored rate flags, refreshed on each registration.
     */
    private boolean fastestEnabled;
    private boolean gameEnabled;
    private boolean uiEnabled;
    private boolean normalEnabled;
    /**
     * Rate in Hz from the custom-rate dialog, after validation and capping; it is saved under
     * customSample.
     */
    float customRate;

    /**
     * Smoothing options, kept as a single choice by listeners in onCreate.
     */
    CheckBoxPreference lowPassPref;
    CheckBoxPreference movingAveragePref;
    CheckBoxPreference kalmanPref;

    /**
     * Opens a dialog for a custom rate in Hz when the game option is picked. Only a positive
     * result is saved. A zero or unparsable value reverts the choice to fastest. Closing the
     * dialog without pressing OK saves nothing and leaves the game checkbox checked.
     */
    public void promptCustomRate() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(PreferencesAccelerometer.this);

        new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(getString(R.string.input_custom_rate));
        final EditText input = new EditText(getApplicationContext());
        // White text so the typed digits show on this dark alert theme.
        input.setTextColor(Color.WHITE);
        // TYPE_CLASS_NUMBER gives a digits-only keyboard, so no sign or decimal point can be
        // typed. An empty field counts as 0 and is rejected below.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // A very long digit string parses to a large float or to Infinity rather than
                    // failing; the cap below still brings it down to 400.
                    customRate = Float.parseFloat(input.getText().toString());
                } catch (NumberFormatException e) {
                    customRate = 0;
                }
                // A rejected rate moves the selection back to fastest, and nothing is stored.
                if (customRate <= 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.cust_rate_too_small), Toast.LENGTH_SHORT).show();
                    fastestCheckbox.setChecked(true);
                    gameCheckbox.setChecked(false);
                    normalCheckbox.setChecked(false);
                } else {
                    // Values from 600 up are replaced with 400, while values from 400 to 599 pass
                    // unchanged: typing 750 stores 400, and typing 500 stores 500. The toast shows
                    // the number as typed, before the cap.
                    if (customRate >= 600) {
                        // cap the rate at 400 Hz
                        Toast.makeText(getApplicationContext(), getString(R.string.input_custom_rate) + " " + customRate + " Hz" , Toast.LENGTH_SHORT).show();
                        customRate = 400f;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.input_custom_rate) + " " + customRate + " Hz" , Toast.LENGTH_SHORT).show();
                    }
                    // commit writes synchronously, so the value is stored by the time the dialog
                    // closes. No re-registration follows, so the running sensor rate stays as it
                    // was.
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putFloat("customSample", customRate);
                    editor.commit();
                }
            }
        });
        builder.show();
    }

    /**
     * Restarts sampling from the stored rate flags. It first drops any current registration and
     * zeroes the rate counters so that the next event restarts timing. It then reads the four keys
     * the rate checkboxes store and registers once for each true flag, at the matching delay
     * constant. With all flags false nothing is registered, and no summary is refreshed.
     */
    public void registerSensorListeners() {
        sensorManager.unregisterListener(this);
        startNanos = 0.0f;
        sampleRate = 0.0f;
        sampleCount = 0;
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Missing keys default to false.
        fastestEnabled = sharedPrefs.getBoolean("fastest", false);
        gameEnabled = sharedPrefs.getBoolean("game", false);
        uiEnabled = sharedPrefs.getBoolean("ui", false);
        normalEnabled = sharedPrefs.getBoolean("normal", false);
        if (fastestEnabled || normalEnabled || uiEnabled || gameEnabled) {
            if (fastestEnabled) {
                // Each branch registers through its own manager field but looks the sensor up
                // through sensorManager.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameEnabled) {
                gameSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiEnabled) {
                uiSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalEnabled) {
                normalSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    CheckBoxPreference lineSmallPref;
    CheckBoxPreference lineMediumPref;
    CheckBoxPreference lineLargePref;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before content is added to the window, so it comes ahead of super.onCreate and
        // the preference layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        CheckBoxPreference fruitPref = (CheckBoxPreference)findPreference("name");

        addPreferencesFromResource(2132082696);
        startTimeMillis = System.currentTimeMillis();

        // Opens the store listing for the package id through a market: URI.
        Preference rateApp = (Preference)findPreference("rate_app");
        rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                final String appName = "com.example.sampleapp.pro";

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                startActivity(intent);
                return true;
            }
        });
        // Builds a plain-text send intent with the support address and subject, then wraps it in a
        // chooser so the user picks the mail app.
        Preference emailDeveloper = (Preference)findPreference("email_developer");
        emailDeveloper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent email = new Intent(Intent.ACTION_SEND);
                String[] emailArray = new String[] {"support@sampleapps.example"};
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_EMAIL, emailArray);
                email.putExtra(Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
                startActivity(Intent.createChooser(email, "Share via"));

                return true;
            }
        });

        // These two reference options act as one choice: each listener checks its own box and
        // clears the other.
        localOptionPref = (CheckBoxPreference)findPreference("checkboxPrefLocal");
        zeroOptionPref = (CheckBoxPreference)findPreference("checkboxPref0");

        Preference website = findPreference("website");
        website.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.sampleapps.example"));
                startActivity(intent);
                return true;
            }
        });
        Preference community = findPreference("community");
        community.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.facebook.com/SampleApps/"));
                startActivity(intent);
                return true;
            }
        });

        Preference twitt = findPreference("twitt");
        twitt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://twitter.com/sampleapps"));
                startActivity(intent);
                return true;
            }
        });

        // Starts CalibrateGForceFragment as an activity through an explicit intent.
        Preference calibrateGForce = findPreference("calibrategforce");
        calibrateGForce.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplicationContext(), CalibrateGForceFragment.class);
                startActivity(intent);
                return true;
            }
        });

        // Returning true accepts the change, so the framework applies the new value after this
        // listener runs.
        zeroOptionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                zeroOptionPref.setChecked(true);
                localOptionPref.setChecked(false);
                return true;
            }
        });
        localOptionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                localOptionPref.setChecked(true);
                zeroOptionPref.setChecked(false);
                return true;
            }
        });
        // gets the rate preferences, so that their summaries can be displayed in the app
        fastestPref = (Preference) findPreference("fastest");
        gamePref = (Preference) findPreference("game");
        uiPref = (Preference) findPreference("ui");
        normalPref = (Preference) findPreference("normal");

        // Four manager references, one for each rate option used in registerSensorListeners.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        gameSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        uiSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        normalSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Registers before the rate checkboxes below are looked up. updateSampleRate first reads
        // fastestCheckbox on the ninth event, so those fields must be set by then.
        registerSensorListeners();

        // The custom-rate string also serves as the label in front of the measured rate in the
        // summaries.
        appTitle = getString(R.string.input_custom_rate);
        fastestCheckbox = (CheckBoxPreference)findPreference("fastest");
        gameCheckbox = (CheckBoxPreference)findPreference("game");
        normalCheckbox = (CheckBoxPreference)findPreference("normal");

        // The setChecked calls come before registerSensorListeners because that method reads the
        // stored flags. Checking a box stores its value, so the new choice is the one that gets
        // registered.
        fastestCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestCheckbox.setChecked(true);
                gameCheckbox.setChecked(false);
                normalCheckbox.setChecked(false);
                registerSensorListeners();
                return true;
            }
        });
        // Choosing game does not re-register. It opens the custom-rate dialog instead, and bad
        // input there switches the choice back to fastest.
        gameCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestCheckbox.setChecked(false);
                gameCheckbox.setChecked(true);
                normalCheckbox.setChecked(false);
                promptCustomRate();
                return true;
            }
        });
        // Same order as the fastest listener: store the single choice first, then re-register.
        normalCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestCheckbox.setChecked(false);
                gameCheckbox.setChecked(false);
                normalCheckbox.setChecked(true);
                registerSensorListeners();
                return true;
            }
        });

        // Line-size options are kept as a single choice in the same way as the rate boxes, but
        // nothing else changes when they are picked.
        lineSmallPref = (CheckBoxPreference)findPreference("linesmall");
        lineMediumPref = (CheckBoxPreference)findPreference("linemedium");
        lineLargePref = (CheckBoxPreference)findPreference("linelarge");

        lineSmallPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallPref.setChecked(true);
                lineMediumPref.setChecked(false);
                lineLargePref.setChecked(false);
                return true;
            }
        });
        lineMediumPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallPref.setChecked(false);
                lineMediumPref.setChecked(true);
                lineLargePref.setChecked(false);
                return true;
            }
        });
        lineLargePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallPref.setChecked(false);
                lineMediumPref.setChecked(false);
                lineLargePref.setChecked(true);
                return true;
            }
        });

        // Shows the policy text in an androidx dialog. The OK button has no listener and only
        // closes the dialog.
        findPreference("privacypolicy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                androidx.appcompat.app.AlertDialog.Builder builder;
                builder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesAccelerometer.this, R.style.AppCompatAlertDialogStyle);

                builder.setTitle("Privacy Policy");
                builder.setMessage("Downloading our apps does not require any registration of personal information with Example Labs. Example Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Example Labs apps do not require Internet permissions.\n \n" +
                        "App Permissions Explained\n \n" +
                        "Each Example Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n" +
                        "•\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
                        "•\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
                        "•\tStorage: to save and/or read recorded sensor data\n \n" +
                        "•\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
                        "•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n" +
                        "•\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n");

                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
            }
        });

        // The three smoothing options work as one choice; this screen only stores them.
        movingAveragePref = (CheckBoxPreference)findPreference("movingaverage");
        kalmanPref = (CheckBoxPreference)findPreference("kalman");
        lowPassPref = (CheckBoxPreference)findPreference("lowpass");

        movingAveragePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                movingAveragePref.setChecked(true);
                kalmanPref.setChecked(false);
                lowPassPref.setChecked(false);
                return true;
            }
        });
        kalmanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                kalmanPref.setChecked(true);
                movingAveragePref.setChecked(false);
                lowPassPref.setChecked(false);
                return true;
            }
        });
        lowPassPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                movingAveragePref.setChecked(false);
                kalmanPref.setChecked(false);
                lowPassPref.setChecked(true);
                return true;
            }
        });
    }

    double startTimeMillis;


    /**
     * Unregisters through sensorManager so that no events arrive while the screen is hidden.
     */
    @Override
    public void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * Re-registers from the stored flags, which also restarts the rate average from zero.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerSensorListeners();
    }


    double accumulator = 0;
    int counter = 0;
    double timestamp = 0;

    /**
     * The event's values are not read; each arrival only feeds the rate count.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {


        updateSampleRate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
