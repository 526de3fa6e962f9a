/*
 * Notice asking for a permission, with the recorder permission explanation.
 */
package net.dallatix.physicstoolboxsuitepro;

public class NoMicrophoneFragment extends NoticeFragment {
    public NoMicrophoneFragment() {
        super(R.string.permission_required, R.string.permission_explanation_recorder);
    }
}
