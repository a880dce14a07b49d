/*
 * Clears a user's group or team memberships by fetching the user's existing relationships once and
 * then running the parent operation once per qualifying group. The first identity parameter found
 * in the input is used to fetch either "joinedTeams" or "memberOf", depending on the
 * ClearO365TeamMem flag. Each selected group's id is written into inputObj under "Group" before
 * the parent call, and each outcome becomes a [displayName, message] row. The per-group status
 * levels are combined into the final task status.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClearMembershipRestImpl extends RestImpl
{

	public ClearMembershipRestImpl(Long taskId, RestAPIRequest restAPIRequest, String taskOperation)
	{
		super(taskId, restAPIRequest, taskOperation);
	}

	@Override
	public JSONObject executeOperation(JSONObject inputObj, JSONObject result) throws Exception
	{
		Object status = null;
		TaskStatus.MessageType statusType = TaskStatus.MessageType.ARRAY_OF_OBJECTS;
		JsonArray objects = null;

		// Missing flags read as false, so without either flag only security groups are cleared,
		// and "memberOf" is fetched.
		boolean isClearO365GrpMem = inputObj.optBoolean("ClearO365GrpMem");
		boolean isClearO365TeamMem = inputObj.optBoolean("ClearO365TeamMem");

		List<Parameter> parameters = getParameterList();

		for (Parameter parameter : parameters)
		{
			String paramName = parameter.getName();
			// Group is never ignored, because its value is set per matched group below rather than
			// taken from the caller.
			if (parameter.getName().equalsIgnoreCase("Group"))
			{
				parameter.setIgnored(false);
			}
			// Only the first identity parameter present in the input triggers the lookup; the
			// objects == null guard stops later identity parameters from refetching.
			if (parameter.isIdentity() && inputObj.has(paramName) && objects == null)
			{
				try
				{
					objects = (JsonArray) MSRestAPIHandler.getExistingRelationShip(inputObj.optString(paramName, null), getAccountId(), getRestApi().getEndpoint(),  isClearO365TeamMem ? "joinedTeams" : "memberOf");
				}
				catch (MSRestAPIException e)
				{
					updateResult(result, e.getCustomMessage(), TaskStatus.FAILURE, TaskStatus.MessageType.STRING.getMessageType());
					return result;
				}
			}
		}
		result = new JSONObject();
		List<TaskStatus> statusList = new ArrayList<>();

		int size = objects != null ? objects.size() : 0;

		if (size > 0)
		{
			for (int i = 0; i < size; i++)
			{
				JsonObject jsonElement = objects.get(i).getAsJsonObject();
				JsonArray groupTypes = jsonElement.getAsJsonArray("groupTypes");
				// Because && binds tighter than ||, this reads as: team mode, or a "group" type
				// that is either a security group (not mail-enabled, security-enabled, no
				// groupTypes) or, with ClearO365GrpMem set, a mail-enabled group whose groupTypes
				// include "Unified".
				if (isClearO365TeamMem || jsonElement.get("@odata.type").getAsString().contains("group") && (!jsonElement.get("mailEnabled").getAsBoolean() && jsonElement.get("securityEnabled").getAsBoolean() && jsonElement.getAsJsonArray("groupTypes").size() == 0 || isClearO365GrpMem && IntStream.range(0, groupTypes.size()).anyMatch(j -> groupTypes.get(j).getAsString().equalsIgnoreCase("Unified")) && jsonElement.get("mailEnabled").getAsBoolean()))
				{
					if (status == null)
					{
						status = new JSONArray();
					}
					String object = jsonElement.get("id").getAsString();
					JSONArray err = new JSONArray();
					// inputObj is overwritten on each iteration, so the parent call sees only the
					// current group's id.
					inputObj.put("Group", object);
					result = super.executeOperation(inputObj, result);
					statusList.add((TaskStatus) result.get("STATUS_LEVEL"));
					err.put (jsonElement.get("displayName").getAsString());
					err.put (result.getJSONObject("STATUS").get("MESSAGE"));
					((JSONArray) status).put(err);
				}
			}
		}
		// This reduces to objects != null && status == null, so an empty relationship list and a
		// list where nothing matched both count as success.
		if (status == null && size > 0 || objects != null && status == null)
		{
			validate(inputObj, result);
			status = "o365.mgmt.common.success";
			statusType = TaskStatus.MessageType.STRING;
			statusList.add(TaskStatus.SUCCESS);
		}
		else if (objects == null)
		{
			validate(inputObj, result);
			status = "o365.rest_api.exception.object_not_found";
			statusType = TaskStatus.MessageType.STRING;
			statusList.add(TaskStatus.FAILURE);
		}

		updateResult(result, status, TaskStatus.getTaskStatus(statusList), statusType.getMessageType());
		return result;
	}

}
