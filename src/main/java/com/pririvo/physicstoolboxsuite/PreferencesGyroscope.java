/*
 * Acts as the gyroscope tool's settings screen and, while it is shown, also listens to the
 * gyroscope so the sampling-speed entries can show a live rate. onCreate inflates prefs_gyroscope,
 * wires the link, dialog and About handlers, and groups checkboxes into exclusive sets for time
 * base, sampling speed and line thickness. Sensor registration follows the persisted booleans
 * under the keys fastest, game, ui and normal. registerSensorListeners reads them, resets the rate
 * counters and registers at the matching delay; it runs from onCreate, onResume and the fastest
 * and normal handlers. Choosing game instead opens a dialog that stores a custom rate under
 * customSample.
 */
package com.pririvo.physicstoolboxsuite;

import android.app.AlertDialog;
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

public class PreferencesGyroscope extends PreferenceActivity implements
SensorEventListener {

	CheckBoxPreference lineSmallPref, lineMediumPref, lineLargePref;
	/**
	 * Timestamps are kept as float nanoseconds. A lastSampleTimeNanos of 0 means no event has been
	 * timed since the last reset.
	 */
	private float lastSampleTimeNanos = 0;
	private float currentSampleTimeNanos = 0;
	protected float sampleRate = 0;
	/**
	 * This counts events since the last reset. computeSampleRate increments it, and it serves both
	 * as the rate numerator and to throttle summary updates.
	 */
	private int sampleCount = 0;
	/**
	 * These copy the persisted speed flags and are refreshed on each registerSensorListeners call.
	 */
	private boolean fastestEnabled, gameEnabled, uiEnabled, normalEnabled;
	CheckBoxPreference zeroCheckPref, localCheckPref, fastestPref, gamePref,
	normalPref;
	/**
	 * All four come from the same SENSOR_SERVICE lookup in onCreate. Each registration uses the
	 * gyroscope obtained through sensorManagerFastest.
	 */
	private SensorManager sensorManagerFastest, sensorManagerGame,
	sensorManagerUi, sensorManagerNormal;
	Sensor gyroscopeSensor;
	String unitLabel;
	/**
	 * These are looked up with the same keys as fastestPref, gamePref and normalPref, so each
	 * summary entry is that checkbox object itself.
	 */
	Preference fastestSummaryPref, gameSummaryPref, uiSummaryPref,
	normalSummaryPref;
	/**
	 * Holds the last value entered in the custom rate dialog. It is written to preferences only
	 * when it is positive.
	 */
	float customSampleRate;
	double startTimeMillis;

	@Override
	public void onSensorChanged(SensorEvent event) {

		// what is the current sampling rate?
		computeSampleRate();
		// On the first event after a reset the numerator is 0, so the rate is 0, or NaN if both
		// timestamps coincide. Math.round turns NaN into 0 as well.
		Integer sampleNumber = Math.round(sampleRate);
		// sampleCount has already been incremented for this event, so this branch runs on the 9th,
		// 18th, 27th and later multiples. The summaries are rewritten once every nine events.
		if ((sampleCount % 9) == 0) {

			if (fastestPref.isChecked()) {
				// The summary reads unitLabel, the rounded measured rate and "Hz". The game and
				// normal entries get fixed strings instead.
				fastestSummaryPref.setSummary(unitLabel + ": "
						+ sampleNumber.toString() + " Hz");
				gameSummaryPref.setSummary(getString(R.string.not_available));
				normalSummaryPref.setSummary(getString(R.string.pref_sample_rate_available));
			}
			// This replaces the game entry's click listener with one that only reports the click
			// as handled, and it happens on every summary refresh.
			gamePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					return true;
				}

			});
			if (normalPref.isChecked()) {
				// The normal entry always shows a fixed 1 Hz, not the measured rate.
				normalSummaryPref.setSummary(unitLabel + ": "
						+ 1 + " Hz");
				gameSummaryPref.setSummary(getString(R.string.not_available));
				fastestSummaryPref.setSummary(getString(R.string.sample_rate_available));
			}

		}

	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onPause() {
		// Stops rate updates while the screen is not visible; onResume registers again.
		sensorManagerFastest.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is redone on each resume, and that call also resets the counters, so the
		// shown rate starts afresh after the screen returns.
		registerSensorListeners();
	}

	/**
	 * The rate is the number of events before this one divided by the seconds since the first
	 * timed event. For example, the 100th event after a reset arriving 0.5 s after the first has
	 * sampleCount 99, giving 99 / 0.5 = 198 Hz. sampleCount then becomes 100.
	 */
	public void computeSampleRate() {
		// initialize times if 1st sample
		if (lastSampleTimeNanos == 0) {
			lastSampleTimeNanos = System.nanoTime();
		}

		// update current timer
		currentSampleTimeNanos = System.nanoTime();

		// compute sample rate in Hz
		sampleRate = sampleCount++
				/ ((currentSampleTimeNanos - lastSampleTimeNanos) / 1.0E9f);
	}

	/**
	 * Asks for a rate in the unit_hertz dialog and validates it. A positive value is persisted
	 * under customSample; anything else sends the selection back to fastest.
	 */
	public void showCustomRateDialog() {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		new AlertDialog.Builder(this,
				android.R.style.Theme_Holo_Dialog);
		// This builder, with the Material dialog alert theme, is the one that gets shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle(getString(R.string.unit_hertz));

		final EditText input = new EditText(this.getApplicationContext()); 
		input.setTextColor(Color.WHITE);
		// TYPE_CLASS_NUMBER without the decimal flag asks for whole numbers, which parseFloat
		// below accepts.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					customSampleRate = Float.parseFloat(input.getText().toString());
				} catch (NumberFormatException e) {
					// empty or invalid input is treated as an invalid rate
					customSampleRate = 0;
				}

				// Zero, negative, empty or unparseable input all arrive here. A warning toast
				// appears, fastest is checked in place of game, and nothing is stored.
				if (customSampleRate <= 0) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.sample_rate_custom_warning),
							Toast.LENGTH_SHORT).show();
					fastestPref.setChecked(true);
					gamePref.setChecked(false);
					normalPref.setChecked(false);
				} else {
					// For example, 750 shows a toast with 750 Hz and is then stored as 400, while
					// 250 is shown and stored unchanged.
					if (customSampleRate >= 600) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.unit_hertz)
								+ " " + customSampleRate
								+ " Hz", Toast.LENGTH_SHORT)
								.show();
						customSampleRate = 400;
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.unit_hertz)
								+ " "
								+ customSampleRate
								+ " Hz",
								Toast.LENGTH_SHORT).show();
					}

					SharedPreferences.Editor edit = settings.edit();
					edit.putFloat("customSample", customSampleRate);
					// commit writes synchronously, so customSample is saved before the click
					// handler returns.
					edit.commit();
				}

				return;
			}

		});
		builder.show();
	}

	/**
	 * Call this whenever the speed selection may have changed. It tears down the old registration,
	 * resets the rate state and registers once for each enabled speed.
	 */
	public void registerSensorListeners() {
		// Unregistering first keeps a call from adding to earlier registrations made through this
		// manager.
		sensorManagerFastest.unregisterListener(this);

		// Zeroing these makes the next event restart the clock and count, so the rate reflects
		// only the new delay.
		lastSampleTimeNanos = 0;
		sampleRate = 0;
		sampleCount = 0;

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Each flag defaults to false, so when none of the four keys is stored no listener is
		// registered at all.
		fastestEnabled = settings.getBoolean("fastest", false);
		gameEnabled = settings.getBoolean("game", false);
		uiEnabled = settings.getBoolean("ui", false);
		normalEnabled = settings.getBoolean("normal", false);

		if (fastestEnabled || normalEnabled || uiEnabled || gameEnabled) {
			// More than one flag can be true, and each true flag adds its own registration at its
			// delay.
			if (fastestEnabled) {
				sensorManagerFastest.registerListener(this,
						sensorManagerFastest
						.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
						SensorManager.SENSOR_DELAY_FASTEST);
			}
			if (gameEnabled) {
				sensorManagerGame.registerListener(this, sensorManagerFastest
						.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
						SensorManager.SENSOR_DELAY_GAME);
			}
			if (uiEnabled) {
				sensorManagerUi.registerListener(this, sensorManagerFastest
						.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
						SensorManager.SENSOR_DELAY_UI);
			}
			if (normalEnabled) {
				sensorManagerNormal.registerListener(this,
						sensorManagerFastest
						.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Every findPreference key below must exist in prefs_gyroscope. A missing key yields null,
		// and the listener call on it would throw.
		addPreferencesFromResource(R.xml.prefs_gyroscope);

		startTimeMillis = System.currentTimeMillis();

		// find preferences
		Preference button = findPreference("aboutus");
		button.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent mainIntent = new Intent(getApplicationContext(),
						AboutUsActivity.class);
				startActivity(mainIntent);

				return true;
			}

		});
		Preference rateAppPref = findPreference("rate_app");
		rateAppPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// this will take you to google play and show the rating app
				// screen
				Uri uri = Uri
						.parse("market://details?id=net.example.physicstoolboxsuitepro");
				Intent intentStart = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intentStart);
				return true;
			}
		});
		Preference emailDevPref = findPreference("email_developer");
		emailDevPref
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// this will open the email app
				Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
				myIntent.setType("text/plain");
				myIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "support@vendor.example" });
				myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Physics Toolbox Suite Pro");
				startActivity(Intent.createChooser(myIntent, "Share via"));
				return true;
			}
		});
		Preference websitePref = findPreference("website");
		websitePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// this will open the website
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse("http://www.vendor.example"));
				startActivity(myIntent);
				return true;
			}
		});
		Preference communityPref = findPreference("community");
		communityPref
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// this will open the facebook community page
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri
						.parse("https://www.facebook.com/ExampleApps/"));
				startActivity(myIntent);
				return true;
			}
		});
		Preference twittPref = findPreference("twitt");
		twittPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// this will open the twitter page
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri
						.parse("https://twitter.com/exampleapps"));
				startActivity(myIntent);
				return true;
			}
		});

		// mutually exclusive time checkboxes
		localCheckPref = (CheckBoxPreference) findPreference("checkboxPrefLocal");
		zeroCheckPref = (CheckBoxPreference) findPreference("checkboxPref0");
		// The time-base pair checks itself and clears its partner, like the GPS unit pair. It
		// returns true, so the framework then also applies newValue to the clicked box.
		zeroCheckPref
		.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				zeroCheckPref.setChecked(true);
				localCheckPref.setChecked(false);

				return true;
			}
		});
		localCheckPref
		.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				localCheckPref.setChecked(true);
				zeroCheckPref.setChecked(false);

				return true;
			}
		});

		// Sampling rates
		fastestSummaryPref = findPreference("fastest");
		gameSummaryPref = findPreference("game");
		uiSummaryPref = findPreference("ui");
		normalSummaryPref = findPreference("normal");

		// Four references are taken so each speed has its own manager field, although all come
		// from the same service request.
		sensorManagerFastest = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManagerGame = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManagerUi = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManagerNormal = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		gyroscopeSensor = sensorManagerFastest
				.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		registerSensorListeners();
		// unitLabel is set only after the first registration. It prefixes each measured-rate
		// summary written in onSensorChanged.
		unitLabel = getString(R.string.unit_hertz);

		// set default sample rate
		fastestPref = (CheckBoxPreference) findPreference("fastest");
		gamePref = (CheckBoxPreference) findPreference("game");

		normalPref = (CheckBoxPreference) findPreference("normal");
		fastestPref
		.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// setChecked stores each box's state. The re-registration that follows therefore
				// reads fastest as true and the others as false.
				fastestPref.setChecked(true);
				gamePref.setChecked(false);
				normalPref.setChecked(false);
				registerSensorListeners();
				return true;
			}
		});
		gamePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				fastestPref.setChecked(false);
				gamePref.setChecked(true);
				normalPref.setChecked(false);
				// Selecting game opens the custom rate dialog rather than re-registering. The
				// dialog can revert the choice to fastest if the input is invalid.
				showCustomRateDialog();
				return true;
			}
		});
		// Normal behaves like fastest: it becomes the only checked speed and triggers a fresh
		// registration.
		normalPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				fastestPref.setChecked(false);
				gamePref.setChecked(false);
				normalPref.setChecked(true);
				registerSensorListeners();
				return true;
			}
		});

		// set Line Thickness
		lineSmallPref = (CheckBoxPreference) findPreference("linesmall");
		lineMediumPref = (CheckBoxPreference) findPreference("linemedium");
		lineLargePref = (CheckBoxPreference) findPreference("linelarge");
		// The three line thickness boxes form an exclusive set with no effect on the sensor.
		// Whichever box is clicked ends up as the only checked one.
		lineSmallPref
		.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				lineSmallPref.setChecked(true);
				lineMediumPref.setChecked(false);
				lineLargePref.setChecked(false);

				return true;
			}
		});
		lineMediumPref
		.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				lineSmallPref.setChecked(false);
				lineMediumPref.setChecked(true);
				lineLargePref.setChecked(false);

				return true;
			}
		});
		lineLargePref
		.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				lineSmallPref.setChecked(false);
				lineMediumPref.setChecked(false);
				lineLargePref.setChecked(true);

				return true;
			}
		});
		// Show privacy policy
		Preference privacyPolicyPref = findPreference("privacypolicy");
		privacyPolicyPref
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The fully qualified AppCompat builder avoids clashing with the
				// android.app.AlertDialog imported for the rate dialog.
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesGyroscope.this, R.style.AppCompatAlertDialogStyle);
				builder.p("Privacy Policy");
				builder.h("Downloading our apps does not require any registration of personal information with Acme Labs. Acme Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Acme Labs apps do not require Internet permissions.\n \n" +
						"App Permissions Explained\n \n" +
						"Each Acme Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n" +
						"\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
						"\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
						"\u2022\tStorage: to save and/or read recorded sensor data\n \n" +
						"\u2022\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
						"\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n" +
						"\u2022\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n");
				builder.m("OK",  null);
				builder.r();
				return true;
			}
		});
	}

}
