/*
 * Backs up one Teams team as part of a larger backup job, run as a task on the worker's web pool.
 * run waits for the team's operation lock. doBackup then stores the team properties fetched
 * through the Graph client and starts one ChannelBackupThread for each live channel and for each
 * channel still recorded in the database but gone live. After waiting for the channel pool and the
 * job's two index dumpers, it purges indexed documents and stored files older than the retention
 * date. Shared state is the atomic transferred totals, the hasAnyErrors flag and a Graph client
 * that is replaced when expired. terminate, called from another thread, stops the channel pool and
 * waits for run's finally block.
 */
package com.calvodex.rmp.msteams.backup;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESQueryUtil;
import com.calvodex.rmp.es.ESRetriever;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.msteams.beans.MSTeam;
import com.calvodex.rmp.msteams.beans.manager.TeamsManager;
import com.calvodex.rmp.msteams.teams.TeamsGraphClientManager;
import com.calvodex.rmp.msteamsframework.data.ChannelsDataCollector;
import com.calvodex.rmp.msteamsframework.data.TeamsDataCollector;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.WorkerThreadPool;
import com.calvodex.rmp.sharepoint.backup.BackupWorker;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.ChannelCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONObject;

/**
 * The TeamsDataCollector overrides (writeTeamData, indexTeamData, updateTeamChangeToken) are the
 * write, index and token steps that backupTeamProperties calls in that order for the team
 * properties.
 */
public class TeamsBackupThread extends WorkerThread implements Runnable,TeamsDataCollector {
    public BackupWorker worker;
    public JSONObject accountCredentials;
    public String webUrl;
    public String webGuid;
    public String webTitle;
    public long webId;
    public long siteCollectionId;
    public String teamGuid;
    private boolean isWebDeleted;
    private boolean hasAnyErrors;
    /**
     * Held as AtomicLong so addAndGet in updateTransferredCountAndSize keeps exact running totals
     * across calls. doBackup treats both totals being zero as "no changes found".
     */
    private AtomicLong teamsTransferredSize;
    private AtomicLong teamsTransferredItemsCount;
    /**
     * Stays false until run has registered with the pool. While it is false, terminate returns
     * right after recording the reason, without touching the channel pool or waiting.
     */
    public Boolean isThreadStarted;
    public String teamsBackupPath;
    public WorkerThreadPool channelBackupThreadPool;
    public MSTeam team;
    private GraphServiceClient graphServiceClient;
    /**
     * Stored hash read from the database at the start of backupTeamProperties. Null means no row
     * exists yet, which makes updateTeamChangeToken insert a row instead of updating one.
     */
    private String currentChangeToken;
    public long o365AccountId;

    /**
     * Every key is read with a strict getter, so a missing key throws JSONException and no thread
     * is built. The thread registers itself with the team before the base class is initialized.
     * The team is looked up by SITE_ID, not by TEAM_GUID.
     */
    public TeamsBackupThread(BackupWorker worker, JSONObject teamsDetails){
        this.worker = worker;
        accountCredentials = worker.accountCredentials;
        siteCollectionId = teamsDetails.getLong("SITE_COLLECTION_ID");
        webUrl = teamsDetails.getString("SITE_URL");
        webTitle = teamsDetails.getString("TITLE");
        webId = teamsDetails.getLong("SITE_ID");
        webGuid = teamsDetails.getString("GUID");
        isWebDeleted = teamsDetails.getBoolean("IS_DELETED");
        teamGuid = teamsDetails.getString("TEAM_GUID");
        team = TeamsManager.getTeamsManager().getTeam(webId);
        team.registerOperation(this);
        super.initialize(SPConstants.SPOperationType.BACKUP, worker.backupOperationId, webId);
        isThreadStarted = false;
        // Files are written under the job id and then the team GUID; for example, job 42 and GUID
        // g give TEAMS_BACKUP_DIR + "42" + separator + "g".
        teamsBackupPath = RmpPaths.TEAMS_BACKUP_DIR + worker.backupJobId + File.separator + teamGuid;
        // Channel threads run concurrently on their own pool, sized by the same constant used for
        // list backups.
        channelBackupThreadPool = new WorkerThreadPool(SPConstants.LIST_BACKUP_THREAD_POOL_COUNT);
        teamsTransferredSize = new AtomicLong(0);
        teamsTransferredItemsCount = new AtomicLong(0);
        o365AccountId = SPBackupUtil.getO365AccountIdBySpAccountId(worker.spAccountId);
        graphServiceClient = TeamsGraphClientManager.getInstance().getClient(o365AccountId,false);
        LogWriter.msTeams.info(String.format("TeamsChannelBackupThread::TeamsChannelBackupThread() - Url: %s, Site Id: %d, BackupJobId: %d, Backup Operation Id: %d, IsDeleted: %s",
                webUrl, this.webId, worker.backupJobId, worker.backupOperationId, isWebDeleted));
    }

