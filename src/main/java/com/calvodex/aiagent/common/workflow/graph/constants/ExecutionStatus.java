/*
 * Statuses a graph run can end in; GraphExecutionResult stores one and tests four of them.
 */
package com.calvodex.aiagent.common.workflow.graph.constants;

public enum ExecutionStatus {
    SUCCESS,
    FAILURE,
    TIMEOUT,
    MAX_CYCLES_EXCEEDED,
    CANCELLED,
    INTERRUPTED,
    PENDING
}
