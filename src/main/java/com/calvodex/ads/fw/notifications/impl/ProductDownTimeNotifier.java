/*
 * Tracks which integrated products are reported down and turns that into one warning notification,
 * which can also be pushed to the browser once per session. A shared static map from product id
 * string to down flag is seeded as all up by the constructor and updated by setNotification.
 * isNotificationAvailable reads that map, builds the notification and stores it in a shared static
 * object, which getNotification then returns. notificationAction chains the steps: apply the new
 * statuses, rebuild the notification for the user, and push it unless the session already saw the
 * same message.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDownTimeNotifier implements NotificationConstants, NotificationInterface{
    /**
     * Key under which the single notification is stored; parsed to 0, it is also the
     * NOTIFICATION_ID.
     */
    private static final String DOWNTIME_NOTIFIER = "0";
    private static ExecutorService exec = Executors.newFixedThreadPool(1);

    private static String notificationName = "PRODUCT_DOWN_NOTIFIER";
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("ADSLogger");
    /**
     * Static, so all instances and users share one status map; keys are product ids as strings,
     * and values are true when the product is down.
     */
    private static JSONObject productStatus = new JSONObject();
    /**
     * Holds the notification last built by isNotificationAvailable for whichever user called it
     * most recently; getNotification reads it back.
     */
    private static JSONObject notification = new JSONObject();

    /**
     * Every construction re-runs initialization, marking each product in the settings as up in the
     * shared map and so overwriting any down flags already recorded.
     */
    public ProductDownTimeNotifier() {
        initializeProductStatus();
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception{
        // The bundle follows the user's locale, so the message text, and with it the session dedup
        // comparison, differs by language.
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
        JSONObject obj = new JSONObject();
        JSONArray prod = getInActiveProducts();
        StringBuffer content = new StringBuffer();
        int len = prod.length();
        if(len > 0) {
            int i = 0;
            // Joins names with an HTML-escaped comma and a non-breaking space: down products A and
            // B give "A&#44;&nbsp;B" followed by the plural suffix, and a single product gets the
            // singular suffix.
            while (i < len) {
                content.append(prod.get(i++));
                if (i < len) {
                    content.append("&#44;&nbsp;");
                }
            }
            content.append( len == 1 ? rb.getString("ads.notification_center.component_is_down") : rb.getString("ads.notification_center.component_are_down"));

            obj.put("ICON", Icon.WARNING);
            obj.put("NOTIFICATION_HEADER", rb.getString("ads.browser_notification_center.product_down_notification"));
            obj.put("MESSAGE", content.toString());
            obj.put("ACTION_TEXT", (Collection) null);
            obj.put("ACTION", (Collection) null);
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("ICON_ID", NotificationHandler.getNotificationIconId(String.valueOf(Icon.WARNING)));
            obj.put("NOTIFICATION_ID", Integer.parseInt(DOWNTIME_NOTIFIER));
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);

            // Overwrites the shared stored notification each time, so it reflects the latest
            // caller's locale and statuses.
            notification.put(DOWNTIME_NOTIFIER, obj);
            return true;
        }
        // Leaves any previously stored notification in place when nothing is down.
        return false;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception{
        JSONArray arr = new JSONArray();
        // getJSONObject throws when no notification has ever been stored, so this needs an earlier
        // isNotificationAvailable call that returned true.
        arr.put(notification.getJSONObject(DOWNTIME_NOTIFIER));
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception{
        // PRODUCT_STATUS is a JSON array serialized as a string; when it is absent it defaults to
        // "[]" and nothing changes. Each element needs PRODUCT_ID and DOWN_STATUS, and a malformed
        // element throws after the earlier ones are already applied.
        JSONArray arr = new JSONArray(obj.optString("PRODUCT_STATUS",new JSONArray().toString()));
        for(int i=0; i<arr.length(); i++) {
            Long pId = arr.getJSONObject(i).getLong("PRODUCT_ID");
            Boolean status = arr.getJSONObject(i).getBoolean("DOWN_STATUS");
            productStatus.put(Long.toString(pId), status);
        }
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception{
        setNotification(params);
        //setNotification will update productStatus with the new status.
        notifyBrowserNotification(params);
        return new JSONObject();
    }

    /**
     * Pushes only when browser notifications are enabled and both a session and a user id are
     * supplied; any exception is logged at INFO and swallowed, so the action still returns
     * normally.
     */
    private void notifyBrowserNotification(JSONObject params){
        try {
            if(params.optBoolean("IS_BROWSER_NOTIFICATION_ENABLED", false)
                    &&params.has("HTTP_SESSION")
                    && params.has("USER_ID")) {
                Long userId = params.getLong("USER_ID");
                HttpSession httpSession = (HttpSession) params.get("HTTP_SESSION");
                // isNotificationAvailable must run before getNotification because it refreshes the
                // shared notification that getNotification reads.
                if(isNotificationAvailable(userId)) {
                    JSONArray notificationList = getNotification(params.getLong("USER_ID"));
                    for (int count = 0; count < notificationList.length(); count++) {
                        JSONObject notificationData = notificationList.getJSONObject(count);
                        String notficationMessage = notificationData.optString("MESSAGE", null);
                        // Dedup compares exact message text: while the same set of products stays
                        // down, the message repeats and is skipped, and a change in the set yields
                        // a new message that is pushed and recorded.
                        if(!isDownTimeNotificationShown((HttpSession) params.get("HTTP_SESSION"), notficationMessage)) {
                            notificationData.put("USER_ID", userId);
                            com.calvodex.ads.fw.notifications.browser.impl.ProductDownTimeNotifier.notifyMessage(notificationData);
                            setNotificationSessionAudit(httpSession, notficationMessage);
                        }
                    }
                }
                else {
                        // Clearing the record when nothing is down lets a later outage with the
                        // same message be pushed again.
                        deleteNotificationSessionAudit(httpSession);
                }
            }
        }
        catch (Exception e){
            logger.log(Level.INFO, " ", e);
        }
    }


    private void deleteNotificationSessionAudit(HttpSession httpSession){
        if(httpSession.getAttribute("LAST_SHOWN_DOWNTIME_NOTIFICATION")!=null) {
            httpSession.removeAttribute("LAST_SHOWN_DOWNTIME_NOTIFICATION");
        }
    }

    private static void setNotificationSessionAudit(HttpSession httpSession, String message){
        // so that it doesn't repeat the notification again in the session.
        httpSession.setAttribute("LAST_SHOWN_DOWNTIME_NOTIFICATION", message);
    }

    private static boolean isDownTimeNotificationShown(HttpSession httpSession, String notificationContent){
        String lastShownMsg = (String)httpSession.getAttribute("LAST_SHOWN_DOWNTIME_NOTIFICATION");
        return lastShownMsg != null && lastShownMsg.equals(notificationContent);
    }

    /**
     * Lists the display names of products that are both flagged down and integrated; a down
     * product that is not integrated is left out. Every key must parse as a long, or parseLong
     * throws.
     */
    private static JSONArray getInActiveProducts() throws Exception{
        JSONArray arr = new JSONArray();
        Iterator it = productStatus.keys();
        while(it.hasNext()){
            Long pId = Long.parseLong((String) it.next());
            if(CommonUtil.isProductIntegrated(pId) && productStatus.getBoolean(Long.toString(pId))) {
                arr.put(CommonUtil.getProductDisplayName(pId));
            }
        }
        return arr;
    }

    /**
     * Seeds every product from the settings as up; any failure is logged and leaves the map as it
     * was.
     */
    private static void initializeProductStatus() {
        try {
            JSONObject productsettings = JumpToHandler.getProductSettingsWOP();
                Iterator<String> keys = productsettings.keys();
                while (keys.hasNext()) {
                    JSONObject productAttributes = productsettings.getJSONObject(keys.next());
                    productStatus.put(productAttributes.optString("PRODUCT_ID"), false);
                }
        }
        catch(Exception e){
            logger.log(Level.INFO, " ", e);
        }
    }

}
