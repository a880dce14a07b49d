/*
 * One node of the prefix tree, holding children keyed by integer token and the ids of groups whose
 * token path ends here; a node is final when that set is non-empty and may still have children.
 */
package com.calvodex.ads.fw.grc.evaluator.prefixtree;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrefixTreeNode implements Serializable {

    private Set<Long> groupsForFinalNode = new HashSet<>();
    private final Map<Integer, PrefixTreeNode> nextNodes;

    PrefixTreeNode(Map<Integer, PrefixTreeNode> nextNodes, Set<Long> groupsForFinalNode) {
        this.nextNodes = nextNodes;
        if (groupsForFinalNode != null) {
            this.groupsForFinalNode = groupsForFinalNode;
        }
    }

    public boolean isFinalNode() {
        return groupsForFinalNode != null && !groupsForFinalNode.isEmpty();
    }

    public PrefixTreeNode getNextState(Integer token) {
        return nextNodes.get(token);
    }

    /**
     * An existing child for the token is kept, so callers must read the child back with
     * getNextState.
     */
    public void checkAndAddNextState(Integer token, PrefixTreeNode state) {
        nextNodes.computeIfAbsent(token, k -> state);
    }

    public Set<Long> getGroupsForFinalNode() {
        return groupsForFinalNode;
    }
}
