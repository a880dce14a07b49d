package com.calvodex.aiagent.common.agent.impl;

import com.calvodex.aiagent.common.agent.component.AgentComponent;
import com.calvodex.aiagent.common.agent.component.AgentContextAdapter;
import com.calvodex.aiagent.common.exception.codes.AIAgentStatusCode;
import com.calvodex.aiagent.common.state.constants.ContextType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry for agent components.
 * Manages the registration, retrieval, and lifecycle of agent components.
 */
public class AgentComponentRegistry {

    private final Map<String, AgentComponent> components;
    /**
     * Cached read-only view of the component keys; it must be reset to null on every add or remove
     * so it is rebuilt.
     */
    private Set<String> componentsKeyCache;
    /**
     * Indexed by concrete class only, so two components of the same class overwrite each other
     * here while both stay in components.
     */
    private final Map<Class<?>, AgentComponent> componentsByType;
    private final static Logger LOGGER = Logger.getLogger(AgentComponentRegistry.class.getName());

    AgentComponentRegistry() {
        this.components = new HashMap<>();
        this.componentsByType = new HashMap<>();
    }

    /**
     * Registers a component with the given ID.
     *
     * @param componentId The ID to register the component with.
     * @param component   The component to register.
     * @param <T>         The component type.
     * @throws IllegalArgumentException if a component with the same ID already
     *                                  exists.
     */
    <T extends AgentComponent> void registerComponent(String componentId, T component) {
        // Null ID or component is rejected before any map is touched, so a failed call leaves the
        // registry unchanged.
        Objects.requireNonNull(componentId, AIAgentStatusCode.INVALID_COMPONENT_ID.getMessage());
        Objects.requireNonNull(component, AIAgentStatusCode.INVALID_COMPONENT.getMessage());
        // Duplicate IDs throw instead of replacing, so an existing component is never silently
        // dropped without shutdown.
        if (components.containsKey(componentId)) {
            throw new IllegalArgumentException(AIAgentStatusCode.COMPONENT_ALREADY_REGISTERED.getMessage() + componentId);
        }
        components.put(componentId, component);
        this.componentsKeyCache = null;
        // Later registration of the same concrete class replaces the earlier entry in this index.
        componentsByType.put(component.getClass(), component);

    }

    /**
     * Gets a component by ID, cast to the specified type.
     *
     * @param componentId The ID of the component to retrieve.
     * @param type        The class of the expected component type.
     * @param <T>         The component type.
     * @return The component, or null if not found or if the type cast fails.
     */
    public <T extends AgentComponent> T getComponent(String componentId, Class<T> type) {
        AgentComponent component = this.components.get(componentId);
        // A wrong type gives null rather than ClassCastException, so callers cannot tell "absent"
        // from "other type".
        if (component != null && type.isAssignableFrom(component.getClass())) {
            return type.cast(component);
        }
        return null;
    }

    public <T extends AgentComponent> T getComponentByType(Class<T> type) {
        // Exact-class lookup first; an interface such as AgentContextAdapter never matches a key
        // here and falls through to the scan.
        AgentComponent component = this.componentsByType.get(type);

        if (component != null && type.isAssignableFrom(component.getClass())) {
            return type.cast(component);
        }

        // HashMap order makes the pick arbitrary when several components match the type.
        for (AgentComponent comp : components.values()) {
            if (type.isAssignableFrom(comp.getClass())) {
                return type.cast(comp);
            }
        }

        return null;
    }


    /**
     * Removes a component from the registry.
     *
     * @param componentId The ID of the component to remove.
     */
    void removeComponent(String componentId) {
        AgentComponent component = components.remove(componentId);
        // Cache is reset even when the ID was absent; that only costs a rebuild.
        this.componentsKeyCache = null;
        if (component != null) {
            componentsByType.remove(component.getClass());
            try {
                // Shutdown errors are logged and swallowed, so removal always succeeds once the
                // entry is gone.
                component.shutdown();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error shutting down component " + componentId, e);
            }
        }
    }

    /**
     * Gets the IDs of all registered components.
     *
     * @return A set of component IDs.
     */
    public Set<String> getComponentIds() {
        if (componentsKeyCache == null) {
            // The view is live over the key set, so later changes show through even before the
            // cache is reset.
            componentsKeyCache = Collections.unmodifiableSet(components.keySet());
        }
        return componentsKeyCache;
    }

    /**
     * Gets the capabilities provided by the registered components.
     *
     * @return A set of capability names.
     */
    public Set<String> getCapabilities() {
        Set<String> capabilities = new HashSet<>();

        AgentContextAdapter contextAdapter = getComponentByType(AgentContextAdapter.class);
        if (contextAdapter != null) {
            // Only entries whose value is exactly Boolean.TRUE count; "true" strings or null are
            // skipped.
            Map<String, Object> capabilityContext = contextAdapter.getContextSection(ContextType.CAPABILITIES);
            if (capabilityContext != null) {
                capabilityContext.forEach((key, value) -> {
                    if (Boolean.TRUE.equals(value)) {
                        capabilities.add(key);
                    }
                });
            }
        }

        // Every component adds "component:<type>", so the set is non-empty whenever any component
        // is registered.
        components.values()
                .forEach(component -> capabilities.add("component:" + component.getComponentType()));

        return capabilities;
    }

    /**
     * Stops at the first failure, leaving components already initialized running; order follows
     * HashMap iteration.
     */
    void initializeComponents() {
        for (String componentId : this.components.keySet()) {
            AgentComponent component = this.components.get(componentId);
            if (component != null) {
                try {
                    component.initialize();
                } catch (Exception e) {
                    throw new RuntimeException("Failed to initialize component: " + componentId, e);
                }
            }
        }
    }

    /**
     * Unlike initialization, a failing shutdown does not stop the rest.
     */
    void shutdownComponents() {
        for (String componentId : this.components.keySet()) {
            AgentComponent component = this.components.get(componentId);
            if (component != null) {
                try {
                    component.shutdown();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Error shutting down component " + componentId, e);
                }
            }
        }
    }


}
