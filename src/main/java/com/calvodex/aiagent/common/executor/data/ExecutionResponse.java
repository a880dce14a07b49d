/*
 * Attaches the name and result of the tool run on a reply to a copy of that reply's fields; the
 * results array and usage object are shared, not duplicated.
 */
package com.calvodex.aiagent.common.executor.data;

public class ExecutionResponse extends AIExecutionResponse {

	public final String toolName;

	public final Object toolResult;

	public ExecutionResponse(AIExecutionResponse initialResponse, String toolName, Object toolResult) {
		super(
				initialResponse.isStatus(),
				initialResponse.getStatusMsg(),
				initialResponse.getResults(),
				initialResponse.getParsedResponse(),
				initialResponse.getCreatedTime(),
				initialResponse.getUsage(),
				initialResponse.getModel(),
				initialResponse.getAiVendor()
		);
		this.toolName = toolName;
		this.toolResult = toolResult;
	}

	/**
	 * Decided by the name alone, so a tool that returned null still counts as executed.
	 */
	public boolean wasToolExecuted() {
		return this.toolName != null;
	}
}
