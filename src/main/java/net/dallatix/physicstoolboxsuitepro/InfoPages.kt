/*
 * Shows the info text for one screen: an abstract fragment inflates a shared layout and fills its
 * one text view from a string resource. Each subclass fixes which string by passing its id to the
 * base constructor. Nothing else is read or stored.
 */
package net.dallatix.physicstoolboxsuitepro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * The info page that MainActivity's info menu item shows for a screen: one text, no settings.
 */
abstract class InfoPageFragment(private val textId: Int) : Fragment() {

    /**
     * Inflated without attaching, since the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_info, container, false)
        // The Int overload of setText looks up a string resource, so textId must be a string id,
        // not text.
        root.findViewById<TextView>(R.id.info_text).setText(textId)
        return root
    }
}

/**
 * Each subclass has only a no-argument constructor, which the system needs to re-create a fragment
 * after a restore, so the base class's argument is fixed here instead.
 */
class AccelerometerPrefFragment : InfoPageFragment(R.string.info_accelerometer)
class LinearPrefFragment : InfoPageFragment(R.string.info_linear)
class GyroPrefFragment : InfoPageFragment(R.string.info_gyroscope)
class BarometerPrefFragment : InfoPageFragment(R.string.info_barometer)
class RollerPrefFragment : InfoPageFragment(R.string.info_roller)
class ProximeterPrefFragment : InfoPageFragment(R.string.info_proximeter)
class RulerPrefFragment : InfoPageFragment(R.string.info_ruler)
class MagnetometerPrefFragment : InfoPageFragment(R.string.info_magnetometer)
class CompassPrefFragment : InfoPageFragment(R.string.info_compass)
class GpsPrefFragment : InfoPageFragment(R.string.info_gps)
class OrientationPrefFragment : InfoPageFragment(R.string.info_orientation)
class LightPrefFragment : InfoPageFragment(R.string.info_light)
class ColorDetectorPrefFragment : InfoPageFragment(R.string.info_color_detector)
class SoundPrefFragment : InfoPageFragment(R.string.info_sound)
class TonePrefFragment : InfoPageFragment(R.string.info_tone)
class OscilloscopePrefFragment : InfoPageFragment(R.string.info_oscilloscope)
class SpectrumPrefFragment : InfoPageFragment(R.string.info_spectrum)
class MultiPrefFragment : InfoPageFragment(R.string.info_multi)
class ToneGenPrefFragment : InfoPageFragment(R.string.info_tone_generator)
class ColorPrefFragment : InfoPageFragment(R.string.info_color)
class StrobePrefFragment : InfoPageFragment(R.string.info_strobe)
class WiFiPrefFragment : InfoPageFragment(R.string.info_wifi)
class HygrometerPrefFragment : InfoPageFragment(R.string.info_hygrometer)
class ThermometerPrefFragment : InfoPageFragment(R.string.info_thermometer)
