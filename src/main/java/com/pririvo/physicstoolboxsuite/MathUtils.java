package com.pririvo.physicstoolboxsuite;

/**
 * <p>Collection of utility methods for performing computations.</p>
 */
public abstract class MathUtils {

    /**
     * Checks if a value is non-negative.
     */
    static double checkNonNegative(String name, double val) {
        if (!(val >= 0)) { // check for NaN
            throw new IllegalArgumentException(name + " (" + val + ") must be >= 0");
        }
        return val;
    }

    /**
     * <p>Returns true if the arguments are equal to within {@code tolerance}.</p>
     *
     * <p>{@code NaN}s are considered equal, so if both arguments are {@code NaN} then the result is {@code true}.</p>
     *
     * @param tolerance the maximum distance for two values to be considered "equal".
     *                  Must be a non-negative value.
     * @return true if the arguments are equal to within {@code tolerance}.
     * @throws IllegalArgumentException if {@code tolerance} is not a non-negative value.
     */
    public static boolean nearlyEquals(double a, double b, double tolerance) {
        checkNonNegative("tolerance", tolerance);
        // With two infinities of the same sign, a - b is NaN, so they pass only through a == b.
        return Math.copySign(a - b, 1.0) <= tolerance
                || a == b
                || (Double.isNaN(a) && Double.isNaN(b));
    }

    public static float positiveModulo(float x, float m) {
        // Java's % keeps the sign of x. For x = -30 and m = 360, the steps give -30, then 330,
        // then 330. The result takes the sign of m, and m = 0 yields NaN.
        return (x % m + m) % m;
    }

    public static float microsToUnits(float micros) {
        // A float holds integers exactly only up to 16,777,216, so larger micros values lose
        // precision before the division.
        return micros / 1_000_000f;
    }
}
