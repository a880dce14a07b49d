/*
 * Builds the data behind the sync review screens from the APFSyncReviewResults table and starts
 * review actions on it. Listing methods each build a SelectQuery with criteria, joins, sort and
 * optional search, take the total count before applying a page Range, and pass the resulting
 * DataObject to APFSyncClientUtil for row formatting. Counting methods add per-category totals for
 * the review tabs, and getReviewCategoryName maps the category ids 1 to 4 that the dispatchers and
 * the bulk job name share. Single actions go to APFReviewUDProvisioningUserHandler after link
 * validation. Bulk actions are scheduled as one-time jobs, with a shared cache map preventing a
 * second job of the same name.
 */
package com.calvodex.wsmfw.apf.sync.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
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
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.jobs.Job;
import com.calvodex.ads.fw.common.jobs.JobsManager;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleJobNameProviderUtil;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.mgmtProvisioning.APFReviewUDProvisioningUserHandler;
import com.calvodex.wsmfw.apf.sync.tasks.APFReviewBulkExecutionTask;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and no instance state; the one shared mutable state it touches is the
 * BULK_REVIEW_ACTIONS entry in CacheHandler.
 */
public class APFSyncReviewUtil {

    /**
     * Named logger shared with other classes that ask for "APFLogger"; every catch block in this
     * class logs here instead of rethrowing, except in executeBulkReviewActionUser.
     */
    private static Logger logger = Logger.getLogger("APFLogger");

