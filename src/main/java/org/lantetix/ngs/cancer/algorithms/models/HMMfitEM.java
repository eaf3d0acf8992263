/*
 * Fits a hidden Markov model with multivariate Gaussian emissions to the rows of a data matrix by
 * expectation-maximization with conjugate priors. The call order, as in main, is init, kmeansInit,
 * mixGaussFit, then emAlgo. K-means seeds the means and covariances, and a MAP-fitted Gaussian
 * mixture refines them and seeds the transition matrix A and start vector pi from hard state
 * assignments. The HMM loop then alternates a scaled forward-backward E-step with a MAP M-step.
 * All methods share state through the inner ModelParams object: each E-step writes the sufficient
 * statistics weights, wsum, xbar and XX, and the following M-step reads them.
 */
package org.lantetix.ngs.cancer.algorithms.models;

import cern.colt.matrix.tdouble.DoubleFactory2D;
import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.DoubleMatrix3D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix3D;
import cern.jet.math.tdouble.DoubleFunctions;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.stat.Frequency;
import org.lantetix.ngs.cancer.algorithms.utils.DataFileReader;
import org.lantetix.ngs.cancer.algorithms.utils.PMTKutils;

public class HMMfitEM implements Model {
	private String Name = "EM";
	private int numClusters;
	private DenseDoubleMatrix2D data;
	private ModelParams model = null;
	private DenseDoubleAlgebra algD = new DenseDoubleAlgebra();
	private int maxIter= 100;
	/**
	 * Per-row log mixture density written by mixGaussInferLatent; its sum is the data term of the
	 * mixture log likelihood.
	 */
	private DoubleMatrix1D LL;
	private double thresh = 1e-4;  
	
	@Override
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public int getNumClusters() {
		return numClusters;
	}
	public void setNumClusters(int numClust) {
		this.numClusters = numClust;
	}
	
	/**
	 * Leaves data null and the ModelParams unsized; setData and init must run before any fitting.
	 */
	public HMMfitEM() {
			this.model = new ModelParams();
	}
	
	public HMMfitEM(double[][] d,int numClust) {
			this.data= new DenseDoubleMatrix2D(d);
			this.numClusters = numClust;
			init();
	}
	/**
	 * Reads columns 0 and 1 of the file but does not call init, so model stays null until init
	 * runs.
	 */
	public HMMfitEM(String fileName,int numClust){	
		this.numClusters = numClust;
		double[][] d = new DataFileReader(fileName).read2ColData(0, 1);
	    data= new DenseDoubleMatrix2D(d);
	}
	
	/**
	 * Sizes every model buffer from the current data and K; call it again after setData, because N
	 * and D are read from the model, not from data.
	 */
	public void init() {
		model = new ModelParams();
		model.init(this.data.rows(),this.data.columns(),this.numClusters);
		model.setMixPrior();
		LL = new DenseDoubleMatrix1D(data.rows());
	}
	
	/**
	 * Requires init first, since model is null after the file constructor. getNumXc is rescaled to
	 * sum 1, so the mixing weights are proportional to it.
	 */
	public void kmeansInit(){
		KMeansFit kmeans = new KMeansFit(data, numClusters);
		kmeans.init();
		kmeans.kmeansIteration();
		this.model.setMu((DoubleMatrix2D) kmeans.getMuCluster());
		this.model.setSigma(kmeans.getSigma());
		this.model.mixWeight = kmeans.getNumXc();
		this.model.mixWeight.normalize();
		
	}
	
