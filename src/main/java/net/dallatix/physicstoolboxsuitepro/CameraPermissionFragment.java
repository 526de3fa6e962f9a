/*
 * A notice that passes the permission-required title and the stroboscope's camera-permission
 * message to NoticeFragment.
 */
package net.dallatix.physicstoolboxsuitepro;

public class CameraPermissionFragment extends NoticeFragment {
    public CameraPermissionFragment() {
        super(R.string.permission_required, R.string.camera_permission_stroboscope);
    }
}
