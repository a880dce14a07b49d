/*
 * Holds one selected entity, an app instance id plus a user id or a group id, which Jackson binds
 * from upper-case keys and toJSON writes back.
 */
package com.calvodex.wsmfw.apf.mgmtfw.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class MgmtFwEntityObject implements Cloneable
{
	@JsonProperty("APP_INSTANCE_ID")
	private Long appInstanceId;
	@JsonProperty("USER_ID")
	private Long userId;
	@JsonProperty("GROUP_ID")
	private Long groupId;
	
	public Long getAppInstanceId() {
		return appInstanceId;
	}
	public void setAppInstanceId(Long appInstanceId) {
		this.appInstanceId = appInstanceId;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public Long getGroupId() {
		return groupId;
	}
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	/**
	 * Writes USER_ID in preference to GROUP_ID. For example, userId 5 with groupId 9 gives only
	 * APP_INSTANCE_ID and USER_ID 5, and GROUP_ID appears only when userId is null.
	 */
	public JSONObject toJSON()
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("APP_INSTANCE_ID", appInstanceId);
		if(userId!=null)
		{
			jsonObject.put("USER_ID", userId);
		}
		else if(groupId!=null)
		{
			jsonObject.put("GROUP_ID", groupId);
		}
		return jsonObject;
	}
}