    /**
     * run method which will be executed
     */
    @Override
    public void run(){
        LogWriter.msTeams.info(String.format("TeamsChannelBackupThread::run() - Url: %s, Site Id: %d, Teams GUID: %s, BackupJobId: %d, Backup Operation Id: %d",
                webUrl, this.webId, teamGuid, worker.backupJobId, worker.backupOperationId));
        try {
            // Registration comes before the started flag is set, so terminate only waits once this
            // thread is known to the pool.
            worker.webBackupThreadPool.register(this);
            isThreadStarted = true;
            // When the lock is not acquired, doBackup is skipped, but the completion message is
            // still logged.
            boolean isLockAcquired = acquireOperationLock();
            if (isLockAcquired) {
                doBackup();
            }
            LogWriter.msTeams.info(String.format("Backup of Teams Site: %s has got completed...", webTitle));
        }catch (Exception e) {
            LogWriter.msTeams.severe("Exception in TeamsBackupThread::run - " + LogWriter.getStackTrace(e));
        }finally {
            // The finally block runs on every path. Setting isTerminated here is what ends the
            // polling loop in terminate.
            isTerminated = true;
            worker.webBackupThreadPool.unRegister(this);
            team.releaseOperationsLock();
            team.deleteOperation(this);
        }
    }

    /**
     * A queued step is added only when another operation already holds the team. Once the lock is
     * obtained, that step is marked successful so it does not stay running. A false result leaves
     * the queued step as it is.
     */
    private boolean acquireOperationLock(){
        boolean wasLocked = false;
        boolean isLockAcquired = false;
        if(team.isAnyOperationRunning()){
            wasLocked = true;
            LogWriter.msTeams.info(String.format("Backup of Team %s is queued...", webTitle));
            addRunningStepWithoutSiteId(StepTitle.BACKUP_TEAMS_QUEUED, webTitle, webUrl);
        }
        LogWriter.msTeams.info(String.format("Waiting for lock on Team: %s",webTitle));
        isLockAcquired = team.acquireOperationsLock();
        if(isLockAcquired){
            if(wasLocked){
                updateStepToSuccess();
            }
            LogWriter.msTeams.info(String.format("Acquired lock for Team: %s",webTitle));
            return true;
        }
        return false;
    }
    /**
     * Do backup.
     */
    public void doBackup() {
        LogWriter.msTeams.info("TeamsBackupThread::doBackup() called..");
        try{
            // For a deleted team, only a warning step is recorded; no properties, channels or
            // retention are processed.
            if(isWebDeleted){
                addWarningStep(StepTitle.BACKING_UP_TEAMS, StepMessage.SITE_COLLECTION_NOT_PRESENT.getJSONArray(), webTitle, webUrl);
            }
            else {
                LogWriter.msTeams.info("Fetching Team Properties for "+webTitle);
                addRunningStep(StepTitle.BACKING_UP_TEAMS, webTitle, webUrl);
                backupTeamProperties();
                LogWriter.msTeams.info("Fetching Team Properties for "+webTitle+" successful...");
                checkForTermination();
                // Returns only after the channel pool has been terminated and awaited, so all
                // channel threads have finished.
                startChannelBackup();
                // Waiting on both dumpers lets queued index writes finish before the error check
                // and before retention runs delete-by-query over the same indices.
                worker.data5Dumper.waitForCompletion();
                worker.data1Dumper.waitForCompletion();
                checkForTermination();
                // hasAnyErrors is set by addChannelBackupError from channel threads. The exception
                // thrown here carries no message, and it skips retention.
                if (hasAnyErrors) {
                    LogWriter.msTeams.severe("WebBackupThread::doBackup() - Has error true, throwing exception...");
                    throw new Exception();
                }
                handleRetention();
                if (teamsTransferredSize.get() == 0 && teamsTransferredItemsCount.get() == 0) {
                    updateStepToSuccess(StepMessage.NO_CHANGES_FOUND.getJSONArray());
                } else {
                    updateStepToSuccess();
                }
            }
        }
        catch(Exception ex){
            // Failures are turned into a failed step and reported to the worker's failed events;
            // nothing propagates to run.
            LogWriter.msTeams.info("Exception in TeamsBackupThread::doBackup - "+LogWriter.getStackTrace(ex));
            updateStepToFailed(ex.getMessage());
            worker.addFailedEvent(this);
        }
        LogWriter.msTeams.info("TeamsBackupThread::doBackup() completed..");
    }

