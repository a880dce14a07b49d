/*
 * Pulls new events from each known server product over the REST API, merges them into one list and
 * tracks the last event id read per product. Callers use it in order: fetchEvents fills events and
 * advances serverTransactionMap, sortEvents orders the merged list, getEventsToExecute hands the
 * list out, and storeSubscriptionDetails persists the new positions. A product whose fetch fails
 * is marked in its status entry and keeps its old position, while the other products continue.
 */
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriberImpl implements Subscriber {
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");
    /**
     * Replaced by a new array on each fetchEvents call and null before the first call.
     */
    private JSONArray events;
    /**
     * Maps a product id string to the last event id read from that product;
     * storeSubscriptionDetails writes it out as it stands, so calling it before fetchEvents passes
     * null.
     */
    private Map<String, String> serverTransactionMap = null;

    /**
     * Returns one status object per product, with FETCH_STATUS success or failure and the
     * exception message on failure. An exception outside the per-product block ends the loop and
     * returns only the statuses gathered so far.
     */
    public JSONArray fetchEvents(boolean... forcePublish) {
        JSONArray fetchStatus = new JSONArray();
        try {
            serverTransactionMap = DBSyncModulesContainer.getLastSubscriptionDetails();
            Set<String> serverList = serverTransactionMap.keySet();
            events = new JSONArray();
            for (String productId : serverList) {
                JSONObject productStatus = new JSONObject();
                productStatus.put("PRODUCT_ID", productId);
                productStatus.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
                String lastTransactionIndex = serverTransactionMap.get(productId);
                JSONArray serverEvents = null;
                try {
                    serverEvents = getEventsFromServer(productId, lastTransactionIndex, forcePublish);
                    productStatus.put("FETCH_STATUS", "success");
                }
                catch (Exception e) {
                    productStatus.put("FETCH_STATUS", "failure");
                    productStatus.put("FETCH_ERROR", e.getMessage());
                    out.log(Level.INFO, " ", e);
                }
                // The position advances to the EVENT_ID of the last element in the server's
                // response; a null or empty response leaves the position unchanged.
                if (serverEvents != null && serverEvents.length() != 0) {
                    JSONObject lastEvent = serverEvents.getJSONObject(serverEvents.length() - 1);
                    lastTransactionIndex = lastEvent.getString("EVENT_ID");
                    // The entry is updated in the map held by this object, so
                    // storeSubscriptionDetails sees the new position.
                    serverTransactionMap.put(productId, lastTransactionIndex);
                    for (int i = 0; i < serverEvents.length(); i++) {
                        events.put(serverEvents.getJSONObject(i));
                    }
                }
                fetchStatus.put(productStatus);
            }
        }
        catch (Exception ex) {
            out.log(Level.INFO," ",ex);
        }
        return fetchStatus;
    }

    public void storeSubscriptionDetails() {
        try {
            DBSyncModulesContainer.storeSubscriptionDetails(serverTransactionMap);
        }
        catch (Exception ex) {
            out.log(Level.INFO," ",ex);
        }
    }

    public JSONArray getEventsToExecute() {
        return events;
    }

    /**
     * Sorts in place by ascending number before the first comma of EVENT_ID, so "12,3" sorts as
     * 12. Each swap writes both slots and moves the current id to the smaller value, so after the
     * inner loop slot i holds the minimum of the rest. A non-numeric id stops the sort and leaves
     * the array partly ordered.
     */
    public void sortEvents() {
        try {
            if (events != null) {
                int length = events.length();
                for (int i = 0; i < (length - 1); i++) {
                    JSONObject currentEvent = events.getJSONObject(i);
                    long currentEventId = Long.parseLong(currentEvent.getString("EVENT_ID").split(",")[0]);
                    for (int j = i + 1; j < length; j++) {
                        JSONObject newEvent = events.getJSONObject(j);
                        long newEventId = Long.parseLong(newEvent.getString("EVENT_ID").split(",")[0]);
                        if (currentEventId > newEventId) {
                            events.put(i, newEvent);
                            events.put(j, currentEvent);
                            JSONObject tmpEvent = currentEvent;
                            currentEvent = newEvent;
                            newEvent = tmpEvent;
                            currentEventId = newEventId;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            out.log(Level.INFO," ",ex);
        }
    }

    /**
     * Sends FETCH_EVENTS to the product with LAST_EVENT_ID, and adds FORCE_PUBLISH only when the
     * first vararg is true. A null body or the literal text "null" yields null instead of an
     * array, and errors propagate to fetchEvents. A null last event id makes Properties.put throw,
     * which is reported as that product's failure.
     */
    private JSONArray getEventsFromServer(String productId, String lastEventId, boolean... forcePublish) throws Exception {
        JSONArray result = null;
        RestAPI restApi = new RestAPI();
        Properties properties = new Properties();
        properties.put("LAST_EVENT_ID", lastEventId);
        if (forcePublish.length != 0 && forcePublish[0]) {
            properties.put("FORCE_PUBLISH", true);
        }
        // A non-numeric product id makes Long.parseLong throw NumberFormatException, which
        // fetchEvents records as a failure for that product.
        restApi.execute(Long.valueOf(Long.parseLong(productId)), "FETCH_EVENTS", properties);
        String responseText = restApi.getResponseText();
        if (responseText != null && !responseText.equals("null")) {
            result = new JSONArray(responseText);
        }
        return result;
    }
}
