/*
 * Generic Parallelization built from a design string; as in its base class, Run does nothing and
 * map and reduce return null.
 */
package org.lantetix.parallelization;

import org.lantetix.ngs.cancer.algorithms.xtended.Params;

public class ForkJoinParallelization<T,R> extends BaseParallization<T, R> implements Parallelization<T, R> {

    /**
     * Design name passed in by the factory.
     */
    private  String design;

    public ForkJoinParallelization(String design) {
        super();
        this.design = design;
    }

    @Override
    public void Run() {

    }

    @Override
    public R map(T t) {
        return null;
    }

    @Override
    public R reduce(R... ts) {
        return null;
    }

    public void setParams(Params params) {
    }
}
