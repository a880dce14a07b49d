/*
 * Defines the channel side of a Teams backup: implementers write and index channel metadata, while
 * static helpers fetch channels, channel metadata and the files-folder URL through Graph and
 * reshape a channel record into the index layout. formChannelJSONForIndex needs the serialized
 * channel to carry team, file-URL, hash and backup fields as well, so those must be added before
 * it is called.
 */
package com.calvodex.rmp.msteamsframework.data;

import com.calvodex.rmp.msteamsframework.util.TeamsDataUtil;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.ChannelCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import org.json.JSONObject;

/**
 * This interface is responsible for collecting and providing information about channels within a Microsoft Teams team.
 * It provides methods to get information about channels in a team and to get information about a specific channel.
 * It also contains methods to write channel metadata and index it.
 */
public interface ChannelsDataCollector {

    JSONObject  writeChannelMetaData(JSONObject channelMetaData) throws Exception;

    void indexChannelMetaData(JSONObject channelMetaData) throws Exception;

    /**
     * Issues a single GET on the team's channels collection and returns the response as received,
     * with its paging link untouched.
     */
    static ChannelCollectionResponse getChannelsInfo(GraphServiceClient graphServiceClient, String teamGUID) throws Exception {
        return graphServiceClient.teams().byTeamId(teamGUID).channels().get();
    }

    /**
     * Copies only the known Graph channel fields, renaming each with a channel prefix, and drops
     * every other key; for example {id:'c1', displayName:'General', tenantId:'x'} gives
     * channelGuid 'c1' and channelDisplayName 'General', and tenantId is dropped.
     */
    static JSONObject formChannelJSONForIndex(JSONObject channelObj) throws Exception {
        JSONObject modifiedChannelObj = new JSONObject();
        for (String keys : channelObj.keySet()) {
            switch (keys) {
                case "id":
                    modifiedChannelObj.put("channelGuid", channelObj.getString("id"));
                    break;
                case "createdDateTime":
                    modifiedChannelObj.put("channelCreatedDateTime", channelObj.getString("createdDateTime"));
                    break;
                case "displayName":
                    modifiedChannelObj.put("channelDisplayName", channelObj.getString("displayName"));
                    break;
                case "description":
                    // optString with a null default turns a JSON null into null, and put with a
                    // null value removes the key, so a null description or email is left out of
                    // the result.
                    modifiedChannelObj.put("channelDescription", channelObj.optString("description", null));
                    break;
                case "email":
                    modifiedChannelObj.put("channelEmail", channelObj.optString("email", null));
                    break;
                case "webUrl":
                    modifiedChannelObj.put("channelWebUrl", channelObj.getString("webUrl"));
                    break;
                case "isArchived":
                    modifiedChannelObj.put("channelIsArchived", channelObj.getBoolean("isArchived"));
                    break;
                case "membershipType":
                    modifiedChannelObj.put("channelMembershipType", channelObj.getString("membershipType"));
                    break;
                default:
                    break;
            }
        }
        // These fields are not part of the Graph channel and are all required: getString, getLong
        // or getInt throws a JSONException if one is missing or has the wrong type, and the whole
        // conversion fails.
        modifiedChannelObj.put("teamGuid", channelObj.getString("teamGuid"));
        modifiedChannelObj.put("channelFileUrl", channelObj.getString("channelFileUrl"));
        modifiedChannelObj.put("channelHash", channelObj.getString("channelHash"));
        modifiedChannelObj.put("WEB_ID", channelObj.getLong("WEB_ID"));
        modifiedChannelObj.put("BACKUP_OPERATION_ID", channelObj.getLong("BACKUP_OPERATION_ID"));
        // BACKUP_OPERATION_TIME is copied with get, so it keeps whatever type the input holds.
        modifiedChannelObj.put("BACKUP_OPERATION_TIME", channelObj.get("BACKUP_OPERATION_TIME"));
        modifiedChannelObj.put("OBJECT_TYPE", channelObj.getInt("OBJECT_TYPE"));
        modifiedChannelObj.put("PATH_ID", channelObj.getLong("PATH_ID"));
        modifiedChannelObj.put("COUNTER", channelObj.getString("COUNTER"));
        // IsDeleted is the only added field that is optional, and it defaults to false.
        modifiedChannelObj.put("IsDeleted", channelObj.optBoolean("IsDeleted", false));
        return modifiedChannelObj;
    }

    /**
     * Fetches the channel's files-folder item from Graph and returns its web URL.
     */
    static String getChannelFileURL(GraphServiceClient graphServiceClient, String teamGUID, String channelGUID) {
        return graphServiceClient.teams().byTeamId(teamGUID).channels().byChannelId(channelGUID).filesFolder().get()
                .getWebUrl();
    }

    /**
     * Serializes the Graph Channel model through TeamsDataUtil and reparses its string form into a
     * new org.json JSONObject.
     */
    static JSONObject getChannelMetaData(GraphServiceClient graphServiceClient, String teamGUID, String channelGUID) throws Exception {
        Channel channelObj = graphServiceClient.teams().byTeamId(teamGUID).channels().byChannelId(channelGUID).get();
        return new JSONObject(TeamsDataUtil.serializeResponseAndGetJSON(channelObj).toString());
    }
}
