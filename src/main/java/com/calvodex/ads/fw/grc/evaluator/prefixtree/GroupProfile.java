/*
 * Immutable description of one group: id, predicate version, criteria and last-modified and
 * last-computed times. Every field is final and set once by the constructor.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree;

import com.calvodex.criteriamatcher.core.data.Criteria;

public class GroupProfile {
    private final Long groupId;
    private final Long predicateVersion;
    private final Criteria criteria;
    private final Long lastModifiedTime;
    private final Long lastComputedTime;

    /**
     * Criteria comes last and last-modified precedes last-computed. Both times are Long, so
     * swapping them compiles silently.
     */
    public GroupProfile(Long groupId, Long predicateVersion, Long lastModifiedTime, Long lastComputedTime, Criteria criteria) {
        this.groupId = groupId;
        this.predicateVersion = predicateVersion;
        this.lastModifiedTime = lastModifiedTime;
        this.lastComputedTime = lastComputedTime;
        this.criteria = criteria;
    }

    public Long getGroupId() {
        return groupId;
    }

    public Long getPredicateVersion() {
        return predicateVersion;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public Long getLastComputedTime() {
        return lastComputedTime;
    }

}
