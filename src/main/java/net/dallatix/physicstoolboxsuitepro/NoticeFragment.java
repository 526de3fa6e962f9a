package net.dallatix.physicstoolboxsuitepro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** A notice shown in place of a screen that lacks its hardware or permission: a title and a message. */
public abstract class NoticeFragment extends Fragment {
    private final int titleId;
    private final int messageId;

    protected NoticeFragment(int titleId, int messageId) {
        this.titleId = titleId;
        this.messageId = messageId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice, container, false);
        ((TextView) view.findViewById(R.id.notice_title)).setText(titleId);
        ((TextView) view.findViewById(R.id.notice_message)).setText(messageId);
        return view;
    }
}
