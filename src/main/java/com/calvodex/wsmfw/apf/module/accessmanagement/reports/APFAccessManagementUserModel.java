/*
 * Narrows the access-management user table to one application configuration and adds free-text
 * search, after the base model has built its own criteria. addCriteriaForTable reads the custom
 * request and does one of two things. With GLOBAL_SEARCH, it ORs a CONTAINS match of every
 * comma-separated term against every visible column. Without it, it only adds the configuration
 * filter. Either way the query is made distinct. addSearchCriteria separately turns per-column
 * SEARCH_DATA entries into ANDed CONTAINS conditions on the table adapter.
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

public class APFAccessManagementUserModel extends ClientTableDBModel {
	private static final Logger LOGGER = Logger.getLogger(APFAccessManagementUserModel.class.getName());

	@Override
		public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler,
				ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
			// The base criteria must be set first, because both branches below read them back from
			// the select query and combine them with the new filters.
			super.addCriteriaForTable(requestHandler, tableRequestHandler, tableDataAdapter, responseBuilder);
			ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;

			JSONObject request=tableRequestHandler.getTableIdentifier().getCustomStructureRequest();
		    JSONArray searchColumnArray = tableRequestHandler.getTableIdentifier().getTableMetaObj().getJSONArray("ADSUIColumnConfigurations");
		    JSONObject searchColumn;
		    Criteria globalSearchCriteria = null;
		    
		    // optString returns null when APP_CONFIG_ID is absent, so the filter then compares the
		    // column with null rather than being left out.
		    Criteria selectedAppConfigCriteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), request.optString("APP_CONFIG_ID", null), QueryConstants.EQUAL);

		    if (request.has("GLOBAL_SEARCH")) {
		        String globalSearchValue = request.getString("GLOBAL_SEARCH");
		        // A value such as "ann,bob" becomes two terms, and each term is matched on its
		        // own.
		        String[] globalCritValue = globalSearchValue.split(",");
		        for (int i = 0; i < searchColumnArray.length(); i++) {
		            searchColumn = searchColumnArray.getJSONObject(i);
		            // Columns shown as HIDDEN are not searched, so only columns the user can see
		            // can produce a match.
		            if (!searchColumn.getString("COLUMN_DISPLAY_TYPE").equals("HIDDEN")) {
		                for (String value : globalCritValue) {
		                    Criteria searchCriteria = new Criteria(
		                            Column.getColumn(searchColumn.getString("COLUMN_TABLENAME"), searchColumn.getString("COLUMNNAME")),
		                            value, QueryConstants.CONTAINS);
		                    // Every visible column and term pair is ORed into one criterion. For
		                    // example, 3 visible columns and 2 terms give 6 CONTAINS conditions
		                    // joined by OR.
		                    globalSearchCriteria = (globalSearchCriteria == null) ? searchCriteria : globalSearchCriteria.or(searchCriteria);
		                }
		            }
		        }
		        // The base criteria are ANDed only onto an existing OR group. When no visible
		        // column exists, the value stays null here.
		        globalSearchCriteria = (globalSearchCriteria == null) ? globalSearchCriteria : globalSearchCriteria.and(tableAdapter.getSelectQuery().getCriteria());
		        // If there is no search group, the configuration filter alone becomes the
		        // criterion.
		        globalSearchCriteria = (globalSearchCriteria == null) ? selectedAppConfigCriteria : globalSearchCriteria.and(selectedAppConfigCriteria);
		        // setCriteria replaces the query's criteria, so the combined value must already
		        // include the base criteria from the super call.
		        tableAdapter.getSelectQuery().setCriteria(globalSearchCriteria);
		    } else {
		        // Without a global search, only the configuration filter is added in front of the
		        // base criteria.
		        tableAdapter.getSelectQuery().setCriteria(selectedAppConfigCriteria.and(tableAdapter.getSelectQuery().getCriteria()));				 
		    }

			tableAdapter.getSelectQuery().setDistinct(true);
		}
	
		/**
		 * Builds column-specific search filters from the request's SEARCH JSON string and adds
		 * them through the adapter rather than replacing the query criteria.
		 */
		public void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler,
				ClientTableDBDataAdapter emberTableAdapter, SearchType searchType) throws IllegalAccessError, JSONException {
			try {
				JSONObject searchRequest = tableRequestHandler.getTableIdentifier().getRequest();
				// SEARCH holds JSON as a string, so it is parsed again before SEARCH_DATA is read.
				JSONArray searchData = new JSONObject(searchRequest.getString("SEARCH")).getJSONArray("SEARCH_DATA");
				Criteria searchCriteria = null;
				  for (int i = 0; i < searchData.length(); i++) {
				        JSONObject currCondition = searchData.getJSONObject(i);
				        String columnId = currCondition.optString("ID", null);
				        String value = currCondition.optString("VALUE", null);

				        // Entries with a null or empty VALUE add no condition.
				        if (!(StringUtil.isNullOrEmpty(value))) {
				        	// column id has the form <TABLE>_<COLUMN>
				        	Integer firstOcc = columnId.indexOf("_");
				        	// The split happens at the first underscore only. For example,
				        	// "APFDiscUserVsAAAUser_APP_CONFIG_ID" gives table
				        	// "APFDiscUserVsAAAUser" and column "APP_CONFIG_ID". An ID without an
				        	// underscore makes substring throw, which the catch below handles.
				        	String tableName = columnId.substring(0, firstOcc);
					        String columnName = columnId.substring(firstOcc + 1, columnId.length());
					        // Each non-empty entry is ANDed onto the previous ones, so a row must
					        // contain every entered value in its own column.
					        searchCriteria = DBUtil.andCriteria(searchCriteria, new Criteria(Column.getColumn(tableName, columnName), StringUtil.formatCriteriaValue(value, QueryConstants.CONTAINS), QueryConstants.CONTAINS, false));
				        }
				  }
				emberTableAdapter.addCriteria(searchCriteria);
			   
			} catch (Exception e) {
				// Any parse or lookup failure is only logged at INFO, and the table is then
				// returned without these search filters.
				LOGGER.log(Level.INFO, "Exception while search Criteria", e);
			}

		}
	}
