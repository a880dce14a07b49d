/*
 * Functional interface for a one-argument action that may throw a checked exception E.
 */
package com.calvodex.ads.fw.common.javax.util;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Throwable> {
	void accept(T t) throws E;
}
