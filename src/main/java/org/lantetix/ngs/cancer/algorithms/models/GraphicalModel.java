package org.lantetix.ngs.cancer.algorithms.models;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.CombinatoricsUtils;

/**
 * Genotype model of a tumor/normal locus. Genotypes: 0 homozygous reference, 1 heterozygous, 2
 * homozygous alternative. The normal genotype g has prior prior[g]; the tumor genotype h follows
 * G[g][h] = P(h | g). alpha is the fraction of tumor cells in the tumor sample, so a normal read
 * carries the alternative allele with probability g/2 and a tumor read with alpha*h/2 + (1-alpha)*g/2.
 *
 * A locus is given as six per-read vectors, tumor then normal: base equals the reference, base-call
 * error e, mapping error m. A read shows a non-reference base with probability
 * (1-m) * (f*(1-e/3) + (1-f)*e) + m*3/4 for alternative allele fraction f: a misread reference base is
 * non-reference, a misread alternative base hits the reference one time in three, and a mismapped read
 * shows any base.
 *
 * Every locus given passed a tumor non-reference fraction of at least minBAF. Each (g,h) likelihood
 * is divided by the probability that the locus passes that cut at its depth (binomial tail at the
 * mean per-read probability), so prior and G describe the selected loci and the cut does not pull
 * alpha up.
 *
 * present + estimate fit alpha (profile likelihood: EM for prior and G at each alpha, grid then golden
 * section). presentSingle + estimate keep alpha and run EM for prior and G.
 */
public class GraphicalModel implements Model {

	/**
	 * Caps how many loci presentSingle keeps and how many of the present() loci each profile uses.
	 */
	private final int maxPoints;
	private final double minBAF;
	/**
	 * Stays 1 with the fitting constructor until estimate fits it; presentSingle scores its loci
	 * at this value.
	 */
	private double alpha = 1;
	private int numIterations = 1000;
	private double[] prior = { 1 / 3.0, 1 / 3.0, 1 / 3.0 };
	private double[][] G = new double[3][3];
	/**
	 * The EM start. profile copies it into G before every alpha, and G stays all zero until
	 * setData.
	 */
	private double[][] G0 = new double[3][3];
	/** G[0][2] / (G[0][1] + G[0][2]) held during the alpha fit: a homozygous somatic change at alpha looks like a heterozygous one at 2*alpha */
	private double homShare;
	/** Per locus given to presentSingle: log P(reads | g,h) / P(pass | g,h) at index 3g+h */
	private final List<double[]> loci = new ArrayList<>();
	private boolean[][] tB, nB;
	private float[][] tE, tM, nE, nM;

	/** A model at a known alpha, for training and calling; minBAF is the cut the given loci passed */
	public GraphicalModel(int maxPoints, double alpha, float minBAF) {
		this.maxPoints = maxPoints;
		this.alpha = alpha;
		this.minBAF = minBAF;
	}

	/** A model that fits alpha on nPoints loci, each with a tumor non-reference fraction of at least minBAF */
	public GraphicalModel(int nPoints, double minBAF) {
		this.maxPoints = nPoints;
		this.minBAF = minBAF;
	}

	/**
	 * Sets the starting G. loh: P(h != 1 | g = 1), split evenly between h = 0 and h = 2 (0 for the
	 * alpha fit, whose loci have a reference-like normal). gain: P(h = 1 | g = 0) and P(h = 1 | g = 2),
	 * one allele changed. twoStep: P(h = 2 | g = 0) and P(h = 0 | g = 2), both alleles changed.
	 * readLength and editDistanceAllowed do not enter: the mapping error comes per read from its MAPQ.
	 */
	public void setData(int readLength, int editDistanceAllowed, float loh, float gain, float twoStep) {
		// Each row sums to 1. The entries stay probabilities only while gain + twoStep <= 1 and
		// loh <= 1.
		G0 = new double[][] { { 1 - gain - twoStep, gain, twoStep }, { loh / 2.0, 1 - loh, loh / 2.0 },
				{ twoStep, gain, 1 - gain - twoStep } };
		for (int g = 0; g < 3; g++)
			G[g] = G0[g].clone();
		// For example, gain 0.01 and twoStep 0.001 give 0.001 / 0.011, about 0.091. It is 0 when
		// neither change is allowed.
		homShare = gain + twoStep > 0 ? twoStep / (double) (gain + twoStep) : 0;
	}

	public void setNumIterations(int numIterations) {
		this.numIterations = numIterations;
	}

	/** Adds one locus (up to maxPoints) for estimating prior and G at the model's alpha */
	public void presentSingle(boolean[] tB, float[] tE, float[] tM, boolean[] nB, float[] nE, float[] nM) {
		// Loci past maxPoints are dropped without notice.
		if (loci.size() < maxPoints)
			loci.add(row(tB, tE, tM, nB, nE, nM, alpha));
	}

