package com.calvodex.aiagent.common.agent.impl;

import com.calvodex.aiagent.common.agent.AgentExecutionContext;
import com.calvodex.aiagent.common.agent.component.AgentContextAdapter;
import com.calvodex.aiagent.common.agent.component.AgentPromptAdapter;
import com.calvodex.aiagent.common.agent.component.AgentSecurityAdapter;
import com.calvodex.aiagent.common.agent.component.AgentSessionAdapter;
import com.calvodex.aiagent.common.agent.component.AgentToolAdapter;
import com.calvodex.aiagent.common.agent.component.impl.AgentContextComponent;
import com.calvodex.aiagent.common.agent.component.impl.AgentPromptComponent;
import com.calvodex.aiagent.common.agent.component.impl.AgentSecurityComponent;
import com.calvodex.aiagent.common.agent.component.impl.AgentSessionComponent;
import com.calvodex.aiagent.common.agent.component.impl.AgentToolComponent;
import com.calvodex.aiagent.common.agent.constants.AgentType;
import com.calvodex.aiagent.common.agent.factory.ComponentAdapterType;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.codes.AIAgentStatusCode;
import com.calvodex.aiagent.common.prompt.ModifiedCostar;
import com.calvodex.aiagent.common.security.PermissionManager;
import com.calvodex.aiagent.common.security.constants.Permission;
import com.calvodex.aiagent.common.state.DefaultAgentState;
import com.calvodex.aiagent.common.state.context.ContextAdapterConfig;
import com.calvodex.aiagent.common.tools.AgentDataLoader;

import java.lang.reflect.Constructor;
import java.util.Set;

/**
 * Factory for creating and configuring AI agents.
 * Provides methods to build agents with the appropriate components.
 */
public final class AgentFactory {

    /**
     * Creates a new tool adapter component.
     *
     * @return The tool adapter component.
     */
    public static AgentToolAdapter createToolAdapter(String componentId, String agentName) {
        // Each factory below only constructs the component; registration and initialization happen
        // later.
        return new AgentToolComponent(componentId, agentName);
    }

    /**
     * Creates a new context adapter component.
     *
     * @param componentId    The ID to register the component with.
     * @param agentStateType The type of agent state to use.
     * @return The context adapter component.
     */
    public static AgentContextAdapter createContextAdapter(String componentId,
                                                           Class<? extends DefaultAgentState> agentStateType,
                                                           ContextAdapterConfig contextAdapterConfig) {
        return new AgentContextComponent<>(componentId, agentStateType, contextAdapterConfig);
    }

    /**
     * Creates a new prompt adapter component.
     *
     * @param componentId The ID to register the component with.
     * @param agentName   The name of the agent.
     * @return The prompt adapter component.
     */
    public static AgentPromptAdapter createPromptAdapter(String componentId, String agentName,Class<? extends ModifiedCostar> promptTemplateType) {
        return new AgentPromptComponent<>(componentId, agentName, promptTemplateType);
    }

    /**
     * Creates a new session adapter component.
     *
     * @return The session adapter component.
     */
    public static AgentSessionAdapter createSessionAdapter(String componentId) {
        return new AgentSessionComponent(componentId);
    }

    /**
     * Creates a new security adapter component.
     *
     * @return The security adapter component.
     */
    public static AgentSecurityAdapter createSecurityAdapter(String componentId, String agentName) {
        return new AgentSecurityComponent(componentId, agentName);
    }
    public static AgentSecurityAdapter createSecurityAdapter(String componentId,String agentName, PermissionManager permissionManager) {
        return new AgentSecurityComponent(componentId,agentName, permissionManager);
    }

    /**
     * Creates a fully-equipped agent with all standard components.
     *
     * @return The agent with all components.
     */
    public static StatefulAgent createStandardAgent(String agentName,AgentType agentType) {
        // Each call gets its own new execution context, so agents built this way share no
        // execution state.
        return createStandardAgent(agentName,agentType,new AgentExecutionContext());
    }
    public static StatefulAgent createStandardAgent(String agentName,AgentType agentType,AgentExecutionContext executionContext) {
        return createStandardAgent(agentName,agentType,executionContext,null);
    }
    public static Agent createStandardAgent(String agentName,AgentType agentType,ContextAdapterConfig contextAdapterConfig) {
        return createStandardAgent(agentName,agentType,new AgentExecutionContext(),contextAdapterConfig);
    }

