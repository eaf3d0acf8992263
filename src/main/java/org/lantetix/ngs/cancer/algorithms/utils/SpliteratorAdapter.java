/*
 * Wraps an iterator as an ordered spliterator so it can back a Java stream; the size estimate
 * Long.MAX_VALUE means unknown, and splitting is left to the base class.
 */
package org.lantetix.ngs.cancer.algorithms.utils;

import java.util.Iterator;
import java.util.Spliterators;
import java.util.function.Consumer;

/**
 * An ordered spliterator over an iterator of unknown size.
 */
public class SpliteratorAdapter<T> extends Spliterators.AbstractSpliterator<T> {
	private final Iterator<T> iterator;

	public SpliteratorAdapter(Iterator<T> iterator) {
		super(Long.MAX_VALUE, ORDERED);
		this.iterator = iterator;
	}

	@Override
	public boolean tryAdvance(Consumer<? super T> action) {
		if (!iterator.hasNext()) return false;
		action.accept(iterator.next());
		return true;
	}
}
