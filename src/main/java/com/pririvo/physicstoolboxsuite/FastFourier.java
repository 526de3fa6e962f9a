/*
 * A Cooley–Tukey FFT that splits the input into even- and odd-indexed halves, transforms each half
 * recursively and joins them with twiddle factors. ifft reuses fft by conjugating before and
 * after.
 */
package com.pririvo.physicstoolboxsuite;

/**
 * Recursive radix-2 FFT ("FFT introcs"). The length must be a power of two; the input is not
 * modified.
 */
public class FastFourier {

    public static Complex[] fft(Complex[] x) {
        int n = x.length;
        if (n == 1) {
            return new Complex[]{x[0]};
        }
        // A length whose halving reaches an odd number above one fails here; for example, 6 halves
        // to 3, which throws.
        if (n % 2 != 0) {
            throw new IllegalArgumentException("n is not a power of 2");
        }

        Complex[] half = new Complex[n / 2];
        for (int k = 0; k < n / 2; k++) {
            half[k] = x[2 * k];
        }
        Complex[] even = fft(half);
        // The half array can be refilled with the odd samples because fft(half) returned new
        // arrays and kept no reference to it.
        for (int k = 0; k < n / 2; k++) {
            half[k] = x[2 * k + 1];
        }
        Complex[] odd = fft(half);

        Complex[] y = new Complex[n];
        for (int k = 0; k < n / 2; k++) {
            // For example, with n = 4 and k = 1 the angle is −π/2 and the twiddle is 0 − i. y[k]
            // and y[k + n/2] share it with opposite signs.
            double angle = -2 * k * Math.PI / n;
            Complex wk = new Complex(Math.cos(angle), Math.sin(angle)).times(odd[k]);
            y[k] = even[k].plus(wk);
            y[k + n / 2] = even[k].minus(wk);
        }
        return y;
    }

    public static Complex[] ifft(Complex[] x) {
        int n = x.length;
        Complex[] y = new Complex[n];
        for (int i = 0; i < n; i++) {
            y[i] = x[i].conjugate();
        }
        y = fft(y);
        for (int i = 0; i < n; i++) {
            y[i] = y[i].conjugate().scale(1.0 / n);
        }
        return y;
    }
}
