/*
 * Finds which groups an entity belongs to by walking a prefix tree of integer tokens, each token
 * standing for one predicate. A token matches in one of two ways: its predicate accepts the
 * entity's value for an attribute listed in fieldVsTokens, or the predicate's bit position is set
 * in the entity bitmap for its appEntityId. The matched tokens are sorted ascending and walked
 * from root, collecting the group ids stored on the final nodes reached. The tree and both maps
 * come from PrefixTreeBuilder and are only read here.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree;

import com.calvodex.ads.fw.grc.evaluator.models.EntityBitSet;
import com.calvodex.ads.fw.grc.evaluator.models.EntityDetails;
import com.calvodex.ads.fw.grc.evaluator.models.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.roaringbitmap.RoaringBitmap;

public class PrefixTreeMatcher implements Serializable {

    private static final transient Logger LOGGER = Logger.getLogger(PrefixTreeMatcher.class.getName());
    private static final long serialVersionUID = 1L;

    private final PrefixTreeNode root;
    private final Map<String, Set<Integer>> fieldVsTokens;
    private final Map<Integer, Predicate> tokenVsPredicate;
    private final String entityType;

    /**
     * Null maps are replaced by empty ones, so later lookups return null instead of throwing; a
     * null root is kept as is.
     */
    public PrefixTreeMatcher(String entityType, PrefixTreeNode root, Map<Integer, Predicate> tokenVsPredicate, Map<String, Set<Integer>> attributeVsTokens) {
        this.root = root;
        this.fieldVsTokens = attributeVsTokens != null ? attributeVsTokens : new HashMap<>();
        this.tokenVsPredicate = tokenVsPredicate != null ? tokenVsPredicate : new HashMap<>();
        this.entityType = entityType;
    }

    /**
     * Returns each matched token with its predicate hash and leaves out tokens with no entry in
     * tokenVsPredicate; the result is a HashMap, so the sorted order used to fill it is not kept.
     */
    public HashMap<Integer, String> getMatchedTokensPredicateHash(EntityDetails entityDetails) {
        HashMap<Integer, String> matchedTokensPredicateHash = new HashMap<>();
        Set<Integer> matchedTokens = getMatchedTokens(entityDetails, fieldVsTokens, tokenVsPredicate);
        List<Integer> currentMatchedTokens = matchedTokens.stream().sorted().collect(Collectors.toList());
        currentMatchedTokens.forEach(token -> {
            Predicate p = tokenVsPredicate.get(token);
            if (p != null) {
                matchedTokensPredicateHash.put(token, p.getPredicateHash());
            }
        });
        return matchedTokensPredicateHash;
    }

    public Set<Long> evaluateTree(EntityDetails entityDetails) {
        Set<Integer> matchedTokens = getMatchedTokens(entityDetails, fieldVsTokens, tokenVsPredicate);
        List<Integer> currentMatchedTokens = matchedTokens.stream().sorted().collect(Collectors.toList());
        return getMatchedGroups(currentMatchedTokens);
    }

    /**
     * The list is walked as given, so callers must pass it sorted ascending, as the other
     * overloads do.
     */
    public Set<Long> evaluateTree(List<Integer> matchedTokens) {
        return getMatchedGroups(matchedTokens);
    }

    /**
     * Only bitmap checks are done here: a token from tokensToEvaluate matches when its predicate's
     * bit is set in the entity bitmap for its appEntityId, and attribute predicates are never
     * tested; only groups listed in groups can be returned.
     */
    public List<Long> evaluateTree(List<Long> groups, EntityDetails entityDetails, Collection<Integer> tokensToEvaluate) {
        Collection<Integer> matchedTokens = new HashSet<>();
        tokensToEvaluate.forEach(token -> {
            Predicate predicate = tokenVsPredicate.get(token);
            if (predicate != null && predicate.getAppEntityId() != null && predicate.getBitPosition() != null) {
                EntityBitSet entityBitSet = entityDetails.getEntityBitSetDetails().getEntityBitSet(predicate.getAppEntityId());
                RoaringBitmap bitMap = entityBitSet != null ? entityBitSet.getBitMap() : null;
                if (bitMap != null && bitMap.contains(predicate.getBitPosition())) {
                    matchedTokens.add(token);
                }
            }
        });
        return checkGroupMembership(groups, matchedTokens.stream().sorted().collect(Collectors.toList()));
    }

    /**
     * Same walk as getMatchedGroups, but a group found on a final node is kept only if
     * groupToBeEvaluated lists it, which is a linear scan of that list for each group.
     */
    private List<Long> checkGroupMembership(List<Long> groupToBeEvaluated, List<Integer> matchedTokens) {
        HashSet<PrefixTreeNode> currentNodes = new HashSet<>();
        currentNodes.add(root());
        HashSet<Long> matchedGroups = new HashSet<>();

        for (Integer token : matchedTokens) {
            HashSet<PrefixTreeNode> nextNodes = new HashSet<>();
            for (PrefixTreeNode currNode : currentNodes) {
                PrefixTreeNode nextNode = currNode.getNextState(token);
                if (nextNode != null) {
                    nextNodes.add(nextNode);
                    if (nextNode.isFinalNode()) {
                        for (Long group : nextNode.getGroupsForFinalNode()) {
                            if (groupToBeEvaluated.contains(group)) {
                                matchedGroups.add(group);
                            }
                        }
                    }
                }
            }
            currentNodes.addAll(nextNodes);
        }
        return new ArrayList<>(matchedGroups);
    }

    /**
     * Builder paths hold each AND set's tokens in ascending order, and currentNodes only grows, so
     * every node reached stays live and later tokens may skip the ones in between. Example: group
     * 7 sits on path 1→3 and the matched tokens are [1,2,3]. Token 1 adds node n1, token 2 adds
     * nothing if no node has an edge for it, and token 3 moves n1 to its final child, adding group
     * 7. In the order [3,1] the group would be missed, because n1 is only reached after 3 was
     * handled.
     */
    private Set<Long> getMatchedGroups(List<Integer> matchedTokens) {
        HashSet<PrefixTreeNode> currentNodes = new HashSet<>();
        Set<Long> matchedGroup = new HashSet<>();

        currentNodes.add(root());
        for (Integer token : matchedTokens) {
            HashSet<PrefixTreeNode> nextNodes = new HashSet<>();
            for (PrefixTreeNode currNode : currentNodes) {
                if (currNode.getNextState(token) != null) {
                    PrefixTreeNode nextNode = currNode.getNextState(token);
                    nextNodes.add(nextNode);
                    if (nextNode.isFinalNode()) {
                        matchedGroup.addAll(nextNode.getGroupsForFinalNode());
                    }
                }
            }
            currentNodes.addAll(nextNodes);
        }
        return matchedGroup;
    }

    /**
     * Tokens under an attribute present in the entity are decided only by their predicate, and
     * every other token in tokenVsPredicate falls back to the bitmap check, so a failed predicate
     * test is never retried against the bitmap. Any exception is logged and the tokens matched so
     * far are returned.
     */
    private Set<Integer> getMatchedTokens(EntityDetails entityDetails, Map<String, Set<Integer>> fieldVsTokens, Map<Integer, Predicate> tokenVsPredicate) {
        Set<Integer> matchedTokens = new HashSet<>();
        try {
            Set<Integer> evaluatedTokens = new HashSet<>();
            // Step 1: Evaluate all tokens using fieldVsTokens
            Map<String, Object> attributeValueMap = entityDetails.getEntityAttributeDetails();
            attributeValueMap.forEach((attributeName, attributeValue) -> {
                Set<Integer> tokens = fieldVsTokens.get(attributeName);

                if (tokens != null) {
                    // Recording every token of the attribute, matched or not, keeps step 2 from
                    // checking it again.
                    evaluatedTokens.addAll(tokens);
                    for (Integer token : tokens) {
                        Predicate predicate = tokenVsPredicate.get(token);
                        if (predicate != null && predicate.getSerializablePredicate().test(attributeValue)) {
                            matchedTokens.add(token);
                        }
                    }
                }
            });

            // Step 2: Evaluate tokens that were not part of fieldVsTokens using the entity bit set of their appEntityId
            for (Integer token : tokenVsPredicate.keySet().stream().filter(t -> !evaluatedTokens.contains(t)).collect(Collectors.toSet())) {
                Predicate predicate = tokenVsPredicate.get(token);
                if (predicate != null && predicate.getAppEntityId() != null && predicate.getBitPosition() != null) {
                    EntityBitSet entityBitSet = entityDetails.getEntityBitSetDetails().getEntityBitSet(predicate.getAppEntityId());
                    if (entityBitSet != null) {
                        RoaringBitmap bitMap = entityBitSet.getBitMap();
                        if (bitMap != null && bitMap.contains(predicate.getBitPosition())) {
                            matchedTokens.add(token);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while evaluating entity: " + e.getMessage(), e);
        }
        return matchedTokens;
    }

    /**
     * Returns the same node as getRoot.
     */
    public PrefixTreeNode root() {
        return root;
    }

    public PrefixTreeNode getRoot() {
        return root;
    }

    public Map<String, Set<Integer>> getFieldVsTokens() {
        return fieldVsTokens;
    }

    public Map<Integer, Predicate> getTokenVsPredicate() {
        return tokenVsPredicate;
    }

    public String getEntityType() {
        return entityType;
    }
}
