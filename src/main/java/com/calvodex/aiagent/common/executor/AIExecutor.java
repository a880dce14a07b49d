/*
 * Contract for running one AI request described by AIExecutionData and returning an
 * AIExecutionResponse; the second overload also takes AIIntegrationData, and both may throw any
 * exception.
 */
package com.calvodex.aiagent.common.executor;

import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.executor.data.AIExecutionData;
import com.calvodex.aiagent.common.executor.data.AIExecutionResponse;

public interface AIExecutor {

	public AIExecutionResponse execute(AIExecutionData aiExecutionData) throws Exception;
	public AIExecutionResponse execute(AIExecutionData aiExecutionData, AIIntegrationData aiIntegrationData) throws Exception;
	
}
