/*
 * Finds which entities break one SoD policy. It builds a prefix tree from the criteria profiles
 * and tests each entity's attribute values against the tree's predicates. An entity violates the
 * policy when it lands in both the positive and the negated policy-id group. init runs
 * findViolations, which builds the tree, collects the predicates and the attribute ids they need,
 * calls triggerSync and then getEntityDetails in batches of 2000 GUIDs, and passes the details to
 * getSoDConflict. The result is stored in admpObjectSoDConflictsList, and any exception is logged
 * and sets detectionFailed. The criteria profiles, policy details and GUID list are read during
 * init, so set them first.
 */
package com.calvodex.ads.fw.grc.handlers;

import com.calvodex.ads.fw.grc.evaluator.models.EntityDetails;
import com.calvodex.ads.fw.grc.evaluator.models.Predicate;
import com.calvodex.ads.fw.grc.evaluator.prefixtree.DynamicGroupMetaInfo;
import com.calvodex.ads.fw.grc.evaluator.prefixtree.PrefixTree;
import com.calvodex.ads.fw.grc.evaluator.prefixtree.PrefixTreeBuilder;
import com.calvodex.ads.fw.grc.evaluator.prefixtree.PrefixTreeMatcher;
import com.calvodex.ads.fw.grc.models.SODPolicyDetails;
import com.calvodex.ads.fw.grc.models.SoDConflicts;
import com.calvodex.ads.fw.grc.models.SoDCriteriaProfiles;
import com.calvodex.ads.fw.grc.models.SoDPolicyConditions;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Detects SoD (Segregation of Duties) policy violations.
 * Subclasses can override methods to customize entity details retrieval and dynamic group sync.
 */
public class SoDViolationDetector {
    private static final Logger LOGGER = Logger.getLogger(SoDViolationDetector.class.getName());

    private SODPolicyDetails sodPolicyDetails;
    /**
     * Holds the result of the last init: one entry per violating entity. It stays null until init
     * assigns it, and it keeps its previous value if building the prefix tree throws.
     */
    private List<SoDConflicts> admpObjectSoDConflictsList;
    private SoDCriteriaProfiles soDCriteriaProfiles;
    /**
     * GUIDs of the entities to check; getEntityDetailsMap reads them in slices of 2000.
     */
    private List<String> guidIdList = new ArrayList<>();

    /**
     * True if violation detection failed due to an unexpected error (as opposed to zero violations).
     */
    private boolean detectionFailed = false;

    /**
     * Initializes and runs the violation detection process.
     */
    public void init() {
        findViolations();
    }

    /**
     * Retrieves details for the given entities.
     * Override to customize entity details retrieval.
     *
     * @param appEntityIdVsAttributeId Map of application entity IDs to attribute IDs
     * @param guidList                 Collection of entity GUIDs
     * @return Map of entity IDs to EntityDetails objects
     */
    protected Map<Long, EntityDetails> getEntityDetails(
            Map<Long, Collection<Long>> appEntityIdVsAttributeId,
            Collection<String> guidList) {
        // With this default nothing is checked and no violation is ever reported, so a subclass
        // must override it to supply real entity data.
        return new HashMap<>();
    }

    /**
     * Triggers synchronization for dynamic group conditions. Override to trigger user sync.
     *
     * @param requiredAttributesMap Map of application entity IDs to required attribute IDs
     */
    protected void triggerSync(Map<Long, Collection<Long>> requiredAttributesMap) {
        // Default: no-op
    }

