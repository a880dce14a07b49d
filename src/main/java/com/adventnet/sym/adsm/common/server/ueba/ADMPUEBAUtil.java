/*
 * Reads audit, logon, import/export and automation history tables and turns matching rows into
 * counts or lists of Event maps, then formats stored UEBA anomaly rows and their event details for
 * display. Count methods run a single COUNT(*) query over a time window, and the matching Events
 * methods run the same filters but copy each row's columns into an Event. getAnomalyRows picks the
 * columns to select from the attribute Properties list and hands each row to fillAnomalyResultObj,
 * which calls getMessageValue and getAnomalyMessageValue to build localized text.
 * getAnomalyMETrackerData combines the weekly anomaly rows with the count methods into feature
 * counters. Every method catches its own exceptions and returns an empty or partial result.
 */
package com.adventnet.sym.adsm.common.server.ueba;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.zoho.za.ano.ml.model.Event;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; no fields are shared between calls, so each method opens and
 * releases its own query resources.
 */
public class ADMPUEBAUtil {

	/**
	 * Counts ADSMImportExportAudit rows in the given time window, optionally limited to some
	 * action categories and to imports or exports only. On any failure the returned count stays 0.
	 */
	public static Integer getImportExportAuditReportCounts(long start_time, long end_time, String[] action_names, Boolean isImportAudit, Boolean isExportAudit) { // NO I18N
		Integer count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMImportExportAudit"));
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());
			// Both bounds apply to AUDIT_TIME; the window is built the same way in
			// getImportExportAuditReportEvents so counts and event lists agree.
			Criteria crit = new Criteria(Column.getColumn("ADSMImportExportAudit", "AUDIT_TIME"), start_time, 4);
			crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", "AUDIT_TIME"), end_time, 6));
			// An empty action_names array adds no category filter, so every category is counted; a
			// null array throws and is caught, leaving 0.
			if (action_names.length > 0) {
				crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", "ACTION_CATEGORY"), action_names, 8));
			}
            // With both flags true no IS_IMPORT filter is added. Otherwise only isImportAudit
            // decides: (false, true) keeps rows with IS_IMPORT false, (true, false) keeps
            // IS_IMPORT true, and (false, false) also falls into the IS_IMPORT false branch.
            if(!(isImportAudit && isExportAudit)) {
                if(!isImportAudit) {
                    crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", "IS_IMPORT"), Boolean.FALSE, 0));
                }
                else {
                    crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", "IS_IMPORT"), Boolean.TRUE, 0));
                }
            }
			query.setCriteria(crit);
			RelationalAPI    relationalAPI = RelationalAPI.getInstance();
            connection= relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // A COUNT(*) query returns one row, so the loop reads that single value; if no row
            // came back the initial 0 is kept.
            while (dataSet.next()) {
            	count = (Integer) dataSet.getValue(1);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally{
			 // Runs whether or not the query failed, so the connection taken from RelationalAPI is
			 // always handed back.
			 DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return count;
	}
	
	/**
	 * Returns one Event per ADSMImportExportAudit row that matches the same filters as
	 * getImportExportAuditReportCounts, holding only the columns listed in
	 * ADMPUEBAConstants.IMPORT_EXPORT_COLUMNS. Any exception returns the events gathered so far,
	 * often an empty list.
	 */
	public static List getImportExportAuditReportEvents(long start_time, long end_time, String[] action_names, Boolean isImportAudit, Boolean isExportAudit) { // NO I18N
		
		List<Event> eventsList = new ArrayList<>();
		try {
			SelectQuery importExportquery = new SelectQueryImpl(Table.getTable("ADSMImportExportAudit"));
			Criteria crit = new Criteria(Column.getColumn("ADSMImportExportAudit", "AUDIT_TIME"), start_time, 4);
			crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", "AUDIT_TIME"), end_time, 6));
			if (action_names.length > 0) {
				crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", "ACTION_CATEGORY"), action_names, 8));
			}
            if(!(isImportAudit && isExportAudit)) {
                if(!isImportAudit) {
                    crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", "IS_IMPORT"), Boolean.FALSE, 0));
                }
                else {
                    crit = crit.and(new Criteria(Column.getColumn("ADSMImportExportAudit", "IS_IMPORT"), Boolean.TRUE, 0));
                }
            }
			importExportquery.setCriteria(crit);		
			
			// Select columns are added after the criteria; the order of these two calls does not
			// matter to the query, but only these listed columns appear in each Row.
			for(String column: ADMPUEBAConstants.IMPORT_EXPORT_COLUMNS){
				importExportquery.addSelectColumn(Column.getColumn("ADSMImportExportAudit", column));
			}
			// The rows are loaded through the persistence layer as a DataObject instead of a raw
			// DataSet, so no connection needs closing here.
			DataObject dataObject = CommonUtil.getPersistence().get(importExportquery);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADSMImportExportAudit");
				while(iterator.hasNext()){
					Event event = new Event();
					Row r = (Row) iterator.next();
					List cols = r.getColumns();
					for(Object o: cols){
						String col = (String) o;
						// Null values and any PASSWORD column are left out of the Event, and every
						// kept value is stored as a string. AUDIT_TIME is renamed TIME and
						// AUDIT_ID becomes EVENT_ID, so all event lists in this class share those
						// two keys.
						if (r.get(col) != null &&  !"PASSWORD".equalsIgnoreCase(col)) {
                            if("AUDIT_TIME".equalsIgnoreCase(col))
                                event.put("TIME", r.get(col).toString());
                            else if("AUDIT_ID".equalsIgnoreCase(col))
                                event.put("EVENT_ID", r.get(col).toString());
                            else
                                event.put(col, r.get(col).toString());
                        }
					}
					eventsList.add(event);
				}
			}
			} catch (Exception ex) {
			ex.printStackTrace();
		}
		return eventsList; 
	}
	
