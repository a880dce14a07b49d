/*
 * Declares a one-argument callback that takes a value and returns nothing.
 */
package com.calvodex.ads.fw.common.threat.util;

public interface Consumer<T> {
    void accept(T t);
}