    /**
     * Works in two passes over the same EntityDetails objects. The first pass sets one bit per
     * matching predicate, and the second pass reads those bits through the matcher. A policy with
     * id 7 is violated when evaluateTree returns both group 7 (base side) and group -7 (comparison
     * side). The returned list is local and replaces the field only through
     * getViolatedObjectsDetails.
     */
    private List<SoDConflicts> getSoDConflict(
            Map<Long, EntityDetails> entityDetails,
            List<Predicate> predicates,
            PrefixTreeMatcher prefixTreeMatcher,
            DynamicGroupMetaInfo dynamicGroupMetaInfo) {
        List<SoDConflicts> admpObjectSoDConflictsList = new ArrayList<>();

        //creating bitset
        for (EntityDetails entityDetailObject : entityDetails.values()) {
            for (Predicate predicate : predicates) {
                // Attribute values are keyed as "appEntityId.attributeId", so appEntityId 5 and
                // attributeId 10 read key "5.10". An absent attribute gives null, and that null is
                // passed to the predicate's test unchanged.
                Object testObj = entityDetailObject.getEntityAttributeDetails()
                        .get(predicate.getAppEntityId() + "." + predicate.getAttributeId());

                if (predicate.getSerializablePredicate().test(testObj)) {
                    // The bit is set on the entity object held in the map, so the second loop sees
                    // it without any copying.
                    entityDetailObject.getEntityBitSetDetails().setBit(
                            predicate.getAppEntityId(), predicate.getBitPosition()
                    );
                }
            }
        }

        // find conflicts
        for (EntityDetails entity : entityDetails.values()) {

            // The keys are the tokens this entity matched, and each value is the predicate hash
            // that resolves a token to a Criterion in getMatchedConditionIdentifiers.
            HashMap<Integer, String> matchedTokensVsPredicateHash =
                    prefixTreeMatcher.getMatchedTokensPredicateHash(entity);

            List<Integer> matchedTokens = new ArrayList<>(matchedTokensVsPredicateHash.keySet());

            Set<Long> latestMembership = prefixTreeMatcher.evaluateTree(matchedTokens);

            // Both the positive id and its negation must be present; membership in only one side
            // is not a conflict.
            boolean isSoDViolated = latestMembership.contains(sodPolicyDetails.getSodPolicyId())
                    && latestMembership.contains(-sodPolicyDetails.getSodPolicyId());

            if (!isSoDViolated) {
                continue;
            }

            // Get both base and comparison condition identifiers
            Set<String> baseConditionIdentifiers = getMatchedConditionIdentifiers(
                    matchedTokensVsPredicateHash, dynamicGroupMetaInfo, true);
            Set<String> comparisonConditionIdentifiers = getMatchedConditionIdentifiers(
                    matchedTokensVsPredicateHash, dynamicGroupMetaInfo, false);

            // Check if both conditions have the exact same identifiers
            if (baseConditionIdentifiers.equals(comparisonConditionIdentifiers)) {
                // Skip this violation as both conditions are identical
                continue;
            }

            // Find conditions that exist in both base and comparison
            Set<String> overlappingIdentifiers = new java.util.HashSet<>(baseConditionIdentifiers);
            overlappingIdentifiers.retainAll(comparisonConditionIdentifiers);

            SoDPolicyConditions conflictConditions;

            // For example, with base {A,B} and comparison {A,B,C}, the overlap {A,B} has the
            // base's size, so base keeps A and B while comparison keeps only C. With base {A,C}
            // and comparison {A,B}, the overlap is {A}, the default branch runs, and the result is
            // base {C} and comparison {B}.
            if (baseConditionIdentifiers.size() == overlappingIdentifiers.size()) {
                // All base conditions are in the overlapping set, so exclude them only from the comparison list
                conflictConditions = getSoDPolicyConflictConditions(
                        matchedTokensVsPredicateHash,
                        dynamicGroupMetaInfo,
                        Collections.emptySet(),
                        overlappingIdentifiers
                );
            } else if (comparisonConditionIdentifiers.size() == overlappingIdentifiers.size()) {
                // All comparison conditions are in the overlapping set, so exclude them only from the base list
                conflictConditions = getSoDPolicyConflictConditions(
                        matchedTokensVsPredicateHash,
                        dynamicGroupMetaInfo,
                        overlappingIdentifiers,
                        Collections.emptySet()
                );
            } else {
                // Default case - exclude overlapping conditions from both lists
                conflictConditions = getSoDPolicyConflictConditions(
                        matchedTokensVsPredicateHash,
                        dynamicGroupMetaInfo,
                        overlappingIdentifiers,
                        overlappingIdentifiers
                );
            }

            admpObjectSoDConflictsList.add(new SoDConflicts(entity.getEntityId(), conflictConditions));
        }
        return admpObjectSoDConflictsList;
    }

