/*
 * Returns logged events newer than a product's last read event, dropping the ones that product
 * should not receive. fetchEvents records the product's name in a shared static cache and its read
 * position in DBSyncModulesContainer. It then filters each logged event through
 * checkAndDistribute, which reads the name back from that cache.
 */
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistributorImpl implements Distributor {

    protected static Logger out = Logger.getLogger("ADSDBSyncLogger");
    /**
     * Grows without removal and is shared by all instances; checkAndDistribute finds a name only
     * for products that have passed through fetchEvents.
     */
    protected static JSONObject productNames = new JSONObject();

    @Override
    public JSONArray fetchEvents(Long productId, String lastReadEvent) {
       return fetchEvents(productId,lastReadEvent,-1);
    }

     @Override
    public JSONArray fetchEvents(Long productId, String lastReadEvent,int batchSyncEventCount) {
        JSONArray toBeDistributedEvents = null;
        try {
            String productIdStr = productId.toString();
            if( !productNames.has(productIdStr) ){
                productNames.put(productIdStr,CommonUtil.getProductName(productIdStr));
            }
            // When storing the read position returns false, no events are read and null is
            // returned. Null also results from a null event list or any exception, unlike the
            // empty array returned when no event matches.
            if (DBSyncModulesContainer.storeDistributionDetails(productId, lastReadEvent)) {
                JSONArray eventList = DBSyncLogHandler.getAllEventsAfter(lastReadEvent,batchSyncEventCount, productId);
                if(eventList != null){
                    toBeDistributedEvents = new JSONArray();
                    for(int i=0;i<eventList.length();i++){
                        JSONObject event = checkAndDistribute(productId,eventList.getJSONObject(i));
                        if( event != null ){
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
    public JSONObject checkAndDistribute(Long productId, JSONObject event)
    {
        try {
            if (event == null) {
                return event;
            }
            String productName = productNames.optString(productId.toString(), null);
            Long eventProductId = event.getLong("PRODUCT_ID");
            String publishedFor = event.optString("PUBLISHED_FOR", null);
            // Keeps an event only when it came from another product and is either untargeted or
            // targeted at this product's name, case-insensitively; e.g. requester 5 drops an event
            // with PRODUCT_ID 5 and keeps one from 7 with no PUBLISHED_FOR.
            if (!(!productId.equals(eventProductId)
                    &&
                    (publishedFor == null || productName.equalsIgnoreCase(publishedFor)))) {
                event = null;
            }
        } catch (Exception ex) {
            // On exception the event is returned as it was, without filtering.
            out.log(Level.INFO, " ", ex);
        }
        return event;
    }
}
