/*
 * An immutable value type for the FFT: each operation builds a new Complex, so arrays of them can
 * be shared between calls without copying.
 */
package com.pririvo.physicstoolboxsuite;

/**
 * An immutable complex number, re + i·im, as the FFT works on it.
 */
public class Complex {
    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }

    public Complex plus(Complex b) {
        return new Complex(re + b.re, im + b.im);
    }

    public Complex minus(Complex b) {
        return new Complex(re - b.re, im - b.im);
    }

    /**
     * The product follows (a+bi)(c+di) = (ac−bd) + (ad+bc)i; for example, (1+2i)(3+4i) gives
     * −5+10i.
     */
    public Complex times(Complex b) {
        return new Complex(re * b.re - im * b.im, re * b.im + im * b.re);
    }

    public Complex conjugate() {
        return new Complex(re, -im);
    }

    public Complex scale(double alpha) {
        return new Complex(alpha * re, alpha * im);
    }
}