	/**
	 * Each pass runs the E-step, then gaussFitEss for means and covariances, then a Dirichlet MAP
	 * update of mixWeight; afterwards the mixture result is turned into an HMM starting point.
	 */
	public void mixGaussFit(){
	
		int iter = 0; double prevLL = Double.NEGATIVE_INFINITY; boolean converged = false;
		while (iter < maxIter && !converged){
			double ll = mixGaussFitEstep();
			// A NaN or infinite log likelihood stops the loop before the M-step, so the parameters
			// keep their last finite values.
			if(!Double.isFinite(ll)){
				System.out.println("underflow, iter = "+iter);
			    break;
			}
			gaussFitEss();
			// Dirichlet MAP weights are wsum + mixPrior - 1; e.g. wsum [3.2, 6.8] with prior 2
			// gives [4.2, 7.8], normalized to about [0.35, 0.65].
			model.mixWeight = model.wsum.copy().assign(model.mixPrior.copy().assign(DoubleFunctions.minus(1.0)),DoubleFunctions.plus);
			model.mixWeight.normalize();
			if(iter > 0){
				// Relative change against the mean magnitude, with 1e-20 avoiding 0/0. prevLL is
				// first set at iter 1, so that test compares with -Infinity, yields NaN and fails;
				// convergence can first hold at iter 2. Example: prevLL -1000, ll -999.95 gives
				// 0.05/999.975 = 5e-5 < 1e-4.
				if(((Math.abs(prevLL-ll))/((Math.abs(ll)+Math.abs(prevLL)+1e-20)/2)) < thresh) converged = true;
				prevLL = ll;
			}
			iter++;
			System.out.println("likelihood (mixGauss): "+ll);
			
		}
		System.out.println(" means: "+model.getMu().toString());
		
		//initializing HMM to speed convergence
		
		DenseDoubleMatrix2D W = mixGaussInferLatent(); 	W.assign(DoubleFunctions.exp);

		// compute the model params from the most likely state of each row
		DoubleMatrix1D x = new DenseDoubleMatrix1D(W.rows());
		// Counts how often each state is a row's most likely state, for seeding pi.
		Frequency pi_c = new Frequency();
		
		int[][] cnt = new int[model.K][model.K];
		double[] loc; int prev_val = -1;;
		// Counts transitions between consecutive hard-assigned states to seed A and pi, at
		// [previous][current] as A is read (row: from, column: to).
		for(int n=0; n < W.rows(); n++){
			// getMaxLocation returns the maximum value and its index, so loc[1] is the most likely
			// state.
			loc=W.viewRow(n).getMaxLocation();
			x.set(n, loc[1]);
			if(n > 0){
			if(loc[1] == prev_val)
				cnt[prev_val][prev_val]++;
			else{
				cnt[prev_val][(int)loc[1]]++;
			}
			}
			prev_val = (int) loc[1];
			pi_c.addValue( (int)x.get(n));
		}
		// One pseudo-count per transition keeps every entry of A above zero before row
		// normalization. Example K=2, states 0,0,1,1,1: counts [[1,1],[0,2]] become rows [0.5,0.5]
		// and [0.25,0.75].
		for(int i=0; i< model.K; i++)
			for(int j=0; j < model.K; j++) model.getA().set(i, j, (cnt[i][j]+1));
		for(int i=0; i< model.K; i++) model.getA().viewRow(i).normalize();
		// pi comes from state frequencies over all rows plus one, not only the first row; in the
		// same example [2,3] becomes [3,4]/7.
		for(int i=0; i < model.K; i++) model.getPi().set(i, pi_c.getCount(i)+1);
		model.getPi().normalize();
		// weights is cleared so the HMM E-step refills it with posteriors; every covariance entry,
		// off-diagonal ones included when D > 1, is then raised by 1.
		model.weights.assign(0.0);
		model.getSigma().assign(DoubleFunctions.plus(1));
	}
	
	/**
	 * Responsibilities and LL are computed before the statistics because gaussComputeEss reads
	 * weights. Returns the log posterior: data log likelihood plus each component's
	 * Gauss-inverse-Wishart log prior plus the Dirichlet term sum of (mixPrior - 1) *
	 * log(mixWeight).
	 */
	public double mixGaussFitEstep(){
		mixGaussInferLatent();
		gaussComputeEss();
		
		double LLprior_Mu_Sigma = 0;
		for(int k=0 ; k<this.model.K; k++){
			LLprior_Mu_Sigma +=PMTKutils.gaussInvWishartLogprob(model.priorMu,model.priorSigma,model.priorDOF,model.priorK,model.getMu().viewRow(k),model.getSigma().viewSlice(k)); 
		}
		
		double LL_Logprior_mixWeight = model.mixWeight.copy().assign(DoubleFunctions.log).zDotProduct(model.mixPrior.copy().assign(DoubleFunctions.minus(1)));
		
		return LL.zSum() + LLprior_Mu_Sigma + LL_Logprior_mixWeight; 
	} 
	
