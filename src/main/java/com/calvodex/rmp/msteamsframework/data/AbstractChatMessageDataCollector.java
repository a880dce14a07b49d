package com.calvodex.rmp.msteamsframework.data;

import com.calvodex.rmp.msteamsframework.util.TeamsCommonUtil;
import com.calvodex.rmp.msteamsframework.util.TeamsDataUtil;
import com.microsoft.graph.models.ChatMessage;
import com.microsoft.graph.models.ChatMessageCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.teams.item.channels.item.messages.delta.DeltaGetResponse;
import com.microsoft.graph.teams.item.channels.item.messages.delta.DeltaRequestBuilder;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class is responsible for collecting chat message data from a Microsoft Teams channel.
 * It has the following fields:
 * - MAX_RETRY: The maximum number of attempts for a failed request.
 * - RETRY_INTERVAL: The interval in milliseconds to wait before retrying a failed request.
 * - POST_FETCH_LIMIT: The maximum number of chat messages to fetch in a single request.
 * - graphServiceClient: The GraphServiceClient used to access the Microsoft Graph API.
 * - teamGuid: The GUID of the team containing the channel.
 * - channelGuid: The GUID of the channel to collect chat messages from.
 * - fileRelativeUrl: The relative URL stored as "FileDirRef" on each chat message.
 * - retentionDateToCheckStr: The date string to check for retention.
 * - logger: The logger used to log messages.
 * The class has the following methods:
 * - runWithRetry(Callable<T> task): Executes a task with retry logic in case of failure.
 * - abstract void writeAndIndexChatMessageData(JSONObject chatMessage): Writes the chat message data and indexes it.
 * - abstract ArrayList<JSONObject> downloadHostedContent(String htmlContent): Downloads any hosted content from the HTML content of the chat message.
 * - abstract boolean checkForGraphClientExpiry(): Checks if the GraphServiceClient has expired.
 * - abstract GraphServiceClient getGraphServiceClient(): Gets a new GraphServiceClient.
 * - processChatMessage(ChatMessage chatMessage): Processes a chat message and writes and indexes the data.
 * - getChatMessageReplies(String chatId): Gets the replies to a chat message.
 * - getChannelMessageData(String deltaLink): Gets the chat message data for the channel.
 * - checkGraphClientExpiration(): Checks if the GraphServiceClient has expired and gets a new one if necessary.
 */
public abstract class AbstractChatMessageDataCollector {

    public abstract void writeAndIndexChatMessageData(JSONObject chatMessage) throws Exception;

    public abstract ArrayList<JSONObject> downloadHostedContent(String htmlContent) throws Exception;

    public abstract boolean checkForGraphClientExpiry();

    public abstract GraphServiceClient getGraphServiceClient();

    private static final int MAX_RETRY = 3;
    private static final int RETRY_INTERVAL = 30000;
    private static final int POST_FETCH_LIMIT = 50;
    private GraphServiceClient graphServiceClient;
    private String teamGuid;
    private String channelGuid;
    private String fileRelativeUrl;
    private String retentionDateToCheckStr;
    private Logger logger;

    public AbstractChatMessageDataCollector(GraphServiceClient graphServiceClient, String teamGuid, String channelGuid, String fileRelativeUrl, String retentionDateToCheckStr, Logger logger) {
        this.graphServiceClient = graphServiceClient;
        this.teamGuid = teamGuid;
        this.channelGuid = channelGuid;
        this.fileRelativeUrl = fileRelativeUrl;
        this.retentionDateToCheckStr = retentionDateToCheckStr;
        this.logger = logger;
    }

    /**
     * Makes at most MAX_RETRY calls in total, e.g. 3 attempts with two 30 s waits, so up to about
     * 60 s of sleeping before the last exception is rethrown.
     */
    private <T> T runWithRetry(Callable<T> task) throws Exception {
        int attempts = 0;
        while (true) {
            try {
                return task.call();
            } catch (Exception e) {
                logger.info("RetryHandler::Process, Exception occurred, Sleeping for" + RETRY_INTERVAL + " ms before retrying");
                attempts++;
                if (attempts >= MAX_RETRY) {
                    logger.info("RetryHandler::Process, Max retry reached exiting retry process...");
                    throw e;
                }
                Thread.sleep(RETRY_INTERVAL);
                // The client is refreshed after the sleep so the next attempt can use a new token;
                // the lambdas read the field, so they pick up the replacement.
                checkGraphClientExpiration();
            }
        }
    }

    private void processChatMessage(ChatMessage chatMessage) throws Exception {
        // Round-trips through a string so the result is an independent org.json object that can be
        // modified freely.
        JSONObject chatMessageObj = new JSONObject(TeamsDataUtil.serializeResponseAndGetJSON(chatMessage).toString());
        chatMessageObj.put("FileDirRef", fileRelativeUrl);
        // Hosted content is downloaded only for ordinary messages whose HTML body references
        // "/hostedContents/"; system events and empty bodies skip the download.
        if (chatMessageObj.optString("messageType", "").equals("message")
                && chatMessageObj.optJSONObject("body") != null
                && chatMessageObj.getJSONObject("body").optString("content", "").contains("/hostedContents/")) {
            chatMessageObj.put("hostedContents",
                    downloadHostedContent(chatMessageObj.getJSONObject("body").getString("content")));
        }
        writeAndIndexChatMessageData(chatMessageObj);
    }

