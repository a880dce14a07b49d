/*
 * Records and reads the run history of compliance analysis schedules, and starts them.
 * updateScheduleStatus writes one history row per schedule, and getScheduleDetails folds a
 * policy's history rows into one overall status. initiateAnalysisSchedules marks every schedule of
 * a policy STARTED, persists that, then submits each schedule to a shared thread pool with one
 * shared ComplianceAnalyzerScheduleExecutor and DependentSyncProcessor. initiateAnalysisInSequence
 * and waitTillAnalysisCompletes share the class lock, so a new sequenced run for any policy waits
 * while another caller is polling for a running analysis to end.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to encapsulate all the Util/helper methods related to Analysis initiation to query status of schedules.  
 */
public class ComplianceSchedulerUtil
{

	/**
	 * Shared by every analysis started in this JVM: at most 10 schedule threads run at once, and
	 * later submissions queue.
	 */
	public static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(10);
	private static Logger logger = Logger.getLogger(ComplianceSchedulerUtil.class.getName());

	public static void updateScheduleStatus(Long scheduleId,String status) throws  DataAccessException
	{
		updateScheduleStatus(scheduleId,status,null,null);
	}

	/**
	 * Updates the first history row in the schedule's data object, or creates one if there is
	 * none. On an existing row, START_TIME changes only on STARTED and END_TIME only on COMPLETED,
	 * while a new row gets both times whatever the status. A null startTime or endTime means the
	 * current time. Example: a first call with FAILED and two nulls writes a row whose START_TIME
	 * and END_TIME are both now.
	 */
	public static void updateScheduleStatus(Long scheduleId,String status,Long startTime, Long endTime) throws  DataAccessException
	{
		DataObject dataObject = ComplianceDBUtil.getComplianceAnalyzerScheduleHistoryDataObject(scheduleId);
		Row historyRow = dataObject.getRow("FwComplianceRuleScheduleHistory", (Criteria) null);
		boolean isNew = false;
		if(historyRow == null)
		{
			historyRow = new Row("FwComplianceRuleScheduleHistory");
			isNew = true;
		}	
		if(status.equals("STARTED") || isNew) {
			historyRow.set("START_TIME",startTime!=null ? startTime : System.currentTimeMillis());
		}	
		if(status.equals("COMPLETED") || isNew) {
			historyRow.set("END_TIME", endTime!=null ? endTime : System.currentTimeMillis());
		}
		historyRow.set("STATUS", status);
		historyRow.set("SCHEDULE_ID", scheduleId);
		if(isNew)
		{
			dataObject.addRow(historyRow);
		} 
		else
		{
			dataObject.updateRow(historyRow);
		}
		CommonUtil.getPersistence().update(dataObject);	
	}

	public static HashMap getScheduleDetails(long compliancePolicyId,boolean isCustomCompliance) throws  DataAccessException {
		DataObject dataObject = ComplianceDBUtil.getComplianceAnalyzerScheduleDataObject(compliancePolicyId, isCustomCompliance);

		return getScheduleDetails(dataObject);
	}

	/**
	 * History rows here are kept per schedule, not per policy; the data object given holds only
	 * the schedules of the policy, so its rows are combined as they are.
	 */
	public static HashMap getScheduleDetails(Long compliancePolicyId, DataObject dataObject) throws DataAccessException {
		return getScheduleDetails(dataObject);
	}

