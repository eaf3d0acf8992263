/*
 * In-memory instance collection; the default iterator walks getList(), so iteration sees whatever
 * list an implementation returns at that moment.
 */
package org.lantetix.ngs.core.streams;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Instances held in memory.
 */
public interface LoadedData<T extends Instance> extends Iterable<T> {
    int getNumInstances();

    T getSpecificInstance(int i);

    List<T> getList();

    Attributes getAttributes();

    void close();

    boolean isRestartable();

    void restart();

    Stream<T> stream();

    @Override
    default Iterator<T> iterator() {
        return getList().iterator();
    }
}
