/*
 * Runs a four-slide intro with a colored bar and separator and fade transitions. On skip, done or
 * the get-started button it opens VisualizerActivity and finishes itself, so the intro does not
 * stay on the back stack.
 */
package net.dallatix.physicstoolboxfieldvisualizer.android.activities.activities.visualizer

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.github.paolorotolo.appintro.AppIntro

class OnBoardClass : AppIntro() {

    private fun finishOnboarding() {
        startActivity(Intent(this, VisualizerActivity::class.java))
        finish()
    }

    // skipping and finishing onboarding
    override fun onSkipPressed() { finishOnboarding() }
    override fun onDonePressed() { finishOnboarding() }
    /**
     * It is public and takes a View, which is the signature a layout onClick attribute needs.
     */
    fun getStarted(v: View) { finishOnboarding() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addSlide(FirstSlideFragment())
        addSlide(SecondSlideFragment())
        addSlide(ThirdSlideFragment())
        addSlide(FourthSlideFragment())
        setBarColor(Color.parseColor("#d32f2f"))
        setSeparatorColor(Color.parseColor("#2196F3"))
        setFadeAnimation()
    }
}
