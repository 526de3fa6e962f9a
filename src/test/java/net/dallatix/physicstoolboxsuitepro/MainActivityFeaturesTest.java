/*
 * Checks what MainActivity's drawer entries do on devices that lack sensors, features, cameras or
 * permissions. Each test uses Shell to build a bare or partly equipped device, starts the
 * activity, picks entries by position and checks the screen left in place. It also checks the
 * dialog or toast shown and the runtime permission requested when a dialog's OK is clicked. The
 * helpers read the latest dialog and toast that Robolectric records, so each check has to follow
 * the pick it belongs to. The last test checks that a FULL level camera gives the Camera2
 * stroboscope.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the drawer entries do when a feature, sensor or permission is missing, and the stroboscope's camera levels. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFeaturesTest {

    @After
    public void end() {
        Shell.end();
    }

    /**
     * Picks first, then checks; the failure message names the position and the screen found.
     */
    private static void assertScreen(MainActivity activity, int p, Class<?> expected) {
        Shell.pick(activity, p);
        assertTrue(p + ": " + Shell.screen(activity), expected.isInstance(Shell.screen(activity)));
    }

    /**
     * Reads only the latest dialog, by the AppCompat title id and the platform message id.
     */
    private static void assertDialog(String title, String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Clicks the latest dialog's OK and checks the permission it requests. */
    private static void assertOkRequests(MainActivity activity, String permission) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so work posted by the click runs before the permission request is read.
        Shell.idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is compared, and the request code must be 1.
        assertEquals(permission, request.requestedPermissions[0]);
        assertEquals(1, request.requestCode);
    }

    private static String string(int id) {
        return Shell.context().getString(id);
    }

    @Test
    public void listAWithoutFeaturesOrPermissions() {
        Shell.bareDevice();
        MainActivity activity = Shell.start();
        // On a bare device these list A positions show placeholder fragments instead of their
        // sensor screens; 7 and 10 both give the compass placeholder.
        assertScreen(activity, 1, NoLinearFragment.class);
        assertScreen(activity, 2, NoGyroscopeFragment.class);
        assertScreen(activity, 3, NoBarometerFragment.class);
        assertScreen(activity, 7, NoCompassFragment.class);
        assertScreen(activity, 10, NoCompassFragment.class);
        assertScreen(activity, 13, NoMicrophoneFragment.class);
        assertScreen(activity, 14, NoToneFragment.class);

        // Picking the accelerometer gives a known screen, so the next picks can show that the
        // screen stays unchanged.
        assertScreen(activity, 0, AccelerometerFragment.class);
        Shell.pick(activity, 8);
        // Position 8 shows the missing-magnetometer dialog and keeps the previous screen.
        assertDialog(string(R.string.magnetometer_not_detected), string(R.string.no_magnetometer));
        assertTrue(Shell.screen(activity) instanceof AccelerometerFragment);
        // GPS at 9 also keeps the screen, but the title still changes to the entry's name.
        Shell.pick(activity, 9);
        assertTrue(Shell.screen(activity) instanceof AccelerometerFragment);
        assertEquals("GPS", Shell.title(activity));

        // The oscilloscope opens without the recording permission and then asks for it through a
        // dialog.
        assertScreen(activity, 15, OscilloscopeFragment.class);
        assertDialog(string(R.string.permission_required), string(R.string.permission_explanation_recorder));
        assertOkRequests(activity, Manifest.permission.RECORD_AUDIO);

        // Without a flash feature the stroboscope at 21 only shows a toast, leaving the
        // oscilloscope on screen.
        Shell.pick(activity, 21);
        assertEquals("Unfortunately your device does not have a camera flash", ShadowToast.getTextOfLatestToast());
        assertTrue(Shell.screen(activity) instanceof OscilloscopeFragment);

        // The AR entry at 25 shows a status fragment and a toast naming the status instead of
        // starting the visualizer; its title stays the entry name.
        assertScreen(activity, 25, ArStatusFragment.class);
        assertEquals("Status UNSUPPORTED_DEVICE_NOT_CAPABLE", ShadowToast.getTextOfLatestToast());
        assertEquals("AR Field Visualizer", Shell.title(activity));
        // The info menu on that status screen opens ColorPrefFragment.
        Shell.menu(activity, R.id.menu_info);
        assertTrue(Shell.screen(activity) instanceof ColorPrefFragment);
    }

    @Test
    public void listAWithFeaturesButNoPermissions() {
        Shell.bareDevice();
        // GPS and flash features are present but no permission is granted, so these entries reach
        // their permission screens.
        shadowOf(Shell.context().getPackageManager()).setSystemFeature("android.hardware.location.gps", true);
        shadowOf(Shell.context().getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        // A LIMITED hardware level camera is registered, which decides the stroboscope's camera
        // fragment once permission is granted.
        Shell.addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        MainActivity activity = Shell.start();
        assertScreen(activity, 9, GpsPermissionFragment.class);
        assertDialog(string(R.string.permission_required), string(
                R.string.this_mode_requires_the_gps_permission_to_be_enabled_to_display_the_latitude_and_longitude));
        assertOkRequests(activity, Manifest.permission.ACCESS_FINE_LOCATION);

        assertScreen(activity, 21, CameraPermissionFragment.class);
        assertDialog(string(R.string.permission_required), string(R.string.camera_permission_stroboscope));
        assertOkRequests(activity, Manifest.permission.CAMERA);

        // After the grant, the same entry on the LIMITED camera shows Camera1Fragment and the API
        // 2 toast; the last test covers a FULL camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertScreen(activity, 21, Camera1Fragment.class);
        assertEquals(string(R.string.camera_api_2_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listBFallsBackToTheGForceMeter() {
        Shell.bareDevice();
        // An ambient temperature sensor switches the drawer to list B, where these positions
        // differ from list A.
        Shell.addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(Shell.context().getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        Shell.addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        MainActivity activity = Shell.start();
        // Indexed by list B position: 2 gyroscope, 3 barometer, 7 proximeter, 9 magnetometer; null
        // slots are positions the loop skips.
        String[] toasts = {null, null, "a gyroscope", "a barometer", null, null, null, "a proximity sensor", null,
                "a magnetometer"};
        // Each missing sensor falls back to the accelerometer with a toast naming it, e.g.
        // position 3 expects "Unfortunately your device does not have a barometer".
        for (int p : new int[] {2, 3, 7, 9}) {
            assertScreen(activity, p, AccelerometerFragment.class);
            assertEquals("Unfortunately your device does not have " + toasts[p], ShadowToast.getTextOfLatestToast());
        }
        // The light entry at 13 falls back too, but its toast text comes from a string resource.
        assertScreen(activity, 13, AccelerometerFragment.class);
        assertEquals(string(R.string.light_sensor_not), ShadowToast.getTextOfLatestToast());
        // The entry at 10 still opens the compass, with a toast about the missing magnetometer.
        assertScreen(activity, 10, CompassFragment.class);
        assertEquals("Unfortunately your device does not have a magnetometer", ShadowToast.getTextOfLatestToast());
        // In list B the stroboscope sits at 23; here it opens Camera1Fragment with the API 2
        // toast, even with a FULL camera.
        assertScreen(activity, 23, Camera1Fragment.class);
        assertEquals(string(R.string.camera_api_2_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stroboscopeOfListAUsesCamera2OnAFullCamera() {
        // A full device on list A with a FULL level camera yields Camera2Fragment at position 21.
        Shell.fullDevice(false, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        assertScreen(Shell.start(), 21, Camera2Fragment.class);
    }
}
