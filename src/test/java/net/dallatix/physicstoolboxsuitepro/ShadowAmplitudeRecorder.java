package net.dallatix.physicstoolboxsuitepro;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Test-only microphone: getMaxAmplitude() is native and unshadowed, so the tests set its value here. */
@Implements(MediaRecorder.class)
public class ShadowAmplitudeRecorder extends ShadowMediaRecorder {
    public static volatile int amplitude;

    @Implementation
    protected int getMaxAmplitude() {
        return amplitude;
    }
}
