/*
 * Holds the reserved node ID that conditional edges route to when their selector's key matches no
 * path.
 */
package com.calvodex.aiagent.common.workflow.constants;

public final class WorkFlowConstant {
    public static final String END_NODE = "__END__";

    private WorkFlowConstant() {
    }
}
