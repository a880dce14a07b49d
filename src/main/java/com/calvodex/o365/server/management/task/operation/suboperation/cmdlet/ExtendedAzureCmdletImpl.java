/*
 * Runs one Azure cmdlet once for each group in a comma-separated parameter value, then merges the
 * outcomes into a single result. For an ADD sub-operation the list comes from the "AddToSecGroups"
 * parameter; otherwise it comes from "RemoveFromGroups". For each entry the group id is written
 * into input under "Group", and the parent's executeOperationWithOutValidation is called. Each run
 * adds a [display name, message] row and a status level, and updateResult combines them into an
 * array-of-objects message with one aggregate status.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtendedAzureCmdletImpl extends AzureCmdletImpl {
	public ExtendedAzureCmdletImpl(Long executionId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo, Boolean containsMacro) throws Exception {
		super(executionId, cmdlet, sessionInfo, containsMacro);
	}

	@Override
	public JSONObject executeOperation(JSONObject input, JSONObject result) throws Exception {
		JSONArray status = new JSONArray();
		String[] objects = null;
		String[] displayNames = null;
		List<Parameter> parameters = getParameterList();
		// In the ADD case the group ids come from the parameter's default value, and a missing
		// default is reported as a mandatory-attribute error before any cmdlet runs.
		if (SubOperationImpl.Type.ADD == SubOperationImpl.Type.get(getSubOperationType())) {
			for (Parameter parameter : parameters) {
				if(parameter.getName().equalsIgnoreCase("AddToSecGroups") ){
					if(parameter.getDefaultValue() == null) {
						throw new SubOperationImpl.TaskRuleValidationException(new JSONArray().put("o365.mgmt.error_msg.error.mandatory_attib_missing").toString(), 0);
					}
					objects = parameter.getDefaultValueAsString().split(",");
					// Ids and display names are split from parallel strings and paired by index
					// below, so "g1,g2" with "Sales,HR" gives rows labelled Sales and HR.
					displayNames = parameter.getValueDisplayName().split(",");
				}
				if(parameter.getName().equalsIgnoreCase("Group")){
					// Keeping "Group" active lets the id written into input under that key each
					// iteration take part in the parent's execution.
					parameter.setIgnored(false);
				}
			}
		} else {
			for (Parameter parameter : parameters) {
				if(parameter.getName().equalsIgnoreCase("RemoveFromGroups")){
					objects = parameter.getDefaultValueAsString().split(",");
					displayNames = parameter.getValueDisplayName().split(",");
				}
				if(parameter.getName().equalsIgnoreCase("Group")){
					parameter.setIgnored(false);
				}
			}
		}

		JSONArray err;
		String object;
		String displayName;

		List<TaskStatus> statusList = new ArrayList<>();

		for (int i = 0; i < objects.length; i++) {
			object = objects[i];
			displayName = displayNames[i];

			err = new JSONArray();
			input.put("Group", object);
			// The parent overwrites STATUS and STATUS_LEVEL in the reused result on every run, so
			// both are copied out right after the call.
			result = super.executeOperationWithOutValidation(input, result);

			statusList.add((TaskStatus) result.get("STATUS_LEVEL"));

			err.put(displayName);
			err.put(result.getJSONObject("STATUS").get("MESSAGE"));

			status.put(err);
		}

		// getTaskStatus folds the per-group levels into one level for the whole operation.
		updateResult(result, status, TaskStatus.getTaskStatus(statusList),TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType());

		return result;
	}
}
