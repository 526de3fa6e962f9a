/*
 * Lists each Play challenge with what it needs and shows: the fragment class, the required sensor
 * types and dangerous permissions, the completion level that finishes it, and string resources for
 * its title, description, single quiz question, answers, info text and link. Static helpers check
 * which challenges the device can host and cache the result. Other helpers read or write progress
 * in a SharedPreferences under keys built from the constant's name.
 */
package net.dallatix.physicstoolboxsuitepro;

import android.Manifest;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import net.dallatix.physicstoolboxsuitepro.challengefrags.SensorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags.AccelerometerFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags.BarometerFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags.CompassFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags.PhotometerFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags.PitchDetectorFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags.ProximeterFragment;
import net.dallatix.physicstoolboxsuitepro.challengefrags.sensorfrags.SoundMeterFragment;

/**
 * The challenges of Play, one per challenge screen, in list order (the ordinal travels in intents
 * and bundles). Progress is kept in the PROGRESS preferences under NAME.COMPLETION and NAME.QUESTION.
 */
public enum ChallengeType {
    /**
     * The arguments run in order: fragment, sensor types, permissions, max completion, correct
     * answer index, then title, description, question, the three answers, info and link text. For
     * example, ACCELEROMETER's index 1 marks accel_answer0_1 as correct.
     */
    ACCELEROMETER(AccelerometerFragment.class, new int[]{Sensor.TYPE_ACCELEROMETER}, new String[]{}, 1, 1,
            R.string.accel_title, R.string.accel_descrip, R.string.accel_question0,
            new int[]{R.string.accel_answer0_0, R.string.accel_answer0_1, R.string.accel_answer0_2}, R.string.accel_info, R.string.accel_info_link),
    BAROMETER(BarometerFragment.class, new int[]{Sensor.TYPE_PRESSURE}, new String[]{}, 1, 0,
            R.string.baro_title, R.string.baro_descrip, R.string.baro_question0,
            new int[]{R.string.baro_answer0_0, R.string.baro_answer0_1, R.string.baro_answer0_2}, R.string.baro_info, R.string.baro_info_link),
    COMPASS(CompassFragment.class, new int[]{Sensor.TYPE_ORIENTATION}, new String[]{}, 3, 0,
            R.string.compass_title, R.string.compass_descrip, R.string.compass_question0,
            new int[]{R.string.compass_answer0_0, R.string.compass_answer0_1, R.string.compass_answer0_2}, R.string.compass_info, R.string.compass_info_link),
    PHOTOMETER(PhotometerFragment.class, new int[]{Sensor.TYPE_LIGHT}, new String[]{}, 2, 1,
            R.string.photo_title, R.string.photo_descrip, R.string.photo_question0,
            new int[]{R.string.photo_answer0_0, R.string.photo_answer0_1, R.string.photo_answer0_2}, R.string.photo_info, R.string.photo_info_link),
    /**
     * This challenge needs no sensor, only RECORD_AUDIO, so getHostableChallenges always marks it
     * hostable.
     */
    PITCH_DETECTOR(PitchDetectorFragment.class, new int[]{}, new String[]{Manifest.permission.RECORD_AUDIO}, 1, 1,
            R.string.pitch_title, R.string.pitch_descrip, R.string.pitch_question0,
            new int[]{R.string.pitch_answer0_0, R.string.pitch_answer0_1, R.string.pitch_answer0_2}, R.string.pitch_info, R.string.pitch_info_link),
    PROXIMETER(ProximeterFragment.class, new int[]{Sensor.TYPE_PROXIMITY}, new String[]{}, 2, 0,
            R.string.proxi_title, R.string.proxi_descrip, R.string.proxi_question0,
            new int[]{R.string.proxi_answer0_0, R.string.proxi_answer0_1, R.string.proxi_answer0_2}, R.string.proxi_info, R.string.proxi_info_link),
    SOUND_METER(SoundMeterFragment.class, new int[]{}, new String[]{Manifest.permission.RECORD_AUDIO}, 2, 1,
            R.string.sound_meter_title, R.string.sound_meter_descrip, R.string.sound_meter_question0,
            new int[]{R.string.sound_meter_answer0_0, R.string.sound_meter_answer0_1, R.string.sound_meter_answer0_2}, R.string.sound_meter_info, R.string.sound_meter_info_link);

