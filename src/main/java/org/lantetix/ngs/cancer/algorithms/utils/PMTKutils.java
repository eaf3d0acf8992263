package org.lantetix.ngs.cancer.algorithms.utils;

import cern.colt.matrix.tdouble.DoubleMatrix1D;
import cern.colt.matrix.tdouble.DoubleMatrix2D;
import cern.colt.matrix.tdouble.algo.DenseDoubleAlgebra;
import cern.colt.matrix.tdouble.impl.DenseDoubleMatrix1D;
import cern.jet.math.tdouble.DoubleFunctions;

import org.apache.commons.math3.distribution.MultivariateNormalDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.special.Gamma;

public class PMTKutils {
    // Row-wise log(sum(exp(row))), computed stably by subtracting the row maximum first
    public static DoubleMatrix1D logsumexp(DoubleMatrix2D matrix, int dimension, int length) {
        DoubleMatrix2D logsum = matrix.copy();
        DoubleMatrix1D logsum_max = new DenseDoubleMatrix1D(length);
        DoubleMatrix1D returnValues = new DenseDoubleMatrix1D(length);

        if (dimension == 2) {
            for (int r = 0; r < length; r++) {
                // Index 0 of getMaxLocation is the max value; subtracting it keeps every exp at
                // most 1, e.g. row [1000, 1000] gives log(2) + 1000 instead of overflow.
                double values[] = logsum.viewRow(r).getMaxLocation();
                logsum_max.set(r, values[0]);
                logsum.viewRow(r).assign(DoubleFunctions.minus(values[0]));
                logsum.viewRow(r).assign(DoubleFunctions.exp);
                double sum = logsum.viewRow(r).zSum();
                // When the row max is itself infinite, subtracting it gives NaN, so the max is
                // returned alone.
                if (Double.isInfinite(values[0]))
                    returnValues.set(r, values[0]);
                else
                   returnValues.set(r, values[0] + Math.log(sum));
            }
        }
        return returnValues;
    }

    /**
     * Log of the multivariate gamma: dim(dim-1)/4 log pi plus the sum of logGamma(v + (1-j)/2) for
     * j = 1..dim.
     */
    public static double mvtGammaLn(double dim, double v) {
        double sum = (dim * (dim - 1) / 4) * Math.log(Math.PI);
        for (int j = 1; j <= dim; j++) {
            sum = sum + Gamma.logGamma(v + 0.5 * (1 - j));
        }
        return sum;
    }

    /**
     * Computes the log marginal likelihood of the Gaussian Inverse Wishart for 1
     * dimensional data points.
     *
     * @param muZero mean from NIW prior
     * @param psiZero covariance from NIW prior
     * @param nuZero Strength of prior for Psi
     * @param kappaZero Strength of prior for mu
     * @param x data point from training set
     * @param sigma0 variance
     * @return double
     */
    public static double gaussInvWishartLogprob1D(double muZero, double psiZero, double nuZero, double kappaZero,
           double x, double sigma0) {
        // The prior mean's spread is the variance scaled down by kappaZero, then converted to a
        // standard deviation.
        double sigma = Math.sqrt(sigma0/kappaZero);
        NormalDistribution nd = new NormalDistribution(muZero, sigma);
        double logprob = (nd.logDensity(x));

        int dim = 1; // dim = columns of muZero
        // Log normaliser of the inverse-Wishart, for dim = 1: nu/2 log 2 + logGamma(nu/2).
        double term0 = nuZero * dim/2.0 * Math.log(2) + mvtGammaLn(dim, nuZero/2);
        double term1 = -(nuZero/2) * Math.log(psiZero);

        // Inverse-Wishart log density of sigma0 added on top of the normal term.
        double logprob_term1 = -((nuZero + dim + 1)/2) * Math.log(sigma0);
        double logprob_term2 = -(0.5 * (1/sigma0)*psiZero) - (term0 + term1);
        logprob = logprob + logprob_term1 + logprob_term2;
        return logprob;
    }

    /**
     * Computes the Gaussian Inverse Wishart Log Probability
     *
     * @param muZero mean from NIW prior
     * @param psiZero covariance from NIW prior
     * @param nuZero Strength of prior for Psi
     * @param kappaZero Strength of prior for mu
     * @param x data point feature vector from training set
     * @param sigma0 covariance matrix
     * @return double
     */
    public static double gaussInvWishartLogprob(DoubleMatrix1D muZero, DoubleMatrix2D psiZero, double nuZero, double kappaZero,
                                                DoubleMatrix1D x, DoubleMatrix2D sigma0) {
        // Copy first so the caller's covariance matrix is not divided in place.
        DoubleMatrix2D sigma0d = sigma0.copy().assign(DoubleFunctions.div(kappaZero));
        MultivariateNormalDistribution nd = new MultivariateNormalDistribution(muZero.toArray(), sigma0d.toArray());
        // Density is taken then logged, so very small densities underflow to negative infinity.
        double logprob = Math.log(nd.density(x.toArray()));
        double dim = psiZero.columns();
        DenseDoubleAlgebra ddA = new DenseDoubleAlgebra();
        double term0 = nuZero * dim / 2.0 * Math.log(2) + mvtGammaLn(dim, nuZero / 2);
        double term1 = -(nuZero / 2) * Math.log(ddA.det(psiZero));
        double logprob_term1 = -((nuZero + dim + 1) / 2) * Math.log(ddA.det(sigma0));
        DoubleMatrix2D invSigma = ddA.inverse(sigma0);
        double logprob_term2 = -(0.5 * ddA.trace(ddA.mult(psiZero, invSigma))) - (term0 + term1);
        logprob = logprob + logprob_term1 + logprob_term2;

        return logprob;
    }

}