    /**
     * Walks every page of replies to one root message, following each next link until none is
     * returned.
     */
    private void getChatMessageReplies(String chatId) throws Exception {
        // The first page is requested with an explicit page size; later pages come from the next
        // link, which already carries the query.
        ChatMessageCollectionResponse repliesResponse = runWithRetry(() -> graphServiceClient
                .teams()
                .byTeamId(teamGuid)
                .channels()
                .byChannelId(channelGuid)
                .messages()
                .byChatMessageId(chatId)
                .replies()
                .get((getRequestConfiguration) -> {
                    getRequestConfiguration.queryParameters.top = POST_FETCH_LIMIT;
                }));

        String skipToken = null;
        do {
            if (skipToken != null) {
                String finalSkipToken = skipToken;
                repliesResponse = runWithRetry(() -> graphServiceClient
                        .teams()
                        .byTeamId(teamGuid)
                        .channels()
                        .byChannelId(channelGuid)
                        .messages()
                        .byChatMessageId(chatId)
                        .replies()
                        .withUrl(finalSkipToken)
                        .get());
            }
            for (ChatMessage reply : repliesResponse.getValue()) {
                // With no retention date every reply is kept; otherwise each reply is tested
                // against the date, because the replies call applies no filter here.
                if (retentionDateToCheckStr == null || retentionDateToCheckStr.isEmpty()
                        || TeamsCommonUtil.checkRetentionDate(String.valueOf(reply.getLastModifiedDateTime()),
                        TeamsCommonUtil.getUTCTimeFormat(retentionDateToCheckStr))) {
                    processChatMessage(reply);
                }
            }
            skipToken = repliesResponse.getOdataNextLink();
        } while (skipToken != null);
    }

    /**
     * Returns the new delta link to store for the next incremental run; a null or empty deltaLink
     * starts a full sync filtered by retention date.
     */
    public String getChannelMessageData(String deltaLink) throws Exception {
        checkGraphClientExpiration();
        // The initial filtered request runs even when a deltaLink is given; its result is then
        // replaced by the delta-link response inside the loop.
        DeltaGetResponse chatMessageCollectionResponse = runWithRetry(() -> graphServiceClient
                .teams()
                .byTeamId(teamGuid)
                .channels()
                .byChannelId(channelGuid)
                .messages()
                .delta()
                .get((getRequestConfiguration) -> {
                    getRequestConfiguration.queryParameters.top = POST_FETCH_LIMIT;
                    if (retentionDateToCheckStr != null && !retentionDateToCheckStr.isEmpty()) {
                        getRequestConfiguration.queryParameters.filter = "lastModifiedDateTime gt "
                                + TeamsCommonUtil.getUTCTimeFormat(retentionDateToCheckStr);
                    } else {
                        // With no retention date, the epoch bound makes the filter match every
                        // message.
                        getRequestConfiguration.queryParameters.filter = "lastModifiedDateTime gt 1970-01-01T00:00:00Z";
                    }
                }));

        String skipToken = null;
        do {
            checkGraphClientExpiration();
            // The delta link is used only on the first pass; after that it is either returned or
            // null, so later passes follow skip links.
            if (deltaLink != null && !deltaLink.isEmpty()) {
                String finalDeltaToken = deltaLink;
                chatMessageCollectionResponse = runWithRetry(() -> new DeltaRequestBuilder(finalDeltaToken,
                        graphServiceClient.getRequestAdapter())
                        .get());
            } else if (skipToken != null) {
                String finalSkipToken = skipToken;
                chatMessageCollectionResponse = runWithRetry(() -> new DeltaRequestBuilder(finalSkipToken,
                        graphServiceClient.getRequestAdapter())
                        .get());
            }
            for (ChatMessage chatMessage : chatMessageCollectionResponse.getValue()) {
                processChatMessage(chatMessage);
                // Checked per message because replies and hosted downloads can take long enough
                // for the client to expire mid-page.
                checkGraphClientExpiration();
                // Only root messages of type "message" have replies fetched; other types are saved
                // without replies.
                if (chatMessage.getMessageType() != null && "message".equals(chatMessage.getMessageType().getValue())) {
                    getChatMessageReplies(chatMessage.getId());
                }
            }
            deltaLink = chatMessageCollectionResponse.getOdataDeltaLink();
            if (deltaLink != null) {
                // A delta link appears only on the final page, so returning here ends paging.
                return deltaLink;
            }
            skipToken = chatMessageCollectionResponse.getOdataNextLink();
        } while (skipToken != null);
        // Reached only when a page has neither a delta link nor a next link, so the result is
        // null.
        return deltaLink;
    }

    private void checkGraphClientExpiration() {
        if (checkForGraphClientExpiry()) {
            graphServiceClient = getGraphServiceClient();
        }
    }
}
