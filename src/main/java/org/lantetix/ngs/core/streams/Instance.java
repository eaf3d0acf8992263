package org.lantetix.ngs.core.streams;

/**
 * One data row: a value per attribute.
 */
public interface Instance {
    Attributes getAttributes();

    double getValue(Attribute att);

    void setValue(Attribute att, double value);

    /**
     * Returns the values in attribute-index order.
     */
    double[] toArray();
}
