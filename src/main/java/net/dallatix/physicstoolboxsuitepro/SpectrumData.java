package net.dallatix.physicstoolboxsuitepro;

/** One FFT frame for the Spectrum view: magnitudes per bin, the bin width in Hz and the frequency of the peak. */
public class SpectrumData {
    public double[] magnitudes;
    public double binWidth;
    public double peakFrequency;
}
