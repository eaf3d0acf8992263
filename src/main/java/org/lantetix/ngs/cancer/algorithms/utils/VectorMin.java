/*
 * Clamps a value from above: anything at or over the threshold becomes the threshold, e.g.
 * threshold 1 maps 5 to 1.
 */
package org.lantetix.ngs.cancer.algorithms.utils;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class VectorMin implements UnivariateFunction {
    private double threshold = 0;

    public VectorMin(double threshold) {
        this.threshold = threshold;
    }

    public double value(double x) throws IllegalArgumentException {
        if (x >= threshold) return this.threshold;
        return x;
    }
}
