/*
 * Concurrent map keyed by Long, with overloads that take the key as a primitive long.
 */
package com.calvodex.adap.dataengine.commons.concurrent;

import java.util.concurrent.ConcurrentMap;

public interface ConcurrentMapLong<T> extends ConcurrentMap<Long, T> {

	T get(long key);

	T remove(long key);

	T put(long key, T value);

	T putIfAbsent(long key, T value);
}
