/*
 * Notice with the missing-magnetometer title and the no-magnetometer message.
 */
package net.dallatix.physicstoolboxsuitepro;

public class NoCompassFragment extends NoticeFragment {
    public NoCompassFragment() {
        super(R.string.magnetometer_not_detected, R.string.no_magnetometer);
    }
}