    /**
     * Gets per-tab review totals for one linked app config with one grouped query plus a separate
     * count query for duplicates. Example: groups (PENDING_REVIEW, CREATE, false, 5),
     * (PENDING_REVIEW, DELETE, false, 3), (FAILED, UPDATE, false, 1) and 2 pending duplicate rows
     * give creationCount 5, deletionCount 3, failedCount 1, duplicationCount 2 and zero for the
     * rest. appEntityId is only echoed back into the result.
     */
    public static JSONObject getReviewCountsForUsers(Long appConfigId, Long appEntityId) {

        JSONObject reviewCountsForUsers = new JSONObject();

        int userCreationCount = 0;
        int userDeletionCount = 0;
        int userUnlinkCount = 0;
        int userModificationCount = 0;
        int userDuplicationCount = 0;
        int failedCount = 0;
        int ignoredCount = 0;

        Connection connection = null;
        DataSet dataSet = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try {
            // Every later row belongs to this app config; no filter on entity is applied here, so
            // appEntityId has no effect on the counts.
            Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0);
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
            connection = relationalAPI.getConnection();
            ArrayList<Column> list = new ArrayList<Column>();
            list.add(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"));
            list.add(Column.getColumn("APFSyncReviewResults", "OPERATION"));
            list.add(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"));
            // Grouping on all three columns yields one row per status, operation and
            // duplicate-flag combination, so the loop below can route each combination to one
            // counter.
            GroupByClause groupByClause = new GroupByClause(list);
            // The count column is left unqualified and aliased so the loop can read it back as
            // "operationCount".
            Column operationCol = new Column(null, "OPERATION");
            Column countOfOperation = operationCol.count();
            countOfOperation.setColumnAlias("operationCount");
            sq.addSelectColumn(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"));
            sq.addSelectColumn(Column.getColumn("APFSyncReviewResults", "OPERATION"));
            sq.addSelectColumn(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"));
            sq.addSelectColumn(countOfOperation);
            sq.setGroupByClause(groupByClause);
            sq.setCriteria(criteria);
            dataSet = relationalAPI.executeQuery(sq, connection);
            // Each row is one group, so counters grow by the group's count and not by one.
            while (dataSet.next()) {
                int operationCount = (int) dataSet.getValue("operationCount");
                // The status code from the row is turned into the enum so the comparisons below
                // can use the named statuses.
                SyncConstants.APFSyncReviewResultsStatus syncStatus = SyncConstants.APFSyncReviewResultsStatus.getStatus(((int) dataSet.getValue("SYNC_STATUS")));
                if (syncStatus.equals(SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW)) {
                    SyncConstants.APFSyncOperation operation = SyncConstants.APFSyncOperation.getOperation(((int) dataSet.getValue("OPERATION")));
                    switch (operation) {
                        case CREATE:
                        case CREATE_MAPPING:
                        case CREATE_MAPPING_AND_UPDATE_PRIMARY:
                        case RESTORATION:
                            // Duplicate creation rows are left out here because the query after
                            // this block counts pending duplicates on their own; without this
                            // check they would be counted twice.
                            if (!((Boolean) dataSet.getValue("IS_DUPLICATE"))) {
                                userCreationCount = userCreationCount + operationCount;
                            }
                            break;
                        case UPDATE:
                        case UPDATE_ON_APPROVAL:
                        case DISABLE:
                            userModificationCount = userModificationCount + operationCount;
                            break;
                        case DELETE:
                            userDeletionCount = userDeletionCount + operationCount;
                            break;
                        case DELETE_MAPPING:
                            userUnlinkCount = userUnlinkCount + operationCount;
                            break;
                        // Pending rows with any other operation are not counted in any tab.
                        default:
                            break;
                    }
                } else if (syncStatus.equals(SyncConstants.APFSyncReviewResultsStatus.FAILED)) {
                    failedCount = failedCount + operationCount;
                } else if (syncStatus.equals(SyncConstants.APFSyncReviewResultsStatus.IGNORED)) {
                    ignoredCount = ignoredCount + operationCount;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while retrieving User details for Review: "+e.getMessage(), e);
        } finally {
            // Closes the DataSet and the connection taken from RelationalAPI whether or not the
            // query succeeded.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        // Same filter as the getPendingReviewUsersDuplication list (this config, IS_DUPLICATE
        // true, pending review), so the tab count matches that list when no search is applied.
        Criteria criteriaForDuplicationOperation = new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0)
                .and(new Criteria(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"), true, 0)
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), 0)));

        SelectQuery sqForDuplication = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
        sqForDuplication.setCriteria(criteriaForDuplicationOperation);
        sqForDuplication.addSelectColumn(Column.getColumn(null, "*"));
        // This count runs after the finally block, outside the try, so an exception here reaches
        // the caller.
        userDuplicationCount = DBUtil.getUnmodifiedQueryCount(sqForDuplication);

        // The key names are the ones the review tabs read; getReviewCountsForGroups returns the
        // same keys.
        reviewCountsForUsers.put("appEntityId", appEntityId);
        reviewCountsForUsers.put("creationCount", userCreationCount);
        reviewCountsForUsers.put("modificationCount", userModificationCount);
        reviewCountsForUsers.put("deletionCount", userDeletionCount);
        reviewCountsForUsers.put("unlinkCount", userUnlinkCount);
        reviewCountsForUsers.put("duplicationCount", userDuplicationCount);
        reviewCountsForUsers.put("failedCount", failedCount);
        reviewCountsForUsers.put("ignoredCount", ignoredCount);

        return reviewCountsForUsers;
    }

    /**
     * Returns the same eight keys as getReviewCountsForUsers with every counter set to zero,
     * whatever the config id is.
     */
    static JSONObject getReviewCountsForGroups(Long appConfigId, Long appEntityId) {

        JSONObject reviewCountsForGroups = new JSONObject();

        int userCreationCount = 0;
        int userDeletionCount = 0;
        int userUnlinkCount = 0;
        int userModificationCount = 0;
        int userDuplicationCount = 0;
        int failedCount = 0;
        int ignoredCount = 0;


        reviewCountsForGroups.put("appEntityId", appEntityId);
        reviewCountsForGroups.put("creationCount", userCreationCount);
        reviewCountsForGroups.put("modificationCount", userModificationCount);
        reviewCountsForGroups.put("deletionCount", userDeletionCount);
        reviewCountsForGroups.put("unlinkCount", userUnlinkCount);
        reviewCountsForGroups.put("duplicationCount", userDuplicationCount);
        reviewCountsForGroups.put("failedCount", failedCount);
        reviewCountsForGroups.put("ignoredCount", ignoredCount);

        return reviewCountsForGroups;
    }

    /**
     * Routes to the per-category list builder; the operation codes 1 to 4 match the ids
     * getReviewCategoryName turns into Creation, Modification, Deletion and Duplication.
     */
    static JSONObject getPendingReviewUsers(Long appConfigId, JSONObject userAccountLinking, int operation, APFAppEntity entity, int startIndex, int noOfObjects, String searchValue, JSONObject sortOptions) {

        JSONObject pendingReviewList = new JSONObject();

        // Any other code leaves the empty JSONObject created above.
        switch (operation) {
            case 1:
                pendingReviewList = getPendingReviewUsersCreation(appConfigId, userAccountLinking, operation, entity, startIndex, noOfObjects, searchValue, sortOptions);
                break;
            case 2:
                pendingReviewList = getPendingReviewUsersModification(appConfigId, userAccountLinking, operation, entity, startIndex, noOfObjects, searchValue, sortOptions);
                break;
            case 3:
                pendingReviewList = getPendingReviewUsersDeletion(appConfigId, userAccountLinking, operation, entity, startIndex, noOfObjects, searchValue, sortOptions);
                break;
            case 4:
                pendingReviewList = getPendingReviewUsersDuplication(appConfigId, userAccountLinking, operation, entity, startIndex, noOfObjects, searchValue, sortOptions);
                break;
        }

        return pendingReviewList;
    }

    /**
     * Lists pending review users of every operation in one page, through the shared
     * getReviewUsersQuery with "itemInfo" sort and true passed as the sort flag. The result uses
     * the "searchResultList" key, not the "response" key of the per-category methods, and any
     * error returns an empty object with no keys.
     */
    public static JSONObject getAllPendingReviewUsers(Long appConfigId, JSONObject userAccountLinking, APFAppEntity entity, int startIndex, int noOfObjects, String searchValue) {

        JSONObject pendingReviewList = new JSONObject();
        JSONArray pendingReviewUsers = new JSONArray();
        long totalCount = 0L;
        JSONArray errorObjects;
            try {

                // The shared query uses left joins, so rows without a base table row or without a
                // directory user mapping are still listed.
                SelectQuery pendingReviewUsersQuery = getReviewUsersQuery(SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW, appConfigId, entity, userAccountLinking, searchValue, "itemInfo", true);
                // The total is taken before the Range is set, so it counts every matching row and
                // not only the page.
                totalCount = DBUtilHandler.getTotalCount(pendingReviewUsersQuery);
                // Unlike the per-category methods, the Range is applied even when startIndex is 0.
                pendingReviewUsersQuery.setRange(new Range(startIndex, noOfObjects));

                DataObject dataObject = CommonUtil.getPersistence().get(pendingReviewUsersQuery);
                JSONObject pendingReviewItems = APFSyncClientUtil.getPendingReviewItems(dataObject, entity, userAccountLinking, ApplicationConstants.APFEntityType.USER.getEntityTypeName());
                pendingReviewUsers = pendingReviewItems.getJSONArray("pendingReviewList");
                errorObjects = pendingReviewItems.getJSONArray("errorObjects");

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error retrieving pending review list : ", e);
                return pendingReviewList;
            }
            // The footer message comes from APFSyncClientUtil and is the same one used by the
            // failed and ignored lists.
            pendingReviewList.put("searchResultList", pendingReviewUsers);
            pendingReviewList.put("errorObjects", errorObjects);
            pendingReviewList.put("footerMessage", APFSyncClientUtil.getReviewFooterMessage());
            pendingReviewList.put("totalCount", totalCount);

        return pendingReviewList;
    }

    /**
     * Lists pending, non-duplicate review rows whose operation is one of the four creation kinds,
     * joined to the app's sync base table and sorted by the entity's review display name column.
     * sortOptions must carry "sortType" and userAccountLinking must carry
     * "linkedAttributeColumnName"; if either is missing, the JSON lookup throws inside the try and
     * the method returns an empty "response".
     */
    public static JSONObject getPendingReviewUsersCreation(Long appConfigId, JSONObject userAccountLinking, int operation, APFAppEntity entity, int startIndex, int noOfObjects, String searchValue, JSONObject sortOptions) {

        JSONArray pendingReviewUsers = new JSONArray();
        JSONObject pendingReviewList = new JSONObject();
        JSONArray errorObjects = null;
        // The entity decides which app table holds the discovered users; it is used for the join,
        // the sort and the search.
        String appTableName = entity.getSyncBaseTableName();

        long totalCount = 0;

            try {

                SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
                // The four operations match the ones getReviewCountsForUsers adds into
                // creationCount, and IS_DUPLICATE false matches its duplicate exclusion, so this
                // list agrees with that count.
                sq.setCriteria(new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0)
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), 0))
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"), false, 0))
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.CREATE.getOperationCode(), 0)
                                .or(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.CREATE_MAPPING.getOperationCode(), 0))
                                .or(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.CREATE_MAPPING_AND_UPDATE_PRIMARY.getOperationCode(), 0))
                                .or(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.RESTORATION.getOperationCode(), 0))));

                // An inner join drops review rows with no matching UNIQUE_ID in the base table, so
                // such rows are counted in the tab total but not listed here.
                Join join = new Join("APFSyncReviewResults", appTableName, new String[]{"DISC_USER_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN);

                sq.addJoin(join);
                sq.addSelectColumn(Column.getColumn(null, "*"));

                // sortType 1 passes true to SortColumn; any other value passes false.
                SortColumn sortColumn = new SortColumn(Column.getColumn(appTableName, entity.getSyncReviewDisplayNameColumn()), sortOptions.getInt("sortType") == 1);
                sq.addSortColumn(sortColumn);

                String linkedAttributeColumnName = userAccountLinking.getString("linkedAttributeColumnName");
                // A blank or all-space search adds no filter. A null searchValue throws here and
                // is caught below as an empty result.
                if (searchValue.trim().length() > 0) {
                    // The search matches either the display name column or the linked attribute
                    // column, and is ANDed onto the status and operation filter.
                    Criteria searchCriteria = new Criteria(Column.getColumn(appTableName, entity.getSyncReviewDisplayNameColumn()), searchValue, 12, false).or(new Criteria(Column.getColumn(appTableName, linkedAttributeColumnName), searchValue, 12, false));
                    sq.setCriteria(sq.getCriteria().and(searchCriteria));
                }

                // Counted before the Range so totalCount reflects all matches for paging.
                totalCount = DBUtilHandler.getTotalCount(sq);
                // The page is applied only when both values are non-zero, so startIndex 0 returns
                // every matching row (for example 0 and 25 give the full list, not 25 rows).
                if(startIndex != 0 && noOfObjects != 0) {
                    sq.setRange(new Range(startIndex, noOfObjects));
                }

                // APFSyncClientUtil turns the joined rows into display items and reports rows it
                // could not format under "errorObjects".
                DataObject dataObject = CommonUtil.getPersistence().get(sq);
                JSONObject pendingReviewItems = APFSyncClientUtil.getPendingReviewItems(dataObject, entity, userAccountLinking, ApplicationConstants.APFEntityType.USER.getEntityTypeName());
                pendingReviewUsers = pendingReviewItems.getJSONArray("pendingReviewList");
                errorObjects = pendingReviewItems.getJSONArray("errorObjects");

            } catch (Exception e) {
                pendingReviewList.put("response", pendingReviewUsers);
                pendingReviewList.put("errorObjects", errorObjects);
                logger.log(Level.SEVERE, "Error retrieving pending review  list for creation: ", e);
                return pendingReviewList;
            }
            pendingReviewList.put("response", pendingReviewUsers);
            pendingReviewList.put("errorObjects", errorObjects);
            // The footer values are resource bundle keys, not text; the client resolves them and
            // picks singular or plural forms.
            JSONObject footerMessage = new JSONObject();
            footerMessage.put("actionMessage", "appfw.universal_directory.review_settings.execution.users_created");
            footerMessage.put("actionSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_created");
            footerMessage.put("linkedMessage", "appfw.universal_directory.review_settings.execution.users_linked");
            footerMessage.put("linkedSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_linked");
            footerMessage.put("ignoredMessage", "appfw.universal_directory.review_settings.execution.users_ignored");
            footerMessage.put("ignoredSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_ignored");
            pendingReviewList.put("footerMessage", footerMessage);
            pendingReviewList.put("totalCount", totalCount);

        return pendingReviewList;
    }

    /**
     * Lists pending, non-duplicate update, update-on-approval and disable rows. Unlike creation,
     * these rows are read through the discovered-user to directory-user mapping, so sort and
     * search use AaaUser columns and userAccountLinking must carry "udAttributeColumnName".
     */
    static JSONObject getPendingReviewUsersModification(Long appConfigId, JSONObject userAccountLinking, int operation, APFAppEntity entity, int startIndex, int noOfObjects, String searchValue, JSONObject sortOptions) {

        JSONArray pendingReviewUsers = new JSONArray();
        JSONObject pendingReviewList = new JSONObject();
        JSONArray errorObjects = null;
        long totalCount = 0L;


            try {

                SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
                // The three operations are the ones getReviewCountsForUsers adds into
                // modificationCount.
                sq.setCriteria(new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0)
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), 0))
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"), false, 0))
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.UPDATE.getOperationCode(), 0)
                                .or(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.UPDATE_ON_APPROVAL.getOperationCode(), 0))
                                .or(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.DISABLE.getOperationCode(), 0))));

                // Both joins are inner, so only review rows already mapped to an AaaUser row are
                // listed.
                Join reviewResultsVsMappingJoin = new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, Join.INNER_JOIN);
                Join discVsAAAJoin = new Join("APFDiscUserVsAAAUser", "AaaUser", new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);

                sq.addJoin(reviewResultsVsMappingJoin);
                sq.addJoin(discVsAAAJoin);
                sq.addSelectColumn(Column.getColumn(null, "*"));

                // The display name column for AaaUser comes from APFSyncClientUtil and not from
                // the entity, because the sort is on the directory side.
                SortColumn sortColumn = new SortColumn(Column.getColumn("AaaUser", APFSyncClientUtil.getDisplayNameColumnName("AaaUser")), sortOptions.getInt("sortType") == 1);
                sq.addSortColumn(sortColumn);

                // The JSON lookup throws when the key is missing; it is inside the try, so the
                // method returns the empty response.
                String udAttributeColumnName = userAccountLinking.getString("udAttributeColumnName");
                if (!searchValue.trim().isEmpty()) {
                    Criteria searchCriteria = new Criteria(Column.getColumn("AaaUser", APFSyncClientUtil.getDisplayNameColumnName("AaaUser")), searchValue, 12, false).or(new Criteria(Column.getColumn("AaaUser", udAttributeColumnName), searchValue, 12, false));
                    sq.setCriteria(sq.getCriteria().and(searchCriteria));
                }

                totalCount = DBUtilHandler.getTotalCount(sq);
                // Same paging rule as the creation list: Range only when both startIndex and
                // noOfObjects are non-zero.
                if(startIndex != 0 && noOfObjects != 0) {
                    sq.setRange(new Range(startIndex, noOfObjects));
                }

                DataObject dataObject = CommonUtil.getPersistence().get(sq);
                JSONObject pendingReviewItems = APFSyncClientUtil.getPendingReviewItems(dataObject, entity, userAccountLinking, ApplicationConstants.APFEntityType.USER.getEntityTypeName());
                pendingReviewUsers = pendingReviewItems.getJSONArray("pendingReviewList");
                errorObjects = pendingReviewItems.getJSONArray("errorObjects");

            } catch (Exception e) {
                pendingReviewList.put("response", pendingReviewUsers);
                pendingReviewList.put("errorObjects", errorObjects);
                logger.log(Level.SEVERE, "Error retrieving pending review  list for modification: ", e);
                return pendingReviewList;
            }
            pendingReviewList.put("response", pendingReviewUsers);
            pendingReviewList.put("errorObjects", errorObjects);
            // Besides the modified and ignored messages, the disable keys let the client word
            // DISABLE rows apart from plain updates.
            JSONObject footerMessage = new JSONObject();
            footerMessage.put("actionMessage", "appfw.universal_directory.review_settings.execution.users_modified");
            footerMessage.put("actionSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_modified");
            footerMessage.put("disableMessage", "appfw.universal_directory.review_settings.execution.users_disabled");
            footerMessage.put("disableSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_disabled");
            footerMessage.put("ignoredMessage", "appfw.universal_directory.review_settings.execution.users_ignored");
            footerMessage.put("ignoredSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_ignored");
            pendingReviewList.put("footerMessage", footerMessage);
            pendingReviewList.put("totalCount", totalCount);


        return pendingReviewList;
    }

    /**
     * Lists pending, non-duplicate DELETE and DELETE_MAPPING rows through the same mapping and
     * AaaUser joins as the modification list, with the same sort, search and paging rules.
     */
    static JSONObject getPendingReviewUsersDeletion(Long appConfigId, JSONObject userAccountLinking, int operation, APFAppEntity entity, int startIndex, int noOfObjects, String searchValue, JSONObject sortOptions) {

        JSONArray pendingReviewUsers = new JSONArray();
        JSONObject pendingReviewList = new JSONObject();
        JSONArray errorObjects = null;
        long totalCount = 0L;



            try {

                SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
                // DELETE feeds deletionCount and DELETE_MAPPING feeds unlinkCount in
                // getReviewCountsForUsers, so this one list covers both tabs' rows.
                sq.setCriteria(new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0)
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), 0))
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"), false, 0))
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.DELETE.getOperationCode(), 0)
                                .or(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), SyncConstants.APFSyncOperation.DELETE_MAPPING.getOperationCode(), 0))));

                // The review row must still be mapped to an AaaUser row to appear, since both
                // joins are inner.
                sq.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser", new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
                sq.addSelectColumn(Column.getColumn(null, "*"));

                SortColumn sortColumn = new SortColumn(Column.getColumn("AaaUser", APFSyncClientUtil.getDisplayNameColumnName("AaaUser")), sortOptions.getInt("sortType") == 1);
                sq.addSortColumn(sortColumn);

                String udAttributeColumnName = userAccountLinking.getString("udAttributeColumnName");
                if (!searchValue.trim().isEmpty()) {
                    Criteria searchCriteria = new Criteria(Column.getColumn("AaaUser", APFSyncClientUtil.getDisplayNameColumnName("AaaUser")), searchValue, 12, false).or(new Criteria(Column.getColumn("AaaUser", udAttributeColumnName), searchValue, 12, false));
                    sq.setCriteria(sq.getCriteria().and(searchCriteria));
                }

                totalCount = DBUtilHandler.getTotalCount(sq);
                if(startIndex != 0 && noOfObjects != 0) {
                    sq.setRange(new Range(startIndex, noOfObjects));
                }

                DataObject dataObject = CommonUtil.getPersistence().get(sq);
                JSONObject pendingReviewItems = APFSyncClientUtil.getPendingReviewItems(dataObject, entity, userAccountLinking, ApplicationConstants.APFEntityType.USER.getEntityTypeName());
                pendingReviewUsers = pendingReviewItems.getJSONArray("pendingReviewList");
                errorObjects = pendingReviewItems.getJSONArray("errorObjects");

            } catch (Exception e) {
                pendingReviewList.put("response", pendingReviewUsers);
                pendingReviewList.put("errorObjects", errorObjects);
                logger.log(Level.SEVERE, "Error retrieving pending review  list for deletion: ", e);
                return pendingReviewList;
            }
            pendingReviewList.put("response", pendingReviewUsers);
            pendingReviewList.put("errorObjects", errorObjects);
            // The unlinked message keys cover DELETE_MAPPING rows in the same footer as real
            // deletions.
            JSONObject footerMessage = new JSONObject();
            footerMessage.put("actionMessage", "appfw.universal_directory.review_settings.execution.users_deleted");
            footerMessage.put("actionSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_deleted");
            footerMessage.put("unlinkedMessage", "appfw.universal_directory.review_settings.execution.users_unlinked");
            footerMessage.put("unlinkedSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_unlinked");
            footerMessage.put("ignoredMessage", "appfw.universal_directory.review_settings.execution.users_ignored");
            footerMessage.put("ignoredSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_ignored");
            pendingReviewList.put("footerMessage", footerMessage);
            pendingReviewList.put("totalCount", totalCount);


        return pendingReviewList;
    }

    /**
     * Lists pending rows flagged IS_DUPLICATE regardless of operation, joined to the app's base
     * table. The filter is the one getReviewCountsForUsers uses for duplicationCount.
     */
    static JSONObject getPendingReviewUsersDuplication(Long appConfigId, JSONObject userAccountLinking, int operation, APFAppEntity entity, int startIndex, int noOfObjects, String searchValue, JSONObject sortOptions) {
        JSONArray pendingReviewUsers = new JSONArray();
        JSONObject pendingReviewList = new JSONObject();
        JSONArray errorObjects = null;
        String appTableName = entity.getSyncBaseTableName();
        // This lookup sits outside the try, so a missing "linkedAttributeColumnName" throws to the
        // caller instead of giving an empty response.
        String linkedAttributeColumnName = userAccountLinking.getString("linkedAttributeColumnName");

        long totalCount = 0;

            try {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));

                // No operation filter here, so a duplicate row of any operation is listed.
                Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0)
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"), true, 0))
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), 0));

                sq.setCriteria(criteria);

                SortColumn sortColumn = new SortColumn(Column.getColumn(appTableName, entity.getSyncReviewDisplayNameColumn()), sortOptions.getInt("sortType") == 1);
                sq.addSortColumn(sortColumn);

                sq.addSelectColumn(Column.getColumn(null, "*"));

                // Inner join on DISC_USER_ID to UNIQUE_ID, as in the creation list, so rows
                // without a base table row are not listed.
                Join join = new Join("APFSyncReviewResults", appTableName, new String[]{"DISC_USER_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN);
                sq.addJoin(join);

                if (!searchValue.trim().isEmpty()) {
                    Criteria searchCriteria = new Criteria(Column.getColumn(appTableName, entity.getSyncReviewDisplayNameColumn()), searchValue, 12, false).or(new Criteria(Column.getColumn(appTableName, linkedAttributeColumnName), searchValue, 12, false));
                    sq.setCriteria(sq.getCriteria().and(searchCriteria));
                }

                totalCount = DBUtilHandler.getTotalCount(sq);
                // Paging is skipped when either value is zero, as in the other category lists.
                if(startIndex != 0 && noOfObjects != 0) {
                    sq.setRange(new Range(startIndex, noOfObjects));
                }

                DataObject dataObject = CommonUtil.getPersistence().get(sq);
                JSONObject pendingReviewItems = APFSyncClientUtil.getPendingReviewItems(dataObject, entity, userAccountLinking, ApplicationConstants.APFEntityType.USER.getEntityTypeName());
                pendingReviewUsers = pendingReviewItems.getJSONArray("pendingReviewList");
                errorObjects = pendingReviewItems.getJSONArray("errorObjects");
            } catch (Exception e) {
                pendingReviewList.put("response", pendingReviewUsers);
                pendingReviewList.put("errorObjects", errorObjects);
                logger.log(Level.SEVERE, "Error retrieving pending review list for duplication: ", e);
                return pendingReviewList;
            }
            pendingReviewList.put("response", pendingReviewUsers);
            pendingReviewList.put("errorObjects", errorObjects);
            // Duplicates reuse the creation footer keys, since the client offers the same create,
            // link and ignore outcomes for them.
            JSONObject footerMessage = new JSONObject();
            footerMessage.put("actionMessage", "appfw.universal_directory.review_settings.execution.users_created");
            footerMessage.put("actionSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_created");
            footerMessage.put("linkedMessage", "appfw.universal_directory.review_settings.execution.users_linked");
            footerMessage.put("linkedSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_linked");
            footerMessage.put("ignoredMessage", "appfw.universal_directory.review_settings.execution.users_ignored");
            footerMessage.put("ignoredSingularMessage", "appfw.universal_directory.review_settings.execution.single_user_ignored");
            pendingReviewList.put("footerMessage", footerMessage);
            pendingReviewList.put("totalCount", totalCount);

        return pendingReviewList;
    }

    /**
     * Returns an empty JSONObject for every input; none of the parameters are read.
     */
    static JSONObject getPendingReviewGroups(Long appConfigId, JSONObject groupAccountLinking, int operation, APFAppEntity entity, int startIndex, int noOfObjects) {

        JSONObject pendingReviewList = new JSONObject();

        return pendingReviewList;
    }

    /**
     * Returns an object whose "pendingReviewList" is an empty array, whatever the parameters are.
     */
    private static JSONObject getPendingReviewGroupsCreation(Long appConfigId, int operation, String baseTableName, int startIndex, int noOfObjects) {

        JSONArray pendingReviewGroups = new JSONArray();
        JSONObject pendingReviewList = new JSONObject();

        pendingReviewList.put("pendingReviewList", pendingReviewGroups);

        return pendingReviewList;
    }

    /**
     * Lists FAILED review rows for the config through the shared query. sortOptions must carry
     * "sortBy" and "sortType"; a missing key, a null search or any query error returns an empty
     * object with no keys.
     */
    public static JSONObject getSyncFailedUsers(Long appConfigId, APFAppEntity entity, JSONObject userAccountLinking, int startIndex, int noOfObjects, String searchValue, JSONObject sortOptions) {
        JSONObject syncFailedUsers = new JSONObject();
        long totalCount;
        JSONArray failedUsers;
        JSONArray errorObjects;

            try {

                // sortBy picks the sort in getReviewUsersQuery ("itemInfo" or "category"), and
                // sortType 1 becomes true for the SortColumn.
                SelectQuery failedUsersQuery = getReviewUsersQuery(SyncConstants.APFSyncReviewResultsStatus.FAILED, appConfigId, entity, userAccountLinking, searchValue, sortOptions.getString("sortBy"), sortOptions.getInt("sortType") == 1);
                totalCount = DBUtilHandler.getTotalCount(failedUsersQuery);
                // The Range is always set here, so startIndex 0 gives the first page, not the
                // whole list.
                failedUsersQuery.setRange(new Range(startIndex, noOfObjects));

                DataObject dataObject = CommonUtil.getPersistence().get(failedUsersQuery);
                // Failed rows are formatted by a separate APFSyncClientUtil method that returns
                // its items under "syncFailedList".
                JSONObject syncFailedItems = APFSyncClientUtil.getSyncFailedItems(dataObject, entity, userAccountLinking, ApplicationConstants.APFEntityType.USER.getEntityTypeName());
                failedUsers = syncFailedItems.getJSONArray("syncFailedList");
                errorObjects = syncFailedItems.getJSONArray("errorObjects");

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error retrieving sync failed list: ", e);
                return syncFailedUsers;
            }
            syncFailedUsers.put("response", failedUsers);
            syncFailedUsers.put("errorObjects", errorObjects);
            syncFailedUsers.put("totalCount", totalCount);
            syncFailedUsers.put("footerMessage", APFSyncClientUtil.getReviewFooterMessage());

        return syncFailedUsers;
    }

    /**
     * Returns an object holding only an empty "failedList" array; the parameters are not read.
     */
    public static JSONObject getSyncFailedGroups(Long appConfigId, String appTableName, JSONObject groupAccountLinking) {
        JSONObject syncFailedGroups = new JSONObject();
        JSONArray failedGroups = new JSONArray();

        syncFailedGroups.put("failedList", failedGroups);

        return syncFailedGroups;

    }

    /**
     * Lists IGNORED review rows for the config, with the same sort options, paging and error
     * handling as getSyncFailedUsers.
     */
    static JSONObject getIgnoredListUsers(Long appConfigId, APFAppEntity entity, JSONObject userAccountLinking, int startIndex, int noOfObjects, String searchValue, JSONObject sortOptions) {
        JSONObject ignoredUsers = new JSONObject();
        long totalCount;
        JSONArray ignoredUsersList;
        JSONArray errorObjects;

            try {

                // Only the status passed to the shared query differs from the failed list.
                SelectQuery ignoredUsersQuery = getReviewUsersQuery(SyncConstants.APFSyncReviewResultsStatus.IGNORED, appConfigId, entity, userAccountLinking, searchValue, sortOptions.getString("sortBy"), sortOptions.getInt("sortType") == 1);
                totalCount = DBUtilHandler.getTotalCount(ignoredUsersQuery);
                ignoredUsersQuery.setRange(new Range(startIndex, noOfObjects));

                DataObject dataObject = CommonUtil.getPersistence().get(ignoredUsersQuery);
                // Ignored rows are formatted by APFSyncClientUtil.getIgnoredItems, which returns
                // its items under "ignoredList".
                JSONObject ignoredItems = APFSyncClientUtil.getIgnoredItems(dataObject, entity, userAccountLinking, ApplicationConstants.APFEntityType.USER.getEntityTypeName());
                ignoredUsersList = ignoredItems.getJSONArray("ignoredList");
                errorObjects = ignoredItems.getJSONArray("errorObjects");

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error retrieving ignored list of users : ", e);
                return ignoredUsers;
            }
            ignoredUsers.put("response", ignoredUsersList);
            ignoredUsers.put("errorObjects", errorObjects);
            ignoredUsers.put("totalCount", totalCount);
            ignoredUsers.put("footerMessage", APFSyncClientUtil.getReviewFooterMessage());

        return ignoredUsers;
    }

    /**
     * Builds the query shared by the all-pending, failed and ignored lists: review rows of one
     * status for one config, with both the app-side row and the directory-side user attached when
     * they exist. Searching spans four columns, because a row may have only one of the two sides.
     */
    private static SelectQuery getReviewUsersQuery(SyncConstants.APFSyncReviewResultsStatus reviewResultsStatus, Long appConfigId, APFAppEntity entity, JSONObject accountLinking, String searchValue, String sortBy, boolean sortType) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
        // The criteria object is kept local and set on the query at the end, after the optional
        // search has been ANDed onto it.
        Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0).and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), reviewResultsStatus.getStatusCode(), 0));

        // All three joins are left joins, so a row with no base table row or no mapping still
        // appears, with nulls in the missing columns.
        sq.addJoin(new Join("APFSyncReviewResults", entity.getSyncBaseTableName(), new String[]{"DISC_USER_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser", new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn(null, "*"));

        // "itemInfo" sorts by the entity's display name column and "category" by the operation
        // code. Any other value adds no sort, and a null sortBy throws from the switch.
        switch (sortBy){
            case "itemInfo":
                SortColumn sortColumn = new SortColumn(Column.getColumn(entity.getSyncBaseTableName(), entity.getSyncReviewDisplayNameColumn()), sortType);
                sq.addSortColumn(sortColumn);
                break;
            case "category":
                SortColumn sortOnOperation = new SortColumn(Column.getColumn("APFSyncReviewResults", "OPERATION"), sortType);
                sq.addSortColumn(sortOnOperation);
        }

        // A null searchValue throws here; callers catch it and return empty.
        if (!searchValue.trim().isEmpty()) {
            // The search is ORed over AaaUser DISPLAY_NAME, the directory-side linking column, the
            // app display name column and the app-side linking column. accountLinking must carry
            // both linking keys, since get throws on a missing key.
            Criteria searchCriteria = new Criteria(new Column("AaaUser", "DISPLAY_NAME"), searchValue, 12, false)
                    .or(new Column("AaaUser", (String) accountLinking.get("udAttributeColumnName")), searchValue, 12, false)
                    .or(new Column(entity.getSyncBaseTableName(), entity.getSyncReviewDisplayNameColumn()), searchValue, 12, false)
                    .or(new Column(entity.getSyncBaseTableName(), (String) accountLinking.get("linkedAttributeColumnName")), searchValue, 12, false);
            // ANDing keeps the status and config filter, so the search only narrows the rows of
            // that status.
            criteria = criteria.and(searchCriteria);
        }

        sq.setCriteria(criteria);

        return sq;
    }

    /**
     * Returns an empty JSONObject for every input.
     */
    static JSONObject getIgnoredListGroups(Long appConfigId, String syncBaseTableName, JSONObject groupAccountLinking) {
        JSONObject ignoredGroups = new JSONObject();
        return ignoredGroups;
    }


    /**
     * Picks the attribute detail source by review category. Codes 1 (creation) and 4 (duplication)
     * both read attributes from the app's base table row. Codes 2 (modification) and 3 (deletion)
     * read stored attribute details through the directory user. Any other code returns an empty
     * object, and a null actionToPerform throws from intValue.
     */
    static JSONObject getAttributesListUser(Long appConfigId, Long actionToPerform, APFAppEntity entity, Long uniqueId, int startIndex, int noOfObjects, String searchValue) throws Exception {
        JSONObject userAttributes = new JSONObject();
        switch (actionToPerform.intValue()) {
            case 1:
            case 4:
                userAttributes = getAttributesListUserCreation(appConfigId, entity, uniqueId, startIndex, noOfObjects, searchValue);
                break;
            case 2:
                userAttributes = getAttributesListUserModOrDel(appConfigId, uniqueId, startIndex, noOfObjects, searchValue, 2);
                break;
            case 3:
                userAttributes = getAttributesListUserModOrDel(appConfigId, uniqueId, startIndex, noOfObjects, searchValue, 3);
                break;
        }

        return userAttributes;
    }


    /**
     * Lists the attribute mappings that apply to one discovered user for creation, reading from
     * the app base table row, the config's attribute mappings and both attribute definitions.
     * uniqueId is matched against DISC_USER_ID. startIndex, noOfObjects and searchValue do not
     * enter the query.
     */
    private static JSONObject getAttributesListUserCreation(Long appConfigId, APFAppEntity entity, Long uniqueId, int startIndex, int noOfObjects, String searchValue) {
        JSONObject attributes = new JSONObject();
        JSONArray attributesList = new JSONArray();
        Long syncReviewDetailedResultId = Long.valueOf(0);

            try {

                SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));


                // Limits the query to the review row of this discovered user within this config.
                sq.setCriteria(new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0).and(new Criteria(Column.getColumn("APFSyncReviewResults", "DISC_USER_ID"), uniqueId, 0)));

                sq.addJoin(new Join("APFSyncReviewResults", entity.getSyncBaseTableName(), new String[]{"DISC_USER_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));

                // Joining on APP_CONFIG_ID pulls in every mapping of the config, which the
                // criteria below narrow to this entity and one direction.
                sq.addJoin(new Join(entity.getSyncBaseTableName(), "APFAttrMappingConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));

                // APFAttributes is joined twice under the aliases universalAttributes and
                // linkedAttributes so each mapping row carries both the directory attribute and
                // the app attribute definition; the aliases keep the two joins' columns apart.
                sq.addJoin(new Join("APFAttrMappingConfig", "APFAttributes", new String[]{"UD_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, "APFAttrMappingConfig", "universalAttributes", Join.INNER_JOIN));

                sq.addJoin(new Join("APFAttrMappingConfig", "APFAttributes", new String[]{"LINK_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, "APFAttrMappingConfig", "linkedAttributes", Join.INNER_JOIN));

                // Only mappings for this app entity and the EXTERNAL_APP_TO_UD direction are kept,
                // which are the ones that fill directory attributes from the app on creation.
                Criteria criteria = sq.getCriteria().and(new Criteria(Column.getColumn("APFAttrMappingConfig", "APP_ENTITY_ID"), entity.getAppEntityId(), 0)).and(new Criteria(Column.getColumn("APFAttrMappingConfig", "MAPPING_DIRECTION"), SyncConstants.APFSyncDirection.EXTERNAL_APP_TO_UD.getDirectionCode(), 0));

                sq.setCriteria(criteria);

                sq.addSelectColumn(Column.getColumn(null, "*"));

                // Sorting on the aliased directory attribute id gives a stable attribute order
                // across calls.
                SortColumn sortColumn = new SortColumn(Column.getColumn("universalAttributes", "ATTRIBUTE_ID"), true);
                sq.addSortColumn(sortColumn);


                DataObject dataObject = CommonUtil.getPersistence().get(sq);
                // The 1 tells the helper to format creation output; the entity lets it read values
                // from the base table columns.
                JSONObject attribute = APFSyncClientUtil.getAttributesListItems(dataObject, 1, entity);
                attributesList = attribute.getJSONArray("attributesList");
                attributes.put("header", attribute.get("header"));
                attributes.put("tableStructure", attribute.getJSONArray("tableStructure"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error retrieving attributes list for creation: ", e);
            }
            attributes.put("response", attributesList);
        return attributes;
    }

    /**
     * Lists the stored per-attribute details of one review row for modification or deletion,
     * reached through the directory user mapping. uniqueId is matched against AaaUser.USER_ID
     * here, not against DISC_USER_ID as in the creation path.
     */
    private static JSONObject getAttributesListUserModOrDel(Long appConfigId, Long uniqueId, int startIndex, int noOfObjects, String searchValue, int operation) {

        JSONObject attributes = new JSONObject();
        JSONArray attributesList = new JSONArray();
        Long syncReviewDetailedResultId = Long.valueOf(0);

            try {

                SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));


                sq.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser", new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("APFSyncReviewResults", "APFSyncReviewResultsAttribDetails", new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, Join.INNER_JOIN));
                sq.addJoin(new Join("APFSyncReviewResultsAttribDetails", "APFAttributes", new String[]{"UD_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, Join.INNER_JOIN));
                // The criteria are set after the joins because they filter on the joined AaaUser
                // table.
                sq.setCriteria(new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0).and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), uniqueId, 0)));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                // The Range is always applied, so startIndex 0 gives the first page of attributes.
                sq.setRange(new Range(startIndex, noOfObjects));
                DataObject dataObject = CommonUtil.getPersistence().get(sq);
                // operation (2 or 3) tells the helper which layout to build; null is passed for
                // the entity because the values come from the stored details, not from an app
                // table.
                JSONObject attribute = APFSyncClientUtil.getAttributesListItems(dataObject, operation, null);
                attributesList = attribute.getJSONArray("attributesList");
                attributes.put("header", attribute.get("header"));
                attributes.put("tableStructure", attribute.getJSONArray("tableStructure"));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error retrieving attributes list for modification: ", e);
            }
            attributes.put("response", attributesList);

        return attributes;
    }

    /**
     * Returns null for every input, so callers must check for null before reading the result.
     */
    static JSONObject getAttributesListGroup(Long appConfigId, Long actionToPerform, Long uniqueId, int startIndex, int noOfObjects, String searchValue
    ) {
        return null;
    }


    /**
     * Returns an empty JSONObject for every input.
     */
    private static JSONObject getAttributesListGroupModification(Long appConfigId, Long uniqueId) {
        JSONObject attributes = new JSONObject();

        return attributes;
    }


    /**
     * Tallies review rows of an already loaded DataObject by status, with SUCCESS rows split by
     * operation. Example: two SUCCESS CREATE rows, one SUCCESS DELETE_MAPPING row and one FAILED
     * row give {"SUCCESS":{"CREATE":2,"UNLINKED":1},"FAILED":1}. No database query is run here.
     */
    public static JSONObject generateReviewActionSummary(DataObject dataObject, Criteria summaryCriteria) throws Exception {
        JSONObject reviewResultSummary = new JSONObject();
        // A null DataObject or one without the review table returns an empty summary instead of
        // failing.
        if (dataObject != null && dataObject.containsTable("APFSyncReviewResults")) {
            // summaryCriteria filters the rows in memory on the loaded DataObject, letting the
            // caller summarise part of what it loaded.
            Iterator itr = dataObject.getRows("APFSyncReviewResults", summaryCriteria);
            while (itr.hasNext()) {
                Row reviewResultRow = (Row) itr.next();
                SyncConstants.APFSyncReviewResultsStatus reviewResultStatus = null;
                try {
                    // A status code with no enum value, or a null column, throws here and is
                    // caught per row, so one bad row does not stop the tally.
                    reviewResultStatus = SyncConstants.APFSyncReviewResultsStatus.getStatus((int) reviewResultRow.get("SYNC_STATUS"));
                    switch (reviewResultStatus) {
                        case SUCCESS:
                            // The nested SUCCESS object is created on first use so
                            // populateReviewSuccessSummary always gets an object to add into.
                            if (!reviewResultSummary.has(SyncConstants.APFSyncReviewResultsStatus.SUCCESS.name())) {
                                reviewResultSummary.put(SyncConstants.APFSyncReviewResultsStatus.SUCCESS.name(), new JSONObject());
                            }
                            SyncConstants.APFSyncOperation syncOperation = SyncConstants.APFSyncOperation.getOperation((int) reviewResultRow.get("OPERATION"));
                            populateReviewSuccessSummary(reviewResultSummary.getJSONObject(SyncConstants.APFSyncReviewResultsStatus.SUCCESS.name()), syncOperation);
                            break;
                        case FAILED:
                            // optInt gives 0 for an absent key, so the first FAILED row stores 1
                            // and later rows add to it.
                            reviewResultSummary.put(SyncConstants.APFSyncReviewResultsStatus.FAILED.name(), reviewResultSummary.optInt(SyncConstants.APFSyncReviewResultsStatus.FAILED.name()) + 1);
                            break;
                        case PARTIALLY_UPDATED:
                            reviewResultSummary.put(SyncConstants.APFSyncReviewResultsStatus.PARTIALLY_UPDATED.name(), reviewResultSummary.optInt(SyncConstants.APFSyncReviewResultsStatus.PARTIALLY_UPDATED.name()) + 1);
                            break;
                        case PENDING_REVIEW:
                            reviewResultSummary.put(SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.name(), reviewResultSummary.optInt(SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.name()) + 1);
                            break;
                        case IGNORED:
                            reviewResultSummary.put(SyncConstants.APFSyncReviewResultsStatus.IGNORED.name(), reviewResultSummary.optInt(SyncConstants.APFSyncReviewResultsStatus.IGNORED.name()) + 1);
                            break;
                        case IN_PROGRESS:
                            reviewResultSummary.put(SyncConstants.APFSyncReviewResultsStatus.IN_PROGRESS.name(), reviewResultSummary.optInt(SyncConstants.APFSyncReviewResultsStatus.IN_PROGRESS.name()) + 1);
                            break;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error while getting review result status for review result id - " + (Long) reviewResultRow.get("SYNC_REVIEW_RESULT_ID")+" "+e.getMessage());
                }
            }
        }
        return reviewResultSummary;
    }

    /**
     * Schedules one background job that applies a bulk review action to a whole category for one
     * config and entity. A second request that maps to the same job name gets a warning response
     * instead of a second job, and errors are rethrown wrapped in APFException.
     */
    public static JSONObject executeBulkReviewActionUser(JSONObject executeActionData) throws Exception {
        JSONObject executeActionResponse = new JSONObject();
        // optLong gives 0 for a missing key, so a request without these ids still builds a job
        // name and job inputs from 0.
        Long appConfigId = executeActionData.optLong("appConfigId");
        Long appEntityId = executeActionData.optLong("appEntityId");
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        try {
            // OPTION, ACTION_ID and source are passed to the job unread; ACTION_ID also picks the
            // category name used in the job name.
            String bulkActionType = executeActionData.optString("OPTION");
            int bulkActionId = executeActionData.optInt("ACTION_ID");
            int reviewSource = executeActionData.optInt("source");

            // The job name ties one config, entity and category together, so the duplicate check
            // below applies per category. An ACTION_ID outside 1 to 4 passes a null category name.
            String jobName = APFScheduleJobNameProviderUtil.getReviewBulkActionJobName(appConfigId, appEntityId, getReviewCategoryName(bulkActionId));
            // This call also records the name in the shared cache when it is new, so the entry is
            // written before scheduling and stays even if scheduling below throws.
            boolean isJobAlreadyScheduled = checkAndPopulateCache(jobName);

            if(isJobAlreadyScheduled) {
                executeActionResponse.put("status", "warning");
                // The message is looked up in the current resource bundle here, unlike
                // executeReviewAction, which returns a bare resource key.
                executeActionResponse.put("message", rb.getString("appfw.universal_directory.review_settings.bulk-user-action.already-exist"));
                return executeActionResponse;
            }
            // All job inputs are strings; the zuid of the current request thread is included
            // because the job will not run on this thread.
            HashMap<String, String> jobInputs = new HashMap<>();
            jobInputs.put("zuid", Long.toString(ADSSaSThreadLocal.getCurrentZuid()));
            jobInputs.put("appConfigId", appConfigId.toString());
            jobInputs.put("appEntityId", appEntityId.toString());
            jobInputs.put("reviewSource", String.valueOf(reviewSource));
            jobInputs.put("bulkActionType", bulkActionType);
            jobInputs.put("bulkActionId", String.valueOf(bulkActionId));

            // The task class name is passed so the scheduler can create APFReviewBulkExecutionTask
            // with these inputs when the job runs.
            JSONObject resultData = APFScheduleManager.scheduleOneTimeJob(jobName, APFReviewBulkExecutionTask.class.getName(), jobInputs);
            // The job entry is keyed by the scheduler's ScheduleId, and the link values point it
            // at the user entity management view.
            Job bulkReviewJob = new Job("Universal Directory", "Bulk Review Action", resultData.getLong("ScheduleId"));
            bulkReviewJob.setLinkTo("universal-directory.entity-management");
            bulkReviewJob.setLinkToParam("user");
            JobsManager.addJob(bulkReviewJob);

            executeActionResponse.put("status", "success");
            executeActionResponse.put("message", rb.getString("appfw.universal_directory.review_settings.bulk-user-action.scheduled"));
        } catch (Exception e) {
            throw new APFException("Error while executing bulk review action for users", e);
        }
        return executeActionResponse;
    }

    /**
     * Returns true when jobName is already in the BULK_REVIEW_ACTIONS cache map. Otherwise it adds
     * the name and writes the map back, so the first caller gets false and later callers with that
     * name get true.
     */
    private static boolean checkAndPopulateCache(String jobName) {
        HashMap<String, Boolean> scheduledBulkReviewActions = (HashMap<String, Boolean>) CacheHandler.get("BULK_REVIEW_ACTIONS");
        // A missing cache entry counts as "not scheduled".
        boolean isJobAlreadyScheduled = scheduledBulkReviewActions != null && scheduledBulkReviewActions.containsKey(jobName);

        // The map is written back to the cache on every new name, including the first, so the
        // cache holds the map created here.
        if(!isJobAlreadyScheduled) {
            if(scheduledBulkReviewActions == null) {
                scheduledBulkReviewActions = new HashMap<>();
            }
            scheduledBulkReviewActions.put(jobName, true);
            CacheHandler.put("BULK_REVIEW_ACTIONS", scheduledBulkReviewActions);
        }
        return isJobAlreadyScheduled;
    }

    /**
     * Applies single review actions chosen on screen: IGNORE entries are ignored, all others are
     * processed, and LINK entries also name the directory user to link to. appConfigId and
     * appEntityId are required (getLong throws when missing), and each entity must carry "ID",
     * plus "LINK_ENTITY_ID" when OPTION is LINK.
     */
    public static JSONObject executeReviewAction(JSONObject executeActionData) throws Exception {
        Long appConfigId = executeActionData.getLong("appConfigId");
        Long appEntityId = executeActionData.getLong("appEntityId");
        // A missing source is passed on as -1.
        int reviewSource = executeActionData.has("source") ? executeActionData.getInt("source") : -1;
        JSONArray entityList = executeActionData.has("entityList") ? executeActionData.getJSONArray("entityList") : new JSONArray();
        List<Long> reviewResultIds = new ArrayList<Long>();
        HashMap<Long, Long> userLinkingMap = new HashMap<Long, Long>();
        List<Long> reviewResultIdsToIgnore = new ArrayList<Long>();

        // Each entry lands in exactly one of the two id lists; an entry with no OPTION, or an
        // OPTION other than IGNORE, goes to the processing list.
        for(Object o : entityList) {
            JSONObject entity = (JSONObject) o;
            // OPTION is compared ignoring case, so "ignore" and "IGNORE" both take this branch.
            if(entity.has("OPTION") && entity.getString("OPTION").equalsIgnoreCase("IGNORE")) {
                reviewResultIdsToIgnore.add(entity.getLong("ID"));
            } else {
                reviewResultIds.add(entity.getLong("ID"));
                // Linking entries stay in the processing list and also add an ID to target pair to
                // the map the handler reads.
                if(entity.has("OPTION") && entity.getString("OPTION").equalsIgnoreCase("LINK")) {
                    long linkEntityId = entity.getLong("LINK_ENTITY_ID");
                    userLinkingMap.put(entity.getLong("ID"), linkEntityId);
                }
            }
        }
        // Validation runs before anything is changed, so a duplicate link rejects the whole
        // request, including its ignores. The message is a resource key for the client to resolve.
        if(!isUserLinkingValid(userLinkingMap)) {
            JSONObject executeActionResponse = new JSONObject();
            executeActionResponse.put("status", "error");
            executeActionResponse.put("message", "appfw.universal_directory.review_settings.execute_action_validation_error.duplicate_linking");
            return executeActionResponse;
        }
        JSONObject ignoreSummary = new JSONObject();
        JSONObject actionSummary = new JSONObject();
        // One handler serves both calls, and ignores run before the other actions.
        APFReviewUDProvisioningUserHandler udProvisioningUserHandler = new APFReviewUDProvisioningUserHandler(appConfigId, appEntityId, false);
        // An empty list skips the handler call and leaves that summary as an empty object.
        if(reviewResultIdsToIgnore.size() > 0) {
            ignoreSummary = udProvisioningUserHandler.ignoreUsersFromReview(appConfigId, reviewResultIdsToIgnore, reviewSource, false, -1);
        }

        if(reviewResultIds.size() > 0) {
            actionSummary = udProvisioningUserHandler.processUsersFromReview(appConfigId, reviewResultIds, userLinkingMap, reviewSource, false, -1);
        }
        // JSONUtil.appendJSON combines the ignore summary and the action summary into the single
        // response.
        return JSONUtil.appendJSON(ignoreSummary, actionSummary);
    }

    /**
     * Returns false when two review rows would link to the same directory user, for example {10:
     * 500, 11: 500}; an empty map is valid.
     */
    private static boolean isUserLinkingValid(HashMap<Long, Long> userLinkingMap) {
        Set<Long> selectedUserIds = new HashSet<Long>();
        // Only the target ids (the map values) are checked; the keys cannot repeat in a map.
        for(Long userIdToLink : userLinkingMap.values()) {
            if(selectedUserIds.contains(userIdToLink))
                return false;
            selectedUserIds.add(userIdToLink);
        }
        return true;
    }

    /**
     * Sets PENDING_REVIEW rows with the given ids to IGNORED and saves them in one update. Errors
     * are logged and not rethrown.
     */
    private static void ignoreUsersForNow(List<Object> syncReviewResultIDsIgnored) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));

            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), 0);
            // With a null list the id filter is left out, so every pending row in the table is
            // selected, across all app configs.
            if(syncReviewResultIDsIgnored != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"), syncReviewResultIDsIgnored.toArray(), 8));
            }
            selectQuery.setCriteria(criteria);

            // Rows are loaded first and updated in memory so that one persistence update writes
            // them all.
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator ignoredListIterator = dataObject.getRows("APFSyncReviewResults");
            while (ignoredListIterator.hasNext()) {
                Row ignoredItem = (Row) ignoredListIterator.next();
                ignoredItem.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.IGNORED.getStatusCode());
                dataObject.updateRow(ignoredItem);
            }

            // Rows already in another status are not selected and so are left unchanged.
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while moving users to ignored view: ", e);
        }

    }


   /**
    * Links review rows to chosen directory users: each key is a review result id and each value
    * the AaaUser id to map it to. It adds one mapping row per entry and marks the review row
    * SUCCESS and linked.
    */
   private static void linkToExistingUsers(Long appConfigId, HashMap<Long, Long> syncReviewResultIDsLinking) {
        Iterator<Long> linkingListIterator = syncReviewResultIDsLinking.keySet().iterator();
        try {
            DataObject discVsAAUserDO = CommonUtil.getPersistence().constructDataObject();
            SelectQuery syncReviewResultsSq = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
            // All review rows named by the map keys are loaded in one query, then looked up one by
            // one in memory.
            syncReviewResultsSq.setCriteria(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"), syncReviewResultIDsLinking.keySet().toArray(), 8));
            syncReviewResultsSq.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
            DataObject syncReviewResultsDO = CommonUtil.getPersistence().get(syncReviewResultsSq);

            // The loop walks the same key set the query used, so each looked-up row was selected
            // unless it is missing from the table.
            while (linkingListIterator.hasNext()) {
                Long syncReviewResultId = linkingListIterator.next();
                Row syncReviewRow = syncReviewResultsDO.getRow("APFSyncReviewResults", new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"), syncReviewResultId, 0));

                // The mapping row ties the discovered user of the review row to the directory
                // user, scoped to this config.
                Row discVsAaaUserRow = new Row("APFDiscUserVsAAAUser");
                discVsAaaUserRow.set("APP_CONFIG_ID", appConfigId);
                discVsAaaUserRow.set("AAA_USER_ID", syncReviewResultIDsLinking.get(syncReviewResultId));
                discVsAaaUserRow.set("DISCOVERED_USER_ID", syncReviewRow.get("DISC_USER_ID"));
                discVsAAUserDO.addRow(discVsAaaUserRow);
                // IS_LINKED records that this success came from linking and not from creating a
                // user.
                syncReviewRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
                syncReviewRow.set("IS_LINKED", true);
                syncReviewResultsDO.updateRow(syncReviewRow);
            }
            // New mapping rows are saved before the review rows are updated, so review rows are
            // only marked SUCCESS after their mappings are written.
            CommonUtil.getPersistence().update(discVsAAUserDO);
            CommonUtil.getPersistence().update(syncReviewResultsDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while linking users to existing user for ID {0}", linkingListIterator.next() + " "+e.getMessage());
        }

    }

    /**
     * Adds one to the SUCCESS sub-count for the operation's summary key. RESTORATION counts as
     * CREATE, CREATE_MAPPING_AND_UPDATE_PRIMARY as CREATE_MAPPING, UPDATE_ON_APPROVAL as MODIFY
     * and DELETE_MAPPING as UNLINKED; operations not listed add nothing.
     */
    private static void populateReviewSuccessSummary(JSONObject reviewSummary, SyncConstants.APFSyncOperation operation) {
        switch (operation) {
            case CREATE:
            case RESTORATION:
                reviewSummary.put("CREATE", reviewSummary.optInt("CREATE") + 1);
                break;
            case CREATE_MAPPING:
            case CREATE_MAPPING_AND_UPDATE_PRIMARY:
                reviewSummary.put("CREATE_MAPPING", reviewSummary.optInt("CREATE_MAPPING") + 1);
                break;
            case UPDATE:
            case UPDATE_ON_APPROVAL:
                reviewSummary.put("MODIFY", reviewSummary.optInt("MODIFY") + 1);
                break;
            case DISABLE:
                reviewSummary.put("DISABLE", reviewSummary.optInt("DISABLE") + 1);
                break;
            case DELETE:
                reviewSummary.put("DELETE", reviewSummary.optInt("DELETE") + 1);
                break;
            case DELETE_MAPPING:
                reviewSummary.put("UNLINKED", reviewSummary.optInt("UNLINKED") + 1);
                break;
            // Links made from the review screen get their own LINKED key, apart from
            // CREATE_MAPPING found during sync.
            case CREATE_MAPPING_FROM_REVIEW:
                reviewSummary.put("LINKED", reviewSummary.optInt("LINKED") + 1);
                break;
        }
    }

    /**
     * Turns a review category id into the name used in bulk job names: 1 Creation, 2 Modification,
     * 3 Deletion, 4 Duplication; any other id gives null.
     */
    public static String getReviewCategoryName(int categoryId) {
        switch (categoryId) {
            case 1:
                return "Creation";
            case 2:
                return "Modification";
            case 3:
                return "Deletion";
            case 4:
                return "Duplication";
            default:
                return null;
        }
    }



}
