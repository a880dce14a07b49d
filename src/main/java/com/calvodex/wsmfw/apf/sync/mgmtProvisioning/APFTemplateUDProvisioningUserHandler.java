/*
 * Provisions users from template-driven management operations and from the sync review screen. It
 * keeps AaaUser rows, APFDiscUserVsAAAUser mappings and APFSyncReviewResults rows in step with the
 * IAM user API. For each template record, processSyncForEachRecord writes a discovery row, and
 * processUDProvisioning then picks a sync operation code and passes it to processAndUpdateAaaUser.
 * That method calls the IAM API, edits one shared DataObject and queues orchestration input in
 * inherited maps and lists. postOperation must run after a batch: it caches the new-user map,
 * triggers orchestration and product hooks from the queued data, and then empties those
 * collections. processUsersFromReview and ignoreUsersFromReview first move the chosen review rows
 * to IN_PROGRESS, then process or ignore them and persist the result.
 */
package com.calvodex.wsmfw.apf.sync.mgmtProvisioning;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.Address;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.ids.selfservice.passwordpolicy.PasswordGenerator;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.integration.handler.APFEntityAssignmentHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.mgmtfw.utils.TemplateDataFileHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.APFDFSZuidVsAaaUserIdService;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.util.APFSyncReviewUtil;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.APFZohoDirectoryRole;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.AuthHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The orchestration maps (orchInputCreationMap, orchInputUpdateMap, orchInputDisableMap,
 * orchInputDeleteMap), the createdZuids, deletedZuids and zuidVsUserStatusMap collections,
 * userAPI, zdProperties, rb and the template attribute lists are not declared here, so they come
 * from the parent handler. Every operation method in this class reads or fills them.
 */
public class APFTemplateUDProvisioningUserHandler extends APFTemplateUDProvisioningHandler {

    /**
     * Filled only in the CREATE and RESTORATION branch, and only when a management unique ID is
     * given, with that ID mapped to the USER_ID generated for the new AaaUser row. postOperation
     * publishes it to the cache when it has entries, under a name built from taskId.
     */
    HashMap<Long, Long> mgmtUniqueIdVsUserIdToBeInserted = new HashMap<>();

    /**
     * Unlike the three-argument constructor, this one does not call setIAMApis itself.
     */
    public APFTemplateUDProvisioningUserHandler() {
    }

    /**
     * Empty here, so the call in processUsersFromReview that passes the default creation and
     * modification template IDs has no effect in this class.
     */
    @Override
    public void initiateTemplate(Long creationTemplateId, Long modificationId) throws Exception {
    }

    /**
     * setIAMApis runs only after the parent constructor has stored the app config, entity and
     * template flag, so the API setup can read them.
     */
    public APFTemplateUDProvisioningUserHandler(Long appConfigId, Long appEntityId, boolean isZohoAvailableInTemplate) {
        super(appConfigId, appEntityId, isZohoAvailableInTemplate);
        setIAMApis();
    }

    /**
     * Only delegates to the parent. It stays overridable for handlers that need different API
     * wiring.
     */
    @Override
    public void setIAMApis() {
        super.setIAMApis();
    }

    /**
     * addEntryInDiscoveryTable returns null when it writes no discovery row, and then the record
     * is skipped entirely. Otherwise the sync table entry for the row is refreshed before
     * provisioning decides what to do with the user.
     */
    @Override
    public void processSyncForEachRecord(JSONObject dataAsJSONObject, Object uniqueId, Long mgmtUniqueId) throws Exception {
        Row discoveryRow = addEntryInDiscoveryTable(uniqueId, dataAsJSONObject);
        if(discoveryRow != null) {
            removeAndAddSyncTableEntry(discoveryRow, apfAppEntity);
            processUDProvisioning(discoveryRow, dataAsJSONObject, mgmtUniqueId);
        }
    }

    /**
     * Renames UD attribute keys to directory attribute names through udToZDAttributeNameList. The
     * cast requires the parent conversion to hand back a HashMap; any other Map type would raise
     * ClassCastException. The isUpdate flag is not read.
     */
    public HashMap<String, Object> processTemplateData(Map<String, Object> attributeMap, boolean isUpdate) throws Exception {
        return (HashMap<String, Object>) convertAttrsFromUDtoZoho(attributeMap, udToZDAttributeNameList);
    }

