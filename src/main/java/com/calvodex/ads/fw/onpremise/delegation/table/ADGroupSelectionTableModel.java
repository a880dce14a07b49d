/*
 * Serves the AD group selection table for one domain, listing ADSADGroupGeneralDetails rows of
 * that domain that are not deleted, sorted by group name. The client's OBJECT_ID and NAME columns
 * map onto the stored OBJECT_GUID and GROUP_NAME columns when selecting and searching, and
 * postProcessResult renames the result keys back. On a refresh, or when a non-search request finds
 * no rows, groups are first synchronized from Active Directory. getDefaultCriteria stores the
 * domain id on the instance, and customizeSearchResults later uses it to flag groups already
 * recorded in FwTechnicianGroupDetails.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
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
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADGroupSelectionTableModel extends ClientTableDBModel {

	private static Logger logger = Logger.getLogger(ADGroupSelectionTableModel.class.getName());
	private Long domainId;

	/**
	 * The GROUP_NAME sort gives alphabetical order, and these stored column names are the ones
	 * selectColumnsForTable substitutes for the client names.
	 */
	public SelectQuery getDefaultSelectQuery() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADGroupGeneralDetails"));
		selectQuery.addSelectColumn(new Column("ADSADGroupGeneralDetails", "OBJECT_GUID"));
		selectQuery.addSelectColumn(new Column("ADSADGroupGeneralDetails", "GROUP_NAME"));
		selectQuery.addSelectColumn(new Column("ADSADGroupGeneralDetails", "DESCRIPTION"));
		selectQuery.addSortColumn(new SortColumn("ADSADGroupGeneralDetails", "GROUP_NAME", Boolean.TRUE));
		return selectQuery;
	}

	/**
	 * DOMAIN_ID must be in the request. If reading it throws, the parent's default criteria is
	 * returned with no domain or IS_DELETED filter, and domainId keeps its earlier value.
	 */
	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler clientRequestHandler,
			ClientTableDBRequestHandler clientTableDBRequestHandler) throws BaseStatusCode {
		try {
			// Kept on the instance because customizeSearchResults needs the same domain to look up
			// technician groups.
			this.domainId = clientTableDBRequestHandler.getLong("DOMAIN_ID");
			Criteria criteria = new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "DOMAIN_ID"), this.domainId,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "IS_DELETED"), 0,
					0));
			return criteria;
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while getting AD Group selection table data : ", exception);
			return super.getDefaultCriteria(clientRequestHandler, clientTableDBRequestHandler);
		}
	}

	public void finalizeSelectQuery(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter,
			ResponseBuilder responseBuilder) {

		try {
			// Because && binds tighter than ||, sync runs when IS_REFRESH is true, or when the
			// request is not a search and the total count is 0. A search with no results triggers
			// it only when IS_REFRESH is set. Any failure is logged at INFO and the table is still
			// served.
			if ((baseClientTableRequestHandler.getOptBoolean("IS_REFRESH"))
					|| (!baseClientTableRequestHandler.getOptBoolean("IS_SEARCH_REQUEST"))
							&& (clientTableDataAdapter.getTotalCount() == 0L)) {
				String domainName = baseClientTableRequestHandler.getString("DOMAIN_NAME");
				Properties domainProperties = ADSDomainHandler.getDomainCredentialValues(domainName);
				Properties domainDetails = new ADSDomainHandler().getDetails(domainName);
				// Credential values are merged over the domain details, and DOMAIN_ID is rewritten
				// as a string before the group-only sync receives them.
				domainDetails.putAll(domainProperties);
				domainDetails.put("DOMAIN_ID", domainDetails.get("DOMAIN_ID").toString());
				ADSyncHandler.synchronizeData(domainDetails, new String[] { "group" }, false, true, false, null, 0,
						null);
			}
		} catch (Exception e) {
			 logger.log(Level.INFO, "Exception occured while fetching groups from AD",e);
		}
		
	}

	/**
	 * Renames keys in place: a row {OBJECT_GUID: g1, GROUP_NAME: Sales} with no description
	 * becomes {OBJECT_ID: g1, NAME: Sales, DESCRIPTION: "-"}, each key keeping the
	 * ADSADGroupGeneralDetails_ prefix. If a row lacks OBJECT_GUID or GROUP_NAME, get throws and
	 * the error is logged. Later rows then stay unrenamed, but the array is still returned.
	 */
	public JSONArray postProcessResult(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler, ClientTableDataAdapter clientTableDataAdapter,
			ResponseBuilder responseBuilder, JSONArray resultJSONArray) throws BaseStatusCode, JSONException {
		try {
			if (resultJSONArray == null) {
				return null;
			}
			for (int index = 0; index < resultJSONArray.length(); index++) {
				JSONObject jsonObject = resultJSONArray.getJSONObject(index);
				if (!jsonObject.has("ADSADGroupGeneralDetails_DESCRIPTION")) {
					jsonObject.put("ADSADGroupGeneralDetails_DESCRIPTION", "-");
				}
				jsonObject.put("ADSADGroupGeneralDetails_OBJECT_ID", jsonObject.get("ADSADGroupGeneralDetails_OBJECT_GUID"));
				jsonObject.put("ADSADGroupGeneralDetails_NAME", jsonObject.get("ADSADGroupGeneralDetails_GROUP_NAME"));

				jsonObject.remove("ADSADGroupGeneralDetails_OBJECT_GUID");
				jsonObject.remove("ADSADGroupGeneralDetails_GROUP_NAME");
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception while post processing AD Group selection table data : ", exception);
		}

		return resultJSONArray;
	}

	/**
	 * Replaces the client columns OBJECT_ID and NAME with their stored counterparts and passes the
	 * others through unchanged. Pseudo columns are added as dummy columns rather than selected.
	 */
	@Override
	public void selectColumnsForTable(ClientRequestHandler clientRequestHandler,
			BaseClientTableRequestHandler baseClientTableRequestHandler,   ClientTableDataAdapter clientTableDataAdapter)
			throws BaseStatusCode, JSONException {
		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) baseClientTableRequestHandler;
		ClientTableDBDataAdapter clientTableDBDataAdapter = (ClientTableDBDataAdapter) (Object) clientTableDataAdapter;
		Map<String, ArrayList<Column>> allColumns = tableHandler.getAllSQLColumns();
		for (Column column : allColumns.get("original_columns")) {
			if (column.getColumnName().equals("OBJECT_ID")) {
				clientTableDBDataAdapter.addSelectColumn(Column.getColumn("ADSADGroupGeneralDetails", "OBJECT_GUID"));
			} else if (column.getColumnName().equals("NAME")) {
				clientTableDBDataAdapter.addSelectColumn(Column.getColumn("ADSADGroupGeneralDetails", "GROUP_NAME"));
			} else {
				clientTableDBDataAdapter.addSelectColumn(column);
			}
		}
		clientTableDBDataAdapter.addDummyColumns(allColumns.get("pseudo_columns"));
	}

	 /**
	  * Reads the OBJECT_ID key that postProcessResult writes and keeps a GUID-to-index map, so
	  * each matching FwTechnicianGroupDetails row flags its own result row. If GUIDs repeat, the
	  * map keeps the last index, so only that row is flagged.
	  */
	 @Override
	 public JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler,
	    		BaseClientTableRequestHandler baseClientTableRequestHandler,
	    		JSONArray resultJsonArray) throws BaseStatusCode{
	    	try {
		    		Map<String,Integer> map = new HashMap<>();
		    		String[] objects = new String[resultJsonArray.length()];
		    		for(int i=0;i<resultJsonArray.length();i++) {
		    			JSONObject jsonObject = resultJsonArray.getJSONObject(i);
		    			String objectGUID = (String) jsonObject.opt("ADSADGroupGeneralDetails_OBJECT_ID");
		    			objects[i]=objectGUID;
		    			map.put(objectGUID, i);
		    		}
		    		// groups already assigned as technician groups cannot be selected again
		    		Criteria userCriteria = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), objects, 8);
		    		// Uses the domainId stored by getDefaultCriteria on this instance, so that
		    		// method must have run first for the lookup to match the listed domain.
		    		userCriteria = DBUtil.andCriteria(userCriteria, new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), this.domainId, 0));
		    		
		    		DataObject dataObject = CommonUtil.getPersistence().get("FwTechnicianGroupDetails",userCriteria );
		    		Iterator iterator = dataObject.getRows("FwTechnicianGroupDetails");
		    		while(iterator.hasNext()) {
		    			String groupGUID = (String)((Row)iterator.next()).get("GROUP_GUID");
		    			resultJsonArray.getJSONObject(map.get(groupGUID)).put("isCheckedDisabled", true);
		    		}	    	
	    	} catch (Exception e) {
				logger.log(Level.INFO, "Execption occured in processing ad user table respone", e);
			}
	    	
	    	return resultJsonArray;
	    	
	    }

	
	  /**
	   * Whatever search type is asked, the search value is matched only against GROUP_NAME, the
	   * stored column behind the client's NAME column.
	   */
	  protected void addSearchCriteria(ClientRequestHandler requestHandler,
	            ClientTableDBRequestHandler clientTableDBRequestHandler,
	            ClientTableDBDataAdapter clientTableDBDataAdapter,
	            SearchType searchType) throws IllegalAccessError, JSONException {
	        String searchValue = clientTableDBRequestHandler.getSQLSearchActionValue();
	        Criteria criteria = new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "GROUP_NAME"), searchValue, 12, false);
	        clientTableDBDataAdapter.addCriteria(criteria);
	    }

}
