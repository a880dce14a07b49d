/*
 * Handles the completion of provisioning tasks that an orchestration run started, building on the
 * template provisioning handler. onTaskComplete looks up the action name cached for the task. For
 * DELETE_USER it collects the IDs listed in every succeeded and failed object file of the request
 * and deletes all mappings for those users. It then drops the cache entry and hands off to the
 * parent handler. initParams reuses the parent setup but clears the primary app config ID for
 * CREATION tasks.
 */
package com.calvodex.wsmfw.apf.orchestration;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncFileMeta;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncRequestDataObject;
import com.calvodex.wsmfw.apf.sync.mgmtProvisioning.APFTemplateUDProvisioningUserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class APFOrchestrationCallback extends APFTemplateUDProvisioningUserHandler {

    @Override
    public void onTaskComplete(Long taskId, MgmtFwSyncRequest mgmtFwSyncRequest){
        try {
            String orchMgmtCacheKey = APFOrchestrationTriggerJobUtil.getOrchestrationMgmtCacheKey(taskId);
            // A null value means no orchestration action was cached for this task, so the whole
            // cache branch is skipped and only the parent handling runs.
            String udActionName = (String) CacheHandler.get(orchMgmtCacheKey, false, false, true);
            if(udActionName != null) {
                switch (udActionName) {
                    case "DELETE_USER":
                        deleteMappingsFromCallback(mgmtFwSyncRequest);
                        break;
                    default:
                        break;
                }
                // The entry is removed for any non-null action name, not only DELETE_USER, so a
                // repeated completion for the same task finds nothing. If the deletion throws,
                // this removal and the parent call are both skipped and the exception is only
                // logged.
                CacheHandler.removeCache(orchMgmtCacheKey, false, false, true);
            }
            super.onTaskComplete(taskId, mgmtFwSyncRequest);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while deleting mappings: ", e);
        }
    }

    @Override
    public void initParams(Long appConfigID, Long appEntityId, boolean isZohoAvailableInTemp, String mgmtTaskOperation, boolean isAppSpecific, Long primaryConfigId, Long taskId, HashMap<Long, Long> mgmtUniqueIdVsUserId) {
        super.initParams(appConfigID, appEntityId, isZohoAvailableInTemp, mgmtTaskOperation, isAppSpecific, primaryConfigId, taskId, mgmtUniqueIdVsUserId);
        // Reads the inherited mgmtOperation after super.initParams has run; for a CREATION task
        // primaryAppConfigId is reset to null, replacing whatever value the parent set.
        if(mgmtOperation.equalsIgnoreCase("CREATION")){
            this.primaryAppConfigId = null;
        }
    }

    private void deleteMappingsFromCallback(MgmtFwSyncRequest mgmtFwSyncRequest) throws Exception{
        List<MgmtFwSyncRequestDataObject> mgmtSyncRequestDOList = mgmtFwSyncRequest.getRequestDataObjectList();
        ArrayList<Long> aaaUserIds = new ArrayList<>();
        if(mgmtSyncRequestDOList!=null && !mgmtSyncRequestDOList.isEmpty()) {
            for (MgmtFwSyncRequestDataObject mgmtFwSyncRequestDO : mgmtSyncRequestDOList) {
                for (MgmtFwSyncFileMeta fileMeta : mgmtFwSyncRequestDO.getMgmtSyncFileMetaList()) {
                    String successObjectListFileName = fileMeta.getSucceededObjectListFileName();
                    if (successObjectListFileName != null) {
                        Map<Long, String> successObjectsUniqueIdVsGUIDMap = readFileAndGetObjectIdVsGUIDList(successObjectListFileName);
                        // The keys of the returned map are the IDs collected. IDs from the failed
                        // file are added too, so mappings are deleted whether or not a user's sync
                        // succeeded, and the list is not deduplicated.
                        aaaUserIds.addAll(successObjectsUniqueIdVsGUIDMap.keySet());
                    }
                    String failedObjectListFileName = fileMeta.getFailedObjectListFileName();
                    if (failedObjectListFileName != null) {
                        Map<Long, String> failedObjectsUniqueIdVsGUIDMap = readFileAndGetObjectIdVsGUIDList(failedObjectListFileName);
                        aaaUserIds.addAll(failedObjectsUniqueIdVsGUIDMap.keySet());
                    }
                }
            }

            // The utility call is skipped when no file yielded IDs, e.g. when every file name is
            // null.
            if(!aaaUserIds.isEmpty()) {
                APFOrchestrationTriggerJobUtil.deleteAllMappingsForUsers(aaaUserIds);
            }
        }
    }
}
