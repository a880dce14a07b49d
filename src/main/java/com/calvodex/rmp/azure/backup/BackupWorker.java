/*
 * Backs up one Azure tenant's directory objects and their relations into a per-tenant current-data
 * table and two search indices. The constructor registers the operation and loads the caches. run
 * then starts one thread per object type and waits for ten completions, then starts one thread per
 * forward relation, and for non-incremental runs drains the large groups deferred during the
 * relation phase. The worker threads call back into the synchronized processing methods, which
 * share the GUID cache, the list of objects written this run and the counters. Object records must
 * be processed before relations, because relation documents find parents and children only through
 * that GUID cache.
 */
package com.calvodex.rmp.azure.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.AzureAttribute;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureTenant;
import com.calvodex.rmp.azure.ObjCurrentDataCache;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.azure.OperationInfo;
import com.calvodex.rmp.azure.aznative.AzureNativeExecutor;
import com.calvodex.rmp.azure.aznative.GraphClientManager;
import com.calvodex.rmp.azure.aznative.RESTAPIHandler;
import com.calvodex.rmp.azure.settings.BackupSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.esarchive.AzureBackupArchive;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_BACKUP_DATA;
import com.calvodex.rmp.tenants.O365UriBuilder;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.tenants.TenantConstants;
import com.calvodex.rmp.util.BitSetUtil;
import com.microsoft.graph.models.odataerrors.ODataError;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance stands for one backup operation. The constructor obtains backupId from
 * AzureBackupUtil.populateOperation and registers itself with the tenant, and run unregisters it
 * in its finally block. Callers start it on its own thread, as the expired-delta-link restart in
 * run does.
 */
public class BackupWorker implements Runnable {

    private long tenantId;
    private long repositoryId;
    private String initiator;

    /**
     * Set to RUNNING when run starts and to FAILED by updateError from any worker thread or by the
     * catch and finally blocks of run. It becomes COMPLETED only after markDeletedObjects returns.
     * The finally block passes it to the last flush, the notification and the archive decision.
     */
    private AzureConstants.AzureOperationStatus operationStatus;
    /**
     * Counts finished worker threads, whether they succeeded or threw. It is never reset between
     * phases, so the relation wait targets the object-type count plus the relation count. It
     * changes only through the synchronized incrementCompletionCount; waitForCompletion reads it
     * while polling.
     */
    private int completionCount;
    /**
     * Captured in the constructor, not when run starts, so the duration computed in the failure
     * branch of the finally block includes any delay between construction and run.
     */
    public Date backupStartDate;
    private  long backupId;
    /**
     * Latest full backup id, read once at construction. Both index names below are built from it,
     * so an incremental run writes its documents into the indices named for that full backup.
     */
    private long fullBackupId;
    private AzureConstants.AzureOperationType operationType;
    // Data for change identification
    private Map<String, ObjCurrentInfoRecord> deletedObjectsData;
    /**
     * Loaded from the current-data cache with flag false. processObjectBackupData,
     * processRelationsData and, for parents, processRelationsDataFullBackup replace the entry for
     * each GUID they write with a slim record holding object id, type, name and the change type
     * just recorded. The relation methods skip any parent or child GUID not found here.
     */
    private Map<String, ObjCurrentInfoRecord> objectGUIDVsCurrentInfoRecord; // ObjectGUID - ObjCurrentInfoRecord mapping
    /**
     * Each key is the parent object id, a hash sign and the forward relation id, so object 42 with
     * relation 3 gives "42#3". processRelationsData writes at most one parent version document per
     * key per run.
     */
    private Set<String> processedParentObjectsInRelations;
    /**
     * Same key format with the backward relation id, so child 57 under backward relation 5 gives
     * "57#5". It limits child version documents in processRelationsData to one per key per run.
     */
    private Set<String> processedChildObjectsInRelations;
    /**
     * GUIDs written in this run. processObjectBackupData returns early for a GUID already here.
     * processRelationsData uses membership to choose between the cached change type and UPDATED,
     * and to decide whether to count the object.
     */
    private List<String> currentBackupObject;

    // Writers
    private FileToDBImporter sqlDataDumper;
    /**
     * Created in run, so it is null until the locks are held. flushBackupData checks for null
     * because the finally block flushes even when run never got that far.
     */
    private ESIndexer esIndexer;

    // Operation status table data cache
    private long transferredObjectsCount;
    /**
     * The outer index is the AzureObjectType ordinal and the inner index the ChangeType id; each
     * cell is a running count for the whole operation. The list is serialized to JSON on every
     * flush and never reset.
     */
    private List<List<AtomicInteger>> transferredCountByObjectTypeAggr;
    /**
     * Holds TRACKED_COUNT and ENABLED_COUNT per object type. Unlike the aggregate list, these are
     * zeroed after every flush, so each flush passes only what was counted since the previous one.
     */
    private Map<AzureConstants.AzureObjectType, Map<String, Integer>> transferredCountByObjectType;

    // Table names/indices
    private final String OBJ_CURRENT_DATA_TABLE_NAME;
    /**
     * Both index names are fixed at construction from tenantId and fullBackupId. Object version
     * documents go to the first index and relation documents to the second.
     */
    private final String OBJ_BACKUP_DATA_INDEX_NAME;
    private final String RELATIONS_BACKUP_DATA_INDEX;
    /**
     * Shared by all worker threads. updateError overwrites it, so the message that reaches the
     * operation row and the notification is the last one written.
     */
    private String errorMsg;
    private AzureTenant azureTenant;
    /**
     * Set by terminate and read by checkForTermination. That method throws an Exception carrying
     * terminationReason at the next batch or item boundary of whichever thread calls it.
     */
    private boolean forceTerminate;
    private String terminationReason;
    /**
     * When true, the finally block of run never starts the follow-up full backup after an expired
     * delta link.
     */
    private boolean fromRecovery;
    /**
     * Created only after both locks are acquired, so a run that could not lock sends no
     * notification.
     */
    OperationInfo operationInfo=null;

    /**
     * GUIDs of groups whose members array held 20 or more entries in
     * processRelationsDataFullBackup. backupLaterGroupRelations pops them to request their first
     * member page.
     */
    private Stack<String> groupGuidHttpPatch;
    /**
     * Paired stacks. processLaterRelationsData pushes a group's relative next-page path here and
     * its GUID onto groupDeltaGuidHttpPatch, and formRequestsBody pops both together, so the two
     * tops always belong to the same group.
     */
    private Stack<String> groupDeltaHttpPatch;
    private Stack<String> groupDeltaGuidHttpPatch;

    private GraphServiceClient graphServiceClient;
    private TenantConstants.AzureRegion azureRegion;

    /**
     * One object stages new AzureDeltaLinks rows for tenant and entity pairs with no stored link;
     * the other stages changes to the cached existing rows. The finally block of run writes both,
     * and only when the file-to-database import succeeded.
     */
    private DataObject addDeltaLinksDataObject;
    private DataObject updateDeltaLinksDataObject;

    /**
     * Read once at construction. When true, parents reporting a non-null
     * membershipRuleProcessingState are skipped by processRelationsData and
     * processRelationsDataFullBackup.
     */
    private boolean isExcludeDynamicGroupMembersBackup;

    /**
     * Every step reads or writes the database or tenant configuration, so any failure throws
     * before a thread is started. Order matters: backupId must exist before
     * populateFullBackupInfo, and fullBackupId must be known before the index names are built.
     */
    public BackupWorker(long tenantId, String initiator, AzureConstants.AzureOperationType operationType, boolean fromRecovery) throws Exception {
        LogWriter.azure.info( "BackupWorker::BackupWorker() - tenantId: " + tenantId + ", isFullBackupScheduler: " + operationType.toString());
        this.tenantId = tenantId;
        this.initiator = initiator;
        // The repository id is read from the BACKUP_REPOSITORY_ID entry of the tenant's
        // repositories.
        this.repositoryId = AzureBackupUtil.getTenantRepositories(tenantId).getLong("BACKUP_REPOSITORY_ID");
        this.operationType = operationType;
        this.fromRecovery = fromRecovery;
        this.backupStartDate = Calendar.getInstance().getTime();
        this.backupId = AzureBackupUtil.populateOperation(tenantId,backupStartDate,this.operationType,this.initiator);
        this.fullBackupId = AzureBackupUtil.getLatestFullBackupId(tenantId);
        AzureBackupUtil.populateFullBackupInfo(tenantId , backupId , fullBackupId , operationType);

        // Loaded with flag true. Each object processed with deltaUnsupported removes its GUID, and
        // whatever remains when the relation phase ends is marked deleted by markDeletedObjects.
        this.deletedObjectsData = AzureBackupUtil.getCurrentInfoDataCache(tenantId, true);
        this.objectGUIDVsCurrentInfoRecord = AzureBackupUtil.getCurrentInfoDataCache(tenantId, false);
        this.processedParentObjectsInRelations = new HashSet<>();
        this.processedChildObjectsInRelations = new HashSet<>();
        this.currentBackupObject = new ArrayList<>();

        this.OBJ_CURRENT_DATA_TABLE_NAME = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        this.OBJ_BACKUP_DATA_INDEX_NAME = AZURE_OBJ_BACKUP_DATA.getIndexName(tenantId, fullBackupId);
        this.RELATIONS_BACKUP_DATA_INDEX = AZURE_RELATIONS_BACKUP_DATA.getIndexName(tenantId, fullBackupId);

        this.transferredObjectsCount = 0;
        this.transferredCountByObjectTypeAggr = new ArrayList<>();
        this.transferredCountByObjectType = new TreeMap<>();
        this.azureTenant=AzureAccountManager.getCollectionManager().getAzureTenant(tenantId);
        // Registered before run starts; the finally block of run unregisters it.
        azureTenant.registerBackupWorker(this);
        initObjectWiseCountList();
        // Writes the freshly zeroed type-wise counts with flag true before any object is
        // processed; later flushes pass false.
        AzureBackupUtil.updateObjectWiseCounts(tenantId, this.transferredCountByObjectType, this.operationType, true);

        this.graphServiceClient = GraphClientManager.getInstance().getClient(tenantId);
        this.azureRegion = TenantConfigUtil.getAzureRegion(tenantId);

        this.completionCount = 0;
        this.groupGuidHttpPatch = new Stack<>();
        this.groupDeltaHttpPatch = new Stack<>();
        this.groupDeltaGuidHttpPatch = new Stack<>();
        this.addDeltaLinksDataObject = new WritableDataObject();
        // Existing delta-link rows for the tenant. The value may be null, which
        // updateDeltaLinkCache and the finally block both check.
        this.updateDeltaLinksDataObject = AzureBackupUtil.getDeltaLinksCache(tenantId);

        isExcludeDynamicGroupMembersBackup = BackupSettingsServer.getIsExcludeDynamicGroupMembersBackup(tenantId);
    }

    /**
     * Builds the aggregate list with List.add(index, element), which throws unless each index is
     * at most the list's current size. The ChangeType ids met in values() order, and the ordinals
     * met in getValues order, must therefore fit that rule, for example 0, 1, 2. The second loop
     * gives every type zero TRACKED_COUNT and ENABLED_COUNT.
     */
    private void initObjectWiseCountList() {
        for (AzureConstants.AzureObjectType azureObjectType : AzureConstants.AzureObjectType.getValues()) {
            List<AtomicInteger> changeTypes = new ArrayList<>();
            for (AzureConstants.ChangeType changeType : AzureConstants.ChangeType.values()) {
                changeTypes.add(changeType.getId(), new AtomicInteger(0));
            }
            this.transferredCountByObjectTypeAggr.add(azureObjectType.ordinal(), changeTypes);
        }

        for (AzureConstants.AzureObjectType azureObjectType : AzureConstants.AzureObjectType.getValues()) {
            Map<String, Integer> counts = new TreeMap<>();
            counts.put("TRACKED_COUNT", 0);
            counts.put("ENABLED_COUNT", 0);
            this.transferredCountByObjectType.put(azureObjectType, counts);
        }
    }

