package org.lantetix.ngs.core.streams;

/**
 * A source of instances to learn from, with their attributes.
 */
public interface DataStream extends Iterable<Instance> {
    /**
     * Attribute order matches the value order of the instances.
     */
    Attributes getAttributes();
}
