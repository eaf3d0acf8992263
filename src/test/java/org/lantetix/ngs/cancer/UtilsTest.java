package org.lantetix.ngs.cancer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Random;

import org.junit.Test;

/** J15 (log-ratio density) and J20 (lagged differences). */
public class UtilsTest {

	@Test
	public void logRatioDensityIntegratesToOneCentredAndOffCentre() {
		for (double centre : new double[] { 0, 3 }) {
			Random r = new Random(5);
			float[] x = new float[1000];
			for (int i = 0; i < x.length; i++) x[i] = (float) (centre + 0.2 * r.nextGaussian());
			float[][] pdf = Utils.getLogRatioDist(x).get(0);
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
	public void diffGivesEachLaggedDifference() {
		assertArrayEquals(new float[] { 1, 2, 3, 4 }, Utils.diff(new float[] { 1, 2, 4, 7, 11 }, 1), 0);
		assertArrayEquals(new double[] { 3, 5, 7 }, Utils.diff(new double[] { 1, 2, 4, 7, 11 }, 2), 0);
		assertArrayEquals(new Float[] { 1f, 2f, 3f, 4f }, Utils.diff(new Float[] { 1f, 2f, 4f, 7f, 11f }, 1));
	}
}
