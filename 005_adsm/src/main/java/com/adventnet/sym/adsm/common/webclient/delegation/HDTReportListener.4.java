package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Builds report criteria for user and group attributes, domain and OU lookups, and column search.
 */
public class HDTReportListener 
{
	private ArrayList<String> nonADIAMAppDomains = new ArrayList<String>();
	/**
	 * Getting criterias for dynamic reports - custom condition from the view
	 *
	 *
	 * @param critJSON - input criteria json object as shown below
	 * @param tableNames - Table arraylist
	 *
	 * @return Criteria - return condition
	 */
	public Criteria getCriteria(JSONObject critJSON, ArrayList<String> tableNames)
	{
		Criteria criteria = null;
		try
		{
			/*
				Input format
					{
						"query": "Show me [Users].[Name] | [contains] [199] | [] ;; ;; and",
						"criteria": {
							"andOrID": "and",
							"value": "199",
							"attribId": "19006",
							"index": "",
							"matchCriteriaId": "1"
						}
					}
			*/
			if(critJSON.get("attribId")!=null && !critJSON.get("attribId").equals("null"))
			{
				// The JSON must hold attribId as an Integer; a string value throws
				// ClassCastException, which the catch below swallows, so the method returns null.
				Integer attribId = (Integer) critJSON.get("attribId");
				
				Row row = ReportAttributesUtil.getAttributeDetailsRow(attribId);
				if(row != null)
				{
					String tableName = (String) row.get("TABLE_NAME");
					String attribColumnName = (String) row.get("ATTRIB_COLUMN_NAME");
					
					Column column = Column.getColumn(tableName, attribColumnName);
					
					Integer matchCriteriaId = (Integer) critJSON.get("matchCriteriaId");
					
					String value = (String) critJSON.get("value");
					
					if(attribId.equals(19020)) // HDT role
					{
						/*
							To fetch the users tied to the given HDT roles:

							1. Fetch the ADMP_ROLE_ID of the roles whose names are in the comma separated value.

							2. Fetch the LOGIN_ID from 'ADMPUsersRoleMapping' where ADMP_ROLE_ID is in those role ids.

							3. The criteria is formed on AaaLogin.LOGIN_ID with those login ids.
						*/
						if(value!=null && !value.equals("")){
							String[] multiValueArr = value.split(",");

							criteria = new Criteria(column, multiValueArr, 8);
						}
						
						ArrayList<Long> list = new ArrayList<Long>();
						// When value is empty, criteria is still null at this point, so this
						// lookup runs without a name filter.
						DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows(tableName);
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get list of role_ids
								list.add((Long) r.get("ADMP_ROLE_ID"));
							}
							//Retriving login id
							criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), list.toArray(new Long[list.size()]), 8);
							// The list is reused for login ids, so the role ids are cleared first
							// to keep the two kinds of id apart.
							list.clear();
							
							DataObject dataObj1 = CommonUtil.getPersistence().get("ADMPUsersRoleMapping", criteria);
					
							if(!dataObj1.isEmpty())
							{
								Iterator ite1 = dataObj1.getRows("ADMPUsersRoleMapping");
								while(ite1.hasNext())
								{
									Row r = (Row) ite1.next();
									
									//To get list of login_ids
									list.add((Long) r.get("LOGIN_ID"));
								}
								
								//Criteria to fetch multiple logins 
								criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
							}
						}
					}
					else if(attribId.equals(19008)) // Domain name and Account name 
					{
						/*
							Fetch the users mapped to the given domain or to "All Domains".
							For non AD accounts the WAAD tenant mapping is used instead, matching the given account or "All Accounts".
							The criteria is formed on AaaLogin.LOGIN_ID with the fetched login ids.
						*/						
						String allDomains = "All Domains";
						
						if(value!=null && !value.equals("")){
							// Only values listed in nonADIAMAppDomains switch the lookup to the
							// WAAD tenant mapping, matching the given account or "All Accounts"
							// instead of "All Domains".
							if(nonADIAMAppDomains.contains(value)){
								attribColumnName = "WAAD_TENANT_ID";
								tableName = "ADMPUsersWAADAccountMapping";
								column = Column.getColumn(tableName, attribColumnName);
								allDomains = "All Accounts";
							}
							criteria = new Criteria(column, value, 0);
							criteria = criteria.or(new Criteria(column, allDomains, 0));
						}
						
						// A set is used because a user can match both the given domain row and the
						// "All Domains" row, and the login id should appear only once.
						HashSet list = new HashSet();
						DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows(tableName);
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get list of login_ids
								list.add((Long) r.get("LOGIN_ID"));
							}
						}
						//Criteria to fetch multiple logins 
						criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
					}
					else if(attribId.equals(19019)) // Location
					{
						if(value!=null && !value.equals("")){
							String[] multiValueArr = value.split(",");
							criteria = new Criteria(column, multiValueArr, ColumnFilterHandler.getComparator(matchCriteriaId));
						}
					}
					else if(attribId.equals(19010)) //OU Name
					{
						// For OU fetch the users mapped to the given OUs and the users from the role mapping joined with the OU mapping
						String domainName = null;
						if(critJSON.has("selectedDomain")){
							domainName = (String) critJSON.get("selectedDomain");
						}
						if(value!=null && !value.equals("")){
							String[] multiValue = value.split(";;;");
							criteria = new Criteria(column, multiValue, 8);
						}
						// This set collects login ids from both the OU lookup and the role-mapping
						// query below, so a user found by both is kept once.
						HashSet list = new HashSet();
						DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows(tableName);
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get the list of users tied to the OU
								list.add((Long) r.get("LOGIN_ID"));
							}
						}
						//Fetching users from the role mapping joined with the OU mapping
						SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
						query.addJoin(new Join("ADMPUsersRoleMapping", "ADMPUsersOUMapping",new String[]{ "LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
						// This selects joined rows whose ADMPUsersOUMapping.LOGIN_ID is null. It
						// overwrites the OU criterion, which has already been used above.
						criteria = new Criteria(Column.getColumn("ADMPUsersOUMapping","LOGIN_ID"),null,0);			
						Criteria domainCrit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), "All Domains", 0);
						// The domain filter ("All Domains" or the selected domain) is applied only
						// when selectedDomain was sent; without it every row matching the null
						// test is taken.
						if(domainName!=null) {
							domainCrit = domainCrit.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0));
							criteria = criteria.and(domainCrit);
						}
						
						query.addSelectColumn(Column.getColumn(null,"*"));
						query.setCriteria(criteria);

						dataObj = CommonUtil.getPersistence().get(query);
						
						if(!dataObj.isEmpty())
						{
							// Only the ADMPUsersRoleMapping side of the joined result is read for
							// login ids.
							Iterator ite = dataObj.getRows("ADMPUsersRoleMapping");
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get the list of role mapped users
								list.add((Long) r.get("LOGIN_ID"));
							}
						}
						//Criteria to fetch multiple logins 
						criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
					}
				}
			}
		}
		catch(Exception e)
		{
			// Every failure ends here, so the caller gets either null or whatever criteria was
			// built before the exception, never an exception.
			e.printStackTrace();
		}
		return criteria;
	}
	/**
	 * Getting criterias for dynamic reports - custom condition from the view
	 *
	 *
	 * @param critJSON - input criteria json object
	 * @param tableNames - Table arraylist
	 *
	 * @return Criteria - return condition
	 */
	public Criteria getCriteriaForADMPGroup(JSONObject critJSON, ArrayList<String> tableNames)
	{
		Criteria criteria = null;
		try
		{
			if(critJSON.get("attribId")!=null && !critJSON.get("attribId").equals("null"))
			{
				Integer attribId = (Integer) critJSON.get("attribId");
				
				Row row = ReportAttributesUtil.getAttributeDetailsRow(attribId);
				if(row != null)
				{
					String tableName = (String) row.get("TABLE_NAME");
					String attribColumnName = (String) row.get("ATTRIB_COLUMN_NAME");
					
					Column column = Column.getColumn(tableName, attribColumnName);
					
					Integer matchCriteriaId = (Integer) critJSON.get("matchCriteriaId");
					
					String value = (String) critJSON.get("value");
					
					if(attribId.equals(19020)) // HDT role
					{
						// Here value is not checked for null, so a missing value fails on split
						// and the method returns null through the catch.
						String[] multiValueArr = value.split(",");
						ArrayList<Long> list = new ArrayList<Long>();
						
						//Fetch role_id in which name they matches
						DataObject dataObj = CommonUtil.getPersistence().get(tableName, new Criteria(column, multiValueArr, 8));
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows(tableName);
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get list of role_ids
								list.add((Long) r.get("ADMP_ROLE_ID"));
							}
							criteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_ROLE_ID"), list.toArray(new Long[list.size()]), 8);
							list.clear();
							
							DataObject dataObj1 = CommonUtil.getPersistence().get("ADMPGroupsRoleMapping", criteria);
					
							if(!dataObj1.isEmpty())
							{
								Iterator ite1 = dataObj1.getRows("ADMPGroupsRoleMapping");
								while(ite1.hasNext())
								{
									Row r = (Row) ite1.next();
									
									//To get list of group_ids
									list.add((Long) r.get("GROUP_ID"));
								}
								
								//Criteria to fetch multiple groups 
								criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
							}
						}
					}
					else if(attribId.equals(19008)) // Domain name 
					{
						// Unlike the user version, an AD domain matches only its exact name here,
						// with no "All Domains" row. Only the non-AD branch adds "All Accounts".
						Criteria allAccountsCrit = null;
						if(value!=null && !value.equals("")){
							tableName = "ADMPGroupsRoleMapping";
							attribColumnName = "ADMP_DOMAIN_NAME";
							if(nonADIAMAppDomains.contains(value)){
								attribColumnName = "WAAD_TENANT_ID";
								tableName = "ADMPGroupWAADAccountMapping";
								column = Column.getColumn(tableName, attribColumnName);
								allAccountsCrit = new Criteria(Column.getColumn(tableName, attribColumnName), "All Accounts", 0);
							}
							criteria = new Criteria(Column.getColumn(tableName, attribColumnName), value, 0);
							
							// allAccountsCrit is set only in the non-AD branch, so the OR is
							// applied only to WAAD account lookups.
							if(allAccountsCrit != null){
								criteria = criteria.or(allAccountsCrit);
							}
							HashSet list = new HashSet();
							DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
							
							if(!dataObj.isEmpty())
							{
								Iterator ite = dataObj.getRows(tableName);
								while(ite.hasNext())
								{
									Row r = (Row) ite.next();
									
									//To get list of group_ids
									list.add((Long) r.get("GROUP_ID"));
								}
							}
							//Criteria to fetch multiple groups 
							criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
						}
					}
					else if(attribId.equals(19019)) // Location
					{
						String[] multiValueArr = value.split(",");
						// The column comes from ADMPGroupBasedHDT.DOMAIN_NAME rather than from the
						// attribute row, so the table and column looked up above are not used for
						// location.
						criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"), multiValueArr, ColumnFilterHandler.getComparator(matchCriteriaId));
					}
					else if(attribId.equals(19010)) //OU Name
					{
						//For OU fetch the groups mapped to the given OUs and the groups from the role mapping joined with the OU mapping
						String[] multiValue = value.split(";;;");
						// selectedDomain is read without a has() check, so a request without it
						// ends in the catch and returns null.
						String domainName = (String) critJSON.get("selectedDomain");
						// OU values are separated by ";;;", not commas, presumably because
						// distinguished names themselves contain commas. For example,
						// "OU=A,DC=x;;;OU=B,DC=x" gives two OUs.
						criteria = new Criteria(Column.getColumn("ADMPGroupsOUMapping", "DISTINGUISHED_NAME"), multiValue, 8);
						HashSet list = new HashSet();
						DataObject dataObj = CommonUtil.getPersistence().get("ADMPGroupsOUMapping", criteria);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows("ADMPGroupsOUMapping");
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get the list of groups tied to the OU
								list.add((Long) r.get("GROUP_ID"));
							}
						}
						//Fetching groups from the role mapping joined with the OU mapping
						SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupsRoleMapping"));
						query.addJoin(new Join("ADMPGroupsRoleMapping", "ADMPGroupsOUMapping",new String[]{ "GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
						criteria = new Criteria(Column.getColumn("ADMPGroupsOUMapping","GROUP_ID"), null,0);			
						// The domain filter is always applied here, matching only rows for the
						// selected domain, with no "All Domains" alternative.
						Criteria domainCrit = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_DOMAIN_NAME"), domainName, 0);			
						criteria = criteria.and(domainCrit);
						
						query.addSelectColumn(Column.getColumn(null,"*"));
						query.setCriteria(criteria);
						
						dataObj = CommonUtil.getPersistence().get(query);
						
						if(!dataObj.isEmpty())
						{
							Iterator ite = dataObj.getRows("ADMPGroupsRoleMapping");
							while(ite.hasNext())
							{
								Row r = (Row) ite.next();
								
								//To get the list of role mapped groups
								list.add((Long) r.get("GROUP_ID"));
							}
						}
						//Criteria to fetch multiple groups 
						criteria = new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), list.toArray(new Long[list.size()]), ColumnFilterHandler.getComparator(matchCriteriaId));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return criteria;
	}
	
	/**
	 * Getting criterias for dynamic reports - default condition from the view
	 *
	 *
	 * @param tableName - tablename
	 * @param columnName - columnname
	 * @param domainList - default value arraylist
	 *
	 *@return Criteria - return condition
	 */
	public Criteria getDefaultCriteria(String tableName, String columnName, ArrayList<String> domainList)
	{
		// An empty domainList yields a criterion over an empty array. A null list throws, since it
		// is not guarded.
		Criteria crit = new Criteria(Column.getColumn(tableName, columnName), domainList.toArray(new String[domainList.size()]), 8);
		return crit;
	}
	
	/**
	 * Getting default search criteria for column
	 *
	 */
	public Criteria getColumnSearchCriteria(HttpServletRequest request, JSONObject params, ArrayList totalColumnList)
	{
		Criteria searchCrit = null;
		try
		{
			String searchString = (String) params.get("searchText");
			
			// Search always uses the properties of attribute 19006, whatever columns are listed in
			// totalColumnList.
			Hashtable prop = ReportAttributeHandler.getInstance().getAttributeProps(Integer.toString(19006));
			String val = ReportResultUtil.getSearchString(searchString, (Integer)prop.get("ATTRIB_ID"));
			
			if(val!=null && !val.equalsIgnoreCase(""))
			{
				// The raw search text, not the processed value, is stored on the request.
				request.setAttribute("searchString", searchString);
				// The value is wrapped in '*' for a contains-style pattern, so "ann" becomes
				// "*ann*".
				val = "*"+val+"*";
				
				/*
					Matches the attribute column OR the AaaUser full name against the wildcard search pattern.
		 		 */
						
				searchCrit = new Criteria(Column.getColumn((String)prop.get("TABLE_NAME"), (String)prop.get("ATTRIB_COLUMN_NAME")), val, 2);
				// A row matches when either the attribute column or the AaaUser full name fits the
				// pattern.
				searchCrit = searchCrit.or(new Criteria(Column.getColumn("AaaUser", "FULL_NAME"), val, 2));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return searchCrit;
	}
	/**
	 * Getting default search criteria for column
	 *
	 */
	public Criteria getColumnSearchCriteriaForGroup(HttpServletRequest request, JSONObject params, ArrayList totalColumnList)
	{
		Criteria searchCrit = null;
		try
		{
			String searchString = (String) params.get("searchText");
			
			Hashtable prop = ReportAttributeHandler.getInstance().getAttributeProps(Integer.toString(19006));
			// The attribute lookup only feeds getSearchString here; the criterion itself is always
			// on ADSMGroupGeneralDetails.GROUP_NAME.
			String val = ReportResultUtil.getSearchString(searchString, (Integer)prop.get("ATTRIB_ID"));
			
			if(val!=null && !val.equalsIgnoreCase(""))
			{
				request.setAttribute("searchString", searchString);
				val = "*"+val+"*";
				
				/*
					Matches the group name against the wildcard search pattern.
		 		 */
						
				searchCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), val, 2);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return searchCrit;
	}
}
