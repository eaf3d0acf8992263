/*
 * Instance that carries no data: getAttributes and toArray return null, every attribute value
 * reads as 0, and setValue discards the value it is given.
 */
package org.lantetix.parallelization;

import org.lantetix.ngs.core.streams.Attribute;
import org.lantetix.ngs.core.streams.Attributes;
import org.lantetix.ngs.core.streams.Instance;

public class FlinkEvidence implements Instance{
    @Override
    public Attributes getAttributes() {
        return null;
    }

    @Override
    public double getValue(Attribute att) {
        return 0;
    }

    @Override
    public void setValue(Attribute att, double value) {

    }

    @Override
    public double[] toArray() {
        return null;
    }
}