    public static StatefulAgent createStandardAgent(String agentName,
                                                    AgentType agentType,
                                                    AgentExecutionContext executionContext,
                                                    ContextAdapterConfig contextAdapterConfig) {
        // Create agent with all default components
        AgentComponentRegistry registry = new AgentComponentRegistry();

        // Register default components
        registry.registerComponent(ComponentAdapterType.TOOL_ADAPTER.name(),
                createToolAdapter(getUniqueComponentId(ComponentAdapterType.TOOL_ADAPTER, agentName), agentName));

        // This path passes no PermissionManager, unlike createSpecializedAgent.
        registry.registerComponent(ComponentAdapterType.SECURITY_ADAPTER.name(),
                createSecurityAdapter(getUniqueComponentId(ComponentAdapterType.SECURITY_ADAPTER, agentName), agentName));

        registry.registerComponent(ComponentAdapterType.PROMPT_ADAPTER.name(),
                createPromptAdapter(getUniqueComponentId(ComponentAdapterType.PROMPT_ADAPTER, agentName), agentName, ModifiedCostar.class));

        registry.registerComponent(ComponentAdapterType.SESSION_ADAPTER.name(),
                createSessionAdapter(getUniqueComponentId(ComponentAdapterType.SESSION_ADAPTER, agentName)));

        // A null config is passed through unchanged when the caller gave none.
        registry.registerComponent(ComponentAdapterType.CONTEXT_ADAPTER.name(),
                createContextAdapter(getUniqueComponentId(ComponentAdapterType.CONTEXT_ADAPTER, agentName), DefaultAgentState.class,contextAdapterConfig));


        // Create the agent
        StatefulAgent agent = createStatefulAgentInstance(agentName,agentType,executionContext);

        // The registry must be set before initialize, which calls registry.initializeComponents.
        agent.setRegistry(registry);
        return agent;
    }

    /**
     * Creates a minimal agent with only essential components.
     *
     * @return The minimal agent.
     */
    public static Agent createMinimalAgent(String agentName,AgentType agentType) {
      return createMinimalAgent(agentName,agentType,new AgentExecutionContext());
    }
    public static Agent createMinimalAgent(String agentName,AgentType agentType,AgentExecutionContext executionContext) {
        return createMinimalAgent(agentName,agentType,executionContext,null);
    }
    public static Agent createMinimalAgent(String agentName,AgentType agentType,ContextAdapterConfig contextAdapterConfig) {
        return createMinimalAgent(agentName,agentType,new AgentExecutionContext(), contextAdapterConfig);
    }
    public static Agent createMinimalAgent(String agentName,AgentType agentType,AgentExecutionContext executionContext,ContextAdapterConfig contextAdapterConfig) {
        // Create agent with essential components only
        AgentComponentRegistry registry = new AgentComponentRegistry();

        // The minimal set leaves out tool, security and session adapters, so tool calls on this
        // agent return null.
        registry.registerComponent(ComponentAdapterType.PROMPT_ADAPTER.name(),
                createPromptAdapter(getUniqueComponentId(ComponentAdapterType.PROMPT_ADAPTER, agentName), agentName,ModifiedCostar.class));

        registry.registerComponent(ComponentAdapterType.CONTEXT_ADAPTER.name(),
                createContextAdapter(getUniqueComponentId(ComponentAdapterType.CONTEXT_ADAPTER, agentName), DefaultAgentState.class,contextAdapterConfig));

        // The execution context is passed as args[0] but the constructor takes only name and type,
        // so it is not used.
        SimpleAgent agent = createSimpleAgentInstance(agentName, agentType, executionContext);
        agent.setRegistry(registry);
        return agent;
    }

    /**
     * Creates a specialized agent with specific components.
     *
     * @param requiredComponents The component types to include.
     * @return The specialized agent.
     */
    public static StatefulAgent createSpecializedAgent(String agentName,
                                                       AgentType agentType,
                                                       Set<Permission> permission,
                                                       ComponentAdapterType... requiredComponents) {
        // Uses no context adapter config and a new execution context.
        return createSpecializedAgent(agentName,agentType,permission,new AgentExecutionContext(),null,requiredComponents);
    }
    public static StatefulAgent createSpecializedAgent(String agentName,
                                                       AgentType agentType,
                                                       Set<Permission> permission,
                                                       AgentExecutionContext executionContext,
                                                       ContextAdapterConfig contextAdapterConfig,
                                                       ComponentAdapterType... requiredComponents) {
        // Create the component registry
        AgentComponentRegistry registry = new AgentComponentRegistry();

        // Use the private method to create the agent instance
        // This works for any configured class as long as it extends StatefulAgent
        StatefulAgent agent = createStatefulAgentInstance(agentName, agentType, executionContext);

        // Create and register only required components
        for (ComponentAdapterType componentType : requiredComponents) {
            // Example: CONTEXT_ADAPTER for agent "helpdesk" gives "CONTEXT_ADAPTER_helpdesk".
            String uniqueName = getUniqueComponentId(componentType, agentName);

            switch (componentType) {
                case SECURITY_ADAPTER -> {
                    // The permission set is used only when SECURITY_ADAPTER is requested.
                    PermissionManager permissionManager = new PermissionManager(permission);
                    // Listing one adapter type twice throws IllegalArgumentException from
                    // registerComponent.
                    registry.registerComponent(componentType.name(), createSecurityAdapter(uniqueName, agentName, permissionManager));
                }
                case PROMPT_ADAPTER ->
                        registry.registerComponent(componentType.name(), createPromptAdapter(uniqueName, agentName,ModifiedCostar.class));
                case TOOL_ADAPTER -> registry.registerComponent(componentType.name(), createToolAdapter(uniqueName, agentName));
                case CONTEXT_ADAPTER ->
                        registry.registerComponent(componentType.name(), createContextAdapter(uniqueName, DefaultAgentState.class,contextAdapterConfig));
                case SESSION_ADAPTER -> registry.registerComponent(componentType.name(), createSessionAdapter(uniqueName));
                // Reached only for enum constants added without a case here.
                default -> throw new IllegalArgumentException("Unknown component type: " + componentType);
            }
        }

        agent.setRegistry(registry);
        return agent;
    }

