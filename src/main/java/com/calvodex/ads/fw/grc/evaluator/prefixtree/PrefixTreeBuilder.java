package com.calvodex.ads.fw.grc.evaluator.prefixtree;

import com.calvodex.ads.fw.grc.evaluator.datahandlers.PredicateDataHandler;
import com.calvodex.ads.fw.grc.evaluator.models.Predicate;
import com.calvodex.ads.fw.grc.evaluator.prefixtree.operations.Operation;
import com.calvodex.ads.fw.grc.evaluator.prefixtree.operations.Operators;
import com.calvodex.criteriamatcher.core.data.Criteria;
import com.calvodex.criteriamatcher.core.data.Criterion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds one prefix tree per entity type from group criteria. Each criterion becomes a token,
 * tokens are ranked by how often they occur, and every AND path of a group's criteria is inserted
 * as a sorted token path ending at a node that holds the group id.
 */
public class PrefixTreeBuilder {



    public static PrefixTree build(String entityType, List<GroupProfile> criterias, Long currentVersion) {

        //Individual attribute is assigned a token "#xxx#" for fast retrieval.
        Map<String, Criterion> criterionVsToken = new HashMap<>();
        //increase the occurrences of the token for each use case.
        Map<String, Integer> tokenOccurrence = new HashMap<>();

        //fieldVsTokens contains lookup table for evaluate, 
        //where the predicate should be evaluated based on the field that it is attached to.
        Map<String, Set<Integer>> attributeVsTokens = new HashMap<>();

        //tokenVsPredicate contains lookup table from the final token to its predicate.
        Map<Integer, Predicate> tokenVsPredicate = new HashMap<>();

        //to determine the set of predicate of a group.
        Map<Long, Integer> predicateVsToken = new HashMap<>();
        // Group id to the predicate ids its criteria use. The set is built from every token in
        // every OR path of the group.
        Map<Long, Set<Long>> groupVsPredicate = new HashMap<>();
        // Handed to DynamicGroupMetaInfo but never filled in here, so it is always empty when it
        // leaves this method.
        Map<Long, Long> groupVsVersion = new HashMap<>();

        // The root never holds groups, because every path inserted below it carries at least one
        // token.
        PrefixTreeNode root = new PrefixTreeNode(new HashMap<>(), new HashSet<>());

        // tokenize the criteria for each policy
        Map<GroupProfile, Set<Set<String>>> tokenizedCriteria = processCriteria(criterias, criterionVsToken, tokenOccurrence);

        // form replacement map based on token occurrence
        Map<String, Integer> stringTokenToFinalTokenMap = formReplacementMap(tokenOccurrence);

        // build the predicate map - which will be used to get the predicates for the token sets
        buildPredicateMap(stringTokenToFinalTokenMap, tokenVsPredicate, predicateVsToken, currentVersion, criterionVsToken);

        // build the group vs predicate map
        tokenizedCriteria.forEach((groupProfile, value) -> groupVsPredicate.put(groupProfile.getGroupId(), value.stream().flatMap(Collection::stream).map(token -> tokenVsPredicate.get(stringTokenToFinalTokenMap.get(token)).getPredicateId()).collect(Collectors.toSet())));

        // build the prefix tree
        buildPrefixTree(root, tokenizedCriteria, stringTokenToFinalTokenMap);

        // form the fieldVsTokens for each attribute token combination
        populateFieldWiseTokenVsPredicateMap(attributeVsTokens, tokenVsPredicate, criterionVsToken, stringTokenToFinalTokenMap);

        // Order matters here. tokenVsPredicate must already hold every final token before the
        // group map, the tree and the field map read it, or those lookups return null.
        DynamicGroupMetaInfo dynamicGroupMetaInfo = new DynamicGroupMetaInfo(predicateVsToken, groupVsPredicate, groupVsVersion, criterionVsToken);

        PrefixTreeMatcher prefixTreeMatcher = new PrefixTreeMatcher(entityType, root, tokenVsPredicate, attributeVsTokens);

        return new PrefixTree(prefixTreeMatcher, dynamicGroupMetaInfo);
    }