	/**
	 * MAP update of each component's mean and covariance under the Gauss-inverse-Wishart prior;
	 * the covariance uses xbar rather than the new mean, so the order of the two writes does not
	 * matter.
	 */
	public void gaussFitEss() {
		for (int ex = 0; ex < model.K; ex++) {
			DoubleMatrix1D xbar_c = model.xbar.viewRow(ex);
			DoubleMatrix2D XX_c = model.XX.viewSlice(ex);
			double n_c = model.wsum.get(ex);
			DoubleMatrix1D m = xbar_c.copy().assign(DoubleFunctions.mult(n_c));
			m.assign(model.priorMu.copy().assign(DoubleFunctions.mult(model.priorK)), DoubleFunctions.plus).assign(DoubleFunctions.div(
							n_c + model.priorK));
			double k = (model.priorK * n_c) / (model.priorK + n_c); 
			// Example D=1, priorK 0.01, priorDOF 2, priorMu 0, priorSigma 0.1, n_c 10, xbar 2, XX
			// 5: mean 20/10.01 ≈ 1.998, k ≈ 0.00999, v = 15, Sigma = (0.1 + 5 + 0.04)/15 ≈ 0.343.
			double v = model.priorDOF +n_c+model.D+2;
			DoubleMatrix2D diff = algD.xmultOuter(
					xbar_c.copy().assign(model.priorMu, DoubleFunctions.minus),
					xbar_c.copy().assign(model.priorMu, DoubleFunctions.minus));
			diff.assign(DoubleFunctions.mult(k));
			model.getSigma().viewSlice(ex).assign(model.priorSigma.copy()
					.assign(XX_c, DoubleFunctions.plus)
					.assign(diff, DoubleFunctions.plus)
					.assign(DoubleFunctions.div(v)));
			model.getMu().viewRow(ex).assign(m);
		}
	}
	
	/**
	 * Returns normalized log responsibilities (N x K) and also writes LL and model.weights.
	 * Assumes numClusters equals model.K and data.rows() equals model.N, as after init.
	 */
	public DenseDoubleMatrix2D mixGaussInferLatent() {
		
		DenseDoubleMatrix2D logresp = new DenseDoubleMatrix2D(data.rows(), numClusters);
		DoubleMatrix1D logPi = model.mixWeight.copy().assign(DoubleFunctions.log);
		for (int k = 0; k < model.K; k++) {
			// The Commons Math constructor throws when a covariance slice is singular or not
			// positive definite.
			MultivariateNormalDistribution multinormC = new MultivariateNormalDistribution(model
					.getMu().viewRow(k).toArray(), model.getSigma()
					.viewSlice(k).toArray());
			for (int n = 0; n < model.N; n++) {
				// If a density underflows to 0, its log becomes -Infinity; a whole row of those
				// makes the log likelihood -Infinity and the row's responsibilities NaN.
				logresp.set(n, k, Math.log(multinormC.density(data.viewRow(n)
						.toArray()))+ logPi.get(k));
			}
		}
		// The logsumexp over the K columns gives each row's log normalizer; subtracting it makes
		// each row's responsibilities sum to 1.
		LL = PMTKutils.logsumexp(logresp, 2,model.N);
		for (int n = 0; n < model.N; n++) {
			logresp.viewRow(n).assign(DoubleFunctions.minus(LL.get(n)));
			for (int k = 0; k < model.K; k++)	model.weights.set(n, k, Math.exp(logresp.get(n, k)));
		}
		return logresp;
	}
	
	
	/**
	 * From model.weights: wsum[k] = sum of w_nk, xbar row k = weighted mean, XX slice k = sum of
	 * w_nk (x_n - xbar_k)(x_n - xbar_k)^T, the scatter about that mean. A state with zero total
	 * weight gets NaN or infinite means.
	 */
	public void gaussComputeEss() { 
		for (int k = 0; k < model.K; k++)	model.wsum.set(k, model.weights.viewColumn(k).copy().zSum());
		DoubleMatrix2D xbar = algD.transpose(algD.mult(algD.transpose(data), model.weights));
		for (int k = 0; k < model.K; k++) {
			DoubleMatrix1D xbartmp = xbar.viewRow(k).assign(DoubleFunctions.div(model.wsum.get(k)));
			model.xbar.viewRow(k).assign(xbartmp);
		}
		for (int k = 0; k < model.K; k++) {
			DoubleMatrix2D xc = data.copy();
			for (int j = 0; j < model.D; j++) xc.viewColumn(j).assign(DoubleFunctions.minus(model.xbar.viewRow(k).get(j)));
			DoubleMatrix2D xcopy = xc.copy();
			// Scaling only xcopy by w_nk applies each weight once per outer product in xcopy^T *
			// xc.
			for (int d = 0; d < model.D; d++) xcopy.viewColumn(d).assign(model.weights.viewColumn(k), DoubleFunctions.mult);
			DoubleMatrix2D xx = algD.mult(algD.transpose(xcopy), xc);
			model.XX.viewSlice(k).assign(xx);

		}
	}
		
