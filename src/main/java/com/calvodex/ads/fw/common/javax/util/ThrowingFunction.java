/*
 * Functional interface that maps a T to an R and may throw a checked exception E.
 */
package com.calvodex.ads.fw.common.javax.util;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Throwable> {
	R apply(T t) throws E;
}