    /**
     * Wraps a Graph call with TeamsGraphClientRetryHandler and hands it this thread's refresh and
     * expiry-check methods. refreshGraphServiceClient stores the new client in the field. The
     * lambdas passed here read that field when they run, so they pick up a replaced client.
     */
    private <T> T runWithRetry(Callable<T> task) throws Exception {
        return TeamsGraphClientRetryHandler.runWithRetry(task,
                this::refreshGraphServiceClient,
                this::isGraphServiceClientExpired,
                LogWriter.msTeams,
                "TeamsBackupThread");
    }

    private GraphServiceClient refreshGraphServiceClient() {
        graphServiceClient = TeamsGraphClientManager.getInstance().getClient(this.o365AccountId,false);
        return graphServiceClient;
    }
    private boolean isGraphServiceClientExpired() {
        return TeamsGraphClientManager.checkForGraphClientExpiry(this.o365AccountId);
    }
    /**
     * Called at the start of each Graph phase. It stores and returns the client the handler gives
     * back, which may be a new one.
     */
    private GraphServiceClient checkForGraphClientExpiry() {
        graphServiceClient = TeamsGraphClientRetryHandler.checkForGraphClientExpiry(
                o365AccountId, graphServiceClient, LogWriter.msTeams, "TeamsBackupThread");
        return graphServiceClient;
    }

    /**
     * backup Team properties
     */
    private void backupTeamProperties() throws Exception {
        graphServiceClient = this.checkForGraphClientExpiry();
        currentChangeToken  = TeamsBackupUtil.getChangeTokenForTeamsData(worker.backupJobId,teamGuid,siteCollectionId,webId, SPConstants.SPFileType.TEAM_PROPERTIES.ordinal());
        JSONObject teamObj = runWithRetry(() -> TeamsDataCollector.getTeamData(graphServiceClient, teamGuid));
        if(teamObj != null) {
            // The hash of the fetched team JSON serves as its change token. It is computed before
            // the bookkeeping keys are added, so those keys never affect it.
            String changeToken = TeamsBackupUtil.getHashForTeam(teamObj);
            teamObj.put("teamHash", changeToken);
            teamObj.put("WEB_ID", webId);
            teamObj.put("BACKUP_OPERATION_ID", worker.backupOperationId);
            teamObj.put("BACKUP_OPERATION_TIME", worker.startTime);
            teamObj.put("OBJECT_TYPE", SPConstants.SPFileType.TEAM_PROPERTIES.ordinal());
            // The write, index and token update happen only when there is no stored token, it is
            // empty, or it differs. For example, stored "abc" and new "abc" skip all three.
            if ((currentChangeToken == null) || (currentChangeToken.isEmpty()) || (!Objects.equals(changeToken, currentChangeToken))) {
                JSONObject writeResult = writeTeamData(teamObj);
                // COUNTER holds the written file path next to PATH_ID. handleRetention reads both
                // back from the index to delete the file.
                teamObj.put("PATH_ID", writeResult.getLong("PATH_ID"));
                teamObj.put("COUNTER", writeResult.getString("FILE_PATH"));
                indexTeamData(teamObj);
                updateTeamChangeToken(changeToken);
            }
        }
    }