    private static void buildPredicateMap(Map<String, Integer> stringTokenToFinalTokenMap, Map<Integer, Predicate> tokenVsPredicate, Map<Long, Integer> predicateVsToken, Long currentVersion, Map<String, Criterion> criterionVsToken) {
        // Get all unique entity IDs from criterionVsToken
        Set<Long> requiredAppEntityIds = new HashSet<>();
        criterionVsToken.forEach((token, criterion) -> {
            // Criterion keys are taken as "<appEntityId>.<attributeId>...". A key whose first
            // segment is not numeric throws NumberFormatException.
            Long appEntityId = Long.parseLong(criterion.getKey().split("\\.")[0]);
            requiredAppEntityIds.add(appEntityId);
        });

        // Get all predicates based on hashes AND app entity IDs
        List<Predicate> predicates = PredicateDataHandler.getInstance().getPredicatesByHash(stringTokenToFinalTokenMap.keySet(), requiredAppEntityIds, currentVersion);

        // get maximum bit position for each of the app entity ID
        Map<Long, Long> entityIdVsMaxBitposition = new HashMap<>();
        // Tracks the highest bit position already used per app entity, so new predicates for that
        // entity continue from it.
        predicates.forEach(predicate -> entityIdVsMaxBitposition.compute(predicate.getAppEntityId(), (k, v) -> v == null ? Long.valueOf(predicate.getBitPosition()) : Math.max(v, predicate.getBitPosition())));

        Set<String> existingPredicateHashes = predicates.stream().map(Predicate::getPredicateHash).collect(Collectors.toSet());

        List<Map<String, Object>> missingPredicatesData = new ArrayList<>();
        List<String> missingPredicateHashes = new ArrayList<>();
        // Hashes with no stored predicate are created below and get new bit positions.
        for (String hash : stringTokenToFinalTokenMap.keySet()) {
            if (!existingPredicateHashes.contains(hash)) {
                missingPredicateHashes.add(hash);
            }
        }

        missingPredicateHashes.forEach(hash -> {
            Map<String, Object> predicateData = buildSinglePredicateData(hash, criterionVsToken, entityIdVsMaxBitposition, currentVersion);
            if (predicateData != null) {
                missingPredicatesData.add(predicateData);
            }
        });

        // For missing predicates, add them
        if (!missingPredicatesData.isEmpty()) {
            // Assumes the handler returns a mutable list, because the newly stored predicates are
            // appended to it.
            predicates.addAll(PredicateDataHandler.getInstance().addPredicate(missingPredicatesData)); // adding the new predicates to the predicates list
        }

        // Build the mapping with final tokens
        predicates.forEach(predicate -> {
            // The handler may return predicates for hashes that are not in this build. Those are
            // skipped.
            if (stringTokenToFinalTokenMap.containsKey(predicate.getPredicateHash())) {
                int token = stringTokenToFinalTokenMap.get(predicate.getPredicateHash());
                predicateVsToken.put(predicate.getPredicateId(), token);
                tokenVsPredicate.put(token, predicate);
            }
        });
    }

    /**
     * Each AND set becomes one root-to-node path in ascending final-token order. Matching walks
     * the tree in that same sorted order, so both sides must sort the same way.
     */
    private static void buildPrefixTree(PrefixTreeNode root, Map<GroupProfile, Set<Set<String>>> tokenizedCriteria, Map<String, Integer> stringTokenToFinalTokenMap) {
        for (Map.Entry<GroupProfile, Set<Set<String>>> entryForAProfile : tokenizedCriteria.entrySet()) {
            GroupProfile profile = entryForAProfile.getKey();
            Set<Set<String>> tokenSetsForACriteria = entryForAProfile.getValue();
            for (Set<String> tokenSet : tokenSetsForACriteria) {
                PrefixTreeNode currentState = root;
                List<Integer> finalTokenList = getFinalTokenList(tokenSet, stringTokenToFinalTokenMap);

                for (Integer finalToken : finalTokenList) {
                    PrefixTreeNode nextState = currentState.getNextState(finalToken);
                    if (nextState == null) {
                        PrefixTreeNode newState = new PrefixTreeNode(new HashMap<>(), new HashSet<>());
                        // Only adds the child if the token is still free. The child is always read
                        // back through getNextState so the stored node is used.
                        currentState.checkAndAddNextState(finalToken, newState);
                    }
                    currentState = currentState.getNextState(finalToken);
                }
                // A node can end paths for several groups, and a group can end at several nodes,
                // one for each OR branch.
                currentState.getGroupsForFinalNode().add(profile.getGroupId());
            }
        }
    }

