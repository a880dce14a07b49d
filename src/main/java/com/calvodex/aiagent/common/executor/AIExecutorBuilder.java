package com.calvodex.aiagent.common.executor;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.aiagent.common.agent.AgentInputContext;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.codes.AIConfigurationStatusCodes;
import com.calvodex.aiagent.common.executor.constants.AIExecutionAction;
import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.executor.data.AIExecutionData;
import com.calvodex.aiagent.common.executor.data.AIExecutionResponse;
import com.calvodex.aiagent.common.executor.data.ExecutionResponse;
import com.calvodex.aiagent.common.prompt.Costar;
import com.calvodex.aiagent.common.prompt.loader.PromptDataLoader;
import com.calvodex.aiagent.common.prompt.loader.PromptManager;
import com.calvodex.aiagent.common.session.SessionAdapter;
import com.calvodex.aiagent.common.session.SessionManager;
import com.calvodex.aiagent.common.state.StateEntry;
import com.calvodex.aiagent.common.tools.AgentDataLoader;
import com.calvodex.aiagent.common.tools.constants.ToolType;
import com.calvodex.aiagent.common.tools.data.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.json.XML;

/**
 *
 * <p>
 * The AIExecutorBuilder provides a fluent, step-by-step interface for configuring and executing calls to an AI model.
 * It simplifies the process of constructing prompts, adding tools, and managing context.
 * <p>
 *
 *
 * <h3>Basic Usage Example:</h3>
 * <pre>
 *  // 1. Initialize with a template-based configuration
 *  ExecutionResponse response = new AIExecutorBuilder<ListAppsCharacter>("AGENT_NAME", ListAppsCharacter.class)
 *     // 2. Provide one or more tools the AI can use
 *     .withTools(new String[]{"APP_LIST_API"})
 *     // 3. Set the user's query
 *     .withQuery("List all the apps")
 *     // 4. Execute and get the result
 *     .execute();
 * </pre>
 *
 *
 * <h3>Advanced Usage Example with Substitutions:</h3>
 * <pre>
 *  Map<String, String> myValues = new HashMap<>();
 *  myValues.put("ENTITY", "incident");
 *  myValues.put("VERB", "assign");
 *
 *  ExecutionResponse response = new AIExecutorBuilder<GenericCharacter>("SOME_DYNAMIC_PROMPT", GenericCharacter.class)
 *     .withQuery("The system is down")
 *     .withSubstituteValue(myValues)
 *     .execute();
 * </pre>
 *
 *
 * @param <P> A character persona class that extends {@link Costar} and
 *            provides the base prompt for the AI.
 * @see Costar
 * @see Tool
 */
public class AIExecutorBuilder<P extends Costar> {

	private final AIExecutor executionImpl;

	private Map<String, Tool> availableTools;

	private P promptTemplate;
	private String userPrompt;

	private List<StateEntry> contextData = new ArrayList<>();

	private AIExecutionAction executionAction = AIExecutionAction.CHAT;
	private AIResponseType responseType = AIResponseType.XML;

	private Float temperature;
	private Integer maxTokens;
	private Float topP;

	private Map<String, String> substituteValues = new HashMap<>();

	private boolean ignoreMasking = false;

	/**
	 * Creates a builder from a pre-configured agent role name. The system prompt
	 * is dynamically loaded and parsed based on the provided name.
	 *
	 * @param configName The name of the agent role to load from configuration.
	 * @param promptClass The Class object for the character persona (e.g., MyCharacter.class).
	 * @throws NullPointerException if the configuration name is null.
	 */
	public AIExecutorBuilder(String configName, Class<P> promptClass) throws Exception {

		// Checked before the executor lookup, so a null name fails with the configuration-name
		// message and nothing else is attempted.
		Objects.requireNonNull(configName, AIConfigurationStatusCodes.INVALID_CONFIGURATION_NAME.getMessage());
		this.executionImpl = (AIExecutor) ObjectFactory.getInstance().getImpl("AI_EXECUTION_IMPL");

		// Any failure while loading or parsing the prompt is rethrown unchecked, with the agent
		// name in the message and the cause attached.
		try {
			JSONObject promptJson = PromptDataLoader.getPromptDataForAgent(configName);
			// The new instance is not used; the template comes from Costar.fromJson, and the cast
			// to P is unchecked, so a mismatched persona class surfaces only later.
			P newInstance = promptClass.getDeclaredConstructor().newInstance();
			this.promptTemplate = (P) Costar.fromJson(promptJson);
		} catch (Exception e) {
			throw new RuntimeException("Failed to load and parse prompt for agent: " + configName, e);
		}
	}