    /**
     * Resolves the predicates of one side's group through the chain predicate id, token, this
     * entity's predicate hash, Criterion, and "key:value". Any missing link skips that predicate,
     * and a side with no group yields an empty set. Because the result is a set, two predicates
     * with the same key and value count once.
     */
    private Set<String> getMatchedConditionIdentifiers(
            Map<Integer, String> matchedTokensVsPredicateHash,
            DynamicGroupMetaInfo dynamicGroupMetaInfo,
            boolean isBaseCondition) {
        Set<String> conditionIdentifiers = new java.util.HashSet<>();
        // The base side uses the policy id and the comparison side uses its negation, matching the
        // two groups tested in getSoDConflict.
        Long sodId = isBaseCondition ? sodPolicyDetails.getSodPolicyId().longValue()
                : -sodPolicyDetails.getSodPolicyId().longValue();

        Set<Long> predicateIds = dynamicGroupMetaInfo.getGroupVsPredicates().get(sodId);
        if (predicateIds == null) return conditionIdentifiers;

        Map<Long, Integer> predicateIdVsToken = dynamicGroupMetaInfo.getPredicateVsToken();
        Map<String, Criterion> criterionVsToken = dynamicGroupMetaInfo.getCriterionVsToken();

        for (Long predicateId : predicateIds) {
            Integer tokenId = predicateIdVsToken.get(predicateId);
            if (tokenId == null) continue;

            String predicateHash = matchedTokensVsPredicateHash.get(tokenId);
            if (predicateHash == null) continue;

            Criterion criterion = criterionVsToken.get(predicateHash);
            if (criterion == null) continue;

            String conditionIdentifier = criterion.getKey() + ":" + criterion.getValue();
            conditionIdentifiers.add(conditionIdentifier);
        }

        return conditionIdentifiers;
    }

    /**
     * Follows the same lookup chain as getMatchedConditionIdentifiers but returns one map per
     * surviving criterion, keyed BaseConditionKey/BaseConditionValue or
     * ComparisonConditionKey/ComparisonConditionValue. Entries are not deduplicated, so two
     * predicates resolving to the same criterion produce two entries.
     */
    private List<Map<String, Object>> getConflictConditionsList(
            Map<Integer, String> matchedTokenIdVsPredicateHash,
            DynamicGroupMetaInfo dynamicGroupMetaInfo,
            boolean isBaseCondition,
            Set<String> excludeIdentifiers) {
        Long sodId = isBaseCondition ? sodPolicyDetails.getSodPolicyId().longValue()
                : -sodPolicyDetails.getSodPolicyId().longValue();
        Set<Long> predicates = dynamicGroupMetaInfo.getGroupVsPredicates().get(sodId);

        if (predicates == null) return Collections.emptyList();

        Map<Long, Integer> predicateIdVsToken = dynamicGroupMetaInfo.getPredicateVsToken();
        Map<String, Criterion> tokenVsCriterion = dynamicGroupMetaInfo.getCriterionVsToken();

        String conditionTypeKey = isBaseCondition ? "BaseConditionKey" : "ComparisonConditionKey";
        String conditionTypeValue = isBaseCondition ? "BaseConditionValue" : "ComparisonConditionValue";

        List<Map<String, Object>> conflictsList = new ArrayList<>();
        for (Long predicateId : predicates) {
            Map<String, Object> conflict = new HashMap<>();

            Integer tokenId = predicateIdVsToken.get(predicateId);

            if (tokenId == null) {
                continue;
            }

            String predicateHash = matchedTokenIdVsPredicateHash.get(tokenId);

            if (predicateHash == null) {
                continue;
            }

            Criterion criterion = tokenVsCriterion.get(predicateHash);

            if (criterion == null) {
                continue;
            }

            // Check if this condition should be excluded
            String conditionIdentifier = criterion.getKey() + ":" + criterion.getValue();
            if (excludeIdentifiers.contains(conditionIdentifier)) {
                continue;
            }

            conflict.put(conditionTypeKey, criterion.getKey());
            conflict.put(conditionTypeValue, criterion.getValue());
            conflictsList.add(conflict);
        }
        return conflictsList;
    }

