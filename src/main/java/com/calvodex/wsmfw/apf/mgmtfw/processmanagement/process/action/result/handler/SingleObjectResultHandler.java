/*
 * Records one object's response in the task's cached result map, keyed by the execution id, and
 * counts one processed object when the response succeeded; any failure is rethrown as a DataError
 * that names the action.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.handler;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwActionManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.MgmtFwInputDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.MgmtFwResultDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponse;

import java.util.HashMap;

/**
 * <code>SingleObjectResultHandler</code> class
 * implements {@link MgmtFwResultDataHandler} interface
 * and save the result of a single object.
 */
public class SingleObjectResultHandler implements MgmtFwResultDataHandler<MgmtFwObjectResponse<?>> {

    @Override
    public void handleResult(Long actionExecId, MgmtFwObjectResponse<?> responseData, MgmtFwProcessAction action) {
        try {
            Long taskId = MgmtFwInputDataHandler.getTaskId(actionExecId);
            // Starts with STATUS set to PENDING and is replaced by the cached map when the task
            // already has an entry, so earlier results are kept.
            HashMap<Object, Object> resultMap = new HashMap<>() {{
                put(MgmtFwResponseConstants.Constants.STATUS.name(), MgmtFwEnums.TaskState.PENDING.name());
            }};
            if (CacheHandler.containsKey(taskId.toString(), true)) {
                resultMap = (HashMap<Object, Object>) CacheUtil.deSerializeObject((String) CacheHandler.get(taskId.toString(), true));
            }
            // Long execution-id keys sit next to the String STATUS key; a repeated response for
            // the same execution replaces the earlier one.
            resultMap.put(actionExecId, responseData);
            // The whole map is serialized again and written back with a null timeout argument.
            CacheHandler.put(taskId.toString(), CacheUtil.serializeObject(resultMap), null, true);
            // Only SUCCESS raises the count, by exactly one; other statuses leave it unchanged.
            if (responseData.getStatus().equals(MgmtFwResponseConstants.ResponseStatus.SUCCESS)) {
                MgmtFwActionManager.updateProcessedObjectsCount(actionExecId, 1L);
            }
        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error handling the result of action: " + action.getName(), MgmtFwException.DataError.ErrorType.DATA_HANDLING_ERROR);
        }
    }
}
