/*
 * Runs a settings screen for the magnetometer mode, loaded from a preference XML, that also
 * measures the live magnetic-field event rate and shows it in the summary of the chosen
 * sampling-speed option. Groups of check boxes act as one-of-many choices because each change
 * listener checks its own box and clears the others in its group. A change of sampling speed goes
 * through registerSensors, which re-reads the stored "fastest", "game", "ui" and "normal" flags,
 * resets the rate counters and registers this activity at the matching delay; each sensor event
 * then passes through updateRate. Dialogs save a custom sample rate under "customSample" and an
 * alert threshold under "alertValueMagnetometer" in the default shared preferences.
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
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

public class PreferencesMagnetometer extends PreferenceActivity implements
        SensorEventListener {

	/**
	 * Check boxes for the global/local, unit and line-size groups; the change listeners set up in
	 * onCreate keep one box per group checked.
	 */
	CheckBoxPreference globalPref, localPref, microteslaPref, gaussBox,
			smallLinePref, mediumLinePref, largeLinePref;

	/**
	 * All four are filled from getSystemService(SENSOR_SERVICE) in onCreate, and registerSensors
	 * uses a different one for each delay level.
	 */
	private SensorManager sensorManager, normalSensorManager,
			uiSensorManager, gameSensorManager;

	CheckBoxPreference fastestBox, gameBox, normalBox;

	Preference fastestPref, gamePref, normalPref;
	
	/**
	 * Copies of the stored flags, refreshed on each registerSensors call; every flag that is true
	 * adds one listener registration.
	 */
	private boolean fastestEnabled, gameEnabled, normalEnabled, uiEnabled;
	
	/**
	 * A startNanos of 0 means no event has been timed since the last reset in registerSensors.
	 */
	private long startNanos = 0, currentNanos = 0;
	
	/**
	 * Events per second, rounded for display in onSensorChanged; it stays 0 until the second event
	 * after a reset.
	 */
	protected float measuredRate = 0;
	
	/**
	 * Events seen since the last reset; onSensorChanged also uses it to refresh the summaries on
	 * every ninth event.
	 */
	private int sampleCount = 0;

	// Estimates the sensor event rate in Hz from the samples counted since the first one.
	public void updateRate() {
		// The first event after a reset only stamps the start time, and because sampleCount is
		// still 0 the rate computed on that call is 0.
		if (startNanos == 0) {
			startNanos = System.nanoTime();
		}
		currentNanos = System.nanoTime();
		// When the clock has not advanced, the division is skipped, because it would yield NaN or
		// infinity.
		if (currentNanos > startNanos) {
			// The count taken before the increment equals the intervals since the first event. For
			// example, the 11th event arriving 0.2 s after the first gives 10 / 0.2 = 50 Hz.
			measuredRate = (float) sampleCount / ((currentNanos - startNanos) / (1000000000.0f));
		}
		sampleCount += 1;
	}
	
	/**
	 * Last value entered in the rate dialog after the cap, and the value persisted as
	 * "customSample".
	 */
	float customRate;

	/**
	 * Shows a numeric entry dialog for a custom rate; on OK it parses, checks and saves the value.
	 * The game check box opens it.
	 */
	public void showRateDialog() {
		final SharedPreferences rateSetPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		AlertDialog.Builder alert;

		// Devices below API 21 get the Holo dialog theme, and newer ones get the Material alert
		// theme.
		if (android.os.Build.VERSION.SDK_INT < 21) {
			alert = new AlertDialog.Builder(PreferencesMagnetometer.this,
					android.R.style.Theme_Holo_Dialog);
		} else {
			alert = new AlertDialog.Builder(PreferencesMagnetometer.this,
					android.R.style.Theme_Material_Dialog_Alert);
		}

		alert.setTitle(getString(R.string.sensor_collection_rate));
		final EditText input = new EditText(getApplicationContext());
		input.setTextColor(Color.WHITE);
		// Digits only, with no decimal or sign flag, although parseFloat itself would accept a
		// fraction.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					customRate = Float.parseFloat(input.getText()
							.toString());
				} catch (NumberFormatException e) {
					// Empty or unparsable input is reported as an error below.
					customRate = 0;
				}

				// Zero or unparsable input shows an error toast, switches the selection back to
				// the fastest box and re-registers sensors; nothing is saved.
				if (customRate <= 0) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.error),
							Toast.LENGTH_SHORT).show();
					fastestBox.setChecked(true);
					gameBox.setChecked(false);
					normalBox.setChecked(false);
					registerSensors();

				} else {
					// Rates of 100 or more are capped before saving, so 250 is stored as 100,
					// while the toast still shows the typed 250.
					if (customRate >= 100) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.sensor_collection_rate) + " "
										+ customRate + " Hz",
								Toast.LENGTH_SHORT).show();
						customRate = 100;
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.sensor_collection_rate) + " "
										+ customRate + " Hz",
								Toast.LENGTH_SHORT).show();
					}
					SharedPreferences.Editor editor = rateSetPrefs.edit();
					editor.putFloat("customSample", customRate);
					// commit writes synchronously, so the value is stored before the dialog
					// closes.
					editor.commit();
				}
			}
		});
		alert.show();
	}

	public void registerSensors() {
		// Removing the listener first avoids stacking a second registration on top of the old
		// delay.
		sensorManager.unregisterListener(PreferencesMagnetometer.this);
		// The counters restart so the shown rate reflects only the new setting.
		startNanos = 0;
		measuredRate = 0;
		sampleCount = 0;
		
		SharedPreferences sensorTypePrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		fastestEnabled = sensorTypePrefs.getBoolean("fastest", false);
		gameEnabled = sensorTypePrefs.getBoolean("game", false);
		uiEnabled = sensorTypePrefs.getBoolean("ui", false);
		normalEnabled = sensorTypePrefs.getBoolean("normal", false);
		
		// With none of the four flags stored as true, nothing registers, and the rate summaries
		// are never refreshed.
		if (fastestEnabled || normalEnabled || uiEnabled || gameEnabled) {
			if (fastestEnabled) {
			sensorManager.registerListener(
					PreferencesMagnetometer.this,
					sensorManager
							.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_FASTEST);
			}
			if (gameEnabled) {
				gameSensorManager.registerListener(
						PreferencesMagnetometer.this,
						sensorManager
								.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_GAME);
				}
			if (uiEnabled) {
				uiSensorManager.registerListener(
						PreferencesMagnetometer.this,
						sensorManager
								.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_UI);
				}
			if (normalEnabled) {
				normalSensorManager.registerListener(
						PreferencesMagnetometer.this,
						sensorManager
								.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_NORMAL);
				}
			}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this comes ahead of
		// super.onCreate and the XML load.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferencesmagnetometer);
		
		System.currentTimeMillis();

		Preference about = findPreference("aboutus");
		about.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getApplicationContext(),
						AboutUsActivity.class));
				return true;
			}
		});

		Preference rate = findPreference("rate_app");
		rate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri
						.parse("market://details?id=net.dallatix.physicstoolboxsuitepro");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

				// On a device with no app for the store link, the tap does nothing instead of
				// crashing.
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					// No app on this device can open the store link.
				}
				return true;
			}
		});

		Preference email = findPreference("email_developer");
		email.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);

				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "support@developer.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Physics Toolbox Suite Pro");
				// The chooser lets the user pick which app sends the message, with recipient and
				// subject already filled in.
				startActivity(Intent.createChooser(emailIntent, "Share via"));
				return true;
			}
		});

		Preference website = findPreference("website");
		website.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.developer.example"));
				startActivity(intent);
				return true;
			}
		});

		Preference facebook = findPreference("community");
		facebook.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("https://www.facebook.com/ExamplePage/"));
				startActivity(intent);
				return true;
			}
		});

		Preference buttonTwitt = findPreference("twitt");
		buttonTwitt
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://twitter.com/example_account"));
						startActivity(intent);
						return true;
					}
				});

		localPref = (CheckBoxPreference) findPreference("checkboxPrefLocal");

		// The listeners on this box and the local box make the pair exclusive: whichever changes
		// is checked and the other cleared.
		globalPref = (CheckBoxPreference) findPreference("checkboxPref0");
		globalPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						globalPref.setChecked(true);
						localPref.setChecked(false);
						return true;
					}
				});

		localPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						localPref.setChecked(true);
						globalPref.setChecked(false);
						return true;
					}
				});

		fastestPref = findPreference("fastest");
		gamePref = findPreference("game");
		findPreference("ui");
		normalPref = findPreference("normal");
		
		// The same system service is fetched four times, one per delay level used in
		// registerSensors.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		gameSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		uiSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		normalSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Starts sampling with whatever speed flags are already stored, so the summary shows a
		// rate as soon as events arrive.
		registerSensors();
		
		// Cached once so onSensorChanged can build summaries without a resource lookup per event.
		rateLabel = getString(R.string.sensor_collection_rate);

		Preference calibrate = findPreference("calibratemagnetometer");
		calibrate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getApplicationContext(),
						CalibrateMagnetometerActivity.class));
				return true;
			}
		});
		
		final SharedPreferences settingPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		Preference magnetoAlert = findPreference("alertmagnet");
		magnetoAlert
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder alert;

						if (android.os.Build.VERSION.SDK_INT < 21) { 
						alert = new AlertDialog.Builder(
								PreferencesMagnetometer.this,
								android.R.style.Theme_Holo_Dialog);
						}
						else {
							alert = new AlertDialog.Builder(
									PreferencesMagnetometer.this,
									android.R.style.Theme_Material_Dialog_Alert);
						}

						DisplayMetrics metrics = getResources()
								.getDisplayMetrics();
						float fpixels = metrics.density;

						alert.setTitle(getString(R.string.set_threshold));
						final EditText input = new EditText(
								getApplicationContext());
						input.setTextColor(Color.WHITE);
						input.setInputType(InputType.TYPE_CLASS_NUMBER);
						alert.setView(input);

						alert.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The threshold is saved as raw text, not parsed, so an
										// empty entry is stored as an empty string.
										alertThreshold = input
												.getText()
												.toString();
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.alert_threshold)
														+ " "
														+ alertThreshold,
												Toast.LENGTH_SHORT).show();
										SharedPreferences.Editor editor = settingPrefs
												.edit();
										editor.putString(
												"alertValueMagnetometer",
												alertThreshold);
										editor.commit();
									}
								});
						alert.show();
						return true;
					}
				});


		// These are the same preferences as fastestPref, gamePref and normalPref, cast so their
		// checked state can be set.
		fastestBox = (CheckBoxPreference) findPreference("fastest");
		gameBox = (CheckBoxPreference) findPreference("game");
		normalBox = (CheckBoxPreference) findPreference("normal");

		// Choosing fastest makes the group exclusive and re-registers at once, so the stored flags
		// and the live listener agree.
		fastestBox
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						fastestBox.setChecked(true);
						gameBox.setChecked(false);
						normalBox.setChecked(false);
						registerSensors();
						return true;
					}
				});

		// The game choice opens the rate dialog instead of re-registering directly; that dialog
		// re-registers only when its input is invalid.
		gameBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				fastestBox.setChecked(false);
				gameBox.setChecked(true);
				normalBox.setChecked(false);
				showRateDialog();
				return true;
			}
		});

		// Like fastest, choosing normal clears the other two boxes and re-registers immediately.
		normalBox
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						fastestBox.setChecked(false);
						gameBox.setChecked(false);
						normalBox.setChecked(true);
						registerSensors();
						return true;
					}
				});

		gaussBox = (CheckBoxPreference) findPreference("gauss");
		microteslaPref = (CheckBoxPreference) findPreference("microtesla");

		// The microtesla and gauss listeners keep exactly one unit box checked.
		microteslaPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						gaussBox.setChecked(false);
						microteslaPref.setChecked(true);
						return true;
					}
				});

		gaussBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				gaussBox.setChecked(true);
				microteslaPref.setChecked(false);
				return true;
			}
		});

		smallLinePref = (CheckBoxPreference) findPreference("linesmall");
		mediumLinePref = (CheckBoxPreference) findPreference("linemedium");
		largeLinePref = (CheckBoxPreference) findPreference("linelarge");

		// The three line-size listeners keep a single size checked, following the same pattern as
		// the other groups.
		smallLinePref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						smallLinePref.setChecked(true);
						mediumLinePref.setChecked(false);
						largeLinePref.setChecked(false);
						return true;
					}
				});

		mediumLinePref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						smallLinePref.setChecked(false);
						mediumLinePref.setChecked(true);
						largeLinePref.setChecked(false);
						return true;
					}
				});

		largeLinePref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						smallLinePref.setChecked(false);
						mediumLinePref.setChecked(false);
						largeLinePref.setChecked(true);
						return true;
					}
				});

		Preference privacyPolicy = findPreference("privacypolicy");
		privacyPolicy
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// This dialog uses the AppCompat builder with an app style, unlike the
						// platform builders used elsewhere.
						final androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(
								PreferencesMagnetometer.this, R.style.AppCompatAlertDialogStyle);
				        alert.setTitle("Privacy Policy");
				        String s = "Downloading our apps does not require any registration of " +
				        		"personal information with Example Labs. Example Labs does not collect " +
				        		"any data on you or your use of any of our applications after it is installed onto your " +
				        		"mobile device. After installation, any physical data measurements recorded using the mobile " +
				        		"device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted " +
				        		"voluntarily by the user to a third party through the data export feature. Example Labs apps do " +
				        		"not require Internet permissions.\n \nApp Permissions Explained\n \nEach Example Labs app requires different " +
				        		"levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are " +
				        		"required for the following purposes:\n" +
				        		"\u2022\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n" +
				        		"\u2022\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n" +
				        		"\u2022\tStorage: to save and/or read recorded sensor data\n \n" +
				        		"\u2022\tCamera: to control the camera flash (for the Stroboscope mode)\n \n" +
				        		"\u2022\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n" +
				        		"\u2022\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n";
				        alert.setMessage(s);

				        // A null listener means OK only dismisses the dialog.
				        alert.setPositiveButton("OK", null);

				        alert.show();
						return true;
					}
				});
	}

	@Override
	public void onPause() {
		// Stops event delivery while the screen is paused; listeners come back only when
		// registerSensors runs again.
		sensorManager.unregisterListener(PreferencesMagnetometer.this);
		super.onPause();
	}

	/**
	 * Prefix for the rate summaries, filled in onCreate.
	 */
	String rateLabel;
	
	/**
	 * Runs once for each magnetometer event: it updates the measured rate, then refreshes option
	 * summaries at intervals.
	 */
	public void onSensorChanged(SensorEvent event) {

		updateRate();
		int collectionRate = Math.round(measuredRate);

		// The count has already been incremented, so summaries change on every ninth event; at 100
		// Hz that is about 11 refreshes a second.
		if (sampleCount % 9 == 0) {
			// Only the checked speed shows a number; the others go back to their fixed
			// descriptions.
			if (fastestBox.isChecked()) {
				fastestPref
						.setSummary(rateLabel + ": " + collectionRate + " Hz");
				gamePref.setSummary(getString(R.string.game_collection));
				normalPref.setSummary(getString(R.string.ui_collect));
			}

			// Installs a click handler that only returns true, and it is installed again on every
			// refresh.
			gameBox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					return true;
				}
			});

			if (normalBox.isChecked()) {
				// The normal option shows a fixed 1 Hz label instead of the measured rate.
				normalPref.setSummary(rateLabel + ": 1 Hz");
				gamePref.setSummary(getString(R.string.game_collection));
				fastestPref
						.setSummary(getString(R.string.fastest_collection));
			}
		}

	}

	/**
	 * Threshold text last entered in the alert dialog, the same value persisted as
	 * "alertValueMagnetometer".
	 */
	String alertThreshold;
}
