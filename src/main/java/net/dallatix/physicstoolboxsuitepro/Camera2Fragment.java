/*
 * The StrobeFragment backend on CameraManager. openFlash picks the first camera id that reports a
 * flash unit, setFlash turns that camera's torch on or off, and closeFlash has nothing to release.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Stroboscope on the torch API of the camera2 package (API 23 and up); needs no camera permission. */
public class Camera2Fragment extends StrobeFragment {

    private CameraManager cameraManager;
    private String cameraId;

    @Override
    boolean openFlash() {
        cameraManager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        cameraId = null;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // FLASH_INFO_AVAILABLE may come back null, and Boolean.TRUE.equals treats that as
                // no flash.
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            cameraId = null;
        }
        return cameraId != null;
    }

    @Override
    void setFlash(boolean on) {
        if (cameraId == null) return;
        try {
            // Access errors are dropped, so a failed switch leaves the torch as it was.
            cameraManager.setTorchMode(cameraId, on);
        } catch (CameraAccessException ignored) {
        }
    }

    @Override
    void closeFlash() {
    }
}
