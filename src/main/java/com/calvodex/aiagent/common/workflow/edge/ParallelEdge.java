package com.calvodex.aiagent.common.workflow.edge;

import com.calvodex.aiagent.common.state.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Edge targeting multiple parallel nodes.
 * <p>
 * Routes to a list of targets, enabling concurrent execution.
 * </p>
 *
 * @param <S> State type
 */
public class ParallelEdge<S extends State> extends Edge<S> {

    /**
     * List of target nodes (defensive copy).
     */
    private final List<String> targetNodes;

    /**
     * Cache for unmodifiable list.
     */
	private transient List<String> cachedTargetNodesCopy = null;


    /**
     * Constructs a parallel edge.
     *
     * @param sourceNode  Source node ID
     * @param targetNodes List of target node IDs (copied defensively)
     */
    public ParallelEdge(String sourceNode, List<String> targetNodes) {
        super(sourceNode);
        // A null list becomes an empty list, so getNext then routes nowhere rather than throwing.
        this.targetNodes = targetNodes != null ? new ArrayList<>(targetNodes) : Collections.emptyList();
    }

    /**
     * Gets cached unmodifiable copy of targets.
     *
     * @return Unmodifiable list of targets
     */
    private List<String> getCachedTargetNodesCopy() {
        if (cachedTargetNodesCopy == null) {
            // Wraps the private copy, so callers see a stable read-only list that never changes
            // after construction.
            cachedTargetNodesCopy = Collections.unmodifiableList(targetNodes);
        }
        return cachedTargetNodesCopy;
    }


    @Override
    public List<String> getNext(S state) {
        // The same targets are returned whatever the state; the state is ignored.
        return getCachedTargetNodesCopy();
    }

    @Override
    public List<String> getTargets() {
        return getCachedTargetNodesCopy();
    }

    public List<String> getTargetNodes() {
        return getCachedTargetNodesCopy();
    }
}