	/**
	 * Any RUNNING or STARTED row gives RUNNING at once and stops the scan, and LAST_EXECUTED_TIME
	 * is then left out. Otherwise the result is FAILED when every row is failed (any status other
	 * than COMPLETED), COMPLETED when every row is COMPLETED, and PARTIALLY_COMPLETED for a mix.
	 * For example, COMPLETED plus FAILED gives total 2, success 1, failed 1. With no rows, both
	 * counts are 0 and the result is FAILED.
	 */
	public static HashMap getScheduleDetails(DataObject dataObject) throws DataAccessException {
		HashMap scheduleDetails = new HashMap();
		Iterator iterator = dataObject.getRows("FwComplianceRuleScheduleHistory");
		String status = "COMPLETED";
		// Long.MIN_VALUE marks that no END_TIME has been seen, so the key is added only when some
		// row had one, and it takes the latest END_TIME.
		long lastExecutedTime = Long.MIN_VALUE;
		int totalCount=0, failedCount=0, successCount=0;
		while(iterator.hasNext())
		{
			Row row=(Row)iterator.next();
			String historyStatus = (String)row.get("STATUS");
			Long lastExecutedTimeFromDB= (Long) row.get("END_TIME");
			if(historyStatus.equals("RUNNING") || historyStatus.equals("STARTED"))
			{
				status="RUNNING";
				if(lastExecutedTimeFromDB!=null)
				{
					lastExecutedTime=Math.max(lastExecutedTime, lastExecutedTimeFromDB);
				}
				break;
			}
			else if(historyStatus.equals("COMPLETED"))
			{
				successCount++;
			}
			else {
				failedCount++;
			}
			totalCount++;
			if(lastExecutedTimeFromDB != null)
			{
				lastExecutedTime=Math.max(lastExecutedTime, lastExecutedTimeFromDB);
			}
		}

		if(!status.equals("RUNNING")) {
			if(failedCount==totalCount) {
				status = "FAILED";
			}
			else if(successCount != totalCount)
			{
				status = "PARTIALLY_COMPLETED";
			}
			if(lastExecutedTime!=Long.MIN_VALUE)
			{
				scheduleDetails.put(ComplianceAnalyzerConstants.RequestConstants.LAST_EXECUTED_TIME, lastExecutedTime);
			}
		}
		scheduleDetails.put("SCHEDULE_STATUS", status);
		return scheduleDetails;
	}


	/**
	 * Builds the run in memory and saves all STARTED rows in one update before any thread is
	 * submitted, so isAnalysisRunning already reports RUNNING when the threads begin.
	 */
	public static void initiateAnalysisSchedules(Long compliancePolicyId, boolean isCustomCompliance,JSONArray sourceCriteria) throws Exception
	{
		DataObject dataObject = ComplianceDBUtil.getComplianceAnalyzerScheduleDataObject(compliancePolicyId, isCustomCompliance);
		Iterator iterator = dataObject.getRows("FwComplianceRuleSchedules");
		JSONObject requestData = new JSONObject();
		ComplianceSchedulerData  complianceSchedulerData= new ComplianceSchedulerData(requestData);
		while(iterator.hasNext())
		{

			Row scheduleRow = (Row) iterator.next();
			Long scheduleId =(Long)scheduleRow.get("SCHEDULE_ID");
			Long parentScheduleId = (Long)scheduleRow.get("PARENT_SCHEDULE_ID");
			
			Long policyId = compliancePolicyId;
			// When no policy id is given, each schedule's own policy is looked up from its details
			// data object.
			if(policyId == null) {
				policyId = (Long)ComplianceDBUtil.getComplianceAnalyzerScheduleDetailsDataObject(scheduleId, true).getFirstRow("CompliancePolicy").get("POLICY_ID");
			}
			// Picks the history row that belongs to this schedule from among all the rows the data
			// object holds.
			Criteria criteria = new Criteria(Column.getColumn("FwComplianceRuleScheduleHistory", "SCHEDULE_ID"), scheduleId, 0);
			Row historyRow = dataObject.getRow("FwComplianceRuleScheduleHistory", criteria);
			boolean isNewRow = false;
			if(historyRow == null)
			{
				historyRow = new Row("FwComplianceRuleScheduleHistory");
				isNewRow = true;
			}	
			historyRow.set("START_TIME",System.currentTimeMillis());
			historyRow.set("STATUS","STARTED");
			historyRow.set("SCHEDULE_ID", scheduleId);
			// SCHEDULE_CLASS must name a ComplianceScheduleExecutor subclass with a public
			// constructor taking a Long schedule id. An unknown class or a missing constructor
			// throws before the data object is saved, so no rows are marked STARTED.
			ComplianceScheduleExecutor complianceScheduleExecutor = (ComplianceScheduleExecutor) Class.forName((String)scheduleRow.get("SCHEDULE_CLASS")).getConstructor(Long.class).newInstance(scheduleId);
			// A null sourceCriteria leaves the executor's own criteria untouched.
			if(sourceCriteria != null) {
				complianceScheduleExecutor.setCriteria(sourceCriteria);
			}
			complianceSchedulerData.addSchedulerData(new ComplianceAnalysisScheduleData(scheduleId, complianceScheduleExecutor,parentScheduleId,policyId));

			if(isNewRow)
			{
				dataObject.addRow(historyRow);
			} 
			else
			{
				dataObject.updateRow(historyRow);
			}
		}
		CommonUtil.getPersistence().update(dataObject);	
		ComplianceAnalyzerScheduleExecutor  complianceAnalyzerScheduleExecutor= new ComplianceAnalyzerScheduleExecutor();
		DependentSyncProcessor dependentSyncProcessor= new DependentSyncProcessor();
		// Every thread gets the same executor and the same DependentSyncProcessor, so all threads
		// of this run share one lock and condition.
		for(int i=0;i<complianceSchedulerData.getSchedulerList().size();i++)
		{
			ComplianceAnalyzerThread complianceAnalyzerThread = new ComplianceAnalyzerThread( complianceSchedulerData.getSchedulerList().get(i),complianceSchedulerData.getSchedulerList().get(i).getPolicyId(), complianceAnalyzerScheduleExecutor,  dependentSyncProcessor);
			EXECUTOR_SERVICE.submit(complianceAnalyzerThread);
		}
	}
	
