/*
 * Declares one operation: run query text and return a JSON result.
 */
package com.calvodex.dataengine.controller.actions;

import org.json.JSONObject;

public abstract class QueryConsoleViewActions {
  public abstract JSONObject executeQuery(String queryText) throws Exception;
}
