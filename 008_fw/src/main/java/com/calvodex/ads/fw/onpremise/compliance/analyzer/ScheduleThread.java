/*
 * Runs compliance analysis on its own thread, either for one schedule or for every dependent
 * schedule of a scheduler. The constructor only stores the inputs. When run starts, it uses the
 * single schedule if that is non-null and otherwise walks the scheduler's dependent list in order.
 * Each schedule's executor is initialised with the same policy id.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceAnalysisScheduleData;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerData;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread class to execute the given scheduler.
 */
class ScheduleThread extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(ScheduleThread.class.getName());
	ComplianceAnalysisScheduleData complianceAnalysisScheduleData;
	Long compliancePolicyId;
	ComplianceSchedulerData complianceSchedulerData;

	ScheduleThread(ComplianceAnalysisScheduleData complianceAnalysisScheduleData, Long compliancePolicyId, ComplianceSchedulerData complianceSchedulerData)
	{
		this.complianceAnalysisScheduleData = complianceAnalysisScheduleData;
		this.compliancePolicyId = compliancePolicyId;
		this.complianceSchedulerData = complianceSchedulerData;
	}

	@Override
	public void run()
	{
		// When the single schedule is null, complianceSchedulerData must be non-null, or the loop
		// below throws NullPointerException.
		if (complianceAnalysisScheduleData != null)
		{
			initiateAnalysis(complianceAnalysisScheduleData, compliancePolicyId);
		}
		else
		{
			for (int i = 0; i < complianceSchedulerData.getDependentScheduleList().size(); i++)
			{
				// Each dependent entry is cast, so an element of another type throws
				// ClassCastException and ends the thread, skipping the remaining schedules.
				initiateAnalysis((ComplianceAnalysisScheduleData) complianceSchedulerData.getDependentScheduleList().get(i), compliancePolicyId);
			}
		}
	}

	private void initiateAnalysis(ComplianceAnalysisScheduleData complianceAnalysisScheduleData, Long compliancePolicyId)
	{
		try
		{
			complianceAnalysisScheduleData.getComplianceScheduleExecutor().init(compliancePolicyId);
		}
		catch (Exception e)
		{
			// Marking the executor FAILED and logging keeps one failing schedule from stopping the
			// later dependent schedules in the loop.
			complianceAnalysisScheduleData.getComplianceScheduleExecutor().setComplete("FAILED");
			LOGGER.log(Level.SEVERE, "Exception occurred in Analysis Schedule | Impl Class : {0} | Trace : {1}", new Object[]{complianceAnalysisScheduleData.getComplianceScheduleExecutor().getClass().getSimpleName(), e});
		}
	}
}
