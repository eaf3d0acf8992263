/*
 * Clusters the rows of a two-column matrix with k-means, then describes each cluster as a Gaussian
 * mixture component. init seeds each centre at a randomly chosen data row plus small normal
 * jitter, and it must run before kmeansIteration, which reads muCluster. kmeansIteration
 * alternates nearest-centre assignment with mean updates until the mean objective moves by no more
 * than thresh or maxIter passes have run. It then fills sigma with per-cluster covariances and
 * mixWeights with cluster sizes scaled to sum to one. The static covariance helper supplies the
 * population covariance that scales the starting jitter.
 */
package org.lantetix.ngs.cancer.algorithms.models;

import cern.colt.list.tdouble.DoubleArrayList;
import cern.colt.list.tint.IntArrayList;
import cern.colt.matrix.AbstractMatrix;
import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.algo.DoubleStatistic;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix3D;
import cern.jet.math.tdouble.DoubleFunctions;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.lantetix.ngs.cancer.algorithms.utils.DataFileReader;

public class KMeansFit implements Model {

	private String Name = "KMFit";

	private int maxIter = 100;
	private double thresh = 0.001;


	@Override
	public String getName() {
		return Name;
	}


	public void setName(String name) {
		Name = name;
	}

	/**
	 * Cluster centres, one row per cluster and two columns; set by init or setMuCluster and
	 * overwritten with the updated means on every pass of kmeansIteration.
	 */
	private AbstractMatrix muCluster;

	private int numClusters = 2;

	private AbstractMatrix data;

	private DenseDoubleMatrix3D sigma;
	private DenseDoubleMatrix1D mixWeights;
	/**
	 * Point counts per cluster from the latest assignment pass; they also serve as the raw mixture
	 * weights before normalising.
	 */
	private double[] numXc;


	public KMeansFit(DoubleMatrix2D data, int numClusters) {
		this.data = data;
		this.numClusters = numClusters;
	}

	public KMeansFit(DoubleMatrix1D data, int numClusters) {
		this.data = data;
		this.numClusters = numClusters;
	}

	public KMeansFit() {
	}

	/*
	 * want Data, initial guess for cluster allocations
	 */
	public void init() {

		if (data instanceof DenseDoubleMatrix2D) {
			// Only the diagonal variances of the first two columns are kept, and they are scaled
			// by 0.01 below, so each centre's jitter has a standard deviation of one tenth of that
			// column's spread.
			DoubleMatrix2D co = covariance((DenseDoubleMatrix2D) data);
			DenseDoubleMatrix2D sig = new DenseDoubleMatrix2D(2, 2);
			sig.setQuick(0, 0, co.get(0, 0));
			sig.setQuick(1, 1, co.get(1, 1));

			sig.assign(DoubleFunctions.mult(0.01));
			double[] means = new double[2];
			MultivariateNormalDistribution mvn = new MultivariateNormalDistribution(
					means, sig.toArray());

			double[][] munew = new double[numClusters][2];

			int n = ((DenseDoubleMatrix2D) data).rows();
			for (int ii = 0; ii < numClusters; ii++) {
				double[] err = mvn.sample();
				// Rounding (n - 1) * random gives an index in 0..n-1, with the two end indices
				// half as likely as the others; for n = 5, index 0 comes up only when random is
				// below 0.125.
				int jj = (int) Math.round((n - 1) * Math.random());
				munew[ii][0] = ((DenseDoubleMatrix2D) data).get(jj, 0) + err[0];
				munew[ii][1] = ((DenseDoubleMatrix2D) data).get(jj, 1) + err[1];
			}

			this.muCluster = new DenseDoubleMatrix2D(munew);
		}
		if (data instanceof DenseDoubleMatrix1D) {

		}

	}

