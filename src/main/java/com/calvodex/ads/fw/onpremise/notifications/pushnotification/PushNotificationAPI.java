/*
 * Handles two push-notification requests for the logged-in user. getPushNotification sends the
 * user's notification JSON from PushNotificationHandler, unless the session holds the
 * PUSH_NOTIFICATION_CLOSED flag, in which case it sends an empty object.
 * updateNotificationViewStatus records what the user did with a notification and may set that
 * flag, which stops later fetches in the same session. Both methods catch exceptions and only log
 * them at INFO.
 */
package com.calvodex.ads.fw.onpremise.notifications.pushnotification;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class PushNotificationAPI {
    
    private static Logger out = Logger.getLogger("ADSLogger");
    
    private static volatile PushNotificationAPI instance = null;

    private PushNotificationAPI() {}

    public static PushNotificationAPI getInstance() {
        if(instance == null) {
            synchronized(PushNotificationAPI.class) {
                if(instance == null) {
                    instance = new PushNotificationAPI();
                }
            }
        }
        return instance;
    }

    public void getPushNotification(HttpServletRequest request, HttpServletResponse response) {
    	JSONObject responseJSON = new JSONObject();
        try {   
            HttpSession session = request.getSession();
            // updateNotificationViewStatus stores this attribute as a Boolean; when it is absent,
            // notifications are still open.
            boolean isNotificationClosed = session.getAttribute("PUSH_NOTIFICATION_CLOSED") != null ? (Boolean)session.getAttribute("PUSH_NOTIFICATION_CLOSED") : false;
            if(!isNotificationClosed){
            	String userLocale = I18NUtil.getLocale(request).toString();
                userLocale = userLocale != null ? userLocale : "en_US";
                Long userId = AuthUtil.getUserCredential().getUserId();
    	        responseJSON = PushNotificationHandler.getPushNotification(userId, userLocale);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in PushNotificationAPI.getPushNotification(): ", e);
        }
        // This runs even after an exception, so the client gets {} when notifications are closed
        // or the lookup failed.
        CommonUtil.setResponseJSON(response, responseJSON.toString());
    }

    public void updateNotificationViewStatus(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long statusFlag = Long.parseLong(request.getParameter(PushNotificationConstants.STATUS_FLAG));
            // Remind (3) only hides notifications for this session and writes no view count or
            // audit.
            if(statusFlag.equals(PushNotificationConstants.STATUS_REMIND)){
                request.getSession().setAttribute("PUSH_NOTIFICATION_CLOSED", true);
            }
            else{
                Long notificationId = Long.parseLong(request.getParameter(PushNotificationConstants.NOTIFICATION_ID));
                Long userId = AuthUtil.getUserCredential().getUserId();
                String severity = request.getParameter(PushNotificationConstants.SEVERITY);
                if(statusFlag.equals(PushNotificationConstants.STATUS_VIEWED)){
                    PushNotificationHandler.updateViewCount(notificationId, userId);
                }
                // Any severity other than IMPORTANT closes notifications for the session, so an
                // important one keeps showing after it is viewed or closed. The audit below is
                // written for every flag except remind.
                if(!severity.equals(PushNotificationConstants.IMPORTANT)){
                    request.getSession().setAttribute("PUSH_NOTIFICATION_CLOSED", true);
                }
                PushNotificationHandler.addNotifierAudit(userId, statusFlag, notificationId, severity);
            }
            
        } catch (Exception e) {
            out.log(Level.INFO, "Exception in PushNotificationAPI.updateNotificationViewStatus(): ", e);
        }
    }


}
