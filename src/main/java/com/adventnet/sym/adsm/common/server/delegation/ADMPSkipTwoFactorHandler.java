/*
 * Manages the set of user logins and groups for which two-factor authentication is skipped. The
 * set is kept as ADSMTechnicianTFAStatus rows whose LOGIN_ID holds a prefixed key ("LOGINID_<id>"
 * or "GROUPID_<id>") with STATUS 1. The listing methods build picker data from AaaLogin/AaaUser
 * and from ADMPGroupBasedHDT joined to group details; getHDTSSearchCriteria supplies the column
 * filters. getHDTDetails writes TOTAL_COUNT, and sometimes resets PAGE, in the shared query object
 * that getHDTNavigation then reads, so it must run first. saveSkipTFAConfig drops keys of vanished
 * records and replaces all STATUS 1 rows in one transaction. isSkipTwoFactorAuthEnabled checks a
 * login directly, then through its groups.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state: every member is static, and each query opens and closes its own connection.
 */
public class ADMPSkipTwoFactorHandler
{


	/**
	 * Checks whether two-factor authentication is skipped for the given login,
	 * either directly or through one of its groups.
	 */

	public static boolean isSkipTwoFactorAuthEnabled(String loginname,String domainName)
	{
		// Stays false when the login is unknown or any step throws, because the catch below only
		// prints.
		boolean isSkipTwoFactorEnabled = false;

		try
		{
			Long loginID = getLoginId(loginname,domainName);

			// No login row for this name and domain pair means nothing is skipped, so the status
			// table is not queried.
			if(loginID == null)
			{
				return isSkipTwoFactorEnabled;
			}

			String techLoginID = "LOGINID_" + loginID;
			ArrayList<String> groupID = new ArrayList<>();

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTechnicianTFAStatus"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMTechnicianTFAStatus", "LOGIN_ID"), "LOGINID_" + loginID, QueryConstants.EQUAL);
			// The OR fetches the login's own key row together with every group-key row in one
			// query, so a single pass over the rows decides both the direct case and the group
			// case.
			criteria = criteria.or(new Criteria(Column.getColumn("ADSMTechnicianTFAStatus", "LOGIN_ID"), "GROUPID_*", QueryConstants.LIKE));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if(!dataObject.isEmpty())
			{
				Iterator rows = dataObject.getRows("ADSMTechnicianTFAStatus");

				while (rows.hasNext())
				{
					Row row = (Row) rows.next();

					String tfaLoginID = String.valueOf(row.get("LOGIN_ID"));

					// A direct match returns at once, which skips the group-membership lookup.
					if (techLoginID.equals(tfaLoginID))
					{
						isSkipTwoFactorEnabled = true;
						return isSkipTwoFactorEnabled;
					}

					if(tfaLoginID.startsWith("GROUPID"))
					{
						// Splitting "GROUPID_42" on "_" gives ["GROUPID", "42"], so index 1 is the
						// group ID as a string.
						String groupids[] = tfaLoginID.split("_", 0);
						groupID.add(groupids[1]);
					}
				}

				// Group keys only count if the login appears in LoginIDvsADMPGroupMapping for one
				// of the collected group IDs.
				ArrayList<Long> groupBasedHDTLoginIDs = getGroupHDTLoginIds(groupID);

				if (groupBasedHDTLoginIDs.contains(loginID))
				{
					isSkipTwoFactorEnabled = true;
				}

			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return isSkipTwoFactorEnabled;
	}

	/**
	 * This method to get the request login ID
	 *
	 * @param loginName
	 * @param domainName
	 * @return  LoginID
	 */

