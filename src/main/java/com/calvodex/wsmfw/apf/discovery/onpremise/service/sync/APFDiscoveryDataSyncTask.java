/*
 * Runs as a task-engine task that starts a sync of the selected objects for one app config. It
 * then stores the returned discovery history id as a default input of this same task. Both inputs
 * come from the task's default input rows, and SELECTED_OBJECTS holds JSON array text that becomes
 * a list of longs. If a DISC_HISTORY_ID row already exists for the task, addOrUpdateDefaultInput
 * rewrites it; otherwise it inserts a new one. Reruns therefore overwrite the stored id instead of
 * adding rows.
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.service.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.discovery.sync.APFObjectSyncHandler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFDiscoveryDataSyncTask implements Task {
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Iterator iter = taskContext.getDefaultTaskInputs();
        JSONObject inputs = new JSONObject();
        while (iter.hasNext()) {
            Row inputsRow = (Row) iter.next();

            inputs.put((String) inputsRow.get("VARIABLE_NAME"), inputsRow.get("VARIABLE_VALUE"));
        }
        // Both keys must be present, because getLong and getString throw outside the try block if
        // either one is missing.
        Long appConfigId = inputs.getLong("APP_CONFIG_ID");
        // The constructor throws unless the stored text parses as a JSON array.
        JSONArray selectedObjects = new JSONArray(inputs.getString("SELECTED_OBJECTS"));

        try {
            Long discHistoryId = APFObjectSyncHandler.initiateAzureSyncObjects(appConfigId, JSONUtil.toLongList(selectedObjects));
            // Keyed by the task's own id, which is the INSTANCE_ID value that Default_Task_Input
            // rows are read back by.
            addOrUpdateDefaultInput(taskContext.getTaskID(), discHistoryId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The lookup matches on both INSTANCE_ID and VARIABLE_NAME, so other inputs of the same task
     * are never touched.
     */
    public void addOrUpdateDefaultInput(Long taskId, Long discHistoryId) throws Exception {
        DataObject dataObject = null;
        Row row = null;
        boolean isUpdate = false;
        Persistence persistence = CommonUtil.getPersistence();
        Criteria c = new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), taskId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "DISC_HISTORY_ID",
                QueryConstants.EQUAL));
        dataObject = persistence.get("Default_Task_Input", c);
        // With no match, a fresh DataObject and Row are built for the insert path. Otherwise the
        // first matching row is edited in place and saved through update.
        if (dataObject.isEmpty()) {
            dataObject = CommonUtil.getPersistence().constructDataObject();
            row = new Row("Default_Task_Input");
        } else {
            isUpdate = true;
            row = dataObject.getFirstRow("Default_Task_Input");
        }

        // All three columns are set on both paths, so an inserted row carries the same instance id
        // and name that the search used.
        row.set("INSTANCE_ID", taskId);
        row.set("VARIABLE_NAME", "DISC_HISTORY_ID");
        row.set("VARIABLE_VALUE", discHistoryId);

        if (!isUpdate) {
            dataObject.addRow(row);
            persistence.add(dataObject);
        } else {
            dataObject.updateRow(row);
            persistence.update(dataObject);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
