/*
 * Runs as a task-engine task that collects its default input rows into a JSON object and reads the
 * app config id from them. It then gets that config's app entities and passes their ids, with the
 * config id, to the full sync handler. Any checked or unchecked failure in the lookup or the sync
 * is rethrown as a RuntimeException.
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.service.sync;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.discovery.sync.APFObjectSyncHandler;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class APFDiscoveryDataFullSyncTask implements Task {
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Iterator iter = taskContext.getDefaultTaskInputs();
        JSONObject inputs = new JSONObject();
        while (iter.hasNext()) {
            Row inputsRow = (Row) iter.next();

            // Each row is one name/value pair, and a repeated name overwrites the earlier value.
            inputs.put((String) inputsRow.get("VARIABLE_NAME"), inputsRow.get("VARIABLE_VALUE"));
        }
        // getLong throws if FS_APP_CONFIG_ID is absent or not numeric, and this happens before the
        // try block.
        Long appConfigId = inputs.getLong("FS_APP_CONFIG_ID");

        try {
            List<APFAppEntity> appEntities = APFApplicationCommonUtil.getAppEntities(appConfigId);
            List<Long> appEntityIds = appEntities.stream().map(APFAppEntity::getAppEntityId).collect(Collectors.toList());
            APFObjectSyncHandler.initiateAzureFullSyncObjects(appConfigId, appEntityIds);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
