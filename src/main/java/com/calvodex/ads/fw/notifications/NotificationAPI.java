/*
 * Servlet-facing entry points for notifications. Each one identifies the current user, delegates
 * to NotificationHandler and writes the JSON result directly into the HTTP response through
 * CommonUtil. Every handler returns null, so callers get the payload only from the response body.
 * The class is a lazily created singleton reached through getInstance. The read handlers and
 * remoteNotification catch and log any exception and write nothing if it happens before the
 * response text is set, whereas executeAction lets a JSONException from malformed parameters
 * propagate.
 */
package com.calvodex.ads.fw.notifications;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAPI {
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * volatile is required by the double-checked locking below, so that no thread sees a reference
     * to a partly constructed instance.
     */
    private static volatile NotificationAPI instance = null;

    private NotificationAPI() {
    }

    public static NotificationAPI getInstance() {
        // The outer check avoids taking the lock once the instance exists. The inner check stops
        // two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (NotificationAPI.class) {
                if (instance == null) {
                    instance = new NotificationAPI();
                }
            }
        }
        return instance;
    }

    public String getAllNotifications(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject notifications = new JSONObject();
            Long loggedOnUserId = AuthUtil.getUserCredential().getUserId();
            notifications.put("NOTIFICATIONS", NotificationHandler.getAllNotifications(loggedOnUserId));
            CommonUtil.setResponseText(response, notifications.toString());
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, " ", e);          //No I18N
        }
        return null;
    }

    public String getCriticalNotifications(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject notifications = new JSONObject();
            Long loggedOnUserId = AuthUtil.getUserCredential().getUserId();
            notifications.put("NOTIFICATIONS", NotificationHandler.getCriticalNotifications(loggedOnUserId));
            CommonUtil.setResponseText(response, notifications.toString());
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, " ", e);          //No I18N
        }
        return null;
    }

    public String getNotification(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject notification = new JSONObject();
            String notificationName = request.getParameter("NOTIFICATION_NAME");
            Long loggedOnUserId = AuthUtil.getUserCredential().getUserId();
            // The result is keyed by the requested name. When the parameter is absent, the null
            // key makes the org.json put throw, and the catch logs it without writing a response.
            notification.put(notificationName, NotificationHandler.getNotification(notificationName, loggedOnUserId));
            // Unlike the other read handlers, this one passes an explicit JSON content type.
            CommonUtil.setResponseText(response, "application/json", notification.toString());
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, " ", e);           //No I18N
        }
        return null;
    }

    public String executeAction(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        // The reserved entries are put in first, so the duplicate check below can protect them.
        JSONObject params = new JSONObject();
        params.put("NOTIFICATION_NAME", request.getParameter("NOTIFICATION_NAME"));
        params.put("HTTP_SESSION", request.getSession());
        Long loggedOnUserId = UserHandler.getUserId();
        params.put("USER_ID", loggedOnUserId);
        String notificationParams = request.getParameter("NOTIFICATION_PARAMS");
        if (notificationParams != null) {
            JSONObject parameter = new JSONObject(notificationParams);
            Iterator it = parameter.keys();
            while (it.hasNext()) {
                String pName = it.next().toString();
                // Skipping keys that already exist stops client-supplied NOTIFICATION_PARAMS from
                // replacing the name, session or user id.
                if (params.has(pName)) {
                    continue;
                }
                // Each value is stored as a string, so the number 5 becomes "5" and a nested
                // object becomes its JSON text.
                params.put(pName, parameter.get(pName).toString());
            }
        }
        // There is no catch in this method, so a JSONException from parsing the parameters reaches
        // the caller.
        JSONObject status = NotificationHandler.executeAction(params);
        CommonUtil.setResponseText(response, status.toString());
        return null;
    }


    public String remoteNotification(HttpServletRequest request, HttpServletResponse response) {
        JSONObject status = new JSONObject();
        try {
            // A missing or non-numeric PRODUCT_ID throws a NumberFormatException, which is caught
            // below, and nothing is written.
            Long pId = Long.parseLong(request.getParameter("PRODUCT_ID"));
            String notificationName = request.getParameter("NOTIFICATION_NAME");
            String notificationParams = request.getParameter("NOTIFICATION_PARAMS");
            // Without NOTIFICATION_PARAMS the handler is not called, and the empty status object
            // is written as "{}".
            if (notificationParams != null) {
                status = NotificationHandler.remoteNotification(pId, notificationName, notificationParams);
            }
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, " ", e);
        }
        return null;
    }

}
