/*
 * Settings screen for the barometer that also listens to the pressure sensor, so it can show a
 * live measured rate next to the chosen rate option. onCreate inflates the preference XML, wires
 * link and dialog entries, and groups checkboxes so that picking one clears its siblings. It then
 * calls refreshSensorListeners, which rereads the stored rate flags and registers this activity as
 * the pressure listener again. Each sensor event goes through updateSampleRate and then
 * onSensorChanged, which turn the running sample count into rate summaries. onResume and onPause
 * pair registration with unregistration, and the custom rate dialog saves its result under the
 * customSample key.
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
 * The activity is its own SensorEventListener, so the same instance is registered in
 * refreshSensorListeners and unregistered there and in onPause.
 */
public class PreferencesBarometer extends PreferenceActivity implements SensorEventListener{
	
	
	/**
	 * Average rate since the first event after the last reset: the number of earlier events
	 * divided by the seconds from the first timestamp to now. sampleCount is read before its
	 * post-increment, so it counts intervals, not events. For example, the 11th event arriving 0.1
	 * s after the first gives 10 / 0.1 = 100 Hz. On the very first event both timestamps are
	 * equal, so the float division is 0 / 0, which gives NaN.
	 */
	public void updateSampleRate() {
		long now = System.nanoTime();
		// Zero means no sample yet. refreshSensorListeners sets it back to zero, so the average
		// restarts whenever the registration is rebuilt.
		if (firstSampleTime == 0) {
			firstSampleTime = now;
		}
		lastSampleTime = now;
		// Nanoseconds are turned into seconds by dividing by 1e9 in float arithmetic.
		sampleRate = ((sampleCount++) / ((lastSampleTime - firstSampleTime) / 1000000000.0f)) ;
	}
	
	Preference changelogPreference, gamePreference, fastestPreference, normalPreference, uiPreference;
	private SensorManager sensorManager, gameSensorManager, uiSensorManager, normalSensorManager;
	private boolean fastestEnabled, gameEnabled, uiEnabled, normalEnabled;
    public float barometerValue = 0f;
    /**
     * Timestamps in System.nanoTime units. Only their difference has meaning, because nanoTime has
     * no fixed origin.
     */
    private long firstSampleTime = 0;
    private long lastSampleTime = 0;
    /**
     * Latest average in Hz. updateSampleRate writes it, refreshSensorListeners clears it, and
     * onSensorChanged reads it.
     */
    protected float sampleRate = 0;
    private int sampleCount = 0;
    
	/**
	 * Rate typed into the custom dialog. It is capped at 100 before being stored under
	 * customSample.
	 */
	float customSampleRate;
	CheckBoxPreference fastestCheckBox, localCheckBox, fixedCheckBox, normalCheckBox, gameCheckBox , mmHgCheckBox, inHgCheckBox , hPaCheckBox, paCheckBox, lineSmallCheckBox, lineMediumCheckBox, lineLargeCheckBox;
	double startTime;
	double elapsedTime = 0;
	Sensor barometerSensor;
	int eventCount = 0;
	double averageSum = 0;
	/**
	 * Cached label text, used as the prefix of the live rate summary.
	 */
	String sampleLabel;
	
	/**
	 * Asks for a numeric rate. On OK, the handler either rejects the value and switches the rate
	 * group back to fastest, or stores it under customSample, capped at 100. Closing the dialog
	 * any other way changes nothing, because only the positive button has a handler.
	 */
	public void showCustomRateDialog() {
        // Read from Preferences
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this);

