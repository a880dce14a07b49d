/*
 * Backs a selectable table of Active Directory groups for one domain, read from
 * ADSADGroupGeneralDetails and sorted by group name. getDefaultCriteria stores the request's
 * domain id in a field, and customizeSearchResults later uses that field, so it depends on
 * getDefaultCriteria having run on the same instance. Column names are translated both ways:
 * selectColumnsForTable maps the client names OBJECT_ID and NAME onto OBJECT_GUID and GROUP_NAME,
 * and postProcessResult renames the result keys back. finalizeSelectQuery may pull groups from the
 * directory first, and customizeSearchResults sets isCheckedDisabled on rows whose GUID is already
 * in FwTechnicianGroupDetails.
 */
package com.calvodex.ads.fw.onpremise.delegation.table;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianGroupHandler;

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

public class ADGroupSelectionTableModel extends ClientTableDBModel
{
	private static Logger logger = Logger.getLogger(ADGroupSelectionTableModel.class.getName());
	/**
	 * Set from the request in getDefaultCriteria and read in customizeSearchResults to limit the
	 * technician-group lookup to this domain. It stays null, or keeps an earlier request's value,
	 * if reading DOMAIN_ID fails.
	 */
	private Long domainId;
	
	@Override
	public SelectQuery getDefaultSelectQuery()
	{
		SelectQuery adSelectGroupQuery = new SelectQueryImpl(Table.getTable("ADSADGroupGeneralDetails"));
		adSelectGroupQuery.addSelectColumn(new Column("ADSADGroupGeneralDetails", "OBJECT_GUID"));
		adSelectGroupQuery.addSelectColumn(new Column("ADSADGroupGeneralDetails", "GROUP_NAME"));
		adSelectGroupQuery.addSelectColumn(new Column("ADSADGroupGeneralDetails", "DESCRIPTION"));
		adSelectGroupQuery.addSortColumn(new SortColumn("ADSADGroupGeneralDetails", "GROUP_NAME", Boolean.TRUE));
        return adSelectGroupQuery;
	}
	@Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
    	try
    	{
    		// Only live groups of the requested domain are listed: DOMAIN_ID must match and
    		// IS_DELETED must be 0.
    		domainId = tableRequestHandler.getLong("DOMAIN_ID");
    		Criteria domainCriteria = new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
    		domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "IS_DELETED"), 0, QueryConstants.EQUAL));
    		return domainCriteria;
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "Exception while getting AD Group selection table data : ", e);
    	}
        // Reached only when building the domain criteria threw, so the listing falls back to the
        // base class's criteria with no domain filter from this class.
        return super.getDefaultCriteria(requestHandler, tableRequestHandler);
    }
	@Override
    public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) 
    {
    	try
    	{   
    	    // A directory sync runs either on an explicit refresh or on a plain (non-search) load
    	    // that found no stored groups. A search that matches nothing never triggers it.
    	    if((tableRequestHandler.getOptBoolean("IS_REFRESH")) || (!tableRequestHandler.getOptBoolean("IS_SEARCH_REQUEST") && tableDataAdapter.getTotalCount()==0))
    	    {
        	    String domainName = tableRequestHandler.getString("DOMAIN_NAME");
        	    Properties generalDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
                Properties domainDetails = new ADSDomainHandler().getDetails(domainName);
                // Credential values are merged over the domain details, so a key present in both
                // takes the credential value.
                domainDetails.putAll(generalDetails);
                // DOMAIN_ID is stored again as a String before the Properties are handed to the
                // sync and removal handlers.
                domainDetails.put("DOMAIN_ID",domainDetails.get("DOMAIN_ID").toString());
                // Only the "group" object type is synchronised for this domain.
                ADSyncHandler.synchronizeData(domainDetails,new String[]{"group"},false,true,false,null,0,null);
                // Runs after the sync, against the same domain details.
                CentralisedTechnicianGroupHandler.getInstance().handleTechnicianGroupRemovalFromAD(domainDetails);
    	    }
    	}
    	catch(Exception e)
    	{
    		// Sync failures are logged at INFO and swallowed, so the table still returns whatever
    		// is stored.
    		logger.log(Level.INFO, "Exception occured while fetching groups from AD",e);
    	}
    }
	@Override
    public JSONArray postProcessResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray jsonarray) throws BaseStatusCode, JSONException 
    {   
    	try
        {
    		if(jsonarray == null)
                return null;
            for(int i=0; i<jsonarray.length(); i++)
    		{
    			JSONObject data = jsonarray.getJSONObject(i);
    			// A group with no description gets "-" in place of the missing key.
    			if(!data.has("ADSADGroupGeneralDetails_DESCRIPTION"))
    			{
    				data.put("ADSADGroupGeneralDetails_DESCRIPTION", "-");
    			}
    			// Renames the database keys to the client keys that selectColumnsForTable maps
    			// back. For example, {"..._OBJECT_GUID":"g1","..._GROUP_NAME":"Admins"} becomes
    			// {"..._OBJECT_ID":"g1","..._NAME":"Admins","..._DESCRIPTION":"-"}. If get throws
    			// on a missing key, rows before it are already renamed and the rest are returned
    			// unchanged.
    			data.put("ADSADGroupGeneralDetails_OBJECT_ID", data.get("ADSADGroupGeneralDetails_OBJECT_GUID"));
    			data.put("ADSADGroupGeneralDetails_NAME", data.get("ADSADGroupGeneralDetails_GROUP_NAME"));
    			data.remove("ADSADGroupGeneralDetails_OBJECT_GUID");
    			data.remove("ADSADGroupGeneralDetails_GROUP_NAME");
    		}
            return jsonarray;
        }
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "Exception while post processing AD Group selection table data : ", e);
    	}
    	return jsonarray;
    }
	@Override
    public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
    {
        ClientTableDBRequestHandler clientRequestHandler = (ClientTableDBRequestHandler) tableRequestHandler;
        ClientTableDBDataAdapter clientTableDBDataAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
        Map<String, ArrayList<Column>> columnsList = clientRequestHandler.getAllSQLColumns();
        for(Column aliasColumn : columnsList.get("original_columns"))
        {
        	// Translates client column names to the real columns; any other requested column is
        	// selected as given.
        	if(aliasColumn.getColumnName().equals("OBJECT_ID")) {
        		clientTableDBDataAdapter.addSelectColumn(Column.getColumn("ADSADGroupGeneralDetails", "OBJECT_GUID"));
        	}
        	else if(aliasColumn.getColumnName().equals("NAME"))
        	{
        		clientTableDBDataAdapter.addSelectColumn(Column.getColumn("ADSADGroupGeneralDetails", "GROUP_NAME"));
        	}
        	else clientTableDBDataAdapter.addSelectColumn(aliasColumn);
        }
        // Pseudo columns have no database column and are only added as dummy columns.
        clientTableDBDataAdapter.addDummyColumns(columnsList.get("pseudo_columns"));
    }
	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler,JSONArray result) throws BaseStatusCode 
	{
		try
		{
			// Maps each GUID to its row index so matches from the database can be flagged in
			// place. If a GUID occurs twice, only its last index is kept.
			Map<String, Integer> groupGUIDSet = new HashMap<>();
			String[] groupGUIDList = new String[result.length()];
			for(int i=0;i<result.length();i++)
			{
				JSONObject group = result.getJSONObject(i);
				// Reads the renamed OBJECT_ID key that postProcessResult produces, not
				// OBJECT_GUID.
				String groupGUID = (String)group.opt("ADSADGroupGeneralDetails_OBJECT_ID");
				groupGUIDList[i] = groupGUID;
				groupGUIDSet.put(groupGUID, i);
			}
			Criteria crit = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"),groupGUIDList,QueryConstants.IN);
			// Uses the domainId field stored by getDefaultCriteria.
			crit = DBUtil.andCriteria(crit,new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("FwTechnicianGroupDetails", crit);
			Iterator itr = dataObj.getRows("FwTechnicianGroupDetails");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				String objectId = (String) row.get("GROUP_GUID");
				// For example, with rows [g1, g2, g3] where only g2 is a stored technician group,
				// row index 1 gets isCheckedDisabled=true.
				JSONObject user = result.getJSONObject(groupGUIDSet.get(objectId));
				user.put("isCheckedDisabled",true);
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and the result is returned with whatever flags were already
			// set.
			logger.log(Level.INFO,"Execption occured in processing ad user table respone",e);
		}
		return result;
	}
	@Override
	protected void addSearchCriteria(ClientRequestHandler request, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter dataAdapter, SearchType searchType) throws IllegalAccessError, JSONException
	{
		String searchValue = tableRequestHandler.getSQLSearchActionValue();
		// Whatever the search type, the search only matches group names containing the typed
		// value.
		Criteria criteria = new Criteria(Column.getColumn("ADSADGroupGeneralDetails", "GROUP_NAME"),searchValue,QueryConstants.CONTAINS,false);
		dataAdapter.addCriteria(criteria);
	}

}
