package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlow {

    /**
     * Builds one result row per ReqMonitorTaskResultDetails record of the given task, keyed by
     * ATTRIB_ID, with OBJECT_GUID and any recommendation data attached. Any exception is printed
     * and whatever rows were built so far are returned, so callers never see a failure directly.
     */
    public static ArrayList getReqMonitorTaskIdResult(Long reqMonitorTaskID, Long requestId, ArrayList<Properties> columnList, String detailsTableName, Hashtable multipleValuesSids, Integer attributeId, String ascending, Long loginId, String searchText, Integer statusFilter) {
        ArrayList result = new ArrayList();
        AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(loginId);
        // Recommendation data is loaded once before the query, so each row only does a map lookup
        // by its key value.
        Map<Long,Map<String,Object>>idVsRecommendData=getRecommendationDataForRequestData(reqMonitorTaskID,rb);
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String key = null;
            String joinKey = null;
            Hashtable<String,String>usageLocationVsCountryName=new Hashtable<>();
            // The key picks the details-table column matched against OBJECT_GUID of the result
            // rows; the join key links the details table to the other attribute tables. Only the
            // O365 tables use the same column for both.
            if(detailsTableName.equalsIgnoreCase("O365Users")){
            	usageLocationVsCountryName=O365MgmtHandlerUtil.getUsageLocationVsCountryName();            
                key = "OBJECT_ID";
                joinKey = "OBJECT_ID";
            }else if(detailsTableName.equalsIgnoreCase("O365Groups")){
                key = "GROUP_ID";
                joinKey = "GROUP_ID";
            }else if(detailsTableName.equalsIgnoreCase("O365Groups")){
                key = "GROUP_ID";
                joinKey = "GROUP_ID";
            } else {
                key = "OBJECT_GUID";
                joinKey = "UNIQUE_ID";
            }
            Criteria columnSearchCriteria=null;
            Criteria statusFilterCriteria=null;
            boolean isSearch=false;
            String boolSearchText=null;
                // A value of "true" or "false" is kept aside so boolean columns can be matched
                // exactly, while text columns get a wildcard pattern.
                if(searchText!=null && !searchText.equals("")){
                	boolSearchText=searchText.equalsIgnoreCase("true")?searchText:searchText.equalsIgnoreCase("false")?searchText:null;
            		// Each backslash is doubled before the wildcards are added, so "a\b" becomes
            		// "*a\\b*" and is not read as an escape in the pattern.
            		searchText=searchText.replaceAll("\\\\","\\\\\\\\");
                	searchText=new StringBuilder("*").append(searchText).append("*").toString();
                    isSearch=true;
                }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "*"));
            ArrayList<String> tableNameList = new ArrayList();
            boolean relationalTypePresent = false;
            boolean isActionNeeded = false;
             // Relational attributes are left out of the select, except ATTRIB_ID 17348 and 17349.
             // LOCK_OUT_STATUS needs PSO_RESULTANT instead of a column of its own. MESSAGE and
             // CERTIFICATION_STATUS come from the result and status tables. Everything else comes
             // from its own TABLE_NAME.
             for (Properties column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Integer relationalType = (Integer) column.get("RELATIONAL_TYPE");
                Integer mapid = (Integer) column.get("ATTRIB_ID");
                if (relationalType.equals(1) && !mapid.equals(17348)
                && !mapid.equals(17349)) {
                    relationalTypePresent = true;
                }else if(columnName.equalsIgnoreCase("LOCK_OUT_STATUS")){
                    query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT")); 
                }else  if (columnName.equals("MESSAGE")||columnName.equals("CERTIFICATION_STATUS")) {
                    if(columnName.equals("CERTIFICATION_STATUS")){
                       query.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, (String) column.get("ATTRIB_COLUMN_NAME")));
                       isActionNeeded=true;
                       // A filter of -1 adds no status condition.
                       if(!statusFilter.equals(-1)){
                        statusFilterCriteria=new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, (String) column.get("ATTRIB_COLUMN_NAME")),statusFilter,0);
                       }
                    }else{
                        query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", (String) column.get("ATTRIB_COLUMN_NAME")));
                        if (attributeId != null && mapid != null && mapid.equals(attributeId)) {
                            SortColumn sortcolumn = new SortColumn(Column.getColumn("ReqMonitorTaskResultDetails", (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending));
                            query.addSortColumn(sortcolumn);
                        }
                    }
                } else {
                    String tableName = (String) column.get("TABLE_NAME");
                    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                    ColumnDefinition colDef=tableDef.getColumnDefinitionByName(columnName);
                    // Each extra table is recorded once, and the details table is left out because
                    // it is joined separately below.
                    if(!tableNameList.contains(tableName) && !tableName.equalsIgnoreCase(detailsTableName)){
                        tableNameList.add(tableName);
                    }
                    query.addSelectColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")));
                    if (attributeId != null  && mapid.equals(attributeId)) {
                        SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending));
                        query.addSortColumn(sortcolumn);
                    }
                    Boolean showSearch=Boolean.parseBoolean((String)column.get("SHOW_SEARCH"));
                    // Search terms are ORed across every searchable column. A boolean column only
                    // takes part when the search text is literally true or false.
                    if(isSearch && showSearch){
                        if(columnSearchCriteria==null){
                            if(!colDef.getDataType().equals("BOOLEAN")){
                                columnSearchCriteria=new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")),searchText,2);
                            }else if(colDef.getDataType().equals("BOOLEAN") && boolSearchText != null){
                                columnSearchCriteria=new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")),boolSearchText,0);
                            }
                        }else{
                            if(!colDef.getDataType().equals("BOOLEAN")){
                                columnSearchCriteria=columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")),searchText,2));
                            }else if(colDef.getDataType().equals("BOOLEAN") && boolSearchText != null){
                                columnSearchCriteria=columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")),boolSearchText,0));
                            }
                        }
                    }
                }
            }
            query.addSelectColumn(Column.getColumn(detailsTableName, key));
                // The details table is inner-joined (join type 2), so result rows whose object has
                // no details entry are dropped.
                query.addJoin(new Join("ReqMonitorTaskResultDetails", detailsTableName, new String[]{"OBJECT_GUID"}, new String[]{key}, 2));
            // The mailbox-security and archive tables are joined through O365Mailboxes, so that
            // table must be joined first. It is removed from the list so it is not joined a second
            // time in the loop.
            if(tableNameList.contains("O365ArchiveMailboxes") || tableNameList.contains("O365MailboxSecurityDetails") || tableNameList.contains("O365Mailboxes")){
                    query.addJoin(new Join(Table.getTable(detailsTableName), Table.getTable("O365Mailboxes"), new String[]{"GUID"}, new String[]{"GUID"}, 1));
                    if(tableNameList.contains("O365Mailboxes")){
                        tableNameList.remove("O365Mailboxes");
                      }
                }
            for (String table : tableNameList) {
                Join join = null;     
                if(!table.equalsIgnoreCase("O365MailboxSecurityDetails") && !table.equalsIgnoreCase("O365ArchiveMailboxes")){
                     join = new Join(Table.getTable(detailsTableName), Table.getTable(table), new String[]{joinKey}, new String[]{joinKey}, 1);
                    query.addJoin(join);
                }else{
                    join = new Join(Table.getTable("O365Mailboxes"), Table.getTable(table), new String[]{joinKey}, new String[]{joinKey}, 1);
                    query.addJoin(join);
                }
            }
            // Certification status is only joined when that column was requested, using a left
            // join so rows without a status record are kept.
            if (isActionNeeded) {
                query.addJoin(new Join("ReqMonitorTaskResultDetails",ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, new String[]{"UNIQUE_ID"}, new String[]{"TASK_RESULT_DETAILS_ID"}, 1));
            }
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskID, 0);
            String macro = null;
            Hashtable hash=WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId,loginId);
            Boolean isMacroBasedTechnician=(Boolean)hash.get("IS_ASSIGNED_BY_MACRO");
            // IS_ASSIGNED_BY_MACRO is unboxed here, so a missing entry in the hash throws before
            // the query runs.
            if(isMacroBasedTechnician){
                 macro = (String)hash.get("MACRO");
            }
            // With a macro-based technician, the rows are narrowed to those the macro allows for
            // this technician.
            if(macro != null && WFAssigneeMacroHandler.isObjectStatusAvailable(macro,requestId) && isMacroBasedTechnician ){
                Criteria macroCrit=WFAssigneeMacroHandler.getCriteriaForTechnician(macro, requestId, reqMonitorTaskID, loginId, true);
                if(macroCrit != null){
                    criteria=criteria.and(macroCrit);
                }
            }
            if(columnSearchCriteria!=null){
                criteria=criteria.and(columnSearchCriteria);
            }
            // statusFilterCriteria stays null when the status column is absent or the filter is
            // -1.
            if(statusFilter != null){
                criteria=criteria.and(statusFilterCriteria);
            }
            query.setCriteria(criteria);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            boolean hidePassword = PasswordUtil.getHidePasswordValue();
            boolean savePassword = PasswordUtil.getSavePasswordValue();
            // For each row, licenseVal gathers list-valued license data, which is handed to
            // multipleValuesSids in place of scalar text.
            while (dataSet.next()) {
                Hashtable licenseVal = new Hashtable();
                Hashtable resultMap = new Hashtable();
                for (int i = 0; columnList != null && i < columnList.size(); i++) {
                    Properties attibuteMap = (Properties) columnList.get(i);
                    Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                    // This only sets the flag again; relational values are not read from this row.
                    if (relationalType.equals(1) && !attributeIdd.equals(17348) && !attributeIdd.equals(17349)) {
                        relationalTypePresent = true;
                    } else
                    {
                        String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                        if(columnName.equalsIgnoreCase("LOCK_OUT_STATUS")){
                            // Lockout is worked out from the row, including PSO_RESULTANT, and
                            // stored as a resource key rather than display text.
                            boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                            String lockoutStatus = "admp.reports.user.customized_column_values.Not_Locked";
                            if (isLocked) {
                                lockoutStatus = "report.user.account_status.locked";
                            }
                            
                            resultMap.put(attributeIdd, lockoutStatus);
                        }else{
                        if (dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            // For ATTRIB_ID 1047, the stored value is shown only when saving is
                            // enabled. It is masked when hiding is on, and replaced with "-" when
                            // not saved.
                            if(attributeIdd.intValue() == 1047)
                            {
                                if(savePassword)
                                {
                                    if(hidePassword)
                                    {
                                        resultMap.put(attributeIdd, CommonUtil.getMaskValue());
                                    }
                                    else
                                    {
                                        resultMap.put(attributeIdd, obj.toString());
                                    }
                                }
                                else
                                {
                                    resultMap.put(attributeIdd, "-");
                                }
                            }
                            else{
                                if(columnName.equals("USAGE_LOCATION")){
                                    // The usage-location code is swapped for the country name when
                                    // the lookup has one; otherwise the code itself is kept.
                                    String countryName=usageLocationVsCountryName.get(obj.toString());
                                    if(countryName != null){
                                        obj=countryName;
                                    }
                                    resultMap.put(attributeIdd, obj.toString());
                                } 
                                else if(columnName.equals("LICENSE_DETAILS")) {
                                    String val = obj.toString();
                                    // The top-level JSON keys are the license names. Bad JSON is
                                    // printed and yields no names. Neither branch puts the column
                                    // into resultMap.
                                    if(val != null && !val.isEmpty() && !val.equals("-")) {
                                        JSONObject licenseDetails;
                                        ArrayList licenseNames = new ArrayList();
                                        try {
                                            licenseDetails = new JSONObject(val);
                                            Iterator LicenseKeys = licenseDetails.keys();
                                            while (LicenseKeys.hasNext()) {
                                                String licenseName = (String) LicenseKeys.next();
                                                if (!licenseName.isEmpty()) {
                                                    licenseNames.add(licenseName);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if(!licenseNames.isEmpty()) {
                                            licenseVal.put(attributeIdd, licenseNames);
                                        }
                                    } else {
                                        obj = '-';
                                    }
                                } else if(columnName.equals("LICENSE_SERVICE_DETAILS")) {
                                    String val = obj.toString();
                                    // Only plans whose CapabilityStatus is "Enabled" and that have
                                    // a non-empty ServicePlanName are listed. A value of "-" or
                                    // "]" is treated as empty.
                                    if(val != null && !val.isEmpty() && !val.equals("-") && !val.equals("]")) {
                                        JSONObject planDetails;
                                        ArrayList serviceNames = new ArrayList();
                                        try {
                                            JSONArray serviceDetails = new JSONArray(val);
                                            for (int index = 0; index < serviceDetails.length(); index++) {
                                                planDetails = (JSONObject) serviceDetails.get(index);
                                                String planName = (String) planDetails.get("ServicePlanName");
                                                String capabilityStatus = (String) planDetails.get("CapabilityStatus");
                                                if(!planName.isEmpty() && capabilityStatus.equals("Enabled")) {
                                                    serviceNames.add(planName);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if(!serviceNames.isEmpty()) {
                                            licenseVal.put(attributeIdd, serviceNames);
                                        }
                                    } else {
                                        obj = '-';
                                    }
                                } else if(columnName.equals("CERTIFICATION_STATUS")) {
                                    // The stored number is used as an index into
                                    // CERTIFICATION_STATUS_TEXT. A non-numeric or out-of-range
                                    // value throws and ends the whole listing.
                                    resultMap.put(attributeIdd, ACCConstants.CERTIFICATION_STATUS_TEXT[Integer.parseInt(obj.toString())]);
                                } else {
                                    resultMap.put(attributeIdd, obj.toString());
                                }
                            }
                        } else {
                            // A null column value becomes an empty string, so every requested
                            // scalar attribute has an entry.
                            resultMap.put(attributeIdd, "");
                        }
                        // This runs once per attribute column, so the same key is written again on
                        // each pass.
                        String guid = (String) dataSet.getValue(key);
                        if (guid != null) {
                            resultMap.put("OBJECT_GUID", guid);
                        }
                        if(idVsRecommendData.containsKey(guid)){
                            resultMap.put("RECOMMENDED_DATA", idVsRecommendData.get(guid));
                        }
                        // Once any relational attribute is seen, every later object gets an empty
                        // entry. License lists then replace that entry for the same key.
                        if(relationalTypePresent)
                        {
                            multipleValuesSids.put(guid, new Hashtable());
                        }
                        if(!licenseVal.isEmpty()) {
                            multipleValuesSids.put(guid, licenseVal);
                        }
                    }
                    }
                }
               result.add(resultMap);            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }
    
     /**
      * Lists objects recorded under a removed-GUID mapping, with optional paging. A startIndex of
      * -1 returns every row. Relational attribute values are filled into multipleValuesSids after
      * the scalar rows are read.
      */
     public static ArrayList getReqMonitorTaskRemovedGuidList(Long removedGuidMappingId, Long requestId,Long requestActionId,int startIndex,int range, Integer attributeId, ArrayList<HashMap> columnList, String ascending, Hashtable multipleValuesSids,boolean isInputGroup) {
        ArrayList result = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        
        try {
            String tableName=null;   
            String detailsTableName =null;
            // Group inputs always read group details. O365 management actions read O365Users.
            // Other requests use the details table of that request.
            if(isInputGroup){
                detailsTableName ="ADSMGroupGeneralDetails";
            }
            else{
                if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(requestActionId)){
                    detailsTableName="O365Users";
                }else{
                    detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
                }
            }
            String detailsTableKey =  "OBJECT_GUID";
            if(detailsTableName.equalsIgnoreCase("O365Users")){
                detailsTableKey =  "OBJECT_ID";
            }
            boolean relationalTypePresent=false;
            ArrayList<String> tableNameList = new ArrayList();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskRemovedGUID"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskRemovedGUID", "*"));
            query.addSelectColumn(Column.getColumn(detailsTableName, detailsTableKey));
            for (HashMap column : columnList) {
                String columnName = (String) column.get("ATTRIB_COLUMN_NAME");
                Integer mapid = (Integer) column.get("ATTRIB_ID");
                Integer relationalType = (Integer) column.get("RELATIONAL_TYPE");
                // Relational attributes and MESSAGE are not columns of these tables, so they are
                // skipped in the select.
                if(relationalType.equals(1) ){
                     relationalTypePresent=true;
                    continue;
                }
                if (columnName.equals("MESSAGE")) {
                    continue;
                }
                tableName = (String) column.get("TABLE_NAME");                
                query.addSelectColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")));
                if(!tableNameList.contains(tableName) && !tableName.equalsIgnoreCase(detailsTableName)){
                    tableNameList.add(tableName);
                }
            }
            // The inner join drops removed entries whose object no longer has a details row.
            query.addJoin(new Join("ReqMonitorTaskRemovedGUID", detailsTableName, new String[]{"OBJECT_GUID"}, new String[]{detailsTableKey}, 2));
            for (String table : tableNameList) {
                // All attribute tables are left-joined on the same key as the details table, so
                // missing attribute rows still keep the object.
                Join join =new Join(Table.getTable(detailsTableName), Table.getTable(table), new String[]{detailsTableKey}, new String[]{detailsTableKey}, 1);                
                query.addJoin(join);                
            }
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskRemovedGUID", "REMOVED_GUID_MAP_ID"), removedGuidMappingId, 0);            
            query.setCriteria(criteria);
            if(startIndex != -1){
                 Range range1 = new Range(startIndex, range);
                 query.setRange(range1);
            } 
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                HashMap resultMap = new HashMap();
                for (int i = 0; columnList != null && i < columnList.size(); i++) {
                    HashMap attibuteMap = (HashMap) columnList.get(i);
                    Integer relationalType = (Integer) attibuteMap.get("RELATIONAL_TYPE");
                    if(relationalType.equals(1) ){
                         relationalTypePresent=true;
                    }else{
                    String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
                    Integer attributeIdd = (Integer) attibuteMap.get("ATTRIB_ID");
                    if (!columnName.equals("MESSAGE") && dataSet.getValue(columnName) != null) {
                        Object obj = dataSet.getValue(columnName);
                        resultMap.put(attributeIdd, obj.toString());
                    }
                    // The key value is read from the details table, not from the removed-GUID
                    // table.
                    String guid = (String) dataSet.getValue(detailsTableKey);
                    if(guid != null){
                            resultMap.put("OBJECT_GUID", guid);
                    }
                    if(relationalTypePresent)
                    {
                        // Every object gets a slot here for getMultipleValues to fill once all
                        // rows are read.
                        multipleValuesSids.put(guid, new Hashtable());
                    }
                }
             }
                result.add(resultMap);
            }
            // Multiple values are loaded in one pass over all collected keys, not one query per
            // row.
            WFAttributeHandler.getInstance();
            WFAttributeHandler.getMultipleValues(columnList, multipleValuesSids, detailsTableKey,null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }
    
    
}
