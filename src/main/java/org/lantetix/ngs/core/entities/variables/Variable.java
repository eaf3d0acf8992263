/*
 * Description of one model variable: its name, distribution type, number of states and the data
 * attribute it reads from; toString gives the name alone, so lists of variables print as names.
 */
package org.lantetix.ngs.core.entities.variables;

import org.lantetix.ngs.core.entities.DistributionTypeEnum;
import org.lantetix.ngs.core.streams.Attribute;

/**
 * A model variable: an observed attribute, or a hidden multinomial variable (attribute null).
 */
public class Variable {
    private final String name;
    private final DistributionTypeEnum distType;
    /**
     * Meaningful for multinomial variables; attribute-backed variables are built with 0 by
     * Variables.
     */
    private final int numberOfStates;
    private final Attribute attribute;

    public Variable(String name, DistributionTypeEnum distType, int numberOfStates, Attribute attribute) {
        this.name = name;
        this.distType = distType;
        this.numberOfStates = numberOfStates;
        this.attribute = attribute;
    }

    public String getName() {
        return name;
    }

    public DistributionTypeEnum getDistributionType() {
        return distType;
    }

    public int getNumberOfStates() {
        return numberOfStates;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    @Override
    public String toString() {
        return name;
    }
}
