/*
 * Fits a hidden Markov model with one-dimensional Gaussian emissions to one column of numbers read
 * from a file. main runs the steps in this order: init, kmeansInit, mixGaussFit, then emAlgo.
 * k-means seeds the means, variances and mixing weights, and a MAP Gaussian-mixture EM refines
 * them. Hard mixture labels then seed the transition matrix and start distribution, and Baum-Welch
 * EM refines all of these. Every step reads and writes the shared ModelParams, and the field LL
 * carries per-point log evidence from mixGaussInferLatent to mixGaussFitEstep.
 */
package org.lantetix.ngs.cancer.algorithms.models;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.DoubleMatrix3D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix3D;
import cern.jet.math.tdouble.DoubleFunctions;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.Frequency;
import org.lantetix.ngs.cancer.algorithms.utils.DataFileReader;
import org.lantetix.ngs.cancer.algorithms.utils.GaussLnFunction;
import org.lantetix.ngs.cancer.algorithms.utils.PMTKutils;

public class HMMfitEM1D {

	private int numClusters;

	private DenseDoubleMatrix1D data;
	private ModelParams model = null;
	private DenseDoubleAlgebra algD = new DenseDoubleAlgebra();

	private int maxIter = 100;
	/**
	 * Per-point log normalizer, the log of the summed weighted densities, written by
	 * mixGaussInferLatent and summed in mixGaussFitEstep.
	 */
	private DoubleMatrix1D LL;
	/**
	 * Relative change in log-likelihood below which both EM loops stop.
	 */
	private double thresh = 1e-4;

	public HMMfitEM1D() {
		model = new ModelParams();
	}

	/**
	 * Leaves model null, so init must run before any fitting method; only column 0 of the file is
	 * read.
	 */
	public HMMfitEM1D(String inputFileName, int numClusters) {
		super();
		this.numClusters = numClusters;
		DataFileReader dr = new DataFileReader(inputFileName);
		
		
		double[] values = dr.read1ColData(0);
		data = new DenseDoubleMatrix1D(values);
	}

	/**
	 * Sizes every model array by the data length, so data must be set first; any earlier model is
	 * replaced.
	 */
	public void init() {
		model = new ModelParams();
		model.init((int) data.size(), 1, numClusters);
		model.setMixPrior();
		LL = new DenseDoubleMatrix1D((int) data.size());
	}

	/**
	 * Needs init first, since it writes into model; mixWeight is normalized to sum to 1 after
	 * being taken from k-means.
	 */
	public void kmeansInit() {
		KMeansFit1D km = new KMeansFit1D(data, numClusters);
		km.init();
		km.kmeansIteration();
		model.mu = (DoubleMatrix1D) km.getMuCluster();
		model.Sigma = km.getSigma3D();
		model.mixWeight = km.getNumXc();
		model.mixWeight.normalize();

	}

