/*
 * Holds the working state for one entity during evaluation: its id and type, predicate and
 * membership versions, two computed times, attribute values, per-app bitsets, and membership
 * details. The constructor fills the attribute, bitset and membership parts with empty containers.
 * Setters can replace those parts later. The class's own isUpdated flag is separate from the flag
 * kept in EntityBitSetDetails.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EntityDetails implements Serializable
{

	private final Long entityId;
	private final String entityType;
	private Long predicateVersion;
	private Long membershipVersion;
    private Long lastComputedTime;
    private Long latestComputedTime;
    /**
     * Starts false, while a new EntityBitSetDetails starts with its own flag set to true.
     */
    private boolean isUpdated;
    private EntityMembershipDetails entityMemerbershipDetails;
    private Map<String, Object> entityAttributeDetails;
    private EntityBitSetDetails entityBitSetDetails;
    
    public EntityDetails(Long entityId, String entityType)
    {
        this.entityId = entityId;
        this.entityType = entityType;
        this.entityAttributeDetails = new HashMap<>();
        // The map given here must be mutable, because setBit and unsetBit add and remove entries
        // in it.
        this.entityBitSetDetails = new EntityBitSetDetails(new HashMap<>());
        this.entityMemerbershipDetails = new EntityMembershipDetails(new HashSet<>());
        this.isUpdated = false;
    }

    public void setEntityMemerbershipDetails(EntityMembershipDetails entityMemerbershipDetails)
	{
		this.entityMemerbershipDetails = entityMemerbershipDetails;
	}
    
	public void setEntityAttributeDetails(Map<String, Object> entityAttributeDetails)
	{
		this.entityAttributeDetails = entityAttributeDetails;
	}

	public void setEntityBitSetDetails(EntityBitSetDetails entityBitSetDetails)
	{
		this.entityBitSetDetails = entityBitSetDetails;
	}

	public Long entityId()
	{
		return entityId;
	}

	public String entityType()
	{
		return entityType;
	}

	public EntityMembershipDetails entityMemerbershipDetails()
	{
		return entityMemerbershipDetails;
	}

	public Map<String, Object> entityAttributeDetails()
	{
		return entityAttributeDetails;
	}

	public EntityBitSetDetails entityBitSetDetails()
	{
		return entityBitSetDetails;
	}
	
	public Long predicateVersion()
	{
		return predicateVersion;
	}
	
	public Long membershipVersion()
	{
		return membershipVersion;
	}
	
	public void setMembershipVersion(Long membershipVersion)
	{
		// The predicate and membership versions, and both computed times, stay null until their
		// setters are called.
		this.membershipVersion = membershipVersion;
	}
	
	/**
	 * Returns the same value as predicateVersion().
	 */
	public Long version()
	{
		return predicateVersion;
	}

	public void setPredicateVersion(Long predicateVersion)
	{
		this.predicateVersion = predicateVersion;
	}

	public Long lastComputedTime()
	{
		return lastComputedTime;
	}
	
	public void setLastComputedTime(Long lastComputedTime)
	{
		this.lastComputedTime = lastComputedTime;
	}

	/**
	 * Reads the latestComputedTime field, which is the one written by setLatestComputedTime.
	 */
	public Long tobeComputedTime()
	{
		return latestComputedTime;
	}

	public void setLatestComputedTime(Long latestComputedTime)
	{
		this.latestComputedTime = latestComputedTime;
	}
	
	public boolean isUpdated()
	{
		return isUpdated;
	}

	public void setUpdated(boolean isUpdated)
	{
		this.isUpdated = isUpdated;
	}
}
