/*
 * Holds one stored predicate as a Serializable value: the constructor fixes its ids, hash,
 * version, bit position and creation time, and only the attached SerializablePredicate can change
 * afterwards, through its setter.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.models;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;

import java.io.Serializable;

/**
 * A stored predicate. bitposition is the index this predicate occupies in entity bit sets, and
 * version ties it to a predicate version.
 */
public class Predicate implements Serializable
{
	/**
	 * Kept at 1; changing it makes previously serialized instances fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private final Long predicateId;
    private final String predicateHash;
    private final Long attributeId;
    private final Long appEntityId;
    private final Integer bitposition;
    private final Long version;
    private final long createdTime;
    /**
     * Not set by the constructor, so it is null until setSerializablePredicate is called.
     */
    private SerializablePredicate<Object> serializablePredicate;

    /**
     * The argument order puts version before bitposition; values are stored as given, with no null
     * checks on the boxed ones.
     */
    public Predicate(Long predicateId, String predicateHash, Long attributeId, Long appEntityId, Long version, Integer bitposition, long createdTime)
    {
        this.predicateId = predicateId;
        this.predicateHash = predicateHash;
        this.attributeId = attributeId;
        this.appEntityId = appEntityId;
        this.bitposition = bitposition;
        this.version = version;
        this.createdTime = createdTime;
    }
    
    /**
     * Each call replaces the previous value, and passing null clears it again.
     */
    public void setSerializablePredicate(SerializablePredicate<Object> serializablePredicate)
	{
		this.serializablePredicate = serializablePredicate;
	}

	public Long predicateId()
	{
	    return predicateId;
	}
	
	public String predicateHash()
	{
	    return predicateHash;
	}
	
	public Long attributeId()
	{
	    return attributeId;
	}
	
	public Long appEntityId()
	{
	    return appEntityId;
	}
	
	public Long version()
	{
	    return version;
	}
	
	/**
	 * Boxed, so unboxing the result of an instance built with a null bitposition throws
	 * NullPointerException.
	 */
	public Integer bitposition()
	{
	    return bitposition;
	}
	
	public long createdTime()
	{
	    return createdTime;
	}
	
	public SerializablePredicate<Object> serializablePredicate()
	{
		return serializablePredicate;
	}
}