	/**
	 * Creates a builder without a starting prompt template.
	 */
	public AIExecutorBuilder() throws Exception {
		// This constructor leaves promptTemplate null, so execute() without arguments fails at the
		// template call; callers should use execute(String) here.
		this.executionImpl = (AIExecutor) ObjectFactory.getInstance().getImpl("AI_EXECUTION_IMPL");
	}

	/**
	 * Sets the data context for the AI from a previous stage or conversation session.
	 * If the session holds context data, it replaces the user prompt on execution.
	 *
	 * @param agentInputContext The context from a previous AI interaction, which includes the session id, context types and limit.
	 * @return The builder instance for further configuration.
	 * @throws AIAgentException if the session context cannot be retrieved.
	 */
	public AIExecutorBuilder<P> addContextData(AgentInputContext agentInputContext) throws AIAgentException{
		// A null context is ignored, and an empty or null session result keeps whatever context
		// data was set before.
		if(agentInputContext != null) {
			SessionAdapter sessionAdapter = SessionManager.get(agentInputContext.getSessionId());
			List<StateEntry> context = sessionAdapter.getContext(agentInputContext.getSessionId(), agentInputContext.getContextTypes(), agentInputContext.isIncludeContextTypes(), agentInputContext.getLimit());
			if (context != null && !context.isEmpty()) {
				// Stored context later replaces the user prompt entirely in execute(String).
				contextData = context;
			}
		}
		return this;
	}

	/**
	 * Sets the user's primary query or task for the AI.
	 *
	 * @param userPrompt The user's core request.
	 * @return The builder instance for further configuration.
	 */
	public AIExecutorBuilder<P> withQuery(String userPrompt) {
		this.userPrompt = userPrompt;
		return this;
	}

	/**
	 * Adds functional tools that the AI can use to execute actions or fetch data.
	 *
	 * @param toolList A list of tool identifiers.
	 * @return The builder instance for further configuration.
	 */
	public AIExecutorBuilder<P> withTools(String[] toolList) {
		// Each call starts a fresh map, so tools from an earlier call are dropped; a repeated tool
		// name keeps the last entry.
		this.availableTools = new HashMap<>();
		for(Tool tool: AgentDataLoader.getToolList(toolList)) {
			this.availableTools.put(tool.getName(), tool);
		}
		return this;
	}

	/**
	 * Sets a map of values to substitute into the template prompt, whose result is then used as the system prompt.
	 *
	 * @param substituteValues A map where keys are placeholders and values are their replacements.
	 * @return The builder instance for further configuration.
	 */
	public AIExecutorBuilder<P> withSubstituteValue(Map<String, String> substituteValues) {
		// A null or empty map makes execute() fall back to the template prompt.
		this.substituteValues = substituteValues;
		return this;
	}

	/**
	 * Specifies the expected response format from the AI.
	 *
	 * @param responseType The desired format (e.g., JSON, TEXT).
	 * @return The builder instance for further configuration.
	 */
	public AIExecutorBuilder<P> withResponseType(AIResponseType responseType) {
		this.responseType = responseType;
		return this;
	}

	/**
	 * Sets the type of action to be executed (e.g., chat completion, embedding).
	 *
	 * @param executionAction The action to perform.
	 * @return The builder instance for further configuration.
	 */
	public AIExecutorBuilder<P> withAction(AIExecutionAction executionAction) {
		this.executionAction = executionAction;
		return this;
	}

	/**
	 * Sets the temperature for the AI's response generation, controlling randomness.
	 *
	 * @param temperature The temperature value.
	 * @return The builder instance for further configuration.
	 */
	public AIExecutorBuilder<P> withTemperature(Float temperature) {
		this.temperature = temperature;
		return this;
	}

	/**
	 * Sets the maximum number of tokens to generate in the response.
	 *
	 * @param maxTokens The token limit.
	 * @return The builder instance for further configuration.
	 */
	public AIExecutorBuilder<P> withMaxTokens(Integer maxTokens) {
		this.maxTokens = maxTokens;
		return this;
	}