    private void startChannelBackup() throws Exception {
        graphServiceClient = this.checkForGraphClientExpiry();
        // Maps channel GUID to its stored unique id. Removing each live channel leaves only
        // channels that no longer exist live.
        HashMap<String,Long> channelsListInDB = TeamsBackupUtil.getChannelsListFromDB(worker.backupJobId,siteCollectionId,webId);
        ChannelCollectionResponse channelsInLive = runWithRetry(() ->
                ChannelsDataCollector.getChannelsInfo(this.graphServiceClient, this.teamGuid));
        for(Channel channel : channelsInLive.getValue()){
            channelsListInDB.remove(channel.getId());
            // Returns the existing unique id or inserts a new row, so a channel keeps one id
            // across runs.
            Long channelId = addTeamsChannel(channel.getId(),worker.backupJobId,siteCollectionId,webId);
            ChannelBackupThread channelBackupThread = new ChannelBackupThread(this, channelId, channel.getId(), channel.getDisplayName());
            channelBackupThreadPool.runTask(channelBackupThread);
        }
        markDeletedChannels(channelsListInDB);
        // Runs after the deleted-channel tasks have also been queued, so the wait covers every
        // task.
        channelBackupThreadPool.terminateAndAwaitTermination();
    }

    private void markDeletedChannels(HashMap<String,Long> channelsListInDB){
        LogWriter.msTeams.info(String.format("TeamsChannelBackupThread::markDeletedChannels() - Marking deleted channels for backup job id :%d", worker.backupJobId));
        for(String channelGuid : channelsListInDB.keySet()){
            // Deleted channels get an empty display name because no live data exists for them.
            ChannelBackupThread channelBackupThread = new ChannelBackupThread(this, channelsListInDB.get(channelGuid) , channelGuid, "");
            channelBackupThreadPool.runTask(channelBackupThread);
        }
    }


