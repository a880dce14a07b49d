/*
 * Gathers object GUID lists for scheduled automation requests, imports CSV or external-source data
 * for create, modify and permission actions, and reads and edits the execution history of
 * automations. Every method is static and reaches the database through
 * CommonUtil.getPersistence(), following the chain ADSMAutoRequests, AutoRaisedToReqMonitorMap,
 * ADSMReqMonitorTaskSet, ADSMReqMonitorTask and ReqMonitorTaskResultDetails. GUID gathering starts
 * at getIDsMapFromAllSource or getGUIDListFromAllSource, which split by action into an AD path
 * (importAllSourceData) and an O365 path that applies delegation filters last. Import methods
 * record their results on the request object passed in (GUID list, user creation id, error codes),
 * and later task steps read them from there. Many methods catch and log exceptions and then return
 * an empty, zero, false or null result.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.automation.AutoRequestInterface;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.FileServerPermissionHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPhotoMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class RequestExecutionFlow {

	/**
	 * Workflow details go to out, while sIMFLogger receives most of the same messages plus every
	 * SEVERE exception report, so message changes usually need making in both.
	 */
	private static Logger out = Logger.getLogger("WFLogger");
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

	/**
	 * Returns workflow automation History
	 * @param automationId
	 * @param loginId
	 * @param rb
	 * @return
	 */
	public static ArrayList getAutomationHistory(Long automationId, Long loginId, AdventNetResourceBundle rb) {
		// Passing -1 as startIndex turns paging off, so the id query returns every run of the
		// automation and numOfObjects is ignored.
		return getAutomationHistory(automationId, loginId, rb, -1, 0);
	}
	/**
	 * Returns workflow automation History
	 * @param automationId
	 * @param loginId
	 * @param rb
	 * @param startIndex
	 * @param numOfObjects
	 * @return
	 */
	public static ArrayList getAutomationHistory(Long automationId, Long loginId, AdventNetResourceBundle rb, int startIndex, int numOfObjects) {

		// Each element is a Properties map for one run: start and finish times formatted with the
		// login's date format, status text, request ids, a task summary, the run's AUTO_RAISED_ID,
		// and optionally DATASOURCE_REPORT and isMoreLink. Older runs from the scheduled audit
		// table are appended after these.
		ArrayList historyInfoList = new ArrayList();
		DataObject reqDO = null;

		try
		{   
			//first pick the unique ids using ADSMAutoRequests table
			SelectQuery reqQuery = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
			reqQuery.addSelectColumn(Column.getColumn("ADSMAutoRequests" ,"AUTO_RAISED_ID"));			
			reqQuery.addSortColumn(new SortColumn("ADSMAutoRequests" ,"START_TIME", false));
			reqQuery.setCriteria(new Criteria(Column.getColumn("ADSMAutoRequests" ,"AUTOMATION_ID"),automationId,QueryConstants.EQUAL));
			// The Range applies only to this id-only query. The joined query below has no range,
			// because its one-to-many joins would make a row limit count joined rows instead of
			// runs.
			if(startIndex != -1)
			{
				reqQuery.setRange(new Range(startIndex,numOfObjects));
			}
			
			reqDO = CommonUtil.getPersistence().get(reqQuery);
			ArrayList<Long> reqIds = new ArrayList();
			// The ids keep the START_TIME descending order of the page. They are used below only
			// as an IN filter, so the second query sorts by START_TIME again itself.
			if(!reqDO.isEmpty())
			{
				Iterator iterator = reqDO.getRows("ADSMAutoRequests");
				while(iterator.hasNext())
				{
					Row autoReqRow = (Row)iterator.next();
					reqIds.add((Long)autoReqRow.get("AUTO_RAISED_ID"));
				}
			}
			
			//then pick other details using the unique id
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
			// Left joins keep runs that have no external-source history or no request monitor
			// mapping. Such runs reach the branch that stores an empty REQUEST_ID.
			query.addJoin( new Join("ADSMAutoRequests","ADMPExternalDataSourceHistory",new String[]{"AUTO_RAISED_ID"},new String[]{"AUTO_RAISED_ID"},Join.LEFT_JOIN) );
			query.addJoin( new Join("ADSMAutoRequests","AutoRaisedToReqMonitorMap",new String[]{"AUTO_RAISED_ID"},new String[]{"AUTO_RAISED_ID"},Join.LEFT_JOIN) );
			query.addJoin( new Join("AutoRaisedToReqMonitorMap","ADSMReqMonitorTaskSet",new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},Join.LEFT_JOIN) );
			query.addJoin( new Join("ADSMReqMonitorTaskSet","ADSMReqMonitorTask",new String[]{"REQ_MONITOR_TASKSET_ID"},new String[]{"REQ_MONITOR_TASKSET_ID"},Join.LEFT_JOIN) );
			query.addJoin( new Join("AutoRaisedToReqMonitorMap","ADSMRequestsToReqMonitorMap",new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},Join.LEFT_JOIN) );
			
			// The AUTOMATION_ID filter is combined with the IN list of page ids, so only this
			// page's runs are fetched in detail.
			query.setCriteria(new Criteria(Column.getColumn("ADSMAutoRequests" ,"AUTOMATION_ID"),automationId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), reqIds.toArray(), QueryConstants.IN)));

			query.addSelectColumn(Column.getColumn("ADMPExternalDataSourceHistory" ,"AUTO_RAISED_ID"));
			query.addSelectColumn(Column.getColumn("ADMPExternalDataSourceHistory" ,"EXTERNAL_DS_HISTORY_ID"));

			query.addSelectColumn(Column.getColumn("ADSMAutoRequests" ,"AUTO_RAISED_ID"));			
			query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "UNIQUE_ID"));

			query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet" ,"REQ_MONITOR_TASKSET_ID"));
			query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask" ,"REQ_MONITOR_TASK_ID"));
			// Joined tables share column names such as UNIQUE_ID, REQ_MONITOR_ID and
			// AUTO_RAISED_ID, so the second copy of each is selected under an alias. The in-memory
			// filters below must name the same alias, for example AUTO_RAISED_ID_MAP, to match
			// that table's rows.
			query.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap" ,"UNIQUE_ID", "UNIQUE_ID_MAP"));
			query.addSelectColumn(Column.getColumn("ADSMAutoRequests" ,"START_TIME"));
			query.addSelectColumn(Column.getColumn("ADSMAutoRequests" ,"END_TIME"));
			query.addSelectColumn(Column.getColumn("ADSMAutoRequests" ,"STATUS_MESSAGE"));
			query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap" ,"REQ_MONITOR_ID"));
			query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap" ,"AUTO_RAISED_ID", "AUTO_RAISED_ID_MAP"));
			query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet" ,"EXECUTION_STATUS"));
			query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet" ,"REQ_MONITOR_ID", "REQ_MONITOR_ID_SET"));
			query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask" ,"REQ_MONITOR_TASKSET_ID", "REQ_MONITOR_TASKSET_ID_TASK"));			
			query.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap" ,"REQ_MONITOR_ID", "REQ_MONITOR_ID_MAP"));
			query.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap" ,"REQUEST_ID"));
			query.addSortColumn(new SortColumn("ADSMAutoRequests" ,"START_TIME", false));		
			// The DataObject groups result rows per table, so the loop re-filters each table in
			// memory by the current run instead of walking joined result rows.
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Properties prop = null;

			if (!dataObj.isEmpty()) {
				Iterator iterator = dataObj.getRows("ADSMAutoRequests");

				while(iterator.hasNext()) {
					Row autoReqRow = (Row)iterator.next();
					prop = new Properties();
					
					Long startTime = (Long)autoReqRow.get("START_TIME");
					prop.put("SCHEDULE_START_TIME",DateTimeUtil.getDateFormat(loginId).format(new Date(startTime.longValue()))); 
					// END_TIME is null for a run that has not finished and is then shown as "-"; a
					// missing status message is shown the same way.
					if (autoReqRow.get("END_TIME") != null) {
						prop.put("SCHEDULE_FINISH_TIME",DateTimeUtil.getDateFormat(loginId).format(new Date(((Long)autoReqRow.get("END_TIME")).longValue())));
					} else {
						prop.put("SCHEDULE_FINISH_TIME", "-");
					}
					if(autoReqRow.get("STATUS_MESSAGE") != null) {

						prop.put("TASK_EXECUTION_STATUS", autoReqRow.get("STATUS_MESSAGE"));
					}else {
						prop.put("TASK_EXECUTION_STATUS", "-");
					}
					Long autoRaisedId = (Long)autoReqRow.get("AUTO_RAISED_ID");
					Iterator externalDSHistoryIterator = dataObj.getRows("ADMPExternalDataSourceHistory", new Criteria(Column.getColumn("ADMPExternalDataSourceHistory", "AUTO_RAISED_ID"), autoRaisedId, QueryConstants.EQUAL));
					// If a run has several external-source history rows, each one overwrites
					// DATASOURCE_REPORT, so the last row the iterator returns is kept.
					while(externalDSHistoryIterator.hasNext()) {
						Row externalDSHistoryRow = (Row)externalDSHistoryIterator.next();
						prop.put("DATASOURCE_REPORT", String.valueOf(externalDSHistoryRow.get("EXTERNAL_DS_HISTORY_ID")));
					}
					Iterator reqMonitorMappingIterator = dataObj.getRows("AutoRaisedToReqMonitorMap",
							new Criteria(
									Column.getColumn("AutoRaisedToReqMonitorMap", "AUTO_RAISED_ID", "AUTO_RAISED_ID_MAP"),
									autoRaisedId, QueryConstants.EQUAL));
					// A run may map to several request monitors. Their ids are collected so the
					// request lookup and the task set lookup below can each use one IN criterion.
					ArrayList<Long> reqMonitorIdList = new ArrayList<Long>();
					while (reqMonitorMappingIterator.hasNext()) {
						Row reqMonitorMappingRow = (Row) reqMonitorMappingIterator.next();
						reqMonitorIdList.add((Long) reqMonitorMappingRow.get("REQ_MONITOR_ID"));
					}
					// A run with monitor mappings gets request ids and a counted task summary. A
					// run without any gets an empty REQUEST_ID and only the status text.
					if (!reqMonitorIdList.isEmpty()) {
						// To get requestIds.
						ArrayList<Long> requestIdList = new ArrayList<Long>();
						Iterator reqIdMappingItertor = dataObj.getRows("ADSMRequestsToReqMonitorMap",
								new Criteria(
										Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID",
												"REQ_MONITOR_ID_MAP"),
										reqMonitorIdList.toArray(), QueryConstants.IN));
						while (reqIdMappingItertor.hasNext()) {
							Row reqIdMappingRow = (Row) reqIdMappingItertor.next();
							requestIdList.add((Long) reqIdMappingRow.get("REQUEST_ID"));
						}
						prop.put("REQUEST_ID", StrUtil.getString(requestIdList));

						// To get task execution summary
						int totalTaskSetCounter = 0;
						int executedTaskSetCounter = 0;
						int yetToExecutedTaskSetCounter = 0;
						int yetToRaisedTaskSetCounter = 0;
						int tempTaskCount = 0;
						Iterator reqMonitorTaskSetIterator = dataObj.getRows("ADSMReqMonitorTaskSet",
								new Criteria(
										Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID", "REQ_MONITOR_ID_SET"),
										reqMonitorIdList.toArray(), QueryConstants.IN));
						Long reqMonitorTaskSetId;
						Criteria crit;
						Integer executionStatus;
						while (reqMonitorTaskSetIterator.hasNext()) {
							Row taskSetRow = (Row) reqMonitorTaskSetIterator.next();
							reqMonitorTaskSetId = (Long)taskSetRow.get("REQ_MONITOR_TASKSET_ID");
							crit = new Criteria(
									Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID", "REQ_MONITOR_TASKSET_ID_TASK"),
									reqMonitorTaskSetId, QueryConstants.EQUAL);
							// DBUtil.getCount counts the ADSMReqMonitorTask rows of dataObj that
							// match this set id through the aliased column.
							tempTaskCount = DBUtil.getCount("ADSMReqMonitorTask", dataObj, crit);
							totalTaskSetCounter = totalTaskSetCounter + tempTaskCount;

							executionStatus = (Integer) taskSetRow.get("EXECUTION_STATUS");
							// Both YET_TO_COMMIT and STARTED count as not yet executed; only
							// COMMITED counts as executed.
							if (executionStatus.compareTo(WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT) == 0 || executionStatus.compareTo(WorkFlowUtil.TASKSET_SCHEDULER_STARTED) == 0) {
								yetToExecutedTaskSetCounter = yetToExecutedTaskSetCounter + tempTaskCount;
							}
							if (executionStatus.compareTo(WorkFlowUtil.TASKSET_SCHEDULER_COMMITED) == 0) {
								executedTaskSetCounter = executedTaskSetCounter + tempTaskCount;
							}
						}

						StringBuilder summary = new StringBuilder();

						// The total is always printed. Each later part is added with a leading ",
						// " only when its count is non-zero, so with nothing executed the summary
						// is the total followed by the status text.
						summary.append(MessageFormat.format(
								rb.getString("admp.auto.automation.text.task_execution_summay_total"), totalTaskSetCounter));
						if (executedTaskSetCounter != 0) {
							summary.append(MessageFormat.format(", " + rb.getString("admp.auto.automation.text.task_execution_summay_executed"),executedTaskSetCounter ));
						}
						if (yetToExecutedTaskSetCounter != 0) {
							summary.append(MessageFormat.format(", " + rb.getString("admp.auto.automation.text.task_execution_summay_yet_to_executed"),yetToExecutedTaskSetCounter ));
						}
						if (yetToRaisedTaskSetCounter != 0) {
							summary.append(MessageFormat.format(", " + rb.getString("admp.auto.automation.text.task_execution_summay_yet_to_raised"),yetToRaisedTaskSetCounter ));
						}

						// The criteria passed to the status lookup lists three ERROR_CODE values;
						// the branch with no mappings passes null instead.
						Integer[] errorCodes = new Integer[] { 71, AutomationConstants.NAMING_CONVERSION_ERROR_FOR_EXTERNAL_SOURCE, AutomationConstants.CSV_ERROR_OCCURRED};

						Criteria errCrit = new Criteria(
								Column.getColumn("ADSMAutoRequestStatus", "ERROR_CODE"), errorCodes, QueryConstants.IN);
						summary.append(", " + AutomationUtil.getAutoRequestStatus(autoRaisedId, rb, errCrit));
						prop.put("TASK_SUMMARY", summary.toString());
					}else {
						prop.put("REQUEST_ID", "");
						prop.put("TASK_SUMMARY",AutomationUtil.getAutoRequestStatus(autoRaisedId, rb, null));
					}
					prop.put("AUTO_RAISED_ID", autoRaisedId);
					
					// isMoreLink is set only when the run's status row has non-empty ERROR_VALUES
					// and at least one ADSMAutoRequestStatusErrorDetails row refers to that row's
					// UNIQUE_ID. Otherwise the key is absent from the map.
					Long uniqueIdForErrorSummary = getUniqueIdFromRequestStatus(autoRaisedId);
					if(uniqueIdForErrorSummary != null) {
						if(isErrorDetailAvailable(uniqueIdForErrorSummary)) {
						prop.put("isMoreLink", true);	
						}
					}
					historyInfoList.add(prop);
					
				}

			}
			// Older runs recorded in the scheduled audit table are fetched by the automation's
			// scheduler id and the WorkFlow task id. They are appended on every call, whatever
			// page was requested.
			Long scheduleTaskId = SchedulerUtil.getTaskID("WorkFlow");
			Long scheduleId = AutomationUtil.getSchedulerId(automationId);
			out.log(Level.FINE, "Getting old request history entry from scheduled audit table for the schedule id "+scheduleId + " taskId :: "+scheduleTaskId);
			historyInfoList.addAll(ScheduledMgmtUtil.getRoboRequesterHistory(scheduleId, scheduleTaskId, rb));
			
		}
		catch(Exception ex){
			// After an exception, the runs added so far are still returned.
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting the automation history. Error message: "+ex.getMessage());
			ex.printStackTrace();
		}
		out.log(Level.FINE, "Automation Execution History for the automationid : "+automationId+" is :: "+historyInfoList);
		return historyInfoList;

	}
	
	/**
	 * Looks up a run's ADSMAutoRequestStatus row and returns its UNIQUE_ID only when ERROR_VALUES
	 * holds text. A missing row, a null or empty ERROR_VALUES, or any exception yields null. When
	 * there are several status rows, only the first is examined.
	 */
	public static Long getUniqueIdFromRequestStatus(Long autoRaisedId) {	
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequestStatus"));
			query.addSelectColumn(Column.getColumn("ADSMAutoRequestStatus", "*"));
			Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequestStatus", "AUTO_RAISED_ID"), autoRaisedId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(dObj ==null || dObj.isEmpty()) {
				return null;
			}
			Row autoReqRow = dObj.getFirstRow("ADSMAutoRequestStatus");
			String errorValue = (String)autoReqRow.get("ERROR_VALUES");
			if(errorValue ==null || errorValue.equalsIgnoreCase("")) {
				return null;
			}
			
			return (Long)autoReqRow.get("UNIQUE_ID");
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * Returns true when at least one ADSMAutoRequestStatusErrorDetails row has STATUS_ID equal to
     * the given id, and false when there is none or the lookup fails.
     */
    public static boolean isErrorDetailAvailable(Long uniqueId) {
    	boolean isErrorAvailable = false;
    	try {
    		Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequestStatusErrorDetails", "STATUS_ID"), uniqueId,
					QueryConstants.EQUAL);
    		DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutoRequestStatusErrorDetails", crit);
    		if(dataObj != null && !dataObj.isEmpty()) {
    			isErrorAvailable = true;
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	return isErrorAvailable;
    }
    
    /**
     * Returns total of number of workflow execution history of the given automationId
     * @param automationId
     * @return
     */
	public static int getCount(Long automationId){
		DataObject dataObj = null;
		int totalCount = 0;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
			
			// Uses the same AUTOMATION_ID criterion as the paged id query in getAutomationHistory,
			// so the count can size its pages. Any error gives 0.
			Column col = Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID").count();
			query.addSelectColumn(col);
			query.setCriteria(new Criteria(Column.getColumn("ADSMAutoRequests" ,"AUTOMATION_ID"),automationId,QueryConstants.EQUAL));
			
			totalCount = DBUtil.getCount(query);
		}
		catch(Exception ex){
			sIMFLogger.log(Level.SEVERE,"Exception occured in getting count. Error message: "+ex.getMessage());
			ex.printStackTrace();
		}
		return totalCount;
	}

	/**
	 * Returns whether any pending tasks to be executed for the given auto rasied id
	 * @param autoRaisedId
	 * @return
	 */
	public static boolean isPendingExecutionTaskAvailable(Long autoRaisedId){
		// Starts true and becomes false as soon as one task set linked to the run is in STARTED
		// state, so true means no started task set was found. An exception also leaves the value
		// true.
		boolean isAvailable = true;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("AutoRaisedToReqMonitorMap" ,"AUTO_RAISED_ID"),autoRaisedId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet" ,"EXECUTION_STATUS"),WorkFlowUtil.TASKSET_SCHEDULER_STARTED,QueryConstants.EQUAL));

			SelectQuery query1 = new SelectQueryImpl(Table.getTable("AutoRaisedToReqMonitorMap"));
			// The inner join means only a run with at least one task set can turn the result
			// false.
			query1.addJoin( new Join("AutoRaisedToReqMonitorMap","ADSMReqMonitorTaskSet",new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},Join.INNER_JOIN) );
			query1.setCriteria(criteria);
			query1.addSelectColumn(Column.getColumn(null,"*"));
			DataObject dataObject1 = CommonUtil.getPersistence().get(query1);

			if(!dataObject1.isEmpty()){
				isAvailable = false;
			}
		}
		catch(Exception ex)
		{
			sIMFLogger.log(Level.SEVERE,"Exception occured while checking is there any pending execution task available. Error message: "+ex.getMessage());
			ex.printStackTrace();
		}
		out.log(Level.FINE,"isPendingExecutionTaskAvailable for the given auto raised id "+autoRaisedId+" is : "+isAvailable);
		return isAvailable;
	}
	
	/**
	 * Splits the request's policy actions. The list is copied first, so removeAll does not touch
	 * the request's own list. removeAll returns true when at least one O365 management action was
	 * present, which fills "ObjectIds" with O365 object ids. Any action left after the removal
	 * fills "ObjectGuids" with AD GUIDs. For example, one O365 action plus one AD action gives
	 * both keys, and only O365 actions give just "ObjectIds".
	 */
	public static HashMap getIDsMapFromAllSource(ScheduledRequest sRequest) {
		HashMap idMap = new HashMap();
		ArrayList requestActions = new ArrayList(sRequest.getPolicyRequestActionIDS());
		if(requestActions.removeAll(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS))) {
			idMap.put("ObjectIds", getGUIDListFromAllSourceForO365(sRequest, false));

		}
		
		if(requestActions.size()>0) {
			idMap.put("ObjectGuids", getGUIDListFromAllSourceForAD(sRequest, true));
		}
		
		return idMap;
	}
	
	/**
	 * Runs the scheduled report for each entry in getReportIDS. It picks the plain management
	 * report or the O365-with-AD report, depending on whether the id is an O365 user report.
	 * guidList is replaced on every pass, so the returned list is the one from the final entry.
	 */
	public static ArrayList getGUIDListFromReports(ScheduledRequest robo) {
		ArrayList guidList = new ArrayList();
		try {
			ArrayList reportIds = robo.getReportIDS();
			for (int i = 0; i < reportIds.size(); i++) {
				Hashtable reports = (Hashtable) reportIds.get(i);
				Integer reportId = (Integer) reports.get("report_id");

				if (!Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)) {
					guidList = ReportHandler.runScheduledMgmtReports(robo, true);
				} else {
					guidList = ReportHandler.runScheduledO365ReportsWithADReports(robo, true);
				}
			}
		}catch(Exception e) {
			sIMFLogger.log(Level.SEVERE, "Exception occured while getting guid list from reports. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return guidList;
	}
	
	/**
	 * Returns GUID list from Imported All source data and Imported O365 Reports
	 * @param robo
	 * @return
	 */
	public static ArrayList getGUIDListFromAllSource(AutoRequestInterface robo) {
		
		ArrayList guidListFromReports = null;
		
		// A single action decides the path: O365 management actions yield O365 object ids
		// (isADGuid false), and every other action yields AD GUIDs.
		if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS)
				.contains(robo.getRequestAction())) {
			guidListFromReports = getGUIDListFromAllSourceForO365(robo, false);
		} else {
			guidListFromReports = getGUIDListFromAllSourceForAD(robo, true);
		}
		
		return guidListFromReports;
	}

	/**
	 * Concatenates results per report entry. Ids that are not O365 user reports go through
	 * importAllSourceData, which also pulls in CSV or external-source data; O365 user reports run
	 * together with AD reports. Duplicates are not removed, so two entries that resolve the same
	 * object add it twice. An exception returns the entries gathered before it.
	 */
	public static ArrayList getGUIDListFromAllSourceForAD(AutoRequestInterface robo, boolean isADGuid) {

		ArrayList guidList = new ArrayList();
		try {
			ArrayList reportIds = robo.getReportIDS();
			for (int i = 0; i < reportIds.size(); i++) {
				Hashtable reports = (Hashtable) reportIds.get(i);
				Integer reportId = (Integer) reports.get("report_id");
				ArrayList resultGuidList = new ArrayList();
				if (!Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)) {
					resultGuidList = importAllSourceData(robo, isADGuid);
				} else {
					resultGuidList = ReportHandler.runScheduledO365ReportsWithADReports(robo,isADGuid);
				}
				if (resultGuidList != null && !resultGuidList.isEmpty()) {
					guidList.addAll(resultGuidList);
				}
			}
		}catch(Exception e ) {
			sIMFLogger.log(Level.SEVERE,
					"Exception occured while getting guid list from all source for AD. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return guidList;
	}

	/**
	 * Gathers O365 object ids per report entry, then narrows them to the objects the creator may
	 * manage. The delegation step is skipped, and the raw list returned, when there is no creator
	 * or no O365 account for the domain. It returns an empty list when the creator has no account
	 * details for the tenant or that account is not selected.
	 */
	public static ArrayList getGUIDListFromAllSourceForO365(AutoRequestInterface robo, boolean isADGuid) {

		ArrayList guidList = new ArrayList();
		try {
			ArrayList reportIds = robo.getReportIDS();
			for (int i = 0; i < reportIds.size(); i++) {
				Hashtable reports = (Hashtable) reportIds.get(i);
				Integer reportId = (Integer) reports.get("report_id");
				ArrayList resultGuidList = new ArrayList();
				// Report id 0 with a non-empty CSV location goes to the O365 reports path. Ids
				// that are neither O365 user nor O365 group reports import all-source data with
				// O365 reports. O365 user or group reports also take the O365 reports path.
				if (( reportId.intValue() == 0) && (robo.getCsvFileLocation() != null) && !(robo.getCsvFileLocation().equals(""))) {
					resultGuidList = ReportHandler.runScheduledO365Reports(robo, isADGuid);
				} else if (! Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)
						&& ! Arrays.asList(ReportsUtil.o365GroupReports).contains(reportId)) {
					resultGuidList = ReportHandler.importAllSrcDataWithO365Reports(robo, isADGuid);
				} else {
					resultGuidList = ReportHandler.runScheduledO365Reports(robo, isADGuid);
				}
				if (resultGuidList != null && !resultGuidList.isEmpty()) {
					guidList.addAll(resultGuidList);
				}
			}
			
			// Method to fetch guidlist after applying O365 delegation restriction
			// if restriction applied for the given user
			
			Long createdBy = robo.getCreatedBy();
			if(createdBy == null) {
				return guidList;
			}
			String domainName = robo.getDomainName();
			Properties waadAccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
			if(waadAccountProps==null) {
				return guidList;
			}
			String waadTenantId = (String) waadAccountProps.get("O365_TENANT");

			Hashtable iamAppAccountDetails = HelpdeskUtil.getWAADAccountDetails(createdBy, "User", false);
			Hashtable waadAccountDetails = (Hashtable)iamAppAccountDetails.get(waadTenantId);
			
			if(waadAccountDetails == null || (Boolean)waadAccountDetails.get("isWaadAccountSelected") == false) {
				return new ArrayList();
			}

			boolean applyOURestriction = O365DelegationUtil.getApplyOURestriction(createdBy, waadTenantId,"user");
			Criteria ouRestrictionCrit = null;

			Criteria waadDomainCrit = null;
			boolean waadDomainsRestricted = false;
			ArrayList delegatedDomains = new ArrayList();
			Hashtable waadSelectedDomainsHash = (Hashtable)waadAccountDetails.get("WaadSelectedDomainsHash");
			// Each tenant domain maps to a delegated flag. One false entry marks the set as
			// restricted, and each true entry becomes an allowed domain. For example, {a.com=true,
			// b.com=false} makes waadDomainsRestricted true and builds USER_PRINCIPAL_NAME ends
			// with "@a.com". With every entry true, no domain criterion is built.
			Enumeration waadDomains = waadSelectedDomainsHash.keys();
			while(waadDomains.hasMoreElements()) {
				String waadDomain = (String)waadDomains.nextElement();
				if((Boolean)waadSelectedDomainsHash.get(waadDomain) == false) {
					waadDomainsRestricted = true;
				}else {
					delegatedDomains.add(waadDomain);
				}
			}
			
			
			// The domain is wrapped in a JSONArray because getAuthorizedOUList takes a list of
			// domains. The join added below is made only when this OU criterion exists.
			if(applyOURestriction) {

				// If OU Restriction applied for the delegated order, then fetch users based on the authorized OU list
				JSONArray domainList = new JSONArray();
				domainList.put(domainName);
				ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(createdBy, domainList);
				ouRestrictionCrit = O365MgmtHandler.getAuthentictedOUCriteria(null, null, authOUList, false);
			}
			
			if(waadDomainsRestricted ) {
				// Allowed domains are OR-ed together, so a user whose principal name ends with any
				// allowed "@domain" passes.
				for(String delegatedDomain :(ArrayList<String>)delegatedDomains) {
					if(waadDomainCrit == null) {
						waadDomainCrit = new Criteria(Column.getColumn("O365Users","USER_PRINCIPAL_NAME"), "@"+delegatedDomain, QueryConstants.ENDS_WITH);
					}else {
						waadDomainCrit = waadDomainCrit.or(new Criteria(Column.getColumn("O365Users","USER_PRINCIPAL_NAME"), "@"+delegatedDomain, QueryConstants.ENDS_WITH));
					}
				}
			}
			
			// Without either restriction, the gathered list is returned unfiltered.
			if(applyOURestriction || waadDomainsRestricted) {
				
				// Construct criteria based on Authorized User/Group list to
				// fetch authorized guid list
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
				Criteria criteria = ouRestrictionCrit;
				
				if(ouRestrictionCrit != null) {
					
				Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
				String mapKey = (String)keyProps.get("ATTRIB_COLUMN_NAME");
				
				// O365Users.IMMUTABLE_ID is joined to the AD column named by the domain's AD/O365
				// mapping, which ties each cloud user to its AD details row. The inner join drops
				// cloud users that have no matching row.
				Join join = new Join(Table.getTable("O365Users"),
						Table.getTable("ADSMUserGeneralDetails"), new String[] { "IMMUTABLE_ID" }, new String[]{mapKey},
						Join.INNER_JOIN);
				selectQuery.addJoin(join);
				
				}
				if(waadDomainCrit != null) {
					
					// OU and domain restrictions are AND-ed, so a user must satisfy both when both
					// apply.
					criteria = criteria == null ? waadDomainCrit : criteria.and(waadDomainCrit);
				}
				selectQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID"));
				selectQuery.setCriteria(criteria);
				
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if(!dataObject.isEmpty()) {
					Iterator authorizedGuids = dataObject.getRows("O365Users");
					ArrayList authGuids = new ArrayList();
					while(authorizedGuids.hasNext()) {
						Row userRow = (Row)authorizedGuids.next();
						authGuids.add((String)userRow.get("OBJECT_ID"));
					}
					// retainAll keeps only the gathered ids that are also in the authorized
					// OBJECT_ID list, in their gathered order. An empty authorized result returns
					// an empty list outright.
					guidList.retainAll(authGuids);
				}else {
					return new ArrayList();
				}
			}
			
		}catch(Exception e ) {
			sIMFLogger.log(Level.SEVERE,
					"Exception occured while getting guid list from all source for O365. Error message: " + e.getMessage());
			e.printStackTrace();
		}
		return guidList;
	}
	/**
	 * Returns GUID list from the imported reports merged with the objects found from the CSV file or external source
	 * @param robo
	 * @param isADGuid
	 * @return
	 */
	public static ArrayList importAllSourceData(AutoRequestInterface robo, boolean isADGuid) {

		// Starts from the scheduled report GUIDs. When a CSV location or a non-zero config id is
		// set, it adds objects resolved from the imported rows. The returned list is the report
		// list itself, extended in place.
		ArrayList guidListFromReports = null;
		String domainName = robo.getDomainName();
		
		String csvADColumn = null;
		String csvO365Column = null;
		
		Hashtable errorInfo = new Hashtable();
		// Getting mapping attributes which used for fetching details from AD/O365
		if (robo.getCategory().equals(AutomationUtil.USER_AUTOMATION_CATEGORY)  && !isADGuid ) {
			//set the AD/O365 columns to get guid from csv file
			Hashtable keyProps = O365MgmtHandlerUtil
					.getADO365MappingKeyPropsFromDomainName(robo.getDomainName());
			// For user automations that resolve O365 ids, CSV rows are matched on the AD attribute
			// named by the domain mapping and on the O365 ImmutableId column. In every other case
			// both match columns stay null.
			csvADColumn = (String)keyProps.get("ATTRIB_LDAP_NAME");
			csvO365Column = "ImmutableId";
		}

		// Imported report
		guidListFromReports = ReportHandler.runScheduledMgmtReports(robo, isADGuid);

		// Imported CSV
		ArrayList<Hashtable> attributeList = new ArrayList();
		ArrayList<Hashtable> userDetailsList = new ArrayList();
		ArrayList customAttributesList = new ArrayList();
		// Because && binds tighter than ||, the condition reads as (CSV location set) or (config
		// id set and not 0). A null or empty location together with config id 0 skips the import.
		if (robo.getCsvFileLocation() != null && !robo.getCsvFileLocation().equals("") || (robo.getConfigID() != null && !robo.getConfigID().equals(0L))) {
			out.log(Level.FINE, "CSV File or External source available.. so import data and get user details");
			sIMFLogger.log(Level.INFO, "CSV File or External source available.. so import data and get user details");
			boolean isAppendedData_csv = robo.isAppendedData_csv();
			
			ArrayList externalSource = null;
			try {
	
			// The external-source list is loaded by reflection from a webclient class. If that
			// fails, externalSource stays null and the CSV import branch is taken.
			Class className1=Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
			Method getExternalSourceMethod=className1.getMethod("getExternalSources",null);
			externalSource = (ArrayList)getExternalSourceMethod.invoke(null);
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			// A data source type in the external-source list imports through the request's
			// criteria id under the creator's login; any other type reads the CSV file.
			if(externalSource != null && externalSource.contains(robo.getDataSourceType())) {
				AddUserRequestHandler.importExternalSourceData(robo.getIntegAdvncCriteriaId().toString(), robo.getSchedulerId(), attributeList, userDetailsList, customAttributesList, null, null, robo.getCreatedBy(), robo.getDomainName(), null, isAppendedData_csv, FcExecuteActionConstants.userCreationTemplateCategoryId,robo.getScheduledRequest());
			}else {
				AddUserRequestHandler.importCSVs(robo.getCsvFileLocation(), robo.getSchedulerId(), attributeList, userDetailsList, customAttributesList, null, null, CommonUtil.ADMIN_LOGIN_ID, domainName, null, isAppendedData_csv,FcExecuteActionConstants.groupCreationTemplateCategoryId,robo.getScheduledRequest());
			}

			// The listener turns imported rows into GUIDs. isADGuid picks AD GUIDs or O365 ids,
			// and errorInfo receives flags such as hasDuplicates that choose the error code below.
			ReportTask listener = getCSVImportListener(robo, robo.getCreatedBy(), robo.getSubCategory(), robo.getDomainName());
			ArrayList guidList = listener.getGUIDListFromCsv(attributeList, userDetailsList, isADGuid, csvADColumn, csvO365Column, robo.getScheduledRequest(),errorInfo);

			// Only the AD path logs counts. The second number is imported rows minus resolved
			// GUIDs, so 10 rows and 7 GUIDs log 3.
			if(isADGuid){
				sIMFLogger.log(Level.INFO,"No of users found in AD with the given search criteria attributes (guidList size): "+guidList.size());
				sIMFLogger.log(Level.INFO,"No of users not found in AD/multiple records found for given search criteria/other exception throwed: "+(userDetailsList.size()-guidList.size()));
			}
			// Error codes are added only when rows were imported but none resolved. External
			// sources get their own code, CSV duplicates get DUPLICATE_ENTRIES_FOUND, and anything
			// else gets INSUFFICIENT_DETAILS_FOR_GUID.
			if(!userDetailsList.isEmpty() && (guidList==null || guidList.isEmpty())){
				sIMFLogger.log(Level.INFO,"From the given source, we can't able to get object details.");
				if(externalSource.contains(robo.getDataSourceType())) {
					robo.addErrorCode(AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID_FOR_EXTERNAL_SOURCE);
				} else {
					if (errorInfo.containsKey("hasDuplicates") && (boolean)errorInfo.get("hasDuplicates")) {
						robo.addErrorCode(AutomationConstants.DUPLICATE_ENTRIES_FOUND);
					} else {
						robo.addErrorCode(AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID);
					} 
				} 
			}
			
			// Imported GUIDs are appended only if not already present. For example, reports [A, B]
			// and import [B, C] give [A, B, C]. With no report GUIDs, the import list is added as
			// it is.
			if (guidList != null && !guidList.isEmpty()) {
				if (!guidListFromReports.isEmpty()) {
					for (int index = 0; index < guidList.size(); index++) {
						String guid = (String) guidList.get(index);
						if (!guidListFromReports.contains(guid)) {
							guidListFromReports.add((String) guidList.get(index));
						}
					}

				} else {
					guidListFromReports.addAll(guidList);
				}
			}
		}

		return guidListFromReports;
	}

	/**
	 * @param robo
	 * @param map
	 * @return guidList
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList getGUIDListFromAllSource(ScheduledRequest robo, HashMap map){
		ArrayList guidListFromReports = new ArrayList();
		ArrayList<Hashtable> attributeList = new ArrayList();
		ArrayList<Hashtable> userDetailsList = new ArrayList();
		ArrayList customAttributesList = new ArrayList();
		String integAdvncCriteriaId ="";
		String dataSourceType = "csv";
		String addReportObjs = null;
		Long requestAction = (Long) map.get("RequestAction");
		ArrayList<AdmpInput> inputDetailsListMap = (ArrayList<AdmpInput>) map.get("MultipleInputs");
		// Options are copied onto robo before the GUID lookup, because the lookup reads the
		// criteria id, data source type and config id from robo. An empty dbConfigId leaves the
		// config id unchanged.
		for(AdmpInput admpInput : inputDetailsListMap) {
			ArrayList<FcOption> multiInputDetails =  admpInput.getMultipleInput();
			for(FcOption fcOption :multiInputDetails) {
					if(fcOption.getLabel().equalsIgnoreCase("integAdvncCriteriaId")) {
						integAdvncCriteriaId = fcOption.getValue();
						if(integAdvncCriteriaId != null) {
							robo.setIntegAdvncCriteriaId(Long.parseLong(integAdvncCriteriaId));
						}
					}else if(fcOption.getLabel().equalsIgnoreCase("dataSourceType")) {
						dataSourceType = fcOption.getValue();
						robo.setDataSourceType(dataSourceType);
					}else if(fcOption.getLabel().equalsIgnoreCase("dbConfigId")){
						String configId = fcOption.getValue();
						if(configId != null && !configId.isEmpty()){
							robo.setConfigID(Long.parseLong(configId));
						}
					}else if(fcOption.getLabel().equalsIgnoreCase("addReportObjs")) {
						addReportObjs = fcOption.getValue();
				}
			}
		}
		// Passing the list through a HashSet removes duplicate GUIDs, but the returned order is
		// then unspecified.
		Set guidSet = new HashSet();
		ArrayList guidList = new ArrayList();
		guidList.addAll(getGUIDListFromAllSource(robo));
		if(!userDetailsList.isEmpty() && (guidList==null || guidList.isEmpty())){
			sIMFLogger.log(Level.INFO,"From the given source, we can't able to get object details.");

			if (dataSourceType.equals("csv")) {
				robo.addErrorCode(AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID);
			} else {
				
				robo.addErrorCode(AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID_FOR_EXTERNAL_SOURCE);
			}
		} else {
			guidSet.addAll(guidList);
		}
		guidListFromReports.addAll(guidSet);
		return guidListFromReports;
	}

	/**
	 * Returns reqmonitor task id of create user  for the given auto raised id
	 * @param autoRaisedId
	 * @return
	 */
	public static Long getCreateUserReqMonitorTaskId(Long autoRaisedId){
		Long reqMonitorTaskId = null;
		try
		{
			// The run's lowest REQ_MONITOR_TASKSET_ID is taken as the creation task set. The first
			// task of that set must be a create user, group, contact or computer action, or an
			// M365 account for an existing AD user; otherwise null is returned. Null is also
			// returned when the run has no task sets.
			Criteria criteria = new Criteria(Column.getColumn("ADSMAutoRequests" ,"AUTO_RAISED_ID"),autoRaisedId,QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
			query.addJoin( new Join("ADSMAutoRequests","AutoRaisedToReqMonitorMap",new String[]{"AUTO_RAISED_ID"},new String[]{"AUTO_RAISED_ID"},Join.INNER_JOIN) );
			query.addJoin( new Join("AutoRaisedToReqMonitorMap","ADSMReqMonitorTaskSet",new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},Join.INNER_JOIN) );
			query.addJoin( new Join("ADSMReqMonitorTaskSet","ADSMReqMonitorTask",new String[]{"REQ_MONITOR_TASKSET_ID"},new String[]{"REQ_MONITOR_TASKSET_ID"},Join.INNER_JOIN) );
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null,"*"));
			// The ascending sort puts the lowest task set id first, and getFirstRow picks that
			// row.
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMReqMonitorTaskSet","REQ_MONITOR_TASKSET_ID"),true));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("ADSMReqMonitorTaskSet");
				Long reqMonitorTaskSetId = (Long)row.get("REQ_MONITOR_TASKSET_ID");
				out.log(Level.INFO,"First taskset id...Assume that this create user task group taskset id "+reqMonitorTaskSetId );
				sIMFLogger.log(Level.INFO,"First taskset id...Assume that this create user task group taskset id "+reqMonitorTaskSetId );
				Row taskRow = dataObj.getRow("ADSMReqMonitorTask",new Criteria(Column.getColumn("ADSMReqMonitorTask" ,"REQ_MONITOR_TASKSET_ID"),reqMonitorTaskSetId,QueryConstants.EQUAL));
				Long requestAction = (Long)taskRow.get("REQUEST_ACTION");
				if(requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)==0   || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER)==0){
					reqMonitorTaskId = (Long)taskRow.get("REQ_MONITOR_TASK_ID");
				}
				else{
					out.log(Level.INFO,"Other than user creation task...This is not be the case.. There might be error in flow");
					sIMFLogger.log(Level.INFO,"Other than user creation task...This is not be the case.. There might be error in flow");
				}
			}
		}
		catch(Exception ex)
		{
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting create user request monitor task id. Error message: "+ex.getMessage());
			ex.printStackTrace();
		}
		return reqMonitorTaskId;
	}
	
	
	public static ArrayList getGudiListFromCreateM365UserForExistingADUser(Long autoRaisedId) {
		
		ArrayList guidList = new ArrayList();
		// Returns the OBJECT_GUID values recorded as results of the run's creation task. If there
		// is no creation task, the list is empty.
		Long reqMonitorTaskId = RequestExecutionFlow.getCreateUserReqMonitorTaskId(autoRaisedId);
		try {
			if (reqMonitorTaskId != null) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
				query.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"),
						reqMonitorTaskId, QueryConstants.EQUAL));
				query.addSelectColumn(Column.getColumn(null, "*"));
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				Iterator it = dataObj.getRows("ReqMonitorTaskResultDetails");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					String guid = (String) r.get("OBJECT_GUID");
					guidList.add(guid);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return guidList;
	}

	/**
	 * Returns guid list which are create using create user task group 
	 * @param autoRaisedId
	 * @param loginId
	 * @return
	 */
	public static ArrayList getGuidListFromCreateUserCsv(Long autoRaisedId, Long loginId,Integer subCategory,String defaultNamingContext){
		
		// Rebuilds the created objects' GUIDs from the creation task's stored inputs and its user
		// creation data. If there is no creation task, an empty list is returned.
		Long reqMonitorTaskId = getCreateUserReqMonitorTaskId(autoRaisedId);
		ArrayList guidList = new ArrayList();
		if(reqMonitorTaskId!=null){
			Long userCreationId = AutomationUtil.getUserCreationId(reqMonitorTaskId);
			boolean customAttributesSelected =true;
			// templateCategoryId falls back to 1 when the task inputs carry none. An
			// attributeListString input switches from template-based details to the listed
			// attributes.
			Long templateCategoryId = 1L;
			HashMap actionInputsMap = TaskInputsUtil.getRequestActionDetailsMap(reqMonitorTaskId);
			String attributeListString="";
			List<HashMap> multipleInputs = (ArrayList<HashMap>) actionInputsMap.get("MultipleInputs");
			ArrayList<Hashtable> attributeList = new ArrayList();
			ArrayList<Hashtable> userDetailsList1 = new ArrayList();
			ArrayList<Hashtable> userDetailsListFromDb = new ArrayList();
				// Each stored input is a map with VARIABLE_NAME and VALUE, and only
				// templateCategoryId and attributeListString are read from them.
				for(HashMap hash : multipleInputs){
					if(hash.get("VARIABLE_NAME").equals("templateCategoryId")){
						templateCategoryId = Long.parseLong((String)(hash.get("VALUE")));
					}
					if(hash.get("VARIABLE_NAME").equals("attributeListString")){
						customAttributesSelected =false;					
						attributeListString = (String)hash.get("VALUE");	
					}
				}
			if(customAttributesSelected==false){
				// The string holds semicolon-separated attribute ids; "12;15" gives [12, 15]. A
				// non-numeric part throws NumberFormatException out of this method.
				String[] attribList = attributeListString.split(";");
				int[] attribIdList = new int[attribList.length];
				for(int i=0;i<attribList.length;i++){
					Integer attribId = Integer.parseInt(attribList[i]);
					attribIdList[i] = (int)attribId;
				}
				attributeList = AddUserHandler.getInstance().getAttributeTableMap(attribIdList);
				userDetailsListFromDb = AddUserHandler.getInstance().getUserDetailsList(userCreationId, attributeList);
				for(Hashtable hashTable : userDetailsListFromDb){
					ArrayList<Hashtable> tempHash = (ArrayList<Hashtable>)hashTable.get("USER_VALUES");
					Hashtable userDetailsMap = new Hashtable();
					for(Hashtable temptable : tempHash){
						// Hashtable rejects null values, so a missing ATTRIB_VALUE is stored as ""
						// before the column-to-value map is filled. Each user becomes one flat map
						// for the listener.
						if(temptable.get("ATTRIB_VALUE")==null){
							temptable.put("ATTRIB_VALUE", "");
						}
						userDetailsMap.put(temptable.get("ATTRIB_COLUMN_NAME"), temptable.get("ATTRIB_VALUE"));
					}
					userDetailsList1.add(userDetailsMap);
				}
			}else{
				// In this branch attributeList stays empty and is passed to the listener that way.
				userDetailsList1 = AddUserHandler.getInstance().getUserDetailsListAfterCreateUser(userCreationId, templateCategoryId);
			}

			ReportTask listener = getCSVImportListener(loginId, subCategory, defaultNamingContext);
			// true requests AD GUIDs. The match columns and the request are null, and the fresh
			// errorInfo table's flags are discarded.
			guidList = listener.getGUIDListFromCsv(attributeList, userDetailsList1, true,null,null,null,new Hashtable());
		
		}
		return guidList;
	}

	public static ArrayList updateGuidListFromCreateUserCsv(Long autoRaisedId, Long loginId,Integer subCategory,String defaultNamingContext,Long modifyUserReqMonitorTaskId){
		
		Long reqMonitorTaskId = getCreateUserReqMonitorTaskId(autoRaisedId);
		ArrayList guidList = new ArrayList();
		if(reqMonitorTaskId!=null){
			// The creation task supplies the template category, while the user creation id comes
			// from the given modify task, and the stored details are updated under that pairing.
			// The returned list is always the empty one created here.
			Long userCreationId = AutomationUtil.getUserCreationId(modifyUserReqMonitorTaskId);
			Long templateCategoryId = 1L;
			HashMap actionInputsMap = TaskInputsUtil.getRequestActionDetailsMap(reqMonitorTaskId);
			String attributeListString="";
			List<HashMap> multipleInputs = (ArrayList<HashMap>) actionInputsMap.get("MultipleInputs");
				for(HashMap hash : multipleInputs){
					if(hash.get("VARIABLE_NAME").equals("templateCategoryId")){
						templateCategoryId = Long.parseLong((String)(hash.get("VALUE")));
					}
				}
			AddUserHandler.getInstance().updateUserDetailsListAfterCreateUser(userCreationId, templateCategoryId, loginId,subCategory,defaultNamingContext);
		
		}
		return guidList;
	}

	/**
	 * 
	 * @param robo
	 * @param map
	 */
	public static void importDataForModifyUserRequest(ScheduledRequest robo , HashMap map) {
		out.log(Level.INFO , "importDataForModifyUserRequest map :: " +map);
		sIMFLogger.log(Level.INFO , "importData for ModifyUserRequest map :: " +map);
		ArrayList<AdmpInput> inputDetailsListMap = (ArrayList<AdmpInput>) map.get("MultipleInputs");
		// Walks the action inputs. AUTO_REQACTION_DETAILS_ID gives the id used at the end to
		// persist changed inputs. Every other input is an option group, processed fully inside the
		// loop, import included.
		Long autoReqActionDetailsId = 0L ;
		String totalAttributeListString = "";
		String customAttributeNameListString= "";
		String validSelected= "",validSelectedValues="";
		String isAppendValue ="true", isClearValue ="true";
		String dataSourceType = "csv";
		String integAdvncCriteriaId = "";
		Hashtable errorInfo = new Hashtable();
		ArrayList<FcOption> multiInputDetails1 = new ArrayList();
		boolean isSelectedFromClient = false;
		for(AdmpInput admpInput : inputDetailsListMap) {
			if(admpInput.getName().equals("AUTO_REQACTION_DETAILS_ID")){
				autoReqActionDetailsId = Long.parseLong(admpInput.getValue());
			}else{
				ArrayList<FcOption> multiInputDetails =  admpInput.getMultipleInput();
				for(FcOption fcOption :multiInputDetails) {
					if(fcOption.getLabel().equalsIgnoreCase("validSelected")) {
						validSelected = fcOption.getValue();
					}else if(fcOption.getLabel().equalsIgnoreCase("validSelectedValues")) {
						validSelectedValues = fcOption.getValue();
					}
					else if(fcOption.getLabel().equalsIgnoreCase("customAttributes")) {
						customAttributeNameListString = fcOption.getValue();
					}
					else if(fcOption.getLabel().equalsIgnoreCase("totalAttributes")) {
						totalAttributeListString = fcOption.getValue();
					}
					else if(fcOption.getLabel().equalsIgnoreCase("isAppendMultiValue")){
						isAppendValue = fcOption.getValue();
					}else if(fcOption.getLabel().equalsIgnoreCase("isClearEmptyValue")){
						isClearValue = fcOption.getValue();
					}else if(fcOption.getLabel().equalsIgnoreCase("dataSourceType")) {
						dataSourceType = fcOption.getValue();
					}else if(fcOption.getLabel().equalsIgnoreCase("integAdvncCriteriaId")) {
						integAdvncCriteriaId = fcOption.getValue();
					}
				}

				out.log(Level.INFO , "ModifyUser Attribtues action - selected input from UI is : " +validSelected+" total : "+totalAttributeListString+ " valideSelectedValues : "+validSelectedValues+" custom : "+customAttributeNameListString);
				sIMFLogger.log(Level.INFO , "ModifyUser Attribtues action - selected input from UI is : " +validSelected+" total : "+totalAttributeListString+ " valideSelectedValues : "+validSelectedValues+" custom : "+customAttributeNameListString);
				
				if(!integAdvncCriteriaId.isEmpty()) {
					robo.setIntegAdvncCriteriaId(Long.parseLong(integAdvncCriteriaId));
				}
				robo.setDataSourceType(dataSourceType);
				robo.setIntegSyncType(AutomationConstants.GET_MODIFIED);
				
				ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
				ArrayList customAttributeList = new ArrayList();
				boolean isAppendedData_csv =robo.isAppendedData_csv();
				Long userCreationId = null;
				ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
				Hashtable modifyAttributeNameList = new Hashtable();
				modifyAttributeNameList.put("validSelected", validSelected);
				modifyAttributeNameList.put("customSelected", customAttributeNameListString);
				modifyAttributeNameList.put("validSelectedValues", validSelectedValues);
				// The map holds the UI strings as they are now; later reassignments of these
				// locals, such as the accountStatus move, do not change it.
				robo.setmodifyAttributeNameList(modifyAttributeNameList);
				// Import data from csv file or external source
				boolean isDataImpotSuccess;
				// The data source type, compared ignoring case, selects the CSV or external
				// import. Both fill attributeList, userDetailsList and customAttributeList, which
				// drive every later step.
				if(dataSourceType.equalsIgnoreCase("CSV")) {
					isDataImpotSuccess = AddUserRequestHandler.importCSVs(robo.getCsvFileLocation(), robo.getSchedulerId(), attributeList, userDetailsList, customAttributeList, null, null, robo.getCreatedBy(), robo.getDomainName(), null, isAppendedData_csv, FcExecuteActionConstants.userCreationTemplateCategoryId,robo);
				}else {
					isDataImpotSuccess = AddUserRequestHandler.importExternalSourceData(integAdvncCriteriaId, robo.getSchedulerId(), attributeList, userDetailsList, customAttributeList, null, null, robo.getCreatedBy(), robo.getDomainName(), null, isAppendedData_csv, FcExecuteActionConstants.userCreationTemplateCategoryId,robo);
					// For external sources, accountStatus moves from the custom names to
					// validSelected as the hard-coded attribute id. The doubled separator left
					// behind is then collapsed: "a;accountStatus;b" becomes "a;;b" and then "a;b".
					if(customAttributeNameListString.contains("accountStatus")) {
						if(validSelected.isEmpty()) {
							validSelected="1034";
						}else {
						validSelected= validSelected+";1034";
						}
						customAttributeNameListString =customAttributeNameListString.replace("accountStatus", "");
						customAttributeNameListString = customAttributeNameListString.replace(";;", ";");
					}
				}
				//If the user didn't selected any input in the attribtueslist from UI and need to consider csv import attribute list for modify user workflow automation
				if(validSelected.equals("") && customAttributeNameListString.equals("")){
					out.log(Level.INFO , "User didnt selected the attributelist from UI.... Going update all imported attribtuelist. ");
					sIMFLogger.log(Level.INFO , "User didn't selected the attributelist from UI.... Going to update all imported attributelist. ");
					// Updating required object details to automation tables 
					totalAttributeListString = StrUtil.getSemicolonSepAttribString(attributeList);
					validSelected = StrUtil.getSemicolonSepAttribString(attributeList);
					validSelectedValues = null;

					String[] totalAttributeList = totalAttributeListString.split(";");
					ArrayList<Hashtable> totalAttributeProps = ReportAttributesUtil.getAttributeProps(totalAttributeList, "ATTRIB_ID", null);
					Hashtable hash;
					String str;
					String keyLdapName = getKeyLdapName(totalAttributeProps);
					if(keyLdapName != null ){
						out.log(Level.INFO , "KeyLdapName for modifyuser attribute is "+keyLdapName);
						sIMFLogger.log(Level.INFO , "KeyLdapName for modifyuser attribute is "+keyLdapName);
						for(Iterator iterator = totalAttributeProps.iterator(); iterator.hasNext(); ){
							hash = (Hashtable) iterator.next();
							str = (String) hash.get("ATTRIB_LDAP_NAME");
							if(str.equalsIgnoreCase(keyLdapName)){
								Integer attribid = (Integer) hash.get("ATTRIB_ID");
								validSelectedValues = attribid.toString();
								break;
							}
						}
					}
					StringBuilder sb = new StringBuilder();
					// Custom attribute names come only from the first element of
					// customAttributeList, joined with ";".
					if(customAttributeList != null && !customAttributeList.isEmpty()) {
						ArrayList customAttribPropList = (ArrayList)customAttributeList.get(0);
						for(int index=0; index<customAttribPropList.size(); index++) {
							Properties properties = (Properties)customAttribPropList.get(index);
							if(index != 0){
								sb.append(";");
							}
							sb.append(properties.getProperty("CUSTOM_ATTRIB_NAME"));
						}
					}
					customAttributeNameListString = sb.toString();
					out.log(Level.INFO , "New AttributeList :: " +totalAttributeListString+" validSelected :: "+validSelected +" customAttributeNameListString :: "+customAttributeNameListString+" valideSelectedValues ::"+validSelectedValues);
					sIMFLogger.log(Level.INFO , "New AttributeList :: " +totalAttributeListString+" validSelected :: "+validSelected +" customAttributeNameListString :: "+customAttributeNameListString+" valideSelectedValues ::"+validSelectedValues);
				}else{
					out.log(Level.INFO , "Already user selected the attributelist from UI itself... we should consider user selected attribute only");
					sIMFLogger.log(Level.INFO , "Already user selected the attributelist from UI itself... we should consider user selected attribute only");
					// With a UI selection, only the total attribute list is refreshed from the
					// import. The flag set here also skips persisting the inputs at the end.
					totalAttributeListString = StrUtil.getSemicolonSepAttribString(attributeList);
					isSelectedFromClient = true;
				}
				// These six options replace the input's multiple-input list, so later steps and
				// the persisted task inputs see the resolved selection.
				multiInputDetails1.add(new FcOption(totalAttributeListString, "totalAttributes", false));
				multiInputDetails1.add(new FcOption(validSelected, "validSelected", false));
				multiInputDetails1.add(new FcOption(validSelectedValues, "validSelectedValues", false));
				multiInputDetails1.add(new FcOption(customAttributeNameListString, "customAttributes", false));
				multiInputDetails1.add(new FcOption(isAppendValue, "isAppendMultiValue", false));
				multiInputDetails1.add(new FcOption(isClearValue, "isClearEmptyValue", false));
				admpInput.setMultipleInput(multiInputDetails1);
				// Resolution runs only when the import reports success; otherwise no GUIDs are
				// looked up and no error code is added here.
				if(isDataImpotSuccess) {
					 String[] totalAttributeList = totalAttributeListString.split(";");
						// validSelectedValues is null when no key attribute was found, and is then
						// treated as an empty list.
						String[] validSelectedValuesArray = validSelectedValues == null ? new String[0] : validSelectedValues.split(";");
						ArrayList<Hashtable> totalAttributeProps = ReportAttributesUtil.getAttributeProps(totalAttributeList, "ATTRIB_ID", null);
						// The match attribute ids are turned into the string list the listener
						// matches users on.
						ArrayList<String> validSelectedValuesAttribList = ReportAttributesUtil.getAttributeProps(totalAttributeProps, validSelectedValuesArray);
						
						DebugUtil.printAttributesToBeModified(totalAttributeProps,validSelected,customAttributeNameListString);

						sIMFLogger.log(Level.INFO,"Attributes selected for Match criteria to locate users in AD: "+validSelectedValuesAttribList);
						ReportTask listener = getCSVImportListener(robo, robo.getCreatedBy(), robo.getSubCategory(), robo.getDomainName());
						ArrayList guidList = listener.getGUIDListFromModifyUserCsv(totalAttributeProps, userDetailsList, validSelectedValuesAttribList,errorInfo);

						sIMFLogger.log(Level.INFO,"No of users found in AD with the given search criteria attributes (guidList size): "+guidList.size());
						sIMFLogger.log(Level.INFO,"No of users not found in AD/multiple records found for given search criteria/other exception throwed: "+(userDetailsList.size()-guidList.size()));
						ArrayList externalSource = null;
						try {

						Class className1=Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
						Method getExternalSourceMethod=className1.getMethod("getExternalSources",null);
						externalSource = (ArrayList)getExternalSourceMethod.invoke(null);
						}catch(Exception e) {
							e.printStackTrace();
						}
					
						// With at least one match, the imported rows are stored under a new user
						// creation id recorded on robo. A failure there adds a source-specific
						// no-new-records code, falling back to FILE_NOT_UPDATED.
						if(!userDetailsList.isEmpty() && guidList!=null && guidList.size()>0){
						try {
							
							userCreationId = AddUserRequestHandler.setUserCreationID(robo, null, robo.getDomainName());
							AddUserHandler.getInstance().addUserDetailsList(userCreationId, userDetailsList, attributeList,customAttributeList);
							FcLayoutAuth.processObjectsErrorDetail(robo.getSchedulerId(),robo.getRequestAction(),userCreationId,false,robo.getObjectsErrorDetailJSON());
							out.log(Level.INFO, "Modify User Attributes UserCreationID : " + userCreationId);
							sIMFLogger.log(Level.INFO, "Modify User Attributes UserCreationID : " + userCreationId);
							robo.setUserCreationId(userCreationId);
							
						}catch(Exception e) {
							sIMFLogger.log(Level.SEVERE,"Exception occured while creating userCreationId and setting it in robo. Error message: "+e.getMessage());
							e.printStackTrace();
							if(AutomationConstants.EXTERNAL_DB_SOURCES.contains(dataSourceType)) {
								robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_DB);
							} else if(dataSourceType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
								robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_WD);
							}else if(dataSourceType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
								robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_ZP);
							}else if(dataSourceType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
								robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_UP);
							}else if(dataSourceType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
								robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_BAMBOOHR);
							}else if (externalSource != null && externalSource.contains(dataSourceType)) {
								robo.addErrorCode(AutomationConstants.NO_NEW_RECORDS_CUSTOMHR);
								HashMap errDetailsMap = new HashMap();
								errDetailsMap.put("dataSource", dataSourceType);
								robo.setErrorCodeValues(AutomationConstants.NO_NEW_RECORDS_CUSTOMHR, errDetailsMap);
							}else {
								robo.addErrorCode(AutomationConstants.FILE_NOT_UPDATED);
							}

						}
						}else if(!userDetailsList.isEmpty()){

							if(dataSourceType.equalsIgnoreCase("CSV")) {
								if(errorInfo.containsKey("hasDuplicates") && (boolean)errorInfo.get("hasDuplicates") && (guidList==null || guidList.isEmpty())){
									robo.addErrorCode(AutomationConstants.DUPLICATE_ENTRIES_FOUND);
								}else {
									robo.addErrorCode(AutomationConstants.GIVEN_USERS_NOT_DELEGATED);
								}
							}else {
								if(AutomationConstants.EXTERNAL_DB_SOURCES.contains(dataSourceType)) {
									robo.addErrorCode(AutomationConstants.GIVEN_USERS_NOT_DELEGATED_DB);
								}else if(dataSourceType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
									robo.addErrorCode(AutomationConstants.GIVEN_USERS_NOT_DELEGATED_WD);
								}else if(dataSourceType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
									robo.addErrorCode(AutomationConstants.GIVEN_USERS_NOT_DELEGATED_ZP);
								}else if(dataSourceType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
									robo.addErrorCode(AutomationConstants.GIVEN_USERS_NOT_DELEGATED_UP);
								}else if(dataSourceType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)) {
									robo.addErrorCode(AutomationConstants.GIVEN_USERS_NOT_DELEGATED_BAMBOOHR);
								}else if (externalSource != null && externalSource.contains(dataSourceType)) {
									robo.addErrorCode(AutomationConstants.GIVEN_USERS_NOT_DELEGATED_CUSTOMHR);
									HashMap errDetailsMap = new HashMap();
									errDetailsMap.put("dataSource", dataSourceType);
									robo.setErrorCodeValues(AutomationConstants.GIVEN_USERS_NOT_DELEGATED_CUSTOMHR, errDetailsMap);
								}
							}
						}
				}
			}
		}
		// Inputs are written back only when they were derived from the import and the details id
		// is non-zero, so the next run reuses the derived selection.
		if(isSelectedFromClient == false){
			out.log(Level.INFO, "ModifyUserAttribute action input not selected from UI.. So update the input details to automation tables for the requestActionDetails : "+autoReqActionDetailsId);
			sIMFLogger.log(Level.INFO, "ModifyUserAttribute action input not selected from UI.. So update the input details to automation tables for the requestActionDetails : "+autoReqActionDetailsId);
			if(autoReqActionDetailsId != 0)
				ScheduledMgmtUtil.updateMultiInputDetails(autoReqActionDetailsId, multiInputDetails1);
		}
		
	}

	/**
	 * Returns the first name in AutomationConstants.keyLdapNames, in array order, that equals any
	 * attribute's ATTRIB_LDAP_NAME ignoring case, using the attribute's own spelling. With
	 * keyLdapNames [x, y] and attributes named Y and X, the result is X because x comes first.
	 * Returns null when no name matches.
	 */
	public static String getKeyLdapName(ArrayList<Hashtable> totalAttributeProps){
		String keyLdapName = null;
		for(int i=0;i<AutomationConstants.keyLdapNames.length; i++){
			for(Hashtable hash : totalAttributeProps){
				String str = (String) hash.get("ATTRIB_LDAP_NAME");
				if(str.equalsIgnoreCase(AutomationConstants.keyLdapNames[i])){
					keyLdapName = str;
					break;
				}
			}
			if(keyLdapName != null) return keyLdapName;
		}
		return keyLdapName;
	}
	
	/**
	 * @param robo
	 * @param map
	 * @param templateCategoryId
	 */
	@SuppressWarnings("unchecked")
	public static void importExtSrcForCreateRequest(ScheduledRequest robo , HashMap map , Long templateCategoryId) {
		ArrayList<AdmpInput> inputDetailsListMap = (ArrayList<AdmpInput>) map.get("MultipleInputs");
		Long templateId = 0L;
		Long integAdvncCriteriaId = robo.getIntegAdvncCriteriaId();
		// The template input picks the layout. An empty value for the user creation category falls
		// back to the default layout; otherwise the value is parsed as a layout id.
		for(AdmpInput admpInput : inputDetailsListMap) {
			String val = admpInput.getValue();
			if(admpInput.getName().equalsIgnoreCase("template")) {
			if(templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId && "".equals(val)) {
				templateId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, 0);
			}else {
				templateId = Long.valueOf(admpInput.getValue());
			}
			}
		}
		out.log(Level.INFO,"TemplateId:: "+templateId+" loginId :: "+robo.getCreatedBy() );
		// Imports the external data using the request's criteria id and stores the resulting user
		// creation id on robo. The templateCategoryId input added afterwards lets later task steps
		// read the category.
		ArrayList<Hashtable> attributeList = AddUserRequestHandler.importDBAndGetUserCreationId(robo , robo.getCreatedBy(), templateId,templateCategoryId,integAdvncCriteriaId);
		out.log(Level.INFO,"User CreationID "+robo.getUserCreationId()+" attributeList :"+attributeList);
		sIMFLogger.log(Level.INFO,"User Creation ID "+robo.getUserCreationId()+" attributeList :"+attributeList);
		AdmpInput admpInput = new AdmpInput("templateCategoryId",templateCategoryId.toString(),false);
		inputDetailsListMap.add(admpInput);
	}
	
	public static void importDataForCreateRequest(ScheduledRequest robo , HashMap map , Long tempalateCategoryID) {
		boolean importData = true;
		// For modify-user templates outside policy automation, the target GUIDs are resolved
		// first. If none are found, nothing is imported and the GUID list on robo is left as it
		// was.
		if (tempalateCategoryID == FcExecuteActionConstants.userModificationTemplateCategoryId  && !robo.isPolicyBasedAutomation()) {
			ArrayList guidList = getGUIDListFromAllSource(robo, map);
			if (guidList.isEmpty()) {
				importData = false;
			}else {
				robo.setGUIDList(guidList);
			}
		}
		
		if (importData) {
			
			ArrayList externalSource = null;
			try {
				
				Class className1=Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil");
				Method getExternalSourceMethod=className1.getMethod("getExternalSources",null);
				externalSource = (ArrayList)getExternalSourceMethod.invoke(null);
			}catch(Exception e) {
				e.printStackTrace();
			}
			// The data source type decides the import path. When the external-source list is
			// unavailable, the request goes to the CSV import.
			if(externalSource != null && externalSource.contains(robo.getDataSourceType())) {
				importExtSrcForCreateRequest(robo , map , tempalateCategoryID);
			}else {
				importCSVForCreateRequest(robo , map , tempalateCategoryID);
			}
		}
		
	}

	
	/**
	 * @param robo
	 * @param map
	 * @param templateCategoryId
	 */
	@SuppressWarnings("unchecked")
	public static void importCSVForCreateRequest(ScheduledRequest robo , HashMap map , Long templateCategoryId) {
		ArrayList<AdmpInput> inputDetailsListMap = (ArrayList<AdmpInput>) map.get("MultipleInputs");
		Long templateId = 0L;
		String csvLocation = "";
		for(AdmpInput admpInput : inputDetailsListMap) {
			String val = admpInput.getValue();
			if(admpInput.getName().equalsIgnoreCase("template")) {
			if(templateCategoryId == FcExecuteActionConstants.userCreationTemplateCategoryId && "".equals(val)) {
				templateId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, 0);
			}else {
				templateId = Long.valueOf(admpInput.getValue());
			}
			}else if(admpInput.getName().equalsIgnoreCase("csvLocation")) {
				// csvLocation stays "" when no csvLocation input is given and is passed along as
				// such.
				csvLocation = admpInput.getValue();
			}
		}
		out.log(Level.INFO,"TemplateId:: "+templateId+" CSV FIle Location :: "+csvLocation);
		sIMFLogger.log(Level.INFO,"TemplateId:: "+templateId+" CSV File Location :: "+csvLocation);
		ArrayList<Hashtable> attributeList = AddUserRequestHandler.importCSVAndGetUserCreationId(robo , robo.getCreatedBy(), templateId , csvLocation,templateCategoryId);
		out.log(Level.INFO,"User CreationID "+robo.getUserCreationId()+"attributeList :"+attributeList);
		sIMFLogger.log(Level.INFO,"User CreationID "+robo.getUserCreationId()+"attributeList :"+attributeList);
		AdmpInput admpInput = new AdmpInput("templateCategoryId",templateCategoryId.toString(),false);
		inputDetailsListMap.add(admpInput);
	}

	
	public static void importDataForModifyNTFSPermission(ScheduledRequest robo , HashMap map) {
		try{
			// Hands the scheduler id and CSV location to FileServerPermissionHandler, which checks
			// and imports the permission data.
			FileServerPermissionHandler.CheckAndImportCSV(robo, robo.getSchedulerId(), robo.getCsvFileLocation());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static ReportTask getCSVImportListener(Long loginId , Integer subCategoryId, String domainName) {
		// Shorthand for use without a request; init receives null for robo.
		return getCSVImportListener(null, loginId, subCategoryId, domainName);
	}
	
	public static ReportTask getCSVImportListener(AutoRequestInterface robo,Long loginId , Integer subCategoryId, String domainName) {

		ReportTask listener=null;
		// The listener class is loaded by name at run time. If it cannot be found or instantiated,
		// the error is printed and null is returned.
		String className = "com.adventnet.sym.adsm.common.webclient.automation.AutomationCSVImportListener";
		try {
			listener = (ReportTask) Class.forName(className.trim()).newInstance();
			listener.init(robo,loginId , subCategoryId, domainName);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    	return listener;
		
	}

	/**
	 * Records the removal (time, remarks, task, board, technician name) and one
	 * ReqMonitorTaskRemovedGUID row per GUID in a single add, then deletes that task's matching
	 * result rows. Returns false for a null array or on any exception. If the delete fails after
	 * the add, the removal record stays.
	 */
	public static boolean deleteSeletedGUIDInRequests(JSONArray selectedGuid,Long taskDetailsId, Long loginId, Integer boardId,String comments){
		boolean isSuccess =false;
		if(selectedGuid !=null){
			try{
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				Row row = new Row("ReqMonitorTaskRemovedGUIDMap");
				row.set("DELETED_TIME", System.currentTimeMillis());
				row.set("REMARKS", comments);
				row.set("REQ_MONITOR_TASK_ID", taskDetailsId);
				row.set("BOARD_ID",boardId);	
				row.set("TECHNICIAN_NAME", WorkFlowUtil.getFullName(loginId));
				dataObject.addRow(row);
				for(int i=0; i< selectedGuid.length(); i++){
					Row r = new Row("ReqMonitorTaskRemovedGUID");
					r.set("OBJECT_GUID",selectedGuid.get(i));
					// Each child row copies the map row's REMOVED_GUID_MAP_ID value as held before
					// the add, and the parent and children go in the same DataObject.
					r.set("REMOVED_GUID_MAP_ID",row.get("REMOVED_GUID_MAP_ID"));
					dataObject.addRow(r);	
				}
				CommonUtil.getPersistence().add(dataObject);
				Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails","OBJECT_GUID"), StrUtil.getStringArray(selectedGuid), QueryConstants.IN);
				crit = crit.and((new Criteria(Column.getColumn("ReqMonitorTaskResultDetails","REQ_MONITOR_TASK_ID"), taskDetailsId, QueryConstants.EQUAL)));
				CommonUtil.getPersistence().delete(crit);
				out.log(Level.INFO, "Deleted requests count " + selectedGuid.length(), selectedGuid+"LOginId : "+loginId);
				isSuccess = true;
			}catch(Exception e){
				sIMFLogger.log(Level.SEVERE,"Exception occured while deleting the selected GUID in requests. Error message: "+e.getMessage());
				isSuccess = false;
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
	
	public static boolean checkAndUpdateGuidForWFTask(Long reqMonitorTaskId, Long raisedRequestId, Long loginId,ArrayList<Long> reqMonitorTaskIdList, WFTask admpTask,Long requestId) {
		// Shorthand with isM365CreateUserOperation false and no task sets.
		return checkAndUpdateGuidForWFTask(reqMonitorTaskId, raisedRequestId, loginId, reqMonitorTaskIdList, admpTask, requestId, false);
	}
	
	public static boolean checkAndUpdateGuidForWFTask(Long reqMonitorTaskId, Long raisedRequestId, Long loginId,
			ArrayList<Long> reqMonitorTaskIdList, WFTask admpTask, Long requestId, boolean isM365CreateUserOperation) {
		// Shorthand with no task sets.
		return checkAndUpdateGuidForWFTask(reqMonitorTaskId, raisedRequestId, loginId, reqMonitorTaskIdList, admpTask, requestId, isM365CreateUserOperation, null);
	}
	/**
	 * Acts only when the task has no result rows. In that case it treats the earlier task as
	 * object creation, rebuilds the GUIDs, handles photo inputs and writes the GUIDs to the
	 * time-based tasks. Returns true whenever that path is taken, even with no GUIDs found, and
	 * false when result rows exist or the first lookup fails.
	 */
	public static boolean checkAndUpdateGuidForWFTask(Long reqMonitorTaskId, Long raisedRequestId, Long loginId,
			ArrayList<Long> reqMonitorTaskIdList, WFTask admpTask, Long requestId, boolean isM365CreateUserOperation,ArrayList<WFTaskSet> admpTaskSet) {
		boolean flag = false;
		try{
			
			DataObject guidResultDO = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));

			ArrayList guidList = new ArrayList();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String automationResultFolder = null;
			if(guidResultDO.isEmpty()){
				out.log(Level.INFO,"ObjectList for the selected task was empty.. Assume that previous executed task was create user.. So update object list from UserCreationid");
				sIMFLogger.log(Level.INFO,"ObjectList for the selected task was empty.. Assume that previous executed task was create user.. So update object list from UserCreationid");
				DataObject autoReqDetailsDO = AutomationUtil.getAutoReqDetailsDO(raisedRequestId);
				// subCategory and the domain come from the automation row. If the row is absent,
				// they stay null and are passed on as null.
				Integer subCategory = null;
				String defaultNamingContext = null;
				if(!autoReqDetailsDO.isEmpty()){
					Row row1 = autoReqDetailsDO.getRow("ADSMAutomation");
					subCategory = (Integer)row1.get("OBJECT_TYPE");
					defaultNamingContext = (String)row1.get("DOMAIN_NAME");
				}
				
				// M365 creation for existing AD users reads the stored result GUIDs; other
				// creation rebuilds them from the creation inputs.
				if(isM365CreateUserOperation) {
					guidList = getGudiListFromCreateM365UserForExistingADUser(raisedRequestId);
				}else {
				guidList = getGuidListFromCreateUserCsv(raisedRequestId,loginId,subCategory,defaultNamingContext);
				}
				flag = true;
				
				if(!guidList.isEmpty()){
					// When task sets are given, every task of every set is scanned for
					// ManagePhotos inputs; otherwise only admpTask's inputs are scanned.
					if(admpTaskSet != null) {
					
					for(WFTaskSet wfTaskSetsuc : admpTaskSet) {
						for(WFTask Task : wfTaskSetsuc.admpTaskList) {
							for(AdmpInput admpInput : Task.getInputList()){
								String taskName = admpInput.getName();
								out.log(Level.INFO,"Going to update the guidlist for the corresponding task :: "+taskName);
								sIMFLogger.log(Level.INFO,"Going to update the guidlist for the corresponding task :: "+taskName);
								if(taskName.equalsIgnoreCase("ManagePhotos")){
									// Each ManagePhotos input gets a folder named by a random
									// integer below 100000 under the result folder, with backslash
									// separators. That folder is passed to both the photo matching
									// and the result update for requestId.
									String tempFolder=""+(long) Math.floor(Math.random() * 100000);
									automationResultFolder=UserPhotoMgmtUtil.getAutomationResultFolder()+"\\"+tempFolder+"\\";
									UserMgmtUtil.getMatchedGuidwithFolder(guidList, null, admpInput.getMultipleInput(), defaultNamingContext, loginId, rb,automationResultFolder);
									UserPhotoMgmtUtil.updateAutomationResultPhotosForAutoRequest(requestId,automationResultFolder);
								}
							}
						}
					}
						
					}else {
					
					for(AdmpInput admpInput : admpTask.getInputList()){
						String taskName = admpInput.getName();
						out.log(Level.INFO,"Going to update the guidlist for the corresponding task :: "+taskName);
						sIMFLogger.log(Level.INFO,"Going to update the guidlist for the corresponding task :: "+taskName);
						if(taskName.equalsIgnoreCase("ManagePhotos")){
							String tempFolder=""+(long) Math.floor(Math.random() * 100000);
							automationResultFolder=UserPhotoMgmtUtil.getAutomationResultFolder()+"\\"+tempFolder+"\\";
							UserMgmtUtil.getMatchedGuidwithFolder(guidList, null, admpInput.getMultipleInput(), defaultNamingContext, loginId, rb,automationResultFolder);
							UserPhotoMgmtUtil.updateAutomationResultPhotosForAutoRequest(requestId,automationResultFolder);
						}
					}
					
					}
					out.log(Level.INFO,"Run option selected from UI..Mean time previous instant task was create user.. so update object list for all taskset ");
					sIMFLogger.log(Level.INFO,"Run option selected from UI..Mean time previous instant task was create user.. so update object list for all taskset ");
					// A null task id list is filled with the run's time-based task ids, so all
					// such tasks receive the GUIDs.
					if(reqMonitorTaskIdList == null){
						reqMonitorTaskIdList = AutomationUtil.getTimeBasedReqMonitorTaskIdList(raisedRequestId);
					}
					out.log(Level.INFO,"Going to update the guidlist for the corressping taksidlist "+reqMonitorTaskIdList+" GuidList size "+guidList);
					sIMFLogger.log(Level.INFO,"Going to update the guidlist for the corressponding taksidlist "+reqMonitorTaskIdList+" GuidList size "+guidList);
					WorkFlowRequest.updateGuidList(guidList, reqMonitorTaskIdList, defaultNamingContext, loginId);
				}else {
					out.log(Level.INFO,"GuidList was empty..Seems some error in time based task execution flow..");
					sIMFLogger.log(Level.INFO,"GuidList was empty..Seems some error in time based task execution flow..");
				}
			}
		}catch(Exception ex){
			sIMFLogger.log(Level.SEVERE,"Exception occured while doing check and update guid for workflow task. Error message: "+ex.getMessage());
			ex.printStackTrace();
		}
		return flag;
	}
	
	public static void checkAndUpdateGuidForObjectCreation(Long raisedRequestId, Long loginId, WFTask admpTask) {
		try{
			DataObject autoReqDetailsDO = AutomationUtil.getAutoReqDetailsDO(raisedRequestId);
			Integer subCategory = null;
			String defaultNamingContext = null;
			if(!autoReqDetailsDO.isEmpty()){
				Row autoReqDetailsRow = autoReqDetailsDO.getRow("ADSMAutomation");
				subCategory = (Integer)autoReqDetailsRow.get("OBJECT_TYPE");
				defaultNamingContext = (String)autoReqDetailsRow.get("DOMAIN_NAME");
			}
			
			// Reads the automation's object type and domain, then passes the modify task's id so
			// that its user details are updated against the creation task's template category.
			Long modifyUserReqMonitorTaskId = admpTask.getReqMonitorTaskId();
			updateGuidListFromCreateUserCsv(raisedRequestId,loginId,subCategory,defaultNamingContext,modifyUserReqMonitorTaskId);
		}catch(Exception e ){
			sIMFLogger.log(Level.SEVERE,"Exception occured while doing check and update guid for object creation. Error message: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Collects layout ids from the templateName inputs of the task on the given boards. A null or
	 * empty board list gives an empty set. A non-numeric value ends the scan through the catch,
	 * keeping the ids found so far.
	 */
	public static Set<Long> getLayoutIds(List<Integer> boardId,Long reqMonitorTaskId) {
		Set<Long> layoutIdList = new HashSet();
		try{
			if(boardId != null && !boardId.isEmpty()) {
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard", "WF_ELEMENT_ID"), boardId.toArray(), QueryConstants.IN));
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskInputToADSMBoard",criteria);
			if(!dataObject.isEmpty()) {
				Iterator iteator = dataObject.getRows("ReqMonitorTaskInputToADSMBoard");
				while(iteator.hasNext()){
					Row row = (Row)iteator.next();
					String variableName = (String)row.get("VARIABLE_NAME");
					if(variableName.equalsIgnoreCase("templateName")){
						// VALUE holds the layout id as text.
						layoutIdList.add(Long.parseLong(((String)(String)row.get("VALUE"))));
					}
				}
			}
			}
		}
		catch(Exception ex) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting layout Ids. Error message: "+ex.getMessage());
			ex.printStackTrace();
		}
		return layoutIdList;
	}
	
	/**
	 * Report selection resolves ids through the reports. Custom selection uses the picked GUIDs
	 * and object ids, adding, for user objects, the O365 ids found for those GUIDs. Any other
	 * selection type returns an empty table.
	 */
	public static Hashtable<String, ArrayList> getUniqueIdsFromObjectSelection(ACCObject accRequest){
		Hashtable<String, ArrayList> uniqueIdList = new Hashtable<String, ArrayList>();
		try {
			Integer sourceSelectionType = accRequest.getObjectSelectionType();
			if(ACCConstants.REPORT_SELECTION.equals(sourceSelectionType)) {
				uniqueIdList = getUniqueIdListFromReports(accRequest);
			}else if(ACCConstants.CUSTOM_SELECTION.equals(sourceSelectionType)){
				ArrayList guidList = accRequest.getSelectedGuids();
				uniqueIdList.put("guidList", guidList);
				ArrayList immutableIdList = new ArrayList();
				// Only user objects with at least one selected GUID trigger the O365 lookup.
				if(accRequest.getObjectType().equals(ACCConstants.USER_OBJECT) && !guidList.isEmpty()) {
					immutableIdList = ReportHandler.runO365AllUsersReports(accRequest, guidList);
				}
				ArrayList objectList = accRequest.getSelectedObjectIdList();
				if(!immutableIdList.isEmpty()) {
					objectList.addAll(immutableIdList);
				}
				uniqueIdList.put("ObjectIds", objectList);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return uniqueIdList;
	}
	
	/**
	 * Both keys are replaced for each report entry, so the table holds the result of the final
	 * entry. An exception returns whatever was stored before it.
	 */
	public static Hashtable<String, ArrayList> getUniqueIdListFromReports(ACCObject accRequest){
		Hashtable<String, ArrayList> uniqueIdList = new Hashtable<String, ArrayList>();
		try {
			ArrayList reportDetails = accRequest.getReportIDS();
			ArrayList guidList = new ArrayList();
			ArrayList objectIdList = new ArrayList();
			for(int index=0;index<reportDetails.size();index++) {
				Hashtable hashtable = (Hashtable)reportDetails.get(index);
				Integer reportId = (Integer)hashtable.get("report_id");
				// Reports that are neither O365 user nor group reports take the AD branch: AD
				// GUIDs from the scheduled reports and O365 ids from all-source data.
				if(!Arrays.asList(ReportsUtil.o365Userreports).contains(reportId) && !Arrays.asList(ReportsUtil.o365GroupReports).contains(reportId)) {
					guidList = ReportHandler.runScheduledMgmtReports(accRequest, true);
					objectIdList = ReportHandler.importAllSrcDataWithO365Reports(accRequest, false);
					uniqueIdList.put("guidList", guidList);
					uniqueIdList.put("ObjectIds", objectIdList);
				}else {
					guidList = ReportHandler.runScheduledO365ReportsWithADReports(accRequest, true);
					objectIdList = ReportHandler.runScheduledO365Reports(accRequest, false);
					ArrayList uniqIdList=new ArrayList();
					// GUIDs from the O365 path are upper-cased and nulls are dropped, so "ab-12"
					// becomes "AB-12".
					for(int j=0;j<guidList.size();j++) {
						if(guidList.get(j) != null) {
						uniqIdList.add(guidList.get(j).toString().toUpperCase());
						}
					}
					uniqueIdList.put("guidList", uniqIdList);
					uniqueIdList.put("ObjectIds", objectIdList);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return uniqueIdList;
	}
}