	/** Gives the loci for the alpha fit */
	public void present(boolean[][] tB, float[][] tE, float[][] tM, boolean[][] nB, float[][] nE, float[][] nM) {
		this.tB = tB;
		this.tE = tE;
		this.tM = tM;
		this.nB = nB;
		this.nE = nE;
		this.nM = nM;
	}

	public void estimate() {
		// present was never called, so EM runs at the fixed alpha with G[0] free.
		if (tB == null) {
			em(loci, false);
			return;
		}
		// The grid runs from 1 down to 0.05 in steps of 0.05. The strict > keeps the larger alpha
		// on a tie.
		double best = 1, bestLL = profile(1);
		for (int k = 19; k >= 1; k--) {
			double ll = profile(k * 0.05);
			if (ll > bestLL) {
				bestLL = ll;
				best = k * 0.05;
			}
		}
		// r is about 0.618. The search brackets the grid best by one step each side, kept within
		// [0.001, 1].
		double r = (Math.sqrt(5) - 1) / 2, lo = Math.max(0.001, best - 0.05), hi = Math.min(1, best + 0.05);
		double x1 = hi - r * (hi - lo), x2 = lo + r * (hi - lo), f1 = profile(x1), f2 = profile(x2);
		// Twelve steps shrink the bracket by r^12, about 0.003, so a width of 0.1 ends near
		// 0.0003.
		for (int i = 0; i < 12; i++) {
			if (f1 > f2) {
				hi = x2; x2 = x1; f2 = f1;
				x1 = hi - r * (hi - lo); f1 = profile(x1);
			} else {
				lo = x1; x1 = x2; f1 = f2;
				x2 = lo + r * (hi - lo); f2 = profile(x2);
			}
		}
		// If neither golden-section point beats the grid, the grid point is kept.
		alpha = Math.max(f1, f2) >= bestLL ? (f1 > f2 ? x1 : x2) : best;
		// profile leaves prior and G at the alpha it was last given. Rerunning it makes them match
		// the chosen alpha.
		profile(alpha);
	}

	public double getEstimatedAlpha() {
		return alpha;
	}

	public float[][] getEstimatedTransitionMatrix() {
		float[][] t = new float[3][3];
		for (int g = 0; g < 3; g++)
			for (int h = 0; h < 3; h++)
				t[g][h] = (float) G[g][h];
		return t;
	}

	/** G row by row, the three normal-genotype priors, alpha */
	public double[] getEstimationResults() {
		// Layout: 0-8 are G row by row, 9-11 are the prior, 12 is alpha. setEstimationParameters
		// reads the same layout.
		double[] p = new double[13];
		for (int c = 0; c < 9; c++)
			p[c] = G[c / 3][c % 3];
		System.arraycopy(prior, 0, p, 9, 3);
		p[12] = alpha;
		return p;
	}

	public void setEstimationParameters(double[] p) {
		for (int c = 0; c < 9; c++)
			G[c / 3][c % 3] = p[c];
		System.arraycopy(p, 9, prior, 0, 3);
		alpha = p[12];
	}

	/** Posterior PG[g][h] of normal genotype g and tumor genotype h */
	public float[][] predictGenotype(boolean[] tB, float[] tE, float[] tM, boolean[] nB, float[] nE, float[] nM) {
		double[] lp = row(tB, tE, tM, nB, nE, nM, alpha);
		double max = Double.NEGATIVE_INFINITY, sum = 0;
		for (int c = 0; c < 9; c++) {
			// A zero prior or G entry gives log 0 = -infinity, so that cell's posterior is exactly
			// 0.
			lp[c] += Math.log(prior[c / 3] * G[c / 3][c % 3]);
			max = Math.max(max, lp[c]);
		}
		for (int c = 0; c < 9; c++)
			sum += Math.exp(lp[c] - max);
		float[][] pg = new float[3][3];
		for (int c = 0; c < 9; c++)
			pg[c / 3][c % 3] = (float) (Math.exp(lp[c] - max) / sum);
		return pg;
	}

	/** Prints the profile log-likelihood of alpha on the loci given by present */
	public void printLikelihoodsForDebug() {
		for (int k = 1; k <= 20; k++)
			System.out.println(String.format("%.2f\t%.4f", k * 0.05, profile(k * 0.05)));
	}

	@Override
	public String getName() {
		return "GraphicalModel";
	}

	/** Log-likelihood of the present() loci at alpha a, maximised over prior and G from their start */
	private double profile(double a) {
		List<double[]> rows = new ArrayList<>();
		// Rows are rebuilt because the tumor likelihood and its cut both depend on a.
		for (int i = 0; i < Math.min(tB.length, maxPoints); i++)
			rows.add(row(tB[i], tE[i], tM[i], nB[i], nE[i], nM[i], a));
		// Every alpha starts EM from the same point, so a profile value does not depend on the
		// order of calls.
		prior = new double[] { 1 / 3.0, 1 / 3.0, 1 / 3.0 };
		for (int g = 0; g < 3; g++)
			G[g] = G0[g].clone();
		return em(rows, true);
	}

