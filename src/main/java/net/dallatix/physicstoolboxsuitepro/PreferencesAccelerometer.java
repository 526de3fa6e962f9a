/*
 * Builds the accelerometer settings screen from an XML preference resource and, while it is shown,
 * listens to the accelerometer only to measure how often events arrive. Sensor events flow from
 * onSensorChanged into updateRateSummary, which keeps a running average in startTime, sampleCount
 * and rateHz and writes it into the summary of the selected collection-rate checkbox. The rate,
 * line-size, filter and data-location checkboxes each form a group in which picking one box clears
 * the others. Changing the rate choice calls registerSensorListeners, which resets the counters
 * and registers again from the stored flags. Choosing the game option first asks for a custom
 * rate, which is stored under customSample.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Acts as its own SensorEventListener, so the same instance is passed to each SensorManager field
 * and every delivery lands in onSensorChanged.
 */
public class PreferencesAccelerometer extends PreferenceActivity implements
        SensorEventListener {
    /**
     * Rate-choice checkboxes looked up in onCreate by the keys fastest, game and normal; their
     * change listeners check the clicked box and clear the other two.
     */
    CheckBoxPreference fastestCheck;
    CheckBoxPreference gameCheck;

    CheckBoxPreference normalCheck;

    /**
     * The same rate entries held as plain Preference objects; updateRateSummary writes measured or
     * fixed summaries into them.
     */
    Preference gamePref;
    Preference normalPref;
    Preference fastestPref;


    /**
     * Nanosecond timestamp of the first event since the last reset; zero means no event has been
     * seen yet, and registerSensorListeners sets it back to zero.
     */
    private long startTime = 0;
    private long lastTime = 0;
    /**
     * Average events per second since startTime, recomputed on every event.
     */
    protected float rateHz = 0;
    /**
     * Count of events before the current one; used both as the numerator of the rate and to
     * throttle summary refreshes.
     */
    private int sampleCount = 0;
    /**
     * Copies of the stored rate flags read by registerSensorListeners; each true flag adds one
     * registration at its matching delay.
     */
    private boolean gameEnabled;
    private boolean uiEnabled;
    private boolean normalEnabled;
    private boolean fastestEnabled;

    /**
     * Rate typed into the custom-rate dialog, or zero when parsing fails; accepted values are
     * saved under the customSample key.
     */
    float customRate;
    /**
     * All four managers come from getSystemService(SENSOR_SERVICE) in onCreate, and the
     * accelerometer is always looked up through fastestSensorManager.
     */
    private SensorManager fastestSensorManager;
    private SensorManager gameSensorManager;
    private SensorManager uiSensorManager;

    private SensorManager normalSensorManager;

    /**
     * Localized label from R.string.sensor_collection_rate, placed before the rate in summaries;
     * set in onCreate.
     */
    String rateLabel;
    /**
     * Data-location pair (keys checkboxPrefLocal and checkboxPref0) whose listeners check the
     * clicked box and clear the other.
     */
    CheckBoxPreference localPref;
    CheckBoxPreference alternatePref;
    /**
     * Line-size group; each listener checks its own box and clears the other two.
     */
    CheckBoxPreference lineSmallPref;
    CheckBoxPreference lineMediumPref;
    CheckBoxPreference lineLargePref;
    /**
     * Filter group with the same single-choice listeners as the line-size group.
     */
    CheckBoxPreference movingAveragePref;
    CheckBoxPreference kalmanPref;
    CheckBoxPreference lowpassPref;
    /**
     * Called once per sensor event: it stamps the first event time, then divides the count of
     * earlier events by the elapsed seconds. For example, on an event 0.5 s after the first with
     * 100 events already counted, rateHz is 100 / 0.5 = 200. The first event yields no rate
     * because the count is still zero. Summaries are rewritten only when the incremented count is
     * a multiple of 9, that is on events 9, 18, 27 and so on.
     */
    public void updateRateSummary() {
        // Zero marks a fresh measurement, either after construction or after
        // registerSensorListeners reset it.
        if (startTime == 0) {
            startTime = System.nanoTime();
        }
        lastTime = System.nanoTime();
        // Average sample rate since the first sensor event
        if (lastTime > startTime) {
            rateHz = sampleCount / ((lastTime - startTime) / 1000000000.0f);
        }
        sampleCount++;


        if (sampleCount % 9 == 0) {
            if (fastestCheck.isChecked()) {
                // Rounded to whole hertz for display, so 199.6 shows as 200.
                int roundedRate = Math.round(rateHz);
                fastestPref
                        .setSummary(rateLabel + ": " + roundedRate + " Hz");

                // The unselected options get their fixed descriptive summaries back, replacing any
                // rate text left over from an earlier selection.
                gamePref.setSummary(getString(R.string.game_collection));
                normalPref.setSummary(getString(R.string.ui_collect));
            }

            // On each refresh, replaces the game checkbox click listener with one that reports the
            // click as handled and does nothing else.
            gameCheck
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            return true;
                        }
                    });

            if (normalCheck.isChecked()) {
                // The normal option shows a fixed 1 Hz label instead of the measured rateHz.
                normalPref.setSummary(rateLabel + ": 1 Hz");

                gamePref.setSummary(getString(R.string.game_collection));
                fastestPref.setSummary(getString(R.string.fastest_collection));
            }
        }
    }

    /**
     * Shows a numeric input dialog for a custom rate; it is opened when the game option is chosen.
     * On OK, the text is parsed. Zero, an empty field or unparsable text shows an error toast and
     * switches the selection back to fastest, while any positive value is saved as customSample.
     * Closing the dialog without OK saves nothing and leaves the game option checked.
     */
    public void showCustomRateDialog() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PreferencesAccelerometer.this);
        AlertDialog.Builder builder = new AlertDialog.Builder(PreferencesAccelerometer.this, android.R.style.Theme_Holo_Dialog);
        // From API 21 on, the Holo dialog theme is replaced by the Material alert theme.
        if (android.os.Build.VERSION.SDK_INT >= 21) {

            builder = new AlertDialog.Builder(PreferencesAccelerometer.this, android.R.style.Theme_Material_Dialog_Alert);
        }

        builder.setTitle(getString(R.string.sensor_collection_rate));
        final EditText editText = new EditText(getApplicationContext());
        editText.setTextColor(Color.WHITE);
        // Number input class without decimal or sign flags, so the keyboard offers plain digits.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(editText);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        try {
                            // For input "250", customRate becomes 250.0; an empty field throws and
                            // lands in the catch.
                            customRate = Float.parseFloat(editText.getText()
                                    .toString());
                        } catch (NumberFormatException ex) {
                            // Empty or malformed input is handled as an invalid rate
                            customRate = 0;
                        }
                        if (customRate <= 0) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.error), Toast.LENGTH_SHORT)
                                    .show();

                            // The checkboxes revert here, and the sensor listeners follow them.
                            fastestCheck.setChecked(true);
                            gameCheck.setChecked(false);
                            normalCheck.setChecked(false);
                            // Registering again also resets the rate counters, so the fastest
                            // summary starts a new average.
                            registerSensorListeners();

                        } else {
                            // Entries of 600 or more are saved as 400, but the toast still shows
                            // the typed value: typing 700 shows 700.0 Hz and saves 400.0, while
                            // 450 is saved unchanged.
                            if (customRate >= 600) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getString(R.string.sensor_collection_rate) + " "
                                                + customRate + " Hz",
                                        Toast.LENGTH_SHORT).show();
                                customRate = 400;
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getString(R.string.sensor_collection_rate) + " "
                                                + customRate + " Hz",
                                        Toast.LENGTH_SHORT).show();
                            }
                            // commit writes synchronously, so the value is stored by the time the
                            // click handler returns.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putFloat("customSample", customRate);

                            editor.commit();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Starts a fresh measurement and subscribes to the accelerometer at each delay whose flag is
     * stored as true. It first unregisters this listener and zeroes startTime, rateHz and
     * sampleCount. It then reads the fastest, game, ui and normal booleans, each defaulting to
     * false, and registers nothing when all of them are false. The rate checkbox listeners call it
     * after their setChecked calls, which store those same keys, so the new choice is what gets
     * read here.
     */
    public void registerSensorListeners() {
        fastestSensorManager.unregisterListener(this);
        startTime = 0;
        rateHz = 0;
        sampleCount = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        fastestEnabled = prefs.getBoolean("fastest", false);
        gameEnabled = prefs.getBoolean("game", false);
        uiEnabled = prefs.getBoolean("ui", false);
        normalEnabled = prefs.getBoolean("normal", false);

        // This check only skips the four inner tests when every flag is false; it does not change
        // which registrations happen.
        if (fastestEnabled || normalEnabled || uiEnabled || gameEnabled) {
            if (fastestEnabled) {
                fastestSensorManager
                        .registerListener(
                                this,
                                fastestSensorManager
                                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameEnabled) {
                gameSensorManager
                        .registerListener(
                                this,
                                fastestSensorManager
                                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiEnabled) {
                uiSensorManager
                        .registerListener(
                                this,
                                fastestSensorManager
                                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                SensorManager.SENSOR_DELAY_UI);
            }
            if (normalEnabled) {
                normalSensorManager
                        .registerListener(
                                this,
                                fastestSensorManager
                                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Accuracy changes play no part in the rate count, so nothing is done.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Wires every preference in R.xml.preferencesaccelerometer: the link entries, the calibration
     * screen, the privacy dialog and four single-choice checkbox groups. It also obtains the
     * sensor managers and registers the listener before fastestCheck and the other rate fields are
     * assigned. Callbacks registered without a handler run on the main thread, so
     * updateRateSummary cannot run until onCreate has returned and those fields are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before any content is added, so it comes before
        // super.onCreate and the preference inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        CheckBoxPreference namePref = (CheckBoxPreference) findPreference("name");
        // Every later lookup depends on this inflation; a key missing from the XML would give null
        // and throw at its first method call.
        addPreferencesFromResource(R.xml.preferencesaccelerometer);
        long installTime = System.currentTimeMillis();
        Preference rateAppPref = findPreference("rate_app");
        rateAppPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Views the store listing through a market scheme URI; returning true
                        // reports the click as handled.
                        Uri uri = Uri
                                .parse("market://details?id=APP_ID_PLACEHOLDER");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // No app on this device can open the store link.
                        }

                        return true;
                    }
                });

        Preference emailPref = findPreference("email_developer");
        emailPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // Builds an ACTION_SEND text/plain intent with recipient and subject
                        // extras, wrapped in a chooser so the user picks the mail app.
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("text/plain");
                        email.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[]{"support@samplelabs.example"});
                        // put the Subject in the intent
                        email.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                "Physics Toolbox Suite Pro");
                        startActivity(Intent
                                .createChooser(email, "Share via"));
                        return true;
                    }
                });

        localPref = (CheckBoxPreference) findPreference("checkboxPrefLocal");

        alternatePref = (CheckBoxPreference) findPreference("checkboxPref0");

        Preference websitePref = findPreference("website");
        // The website, community and social entries each open their URL with an ACTION_VIEW
        // intent.
        websitePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("http://www.samplelabs.example"));
                startActivity(intent);
                return true;
            }
        });

        Preference communityPref = findPreference("community");
        communityPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri
                                .parse("https://www.facebook.com/SampleLabsApps/"));
                        startActivity(intent);
                        return true;
                    }
                });

        Preference twittPref = findPreference("twitt");
        twittPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri
                                .parse("https://twitter.com/samplelabs"));
                        startActivity(intent);
                        return true;
                    }
                });

        Preference calibrateG = findPreference("calibrategforce");
        // Opens CalibrateGForceFragment as an activity through an explicit intent.
        calibrateG.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getApplicationContext(), CalibrateGForceFragment.class);
                startActivity(intent);
                return true;
            }
        });



        // Returning true lets the framework apply newValue to the clicked box after this listener
        // has already set both boxes.
        alternatePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                alternatePref.setChecked(true);
                localPref.setChecked(false);
                return true;
            }
        });

        localPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                localPref.setChecked(true);
                alternatePref.setChecked(false);
                return true;
            }
        });

        // Plain Preference references to the rate entries, used for summary updates; fastestCheck
        // and the other fields below refer to the same objects.
        fastestPref = findPreference("fastest");
        gamePref = findPreference("game");
        Preference uiPref = findPreference("ui");
        normalPref = findPreference("normal");

        fastestSensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);
        gameSensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);

        uiSensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);

        normalSensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);

        Sensor mySensor = fastestSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registers from the stored flags so measurement starts with the screen; onResume follows
        // onCreate, unregisters and registers again, so the measurement restarts there.
        this.registerSensorListeners();

        rateLabel = getString(R.string.sensor_collection_rate);
        fastestCheck = (CheckBoxPreference) findPreference("fastest");
        gameCheck = (CheckBoxPreference) findPreference("game");
        normalCheck = (CheckBoxPreference) findPreference("normal");


        // Each rate listener checks its own box and clears the other two before registering again,
        // so the flags read by registerSensorListeners already reflect the new choice.
        fastestCheck.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestCheck.setChecked(true);
                gameCheck.setChecked(false);
                normalCheck.setChecked(false);
                registerSensorListeners();
                return true;
            }
        });

        // The game option does not register again here; it opens the custom-rate dialog, and only
        // that dialog's error path registers again, after falling back to fastest.
        gameCheck.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestCheck.setChecked(false);
                gameCheck.setChecked(true);
                normalCheck.setChecked(false);
                showCustomRateDialog();
                return true;
            }
        });



        normalCheck.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                fastestCheck.setChecked(false);
                gameCheck.setChecked(false);
                normalCheck.setChecked(true);
                registerSensorListeners();
                return true;
            }
        });


        // Line-size checkboxes; the listeners below make the clicked one the only checked box.
        lineSmallPref = (CheckBoxPreference) findPreference("linesmall");
        lineMediumPref = (CheckBoxPreference) findPreference("linemedium");
        lineLargePref = (CheckBoxPreference) findPreference("linelarge");

        lineSmallPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallPref.setChecked(true);
                lineMediumPref.setChecked(false);
                lineLargePref.setChecked(false);
                return true;
            }
        });

        lineMediumPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallPref.setChecked(false);
                lineMediumPref.setChecked(true);
                lineLargePref.setChecked(false);
                return true;
            }
        });

        lineLargePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                lineSmallPref.setChecked(false);
                lineMediumPref.setChecked(false);
                lineLargePref.setChecked(true);
                return true;
            }
        });





        // Shows a fixed privacy text in an AppCompat dialog; the OK button has no listener, so it
        // only closes the dialog.
        Preference privacyPref = findPreference("privacypolicy");
        privacyPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesAccelerometer.this, R.style.AppCompatAlertDialogStyle);
                        alertBuilder.setTitle("Privacy Policy");
                        alertBuilder.setMessage(
                                "Downloading our apps does not require any registration of "
                                        + "personal information with Sample Labs. Sample "
                                        + "Labs does not collect any data on you or your "
                                        + "use of any of our applications after it is installed"
                                        + " onto your mobile device. After installation, any "
                                        + "physical data measurements recorded using the mobile "
                                        + "device's sensors is stored in the internal memory of "
                                        + "the mobile device, unless otherwise transmitted "
                                        + "voluntarily by the user to a third party through the"
                                        + " data export feature. Sample Labs apps do not "
                                        + "require Internet permissions.\n"
                                        + " \n"
                                        + "App Permissions Explained\n"
                                        + " \n"
                                        + "Each Sample Labs app requires different levels "
                                        + "of permissions depending upon the sensors capabilities "
                                        + "of each app. At most, the following permissions are required "
                                        + "for the following purposes:\n"
                                        + "\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)\n"
                                        + " \n"
                                        + "\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data\n"
                                        + " \n"
                                        + "\u2022\tStorage: to save and/or read recorded sensor data\n"
                                        + " \n"
                                        + "\u2022\tCamera: to control the camera flash (for the Stroboscope mode)\n"
                                        + " \n"
                                        + "\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone "
                                        + "Detector, Oscilloscope, and Spectrum Analyzer modes)\n"
                                        + " \n"
                                        + "\u2022\tOther: to control the camera flash and to prevent the mobile device "
                                        + "from entering sleep mode while collecting data\n"
                                        + " \n");
                        alertBuilder.setPositiveButton("OK", null);
                        alertBuilder.show();
                        return true;
                    }
                });


        // Filter checkboxes, handled as a single choice in the same way as the line-size group.
        movingAveragePref = (CheckBoxPreference) findPreference("movingaverage");
        kalmanPref = (CheckBoxPreference) findPreference("kalman");
        lowpassPref = (CheckBoxPreference) findPreference("lowpass");


        movingAveragePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                movingAveragePref.setChecked(true);
                kalmanPref.setChecked(false);
                lowpassPref.setChecked(false);
                return true;
            }
        });

        kalmanPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                kalmanPref.setChecked(true);
                movingAveragePref.setChecked(false);
                lowpassPref.setChecked(false);
                return true;
            }
        });
        lowpassPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                movingAveragePref.setChecked(false);
                kalmanPref.setChecked(false);
                lowpassPref.setChecked(true);
                return true;
            }
        });
    }

    /**
     * Unregisters this listener through fastestSensorManager before the activity pauses; onResume
     * registers again from the stored flags.
     */
    @Override
    public void onPause() {
        fastestSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerSensorListeners();
    }


    /**
     * Event values are not read; each delivery only counts toward the rate in updateRateSummary.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        this.updateRateSummary();
    }



}
