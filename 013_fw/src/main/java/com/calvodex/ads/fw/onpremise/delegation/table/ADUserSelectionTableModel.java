/*
 * Serves the directory-user list behind a selection table. The rows come from
 * ADSADUserGeneralDetails, and only admins can open it. execute checks the caller before handing
 * the request to the base model, whose hooks here pick the columns, domain and search criteria, OU
 * filters and sort. The client keys OBJECT_ID and NAME are selected as OBJECT_GUID and
 * SAM_ACCOUNT_NAME, and postProcessResult renames them back. getDefaultCriteria stores the domain
 * name in a field that customizeSearchResults reads later, so one instance carries state between
 * the hooks of a request. When a refresh is asked for or the table is empty, finalizeSelectQuery
 * starts a user sync.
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
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;

import java.io.IOException;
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

public class ADUserSelectionTableModel extends ClientTableDBModel 
{
	private static Logger logger 	= Logger.getLogger(ADUserSelectionTableModel.class.getName());

	/**
	 * Domain name taken from the request by getDefaultCriteria. customizeSearchResults uses it to
	 * limit the AaaLogin lookup, so it holds the value from the last getDefaultCriteria call on
	 * this instance.
	 */
	private String domainName;
	 
	/**
	 * Only callers for whom TechnicianUtil.isAdmin returns true reach super.execute. A false
	 * result and an exception from the check end the same way: the response is reset and given
	 * status 7426. A failed check therefore never falls through to the table query.
	 */
	@Override
	public void execute(ClientRequestHandler requestHandler, JSONObject sourceJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode
	{
		try
		{
			if(!TechnicianUtil.isAdmin(requestHandler.getUserID()))
			{
				responseBuilder.reset();
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
				return;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception occured in ADSUserSelectionTableModel table request",e);
			responseBuilder.reset();
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			return;
		}
		super.execute(requestHandler, sourceJSON, responseBuilder);
	}
	/**
	 * Starts from the bare table; selectColumnsForTable supplies the columns.
	 */
	public SelectQuery getDefaultSelectQuery()
	{
		return new SelectQueryImpl(Table.getTable("ADSADUserGeneralDetails"));
	}

	/**
	 * Translates the client's requested columns to stored ones: OBJECT_ID is read from OBJECT_GUID
	 * and NAME from SAM_ACCOUNT_NAME, and any other column passes through unchanged. For example,
	 * a request for OBJECT_ID, NAME and DISPLAY_NAME selects OBJECT_GUID, SAM_ACCOUNT_NAME and
	 * DISPLAY_NAME. Pseudo columns have no database column and are added as dummies.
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
				cTableDataAdapter.addSelectColumn(Column.getColumn("ADSADUserGeneralDetails", "OBJECT_GUID"));
			}
			else if(cols.getColumnName().equals("NAME"))
			{
				cTableDataAdapter.addSelectColumn(Column.getColumn("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME"));
			}
			else
			{
				cTableDataAdapter.addSelectColumn(cols);
			}
		}
		cTableDataAdapter.addDummyColumns(fetchColumns.get("pseudo_columns"));
	}
	/**
	 * Limits rows to the requested domain and to rows whose IS_DELETED is 0. The domain can match
	 * either by the DOMAIN_ID looked up from the name or by the stored DOMAIN_NAME.
	 */
	@Override
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableHandler) throws BaseStatusCode
	{
		// Stored for customizeSearchResults, which filters AaaLogin by this name.
		domainName		= (String)tableHandler.getString("DOMAIN_NAME");	
		Criteria cri	= new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DOMAIN_ID"), ADSDomainHandler.getDomainId(domainName), 0);
		cri 			= cri.or(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
		// The and is applied to the result of the or, so the IS_DELETED check holds for both ways
		// of matching the domain.
		cri 			= cri.and(new Criteria(Column.getColumn("ADSADUserGeneralDetails", "IS_DELETED"), 0, 0));
		return cri;
	}
	protected SortColumn getDefaultSortColumn(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler)
			throws BaseStatusCode {
		return new SortColumn(Column.getColumn("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME"), true); 
	}
	/**
	 * Tries the search text against DISPLAY_NAME, and against SAM_ACCOUNT_NAME only for rows whose
	 * DISPLAY_NAME is null. Users with no display name can still be found by account name. The two
	 * tests are joined by OR and added to the adapter's criteria.
	 */
	protected void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableHandler, ClientTableDBDataAdapter tableDataAdapter, SearchType searchType) throws IllegalAccessError, JSONException 
	{
		String searchString	= tableHandler.getSQLSearchActionValue();
		Criteria displayName_crit = new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DISPLAY_NAME"), searchString, 12, false);
		Criteria namecri= DBUtil.andCriteria( new Criteria(Column.getColumn("ADSADUserGeneralDetails", "SAM_ACCOUNT_NAME"), searchString, 12, false), new Criteria(Column.getColumn("ADSADUserGeneralDetails", "DISPLAY_NAME"), null, 0, false));
		Criteria cri= DBUtil.orCriteria(displayName_crit,namecri );
		tableDataAdapter.addCriteria(cri);
		
	}
	/**
	 * Starts a sync of user data from the directory for the request's domain in two cases: when
	 * IS_REFRESH is set, or when a request that is neither a search nor OU-filtered found zero
	 * rows. For example, a first open of an empty table with no filters syncs, while an empty
	 * search result does not. Failures are only logged, so the method returns normally either way.
	 */
	public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableHandler,
			ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder)
	{
		try{
			if(tableHandler.getOptBoolean("IS_REFRESH") || (!tableHandler.getOptBoolean("IS_SEARCH_REQUEST") && tableDataAdapter.getTotalCount() == 0 && (!tableHandler.containsParameter("OU_CHILD_FILTER")) && !tableHandler.containsParameter("OU_PARENT_FILTER")))
			{
				String forestNameShort 		= ( String  ) tableHandler.getString("DOMAIN_NAME") ;
				// Credentials are merged over the domain details, then DOMAIN_ID is stored back as
				// a string before the sync call. A missing DOMAIN_ID throws here and lands in the
				// catch.
				Properties domainAuthProp	= ADSDomainHandler.getDomainCredentialValues(forestNameShort); 
				Properties domainProperties	= new ADSDomainHandler().getDetails(forestNameShort);
				domainProperties.putAll(domainAuthProp);
				domainProperties.put("DOMAIN_ID", domainProperties.get("DOMAIN_ID").toString());

				ADSyncHandler.synchronizeData(domainProperties,  new String[] {"user_report"},false,true,false,null,0,null); 
			}
		}
		catch(Exception exp)
		{
			logger.log(Level.INFO,"Exception occured while fetching users from AD" ,exp);
		}
	}
	/**
	 * Marks with isCheckedDisabled each row whose user already has an AaaLogin entry in the same
	 * domain. It reads the ADSADUserGeneralDetails_NAME key, which postProcessResult fills from
	 * SAM_ACCOUNT_NAME. Names are matched back case-insensitively through a map of lowercased name
	 * to row index: if AaaLogin holds jsmith and row 3 is JSmith, row 3 gets the flag. On any
	 * exception the array is returned as changed so far.
	 */
	@Override
	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableHandler, JSONArray resultArray)	throws BaseStatusCode 
	{
		try
		{
			
			// If two rows share a name that differs only in case, the map keeps the later row's
			// index, so only that row can be flagged.
			HashMap<String, Integer> fwUserMap	= new HashMap<String, Integer>();
			int i=0;
			String[] alreadyAdded = new String[resultArray.length()];
			for(int j=0;j<resultArray.length();j++)
			{
				JSONObject cJson= resultArray.getJSONObject(j);
				String name = (String) cJson.opt("ADSADUserGeneralDetails_NAME") ;
				
				// A row with a missing or empty display name shows its account name instead.
				if(!cJson.has("ADSADUserGeneralDetails_DISPLAY_NAME") || cJson.getString("ADSADUserGeneralDetails_DISPLAY_NAME").equals(""))
				{
					cJson.put("ADSADUserGeneralDetails_DISPLAY_NAME", name);
				}
				// i advances with j, so the array holds exactly one name per row for the AaaLogin
				// lookup.
				alreadyAdded[i++]=name;
				fwUserMap.put(name.toLowerCase(), j);
			}

			Criteria userCriteria	= new Criteria(Column.getColumn("AaaLogin","NAME"), alreadyAdded, 8);
			// Restricted to the domain stored by getDefaultCriteria, so logins of the same name in
			// other domains do not disable a row.
			userCriteria	= DBUtil.andCriteria(userCriteria, new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainName, 0));
			DataObject aaalgDObject = CommonUtil.getPersistence().get("AaaLogin",userCriteria);
			Iterator<Row> rows	= aaalgDObject.getRows("AaaLogin");
			while(rows.hasNext())
			{
				Row t	= rows.next();
				String name	=	(String)t.get("NAME");
				resultArray.getJSONObject(fwUserMap.get(name.toLowerCase())).put("isCheckedDisabled", true);
			}


		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Execption occured in processing ad user table respone",e);
		}
		return resultArray;
	}

	/**
	 * Undoes the renames from selectColumnsForTable on every row: OBJECT_GUID becomes OBJECT_ID
	 * and SAM_ACCOUNT_NAME becomes NAME, and the stored keys are removed. The client thus gets
	 * back the keys it asked for. A null array is returned as null. If a row lacks a key, get
	 * throws, the error is logged, and the array comes back with earlier rows already converted.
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
				cJson.put("ADSADUserGeneralDetails_OBJECT_ID", cJson.get("ADSADUserGeneralDetails_OBJECT_GUID"));
				cJson.put("ADSADUserGeneralDetails_NAME", cJson.get("ADSADUserGeneralDetails_SAM_ACCOUNT_NAME"));
				cJson.remove("ADSADUserGeneralDetails_OBJECT_GUID");
				cJson.remove("ADSADUserGeneralDetails_SAM_ACCOUNT_NAME");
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
	 * Builds the OU filter on the user's DISTINGUISHED_NAME, or returns null when neither
	 * OU_PARENT_FILTER nor OU_CHILD_FILTER has entries. Each parent name adds one term with
	 * comparator 11, and each child name adds one term built below, all joined by OR. Two parent
	 * names and one child name thus give three alternatives. The result starts as null and grows
	 * through DBUtil.orCriteria; on an exception, the criteria built so far is returned.
	 */
	protected Criteria getFilterCriteria(ClientRequestHandler elarequestHandler, ClientTableDBRequestHandler requestHandler) throws BaseStatusCode {
		JSONArray childOUNamesToFilter		= requestHandler.optJSONArray("OU_CHILD_FILTER");
		JSONArray parentOUNamesToFilter		= requestHandler.optJSONArray("OU_PARENT_FILTER");
		Criteria distinguishNameCriteria	= null; 
		try 
		{
			
			if(parentOUNamesToFilter!=null && !parentOUNamesToFilter.isEmpty())
			{
				for(int i=0; i<parentOUNamesToFilter.length(); i++)
				{
					distinguishNameCriteria 			= DBUtil.orCriteria(distinguishNameCriteria, new Criteria(Column.getColumn("ADSADUserGeneralDetails" , "DISTINGUISHED_NAME"), (String) parentOUNamesToFilter.get(i), 11));
				}
			}

			if(childOUNamesToFilter!=null && !childOUNamesToFilter.isEmpty())
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADOUGeneralDetails"));
				query.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "UNIQUE_ID"));
				query.addSelectColumn(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"));
				Criteria allOUcrit = null;
				for(int i=0;i<childOUNamesToFilter.length();i++)
				{
					allOUcrit = DBUtil.orCriteria(allOUcrit, new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"), childOUNamesToFilter.get(i), 11));
				}
				// OU rows are loaded once, then searched in memory for each child name through
				// getRows with a criteria.
				DataObject dO = CommonUtil.getPersistence().get(query);
				for(int i=0;i<childOUNamesToFilter.length();i++)
				{
					// Collects, for one child name, the exclusions and then the match that make up
					// its single term.
					Criteria distNameCrit = null;
					if(dO!=null)
					{
						Iterator<Row> childrenRows = dO.getRows("ADSADOUGeneralDetails",new Criteria(Column.getColumn("ADSADOUGeneralDetails", "DISTINGUISHED_NAME"), (String) childOUNamesToFilter.get(i), 11)		);
						while (childrenRows.hasNext())
						{
							Row r = childrenRows.next();
							String ouNmae = (String) r.get("DISTINGUISHED_NAME");
							// The chosen OU itself is skipped; each OU found under it adds an
							// exclusion joined with AND to the exclusions so far.
							if(!ouNmae.equals(childOUNamesToFilter.get(i)))
							{
								distNameCrit = DBUtil.andCriteria(distNameCrit, new Criteria(Column.getColumn("ADSADUserGeneralDetails" , "DISTINGUISHED_NAME"), ouNmae, 13));
							}
						}
					}
					// The child name's own match is joined with AND after the exclusions. The term
					// for one child name is therefore that match and none of the sub-OU ones.
					distNameCrit = DBUtil.andCriteria(distNameCrit, new Criteria(Column.getColumn("ADSADUserGeneralDetails" , "DISTINGUISHED_NAME"), (String) childOUNamesToFilter.get(i), 11));
					distinguishNameCriteria= DBUtil.orCriteria(distinguishNameCriteria, distNameCrit);
				}
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception while getting OU filtered user data: ", e);
		}
		return distinguishNameCriteria;
	}
}
