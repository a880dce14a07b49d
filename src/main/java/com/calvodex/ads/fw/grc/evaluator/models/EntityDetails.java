/*
 * Holds the in-memory state of one entity: its id and type, predicate and membership versions, two
 * computed-time stamps, an attribute map, per-app bitsets and membership details. The constructor
 * gives non-null empty containers for the last three, while the versions and times stay null until
 * set. Getters return the live objects, so callers edit that state in place. Setters swap whole
 * objects, and the entity's own isUpdated flag is set only by callers.
 */
package com.calvodex.ads.fw.grc.evaluator.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EntityDetails implements Serializable {
    private final Long entityId;
    private final String entityType;
    private Long predicateVersion;
    private Long membershipVersion;
    private Long lastComputedTime;
    private Long latestComputedTime;
    private boolean isUpdated;
    private EntityMembershipDetails entityMembershipDetails;
    private Map<String, Object> entityAttributeDetails;
    private EntityBitSetDetails entityBitSetDetails;

    /**
     * Starts with empty attribute, bitset and membership containers. The new EntityBitSetDetails
     * reads as updated, while this entity's own flag starts false; the two flags are independent.
     */
    public EntityDetails(Long entityId, String entityType) {
        this.entityId = entityId;
        this.entityType = entityType;
        entityAttributeDetails = new HashMap<>();
        entityBitSetDetails = new EntityBitSetDetails(new HashMap<>());
        entityMembershipDetails = new EntityMembershipDetails(new HashSet<>());
        isUpdated = false;
    }

    public Long getEntityId() {
        return entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public Long getPredicateVersion() {
        return predicateVersion;
    }

    public Long getMembershipVersion() {
        return membershipVersion;
    }

    public Long getLastComputedTime() {
        return lastComputedTime;
    }

    public Long getLatestComputedTime() {
        return latestComputedTime;
    }

    /**
     * Reflects only the last setUpdated call and is not derived from the nested bitset or
     * membership flags.
     */
    public boolean isUpdated() {
        return isUpdated;
    }

    public EntityMembershipDetails getEntityMembershipDetails() {
        return entityMembershipDetails;
    }

    public Map<String, Object> getEntityAttributeDetails() {
        return entityAttributeDetails;
    }

    public EntityBitSetDetails getEntityBitSetDetails() {
        return entityBitSetDetails;
    }

    public void setPredicateVersion(Long predicateVersion) {
        this.predicateVersion = predicateVersion;
    }

    public void setMembershipVersion(Long membershipVersion) {
        this.membershipVersion = membershipVersion;
    }

    public void setLastComputedTime(Long lastComputedTime) {
        this.lastComputedTime = lastComputedTime;
    }

    public void setLatestComputedTime(Long latestComputedTime) {
        this.latestComputedTime = latestComputedTime;
    }

    public void setUpdated(boolean updated) {
        this.isUpdated = updated;
    }

    public void setEntityMembershipDetails(EntityMembershipDetails entityMembershipDetails) {
        this.entityMembershipDetails = entityMembershipDetails;
    }

    public void setEntityAttributeDetails(Map<String, Object> entityAttributeDetails) {
        this.entityAttributeDetails = entityAttributeDetails;
    }

    /**
     * Replaces the whole bitset container, so references taken earlier from getEntityBitSetDetails
     * no longer reflect this entity.
     */
    public void setEntityBitSetDetails(EntityBitSetDetails entityBitSetDetails) {
        this.entityBitSetDetails = entityBitSetDetails;
    }
}
