/*
 * Exchange counterpart of the per-group fan-out: the parent cmdlet runs once for each group in a
 * comma-separated list. For ADD, each IDENTITY_COLLECTION parameter can supply the list, and a
 * value already in input wins over the parameter default; that parameter is then ignored so that
 * "Group" carries the per-run id. Otherwise "RemoveFromGroups" supplies the list. validate runs
 * once on the prepared input before the loop. The touched attribute names are stored under
 * "ATTRIBUTES", and each run adds a [display name, message] row to the merged result.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtendedExchangeCmdletImpl extends ExchangeCmdletImpl {

	public ExtendedExchangeCmdletImpl(Long executionId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo, Boolean containsMacro) {
		super(executionId, cmdlet, sessionInfo, containsMacro);
	}

	@Override
	public JSONObject executeOperation(JSONObject input, JSONObject result) throws Exception {
		JSONArray status = new JSONArray();
		String[] objects = null;
		String[] displayNames = null;
		List<Parameter> parameters = getParameterList();
		List<String> attribsModified = new ArrayList<>();
		String attributeName;
		String value;
		if (SubOperationImpl.Type.ADD == SubOperationImpl.Type.get(getSubOperationType())) {
			for (Parameter parameter : parameters) {
				// If several IDENTITY_COLLECTION parameters exist, each later one that finds a
				// value overwrites objects and displayNames, so the last such parameter decides
				// the groups.
				if(ColumnDataType.IDENTITY_COLLECTION == parameter.getDataType()) {
					attribsModified.add(parameter.getName());
					attributeName = parameter.getName();
					value = null;
					if(input.has(attributeName)) {
						value = input.getString(attributeName);
						objects = value.split(",");
						// A list taken from input has no separate display names, so the ids
						// themselves label the rows.
						displayNames = objects;
					}else if(parameter.getDefaultValue() != null){
						value = parameter.getDefaultValueAsString();
						objects = value.split(",");
						displayNames = parameter.getValueDisplayName().split(",");
					}
					// The chosen value is written back under the attribute's own name so that
					// validate sees it; with org.json, putting null removes the key.
					input.put(attributeName, value);
					parameter.setIgnored(true);
				}
				if(parameter.getName().equalsIgnoreCase("Group")){
					parameter.setIgnored(false);
				}
			}
			// objects is still null when no IDENTITY_COLLECTION parameter found a value in input
			// or a default, and that is reported as a missing mandatory attribute.
			if(objects == null) {
				throw new SubOperationImpl.TaskRuleValidationException(new JSONArray().put("o365.mgmt.error_msg.error.mandatory_attib_missing").toString(), 0);
			}
		} else {
			for (Parameter parameter : parameters) {
				if(parameter.getName().equalsIgnoreCase("RemoveFromGroups")){
					attribsModified.add(parameter.getName());
					value = parameter.getDefaultValueAsString();
					objects = value.split(",");
					displayNames = parameter.getValueDisplayName().split(",");
					input.put(parameter.getName(), value);
				}
				if(parameter.getName().equalsIgnoreCase("Group")){
					parameter.setIgnored(false);
				}
			}
		}
		// Validation happens once here, which is why the loop calls the parent's execution without
		// validation for each group.
		validate(input, result);

		JSONArray err;
		String object;
		String displayName;
		int objectCount = objects.length;

		// The cast selects the put(String, Object) overload rather than the Collection overload.
		result.put("ATTRIBUTES", (Object) attribsModified);

		List<TaskStatus> statusList = new ArrayList<>();
		for (int i = 0; i < objectCount; i++) {
			object = objects[i];
			displayName = displayNames[i];
			err = new JSONArray();
			input.put("Group", object);
			// result is reused and overwritten on each run, so its status fields are read
			// immediately afterwards.
			result = super.executeOperationWithOutValidation(input, result);

			statusList.add((TaskStatus) result.get("STATUS_LEVEL"));

			err.put(displayName);
			err.put(result.getJSONObject("STATUS").get("MESSAGE"));

			status.put(err);
		}
		updateResult(result, status, TaskStatus.getTaskStatus(statusList),TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType());

		return result;
	}
}
