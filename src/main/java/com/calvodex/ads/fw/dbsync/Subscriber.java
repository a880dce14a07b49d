/*
 * Declares fetching, sorting and batched retrieval of sync events, with counts, subscription
 * storage and batch deletion.
 */
package com.calvodex.ads.fw.dbsync;

import org.json.JSONArray;

public interface Subscriber {

	JSONArray fetchEvents(boolean... trackNewChanges);
	
	void storeSubscriptionDetails();
	
	public void sortEvents();
	
	JSONArray getEventsToExecute();
	
	JSONArray getBatchEventsToExecute(int startIndex, int endIndex);
	Long getTotalEventsCount();
	int getBatchEventsCount();
	
	void deleteBatchEvents();
	

}
