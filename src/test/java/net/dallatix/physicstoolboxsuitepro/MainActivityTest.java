/*
 * Covers MainActivity as a whole rather than single drawer entries. The tests check the launcher
 * target, the first-run intro, the drawer toggle and back key, and the orientation lock kept in
 * preferences. Further tests load a recording through the file picker and cover dynamic shortcuts,
 * recreation, the AR launch screen, screen settings and the spectrum info page. Each test prepares
 * a bare or full device through Shell, starts the activity and drives it through menu items,
 * drawer picks, activity results or intents. It then reads the screen, title, recorded intents and
 * preferences. drawerStates records drawer state changes, so an animated open can be checked by
 * its SETTLING state.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.dallatix.physicstoolboxfieldvisualizer.android.activities.activities.visualizer.LaunchScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import shortbread.Shortbread;

/** MainActivity: start, first run, drawer toggle and back, orientation lock, loading a file, shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void end() {
        Shell.end();
    }

    private static DrawerLayout drawer(MainActivity activity) {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** Records the drawer's state changes. */
    private static List<Integer> drawerStates(MainActivity activity) {
        // The list fills as the listener fires, so read it only after the action under test.
        List<Integer> states = new ArrayList<>();
        drawer(activity).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                states.add(newState);
            }
        });
        return states;
    }

    /**
     * Reads the latest dialog's title and message by the AppCompat title id and the platform
     * message id.
     */
    private static void assertDialog(String title, String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void launcherStartsTheGForceMeterWithTheDrawerList() {
        Shell.bareDevice();
        // Asks the package manager which activities of this package answer the launcher intent;
        // exactly one, MainActivity, must.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Shell.context().getPackageName());
        List<ResolveInfo> found = Shell.context().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        MainActivity activity = Shell.start();
        assertTrue(Shell.screen(activity) instanceof AccelerometerFragment);
        assertEquals("G-Force Meter", Shell.title(activity));
        // A bare device has no ambient temperature sensor and gets the 28-entry list.
        assertEquals(28, Shell.drawerList(activity).getAdapter().getCount());
        // The running application must be this package's Application class, and its static
        // getInstance must return that same object.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertSame(RuntimeEnvironment.getApplication(), Application.getInstance());

        // With an ambient temperature sensor the next start builds the 27-entry list instead.
        Shell.addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        assertEquals(27, Shell.drawerList(Shell.start()).getAdapter().getCount());
    }

    @Test
    public void firstRunShowsTheIntroOnce() {
        Shell.bareDevice();
        // Clearing the default preferences removes FIRSTRUN, so this start counts as the first
        // run.
        PreferenceManager.getDefaultSharedPreferences(Shell.context()).edit().clear().commit();
        MainActivity first = Shell.start();
        // The first start hands over to Intro and finishes itself, storing FIRSTRUN as false.
        assertEquals(Intro.class.getName(), Shell.nextStarted(first));
        assertTrue(first.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Shell.context()).getBoolean("FIRSTRUN", true));

        Intro intro = Shell.track(Robolectric.buildActivity(Intro.class).setup());
        ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        // The intro has two pages and does not show its skip button.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(Shell.context().getString(R.string.intro_first_text),
                ((TextView) intro.findViewById(R.id.intro_text)).getText().toString());
        assertFalse(intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).getVisibility() == View.VISIBLE);
        // Moves to page 1, the last of two, then idles before pressing done.
        pager.setCurrentItem(1);
        Shell.idle();
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        // Done starts MainActivity and finishes the intro.
        assertEquals(MainActivity.class.getName(), Shell.nextStarted(intro));
        assertTrue(intro.isFinishing());

        // With FIRSTRUN now false, a start shows the accelerometer screen and starts nothing else.
        MainActivity second = Shell.start();
        assertTrue(Shell.screen(second) instanceof AccelerometerFragment);
        assertNull(Shell.nextStarted(second));
    }

    @Test
    public void drawerToggleSwitchesTitleAndOpensTheDrawer() {
        Shell.bareDevice();
        MainActivity activity = Shell.start();
        // Opening and closing without animation changes the title at once: open shows the screen
        // name, closed shows the app name.
        drawer(activity).openDrawer(GravityCompat.START, false);
        assertEquals("G-Force Meter", Shell.title(activity));
        drawer(activity).closeDrawer(GravityCompat.START, false);
        assertEquals(Shell.context().getString(R.string.app_name), Shell.title(activity));

        // The listener is attached after the instant moves, so only the home button's animated
        // open is recorded.
        List<Integer> states = drawerStates(activity);
        // Home returns true and sets the drawer animating, seen as a SETTLING state.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(states.contains(DrawerLayout.STATE_SETTLING));
    }

    @Test
    public void backOpensTheDrawerAndLeavesWhenItIsOpen() {
        Shell.fullDevice(false);
        MainActivity activity = Shell.start();
        // The drawer list must have been laid out with a width before back is tested.
        assertTrue(Shell.drawerList(activity).getWidth() > 0);
        List<Integer> states = drawerStates(activity);
        // Back with the drawer closed does not finish the activity; it starts opening the drawer.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(states.contains(DrawerLayout.STATE_SETTLING));

        // With the drawer already open, back finishes the activity.
        drawer(activity).openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void portraitLockTogglesAndIsRestored() {
        Shell.bareDevice();
        MainActivity activity = Shell.start();
        // On a bare device with no stored value the activity requests portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Each lock click flips the orientation and stores it as an int in the default
        // preferences, 1 for landscape and 0 for portrait, and a new start applies it; -1 would
        // mean nothing was stored.
        Shell.menu(activity, R.id.menu_portrait_lock);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("orientation", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Shell.start().getRequestedOrientation());
        Shell.menu(activity, R.id.menu_portrait_lock);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("orientation", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Shell.start().getRequestedOrientation());
    }

    @Test
    public void loadFilePicksARecordingAndShowsIt() throws Exception {
        Shell.fullDevice(false);
        // The picker must open in this folder under external storage, so the file is written there
        // first.
        File folder = new File(Environment.getExternalStorageDirectory(), "PhysicsToolboxSuitePro");
        folder.mkdirs();
        File file = new File(folder, "run1.csv");
        // A header and two data rows. The viewer must show the header joined with " | " and one
        // list row per data line.
        Files.write(file.toPath(), "time,gFx,gFy,gFz,TgF\n0.000,0.01,0.02,0.98,0.98\n0.010,0.02,0.01,0.99,0.99\n"
                .getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Shell.start();
        Shell.menu(activity, R.id.menu_load_file);
        // The load item starts the picker for a result with request code 0, in single-file mode,
        // with multiple choice and folder creation both off.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(0, picker.requestCode);
        assertEquals(FilePickerActivity.MODE_FILE, picker.intent.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
        assertEquals(folder.getPath(), picker.intent.getStringExtra(FilePickerActivity.EXTRA_START_PATH));
        assertFalse(picker.intent.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true));
        assertFalse(picker.intent.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true));
        // Builds the picker activity from the same intent to check it sets up with those extras.
        Shell.track(Robolectric.buildActivity(FilePickerActivity.class, picker.intent).setup());

        // The result URI carries the file's absolute path after the /root segment, and the
        // viewer's "file" argument must equal that path.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://net.dallatix.physicstoolboxsuitepro.provider/root" + file.getAbsolutePath())));
        Shell.idle();
        assertTrue(Shell.screen(activity) instanceof FileViewerFragment);
        assertEquals(file.getAbsolutePath(), Shell.screen(activity).getArguments().getString("file"));
        assertEquals(activity.getString(R.string.load), Shell.title(activity));
        assertEquals("run1.csv", ((TextView) activity.findViewById(R.id.file_name)).getText().toString());
        assertEquals("time | gFx | gFy | gFz | TgF",
                ((TextView) activity.findViewById(R.id.file_header)).getText().toString());
        ListView rows = activity.findViewById(R.id.file_rows);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is the first data line, joined like the header.
        assertEquals("0.000 | 0.01 | 0.02 | 0.98 | 0.98", rows.getAdapter().getItem(0));
    }

    @Test
    public void loadFileNeedsThePermissionAndAFile() throws Exception {
        Shell.bareDevice();
        MainActivity activity = Shell.start();
        // Without the write permission the load item shows an explanation dialog and starts no
        // picker.
        Shell.menu(activity, R.id.menu_load_file);
        assertDialog(activity.getString(R.string.permission_required), activity.getString(R.string.write_file_permission));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shell.idle();
        // OK requests WRITE_EXTERNAL_STORAGE with request code 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With the permission granted but no file in the folder, the load item shows the
        // empty-folder dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Shell.menu(activity, R.id.menu_load_file);
        assertDialog(activity.getString(R.string.empty_folder), activity.getString(R.string.no_files));

        // Once a file exists the picker starts, and a cancelled result leaves the accelerometer
        // screen in place.
        new File(Environment.getExternalStorageDirectory(), "PhysicsToolboxSuitePro/run1.csv").createNewFile();
        Shell.menu(activity, R.id.menu_load_file);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        Shell.idle();
        assertTrue(Shell.screen(activity) instanceof AccelerometerFragment);
    }

    @Test
    public void shortcutsOpenTheirScreens() throws Exception {
        // Sets Shortbread's private static flags shortcutsSet and activityLifecycleCallbacksSet to
        // false by reflection before the start. Static fields keep their values for as long as the
        // class stays loaded, across tests.
        for (String name : new String[] {"shortcutsSet", "activityLifecycleCallbacksSet"}) {
            Field field = Shortbread.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        Shell.fullDevice(false);
        Shell.start();
        // Reads the dynamic shortcuts present after the start.
        List<ShortcutInfo> shortcuts =
                Shell.context().getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Each row holds the id, the short label and the shortbread_method extra; icons and
        // screens follow the same order.
        String[][] expected = {{"magnetometer", "Magnetometer", "openMagnetometer"},
                {"lightmeter", "Light Meter", "openLightMeter"}, {"tonegenerator", "Tone Generator", "openToneGenerator"},
                {"soundmeter", "Sound Meter", "openSoundMeter"}};
        // Expected icon resource ids, in the same order; each is also checked to be a drawable
        // resource.
        int[] icons = {0x7f0800e1, 0x7f0800e0, 0x7f0800ef, 0x7f0800ed};
        Class<?>[] screens = {MagnetometerFragment.class, LightSensorFragment.class, ToneGeneratorFragment.class,
                SoundMeterFragment.class};
        // Exactly four shortcuts; each expected one is looked up by id, so their order does not
        // matter.
        assertEquals(4, shortcuts.size());
        for (int i = 0; i < 4; i++) {
            ShortcutInfo shortcut = null;
            for (ShortcutInfo each : shortcuts) if (each.getId().equals(expected[i][0])) shortcut = each;
            assertEquals(expected[i][1], shortcut.getShortLabel().toString());
            Intent intent = shortcut.getIntent();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(expected[i][2], intent.getStringExtra("shortbread_method"));
            // getIcon is called by reflection, and the Icon's resource id is compared.
            int icon = ((Icon) ShortcutInfo.class.getMethod("getIcon").invoke(shortcut)).getResId();
            assertEquals(icons[i], icon);
            assertEquals("drawable", Shell.context().getResources().getResourceTypeName(icon));

            // Starting MainActivity with the shortcut's own intent must open the matching screen
            // and show its label as title.
            MainActivity opened = Shell.start(intent);
            assertTrue(screens[i].isInstance(Shell.screen(opened)));
            assertEquals(expected[i][1], Shell.title(opened));
        }
    }

    @Test
    public void recreatedActivityKeepsItsScreenOnEntriesWithoutOne() {
        Shell.fullDevice(false);
        // The controller is tracked before setup and recreated once, so every check runs on the
        // recreated instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Shell.track(controller);
        controller.setup().recreate();
        Shell.idle();
        MainActivity activity = controller.get();
        // Position 22 in list A starts MainActivityPlay; the accelerometer screen stays while the
        // title becomes Play.
        Shell.pick(activity, 22);
        assertEquals(MainActivityPlay.class.getName(), Shell.nextStarted(activity));
        assertTrue(Shell.screen(activity) instanceof AccelerometerFragment);
        assertEquals("Play", Shell.title(activity));
    }

    @Test
    public void arVisualizerStartsWhereArCoreIsSupported() {
        Shell.fullDevice(false);
        MainActivity activity = Shell.start();
        // On a full device, position 25 starts the visualizer's launch screen.
        Shell.pick(activity, 25);
        assertEquals(LaunchScreenActivity.class.getName(), Shell.nextStarted(activity));
    }

    @Test
    public void settingsOfAScreenLeadToAboutUs() {
        Shell.fullDevice(false);
        MainActivity activity = Shell.start();
        // Position 18, the multi screen, opens PreferencesActivity from its settings item.
        Shell.pick(activity, 18);
        Shell.menu(activity, R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        PreferencesActivity preferences = Shell.track(Robolectric.buildActivity(PreferencesActivity.class, settings).setup());
        Preference about = preferences.findPreference("aboutus");
        // Calls the about preference's click listener directly, then expects a started
        // AboutUsActivity that resolves through the package manager.
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        Intent aboutUs = shadowOf(preferences).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), aboutUs.getComponent().getClassName());
        assertNotNull(Shell.context().getPackageManager().resolveActivity(aboutUs, 0));
    }

    @Test
    public void spectrumInfoPageShowsItsText() {
        Shell.bareDevice();
        MainActivity activity = Shell.start();
        // Puts SpectrumPrefFragment into content_frame with commitNow, so its view and info_text
        // exist before the text is read.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SpectrumPrefFragment()).commitNow();
        assertEquals(activity.getString(R.string.info_spectrum),
                ((TextView) activity.findViewById(R.id.info_text)).getText().toString());
    }
}
