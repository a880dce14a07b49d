/*
 * Declares a one-pass reader over cached values, with two ways to finish.
 */
package com.calvodex.o365.server.cache;

public interface CacheReader<K, V> {
    V next() throws Exception;
    boolean hasNext() throws Exception;
    void close();
    void clearAndClose() throws Exception;
}
