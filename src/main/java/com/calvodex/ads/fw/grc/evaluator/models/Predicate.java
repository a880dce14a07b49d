/*
 * Serializable record of one predicate: id, hash, attribute, app entity, version, bit position,
 * creation time and an optional compiled SerializablePredicate. Every field except the compiled
 * predicate is final and set by the constructor. The compiled predicate is null until
 * setSerializablePredicate is called.
 */
package com.calvodex.ads.fw.grc.evaluator.models;

import com.calvodex.ads.fw.grc.evaluator.prefixtree.SerializablePredicate;

import java.io.Serializable;

public class Predicate implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long predicateId;
    private final String predicateHash;
    private final Long attributeId;
    private final Long appEntityId;
    private final Integer bitPosition;
    private final Long version;
    private final long createdTime;
    private SerializablePredicate<Object> serializablePredicate;

    /**
     * Parameter order is version then bit position, the reverse of the field order. Because both
     * are wrapper types of different kinds, a swapped call fails to compile rather than mixing
     * them silently.
     */
    public Predicate(Long predicateId, String predicateHash, Long attributeId, Long appEntityId, Long version, Integer bitposition, long createdTime) {
        this.predicateId = predicateId;
        this.predicateHash = predicateHash;
        this.attributeId = attributeId;
        this.appEntityId = appEntityId;
        this.bitPosition = bitposition;
        this.version = version;
        this.createdTime = createdTime;
    }

    public Long getPredicateId() {
        return predicateId;
    }

    public String getPredicateHash() {
        return predicateHash;
    }

    public Long getAttributeId() {
        return attributeId;
    }

    public Long getAppEntityId() {
        return appEntityId;
    }

    public Integer getBitPosition() {
        return bitPosition;
    }

    public Long getVersion() {
        return version;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Returns null unless setSerializablePredicate was called after construction.
     */
    public SerializablePredicate<Object> getSerializablePredicate() {
        return serializablePredicate;
    }

    public void setSerializablePredicate(SerializablePredicate<Object> serializablePredicate) {
        this.serializablePredicate = serializablePredicate;
    }
}
