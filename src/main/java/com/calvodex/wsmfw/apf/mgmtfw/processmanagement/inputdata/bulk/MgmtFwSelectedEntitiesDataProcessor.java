/*
 * Validates and stores the entities selected for a bulk task that uses no template.
 * validateInputData checks only the user objects in the request and returns a map whose IS_VALID
 * key is false, with an ERROR_MESSAGE key, when any selected user is unlicensed or their license
 * status cannot be read. processInputData turns each entry of the selected-objects JSON into a row
 * linking the task to that object's ID and app instance, and writes all rows with a single
 * persistence add.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.bulk;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwEntityObject;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwSelectedObjects;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces.MgmtFwDataValidatorAndProcessor;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtFwSelectedEntitiesDataProcessor implements MgmtFwDataValidatorAndProcessor<Object> {

    @Override
    public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            JSONObject objectData = taskRequest.getSelectedObjectsJSON();

            // Each key of the selected-objects JSON is an object type mapped to an array; every
            // element must be a JSONObject and must contain that type's identifier key, or the
            // cast or getLong throws.
            for (String objectType : objectData.keySet()) {
                JSONArray objects = objectData.getJSONArray(objectType);
                String objectIdentifier = mgmtObj.getObjectTypeIdentifier(objectType);

                for (Object obj : objects) {
                    JSONObject jsonObject = (JSONObject) obj;
                    Long objectId = jsonObject.getLong(objectIdentifier);
                    // optLong returns 0 when the entry has no app instance ID, so such an entry is
                    // stored with 0 instead of failing.
                    Long appInstanceId = jsonObject.optLong(MgmtFwEnums.MgmtFwConstants.APP_INSTANCE_ID.getValue());
                    // The table depends only on the isAAAUsers flag, so rows of every object type
                    // go to the same table.
                    String tableName = mgmtObj.getTableNameByObjectType(taskRequest.isAAAUsers());
                    Row row = new Row(tableName);
                    row.set("TASK_ID", taskId);
                    row.set(objectIdentifier, objectId);
                    row.set(MgmtFwEnums.MgmtFwConstants.APP_INSTANCE_ID.getValue(), appInstanceId);
                    
                    try {
                        // Rows are only staged here. Nothing is written until the single add after
                        // both loops, so one bad entry means no rows are stored.
                        dataObject.addRow(row);
                    } catch (DataAccessException e) {
                        throw new MgmtFwException.DBError("Error while updating the objects associated with the task.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
                    }
                }
            }
            // The single add after both loops writes every staged row at once.
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            throw new MgmtFwException.DataError(
                    "Error while processing input data.", MgmtFwException.DataError.ErrorType.INVALID_INPUT);
        }
    }

    @Override
    public HashMap<String, Object> validateInputData(Long collectionId, MgmtFwTaskRequest taskRequest) {
        MgmtFwSelectedObjects selectedObjects = taskRequest.getSelectedObjects();

        List<MgmtFwEntityObject> userObjects = selectedObjects.getUserObjects();
        // A null or empty user list skips the license check, and the request is reported valid.
        if (userObjects !=null && userObjects.isEmpty() == false) {
            List<Long> userIdList = userObjects.stream()
                    .map(MgmtFwEntityObject::getUserId)
                    .collect(Collectors.toList());
            try {
                // A non-empty result means the request is rejected with the unlicensed-users
                // message key.
                List<Long> unlicensedUsers = MgmtFwUtil.filterLicensedUserIDs(userIdList);
                if (unlicensedUsers.isEmpty() == false) {
                    HashMap<String, Object> validateObj = new HashMap<>();
                    validateObj.put("IS_VALID",  false);
                    validateObj.put("ERROR_MESSAGE",  "idmpod.validation.unlicensed_users.input_contains_unlicensed_users");
                    return validateObj;
                }
            } catch (DataAccessException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                HashMap<String, Object> validateObj = new HashMap<>();
                validateObj.put("IS_VALID",  false);
                validateObj.put("ERROR_MESSAGE",  "idmpod.validation.unlicensed_users.error_fetching_users_license_status");
                return validateObj;
            }
        }
        HashMap<String, Object> validateObj = new HashMap<>();
        validateObj.put("IS_VALID",  true);
        return validateObj;
    }
}
