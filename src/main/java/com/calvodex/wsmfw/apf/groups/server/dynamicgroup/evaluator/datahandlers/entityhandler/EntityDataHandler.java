/*
 * Base class for loaders of one entity type. Subclasses fetch EntityDetails keyed by entity id,
 * fill in membership data, and write back membership and bitset changes for a predicate.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.datahandlers.entityhandler;

import com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.models.EntityDetails;

import java.util.Collection;
import java.util.Map;

public abstract class EntityDataHandler
{

    public abstract Map<Long, EntityDetails> fetchEntityDetails(Collection<Long> entities);

    /**
     * Overload that takes entity ids grouped by app id, along with an asset version and a fetch
     * count.
     */
    public abstract Map<Long, EntityDetails> fetchEntityDetails(Map<Long, Collection<Long>> entitiesAppWise, Long assetVersion, int entityFetchCount);

    /**
     * The return type is void, so results can only go back through the given map's values or
     * outside state.
     */
    public abstract void fetchEntityMembershipDetails(Map<Long, EntityDetails> entityBattributesBResID);

    public abstract void updateMembershipDetails(Map<Long, EntityDetails> entityMembers);

    public abstract void updateBitSetDetails(Map<Long, EntityDetails> entityMembers, long predicate);

    protected abstract String getEntityType();
    
    public abstract long getMaxVersionForEntityType();
}