    /**
     * Called after every flush so the type-wise counts start again from zero. The map entries are
     * reused, not replaced.
     */
    private void resetObjectWiseCountList() {
        for (Map<String, Integer> countsMap : this.transferredCountByObjectType.values()) {
            countsMap.put("TRACKED_COUNT", 0);
            countsMap.put("ENABLED_COUNT", 0);
        }
    }

    /**
     * True for any non-incremental operation type paired with GROUP_MEMBERS_USER. FULL_BACKUP with
     * GROUP_MEMBERS_USER gives true, INCREMENTAL_BACKUP with it gives false, and any other
     * relation gives false.
     */
    public boolean isGroupMemberUserFullBackup(AzureConstants.ForwardRelation forwardRelation){
        if(!(operationType==AzureConstants.AzureOperationType.INCREMENTAL_BACKUP) && forwardRelation== AzureConstants.ForwardRelation.GROUP_MEMBERS_USER){
            return true;
        }
        return false;
    }

    /**
     * Every operation type other than INCREMENTAL_BACKUP counts as full here, not only
     * FULL_BACKUP. run uses it to decide whether deferred large groups are drained.
     */
    public boolean isFullBackup(){
        if(!(operationType==AzureConstants.AzureOperationType.INCREMENTAL_BACKUP)){
            return true;
        }
        return false;
    }

