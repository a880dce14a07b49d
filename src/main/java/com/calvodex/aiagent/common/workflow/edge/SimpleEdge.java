package com.calvodex.aiagent.common.workflow.edge;

import com.calvodex.aiagent.common.state.State;

import java.util.Arrays;
import java.util.List;

/**
 * Simple edge from source to target.
 * <p>
 * Routes unconditionally to a single target.
 * </p>
 *
 * @param <S> State type
 */
public class SimpleEdge<S extends State> extends Edge<S> {
    private final String targetNode;


    /**
     * Constructs a simple edge.
     *
     * @param sourceNode Source node ID
     * @param targetNode Target node ID (final)
     */
    public SimpleEdge(String sourceNode, String targetNode) {
        super(sourceNode);
        this.targetNode = targetNode; // Final assignment
    }

    @Override
    public List<String> getNext(S state) {
        // A new single-element list each call; a null target yields a list holding null.
        return Arrays.asList(targetNode);
    }

    @Override
    public List<String> getTargets() {
        return Arrays.asList(targetNode);
    }

    public String getTargetNode() {
        return targetNode;
    }
}
