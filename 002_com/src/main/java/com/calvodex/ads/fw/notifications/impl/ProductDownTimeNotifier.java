/*
 * Tracks which integrated products are reported down and builds one dismissable warning naming
 * them. Status updates arrive through setNotification or notificationAction and land in the static
 * productStatus map, which the constructor first fills with false for every product in the product
 * settings. isNotificationAvailable reads that map, joins the down products' names into a
 * localized message and stores it under id "0" for getNotification.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDownTimeNotifier implements NotificationConstants, NotificationInterface {

    private final static String DOWNTIME_NOTIFIER = "0";
    private static ExecutorService exec = Executors.newFixedThreadPool(1);
    private static String notificationName = "PRODUCT_DOWN_NOTIFIER";
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Keys are product ids as strings; true means the product was last reported down.
     */
    private static JSONObject productStatus = new JSONObject();
    private static JSONObject notification = new JSONObject();

    public ProductDownTimeNotifier() {
        initializeProductStatus();
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        // Uses the user's own locale so the appended text is in that user's language.
        ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));
        JSONObject obj = new JSONObject();
        JSONArray prod = getInActiveProducts();
        StringBuffer content = new StringBuffer();
        int len = prod.length();
        if (len > 0) {
            // The counter advances inside the append, so the separator, an HTML comma and
            // non-breaking space, goes only between names: A and B give "A&#44;&nbsp;B" then the
            // plural text.
            for (int i = 0; i < len;) {
                content.append(prod.get(i++));
                if (i < len) {
                    content.append("&#44;&nbsp;");
                }
            }
            content.append(len == 1 ? rb.getString("ads.notification_center.component_is_down") : rb.getString("ads.notification_center.component_are_down"));
            obj.put("ICON", Icon.WARNING);
            obj.put("MESSAGE", content.toString());
            obj.put("ACTION_TEXT", null);
            obj.put("ACTION", null);
            obj.put("NOTIFICATION_NAME", notificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt(DOWNTIME_NOTIFIER));
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);
            notification.put(DOWNTIME_NOTIFIER, obj);
            return true;
        }
        return false;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        JSONArray arr = new JSONArray();
        // Returns the stored notice without checking IS_ENABLED; before any check stores one,
        // getJSONObject throws JSONException.
        arr.put(notification.getJSONObject(DOWNTIME_NOTIFIER));
        return arr;
    }

    /**
     * Used for updating the product status in the productStatus for
     * future use. Gets the data when product status change dispatched.
     *
     * @param obj
     * @return
     */
    @Override
    public Boolean setNotification(JSONObject obj) throws Exception {
        // PRODUCT_STATUS must be a string holding a JSON array of objects with PRODUCT_ID and
        // DOWN_STATUS; a later entry for the same id overwrites an earlier one.
        JSONArray arr = new JSONArray(obj.getString("PRODUCT_STATUS"));
        Long pId;
        Boolean status;
        for (int i = 0; i < arr.length(); i++) {
            pId = arr.getJSONObject(i).getLong("PRODUCT_ID");
            status = arr.getJSONObject(i).getBoolean("DOWN_STATUS");
            productStatus.put(Long.toString(pId), status);
        }
        return true;
    }

    @Override
    public JSONObject notificationAction(JSONObject params) throws Exception {
        // Treats the action parameters as a status update and returns no result.
        setNotification(params);
        return null;
    }

    /**
     * Static Methods
     */
    private static JSONArray getInActiveProducts() throws Exception {
        JSONArray arr = new JSONArray();
        Long pId;
        Iterator it = productStatus.keys();
        while (it.hasNext()) {
            pId = Long.parseLong((String) it.next());
            // Non-integrated products are skipped even when flagged down; names follow the map's
            // key iteration order.
            if (CommonUtil.isProductIntegrated(pId)) {
                if (productStatus.getBoolean(Long.toString(pId)) == true) {
                    arr.put(CommonUtil.getProductDisplayName(pId));
                }
            }
        }
        return arr;
    }

    /*
     * Initializes the product status which will be later updated by
     * getting update from different products. Default status is false
     */
    private static void initializeProductStatus() {
        try {
            JSONObject productsettings = JumpToHandler.getProductSettingsWOP();
            String key;
            Iterator<String> keys = productsettings.keys();
            while (keys.hasNext()) {
                key = keys.next();
                JSONObject productAttributes = productsettings.getJSONObject(key);
                // The PRODUCT_ID text must match Long.toString of ids sent to setNotification for
                // updates to reach the same entry.
                productStatus.put(productAttributes.getString("PRODUCT_ID"), false);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }
}
