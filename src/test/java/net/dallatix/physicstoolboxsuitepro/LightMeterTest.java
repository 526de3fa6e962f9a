/*
 * Covers the light-sensor screen, its digital readout, the calibration activity and the light
 * settings, using helpers inherited from SensorScreenTest. light() sets the system light feature
 * flag and registers a light sensor. prefsThenResume writes the unit and offset preferences, then
 * pauses and resumes so the screen reads them again. Two static helpers click a preference and
 * read the latest dialog's title. Recording tests start and stop with the fab, name the file and
 * read the CSV back.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import digital.display.fragment.DigitalFragment;

import java.util.Locale;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LightMeterTest extends SensorScreenTest {

    private Sensor light(boolean feature) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT, feature);
        return addSensor(Sensor.TYPE_LIGHT);
    }

    /**
     * The screen picks up unit and offset changes on resume, so the pause and resume follow the
     * commit.
     */
    private void prefsThenResume(boolean footcandle, float offset) {
        prefs.edit().putBoolean("footcandle", footcandle).putFloat("offsetlight", offset).commit();
        controller.pause().resume();
    }

    static void click(PreferenceActivity activity, String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
    }

    static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void showsIlluminanceInLuxOrFootcandles() {
        Sensor light = light(true);
        LightSensorFragment screen = show(new LightSensorFragment());
        send(light, 100);
        assertEquals("100.00 lx", text(R.id.x_values));
        assertEquals(app.getString(R.string.luminosity_n), text(R.id.max_range_textView));
        ViewGroup chart = screen.getView().findViewById(R.id.chart);
        assertEquals(1, chart.getChildCount());
        assertTrue(chart.getChildAt(0) instanceof GraphicalView);
        // With offset 5, a 100 lx reading shows 105.00 lx. In footcandles with no offset, it shows
        // 100 / 10.764 ≈ 9.29 fc.
        prefsThenResume(false, 5);
        send(light, 100);
        assertEquals("105.00 lx", text(R.id.x_values));
        prefsThenResume(true, 0);
        send(light, 100);
        assertEquals("9.29 fc", text(R.id.x_values));
    }

    @Test
    public void withoutTheLightFeatureWarnsAndStillReads() {
        // Without the light feature, a dialog titled light_sensor_not is shown, but readings still
        // arrive.
        Sensor light = light(false);
        show(new LightSensorFragment());
        assertEquals(app.getString(R.string.light_sensor_not), dialogTitle());
        send(light, 100);
        assertEquals("100.00 lx", text(R.id.x_values));
    }

    @Test
    public void recordsNamesAndSharesTheCsv() throws Exception {
        Sensor light = light(true);
        grantStorage();
        show(new LightSensorFragment());
        click(R.id.fab);
        for (int i = 0; i < 3; i++) send(light, 100);
        click(R.id.fab);
        // The suggested name is the start time as year-month-day followed directly by
        // hours.minutes.seconds. lux1 is entered instead, then saved as the fileName preference
        // and used as the share subject.
        assertTrue(name("lux1").matches("\\d{4}-\\d{2}-\\d{2}\\d{2}\\.\\d{2}\\.\\d{2}"));
        assertTrue(csv("lux1").matches("time,I\n(\\d+\\.\\d{3},100\\.00\n){3}"));
        assertEquals("lux1", prefs.getString("fileName", null));
        assertEquals("lux1.csv", shared().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void recordingNeedsTheStoragePermission() {
        light(true);
        show(new LightSensorFragment());
        click(R.id.fab);
        // Without storage permission, the fab shows the permission_required dialog and no log file
        // is created.
        assertEquals(app.getString(R.string.permission_required), dialogTitle());
        assertFalse(file("light_sensor_log.csv").exists());
    }

    @Test
    public void decimalCommaLocaleAndLocalTimeRows() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Sensor light = light(true);
            prefs.edit().putBoolean("checkboxPrefLocal", true).commit();
            grantStorage();
            show(new LightSensorFragment());
            click(R.id.fab);
            send(light, 100);
            click(R.id.fab);
            name("de");
            // Under the German locale with local time, rows use a semicolon separator, 100,00 and
            // an hours:minutes:seconds:milliseconds time.
            assertTrue(csv("de").matches("time;I\n\\d{2}:\\d{2}:\\d{2}:\\d{3};100,00\n"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void pauseSkipsRowsAndRestartReplacesTheScreen() throws Exception {
        Sensor light = light(true);
        grantStorage();
        LightSensorFragment screen = show(new LightSensorFragment());
        click(R.id.fab);
        send(light, 100);
        click(R.id.imageButton);
        // Pause shows the play image. Of the three readings, the middle one arrives while paused,
        // so the file holds the header plus two rows, three lines in all.
        assertEquals(R.drawable.play, shadowOf(((ImageButton) screen.getView().findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());
        send(light, 100);
        click(R.id.imageButton);
        send(light, 100);
        click(R.id.fab);
        name("paused");
        assertEquals(3, csv("paused").split("\n").length);
        click(R.id.restart_button);
        assertTrue(current() instanceof LightSensorFragment);
        assertNotSame(screen, current());
    }

    @Test
    public void recordingSurvivesAFileThatCannotBeOpenedOrRenamed() throws Exception {
        Sensor light = light(true);
        grantStorage();
        // A directory in place of the log file stops it from opening. The fab keeps its add image,
        // and stopping shows no name dialog.
        file("light_sensor_log.csv").mkdirs();
        LightSensorFragment screen = show(new LightSensorFragment());
        click(R.id.fab);
        ImageButton fab = screen.getView().findViewById(R.id.fab);
        assertEquals(R.drawable.ic_action_add, shadowOf(fab.getDrawable()).getCreatedFromResId());
        send(light, 100);
        click(R.id.fab);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        file("light_sensor_log.csv").delete();
        click(R.id.fab);
        send(light, 100);
        click(R.id.fab);
        // A name inside folders that do not exist cannot be used. The share therefore falls back
        // to light_sensor_log.csv as text/plain, and that file keeps its single row.
        name("no/such/folder/x");
        Intent share = shared();
        assertEquals("text/plain", share.getType());
        assertEquals("light_sensor_log.csv", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(csv("light_sensor_log").matches("time,I\n\\d+\\.\\d{3},100\\.00\n"));
    }

    @Test
    public void stoppingWhilePausedRestartsTheChart() throws Exception {
        Sensor light = light(true);
        grantStorage();
        LightSensorFragment screen = show(new LightSensorFragment());
        click(R.id.fab);
        click(R.id.imageButton);
        click(R.id.fab);
        name("p");
        // Stopping a recording while paused brings the pause image back.
        assertEquals(R.drawable.pause, shadowOf(((ImageButton) screen.getView().findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void leavingWhileRecordingWritesTheRowsAndReleasesTheSensor() throws Exception {
        Sensor light = light(true);
        grantStorage();
        LightSensorFragment screen = show(new LightSensorFragment());
        click(R.id.fab);
        for (int i = 0; i < 3; i++) send(light, 100);
        ((BottomNavigationView) screen.getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.digital);
        idle();
        assertTrue(csv("light_sensor_log").matches("time,I\n(\\d+\\.\\d{3},100\\.00\n){3}"));
        assertFalse(shadowOf((android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE)).hasListener(screen, light));
    }

    @Test
    public void digitalReadoutShowsTheSameUnitAndOffset() {
        Sensor light = light(true);
        show(new LightSensorFragment());
        ((BottomNavigationView) current().getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.digital);
        idle();
        // DigitalFragment keeps the same label, unit and offset: 100.00 lx, then 9.29 fc, then
        // 102.00 lx with offset 2.
        assertTrue(current() instanceof DigitalFragment);
        assertEquals(app.getString(R.string.luminosity_n), text(R.id.max_range_textView));
        send(light, 100);
        assertEquals("100.00 lx", text(R.id.x_values));
        prefsThenResume(true, 0);
        send(light, 100);
        assertEquals("9.29 fc", text(R.id.x_values));
        prefsThenResume(false, 2);
        send(light, 100);
        assertEquals("102.00 lx", text(R.id.x_values));
    }

    @Test
    public void calibrationStoresOffsetAndShowsIt() {
        Sensor light = light(true);
        CalibrateLightSensorActivity activity = Robolectric.setupActivity(CalibrateLightSensorActivity.class);
        TextView reading = activity.findViewById(R.id.textView19);
        // The reading shows the corrected value followed by the stored offset in brackets.
        send(light, 100);
        assertEquals("100.00 lx (0.00)", reading.getText().toString());
        // button5 raises the offset by 1.0, so 100 lx reads 101.00 lx (1.00); button4 then lowers
        // it by 0.1 to 0.9 while the activity stays open.
        activity.findViewById(R.id.button5).performClick();
        assertEquals(1.0f, prefs.getFloat("offsetlight", -9), 0);
        send(light, 100);
        assertEquals("101.00 lx (1.00)", reading.getText().toString());
        activity.findViewById(R.id.button4).performClick();
        assertEquals(0.9f, prefs.getFloat("offsetlight", -9), 1e-6);
        assertFalse(activity.isFinishing());
        // button3 followed by button6 brings the stored offset back to 0.
        activity.findViewById(R.id.button3).performClick();
        activity.findViewById(R.id.button6).performClick();
        assertEquals(0.0f, prefs.getFloat("offsetlight", -9), 1e-6);
        // After button5 and then button2, the offset is 0, the activity is finishing and a toast
        // reports the offset disabled.
        activity.findViewById(R.id.button5).performClick();
        activity.findViewById(R.id.button2).performClick();
        assertEquals(0.0f, prefs.getFloat("offsetlight", -9), 0);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.calibration_offset_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsPickUnitAndOpenCalibration() {
        PreferencesLight activity = Robolectric.setupActivity(PreferencesLight.class);
        // Choosing footcandle clears lux, and choosing local time clears checkboxPref0.
        // calibratelight opens CalibrateLightSensorActivity, and privacypolicy shows a dialog.
        click(activity, "footcandle");
        assertTrue(prefs.getBoolean("footcandle", false));
        assertFalse(prefs.getBoolean("lux", true));
        click(activity, "checkboxPrefLocal");
        assertFalse(prefs.getBoolean("checkboxPref0", true));
        click(activity, "calibratelight");
        assertEquals(CalibrateLightSensorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "privacypolicy");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
