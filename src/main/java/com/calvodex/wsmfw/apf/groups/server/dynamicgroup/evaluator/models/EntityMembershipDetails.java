/*
 * Holds an entity's current membership set together with two pending sets of ids to add and to
 * remove. The pending sets stay null until their setters are called, so readers must check for
 * null.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.models;

import java.io.Serializable;
import java.util.Set;

public class EntityMembershipDetails implements Serializable
{
	private final Set<Long> currentMemberships;
	private Set<Long> toBeAdded;
	private Set<Long> toBeRemoved;
	
    public EntityMembershipDetails(Set<Long> currentMemberships)
    {
        // Keeps a reference to the caller's set, so later changes to that set show through
        // currentMemberships().
        this.currentMemberships = currentMemberships;
        
    }

    public void setToBeAdded(Set<Long> toBeAdded)
	{
		this.toBeAdded = toBeAdded;
	}

	public void setToBeRemoved(Set<Long> toBeRemoved)
	{
		this.toBeRemoved = toBeRemoved;
	}

	public Set<Long> currentMemberships()
	{
		return currentMemberships;
	}

	public Set<Long> toBeAdded()
	{
		return toBeAdded;
	}

	public Set<Long> toBeRemoved()
	{
		return toBeRemoved;
	}
}
