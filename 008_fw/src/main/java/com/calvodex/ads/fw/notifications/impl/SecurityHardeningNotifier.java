/*
 * Builds a notification that prompts securing the product while its security settings are below
 * full strength. The secure percentage from the settings handler decides whether it is shown, and
 * whether the mandatory settings are configured decides how severe it is. The notification is kept
 * in a static map shared by all instances under key "0". notificationAction also pushes a browser
 * alert to admins, at most once per HTTP session, when mandatory settings are missing and alerts
 * are turned on.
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
     * Shared by all instances; construction resets slot "0" to an empty, disabled object.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    public SecurityHardeningNotifier() {
        try {
            notifications.put(NOT_CONFIGURED, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: SecurityHardeningNotifier " + e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {

        Boolean isNotificationAvailable = false;
        // The bundle is fetched outside the try block, so a failure here propagates to the caller
        // instead of being logged.
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
        JSONObject obj = new JSONObject();
        try {
            JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings();
            // optInt gives 0 when the key is missing, so missing data still produces a
            // notification showing 0 percent.
            int securePercentage = securitySettings.optInt("SECURE_PERCENTAGE");
            if (securePercentage != 100) {
                // Missing mandatory settings raise the icon to CRITICAL, while a partial but
                // mandatory-complete setup shows NORMAL.
                if (!securitySettings.optBoolean("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED")) {
                    obj.put("ICON", Icon.CRITICAL);
                } else {
                    obj.put("ICON", Icon.NORMAL);
                }
                // The message template gets the percentage and the product display name, so 60
                // fills its first placeholder with 60.
                obj.put("MESSAGE", MessageFormat.format(rb.getString("ads.notification_center.secure_product"), securePercentage, CommonUtil.getProductDisplayName()));
                obj.put("ACTION_TEXT", rb.getString("ads.notification_center.configure_now"));
                obj.put("ACTION", "configureSecurityHardening");
                obj.put("NOTIFICATION_NAME", notificationName);
                obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                obj.put("IS_ENABLED", true);
                obj.put("IS_DISMISSABLE", true);
                obj.put("DISABLE_MSG_ENCODE", true);
                isNotificationAvailable = true;
                notifications.put(NOT_CONFIGURED, obj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        for (Iterator it = notifications.keys(); it.hasNext();) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            // Only enabled entries are returned; the empty placeholder is skipped until a
            // notification has been built.
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // NOTIFICATION_ID is read as a string, so a built object with id 0 replaces slot "0".
        notifications.put(obj.optString("NOTIFICATION_ID"), obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        // Unlike the in-app notification, only the browser push happens here, and no stored state
        // changes.
        notifyBrowserNotification(params);
        return new JSONObject();
    }

    private void notifyBrowserNotification(JSONObject params) {
        try {
            if (params.optBoolean("IS_BROWSER_NOTIFICATION_ENABLED", false) && params.has("HTTP_SESSION") && params.has("USER_ID")) {
                Long userId = params.getLong("USER_ID");
                HttpSession httpSession = (HttpSession) params.get("HTTP_SESSION");
                // Only admins get the push, and the session attribute keeps it to one push per
                // session.
                if (UserHandler.isAdmin(userId) && httpSession.getAttribute("BROWSER_SECURITY_ALERT_SHOWN")==null) {
                    JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings();
                    // The push needs both missing mandatory settings and alerts turned on, which
                    // is stricter than the percentage check used for the in-app notification.
                    if (!securitySettings.optBoolean("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED") && securitySettings.optBoolean("SHOW_SECURITY_HARDENING_ALERTS")) {
                        JSONObject notificationData = new JSONObject();
                        notificationData.put("USER_ID", userId);
                        notificationData.put("ICON_ID", NotificationHandler.getNotificationIconId(String.valueOf(NotificationConstants.Icon.WARNING)));
                        notificationData.put("SECURE_PERCENTAGE", securitySettings.optInt("SECURE_PERCENTAGE"));
                        com.calvodex.ads.fw.notifications.browser.impl.SecurityHardeningNotifier.notifyMessage(notificationData);
                        // The attribute is set only after a successful push, so a push that throws
                        // is retried on the next call in the same session.
                        httpSession.setAttribute("BROWSER_SECURITY_ALERT_SHOWN","true");

                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    public String getNotificationName() {
        return notificationName;
    }
}
