/*
 * Checks the relative-humidity screen using helpers inherited from SensorScreenTest. It covers the
 * readout and label, a named and shared CSV recording, local-time rows, the graph-hidden variant
 * and the pause and restart buttons.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HygrometerFragmentTest extends SensorScreenTest {

    @Test
    public void showsRelativeHumidity() {
        Sensor humidity = addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        show(new HygrometerFragment());
        send(humidity, 45.5f);
        assertEquals("45.50 %", text(R.id.x_values));
        assertEquals(app.getString(R.string.relative_humidity), text(R.id.max_range_textView));
    }

    @Test
    public void recordsNamesAndSharesTheCsv() throws Exception {
        Sensor humidity = addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        grantStorage();
        show(new HygrometerFragment());
        click(R.id.fab);
        send(humidity, 45.5f);
        send(humidity, 45.5f);
        click(R.id.fab);
        assertEquals("File Name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", name("hum"));
        // Two readings give the header and exactly two rows, each a seconds-with-milliseconds time
        // and 45.50; the name helper returns an empty string for this screen.
        assertTrue(csv("hum").matches("time,Relative Humidity\n(\\d+\\.\\d{3},45\\.50\n){2}"));
        assertEquals("hum.csv", shared().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void localTimeStampsTheRows() throws Exception {
        Sensor humidity = addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        // checkboxPrefLocal switches row times to hours:minutes:seconds:milliseconds.
        prefs.edit().putBoolean("checkboxPrefLocal", true).commit();
        grantStorage();
        show(new HygrometerFragment());
        click(R.id.fab);
        send(humidity, 45.5f);
        click(R.id.fab);
        name("local");
        assertTrue(csv("local").matches("time,Relative Humidity\n\\d{2}:\\d{2}:\\d{2}:\\d{3},45\\.50\n"));
    }

    @Test
    public void withoutGraphShowsTheReadoutAndBack() {
        Sensor humidity = addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        // With graphh off, the screen gives way to GraphHiddenFragment. Turning graphh back on and
        // resuming returns to HygrometerFragment once the looper has run.
        prefs.edit().putBoolean("graphh", false).commit();
        show(new HygrometerFragment());
        assertTrue(current() instanceof GraphHiddenFragment);
        send(humidity, 45.5f);
        assertEquals("45.50 %", text(R.id.x_values));
        assertEquals(app.getString(R.string.relative_humidity), text(R.id.max_range_textView));
        prefs.edit().putBoolean("graphh", true).commit();
        controller.pause().resume();
        idle();
        assertTrue(current() instanceof HygrometerFragment);
    }

    @Test
    public void pauseAndRestart() {
        addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        HygrometerFragment screen = show(new HygrometerFragment());
        click(R.id.imageButton);
        // Pausing swaps the button image to the play drawable; restart then shows a new
        // HygrometerFragment instance.
        assertEquals(R.drawable.play, shadowOf(((ImageButton) screen.getView().findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());
        click(R.id.restart_button);
        assertTrue(current() instanceof HygrometerFragment);
        assertNotSame(screen, current());
    }
}
