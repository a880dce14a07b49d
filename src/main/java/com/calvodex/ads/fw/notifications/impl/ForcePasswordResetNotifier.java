/*
 * Decides whether the logged-in user is a default product account that still uses its default
 * password, and if so exposes a critical, non-dismissable change-password notification. State
 * lives in a static JSONObject keyed by notification id string, shared by every instance and every
 * user. The constructor seeds slot "0" with an empty object, isNotificationAvailable overwrites it
 * when the check fires, and getNotification returns the slots whose IS_ENABLED is true.
 * setNotification lets a caller replace a slot directly, and notificationAction is not supported
 * and throws.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForcePasswordResetNotifier implements NotificationInterface,NotificationConstants {

    /**
     * This is the key of the single slot. It is also parsed to the integer NOTIFICATION_ID, which
     * setNotification's optString maps back to "0".
     */
    private static final String NOT_CONFIGURED = "0";

    private static String notificationName = "PASSWORD_RESET_NOTIFIER";

    private static JSONObject notifications = new JSONObject();

    private static Logger logger = Logger.getLogger("ADSLogger");

    public ForcePasswordResetNotifier() {
        try {
            // Each new instance resets slot "0" to an empty object, which getNotification skips
            // because it has no IS_ENABLED flag.
            notifications.put(NOT_CONFIGURED,new JSONObject());
        } catch(Exception exp) {
            logger.log(Level.INFO,"Exception in instantiating class: ForcePasswordResetNotifier " + exp.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();

        try {
            Properties prop = CommonUtil.getLoginProperties(userId, "USER_ID");

            String loginName = prop.getProperty("NAME");
            String domainName = prop.getProperty("DOMAINNAME");

            ADSObjectBuilder adsobject = ADSObjectBuilder.getInstance();
            // Finds the login name among the product's default accounts by matching USER_NAME.
            JSONObject userObject =  JSONUtil.getJSONObject(adsobject.getProductDataProviderImpl().getAllDefaultAccounts(),"USER_NAME",loginName);

            // A same-named account in another domain is not treated as the default account. A
            // missing DOMAINNAME makes this call throw, which the catch logs before false is
            // returned.
            if(!domainName.equals(userObject.optString("DOMAIN_NAME"))) {
                return isNotificationAvailable;
            }

            String serviceName  = userObject.optString("SERVICE_NAME",null);

            String defaultpassword = userObject.optString("DEFAULT_PASSWORD",null);

            // The notification fires only when the handler reports that the account's default
            // password is unchanged.
            if(!ForcePasswordResetHandler.isDefaultPasswordChanged(loginName,serviceName,domainName,defaultpassword)) {
                    obj.put("ICON",Icon.CRITICAL);
                    obj.put("MESSAGE","ads.notification_center.defaultpassword.change");
                    obj.put("ACTION_TEXT","ads.admin.personalize.change_pwd.changeNow");
                    obj.put("ACTION","changePassword");
                    obj.put("NOTIFICATION_NAME",notificationName);
                    obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
                    obj.put("IS_ENABLED",true);
                    // Unlike the mail-server notice, this one cannot be dismissed by the user.
                    obj.put("IS_DISMISSABLE", false);

                    isNotificationAvailable = true;

                    notifications.put(NOT_CONFIGURED, obj);
            }
        } catch(Exception exp) {
            logger.log(Level.INFO," ",exp);
        }

        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();

        // userId is not consulted, and every stored slot is examined.
        Iterator it = notifications.keys();

        while(it.hasNext()) {
            JSONObject obj = notifications.getJSONObject((String) it.next());

            if(obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }

        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        notifications.put(obj.optString("NOTIFICATION_ID"),obj);

        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getNotificationName() {
        return notificationName;
    }
}
