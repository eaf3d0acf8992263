/*
 * Exercises GraphicalModel on per-read inputs: each locus is a boolean vector per sample plus two
 * float arrays of per-read probabilities, built by the static helpers. One test checks the alpha
 * fit with and without a BAF cut. Two use a model trained on four kinds of loci to check posterior
 * calls and saved parameters. The last checks that building the PG model through ModelFactory a
 * second time leaves no extra file descriptor open.
 */
package org.lantetix.ngs.cancer.algorithms.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lantetix.ngs.cancer.algorithms.paired.TumorNormalData;
import org.lantetix.ngs.cancer.algorithms.xtended.Params;

public class GraphicalModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Read vectors of a locus: the first alt reads non-reference, Q30 bases, MAPQ 60 */
	private static boolean[] bases(int alt, int depth) {
		boolean[] b = new boolean[depth];
		// Indices alt to depth - 1 are set true, leaving the first alt entries false.
		Arrays.fill(b, alt, depth, true);
		return b;
	}

	private static float[] fill(int depth, float v) {
		float[] f = new float[depth];
		Arrays.fill(f, v);
		return f;
	}

	private static float[][] predict(GraphicalModel m, int nAlt, int tAlt, int tDepth) {
		// Only the tumor depth varies; the normal sample always has 60 reads.
		return m.predictGenotype(bases(tAlt, tDepth), fill(tDepth, 1e-3f), fill(tDepth, 1e-6f), bases(nAlt, 60), fill(60, 1e-3f), fill(60, 1e-6f));
	}

	private static GraphicalModel trained() {
		GraphicalModel m = new GraphicalModel(1000, 0.6, 0.02f);
		m.setData(100, 4, 0.008f, 0.001f, 0.00001f);
		// Four kinds of loci: 200 with 2 tumor alt reads and a clean normal, and 20 with 30 alt
		// reads in both. Then 10 with 18 tumor alt reads only, and 5 with 30 normal and 48 tumor
		// alt reads.
		int[][] loci = { { 200, 0, 2 }, { 20, 30, 30 }, { 10, 0, 18 }, { 5, 30, 48 } }; // count, normal alt, tumor alt of 60
		for (int[] l : loci)
			for (int i = 0; i < l[0]; i++)
				m.presentSingle(bases(l[2], 60), fill(60, 1e-3f), fill(60, 1e-6f), bases(l[1], 60), fill(60, 1e-3f), fill(60, 1e-6f));
		m.estimate();
		return m;
	}

	@Test
	public void alphaFitCorrectsForTheBafCut() {
		// somatic heterozygous loci at alpha 0.3 (tumor fraction 0.15, depth 40), kept when at least 15% of reads are alt
		Random rnd = new Random(3);
		boolean[][] tB = new boolean[400][], nB = new boolean[400][];
		int n = 0;
		while (n < 400) {
			int alt = 0;
			for (int r = 0; r < 40; r++)
				alt += rnd.nextDouble() < 0.15 ? 1 : 0;
			// 6 of 40 reads is the 15% cut, so only loci that would pass it are kept, and their
			// alt fraction is skewed above 0.15.
			if (alt >= 6) {
				tB[n] = bases(alt, 40);
				nB[n++] = bases(0, 40);
			}
		}
		float[][] e = new float[400][], m = new float[400][];
		// Every locus shares one error array and one mapping array, each holding 40 equal values.
		Arrays.fill(e, fill(40, 1e-3f));
		Arrays.fill(m, fill(40, 1e-6f));
		double[] alpha = new double[2];
		for (int cut = 0; cut < 2; cut++) {
			// Model 0 is told about the 0.15 cut and model 1 gets 0, so the same kept loci give a
			// corrected and an uncorrected alpha.
			GraphicalModel model = new GraphicalModel(400, cut == 0 ? 0.15 : 0);
			model.setData(100, 4, 0, 0.001f, 0.00001f);
			model.present(tB, e, m, nB, e, m);
			model.estimate();
			alpha[cut] = model.getEstimatedAlpha();
		}
		// A tumor alt fraction of 0.15 matches alpha 0.3 for a heterozygous somatic locus, so the
		// corrected fit must land within 0.03 of it.
		assertEquals(0.3, alpha[0], 0.03);
		assertTrue("ignoring the cut biases alpha up: " + alpha[1], alpha[1] > 0.36);
	}

	@Test
	public void posteriorSeparatesNoiseSomaticGermlineAndLoh() {
		GraphicalModel m = trained();
		// The four calls follow the four trained kinds in order: noise at [0][0], somatic at
		// [0][1], germline at [1][1] and LOH at [1][2].
		assertTrue(predict(m, 0, 2, 60)[0][0] > 0.99);
		assertTrue(predict(m, 0, 17, 60)[0][1] > 0.99);
		assertTrue(predict(m, 29, 31, 60)[1][1] > 0.99);
		assertTrue(predict(m, 31, 47, 60)[1][2] > 0.99);
		float[][] g = m.getEstimatedTransitionMatrix();
		for (float[] row : g)
			assertEquals(1, row[0] + row[1] + row[2], 1e-5);
	}

	@Test
	public void savedParametersGiveTheSamePosterior() {
		GraphicalModel m = trained();
		GraphicalModel loaded = new GraphicalModel(1000, 0.1, 0.02f);
		loaded.setEstimationParameters(m.getEstimationResults());
		// The constructor's 0.1 must be replaced by the alpha in the copied results.
		assertEquals(0.6, loaded.getEstimatedAlpha(), 0);
		// The last locus, with 2 normal and 9 tumor alt reads, is not one of the trained kinds; a
		// delta of 0 demands identical posteriors.
		for (int[] l : new int[][] { { 0, 2 }, { 0, 17 }, { 29, 31 }, { 31, 47 }, { 2, 9 } })
			for (int g = 0; g < 3; g++)
				assertArrayEquals(predict(m, l[0], l[1], 60)[g], predict(loaded, l[0], l[1], 60)[g], 0);
	}

	@Test
	public void pgModelLeavesNoFileOpen() throws Exception {
		File fd = new File("/proc/self/fd");
		// The check counts the process's open descriptors in /proc/self/fd, so it is skipped where
		// that folder does not exist.
		Assume.assumeTrue(fd.isDirectory());
		TumorNormalData data = new TumorNormalData(tmp.getRoot());
		// a targeted run whose design has no interval on chr2
		File bed = tmp.newFile();
		Files.write(bed.toPath(), "h\nh\nchr1\t1000\t6000\n".getBytes());
		// copyOf pads or cuts the generated arguments to 13, and the last two slots take the BED
		// option and its path.
		String[] args = Arrays.copyOf(data.args(tmp.getRoot()), 13);
		args[11] = "-B";
		args[12] = bed.getPath();
		new Params(args);
		ModelFactory.getModel("PG"); // opens the jars it needs first
		System.gc(); // a reader left open is closed only when it is collected
		Thread.sleep(500);
		// The count is taken after the first call and a collection, so only descriptors left by
		// the second call can change it.
		int open = fd.list().length;
		ModelFactory.getModel("PG"); // trains again (-f)
		assertEquals(open, fd.list().length);
	}
}
