/*
 * Adds or removes group memberships by running one Exchange cmdlet per group. The input attribute
 * chosen by getAttributeName holds a JSON string with comma-separated "ADD" and "REMOVE" lists.
 * The sub-operation type picks one of the two lists, which replaces the attribute's value during
 * the runs and is swapped back afterwards. Each group id is run through the parent's
 * executeOperationWithOutValidation via "Group", and the rows and statuses are merged by
 * updateResult. For the M365 attribute, ids are shown as email addresses from one prefetch by
 * getDataObject, matched per id by getDisplayValueFromDB. With nothing to process, result is
 * flagged OPERATION_SKIPPED.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.cmdlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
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

public class ModifyGroupMembershipCmdletImpl extends ExchangeCmdletImpl {

	public ModifyGroupMembershipCmdletImpl(Long executionId, String cmdlet, O365SessionHandler.SessionInfo sessionInfo, Boolean containsMacro) {
		super(executionId, cmdlet, sessionInfo, containsMacro);
	}

	@Override
	public JSONObject executeOperation(JSONObject input, JSONObject result) throws Exception {
		List<Parameter> parameters = getParameterList();
		String attributeName = getAttributeName(parameters);

		String addToGroup;
		String removeFromGroup;

		JSONArray status = new JSONArray();
		String[] objects = null;
		String[] displayNames = null;
		List<TaskStatus> statusList = new ArrayList<>();
		List<String> attribsModified = new ArrayList<>();
		attribsModified.add(attributeName);

		// A missing attribute gives optString's empty string, which org.json cannot parse as an
		// object, so the attribute must hold JSON text such as {"ADD":"g1,g2","REMOVE":"g3"}.
		JSONObject groupModificationDetails = new JSONObject(input.optString(attributeName));
		// The null default makes an absent "ADD" or "REMOVE" key distinguishable from an empty
		// one; both are then treated as nothing to do.
		addToGroup = groupModificationDetails.optString("ADD", null);
		removeFromGroup = groupModificationDetails.optString("REMOVE", null);

		// A sub-operation type that is neither ADD nor REMOVE leaves objects null and ends in
		// OPERATION_SKIPPED.
		if (SubOperationImpl.Type.ADD == SubOperationImpl.Type.get(getSubOperationType())) {
			if(addToGroup != null && !addToGroup.equals("")) {
				objects = addToGroup.split(",");
				// For the duration of the runs, the input attribute holds only the chosen list
				// instead of the JSON text.
				input.put(attributeName, addToGroup);
			}
		} else if (SubOperationImpl.Type.REMOVE == SubOperationImpl.Type.get(getSubOperationType())) {
			if(removeFromGroup != null && !removeFromGroup.equals("")){
				objects = removeFromGroup.split(",");
				input.put(attributeName, removeFromGroup);
			}
		}
		// proceed after checking the objects are nil or not
		if(objects != null && objects.length > 0) {
			for (Parameter parameter : parameters) {
				if(ColumnDataType.IDENTITY_COLLECTION == parameter.getDataType()) {
					// Identity collection parameters are ignored and "Group" is re-enabled, so the
					// single per-run id is used instead of the whole list.
					parameter.setIgnored(true);
				}
				if(parameter.getName().equalsIgnoreCase("Group")){
					parameter.setIgnored(false);
				}
			}	

			JSONArray err;
			String object;
			int objectCount = objects.length;
			result.put("ATTRIBUTES", (Object) attribsModified);
			DataObject dataObject = null;
			boolean getDisplayValueFromDB = false;
			// Only M365 group ids are resolved to addresses; distribution group entries are shown
			// exactly as given.
			if(attributeName.equals("AddOrRemoveM365Groups")) {
				dataObject = getDataObject(objects);
				getDisplayValueFromDB = true;
			}
			for (int i = 0; i < objectCount; i++) {
				object = objects[i];
				err = new JSONArray();
				input.put("Group", object);
				// The returned result replaces the previous one, so STATUS_LEVEL and STATUS are
				// read before the next iteration.
				result = super.executeOperationWithOutValidation(input, result);

				statusList.add((TaskStatus) result.get("STATUS_LEVEL"));
				if (getDisplayValueFromDB){
					err.put(getDisplayValueFromDB(object, dataObject));
				}else{
					err.put(object);
				}
				err.put(result.getJSONObject("STATUS").get("MESSAGE"));

				status.put(err);
			}

			// Restoring the JSON text leaves the attribute as the caller passed it, so a later
			// sub-operation can still parse its own ADD or REMOVE list.
			input.put(attributeName, groupModificationDetails.toString());
			updateResult(result, status, TaskStatus.getTaskStatus(statusList),TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType());
		}
		if(objects == null || objects.length == 0){
			result.put("OPERATION_SKIPPED", true);
		}
		return result;
	}

	/**
	 * Returns the first parameter named AddOrRemoveDistGroups or AddOrRemoveM365Groups. If none
	 * matches, the loop ends on the last parameter's name, and an empty list gives null.
	 */
	private String getAttributeName(List<Parameter> parameters) throws Exception {
		String parameterName = null;
		List<String> identityParameters = Arrays.asList("AddOrRemoveDistGroups", "AddOrRemoveM365Groups");
		for (Parameter parameter : parameters) {
			parameterName = parameter.getName();
			if(identityParameters.contains(parameterName)) {
				break;
			}
		}
		return parameterName;
	}

	/**
	 * Fetches every O365Groups row whose GROUP_ID is in objects with a single query. On failure it
	 * prints the stack trace and returns null, and each later lookup then falls back to the raw
	 * id.
	 */
	private DataObject getDataObject(String[] objects){
		DataObject dataObject = null;
		try {
			// 8: IN comparator
			Criteria criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_ID"), objects, 8);
			dataObject = CommonUtil.getPersistenceLite().get("O365Groups", criteria);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}

	/**
	 * Matches one id against the prefetched rows and returns its EMAIL_ADDRESS. Any exception,
	 * such as a null dataObject or no matching row, leaves the id itself as the label.
	 */
	private String getDisplayValueFromDB(String object, DataObject dataObject){
		String displayValue = object;
		try {
			// 0: EQUAL comparator
			Criteria criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_ID"), object, 0);
			Row row = dataObject.getRow("O365Groups", criteria);
			displayValue = (String) row.get("EMAIL_ADDRESS");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return displayValue;
	}
}
