/*
 * Keeps per-type counters for one object, indexed by the same kind of numeric type codes used for
 * group members. Each addCount bumps both slot 1 and the slot for the given type. Cache access
 * through get and getAllValues exposes only the id, and set is a no-op.
 */
package com.calvodex.o365.server.cache.objects;

import java.util.ArrayList;
import java.util.List;

public class ObjectStatistics extends AbstractCacheObject<Integer>
{
    private int id;
    private int index;
    /**
     * Twelve slots, so valid type codes run from 0 to 11; anything else throws
     * ArrayIndexOutOfBoundsException in getCount or addCount.
     */
    private int[] memberCount = {0,0,0,0,0,0,0,0,0,0,0,0};

    public ObjectStatistics(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public int getCount(int type)
    {
        return this.memberCount[type];
    }

    public void addCount(int type)
    {
        // slot 1 holds the total count
        this.memberCount[1]++;
        // For example, addCount(2) called twice on a fresh object leaves slot 1 and slot 2 both at
        // 2.
        this.memberCount[type]++;
    }

    @Override
    public Object get(Object key)
    {
        return id;
    }

    @Override
    public void set(Object key, Integer value) {}

    public void setIndex(int index){
        this.index=index;
    }

    public int getIndex(){
        return this.index;
    }

    @Override
    public List getAllValues()
    {
        List<Integer> values = new ArrayList<>();
        values.add(id);
        return values;
    }
}
