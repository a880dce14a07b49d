/*
 * Wraps one step of a workflow graph under an id, holding either a context-aware NodeFunction or a
 * plain Function on the state. The constructor used fixes nodeType and execute dispatches on it,
 * so exactly one of the two function fields is set and the other stays null. execute returns
 * whatever state the wrapped function returns.
 */
package com.calvodex.aiagent.common.workflow.node;

import com.calvodex.aiagent.common.state.State;
import com.calvodex.aiagent.common.workflow.graph.GraphExecutionContext;

import java.util.function.Function;

public class GraphNode<S extends State> {
    private final String nodeId;
    private final NodeFunction<S> nodeFunction;
    private final Function<S, S> simpleFunction;
    private final NodeType nodeType;

    private enum NodeType {
        FUNCTION,
        SIMPLE
    }

    public GraphNode(String nodeId, NodeFunction<S> nodeFunction) {
        this.nodeId = nodeId;
        this.nodeFunction = nodeFunction;
        this.simpleFunction = null;
        this.nodeType = NodeType.FUNCTION;
    }

    /**
     * An implicitly typed one-argument lambda selects this constructor and a two-argument lambda
     * selects the NodeFunction one, since the two interfaces differ in arity.
     */
    public GraphNode(String nodeId, Function<S, S> simpleFunction) {
        this.nodeId = nodeId;
        this.nodeFunction = null;
        this.simpleFunction = simpleFunction;
        this.nodeType = NodeType.SIMPLE;
    }

    /**
     * FUNCTION nodes receive the execution context; SIMPLE nodes get only the state and never see
     * it.
     */
    public S execute(S state, GraphExecutionContext context) {
        return switch (nodeType) {
            case FUNCTION -> nodeFunction.apply(state, context);
            case SIMPLE -> simpleFunction.apply(state);
            default -> throw new IllegalStateException("Unknown node type: " + nodeType);
        };
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Null for a node built with a plain Function, just as getSimpleFunction is null for one built
     * with a NodeFunction.
     */
    public NodeFunction<S> getNodeFunction() {
        return nodeFunction;
    }

    public Function<S, S> getSimpleFunction() {
        return simpleFunction;
    }

}
