/*
 * Relays banner-notification requests to the community server. Each method adds a requestURL to
 * the caller's params, which changes the caller's object, encrypts the params into the query of
 * the community API URL, and parses the reply as JSON. Status checks use the default connection
 * call; setting a reminder requests "POST".
 */
package com.zoho.za.communityclient;

import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationClientHandler {

    private static Logger logger = Logger.getLogger(NotificationClientHandler.class.getName());

    /**
     * Returns the server's banner status, or an empty object if the fetch or the JSON parse fails.
     */
    public static JSONObject getBannerNotificationStatus(JSONObject params) {
        JSONObject responseJson = new JSONObject();
        try {
            params.put("requestURL", "/api/notification/banner/status");
            String url = CommunityUtil.getCommunityAPIUrl() + "?params=" + EncryptionUtil.getEncryptedString(params.toString());
            String result = CSURLConnection.getConnectionResult(url);
            responseJson = new JSONObject(result); 
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting banner notification status ::  ",ex);
        }
        return responseJson;
    }

    /**
     * On failure the result is "status":false with a message key for the UI to resolve, not a
     * literal message.
     */
    public static JSONObject setNotificationReminder(JSONObject params) {
        JSONObject responseJson = new JSONObject();
        try {
            params.put("requestURL","/api/notification/banner/set-reminder");
            String url=CommunityUtil.getCommunityAPIUrl()+"?params="+EncryptionUtil.getEncryptedString(params.toString());
            String result = CSURLConnection.getConnectionResult(url,"POST");
            responseJson = new JSONObject(result);
        } catch (Exception ex) {
            logger.log(Level.INFO,"Exception while setting the notification reminder :: ",ex);
            responseJson.put("status",false).put("statusMessage","community.banner.notification.reminder.error_msg");
        }
        return responseJson;
    }
}
