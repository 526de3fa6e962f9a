/*
 * The StrobeFragment backend on android.hardware.Camera. openFlash checks the camera permission
 * and opens the camera with a running preview. setFlash switches the flash mode between torch and
 * off, and closeFlash stops the preview and releases the camera.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

/** Stroboscope on the legacy camera: the flash is switched through the camera parameters' flash mode. */
public class Camera1Fragment extends StrobeFragment {

    Camera camera;
    private boolean permissionAsked;

    @Override
    boolean openFlash() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The request goes out once per fragment instance; later calls without the permission
            // just return false.
            if (!permissionAsked) {
                permissionAsked = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
            return false;
        }
        try {
            camera = Camera.open();
            // Many devices light the torch only while a preview runs.
            camera.startPreview();
        } catch (RuntimeException e) {
            // A camera that opened but failed to start its preview is released here, so it is not
            // held.
            if (camera != null) camera.release();
            camera = null;
        }
        return camera != null;
    }

    @Override
    void setFlash(boolean on) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    @Override
    void closeFlash() {
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