	/**
	 * MAP EM for a Gaussian mixture, followed by turning its hard labels into HMM start and
	 * transition estimates. Each pass does the E step, then gaussFitEss updates means and
	 * variances, then mixing weights become wsum + mixPrior - 1, normalized; with mixPrior all 2,
	 * this adds one to each component's weight sum.
	 */
	public void mixGaussFit() {
		int t = 0;
		double oldLL = Double.NEGATIVE_INFINITY;
		boolean converged = false;

		while (!(t >= maxIter || converged)) {
			double LL = mixGaussFitEstep();
			gaussFitEss();
			model.mixWeight = model.wsum.copy().assign(model.mixPrior.copy().assign(DoubleFunctions.minus(1)),
					DoubleFunctions.plus);
			model.mixWeight.normalize();
			// termination details
			if (new Double(LL).isNaN()) {
				System.out.println("underflow, iter = " + t);
				break;
			}
			if (t > 0) {
				// Change relative to the mean magnitude: an LL of -1000.05 after -1000 gives
				// 0.05/1000.025, about 5e-5, which is below 1e-4, so the loop stops.
				double pctChange = Math.abs(oldLL - LL) / ((Math.abs(LL) + Math.abs(oldLL) + 1e-20) / 2.0);
				converged = pctChange < thresh;
				oldLL = LL;

			}
			t++;
			System.out.println("likelihood (mixGauss): " + LL);
		}

		System.out.println(" means: " + model.mu.toString());

		// Responsibilities come back as per-row normalized logs; exp turns them into probabilities
		// before each row's most likely component is picked.
		DenseDoubleMatrix2D responsibility = mixGaussInferLatent();
		responsibility.assign(DoubleFunctions.exp);

		DoubleMatrix1D guess = new DenseDoubleMatrix1D(responsibility.rows());
		Frequency f = new Frequency();
		int[][] counts = new int[model.K][model.K]; // counts[j,k] = num
													// transitions j->k
		int prevState = -1;
		for (int ii = 0; ii < responsibility.rows(); ii++) {
			// getMaxLocation returns {value, index}; index 1 is the chosen component, used as the
			// hard state.
			double[] max = responsibility.viewRow(ii).getMaxLocation();
			guess.set(ii, max[1]);
			// Counts each adjacent pair of hard states from row 1 on; both branches increment
			// counts[previous][current].
			if (ii > 0) {
				if (max[1] == prevState) {
					counts[prevState][prevState]++;
				} else {
					counts[prevState][(int) max[1]]++;
				}
			}
			prevState = (int) max[1];
			f.addValue((int) guess.get(ii));
		}

		for (int i = 0; i < model.K; i++) {
			for (int j = 0; j < model.K; j++) {
				// Add-one smoothing keeps every transition probability above zero; for example,
				// counts 3 and 0 in a two-state row become 4 and 1, which normalize to 0.8 and
				// 0.2.
				model.A.set(i, j, counts[i][j] + 1);
			}
		}

		// normalize rows...

		for (int i = 0; i < model.K; i++) {
			model.A.viewRow(i).normalize();
		}

		// pi from the hard state counts plus one
		for (int i = 0; i < model.K; i++) {
			// Counts come from all positions, not only the first, so pi reflects overall state
			// occupancy.
			model.pi.set(i, f.getCount(i) + 1);
		}
		model.pi.normalize();
		// emAlgo overwrites weights from gamma in its first estep; the variances enter the HMM EM
		// one unit larger.
		model.weights.assign(0);
		model.Sigma.assign(DoubleFunctions.plus(1));

	}

	/**
	 * Returns the data log-likelihood plus each component's log prior and the Dirichlet term
	 * sum((mixPrior-1)*log(mixWeight)). mixGaussInferLatent must run first because it refreshes
	 * the field LL and the weights that gaussComputeEss reads.
	 */
	public double mixGaussFitEstep() {
		// use mixGaussInferLatent
		mixGaussInferLatent();
		gaussComputeEss();

		// LL from the gaussians

		double gaussLL = 0;
		for (int k = 0; k < model.K; k++) {
			gaussLL += PMTKutils.gaussInvWishartLogprob1D(model.priorMu, model.priorSigma, model.priorDOF,
					model.priorK, model.mu.get(k), model.Sigma.get(k, 0, 0));
		}
		// LL from Mixweights (mult of priors)
		double mixLL = model.mixWeight.copy().assign(DoubleFunctions.log)
				.zDotProduct(model.mixPrior.copy().assign(DoubleFunctions.minus(1)));
		return LL.zSum() + gaussLL + mixLL;
	}

