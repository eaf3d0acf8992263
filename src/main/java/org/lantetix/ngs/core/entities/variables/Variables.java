/*
 * Builds a model's variables: one per attribute, in attribute order and all of one distribution
 * type, followed by any multinomial variables appended later.
 */
package org.lantetix.ngs.core.entities.variables;

import java.util.ArrayList;
import java.util.List;

import org.lantetix.ngs.core.entities.DistributionTypeEnum;
import org.lantetix.ngs.core.streams.Attribute;
import org.lantetix.ngs.core.streams.Attributes;

/**
 * The variables of a model: one per attribute, then the ones added by name.
 */
public class Variables {
    private final List<Variable> list = new ArrayList<>();

    public Variables(Attributes atts, DistributionTypeEnum distType) {
        for (Attribute att : atts.getList())
            list.add(new Variable(att.getName(), distType, 0, att));
    }

    public Variable newMultinomialVariable(String name, int states) {
        // A null attribute marks the variable as hidden; appending keeps attribute variables first
        // in the live list that getListOfVariables returns.
        Variable var = new Variable(name, DistributionTypeEnum.MULTINOMIAL, states, null);
        list.add(var);
        return var;
    }

    public List<Variable> getListOfVariables() {
        return list;
    }
}
