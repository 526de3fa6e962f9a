package net.dallatix.physicstoolboxfieldvisualizer.android.activities.activities.visualizer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import net.dallatix.physicstoolboxsuitepro.AR.R

/**
 * The four onboarding slides of OnBoardClass. The fourth holds the button whose android:onClick="getStarted"
 * resolves on the activity.
 */
open class SlideFragment(private val layoutId: Int) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(layoutId, container, false)
}

class FirstSlideFragment : SlideFragment(R.layout.ar_slide_1)
class SecondSlideFragment : SlideFragment(R.layout.ar_slide_2)
class ThirdSlideFragment : SlideFragment(R.layout.ar_slide_3)
class FourthSlideFragment : SlideFragment(R.layout.ar_slide_4)
