package com.calvodex.aiagent.common.workflow.node;

import com.calvodex.aiagent.common.state.State;
import com.calvodex.aiagent.common.workflow.graph.GraphExecutionContext;

import java.util.function.Function;

/**
 * A node's work: takes the current state and run context and returns the next state.
 */
@FunctionalInterface
public interface NodeFunction<S extends State> {

    S apply(S state, GraphExecutionContext context);


    /**
     * Creates a node function from a simple function that doesn't need context
     */
    static <S extends State> NodeFunction<S> of(Function<S, S> function) {
        // The returned function ignores the context it receives.
        return (state, context) -> function.apply(state);
    }

    /**
     * Creates an identity node function (passes state through unchanged)
     */
    static <S extends State> NodeFunction<S> identity() {
        return (state, context) -> state;
    }

    /**
     * Chains this node function with another one
     */
    default NodeFunction<S> andThen(NodeFunction<S> after) {
        // Runs this first, then after on its result, passing the same context to both.
        return (state, context) -> {
            S intermediate = this.apply(state, context);
            return after.apply(intermediate, context);
        };
    }
}
