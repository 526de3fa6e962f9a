/*
 * Drives the Thermometer screen through the shared sensor-screen test base. Each test registers an
 * ambient temperature sensor before showing the screen, pushes readings and checks the readout
 * text, the recorded CSV, the graph/no-graph switch or the pause and restart buttons. After each
 * preference change the tests pause and resume the activity so the screen reads the new setting.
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

public class ThermometerTest extends SensorScreenTest {

    @Test
    public void showsTemperatureInTheChosenUnit() {
        Sensor thermometer = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        show(new Thermometer());
        // A raw reading of 20 with no unit preference set shows in Celsius with two decimals.
        send(thermometer, 20);
        assertEquals("20.00 °C", text(R.id.x_values));
        prefs.edit().putBoolean("kelvin", true).commit();
        controller.pause().resume();
        send(thermometer, 20);
        // 20 °C in kelvin is 20 + 273.15 = 293.15.
        assertEquals("293.15 K", text(R.id.x_values));
        // Kelvin is cleared in the same edit so that only the "farenheit" key is set; 20 × 9/5 +
        // 32 = 68.
        prefs.edit().putBoolean("kelvin", false).putBoolean("farenheit", true).commit();
        controller.pause().resume();
        send(thermometer, 20);
        assertEquals("68.00 °F", text(R.id.x_values));
    }

    @Test
    public void recordsNamesAndSharesTheCsv() throws Exception {
        Sensor thermometer = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        grantStorage();
        show(new Thermometer());
        // The first fab click starts recording and the second stops it, so only the two readings
        // between them become rows.
        click(R.id.fab);
        send(thermometer, 20);
        send(thermometer, 20);
        click(R.id.fab);
        assertEquals("", name("temp"));
        // Exactly two rows follow the header. The time column may hold digits, dots, minus signs
        // and an E exponent; the value column is 20.00.
        assertTrue(csv("temp").matches("time,Temperature\n([0-9.E-]+,20\\.00\n){2}"));
        assertEquals("temp.csv", shared().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void localTimeStampsTheRows() throws Exception {
        Sensor thermometer = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // With this preference the time column holds a local clock time,
        // hours:minutes:seconds:milliseconds.
        prefs.edit().putBoolean("checkboxPrefLocal", true).commit();
        grantStorage();
        show(new Thermometer());
        click(R.id.fab);
        send(thermometer, 20);
        click(R.id.fab);
        name("local");
        assertTrue(csv("local").matches("time,Temperature\n\\d{2}:\\d{2}:\\d{2}:\\d{3},20\\.00\n"));
    }

    @Test
    public void withoutGraphShowsTheReadoutAndBack() {
        Sensor thermometer = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        prefs.edit().putBoolean("grapht", false).putBoolean("kelvin", true).commit();
        show(new Thermometer());
        // With "grapht" off, the digital readout stands in for the graph before any reading
        // arrives.
        assertTrue(current() instanceof NoGraphFragment);
        send(thermometer, 20);
        assertEquals("293.15 K", text(R.id.x_values));
        assertEquals(app.getString(R.string.thermometer), text(R.id.max_range_textView));
        prefs.edit().putBoolean("grapht", true).commit();
        controller.pause().resume();
        // The switch back is checked only after idle() has run pending main-thread work.
        idle();
        assertTrue(current() instanceof Thermometer);
    }

    @Test
    public void pauseAndRestart() {
        addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Thermometer screen = show(new Thermometer());
        click(R.id.imageButton);
        // The pause button's icon is identified by the drawable resource it was created from;
        // after one click it is play.
        assertEquals(R.drawable.play, shadowOf(((ImageButton) screen.getView().findViewById(R.id.imageButton)).getDrawable()).getCreatedFromResId());
        click(R.id.restart_button);
        assertTrue(current() instanceof Thermometer);
        // Restart puts a new Thermometer instance in place of the old one.
        assertNotSame(screen, current());
    }
}