    /**
     * Drives the whole operation on the caller's thread while per-type work runs on threads it
     * starts. Exceptions from the lock, table, import and deletion steps land in the catch block.
     * Worker-thread failures arrive through updateError instead and are seen only by the status
     * check after the waits.
     */
    @Override
    public void run() {
        LogWriter.azure.info("Started backing up tenant : " + this.tenantId);
        operationStatus = AzureConstants.AzureOperationStatus.RUNNING;
        boolean allOperationLocked = false, backupOperationLocked = false;
        try {
            // Both locks are required; the backup lock is tried only if the all-operation lock was
            // granted, and the two flags record which locks to release. If either is refused the
            // body is skipped, but the finally block still runs and flushes with status RUNNING.
            // No notification is sent then, because operationInfo stays null.
            if((allOperationLocked = azureTenant.acquireAllOperationLock()) && (backupOperationLocked = azureTenant.acquireBackupOperationLock())){
                // A terminate call made between construction and run stops the operation here,
                // before any status or table change.
                checkForTermination();
                AzureBackupUtil.updateOperationStatus(backupId,AzureConstants.AzureOperationStatus.RUNNING);
                operationInfo=new OperationInfo(this.tenantId, this.operationType, backupId,this.initiator);
                // The per-tenant current-data table is copied from the AzureObjCurrentData
                // template, with an underscore plus the tenant id as suffix, before any worker can
                // write to it.
                if (!DBUtil.isTableExists(AZURE_OBJ_CURRENT_DATA.getTableName(tenantId))) {
                    LogWriter.azure.info("Creating new Azure Tables for tenant: " + tenantId);
                    DBUtil.createTableCopy("AzureObjCurrentData", "_" + tenantId);
                    LogWriter.azure.info("Successfully created new Azure Tables for tenant: " + tenantId);
                }
                // New object rows reach the database through this importer.
                // processObjectBackupData queues them with commitObjectCurrentInfo, and
                // importBackupDataToDB writes them.
                this.sqlDataDumper=new FileToDBImporter(tenantId);
                this.esIndexer = new ESIndexer("RMP-AzureAD-BackupWorker-"+backupId);
                completionCount=0;
                // Must equal the number of threads started below for the object phase: nine
                // per-type workers plus the policy chain. If it is higher the wait never ends; if
                // it is lower the relation phase can start before every object is recorded.
                int obectTypesCount=10;
                LogWriter.azure.severe("Azure backup starts"+tenantId);
                
                // Kept in a local because inside the anonymous Thread subclasses, this would refer
                // to the thread, not to the BackupWorker.
                BackupWorker backupWorker = this;
                // Each thread records a failure through updateError and then increments the
                // completion count whatever happened. The wait therefore always reaches its
                // target, and one failing type does not stop the others. The failure only shows up
                // as status FAILED after the waits.
                new Thread() {
                    public void run() {
                        try {
                            new UserBackupWorker(backupWorker, operationType).doWork();
                        } catch (Exception e) {
                            updateError(e);
                        }
                        LogWriter.azure.info("Completed backing up UserBackupWorker " + tenantId);
                        incrementCompletionCount();
                    }
                }.start();

                new Thread() {
                    public void run() {
                        try {
                            new GroupBackupWorker(backupWorker, operationType).doWork();
                        } catch (Exception e) {
                            updateError(e);
                        }
                        LogWriter.azure.info("Completed backing up GroupBackupWorker " + tenantId);
                        incrementCompletionCount();
                    }
                }.start();
                
                new Thread() {
                    public void run() {
                        try {
                            new ApplicationBackupWorker(backupWorker, operationType).doWork();
                        } catch (Exception e) {
                            updateError(e);
                        }
                        LogWriter.azure.info("Completed backing up ApplicationBackupWorker " + tenantId);
                        incrementCompletionCount();
                    }
                }.start();

                new Thread() {
                    public void run() {
                        try {
                            new ServicePrincipalBackupWorker(backupWorker, operationType, azureRegion).doWork();
                        } catch (Exception e) {
                            updateError(e);
                        }
                        LogWriter.azure.info("Completed backing up ServicePrincipalBackupWorker " + tenantId);
                        incrementCompletionCount();
                    }
                }.start();

                new Thread() {
                    public void run() {
                        try {
                            new DeviceBackupWorker(backupWorker, operationType).doWork();
                        } catch (Exception e) {
                            updateError(e);
                        }
                        LogWriter.azure.info("Completed backing up DeviceBackupWorker " + tenantId);
                        incrementCompletionCount();
                    }
                }.start();

                new Thread() {
                    public void run() {
                        try {
                            new DirectoryRoleBackupWorker(backupWorker, operationType).doWork();
                        } catch (Exception e) {
                            updateError(e);
                        }
                        LogWriter.azure.info("Completed backing up DirectoryRoleBackupWorker " + tenantId);
                        incrementCompletionCount();
                    }
                }.start();

                new Thread() {
                    public void run() {
                        try {
                            new DomainBackupWorker(backupWorker, operationType).doWork();
                        } catch (Exception e) {
                            updateError(e);
                        }
                        LogWriter.azure.info("Completed backing up DomainBackupWorker " + tenantId);
                        incrementCompletionCount();
                    }
                }.start();

                new Thread() {
                    public void run() {
                        try {
                            new SubscribedSKUBackupWorker(backupWorker, operationType).doWork();
                        } catch (Exception e) {
                            updateError(e);
                        }
                        LogWriter.azure.info("Completed backing up SubscribedSKUBackupWorker " + tenantId);
                        incrementCompletionCount();
                    }
                }.start();

                new Thread() {
                    public void run() {
                        try {
                            new AdministrativeUnitBackupWorker(backupWorker, operationType, azureRegion).doWork();
                        } catch (Exception e) {
                            updateError(e);
                        }
                        LogWriter.azure.info("Completed backing up AdministrativeUnitBackupWorker " + tenantId);
                        incrementCompletionCount();
                    }
                }.start();

                new Thread() {
                    public void run() {
                        try {
                            // Six policy workers run in sequence on this one thread, so the whole
                            // chain counts as a single completion.
                            startPolicyBackup(backupWorker);
                        } catch (Exception e) {
                            updateError(e);
                        }
                        LogWriter.azure.info("Completed backing up startPolicyBackup " + tenantId);
                        incrementCompletionCount();
                    }
                }.start();

                // Blocks until all ten object-type threads have finished.
                waitForCompletion(obectTypesCount);
                // Imports the object rows queued so far before relations start, because the
                // relation phase updates CHANGE_TYPE on current-data rows selected by OBJECT_ID.
                sqlDataDumper.importBackupDataToDB();
                LogWriter.azure.severe("Completed writing non relational objects to file " + tenantId);

                LogWriter.azure.severe("Azure backup relations starts"+tenantId);
                // Starts one thread per ForwardRelation constant, all running at once. The loop
                // variable is effectively final, so each anonymous thread captures its own
                // relation.
                for(AzureConstants.ForwardRelation forwardRelation : AzureConstants.ForwardRelation.values()) {
                
		    LogWriter.azure.info("Started backing up relations - "+ forwardRelation.toString()+tenantId);
                    new Thread() {
                        public void run() {
                            try {
                                new RelationsBackupWorker(forwardRelation,backupWorker, operationType).doWork();
                            } catch (Exception e) {
                                updateError(e);
                            }
                            LogWriter.azure.info("Completed backing up relations - "+ forwardRelation.toString() +tenantId);
                            incrementCompletionCount();
                        }
                    }.start();

                }

                // completionCount carries on from the object phase, so with ten object threads
                // and, say, 12 relation constants the target is 22.
                waitForCompletion(obectTypesCount +AzureConstants.ForwardRelation.values().length);
		LogWriter.azure.severe("Starting big groups backup"+tenantId);
                // Only non-incremental runs defer large groups in processRelationsDataFullBackup,
                // so only they drain them. The drain runs on this thread, after every relation
                // thread has finished.
                if(isFullBackup()){
                    backupLaterGroupRelations();
                }
                LogWriter.azure.severe("Finally Completed backing up relations"+tenantId);

                // Any worker, or the deferred-group drain, may have set FAILED through
                // updateError. Otherwise deleted objects are marked, which also happens for
                // incremental backups, and the status becomes COMPLETED only if that step does not
                // throw.
                if(operationStatus!=AzureConstants.AzureOperationStatus.FAILED) {
                    LogWriter.azure.severe("markDeletedObjects starts" + tenantId);
                    markDeletedObjects();
                    operationStatus = AzureConstants.AzureOperationStatus.COMPLETED;
                }else{
                    LogWriter.azure.severe("backup operation failed"+tenantId);
                    // Builds the message from the mapped "Backup failed" text, a space, and then
                    // the worker's last errorMsg in parentheses.
                    errorMsg =AzureConstants.getErrorMessage("Backup failed " + tenantId )+" ("+ errorMsg+")";
                    operationStatus=AzureConstants.AzureOperationStatus.FAILED;
                }
            }
        }
        catch(Exception e) {
            LogWriter.azure.severe("backup operation asdas failed"+tenantId);
            LogWriter.azure.severe("Exception starts asdas" + tenantId);
            // The message is taken from the cause when there is one, else from the ODataError
            // payload, else from the exception itself. It is then mapped through
            // AzureConstants.getErrorMessage.
            if(e.getCause()!=null){
                errorMsg=e.getCause().getMessage();
            }else{
                errorMsg=e instanceof ODataError?((ODataError) e).getError().getMessage():e.getMessage();
            }
            errorMsg=AzureConstants.getErrorMessage(errorMsg);
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
            operationStatus=AzureConstants.AzureOperationStatus.FAILED;
        }
        finally{
            // Steps run in this order: import remaining file rows, check the import result, save
            // delta links only on success, write the final status and counts, release locks,
            // unregister, maybe restart, notify, archive. An exception anywhere in this block
            // skips the remaining steps and sends a FAILED notification instead.
            try{
                LogWriter.azure.severe("finally starts"+tenantId);
                LogWriter.azure.severe("flushBackupData starts"+tenantId);
                // Imports rows queued since the mid-run import, or all of them if an exception
                // came before that import.
                if(sqlDataDumper!=null) {
                    sqlDataDumper.importBackupDataToDB();
                }
                LogWriter.azure.severe("Completed writing remaining backupData to file " + tenantId);

                // A failed import overrides any earlier status with FAILED. The staged delta links
                // are then not saved, so the stored links stay as they were.
                if(sqlDataDumper!=null && !sqlDataDumper.isDBDumpSuccess()){
                    operationStatus = AzureConstants.AzureOperationStatus.FAILED;
                    errorMsg =AzureConstants.getErrorMessage("Error in writing data to the database " + tenantId);
                }else{
                    try {
                        // Errors while saving delta links are only logged; they do not change the
                        // operation status.
                        if(!addDeltaLinksDataObject.isEmpty()) {
                            CommonUtil.getPersistence().add(addDeltaLinksDataObject);
                        }
                        if(updateDeltaLinksDataObject!=null){
                        	CommonUtil.getPersistence().update(updateDeltaLinksDataObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogWriter.azure.info("Exception while updating DeltaLinksDataObject");
                    }
                }
                // With fromFinally true, the termination checks and the indexer wait are skipped,
                // so the final status and counts are written even after terminate or an indexing
                // failure.
                flushBackupData(operationStatus,true);
                // Only locks this run acquired are released.
                if(allOperationLocked) {
                    azureTenant.releaseAllOperationLock();
                }
                if(backupOperationLocked) {
                    azureTenant.releaseBackupOperationLock();
                }
                azureTenant.unRegisterBackupWorker();
                // Not for recovery runs. When the error text contains the expired delta-link
                // message, a new FULL_BACKUP worker with initiator Scheduler is started, after
                // this one has released its locks and unregistered. That worker is itself built
                // with fromRecovery false.
                if(!fromRecovery){
                    if(errorMsg!=null && errorMsg.contains("DeltaLink older than 30 days is not supported")){
                        BackupWorker backupWorker=new BackupWorker(this.tenantId,"Scheduler",AzureConstants.AzureOperationType.FULL_BACKUP,false);
                        new Thread(backupWorker).start();
                    }
                }
                LogWriter.azure.info("AzureAD Backup Mail Notification starts...");

                if(operationInfo!=null) {
                    operationInfo.setOperationStatus(operationStatus);
                    // Duration comes from the operation row just written by the final flush. If
                    // that read throws, the catch block below computes the duration itself and
                    // reports FAILED.
                    operationInfo.setOperationDuration(AzureBackupUtil.getOperationRow(backupId).getLong("duration"));
                    if(errorMsg!=null){
                        operationInfo.setErrorMessage(errorMsg);
                    }
                    operationInfo.setOperationStartTime(backupStartDate);
                    operationInfo.setTotalObjectsCountFromOperation(transferredObjectsCount);

                    NotificationAPI.notifyAzureAD(NotificationType.AzureADBackup, operationInfo);
                }

                // Call to perform the retention handling
                if(operationType.equals(AzureConstants.AzureOperationType.FULL_BACKUP) && (operationStatus.equals(AzureConstants.AzureOperationStatus.COMPLETED) || operationStatus.equals(AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK) || operationStatus.equals(AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS))) {
                    LogWriter.azure.info("this is full backup .. go for Archive");
                    // Archiving runs only for FULL_BACKUP, not for other non-incremental types,
                    // and only with status COMPLETED, BACKUP_COMPLETED_FOR_ROLLBACK or
                    // COMPLETED_WITH_WARNINGS. It runs on its own thread, so run returns without
                    // waiting for it.
                    AzureBackupArchive backupArchive = new AzureBackupArchive(this.tenantId);
                    LogWriter.azure.info("archiveThread.start()");
                    new Thread(backupArchive).start();
                } else {
                    LogWriter.azure.info("backup type : " + this.operationType + " & backup status : " + this.operationStatus + "  ...so not going for archive and retention handling");
                }
                LogWriter.azure.severe("finally ends"+tenantId);
            }catch (Exception e){
                LogWriter.azure.severe(LogWriter.getStackTrace(e));
                LogWriter.azure.info("AzureAD Backup Failed Mail Notification starts...");

                // Reached when any step of the finally body throws. The notification then always
                // reports FAILED, whatever status was written.
                if(operationInfo!=null) {
                    operationInfo.setOperationStatus(AzureConstants.AzureOperationStatus.FAILED);

                    long startTime = 0, currentTime = 0;
                    try {
                        // Both times go through the yyyy-MM-dd HH:mm:ss text form, which drops
                        // milliseconds, and dividing by 1000 gives whole seconds: a start at
                        // 10:00:00 and a current time of 10:02:30 give 150. A ParseException
                        // leaves any value not yet parsed at zero.
                        currentTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
                        startTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(backupStartDate)).getTime();
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                    operationInfo.setOperationDuration((currentTime - startTime) / 1000);
                    if(errorMsg!=null){
                        operationInfo.setErrorMessage(errorMsg);
                    }
                    operationInfo.setOperationStartTime(backupStartDate);
                    operationInfo.setTotalObjectsCountFromOperation(transferredObjectsCount);

                    NotificationAPI.notifyAzureAD(NotificationType.AzureADBackup,operationInfo);
                }
            }
        }
        LogWriter.azure.info("Completed backing up tenant : " + this.tenantId);
    }

    /**
     * Polls every two seconds with no time limit. An interrupt or other exception ends the wait at
     * once, so the caller can continue before the target is reached.
     */
    private void waitForCompletion(int objectTypesCount){
        try {
            while(completionCount < objectTypesCount){
                Thread.sleep(2000);
            }
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.azure.info("Exception while waitForCompletion()");
        }
    }

    /**
     * The policy workers run one after another. The first failure skips the rest and is passed
     * on, so the backup is marked failed.
     */
    private void startPolicyBackup(BackupWorker backupWorker)throws Exception {
        try{
              new GroupLifecyclePolicyBackupWorker(backupWorker, operationType).doWork();
              new ConditionalAccessPolicyBackupWorker(backupWorker, operationType).doWork();
              new ClaimsMappingPolicyBackupWorker(backupWorker, operationType).doWork();
              new HomeRealmDiscoveryPolicyBackupWorker(backupWorker, operationType).doWork();
              new ActivityBasedTimeoutPolicyBackupWorker(backupWorker, operationType).doWork();
              new TokenLifetimePolicyBackupWorker(backupWorker, operationType).doWork();
        }catch(Exception e){
            throw e;
        }

    }

    /**
     * Synchronized so that increments from threads finishing at the same time are not lost.
     */
    private synchronized void incrementCompletionCount(){
        try{
            completionCount++;
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.azure.info("Exception while increment operation");
        }
    }

    /**
     * Drains the large groups deferred by processRelationsDataFullBackup through Graph JSON
     * batches of up to 20 requests. Any failure that escapes the retries marks the whole backup
     * FAILED through updateError, and the group delta link is then not saved.
     */
    private void backupLaterGroupRelations(){
        try{
            checkForTermination();
            int innerRetryCount = 0;
            int innerLoopCount = 0;
            JSONObject postData = formRequestsBody();   // Initial batch of requests for the big groups deferred during relations backup
            // The delta link is taken before the members are paged. If it cannot be obtained, the
            // drain still runs but no delta link is saved.
            String deltaLink = getDeltaLink();

            // Each pass sends one batch, records its members, may push next-page paths, then
            // builds the next batch. On an exception postData is left as it was, so the same batch
            // is sent again after checkInnerRetry's 100 ms pause. innerRetryCount is never reset,
            // so it counts failures over the whole drain, and the 1001st failure rethrows. For
            // example, one deferred group whose members span three pages takes three passes; the
            // last ends with both stacks and the new request list empty.
            do {
                try {
                    JSONObject responseData = AzureNativeExecutor.getPatchGroupData(tenantId, postData);
                    processLaterRelationsData(responseData.getJSONArray("responses"), AzureConstants.ForwardRelation.GROUP_MEMBERS_USER);
                    postData = formRequestsBody();
                    LogWriter.azure.info("relations - backupLaterGroupRelations" + innerLoopCount++);
                } catch (Exception e) {
                    LogWriter.azure.info("Exception in RelationsBackupWorker, Relation: backupLaterGroupRelations  Retry Count = " + innerRetryCount + ", Description = ");
                    if (!checkInnerRetry(innerRetryCount++)) {
                        throw e;
                    }
                }
            } while (groupGuidHttpPatch.size() != 0 || groupDeltaHttpPatch.size()!=0 || postData.getJSONArray("requests").length() > 0);
            // Saved only after every deferred group has been drained, because an exception jumps
            // to the catch below and skips this line.
            if(deltaLink!=null) {
                updateDeltaLink(deltaLink);
            }
            LogWriter.azure.info("loopings ends for relations - ");

        }catch(Exception e){
            e.printStackTrace();
            LogWriter.azure.info("Exception while backupLaterGroupRelations()");
            updateError(e);
        }
    }

    private String getDeltaLink(){
        try{
            TenantConfigUtil.fillExistingTenantDetails();
            JSONObject responseDelta = AzureNativeExecutor.updateLatestGroupDelta(tenantId);
            if(responseDelta.has("@odata.deltaLink")){
                LogWriter.azure.info("Success updating delta in  backupLaterGroupRelations()");
                return responseDelta.getString("@odata.deltaLink");
            }else{
                LogWriter.azure.info("Exception Failed updating delta in  backupLaterGroupRelations()");
            }
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.azure.info("Exception while backupLaterGroupRelations() getDeltaLink");
        }
        return null;
    }

    /**
     * Stages the link under BackupEntity.GROUP_MEMBERS_USER. Nothing reaches the database until
     * the finally block of run, and errors here are only logged.
     */
    private void updateDeltaLink(String deltaLink){
        try{
            updateDeltaLinkCache(AzureConstants.BackupEntity.GROUP_MEMBERS_USER, tenantId, deltaLink);
        }catch(Exception e){
            e.printStackTrace();
            LogWriter.azure.info("Exception while backupLaterGroupRelations() updateDeltaLink");
        }
    }

    /**
     * Builds a JSON batch body of at most 20 GET requests, each with the group GUID as its id so
     * processLaterRelationsData can find the parent from the response id. Pending next-page
     * requests go first and fresh groups fill the free slots. With 15 pending pages and 10
     * deferred groups, the batch holds the 15 pages and 5 groups, leaving 5 groups for the next
     * call.
     */
    private JSONObject formRequestsBody(){
        JSONObject requestsBody = new JSONObject();
        try{
            JSONArray requests = new JSONArray();
            for (int i = 0; i < 20 && !groupDeltaGuidHttpPatch.isEmpty(); i++) {
                JSONObject tempJson = new JSONObject();
                String groupGuid = groupDeltaGuidHttpPatch.pop();
                String nextUrl = groupDeltaHttpPatch.pop();
                tempJson.put("id", groupGuid);
                tempJson.put("method", "GET");
                tempJson.put("url", nextUrl);
                requests.put(tempJson);
            }
            // The second loop stops at 20 requests in total, so first-page requests for new groups
            // wait while many next pages are pending.
            for (int i = 0; i < 20 && requests.length() < 20 && !groupGuidHttpPatch.isEmpty(); i++) {
                JSONObject tempJson = new JSONObject();
                String groupGuid = groupGuidHttpPatch.pop();
                tempJson.put("id", groupGuid);
                tempJson.put("method", "GET");
                // The first page of a deferred group asks only for member ids.
                tempJson.put("url", "/groups/" + groupGuid + "/members?$select=id");
                requests.put(tempJson);
            }
            requestsBody.put("requests", requests);
        }catch (Exception e){
            e.printStackTrace();
            LogWriter.azure.info("Exception while formRequestsBody()");
            // On an exception the body still carries an empty requests array, so the loop in
            // backupLaterGroupRelations can evaluate its condition.
            requestsBody.put("requests", new JSONArray());
        }
        return requestsBody;
    }

    /**
     * Picks the message: the exact text "Error during http request" is kept as is; otherwise the
     * cause's message is used, else the ODataError payload, else the exception's own message. It
     * maps the message through getErrorMessage and sets FAILED. Exceptions here are swallowed so a
     * worker thread still reaches incrementCompletionCount.
     */
    private void updateError(Exception e){
        try{
            if(e.getMessage() != null && e.getMessage().equals("Error during http request")){
                errorMsg=e.getMessage();
            } else if (e.getCause()!=null){
                errorMsg=e.getCause().getMessage();
            }else{
                errorMsg=e instanceof ODataError?((ODataError) e).getError().getMessage():e.getMessage();
            }
            errorMsg=AzureConstants.getErrorMessage(errorMsg);
            LogWriter.azure.severe(LogWriter.getStackTrace(e));
            operationStatus=AzureConstants.AzureOperationStatus.FAILED;
        }catch (Exception ex){
        }
        LogWriter.azure.severe("updateError :::backup operation failed");
    }

    private void markDeletedObjects() throws Exception {
        LogWriter.azure.info("Marking " + deletedObjectsData.size() + " deleted objects...");
        for (Map.Entry<String, ObjCurrentInfoRecord> deletedObject : deletedObjectsData.entrySet()) {
            ObjCurrentInfoRecord objCurrentInfoRecord = deletedObject.getValue();
            LogWriter.azure.info("Marking object: " + objCurrentInfoRecord.getObjectGuid() + " as deleted..");
            JSONObject objectDataJson = new JSONObject()
                    .put("@removed", true)
                    .put("id", objCurrentInfoRecord.getObjectGuid())
                    .put("displayName", objCurrentInfoRecord.getObjectDisplayName());
            processObjectBackupData(objectDataJson, objCurrentInfoRecord.getObjectType(), false);
        }
        this.deletedObjectsData.clear();
        LogWriter.azure.info("Completed marking deleted objects...!!");
    }

    /**
     * isDeletedContainer marks every item as removed before processing. The flush after a
     * non-empty batch writes status and counts and checks the indexer and termination, so a batch
     * can throw after all its items were processed. An empty array causes no flush.
     */
    public void processObjectsBackupData(JSONArray objectsDataJson, AzureConstants.AzureObjectType azureObjectType, boolean deltaUnsupported,boolean isDeletedContainer) throws Exception {
        if (objectsDataJson.length() > 0) {
            for (int objectIndex = 0; objectIndex < objectsDataJson.length(); objectIndex++) {
    	    	checkForTermination();
                JSONObject objectDataJson = objectsDataJson.getJSONObject(objectIndex);
                if(isDeletedContainer){
                    objectDataJson.put("@removed",true);
                }
                processObjectBackupData(objectDataJson, azureObjectType, deltaUnsupported);
            }
            flushBackupData();       // Flush to the table after each batch is processed
        }

    }

    /**
     * Decides whether and how one object changed against its last stored state. It then updates
     * the current-data table, indexes a version document, refreshes the GUID cache and updates the
     * counters. With deltaUnsupported true in a run that is not FULL_BACKUP, an object is written
     * only when an attribute differs or it turns deleted or undeleted.
     */
    public synchronized void processObjectBackupData(JSONObject objectDataJson, AzureConstants.AzureObjectType azureObjectType, boolean deltaUnsupported) throws Exception {
        JSONObject deletedTimeJson = new JSONObject();
        ObjCurrentInfoRecord objectData = new ObjCurrentInfoRecord(objectDataJson, azureObjectType);
        // A GUID already written in this run is ignored, so the first record processed for it
        // wins.
        if(currentBackupObject.contains(objectData.getObjectGuid())){
            return;
        }
        // Compare object data with the data cache and determine what has changed
        ObjCurrentInfoRecord cacheRecord = this.objectGUIDVsCurrentInfoRecord.getOrDefault(objectData.getObjectGuid(), null);
        // The cache gives only the object id; the full last state, including aggregated backup
        // values, is read from the database by that id. Both values stay null for a GUID never
        // backed up.
        ObjCurrentInfoRecord lastBackedUpDataFull = (cacheRecord != null) ? AzureBackupUtil.getBackedUpObjectCurrentInfo(tenantId, cacheRecord.getObjectId()) : null;
        // Starting value: true unless deltaUnsupported is set in a run that is not FULL_BACKUP. It
        // is replaced below whenever a prior record exists.
        boolean hasChange = !deltaUnsupported || this.operationType == AzureConstants.AzureOperationType.FULL_BACKUP;


        // Every GUID seen here leaves deletedObjectsData, so only objects missing from these
        // listings are left for markDeletedObjects.
        if(deltaUnsupported) {
            this.deletedObjectsData.remove(objectData.getObjectGuid());   // Because this object ID has been processed now
        }

        // For a deletion found this way, the last stored record replaces the synthetic one, so the
        // name and values come from the stored state.
        if(objectDataJson.has("@removed")) {  // Object deleted case
            if(deltaUnsupported && lastBackedUpDataFull!=null) {
                objectData = new ObjCurrentInfoRecord(lastBackedUpDataFull);
            }
            objectData.setChangeType(AzureConstants.ChangeType.DELETED);
        } else {    // Create or Modification case
            // The change type is CREATED when there is no prior record, when the prior one was
            // DELETED (the object came back), or in a FULL_BACKUP, where every object starts over.
            // Otherwise it is UPDATED.
            if ((lastBackedUpDataFull == null) || (lastBackedUpDataFull.getChangeType() == AzureConstants.ChangeType.DELETED) || (this.operationType == AzureConstants.AzureOperationType.FULL_BACKUP)) {   // Create case
                objectData.setChangeType(AzureConstants.ChangeType.CREATED);
            } else {    // Update case
                objectData.setChangeType(AzureConstants.ChangeType.UPDATED);
            }
        }

        if(lastBackedUpDataFull != null) {
            AzureConstants.ChangeType oldChangeType = lastBackedUpDataFull.getChangeType(), newChangeType = objectData.getChangeType();
            // With a prior record, hasChange becomes true only when the change type flips to or
            // from DELETED. UPDATED to DELETED, or DELETED to CREATED, gives true; CREATED to
            // UPDATED, or DELETED to DELETED, gives false. The attribute comparison below can
            // still set it to true.
            hasChange = (oldChangeType != newChangeType) && ((oldChangeType == AzureConstants.ChangeType.DELETED) || (newChangeType == AzureConstants.ChangeType.DELETED));
        }

        // Attributes are compared for every non-deleted object and for deletions found with
        // deltaUnsupported. A deletion from a delta feed takes the else branch, which clears
        // stored values.
        if (deltaUnsupported || objectData.getChangeType() != AzureConstants.ChangeType.DELETED) {
            // Simulated object data - Process full object
            if(lastBackedUpDataFull != null) {
                // Add current aggregated backup data (VALUES) - filled  later
                objectData.setAggregatedChangeData(lastBackedUpDataFull.getAggregatedChangeData());
            }

            Iterator<?> objectAttributesIterator = objectDataJson.keys();

            while(objectAttributesIterator.hasNext()) {
                String attributeInternalName = (String)objectAttributesIterator.next();
                Object attributeValue = objectDataJson.get(attributeInternalName);

                // Check if attribute is known or not... Skip backing up if unknown
                AzureAttribute azureAttribute = AttributeManager.getByName(azureObjectType, attributeInternalName);
                // Only attributes known to AttributeManager for this type and not relational are
                // stored; relational ones are recorded by the relation methods.
                if(azureAttribute != null && !azureAttribute.isRelational()) {
                    Object oldAttributeValue = null;
                    // Presence is tested under the key b plus the attribute id, while the old
                    // value is read under getBackupValueKey. The old value stays null when the
                    // first key is absent.
                    if(lastBackedUpDataFull != null && lastBackedUpDataFull.getAggregatedChangeData().has("b" + String.valueOf(azureAttribute.getAttributeId()))) {
                        oldAttributeValue =  lastBackedUpDataFull.getAggregatedChangeData().get(azureAttribute.getBackupValueKey());
                    }
                    // An attribute is recorded when it had no old value, in a FULL_BACKUP, when
                    // the string forms differ, or for a CREATED object. Because strings are
                    // compared, an old 5 and a new "5" count as equal and are skipped in an
                    // incremental update. Recording stores the old and new values and sets the
                    // attribute's bit in the change mask.
                    if (oldAttributeValue == null || this.operationType == AzureConstants.AzureOperationType.FULL_BACKUP || !oldAttributeValue.toString().equals(attributeValue.toString()) || (objectData.getChangeType() == AzureConstants.ChangeType.CREATED)) {
                        objectData.addChangedAttribute(azureAttribute.getOldValueKey(), oldAttributeValue);
                        objectData.addChangedAttribute(azureAttribute.getBackupValueKey(), attributeValue);
                        objectData.addToChangeMask(azureAttribute.getAttributeId());
                        hasChange = true;
                    }
                }
            }
        } else {    // Deleted object - clear the backed up values
            if(lastBackedUpDataFull != null) {
                boolean isAlreadyDeleted = true;
                Iterator<?> lastBackupChangeDataIterator = lastBackedUpDataFull.getAggregatedChangeData().keys();
                while(lastBackupChangeDataIterator.hasNext()) {
                    String changeDataKey = lastBackupChangeDataIterator.next().toString();
                    // Every b-prefixed stored value not already JSON null is set to null. If none
                    // needed changing, the object was already recorded as deleted, so nothing is
                    // written. The cleared JSON becomes both the aggregated and the change data of
                    // this version.
                    if(changeDataKey.startsWith("b") && !(lastBackedUpDataFull.getAggregatedChangeData().get(changeDataKey).equals(JSONObject.NULL))) {
                        isAlreadyDeleted = false;
                        lastBackedUpDataFull.getAggregatedChangeData().put(changeDataKey, JSONObject.NULL);
                    }
                }
                if(isAlreadyDeleted) {
                    hasChange = false;
                }

                objectData.setAggregatedChangeData(lastBackedUpDataFull.getAggregatedChangeData());
                objectData.setChangeData(lastBackedUpDataFull.getAggregatedChangeData());
            } else {
                // A delta deletion with no prior record stores the received values only under the
                // old-value keys. hasChange keeps its starting value, which is true here because
                // deltaUnsupported is false, so such an object is still written once as DELETED.
                Iterator<?> objectAttributesIterator = objectDataJson.keys();

                while(objectAttributesIterator.hasNext()) {
                    String attributeInternalName = (String)objectAttributesIterator.next();
                    Object attributeValue = objectDataJson.get(attributeInternalName);

                    // Check if attribute is known or not... Skip backing up if unknown
                    AzureAttribute azureAttribute = AttributeManager.getByName(azureObjectType, attributeInternalName);
                    if(azureAttribute != null && !azureAttribute.isRelational()) {
                        objectData.addChangedAttribute(azureAttribute.getOldValueKey(), attributeValue);
                    }
                }
            }
        }

        if (hasChange) {
            checkForTermination();
            boolean isNewObject = false;
            // Marked before any write, so processRelationsData treats this GUID as written in this
            // run and reuses its change type.
            this.currentBackupObject.add(objectData.getObjectGuid());
            int azureObjectTypeInt = azureObjectType.ordinal();

            // Only the OBJECT_TYPE column of the current-data table gets the refined type; the
            // version document, the GUID cache and the counters keep USER. onPremisesSyncEnabled
            // takes precedence, so a synced guest is stored as HYBRID_USER.
            if(azureObjectType == AzureConstants.AzureObjectType.USER && getBooleanValue(objectDataJson, "onPremisesSyncEnabled")) {
                azureObjectTypeInt = AzureConstants.AzureObjectType.HYBRID_USER.ordinal();
            } else if (azureObjectType == AzureConstants.AzureObjectType.USER && isGuestUser(objectDataJson)) {
                azureObjectTypeInt = AzureConstants.AzureObjectType.GUEST_USER.ordinal();
            }

            try {
                // Existing objects are updated in place with one query. New ones get a generated
                // id and are queued to the file importer instead of being inserted here.
                if ( lastBackedUpDataFull != null ) {
                    // Update object in OBJ_CURRENT_DATA if prevous entry exists
                    UpdateQuery updateObject = new UpdateQueryImpl(OBJ_CURRENT_DATA_TABLE_NAME);

                    updateObject.setUpdateColumn("CHANGE_TYPE", objectData.getChangeType().getId());
                    updateObject.setUpdateColumn("OBJECT_TYPE", azureObjectTypeInt);
                    updateObject.setUpdateColumn("OBJECT_NAME", objectData.getObjectDisplayName());
                    updateObject.setUpdateColumn("CHANGE_DATA", objectData.getAggregatedChangeData().toString());
                    updateObject.setUpdateColumn("BACKUP_ID", backupId);
                    // IS_ENABLED is false when accountEnabled is missing or not true, which is the
                    // case for records without that attribute.
                    updateObject.setUpdateColumn("IS_ENABLED", getBooleanValue(objectDataJson, "accountEnabled"));

                    if (objectData.getChangeType() == AzureConstants.ChangeType.DELETED) {
                        // For deletions, deletedDateTime is fetched from the deleted-items
                        // endpoint. Any failure is ignored, and DELETED_TIME is then left
                        // unchanged.
                        String requestURL = O365UriBuilder.buildGraphDeletedContainerURL(TenantConfigUtil.getAzureRegion(tenantId), objectData.getObjectGuid());
                        try {
                            deletedTimeJson = RESTAPIHandler.invokeRESTCall(tenantId, requestURL + "?$select=deletedDateTime");
                        } catch (Exception e) {
                        }
                        if (deletedTimeJson.has("deletedDateTime")) {
                            updateObject.setUpdateColumn("DELETED_TIME", deletedTimeJson.getString("deletedDateTime"));
                        }
                    }

                    Criteria objectGuidCriteria = new Criteria(Column.getColumn(OBJ_CURRENT_DATA_TABLE_NAME, "OBJECT_ID"), lastBackedUpDataFull.getObjectId(), 0);
                    updateObject.setCriteria(objectGuidCriteria);
                    CommonUtil.getPersistence().update(updateObject);
                    objectData.setObjectId(cacheRecord.getObjectId());
                } else {
                    // Add object to OBJ_CURRENT_DATA if new entry
                    isNewObject = true;
                    Row addRow = new Row(OBJ_CURRENT_DATA_TABLE_NAME);
                    // generateValues fills OBJECT_ID before the row reaches the database. The
                    // index document, the GUID cache and ObjCurrentDataCache can therefore use the
                    // id now, while the row itself waits for importBackupDataToDB.
                    DataAccess.generateValues(addRow);
                    String objId = addRow.get("OBJECT_ID").toString();
                    sqlDataDumper.commitObjectCurrentInfo(objId, azureObjectTypeInt, objectData, backupId, getBooleanValue(objectDataJson, "accountEnabled"),tenantId);
                    objectData.setObjectId((long) addRow.get("OBJECT_ID"));
                }

                checkForTermination();
                // Add document to the bulk processor
                HashMap<String, Object> objectVersionData = new HashMap<String, Object>();
                objectVersionData.put("OBJECT_ID", objectData.getObjectId());
                objectVersionData.put("OBJECT_GUID", objectData.getObjectGuid());
                objectVersionData.put("OBJECT_NAME", objectData.getObjectDisplayName());
                objectVersionData.put("OBJECT_TYPE", azureObjectType.ordinal());
                objectVersionData.put("CHANGE_TYPE", objectData.getChangeType().getId());
                objectVersionData.put("BACKUP_ID", this.backupId);
                objectVersionData.put("BACKUP_DATA", objectData.getChangeData().toString());
                // ATTR_LIST lists the set bits of the change mask in ascending order, so bits 2
                // and 7 give [2, 7].
                objectVersionData.put("ATTR_LIST", changeMaskToAttrList(objectData.getChangeMask()));
                // True for every operation type except INCREMENTAL_BACKUP.
                objectVersionData.put("IS_FULL_BACKUP", !(this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP));

                ObjCurrentInfoRecord newCacheObj = new ObjCurrentInfoRecord()
                .objectGuid(objectData.getObjectGuid())
                .objectType(azureObjectType)
                .objectName(objectData.getObjectDisplayName())
                .objectId(objectData.getObjectId())
                .changeType(objectData.getChangeType());
                // The cache entry is replaced by a slim record without attribute data;
                // processRelationsData reads its change type and object id.
                objectGUIDVsCurrentInfoRecord.put(objectData.getObjectGuid(), newCacheObj);

    		    this.esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(objectVersionData));

                ObjCurrentDataCache.updateObjectGUID(tenantId, objectData.getObjectId(), objectData.getObjectGuid(), false);

                // Update operation info table cache
                updateObjectStats(azureObjectType, objectData.getChangeType(), getBooleanValue(objectDataJson, "accountEnabled"), isNewObject);

            }
            catch(Exception e) {
                LogWriter.azure.info("Exception while processing object: " + objectData.getObjectDisplayName() + " (" + objectData.getObjectGuid() + ")" + e.toString());
                // Rethrown after logging so that the calling worker's thread reports it through
                // updateError.
                throw e;
            }
        } else {
            // Skip change as no change was considered significant
            LogWriter.azure.info("Skipped backing up: " + objectData.getObjectGuid() + ", Object Type: " + azureObjectType.toString());
        }
    }

    /**
     * Stages a delta link for one tenant and entity without writing it. An existing
     * AzureDeltaLinks row is changed and staged in updateDeltaLinksDataObject, and is dropped when
     * that cache is null; otherwise a new row is staged in addDeltaLinksDataObject. The finally
     * block of run persists both. The method is synchronized because workers on several threads
     * share the two DataObjects. The tenantId parameter shadows the field.
     */
    public synchronized void updateDeltaLinkCache(AzureConstants.BackupEntity backupEntity, long tenantId, String deltaLink) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("AzureDeltaLinks", "TENANT_ID"), tenantId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AzureDeltaLinks", "BACKUP_ENTITY"), backupEntity.ordinal(), 0));

        DataObject dObj = CommonUtil.getPersistence().get("AzureDeltaLinks",criteria);

        if(!dObj.isEmpty()){
            Row row = dObj.getFirstRow("AzureDeltaLinks");
            row.set("DELTA_LINK",deltaLink);
            if(this.updateDeltaLinksDataObject != null) {
                this.updateDeltaLinksDataObject.updateRow(row);
            }
        } else{
            Row row = new Row("AzureDeltaLinks");
            row.set("DELTA_LINK", deltaLink);
            row.set("TENANT_ID",tenantId);
            row.set("BACKUP_ENTITY",backupEntity.ordinal());
            this.addDeltaLinksDataObject.addRow(row);
        }
    }

