/*
 * Keeps process-wide caches of credential objects, so that the tokens cached inside them are
 * reused across requests. App and certificate credentials are keyed by client id, which is
 * APPLICATION_ID falling back to CLIENT_ID. User credentials are keyed first by USER_NAME and then
 * by client id. Entries are created on first lookup and stay until one of the clear methods drops
 * them.
 */
package com.calvodex.o365.server.msrestapi.token;

import java.util.Hashtable;

import org.json.JSONObject;

public class CredentialManager {

    private static Hashtable<String, AppCredential> appCredentials = new Hashtable<>();
    // <UserName, <ClientId, UserCredential> >
    private static Hashtable<String, Hashtable<String, UserCredential>> userCredentials = new Hashtable<>();

    /**
     * Separate from the certificate credential each AppCredential builds for itself, so tokens
     * cached here are not shared with those.
     */
    private static Hashtable<String, CBAAppCredential> cbaAppCredentials = new Hashtable<>();

    /**
     * Later calls with the same client id return the first instance even if the other details have
     * changed; clearAppCredentialFor must be called for new settings to take effect.
     */
    public static AppCredential getAppCredentialFor(JSONObject appDetails) {
        String clientId = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));
        AppCredential appCredential = appCredentials.get(clientId);
        if(appCredential == null) {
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
     * Both levels of the user table are filled on demand, so a second client for the same user
     * reuses that user's inner table.
     */
    public static UserCredential getUserCredentialFor(JSONObject details, String clientId) throws Exception {

        if(!details.has("USER_NAME")){
            throw new Exception("aad.config.account.not_configured");
        }

        String username = details.getString("USER_NAME");

        Hashtable<String, UserCredential> clientTable = userCredentials.get(username);
        if(clientTable == null) {
            clientTable = new Hashtable<>();
            userCredentials.put(username, clientTable);
        }
        UserCredential userCredential = clientTable.get(clientId);
        if(userCredential == null) {
            userCredential = new UserCredential(details, clientId);
            clientTable.put(clientId, userCredential);
        }
        return userCredential;
    }

    /**
     * Only looks up. The user must already have an entry, otherwise the outer get returns null and
     * dereferencing it throws NullPointerException. An unknown client id for a known user returns
     * null.
     */
    public static UserCredential getUserCredentialFor(String clientId, String userName) {
        return userCredentials.get(userName).get(clientId);
    }

    public static CBAAppCredential getCBAAppCredentialFor(JSONObject appDetails) {
        String clientId = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));
        CBAAppCredential cbaAppCredential = cbaAppCredentials.get(clientId);
        if(cbaAppCredential == null) {
            cbaAppCredential = new CBAAppCredential(appDetails);
            cbaAppCredentials.put(clientId, cbaAppCredential);
        }
        return cbaAppCredential;
    }

    public static void clearAppCredentialFor(JSONObject appDetails) {

        String clientID = appDetails.optString("APPLICATION_ID", appDetails.optString("CLIENT_ID"));

        appCredentials.remove(clientID);
        cbaAppCredentials.remove(clientID);
    }

    /**
     * Removes every client's credential for the user at once.
     */
    public static void clearUserCredentialFor(String userName) {
        userCredentials.remove(userName);
    }
    
    public static void clearAllCredentials() {
        appCredentials.clear();
        userCredentials.clear();
        cbaAppCredentials.clear();
    }
}