    /**
     * Chooses the sync operation for one discovery row and persists the outcome in one DataObject
     * update. With no AaaUser row, it links to an existing user (CREATE_MAPPING) or builds a new
     * one (CREATE). With an existing row, a deleted discovery row gives DELETE when this app
     * config is the primary source and DELETE_MAPPING otherwise. A live row whose primary source
     * is this app config gives DISABLE for CHANGE_USER_STATUS and UPDATE otherwise. An existing
     * user owned by another primary source needs no operation, and its review row is marked
     * SUCCESS.
     */
    @Override
    public void processUDProvisioning(Row discoveryRow, JSONObject dataAsJSONObject, Long mgmtUniqueid) {
        Long discUserID = (Long) discoveryRow.get("UNIQUE_ID");
        boolean isReviewResultsPresent = true, isAaaUserPresent = true;
        boolean needUDOperation = false;
        try {
            // Joins AaaUser to the disc-user mapping by this discovery row's UNIQUE_ID and keeps
            // only rows with IS_DELETED false. The returned DataObject is reused as the write
            // buffer for the AaaUser, mapping and review rows, which are saved together at the
            // end.
            SelectQuery query = this.getAaaUserDataQuery(appConfigId, discoveryRow.get("UNIQUE_ID").toString());
            DataObject userDO = CommonUtil.getPersistence().get(query);
            // Builds a column-name-to-value map from the linking attributes and the
            // directory-to-UD attribute mappings. It is used as AaaUser column values and later as
            // the orchestration input payload.
            Map<String, Object> attributeValues = populateAttributeValues(this.linkingAttributes, this.directoryToUDAttributeList, discoveryRow);

            // A CREATION request for a discovery row that already maps to a live AaaUser stops
            // here. No review row is written and nothing is persisted.
            if(mgmtOperation.equalsIgnoreCase("CREATION") && userDO.containsTable("AaaUser")) {
                LOGGER.severe("User already present in AAAUser");
                return;
            }
            // An existing review row for this discovery user is reused and later updated. If there
            // is none, a new one is built and the flag switches the final write to addRow.
            Row syncResultsRow = DBUtil.getFirstRow("APFSyncReviewResults", new Criteria(Column.getColumn("APFSyncReviewResults", "DISC_USER_ID"), discoveryRow.get("UNIQUE_ID"), 0));
            if (syncResultsRow == null) {
                isReviewResultsPresent = false;
                syncResultsRow = getNewSyncResultsRow(this.appConfigId, discUserID, this.udAppConfigId);
            }

            Row aaaUserRow;
            // With no live AaaUser both flags go false and a fresh review row replaces any row
            // found above, so the final step always adds a new review row in this branch.
            if (!userDO.containsTable("AaaUser")) {
                isAaaUserPresent = false;
                isReviewResultsPresent = false;
                syncResultsRow = getNewSyncResultsRow(this.appConfigId, discUserID, this.udAppConfigId);
                // Returns a row holding the AaaUser to link to, or null when no candidate exists.
                // The result decides between CREATE_MAPPING and CREATE.
                aaaUserRow = checkForLinking(discoveryRow, mgmtUniqueid);
                if (aaaUserRow != null) {
                    LOGGER.log(Level.INFO, " [Entity Operation from Template] sync operation is : createMapping");
                    syncResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.CREATE_MAPPING.getOperationCode());
                } else {
                    // Passing null makes getAaaUserRow start a new AaaUser row filled from the
                    // attribute values; USER_ID is generated later in handleCreatedUser.
                    aaaUserRow = getAaaUserRow(attributeValues, null);
                    syncResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.CREATE.getOperationCode());
                    LOGGER.log(Level.INFO, "[Entity Operation from Template] sync operation is : create");
                }
                needUDOperation = true;
            } else {
                aaaUserRow = (Row) userDO.getFirstRow("AaaUser");
                // The existing row is changed in place with the template values, so the returned
                // reference is not needed.
                getAaaUserRow(attributeValues, aaaUserRow);
                if((Boolean) discoveryRow.get("IS_DELETED")) {
                    if(aaaUserRow.get("PRIMARY_APP_CONFIG_ID").equals(this.appConfigId)) {
                        syncResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.DELETE.getOperationCode());
                        needUDOperation = true;
                        LOGGER.log(Level.INFO, " [Entity Operation from Template] sync operation is : DELETE");
                    } else {
                        syncResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.DELETE_MAPPING.getOperationCode());
                        needUDOperation = true;
                        LOGGER.log(Level.INFO, " [Entity Operation from Template] sync operation is : DELETE_MAPPING");
                    }
                } else if(aaaUserRow.get("PRIMARY_APP_CONFIG_ID").equals(this.appConfigId)) {
                    if (mgmtOperation != null && mgmtOperation.equalsIgnoreCase("CHANGE_USER_STATUS")) {
                        syncResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.DISABLE.getOperationCode());
                        needUDOperation = true;
                        LOGGER.log(Level.INFO, "[Entity Operation from Template] sync operation is : user status update");
                    } else {
                        syncResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.UPDATE.getOperationCode());
                        needUDOperation = true;
                        LOGGER.log(Level.INFO, "[Entity Operation from Template] sync operation is : UPDATE");
                    }
                }
            }
            // Without an operation the IAM API and AaaUser row are left untouched; only the review
            // row is marked SUCCESS.
            if(needUDOperation) {
                processAndUpdateAaaUser(userDO, mgmtUniqueid, syncResultsRow, aaaUserRow, attributeValues, dataAsJSONObject, isAaaUserPresent);
            } else {
                syncResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
            }

            // The review row found at the lookup above is updated; a newly built one is added.
            // Using the wrong call for either would fail in the DataObject.
            if (isReviewResultsPresent) {
                userDO.updateRow(syncResultsRow);
            } else {
                userDO.addRow(syncResultsRow);
            }
            // One persistence update commits the AaaUser edits, mapping changes, deleted
            // attribute-detail rows and the review row together.
            CommonUtil.getPersistence().update(userDO);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "An Exception occured while setting Sync Operation", t);
        }
    }

    /**
     * Runs once after a batch of records. It must follow the processing calls because it reads
     * everything they queued. The finally block empties every queued collection whether or not a
     * step fails, so the next batch starts from empty maps and lists.
     */
    @Override
    public void postOperation() {

        try {
            if(!mgmtUniqueIdVsUserIdToBeInserted.isEmpty()) {
                // Only a non-empty map is cached, so a batch that created no users leaves the
                // cache entry for this taskId alone.
                CacheHandler.put(APFTemplateUDProvisioningUtil.getCacheNameForMgmtIdVsAaaEntityId(this.taskId), mgmtUniqueIdVsUserIdToBeInserted);
            }
            // The IAM calls made while processing clear the thread's current auth header and token
            // type. Setting the saved authHeader and tokenType again here comes before the
            // orchestration and product hook calls.
            setExistingAuthHeaderAndTokenType();
            triggerOrchestration();
            triggerProductHook();

            if(!createdZuids.isEmpty()) {
                // The app type comes from primaryAppConfigId when it is set and from appConfigId
                // otherwise.
                ApplicationConstants.APFAppType apfAppType = APFSyncUtil.getAppConfigOffAppType((primaryAppConfigId != null) ? primaryAppConfigId : appConfigId);
                Map<ApplicationConstants.APFAppType, List<Long>> appTypeVsZuidList = new HashMap<ApplicationConstants.APFAppType, List<Long>>();
                appTypeVsZuidList.put(apfAppType, createdZuids);
                APFProductImplHandler.handleUserCreation(apfAppType, apfAppType, orchInputCreationMap);
                createdZuids = new ArrayList<Long>();
            }

            // Deleted users are first passed to the product deletion hook and then unassigned from
            // their apps, both by ZUID.
            if(!deletedZuids.isEmpty()) {
                APFProductImplHandler.handleUserDeletion(deletedZuids);
                APFEntityAssignmentHandler.unassignAppForUsers(deletedZuids);
                deletedZuids = new ArrayList<Long>();
            }

            // Status changes are sent to the product hook only for CHANGE_USER_STATUS operations,
            // even though UPDATE and DISABLE both fill zuidVsUserStatusMap.
            if(mgmtOperation.equalsIgnoreCase("CHANGE_USER_STATUS") && !zuidVsUserStatusMap.isEmpty()) {
                APFProductImplHandler.handleUserStatusUpdate(zuidVsUserStatusMap);
                zuidVsUserStatusMap = new HashMap<Long, String>();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while post operation after user creation");
        } finally {
            zuidVsUserStatusMap = new HashMap<Long, String>();
            deletedZuids = new ArrayList<Long>();
            createdZuids = new ArrayList <Long>();
            orchInputCreationMap = new HashMap<>();
            orchInputUpdateMap = new HashMap<>();
            orchInputDisableMap = new HashMap<>();
            orchInputDeleteMap = new HashMap<>();
        }
    }

    /**
     * Updates queued by UPDATE and by handleDisableOperation share orchInputUpdateMap, so status
     * changes reach this hook too. An empty map makes no call.
     */
    private void triggerProductHook() {
        if(orchInputUpdateMap.isEmpty()) {
            return;
        }
        APFProductImplHandler.handleUserUpdation(orchInputUpdateMap);
    }

    /**
     * Installs the handler's saved authHeader and tokenType as the current values for this thread.
     */
    public void setExistingAuthHeaderAndTokenType() {
        IAMUtil.setCurrentAuthHeader(authHeader);
        IAMUtil.setCurrentTokenType(tokenType);
    }

    /**
     * One reference name is shared by all four batches. Because batchIndex is always 1, the name
     * is "BATCH_1_" followed by a random UUID. Each non-empty map gets its own container named
     * from the current time, appConfigId and an operation code. Disable input uses the UPDATE code
     * and the SYNC_USER_UPDATE flow, and also passes appConfigId. A failure in any batch is logged
     * and skips the batches after it.
     */
    private void triggerOrchestration() {
        try {
            int batchIndex = 1;
            String refName = "BATCH_" + batchIndex + "_" + UUID.randomUUID();
            if(!orchInputCreationMap.isEmpty()) {
                String containerName = APFSyncUtil.createContainerForOrchestration(System.currentTimeMillis(), appConfigId, SyncConstants.APFSyncOperation.CREATE.getOperationCode());
                APFSyncUtil.triggerOrchestration(orchInputCreationMap, ApplicationConstants.APFEntityType.USER.getEntityTypeName(), containerName, refName, "SYNC_USER_CREATION");
            }

            if(!orchInputUpdateMap.isEmpty()) {
                String containerName = APFSyncUtil.createContainerForOrchestration(System.currentTimeMillis(), appConfigId, SyncConstants.APFSyncOperation.UPDATE.getOperationCode());
                APFSyncUtil.triggerOrchestration(orchInputUpdateMap, ApplicationConstants.APFEntityType.USER.getEntityTypeName(), containerName, refName, "SYNC_USER_UPDATE");
            }

            if(!orchInputDisableMap.isEmpty()) {
                String containerName = APFSyncUtil.createContainerForOrchestration(System.currentTimeMillis(), appConfigId, SyncConstants.APFSyncOperation.UPDATE.getOperationCode());
                APFSyncUtil.triggerOrchestration(orchInputDisableMap, ApplicationConstants.APFEntityType.USER.getEntityTypeName(), containerName, refName, "SYNC_USER_UPDATE", appConfigId);
            }

            if(!orchInputDeleteMap.isEmpty()) {
                String containerName = APFSyncUtil.createContainerForOrchestration(System.currentTimeMillis(), appConfigId, SyncConstants.APFSyncOperation.DELETE.getOperationCode());
                APFSyncUtil.triggerOrchestration(orchInputDeleteMap, ApplicationConstants.APFEntityType.USER.getEntityTypeName(), containerName, refName, "DELETE_USER");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "APFOrchestration :: Exception occurred while triggering orchestration from post operation", e);
        }
    }

    /**
     * For CREATION the unique ID is written into the JSON under the unique attribute before the
     * discovery DataObject is built. For any other operation the unique ID is read as an AaaUser
     * USER_ID string, and the discovery rows come through its mapping.
     */
    @Override
    public DataObject getDiscTableRow(JSONObject dataAsJson, Object uniqueId) {
        DataObject discTableDO = null;
        try {
            if(mgmtOperation.equalsIgnoreCase("CREATION")) {
                dataAsJson.put(uniqueAttribute.getAttributeName(), uniqueId);
                discTableDO = getDiscDO(dataAsJson, uniqueAttribute, apfAppEntity);
            } else {
                // The uniqueId must be a String holding a number. Another type or a non-numeric
                // value throws, and that exception lands in the catch below.
                discTableDO = getDiscTableRowFromAAAUser(Long.parseLong((String) uniqueId), apfAppEntity, appConfigId);
                if(discTableDO == null || discTableDO.isEmpty()) {
                    throw new APFException("Disc Row is null when user is updating");
                }
            }
            return discTableDO;
        } catch (Exception e) {
            // Only the missing discovery row case escapes, wrapped in a RuntimeException. Every
            // other exception ends in the return below, which yields whatever discTableDO held,
            // often null.
            if(e.getMessage() != null && e.getMessage().contains("Disc Row is null when user is updating")) {
                throw new RuntimeException(e);
            }
        }
        return discTableDO;
    }

    /**
     * Walks from the entity's base table through the mapping table to AaaUser and keeps rows for
     * the given USER_ID and app config. It returns the DataObject when it has rows and null when
     * it is empty or the query fails.
     */
    public static DataObject getDiscTableRowFromAAAUser(Long aaaUserId, APFAppEntity apfAppEntity, Long appConfigId) {
        try {
            SelectQuery discTableSQ = (SelectQuery) new SelectQueryImpl(Table.getTable(apfAppEntity.getBaseTableName()));
            discTableSQ.addJoin(new Join(apfAppEntity.getBaseTableName(), "APFDiscUserVsAAAUser", new String[]{"UNIQUE_ID"}, new String[]{"DISCOVERED_USER_ID"}, 1));
            discTableSQ.addJoin(new Join(Table.getTable("APFDiscUserVsAAAUser"), Table.getTable("AaaUser"), new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, 1));
            // A null table with "*" selects every column of every joined table, so the mapping and
            // AaaUser rows come back with the discovery row.
            discTableSQ.addSelectColumn(Column.getColumn((String)null, "*"));
            Criteria discUserCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), aaaUserId, 0);
            discUserCriteria = discUserCriteria.and(new Criteria(Column.getColumn(apfAppEntity.getBaseTableName(), "APP_CONFIG_ID"), appConfigId, 0));
            discTableSQ.setCriteria(discUserCriteria);
            DataObject discRowDO = CommonUtil.getPersistence().get(discTableSQ);
            if (!discRowDO.isEmpty()) {
                return discRowDO;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A precomputed entry in mgmtUniqueIdVsAaaEntityId wins. For example, mgmtUniqueId 42 mapped
     * to 1001 gives a stub row holding only USER_ID 1001, which is all that addLinkingToUser
     * reads. Otherwise the discovery row's linking column value is matched against non-deleted
     * AaaUser USER_NAME values, and the first match is returned.
     */
    private Row checkForLinking(Row discoveryRow, Long mgmtUniqueId) throws Exception {
        if(mgmtUniqueId != null && mgmtUniqueIdVsAaaEntityId != null && mgmtUniqueIdVsAaaEntityId.containsKey(mgmtUniqueId)) {
            Row tempAaaUserRow = new Row("AaaUser");
            tempAaaUserRow.set("USER_ID", mgmtUniqueIdVsAaaEntityId.get(mgmtUniqueId));
            return tempAaaUserRow;
        }
        String linkingValue = (String) discoveryRow.get(this.linkingAttributes.getAppAttribute().getAttributeColumnName());
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_NAME"), linkingValue, 0, false).and(Column.getColumn("AaaUser", "IS_DELETED"), false, 0);
        DataObject userDO = CommonUtil.getPersistence().get("AaaUser", criteria);
        if(!userDO.containsTable("AaaUser")) {
            return null;
        }
        return userDO.getFirstRow("AaaUser");
    }

    /**
     * Selects the AaaUser columns the operation choice needs, plus every mapping column, for one
     * discovery user ID. A value that is not a parseable long throws NumberFormatException here.
     */
    private SelectQuery getAaaUserDataQuery(Long appConfigId, String uniqueColumnValue) {
        SelectQuery query = new SelectQueryImpl( new Table("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "PRIMARY_APP_CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_NAME"));
        query.addSelectColumn(Column.getColumn("AaaUser", "IS_DELETED"));
        query.addSelectColumn(Column.getColumn("AaaUser", "IS_USER_LICENSED"));
        query.addSelectColumn(Column.getColumn("AaaUser", "IS_DOMAIN_VERIFIED"));
        query.addSelectColumn(Column.getColumn("AaaUser", "ZUID"));
        query.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "*"));
        query.setCriteria(
                new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "DISCOVERED_USER_ID"),
                        Long.parseLong(uniqueColumnValue), 0).
                        and(Column.getColumn("AaaUser", "IS_DELETED"), false, 0));
        query.addJoin(new Join("AaaUser", "APFDiscUserVsAAAUser", new String[]{"USER_ID"}, new String[]{"AAA_USER_ID"}, 1));
        return query;
    }

    /**
     * Copies every entry of the attribute map onto the row, so each key must be an AaaUser column
     * name. A null row argument produces a new AaaUser row, and a given row is changed and
     * returned.
     */
    private Row getAaaUserRow(Map<String, Object> attributeValues, Row aaaUserRow) {

        if(aaaUserRow == null) {
            aaaUserRow = new Row("AaaUser");
        }
        for(String columName : attributeValues.keySet()) {
            aaaUserRow.set(columName, attributeValues.get(columName));
        }
        return aaaUserRow;
    }

    /**
     * OPERATION and SYNC_STATUS are not set here. Every caller sets OPERATION right after, and
     * SYNC_STATUS is set during processing.
     */
    private Row getNewSyncResultsRow(Long appConfigId, Long discUserID, Long udAppConfigId) {
        Row syncResultsRow = new Row("APFSyncReviewResults");
        syncResultsRow.set("LINKED_APP_CONFIG_ID", appConfigId);
        syncResultsRow.set("DISC_USER_ID", discUserID);
        syncResultsRow.set("IS_DUPLICATE", false);
        syncResultsRow.set("IS_LINKED", false);
        syncResultsRow.set("UD_APP_CONFIG_ID", udAppConfigId);
        return syncResultsRow;
    }

    /**
     * Runs the IAM and database side of one review row's operation. SUCCESS is set first, so only
     * failure paths change the status. The method edits userDO and the review row but does not
     * persist them; the caller must. Any exception marks the row FAILED with the server-error
     * remark and is not rethrown.
     */
    private void processAndUpdateAaaUser(DataObject userDO, Long mgmtUniqueId, Row syncReviewResultsRow, Row aaaUserRow, Map<String, Object> attributeValues, JSONObject dataAsJSONObject, boolean isAaaUserPresent) {
        try {
            SyncConstants.APFSyncOperation syncOperation = SyncConstants.APFSyncOperation.getOperation((Integer) syncReviewResultsRow.get("OPERATION"));
            syncReviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
            Long discUserID = (Long) syncReviewResultsRow.get("DISC_USER_ID");
            LOGGER.log(Level.INFO, "Processing starts for reviewResultID:" + syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID") + " discUserID:" + discUserID + " Sync Operation:" + syncOperation);
            switch (syncOperation) {
                case CREATE:
                case RESTORATION: {
                    // Both CREATE and RESTORATION need a password, either taken from the record's
                    // password attribute or newly generated.
                    String password = getOrGeneratePassword(dataAsJSONObject);
                    Long zuid;
                    // The IAM user is created here only when the template does not carry the
                    // directory and the handler is application-specific. In every other case the
                    // ZUID must already be in the attribute values; if it is missing, the lookup
                    // throws and the catch marks the row FAILED.
                    if (!isZohoAvailableInTemplate && isApplicationSpecific) {
                        zuid = createIAMUser(syncReviewResultsRow, attributeValues, udToZDAttributeNameList, aaaUserRow, password);
                        aaaUserRow.set("IS_USER_FROM_ZOHO_SYNC", false);
                    } else {
                        zuid = Long.parseLong(attributeValues.get("ZUID").toString());
                    }
                    if (zuid != null) {
                        Map<Long, Object> orchCreationInput = handleCreatedUser(userDO, aaaUserRow, password, syncReviewResultsRow, attributeValues, dataAsJSONObject, appConfigId, discUserID, zuid, isAaaUserPresent);
                        // handleCreatedUser returns a map with exactly one entry, keyed by the
                        // generated USER_ID. That entry is copied into the batch's creation
                        // orchestration input.
                        orchInputCreationMap.put(orchCreationInput.entrySet().iterator().next().getKey(), orchCreationInput.entrySet().iterator().next().getValue());
                        // Review-driven calls pass null here, so only template runs record the
                        // management-ID-to-user mapping.
                        if(mgmtUniqueId != null) {
                            mgmtUniqueIdVsUserIdToBeInserted.put(mgmtUniqueId, (Long) aaaUserRow.get("USER_ID"));
                        }
                    } else {
                        LOGGER.severe("[Entity Operation from Template] user creation failed");
                        syncReviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.FAILED.getStatusCode());
                    }
                    break;
                }
                // The IAM profile is pushed only under the same template and application-specific
                // conditions as creation. Otherwise updateFailedRemark stays null, and only the
                // local rows are updated.
                case UPDATE: {
                    String updateFailedRemark = null;
                    if (!isZohoAvailableInTemplate && isApplicationSpecific) {
                        updateFailedRemark = updateIAMUser((Long) aaaUserRow.get("ZUID"), attributeValues, udToZDAttributeNameList);
                    }

                    // updateIAMUser returns null when no error was collected, so only a non-blank
                    // message counts as failure.
                    if (updateFailedRemark == null || updateFailedRemark.trim().isEmpty()) {
                        aaaUserRow = getAaaUserRow(attributeValues, aaaUserRow);
                        // Fetching the user afterwards supplies the IAM last-modified time, which
                        // is stored with the update.
                        User user = getUserAPI((Long) aaaUserRow.get("ZUID"));
                        attributeValues.put("LAST_UPDATED_TIME", user.getLastModifiedTime());

                        // The status is recorded by ZUID so postOperation can send it to the
                        // product status hook.
                        zuidVsUserStatusMap.put((Long) aaaUserRow.get("ZUID"), (String) aaaUserRow.get("STATUS"));
                        userDO.updateRow(aaaUserRow);
                        APFSyncHandler.updateUserInZDBaseTables(attributeValues, udToZDAttributeNameList, (Long) this.zdProperties.get("APP_CONFIG_ID"), (Long) aaaUserRow.get("USER_ID"), syncOperation);
                        this.orchInputUpdateMap.put((Long) aaaUserRow.get("USER_ID"), attributeValues);

                        // Deleting this review result's attribute detail rows from userDO means
                        // they are removed when the caller persists it.
                        userDO.deleteRows("APFSyncReviewResultsAttribDetails", new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails", "SYNC_REVIEW_RESULT_ID"), syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), 0));
                    } else {
                        LOGGER.severe("[Entity Operation from Template] user modification failed failed");
                        syncReviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.FAILED.getStatusCode());
                        syncReviewResultsRow.set("Remarks", rb.getString(updateFailedRemark));
                    }
                    break;
                }
                // The target status comes from the STATUS attribute. "ACTIVE", in any letter case,
                // activates the IAM user, and any other value such as "INACTIVE" deactivates it.
                // The IAM call happens only when the template does not carry the directory;
                // otherwise isUserStatusChanged stays true and only local rows change.
                case DISABLE: {
                    boolean isUserStatusChanged = true;
                    String userStatus = attributeValues.get("STATUS").toString();
                    if (!isZohoAvailableInTemplate) {
                        // The current auth header and token type are cleared before the IAM call,
                        // and postOperation sets the saved values again.
                        IAMUtil.setCurrentAuthHeader(null);
                        IAMUtil.setCurrentTokenType(null);
                        isUserStatusChanged = this.userAPI.activateUser((Long) aaaUserRow.get("ZUID"), userStatus.equalsIgnoreCase("ACTIVE"));
                    }

                    if (isUserStatusChanged) {
                        aaaUserRow.set("STATUS", userStatus);
                        zuidVsUserStatusMap.put((Long) aaaUserRow.get("ZUID"), (String) aaaUserRow.get("STATUS"));
                        userDO.updateRow(aaaUserRow);
                        User user = getUserAPI((Long) aaaUserRow.get("ZUID"));
                        APFSyncHandler.updateUserOffBoardingStatusInZD((Long) this.zdProperties.get("APP_CONFIG_ID"), (Long) aaaUserRow.get("USER_ID"), syncOperation, user.getLastModifiedTime(), userStatus.equalsIgnoreCase("ACTIVE"));
                        // Queues a STATUS-only update for orchestration under the user's USER_ID.
                        handleDisableOperation((Long) aaaUserRow.get("USER_ID"), userStatus);
                    } else {
                        LOGGER.severe("[Entity Operation from Template] user disable failed");
                        syncReviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.FAILED.getStatusCode());
                        syncReviewResultsRow.set("Remarks", this.rb.getString("appfw.universal-directory.review.remarks.failure.server-error"));
                    }
                    break;
                }
                // This case deletes the user when this app config is the user's primary source,
                // and the OPERATION is rewritten to DELETE. When neither condition on the else-if
                // holds, the case also goes on to delete the user, meaning the template carries
                // the directory and this app config is the directory's own. In all other cases
                // only this app config's mapping row is removed.
                case DELETE_MAPPING: {
                    Long primaryAppConfigID = (Long) aaaUserRow.get("PRIMARY_APP_CONFIG_ID");
                    if (primaryAppConfigID.equals(this.appConfigId)) {
                        LOGGER.log(Level.INFO, "Moving user to deletion status since the current appConfig is the primary source. AAAUserID - " + (Long) aaaUserRow.get("USER_ID"));
                        syncReviewResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.DELETE.getOperationCode());
                    } else if (!this.isZohoAvailableInTemplate || !this.appConfigId.equals(this.zdProperties.get("APP_CONFIG_ID"))) {
                        LOGGER.log(Level.INFO, "Deleting mapping for AAAUserID - " + (Long) aaaUserRow.get("USER_ID"));
                        // The mapping row is looked up inside userDO, so it must have been loaded
                        // by the caller's query. Here it is matched only by APP_CONFIG_ID.
                        Row apfDiscUserVsAAAuserRow = userDO.getRow("APFDiscUserVsAAAUser", new Criteria(new Column("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), this.appConfigId, 0));
                        userDO.deleteRow(apfDiscUserVsAAAuserRow);
                        break;
                    }
                    // falls through: the user itself is deleted
                }
                // The IAM user is deleted only when the template does not carry the directory and
                // the handler is application-specific. The AaaUser row is marked deleted rather
                // than removed, and its ZUID and USER_ID are queued for the deletion hook and the
                // delete orchestration.
                case DELETE: {
                    boolean isUserDeleted = true;
                    if (!isZohoAvailableInTemplate && isApplicationSpecific) {
                        isUserDeleted = this.deleteIAMUser((Long) aaaUserRow.get("ZUID"));
                    }

                    if (isUserDeleted) {
                        aaaUserRow.set("IS_DELETED", true);
                        userDO.updateRow(aaaUserRow);
                        User user = this.getUserAPI((Long) aaaUserRow.get("ZUID"));
                        APFSyncHandler.updateUserOffBoardingStatusInZD((Long) this.zdProperties.get("APP_CONFIG_ID"), (Long) aaaUserRow.get("USER_ID"), syncOperation, user.getLastModifiedTime());
                        deletedZuids.add((Long) aaaUserRow.get("ZUID"));
                        this.orchInputDeleteMap.put((Long) aaaUserRow.get("USER_ID"), (Long) aaaUserRow.get("USER_ID"));
                        // Runs its own update statement, separate from the caller's pending userDO
                        // changes, and acts only in the single-application case.
                        updateLinkedUsersOperationToCreation((Long) aaaUserRow.get("USER_ID"));
                    } else {
                        LOGGER.severe("[Entity Operation from Template] user delete failed");
                        syncReviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.FAILED.getStatusCode());
                        syncReviewResultsRow.set("Remarks", this.rb.getString("appfw.universal-directory.review.remarks.failure.server-error"));
                    }
                    break;
                }
                // Links the discovery user to the chosen AaaUser row. No IAM call is made, and the
                // review row is marked linked and successful.
                case CREATE_MAPPING:
                case CREATE_MAPPING_FROM_REVIEW:
                    addLinkingToUser(userDO, aaaUserRow, syncReviewResultsRow, appConfigId, discUserID);
                    break;
            }
            LOGGER.log(Level.INFO, "Processing ends for reviewResultID:" + syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID") + " discUserID:" + discUserID + " Sync Operation:" + syncOperation);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while performing UD operation for reviewResultId - " + syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), e);
            syncReviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.FAILED.getStatusCode());
            syncReviewResultsRow.set("Remarks", this.rb.getString("appfw.universal-directory.review.remarks.failure.server-error"));
        }

    }

    /**
     * Only when a single application is impacted and the template carries the directory are the
     * review rows joined to this user's mappings set to CREATE. The join links the review row's
     * DISC_USER_ID and LINKED_APP_CONFIG_ID to the mapping's DISCOVERED_USER_ID and APP_CONFIG_ID.
     */
    private void updateLinkedUsersOperationToCreation(Long aaaUserId) throws DataAccessException {
        if(this.sizeOfImpactedApplication == 1 && this.isZohoAvailableInTemplate) {
            UpdateQuery reviewQuery = new UpdateQueryImpl("APFSyncReviewResults");
            reviewQuery.setUpdateColumn("OPERATION", SyncConstants.APFSyncOperation.CREATE.getOperationCode());
            reviewQuery.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[] {"DISC_USER_ID", "LINKED_APP_CONFIG_ID"}, new String[] {"DISCOVERED_USER_ID", "APP_CONFIG_ID"}, 2));
            reviewQuery.setCriteria(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), aaaUserId, 0));
            // Issued as its own statement at once, so it does not wait for the caller's DataObject
            // update.
            CommonUtil.getPersistence().update(reviewQuery);
        }
    }

    /**
     * Saves the thread's current auth header and token type, clears both for the lookup by ZUID,
     * and sets the saved values again in finally, even when the lookup throws.
     */
    public User getUserAPI(Long zuid) throws IAMException {
        AuthHeader currentAuthHeader = AuthHeader.getCurrentAuthHeader();
        IAMUtil.TokenType currentTokenType = IAMUtil.getCurrentTokenType();
        try {
            IAMUtil.setCurrentAuthHeader(null);
            IAMUtil.setCurrentTokenType(null);
            User user = this.userAPI.getUserFromZUID(String.valueOf(zuid));
            return user;
        } finally {
            IAMUtil.setCurrentAuthHeader(currentAuthHeader);
            IAMUtil.setCurrentTokenType(currentTokenType);
        }
    }

    /**
     * Uses the same save, clear and set-again pattern as getUserAPI. It returns null when no user
     * has the email, and logs and rethrows an IAM failure.
     */
    private User getUserFromPrimaryEmail(String primaryEmail) throws IAMException {
        LOGGER.log(Level.FINE, "[getUserFromPrimaryEmail] Attempting to fetch user with primaryEmail");
        AuthHeader currentAuthHeader = AuthHeader.getCurrentAuthHeader();
        IAMUtil.TokenType currentTokenType = IAMUtil.getCurrentTokenType();
        try {
            IAMUtil.setCurrentAuthHeader(null);
            IAMUtil.setCurrentTokenType(null);
            User user = this.userAPI.getUser(primaryEmail);
            if (user!=null) {
                LOGGER.log(Level.FINE, "[getUserFromPrimaryEmail] Successfully fetched user");
            } else {
                LOGGER.log(Level.SEVERE, "[getUserFromPrimaryEmail] No user found");
            }
            return user;
        } catch (IAMException e) {
            LOGGER.log(Level.SEVERE, "[getUserFromPrimaryEmail] Exception occurred while fetching user", e);
            throw e;
        } finally {
            IAMUtil.setCurrentAuthHeader(currentAuthHeader);
            IAMUtil.setCurrentTokenType(currentTokenType);
        }
    }

    /**
     * Each call replaces any earlier queued update for the same USER_ID with a payload that holds
     * only STATUS.
     */
    protected void handleDisableOperation(Long aaaUserID, String userStatus) {
        this.orchInputUpdateMap.put(aaaUserID, new JSONObject().put("STATUS", userStatus));
    }

    /**
     * A password is taken only when the record holds the password attribute as a HashMap with a
     * VALUE key. Any other shape of that value throws ClassCastException, and a missing attribute
     * or key falls back to a generated password.
     */
    private String getOrGeneratePassword(JSONObject dataAsJSONObject) {
        if (this.passwordAttribute != null && dataAsJSONObject.has(this.passwordAttribute.getAttributeName())) {
            HashMap<String, String> passwordProfile = (HashMap) dataAsJSONObject.get(this.passwordAttribute.getAttributeName());
            if (passwordProfile.containsKey("VALUE")) {
                return passwordProfile.get("VALUE");
            }
        }

        return PasswordGenerator.generateRandomPassword("", 0L);
    }

    /**
     * Completes the AaaUser row for a created or restored user and writes the related rows into
     * userDO. It returns a single-entry orchestration map keyed by USER_ID, and it adds the ZUID
     * to createdZuids for postOperation. HAS_VERIFIED_EMAIL, when present, wins over
     * IS_DOMAIN_VERIFIED. For example, createIAMUser puts the IAM value under HAS_VERIFIED_EMAIL.
     */
    private Map<Long, Object> handleCreatedUser(DataObject userDO, Row aaaUserRow, String password, Row syncReviewResultsRow, Map<String, Object> attributeValues, JSONObject userData, Long appConfigId, Long discId, Long zuid, boolean isUserPresent) throws Exception {
        aaaUserRow.set("STATUS", SyncConstants.APFUdEntityStatus.ACTIVE.getStatusName());
        aaaUserRow.set("IS_DOMAIN_VERIFIED", attributeValues.containsKey("HAS_VERIFIED_EMAIL") ? attributeValues.get("HAS_VERIFIED_EMAIL") : attributeValues.get("IS_DOMAIN_VERIFIED"));
        aaaUserRow.set("ZUID", zuid);
        if (this.primaryAppConfigId != null) {
            aaaUserRow.set("PRIMARY_APP_CONFIG_ID", this.primaryAppConfigId);
        } else {
            // Without a configured primary source for this handler, the primary source registered
            // for the app config is used.
            Long primarySourceId = APFPrimarySourceHandler.getPrimarySource(appConfigId);
            aaaUserRow.set("PRIMARY_APP_CONFIG_ID", primarySourceId);
        }
        aaaUserRow.set("IS_PRIMARY_CHANGED_MANUALLY", this.isPrimaryChangedManually());
        aaaUserRow.set("IS_USER_FROM_ZOHO_SYNC", false);
        aaaUserRow.set("CREATED_TIME", System.currentTimeMillis());
        aaaUserRow.set("CREATED_BY", this.currentUserName);
        aaaUserRow.set("ROLE", APFZohoDirectoryRole.getIAMRole(APFZohoDirectoryRole.Role.USER));
        aaaUserRow.set("IS_DELETED", false);
        this.createdZuids.add(zuid);
        if (!isUserPresent) {
            userDO.addRow(aaaUserRow);
            // Generated values are filled right after adding the row, because addLinkingToUser and
            // LINKED_UD_USER_ID both read the new USER_ID.
            DataAccess.fillGeneratedValues(userDO);
            addLinkingToUser(userDO, aaaUserRow, syncReviewResultsRow, appConfigId, discId);
            syncReviewResultsRow.set("LINKED_UD_USER_ID", aaaUserRow.get("USER_ID"));
        } else {
            // Restoring an existing user points its mapping for this app config at the new
            // discovery ID. A mapping row missing from userDO is first loaded by AAA_USER_ID and
            // APP_CONFIG_ID and added.
            if (syncReviewResultsRow.get("OPERATION").equals(SyncConstants.APFSyncOperation.RESTORATION.getOperationCode())) {
                Row mappingRow = userDO.getRow("APFDiscUserVsAAAUser", new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "DISCOVERED_USER_ID"), discId, 0));
                if (mappingRow == null) {
                    Criteria mappingRowCrit = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), aaaUserRow.get("USER_ID"), 0).and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, 0));
                    mappingRow = (Row) CommonUtil.getPersistence().get("APFDiscUserVsAAAUser", mappingRowCrit).getRow("APFDiscUserVsAAAUser");
                    userDO.addRow(mappingRow);
                }

                mappingRow.set("DISCOVERED_USER_ID", discId);
                userDO.updateRow(mappingRow);
            }

            userDO.updateRow(aaaUserRow);
        }

        userDO.deleteRows("APFSyncReviewResultsAttribDetails", new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails", "SYNC_REVIEW_RESULT_ID"), syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), 0));
        // The directory discovery row, its linking and the GUID map entry are added only when the
        // sync is not for a ZOHO_DIRECTORY app type and the template does not carry the directory.
        boolean isSyncRunningForZD = APFSyncUtil.getAppConfigOffAppType(appConfigId).equals(ApplicationConstants.APFAppType.ZOHO_DIRECTORY);
        if (!isSyncRunningForZD && !this.isZohoAvailableInTemplate) {
            Long discUserId = APFSyncHandler.addUserToZdDiscTableAndAddLinking(attributeValues, udToZDAttributeNameList, (Long) this.zdProperties.get("APP_CONFIG_ID"), zuid, userDO, (Long) aaaUserRow.get("USER_ID"));
            APFSyncHandler.addZUIDInGUIDVsUniqueMap((Long) this.zdProperties.get("APP_CONFIG_ID"), String.valueOf(zuid), discUserId);
        }

        // Records the ZUID-to-USER_ID pair in the shared mapping file so it can be looked up by
        // ZUID.
        String zuidVsAaaUserFileName = APFSyncUtil.createOrGetZuidVsAaaUserMapFileName();
        APFDFSZuidVsAaaUserIdService.addZuidVsAaaUserId(zuidVsAaaUserFileName, (Long) aaaUserRow.get("ZUID"), String.valueOf(aaaUserRow.getLong("USER_ID")));
        Map<Long, Object> orchestrationInput = new HashMap<>();
        // The attribute map itself is changed and reused as the orchestration payload, so PASSWORD
        // and ZUID are also visible to the caller that passed it in.
        attributeValues.put("PASSWORD", password);
        attributeValues.put("ZUID", zuid);
        orchestrationInput.put((Long) aaaUserRow.get("USER_ID"), attributeValues);
        return orchestrationInput;
    }

    /**
     * Pushes changed attributes to the IAM user. PRIMARY_EMAIL, PASSWORD, OFFICE and STATUS call
     * the API as they are read; other keys build profile, address and extended-info requests that
     * are sent once each after the loop. Error texts are collected and joined by getErrorMessage,
     * so null means nothing failed. If the ZUID has no IAM user, nothing is sent and null is
     * returned.
     */
    private String updateIAMUser(Long zuid, Map<String, Object> userData, Map<String, JSONObject> udToZDAttributeNameList) {
        IAMUtil.setCurrentAuthHeader((AuthHeader) null);
        IAMUtil.setCurrentTokenType(null);
        JSONArray errorMessage = new JSONArray();

        try {
            // Deep-cloning the converted map keeps the loop from changing the result of
            // processTemplateData.
            Map<String, Object> zohoAttributeValues = (Map)TemplateDataFileHandler.deepClone(this.processTemplateData(userData, true), HashMap.class);
            User zohoUser = this.userAPI.getUserFromZUID(String.valueOf(zuid));
            if (zohoUser != null) {
                String firstName = null;
                String lastName = null;
                String displayName = null;
                String language = null;
                String country = null;
                long dateOfBirth = -1L;
                // The counters record which request groups received a field, so groups with no
                // fields are not sent at all.
                int userProfileAttribute = 0, userAddressAttribute = 0, userExtendedInfoAttribute = 0;
                Address userAddress = new Address();
                Address workAddress = new Address();
                AccountsProto.Account.User.Builder userBuilder = AccountsProto.Account.User.newBuilder().setZuid(zuid.toString());
                AccountsProto.Account.User.UserExtendedInfo.Builder userExtnInfoBuilder = AccountsProto.Account.User.UserExtendedInfo.newBuilder();
                Iterator entryIterator = zohoAttributeValues.entrySet().iterator();

                while (entryIterator.hasNext()) {
                    Map.Entry<String, Object> userDataEntry = (Map.Entry) entryIterator.next();
                    switch (userDataEntry.getKey()) {
                        case "PRIMARY_EMAIL":
                            String EmailId = (String) userDataEntry.getValue();
                            this.userAPI.changePrimaryEmail(zuid, EmailId);
                            break;
                        case "FIRST_NAME":
                            firstName = (String) userDataEntry.getValue();
                            userBuilder.setFirstName(firstName);
                            ++userProfileAttribute;
                            break;
                        case "LAST_NAME":
                            lastName = (String) userDataEntry.getValue();
                            userBuilder.setLastName(lastName);
                            ++userProfileAttribute;
                            break;
                        case "PASSWORD":
                            // Only a PASSWORD map whose TYPE is "randomPassword" resets the
                            // password. A missing VALUE, or a reset that returns false, adds an
                            // error message.
                            if (((HashMap) userDataEntry.getValue()).get("TYPE").equals("randomPassword")) {
                                if (((HashMap) userDataEntry.getValue()).containsKey("VALUE")) {
                                    String password = ((HashMap) userDataEntry.getValue()).get("VALUE").toString();
                                    if (!this.userAPI.resetPassword(zuid, password)) {
                                        errorMessage.put("Password Reset Failed");
                                    }
                                } else {
                                    errorMessage.put("Error while resetting password");
                                }
                            }
                            break;
                        case "DISPLAY_NAME":
                            displayName = (String) userDataEntry.getValue();
                            userBuilder.setDisplayName(displayName);
                            ++userProfileAttribute;
                            break;
                        case "DATEOFBIRTH":
                            dateOfBirth = (Long) userDataEntry.getValue();
                            userBuilder.setDateOfBirth(dateOfBirth);
                            ++userProfileAttribute;
                            break;
                        case "GENDER":
                            String genderStr = (String) userDataEntry.getValue();
                            // "M" maps to "1", "F" maps to "0", and any other string maps to "2".
                            // For example, "X" is sent as "2".
                            String gender = genderStr.equals("M") ? "1" : (genderStr.equals("F") ? "0" : "2");
                            userBuilder.setGender(gender);
                            ++userProfileAttribute;
                            break;
                        case "LANGUAGE":
                            language = (String) userDataEntry.getValue();
                            userBuilder.setLanguageCode(language);
                            ++userProfileAttribute;
                            break;
                        case "COUNTRY":
                            country = (String) userDataEntry.getValue();
                            userBuilder.setCountryCode(country);
                            ++userAddressAttribute;
                            break;
                        case "COMPANY":
                            workAddress.setCompanyName((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "TITLE":
                            workAddress.setJobTitle((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "MANAGER":
                            // The manager value is parsed as a long so it can be compared with the
                            // user's own ZUID. A non-numeric value throws, and the catch turns it
                            // into the generic message.
                            if (zuid.equals(Long.valueOf((String) userDataEntry.getValue()))) {
                                errorMessage.put("Cannot update manager. Manager cannot be same as user");
                            } else {
                                userExtnInfoBuilder.setManagerZuid((String) userDataEntry.getValue());
                                ++userExtendedInfoAttribute;
                            }
                            break;
                        case "OFFICE":
                            AccountsProto.Account.User.UserLocation.Builder userLocationBuilder = AccountsProto.Account.User.UserLocation.newBuilder();
                            // The location is upserted under the IAM user's zaid, built with the
                            // office name and this ZUID.
                            this.userAPI.upsertUserLocationByZUID(zohoUser.getZaid(), userLocationBuilder.setLocationNameApl((String) userDataEntry.getValue()).setZuid(zuid.toString()).build());
                            break;
                        case "EMPLOYEE_ID":
                            userExtnInfoBuilder.setEmployeeId((String) userDataEntry.getValue());
                            ++userExtendedInfoAttribute;
                            break;
                        case "TELEPHONE_NUMBER":
                            workAddress.setPhone((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "MOBILE":
                            userAddress.setMobile((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "HOME_PHONE":
                            userAddress.setPhone((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "FAX":
                            workAddress.setFax((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "STATE_PROVINCE":
                            userAddress.setState((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "ZIP_POSTAL":
                            userAddress.setPostalCode((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "CITY":
                            userAddress.setCity((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "PO_BOX":
                            userAddress.setPoBox((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "ADDRESS":
                            userAddress.setStreetAddr((String) userDataEntry.getValue());
                            ++userAddressAttribute;
                            break;
                        case "STATUS":
                            // The converted status value must parse as an int. 1 activates the
                            // user, and any other number deactivates it.
                            int userStatus = Integer.parseInt(APFSyncUtil.populateZDStatusValue(userDataEntry.getValue()));
                            if (userStatus == 1) {
                                if (!this.userAPI.activateUser(zuid, true)) {
                                    errorMessage.put("Unable to activate the user");
                                }
                            } else if (!this.userAPI.activateUser(zuid, false)) {
                                errorMessage.put("Unable to deactivate the user");
                            }
                    }
                }

                // Each group is sent in one call only when at least one of its fields was set, and
                // a false result adds that group's error.
                if (userProfileAttribute > 0) {
                    if (!this.userAPI.changeUserDetails(userBuilder.build())) {
                        errorMessage.put("Unable to update the user profile");
                    }
                }

                if (userAddressAttribute > 0) {
                    if (!this.userAPI.changeAddress(zuid, userAddress, workAddress)) {
                        errorMessage.put("Unable to update the user address");
                    }
                }

                if (userExtendedInfoAttribute > 0) {
                    if (!this.userAPI.updateUserExtendedInfo(zuid.toString(), userExtnInfoBuilder.build())) {
                        errorMessage.put("Unable to update the User Extended Info");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while processing review request, zuid :: " + zuid);
            String message = "Internal server error occurred";
            if (e instanceof IAMException) {
                IAMException iamException = (IAMException) e;
                message = iamException.getErrorDescription();
            }

            errorMessage.put(message);
        }

        return this.getErrorMessage(errorMessage);
    }

    /**
     * Appends each non-null, non-blank entry followed by a newline, and returns null when nothing
     * was appended. For example, ["A", " ", "B"] gives "A\nB\n", and an empty array gives null.
     * Each entry must be a String, or the cast throws.
     */
    private String getErrorMessage(JSONArray errorArray) {
        if (errorArray == null) {
            return null;
        } else {
            StringBuilder errorMessage = new StringBuilder();
            Iterator messageIterator = errorArray.iterator();

            while (messageIterator.hasNext()) {
                Object eachMessageObj = messageIterator.next();
                if (eachMessageObj != null) {
                    String eachErrorMessage = (String) eachMessageObj;
                    if (!eachErrorMessage.trim().isEmpty()) {
                        errorMessage.append(eachErrorMessage).append("\n");
                    }
                }
            }

            if (errorMessage.toString().isEmpty()) {
                return null;
            } else {
                return errorMessage.toString();
            }
        }
    }

    /**
     * First moves the review rows whose SYNC_STATUS equals reviewSource to IN_PROGRESS, then loads
     * the in-progress rows and processes each one. All rows are saved in one update before
     * postOperation runs. On failure the rows still IN_PROGRESS are set to FAILED with the
     * server-error remark, and an APFException is thrown. If no review rows load, postOperation is
     * skipped, but a summary is still built.
     */
    public JSONObject processUsersFromReview(Long appConfigId, List<Long> syncReviewResultsIDs, Map<Long, Long> userLinkingMap, int reviewSource, boolean isBulkReviewAction, int bulkActionId) throws Exception {
        DataObject userDO;
        LOGGER.log(Level.INFO, "Processing pending users from review for appConfigId:" + appConfigId + " and reviewSource:" + reviewSource);
        Long creationTemplateId = APFSyncUtil.getDefaultTemplateId((Long) this.zdProperties.get("APP_ENTITY_ID"), "CREATION");
        Long modificationTemplateId = APFSyncUtil.getDefaultTemplateId((Long) this.zdProperties.get("APP_ENTITY_ID"), "MODIFICATION");
        this.initiateTemplate(creationTemplateId, modificationTemplateId);
        this.setHookImplClass(appConfigId);
        updateStatusInReviewResults(appConfigId, syncReviewResultsIDs, reviewSource, isBulkReviewAction, bulkActionId, SyncConstants.APFSyncReviewResultsStatus.IN_PROGRESS, null);
        try {
            SelectQuery reviewQuery = this.getInProgressRowsQuery(appConfigId, syncReviewResultsIDs, isBulkReviewAction);
            userDO = CommonUtil.getPersistence().get(reviewQuery);
            if (userDO.containsTable("APFSyncReviewResults")) {
                List<Row> syncReviewResultsRows = DBUtil.getListOfRows(userDO, "APFSyncReviewResults", null);

                for (Row syncReviewResultsRow : syncReviewResultsRows) {
                    boolean isAAAUserPresent = false;
                    Long syncReviewResultID = (Long) syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID");
                    Long discUserId = (Long) syncReviewResultsRow.get("DISC_USER_ID");
                    Map<String, Object> userDataMap = this.getUserDataMapFromBaseTable(discUserId);
                    // A discovery user with no sync base table row gets FAILED and the
                    // server-error remark. The loop then moves on without any IAM call.
                    if (userDataMap.isEmpty()) {
                        LOGGER.log(Level.SEVERE, "Sync base table has no row for discUserId:" + discUserId + ". Review action failed for reviewResultId:" + syncReviewResultID);
                        syncReviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.FAILED.getStatusCode());
                        syncReviewResultsRow.set("Remarks", this.rb.getString("appfw.universal-directory.review.remarks.failure.server-error"));
                        userDO.updateRow(syncReviewResultsRow);
                        continue;
                    }

                    // Forcing STATUS to INACTIVE makes the DISABLE branch deactivate the user,
                    // because only "ACTIVE" activates.
                    if (syncReviewResultsRow.get("OPERATION").equals(SyncConstants.APFSyncOperation.DISABLE.getOperationCode())) {
                        userDataMap.put("STATUS", "INACTIVE");
                    }

                    Row aaaUserRow = null;
                    // The mapping and AaaUser rows come from the joined query result, so no extra
                    // reads are needed for users that are already mapped.
                    Row mappingRow = userDO.getRow("APFDiscUserVsAAAUser", new Criteria(new Column("APFDiscUserVsAAAUser", "DISCOVERED_USER_ID"), discUserId, 0));
                    if (mappingRow != null) {
                        Long aaaUserId = (Long) mappingRow.get("AAA_USER_ID");
                        aaaUserRow = (Row) userDO.getRow("AaaUser", new Criteria(new Column("AaaUser", "USER_ID"), aaaUserId, 0));
                    }

                    Long aaaUserIdToLink = null;
                    if (userLinkingMap != null) {
                        aaaUserIdToLink = userLinkingMap.get(syncReviewResultID);
                    }

                    // A user picked in the UI overrides any existing mapping. It is read straight
                    // from the database, and the operation becomes CREATE_MAPPING_FROM_REVIEW.
                    if (aaaUserIdToLink != null) {
                        LOGGER.log(Level.INFO, "User selected for linking from UI. reviewResultID:" + syncReviewResultID + " AaaUserID to link:" + aaaUserIdToLink);
                        aaaUserRow = DBUtil.getFirstRow("AaaUser", new Criteria(new Column("AaaUser", "USER_ID"), aaaUserIdToLink, 0));
                        syncReviewResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.CREATE_MAPPING_FROM_REVIEW.getOperationCode());
                    } else if (aaaUserRow == null) {
                        LOGGER.log(Level.INFO, "Checking for users with same linking attribute from base table for reviewResultID:" + syncReviewResultID);
                        aaaUserRow = this.getAaaUserRowForLinking(userDataMap, this.linkingAttributes, appConfigId);
                        if (aaaUserRow == null) {
                            LOGGER.log(Level.INFO, "No user found with same linking attribute. Creating new user for reviewResultID:" + syncReviewResultID);
                            aaaUserRow = getAaaUserRow(userDataMap, aaaUserRow);
                            syncReviewResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.CREATE.getOperationCode());
                        } else {
                            LOGGER.log(Level.INFO, "User found with same linking attribute. Changing sync operation to CREATE_MAPPING for reviewResultID:" + syncReviewResultID);
                            syncReviewResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.CREATE_MAPPING.getOperationCode());
                        }
                    } else {
                        // For an already mapped user, the operation stored on the review row is
                        // kept as it is.
                        isAAAUserPresent = true;
                        LOGGER.log(Level.INFO, "AAA user entry with userID: " + (Long) aaaUserRow.get("USER_ID") + " found for reviewResultID:" + syncReviewResultID);
                    }

                    LOGGER.log(Level.INFO, "reviewResultID:" + syncReviewResultID + ". Has AAAUser entry:" + isAAAUserPresent);
                    JSONObject dataAsJSONObject = getReviewAttributesAsJsonObject(userDO, syncReviewResultsRow);
                    // No management unique ID exists for review actions, so null is passed and
                    // mgmtUniqueIdVsUserIdToBeInserted is not filled.
                    processAndUpdateAaaUser(userDO, null, syncReviewResultsRow, aaaUserRow, userDataMap, dataAsJSONObject, isAAAUserPresent);
                    userDO.updateRow(syncReviewResultsRow);
                }

                CommonUtil.getPersistence().update(userDO);
                postOperation();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while processing pending users from review", e);
            updateStatusInReviewResults(appConfigId, syncReviewResultsIDs, SyncConstants.APFSyncReviewResultsStatus.IN_PROGRESS.getStatusCode(), isBulkReviewAction, bulkActionId, SyncConstants.APFSyncReviewResultsStatus.FAILED, this.rb.getString("appfw.universal-directory.review.remarks.failure.server-error"));
            throw new APFException("Exception while processing pending users from review", e);
        }

        // The summary covers the review rows for this app config in the loaded DataObject.
        Criteria summaryCriteria = new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0);
        return APFSyncReviewUtil.generateReviewActionSummary(userDO, summaryCriteria);
    }

    /**
     * Collects this review result's attribute detail rows, each joined to its APFAttributes row,
     * as ATTRIBUTE_NAME to CURRENT_VALUE. On error it logs and returns whatever was collected so
     * far.
     */
    private JSONObject getReviewAttributesAsJsonObject(DataObject dataObject, Row syncReviewResultsRow) {
        JSONObject reviewAttributes = new JSONObject();
        try {
            Iterator itr = dataObject.getRows("APFSyncReviewResultsAttribDetails", syncReviewResultsRow);

            while(itr.hasNext()) {
                Row reviewAttributeDetailsRow = (Row)itr.next();
                Row attributeRow = dataObject.getRow("APFAttributes", reviewAttributeDetailsRow);
                reviewAttributes.put((String)attributeRow.get("ATTRIBUTE_NAME"),
                        (String)reviewAttributeDetailsRow.get("CURRENT_VALUE"));
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting review attributes as json object for review resultId - " + syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), e);
        }
        return reviewAttributes;
    }

    /**
     * Finds the first non-deleted AaaUser whose UD linking column equals the base data value. For
     * example, if that user already has a mapping for this app config, null is returned, and the
     * caller creates a new user instead of linking a second discovery user to it.
     */
    private Row getAaaUserRowForLinking(Map<String, Object> userDataMap, AccountLinking linkingAttributes, Long appConfigId) {
        String udAttributeKey = linkingAttributes.getUdAttribute().getAttributeColumnName();
        Criteria aaaUserCriteria = (new Criteria(Column.getColumn("AaaUser", udAttributeKey), userDataMap.get(udAttributeKey), 0)).and(new Criteria(Column.getColumn("AaaUser", "IS_DELETED"), false, 0));
        Row aaaUserRow = DBUtil.getFirstRow("AaaUser", aaaUserCriteria);
        if(aaaUserRow != null) {
            Long aaaUserId = (Long)aaaUserRow.get("USER_ID");
            Criteria linkingCriteria = (new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, 0)).and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), aaaUserId, 0));
            Row mappingRow = DBUtil.getFirstRow("APFDiscUserVsAAAUser", linkingCriteria);
            if(mappingRow != null) {
                return null;
            }
        }

        return aaaUserRow;
    }

    /**
     * Builds AaaUser-style values from the sync base table row. STATUS and ROLE are converted, and
     * any other value goes through syncImpl when one is set. Null values are skipped. USER_NAME,
     * EMAIL and LOGIN_NAME are all set to the linking value and overwrite any mapped values. It
     * returns an empty map when the discovery user has no base row.
     */
    private Map<String, Object> getUserDataMapFromBaseTable(Long discUserId) throws Exception {
        Map<String, Object> userDataMap = new HashMap();
        String syncBaseTableName = this.apfAppEntity.getSyncBaseTableName();
        Row syncBaseTableRow = DBUtil.getFirstRow(syncBaseTableName, new Criteria(Column.getColumn(syncBaseTableName, "UNIQUE_ID"), discUserId, 0));
        if(syncBaseTableRow != null) {
            String accountLinkingKey = this.linkingAttributes.getUdAttribute().getAttributeColumnName();
            String accountLinkingValue = (String)syncBaseTableRow.get(this.linkingAttributes.getAppAttribute().getAttributeColumnName());
            userDataMap.put(accountLinkingKey, accountLinkingValue);
            Iterator mappingIterator = this.directoryToUDAttributeList.iterator();

            while(mappingIterator.hasNext()) {
                AttribMapping mapping = (AttribMapping)mappingIterator.next();
                APFAttributeDTO udAttribModel = mapping.getUdAttribute();
                APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute();
                Object value = syncBaseTableRow.get(linkedAttribModel.getAttributeColumnName());
                if(value != null) {
                    if(udAttribModel.getAttributeColumnName().equalsIgnoreCase("STATUS")) {
                        value = APFSyncUtil.populateAaaUserStatusValue(value);
                    }

                    if(udAttribModel.getAttributeColumnName().equalsIgnoreCase("ROLE")) {
                        value = APFSyncUtil.populateAaaUserRoleValue(value);
                    }

                    if(this.syncImpl != null) {
                        value = this.syncImpl.transformData(udAttribModel.getAttributeColumnName(), value);
                    }

                    userDataMap.put(udAttribModel.getAttributeColumnName(), value);
                }
            }

            userDataMap.put("USER_NAME", accountLinkingValue);
            userDataMap.put("EMAIL", accountLinkingValue);
            userDataMap.put("LOGIN_NAME", accountLinkingValue);
        }

        return userDataMap;
    }

    /**
     * Moves the chosen rows to IN_PROGRESS, then marks every loaded in-progress row IGNORED and
     * saves them. On failure the rows still in progress become FAILED with the server-error
     * remark, and an APFException is thrown. The summary uses no criteria.
     */
    public JSONObject ignoreUsersFromReview(Long appConfigId, List<Long> syncReviewResultIDs, int reviewSource, boolean isBulkReviewAction, int bulkActionId) throws Exception {
        updateStatusInReviewResults(appConfigId, syncReviewResultIDs, reviewSource, isBulkReviewAction, bulkActionId, SyncConstants.APFSyncReviewResultsStatus.IN_PROGRESS, null);
        DataObject userDO;
        try {
            SelectQuery reviewQuery = this.getInProgressRowsQuery(appConfigId, syncReviewResultIDs, isBulkReviewAction);
            userDO = CommonUtil.getPersistence().get(reviewQuery);
            if (userDO.containsTable("APFSyncReviewResults")) {
                Iterator itr = userDO.getRows("APFSyncReviewResults");

                while(itr.hasNext()) {
                    Row syncReviewResultRow = (Row)itr.next();
                    syncReviewResultRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.IGNORED.getStatusCode());
                    userDO.updateRow(syncReviewResultRow);
                }

                CommonUtil.getPersistence().update(userDO);
            }
        } catch (Exception e) {
            updateStatusInReviewResults(appConfigId, syncReviewResultIDs, SyncConstants.APFSyncReviewResultsStatus.IN_PROGRESS.getStatusCode(), isBulkReviewAction, bulkActionId, SyncConstants.APFSyncReviewResultsStatus.FAILED, this.rb.getString("appfw.universal-directory.review.remarks.failure.server-error"));
            LOGGER.log(Level.SEVERE, "Exception while processing pending users from review", e);
            throw new APFException("Exception while processing pending users from review", e);
        }

        return APFSyncReviewUtil.generateReviewActionSummary(userDO, null);
    }

    /**
     * Loads review rows for the app config that are IN_PROGRESS, with their mapping, AaaUser,
     * attribute detail and attribute rows joined in. A bulk action takes every in-progress row for
     * the app config; otherwise the criteria are also built from the given ID list.
     */
    private SelectQuery getInProgressRowsQuery(Long appConfigId, List<Long> syncReviewResultsIDs, boolean isBulkReviewAction) throws Exception{
        SelectQuery query = new SelectQueryImpl(new Table("APFSyncRevi" +
                "ewResults"));
        query.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, 1));
        query.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser", new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, 1));
        query.addJoin(new Join("APFSyncReviewResults", "APFSyncReviewResultsAttribDetails", new String[]{"SYNC_REVIEW_RESULT_ID"}, new String[]{"SYNC_REVIEW_RESULT_ID"}, 1));
        query.addJoin(new Join("APFSyncReviewResultsAttribDetails", "APFAttributes", new String[]{"UD_ATTRIBUTE_ID"}, new String[]{"ATTRIBUTE_ID"}, 1));
        query.addSelectColumn(Column.getColumn((String)null, "*"));
        Criteria criteria = (new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0)).and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), SyncConstants.APFSyncReviewResultsStatus.IN_PROGRESS.getStatusCode(), 0));
        if(!isBulkReviewAction) {
            criteria = criteria.and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"), syncReviewResultsIDs.toArray(), 8));
        }

        query.setCriteria(criteria);
        LOGGER.log(Level.FINER, "Query for fetching in-progress rows from APFSyncReviewResults table for appConfigId:" + appConfigId + " - " + RelationalAPI.getInstance().getSelectSQL(query));
        return query;
    }

    /**
     * reviewSource is compared with SYNC_STATUS, so it names the status the rows must have now.
     * The failure paths pass the IN_PROGRESS code to move those rows on. In bulk mode,
     * bulkActionId 1 selects creation-type operations that are not duplicates, 2 selects update
     * and disable operations, 3 selects delete operations, and 4 selects duplicates. Any other ID
     * returns without updating anything.
     */
    private void updateStatusInReviewResults(Long appConfigId, List<Long> syncReviewResultsIDs, int reviewSource, boolean isBulkReviewAction, int bulkActionId, SyncConstants.APFSyncReviewResultsStatus reviewResultsStatus, String remarks) throws APFException {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("APFSyncReviewResults");
            Criteria criteria = (new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 0)).and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), reviewSource, 0));
            if(isBulkReviewAction) {
                switch(bulkActionId) {
                    case 1:
                        criteria = criteria.and(Column.getColumn("APFSyncReviewResults", "OPERATION"), new Integer[]{SyncConstants.APFSyncOperation.CREATE.getOperationCode(), SyncConstants.APFSyncOperation.CREATE_MAPPING.getOperationCode(), SyncConstants.APFSyncOperation.CREATE_MAPPING_AND_UPDATE_PRIMARY.getOperationCode(), SyncConstants.APFSyncOperation.RESTORATION.getOperationCode()}, 8).and(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"), false, 0);
                        break;
                    case 2:
                        criteria = criteria.and(Column.getColumn("APFSyncReviewResults", "OPERATION"), new Integer[]{SyncConstants.APFSyncOperation.UPDATE.getOperationCode(), SyncConstants.APFSyncOperation.UPDATE_ON_APPROVAL.getOperationCode(), SyncConstants.APFSyncOperation.DISABLE.getOperationCode()}, 8);
                        break;
                    case 3:
                        criteria = criteria.and(Column.getColumn("APFSyncReviewResults", "OPERATION"), new Integer[]{SyncConstants.APFSyncOperation.DELETE.getOperationCode(), SyncConstants.APFSyncOperation.DELETE_MAPPING.getOperationCode()}, 8);
                        break;
                    case 4:
                        criteria = criteria.and(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"), true, 0);
                        break;
                    default:
                        return;
                }
            }else{
                criteria = criteria.and(new Criteria(Column.getColumn("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"), syncReviewResultsIDs.toArray(), 8));
            }

            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("SYNC_STATUS", reviewResultsStatus.getStatusCode());
            // Remarks are written only when given, so the IN_PROGRESS step leaves existing remarks
            // as they are.
            if (remarks != null) {
                updateQuery.setUpdateColumn("Remarks", remarks);
            }
            LOGGER.log(Level.FINER, "Query for updating rows of APFSyncReviewResults table for appConfigId:" + appConfigId + " - " + RelationalAPI.getInstance().getUpdateSQL(updateQuery));
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Throwable t) {
            throw new APFException("unable to update the status in APFSyncReviewResults Table", t);
        }
    }

    /**
     * Adds a mapping row from the discovery ID to the AaaUser's USER_ID for this app config. The
     * review row is marked linked, not duplicate and successful. USER_ID must already be set on
     * the AaaUser row.
     */
    private void addLinkingToUser(DataObject userDO, Row aaaUserRow, Row syncReviewResultsRow, Long appConfigId, Long discId) throws Exception {
        Row disUsrvsAAAusrRow = new Row("APFDiscUserVsAAAUser");
        disUsrvsAAAusrRow.set("DISCOVERED_USER_ID", discId);
        disUsrvsAAAusrRow.set("AAA_USER_ID", aaaUserRow.get("USER_ID"));
        disUsrvsAAAusrRow.set("APP_CONFIG_ID", appConfigId);
        userDO.addRow(disUsrvsAAAusrRow);
        syncReviewResultsRow.set("IS_LINKED", true);
        syncReviewResultsRow.set("IS_DUPLICATE", false);
        syncReviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
        userDO.updateRow(syncReviewResultsRow);
    }

    private Map<Long, Object> handlerCreatedUser(DataObject userDO, Row aaaUserRow, Row syncReviewResultsRow, Map<String, Object> attributeValues, JSONObject userData, Long appConfigId, Long discId, Long zuid, boolean isUserPresent) throws Exception {
        aaaUserRow.set("STATUS", SyncConstants.APFUdEntityStatus.ACTIVE.getStatusName());
        aaaUserRow.set("IS_USER_LICENSED", true);
        aaaUserRow.set("IS_DOMAIN_VERIFIED", true);
        aaaUserRow.set("ZUID", zuid);
        aaaUserRow.set("PRIMARY_APP_CONFIG_ID", appConfigId);
        aaaUserRow.set("IS_USER_FROM_ZOHO_SYNC", false);
        if(!isUserPresent) {
            userDO.addRow(aaaUserRow);
            DataAccess.fillGeneratedValues(userDO);
        } else {
            userDO.updateRow(aaaUserRow);
        }

        addLinkingToUser(userDO, aaaUserRow, syncReviewResultsRow, appConfigId, discId);
        Map<Long, Object> orchestrationInput = new HashMap<>();

        if(userData != null && !attributeValues.containsKey("PASSWORD")) {
            HashMap<String, Object> passwordMap = (HashMap)userData.get("PASSWORD");
            attributeValues.put("PASSWORD", passwordMap.get("VALUE").toString());
        }

        orchestrationInput.put((Long)aaaUserRow.get("USER_ID"), attributeValues);
        return orchestrationInput;

    }

    /**
     * Starts a management task to create the user and reads its outcome. On COMPLETED it finds the
     * new user by PRIMARY_EMAIL, fills the AaaUser row and returns the ZUID. Otherwise it stores a
     * remark and returns null. If the task has no detail rows, reading TASK_STATUS throws, and the
     * caller marks the row FAILED.
     */
    private Long createIAMUser(Row syncReviewResultsRow, Map<String, Object> userData, Map<String, JSONObject> udToZDAttributeNameList, Row aaaUserRow, String password) throws Exception {
        LOGGER.log(Level.INFO, "Creating user in IAM for reviewResultID:" + syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID"));
        Map<String, Object> userAttrMapFromTemplate = (Map)TemplateDataFileHandler.deepClone(this.processTemplateData(userData, false), HashMap.class);
        Long taskId = MgmtFwProcessManagement.initiateMgmtForUserCreation((Long)this.zdProperties.get("APP_CONFIG_ID") ,userAttrMapFromTemplate, password);
        JSONObject taskDetails = getMgmtTaskDetails(taskId);
        if (taskDetails.getString("TASK_STATUS").equals("COMPLETED")) {
            // PASSWORD is removed before the map is copied onto the AaaUser row, so the password
            // never becomes a column value.
            userData.remove("PASSWORD");
            User createdUser = this.getUserFromPrimaryEmail((String) userData.get("PRIMARY_EMAIL"));
            String zuid = createdUser.getZuid();

            // UD attributes missing from the input are taken back from the converted template map
            // through their directory ATTRIBUTE_NAME. Entries whose template value is null are
            // skipped.
            for (String udAttrName : udToZDAttributeNameList.keySet()) {
                if (userData.containsKey(udAttrName)) {
                    continue;
                }
                String zohoAttrName = udToZDAttributeNameList.get(udAttrName).getString("ATTRIBUTE_NAME");
                Object valueFromTemplate = userAttrMapFromTemplate.get(zohoAttrName);
                if (valueFromTemplate != null) {
                    userData.put(udAttrName, valueFromTemplate);
                }
            }

            // ROLE and STATUS are converted to AaaUser values and EMPLOYEE_ID to a string. Every
            // other value is copied as it stands.
            for (String columName : userData.keySet()) {
                Object value = userData.get(columName);
                switch (columName) {
                    case "ROLE":
                        value = APFSyncUtil.populateAaaUserRoleValue(value);
                        break;
                    case "EMPLOYEE_ID":
                        value = value == null ? null : value.toString();
                        break;
                    case "STATUS":
                        value = APFSyncUtil.populateAaaUserStatusValue(value);
                        break;
                    default:
                        break;
                }
                aaaUserRow.set(columName, value);
            }

            // These values are added after the row copy, so they reach the orchestration payload
            // and handleCreatedUser but not this AaaUser row. The primary email is lowercased and
            // the country uppercased.
            userData.put("REGISTERED_TIME", createdUser.getRegisteredTime());
            userData.put("LAST_UPDATED_TIME", createdUser.getLastModifiedTime());
            userData.put("PRIMARY_EMAIL", userData.get("PRIMARY_EMAIL").toString().toLowerCase());
            userData.put("COUNTRY", createdUser.getCountry().toUpperCase());
            userData.put("HAS_VERIFIED_EMAIL", createdUser.hasVerifiedEmail());
            userData.put("FIRST_NAME", createdUser.getFirstName());

            syncReviewResultsRow.set("Remarks", null);
            return Long.valueOf(zuid);
        }
        // A task remark is preferred. Without one, the user-not-created resource text is used.
        if (taskDetails.has("REMARKS")) {
            syncReviewResultsRow.set("Remarks", taskDetails.getString("REMARKS"));
        } else {
            syncReviewResultsRow.set("Remarks", rb.getString("appfw.universal-directory.review.remarks.failure.user-not-created"));
        }
        return null;
    }

    /**
     * Joins the task to its users and action-user map rows. It returns TASK_STATUS and REMARKS
     * only when both a task row and an action-user row exist, and an empty JSON object otherwise.
     */
    private JSONObject getMgmtTaskDetails(Long taskId) throws DataAccessException {
        LOGGER.log(Level.FINE, "[getMgmtTaskDetails] Fetching management task details for taskId: {0}", taskId);
        JSONObject taskDetails = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MgmtFwTask"));
        selectQuery.addJoin(new Join("MgmtFwTask", "MgmtFwTaskUsers", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, 2));
        selectQuery.addJoin(new Join("MgmtFwTaskUsers", "MgmtFwActionUsersMap", new String[] {"UNIQUE_ID"}, new String[] {"UNIQUE_ID"}, 2));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, 0));
        DataObject mgmtTaskDO = CommonUtil.getPersistence().get(selectQuery);
        Row mgmtTaskRow = mgmtTaskDO.getFirstRow("MgmtFwTask");
        Row mgmtActionUserMap = mgmtTaskDO.getFirstRow("MgmtFwActionUsersMap");
        if (mgmtTaskRow!=null && mgmtActionUserMap!=null) {
            taskDetails.put("TASK_STATUS", mgmtTaskRow.getString("STATUS"));
            taskDetails.put("REMARKS", this.getRemarks(mgmtActionUserMap.getString("MESSAGE")));
        }
        return taskDetails;
    }

    /**
     * A JSON message supplies a resource KEY. The two user-exists keys are formatted with ARGS,
     * and the first of them also uses appName. Other keys are looked up directly. A message that
     * is not JSON is used as the resource key itself.
     */
    private String getRemarks(String message) {
        try {
            JSONObject remarkObj = new JSONObject(message);
            String remarkKey = remarkObj.getString("KEY");
            if (remarkKey.equals("appfw.mgmtfw.create_user.user_exists_in_different_org")) {
                return this.rb.handleGetObject("appfw.universal-directory.review.remarks.user_exists_in_different_org", new String[] {remarkObj.getString("ARGS"), appName});
            }
            else if (remarkKey.equals("appfw.mgmtfw.create_user.user_exists")) {
                return this.rb.handleGetObject("appfw.mgmtfw.create_user.user_exists", new String[] {remarkObj.getString("ARGS")});
            }
            return this.rb.getString(remarkKey);
        } catch (JSONException e) {
            return this.rb.getString(message);
        }
    }

    /**
     * Clears the current auth header and token type before deleting by ZUID; postOperation later
     * sets the saved values again.
     */
    private boolean deleteIAMUser(Long zuid) throws Exception {
        IAMUtil.setCurrentAuthHeader((AuthHeader)null);
        IAMUtil.setCurrentTokenType(null);
        return this.userAPI.deleteUser(zuid);
    }

    /**
     * Always true here, and handleCreatedUser stores the result in IS_PRIMARY_CHANGED_MANUALLY.
     * Being public and non-final, it can be overridden by a subclass.
     */
    public boolean isPrimaryChangedManually() {
        return true;
    }
}
