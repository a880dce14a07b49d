/*
 * Collects the events to send to one product. It records the product's read position, loads every
 * logged event after that position, and keeps an event only if it came from a different product
 * and is either published for everyone or published for this product's name. Product names are
 * cached in a static JSON object keyed by the id string, so checkAndDistribute relies on
 * fetchEvents having cached the name first.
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
     * Shared by all instances and never cleared; an entry is added the first time fetchEvents sees
     * a product id.
     */
    static private JSONObject productNames = new JSONObject();

    public JSONArray fetchEvents(Long productId, String lastReadEvent) {
        JSONArray toBeDistributedEvents = null;
        try {
            String productIdStr = productId.toString();
            if(!productNames.has(productIdStr)){
                productNames.put(productIdStr, CommonUtil.getProductName(productIdStr));
            }
            // When storing the details returns false, nothing is fetched and the method returns
            // null, as it also does after any exception or when the event list is null.
            if (DBSyncModulesContainer.storeDistributionDetails(productId, lastReadEvent)) {
                JSONArray eventList = DBSyncLogHandler.getAllEventsAfter(lastReadEvent);
                if (eventList != null) {
                    toBeDistributedEvents = new JSONArray();
                    for (int i = 0; i < eventList.length(); i++) {
                        JSONObject event = checkAndDistribute(productId, eventList.getJSONObject(i));
                        if (event != null) {
                            toBeDistributedEvents.put(event);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            out.log(Level.INFO," ",ex);
        }
        return toBeDistributedEvents;
    }

    public JSONObject checkAndDistribute(Long productId, JSONObject event) {
        try {
            if(event == null){
                return event;
            }
            String productName = productNames.getString(productId.toString());
            Long eventProductId = event.getLong("PRODUCT_ID");
            String publishedFor = event.has("PUBLISHED_FOR") ? event.getString("PUBLISHED_FOR") : null;
            // Example: product 5 named "X" gets an event from product 7 whose PUBLISHED_FOR is "x"
            // (case is ignored) or absent; an event from product 5 itself is dropped.
            if (!productId.equals(eventProductId) && (publishedFor == null || productName.equalsIgnoreCase(publishedFor))) {
                return event;
            }
        }
        catch (Exception ex) {
            // On any failure, such as a missing PRODUCT_ID or no cached name for the product, the
            // event is passed on instead of dropped.
            out.log(Level.INFO," ",ex);
            return event;
        }
        return null;
    }
}
