package org.lantetix.ngs.cancer.algorithms.util;

import org.apache.commons.math3.special.Beta;

public class Utils {

	/**
	 * Beta-binomial term without the binomial coefficient:
	 * \frac{B(k+a, n-k+b)}{B(a,b)}
	 * 
	 * with ``B(*,*)`` the Beta function, and ``k`` 
	 * the variable we wish to compute the value for.
	 * 
	 * @param n integer, number of tests in the binomial test
	 * @param k integer, value of the variable
	 * @param a float, alpha parameter of the distribution
	 * @param b float, beta parameter of the distribution
	 * @return 	B(k+a, n-k+b) / B(a,b)
	 */
	public static double BetaBinomialPdf(int n, int k, double a, double b){
		// Working in log space keeps the ratio finite where each Beta value alone would underflow
		// to zero; the binomial coefficient is left to the caller.
		return Math.exp(Beta.logBeta(k+a, n-k+b) - Beta.logBeta(a,b));
	}
	
	public static void main(String[] args) {
	}
	
	/**
	 * Returns an integer representation of a chromosome. Chr1-22: 1-22, ChrX = 23, ChrY = 24, ChrM = 25.
	 * @param chrom Full name of the chromosome.
	 * @return Int representation of the chromosome.
	 */
	public static int ChrAsInt(String chrom){
		String schrom = chrom;
		// Names longer than three characters lose their first three characters, so "chr7" gives
		// "7" and "chrX" gives "X"; shorter names such as "12" or "X" are used whole.
		if (chrom.length() > 3){
			schrom = chrom.substring(3, chrom.length());
		}

		if (schrom.equalsIgnoreCase("X") || schrom.equalsIgnoreCase("chrx"))
			return 23;
		if (schrom.equalsIgnoreCase("Y") || schrom.equalsIgnoreCase("chry"))
			return 24;
		if (schrom.equalsIgnoreCase("M") || schrom.equalsIgnoreCase("chrm"))
			return 25;
		// Any other text, such as an unprefixed "MT" or a contig suffix, makes parseInt throw
		// NumberFormatException; a null name throws before this point.
		return Integer.parseInt(schrom);
	}
	
	
}
