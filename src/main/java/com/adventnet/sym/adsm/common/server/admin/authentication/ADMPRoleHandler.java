/*
 * Static helpers that read and write role definitions, the action ids granted to each role,
 * user-to-role mappings, and the tab and method catalogs tied to those action ids. Reads use
 * cached persistence, direct persistence, or raw RelationalAPI queries. Writes build a DataObject
 * of rows and persist it in one call; saveADMPRole and updateADMPRole both pass their action
 * arrays through the updateDO overloads, which add one permission row per action and skip
 * duplicates. Nearly every method catches any Exception, prints it and returns its starting value
 * (an empty collection, "", null, or true); updateADMPRole is the only method that rethrows.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPRoleHandler {
	/**
	 * Reads the three tables once and then matches rows in memory for each role, so there is no
	 * extra query per role. Name and description are passed through rb.getString, so the stored
	 * values act as resource keys. If an exception occurs partway through, the roles built so far
	 * are still returned.
	 */
	public static ArrayList getADMPRoles(AdventNetResourceBundle rb)
	{
		ArrayList admpRoleList = new ArrayList();
		try{
        // A null Row argument fetches every row of the table, so roles, mappings and logins are
        // all loaded in full from the cache.
        DataObject dataObject = CommonUtil.getCachedPersistence().get("ADMPRoles",(Row) null);
        DataObject usersRoleObj1 = CommonUtil.getCachedPersistence().get("ADMPUsersRoleMapping",(Row)null);
        DataObject AaaLOgin = CommonUtil.getCachedPersistence().get("AaaLogin",(Row)null);
        
		Iterator ite = dataObject.getRows("ADMPRoles");
		while(ite.hasNext())
		{
			Row row = (Row) ite.next();
			 Hashtable roleDetailsHash = new Hashtable();
			Long roleid= (Long) row.get("ADMP_ROLE_ID");
			roleDetailsHash.put("ADMP_ROLE_ID",roleid);
			roleDetailsHash.put("ADMP_ROLE_NAME",rb.getString((String)row.get("ADMP_ROLE_NAME")));
			roleDetailsHash.put("ADMP_ROLE_DESCRIPTION",rb.getString((String)row.get("ADMP_ROLE_DESCRIPTION")));
			ArrayList<String> userNamesList = getUserNamesForRoleID(usersRoleObj1,AaaLOgin,roleid);
			roleDetailsHash.put("ADMP_ROLE_USERS", userNamesList);
			admpRoleList.add(roleDetailsHash);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return admpRoleList;
	}
	/**
	 * return - List of user names mapped to the role id passed.
	 */
	public static ArrayList<String> getUserNamesForRoleID(DataObject usersRoleObj,DataObject AaaLOgin,Long roleID)
	{
		ArrayList<String> usersNameList = new ArrayList<String>();
		try
		{
			// no users are listed for role 10000
			if(!roleID.equals(10000L))
			{
				// The filter runs on the preloaded DataObject passed in, not on the database, so
				// the caller decides how fresh the mapping data is.
				Criteria criteria =  new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), roleID, 0);
				Iterator ite = usersRoleObj.getRows("ADMPUsersRoleMapping",criteria);
				while(ite.hasNext())
				{
					Row row = (Row) ite.next();
					Long loginID = (Long)row.get("LOGIN_ID");
					criteria =  new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0);
					// If a mapped LOGIN_ID has no AaaLogin row, row is null and the next line
					// throws. The catch below then returns the names gathered before that point.
					row = AaaLOgin.getRow("AaaLogin",criteria);
					// The same login can appear in several mapping rows for one role, so names are
					// added only once, in first-seen order.
					if(!usersNameList.contains((String)row.get("NAME")))
					{
						usersNameList.add((String)row.get("NAME"));
					}
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return usersNameList;
	}
	/**
	 * Rows are fetched for one module with ascending METHOD_ID order, and the same
	 * TOTAL_METHODS_COLUMNS array is used both to select and to extract values. A column added to
	 * that array therefore appears in each returned entry.
	 */
	public static ArrayList getTotalMethodsForModule(Long moduleId)
	{
		ArrayList returnList =  new ArrayList();
		try{
			Table table = Table.getTable("ADMPTotalMethods");
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn("ADMPTotalMethods", "MODULE_ID"),
					moduleId,0);
			query.setCriteria(criteria);
			ArrayList cols = new ArrayList();
			for(String selCol: ADMPAuthUtil.TOTAL_METHODS_COLUMNS){
				cols.add(Column.getColumn("ADMPTotalMethods",selCol));
			}
			query.addSelectColumns(cols);
			query.addSortColumn(new SortColumn(Column.getColumn("ADMPTotalMethods", "METHOD_ID"),true));
			DataObject DObj = CommonUtil.getPersistence().get(query);
			returnList = CommonUtil.getList(DObj, ADMPAuthUtil.TOTAL_METHODS_COLUMNS, "ADMPTotalMethods");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return returnList;
	}
	public static boolean isRoleExists(String roleName)
	{
		// Starts as true and is cleared only when the lookup succeeds and finds no row, so a
		// failed query reports that the role exists.
		boolean isRoleExist = true;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), roleName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPRoles",criteria);
			if(dataObject.isEmpty())
			{
				isRoleExist = false;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return isRoleExist;
	}
	/**
	 * The role row and all its permission rows go into one DataObject and are persisted by a
	 * single add. Any failure is printed and swallowed, so the caller is not told whether the role
	 * was saved.
	 */
	public static void saveADMPRole(String ADMP_ROLE_NAME,String ADMP_ROLE_DESCRIPTION,String[] actions,String userActions[]) {
		UniqueValueHolder admpRoleId = null;
		try{
			DataObject dataObject =  CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADMPRoles");
			row.set("ADMP_ROLE_NAME",ADMP_ROLE_NAME);
			row.set("ADMP_ROLE_DESCRIPTION",ADMP_ROLE_DESCRIPTION);
			row.set("CREATION_TIME",System.currentTimeMillis());
			row.set("MODIFIED_TIME",System.currentTimeMillis());
			// Before the add, the new row's id is a UniqueValueHolder rather than a Long. updateDO
			// sets that same holder on each permission row, so they refer to the id the role row
			// receives when it is added.
			admpRoleId = (UniqueValueHolder)row.get("ADMP_ROLE_ID");
			dataObject.addRow(row);
			updateDO(dataObject,admpRoleId, actions);
			updateDO(dataObject, admpRoleId, userActions);
			CommonUtil.getPersistence().add(dataObject);
		}catch(Exception e){
			
			e.printStackTrace();
		}		
	}
	
	/**
	 * Rewrites the role's name, description and modified time, then replaces its whole permission
	 * set: it deletes every ADMPRolePermissions row for the role and adds rows rebuilt from both
	 * arrays. An unknown role id leaves row null, and the resulting exception is rethrown as a
	 * RuntimeException.
	 */
	public static void updateADMPRole(Long ADMP_ROLE_ID,String ADMP_ROLE_NAME, 
									String ADMP_ROLE_DESCRIPTION, String[] actions, String userActions[])
	{
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), ADMP_ROLE_ID, 0);
			
			DataObject updateDataObject = CommonUtil.getPersistence().get("ADMPRoles",criteria);
			Row row = updateDataObject.getRow("ADMPRoles");	
			row.set("ADMP_ROLE_NAME", ADMP_ROLE_NAME);
			row.set("ADMP_ROLE_DESCRIPTION", ADMP_ROLE_DESCRIPTION);
			row.set("MODIFIED_TIME",System.currentTimeMillis());
			updateDataObject.updateRow(row);
			CommonUtil.getPersistence().update(updateDataObject);
			//deleting the existing permissions of the role
			DataObject addDataObject =  CommonUtil.getPersistence().constructDataObject();
			criteria =  new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), ADMP_ROLE_ID, 0);
			// The delete must run before the add, or the old permission rows would remain
			// alongside the new ones.
			CommonUtil.getPersistence().delete(criteria);
			updateDO(addDataObject,ADMP_ROLE_ID, actions);
			updateDO(addDataObject, ADMP_ROLE_ID, userActions);
			CommonUtil.getPersistence().add(addDataObject);
		}catch(Exception e)
		{
			e.printStackTrace();		
			throw new RuntimeException(e);
		}
	}
	/**
	 * Adds one ADMPRolePermissions row per action string, and findRow skips any pair already in
	 * obj. For example, with {"1220","1043"}: 1220 first adds 1043 and then 1220, and the later
	 * "1043" is found and skipped. A string that is not a number fails only its own iteration. A
	 * null element throws at equals, outside the try, so it ends the loop and reaches the caller.
	 */
	private static void updateDO(DataObject obj,Object ADMPRoleID,String act[])
	{
		if(act == null)
		{
			return;
		}
		for(String action:act)
		{
			if((action.equals("1220")||action.equals("1222")))
			{
				// actions 1220 and 1222 also need action 1043
				updateDO(obj,ADMPRoleID, "1043");
			}
			try{
				Row row  = new Row("ADMPRolePermissions");
				row.set("ADMP_ROLE_ID", ADMPRoleID);
				row.set("ACTION_ID", Long.parseLong(action));
				if(obj.findRow(row)==null)
				{
					obj.addRow(row);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Single-action form of the loop body above, used for the extra action that 1220 and 1222
	 * bring in. It has its own try, so a failure here does not stop the caller's loop.
	 */
	private static void updateDO(DataObject obj,Object ADMPRoleID,String action){
		try{
			Row row  = new Row("ADMPRolePermissions");
			row.set("ADMP_ROLE_ID", ADMPRoleID);
			row.set("ACTION_ID", Long.parseLong(action));
			if(obj.findRow(row)==null){
				obj.addRow(row);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
/**
 * deletes the role
 * @param admpRoleId
 */
	public static void deleteADMPRole(Long admpRoleId) {
		try{
			// The criteria target ADMPRoles only; this method issues no delete against
			// ADMPRolePermissions or ADMPUsersRoleMapping.
			Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), admpRoleId, 0);
			CommonUtil.getPersistence().delete(criteria);
		}catch(Exception e){
			e.printStackTrace();
		}		
	}


	/**
	 * Returns an empty Hashtable when the role is missing or the lookup fails. Name and
	 * description are returned raw, unlike the localised values in getADMPRoles. Hashtable rejects
	 * null values, so a null column or a null result from getRoleActionsObj throws. The catch then
	 * returns the entries put so far.
	 */
	public static Hashtable getRoleDetails(Long admpRoleID) {

		Hashtable roleHash = new Hashtable(); 
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"),admpRoleID, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPRoles", criteria);
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getRow("ADMPRoles");
				
				roleHash.put("ADMP_ROLE_ID", row.get("ADMP_ROLE_ID"));
				roleHash.put("ADMP_ROLE_NAME", row.get("ADMP_ROLE_NAME"));
				roleHash.put("ADMP_ROLE_DESCRIPTION", row.get("ADMP_ROLE_DESCRIPTION"));
				roleHash.put("ADMP_ROLE_ACTIONS", getRoleActionsObj(admpRoleID));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return roleHash;
	}
	
	public static String getRoleName(Long admpRoleID) {

		// "" is returned both for an unknown role id and for a failed lookup.
		String roleName = "";
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"),admpRoleID, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPRoles", criteria);
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getRow("ADMPRoles");
				roleName = (String) row.get("ADMP_ROLE_NAME");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return roleName;
	}

	/**
	 * All names are matched in a single query. Ids come back in DataObject order, not in the order
	 * of names, and names with no role are dropped without notice. Returns an empty list when
	 * nothing matches.
	 */
	public static ArrayList getRoleId(JSONArray names)
	{
		ArrayList<Long> roleList = new ArrayList<Long>();
		try{
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPRoles", new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"),JSONUtil.getStringArray(names), 8));
			if(!dataObject.isEmpty()){
				roleList = (ArrayList) DBUtil.getValuesFromDO(dataObject,"ADMPRoles",
						"ADMP_ROLE_ID", null);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return roleList;
	}

	
	
	/**
	 * Queries the database directly, not the cache. Returns a possibly empty DataObject, or null
	 * if the query throws.
	 */
	public static DataObject getRoleActionsObj(Long admpRoleID) {
		DataObject dataObject = null;
		try
		{
			Criteria criteria =  new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), admpRoleID, 0);
			
			dataObject = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return dataObject;
	}
	public static HashSet<Long> getRoleActions(Long admpRoleID) {
		HashSet<Long> methodsList = new HashSet<Long>();
		try
		{
			Criteria criteria =  new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), admpRoleID, 0);
			// Loads the whole cached permission table and applies the role filter in memory on the
			// next line. The HashSet removes any repeated ACTION_ID.
			DataObject dataObject = CommonUtil.getCachedPersistence().get("ADMPRolePermissions",(Criteria)null);
			Iterator iter = dataObject.getRows("ADMPRolePermissions",criteria);
			
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				methodsList.add((Long)row.get("ACTION_ID"));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return methodsList;
	}
	/**
	 * Joins ADMPTotalTabs to ADMPRolePermissions on ACTION_ID and keeps the rows for one role,
	 * ordered by PRIORITY_ID ascending. Each row becomes a Properties object. The connection and
	 * DataSet are closed in finally even if the query or conversion fails, and the tabs read
	 * before a failure are still returned.
	 */
	public static ArrayList<Properties> getTabsForRole(Long roleId){
		ArrayList<Properties> tabs = new ArrayList<Properties>();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			Table tableTabs = Table.getTable("ADMPTotalTabs");
			Table tableRole = Table.getTable("ADMPRolePermissions");
			Join join = new Join(tableTabs, tableRole, new String[]{"ACTION_ID"},
					new String[]{"ACTION_ID"}, 2);
			SelectQuery query = new SelectQueryImpl(tableTabs);
			Column colRoleId = Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID");
			Column colPrio = Column.getColumn("ADMPTotalTabs", "PRIORITY_ID");
			Criteria crit = new Criteria(colRoleId, roleId, 0);
			query.setCriteria(crit);
			query.addJoin(join);
			query.addSelectColumn(colRoleId);
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_ID"));
			query.addSelectColumn(colPrio);
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_URL"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "ACTION_ID"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_ROUTE"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "QUERY_PARAMS"));
			query.addSelectColumn(colPrio);
			query.addSortColumn(new SortColumn(colPrio, true));
			RelationalAPI relIns = RelationalAPI.getInstance();
			connection = relIns.getConnection();
			dataSet = relIns.executeQuery(query, connection);
			while(dataSet.next()){
				Properties tab = new Properties();
				// Display name, id, URL, priority and action id are converted with toString and
				// must be non-null. Route and query params are optional.
				tab.setProperty("displayName",dataSet.getValue("TAB_DISPLAY_NAME").toString());
				tab.setProperty("id",dataSet.getValue("TAB_ID").toString());
				tab.setProperty("url",dataSet.getValue("TAB_URL").toString());
				if(dataSet.getValue("TAB_ROUTE") != null){
					tab.setProperty("route",dataSet.getValue("TAB_ROUTE").toString());
				}
				tab.setProperty("priorityId",dataSet.getValue("PRIORITY_ID").toString());
				tab.setProperty("actionId",dataSet.getValue("ACTION_ID").toString());
				if(dataSet.getValue("QUERY_PARAMS") != null){
					// queryParams is stored with put as a JSONObject, not as a String, so
					// Properties.getProperty returns null for it; callers must use get. Invalid
					// JSON throws here and ends the loop.
					tab.put("queryParams", new JSONObject(dataSet.getValue("QUERY_PARAMS").toString()));
				}
				tabs.add(tab);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			 com.adventnet.sym.adsm.common.server.util.DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return tabs;
	}
	public static ArrayList<Properties> getTabsFromActions(HashSet<Long> actionIds){
		// Copies the set into a list for the overload below. Iteration order does not matter,
		// because that query sorts by PRIORITY_ID.
		ArrayList<Long> actionIdsSet = new ArrayList<Long>(actionIds);
		return getTabsFromActions(actionIdsSet);
	}
	/**
	 * Same row-to-Properties conversion as getTabsForRole, but it filters ADMPTotalTabs directly
	 * by the given action ids instead of joining on a role's permissions.
	 */
	public static ArrayList<Properties> getTabsFromActions(ArrayList<Long> actionIds){
		ArrayList<Properties> tabs = new ArrayList<Properties>();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			Table tableTabs = Table.getTable("ADMPTotalTabs");
			SelectQuery query = new SelectQueryImpl(tableTabs);
			Column colPrio = Column.getColumn("ADMPTotalTabs", "PRIORITY_ID");
			Criteria crit = new Criteria(Column.getColumn("ADMPTotalTabs", "ACTION_ID"),StrUtil.getLongArray(actionIds), 8);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_ID"));
			query.addSelectColumn(colPrio);
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_URL"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "ACTION_ID"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_ROUTE"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "QUERY_PARAMS"));
			query.addSelectColumn(colPrio);
			query.addSortColumn(new SortColumn(colPrio, true));
			RelationalAPI relIns = RelationalAPI.getInstance();
			connection = relIns.getConnection();
			dataSet = relIns.executeQuery(query, connection);
			while(dataSet.next()){
				Properties tab = new Properties();
				tab.setProperty("displayName",dataSet.getValue("TAB_DISPLAY_NAME").toString());
				tab.setProperty("id",dataSet.getValue("TAB_ID").toString());
				tab.setProperty("url",dataSet.getValue("TAB_URL").toString());
				if(dataSet.getValue("TAB_ROUTE") != null){
					tab.setProperty("route",dataSet.getValue("TAB_ROUTE").toString());
				}
				tab.setProperty("priorityId",dataSet.getValue("PRIORITY_ID").toString());
				tab.setProperty("actionId",dataSet.getValue("ACTION_ID").toString());
				if(dataSet.getValue("QUERY_PARAMS") != null){
					tab.put("queryParams", new JSONObject(dataSet.getValue("QUERY_PARAMS").toString()));
				}
				tabs.add(tab);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			 com.adventnet.sym.adsm.common.server.util.DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return tabs;
	}
	
	/**
	 * Every matching row writes the same keys, so if several tabs have action id 8000 the last row
	 * read wins. Returns empty Properties when none match.
	 */
	public static Properties getWorkFlowTabProperties(){
		Properties tab = new Properties();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			Table tableTabs = Table.getTable("ADMPTotalTabs");
			SelectQuery query = new SelectQueryImpl(tableTabs);
			Column colActionId = Column.getColumn("ADMPTotalTabs", "ACTION_ID");
			Criteria crit = new Criteria(colActionId,Integer.valueOf(8000), 0);
			query.setCriteria(crit);
			query.addSelectColumn(colActionId);
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_ID"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "PRIORITY_ID"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_DISPLAY_NAME"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_URL"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "ACTION_ID"));
			query.addSelectColumn(Column.getColumn("ADMPTotalTabs", "TAB_ROUTE"));
			RelationalAPI relIns = RelationalAPI.getInstance();
			connection = relIns.getConnection();
			dataSet = relIns.executeQuery(query, connection);
			while(dataSet.next()){
				tab.setProperty("displayName",dataSet.getValue("TAB_DISPLAY_NAME").toString());
				tab.setProperty("id",dataSet.getValue("TAB_ID").toString());
				tab.setProperty("url",dataSet.getValue("TAB_URL").toString());
				tab.setProperty("priorityId",dataSet.getValue("PRIORITY_ID").toString());
				tab.setProperty("actionId",dataSet.getValue("ACTION_ID").toString());
				// Unlike the other tab readers, route is required here; a null TAB_ROUTE throws
				// and leaves only the keys already set.
				tab.setProperty("route",dataSet.getValue("TAB_ROUTE").toString());
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			 com.adventnet.sym.adsm.common.server.util.DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return tab;
	}
	/**
	 * Returns the action ids of the role and adds each of them to methodDetailsList.
	 */
	public static Long[] getActions(Long admpRoleId , ArrayList<Hashtable> methodDetailsList) {
		// Stays null if anything throws, even after some entries were appended to
		// methodDetailsList. With no rows it becomes an empty array.
		Long[] roleAction = null;
		try {

			Table table = Table.getTable("ADMPRolePermissions");
			SelectQuery query = new SelectQueryImpl(table);

			Criteria criteria = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"),
					admpRoleId,0);

			query.setCriteria(criteria);

			Column em16 = Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID");
			query.addSelectColumn(em16);
			Column em17 = Column.getColumn("ADMPRolePermissions","ACTION_ID");
			query.addSelectColumn(em17);
		
			DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
			ArrayList methodList = new ArrayList();
			Iterator ite = dataObject.getRows("ADMPRolePermissions");
			while(ite.hasNext()) {
				Row row = (Row) ite.next();
				Hashtable methodDetails =new Hashtable();
				methodDetails.put("ACTION_ID", row.get("ACTION_ID"));
				// methodDetailsList belongs to the caller and is appended to, not cleared. Its
				// entries are in the same order as the returned array.
				methodDetailsList.add(methodDetails);
				methodList.add(row.get("ACTION_ID"));
			}
				roleAction = new Long[methodList.size()];
				for(int i=0;i<methodList.size();i++){
					roleAction[i]=(Long)methodList.get(i);
				}	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return roleAction;
	}
		/**
		 * Each entry is built from the ADMPTotalMethods rows in the joined result, so a granted
		 * action with no matching method row adds nothing. Returns an empty list on failure.
		 */
		public static ArrayList<Hashtable> getRoleMethodDetails(Long admpRoleId) {

			ArrayList<Hashtable> methodDetailsList = new ArrayList<Hashtable>();
			try {

				Table table = Table.getTable("ADMPRolePermissions");
				Table table1 = Table.getTable("ADMPTotalMethods"); //To get the method name from the given criteria
				SelectQuery query = new SelectQueryImpl(table);

				Join join = new Join(table,table1, new String[]{"ACTION_ID"},  new
						String[]{"ACTION_ID"}, 1); //To join the two tables
				query.addJoin(join);
				Criteria criteria = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"),
						admpRoleId,0);

				query.setCriteria(criteria);

				Column em16 = Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID");
				query.addSelectColumn(em16);
				Column em17 = Column.getColumn("ADMPRolePermissions","ACTION_ID");
				query.addSelectColumn(em17);
				query.addSelectColumn(Column.getColumn("ADMPTotalMethods", "METHOD_ID"));
				query.addSelectColumn(Column.getColumn("ADMPTotalMethods", "METHOD_URL"));
				query.addSelectColumn(Column.getColumn("ADMPTotalMethods", "METHOD_MOUSE_OVER_TXT"));
				query.addSelectColumn(Column.getColumn("ADMPTotalMethods", "METHOD_NAME"));
				DataObject dataObject = CommonUtil.getCachedPersistence().get(query);

				Iterator ite = dataObject.getRows("ADMPTotalMethods");
				while(ite.hasNext()) {
					Row row = (Row) ite.next();
					Hashtable methodDetails =new Hashtable();
					methodDetails.put("METHOD_ID", row.get("METHOD_ID"));
					methodDetails.put("METHOD_URL", row.get("METHOD_URL"));
					methodDetails.put("METHOD_MOUSE_OVER_TXT", row.get("METHOD_MOUSE_OVER_TXT"));
					methodDetails.put("METHOD_NAME", row.get("METHOD_NAME"));
					methodDetailsList.add(methodDetails);
				}	

			} catch (Exception e) {
				e.printStackTrace();
			}
			return methodDetailsList;
		}
		/**
		 * Builds two groups of conditions for the same role and ORs them. The first compares
		 * ACTION_ID with the pair 1401 and 1700; the second compares it with 16000 and with 31000.
		 * The criteria are built outside the try, so exceptions there reach the caller.
		 */
		public static String[] initCreateUserActionIds(Long admproleid) {
			String[] userActions = null;
			
			Criteria ccri = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"),admproleid,0);
			ccri = ccri.and(new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"),new Integer[]{1401,1700},14));
			Criteria ccri2 = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"),admproleid,0);
			ccri2 = ccri2.and(new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"),16000,4));
			ccri2 = ccri2.and(new Criteria(Column.getColumn("ADMPRolePermissions", "ACTION_ID"),31000,6));
			Criteria nCri = ccri.or(ccri2);
			try{
				DataObject obj = CommonUtil.getCachedPersistence().get("ADMPRolePermissions",nCri);
				if(!(obj.isEmpty())){
						int i=0;
						// Sized from the same DataObject that is iterated, so i fills each slot
						// exactly. The method returns null when no rows match or the query fails.
						userActions = new String[obj.size("ADMPRolePermissions")];
						Iterator iterator = obj.getRows("ADMPRolePermissions");
						while(iterator.hasNext()){
							Row row = (Row) iterator.next();
							Long id =(Long) row.get("ACTION_ID");
							userActions[i]= id.toString();
							// Prints each id to standard output with no separator between values.
							System.out.print("userActions:"+userActions[i]);
							i++;
						}	
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return userActions;
		}
		/**
		 * A mapping row counts only if login, domain and TYPE_OF_DATA all match, with TYPE_OF_DATA
		 * equal to DelegationUtil.RESULT_DATA. Role ids are returned in DataObject order without
		 * removing duplicates, and the list is empty on no match or failure.
		 */
		public static ArrayList<Long> getAssignedRolesForTechnician( Long loginId , String domainName) {
			ArrayList<Long> roleList = new ArrayList<Long>();
			try{
					Criteria crit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"),loginId,0);
					crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),domainName,0));
					crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
					DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersRoleMapping",crit);
					if(!dataObject.isEmpty()) {
						Iterator ite = dataObject.getRows("ADMPUsersRoleMapping");
						while(ite.hasNext()){
							Row row = (Row) ite.next();
							roleList.add((Long)row.get("ADMP_ROLE_ID"));
				        }
					}
			}catch (Exception e){
				e.printStackTrace();
			}
			return roleList;
		}
}