	/**
	 * HMM E-step: forward-backward on scaled emissions, then expected start and transition counts,
	 * state posteriors and refreshed statistics; returns the log posterior.
	 */
	public double estep() {
		double ll = 0; double eps = 2.2e-16;
		// compute Gaussian log densities in each row and store them in logprob
		DoubleMatrix2D logprob = new DenseDoubleMatrix2D(model.N , model.K);
		for (int k = 0; k < model.K; k++) {
			double[] muK = (model.getMu().viewRow(k).toArray());
			double[][] sigma = model.getSigma().viewSlice(k).toArray();
			MultivariateNormalDistribution multinormC = new MultivariateNormalDistribution(muK, sigma);
			for (int n = 0; n < model.N; n++) {
				// Emission log densities only; they are normalized per row and exponentiated, so
				// emis here holds scaled emission likelihoods, not posteriors.
				logprob.set(n, k, Math.log(multinormC.density(data.viewRow(n).toArray())));
			}
		}
		// Dividing each row's densities by their sum c_n makes every forward scale factor carry
		// 1/c_n, so adding back the sum of log c_n (LLmarginalLikelihood) restores the true data
		// log likelihood.
		DoubleMatrix1D localEvidence = PMTKutils.logsumexp(logprob, 2,model.N); 
		for(int n=0; n<model.N; n++)
			logprob.viewRow(n).assign(DoubleFunctions.minus(localEvidence.get(n)));
		
		DoubleMatrix2D emis = logprob.copy().assign(DoubleFunctions.exp);
		ll += hmmFwdBack(emis);
		
		DoubleMatrix2D expected_transCounts = hmmComputeTwoSliceSum(emis);
		
		// weights gets gamma so that gaussComputeEss below builds posterior-weighted statistics
		// for mstep.
		model.startCnts.assign(model.gamma.viewRow(0));
		model.transCnts.assign(expected_transCounts);
		model.weights.assign(model.gamma);
		
		// eps keeps the log finite for zero entries; with the all-ones priors set in init, both
		// terms reduce to sums of log(A + eps) and log(pi + eps).
		double LLprior_A = algD.transpose(model.getA().copy().assign(DoubleFunctions.plus(eps)).assign(DoubleFunctions.log)).assign(
				model.transPrior, DoubleFunctions.mult).zSum();
		double LLprior_pi = model.getPi().copy().assign(DoubleFunctions.plus(eps)).assign(DoubleFunctions.log).zDotProduct(
				model.piPrior);
		// also add normalising constants for Dirichlet priors, but these are
		// independent of params
		
		double LLmarginalLikelihood =localEvidence.zSum();
		ll += LLmarginalLikelihood + LLprior_A + LLprior_pi;
		
		// Gauss-inverse-Wishart prior on emission parameters
		gaussComputeEss();
		double LLprior_Mu_Sigma = 0;
		for(int k=0 ; k<this.model.K; k++){
			LLprior_Mu_Sigma +=PMTKutils.gaussInvWishartLogprob(model.priorMu,model.priorSigma,model.priorDOF,model.priorK,model.getMu().viewRow(k),model.getSigma().viewSlice(k)); 
		}
		ll += LLprior_Mu_Sigma;
		
		return ll;
	}
	
