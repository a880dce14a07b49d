/*
 * Backs up the posts of one Teams channel for a ChannelBackupThread, leaving paging to the base
 * collector and supplying the per-message storage, indexing and hosted-content download.
 * getMessagesFromChannel reads the stored delta token, passes it to getChannelMessageData, and
 * saves the returned token only when it differs. For each message, writeAndIndexChatMessageData
 * skips posts that checkBackedUpPostItem reports as done for their id and etag, then tags type and
 * deletion state, writes the encrypted JSON to the repository and indexes it.
 * downloadHostedContent stores files referenced by src attributes on the Graph host. Job, team,
 * site and channel identifiers all come from the shared thread chain, whose atomic counters
 * collect transferred size and item count.
 */
package com.calvodex.rmp.msteams.backup;

import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.azure.aznative.AccessTokenManager;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.msteams.teams.TeamsGraphClientManager;
import com.calvodex.rmp.msteamsframework.constants.TeamsConstants;
import com.calvodex.rmp.msteamsframework.data.AbstractChatMessageDataCollector;
import com.calvodex.rmp.msteamsframework.util.TeamsCommonUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.tenants.TenantConfigUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class ChatMessageBackupDataCollector extends AbstractChatMessageDataCollector
{
    public ChannelBackupThread channelBackupThread;

    /**
     * ItemType given to any message whose messageType is missing or is not "message", in place of
     * an ESItemType ordinal.
     */
    private static final int POST_MESSAGE_NON_UI_ITEM = 1000;

    public ChatMessageBackupDataCollector(GraphServiceClient graphServiceClient, ChannelBackupThread channelBackupThread)
    {
        // Every argument is read through channelBackupThread.teamsBackupThread.worker, so that
        // chain must already be populated or construction throws NullPointerException.
        super(graphServiceClient, channelBackupThread.teamsBackupThread.teamGuid, channelBackupThread.channelGuid, channelBackupThread.fileRelativeUrl, channelBackupThread.teamsBackupThread.worker.retentionDateToCheckStr, LogWriter.msTeams);
        this.channelBackupThread = channelBackupThread;
    }


    public void getMessagesFromChannel() throws Exception
    {
        // The token is keyed by job, channel, site collection, web and the CHANNEL_POST_ITEMS type
        // ordinal; null means none has been stored yet.
        String deltaToken = TeamsBackupUtil.getChangeTokenForTeamsData(channelBackupThread.teamsBackupThread.worker.backupJobId, channelBackupThread.channelGuid, channelBackupThread.teamsBackupThread.siteCollectionId, channelBackupThread.teamsBackupThread.webId, SPConstants.SPFileType.CHANNEL_POST_ITEMS.ordinal());
        // A missing token is passed as an empty string, because getChannelMessageData receives a
        // String here and never null.
        String updatedDeltaToken = getChannelMessageData(deltaToken != null ? deltaToken : "");
        // Objects.equals tolerates the null from a first run, so any returned token is saved then,
        // while an unchanged token skips the database write.
        if (!Objects.equals(deltaToken, updatedDeltaToken))
        {
            updateDeltaTokenForChannel(updatedDeltaToken);
        }
    }

    public void updateDeltaTokenForChannel(String updatedDeltaToken) throws Exception
    {
        // The stored token is read again here rather than taken from the caller. That way the
        // choice between updating an existing row (non-null) and inserting a new one follows what
        // is in storage now.
        String currentDeltaToken = TeamsBackupUtil.getChangeTokenForTeamsData(channelBackupThread.teamsBackupThread.worker.backupJobId, channelBackupThread.channelGuid, channelBackupThread.teamsBackupThread.siteCollectionId, channelBackupThread.teamsBackupThread.webId, SPConstants.SPFileType.CHANNEL_POST_ITEMS.ordinal());

        if (currentDeltaToken != null)
        {
            TeamsBackupUtil.updateTeamsData(channelBackupThread.teamsBackupThread.worker.backupJobId, channelBackupThread.channelGuid, channelBackupThread.teamsBackupThread.siteCollectionId, channelBackupThread.teamsBackupThread.webId, SPConstants.SPFileType.CHANNEL_POST_ITEMS.ordinal(), updatedDeltaToken);
        }
        else
        {
            TeamsBackupUtil.addTeamsData(channelBackupThread.teamsBackupThread.worker.backupJobId, channelBackupThread.channelGuid, channelBackupThread.teamsBackupThread.siteCollectionId, channelBackupThread.teamsBackupThread.webId, SPConstants.SPFileType.CHANNEL_POST_ITEMS.ordinal(), updatedDeltaToken);
        }
    }

    @Override
    public ArrayList<JSONObject> downloadHostedContent(String content) throws Exception
    {
        ArrayList<JSONObject> hostedContent = new ArrayList<>();
        // Captures each double-quoted src attribute value in the message HTML; single-quoted or
        // unquoted src values are not matched.
        Pattern pattern = Pattern.compile("src=\"([^\"]+)\"");
        Matcher matcher = pattern.matcher(content);

        while (matcher.find())
        {
            String tmpHostedContentUrl = matcher.group(1);
            // Only URLs sharing the Graph client's scheme, host and port are fetched with the
            // access token; others are logged and left out of the returned list.
            if (!isGraphServiceUrl(tmpHostedContentUrl))
            {
                LogWriter.msTeams.info("ChatMessageBackupDataCollector::downloadHostedContent() Skipping content not served by the Graph service : " + tmpHostedContentUrl);
                continue;
            }
            JSONObject tmpHostedContent = new JSONObject();
            // The id is the path segment before /$value; when that pattern is absent the entry
            // simply has no "id" key and is still downloaded.
            Pattern hostedContents = Pattern.compile("hostedContents/([^/]+)/\\$value");
            Matcher mat = hostedContents.matcher(tmpHostedContentUrl);

            if (mat.find())
            {
                tmpHostedContent.put("id", mat.group(1));
            }

            // The account id and access token are looked up again for every matched URL.
            long o365AccountId = SPBackupUtil.getO365AccountIdBySpAccountId(channelBackupThread.teamsBackupThread.worker.spAccountId);
            String accessToken = AccessTokenManager.getAccessToken(TenantConfigUtil.getTenantId(o365AccountId));

            HttpResponse hostedContentResponse = HostedContentDownloader.makeHttpRequestWithRetry(tmpHostedContentUrl, accessToken);

            // The first content-type header decides the saved file's name and extension.
            String contentType = hostedContentResponse.getHeaders("content-type")[0].getValue();

            String fileNameWithExtension = TeamsConstants.getFileNameWithExtensionUsingContentType(contentType);

            // The temporary directory is per backup job and is created before the download writes
            // into it.
            String outputFilePath = TeamsBackupUtil.getBackupTempPath(channelBackupThread.teamsBackupThread.worker.backupJobId);

            GeneralUtil.createDirectory(new File(outputFilePath).getAbsoluteFile());
            String filePath = HostedContentDownloader.downloadAndSaveFile(hostedContentResponse, outputFilePath, fileNameWithExtension);

            // The temporary file is encrypted into the repository under the channel's backup path.
            // PATH_ID and FILE_PATH from the result are kept as PATH_ID and COUNTER, the same keys
            // used for messages.
            JSONObject writeResult = StorageManagedNative.encryptAndMoveFile(channelBackupThread.teamsBackupThread.worker.repositoryId, channelBackupThread.teamsBackupPath, filePath, channelBackupThread.teamsBackupThread.worker.getSecretKey());

            tmpHostedContent.put("contentType", contentType);
            tmpHostedContent.put("contentUrl", tmpHostedContentUrl);
            tmpHostedContent.put("FileName", fileNameWithExtension);
            tmpHostedContent.put("PATH_ID", writeResult.getLong("PATH_ID"));
            tmpHostedContent.put("COUNTER", writeResult.getString("FILE_PATH"));

            hostedContent.add(tmpHostedContent);
        }
        return hostedContent;
    }

    private boolean isGraphServiceUrl(String url)
    {
        try
        {
            URI target = new URI(url);
            // The client is fetched with flag false, the same call getGraphServiceClient makes.
            URI graphBase = new URI(TeamsGraphClientManager.getInstance().getClient(channelBackupThread.teamsBackupThread.o365AccountId, false).getRequestAdapter().getBaseUrl());
            return graphBase.getHost() != null && target.getRawUserInfo() == null
                    && graphBase.getScheme() != null && graphBase.getScheme().equalsIgnoreCase(target.getScheme())
                    && graphBase.getHost().equalsIgnoreCase(target.getHost())
                    && graphBase.getPort() == target.getPort();
        }
        catch (URISyntaxException e)
        {
            // A malformed base or target URL is treated as not served by Graph, so it is skipped.
            return false;
        }
    }

    @Override
    public boolean checkForGraphClientExpiry()
    {
        return TeamsGraphClientManager.checkForGraphClientExpiry(channelBackupThread.teamsBackupThread.o365AccountId);
    }

    @Override
    public GraphServiceClient getGraphServiceClient()
    {
        LogWriter.msTeams.info("ChatMessageBackupDataCollector::getGraphServiceClient() Graph Client Expired. Creating a new client for o365AccountId = "+channelBackupThread.teamsBackupThread.o365AccountId);
        return TeamsGraphClientManager.getInstance().getClient(channelBackupThread.teamsBackupThread.o365AccountId, false);
    }

    @Override
    public void writeAndIndexChatMessageData(JSONObject chatMessageObj) throws Exception
    {
        // A message already backed up with the same id and etag is neither written, indexed nor
        // counted.
        boolean isPostBackedUp = TeamsBackupUtil.checkBackedUpPostItem(channelBackupThread.teamsBackupThread.worker.backupJobId, channelBackupThread.teamsBackupThread.worker.backupOperationId, channelBackupThread.teamsBackupThread.webId, channelBackupThread.teamsBackupThread.teamGuid, channelBackupThread.channelGuid, chatMessageObj.getString("id"), chatMessageObj.getString("etag"));

        if (!isPostBackedUp)
        {
            // Size is added before the write, so a message whose write fails still counts toward
            // size, while the item count grows only after indexing.
            addPostsTransferredSize(chatMessageObj);
            // A "message" with replyToId becomes POST_MESSAGE_REPLY and one without becomes
            // POST_MESSAGE; every other messageType gets POST_MESSAGE_NON_UI_ITEM.
            if (chatMessageObj.has("messageType") && chatMessageObj.getString("messageType").equals("message"))
            {
                if (chatMessageObj.has("replyToId"))
                {
                    chatMessageObj.put("ItemType", SPConstants.ESItemType.POST_MESSAGE_REPLY.ordinal());
                }
                else
                {
                    chatMessageObj.put("ItemType", SPConstants.ESItemType.POST_MESSAGE.ordinal());
                }
            }
            else
            {
                chatMessageObj.put("ItemType", POST_MESSAGE_NON_UI_ITEM);
            }

            // The lowest bit of the deletion indicator marks a deleted message
            if (chatMessageObj.has("deletedDateTime"))
            {
                chatMessageObj.put("IsDeleted", true);
                // With backupOperationId 5, a deleted message gets (5 << 1) | 1 = 11 and a live
                // one gets 10.
                chatMessageObj.put("DeletionIndicator", (channelBackupThread.teamsBackupThread.worker.backupOperationId << 1) | 1L);
            }
            else
            {
                chatMessageObj.put("IsDeleted", false);
                chatMessageObj.put("DeletionIndicator", channelBackupThread.teamsBackupThread.worker.backupOperationId << 1);
            }

            // Context fields are added to the message so the stored and indexed copy can be tied
            // back to its web, team, channel and operation.
            chatMessageObj.put("WEB_ID", channelBackupThread.teamsBackupThread.webId);
            chatMessageObj.put("teamGuid", channelBackupThread.teamsBackupThread.teamGuid);
            chatMessageObj.put("channelGuid", channelBackupThread.channelGuid);
            chatMessageObj.put("BACKUP_OPERATION_ID", channelBackupThread.teamsBackupThread.worker.backupOperationId);
            chatMessageObj.put("BACKUP_OPERATION_TIME", channelBackupThread.teamsBackupThread.worker.startTime);

            // The whole enriched JSON is turned into bytes in the platform default charset,
            // Base64-encoded and written encrypted with the worker's secret key.
            JSONObject writeResult = StorageManagedNative.writeData(channelBackupThread.teamsBackupThread.worker.repositoryId, channelBackupThread.teamsBackupPath, Base64.getEncoder().encodeToString(chatMessageObj.toString().getBytes()), channelBackupThread.teamsBackupThread.worker.getSecretKey());

            // A write error marks the whole channel thread terminated (not through its terminate(),
            // which waits for this same thread to end), then throws so the caller does not index a
            // message with no stored data.
            if (writeResult.has("errorMessage"))
            {
                LogWriter.msTeams.severe(String.format(" Error while writing Channel's message backup data - %s", writeResult.get("errorMessage")));
                channelBackupThread.forceTerminate = true;
                channelBackupThread.terminationReason = "rmp.gsuite.backup.failure_message.failed_to_write";
                throw new Exception(String.valueOf(writeResult.get("errorMessage")));
            }

            // The storage location is added after the write, so only the indexed document, not the
            // stored data, carries PATH_ID and COUNTER.
            chatMessageObj.put("PATH_ID", writeResult.getLong("PATH_ID"));
            chatMessageObj.put("COUNTER", writeResult.getString("FILE_PATH"));

            // Indexing goes to data5IndexName through the worker's synchronized dumper, since
            // channel threads share the worker.
            channelBackupThread.teamsBackupThread.worker.data1Dumper.indexDocumentSynchronized(new ESIndexer.Document(channelBackupThread.teamsBackupThread.worker.data5IndexName, "_doc").setSource(JSONObjectUtil.toHashMap(chatMessageObj)));
            addPostsTransferredItemsCount(chatMessageObj);
        }
    }

    private void addPostsTransferredSize(JSONObject chatMessageObj) throws Exception
    {
        // Only messageType "message" adds its serialized JSON size.
        if (chatMessageObj.has("messageType") && chatMessageObj.getString("messageType").equals("message"))
        {
            channelBackupThread.postsTransferredSize.addAndGet(TeamsCommonUtil.getResponseSize(chatMessageObj.toString()));
        }
    }

    private void addPostsTransferredItemsCount(JSONObject chatMessageObj) throws Exception
    {
        // Only messageType "message" is counted, matching the size rule above.
        if (chatMessageObj.has("messageType") && chatMessageObj.getString("messageType").equals("message"))
        {
            channelBackupThread.postsTransferredItemsCount.incrementAndGet();
        }
    }
}
