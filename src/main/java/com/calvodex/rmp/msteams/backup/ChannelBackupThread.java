/*
 * Backs up one Teams channel as a worker inside its team's backup thread pool. run registers with
 * the parent's pool, saves the channel properties and then its posts; a Graph 404 on that path
 * instead marks the channel deleted in storage and the index. Properties are written only when
 * their hash differs from the stored change token, and each write goes to native storage and then
 * to Elasticsearch. Graph calls run through a retry handler that can replace the client, and the
 * isTerminated flag set in run lets terminate wait for the work to end.
 */
package com.calvodex.rmp.msteams.backup;

import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.msteams.teams.TeamsGraphClientManager;
import com.calvodex.rmp.msteamsframework.data.ChannelsDataCollector;
import com.calvodex.rmp.msteamsframework.util.TeamsCommonUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.microsoft.graph.models.odataerrors.ODataError;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.io.File;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class ChannelBackupThread extends WorkerThread implements Runnable, ChannelsDataCollector {

    public TeamsBackupThread teamsBackupThread;
    public JSONObject accountCredentials;
    public String channelDisplayName;
    public Long channelId;
    public String channelGuid;
    public String teamsBackupPath;
    private GraphServiceClient graphServiceClient;
    private String currentChangeToken;
    public String fileRelativeUrl;
    /**
     * Post totals for this channel; the message collector receives this object, and the final
     * values are passed to the parent once in updateTransferredCountAndSize.
     */
    public AtomicLong postsTransferredSize;
    public AtomicLong postsTransferredItemsCount;

    public ChannelBackupThread(TeamsBackupThread teamsBackupThread, Long channelId, String channelGuid, String channelDisplayName) {
        this.teamsBackupThread = teamsBackupThread;
        this.accountCredentials = teamsBackupThread.accountCredentials;
        this.channelId = channelId;
        this.channelGuid = channelGuid;
        this.channelDisplayName = channelDisplayName;
        // Layout is TEAMS_BACKUP_DIR followed by backupJobId, then team GUID and channel id as
        // subfolders; for job 12, team g and channel 5 it ends in 12/g/5.
        this.teamsBackupPath = RmpPaths.TEAMS_BACKUP_DIR + teamsBackupThread.worker.backupJobId + File.separator + teamsBackupThread.teamGuid + File.separator + channelId;
        // The first client is found by mapping the worker's spAccountId to its Office 365 account;
        // refreshes later use the parent's o365AccountId directly.
        this.graphServiceClient = TeamsGraphClientManager.getInstance().getClient(SPBackupUtil.getO365AccountIdBySpAccountId(teamsBackupThread.worker.spAccountId), false);
        this.postsTransferredSize = new AtomicLong(0);
        this.postsTransferredItemsCount = new AtomicLong(0);
        LogWriter.msTeams.info(String.format("ChannelBackupThread::ChannelBackupThread() - Channel Id: %d, Channel Display Name : %s, Team DisplayName: %s (Team GUID: %s), BackupJobId: %d, Backup Operation Id: %d", channelId, channelDisplayName, teamsBackupThread.webTitle, teamsBackupThread.teamGuid, teamsBackupThread.worker.backupJobId, teamsBackupThread.worker.backupOperationId));
    }

    @Override
    public void run() {
        LogWriter.msTeams.info(String.format("ChannelBackupThread::run() - %s (%d)", channelDisplayName, channelId));
        try {
            // Registration happens before any work and removal in finally, so the pool drops this
            // thread whether the backup succeeds or fails.
            teamsBackupThread.channelBackupThreadPool.register(this);
            doBackup();
        } catch (Exception ex) {
            LogWriter.msTeams.severe("Exception in ChannelBackupThread::doBackup() - " + LogWriter.getStackTrace(ex));
            // The error is recorded against this channel on the parent and not rethrown, so run
            // returns normally.
            teamsBackupThread.addChannelBackupError(channelDisplayName, ex.getMessage());
        } finally {
            // Set in finally so that the wait loop in terminate ends after failure as well as
            // success.
            isTerminated = true;
            teamsBackupThread.channelBackupThreadPool.unRegister(this);
        }
    }

    private void doBackup() throws Exception {
        try {
            backupChannelProperties();
        } catch (ODataError e) {
            // The try covers both properties and posts, so a 404 from any of those Graph calls
            // marks the channel deleted; every other status is rethrown.
            if (e.getResponseStatusCode() != 404) {
                throw e;
            }
            // Returns the stored channel JSON, or null, in which case writeAndIndexDeleteChannels
            // writes nothing.
            JSONObject channelObj = TeamsBackupUtil.markDeletedChannelsInESAndDB(teamsBackupThread.worker.backupJobId, teamsBackupThread.worker.backupOperationId, teamsBackupThread.worker.repositoryId, teamsBackupThread.siteCollectionId, teamsBackupThread.webId, teamsBackupThread.teamGuid, channelGuid);
            LogWriter.msTeams.info("Channel Display Name : " + (channelObj != null ? channelObj.optString("displayName") : null) + " Channel GUID : " + channelGuid + " Team Display Name : " + teamsBackupThread.webTitle + " (" + teamsBackupThread.teamGuid + ") - Not found");
            writeAndIndexDeleteChannels(channelObj);
        } catch (Exception ex) {
            LogWriter.msTeams.severe("Exception in ChannelBackupThread::doBackup - " + LogWriter.getStackTrace(ex));
            throw ex;
        }
    }

    /**
     * The lambdas passed in read the graphServiceClient field when they run, so a client swapped
     * in by refreshGraphServiceClient is used on the next attempt.
     */
    private <T> T runWithRetry(Callable<T> task) throws Exception {
        return TeamsGraphClientRetryHandler.runWithRetry(task, this::refreshGraphServiceClient, this::isGraphServiceClientExpired, LogWriter.msTeams, "ChannelBackupThread");
    }

    private GraphServiceClient refreshGraphServiceClient() {
        graphServiceClient = TeamsGraphClientManager.getInstance().getClient(teamsBackupThread.o365AccountId, false);
        return graphServiceClient;
    }

    private boolean isGraphServiceClientExpired() {
        return TeamsGraphClientManager.checkForGraphClientExpiry(teamsBackupThread.o365AccountId);
    }

    /**
     * Stores the client the handler returns, which is a new one when the current client has
     * expired.
     */
    private GraphServiceClient checkForGraphClientExpiry() {
        graphServiceClient = TeamsGraphClientRetryHandler.checkForGraphClientExpiry(teamsBackupThread.o365AccountId, graphServiceClient, LogWriter.msTeams, "ChannelBackupThread");
        return graphServiceClient;
    }

    private void backupChannelProperties() throws Exception {
        graphServiceClient = checkForGraphClientExpiry();
        // Hash saved by an earlier run for this channel's properties; null or empty means none is
        // stored.
        currentChangeToken = TeamsBackupUtil.getChangeTokenForTeamsData(teamsBackupThread.worker.backupJobId, channelGuid, teamsBackupThread.siteCollectionId, teamsBackupThread.webId, SPConstants.SPFileType.CHANNEL_PROPERTIES.ordinal());
        JSONObject channelObj = runWithRetry(() -> ChannelsDataCollector.getChannelMetaData(graphServiceClient, teamsBackupThread.teamGuid, channelGuid));
        if (channelObj != null) {
            graphServiceClient = checkForGraphClientExpiry();
            fileRelativeUrl = runWithRetry(() -> ChannelsDataCollector.getChannelFileURL(graphServiceClient, teamsBackupThread.teamGuid, channelGuid));
            if (fileRelativeUrl != null) {
                fileRelativeUrl = TeamsCommonUtil.getRelativeFileFolderUrl(fileRelativeUrl);
            }
            // The hash is taken before the run-specific fields are added, so unchanged metadata
            // yields the same hash across runs even though operation id and time differ.
            String changeToken = TeamsBackupUtil.getHashForTeam(channelObj);
            channelObj.put("teamGuid", teamsBackupThread.teamGuid);
            channelObj.put("channelFileUrl", fileRelativeUrl);
            channelObj.put("channelHash", changeToken);
            channelObj.put("WEB_ID", teamsBackupThread.webId);
            channelObj.put("BACKUP_OPERATION_ID", teamsBackupThread.worker.backupOperationId);
            channelObj.put("BACKUP_OPERATION_TIME", teamsBackupThread.worker.startTime);
            channelObj.put("OBJECT_TYPE", SPConstants.SPFileType.CHANNEL_PROPERTIES.ordinal());
            // Properties are written when no token is stored or the hash changed; the posts backup
            // below runs either way.
            if (currentChangeToken == null || currentChangeToken.isEmpty() || !Objects.equals(changeToken, currentChangeToken)) {
                JSONObject writeResult = writeChannelMetaData(channelObj);
                // The storage result's PATH_ID and FILE_PATH are added before indexing so the
                // indexed document points at the stored file; COUNTER carries FILE_PATH.
                channelObj.put("PATH_ID", writeResult.getLong("PATH_ID"));
                channelObj.put("COUNTER", writeResult.getString("FILE_PATH"));
                indexChannelMetaData(channelObj);
                // The token is saved only after both write and index succeed; if either throws,
                // the old token stays and the next run writes again.
                TeamsBackupUtil.updateTeamsData(teamsBackupThread.worker.backupJobId, channelGuid, teamsBackupThread.siteCollectionId, teamsBackupThread.webId, SPConstants.SPFileType.CHANNEL_PROPERTIES.ordinal(), changeToken);
            }
            startPostsBackup();
        }
    }

    private void startPostsBackup() throws Exception {
        // The collector gets the current client and this thread, and fills the post counters
        // before they are reported.
        ChatMessageBackupDataCollector chatMessageBackupDataCollector = new ChatMessageBackupDataCollector(graphServiceClient, this);
        chatMessageBackupDataCollector.getMessagesFromChannel();
        updateTransferredCountAndSize();
    }

    private void writeAndIndexDeleteChannels(JSONObject channelObj) throws Exception {
        if (channelObj != null) {
            channelObj.put("BACKUP_OPERATION_ID", teamsBackupThread.worker.backupOperationId);
            channelObj.put("BACKUP_OPERATION_TIME", teamsBackupThread.worker.startTime);
            JSONObject writeResult = writeChannelMetaData(channelObj);
            channelObj.put("PATH_ID", writeResult.getLong("PATH_ID"));
            channelObj.put("COUNTER", writeResult.getString("FILE_PATH"));
            indexChannelMetaData(channelObj);
            // getString throws when displayName is missing, but only after the write and index
            // have completed.
            LogWriter.msTeams.info(String.format("Channel Display Name : %s ( %s), Team Name : %s ( %s) - marked as deleted", channelObj.getString("displayName"), channelGuid, teamsBackupThread.webTitle, teamsBackupThread.teamGuid));
        }
    }

    @Override
    public JSONObject writeChannelMetaData(JSONObject channelObj) throws Exception {
        // The channel JSON, as bytes in the platform default charset, is Base64 encoded and
        // written to the job's repository with the worker's secret key.
        JSONObject writeResult = StorageManagedNative.writeData(teamsBackupThread.worker.repositoryId, teamsBackupPath, Base64.getEncoder().encodeToString(channelObj.toString().getBytes()), teamsBackupThread.worker.getSecretKey());
        if (writeResult.has("errorMessage")) {
            LogWriter.msTeams.severe(String.format(" Error while writing Channel backup data - %s", writeResult.get("errorMessage")));
            // super.terminate is called, not this class's override, because the override waits for
            // isTerminated, which this same thread sets only when run ends.
            super.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
            throw new Exception(writeResult.get("errorMessage").toString());
        }
        return writeResult;
    }

    @Override
    public void indexChannelMetaData(JSONObject channelObj) throws Exception {
        JSONObject objToIndex = ChannelsDataCollector.formChannelJSONForIndex(channelObj);
        // The document goes to the worker's data1 index with type _doc, through the dumper shared
        // by the worker.
        teamsBackupThread.worker.data1Dumper.indexDocumentSynchronized(new ESIndexer.Document(teamsBackupThread.worker.data1IndexName, "_doc").setSource(JSONObjectUtil.toHashMap(objToIndex)));
    }

    public void updateTransferredCountAndSize() throws Exception {
        // Sends the running totals once; both counters are read separately.
        teamsBackupThread.updateTransferredCountAndSize(postsTransferredSize.longValue(), postsTransferredItemsCount.longValue());
    }

    @Override
    public void terminate(String terminationReason) {
        LogWriter.msTeams.info("Terminate of ChannelBackupThread called...");
        super.terminate(terminationReason);
        try {
            // Polls every two seconds until run's finally sets isTerminated; an interrupt ends the
            // wait early and is only logged.
            while (!isTerminated) {
                Thread.sleep(2000);
            }
        } catch (Exception ex) {
            LogWriter.msTeams.severe("Exception in ChannelBackupThread terminate: " + LogWriter.getStackTrace(ex));
        }
        LogWriter.msTeams.info("Terminate of ChannelBackupThread finished execution");
    }
}
