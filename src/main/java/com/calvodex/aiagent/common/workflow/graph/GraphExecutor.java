/*
 * Runs a FlowGraph along a single path, starting at the context's node or the graph's entry point.
 * Each node's output state becomes the input of the next node, which is picked from the current
 * node's outgoing edges. The run stops at "__END__" or null, at the cycle or time limit, or at a
 * failed node when fail-fast is on. Every outcome, including exceptions caught in the loop, is
 * returned as a GraphExecutionResult with the per-node results in run order.
 */
package com.calvodex.aiagent.common.workflow.graph;

import com.calvodex.aiagent.common.state.State;
import com.calvodex.aiagent.common.state.StateManager;
import com.calvodex.aiagent.common.workflow.edge.Edge;
import com.calvodex.aiagent.common.workflow.graph.constants.ExecutionStatus;
import com.calvodex.aiagent.common.workflow.graph.data.GraphExecutionResult;
import com.calvodex.aiagent.common.workflow.node.GraphNode;
import com.calvodex.aiagent.common.workflow.node.data.NodeExecutionResult;

import java.util.ArrayList;
import java.util.List;

public class GraphExecutor<S extends State> {

    private final FlowGraph<S> graph;
    private final StateManager<S> stateManager;

    public GraphExecutor(FlowGraph<S> graph, StateManager<S> stateManager) {
        this.graph = graph;
        this.stateManager = stateManager;
    }

    public GraphExecutionResult<S> execute(S initialState, GraphExecutionContext context) {
        // Taken before the loop and stored in the context, so the time budget counts from the
        // start of this call.
        long startTime = System.currentTimeMillis();
        List<NodeExecutionResult<S>> nodeResults = new ArrayList<>();

        S currentState = initialState;
        String currentNode = context.getCurrentNode();

        // If the entry point is also null, the loop never runs and the result is SUCCESS with no
        // node results.
        if (currentNode == null) {
            currentNode = graph.getEntryPoint();
        }

        try {
            // This must happen before the first isTimedOut check; otherwise startTime stays 0 and
            // the check measures from the epoch.
            context.setStartTime(startTime);

            // "__END__" is the sentinel that getNextNode returns when nothing follows; a null node
            // also ends the run.
            while (currentNode != null && !currentNode.equals("__END__")) {
                // The limits are checked before each node. When both are hit, the status reports
                // MAX_CYCLES_EXCEEDED, and lastExecutedNode names the node that was about to run,
                // not one that ran.
                if (context.isMaxCyclesExceeded() || context.isTimedOut()) {
                    return GraphExecutionResult.<S>builder()
                            .finalState(currentState)
                            .status(context.isMaxCyclesExceeded() ?
                                    ExecutionStatus.MAX_CYCLES_EXCEEDED : ExecutionStatus.TIMEOUT)
                            .nodeResults(nodeResults)
                            .startTime(startTime)
                            .endTime(System.currentTimeMillis())
                            .lastExecutedNode(currentNode)
                            .build();
                }

                // Node errors and unknown node ids come back as FAILURE results instead of being
                // thrown.
                NodeExecutionResult<S> nodeResult = executeNode(currentNode, currentState, context);
                nodeResults.add(nodeResult);

                // When fail-fast is off, a failed node's output state equals its input, so the run
                // continues with the state unchanged. When it is on, finalState is the state
                // before the failed node.
                if ((nodeResult.isFailure() || nodeResult.isTimeout()) && context.isFailFast()) {
                    return GraphExecutionResult.<S>builder()
                            .finalState(currentState)
                            .status(ExecutionStatus.FAILURE)
                            .nodeResults(nodeResults)
                            .startTime(startTime)
                            .endTime(System.currentTimeMillis())
                            .exception(nodeResult.getException())
                            .lastExecutedNode(currentNode)
                            .build();
                }

                currentState = nodeResult.getOutputState();

                // Edges are evaluated against the new state, and the counter is incremented
                // afterwards, so cycleCount equals the number of nodes run.
                currentNode = getNextNode(currentNode, currentState, context);
                context.incrementCycle();
            }

            // Here lastExecutedNode is "__END__" or null, not the last node that actually ran.
            return GraphExecutionResult.<S>builder()
                    .finalState(currentState)
                    .status(ExecutionStatus.SUCCESS)
                    .nodeResults(nodeResults)
                    .startTime(startTime)
                    .endTime(System.currentTimeMillis())
                    .lastExecutedNode(currentNode)
                    .build();
        } catch (Exception e) {
            // This mostly catches exceptions from getNextNode, such as a failing path selector. At
            // that point currentNode is still the node whose edges were being evaluated, and
            // currentState already holds that node's output.
            return GraphExecutionResult.<S>builder()
                    .finalState(currentState)
                    .status(ExecutionStatus.FAILURE)
                    .nodeResults(nodeResults)
                    .startTime(startTime)
                    .endTime(System.currentTimeMillis())
                    .exception(e)
                    .lastExecutedNode(currentNode)
                    .build();
        }
    }

    private NodeExecutionResult<S> executeNode(String nodeId, S state,
                                               GraphExecutionContext context) {
        Long startTime = System.currentTimeMillis();

        try {
            GraphNode<S> node = graph.getNodes().get(nodeId);
            if (node == null) {
                // This is thrown inside the try, so an edge pointing at an unknown id becomes a
                // FAILURE node result carrying this exception.
                throw new IllegalStateException("Node not found: " + nodeId);
            }

            // Returns TIMEOUT without calling the node and without setting an exception, so under
            // fail-fast the run ends as FAILURE.
            if (context.isTimedOut()) {
                return NodeExecutionResult.<S>builder()
                        .nodeId(nodeId)
                        .inputState(state)
                        .outputState(state)
                        .status(NodeExecutionResult.NodeStatus.TIMEOUT)
                        .startTime(startTime)
                        .endTime(System.currentTimeMillis())
                        .build();
            }

            S outputState = node.execute(state, context);

            return NodeExecutionResult.<S>builder()
                    .nodeId(nodeId)
                    .inputState(state)
                    .outputState(outputState)
                    .status(NodeExecutionResult.NodeStatus.SUCCESS)
                    .startTime(startTime)
                    .endTime(System.currentTimeMillis())
                    .build();
        } catch (Exception e) {
            // The output is set to the input so that a failed node leaves the state unchanged for
            // any later steps.
            return NodeExecutionResult.<S>builder()
                    .nodeId(nodeId)
                    .inputState(state)
                    .outputState(state)
                    .status(NodeExecutionResult.NodeStatus.FAILURE)
                    .startTime(startTime)
                    .endTime(System.currentTimeMillis())
                    .exception(e)
                    .build();
        }
    }

    /**
     * Collects the targets of every edge from this node in insertion order and takes the first.
     * For example, addEdge("a","b") followed by addEdge("a","c") always continues to "b". Edges
     * whose getTargets is empty are skipped without calling getNext, and an edge whose getNext
     * returns nothing lets the next edge decide. With no edges or no targets at all, the node
     * leads to "__END__".
     */
    private String getNextNode(String currentNode, S state, GraphExecutionContext context) {
        List<Edge<S>> edges = graph.getEdges().get(currentNode);
        if (edges == null || edges.isEmpty()) {
            return "__END__";
        }

        List<String> nextNodes = new ArrayList<>();
        for (Edge<S> edge : edges) {
            if (!edge.getTargets().isEmpty()) {
                List<String> edgeTargets = edge.getNext(state);
                nextNodes.addAll(edgeTargets);
            }
        }

        return nextNodes.isEmpty() ? "__END__" : nextNodes.get(0);
    }
}
