/*
 * Keeps instances in an ArrayList in insertion order; close and restart do nothing, and
 * isRestartable is true because the list can be iterated again from the start.
 */
package org.lantetix.ngs.core.streams;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Instances held in a list that grows with add.
 */
public class LoadedDataList<T extends Instance> implements LoadedData<T> {
    private final Attributes atts;
    private final List<T> list = new ArrayList<>();

    public LoadedDataList(Attributes atts) {
        this.atts = atts;
    }

    public void add(T instance) {
        list.add(instance);
    }

    @Override
    public int getNumInstances() {
        return list.size();
    }

    @Override
    public T getSpecificInstance(int i) {
        return list.get(i);
    }

    @Override
    public List<T> getList() {
        // The internal list itself is returned, so changes made through it alter this data set and
        // its iteration.
        return list;
    }

    @Override
    public Attributes getAttributes() {
        return atts;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isRestartable() {
        return true;
    }

    @Override
    public void restart() {
    }

    @Override
    public Stream<T> stream() {
        return list.stream();
    }
}