    /**
     * transferredObjectsCount skips SUBSCRIBED_SKU objects. The aggregate counter is bumped for
     * every written object under its type and change type.
     */
    private void updateObjectStats(AzureConstants.AzureObjectType azureObjectType, AzureConstants.ChangeType changeType, boolean enabledObject, boolean isNewObject) {
        // Update total objects count
        if(azureObjectType != AzureConstants.AzureObjectType.SUBSCRIBED_SKU) {
            this.transferredObjectsCount++;
        }
        this.transferredCountByObjectTypeAggr.get(azureObjectType.ordinal()).get(changeType.getId()).incrementAndGet();


        // Update tracked and enabled counts
        if((isNewObject) || (this.operationType == AzureConstants.AzureOperationType.FULL_BACKUP) || (changeType == AzureConstants.ChangeType.DELETED)) {
            Map<String, Integer> countsMap = this.transferredCountByObjectType.get(azureObjectType);
            // Tracked and enabled counts move only for new objects, any FULL_BACKUP record, or a
            // deletion. A deletion adds 0 tracked but still adds 1 enabled if the record has
            // accountEnabled true. A full backup of three users, two of them enabled, adds TRACKED
            // 3 and ENABLED 2 before the next flush; an incremental update of an existing user
            // adds nothing.
            int trackCount = (changeType == AzureConstants.ChangeType.DELETED) ? 0 : 1;
            int newTrackedCount = countsMap.get("TRACKED_COUNT") + trackCount;
            int newEnabledCount = countsMap.get("ENABLED_COUNT") + (enabledObject ? 1 : 0);
            countsMap.put("TRACKED_COUNT", newTrackedCount);
            countsMap.put("ENABLED_COUNT", newEnabledCount);
        }
    }

