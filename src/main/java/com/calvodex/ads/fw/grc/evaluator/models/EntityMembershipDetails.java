/*
 * Holds an entity's current membership ids and two pending change sets. The current set is fixed
 * at construction and returned live. toBeAdded and toBeRemoved stay null until their setters are
 * called, so readers must handle null.
 */
package com.calvodex.ads.fw.grc.evaluator.models;

import java.io.Serializable;
import java.util.Set;

public class EntityMembershipDetails implements Serializable {
    private final Set<Long> currentMemberships;
    private Set<Long> toBeAdded;
    private Set<Long> toBeRemoved;

    public EntityMembershipDetails(Set<Long> memberships) {
        this.currentMemberships = memberships;
    }

    public Set<Long> getCurrentMemberships() {
        return currentMemberships;
    }

    public Set<Long> getToBeAdded() {
        return toBeAdded;
    }

    public Set<Long> getToBeRemoved() {
        return toBeRemoved;
    }

    public void setToBeAdded(Set<Long> toBeAdded) {
        this.toBeAdded = toBeAdded;
    }

    public void setToBeRemoved(Set<Long> toBeRemoved) {
        this.toBeRemoved = toBeRemoved;
    }
}