    public final Class<? extends SensorFragment> FRAG_CLASS;
    public final int[] NEEDED_SENSOR_TYPES;
    /** The same array as NEEDED_SENSOR_TYPES, under the name that other challenge screens read. */
    public final int[] g;
    public final String[] DANGEROUS_PERMISSIONS;
    public final int MAX_COMPLETION;
    /**
     * These are boxed from the int constructor arguments; IMAGE_RESOURCE is null for every
     * challenge.
     */
    public final Integer TITLE_RESOURCE;
    public final Integer DESCRIP_RESOURCE;
    public final Integer IMAGE_RESOURCE = null;
    /**
     * Each challenge has one question, so these three arrays have one entry each, built in the
     * constructor.
     */
    public final int[] QUESTION_ID;
    public final int[][] QUESTION_ANSWER_IDS;
    public final int[] CORRECT_ANSWER_INDEX;
    public final int INFO_ID;
    public final int LINK_TEXT_ID;
    /**
     * This is empty for every challenge.
     */
    public final int[] INFO_IMAGES = {};

    /**
     * This stays null until getHostableChallenges first runs, and is indexed by ordinal.
     */
    private static boolean[] hostable;

    ChallengeType(Class<? extends SensorFragment> fragClass, int[] sensorTypes, String[] permissions, int maxCompletion,
                  int correctAnswer, int title, int descrip, int question, int[] answers, int info, int linkText) {
        FRAG_CLASS = fragClass;
        // g and NEEDED_SENSOR_TYPES refer to one array, so a change through either shows in both.
        NEEDED_SENSOR_TYPES = g = sensorTypes;
        DANGEROUS_PERMISSIONS = permissions;
        MAX_COMPLETION = maxCompletion;
        TITLE_RESOURCE = title;
        DESCRIP_RESOURCE = descrip;
        QUESTION_ID = new int[]{question};
        QUESTION_ANSWER_IDS = new int[][]{answers};
        CORRECT_ANSWER_INDEX = new int[]{correctAnswer};
        INFO_ID = info;
        LINK_TEXT_ID = linkText;
    }

    /**
     * For each challenge, whether the device has every sensor it needs. The answer is kept for
     * isHostableChallenge.
     */
    public static boolean[] getHostableChallenges(SensorManager manager) {
        // A challenge starts as hostable and is cleared by any needed sensor type with no default
        // sensor; an empty list leaves it true.
        boolean[] result = new boolean[values().length];
        for (ChallengeType type : values()) {
            result[type.ordinal()] = true;
            for (int sensorType : type.NEEDED_SENSOR_TYPES) {
                if (manager.getDefaultSensor(sensorType) == null) result[type.ordinal()] = false;
            }
        }
        // Each call replaces the cache, so isHostableChallenge reflects the latest SensorManager
        // checked.
        hostable = result;
        return result;
    }

    public static boolean isHostableChallenge(ChallengeType type) {
        // Before any getHostableChallenges call, every challenge reads as not hostable.
        return hostable != null && hostable[type.ordinal()];
    }

    public static int completionLevel(ChallengeType type, SharedPreferences progress) {
        // The key is the constant's name, for example "COMPASS.COMPLETION", so renaming a constant
        // starts its progress from 0.
        return progress.getInt(type.name() + ".COMPLETION", 0);
    }

    /** Keeps the highest level reached. */
    public static void setComplete(ChallengeType type, SharedPreferences progress, int level) {
        // For example, with 2 stored, level 1 keeps 2 and level 3 writes 3. apply() writes
        // asynchronously.
        if (level > completionLevel(type, progress)) {
            progress.edit().putInt(type.name() + ".COMPLETION", level).apply();
        }
    }

    public static boolean isQuestionComplete(ChallengeType type, SharedPreferences progress) {
        return progress.getBoolean(type.name() + ".QUESTION", false);
    }

    public static void setQuestionComplete(ChallengeType type, SharedPreferences progress) {
        // The key is, for example, "BAROMETER.QUESTION", and only true is ever written.
        progress.edit().putBoolean(type.name() + ".QUESTION", true).apply();
    }

    public static boolean isComplete(ChallengeType type, SharedPreferences progress) {
        // For example, COMPASS has MAX_COMPLETION 3: level 3 with the question answered gives
        // true, while level 2 gives false whatever the question state.
        return completionLevel(type, progress) >= type.MAX_COMPLETION && isQuestionComplete(type, progress);
    }
}
