/*
 * Registers for the default magnetometer while resumed and, on each event, rewrites four text
 * views with the field's x, y, z and magnitude. Each onCreate also adds one to the launchCountAR
 * preference.
 */
package net.dallatix.physicstoolboxfieldvisualizer.android.activities.activities.visualizer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import net.dallatix.physicstoolboxsuitepro.AR.R
import kotlin.math.sqrt

/**
 * VisualizerActivity
 * Stand-in for the AR field renderer, which is not rebuilt: shows the live magnetic field as numbers (x, y, z and the
 * magnitude in µT). Counts its visits in "launchCountAR", which LaunchScreenActivity reads to show the onboarding only
 * once.
 */
class VisualizerActivity : AppCompatActivity(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var magnetometer: Sensor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visualizer)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // onCreate runs again when the activity is recreated, for example after rotation, so that
        // counts as another visit. apply() writes asynchronously.
        prefs.edit().putInt("launchCountAR", prefs.getInt("launchCountAR", 0) + 1).apply()
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // With no magnetometer this message stays, since onResume registers nothing.
        if (magnetometer == null) findViewById<TextView>(R.id.field_magnitude).setText(R.string.no_magnetometer)
    }

    override fun onResume() {
        super.onResume()
        magnetometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onPause() {
        super.onPause()
        // This runs even without a magnetometer; unregisterListener then has nothing to remove.
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Destructuring takes the first three values, the field along each device axis in µT.
        val (x, y, z) = event.values
        findViewById<TextView>(R.id.field_x).text = getString(R.string.field_x, x)
        findViewById<TextView>(R.id.field_y).text = getString(R.string.field_y, y)
        findViewById<TextView>(R.id.field_z).text = getString(R.string.field_z, z)
        // The magnitude is √(x²+y²+z²); for example, (30, 40, 0) gives 50.
        findViewById<TextView>(R.id.field_magnitude).text = getString(R.string.field_magnitude, sqrt(x * x + y * y + z * z))
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
