/*
 * Keeps lookup maps from group to predicates, group to version, predicate to integer token, and
 * string to Criterion. getTokensForGroup joins the first and third maps to turn a set of groups
 * into the tokens of all their predicates.
 */
package com.calvodex.wsmfw.apf.groups.server.dynamicgroup.evaluator.prefixtree;

import com.calvodex.criteriamatcher.core.data.Criterion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DGMetaInfo implements Serializable
{
	private final Map<Long, Set<Long>> groupVsPredicates;
    private final Map<Long, Long> groupVsVersion;
    private final Map<Long, Integer> predicateVsToken;
    private final Map<String, Criterion> criterionVsToken;
    
    public DGMetaInfo(Map<Long, Integer> predicateVsToken, Map<Long, Set<Long>> groupVsPredicates, Map<Long, Long> groupVsVersion, Map<String, Criterion> criterionVsToken)
    {
        // Null arguments become empty HashMaps, so the getters never return null.
        this.predicateVsToken = predicateVsToken != null ? predicateVsToken : new HashMap<>();
        this.groupVsPredicates = groupVsPredicates != null ? groupVsPredicates : new HashMap<>();
        this.groupVsVersion = groupVsVersion != null ? groupVsVersion : new HashMap<>();
        this.criterionVsToken = criterionVsToken != null ? criterionVsToken : new HashMap<>();
    }
    
    public Map<Long, Set<Long>> groupVsPredicates()
    {
        return groupVsPredicates;
    }
    
    public Map<String, Criterion> criterionVsToken()
	{
		return criterionVsToken;
	}

	public Map<Long, Long> groupVsVersion()
    {
        return groupVsVersion;
    }
    
    public Map<Long, Integer> predicateVsToken()
	{
		return predicateVsToken;
	}


    /**
     * Gathers the predicates of all known groups into a Set, which removes duplicates and skips
     * group ids that have no entry. For example, with groups {1, 2}, where 1 maps to {10, 11} and
     * 2 maps to {11}, the set is {10, 11} and the result holds their two tokens in the set's
     * iteration order. A predicate with no entry in predicateVsToken gives a null element.
     */
    public List<Integer> getTokensForGroup(Collection<Long> groupId)
    {
        Set<Long> predicates = groupId.stream().filter(groupVsPredicates::containsKey)
                                        .map(groupVsPredicates::get)
                                        .flatMap(Set::stream)
                                        .collect(Collectors.toSet());
        // With no predicates, the method returns a new mutable empty list without looking up any
        // tokens.
        if(predicates.isEmpty())
        {
            return new ArrayList<>();
        }
        return predicates.stream().map(predicateVsToken::get)
                                  .collect(Collectors.toList());
    }
}
