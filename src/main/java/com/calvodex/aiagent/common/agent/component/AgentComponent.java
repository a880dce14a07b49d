package com.calvodex.aiagent.common.agent.component;

/**
 * The {@code AgentComponent} interface defines the contract for components registered
 * with an agent. It ensures that all components follow the standard lifecycle,
 * such as {@link #initialize()} and {@link #shutdown()}, and provide identification
 * via component ID and type.
 */
public interface AgentComponent {

    /**
     * Retrieves the unique identifier of this component within the agent system.
     *
     * @return the component ID
     */
    String getComponentId();

    /**
     * Retrieves the type identifier of this component, used for registry lookups.
     *
     * @return the component type string
     */
    String getComponentType();

    /**
     * Initializes the component.
     */
    void initialize();

    /**
     * Shuts down the component.
     */
    void shutdown();

    /**
     * Checks if this component is in active state and operational.
     *
     * @return the active state
     */
    boolean isActive();

}
