/*
 * Holds one parent set per model variable, created empty in variable order for a model's buildDAG
 * to fill; getParentSet finds a set by linear search, and toString prints each variable's parent
 * count and parents.
 */
package org.lantetix.ngs.core.models;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.lantetix.ngs.core.entities.variables.Variable;
import org.lantetix.ngs.core.entities.variables.Variables;

/**
 * Directed acyclic graph over the model's variables: one parent set per variable.
 */
public class DAG {
    private final List<ParentSet> parentSets = new ArrayList<>();

    public DAG(Variables variables) {
        for (Variable var : variables.getListOfVariables())
            parentSets.add(new ParentSet(var));
    }

    public List<ParentSet> getParentSets() {
        return parentSets;
    }

    public ParentSet getParentSet(Variable var) {
        // Variable does not override equals, so the match is by identity: the argument must be the
        // very Variable object this DAG was built from, or get() throws NoSuchElementException.
        return parentSets.stream().filter(w -> w.getMainVar().equals(var)).findFirst().get();
    }

    @Override
    public String toString() {
        return "DAG\n" + parentSets.stream().map(ParentSet::toString).collect(Collectors.joining("\n"));
    }

    public static class ParentSet {
        private final Variable mainVar;
        private final List<Variable> parents = new ArrayList<>();

        ParentSet(Variable mainVar) {
            this.mainVar = mainVar;
        }

        public Variable getMainVar() {
            return mainVar;
        }

        public List<Variable> getParents() {
            return parents;
        }

        public void addParent(Variable var) {
            parents.add(var);
        }

        @Override
        public String toString() {
            return mainVar.getName() + " has " + parents.size() + " parent(s): " + parents;
        }
    }
}
