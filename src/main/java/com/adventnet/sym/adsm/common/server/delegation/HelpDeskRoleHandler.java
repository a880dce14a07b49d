/*
 * Reads, counts, creates, updates and deletes help desk roles and their permission rows through
 * the persistence layer, and shapes the results into lists, maps and hashtables for display. Role
 * listing starts from getRolesCriteria, runs the "HelpDeskRoles" personality query, then uses
 * getUsersAndGroupsForRoleID to attach each role's users and groups. The initCreate*ActionIds
 * methods read back the action ids a role already holds for one kind of object. saveADMPRole and
 * updateADMPRole take those same kinds of action arrays and turn them into ADMPRolePermissions
 * rows through updateDO, which also adds implied parent actions. Most public methods catch their
 * own exceptions and return whatever was built so far.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class HelpDeskRoleHandler
{
	/**
	 * Same as the six-argument overload with isObjectClassNeeded set to false, so user and group
	 * names come back without a "User_" or "Group_" prefix.
	 */
	public static ArrayList getHelpDeskRolesList(Integer FROM_INDEX, Integer RANGE, Boolean isAscending, String sortColumnName, String searchText) {
		return getHelpDeskRolesList(FROM_INDEX, RANGE, isAscending, sortColumnName, searchText, false);
	}

    /**
     * Builds one HashMap per matching role, holding its id, name, description and a list of its
     * associated user and group names. The roles come back in the order set by getSortedColumn.
     * FROM_INDEX and RANGE are not read here.
     */
    public static ArrayList getHelpDeskRolesList(Integer FROM_INDEX, Integer RANGE, Boolean isAscending, String sortColumnName, String searchText, Boolean isObjectClassNeeded)
    {
           ArrayList<HashMap<String, Object>> rolesList = new ArrayList<HashMap<String, Object>>();
           try
           {
               // With empty search text this still limits the roles by the built-in role id list
               // and by ROLE_TYPE "ADMP"; see getRolesCriteria.
               Criteria criteria = getRolesCriteria(searchText);
               // The personality query returns ADMPRoles rows together with their
               // ADMPUsersRoleMapping and AaaLogin rows in one DataObject.
               // getUsersAndGroupsForRoleID later filters that same DataObject rather than
               // querying again for users.
               SelectQuery query = QueryConstructor.getForPersonality("HelpDeskRoles", criteria);
               // A null sortColumnName or isAscending throws inside getSortedColumn or while
               // unboxing. That lands in the empty catch below, so the caller gets an empty list.
               query.addSortColumn(getSortedColumn(sortColumnName, isAscending));
               DataObject dataObject = DataAccess.get(query);
               // Only ADMPRoles rows drive the loop. Related rows from the other tables are read
               // per role in getUsersAndGroupsForRoleID.
               Iterator rowIterator = dataObject.getRows("ADMPRoles");
               while(rowIterator.hasNext()) {
            	   HashMap resultTable = new HashMap();
            	   Row row = (Row)rowIterator.next();
            	   Long roleId = (Long)row.get("ADMP_ROLE_ID");
                   resultTable.put("ADMP_ROLE_ID", roleId);
                   resultTable.put("ADMP_ROLE_NAME", (String)row.get("ADMP_ROLE_NAME"));
                   resultTable.put("ADMP_ROLE_DESCRIPTION", (String)row.get("ADMP_ROLE_DESCRIPTION"));
                   // Runs one extra database query per role to fetch group names, so the cost
                   // grows with the number of roles listed.
                   resultTable.put("ADMP_ROLE_USERS", getUsersAndGroupsForRoleID(dataObject, roleId,isObjectClassNeeded));
                   rolesList.add(resultTable);
               }
           }
           catch(Exception exception) { }
           // Any exception is swallowed without logging. The list holds the roles added before the
           // failure, or none at all.
           return rolesList;
      }

    /**
     * Returns user names first, then group names. Users come from the already-loaded DataObject,
     * while groups come from a fresh query. With isObjectClassNeeded true, each name carries a
     * "User_" or "Group_" prefix so the caller can tell the two kinds apart.
     */
    private static ArrayList<String> getUsersAndGroupsForRoleID(DataObject dataObject,Long roleId,Boolean isObjectClassNeeded) throws  Exception {

    	// Operator code 0 with a single value picks the mapping rows of this role only, out of all
    	// roles loaded by the personality query.
    	Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_ROLE_ID"), roleId, 0);
    	Iterator iterator = dataObject.getRows("ADMPUsersRoleMapping", criteria);
        ArrayList<Long> loginIdList = new ArrayList<Long>();//to hold all the unique login ids for getting associated user names
        ArrayList<String> userNames = new ArrayList<String>();//to hold user names information 
        while(iterator.hasNext()) {
    	   Row row = (Row)iterator.next();
           Long loginId = (Long)row.get("LOGIN_ID");//user id of associated user to the corresponding role
           if(!loginIdList.contains(loginId)) loginIdList.add(loginId);//for get distinct users
        }
        // The distinct login ids become an array and select matching AaaLogin rows from the same
        // DataObject. If a user maps to the role twice, the name still appears only once, because
        // the ids were deduplicated above.
        criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), StrUtil.getLongArray(loginIdList), 8);
    	iterator = dataObject.getRows("AaaLogin", criteria);
        while(iterator.hasNext()) {
         	Row row = (Row)iterator.next();
            String userName = (String)row.get("NAME");
            // The prefix is applied after reading NAME, so for a login named "jdoe" the list
            // receives "User_jdoe".
            if(isObjectClassNeeded)
            {
         	       userName = "User_"+userName;
            }
            userNames.add(userName);
        }
        // Group-based roles live in separate tables. ADMPGroupBasedHDT is joined to the role
        // mapping on GROUP_ID and to the group details on OBJECT_GUID, which gives the group's
        // display name.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPGroupBasedHDT"));
        query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADMPGroupsRoleMapping"), new String[] {"GROUP_ID"}, new String[] {"GROUP_ID"}, 1));
        query.addJoin(new Join(Table.getTable("ADMPGroupBasedHDT"), Table.getTable("ADSMGroupGeneralDetails"), new String[] {"OBJECT_GUID"}, new String[] {"OBJECT_GUID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
        // Restricts the joined rows to groups mapped to this role. Without it every group-based
        // mapping would be listed under every role.
        Criteria groupCriteria = new Criteria(Column.getColumn("ADMPGroupsRoleMapping", "ADMP_ROLE_ID"), roleId, 0);
        query.setCriteria(groupCriteria);
        // The parameter is reassigned to the group result. This only affects this method, since
        // the caller's reference still points to the personality DataObject.
        dataObject = CommonUtil.getPersistence().get(query);
        Iterator it = dataObject.getRows("ADSMGroupGeneralDetails");
        while(it.hasNext()) {
     	   Row row = (Row)it.next();
            String userName = (String)row.get("GROUP_NAME");
            if(isObjectClassNeeded)
            {
     	       userName = "Group_"+userName;
            }
     	   userNames.add(userName);
        }
   	             // An empty list means the role has neither users nor groups. getHelpDeskRoles
   	             // turns that into "-".
   	             return userNames;
    }

    /**
     * Uses the default role type: passing null makes the two-argument form filter on ROLE_TYPE
     * "ADMP".
     */
    private static Criteria getRolesCriteria(String searchText)
    {
           return getRolesCriteria(searchText, null);
    }
    
    /**
     * Builds the role filter in three layers: an optional text search over role name, role
     * description and user login name, then a condition on the four DelegationUtil role ids, then
     * a ROLE_TYPE equality. The result is never null, even when searchText is null or empty.
     */
    private static Criteria getRolesCriteria(String searchText, String type)
    {
           Criteria searchCriteria = null;
           if(searchText != null && !searchText.equals(""))
           {
                  // The asterisks on both sides let the text match anywhere inside the column
                  // value. For example, "desk" becomes "*desk*" and can match a role named "Help
                  // desk admins".
                  searchText = "*" + searchText + "*";
                  searchCriteria =  new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), searchText, 2, false);
                  searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_DESCRIPTION"), searchText, 2, false));
                  searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("AaaLogin", "NAME"), searchText, 2, false));
           }
           // No search text means no searchCriteria yet, so the role id condition becomes the
           // starting criteria instead of being ANDed onto a null.
           if(searchCriteria == null)
           {
                  // Uses operator code 9 with the four DelegationUtil role ids, the same code and
                  // list used in getHelpDeskRoles(rb), so both listings treat those built-in roles
                  // alike.
                  searchCriteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), new Long[] {DelegationUtil.ADMIN_LIMITED_ROLE_ID,DelegationUtil.SELF_SERVICE_ROLE_ID,DelegationUtil.SDP_ADDON_ROLE_ID,DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID}, 9, false);
           }
           else
           {
                  searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), new Long[] {DelegationUtil.ADMIN_LIMITED_ROLE_ID,DelegationUtil.SELF_SERVICE_ROLE_ID,DelegationUtil.SDP_ADDON_ROLE_ID,DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID}, 9, false));
           }
           // A non-empty type such as "SDP" (used by getSDPRoleId) replaces the default. Otherwise
           // only roles typed "ADMP" match.
           if(type != null && !type.equals(""))
           {
                  searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("ADMPRoles", "ROLE_TYPE"), type, 0, false));
           }
           else
           {
                  searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("ADMPRoles", "ROLE_TYPE"), "ADMP", 0, false));
           }
           return searchCriteria;
    }
    
    /**
     * Maps a view column name to a SortColumn. Only "NAME" is taken from AaaLogin; any other name
     * is assumed to be an ADMPRoles column. These names match the ATTRIB_COLUMN_NAME values in
     * getViewColumnList.
     */
    private static SortColumn getSortedColumn(String sortColumnName, boolean isAscending)
    {
           SortColumn sortcolumn = null;
           // Calling equals on sortColumnName throws a NullPointerException when no sort column is
           // given.
           if(sortColumnName.equals("NAME"))
           {
        	  sortcolumn = new SortColumn(Column.getColumn("AaaLogin", sortColumnName),isAscending);
           }
           else
           {
                  sortcolumn = new SortColumn(Column.getColumn("ADMPRoles",sortColumnName),isAscending);
           }
           return sortcolumn;
    }
    
    /**
     * Builds the query that getHelpDeskRolesCount runs. It uses the same getRolesCriteria filter
     * as the listing, so a search gives the same number of roles the list would show.
     */
    private static SelectQuery getCountQuery(String searchText) {

    	SelectQuery sq = null;
    	try {
    		sq = new SelectQueryImpl(Table.getTable("ADMPRoles"));
    		Column col = Column.getColumn("ADMPRoles","ADMP_ROLE_NAME");
    		sq.setCriteria(getRolesCriteria(searchText));
    		Table roleTable = Table.getTable("ADMPRoles");
    		Table roleMappingTable = Table.getTable("ADMPUsersRoleMapping");
    		Table aaaLoginTable = Table.getTable("AaaLogin");
    		// Counting distinct role names keeps a role with several users from being counted once
    		// per user row produced by the joins.
    		Column countColumn = col.distinct();
    		sq.addSelectColumn(countColumn.count());
    		// These two joins bring AaaLogin into the query. The search condition on AaaLogin.NAME
    		// from getRolesCriteria needs that table present to resolve.
    		Join join1 = new Join(roleTable,roleMappingTable,new String[]{"ADMP_ROLE_ID"},new String[]{"ADMP_ROLE_ID"},1);
    		Join join2 = new Join(roleMappingTable,aaaLoginTable,new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},1);
    		sq.addJoin(join1);
    		sq.addJoin(join2);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	// If building the query failed, the exception has already been printed. The returned query
    	// may be null or only partly built, and it is handed to DBUtil.getCount as is.
    	return sq;
    }

    /**
     * Counts roles matching the search text for paging alongside getHelpDeskRolesList. It applies
     * the same role id and "ADMP" type filter.
     */
    public static Integer getHelpDeskRolesCount(String searchText)
    {
           SelectQuery sq = getCountQuery(searchText);
           // The integer comes straight from DBUtil.getCount. Nothing here handles a null query.
           Integer count = DBUtil.getCount(sq);
           return count;
    }
    
    /**
     * Errors are printed and not rethrown, so callers cannot tell whether the delete happened.
     */
    public static void deleteADMPRole(Long roleID)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), roleID, 0);
            // Deletes by criteria on ADMPRoles. The local permission and mapping tables are not
            // touched here.
            CommonUtil.getPersistence().delete(criteria);
            // Runs only if the local delete did not throw, so the integrated role is removed after
            // the database row.
            OMPIntegrationHandler.deleteRole(roleID);
        }
        catch (Exception exception)
        {
            System.out.println("Exception Occurs while deleting the roleid in database for the id " + roleID);
            exception.printStackTrace();
        }
    }
    
    /**
     * Fills a Hashtable for an edit form. Name and description go through the resource bundle,
     * which treats stored values as resource keys. ADMP_ROLE_ACTIONS holds a list of Long action
     * ids. An unknown roleID gives an empty Hashtable.
     */
    public static Hashtable getADMPRoleDetails(Long roleID, AdventNetResourceBundle rb) {

    	Hashtable hashtable = new Hashtable();
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), roleID, 0);
    		DataObject dataObject = CommonUtil.getPersistence().get("ADMPRoles", criteria);
    		if(!dataObject.isEmpty()) {
    			Row row = dataObject.getRow("ADMPRoles");
    			hashtable.put("ADMP_ROLE_ID", (Long) row.get("ADMP_ROLE_ID"));
    			// rb must not be null here; a null bundle throws and the catch leaves only
    			// ADMP_ROLE_ID in the table.
    			hashtable.put("ADMP_ROLE_NAME", rb.getString((String) row.get("ADMP_ROLE_NAME")));
    			if(row.get("ADMP_ROLE_DESCRIPTION") != null) {
    				hashtable.put("ADMP_ROLE_DESCRIPTION", rb.getString((String) row.get("ADMP_ROLE_DESCRIPTION")));
    			}
    			// getRoleActionsObj returns null if its own query failed. The following getRows
    			// call would then throw, and the catch leaves the table without ADMP_ROLE_ACTIONS.
    			DataObject actionsDO = getRoleActionsObj(roleID);
    			ArrayList actionList = new ArrayList();
    			for(Iterator it = actionsDO.getRows("ADMPRolePermissions"); it.hasNext();) {
    				Row r = (Row) it.next();
    				actionList.add((Long) r.get("ACTION_ID"));
    			}
    			// The list can be empty, which means the role exists but has no permission rows.
    			hashtable.put("ADMP_ROLE_ACTIONS", actionList);
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return hashtable;
    }

    /**
     * Unlike getADMPRoleDetails, this returns raw stored values without resource lookup.
     * ADMP_ROLE_ACTIONS holds the whole permissions DataObject, not a list of ids.
     */
    public static Hashtable getRoleDetails(Long roleID) {

    	Hashtable hashtable = new Hashtable();
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), roleID, 0);
    		DataObject dataObject = CommonUtil.getPersistence().get("ADMPRoles", criteria);
    		if(!dataObject.isEmpty()) {
    			Row row = dataObject.getRow("ADMPRoles");
    			hashtable.put("ADMP_ROLE_ID", row.get("ADMP_ROLE_ID"));
    			hashtable.put("ADMP_ROLE_NAME", row.get("ADMP_ROLE_NAME"));
    			// Hashtable rejects null values. A role with no description throws here, and the
    			// catch returns the table with only id and name.
    			hashtable.put("ADMP_ROLE_DESCRIPTION", row.get("ADMP_ROLE_DESCRIPTION"));
    			// A null DataObject from getRoleActionsObj would also throw on put. In that case
    			// ADMP_ROLE_ACTIONS is simply absent.
    			hashtable.put("ADMP_ROLE_ACTIONS", getRoleActionsObj(roleID));
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return hashtable;
    }

    /**
     * Returns every ADMPRolePermissions row for the role, or null when the query throws. Callers
     * that iterate it must allow for that null.
     */
    private static DataObject getRoleActionsObj(Long roleID) {

    	DataObject dataObject = null;
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleID, 0);
    		dataObject = CommonUtil.getPersistence().get("ADMPRolePermissions", criteria);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	// On success the DataObject may be empty but is not null.
    	return dataObject;
    }

    /**
     * Returns the string form of each action id the role holds for object creation of this kind.
     * It combines fixed id ranges with the custom attribute ids of the user creation template. The
     * result is null, not an empty array, when the role has none or the query fails; updateDO
     * skips a null array.
     */
    public static String[] initCreateUserActionIds(Long roleID){

    	String[] userActions = null;
	    Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
	    // Each two-element array with operator code 14 defines one id band, and the three bands
	    // are ORed together.
	    Criteria attribActionIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {1401,1700}, 14);
	    attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {1720,1740}, 14));
	    attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {10051,10060}, 14));
	    // Leave out action ids 1613, 1602 and 1603
		attribActionIdCriteria = attribActionIdCriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), 1613, 1));
	    attribActionIdCriteria = attribActionIdCriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), 1602, 1));
	    attribActionIdCriteria = attribActionIdCriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), 1603, 1));
	    // The exclusions above are ANDed after the three ORs, so they apply to every band before
	    // the role id condition is added.
	    Criteria attribCriteria = attribRoleIdCriteria.and(attribActionIdCriteria);
        
        // Custom Attrib 
        ArrayList customAttributeActionIds = FcLayoutViewHandler.getCreationCustomAttributeList(FcExecuteActionConstants.userCreationTemplateCategoryId);
        // Custom attribute ids are matched in a separate branch, so the three exclusions above do
        // not apply to them.
        Criteria customAttribcriteria      = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        customAttribcriteria = customAttribcriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), customAttributeActionIds.toArray(), 8));
        // A row matches if it belongs to the role and falls in either the fixed bands or the
        // template's custom attribute ids.
        Criteria criteria = attribCriteria.or(customAttribcriteria);

        try {
        	DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
        	if(!obj.isEmpty()) {
        		int i=0;
        		// The array is sized to the number of rows returned, so each row fills exactly one
        		// slot in iteration order.
        		userActions = new String[obj.size("ADMPRolePermissions")];
        		for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();) {
        			Row r = (Row) it.next();
        			Long id = (Long)r.get("ACTION_ID");
        			userActions[i] = (id).toString();
        			i++;
        		}
        	}

        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        // Null when nothing matched. Callers that read length must check for null first.
        return userActions;
    }

    /**
     * Works like initCreateUserActionIds but for contacts, with the contact creation template's
     * custom attribute ids. It also returns null when nothing is found.
     */
    public static String[] initCreateContactActionIds(Long roleID) {

    	String[] contactActions = null;
    	Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
    	Criteria attribActionIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer [] {5001,5200}, 14);
    	attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {10101,10120}, 14));
    	// This AND is applied after both bands are ORed, so the five listed ids, under operator
    	// code 9, constrain both bands, but not the custom attribute branch below.
    	attribActionIdCriteria = attribActionIdCriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {5134,5137,5133,5138,5139}, 9));
    	Criteria attribCriteria = attribRoleIdCriteria.and(attribActionIdCriteria);
       
    	//custom Attrib
    	ArrayList customAttributeActionIds = FcLayoutViewHandler.getCreationCustomAttributeList(FcExecuteActionConstants.contactCreationTemplateCategoryId);
    	Criteria customAttribcriteria      = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
    	customAttribcriteria = customAttribcriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), customAttributeActionIds.toArray(), 8));
    	// Custom attribute permissions are taken regardless of the fixed bands, as long as they
    	// belong to the role.
    	Criteria criteria = attribCriteria.or(customAttribcriteria);
    	try {
    		DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
    		if(!obj.isEmpty()) {
    			int i=0;
    			contactActions = new String[obj.size("ADMPRolePermissions")];
    			for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();) {
    				Row r = (Row) it.next();
    				Long id = (Long)r.get("ACTION_ID");
    				contactActions[i] = (id).toString();
    				i++;
    			}
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	// Null when the role has no matching rows or the query threw.
    	return contactActions;
    }


    /**
     * Same pattern for computers, with two fixed bands and no exclusions. The local array keeps
     * the name contactActions even though it holds computer action ids.
     */
    public static String[] initCreateComputerActionIds(Long roleID) {

    	String[] contactActions = null;
    	Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
    	// The two bands are simply ORed and then tied to the role id.
    	Criteria attribActionIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {6001,6200}, 14);
    	attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {80001,80020}, 14));
    	Criteria attribCriteria = attribRoleIdCriteria.and(attribActionIdCriteria);
       
    	// CustomAttrib
    	ArrayList customAttributeActionIds = FcLayoutViewHandler.getCreationCustomAttributeList(FcExecuteActionConstants.computerCreationTemplateCategoryId);
    	Criteria customAttribcriteria      = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
    	customAttribcriteria = customAttribcriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), customAttributeActionIds.toArray(), 8));
    	// The computer creation template's custom attribute ids are added as an alternative match.
    	Criteria criteria = attribCriteria.or(customAttribcriteria);
    	try {
    		DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
    		if(!obj.isEmpty()) {
    			int i=0;
    			contactActions = new String[obj.size("ADMPRolePermissions")];
    			for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();) {
    				Row r = (Row) it.next();
    				Long id = (Long)r.get("ACTION_ID");
    				contactActions[i] = (id).toString();
    				i++;
    			}
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return contactActions;
    }

    /**
     * Unlike the other creation methods, the OU attribute ids sit in the main criteria next to
     * five fixed ids, and no template custom attribute branch is added.
     */
    public static String[] initCreateOUActionIds(Long roleID) {

        String[] ouActions = null;
        // The list from FcLayoutViewHandler is turned into an array for an operator code 8 match.
        // Its contents decide which OU creation attributes count.
        ArrayList createAttributeActionIds = FcLayoutViewHandler.getCreationOUAttributeList();
        Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        Criteria attribActionIdCriteria   = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), createAttributeActionIds.toArray(), 8);
        // Five fixed action ids are accepted alongside the attribute list.
        attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {52016,52017,53029,53030,53031}, 8));
        Criteria criteria = attribRoleIdCriteria.and(attribActionIdCriteria);
        try {
        	DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
        	if(!obj.isEmpty()) {
        		int i=0;
        		ouActions = new String[obj.size("ADMPRolePermissions")];
        		for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();) {
        			Row r = (Row) it.next();
        			Long id = (Long)r.get("ACTION_ID");
        			ouActions[i] = (id).toString();
        			i++;
        		}
        	}
        }
        catch (Exception e) {
    	   e.printStackTrace();
        }
        return ouActions;
    }
    
    /**
     * Same pattern for groups: two fixed bands plus the group creation template's custom attribute
     * ids, ORed and each tied to the role id.
     */
    public static String[] initCreateGroupActionIds(Long roleID) {

        String[] contactActions = null;
        Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        Criteria attribActionIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {5601,5800}, 14);
        attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {11101,11120}, 14));
        Criteria criteria = attribRoleIdCriteria.and(attribActionIdCriteria);

        // Custom Attrib
        ArrayList customAttributeActionIds = FcLayoutViewHandler.getCreationCustomAttributeList(FcExecuteActionConstants.groupCreationTemplateCategoryId);
        Criteria customAttribcriteria      = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        customAttribcriteria = customAttribcriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), customAttributeActionIds.toArray(), 8));
        // Reuses the criteria variable, so the final filter is (role and bands) OR (role and
        // custom attributes).
        criteria = criteria.or(customAttribcriteria);
        try {
        	DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
        	if(!obj.isEmpty()) {
        		int i=0;
        		contactActions = new String[obj.size("ADMPRolePermissions")];
                for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();) {
                	Row r = (Row) it.next();
                	Long id  = (Long)r.get("ACTION_ID");
                	contactActions[i] = (id).toString();
                	i++;
                }
        	}
        }
        catch (Exception e) {
    	   e.printStackTrace();
        }
        return contactActions;
     }
    
    /**
     * Distribution list groups use their own bands and the dlGroup creation template's custom
     * attribute ids. The shape and null-on-empty result match initCreateGroupActionIds.
     */
    public static String[] initCreateDLGroupActionIds(Long roleID) {

        String[] dlGroupActions = null;
        Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        Criteria attribActionIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {5801,5900}, 14);
        attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {11201,11220}, 14));
        Criteria criteria = attribRoleIdCriteria.and(attribActionIdCriteria);

        // Custom Attrib
        ArrayList customAttributeActionIds = FcLayoutViewHandler.getCreationCustomAttributeList(FcExecuteActionConstants.dlGroupCreationTemplateCategoryId);
        Criteria customAttribcriteria      = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        customAttribcriteria = customAttribcriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), customAttributeActionIds.toArray(), 8));
        criteria = criteria.or(customAttribcriteria);
        try {
        	DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
        	if(!obj.isEmpty()) {
        		int i=0;
        		dlGroupActions = new String[obj.size("ADMPRolePermissions")];
                for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();) {
                	Row r = (Row) it.next();
                	Long id  = (Long)r.get("ACTION_ID");
                	dlGroupActions[i] = (id).toString();
                	i++;
                }
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return dlGroupActions;
    }
    
    /**
     * Shared mailboxes draw from three fixed bands plus the shared mailbox template's custom
     * attribute ids.
     */
    public static String[] initCreateShMailboxActionIds(Long roleID) {

        String[] contactActions = null;
        Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        Criteria attribActionIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] { 61002, 61100 }, 14);
        attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] { 60201, 60300 }, 14));
        // The third band is ORed like the first two, so a row in any of the three bands qualifies.
        attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] { 62000, 63000 }, 14));
        Criteria criteria = attribRoleIdCriteria.and(attribActionIdCriteria);

        // Custom Attrib
        ArrayList customAttributeActionIds = FcLayoutViewHandler.getCreationCustomAttributeList(FcExecuteActionConstants.sharedMailboxCreationTemplateCategoryId);
        Criteria customAttribcriteria      = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        customAttribcriteria = customAttribcriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), customAttributeActionIds.toArray(), 8));
        criteria             = criteria.or(customAttribcriteria);

        try {
        	DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
        	if(!obj.isEmpty()) {
        		int i=0;
        		contactActions = new String[obj.size("ADMPRolePermissions")];
        		for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();) {
        			Row r = (Row) it.next();
        			Long id  = (Long)r.get("ACTION_ID");
                    contactActions[i] = (id).toString();
                    i++;
                }
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return contactActions;
    }
    
    /**
     * Linked mailboxes use two bands and the linked mailbox template's custom attribute ids. The
     * result is null when the role has none.
     */
    public static String[] initCreateLkMailboxActionIds(Long roleID) {

        String[] contactActions = null;
        Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        Criteria attribActionIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] { 
        		64002, 64100 }, 14);
        attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] {
        		60401, 60500 }, 14));
        Criteria criteria = attribRoleIdCriteria.and(attribActionIdCriteria);

        // Custom Attrib
        ArrayList customAttributeActionIds = FcLayoutViewHandler.getCreationCustomAttributeList(FcExecuteActionConstants.linkedMailboxCreationTemplateCategoryId);
        Criteria customAttribcriteria      = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        customAttribcriteria = customAttribcriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), customAttributeActionIds.toArray(), 8));
        criteria             = criteria.or(customAttribcriteria);

        try {
        	DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
        	if(!obj.isEmpty()) {
        		int i=0;
        		contactActions = new String[obj.size("ADMPRolePermissions")];
        		for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();) {
        			Row r = (Row) it.next();
                    Long id  = (Long)r.get("ACTION_ID");
                    contactActions[i] = (id).toString();
                    i++;
                }
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return contactActions;
    }
    
    /**
     * Resource mailboxes cover both room and equipment templates, so custom attribute ids from
     * both are merged into one list before matching.
     */
    public static String[] initCreateResourceMailboxActionIds(Long roleID)
    {
        String[] contactActions = null;
        Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        Criteria attribActionIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] { 63001, 63099 }, 14);
        attribActionIdCriteria = attribActionIdCriteria.or(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] { 60301, 60400 }, 14));
        Criteria criteria = attribRoleIdCriteria.and(attribActionIdCriteria);

        // Custom Attrib
        ArrayList customAttributeActionIds = FcLayoutViewHandler.getCreationCustomAttributeList(FcExecuteActionConstants.roomMailboxCreationTemplateCategoryId);
        // Appends the equipment template ids onto the room template list. A permission from either
        // template is then returned.
        customAttributeActionIds.addAll(FcLayoutViewHandler.getCreationCustomAttributeList(FcExecuteActionConstants.equipmentMailboxCreationTemplateCategoryId));
        Criteria customAttribcriteria      = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        customAttribcriteria = customAttribcriteria.and(new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), customAttributeActionIds.toArray(), 8));
        criteria = criteria.or(customAttribcriteria);
        try
        {
        	DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
        	if(!obj.isEmpty())
        	{
        		int i=0;
        		contactActions = new String[obj.size("ADMPRolePermissions")];
        		for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();)
        		{
        			Row r = (Row) it.next();
        			Long id = (Long)r.get("ACTION_ID");
        			contactActions[i] = (id).toString();
        			i++;
        		}
        	}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return contactActions;
    }

    /**
     * Reads one fixed band only, with no custom attribute branch. The result is null when the role
     * has no ids in the band.
     */
    public static String[] initFSMPermissionActionIds(Long roleID)
    {
        String[] contactActions = null;
        Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        Criteria attribActionIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] { 65000, 65200 }, 14);
        Criteria criteria = attribRoleIdCriteria.and(attribActionIdCriteria);

        try
        {
        	DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
        	if(!obj.isEmpty())
        	{
        		int i=0;
        		contactActions = new String[obj.size("ADMPRolePermissions")];
        		for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();)
        		{
        			Row r = (Row) it.next();
        			Long id = (Long)r.get("ACTION_ID");
        			contactActions[i] = (id).toString();
        			i++;
        		}
        	}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return contactActions;
    }

    /**
     * Reads two fixed bands with no custom attribute branch. The result is null when nothing
     * matches or the query fails.
     */
    public static String[] initModifyO365DistGroupActionIds(Long roleID)
    {
        String[] o365DistGroupActions = null;
        Criteria attribRoleIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ADMP_ROLE_ID"), roleID, 0);
        Criteria attribActionIdCriteria = new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] { 40201, 40300 }, 14);
        attribActionIdCriteria = attribActionIdCriteria.or( new Criteria(Column.getColumn("ADMPRolePermissions","ACTION_ID"), new Integer[] { 40101, 40200 }, 14));

        Criteria criteria = attribRoleIdCriteria.and(attribActionIdCriteria);

        try
        {
        	DataObject obj = CommonUtil.getPersistence().get("ADMPRolePermissions",criteria);
        	if(!obj.isEmpty())
        	{
        		int i=0;
        		o365DistGroupActions = new String[obj.size("ADMPRolePermissions")];
        		for(Iterator it = obj.getRows("ADMPRolePermissions"); it.hasNext();)
        		{
        			Row r = (Row) it.next();
        			Long id = (Long)r.get("ACTION_ID");
        			o365DistGroupActions[i] = (id).toString();
        			i++;
        		}
        	}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return o365DistGroupActions;
    }

    /**
     * Overwrites the role's name, description and full permission set in a single persistence
     * update, then mirrors the change to the integration handler. Every array may be null, in
     * which case it adds nothing. Exceptions are printed and rethrown to the caller.
     */
    public static void updateADMPRole(Long roleID, String name, String desc, String[] actions, String[] userActions, String[] contactActions, String[] computerActions, String[] groupActions, String[] ouActions, String[] shMailboxActions, String[] dlGroupActions, String[] rcMailboxActions, String[] fsmPermissionActions, String[] o365DistGroupActions, String[] lkMailboxActions) throws Exception
    {
        try
        {
            // Loads the role row together with all its current permission rows. An unknown roleID
            // gives no ADMPRoles row, and the row.set below then throws.
            DataObject dataObject = constructUpdateRoleDataObject(roleID);
            Row row = dataObject.getRow("ADMPRoles");
            row.set("ADMP_ROLE_NAME", name);
            row.set("ADMP_ROLE_DESCRIPTION", desc);
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            // Marks the role row as changed within the same DataObject, so it is saved together
            // with the permission changes below.
            dataObject.updateRow(row);
            Criteria deleteCriteria = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleID, 0);
            // Clears all current permissions before re-adding. Any action absent from every array
            // passed in is therefore dropped from the role.
            dataObject.deleteRows("ADMPRolePermissions", deleteCriteria);
            // Arrays are applied in this fixed order. Duplicates across arrays are skipped by the
            // findRow check in updateDO.
            updateDO(dataObject, roleID, actions);
            updateDO(dataObject, roleID, userActions);
            updateDO(dataObject, roleID, contactActions);
            updateDO(dataObject, roleID, computerActions);
            updateDO(dataObject, roleID, groupActions);
            updateDO(dataObject, roleID, ouActions);
            updateDO(dataObject, roleID, shMailboxActions);
            updateDO(dataObject, roleID, lkMailboxActions);
            updateDO(dataObject, roleID, dlGroupActions);
            updateDO(dataObject, roleID, rcMailboxActions);
            updateDO(dataObject, roleID, fsmPermissionActions);
            updateDO(dataObject, roleID, o365DistGroupActions);

            // One update call saves the role row changes, the deletions and the new permission
            // rows together.
            CommonUtil.getPersistence().update(dataObject);
            // Only the general actions array is passed on; the per-object arrays are not. It runs
            // only after the local update succeeded.
            OMPIntegrationHandler.updateOMPRole(name, desc, roleID, actions);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Rethrowing lets the caller report the failure; the stack trace has already been
            // printed.
            throw e;
        }
    }

    /**
     * Returns the role row plus its ADMPRolePermissions rows, loaded through the join on
     * ADMP_ROLE_ID. updateADMPRole relies on those rows being present so it can delete them before
     * re-adding.
     */
    private static DataObject constructUpdateRoleDataObject(Long roleID) throws Exception
    {
        Table roleTable = Table.getTable("ADMPRoles");
        Table roleMappingTable = Table.getTable("ADMPRolePermissions");
        SelectQuery query = new SelectQueryImpl(roleTable);
        // Selects all columns of both joined tables so the returned rows can be updated and saved
        // back in full.
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), roleID, 0);
        query.setCriteria(criteria);
        // Joining from roles to permissions keeps a role with no permissions in the result, as
        // only its ADMPRoles row.
        Join join1 = new Join(roleTable, roleMappingTable, new String[] { "ADMP_ROLE_ID" }, new String[] { "ADMP_ROLE_ID" }, 1);
        query.addJoin(join1);
        DataObject dataObject = DataAccess.get(query);
        return dataObject;
    }
    
    /**
     * Adds one ADMPRolePermissions row per action string to obj, plus implied parent actions
     * through recursive single-element calls. The parent row is always added before the child that
     * triggered it. roleID is either a Long or, when saving a new role, the row's
     * UniqueValueHolder. A non-numeric action makes Long.parseLong throw, and the caller receives
     * that exception.
     */
    private static void updateDO(DataObject obj, Object roleID, String[] actions) throws Exception
    {
    	// A null array means that category was not submitted, so nothing is added.
    	if(actions == null)
    		return ;
    	
    	Boolean containsGeneralSettings = Boolean.FALSE;
    	Boolean containsADMPO365TabAction = Boolean.FALSE;
    	Boolean o365TabActionAdded = Boolean.FALSE;
    	Boolean containsReportTab = Boolean.FALSE;
    	// The first pass only sets flags. They are scoped to this one array, so a general settings
    	// action in another array does not count for action "2031" here.
    	for(String action : actions)
        {
    		if(action.equals("5267") || action.equals("5275") || action.equals("5268") || action.equals("5269") || action.equals("5279") || action.equals("5343") || action.equals("5341") || action.equals("5284") || action.equals(AdminConfigConstants.LOAD_BALANCING_ACTION_ID.toString()))
    		{
    			containsGeneralSettings = Boolean.TRUE;
    		}
    		else if(action.equals("40000"))
    		{
    			containsADMPO365TabAction = Boolean.TRUE;
    		}
    		else if(action.equals(DelegationUtil.REPORT_TAB_ACTION_ID))
    		{
    			containsReportTab = Boolean.TRUE;
    		}
    	}
    	// The second pass adds parents and then the action itself. For {"2001","2003"}, row 2000
    	// is added, then 2001, then 2003, since the second attempt to add 2000 is skipped by
    	// findRow.
    	for(String action : actions)
        {
    		if(action.equals("2001")||action.equals("2002")||action.equals("2003")||action.equals("2004"))
            {
    			// The recursive call sees only "2000", which matches none of the parent rules
    			// above, so recursion stops after one level for this case.
    			updateDO(obj, roleID, new String[]{"2000"});
            }
            if(action.equals("2011")||action.equals("2012")||action.equals("2020")||action.equals("5302") || action.equals("5309"))
            {
    			updateDO(obj, roleID, new String[]{"2010"});
            }
            // "2030" and "2032" always pull in 5000. "2031" does so only when the same array held
            // one of the general settings ids found in the first pass. For example, {"2031"} alone
            // adds no 5000 row, while {"2031","5267"} does.
            if(action.equals("2030") || (action.equals("2031")&&containsGeneralSettings) || action.equals("2032"))
            {
            	updateDO(obj, roleID, new String[]{"5000"});
            }
            // The tab action 40000 is added at most once per call: not when the array already
            // contains it, and not again after the first O365 action triggered it.
            if (Arrays.asList(DelegationUtil.ADMP_O365_ACTION_IDS).contains(action) && !containsADMPO365TabAction && !o365TabActionAdded)
    		{                          
        	   updateDO(obj, roleID, new String[]{"40000"});
        	   o365TabActionAdded = true;
            }
    		// The row carries only role id and action id; findRow then compares it against rows
    		// already in obj.
    		Row permissionRow = new Row("ADMPRolePermissions");
    		permissionRow.set("ADMP_ROLE_ID", roleID);
    		permissionRow.set("ACTION_ID", Long.parseLong(action));
    		// Deduplication covers rows added earlier in this call, by recursive parent additions,
    		// and by other arrays applied to the same obj.
    		if(obj.findRow(permissionRow) == null ) // Avoid duplicate values
            {
                obj.addRow(permissionRow);
            }
        }
    }
    
    /**
     * Save the help desk role
     */
    public static void saveADMPRole(String name, String desc, String type, String[] actions, String[] userActions, String[] contactActions, String[] computerActions, String[] groupActions, String[] ouActions, String[] shMailboxActions, String[] dlGroupActions, String[] rcMailboxActions, String[] fsmPermissionActions, String[] o365DistGroupActions, String[] lkMailboxActions) throws Exception
    {
        // Kept outside the try so it stays in scope for the integration call at the end.
        UniqueValueHolder uniqueValueHolder = null;
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADMPRoles");
            row.set("ADMP_ROLE_NAME", name);
            row.set("ADMP_ROLE_DESCRIPTION", desc);
            row.set("CREATION_TIME", System.currentTimeMillis());
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            // With a null or empty type, ROLE_TYPE is left unset and gets whatever the table
            // supplies.
            if (type != null && !type.equals(""))
            {
                row.set("ROLE_TYPE", type);
            }
            // A new row's id is still a placeholder before it is added. The permission rows store
            // this same holder, so they refer to the role's generated id when the DataObject is
            // added.
            uniqueValueHolder = (UniqueValueHolder) row.get("ADMP_ROLE_ID");
            dataObject.addRow(row);
            // The role row is added before its permissions so that the permission rows sit in the
            // same DataObject that creates the role.
            updateDO(dataObject, uniqueValueHolder, actions);
            updateDO(dataObject, uniqueValueHolder, userActions);
            updateDO(dataObject, uniqueValueHolder, contactActions);
            updateDO(dataObject, uniqueValueHolder, computerActions);
            updateDO(dataObject, uniqueValueHolder, groupActions);
            updateDO(dataObject, uniqueValueHolder, ouActions);
            updateDO(dataObject, uniqueValueHolder, shMailboxActions);
            updateDO(dataObject, uniqueValueHolder, lkMailboxActions);
            updateDO(dataObject, uniqueValueHolder, dlGroupActions);
            updateDO(dataObject, uniqueValueHolder, rcMailboxActions);
            updateDO(dataObject, uniqueValueHolder, fsmPermissionActions);
            updateDO(dataObject, uniqueValueHolder, o365DistGroupActions);
            // The role and all its permission rows are created in one add call.
            CommonUtil.getPersistence().add(dataObject);
            // Receives the id holder rather than a Long, and only the general actions array.
            OMPIntegrationHandler.saveOMPRole(name, desc, uniqueValueHolder, actions);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Checks for any role with this exact name, with no role excluded.
     */
    public static boolean isRoleExists(String roleName) {
    	return isRoleExists(null, roleName);
    }
        
    /**
     * Returns true if another role already uses roleName. When roleId is given and non-zero, that
     * role is left out so an edit can keep its own name.
     */
    public static boolean isRoleExists(Long roleId, String roleName) {

    	// Starts as true, so a query failure reports the name as taken and blocks the save rather
    	// than allowing a duplicate.
    	boolean isExists = true;
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_NAME"), roleName, 0);
    		// Operator code 1 leaves out the role being edited, as in the exclusions in
    		// initCreateUserActionIds. A roleId of 0 is treated like null.
    		if(roleId != null && roleId != 0) {
    			criteria = criteria.and(new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), roleId, 1));
    		}
    		DataObject dataObject = CommonUtil.getPersistence().get("ADMPRoles", criteria);
    		// Only a successful empty result flips the answer to false.
    		if(dataObject.isEmpty())
    		{
    			isExists = false;
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return isExists;
    }

    /**
     * Describes the three sortable columns of the role list view. Each ATTRIB_COLUMN_NAME is a
     * value getSortedColumn accepts, and ATTRIB_DISP_NAME is a resource key.
     */
    public static ArrayList<HashMap<String, String>> getViewColumnList()
    {
        ArrayList<HashMap<String, String>> viewColumnList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> attribProp = new HashMap<String, String>();
        attribProp.put("ATTRIB_COLUMN_NAME", "ADMP_ROLE_NAME");
        attribProp.put("ATTRIB_DISP_NAME", "admp.deleg.hdt_deleg.cre_role.text_role_name");
        attribProp.put("IS_SORT", "true");
        viewColumnList.add(attribProp);
        attribProp = new HashMap<String, String>();
        attribProp.put("ATTRIB_COLUMN_NAME", "ADMP_ROLE_DESCRIPTION");
        attribProp.put("ATTRIB_DISP_NAME", "admp.deleg.hdt_deleg.cre_role.text_description");
        attribProp.put("IS_SORT", "true");
        viewColumnList.add(attribProp);
        attribProp = new HashMap<String, String>();
        // "NAME" is the one column that getSortedColumn resolves against AaaLogin instead of
        // ADMPRoles.
        attribProp.put("ATTRIB_COLUMN_NAME", "NAME");
        attribProp.put("ATTRIB_DISP_NAME", "admp.deleg.hdt_deleg.cre_role.text_associated_users");
        attribProp.put("IS_SORT", "true");
        viewColumnList.add(attribProp);
        return viewColumnList;
    }

    /**
     * Same as getADMPRoles(rb) without localisation, so names and descriptions are returned as
     * stored.
     */
    public static ArrayList getADMPRoles()
	{
    	return getADMPRoles(null);
	}

    /**
     * Lists roles sorted by name, each as a Hashtable of id, name and description. When rb is
     * given, names and descriptions are looked up as resource keys. A missing description becomes
     * the Character '-', not a String.
     */
    public static ArrayList getADMPRoles(AdventNetResourceBundle rb)
    {
        ArrayList rolesList = new ArrayList();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRoles"));

            Criteria criteria = new Criteria(Column.getColumn("ADMPRoles","ROLE_TYPE"), "ADMP", 0);
            // When the license property is absent or "false", only "ADMP" roles are listed. Any
            // other value removes the type filter, and roles of every type are returned.
            String isSDPAddon = LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers","ServiceDesk");
			if(isSDPAddon == null || isSDPAddon.equalsIgnoreCase("false"))
            {
            	query.setCriteria(criteria);
            }
           query.addSelectColumn(Column.getColumn(null, "*"));
           SortColumn sortColumn = new SortColumn(Column.getColumn("ADMPRoles","ADMP_ROLE_NAME"),true);
           query.addSortColumn(sortColumn);
            DataObject rolesDO = DataAccess.get(query);
            for(Iterator iterator = rolesDO.getRows("ADMPRoles"); iterator.hasNext();)
            {
                Row row = (Row)iterator.next();
                Hashtable hashtable = new Hashtable();
                Long roleID = (Long)row.get("ADMP_ROLE_ID");
                hashtable.put("ADMP_ROLE_ID", roleID);
                String roleName = (String) row.get("ADMP_ROLE_NAME");
                String desc = (String) row.get("ADMP_ROLE_DESCRIPTION");
                // Both branches fill the same keys; only the resource lookup differs.
                if(rb!=null) {
                	hashtable.put("ADMP_ROLE_NAME", rb.getString(roleName));
                	if(desc != null)
                	{
                		hashtable.put("ADMP_ROLE_DESCRIPTION", rb.getString(desc));
                	}
                	else
                	{
                		// '-' is stored as a Character, so a reader casting ADMP_ROLE_DESCRIPTION
                		// to String fails for roles without a description.
                		hashtable.put("ADMP_ROLE_DESCRIPTION", '-');
                	}
                }
                else {
                	hashtable.put("ADMP_ROLE_NAME", roleName);
                	if(desc != null)
                	{
                		hashtable.put("ADMP_ROLE_DESCRIPTION", desc);
                	}
                	else
                	{
                		hashtable.put("ADMP_ROLE_DESCRIPTION", '-');
                	}
                }
                rolesList.add(hashtable);
            }

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return rolesList;
    }

    /**
     * Returns the id of a role with type "SDP" that passes the role id filter in getRolesCriteria,
     * or -1 when there is none or the query fails.
     */
    public static Long getSDPRoleId()
    {
        // -1 acts as the "not found" value returned to callers.
        Long userCreatedSdpRole = -1L;
        try
        {
        	// Null search text skips the text conditions, leaving the role id condition and
        	// ROLE_TYPE "SDP".
        	Criteria criteria = getRolesCriteria(null,"SDP");
        	SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRoles"));
        	query.setCriteria(criteria);
        	query.addSelectColumn(Column.getColumn(null, "*"));
        	DataObject dataObject = DataAccess.get(query);
        	if(!dataObject.isEmpty())
        	{
        		// getRow takes a single row, so if several roles match, only one id is returned.
        		Row row = (Row)dataObject.getRow("ADMPRoles");
        		userCreatedSdpRole  = (Long)row.get("ADMP_ROLE_ID");
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return userCreatedSdpRole;
    }
    
    /**
     * Builds display rows for a role table. uniqueId carries the role id, ADMP_ROLE_NAME is a
     * nested table with the localised name and the "edit" action, and NAME is a comma-separated
     * list of users and groups. rb must not be null, because names are always looked up through
     * it.
     */
    public static ArrayList getHelpDeskRoles(String searchText, Boolean isAscending, String sortColumnName, Boolean isObjectClassNeeded, AdventNetResourceBundle rb)
    {
           ArrayList rolesList = new ArrayList();
           try
           {
               // Uses the same filter and personality query as getHelpDeskRolesList, so the two
               // views list the same roles.
               Criteria criteria = getRolesCriteria(searchText);
               SelectQuery query = QueryConstructor.getForPersonality("HelpDeskRoles", criteria);
               query.addSortColumn(getSortedColumn(sortColumnName, isAscending));
               DataObject dataObject = DataAccess.get(query);
               Iterator rowIterator = dataObject.getRows("ADMPRoles");
               while(rowIterator.hasNext())
               {
            	   Hashtable resultTable = new Hashtable();
            	   Row row = (Row)rowIterator.next();
            	   Long roleId = (Long)row.get("ADMP_ROLE_ID");
            	   // Stored under "uniqueId" rather than ADMP_ROLE_ID, unlike the other listing
            	   // methods.
            	   resultTable.put("uniqueId", roleId);
            	   Hashtable roleNameDetails = new Hashtable();
            	   // A missing key or null rb throws. The catch then prints it and returns the
            	   // rows built so far.
            	   roleNameDetails.put("VALUE",rb.getString((String)row.get("ADMP_ROLE_NAME")));
        		   roleNameDetails.put("ACTION_NAME", "edit");
            	   resultTable.put("ADMP_ROLE_NAME", roleNameDetails);
                   if((String)row.get("ADMP_ROLE_DESCRIPTION") != null)
                   {
                	   resultTable.put("ADMP_ROLE_DESCRIPTION", rb.getString((String)row.get("ADMP_ROLE_DESCRIPTION")));
                   }
                   else
                   {
                       resultTable.put("ADMP_ROLE_DESCRIPTION", "-");
                   }
                   // Joins names with ", ", so users "User_a" and "User_b" and group "Group_g"
                   // become "User_a, User_b, Group_g".
                   String roleUsersStr = "";
            	   ArrayList roleUsers = getUsersAndGroupsForRoleID(dataObject,roleId,isObjectClassNeeded);
            	   for(int i=0; i<roleUsers.size(); i++)
            	   {
            		   String roleUser = (String) roleUsers.get(i);
            		   if(roleUsersStr.equals(""))
            			   roleUsersStr = roleUser;
            		   else
            			   roleUsersStr += ", "+roleUser;
            	   }
            	   // A role with no users or groups shows "-" instead of an empty cell.
            	   if(roleUsersStr.equals(""))
            		   roleUsersStr = "-";
                   resultTable.put("NAME", roleUsersStr);
                   rolesList.add(resultTable);
               }
           }
           catch(Exception exception) 
           {
            	exception.printStackTrace();
           }
           return rolesList;
    }
    
    /**
     * Lists roles sorted by name, like getADMPRoles, but always applies the role id condition on
     * the four DelegationUtil ids. The ROLE_TYPE "ADMP" restriction is added only when the license
     * property is absent or "false".
     */
    public static ArrayList getHelpDeskRoles(AdventNetResourceBundle rb)
    {
        ArrayList rolesList = new ArrayList();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRoles"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADMPRoles","ADMP_ROLE_NAME"),true);
            query.addSortColumn(sortColumn);
            // Operator code 9 with the four DelegationUtil ids, the same condition
            // getRolesCriteria uses, so these listings agree on which built-in roles appear.
            Criteria criteria = new Criteria(Column.getColumn("ADMPRoles","ADMP_ROLE_ID"),new Long[]{DelegationUtil.ADMIN_LIMITED_ROLE_ID,DelegationUtil.SELF_SERVICE_ROLE_ID,DelegationUtil.SDP_ADDON_ROLE_ID,DelegationUtil.SDP_SUPER_ADMIN_ROLE_ID}, 9,false);
            Criteria typeCriteria = new Criteria(Column.getColumn("ADMPRoles","ROLE_TYPE"), "ADMP", 0);
            String isSDPAddon = LicenseMgr.getInstance().getLicenseProperty("ServiceDeskUsers","ServiceDesk");
			// With the add-on licensed, every role type passes and only the role id condition
			// remains.
			if(isSDPAddon == null || isSDPAddon.equalsIgnoreCase("false")) {
            	query.setCriteria(criteria.and(typeCriteria));
			}
			else {
            	query.setCriteria(criteria);
			}
            DataObject rolesDO = DataAccess.get(query);
            for(Iterator iterator = rolesDO.getRows("ADMPRoles"); iterator.hasNext();)
            {
                Row row = (Row)iterator.next();
                Hashtable hashtable = new Hashtable();
                Long roleID = (Long)row.get("ADMP_ROLE_ID");
                hashtable.put("ADMP_ROLE_ID", roleID);
                String roleName = (String) row.get("ADMP_ROLE_NAME");
                String desc = (String) row.get("ADMP_ROLE_DESCRIPTION");
                if(rb!=null) {
                	hashtable.put("ADMP_ROLE_NAME", rb.getString(roleName));
                	if(desc != null)
                	{
                		hashtable.put("ADMP_ROLE_DESCRIPTION", rb.getString(desc));
                	}
                	else
                	{
                		hashtable.put("ADMP_ROLE_DESCRIPTION", '-');
                	}
                }
                else {
                	hashtable.put("ADMP_ROLE_NAME", roleName);
                	if(desc != null)
                	{
                		hashtable.put("ADMP_ROLE_DESCRIPTION", desc);
                	}
                	else
                	{
                		hashtable.put("ADMP_ROLE_DESCRIPTION", '-');
                	}
                }
                rolesList.add(hashtable);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        return rolesList;
    }
}
