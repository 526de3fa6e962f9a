/*
 * Checks that the battery temperature screen reads the sticky ACTION_BATTERY_CHANGED broadcast and
 * honours the Fahrenheit preference. setUp routes the RxJava io and RxAndroid main-thread
 * schedulers to trampoline, so the fragment's work runs synchronously on the test thread. It also
 * posts a sticky broadcast with EXTRA_TEMPERATURE 305, and tearDown resets both plugin hooks so
 * later tests get the real schedulers.
 */
package net.dallatix.physicstoolboxsuitepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BatteryTemperatureFragmentTest extends SensorScreenTest {

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 305));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @Test
    public void showsTheTemperatureWhileResumed() {
        show(new BatteryTemperatureFragment());
        // The extra is in tenths of a degree, so 305 gives 30.5 °C. After pause, no receiver for
        // the battery intent may remain registered.
        assertEquals("30.5 °C", text(R.id.textView7));
        controller.pause();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void settingsSwitchToFahrenheit() {
        PreferencesBatteryTemperatture activity = Robolectric.setupActivity(PreferencesBatteryTemperatture.class);
        // Clicking the "mph" preference sets it and clears "kmh". The screen then shows 30.5 × 9/5
        // + 32 = 86.9 °F.
        LightMeterTest.click(activity, "mph");
        assertTrue(prefs.getBoolean("mph", false));
        assertFalse(prefs.getBoolean("kmh", true));
        LightMeterTest.click(activity, "changelog");
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        show(new BatteryTemperatureFragment());
        assertEquals("86.9 °F", text(R.id.textView7));
    }
}
