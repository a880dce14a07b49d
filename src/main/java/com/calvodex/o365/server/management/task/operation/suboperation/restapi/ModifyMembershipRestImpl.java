/*
 * Adds a user to, or removes a user from, groups one group at a time. The AddOrRemoveSecGroups
 * input holds JSON with comma-separated "ADD" and "REMOVE" group id lists, and the list matching
 * the sub-operation type drives the loop. Each id is put in the "Group" attribute and run through
 * the inherited execution. Each group's status level and message are gathered into one combined
 * result, labelled with group display names loaded from O365Groups in one query before the loop.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.management.task.operation.suboperation.SubOperationImpl;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyMembershipRestImpl extends RestImpl {
    public ModifyMembershipRestImpl(Long executionId, RestAPIRequest restApi, String url) {
        super(executionId, restApi, url);
    }

    @Override
    public JSONObject executeOperation(JSONObject input, JSONObject result) throws Exception {

        String attributeName = "AddOrRemoveSecGroups";
        JSONArray status = new JSONArray();
        String[] objects = null;
        List<TaskStatus> statusList = new ArrayList<>();

        List<String> attribsModified = new ArrayList<>();
        attribsModified.add(attributeName);

        // The attribute must hold JSON text, because an absent value becomes an empty string and
        // the constructor throws.
        JSONObject groupModificationDetails = new JSONObject(input.optString(attributeName));

        String addToGroup = groupModificationDetails.optString("ADD", null);
        String removeFromGroup = groupModificationDetails.optString("REMOVE", null);

        List<Parameter> parameters = getParameterList();

        // For type REMOVE and {"ADD":"g1","REMOVE":"g2,g3"}, objects is [g2, g3] and the input
        // attribute is temporarily "g2,g3".
        if(SubOperationImpl.Type.ADD == SubOperationImpl.Type.get(getSubOperationType()) && addToGroup != null && !addToGroup.equals("")){
             objects = addToGroup.split(",");
            input.put(attributeName,addToGroup);
        } else if(SubOperationImpl.Type.REMOVE == SubOperationImpl.Type.get(getSubOperationType()) && removeFromGroup != null && !removeFromGroup.equals("")){
            objects = removeFromGroup.split(",");
            input.put(attributeName,removeFromGroup);
        }



        if (objects != null && objects.length > 0) {
            // Every IDENTITY_COLLECTION parameter is ignored, and "Group" is then forced back on.
            // This order matters when "Group" itself has that data type.
            for (Parameter parameter : parameters) {
                if (ColumnDataType.IDENTITY_COLLECTION == parameter.getDataType()) {
                    parameter.setIgnored(true);
                }
                if(parameter.getName().equalsIgnoreCase("Group")) {
                    parameter.setIgnored(false);
                }
            }

            int objectCount = objects.length;

            result.put("ATTRIBUTES", (Object) attribsModified);

            DataObject dataObject = this.getDataObject(objects);
            for (int i = 0; i < objectCount; i++) {
                String objectId = objects[i];

                JSONArray err = new JSONArray();

                input.put("Group", objectId);
                // Each pass overwrites result, so the status read next is from this group's call
                // only.
                result = super.executeOperationWithOutValidation(input, result);

                statusList.add((TaskStatus) result.get("STATUS_LEVEL"));
                err.put(this.getDisplayValueFromDB(objectId,dataObject));
                err.put(result.getJSONObject("STATUS").get("MESSAGE"));
                status.put(err);
            }
            // Restores the original JSON in the input, then reports [display name, message] pairs
            // under the status combined from all collected levels.
            input.put(attributeName,groupModificationDetails.toString());
            updateResult(result, status, TaskStatus.getTaskStatus(statusList),TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType());
        } if (objects == null || objects.length == 0) {
            result.put("OPERATION_SKIPPED", true);
        }
        return result;
    }

    /**
     * Loads the O365Groups rows with GROUP_ID matched against the whole id array in one query, and
     * returns null after printing the trace on failure.
     */
    private DataObject getDataObject(String[] objects) {
        DataObject dataObject = null;
            try {
                Criteria criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_ID"), objects, 8);
                dataObject = CommonUtil.getPersistenceLite().get("O365Groups", criteria);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return dataObject;
    }

    /**
     * Returns the DISPLAY_NAME of the preloaded row whose GROUP_ID equals the id, and falls back
     * to the id itself on any exception.
     */
    private String getDisplayValueFromDB(String object, DataObject dataObject) {
        String displayValue = object;
            try {
                Criteria criteria = new Criteria(Column.getColumn("O365Groups", "GROUP_ID"), object, 0);
                Row row = dataObject.getRow("O365Groups", criteria);
                displayValue = (String) row.get("DISPLAY_NAME");
            } catch (Exception e) {
                e.printStackTrace();
            }
        return displayValue;
    }
}
