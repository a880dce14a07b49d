/*
 * Builds an in-app notification asking for default account passwords to be changed. The
 * notification is shown while any default account still has its default password. The default
 * admin is warned about every such account, and any other user only about their own matching
 * default account. The built notification is kept in a static map shared by all instances, under
 * the single key "0". getNotification returns every enabled entry of that map, and setNotification
 * overwrites an entry by its NOTIFICATION_ID.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForcePasswordResetNotifier implements NotificationInterface, NotificationConstants {

    private static final String NOT_CONFIGURED = "0";
    private static String notificationName = "PASSWORD_RESET_NOTIFIER";
    /**
     * Static, so every instance reads and writes the same entries; the constructor resets slot "0"
     * to an empty object each time it runs.
     */
    private static JSONObject notifications = new JSONObject();
    private static Logger logger = Logger.getLogger("ADSLogger");

    public ForcePasswordResetNotifier() {
        try {
            notifications.put(NOT_CONFIGURED, new JSONObject());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in instantiating class: ForcePasswordResetNotifier "+e.getMessage());
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {

        // Stays false if any step throws, because the exception is logged below and never
        // rethrown.
        Boolean isNotificationAvailable = false;
        JSONObject obj = new JSONObject();
        try {
            ADSObjectBuilder adsobject = ADSObjectBuilder.getInstance();
            JSONArray defaultAccounts = adsobject.getProductDataProviderImpl().getAllDefaultAccounts();
            Properties prop = CommonUtil.getLoginProperties(userId, "USER_ID");
            String loginName = prop.getProperty("NAME");
            JSONObject userObject = new JSONObject();
            ArrayList<String> users = new ArrayList<String>();
            // The default admin collects every default account whose password is unchanged; for
            // example two such accounts give users = [admin, guest].
            if(UserHandler.isDefaultAdmin(userId)) {
                for(int i=0;i<defaultAccounts.length();i++) {
                    userObject = defaultAccounts.getJSONObject(i);
                    if(!ForcePasswordResetHandler.isDefaultPasswordChanged(userObject)) {
                        users.add((userObject.optString("USER_NAME", null))) ;
                    }
                }
                if(users!=null && !users.isEmpty()) {
                    obj = getNotificationDetails(userId,users);
                    isNotificationAvailable=true;
                }
            }
            else if(!ForcePasswordResetHandler.isDefaultPasswordChanged(JSONUtil.getJSONObject(adsobject.getProductDataProviderImpl().getAllDefaultAccounts(),"USER_NAME",loginName))) {
                obj = getNotificationDetails(userId,null);
                isNotificationAvailable=true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return isNotificationAvailable;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // Slots without IS_ENABLED, such as the empty object set by the constructor, are skipped,
        // so this is empty until a notification has been built.
        for (Iterator it = notifications.keys(); it.hasNext();) {
            JSONObject obj = notifications.getJSONObject((String) it.next());
            if (obj.optBoolean("IS_ENABLED")) {
                arr.put(obj);
            }
        }
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // An object built here has NOTIFICATION_ID 0, which optString reads as "0", so it replaces
        // the same slot.
        notifications.put(obj.optString("NOTIFICATION_ID"), obj);
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public JSONObject getNotificationDetails(Long userId,ArrayList users) throws Exception {
        JSONObject obj = new JSONObject();
        ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
        obj.put("ICON", Icon.CRITICAL);
        if(users!=null && !users.isEmpty()){
            // The list text is turned into a parenthesised list, so [admin, guest] becomes
            // "(admin, guest)" before it is placed into the resource string.
            obj.put("MESSAGE", MessageFormat.format(rb.getString("ads.notification_center.defaultpassword.change_for_all_users"), users.toString().replace("[", "(").replace("]", ")")));
        }
        else{
            // For a single user the message is stored as the resource key itself and is not looked
            // up in the bundle.
            obj.put("MESSAGE", ("ads.notification_center.defaultpassword.change"));
        }
        obj.put("ACTION_TEXT", "ads.admin.personalize.change_pwd.changeNow");
        obj.put("ACTION", "changePassword");
        obj.put("NOTIFICATION_NAME", notificationName);
        obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
        obj.put("IS_ENABLED", true);
        obj.put("IS_DISMISSABLE", false);
        // Storing into the shared slot is what lets getNotification return this notification
        // later.
        notifications.put(NOT_CONFIGURED, obj);
        return obj;
    }

    public String getNotificationName() {
        return notificationName;
    }
}
