/*
 * Lists, counts, creates, updates and deletes requester roles kept in ADSMRequesterRole, along
 * with the workflow action IDs each role may use. Listing runs two queries. One joins roles to
 * ADMPRequesterRoleMapping and AaaLogin. The other joins roles through PolicyVsReqRoleMapping and
 * PolicyBasedWFT to the group and OU detail tables. getRequesterForRoleID then filters both
 * fetched DataObjects per role to build the name list shown for it. Saving and updating both pass
 * the action list through updateDO, which adds ADSMRequesterRolePermissions rows to one DataObject
 * before a single persistence add or update. The role whose ID equals SELF_REQUESTER_ROLE_ID
 * cannot be deleted, keeps its name and description on update, and has its actions filtered.
 */
package com.adventnet.sym.adsm.common.server.delegation.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequesterRoleHandler {
	
	/**
	 * Role ID reserved for the self requester; deleteRequesterRole, updateADMPRole, updateDO and
	 * the role-ID criterion of getRequesterRolesJSONList compare against it.
	 */
	public static long SELF_REQUESTER_ROLE_ID = -1l;

	/**
	 * Returns one map per role with ID, HTML-escaped name and description, and the combined login,
	 * group and OU names under ADMP_ROLE_USERS; fromIndex and range are not applied to the query.
	 * Any exception, including a null sort column name, is printed and yields the rows gathered so
	 * far, usually none.
	 */
	public static ArrayList<HashMap<String, Object>> getRequesterRolesList(Boolean isAscending, String sortColumnName, String searchText, Integer fromIndex, Integer range) {
		ArrayList<HashMap<String, Object>> rolesList = new ArrayList<HashMap<String, Object>>();
		try {
			SelectQuery query = constructGetRequesterQuery(searchText);
			query.addSortColumn(getSortedColumn(sortColumnName, isAscending));
			// Selecting all columns of every joined table puts the mapping and AaaLogin rows into
			// the same DataObject, which getRequesterForRoleID later filters for each role.
			query.addSelectColumn(Column.getColumn(null,"*"));
			DataObject dataObject = DataAccess.get(query);
			// The policy query uses the same search text, so group and OU names can match it as
			// well as role fields.
			DataObject wfRequesterPolicyDataObject = DataAccess.get(constructGetRequesterPolicyQuery(searchText));
			Iterator rowIterator = dataObject.getRows("ADSMRequesterRole");
			for(int i = 0;rowIterator.hasNext();) {
				HashMap<String, Object> resultTable = new HashMap<String, Object>();
				Row row = (Row)rowIterator.next();
				Long roleId = (Long) row.get("REQUESTER_ROLE_ID");
				resultTable.put("REQUESTER_ROLE_ID", roleId);
				resultTable.put("REQUESTER_ROLE_NAME", EscapeUtil.escSplCharsAsHTML((String)row.get("REQUESTER_ROLE_NAME")));
				
				if((String)row.get("REQUESTER_ROLE_DESCRIPTION")!=null){
					resultTable.put("REQUESTER_ROLE_DESCRIPTION", EscapeUtil.escSplCharsAsHTML((String)row.get("REQUESTER_ROLE_DESCRIPTION")));
				}else{
					resultTable.put("REQUESTER_ROLE_DESCRIPTION",EscapeUtil.escSplCharsAsHTML((String)row.get("REQUESTER_ROLE_DESCRIPTION")));
				}
				
				// Passes the role query result rather than a fresh query, so user names come only
				// from rows that survived the search criteria.
				resultTable.put("ADMP_ROLE_USERS",getRequesterForRoleID(dataObject,wfRequesterPolicyDataObject,roleId));
				rolesList.add(resultTable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rolesList;
	}
	
	/**
	 * Builds the JSON role list used with getViewColumns; each object holds the ID, the localized
	 * name and description, and NAME as a comma-separated string of associated users, groups and
	 * OUs.
	 */
	public static JSONArray getRequesterRolesJSONList(Boolean isAscending, String sortColumnName, String searchText, Integer fromIndex, Integer numOfObjs, AdventNetResourceBundle rb) {
		JSONArray rolesList = new JSONArray();
		try {
			// The role-ID condition on SELF_REQUESTER_ROLE_ID is combined with the search
			// criteria, which are null when no search text is given. This condition applies only
			// to the rows iterated here, not to requesterDataObject.
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_ID"), SELF_REQUESTER_ROLE_ID, 1);
			criteria = criteria.and(getRolesCriteria(searchText, Boolean.FALSE.booleanValue())); 
			Table baseTable = Table.getTable("ADSMRequesterRole");
			Table joinTable = Table.getTable("ADMPRequesterRoleMapping");
			Table aaaLoginTable = Table.getTable("AaaLogin");
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.setCriteria(criteria);
			query.addSortColumn(getSortedColumn(sortColumnName, isAscending));
			query.addSelectColumn(Column.getColumn(null,"*"));
			Join join1 =  new Join(baseTable,joinTable,new String[] { "REQUESTER_ROLE_ID" },new String[] { "REQUESTER_ROLE_ID" },1); 
			Join join2 =  new Join(joinTable,aaaLoginTable,new String[] { "LOGIN_ID" },new String[] { "LOGIN_ID" },1);
			query.addJoin(join1);
			query.addJoin(join2);
			DataObject dataObject = DataAccess.get(query);
			DataObject wfRequesterPolicyDataObject = DataAccess.get(constructGetRequesterPolicyQuery(searchText));
			SelectQuery requesterQuery = constructGetRequesterQuery(searchText);
			requesterQuery.addSortColumn(getSortedColumn(sortColumnName, isAscending));
			requesterQuery.addSelectColumn(Column.getColumn(null,"*"));
			// A second role query without the self-role condition supplies the mapping and login
			// rows from which user names are read.
			DataObject requesterDataObject = DataAccess.get(requesterQuery);
			Iterator rowIterator = dataObject.getRows("ADSMRequesterRole");
			for(int i = 0;rowIterator.hasNext();) {
				JSONObject resultTable = new JSONObject();
				Row row = (Row)rowIterator.next();
				Long roleId = (Long) row.get("REQUESTER_ROLE_ID");
				resultTable.put("REQUESTER_ROLE_ID", roleId);
				// The stored name is used as a resource-bundle key, and the localized text is then
				// HTML-decoded before it is placed in the JSON.
				resultTable.put("REQUESTER_ROLE_NAME", EscapeUtil.decodeHTMLChars(rb.getString((String)row.get("REQUESTER_ROLE_NAME"))));
				
				if((String)row.get("REQUESTER_ROLE_DESCRIPTION")!=null){
					resultTable.put("REQUESTER_ROLE_DESCRIPTION", rb.getString((String)row.get("REQUESTER_ROLE_DESCRIPTION")));
				}else{
					resultTable.put("REQUESTER_ROLE_DESCRIPTION","");
				}
				ArrayList userNameList = getRequesterForRoleID(requesterDataObject,wfRequesterPolicyDataObject,roleId);
				String userNames = userNameList.toString();
				// List.toString gives a bracketed form such as "[alice, Sales]", and stripping the
				// first and last characters yields "alice, Sales". An empty list "[]" becomes "".
				userNames = userNames.substring(1, userNames.length() - 1);
				resultTable.put("NAME",userNames);
				rolesList.put(resultTable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rolesList;
	}
	
	/**
	 * Counts distinct role names matching the search text, using the same joins as the list query
	 * so that a search on a login name counts the same roles the list shows.
	 */
	public static Integer getRequesterRolesCount(String searchText) {
		SelectQuery sq = getCountQuery(searchText);
		Integer count = DBUtil.getCount(sq);
		return count;
	}
	
	/**
	 * Builds a role's display names in three groups, in this order: login names from AaaLogin,
	 * group names, and OU names. It works only by filtering the two DataObjects already fetched,
	 * with no further database calls. It chains role to login IDs to login names, and role to
	 * policy IDs to object GUIDs to group and OU rows.
	 */
	private static ArrayList<String> getRequesterForRoleID(DataObject dataObject,DataObject wfRequesterPolicyDataObject,Long roleId) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("ADMPRequesterRoleMapping", "REQUESTER_ROLE_ID"), roleId,0);
		Iterator iterator = dataObject.getRows("ADMPRequesterRoleMapping", criteria);
		ArrayList<Long> loginIdList = new ArrayList<Long>();
		ArrayList<String> userNames = new ArrayList<String>();
		while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				Long loginId = (Long) row.get("LOGIN_ID");
				// Keeps each login ID once even if several mapping rows carry it, so the ID array
				// passed to the next criterion has no repeats.
				if(!loginIdList.contains(loginId))
				loginIdList.add(loginId);
		}
		criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),StrUtil.getLongArray(loginIdList),8);
		iterator = dataObject.getRows("AaaLogin", criteria);
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String userName = (String) row.get("NAME");
			userNames.add(userName);
		}
		criteria = new Criteria(Column.getColumn("PolicyVsReqRoleMapping", "REQUESTER_ROLE_ID"), roleId,0);
		iterator = wfRequesterPolicyDataObject.getRows("PolicyVsReqRoleMapping",criteria);
		ArrayList<String> objectGuidIdList = new ArrayList<String>();
		ArrayList<Long> policyIdList = new ArrayList<Long>();
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			Long policyId = (Long) row.get("POLICY_ID");
			policyIdList.add(policyId);
		}
		// Policy IDs found for the role select PolicyBasedWFT rows, whose OBJECT_GUID values then
		// link to both the group and the OU detail tables.
		criteria = new Criteria(Column.getColumn(WorkflowGroupHandler.POLICY_BASED_WFT,"POLICY_ID"), StrUtil.getLongArray(policyIdList),8);
		iterator = wfRequesterPolicyDataObject.getRows(WorkflowGroupHandler.POLICY_BASED_WFT, criteria);
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String objectGuid = (String) row.get("OBJECT_GUID");
			objectGuidIdList.add(objectGuid);
		}
		criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), StrUtil.getStringArray(objectGuidIdList),8);
		iterator = wfRequesterPolicyDataObject.getRows("ADSMGroupGeneralDetails", criteria);
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String groupName = (String) row.get("GROUP_NAME");
			userNames.add(groupName);
		}
		//Adding OU Details to the get the userdefined group details also.
		criteria = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), StrUtil.getStringArray(objectGuidIdList),8);
		iterator = wfRequesterPolicyDataObject.getRows("ADSMOUDetails", criteria);
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String groupName = (String) row.get("NAME");
			userNames.add(groupName);
		}
		return userNames;
	}
	
	/**
	 * Returns null for null or empty search text, so callers set no filter. Otherwise the text is
	 * wrapped in asterisks, so "hr" becomes "*hr*", and tested against role name, description and
	 * extra columns. isPolicy picks those extra columns so that each query only names tables it
	 * actually joins: AaaLogin.NAME for the login query, group and OU names for the policy query.
	 */
	private static Criteria getRolesCriteria(String searchText, boolean isPolicy) {
		Criteria searchCriteria = null;
		if (searchText != null && !searchText.equals("")) {
			searchText = "*" + searchText + "*";
			searchCriteria = new Criteria(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_NAME"), searchText, 2, false);
			searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_DESCRIPTION"), searchText, 2, false));
			if (!isPolicy) {
				searchCriteria = searchCriteria.or((new Criteria(Column.getColumn("AaaLogin", "NAME"), searchText, 2, false)));
			} else {
				searchCriteria = searchCriteria.or((new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), searchText, 2, false)));
				searchCriteria = searchCriteria.or((new Criteria(Column.getColumn("ADSMOUDetails", "NAME"), searchText, 2, false)));

			}
		}
		return searchCriteria;
	}
	
	/**
	 * Shared base for the list queries: roles joined to their login mappings and AaaLogin rows,
	 * filtered by the search text. Callers add the sort and select columns themselves.
	 */
	private static SelectQuery constructGetRequesterQuery(String searchText) {
		Criteria criteria = getRolesCriteria(searchText, false);
		Table baseTable = Table.getTable("ADSMRequesterRole");
		Table joinTable = Table.getTable("ADMPRequesterRoleMapping");
		Table aaaLoginTable = Table.getTable("AaaLogin");
		SelectQuery query = new SelectQueryImpl(baseTable);
		Join join1 =  new Join(baseTable,joinTable,new String[] { "REQUESTER_ROLE_ID" },new String[] { "REQUESTER_ROLE_ID" },1); 
		Join join2 =  new Join(joinTable,aaaLoginTable,new String[] { "LOGIN_ID" },new String[] { "LOGIN_ID" },1);
		query.addJoin(join1);
		query.addJoin(join2);
		query.setCriteria(criteria);
		return query;
	}
	
	/**
	 * Fetches roles with their policy mappings, policy rows, and the group and OU rows linked by
	 * OBJECT_GUID, with all columns selected. getRequesterForRoleID reads PolicyVsReqRoleMapping,
	 * PolicyBasedWFT, ADSMGroupGeneralDetails and ADSMOUDetails rows from the result.
	 */
	private static SelectQuery constructGetRequesterPolicyQuery(String searchText) {
		Criteria criteria = getRolesCriteria(searchText, true);
		Table baseTable = Table.getTable("ADSMRequesterRole");
		Table reqPolicyConfigTable = Table.getTable("PolicyBasedWFT");
		Table joinTable2 = Table.getTable("PolicyVsReqRoleMapping");
		Table groupGeneralDetailsTable = Table.getTable("ADSMGroupGeneralDetails");
		SelectQuery query = new SelectQueryImpl(baseTable);
		Join join1 = new Join(baseTable, joinTable2,new String[] { "REQUESTER_ROLE_ID" }, new String[] { "REQUESTER_ROLE_ID" },2);
		Join join2 = new Join(joinTable2, reqPolicyConfigTable, new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" },2);
		Join join3 = new Join(reqPolicyConfigTable, groupGeneralDetailsTable, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" },1);
		//Joining with the OUDetails table to get the user-defined groups also.
		Join ouJoin = new Join(reqPolicyConfigTable, Table.getTable("ADSMOUDetails"), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" },1);
		query.addJoin(join1);
		query.addJoin(join2);
	    query.addJoin(join3);
		query.addJoin(ouJoin);
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn(null,"*"));
		try {
			// Printing the generated SQL is for diagnosis only; if rendering fails, the stack
			// trace is printed and the query is still returned.
			System.out.println("GetPolicyList query "+RelationalAPI.getInstance().getSelectSQL(query));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return query;
	}
	
	/**
	 * Starts at true and turns false when any ADSMRequesterRole row matches both the name
	 * criterion and the role-ID criterion. If the lookup throws, the result stays true.
	 */
	public static boolean isRoleNameUnique(Long roleId, String roleName) {
		boolean isExists = true;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_NAME"), roleName,0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_ID"), roleId,1));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequesterRole",criteria);
			if (!(dataObject.isEmpty())) {
				isExists = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExists;
	}
	
	/**
	 * NAME is the associated-users column and lives in AaaLogin; every other name is taken as an
	 * ADSMRequesterRole column. A null sortColumnName throws NullPointerException, and so does a
	 * null Boolean passed for isAscending when it is unboxed.
	 */
	private static SortColumn getSortedColumn(String sortColumnName, boolean isAscending) {
		SortColumn sortcolumn = null;
		if (sortColumnName.equals("NAME")) {
			sortcolumn = new SortColumn(Column.getColumn("AaaLogin", sortColumnName), isAscending);
		} else {
			sortcolumn = new SortColumn(Column.getColumn("ADSMRequesterRole", sortColumnName), isAscending);
		}
		return sortcolumn;
	}
	
	/**
	 * Inserts a new role and its permission rows in one persistence add, so the role and its
	 * actions are stored together.
	 */
	public static void saveADMPRole(String name,String desc, ArrayList actions) throws Exception {
		UniqueValueHolder uniqueValueHolder = null;
		Row row ;
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			row = new Row("ADSMRequesterRole");
			row.set("REQUESTER_ROLE_NAME", name);
			row.set("REQUESTER_ROLE_DESCRIPTION", desc);
			row.set("CREATION_TIME", System.currentTimeMillis());
			row.set("MODIFIED_TIME", System.currentTimeMillis());
			// The generated ID is not yet known, so the new row's ID value is read as a
			// UniqueValueHolder. That same holder is given to the permission rows, which lets them
			// reference the role once it is persisted alongside them.
			uniqueValueHolder = (UniqueValueHolder) row.get("REQUESTER_ROLE_ID");
			dataObject.addRow(row);
			updateDO(dataObject, uniqueValueHolder, actions);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Adds one ADSMRequesterRolePermissions row per action, linked to roleId; a null list adds
	 * nothing.
	 */
	private static void updateDO(DataObject dataObj, Object roleId, ArrayList actions) throws Exception {
		Row row2;
             if(actions == null) {
            	 return;
             }
		for (Object action : actions) {
			// The self-role filter only fires when roleId is a Long equal to
			// SELF_REQUESTER_ROLE_ID, which happens from updateADMPRole. The UniqueValueHolder
			// passed by saveADMPRole never matches. For the self role, actions outside the
			// supported self action IDs and the two listed IDs are dropped.
			if( (roleId instanceof Long) && roleId.equals(SELF_REQUESTER_ROLE_ID) &&
					!WorkFlowUtil.getSupportedSelfActionIds().contains((Long)action) && !Arrays.asList(new Long[]{5010l,5011l}).contains(action)){
				continue;
			}
			row2 = new Row("ADSMRequesterRolePermissions");
			row2.set("REQUESTER_ROLE_ID", roleId);
			row2.set("WF_ACTION_ID", action);
			// Skips an action already present in the DataObject, so a repeated action in the list
			// adds only one row.
			if (dataObj.findRow(row2) == null) {
				dataObj.addRow(row2);
			}
		}
	}

	/**
	 * Builds the count query over the same joins as the list query. Counting distinct role names
	 * makes a role with three mapped logins, which produces three joined rows, count once. If
	 * building fails, the query is returned as far as it got, or null.
	 */
	private static SelectQuery getCountQuery(String searchText) {
		SelectQuery sq = null;
		try {
			sq = new SelectQueryImpl(Table.getTable("ADSMRequesterRole"));
			Column col = Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_NAME");
			sq.setCriteria(getRolesCriteria(searchText, false));
			Table roleTable = Table.getTable("ADSMRequesterRole");
			Table roleMappingTable = Table.getTable("ADMPRequesterRoleMapping");
			Table aaaLoginTable = Table.getTable("AaaLogin");
			Column countColumn = col.distinct();
			sq.addSelectColumn(countColumn.count());
			Join join1 =  new Join(roleTable,roleMappingTable,new String[] { "REQUESTER_ROLE_ID" },new String[] { "REQUESTER_ROLE_ID" },1); 
			Join join2 =  new Join(roleMappingTable,aaaLoginTable,new String[] { "LOGIN_ID" },new String[] { "LOGIN_ID" },1);
			sq.addJoin(join1);
			sq.addJoin(join2);
		} catch (Exception e) {
			e.printStackTrace();
			}
		return sq;
	}
	
	/**
	 * Returns the role's ID, name, description and permitted action IDs. The table stays empty
	 * when no role matches or an exception occurs.
	 */
	public static Hashtable getRoleDetails(Long roleID) {
		Hashtable<String, Object> hashtable = new Hashtable();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_ID"), roleID,0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMRequesterRole",criteria);
			if (!(dataObject.isEmpty())) {
				Row row = dataObject.getRow("ADSMRequesterRole");
				hashtable.put("REQUESTER_ROLE_ID", row.get("REQUESTER_ROLE_ID"));
				hashtable.put("REQUESTER_ROLE_NAME", row.get("REQUESTER_ROLE_NAME"));
				hashtable.put("REQUESTER_ROLE_DESCRIPTION", row.get("REQUESTER_ROLE_DESCRIPTION"));

				// A second query fetches the permission rows, since the role lookup above reads
				// only ADSMRequesterRole.
				hashtable.put("REQUESTER_ROLE_ACTIONS", getRoleActionsObj(roleID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashtable;
	}
	
	/**
	 * Lists the WF_ACTION_ID of every permission row for the role; a DataAccessException is
	 * printed and gives whatever IDs were read, normally an empty list.
	 */
	private static ArrayList<Long> getRoleActionsObj(Long roleID){
		ArrayList<Long> requestTypes =new ArrayList<Long>();
		Table baseTable = Table.getTable("ADSMRequesterRolePermissions");
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSMRequesterRolePermissions", "REQUESTER_ROLE_ID"), roleID, 0);
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addSelectColumn( Column.getColumn("ADSMRequesterRolePermissions", "*"));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query); 
			Iterator it = dataObj.getRows("ADSMRequesterRolePermissions");
			while(it.hasNext()){
				Row r = (Row)it.next();
				requestTypes.add((Long)r.get("WF_ACTION_ID"));
			}
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return requestTypes;
	}
	
	/**
	 * Rejects the self role with IllegalArgumentException before any delete runs; any other ID
	 * deletes the matching ADSMRequesterRole rows via a criteria delete.
	 */
	public static void deleteRequesterRole(Long roleID) throws Exception{
		if( roleID.equals(SELF_REQUESTER_ROLE_ID) ){
			throw new IllegalArgumentException("Self requester role cannot be deleted");
		}
		Criteria criteria = new Criteria(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_ID"), roleID, 0);
		CommonUtil.getPersistence().delete(criteria);
	}
	
	/**
	 * Rewrites a role in one persistence update: its name and description (except for the self
	 * role), a new modified time, and a full replacement of its permission rows.
	 */
	public static void updateADMPRole(Long roleID, String name, String desc, ArrayList actions) throws Exception{
		Row row;
		try {
			DataObject dataObject = constructUpdateRoleDataObject(roleID);
			row = dataObject.getRow("ADSMRequesterRole");
			if(!roleID.equals(SELF_REQUESTER_ROLE_ID)){ // role name and description modification is not required for self requester
				row.set("REQUESTER_ROLE_NAME",name);
				row.set("REQUESTER_ROLE_DESCRIPTION", desc);
			}
			row.set("MODIFIED_TIME",System.currentTimeMillis());
			dataObject.updateRow(row);
			Criteria deleteCriteria=new Criteria(Column.getColumn("ADSMRequesterRolePermissions", "REQUESTER_ROLE_ID"),roleID,0 );
			// The old permission rows are removed in the DataObject before updateDO adds the new
			// list, so the stored set ends up equal to the passed actions after the self-role
			// filter. A null action list therefore leaves the role with no permissions.
			dataObject.deleteRows("ADSMRequesterRolePermissions", deleteCriteria);
			updateDO(dataObject,roleID,actions);
			// update persists the row change, the deletions and the additions together from the
			// same DataObject.
			CommonUtil.getPersistence().update(dataObject);	
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Loads the role row together with its permission rows, so updateADMPRole can delete and
	 * re-add them within one DataObject.
	 */
	private static DataObject constructUpdateRoleDataObject(Long roleID) throws Exception{
		Table roleTable = Table.getTable("ADSMRequesterRole");
		Table roleMappingTable = Table.getTable("ADSMRequesterRolePermissions");
		SelectQuery query = new SelectQueryImpl(roleTable);
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria=new Criteria(Column.getColumn("ADSMRequesterRole", "REQUESTER_ROLE_ID"), roleID, 0);
		query.setCriteria(criteria);
		Join join1 = new Join(roleTable,roleMappingTable, new String[] { "REQUESTER_ROLE_ID" },new String[] { "REQUESTER_ROLE_ID" },1);
		query.addJoin(join1);
		DataObject dataObject = DataAccess.get(query);
		return dataObject;
	}
	
	/**
	 * Describes the three sortable list columns by column name and resource key; NAME is the
	 * column that getSortedColumn maps to AaaLogin.
	 */
	public static ArrayList<HashMap<String, String>> getViewColumnList() {
		ArrayList<HashMap<String, String>> viewColumnList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> attribProp = new HashMap<String, String>();
		attribProp.put("ATTRIB_COLUMN_NAME", "REQUESTER_ROLE_NAME");
		attribProp.put("ATTRIB_DISP_NAME", "admp.deleg.hdt_deleg.cre_role.text_role_name");
		attribProp.put("IS_SORT", "true");
		viewColumnList.add(attribProp);
		attribProp = new HashMap<String, String>();
		attribProp.put("ATTRIB_COLUMN_NAME", "REQUESTER_ROLE_DESCRIPTION");
		attribProp.put("ATTRIB_DISP_NAME", "admp.deleg.hdt_deleg.cre_role.text_description");
		attribProp.put("IS_SORT", "true");
		viewColumnList.add(attribProp);
		attribProp = new HashMap<String, String>();
		attribProp.put("ATTRIB_COLUMN_NAME", "NAME");
		attribProp.put("ATTRIB_DISP_NAME", "admp.deleg.hdt_deleg.cre_role.text_associated_users");
		attribProp.put("IS_SORT", "true");
		viewColumnList.add(attribProp);
		return viewColumnList;
	}

	/**
	 * JSON column descriptors for the role grid: an actions column first, then name, description
	 * and associated users. The NAME entry carries no IS_SORT flag.
	 */
	public static JSONArray getViewColumns() {
		JSONArray viewColumnList = new JSONArray();
		try {
			JSONObject attribProp = new JSONObject();
			attribProp.put("columnName", "actions");
			attribProp.put("columnDispName","admp.deleg.hdt_deleg.cre_hdt.text_action");
			attribProp.put("IS_SORT","true");
			viewColumnList.put(attribProp);
			attribProp = new JSONObject();
			attribProp.put("columnName", "REQUESTER_ROLE_NAME");
			attribProp.put("columnDispName", "admp.deleg.hdt_deleg.cre_role.text_role_name");
			attribProp.put("IS_SORT", "true");
			viewColumnList.put(attribProp);
			attribProp = new JSONObject();
			attribProp.put("columnName", "REQUESTER_ROLE_DESCRIPTION");
			attribProp.put("columnDispName", "admp.deleg.hdt_deleg.cre_role.text_description");
			attribProp.put("IS_SORT", "true");
			viewColumnList.put(attribProp);
			attribProp = new JSONObject();
			attribProp.put("columnName", "NAME");
			attribProp.put("columnDispName", "admp.deleg.hdt_deleg.cre_role.text_associated_users");
			viewColumnList.put(attribProp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return viewColumnList;
	}
	
	/**
	 * Finds the ID of the ADMPRoles row stored under the requester role-name key; the result is 0
	 * when no row matches or the lookup throws.
	 */
	public static Long getRequesterRoleID() {
		Long requesterId = Long.valueOf(0);
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"),"admp.deleg.hdt_deleg.cre_role.role_name.requester", 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPRoles",criteria);
			if (!(dataObject.isEmpty())) {
				Row row = dataObject.getRow("ADMPRoles");
				requesterId = (Long) row.get("ADMP_ROLE_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requesterId;
	}
}
