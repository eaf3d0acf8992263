/*
 * Flink model that takes an execution environment and parameters, keeps neither, and only reports
 * its name, KMeansAIO.
 */
package org.lantetix.ngs.cancer.algorithms.models.flinkmodels;

import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.utils.ParameterTool;

/**
 * K-means model on Flink, as built by ModelFactory.getFlinkModel.
 */
public class KMeansAIO implements FlinkModel {
    public KMeansAIO(ExecutionEnvironment env, ParameterTool params) {
    }

    @Override
    public String getName() {
        return "KMeansAIO";
    }
}
