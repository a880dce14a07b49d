/*
 * Holds the per-request options an agent run reads: which session to use, which context types to
 * filter by, how many entries to fetch, the response format, the authorization mode, optional
 * sampling parameters and a masking switch. Every setter returns this, so a caller can build the
 * whole context in one chained expression, and each getter returns the stored value unchanged.
 */
package com.calvodex.aiagent.common.agent;

import com.calvodex.aiagent.common.executor.constants.AIResponseType;
import com.calvodex.aiagent.common.executor.constants.SasAuthorizationType;
import com.calvodex.aiagent.common.state.constants.ContextType;

public class AgentInputContext {

    /**
     * Stays 0 until setSessionId is called, since a primitive long cannot be null.
     */
    private long sessionId;
    /**
     * The array is kept and returned by reference, so changing its elements after setContextTypes
     * also changes what getContextTypes returns; it is null until set.
     */
    private ContextType[] contextTypes;
    /**
     * Pairs with contextTypes in the way AgentSessionAdapter.getSessionHistory takes them, where
     * this flag decides whether the listed types are included or excluded; false by default.
     */
    private boolean includeContextTypes;
    /**
     * Defaults to 50 until setLimit is called.
     */
    private int limit = 50;
    private AIResponseType responseType = AIResponseType.TEXT;
    private SasAuthorizationType authorizationType = SasAuthorizationType.IAM_TICKET;
    /**
     * Temperature, maxTokens and topP use boxed types so that null can mean no value was given,
     * which a primitive default of zero could not express.
     */
    private Float temperature;
    private Integer maxTokens;
    private Float topP;
    private boolean ignoreMasking;

    public long getSessionId() {
        return sessionId;
    }

    public ContextType[] getContextTypes() {
        return contextTypes;
    }

    public boolean isIncludeContextTypes() {
        return includeContextTypes;
    }

    public int getLimit() {
        return limit;
    }

    public AIResponseType getResponseType() {
        return responseType;
    }

    public SasAuthorizationType getAuthorizationType() {
        return authorizationType;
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

    public boolean isIgnoreMasking() {
        return ignoreMasking;
    }

    public AgentInputContext setSessionId(long sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public AgentInputContext setContextTypes(ContextType[] contextTypes) {
        this.contextTypes = contextTypes;
        return this;
    }

    public AgentInputContext setIncludeContextTypes(boolean includeContextTypes) {
        this.includeContextTypes = includeContextTypes;
        return this;
    }

    public AgentInputContext setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public AgentInputContext setResponseType(AIResponseType responseType) {
        this.responseType = responseType;
        return this;
    }

    public AgentInputContext setAuthorizationType(SasAuthorizationType authorizationType) {
        this.authorizationType = authorizationType;
        return this;
    }

    public AgentInputContext setTemperature(Float temperature) {
        this.temperature = temperature;
        return this;
    }

    public AgentInputContext setMaxTokens(Integer maxTokens) {
        this.maxTokens = maxTokens;
        return this;
    }

    public AgentInputContext setTopP(Float topP) {
        this.topP = topP;
        return this;
    }

    public AgentInputContext setIgnoreMasking(boolean ignoreMasking) {
        this.ignoreMasking = ignoreMasking;
        return this;
    }

}
