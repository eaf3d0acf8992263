package org.lantetix.ngs.cancer.algorithms.utils;

public class MathFunctions {
    /**
     * Natural log ratio; N = 0 gives negative infinity and a negative N gives NaN.
     */
    public static double log2(int N) {
        // calculate log2 N indirectly
        // using log() method
        double result = (Math.log(N) / Math.log(2));

        return (result);
    }
}