    /**
     * Mid-run flush: status RUNNING, with termination checks and a wait on the indexer.
     */
    private void flushBackupData() throws Exception {
        flushBackupData(AzureConstants.AzureOperationStatus.RUNNING,false);
    }

    /**
     * Returns false when the key is missing, the value is false, or it cannot be read as a
     * boolean. org.json also accepts the strings true and false here, case-insensitively.
     */
    private boolean getBooleanValue(JSONObject objectDataJson, String attribName) {
        boolean returnValue = false;

        try {
            if(objectDataJson.has(attribName) && objectDataJson.getBoolean(attribName) == true) {
                returnValue = true;
            }
        }
        catch(Exception e) {
        }

        return returnValue;
    }

    /**
     * A user is a guest when userType is exactly Guest or creationType is exactly Invitation. The
     * comparison is case-sensitive, and read errors give false.
     */
    private boolean isGuestUser(JSONObject objectDataJson) {
        boolean returnValue = false;

        try {
            if((objectDataJson.has("userType") && objectDataJson.getString("userType").equals("Guest")) || (objectDataJson.has("creationType") && objectDataJson.getString("creationType").equals("Invitation"))) {
                returnValue = true;
            }
        }
        catch(Exception e) {
        }

        return returnValue;
    }

    /**
     * Allows a retry for counts 0 to 999, each after a 100 ms sleep, so there are at most 1000
     * retries and about 100 seconds of sleep. An interrupt returns false and stops retrying.
     */
    public boolean checkInnerRetry(int innerRetry) {
        try{
            if(innerRetry >= 1000){
                return false;
            }else{
                Thread.sleep(100);
                return true;
            }
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Status and object counts are written to the operation row on every flush, so a running
     * backup shows progress. When fromFinally is true the wait on the ES indexer is skipped, so a
     * failed index dump cannot block the final status write. Outside the final flush, termination
     * is checked before and after the wait, so a terminated run throws here instead of writing counts.
     */
    private synchronized void flushBackupData(AzureConstants.AzureOperationStatus operationStatus, boolean fromFinally) throws Exception {
        if(!fromFinally) {
            checkForTermination();
        }
        if(this.esIndexer!=null && !fromFinally){
            this.esIndexer.waitForCompletion();
            if(this.esIndexer.getFailureMessage()!=null){
                RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
                throw new Exception(resBundle.getString("rmp.exchange.backup_failed_to_dump"));
            }
        }
        if(!fromFinally) {
            checkForTermination();
        }
        AzureBackupUtil.updateOperationInfo(this.backupId, this.backupStartDate, this.transferredObjectsCount, JSONObjectUtil.toJsonString(this.transferredCountByObjectTypeAggr), operationStatus, errorMsg);
        // Type-wise counts are passed and then zeroed, so each flush sends only the counts
        // gathered since the previous one, while the aggregate list is sent whole.
        AzureBackupUtil.updateObjectWiseCounts(tenantId, this.transferredCountByObjectType, this.operationType, false);
        resetObjectWiseCountList();
    }

    /**
     * Records one batch of relation data. For each parent found in the GUID cache it writes a
     * parent version document once per parent and relation. For each cached child it writes a
     * child version document once per child and backward relation, and one relation document per
     * parent-child pair. Objects touched but not written this run, and not already UPDATED, get
     * CHANGE_TYPE UPDATED in one query at the end, before the flush.
     */
    public synchronized void processRelationsData(JSONArray objectsData, AzureConstants.ForwardRelation forwardRelation,boolean deleteRelation) throws Exception {
        AzureConstants.BackwardRelation backwardRelation = forwardRelation.getBackwardRelation();

        // License relations identify children by skuId; all other relations use id.
        String objectIdentifier = (forwardRelation == AzureConstants.ForwardRelation.USER_LICENSES || forwardRelation == AzureConstants.ForwardRelation.GROUP_LICENSES) ? "skuId" : "id";
        List<Long> objectCTsToUpdate = new ArrayList<>();
        for (int objectIndex = 0; objectIndex < objectsData.length(); objectIndex++) {
	    checkForTermination();
            JSONObject objectDataJson = objectsData.getJSONObject(objectIndex);
            String parentGUID = objectDataJson.getString("id");
            // Applies only to GROUP_MEMBERS_USER with the exclusion on: a parent whose
            // membershipRuleProcessingState is present and not null is skipped. optString returns
            // the null default for a JSON null, so a parent with an explicit null state is kept.
            if(isExcludeDynamicGroupMembersBackup && forwardRelation == AzureConstants.ForwardRelation.GROUP_MEMBERS_USER){
                if(objectDataJson.has("membershipRuleProcessingState") && objectDataJson.optString("membershipRuleProcessingState",null)!=null){
                    LogWriter.azure.info("Skipping backup of dynamicgroup members");
                    continue;
                }
            }
            if (this.objectGUIDVsCurrentInfoRecord.containsKey(parentGUID)) {
                ObjCurrentInfoRecord parentObjRecord = this.objectGUIDVsCurrentInfoRecord.get(parentGUID);
                long parentObjectId = parentObjRecord.getObjectId();
                if(objectDataJson.has(forwardRelation.getRelationAttributeName())) {
                    // A parent neither written this run nor already UPDATED is queued for the
                    // closing CHANGE_TYPE update.
                    if(!processedParentObjectsInRelations.contains(parentObjectId+"#"+forwardRelation.getId())) {
                        if((!currentBackupObject.contains(parentGUID) && parentObjRecord.getChangeType()!= AzureConstants.ChangeType.UPDATED)) {
                            objectCTsToUpdate.add(parentObjectId);
                        }
                        // The change type is DELETED when deleteRelation is set; otherwise it is
                        // the parent's cached type if the parent was written this run, else
                        // UPDATED.
                        int changeType = deleteRelation ? AzureConstants.ChangeType.DELETED.ordinal() : (currentBackupObject.contains(parentGUID) ? parentObjRecord.getChangeType().ordinal() : AzureConstants.ChangeType.UPDATED.ordinal());
                        HashMap<String, Object> parentObjVersionData = new HashMap<String, Object>();
                        parentObjVersionData.put("OBJECT_ID", parentObjectId);
                        parentObjVersionData.put("OBJECT_GUID", parentGUID);
                        parentObjVersionData.put("OBJECT_NAME", parentObjRecord.getObjectDisplayName());
                        parentObjVersionData.put("OBJECT_TYPE", parentObjRecord.getObjectType().ordinal());
                        parentObjVersionData.put("CHANGE_TYPE", changeType);
                        parentObjVersionData.put("BACKUP_ID", this.backupId);
                        List<Integer> list = new ArrayList<>();
                        // ATTR_LIST comes from plain substring tests on the relation attribute's
                        // JSON text. For GROUP_MEMBERS_USER, text containing user and device
                        // yields the GROUP_MEMBERS_USER and GROUP_MEMBERS_DEVICE ids. Admin-unit
                        // and directory-role members follow the same pattern, and other relations
                        // list only their own id.
                        if(forwardRelation==AzureConstants.ForwardRelation.GROUP_MEMBERS_USER) {
                            String str = objectDataJson.get(forwardRelation.getRelationAttributeName()).toString();
                            if (str.contains("user"))
                                list.add(AzureConstants.ForwardRelation.GROUP_MEMBERS_USER.getId());
                            if (str.contains("group"))
                                list.add(AzureConstants.ForwardRelation.GROUP_MEMBERS_GROUP.getId());
                            if (str.contains("device"))
                                list.add(AzureConstants.ForwardRelation.GROUP_MEMBERS_DEVICE.getId());
                        } else if(forwardRelation==AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_GROUP) {
                            String str = objectDataJson.get(forwardRelation.getRelationAttributeName()).toString();
                            if (str.contains("user"))
                                list.add(AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_USER.getId());
                            if (str.contains("group"))
                                list.add(AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_GROUP.getId());
                            if (str.contains("device"))
                                list.add(AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_DEVICE.getId());
                        }else if(forwardRelation==AzureConstants.ForwardRelation.USER_LICENSES){
                            list.add(AzureConstants.ForwardRelation.USER_LICENSES.getId());
                        }else if(forwardRelation == AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER) {
                            String str = objectDataJson.get(forwardRelation.getRelationAttributeName()).toString();
                            if (str.contains("user"))
                                list.add(AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER.getId());
                            if (str.contains("group"))
                                list.add(AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP.getId());
                        } else{
                            list.add(forwardRelation.getId());
                        }

                        parentObjVersionData.put("ATTR_LIST", list);
                        parentObjVersionData.put("IS_FULL_BACKUP", !(this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP));
                        this.esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(parentObjVersionData));
                        processedParentObjectsInRelations.add(parentObjectId+"#"+forwardRelation.getId());

                        // Counters change here only in incremental runs, and only for parents not
                        // in currentBackupObject.
                        if(!currentBackupObject.contains(parentGUID) && this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP) {
                            if(parentObjRecord.getObjectType()!=AzureConstants.AzureObjectType.SUBSCRIBED_SKU){
                                this.transferredObjectsCount++;
                            }
                            this.transferredCountByObjectTypeAggr.get(parentObjRecord.getObjectType().ordinal()).get(changeType).incrementAndGet();
                        }

                        // Marking the parent lets later relation batches reuse the change type
                        // chosen here.
                        if(!currentBackupObject.contains(parentGUID)){
                            this.currentBackupObject.add(parentGUID);
                        }

                        ObjCurrentInfoRecord newCacheObj = new ObjCurrentInfoRecord()
                        .objectGuid(parentGUID)
                        .objectType(parentObjRecord.getObjectType())
                        .objectName(parentObjRecord.getObjectDisplayName())
                        .objectId(parentObjectId)
                        .changeType(AzureConstants.ChangeType.parse(changeType));
                        // The cache records the chosen change type, parsed back from its ordinal.
                        objectGUIDVsCurrentInfoRecord.put(parentGUID, newCacheObj);
                    }
                    JSONArray children = objectDataJson.getJSONArray(forwardRelation.getRelationAttributeName());
                    for (int childIndex = 0; childIndex < children.length(); childIndex++) {
                        checkForTermination();
                        JSONObject childData = children.getJSONObject(childIndex);
                        String childGUID = childData.getString(objectIdentifier);
                        if (this.objectGUIDVsCurrentInfoRecord.containsKey(childGUID)) {
                            ObjCurrentInfoRecord childObjectRecord = this.objectGUIDVsCurrentInfoRecord.get(childGUID);
                            long childObjectId = childObjectRecord.getObjectId();
                            // A child entry with @removed becomes a REMOVED relation; any other
                            // entry becomes an ADDED one.
                            AzureConstants.RelationChangeType relationChangeType = (childData.has("@removed") ? AzureConstants.RelationChangeType.REMOVED : AzureConstants.RelationChangeType.ADDED);
                            // The relation is refined by the child's actual type. Under group
                            // membership, a group child switches to GROUP_MEMBER_OF and
                            // GROUP_MEMBERS_GROUP, and a device child to the device pair; admin
                            // units and directory roles are refined the same way. These are the
                            // method's own variables, so they are reset after the relation
                            // document below.
                            if (backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP) {
                                backwardRelation = AzureConstants.BackwardRelation.GROUP_MEMBER_OF;
                                forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_GROUP;
                            }
                            if (backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.DEVICE) {
                                backwardRelation = AzureConstants.BackwardRelation.DEVICE_MEMBER_OF;
                                forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_DEVICE;
                            }
                            if (backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.USER) {
                                backwardRelation = AzureConstants.BackwardRelation.USER_MEMBER_OF_ADMINUNIT;
                                forwardRelation = AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_USER;
                            }
                            if (backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.DEVICE) {
                                backwardRelation = AzureConstants.BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT;
                                forwardRelation = AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_DEVICE;
                            }
                            if (backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP) {
                                backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP;
                                forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP;
                            }
                            // backwardRelation can be null for relations without a backward side.
                            // In that case no child version document is written, but the relation
                            // document still is.
                            if (backwardRelation != null && (!processedChildObjectsInRelations.contains(childObjectId+"#"+backwardRelation.getId()))) {
                                if((!currentBackupObject.contains(childGUID) && childObjectRecord.getChangeType()!= AzureConstants.ChangeType.UPDATED)) {
                                    objectCTsToUpdate.add(childObjectId);
                                }
                                // The child's change type follows the parent rule, without the
                                // deleteRelation case.
                                int changeType = currentBackupObject.contains(childGUID) ? childObjectRecord.getChangeType().ordinal() : AzureConstants.ChangeType.UPDATED.ordinal();
                                HashMap<String, Object> childObjVersionData = new HashMap<String, Object>();
                                childObjVersionData.put("OBJECT_ID", childObjectId);
                                childObjVersionData.put("OBJECT_GUID", childGUID);
                                childObjVersionData.put("OBJECT_NAME", childObjectRecord.getObjectDisplayName());
                                childObjVersionData.put("OBJECT_TYPE", childObjectRecord.getObjectType().ordinal());
                                childObjVersionData.put("CHANGE_TYPE", changeType);
                                childObjVersionData.put("BACKUP_ID", this.backupId);
                                childObjVersionData.put("ATTR_LIST", Collections.singletonList(backwardRelation.getId()));
                                childObjVersionData.put("IS_FULL_BACKUP", !(this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP));
                                this.esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(childObjVersionData));
                                processedChildObjectsInRelations.add(childObjectId+"#"+backwardRelation.getId());

                                if(!currentBackupObject.contains(childGUID) && this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP) {
                                    if(childObjectRecord.getObjectType()!=AzureConstants.AzureObjectType.SUBSCRIBED_SKU) {
                                        this.transferredObjectsCount++;
                                    }
                                    this.transferredCountByObjectTypeAggr.get(childObjectRecord.getObjectType().ordinal()).get(changeType).incrementAndGet();
                                }
                                if(!currentBackupObject.contains(childGUID)) {
                                    this.currentBackupObject.add(childGUID);
                                }
                                ObjCurrentInfoRecord newCacheObj = new ObjCurrentInfoRecord()
                                .objectGuid(childGUID)
                                .objectType(childObjectRecord.getObjectType())
                                .objectName(childObjectRecord.getObjectDisplayName())
                                .objectId(childObjectId)
                                .changeType(AzureConstants.ChangeType.parse(changeType));
                                objectGUIDVsCurrentInfoRecord.put(childGUID, newCacheObj);
                            }

                            if (relationChangeType == AzureConstants.RelationChangeType.ADDED) {
                            }
                            // Relation document: the forward side is the parent and the backward
                            // side the child, with the refined relation id.
                            HashMap<String, Object> verData = new HashMap<String, Object>();
                            verData.put("RELATION_TYPE", forwardRelation.getId());
                            verData.put("RELATION_CHANGE_TYPE", relationChangeType.ordinal());
                            verData.put("BACKUP_ID", this.backupId);
                            verData.put("FORWARD_OBJECT_ID", parentObjectId);
                            verData.put("FORWARD_OBJECT_GUID", parentGUID);
                            verData.put("FORWARD_OBJECT_NAME", parentObjRecord.getObjectDisplayName());
                            verData.put("BACKWARD_OBJECT_ID", childObjectId);
                            verData.put("BACKWARD_OBJECT_GUID", childGUID);
                            verData.put("BACKWARD_OBJECT_NAME", childObjectRecord.getObjectDisplayName());
                            verData.put("IS_FULL_BACKUP", !(this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP));
                            this.esIndexer.indexDocument(new ESIndexer.Document(RELATIONS_BACKUP_DATA_INDEX, "_doc").setSource(verData));
                            // Resets the refined relation to its family default before the next
                            // child. Children user, group, user under a group therefore give
                            // GROUP_MEMBERS_USER, GROUP_MEMBERS_GROUP, then GROUP_MEMBERS_USER
                            // again.
                            if (backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.DEVICE_MEMBER_OF) {
                                backwardRelation = AzureConstants.BackwardRelation.USER_MEMBER_OF;
                                forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_USER;
                            }
                            if (backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF_ADMINUNIT || backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT || backwardRelation == AzureConstants.BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT) {
                                backwardRelation = AzureConstants.BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT;
                                forwardRelation = AzureConstants.ForwardRelation.ADMINUNIT_MEMBERS_GROUP;
                            }
                            if (backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER || backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP) {
                                backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER;
                                forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER;
                            }
                        } else {
                            LogWriter.azure.info("CurrentInfo entry Not found for child : " + childGUID);
                        }
                    }
                }
            } else {
                LogWriter.azure.info("CurrentInfo entry Not found for parent : " + parentGUID);
            }
        }
        if(objectCTsToUpdate.size()>0) {
            UpdateQuery updateObject = new UpdateQueryImpl(OBJ_CURRENT_DATA_TABLE_NAME);
            updateObject.setUpdateColumn("CHANGE_TYPE", AzureConstants.ChangeType.UPDATED.ordinal());
            // Sets CHANGE_TYPE to the UPDATED ordinal for the collected object ids in a single
            // query.
            Criteria objectIdCriteria = new Criteria(Column.getColumn(OBJ_CURRENT_DATA_TABLE_NAME, "OBJECT_ID"), objectCTsToUpdate.toArray(new Long[0]), 8);
            updateObject.setCriteria(objectIdCriteria);
            CommonUtil.getPersistence().update(updateObject);
        }
        flushBackupData();  // Flush whenever a batch of relations data is processed
    }

