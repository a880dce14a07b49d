/*
 * Declares a no-argument source that produces a value on each call.
 */
package com.calvodex.ads.fw.common.threat.util;

public interface Supplier<T> {
    T get();
}
