package org.lantetix.parallelization;

/**
 * Two-argument function, used here to pass a custom batching step.
 */
@FunctionalInterface
public interface Function2<A,B,R>{
 /* Abstract function that takes two arguments */
    R apply(A a, B b);
}
