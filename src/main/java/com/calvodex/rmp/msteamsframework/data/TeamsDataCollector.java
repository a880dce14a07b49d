/*
 * Defines the team side of a Teams backup: implementers persist and index team records and store a
 * delta page link, while static helpers load a team from Graph, strip a key from each member entry
 * and reshape a team record for the index. formTeamJSONForIndex needs the serialized team to carry
 * hash and backup fields as well, so those must be added before it is called.
 */
package com.calvodex.rmp.msteamsframework.data;

import com.calvodex.rmp.msteamsframework.util.TeamsDataUtil;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The `TeamsDataCollector` interface represents a class responsible for collecting data related to Microsoft Teams.
 * It provides methods to write and index team data, update team change token, format team JSON for index, remove a key
 * from a JSON array of members, and get team data using Microsoft Graph API.
 */
public interface TeamsDataCollector {

    JSONObject writeTeamData(JSONObject team) throws Exception;

    void indexTeamData(JSONObject team) throws Exception;

    void updateTeamChangeToken(String deltaPageLink) throws Exception;

    /**
     * Renames the known Graph team fields with a team prefix and drops all others; for example
     * {id:'t1', visibility:'private', extra:1} gives teamGuid 't1' and teamVisibility 'private'.
     * Because description is read with getString, a JSON null description throws a JSONException.
     */
    static JSONObject formTeamJSONForIndex(JSONObject teamObj) throws Exception {

        JSONObject modifiedTeamObj = new JSONObject();
        for (String key : teamObj.keySet()) {
            switch (key) {
                case "id":
                    modifiedTeamObj.put("teamGuid", teamObj.getString("id"));
                    break;
                case "createdDateTime":
                    modifiedTeamObj.put("teamCreatedDateTime", teamObj.getString("createdDateTime"));
                    break;
                case "displayName":
                    modifiedTeamObj.put("teamDisplayName", teamObj.getString("displayName"));
                    break;
                case "description":
                    modifiedTeamObj.put("teamDescription", teamObj.getString("description"));
                    break;
                case "internalId":
                    modifiedTeamObj.put("teamInternalId", teamObj.getString("internalId"));
                    break;
                case "isArchived":
                    modifiedTeamObj.put("teamIsArchived", teamObj.getBoolean("isArchived"));
                    break;
                case "visibility":
                    modifiedTeamObj.put("teamVisibility", teamObj.getString("visibility"));
                    break;
                case "summary":
                    // summary is stored as the same nested JSONObject instance, so later changes
                    // to either object show in both.
                    modifiedTeamObj.put("teamSummary", teamObj.getJSONObject("summary"));
                    break;
                default:
                    break;
            }

        }
        // These fields are added outside Graph and are all required, so a missing one throws; no
        // IsDeleted flag is set here.
        modifiedTeamObj.put("teamHash", teamObj.getString("teamHash"));
        modifiedTeamObj.put("WEB_ID", teamObj.getLong("WEB_ID"));
        modifiedTeamObj.put("BACKUP_OPERATION_ID", teamObj.getLong("BACKUP_OPERATION_ID"));
        modifiedTeamObj.put("BACKUP_OPERATION_TIME", teamObj.get("BACKUP_OPERATION_TIME"));
        modifiedTeamObj.put("OBJECT_TYPE", teamObj.getInt("OBJECT_TYPE"));
        modifiedTeamObj.put("PATH_ID", teamObj.getLong("PATH_ID"));
        modifiedTeamObj.put("COUNTER", teamObj.getString("COUNTER"));
        return modifiedTeamObj;
    }

    /**
     * Mutates each element in place, and every element must be a JSONObject or getJSONObject
     * throws; removing 'roles' from [{id:1,roles:[]},{id:2}] leaves [{id:1},{id:2}].
     */
    static void removeKeyFromJSON(JSONArray jsonArray, String key) {

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i); // Get the JSONObject at index i
            jsonObject.remove(key); // Remove the key from the JSONObject
        }

    }

    /**
     * Makes a single GET on the team, then serializes the model and reparses it into a new
     * JSONObject.
     */
    static JSONObject getTeamData(GraphServiceClient graphServiceClient, String teamGUID) throws Exception {
        Team teamObj = graphServiceClient.teams().byTeamId(teamGUID).get();
        JSONObject teamsDataJSON = new JSONObject(TeamsDataUtil.serializeResponseAndGetJSON(teamObj).toString());
        return teamsDataJSON;
    }
}
