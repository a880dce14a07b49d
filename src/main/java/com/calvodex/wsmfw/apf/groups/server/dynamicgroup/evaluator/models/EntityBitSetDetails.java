/*
 * Maps app ids to EntityBitSet objects and keeps a single isUpdated flag for the whole map. setBit
 * creates a bitmap for an app that has none yet, marked as created. unsetBit drops a created
 * bitmap once it becomes empty.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.models;

import java.io.Serializable;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

public class EntityBitSetDetails implements Serializable
{
	private final Map<Long, EntityBitSet> appEntityBitSets;
	private boolean isUpdated;

	public EntityBitSetDetails(Map<Long, EntityBitSet> bitsets)
	{
		this.appEntityBitSets = bitsets;
		// A new instance starts as updated even when its map is empty.
		this.isUpdated = true;
	}
	
	public void setUpdated(boolean isUpdated)
	{
		this.isUpdated = isUpdated;
	}

	public Map<Long, EntityBitSet> appEntityBitSets()
	{
		return appEntityBitSets;
	}

	public boolean isUpdated()
	{
		return isUpdated;
	}
	
    public void setBit(Long appId, int entityIndex)
    {
    	if(appEntityBitSets.containsKey(appId))
    	{
    		appEntityBitSets.get(appId).setBit(entityIndex);
    		this.isUpdated = true;
    	}
    	else
    	{
    		RoaringBitmap bitMap = new RoaringBitmap();
    		bitMap.add(entityIndex);
    		// The new set is marked created. For example, setBit(7L, 3) on an empty map stores the
    		// bitmap {3} under app 7.
    		appEntityBitSets.put(appId, new EntityBitSet(appId, bitMap, null, true));
    		this.isUpdated = true;
    	}
    }
    
    public void unsetBit(Long appId, int entityIndex)
    {
    	if(appEntityBitSets.containsKey(appId))
    	{
    		EntityBitSet entityBitSet = appEntityBitSets.get(appId);
    		entityBitSet.unsetBit(entityIndex);
    		// Only created sets are dropped when empty, so after the setBit(7L, 3) example,
    		// unsetBit(7L, 3) removes app 7 from the map entirely. A loaded set that becomes empty
    		// stays in the map.
    		if(entityBitSet.isCreated() && entityBitSet.bitMap().isEmpty())
        	{
    			appEntityBitSets.remove(appId);
        	}
    		// When the app id is absent, the method does nothing and leaves isUpdated unchanged.
    		this.isUpdated = true;
    	}
    }

	public EntityBitSet getEntityBitSet(Long appId)
	{
		return appEntityBitSets.get(appId);
	}

	public boolean containsBitSet(Long appId)
	{
		return appEntityBitSets.containsKey(appId);
	}
}
