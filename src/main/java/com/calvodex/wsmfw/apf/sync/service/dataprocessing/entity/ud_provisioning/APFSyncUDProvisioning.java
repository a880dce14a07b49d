/*
 * Runs the provisioning phase of a sync for one app configuration and one sync history. Subclasses
 * supply preProcess and the create, update and delete steps, and start runs them in that order,
 * then launches whichever management executors those steps set and throws if any step reported a
 * failure. Shared helpers read pending review results for the current history by joining
 * APFSyncReviewResults to APFAppUserSyncHistoryDetails, add or remove APFDiscUserVsAAAUser
 * mappings in batches, and mark rows successful. Other helpers build queries over the entity
 * buffer table for users and groups, turn buffer rows into attribute maps, compare group
 * attributes and recount group members. Failures in the mapping helpers go through
 * handleException, which sets the shared isProvisioningFailed flag that start checks at the end.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.enums.APFColumDataType;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFHistoryStatus;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFSyncOperation;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFSyncReviewResultsStatus;
import com.calvodex.wsmfw.apf.sync.model.SyncAdvSettings;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncEntityMgmtHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncEntityProcessUtil;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncUserEntityManagement;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.helpers.MgmtFwActionExecutor;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook.APFSyncBaseImpl;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All identifiers and table names are fixed at construction. The failure flag only moves from
 * false to true in this class, so an instance describes a single run.
 */
public abstract class APFSyncUDProvisioning {
    final Long appConfigID;
    final Long appEntityID;
    final Long syncHistoryId;
    final Long syncProcessId;
    final String syncEntityBufferTableName;
    final String syncEntityBaseTableName;
    final AccountLinking accountLinkingConfig;
    final List<AttribMapping> mappingAttributeDetails;
    final SyncAdvSettings syncAdvSettings;
    final Boolean isFirstSync;
    /**
     * Number of review rows fetched per round trip in the batched mapping loops.
     */
    static final int BATCH_SIZE = 5000;
    /**
     * Set by handleException and checked by start after the management tasks have run. It is
     * public, so callers outside the class can also read or set it.
     */
    public boolean isProvisioningFailed = false;
    public static final String MANAGEMENT_USER_CREATION_ID = "SYNC_USER_CREATION";
    public static final String MANAGEMENT_USER_DELETION_ID = "SYNC_DELETE_USER";
    public static final String MANAGEMENT_USER_UPDATION_ID = "SYNC_USER_UPDATE";
    /**
     * The three executors stay null unless a subclass assigns them, and startAllMgmtTasks skips
     * any that are null.
     */
    MgmtFwActionExecutor mgmtFwCreationActionExecutor = null;
    MgmtFwActionExecutor mgmtFwUpdateActionExecutor = null;
    MgmtFwActionExecutor mgmtFwDeleteActionExecutor = null;
    /**
     * Object ids handed to the delete executor when management tasks start. The list is created
     * empty here and filled only by subclasses.
     */
    ArrayList<Long> selectedObjects = new ArrayList<>();
    APFSyncBaseImpl syncImpl;
    /**
     * The logger is named after APFSyncUserEntityManagement, so this class's messages appear under
     * that name in log configuration.
     */
    private static final Logger LOGGER = Logger.getLogger(APFSyncUserEntityManagement.class.getName());

    /**
     * Stores every argument as given, with no null checks. isFirstSync is a boxed Boolean, so it
     * may be null and unboxing it would throw.
     */
    public APFSyncUDProvisioning(Long appConfigID, Long appEntityId, Long syncHistoryId, Long syncProcessId, String syncEntityBufferTableName, String syncEntityBaseTableName, AccountLinking accountLinkingConfig, List<AttribMapping> mappingAttributeDetails, SyncAdvSettings syncAdvSettings, APFSyncBaseImpl syncImpl, Boolean isFirstSync) {
        this.appConfigID = appConfigID;
        this.appEntityID = appEntityId;
        this.syncHistoryId = syncHistoryId;
        this.syncProcessId = syncProcessId;
        this.syncEntityBufferTableName = syncEntityBufferTableName;
        this.syncEntityBaseTableName = syncEntityBaseTableName;
        this.accountLinkingConfig = accountLinkingConfig;
        this.mappingAttributeDetails = mappingAttributeDetails;
        this.syncAdvSettings = syncAdvSettings;
        this.syncImpl = syncImpl;
        this.isFirstSync = isFirstSync;
    }

