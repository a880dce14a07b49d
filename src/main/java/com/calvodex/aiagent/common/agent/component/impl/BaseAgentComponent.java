package com.calvodex.aiagent.common.agent.component.impl;

import com.calvodex.aiagent.common.agent.component.AgentComponent;
import com.calvodex.aiagent.common.agent.constants.ComponentType;

/**
 * Base of an agent's components: its id and type, and the active flag that initialize and
 * shutdown set around the component's own start and stop.
 */
public abstract class BaseAgentComponent implements AgentComponent {

    private final String componentId;
    private final ComponentType componentType;
    /**
     * Volatile, so isActive sees the latest value without taking the lock.
     */
    private volatile boolean active = false;

    protected BaseAgentComponent(String componentId, ComponentType componentType) {
        this.componentId = componentId;
        this.componentType = componentType;
    }

    @Override
    public String getComponentId() {
        return this.componentId;
    }

    @Override
    public String getComponentType() {
        return this.componentType.name();
    }

    @Override
    public synchronized void initialize() {
        if (!this.active) {
            // The flag is set only after onInitialize returns, so if it throws, the component
            // stays inactive and can be initialized again.
            onInitialize();
            this.active = true;
        }
    }

    @Override
    public synchronized void shutdown() {
        if (this.active) {
            // Repeated shutdowns call onShutdown only once per initialize.
            onShutdown();
            this.active = false;
        }
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    protected abstract void onInitialize();

    protected abstract void onShutdown();
}
