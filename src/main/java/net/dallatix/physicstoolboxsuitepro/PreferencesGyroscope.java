/*
 * Provides the gyroscope settings screen and also measures how fast gyroscope events actually
 * arrive, showing that rate live in the summary of the selected rate option. onCreate loads the
 * XML, wires the link entries, and sets up four groups of mutually exclusive checkboxes: a
 * two-item pair, collection rate, and line size. registerSensorListeners reads the rate keys back
 * from the default SharedPreferences and registers this activity for the gyroscope at the matching
 * delay. It also resets the counters that updateSampleRate shares with onSensorChanged. The
 * game-rate option opens a numeric dialog that stores a custom rate under "customSample". onPause
 * unregisters the listener.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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

public class PreferencesGyroscope extends PreferenceActivity implements SensorEventListener {

    /**
     * All four managers come from the same getSystemService(SENSOR_SERVICE) call. Registrations
     * use the manager named after the chosen delay, while unregistering always goes through this
     * one.
     */
    private SensorManager fastestSensorManager;
    private SensorManager gameSensorManager;
    private SensorManager uiSensorManager;
    private SensorManager normalSensorManager;

    Preference fastestPreference;
    Preference gamePreference;
    Preference normalPreference;
    CheckBoxPreference localPreference;
    CheckBoxPreference defaultPreference;
    CheckBoxPreference smallLinePreference;
    CheckBoxPreference mediumLinePreference;
    CheckBoxPreference largeLinePreference;
    CheckBoxPreference fastestCheckBox;
    CheckBoxPreference gameCheckBox;
    CheckBoxPreference normalCheckBox;
    /**
     * The localized "collection rate" string, cached in onCreate and used as the prefix of the
     * live rate summary.
     */
    String rateLabel;

    /**
     * Nanosecond timestamps from System.nanoTime. A startTime of 0 means no event has been counted
     * since the last reset.
     */
    private long startTime = 0;
    private long lastSampleTime = 0;

    /**
     * These mirror the "fastest", "game", "ui" and "normal" booleans as they were last read by
     * registerSensorListeners.
     */
    private boolean fastestEnabled;
    private boolean gameEnabled;
    private boolean uiEnabled;
    private boolean normalEnabled;

    /**
     * The rate typed into the custom dialog, in Hz. It is 0 when the input is empty or unparsable.
     */
    float customRate;

    /**
     * Events per second, computed by updateSampleRate and rounded for display in onSensorChanged.
     */
    protected float frequency = 0;

    private int sampleCount = 0;
    /**
     * Called once per sensor event. sampleCount is read before it is incremented, so it counts
     * only earlier samples. After 100 earlier samples over 0.5 s, frequency is 100 / 0.5 = 200 Hz.
     * While no time has passed since startTime, frequency keeps its previous value, which is 0
     * after a reset.
     */
    public void updateSampleRate() {
        // Because 0 serves as the "not started" marker, the first event after a reset only sets
        // the start time. On that event sampleCount is 0, so frequency is either left alone or
        // computed as 0.
        if (startTime == 0) {
            startTime = System.nanoTime();
        }
        lastSampleTime = System.nanoTime();
        if (lastSampleTime > startTime) {
            // Dividing by 1e9 converts nanoseconds to seconds, so the result is in Hz.
            frequency = sampleCount / ((lastSampleTime - startTime) / 1000000000.0f);
        }
        sampleCount++;
    }

    /**
     * Opens a dialog with one numeric field. Only the OK button reads it, validates it and saves
     * it. Input of zero or less reverts the rate group to fastest and re-registers the sensor.
     * Anything else is saved as "customSample" after a cap.
     */
    public void showCustomRateDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        AlertDialog.Builder builder;
        // The Material dialog theme exists from API 21 (LOLLIPOP) onward; older devices get the
        // Holo dialog theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        }
        else {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        }
        builder.setTitle(getString(R.string.sensor_collection_rate));
        final EditText rateInput = new EditText(getApplicationContext());
        rateInput.setTextColor(Color.WHITE);
        // TYPE_CLASS_NUMBER requests a digits-only keyboard. The field can still be left empty,
        // which the parse below handles.
        rateInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(rateInput);

        // set the custom dialog listener
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Typing "250" parses to 250.0, takes the last branch below and is
                            // saved unchanged.
                            customRate = Float.parseFloat(rateInput.getText().toString());
                        } catch (NumberFormatException ex) {
                            // empty or unparsable input is treated as invalid
                            customRate = 0;
                        }
                        // A typed 0 and empty input both land here, because the catch above sets
                        // customRate to 0.
                        if (customRate <= 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                            // setChecked does not invoke change listeners, so the sensor is
                            // re-registered here after the boxes are reset.
                            fastestCheckBox.setChecked(true);
                            gameCheckBox.setChecked(false);
                            normalCheckBox.setChecked(false);
                            registerSensorListeners();
                            return;
                        }
                        else if (customRate >= 600) {
                            Toast.makeText(getApplicationContext(), getString(R.string.sensor_collection_rate) + " " + customRate + " Hz", Toast.LENGTH_SHORT).show();
                            // For example, typing 750 shows "750.0 Hz" in the toast, because the
                            // message is built first, but 400 is what gets saved.
                            customRate = 400;
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getString(R.string.sensor_collection_rate) + " " + customRate + " Hz", Toast.LENGTH_SHORT).show();
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putFloat("customSample", customRate);
                        // commit writes synchronously, so the value is on disk before the dialog
                        // closes.
                        editor.commit();
                    }
                });
        builder.show();
    }

    public void registerSensorListeners(){

        // Unregistering first prevents a registration at the previous delay from staying active
        // next to the new one. Resetting the counters makes the displayed rate reflect only events
        // at the new delay.
        fastestSensorManager.unregisterListener(this);

        startTime = 0;
        frequency = 0;
        sampleCount = 0;

        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The checkbox keys double as these SharedPreferences keys, so the boxes' persisted states
        // decide which delays are used.
        fastestEnabled = mainPrefs.getBoolean("fastest", false);
        gameEnabled = mainPrefs.getBoolean("game", false);
        uiEnabled = mainPrefs.getBoolean("ui", false);
        normalEnabled = mainPrefs.getBoolean("normal", false);

        // When none of the four keys is true, the listener stays unregistered and no rate is
        // measured.
        if (fastestEnabled || normalEnabled || uiEnabled || gameEnabled) {
            // register listener
            if (fastestEnabled) {
                // Every branch fetches the sensor through fastestSensorManager but registers on
                // its own manager with a different SENSOR_DELAY constant.
                fastestSensorManager.registerListener(this, fastestSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameEnabled) {
                gameSensorManager.registerListener(this, fastestSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiEnabled) {
                uiSensorManager.registerListener(this, fastestSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);

            }
            if (normalEnabled) {
                normalSensorManager.registerListener(this, fastestSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);

            }
        }
    }

    /**
     * This method is required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // load the preferences from an XML file
        addPreferencesFromResource(R.xml.preferencesgyro);

        long currentTime = System.currentTimeMillis();

        //When about us button is pressed, start a new activity called about us
        Preference aboutButton = findPreference("aboutus");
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
                Uri uri = Uri.parse("market://details?id=" + "com.example.physicstoolbox");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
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
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String emails[] = {"support@acmelabs.example"};
                sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                return true;
            }

        });

        //When website button is pressed, open the website
        Preference website = findPreference("website");
        website.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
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

        // These two keys form a pair kept mutually exclusive by the listeners below. Each listener
        // forces the tapped box on without reading newValue.
        localPreference = (CheckBoxPreference) findPreference("checkboxPrefLocal");
        defaultPreference = (CheckBoxPreference) findPreference("checkboxPref0");

        // both toggle preferences cannot be on at the same time
        defaultPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        defaultPreference.setChecked(true);
                        localPreference.setChecked(false);
                        return true;
                    }
                });

        localPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        localPreference.setChecked(true);
                        defaultPreference.setChecked(false);
                        return true;
                    }
                });

        Preference calibrateButton = findPreference("calibrategyro");
        calibrateButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The class is started as an activity through an explicit Intent.
                startActivity(new Intent(getApplicationContext(), CalibrateGyroscopeFragment.class));
                return true;
            }

        });

        // These use the same keys as the checkbox fields looked up below. The plain Preference
        // fields are only used for setting summaries.
        fastestPreference = findPreference("fastest");
        gamePreference = findPreference("game");
        Preference uiPreference = findPreference("ui");
        normalPreference = findPreference("normal");
        fastestSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        gameSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        uiSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        normalSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        Sensor gyroSensor = fastestSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Registration happens before fastestCheckBox and the other boxes are assigned. Events
        // registered without a Handler are delivered on the main thread, so onSensorChanged cannot
        // run until onCreate has returned and those fields are set.
        registerSensorListeners();

        rateLabel = getString(R.string.sensor_collection_rate);

        fastestCheckBox = (CheckBoxPreference) findPreference("fastest");
        gameCheckBox = (CheckBoxPreference) findPreference("game");
        normalCheckBox = (CheckBoxPreference) findPreference("normal");

        // only one collection rate can be selected at a time
        fastestCheckBox.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // setChecked persists each box before registerSensorListeners reads the
                        // keys back from SharedPreferences. Calling it earlier would register at
                        // the old delay.
                        fastestCheckBox.setChecked(true);
                        gameCheckBox.setChecked(false);
                        normalCheckBox.setChecked(false);
                        registerSensorListeners();
                        return true;
                    }
                });

        gameCheckBox.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        fastestCheckBox.setChecked(false);
                        // Choosing game does not re-register directly. It opens the custom-rate
                        // dialog, whose OK handler decides what happens next.
                        gameCheckBox.setChecked(true);
                        normalCheckBox.setChecked(false);

                        showCustomRateDialog();
                        return true;
                    }
                });

        normalCheckBox.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        fastestCheckBox.setChecked(false);
                        gameCheckBox.setChecked(false);
                        normalCheckBox.setChecked(true);
                        // After this, registerSensorListeners finds "normal" true and registers at
                        // SENSOR_DELAY_NORMAL.
                        registerSensorListeners();
                        return true;
                    }
                });
        smallLinePreference = (CheckBoxPreference) findPreference("linesmall");
        mediumLinePreference = (CheckBoxPreference) findPreference("linemedium");
        largeLinePreference = (CheckBoxPreference) findPreference("linelarge");

        // only one line size can be selected at a time
        smallLinePreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Line size is kept one-of-three the same way as the rate group, but no
                        // sensor work is triggered.
                        smallLinePreference.setChecked(true);
                        mediumLinePreference.setChecked(false);
                        largeLinePreference.setChecked(false);
                        return true;
                    }
                });

        mediumLinePreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        smallLinePreference.setChecked(false);
                        mediumLinePreference.setChecked(true);
                        largeLinePreference.setChecked(false);
                        return true;
                    }
                });

        largeLinePreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        smallLinePreference.setChecked(false);
                        mediumLinePreference.setChecked(false);
                        largeLinePreference.setChecked(true);
                        return true;
                    }
                });

        Preference privacyPolicy = findPreference("privacypolicy");
        privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The activity itself is passed as context so the androidx dialog can attach to
                // its window.
                androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesGyroscope.this, R.style.AppCompatAlertDialogStyle);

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
                // OK with a null listener only dismisses the policy dialog.
                alertDialogBuilder.setPositiveButton("OK", null);
                alertDialogBuilder.show();

                return true;
            }

        });
    }

    @Override
    public void onPause() {
        // Unregistering here stops gyroscope events from reaching this activity while it is
        // paused.
        fastestSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // updateSampleRate runs first, so sampleCount already includes this event when the modulo
        // test runs. The display updates on events 9, 18, 27 and so on.
        updateSampleRate();
        // Math.round turns the float into an int for display, so 199.6 Hz is shown as 200.
        int rate = Math.round(frequency);

        // only update display every 9th sample
        if (sampleCount % 9 == 0) {

            if (fastestCheckBox.isChecked()) {
                // With fastest checked, only its summary carries the measured rate; the other two
                // show their fixed description strings.
                fastestPreference.setSummary(rateLabel + ": " + rate + " Hz");
                // show the default summaries of the other options
                gamePreference.setSummary(getString(R.string.game_collection));
                normalPreference.setSummary(getString(R.string.ui_collect));
            }
            gameCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }

            });
            if (normalCheckBox.isChecked()) {
                // show the default summaries of the other options
                normalPreference.setSummary(rateLabel + ": 1 Hz");
                gamePreference.setSummary(getString(R.string.game_collection));
                fastestPreference.setSummary(getString(R.string.fastest_collection));
            }
        }
    }
}
