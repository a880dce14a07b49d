package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowUtil {

    //these routines are used to get Viewrequest functionality - 4001 - SSP Change Password Task and 4002 - SSP Unlock User Task
    public static final Long SSP_WF_APPROVAL_PASSWORD_ACTION_ID = 4001L;
    public static final Long SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID = 4002L;
    
    
    public static DataObject getObjectHistoryDOForCSVImportActionType(Long taskDetailsId, boolean isMacroBasedTechnician, Long loginId) {
        DataObject dataObj = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReqMonitorTaskRemovedGUIDMap"));
            Criteria cri = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "REQ_MONITOR_TASK_ID"), taskDetailsId, 0);
            // Only a macro-based technician other than the admin login is restricted. loginId must
            // be non-null in this case; otherwise the exception is caught and null is returned.
            if(isMacroBasedTechnician && !loginId.equals(com.adventnet.sym.adsm.common.server.util.CommonUtil.ADMIN_LOGIN_ID)) //This is check macro based technician have the task's objects.
            {
               Long requestId = com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(taskDetailsId);
              // The macro is resolved per request and technician, so the same technician may see
              // different objects on different requests.
              Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
              String macro = (String) macroHash.get("MACRO");
              // The base restriction is rows recorded under this technician's own login.
              Criteria macroCrit = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUIDMap", "LOGIN_ID"), loginId, 0);
              if(WFAssigneeMacroHandler.isObjectHistoryAvailable(macro, requestId))
              {
                  Hashtable objectHash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId, loginId);
                  Set keys = objectHash.keySet();
                  ArrayList objectindexids = new ArrayList();
                 
                  objectindexids.addAll(keys); //Assign all keys
                   // The USER_INDEX filter is added only when the key set is non-empty and its
                   // first key is a Long. With no keys, or keys of another type, the technician
                   // sees only rows under their own login.
                   if (objectindexids.size() > 0 && objectindexids.get(0) instanceof Long) // objectindexids always a list of elements. So, the check is implemented here with 0th indexelement
                      {
                         // OR widens the login filter to rows whose USER_INDEX is among the
                         // technician's objects. Both alternatives are then ANDed with the task id
                         // below.
                         macroCrit = macroCrit.or( new Criteria(Column.getColumn("ReqMonitorTaskModifiedObjIndex", "USER_INDEX"), objectindexids.toArray(), 8));

                       }
              }
              // This runs only for a restricted technician. The admin and non-macro callers get
              // every row of the task.
              cri = cri.and(macroCrit);
            }
            
            sq.setCriteria(cri);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            // Sorts on MODIFIED_TIME in descending order, so the newest changes come first.
            sq.addSortColumn(new SortColumn(Column.getColumn("ReqMonitorTaskModifiedObjIndex", "MODIFIED_TIME"), false));
            sq.addJoin(new Join("ReqMonitorTaskRemovedGUIDMap", "ReqMonitorTaskModifiedObjIndex", new String[]{"REMOVED_GUID_MAP_ID"}, new String[]{"REMOVED_GUID_MAP_ID"}, 1));
            sq.addJoin(new Join("ReqMonitorTaskModifiedObjIndex", "ReqMonitorTaskModifidObjDetail", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, 1));
            sq.addJoin(new Join("ReqMonitorTaskModifiedObjIndex", "ReqMonintorTaskTemplateDetails", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, 1));
            sq.addJoin(new Join("ReqMonitorTaskModifiedObjIndex", "ReqMonitorTaskRemovedObjDetail", new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, new String[]{"MODIFIED_OBJECT_INDEX_MAP_ID"}, 1));
            // The result stays null on any failure, so callers must handle null as well as an
            // empty DataObject.
            dataObj = (DataObject) CommonUtil.getPersistence().get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }
    
       
    public static String getFullName(Long loginId){
        // The fallback is a resource key, not a display name, so callers must localise it. A user
        // row with a null FULL_NAME returns null, not this key.
        String fullName = "admp.workflow.viewrequest.common.text.unknown";
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
                sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                Criteria cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
                sq.setCriteria(cri);
                // Reads from the cached persistence layer, so a recent rename may not appear yet.
                DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
                if (!dataObj.isEmpty()) {
                    fullName = (String)dataObj.getFirstValue("AaaUser", "FULL_NAME");
                }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return fullName;
    }
    
    /**
     * True when any task of the request is an SSP change-password (4001) or unlock-user (4002)
     * task.
     */
    public static boolean anySSPApprovalTask(WFViewRequest wfViewRequest) {
        try {
            // Task details are refreshed before they are read, so the check uses current data.
            wfViewRequest.updateWFTaskDetails();
            Hashtable taskDetails = wfViewRequest.getTaskDetails();
            for (Enumeration e = taskDetails.keys(); e.hasMoreElements();) {
                WFTask wfTask = (WFTask) taskDetails.get(e.nextElement());
                Long requestActionId = wfTask.getRequestActionId();
                // A task with a null request action id throws here. That is caught and reported as
                // false.
                if (requestActionId.compareTo(SSP_WF_APPROVAL_PASSWORD_ACTION_ID) == 0 || requestActionId.compareTo(SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID) == 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keys are BOARD_ID as strings and values are localised board names. After a failure, whatever
     * was collected so far is returned.
     */
    public static Hashtable getBoardDetails(AdventNetResourceBundle rb) {
        Hashtable list = new Hashtable();
        try {
            DataObject obj  = (DataObject) CommonUtil.getPersistence().get("ADSMBoards", (Criteria) null);
            java.util.Iterator it = obj.getRows("ADSMBoards");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                // BOARD_NAME is treated as a resource key. A missing board id or name throws and
                // stops the loop.
                list.put(r.get("BOARD_ID").toString(), rb.getString((String) r.get("BOARD_NAME")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The assigning rule is first mapped to its business rule, and elements are listed for that
     * business rule.
     */
    public static ArrayList getWFElement(Long ruleId) {
        Criteria criteria = new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), WFRuleHandler.getBusinessRuleId(ruleId), 0);
        return getWFElement(criteria);
    }

    public static ArrayList getDistinctWFElement() {
        // Uses the same lookup as getWFElement(Criteria), but with a fixed comparison of
        // BUSINESS_RULE_ID against 0 instead of a single rule's id.
        Criteria criteria = new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), Integer.valueOf(0), 5);
        return getWFElement(criteria);
    }

    /**
     * Returns distinct WF_ELEMENT_ID values in ascending order. It returns an empty list on
     * failure, never null.
     */
    public static ArrayList getWFElement(Criteria criteria) {
        ArrayList arrayList = new ArrayList();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleOrderDetails"));
            Column column = Column.getColumn("WFRuleOrderDetails", "WF_ELEMENT_ID");
            query.addSelectColumn(column.distinct());
            query.setCriteria(criteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                // The column is assumed to hold Integer values. A mixed type would make the sort
                // below throw.
                Integer wfelement = (Integer) dataSet.getValue(1);
                arrayList.add(wfelement);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The data set and connection are closed even when the query fails, so the connection
            // goes back to the pool.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // Sorting happens after close, so a partial list from a failed read is still returned
        // sorted.
        Collections.sort(arrayList);
        return arrayList;
    }

    /**
     * Returns the PROCESS_COUNT of one element of the rule's business rule. It is 0 when no row
     * exists, and null when the stored count is null.
     */
    public static Long getWorkflowStatusCount(Long ruleId, Integer wFStatusId) {
        Long count = 0l;
        try{
            Criteria criteria = new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), WFRuleHandler.getBusinessRuleId(ruleId), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("WFRuleOrderDetails", "WF_ELEMENT_ID"), wFStatusId, 0));
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("WFRuleOrderDetails",criteria);
            if(!dataObj.isEmpty()){
                Row row = dataObj.getFirstRow("WFRuleOrderDetails");
                count = (Long) row.get("PROCESS_COUNT");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * A string, not a boolean. It is "true" when no BUSINESS_WORKFLOW row with this login's id
     * exists, which means the marker has not been stored yet. On a lookup failure it stays
     * "false".
     */
    public static String isWorkflowConfigured(Long loginId){
        String showWorkflow = "false";
        try{
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "BUSINESS_WORKFLOW", 0);
            // The login id is stored as text in PARAM_VALUE, so it is compared as a string.
            criteria = criteria.and(new Criteria(Column.getColumn("SystemParams", "PARAM_VALUE"), loginId.toString(), 0));
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get("SystemParams",criteria);
            if(dataObj.isEmpty()){
                showWorkflow = "true";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return showWorkflow;
    }

    /**
     * Stores the BUSINESS_WORKFLOW marker once per login. After that, isWorkflowConfigured returns
     * "false" for this login.
     */
    public static void setWorkflowConfigured(Long loginId){
        String showWorkflow = isWorkflowConfigured(loginId);
        try{
            // The check and the add are two separate steps. Two concurrent calls for the same
            // login can both see "true" and both add a row.
            if("true".equals(showWorkflow)){
                DataObject dataObject = DataAccess.constructDataObject();
                Row r = new Row("SystemParams");
                r.set("PARAM_NAME", "BUSINESS_WORKFLOW");
                r.set("PARAM_VALUE", loginId.toString());
                dataObject.addRow(r);
                CommonUtil.getPersistence().add(dataObject);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static Hashtable getWFActionDetails(Long wfActionId){
        Hashtable wfActionDetails = new Hashtable();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
            Criteria crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions,"WF_ACTION_ID"),wfActionId, 0);
            query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "*"));
            query.setCriteria(crit);
            DataObject dataObj = DataAccess.get(query);
            // An unknown id gives an empty table. A null column value makes Hashtable.put throw,
            // which leaves the table partly filled.
            if(dataObj !=null && !dataObj.isEmpty()){
                Row r = dataObj.getFirstRow(AutomationConstants.ADSMWorkFlowActions);
                wfActionDetails.put("MGMT_ACTION_ID",r.get("MGMT_ACTION_ID"));
                wfActionDetails.put("CATEGORY",r.get("CATEGORY"));
                wfActionDetails.put("SUB_CATEGORY",r.get("SUB_CATEGORY"));
                wfActionDetails.put("WF_ACTION_ID",r.get("WF_ACTION_ID"));
                wfActionDetails.put("WF_ACTION_NAME",r.get("WF_ACTION_NAME"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return wfActionDetails;
    }

    /**
     * Maps BUSINESS_RULE_ID to that rule's name, description, assigning-rule ids and per-element
     * process counts.
     */
    public static Hashtable<Long,Hashtable> getAllBusinessRules(){
        Hashtable<Long,Hashtable> businessRuleHash = new Hashtable<Long,Hashtable>();
        try{
            Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
            Table orderTable = Table.getTable("WFRuleOrderDetails");
            Table mappingTable = Table.getTable("WfAssigningRuleToBusinessRuleMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null,"*"));
            Join join = new Join(baseTable,orderTable,new String[]{"BUSINESS_RULE_ID"},new String[]{"BUSINESS_RULE_ID"},1);
            query.addJoin(join);
            join = new Join(baseTable,mappingTable,new String[]{"BUSINESS_RULE_ID"},new String[]{"BUSINESS_RULE_ID"},1);
            query.addJoin(join);
            // One joined query loads all rules. The per-rule sub-rows below are filtered from the
            // in-memory DataObject, not queried again.
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("ADSMBusinessWorkflowRule");
            while(it.hasNext()){
                Row row = (Row) it.next();
                Long businessRuleId = (Long) row.get("BUSINESS_RULE_ID");
                String businessRuleName = (String) row.get("BUSINESS_RULE_NAME");
                String businessRuleDesc = (String) row.get("BUSINESS_RULE_DESC");
                Hashtable hash = new Hashtable();
                hash.put("BUSINESS_RULE_ID",businessRuleId);
                hash.put("BUSINESS_RULE_NAME",businessRuleName);
                hash.put("BUSINESS_RULE_DESC",businessRuleDesc);
                Iterator mappingIterator = dataObj.getRows("WfAssigningRuleToBusinessRuleMapping",new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "BUSINESS_RULE_ID"),businessRuleId,0));
                ArrayList ruleList = new ArrayList();
                while(mappingIterator.hasNext()){
                    Row mappingRow = (Row) mappingIterator.next();
                    Long ruleId = (Long) mappingRow.get("RULE_ID");
                    ruleList.add(ruleId);
                }
                hash.put("ASSIGNING_RULES",ruleList);
                Iterator orderIterator = dataObj.getRows("WFRuleOrderDetails",new Criteria(Column.getColumn("WFRuleOrderDetails","BUSINESS_RULE_ID"),businessRuleId,0));
                // Elements without a row keep a count of 0, so all four keys are always present
                // for each rule.
                hash.put("REQUESTER",0l);
                hash.put("REVIEWER",0l);
                hash.put("APPROVER",0l);
                hash.put("EXECUTER",0l);
                while(orderIterator.hasNext()){
                    Row orderRow = (Row) orderIterator.next();
                    // Ids 1 to 4 map to requester, reviewer, approver and executer. Any other id
                    // is ignored.
                    Integer wfELementId = (Integer) orderRow.get("WF_ELEMENT_ID");
                    if(wfELementId.equals(1)){
                        // A null PROCESS_COUNT makes Hashtable.put throw. The outer catch then
                        // returns only the rules collected so far.
                        hash.put("REQUESTER",(Long)orderRow.get("PROCESS_COUNT"));
                    }else if(wfELementId.equals(2)){
                        hash.put("REVIEWER",(Long)orderRow.get("PROCESS_COUNT"));
                    }else if(wfELementId.equals(3)){
                        hash.put("APPROVER",(Long)orderRow.get("PROCESS_COUNT"));
                    }else if(wfELementId.equals(4)){
                        hash.put("EXECUTER",(Long)orderRow.get("PROCESS_COUNT"));
                    }
                }
                businessRuleHash.put(businessRuleId, hash);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return businessRuleHash;
    }

   /**
    * Builds one JSON entry per rule, sorted by name, with a readable element chain and the raw
    * counts keyed "1" to "4".
    */
   public static org.json.JSONArray getAllBussinessWorkflowRule(Integer tabId,AdventNetResourceBundle rb) {
       org.json.JSONArray businessRule = new org.json.JSONArray();
        try {
            String expirationTriggerId = "";
            // Only tab 2 looks up the expiration trigger id. It is added to every rule's counts
            // below.
            if(tabId.equals(2))
            {
              expirationTriggerId =  getRuleTriggerId(5);
            }
          
            Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
            Table orderTable = Table.getTable("WFRuleOrderDetails");
            Table mappingTable = Table.getTable("WfAssigningRuleToBusinessRuleMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null, "*"));
            Join join = new Join(baseTable, orderTable, new String[]{"BUSINESS_RULE_ID"}, new String[]{"BUSINESS_RULE_ID"}, 1);
            query.addJoin(join);
            join = new Join(baseTable, mappingTable, new String[]{"BUSINESS_RULE_ID"}, new String[]{"BUSINESS_RULE_ID"}, 1);
            query.addJoin(join);
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_NAME"), true));
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("ADSMBusinessWorkflowRule");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long businessRuleId = (Long) row.get("BUSINESS_RULE_ID");
                String businessRuleName = (String) row.get("BUSINESS_RULE_NAME");
                org.json.JSONObject rule = new org.json.JSONObject();
                rule.put("BUSINESS_RULE_ID", businessRuleId);
                // The stored rule name is used as a resource key, so the displayed name is
                // localised.
                rule.put("BUSINESS_RULE_NAME", rb.getString(businessRuleName));
                Iterator orderIterator = dataObj.getRows("WFRuleOrderDetails", new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"), businessRuleId, 0));
                org.json.JSONObject hash = new org.json.JSONObject();
                hash.put("1", 0l);//requester
                hash.put("2", 0l);//reviewer
                hash.put("3", 0l);//approver
                hash.put("4", 0l);//Executor 
                while (orderIterator.hasNext()) {
                    Row orderRow = (Row) orderIterator.next();
                    Integer wfElementId = (Integer) orderRow.get("WF_ELEMENT_ID");
                    // Ids outside 1 to 4 are skipped, so ORDER_DETAIL holds only the four defaults
                    // plus any tab-2 trigger key.
                    if(wfElementId >= 1 && wfElementId <= 4){
                        hash.put(wfElementId.toString(), (Object) orderRow.get("PROCESS_COUNT"));
                    }
                }
                  if(tabId==2){
                    // The trigger id becomes a key with value 1. If it equals "1" to "4", it
                    // overwrites that element's count.
                    hash.put(expirationTriggerId, 1l);
                }
                //requestor > reviewer > approver > executor atleast one
                String subText = rb.getString("admp.workflow.business_workflow.wf_elements_requestor");
                // The requester always heads the chain, and each later stage appears only when its
                // count is non-zero. For example, reviewer=2, approver=1 and executor=1 give
                // "requestor > 2 reviewer > 1 approver > executor" in localised text. The executor
                // count itself is not shown.
                if(!Long.valueOf(hash.getLong("2")).equals(0l))
 
                    subText += " > " + hash.get("2") + " " + rb.getString("admp.workflow.business_workflow.wf_elements_reviewer");
                if(!Long.valueOf(hash.getLong("3")).equals(0l))
                    subText += " > " + hash.get("3") + " " + rb.getString("admp.workflow.business_workflow.wf_elements_approver");
                if(!Long.valueOf(hash.getLong("4")).equals(0l))
                    subText += " > " +  rb.getString("admp.workflow.business_workflow.wf_elements_executor");
                rule.put("BUSINESS_RULE_ORDER", subText);
                rule.put("ORDER_DETAIL", hash);
                
                businessRule.put(rule);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return businessRule;
    }

   /**
    * Loads a single rule in the same shape as the entries of getAllBusinessRules.
    */
   public static Hashtable getBusinessRule(Long businessRuleId){
        Hashtable businessRuleHash = new Hashtable();
        try{
            Table baseTable = Table.getTable("ADSMBusinessWorkflowRule");
            Table orderTable = Table.getTable("WFRuleOrderDetails");
            Table mappingTable = Table.getTable("WfAssigningRuleToBusinessRuleMapping");
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null,"*"));
            Join join = new Join(baseTable,orderTable,new String[]{"BUSINESS_RULE_ID"},new String[]{"BUSINESS_RULE_ID"},1);
            query.addJoin(join);
            join = new Join(baseTable,mappingTable,new String[]{"BUSINESS_RULE_ID"},new String[]{"BUSINESS_RULE_ID"},1);
            query.addJoin(join);
            query.setCriteria(new Criteria(Column.getColumn("ADSMBusinessWorkflowRule", "BUSINESS_RULE_ID"), businessRuleId, 0));
            DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
            // An unknown id leaves the row null. The next line then throws, which is caught, so an
            // empty table is returned.
            Row row = dataObj.getRow("ADSMBusinessWorkflowRule");
            String businessRuleName = (String)row.get("BUSINESS_RULE_NAME");
            String businessRuleDesc = (String)row.get("BUSINESS_RULE_DESC");
            businessRuleHash.put("BUSINESS_RULE_ID",businessRuleId);
            businessRuleHash.put("BUSINESS_RULE_NAME",businessRuleName);
            businessRuleHash.put("BUSINESS_RULE_DESC",businessRuleDesc);
            Iterator mappingIterator = dataObj.getRows("WfAssigningRuleToBusinessRuleMapping",new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "BUSINESS_RULE_ID"),businessRuleId,0));
            ArrayList ruleList = new ArrayList();
            while(mappingIterator.hasNext()){
                Row mappingRow = (Row) mappingIterator.next();
                Long ruleId = (Long) mappingRow.get("RULE_ID");
                ruleList.add(ruleId);
            }
            businessRuleHash.put("ASSIGNING_RULES",ruleList);
            // Counts default to 0 in the same way as getAllBusinessRules, so callers can read all
            // four keys.
            Iterator orderIterator = dataObj.getRows("WFRuleOrderDetails",new Criteria(Column.getColumn("WFRuleOrderDetails","BUSINESS_RULE_ID"),businessRuleId,0));
            businessRuleHash.put("REQUESTER",0l);
            businessRuleHash.put("REVIEWER",0l);
            businessRuleHash.put("APPROVER",0l);
            businessRuleHash.put("EXECUTER",0l);
            while(orderIterator.hasNext()){
                Row orderRow = (Row) orderIterator.next();
                Integer wfELementId = (Integer) orderRow.get("WF_ELEMENT_ID");
                if(wfELementId.equals(1)){
                    businessRuleHash.put("REQUESTER",(Long)orderRow.get("PROCESS_COUNT"));
                }else if(wfELementId.equals(2)){
                    businessRuleHash.put("REVIEWER",(Long)orderRow.get("PROCESS_COUNT"));
                }else if(wfELementId.equals(3)){
                    businessRuleHash.put("APPROVER",(Long)orderRow.get("PROCESS_COUNT"));
                }else if(wfELementId.equals(4)){
                    businessRuleHash.put("EXECUTER",(Long)orderRow.get("PROCESS_COUNT"));
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return businessRuleHash;
    }
    
}
