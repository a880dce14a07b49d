package com.calvodex.aiagent.common.workflow.edge;

import com.calvodex.aiagent.common.state.State;

import java.util.List;

/**
 * Base abstract class for edges in a workflow.
 * <p>
 * Subclasses define how to compute the next nodes based on state,
 * and provide introspectable data for validation and export.
 * </p>
 *
 * @param <S> State type
 */
public abstract class Edge<S extends State> {
     /**
      * Set once in the constructor; subclasses read it directly.
      */
     protected final String sourceNode;
    
    /**
     * Constructs an edge from the specified source node.
     *
     * @param sourceNode Source node ID (final)
     */
    public Edge(String sourceNode) {
        this.sourceNode = sourceNode; // Final assignment
    }

    /**
     * Computes the next node IDs based on the current state.
     *
     * @param state Current state
     * @return List of target node IDs (non-null, possibly empty)
     */
    public abstract List<String> getNext(S state);


    /**
     * Gets all possible target node IDs for this edge (for introspection/validation).
     *
     * @return List of target IDs (defensive copy if needed)
     */
    public abstract List<String> getTargets();

    public String getSourceNode() {
        return sourceNode;
    }
}
