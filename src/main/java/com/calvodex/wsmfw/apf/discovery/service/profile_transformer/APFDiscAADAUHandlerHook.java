/*
 * Adjusts AAD administrative-unit discovery for the China cloud. When the app config's
 * AZURE_ENVIRONMENT is AzureChinaCloud (matched ignoring case), the event name is replaced with a
 * fixed China event name. For the AU members full-sync profile, actions not flagged as bulk in
 * cache storage are skipped. Table cleanup on full sync is inherited from the parent hook.
 */
package com.calvodex.wsmfw.apf.discovery.service.profile_transformer;

import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;

public class APFDiscAADAUHandlerHook extends APFDiscAADFullSyncHandlerHook implements  APFDiscHandlerHook, APFDiscHandlerHook.RestDataFetchProcessNameProvider , APFDiscHandlerHook.RestDataFetchCallbackHandler {

    @Override
    public String getEventName(APFDiscDataProcessorState dataProcessorState, String actualEventName) {
        String azureEnvironment = (String) APFAppConfigurationHandler.getAppConfigParam(dataProcessorState.getAppConfigId(), "AZURE_ENVIRONMENT");
        // Outside the China cloud, the caller's event name is returned unchanged.
        if ("AzureChinaCloud".equalsIgnoreCase(azureEnvironment)) {
            actualEventName = "DISCOVERY_AMF_CHINA_EVENT_NAME";
        }
        return actualEventName;
    }

    @Override
    public String getActionName(APFDiscDataProcessorState dataProcessorState, String actualActionName) {
        return actualActionName;
    }

    @Override
    public boolean shouldSkipAction(APFDiscDataProcessorState dataProcessorState, String actionName) throws Exception {
        String azureEnvironment = (String) APFAppConfigurationHandler.getAppConfigParam(dataProcessorState.getAppConfigId(), "AZURE_ENVIRONMENT");

        if ("AzureChinaCloud".equalsIgnoreCase(azureEnvironment)) {
            if (dataProcessorState.getDiscProfileName().equalsIgnoreCase("AAD_AU_MEMBERS_FULL_SYNC_PROFILE")) {
                // For discovery process id 42 and action fetch, the flag key read below is
                // apf-ds-42_fetch_IS_BULK.
                String bucketName = "apf-ds-" + dataProcessorState.getDiscProcessId() + "_" + actionName;
                String isBulkAction = APFCacheStorageUtil.get(bucketName + "_IS_BULK");
                // A missing flag or the exact string "false" skips the action. The comparison is
                // case-sensitive, so "FALSE" or "true" lets the action run.
                if (isBulkAction == null || isBulkAction.equals("false")) {
                    return true;
                }
            }
        }
        return false;
    }

}
