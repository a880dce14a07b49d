/*
 * Functional interface for a value-returning call that may throw a checked exception E.
 */
package com.calvodex.ads.fw.common.javax.util;

@FunctionalInterface
public interface ThrowingCallable<R, E extends Throwable> {
	R call() throws E;
}
