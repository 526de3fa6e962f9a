/*
 * Hosts one content frame and a navigation drawer that switches between measurement screens.
 * onCreate builds the action bar, the drawer and the drawer list. The list's labels come from one
 * of two string arrays, chosen by whether an ambient temperature sensor is found. selectDrawerItem
 * maps a list position to a fragment or activity through the switch for that same list. The
 * currentScreen key is shared state: the options menu reads it to show a settings fragment or
 * start a preferences activity, and back navigation reads its "Pref" values to return to the
 * measurement screen. The menu also toggles a saved orientation lock and opens a file picker whose
 * choice is shown in a viewer fragment.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.ar.core.ArCoreApk;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

import shortbread.Shortbread;
import shortbread.Shortcut;

public class MainActivity extends AppCompatActivity {

	/**
	 * Set by onActivityResult just before each loadPickedFile call, which hands its path to the
	 * viewer fragment.
	 */
	File selectedFile;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * Ties the drawer to the action bar home button; onOptionsItemSelected gives it the first
	 * chance at every menu tap.
	 */
	private androidx.legacy.app.ActionBarDrawerToggle drawerToggle;

	/**
	 * Captured from the activity title once in setupDrawer and never changed afterwards; the bar
	 * shows it whenever the drawer finishes closing.
	 */
	private CharSequence drawerTitle;
	/**
	 * Last title passed to setTitle, normally the label of the chosen drawer entry or the load
	 * title; the bar shows it whenever the drawer finishes opening.
	 */
	private CharSequence currentTitle;
	/**
	 * Labels from the array picked in setupDrawerList; the same index selects the switch case in
	 * selectDrawerItem and the title set after it, so the array order and the case numbers must
	 * move together.
	 */
	private String[] drawerMenuItems;
	/**
	 * Key of the screen on display, for example "Gyro" for the gyroscope screen and "GyroPref" for
	 * its settings fragment. Every value this class assigns is a string literal, and Java interns
	 * equal literals, so the == tests in the menu and back handlers match the values set here. It
	 * is null after the activity is recreated until a drawer item or shortcut picks a screen.
	 */
	String currentScreen;
	/**
	 * Mode string copied into the Intent extras when selectDrawerItem starts AnalyzerActivity.
	 */
	String analyzerType;
	/**
	 * Becomes true once a TYPE_AMBIENT_TEMPERATURE sensor is found; nothing in this class sets it
	 * back to false, so the longer drawer list and its switch stay in use for the activity's life.
	 */
	private boolean hasAmbientTemperature;

	/**
	 * Hardware level of the camera read last in the strobe case, compared with the
	 * CameraCharacteristics level constants; it keeps that value after the loop ends.
	 */
	int cameraHardwareLevel = 0;
	/**
	 * Holds 0 or 1, flipped by the portrait lock item and written to the "orientation" preference;
	 * it starts at 0 each time the activity is created, whatever the saved preference says.
	 */
	int orientationLock = 0;
	/**
	 * Fragment last put in the content frame by selectDrawerItem. It lives across calls, so a case
	 * that assigns nothing leaves the previous fragment here to be committed again.
	 */
	Fragment contentFragment = null;

    /**
     * Launcher shortcut that Shortbread builds from this annotation once Shortbread.create runs in
     * onCreate. Position 7 goes through the same switch as a drawer tap, so the screen it opens
     * follows the list setupDrawerList chose: in the list without a thermometer it is the
     * magnetometer case, in the full list the proximity case. The key set first is replaced
     * whenever the case that runs assigns its own.
     */
    @Shortcut(id = "magnetometer", icon = R.drawable.ic_shortcut_magnetometer, shortLabel = "Magnetometer")
	public void openMagnetometer (){
		currentScreen = "Magnetometer";
		selectDrawerItem(7);
	}

    /**
     * Position 11 is the light sensor case in the list without a thermometer; as with each
     * shortcut here, the position is read by whichever switch matches the drawer list in use, and
     * in the full list 11 is the GPS case.
     */
    @Shortcut(id = "lightmeter", icon = R.drawable.ic_shortcut_light_meter, shortLabel = "Light Meter")
	public void openLightMeter (){
		currentScreen = "Light";
		selectDrawerItem(11);
	}

    /**
     * Position 19 is the tone generator case in the list without a thermometer; in the full list
     * it starts the spectrogram activity instead.
     */
    @Shortcut(id = "tonegenerator", icon = R.drawable.ic_shortcut_tone_generator, shortLabel = "Tone Generator")
	public void openToneGenerator (){
		currentScreen = "ToneGen";
		selectDrawerItem(19);
	}

    /**
     * Position 13 is the sound meter case in the list without a thermometer, which shows
     * NoMicrophoneFragment instead while RECORD_AUDIO is not granted; in the full list 13 is the
     * light sensor case.
     */
    @Shortcut(id = "soundmeter", icon = R.drawable.ic_shortcut_sound_meter, shortLabel = "Sound Meter")
    public void openSoundMeter (){
        currentScreen = "Sound";
        selectDrawerItem(13);
    }

    private enum Fragments {
		MAIN,
		VIEW,
		HELP,
		INFO
	}

	//Listener for Drawer Items
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		/**
		 * Passes the tapped row's index straight to selectDrawerItem, so the row order in the
		 * adapter decides which case runs.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectDrawerItem(position);
		}
	}

	//Setup Action Bar
	private void setupActionBar() {
		// Runs before setContentView in setupDrawer, and this class sets no toolbar, so
		// getSupportActionBar must already return the bar supplied by the activity theme. Enabling
		// the home button lets the drawer toggle receive taps on the icon.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	//Setup drawer and configure listener for opening and closing
	private void setupDrawer() {
        // Inflates the drawer layout as the entire content view; drawerList, drawerLayout and
        // every R.id.content_frame transaction depend on it, so setupDrawer must run before
        // setupDrawerList and before any selectDrawerItem call.
        setContentView(R.layout.drawer);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);
        // Both titles start as the activity title; later setTitle calls replace only currentTitle,
        // while drawerTitle keeps this first value.
        drawerTitle = currentTitle = getTitle();
        // The two string resources serve as the toggle's accessibility descriptions for opening
        // and closing; the overrides below also swap the bar title and the home icon on each
        // transition.
        drawerToggle = new androidx.legacy.app.ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // After the drawer shuts, the bar shows the title captured at setup and the back
                // arrow icon.
                getSupportActionBar().setTitle(drawerTitle);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_arrow_back);
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // After the drawer opens, the bar shows the last title given to setTitle and the
                // menu icon.
                getSupportActionBar().setTitle(currentTitle);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            }
        };
        // syncState makes the indicator match the drawer's present state; registering the toggle
        // afterwards lets it follow every later open and close.
        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);
    }

    // Setup drawer list, checks if ambient temperature sensor is available and programmes listener for drawer item clicks
	// If ambient temperature sensor is available, uses string array to display all options, with hygro & thermometer
	// If it isn't available, it doesn't add hygro & thermometer
	private void setupDrawerList() {
		// Scans every sensor for ambient temperature and stops at the first match; an empty list
		// leaves the flag as it was. The array picked here fixes which switch in selectDrawerItem
		// handles each position, and that method repeats the same scan so both agree.
		SensorManager thermometer = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors_temperature = thermometer.getSensorList(Sensor.TYPE_ALL);
		for (int i=0; i<sensors_temperature.size(); i++){
			if (sensors_temperature.get(i).getType()== Sensor.TYPE_AMBIENT_TEMPERATURE){
				hasAmbientTemperature = true;
				break;
			}
		}
		// With the sensor, the list also holds hygrometer and thermometer entries, which moves
		// every entry from the proximity screen onward two places down: the ruler is position 6
		// without the sensor and 8 with it.
		if (hasAmbientTemperature == true) {
            drawerMenuItems = getResources().getStringArray(R.array.drawer_menu);
        }
        else{
            drawerMenuItems = getResources().getStringArray(R.array.drawer_menu_no_thermometer);
        }
		// Each label becomes a row inflated from drawer_list_item.
		ArrayAdapter<String> drawerAdapter = new ArrayAdapter<String>(
				this,R.layout.drawer_list_item,
				drawerMenuItems);
		drawerList.setAdapter(drawerAdapter);
		// Rows report taps through DrawerItemClickListener, which forwards the position unchanged.
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		
	}

	// Shows the screen of the selected drawer item. The numbering of the items depends on
	// whether an ambient temperature sensor is present, because only then hygrometer and
	// thermometer are listed.
	private void selectDrawerItem(int position) {
        // Hardware features are read from the package manager on every call. The sensor scan below
        // repeats setupDrawerList's, so the switch chosen here matches the labels already shown.
        PackageManager packageManager = this.getPackageManager();
		boolean hasBarometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
		boolean hasGyroscope = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        boolean hasProximityA = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        boolean hasPhotometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
        boolean hasMagnetometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        boolean hasGps = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        SensorManager tempSensor = (SensorManager) getSystemService(
                Context.SENSOR_SERVICE);
        List<Sensor> allSensorsTemperature;
        allSensorsTemperature = tempSensor.getSensorList(Sensor.TYPE_ALL);
        // list of all sensors

        for (int i=0; i<allSensorsTemperature.size(); i++) {
            if (allSensorsTemperature.get(i).getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                hasAmbientTemperature = true;
                break;
            }
        }

		getActionBar();
        // Switch for the list without hygrometer and thermometer. Here a missing sensor usually
        // brings up a "No…" fragment under the normal screen key, so the info and settings items
        // still find that screen's entries.
        if (!hasAmbientTemperature) {
                switch (position) {
                    case 0:
                        // Position 0 is also what onCreate selects on a fresh start, and the
                        // position onBackPressed uses for "AccelerometerPref".
                        contentFragment = new AccelerometerFragment();
                        currentScreen = "Accelerometer";
                        getSupportActionBar().show();
                        break;
                    case 1:
                        // Without a gyroscope the linear acceleration screen is replaced by
                        // NoLinearFragment; the key stays "Linear" either way.
                        if (!hasGyroscope) {
                            contentFragment = new NoLinearFragment();
                            currentScreen = "Linear";
                        } else {
                            currentScreen = "Linear";
                            contentFragment = new LinearAccelerationFragment();
                        }
                        getSupportActionBar().show();
                        break;
                    case 2:
                        if (!hasGyroscope) {
                            contentFragment = new NoGyroscopeFragment();
                            currentScreen = "Gyro";
                        } else {
                            currentScreen = "Gyro";
                            contentFragment = new GyroscopeFragment();
                        }
                        getSupportActionBar().show();
                        break;
                    case 3:
                        if (!hasBarometer) {
                            contentFragment = new NoBarometerFragment();
                            currentScreen = "Barometer";
                        } else {
                            currentScreen = "Barometer";
                            contentFragment = new BarometerFragment();
                        }
                        getSupportActionBar().show();
                        break;
                    case 4:
                        contentFragment = new RollerCoasterFragment();
                        currentScreen = "Roller";
                        getSupportActionBar().show();
                        break;
                    case 5:
                        contentFragment = new ProximeterFragment();
                        currentScreen = "Proximeter";
                        getSupportActionBar().show();
                        break;
                    case 6:
                        // RulerFragment needs API 21; older systems get only an error dialog, and
                        // the content frame keeps its previous fragment.
                        if (android.os.Build.VERSION.SDK_INT < 21) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.error));
                            builder.setMessage(getString(R.string.android_five_or_nwere));
                            builder.setPositiveButton(getString(R.string.ok), null);
                            builder.show();
                        } else {
                            contentFragment = new RulerFragment();
                            currentScreen = "Ruler";
                            getSupportActionBar().show();
                        }
                        break;
                    case 7:
                        if (!hasMagnetometer) {
                            contentFragment = new NoCompassFragment();
                            currentScreen = "Magnetometer";
                        } else {
                            currentScreen = "Magnetometer";
                            contentFragment = new MagnetometerFragment();
                        }
                        getSupportActionBar().show();
                        break;
                    case 8:
                        // Without a magnetometer this case shows only a dialog; with one it also
                        // closes the drawer, which the common code at the end does again.
                        if (!(hasMagnetometer)) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.magnetometer_not_detected));
                            builder.setMessage(getString(R.string.no_magnetometer));
                            builder.setPositiveButton("OK", null);
                            builder.show();
                        } else {
                            contentFragment = new CompassFragment();
                            currentScreen = "Compass";
                            getSupportActionBar().show();
                            this.drawerLayout.closeDrawer(this.drawerList);
                        }
                        break;
                    case 9:
                        // Without a GPS feature the switch exits with no fragment, dialog or
                        // toast, and the common code below still commits the previous fragment and
                        // sets the title.
                        if (!hasGps) break;
                        // Outside an incoming IPC call, checkCallingOrSelfPermission reports the
                        // app's own grant of fine location.
                        if (checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            contentFragment = new GpsFragment();
                            currentScreen = "GPS";
                            getSupportActionBar().show();
                            getSupportActionBar().show();
                            break;
                        } else {
                            // While fine location is missing, the dialog explains why and its OK
                            // button asks for it with request code 1, and GpsPermissionFragment
                            // fills the frame meanwhile. Once the grant is given, choosing this
                            // entry again takes the branch above and shows GpsFragment.
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.permission_required));
                            builder.setMessage(R.string.this_mode_requires_the_gps_permission_to_be_enabled_to_display_the_latitude_and_longitude);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);

                                }

                            });
                            builder.show();
                            contentFragment = new GpsPermissionFragment();
                            currentScreen = "GPS";
                            getSupportActionBar().show();
                        }
                        break;
                    case 10:
                        // The orientation screen needs the magnetometer; without one
                        // NoCompassFragment is shown under the "Orientation" key, so the
                        // orientation settings stay reachable.
                        if (!hasMagnetometer) {
                            contentFragment = new NoCompassFragment();
                            currentScreen = "Orientation";
                        } else {
                            contentFragment = new InclinometerFragment();
                            currentScreen = "Orientation";
                        }
                        getSupportActionBar().show();
                        break;
                    case 11:
                        contentFragment = new LightSensorFragment();
                        currentScreen = "Light";
                        getSupportActionBar().show();
                        break;
                    case 12:
                        currentScreen = "ColorDetector";
                        contentFragment = new ColorDetectorFragment();
                        getSupportActionBar().show();
                        break;


                    case 13:
                        // The RECORD_AUDIO grant decides between the meter and a placeholder
                        // fragment; unlike the oscilloscope case, nothing is requested here.
                        if (checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                            contentFragment = new SoundMeterFragment();
                        } else {
                            contentFragment = new NoMicrophoneFragment();
                        }
                        currentScreen = "Sound";
                        getSupportActionBar().show();
                        break;
                    case 14:
                        if (checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                            contentFragment = new ToneFragment();
                        } else {
                            contentFragment = new NoToneFragment();
                        }
                        currentScreen = "Tone";
                        getSupportActionBar().show();
                        break;
                    case 15:
                        // With the permission, the break inside this block skips the lines after
                        // the if/else. Without it, the dialog opens and execution continues to
                        // those lines, so OscilloscopeFragment is placed behind the dialog in both
                        // paths.
                        if (checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                            contentFragment = new OscilloscopeFragment();
                            currentScreen = "Oscilloscope";
                            getSupportActionBar().show();
                            break;
                        } else {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.permission_required));
                            builder.setMessage(R.string.permission_explanation_recorder);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, 1);

                                }

                            });
                            builder.show();
                        }
                        contentFragment = new OscilloscopeFragment();
                        currentScreen = "Oscilloscope";
                        getSupportActionBar().show();
                        break;
                    case 16:
                        // The analyzer runs in its own activity. The extra's key names the mode,
                        // "spectrum" here and "spectrogram" in the next case, while
                        // contentFragment and currentScreen keep their previous values.
                        analyzerType = "spectrum";
                        Intent visualizerDemo = new Intent(this.getBaseContext(), AnalyzerActivity.class);
                        visualizerDemo.putExtra("spectrum", analyzerType);
                        this.startActivity(visualizerDemo);
                        getSupportActionBar().show();
                        break;
                    case 17:
                        analyzerType = "spectrum";
                        Intent audioSpectrogram = new Intent(this.getBaseContext(), AnalyzerActivity.class);
                        audioSpectrogram.putExtra("spectrogram", analyzerType);
                        this.startActivity(audioSpectrogram);
                        getSupportActionBar().show();
                        break;
                    case 18:
                        currentScreen = "Multi";
                        contentFragment = new MultiFragment();
                        getSupportActionBar().show();
                        break;
                    case 19:
                        contentFragment = new ToneGeneratorFragment();
                        currentScreen = "ToneGen";
                        getSupportActionBar().show();
                        break;
                    case 20:
                        contentFragment = new ColorFragment();
                        currentScreen = "Color";
                        getSupportActionBar().hide();
                        break;
                    case 21:
                        // The flash test comes first; a device without a flash gets a toast and
                        // keeps the previous fragment.
                        if (!(this.getPackageManager().hasSystemFeature("android.hardware.camera.flash"))) {
                            Toast.makeText(this.getApplicationContext(), "Unfortunately your device does not have a camera flash", Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Without CAMERA, the dialog offers the request with code 1 and
                        // CameraPermissionFragment is shown; the camera probing below runs on a
                        // later selection once the grant exists.
                        if (checkCallingOrSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.permission_required));
                            builder.setMessage(R.string.camera_permission_stroboscope);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.CAMERA"}, 1);
                                }
                            });
                            builder.show();
                            contentFragment = new CameraPermissionFragment();
                            currentScreen = "Strobe";
                            getSupportActionBar().show();
                        } else {
                            // Camera2 is tried only from API 23. Every camera id is read in turn
                            // and each one overwrites contentFragment, so the last camera listed
                            // decides: with two ids reporting FULL and then LIMITED, the result is
                            // Camera1Fragment with one toast. LEVEL_3, LEGACY and FULL pick
                            // Camera2Fragment.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                                // If reading any camera throws CameraAccessException, the loop
                                // stops without a message, and contentFragment holds whatever was
                                // chosen before that point, possibly the previous screen's
                                // fragment.
                                try {
                                    for (String cameraId : cameraManager.getCameraIdList()) {
                                        CameraCharacteristics cCharacteristics =
                                                cameraManager.getCameraCharacteristics(cameraId);
                                        System.out.println("" + String.valueOf(cCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)));
                                        Log.d("Img", "INFO_SUPPORTED_HARDWARE_LEVEL " + String
                                                .valueOf(cCharacteristics
                                                        .get(CameraCharacteristics
                                                                .INFO_SUPPORTED_HARDWARE_LEVEL)));
                                        // The level is stored as an Integer in the characteristics
                                        // and unboxed into the int field for the comparisons
                                        // below.
                                        cameraHardwareLevel = cCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                                        if (cameraHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                                            contentFragment = new Camera2Fragment();
                                        } else if (cameraHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                                            contentFragment = new Camera2Fragment();
                                        } else if (cameraHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                                            contentFragment = new Camera2Fragment();
                                        } else {
                                            Toast.makeText(this.getApplicationContext(),
                                                    this.getString(R.string.camera_api_2_not_supported),
                                                    Toast.LENGTH_LONG).show();
                                            contentFragment = new Camera1Fragment();
                                        }
                                    }
                                } catch (CameraAccessException e) {
                                }
                            } else {
                                contentFragment = new Camera1Fragment();
                            }
                            currentScreen = "Strobe";
                            getSupportActionBar().show();
                            getSupportActionBar().show();
                        }
                        break;

                    case 22:
                        // MainActivityPlay starts as a separate activity; this activity's fragment
                        // and key stay as they were.
                        Intent intentPlay = new Intent(this.getBaseContext(), MainActivityPlay.class);
                        this.startActivity(intentPlay);
                        break;
                    case 23:
                        // Altimeter and sensor info use the key "Color", so while they are shown
                        // the info item opens ColorPrefFragment and the settings item starts
                        // PreferencesColor. Cases that call neither show nor hide leave the action
                        // bar as the previous screen set it, which case 20 hides.
                        contentFragment = new AltimeterFragment();
                        currentScreen = "Color";
                        break;
                    case 24:
                        contentFragment = new SensorInfoFragment();
                        currentScreen = "Color";
                        break;
                    case 25:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // ArCoreApk reports whether AR can run on this device; below API N the
                            // status fragment is shown without asking.
                            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(this);
                            if (availability.isTransient()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 200);
                            }
                            // When AR is supported, the visualizer activity is found by class name
                            // at run time and started on top; nothing in this frame changes.
                            if (availability.isSupported()) {
                                try {
                                    Intent visualizerActivity = new Intent(
                                            this,
                                            Class.forName(
                                                    "net.dallatix.physicstoolboxfieldvisualizer.android.activities.activities.visualizer.LaunchScreenActivity"
                                            )
                                    );
                                    startActivity(visualizerActivity);
                                } catch (ClassNotFoundException e) {
                                    // If `net.dallatix.physicstoolboxfieldvisualizer.android.activities.activities.visualizer.LaunchScreenActivity` is not available, continue with the main app.
                                    e.printStackTrace();
                                }
                            } else {
                                // Unsupported or unknown availability shows ArStatusFragment and a
                                // toast naming the availability value.
                                contentFragment = new ArStatusFragment();
                                Toast.makeText(this,"Status " + availability, Toast.LENGTH_LONG ).show();
                                currentScreen = "Color";
                                }
                        }
                        else{
                            contentFragment = new ArStatusFragment();
                            currentScreen = "Color";
                        }
                        break;
                    case 26:
                        // Positions 26 and 27 exist only in this switch; the full list ends at 26
                        // with sensor info.
                        contentFragment = new BatteryTemperatureFragment();
                        currentScreen = "SystemTemp";
                        break;
                    case 27:
                        contentFragment = new WiFiChartFragment();
                        currentScreen = "WiFi";
                        break;
                    // Positions without a case return here, before the fragment transaction, the
                    // row highlight and the title change.
                    default:
                        return;
                    }
            }

        else {
                // Switch for the full list, which holds the hygrometer at 5 and the thermometer at
                // 6, so every screen from the proximity screen onward sits two positions later
                // than in the other switch. A missing sensor here usually brings a toast and the
                // accelerometer screen rather than a "No…" fragment.
                switch (position) {
                    case 0:
                        // Unlike the other switch, this case does not call show, so the bar stays
                        // as the previous screen left it.
                        contentFragment = new AccelerometerFragment();
                        currentScreen = "Accelerometer";
                        break;
                    case 1:
                        contentFragment = new LinearAccelerationFragment();
                        currentScreen = "Linear";
                        getSupportActionBar().show();
                        break;
                    case 2:
                        if (!hasGyroscope) {
                            // When a sensor is missing, the accelerometer fragment is shown but
                            // currentScreen keeps its previous value, so the info and settings
                            // items act on the earlier screen's key.
                            Toast.makeText(this.getApplicationContext(), "Unfortunately your device does not have a gyroscope", Toast.LENGTH_LONG).show();
                            contentFragment = new AccelerometerFragment();
                        } else {
                            contentFragment = new GyroscopeFragment();
                            currentScreen = "Gyro";
                        }
                        getSupportActionBar().show();
                        break;
                    case 3:
                        if (!hasBarometer) {
                            Toast.makeText(this.getApplicationContext(), "Unfortunately your device does not have a barometer", Toast.LENGTH_LONG).show();
                            contentFragment = new AccelerometerFragment();
                        } else {
                            currentScreen = "Barometer";
                            contentFragment = new BarometerFragment();
                        }
                        getSupportActionBar().show();
                        break;
                    case 4:
                        contentFragment = new RollerCoasterFragment();
                        currentScreen = "Roller";
                        getSupportActionBar().show();
                        break;
                    case 5:
                        if (!hasAmbientTemperature) {
                            Toast.makeText(this.getApplicationContext(), "Unfortunately your device does not have a hygrometer sensor", Toast.LENGTH_LONG).show();
                            contentFragment = new AccelerometerFragment();
                        } else {
                            // The "Hygrometer" key has an info fragment and a preferences activity
                            // but no back mapping, and its info fragment leaves the key unchanged.
                            contentFragment = new HygrometerFragment();
                            currentScreen = "Hygrometer";
                        }
                        getSupportActionBar().show();
                        break;
                    case 6:
                        if (!hasAmbientTemperature) {
                            Toast.makeText(this.getApplicationContext(), "Unfortunately your device does not have an ambient temperature sensor", Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Thermometer is the fragment class placed here; its key "Thermometer" is
                        // handled like the hygrometer's by the menu.
                        contentFragment = new Thermometer();
                        currentScreen = "Thermometer";
                        getSupportActionBar().show();
                        break;
                    case 7:
                        if (!hasProximityA) {
                            Toast.makeText(this.getApplicationContext(), "Unfortunately your device does not have a proximity sensor", Toast.LENGTH_LONG).show();
                            contentFragment = new AccelerometerFragment();
                        } else {
                            contentFragment = new ProximeterFragment();
                            currentScreen = "Proximeter";
                        }
                        getSupportActionBar().show();
                        break;
                    case 8:
                        if (android.os.Build.VERSION.SDK_INT < 21) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.error));
                            builder.setMessage(getString(R.string.android_five_or_nwere));
                            builder.setPositiveButton(getString(R.string.ok), null);
                            builder.show();
                        } else {
                            contentFragment = new RulerFragment();
                            currentScreen = "Ruler";
                            getSupportActionBar().show();
                        }
                        break;
                    case 9:
                        if (!hasMagnetometer) {
                            Toast.makeText(this.getApplicationContext(), "Unfortunately your device does not have a magnetometer", Toast.LENGTH_LONG).show();
                            contentFragment = new AccelerometerFragment();
                        } else {
                            contentFragment = new MagnetometerFragment();
                            currentScreen = "Magnetometer";
                        }
                        getSupportActionBar().show();
                        break;
                    case 10:
                        // Both branches put CompassFragment in the frame; only with a magnetometer
                        // does the key become "Compass" and the drawer close early.
                        if (!hasMagnetometer) {
                            Toast.makeText(this.getApplicationContext(), "Unfortunately your device does not have a magnetometer", Toast.LENGTH_LONG).show();
                            contentFragment = new CompassFragment();
                        } else {
                            contentFragment = new CompassFragment();
                            currentScreen = "Compass";
                            this.drawerLayout.closeDrawer(this.drawerList);
                        }
                        getSupportActionBar().show();
                        break;
                    case 11:
                        // Same GPS flow as in the other switch: no feature leaves the screen
                        // unchanged, no permission shows the dialog and GpsPermissionFragment.
                        if (!hasGps) break;
                        if (checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            contentFragment = new GpsFragment();
                            currentScreen = "GPS";
                            getSupportActionBar().show();
                            getSupportActionBar().show();
                            break;
                        } else {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.permission_required));
                            builder.setMessage(R.string.this_mode_requires_the_gps_permission_to_be_enabled_to_display_the_latitude_and_longitude);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);

                                }

                            });
                            builder.show();
                            contentFragment = new GpsPermissionFragment();
                            currentScreen = "GPS";
                            getSupportActionBar().show();
                        }
                        break;
                    case 12:
                        contentFragment = new InclinometerFragment();
                        currentScreen = "Orientation";
                        getSupportActionBar().show();
                        break;
                    case 13:
                        if (!hasPhotometer) {
                            Toast.makeText(this.getApplicationContext(), this.getString(R.string.light_sensor_not), Toast.LENGTH_LONG).show();
                            contentFragment = new AccelerometerFragment();
                        } else {
                            contentFragment = new LightSensorFragment();
                            currentScreen = "Light";
                        }
                        getSupportActionBar().show();
                        break;
                    case 14:
                        currentScreen = "ColorDetector";
                        contentFragment = new ColorDetectorFragment();
                        getSupportActionBar().show();
                        break;


                    case 15:
                        // Same grant test as the sound meter case in the other switch, placeholder
                        // fragment included.
                        if (checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                            contentFragment = new SoundMeterFragment();
                        } else {
                            contentFragment = new NoMicrophoneFragment();
                        }
                        currentScreen = "Sound";
                        getSupportActionBar().show();
                        break;
                    case 16:
                        if (checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                            contentFragment = new ToneFragment();
                        } else {
                            contentFragment = new NoToneFragment();
                        }
                        currentScreen = "Tone";
                        getSupportActionBar().show();
                        break;
                    case 17:
                        // As in the other switch, the grant path breaks early, while the
                        // missing-grant path shows the dialog and then falls through to the same
                        // fragment.
                        if (checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                            contentFragment = new OscilloscopeFragment();
                            currentScreen = "Oscilloscope";
                            getSupportActionBar().show();
                            break;
                        } else {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle(getString(R.string.permission_required));
                            builder.setMessage(R.string.permission_explanation_recorder);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, 1);

                                }

                            });
                            builder.show();
                        }
                        contentFragment = new OscilloscopeFragment();
                        currentScreen = "Oscilloscope";
                        getSupportActionBar().show();
                        break;
                    case 18:
                        analyzerType = "spectrum";
                        Intent visualizerDemo = new Intent(this.getBaseContext(), AnalyzerActivity.class);
                        visualizerDemo.putExtra("spectrum", analyzerType);
                        this.startActivity(visualizerDemo);
                        getSupportActionBar().show();
                        break;
                    case 19:
                        // Here the extra carries "spectrogram" as its value, and unlike position
                        // 18 the action bar is left untouched.
                        analyzerType = "spectrogram";
                        Intent audioSpectrogram = new Intent(this.getBaseContext(), AnalyzerActivity.class);
                        audioSpectrogram.putExtra("spectrogram", analyzerType);
                        this.startActivity(audioSpectrogram);
                        break;
                    case 20:
                        currentScreen = "Multi";
                        // The full list shows MultiViewFragment for the multi screen, where the
                        // other switch shows MultiFragment; both use the key "Multi".
                        contentFragment = new MultiViewFragment();
                        getSupportActionBar().show();
                        break;
                    case 21:
                        contentFragment = new ToneGeneratorFragment();
                        currentScreen = "ToneGen";
                        getSupportActionBar().show();
                        break;
                    case 22:
                        contentFragment = new ColorFragment();
                        currentScreen = "Color";
                        getSupportActionBar().hide();
                        break;
                    case 23:
                        if (!(this.getPackageManager().hasSystemFeature("android.hardware.camera.flash"))) {
                            Toast.makeText(this.getApplicationContext(), "Unfortunately your device does not have a camera flash", Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Same last-camera-wins loop as the other switch, with one difference:
                        // FULL is not among the Camera2 levels here. LEVEL_3 and LEGACY pick
                        // Camera2Fragment, and every other level shows a toast and picks
                        // Camera1Fragment.
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                            CameraManager cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
                            try {
                                for (String cameraId : cameraManager.getCameraIdList()) {
                                    CameraCharacteristics cCharacteristics =
                                            cameraManager.getCameraCharacteristics(cameraId);
                                    Log.d("Img", "INFO_SUPPORTED_HARDWARE_LEVEL " + String
                                            .valueOf (cCharacteristics
                                            .get (CameraCharacteristics
                                            .INFO_SUPPORTED_HARDWARE_LEVEL)));
                                    cameraHardwareLevel = cCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                                    if (cameraHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
                                        contentFragment = new Camera2Fragment();
                                    }
                                    else if (cameraHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                                        contentFragment = new Camera2Fragment();
                                    }
                                    else {
                                        Toast.makeText (this.getApplicationContext(),
                                                this.getString(R.string.camera_api_2_not_supported),
                                                Toast.LENGTH_LONG).show();
                                        contentFragment = new Camera1Fragment();
                                    }
                                }
                            } catch (CameraAccessException e){
                            }
                        }
                        else {
                            contentFragment = new Camera1Fragment();
                        }
                        currentScreen = "Strobe";
                        getSupportActionBar().show();
                        break;

                    case 24:
                        Intent intentPlay = new Intent(this.getBaseContext(), MainActivityPlay.class);
                        this.startActivity(intentPlay);
                        break;
                    case 25:
                        // Altimeter and sensor info share the "Color" key in this switch too, with
                        // the same menu behaviour as in the other one.
                        contentFragment = new AltimeterFragment();
                        currentScreen = "Color";
                        break;

                    case 26:
                        contentFragment = new SensorInfoFragment();
                        currentScreen = "Color";
                        break;
                    // Unknown positions leave everything unchanged, as in the other switch.
                    default:
                        return;
                    }
                }

		//Locate the content frame and add the selected fragment, by replacing any existing fragment
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Branches that only start another activity, show a dialog or toast, or break early leave
		// contentFragment as it was, so the previous fragment is passed here again.
		// contentFragment is null before the first selection, also in a recreated activity, whose
		// restored fragment then stays.
		if (contentFragment != null) fragmentTransaction.replace(R.id.content_frame, contentFragment);
		// commit only schedules the replace; it runs on the main thread after this method returns.
		fragmentTransaction.commit();

		//Highlight the selected item then close the drawer, changing title to item text
		drawerList.setItemChecked(position, true);
		// The title comes from the label at the same position whether the frame changed, an
		// activity was started, or only a dialog or toast appeared.
		setTitle(drawerMenuItems[position]);
		// If the drawer was open, the toggle's onDrawerClosed runs once it has shut and sets the
		// back arrow icon again.
		drawerLayout.closeDrawer(drawerList);
	}

	/** Process the option menu bar **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated menu visible.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes home button taps by opening or closing the drawer; returning true
		// stops the same tap from reaching the switch below.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// The editor is written only by the portrait lock case.
		final SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(this).edit();

		switch(item.getItemId()) {
			case R.id.menu_info:
                // Each block replaces the content frame with the settings fragment for the current
                // key and usually moves the key to its "Pref" form, which onBackPressed and the
                // settings item recognise. The blocks are not chained with else, so a key set by
                // one block is tested by every later block. None of the new keys match a later
                // test, but the WiFi block sets "Color" and so must stay after the Color block, or
                // a single tap would commit both fragments.
                if (currentScreen == "ColorDetector") {

                    Fragment currentFragment = new ColorDetectorPrefFragment();
                    FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
                    fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
                    fragmentTransactionSupport.commit();
                    currentScreen = "ColorDetectorPref";
                }

				if (currentScreen == "Gyro") {
					Fragment currentFragment = new GyroPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "GyroPref";
				}

				if (currentScreen == "Barometer") {

					Fragment currentFragment = new BarometerPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "BarometerPref";

				}

				if (currentScreen == "Light") {
					Fragment currentFragment = new LightPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "LightPref";
				}

                // Hygrometer, Thermometer and Color keep their key here, so tapping info again
                // commits another new settings fragment, and onBackPressed has no case for these
                // keys.
                if (currentScreen == "Hygrometer") {

					Fragment currentFragment = new HygrometerPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
                }

                if (currentScreen == "Thermometer") {
					Fragment currentFragment = new ThermometerPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
				}

				if (currentScreen == "Magnetometer") {

					Fragment currentFragment = new MagnetometerPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "MagnetometerPref";
				}

				if (currentScreen == "Accelerometer") {

					Fragment currentFragment = new AccelerometerPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "AccelerometerPref";
				}

				if (currentScreen == "Proximeter") {

					Fragment currentFragment = new ProximeterPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "ProximeterPref";
				}


				if (currentScreen == "Linear") {

					Fragment currentFragment = new LinearPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "LinearPref";
				}


				if (currentScreen == "Tone") {

					Fragment currentFragment = new TonePrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "TonePref";
				}


				if (currentScreen == "Sound") {

					Fragment currentFragment = new SoundPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "SoundPref";
				}


				if (currentScreen == "Multi") {

					Fragment currentFragment = new MultiPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "MultiPref";
				}

				if (currentScreen == "Orientation"){

					Fragment currentFragment = new OrientationPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "OrientationPref";
				}

				if (currentScreen == "GPS"){

					Fragment currentFragment = new GpsPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "GPSPref";
				}

				if (currentScreen == "Strobe"){

					Fragment currentFragment = new StrobePrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "StrobePref";
				}


				if (currentScreen == "Roller"){

					Fragment currentFragment = new RollerPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "RollerPref";
				}

				if (currentScreen == "Color"){

					Fragment currentFragment = new ColorPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
				}

                if (currentScreen == "Ruler"){

                    Fragment currentFragment = new RulerPrefFragment();
                    FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
                    fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
                    fragmentTransactionSupport.commit();
                    currentScreen = "RulerPref";
                }

                if (currentScreen == "Compass") {
                    Fragment currentFragment = new CompassPrefFragment();
                    FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
                    fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
                    fragmentTransactionSupport.commit();
                    currentScreen = "CompassPref";
                }

                if (currentScreen == "Oscilloscope"){

                    Fragment currentFragment = new OscilloscopePrefFragment();
                    FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
                    fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
                    fragmentTransactionSupport.commit();
                    currentScreen = "OscilloscopePref";
                }


				if (currentScreen == "ToneGen"){

					Fragment currentFragment = new ToneGenPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "ToneGenPref";
				}

				if (currentScreen == "Spectrum"){

					Fragment currentFragment = new SpectrumPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "SpectrumPref";
				}

				// Objects.equals compares content and accepts a null key. The WiFi settings
				// fragment leaves the key at "Color", so a second info tap opens
				// ColorPrefFragment.
				if (Objects.equals(currentScreen, "WiFi")){

					Fragment currentFragment = new WiFiPrefFragment();
					FragmentTransaction fragmentTransactionSupport = getSupportFragmentManager().beginTransaction();
					fragmentTransactionSupport.replace(R.id.content_frame, currentFragment);
					fragmentTransactionSupport.commit();
					currentScreen = "Color";
				}

				// True marks the info item as handled, so the superclass never sees it.
				return true;

			case R.id.menu_portrait_lock:
				// Toggle: a lock of 1 becomes 0 with portrait, and 0 becomes 1 with landscape.
				// commit writes the preference synchronously, so onCreate reads the new value if
				// the orientation change recreates the activity. The break hands the item on to
				// the superclass.
				if (orientationLock == 1) {
					orientationLock = 0;
					editor.putInt("orientation", 0);
					editor.commit();
					this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					
				} else {
					orientationLock = 1;
					editor.putInt("orientation", 1);
					editor.commit();
					this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					
				}
				break;
			case R.id.menu_load_file:
				// On API 23 and later the storage dialog is shown first, but it only asks. The
				// grant arrives after the user answers, so this check still sees the old state,
				// and a first-time user must choose the item again after granting.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestStoragePermission(); }
				if (checkCallingOrSelfPermission(
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

					// The folder is created when absent; mkdir makes only this last level, so the
					// storage root must already exist.
					File directory = new File(Environment.getExternalStorageDirectory()
							+ "/PhysicsToolboxSuitePro/");
					if (!directory.exists()) {
						directory.mkdir();
					}

					// An empty folder brings up a dialog. Otherwise the picker opens at the folder
					// in single-file mode, with folder creation off, and request code 0 is matched
					// in onActivityResult.
					if (new File(
							Environment.getExternalStorageDirectory()
							+ "/PhysicsToolboxSuitePro").list().length > 0) {

						Intent i = new Intent(getApplicationContext(), FilePickerActivity.class);
						i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
						i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
						i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

						// Start the picker in the toolbox folder
						i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory()
								+ "/PhysicsToolboxSuitePro");
						startActivityForResult(i, 0);

					} else {
						androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.FilePickerAlertDialogTheme);
						builder.setTitle(getString(R.string.empty_folder));
						builder.setMessage(getString(R.string.no_files));
						builder.setPositiveButton("OK", null);
						builder.show();
					}
				}
				// True is returned whether or not the permission was held.
				return true;
			case R.id.action_settings:
				// Each screen key, and in most cases its "Pref" form, starts a preferences
				// activity. The blocks are independent, so a key matching two of them would start
				// two activities, and a key matching none starts nothing before control passes to
				// the superclass.
				if (currentScreen == "Gyro" || currentScreen =="GyroPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesGyroscope.class);
					this.startActivity(intent);
				}

				if (currentScreen == "Barometer" || currentScreen =="BarometerPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesBarometer.class);
					this.startActivity(intent);
				}

				if (currentScreen == "Light" || currentScreen =="LightPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesLight.class);
					this.startActivity(intent);
				}

                if (currentScreen == "Hygrometer") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesHygrometer.class);
					this.startActivity(intent);
                }

                if (currentScreen == "Thermometer") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesThermometer.class);
					this.startActivity(intent);
				}

				if (currentScreen == "Magnetometer" || currentScreen =="MagnetometerPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesMagnetometer.class);
					this.startActivity(intent);
				}

				if (currentScreen == "Accelerometer" || currentScreen == "AccelerometerPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesAccelerometer.class);
					this.startActivity(intent);
				}

				if (currentScreen == "Proximeter" || currentScreen == "ProximeterPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesTone.class);
					this.startActivity(intent);
				}

				if (currentScreen == "Linear" || currentScreen == "LinearPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesLinear.class);
					this.startActivity(intent);
				}

				if (currentScreen == "Tone" || currentScreen == "TonePref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesTone.class);
					this.startActivity(intent);
				}

				if (currentScreen == "Sound" || currentScreen == "SoundPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesSound.class);
					this.startActivity(intent);
				}

				if (currentScreen == "Multi" || currentScreen == "MultiPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesActivity.class);
					this.startActivity(intent);
				}

                if (currentScreen == "Orientation" || currentScreen == "OrientationPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesOrientation.class);
					this.startActivity(intent);
				}

                if (currentScreen == "GPS" || currentScreen == "GPSPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesGPS.class);
					this.startActivity(intent);
				}

                if (currentScreen == "Strobe" || currentScreen == "StrobePref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesActivity.class);
					this.startActivity(intent);
				}

				if (currentScreen == "Roller" || currentScreen == "RollerPref") {
						Intent intent = new Intent(getApplicationContext(),
								PreferencesRoller.class);
						this.startActivity(intent);


				}

				if (currentScreen == "Color" || currentScreen == "ColorDetectorPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesColor.class);
					this.startActivity(intent);
				}

                if (currentScreen == "Ruler" || currentScreen == "RulerPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesRuler.class);
					this.startActivity(intent);
                }

                if (currentScreen == "Compass" || currentScreen == "CompassPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesColor.class);
					this.startActivity(intent);
                }

                if (currentScreen == "Oscilloscope" || currentScreen == "OscilloscopePref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesColor.class);
					this.startActivity(intent);
                }

                if (currentScreen == "ToneGen" || currentScreen == "ToneGenPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesColor.class);
					this.startActivity(intent);
                }

				if (currentScreen == "Altimeter") {
					Intent intent = new Intent(getApplicationContext(),
							Preferences.class);
					this.startActivity(intent);
				}

                if (currentScreen == "ColorDetector" || currentScreen == "ColorPref") {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesTone.class);
					this.startActivity(intent);
				}

				if (Objects.equals(currentScreen, "SystemTemp")) {
					Intent intent = new Intent(getApplicationContext(),
							PreferencesBatteryTemperatture.class);
					this.startActivity(intent);
				}
		}
		// Orientation and settings taps, and any item not listed, reach this call, whose result is
		// returned.
		return super.onOptionsItemSelected(item);

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The setup order matters: the action bar first, then setContentView with the drawer, then
		// the list, which needs drawerList found by setupDrawer.
		super.onCreate(savedInstanceState);
		setupActionBar();
		setupDrawer();
		setupDrawerList();
		//Read last config orientation running app, implement that condition upon startup
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A saved value of 1 means landscape; any other value, including the default 0, means
		// portrait.
		final int lastConfiguredOrientation = prefs.getInt("orientation", 0);
		if (lastConfiguredOrientation == 1) {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
		} else {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		}
		// Only a fresh start selects position 0, the accelerometer in both lists. After recreation
		// the FragmentManager restores the previous fragment, while contentFragment and
		// currentScreen start out null.
		if (savedInstanceState == null) {

			//On first launch, set first element in drawer to be selected
			selectDrawerItem(0);
			
		}

		// Sets the menu icon after any first selection; the toggle's callbacks switch it on later
		// opens and closes.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

		// initialize Shortbread
		Shortbread.create(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stores the title for onDrawerOpened and shows it at once; selectDrawerItem and
		// loadPickedFile both route their titles through here.
		currentTitle = title;
		this.getSupportActionBar().setTitle(currentTitle);
	}
	
    @Override
    public final void onBackPressed()
    {
		// Opens the drawer first. For a settings key it then reloads the matching measurement
		// screen by position, and selectDrawerItem closes the drawer again at its end. The
		// positions are those of the list without a thermometer, but they go through whichever
		// switch matches the list in use.
		drawerLayout.openDrawer(drawerList);

		// selectDrawerItem assigns only keys without "Pref", and each "Pref" key is tested once,
		// so at most one of these calls runs per back press.
		if (currentScreen == "LightPref")
			selectDrawerItem(11);

		if (currentScreen == "AccelerometerPref")
			selectDrawerItem(0);

		if (currentScreen == "LinearPref")
			selectDrawerItem(1);
		if (currentScreen == "GyroPref")
			selectDrawerItem(2);


		if (currentScreen == "BarometerPref")
			selectDrawerItem(3);

		if (currentScreen == "RollerPref")
			selectDrawerItem(4);

		if (currentScreen == "ProximeterPref")
			selectDrawerItem(5);

		if (currentScreen == "RulerPref")
			selectDrawerItem(6);

		if (currentScreen == "MagnetometerPref")
			selectDrawerItem(7);

		if (currentScreen == "CompassPref")
			selectDrawerItem(8);

		if (currentScreen == "GPSPref")
			selectDrawerItem(9);

		if (currentScreen == "OrientationPref")
			selectDrawerItem(10);

        if (currentScreen == "ColorDetectorPref")
            selectDrawerItem(12);

		if (currentScreen == "SoundPref")
			selectDrawerItem(13);

		if (currentScreen == "TonePref")
			selectDrawerItem(14);

		if (currentScreen == "OscilloscopePref")
			selectDrawerItem(15);

        if (currentScreen == "SpectrumPref")
            selectDrawerItem(16);

		if (currentScreen == "MultiPref")
			selectDrawerItem(18);

		if (currentScreen == "ToneGenPref")
			selectDrawerItem(19);

		if (currentScreen == "ColorPref")
			selectDrawerItem(20);
		if (currentScreen == "StrobePref")
			selectDrawerItem(21);


		// The activity finishes only when DrawerLayout reports the drawer open at this point; a
		// settings key that was just reloaded has asked for the drawer to close.
		if (drawerLayout.isDrawerOpen(8388611)) {
			finish();
		}
    }

    /**
     * Shows the explanation only while WRITE_EXTERNAL_STORAGE is missing; its OK button asks the
     * system with request code 1. The method returns at once, before the user answers.
     */
    public void requestStoragePermission() {
        if (checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
			builder.setTitle(getString(R.string.permission_required));

			builder.setMessage(R.string.write_file_permission);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }
            });
			builder.show();
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the file picker started from the load item; cancelled picks and other
		// request codes are ignored.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

			// Use the provided utility method to parse the result
			List<Uri> files = com.nononsenseapps.filepicker.Utils.getSelectedFilesFromResult(data);

			// The picker runs with EXTRA_ALLOW_MULTIPLE false, but each returned uri is loaded in
			// turn, so if several came back the last one would stay on screen.
			for (Uri uri : files) {
				selectedFile = com.nononsenseapps.filepicker.Utils.getFileForUri(uri);
				loadPickedFile();
			}
		}
	}

	public void loadPickedFile() {
		FileViewerFragment fragment = new FileViewerFragment();
		// The viewer gets the file's path as text under "file"; String.valueOf uses File.toString,
		// which gives the path.
		Bundle args = new Bundle(); args.putString("file", String.valueOf(selectedFile));
		fragment.setArguments(args);
		MainActivity.this.setTitle(getString(R.string.load));
		FragmentTransaction fragmentTransaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment);
		// This runs from onActivityResult, which can arrive after the activity's state has been
		// saved; commitAllowingStateLoss accepts that, where commit would throw.
		fragmentTransaction.commitAllowingStateLoss();
	}
}