	/**
	 * MAP update of each component from wsum, xbar and XX. Example: wsum 10, xbar 2, priorK 0.01,
	 * priorMu 0 gives mu = 20/10.01, about 1.998. Adding XX 5, priorSigma 0.1, priorDOF 2 and D 1
	 * gives a variance of about (0.1+5+0.04)/15, about 0.343.
	 */
	public void gaussFitEss() {
		for (int k = 0; k < model.K; k++) {
			double xbark = model.xbar.get(k);
			double XXk = model.XX.get(k);
			double wsumk = model.wsum.get(k);
			double mukNum = wsumk * xbark + model.priorK * model.priorMu;
			double muk = mukNum / (wsumk + model.priorK);
			double kNp = model.priorK * wsumk / (model.priorK + wsumk);

			double sumCovk = model.priorDOF + wsumk + model.D + 2;
			double a = model.priorSigma + XXk;
			double b = kNp * ((xbark - model.priorMu) * (xbark - model.priorMu));
			// Sigma holds a variance, not a standard deviation; readers take its square root.
			double Sigmak = (a + b) / sumCovk;

			model.Sigma.set(k, 0, 0, Sigmak);
			model.mu.set(k, muk);
		}

	}

	/**
	 * Computes log(mixWeight_k) plus the log Gaussian density for every point and component, and
	 * stores each row's log-sum-exp in the field LL. It then subtracts that value so each row's
	 * exponentials sum to 1 and copies those probabilities into model.weights. Returns the
	 * normalized log responsibilities.
	 */
	public DenseDoubleMatrix2D mixGaussInferLatent() {
		DenseDoubleMatrix2D logResp = new DenseDoubleMatrix2D((int) data.size(), numClusters);

		DoubleMatrix1D lpc = model.mixWeight.copy().assign(DoubleFunctions.log);

		for (int k = 0; k < model.K; k++) {
			NormalDistribution nd = new NormalDistribution(model.mu.get(k), Math.sqrt(model.Sigma.get(k, 0, 0)));
			for (int n = 0; n < model.N; n++) {
				logResp.set(n, k, nd.logDensity(data.get(n)) + lpc.get(k));
			}
		}
		LL = PMTKutils.logsumexp(logResp, 2, model.N);
		for (int n = 0; n < model.N; n++) {
			logResp.viewRow(n).assign(DoubleFunctions.minus(LL.get(n)));

			for (int k = 0; k < model.K; k++) {
				model.weights.set(n, k, Math.exp(logResp.get(n, k)));
			}
		}
		return logResp;
	}

	/**
	 * Weighted statistics from model.weights. wsum_k is the column sum, xbar_k is the weighted
	 * mean, and XX_k is the weighted sum of squared deviations from xbar_k, not divided by wsum. A
	 * component with zero total weight gives a zero divisor for xbar.
	 */
	public void gaussComputeEss() {
		for (int k = 0; k < model.K; k++) {
			model.wsum.set(k, model.weights.viewColumn(k).copy().zSum()); // columnSum...
		}
		// weighted mean per component
		DoubleMatrix2D mwt = algD.transpose(model.weights);
		DoubleMatrix1D mwd = algD.mult(mwt, data);
		// The division happens in place, so xbar is the same vector as mwd.
		model.xbar = mwd.assign(model.wsum, DoubleFunctions.div);
		for (int k = 0; k < model.K; k++) {
			DoubleMatrix1D dd = data.copy().assign(DoubleFunctions.minus(model.xbar.get(k)));

			dd.assign(model.weights.viewColumn(k), DoubleFunctions.mult);
			model.XX.set(k, data.copy().assign(DoubleFunctions.minus(model.xbar.get(k))).zDotProduct(dd));
		}
	}

