/*
 * Stores and reads each user's page-size choice ("range") for list-view modules, using two tables.
 * ModuleRangeListMapping holds the allowed RANGE values of a module, each with a RANGE_ID.
 * LoginIdRangeMapping links a module and login to one RANGE_ID. getDefaultNavigationConfig builds
 * the paging JSON. It goes through getDefaultRange and getDefaultRangeId, and falls back to
 * setDefaultRangeForHDT, which inserts a mapping the first time a user has none. setDefaultRange
 * later changes that mapping. Lookups of the user's choice go through cached persistence, while
 * the insert, its pre-check and the update use plain persistence.
 */
package com.adventnet.sym.adsm.common.server.customview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class NavigateRangeUtil {
    
    
    /**
     * Names of list-view modules, of the kind compared with the MODULE_NAME columns by the queries
     * below.
     */
    public static final String AUDIT_REPORT = "AuditReport";
    public static final String DELEGATION_AUDIT = "DelegationAudit";
    public static final String HDT_REPORT = "HDTReport";
    public static final String BULK_MODIFICATION = "BulkModification";
    public static final String EMPLOYEE_SEARCH = "EmployeeSearch";
    public static final String GROUP_SELECTION_POPUP = "GroupSelectionPopup";
    public static final String HELP_DESK_ROLES = "HelpDeskRoles";
    public static final String HELP_DESK_TECHNICIAN = "HelpDeskTechnician";
    public static final String OBJECT_SELECTION = "ObjectSelection";
    public static final String OU_LIST_VIEW = "OUListView";
    public static final String REPORT_RESULT = "ReportResult";
    public static final String SELF_SERVICE_LIST = "SelfServiceList";
    public static final String SINGLE_MODIFICATION = "SingleModification";
    public static final String CSV_MODIFICATION = "CSVModification";
    public static final String TECHNICIAN_GROUP_SELECTION = "TechnicianGroupSelection";
    public static final String TECHNICIAN_SELECTION = "TechnicianSelection";
    public static final String USER_TEMPLATES = "UserTemplates";
    public static final String TEMPLATES_LIST = "TemplateList";
    /* Workflow related Module entries */
    public static final String WORKFLOW_VIEW = "WorkFlowView";
    public static final String WORKFLOW_GROUP_VIEW = "WorkFlowGroupView";
    public static final String WFRULES_LIST_VIEW = "WFRulesList";
    public static final String ACCRULES_LIST_VIEW = "ACCRulesList";
    public static final String WFRULES_BUSINESS_LIST_VIEW = "WFBusinessRule";
    public static final String WF_TECHNICIAN_LIST = "WFTechnicianList";
    public static final String WF_SLA = "WFSLA";
    public static final String ANOMALY_REPORT = "AnomalyReport";

    public static final String NOTIFICATION_HISTORY = "NotificationHistory";
    public static final String NOTIFICATION_HISTORY_DETAILS = "NotificationHistoryDetails";
    public static final String WEBHOOK_HISTORY = "WebhookHistory";

    /**
     * Returns the module's configured ranges in RANGE sort order, or the built-in default list
     * when the query yields null or no rows. Exceptions from the query propagate to the caller.
     */
    public static ArrayList<Integer> getRangeListForModule(String moduleName) throws Exception {
        String moduleRangeListTable = "ModuleRangeListMapping";
        SelectQuery query = new SelectQueryImpl(Table.getTable(moduleRangeListTable));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn(moduleRangeListTable, "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
        // Sorting matters because setDefaultRangeForHDT takes element 0 of this list as a new
        // user's default.
        query.addSortColumn(new SortColumn(moduleRangeListTable, "RANGE", true));
        DataObject dataObject = DataAccess.get(query);
        ArrayList<Integer> rangeList = new ArrayList<>();
        if ((dataObject != null) && (!dataObject.isEmpty())) {
            Iterator it = dataObject.getRows(moduleRangeListTable);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                rangeList.add((Integer)row.get("RANGE"));
            }
        }else if((dataObject == null) || rangeList.isEmpty()){
            System.out.println("Dataobject is null or Range list is empty for the module "+moduleName+". So assigning default rangelist");
            rangeList = getDefaultRangeList();
        }
        return rangeList;
    }
    
    /**
     * Fallback ranges used when a module has no rows in ModuleRangeListMapping.
     */
    private static ArrayList<Integer> getDefaultRangeList() {
        ArrayList<Integer> rangeList= new ArrayList<>();        
        rangeList.add(100);
        rangeList.add(200);
        rangeList.add(500);
        rangeList.add(1000);
        return rangeList;
    }
    
    /**
     * Resolves the user's RANGE_ID, then reads its RANGE value. Any exception is caught and leaves
     * the result at 10, including one thrown by it.next() when no row has that RANGE_ID (for
     * example RANGE_ID 0).
     */
    public static Integer getDefaultRange(String moduleName,Long loginId) {
        Integer defaultRange = 10;
        try {
            String moduleRangeListTable = "ModuleRangeListMapping";
            Long rangeId=getDefaultRangeId(moduleName, loginId);
            SelectQuery query = new SelectQueryImpl(Table.getTable(moduleRangeListTable));
            query.addSelectColumn(Column.getColumn(moduleRangeListTable, "RANGE"));
            query.addSelectColumn(Column.getColumn(moduleRangeListTable, "RANGE_ID"));
            Criteria crit = new Criteria(Column.getColumn(moduleRangeListTable, "RANGE_ID"), rangeId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            if (dataObject != null) {
                Iterator it = dataObject.getRows(moduleRangeListTable);
                Row row = (Row) it.next();
                defaultRange = (Integer)row.get("RANGE");          
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultRange;
    }
    
    /**
     * Returns the RANGE_ID mapped to this module and login. If none is found, it creates one
     * through setDefaultRangeForHDT, so the first call for a user writes a row.
     */
    private static Long getDefaultRangeId(String moduleName, Long loginId){
        Long rangeId = 0l;
        try {
            String rangeLoginMapping = "LoginIdRangeMapping";
            Criteria crit = new Criteria(Column.getColumn(rangeLoginMapping, "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            crit=crit.and(new Criteria(Column.getColumn(rangeLoginMapping, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            DataObject dob =CommonUtil.getCachedPersistence().get(rangeLoginMapping, crit);
            if(dob!=null){
                Iterator it=dob.getRows(rangeLoginMapping);
                if(it.hasNext()){
                    Row row=(Row)it.next();
                    rangeId=(Long)row.get("RANGE_ID");
                }
            }

            
            // 0 serves as the "no mapping" marker. It is also what the call below returns when its
            // insert is skipped or fails.
            if(rangeId == 0l){
                rangeId=setDefaultRangeForHDT(moduleName, loginId);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rangeId;
    }

    
    /**
     * Inserts a LoginIdRangeMapping row pointing at the module's first listed range and returns
     * its RANGE_ID. It checks again through uncached persistence and only inserts when no row
     * exists. Otherwise it logs, dumps the stack and returns 0.
     */
    private static Long setDefaultRangeForHDT(String moduleName, Long loginId) {
        Long rangeId = 0l;
        try {
            String tableName = "LoginIdRangeMapping";
            Criteria crit = new Criteria(Column.getColumn(tableName, "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            DataObject dob = CommonUtil.getPersistence().get(tableName, crit);
            if ((dob != null) && (dob.isEmpty())) {

                // Example: a module with no configured rows gets the default list, so range is
                // 100, and its RANGE_ID is looked up for that module. If no such row exists,
                // getRangeIdForRange yields 0 and a row with RANGE_ID 0 is stored. An empty list
                // here would throw on get(0), and the catch would return 0 without inserting.
                ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
                Integer range = (Integer)rangeList.get(0);
                rangeId = getRangeIdForRange(moduleName, range);

                Row row = new Row(tableName);
                row.set("MODULE_NAME", moduleName);
                row.set("LOGIN_ID", loginId);
                row.set("RANGE_ID", rangeId);//Default rangeId
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            } else {
                System.out.println(
                    " SEVERE ERROR - We are trying to set default range id for an already set module name :" + moduleName +
                    " Login Id " + loginId);
                Thread.dumpStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rangeId;
    }

    
    /**
     * Maps a module and RANGE value to its RANGE_ID. It returns 0 when the lookup throws,
     * including when no row matches and it.next() fails.
     */
    private static Long getRangeIdForRange(String moduleName, Integer range) {
        Long rangeId = 0l;
        try {
            String moduleRangeListTable = "ModuleRangeListMapping";

            Criteria crit = new Criteria(Column.getColumn(moduleRangeListTable, "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(moduleRangeListTable, "RANGE"), range, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(moduleRangeListTable, crit);
            if (dataObject != null) {
                Iterator it = dataObject.getRows(moduleRangeListTable);
                Row row = (Row) it.next();
                rangeId = (Long)row.get("RANGE_ID");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rangeId;
    }
    
    /**
     * Repoints an existing mapping at the RANGE_ID for value. The update only touches rows that
     * already exist, so a user with no mapping gets nothing written. An unknown value sets
     * RANGE_ID to 0. Errors are printed, not thrown.
     */
    public static void setDefaultRange(String moduleName,int value, Long loginId) {
        try {
            String rangeLoginMapping = "LoginIdRangeMapping";
            Long rangeId=getRangeIdForRange(moduleName, value);

            UpdateQuery query = new UpdateQueryImpl(rangeLoginMapping);
            Criteria crit = new Criteria(Column.getColumn(rangeLoginMapping, "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            crit=crit.and(new Criteria(Column.getColumn(rangeLoginMapping, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            query.setCriteria(crit);
            query.setUpdateColumn("RANGE_ID", rangeId);
            CommonUtil.getPersistence().update(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    /**
     * Starts from the built-in list so the config still carries ranges if the module lookup
     * throws.
     */
    public static JSONObject getDefaultNavigationConfig(Long loginId, String moduleName) {
        ArrayList<Integer> rangeList = NavigateRangeUtil.getDefaultRangeList();
        try {
            rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
        }catch  (Exception e) {
            e.printStackTrace();
        }
        return getDefaultNavigationConfig(loginId, moduleName,rangeList);
    }
    
    /**
     * Because startIndex is 1, toIndex equals range. For example, a stored range of 200 gives
     * startIndex 1, toIndex 200, range 200. Calling this may insert a default mapping for the user
     * through getDefaultRange.
     */
    public static JSONObject getDefaultNavigationConfig(Long loginId, String moduleName,ArrayList<Integer> rangeList) {
        JSONObject jsonObject = new JSONObject();
        try {
            // getDefaultRange never returns null (it falls back to 10), so unboxing to int here
            // does not fail.
            int range = NavigateRangeUtil.getDefaultRange(moduleName, loginId);
            jsonObject.put("startIndex", 1);
            jsonObject.put("toIndex", range);
            jsonObject.put("range", range);
            jsonObject.put("rangeList",FcJSONUtility.getJSONArray(rangeList));
            
        } catch (Exception ex) {
           ex.printStackTrace();
        }
        return jsonObject;
    }
   
}
