/*
 * Carries a task's poll reply: its id, state name, optional message, typed payload and metadata,
 * under upper-case JSON keys. MgmtFwApi serializes it with null fields dropped, so a PENDING reply
 * shows only TASK_ID and STATUS.
 */
package com.calvodex.wsmfw.apf.mgmtfw.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class MgmtFwTaskResponse<T>
{
	@JsonProperty("TASK_ID")
	private Long taskId;
	@JsonProperty("STATUS")
	private String status;
	@JsonProperty("MESSAGE")
	private String message;
	/**
	 * T is JSONObject for the full reply and JSONArray for the concise one, and MgmtFwApi writes
	 * each as raw JSON.
	 */
	@JsonProperty("RESPONSE_OBJECT")
	private T responseObject;
	/**
	 * Set only by the concise poll, from the generator's META_DATA.
	 */
	@JsonProperty("META_DATA")
	private JSONObject metaData;
	public Long getTaskId() {
		return taskId;
	}
	public String getStatus() {
		return status;
	}
	public String getMessage() {
		return message;
	}
	public T getResponseObject() {
		return responseObject;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setMessage(String errorMessage) {
		this.message = errorMessage;
	}
	public void setResponseObject(T responseObject) {
		this.responseObject = responseObject;
	}

	public JSONObject getMetaData() {
		return metaData;
	}

	public void setMetaData(JSONObject metaData) {
		this.metaData = metaData;
	}
}