	/**
	 * Baum-Welch E step. Evidence is rescaled per row before forward-backward to avoid underflow,
	 * and the row log-sum-exp values are added back. The return value is therefore the true
	 * log-likelihood plus log priors on A, pi and the Gaussian parameters. Also sets startCnts,
	 * transCnts and weights (to gamma) and refreshes wsum, xbar and XX for mstep.
	 */
	public double estep() {
		double LL = 0.0;
		// Added before taking logs of A and pi, so a zero entry gives a large negative value
		// rather than negative infinity.
		double MIN_PROB = 2.2E-16;

		// lognorm of evidence
		DoubleMatrix2D lnev = new DenseDoubleMatrix2D(model.N, model.K);
		for (int k = 0; k < model.K; k++) {
			double muk = model.mu.get(k);
			GaussLnFunction norm = new GaussLnFunction(muk, Math.sqrt(model.Sigma.get(k, 0, 0)));
			for (int n = 0; n < model.N; n++) {
				lnev.set(n, k, norm.apply(data.get(n)));
			}
		}
		DoubleMatrix1D logev = PMTKutils.logsumexp(lnev, 2, model.N);
		// scaling
		for (int n = 0; n < model.N; n++) {
			lnev.viewRow(n).assign(DoubleFunctions.minus(logev.get(n)));
		}
		// Each row of lik now sums to 1; for example, log densities -1 and -3 become about 0.88
		// and 0.12.
		DoubleMatrix2D lik = lnev.copy().assign(DoubleFunctions.exp);

		// E step
		LL += hmmFwdBack(lik);
		DoubleMatrix2D tsSum = hmmComputeTwoSliceSum(lik);
		// M step - add the evidence MAP parameters

		model.startCnts.assign(model.gamma.viewRow(0));
		model.transCnts.assign(tsSum);
		model.weights.assign(model.gamma);

		DoubleMatrix2D psa = model.A.copy().assign(DoubleFunctions.plus(MIN_PROB)).assign(DoubleFunctions.log);
		// Prior term of the transition matrix, with each log entry weighted by transPrior; when
		// transPrior is all ones, the transpose leaves the sum unchanged.
		DoubleMatrix2D hmmLL = algD.transpose(psa).assign(model.transPrior, DoubleFunctions.mult);
		DoubleMatrix1D psb = model.pi.copy().assign(DoubleFunctions.plus(MIN_PROB)).assign(DoubleFunctions.log);
		LL = LL + logev.zSum() + (hmmLL.zSum() + psb.zDotProduct(model.piPrior));
		gaussComputeEss();
		double gaussLL = 0.0;
		for (int k = 0; k < model.K; k++) {
			gaussLL += PMTKutils.gaussInvWishartLogprob1D(model.priorMu, model.priorSigma, model.priorDOF,
					model.priorK, model.mu.get(k), model.Sigma.get(k, 0, 0));
		}
		LL += gaussLL;
		return LL;
	}

	/**
	 * Must follow estep. Adds the pseudo-counts piPrior and transPrior and normalizes to get pi
	 * and each row of A, then reuses the estep statistics for the Gaussian update. counts and tc
	 * are model.startCnts and model.transCnts changed in place; the next estep overwrites them.
	 */
	public void mstep() {

		DoubleMatrix1D counts = model.startCnts;
		counts.assign(model.piPrior, DoubleFunctions.plus);
		counts.normalize();
		model.pi.assign(counts);

		DoubleMatrix2D tc = model.transCnts;
		tc.assign(model.transPrior, DoubleFunctions.plus);
		for (int r = 0; r < model.K; r++) {
			tc.viewRow(r).normalize();
		}

		model.A.assign(tc);
		gaussFitEss();

	}

	/**
	 * Alternates estep and mstep under the same stopping rules as mixGaussFit: at most maxIter
	 * passes, stopping on a NaN likelihood or a relative change below thresh.
	 */
	public void emAlgo() {
		double oldLL = Double.NEGATIVE_INFINITY;

		boolean converged = false;
		int t = 0;
		while (!(t >= maxIter || converged)) {
			double LL = estep(); // E step
			mstep();
			if (new Double(LL).isNaN()) {
				System.out.println("underflow, iter = " + t);
				break;
			}
			if (t > 0) {
				double pctChange = Math.abs(oldLL - LL) / ((Math.abs(LL) + Math.abs(oldLL) + 1e-20) / 2.0);
				converged = pctChange < thresh;
				oldLL = LL;

			}
			t++;
			System.out.println("likelihood (HMM - emAlgo): " + LL);

		}
	}

