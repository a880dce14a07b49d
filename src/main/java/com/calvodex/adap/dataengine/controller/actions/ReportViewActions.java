/*
 * Declares the report view's operations, each driven by DEParams: fetching results, counting
 * results, building chart data and exporting. All of them except counting also take a list of
 * result maps.
 */
package com.calvodex.adap.dataengine.controller.actions;

import com.calvodex.dataengine.controller.view.DEParams;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ReportViewActions {

	public abstract HashMap<String, Object> getQueryResult 	(DEParams deParams, ArrayList<HashMap <String, Object>> drResultList) throws Exception;

	public abstract int  		 getQueryResultCount 	(DEParams deParams) throws Exception;
	
	public abstract HashMap<String, Object> getChartData	(DEParams deParams, ArrayList<HashMap <String, Object>> drResultList) throws Exception;

	public abstract int 		 export 				(DEParams deParams, ArrayList <HashMap <String, Object>> drResultList) throws Exception;

}
