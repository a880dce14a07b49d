package com.calvodex.rmp.util.tuple;

import com.calvodex.rmp.util.IterableWithSize;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list of pairs that can be sorted on the first values and searched by a first value.
 */
public class TupleList<F extends Comparable<? super F>, S> {

	private final ArrayList<Tuple<F, S>> tuples = new ArrayList<>();

	public void ensureCapacity(int capacity) {
		tuples.ensureCapacity(capacity);
	}

	public void add(F first, S second) {
		tuples.add(new Tuple<>(first, second));
	}

	public Tuple<F, S> get(int index) {
		return tuples.get(index);
	}

	public int size() {
		return tuples.size();
	}

	public void clear() {
		tuples.clear();
	}

	public void sortBasedOnFirst() {
		// A null first value makes the sort throw NullPointerException. The sort is stable, so
		// pairs with equal first values keep their insertion order.
		tuples.sort(Comparator.comparing(Tuple::getFirst));
	}

	/** Index of a pair with the first value, as Collections.binarySearch gives it; the list must be sorted on the first values. */
	public int binarySearchBasedOnFirst(F first) {
		// A value that is not found gives -(insertion point) - 1. When several pairs share the
		// first value, any one of their indexes may come back.
		return Collections.binarySearch(firsts(), first);
	}

	/** The first values, in list order. */
	public IterableWithSize<F> getFirstsIterableWithSize() {
		// The size is fixed now, while the iteration reads the live list. The list should not
		// change while the result is in use.
		return new IterableWithSize<>(firsts());
	}

	private List<F> firsts() {
		// This is a read-only view over the pairs, not a copy.
		return new AbstractList<F>() {
			@Override
			public F get(int index) {
				return tuples.get(index).getFirst();
			}

			@Override
			public int size() {
				return tuples.size();
			}
		};
	}
}
