/*
 * Keeps process-wide caches of credential objects: app and certificate-based app credentials keyed
 * by client ID (APPLICATION_ID, else CLIENT_ID), and user credentials keyed by user name and then
 * client ID. The getters build an object from the given details on the first request and return
 * that same instance afterwards. The clear methods drop entries, so the next request builds a new
 * object from the current details.
 */
package com.calvodex.o365.server.msrestapi.token;

import java.util.Hashtable;

import org.json.JSONObject;

public class CredentialManager {

    private static Hashtable<String, AppCredential> appCredentials = new Hashtable<>();
    private static Hashtable<String, Hashtable<String, UserCredential>> userCredentials = new Hashtable<>();
    private static Hashtable<String, CBAAppCredential>  cbaAppCredentials = new Hashtable<>();

    public static AppCredential getAppCredentialFor(JSONObject appDetails) {
        String clientId = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));
        AppCredential appCredential = appCredentials.get(clientId);
        // A cached credential keeps the details it was first built from. Later calls with the same
        // client ID but changed details get the old object until clearAppCredentialFor removes it.
        if (appCredential == null) {
            appCredential = new AppCredential(appDetails);
            appCredentials.put(clientId, appCredential);
        }
        return appCredential;
    }

    public static UserCredential getUserCredentialFor(JSONObject appDetails) throws Exception {
        String clientId = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));
        return getUserCredentialFor(appDetails, clientId);
    }

    /**
     * USER_NAME is required. Without it the call throws an exception whose message is the key
     * "aad.config.account.not_configured".
     */
    public static UserCredential getUserCredentialFor(JSONObject details, String clientId) throws Exception {
        if (!details.has("USER_NAME"))
            throw new Exception("aad.config.account.not_configured");

        String username = details.getString("USER_NAME");
        Hashtable<String, UserCredential> clientTable = userCredentials.get(username);
        if (clientTable == null) {
            clientTable = new Hashtable<String, UserCredential>();
            userCredentials.put(username, clientTable);
        }
        UserCredential  userCredential = clientTable.get(clientId);
        if (userCredential == null) {
            userCredential = new UserCredential(details, clientId);
            clientTable.put(clientId, userCredential);
        }
        return userCredential;
    }

    /**
     * Only looks up and never creates. It throws NullPointerException for a user with no table,
     * and returns null when the user is known but the client ID is not.
     */
    public static UserCredential getUserCredentialFor(String clientId, String userName) {
        return userCredentials.get(userName).get(clientId);
    }
    public static CBAAppCredential getCBAAppCredentialFor(JSONObject appDetails){
        String clientId = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));
        CBAAppCredential cbaAppCredential = cbaAppCredentials.get(clientId);
        if(cbaAppCredential == null){
            cbaAppCredential = new CBAAppCredential(appDetails);
            cbaAppCredentials.put(clientId , cbaAppCredential);
        }
        return cbaAppCredential;
    }

    /**
     * Removes the app and certificate-based entries for the client ID; cached user credentials are
     * left as they are.
     */
    public static void clearAppCredentialFor(JSONObject appDetails) {
        String clientID = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));
        appCredentials.remove(clientID);
        cbaAppCredentials.remove(clientID);
    }

    /**
     * Drops every client's credential for that user at once.
     */
    public static void clearUserCredentialFor(String userName) {
        userCredentials.remove(userName);
    }
}
