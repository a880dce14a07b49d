package com.calvodex.aiagent.common.workflow.edge;

import com.calvodex.aiagent.common.state.State;
import com.calvodex.aiagent.common.workflow.constants.WorkFlowConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Edge with conditional routing.
 * <p>
 * Routes to one of multiple targets based on a condition function that evaluates
 * to a key in {@link #pathMap}. Useful for branching logic.
 * </p>
 *
 * @param <S> State type
 */
public class ConditionalEdge<S extends State> extends Edge<S> {

    /**
     * Selector function to pick the path key based on state.
     */
    private final Function<S, String> pathSelector;

    /**
     * Map of path keys to target node IDs.
     */
    private final Map<String, String> pathMap;

    /**
     * Cache for the target list.
     */
    private List<String> targetsCache;


    /**
     * Constructs a conditional edge.
     *
     * @param sourceNode   Source node ID
     * @param pathSelector Function computing path key from state
     * @param pathMap      Map of possible path keys to target node IDs (wrapped as an unmodifiable view)
     */
    public ConditionalEdge(String sourceNode, Function<S, String> pathSelector,
                           Map<String, String> pathMap) {
        super(sourceNode);
        this.pathSelector = pathSelector; // Final assignment
        // Only a view is taken, so later changes to the caller's map still alter routing while
        // this edge cannot change it.
        this.pathMap = Collections.unmodifiableMap(pathMap);
    }

    @Override
    public List<String> getNext(S state) {
        String nextKey = pathSelector.apply(state);
        // An unknown or null key routes to END_NODE instead of failing, so a selector typo
        // silently ends the workflow.
        String target = pathMap.getOrDefault(nextKey, WorkFlowConstant.END_NODE);
        // The returned list has fixed size; callers cannot add or remove targets.
        return Arrays.asList(target);
    }


    @Override
    public List<String> getTargets() {
        // The cache is built once without synchronization; concurrent first calls may each build a
        // copy, and it ignores later changes to the caller's map.
        if (targetsCache == null) {
            // Values may repeat when several keys point to the same node, and END_NODE appears
            // only if mapped explicitly.
            targetsCache = Collections.unmodifiableList(new ArrayList<>(pathMap.values()));
        }
        return targetsCache;
    }

    public Function<S, String> getPathSelector() {
        return pathSelector;
    }

    public Map<String, String> getPathMap() {
        return pathMap;
    }
}
