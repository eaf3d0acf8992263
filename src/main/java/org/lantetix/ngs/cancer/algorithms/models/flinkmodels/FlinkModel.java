/*
 * Default helpers for Flink models: parse arguments into a ParameterTool, then pass it to getENV,
 * which returns the execution environment with those parameters registered globally.
 */
package org.lantetix.ngs.cancer.algorithms.models.flinkmodels;

import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.utils.ParameterTool;
import org.lantetix.ngs.cancer.algorithms.models.Model;

public interface FlinkModel extends Model {
    default ParameterTool getParameterTool(String [] args){
        return ParameterTool.fromArgs(args);
    }
    default ExecutionEnvironment getENV(ParameterTool params){
        ExecutionEnvironment env;
        // set up execution environment
        env = ExecutionEnvironment.getExecutionEnvironment();
        env.getConfig().setGlobalJobParameters(params);
        return env;
    }
}
