/*
 * Base for cached entries: keyed field lookup and update, plus every value as a list.
 */
package com.calvodex.o365.server.cache.objects;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractCacheObject<T> implements Serializable {

    public abstract Object get(Object key);

    public abstract void set(Object key, T value);

    public abstract List<T> getAllValues();
}
