/*
 * Pulls pending sync events from each product server over REST, gathers them into one list and
 * moves a per-product last-event marker forward. fetchEvents reads the stored last event id for
 * every product and asks that server for newer events. It appends them to the shared events field,
 * writes the updated markers back and returns a per-product status array. sortEvents and
 * getEventsToExecute both work on that same field, so fetchEvents has to run first for either of
 * them to see the current batch.
 */
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriberImpl implements Subscriber
{
	private static Logger out = Logger.getLogger("ADSDBSyncLogger");	
	/**
	 * Holds the batch from the latest fetchEvents call. Each call replaces it, and it is reset to
	 * an empty array if the outer fetch fails.
	 */
	private JSONArray events;
	
	public JSONArray fetchEvents() 
	{
		JSONArray fetchStatus = new JSONArray();
		
		try 
		{
			Map<String,String> serverTransactionMap = DBSyncModulesContainer.getLastSubscriptionDetails();		
			Set<String> serverList = serverTransactionMap.keySet();
			
			events = new JSONArray();
			
			for(String productId : serverList)
			{
				JSONObject productStatus = new JSONObject();
				productStatus.put("PRODUCT_ID",productId);
				productStatus.put("PRODUCT_NAME", CommonUtil.getProductName(productId));
				 
				String lastTransactionIndex = serverTransactionMap.get(productId);
				JSONArray serverEvents = null;
				
				// A failing product is recorded as failure with its message and then skipped, so
				// the remaining products are still fetched.
				try
				{
					serverEvents = getEventsFromServer(productId, lastTransactionIndex);
					productStatus.put("FETCH_STATUS", "success");
				}
				catch(Exception e)
				{
					productStatus.put("FETCH_STATUS", "failure");
					productStatus.put("FETCH_ERROR", e.getMessage());
					e.printStackTrace();
				}
				 
				 //set last transaction index
				if(serverEvents != null && serverEvents.length() != 0)
				{
					// The new marker comes from the last element of the response, not from the
					// largest id. For example, a response ending with EVENT_ID "42" makes the next
					// request send LAST_EVENT_ID "42".
					JSONObject lastEvent = serverEvents.getJSONObject(serverEvents.length()-1);
					lastTransactionIndex = lastEvent.getString("EVENT_ID");
					serverTransactionMap.put(productId, lastTransactionIndex);
					
					for(int i = 0; i < serverEvents.length(); i++)
					{
					 	 events.put(serverEvents.getJSONObject(i));
					}
				}
				fetchStatus.put(productStatus);
			}
	
			// Markers are stored only after every product has been tried. An exception before this
			// line leaves the stored markers unchanged and empties events.
			DBSyncModulesContainer.storeSubscriptionDetails(serverTransactionMap);	
		}
		catch(Exception ex)
		{
			events = new JSONArray();
			ex.printStackTrace();
		}
		
		return fetchStatus;
 	}

	
	/**
	 * Returns null if fetchEvents has never been called.
	 */
	public JSONArray getEventsToExecute(){
		return events;
	}
		
	public void sortEvents()
	{
		try
		{
			if(events != null)
			{
				int length = events.length();
				// sort events in ascending order of event transaction id
				
				for(int i = 0; i<length-1; i++)
				{
					JSONObject currentEvent = events.getJSONObject(i);
					// Only the part of EVENT_ID before the first comma is compared, parsed as a
					// long, so "17,3" compares as 17. A non-numeric id throws, the exception is
					// caught below, and the array can be left partly reordered.
					long currentEventId = Long.parseLong((currentEvent.getString("EVENT_ID")).split(",")[0]);
					for(int j = i+1;j<length;j++)
					{
						JSONObject newEvent = events.getJSONObject(j);
						long newEventId = Long.parseLong((newEvent.getString("EVENT_ID")).split(",")[0]);
						if(currentEventId > newEventId)
						{
							// Swaps are made in place in the shared array, so getEventsToExecute
							// sees the new order.
							events.put(i, newEvent);
							events.put(j, currentEvent);
							JSONObject tmpEvent = currentEvent;
							currentEvent = newEvent;
							newEvent = tmpEvent;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * A null response, or the literal text "null", gives null, which fetchEvents treats like an
	 * empty batch. productId must parse as a long.
	 */
	private JSONArray getEventsFromServer(String productId, String lastEventId) throws Exception
	{
		JSONArray result = null;
		 
		RestAPI restApi = new RestAPI();
		Properties properties = new Properties();
		properties.put("LAST_EVENT_ID", lastEventId);
		
		restApi.execute(Long.parseLong(productId), "FETCH_EVENTS", properties);
		String responseText = restApi.getResponseText();
		
		if(responseText != null && !responseText.equals("null"))
		{
			result = new JSONArray(responseText);
		}
		
		return result;
	}
}
