/*
 * Maps each value to its log density under one normal distribution fixed at construction, as a
 * Colt DoubleFunction.
 */
package org.lantetix.ngs.cancer.algorithms.utils;

import cern.colt.function.tdouble.DoubleFunction;

import org.apache.commons.math3.distribution.NormalDistribution;

public class GaussLnFunction implements DoubleFunction {
  NormalDistribution nd;

  public GaussLnFunction(double mu, double sigma) {
    nd = new NormalDistribution(mu, sigma);
  }

  public double apply(double a) {
    return nd.logDensity(a);
  }
}
