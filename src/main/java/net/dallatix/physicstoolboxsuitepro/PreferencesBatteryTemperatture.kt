/*
 * Builds a settings screen from an XML preference resource and wires each preference, looked up by
 * key, to an action: opening a store listing, an email chooser, web pages, in-app dialogs or
 * another activity. Every click listener returns true to mark the click as handled. The kmh and
 * mph checkboxes are kept in properties that other code can read but not set, and their change
 * listeners set the two boxes opposite to each other. All wiring happens once in onCreate, after
 * the resource is inflated, because findPreference finds nothing before that.
 */
package net.dallatix.physicstoolboxsuitepro

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.view.Window
import androidx.appcompat.app.AlertDialog

class PreferencesBatteryTemperatture : PreferenceActivity() {

    /**
     * Filled in onCreate and null before it; the setter is private, so only this activity can
     * replace the reference.
     */
    var kmhPreference: CheckBoxPreference? = null
        private set
    var mphPreference: CheckBoxPreference? = null
        private set
    /**
     * Looked up with a safe call below, so a resource without a "changelog" key leaves this null
     * and skips its listener.
     */
    private var changelogPreference: Preference? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and the resource inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        @Suppress("DEPRECATION")
        addPreferencesFromResource(R.xml.preferencesbatterytemp)

        // The !! makes onCreate throw if the resource has no preference with this key; each lookup
        // below that uses !! has the same rule.
        var pref = findPreference("rate_app")!!
        pref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {

                val packagename = "com.examplelabs.physicstoolboxsuite"
                // The market scheme is resolved only by an installed store app, which is why this
                // launch, unlike the others, is guarded.
                val appStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packagename"))
                try {
                    startActivity(appStoreIntent)
                } catch (e: ActivityNotFoundException) {
                    // No app on this device can open the store link.
                }

                return true
            }
        }

        pref = findPreference("email_developer")!!

        pref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // ACTION_SEND with a text/plain type and a recipient array lets any mail or
                // sharing app fill in the address and subject; the user then picks one app from
                // the chooser.
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "text/plain"
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@examplelabs.example"))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Physics Toolbox Suite")
                startActivity(
                    Intent.createChooser(
                        emailIntent,
                        "Share via"
                    )
                )

                return true
            }
        }

        pref = findPreference("website")!!
        pref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse("http://www.examplelabs.example")
                startActivity(browserIntent)

                return true
            }
        }

        pref = findPreference("community")!!
        pref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse("https://www.facebook.com/ExampleLabsPage/")
                startActivity(browserIntent)

                return true
            }
        }

        pref = findPreference("twitt")!!
        pref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse("https://twitter.com/examplelabs")
                startActivity(browserIntent)

                return true
            }
        }

        // The casts throw if either key is missing or is not a checkbox, so the !! uses in the
        // listeners below cannot meet null.
        kmhPreference = findPreference("kmh") as CheckBoxPreference
        mphPreference = findPreference("mph") as CheckBoxPreference

        // The listener ignores newValue: any change to this box sets kmh checked and mph
        // unchecked, and returning true accepts the change.
        kmhPreference!!.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                kmhPreference!!.isChecked = true
                mphPreference!!.isChecked = false

                return true
            }
        }

        // Mirror of the kmh listener: any change here sets mph checked and kmh unchecked.
        mphPreference!!.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                kmhPreference!!.isChecked = false
                mphPreference!!.isChecked = true
                return true
            }
        }

        pref = findPreference("privacypolicy")!!
        pref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {

                // The dialog uses the activity as its context with the app's dialog style; the OK
                // button has no listener, so pressing it only dismisses the dialog.
                val builder = AlertDialog.Builder(this@PreferencesBatteryTemperatture, R.style.AppCompatAlertDialogStyle)
                builder.setTitle("Privacy Policy")
                builder.setMessage("Downloading our apps does not require any registration of personal information with Example Labs. Example Labs does not collect any data on you or your use of any of our applications after it is installed onto your mobile device. After installation, any physical data measurements recorded using the mobile device's sensors is stored in the internal memory of the mobile device, unless otherwise transmitted voluntarily by the user to a third party through the data export feature. Example Labs apps do not require Internet permissions.\n \nApp Permissions Explained\n \nEach Example Labs app requires different levels of permissions depending upon the sensors capabilities of each app. At most, the following permissions are required for the following purposes:\n•\tLocation: to determine precise location via the GPS (for the GPS mode)\n \n•\tPhotos/Media/Files: to save and/or read recorded sensor data\n \n•\tStorage: to save and/or read recorded sensor data\n \n•\tCamera: to control the camera flash (for the Stroboscope mode)\n \n•\tMicrophone: to collect audio information (for the Sound Meter, Tone Detector, Oscilloscope, and Spectrum Analyzer modes)\n \n•\tOther: to control the camera flash and to prevent the mobile device from entering sleep mode while collecting data\n \n")
                builder.setPositiveButton("OK", null)
                builder.show()

                return true
            }
        }


        pref = findPreference("aboutus")!!
        pref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // Opens a screen inside the app, using an explicit intent built from the
                // application context.
                startActivity(Intent(applicationContext, AboutUsActivity::class.java))
                return true
            }
        }

        changelogPreference = findPreference("changelog")

        changelogPreference?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {

                // The title and body come from string resources, so the notes change without code
                // edits.
                val builder = AlertDialog.Builder(this@PreferencesBatteryTemperatture, R.style.AppCompatAlertDialogStyle)
                builder.setTitle(getString(R.string.changelog))
                builder.setMessage(R.string.changelog_notes)
                builder.setPositiveButton("OK", null)
                builder.show()

                return true
            }
        }
    }
}