    /**
     * Pairs the filtered base and comparison lists under the policy id; each side drops only the
     * identifiers passed for it.
     */
    private SoDPolicyConditions getSoDPolicyConflictConditions(
            Map<Integer, String> matchedTokensVsPredicateHash,
            DynamicGroupMetaInfo dynamicGroupMetaInfo,
            Set<String> baseExcludeIdentifiers,
            Set<String> comparisonExcludeIdentifiers) {

        List<Map<String, Object>> baseConflictConditionsList = getConflictConditionsList(
                matchedTokensVsPredicateHash, dynamicGroupMetaInfo, true, baseExcludeIdentifiers);
        List<Map<String, Object>> comparisonConflictConditionsList = getConflictConditionsList(
                matchedTokensVsPredicateHash, dynamicGroupMetaInfo, false, comparisonExcludeIdentifiers);

        return new SoDPolicyConditions(
                sodPolicyDetails.getSodPolicyId(),
                baseConflictConditionsList,
                comparisonConflictConditionsList
        );
    }

    /**
     * Results from all batches are merged into one map, and a later batch overwrites an earlier
     * one for the same entity id. For example, 4500 GUIDs give calls for [0,2000), [2000,4000) and
     * [4000,4500). An empty GUID list makes no getEntityDetails call. Each batch is a subList
     * view, so guidIdList must not be changed structurally while this runs.
     */
    private Map<Long, EntityDetails> getEntityDetailsMap(Map<Long, Collection<Long>> requiredAttributesMap) {
        // Trigger sync for dynamic group conditions before fetching entity details
        triggerSync(requiredAttributesMap);

        int batchSize = 2000;
        Map<Long, EntityDetails> entityDetails = new HashMap<>();
        int totalSize = guidIdList.size();

        for (int i = 0; i < totalSize; i += batchSize) {
            List<String> batch = guidIdList.subList(i, Math.min(i + batchSize, totalSize));
            entityDetails.putAll(getEntityDetails(requiredAttributesMap, batch));
        }
        return entityDetails;
    }

    /**
     * The list holds the same Predicate objects as the matcher's map, so setting the serializable
     * predicate changes them there too. Each predicate takes the test of the token that the meta
     * info assigns to its id. If no token is found, the lookup yields no Predicate and the call
     * throws, which getViolatedObjectsDetails catches.
     */
    private List<Predicate> getPredicatesList(PrefixTreeMatcher prefixTreeMatcher, DynamicGroupMetaInfo dynamicGroupMetaInfo) {
        Map<Integer, Predicate> tokenVsPredicate = prefixTreeMatcher.getTokenVsPredicate();
        List<Predicate> predicates = new ArrayList<>(tokenVsPredicate.values());
        for (Predicate predicate : predicates) {
            Integer token = dynamicGroupMetaInfo.getPredicateVsToken().get(predicate.getPredicateId());
            predicate.setSerializablePredicate(tokenVsPredicate.get(token).getSerializablePredicate());
        }
        return predicates;
    }

    /**
     * Groups the attribute ids to fetch by app entity id, and the sets drop duplicates. For
     * example, predicates (5,10), (5,10), (5,11) and (6,3) give {5:[10,11], 6:[3]}.
     */
    private Map<Long, Collection<Long>> getRequiredAttributesMap(List<Predicate> predicates) {
        Map<Long, Collection<Long>> requiredAttributesMap = new HashMap<>();
        for (Predicate predicate : predicates) {
            requiredAttributesMap
                    .computeIfAbsent(predicate.getAppEntityId(), k -> new HashSet<>())
                    .add(predicate.getAttributeId());
        }
        return requiredAttributesMap;
    }

