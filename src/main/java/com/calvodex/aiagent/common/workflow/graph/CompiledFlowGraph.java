/*
 * Wraps a built FlowGraph so it can be run. The constructor creates one StateManager for the
 * graph's state class and one GraphExecutor that shares the graph and that manager. Every invoke
 * and getNext overload builds or takes a GraphExecutionContext and hands it to the executor's
 * execute. The graph is held by reference, so nodes or edges added to it after compile are seen by
 * later runs.
 */
package com.calvodex.aiagent.common.workflow.graph;

import com.calvodex.aiagent.common.state.State;
import com.calvodex.aiagent.common.state.StateManager;
import com.calvodex.aiagent.common.workflow.graph.data.GraphExecutionResult;

import java.util.Map;

public class CompiledFlowGraph<S extends State> {

    private final FlowGraph<S> graph;
    private final StateManager<S> stateManager;
    private final GraphExecutor<S> executor;

    public CompiledFlowGraph(FlowGraph<S> graph) {
        this.graph = graph;
        this.stateManager = new StateManager<>(graph.getStateClass());
        this.executor = new GraphExecutor<>(graph, stateManager);
    }

    public GraphExecutionResult<S> invoke(S initialState) {
        return invoke(initialState, new GraphExecutionContext());
    }

    /**
     * The config map becomes the new context's metadata, passed through AgentUtil.deepCopyValue by
     * that constructor.
     */
    public GraphExecutionResult<S> invoke(S initialState, Map<String, Object> config) {
        GraphExecutionContext context = new GraphExecutionContext(config);
        return invoke(initialState, context);
    }

    public GraphExecutionResult<S> invoke(S initialState, GraphExecutionContext context) {
        return executor.execute(initialState, context);
    }

    public GraphExecutionResult<S> getNext(S currentState, String currentNode) {
        return getNext(currentState, currentNode, new GraphExecutionContext());
    }

    /**
     * Caps the run at one cycle on the caller's context. With cycleCount 0, the node runs and
     * cycleCount becomes 1. If its next node is "__END__", the status is SUCCESS. Otherwise the
     * check 1 >= 1 stops the run with MAX_CYCLES_EXCEEDED, and lastExecutedNode names the node
     * that would run next. A reused context whose cycleCount is already 1 or more runs no node.
     */
    public GraphExecutionResult<S> getNext(S currentState, String currentNode, GraphExecutionContext context) {
        context.setCurrentNode(currentNode);
        context.setMaxCycles(1);
        return executor.execute(currentState, context);
    }

    public FlowGraph<S> getGraph() {
        return graph;
    }

    public StateManager<S> getStateManager() {
        return stateManager;
    }

    public GraphExecutor<S> getExecutor() {
        return executor;
    }
}
