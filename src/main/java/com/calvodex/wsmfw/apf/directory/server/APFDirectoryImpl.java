/*
 * Declares directory operations keyed mostly by app configuration id. They cover sync priority,
 * status and start, sync settings, discovery counts, and cleanup of domain users, primary source
 * rules, templates and delete jobs. APFAbstractDirectoryImpl gives each a body that does nothing.
 * APFBaseActiveDirectoryImpl reaches an implementation through
 * APFDirectoryHandler.getDirectoryImpl to set default sync settings and start a sync.
 */
package com.calvodex.wsmfw.apf.directory.server;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.util.List;

import org.json.JSONObject;

public interface APFDirectoryImpl {
    void setAppConfigAsHighPriority(Long appConfigId) throws Exception;
    boolean isSyncRunning(Long appConfigId);
    boolean isGroupConfigured(Long appConfigId);
    void addZohoDirectoryDeleteJob(Long appConfigId);
    void updateZohoDirectoryDeleteJob(Long appConfigId, Boolean hasError);
    void deleteDomainUsersByAppConfigId(Long appConfigId) throws Exception;
    void deletePrimarySourceRule(Long appConfigId) throws Exception;
    void deleteTemplates(Long appConfigId) throws DataAccessException;
    JSONObject getSyncRunningStatus(Long appConfigId, JSONObject directoryAttrs) throws Exception;
    JSONObject getSyncHistoryAttrs(Long appConfigId) throws Exception;
    /**
     * Declares throws Exception, so callers through this interface must handle it even though the
     * base override does not throw.
     */
    JSONObject getNextSyncWindow(Long appConfigId, Long scheduleJobId) throws Exception;
    JSONObject getSchedulerConfig(Long appConfigId);
    void updateValidStatusForApp(Long appId, List<Long> profileIds, List<String> criteriaProfileNames) throws Exception;
    JSONObject getUserSyncSettingsJsonObj(Long appConfigId) throws Exception;
    JSONObject getGroupSyncSettingsJsonObj(Long appConfigId) throws Exception;
    Criteria getCriteriaFromService(JSONObject syncSettings) throws Exception;
    int getDiscoveredGroupsCount(Long appConfigId) throws Exception;
    int getDiscoveredUserCount(Long appConfigId) throws Exception;
    void setDefaultSyncSettings(Long appConfigId) throws Exception;
    /**
     * APFBaseActiveDirectoryImpl.postAdd calls this and ignores the returned value.
     */
    Long initiateSync(Long appConfigId) throws Exception;
    Boolean isAppInstanceConfiguredInOrchestrationProfiles(Long appConfigId) throws Exception;
    void updateAppConfigSyncPriorities(Long deletedAppConfigId);
    /**
     * Takes the behaviour to apply to changed objects and the ids of users already deleted.
     */
    void handleDeletedDomainUsers(Long appConfigId, ApplicationConstants.DomainDeletionObjectChangeBehavior objectChangeBehavior, List<Long> successullyDeletedUserIds) throws Exception;
    void domainDeletionUserPrimarySourceUpdate(Long appConfigId) throws Exception;
}