    /**
     * Full-backup variant. Children are always read from the members attribute, and every parent
     * and child document carries CREATED. No change-type update or counter change is made, and
     * processedParentObjectsInRelations is added to but not consulted. Parents with 20 or more
     * members are deferred to backupLaterGroupRelations instead of being expanded here.
     */
    public synchronized void processRelationsDataFullBackup(JSONArray objectsData, AzureConstants.ForwardRelation forwardRelation) throws Exception {
        AzureConstants.BackwardRelation backwardRelation = forwardRelation.getBackwardRelation();

        String objectIdentifier = (forwardRelation == AzureConstants.ForwardRelation.USER_LICENSES || forwardRelation == AzureConstants.ForwardRelation.GROUP_LICENSES) ? "skuId" : "id";
        int changeType = AzureConstants.ChangeType.CREATED.ordinal();
        for (int objectIndex = 0; objectIndex < objectsData.length(); objectIndex++) {
	    checkForTermination();
            JSONObject objectDataJson = objectsData.getJSONObject(objectIndex);
            String parentGUID = objectDataJson.getString("id");
            if (this.objectGUIDVsCurrentInfoRecord.containsKey(parentGUID)) {
                ObjCurrentInfoRecord parentObjRecord = this.objectGUIDVsCurrentInfoRecord.get(parentGUID);
                long parentObjectId = parentObjRecord.getObjectId();
                // Here the dynamic-group exclusion applies to any relation passed in, and only
                // after the parent is found in the cache.
                if(isExcludeDynamicGroupMembersBackup){
                    if(objectDataJson.has("membershipRuleProcessingState") && objectDataJson.optString("membershipRuleProcessingState",null)!=null){
                        LogWriter.azure.info("Skipping backup of dynamicgroup members");
                        continue;
                    }
                }
                if(objectDataJson.has("members")) {
                    JSONArray children = objectDataJson.getJSONArray("members");
                    HashMap<String, Object> parentObjVersionData = new HashMap<String, Object>();
                    parentObjVersionData.put("OBJECT_ID", parentObjectId);
                    parentObjVersionData.put("OBJECT_GUID", parentGUID);
                    parentObjVersionData.put("OBJECT_NAME", parentObjRecord.getObjectDisplayName());
                    parentObjVersionData.put("OBJECT_TYPE", parentObjRecord.getObjectType().ordinal());
                    parentObjVersionData.put("CHANGE_TYPE", changeType);
                    parentObjVersionData.put("BACKUP_ID", this.backupId);
                    List<Integer> list = new ArrayList<>();
                    // ATTR_LIST always lists all three group-member relation ids, whatever members
                    // the group has.
                    list.add(AzureConstants.ForwardRelation.GROUP_MEMBERS_USER.getId());
                    list.add(AzureConstants.ForwardRelation.GROUP_MEMBERS_GROUP.getId());
                    list.add(AzureConstants.ForwardRelation.GROUP_MEMBERS_DEVICE.getId());
                    parentObjVersionData.put("ATTR_LIST", list);
                    parentObjVersionData.put("IS_FULL_BACKUP", !(this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP));
                    this.esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(parentObjVersionData));
                    processedParentObjectsInRelations.add(parentObjectId+"#"+forwardRelation.getId());

                    ObjCurrentInfoRecord newCacheObj = new ObjCurrentInfoRecord()
                            .objectGuid(parentGUID)
                            .objectType(parentObjRecord.getObjectType())
                            .objectName(parentObjRecord.getObjectDisplayName())
                            .objectId(parentObjectId)
                            .changeType(AzureConstants.ChangeType.parse(changeType));
                    objectGUIDVsCurrentInfoRecord.put(parentGUID, newCacheObj);

                    // A parent with 20 members is deferred, and its members are fetched later page
                    // by page; one with 19 is expanded here. The deferred parent's version
                    // document has already been written above.
                    if(children.length()>=20){ // for big groups
                        groupGuidHttpPatch.push(parentGUID);
                    } else {
                        for (int childIndex = 0; childIndex < children.length(); childIndex++) {
                            checkForTermination();
                            JSONObject childData = children.getJSONObject(childIndex);
                            String childGUID = childData.getString(objectIdentifier);
                            if (this.objectGUIDVsCurrentInfoRecord.containsKey(childGUID)) {
                                ObjCurrentInfoRecord childObjectRecord = this.objectGUIDVsCurrentInfoRecord.get(childGUID);
                                long childObjectId = childObjectRecord.getObjectId();
                                AzureConstants.RelationChangeType relationChangeType = AzureConstants.RelationChangeType.ADDED;
                                // Same refinement and reset as in processRelationsData, limited to
                                // group members and directory roles.
                                if (backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP) {
                                    backwardRelation = AzureConstants.BackwardRelation.GROUP_MEMBER_OF;
                                    forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_GROUP;
                                }
                                if (backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.DEVICE) {
                                    backwardRelation = AzureConstants.BackwardRelation.DEVICE_MEMBER_OF;
                                    forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_DEVICE;
                                }
                                if (backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP) {
                                    backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP;
                                    forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP;
                                }

                                HashMap<String, Object> childObjVersionData = new HashMap<String, Object>();
                                childObjVersionData.put("OBJECT_ID", childObjectId);
                                childObjVersionData.put("OBJECT_GUID", childGUID);
                                childObjVersionData.put("OBJECT_NAME", childObjectRecord.getObjectDisplayName());
                                childObjVersionData.put("OBJECT_TYPE", childObjectRecord.getObjectType().ordinal());
                                childObjVersionData.put("CHANGE_TYPE", AzureConstants.ChangeType.CREATED.ordinal());
                                childObjVersionData.put("BACKUP_ID", this.backupId);
                                childObjVersionData.put("ATTR_LIST", Collections.singletonList(backwardRelation.getId())); // Member of group
                                childObjVersionData.put("IS_FULL_BACKUP", !(this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP));
                                this.esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(childObjVersionData));

                                HashMap<String, Object> verData = new HashMap<String, Object>();
                                verData.put("RELATION_TYPE", forwardRelation.getId());
                                verData.put("RELATION_CHANGE_TYPE", relationChangeType.ordinal());
                                verData.put("BACKUP_ID", this.backupId);
                                verData.put("FORWARD_OBJECT_ID", parentObjectId);
                                verData.put("FORWARD_OBJECT_GUID", parentGUID);
                                verData.put("FORWARD_OBJECT_NAME", parentObjRecord.getObjectDisplayName());
                                verData.put("BACKWARD_OBJECT_ID", childObjectId);
                                verData.put("BACKWARD_OBJECT_GUID", childGUID);
                                verData.put("BACKWARD_OBJECT_NAME", childObjectRecord.getObjectDisplayName());
                                verData.put("IS_FULL_BACKUP", !(this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP));
                                this.esIndexer.indexDocument(new ESIndexer.Document(RELATIONS_BACKUP_DATA_INDEX, "_doc").setSource(verData));
                                if (backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.DEVICE_MEMBER_OF) {
                                    backwardRelation = AzureConstants.BackwardRelation.USER_MEMBER_OF;
                                    forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_USER;
                                }
                                if (backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER || backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP) {
                                    backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER;
                                    forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER;
                                }
                            } else {
                                LogWriter.azure.info("CurrentInfo entry Not found for child : " + childGUID);
                            }
                        }
                    }
                }
            } else {
                LogWriter.azure.info("CurrentInfo entry Not found for parent : " + parentGUID);
            }
        }
        flushBackupData();  // Flush whenever a batch of relations data is processed
    }

    /**
     * Processes one Graph batch response array from backupLaterGroupRelations. Each response id is
     * the group GUID set by formRequestsBody. A next-page link is queued, and each cached member
     * gets a CREATED child version document and an ADDED relation document, with the same
     * refinement and reset as processRelationsDataFullBackup. The method is not synchronized and
     * runs on the thread executing run, after all relation threads have finished.
     */
    public void processLaterRelationsData(JSONArray objectsData, AzureConstants.ForwardRelation forwardRelation) throws Exception {
        // Throttled or server-failed responses are thrown before any response is processed, so
        // the caller sends the same batch again.
        for (int objectIndex = 0; objectIndex < objectsData.length(); objectIndex++) {
            // A missing status counts as 200. If one batch holds statuses 200, 404 and 429, the
            // whole batch throws on the 429 before any response is processed. A 404 on its own is
            // processed, and a body without value adds no members.
            int status = objectsData.getJSONObject(objectIndex).optInt("status", 200);
            if (status == 429 || status >= 500) {
                throw new Exception("Batch request failed with status " + status);
            }
        }
        AzureConstants.BackwardRelation backwardRelation = forwardRelation.getBackwardRelation();

        String objectIdentifier = (forwardRelation == AzureConstants.ForwardRelation.USER_LICENSES || forwardRelation == AzureConstants.ForwardRelation.GROUP_LICENSES) ? "skuId" : "id";
        int changeType = AzureConstants.ChangeType.CREATED.ordinal();
        for (int objectIndex = 0; objectIndex < objectsData.length(); objectIndex++) {
            JSONObject parentResponseJson = objectsData.getJSONObject(objectIndex);
            String parentGUID = parentResponseJson.getString("id");
            if (this.objectGUIDVsCurrentInfoRecord.containsKey(parentGUID)) {
                ObjCurrentInfoRecord parentObjRecord = this.objectGUIDVsCurrentInfoRecord.get(parentGUID);
                long parentObjectId = parentObjRecord.getObjectId();
                if(parentResponseJson.has("body")) {
                    JSONObject objectDataJson = parentResponseJson.getJSONObject("body");
                    if (objectDataJson.has("@odata.nextLink")) {
                        String nextLink = objectDataJson.getString("@odata.nextLink");
                        // Keeps only the path after /v1.0/, so host/v1.0/groups/{id}/members?…
                        // becomes groups/{id}/members?…, the form that formRequestsBody puts into
                        // a batch request url.
                        nextLink = nextLink.split("/v1.0/")[1];
                        groupDeltaHttpPatch.push(nextLink);
                        groupDeltaGuidHttpPatch.push(parentGUID);
                    }
                    if (objectDataJson.has("value")) {
                        JSONArray children = objectDataJson.getJSONArray("value");
                        for (int childIndex = 0; childIndex < children.length(); childIndex++) {
                            JSONObject childData = children.getJSONObject(childIndex);
                            String childGUID = childData.getString(objectIdentifier);
                            if (this.objectGUIDVsCurrentInfoRecord.containsKey(childGUID)) {
                                ObjCurrentInfoRecord childObjectRecord = this.objectGUIDVsCurrentInfoRecord.get(childGUID);
                                long childObjectId = childObjectRecord.getObjectId();
                                AzureConstants.RelationChangeType relationChangeType = AzureConstants.RelationChangeType.ADDED;
                                if (backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP) {
                                    backwardRelation = AzureConstants.BackwardRelation.GROUP_MEMBER_OF;
                                    forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_GROUP;
                                }
                                if (backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.DEVICE) {
                                    backwardRelation = AzureConstants.BackwardRelation.DEVICE_MEMBER_OF;
                                    forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_DEVICE;
                                }
                                if (backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER && childObjectRecord.getObjectType() == AzureConstants.AzureObjectType.GROUP) {
                                    backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP;
                                    forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_GROUP;
                                }

                                HashMap<String, Object> childObjVersionData = new HashMap<String, Object>();
                                childObjVersionData.put("OBJECT_ID", childObjectId);
                                childObjVersionData.put("OBJECT_GUID", childGUID);
                                childObjVersionData.put("OBJECT_NAME", childObjectRecord.getObjectDisplayName());
                                childObjVersionData.put("OBJECT_TYPE", childObjectRecord.getObjectType().ordinal());
                                childObjVersionData.put("CHANGE_TYPE", AzureConstants.ChangeType.CREATED.ordinal());
                                childObjVersionData.put("BACKUP_ID", this.backupId);
                                childObjVersionData.put("ATTR_LIST", Collections.singletonList(backwardRelation.getId())); // Member of group
                                childObjVersionData.put("IS_FULL_BACKUP", !(this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP));
                                this.esIndexer.indexDocument(new ESIndexer.Document(OBJ_BACKUP_DATA_INDEX_NAME, "_doc").setSource(childObjVersionData));

                                HashMap<String, Object> verData = new HashMap<String, Object>();
                                verData.put("RELATION_TYPE", forwardRelation.getId());
                                verData.put("RELATION_CHANGE_TYPE", relationChangeType.ordinal());
                                verData.put("BACKUP_ID", this.backupId);
                                verData.put("FORWARD_OBJECT_ID", parentObjectId);

                                verData.put("FORWARD_OBJECT_GUID", parentGUID);
                                verData.put("FORWARD_OBJECT_NAME", parentObjRecord.getObjectDisplayName());
                                verData.put("BACKWARD_OBJECT_ID", childObjectId);
                                verData.put("BACKWARD_OBJECT_GUID", childGUID);
                                verData.put("BACKWARD_OBJECT_NAME", childObjectRecord.getObjectDisplayName());
                                verData.put("IS_FULL_BACKUP", !(this.operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP));
                                this.esIndexer.indexDocument(new ESIndexer.Document(RELATIONS_BACKUP_DATA_INDEX, "_doc").setSource(verData));
                                if (backwardRelation == AzureConstants.BackwardRelation.USER_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.GROUP_MEMBER_OF || backwardRelation == AzureConstants.BackwardRelation.DEVICE_MEMBER_OF) {
                                    backwardRelation = AzureConstants.BackwardRelation.USER_MEMBER_OF;
                                    forwardRelation = AzureConstants.ForwardRelation.GROUP_MEMBERS_USER;
                                }
                                if (backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER || backwardRelation == AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP) {
                                    backwardRelation = AzureConstants.BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER;
                                    forwardRelation = AzureConstants.ForwardRelation.DIRECTORY_ROLE_MEMBERS_USER;
                                }
                            } else {
                                LogWriter.azure.info("CurrentInfo entry Not found for child : " + childGUID);
                            }
                        }
                    }
                }
            } else {
                LogWriter.azure.info("CurrentInfo entry Not found for parent : " + parentGUID);
            }
        }
        flushBackupData();  // Flush whenever a batch of relations data is processed
    }

    /**
     * Wraps the bytes that BitSetUtil produces for the given mask.
     */
    public static ByteArrayInputStream bitSetToByteStream(BitSet bitSet) {
        return new ByteArrayInputStream(BitSetUtil.bitSetToByteArray(bitSet));
    }

    /**
     * Lists set bits in ascending order, so bits {1, 4, 9} give [1, 4, 9]; an empty mask gives an
     * empty list.
     */
    public static ArrayList<Integer> changeMaskToAttrList(BitSet changeMask) {
        ArrayList<Integer> attrList = new ArrayList<>();
        for (int i = changeMask.nextSetBit(0); i != -1; i = changeMask.nextSetBit(i + 1)) {
            attrList.add(i);
        }
        return attrList;
    }

    public long getTenantId() {
        return tenantId;
    }

    public long getBackupId() {
        return backupId;
    }

    public long getFullBackupId() {
        return fullBackupId;
    }

    public AzureConstants.AzureOperationType getOperationType() {
        return operationType;
    }

    public String getErrorMessage() {
        return errorMsg;
    }

    public GraphServiceClient getGraphServiceClient(){
        return graphServiceClient;
    }

    public AzureConstants.AzureOperationStatus getOperationStatus(){
        return operationStatus;
    }

    /**
     * Only sets the flag. Threads stop at their next checkForTermination, which throws with
     * errorMessage as its message.
     */
    public void terminate(String errorMessage) {
        forceTerminate = true;
        terminationReason = errorMessage;
    }

    public void checkForTermination() throws Exception {
        if(forceTerminate) {
            throw new Exception(terminationReason);
        }
    }

    /**
     * Makes a Graph call only for GROUP, DIRECTORY_ROLE and SERVICE_PRINCIPAL; any other type
     * returns true without a call. Failures whose cause message mentions a socket write error,
     * timeout, connection reset, read timeout or unexpected end of stream are retried up to nine
     * times. Each retry sleeps 60 plus 60 times the retry count seconds: 120 before the first
     * retry, 600 before the ninth, 3240 in total. Any other failure, or a tenth transient one,
     * returns false.
     */
    public boolean isObjectPresent(String objectGUID, AzureConstants.AzureObjectType azureObjectType) {
        int retryCount = 0, timeoutSecs = 60;

        do {
            try {
                if (azureObjectType == AzureConstants.AzureObjectType.GROUP) {
                    this.graphServiceClient.groups().byGroupId(objectGUID).get(requestConfiguration -> requestConfiguration.queryParameters.select = new String[] { "*" });
                }

                if (azureObjectType == AzureConstants.AzureObjectType.DIRECTORY_ROLE) {
                    this.graphServiceClient.directoryRoles().byDirectoryRoleId(objectGUID).get(requestConfiguration -> requestConfiguration.queryParameters.select = new String[] { "*" });
                }

                if (azureObjectType == AzureConstants.AzureObjectType.SERVICE_PRINCIPAL) {
                    this.graphServiceClient.servicePrincipals().byServicePrincipalId(objectGUID).get(requestConfiguration -> requestConfiguration.queryParameters.select = new String[] { "*" });
                }

                return true;
            } catch (Exception e) {
                String errorMsg;
                if (e.getCause() != null && (e.getCause().getMessage().contains("socket write error") || e.getCause().getMessage().contains("timeout") || e.getCause().getMessage().contains("Connection reset") || e.getCause().getMessage().contains("Read timed out") || e.getCause().getMessage().contains("unexpected end of stream on Connection")) && retryCount < 9) {
                    LogWriter.azure.info("Exception in RestoreWorker.isObjectPresent(), Retry Count = " + retryCount + ", Description = " + e.getCause().getMessage());
                    retryCount++;
                    try {
                        Thread.sleep((timeoutSecs + (timeoutSecs * retryCount)) * 1000);
                    } catch (InterruptedException e1) {
                    }
                } else {
                    if (e.getCause() != null) {
                        errorMsg = e.getCause().getMessage();
                    } else {
                        errorMsg = (e instanceof ODataError) ? ((ODataError) e).getError().getMessage() : e.getMessage();
                    }
                    LogWriter.azure.severe("Exception in RestoreWorker.isObjectPresent(), Description = " + errorMsg);
                    return false;
                }
            }
        } while (retryCount < 10);

        return false;
    }
}