	/** EM for prior and G on fixed log-likelihood rows; returns the log-likelihood */
	private double em(List<double[]> rows, boolean holdHomShare) {
		double ll = Double.NEGATIVE_INFINITY;
		// With no loci, prior and G are left as they were.
		if (rows.isEmpty())
			return 0;
		double[] lw = new double[9], lp = new double[9];
		for (int it = 0; it < numIterations; it++) {
			double cur = 0;
			double[][] n = new double[3][3];
			for (int c = 0; c < 9; c++)
				lw[c] = Math.log(prior[c / 3] * G[c / 3][c % 3]);
			for (double[] r : rows) {
				double max = Double.NEGATIVE_INFINITY, sum = 0;
				for (int c = 0; c < 9; c++) {
					lp[c] = lw[c] + r[c];
					max = Math.max(max, lp[c]);
				}
				for (int c = 0; c < 9; c++)
					sum += lp[c] = Math.exp(lp[c] - max);
				for (int c = 0; c < 9; c++)
					n[c / 3][c % 3] += lp[c] / sum;
				// This is the log of the locus's summed likelihood (log-sum-exp).
				cur += max + Math.log(sum);
			}
			for (int g = 0; g < 3; g++) {
				double s = n[g][0] + n[g][1] + n[g][2];
				prior[g] = s / rows.size();
				// A normal genotype with no posterior weight keeps its previous G row instead of
				// 0/0.
				for (int h = 0; h < 3 && s > 0; h++)
					G[g][h] = n[g][h] / s;
			}
			// Only the total somatic change from a reference normal is learned. Its split between
			// h = 1 and h = 2 stays at homShare.
			if (holdHomShare) {
				double s = G[0][1] + G[0][2];
				G[0][1] = s * (1 - homShare);
				G[0][2] = s * homShare;
			}
			// The first pass never stops, because cur minus -infinity is infinite.
			boolean done = cur - ll < 1e-6;
			ll = cur;
			if (done)
				break;
		}
		return ll;
	}

	/** Log-likelihoods of one locus at alpha a, index 3g+h, the tumor part conditioned on passing minBAF */
	private double[] row(boolean[] tB, float[] tE, float[] tM, boolean[] nB, float[] nE, float[] nM, double a) {
		double[] r = new double[9];
		for (int g = 0; g < 3; g++) {
			// The normal part does not depend on h or a, and it is not cut.
			double normal = logReads(nB, nE, nM, g / 2.0, false);
			for (int h = 0; h < 3; h++)
				r[3 * g + h] = normal + logReads(tB, tE, tM, a * h / 2 + (1 - a) * g / 2, true);
		}
		return r;
	}

	/** log P(reads | alternative allele fraction f), less log P(passing minBAF) when cut */
	private double logReads(boolean[] isRef, float[] err, float[] mapErr, double f, boolean cut) {
		double ll = 0, pSum = 0;
		for (int i = 0; i < isRef.length; i++) {
			// At e = 0.75 a read is non-reference with probability 0.75 whatever f is. Beyond
			// that, f would pull the wrong way.
			double e = Math.min(err[i], 0.75), m = Math.min(mapErr[i], 1);
			double p = (1 - m) * (f * (1 - e / 3) + (1 - f) * e) + m * 0.75;
			// Clipping keeps both logs finite.
			p = Math.min(Math.max(p, 1e-12), 1 - 1e-12);
			ll += Math.log(isRef[i] ? 1 - p : p);
			pSum += p;
		}
		// With no reads, the result is 0 and no cut applies.
		return cut && isRef.length > 0 ? ll - logPass(isRef.length, pSum / isRef.length) : ll;
	}

	/** log P(at least minBAF * n of n reads non-reference), each with probability p */
	private double logPass(int n, double p) {
		// For example, minBAF 0.2f and n = 10 give minBAF*n = 2.00000003; the 1e-6 keeps k at 2
		// rather than 3.
		int k = (int) Math.ceil(minBAF * n - 1e-6);
		// Every depth passes, so the probability is 1.
		if (k <= 0)
			return 0;
		// sums the binomial tail on the side of k away from the mean, largest term first: P(X < k) or P(X >= k)
		boolean below = k <= n * p;
		int j = below ? k - 1 : k;
		// log(p/(1-p)) turns each step into a ratio of neighbouring binomial terms.
		double odds = Math.log(p) - Math.log1p(-p);
		double first = CombinatoricsUtils.binomialCoefficientLog(n, j) + j * Math.log(p) + (n - j) * Math.log1p(-p);
		double term = first, sum = 0;
		// Terms shrink away from the mean. Terms e^-40 below the first no longer change the sum.
		while (j >= 0 && j <= n && term > first - 40) {
			sum += Math.exp(term - first);
			term += below ? Math.log(j / (n - j + 1.0)) - odds : Math.log((n - j) / (j + 1.0)) + odds;
			j += below ? -1 : 1;
		}
		double tail = first + Math.log(sum);
		// log1p keeps precision when the lower tail is tiny.
		return below ? Math.log1p(-Math.exp(tail)) : tail;
	}
}
