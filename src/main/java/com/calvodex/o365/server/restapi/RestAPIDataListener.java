package com.calvodex.o365.server.restapi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the data that a REST API collector fetches, page by page, and tells it when to stop.
 */
public interface RestAPIDataListener {

	/** True once the listener wants no more data; the collector then stops paging. */
	boolean isStopped();

	/** Takes one object (or one page result) fetched by the collector. */
	void updateData(JSONObject data);

	/** Takes the values of one response page of the request. */
	void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception;

	/** Takes one whole response; returns true when the listener has handled it. */
	boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject response) throws Exception;
}
