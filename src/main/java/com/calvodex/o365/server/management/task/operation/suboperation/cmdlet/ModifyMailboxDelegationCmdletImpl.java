/*
 * Adds or removes SendAs or FullAccess delegates with a single Exchange cmdlet run. The
 * attribute's input value is a JSON string with "ADD" and "REMOVE" lists. The list chosen by the
 * sub-operation type replaces that value, and a companion key named by getPermissionName is set to
 * "add" or "remove". The whole list is sent in one call, producing one [list, message] row. The
 * JSON text is restored afterwards, and when there is nothing to do the result is marked
 * OPERATION_SKIPPED.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyMailboxDelegationCmdletImpl extends ExchangeCmdletImpl {

	public ModifyMailboxDelegationCmdletImpl(Long executionId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo, Boolean containsMacro) {
		super(executionId, cmdlet, sessionInfo, containsMacro);
	}

	@Override
	public JSONObject executeOperation(JSONObject input, JSONObject result) throws Exception {
		boolean isObjectPresent = false;
		List<Parameter> parameters = getParameterList();
		String attributeName = getAttributeName(parameters);

		String addToMember;
		String removeFromMember;

		JSONArray status = new JSONArray();
		List<TaskStatus> statusList = new ArrayList<>();
		List<String> attribsModified = new ArrayList<>();
		attribsModified.add(attributeName);

		// As in the group variant, the attribute must hold JSON object text; a missing key yields
		// an empty string that cannot be parsed.
		JSONObject memberDetails = new JSONObject(input.optString(attributeName));
		addToMember = memberDetails.optString("ADD", null);
		removeFromMember = memberDetails.optString("REMOVE", null);

		if (SubOperationImpl.Type.ADD == SubOperationImpl.Type.get(getSubOperationType())) {
			if(addToMember != null && !addToMember.equals("")) {
				isObjectPresent = true;
				input.put(attributeName, addToMember);
				// For example, REMOVE on FullAccessMembers with {"REMOVE":"u1,u2"} sets
				// FullAccessMembers to "u1,u2" and AddRemoveFullAccessPermissions to "remove".
				input.put(getPermissionName(attributeName), "add");
			}
		} else if (SubOperationImpl.Type.REMOVE == SubOperationImpl.Type.get(getSubOperationType())) {
			if(removeFromMember != null && !removeFromMember.equals("")){
				isObjectPresent = true;
				input.put(attributeName, removeFromMember);
				input.put(getPermissionName(attributeName), "remove");
			}
		}
		// proceed after checking the objects are nil or not
		if(isObjectPresent) {
			for (Parameter parameter : parameters) {
				if(ColumnDataType.IDENTITY_COLLECTION == parameter.getDataType()) {
					parameter.setIgnored(true);
				}
				// The attribute itself is kept active here instead of "Group", because the full
				// comma-separated list goes to the cmdlet in one run.
				if(parameter.getName().equalsIgnoreCase(attributeName)){
					parameter.setIgnored(false);
				}
			}	

			JSONArray err;
			result.put("ATTRIBUTES", (Object) attribsModified);
			err = new JSONArray();
			// Only one run happens, so statusList holds a single level and getTaskStatus derives
			// the overall status from it alone.
			result = super.executeOperationWithOutValidation(input, result);

			statusList.add((TaskStatus) result.get("STATUS_LEVEL"));
			// The row is labelled with the member list as it was sent, read from input before the
			// JSON text is put back.
			err.put(input.optString(attributeName));
			err.put(result.getJSONObject("STATUS").get("MESSAGE"));

			status.put(err);

			input.put(attributeName, memberDetails.toString());
			updateResult(result, status, TaskStatus.getTaskStatus(statusList),TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType());
		}
		if(!isObjectPresent) {
			result.put("OPERATION_SKIPPED", true);
		}
		return result;
	}

	/**
	 * Returns the first parameter named SendAsMembers or FullAccessMembers. Without a match it
	 * falls through to the last parameter's name, or null for an empty list.
	 */
	private String getAttributeName(List<Parameter> parameters) throws Exception {
		String parameterName = null;
		List<String> identityParameters = Arrays.asList("SendAsMembers", "FullAccessMembers");
		for (Parameter parameter : parameters) {
			parameterName = parameter.getName();
			if(identityParameters.contains(parameterName)) {
				break;
			}
		}
		return parameterName;
	}

	/**
	 * Any attribute name other than "SendAsMembers" maps to the FullAccess permission key.
	 */
	private String getPermissionName(String attributeName) throws Exception {
		if(attributeName.equals("SendAsMembers")) {
			return "AddRemoveSendAsPermissions";
		} else {
			return "AddRemoveFullAccessPermissions";
		}
	}
}
