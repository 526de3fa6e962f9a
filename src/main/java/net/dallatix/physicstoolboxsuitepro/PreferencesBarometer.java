/*
 * The barometer's settings screen, which also measures how often the pressure sensor delivers
 * events while it is open. onCreate loads the preference layout and wires link, dialog and
 * activity-launch items. It also turns several checkbox groups into single-choice groups by having
 * each box's change listener uncheck its siblings. The rate boxes feed registerSensorListeners,
 * which reads the stored "fastest", "game", "ui" and "normal" flags and registers this activity on
 * the pressure sensor with the matching delay. Each event goes through updateMeasuredRate, and
 * onSensorChanged shows the result in the rate summaries; onPause unregisters and onResume
 * registers again with reset counters.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

public class PreferencesBarometer extends PreferenceActivity implements SensorEventListener {
    /**
     * The rate preferences get their summaries rewritten on every sensor event;
     * changelogPreference only opens a dialog.
     */
    Preference fastestPreference, gamePreference, normalPreference, changelogPreference;
    /**
     * Each of the four references is fetched from SENSOR_SERVICE in onCreate, and
     * registerSensorListeners registers through the one matching the chosen delay. The pressure
     * sensor itself is always looked up through fastestManager.
     */
    private SensorManager fastestManager;
    private SensorManager gameManager;
    private SensorManager uiManager;
    private SensorManager normalManager;
    /**
     * Copies of the stored flags, refreshed on each registerSensorListeners call; more than one
     * can be true at once.
     */
    private boolean fastestEnabled;
    private boolean gameEnabled;
    private boolean uiEnabled;
    private boolean normalEnabled;
    CheckBoxPreference fastestBox, smallLineBox, mediumLineBox, largeLineBox, localCheckBox, defaultCheckBox;
    CheckBoxPreference gameBox, normalBox, hPaBox, mmHgBox, paBox, inHgBox;
    /**
     * Cached in onCreate so the summary text built on every sensor event needs no resource lookup.
     */
    String rateLabel;
    /**
     * Last value entered in the rate dialog after its checks: zero or less is rejected, 100 or
     * more becomes 100.
     */
    float sampleRate;
    /**
     * Zero means no event has been seen since the last reset in registerSensorListeners; the first
     * event then stamps the start time.
     */
    private long startTime = 0;
    private long lastTime = 0;
    /**
     * Events per second since the first event after the last registration, in Hz.
     */
    protected float measuredRate = 0;
    private int sampleCount = 0;

    /**
     * The rate is intervals divided by seconds elapsed since the first event. The count is read
     * before its increment; while no time has elapsed the rate keeps its previous value. Example:
     * the 51st event, arriving 0.5 s after the first, gives 50 / 0.5 = 100 Hz.
     */
    public void updateMeasuredRate() {
        if (startTime == 0) {
            startTime = System.nanoTime();
        }
        lastTime = System.nanoTime();
        if (lastTime > startTime) {
            measuredRate = ((1.0f * sampleCount) / ((lastTime - startTime) / 1000000000.0f));
        }
        sampleCount++;
    }

    /**
     * Asks for a custom rate when the game box is chosen; the value is stored under
     * "customSample", and an invalid entry switches the screen back to the fastest rate.
     */
    public void showSampleRateDialog() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        // Holo is the fallback theme; API 21 and later replace the builder with one using the
        // Material alert theme.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        }
        builder.setTitle(getString(R.string.sensor_collection_rate));
        // The number input type gives a digit keypad. The white text is for the dark dialog
        // themes chosen above.
        final EditText input = new EditText(getApplicationContext());
        input.setTextColor(0xffffffff);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        // Only the OK button is set, so a dismissed dialog leaves the boxes as the game listener
        // set them and "customSample" unchanged.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An empty field throws NumberFormatException and becomes 0, which the check below
                // treats as an error.
                try {
                    PreferencesBarometer.this.sampleRate = Float.parseFloat(input.getText().toString());
                } catch (NumberFormatException e) {
                    PreferencesBarometer.this.sampleRate = 0;
                }
                // For zero or less, the error toast is shown, the rate boxes go back to fastest
                // and the listener is registered again so the sensor delay matches the checked
                // box. Example: "0" or an empty entry ends here.
                if (PreferencesBarometer.this.sampleRate <= 0) {
                    Toast.makeText(PreferencesBarometer.this.getApplicationContext(), PreferencesBarometer.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                    fastestBox.setChecked(true);
                    gameBox.setChecked(false);
                    normalBox.setChecked(false);
                    registerSensorListeners();
                } else {
                    // Large entries are capped after the toast, so the toast shows the typed
                    // value. Example: 250 shows "250.0 Hz" but 100 is stored.
                    if (PreferencesBarometer.this.sampleRate >= 100) {
                        Toast.makeText(PreferencesBarometer.this.getApplicationContext(), PreferencesBarometer.this.getString(R.string.sensor_collection_rate) + " " + PreferencesBarometer.this.sampleRate + " Hz", Toast.LENGTH_SHORT).show();
                        PreferencesBarometer.this.sampleRate = 100;
                    } else {
                        Toast.makeText(PreferencesBarometer.this.getApplicationContext(), PreferencesBarometer.this.getString(R.string.sensor_collection_rate) + " " + PreferencesBarometer.this.sampleRate + " Hz", Toast.LENGTH_SHORT).show();
                    }
                    // commit writes synchronously, so the stored rate is in place when the handler
                    // returns.
                    android.content.SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                    edit.putFloat("customSample", PreferencesBarometer.this.sampleRate);
                    edit.commit();
                }
            }
        });
        builder.show();
    }

    /**
     * Rebuilds the registration from the stored rate flags; it is called from onCreate, onResume
     * and the fastest, normal and error paths of the rate choice.
     */
    public void registerSensorListeners() {
        // Unregistering first keeps repeated calls from stacking registrations, and the counter
        // reset makes the measured rate count only events under the new delay.
        fastestManager.unregisterListener(this);
        startTime = 0;
        this.measuredRate = 0.0f;
        this.sampleCount = 0;

        android.content.SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        fastestEnabled = defaultSharedPreferences.getBoolean("fastest", false);
        gameEnabled = defaultSharedPreferences.getBoolean("game", false);
        uiEnabled = defaultSharedPreferences.getBoolean("ui", false);
        normalEnabled = defaultSharedPreferences.getBoolean("normal", false);

        // With no flag stored true, nothing is registered and the summaries stop updating until a
        // rate is chosen.
        if (this.fastestEnabled || this.normalEnabled || this.uiEnabled || this.gameEnabled) {
            // Each flag that is set adds its own registration, so more than one can be active if
            // several flags are stored true.
            if (this.fastestEnabled) {
                SensorManager sensorManager = this.fastestManager;
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (this.gameEnabled) {
                // The sensor comes from fastestManager but the registration goes through
                // gameManager with the game delay; the ui and normal branches follow the same
                // pattern.
                this.gameManager.registerListener(this, this.fastestManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_GAME);
            }
            if (this.uiEnabled) {
                this.uiManager.registerListener(this, this.fastestManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_UI);
            }
            if (this.normalEnabled) {
                this.normalManager.registerListener(this, this.fastestManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Accuracy changes are ignored; only event timing matters here.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle bundle) {
        // Window features must be requested before content is
        // added, hence this comes before super.onCreate and addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences_barometer);
        System.currentTimeMillis();
        // Opens the app's store page; the catch keeps a device without a store app from crashing
        // the screen.
        findPreference("rate_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("market://details?id=net.dallatix.physicstoolboxsuitepro");
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                try {
                    PreferencesBarometer.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on this device can open the store link.
                }
                return true;
            }
        });
        // Offers every app that accepts plain-text sends, with the recipient and subject already
        // filled in.
        findPreference("email_developer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@example-software.example"});
                intent.putExtra("android.intent.extra.SUBJECT", "Physics Toolbox Suite Pro");
                PreferencesBarometer.this.startActivity(Intent.createChooser(intent, "Share via"));
                return true;
            }
        });
        // Opens the social page in whatever app handles the web link.
        findPreference("community").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                viewIntent.setData(Uri.parse("https://www.facebook.com/ExampleSoftwareApps/"));
                PreferencesBarometer.this.startActivity(viewIntent);
                return true;
            }
        });
        findPreference("twitt").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                viewIntent.setData(Uri.parse("https://twitter.com/examplesoftware"));
                PreferencesBarometer.this.startActivity(viewIntent);
                return true;
            }
        });
        // Calibration runs in its own activity; this screen only launches it.
        findPreference("calibratebarometer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                PreferencesBarometer.this.startActivity(new Intent(PreferencesBarometer.this.getApplicationContext(), CalibrateBarometerActivity.class));
                return true;
            }
        });

        // The default and local boxes form a two-way group: changing either one checks it and
        // unchecks the other.
        localCheckBox = (CheckBoxPreference) findPreference("checkboxPrefLocal");
        defaultCheckBox = (CheckBoxPreference) findPreference("checkboxPref0");
        defaultCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                defaultCheckBox.setChecked(true);
                localCheckBox.setChecked(false);
                return true;
            }
        });
        localCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                localCheckBox.setChecked(true);
                defaultCheckBox.setChecked(false);
                return true;
            }
        });

        fastestPreference = findPreference("fastest");
        gamePreference = findPreference("game");
        findPreference("ui");
        normalPreference = findPreference("normal");
        fastestManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        gameManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        uiManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        normalManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        fastestManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        registerSensorListeners();

        rateLabel = getString(R.string.sensor_collection_rate);
        // Same keys as the rate preferences above, cast so their checked state can be read and
        // set.
        fastestBox = (CheckBoxPreference) findPreference("fastest");
        gameBox = (CheckBoxPreference) findPreference("game");
        normalBox = (CheckBoxPreference) findPreference("normal");

        // The boxes are set before registering because setChecked writes their stored values,
        // which registerSensorListeners then reads; reversing the order would register with the
        // old choice.
        fastestBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestBox.setChecked(true);
                gameBox.setChecked(false);
                normalBox.setChecked(false);
                registerSensorListeners();
                return true;
            }
        });
        // Choosing game asks for a custom rate through the dialog rather than registering here;
        // the dialog's error path is what re-registers.
        gameBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestBox.setChecked(false);
                gameBox.setChecked(true);
                normalBox.setChecked(false);
                showSampleRateDialog();
                return true;
            }
        });
        // Same pattern as fastest: the stored flags are updated first, then the listener is
        // registered with the normal delay.
        normalBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestBox.setChecked(false);
                gameBox.setChecked(false);
                normalBox.setChecked(true);
                registerSensorListeners();
                return true;
            }
        });

        findPreference("website").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent getWebsiteIntent = new Intent("android.intent.action.VIEW");
                getWebsiteIntent.setData(Uri.parse("http://www.example-software.example/#!citations/c683"));
                PreferencesBarometer.this.startActivity(getWebsiteIntent);
                return true;
            }
        });
        // The three line-size boxes form a single-choice group, kept to at most one checked box by
        // the listeners below.
        smallLineBox = (CheckBoxPreference) findPreference("linesmall");
        mediumLineBox = (CheckBoxPreference) findPreference("linemedium");
        largeLineBox = (CheckBoxPreference) findPreference("linelarge");

        smallLineBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                smallLineBox.setChecked(true);
                mediumLineBox.setChecked(false);
                largeLineBox.setChecked(false);
                return true;
            }
        });
        mediumLineBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                smallLineBox.setChecked(false);
                mediumLineBox.setChecked(true);
                largeLineBox.setChecked(false);
                return true;
            }
        });
        largeLineBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                smallLineBox.setChecked(false);
                mediumLineBox.setChecked(false);
                largeLineBox.setChecked(true);
                return true;
            }
        });

        // The four pressure-unit boxes form another single-choice group.
        inHgBox = (CheckBoxPreference) findPreference("inHg");
        hPaBox = (CheckBoxPreference) findPreference("hPa");
        mmHgBox = (CheckBoxPreference) findPreference("mmHg");
        paBox = (CheckBoxPreference) findPreference("Pa");

        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag defaults to true, so this block runs only on the first open after install; it
        // makes Pa the only checked unit, and later opens keep the user's choice.
        boolean firstRun = prefs.getBoolean("FIRSTRUNUPGRADEBAROMETER", true);
        if (firstRun) {
            android.content.SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("FIRSTRUNUPGRADEBAROMETER", false);
            edit.commit();
            inHgBox.setChecked(false);
            hPaBox.setChecked(false);
            mmHgBox.setChecked(false);
            paBox.setChecked(true);
        }

        hPaBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                inHgBox.setChecked(false);
                hPaBox.setChecked(true);
                mmHgBox.setChecked(false);
                paBox.setChecked(false);
                return true;
            }
        });
        inHgBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                inHgBox.setChecked(true);
                hPaBox.setChecked(false);
                mmHgBox.setChecked(false);
                paBox.setChecked(false);
                return true;
            }
        });
        mmHgBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                inHgBox.setChecked(false);
                hPaBox.setChecked(false);
                mmHgBox.setChecked(true);
                paBox.setChecked(false);
                return true;
            }
        });
        paBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                paBox.setChecked(true);
                inHgBox.setChecked(false);
                hPaBox.setChecked(false);
                mmHgBox.setChecked(false);
                return true;
            }
        });
        // Shows the fixed policy text in an AppCompat dialog with a single OK button.
        findPreference("privacypolicy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesBarometer.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle("Privacy Policy");
                builder.setMessage("Downloading our apps does not require any registration of personal information with Example Software. Example Software does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Example Software apps do not require Internet permissions.\n \n" + "App Permissions Explained\n \n" + "Each Example Software app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n" + "•\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" + "•\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" + "•\tStorage: to save and/or read recorded sensor data\n \n" + "•\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" + "•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n" + "•\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n");
                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
            }
        });

        // The changelog text comes from a string resource and is shown in a dialog.
        changelogPreference = findPreference("changelog");
        changelogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesBarometer.this, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(getString(R.string.changelog));
                builder.setMessage(R.string.changelog_notes);
                builder.setPositiveButton("OK", null);
                builder.show();
                return true;
            }
        });

        findPreference("aboutus").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getApplicationContext(), AboutUsActivity.class);
                startActivity(i);
                return true;
            }
        });
    }

    /**
     * Stops sensor delivery while the screen is hidden; onResume registers again.
     */
    public void onPause() {
        fastestManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * Registration also restarts the rate count, so a paused stretch does not lower the measured
     * rate.
     */
    public void onResume() {
        super.onResume();
        registerSensorListeners();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Updates the count before the rate is read, so the value shown already includes this
        // event.
        updateMeasuredRate();
        // Rounded to whole Hz. The first event keeps the reset rate 0, which is shown as 0 Hz.
        int rate = Math.round(measuredRate);
        // Only the fastest choice shows a measured value; the other two summaries go back to their
        // static labels.
        if (fastestBox.isChecked()) {
            fastestPreference.setSummary(rateLabel + ": " + rate + " Hz");
            gamePreference.setSummary(getString(R.string.game_collection));
            normalPreference.setSummary(getString(R.string.ui_collect));
        }

        gameBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });
        // The normal choice shows a fixed "1 Hz" text, not the measured rate.
        if (normalBox.isChecked()) {
            normalPreference.setSummary(rateLabel + ": 1 Hz");
            gamePreference.setSummary(getString(R.string.game_collection));
            fastestPreference.setSummary(getString(R.string.fastest_collection));
        }
    }
}
