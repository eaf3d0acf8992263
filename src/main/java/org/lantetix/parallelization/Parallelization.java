/*
 * Contract for a parallel job: run it, map one input, reduce many results.
 */
package org.lantetix.parallelization;

public interface Parallelization<T,R> {

    void Run();
    R map(T t);
    R reduce(R... ts);

}