	private static Long getLoginId(String loginName,String domainName)
	{
		DataSet dataSet = null;
		Connection connection = null;
		Long id = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));

			Criteria cri = new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainName, QueryConstants.EQUAL,false);
			// Both the domain and the name must match for a row to be selected.
			cri = cri.and(new Criteria(Column.getColumn("AaaLogin","NAME"), loginName, QueryConstants.EQUAL,false)) ;
			query.setCriteria(cri);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			// Only the first matching row is read; any further rows are ignored.
			if (dataSet.next())
			{
				id = (Long) dataSet.getValue("LOGIN_ID");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on both success and failure, so the connection is released even when the query
			// throws.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return id;
	}

	/**
	 * Returns one page of the user and group details for listing, and stores the total count in the query parameters.
	 */
	public static JSONArray getHDTDetails(JSONObject queryParams)
	{
		ArrayList hdts = new ArrayList();
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		DataSet dataSet = null;
		Connection connection = null;
		JSONArray hdt = null;
		// optString yields an empty string when FILTER is absent. That value matches neither
		// branch below, so the list stays empty.
		String filterValue = queryParams.optString("FILTER");

		try
		{
			boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			// With "All", users are added before groups, so page slices run across the combined
			// list in that order.
			if (filterValue.equals("All") || filterValue.equals("Users"))
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
				// The left join keeps logins that have no AaaUser row; their user columns come
				// back null.
				Join join = new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
				query.addJoin(join);
				query.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME"));
				query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
				query.addSelectColumn(Column.getColumn("AaaUser", "EMAIL_ADDRESS"));
				query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
				query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));

				Criteria cri = getHDTSSearchCriteria(queryParams, "USERS");
				if (cri != null)
				{
					query.setCriteria(cri);
				}

				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);

				while (dataSet.next())
				{
					JSONObject hdtDetails = new JSONObject();
					// IDs use the same prefixed key format that saveSkipTFAConfig stores, so
					// selections from this list can be saved back unchanged.
					hdtDetails.put("ID", "LOGINID_"+dataSet.getValue("LOGIN_ID"));
					hdtDetails.put("FULL_NAME", EscapeUtil.htmlEscape((String)dataSet.getValue("FULL_NAME")));
					hdtDetails.put("NAME", EscapeUtil.htmlEscape((String)dataSet.getValue("NAME")));

					if(dataSet.getValue("EMAIL_ADDRESS") == null) {
						hdtDetails.put("EMAIL_ADDRESS", "-");
					}
					else {
						hdtDetails.put("EMAIL_ADDRESS", dataSet.getValue("EMAIL_ADDRESS"));
					}

					// The localized display name replaces the stored domain only when the
					// ZMONIT_ENABLED parameter is true and the domain equals the fixed string,
					// ignoring case.
					if(dataSet.getValue("DOMAINNAME").toString().equalsIgnoreCase("ADManager Plus Authentication") && isZMONITEnabled)
					{
						hdtDetails.put("DOMAINNAME", rb.getString("admp.common.zmonit_admp_disp_name"));
					}
					else{
						hdtDetails.put("DOMAINNAME", dataSet.getValue("DOMAINNAME"));
					}
					hdtDetails.put("IMG_CLASS", "icn-user-gray");
					hdts.add(hdtDetails);
				}
				// Closed inside the branch because the Groups branch reassigns both variables to a
				// new connection. The finally block then closes only the last pair.
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}

			if (filterValue.equals("All") || filterValue.equals("Groups"))
			{
				Table baseTable = Table.getTable("ADMPGroupBasedHDT");
				Table joinTable = Table.getTable("ADSMGroupGeneralDetails");
				SelectQuery hdtGroupquery = new SelectQueryImpl(baseTable);
				// The inner join keeps only groups that have a general-details row with the same
				// OBJECT_GUID.
				hdtGroupquery.addJoin(new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN));
				hdtGroupquery.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"));
				hdtGroupquery.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "DOMAIN_NAME"));
				hdtGroupquery.addSelectColumn(Column.getColumn("ADMPGroupBasedHDT", "OBJECT_GUID"));
				hdtGroupquery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
				hdtGroupquery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME"));
				hdtGroupquery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
				hdtGroupquery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
				hdtGroupquery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "EMAIL_ADDRESS"));

				Criteria cri = getHDTSSearchCriteria(queryParams, "GROUPS");
				if (cri != null)
				{
					hdtGroupquery.setCriteria(cri);
				}

				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(hdtGroupquery, connection);

				while(dataSet.next())
				{
					JSONObject groupData = new JSONObject();
					groupData.put("ID", "GROUPID_"+dataSet.getValue("GROUP_ID"));
					// Group names and account names are HTML-escaped, like the user names
					// above.
					groupData.put("FULL_NAME", EscapeUtil.htmlEscape((String)dataSet.getValue("GROUP_NAME")));
					groupData.put("NAME", EscapeUtil.htmlEscape((String)dataSet.getValue("SAM_ACCOUNT_NAME")));
					if(dataSet.getValue("EMAIL_ADDRESS") == null) {
						groupData.put("EMAIL_ADDRESS", "-");
					}
					else {
						groupData.put("EMAIL_ADDRESS", dataSet.getValue("EMAIL_ADDRESS"));
					}
					if(dataSet.getValue("DOMAIN_NAME").toString().equalsIgnoreCase("ADManager Plus Authentication") && isZMONITEnabled)
					{
						groupData.put("DOMAINNAME", rb.getString("admp.common.zmonit_admp_disp_name"));
					}
					else{
						groupData.put("DOMAINNAME", dataSet.getValue("DOMAIN_NAME"));
					}
					groupData.put("IMG_CLASS", "icn-group-gray");
					hdts.add(groupData);
				}
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}

			// PAGE is 1-based. For example, RECORDS_PER_PAGE 20 and PAGE 3 give fromIndex 41; with
			// 45 items, toIndex is capped at 45 and subList(40, 45) returns five items.
			int range = queryParams.getInt("RECORDS_PER_PAGE");
			Integer pageNav = queryParams.getInt("PAGE");
			int fromIndex = (range * pageNav) - range + 1;

			// A page past the end falls back to page 1. For example, 30 items with PAGE 3 give
			// fromIndex 41, which is above 30, so items 1 to 20 are returned and PAGE is rewritten
			// to 1. With no items, the result is subList(0, 0), an empty array.
			if (fromIndex > hdts.size())
			{
				fromIndex = 1;
				queryParams.put("PAGE", 1);
			}

			Integer toIndex = fromIndex + range - 1;
			if (hdts.size() < toIndex)
			{
				toIndex = hdts.size();
			}
			hdt = new JSONArray(hdts.subList(fromIndex - 1, toIndex));
			Integer totalCount = hdts.size();
			// The total is written back into queryParams, where getHDTNavigation reads it.
			queryParams.put("TOTAL_COUNT",totalCount);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return hdt;
	}

	public static JSONObject getHDTNavigation(JSONObject queryParams)
	{
		JSONObject navigation = new JSONObject();
		try
		{
			// Missing values read as 0 through optInt.
			int rowCount = queryParams.optInt("RECORDS_PER_PAGE");
			int page = queryParams.optInt("PAGE");
			int totalCount = queryParams.optInt("TOTAL_COUNT");

			// START_COUNT is always 1, and END_COUNT is the page size capped at the total. For
			// example, 50 per page with 12 items gives END_COUNT 12 and forces PAGE to 1.
			int endCount = rowCount;
			if(totalCount < endCount)
			{
				endCount = totalCount;
				page = 1;
			}

			navigation.put("PAGE",page);
			navigation.put("START_COUNT",1);
			navigation.put("RECORDS_PER_PAGE",rowCount);
			navigation.put("END_COUNT",endCount);
			navigation.put("TOTAL_COUNT",totalCount);

			JSONArray rowConfig = new JSONArray();

			// These are the fixed page-size choices offered to the client.
			rowConfig.put(10);
			rowConfig.put(20);
			rowConfig.put(50);
			rowConfig.put(100);
			navigation.put("RECORDS_PER_PAGE_OPTIONS",rowConfig);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return navigation;
	}

	public static JSONObject getHDTFilter(JSONObject queryParams)
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject filter = new JSONObject();
		try
		{
			String filterValue = queryParams.optString("FILTER");

			if (filterValue != null)
			{
				// Echoes the current filter so the client can show it as selected.
				filter.put("FILTER", filterValue);
			}
			else {
				filter.put("FILTER", "All");
			}
			// Options are listed as All, Users, Groups, and their keys are the exact FILTER values
			// that getHDTDetails tests.
			JSONArray filterOptions = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("name", rb.getString("admp.search.search_attribute.all"));
			obj.put("key", "All");
			filterOptions.put(obj);
			obj = new JSONObject();
			obj.put("name", rb.getString("admp.common.attrib_disp_name.users"));
			obj.put("key", "Users");
			filterOptions.put(obj);
			obj = new JSONObject();
			obj.put("name", rb.getString("admp.mgmt.grp_mgmt.common.search_text.groups"));
			obj.put("key", "Groups");
			filterOptions.put(obj);

			filter.put("FILTER_OPTIONS", filterOptions);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return filter;
	}

	/**
	 * Returns the login IDs mapped to the given group IDs.
	 */

	public static ArrayList<Long> getGroupHDTLoginIds(ArrayList<String> groupid)
	{
		ArrayList<Long> loginId = new ArrayList<Long>();
		DataSet dataSet = null;
		Connection connection = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("LoginIDvsADMPGroupMapping"));
			query.addSelectColumn(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"));

			// Matches every mapping row whose GROUP_ID is in the list. A login mapped to several
			// of these groups is added once per row.
			Criteria crit = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "GROUP_ID"), groupid.toArray(), QueryConstants.IN);
			query.setCriteria(crit);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);

			while (dataSet.next())
			{
				loginId.add((Long) dataSet.getValue("LOGIN_ID"));

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return loginId;
	}


	public static Criteria getHDTSSearchCriteria(JSONObject searchObj,String key)
	{
		// Stays null when no SEARCH_* key is present, and callers then leave their query
		// unfiltered.
		Criteria searchCri = null;
		HashMap<String, String[]> searchCriteriaTableColumnMapping = new HashMap<String, String[]>();
		// each entry: user table, user column, group table, group column
		searchCriteriaTableColumnMapping.put("SEARCH_NAME", new String[]{"AaaUser", "FULL_NAME","ADSMGroupGeneralDetails","GROUP_NAME"});
		searchCriteriaTableColumnMapping.put("SEARCH_LOGIN_NAME", new String[]{"AaaLogin", "NAME","ADSMGroupGeneralDetails","SAM_ACCOUNT_NAME"});
		searchCriteriaTableColumnMapping.put("SEARCH_EMAIL_ID", new String[]{"AaaUser", "EMAIL_ADDRESS","ADSMGroupGeneralDetails", "EMAIL_ADDRESS"});
		searchCriteriaTableColumnMapping.put("SEARCH_DOMAIN_NAME", new String[]{"AaaLogin", "DOMAINNAME","ADMPGroupBasedHDT", "DOMAIN_NAME"});
		String filterValue = searchObj.optString("FILTER");

		for (Map.Entry<String, String[]> entry : searchCriteriaTableColumnMapping.entrySet())
		{
			if (searchObj.has(entry.getKey()))
			{
				Criteria cri = getSearchCriteria(searchObj.optString(entry.getKey()), entry.getValue(), filterValue,key);
				// Criteria from several keys are ANDed together, so the map's iteration order does
				// not change the result.
				searchCri = searchCri == null ? cri : searchCri.and(cri);
			}
		}
		return searchCri;
	}

	public static Criteria getSearchCriteria(String searchObj, String[] tableDeatils,String filterValue,String key)
	{
		Criteria cri = new Criteria();
		// Indexes 0 and 1 give the user table and column, and indexes 2 and 3 give the group pair.
		// If neither test holds, the empty Criteria built above is returned.
		if(filterValue.equals("Users") || key == "USERS")
		{
			cri = new Criteria(Column.getColumn(tableDeatils[0], tableDeatils[1]), searchObj, QueryConstants.CONTAINS, false);
		}
		else if (filterValue.equals("Groups") || key == "GROUPS")
		{
			cri = new Criteria(Column.getColumn(tableDeatils[2], tableDeatils[3]), searchObj, QueryConstants.CONTAINS, false);
		}
		return cri;
	}

	public static String getLoginNames(JSONArray skiptfalist)
	{
			DataSet dataSet = null;
			Connection connection = null;
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			Long id = null;
			ArrayList<String> loginID = new ArrayList<String>();
			ArrayList<String> groupID = new ArrayList<String>();
			String name = "";
		try{
			// Entries carrying neither prefix are ignored.
			for(int i=0; i<skiptfalist.length(); i++)
			{
				String ids = skiptfalist.getString(i);
				if(ids.startsWith("LOGINID")) {
					String loginids[] = ids.split("_", 0);
					loginID.add(loginids[1]);
				}
				else if (ids.startsWith("GROUPID")) {
					String groupids[] = ids.split("_", 0);
					groupID.add(groupids[1]);
				}
			}

			for(String logind : loginID)
			{
				SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
				query.addSelectColumn(Column.getColumn("AaaLogin","NAME"));
				// A non-numeric ID makes parseInt throw; the catch prints it, and the names
				// gathered so far are still returned.
				Criteria cri = new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), Integer.parseInt(logind), QueryConstants.EQUAL,false);
				query.setCriteria(cri);
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);

				while (dataSet.next())
				{
					// Login names come before group names. For example, two logins and one group
					// give "alice; bob; admins; ", trimmed on return to "alice; bob; admins".
					name += (String) dataSet.getValue("NAME")+ "; ";
				}
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}

			for(String groupid : groupID) {
				Table baseTable = Table.getTable("ADMPGroupBasedHDT");
				Table joinTable = Table.getTable("ADSMGroupGeneralDetails");
				SelectQuery hdtGroupquery = new SelectQueryImpl(baseTable);
				hdtGroupquery.addJoin(new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN));
				Criteria cri = new Criteria(Column.getColumn("ADMPGroupBasedHDT","GROUP_ID"), Integer.parseInt(groupid), QueryConstants.EQUAL,false);
				hdtGroupquery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
				hdtGroupquery.setCriteria(cri);

				relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(hdtGroupquery, connection);

				while (dataSet.next()) {
					name += (String) dataSet.getValue("GROUP_NAME") + "; ";
				}
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		// drop the trailing "; " separator
		return StringUtils.substring(name,0,-2);
	}


	public static void saveSkipTFAConfig(JSONArray loginIDs)
	{
		try
		{
			// Keys whose login or group no longer exists, or that lack either prefix, are dropped
			// before anything is written.
			loginIDs = filterDeletedTechnicians(loginIDs);
			ArrayList techLoginIDs = FcJSONUtility.getJsonArrayAsList(loginIDs);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

			// An empty selection writes nothing and leaves the existing rows in place;
			// deleteTfaTechnicians is the method that removes them.
			if (!techLoginIDs.isEmpty())
			{
				for (Object techLoginID : techLoginIDs)
				{
					String loginID = String.valueOf(techLoginID);
					Row row = new Row("ADSMTechnicianTFAStatus");
					row.set("LOGIN_ID", loginID);
					// STATUS 1 is the value that the delete below, getTFASkippedIDs and
					// deleteTfaTechnicians all filter on.
					row.set("STATUS", 1);
					dataObject.addRow(row);
				}
				// Old rows are deleted only after the new rows are built. The delete and the add run
				// in one transaction, so a failed add keeps the old rows.
				DataAccess.getTransactionManager().begin();
				try
				{
					CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMTechnicianTFAStatus", "STATUS"), 1, QueryConstants.EQUAL));
					CommonUtil.getPersistence().add(dataObject);
					DataAccess.getTransactionManager().commit();
				}
				catch (Exception e)
				{
					DataAccess.getTransactionManager().rollback();
					// Rethrown after the rollback so that the outer catch reports it; the caller
					// still sees no exception.
					throw e;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static JSONArray getTFASkippedIDs()
	{
		JSONArray loginIDs = new JSONArray();
		try
		{
			// Returns the stored keys as strings, in the same prefixed form that getHDTDetails
			// uses for IDs.
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTechnicianTFAStatus"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMTechnicianTFAStatus", "STATUS"), 1, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			if(!dataObject.isEmpty())
			{
				Iterator rows = dataObject.getRows("ADSMTechnicianTFAStatus");

				while (rows.hasNext())
				{
					Row row = (Row) rows.next();
					loginIDs.put(String.valueOf(row.get("LOGIN_ID")));
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return loginIDs;
	}

	public static JSONArray filterDeletedTechnicians(JSONArray loginIDs) {
		// Rebuilt from the rows found in the database, not from the input, so keys of deleted
		// records vanish. Logins come before groups in the result.
		JSONArray consolidatedLoginIds = new JSONArray();
		try {
			ArrayList<String> userLoginIDs = new ArrayList<String>();
			ArrayList<String> groupIDs = new ArrayList<String>();
			for (int i = 0; i < loginIDs.length(); i++) {
				String ids = loginIDs.getString(i);
				if (ids.startsWith("LOGINID")) {
					String loginids[] = ids.split("_", 0);
					userLoginIDs.add(loginids[1]);
				} else if (ids.startsWith("GROUPID")) {
					String groupids[] = ids.split("_", 0);
					groupIDs.add(groupids[1]);
				}
			}
			DataObject dataObject =  CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), userLoginIDs.toArray(), QueryConstants.IN));
			if(!dataObject.isEmpty())
			{
				Iterator rows = dataObject.getRows("AaaLogin");
				while (rows.hasNext())
				{
					Row row = (Row) rows.next();
					// The key is rebuilt from the stored LOGIN_ID, so it matches the
					// "LOGINID_<id>" format used elsewhere.
					consolidatedLoginIds.put("LOGINID_"+row.get("LOGIN_ID"));
				}
			}
			dataObject =  CommonUtil.getPersistence().get("ADMPGroupBasedHDT", new Criteria(Column.getColumn("ADMPGroupBasedHDT", "GROUP_ID"), groupIDs.toArray(), QueryConstants.IN));
			if(!dataObject.isEmpty()) {
			Iterator rows = dataObject.getRows("ADMPGroupBasedHDT");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				// The key is rebuilt from the stored GROUP_ID in the "GROUPID_<id>" format.
				consolidatedLoginIds.put("GROUPID_"+row.get("GROUP_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return consolidatedLoginIds;
	}

	public static void deleteTfaTechnicians(){
		try {
			// Unlike the other methods, a failure here reaches the caller, wrapped in a
			// RuntimeException.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMTechnicianTFAStatus", "STATUS"), 1, QueryConstants.EQUAL));
		} catch (DataAccessException e) {
			throw new RuntimeException(e);
		}
	}

}