    /**
     * Counts token occurrences across all profiles. Profiles are keys of a HashMap, so two
     * profiles that are equal by GroupProfile.equals collapse into one entry.
     */
    private static HashMap<GroupProfile, Set<Set<String>>> processCriteria(List<GroupProfile> profiles, Map<String, Criterion> criterionVsToken, Map<String, Integer> tokenOccurence) {

        HashMap<GroupProfile, Set<Set<String>>> criteriaVsTokenizedCriteria = new HashMap<>();
        for (GroupProfile groupProfile : profiles) {
            Set<Set<String>> tokenizedCriteria = tokenizeAndFlattenCriteria(groupProfile.getCriteria(), criterionVsToken, tokenOccurence);
            criteriaVsTokenizedCriteria.put(groupProfile, tokenizedCriteria);
        }
        return criteriaVsTokenizedCriteria;
    }

    /**
     * Tokenizes and flattens criteria into a list of sets where:
     * - Each set represents an AND group
     * - Multiple sets represent OR conditions
     */
    private static Set<Set<String>> tokenizeAndFlattenCriteria(Criteria criteria, Map<String, Criterion> criterionVsToken, Map<String, Integer> tokenOccurence) {

        Set<Set<String>> tokenizedCriteria;

        // Boolean.TRUE.equals treats a null isConnector() as a simple criterion.
        if (Boolean.TRUE.equals(criteria.isConnector())) {
            tokenizedCriteria = handleConnectorCriteria(criteria, criterionVsToken, tokenOccurence);
        } else {
            // Single criterion - create a set with one element
            tokenizedCriteria = handleSimpleCriteria(criteria, criterionVsToken, tokenOccurence);
        }
        return tokenizedCriteria;
    }

    // handle when the criteria is a connector
    private static Set<Set<String>> handleConnectorCriteria(Criteria criteria, Map<String, Criterion> criterionVsToken, Map<String, Integer> tokenOccurence) {

        // Returns a set of AND sets, so identical AND paths from different branches collapse into
        // one.
        Set<Set<String>> tokenizedCriteria = new HashSet<>();

        // Get flattened representations of left and right criteria
        Set<Set<String>> leftCriteria = tokenizeAndFlattenCriteria(criteria.getLeftCriteria(), criterionVsToken, tokenOccurence);
        Set<Set<String>> rightCriteria = tokenizeAndFlattenCriteria(criteria.getRightCriteria(), criterionVsToken, tokenOccurence);

        // Apply connector logic
        if (criteria.getConnector() == Criteria.Connector.AND) {
            // For AND: create cartesian product of all paths
            for (Set<String> leftToken : leftCriteria) {
                // AND of (a OR b) with (c) gives {a,c} and {b,c}. Path count is the product of the
                // side counts, so deep nested ORs grow quickly.
                for (Set<String> rightToken : rightCriteria) {
                    // Combine each left branch with each right branch
                    HashSet<String> combinedToken = new HashSet<>(leftToken);
                    combinedToken.addAll(rightToken);
                    // Shared tokens merge. For example, {a} AND {a} yields {a}.
                    tokenizedCriteria.add(combinedToken);
                }
            }
        } else if (criteria.getConnector() == Criteria.Connector.OR) {
            // For OR: just add all paths from both sides
            tokenizedCriteria.addAll(leftCriteria);
            // With any other connector both sides are dropped and an empty set is returned. Such a
            // group then gets no path in the tree.
            tokenizedCriteria.addAll(rightCriteria);
        } // other connectors are not handled

        // Left and right are always tokenized, even when the connector is unhandled, so their
        // occurrence counts still rise.
        return tokenizedCriteria;
    }

    // handle when the criteria is a simple criterion
    private static Set<Set<String>> handleSimpleCriteria(Criteria criteria, Map<String, Criterion> criterionVsToken, Map<String, Integer> tokenOccurence) {

        Set<Set<String>> tokenizedCriteria = new HashSet<>();

        Criterion criterion = criteria.getCriterion();
        // The token is derived from Objects.hash over the key, value and comparison fields. Two
        // different criteria with the same hash share one token and one criterion.
        String token = "#" + Objects.hash(criterion.getKey(), criterion.getValue(), criterion.getComparisonString(), criterion.getComparison()) + "#";

        // The first criterion seen for a token is kept, and later equal-hash criteria reuse it.
        criterionVsToken.computeIfAbsent(token, k -> criteria.getCriterion());
        // Counts every use across all groups. This count drives the ranking in formReplacementMap.
        tokenOccurence.compute(token, (k, v) -> v == null ? 1 : v + 1);

        // Create a set containing just this criterion
        Set<String> tokenSet = new HashSet<>();
        tokenSet.add(token);
        tokenizedCriteria.add(tokenSet);

        return tokenizedCriteria;
    }

