package com.calvodex.wsmfw.apf.sync.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.primarysource.models.APFAppPriorityModel;
import com.calvodex.wsmfw.apf.model.TableDataModel;
import com.calvodex.wsmfw.apf.scheduler.SchedulerUtil;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.model.APFSyncHistory;
import com.zoho.scheduler.Job;
import com.zoho.scheduler.JobScheduler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class APFSyncUtil {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Returns, for each app entity id, the templates grouped under "creation", "modification" and
     * "deletion". Any failure is rethrown unchecked, so callers get either a full map or an
     * exception.
     */
    public static Map<Long, JSONObject> getTemplatesList(List appEntities) {
        Map<Long, JSONObject> templatesList = new HashMap<>();

        SelectQuery templatesSQ = new SelectQueryImpl(Table.getTable("APFActions"));
        templatesSQ.addSelectColumn(Column.getColumn("APFActions","*"));
        templatesSQ.addSelectColumn(Column.getColumn("ADSUITemplates","TEMPLATE_NAME"));
        templatesSQ.addSelectColumn(Column.getColumn("ADSUITemplates","TEMPLATE_ID"));
        templatesSQ.addSelectColumn(Column.getColumn("ADSUITemplates","TEMPLATE_TYPE_ID"));
        templatesSQ.addSelectColumn(Column.getColumn("APFTemplateExecutionTypes","*"));
        templatesSQ.addSelectColumn(Column.getColumn("APFTemplateExecutionDetails","*"));

        templatesSQ.addJoin(new Join("APFActions", "APFTemplateExecutionTypes",
                new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
        templatesSQ.addJoin(new Join("APFTemplateExecutionTypes", "APFTemplateExecutionDetails",
                new String[]{"EXECUTION_TYPE_ID"}, new String[]{"EXECUTION_TYPE_ID"}, 2));
        templatesSQ.addJoin(new Join("APFTemplateExecutionDetails", "ADSUITemplates",
                new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));

        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();

            for (Object appEntityId : appEntities) {
                Criteria appEntityCriteria = new Criteria(Column.getColumn("APFTemplateExecutionTypes", "APP_ENTITY_ID"),appEntityId,0);
                // The same query object is reused for every entity; setCriteria replaces the
                // previous entity's criteria rather than adding to it.
                templatesSQ.setCriteria(appEntityCriteria);
                Connection con = null;
                DataSet dataSet = null;
                try {
                    con = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(templatesSQ, con);

                    JSONObject entityTemplates = new JSONObject();
                    List<JSONObject> creationTemplates=new ArrayList<>();
                    List<JSONObject> modificationTemplates=new ArrayList<>();
                    List<JSONObject> deletionTemplates=new ArrayList<>();

                    while (dataSet.next()) {
                        JSONObject template=new JSONObject();
                        template.put("templateId",dataSet.getValue("TEMPLATE_ID"));
                        template.put("templateName",dataSet.getValue("TEMPLATE_NAME"));
                        String action=(String) dataSet.getValue("ACTION_NAME");
                        // Any ACTION_NAME other than the three listed is dropped silently; a null
                        // ACTION_NAME makes the switch throw, which aborts the whole call as a
                        // RuntimeException.
                        switch (action){
                            case "CREATION":
                                creationTemplates.add(template);
                                break;
                            case "MODIFICATION":
                                modificationTemplates.add(template);
                                break;
                            case "DELETION":
                                deletionTemplates.add(template);
                                break;
                        }
                    }
                    entityTemplates.put("creation",creationTemplates);
                    entityTemplates.put("modification",modificationTemplates);
                    entityTemplates.put("deletion",deletionTemplates);
                    // Every requested entity gets an entry, with three empty lists when it has no
                    // templates; the cast assumes the caller passed Long ids.
                    templatesList.put((Long)appEntityId,entityTemplates);
                }finally {
                    // Closed per entity so each loop pass releases its connection even when the
                    // query or row handling fails.
                    DBUtil.safeClose(null,dataSet,null,null,con);
                }
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
        return templatesList;
    }

    /**
     * Overwrites both template ids on the single sync-settings row for this config and entity.
     * Returns false instead of throwing when the row is missing, either id key is absent, or the
     * update fails.
     */
    public static Boolean updateSyncTemplates(Long appConfigId, Long appEntityId, JSONObject templateDetails) {
        boolean updateFlag=true;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncSettings"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","SYNC_SETTINGS_ID"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","CREATION_TEMPLATE_ID"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","MODIFICATION_TEMPLATE_ID"));

            Criteria criteria = new Criteria(Column.getColumn("APFSyncSettings","APP_CONFIG_ID"),appConfigId,0);
            criteria=criteria.and(new Criteria(Column.getColumn("APFSyncSettings","APP_ENTITY_ID"),appEntityId,0));
            sq.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            // Only the first matching row is changed; no row makes this null and the following set
            // fails into the catch.
            Row syncSettingsRow=dataObject.getRow("APFSyncSettings");
            syncSettingsRow.set("CREATION_TEMPLATE_ID",templateDetails.getLong("creationTemplateId"));
            syncSettingsRow.set("MODIFICATION_TEMPLATE_ID",templateDetails.getLong("modificationTemplateId"));
            dataObject.updateRow(syncSettingsRow);
            CommonUtil.getPersistence().update(dataObject);

        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occured while saving template details for the appConfigId :: "+appConfigId+" and  appEntityId :: "+appEntityId,e);
            updateFlag=false;
        }
      return updateFlag;
    }

    /**
     * Returns which of the given template ids are in use by any sync setting as a creation or
     * modification template. On error the set is logged and returned empty or partially filled.
     */
    public static Set<Long> getMgmtTemplatesConfiguredInSyncSettings(List<Long> templateList) {
      Set<Long> configuredTemplates = new HashSet<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncSettings"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","SYNC_SETTINGS_ID"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","CREATION_TEMPLATE_ID"));
            sq.addSelectColumn(Column.getColumn("APFSyncSettings","MODIFICATION_TEMPLATE_ID"));

            Criteria templatesCriteria = new Criteria(Column.getColumn("APFSyncSettings","CREATION_TEMPLATE_ID"),templateList.toArray(),8);
            templatesCriteria=templatesCriteria.or(new Criteria(Column.getColumn("APFSyncSettings","MODIFICATION_TEMPLATE_ID"),templateList.toArray(),8));

            sq.setCriteria(templatesCriteria);
            DataObject syncSettingsDO = CommonUtil.getPersistence().get(sq);

            Iterator<Row> syncSettingRows = syncSettingsDO.getRows("APFSyncSettings");
            while (syncSettingRows.hasNext()) {
                Row syncSettingRow = syncSettingRows.next();
                Long creationTemplateId=(Long)syncSettingRow.getLong("CREATION_TEMPLATE_ID");
                Long modificationTemplateId=(Long)syncSettingRow.getLong("MODIFICATION_TEMPLATE_ID");
                if(creationTemplateId!=null && templateList.contains(creationTemplateId)){
                    configuredTemplates.add(creationTemplateId);}
                // A modification id of -1 is skipped so that value is never reported as a
                // configured template.
                if(modificationTemplateId!=null && modificationTemplateId!=-1 && templateList.contains(modificationTemplateId)){
                    configuredTemplates.add(modificationTemplateId);}
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occured while fetching managemnet template configured in sync settings");
        }
        return configuredTemplates;
    }

    /**
     * Apps whose ATTRIBUTE_PRIORITY is not -1 are treated as provisioning-enabled and are returned
     * in ascending priority order.
     */
    public static List<APFAppPriorityModel> getProvisioningEnabledAppsList() throws Exception {
        List<APFAppPriorityModel> provisioningEnabledApps=new ArrayList<>();
        SelectQuery appConfigSQ = new SelectQueryImpl(Table.getTable("APFAppConfigSyncPriorities"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities","*"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_ID"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_NAME"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig","APP_BIG_ICON"));
        appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig","APP_SMALL_ICON"));

        Criteria provisoningAppsCriteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "ATTRIBUTE_PRIORITY"), -1, 1);

        appConfigSQ.setCriteria(provisoningAppsCriteria);
        appConfigSQ.addSortColumn(new SortColumn(Column.getColumn("APFAppConfigSyncPriorities", "ATTRIBUTE_PRIORITY"), true));
        appConfigSQ.addJoin(new Join("APFAppConfigSyncPriorities", "APFAppConfig",
                new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));

        DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigSQ);
        Iterator<Row> appConfigItr = appConfigDO.getRows("APFAppConfigSyncPriorities");

        while (appConfigItr.hasNext()) {
            Row priorityRow = appConfigItr.next();
            Long appConfigId = (Long) priorityRow.get("APP_CONFIG_ID");
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);
            // The joined APFAppConfig row is looked up inside the already fetched data object, so
            // no extra query runs per app.
            Row appConfigRow = appConfigDO.getRow("APFAppConfig", appConfigCriteria);
            APFAppPriorityModel priorityModel = new APFAppPriorityModel(appConfigRow, priorityRow);
            provisioningEnabledApps.add(priorityModel);
        }
        return provisioningEnabledApps;
    }
    public static void savePrimarySourceOrder(JSONArray applications) throws Exception {
        updatePriorities("PRIMARY_SOURCE_PRIORITY",applications);
    }


    public static void saveAttributePrioritization(JSONArray applications) throws Exception {
        updatePriorities("ATTRIBUTE_PRIORITY",applications);
    }

    /**
     * Priorities are 1-based array positions: ids [7, 3, 9] become priorities 1, 2 and 3. Rows for
     * ids not in the array keep their old value, so priorities can repeat afterwards.
     */
    private static void updatePriorities(String priorityColName,JSONArray applications) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        SelectQuery appConfigPrioritiesSQ = new SelectQueryImpl(Table.getTable("APFAppConfigSyncPriorities"));
        appConfigPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities","APP_CONFIG_ID"));
        appConfigPrioritiesSQ.addSelectColumn(Column.getColumn("APFAppConfigSyncPriorities", priorityColName));

        DataObject appConfigPrioritiesDO = persistence.get(appConfigPrioritiesSQ);

        for (int index = 0; index < applications.length(); index++) {
            Long appConfigId = applications.getLong(index);
            Integer priority = index + 1;
            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "APP_CONFIG_ID"), appConfigId, 0);
            // An id with no priority row makes this null and the set throws, so nothing is saved
            // because the single update runs only after the loop.
            Row priorityRow = appConfigPrioritiesDO.getRow("APFAppConfigSyncPriorities", appConfigCriteria);
            priorityRow.set(priorityColName, priority);
            appConfigPrioritiesDO.updateRow(priorityRow);
        }

            persistence.update(appConfigPrioritiesDO);
    }
    private static List<Integer> getCurrentPriorities(DataObject appConfigDO, String priorityColName) throws Exception {
        List<Integer> previousPriorities=new ArrayList<>();
        Iterator<Row> appConfigItr=appConfigDO.getRows("APFAppConfig");
            while (appConfigItr.hasNext()){
                Row appConfigRow=appConfigItr.next();
                Integer priority=((Integer) appConfigRow.get(priorityColName)).intValue();
                previousPriorities.add(priority);
            }
            return previousPriorities;
    }


    /**
     * Exactly one profile may carry this name; none or more than one is reported as an exception
     * rather than picking one.
     */
    public static Long getPrimarySrcRulesProfileId() throws Exception {
        Criteria criteria = new Criteria(new Column("ADSCriteriaProfiles", "PROFILE_NAME"), "PRIMARY_SOURCE_RULES", 0);
        Iterator<Row> profileRows = CommonUtil.getPersistence().get("ADSCriteriaProfiles", criteria).getRows("ADSCriteriaProfiles");
        if (profileRows.hasNext()) {
            Long profileId=(Long) profileRows.next().get("PROFILE_ID");
            if (profileRows.hasNext()) {
                throw new Exception("Invalid Profile name PRIMARY_SOURCE_RULES."+"There are multiple profiles with the same name");
            }
            return profileId;
        }else throw new Exception("Invalid Profile name PRIMARY_SOURCE_RULES. No profiles are found with the given name");
    }

    public static List<APFAttributeDTO> getUpdateApprovalAttributesList(Set mappedAttrIds, String searchText, Integer limit, Integer startsFrom) throws Exception {
        List<APFAttributeDTO> updateAttributesList = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttributes"));
        sq.addSelectColumn(Column.getColumn("APFAttributes", "*"));
        // Operator 8 matches ATTRIBUTE_ID against every id in the set, which has to be non-empty
        // for the query to select anything.
        Criteria criteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), mappedAttrIds.toArray(), 8);
        // A limit of 0 means no paging and returns every match; a null limit or startsFrom throws
        // on unboxing.
        if (limit != 0)
            sq.setRange(new Range(startsFrom, limit));

        // An empty search text adds no name filter; a null one throws.
        if (!searchText.equalsIgnoreCase("")) {
            criteria = criteria.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"), searchText, 12, false));
        }
        sq.setCriteria(criteria);
        sq.addSortColumn(new SortColumn(Column.getColumn("APFAttributes", "DISPLAY_NAME"), true));
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        Iterator attributesItr = dataObject.getRows("APFAttributes");
        while (attributesItr.hasNext()) {
            Row attribRow = (Row) attributesItr.next();
            updateAttributesList.add(new APFAttributeDTO(attribRow));
        }
        return updateAttributesList;
    }

    public static Long getUpdateAttrsCount(Set mappedAttrIds, String searchText) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAttributes"));
        sq.addSelectColumn(Column.getColumn("APFAttributes","ATTRIBUTE_ID"));
        // Same filter as the attribute list but without range or sort, so the count matches the
        // unpaged result.
        Criteria criteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), mappedAttrIds.toArray(), 8);
        if (!searchText.equalsIgnoreCase("")) {
            criteria = criteria.and(new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_NAME"), searchText, 12, false));
        }
        sq.setCriteria(criteria);
        return DBUtilHandler.getTotalCount(sq);
    }

    /**
     * Returns the scheduled job's next execution time, or null when the job cannot be fetched; the
     * failure is only logged.
     */
    public static Long getNextSyncTime(Long appConfigId, Long scheduleJobId) {
        Long nextSyncTime = null;
        try {
            Job job = JobScheduler.getInstance(SchedulerUtil.getThreadPoolName(SchedulerUtil.APF_THREAD_POOL_MODULE.DEFAULT.name())).fetchJob(scheduleJobId);
            nextSyncTime = job.getTimeOfExecution();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while calculating next sync time for the appConfigId :: " + appConfigId, e);
        }
        return nextSyncTime;
    }

    /**
     * Returns -1 when the history cannot be loaded, so callers must treat -1 as unknown rather
     * than as a status.
     */
    public static int getSyncStatusCode(Long syncHistoryId) {
        int statusCode = -1;
        try {
            APFSyncHistory apfSyncHistory = new APFSyncHistory(syncHistoryId);
            statusCode = apfSyncHistory.getStatus();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the sync status code for the syncHistoryId {0}.{1}", new Object[]{syncHistoryId, e});
        }
        return statusCode;
    }
    /**
     * Maps each config with a running sync to its status message. If a config has several running
     * rows, the last one read wins.
     */
    public static Map<Long, String> getStatusMessageForRunningSync(List<Long> appConfigIds) {
        Map<Long,String> syncStatusObj = new HashMap<>();
        Criteria criteria = (new Criteria(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), appConfigIds.toArray(), 8)).and(Column.getColumn("APFSyncHistory", "STATUS"), getSyncRunningStatuses(), 8);
        Iterator syncHistoryIterator = DBUtil.getRows("APFSyncHistory", criteria);
        if (syncHistoryIterator != null) {
            while(syncHistoryIterator.hasNext()) {
                Row row = (Row)syncHistoryIterator.next();
                Long appConfigId = (Long)row.get("APP_CONFIG_ID");
                String syncStatusMessage = APFSyncClientUtil.getSyncStatusObj((Integer)row.get("STATUS")).optString("syncRunningMessage");
                syncStatusObj.put(appConfigId,syncStatusMessage);
            }
        }
        return syncStatusObj;
    }

    /**
     * These statuses together count as "in progress" for the running checks and for the QUEUED
     * history filter.
     */
    private static Object[] getSyncRunningStatuses() {
        return Arrays.asList(SyncConstants.APFSyncStatus.QUEUED.getStatusCode(),
                SyncConstants.APFSyncStatus.STARTED.getStatusCode(),
                SyncConstants.APFSyncStatus.DISCOVERY_INITIATED.getStatusCode(),
                SyncConstants.APFSyncStatus.DISCOVERY_COMPLETED.getStatusCode(),
                SyncConstants.APFSyncStatus.SYNC_INITIATED.getStatusCode()).toArray();
    }

    /**
     * True as soon as any history row for the config has one of the running statuses.
     */
    public static boolean isSyncRunning(Long appConfigId) {
        Criteria criteria = new Criteria(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), appConfigId, 0)
                .and(Column.getColumn("APFSyncHistory", "STATUS"), getSyncRunningStatuses(), 8);
        Row row = DBUtil.getFirstRow("APFSyncHistory", criteria);

        return row != null;
    }
    /**
     * True only for a config row that exists and has IS_ENABLED set.
     */
    public static boolean isAppConfigEnabled(Long appConfigId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, 0)
                .and(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0);
        Row row = DBUtil.getRowFromTable("APFAppConfig",criteria);
        return row != null;
    }
    public static TableDataModel getSyncHistories(long appConfigId, int startIndex, int noOfObjects, long startTime, long endTime, Properties filterData) throws  Exception{
        TableDataModel syncHistories = new TableDataModel();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncHistory"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.addSortColumn(new SortColumn("APFSyncHistory", "START_TIME", false));
        // Operator 14 is given the pair {startTime, endTime}, so only histories whose START_TIME
        // lies in that window are returned.
        Criteria criteria =  (new Criteria(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), appConfigId, 0)).
                and(Column.getColumn("APFSyncHistory", "START_TIME"), new long[]{startTime, endTime}, 14);
        if (filterData != null && !filterData.isEmpty()) {
            // Each filter key names an APFSyncHistory column and its value must be an ArrayList of
            // integer status codes; only the first element decides whether the filter is skipped
            // (-1) or widened to the running statuses.
            Iterator keyIterator = filterData.keySet().iterator();

            while (keyIterator.hasNext()) {
                Object key = keyIterator.next();
                String filterKey = (String) key;
                ArrayList<Integer> filterValue = (ArrayList) filterData.get(key);
                // A first value of -1 means "all" for this column, so no criteria is added; an
                // empty list throws here instead of being skipped.
                if (filterValue.get(0) != -1) {
                    // A QUEUED filter stands for every status of a sync still in progress
                    boolean isInProgressFilter = filterValue.get(0) == SyncConstants.APFSyncStatus.QUEUED.getStatusCode();
                    Criteria filterCriteria = new Criteria(Column.getColumn("APFSyncHistory", filterKey), isInProgressFilter? getSyncRunningStatuses(): filterValue.toArray(), 8);
                    criteria = criteria.and(filterCriteria);
                }
            }
        }
        sq.setCriteria(criteria);

        // The total is counted before the range is set so the count covers every matching row, not
        // just the requested page.
        syncHistories.setTotalRecordCount(DBUtilHandler.getTotalCount(sq));
        // The page starts at startIndex and holds at most noOfObjects rows, in newest-first
        // START_TIME order.
        sq.setRange(new Range(startIndex, noOfObjects));
        DataObject syncHistoryDO = CommonUtil.getPersistence().get(sq);
        syncHistories.setResultList(getFormattedSyncHistories(syncHistoryDO));
        return syncHistories;
    }

}
