/*
 * Stores an instance's values by attribute index: getValue and setValue use values[att.getIndex()]
 * directly, so the array needs a slot for every attribute index.
 */
package org.lantetix.ngs.core.streams;

import java.io.Serializable;

/**
 * An instance that holds its values in an array indexed by attribute.
 */
public class DataInstance implements Instance, Serializable {
    private final Attributes atts;
    private final double[] values;

    public DataInstance(Attributes atts, double[] values) {
        this.atts = atts;
        this.values = values;
    }

    @Override
    public Attributes getAttributes() {
        return atts;
    }

    @Override
    public double getValue(Attribute att) {
        return values[att.getIndex()];
    }

    @Override
    public void setValue(Attribute att, double value) {
        values[att.getIndex()] = value;
    }

    @Override
    public double[] toArray() {
        // Returns a copy, so callers cannot change the stored values through it.
        return values.clone();
    }
}
