/*
 * Parallelization from batches of LocusEvidence to batches of Call, holding a Flink
 * ExecutionEnvironment and Params supplied at construction. The ParameterTool is set separately
 * through setParam. Run does nothing, and map and reduce return null.
 */
package org.lantetix.parallelization;

import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.utils.ParameterTool;
import org.lantetix.ngs.cancer.algorithms.paired.LocusEvidence;
import org.lantetix.ngs.cancer.algorithms.paired.model.Call;
import org.lantetix.ngs.cancer.algorithms.xtended.Params;

public class FlinkParallelization implements Parallelization<Batch<LocusEvidence>, Batch<Call>> {

    private ExecutionEnvironment env;
    private ParameterTool param;
    private Params params;


    public ParameterTool getParam() {
        return param;
    }

    public void setParam(ParameterTool param) {
        this.param = param;
    }

    /**
     * The args array is not read, so param stays null until setParam is called.
     */
    public FlinkParallelization(String[] args, Params params, ExecutionEnvironment env) {
        this.env = env;
        this.params = params;
    }

    @Override
    public void Run() {

    }

    @Override   // Take Batch<LocusEvidence> and returns a: Batch<Call>
    public Batch<Call> map(Batch<LocusEvidence> data) {
        return null;
    }

    @Override
    public Batch<Call> reduce(Batch<Call>... batch) {
        return null;
    }




}
