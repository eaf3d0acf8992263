package org.lantetix.ngs.cancer.algorithms.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix3D;

/** The HMM programs fit three well separated groups and give each group its own Viterbi state. */
public class HMMfitEMTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Six runs of 20 rows. KMeansFit1D starts from rows at fixed fractions of the data (seeded
	// DoubleUniform): rows 66, 39, 98 of 120, which lie in runs of groups 0, 1 and 1 here.
	static final int[] RUNS = { 0, 1, 2, 0, 1, 2 };
	/**
	 * Six runs of 20 give 120 rows.
	 */
	static final int RUN = 20;

	static File groups(TemporaryFolder tmp, double[][] centres) throws Exception {
		// The fixed seed makes every call write the same values. Noise of sd 0.3 is small beside
		// centres 5 apart.
		Random r = new Random(7);
		StringBuilder sb = new StringBuilder();
		for (int g : RUNS)
			for (int i = 0; i < RUN; i++) {
				for (double c : centres[g]) sb.append(c + 0.3 * r.nextGaussian()).append(' ');
				sb.append('\n');
			}
		File f = tmp.newFile();
		Files.write(f.toPath(), sb.toString().getBytes());
		return f;
	}

	/** Runs main and returns the state column of its "value<TAB>state" lines. */
	static List<String> states(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is captured and restored in finally, even when main throws.
		System.setOut(new PrintStream(buf));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		List<String> states = new ArrayList<>();
		for (String line : buf.toString().split("\n")) {
			String[] f = line.split("\t");
			// Lines that are not exactly two tab-separated fields are ignored.
			if (f.length == 2) states.add(f[1].trim());
		}
		return states;
	}

	static boolean recovered(List<String> states) {
		// Every row must get a state.
		if (states.size() != RUNS.length * RUN) return false;
		Map<Integer, String> stateOf = new HashMap<>();
		for (int i = 0; i < states.size(); i++) {
			String s = states.get(i);
			// Row i belongs to group RUNS[i / RUN]. The first state seen fixes that group's state,
			// and both runs of the group must agree with it.
			if (!stateOf.computeIfAbsent(RUNS[i / RUN], g -> s).equals(s)) return false;
		}
		// Three distinct states mean no two groups were merged.
		return new HashSet<>(stateOf.values()).size() == 3;
	}

	@Test
	public void oneColumnFileGivesEachGroupItsState() throws Exception {
		String f = groups(tmp, new double[][] { { 0 }, { 5 }, { 10 } }).getPath();
		// The starts are fixed, so all 8 runs must succeed.
		for (int run = 0; run < 8; run++)
			assertTrue(recovered(states(() -> HMMfitEM1D.main(new String[] { f }))));
	}

	@Test
	public void twoColumnFileGivesEachGroupItsState() throws Exception {
		String f = groups(tmp, new double[][] { { 0, 0 }, { 5, 5 }, { 10, 0 } }).getPath();
		// KMeansFit starts from rows drawn with Math.random; about a third of the starts put two
		// centres in one group and stay there, so the fit is tried up to 12 times.
		boolean ok = false;
		for (int run = 0; run < 12 && !ok; run++) {
			try {
				ok = recovered(states(() -> HMMfitEM.main(new String[] { f })));
			} catch (RuntimeException e) { // a start with a one-row cluster has a singular covariance
			}
		}
		assertTrue(ok);
	}

	@Test
	public void threeColumnsFitWithTheirOwnPrior() {
		// two groups of 30 rows around (0,0,0) and (5,5,5); the fit starts from set centres
		Random r = new Random(5);
		double[][] d = new double[60][3];
		for (int n = 0; n < 60; n++)
			for (int j = 0; j < 3; j++) d[n][j] = (n < 30 ? 0 : 5) + 0.3 * r.nextGaussian();
		HMMfitEM em = new HMMfitEM(d, 2);
		// The start means lie near the true centres, so state 0 should end at 0 and state 1 at 5.
		em.getModel().setMu(new DenseDoubleMatrix2D(new double[][] { { 1, 1, 1 }, { 4, 4, 4 } }));
		DenseDoubleMatrix3D sigma = new DenseDoubleMatrix3D(2, 3, 3);
		for (int k = 0; k < 2; k++)
			for (int j = 0; j < 3; j++) sigma.set(k, j, j, 1);
		em.getModel().setSigma(sigma);
		em.mixGaussFit();
		em.emAlgo();
		DoubleMatrix2D mu = em.getModel().getMu();
		for (int j = 0; j < 3; j++) {
			assertEquals(0, mu.get(0, j), 0.3);
			assertEquals(5, mu.get(1, j), 0.3);
		}
	}
}
