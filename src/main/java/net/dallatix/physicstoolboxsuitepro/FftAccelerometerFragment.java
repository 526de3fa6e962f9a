package net.dallatix.physicstoolboxsuitepro;

/**
 * The spectrum screen of the g-force meter, reached when "fftgforce" is on.
 */
public class FftAccelerometerFragment extends com.pririvo.physicstoolboxsuite.AccelFftFragment {
}
