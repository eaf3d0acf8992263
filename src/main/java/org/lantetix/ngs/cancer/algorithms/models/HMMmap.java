/*
 * Finds the most likely state sequence for a fitted HMM with Gaussian emissions. softEvidence
 * builds an N by K matrix of log emission densities and picks the scalar or multivariate form by
 * the runtime type of data. The caller exponentiates that matrix and passes it to viteri_path,
 * which returns one state index per point. printDataState writes each point next to its state.
 */
package org.lantetix.ngs.cancer.algorithms.models;

import cern.colt.matrix.AbstractMatrix;
import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.DoubleMatrix3D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;
import cern.jet.math.tdouble.DoubleFunctions;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.lantetix.ngs.cancer.algorithms.utils.GaussLnFunction;

/**
 * Viterbi and softevidence for predicting hmm with mixture of gaussian EM files
 * 
 */
public class HMMmap implements Model {

	private String Name = "EMMap";
	private DoubleMatrix2D A;
	private DoubleMatrix1D pi;
	private AbstractMatrix data;
	private AbstractMatrix mu;
	private DoubleMatrix3D sigma;
	private int K; // number of states
	private int N; // number of data points

	private HMMfitEM.ModelParams model = null;

	@Override
	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	/**
	 * For scalar data: mu holds one mean per state and sigma(k,0,0) holds a variance; K is the
	 * length of pi.
	 */
	public HMMmap(DoubleMatrix2D A, DoubleMatrix1D pi, DoubleMatrix1D mu, DoubleMatrix3D sigma, AbstractMatrix data) {
		this.A = A;
		this.pi = pi;
		this.data = data;
		this.mu = mu;
		this.sigma = sigma;
		N = (int) this.data.size();
		K = (int) this.pi.size();
	}

	/**
	 * For data with one row per point: mu has one row of means per state, and each slice of sigma
	 * is that state's covariance matrix.
	 */
	public HMMmap(DoubleMatrix2D A, DoubleMatrix1D pi, DoubleMatrix2D mu, DoubleMatrix3D sigma,
			DenseDoubleMatrix2D data) {
		this.A = A;
		this.pi = pi;
		this.data = data;
		this.mu = mu;
		this.sigma = sigma;
		N = data.rows();
		K = (int) pi.size();
	}

	public HMMmap() {

	}

	/**
	 * Returns null when data is neither dense type, including when the no-argument constructor
	 * left it unset.
	 */
	public DoubleMatrix2D softEvidence() {
		if (this.data instanceof DenseDoubleMatrix1D) {
			return this.softEvidence1D();
		} else if (this.data instanceof DenseDoubleMatrix2D) {
			return this.softEvidenceMultiD();
		} else
			return null;
	}

	private DoubleMatrix2D softEvidenceMultiD() {
		DoubleMatrix2D ev = new DenseDoubleMatrix2D(N,K);

		for (int i = 0; i < K; i++) {
			double[] mn = ((DoubleMatrix2D) mu).viewRow(i).toArray();
			double[][] vr = sigma.viewSlice(i).toArray();
			MultivariateNormalDistribution mnd = new MultivariateNormalDistribution(mn,vr); 								
			 for (int ii = 0; ii < N; ii++)
				 ev.set(ii, i,Math.log(mnd.density(((DoubleMatrix2D)data).viewRow(ii).toArray())));
		}

		return ev;
	}

	private DoubleMatrix2D softEvidence1D() {
		DoubleMatrix2D ev = new DenseDoubleMatrix2D(N, K);

		for (int i = 0; i < K; i++) {
			double mn = ((DoubleMatrix1D) mu).get(i);
			GaussLnFunction fn = new GaussLnFunction(mn, Math.sqrt(sigma.get(i, 0, 0)));
			for (int j = 0; j < N; j++)
				ev.set(j, i, fn.apply(((DoubleMatrix1D) data).get(j)));
		}
		return ev;
	}

	/**
	 * Scaled Viterbi; ev must hold probabilities, not logs, because it is multiplied. Normalizing
	 * each column of delta keeps values in range without changing which state is largest.
	 * delta_psi records, for state j at time t, the previous state that maximizes
	 * delta(i,t-1)·A(i,j), and backtracking follows these links from the best final state.
	 */
	public DoubleMatrix1D viteri_path(DoubleMatrix2D ev) {
		DoubleMatrix2D delta = new DenseDoubleMatrix2D(K, N);
		DoubleMatrix1D path = new DenseDoubleMatrix1D(N);

		DoubleMatrix2D delta_psi = new DenseDoubleMatrix2D(K, N); // aka bptr
		DoubleMatrix1D scale = new DenseDoubleMatrix1D(N);
		int t = 0;

		// initialization step
		delta.viewColumn(t).assign(ev.viewRow(t).copy().assign(pi, DoubleFunctions.mult)); // viterbi
																							// joint
																							// state
																							// prob
		scale.set(t, 1 / delta.viewColumn(t).zSum());
		delta.viewColumn(t).normalize(); // normalized viterbi joint state prob

		// recursion step
		for (t = 1; t < N; t++) {
			for (int j = 0; j < K; j++) {
				double[] arrMax = (delta.viewColumn(t - 1).copy().assign(A.viewColumn(j), DoubleFunctions.mult)).getMaxLocation();
				delta.set(j, t, arrMax[0]);
				delta_psi.set(j, t, arrMax[1]);
				delta.set(j, t, delta.get(j, t) * ev.get(t, j));
			}
			scale.set(t, (1 / delta.viewColumn(t).zSum()));
			delta.viewColumn(t).normalize();
		}
		// backtrack step
		double[] arrMax = delta.viewColumn(N - 1).getMaxLocation();
		path.set(N-1, arrMax[1]);

		for (t = N - 2; t > -1; t--)
			path.set(t, delta_psi.get((int) path.get(t + 1), t + 1));

		return path;
	}

	public void printDataState(DoubleMatrix1D data_1d, DoubleMatrix1D states) {
		// Mismatched lengths print nothing.
		if (data_1d.size() != states.size())
			return;
		for (int i = 0; i < data_1d.size(); i++)
			System.out.println(data_1d.get(i) + "\t" + states.get(i));
	}

	public void printDataState(DoubleMatrix2D data_2d, DoubleMatrix1D states) {
		if (data_2d.rows() != states.size())
			return;
		for (int i = 0; i < data_2d.rows(); i++)
			System.out.println(data_2d.viewRow(i).toArray()[0]+","+data_2d.viewRow(i).toArray()[1] + "\t" + states.get(i));
	}
	
	
	public static void main(String[] args) {
	}

}
