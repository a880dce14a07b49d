/*
 * Adds owners one at a time by running the inherited validated execution once per owner id. The
 * ids and their display names come from the "Owner" parameter's default value and value display
 * name, both comma-separated. Each call's status level and message are gathered into one combined
 * result.
 */
package com.calvodex.o365.server.management.task.operation.suboperation.restapi;

import com.calvodex.o365.server.management.TaskStatus;
import com.calvodex.o365.server.management.task.operation.suboperation.Parameter;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OwnershipRestImpl extends RestImpl {
    public OwnershipRestImpl(Long executionId, RestAPIRequest restApi, String url) {
        super(executionId, restApi, url);
    }

    @Override
    public JSONObject executeOperation(JSONObject inputObj, JSONObject result) throws Exception {

        JSONArray status = new JSONArray();
        String[] objects = null;
        String[] displayNames = null;

        List<Parameter> parameters = getParameterList();
        // An "Owner" parameter must exist, or objects stays null and the loop throws. If several
        // match, the last one wins.
        for (Parameter parameter : parameters) {
            if (parameter.getName().equalsIgnoreCase("Owner")) {
                objects = parameter.getDefaultValueAsString().split(",");
                displayNames = parameter.getValueDisplayName().split(",");
            }
        }
        List<TaskStatus> statusList = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            String object = objects[i];
            // The display names are paired with the ids by position, so there must be at least as
            // many names as ids. For "a,b" and "Alice,Bob", id b is reported as Bob.
            String displayName = displayNames[i];
            JSONArray err = new JSONArray();
            inputObj.put("Owner",object);
            // This calls the validating executeOperation, not executeOperationWithOutValidation,
            // and result is replaced on every pass.
            result = super.executeOperation(inputObj, result);
            statusList.add((TaskStatus) result.get("STATUS_LEVEL"));
            err.put(displayName);
            err.put(result.getJSONObject("STATUS").get("MESSAGE"));
            status.put(err);
        }
        updateResult(result,status, TaskStatus.getTaskStatus(statusList), TaskStatus.MessageType.ARRAY_OF_OBJECTS.getMessageType());
        return result;
    }
}
