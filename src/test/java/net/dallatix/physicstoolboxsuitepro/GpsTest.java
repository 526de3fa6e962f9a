/*
 * Drives GpsFragment and GPSService under Robolectric by feeding fixes and GNSS status through the
 * shadow LocationManager. Each test then checks the readout text, the record button's service
 * calls or the CSV file the service writes. setUp points external storage at a per-test temporary
 * folder, clears GpsFragment.logging and grants fine location. host() puts a fresh GpsFragment
 * into FragmentHostActivity and keeps its controller for tearDown. Each simulated callback is
 * followed by idling the main looper, so the listener work has run before the assertions.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    /**
     * Gives each test an empty directory, which setUp installs as external storage, so CSV files
     * written in one test are not seen by another.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private ActivityController<FragmentHostActivity> controller;
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(tempFolder.getRoot().toPath());
        // logging is a static field, so it is reset here rather than left at whatever an earlier
        // test in the same JVM set.
        GpsFragment.logging = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // The controller stays null in tests that exercise only GPSService and never host the
        // fragment.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void host() {
        controller = FragmentHostActivity.show(new GpsFragment());
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * Builds a GPS fix at fixed coordinates with the given speed in m/s and hands it to the shadow
     * LocationManager. It then idles the main looper so the listener has updated the views before
     * the caller asserts.
     */
    private void simulateFix(float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5017);
        fix.setLongitude(-73.5673);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readoutShowsEachFix() {
        // With kmh set, a 10 m/s fix reads 10 × 3.6 = 36.00 km/h, and coordinates are shown with
        // six decimals.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("kmh", true).commit();
        host();
        simulateFix(10);
        assertEquals("Latitude: 45.501700°", text(R.id.latitude));
        assertEquals("Longitude: -73.567300°", text(R.id.longitude));
        assertEquals("Speed: 36.00 km/h", text(R.id.speed));
    }

    @Test
    public void speedInMetresPerSecondByDefaultAndNoFixAfterPause() {
        host();
        simulateFix(10);
        assertEquals("Speed: 10.00 m/s", text(R.id.speed));
        // Once paused, the fragment no longer takes fixes: a later fix at latitude 1 leaves the
        // earlier latitude on screen.
        controller.pause();
        Location other = new Location(LocationManager.GPS_PROVIDER);
        other.setLatitude(1);
        other.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Latitude: 45.501700°", text(R.id.latitude));
        // Returns the activity to resumed, so tearDown's pause, stop and destroy start from the
        // same state as in the other tests.
        controller.resume();
    }

    @Test
    public void satellitesCountedWithTheirSystems() {
        host();
        // The GPS satellite is flagged as used in the fix and the GLONASS one is not. The count
        // therefore reads 1 used of 2 seen, with GPS listed as NAVSTAR.
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 70, 25f, 30f, 180f, true, true, false, false, 0f, false, 0f)
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Satellites: 1/2 NAVSTAR, GLONASS", text(R.id.satellites));
    }

    @Test
    public void recordButtonStartsAndStopsTheService() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host();
        // With storage granted, the first click starts GPSService and the second click stops it.
        controller.get().findViewById(R.id.fab).performClick();
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.get().findViewById(R.id.fab).performClick();
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void recordButtonWithoutStorageOnlyAsks() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host();
        controller.get().findViewById(R.id.fab).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // When storage is denied, the click only requests WRITE_EXTERNAL_STORAGE and starts no
        // service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceWritesEachFixToCsv() throws Exception {
        // Runs the service on its own, without the fragment; startCommand(0, 1) passes flags 0 and
        // start id 1.
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
        simulateFix(3);
        service.destroy();
        File[] files = new File(Environment.getExternalStorageDirectory(), "PhysicsToolboxSuitePro").listFiles();
        // Expects exactly one file named gps_…, holding the header plus one row for the single
        // fix.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("gps_"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(2, lines.size());
        assertEquals("time,latitude,longitude,altitude,speed,bearing,accuracy", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).contains(",45.5017,-73.5673,"));
    }

    @Test
    public void serviceCarriesOnWhenTheFileCannotBeOpened() throws Exception {
        // A plain file takes the log folder's name, so the service cannot create its directory
        // there. The test passes as long as the fix and destroy throw nothing.
        new File(Environment.getExternalStorageDirectory(), "PhysicsToolboxSuitePro").createNewFile();
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);
        simulateFix(3);
        service.destroy();
    }
}
