/*
 * Holds one app's RoaringBitmap of entity indexes and tracks how it has changed. A set built as
 * new has isCreated true, and its changes never raise isUpdated. A loaded set has isCreated false,
 * and any setBit or unsetBit marks it updated.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.models;

import java.io.Serializable;

import org.roaringbitmap.RoaringBitmap;

public class EntityBitSet implements Serializable
{
	private final Long appId;
	private final RoaringBitmap bitMap;
	private boolean isUpdated;
	private boolean isCreated;
	
	public EntityBitSet(Long appId, RoaringBitmap bitMap)
	{
		// Sets isCreated to false, so later bit changes mark this set as updated.
		this(appId, bitMap, System.currentTimeMillis(), false);
	}
	
	public EntityBitSet(Long appId, RoaringBitmap bitMap, Long lastReadTime, boolean isCreated)
	{
		this.appId = appId;
		this.bitMap = bitMap;
		this.isCreated = isCreated;
		this.isUpdated = false;
	}

	public Long appId()
	{
		return appId;
	}

	/**
	 * Returns the live bitmap itself, so changes made through it bypass the isUpdated flag.
	 */
	public RoaringBitmap bitMap()
	{
		return bitMap;
	}

	public boolean isUpdated()
	{
		return isUpdated;
	}
	
	public boolean isCreated()
	{
		return isCreated;
	}
	
    public void setBit(final int index)
    {
        if(!isCreated)
        {
        	this.isUpdated = true;
        }
        this.bitMap.add(index);
    }

    public void unsetBit(final int index)
    {
    	if(!isCreated)
        {
        	this.isUpdated = true;
        }
        RoaringBitmap mutableBitSet = this.bitMap;
        mutableBitSet.remove(index);
    }
}
