/*
 * Default Parallelization whose Run does nothing and whose map and reduce return null; the factory
 * returns it for any type it does not match.
 */
package org.lantetix.parallelization;

public class BaseParallization<T, R> implements Parallelization<T, R> {

    protected Object Params;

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




}
