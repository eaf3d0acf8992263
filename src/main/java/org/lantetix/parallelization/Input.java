package org.lantetix.parallelization;

import lombok.NonNull;

/**
 * isFlink is final and always true. flinkMode defaults to the literal "FlinkLocal".
 */
public class Input<T> {

    @NonNull private T input;
    // Flink or no flink
    private final boolean isFlink = true;

    // Local or Cluster
    @NonNull private String flinkMode = "FlinkLocal";

}
