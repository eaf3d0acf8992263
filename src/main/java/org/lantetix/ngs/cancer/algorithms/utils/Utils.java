package org.lantetix.ngs.cancer.algorithms.utils;

import java.util.Arrays;
import java.util.Random;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.special.Gamma;

public class Utils {

    /**
     * Beta-binomial probability without the binomial coefficient term, so it is proportional to
     * the pmf, not normalised.
     */
    public static double BetaBinomialPdf(int sumOfCounts, int x, double alpha0, double beta0) { //N = total sumOfCounts
        return Math.exp(Beta.logBeta(x + alpha0, sumOfCounts - x + beta0) - Beta.logBeta(alpha0, beta0));
    }

    public static void main(String[] args) {
    }

    /**
     * Strips a 3-character prefix only when the name is longer than 3, so "chr1" becomes "1" and
     * "X" stays "X"; X, Y and M map to 23, 24, 25, other names must parse as integers or
     * NumberFormatException is thrown.
     */
    public static int ChrAsInt(String chr) {
        String chrNum = chr;
        if (chr.length() > 3) {
            chrNum = chr.substring(3, chr.length());
        }

        if (chrNum.equalsIgnoreCase("X") || (chrNum.equalsIgnoreCase("chrx"))) {
            return 23;
        } else if (chrNum.equalsIgnoreCase("Y") || (chrNum.equalsIgnoreCase("chry"))) {
            return 24;
        } else if (chrNum.equalsIgnoreCase("M") || (chrNum.equalsIgnoreCase("chrm"))) {
            return 25;
        } else {
            return Integer.parseInt(chrNum);
        }
    }

    public static DoubleStream StreamArrayRealVector(ArrayRealVector arv) {
        // Streams the vector's backing array directly, without copying.
        DoubleStream ds = Arrays.stream(arv.getDataRef());
        return ds;
    }

    public static ArrayRealVector logRealVector (ArrayRealVector arv) {
        // Non-positive entries become NaN or negative infinity.
        ArrayRealVector logRealVec = new ArrayRealVector(Arrays.stream(arv.getDataRef()).map(d -> (Math.log(d))).toArray());
        return logRealVec;
    }

    /**
     * Draws a single Poisson-distributed value by rejection sampling, trying at most
     * nSamples candidates.
     * @param mean double value which will be used for both mean and variance
     * @param nSamples int value for the maximum number of candidates to try
     * @return double of value drawn from Poisson Distribution, or mean if no candidate was accepted
     */
    public static double generatePoissonRandom(double mean, int nSamples) {
        double canA, canB, c, urnd1, urnd2, randomPoint, lnB, invRandomPoint;
        // Rejection constants depend on mean; mean must be positive and large enough for log(canA)
        // to be defined (canA > 0 needs mean above about 4.38).
        canA = 0.767 - 3.36/mean;
        canB = Math.PI/Math.sqrt(3.0*mean);
        c = canB*mean;
        lnB = Math.log(canA) - mean - Math.log(canB);
        // New unseeded Random on each call, so results are not reproducible.
        Random r = new Random();
        for (int i=0;i<nSamples;i++) {
            urnd1 = r.nextDouble();
            // Logistic inverse transform of a uniform; urnd1 = 0 yields an infinite point.
            invRandomPoint = (1.0-urnd1)/urnd1;
            randomPoint = (c-Math.log(invRandomPoint))/canB;
            // Candidates round to the nearest integer and negatives are rejected.
            if (Math.floor(randomPoint+0.5) >= 0) {
                urnd2 = r.nextDouble();
                if (c - canB*randomPoint + Math.log(urnd2/(1+Math.exp(c - canB*randomPoint))/(1.0+Math.exp(c - canB*randomPoint))) <=
                        lnB + Math.floor(randomPoint + 0.5)*Math.log(mean) - Gamma.logGamma(Math.floor(randomPoint + 0.5) + 1)) {
                    return Math.floor(randomPoint +0.5);
                }
            }
        }
        // Fallback when every candidate was rejected, so the result may be non-integer.
        return mean;
    }
}
