package org.lantetix.ngs.cancer.algorithms.models.flinkmodels;

import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.utils.ParameterTool;

/**
 * Streaming Gaussian mixture model on Flink, as built by ModelFactory.getFlinkModel.
 */
public class StreamGMM implements FlinkModel {
    /**
     * The environment and parameters are accepted but not kept, so this model holds no state.
     */
    public StreamGMM(ExecutionEnvironment env, ParameterTool params) {
    }

    @Override
    public String getName() {
        return "StreamGMM";
    }
}
