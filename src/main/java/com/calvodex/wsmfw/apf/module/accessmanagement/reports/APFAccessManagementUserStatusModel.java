/*
 * Restricts the task user-status table to one task, one action execution and, if given, one
 * application configuration, ANDed with the base model's criteria. The result is made distinct.
 * addSearchCriteria adds per-column CONTAINS filters from the request's SEARCH_DATA in the same
 * way as the access-management user model.
 */
package com.calvodex.wsmfw.apf.module.accessmanagement.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.model.ClientTableDBModel;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APFAccessManagementUserStatusModel extends ClientTableDBModel {
	private static final Logger LOGGER = Logger.getLogger(APFAccessManagementUserStatusModel.class.getName());

	@Override
	public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler,
			ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
		super.addCriteriaForTable(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
		ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;

		JSONObject request=tableRequestHandler.getTableIdentifier().getCustomStructureRequest();

		// optLong returns 0 for a missing key, so a request without TASK_ID or ACTION_EXEC_ID
		// filters on 0 rather than dropping the condition.
		Criteria taskCrit = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), request.optLong("TASK_ID"), QueryConstants.EQUAL);
		taskCrit = taskCrit.and(new Criteria(Column.getColumn("MgmtFwActionUsersMap","ACTION_EXEC_ID"), request.optLong("ACTION_EXEC_ID"), QueryConstants.EQUAL));

		// The configuration filter is optional, unlike the task and execution filters, and is
		// added only when the key is present.
		if(request.has("APP_CONFIG_ID")) {
			taskCrit = taskCrit.and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), request.optLong("APP_CONFIG_ID"), QueryConstants.EQUAL));
		}
		// setCriteria replaces the existing criteria, so the base criteria are ANDed back in here
		// to keep them.
		tableAdapter.getSelectQuery().setCriteria(taskCrit.and(tableAdapter.getSelectQuery().getCriteria()));
		// Distinct is set after the criteria, so repeated result rows collapse into one.
		tableAdapter.getSelectQuery().setDistinct(true);
	}

	/**
	 * Each SEARCH_DATA entry with a non-empty VALUE becomes a CONTAINS condition, and all the
	 * conditions are ANDed together. This requires a nested JSON string under SEARCH.
	 */
	public void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler,
			ClientTableDBDataAdapter emberTableAdapter, SearchType searchType) throws IllegalAccessError, JSONException {
		try {
			JSONObject searchRequest = tableRequestHandler.getTableIdentifier().getRequest();
			// SEARCH is stored as text and is parsed into a JSONObject before SEARCH_DATA is read.
			JSONArray searchData = new JSONObject(searchRequest.getString("SEARCH")).getJSONArray("SEARCH_DATA");
			Criteria searchCriteria = null;
			  for (int i = 0; i < searchData.length(); i++) {
			        JSONObject currCondition = searchData.getJSONObject(i);
			        String columnId = currCondition.optString("ID", null);
			        String value = currCondition.optString("VALUE", null);

			        if (!(StringUtil.isNullOrEmpty(value))) {
			        	// column id has the form <TABLE>_<COLUMN>
			        	Integer firstOcc = columnId.indexOf("_");
			        	// The ID is split at its first underscore into table and column. For
			        	// "MgmtFwTask_TASK_ID" this gives table "MgmtFwTask" and column "TASK_ID".
			        	String tableName = columnId.substring(0, firstOcc);
				        String columnName = columnId.substring(firstOcc + 1, columnId.length());
				        // The conditions are chained with AND, so every filled-in column must
				        // match at the same time.
				        searchCriteria = DBUtil.andCriteria(searchCriteria, new Criteria(Column.getColumn(tableName, columnName), StringUtil.formatCriteriaValue(value, QueryConstants.CONTAINS), QueryConstants.CONTAINS, false));
			        }
			  }
			emberTableAdapter.addCriteria(searchCriteria);
		   
		} catch (Exception e) {
			// Failures such as a missing SEARCH key or an ID without an underscore are logged at
			// INFO, and no search filter is applied.
			LOGGER.log(Level.INFO, "Exception while search Criteria", e);
		}

	}
}
