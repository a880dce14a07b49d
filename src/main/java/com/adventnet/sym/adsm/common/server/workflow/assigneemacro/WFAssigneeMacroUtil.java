/*
 * Resolves who a workflow task should be assigned to through assignee macros, and cleans up tasks.
 * It walks the request, task set and task tables to find each request's current workflow step and
 * the macro configured for it. It then resolves the people behind that macro: managers by
 * distinguished name, members of groups reached through the linked member table, and owners of
 * Microsoft 365 groups mapped back to directory users. Every method queries the persistence layer
 * or the relational API directly, prints any exception and returns whatever it built before the
 * failure. Group walks and chunked IN queries keep visited lists and per-chunk loops so that
 * membership cycles and very long id lists stay bounded.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigneemacro;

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
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class WFAssigneeMacroUtil {
    /**
     * Lock held by getManagerGroupMemberTech, so that only one group-expansion pass in this class
     * runs at a time.
     */
    private static java.lang.Object object = new java.lang.Object();
    
    /**
     * Reads the MACRO column of every WFAssigneeMacro row, in the order the data object returns
     * them. If the read fails, the list is empty or holds only the macros read so far.
     */
    public static ArrayList<String> getAllMacro(){
        ArrayList macroList = new ArrayList();
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("WFAssigneeMacro", (Criteria) null);
            Iterator it = dataObject.getRows("WFAssigneeMacro");
            while (it.hasNext()){
                Row row = (Row) it.next();
                String macro = (String) row.get("MACRO");
                macroList.add(macro);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macroList;
    }
    
    /**
     * Removes one monitor task and records the removal as a row in ADSMReqMonitorRemovedTask.
     * Failures are printed and not thrown, so a caller cannot tell whether the delete or the audit
     * insert ran.
     */
    public static void deleteWFTask(Long reqMontiorTaskId, Long requestId){
            try{
                // The action id comes from the task id, so it is fetched while the task row still
                // exists, before the delete below.
                Long actionId = WorkFlowUtil.getRequestActionId(reqMontiorTaskId);
                Criteria deleteCrit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"),reqMontiorTaskId,QueryConstants.EQUAL);
                CommonUtil.getPersistence().delete(deleteCrit);
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                // The audit row keeps the deletion time, the action, the request and its current
                // workflow status. Remarks and technician name are stored as empty strings, not
                // null.
                Row row = new Row("ADSMReqMonitorRemovedTask");
                row.set("DELETED_TIME", System.currentTimeMillis());
                row.set("REQUEST_ACTION",actionId);
                row.set("REMARKS","");
                row.set("REQUEST_ID",requestId);
                row.set("WORKFLOW_STATUS",WorkFlowUtil.getWorkflowStatus(requestId));
                row.set("TECHNICIAN_NAME","");
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
                System.out.println("Deleted Rejected Task successfully . Task Id :"+reqMontiorTaskId);
            }catch(Exception e){
                e.printStackTrace();
            }
    }
    
   /**
    * Maps a monitor task id to the request id, which is stored as REQ_MONITOR_ID on the task's
    * parent task set. The inner join keeps only tasks that belong to a set. If no row comes back
    * or any call throws, the exception is printed and null is returned.
    */
   public static Long getRequestIdFromReqMonitorTaskId(Long reqMonitorTaskId){
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
            Join join = new Join(Table.getTable("ADSMReqMonitorTaskSet"), Table.getTable("ADSMReqMonitorTask"),
                        new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"),reqMonitorTaskId,QueryConstants.EQUAL);
            query.setCriteria(criteria);
            
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // Only the task-set side of the joined result is read, because that is where the
            // request id lives.
            Row row = dataObject.getRow("ADSMReqMonitorTaskSet");
            Long requestId = (Long) row.get("REQ_MONITOR_ID");
            return requestId;
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * For a batch of monitor task ids, builds a map from request id to the assignee macro of that
     * request's current workflow step. Requests whose step has no macro are left out, so the map
     * can be smaller than the input.
     */
    public static Hashtable<Long, String> getRequestIdVsMacro(ArrayList reqMonitorTaskIdList){
        Hashtable requestIdVsMacro = new Hashtable();
        try{
            
            // The joins run request -> task set (REQUEST_ID = REQ_MONITOR_ID) -> task, so the IN
            // filter on task ids selects the owning requests. Several tasks of one request yield
            // one request row.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
            Join join = new Join(Table.getTable("ADSMRequests"), Table.getTable("ADSMReqMonitorTaskSet"),
                        new String[]{"REQUEST_ID"}, new String[]{"REQ_MONITOR_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSMReqMonitorTaskSet"), Table.getTable("ADSMReqMonitorTask"),
                        new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            
            query.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
            query.addSelectColumn(Column.getColumn("ADSMRequests", "RULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMRequests", "WORKFLOW_STATUS"));
            query.addSelectColumn(Column.getColumn("ADSMRequests", "WORKFLOW_PROCESS_COUNT"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
            
            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"),reqMonitorTaskIdList.toArray(),QueryConstants.IN);
            query.setCriteria(criteria);
            
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            
            Iterator it = dataObject.getRows("ADSMRequests");
            while (it.hasNext()){
                Row row = (Row) it.next();
                Long requestId = (Long) row.get("REQUEST_ID");
                Integer status = (Integer) row.get("WORKFLOW_STATUS");
                Long processedCount = (Long) row.get("WORKFLOW_PROCESS_COUNT");
                Long ruleId = (Long) row.get("RULE_ID");
                BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
                // The rule's next element for the stored status and processed count is used as the
                // workflow step. That step value is the trigger id passed to getAssigneeMacro.
                Integer currentWorkflow = businessWorkflowRule.getNextElement(status, processedCount);
                String macro = getAssigneeMacro(ruleId, Long.valueOf(currentWorkflow));
                // Hashtable rejects null values, so without this check a step with no macro would
                // throw and end the whole loop.
                if(macro!=null){
                    requestIdVsMacro.put(requestId,macro);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
       return requestIdVsMacro;
    }
    
    /**
     * Lists every monitor task id that belongs to the given request. The join is a left join, but
     * the filter on the task set's REQ_MONITOR_ID still drops tasks that have no set. The list is
     * empty if nothing matches or the query fails.
     */
    public static ArrayList<Long> getTaskdetailsIdList(Long requestId){
        ArrayList<Long> taskDetailsIdList = new ArrayList<Long>();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
            Join join = new Join(Table.getTable("ADSMReqMonitorTask"), Table.getTable("ADSMReqMonitorTaskSet"),
                        new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, Join.LEFT_JOIN);
            query.addJoin(join);
            
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
            
            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"),requestId,QueryConstants.EQUAL);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("ADSMReqMonitorTask");
            while (it.hasNext()){
                Row row = (Row) it.next();
                Long taskDetailsId = (Long) row.get("REQ_MONITOR_TASK_ID");
                taskDetailsIdList.add(taskDetailsId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return taskDetailsIdList;
    }
    
    /**
     * Single-DN form of the batch lookup below. It returns null when the DN is not found as a user
     * or a group.
     */
    public static Hashtable getManagerDetails(String managerDn) throws Exception{
        return (Hashtable) getManagerDetails(Collections.singletonList(managerDn)).get(managerDn);
    }
    
    /**
     * Resolves manager DNs to detail tables keyed by DN. Each table holds OBJECT_GUID,
     * DISTINGUISHED_NAME and OBJECT_CLASS ("user" or "group"), plus LOGIN_ID for users who have a
     * matching login. Users are searched first, and only DNs not found there are tried as groups.
     */
    public static Hashtable getManagerDetails(List<String> managerDNList) throws Exception{
        Hashtable managerDetails = new Hashtable();
        RelationalAPI relationalAPI;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // Placeholder entries "-" and "" and null are removed from the caller's list itself
            // before the chunks are cut, so the caller sees those removals.
            managerDNList.remove("-");
            managerDNList.remove("");
            managerDNList.remove(null);
            
            // The DNs are processed in slices of 250 to keep each IN clause bounded. For example,
            // 600 DNs give slices 0-249, 250-499 and 500-599, and each slice gets its own
            // connection.
            int chunk = 250;
            for(int i = 0; i < managerDNList.size(); i += chunk) {
                relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                
                // A copy of the slice serves as the "still unresolved" list. Entries are struck
                // off as they are found, while managerDNList itself stays intact for the index
                // arithmetic.
                ArrayList list = new ArrayList(managerDNList.subList(i, Math.min(managerDNList.size(), i + chunk)));
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));
                query.addSelectColumn(Column.getColumn("AAALogin", "LOGIN_ID"));
                query.addSelectColumn(Column.getColumn("AAALogin", "NAME"));
                query.addSelectColumn(Column.getColumn("AAALogin", "DOMAINNAME"));
                
                // The left join keeps users that have no login row. For those, LOGIN_ID reads null
                // and no login is attached.
                Join join = new Join(Table.getTable("ADSMUserGeneralDetails"), Table.getTable("AAALogin"),
                        new String[]{"SAM_ACCOUNT_NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN);
                query.addJoin(join);
                String[] managerDNArray = new String[list.size()];
                managerDNArray = (String[])(String[]) list.toArray(managerDNArray);
                Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), managerDNArray, QueryConstants.IN);
                query.setCriteria(crit);
                dataSet = relationalAPI.executeQuery(query, connection);
                
                while(dataSet.next()) {
                    String guid = (String)dataSet.getValue("OBJECT_GUID");
                    String dn = (String)dataSet.getValue("DISTINGUISHED_NAME");
                    Long loginId =  (Long) dataSet.getValue("LOGIN_ID");
                    Hashtable hash = new Hashtable();
                    hash.put("OBJECT_GUID", guid);
                    hash.put("DISTINGUISHED_NAME", dn);
                    if (loginId != null) {
						String domainFlatName = (String) dataSet.getValue("DOMAINNAME");	
						String domainName = (String) dataSet.getValue("DOMAIN_NAME");	
						// A login matches on account name alone, so it is kept only when the
						// user's domain equals the DNS domain that the cache maps from the login's
						// flat domain name. This keeps a same-named login from another domain out.
						if (domainName.equals(DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainFlatName))) {
							hash.put("LOGIN_ID", loginId);
						}
                    }
                    hash.put("OBJECT_CLASS", "user");
                    managerDetails.put(dn, hash);
                    list.remove(dn);
                }
                // The user-query connection is closed before the group lookup, which goes through
                // the persistence layer and not through this connection.
                DBUtil.closeDataSetAndConnection(dataSet, connection);
                if(list.size() > 0) {
                    query = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
                    query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));
                    query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
                    query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));
                    query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME"));
                    query.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "UNIQUE_ID"));
                    crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), managerDNArray, QueryConstants.IN);
                    query.setCriteria(crit);
                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    Iterator it = dataObject.getRows("ADSMGroupGeneralDetails");
                    while (it.hasNext()){
                        Row row = (Row) it.next();
                        String guid = (String) row.get("OBJECT_GUID");
                        String dn = (String) row.get("DISTINGUISHED_NAME");
                        Hashtable hash = new Hashtable();
                        hash.put("OBJECT_GUID", guid);
                        hash.put("DISTINGUISHED_NAME", dn);
                        hash.put("OBJECT_CLASS", "group");
                        managerDetails.put(dn, hash);
                        list.remove(dn);
                    }
                }
                // DNs found in neither table are only printed and are absent from the result.
                if(list.size() > 0) {
                    System.out.println("No details available for below manager DNs::" + list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, the details gathered from earlier slices are returned. The finally block
            // still closes the last data set and connection.
            return managerDetails;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return managerDetails;		
    }
    
    /**
     * For each group GUID, collects the login ids of every member found at any depth of nesting
     * that has a login. The result maps each group GUID to its list of login ids. The
     * GUID-to-login mapping is fetched once per call, and the whole expansion runs under the class
     * lock.
     */
    public static Hashtable getManagerGroupMemberTech(ArrayList<String> groupGuidList){
        Hashtable guidvsLoginIdArray = new Hashtable();
        try{
            synchronized (object){
                Hashtable<String, Long> guidVsLoginId = HelpdeskUtil.getGuidVsLoginIdMapping();
                for(String groupGuid: groupGuidList){
                    ArrayList<String> membersList = new ArrayList<String>();
                    ArrayList<String> technicianList = new ArrayList<String>();
                    // A fresh visited list per group means that members shared between two groups
                    // are expanded again for each group.
                    getMembersList(groupGuid, membersList, technicianList, guidVsLoginId);
                    guidvsLoginIdArray.put(groupGuid, technicianList); 
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return guidvsLoginIdArray;
    }
    
    
    /**
     * Walks forward member links depth first from the group's unique id, adding each member GUID
     * to membersList and each member's login id, if it has one, to techncianList. membersList
     * doubles as the visited set, so a GUID seen before is neither re-added nor expanded again,
     * which stops infinite recursion on circular nesting. Members that are not groups are still
     * recursed into and simply yield no links.
     */
    public static void getMembersList(String groupGuid, ArrayList membersList, ArrayList techncianList, Hashtable guidVsLoginId) throws Exception{
        Long uniqueId = ObjectUVHCache.getInstance().getGroupUVH(groupGuid);
        SelectQuery sq = LinkedAttributesUtil.getForwardLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails", LinkedAttributesUtil.ALL_TYPES);
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        Iterator it = dataObject.getRows("ADSMLinkedAttrMemberDetails");
        while (it.hasNext()){
            Row row = (Row) it.next();
            Long memberUniqueId = (Long) row.get("BACKLINK_OBJECT_ID");
            String guid = ObjectUVHCache.getInstance().getGuid(memberUniqueId);
            if(!membersList.contains(guid)){
                membersList.add(guid);
                Long loginId = (Long) guidVsLoginId.get(guid);
                if(loginId !=null){
                    if(!techncianList.contains(loginId)){
                        techncianList.add(loginId);
                    }
                }
                getMembersList(guid, membersList, techncianList, guidVsLoginId);
            }
        }
    }
    
    /**
     * Collects every group the object belongs to, directly or through nesting, by following back
     * links upward. The GUID is resolved as a user first and as a group only if no user id is
     * cached. groupList is both the result and the visited set, so cyclic nesting ends.
     */
    public static void getMemberOfListFromDataBase(String guid, ArrayList groupList)throws Exception{
        Long uniqueId = ObjectUVHCache.getInstance().getUserUVH(guid);
        if(uniqueId==null){
            uniqueId = ObjectUVHCache.getInstance().getGroupUVH(guid);
        }
        SelectQuery sq = LinkedAttributesUtil.getBackLinkValues(uniqueId,"ADSMLinkedAttrMemberDetails",
                        new Integer[]{Integer.valueOf(1),Integer.valueOf(2)});
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        Iterator it = dataObject.getRows("ADSMLinkedAttrMemberDetails");
        while (it.hasNext()){
            Row row = (Row) it.next();
            Long groupUniqueId = (Long) row.get("FRONTLINK_OBJECT_ID");
            String groupGuid = ObjectUVHCache.getInstance().getGuid(groupUniqueId);
            if(!groupList.contains(groupGuid)){
                groupList.add(groupGuid);
                getMemberOfListFromDataBase(groupGuid, groupList);
            }
        }
    }
    
    /**
     * Looks up manager DNs keyed by object GUID in the given details table, using the default
     * manager column.
     */
    public static Hashtable getGuidVsManagerDN(ArrayList objectGuidList, String detailsTableName){
            return getManagerDN(objectGuidList, detailsTableName, "OBJECT_GUID");
    }
    
    public static Hashtable getManagerDN(ArrayList idList, String detailsTableName, String columnName){
            return getManagerDN(idList, detailsTableName, columnName, null); 
    }
    
    /**
     * Adds a domain filter to the lookup. A null list means no domain filter, and a null manager
     * column selects the default column.
     */
    public static Hashtable getManagerDN(ArrayList idList, String detailsTableName, String columnName, ArrayList domainList){
            return getManagerDN(idList, detailsTableName, columnName, domainList,null);
    }
    
    /**
     * Builds a map from each id in idList (matched against columnName) to its manager DN. Rows
     * with a null manager are left out, so ids without a manager are simply absent. Every element
     * of idList must be a String, because the ids are copied into a String array.
     */
    public static Hashtable getManagerDN(ArrayList idList, String detailsTableName , String columnName, ArrayList domainList, String managerDNColoumn){
        Hashtable idVsManagerDN = new Hashtable();
        try{
            // With no manager column given, user-style tables use MANAGER_DN. The group and
            // computer detail tables use MANAGED_BY_DN instead.
            if(managerDNColoumn == null){
                managerDNColoumn = "MANAGER_DN";
                if(detailsTableName.equals("ADSMGroupGeneralDetails") || detailsTableName.equals("ADSMComputerGeneralDetails")){
                    managerDNColoumn = "MANAGED_BY_DN";
                }
            }
            SelectQuery query= new SelectQueryImpl(Table.getTable(detailsTableName));
            query.addSelectColumn(Column.getColumn(detailsTableName,managerDNColoumn));
            query.addSelectColumn(Column.getColumn(detailsTableName,columnName));
            query.addSelectColumn(Column.getColumn(detailsTableName,"UNIQUE_ID"));
            
            String[] idArray = new String[idList.size()];
            idArray=(String[])idList.toArray(idArray);
            // Ids are queried 1000 at a time and the results are appended into one data object.
            // For example, 2500 ids give slices 0-999, 1000-1999 and 2000-2499.
            int chunk =1000;
            String[] chunkArray = null;
            Criteria domainCrit = null;
            if(domainList != null){
                domainCrit = new Criteria(Column.getColumn(detailsTableName,"DOMAIN_NAME"), domainList.toArray(), QueryConstants.IN);
            }
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            for(int i = 0; i < idArray.length; i+=chunk) {
                chunkArray = Arrays.copyOfRange(idArray, i, Math.min(idArray.length, i + chunk));
                Criteria crit = new Criteria(Column.getColumn(detailsTableName,columnName), chunkArray, QueryConstants.IN);
                if(domainCrit != null){
                    // The domain filter is ANDed onto every slice, so a row must match both the id
                    // slice and one of the listed domains.
                    crit = crit.and(domainCrit);
                }
                query.setCriteria(crit);
                dataObj.append(CommonUtil.getPersistence().get(query));
            }
            
            Iterator it = dataObj.getRows(detailsTableName);
            while (it.hasNext()){
                Row row = (Row) it.next();
                Object id = row.get(columnName);
                String managerDN = (String) row.get(managerDNColoumn);
                if(managerDN!=null){
                    // If an id appears in more than one row, the last row read wins, since
                    // Hashtable.put replaces the value.
                    idVsManagerDN.put(id, managerDN);
                }
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return idVsManagerDN;
    }
    
    /**
     * Returns the ASSIGNED_TO_MACRO of the result row that matches both the rule and the workflow
     * step, which is stored as RULE_TRIGGER_ID. It returns null when no row matches or the query
     * fails. If several rows match, only the row that getRow returns is used.
     */
    public static String getAssigneeMacro(Long ruleId,Long wfStatusId){
        String macro = null;
        try{
            SelectQuery query= new SelectQueryImpl(Table.getTable("WFRuleResultDetails"));
            query.addSelectColumn(Column.getColumn("WFRuleResultDetails","RULE_TRIGGER_DETAIL_ID"));
            query.addSelectColumn(Column.getColumn("WFRuleResultDetails","RULE_ID"));
            query.addSelectColumn(Column.getColumn("WFRuleResultDetails","RULE_TRIGGER_ID"));
            query.addSelectColumn(Column.getColumn("WFRuleResultDetails","ASSIGNED_TO_MACRO"));
            Criteria criteria = new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_ID"),ruleId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("WFRuleResultDetails", "RULE_TRIGGER_ID"),wfStatusId,QueryConstants.EQUAL));
            query.setCriteria(criteria);
            
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getRow("WFRuleResultDetails");
                macro = (String) row.get("ASSIGNED_TO_MACRO");
            }
            
          
        }catch(Exception e){
            e.printStackTrace();
        }
        return macro;
    }
    
    /**
     * Reports whether a technician was assigned to a request by a macro. The result always holds
     * IS_ASSIGNED_BY_MACRO and holds MACRO only when that flag is true. The default is false,
     * which also covers the case of no mapping rows.
     */
    public static Hashtable getMacroBasedTechnicianHash(Long requestId,Long loginId){
        Hashtable hash = new Hashtable();
        Boolean isMacroBasedTechnician = Boolean.FALSE;
        hash.put("IS_ASSIGNED_BY_MACRO", isMacroBasedTechnician);
        try{
            if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID))  //The admin login is never treated as assigned by macro.
            {
                return hash;
            }
            SelectQuery query= new SelectQueryImpl(Table.getTable("WFRequestVsTechnicianMapping"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "WORKFLOW_STATUS"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "IS_ASSIGNED_BY_MACRO"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "MACRO"));
            Criteria criteria = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"),requestId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"),loginId,QueryConstants.EQUAL));
            query.setCriteria(criteria);
            
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator it = dataObject.getRows("WFRequestVsTechnicianMapping");
            // The first mapping row that is flagged as not assigned by macro ends the loop and
            // forces false, even if earlier rows said true. While every row says true, the macro
            // from the last row read is kept.
            while (it.hasNext()){
                Row row = (Row) it.next();
                String macro = (String) row.get("MACRO");
                isMacroBasedTechnician = Boolean.TRUE;
                if(!(Boolean)row.get("IS_ASSIGNED_BY_MACRO")){
                    hash.put("IS_ASSIGNED_BY_MACRO", Boolean.FALSE);
                    hash.remove("MACRO");
                    return hash;
                }
                hash.put("IS_ASSIGNED_BY_MACRO", isMacroBasedTechnician);
                hash.put("MACRO", macro);
            }
            
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * Returns the GUIDs of the task's result objects that are members of any of the given groups.
     * It joins the objects to the task results, to the membership table and, under the alias
     * GROUP_TABLE_LINKED, to the group table, and then filters by task id and group id. Directory
     * tables and columns are used by default, and Microsoft 365 ones are swapped in for the
     * actions listed below.
     */
    public static ArrayList<String> getMembersGuids(Long reqMonitorTaskId, String detailsTable, ArrayList<String> groupGuids)
    {
        ArrayList<String> guids = new ArrayList<String>();
        try
        {
            String groupTable = "ADSMGroupGeneralDetails";
            String membersTable = "ADSMLinkedAttrMemberDetails";

            String grpUniqueId = "UNIQUE_ID";
            String objectUniqueId = "UNIQUE_ID";
            
            String grpKey= "FRONTLINK_OBJECT_ID";
            String objectKey = "BACKLINK_OBJECT_ID";
            String objectGuid = "OBJECT_GUID";
            String grpGuid = "OBJECT_GUID";
            
            // For Microsoft 365 actions, membership comes from O365GroupMembers, which joins
            // members by OBJECT_ID and groups by GROUP_ID. The detail table becomes O365Groups for
            // group actions and O365Users otherwise, and it overrides the detailsTable argument.
            if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId)) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId)))
            {
                groupTable = "O365Groups";
                membersTable = "O365GroupMembers";
                grpUniqueId = "GROUP_ID";
                grpKey= "GROUP_ID";
                grpGuid = "GROUP_ID";
                objectKey = "OBJECT_ID";
                if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId)) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId))){
                    detailsTable = "O365Groups";
                    objectGuid = "GROUP_ID";
                    objectUniqueId = "GROUP_ID";
                } else {
                    detailsTable = "O365Users";
                    objectGuid = "OBJECT_ID";
                    objectUniqueId = "OBJECT_ID";
                }
            }
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));
            if("OBJECT_GUID".equalsIgnoreCase(objectGuid))
            {
                selectQuery.addSelectColumn(Column.getColumn(detailsTable, "UNIQUE_ID"));
            }
            selectQuery.addSelectColumn(Column.getColumn(detailsTable, objectGuid));
            // Result rows are joined on their OBJECT_GUID, which for Microsoft 365 actions is
            // compared with the group or object id column chosen above.
            selectQuery.addJoin(new Join(detailsTable, "ReqMonitorTaskResultDetails", new String[] {objectGuid}, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN));
            
            selectQuery.addJoin(new Join(detailsTable, membersTable, new String[] {objectUniqueId}, new String[] { objectKey }, Join.INNER_JOIN));
            if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId)) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId))) 
            {
                // Only Microsoft 365 memberships carry a soft-delete flag, so only they are
                // filtered to rows that are not deleted.
                selectQuery.setCriteria(new Criteria(Column.getColumn(membersTable, "IS_DELETED"), false, QueryConstants.EQUAL));
            }
            selectQuery.addJoin(new Join(Table.getTable(membersTable), Table.getTable(groupTable, "GROUP_TABLE_LINKED"), new String[]{ grpKey }, new String[]{ grpUniqueId }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("GROUP_TABLE_LINKED", grpGuid), groupGuids.toArray(), QueryConstants.IN));  
            // Keep the IS_DELETED filter set above for O365 members
            if(selectQuery.getCriteria() != null)
            {
                // setCriteria below replaces any earlier criteria, so the IS_DELETED filter is
                // ANDed in first. Without this step, deleted Microsoft 365 memberships would be
                // returned.
                criteria = selectQuery.getCriteria().and(criteria);
            }
            selectQuery.setCriteria(criteria);
            
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows(detailsTable);
            while(iterator.hasNext())
            {
                Row row = iterator.next();
                // The values are read from the detail table's side of the join, so an object that
                // matches through several groups can appear more than once.
                guids.add((String) row.get(objectGuid));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();   
        }
        return guids;
    }
    
    /**
     * For directory actions this returns the GUID linked to the login. For Microsoft 365 actions,
     * that GUID is matched against O365Users.IMMUTABLE_ID and the first matching user's OBJECT_ID
     * is returned. The result is null when no Microsoft 365 user matches.
     */
    public static String getMemberGUIDFromLoginId(Long loginId,Long reqMonitorTaskId ){
        String memberGuid = null;
        if(!Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId)) && !ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId)))
        {
            memberGuid = HelpdeskUtil.getGUIDFromLoginId(loginId);
        } else {
            String guid = HelpdeskUtil.getGUIDFromLoginId(loginId);
            try
            {
                Criteria crit = new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), guid, QueryConstants.EQUAL,false);
                DataObject dataObject = CommonUtil.getPersistence().get("O365Users", crit);
                if(!dataObject.isEmpty())
                {
                    Row userRow = dataObject.getFirstRow("O365Users");
                    memberGuid = (String) userRow.get("OBJECT_ID");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return memberGuid;
    }
    
    /**
     * Maps Microsoft 365 immutable ids back to directory users and returns the DN and GUID of each
     * match. The column that is compared comes from the domain's mapping properties,
     * ATTRIB_COLUMN_NAME, and falls back to OBJECT_GUID when none is set. The domain only chooses
     * that column and does not filter the rows.
     */
    public static ArrayList<HashMap<String, String>> getUserDetailsForImmutableIds(ArrayList<String> immutableIds, String domainName)
    {
        ArrayList<HashMap<String, String>> userDetails = new ArrayList<HashMap<String, String>>();
        Connection connection = null;
        DataSet dataSet = null;
        try  
        {
        	Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
            String usersTableName = "ADSMUserGeneralDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable(usersTableName));
            query.addSelectColumn(Column.getColumn(usersTableName, "DISTINGUISHED_NAME"));
            query.addSelectColumn(Column.getColumn(usersTableName, "OBJECT_GUID"));
            String mapKey = (String) keyProps.get("ATTRIB_COLUMN_NAME");
            if(mapKey != null) {
            	query.setCriteria(new Criteria(Column.getColumn(usersTableName, (String) keyProps.get("ATTRIB_COLUMN_NAME")), immutableIds.toArray(), QueryConstants.IN));
            } else {
            	query.setCriteria(new Criteria(Column.getColumn(usersTableName, "OBJECT_GUID"), immutableIds.toArray(), QueryConstants.IN));
            }

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while(dataSet.next())
            {
                HashMap<String, String> userDetail = new HashMap<String, String>();
                userDetail.put("DISTINGUISHED_NAME", (String) dataSet.getValue("DISTINGUISHED_NAME"));
                userDetail.put("OBJECT_GUID", (String) dataSet.getValue("OBJECT_GUID"));
                userDetails.add(userDetail);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return userDetails;
    }
    
    /**
     * Turns the entries of a group's managed-by value into user immutable ids. Each entry may be
     * an object id, an identity, a user principal name or a UPN prefix, so a user matching any of
     * the four is returned. Users without an immutable id are skipped.
     */
    public static ArrayList<String> getImmutableIdsFromGroupManagedById(String[] managedByIds)
    {
        ArrayList<String> immutableIds = new ArrayList<String>();
        Connection connection = null;
        DataSet dataSet = null;
        try  
        {
            String detailsTableName = "O365Users";
            SelectQuery query= new SelectQueryImpl(Table.getTable(detailsTableName));
            query.addSelectColumn(Column.getColumn(detailsTableName,"IMMUTABLE_ID"));
            Criteria crit = new Criteria(Column.getColumn(detailsTableName,"OBJECT_ID"), managedByIds, QueryConstants.IN);
            crit = crit.or(new Criteria(Column.getColumn(detailsTableName,"IDENTITY"), managedByIds, QueryConstants.IN));
            crit = crit.or(new Criteria(Column.getColumn(detailsTableName,"USER_PRINCIPAL_NAME"), managedByIds, QueryConstants.IN));
            crit = crit.or(new Criteria(Column.getColumn(detailsTableName,"UPN_PREFIX"), managedByIds, QueryConstants.IN));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while(dataSet.next())
            {
                String immutableid = (String) dataSet.getValue("IMMUTABLE_ID");
                if(immutableid != null)
                {
                    immutableIds.add(immutableid);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return immutableIds;
    }
    
    /**
     * Builds a map from Microsoft 365 group id to the directory details of that group's managers.
     * The path runs from MANAGED_BY through immutable ids to directory users. Groups with no
     * MANAGED_BY value, or whose managers resolve to no immutable id, are absent from the map.
     */
    public static Hashtable<Object,ArrayList<HashMap<String, String>>> getGroupManagersDetails(ArrayList objectGuidList, Long reqMonitorTaskId)
    {
        Hashtable<Object,ArrayList<HashMap<String, String>>> guidVsManagersDetails = new Hashtable<Object,ArrayList<HashMap<String, String>>>();
        try
        {
            String detailsTableName = "O365Groups";
            SelectQuery query= new SelectQueryImpl(Table.getTable(detailsTableName));
            query.addSelectColumn(Column.getColumn(detailsTableName,"GROUP_ID"));
            query.addSelectColumn(Column.getColumn(detailsTableName,"MANAGED_BY"));

            String[] objectGuidArray = new String[objectGuidList.size()];
            objectGuidArray = (String[])(String[]) objectGuidList.toArray(objectGuidArray);
            // Group ids are read 1000 at a time into one data object, in the same way as the id
            // slices in getManagerDN.
            int chunk =1000;
            String[] chunkArray = null;
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            for(int i = 0; i < objectGuidArray.length; i+=chunk)
            {
                chunkArray = Arrays.copyOfRange(objectGuidArray, i, Math.min(objectGuidArray.length, i + chunk));
                Criteria crit = new Criteria(Column.getColumn(detailsTableName,"GROUP_ID"), chunkArray, QueryConstants.IN);
                query.setCriteria(crit);
                dataObj.append(CommonUtil.getPersistence().get(query));
            }

            String domainName = AutomationUtil.getDomainNameForReqMonitorTaskId(reqMonitorTaskId);
            // When the task has no domain of its own, the domain is taken from the owning
            // request's details, which are loaded using the request's mode.
            if(domainName == null){
                Long requestId=WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId);
                Long requestMode = getRequestModeById(requestId);
                Hashtable requestDetails = WFAssigningRuleUtil.getRequestDetails(requestId, requestMode);
                domainName =(String)requestDetails.get("domain_name");    
            }

            Iterator it = dataObj.getRows(detailsTableName);
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                String guid = (String) row.get("GROUP_ID");
                String managedBy = (String) row.get("MANAGED_BY");
                if(managedBy != null)
                {
                    // MANAGED_BY holds a comma-separated list, and each piece is matched as it
                    // stands, without trimming.
                    String[] managerObjectIds = managedBy.split(",");
                    ArrayList<String> immutableIds = WFAssigneeMacroUtil.getImmutableIdsFromGroupManagedById(managerObjectIds);
                    if(!immutableIds.isEmpty())
                    {
                        guidVsManagersDetails.put(guid, WFAssigneeMacroUtil.getUserDetailsForImmutableIds(immutableIds, domainName));
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return guidVsManagersDetails;
    }
        
    /**
     * Reads REQUEST_MODE for a request through a raw connection. It returns null when there is no
     * such request or the query fails, and if several rows came back the last one would win.
     */
    public static Long getRequestModeById(Long requestId){
        Long requestMode = null;
        Connection connection = null;
        DataSet dataSet = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequests));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_MODE"));
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"),requestId,QueryConstants.EQUAL);
            query.setCriteria(criteria);
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while(dataSet.next()){
                requestMode= (Long) dataSet.getValue("REQUEST_MODE");
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        } 
        return requestMode;
    }
}
