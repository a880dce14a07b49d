/*
 * Serves events to a requesting product by recording that product's read position, taking every
 * logged event after it, and dropping those the product must not receive.
 */
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistributorImpl implements Distributor {

    private static Logger out = Logger.getLogger("ADSDBSyncLogger");
    /**
     * Product id to product name, filled by fetchEvents and read by checkAndDistribute; static, so
     * shared by all instances and never cleared.
     */
    private static JSONObject productNames = new JSONObject();

    @Override
    public JSONArray fetchEvents(Long productId, String lastReadEvent) {
        JSONArray toBeDistributedEvents = null;

        try {
            String productIdStr = productId.toString();
            if (!productNames.has(productIdStr)) {
                productNames.put(productIdStr, CommonUtil.getProductName(productIdStr));
            }
            // Returns null when storing the position fails, when the log has nothing after
            // lastReadEvent, or on any error; an empty array means every event was filtered out.
            if (DBSyncModulesContainer.storeDistributionDetails(productId, lastReadEvent)) {
                JSONArray eventList = DBSyncLogHandler.getAllEventsAfter(lastReadEvent);
                if (eventList != null) {
                    toBeDistributedEvents = new JSONArray();
                    for (int i = 0; i < eventList.length(); i++) {
                        JSONObject event = this.checkAndDistribute(productId, eventList.getJSONObject(i));
                        if (event != null) {
                            toBeDistributedEvents.put(event);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return toBeDistributedEvents;
    }

    @Override
    public JSONObject checkAndDistribute(Long productId, JSONObject event) {
        try {
            if (event == null) {
                return event;
            }
            String productName = productNames.optString(productId.toString(), null);
            Long eventProductId = event.getLong("PRODUCT_ID");
            String publishedFor = event.optString("PUBLISHED_FOR", null);
            // Example: for product 5, events from 5 are dropped; an event from 3 whose
            // PUBLISHED_FOR differs from product 5's name, ignoring case, is dropped; one from 3
            // with no PUBLISHED_FOR passes.
            if (productId.equals(eventProductId) || (publishedFor != null && !productName.equalsIgnoreCase(publishedFor))) {
                event = null;
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return event;
    }
}
