/*
 * Tracks which integrated products are reported down and builds a dismissable warning that names
 * them. Status updates arrive through notificationAction, which first records each product's down
 * flag and then may push a browser notification for the current user. A product counts as down
 * only if it is integrated, activated and flagged down. Browser pushes are limited per HTTP
 * session: the last message shown is saved in the session, so the same message is not pushed
 * again. That saved message is cleared once no product is down.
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
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDownTimeNotifier implements NotificationConstants, NotificationInterface {

    private static final String DOWNTIME_NOTIFIER = "0";
    private static ExecutorService exec = Executors.newFixedThreadPool(1);
    private static String notificationName = "PRODUCT_DOWN_NOTIFIER";
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Maps product id, as a string, to its down flag; shared by all instances and reset to false
     * for every known product whenever an instance is created.
     */
    private static JSONObject productStatus = new JSONObject();
    /**
     * Holds the last built notification under key "0"; it is only written when at least one
     * product is down.
     */
    private static JSONObject notification = new JSONObject();

    public ProductDownTimeNotifier() {
        initializeProductStatus();
    }

    /**
     * Returns display names only, and only for products that are integrated, activated and flagged
     * true.
     */
    private static JSONArray getInActiveProducts() throws Exception {
        JSONArray arr = new JSONArray();
        for (Iterator it = productStatus.keys(); it.hasNext();) {
            Long pId = Long.parseLong((String) it.next());
            if (CommonUtil.isProductIntegrated(pId) && CommonUtil.isProductActivated(pId) && productStatus.getBoolean(Long.toString(pId))) {
                arr.put(CommonUtil.getProductDisplayName(pId));
            }
        }
        return arr;
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {

        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
        JSONObject obj = new JSONObject();
        JSONArray prod = getInActiveProducts();
        StringBuffer content = new StringBuffer();
        int len = prod.length();
        if (len > 0) {
            int i = 0;
            // Joins names with an encoded comma and a space, for example "A&#44;&nbsp;B", and then
            // adds a singular or plural suffix.
            while (i < len) {
                content.append(prod.get(i++));
                if (i < len) {
                    content.append("&#44;&nbsp;");
                }
            }
            // The suffix depends on the count, so one product takes the singular key and more take
            // the plural one; "A&#44;&nbsp;B" is followed by the plural text.
            content.append(len == 1 ? rb.getString("ads.notification_center.component_is_down") : rb.getString("ads.notification_center.component_are_down"));
            obj.put("ICON", Icon.WARNING);
            obj.put("NOTIFICATION_HEADER",rb.getString("ads.browser_notification_center.product_down_notification"));
            obj.put("MESSAGE", content.toString());
            obj.put("ACTION_TEXT", (Collection) null);
            obj.put("ACTION", (Collection) null);
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("ICON_ID", NotificationHandler.getNotificationIconId(String.valueOf(NotificationConstants.Icon.WARNING)));
            obj.put("NOTIFICATION_ID", Integer.parseInt(DOWNTIME_NOTIFIER));
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);
            // Set because the message already holds HTML entities such as &#44; and &nbsp;.
            obj.put("DISABLE_MSG_ENCODE", true);
            notification.put(DOWNTIME_NOTIFIER, obj);
            return true;
        }
        // When nothing is down the stored notification is not cleared, so getNotification still
        // returns the last one built.
        return false;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // org.json's getJSONObject throws if no notification has been built yet under "0", so this
        // is meant to be called after isNotificationAvailable has returned true.
        arr.put(notification.getJSONObject(DOWNTIME_NOTIFIER));
        return arr;
    }

    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // PRODUCT_STATUS is a JSON array in string form whose elements are JSON object strings
        // with PRODUCT_ID and DOWN_STATUS; if it is missing, an empty array is used and nothing
        // changes.
        JSONArray arr = new JSONArray(obj.optString("PRODUCT_STATUS", (new JSONArray()).toString()));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject statusObj = new JSONObject(arr.getString(i));
            Long pId = statusObj.getLong("PRODUCT_ID");
            Boolean status = statusObj.getBoolean("DOWN_STATUS");
            // Adds or overwrites by id, so a product not in the startup settings is still tracked
            // once reported.
            productStatus.put(Long.toString(pId), status);
        }
        return true;
    }

    private static void initializeProductStatus() {
        try {
            // Every product in the settings starts as not down; on failure the map may stay partly
            // filled, and the failure is only logged.
            JSONObject productsettings = JumpToHandler.getProductSettingsWOP();
            for (Iterator<String> keys = productsettings.keys(); keys.hasNext();) {
                JSONObject productAttributes = productsettings.getJSONObject(keys.next());
                productStatus.put(productAttributes.optString("PRODUCT_ID"), false);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /* Browser Notification related methods */

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        // Statuses are recorded before the push, so the push already sees the new down flags.
        setNotification(params);
        notifyBrowserNotification(params);
        return new JSONObject();
    }

    private void notifyBrowserNotification(JSONObject params) {
       try {
			// All three are needed: the opt-in flag, the session used for deduplication, and the
			// user whose locale and id go into the notification.
			if (params.optBoolean("IS_BROWSER_NOTIFICATION_ENABLED", false) && params.has("HTTP_SESSION") && params.has("USER_ID")) {
				Long userId = params.getLong("USER_ID");
				HttpSession httpSession = (HttpSession) params.get("HTTP_SESSION");
				if (isNotificationAvailable(userId)) {
					JSONArray notificationList = getNotification(params.getLong("USER_ID"));
					for (int i = 0; i < notificationList.length(); i++) {
						JSONObject notificationData = notificationList.getJSONObject(i);
						String notficationMessage = notificationData.optString("MESSAGE", null);
						// The push happens only when the message differs from the session's last
						// shown one, for example when another product goes down and the name list
						// changes.
						if (!isDownTimeNotificationShown((HttpSession) params.get("HTTP_SESSION"), notficationMessage)) {
							notificationData.put("USER_ID", userId);
							com.calvodex.ads.fw.notifications.browser.impl.ProductDownTimeNotifier.notifyMessage(notificationData);
							setNotificationSessionAudit(httpSession, notficationMessage);
						}
					}

				} else {
					// Clearing the saved message once nothing is down means a later outage is
					// pushed even if its text is identical.
					deleteNotificationSessionAudit(httpSession);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
    }

    private void deleteNotificationSessionAudit(HttpSession httpSession) {
		if(httpSession.getAttribute("LAST_SHOWN_DOWNTIME_NOTIFICATION") != null) {
			httpSession.removeAttribute("LAST_SHOWN_DOWNTIME_NOTIFICATION");
		}
    }
    
    private static void setNotificationSessionAudit(HttpSession httpSession, String message) {
        httpSession.setAttribute("LAST_SHOWN_DOWNTIME_NOTIFICATION", message);
    }
    
    private static boolean isDownTimeNotificationShown(HttpSession httpSession, String notificationContent) {
        String lastShownMsg = (String) httpSession.getAttribute("LAST_SHOWN_DOWNTIME_NOTIFICATION");
        return (lastShownMsg != null && lastShownMsg.equals(notificationContent));
    }
}
