/*
 * Immutable snapshot of a group: its id, predicate version, criteria, last modified time and last
 * computed time.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.prefixtree;

import com.calvodex.criteriamatcher.core.data.Criteria;

public class GroupProfile
{
    private final Long groupId;
    private final Long predicateVersion;
    private final Criteria criteria;
    private final Long lastModifiedTime;
    private final Long lastComputedTime;

    /**
     * The constructor takes the two times before criteria, in a different order from the field
     * declarations, so callers must pass arguments in this order.
     */
    public GroupProfile(Long groupId, Long predicateVersion, Long lastModifiedTime, Long lastComputedTime, Criteria criteria)
    {
        this.groupId = groupId;
        this.predicateVersion = predicateVersion;
        this.lastModifiedTime = lastModifiedTime;
        this.lastComputedTime = lastComputedTime;
        this.criteria = criteria;
    }
    
    public Long groupId()
    {
        return groupId;
    }
    
    /**
     * Returns the predicateVersion field.
     */
    public Long version()
    {
        return predicateVersion;
    }
    
    public Criteria criteria()
    {
        return criteria;
    }
    
    public Long lastModifiedTime()
    {
        return lastModifiedTime;
    }

    public Long lastComputedTime()
    {
        return lastComputedTime;
    }
}