        new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);

        AlertDialog.Builder alert = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

        alert.setTitle(getString(R.string.customBarometerLabel));

        final EditText input = new EditText(getApplicationContext());
        input.setTextColor(Color.WHITE);

        // Numeric keyboard only. An empty field still reaches the parser, and the catch below
        // handles that case.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);


        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    customSampleRate =  Float.parseFloat(input.getText().toString());
                } catch (NumberFormatException e) {
                    // Empty or unparsable input counts as an invalid rate
                    customSampleRate = 0;
                }
                // Zero, negative and unparsable entries move the selection back to fastest, so the
                // game box does not stay selected for a rate that was never saved.
                if (customSampleRate <= 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.invalidRate), Toast.LENGTH_SHORT).show();
                    fastestCheckBox.setChecked(true);
                    gameCheckBox.setChecked(false);
                    normalCheckBox.setChecked(false);
                } else {
                    // Entries of 100 or more are shown as typed but saved as 100. For example, 250
                    // toasts "250.0 Hz" and stores 100.
                    if (customSampleRate >= 100) {
                        Toast.makeText(getApplicationContext(), getString(R.string.customBarometerLabel) + " " + customSampleRate + " Hz", Toast.LENGTH_SHORT).show();
                        customSampleRate = 100;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.customBarometerLabel) + " " + customSampleRate + " Hz", Toast.LENGTH_SHORT).show();
                    }

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putFloat("customSample", customSampleRate);
                    // commit writes synchronously, so the value is stored before the click handler
                    // returns.
                    editor.commit();
                }
            }
        });

        alert.show();
    }
	
	/**
	 * Rebuilds the sensor registration from the four stored flags: fastest, game, ui and normal.
	 * It first drops the current registration and zeroes the sample statistics, so the displayed
	 * rate is measured from scratch. Each flag that is true registers this activity at its
	 * matching SensorManager delay. If all flags are false, nothing is registered and the
	 * summaries stop updating.
	 */
	public void refreshSensorListeners(){
		sensorManager.unregisterListener(this);
		firstSampleTime = 0;
		sampleRate = 0;
		sampleCount = 0;
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		fastestEnabled = prefs.getBoolean("fastest", false);
        gameEnabled = prefs.getBoolean("game", false);
        uiEnabled = prefs.getBoolean("ui", false);
        normalEnabled = prefs.getBoolean("normal", false);
		
		if(fastestEnabled == true || normalEnabled == true || uiEnabled == true || gameEnabled == true){
			if(fastestEnabled == true)			
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_FASTEST);
			if(gameEnabled == true)
				gameSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_GAME);
			if(uiEnabled == true)
				uiSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_UI);
			if(normalEnabled == true)
				normalSensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
    /**
     * Order matters here. requestWindowFeature must come before any content is set, and the
     * preference XML must be inflated before findPreference can locate entries.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.barometer_preferences);
        startTime = System.currentTimeMillis();

        findPreference("rate_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("market://details?id=net.example.physicstoolboxsuitepro");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                {
                    PreferencesBarometer.this.startActivity(goToMarket);
                }
                return true;
            }
        });


        findPreference("email_developer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{"support@acme.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "Physics Toolbox Suite Pro");
                {
                    PreferencesBarometer.this.startActivity(Intent.createChooser(emailIntent, "Share via"));
                }
                return true;
            }
        });

        findPreference("community").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("https://community.acme.example/"));
                startActivity(myIntent);
                return true;
            }
        });


        findPreference("twitt").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("https://social.acme.example/"));
                startActivity(myIntent);
                return true;
            }
        });


        findPreference("calibratebarometer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent i = null;
                i = new Intent(getApplicationContext(), CalibrateBarometerActivity.class);
                startActivity(i);
                return true;
            }
        });
        
        // Fixed and local form a pair: choosing either one checks itself and clears the other.
        localCheckBox  = (CheckBoxPreference) findPreference("checkboxPrefLocal");        
        fixedCheckBox = (CheckBoxPreference) findPreference("checkboxPref0"); 
        fixedCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				fixedCheckBox.setChecked(true);
				localCheckBox.setChecked(false);
				return true;
			}
		});
        
        localCheckBox.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				localCheckBox.setChecked(true);
				fixedCheckBox.setChecked(false);
				return true;
				
			}
		});

        fastestPreference = findPreference("fastest");
        
        gamePreference = findPreference("game");

        uiPreference = findPreference("ui");
        
        normalPreference = findPreference("normal");

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        gameSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        uiSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        normalSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        barometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

        // Registers according to the stored flags. onResume, which runs after onCreate, calls this
        // again and starts from a fresh unregister.
        refreshSensorListeners();
        
        sampleLabel = getString(R.string.customBarometerLabel);
        
        fastestCheckBox = (CheckBoxPreference) findPreference("fastest");
        gameCheckBox = (CheckBoxPreference) findPreference("game");
        normalCheckBox = (CheckBoxPreference) findPreference("normal");
        
		// The fastest, game and normal boxes act as one choice. setChecked already persists each
		// state, so returning false here only stops the framework from applying its toggled value.
		// refreshSensorListeners then reads the updated flags.
		fastestCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				fastestCheckBox.setChecked(true);
				gameCheckBox.setChecked(false);
				normalCheckBox.setChecked(false);
				refreshSensorListeners();
				return false;
			}
		});
		
		// Choosing game opens the custom rate dialog. The registration is not rebuilt here, so the
		// new flag takes effect at the next refreshSensorListeners call, such as in onResume.
		gameCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				fastestCheckBox.setChecked(false);
				gameCheckBox.setChecked(true);
				normalCheckBox.setChecked(false);
				showCustomRateDialog();
				return true;
			}
		});
		// Choosing normal clears the other two boxes and rebuilds the registration right away,
		// which also resets the measured rate.
		normalCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				fastestCheckBox.setChecked(false);
				gameCheckBox.setChecked(false);
				normalCheckBox.setChecked(true);
				refreshSensorListeners();
				return true;
			}
		});
        
		findPreference("website").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent openWebsite = new Intent(Intent.ACTION_VIEW);
				openWebsite.setData(Uri.parse("http://www.acme.example/#!citations/c683"));
		        
		   		startActivity(openWebsite);
		   		return true;				
			}
		});
		
		// Line thickness group: small, medium and large each clear the other two when chosen.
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

		// Pressure unit group. The listeners below keep one of inHg, hPa, mmHg and Pa checked
		// after each choice.
		inHgCheckBox = (CheckBoxPreference) findPreference("inHg");
		hPaCheckBox = (CheckBoxPreference) findPreference("hPa");
		mmHgCheckBox = (CheckBoxPreference) findPreference("mmHg");
		paCheckBox = (CheckBoxPreference) findPreference("Pa");
		
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// A missing flag defaults to true, so this block runs once per install. It writes the flag
		// as false and forces Pa as the selected unit before the unit listeners are attached.
		boolean isFirstRunUpgrade = prefs.getBoolean("FIRSTRUNUPGRADEBAROMETER", true);
		if(isFirstRunUpgrade){
            // Recording a change of value in Shared Preferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("FIRSTRUNUPGRADEBAROMETER", false);
            editor.commit();
            
            inHgCheckBox.setChecked(false);
            hPaCheckBox.setChecked(false);
            mmHgCheckBox.setChecked(false);
            paCheckBox.setChecked(true);
		}
		hPaCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				inHgCheckBox.setChecked(false);
				hPaCheckBox.setChecked(true);
				mmHgCheckBox.setChecked(false);
				paCheckBox.setChecked(false);
				return true;
			}
		});
		
		inHgCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				inHgCheckBox.setChecked(true);
				hPaCheckBox.setChecked(false);
				mmHgCheckBox.setChecked(false);
				paCheckBox.setChecked(false);
				return true;
			}
		});
		
		mmHgCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				inHgCheckBox.setChecked(false);
				hPaCheckBox.setChecked(false);
				mmHgCheckBox.setChecked(true);
				paCheckBox.setChecked(false);
				return true;
			}
		});
		
		paCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				paCheckBox.setChecked(true);
				inHgCheckBox.setChecked(false);
				hPaCheckBox.setChecked(false);
				mmHgCheckBox.setChecked(false);
				
				return true;
			}
		});


        // Shows a fixed policy text, built from literals joined with blank-line separators, in a
        // dialog whose OK button only dismisses it.
        findPreference("privacypolicy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                String policyString = "Downloading our apps does not require any registration of personal information with Acme Labs. " +
                        "Acme Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. " +
                        "After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, " +
                        "unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Acme Labs apps do not require Internet permissions." +
                        "\n \nApp Permissions Explained" +
                        "\n \nEach Acme Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:" +
                        "\n•\tLocation: to determine precise location via the GPS (for the GPS mode)" +
                        "\n \n•\tPhotos/Media/Files: to save and/or read recorded sensor data" +
                        "\n \n•\tStorage: to save and/or read recorded sensor data" +
                        "\n \n•\tCamera: to control the camera flash (for the Stroboscope mode)" +
                        "\n \n•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)"+
                        "\n \n•\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data" +
                        "\n \n";
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesBarometer.this, R.style.myScienceToolboxAlertDialogTheme_Dark);
                builder.setTitle("Privacy Policy");
                builder.setMessage(policyString);
                builder.setPositiveButton("OK", null);
                builder.create().show();
                return true;
            }
        });

        // The changelog message comes from a string resource, shown in the same dark dialog style
        // as the policy.
        changelogPreference = (Preference) findPreference("changelog");

        changelogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PreferencesBarometer.this, R.style.myScienceToolboxAlertDialogTheme_Dark);
                builder.setTitle(getString(R.string.recentChanges));
                builder.setMessage(R.string.changeloglong);
                builder.setPositiveButton("OK", null);
                builder.create().show();
                return true;
            }
        });


		// Opens the about screen as a separate activity.
		findPreference("aboutus").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference)
			{
				
				Intent i = null;
				i = new Intent(getApplicationContext(), AboutUsActivity.class);
				startActivity(i);
		                return true;
		            }
		});

	}


	/**
	 * Stops sensor events while the screen is not visible. onResume registers again through
	 * refreshSensorListeners, which also restarts the average.
	 */
	@Override
	public void onPause() {
		 
		sensorManager.unregisterListener(this);
	    super.onPause();
    }

	@Override
	public void onResume() {
		super.onResume();
		refreshSensorListeners();
	}
	
    /**
     * Accuracy changes are ignored, because only the timing of events is used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Each pressure event is used only for its timing; the reading itself is not used. The rounded
     * average updates the summaries. With fastest checked, its summary shows the measured rate and
     * the other two show prompts. With normal checked, its summary shows a fixed 1 Hz label. If
     * neither is checked, the summaries are left as they were.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        updateSampleRate();
        // Math.round turns the NaN from the first event into 0, so the summary first reads 0 Hz.
        int currentSampleRate = Math.round(sampleRate);

        if (fastestCheckBox.isChecked()) {
            fastestPreference.setSummary(sampleLabel + ": " + currentSampleRate + " Hz" );
            gamePreference.setSummary(getString(R.string.disabledRate));
            normalPreference.setSummary(getString(R.string.fixedPrefPrompt));
        }

        // Replaced on every event with a listener that reports the click as handled.
        gameCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });

        if(normalCheckBox.isChecked()){
            normalPreference.setSummary(sampleLabel + ": 1 Hz" );
            gamePreference.setSummary(getString(R.string.disabledRate));
            fastestPreference.setSummary(getString(R.string.customPrefPrompt));

        }

    }

    }
