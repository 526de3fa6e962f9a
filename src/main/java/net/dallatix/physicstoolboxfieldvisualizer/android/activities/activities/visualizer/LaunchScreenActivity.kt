/*
 * Shows a splash layout full screen, then after a fixed delay opens either the onboarding screen
 * or the main visualizer and closes itself. onCreate sets the content and the fullscreen flags,
 * then scheduleNavigation posts a delayed task. When that task runs, startNextActivity reads a
 * launch counter from the default shared preferences to choose the target.
 */
package net.dallatix.physicstoolboxfieldvisualizer.android.activities.activities.visualizer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import net.dallatix.physicstoolboxsuitepro.AR.R

/**
 * LaunchScreenActivity
 * Loads the app and shows the splash screen on start
 */
class LaunchScreenActivity : AppCompatActivity() {

    private var launchCount: Int = 0

    private fun getSplashDelay(): Long {
        // The delay is in milliseconds, so the splash stays for two seconds.
        return 2000
    }

    private fun enterFullscreen() {
        window.setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()
    }

    private fun startNextActivity() {
        // If the key is missing the counter reads 0, which selects onboarding.
        launchCount = PreferenceManager.getDefaultSharedPreferences(this@LaunchScreenActivity).getInt("launchCountAR", 0)
        startActivity(
                when(launchCount) {
                    0 -> Intent(this, OnBoardClass::class.java) // launch onboarding activity on first load
                    else -> Intent(this, VisualizerActivity::class.java) // else launch the main activity
                }
        )
    }

    private fun scheduleNavigation() {
        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // the runnable runs on the UI thread.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                startNextActivity()
                // Finishing here drops the splash from the back stack, so Back from the next
                // screen does not return to it.
                finish()
            }
        }, getSplashDelay())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)
        enterFullscreen()
        scheduleNavigation() // navigate to next activity
    }

}
