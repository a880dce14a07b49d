/*
 * Handles sync-review tasks, which target only the request's source directory. processInputData
 * creates one task-object row to get a generated UNIQUE_ID and records the directory's name in
 * configDirs as the processed data. It writes the request's input data to a single entity-details
 * file, passed through as a map without per-component handling. The row is persisted after the
 * file is written, and any failure is rethrown as DataError.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.single;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwEntityObject;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwSyncReviewDataValidator;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.utils.MgmtFwDataProcessorUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Processes the sync review input data of a task and writes it to the task input data file.
 *
 */

public class MgmtFwEntitySyncReviewDataProcessor extends MgmtFwSyncReviewDataValidator {

    /**
     * Set from the management id on each call; it is true only for USER_UPDATE.
     */
    boolean isUpdate = false;
    /**
     * An instance field, so directories from earlier calls on the same instance stay in the
     * processed data.
     */
    HashMap<Long, HashMap<String, Object>> configDirs = new HashMap<>();


    @Override
    public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        isUpdate = taskRequest.getManagementId().equals("USER_UPDATE");

        try {
            Long appConfigId = taskRequest.getSourceConfigId();

            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

            Long userId = null;
            if (isUpdate) {
                // For updates the first selected user supplies the id, so at least one user must
                // be selected. Otherwise USER_ID stays null.
                userId = taskRequest.getSelectedObjects().getUserObjects().get(0).getUserId();
            }
            Row taskObjectRow = new Row(mgmtObj.getTableNameByObjectType());
            taskObjectRow.set("TASK_ID", taskId);
            taskObjectRow.set("USER_ID", userId);
            taskObjectRow.set("APP_INSTANCE_ID", taskRequest.getSourceConfigId());
            dataObject.addRow(taskObjectRow);
            // Populates UNIQUE_ID in memory so it can be written to the file before the row is
            // stored at the end.
            DataAccess.fillGeneratedValues(dataObject);
            Long uniqueId = taskObjectRow.getLong("UNIQUE_ID");


            HashMap<String, Object> appMap = new HashMap<>();
            appMap.put("APP_NAME", APFApplicationUtil.getAppNameByConfigId(appConfigId));
            appMap.put("APP_CONFIG_ID", appConfigId);
            configDirs.put(appConfigId, appMap);

            // The input data must be a map of attribute name to value, and it is used as-is.
            MgmtFwEntityDetails entityDetails = new MgmtFwEntityDetails(uniqueId, userId, appConfigId, (Map<String, Object>) taskRequest.getInputData());

            MgmtFwDataProcessorUtils.writeEntityDetailsToFile("TASK_INPUT_DATA_" + appConfigId + "_" + taskId, Collections.singleton(entityDetails));
            taskRequest.setProcessedData(configDirs);
            CommonUtil.getPersistence().add(dataObject);


        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error while processing input data.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR, e);
        }
    }

}
