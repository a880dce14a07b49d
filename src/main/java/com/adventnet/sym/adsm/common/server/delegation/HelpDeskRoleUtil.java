/*
 * Reads delegation data from the persistence layer and reshapes it for callers. It covers the
 * action-to-deny-id mapping, role permissions, role names and types, custom-report actions, and
 * nested trees of ADMPActionDetails rows linked by PARENT_ID. Most lookups catch any exception,
 * print the stack trace and return whatever collection was built so far, so callers get an empty
 * or partial result rather than an error. Tree building is recursive: the two-argument
 * gettingRoleList picks between an all-actions tree and a tree marked against one role's
 * permissions, based on the SDP add-on license. The iteration-count overloads build a
 * depth-limited tree filtered by include or exclude lists.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPActionDetailsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class HelpDeskRoleUtil {

    /**
     * Groups ACTION_ID values under their DENY_MODIFY_ID, skipping rows whose deny id is 0. For
     * example, rows (deny 5, action 100), (5, 101) and (7, 102) give {5: [100, 101], 7: [102]}.
     * Action lists keep row order and may hold duplicates. If an exception occurs, the map built
     * up to that row is returned.
     */
    public static Hashtable<Long,ArrayList<Long>> getDenyIdActionIdMapping(){
        Hashtable<Long,ArrayList<Long>> actionIdDenyIdMap = new Hashtable<Long,ArrayList<Long>>();
        try{
            Criteria criteria = new Criteria(Column.getColumn("ActionIdDenyIdMapping", "DENY_MODIFY_ID"), 0L, QueryConstants.NOT_EQUAL, false);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ActionIdDenyIdMapping", criteria);
            ArrayList<Long> denyIdList = new ArrayList<Long>();
            ArrayList<Long> actionIdList = new ArrayList<Long>();
            for(Iterator iterator = dataObject.getRows("ActionIdDenyIdMapping");iterator.hasNext();){
                Row row = (Row)iterator.next();
                Long denyId = (Long)row.get("DENY_MODIFY_ID");
                Long actionId = (Long)row.get("ACTION_ID");
                // denyIdList mirrors the map's keys so the branch can tell a first sighting from a
                // repeat. The first sighting stores a fresh list in the map; later rows fetch that
                // same list and append to it in place, so the map sees every addition.
                if(!denyIdList.contains(denyId)){
                    actionIdList = new ArrayList<Long>();
                    actionIdList.add(actionId);
                    denyIdList.add(denyId);
                    actionIdDenyIdMap.put(denyId, actionIdList);
                }else{
                    actionIdList = actionIdDenyIdMap.get(denyId);
                    actionIdList.add(actionId);
                }

            }
        }catch (Exception e) {
            e.printStackTrace();
            return actionIdDenyIdMap;
        }
        return actionIdDenyIdMap;
    }

    /**
     * Method to get List of DENY IDs.<br>
     * Returns Empty List if Error Occurs
     * @return ArrayList
     */
    public static ArrayList<Long> getDenyIdList(){
        // Returns each distinct non-zero DENY_MODIFY_ID once, in the order the rows are read. The
        // result is an empty list when no rows match or an exception occurs.
        ArrayList<Long> denyIdList = new ArrayList<Long>();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            Criteria criteria = new Criteria(Column.getColumn("ActionIdDenyIdMapping", "DENY_MODIFY_ID"), 0L, QueryConstants.NOT_EQUAL, false);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ActionIdDenyIdMapping", criteria);
            for(Iterator iterator = dataObject.getRows("ActionIdDenyIdMapping");iterator.hasNext();){
                Row row = (Row)iterator.next();
                Long denyId = (Long)row.get("DENY_MODIFY_ID");
                // ArrayList.contains is a linear scan, so keeping only first occurrences costs
                // time proportional to the list size for every row.
                if(!denyIdList.contains(denyId)){
                    denyIdList.add(denyId);
                }

            }
        }catch (Exception e) {
            e.printStackTrace();
            return denyIdList;
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return denyIdList;
    }

    /**
     * Loads every cached ADMPRolePermissions row with a null criteria, then filters in memory
     * through getRows with the role criterion. The HashSet drops duplicate action ids. The set is
     * empty when the role has no rows or an exception occurs.
     */
    public static HashSet<Long> getRoleActions(Long roleID){
        HashSet<Long> methodsList = new HashSet<Long>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleID, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADMPRolePermissions", (Criteria)null);
            for(Iterator iterator = dataObject.getRows("ADMPRolePermissions",criteria);iterator.hasNext();){
                Row row = (Row)iterator.next();
                methodsList.add((Long)row.get("ACTION_ID"));
            }
        }catch (Exception e) {
            e.printStackTrace();
            return methodsList;
        }
        return methodsList;
    }
    /**
     * Works like getRoleActions but returns strings in an ArrayList. Duplicates and row order are
     * kept, and String.valueOf turns a null ACTION_ID into the text "null".
     */
    public static ArrayList<String> getRoleActionsAsString(Long roleID){
        ArrayList<String> methodsList = new ArrayList<String>();
        try {
            System.out.println("perfomancevalidation 2 ADMPRolePermissions HelpDeskRoleUtil.java");
            Criteria criteria = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleID, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getCachedPersistence().get("ADMPRolePermissions", (Criteria)null);
            for(Iterator iterator = dataObject.getRows("ADMPRolePermissions",criteria);iterator.hasNext();){
                Row row = (Row)iterator.next();
                methodsList.add(String.valueOf(row.get("ACTION_ID")));
            }
        }catch (Exception e) {
            e.printStackTrace();
            return methodsList;
        }
        return methodsList;
    }

    /**
     * Runs one query over all given role ids and joins each permission to its ADMPActionDetails
     * row. It returns roleId -> (PARENT_ID -> action ids). For example, role 3 with rows (action
     * 11, parent 10), (12, 10) and (21, 20) gives {3: {10: [11, 12], 20: [21]}}. As a side effect
     * it fills the caller's actionIdVsName table. The data set and connection are closed in
     * finally on success and failure alike, and on error the partly filled map is returned.
     */
    public static Hashtable getRoleActionsIds(Long roleIds[] , Hashtable<Long,String> actionIdVsName){
        Connection connection = null;
        DataSet dataSet = null;
        // The initial empty table is never returned; hash is reassigned on every row to point at
        // the current role's inner map.
        Hashtable<Long, ArrayList<Long>> hash = new Hashtable<Long, ArrayList<Long>>();
        Hashtable roleIdVsDetails = new Hashtable();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPRolePermissions"));
            Criteria crit = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), roleIds, QueryConstants.IN);

            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADMPRolePermissions", "ADMPActionDetails", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) 
            {
                Long roleId = (Long)dataSet.getValue("ADMP_ROLE_ID");
                Long actionId = (Long)dataSet.getValue("ACTION_ID");
                Long parentId = (Long)dataSet.getValue("PARENT_ID");
                String actionName = (String)dataSet.getValue("ACTION_NAME");
                // Hashtable.put throws NullPointerException on a null key or value, so a null
                // ACTION_NAME aborts the loop and the partial result is returned.
                actionIdVsName.put(actionId, actionName);
                if(roleIdVsDetails.get(roleId) == null){
                    roleIdVsDetails.put(roleId, new Hashtable<Long, ArrayList<Long>>());
                }
                // The inner map is read back from roleIdVsDetails after any insert, so the
                // additions below land in the map that is stored and returned.
                hash = (Hashtable)roleIdVsDetails.get(roleId);
                if(hash.get(parentId) != null){
                    ArrayList<Long> list = hash.get(parentId);
                    list.add(actionId);
                }
                else{
                    ArrayList<Long> list = new ArrayList<Long>();
                    list.add(actionId);
                    hash.put(parentId, list);
                }
            }
        }	    
        catch (Exception e) {
            e.printStackTrace();
            return roleIdVsDetails;
        }finally{		
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return roleIdVsDetails;
    }


    //All Roles List API
    public static ArrayList gettingRoleListWithAllActions(DataObject obj,Long parentId) throws Exception{

        // Builds the full subtree under parentId, marking each node isAllowed true. Children come
        // through the two-argument gettingRoleList, which re-reads the license at every level.
        // Recursion ends at actions that no row names as PARENT_ID, and it relies on PARENT_ID
        // links forming a tree.
        ArrayList<HashMap> resultList = new ArrayList<HashMap>();

        Criteria criteria = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentId, QueryConstants.EQUAL);
        for(Iterator iter1 = obj.getRows("ADMPActionDetails",criteria);iter1.hasNext();) 
        {
            HashMap resultTable = new HashMap();
            Row row = (Row)iter1.next();
            Long actionid = (Long)row.get("ACTION_ID");
            Boolean isVisible=true;
            // These three action ids stay in the tree with their subtrees but are flagged
            // isVisible false; every other node is visible.
            if(actionid.equals(40007L) ||actionid.equals(31301L) ||actionid.equals(2005L) ){
                isVisible=false;

            }
            resultTable.put("ActionId", actionid);
            resultTable.put("ActionName", row.get("ACTION_NAME"));
            resultTable.put("isAllowed",true);
            resultTable.put("isVisible",isVisible);
            resultTable.put("ChildList", gettingRoleList(obj,actionid));
            resultList.add(resultTable);
        }

        return resultList; 
    }


    /**
     * With an SDP add-on license, nodes are marked against the permissions of
     * DelegationUtil.SDP_ADDON_ROLE_ID, and toBeVisible true keeps disallowed nodes visible.
     * Without that license, the unfiltered tree is used. Exceptions are caught here despite the
     * throws clause, so failure yields an empty list.
     */
    public static ArrayList gettingRoleList(DataObject obj,Long parentId) throws Exception{
        ArrayList<HashMap> resultList = new ArrayList<HashMap>();

        try {
            HashMap resultMap = null;
            HashSet<Long> actionList=null;

            boolean isSDPAddOn = CommonUtil.isSDPAddOnLicense();
            if(isSDPAddOn){
                actionList = getRoleActions(DelegationUtil.SDP_ADDON_ROLE_ID);
                resultMap = gettingAllowedRoleList(obj, parentId,actionList,true);
                resultList = (ArrayList) resultMap.get("resultList");
            }else{
                resultList = gettingRoleListWithAllActions(obj,parentId);
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    /**
     * Same as the two-argument version, but the caller supplies the license flag and toBeVisible
     * is false, so disallowed nodes get isVisible false. In the non-add-on branch, deeper levels
     * still go through the two-argument overload, which reads the license itself.
     */
    public static ArrayList gettingRoleList(DataObject obj,Long parentId, boolean isSDPAddOn) throws Exception{
        ArrayList<HashMap> resultList = new ArrayList<HashMap>();

        try {
            HashMap resultMap = null;
            HashSet<Long> actionList=null;

            if(isSDPAddOn){
                actionList = getRoleActions(DelegationUtil.SDP_ADDON_ROLE_ID);
                resultMap = gettingAllowedRoleList(obj, parentId,actionList,false);
                resultList = (ArrayList) resultMap.get("resultList");
            }else{
                resultList = gettingRoleListWithAllActions(obj,parentId);
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

        return resultList;
    }

    //By SDP Action Details API
    public static HashMap gettingAllowedRoleList(DataObject obj,Long parentId, HashSet actionList, boolean toBeVisible) throws Exception{

        // The returned map carries resultList, isAllowed and isVisible. A parent level reads
        // isAllowed from it; the gettingRoleList callers read only resultList.
        HashMap resultMap= new HashMap();
        HashMap tempResultMap = null;
        resultMap.put("resultList",new ArrayList());
        resultMap.put("isAllowed", false);
        resultMap.put("isVisible", false);

        ArrayList<HashMap> resultList = new ArrayList<HashMap>();
        boolean isAllowed=false;
        Row row =null;
        HashMap resultTable=null;

        Criteria criteria = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentId, QueryConstants.EQUAL);
        // For each child, a second lookup checks whether it has children of its own. Branch nodes
        // take isAllowed from their subtree and are allowed when any descendant leaf is in
        // actionList; their own id is never tested. Leaves are tested for membership directly. For
        // example, with leaves A (in the set) and B (not) under P and toBeVisible false: A is
        // allowed and visible, B has both flags false, and P's level reports isAllowed true.
        for(Iterator iter1 = obj.getRows("ADMPActionDetails",criteria);iter1.hasNext();) 
        {
            row = (Row)iter1.next();
            Long actionid = (Long)row.get("ACTION_ID");

            // criteria is reassigned, but iter1 was already built from the parent criteria, so the
            // outer iteration is unaffected.
            criteria = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), actionid, QueryConstants.EQUAL);
            Iterator iter2 = obj.getRows("ADMPActionDetails",criteria);

            if(iter2.hasNext())
            {
                tempResultMap = gettingAllowedRoleList(obj, actionid,actionList,toBeVisible);

                resultTable = new HashMap();
                resultTable.put("ActionId", actionid);
                resultTable.put("ActionName", (String)row.get("ACTION_NAME"));
                resultTable.put("ChildList", (ArrayList)tempResultMap.get("resultList"));
                // The unboxing is always backed by a value, because every recursive result sets
                // isAllowed before returning.
                if((Boolean)tempResultMap.get("isAllowed")){
                    resultTable.put("isAllowed",true);
                    resultTable.put("isVisible",true);
                    isAllowed=true;
                }else{
                    resultTable.put("isAllowed",false);
                    resultTable.put("isVisible",toBeVisible);
                }
                resultList.add(resultTable);
            }
            else
            {     
                //sub pages
                resultTable = new HashMap();
                resultTable.put("ActionId", actionid);
                resultTable.put("ActionName", (String)row.get("ACTION_NAME"));
                resultTable.put("ChildList", new ArrayList());
                if(actionList.contains(actionid)){
                    resultTable.put("isAllowed",true);
                    resultTable.put("isVisible",true);
                    isAllowed=true;
                }
                else{
                    resultTable.put("isAllowed",false);
                    resultTable.put("isVisible",toBeVisible);
                }
                resultList.add(resultTable);
            }	        	
        }

        resultMap.put("resultList", resultList);
        resultMap.put("isAllowed", isAllowed);
        // The level is visible when toBeVisible is true; otherwise it is visible exactly when
        // something under it is allowed.
        if(toBeVisible){
            resultMap.put("isVisible", true);
        }
        else{
            resultMap.put("isVisible", isAllowed);
        }

        return resultMap;
    }

    /**
     * Include mode keeps only actions found in includeActionIds. The filter applies at every
     * depth, so a descendant survives only if it and each of its ancestors below parentId are
     * listed.
     */
    public static ArrayList gettingRoleListForActionIds(DataObject obj,Long parentId,int iterationCount , int totalIteration, int skipIteration , ArrayList<Long> includeActionIds) throws Exception{
        return gettingRoleList(obj, parentId, iterationCount, totalIteration, skipIteration, includeActionIds, true);
    }

    /**
     * Exclude mode drops any action found in skipActionIds, together with its whole subtree.
     */
    public static ArrayList gettingRoleList(DataObject obj,Long parentId,int iterationCount , int totalIteration, int skipIteration , ArrayList<Long> skipActionIds) throws Exception{
        return gettingRoleList(obj, parentId, iterationCount, totalIteration, skipIteration, skipActionIds, false);
    }
    //By HelpDesk Side
    public static ArrayList gettingRoleList(DataObject obj,Long parentId,int iterationCount , int totalIteration, int skipIteration , ArrayList<Long> actionIds , boolean shouldIncludeAction) throws Exception{

        // iterationCount is the current depth; once it reaches totalIteration the loop does not
        // run and an empty list comes back. At the depth equal to skipIteration, a node's own
        // entry is dropped and its children are spliced into this level. For example, starting
        // from the root with totalIteration 2 and skipIteration 0, depth-0 nodes are replaced by
        // their depth-1 children, each with an empty ChildList.
        ArrayList<HashMap> resultList = new ArrayList<HashMap>();

        Criteria criteria = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), parentId, QueryConstants.EQUAL);
        for(Iterator iter1 = obj.getRows("ADMPActionDetails",criteria);iter1.hasNext() && iterationCount < totalIteration  ;)  {
            HashMap resultTable = new HashMap();
            Row row = (Row)iter1.next();
            Long actionId = (Long)row.get("ACTION_ID");
            boolean shouldIncludeOrExclude = getShouldIncludeOrExclude(shouldIncludeAction, actionIds, actionId);
            // Under parent 32001, only child 32002 passes; under every other parent, any child
            // that passes the include or exclude filter is taken.
            if(shouldIncludeOrExclude && (!parentId.equals(32001L)|| actionId.equals(32002L))){
                resultTable.put("ActionId", actionId);
                resultTable.put("ActionName", row.get("ACTION_NAME"));
                // The subtree is built before the skip and deny checks, so it is computed even
                // when this node is later dropped.
                resultTable.put("ChildList", gettingRoleList(obj,actionId,iterationCount+1 , totalIteration,skipIteration , actionIds, shouldIncludeAction));
                if(iterationCount ==skipIteration){
                    // At the skip depth, the deny-list check below does not apply to this node,
                    // because only its children are kept.
                    resultList.addAll((ArrayList)resultTable.get("ChildList"));
                }else{
                    // Nodes listed in either DelegationUtil array are left out along with the
                    // subtree built for them.
                    if(!Arrays.asList(DelegationUtil.DENY_BULK_OBJECT_CSV_ACTION_IDS).contains(actionId) && !Arrays.asList(DelegationUtil.POPUP_REJECT_ACTION_IDS).contains(actionId)){
                        resultList.add(resultTable);
                    }
                }
            }
        }

        return resultList; 
    }

    /**
     * Include mode returns true only for listed ids; exclude mode returns the opposite. For
     * example, with actionIds [5], id 5 gives true when including and false when excluding.
     */
    private static boolean getShouldIncludeOrExclude(boolean shouldIncludeAction, ArrayList<Long> actionIds, Long actionId) {
        if(shouldIncludeAction){
            return actionIds.contains(actionId);
        }else{
            return !actionIds.contains(actionId);
        }
    }

    /**
     * Loads action details through ADMPActionDetailsHandler and builds the license-dependent tree
     * under the given parent.
     */
    public static ArrayList getRoleActionIdsList(Long parentId) throws Exception{

        DataObject object = ADMPActionDetailsHandler.getActionDetailsObj("ACTION_ID");
        return gettingRoleList(object,parentId);
    }

    /**
     * Starts the tree at parent 0, the top level of the action hierarchy.
     */
    public static ArrayList getRoleActionIdsList() throws Exception{
        DataObject object = ADMPActionDetailsHandler.getActionDetailsObj("ACTION_ID");
        return gettingRoleList(object,0L);
    }

    /**
     * 
     * @param admpRoleId is the role id whose methods are read
     *  Select * from ADMPRolePermissions ADMPrp
     *	 LEFT JOIN ADMPTotalMethods ADMPTMethod on ADMPTMethod.ACTION_ID = ADMPrp.ACTION_ID
     *	 WHERE ADMPrp.ADMP_ROLE_ID = admpRoleId
     * @return list of method Hashtables with keys mentioned in roleMethodTabeColumns List 
     */
    public static ArrayList<Hashtable> getRoleMethodDetails(Long admpRoleId) {


        // The query left-joins permissions to ADMPTotalMethods for one role. Only ADMPTotalMethods
        // rows are read, so a permission with no matching method row adds nothing. Each Hashtable
        // holds the columns named in DelegationUtil.roleMethodTabeColumns. A null column value
        // makes Hashtable.put throw, which ends the loop with the rows gathered so far.
        ArrayList<Hashtable> methodDetailsList = new ArrayList<Hashtable>();
        try {
            Table baseTable = Table.getTable("ADMPRolePermissions");
            Table joinTable = Table.getTable("ADMPTotalMethods");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(new Join(baseTable, joinTable, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ADMPRolePermissions", "ADMP_ROLE_ID"), admpRoleId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);

            for(Iterator iterator = dataObject.getRows("ADMPTotalMethods");iterator.hasNext();)
            {
                Row row = (Row)iterator.next();
                Hashtable hashtable = new Hashtable();
                for(String columnName : DelegationUtil.roleMethodTabeColumns)
                {
                    hashtable.put(columnName, row.get(columnName));
                }
                methodDetailsList.add(hashtable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return methodDetailsList;
    }


    public static String getRoleName(Long roleID){
        // Reads from non-cached persistence and takes the first ADMPRoles row found. The result is
        // an empty string when the role is absent or an exception occurs.
        String roleName="";
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"), roleID, QueryConstants.EQUAL);

            DataObject dataObject = CommonUtil.getPersistence().get("ADMPRoles", criteria);
            if(!dataObject.isEmpty()){
                Row row1 = dataObject.getRow("ADMPRoles");
                roleName = (String)row1.get("ADMP_ROLE_NAME");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return roleName;
    }
    
    /**
     * This is used to get the Custom Report Actions which is based on loginID. For loginID 1 the actions of all custom reports are returned.
     * @param loginId
     * @return ArrayList<Long>
     */
    public static ArrayList<Long> getCustomReportActions(Long loginId)
    {
        // The first phase collects actions of reports joined to ADSMCRAudit. The second phase, for
        // logins other than 1, adds reports mapped in ADSMCRVsLoginIdMapping to login -1, to this
        // login as TECHNICIAN_USER, or to one of its groups as TECHNICIAN_GROUP. Action ids are
        // deduplicated in first-seen order.
        ArrayList<Long> actions = new ArrayList<Long>();
        try
        {
            // select ADSMReports.ACTION_ID from ADSMReports INNER JOIN ADSMCRAudit ON (ADSMReports.REPORT_ID=ADSMCRAudit.REPORT_ID) WHERE ADSMCRAudit.CREATED_BY=loginId
            Table baseTable = Table.getTable("ADSMReports");
            Table joinTable = Table.getTable("ADSMCRAudit");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(new Join(baseTable, joinTable, new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            // The comparison unboxes loginId, so a null loginId throws; the exception is caught
            // and an empty list is returned.
            if(loginId!=1){
            	Criteria criteria = new Criteria(Column.getColumn("ADSMCRAudit", "CREATED_BY"), loginId, QueryConstants.EQUAL);
            	query.setCriteria(criteria);
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ADSMReports");
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                Long actionId = (Long) r.get("ACTION_ID");
                if(!actions.contains(actionId))
                {
                    actions.add(actionId);
                }
            }
            if(loginId!=1)
            {
            	Criteria groupTypeCriteria =null;
            	// Group mappings are looked up only when TechnicianDataHandler.isDirectUser
            	// returns false for this login.
            	if(!TechnicianDataHandler.isDirectUser(loginId))
            	{
            		ArrayList<Long> mappedGroupIds = new ArrayList<Long>();
            		Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            		 DataObject dataObj = CommonUtil.getPersistence().get("LoginIDvsADMPGroupMapping", criteria);
            		 Iterator itr = dataObj.getRows("LoginIDvsADMPGroupMapping");
            		 while(itr.hasNext())
            		 {
            			 Row row = (Row) itr.next(); 
            			 mappedGroupIds.add((Long) row.get("GROUP_ID")); 
            		 }
            		 // The group criterion is built only when at least one group exists, so no IN
            		 // clause with an empty array is issued.
            		 if(mappedGroupIds.size() >0)
            		 {
            			 groupTypeCriteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), mappedGroupIds.toArray(new Long[0]) , QueryConstants.IN).and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_GROUP, QueryConstants.EQUAL));
            		 }
            	}
            	baseTable=Table.getTable("ADSMReports");
                joinTable=Table.getTable("ADSMCRVsLoginIdMapping");
                query = new SelectQueryImpl(baseTable);
                // Although this is a left join, the criteria test columns of the joined table, so
                // only reports with a matching mapping row come back.
                query.addJoin(new Join(baseTable, joinTable, new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                Criteria criteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), -1L, QueryConstants.EQUAL);
                Criteria userTypeCriteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_USER, QueryConstants.EQUAL));
                // For example, login 9 in group 4 matches mappings (-1), (9 with the user type) or
                // (4 with the group type).
                criteria=criteria.or(userTypeCriteria);
                if(groupTypeCriteria!=null){
                	criteria = criteria.or(groupTypeCriteria);
                }
                
            	query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn(null, "*"));
                dataObject = CommonUtil.getPersistence().get(query);
                it = dataObject.getRows("ADSMReports");
                while(it.hasNext())
                {
                    Row r = (Row) it.next();
                    Long actionId = (Long) r.get("ACTION_ID");
                    if(!actions.contains(actionId))
                    {
                        actions.add(actionId);
                    }
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return actions;
    }
    
    /**
     * Returning riskassessment actions
     * @return ArrayList<Long>
     */
    public static ArrayList<Long> getRiskAssessmentActions()
    {
        // Returns ADMPActionDetails action ids from 35001 to 36000, both ends included, each once.
        // The list is empty on error or when no ids fall in that range.
        ArrayList<Long> actions = new ArrayList<Long>();
        try
        {
        	Criteria c = new Criteria(Column.getColumn("ADMPActionDetails","ACTION_ID"),35001L,QueryConstants.GREATER_EQUAL);
        	c=c.and(new Criteria(Column.getColumn("ADMPActionDetails","ACTION_ID"),36000L,QueryConstants.LESS_EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPActionDetails", c);
            Iterator it = dataObject.getRows("ADMPActionDetails");
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                Long actionId = (Long) r.get("ACTION_ID");
                if(!actions.contains(actionId))
                {
                    actions.add(actionId);
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return actions;
    } 
    
    
    /**
     * Find is given roleList have give roleType
     * @param roleList
     * @param roleType
     * @return
     */
    public static boolean containsRoleType(ArrayList<Long> roleList,String roleType ){
    	// A null roleType and null ROLE_TYPE values are both treated as the empty string, and
    	// matching ignores case. The scan stops at the first match. A null roleList throws inside
    	// the try, so the method returns false.
    	boolean containsRole =false;
    	 try{
    		 roleType=roleType==null ? "" :roleType;
    		 Criteria criteria = new Criteria(Column.getColumn("ADMPRoles", "ADMP_ROLE_ID"),roleList.toArray(new Long[roleList.size()]) , QueryConstants.IN); 
    		 DataObject dObj = CommonUtil.getPersistence().get("ADMPRoles", criteria);
    		 if(!dObj.isEmpty()){
    			 for(Iterator it =dObj.getRows("ADMPRoles");it.hasNext();){
    				 Row row = (Row) it.next();
    				 String rType = (String) row.get("ROLE_TYPE");
    				 rType =rType==null ? "" :rType;
    				 if(rType.equalsIgnoreCase(roleType)){
    					 containsRole =true;
    					 break;
    				 }
    			 }
    		 }    		 
    		 
    	 }catch (Exception e) {
			e.printStackTrace();
		}
		return containsRole;
    }
}
