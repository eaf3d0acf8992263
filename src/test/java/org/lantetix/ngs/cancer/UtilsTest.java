/*
 * Checks the numeric helpers of Utils against values worked out by hand or drawn from seeded
 * random generators, so every run sees the same data. The density tests integrate the returned
 * rows of bin start and density to one. The rest compare against fixed expected outputs, including
 * ints read from a stream that yields one byte per call.
 */
package org.lantetix.ngs.cancer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import htsjdk.samtools.TextCigarCodec;

/** Log-ratio density (also of discrete data), lagged differences and known values of the helpers. */
public class UtilsTest {

	@Test
	public void logRatioDensityIntegratesToOneCentredAndOffCentre() {
		for (double centre : new double[] { 0, 3 }) {
			Random r = new Random(5);
			float[] x = new float[1000];
			for (int i = 0; i < x.length; i++) x[i] = (float) (centre + 0.2 * r.nextGaussian());
			float[][] pdf = Utils.getLogRatioDist(x).get(0);
			// The bin width is taken from the spacing of the first two rows' starts; the area sums
			// density times width over all rows.
			double bin = pdf[1][0] - pdf[0][0], area = 0;
			for (float[] row : pdf) {
				assertNotNull(row);
				area += row[1] * bin;
			}
			assertEquals(1, area, 0.02);
			assertEquals(centre, pdf[0][0] + bin * pdf.length / 2, 0.2); // the range straddles the centre
		}
	}

	@Test
	public void discreteDataIsBinnedOnItsValueSteps() throws Exception {
		Random r = new Random(1);
		float[] x = new float[1000];
		// Rounding 2·N(0,1) gives whole numbers only, so the bins are expected to start on
		// integers with a width of exactly 1.
		for (int i = 0; i < x.length; i++) x[i] = Math.round(2 * r.nextGaussian());
		float[][] pdf = Utils.getDistribution(x, 8);
		double area = 0;
		for (float[] row : pdf) {
			assertEquals(Math.rint(row[0]), row[0], 1e-4); // each bin starts on a value
			area += row[1] * (pdf[1][0] - pdf[0][0]);
		}
		assertEquals(1, pdf[1][0] - pdf[0][0], 1e-6);
		assertEquals(1, area, 1e-4);
	}

	@Test
	public void medianWithNothingAboveMinvalAndIntFromOneByteReads() throws Exception {
		// None of 1, 2, 3 exceeds 5, so the expected median is 0.
		assertEquals(0, Utils.calcMedianfloatArray(new float[] { 1, 2, 3 }, 5), 0);
		// At most one byte comes back per read call, so readInt has to keep reading until it has
		// four bytes. Bytes 1,2,0,0 read little-endian give 1 + 2·256 = 513, and the next four
		// give 7.
		InputStream oneByteAtATime = new FilterInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 0, 0, 7, 0, 0, 0 })) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(1, len));
			}
		};
		assertEquals(513, Utils.readInt(oneByteAtATime));
		assertEquals(7, Utils.readInt(oneByteAtATime));
	}

	@Test
	public void diffGivesEachLaggedDifference() {
		// Lag k gives x[i+k] − x[i], one element fewer per lag step. For example, 1,2,4,7,11 at
		// lag 2 gives 4−1, 7−2, 11−4 = 3, 5, 7.
		assertArrayEquals(new float[] { 1, 2, 3, 4 }, Utils.diff(new float[] { 1, 2, 4, 7, 11 }, 1), 0);
		assertArrayEquals(new double[] { 3, 5, 7 }, Utils.diff(new double[] { 1, 2, 4, 7, 11 }, 2), 0);
		assertArrayEquals(new Float[] { 1f, 2f, 3f, 4f }, Utils.diff(new Float[] { 1f, 2f, 4f, 7f, 11f }, 1));
	}

	@Test
	public void helpersGiveKnownValues() {
		Random r = new Random(3);
		// 20000 seeded normal draws keep the sample estimates within 0.03 of 1.
		double[] x = new double[20000];
		float[] xf = new float[x.length];
		for (int i = 0; i < x.length; i++) xf[i] = (float) (x[i] = r.nextGaussian());
		assertEquals(1, Utils.noise(x), 0.03); // white noise of sigma 1
		assertEquals(1, Utils.noise(xf), 0.03);
		assertEquals(1, Utils.dlrs(x), 0.03);
		// erfc(1) ≈ 0.1573, and erfc(−1) = 2 − erfc(1) ≈ 1.8427.
		assertEquals(0.1573, Utils.erfcc(1), 1e-4);
		assertEquals(1.8427, Utils.erfcc(-1), 1e-4);
		assertEquals(Arrays.asList(3, 5, 7), Utils.diff(Arrays.asList(1, 2, 4, 7, 11), 2));
		assertEquals(0.1, Utils.truncate(0.149, 1), 0);
		assertEquals(1.234, Utils.truncate(1.23449, 3), 0);
		// The expected values are a three-point mean with both ends kept: (0+3+0)/3 = 1 and
		// (3+0+3)/3 = 2.
		assertArrayEquals(new float[] { 0, 1, 2, 1, 2, 3 }, Utils.SmoothData(new float[] { 0, 3, 0, 3, 0, 3 }), 1e-6f);
		// A result of −400 shows that the range 1 to 2 takes only the second element. 10^−400
		// underflows a double to zero, so the sum must stay in log space.
		assertEquals(-400, Utils.log10sumLog10(new double[] { 0, -400 }, 1, 2), 1e-9);
		// Plain concatenation would give 5M2I3M; the expected 5M1I3M keeps a single insertion.
		assertEquals("5M1I3M", Utils.mergeCigar(TextCigarCodec.decode("5M1I"), TextCigarCodec.decode("1I3M")).toString());
		// The large offset tests precision. Squared deviations 1+0+1 divided by n−1 = 2 give a
		// variance of 1.
		assertEquals(1, Utils.calcVar(new double[] { 10001, 10002, 10003 }), 1e-9);
	}
}
