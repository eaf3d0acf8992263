package org.lantetix.ngs.cancer.algorithms.models.flinkmodels;

import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.utils.ParameterTool;

/**
 * Variational Bayes Gaussian mixture model on Flink, as built by ModelFactory.getFlinkModel.
 */
public class MixGaussVarBayes implements FlinkModel {
    /**
     * The environment and parameters are accepted but not kept, so no fitting state exists here.
     */
    public MixGaussVarBayes(ExecutionEnvironment env, ParameterTool params) {
    }

    @Override
    public String getName() {
        return "MixGaussVarBayes";
    }
}
