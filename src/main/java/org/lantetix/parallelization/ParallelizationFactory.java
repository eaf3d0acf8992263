/*
 * Chooses a Parallelization implementation by type name. The constructor normalises the requested
 * type and keeps a design string. getParallelization builds its result from the type it is handed,
 * passing along the design and the Params set through setParams.
 */
package org.lantetix.parallelization;

import org.lantetix.ngs.cancer.algorithms.xtended.Params;

public class ParallelizationFactory {

    private static final String ABStream = "ABStream";
    private static final String ABFlink = "ABFlink";
    private static final String ForkJoin = "ForkJoin";
    private static final String JavaStream = "JavaStream";
    private static final String FlinkLocal = "FlinkLocal";
    private static final String FlinkDistributed = "FlinkDistibuted";

    private String parallelType;
    private String design;
    private Params params;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public ParallelizationFactory() {
    }

    /**
     * Matching here ignores case, so "forkjoin" is kept as written while "Spark" becomes ABStream;
     * a null type throws NullPointerException.
     */
    public ParallelizationFactory(String parallelType, String design) {

        // Unknown types fall back to ABStream
        if(!parallelType.equalsIgnoreCase(ForkJoin) && !parallelType.equalsIgnoreCase(ABStream) && !parallelType.equalsIgnoreCase(FlinkLocal)  && !parallelType.equalsIgnoreCase(FlinkDistributed))
            this.parallelType = ABStream;
        else this.parallelType = parallelType;

        this.design = design;
    }

    public Parallelization getParallelization(String type){

        // Any type other than the two names handled below, such as FlinkLocal, yields this
        // default.
        Parallelization parallelization = new BaseParallization<>();

        // String switch matching is case-sensitive, so "abstream" falls to the default, and a null
        // type throws NullPointerException.
        switch (type){
            case ABStream:
                parallelization = new ABStreamParallization(this.design, this.params);
                break;

            case ForkJoin:
                parallelization = new ForkJoinParallelization(this.design);
                ((ForkJoinParallelization)parallelization).setParams(getParams());
                break;

        }

        return parallelization;
    }




}
