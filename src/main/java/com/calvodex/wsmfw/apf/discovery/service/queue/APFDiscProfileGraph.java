/*
 * Orders discovery profile ids so that each profile comes after every profile listed as mandatory
 * for it. constructProfileGraph builds the adjacency map once. getLinearProfileOrdering counts
 * in-degrees, queues the zero in-degree nodes and drains the queue in Kahn order, then throws if
 * any count is still nonzero. Insertion-ordered maps make ties resolve in the order the ids were
 * added.
 */
package com.calvodex.wsmfw.apf.discovery.service.queue;

import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class APFDiscProfileGraph {

    /**
     * Key is a prerequisite profile and its value lists the profiles that need it; a repeated
     * mandatory id adds a duplicate edge, which is counted twice and decremented twice, so the
     * totals still balance.
     */
    private final Map<Long, List<Long>> discProfileGraph = new LinkedHashMap<>();

    private APFDiscProfileGraph() {
    }

    public static APFDiscProfileGraph constructProfileGraph(List<Long> discProfileIds, Map<Long, List<Long>> discProfileVsMandatoryDiscProfiles) {
        APFDiscProfileGraph discProfileGraph = new APFDiscProfileGraph();
        discProfileGraph.addNodes(discProfileIds);
        // Adding the nodes first puts the input list's order ahead of mandatory-only ids, which
        // decides the order of ties in the result.
        discProfileGraph.addEdges(discProfileVsMandatoryDiscProfiles);
        return discProfileGraph;
    }

    /**
     * Uses Kahn's algorithm to perform Topological sort
     */
    public List<Long> getLinearProfileOrdering() throws APFDiscException {
        // The sort decrements this map in place, so a fresh copy is computed on each call and
        // repeated calls give the same result.
        Map<Long, Integer> discProfilesInDegree = getProfilesInDegree();
        Queue<Long> nodesQueue = addZeroInDegreeNodesInQueue(discProfilesInDegree);

        List<Long> linearProfileIds = applyTopologicalSort(discProfilesInDegree, nodesQueue);

        // A node on a cycle never reaches zero; if A needs B and B needs A, both start at 1, the
        // queue starts empty and the exception is thrown.
        if (hasCyclicDependency(discProfilesInDegree)) {
            throw new APFDiscException("Constructed profile graph has cyclic dependency");
        }

        return Collections.unmodifiableList(linearProfileIds);
    }

    private void addNodes(List<Long> discProfileNodes) {
        for (Long discProfileNode : discProfileNodes) {
            discProfileGraph.putIfAbsent(discProfileNode, new ArrayList<>());
        }
    }

    private void addEdges(Map<Long, List<Long>> discProfileVsMandatoryDiscProfiles) {
        for (Map.Entry<Long, List<Long>> profileVsMandatoryProfiles : discProfileVsMandatoryDiscProfiles.entrySet()) {
            for (Long parentProfileNode : profileVsMandatoryProfiles.getValue()) {
                Long childProfileNode = profileVsMandatoryProfiles.getKey();
                discProfileGraph.putIfAbsent(parentProfileNode, new ArrayList<>());
                // For {5: [3]} this adds edge 3 to 5, so 3 is placed before 5; mandatory ids
                // missing from the node list become nodes here.
                discProfileGraph.get(parentProfileNode).add(childProfileNode);
            }
        }
    }

    private Map<Long, Integer> getProfilesInDegree() {
        Map<Long, Integer> discProfilesInDegree = new LinkedHashMap<>();
        for (Long parentNode : discProfileGraph.keySet()) {
            // Keeps any count already added by an earlier parent's edge while still giving each
            // node an entry.
            discProfilesInDegree.put(parentNode, discProfilesInDegree.getOrDefault(parentNode, 0));
            for (Long childNode : discProfileGraph.get(parentNode)) {
                discProfilesInDegree.put(childNode, discProfilesInDegree.getOrDefault(childNode, 0) + 1);
            }
        }
        return discProfilesInDegree;
    }

    private Queue<Long> addZeroInDegreeNodesInQueue(Map<Long, Integer> discProfilesInDegree) {
        Queue<Long> nodesQueue = new LinkedList<>();
        for (Map.Entry<Long, Integer> discProfileInDegree : discProfilesInDegree.entrySet()) {
            int inDegree = discProfileInDegree.getValue();
            if (inDegree == 0) {
                Long zeroInDegreeProfileNode = discProfileInDegree.getKey();
                nodesQueue.add(zeroInDegreeProfileNode);
            }
        }
        return nodesQueue;
    }

    private List<Long> applyTopologicalSort(Map<Long, Integer> discProfilesInDegree, Queue<Long> nodesQueue) {
        List<Long> linearProfileIds = new ArrayList<>();
        while (!nodesQueue.isEmpty()) {
            Long profileNode = nodesQueue.poll();
            linearProfileIds.add(profileNode);

            for (Long childNode : discProfileGraph.get(profileNode)) {
                // Every child was counted in getProfilesInDegree, so this lookup always finds an
                // entry.
                discProfilesInDegree.put(childNode, discProfilesInDegree.get(childNode) - 1);
                if (discProfilesInDegree.get(childNode) == 0) nodesQueue.add(childNode);
            }
        }
        return linearProfileIds;
    }

    private boolean hasCyclicDependency(Map<Long, Integer> discProfilesInDegree) {
        for (Integer inDegree : discProfilesInDegree.values()) {
            if (inDegree != 0) return true;
        }
        return false;
    }
}
