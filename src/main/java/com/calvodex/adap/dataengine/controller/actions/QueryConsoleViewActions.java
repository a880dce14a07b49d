/*
 * Declares one query-console operation: running query text and returning JSON.
 */
package com.calvodex.adap.dataengine.controller.actions;

import org.json.JSONObject;

public abstract class QueryConsoleViewActions {

	public abstract JSONObject			executeQuery 			(String queryText) throws Exception;
	
}
