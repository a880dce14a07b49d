/*
 * Runs a single model call per step and optionally one tool. The constructor takes its executor
 * from the object factory; the factory then calls setRegistry, and only after that may initialize
 * run, because initialize reads the registry. initialize stores the input context, starts every
 * registered component and builds the system prompt. executeInstruction sends a chat request
 * through the executor. handleToolExecution reads the reply and, if it names a tool, runs that
 * tool through the tool adapter and passes along the shared metadata map. Subclasses can change
 * behaviour through three hooks: checkToolPrerequisites, logSensitiveInformation and
 * getSubstituteData.
 */
package com.calvodex.aiagent.common.agent.impl;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.aiagent.common.agent.AgentInputContext;
import com.calvodex.aiagent.common.agent.component.AgentPromptAdapter;
import com.calvodex.aiagent.common.agent.component.AgentToolAdapter;
import com.calvodex.aiagent.common.agent.constants.AgentType;
import com.calvodex.aiagent.common.agent.data.ResponseHandler;
import com.calvodex.aiagent.common.agent.factory.ComponentAdapterType;
import com.calvodex.aiagent.common.agent.factory.ResponseHandlerFactory;
import com.calvodex.aiagent.common.agent.util.AgentUtil;
import com.calvodex.aiagent.common.exception.codes.AIAgentStatusCode;
import com.calvodex.aiagent.common.executor.AIExecutor;
import com.calvodex.aiagent.common.executor.constants.AIExecutionAction;
import com.calvodex.aiagent.common.executor.data.AIExecutionData;
import com.calvodex.aiagent.common.executor.data.AIExecutionResponse;
import com.calvodex.aiagent.common.tools.constants.ToolType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Base implementation of the Agent interface.
 * Provides core functionality for AI agents.
 */
public class SimpleAgent implements Agent {

    protected final String agentName;
    protected final AgentType agentType;
    protected final AIExecutor executionImpl;
    protected AgentInputContext inputContext;
    /**
     * Created on the first addValueToMetadata call or replaced by setMetadata; it is handed to
     * every tool call and can still be null at that point.
     */
    private Map<String, Object> metadata;
    /**
     * Stays null until setRegistry is called, so initialize and executeInstruction throw
     * NullPointerException on an agent built without the factory.
     */
    protected AgentComponentRegistry registry;


    public SimpleAgent(String agentName,
                       AgentType agentType) throws Exception {
        Objects.requireNonNull(agentName, AIAgentStatusCode.INVALID_AGENT_NAME.getMessage());
        Objects.requireNonNull(agentType, AIAgentStatusCode.INVALID_AGENT_TYPE.getMessage());
        this.agentName = agentName;
        this.agentType = agentType;
        // Looks up the executor by the key AI_EXECUTION_IMPL and casts it; an object of any other
        // type makes the constructor throw ClassCastException.
        this.executionImpl = (AIExecutor) ObjectFactory.getInstance().getImpl("AI_EXECUTION_IMPL");
    }

    @Override
    public void initialize(AgentInputContext inputContext) throws Exception {
        // Must be assigned before initializePrompt, which reads the response type from the input
        // context.
        this.inputContext = inputContext;
        this.registry.initializeComponents();
        initializePrompt();
    }

    @Override
    public Object run() throws Exception {
        // A null prompt becomes an empty user prompt in executeInstruction, so the request carries
        // only the system prompt.
        AIExecutionResponse executionResponse = executeInstruction(null);
        return handleToolExecution(executionResponse);
    }

