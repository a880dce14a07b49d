/*
 * Declares how a subscriber fetches, sorts and returns JSON events to execute.
 */
package com.calvodex.ads.fw.dbsync;

import org.json.JSONArray;

public interface Subscriber {
	public JSONArray fetchEvents();

	public void sortEvents();

	public JSONArray getEventsToExecute();
}
