/*
 * Notice screen: a permission-required title and a message that this mode needs the GPS
 * permission.
 */
package net.dallatix.physicstoolboxsuitepro;

public class GpsPermissionFragment extends NoticeFragment {
    public GpsPermissionFragment() {
        super(R.string.permission_required, R.string.this_mode_requires_the_gps_permission_to_be_enabled_to_display_the_latitude_and_longitude);
    }
}