    /**
     * First step of start. It may throw, which aborts the run before any create, update or delete
     * step executes.
     */
    protected abstract void preProcess() throws Exception;

    /**
     * Called by start after preProcess. It declares no checked exceptions, so failures are
     * expected to be reported through handleException or isProvisioningFailed.
     */
    protected abstract void createEntity();

    protected abstract void updateEntity();

    protected abstract void deleteEntity();

    /**
     * Template method for a run. The order matters: preProcess runs first, then create, update and
     * delete, so that each step sees the results of the one before it. The management tasks start
     * only after all three, and the failure check runs last, so the tasks are launched even when a
     * step has already failed.
     */
    public void start() throws Exception {
        preProcess();
        createEntity();
        updateEntity();
        deleteEntity();
        startAllMgmtTasks();
        // Fails the run if a local step set the flag or if the sync handler reports a failed UD
        // callback for this process id. The thrown exception carries the history id, while the log
        // line carries the process id.
        if (isProvisioningFailed || APFSyncHandler.checkAnyFailureInUDCallBack(syncProcessId)) {
            LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryId, "Post Entity Operation failed for syncProcessId :  " + syncProcessId));
            throw new Exception("Post Entity Operation failed for syncProcessId : " + syncHistoryId);
        }
    }

    /**
     * Turns pending CREATE_MAPPING review rows of this config and history into
     * APFDiscUserVsAAAUser rows. In the same saved batch it marks each review row as linked, not a
     * duplicate and SUCCESS, and sets its history row to CREATED. Any exception stops the loop and
     * goes to handleException, which flags the run as failed.
     */
    void createUdEntityMapping() {
        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Sync::createMapping UD Entity Starts"));
        int startIndex = 1;
        try {
            SelectQuery reviewQuery = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
            reviewQuery.addJoin(new Join("APFSyncReviewResults", "APFAppUserSyncHistoryDetails", new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, Join.INNER_JOIN));
            Criteria criteria =
                    new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), new Integer[]{APFSyncOperation.CREATE_MAPPING.getOperationCode()}, QueryConstants.IN).and(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL).and(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_HISTORY_ID"), syncHistoryId, QueryConstants.EQUAL));
            reviewQuery.setCriteria(criteria);
            reviewQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
            reviewQuery.addSelectColumn(Column.getColumn("APFAppUserSyncHistoryDetails", "*"));
            // Sorting by review id keeps the batch order stable across repeated fetches.
            reviewQuery.addSortColumn(new SortColumn(new Column("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"), true));
            DataObject dataObject;
            // The range start never moves. Each saved batch turns its rows from PENDING_REVIEW to
            // SUCCESS, so the same query returns the next unprocessed rows. The loop ends once a
            // fetch returns no review rows, because containsTable is then false.
            do {
                reviewQuery.setRange(new Range(startIndex, BATCH_SIZE));
                dataObject = CommonUtil.getPersistence().get(reviewQuery);
                List<Row> mappingRows = DBUtil.getListOfRows(dataObject, "APFSyncReviewResults", null);
                if (!mappingRows.isEmpty()) {
                    for (Row syncReviewResultsRow : mappingRows) {
                        Long aaaUserID = (Long) syncReviewResultsRow.get("LINKED_UD_USER_ID");
                        Long discoveryUserID = (Long) syncReviewResultsRow.get("DISC_USER_ID");

                        // The new mapping row is added to the fetched DataObject so that the
                        // single update call below inserts it together with the status changes.
                        Row discUsrVsAaaUsrRow = new Row("APFDiscUserVsAAAUser");
                        discUsrVsAaaUsrRow.set("AAA_USER_ID", aaaUserID);
                        discUsrVsAaaUsrRow.set("APP_CONFIG_ID", appConfigID);
                        discUsrVsAaaUsrRow.set("DISCOVERED_USER_ID", discoveryUserID);
                        dataObject.addRow(discUsrVsAaaUsrRow);

                        syncReviewResultsRow.set("IS_LINKED", true);
                        syncReviewResultsRow.set("IS_DUPLICATE", false);
                        syncReviewResultsRow.set("SYNC_STATUS", APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
                        dataObject.updateRow(syncReviewResultsRow);

                        Criteria userSyncHistoryCriteria =
                                new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_REVIEW_RESULT_ID"), syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), QueryConstants.EQUAL);
                        // The inner join guarantees that a history row with the same
                        // SYNC_REVIEW_RESULT_ID exists in this batch.
                        Row userReviewResultsRow = dataObject.getRow("APFAppUserSyncHistoryDetails", userSyncHistoryCriteria);
                        userReviewResultsRow.set("STATUS", APFHistoryStatus.CREATED.getStatusCode());
                        dataObject.updateRow(userReviewResultsRow);
                    }
                    // One persistence call per batch writes the inserts and updates together. For
                    // example, 12,000 pending rows are written in batches of 5000, 5000 and 2000.
                    CommonUtil.getPersistence().update(dataObject);
                }
            } while (dataObject.containsTable("APFSyncReviewResults"));
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Sync::createMapping UD Entity ends"));
        } catch (Exception e) {
            handleException(APFSyncOperation.CREATE_MAPPING, "Exception while adding  mapping entry in APFDiscUserVsAaaUser table", e);
        }
    }

    /**
     * Removes APFDiscUserVsAAAUser rows for pending DELETE_MAPPING review results of this config
     * and history. It marks those results SUCCESS and their history rows DELETED. First, rows
     * whose linked user has this config as its primary source are switched to a DELETE operation.
     * Exceptions go to handleException.
     */
    void deleteEntityMapping() {
        int startIndex = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
            selectQuery.addJoin(new Join("APFSyncReviewResults", "APFAppUserSyncHistoryDetails", new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, Join.INNER_JOIN));
            // These inner joins drop review rows whose discovered user has no existing mapping or
            // no AaaUser row, so such rows are never fetched here.
            selectQuery.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser", new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            Criteria criteria =
                    new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), new Integer[]{APFSyncOperation.DELETE_MAPPING.getOperationCode()}, QueryConstants.IN).and(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL).and(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_HISTORY_ID"), syncHistoryId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
            selectQuery.addSelectColumn(Column.getColumn("APFAppUserSyncHistoryDetails", "*"));
            selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
            selectQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "*"));
            selectQuery.addSortColumn(new SortColumn(new Column("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"), true));

            DataObject dataObject;
            // Processed rows leave the result set in one of two ways: they become SUCCESS, or
            // handlePrimarySourceDeletion changes their OPERATION to DELETE. As a result the fixed
            // range keeps returning fresh rows until none remain.
            do {
                selectQuery.setRange(new Range(startIndex, BATCH_SIZE));
                dataObject = CommonUtil.getPersistence().get(selectQuery);

                // This must run before the DELETE_MAPPING filter below. Rows switched to DELETE
                // then keep their mapping and stay PENDING_REVIEW for user deletion.
                handlePrimarySourceDeletion(dataObject);
                Criteria deleteMappingCriteria = new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), APFSyncOperation.DELETE_MAPPING.getOperationCode(), QueryConstants.EQUAL);
                List<Object> discUserIds = DBUtil.getValuesFromDO(dataObject, "APFSyncReviewResults", "DISC_USER_ID", deleteMappingCriteria);
                // The deletion is limited to this app config's mappings, so the same discovered
                // user id mapped under another config is kept. If the batch is empty, the IN list
                // is empty too.
                dataObject.deleteRows("APFDiscUserVsAAAUser", new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "DISCOVERED_USER_ID"), discUserIds.toArray(), QueryConstants.IN).and(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL));

                List<Row> syncReviewResultRows = DBUtil.getListOfRows(dataObject, "APFSyncReviewResults", deleteMappingCriteria);

                for (Row row : syncReviewResultRows) {
                    row.set("SYNC_STATUS", APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
                    dataObject.updateRow(row);

                    Criteria userSyncHistoryCriteria =
                            new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_REVIEW_RESULT_ID"), row.get("SYNC_REVIEW_RESULT_ID"), QueryConstants.EQUAL);
                    Row userReviewResultsRow = dataObject.getRow("APFAppUserSyncHistoryDetails", userSyncHistoryCriteria);
                    userReviewResultsRow.set("STATUS", APFHistoryStatus.DELETED.getStatusCode());
                    dataObject.updateRow(userReviewResultsRow);
                }
                // This also persists the OPERATION changes made by handlePrimarySourceDeletion,
                // because they were applied to the same DataObject.
                CommonUtil.getPersistence().update(dataObject);
            } while (dataObject.containsTable("APFSyncReviewResults"));
        } catch (Exception e) {
            handleException(APFSyncOperation.DELETE_MAPPING, "Exception while deleting mapping entry in DiscUserVsAAAuser table", e);
        }
    }

    // Users whose primary source is this app config are switched from mapping deletion to user deletion.
    private void handlePrimarySourceDeletion(DataObject dataObject) throws Exception {
        // Walks every AaaUser row in the batch. Each one was reached through a mapping, so it
        // belongs to a DELETE_MAPPING review row.
        Iterator<?> iterator = dataObject.getRows("AaaUser");

        List<Long> aaaUserIDs = new ArrayList<>();

        while (iterator.hasNext()) {

            Row aaaUserRow = (Row) iterator.next();

            // Objects.equals also covers a null PRIMARY_APP_CONFIG_ID, which simply does not
            // match.
            if (Objects.equals(aaaUserRow.get("PRIMARY_APP_CONFIG_ID"), this.appConfigID)) {
                // Looks up the review row related to this user row inside the fetched DataObject.
                // It changes only the in-memory row, and the caller's update call persists it.
                Row syncReviewResultRow = dataObject.getRow("APFSyncReviewResults", aaaUserRow);

                syncReviewResultRow.set("OPERATION", APFSyncOperation.DELETE.getOperationCode());

                dataObject.updateRow(syncReviewResultRow);

                aaaUserIDs.add((Long) aaaUserRow.get("USER_ID"));
            }
        }

        // The collected ids are used only for logging, and nothing is logged when no user was
        // switched.
        if (!aaaUserIDs.isEmpty()) {
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(this.syncHistoryId, "Moving users to delete operation since the current appConfig is the primary source. AAA UserIDs being moved - " + aaaUserIDs));
        }
    }

    /**
     * Starts the creation, update and delete executors in that order, skipping any that are null.
     * Only the delete executor receives selectedObjects.
     */
    protected void startAllMgmtTasks() {
        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "APF Sync::startAllMgmtTasks starts"));
        if (mgmtFwCreationActionExecutor != null)
            mgmtFwCreationActionExecutor.initiateManagementTask();
        if (mgmtFwUpdateActionExecutor != null)
            mgmtFwUpdateActionExecutor.initiateManagementTask();
        if (mgmtFwDeleteActionExecutor != null) {
            mgmtFwDeleteActionExecutor.initiateManagementTask(selectedObjects);
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "APF ync::startAllMgmtTasks ends"));
        }
    }

    /**
     * Builds UD column values for a user from a buffer row. The account-linking attribute value is
     * read as a String, and a non-String value throws ClassCastException. Mapped attributes with a
     * null buffer value are left out.
     */
    public HashMap<String, Object> processAttributeValuesForUser(Row syncBufferRow) {
        HashMap<String, Object> attributeValues = new HashMap<>();
        String emailId = (String) syncBufferRow.get(accountLinkingConfig.getAppAttribute().getAttributeColumnName());

        attributeValues.put(accountLinkingConfig.getUdAttribute().getAttributeColumnName(), emailId);
        for (AttribMapping mapping : mappingAttributeDetails) {
            APFAttributeDTO udAttribModel = mapping.getUdAttribute();
            APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute();

            //Collecting only the values which is mapped.
            if (syncBufferRow.get(linkedAttribModel.getAttributeColumnName()) != null)
                attributeValues.put(udAttribModel.getAttributeColumnName(), syncBufferRow.get(linkedAttribModel.getAttributeColumnName()));
        }
        attributeValues.put("USER_NAME", emailId);
        attributeValues.put("LOGIN_NAME", emailId);
        attributeValues.put("EMAIL", emailId);
        return attributeValues;
    }

    /**
     * Generic form of the attribute builder. The linking value goes through String.valueOf, so a
     * null value becomes the text "null". Mapped values are copied even when null, so every mapped
     * UD column appears as a key.
     */
    public HashMap<String, Object> processAttributeValues(Row syncBufferRow) {
        HashMap<String, Object> attributeValues = new HashMap<>();
        String uniqueId = String.valueOf(syncBufferRow.get(accountLinkingConfig.getAppAttribute().getAttributeColumnName()));
        attributeValues.put(accountLinkingConfig.getUdAttribute().getAttributeColumnName(), uniqueId);
        for (AttribMapping mapping : mappingAttributeDetails) {
            APFAttributeDTO udAttribModel = mapping.getUdAttribute();
            APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute();
            attributeValues.put(udAttribModel.getAttributeColumnName(), syncBufferRow.get(linkedAttribModel.getAttributeColumnName()));
        }
        return attributeValues;
    }

    /**
     * Query for pending CREATE and RESTORATION review rows of this config and history that are not
     * duplicates. Each is joined to its buffer row through DISC_USER_ID = UNIQUE_ID, so a review
     * row without a buffer row is not returned.
     */
    public SelectQuery fetchQueryForUserCreation() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
        selectQuery.addJoin(new Join("APFSyncReviewResults", this.syncEntityBufferTableName, new String[]{"DISC_USER_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFAppUserSyncHistoryDetails", new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), new Integer[]{APFSyncOperation.CREATE.getOperationCode(), APFSyncOperation.RESTORATION.getOperationCode()}, QueryConstants.IN).and(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL).and(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"), false, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_HISTORY_ID"), syncHistoryId, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
        selectQuery.addSelectColumn(Column.getColumn(this.syncEntityBufferTableName, "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppUserSyncHistoryDetails", "*"));
        selectQuery.addSortColumn(new SortColumn(new Column("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"), true));
        return selectQuery;
    }

    /**
     * Query for pending UPDATE review rows of this history. The inner joins through
     * APFDiscUserVsAAAUser to AaaUser return only discovered users that are already linked to a
     * user, along with that user's columns.
     */
    public SelectQuery fetchQueryForUserModification() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFAppUserSyncHistoryDetails", new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser", new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"), new Integer[]{APFSyncOperation.UPDATE.getOperationCode()}, QueryConstants.IN).and(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL).and(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_HISTORY_ID"), syncHistoryId, QueryConstants.EQUAL));

        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppUserSyncHistoryDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "*"));
        selectQuery.addSortColumn(new SortColumn(new Column("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"), true));
        return selectQuery;
    }

    /**
     * No OPERATION condition is applied. The result therefore contains every pending review row of
     * this config and history that has a mapping and a user, whatever its operation. Mapping
     * columns are joined but not selected.
     */
    public SelectQuery fetchQueryForUserDeletion() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFAppUserSyncHistoryDetails", new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser", new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));

        // Restricted to the users of the current sync history.
        Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL).and(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_HISTORY_ID"), syncHistoryId, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppUserSyncHistoryDetails", "*"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
        selectQuery.addSortColumn(new SortColumn(new Column("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"), true));
        return selectQuery;
    }

    /**
     * Query for buffer groups of this config that are neither new nor deleted since the last sync
     * and that already map to an APFGroups row and a base table row. The mapping-attribute
     * criteria from the entity management handler are ANDed on top.
     */
    public SelectQuery fetchQueryForGroupModification() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(this.syncEntityBufferTableName));
        selectQuery.addJoin(new Join(syncEntityBufferTableName, "APFDiscGroupVsAPFGroup", new String[]{"UNIQUE_ID"}, new String[]{"DISCOVERED_GROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFDiscGroupVsAPFGroup", syncEntityBaseTableName, new String[]{"DISCOVERED_GROUP_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFDiscGroupVsAPFGroup", "APFGroups", new String[]{"APF_GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn(this.syncEntityBufferTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL).and(Column.getColumn(this.syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC"), false, QueryConstants.EQUAL).and(Column.getColumn(this.syncEntityBufferTableName, "IS_CREATED"), false, QueryConstants.EQUAL).and(Column.getColumn("APFDiscGroupVsAPFGroup", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL).and(Column.getColumn(this.syncEntityBaseTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
        // A copy of the mapping list is passed, so the handler cannot change this instance's list.
        Criteria mappingAttribCrit = APFSyncEntityMgmtHandler.getMappingAttribCriteriaForUpdates(this.syncEntityBufferTableName, new ArrayList<>(this.mappingAttributeDetails), this.accountLinkingConfig);
        criteria = criteria.and(mappingAttribCrit);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn("APFDiscGroupVsAPFGroup", "*"));
        selectQuery.addSelectColumn(Column.getColumn(this.syncEntityBaseTableName, "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFGroups", "*"));
        APFSyncEntityProcessUtil.addSyncEntityBufferSelectColumns(this.syncEntityBufferTableName, selectQuery, mappingAttributeDetails);
        // Results are ordered by the buffer UNIQUE_ID in ascending order.
        SortColumn sortColumn = new SortColumn(Column.getColumn(this.syncEntityBufferTableName, "UNIQUE_ID"), true);
        selectQuery.addSortColumn(sortColumn);
        return selectQuery;
    }

    /**
     * Query for buffer groups of this config flagged as deleted since the last sync, not newly
     * created, and still mapped to an APFGroups row. No sort column is set, so row order is not
     * defined.
     */
    public SelectQuery fetchQueryForGroupDeletion() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(syncEntityBufferTableName));
        selectQuery.addJoin(new Join(syncEntityBufferTableName, "APFDiscGroupVsAPFGroup", new String[]{"UNIQUE_ID"}, new String[]{"DISCOVERED_GROUP_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("APFDiscGroupVsAPFGroup", "APFGroups", new String[]{"APF_GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn(syncEntityBufferTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL).and(Column.getColumn(syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC"), true, QueryConstants.EQUAL).and(Column.getColumn(syncEntityBufferTableName, "IS_CREATED"), false, QueryConstants.EQUAL).and(Column.getColumn("APFDiscGroupVsAPFGroup", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(syncEntityBufferTableName, "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFDiscGroupVsAPFGroup", "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFGroups", "*"));
        return selectQuery;
    }

    /**
     * Query for buffer groups of this config flagged as created and not deleted. It has no joins,
     * so every buffer column is returned without any mapping data.
     */
    public SelectQuery fetchQueryForGroupCreation() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(syncEntityBufferTableName));
        Criteria criteria = new Criteria(Column.getColumn(syncEntityBufferTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(syncEntityBufferTableName, "IS_CREATED"), true, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn(syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC"), false, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(syncEntityBufferTableName, "*"));
        return selectQuery;
    }

    /**
     * Compares each mapped UD column of the group row with the buffer value after converting it to
     * the UD column's data type. It returns only the columns that differ. If an exception occurs,
     * it is logged and the columns collected so far are returned.
     */
    public JSONObject getModifiedAttributesForGroups(Row apfGroupRow, Row syncEntityBufferRow) {
        JSONObject updateAttributeValues = new JSONObject();
        try {

            for (AttribMapping mapping : mappingAttributeDetails) {
                APFAttributeDTO udAttribModel = mapping.getUdAttribute();
                APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute();
                APFColumDataType dataType = APFColumDataType.getColumDataTypeObject(udAttribModel.getDataTypeName());
                Object udAttributeValue = apfGroupRow.get(udAttribModel.getAttributeColumnName());
                Object bufferAttributeValue = APFSyncHandler.getDBCustomizedValue(syncEntityBufferRow.get(linkedAttribModel.getAttributeColumnName()), dataType);
                // A null buffer value is stored as JSONObject.NULL because org.json drops a key
                // that is put with a Java null. For example, a group value of "Sales" and a buffer
                // null yield {col: null}, while "Sales" compared with "Sales" adds nothing.
                if (!Objects.equals(udAttributeValue, bufferAttributeValue))
                    updateAttributeValues.put(udAttribModel.getAttributeColumnName(), bufferAttributeValue != null ? bufferAttributeValue : JSONObject.NULL);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryId, "Exception while getting Modified group Attributes"), e);
        }
        return updateAttributeValues;
    }

    /**
     * Sets one column to one value on every APFGroups row whose GROUP_ID is in the given
     * DataObject, using a single update statement. If the DataObject holds no groups, nothing is
     * sent. Failures are logged and rethrown wrapped.
     */
    public void updateDeleteOrDisableEntityData(DataObject deletedEntityDO, String updateColumnName, Object updateColumnValue) throws Exception {
        try {
            Object[] apfGroupIds = DBUtil.getValuesFromDO(deletedEntityDO, "APFGroups", "GROUP_ID");
            if (apfGroupIds.length > 0) {
                UpdateQuery updateQuery = new UpdateQueryImpl("APFGroups");
                updateQuery.setUpdateColumn(updateColumnName, updateColumnValue);
                Criteria updateCriteria = new Criteria(Column.getColumn("APFGroups", "GROUP_ID"), apfGroupIds, QueryConstants.IN);
                updateQuery.setCriteria(updateCriteria);
                CommonUtil.getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while update group delete/disable data in the product", e);
            throw new Exception("Exception while update group delete/disable data in the product", e);
        }

    }

    /**
     * Recounts MEMBERS_COUNT for every APFGroups row mapped under this config and saves all groups
     * in one update. It uses the user entity id looked up here, not the appEntityID field. Errors
     * are only logged and do not set isProvisioningFailed.
     */
    public void updateMembershipCount() {
        try {
            Long appEntityId = APFApplicationUtil.getAppEntityId(appConfigID, ApplicationConstants.APFEntityType.USER);
            SelectQuery apfGroupQuery = getQueryForGrpMembershipCount(appEntityId);
            DataObject groupDO = CommonUtil.getPersistence().get(apfGroupQuery);
            Iterator<Row> apfGroupRows = groupDO.getRows("APFGroups");

            while (apfGroupRows.hasNext()) {

                Row apfGroupRow = apfGroupRows.next();

                // Finds the mapping row of this group in the fetched data. Its DISCOVERED_GROUP_ID
                // is the key that member rows point to.
                Row discvsApfGroupsRow = groupDO.getRow("APFDiscGroupVsAPFGroup", new Criteria(Column.getColumn("APFDiscGroupVsAPFGroup", "APF_GROUP_ID"), apfGroupRow.get("GROUP_ID"), QueryConstants.EQUAL));

                Criteria groupMemberCri = new Criteria(Column.getColumn("APFDiscZohoGroupMemberDetails", "FRONTLINK_OBJECT_ID"), (Long) discvsApfGroupsRow.get("DISCOVERED_GROUP_ID"), QueryConstants.EQUAL);
                // Counts member rows already loaded through the left join. For example, a group
                // whose discovered id has three user-type member rows gets MEMBERS_COUNT 3, and a
                // group with none gets 0.
                apfGroupRow.set("MEMBERS_COUNT", DBUtil.getListOfRows(groupDO, "APFDiscZohoGroupMemberDetails", groupMemberCri).size());
                groupDO.updateRow(apfGroupRow);
            }
            CommonUtil.getPersistence().update(groupDO);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryId, "exception while updating group membership"), e);
        }
    }

    /**
     * Loads each mapped group of this config together with its mapping row and its member rows, if
     * any.
     */
    private SelectQuery getQueryForGrpMembershipCount(Long appEntityId) {
        SelectQuery grpMembershipQuery = new SelectQueryImpl(Table.getTable("APFGroups"));

        grpMembershipQuery.addJoin(new Join("APFGroups", "APFDiscGroupVsAPFGroup", new String[]{"GROUP_ID"}, new String[]{"APF_GROUP_ID"}, Join.INNER_JOIN));
        // The join limits members to rows whose backlink object type is the user entity ID.
        grpMembershipQuery.addJoin(new Join("APFDiscGroupVsAPFGroup", "APFDiscZohoGroupMemberDetails", new Criteria(Column.getColumn("APFDiscGroupVsAPFGroup", "DISCOVERED_GROUP_ID"), Column.getColumn("APFDiscZohoGroupMemberDetails", "FRONTLINK_OBJECT_ID"), QueryConstants.EQUAL).and(Column.getColumn("APFDiscZohoGroupMemberDetails", "BACKLINK_OBJECT_TYPE"), appEntityId, QueryConstants.EQUAL), Join.LEFT_JOIN));

        // The config filter is applied in WHERE, while the member condition stays in the LEFT
        // JOIN. This way, groups without matching members are kept and counted as zero.
        Criteria criteria = new Criteria(Column.getColumn("APFDiscGroupVsAPFGroup", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);

        grpMembershipQuery.setCriteria(criteria);
        grpMembershipQuery.addSelectColumn(Column.getColumn("APFDiscGroupVsAPFGroup", "MAPPING_ID"));
        grpMembershipQuery.addSelectColumn(Column.getColumn("APFDiscGroupVsAPFGroup", "DISCOVERED_GROUP_ID"));
        grpMembershipQuery.addSelectColumn(Column.getColumn("APFDiscGroupVsAPFGroup", "APF_GROUP_ID"));

        grpMembershipQuery.addSelectColumn(Column.getColumn("APFDiscZohoGroupMemberDetails", "UNIQUE_ID"));
        grpMembershipQuery.addSelectColumn(Column.getColumn("APFDiscZohoGroupMemberDetails", "FRONTLINK_OBJECT_ID"));

        grpMembershipQuery.addSelectColumn(Column.getColumn("APFGroups", "*"));

        return grpMembershipQuery;
    }

    /**
     * Shared failure path for the batched helpers. It logs with the history id, sets the flag that
     * makes start throw, and asks the sync handler to record a failure for this config and
     * operation.
     */
    public void handleException(APFSyncOperation apfSyncOperation, String errorMessage, Throwable e) {
        LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(this.syncHistoryId, errorMessage), e);
        this.isProvisioningFailed = true;
        APFSyncHandler.updateReviewResultsForFailure(this.appConfigID, apfSyncOperation);
    }
}
