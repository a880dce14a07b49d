/*
 * Holds the outcome of one AI call: a status and message, the raw results array, an optional
 * parsed form, the creation time, token usage, the model and the vendor. fromJson fills it from a
 * service reply, and ExecutionResponse copies every field through the all-arguments constructor.
 * AIExecutorBuilder reads the first element of results as an XML string.
 */
package com.calvodex.aiagent.common.executor.data;

import org.json.JSONObject;

public class AIExecutionResponse {
	private boolean status;
	private String statusMsg;
	private Object[] results;
	private Object parsedResponse;
	private Long createdTime;
	private TokenUsage usage;
	private String model;
	private String aiVendor;

	/**
	 * Missing created_time becomes 0, missing ai_vendor and model become empty strings, and a
	 * missing usage object yields a TokenUsage of zeros; status, statusMsg and parsedResponse are
	 * not read, so they stay false and null. The reply is expected to contain a results array.
	 */
	public static AIExecutionResponse fromJson(JSONObject responseObj) {
		AIExecutionResponse response = new AIExecutionResponse();
		response.setCreatedTime(responseObj.optLong("created_time", 0));
		response.setAiVendor(responseObj.optString("ai_vendor", ""));
		response.setUsage(TokenUsage.fromJson(responseObj.optJSONObject("usage", new JSONObject())));
		response.setModel(responseObj.optString("model", ""));
		// toList turns nested JSON objects into Maps and nested arrays into Lists, so only plain
		// string items reach callers as Strings.
		response.setResults(responseObj.optJSONArray("results").toList().toArray(new Object[0]));
		return response;
	}

	/**
	 * @return the status
	 */
	public boolean isStatus() {
		return status;
	}
	/**
	 * @return the statusMsg
	 */
	public String getStatusMsg() {
		return statusMsg;
	}
	/**
	 * @return the results
	 */
	public Object[] getResults() {
		return results;
	}
	/**
	 * @return the parsedResponse
	 */
	public Object getParsedResponse() {
		return parsedResponse;
	}
	/**
	 * @return the createdTime
	 */
	public Long getCreatedTime() {
		return createdTime;
	}
	/**
	 * @return the usage
	 */
	public TokenUsage getUsage() {
		return usage;
	}
	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}
	/**
	 * @return the aiVendor
	 */
	public String getAiVendor() {
		return aiVendor;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}
	public void setResults(Object[] results) {
		this.results = results;
	}
	public void setParsedResponse(Object parsedResponse) {
		this.parsedResponse = parsedResponse;
	}
	public void setCreatedTime(Long createdTime) {
		this.createdTime = createdTime;
	}
	public void setUsage(TokenUsage usage) {
		this.usage = usage;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public void setAiVendor(String aiVendor) {
		this.aiVendor = aiVendor;
	}
	public AIExecutionResponse(boolean status, String statusMsg, Object[] results, Object parsedResponse,
			Long createdTime, TokenUsage usage, String model, String aiVendor) {
		super();
		this.status = status;
		this.statusMsg = statusMsg;
		this.results = results;
		this.parsedResponse = parsedResponse;
		this.createdTime = createdTime;
		this.usage = usage;
		this.model = model;
		this.aiVendor = aiVendor;
	}
	public AIExecutionResponse() {
		super();
	}
}
