/*
 * Clamps a value from below: anything at or under the threshold becomes the threshold, e.g.
 * threshold 0 maps -3 to 0.
 */
package org.lantetix.ngs.cancer.algorithms.utils;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class VectorMax implements UnivariateFunction {
    private double threshold = 0;

    public VectorMax(double threshold) {
        this.threshold = threshold;
    }

    public double value(double x) throws IllegalArgumentException {
        if (x <= threshold) return this.threshold;
        return x;
    }
}
