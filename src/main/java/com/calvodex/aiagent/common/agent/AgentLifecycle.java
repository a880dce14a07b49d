package com.calvodex.aiagent.common.agent;

/**
 * The {@code AgentLifecycle} interface defines the lifecycle management contract for agents
 * in the AI system framework. It specifies essential methods for controlling agent state transitions,
 * ensuring consistent lifecycle handling across different agent implementations.
 *
 * <p>Agents implementing this interface are expected to support operations such as shutting down,
 * pausing, resetting, and checking active status. The interface also includes methods for termination
 * condition management, which are relevant for loop-based agents that manage iterative execution cycles.</p>
 */
public interface AgentLifecycle {

    /**
     * Shuts down the agent, performing cleanup operations such as releasing resources
     * and clearing internal state.
     */
    void shutdown();

    /**
     * Pauses the agent's execution.
     */
    void pause();

    /**
     * Resets the agent to its initial state, clearing accumulated runtime data.
     */
    void reset();

    /**
     * Checks if the agent is currently active.
     *
     * @return true if the agent is active; false otherwise
     */
    boolean isActive();

    /**
     * Determines whether the termination condition for the agent has been met.
     * This is relevant for looping agents, which exit their iterative process once it is met.
     *
     * @return true if the termination condition is met; false otherwise
     */
    boolean isTerminationConditionMet();

    /**
     * Sets the termination condition flag for the agent, used to signal completion of a looping process.
     *
     * @param terminationConditionMet true to mark the termination condition as met; false otherwise
     */
    void terminationConditionMet(boolean terminationConditionMet);

}
