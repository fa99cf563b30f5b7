/*
 * Passes on the elements of the source iterator until maxCount of them have been returned or the
 * source runs out; a maxCount of zero or below yields nothing.
 */
package ch.ethz.dcg.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields at most maxCount elements of another iterator.
 */
public class BoundedIterator<T> implements Iterator<T> {
	private final Iterator<T> source;
	private int left;

	public BoundedIterator(Iterator<T> source, int maxCount) {
		this.source = source;
		this.left = maxCount;
	}

	public boolean hasNext() {
		return left > 0 && source.hasNext();
	}

	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		left--;
		return source.next();
	}
}
