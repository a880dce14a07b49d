/*
 * Supplies default on-premise behaviour for the product hook. Every user and directory event
 * handler and both sync toggles do nothing, and the boolean queries report false. The thread pool
 * name is empty, and only external directory addition does real work, by delegating to the shared
 * utility. A product class can extend it and override just the hooks it needs.
 */
package com.calvodex.wsmfw.apf.producthook.onpremise;

import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class APFApplicationBaseProductImpl implements APFApplicationProductOnPremImpl {

    @Override
    public void handleUserCreation(ApplicationConstants.APFAppType originatingAppType, ApplicationConstants.APFAppType primaryAppToCreate, Map<Long, Object> userAttributes) throws APFException {
    }

    @Override
    public void handleUserDeletion(List<Long> userIds) throws APFException {
    }

    @Override
    public void handleUserUpdation(Map<Long, Object> userIdVsAttributeMap) {
    }

    @Override
    public void handleUserStatusUpdate (Map<Long, String> userIdVsStatusMap) {
    }

    @Override
    public void handleDirectoryDeletion (Long domainId) throws APFException {
    }

    @Override
    public void handleDirectoryUpdate (Long domainId, JSONObject json) throws APFException {
    }

    @Override
    public void handleDirectoryAddition (Long domainId) throws APFException {
    }

    /* Sync overiding methods */
    @Override
    public long handleExternalDirectoryAddition(String domainName, Long createdBy) throws Exception {
        // Delegates unchanged to the shared utility, so the on-premise and SAS bases return the
        // same value for the same domain name and creator.
        return APFApplicationCommonUtil.handleExternalDirectoryAddition(domainName,createdBy);
    }


    @Override
    public boolean isDirectoryInUse(Long domainId) throws APFException {
        // False here means no directory counts as in use unless a product overrides this.
        return false;
    }

    @Override
    public String getThreadPoolName(String threadPoolType) {
        // Returns an empty name whatever the type, unlike the SAS base, which picks a named pool
        // from the type.
        return "";
    }

    @Override
    public boolean isUserLicensed(Long userId) {
        return false;
    }

    @Override
    public void enableSyncGlobally() throws Exception {
    }

    @Override
    public void disableSyncGlobally() throws Exception {
    }

    @Override
    public boolean isSyncDisabledGlobally() throws Exception {
        return false;
    }


    @Override
    public APFProductType getProductType() {
        // The SAS base returns SAS here.
        return APFProductType.ON_PREM;
    }


    @Override
    public boolean isADDomainPending() {
        return false;
    }
}
