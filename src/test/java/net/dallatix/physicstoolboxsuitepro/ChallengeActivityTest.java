/*
 * Runs whole challenges of ChallengeActivity under Robolectric with fake sensors, a scripted audio
 * source and a stubbed recorder amplitude. Each test starts the activity for one ChallengeType
 * through an intent extra and waits until it is ready. It clicks next past the intro messages,
 * then feeds timed readings and checks the completion level stored in the progress preferences.
 * waitFor polls the main looper with short real sleeps, so results that are not driven by the fake
 * clock can still arrive. tearDown ends the activity and clears the static audio source.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ChallengeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * This is the same preferences file that level() passes to ChallengeType, so the test sees
     * exactly what the activity saved.
     */
    private final SharedPreferences progress = app.getSharedPreferences("net.dallatix.physicstoolboxplay.PROGRESS", Context.MODE_PRIVATE);
    private ActivityController<ChallengeActivity> controller;
    /**
     * It is volatile because the audio source below reads it while samples are pulled, as the test
     * thread changes it between stages.
     */
    private static volatile double frequency;

    @Implements(MediaRecorder.class)
    public static class AmplitudeShadow extends ShadowMediaRecorder {
        static volatile int amplitude;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }
    }

    @After
    public void tearDown() {
        // Ending the activity and clearing the static audio source keep one test's activity and
        // sound from reaching the next test.
        controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // It runs up to 2000 rounds of idling plus a 10 ms real sleep, so about 20 s at most; the
        // final assert fails the test if the condition never became true.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sm).addSensor(sensor);
        return sensor;
    }

    private ChallengeActivity start(ChallengeType type, BooleanSupplier ready) throws InterruptedException {
        // The challenge is passed as its enum ordinal under this extra key.
        Intent intent = new Intent(app, ChallengeActivity.class).putExtra("net.dallatix.physicstoolboxplay.CHALLENGE", type.ordinal());
        controller = Robolectric.buildActivity(ChallengeActivity.class, intent).setup();
        waitFor(ready);
        return controller.get();
    }

    private ChallengeActivity startListening(ChallengeType type, int playMessages) throws InterruptedException {
        // The activity is ready once any sensor listener is registered; playMessages clicks then
        // step past the intro text to the challenge stage.
        ChallengeActivity activity = start(type, () -> !shadowOf(sm).getListeners().isEmpty());
        for (int i = 0; i < playMessages; i++) next();
        return activity;
    }

    private void next() {
        controller.get().findViewById(R.id.button_task_frag_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int viewId) {
        return ((TextView) controller.get().findViewById(viewId)).getText().toString();
    }

    private void send(int sensorType, float... values) {
        // Each event is stamped with System.nanoTime at send time, so stamps rise in call order.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(sensorType)).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    /** count events of value v, each after ms of the fake clock */
    private void feed(int sensorType, int count, long ms, float... values) {
        for (int i = 0; i < count; i++) {
            // Idling first places each event ms after the previous one; for example, 17 events at
            // 301 ms span about 5.1 s.
            idle(ms);
            send(sensorType, values);
        }
    }

    private int level(ChallengeType type) {
        return ChallengeType.completionLevel(type, progress);
    }

    @Test
    public void barometerChallengeRunsFromTasksThroughQuestionAndInfo() throws Exception {
        addSensor(Sensor.TYPE_PRESSURE);
        ChallengeActivity activity = startListening(ChallengeType.BAROMETER, 0);
        assertEquals(app.getString(R.string.baro_playtask0), text(R.id.textview_task_frag_comm));
        // Two clicks move from the first play task to the challenge text.
        next();
        next();
        assertEquals(app.getString(R.string.baro_challenge0), text(R.id.textview_task_frag_comm));
        // Next stays disabled until the challenge is passed.
        assertFalse(activity.findViewById(R.id.button_task_frag_next).isEnabled());
        send(Sensor.TYPE_PRESSURE, 1013.25f);
        // A rise of 4.9 hPa over the starting 1013.25, held for 17 × 301 ms, is not enough; a rise
        // of 5.25 hPa held as long reaches level 1 and enables next.
        feed(Sensor.TYPE_PRESSURE, 17, 301, 1018.15f);
        assertEquals(0, level(ChallengeType.BAROMETER));
        feed(Sensor.TYPE_PRESSURE, 17, 301, 1018.5f);
        assertTrue(activity.findViewById(R.id.button_task_frag_next).isEnabled());
        assertEquals(1, level(ChallengeType.BAROMETER));

        next();
        assertEquals(app.getString(R.string.challenge_bottombar_question_title), activity.getSupportActionBar().getTitle());
        LinearLayout answers = activity.findViewById(R.id.linearlayout_q_frag_answer);
        // Answer 1 is wrong and answer 0 is right; after the right answer the others are disabled
        // and the question is recorded in the progress file.
        answers.getChildAt(1).performClick();
        assertEquals(app.getString(R.string.ques_incorrect_reply), text(R.id.q_frag_reply));
        answers.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.ques_correct_reply), text(R.id.q_frag_reply));
        assertFalse(answers.getChildAt(1).isEnabled());
        assertTrue(ChallengeType.isQuestionComplete(ChallengeType.BAROMETER, progress));

        // Submit posts the change to the info page, so the looper is idled before its text is
        // read.
        activity.findViewById(R.id.q_frag_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.baro_info), text(R.id.textview_info_frag_text_info));
        Spanned link = (Spanned) ((TextView) activity.findViewById(R.id.textview_info_frag_img_link)).getText();
        assertEquals(1, link.getSpans(0, link.length(), URLSpan.class).length);
        activity.findViewById(R.id.button_info_frag_next).performClick();
        assertTrue(activity.isFinishing());

        // A fresh menu screen reads the same progress file; its row 1 is expected to show the
        // completed label.
        ActivityController<MainActivityPlay> list = Robolectric.buildActivity(MainActivityPlay.class).setup();
        ListView rows = list.get().findViewById(R.id.challenge_menulist);
        Button button = rows.getAdapter().getView(1, null, rows).findViewById(R.id.challenge_menulist_select_button);
        assertEquals(app.getString(R.string.challenge_item_completed_text), button.getText().toString());
        list.pause().stop().destroy();
    }

    @Test
    public void refusedMicrophoneClosesTheChallenge() throws Exception {
        // Without a granted RECORD_AUDIO permission the activity asks for it, and start waits
        // until that request has been made.
        ChallengeActivity activity = start(ChallengeType.PITCH_DETECTOR,
                () -> shadowOf(controller.get()).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Denying request code 1 must make the activity finish.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accelerometerCountsAJumpOnlyWithItsFreeFall() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        startListening(ChallengeType.ACCELEROMETER, 1);
        // Samples are 21 ms apart. A peak of 20 followed straight by 16, with no low reading,
        // leaves level 0. In the second try, five readings of 1 follow the peak, and only the 16s
        // after them raise the level to 1.
        feed(Sensor.TYPE_ACCELEROMETER, 10, 21, 9.81f, 0, 0);
        feed(Sensor.TYPE_ACCELEROMETER, 8, 21, 20f, 0, 0);
        feed(Sensor.TYPE_ACCELEROMETER, 8, 21, 16f, 0, 0);
        assertEquals(0, level(ChallengeType.ACCELEROMETER));
        feed(Sensor.TYPE_ACCELEROMETER, 10, 21, 9.81f, 0, 0);
        feed(Sensor.TYPE_ACCELEROMETER, 5, 21, 20f, 0, 0);
        feed(Sensor.TYPE_ACCELEROMETER, 5, 21, 1f, 0, 0);
        assertEquals(0, level(ChallengeType.ACCELEROMETER));
        feed(Sensor.TYPE_ACCELEROMETER, 6, 21, 16f, 0, 0);
        assertEquals(1, level(ChallengeType.ACCELEROMETER));
    }

    @Test
    public void compassStagesNeedNorthThenNorthWestThenSouthEast() throws Exception {
        addSensor(Sensor.TYPE_ORIENTATION);
        startListening(ChallengeType.COMPASS, 2);
        // Samples are 251 ms apart. About 5.8 s at 90° gives nothing. Twenty-two samples at 355°
        // are one short, and the 23rd completes the north stage.
        feed(Sensor.TYPE_ORIENTATION, 23, 251, 90f, 0, 0);
        assertEquals(0, level(ChallengeType.COMPASS));
        feed(Sensor.TYPE_ORIENTATION, 22, 251, 355f, 0, 0);
        assertEquals(0, level(ChallengeType.COMPASS));
        feed(Sensor.TYPE_ORIENTATION, 1, 251, 355f, 0, 0);
        assertEquals(1, level(ChallengeType.COMPASS));
        // Each next moves to the following stage; 20 samples (about 5 s) at 310° and then at 130°
        // raise the level to 2 and then 3.
        next();
        feed(Sensor.TYPE_ORIENTATION, 20, 251, 310f, 0, 0);
        assertEquals(2, level(ChallengeType.COMPASS));
        next();
        feed(Sensor.TYPE_ORIENTATION, 20, 251, 130f, 0, 0);
        assertEquals(3, level(ChallengeType.COMPASS));
    }

    @Test
    public void photometerNeedsDimLightForFiveSecondsThenBrightLight() throws Exception {
        addSensor(Sensor.TYPE_LIGHT);
        startListening(ChallengeType.PHOTOMETER, 2);
        // Seventeen readings 301 ms apart span about 5.1 s: 20 lx fails, 10 lx passes, and the
        // value is shown with two decimals.
        feed(Sensor.TYPE_LIGHT, 17, 301, 20f);
        assertEquals(0, level(ChallengeType.PHOTOMETER));
        feed(Sensor.TYPE_LIGHT, 17, 301, 10f);
        assertEquals(1, level(ChallengeType.PHOTOMETER));
        assertEquals("10.00 lx", text(R.id.textview_photo_frag_value));
        next();
        // No fake time passes between these bright readings: the first 29 leave level 1 and the
        // 30th reaches level 2.
        feed(Sensor.TYPE_LIGHT, 29, 0, 2500f);
        assertEquals(1, level(ChallengeType.PHOTOMETER));
        feed(Sensor.TYPE_LIGHT, 1, 0, 2500f);
        assertEquals(2, level(ChallengeType.PHOTOMETER));
    }

    @Test
    public void proximeterTimesSwingsBetweenBlockedEdges() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 5 means nothing is near and a reading of 0 means
        // the sensor is blocked.
        shadowOf(sensor).setMaximumRange(5f);
        startListening(ChallengeType.PROXIMETER, 2);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.textview_proxi_frag_time_since).getVisibility());
        feed(Sensor.TYPE_PROXIMITY, 1, 100, 0f);
        assertEquals(1, level(ChallengeType.PROXIMETER));
        next();
        // Three swings 400 ms long do not pass; ten swings of 1000 ms from blocked to blocked
        // reach level 2, and the label reports that period.
        for (int i = 0; i < 3; i++) {
            feed(Sensor.TYPE_PROXIMITY, 1, 200, 5f);
            feed(Sensor.TYPE_PROXIMITY, 1, 200, 0f);
        }
        assertEquals(1, level(ChallengeType.PROXIMETER));
        for (int i = 0; i < 10; i++) {
            feed(Sensor.TYPE_PROXIMITY, 1, 500, 5f);
            feed(Sensor.TYPE_PROXIMITY, 1, 500, 0f);
        }
        assertEquals(2, level(ChallengeType.PROXIMETER));
        assertEquals("1.000 seconds between swings.", text(R.id.textview_proxi_frag_time_since));
    }

    @Test
    public void pitchDetectorNeedsTheNoteB4() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        frequency = 440;
        // Each read is filled with a sine of amplitude 8000 at the current frequency, taking 44100
        // samples per second. The sample index carries across reads so the wave stays continuous,
        // and each read also takes 23 ms of real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, sample++)
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * frequency * sample / 44100));
                try {
                    Thread.sleep(23);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        start(ChallengeType.PITCH_DETECTOR, () -> true);
        next();
        next();
        // Each poll also advances the fake clock 301 ms so delayed UI work runs; 440 Hz is shown
        // as A4 but does not pass.
        waitFor(() -> {
            idle(301);
            return text(R.id.textview_pitch_detector_note).equals("A4");
        });
        assertEquals(0, level(ChallengeType.PITCH_DETECTOR));
        // 493.88 Hz is the note B4, which this challenge requires.
        frequency = 493.88;
        waitFor(() -> {
            idle(301);
            return level(ChallengeType.PITCH_DETECTOR) == 1;
        });
        assertEquals("B4", text(R.id.textview_pitch_detector_note));
    }

    @Test
    @Config(shadows = AmplitudeShadow.class)
    public void soundMeterNeedsQuietThenALoudSound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // An amplitude of 100 is quiet enough for level 1; after next, 10000 is loud enough for
        // level 2.
        AmplitudeShadow.amplitude = 100;
        start(ChallengeType.SOUND_METER, () -> true);
        next();
        next();
        waitFor(() -> level(ChallengeType.SOUND_METER) == 1);
        next();
        AmplitudeShadow.amplitude = 10000;
        waitFor(() -> level(ChallengeType.SOUND_METER) == 2);
    }
}
