package org.lantetix.ngs.cancer.algorithms.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lantetix.ngs.cancer.algorithms.utils.DataFileReader;

import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;

/** K-means on one and two columns finds the centres of three well separated groups. */
public class KMeansFitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void oneColumnCentresEveryRun() throws Exception {
		// This is the same seeded data as in HMMfitEMTest.
		double[] data = new DataFileReader(HMMfitEMTest.groups(tmp, new double[][] { { 0 }, { 5 }, { 10 } }).getPath()).read1ColData(0);
		// The starting rows are fixed, only the jitter is random: every run must find the centres
		// (with a jitter of the whole data's spread, runs ended with an empty cluster).
		for (int run = 0; run < 20; run++) {
			KMeansFit1D km = new KMeansFit1D(new DenseDoubleMatrix1D(data), 3);
			km.init();
			km.kmeansIteration();
			double[] mu = ((DenseDoubleMatrix1D) km.getMuCluster()).toArray();
			// Sorting removes the cluster order, which is not asserted.
			Arrays.sort(mu);
			assertArrayEquals(new double[] { 0, 5, 10 }, mu, 0.2);
		}
	}

	@Test
	public void twoColumnCentres() throws Exception {
		double[][] data = new DataFileReader(HMMfitEMTest.groups(tmp, new double[][] { { 0, 0 }, { 10, 0 }, { 0, 10 } }).getPath()).read2ColData(0, 1);
		// Starting rows come from Math.random; a start with two centres in one group can stay
		// there, so up to 12 starts are tried.
		boolean found = false;
		for (int run = 0; run < 12 && !found; run++) {
			KMeansFit km = new KMeansFit(new DenseDoubleMatrix2D(data), 3);
			km.init();
			km.kmeansIteration();
			DoubleMatrix2D mu = (DoubleMatrix2D) km.getMuCluster();
			double[] key = new double[3];
			// The key is x + 100 * y, so the centres (0,0), (10,0) and (0,10) give 0, 10 and 1000.
			for (int k = 0; k < 3; k++) key[k] = Math.round(mu.get(k, 0)) + 100 * Math.round(mu.get(k, 1));
			Arrays.sort(key);
			found = Arrays.equals(new double[] { 0, 10, 1000 }, key);
		}
		assertTrue(found);
	}

	@Test
	public void emptyClusterKeepsFiniteCentreAndCovariance() {
		// Two distinct values and three clusters: every start leaves a cluster with no points.
		KMeansFit km = new KMeansFit(new DenseDoubleMatrix2D(new double[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 10, 10 }, { 10, 10 }, { 10, 10 } }), 3);
		km.init();
		km.kmeansIteration();
		KMeansFit1D km1 = new KMeansFit1D(new DenseDoubleMatrix1D(new double[] { 0, 0, 0, 10, 10, 10 }), 3);
		km1.init();
		km1.kmeansIteration();
		// Only finiteness is checked; no centre value is asserted.
		for (double m : ((DoubleMatrix2D) km.getMuCluster()).vectorize().toArray()) assertTrue(Double.isFinite(m));
		for (double s : km.getSigma().vectorize().toArray()) assertTrue(Double.isFinite(s));
		for (double m : ((DenseDoubleMatrix1D) km1.getMuCluster()).toArray()) assertTrue(Double.isFinite(m));
	}
}