	/**
	 * This method will push the new Analysis to the schedule Queue. The method is kept synchronized to ensure 
	 * Analysis will be initiated in order instead of parallel 
	 */
	public static synchronized boolean	initiateAnalysisInSequence(Long compliancePolicyId, boolean isCustomCompliance,JSONArray sourceCriteria) throws Exception
	{
		logger.log(Level.INFO, "Checking running Schedule Status for PolicyID {0}", new Object[]{compliancePolicyId});
		// The class lock is held across the check, the wait and the start, so two callers cannot
		// both see no running analysis and start overlapping runs.
		if(isAnalysisRunning(compliancePolicyId, isCustomCompliance)){
			logger.log(Level.INFO, "Already an Analysis is Running for PolicyID {0}, Waiting for it to Complete", new Object[]{compliancePolicyId});

			boolean isWaitSuccess = waitTillAnalysisCompletes(compliancePolicyId, isCustomCompliance);
			if(isWaitSuccess){
				logger.log(Level.INFO, "Existing running analysis was completed , Initiating new analysis for {0} with criteria {1}", new Object[]{compliancePolicyId, String.valueOf(sourceCriteria)});
				initiateAnalysisSchedules(compliancePolicyId, isCustomCompliance, sourceCriteria);
			}
			else{
				// Returns false without starting anything when the running analysis outlasts the
				// wait limit.
				return false;
			}
		}
		else{
			logger.log(Level.INFO, "Initiating new analysis for {0} with criteria {1}", new Object[]{compliancePolicyId, String.valueOf(sourceCriteria)});
			
			initiateAnalysisSchedules(compliancePolicyId, isCustomCompliance,sourceCriteria);
		}
			return true;
	}
	
	/**
	 * This method will be used to wait till the existing Analysis is running in the Scheduler
	 */
	public static synchronized boolean waitTillAnalysisCompletes(Long compliancePolicyId, boolean isCustomCompliance)  throws DataAccessException, InterruptedException{
	// The limit is checked before each sleep and ends the loop only when strictly exceeded, so up
	// to 13 five-second sleeps happen. After twelve sleeps the wait is 60000, which is not above
	// the limit, and only after the thirteenth does 65000 end the loop with false.
	long maxWaitThreshold = 60 * 1000L;
	long currentWaitTime = 0L;
	while(isAnalysisRunning(compliancePolicyId, isCustomCompliance)){
		if(maxWaitThreshold < currentWaitTime){
			logger.log(Level.INFO, "Analysis Running for policyID {0}, exceeded max threshold marking as failed", new Object[]{compliancePolicyId});
			return false;
		}
		logger.log(Level.INFO, "Analysis Running for policyID {0}, so going to wait for 5 seconds", new Object[]{compliancePolicyId});
		Thread.sleep(5000);
		currentWaitTime+=5000;
	}
	logger.log(Level.INFO, "Analysis Wait for policyID {0} Completed");	
	return true;
	}
	/**
	 * This method will return whether an analysis is running for the passed in PolicyID
	 */
	public static boolean isAnalysisRunning(Long compliancePolicyId,boolean isCustomCompliance) throws DataAccessException{
		// Only RUNNING counts, and getScheduleDetails also reports STARTED rows as RUNNING, so
		// freshly started schedules count too.
		return getScheduleDetails(compliancePolicyId,isCustomCompliance).get("SCHEDULE_STATUS").equals("RUNNING");
	}
}