    /**
     * With no matching row, inserts one with an empty token and returns its new id. Otherwise
     * returns the UNIQUE_ID of the last RMPSPChangeTokens row iterated, or 0 if there is none.
     */
    private Long addTeamsChannel(String channelGuid, long backupJobId, long siteCollectionId, long siteId) throws Exception{
        Long uniqueId = 0L;
        DataObject channelDObj = TeamsBackupUtil.getRowDOForTeamsData(backupJobId, channelGuid, siteCollectionId, siteId, SPConstants.SPFileType.CHANNEL_PROPERTIES.ordinal() );
        if(channelDObj.isEmpty()){
            return TeamsBackupUtil.addTeamsData(backupJobId, channelGuid, siteCollectionId, siteId, SPConstants.SPFileType.CHANNEL_PROPERTIES.ordinal(), "");
        }
        Iterator itr = channelDObj.getRows("RMPSPChangeTokens");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            uniqueId = (Long) row.get("UNIQUE_ID");

        }
        return uniqueId ;
    }

    /**
     * Writes team data to storage
     * @param teamObj
     * @return path details
     * @throws Exception
     */
    @Override
    public JSONObject writeTeamData(JSONObject teamObj) throws Exception{
        // The JSON text is Base64-encoded, using the platform default charset for the bytes,
        // before the native write with the worker's secret key.
        String dataToWrite = Base64.getEncoder().encodeToString(teamObj.toString().getBytes());
        JSONObject writeResult = StorageManagedNative.writeDataWithoutSubFolders(worker.repositoryId, teamsBackupPath, dataToWrite,worker.getSecretKey());
        // A write error marks the thread terminated with a write-failure reason before throwing,
        // so channel work stops too.
        if(writeResult.has("errorMessage"))
        {
            LogWriter.msTeams.severe(String.format(" Error while writing Teams backup data - %s", writeResult.get("errorMessage")));
            super.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
            throw new Exception(String.valueOf(writeResult.get("errorMessage")));
        }
        return writeResult;
    }

    /**
     * Index team data
     * @param teamObj
     * @throws Exception
     */
    @Override
    public void indexTeamData(JSONObject teamObj) throws Exception{
        JSONObject objToIndex = TeamsDataCollector.formTeamJSONForIndex(teamObj);
        // The document sent to the data1 index is the form built by formTeamJSONForIndex, not the
        // raw team object.
        worker.data1Dumper.indexDocumentSynchronized(new ESIndexer.Document(worker.data1IndexName, "_doc").setSource(JSONObjectUtil.toHashMap(objToIndex)));
    }

    /**
     * Updates hash of the change token
     * @param updatedHash
     * @throws Exception
     */
    @Override
    public void updateTeamChangeToken(String updatedHash) throws Exception{
        // Any non-null stored token, even an empty one, leads to an update of the existing row;
        // only null leads to an insert.
        if(currentChangeToken != null) {
            TeamsBackupUtil.updateTeamsData(worker.backupJobId, teamGuid, siteCollectionId, webId, SPConstants.SPFileType.TEAM_PROPERTIES.ordinal(), updatedHash);
        }
        else{
            TeamsBackupUtil.addTeamsData(worker.backupJobId,teamGuid,siteCollectionId,webId, SPConstants.SPFileType.TEAM_PROPERTIES.ordinal(),updatedHash);
        }
    }

    /**
     * update the transferred size and items count
     * @param size
     * @param itemsCount
     * @throws Exception
     */
    public void updateTransferredCountAndSize(long size, long itemsCount) throws Exception{
        // A call with both values zero does nothing. Otherwise the termination check runs before
        // and after the update. For example, totals of 10 items and 1000 bytes plus a call (500,
        // 2) show 12 items and the formatted 1500 bytes, while the worker receives only the
        // deltas.
        if(size!=0 || itemsCount!=0) {
            checkForTermination();
            updateRunningStep(StepMessage.TRANSFERRED_ITEMS_SIZE_WITH_COUNT.getJSONArray(teamsTransferredItemsCount.addAndGet(itemsCount), GeneralUtil.formatSize(teamsTransferredSize.addAndGet(size))));
            worker.updateTransferredCountAndSize(size, itemsCount);
            checkForTermination();
        }
    }

    /**
     * add channel backup errors
     * @param listGuid
     * @param errorMessage
     */
    public void addChannelBackupError(String listGuid, String errorMessage) {
        // The flag is set before persisting, so doBackup fails even if storing the sub-step below
        // throws.
        hasAnyErrors = true;
        try {
            // Messages containing any of these fragments set the worker's throttling-failure flag.
            if (errorMessage.contains("It has not been requested or the request has not been executed. It may need to be explicitly requested.") || errorMessage.contains("It may refer to a nonexistent file or folder, or refer to a valid file or folder that is not in the current Web.") || errorMessage.contains("HRESULT:")) {
                worker.isFailedByThrottling = true;
            }

            // The sub-step row links the channel GUID and error text to the current step id of
            // this thread.
            DataObject dataObject = CommonUtil.getPersistenceLite().constructDataObject();
            Row row = new Row("RMPSPOperationSubSteps");
            DataAccess.generateValues(row);
            row.set("STEP_ID",getCurrentStepId());
            row.set("SITE_ID",webId);
            row.set("LIST_GUID",listGuid);
            row.set("ERROR_MSG",errorMessage);
            row.set("OPERATION_TYPE", SPConstants.SPOperationType.BACKUP.ordinal());
            dataObject.addRow(row);
            CommonUtil.getPersistenceLite().add(dataObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handle retention after backup completion.
     */
    private void handleRetention() throws Exception {
        LogWriter.msTeams.info(String.format("TeamsChannelBackupThread::handleRetention() Handling Retention called for - Url: %s, Site Id: %d, BackupJobId: %d, Backup Operation Id: %d, IsDeleted: %s"
                , webUrl, this.webId, worker.backupJobId, worker.backupOperationId, isWebDeleted));
        String indexName ="";
        checkForTermination();
        // default storage path of this node, used when a hit carries no PATH_ID
        String pathId = String.valueOf(OnPremStorageUtil.getServicePathDetails(worker.nodeDetails.getLong("NODE_ID")).getLong("PATH_ID"));
        // A null retention date means keep forever. The default pathId above has already been
        // resolved by this point.
        if (worker.retentionDateToCheck == null) {
            LogWriter.msTeams.info("Forever retention chosen.. Skipping retention handling..");
            return;
        }
        // The pattern covers every index of this job; for example, job 42 gives
        // "msteamsdata_42_*". When none exists, nothing is queried or deleted.
        if(ESIndexer.indexExitsWithRetry("msteamsdata_" + worker.backupJobId + "_*")){
            indexName = indexName + "msteamsdata_" + worker.backupJobId + "_*";
        }
        if (!indexName.isEmpty()) {
            ESRetriever retriever = new ESRetriever(indexName);
            retriever.setIncludeAndExcludeFields(new String[]{"COUNTER", "lastModifiedDateTime"}, new String[]{});
            BoolQueryBuilder deleteQuery = new BoolQueryBuilder();
            // Matches documents of this team whose lastModifiedDateTime is earlier than the
            // retention time in milliseconds.
            deleteQuery.must(ESQueryUtil.getLessThanRangeQueryBuilder("lastModifiedDateTime", worker.retentionDateToCheck.getTime()));
            deleteQuery.must(ESQueryUtil.getTermQueryBuilder("WEB_ID", webId));
            deleteQuery.must(ESQueryUtil.getTermQueryBuilder("teamGuid", teamGuid));
            retriever.setQuery(deleteQuery);
            ArrayList<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            HashMap<String, ArrayList<String>> filesToDelete = new HashMap<>();

            ArrayList<String> pathIds = new ArrayList<>();
            // pathId carries over between hits: a hit without PATH_ID uses the previous hit's
            // value, or the node default for the first hit. Hits without COUNTER add nothing. For
            // example, {PATH_ID 5, COUNTER a}, {COUNTER b}, {PATH_ID 7, COUNTER c} give
            // {"5":[a,b], "7":[c]} and pathIds [5, 7].
            for (SearchHit searchHit : searchHits) {
                Map<String, Object> source = searchHit.getSourceAsMap();
                if (source.containsKey("PATH_ID")) {
                    pathId = source.get("PATH_ID").toString();
                }
                if (filesToDelete.containsKey(pathId) && source.containsKey("COUNTER")) {
                    if (source.containsKey("COUNTER")) {
                        filesToDelete.get(pathId).add(source.get("COUNTER").toString());
                    }
                } else {
                    if (source.containsKey("COUNTER")) {
                        pathIds.add(pathId);
                        filesToDelete.put(pathId, new ArrayList<>(Arrays.asList(source.get("COUNTER").toString())));
                    }
                }
            }
            // remove the expired documents from the index
            ESIndexer.deleteByQueryWithRetry(deleteQuery, indexName);
            // The list of path ids rides in the same map under PATH_IDS, next to the per-path file
            // lists handed to deleteData.
            filesToDelete.put("PATH_IDS",pathIds);
            // Connect to the path
            worker.connectToPath(pathIds);
            // The index entries are already gone by this point, so this call only removes the
            // stored files.
            StorageManagedNative.deleteData(worker.getRepositoryId(), filesToDelete);
        }
        checkForTermination();
        LogWriter.msTeams.info(String.format("TeamsChannelBackupThread::handleRetention() Handling Retention completed for - Url: %s, Site Id: %d, BackupJobId: %d, Backup Operation Id: %d, IsDeleted: %s"
                , webUrl, this.webId, worker.backupJobId, worker.backupOperationId, isWebDeleted));

    }

    @Override
    public void terminate(String terminationReason) {
        LogWriter.msTeams.info(String.format("Terminate of TeamsBackupThread called... Team : %s, Team GUID : %s", team.teamTitle, teamGuid));
        // The reason is recorded first, so a queued thread that later starts sees it as
        // terminated.
        super.terminate(terminationReason);
        if(!isThreadStarted){
            LogWriter.msTeams.info(String.format("Thread is queued for Team : %s, Team GUID : %s", team.teamTitle, teamGuid));
            return;
        }
        if(channelBackupThreadPool != null && !channelBackupThreadPool.isTerminated()){
            // Terminating the pool with this thread's reason stops its channel threads.
            channelBackupThreadPool.terminate(false,true,true, this.terminationReason);
        }
        try {
            // Blocks the caller, polling every two seconds, until run's finally block sets
            // isTerminated. An interruption ends the wait and is only logged.
            while (!isTerminated) {
                Thread.sleep(2000);
            }
        }catch(Exception ex){
            LogWriter.msTeams.severe("Exception in TeamsBackupThread terminate: " + LogWriter.getStackTrace(ex));
        }
        LogWriter.msTeams.info("Terminate of TeamsBackupThread finished execution...");
    }

}
