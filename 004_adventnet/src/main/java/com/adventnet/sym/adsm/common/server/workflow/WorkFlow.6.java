package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds rows for certification (ACC) request monitor tasks and their result flow, keyed by
 * attribute id, and gathers the revoked-resource and edit-action history.
 */
public class WorkFlow {

    /**
     * Method to get certification task result object details.
     * If this Request Monitor task belongs to the Result flow,
     * the entitlement details are fetched from a different table.
     *
     * @param taskObjectIdMap object id.
     * @param requestId Request Id.
     * @param requestActionId Workflow Action Id.
     * @param isMessageColumnNeeded : Whether result detail table message column needed for query.
     * @param reqMonitorTaskId : Request monitor task Identifier.
     */
    public static ArrayList getReqMonitorTaskAccObjectDetails(Long taskObjectIdMap, Long requestId, Long requestActionId, int startIndex, int range, Integer attributeId,
                                                              ArrayList<HashMap> columnList, String ascending, Hashtable multipleValuesSids, boolean isInputGroup, Criteria globalObjectCriteria, Boolean isMessageColumnNeeded, Long reqMonitorTaskId) {
        ArrayList result = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String detailsTableName = null;
          if (isInputGroup) {
                detailsTableName = "ADSMGroupGeneralDetails";
            } else {
                detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
            }
            String detailsTableKey = "OBJECT_GUID";
            // O365 revoke actions replace the details table and key even when isInputGroup chose
            // the group table. The key column then also names the joined column on every extra
            // table.
            if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)){
                if(ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)){
                    detailsTableName = "O365Groups";
                    detailsTableKey = "GROUP_ID";
                }else{
                    detailsTableName = "O365Users";
                    detailsTableKey = "OBJECT_ID"; //No I18N
                }
            }

            // here if this request monitor task belongs to result flow than calling different method.
            if(ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(requestActionId)){
                // Result-flow actions return here, before any connection is opened, so the finally
                // block only closes nulls. The O365 table and key chosen above carry over into
                // that query.
                return getReqMonitorTaskAccResultFlowObjectDetails(detailsTableName, detailsTableKey, taskObjectIdMap, startIndex, range, columnList, multipleValuesSids, globalObjectCriteria, isMessageColumnNeeded, reqMonitorTaskId,requestActionId);
            }

            boolean relationalTypePresent = false;
            ArrayList<String> tableNameList = new ArrayList<String>();
            SelectQuery query = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS));
            query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "*"));
            query.addSelectColumn(Column.getColumn(detailsTableName, detailsTableKey));
            for (HashMap column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Integer relationalType = (Integer) column.get("RELATIONAL_TYPE");
                // Multi-valued attributes are not selected here. They only set the flag, and their
                // values are filled in afterwards by WFAttributeHandler.
                if (relationalType.equals(1)) {
                    relationalTypePresent = true;
                    continue;
                }
                if (!columnName.equals("MESSAGE")) {
                    String tableName = (String) column.get("TABLE_NAME");
                    query.addSelectColumn((Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME"))));
                    // Each extra table is added to the join list once. The task table and the
                    // details table are skipped because they are already in the query.
                    if (!ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS.equalsIgnoreCase(tableName) && (!tableNameList.contains(tableName)) && (!tableName.equalsIgnoreCase(detailsTableName))) {
                        tableNameList.add(tableName);
                    }
                } else if (columnName.equals("MESSAGE") && isMessageColumnNeeded) {
                    // MESSAGE comes from ReqMonitorTaskResultDetails, so that table is joined only
                    // when the message column is asked for.
                    tableNameList.add("ReqMonitorTaskResultDetails"); //No I18N
                    query.addSelectColumn((Column.getColumn("ReqMonitorTaskResultDetails", columnName))); //No I18N
                }
            }

            // The task object rows join the details table on OBJECT_UNIQUE_ID = key with join type
            // 2. Every other attribute table joins the details table with type 1 on the same key
            // column.
            query.addJoin(new Join(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, detailsTableName, new String[]{"OBJECT_UNIQUE_ID"}, new String[]{detailsTableKey}, 2));
            for (String table : tableNameList) {
                Join join = new Join(Table.getTable(detailsTableName), Table.getTable(table), new String[]{detailsTableKey}, new String[]{detailsTableKey}, 1);
                query.addJoin(join);
            }
            // Comparison 0 on TASK_OBJECT_ID_MAP keeps only the rows of this task object map.
            // Global search or filter criteria are ANDed in front of it.
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "TASK_OBJECT_ID_MAP"), taskObjectIdMap, 0);

            if(globalObjectCriteria != null){
                criteria = globalObjectCriteria.and(criteria);
            }

            if (isMessageColumnNeeded) {
                // Limits the joined result-details rows to this request monitor task so that
                // messages from other tasks are not returned.
                criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0)); //No I18N
            }
            query.setCriteria(criteria);
            // A startIndex of -1 means no paging, and all matching rows are returned.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, range));
            }

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                HashMap resultMap = new HashMap();
                // The flag was already set by the select loop. So when any attribute is
                // multi-valued, every row's key gets an empty Hashtable in multipleValuesSids.
                for (int i = 0; columnList != null && i < columnList.size(); i++) {
                    HashMap attibuteMap = columnList.get(i);
                    Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
                    if (relationalType.equals(1)) {
                        relationalTypePresent = true;
                    } else {
                        String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                        Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                         // Null non-message values are left out of the map rather than stored as
                         // empty strings.
                         if (!columnName.equals("MESSAGE") && dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            resultMap.put(attributeIdd, obj.toString());
                        } else if (columnName.equals("MESSAGE") && isMessageColumnNeeded) { //No I18N
                             Object obj = dataSet.getValue(columnName);
                             resultMap.put(attributeIdd, obj.toString());
                         }
                        // The row key is stored as OBJECT_GUID whatever the key column is named,
                        // for example GROUP_ID for O365 groups.
                        String guid = (String) dataSet.getValue(detailsTableKey);
                        if (guid != null) {
                            resultMap.put("OBJECT_GUID", guid);
                        }
                        if (relationalTypePresent) {
                            multipleValuesSids.put(guid, new Hashtable());
                        }
                    }

                }
                result.add(resultMap);
            }
            WFAttributeHandler.getInstance();
            // Fills the empty Hashtables that the row loop put into multipleValuesSids, keyed by
            // the same key column.
            WFAttributeHandler.getMultipleValues(columnList, multipleValuesSids, detailsTableKey,null);
        } catch (Exception e) {
            // Any failure is only printed. The caller then gets the rows built so far, or an empty
            // list.
            e.printStackTrace();

        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

    /**
     * Method to get certification result flow task result object details.
     *
     * @param detailsTableName : AD details table.
     * @param detailTablekey : Which referenced to ReqMonitorAccTaskResult Object id column.
     * @param taskObjectIdMap : Object Id Map.
     * @param startIndex :The range start value.
     * @param range : Number of rows in the range.
     * @param columnList : Requested Column list.
     * @param multipleValuesSids : multi valued resourec.
     * @param globalObjectCriteria :Global search and filter column and values.
     * @param isMessageColumnNeeded : Whether result detail table message column needed for query.
     * @param reqMonitorTaskId : Request monitor task Identifier.
     * @param requestActionId : Workflow Action Id.
     * @return ArrayList : Request Monitor task result entitlement detail.
     */
    public static ArrayList getReqMonitorTaskAccResultFlowObjectDetails(String detailsTableName, String detailTablekey, Long taskObjectIdMap,
                                                                        int startIndex, int range, ArrayList<HashMap> columnList,Hashtable multipleValuesSids,Criteria globalObjectCriteria,Boolean isMessageColumnNeeded,Long reqMonitorTaskId,Long requestActionId){
        // Same shape as the method above, but it reads the ACC task result table and the per-row
        // ENTITLEMENT_DETAILS JSON.
        ArrayList result = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            // First we are getting entitlement unique Id.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS));
            // The first query collects the OBJECT_UNIQUE_ID values of this task object map. The
            // second query then keeps only result rows whose UNIQUE_ID is among them.
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS,"OBJECT_UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS,"CERTIFIED_OBJECT_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS,"TASK_OBJECT_ID_MAP"),taskObjectIdMap,0));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS);
            ArrayList<Long> uniqIds = new ArrayList<Long>();
            while(iterator.hasNext()){
                Row row = iterator.next();
                Object val = row.get("OBJECT_UNIQUE_ID");
                // The id is parsed from its string form, so a non-numeric value throws and ends
                // the method with an empty result.
                uniqIds.add(Long.parseLong(val.toString()));
            }

            boolean relationalTypePresent = false;
            ArrayList<String> tableNameList = new ArrayList<String>();
            SelectQuery query = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
            query.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "*"));
            query.addSelectColumn(Column.getColumn(detailsTableName, detailTablekey));
            for (HashMap column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Integer relationalType = (Integer) column.get("RELATIONAL_TYPE");
                // ATTRIB_DATA_TYPE defaults to 1 when absent. Type 2 marks an attribute that is
                // read from the entitlement JSON.
                Integer attribDataType = column.containsKey("ATTRIB_DATA_TYPE") ? (Integer) column.get("ATTRIB_DATA_TYPE") : 1;
                if (relationalType.equals(1)) {
                    relationalTypePresent = true;
                    continue;
                }
                // JSON typed attributes, message and comments are not read from the joined tables
                if (attribDataType.equals(2) || (columnName.equals("MESSAGE") || columnName.equals("COMMENTS"))) {
                    continue;
                }
                String tableName = (String) column.get("TABLE_NAME");
                query.addSelectColumn((Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME"))));
                if (!ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE.equalsIgnoreCase(tableName) && (!tableNameList.contains(tableName)) && (!tableName.equalsIgnoreCase(detailsTableName))) {
                    tableNameList.add(tableName);
                }
            }


            // Result rows match the details table on OBJECT_ID = key with join type 2. Extra
            // attribute tables join the details table with type 1.
            query.addJoin(new Join(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, detailsTableName, new String[]{ACCConstants.OBJECT_ID}, new String[]{detailTablekey}, 2));
            for (String table : tableNameList) {
                Join join = new Join(Table.getTable(detailsTableName), Table.getTable(table), new String[]{detailTablekey}, new String[]{detailTablekey}, 1);
                query.addJoin(join);
            }
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            // Comparison 8 against the array of collected unique ids. When there are none, the
            // array is empty.
            criteria= criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"),uniqIds.toArray(), 8));
            if(globalObjectCriteria != null){
                criteria = globalObjectCriteria.and(criteria);
            }
            query.setCriteria(criteria);
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, range));
            }

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            while (dataSet.next()){
                HashMap resultMap = new HashMap();
                // Parsed once per row. A missing or malformed ENTITLEMENT_DETAILS throws, and rows
                // built so far are returned.
                JSONObject entitlementDetails = new JSONObject(dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS));
                for (int i = 0; columnList != null && i < columnList.size(); i++) {
                    HashMap attibuteMap = columnList.get(i);
                    Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
                    if (relationalType.equals(1)) {
                        relationalTypePresent = true;
                    }else{
                        String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                        Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                        Integer attribDataType = attibuteMap.containsKey("ATTRIB_DATA_TYPE") ? (Integer) attibuteMap.get("ATTRIB_DATA_TYPE") : 1;
                        if (attribDataType.equals(2)) {
                            // Type-2 attributes absent from the JSON become "" through optString
                            // rather than being skipped.
                            resultMap.put(attributeIdd, entitlementDetails.optString(columnName));
                        } else if (!columnName.equals("MESSAGE") && !columnName.equalsIgnoreCase("COMMENTS") && dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            resultMap.put(attributeIdd, obj.toString());
                        } else if (columnName.equals("MESSAGE") && isMessageColumnNeeded) { //No I18N
                            // In this table the message is stored in STATUS_MESSAGE, not MESSAGE.
                            Object obj = dataSet.getValue("STATUS_MESSAGE"); //No I18N
                            resultMap.put(attributeIdd, obj.toString());
                        }
                        String guid = (String) dataSet.getValue(detailTablekey);
                        if (guid != null) {
                            resultMap.put("OBJECT_GUID", guid);
                        }
                        if (relationalTypePresent) {
                            multipleValuesSids.put(guid, new Hashtable());
                        }
                    }
                }
                // RESOURCE_ID is the default value. M365 role actions use ROLE_NAME (or "" when
                // missing), and application actions use APPLICATION_NAME.
                String modifiedAccessValue = dataSet.getAsString(ACCConstants.RESOURCE_ID);
                if(requestActionId.equals(WorkFlowUtil.M365_ROLES_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID) ){
                    modifiedAccessValue = entitlementDetails.optString("ROLE_NAME", ""); //No I18N
                }else if(requestActionId.equals(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID) ){
                    // getString throws when APPLICATION_NAME is missing, which ends the loop
                    // through the catch below.
                    modifiedAccessValue = entitlementDetails.getString("APPLICATION_NAME"); //No I18N
                }
                // The modified access value is always stored under the fixed attribute id 1101455,
                // whatever columnList holds.
                resultMap.put(1101455, modifiedAccessValue);
                result.add(resultMap);
            }
            WFAttributeHandler.getInstance();
            WFAttributeHandler.getMultipleValues(columnList, multipleValuesSids, detailTablekey,null);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

    /**
     * Method to get the history of revoked resources of users in certification Result Flow.
     * The names of the revoked resources are collected for each object unique id.
     *
     * @return JSONObject : History of revoked resources for selected records
     */
    public static JSONObject getRevokedResourcesHistory(Long taskObjectIdMap, Criteria criteria) {
        // Maps each OBJECT_UNIQUE_ID string to a JSONArray of the input NAMEs linked through
        // CERTIFIED_OBJECT_ID.
        JSONObject certifiedSourceHistory = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        Criteria crit = null;

        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS));
            selectQuery.addJoin(new Join(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS, ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, new String[]{"CERTIFIED_OBJECT_ID"}, new String[]{"CERTIFIED_OBJECT_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "OBJECT_UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS, "NAME"));
            crit = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS, "TASK_OBJECT_ID_MAP"), taskObjectIdMap, 0);

            // Caller criteria narrow the task-object-map filter and never replace it.
            if(criteria != null){
                crit = crit.and(criteria);
            }

            selectQuery.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery,connection);
            while(dataSet.next()){
                String uniqId = dataSet.getAsString("OBJECT_UNIQUE_ID"); //No i18N
                // The first row for an id starts a new array. Later rows with the same id append
                // to it, and duplicate names are kept.
                JSONArray resourceList = certifiedSourceHistory.optJSONArray(uniqId);
                if(resourceList == null){
                    resourceList = new JSONArray();
                }

                resourceList.put(dataSet.getAsString("NAME"));
                certifiedSourceHistory.put(uniqId ,resourceList);
            }
        }catch (Exception e){
            // Errors are only printed, and the partly filled object is returned.
            e.printStackTrace();

        }finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return  certifiedSourceHistory;
    }

    /**
     * Builds result rows for the removed CVC entries, keyed by the attribute ids of the given columns.
     */
    public static ArrayList getReqMonitorTaskCVCRemovedGuidList(ArrayList uniqueIdList, Long requestId, ArrayList<HashMap> columnList, AdventNetResourceBundle rb) {
        // One map per removed entry. Columns with no value in the entry's Properties are left out.
        ArrayList result = new ArrayList();
        Integer subCategoryId = WorkFlowUtil.getSubCategoryForRequest(requestId);
        ArrayList<Properties> resultProps = WorkFlowUtil.getRemovedCVCPropList(uniqueIdList, subCategoryId, rb);
        for (Properties resultProp : resultProps) {
            HashMap resultMap = new HashMap();
            for (int i = 0; columnList != null && i < columnList.size(); i++) {
                HashMap attibuteMap = columnList.get(i);
                String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                if (resultProp.get(columnName) != null) {
                    Object obj = resultProp.get(columnName);
                    resultMap.put(attributeIdd, obj.toString());
                }
            }
            result.add(resultMap);
        }
        return result;
    }

    /**
     * Method to get History of actions modified during certification.
     */
    public static ArrayList getReqMonitorTaskCVCEditActionModfiedist(Hashtable<Long,Properties> editActionModProps, Long requestId, ArrayList<HashMap> columnList, AdventNetResourceBundle rb) {
        ArrayList result = new ArrayList();
        Integer subCategoryId = WorkFlowUtil.getSubCategoryForRequest(requestId);
        ArrayList<Long> uniqueIdList = new ArrayList<Long>();
        // The keys of editActionModProps are the unique ids looked up. The same keys are matched
        // to each result's ROW_ID below.
        uniqueIdList.addAll(editActionModProps.keySet());
        ArrayList<Properties> resultProps = WorkFlowUtil.getEditActionModifiedCVCPropList(uniqueIdList, subCategoryId, rb);
        // Called before columnList is read in the loop below.
        getEditActionHistoryColumns(columnList, rb);
        for (Properties resultProp : resultProps) {
            HashMap resultMap = new HashMap();
            Long uniqueId = (Long)resultProp.get("ROW_ID");
            for (int i = 0; columnList != null && i < columnList.size(); i++) {
                HashMap attibuteMap = columnList.get(i);
                String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                if(columnName.equals("WF_EDIT_ACTION_NAME_OLD")) { //No I18N
                    String value = "";
                    // The old action's REQUEST_ROW_TEXT is resolved through the bundle. The value
                    // stays "" when this row has no recorded change.
                    Properties changesProp = editActionModProps.get(uniqueId);
                    if(changesProp != null){
                        Long actionId = (Long)changesProp.get("OLD_ACTION");
                        // The old action value is HTML-escaped before it is stored under
                        // OLD_VALUE.
                        String actionValue = EscapeUtil.htmlEscape((String)changesProp.get("OLD_ACTION_VALUE")); //No I18N
                        Criteria c = new Criteria(Column.getColumn("WFRequestRowEditActions", "ACTION_ID"), actionId, 0);
                        ArrayList<Hashtable> editActions = WorkFlowUtil.getResultRowEditActions(c);
                        if(editActions.get(0) != null){
                            Hashtable action = editActions.get(0);
                            String reqRowText = rb.getString((String)action.get("REQUEST_ROW_TEXT"));
                            value = value + reqRowText;
                            if(actionValue !=null){
                                resultMap.put("OLD_VALUE",actionValue); //No I18N
                            }
                        }
                    }
                    resultMap.put(attributeIdd, value);
                }else if(columnName.equals("WF_EDIT_ACTION_NAME_NEW")){ //No I18N
                    String value = "";
                    Properties changesProp = editActionModProps.get(uniqueId);
                    if(changesProp != null){
                        Long actionId = (Long)changesProp.get("NEW_ACTION");
                        // The new action value is HTML-escaped before it is stored under
                        // NEW_VALUE. The action text is resolved in the same way as for the old
                        // action.
                        String actionValue = EscapeUtil.htmlEscape((String)changesProp.get("NEW_ACTION_VALUE")); //No I18N

                        Criteria c = new Criteria(Column.getColumn("WFRequestRowEditActions", "ACTION_ID"), actionId, 0);
                        ArrayList<Hashtable> editActions = WorkFlowUtil.getResultRowEditActions(c);
                        if(editActions.get(0) != null){
                            Hashtable action = editActions.get(0);
                            String reqRowText = rb.getString((String)action.get("REQUEST_ROW_TEXT"));
                            value = value + reqRowText;
                            if(actionValue !=null){
                                resultMap.put("NEW_VALUE",actionValue); //No I18N
                            }
                        }
                    }
                    resultMap.put(attributeIdd, value);
                }else if(resultProp.get(columnName) != null){
                    Object obj = resultProp.get(columnName);
                    resultMap.put(attributeIdd, obj.toString());
                }
            }
            result.add(resultMap);
        }
        return result;
    }
}
