/*
 * Notice with the missing-gyroscope title and its linear-acceleration message.
 */
package net.dallatix.physicstoolboxsuitepro;

public class NoLinearFragment extends NoticeFragment {
    public NoLinearFragment() {
        super(R.string.gyroscope_not_detected, R.string.linear_no_gyro);
    }
}
