package com.calvodex.wsmfw.apf.sync.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceHandler;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceUtil;
import com.calvodex.wsmfw.apf.applications.primarysource.models.APFAppPriorityModel;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.bean.APFAppConfig;
import com.calvodex.wsmfw.apf.integration.bean.APFApplication;
import com.calvodex.wsmfw.apf.model.TableDataModel;
import com.calvodex.wsmfw.apf.scheduler.model.SchedulerConfig;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.model.AAAUser;
import com.calvodex.wsmfw.apf.sync.model.APFAppSyncResult;
import com.calvodex.wsmfw.apf.sync.model.APFGroup;
import com.calvodex.wsmfw.apf.sync.model.APFSyncHistory;
import com.calvodex.wsmfw.apf.sync.model.DirectorySyncSummary;
import com.calvodex.wsmfw.apf.sync.model.SyncSettings;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queries and helpers that summarise directory sync, list linked users and
 * groups, unlink users from an application configuration, and read sync settings.
 */
public class APFSyncUtil {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /**
     * Returns one page of import-sync app configs whose app is visible and which have the
     * IMPORTSYNC capability enabled. Each row is joined to its latest sync history and schedule.
     * The total count is taken before the range is applied, so it covers every matching row and
     * not just the page.
     */
    public static TableDataModel getDirSyncSummary(int startIndex, int noOfObjects, String searchValue) throws Exception {



        TableDataModel dirSyncSummaries = new TableDataModel();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
        sq.addSelectColumn(new Column(null, "*"));
        sq.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
        // The join condition also requires IS_ENABLED, so capabilities that are mapped but
        // disabled never reach the IMPORTSYNC filter.
        sq.addJoin(new Join("APFAppConfig", "APFAppConfigVsCapability", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"), 0).and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, 0)), 2));
        sq.addJoin(new Join("APFAppConfigVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, 2));
        // Latest sync history entry per app config
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("APFSyncHistory"));
        subQuery.addSelectColumn(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID").maximum());
        List<Column> columnList = new ArrayList<>();
        columnList.add(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"));
        GroupByClause groupByClause = new GroupByClause(columnList);
        subQuery.setGroupByClause(groupByClause);
        Column syncHistoryColumn = new DerivedColumn("syncHistoryColumn", subQuery);
        // Keeps only the history row whose SYNC_HISTORY_ID is in the set of per-config maximums.
        // Because SYNC_HISTORY_ID is assumed to grow over time, that row is the most recent sync.
        // The join is an outer join, so a config with no history still appears.
        Criteria syncHistoryCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), 0).and(new Criteria(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID"), syncHistoryColumn, 8));
        sq.addJoin(new Join(Table.getTable("APFAppConfig"), Table.getTable("APFSyncHistory"), syncHistoryCriteria, 1));
        sq.addJoin(new Join("APFAppConfig", "APFScheduleSettings", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 1));
        sq.addJoin(new Join("APFScheduleSettings", "APFScheduleConfig", new String[]{"SCHEDULE_CONFIG_ID"}, new String[]{"SCHEDULE_CONFIG_ID"}, 1));
        sq.addJoin(new Join("APFAppConfig", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));




        sq.setCriteria(new Criteria(new Column("APFAppProps", "IS_VISIBLE"), true, 0).and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), "IMPORTSYNC", 0)));


        List<SortColumn> sortColumns = new ArrayList<>();
        sortColumns.add(new SortColumn("APFAppConfig", "APP_CONFIG_NAME", true));
        sortColumns.add(new SortColumn("APFSyncHistory", "START_TIME", false));
        sq.addSortColumns(sortColumns);
        // searchValue must not be null, because trim() is called on it directly. A blank value
        // adds no name filter.
        if (searchValue.trim().length() > 0) {
            Criteria searchCriteria = new Criteria(new Column("APFAppConfig", "APP_CONFIG_NAME"), StringUtil.formatCriteriaValue(searchValue, 12), 12, false);
            sq.setCriteria(sq.getCriteria().and(searchCriteria));
        }

        // The count must run before setRange. If it ran after, the total would be capped at
        // noOfObjects and paging would break.
        dirSyncSummaries.setTotalRecordCount(DBUtilHandler.getTotalCount(sq));

        sq.setRange(new Range(startIndex, noOfObjects));
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        dirSyncSummaries.setResultList(getDirSyncSummaryList(dataObject));
        return dirSyncSummaries;

    }


    /**
     * Builds one summary per APFAppConfig row in the fetched page. The history row is looked up by
     * config id within the same DataObject. This relies on the query's join having kept only the
     * latest history row per config.
     */
    private static ArrayList<DirectorySyncSummary> getDirSyncSummaryList(DataObject dataObject) throws Exception {



        ArrayList<DirectorySyncSummary> dirSyncSummaryList = new ArrayList<>();
        Iterator itr = dataObject.getRows("APFAppConfig");
        while (itr.hasNext()) {
            Row appConfigRow = (Row) itr.next();
            long appConfigId = (Long) appConfigRow.get("APP_CONFIG_ID");
            APFAppConfig apfAppConfig = new APFAppConfig(appConfigId, dataObject);
            APFApplication apfApplication = apfAppConfig.getApplication();
            APFAppSyncResult apfAppSyncResult = new APFAppSyncResult(appConfigId);
            Row syncHistoryRow = dataObject.getRow("APFSyncHistory", new Criteria(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), apfAppConfig.getAppConfigId(), 0));
            APFSyncHistory apfSyncHistory = syncHistoryRow != null ? new APFSyncHistory(syncHistoryRow) : null;




            SchedulerConfig schedulerConfig = null;
            // The scheduler table is only present when at least one fetched config has a schedule.
            // When it is absent, the summary gets a null scheduler instead of a lookup that would
            // fail.
            if(dataObject.containsTable("APFScheduleConfig")) {
                schedulerConfig = new SchedulerConfig(appConfigId, dataObject);
            }




            DirectorySyncSummary directorySyncSummary = new DirectorySyncSummary(apfAppConfig, apfApplication,
                    apfAppSyncResult, apfSyncHistory, schedulerConfig);
            dirSyncSummaryList.add(directorySyncSummary);
        }
        return dirSyncSummaryList;
    }

    /**
     * Pages through non-deleted AaaUser rows. When isLinked is true, only users mapped to
     * appConfigId are returned. When it is false, only users with no mapping to it are returned.
     * The primary-source list is attached as an extra parameter for the UI.
     */
    public static TableDataModel getLinkedUsersSummary(long appConfigId, boolean isLinked, int startIndex, int noOfObjects, JSONObject searchData) throws Exception {



        TableDataModel linkedUsersSummaries = new TableDataModel();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addSelectColumn(new Column(null, "*"));

        Criteria criteria = new Criteria(new Column("AaaUser", "IS_DELETED"), false, 0);

        if(isLinked){


            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
            subQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"));
            subQuery.setCriteria(new Criteria(new Column("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, 0));
            Column mappedAAAUserIdColumn = new DerivedColumn(null, subQuery);
            criteria = criteria.and(new Column("AaaUser", "USER_ID"), mappedAAAUserIdColumn, 8);
        }
        else{


            SelectQuery existingUsersLinkedWithGivenAppConfig = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
            existingUsersLinkedWithGivenAppConfig.addSelectColumn(Column.getColumn(null, "*"));
            Criteria existingUsersLinkedWithGivenAppConfigCrit = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, 0);
            // This subquery is correlated with the outer AaaUser row through USER_ID. Operator 25
            // with a null value then keeps outer users for whom the subquery finds no mapping row.
            existingUsersLinkedWithGivenAppConfig.setCriteria(existingUsersLinkedWithGivenAppConfigCrit.and(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), Column.getColumn("AaaUser", "USER_ID"), 0));


            DerivedColumn linkedUsersWithGivenAppConfigId = new DerivedColumn("EXISTING_LINKED_USERS", existingUsersLinkedWithGivenAppConfig);
            criteria = criteria.and(linkedUsersWithGivenAppConfigId, null, 25, false);

        }

        // searchData must hold a SEARCH_DATA array whenever it is non-empty. Each entry's ID is
        // used directly as an AaaUser column name in the filter.
        if(!searchData.isEmpty()){
            JSONArray searchValues = (JSONArray) searchData.get("SEARCH_DATA");
            for(int i=0;i<searchValues.length();i++){
                String searchColumn = String.valueOf(searchValues.getJSONObject(i).getString("ID"));
                String searchValue = String.valueOf(searchValues.getJSONObject(i).getString("VALUE")).trim();
                // A PRIMARY_APP_CONFIG_ID value of -1 is skipped, so it applies no filter, just
                // like an empty value.
                if(!searchValue.isEmpty() &&
                        !(searchValue.equals("-1") && searchColumn.equals("PRIMARY_APP_CONFIG_ID"))){
                    criteria = criteria.and(new Criteria(new Column("AaaUser", searchColumn), searchValue, 12, false));
                }
            }
        }

        sq.setCriteria(criteria);
        // The total is counted before the range is applied, as in getDirSyncSummary.
        linkedUsersSummaries.setTotalRecordCount(DBUtilHandler.getTotalCount(sq));

        sq.setRange(new Range(startIndex, noOfObjects));

        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        linkedUsersSummaries.setResultList(getLinkedUsersList(dataObject));

        HashMap<String, List<APFAppPriorityModel>> primarySourceList = new HashMap<>();
        SortColumn sortColumn = new SortColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"),true);
        primarySourceList.put("primarySource", APFPrimarySourceUtil.getPrimarySourcesList(sortColumn));

        linkedUsersSummaries.setAdditionalParams(primarySourceList);
        return linkedUsersSummaries;
    }

    /**
     * Flattens each AaaUser row into a JSON object for the grid. PRIMARY_APP_CONFIG_ID is replaced
     * with the full app config JSON.
     */
    private static List getLinkedUsersList(DataObject dataObject) throws Exception {

        ArrayList<JSONObject> linkedUsersList = new ArrayList<JSONObject>();
        Iterator itr = dataObject.getRows("AaaUser");
        while(itr.hasNext()){

            AAAUser aaaUser = new AAAUser((Row) itr.next());

            JSONObject linkedUser = new JSONObject();
            linkedUser.put("USER_ID",aaaUser.getUserId());
            linkedUser.put("USER_NAME", aaaUser.getUserName());
            linkedUser.put("FIRST_NAME", aaaUser.getFirstName());
            linkedUser.put("LAST_NAME", aaaUser.getLastName());
            linkedUser.put("MOBILE", aaaUser.getMobile());
            linkedUser.put("COUNTRY", aaaUser.getCountry());
            linkedUser.put("PRIMARY_EMAIL", aaaUser.getPrimaryEmail());
            linkedUser.put("LOGIN_NAME", aaaUser.getLoginName());
            linkedUser.put("DEPARTMENT", aaaUser.getDepartment());
            linkedUser.put("ADDRESS", aaaUser.getAddress());
            linkedUser.put("DISPLAY_NAME", aaaUser.getDisplayName());
            linkedUser.put("EMPLOYEE_ID", aaaUser.getEmployeeId());
            linkedUser.put("TITLE", aaaUser.getTitle());



            // Takes the first match for the user's primary config id. A user whose primary config
            // returns no match makes get(0) fail, and that failure aborts the whole page.
            JSONObject apfAppConfig = (JSONObject) APFApplicationUtil.getAppConfig(new Criteria(Column.getColumn("APFAppConfig","APP_CONFIG_ID"),aaaUser.getPrimaryAppConfigId(),0)).get(0);

            linkedUser.put("PRIMARY_APP_CONFIG_ID", apfAppConfig);

            linkedUsersList.add(linkedUser);

        }

        return linkedUsersList;

    }

    /**
     * Pages through non-deleted groups that belong to appConfigId. Every non-blank search entry
     * adds a filter on the APFGroups column named by its ID.
     */
    public static TableDataModel getLinkedGroupsSummary(long appConfigId, int startIndex, int noOfObjects, JSONObject searchData) throws Exception {



        TableDataModel linkedGroupsSummaries = new TableDataModel();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFGroups"));
        sq.addSelectColumn(new Column(null, "*"));

        Criteria criteria = new Criteria(new Column("APFGroups","APP_CONFIG_ID"), appConfigId, 0)
                .and(new Column("APFGroups", "IS_DELETED"), false, 0);

        if(!searchData.isEmpty()){
            JSONArray searchValues = (JSONArray) searchData.get("SEARCH_DATA");
            for(int i=0;i<searchValues.length();i++) {

                if (!String.valueOf(searchValues.getJSONObject(i).getString("VALUE")).trim().isEmpty()) {
                    // Only the emptiness check trims the value. The untrimmed value is what goes
                    // into the criteria.
                    criteria = criteria.and(new Criteria(new Column("APFGroups", String.valueOf(searchValues.getJSONObject(i).getString("ID"))), String.valueOf(searchValues.getJSONObject(i).getString("VALUE")), 12, false));

                }
            }
        }

        sq.setCriteria(criteria);

        linkedGroupsSummaries.setTotalRecordCount(DBUtilHandler.getTotalCount(sq));
        sq.setRange(new Range(startIndex, noOfObjects));
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        linkedGroupsSummaries.setResultList(getLinkedGroupsList(dataObject));

        HashMap<String, Object> primarySources = new HashMap<>();
        primarySources.put("primarySource", APFPrimarySourceUtil.getPrimarySourcesList());

        linkedGroupsSummaries.setAdditionalParams(primarySources);
        return linkedGroupsSummaries;

    }

    private static List getLinkedGroupsList(DataObject dataObject) throws Exception {


        ArrayList<JSONObject> linkedGroupsList = new ArrayList<JSONObject>();
        Iterator itr = dataObject.getRows("APFGroups");
        while(itr.hasNext()){
            APFGroup apfGroup = new APFGroup((Row) itr.next());

            JSONObject linkedGroup = new JSONObject();





            linkedGroup.put("GROUP_ID", apfGroup.getGroupId());
            linkedGroup.put("GROUP_GUID", apfGroup.getGroupGuid());
            linkedGroup.put("ZGID", apfGroup.getZgid());
            linkedGroup.put("GROUP_NAME", apfGroup.getGroupName());
            linkedGroup.put("DESCRIPTION", apfGroup.getDescription());

            linkedGroupsList.add(linkedGroup);

        }

        return linkedGroupsList;

    }

    /**
     * Unlinks each user key in entities from appConfigId. Each key is a user id, and its value is
     * that user's current primary source config id. Users whose primary source was this config
     * have their primary source changed as one batch afterwards.
     */
    public static JSONObject unlinkEntities(String entityName, JSONObject entities, Long appConfigId) {
        JSONObject status = new JSONObject();
        Integer unlinkCount = 0;
        List<Long> unlinkFromPrimaryUserIds = new ArrayList<>();
        try{
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            ApplicationConstants.APFEntityType entityType = ApplicationConstants.APFEntityType.getEntityType(entityName);
            switch (entityType) {
                case USER:
                    Set<String> userIds = entities.keySet();

                    for(String userIdStr : userIds){
                        Long aaaUserId = Long.parseLong(userIdStr);

                        // status is overwritten for each user. The per-user result only decides
                        // whether that user is counted. A failed user is skipped without stopping
                        // the loop.
                        status  = unlinkUser(appConfigId,aaaUserId);

                        if(status.get("status").equals("success")) {
                            unlinkCount++;
                            Long currentPrimarySrc = entities.getLong(userIdStr);
                            // Objects.equals compares the Long values rather than the references,
                            // so boxed ids above the cached range still match.
                            if(Objects.equals(currentPrimarySrc,appConfigId)) {
                                unlinkFromPrimaryUserIds.add(aaaUserId);
                            }
                        }
                    }

                    // This runs after the loop, so the primary-source change covers every
                    // successfully unlinked user in one call.
                    APFPrimarySourceHandler.changePrimarySource(unlinkFromPrimaryUserIds);
                    status.put("status", "success");
                    // The singular message key is used only when exactly one user was unlinked.
                    // Zero or many use the plural key, and the count is formatted into the
                    // message.
                    status.put("message", MessageFormat.format(rb.getString((unlinkCount == 1) ? "appfw.universal-directory.unlink-single-user-successful" : "appfw.universal-directory.unlink-users-successful"), unlinkCount));
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            status.put("status", "danger");
            status.put("message", "Error while unlinking");
            LOGGER.log(Level.SEVERE,"Error unlinking entities: ", e.getMessage());
        }

        return status;
    }

    /**
     * Moves the user's review result back to pending review with a create-mapping operation. It
     * adjusts the cached per-config counts, deletes the mapping row, and persists both changes in
     * one update. It returns a status of success or danger.
     */
    private static JSONObject unlinkUser(Long appConfigId, Long linkedUserId) {
        JSONObject unlinkStatus = new JSONObject();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
            Join discVsAaaUserJoin = new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, 2);
            sq.addJoin(discVsAaaUserJoin);
            Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0)
                    .and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), linkedUserId, 0));
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn(null,"*"));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);

            // The query joins review results to the mapping rows for this config and user. If no
            // review result exists, getFirstRow yields nothing, and the failure is reported as
            // danger.
            Row syncReviewResultRow = dataObject.getFirstRow("APFSyncReviewResults");
            syncReviewResultRow.set("IS_LINKED",false);
            syncReviewResultRow.set("SYNC_STATUS",SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode());
            syncReviewResultRow.set("OPERATION",SyncConstants.APFSyncOperation.CREATE_MAPPING.getOperationCode());
            dataObject.updateRow(syncReviewResultRow);

            // The counts come from the cache when present. On a cache miss they are recomputed for
            // users only.
            Map<String,Integer> appConfigSyncResults = (HashMap<String , Integer>) CacheHandler.get(appConfigId + "_SYNC_RESULTS");

            if(appConfigSyncResults == null){
                appConfigSyncResults = APFSyncHandler.updateAppConfigResultsEntityCount(appConfigId, Collections.singletonList(ApplicationConstants.APFEntityType.USER));
            }
            Integer reviewUserCount = appConfigSyncResults.get("REVIEW_USER_COUNT");
            Integer totalUserCount = appConfigSyncResults.get("TOTAL_USER_COUNT");

            if(reviewUserCount != null) {

                // The unlinked user goes back to review, so the review count rises by one. The
                // total linked count drops by one, and it is never taken below zero.
                appConfigSyncResults.put("REVIEW_USER_COUNT", reviewUserCount +1);
            }

            if(totalUserCount != null && totalUserCount > 0) {

                appConfigSyncResults.put("TOTAL_USER_COUNT", totalUserCount -1);
            }

            APFSyncHandler.addOrUpdateAppConfigResults(appConfigId, new JSONObject(appConfigSyncResults));

            // The mapping row is matched by config id within this DataObject, which already holds
            // only this user's mapping rows from the join.
            Criteria discCriteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, 0);
            Row apfDiscUserVsAAAuserRow = dataObject.getRow("APFDiscUserVsAAAUser",discCriteria);
            dataObject.deleteRow(apfDiscUserVsAAAuserRow);

            // Persisting the DataObject writes the review-result update and the mapping deletion
            // together.
            CommonUtil.getPersistence().update(dataObject);

            unlinkStatus.put("status", "success");
        }catch (Exception e){
            unlinkStatus.put("status", "danger");
            LOGGER.log(Level.SEVERE,"Error while unlinking user: "+ linkedUserId,e.getMessage());
        }

        return unlinkStatus;
    }


    public static SyncSettings getSyncSettings(Long appConfigId) throws Exception {
        return new SyncSettings(appConfigId);
    }
}
