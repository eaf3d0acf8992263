/*
 * Wraps Commons Math logGamma as a Colt DoubleFunction so matrices can apply it element-wise.
 */
package org.lantetix.ngs.cancer.algorithms.utils;

import cern.colt.function.tdouble.DoubleFunction;

import org.apache.commons.math3.special.Gamma;

public class GammaLnFunction implements DoubleFunction {
  public double apply(double a) {
    return Gamma.logGamma(a);
  }
}
