/*
 * Named sets of values: add, remove, a single membership test and a bulk test that returns a set,
 * each with a hook.
 */
package com.calvodex.ads.fw.common.threat.data;

import java.util.List;
import java.util.Set;

interface TreeSet<E>
{
    void add(final String treeName, final E value);
    
    void onAdd();
    
    void removeS(final String treeName, final E value);
    
    void onRemove();
    
    boolean contains(final String treeName, final E value);
    
    Set<E> contains(final String treeName, final List<E> values);
}
