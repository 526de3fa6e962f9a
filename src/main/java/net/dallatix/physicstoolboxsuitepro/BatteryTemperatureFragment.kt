/*
 * Shows the battery temperature in a text view while the fragment is resumed. onCreateView keeps a
 * reference to the label. onResume reads the unit preference and subscribes to RxBattery updates
 * delivered on the main thread, converting each reading and writing it to the label. onPause
 * disposes the subscription, which cancels it and unregisters the battery receiver.
 */
package net.dallatix.physicstoolboxsuitepro

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.pwittchen.rxbattery.library.RxBattery
import com.github.pwittchen.rxbattery.library.BatteryStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class BatteryTemperatureFragment : Fragment() {

    lateinit var currentBattery: TextView
    private var disposable: Disposable? = null
    /**
     * This is read from the "mph" preference on each resume, and true switches the display to
     * Fahrenheit.
     */
    var fahrenheit: Boolean = false
        private set
    var temperature: Double = 0.toDouble()

    // the unit is not stored
    fun setUnit(param: String) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_battery_temp, container, false)
        currentBattery = root.findViewById(R.id.textView7)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        if(disposable!= null) if (!disposable!!.isDisposed) if (disposable!=null) disposable!!.dispose()
    }

    override fun onResume() {
        super.onResume()
        val c = activity
        val prefs = PreferenceManager.getDefaultSharedPreferences(c?.applicationContext)
        val keepAwake = prefs.getBoolean("screen_on", false)
        val ms = prefs.getBoolean("ms", true)
        fahrenheit = prefs.getBoolean("mph", false)
        // If the fragment is not attached, activity is null, so no subscription is made and
        // disposable stays null.
        disposable = getActivity()?.let {
            RxBattery.observe(it)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<BatteryStatus> {
                    @Throws(Exception::class)
                    override fun accept(batteryStatus: BatteryStatus) {
                        temperature = batteryStatus.temperature.toDouble()
                        // The raw battery value is in tenths of a degree Celsius, so 312 becomes
                        // 31.2.
                        temperature /= 10
                        if (fahrenheit) {
                            setUnit("°F")
                            // Continuing the example, 31.2 * 1.8 + 32 gives about 88.16 °F.
                            temperature = temperature*1.8+32
                            currentBattery.text = temperature.toString() + " °F"
                        } else {
                            currentBattery.text = temperature.toString() + " °C"
                        }

                    }
                })
        }
    }
}
