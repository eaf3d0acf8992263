package org.lantetix.ngs.cancer.algorithms.paired;

import org.lantetix.ngs.cancer.algorithms.paired.model.Call;
import org.lantetix.ngs.cancer.algorithms.utils.Utils;

/**
 * A candidate somatic allele with its read counts in the normal (K1 of N1) and the tumor (K2 of N2).
 */
public class SomaticCall extends Call {
	private static final long serialVersionUID = -4969474400957254106L;
	public int K1, N1, K2, N2;
	public double p_snv = 0;

	public SomaticCall(String ref_seq, String chr) {
		super(ref_seq, chr);
	}

	public SomaticCall(Byte alt, String ref_seq, String chr) {
		super(ref_seq, chr);
		this.alt = alt;
	}

	/**
	 * Posterior probability that the allele is somatic. Four hypotheses, each weighted by its prior:
	 * reference in both samples, somatic (reference normal, mutation rate p_mutation in the tumor),
	 * germline heterozygous and germline homozygous alternative. Reads that disagree with a homozygous
	 * genotype are read errors with a Beta(beta_alpha, beta_beta) rate; where the tumor carries the allele
	 * its fraction is unknown (tumor purity, copy number) and uniform; a heterozygous normal shows it in
	 * half of its reads. BetaBinomialPdf leaves out the binomial coefficient, which every hypothesis shares.
	 */
	public double GetSomaticProbability() {
		// These are the error likelihoods when a sample is homozygous reference: its K disagreeing
		// reads are errors.
		double err1 = Math.log(Utils.BetaBinomialPdf(N1, K1, Param.beta_alpha, Param.beta_beta));
		double err2 = Math.log(Utils.BetaBinomialPdf(N2, K2, Param.beta_alpha, Param.beta_beta));
		// Beta(1,1) is uniform, which gives an unknown tumor allele fraction.
		double any2 = Math.log(Utils.BetaBinomialPdf(N2, K2, 1, 1));
		double[] h = {
				Math.log(Param.prior_hom * (1 - Param.p_mutation)) + err1 + err2,
				Math.log(Param.prior_hom * Param.p_mutation) + err1 + any2,
				Math.log(Param.prior_het) + N1 * Math.log(0.5) + any2,
				Math.log(Param.prior_homvar) + Math.log(Utils.BetaBinomialPdf(N1, N1 - K1, Param.beta_alpha, Param.beta_beta))
						+ Math.log(Utils.BetaBinomialPdf(N2, N2 - K2, Param.beta_alpha, Param.beta_beta)) };
		double max = Math.max(Math.max(h[0], h[1]), Math.max(h[2], h[3]));
		double sum = 0;
		for (double x : h)
			sum += Math.exp(x - max);
		// Only the somatic share is returned. Subtracting max keeps exp from underflowing.
		return Math.exp(h[1] - max) / sum;
	}

	@Override
	public String toString() {
		return super.toString() + "\tp=" + p_snv + "\tnormal=" + K1 + "/" + N1 + "\ttumor=" + K2 + "/" + N2;
	}
}
