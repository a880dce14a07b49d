/*
 * Backs a selectable table of Active Directory organizational units for one domain, read from
 * ADSADOUGeneralDetails and sorted by name. getDefaultCriteria stores the request's domain id in a
 * field that customizeSearchResults reuses for its technician-group lookup. The OU's GUID reaches
 * the client as OBJECT_ID: selectColumnsForTable maps that name onto OBJECT_GUID, and
 * postProcessResult renames the key back. getFilterCriteria limits rows to requested OUs or to
 * subtrees under requested parents. Rows whose GUID is already in FwTechnicianGroupDetails are
 * marked isCheckedDisabled.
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

public class ADOUSelectionTableModel extends ClientTableDBModel
{
	private static Logger logger = Logger.getLogger(ADOUSelectionTableModel.class.getName());
	/**
	 * A primitive, so it stays 0 if getDefaultCriteria fails before assigning it, and
	 * customizeSearchResults then queries domain id 0.
	 */
	private long domainId;
	
	@Override
	public SelectQuery getDefaultSelectQuery()
	{
	  	SelectQuery adSelectOUQuery = new SelectQueryImpl(Table.getTable("ADSADOUGeneralDetails"));
		adSelectOUQuery.addSelectColumn(new Column("ADSADOUGeneralDetails", "OBJECT_GUID"));
		adSelectOUQuery.addSelectColumn(new Column("ADSADOUGeneralDetails", "NAME"));
		adSelectOUQuery.addSelectColumn(new Column("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"));
		adSelectOUQuery.addSortColumn(new SortColumn("ADSADOUGeneralDetails", "NAME", Boolean.TRUE));
        return adSelectOUQuery;	
    }
   
    @Override
    protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
    	try
    	{
    		// Only OUs of the requested domain with IS_DELETED 0 are listed.
    		domainId = tableRequestHandler.getLong("DOMAIN_ID");
    		Criteria domainCriteria = new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
    		domainCriteria = domainCriteria.and(new Criteria(Column.getColumn("ADSADOUGeneralDetails", "IS_DELETED"), 0, QueryConstants.EQUAL));
    		return domainCriteria;
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.SEVERE, "Exception while getting AD Group selection table data : ", e);
    	}
        // Reached only when building the domain criteria threw; the base class criteria are used
        // and this class adds no domain filter.
        return super.getDefaultCriteria(requestHandler, tableRequestHandler);
    }

    @Override
    public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) 
    {
    	try
    	{
    		// The sync runs on an explicit refresh, or on a non-search load that returned no
    		// stored OUs. An empty search result does not trigger it.
    		if((tableRequestHandler.getOptBoolean("IS_REFRESH")) || (!tableRequestHandler.getOptBoolean("IS_SEARCH_REQUEST") && tableDataAdapter.getTotalCount()==0))
    		{
	    		String domainName = tableRequestHandler.getString("DOMAIN_NAME");
	    	    Properties generalDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
	            Properties domainDetails = new ADSDomainHandler().getDetails(domainName);
	            // Credential values overwrite any domain detail with the same key. DOMAIN_ID is
	            // then stored again as a String.
	            domainDetails.putAll(generalDetails);
	            domainDetails.put("DOMAIN_ID",domainDetails.get("DOMAIN_ID").toString());
	            // Synchronises only the "organizationalUnit_report" object type, then runs the
	            // technician-group removal handler with the same details.
	            ADSyncHandler.synchronizeData(domainDetails,new String[]{"organizationalUnit_report"},false,true,false,null,0,null);
	            CentralisedTechnicianGroupHandler.getInstance().handleTechnicianGroupRemovalFromAD(domainDetails);
	        }
    	}
    	catch(Exception e)
    	{
    		// Errors are logged at INFO and ignored, so the stored rows are still listed.
    		logger.log(Level.INFO, "Exception occured while fetching OU from AD",e);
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
    			// Only the GUID key is renamed; NAME and DISTINGUISHED_NAME keep their database
    			// keys. A row lacking OBJECT_GUID makes get throw, which leaves later rows
    			// unrenamed.
    			data.put("ADSADOUGeneralDetails_OBJECT_ID", data.get("ADSADOUGeneralDetails_OBJECT_GUID"));
    			data.remove("ADSADOUGeneralDetails_OBJECT_GUID");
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
        	// OBJECT_ID is the only client name translated; every other requested column is
        	// selected unchanged.
        	if(aliasColumn.getColumnName().equals("OBJECT_ID")) {
        		clientTableDBDataAdapter.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "OBJECT_GUID"));
        	}
        	else clientTableDBDataAdapter.addSelectColumn(aliasColumn);
        }
        // Pseudo columns are added as dummy columns, not selected from the table.
        clientTableDBDataAdapter.addDummyColumns(columnsList.get("pseudo_columns"));
    }
	
    @Override
    protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
        JSONArray childOUNames = tableRequestHandler.optJSONArray("OU_CHILD_FILTER");
        JSONArray parentOUNames = tableRequestHandler.optJSONArray("OU_PARENT_FILTER");
        // Starts as null and each clause is ORed onto it. When both filters are absent or empty,
        // null is returned.
        Criteria ouCriteria = null;
        if(childOUNames != null && !childOUNames.isEmpty())
        {   
        	// Child filter: exact distinguished-name matches against the whole list.
        	ouCriteria = DBUtil.orCriteria(ouCriteria,new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"),childOUNames.toList().toArray(),QueryConstants.IN));
        }
        if(parentOUNames != null && !parentOUNames.isEmpty())
        {
        	for(int i=0;i<parentOUNames.length();i++)
        	{
        		// Parent filter: a DN ending with the parent's DN matches that OU and every OU
        		// beneath it. For example, child ["OU=A,DC=x"] with parent ["OU=P,DC=x"] gives DN
        		// IN (OU=A,DC=x) OR DN ends with OU=P,DC=x.
        		ouCriteria = DBUtil.orCriteria(ouCriteria, new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"),(String)parentOUNames.get(i),QueryConstants.ENDS_WITH));
        	}
        }
        return ouCriteria;
    }
    
    @Override
	public JSONArray customizeSearchResults(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, JSONArray result) throws BaseStatusCode 
	{
		try
		{
			// Maps each OU GUID to its row index, keeping only the last index when a GUID repeats.
			Map<String, Integer> groupGUIDSet = new HashMap<>();
			String[] groupGUIDList = new String[result.length()];
			for(int i=0;i<result.length();i++)
			{
				JSONObject group = result.getJSONObject(i);
				String groupGUID = (String)group.opt("ADSADOUGeneralDetails_OBJECT_ID");
				groupGUIDList[i] = groupGUID;
				groupGUIDSet.put(groupGUID, i);
			}
			// OU GUIDs are looked up in the same GROUP_GUID column used for groups, restricted to
			// the domainId set by getDefaultCriteria.
			Criteria crit = new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"),groupGUIDList,QueryConstants.IN);
			crit = DBUtil.andCriteria(crit,new Criteria(Column.getColumn("FwTechnicianGroupDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("FwTechnicianGroupDetails", crit);
			Iterator itr = dataObj.getRows("FwTechnicianGroupDetails");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				String objectId = (String) row.get("GROUP_GUID");
				// Each stored match marks its row, e.g. rows [o1, o2] with o1 stored sets
				// isCheckedDisabled=true on index 0.
				JSONObject user = result.getJSONObject(groupGUIDSet.get(objectId));
				user.put("isCheckedDisabled",true);
			}
		}
		catch(Exception e)
		{
			// On failure the result is returned with any flags already set.
			logger.log(Level.INFO,"Execption occured in processing ad user table respone",e);
		}
		return result;
	}
}