	/**
	 * Needs the counts and statistics from the preceding estep. pi = normalize(startCnts +
	 * piPrior); e.g. [0.9, 0.1] + [1, 1] gives [1.9, 1.1]/3 ≈ [0.633, 0.367]. Each row of A is
	 * normalized from transCnts + transPrior, and both count buffers are changed in place until
	 * estep overwrites them.
	 */
	public void mstep() {
		DoubleMatrix1D startCnts = model.startCnts;
		startCnts.assign(this.model.piPrior,DoubleFunctions.plus);
		startCnts.normalize();
		this.model.getPi().assign(startCnts);
		
		
		DoubleMatrix2D transCnts = model.transCnts;
		transCnts.assign(this.model.transPrior,DoubleFunctions.plus);
		for(int i=0; i<this.model.K;i++) transCnts.viewRow(i).normalize();
		this.model.getA().assign(transCnts);
		
		gaussFitEss();
	}
	
	public void emAlgo() {
		int iter = 0;
		double prevLL = Double.NEGATIVE_INFINITY;
		boolean converged = false;
		while (iter < maxIter && !converged) {
			double ll = estep();
			// Only NaN stops the loop here; an infinite ll still goes on to mstep.
			if (new Double(ll).isNaN()) {
				System.out.println("underflow, iter = " + iter);
				break;
			}
			mstep();
			if (iter > 0) {
				if (((Math.abs(prevLL - ll)) / ((Math.abs(ll)+ Math.abs(prevLL) + 1e-20) / 2)) < thresh) converged = true;
				prevLL = ll;
			}
			iter++;
			System.out.println("likelihood (HMM - emAlgo): " + ll);
		}
	}
	



	/**
	 * Sums over consecutive rows the two-slice posterior xi_t(i,j) ∝ alpha_t(i) A(i,j)
	 * emis_{t+1}(j) beta_{t+1}(j), each normalized to sum 1, giving expected transition counts.
	 * Requires alpha and beta from hmmFwdBack on the same emis; with N = 1 it returns zeros.
	 */
	public DoubleMatrix2D hmmComputeTwoSliceSum(DoubleMatrix2D emis) {
		DoubleMatrix2D expectedCounts = new DenseDoubleMatrix2D(model.K,model.K);
		for (int t = model.N - 2; t > -1; t--) {
			DoubleMatrix1D xb =  model.beta.viewRow(t+1).copy().assign(emis.viewRow(t+1),DoubleFunctions.mult);
			DoubleMatrix2D xic = algD.xmultOuter(model.alpha.viewRow(t),xb);
			xic.assign(model.getA(),DoubleFunctions.mult);
			xic.assign(DoubleFunctions.div(xic.zSum()));
			expectedCounts.assign(xic,DoubleFunctions.plus);
		}
		return expectedCounts;
	}

	/**
	 * gamma = alpha .* beta, row-normalized, gives the posterior state marginals; the per-row
	 * scaling of alpha and beta cancels here.
	 */
	public double hmmFwdBack(DoubleMatrix2D emis) {
		double ll = this.hmmFilter(this.model.getPi(), this.model.getA(), emis); // infer alpha
		this.hmmBackwards(this.model.getA(), emis); // infer beta
		this.model.gamma.assign(this.model.alpha.copy());
		this.model.gamma.assign(this.model.beta, DoubleFunctions.mult);
		for(int t=0; t<this.model.N; t++) this.model.gamma.viewRow(t).normalize();
		return ll;
	}

