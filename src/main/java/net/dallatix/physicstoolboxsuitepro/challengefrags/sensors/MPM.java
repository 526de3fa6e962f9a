package net.dallatix.physicstoolboxsuitepro.challengefrags.sensors;

/**
 * McLeod pitch method: the pitch of one block of 16-bit samples from its normalised square difference function.
 */
public class MPM {
	/**
	 * Returns the pitch in Hz, or -1 when the block holds no key maximum (silence, noise).
	 */
	public static double mpm(int sampleRate, double cutoff, short[] samples) {
		int n = samples.length;
		int lags = n / 2;
		double[] nsdf = new double[lags];
		for (int tau = 0; tau < lags; tau++) {
			double r = 0, m = 0;
			for (int j = 0; j < n - tau; j++) {
				double a = samples[j], b = samples[j + tau];
				r += a * b;
				m += a * a + b * b;
			}
			nsdf[tau] = m > 0 ? 2 * r / m : 0;
		}
		int[] keys = new int[lags];
		int keyCount = 0;
		int tau = 0;
		// The first positive lobe (around lag 0) is skipped.
		while (tau < lags && nsdf[tau] > 0) tau++;
		while (tau < lags) {
			while (tau < lags && nsdf[tau] <= 0) tau++;
			if (tau >= lags) break;
			int best = tau;
			while (tau < lags && nsdf[tau] > 0) {
				if (nsdf[tau] > nsdf[best]) best = tau;
				tau++;
			}
			keys[keyCount++] = best;
		}
		double highest = 0;
		for (int i = 0; i < keyCount; i++) highest = Math.max(highest, nsdf[keys[i]]);
		if (keyCount == 0 || highest <= 0) return -1;
		for (int i = 0; i < keyCount; i++) {
			int k = keys[i];
			if (nsdf[k] >= cutoff * highest) {
				double delta = 0;
				if (k > 0 && k < lags - 1) {
					double a = nsdf[k - 1], b = nsdf[k], c = nsdf[k + 1];
					double denominator = a - 2 * b + c;
					if (denominator != 0) delta = (a - c) / (2 * denominator);
				}
				return sampleRate / (k + delta);
			}
		}
		return -1;
	}
}
