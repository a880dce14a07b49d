/*
 * Indexes dynamic groups: group to predicate ids, group to version, predicate to integer token,
 * and string key to Criterion. Any null map given to the constructor becomes an empty HashMap, so
 * the getters never return null. getTokensForGroup joins the first and third maps to turn group
 * ids into tokens.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree;

import com.calvodex.criteriamatcher.core.data.Criterion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class DynamicGroupMetaInfo implements Serializable {
    private final Map<Long, Set<Long>> groupVsPredicates;
    private final Map<Long, Long> groupVsVersion;
    private final Map<Long, Integer> predicateVsToken;
    private final Map<String, Criterion> criterionVsToken;

    public DynamicGroupMetaInfo(Map<Long, Integer> predicateVsToken, Map<Long, Set<Long>> groupVsPredicates, Map<Long, Long> groupVsVersion, Map<String, Criterion> criterionVsToken) {
        this.predicateVsToken = predicateVsToken != null ? predicateVsToken : new HashMap<>();
        this.groupVsPredicates = groupVsPredicates != null ? groupVsPredicates : new HashMap<>();
        this.groupVsVersion = groupVsVersion != null ? groupVsVersion : new HashMap<>();
        this.criterionVsToken = criterionVsToken != null ? criterionVsToken : new HashMap<>();
    }

    /**
     * Groups with no entry are skipped and predicate ids are merged into a set, so a predicate
     * shared by groups is looked up once. Predicates without a token are dropped. For example,
     * groups {1,2} with 1→{10,11}, 2→{11} and tokens 10→3 only yields [3]. Order follows set
     * iteration, and two predicates sharing a token give that token twice.
     */
    public List<Integer> getTokensForGroup(Collection<Long> groupIds) {
        Set<Long> predicates = groupIds.stream().filter(groupVsPredicates::containsKey).map(groupVsPredicates::get).flatMap(Collection::stream).collect(Collectors.toSet());
        return predicates.isEmpty() ? new ArrayList<>() : predicates.stream().map(predicateVsToken::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public Map<Long, Set<Long>> getGroupVsPredicates() {
        return groupVsPredicates;
    }

    public Map<Long, Long> getGroupVsVersion() {
        return groupVsVersion;
    }

    public Map<Long, Integer> getPredicateVsToken() {
        return predicateVsToken;
    }

    public Map<String, Criterion> getCriterionVsToken() {
        return criterionVsToken;
    }
}
