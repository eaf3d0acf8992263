package org.lantetix.ngs.cancer.algorithms.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Variational Bayes finds the group means and writes <name>_cluster.txt beside an input it leaves alone. */
public class MixGaussVarBayes1DTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsMeansAndKeepsInputNotNamedTxt() throws Exception {
		File in = new File(tmp.getRoot(), "values.dat");
		// The input is renamed so its name does not end in .txt; the output appends _cluster.txt
		// to the full name.
		HMMfitEMTest.groups(tmp, new double[][] { { 0 }, { 5 }, { 10 } }).renameTo(in);
		byte[] before = Files.readAllBytes(in.toPath());

		MixGaussVarBayes1D vb = new MixGaussVarBayes1D(in.getPath(), 3);
		vb.init();
		vb.runVarBayesIteration();

		double[] means = vb.getClusterMeans();
		Arrays.sort(means);
		// the prior (mean 0, beta 1) pulls each mean by 1/(n_k + 1): 10 becomes about 9.76
		assertArrayEquals(new double[] { 0, 5, 10 }, means, 0.3);
		// The input file must be byte for byte unchanged.
		assertArrayEquals(before, Files.readAllBytes(in.toPath()));
		List<String> out = Files.readAllLines(new File(tmp.getRoot(), "values.dat_cluster.txt").toPath());
		// One output line per input row: 6 * 20 = 120.
		assertEquals(120, out.size());
	}
}
