/*
 * Serves the OU list behind a selection table, read from ADSADOUGeneralDetails and scoped to one
 * domain id from the request. getDefaultSelectQuery fixes the columns and sort order.
 * selectColumnsForTable reads the client key OBJECT_ID from OBJECT_GUID, and postProcessResult
 * renames it back. getDefaultCriteria stores the domain id in a field that customizeSearchResults
 * later reads to flag OUs already present as GROUP_GUID in FwTechnicianGroupDetails.
 * finalizeSelectQuery starts an OU sync on refresh or when a non-search request finds nothing.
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

public class ADOUSelectionTableModel extends ClientTableDBModel 
{

	private static Logger logger = Logger.getLogger(ADOUSelectionTableModel.class.getName());

	/**
	 * Set from the request by getDefaultCriteria. If reading it fails, the field keeps its earlier
	 * value (0 on a new instance), and customizeSearchResults filters with that.
	 */
	private long domainId;
	/**
	 * Default query with OBJECT_GUID, NAME and DISTINGUISHED_NAME, sorted by NAME.
	 */
	public SelectQuery getDefaultSelectQuery() {
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSADOUGeneralDetails"));
		sq.addSelectColumn(new Column("ADSADOUGeneralDetails", "OBJECT_GUID"));
		sq.addSelectColumn(new Column("ADSADOUGeneralDetails", "NAME"));
		sq.addSelectColumn(new Column("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"));
		sq.addSortColumn(new SortColumn("ADSADOUGeneralDetails", "NAME", Boolean.TRUE));
		return sq;
	}

	/**
	 * Limits rows to the request's DOMAIN_ID and to IS_DELETED 0. If reading the id or building
	 * the criteria throws, the error is logged and the base class's default criteria is used
	 * instead.
	 */
	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableHandler) throws BaseStatusCode
	{
		try
		{
			domainId		= tableHandler.getLong("DOMAIN_ID");

			Criteria domainCri		= new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DOMAIN_ID"), domainId, 0);
			domainCri				= domainCri.and(new Criteria(Column.getColumn("ADSADOUGeneralDetails", "IS_DELETED"), 0, 0));
			return domainCri;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while getting AD Group selection table data : ", e);
		}
		return super.getDefaultCriteria(requestHandler, tableHandler);
	}
	/**
	 * Syncs OU data for the request's domain when IS_REFRESH is set or a non-search request found
	 * zero rows; unlike the user table, OU filters do not block the sync. Credentials are merged
	 * over the domain details, and DOMAIN_ID is stored back as a string first. Errors are only
	 * logged.
	 */
	public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableHandler,
			ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder)
	{
		try{
			if(tableHandler.getOptBoolean("IS_REFRESH") || (!tableHandler.getOptBoolean("IS_SEARCH_REQUEST") && tableDataAdapter.getTotalCount() == 0))
			{
				String forestNameShort 		= tableHandler.getString("DOMAIN_NAME") ;
				Properties domainAuthProp	= ADSDomainHandler.getDomainCredentialValues(forestNameShort); 
				Properties domainProperties	= new ADSDomainHandler().getDetails(forestNameShort);
				domainProperties.putAll(domainAuthProp);
				domainProperties.put("DOMAIN_ID", domainProperties.get("DOMAIN_ID").toString());

				ADSyncHandler.synchronizeData(domainProperties,  new String[] {"organizationalUnit_report"}, false, true, false, null, 0, null); 
			}
		}
		catch(Exception exp)
		{
			logger.log(Level.INFO,"Exception occured while fetching OU from AD" ,exp);
		}

	}

	/**
	 * Renames OBJECT_GUID to OBJECT_ID on every row and drops the stored key. A null array is
	 * returned as null. If a row lacks the key, the error is logged and earlier rows stay
	 * converted.
	 */
	public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableHandler,
			ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray resultArray) throws BaseStatusCode, JSONException 
	{
		try
		{
			if(resultArray == null)
			{
				return null;
			}
			
			for(int i=0; i<resultArray.length(); i++)
			{
				JSONObject cJson 	= resultArray.getJSONObject(i);
				cJson.put("ADSADOUGeneralDetails_OBJECT_ID", cJson.get("ADSADOUGeneralDetails_OBJECT_GUID"));
				cJson.remove("ADSADOUGeneralDetails_OBJECT_GUID");
			}
			

			return resultArray;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while post processing AD Group selection table data : ", e);
		}
		return resultArray;
	}

	/**
	 * Only OBJECT_ID is swapped, for OBJECT_GUID; other requested columns are selected as given.
	 */
	@Override	
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException 
	{
		ClientTableDBRequestHandler cTableHandler 	= (ClientTableDBRequestHandler) tableHandler;
		ClientTableDBDataAdapter cTableDataAdapter	= (ClientTableDBDataAdapter) tableDataAdapter;
		
		Map<String, ArrayList<Column>> fetchColumns	= cTableHandler.getAllSQLColumns();
		
		for(Column cols : fetchColumns.get("original_columns"))
		{
			if(cols.getColumnName().equals("OBJECT_ID"))
			{
				cTableDataAdapter.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "OBJECT_GUID"));
			}
			else
			{
				cTableDataAdapter.addSelectColumn(cols);
			}
		}
		cTableDataAdapter.addDummyColumns(fetchColumns.get("pseudo_columns"));  //pseudo columns are column headers that do not exist in the database-table schema.
	}
	/**
	 * Filters on the OU's own DISTINGUISHED_NAME. All child names go into one criterion with
	 * comparator 8, each parent name adds a comparator 11 term, and all are joined by OR. Returns
	 * null when neither list has entries.
	 */
	protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode 
	{
		JSONArray childOUNamesToFilter		= requestHandler.optJSONArray("OU_CHILD_FILTER");
		JSONArray parentOUNamesToFilter		= requestHandler.optJSONArray("OU_PARENT_FILTER");
		Criteria distinguishNameCriteria	= null; 
		
		if(childOUNamesToFilter!=null && !childOUNamesToFilter.isEmpty())
		{
			distinguishNameCriteria 			= DBUtil.orCriteria(distinguishNameCriteria, new Criteria(Column.getColumn("ADSADOUGeneralDetails" , "DISTINGUISHED_NAME"), childOUNamesToFilter.toList().toArray(), 8));
		}

		if(parentOUNamesToFilter!=null && !parentOUNamesToFilter.isEmpty())
		{
			for(int i=0; i<parentOUNamesToFilter.length(); i++)
			{
				distinguishNameCriteria 			= DBUtil.orCriteria(distinguishNameCriteria, new Criteria(Column.getColumn("ADSADOUGeneralDetails" , "DISTINGUISHED_NAME"), (String) parentOUNamesToFilter.get(i), 11));
			}
		}
		
		return distinguishNameCriteria;
	}
	/**
	 * Sets isCheckedDisabled on each row whose OBJECT_ID appears as a GROUP_GUID in
	 * FwTechnicianGroupDetails for the stored domain id. It reads ADSADOUGeneralDetails_OBJECT_ID,
	 * the key postProcessResult writes. GUIDs are mapped to row indexes and matched exactly, with
	 * no change of case: a stored GUID equal to row 4's OBJECT_ID flags row 4. Exceptions are
	 * logged, and the array is returned as changed so far.
	 */
	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableHandler, JSONArray resultArray) throws BaseStatusCode {

		try
		{
			Map<String, Integer> domainIndexMap	= new HashMap<String, Integer>();
			String[] domainObjectGUIDs   	= new String[resultArray.length()];
			
			for(int i=0;i<resultArray.length();i++){
				JSONObject cJson		= resultArray.getJSONObject(i);
				String domainObjectGUID	= (String)cJson.opt("ADSADOUGeneralDetails_OBJECT_ID");
				domainObjectGUIDs[i]	= domainObjectGUID;
				domainIndexMap.put(domainObjectGUID, i);
			}
			
			Criteria domaincriteria	= new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), domainObjectGUIDs, 8);
			// The domain id comes from the field set in getDefaultCriteria.
			domaincriteria			= DBUtil.andCriteria(domaincriteria, new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), domainId, 0));
			
			DataObject notifictionObj   = CommonUtil.getPersistence().get("FwTechnicianGroupDetails", domaincriteria);
			Iterator<Row> rows          = notifictionObj.getRows("FwTechnicianGroupDetails");
			while(rows.hasNext()){
				Row row                 = rows.next();
				String domainObjectGUID	=	(String) row.get("GROUP_GUID");
				resultArray.getJSONObject(domainIndexMap.get(domainObjectGUID)).put("isCheckedDisabled", true);
			}
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Execption occured in processing ad user table respone",e);
		}
		return resultArray;
	}


}
