package sensor.processing.filter.lowpass;

/**
 * Low-pass filter of sensor values. The screens call it under several names; the default methods
 * hand each name on to filter or setSmoothingFactor.
 */
public interface LowPassFilter {
    float[] filter(float[] in);

    void setSmoothingFactor(float alpha);

    default float[] apply(float[] in) {
        return filter(in);
    }

    default float[] b(float[] in) {
        return filter(in);
    }

    default void setAlpha(float alpha) {
        setSmoothingFactor(alpha);
    }

    default void setTimeConstant(float alpha) {
        setSmoothingFactor(alpha);
    }

    default void a(float alpha) {
        setSmoothingFactor(alpha);
    }
}
