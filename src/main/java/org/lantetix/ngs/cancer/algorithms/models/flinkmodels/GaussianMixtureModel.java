/*
 * Gaussian mixture over a stream's attributes: a multinomial hidden variable becomes a parent of
 * every other variable. When the model is not diagonal, each attribute also takes later attributes
 * as parents, so the attributes are modelled jointly rather than independently. Both setters call
 * resetModel after changing a setting. main loads an ARFF file, fits a four-state diagonal
 * mixture, and prints the model, the DAG and the hidden variable's posterior.
 */
package org.lantetix.ngs.cancer.algorithms.models.flinkmodels;

import java.util.List;
import java.util.stream.Collectors;

import org.lantetix.ngs.core.entities.DistributionTypeEnum;
import org.lantetix.ngs.core.entities.variables.Variable;
import org.lantetix.ngs.core.io.fileio.ArffReader;
import org.lantetix.ngs.core.io.fileio.FileBasedStream;
import org.lantetix.ngs.core.models.DAG;
import org.lantetix.ngs.core.streams.Attributes;
import org.lantetix.ngs.core.streams.DataStream;
import org.lantetix.ngs.models.dynamic.models.Model;

public class GaussianMixtureModel extends Model implements FlinkModel {
    @Override
    public String getName() {
        return null;
    }
    private boolean diagonal;
    /**
     * Number of mixture components; two unless changed through the setter.
     */
    private int numStatesHiddenVar = 2;
    private Variable hiddenVar;

    public GaussianMixtureModel(Attributes attributes) {
        super(attributes);
        this.diagonal = true;
    }

    public GaussianMixtureModel(Attributes attributes, DistributionTypeEnum distType) {
        super(attributes, distType);
        this.diagonal = true;
    }

    protected void buildDAG() {

        this.hiddenVar = this.variables.newMultinomialVariable("HiddenVar", this.numStatesHiddenVar);

        dynamicDAG = new DAG(this.variables);

        // Every parent set except the hidden variable's own gets hiddenVar as a parent, making
        // each attribute conditional on the component.
        dynamicDAG.getParentSets().stream().filter(w -> !w.getMainVar().equals(hiddenVar)).forEach(w -> w.addParent(hiddenVar));

        if (!this.isDiagonal()) {
            List<Variable> modelAttributes = this.variables.getListOfVariables().stream().filter(w -> !w.equals(hiddenVar)).collect(Collectors.toList());
            // Attribute i takes every later attribute j as a parent. With attributes a, b and c, a
            // gets b and c and b gets c, so edges only point one way and no cycle forms.
            for (int i = 0; i < modelAttributes.size() - 1; ++i) {
                for (int j = i + 1; j < modelAttributes.size(); ++j) {
                    dynamicDAG.getParentSet(modelAttributes.get(i)).addParent(modelAttributes.get(j));
                }
            }
        }

    }

    public boolean isDiagonal() {
        return diagonal;
    }

    public GaussianMixtureModel setDiagonal(boolean diagonal) {
        this.diagonal = diagonal;
        this.resetModel();
        return this;
    }

    public int getNumStatesHiddenVar() {
        return numStatesHiddenVar;
    }

    public GaussianMixtureModel setNumStatesHiddenVar(int numStatesHiddenVar) {
        this.numStatesHiddenVar = numStatesHiddenVar;
        this.resetModel();
        return this;
    }

    public static void main(String[] args) {

        //Load the data streams
        String filename = args[0];
        ArffReader reader = new ArffReader();
        reader.loadFromFile(filename);

        DataStream data = new FileBasedStream(reader);


        GaussianMixtureModel gaussianMixture = new GaussianMixtureModel(data.getAttributes());
        gaussianMixture.setDiagonal(true);
        gaussianMixture.setNumStatesHiddenVar(4);

        // Learns the mixture parameters from the loaded stream before anything is printed.
        gaussianMixture.updateModel(data);

        System.out.println(gaussianMixture.getModel());

        System.out.println(gaussianMixture.getDAG());

        System.out.println("HiddenVar");
        System.out.println(""+gaussianMixture.getPosteriorDistribution("HiddenVar"));



    }

}
