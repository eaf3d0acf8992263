package org.lantetix.ngs.cancer.algorithms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.apache.commons.math3.stat.StatUtils;
import org.junit.Test;

/** The lambda SICcriterion reports is the scanned lambda at which the SIC turned. */
public class DenoiseSmoothingTest {

	/** SIC of the signal denoised with lambda: intervals * ln n + RSS of interval means / residual variance. */
	static double sic(DenoiseSmoothing ds, double[] x, double lambda) {
		// Neighbouring denoised values closer than 0.0005 belong to one interval. Each interval is
		// fitted with the mean of the raw x over it.
		double[] y = ds.generateDenoised(lambda), xhat = new double[x.length], res = new double[x.length];
		int from = 0, intervals = 0;
		// Letting j reach x.length closes the last interval, which never ends at a jump.
		for (int j = 1; j <= x.length; j++) {
			if (j < x.length && Math.abs(y[j] - y[j - 1]) < 0.0005f) continue;
			double mean = StatUtils.mean(x, from, j - from);
			for (int i = from; i < j; i++) xhat[i] = mean;
			from = j;
			intervals++;
		}
		double rss = 0;
		for (int i = 0; i < x.length; i++) {
			rss += (x[i] - xhat[i]) * (x[i] - xhat[i]);
			res[i] = x[i] - y[i];
		}
		// With 40 points, each interval costs ln 40, about 3.69.
		return intervals * Math.log(x.length) + rss / StatUtils.variance(res);
	}

	@Test
	public void reportsTheLambdaWhereSicFirstTurns() {
		Random r = new Random(3);
		double[] x = new double[40];
		// The signal steps from 0 to 1 at index 20, with noise of standard deviation 0.1.
		for (int i = 0; i < x.length; i++) x[i] = (i < 20 ? 0 : 1) + 0.1 * r.nextGaussian();
		double step = 2.0 / 100;
		DenoiseSmoothing ds = new DenoiseSmoothing(x, 2, 300);
		ds.PreProcess();
		double best = ds.SICcriterion();

		// scan lambda = step, 2 step, ... until the SIC differences first change sign
		double[] lambdas = new double[100], sics = new double[100];
		double lambda = step, expected = 0;
		// The loop ends at the first turn, once expected is no longer 0. The scan covers 0.02 up
		// to at most 2.0.
		for (int i = 0; i < 100 && expected == 0; i++, lambda += step) {
			lambdas[i] = lambda;
			sics[i] = sic(ds, x, lambda);
			if (i > 1) {
				double d = sics[i] - sics[i - 1], prev = sics[i - 1] - sics[i - 2];
				// The lambda just before the sign change is the extreme. A flat difference (d ==
				// 0) counts as a rise.
				if ((d < 0 && prev > 0) || (d >= 0 && prev < 0)) expected = lambdas[i - 1];
			}
		}
		assertTrue(expected > 0);
		// With delta 0, the result must equal the scanned lambda exactly. Here lambda is built by
		// repeatedly adding step, not by multiplying.
		assertEquals(expected, best, 0);
	}
}
