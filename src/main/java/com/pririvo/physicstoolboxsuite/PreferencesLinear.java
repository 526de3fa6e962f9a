/*
 * Settings screen for the linear-acceleration tool that also measures how fast the sensor really
 * delivers events. refreshSensorListeners reads the "fastest", "game", "ui" and "normal" booleans
 * from default shared preferences and registers this activity for Sensor.TYPE_LINEAR_ACCELERATION
 * at each enabled delay. Each event goes through updateFrequency, which keeps a running average
 * rate, and every ninth event onSensorChanged writes that rate into the rate preferences'
 * summaries. The rate check boxes act as a radio group whose handlers set the checked states
 * themselves and then re-register listeners or open the custom-rate dialog. Registration follows
 * the lifecycle: onCreate and onResume register, and onPause unregisters.
 */
package com.pririvo.physicstoolboxsuite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class PreferencesLinear extends PreferenceActivity implements SensorEventListener {

    CheckBoxPreference checkBoxPref0, localCheckBox;
    float customSampleRate;
    Preference fastestPref, gamePref, uiPref, normalPref;
    private SensorManager sensorManager,
            gameSensorManager,
            uiSensorManager,
            normalSensorManager;
    String sampleRateLabel;
    Sensor sensor;
    private boolean fastestEnabled, gameEnabled, uiEnabled, normalEnabled;
    /**
     * startNanos only marks whether timing has begun after a reset; zero means the next event
     * starts a new measurement window.
     */
    private float startNanos = 0, lastNanos = 0;
    /**
     * Long copy of the window start, used for the elapsed-time subtraction because a float cannot
     * hold a System.nanoTime value exactly.
     */
    private long startNanosExact = 0;
    /**
     * Average event rate since the last reset, recomputed on every event; refreshSensorListeners
     * sets it back to 0.
     */
    protected float frequency = 0; // frequency in Hz
    private int sampleCount = 0;
    public float lastValue = 0;
    double accumulator = 0;
    int counter = 0;
    double startTime, weight = 0;
    CheckBoxPreference fastestCheckBox, gameCheckBox, normalCheckBox;

    public void updateFrequency(){
        long nowNanos = System.nanoTime();
        if(startNanos == 0){
            startNanos = nowNanos;
            startNanosExact = nowNanos;
        }

        lastNanos = nowNanos;
        // The post-increment divides the number of earlier events by the seconds elapsed since the
        // first one. For example, on the fifth event 0.02 s after the first, the rate is 4 / 0.02
        // = 200 Hz. On the first event after a reset both values are 0, so the float division
        // gives NaN, which Math.round in onSensorChanged turns into 0.
        frequency = ( (float) sampleCount++)/( ((float) (nowNanos - startNanosExact) )/1000000000.0f); // yields average frequency (in Hz)
    }

    public void showCustomSampleDialog(){
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
        // This second builder replaces the first, so the dialog uses the Material alert theme.
        builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(getString(R.string.samplerate));

        final EditText input = new EditText(getApplicationContext());
        input.setTextColor(0xFFFFFFFF);
        // The number-only input type keeps the keyboard to digits, so the text parses as a
        // non-negative whole number or is empty.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    customSampleRate = Float.parseFloat(input.getText().toString());
                } catch (NumberFormatException e) {
                    // empty input is treated as an invalid rate
                    customSampleRate = 0;
                }
                // Zero or an unparsable entry counts as invalid. The selection then falls back to
                // the fastest box, and listeners are re-registered because the game box was
                // checked when the dialog opened.
                if(customSampleRate <= 0){
                    Toast.makeText(getApplicationContext(), getString(R.string.incorrect_range), Toast.LENGTH_SHORT).show();
                    // setChecked writes each box's value to shared preferences, so these calls
                    // must come before refreshSensorListeners, which reads those keys.
                    fastestCheckBox.setChecked(true);
                    gameCheckBox.setChecked(false);
                    normalCheckBox.setChecked(false);
                    refreshSensorListeners();
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.samplerate) + " " + customSampleRate + " Hz", Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("customSample", customSampleRate);
                    // commit writes synchronously, so the stored "customSample" value is on disk
                    // before the click handler returns.
                    editor.commit();
                }
            }
        });

        builder.show();

    }

    public void refreshSensorListeners(){
        // Unregistering first means a repeat call, such as from onCreate and then onResume, does
        // not stack a second registration through sensorManager.
        sensorManager.unregisterListener(this); // clear past sensor load
        // Resetting startNanos makes the next updateFrequency call start a new timing window, so
        // the average does not mix rates from the old delay.
        startNanos = 0; // reset frequency measurement
        frequency = 0;
        sampleCount = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        fastestEnabled = prefs.getBoolean("fastest", false);
        gameEnabled = prefs.getBoolean("game", false);
        uiEnabled = prefs.getBoolean("ui", false);
        normalEnabled = prefs.getBoolean("normal", false);
        // When none of the four keys is true, the listener stays unregistered and no rate
        // summaries are updated.
        if(fastestEnabled || normalEnabled || uiEnabled || gameEnabled){
            if (fastestEnabled) { // fastest (highest rate)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (gameEnabled){ // game rate
                // Each delay registers through its own SensorManager field, but all of them look
                // up the sensor through sensorManager.
                gameSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_GAME);
            }
            if (uiEnabled){ // ui rate
                uiSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
            }
            if (normalEnabled) { // normal (typical) rate
                normalSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate and addPreferencesFromResource, because a window feature
		// can only be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_options_linear);// load preferences for this activity
        startTime = System.currentTimeMillis();

        findPreference("aboutus").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent aboutusIntent = new Intent(getApplicationContext(), AboutUsActivity.class);
                startActivity(aboutusIntent);
                return true;
            }
        });

        findPreference("rate_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Opens the app's listing through the market: scheme, which needs an installed app
                // that handles that scheme.
                Uri uri = Uri.parse("market://details?id=com.example.app");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
                return true;
            }
        });

        findPreference("email_developer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Physics Toolbox Suite Pro");
                // The chooser lets the user pick the mail app that receives the prefilled
                // recipient and subject.
                startActivity(Intent.createChooser(emailIntent, "Share via"));
                return true;
            }
        });

        findPreference("website").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent websiteIntent = new Intent(android.content.Intent.ACTION_VIEW);
                websiteIntent.setData(Uri.parse("http://www.company.example"));
                startActivity(websiteIntent);
                return true;
            }
        });

        findPreference("community").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent facebookIntent = new Intent(android.content.Intent.ACTION_VIEW);
                facebookIntent.setData(Uri.parse("https://www.facebook.com/example/"));
                startActivity(facebookIntent);
                return true;
            }
        });

        findPreference("twitt").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent twittIntent = new Intent(android.content.Intent.ACTION_VIEW);
                twittIntent.setData(Uri.parse("https://twitter.com/example"));
                startActivity(twittIntent);
                return true;
            }
        });

        findPreference("calibratelinear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                Intent calibrateIntent = new Intent(getApplicationContext(), CalibrateLinearActivity.class);
                startActivity(calibrateIntent);
                return true;
            }
        });

        // localCheckBox is fetched before checkBoxPref0's listener is attached, because that
        // listener unchecks localCheckBox.
        localCheckBox = (CheckBoxPreference) findPreference("checkboxPrefLocal");

        checkBoxPref0 = (CheckBoxPreference) findPreference("checkboxPref0");
        checkBoxPref0.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Checks this box and unchecks the local one. Returning true lets the framework
                // apply the tapped value after these calls.
                checkBoxPref0.setChecked(true);
                localCheckBox.setChecked(false);
                return true;
            }
        });

        localCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                localCheckBox.setChecked(true);
                checkBoxPref0.setChecked(false);
                return true;
            }
        });

        fastestPref = (Preference) findPreference("fastest"); // SensorDelay.SENSOR_DELAY_FASTEST
        gamePref = (Preference) findPreference("game"); // SensorDelay.SENSOR_DELAY_GAME
        uiPref = (Preference) findPreference("ui"); // SensorDelay.SENSOR_DELAY_UI
        normalPref = (Preference) findPreference("normal"); // SensorDelay.SENSOR_DELAY_NORMAL

        // All four SensorManager fields come from the same system service call; they only separate
        // which field registers which delay.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);  //get instance of sensorManager system
        gameSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        uiSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        normalSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // linear acceleration sensor
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        // Must follow the SensorManager assignments above, because refreshSensorListeners
        // dereferences them.
        refreshSensorListeners();

        sampleRateLabel = getString(R.string.samplerate);
        // These three boxes share the "fastest", "game" and "normal" keys read by
        // refreshSensorListeners. The "ui" key has no handler here, so it changes only through its
        // stored value.
        fastestCheckBox = (CheckBoxPreference) findPreference("fastest");
        gameCheckBox = (CheckBoxPreference) findPreference("game");
        normalCheckBox = (CheckBoxPreference) findPreference("normal");

        fastestCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false below stops the framework from toggling the box, so these
                // setChecked calls alone decide the state. Tapping an already checked box
                // therefore leaves it checked.
                fastestCheckBox.setChecked(true);
                gameCheckBox.setChecked(false);
                normalCheckBox.setChecked(false);
                refreshSensorListeners();
                return false;
            }
        });

        gameCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestCheckBox.setChecked(false);
                gameCheckBox.setChecked(true);
                normalCheckBox.setChecked(false);
                // Choosing the game rate re-registers nothing here; listeners change only if the
                // dialog rejects the entry, or on the next onResume.
                showCustomSampleDialog();
                return false;
            }
        });

        normalCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                fastestCheckBox.setChecked(false);
                gameCheckBox.setChecked(false);
                normalCheckBox.setChecked(true);
                // Re-registers at once so the new delay, and a fresh rate measurement, take effect
                // while the screen is open.
                refreshSensorListeners();
                return false;
            }
        });

        // show privacy policy dialog
        findPreference("privacypolicy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Uses the androidx builder with the app theme, unlike the framework builder used
                // for the rate dialog.
                androidx.appcompat.app.AlertDialog.Builder dlgDisclaim = new androidx.appcompat.app.AlertDialog.Builder(PreferencesLinear.this, R.style.AppTheme);
                dlgDisclaim.setTitle("Privacy Policy");
                dlgDisclaim.setMessage("Downloading our apps does not require any registration of personal information " +
                        "with Acme Labs. Acme Labs does not collect any data on you or your use " +
                        "of any of our applications after it is installed onto your mobile device. After installation, " +
                        "any physical data measurements recorded using the mobile device's sensors is stored in the " +
                        "internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to " +
                        "a third party through the data export feature. Acme Labs apps do not require Internet permissions.\n \n" +
                        "App Permissions Explained\n \n" +
                        "Each Acme Labs app requires different levels of permissions depending upon the sensors capabilities " +
                        "of each app. At most, the following permissions are required for the following purposes:\n" +
                        "\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
                        "\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
                        "\u2022\tStorage: to save and/or read recorded sensor data\n \n" +
                        "\u2022\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
                        "\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n" +
                        "\u2022\tOther: to control the camera flash and to prevent the mobile device " +
                        "from entering sleep mode while collecting data\n \n");

                // A null listener means OK only dismisses the dialog.
                dlgDisclaim.setPositiveButton("OK", null);
                dlgDisclaim.show();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the rate keys, so a choice stored while the activity was paused takes effect on
        // return.
        refreshSensorListeners();
    }

    public void onPause() {
        // Stops sensor delivery while the screen is not in the foreground; onResume registers
        // again.
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        updateFrequency();
        // For example, a measured average of 199.6 Hz is shown as 200 Hz.
        int roundedUpdatesPerSec = Math.round(frequency); // create Integer version of frequency for simplified display (not altered, just rounded)

        // sampleCount was already incremented in updateFrequency, so summaries refresh on the 9th,
        // 18th, 27th event and so on, which limits UI updates at high sensor rates.
        if(sampleCount % 9 == 0){

            if (fastestCheckBox.isChecked()){

                // Only the fastest choice shows the measured rate; the other two summaries get
                // fixed strings.
                fastestPref.setSummary(sampleRateLabel + ": " + roundedUpdatesPerSec + " Hz");
                gamePref.setSummary(getString(R.string.disabled));
                normalPref.setSummary(getString(R.string.wispersensitive));

            }

            // A new click listener that only returns true is attached on every ninth event.
            gameCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }
            });

            if (normalCheckBox.isChecked()){
                // With the normal box checked, the summary shows a fixed 1 Hz label instead of the
                // measured frequency.
                normalPref.setSummary(sampleRateLabel + ": 1 Hz");
                gamePref.setSummary(getString(R.string.disabled));
                fastestPref.setSummary(getString(R.string.damnneedsliquidnitro));
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
