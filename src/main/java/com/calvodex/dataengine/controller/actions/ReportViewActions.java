/*
 * Declares what a report view supplies: query results, their count, chart data and an export. Each
 * operation is driven by DEParams, and every one except the count also receives a caller-supplied
 * list of row maps.
 */
package com.calvodex.dataengine.controller.actions;

import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ReportViewActions {

  public abstract HashMap<String, Object> getQueryResult(DEParams deParams, ArrayList<HashMap<String, Object>> rows) throws Exception;

  public abstract int getQueryResultCount(DEParams deParams) throws Exception;

  public abstract HashMap<String, Object> getChartData(DEParams deParams, ArrayList<HashMap<String, Object>> rows) throws Exception;

  public abstract int export(DEParams deParams, ArrayList<HashMap<String, Object>> rows) throws Exception;
}
