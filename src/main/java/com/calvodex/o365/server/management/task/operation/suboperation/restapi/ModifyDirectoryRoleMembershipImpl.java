/*
 * Adds or removes a user's directory roles one role at a time. The RoleObjectId input holds JSON
 * with comma-separated "ADD" and "REMOVE" lists. The list matching the sub-operation type is
 * split, and each id is placed in RoleTemplateId and run through the inherited execution. The
 * per-role status levels and messages are then combined into one result, labelled with display
 * names from a single query made before the loop.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyDirectoryRoleMembershipImpl extends RestImpl {
    public ModifyDirectoryRoleMembershipImpl(Long executionId, RestAPIRequest restApi, String url) {
        super(executionId, restApi, url);
    }

    @Override
    public JSONObject executeOperation(JSONObject input, JSONObject result) throws Exception {

        String attributeName = "RoleObjectId";
        JSONArray status = new JSONArray();
        String[] objects = null;
        List<TaskStatus> statusList = new ArrayList<>();

        List<String> attribsModified = new ArrayList<>();
        attribsModified.add(attributeName);
        // RoleObjectId must hold JSON text. When it is absent, optString gives an empty string,
        // which the JSONObject constructor rejects by throwing to the caller.
        JSONObject roleModificationDetails = new JSONObject(input.optString(attributeName));
        String addRole = roleModificationDetails.optString("ADD", null);
        String removeRole = roleModificationDetails.optString("REMOVE", null);


        List<Parameter> parameters = getParameterList();

        // Only the list matching the type is used. For type ADD and {"ADD":"r1,r2","REMOVE":"r3"},
        // objects becomes [r1, r2] and RoleObjectId becomes "r1,r2" during the loop.
        if(SubOperationImpl.Type.ADD == SubOperationImpl.Type.get(getSubOperationType()) && addRole != null && !addRole.equals("")){
            objects = addRole.split(",");
            input.put(attributeName,addRole);
        } else if(SubOperationImpl.Type.REMOVE == SubOperationImpl.Type.get(getSubOperationType()) && removeRole != null && !removeRole.equals("")){
            objects = removeRole.split(",");
            input.put(attributeName,removeRole);
        }

        if (objects != null && objects.length > 0) {
            // Marks the list attribute ignored and enables the per-role RoleTemplateId attribute
            // before the per-role calls.
            for (Parameter parameter : parameters) {
                if (parameter.getName().equalsIgnoreCase(attributeName)) {
                    parameter.setIgnored(true);
                }
                if(parameter.getName().equalsIgnoreCase("RoleTemplateId")) {
                    parameter.setIgnored(false);
                }
            }

            int objectCount = objects.length;

            result.put("ATTRIBUTES", (Object) attribsModified);

            DataObject dataObject = getDataObject(objects);
            ADSResourceBundle resourceBundle = HDTAuthHandler.getDefaultADSResourceBundle();

            for (int i = 0; i < objectCount; i++) {
                String objectId = objects[i];

                JSONArray err = new JSONArray();

                input.put("RoleTemplateId", objectId);
                // result is reassigned on each pass, so the STATUS_LEVEL and MESSAGE read below
                // belong to the call just made.
                result = super.executeOperationWithOutValidation(input, result);

                statusList.add((TaskStatus) result.get("STATUS_LEVEL"));
                err.put(getDisplayValueFromDB(objectId,dataObject,resourceBundle));
                err.put(result.getJSONObject("STATUS").get("MESSAGE"));
                status.put(err);
            }
            // Puts the original ADD/REMOVE JSON back into the input. The combined status comes
            // from the collected levels, and the message is an array of [display name, message]
            // pairs.
            input.put(attributeName,roleModificationDetails.toString());
            updateResult(result, status, TaskStatus.getTaskStatus(statusList), TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType());
        } if (objects == null || objects.length == 0) {
            result.put("OPERATION_SKIPPED", true);
        }
        return result;
    }

    /**
     * Fetches the ADSTemplateCompDefaultValues rows with SERVER_VALUE matched against the whole id
     * array in one query. On failure it prints the trace and returns null.
     */
    private DataObject getDataObject(String[] objects) {
        DataObject dataObject = null;
            try {
                Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), objects, 8);
                dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", criteria);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return dataObject;
    }

    /**
     * Takes the preloaded row whose SERVER_VALUE equals the id and translates its CLIENT_VALUE
     * through the resource bundle. Any exception, such as a null data object, falls back to the
     * raw id.
     */
    private String getDisplayValueFromDB(String object, DataObject dataObject, ADSResourceBundle resourceBundle) {
        String displayValue = object;
            try {
                Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), object, 0);
                Row row = dataObject.getRow("ADSTemplateCompDefaultValues", criteria);
                displayValue = resourceBundle.getString((String) row.get("CLIENT_VALUE"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        return displayValue;
    }
}
