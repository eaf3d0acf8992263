package org.lantetix.ngs.cancer.algorithms.utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Percentile implements Serializable {

    private static final long serialVersionUID = -8091216485095130416L;
    /**
     * Always kept in (0, 100] by setPercentile.
     */
    private double percentile = 0.0;

    public Percentile() {
        this(50.0);
    }

    public Percentile(double p) {
        setPercentile(p);
    }

    /**
     * Returns an estimate of the <code>p</code>th percentile of the values
     * in the input array, interpolating between array values. Does not change
     * the ordering of the array.
     *
     * @param values array of cataset values
     * @param p the requested percentile (scaled from 0 - 100)
     * @return the percentile value of the values
     * @throws IllegalArgumentException if <code>values</code> is null
     * @throws IllegalArgumentException if p <= 0 or p > 100
     */
    public float calculatePercentile(float[] values, double p) {
        //check if p is out of bounds (0,100]
        if (p > 100 || p <= 0.0) {
            throw new IllegalArgumentException (
                "invalid quantile value: " + p);
        }

        //values checks
        if (values == null) throw new IllegalArgumentException("input value array is null");
        int length = values.length;
        if(length == 0) return Float.NaN;
        if(length == 1) return values[0]; //always return single value for n = 1

        double n = length;
        // Position uses the (n+1) rule, e.g. p = 50, n = 4 gives pos 2.5, halfway between the 2nd
        // and 3rd sorted values.
        double pos = p * (n + 1) / 100;
        double fpos = Math.floor(pos);
        int intPos = (int) fpos;
        double dif = pos - fpos;
        float[] sorted = new float[length];
        System.arraycopy(values, 0, sorted, 0, length);
        // Sorting a copy leaves the caller's array order unchanged.
        Arrays.sort(sorted);

        // Positions outside [1, n) clamp to the smallest or largest value, so intPos - 1 and
        // intPos stay in range below.
        if (pos < 1) {
            return sorted[0];
        }
        if (pos >= n) {
            return sorted[length - 1];
        }
        // intPos is 1-based, hence the minus one.
        double lower = sorted[intPos - 1];
        double upper = sorted[intPos];
        return (float) (lower + dif * (upper - lower));

    }

    /**
     * Returns an estimate of the <code>p</code>th percentile of the values
     * in the input list, interpolating between values. Does not change
     * the ordering of the list.
     *
     * @param values list of cataset values
     * @param p the requested percentile (scaled from 0 - 100)
     * @return the percentile value of the values
     * @throws IllegalArgumentException if <code>values</code> is null
     * @throws IllegalArgumentException if p <= 0 or p > 100
     */
    public float calculatePercentile(List<Float> values, double p) {
        //check if p is out of bounds (0,100]
        if (p > 100 || p <= 0.0) {
            throw new IllegalArgumentException (
                    "invalid quantile value: " + p);
        }

        //values checks
        if (values == null) throw new IllegalArgumentException("input value array is null");
        int length = values.size();
        if(length == 0) return Float.NaN;
        if(length == 1) return values.get(0); //always return single value for n = 1

        double n = length;
        // Same (n+1) positioning as the array version.
        double pos = p * (n + 1) / 100;
        double fpos = Math.floor(pos);
        int intPos = (int) fpos;
        double dif = pos - fpos;
        float[] sorted = new float[length];
        // The conversion yields a fresh array, replacing the one allocated above; the sort does
        // not touch the list.
        sorted = org.lantetix.ngs.cancer.Utils.arrayListToFloatArray(values);
        Arrays.sort(sorted);

        if (pos < 1) {
            return sorted[0];
        }
        if (pos >= n) {
            return sorted[length - 1];
        }
        double lower = sorted[intPos - 1];
        double upper = sorted[intPos];
        return (float) (lower + dif * (upper - lower));

    }


    /**
     * Same as calculatePercentile(float[], double) except takes into account the assumption that values array is already sorted.
     * @param values values must be sorted.
     * @param p quantile value scaled from 0 to 100.
     * @return quantile value.
     */
    public float calculatePercentileSorted (float[] values, double p) {

        //check if p is out of bounds (0,100]
        if (p > 100 || p <= 0.0) {
            throw new IllegalArgumentException (
                    "invalid quantile value: " + p);
        }

        //values checks
        if (values == null) throw new IllegalArgumentException("input value array is null");
        int length = values.length;
        if(length == 0) return Float.NaN;
        if(length == 1) return values[0]; //always return single value for n = 1

        double n = length;
        // No sort here; unsorted input gives a meaningless result.
        double pos = p * (n + 1) / 100;
        double fpos = Math.floor(pos);
        int intPos = (int) fpos;
        double dif = pos - fpos;
        float[] sorted = new float[length];
        System.arraycopy(values, 0, sorted, 0, length);

        if (pos < 1) {
            return sorted[0];
        }

        if (pos >= n) {
            return sorted[length - 1];
        }

        double lower = sorted[intPos - 1];
        double upper = sorted[intPos];
        return (float) (lower + dif * (upper - lower));
    }

    /**
     * Returns the stored percentile value.
     * @return percentile
     */
    public double getQuantile() {
        return percentile;
    }

    /**
     * Sets the stored percentile value.
     * @param p the percentile value (scaled from 0 - 100)
     * @throws IllegalArgumentException if p <= 0 or p > 100.
     */
    public void setPercentile(double p) {
        if(p <= 0.0 || p > 100) {
            throw new IllegalArgumentException
                    ("Illegal quantile value: " + p);
        }
        this.percentile = p;
    }

}