	/**
	 * Sets the Top-P (nucleus sampling) value, controlling the diversity of the response.
	 *
	 * @param topP The Top-P value.
	 * @return The builder instance for further configuration.
	 */
	public AIExecutorBuilder<P> withTopP(Float topP) {
		this.topP = topP;
		return this;
	}

	/**
	 * Executes the configured AI request with the provided system prompt.
	 * This method assembles the final user prompt from context data if necessary,
	 * calls the execution implementation, and processes the response for tool use.
	 *
	 * @param systemPrompt The final, combined system prompt.
	 * @return An {@link ExecutionResponse} object containing the raw response and any tool execution results.
	 * @throws Exception if the execution fails.
	 */
	public ExecutionResponse execute(String systemPrompt) throws Exception {

		// When context exists, the serialized entries joined in order, with no separator,
		// overwrite any query set by withQuery.
		if (!contextData.isEmpty()) {
			StringBuilder userPromptBuilder = new StringBuilder();
			for (StateEntry context : contextData) {
				userPromptBuilder.append(context.serializeToXML());
			}
			this.userPrompt = userPromptBuilder.toString();
		}

		AIExecutionData data = new AIExecutionData();
		data.setUserPrompt(this.userPrompt);
		data.setSystemPrompt(systemPrompt);
		data.setResponseType(this.responseType);
		data.setAction(this.executionAction);
		data.setTemperature(this.temperature);
		data.setMaxTokens(this.maxTokens);
		data.setIgnoreMasking(this.ignoreMasking);
		data.setTopP(this.topP);

		AIExecutionResponse aiExecutionResponse = this.executionImpl.execute(data);


		// Only the first result is read; it must be a String holding XML, and an empty results
		// array throws.
		String aiResultString = (String) aiExecutionResponse.getResults()[0];
		JSONObject parsedResponse = XML.toJSONObject(aiResultString);

		// A response that is not a tool call returns without running anything, and toolName stays
		// null.
		if (parsedResponse.has(ToolType.DEFAULT_TOOL.getTagName())) {
			JSONObject toolCall = parsedResponse.getJSONObject(ToolType.DEFAULT_TOOL.getTagName());
			// Only the first key inside the tool tag is taken as the tool name; further keys are
			// ignored.
			String toolName = toolCall.keys().next();
			Map<String, Object> params = toolCall.getJSONObject(toolName).toMap();

			// Throws NullPointerException if withTools was never called, since availableTools is
			// then null.
			Tool toolToExecute = this.availableTools.get(toolName);
			if (toolToExecute == null) {
				throw new IllegalArgumentException("Tool not found: " + toolName);
			}

			// Parameters are written onto the shared Tool instance from the tool map before it
			// runs.
			toolToExecute.setParamValues(params);

			Object toolResult = toolToExecute.execute();

			return new ExecutionResponse(aiExecutionResponse, toolName, toolResult);
		}

		return new ExecutionResponse(aiExecutionResponse, null, null);
	}

	/**
	 * Executes the configured AI request.
	 *
	 * <p>
	 * It combines the system prompt with the user prompt (or context) to send to the AI.
	 * The AI response determines the following
	 * <ul>
	 * <li> Actions or tasks, that needed to be executed further.
	 * <li> Extracted reasoning or parameters, that can be used for assistance or recommendation.
	 * </ul>
	 *
	 * @return An {@link ExecutionResponse} object containing the raw response and any tool execution results.
	 * @throws Exception if the execution fails.
	 */
	public ExecutionResponse execute() throws Exception {
		String systemPrompt = "";

		// Validated before context is applied, so a query is required even when context data will
		// replace it.
		if (this.userPrompt == null || this.userPrompt.trim().isEmpty()) {
			throw new IllegalArgumentException("User prompt cannot be null or empty.");
		}
		if (this.availableTools != null) {
			// Tools are added to the template before the prompt is read, so they appear in the
			// template prompt.
			promptTemplate.withTools(this.availableTools.values());
		}

		if (substituteValues != null && !substituteValues.isEmpty()) {
			// With substitutions, the system prompt is built from the template prompt with its
			// placeholders replaced.
			systemPrompt = PromptManager.substituteVariables(promptTemplate.getPrompt(), substituteValues);
		} else {
			systemPrompt = promptTemplate.getPrompt();
		}

		return execute(systemPrompt);
	}

	public void setIgnoreMasking(boolean ignoreMasking) {
		this.ignoreMasking = ignoreMasking;
	}
}
