/*
 * Declares a single-method mapping from one input value to one result.
 */
package com.calvodex.ads.fw.common.threat.util;

public interface Function<T, R> {
    R apply(T t);
}
