/*
 * Holds the options for FlowGraph.compile, with defaults of a 5000 ms shutdown timeout and both
 * validation and optimizations turned on; each setter returns this for chaining.
 */
package com.calvodex.aiagent.common.workflow.graph;

public class GraphCompileConfig {

    private long shutdownTimeoutMs = 5000;
    /**
     * When false, FlowGraph.compile skips GraphValidator and never throws for an invalid graph.
     */
    private boolean enableValidation = true;
    private boolean enableOptimizations = true;

    public long getShutdownTimeoutMs() {
        return shutdownTimeoutMs;
    }

    public GraphCompileConfig setShutdownTimeoutMs(long shutdownTimeoutMs) {
        this.shutdownTimeoutMs = shutdownTimeoutMs;
        return this;
    }

    public boolean isEnableValidation() {
        return enableValidation;
    }

    public GraphCompileConfig setEnableValidation(boolean enableValidation) {
        this.enableValidation = enableValidation;
        return this;
    }

    public boolean isEnableOptimizations() {
        return enableOptimizations;
    }

    public GraphCompileConfig setEnableOptimizations(boolean enableOptimizations) {
        this.enableOptimizations = enableOptimizations;
        return this;
    }
}
