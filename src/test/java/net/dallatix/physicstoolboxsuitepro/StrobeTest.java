/*
 * Tests the strobe screens. Camera2Fragment blinks the torch through CameraManager;
 * Camera1Fragment blinks the flash mode of a legacy Camera. Each test adds a camera, or grants or
 * denies the camera permission, before hosting the fragment. It then steps the main looper's
 * virtual clock with idle(ms) and checks the torch after each step. tearDown destroys the host, so
 * every test must call host().
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class StrobeTest {

    private ActivityController<FragmentHostActivity> controller;

    private void host(Fragment fragment) {
        // FragmentHostActivity.show returns the controller, which tearDown needs to destroy the
        // activity.
        controller = FragmentHostActivity.show(fragment);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private Button button() {
        return controller.get().findViewById(R.id.strobe_button);
    }

    private static void idle(long ms) {
        // Moves the main looper's virtual clock ahead by ms and runs each task that falls due, so
        // blink timing is exact and no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private CameraManager cameraWithFlash(boolean flash) {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // Registers the camera as id "0", the id that the torch asserts check.
        shadowOf(manager).addCamera("0", chars);
        return manager;
    }

    @Test
    public void torchBlinks() throws Exception {
        CameraManager manager = cameraWithFlash(true);
        host(new Camera2Fragment());
        ((SeekBar) controller.get().findViewById(R.id.strobe_frequency)).setProgress(9);
        assertEquals("10 Hz", ((TextView) controller.get().findViewById(R.id.strobe_frequency_value)).getText().toString());
        button().performClick();
        assertTrue(shadowOf(manager).getTorchMode("0"));
        assertEquals("Stop", button().getText().toString());
        idle(50);
        assertFalse(shadowOf(manager).getTorchMode("0"));
        idle(50);
        assertTrue(shadowOf(manager).getTorchMode("0"));
        button().performClick();
        assertFalse(shadowOf(manager).getTorchMode("0"));
        assertEquals("Start", button().getText().toString());
        // After Stop, 200 ms pass with no blink, so the stop must also cancel the pending toggle.
        idle(200);
        assertFalse(shadowOf(manager).getTorchMode("0"));
        button().performClick();
        assertTrue(shadowOf(manager).getTorchMode("0"));
        controller.pause();
        // Pausing the host must turn the torch off, even while blinking.
        assertFalse(shadowOf(manager).getTorchMode("0"));
    }

    @Test
    public void torchUnavailableLeavesStartDisabled() {
        cameraWithFlash(false);
        host(new Camera2Fragment());
        assertFalse(button().isEnabled());
    }

    @Test
    public void frequencyChangeAppliesFromTheNextToggle() throws Exception {
        CameraManager manager = cameraWithFlash(true);
        host(new Camera2Fragment());
        button().performClick();
        ((SeekBar) controller.get().findViewById(R.id.strobe_frequency)).setProgress(0);
        idle(100);
        assertFalse(shadowOf(manager).getTorchMode("0"));
        idle(300);
        assertFalse(shadowOf(manager).getTorchMode("0"));
        idle(200);
        assertTrue(shadowOf(manager).getTorchMode("0"));
    }

    @Test
    public void legacyFlashBlinks() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera1Fragment fragment = new Camera1Fragment();
        host(fragment);
        button().performClick();
        // The legacy screen blinks by setting the flash mode to "torch" and "off", 100 ms apart at
        // the default rate.
        assertEquals("torch", fragment.camera.getParameters().getFlashMode());
        idle(100);
        assertEquals("off", fragment.camera.getParameters().getFlashMode());
        idle(100);
        assertEquals("torch", fragment.camera.getParameters().getFlashMode());
        button().performClick();
        assertEquals("off", fragment.camera.getParameters().getFlashMode());
        // The camera is kept here because the fragment may drop its reference when paused, and the
        // shadow is needed to check release.
        Camera camera = fragment.camera;
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void legacyAsksForCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Camera1Fragment fragment = new Camera1Fragment();
        host(fragment);
        // With the permission denied, the screen asks for CAMERA, leaves Start disabled and opens
        // no camera.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(button().isEnabled());
        assertNull(fragment.camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting alone changes nothing on screen; pause and resume make the fragment check again
        // and open the camera.
        controller.pause().resume();
        assertTrue(button().isEnabled());
        assertNotNull(fragment.camera);
    }
}