	public void kmeansIteration() {

		int iter = 0;

		DenseDoubleAlgebra alg = new DenseDoubleAlgebra();

		double obj, objp = Double.POSITIVE_INFINITY;

		// data is cast to a dense 2D matrix, so this method needs the 2D constructor; the product
		// with t(mu) below also needs data to have as many columns as muCluster, which init makes
		// two.
		int n = ((DenseDoubleMatrix2D) data).rows();
		int kd = ((DenseDoubleMatrix2D) data).columns();
		double[][] munew = ((DenseDoubleMatrix2D) muCluster).toArray();

		DoubleMatrix2D dotProd;
		double[][] clusterMatrix = new double[n][numClusters];

		obj = 0;

		// objp starts at infinity, so the first pass always runs; after that the loop stops once
		// the mean objective changes by no more than thresh in absolute terms, or after maxIter
		// passes.
		while (Math.abs(obj - objp) > thresh && iter < maxIter) {
			objp = obj;
			obj = 0;

			/*
			 * distance to the mu's
			 */
			double[] muSq = new double[numClusters];// mu squared
			for (int ii = 0; ii < numClusters; ii++) {
				muSq[ii] = ((DenseDoubleMatrix2D) muCluster).viewRow(ii)
						.aggregate(DoubleFunctions.plus, DoubleFunctions.square);
			}
			double[] xSq = new double[n];// x squared

			// Each cell starts as |x|^2 + |mu|^2; adding -2 x·mu below gives the squared Euclidean
			// distance, e.g. x = (1, 2), mu = (3, 0): 5 + 9 - 6 = 8 = 2^2 + 2^2.
			DenseDoubleMatrix2D sqGrid = new DenseDoubleMatrix2D(n, numClusters);

			for (int ii = 0; ii < n; ii++) {
				xSq[ii] = ((DenseDoubleMatrix2D) data).viewRow(ii).aggregate(
						DoubleFunctions.plus, DoubleFunctions.square);
				for (int jj = 0; jj < numClusters; jj++) {
					sqGrid.setQuick(ii, jj, xSq[ii] + muSq[jj]);
				}
			}

			/*
			 * dotProd = sqGrid - 2 * data * t(mu); sqGrid is modified in place.
			 */
			dotProd = sqGrid.assign(alg.mult((DenseDoubleMatrix2D) data,
					alg.transpose((DenseDoubleMatrix2D) this.muCluster)).assign(
					DoubleFunctions.mult(-2)), DoubleFunctions.plus);

			double[][] muXc = new double[numClusters][2];
			this.numXc = new double[numClusters];
			clusterMatrix = new double[n][numClusters];

			for (int ii = 0; ii < n; ++ii) {
				// Each point goes to its nearest centre; clusterMatrix is a 0/1 indicator with one
				// 1 per row, while muXc and numXc collect the per-cluster sums and counts for the
				// mean update.
				int xcIndex = (int) dotProd.viewRow(ii).getMinLocation()[1]; // index of minimum value in row
				double[] smallk = ((DenseDoubleMatrix2D) data).viewRow(ii)
						.toArray();
				muXc[xcIndex][0] += smallk[0];
				muXc[xcIndex][1] += smallk[1];
				numXc[xcIndex] += 1;
				clusterMatrix[ii][xcIndex] = 1;
			}

			/*
			 * update the cluster means
			 */
			for (int ii = 0; ii < numClusters; ++ii) {
				// A cluster with no points keeps its centre.
				if (numXc[ii] == 0)
					continue;
				// The new centre is the mean of its points, e.g. members (1, 1) and (3, 5) give
				// (2, 3).
				munew[ii][0] = muXc[ii][0] * 1D / numXc[ii];
				munew[ii][1] = muXc[ii][1] * 1D / numXc[ii];
			}

			((DenseDoubleMatrix2D) muCluster).assign(munew);

			// clusterMatrix transposed times dotProd is k by k: row ii, column jj holds the summed
			// squared distances from cluster ii's points to centre jj, measured against the
			// centres before this pass's update; each row's minimum is added and the total divided
			// by n.
			DoubleMatrix2D objMat = alg.mult(
					alg.transpose(new DenseDoubleMatrix2D(clusterMatrix)),
					dotProd);

			for (int ii = 0; ii < numClusters; ii++) {
				obj += objMat.viewRow(ii).getMinLocation()[0];
			}
			obj /= n;
			iter++;
		}

		DenseDoubleMatrix2D clusterMat = new DenseDoubleMatrix2D(clusterMatrix);
		this.sigma = new DenseDoubleMatrix3D(numClusters, kd, kd);
		this.mixWeights = new DenseDoubleMatrix1D(numClusters);

		for (int ii = 0; ii < numClusters; ii++) {
			DoubleMatrix1D ci = clusterMat.viewColumn(ii);
			IntArrayList nonZeroIndexClust = new IntArrayList();
			ci.getNonZeros(nonZeroIndexClust, new DoubleArrayList());
			// Covariance uses only columns 0 and 1 of the points in cluster ii, but sigma is sized
			// kd x kd. A cluster with no points keeps a zero covariance, as one with a single point.
			if (nonZeroIndexClust.isEmpty())
				continue;
			// Colt's subMatrix takes inclusive column bounds, so 0, 1 selects the first two
			// columns of the rows belonging to cluster ii.
			DoubleMatrix2D subm = alg.subMatrix((DenseDoubleMatrix2D) data,
					nonZeroIndexClust.partFromTo(0, nonZeroIndexClust.size() - 1)
							.elements(), 0, 1);
			DoubleMatrix2D sigmacl = DoubleStatistic.covariance(subm);

			for (int jj = 0; jj < sigmacl.rows(); jj++) {
				for (int kk = 0; kk < sigmacl.columns(); kk++) {
					this.sigma.setQuick(ii, jj, kk, sigmacl.getQuick(jj, kk));
				}
			}

			// Cluster sizes become the weights; normalize below scales them to sum to one, so
			// counts 30 and 70 give 0.3 and 0.7.
			this.mixWeights.set(ii, numXc[ii]);
		}

		mixWeights.normalize();
	}

