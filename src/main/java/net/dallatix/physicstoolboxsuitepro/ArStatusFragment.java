/*
 * A notice that passes the error title and the AR-unavailable message to NoticeFragment.
 */
package net.dallatix.physicstoolboxsuitepro;

public class ArStatusFragment extends NoticeFragment {
    public ArStatusFragment() {
        super(R.string.error, R.string.ar_not_available);
    }
}
