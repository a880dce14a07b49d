/*
 * Records and reads the per-schedule run history of a compliance policy, and starts analysis runs.
 * initiateAnalysisSchedules loads the policy's schedules in priority order and marks each STARTED
 * through updateScheduleStatus. It builds each executor by reflection, groups them in a
 * ComplianceSchedulerData and passes that to the configured analysis executor. getScheduleDetails
 * folds the history rows into one status, which isAnalysisRunning checks and
 * waitTillAnalysisCompletes polls, so initiateAnalysisInSequence starts a run only when none is
 * active or after waiting for the current one to end. The synchronized methods share the class
 * lock, so the other synchronized methods block for a whole wait.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalysisScheduleExecutor;
import com.calvodex.ads.fw.common.compliance.analyzer.constants.ComplianceAnalyzerConstants;
import com.calvodex.ads.fw.common.compliance.analyzer.db.ComplianceDBUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceSchedulerUtil 
{
	
	private static final Logger LOGGER = Logger.getLogger(ComplianceSchedulerUtil.class.getName());

	/** 
	 * Updating the Schedule Status in DB
	 * @param scheduleId ID of the Schedule
	 * @param status Status to be updated for the Schedule
	 */
	public static void updateScheduleStatus( Long compliancePolicyID, Long scheduleId, String status )
			throws DataAccessException 
	{
		// Records the status with current times and leaves the policy ID as given.
		updateScheduleStatus( compliancePolicyID, null, scheduleId, status, null, null );
	}

	/**
	 * Inserts or updates the history row for one schedule. A null compliancePolicyID is looked up
	 * from policyUniqueName. A new row gets both START_TIME and END_TIME, from the arguments or
	 * the current time. An existing row gets START_TIME only for STARTED and END_TIME only for
	 * COMPLETED, so marking FAILED changes just STATUS. Example: a first STARTED call inserts a
	 * row with start and end both set to now, and a later COMPLETED call updates END_TIME and
	 * STATUS.
	 */
	public static void updateScheduleStatus( Long compliancePolicyID, String policyUniqueName, Long scheduleId, String status, Long startTime, Long endTime ) 
		throws DataAccessException 
	{
		compliancePolicyID = compliancePolicyID == null ? ComplianceDBUtil.getPolicyId( policyUniqueName ) : compliancePolicyID;
		DataObject dataObject =  ComplianceDBUtil.getComplianceAnalyzerScheduleHistoryDataObject( compliancePolicyID, scheduleId );
		// Null criteria matches any row, so only the first history row in the loaded object is
		// used.
		Row historyRow = dataObject.getRow( "FwComplianceRuleScheduleHistory", (Criteria) null );
		
		boolean isNew = false;
		if( historyRow == null ) 
		{
			historyRow = new Row( "FwComplianceRuleScheduleHistory" );
			isNew = true;
		}
		
		if( status.equals( "STARTED" ) || isNew ) 
		{
			historyRow.set( "START_TIME", startTime != null ? startTime : System.currentTimeMillis() );
		}
		
		if( status.equals( "COMPLETED" ) || isNew ) 
		{
			historyRow.set( "END_TIME", endTime != null ? endTime : System.currentTimeMillis() );
		}
		
		historyRow.set( "STATUS", status );
		
		if( isNew ) 
		{
			historyRow.set( "SCHEDULE_ID", scheduleId );
			historyRow.set( "POLICY_ID", compliancePolicyID );
			dataObject.addRow(historyRow);
		}
		else 
		{
			dataObject.updateRow(historyRow);
		}
		
		// addRow and updateRow change only the in-memory DataObject; this call writes it to the
		// database.
		CommonUtil.getPersistence().update(dataObject);
	}

	/** Getting Schedule Details
	 *  Schedule Status which is used for getting the current Schedule Status of Compliance
	 *  policies.
	 * @param compliancePolicyId
	 * @return HashMap holding the schedule status and, when not running, the last executed time
	 * @throws DataAccessException
	 */
	public static HashMap getScheduleDetails( long compliancePolicyId, boolean isCustomCompliance )
		throws DataAccessException 
	{		
		// Loads the standard or custom schedule data and derives the status from it with the
		// overload below.
		DataObject dataObject = ComplianceDBUtil.getComplianceAnalyzerScheduleDataObject(compliancePolicyId, isCustomCompliance);
		return getScheduleDetails(compliancePolicyId, dataObject);
	}

	/**
	 * The scan stops at the first STARTED or RUNNING row and reports RUNNING without
	 * LAST_EXECUTED_TIME. Otherwise a COMPLETED row counts as a success and any other status as a
	 * failure, and the latest END_TIME is kept. Example: COMPLETED, FAILED, COMPLETED gives total
	 * 3, failed 1, success 2, so PARTIALLY_COMPLETED. All COMPLETED stays COMPLETED. With no rows
	 * both counts are 0, so the result is FAILED.
	 */
	public static HashMap getScheduleDetails( Long compliancePolicyId, DataObject dataObject )
		throws DataAccessException 
	{
		HashMap scheduleDetails = new HashMap();
		
		Criteria policyCriteria = new Criteria(Column.getColumn( "FwComplianceRuleScheduleHistory", "POLICY_ID"), compliancePolicyId, QueryConstants.EQUAL);
		
		Iterator iterator = dataObject.getRows( "FwComplianceRuleScheduleHistory", policyCriteria );
		
		String status = "COMPLETED";
		// Long.MIN_VALUE marks that no END_TIME was seen, so LAST_EXECUTED_TIME is left out when
		// every row lacks one.
		long lastExecutedTime = Long.MIN_VALUE;
		int totalCount = 0, failedCount = 0, successCount = 0;
		while( iterator.hasNext() ) 
		{
			Row row = (Row) iterator.next();
			String historyStatus = (String) row.get("STATUS");
			Long lastExecutedTimeFromDB = (Long) row.get( "END_TIME" );
			if( historyStatus.equals( "RUNNING" ) ||
			   historyStatus.equals( "STARTED" ) ) 
			{
				status = "RUNNING";
				if( lastExecutedTimeFromDB != null ) 
				{
					lastExecutedTime = Math.max( lastExecutedTime, lastExecutedTimeFromDB );
				}
				break;
			}
			if( historyStatus.equals( "COMPLETED" ) ) 
			{
				successCount++;
			}
			else 
			{
				failedCount++;
			}
			totalCount++;
			if( lastExecutedTimeFromDB != null ) 
			{
				lastExecutedTime = Math.max( lastExecutedTime, lastExecutedTimeFromDB );
			}
		}
		
		if( !status.equals( "RUNNING" ) ) 
		{
			if( failedCount == totalCount ) 
			{
				status = "FAILED";
			}
			else if( successCount != totalCount ) 
			{
				status = "PARTIALLY_COMPLETED";
			}
			if( lastExecutedTime != Long.MIN_VALUE ) 
			{
				scheduleDetails.put( ComplianceAnalyzerConstants.RequestConstants.LAST_EXECUTED_TIME, lastExecutedTime );
			}
		}
		scheduleDetails.put("SCHEDULE_STATUS", status);
		return scheduleDetails;
	}

	@SuppressWarnings("unchecked")
	public static void initiateAnalysisSchedules(Long compliancePolicyId, boolean isCustomCompliance,JSONArray scheduleInclusionCriteria)
			throws Exception 
	{
	
			Criteria criteria = new Criteria(Column.getColumn("FwCompliancePolicyVsCriteria", "POLICY_ID"), compliancePolicyId, QueryConstants.EQUAL);
			

			DataObject dataObject = ComplianceDBUtil.getComplianceAnalyzerDataObject( compliancePolicyId, isCustomCompliance,null,criteria, false, false, true, false, false, false,true,false,false, false );

			// Ascending PRIORITY_ID, so executors are created and added lowest priority first.
			dataObject.sortRows("FwComplianceRuleSchedules", new SortColumn[] {new SortColumn(Column.getColumn("FwComplianceRuleSchedules", "PRIORITY_ID"), true)});
			
			Iterator iterator = dataObject.getRows("FwComplianceRuleSchedules");
			JSONObject scheduleparms_l=new JSONObject();
			// This empty object is what the run's executor receives through getParams.
			ComplianceSchedulerData schedules=new ComplianceSchedulerData(scheduleparms_l);
			List<Long> startedScheduleIds = new ArrayList<Long>();
			while(iterator.hasNext())
			{
				Row schedule = (Row) iterator.next();
				Long scheduleId = (Long) schedule.get("SCHEDULE_ID");
				Long priorityID = (Long) schedule.get("PRIORITY_ID");
				// Every schedule is marked STARTED before its executor is built. From then on
				// isAnalysisRunning reports RUNNING until a final status is recorded.
				updateScheduleStatus( compliancePolicyId, scheduleId, "STARTED" );
				startedScheduleIds.add( scheduleId );
				ComplianceScheduleExecutor instance;
				try
				{
					// The SCHEDULE_CLASS name is resolved through WhitelistedReflectionHandler
					// against ComplianceScheduleExecutor. The class needs a public constructor
					// that takes the Long schedule ID.
					instance = (ComplianceScheduleExecutor) new WhitelistedReflectionHandler().forName((String) schedule.get("SCHEDULE_CLASS"), ComplianceScheduleExecutor.class.getName()).getConstructor(Long.class).newInstance(scheduleId);
				}
				catch (Exception e)
				{
					// Every schedule marked STARTED in this call, including the current one, is
					// set to FAILED before the rethrow. None of them stays STARTED, so
					// isAnalysisRunning does not keep reporting RUNNING, and no executor from this
					// call runs.
					for (Long startedScheduleId : startedScheduleIds)
					{
						updateScheduleStatus( compliancePolicyId, startedScheduleId, "FAILED" );
					}
					throw e;
				}
				
				if(scheduleInclusionCriteria!=null){
					instance.setScheduleSourceList(scheduleInclusionCriteria);
				}
				schedules.addSchedulerData(new ComplianceAnalysisScheduleData(scheduleId ,instance, compliancePolicyId ,priorityID ));
				
			}
			// The grouped executors run through the implementation registered under
			// COMPLIANCE_ANALYSIS_SCHEDULE_EXECUTOR_IMPL, and percentage analysis follows once
			// runAnalysis returns.
			ComplianceAnalysisScheduleExecutor impl = (ComplianceAnalysisScheduleExecutor) ObjectFactory.getInstance().getImpl("COMPLIANCE_ANALYSIS_SCHEDULE_EXECUTOR_IMPL");
			impl.runAnalysis(schedules,compliancePolicyId);
			
			if (compliancePolicyId != null) {
				ComplianceHandler.percentageAnalysis(compliancePolicyId, isCustomCompliance, true);
			}
			
	}
	
	/** initiate analysis after existing analysis is completed.
	 * 
	 * @param compliancePolicyId
	 * @param isCustomCompliance
	 * @param scheduleInclusionCriteria
	 * @throws Exception
	 */
	public synchronized static boolean initiateAnalysisInSequence(Long compliancePolicyId, boolean isCustomCompliance,JSONArray scheduleInclusionCriteria,Long exportID) throws Exception
	{	
		// Returns true when a run was started, either at once or after the active one ended.
		// Returns false when the wait timed out, and then nothing is started. After a start, the
		// export status is set to INITIALIZING, and the loading message is set only for a non-null
		// exportID.
		LOGGER.log(Level.INFO, "Checking running Schedule Status for PolicyID {0}", compliancePolicyId);

		if (isAnalysisRunning(compliancePolicyId, isCustomCompliance))		
	{
			LOGGER.log(Level.INFO, "Already an Analysis is Running for PolicyID {0}, Waiting for it to Complete", compliancePolicyId);
			boolean waitStatus = waitTillAnalysisCompletes(compliancePolicyId, isCustomCompliance);
			if (waitStatus) 
			{
				LOGGER.log(Level.INFO, "Existing running analysis was completed , Initiating new analysis for {0} with criteria {1}", new Object[] { compliancePolicyId, scheduleInclusionCriteria });
				initiateAnalysisSchedules(compliancePolicyId, isCustomCompliance, scheduleInclusionCriteria);
				ObjectFactory.getInstance().getExportAdapter().updateExportStatus(exportID, "INITIALIZING");
				if(exportID!=null)
				{
					ComplianceHandler.setExportLoadingMessage(exportID, "ads.compliance.running_analysis");
				}
				return true;
				}
			return false;
			}
		else
		{
			LOGGER.log(Level.INFO, "Initiating new analysis for {0} with criteria {1}", new Object[] { compliancePolicyId, scheduleInclusionCriteria });
			initiateAnalysisSchedules(compliancePolicyId, isCustomCompliance, scheduleInclusionCriteria);
			ObjectFactory.getInstance().getExportAdapter().updateExportStatus(exportID, "INITIALIZING");
			if(exportID!=null)
			{
				ComplianceHandler.setExportLoadingMessage(exportID, "ads.compliance.running_analysis");
			}
			return true;
			}
			
	}
	/** Waits till the running Analysis Completes
	 * @param compliancePolicyId
	 * @param isCustomCompliance
	 * @throws DataAccessException
	 * @throws InterruptedException
	 */
	public synchronized static boolean waitTillAnalysisCompletes(Long compliancePolicyId, boolean isCustomCompliance) 
		throws DataAccessException , InterruptedException
	{
		// Polls every 5 seconds while a run is active. The limit check comes before each sleep and
		// uses a strict less-than. With the default 600000 the wait returns false only once 605000
		// has built up and the run is still active, after 121 sleeps. A non-numeric property value
		// makes parseLong throw.
		long maxWaitThreshold = Long.parseLong( ObjectFactory.getServiceProperty( "ads.compliance.analysis.schedule.max_threshold", "600000" ) );
		long currentWaitTime = 0;
		while( isAnalysisRunning( compliancePolicyId, isCustomCompliance ) ) 
		{
			if (maxWaitThreshold < currentWaitTime) 
			{
				LOGGER.log(Level.INFO, "Analysis Running for policyID {0}, exceeded max threshold marking as failed", compliancePolicyId);
				return false;
			}
			else
			{
				LOGGER.log( Level.INFO, "Analysis Running for policyID {0}, so going to wait for 5 seconds", compliancePolicyId );
				Thread.sleep(5000);
				currentWaitTime = currentWaitTime + 5000;
			}
		}
		LOGGER.log( Level.INFO, "Analysis Wait for policyID {0} Completed", compliancePolicyId );
		return true;
		
	}
	/** Checks whether Any analysis is running
	 * @param compliancePolicyId
	 * @param isCustomCompliance
	 * @return boolean
	 * @throws DataAccessException
	 */
	public synchronized static boolean isAnalysisRunning(Long compliancePolicyId, boolean isCustomCompliance)throws DataAccessException
	{
		// True only when the history scan reached a STARTED or RUNNING row.
		return getScheduleDetails( compliancePolicyId, isCustomCompliance ).get( "SCHEDULE_STATUS" ).equals("RUNNING");
	}
}
