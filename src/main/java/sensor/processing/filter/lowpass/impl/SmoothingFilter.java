package sensor.processing.filter.lowpass.impl;

import sensor.processing.filter.lowpass.LowPassFilter;

/**
 * Exponential smoothing: the first call passes the values through, each later one moves the output
 * by alpha of the way towards the input.
 */
public class SmoothingFilter implements LowPassFilter {
    private float alpha = 0.18f;
    private float[] output;

    @Override
    public float[] filter(float[] in) {
        if (output == null) {
            output = in.clone();
            return output;
        }
        for (int i = 0; i < in.length; i++) {
            output[i] += alpha * (in[i] - output[i]);
        }
        return output;
    }

    @Override
    public void setSmoothingFactor(float alpha) {
        this.alpha = alpha;
    }

    public void setCoefficient(float alpha) {
        setSmoothingFactor(alpha);
    }
}
