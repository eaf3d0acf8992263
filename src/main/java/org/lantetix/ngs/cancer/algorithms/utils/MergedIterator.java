package org.lantetix.ngs.cancer.algorithms.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Takes elements from two iterators in turn; once one runs out, the rest of the other follows.
 */
public class MergedIterator<T> implements Iterator<T> {
	private final Iterator<T> first;
	private final Iterator<T> second;
	private boolean takeFirst = true;

	public MergedIterator(Iterator<T> first, Iterator<T> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean hasNext() {
		return first.hasNext() || second.hasNext();
	}

	@Override
	public T next() {
		// Takes from first on its turn or when second is empty. For example, a,b,c with x gives
		// a,x,b,c.
		Iterator<T> it = (takeFirst && first.hasNext()) || !second.hasNext() ? first : second;
		if (!it.hasNext()) throw new NoSuchElementException();
		// After taking from second, it is first's turn again.
		takeFirst = it != first;
		return it.next();
	}
}
