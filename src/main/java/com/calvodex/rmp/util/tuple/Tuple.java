package com.calvodex.rmp.util.tuple;

/**
 * A pair of values.
 */
public class Tuple<F, S> {

	private final F first;
	private final S second;

	/**
	 * Both values are kept as given, null included.
	 */
	public Tuple(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