    /**
     * The steps must run in this order: predicates need their tests before they are evaluated, and
     * the attribute map decides what entity data is loaded. On any exception the empty list is
     * returned and detectionFailed is set, so callers cannot tell a failure from zero violations
     * by the list alone.
     */
    private List<SoDConflicts> getViolatedObjectsDetails(PrefixTree prefixTree) {
        List<SoDConflicts> admpObjectSoDConflictsList = new ArrayList<>();
        try {
            PrefixTreeMatcher prefixTreeMatcher = prefixTree.getPrefixTreeMatcher();
            DynamicGroupMetaInfo dynamicGroupMetaInfo = prefixTree.getDynamicGroupMetaInfo();

            List<Predicate> predicates = getPredicatesList(prefixTreeMatcher, dynamicGroupMetaInfo);
            Map<Long, Collection<Long>> requiredAttributesMap = getRequiredAttributesMap(predicates);
            Map<Long, EntityDetails> entityDetails = getEntityDetailsMap(requiredAttributesMap);

            admpObjectSoDConflictsList = getSoDConflict(
                    entityDetails, predicates, prefixTreeMatcher, dynamicGroupMetaInfo);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to detect SoD violations - violation detection may be incomplete", e);
            detectionFailed = true;
        }
        return admpObjectSoDConflictsList;
    }

    /**
     * If building the tree throws, the field is not reassigned, and only detectionFailed records
     * the failure.
     */
    private void findViolations() {
        try {
            PrefixTree prefixTree = PrefixTreeBuilder.build(
                    "sod", soDCriteriaProfiles.getAllCriteriaProfiles(), 1L);
            admpObjectSoDConflictsList = getViolatedObjectsDetails(prefixTree);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to evaluate SoD policy violations", e);
            detectionFailed = true;
        }
    }

    /**
     * Checks if any violations were detected.
     *
     * @return true if violations exist, false otherwise
     */
    public boolean hasViolations() {
        // Also false after a failed run, so check isDetectionFailed to tell "no violations" from
        // "could not detect".
        return admpObjectSoDConflictsList != null && !admpObjectSoDConflictsList.isEmpty();
    }

    /**
     * Gets the count of violations detected.
     *
     * @return number of violations
     */
    public int getViolationCount() {
        return admpObjectSoDConflictsList == null ? 0 : admpObjectSoDConflictsList.size();
    }

    // Getters and Setters
    public SODPolicyDetails getSodPolicyDetails() {
        return sodPolicyDetails;
    }

    /**
     * Returns the stored list itself, so changes made by a caller affect later counts.
     */
    public List<SoDConflicts> getAdmpObjectSoDConflictsList() {
        return admpObjectSoDConflictsList;
    }

    public SoDCriteriaProfiles getSoDCriteriaProfiles() {
        return soDCriteriaProfiles;
    }

    /**
     * Returns the stored list itself; changing it before init changes which entities are checked.
     */
    public List<String> getGuidIdList() {
        return guidIdList;
    }

    /**
     * Returns true if violation detection failed due to an unexpected error.
     */
    public boolean isDetectionFailed() {
        return detectionFailed;
    }

    public void setSodPolicyDetails(SODPolicyDetails sodPolicyDetails) {
        this.sodPolicyDetails = sodPolicyDetails;
    }

    public void setAdmpObjectSoDConflictsList(List<SoDConflicts> admpObjectSoDConflictsList) {
        this.admpObjectSoDConflictsList = admpObjectSoDConflictsList;
    }

    public void setSoDCriteriaProfiles(SoDCriteriaProfiles soDCriteriaProfiles) {
        this.soDCriteriaProfiles = soDCriteriaProfiles;
    }

    public void setGuidIdList(List<String> guidIdList) {
        this.guidIdList = guidIdList;
    }

    public void setDetectionFailed(boolean detectionFailed) {
        this.detectionFailed = detectionFailed;
    }
}