    private static List<Integer> getFinalTokenList(Set<String> tokenSet, Map<String, Integer> stringTokenToFinalTokenMap) {
        // Two distinct string tokens cannot map to the same rank, so this set only removes a null
        // from an unmapped token.
        Set<Integer> seen = new LinkedHashSet<>();
        for (String token : tokenSet) {
            seen.add(stringTokenToFinalTokenMap.get(token));
        }
        List<Integer> finalTokenList = new ArrayList<>(seen);
        // Ascending rank puts the most frequent tokens first, so common prefixes are shared near
        // the root.
        Collections.sort(finalTokenList);
        return finalTokenList;
    }

    /**
     * Attaches a runtime predicate to each token's Predicate and indexes tokens by attribute, so
     * evaluation tests only the tokens for attributes the entity actually has.
     */
    private static void populateFieldWiseTokenVsPredicateMap(Map<String, Set<Integer>> attributeVsTokens, Map<Integer, Predicate> predicateMap, Map<String, Criterion> criterionVsToken, Map<String, Integer> stringTokenToFinalTokenMap) {
        for (Map.Entry<String, Criterion> criterionEntry : criterionVsToken.entrySet()) {
            String token = criterionEntry.getKey();
            Criterion criterion = criterionEntry.getValue();
            Operation operation = Operators.getOperation(criterion.getComparisonString());
            SerializablePredicate<Object> predicate = operation.formPredicate(criterion);

            Predicate dgPredicate = predicateMap.get(stringTokenToFinalTokenMap.get(token));
            // The predicate object is shared from tokenVsPredicate, so matching sees this
            // assignment. A token with no stored predicate throws NullPointerException here.
            dgPredicate.setSerializablePredicate(predicate);

            String attributeName = criterion.getKey();
            // The last dot segment is removed. For example, "12.34.x" gives "12.34". A key with no
            // dot throws StringIndexOutOfBoundsException.
            attributeName = attributeName.substring(0, attributeName.lastIndexOf('.'));

            attributeVsTokens.computeIfAbsent(attributeName, k -> new HashSet<>()).add(stringTokenToFinalTokenMap.get(token));
        }
    }

    /**
     * Returns a map containing the token as the key and its corresponding rank(integer ranking based on decreasing no of
     * occurrences) as the value. stringTokenToFinalTokenMap is only used during the building of the tree.
     *
     * @param tokenOccurrence Map of token vs occurrence.
     * @return stringTokenToFinalTokenMap Map of token vs rank.
     */
    public static Map<String, Integer> formReplacementMap(Map<String, Integer> tokenOccurrence) {
        // Convert the map to a list of entries
        List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(tokenOccurrence.entrySet());

        // Sort the entries by value in descending order
        sortedEntries.sort((entry1, entry2) -> Integer.compare(entry2.getValue(), entry1.getValue()));

        // Assign ranks to the sorted entries
        int rank = 1;
        Map<String, Integer> replacementMap = new HashMap<>();
        for (Map.Entry<String, Integer> entry : sortedEntries) {
            replacementMap.put(entry.getKey(), rank++);
        }

        return replacementMap;
    }

    private static Map<String, Object> buildSinglePredicateData(String hash, Map<String, Criterion> criterionVsToken, Map<Long, Long> entityIdVsMaxBitposition, Long currentVersion) {

        // Predicate hashes are the "#...#" string tokens, so the token map doubles as the lookup
        // by hash.
        Criterion criterion = criterionVsToken.get(hash);

        if (criterion == null) {
            return null;
        }

        Long appEntityId = Long.parseLong(criterion.getKey().split("\\.")[0]);
        String attributeId = criterion.getKey().split("\\.")[1];
        // An entity with no predicates yet starts at bit 0, otherwise at max + 1. For example, a
        // max of 7 gives 8 and then 9 for the next one. The map is updated, so hashes in the same
        // batch never share a bit.
        Long bitPosition = entityIdVsMaxBitposition.compute(appEntityId, (k, v) -> v == null ? 0L : v + 1);

        Map<String, Object> predicateData = new HashMap<>();
        predicateData.put("predicateHash", hash);
        predicateData.put("attributeId", Long.parseLong(attributeId));
        predicateData.put("appEntityId", appEntityId);
        predicateData.put("bitPosition", bitPosition);
        predicateData.put("addedVersion", currentVersion);

        return predicateData;
    }

}
