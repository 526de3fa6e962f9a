/*
 * Builds the Intro activity and checks that it has two slides and no enabled or visible skip
 * button. It also checks that Done starts MainActivity and finishes the intro.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void twoSlidesWithoutSkipAndDoneOpensMainActivity() {
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        assertEquals(2, intro.getSlides().size());
        assertFalse(intro.isSkipButtonEnabled());
        // Visibility is compared against VISIBLE, so both GONE and INVISIBLE pass.
        assertTrue(intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).getVisibility() != View.VISIBLE);

        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals("net.dallatix.physicstoolboxsuitepro.MainActivity", next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
