/*
 * Checks the static ChallengeType helpers against the real progress preferences file. Levels only
 * rise, and completion needs both a high enough level and the answered question. Hostability
 * follows the sensors the manager reports.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTypeTest {
    private final SharedPreferences progress = RuntimeEnvironment.getApplication()
            .getSharedPreferences("net.dallatix.physicstoolboxplay.PROGRESS", Context.MODE_PRIVATE);

    @Test
    public void progressKeepsTheHighestLevelAndCompletesOnlyWithTheAnswer() {
        // Writing 3 then 1 leaves 3, so a later lower score never replaces a higher one.
        ChallengeType.setComplete(ChallengeType.COMPASS, progress, 3);
        ChallengeType.setComplete(ChallengeType.COMPASS, progress, 1);
        assertEquals(3, ChallengeType.completionLevel(ChallengeType.COMPASS, progress));
        // Level 3 alone does not count as complete until the question is answered.
        assertFalse(ChallengeType.isComplete(ChallengeType.COMPASS, progress));
        ChallengeType.setQuestionComplete(ChallengeType.COMPASS, progress);
        assertTrue(ChallengeType.isComplete(ChallengeType.COMPASS, progress));

        // Here the order is reversed, with the answer first and then level 1, and that level is
        // still not enough for the photometer.
        ChallengeType.setQuestionComplete(ChallengeType.PHOTOMETER, progress);
        ChallengeType.setComplete(ChallengeType.PHOTOMETER, progress, 1);
        assertFalse(ChallengeType.isComplete(ChallengeType.PHOTOMETER, progress));
    }

    @Test
    public void onlyChallengesWithTheirSensorsAreHostable() {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // There is one flag per challenge in constant order; with only an accelerometer present,
        // three are hostable. The one-argument check accepts the sound meter and rejects the
        // proximeter.
        assertArrayEquals(new boolean[]{true, false, false, false, true, false, true}, ChallengeType.getHostableChallenges(sm));
        assertTrue(ChallengeType.isHostableChallenge(ChallengeType.SOUND_METER));
        assertFalse(ChallengeType.isHostableChallenge(ChallengeType.PROXIMETER));
    }
}
