/*
 * Models a management task request as Jackson binds it from upper-case JSON keys, with a generic
 * INPUT_DATA payload that MgmtFwApi binds as JSONArray. Selected entities sit in an
 * MgmtFwSelectedObjects, which supplies the object count and app-instance set when no explicit
 * count is given. A fluent Builder offers a second way to build a request in code, and two
 * unannotated slots carry data between processing stages.
 */
package com.calvodex.wsmfw.apf.mgmtfw.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtFwTaskRequest<T> implements Cloneable
{
	@JsonProperty("MANAGEMENT_ID")
	private String managementId;
	@JsonProperty("MULTI_DIR_SELECTED_CONFIG_LIST")
	private JSONArray multiDirectoryConfigData;
	@JsonProperty("TEMPLATE_ID")
	private Long templateId;
	@JsonProperty("PRIMARY_SOURCE_ID")
	private Long primarySourceId;
	@JsonProperty("SOURCE_CONFIG_ID")
	private Long sourceConfigId;
	@JsonProperty("INPUT_DATA")
	private T inputData;
	@JsonProperty("SELECTED_OBJECTS")
	private MgmtFwSelectedObjects mgmtFwSelectedObjects;
	@JsonProperty("OBJECTS_COUNT")
	private Long objectsCount;
	@JsonProperty("CALL_BACK_CLASS")
	private String callBackClass;
	@JsonProperty("CALL_BACK_TYPE")
	private String callBackType;
	@JsonProperty("IS_AAA_USERS")
	private boolean isAAAUsers;
	@JsonProperty("ACTION_NAME")
	private String actionName;
	@JsonProperty("ENTITY_NAME")
	private String entityName;
	/**
	 * No JSON annotation; these slots are filled only through their setters.
	 */
	private Object preProcessedData;
	private Object processedData;
	
	public MgmtFwTaskRequest() {
	}
	/**
	 * Copies each builder value that has a matching request field; fields the builder lacks keep
	 * their defaults.
	 */
	private MgmtFwTaskRequest(Builder<T> builder) {
		this.managementId = builder.managementId;
		this.multiDirectoryConfigData = builder.multiDirectoryConfigData;
		this.templateId = builder.templateId;
		this.primarySourceId = builder.primarySourceId;
		this.sourceConfigId = builder.sourceConfigId;
		this.inputData = builder.inputData;
		this.mgmtFwSelectedObjects= builder.mgmtFwSelectedObjects;
		this.objectsCount = builder.objectsCount;
		this.callBackClass = builder.callBackClass;
		this.callBackType = builder.callBackType;
		this.isAAAUsers = builder.isAAAUsers;
	}
	public Object getProcessedData() {
		return processedData;
	}
	public void setProcessedData(Object processedData) {
		this.processedData = processedData;
	}
	public Object getPreProcessedData() {
		return preProcessedData;
	}
	public void setPreProcessedData(Object preProcessedData) {
		this.preProcessedData = preProcessedData;
	}
	public String getManagementId() {
		return managementId;
	}
	public void setManagementId(String managementId) {
		this.managementId = managementId;
	}
	public Long getTemplateId() {
		return templateId;
	}
	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}
	public Long getPrimarySourceId() {
		return primarySourceId;
	}
	public void setPrimarySourceId(Long primarySourceId) {
		this.primarySourceId = primarySourceId;
	}
	public Long getSourceConfigId() {
		return sourceConfigId;
	}
	public void setSourceConfigId(Long sourceConfigId) {
		this.sourceConfigId = sourceConfigId;
	}
	public T getInputData() {
		return inputData;
	}
	public JSONArray getMultiDirectoryConfigData() {
		return multiDirectoryConfigData;
	}
	public void setMultiDirectoryConfigData(JSONArray multiDirectoryConfigData) {
		this.multiDirectoryConfigData = multiDirectoryConfigData;
	}
	public void setInputData(T inputData) {
		this.inputData = inputData;
	}
	public MgmtFwSelectedObjects getSelectedObjects() {
		return mgmtFwSelectedObjects;
	}
	/**
	 * Needs selected objects to be set; calling toJSON also fills their app-instance set.
	 */
	public JSONObject getSelectedObjectsJSON() {
		return mgmtFwSelectedObjects.toJSON();
	}
	public void setSelectedObjects(MgmtFwSelectedObjects mgmtFwSelectedObjects) {
		this.mgmtFwSelectedObjects = mgmtFwSelectedObjects;
	}
	/**
	 * Converts the org.json object to a map and lets Jackson bind its USER and GROUP keys; a null
	 * argument leaves the selection null.
	 */
	public void setSelectedObjectsJSON(JSONObject selectedObjects) {
		ObjectMapper objectMapper = new ObjectMapper();
		this.mgmtFwSelectedObjects = objectMapper.convertValue(selectedObjects != null ? selectedObjects.toMap() : null, MgmtFwSelectedObjects.class);

	}

	/**
	 * An explicit OBJECTS_COUNT wins. Without one, the count is the size of the user list plus the
	 * group list: 3 users and 2 groups give 5, and a selection with both lists null gives 0. With
	 * no selection at all the result is 1.
	 */
	public long getObjectsCount()
	{
		return Optional.ofNullable(objectsCount).orElseGet(()->mgmtFwSelectedObjects!=null?getSelectedObjectsCount():1);
	}
	private long getSelectedObjectsCount()
	{
		long count = 0;
		if(mgmtFwSelectedObjects!=null)
		{
			List<MgmtFwEntityObject> userObjects = mgmtFwSelectedObjects.getUserObjects();
			List<MgmtFwEntityObject> groupObjects = mgmtFwSelectedObjects.getGroupObjects();
			if(userObjects!=null)
			{
				count = count+userObjects.size();
			}
			if(groupObjects!=null)
			{
				count = count+groupObjects.size();
			}
		}
		return count;
	}
	public void setObjectsCount(Long objectsCount) {
		this.objectsCount = objectsCount;
	}
	public String getCallBackClass() {
		return callBackClass;
	}
	public void setCallBackClass(String callBackClass) {
		this.callBackClass = callBackClass;
	}
	public String getCallBackType() {
		return callBackType;
	}
	public void setCallBackType(String callBackType) {
		this.callBackType = callBackType;
	}
	
	/**
	 * Needs selected objects to be set, and returns their shared set rather than a copy.
	 */
	public Set<Long> getAppInstanceSet()
	{
		return mgmtFwSelectedObjects.getEntitiesAppInstanceSet();
	}

	public boolean isAAAUsers() {
		return isAAAUsers;
	}
	public void setAAAUsers(boolean isAAAUsers) {
		this.isAAAUsers = isAAAUsers;
	}
	/**
	 * Fluent builder in which each setter returns this same builder; every build call creates a
	 * new request that shares the builder's object references.
	 */
	public static class Builder<T>
	{
		private String managementId;
		private JSONArray multiDirectoryConfigData;
		private Long templateId;
		private Long primarySourceId;
		private Long sourceConfigId;
		private T inputData;
		private MgmtFwSelectedObjects mgmtFwSelectedObjects;
		private Long objectsCount;
		private String callBackClass;
		private String callBackType;
		private boolean isAAAUsers;
		private String appName;
		public Builder() { }
		public Builder<T> managementId(String managementId) {
			this.managementId = managementId;
			return this;
	    }
		public Builder<T> multiDirectoryConfigData(JSONArray multiDirectoryConfigData) {
			this.multiDirectoryConfigData = multiDirectoryConfigData;
			return this;
		}
		public Builder<T> templateId(Long templateId) {
			this.templateId = templateId;
			return this;
	    }
		public Builder<T> primarySourceId(Long primarySourceId) {
			this.primarySourceId = primarySourceId;
			return this;
	    }
		public Builder<T> sourceConfigId(Long sourceConfigId) {
			this.sourceConfigId = sourceConfigId;
			return this;
	    }
		public Builder<T> inputData(T inputData) {
			this.inputData = inputData;
			return this;
		}
		public Builder<T> mgmtFwSelectedObjects(MgmtFwSelectedObjects mgmtFwSelectedObjects) {
			this.mgmtFwSelectedObjects = mgmtFwSelectedObjects;
			return this;
	    }
		public Builder<T> objectsCount(Long objectsCount) {
			this.objectsCount = objectsCount;
			return this;
	    }
		public Builder<T> callBackClass(String callBackClass) {
			this.callBackClass = callBackClass;
			return this;
	    }
		public Builder<T> callBackType(String callBackType) {
			this.callBackType = callBackType;
			return this;
	    }
		public Builder<T> isAAAUsers(boolean isAAAUsers) {
			this.isAAAUsers = isAAAUsers;
			return this;
	    }
		public Builder<T> appName(String appName) {
			this.appName = appName;
			return this;
	    }
	    public MgmtFwTaskRequest<T> build() {
	        return new MgmtFwTaskRequest<>(this);
	    }
	}
}
