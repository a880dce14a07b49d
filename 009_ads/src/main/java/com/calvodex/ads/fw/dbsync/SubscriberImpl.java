/*
 * Pulls sync events from each known server product over REST and orders them for execution.
 * fetchEvents reads the last stored event id per product, fetches newer events into the shared
 * events array and advances each product's id to its last fetched event. sortEvents orders that
 * array, getEventsToExecute returns it, and storeSubscriptionDetails persists the advanced ids, so
 * fetchEvents must run first.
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

public class SubscriberImpl implements Subscriber{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");
	private JSONArray events;
	/**
	 * Maps product id to last event id; replaced on each fetchEvents call and written back by
	 * storeSubscriptionDetails.
	 */
	private Map<String, String> serverTransactionMap = null;
	
	@Override
	public JSONArray fetchEvents(boolean... forcePublish)
	{
		JSONArray fetchStatus = new JSONArray();
		try {
			serverTransactionMap = DBSyncModulesContainer.getLastSubscriptionDetails();
			
			Set<String> serverList = serverTransactionMap.keySet();
			
			events= new JSONArray();
			for(String productId : serverList)
			{
				JSONObject productStatus = new JSONObject();
				productStatus.put("PRODUCT_ID", productId);
				productStatus.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
				
				String lastTransactionIndex = serverTransactionMap.get(productId);
				JSONArray serverEvents = null;
				// A fetch failure for one product is recorded in its status and the loop moves on,
				// leaving that product's last event id unchanged.
				try {
					serverEvents = getEventsFromServer(productId,lastTransactionIndex, forcePublish);	
					productStatus.put("FETCH_STATUS", "success");
				} catch (Exception e) {
					productStatus.put("FETCH_STATUS", "failure");
					productStatus.put("FETCH_ERROR", e.getMessage());
					out.log(Level.INFO," ",e);
				}
				
				if(serverEvents != null && serverEvents.length() != 0) //Only when there are events in server
				{
					// The last event in the server's reply becomes this product's new starting
					// point for the next fetch.
					JSONObject lastEvent = serverEvents.getJSONObject(serverEvents.length()-1);
					lastTransactionIndex = lastEvent.optString("EVENT_ID",null);
					
					serverTransactionMap.put(productId, lastTransactionIndex);
					for(int i=0;i<serverEvents.length();i++)
					{
						events.put(serverEvents.getJSONObject(i));
					}
				}
				
				fetchStatus.put(productStatus);
			}
		} catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return fetchStatus;
	}
	
	@Override
	public void storeSubscriptionDetails()
	{
		try {
			DBSyncModulesContainer.storeSubscriptionDetails(serverTransactionMap);
		} catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		} 
	}
	
	@Override
	public JSONArray getEventsToExecute()
	{
		return events;
	}
	
	@Override
	public void sortEvents()
	{
		try {
			if(events != null)
			{
				int length = events.length();
				// Exchange sort, ascending, on the number before the first comma of EVENT_ID.
				// Example: ids "5", "2,7", "9": at i=0, 2 < 5 swaps the first two, giving "2,7",
				// "5", "9", and no further swaps follow.
				for(int i=0;i<length-1;i++)
				{
					JSONObject currentEvent = events.getJSONObject(i);
					long currentEventId = Long.parseLong(currentEvent.optString("EVENT_ID").split(",")[0]);
					for(int j=i+1;j<length;j++)
					{
						JSONObject newEvent = events.getJSONObject(j);
						long newEventId = Long.parseLong(newEvent.optString("EVENT_ID").split(",")[0]);
						if(currentEventId > newEventId)
						{
							events.put(i, newEvent);
							events.put(j, currentEvent);
							currentEvent = newEvent;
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
	
	private JSONArray getEventsFromServer(String productId, String lastEventId, boolean... forcePublish) throws Exception {
		JSONArray result = null;
		RestAPI restApi = new RestAPI();
		Properties properties = new Properties();
		properties.put("LAST_EVENT_ID",lastEventId);
		// FORCE_PUBLISH is sent only when the first optional flag is present and true.
		if(forcePublish.length != 0 && forcePublish[0]) {
			properties.put("FORCE_PUBLISH",true);
		}
		restApi.execute(Long.parseLong(productId), "FETCH_EVENTS", properties);
		String responseText = restApi.getResponseText();
		// A missing body or the literal text null yields a null result, which fetchEvents treats
		// as no events.
		if (responseText != null && !responseText.equals("null")) {
			result = new JSONArray(responseText);
		}
		return result;
	}

}