	/**
	 * Counts ADSMAuditDetails rows in the time window, optionally limited to the given ACTION_NAME
	 * values; returns 0 when the query fails.
	 */
	public static Integer getAuditReportCounts(long start_time, long end_time, String[] action_names) { // NO I18N
		Integer count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAuditDetails"));
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());
			Criteria crit = new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_TIME"), start_time, 4);
			crit = crit.and(new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_TIME"), end_time, 6));
			// Two further conditions on CLIENT_ID, one against null and one against the empty
			// string, are ANDed into the window; the same pair appears in getAuditReportEvents so
			// its list matches this count.
			crit = crit.and(new Criteria(Column.getColumn("ADSMAuditDetails", "CLIENT_ID"), null, 1));
			crit = crit.and(new Criteria(Column.getColumn("ADSMAuditDetails", "CLIENT_ID"),"", 1));
			if (action_names.length > 0) {
				crit = crit.and(new Criteria(Column.getColumn("ADSMAuditDetails", "ACTION_NAME"), action_names, 8));
			}
			query.setCriteria(crit);
			RelationalAPI    relationalAPI = RelationalAPI.getInstance();
            connection= relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
            	count = (Integer) dataSet.getValue(1);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally{
			 DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return count;
	}
	
	/**
	 * Builds Events from ADSMAuditDetails rows with the same filters as getAuditReportCounts,
	 * renaming AUDIT_TIME to TIME and AUDIT_ID to EVENT_ID and dropping nulls and PASSWORD.
	 */
	public static List getAuditReportEvents(long start_time, long end_time, String[] action_names) { // NO I18N
		
		List<Event> eventsList = new ArrayList<>();
		try {
			SelectQuery auditSq = new SelectQueryImpl(Table.getTable("ADSMAuditDetails"));
			Criteria crit = new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_TIME"), start_time, 4);
			crit = crit.and(new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_TIME"), end_time, 6));
			crit = crit.and(new Criteria(Column.getColumn("ADSMAuditDetails", "CLIENT_ID"), null, 1));
			crit = crit.and(new Criteria(Column.getColumn("ADSMAuditDetails", "CLIENT_ID"),"", 1));
			if (action_names.length > 0) {
				crit = crit.and(new Criteria(Column.getColumn("ADSMAuditDetails", "ACTION_NAME"), action_names, 8));
			}
			auditSq.setCriteria(crit);		
			
			// Only the columns in ADMPUEBAConstants.AUDIT_DETAILS_COLUMNS are fetched, so any
			// other column never reaches the Event.
			for(String column: ADMPUEBAConstants.AUDIT_DETAILS_COLUMNS){
				auditSq.addSelectColumn(Column.getColumn("ADSMAuditDetails", column));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(auditSq);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADSMAuditDetails");
				while(iterator.hasNext()){
					Event event = new Event();
					Row r = (Row) iterator.next();
					List cols = r.getColumns();
					for(Object o: cols){
						String col = (String) o;
						if (r.get(col) != null &&  !"PASSWORD".equalsIgnoreCase(col)) {
                            if("AUDIT_TIME".equalsIgnoreCase(col))
                                event.put("TIME", r.get(col).toString());
                            else if("AUDIT_ID".equalsIgnoreCase(col))
                                event.put("EVENT_ID", r.get(col).toString());
                            else
                                event.put(col, r.get(col).toString());
                        }
					}
					eventsList.add(event);
				}
			}
			} catch (Exception ex) {
			ex.printStackTrace();
		}
		return eventsList; 
	}
	
	/**
	 * Counts ADMPHDTLogonAudit rows whose LOGIN_TIME lies in the window, optionally only successes
	 * or only failures; returns 0 on failure.
	 */
	public static Integer getLogonCounts(long start_time, long end_time, Boolean isSuccessAudit, Boolean isFailedAudit) { // NO I18N
		Integer count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPHDTLogonAudit"));
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());
			Criteria crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), start_time, 4);
			crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), end_time, 6));
			// Both flags true adds no LOGON_ATTEMPT filter. (false, true) keeps "FAILURE" rows and
			// (true, false) keeps "SUCCESS" rows; getAnomalyMETrackerData relies on (false, true)
			// to get the failed-logon total.
			if(!(isSuccessAudit && isFailedAudit)) {
				if(!isSuccessAudit) {
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGON_ATTEMPT"), "FAILURE", 0));
				}
				else {
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGON_ATTEMPT"), "SUCCESS", 0));
				}
			}
			query.setCriteria(crit);
			RelationalAPI    relationalAPI = RelationalAPI.getInstance();
            connection= relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
            	count = (Integer) dataSet.getValue(1);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally{
			 DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return count;
	}

	
	
	/**
	 * Lists logon rows as Events with the same filters as getLogonCounts, limited to
	 * ADMPUEBAConstants.LOGON_REPORT_COLUMNS.
	 */
	public static List getLogonEvents(long start_time, long end_time, Boolean isSuccessAudit, Boolean isFailedAudit) { // NO I18N
		List<Event> eventsList = new ArrayList<>();
		try {
			SelectQuery logonSq = new SelectQueryImpl(Table.getTable("ADMPHDTLogonAudit"));
			Criteria crit = new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), start_time, 4);
			crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGIN_TIME"), end_time, 6));
			if(!(isSuccessAudit && isFailedAudit)) {
				if(!isSuccessAudit) {
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGON_ATTEMPT"), "FAILURE", 0));
					
				}
				else {
					crit = crit.and(new Criteria(Column.getColumn("ADMPHDTLogonAudit", "LOGON_ATTEMPT"), "SUCCESS", 0));
				}
			}
			logonSq.setCriteria(crit);		
			for(String column: ADMPUEBAConstants.LOGON_REPORT_COLUMNS){
				logonSq.addSelectColumn(Column.getColumn("ADMPHDTLogonAudit", column));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(logonSq);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADMPHDTLogonAudit");
				while(iterator.hasNext()){
					Event event = new Event();
					Row r = (Row) iterator.next();
					List cols = r.getColumns();
					for(Object o: cols){
						String col = (String) o;
						if (r.get(col) != null &&  !"PASSWORD".equalsIgnoreCase(col)) {
                            // For logons the time key comes from LOGIN_TIME and the EVENT_ID from
                            // SESSION_KEY, unlike the audit tables which use AUDIT_TIME and
                            // AUDIT_ID.
                            if("LOGIN_TIME".equalsIgnoreCase(col))
                                event.put("TIME", r.get(col).toString());
                            else if("SESSION_KEY".equalsIgnoreCase(col))
                                event.put("EVENT_ID", r.get(col).toString());
                            else
                                event.put(col, r.get(col).toString());
                        }
					}
					eventsList.add(event);
				}
			}
			} catch (Exception ex) {
			ex.printStackTrace();
		}
		return eventsList; 
	}
	
	/**
	 * Counts ADSMReqMonitorTask rows whose EXECUTION_FINISH_TIME falls in the window; returns 0
	 * when the query fails.
	 */
	public static Integer getAutomationReportCounts(long start_time, long end_time) { // NO I18N
		 
		Integer count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());
			Criteria crit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_FINISH_TIME"), start_time, 4);
			crit = crit.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_FINISH_TIME"), end_time, 6));
			query.setCriteria(crit);
			RelationalAPI    relationalAPI = RelationalAPI.getInstance();
            connection= relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
            	count = (Integer) dataSet.getValue(1);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally{
			 DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return count;
	}
	
	/**
	 * Lists automation task runs finished in the window as Events, adding the request id and, when
	 * asked, the number of result objects. Each event can cost one or two extra lookups, one
	 * through WFAssigneeMacroUtil and one through getReqObjectCount.
	 */
	public static List getAutomationReportEvents(long start_time, long end_time, Boolean isObjectCountNeeded) { // NO I18N
		List<Event> eventsList = new ArrayList<>();
		try {
			SelectQuery auditSq = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
			Criteria crit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_FINISH_TIME"), start_time, 4);
			crit = crit.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_FINISH_TIME"), end_time, 6));
			auditSq.setCriteria(crit);		
			for(String column: ADMPUEBAConstants.AUTOMATION_COLUMNS){
				auditSq.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", column));
			}
			DataObject dataObject = CommonUtil.getPersistence().get(auditSq);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADSMReqMonitorTask");
				while(iterator.hasNext()){
					Event event = new Event();
					Row r = (Row) iterator.next();
					List cols = r.getColumns();
					Long reqMonitorTaskId = null;
					for(Object o: cols){
						String col = (String) o;
						if (r.get(col) != null &&  !"PASSWORD".equalsIgnoreCase(col)) {
                            // The filter uses EXECUTION_FINISH_TIME but the event's TIME key is
                            // taken from EXECUTION_START_TIME, so an event's TIME can fall before
                            // start_time.
                            if("EXECUTION_START_TIME".equalsIgnoreCase(col))
                                event.put("TIME", r.get(col).toString());
                            else if("REQ_MONITOR_TASK_ID".equalsIgnoreCase(col)){
                            	event.put("EVENT_ID", r.get(col).toString());
                            	reqMonitorTaskId =  Long.valueOf(r.get(col).toString());
                            }
                            else if("REQUEST_ACTION".equalsIgnoreCase(col)){
								// REQUEST_ACTION is stored as an id in the row and is replaced by
								// the name AutomationUtil returns for that id; a non-numeric value
								// throws and ends the whole method through the outer catch.
								event.put(col,AutomationUtil.getActionName(Long.valueOf(r.get(col).toString()))); 
                            }
                            else
                                event.put(col, r.get(col).toString());
                        }
					}
					// reqMonitorTaskId is still null here when the REQ_MONITOR_TASK_ID column was
					// null or not selected; the request id is only stored when the lookup returns
					// one.
					Long requestId = WFAssigneeMacroUtil.getRequestIdFromReqMonitorTaskId(reqMonitorTaskId);
					if(requestId != null){
						event.put("REQUEST_ID", requestId.toString());
					}

					// OBJECT_COUNT is added only when the caller asks for it and a task id was
					// read, because getReqObjectCount needs the id for its filter.
					if(isObjectCountNeeded && reqMonitorTaskId != null){
						event.put("OBJECT_COUNT", getReqObjectCount(reqMonitorTaskId).toString());
					}

					eventsList.add(event);
				}
			}
			} catch (Exception ex) {
			ex.printStackTrace();
		}
		return eventsList; 
	}
	
	/**
	 * Counts ReqMonitorTaskResultDetails rows for one automation task id; returns 0 when the query
	 * fails.
	 */
	public static Integer getReqObjectCount(Long reqMonitorTaskId) { // NO I18N
		Integer objectCount = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
			Column countColumn = Column.getColumn(null, "*");
			query.addSelectColumn(countColumn.count());
			Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
			query.setCriteria(crit);
			RelationalAPI    relationalAPI = RelationalAPI.getInstance();
            connection= relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
            	objectCount = (Integer) dataSet.getValue(1);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally{
			 DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return objectCount;
	}
	
	/**
	 * Looks up REPORT_NAME for a report id in FwAnomalyDetectionReports; any exception, such as no
	 * matching row, leaves the empty string that was set first.
	 */
	public static String getReportName(Integer reportId) {
		String reportName = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("FwAnomalyDetectionReports", "REPORT_ID"),
					reportId, 0);
			// Reads through the cached persistence instead of the plain one used elsewhere in this
			// class, so the lookup can be served from the cache.
			DataObject dObj = CommonUtil.getCachedPersistence().get("FwAnomalyDetectionReports", crit);
			Row reportRow = dObj.getFirstRow("FwAnomalyDetectionReports");
			reportName = (String) reportRow.get("REPORT_NAME");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return reportName;
	}

	/**
	 * Returns one JSONObject per ADMPUEBAAnomalyReport row matching criteria, with fields for each
	 * attribute in attributeList. Each Properties entry supplies TABLE_NAME, ATTRIB_COLUMN_NAME
	 * and ATTRIB_ID; a startIndex of -1 disables paging.
	 */
	public static JSONArray getAnomalyRows(ArrayList attributeList, int startIndex,
			int range, boolean ascending, String sortColumn, Criteria criteria, Long loginId, final AdventNetResourceBundle rb) {
		JSONArray resultList = new JSONArray();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPUEBAAnomalyReport"));
			sq.setCriteria(criteria);
			ArrayList<String> selectColumnList = new ArrayList<String>();
			Boolean messageColumn = false;
			Boolean actualValueColumn = false;
			Boolean expectedValueColumn = false;
			for(int i = 0; i < attributeList.size() ; i++ ) {
				Properties attributeProperties = (Properties) attributeList.get(i);
				String table = attributeProperties.getProperty("TABLE_NAME");
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				Integer attributeId = Integer.valueOf(attributeProperties.get("ATTRIB_ID").toString());
				// A sort is added only for an attribute whose column name equals sortColumn, using
				// that attribute's TABLE_NAME; a sortColumn matching no attribute leaves the query
				// unsorted.
				if ((sortColumn != null) && sortColumn.equals(columnName)) {
					sq.addSortColumn(new SortColumn(new Column(table, sortColumn), ascending));
				}

				if (!selectColumnList.contains(columnName)) {
					selectColumnList.add(columnName);
				}
				if(attributeId.equals(ADMPUEBAConstants.MESSAGE_ATTRIB_ID)){
					messageColumn = true;
				}
				if(attributeId.equals(ADMPUEBAConstants.UEBA_ACTUAL_VALUE)){
					actualValueColumn = true;
				}
				if(attributeId.equals(ADMPUEBAConstants.UEBA_EXPECTED_VALUE)){
					expectedValueColumn = true;
				}
			}

			// ANOMALY_ID is always selected because fillAnomalyResultObj needs it to set UNIQUE_ID
			// when the attribute list includes it.
			if(!selectColumnList.contains("ANOMALY_ID")){
				selectColumnList.add("ANOMALY_ID");
			}

			// When any message, actual or expected value is shown, the columns that
			// getMessageValue and getAnomalyMessageValue read from the row are added. For example
			// showing only the message adds UEBA_ANOMALY_TYPE, BASE_MODEL_PATTERN,
			// PATTERN_ANOMALY_TYPE, UEBA_EXPECTED_VALUE and UEBA_ACTUAL_VALUE; without them those
			// helpers would read nulls.
			if(expectedValueColumn || actualValueColumn || messageColumn){
				if(!selectColumnList.contains("UEBA_ANOMALY_TYPE")){
					selectColumnList.add("UEBA_ANOMALY_TYPE");
				}
				if(!selectColumnList.contains("BASE_MODEL_PATTERN")){
					selectColumnList.add("BASE_MODEL_PATTERN");
				}
				if(!selectColumnList.contains("PATTERN_ANOMALY_TYPE")){
					selectColumnList.add("PATTERN_ANOMALY_TYPE");
				}
				if(!expectedValueColumn && !selectColumnList.contains("UEBA_EXPECTED_VALUE")){
					selectColumnList.add("UEBA_EXPECTED_VALUE");
				}
				if(!actualValueColumn && !selectColumnList.contains("UEBA_ACTUAL_VALUE")){
					selectColumnList.add("UEBA_ACTUAL_VALUE");
				}
				if(!messageColumn && !selectColumnList.contains("UEBA_ANOMALY_MESSAGE")){
					selectColumnList.add("UEBA_ANOMALY_MESSAGE");
				}
			}

			for (String selectColumn : selectColumnList) {
				sq.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", selectColumn));
			}
			// startIndex and range become a Range on the query, so only that slice of matching
			// rows is loaded.
			if (startIndex != -1) {
				sq.setRange(new Range (startIndex, range));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				Iterator ite = dataObj.getRows("ADMPUEBAAnomalyReport");
				while(ite.hasNext()){
					Row row = (Row)ite.next();
					JSONObject resultObj = new JSONObject();
					// Each row is converted against the full attribute list, so the JSON keys are
					// the ATTRIB_COLUMN_NAME values.
					fillAnomalyResultObj(row, resultObj, attributeList, loginId, rb);
					resultList.put(resultObj);
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resultList;
	}
	
	/**
	 * Fills resultObj with one entry per attribute whose column is non-null in the row. Each
	 * attribute runs in its own try, so a failure on one attribute only skips that key.
	 */
	private static void fillAnomalyResultObj(Row row, JSONObject resultObj, ArrayList attributeList, Long loginId, final AdventNetResourceBundle rb) {
		for(int i =0; attributeList != null && i<attributeList.size(); i++){
			try {
				// The ZMONIT_ENABLED parameter is read again for every attribute; it only affects
				// the DOMAIN_NAME rename below.
				boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
				Properties attributeProperties = (Properties)attributeList.get(i);
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
				if(row.get(columnName) != null){
					String columnValue = row.get(columnName).toString();
					// With ZMONIT_ENABLED true, a domain name containing "ADManager Plus
					// Authentication" has its "ADManager Plus" part replaced by the bundle's
					// display name, e.g. giving "<display name> Authentication".
					if (columnName.equalsIgnoreCase("DOMAIN_NAME") && isZMONITEnabled &&
							columnValue.contains("ADManager Plus Authentication")) {
						columnValue = columnValue.replace("ADManager Plus", rb.getString("admp.common.zmonit_admp_disp_name"));
					}
					// AUDIT_TIME values are stored as epoch numbers and are turned into a date
					// string in the format of loginId.
					if(attributeId.equals(ADMPUEBAConstants.AUDIT_TIME_ATTRIB_ID)){
						columnValue = DateTimeUtil.formatDate(Long.valueOf(columnValue), loginId);
					} else if(attributeId.equals(ADMPUEBAConstants.ANOMALY_ID)){
						// The anomaly id column becomes an action object carrying a localized
						// label and "showAnomalyDetails" instead of plain text.
						JSONObject valueObj = new JSONObject();
						valueObj.put("VALUE", rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details"));
						valueObj.put("ACTION_NAME", "showAnomalyDetails");
						resultObj.put(columnName, valueObj);
						// UNIQUE_ID keeps the numeric anomaly id for the row; the continue that
						// follows skips the final bundle lookup, which would otherwise overwrite
						// the action object.
						resultObj.put("UNIQUE_ID", Long.parseLong(columnValue));
						continue;
					} else if(attributeId.equals(ADMPUEBAConstants.UEBA_ACTUAL_VALUE) || attributeId.equals(ADMPUEBAConstants.UEBA_EXPECTED_VALUE)){
						// Actual and expected values are rewritten by getMessageValue according to
						// the anomaly type held in the same row.
						columnValue = getMessageValue(row, attributeId, columnValue, rb);
					} else if(attributeId.equals(ADMPUEBAConstants.MESSAGE_ATTRIB_ID)){
						columnValue = getAnomalyMessageValue(row, attributeId, columnValue, rb, false);
					}
					// Every remaining value, including already formatted ones, is passed through
					// rb.getString before being stored.
					resultObj.put(columnName, rb.getString(columnValue));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	      }
	}

	/**
	 * Builds the full anomaly sentence from the row's anomaly type, expected and actual values and
	 * TECHNICIAN_NAME, localizing each part. isExport picks the message keys ending in "_export".
	 * On any exception the given value is returned unchanged.
	 */
	public static String getAnomalyMessageValue(Row anomalyRow, Integer attributeId, String givenValue, final AdventNetResourceBundle rb, Boolean isExport) {
		String outputMessage = "";
		try {
			Integer anomalyType = (Integer)anomalyRow.get("UEBA_ANOMALY_TYPE");
			String expectedValue = (String)anomalyRow.get("UEBA_EXPECTED_VALUE");
			String actualValue = (String)anomalyRow.get("UEBA_ACTUAL_VALUE");
			String entityName = rb.getString((String)anomalyRow.get("TECHNICIAN_NAME"));
			expectedValue = getMessageValue(anomalyRow, ADMPUEBAConstants.UEBA_EXPECTED_VALUE, expectedValue, rb);
			actualValue = getMessageValue(anomalyRow, ADMPUEBAConstants.UEBA_ACTUAL_VALUE, actualValue, rb);

			// Types other than 3 use the count or time sentence with three arguments: entity,
			// actual, expected. For example type 2 with isExport true uses
			// "...anomaly_message_count_export", and type 1 uses "...anomaly_message_time".
			if(!anomalyType.equals(3)){
				String messageKey = "admp.deleg.hdt_deleg.hdd_reports.anomaly_message_"+(anomalyType.equals(2) ? "count" : "time");
				if(isExport){
					messageKey = messageKey+"_export";
				}
				outputMessage = MessageFormat.format(rb.getString(messageKey), entityName, actualValue, expectedValue);
			} else {
				// Type 3 describes a pattern: PATTERN_ANOMALY_TYPE 1 fills the mismatch sentence
				// with pattern, actual and expected, while any other pattern type fills the rare
				// sentence with pattern and actual only.
				Integer patternType = (Integer)anomalyRow.get("PATTERN_ANOMALY_TYPE");
				String givenPattern = (String)anomalyRow.get("BASE_MODEL_PATTERN");
				if(patternType.equals(1)){
					String messageKey = "admp.deleg.hdt_deleg.hdd_reports.anomaly_message_pattern_mismatch"+(isExport ? "_export" : "");
					outputMessage = MessageFormat.format(rb.getString(messageKey), givenPattern, actualValue, expectedValue);
				} else {
					String messageKey = "admp.deleg.hdt_deleg.hdd_reports.anomaly_message_pattern_rare"+(isExport ? "_export" : "");
					outputMessage = MessageFormat.format(rb.getString(messageKey), givenPattern, actualValue);
				}
			}
		} catch(Exception ex){
			// The fallback keeps the raw stored text, so a row with missing type columns still
			// shows something.
			ex.printStackTrace();
			outputMessage = givenValue;
		}
		return outputMessage;
	}

	/**
	 * Localizes one stored value (actual or expected, chosen by attributeId) according to
	 * UEBA_ANOMALY_TYPE. Unlike getAnomalyMessageValue, a failure here returns the empty string,
	 * and so does any branch that sets nothing.
	 */
	public static String getMessageValue(Row anomalyRow, Integer attributeId, String givenValue, final AdventNetResourceBundle rb) {
		String outputMessage = "";
		try {
			Integer anomalyType = (Integer)anomalyRow.get("UEBA_ANOMALY_TYPE");
			// For type 1 the stored text "Anomaly detected on weekend" gets its own bundle
			// message; any other value has every "AM" and "PM" substring replaced by localized
			// text.
			if(anomalyType.equals(1)){
				if(givenValue.equals("Anomaly detected on weekend")){
					outputMessage = rb.getString("admp.deleg.hdt_deleg.hdd_reports.anomaly_message_events_not_weekend");
				} else {
					outputMessage = givenValue.replaceAll("AM", rb.getString("admp.common.text.am")).replaceAll("PM", rb.getString("admp.common.text.pm"));
				}
			} else if(anomalyType.equals(2)){
				// For type 2 a value ending in "events" keeps its leading part and gets a
				// localized word; e.g. "12 events" becomes "12 " plus the bundle text. A value not
				// ending in "events" yields the empty string.
				if(givenValue.endsWith("events")){
					outputMessage = givenValue.substring(0, givenValue.indexOf("events"))+rb.getString("admp.deleg.hdt_deleg.hdd_reports.anomaly_message_events");
				}
			} else {
				// All other types are treated as patterns of steps joined by "->".
				if(attributeId.equals(ADMPUEBAConstants.UEBA_ACTUAL_VALUE)) {
					// Each step is localized on its own and the arrows put back; a step wrapped in
					// brackets is unwrapped before lookup and wrapped again. For example "A->[B]"
					// becomes rb(A) + "->" + "[" + rb(B) + "]".
					String[] patternField = givenValue.split("->");
					for(int j=0; j<patternField.length ; j++) {
						String splitValue = patternField[j];
						Boolean addEndBracket = false;
						if(splitValue.startsWith("[") && splitValue.endsWith("]")){
							addEndBracket = true;
							splitValue = splitValue.substring(1,splitValue.length()-1);
						}
						splitValue = rb.getString(splitValue);
						if(addEndBracket){
							outputMessage += "["+splitValue+"]";
						} else {
							outputMessage += splitValue;
						}
						if(j < patternField.length-1) {
							outputMessage += "->";
						}
					}
				} else if(attributeId.equals(ADMPUEBAConstants.UEBA_EXPECTED_VALUE)){
					// The expected value of a pattern anomaly depends on PATTERN_ANOMALY_TYPE; the
					// pattern and actual value are read from the row, not from givenValue.
					Integer patternType = (Integer)anomalyRow.get("PATTERN_ANOMALY_TYPE");
					String givenPattern = (String)anomalyRow.get("BASE_MODEL_PATTERN");
					String actualValue = (String)anomalyRow.get("UEBA_ACTUAL_VALUE");
					// For pattern type 1 the expected value is split like the actual value, but a
					// step holding ", " is split further and each element localized, e.g. "[X, Y]"
					// becomes "[" + rb(X) + ", " + rb(Y) + "]".
					if(patternType.equals(1)){
						String[] patternArray = givenValue.split("->");
						for(int j=0; j<patternArray.length ; j++) {
							String patternValue = patternArray[j];
							Boolean addEndBracket = false;
							if(patternValue.startsWith("[") && patternValue.endsWith("]")){
								addEndBracket = true;
								patternValue = patternValue.substring(1,patternValue.length()-1);
							}
							if(patternValue.contains(", ")){
								String[] subPatternElementArray = patternValue.split(", ");
								String subPatternValue = "";
								for(int k=0; k<subPatternElementArray.length ; k++) {
									String subPatternElementValue = subPatternElementArray[k];
									subPatternValue += rb.getString(subPatternElementValue);
									if(k < subPatternElementArray.length-1) {
										subPatternValue += ", ";
									}
								}
								patternValue = subPatternValue;
							} else {
								patternValue = rb.getString(patternValue);
							}
							
							if(addEndBracket){
								outputMessage += "["+patternValue+"]";
							} else {
								outputMessage += patternValue;
							}
							if(j < patternArray.length-1) {
								outputMessage += "->";
							}
						}
					} else {
						// Other pattern types compose three sentences: the base pattern, the
						// obtained sequence and the rare-pattern note.
						outputMessage = rb.getString("admp.deleg.hdt_deleg.hdd_reports.anomaly_message_pattern")+ " :"+givenPattern;
						// The recursive call passes UEBA_ACTUAL_VALUE as the attribute id, so it
						// takes the step-splitting branch and cannot return here again.
						outputMessage += ". "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.anomaly_message_obtained")+" :"+getMessageValue(anomalyRow, ADMPUEBAConstants.UEBA_ACTUAL_VALUE, actualValue, rb);
						outputMessage += ". "+rb.getString("admp.deleg.hdt_deleg.hdd_reports.anomaly_message_rare_pattern");
					}
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return outputMessage;
	}
	
	/**
	 * Builds the choices for a column search drop-down from a list of strings; a non-String
	 * element throws to the caller.
	 */
	public static JSONArray getAnomalyReportColSearchValues(ArrayList list) throws Exception {
		JSONArray searchValues = new JSONArray();
		JSONObject defaultSel = new JSONObject();
		// The first entry is a prompt whose value is empty, followed by one entry per value using
		// the same text for label and value.
		defaultSel.put("label", "admp.mgmt.user_mgmt.common.input.select_attribute");
		defaultSel.put("value", "");
		searchValues.put(defaultSel);
		String value;
		for(int i = 0; i < list.size(); i++) {
			value = (String) list.get(i);
			JSONObject prop = new JSONObject();
			prop.put("label", value);
			prop.put("value", value);
			searchValues.put(prop);
		}

		return searchValues;
	}
	
	/**
	 * Combines the column search filters with a domain restriction on objsTable.DOMAIN_NAME. If
	 * building either part throws, the method returns whatever crit held, which is null when the
	 * failure came first.
	 */
	public static Criteria getAnomalyCriteria(JSONObject params, ArrayList attributeList, final AdventNetResourceBundle rb,
			ArrayList<String> authorizedDomainNamesList, String objsTable) {
		Criteria crit = null;
		try {
			// A row passes when its domain is in authorizedDomainNamesList, or is "ADManager Plus
			// Authentication", or is the empty string.
			Criteria domainCriteria = new Criteria(Column.getColumn(objsTable, "DOMAIN_NAME"), authorizedDomainNamesList.toArray(), 8);
			domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(objsTable, "DOMAIN_NAME"),new String[] {"ADManager Plus Authentication", ""}, 8));
			// getSearchCriteria returns null when no search value is present, in which case the
			// domain restriction is the whole criteria.
			crit = getSearchCriteria(params, attributeList);
			
			if(crit == null){
				crit =  domainCriteria;
			} else {
				crit = crit.and(domainCriteria);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Turns the searchProp object in params into ANDed wildcard matches, one per attribute whose
	 * ATTRIB_COLUMN_NAME appears there with a non-empty value. Returns null when there is no
	 * searchProp or no usable value.
	 */
	public static Criteria getSearchCriteria(JSONObject params, ArrayList attributeList) {
		Criteria crit = null;
		try {
			if (params.has("searchProp")) {
				JSONObject searchObj = params.getJSONObject("searchProp");

				for (int index = 0; index < attributeList.size(); index++) {
					Properties obj = (Properties) attributeList.get(index);
					String colName = (String) obj.get("ATTRIB_COLUMN_NAME");
					String tableName = obj.getProperty("TABLE_NAME");
					if(searchObj.has(colName)){
						String value = searchObj.getString(colName);
						if(value != null && value.length() > 0) {
							// The regex matches two backslashes in a row and replaces them with
							// the ":BACKSLASH:" token before the value goes into the pattern.
							value = value.replaceAll("\\\\\\\\", ":BACKSLASH:"); // NO I18N
							if(crit == null){
								// The value is wrapped in asterisks on both sides, so e.g. "log"
								// searches for "*log*" in that column.
								crit = new Criteria(Column.getColumn(tableName, colName), "*"+value+"*", 2);
							} else {
								crit = crit.and(new Criteria(Column.getColumn(tableName, colName), "*"+value+"*", 2));
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Returns the distinct EVENT_CATEGORY and UEBA_ANOMALY_TYPE_VALUE values of the whole anomaly
	 * report table, keyed "categoryList" and "anomalyTypeList"; neither lookup uses the paging,
	 * sort or criteria arguments.
	 */
	public static Hashtable getActionList(ArrayList attributeList, int startIndex,
			int range, boolean ascending, String sortColumn, Criteria criteria, final AdventNetResourceBundle rb) {
		Hashtable<String, ArrayList> actionList = new Hashtable<String, ArrayList>();
		actionList.put("categoryList", getAuditSearchValues("ADMPUEBAAnomalyReport", "EVENT_CATEGORY", (Criteria)null, rb));
		actionList.put("anomalyTypeList", getAuditSearchValues("ADMPUEBAAnomalyReport", "UEBA_ANOMALY_TYPE_VALUE", (Criteria)null, rb));
		return actionList;
	}
	
	/**
	 * Lists the stored PARAM_NAME and PARAM_VALUE pairs of one anomaly as display objects with
	 * "type", "displayName" and "value". Any exception returns the entries built so far.
	 */
	public static JSONArray getAnomalyProps(Long anomalyId, final AdventNetResourceBundle rb, Long loginId) {
		JSONArray anomalyDataArray = new JSONArray();
		try {
			boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
			Criteria crit =  new Criteria(Column.getColumn("ADMPUEBAAnomalyEventDetails", "ANOMALY_ID"), anomalyId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPUEBAAnomalyEventDetails", crit);
			if (!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("ADMPUEBAAnomalyEventDetails");
				 while (itr.hasNext()) {
					 JSONObject attributeData = new JSONObject();
					 Row eventRow = (Row)itr.next();
					 String paramName = (String)eventRow.get("PARAM_NAME");
					 String paramValue = (String)eventRow.get("PARAM_VALUE");
					 if (paramName.equalsIgnoreCase("DOMAIN_NAME") && isZMONITEnabled &&
								paramValue.contains("ADManager Plus Authentication")) {
							paramValue = paramValue.replace("ADManager Plus", rb.getString("admp.common.zmonit_admp_disp_name"));
					}
					 // EVENT_ID pairs are left out of the list.
					 if(paramName.equalsIgnoreCase("EVENT_ID")){
						continue;
					 } else if(paramName.equalsIgnoreCase("TIME") || paramName.equals("LOGIN_TIME") || paramName.equals("AUDIT_TIME") || paramName.equals("CREATION_TIME") || paramName.equals("EXECUTION_FINISH_TIME") || paramName.equals("EXECUTION_START_TIME")){
						 paramValue = DateTimeUtil.formatDate(Long.valueOf(paramValue), loginId);
					 } else {
						 paramValue = rb.getString(paramValue);
					 }
					 // REQUEST_ID entries are marked with type "REQUEST_ID", every other entry
					 // with "string".
					 if(paramName.equalsIgnoreCase("REQUEST_ID")){
						 attributeData.put("type", "REQUEST_ID");
					} else {
						attributeData.put("type", "string");
					}
					attributeData.put("displayName", paramName);
					attributeData.put("value", paramValue);
					anomalyDataArray.put(attributeData);
				 }
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return anomalyDataArray;
	}
	
	/**
	 * Returns the distinct values of one column, keeping one raw value per localized text so the
	 * list shows no duplicate labels. The criteria may be null, and the connection is released in
	 * the finally block.
	 */
	public static ArrayList getAuditSearchValues(String tableName, String columnName, Criteria crit, final AdventNetResourceBundle rb) {
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<String> duplicateCheck = new ArrayList<String>();
		Connection connection = null;
		DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn(tableName, columnName).distinct());
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection= relAPI.getConnection();
    		dataSet = relAPI.executeQuery(query, connection);
    		// keyValue is the raw database value and value its bundle text; duplicateCheck tracks
    		// the texts while nameList holds raw values.
    		while (dataSet.next()) {
    			String keyValue = (String)dataSet.getValue(1);
    			String value = rb.getString((String)dataSet.getValue(1));
				// The first raw value for a text is kept. A later raw value with the same text
				// replaces an entry only when that entry equals the text and the new value
				// contains a dot.
				if(!duplicateCheck.contains(value)) {
					nameList.add(keyValue);
					duplicateCheck.add(value);
				} else if(!nameList.contains(keyValue)) {
					// For example with rows "Logon" then "a.logon", where both give the text
					// "Logon", the list goes from ["Logon"] to ["a.logon"]. In the reverse order
					// indexOf returns -1 and "a.logon" stays.
					int index = nameList.indexOf(value);
					if(keyValue.contains(".") && index != -1){
						nameList.remove(index);
						nameList.add(keyValue);
					}
				}
    		}
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }finally{
        	 DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
		return nameList; 
	}
	
	/**
	 * Gathers one week of anomaly and activity counts ending at endTime and sends each non-zero
	 * count to ModuleFeatureCountsHandler. Nothing is returned and failures are only printed.
	 */
	public static void getAnomalyMETrackerData(Long endTime) {
		Hashtable<String, Long> resultTable = new Hashtable<String, Long>();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("ADMPUEBAAnomalyReport"));
			// one week in milliseconds
			Long startTime = endTime - 604800000L;
			Criteria crit = new Criteria(Column.getColumn("ADMPUEBAAnomalyReport", "TIME"), startTime, 4).and(new Criteria(Column.getColumn("ADMPUEBAAnomalyReport", "TIME"), endTime, 6));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", "ANOMALY_ID"));
			query.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", "UEBA_BASE_MODEL_ID"));
			query.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", "UEBA_EXPECTED_VALUE"));
			query.addSelectColumn(Column.getColumn("ADMPUEBAAnomalyReport", "UEBA_SCORE"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				// The map from base model id to category name is fetched only when rows exist;
				// rows whose model id has no category are counted in the score buckets but under
				// no category.
				HashMap<Integer, String> modelvsCategory = ADMPAnomalyReportHandler.getModelvsCategoryName();
				Iterator ite = dataObj.getRows("ADMPUEBAAnomalyReport");
				while(ite.hasNext()){
					Row row = (Row)ite.next();
					Integer baseModelId = (Integer) row.get("UEBA_BASE_MODEL_ID"); 
					String expectedValue = (String) row.get("UEBA_EXPECTED_VALUE");
					Double score = (Double) row.get("UEBA_SCORE");
					String categoryName = modelvsCategory.get(baseModelId);
					// Weekend anomalies are counted by the stored expected-value text, compared
					// without case.
					if(expectedValue.equalsIgnoreCase("Anomaly detected on weekend")){
						resultTable.put("weekEndAnomaly", resultTable.getOrDefault("weekEndAnomaly",0L)+1);
					}
					// Each score falls in exactly one bucket: 0.95 goes to scoreRange4, 0.75 to
					// scoreRange3, 0.6 to scoreRange2 and 0.3 or any lower value to scoreRange1.
					if(score >= 0.9){
						resultTable.put("scoreRange4", resultTable.getOrDefault("scoreRange4",0L)+1);
					} else if (score >= 0.7 && score < 0.9){
						resultTable.put("scoreRange3", resultTable.getOrDefault("scoreRange3",0L)+1);
					} else if (score >= 0.5 && score < 0.7){
						resultTable.put("scoreRange2", resultTable.getOrDefault("scoreRange2",0L)+1);
					} else {
						resultTable.put("scoreRange1", resultTable.getOrDefault("scoreRange1",0L)+1);
					}
					if(categoryName != null){
						resultTable.put(categoryName, resultTable.getOrDefault(categoryName,0L)+1);
					}
				}
				// Since every row lands in exactly one score bucket, the sum of the four buckets
				// equals the number of anomaly rows in the week.
				Long totalAnomalyCount = (long) (resultTable.getOrDefault("scoreRange4",0L)+resultTable.getOrDefault("scoreRange3",0L)
				+resultTable.getOrDefault("scoreRange2",0L)+resultTable.getOrDefault("scoreRange1",0L));
				resultTable.put("anomalyCount", totalAnomalyCount);
			}
			
			// The flags pick totals: (true, true) counts all logons and (false, true) failed ones,
			// and for import/export (false, true) counts exports and (true, false) imports. An
			// empty action array means no action filter.
			Integer totalLogonCounts = ADMPUEBAUtil.getLogonCounts(startTime, endTime, true, true);
			Integer totalFailedLogonCount = ADMPUEBAUtil.getLogonCounts(startTime, endTime, false, true);
			Integer totalAuditCount = ADMPUEBAUtil.getAuditReportCounts(startTime, endTime, new String[0]);
			Integer totalExportCount = ADMPUEBAUtil.getImportExportAuditReportCounts(startTime, endTime, new String[0], false, true);
			Integer totalImportCount = ADMPUEBAUtil.getImportExportAuditReportCounts(startTime, endTime, new String[0], true, false);
			Integer totalAutomationCount = ADMPUEBAUtil.getAutomationReportCounts(startTime, endTime);
			
			resultTable.put("totalLogonCounts", totalLogonCounts.longValue());
			resultTable.put("totalFailedLogonCount", totalFailedLogonCount.longValue());
			resultTable.put("totalAuditCount", totalAuditCount.longValue());
			resultTable.put("totalExportCount", totalExportCount.longValue());
			resultTable.put("totalImportCount", totalImportCount.longValue());
			resultTable.put("totalAutomationCount", totalAutomationCount.longValue());
			
			// Zero values are skipped, so a feature with no activity this week gets no update;
			// category counts share this table with the fixed keys.
			for (String key : resultTable.keySet()) {
				Long value = resultTable.get(key);
				if(!value.equals(0L)){
					ModuleFeatureCountsHandler.getInstance().updateFeatureCount(key, METrackerConstantsUtil.OBJECTS_COUNT, value, CommonUtil.ADMIN_LOGIN_ID, false, false);
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
