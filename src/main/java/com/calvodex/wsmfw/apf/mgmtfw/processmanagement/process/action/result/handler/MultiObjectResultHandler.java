/*
 * Stores the outcome of a batch of object responses. Each object's status and message is written
 * to its row in the action's entity table. The batch's succeeded count is added to the execution's
 * processed total. The task's cached result map is then rewritten. That cache entry is keyed by
 * the task id found from the execution id and holds a serialized HashMap. Any exception on the way
 * is rethrown as a DataError that names the action id.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwActionManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.MgmtFwInputDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.MgmtFwResultDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponse;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponseCollection;

import java.util.HashMap;
import java.util.Set;

/**
 * <code>MultiObjectResultHandler</code> class
 * implements {@link MgmtFwResultDataHandler} interface
 * and save the multiple object results.
 */
public class MultiObjectResultHandler implements MgmtFwResultDataHandler<MgmtFwObjectResponseCollection<?>> {

    @Override
    public void handleResult(Long actionExecId, MgmtFwObjectResponseCollection<?> responseData, MgmtFwProcessAction action) {
        try {
            Long taskId = MgmtFwInputDataHandler.getTaskId(actionExecId);
            // The default map, with STATUS set to PENDING, is used when the task has no cache
            // entry yet.
            HashMap<Object, Object> resultMap = new HashMap<>() {{
                put(MgmtFwResponseConstants.Constants.STATUS.name(), MgmtFwEnums.TaskState.PENDING.name());
            }};
            if (CacheHandler.containsKey(taskId.toString(), true)) {
                // An existing entry replaces the default, so state written by earlier results for
                // the task is read back.
                resultMap = (HashMap<Object, Object>) CacheUtil.deSerializeObject((String) CacheHandler.get(taskId.toString(), true));
            }
            MgmtFwResponseConstants.ResponseStatus status = responseData.getStatus();
            // Process object responses
            String actionEntityTableName = action.getTableNameByObjectType(action.isAAAEntities(), true);
            // Loads the action's entity table rows for this execution id in one query; each
            // object's row is then found in memory.
            Criteria criteria = new Criteria(Column.getColumn(actionEntityTableName, "ACTION_EXEC_ID"), actionExecId, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(actionEntityTableName, criteria);
            // With no rows, neither the rows nor the processed count change, but the cache is
            // still rewritten.
            if (!dataObject.isEmpty()) {
                responseData.getResponses().stream().forEach(objectsData -> {
                    var objectResponse = (MgmtFwObjectResponse<?>) objectsData;
                    try {
                        Object objectId = objectResponse.getObjectId();
                        // Each object is matched first on the action's identifier column and, if
                        // no row matches, on UNIQUE_ID, using the object id as a string.
                        Row userRow = dataObject.getRow(actionEntityTableName, new Criteria(Column.getColumn(actionEntityTableName, action.getObjectTypeIdentifier()), objectId.toString(), 0));
                        if(userRow == null) {
                            userRow = dataObject.getRow(actionEntityTableName, new Criteria(Column.getColumn(actionEntityTableName, "UNIQUE_ID"), objectId.toString(), 0));
                        }
                        userRow.set(MgmtFwResponseConstants.Constants.STATUS.name(), objectResponse.getStatus().name());
                        userRow.set("MESSAGE", objectResponse.getMessage());
                        // updateRow only changes the in-memory DataObject; all changed rows are
                        // saved together by the update call after the loop.
                        dataObject.updateRow(userRow);
                    } catch (DataAccessException e) {
                        // The lambda cannot throw the checked DataAccessException, so it is
                        // wrapped unchecked; the outer catch then turns it into a DataError.
                        throw new MgmtFwException.DBError("", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
                    }
                });
                // Only succeeded objects are added: a batch of 5 with 3 successes adds 3.
                MgmtFwActionManager.updateProcessedObjectsCount(actionExecId, responseData.getSucceededObjectCount());
                CommonUtil.getPersistence().update(dataObject);
            }
            if (status.equals(MgmtFwResponseConstants.ResponseStatus.PARTIAL_SUCCESS)) {
                responseData.setMessage(action.getName() + " action partially completed.");
            }
            // Only String-keyed entries, such as STATUS, are copied; Long execution-id keys are
            // left out of the map written to the cache.
            HashMap removableActionResult = new HashMap();
            Set keySet = resultMap.keySet();
            for (Object key : keySet) {
                if (key instanceof String) {
                    removableActionResult.put(key, resultMap.get(key));
                }
            }
            resultMap.put(actionExecId, responseData);
            CacheHandler.put(taskId.toString(), CacheUtil.serializeObject(removableActionResult), MgmtFwEnums.DEFAULT_TIMEOUT, true);
        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error handling the result of action - " + action.getActionId(), MgmtFwException.DataError.ErrorType.DATA_HANDLING_ERROR);
        }
    }
}
