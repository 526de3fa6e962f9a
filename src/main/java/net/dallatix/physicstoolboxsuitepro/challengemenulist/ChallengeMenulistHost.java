package net.dallatix.physicstoolboxsuitepro.challengemenulist;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import net.dallatix.physicstoolboxsuitepro.ChallengeType;

/**
 * What the challenge list needs from the screen that shows it.
 */
public interface ChallengeMenulistHost {
    Bitmap loadBitmap(int resource);

    void runOnUi(Runnable code);

    /** Inflates a row without attaching it to parent. */
    View inflateView(int resource, ViewGroup parent);

    String getStringResource(int resource);

    void openChallenge(ChallengeType challenge);

    /** The file that ChallengeType reads progress from. */
    SharedPreferences getProgressPreferences();
}