	/**
	 * alpha_t = (A^T alpha_{t-1}) .* emis_t, with rows of A as from-states. Each row's sum before
	 * normalization is kept in scale, so the sum of log scale is the log likelihood of emis.
	 */
	public double hmmFilter(DoubleMatrix1D pi, DoubleMatrix2D trans,DoubleMatrix2D emis) {
		DoubleMatrix1D scale = new DenseDoubleMatrix1D(this.model.N);
		this.model.alpha.viewRow(0).assign(pi.copy().assign(emis.viewRow(0),DoubleFunctions.mult));
		scale.set(0, model.alpha.viewRow(0).zSum());
		this.model.alpha.viewRow(0).normalize();
		for (int t = 1; t < this.model.N; t++) {
			DoubleMatrix1D xf = algD.mult(algD.transpose(trans),this.model.alpha.viewRow(t-1));
			this.model.alpha.viewRow(t).assign(xf.assign(emis.viewRow(t), DoubleFunctions.mult));
			scale.set(t, model.alpha.viewRow(t).zSum());
			this.model.alpha.viewRow(t).normalize();
		}
		return scale.assign(DoubleFunctions.log).zSum();
	}

	/**
	 * beta_t = A (beta_{t+1} .* emis_{t+1}), starting from ones at the last row; the per-row
	 * normalization cancels in gamma and in hmmComputeTwoSliceSum.
	 */
	public void hmmBackwards(DoubleMatrix2D trans, DoubleMatrix2D emis) {
		this.model.beta.viewRow(this.model.N-1).assign(1);
		for (int t = this.model.N - 2; t > -1; t--) {
			DoubleMatrix1D bt = this.model.beta.viewRow(t+1).copy().assign(emis.viewRow(t+1), DoubleFunctions.mult);
			this.model.beta.viewRow(t).assign(algD.mult(trans, bt));
			this.model.beta.viewRow(t).normalize();
		}
	}

	public void printModel(){
		System.out.println(" Means "+model.getMu().toString());
		System.out.println(" StdDev "+model.getSigma().toString());
		System.out.println(" pi "+model.getPi());
		System.out.println(" A "+model.getA());
	}
	
	public DenseDoubleMatrix2D getData() {
		return data;
	}
	public void setData(DenseDoubleMatrix2D i) {
		this.data = i;
	}
	
	public  void setData(double[][] d){
		data = new DenseDoubleMatrix2D(d);
	}
	
	
	
	/**
	 * Takes the data file path as args[0] and fits 3 states; init is called explicitly because the
	 * file constructor skips it. The evidence from HMMmap is exponentiated before viteri_path uses
	 * it.
	 */
	public static void main(String[] args){
		HMMfitEM mg = new HMMfitEM(args[0],3);
		mg.init();
		mg.kmeansInit();
		mg.mixGaussFit();
		mg.emAlgo();
		mg.printModel();
		HMMmap map = new HMMmap(mg.model.getA(),mg.model.getPi(),mg.model.getMu(),mg.model.getSigma(),mg.getData());
		DoubleMatrix2D evidence = map.softEvidence();
		evidence.assign(DoubleFunctions.exp);
		DoubleMatrix1D vitPath = map.viteri_path(evidence);
		map.printDataState(mg.getData(),vitPath);
		
	}
	public ModelParams getModel() {
		return model;
	}
	public void setModel(ModelParams model) {
		this.model = model;
	}
	
	public class ModelParams{
		
		 int K;
		 int N;
		 int D; //dimensionality of data
		 
		 /**
		  * Dirichlet pseudo-counts for mixWeight, all 2, which adds one count per state in the MAP
		  * update.
		  */
		 DoubleMatrix1D mixPrior;
	     private DoubleMatrix2D mu;
		 private DoubleMatrix3D Sigma;
		 
