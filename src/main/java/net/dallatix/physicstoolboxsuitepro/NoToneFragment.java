/*
 * Uses the same title and recorder message as NoMicrophoneFragment's notice.
 */
package net.dallatix.physicstoolboxsuitepro;

public class NoToneFragment extends NoticeFragment {
    public NoToneFragment() {
        super(R.string.permission_required, R.string.permission_explanation_recorder);
    }
}
