/*
 * Tests MainActivityPlay's challenge list under Robolectric. setUp registers four sensors and
 * seeds a progress preferences file under which the barometer row shows as completed. Each test
 * starts the activity through start(), and tearDown pauses, stops and destroys that controller
 * afterwards. The tests build list rows from the adapter to check each button's state, text and
 * background colour, and draw a button into a bitmap to check its rendered colour. They also check
 * that the welcome dialog shows once, that the menu starts the guide and about screens, and that
 * resetting clears the progress.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPlayTest {
    /**
     * Robolectric's application, used for strings, colours and preferences in setup and
     * assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences progress;
    /**
     * Set by start(); tearDown relies on every test having called start() at least once.
     */
    private ActivityController<MainActivityPlay> controller;

    @Before
    public void setUp() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Sensors have to be registered before start() builds the activity.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PRESSURE, Sensor.TYPE_ORIENTATION, Sensor.TYPE_LIGHT})
            shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        progress = app.getSharedPreferences("net.dallatix.physicstoolboxplay.PROGRESS", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the seeded progress is stored before any activity
        // starts.
        progress.edit().putInt("BAROMETER.COMPLETION", 1).putBoolean("BAROMETER.QUESTION", true).commit();
    }

    @After
    public void tearDown() {
        // Only the latest controller is torn down; the welcome test destroys its first controller
        // itself before starting another.
        controller.pause().stop().destroy();
    }

    private MainActivityPlay start() {
        controller = Robolectric.buildActivity(MainActivityPlay.class).setup();
        // Runs tasks posted to the main looper during setup, so the list and any dialog exist when
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static Button button(MainActivityPlay activity, int row) {
        ListView list = activity.findViewById(R.id.challenge_menulist);
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so any row
        // can be checked whether or not it is on screen.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.challenge_menulist_select_button);
    }

    private void assertButton(Button b, boolean enabled, int text, int color) {
        assertEquals(enabled, b.isEnabled());
        assertEquals(app.getString(text), b.getText().toString());
        // The background must be a plain ColorDrawable, or the cast fails.
        assertEquals(app.getColor(color), ((ColorDrawable) b.getBackground()).getColor());
    }

    @Test
    public void listShowsEachChallengeWithItsState() {
        MainActivityPlay activity = start();
        ListView list = activity.findViewById(R.id.challenge_menulist);
        ListAdapter adapter = list.getAdapter();
        // Seven challenges; row 1 is the barometer and completed, row 5 disabled and row 4
        // enabled.
        assertEquals(7, adapter.getCount());
        TextView title = adapter.getView(1, null, list).findViewById(R.id.challenge_menulist_item_title_textview);
        assertEquals(app.getString(R.string.baro_title), title.getText().toString());
        assertButton(button(activity, 1), true, R.string.challenge_item_completed_text, R.color.textColorSecondaryInverse);
        assertButton(button(activity, 5), false, R.string.challenge_item_disabled_text, R.color.colorButtonDisabled);
        assertButton(button(activity, 4), true, R.string.challenge_item_enabled_text, R.color.colorButtonPressed);

        // Clicking row 0's button starts ChallengeActivity with the row index as the challenge
        // extra; -1 is returned only if the extra is absent.
        button(activity, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChallengeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("net.dallatix.physicstoolboxplay.CHALLENGE", -1));
    }

    private static int drawnColor(MainActivityPlay activity, int row) {
        ListView list = activity.findViewById(R.id.challenge_menulist);
        View item = list.getAdapter().getView(row, null, list);
        // A fresh row has no size, so it is measured at the list's width with unlimited height and
        // laid out before drawing.
        item.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
        Button b = item.findViewById(R.id.challenge_menulist_select_button);
        Bitmap bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        b.draw(new Canvas(bitmap));
        // Samples the pixel one in from the left edge at half height, e.g. (1, 24) for a
        // 48-pixel-tall button.
        return bitmap.getPixel(1, b.getHeight() / 2);
    }

    /**
     * Native graphics mode makes drawing to the Canvas produce real pixels for getPixel to read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buttonsAreDrawnInTheirStateColours() {
        MainActivityPlay activity = start();
        assertEquals(app.getColor(R.color.textColorSecondaryInverse), drawnColor(activity, 1));
        assertEquals(app.getColor(R.color.colorButtonPressed), drawnColor(activity, 4));
    }

    @Test
    public void welcomeDialogShowsOnTheFirstPlayLaunchOnly() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // FIRSTRUN is false and FIRSTRUNPLAY is unset, so this is the first Play launch;
        // afterwards FIRSTRUNPLAY must be stored as false.
        prefs.edit().putBoolean("FIRSTRUN", false).commit();
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.startup_welcome_title), title.getText().toString());
        assertFalse(prefs.getBoolean("FIRSTRUNPLAY", true));

        // An unchanged count of shown dialogs across the second launch proves no new dialog
        // appeared.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().destroy();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void menuOpensGuideAndAboutAndResetsProgress() {
        MainActivityPlay activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_main_user_guide);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
        // Builds the guide from the recorded intent to check its text reaches the window.
        UserGuideActivity guideActivity = Robolectric.buildActivity(UserGuideActivity.class, guide).setup().get();
        assertTrue(shadowOf(guideActivity.getWindow().getDecorView()).innerText().contains(app.getString(R.string.user_guide_text)));

        shadowOf(activity).clickMenuItem(R.id.menu_main_about_us);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_main_reset_progress);
        // Reset empties the whole progress file, so the barometer row goes back to enabled.
        assertTrue(progress.getAll().isEmpty());
        assertButton(button(activity, 1), true, R.string.challenge_item_enabled_text, R.color.colorButtonPressed);
    }
}
