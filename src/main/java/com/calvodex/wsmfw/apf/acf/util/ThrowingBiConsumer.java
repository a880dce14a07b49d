/*
 * An action taking one argument, returning R and allowed to throw E.
 */
package com.calvodex.wsmfw.apf.acf.util;

@FunctionalInterface
public interface ThrowingBiConsumer<T, R, E extends Throwable> {
    R accept(T t) throws E;
}
