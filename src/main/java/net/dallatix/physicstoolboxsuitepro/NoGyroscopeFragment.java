/*
 * Notice with the missing-gyroscope title and the no-gyroscope message.
 */
package net.dallatix.physicstoolboxsuitepro;

public class NoGyroscopeFragment extends NoticeFragment {
    public NoGyroscopeFragment() {
        super(R.string.gyroscope_not_detected, R.string.device_no_gyroscope);
    }
}