    /**
     * Creates an instance of the configured agent class using the constructor with
     * String, AgentType, and AgentExecutionContext parameters.
     *
     * @param args Constructor arguments in this order:
     *             - agentName: String
     *             - agentType: AgentType
     *             - executionContext: AgentExecutionContext
     * @return An instance of the configured agent class
     * @throws RuntimeException if the agent cannot be created
     */
    private static StatefulAgent createStatefulAgentInstance(Object... args) {
        // args must be exactly (String name, AgentType, AgentExecutionContext) in that order, or
        // the cast or constructor lookup fails.
        try {
            // Get the agent class name from configuration
            String className = AgentDataLoader.getAgentClassName((String) args[0]);
            
            // Default to StatefulAgent class if no custom class is specified
            Class<?> agentClass = StatefulAgent.class;
            
            // If className is provided and not empty, try to load that class
            if (className != null && !className.trim().isEmpty()) {
                // A class configured for the agent name replaces the default; blank or null keeps
                // StatefulAgent.
                agentClass = Class.forName(className);
            }
            
            // Make sure the class extends StatefulAgent
            if (!StatefulAgent.class.isAssignableFrom(agentClass)) {
                // Checked before asSubclass, so a wrong class fails with a named status code and
                // not a ClassCastException.
                throw new AIAgentException(AIAgentStatusCode.INVALID_AGENT_CLASS, "Agent class does not extend StatefulAgent: " +  agentClass.getName());
            }
            
            // Cast the class to Class<? extends StatefulAgent>
            Class<? extends StatefulAgent> baseAgentClass =   agentClass.asSubclass(StatefulAgent.class);
            
            // Get the constructor with String, AgentType, and AgentExecutionContext parameters
            Constructor<? extends StatefulAgent> constructor = baseAgentClass.getConstructor(
                    String.class, AgentType.class, AgentExecutionContext.class);
            
            // Create and return a new instance
            return constructor.newInstance(args);
        } catch (Exception e) {
            // Every checked failure, including the status exception above, is wrapped in
            // RuntimeException.
            throw new RuntimeException("Failed to create agent: for agent: " + args[0], e);
        }
    }

    private static SimpleAgent createSimpleAgentInstance(String agentName,
                                                         Object... args) {
        try {
            // Uses the same per-agent class lookup as the stateful path, so a configured class
            // must fit whichever factory method is called.
            String className = AgentDataLoader.getAgentClassName(agentName);

            Class<?> agentClass = SimpleAgent.class;

            if (className != null && !className.trim().isEmpty()) {
                agentClass = Class.forName(className);
            }

            if (!SimpleAgent.class.isAssignableFrom(agentClass)) {
                throw new AIAgentException(AIAgentStatusCode.INVALID_AGENT_CLASS,
                        "Agent class does not extend SimpleAgent: " + agentClass.getName());
            }

            Class<? extends SimpleAgent> baseAgentClass =
                    agentClass.asSubclass(SimpleAgent.class);

            // Subclasses must keep a public (String, AgentType) constructor.
            Constructor<? extends SimpleAgent> constructor =
                    baseAgentClass.getConstructor(String.class, AgentType.class);

            // The constructor only takes the agent name and the agent type
            return constructor.newInstance(agentName, args[0]);

        } catch (Exception e) {
            throw new RuntimeException("Failed to create agent: for agent: " + agentName, e);
        }
    }

    /**
     * Creates a unique ID for the component.
     * @param componentAdapterType The type of the component.
     * @param agentName            The name of the agent.
     * @return The component type name joined to the agent name.
     */
    private static String getUniqueComponentId(ComponentAdapterType componentAdapterType, String agentName) {
        // Example: PROMPT_ADAPTER and "sales" give "PROMPT_ADAPTER_sales"; two agents with the
        // same name get the same IDs.
        return componentAdapterType.name() + "_" + agentName;
    }

    private AgentFactory() {
    }

}
