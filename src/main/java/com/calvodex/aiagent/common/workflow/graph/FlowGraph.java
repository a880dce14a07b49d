/*
 * Builds a directed graph of named node functions over state type S. The mutating calls return
 * this so they can be chained, and compile optionally validates the result and wraps it in a
 * CompiledFlowGraph. Nodes are keyed by id, and edges are grouped into a list per source id in the
 * order they were added. The getters return the live maps that the executor reads at run time.
 */
package com.calvodex.aiagent.common.workflow.graph;

import com.calvodex.aiagent.common.state.State;
import com.calvodex.aiagent.common.workflow.edge.ConditionalEdge;
import com.calvodex.aiagent.common.workflow.edge.Edge;
import com.calvodex.aiagent.common.workflow.edge.SimpleEdge;
import com.calvodex.aiagent.common.workflow.graph.data.ValidationResult;
import com.calvodex.aiagent.common.workflow.graph.util.GraphValidator;
import com.calvodex.aiagent.common.workflow.node.GraphNode;
import com.calvodex.aiagent.common.workflow.node.NodeFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class FlowGraph<S extends State> {

    private final Class<S> stateClass;
    /**
     * Keyed by node id, so adding a node with an existing id replaces the earlier one.
     */
    private final Map<String, GraphNode<S>> nodes;
    /**
     * The executor takes the first target across a source's list, so the order of addEdge and
     * addConditionalEdges calls for one source decides the path.
     */
    private final Map<String, List<Edge<S>>> edges;
    /**
     * Null until setEntryPoint is called; the executor starts here when the context names no
     * current node.
     */
    private String entryPoint;
    private final Map<String, Object> metadata;

    public FlowGraph(Class<S> stateClass) {
        this.stateClass = stateClass;
        this.nodes = new HashMap<>();
        this.edges = new HashMap<>();
        this.metadata = new HashMap<>();
    }

    public FlowGraph<S> addNode(String nodeId, Function<S, S> nodeFunction) {
        // Adapts a state-only function by ignoring the execution context argument.
        return addNode(nodeId, (state, context) -> nodeFunction.apply(state));
    }

    public FlowGraph<S> addNode(String nodeId, NodeFunction<S> nodeFunction) {
        GraphNode<S> node = new GraphNode<>(nodeId, nodeFunction);
        nodes.put(nodeId, node);
        return this;
    }

    public FlowGraph<S> addEdge(String fromNode, String toNode) {
        SimpleEdge<S> edge = new SimpleEdge<>(fromNode, toNode);
        // computeIfAbsent creates the list on the first edge from a source; later edges from it
        // are appended rather than replacing it.
        edges.computeIfAbsent(fromNode, k -> new ArrayList<>()).add(edge);
        return this;
    }

    public FlowGraph<S> addConditionalEdges(String sourceNode, Function<S, String> pathSelector,
                                            Map<String, String> pathMap) {
        ConditionalEdge<S> edge = new ConditionalEdge<>(sourceNode, pathSelector, pathMap);
        // Shares the same per-source list as simple edges. An earlier simple edge from the same
        // source is chosen ahead of this one whenever it has a target.
        edges.computeIfAbsent(sourceNode, k -> new ArrayList<>()).add(edge);
        return this;
    }

    public FlowGraph<S> setEntryPoint(String nodeId) {
        this.entryPoint = nodeId;
        return this;
    }

    public FlowGraph<S> addMetadata(String key, Object value) {
        metadata.put(key, value);
        return this;
    }

    public CompiledFlowGraph<S> compile() {
        return compile(new GraphCompileConfig());
    }

    /**
     * Validation is on by default. When it is disabled, the graph is wrapped as is, and problems
     * such as a missing node only show up as node failures at run time.
     */
    public CompiledFlowGraph<S> compile(GraphCompileConfig config) {
        if (config.isEnableValidation()) {
            ValidationResult validation = GraphValidator.validate(this);
            if (!validation.isValid()) {
                // Aborts compilation and carries the validator's error list in the message.
                throw new IllegalStateException("Graph validation failed: " + validation.getErrors());
            }
        }
        return new CompiledFlowGraph<>(this);
    }

    public Class<S> getStateClass() {
        return stateClass;
    }

    public Map<String, GraphNode<S>> getNodes() {
        return nodes;
    }

    public Map<String, List<Edge<S>>> getEdges() {
        return edges;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