	public AbstractMatrix getMuCluster() {
		return muCluster;
	}

	public void setMuCluster(AbstractMatrix muCluster) {
		this.muCluster = muCluster;
	}

	public int getNumClusters() {
		return numClusters;
	}

	public void setNumClusters(int numClusters) {
		this.numClusters = numClusters;
	}

	public DenseDoubleMatrix3D getSigma() {
		return sigma;
	}

	public void setSigma(DenseDoubleMatrix3D sigma) {
		this.sigma = sigma;
	}

	public DoubleMatrix1D getNumXc() {
		return new DenseDoubleMatrix1D(numXc);
	}

	public void setNumXc(double[] numXc) {
		this.numXc = numXc;
	}

	/**
	 * Reads the first two columns of the file named by args[0], fits six clusters and prints the
	 * centres; init has to come before kmeansIteration.
	 */
	public static void main(String[] args) {

		DataFileReader dfr = new DataFileReader(args[0]);
		double[][] data = dfr.read2ColData(0, 1);
		DenseDoubleMatrix2D d = new DenseDoubleMatrix2D(data.length,
				data[0].length);
		d.assign(data);
		KMeansFit ckm = new KMeansFit(d, 6);
		ckm.init();
		ckm.kmeansIteration();
		System.out.println(ckm.getMuCluster());
	}

	/**
	 * Population covariance of the columns, dividing by rows rather than rows - 1, computed as
	 * (sum(xy) - sum(x)sum(y)/n)/n; each pair is computed once for j <= i and mirrored. For
	 * columns (1, 3) and (2, 6): (20 - 4*8/2)/2 = 2.
	 */
	public static DoubleMatrix2D covariance(DoubleMatrix2D data) {
		int rows = data.rows();
		int columns = data.columns();

		DoubleMatrix2D cov = new DenseDoubleMatrix2D(columns, columns);

		double[] sums = new double[columns];
		DoubleMatrix1D[] cols = new DoubleMatrix1D[columns];
		for (int i = columns; --i >= 0;) {
			cols[i] = data.viewColumn(i);
			sums[i] = cols[i].zSum();
		}

		for (int i = columns; --i >= 0;) {
			for (int j = i + 1; --j >= 0;) {
				double c = (cols[i].zDotProduct(cols[j]) - sums[i] * sums[j]
						/ rows)
						/ rows;
				cov.setQuick(i, j, c);
				cov.setQuick(j, i, c);
			}
		}

		return cov;

	}

}