	/**
	 * Sums expected transition counts over time: xi(i,j) is proportional to
	 * alpha(tt,i)·A(i,j)·beta(tt+1,j)·lik(tt+1,j) and is normalized to sum 1. Needs alpha and beta
	 * from hmmFwdBack; with one data point the loop never runs and all counts stay zero.
	 */
	public DoubleMatrix2D hmmComputeTwoSliceSum(DoubleMatrix2D lik) {
		DoubleMatrix2D tsSum = new DenseDoubleMatrix2D(model.K, model.K);

		for (int tt = model.N - 2; tt > -1; tt--) {
			DoubleMatrix1D betaMulLL = model.beta.viewRow(tt + 1).copy().assign(lik.viewRow(tt + 1),
					DoubleFunctions.mult);
			DoubleMatrix2D xi = algD.xmultOuter(model.alpha.viewRow(tt), betaMulLL);
			xi.assign(model.A, DoubleFunctions.mult);
			xi.assign(DoubleFunctions.div(xi.zSum()));
			tsSum.assign(xi, DoubleFunctions.plus);
		}
		return tsSum;
	}

	/**
	 * gamma is alpha times beta normalized per row, which cancels the different scalings of the
	 * two passes.
	 */
	public double hmmFwdBack(DoubleMatrix2D lik) {
		double LL = hmmFilter(model.pi, model.A, lik);
		hmmBackwards(model.A, lik);
		model.gamma.assign(model.alpha.copy());
		model.gamma.assign(model.beta, DoubleFunctions.mult);

		for (int n = 0; n < model.N; n++) {
			model.gamma.viewRow(n).normalize();
		}

		return LL;

	}

	/**
	 * Scaled forward pass: each alpha row is normalized and its earlier sum kept, so the
	 * log-likelihood is the sum of those logs; for example, sums 0.5 and 0.25 give log 0.125. A
	 * zero sum gives negative infinity or NaN.
	 */
	public double hmmFilter(DoubleMatrix1D pi, DoubleMatrix2D A, DoubleMatrix2D Ev) {
		DoubleMatrix1D scaleFactor = new DenseDoubleMatrix1D(model.N);
		// alpha(:,1) = pi .* ev(:,1);
		model.alpha.viewRow(0).assign(pi.copy().assign(Ev.viewRow(0), DoubleFunctions.mult));
		scaleFactor.set(0, model.alpha.viewRow(0).zSum());
		model.alpha.viewRow(0).normalize();
		for (int i = 1; i < model.N; i++) {
			// Predicted state distribution (A transposed times the previous filtered row), then
			// weighted by the evidence.
			DoubleMatrix1D temp1 = algD.mult(algD.transpose(A), model.alpha.viewRow(i - 1));
			model.alpha.viewRow(i).assign(temp1.assign(Ev.viewRow(i), DoubleFunctions.mult));
			scaleFactor.set(i, model.alpha.viewRow(i).zSum());
			model.alpha.viewRow(i).normalize();

		}
		return scaleFactor.assign(DoubleFunctions.log).zSum();
	}

	/**
	 * Starts from ones at the last point; each row is normalized only to keep values in range,
	 * because hmmFwdBack renormalizes gamma.
	 */
	public void hmmBackwards(DoubleMatrix2D A, DoubleMatrix2D ev) {
		model.beta.viewRow(model.N - 1).assign(1.0);
		for (int i = model.N - 2; i > -1; i--) {
			DoubleMatrix1D bx_temp = model.beta.viewRow(i + 1).copy().assign(ev.viewRow(i + 1), DoubleFunctions.mult);
			model.beta.viewRow(i).assign(algD.mult(A, bx_temp)).normalize();
		}
	}

	public void printModel() {
		System.out.println(" Means " + this.model.mu.toString());
		System.out.println(" StdDev " + this.model.Sigma.toString());
		System.out.println(" pi " + this.model.pi);
		System.out.println(" A " + this.model.A);
	}

	public DenseDoubleMatrix1D getData() {
		return data;
	}

	public void setData(DenseDoubleMatrix1D data) {
		this.data = data;
	}

