/*
 * Checks a FlowGraph's structure and reports problems as messages in a ValidationResult instead of
 * throwing. Every check runs and each failure adds its own error, so one call reports all the
 * problems it finds; the warnings list is always passed empty.
 */
package com.calvodex.aiagent.common.workflow.graph.util;

import com.calvodex.aiagent.common.state.State;
import com.calvodex.aiagent.common.workflow.graph.FlowGraph;
import com.calvodex.aiagent.common.workflow.graph.data.ValidationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GraphValidator {

    public static <S extends State> ValidationResult validate(FlowGraph<S> graph) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // Basic structure validation
        if (graph.getEntryPoint() == null) {
            errors.add("Graph must have an entry point");
        } else if (!graph.getNodes().containsKey(graph.getEntryPoint())) {
            errors.add("Entry point node '" + graph.getEntryPoint() + "' does not exist");
        }

        // Independent of the entry-point check, so an empty graph with a named entry point yields
        // two errors.
        if (graph.getNodes().isEmpty()) {
            errors.add("Graph must have at least one node");
        }

        // Walks every edge target under all source keys, accepting "__END__" as a target that is
        // not a node. A missing target reached by several edges is reported once per edge, so the
        // same message can repeat.
        graph.getEdges().values().stream()
                .flatMap(Collection::stream)
                .flatMap(edge -> edge.getTargets().stream())
                .filter(target -> !target.equals("__END__"))
                .filter(target -> !graph.getNodes().containsKey(target))
                .forEach(target -> errors.add("Edge target node '" + target + "' does not exist"));

        return new ValidationResult(errors, warnings);
    }

    private GraphValidator() {
    }
}
