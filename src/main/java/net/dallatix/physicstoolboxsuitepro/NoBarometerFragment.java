/*
 * Notice with the missing-barometer title and the no-barometer message.
 */
package net.dallatix.physicstoolboxsuitepro;

public class NoBarometerFragment extends NoticeFragment {
    public NoBarometerFragment() {
        super(R.string.barometer_not, R.string.device_no_barometer);
    }
}