    /**
     * Needs initialize to have run first, because every request setting comes from inputContext.
     * If no PROMPT_ADAPTER is registered, the request goes out with a null system prompt.
     */
    @Override
    public AIExecutionResponse executeInstruction(String userPrompt) throws Exception {
        // Get the prompt adapter to generate the system prompt
        AgentPromptAdapter promptAdapter = this.registry.getComponent(ComponentAdapterType.PROMPT_ADAPTER.name(), AgentPromptAdapter.class);



        // Create execution data with the prompt
        AIExecutionData executionData = new AIExecutionData()
                .setAction(AIExecutionAction.CHAT)
                .setResponseType(inputContext.getResponseType())
                .setSystemPrompt(promptAdapter != null ? promptAdapter.getPrompt() : null)
                .setUserPrompt(userPrompt != null ? userPrompt : "")
                .setAuthorizationType(inputContext.getAuthorizationType())
                .setTopP(inputContext.getTopP())
                .setTemperature(inputContext.getTemperature())
                .setIgnoreMasking(inputContext.isIgnoreMasking())
                .setMaxTokens(inputContext.getMaxTokens())
                .setAgentName(agentName);

        // Call the execution implementation
        return executionImpl.execute(executionData);
    }
    @Override
    public Object handleToolExecution(AIExecutionResponse executionResponse) throws Exception {

        // Assumes the first result is the raw reply text; a non-String value makes the cast throw
        // ClassCastException.
        String rawResponse = (String) executionResponse.getResults()[0];

        // The handler is chosen by the configured response type and may be null; that case is
        // checked below.
        ResponseHandler responseHandler = ResponseHandlerFactory.create(inputContext.getResponseType(),
                                                                        executionResponse.getParsedResponse());

        logSensitiveInformation("Prompt token Usage:{1} ,LLM Response :{2} ", new Object[]{executionResponse.getUsage().getPromptTokens(),rawResponse},null);

        // Tools run only when the response type supports them, a handler exists and the reply
        // holds the default tool tag; any other reply returns null.
        if (inputContext.getResponseType().isSupportTools() && responseHandler != null) {

            if (responseHandler.has(ToolType.DEFAULT_TOOL.getTagName())) {

                Object wrapper = responseHandler.getWrapperObject(ToolType.DEFAULT_TOOL.getTagName());

                // A tool tag that has no tool name is an error, not a null result.
                String toolName = (String)responseHandler.getToolName(wrapper)
                        .orElseThrow(() -> new IllegalArgumentException("Missing tool name under '" + ToolType.DEFAULT_TOOL.getTagName() + "'"));

                // Missing parameters become an empty JSONObject, so the tool is still called, with
                // an empty map.
                Object rawParams = responseHandler
                        .getParamsObject(wrapper, toolName)
                        .orElseGet(JSONObject::new);

                // Parameters arrive either as JSON or as an XML Element; the Element is converted
                // to JSON so that the tool always receives a plain map.
                JSONObject paramsJson = (rawParams instanceof JSONObject)
                        ? (JSONObject) rawParams
                        : AgentUtil.toJson((Element) rawParams);

                return executeTool(toolName, paramsJson.toMap());
            }
        }
        return null;
    }

    protected void initializePrompt() {
        AgentPromptAdapter promptAdapter = this.registry.getComponent(ComponentAdapterType.PROMPT_ADAPTER.name(), AgentPromptAdapter.class);
        if (promptAdapter != null) {

            AgentToolAdapter toolAdapter = this.registry.getComponent(ComponentAdapterType.TOOL_ADAPTER.name(), AgentToolAdapter.class);

            // Tools are added to the prompt only when a tool adapter is registered; the minimal
            // agent has none, so its prompt is built without tools.
            if (toolAdapter != null) {
                checkToolPrerequisites();
                promptAdapter.setResponseType(inputContext.getResponseType());
                promptAdapter.withTools(toolAdapter.getTools().values());
            }

            Set<String> substituteVariable = promptAdapter.getRequiredVariables();

            if (!substituteVariable.isEmpty()) {
                // The default getSubstituteData returns an empty map, so a prompt that declares
                // required variables needs a subclass to supply their values.
                Map<String, String> substituteData = getSubstituteData(substituteVariable);
                promptAdapter.getPrompt(substituteData);
            } else {
                promptAdapter.getPrompt();
            }
        }
    }

    /**
     * Returns null when no tool adapter is registered, for example on a specialized agent built
     * without TOOL_ADAPTER.
     */
    protected Object executeTool(String toolName, Map<String, Object> parameters) throws Exception {
        AgentToolAdapter toolAdapter = this.registry.getComponent(ComponentAdapterType.TOOL_ADAPTER.name(), AgentToolAdapter.class);
        if (toolAdapter != null) {
            return toolAdapter.executeTool(toolName, parameters, this.metadata);
        }
        return null;
    }

    protected void checkToolPrerequisites(){
        // User to override if required
    }

    protected void logSensitiveInformation(String message, Object[] params, Throwable tr) {
        // User can implement their own logging functionality
    }

    protected Map<String, String> getSubstituteData(Set<String> substituteVariable) {
        return new HashMap<>();
    }


    /**
     * Creates the map lazily on the first put.
     */
    public void addValueToMetadata(String key, Object value) {
        if (this.metadata == null) {
            this.metadata = new HashMap<>();
        }
        this.metadata.put(key, value);
    }

    public Object getValueFromMetadata(String key) {
        return this.metadata != null ? this.metadata.get(key) : null;
    }

    public void removeValueFromMetadata(String key) {
        if (this.metadata != null) {
            this.metadata.remove(key);
        }
    }

    @Override
    public String getAgentName() {
        return agentName;
    }

    @Override
    public AgentType getAgentType() {
        return agentType;
    }

    public AIExecutor getExecutionImpl() {
        return executionImpl;
    }

    public AgentInputContext getInputContext() {
        return inputContext;
    }

    /**
     * Replaces the whole map, and null is accepted; the getter and the remover both check for
     * null.
     */
    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public void setRegistry(AgentComponentRegistry registry) {
        this.registry = registry;
    }


}
