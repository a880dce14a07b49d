/*
 * Gives each of the 24 APFDirectoryImpl methods a body that does nothing, so a subclass can
 * override only the operations it supports. Void methods return at once, and boolean and count
 * queries report false or zero. JSON getters return a fresh empty object, getCriteriaFromService
 * returns null and initiateSync returns 0L. Callers therefore receive neutral values rather than
 * exceptions.
 */
package com.calvodex.wsmfw.apf.directory.server;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.util.List;

import org.json.JSONObject;

public class APFAbstractDirectoryImpl implements APFDirectoryImpl {
    @Override
    public void setAppConfigAsHighPriority(Long appConfigId) throws Exception {

    }

    @Override
    public boolean isSyncRunning(Long appConfigId) {
        // Always false, so any check for an active sync finds none.
        return false;
    }

    @Override
    public boolean isGroupConfigured(Long appConfigId) {
        return false;
    }

    @Override
    public void addZohoDirectoryDeleteJob(Long appConfigId) {

    }

    @Override
    public void updateZohoDirectoryDeleteJob(Long appConfigId, Boolean hasError) {

    }

    @Override
    public void deleteDomainUsersByAppConfigId(Long appConfigId) throws Exception {

    }

    @Override
    public void deletePrimarySourceRule(Long appConfigId) throws Exception {

    }

    @Override
    public void deleteTemplates(Long appConfigId) throws DataAccessException {

    }

    @Override
    public JSONObject getSyncRunningStatus(Long appConfigId, JSONObject directoryAttrs) throws Exception {
        // A new empty object on each call, so a caller can add keys without affecting other calls;
        // directoryAttrs is ignored.
        return new JSONObject();
    }

    @Override
    public JSONObject getSyncHistoryAttrs(Long appConfigId) throws Exception {
        return new JSONObject();
    }

    @Override
    public JSONObject getNextSyncWindow(Long appConfigId, Long scheduleJobId) {
        return new JSONObject();
    }

    @Override
    public JSONObject getSchedulerConfig(Long appConfigId) {
        return new JSONObject();
    }

    @Override
    public void updateValidStatusForApp(Long appId, List<Long> profileIds, List<String> criteriaProfileNames) throws Exception {

    }

    @Override
    public JSONObject getUserSyncSettingsJsonObj(Long appConfigId) throws Exception {
        return new JSONObject();
    }

    @Override
    public JSONObject getGroupSyncSettingsJsonObj(Long appConfigId) throws Exception {
        return new JSONObject();
    }

    @Override
    public Criteria getCriteriaFromService(JSONObject syncSettings) throws Exception {
        // Unlike the other object-returning defaults this gives null rather than an empty value,
        // so a caller that uses the result receives null.
        return null;
    }

    @Override
    public int getDiscoveredGroupsCount(Long appConfigId) throws Exception {
        return 0;
    }

    @Override
    public int getDiscoveredUserCount(Long appConfigId) throws Exception {
        return 0;
    }

    @Override
    public void setDefaultSyncSettings(Long appConfigId) throws Exception {

    }

    @Override
    public Long initiateSync(Long appConfigId) throws Exception {
        // Returns 0L without starting anything.
        return 0L;
    }

    @Override
    public Boolean isAppInstanceConfiguredInOrchestrationProfiles(Long appConfigId) throws Exception {
        // Returns a boxed false, not null.
        return false;
    }

    @Override
    public void updateAppConfigSyncPriorities(Long deletedAppConfigId) {

    }

    @Override
    public void handleDeletedDomainUsers(Long appConfigId, ApplicationConstants.DomainDeletionObjectChangeBehavior objectChangeBehavior, List<Long> successullyDeletedUserIds) throws Exception {

    }

    @Override
    public void domainDeletionUserPrimarySourceUpdate(Long appConfigId) throws Exception {

    }

}