		 /**
		  * Gauss-inverse-Wishart hyperparameters; init sets priorMu 0, priorSigma 0.1·I, priorK
		  * 0.01 and priorDOF D+1.
		  */
		 DoubleMatrix1D priorMu;
		 DoubleMatrix2D priorSigma;
		 double priorK = 0;
		 double priorDOF = 0;
		 
		 
		 DoubleMatrix1D mixWeight;
		 DoubleMatrix2D xbar;
		 DoubleMatrix1D wsum;
		 DoubleMatrix3D XX;
		 
		 /**
		  * A[i][j] is the probability of moving from state i to state j.
		  */
		 private DoubleMatrix2D A;
		 private DoubleMatrix1D pi;
		 
		 DoubleMatrix2D alpha, beta, gamma; 
		 
		 DoubleMatrix1D startCnts; 
		 DoubleMatrix2D transCnts;
		 /**
		  * N x K state probabilities: mixture responsibilities in mixGaussFit, gamma in emAlgo.
		  */
		 DoubleMatrix2D weights;
		 DoubleMatrix2D transPrior;
		 DoubleMatrix1D piPrior;
		 
		 /**
		  * Sigma starts as K slices of 1 x 1 and mu as zeros; kmeansInit replaces both.
		  */
		 public void init(int R, int col, int K){
			 this.K = K;
			 this.D = col;
			 this.N = R;
			 this.mixPrior = new DenseDoubleMatrix1D(K).assign(2);
			 this.setMu(new DenseDoubleMatrix2D(this.D,K).assign(0));
			 this.setSigma(new DenseDoubleMatrix3D(K,1,1));
			 this.mixWeight = new DenseDoubleMatrix1D(K).assign(1/(double)K);
			 this.priorDOF = col+1;
			 this.priorMu = new DenseDoubleMatrix1D(D).assign(0);
			 this.priorSigma = DoubleFactory2D.dense.identity(D).assign(DoubleFunctions.mult(0.1));
			 this.priorK = 0.01;
			 this.xbar = new DenseDoubleMatrix2D(K,col);
			 this.wsum = new DenseDoubleMatrix1D(K);
			 this.XX = new DenseDoubleMatrix3D(K,col,col);
			 this.setA(new DenseDoubleMatrix2D(K,K));
			 this.setPi(new DenseDoubleMatrix1D(K));
			 this.alpha = new DenseDoubleMatrix2D(R,K);
			 this.beta = new DenseDoubleMatrix2D(R,K);
			 this.gamma = new DenseDoubleMatrix2D(R,K);
			 this.startCnts = new DenseDoubleMatrix1D(K);
			 this.transCnts = new DenseDoubleMatrix2D(K,K);
			 this.transPrior =  new DenseDoubleMatrix2D(K,K).assign(1);
			 this.weights =  new DenseDoubleMatrix2D(R,K);
			 this.piPrior = new DenseDoubleMatrix1D(K).assign(1);;
			
		 }
		 
		 /**
		  * Sized from the outer numClusters, not this.K, so it matches init's prior only while the
		  * two are equal.
		  */
		 public void setMixPrior(){
				this.mixPrior = new DenseDoubleMatrix1D(numClusters).assign(2);
	     }
		 public void mixPriorFn(){
			 
		 }
		public DoubleMatrix2D getA() {
			return A;
		}
		public void setA(DoubleMatrix2D a) {
			A = a;
		}

		public DoubleMatrix1D getPi() {
			return pi;
		}

		public void setPi(DoubleMatrix1D pi) {
			this.pi = pi;
		}

		public DoubleMatrix2D getMu() {
			return mu;
		}

		public void setMu(DoubleMatrix2D mu) {
			this.mu = mu;
		}

		public DoubleMatrix3D getSigma() {
			return Sigma;
		}

		public void setSigma(DoubleMatrix3D sigma) {
			Sigma = sigma;
		}
	}
	
}