	/**
	 * Takes the data file path from args[0] and fits three states; the soft evidence is
	 * exponentiated because viteri_path multiplies probabilities.
	 */
	public static void main(String[] args) {
		HMMfitEM1D hxm = new HMMfitEM1D(args[0], 3);
		hxm.init();

		hxm.kmeansInit();
		hxm.mixGaussFit();
		hxm.emAlgo();
		hxm.printModel();
		
		HMMmap hmap = new HMMmap(hxm.model.A,hxm.model.pi,hxm.model.mu,hxm.model.Sigma,hxm.getData());
		
		DoubleMatrix2D ev = hmap.softEvidence();
		ev.assign(DoubleFunctions.exp);
		DoubleMatrix1D vp = hmap.viteri_path(ev);
		
		hmap.printDataState(hxm.getData(), vp);

	}

	public ModelParams getModel() {
		return model;
	}

	public void setModel(ModelParams model) {
		this.model = model;
	}

	/**
	 * Parameters, priors and work arrays shared by every fitting step; it is an inner class so
	 * setMixPrior can read the outer numClusters.
	 */
	public class ModelParams {
		// model params
		int K, N, D;
		// hyperparams
		DoubleMatrix1D mixPrior;
		DoubleMatrix1D mu;
		/**
		 * K by 1 by 1; Sigma(k,0,0) is the variance of component k.
		 */
		DoubleMatrix3D Sigma;

		// For Gaussians
		double priorMu = 0;
		double priorSigma = 0.0;
		double priorK = 0.0;
		int priorDOF = 1;
		// end for Gaussians

		// Mix Gauss vars

		DoubleMatrix1D mixWeight;
		DoubleMatrix1D xbar;
		DoubleMatrix1D wsum;
		DoubleMatrix1D XX;

		DoubleMatrix2D A;
		DoubleMatrix1D pi;
		DoubleMatrix2D alpha; // N by K
		DoubleMatrix2D beta;
		DoubleMatrix2D gamma;

		// stats
		DoubleMatrix1D startCnts;
		DoubleMatrix2D transCnts; // K by K
		DoubleMatrix2D weights; // N x k

		// hypers
		DoubleMatrix2D transPrior;
		DoubleMatrix1D piPrior;

		public void init(int N, int D, int K) {
			this.K = K;
			this.D = D;
			this.N = N;
			// A mixPrior of 2 per component acts as one extra count in the mixture-weight update.
			mixPrior = new DenseDoubleMatrix1D(K).assign(2);
			mu = new DenseDoubleMatrix1D(K).assign(0);
			Sigma = new DenseDoubleMatrix3D(K, 1, 1);
			mixWeight = new DenseDoubleMatrix1D(K).assign(1 / (double) K);

			priorDOF = D + 1;
			priorMu = 0;
			priorSigma = .1;
			priorK = .01;

			xbar = new DenseDoubleMatrix1D(K);
			wsum = new DenseDoubleMatrix1D(K);
			XX = new DenseDoubleMatrix1D(K);

			A = new DenseDoubleMatrix2D(K, K);
			pi = new DenseDoubleMatrix1D(K);
			alpha = new DenseDoubleMatrix2D(N, K);
			beta = new DenseDoubleMatrix2D(N, K);
			gamma = new DenseDoubleMatrix2D(N, K);

			startCnts = new DenseDoubleMatrix1D(K);
			transCnts = new DenseDoubleMatrix2D(K, K);
			// All-ones transPrior and piPrior add one pseudo-count to each transition and start
			// state in mstep.
			transPrior = new DenseDoubleMatrix2D(K, K).assign(1);
			weights = new DenseDoubleMatrix2D(N, K);
			piPrior = new DenseDoubleMatrix1D(K).assign(1);

		}

		/**
		 * Gives the same value as init when numClusters equals K.
		 */
		public void setMixPrior() {
			mixPrior = new DenseDoubleMatrix1D(numClusters).assign(2);
		}

		public void mixPriorFn() {
		}

	}

}
