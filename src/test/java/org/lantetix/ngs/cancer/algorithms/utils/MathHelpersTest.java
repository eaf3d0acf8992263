/*
 * Checks numeric helpers against known values: the error function, the standard normal CDF and the
 * inverse error function at tabulated points, Percentile interpolation, the median and mean
 * reducers in Functions, Poisson draws, log-sum-exp when every probability is zero, and the order
 * StreamMerger produces.
 */
package org.lantetix.ngs.cancer.algorithms.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.junit.Test;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;

public class MathHelpersTest {
	@Test
	public void errorFunctionNormalAndInverseAgreeWithTables() {
		assertEquals(0.8427007929, ErrorFunction.errorFunction(1), 1e-7);
		assertEquals(-0.8427007929, ErrorFunction.errorFunction(-1), 1e-7);
		// 1.959964 is the 97.5% quantile of the standard normal, and the next line checks the
		// mirrored 2.5% tail.
		assertEquals(0.975, ErrorFunction.normal(1.959964), 1e-6);
		assertEquals(0.025, ErrorFunction.normal(-1.959964), 1e-6);
		assertEquals(1.1630871537, ErrorFunction.errorFunctionInverse(0.9), 1e-6);
	}

	@Test
	public void percentileInterpolatesAndLeavesItsInputAlone() {
		float[] values = { 4, 1, 3, 2 };
		Percentile perc = new Percentile();
		// With four values, the 50th percentile falls between 2 and 3 and interpolates to 2.5. The
		// next assert requires the unsorted input to be left as it was.
		assertEquals(2.5f, perc.calculatePercentile(values, 50), 1e-6);
		assertArrayEquals(new float[] { 4, 1, 3, 2 }, values, 0);
		assertEquals(2.5f, perc.calculatePercentileSorted(new float[] { 1, 2, 3, 4 }, 50), 1e-6);
		assertEquals(4f, perc.calculatePercentile(values, 100), 1e-6);
	}

	@Test
	public void mediansAndMean() {
		assertEquals(2.5, Functions.Median.applyAsDouble(DoubleStream.of(4, 1, 3, 2)), 0);
		assertEquals(3, Functions.Median.applyAsDouble(DoubleStream.of(5, 1, 3)), 0);
		// The median is taken over absolute values 4, 1, 3, 2, giving 2.5.
		assertEquals(2.5, Functions.AbsoluteMedian.applyAsDouble(DoubleStream.of(-4, 1, -3, 2)), 0);
		assertEquals(2.5, Functions.Mean.applyAsDouble(DoubleStream.of(4, 1, 3, 2)), 1e-12);
	}

	@Test
	public void poissonDrawsAndLogSumExpOfZeroProbabilities() {
		int zeros = 0, n = 20000;
		double sum = 0;
		for (int i = 0; i < n; i++) {
			// Poisson with mean 5: the sample mean over 20000 draws must lie within 0.1 of 5.
			double v = Utils.generatePoissonRandom(5, 1000);
			sum += v;
			if (v == 0) zeros++;
		}
		assertTrue(zeros > 0); // P(0) = exp(-5), about 135 of 20000
		assertEquals(5, sum / n, 0.1);
		// Row 0 holds log(0) twice and must give negative infinity rather than NaN. Row 1 gives
		// ln(e^0 + e^0) = ln 2.
		DoubleMatrix1D lse = PMTKutils.logsumexp(new DenseDoubleMatrix2D(new double[][] {
				{ Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY }, { 0, 0 } }), 2, 2);
		assertEquals(Double.NEGATIVE_INFINITY, lse.get(0), 0);
		assertEquals(Math.log(2), lse.get(1), 1e-12);
	}

	@Test
	public void streamMergerInterleavesThenAppendsTheLongerStream() {
		List<?> merged = ((Stream<?>) new StreamMerger<Integer>().merge(Stream.of(1, 3, 5, 7), Stream.of(2, 4)))
				.collect(Collectors.toList());
		// The first four outputs alternate between the streams (1, 2, 3, 4), and the rest of the
		// longer stream (5, 7) follows.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 7), merged);
	}
}
