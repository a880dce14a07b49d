package com.calvodex.aiagent.common.agent.impl;

import com.calvodex.aiagent.common.agent.AgentInputContext;
import com.calvodex.aiagent.common.agent.constants.AgentType;
import com.calvodex.aiagent.common.executor.data.AIExecutionResponse;

/**
 * Interface for AI agents.
 * Defines methods for managing agent lifecycle and executing instructions.
 */
public interface Agent {

    /**
     * Initializes the agent with the given input context.
     *
     * @param inputContext The input context to use.
     * @throws Exception if initialization fails.
     */
    void initialize(AgentInputContext inputContext) throws Exception;

    /**
     * Runs the agent and returns the result.
     *
     * @return The result of the agent's execution.
     * @throws Exception if execution fails.
     */
    default Object run() throws Exception {
        // Runs with a null prompt, so the model sees only the system prompt; SimpleAgent sends an
        // empty user prompt in that case.
        AIExecutionResponse response = executeInstruction(null);
        return handleToolExecution(response);
    }

    /**
     * Turns a model response into a tool result; implementations may return null when the response
     * names no tool.
     */
    Object handleToolExecution(AIExecutionResponse executionResponse) throws Exception;
    /**
     * Executes an instruction with the given user prompt.
     *
     * @param prompt The user prompt to process.
     * @return The result of the instruction execution.
     * @throws Exception if execution fails.
     */
    AIExecutionResponse executeInstruction(String prompt) throws Exception;


    /**
     * Gets the name of this agent.
     *
     * @return The agent name.
     */
    String getAgentName();

    /**
     * Gets the type of this agent.
     *
     * @return The agent type.
     */
    AgentType getAgentType();
}
