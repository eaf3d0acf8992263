/*
 * Pairs a numeric batch identifier with the elements of that batch, keeping the list reference
 * exactly as it was passed in.
 */
package org.lantetix.parallelization;

import java.util.List;

public class Batch<T> {


    double batchID;
    List<T> elements;

    public Batch(double batchID, List<T> elements) {
        this.batchID = batchID;
        this.elements = elements;
    }

    public double getBatchID() {
        return batchID;
    }

    public List<T> getElements() {
        return elements;
    }
}
