/*
 * Functional interface for an argument-less action that may throw a checked exception E.
 */
package com.calvodex.ads.fw.common.javax.util;

@FunctionalInterface
public interface ThrowingRunnable<E extends Throwable> {
	void run() throws E;
}
