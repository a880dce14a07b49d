/*
 * Carries one AI request to AIExecutor.execute: the system and user prompts, optional sampling
 * limits, the action, the response format, the authorization kind, a masking flag and an agent
 * name. AIExecutorBuilder fills it from its own settings before each call. Every setter returns
 * the same object, so calls can be chained, and no setter validates or copies its argument.
 */
package com.calvodex.aiagent.common.executor.data;

import com.calvodex.aiagent.common.executor.constants.AIExecutionAction;
import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.executor.constants.SasAuthorizationType;

public class AIExecutionData {
	
	private String systemPrompt;
	private String userPrompt;

	/**
	 * Boxed so they can stay null; AIExecutorBuilder passes null when withTemperature,
	 * withMaxTokens or withTopP was not called.
	 */
	private Float temperature;
	private Integer maxTokens;
	private Float topP;
	
	/**
	 * Set only through setData; AIExecutorBuilder never sets it, so it stays null for requests
	 * built there.
	 */
	private String[] data;

	private AIExecutionAction action = AIExecutionAction.CHAT;
	
	/**
	 * Defaults to TEXT here, but AIExecutorBuilder always overwrites it with its own setting,
	 * which starts at XML.
	 */
	private AIResponseType responseType = AIResponseType.TEXT;
	/**
	 * AIExecutorBuilder never sets this, so its requests keep IAM_TICKET.
	 */
	private SasAuthorizationType authorizationType = SasAuthorizationType.IAM_TICKET;

	private boolean ignoreMasking = false;

	private String agentName = null;


	public String getSystemPrompt() {
		return systemPrompt;
	}
	public String getUserPrompt() {
		return userPrompt;
	}
	public Float getTemperature() {
		return temperature;
	}
	public Integer getMaxTokens() {
		return maxTokens;
	}

	public Float getTopP() {
		return topP;
	}
	public String[] getData() {
		return data;
	}
	public AIExecutionAction getAction() {
		return action;
	}
	public AIResponseType getResponseType() {
		return responseType;
	}
	public SasAuthorizationType getAuthorizationType() {
		return authorizationType;
	}

	public boolean isIgnoreMasking() {
		return ignoreMasking;
	}

	public String getAgentName(){
		return agentName;
	}

	public AIExecutionData setSystemPrompt(String systemPrompt) {
		this.systemPrompt = systemPrompt;
		return this;
	}
	public AIExecutionData setUserPrompt(String userPrompt) {
		this.userPrompt = userPrompt;
		return this;
	}
	public AIExecutionData setTemperature(Float temperature) {
		this.temperature = temperature;
		return this;
	}
	public AIExecutionData setMaxTokens(Integer maxTokens) {
		this.maxTokens = maxTokens;
		return this;
	}

	public AIExecutionData setTopP(Float topP) {
		this.topP = topP;
		return this;
	}
	public AIExecutionData setData(String[] data) {
		this.data = data;
		return this;
	}
	public AIExecutionData setAction(AIExecutionAction action) {
		this.action = action;
		return this;
	}
	public AIExecutionData setResponseType(AIResponseType responseType) {
		this.responseType = responseType;
		return this;
	}
	public AIExecutionData setAuthorizationType(SasAuthorizationType authorizationType) {
		this.authorizationType = authorizationType;
		return this;
	}

	public AIExecutionData setIgnoreMasking(boolean ignoreMasking) {
		this.ignoreMasking = ignoreMasking;
		return this;
	}

	public AIExecutionData setAgentName(String agentName){
		this.agentName = agentName;
		return this;
	}
}
