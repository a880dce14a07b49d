/*
 * Groups a policy ID with its base and comparison condition lists, where each condition is a
 * string-keyed map. The data is read through getters or as one map from toMap.
 */
package com.calvodex.ads.fw.grc.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoDPolicyConditions {
    private static final String SOD_POLICY_ID_KEY = "sodPolicyId";
    private static final String BASE_CONDITIONS_LIST_KEY = "baseConditionsList";
    private static final String COMPARISON_CONDITIONS_LIST_KEY = "comparisonConditionsList";

    private Long sodPolicyId;
    private List<Map<String, Object>> baseConditionsList;
    private List<Map<String, Object>> comparisonConditionsList;

    /**
     * Builds a new HashMap on each call. The lists go in by reference, so a change made through
     * the map also shows in this object.
     */
    @SuppressWarnings("Duplicates")
	public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(SOD_POLICY_ID_KEY, sodPolicyId);
        map.put(BASE_CONDITIONS_LIST_KEY, baseConditionsList);
        map.put(COMPARISON_CONDITIONS_LIST_KEY, comparisonConditionsList);
        return map;
    }

    /**
     * Stores the lists as passed, without copying; null lists stay null.
     */
    public SoDPolicyConditions(Long sodPolicyId,  List<Map<String, Object>> baseConditionsList, List<Map<String, Object>> comparisonConditionsList) {
        this.sodPolicyId = sodPolicyId;
        this.baseConditionsList = baseConditionsList;
        this.comparisonConditionsList = comparisonConditionsList;
    }

    public Long getSodPolicyId() {
        return sodPolicyId;
    }

    public List<Map<String, Object>> getBaseConditionsList() {
        return baseConditionsList;
    }
    public List<Map<String, Object>> getComparisonConditionsList() {
        return comparisonConditionsList;
    }

}
