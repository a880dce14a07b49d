/*
 * Supplies default SAS behaviour for the product hook. User, directory and membership events are
 * no-ops, and the license, directory-in-use and pending-domain queries return false. The IAM
 * accessors fetch their API objects from the IAMProxy singleton on each call. Persistence, space
 * listing and every sync toggle or sync query throw APFException, so a product must override these
 * before anything calls them. Thread pool names are chosen from the requested type, and external
 * directory addition is delegated to the shared utility.
 */
package com.calvodex.wsmfw.apf.producthook.sas;

import com.adventnet.iam.GroupAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.dto.APFUserPrimarySourceChangeRequest;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class APFApplicationBaseProductImpl implements APFApplicationProductSasImpl {

    @Override
    public void handleUserPrimarySourceChange(Long userId, APFUserPrimarySourceChangeRequest primarySourceChangeRequest) throws Exception {
    }

    @Override
    public void handleUserPrimarySourceChange(Map<Long, APFUserPrimarySourceChangeRequest> primarySourceChangeRequestMap) throws Exception {
    }

    @Override
    public void handleUserCreation(ApplicationConstants.APFAppType appType, ApplicationConstants.APFAppType appTypeToCreate, Map<Long, Object> attributeMap) {
    }

    @Override
    public void handleUserDeletion(List<Long> userIds) {
    }

    @Override
    public void handleUserUpdation(Map<Long, Object> userInputData) {
    }

    @Override
    public void handleUserStatusUpdate (Map<Long, String> userIdVsStatusMap) {
    }

    @Override
    public void handleDirectoryDeletion (Long directoryId) {
    }

    @Override
    public void handleDirectoryUpdate (Long directoryId, JSONObject directoryData) {
    }

    @Override
    public void handleDirectoryAddition (Long directoryId) {
    }

    /* Sync overiding methods */
    
    @Override
    public boolean isDirectoryInUse(Long directoryId) {
        return false;
    }

    @Override
    public OrgAPI getOrgAPI() throws IAMException {
        // Nothing is cached: each call asks the proxy again, so a product override can substitute
        // its own API object.
        return IAMProxy.getInstance().getOrgAPI();
    }

    @Override
    public GroupAPI getGroupAPI() throws IAMException {
        return IAMProxy.getInstance().getGroupAPI();
    }

    @Override
    public UserAPI getUserAPI() throws IAMException {
        return IAMProxy.getInstance().getUserAPI();
    }

    @Override
    public String getThreadPoolName(String threadPoolType) {
        // Any type other than exactly SYNC, compared case-sensitively, gets the default pool, so
        // "sync" or "BATCH" both yield the default name. threadPoolType must not be null, because
        // equals is called on it.
        String tpName = "com.calvodex.idmpod.v1.DefaultThreadPool";
        if(threadPoolType.equals("SYNC")) {
            tpName = "com.calvodex.idmpod.v1.APFSyncThreadPool";
        }
        return tpName;
    }

    @Override
    public boolean isUserLicensed(Long userId) {
        return false;
    }

    @Override
    public void addMembersToAppAccount(List<Long> userIds, Long zaaid) {
    }

    @Override
    public void addMemberToAppAccount(Long zuid, Long zaaid) {
    }

    @Override
    public Persistence getCommonDBPersistence() throws Exception {
        // Throws instead of returning null, so a missing override shows up at the first call
        // rather than later as a null Persistence.
        throw new APFException("Common DB Persistence should be extended by the product");
    }

    @Override
    public List<String> getAllSpaceIds() throws Exception {
        throw new APFException("All spaceIds (zaaids) should be extended by the product");
    }

    @Override
    public void enableSyncGlobally() throws Exception {
        // Unlike the on-premise base, where toggling sync silently does nothing, every sync
        // control here throws until overridden.
        throw new APFException("Should be implemented by product");
    }

    @Override
    public void enableSyncForSpace(String espaceId) throws APFException, DataAccessException {
        throw new APFException("Should be implemented by product");

    }
    @Override
    public void disableSyncGlobally() throws Exception {
        throw new APFException("Should be implemented by product");
    }

    @Override
    public void disableSyncForSpace(String currentSpaceId) throws Exception {
        throw new APFException("Should be implemented by product");
    }

    @Override
    public boolean isSyncDisabledGlobally() throws Exception {
        // Throws rather than answering false, so callers cannot mistake a missing override for
        // sync being enabled.
        throw new APFException("Should be implemented by product");
    }

    @Override
    public APFProductType getProductType() {
        // The on-premise base returns ON_PREM here.
        return APFProductType.SAS;
    }

    @Override
    public boolean isADDomainPending() {
        return false;
    }

    @Override
    public boolean isSyncDisabledCurrentSpace() throws APFException, DataAccessException {
        throw new APFException("Should be implemented by product");
    }

    @Override
    public long handleExternalDirectoryAddition(String domainName, Long createdBy) throws Exception {
        // This is the same delegation as in the on-premise base, so both deployment types share
        // one implementation of external directory addition.
        return APFApplicationCommonUtil.handleExternalDirectoryAddition(domainName,createdBy);
    }
}
