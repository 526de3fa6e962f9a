/*
 * Robolectric checks of the two about screens, each showing the "Sensor Suite" title and a known
 * phrase in its text. The first test also checks that the Application singleton and its
 * preferences are the ones Robolectric set up.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {

    /**
     * Checks the exact title and that the body text contains the given phrase, so wording around
     * the phrase can change freely.
     */
    private static void assertShowsAbout(Activity activity, String text) {
        assertEquals("Sensor Suite",
                ((TextView) activity.findViewById(R.id.about_title)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.about_text)).getText().toString().contains(text));
    }

    @Test
    public void aboutUsShowsNameAndText() {
        AboutUsActivity activity = Robolectric.setupActivity(AboutUsActivity.class);
        assertShowsAbout(activity, "sensors of your device");
        // Application.getInstance must return the running application object.
        assertSame(RuntimeEnvironment.getApplication(), Application.getInstance());
        // A value written through Application.getPreferences must be readable from the default
        // shared preferences, so both name the same store.
        Application.getPreferences().edit().putBoolean("k", true).commit();
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("k", false));
    }

    @Test
    public void playAboutShowsNameAndText() {
        assertShowsAbout(Robolectric.setupActivity(AboutActivity.class), "challenge");
    }
}
