/*
 * Applies reviewed user sync results to the local user store and the related discovery, sync and
 * review tables, according to the task operation: create (followed by restoration), update, or
 * delete. performAction first loads the input files through the parent, the ZD app config,
 * additional per-user properties, the primary source and IAM data. It then dispatches through
 * initiateAction and triggers orchestration when any unique ID resolved to a ZUID. Create, update
 * and restoration read their review rows in pages of BATCH_SIZE until a page comes back empty;
 * delete reads everything in one query. Subclasses supply the selection queries and per-row
 * post-success hooks, while userIdVsAttributes collects, per AaaUser ID, the data handed to the
 * product hooks and orchestration.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.callbacks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGuidUniqueIdService;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.lock.APFLock;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.APFDFSZuidVsAaaUserIdService;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class APFUserBaseCallbackAction extends APFBaseCallbackAction implements APFBaseCallbackInterface {

    private static final Logger LOGGER = Logger.getLogger(APFUserBaseCallbackAction.class.getName());

    Long taskId;
    Long appEntityId;
    Long appConfigId;
    int taskOperation;
    /**
     * Maps attribute keys to JSON descriptors; the descriptors' ATTRIBUTE_NAME and
     * ATTRIBUTE_COLUMN_NAME keys drive the copy into the discovery and sync tables, and the whole
     * map is passed to every UD conversion.
     */
    Map<String, JSONObject> udtoZDAttributeMap;
    String bufferTableName;
    String baseTableName;
    String mgmtTaskName;
    String inputFileName;
    String succeededObjectListFileName;
    String failedObjectListFileName;
    /**
     * Keyed by AaaUser USER_ID. The value type depends on the path: a UD attribute map for
     * creation and restoration, a JSONObject with ZUID for update, and the user ID itself for
     * delete. It is never cleared during a run.
     */
    Map<Long, Object> userIdVsAttributes = new HashMap<>();
    /**
     * Set on every fetchAaaUserMappingsDetailsFromDFS call: true when the DFS mapping file could
     * not be read, which makes getAaaUserIdIfUserPresent query AaaUser directly instead of
     * zuidsVaAaaUserIds.
     */
    boolean isFallbackReqForHandlAaaDuplication;
    /**
     * When true, addUserToDiscAndAddLinking checks the discovery table itself for an existing ZUID
     * row; when false it checks guidIdVsUniqueIdMap.
     */
    boolean isFallbackReqForHandlDiscDuplication;
    /**
     * ZUID to AaaUser ID (as a string), replaced wholesale each time the DFS mapping file is read
     * successfully.
     */
    Map<Long, String> zuidsVaAaaUserIds = new HashMap<Long, String>();
    /**
     * Keyed by ZUID as a string with the discovery UNIQUE_ID as a string value; a hit means the
     * discovery row is reused instead of added.
     */
    Map<String, String> guidIdVsUniqueIdMap = new HashMap<>();
    List<OrgDomain> orgDomains;
    String currentUserName;
    ADSResourceBundle rb;
    Properties zdProperties;
    Long primarySourceId;
    /**
     * Page length for Range. startIndex starts at 1 and grows by this amount, so pages cover rows
     * 1-500, 501-1000 and so on.
     */
    final static int BATCH_SIZE = 500;

    public abstract void postSuccessOpsForUserCreation(DataObject entityDataObject, Row syncResultsRow);
    public abstract void postSuccessOpsForUserModification(DataObject entityDataObject, Row syncResultsRow);
    public abstract void postSuccessOpsForUserDeletion(DataObject entityDataObject, Row syncResultsRow);
    public abstract SelectQuery getDeletionQuery();
    public abstract SelectQuery getModificationQuery();
    public abstract SelectQuery getCreationQuery();
    public abstract SelectQuery getUserRestorationQuery();

    /**
     * Only stores the arguments; zdProperties, primarySourceId, orgDomains, rb and currentUserName
     * stay null until performAction fills them, so the action methods must be reached through
     * performAction.
     */
    public APFUserBaseCallbackAction(Long taskId, Long appConfigId, Long appEntityId, int taskOperation, Map<String, JSONObject> udtoZDAttributeMap,
                                     String bufferTableName, String baseTableName, String managementTaskName, String inputFileName,
                                     String succeededObjectListFileName, String failedObjectListFileName) {
        this.taskId = taskId;
        this.appEntityId = appEntityId;
        this.taskOperation = taskOperation;
        this.udtoZDAttributeMap = udtoZDAttributeMap;
        this.bufferTableName = bufferTableName;
        this.baseTableName = baseTableName;
        this.mgmtTaskName = managementTaskName;
        this.appConfigId = appConfigId;
        this.inputFileName = inputFileName;
        this.succeededObjectListFileName = succeededObjectListFileName;
        this.failedObjectListFileName = failedObjectListFileName;
    }

    @Override
    public void performAction() throws Exception {
        logging(Level.INFO, "performAction started for taskId : " + taskId + " appConfigId : " + appConfigId + " appEntityId : " + appEntityId + " taskOperation : " + taskOperation);
        // The ZD config's APP_CONFIG_ID and APP_ENTITY_ID from these properties are used when new
        // users get discovery rows and links.
        zdProperties = APFSyncUtil.getAppConfigForZD();
        // Must run before initiateAction: succeedUniqueIdVsZuidMap and discUserIdVsAttributeList,
        // read by every action path, are not filled anywhere in this class.
        super.readDataFromFiles(inputFileName, succeededObjectListFileName, failedObjectListFileName, taskOperation);
        // Keyed by ZUID; creation takes FIRST_NAME from these entries and update takes
        // LAST_UPDATED_TIME.
        additionalProps = readAdditionalPropsFromInputFile("meta-data-" + taskId, taskOperation);
        primarySourceId = APFPrimarySourceHandler.getPrimarySource(appConfigId);
        // A failure here is only logged, so orgDomains, rb and currentUserName can remain null for
        // the rest of the run.
        populateInitialIAMData();
        initiateAction();
        // The reference name is a fresh random UUID per run, passed along with the container to
        // the orchestration trigger.
        String refName = String.valueOf(UUID.randomUUID());
        // Orchestration is keyed off succeedUniqueIdVsZuidMap, not userIdVsAttributes, so it is
        // skipped whenever no unique ID resolved to a ZUID, whichever operation ran.
        if (!succeedUniqueIdVsZuidMap.isEmpty()) {
            String containerName = createContainerForOrchestration();
            APFSyncUtil.triggerOrchestration(userIdVsAttributes, ApplicationConstants.APFEntityType.USER.getEntityTypeName(), containerName, refName, mgmtTaskName);
        }
    }

    /**
     * Resolves the org ID from the current thread's ZUID and loads all org domains, the i18n
     * bundle used for failure remarks, and the current user's name; the domains and name are
     * passed on each AaaUser insert or restoration.
     */
    private void populateInitialIAMData(){
        try {
            UserAPI userAPI = APFProductImplSasHandler.getUserAPI();
            long zoid = userAPI.getZOID(ADSSaSThreadLocal.getCurrentZuid());
            OrgAPI orgAPI = APFProductImplSasHandler.getOrgAPI();
            orgDomains = orgAPI.getAllOrgDomain(zoid);
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(0L, "successFully created ORG and UserAPI's"));
            rb = I18N.getInstance().getBundle();
            currentUserName = APFSyncUtil.getCurrentUserName(ADSSaSThreadLocal.getCurrentZuid(), userAPI);
        } catch (Exception e) {
            logging(Level.SEVERE, "failed to populate initial data");
        }
    }

    public String createContainerForOrchestration() {
        // Delegates with this task and config and a fixed 0 as the third argument.
        return APFSyncUtil.createContainerForOrchestration(taskId, appConfigId, 0);
    }

    public void initiateAction() throws Exception {
        // CREATE runs creation and then restoration, UPDATE runs the update path, and every other
        // operation code falls through to deletion.
        if (SyncConstants.APFSyncMgmtTaskOperation.getOperation(taskOperation).equals(SyncConstants.APFSyncMgmtTaskOperation.CREATE)) {
            createAction();
            handleRestoration();
        } else if (SyncConstants.APFSyncMgmtTaskOperation.getOperation(taskOperation).equals(SyncConstants.APFSyncMgmtTaskOperation.UPDATE)) {
            updateAction();
        } else {
            deleteAction();
        }
    }

    @Override
    public void createAction() throws Exception {
        // Ranges here are 1-based, so the first page starts at row 1.
        int startIndex = 1;
        List<Long> zuidList = new ArrayList<>();

        SelectQuery userCreationQuery = getCreationQuery();
        DataObject entityDataObject;
        // The loop body always runs at least once; it stops after the first page whose DataObject
        // has no APFSyncReviewResults table, that is, an empty page. ZUIDs gather across pages and
        // the creation hook fires once at the end.
        do{
            userCreationQuery.setRange(new Range(startIndex, BATCH_SIZE));
            logging(Level.INFO, "retrieving list details from query at : "+ System.currentTimeMillis());
            entityDataObject = CommonUtil.getPersistence().get(userCreationQuery);
            logging(Level.INFO, "retrieved list details from dataObject at : "+ System.currentTimeMillis());
            logging(Level.INFO, "retrieving list details from dataObject at : "+ System.currentTimeMillis());
            // The log line above this one is repeated as written.
            List<Row> syncReviewRowList = DBUtil.getListOfRows(entityDataObject, "APFSyncReviewResults", null);
            logging(Level.INFO, "retrieved list details from dataObject at : "+ System.currentTimeMillis());
            logging(Level.INFO, "size of reviewResultsRowList : " + syncReviewRowList.size());
            if (!syncReviewRowList.isEmpty()) {
                // A fresh map is passed per page, so each page writes only its own new
                // ZUID-to-AaaUser mappings to the DFS file.
                zuidList.addAll(iterateAndProcessReviewResultRows(entityDataObject, syncReviewRowList, new HashMap<>()));
            }
            startIndex = startIndex + BATCH_SIZE;
        }while(entityDataObject.containsTable("APFSyncReviewResults"));

        postProductHookForCreation(zuidList);
    }

    /**
     * Reloads the ZUID-to-AaaUser map from the DFS file; any read failure switches lookups to the
     * database fallback for the current page instead of failing the sync.
     */
    private void fetchAaaUserMappingsDetailsFromDFS() {
        try {
            zuidsVaAaaUserIds =  APFDFSZuidVsAaaUserIdService.getZuidVsAaaUserIdMap(APFSyncUtil.createOrGetZuidVsAaaUserMapFileName());
            isFallbackReqForHandlAaaDuplication = false;
        } catch (Exception e) {
            isFallbackReqForHandlAaaDuplication = true;
            logging(Level.INFO, "not able to read the EmailIdsVsAaaUserId file " + e);
        }
    }

    /**
     * Processes one page of creation rows. Inside the tenant's user-sync lock it reloads the DFS
     * map, creates or merges each user, persists the page and appends the new mappings to the DFS
     * file. Outside the lock it adds discovery rows and links for the users that were newly
     * created. It returns only ZUIDs of users that were not already in AaaUser.
     */
    private List<Long> iterateAndProcessReviewResultRows(
            DataObject entityDataObject,
            List<Row> syncReviewRowList,
            HashMap<Long, String> zuidVsAaaUserId)
            throws Exception {
        List<Long> zuidList = new ArrayList<>();
        String zuidVsAaaUserFileName = APFSyncUtil.createOrGetZuidVsAaaUserMapFileName();
        HashMap<Long, Long> newlyCreatedDiscUserIDVsAaaUserId = new HashMap<>();

        // The lock name comes from the current ZAAID, so user syncs for the same tenant cannot
        // interleave the DFS read, the AaaUser inserts and the DFS write.
        APFLock.synchronize(APFSyncHandler.getUserSyncLockName(ADSSaSThreadLocal.getCurrentZaaid()), () -> {
            fetchAaaUserMappingsDetailsFromDFS();
            for (Row reviewResultsRow : syncReviewRowList) {
                Long discUserId = (Long) reviewResultsRow.get("DISC_USER_ID");
                // Rows without a resolved ZUID are marked failed with a localized remark and their
                // attributes are dropped from discUserIdVsAttributeList.
                if (succeedUniqueIdVsZuidMap.containsKey(discUserId)) {
                    HashMap<String, Object> zdAttributeObject = (HashMap<String, Object>) discUserIdVsAttributeList.get(discUserId);
                    // Lowercases PRIMARY_EMAIL in the shared attribute map itself, so later steps
                    // that read the same map see the lowercased value too.
                    zdAttributeObject.put("PRIMARY_EMAIL", zdAttributeObject.get("PRIMARY_EMAIL").toString().toLowerCase());
                    // The copy without PASSWORD exists only for the FINE log line below, keeping
                    // the password out of the log; the original map still carries it.
                    HashMap<String, Object> copyMap = new HashMap<>(zdAttributeObject);
                    copyMap.remove("PASSWORD");
                    logging(Level.FINE, "user map before converting to ud " + copyMap);
                    Map<String, Object> attributeObject = APFSyncUtil.convertAttrsFromZohoToUD(zdAttributeObject, udtoZDAttributeMap);
                    proceedingCreation(entityDataObject, discUserId, attributeObject, zdAttributeObject, zuidList, zuidVsAaaUserId, newlyCreatedDiscUserIDVsAaaUserId);
                    postSuccessOpsForUserCreation(entityDataObject, reviewResultsRow);
                } else {
                    APFSyncHandler.handleFailedUser(discUserId, entityDataObject, rb.getString("appfw.universal-directory.review.remarks.failure.user-not-created"));
                    discUserIdVsAttributeList.remove(discUserId);
                }
            }
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(0L, "inserted user Rows count and starts Persistence : " + zuidList.size()));
            logging(Level.INFO, "updating dataObject : "+ System.currentTimeMillis());
            // Persists the page's new AaaUser rows, failure remarks and subclass changes before
            // the DFS file gets the new mappings, so a failed update throws before any mapping is
            // written.
            CommonUtil.getPersistence().update(entityDataObject);
            logging(Level.INFO, "updated dataObject : "+ System.currentTimeMillis());
            APFDFSZuidVsAaaUserIdService.addZuidVsAaaUserMapToDFS(zuidVsAaaUserFileName ,zuidVsAaaUserId);
            logging(Level.INFO, "inserted guidVsZuid : "+ System.currentTimeMillis());
        });
        // Runs on a new empty DataObject with an empty GUID map, covering only the users this page
        // actually created.
        addCreatedToZohoDiscTableAndCreateLink(CommonUtil.getPersistence().constructDataObject(), newlyCreatedDiscUserIDVsAaaUserId,  discUserIdVsAttributeList, new HashMap<>());
        return zuidList;
    }

    /**
     * Creates or merges one user. It resolves the ZUID, looks for an existing AaaUser and calls
     * insertRowInUserTable with that ID or -1. Only a user that did not exist before is recorded
     * for the product hook, the DFS map, discovery linking and the returned ZUID list. Any
     * exception is caught, so that user is marked failed and the page continues.
     */
    private void proceedingCreation(DataObject entityDataObject, Long discUserId,
                                    Map<String, Object> udAttributeObject,
                                    Map<String, Object> zdAttributeObject, List<Long> zuidList,
                                    HashMap<Long, String> newZuidVsAaaUserId,
                                    HashMap<Long, Long> newlyCreatedDiscUserIDVsAaaUserId) {
        try{
            Long zuid = Long.valueOf(succeedUniqueIdVsZuidMap.get(discUserId));
            // EMAIL is filled from the converted USER_NAME.
            udAttributeObject.put("EMAIL", udAttributeObject.get("USER_NAME"));
            udAttributeObject.put("PRIMARY_EMAIL", udAttributeObject.get("PRIMARY_EMAIL"));
            Long aaaUserId = getAaaUserIdIfUserPresent(zuid);
            // -1 is the "not found" value returned by getAaaUserIdIfUserPresent.
            boolean isUserAlreadyInAaaUser  = aaaUserId != -1;
            addAddtionalPropsIntoUDValues(udAttributeObject, zuid);
            LOGGER.log(Level.FINE, "user map after converting to ud " + udAttributeObject.toString());
            // The returned ID replaces the looked-up one, so for a new user it is the ID of the
            // freshly inserted row.
            aaaUserId = APFSyncHandler.insertRowInUserTable(udAttributeObject, discUserId, appConfigId, primarySourceId, entityDataObject, aaaUserId, succeedUniqueIdVsZuidMap.get(discUserId), false, orgDomains, currentUserName);
            // Example: a ZUID already mapped in the DFS file yields its existing AaaUser ID, so
            // the user gets no password entry, no DFS mapping, no discovery linking and no
            // creation hook entry.
            if (!isUserAlreadyInAaaUser) {
                HashMap<String, String> passwordDetails = (HashMap<String, String>) zdAttributeObject.get("PASSWORD");
                // The password comes from the ZD attributes' PASSWORD map under VALUE, defaulting
                // to an empty string when that key is absent.
                udAttributeObject.put("PASSWORD", passwordDetails.getOrDefault("VALUE", ""));
                udAttributeObject.put("ZUID", zuid);
                userIdVsAttributes.put(aaaUserId, udAttributeObject);
                newZuidVsAaaUserId.put(zuid, String.valueOf(aaaUserId));
                newlyCreatedDiscUserIDVsAaaUserId.put(discUserId, aaaUserId);
                zuidList.add(zuid);
            }
        }catch(Exception e){
            logging(Level.SEVERE, "Exception while inserting single user in AAAUser for DiscoveredUserID :  : " + discUserId);
            APFSyncHandler.handleFailedUser(discUserId, entityDataObject,  rb.getString("appfw.universal-directory.review.remarks.failure.user-not-created"));
        }
    }

    private void addAddtionalPropsIntoUDValues(Map<String, Object> udAttributeObject, Long zuid) {
        // Only FIRST_NAME is taken from additional properties, overwriting the converted value;
        // users without an entry keep their converted attributes.
        if(additionalProps != null && additionalProps.containsKey(zuid)) {
            JSONObject userAdditionalProps = additionalProps.get(zuid);
            udAttributeObject.put("FIRST_NAME", userAdditionalProps.get("FIRST_NAME"));
        }
    }

    /**
     * Example: with zuidsVaAaaUserIds holding 123 -> "456", ZUID 123 returns 456 and any other
     * ZUID returns -1; in fallback mode the answer comes from an AaaUser row lookup instead.
     */
    private Long getAaaUserIdIfUserPresent(Long zuid) {
        if(isFallbackReqForHandlAaaDuplication) {
            Row aaaUserRow  = getAaaUserRowForMail(zuid);
            if(aaaUserRow != null) {
                return (Long) aaaUserRow.get("USER_ID");
            }
        }else {
            if(zuidsVaAaaUserIds.containsKey(zuid)) {
                return Long.valueOf(zuidsVaAaaUserIds.get(zuid));
            }
        }
        return -1L;
    }

    private Row getAaaUserRowForMail(Long zuid) {
        // Fetches the first AaaUser row matching the ZUID together with an IS_DELETED condition,
        // or null when none matches.
        Row row = DBUtil.getFirstRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "ZUID"), zuid, 0, false).and(new Criteria(Column.getColumn("AaaUser", "IS_DELETED"), false, 0)));
        if(row != null) {
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(0L, "User already present in AaaUser"));
        }
        return row;
    }

    /**
     * For each newly created user, it copies that user's attributes, lowercases the email, merges
     * additional properties and adds a discovery row (or reuses one), a review row and a link. All
     * of this goes into one DataObject that is persisted once. The cache is made consistent before
     * taking the per-app GUID cache lock, and new ZUID-to-unique-ID pairs are then inserted. Any
     * exception is logged at INFO and swallowed, so linking failures never fail the user creation
     * already persisted.
     */
    private void addCreatedToZohoDiscTableAndCreateLink(DataObject dataObject,
                                                        HashMap<Long, Long> newlyCreatedDiscUserIDVsAaaUserId,
                                                        Map<Long, Map<String, Object>> discUserIdVsAttributeList,
                                                        Map<String, String> guidVsUniqueIdMapForNewlyCreatedUsers) {
        Long zohoAppConfigId = (Long)zdProperties.get("APP_CONFIG_ID");
        Long zohoAppEntityId = (Long)zdProperties.get("APP_ENTITY_ID");
        // The cache key and lock name are built from the ZD app's config and entity IDs, not from
        // this sync's appConfigId.
        String guidVsUniqueIdCacheKey = APFGuidUniqueIdService.getGUIDVsUniqueIdCacheKey(zohoAppConfigId, zohoAppEntityId);
        String guidVsUniqueIdLockName = APFGuidUniqueIdService.getGuidVsUniqueIdCacheLock(zohoAppConfigId, zohoAppEntityId);
        try{
            APFAppEntity appEntity = new APFAppEntity(zohoAppEntityId);
            String hashField =  APFApplicationCommonUtil.getUniqueIdentifierColumn(appEntity);
            APFGuidUniqueIdService.ensureCacheConsistency(appConfigId, appEntity, guidVsUniqueIdCacheKey, hashField);
            APFLock.synchronize(guidVsUniqueIdLockName, () -> {
                for(Long discUserId : newlyCreatedDiscUserIDVsAaaUserId.keySet()){
                    // Works on a copy so that lowercasing and the added properties do not change
                    // the shared attribute map.
                    Map<String, Object> tempZdZohoAttributeObject = new HashMap<>(discUserIdVsAttributeList.get(discUserId));
                    tempZdZohoAttributeObject.put("PRIMARY_EMAIL", tempZdZohoAttributeObject.get("PRIMARY_EMAIL").toString().toLowerCase());
                    APFSyncHandler.addAdditionalProperties(additionalProps, tempZdZohoAttributeObject, Long.valueOf(succeedUniqueIdVsZuidMap.get(discUserId)));
                    addUserToDiscAndAddLinking(dataObject, newlyCreatedDiscUserIDVsAaaUserId.get(discUserId), Long.valueOf(succeedUniqueIdVsZuidMap.get(discUserId)), tempZdZohoAttributeObject, guidVsUniqueIdMapForNewlyCreatedUsers);
                }
                CommonUtil.getPersistence().update(dataObject);

                // The cache insert has its own catch, so a failure there is logged while the rows
                // persisted just above remain.
                if (guidVsUniqueIdMapForNewlyCreatedUsers != null && !guidVsUniqueIdMapForNewlyCreatedUsers.isEmpty()) {
                    try {
                        APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(appConfigId, appEntity, guidVsUniqueIdCacheKey, guidVsUniqueIdMapForNewlyCreatedUsers);
                    } catch (Exception e1) {
                        LOGGER.log(Level.SEVERE, "Exception occurred in putHash for cacheKey: " + guidVsUniqueIdCacheKey, e1);
                    }
                }
            });
        }catch(Exception e){
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(0L, "Exception while adding users to zoho disc table: " + e.getMessage()));
        }
    }

    /**
     * Picks the discovery UNIQUE_ID for the ZUID: it reuses an existing one, or adds a new
     * discovery row and records ZUID to the new ID in newGuidIdvsUniqueIdMap for the cache. It
     * then adds a successful CREATE review row marked linked and non-duplicate, with both config
     * columns set to the ZD config, plus a link row to the AaaUser. Errors are only logged.
     */
    private void addUserToDiscAndAddLinking(DataObject entityDataObject, Long aaaUserId, Long zuid,
                                            Map<String, Object> zdAttributeObject,
                                            Map<String, String> newGuidIdvsUniqueIdMap) throws Exception {
        try{
            Long zohoDisUserId = null;
            if(isFallbackReqForHandlDiscDuplication) {
                // Fallback lookup goes straight to the discovery table by ZUID; a hit means no new
                // row and no new cache entry.
                Row discUserRow = DBUtil.getFirstRow("APFDiscZohoUserDetails", new Criteria(Column.getColumn("APFDiscZohoUserDetails", "ZUID"), zuid, 0));
                if(discUserRow != null) {
                    zohoDisUserId = (Long) discUserRow.get("UNIQUE_ID");
                    LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(0L, "User already present in discTable and discUserID is : " + zohoDisUserId));
                }else {
                    zohoDisUserId = APFSyncHandler.addUserToZdDiscTable(zdAttributeObject, udtoZDAttributeMap, ((Long)zdProperties.get("APP_CONFIG_ID")), zuid, entityDataObject);
                    newGuidIdvsUniqueIdMap.put(String.valueOf(zuid), String.valueOf(zohoDisUserId));
                }
            }else {
                if(!guidIdVsUniqueIdMap.containsKey(String.valueOf(zuid))) {
                    zohoDisUserId = APFSyncHandler.addUserToZdDiscTable(zdAttributeObject, udtoZDAttributeMap, ((Long)zdProperties.get("APP_CONFIG_ID")), zuid, entityDataObject);
                    newGuidIdvsUniqueIdMap.put(String.valueOf(zuid), String.valueOf(zohoDisUserId));
                }else{
                    zohoDisUserId = Long.valueOf(guidIdVsUniqueIdMap.get(String.valueOf(zuid)));
                    LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(0L, "User already present in discTable and discUserID is : " + zohoDisUserId));
                }
            }
            Row reviewResultsRow = new Row("APFSyncReviewResults");
            reviewResultsRow.set("DISC_USER_ID", zohoDisUserId);
            reviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
            reviewResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.CREATE.getOperationCode());
            reviewResultsRow.set("LINKED_UD_USER_ID", aaaUserId);
            reviewResultsRow.set("IS_DUPLICATE", false);
            reviewResultsRow.set("IS_LINKED", true);
            reviewResultsRow.set("LINKED_APP_CONFIG_ID", zdProperties.get("APP_CONFIG_ID"));
            reviewResultsRow.set("UD_APP_CONFIG_ID", zdProperties.get("APP_CONFIG_ID"));
            entityDataObject.addRow(reviewResultsRow);
            APFSyncHandler.addLinkingToUser(zohoDisUserId, (Long)zdProperties.get("APP_CONFIG_ID"), aaaUserId, entityDataObject);
        }catch (Exception e){
            LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(0L, "error while adding user to zohodiscUser table:"));
        }
    }

    /**
     * Pages through modification rows. For each review row it follows the link row to its AaaUser,
     * copies the converted attributes except PASSWORD onto it, marks the review successful unless
     * approval is pending, and records the attributes for the hooks. Each page is persisted before
     * its discovery and sync tables are updated. Status changes and attribute updates are sent to
     * the product hooks once, after all pages.
     */
    @Override
    public void updateAction() throws Exception {
        SelectQuery userModificationQuery = getModificationQuery();
        int startIndex = 1;
        Map<Long, String> zuidVsUserStatusMap = new HashMap<>();

        DataObject entityDataObject;
        do{
            // Recreated per page so the discovery and sync update covers only this page's users.
            HashMap<Long, Map<String, Object>> userIdVsZohoAttributes = new HashMap<>();
            userModificationQuery.setRange(new Range(startIndex, BATCH_SIZE));
            entityDataObject = CommonUtil.getPersistence().get(userModificationQuery);
            Iterator<Row> syncResultsItr = entityDataObject.getRows("APFSyncReviewResults");

            while (syncResultsItr.hasNext()) {
                Row reviewResultsRow = syncResultsItr.next();
                // Rows are reached through the DataObject's joins: review row to link row to
                // AaaUser row.
                Row userLinkingRow = entityDataObject.getRow("APFDiscUserVsAAAUser", reviewResultsRow);
                Row aaauserRow = entityDataObject.getRow("AaaUser", userLinkingRow);
                // On this path the attribute map is looked up by the AaaUser USER_ID.
                Map<String, Object> updateAttribValues = discUserIdVsAttributeList.get(((Long) aaauserRow.get("USER_ID")));
                // LAST_UPDATED_TIME from additional properties is added to the shared map before
                // conversion, so it is also applied to the AaaUser row.
                if(additionalProps != null && additionalProps.containsKey(aaauserRow.get("ZUID"))) {
                    JSONObject userAdditionalProps = additionalProps.get(aaauserRow.get("ZUID"));
                    updateAttribValues.put("LAST_UPDATED_TIME", userAdditionalProps.get("LAST_UPDATED_TIME"));
                }
                userIdVsAttributes.put((Long) aaauserRow.get("USER_ID"), updateAttribValues);
                Map<String, Object> attributeObject = APFSyncUtil.convertAttrsFromZohoToUD(updateAttribValues, udtoZDAttributeMap);
                for (String columnName : attributeObject.keySet()) {
                    // PASSWORD is skipped so an update never writes a password onto the AaaUser
                    // row.
                    if (columnName.equalsIgnoreCase("PASSWORD")) {
                        continue;
                    }
                    aaauserRow.set(columnName, attributeObject.get(columnName));
                }
                entityDataObject.updateRow(aaauserRow);
                // A review row stays in its current status while any attribute detail of it still
                // requires approval; only rows with none become SUCCESS.
                Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails", "SYNC_REVIEW_RESULT_ID"), reviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), 0)
                        .and(new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails", "IS_APPROVAL_REQUIRED"), true, 0));
                Row reviewAttributesRow = entityDataObject.getRow("APFSyncReviewResultsAttribDetails", criteria);
                if (reviewAttributesRow == null) {
                    reviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
                }
                entityDataObject.updateRow(reviewResultsRow);
                userIdVsZohoAttributes.put((Long) aaauserRow.get("USER_ID"), updateAttribValues);
                JSONObject updateData = new JSONObject(attributeObject);
                Long zuid = aaauserRow.getLong("ZUID");
                updateData.put("ZUID", zuid);
                // Replaces the map stored a few lines up, so the update hook receives the
                // converted UD attributes plus ZUID as a JSONObject.
                userIdVsAttributes.put((Long) aaauserRow.get("USER_ID"), updateData);
                postSuccessOpsForUserModification(entityDataObject, reviewResultsRow);
                // Status changes are collected by ZUID using the AaaUser row's STATUS, which was
                // just set from the converted attributes.
                if (attributeObject.containsKey("STATUS")) {
                    zuidVsUserStatusMap.put(((Long) aaauserRow.get("ZUID")), (String) aaauserRow.get("STATUS"));
                }
            }
            startIndex = startIndex + BATCH_SIZE;
            // The AaaUser and review changes are saved before updateUserDetailsInDiscAndSyncTable,
            // whose failures are swallowed, so they stay persisted even if that step fails.
            CommonUtil.getPersistence().update(entityDataObject);
            updateUserDetailsInDiscAndSyncTable(userIdVsZohoAttributes);
        }while (entityDataObject.containsTable("APFSyncReviewResults"));

        // Status updates go out once for the whole run and only when some updated user carried
        // STATUS.
        if (!zuidVsUserStatusMap.isEmpty()) {
            logging(Level.INFO, "calling product Implementation Updating user status in Zoho");
            APFProductImplHandler.handleUserStatusUpdate(zuidVsUserStatusMap);
        }
        triggerUpdationProductHook();
    }

    private void triggerUpdationProductHook() {
        // No update hook call when no user was updated.
        if(userIdVsAttributes.isEmpty()) {
            return;
        }
        APFProductImplHandler.handleUserUpdation(userIdVsAttributes);
    }

    /**
     * Loads discovery rows joined to sync rows and review rows, matched on UNIQUE_ID and
     * DISC_USER_ID and restricted to review rows whose LINKED_UD_USER_ID is among the given user
     * IDs. Every mapped attribute present in the user's values, except PASSWORD and EMAIL, is
     * written to both discovery and sync rows under ATTRIBUTE_COLUMN_NAME. Both rows are marked
     * not deleted and the review row SUCCESS with UPDATE. Exceptions are logged and not rethrown.
     */
    private void updateUserDetailsInDiscAndSyncTable(HashMap<Long, Map<String, Object>> userIdVsAttributes) {
        try {
            SelectQuery zdDiscAndSyncTableQuery = new SelectQueryImpl(Table.getTable("APFDiscZohoUserDetails"));

            zdDiscAndSyncTableQuery.addJoin(new Join("APFDiscZohoUserDetails", "APFSyncZohoUserDetails", new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" },
                    2));
            zdDiscAndSyncTableQuery.addJoin(new Join("APFSyncZohoUserDetails", "APFSyncReviewResults", new String[] { "UNIQUE_ID" }, new String[] {
                    "DISC_USER_ID" }, 2));
            Criteria zdUpdatedUsersCriteria = new Criteria(Column.getColumn("APFSyncReviewResults",
                    "LINKED_UD_USER_ID"), userIdVsAttributes.keySet().toArray(),
                    8);
            zdDiscAndSyncTableQuery.addSelectColumn(Column.getColumn(null, "*"));
            zdDiscAndSyncTableQuery.setCriteria(zdUpdatedUsersCriteria);
            DataObject userDO = CommonUtil.getPersistence().get(zdDiscAndSyncTableQuery);

            Iterator<Row> userItr = userDO.getRows("APFDiscZohoUserDetails");
            while (userItr.hasNext()) {
                Row zdDiscUserRow = userItr.next();
                Row zdSyncBaseRow = userDO.getRow("APFSyncZohoUserDetails", zdDiscUserRow);
                Row reviewResultsRow = userDO.getRow("APFSyncReviewResults", zdSyncBaseRow);
                Map<String, Object> zdAttributeValues = userIdVsAttributes.get((Long) reviewResultsRow.get("LINKED_UD_USER_ID"));
                for (JSONObject jsonObj : udtoZDAttributeMap.values()) {
                    // Mapped attributes missing from the user's values are skipped, leaving those
                    // columns unchanged.
                    if (!zdAttributeValues.containsKey(jsonObj.getString("ATTRIBUTE_NAME")))
                        continue;

                    Object value = zdAttributeValues.get(jsonObj.getString("ATTRIBUTE_NAME"));
                    if (!(jsonObj.getString("ATTRIBUTE_NAME").equals("PASSWORD"))
                            && !(jsonObj.getString("ATTRIBUTE_NAME").equals("EMAIL"))) {
                        if (jsonObj.getString("ATTRIBUTE_NAME").equalsIgnoreCase("STATUS")) {
                            // STATUS is converted through populateZDStatusValue before being
                            // stored in the discovery and sync columns.
                            value = APFSyncUtil.populateZDStatusValue(value);
                        }
                        zdSyncBaseRow.set(jsonObj.get("ATTRIBUTE_COLUMN_NAME").toString(), value);
                        zdDiscUserRow.set(jsonObj.get("ATTRIBUTE_COLUMN_NAME").toString(), value);
                    }
                }
                zdDiscUserRow.set("IS_DELETED", false);
                zdSyncBaseRow.set("IS_DELETED", false);
                reviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
                reviewResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.UPDATE.getOperationCode());
                userDO.updateRow(reviewResultsRow);
                userDO.updateRow(zdDiscUserRow);
                userDO.updateRow(zdSyncBaseRow);
            }
            CommonUtil.getPersistence().update(userDO);
        } catch (Exception e) {
            logging(Level.SEVERE, "An Exception Occured while updating sync table in update sync " + e);
        }
    }

    /**
     * Unlike the other paths this is not paged: one query returns all deletion rows. Each linked
     * AaaUser is marked deleted and unlicensed, and its review row is marked SUCCESS. The
     * deletions are persisted in one update, then linked review rows are reset to CREATE and the
     * product deletion hook gets the deleted ZUIDs.
     */
    @Override
    public void deleteAction() throws Exception {
        DataObject entityDataObject = CommonUtil.getPersistence().get(getDeletionQuery());
        Iterator<Row> syncResultsItr = entityDataObject.getRows("APFSyncReviewResults");
        List<Long> deletedZUIDs = new ArrayList<>();
        List<Long> deletedAaaUserIds = new ArrayList<>();
        while (syncResultsItr.hasNext()) {
            Row row = syncResultsItr.next();
            Criteria aaaUserIDCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), row.get("LINKED_UD_USER_ID"), 0);
            // The AaaUser row is picked from the fetched DataObject by the review row's
            // LINKED_UD_USER_ID.
            Row aaaUserRow = entityDataObject.getRow("AaaUser", aaaUserIDCrit);
            aaaUserRow.set("IS_DELETED", true);
            aaaUserRow.set("IS_USER_LICENSED", false);
            entityDataObject.updateRow(aaaUserRow);
            // On the delete path the stored value is the user ID itself rather than an attribute
            // map.
            userIdVsAttributes.put((Long) aaaUserRow.get("USER_ID"), aaaUserRow.get("USER_ID"));
            Long zuid = (Long) aaaUserRow.get("ZUID");
            deletedZUIDs.add(zuid);
            row.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
            entityDataObject.updateRow(row);
            postSuccessOpsForUserDeletion(entityDataObject, row);
            deletedAaaUserIds.add(aaaUserRow.getLong("USER_ID"));
        }
        CommonUtil.getPersistence().update(entityDataObject);
        // Runs after the deletions are persisted.
        updateLinkedUsersOperationToCreate(deletedAaaUserIds);
        if (!deletedZUIDs.isEmpty()) {
            logging(Level.INFO, "calling product Implementation Deleting user in Zoho");
            APFProductImplHandler.handleUserDeletion(deletedZUIDs);
        }
    }

    /**
     * Sets OPERATION to CREATE on review rows joined to APFDiscUserVsAAAUser by app config whose
     * AAA_USER_ID is among the deleted IDs, with LINKED_APP_CONFIG_ID compared against this
     * appConfigId. An empty list issues no query, and failures are only logged.
     */
    private void updateLinkedUsersOperationToCreate(List<Long> deletedAaaUserIds) {
        logging(Level.INFO, "started updating the linked user operation");
        try {
            if(!deletedAaaUserIds.isEmpty()) {
                UpdateQuery reviewQuery = new UpdateQueryImpl("APFSyncReviewResults");
                reviewQuery.setUpdateColumn("OPERATION", SyncConstants.APFSyncOperation.CREATE.getOperationCode());
                reviewQuery.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[] {"LINKED_APP_CONFIG_ID"} , new String[] {"APP_CONFIG_ID"} , 2));
                reviewQuery.setCriteria(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"),deletedAaaUserIds, 8)
                        .and(new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigId, 1)));
                CommonUtil.getPersistence().update(reviewQuery);
                logging(Level.INFO, "ended updating the linked user operation");
            }
        }catch (Exception e) {
            logging(Level.SEVERE, "exception while updating the linked user operation " + e.getMessage());
        }
    }

    /**
     * Pages through restoration rows exactly as createAction pages creation rows, and sends the
     * restored ZUIDs to the same creation product hook.
     */
    public void handleRestoration() throws Exception {
        int startIndex = 1;
        List<Long> zuidList = new ArrayList<>();
        SelectQuery userRestorationQuery = getUserRestorationQuery();

        DataObject entityDataObject;
        do{
            userRestorationQuery.setRange(new Range(startIndex, BATCH_SIZE));
            entityDataObject = CommonUtil.getPersistence().get(userRestorationQuery);
            List<Row> syncReviewRowList = DBUtil.getListOfRows(entityDataObject, "APFSyncReviewResults", null);
            logging(Level.INFO, "size of reviewResultsRowList : " + syncReviewRowList.size());
            if (!syncReviewRowList.isEmpty()) {
                zuidList.addAll(iterateAndProcessRestoration(entityDataObject, syncReviewRowList));
            }
            startIndex = startIndex + BATCH_SIZE;
        }while(entityDataObject.containsTable("APFSyncReviewResults"));
        postProductHookForCreation(zuidList);
    }

    /**
     * Restores one page. Unlike creation it does not take the user-sync lock and writes no
     * mappings to the DFS file; it reads the mapping once per page. Restored users then get
     * discovery rows and links through the same linking step as new users.
     */
    private Collection<Long> iterateAndProcessRestoration(DataObject entityDataObject, List<Row> syncReviewRowList)
            throws Exception {
        HashMap<Long, Long> newlyCreatedDiscUserIDVsAaaUserId = new HashMap<>();
        List<Long> zuidList = new ArrayList<>();
        HashMap<Long, Map<String, Object>> updatedUserIdVsZdAttributes = new HashMap<>();
        fetchAaaUserMappingsDetailsFromDFS();
        for (Row reviewResultsRow : syncReviewRowList) {
            Long discUserId = (Long) reviewResultsRow.get("DISC_USER_ID");
            if (succeedUniqueIdVsZuidMap.containsKey(discUserId)) {
                HashMap<String, Object> zdAttributeObject = (HashMap<String, Object>) discUserIdVsAttributeList.get(discUserId);
                zdAttributeObject.put("PRIMARY_EMAIL", zdAttributeObject.get("PRIMARY_EMAIL").toString().toLowerCase());
                Map<String, Object> attributeObject = APFSyncUtil.convertAttrsFromZohoToUD(zdAttributeObject, udtoZDAttributeMap);
                proceedingUserRestoration(entityDataObject, discUserId, attributeObject, zdAttributeObject, zuidList, updatedUserIdVsZdAttributes, newlyCreatedDiscUserIDVsAaaUserId);
            } else {
                APFSyncHandler.handleFailedUser(discUserId, entityDataObject, rb.getString("appfw.universal-directory.review.remarks.failure.user-not-created"));
                discUserIdVsAttributeList.remove(discUserId);
            }
        }
        LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(0L, "inserted user Rows count and starts Persistence : " + zuidList.size()));
        logging(Level.INFO, "updating dataObject : "+ System.currentTimeMillis());
        CommonUtil.getPersistence().update(entityDataObject);
        addCreatedToZohoDiscTableAndCreateLink(CommonUtil.getPersistence().constructDataObject(), newlyCreatedDiscUserIDVsAaaUserId,  discUserIdVsAttributeList, new HashMap<>());
        return zuidList;
    }

    /**
     * Restores a user only when an AaaUser already exists for its ZUID. It updates that row
     * through updateAaaUserForRestoration and records the password, hook attributes, discovery
     * link and ZUID. Without an existing row it only logs, leaving the review row as it was.
     * Exceptions mark the user failed.
     */
    private void proceedingUserRestoration(DataObject entityDataObject, Long discUserId,
                                           Map<String, Object> udAttributeObject,
                                           HashMap<String, Object> zdAttributeObject, List<Long> zuidList,
                                           HashMap<Long, Map<String, Object>> updatedUserIdVsZdAttributes, HashMap<Long, Long> newlyCreatedDiscUserIDVsAaaUserId) {
        try{
            Long zuid = Long.valueOf(succeedUniqueIdVsZuidMap.get(discUserId));
            udAttributeObject.put("EMAIL", udAttributeObject.get("USER_NAME"));
            udAttributeObject.put("PRIMARY_EMAIL", udAttributeObject.get("PRIMARY_EMAIL"));
            Long aaaUserId = getAaaUserIdIfUserPresent(zuid);
            boolean isUserAlreadyInAaaUser  = aaaUserId != -1;

            if(isUserAlreadyInAaaUser) {
                APFSyncHandler.updateAaaUserForRestoration(udAttributeObject, discUserId, appConfigId, primarySourceId, entityDataObject, aaaUserId, succeedUniqueIdVsZuidMap.get(discUserId), false, orgDomains, currentUserName);
                updatedUserIdVsZdAttributes.put(aaaUserId, zdAttributeObject);
                HashMap<String, String> passwordDetails = (HashMap<String, String>) zdAttributeObject.get("PASSWORD");
                udAttributeObject.put("PASSWORD", passwordDetails.getOrDefault("VALUE", ""));
                userIdVsAttributes.put(aaaUserId, udAttributeObject);
                newlyCreatedDiscUserIDVsAaaUserId.put(discUserId, aaaUserId);
                zuidList.add(zuid);
            }else {
                logging(Level.SEVERE, "No AaaUser Found for discUserId");
            }

        }catch(Exception e){
            logging(Level.SEVERE, "Exception while inserting single user in AAAUser for DiscoveredUserID :  : " + discUserId);
            APFSyncHandler.handleFailedUser(discUserId, entityDataObject, rb.getString("appfw.universal-directory.review.remarks.failure.user-not-created"));
        }
    }

    /**
     * Does nothing for an empty list. Otherwise it resolves the app types of this config and of
     * the primary source and passes them, with the whole userIdVsAttributes gathered so far in the
     * run, to the creation hook.
     */
    public void postProductHookForCreation(List<Long> zuidList) throws Exception {
        if(!zuidList.isEmpty()) {
            Map<ApplicationConstants.APFAppType, List<Long>> appTypeVsZuidList = new HashMap<>();
            ApplicationConstants.APFAppType apfAppType = APFSyncUtil.getAppConfigOffAppType(appConfigId);
            ApplicationConstants.APFAppType primaryAppType = APFSyncUtil.getAppConfigOffAppType(primarySourceId);
            appTypeVsZuidList.put(apfAppType, zuidList);
            logging(Level.INFO, "sending created zuids for Product Post Handler for size : " + zuidList.size());
            APFProductImplHandler.handleUserCreation(apfAppType, primaryAppType, userIdVsAttributes);
        }
    }
}
