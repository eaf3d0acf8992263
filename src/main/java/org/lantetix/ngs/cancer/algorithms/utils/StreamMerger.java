/*
 * Combines two streams into one lazily, through a merging iterator wrapped as a spliterator.
 */
package org.lantetix.ngs.cancer.algorithms.utils;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class StreamMerger<T> {

    public Stream merge(Stream s1, Stream s2) {
        // Calling iterator() is terminal, so neither input stream can be reused afterwards.
        MergedIterator mergedIterator = new MergedIterator(s1.iterator(), s2.iterator());
        return StreamSupport.stream(new SpliteratorAdapter(mergedIterator), false);
    }
}
