/*
 * Reports an incomplete security hardening score in the notification center, and for admins pushes
 * a browser alert once per session when mandatory settings are missing. isNotificationAvailable
 * reads the current security settings and, below 100 percent, builds a notification and stores it
 * in a shared static map keyed by notification id. getNotification returns the enabled entries of
 * that map, and setNotification replaces one of them. notificationAction only drives the browser
 * alert and returns an empty object.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityHardeningNotifier implements NotificationInterface, NotificationConstants {
    private static final String NOT_CONFIGURED = "0";
    private static String notificationName = "SECURITY_HARDENING_NOTIFIER";
    /**
     * Static map shared by all instances, keyed by notification id string.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * The placeholder has no IS_ENABLED flag, so getNotification skips it until a real
     * notification replaces it.
     */
    public SecurityHardeningNotifier() {
        try{
            notifications.put(NOT_CONFIGURED, new JSONObject());
        }
        catch (Exception e){
            logger.log(Level.INFO, "Exception in instantiating class: SecurityHardeningNotifier "+ e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
        JSONObject obj = new JSONObject();
        JSONObject securitySettings;
        int securePercentage;
        // Failures while reading settings or building the object are logged and yield false;
        // failures resolving the locale bundle above propagate to the caller.
        try {
            securitySettings = SecurityHardeningHandler.getSecuritySettings();
            // optInt gives 0 when the percentage is absent, which is not 100 and so still produces
            // a notification.
            securePercentage = securitySettings.optInt("SECURE_PERCENTAGE");

            if(securePercentage != 100) {
                // The icon is critical when mandatory settings are missing and normal when only
                // optional ones remain; for example, 80 percent with mandatory settings done gives
                // NORMAL.
                if(!securitySettings.optBoolean("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED")){
                    obj.put("ICON", Icon.CRITICAL);
                }
                else{
                    obj.put("ICON", Icon.NORMAL);
                }
                obj.put("MESSAGE", MessageFormat.format(rb.getString("ads.notification_center.secure_product"),securePercentage, CommonUtil.getProductDisplayName()));
                obj.put("ACTION_TEXT", rb.getString("ads.notification_center.configure_now"));
                obj.put("ACTION", "configureSecurityHardening");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                obj.put("IS_ENABLED", true);
                obj.put("IS_DISMISSABLE", true);
                isNotificationAvailable = true;
                notifications.put(NOT_CONFIGURED, obj);
            }
        }
        catch (Exception e){
            logger.log(Level.INFO, " ", e);
        }
        // At 100 percent nothing is stored, and an earlier notification stays in the map.
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        Iterator it = notifications.keys();
        while (it.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // NOTIFICATION_ID is read as a string, so an id of 0 replaces the entry stored under "0".
        notifications.put(obj.optString("NOTIFICATION_ID"), obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        notifyBrowserNotification(params);
        return new JSONObject();
    }

    private void notifyBrowserNotification(JSONObject params){
        try {
            if(params.optBoolean("IS_BROWSER_NOTIFICATION_ENABLED", false)
                    &&params.has("HTTP_SESSION")
                    && params.has("USER_ID")) {
                Long userId = params.getLong("USER_ID");
                HttpSession httpSession = (HttpSession) params.get("HTTP_SESSION");
                // The session attribute limits the alert to once per session, and only admins
                // receive it.
                if(UserHandler.isAdmin(userId) && httpSession.getAttribute("BROWSER_SECURITY_ALERT_SHOWN") == null) {
                    JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings();
                    // Unlike the notification center entry, the browser alert depends only on the
                    // mandatory settings, not on the percentage.
                    if (!securitySettings.optBoolean("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED")) {
                        JSONObject notificationData = new JSONObject();
                        notificationData.put("USER_ID", userId);
                        notificationData.put("ICON_ID", NotificationHandler.getNotificationIconId(String.valueOf(Icon.WARNING)));
                        notificationData.put("SECURE_PERCENTAGE",securitySettings.optInt("SECURE_PERCENTAGE"));
                        com.calvodex.ads.fw.notifications.browser.impl.SecurityHardeningNotifier.notifyMessage(notificationData);
                        // The flag is recorded after the push, so if notifyMessage throws, the
                        // attribute stays unset and the next action tries again.
                        httpSession.setAttribute("BROWSER_SECURITY_ALERT_SHOWN", "true");
                    }
                }
            }
        }
        catch (Exception e){
            logger.log(Level.INFO, " ", e);
        }
    }

    public String getNotificationName() {
        return notificationName;
    }
}
