/*
 * Prompts a user enrolled in two-factor authentication to set up or regenerate backup verification
 * codes. isNotificationAvailable looks up the user's login name and domain and checks that
 * two-factor authentication and backup codes are enabled globally and that the user is enrolled.
 * It then stores a warning in a shared static map keyed by notification id. getNotification
 * returns the enabled entries, setNotification replaces one by id, and the notification action
 * itself is not supported.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwoFactorAuthenticationNotifier implements NotificationInterface, NotificationConstants {
    private static final String NOT_CONFIGURED = "0";
    private static String notificationName = "TWO_FACTOR_AUTHENTICATION_NOTIFIER";
    /**
     * Static map shared by all instances and users, so the stored notification is whichever one
     * was built last.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Each construction resets the shared entry to an empty object, which getNotification skips
     * because it has no IS_ENABLED flag.
     */
    public TwoFactorAuthenticationNotifier() {
        try{
            notifications.put(NOT_CONFIGURED, new JSONObject());
        }
        catch (Exception e){
            logger.log(Level.INFO, "Exception in instantiating class: TwoFactorAuthenticationNotifier "+ e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        I18N.getInstance().getBundle();
        Boolean isNotificationAvailable=false;
        JSONObject obj = new JSONObject();
        // Login properties are looked up by user id; their NAME and DOMAINNAME identify the user
        // for the enrollment checks below.
        Properties prop = CommonUtil.getLoginProperties(userId,"USER_ID");
        String loginName = prop.getProperty("NAME");
        String domainName = prop.getProperty("DOMAINNAME");
        boolean isTFAConfigured = ADSTwoFactorHandler.isTwoFactorAuthEnabled();
        boolean isBVCConfigured = ADSTwoFactorHandler.isBackupVerificationCodeConfigured();
        boolean isUserEnrolledInTFA = ADSTwoFactorHandler.isUserEnrolledInTFA(loginName, domainName);


        // All three conditions must hold or no notification is built; failures in the lookups
        // above propagate to the caller.
        if(isTFAConfigured && isBVCConfigured && isUserEnrolledInTFA) {
            boolean isBVCEnrolledUser = ADSTwoFactorHandler.isBackupVerificationCodeConfigured(loginName, domainName);
            boolean isBVCCodesAvailable = ADSTwoFactorHandler.isBackupVerificationCodeAccessible(loginName, domainName);

            try {
                // A user without backup codes is asked to enroll, while a user who has codes but
                // none accessible is asked to generate new ones. Both cases share the icon, action
                // and id and differ only in MESSAGE.
                if (!isBVCEnrolledUser) {
                    obj.put("ICON", Icon.WARNING);
                    obj.put("MESSAGE", "ads.notification_center.bvc_enrollment_message");
                    obj.put("ACTION_TEXT", "ads.notification_center.generate_now");
                    obj.put("ACTION", "configureTFABackupCodes");
                    obj.put("NOTIFICATION_NAME", notificationName);
                    obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                    obj.put("IS_ENABLED", true);
                    obj.put("IS_DISMISSABLE", true);
                    isNotificationAvailable = true;
                    notifications.put(NOT_CONFIGURED, obj);
                } else {
                    if (!isBVCCodesAvailable) {
                        obj.put("ICON", Icon.WARNING);
                        obj.put("MESSAGE", "ads.notification_center.bvc_generate_new_code");
                        obj.put("ACTION_TEXT", "ads.notification_center.generate_now");
                        obj.put("ACTION", "configureTFABackupCodes");
                        obj.put("NOTIFICATION_NAME", notificationName);
                        obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                        obj.put("IS_ENABLED", true);
                        obj.put("IS_DISMISSABLE", true);
                        isNotificationAvailable = true;
                        notifications.put(NOT_CONFIGURED, obj);
                    }
                }
            }
            catch (Exception e) {
                // Only failures while building and storing the object are caught here; they are
                // logged, and the method returns the flag as it stood.
                logger.log(Level.INFO," ",e);
            }
        }

        // When no notification applies, the earlier stored entry is left in place.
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
        // The id is read as a string, so a NOTIFICATION_ID of 0 replaces the entry stored under
        // "0".
        notifications.put(obj.optString("NOTIFICATION_ID"), obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        // No action exists for this notification; calling it throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getNotificationName() {
        return notificationName;
    }
}
