package com.calvodex.rmp.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Items to go through once, together with how many there are.
 */
public class IterableWithSize<T> implements Iterable<T> {

	private final Iterable<T> items;
	private final int size;

	public IterableWithSize(Collection<T> items) {
		// The size is taken now. Items added to the collection later are still iterated but not
		// counted.
		this(items, items.size());
	}

	/**
	 * The size is not checked against the items. Callers give the number of items the iteration
	 * will yield.
	 */
	public IterableWithSize(Iterable<T> items, int size) {
		this.items = items;
		this.size = size;
	}

	public int size() {
		return size;
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
