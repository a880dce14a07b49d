package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuditUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Action class for Audit Report genaration
 */
public class HDTAuditReportAction extends DispatchAction {
    static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    public static JSONArray getRows(Long[] selectedHDT, long fromTime, long toTime,
            ArrayList attributeList, int startIndex, int range, boolean ascending, String sortColumn, Criteria criteria, boolean isArchiveTable, Long archiveTime, Long loginId) {

        JSONArray resultList = new JSONArray();

        Connection connection = null;
        DataSet dataSet = null;
        try {
            // Archived audit data lives in per-archive tables suffixed with archiveTime, so both
            // the details and objects tables and every attribute table must use the same suffix or
            // the join mixes live and archived rows.
            String auditDetailsTable = isArchiveTable ? ("ADSMAuditDetails_" + archiveTime) : "ADSMAuditDetails";
            String auditObjsTable = isArchiveTable ? ("ADSMAuditObjs_" + archiveTime) : "ADSMAuditObjs";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(auditDetailsTable));
            Criteria crit = new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), Long.valueOf(fromTime), 4);
            crit = crit.and(new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), Long.valueOf(toTime), 6));
            int hdtLen = selectedHDT.length;
            // An empty selectedHDT array adds no login filter, so rows for all logins in the time
            // window are returned; a null array throws and yields an empty result.
            if (hdtLen > 0) {
                crit = crit.and(new Criteria(Column.getColumn(auditDetailsTable, "LOGIN_ID"), selectedHDT, 8));
            }
            if (criteria != null) {
                crit = crit.and(criteria);
            }
            Join join = new Join(Table.getTable(auditDetailsTable), Table.getTable(auditObjsTable), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2);
            sq.setCriteria(crit);
            sq.addJoin(join);
            ArrayList selectColumnList = new ArrayList();
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                // Each attribute's table gets the same archive suffix as the audit tables so
                // selected columns come from the matching archive snapshot.
                String table = isArchiveTable ? (attributeProperties.getProperty("TABLE_NAME")+ "_" + archiveTime) : attributeProperties.getProperty("TABLE_NAME");
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Column column = Column.getColumn(table, columnName);
                selectColumnList.add(column);
            }
            // LOGIN_ID is always selected, even when no attribute asks for it, because blank 11151
            // values are filled from the login's full name.
            selectColumnList.add(Column.getColumn(auditDetailsTable, "LOGIN_ID"));
            sq.addSelectColumns(selectColumnList);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String selectQuery = relationalAPI.getSelectSQL(sq);
            // Only paged requests rewrite the SQL through getAuditQuery; with startIndex -1 the
            // raw join query runs unsorted and unpaged, and the loop below still caps rows at
            // range.
            if (startIndex != -1) {
                selectQuery = getAuditQuery(selectQuery, sortColumn, ascending, startIndex);
            }
            System.out.println("Executing Audit Query Starts " + selectQuery);
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            System.out.println("Executing Audit Query Ends");
            int endIndex = startIndex + range - 1;
            // The loop stops after range rows counted from startIndex, so when startIndex is -1
            // the window runs from -1 to range-2, which still yields range rows.
            while (dataSet.next() && startIndex <= endIndex) {
                JSONObject resultObj = new JSONObject();
                fillResultObj(dataSet, resultObj, attributeList, loginId);
                // Every row must carry an OBJECT_ID entry that is a JSON object; if it is missing,
                // getJSONObject throws, the catch below ends the loop and only rows already built
                // are returned.
                JSONObject valueObj = resultObj.getJSONObject("OBJECT_ID");
                valueObj.put("ACTION_NAME", "showAuditDetails");
                // For orchestration rows a numeric STATUS holds an execution id, which is swapped
                // for the execution's status text; STATUS_CODE is overwritten only on success.
                if (resultObj.getString("ACTION_NAME").equalsIgnoreCase(rb.getString("admp.common.text.orchestration")) && NumberUtils.isNumber(resultObj.getString("STATUS"))) {
                    String executionId = resultObj.getString("STATUS");
                    String status = OrchestrationUtil.getExecutionHistoryStatus(executionId, rb);
                    resultObj.put("STATUS", status);
                    if(status.equals(rb.getString("ads.incident_workflow.success"))){
                        resultObj.put("STATUS_CODE", rb.getString("admp.support.supportpage.success"));
                    }
                }
                resultList.put(resultObj);
                startIndex++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException ex) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ex) {
            }
        }
        return resultList;
    }
    
    /**
     * Converts one DataSet row into display values keyed by column name; each attribute is handled
     * in its own try, so one bad value drops only that column.
     */
    private static void fillResultObj(DataSet dataSet, JSONObject resultObj, ArrayList attributeList,Long loginId) {
        for (int i = 0; attributeList != null && (i < attributeList.size()); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                // Null columns are skipped entirely, so the key is absent from the result rather
                // than present with a null value.
                if (dataSet.getValue(columnName) != null) {
                    obj = dataSet.getValue(columnName);
                    if (attributeId.intValue() == 11147) {

                        // Stored values use the :BACKSLASH: token in place of backslashes; the
                        // replacement string is escaped twice because replaceAll treats a
                        // backslash specially, yielding one literal backslash.
                        resultObj.put(columnName, obj.toString().replaceAll(":BACKSLASH:", "\\\\"));
                    } else if (attributeId.intValue() == 11151 && (obj.toString().equalsIgnoreCase(" ") || obj.toString().equalsIgnoreCase(""))) {
                        obj = rb.getString(WorkFlowUtil.getFullName((Long) dataSet.getValue("LOGIN_ID")));
                        resultObj.put(columnName, obj.toString());
                    } else if (attributeId.intValue() == 11150) {
                        JSONObject valueObj = new JSONObject();
                        valueObj.put("VALUE", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
                        resultObj.put(columnName, valueObj);
                        // The raw value is kept as UNIQUE_ID so the details link can find the
                        // object, and must parse as a long or the column is dropped.
                        resultObj.put("UNIQUE_ID", Long.parseLong(obj.toString()));
                    }  else if (attributeId.intValue() == 11146) {
                        // TIME keeps the raw epoch value for sorting while the column itself gets
                        // the date formatted for loginId.
                        resultObj.put("TIME",obj);
                        resultObj.put(columnName, DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(obj.toString())),loginId));
                    } else if (attributeId.intValue() == 11149) {
                        String status = rb.getString(ListenerUtil.getUICustomizedValues(attributeId, obj));
                        resultObj.put(columnName, EscapeUtil.deEscapeNewLineChars(status));
                    } else if (attributeId.intValue() == 11153) {
                            // A status code of 1 means success and any other integer means
                            // failure; a non-Integer value throws and the column is dropped.
                            String status_code = (((Integer)obj).intValue()==1?"admp.support.supportpage.success":"admp.support.supportpage.failure");
                            resultObj.put(columnName, rb.getString(status_code));
                    } else {
                        resultObj.put(columnName, rb.getString(ListenerUtil.getUICustomizedValues(attributeId, obj)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * ResultSet variant: columns are read under the alias columnName + "_ALIAS", so the query
     * feeding it must alias every attribute column that way.
     */
    private static void fillResultObj(ResultSet rs, JSONObject resultObj, ArrayList attributeList,Long loginId) {
        for (int i = 0; attributeList != null && (i < attributeList.size()); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                obj = rs.getObject(columnName+"_ALIAS");
                if (obj != null) {
                    if (attributeId.intValue() == 11147) {
                        resultObj.put(columnName, obj.toString().replaceAll(":BACKSLASH:", "\\\\"));
                    } else if (attributeId.intValue() == 11151 && (obj.toString().equalsIgnoreCase(" ") || obj.toString().equalsIgnoreCase(""))) {
                        obj = rb.getString(WorkFlowUtil.getFullName(rs.getLong("LOGIN_ID")));
                        resultObj.put(columnName, ListenerUtil.getUICustomizedValues(attributeId, obj));
                    } else if (attributeId.intValue() == 11149 && (obj instanceof Clob)) {
                        Clob clob = (Clob) obj;
                        long pos = 1;
                        String status = clob.getSubString(pos, (int) clob.length());
                        resultObj.put(columnName, rb.getString(status));
                    } else if (attributeId.intValue() == 11150) {
                        JSONObject valueObj = new JSONObject();
                        valueObj.put("VALUE", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
                        resultObj.put(columnName, valueObj);
                        resultObj.put("UNIQUE_ID", Long.parseLong(obj.toString()));
                    }  else if (attributeId.intValue() == 11146) {
                        resultObj.put("TIME",obj);
                        resultObj.put(columnName, DateTimeUtil.formatDate(Long.valueOf(Long.parseLong(obj.toString())),loginId));
                    } else {
                        resultObj.put(columnName, rb.getString(ListenerUtil.getUICustomizedValues(attributeId, obj)));
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Older Hashtable variant: paging and sorting are pushed into the SelectQuery instead of into
     * the SQL text, and rows are keyed by attribute id rather than column name.
     */
    public static Hashtable getRows(Long[] selectedHDT, long fromTime, long toTime,
            ArrayList attributeList, int startIndex, int range, boolean ascending, String sortColumn, Criteria criteria, boolean isArchiveTable, Long archiveTime) {
        Hashtable result = new Hashtable();
        ArrayList resultList = new ArrayList();
        
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String auditDetailsTable = isArchiveTable ? ("ADSMAuditDetails_" + archiveTime) : "ADSMAuditDetails";
            String auditObjsTable = isArchiveTable ? ("ADSMAuditObjs_" + archiveTime) : "ADSMAuditObjs";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(auditDetailsTable));
            Criteria crit = new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), Long.valueOf(fromTime), 4);
            crit = crit.and(new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), Long.valueOf(toTime), 6));
            int hdtLen = selectedHDT.length;
            if (hdtLen > 0) {
                crit = crit.and(new Criteria(Column.getColumn(auditDetailsTable, "LOGIN_ID"), selectedHDT, 8));
            }
            if (criteria!= null) {
                crit = crit.and(criteria);
            }
            Join join = new Join(Table.getTable(auditDetailsTable), Table.getTable(auditObjsTable), new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, 2);
            sq.setCriteria(crit);
            sq.addJoin(join);
            ArrayList selectColumnList = new ArrayList();
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String table = isArchiveTable ? (attributeProperties.getProperty("TABLE_NAME")+ "_" + archiveTime) : attributeProperties.getProperty("TABLE_NAME");
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Column column = Column.getColumn(table, columnName);
                // A sort is added only when sortColumn matches one of the selected attribute
                // columns; any other value leaves the order unspecified.
                if (sortColumn != null && sortColumn.equals(columnName)) {
                    sq.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), ascending));
                }
                selectColumnList.add(column);
            }
            selectColumnList.add(Column.getColumn(auditDetailsTable, "LOGIN_ID"));
            sq.addSelectColumns(selectColumnList);
            // A startIndex of -1 disables paging and fetches every matching row.
            if (startIndex != -1) {
                sq.setRange(new Range(startIndex, range));
            }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            ArrayList columnList = null;
            while (dataSet.next()) {
                Hashtable resultHash = new Hashtable();
                fillResultHash(dataSet, resultHash, attributeList);
                resultList.add(resultHash);
            }
            // resultList is put only when the query succeeds, so after a failure the returned
            // table has no resultList key.
            result.put("resultList",resultList);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

     private void init(DynaActionForm bean) {
        bean.set("selectedHDT", new ArrayList());
        bean.set("startDate", null);
        bean.set("endDate", null);
        bean.set("period", null);
        bean.set("sortColumn", "");
        bean.set("isAscending", "");
    }
    private static void fillResultHash(DataSet dataSet, Hashtable resultHash, ArrayList attributeList) {
        for (int i = 0; attributeList != null && (i < attributeList.size()); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                if (dataSet.getValue(columnName) != null) {
                    obj = dataSet.getValue(columnName);
                    if (attributeId.intValue() == 11151 && (obj.toString().equalsIgnoreCase(" ") || obj.toString().equalsIgnoreCase(""))) {
                        obj = rb.getString(WorkFlowUtil.getFullName((Long) dataSet.getValue("LOGIN_ID")));
                    }
                    resultHash.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void fillResultHash(ResultSet rs, Hashtable resultHash, ArrayList attributeList) {
        for (int i = 0; attributeList != null && (i < attributeList.size()); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                // Attribute 11146 is read from a column named TIME rather than its own column
                // name, so the feeding query must expose it under that name.
                if (attributeId.intValue() == 11146) {
                    obj = rs.getObject("TIME");
                } else {
                    obj = rs.getObject(columnName);
                }
                if (obj != null) {
                    if (attributeId.intValue() == 11151 && (obj.toString().equalsIgnoreCase(" ") || obj.toString().equalsIgnoreCase(""))) {
                        obj = rb.getString(WorkFlowUtil.getFullName(rs.getLong("LOGIN_ID")));
                        resultHash.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                    } else if (attributeId.intValue() == 11149 && (obj instanceof Clob)) {
                        Clob clob = (Clob) obj;
                        long pos = 1;
                        String status = clob.getSubString(pos, (int) clob.length());
                        resultHash.put(attributeId, status);
                    } else {
                        resultHash.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public static HashMap getProperties(Long objectId, Long loginId, boolean fetchArchiveData, Long archiveTime, Long auditTime, boolean isAdditionalTableExists){
        return getProperties( objectId,  loginId,  fetchArchiveData,  archiveTime,  auditTime,  isAdditionalTableExists,  rb);
    }
    
     /**
      * Picks the property source from what checkCreateAction finds: a user object, a folder, or
      * otherwise management properties for objectId.
      */
     public static HashMap getProperties(Long objectId, Long loginId, boolean fetchArchiveData, Long archiveTime, Long auditTime, boolean isAdditionalTableExists, AdventNetResourceBundle rb) {
        HashMap props = new HashMap();
        Long userIndex = null;
        Long auditId = null;
        Long folderId = null;
        // When an additional table exists, archiveTime is recomputed from auditTime, and a result
        // of 0 means the data is live rather than archived.
        if(isAdditionalTableExists) {
            archiveTime = MetaTableHandler.getTempTableTime(auditTime);
            fetchArchiveData = (archiveTime.equals(0l) ? false : true);
        }
        Hashtable details = checkCreateAction(objectId,fetchArchiveData,archiveTime);
        if (details != null) {
            userIndex = (Long) details.get("USER_INDEX");
            auditId = (Long) details.get("AUDIT_ID");
            folderId = (Long)details.get("FOLDER_INDEX");
        }
        if (userIndex != null) {
            if(details.get("TEMPLATE_CATEGORY_ID") != null) {
                // Workflow-module objects always read live data, ignoring the archive flags.
                if(((String)details.get("MODULE_NAME")).equalsIgnoreCase("WORKFLOW")) {
                    props = FcExecuteFormFlow.getSingleObjPropsForAudit((Long)details.get("TEMPLATE_CATEGORY_ID"),userIndex,(String)details.get("OBJECT_DOMAIN"),loginId, rb,false,null);
                }
                else {
                    props = FcExecuteFormFlow.getSingleObjPropsForAudit((Long)details.get("TEMPLATE_CATEGORY_ID"),userIndex,(String)details.get("OBJECT_DOMAIN"),loginId, rb,fetchArchiveData,archiveTime);
                }
            }
            else {
                props = AuditUtil.getUserProps(userIndex,auditId,fetchArchiveData,archiveTime,rb);
            }
        } else if (folderId != null) {
            // IS_WORKFLOW_MODE must be present when only a folder id is found, otherwise unboxing
            // the null throws.
            if((Boolean)details.get("IS_WORKFLOW_MODE")) { 
                props = FileServerMgmtUtil.getWFModificationResults(folderId, rb);
            } else {
                props = FileServerMgmtUtil.getModificationResults(folderId, rb,Boolean.valueOf(true),fetchArchiveData,archiveTime); 
            }
        } else {
            props = AuditUtil.getMgmtProps(objectId, rb, loginId, fetchArchiveData,archiveTime);
            // STATUS is dropped from management properties before they are returned.
            if(props.containsKey("STATUS")) { props.remove("STATUS"); }
        }
        return props;
    }
}
