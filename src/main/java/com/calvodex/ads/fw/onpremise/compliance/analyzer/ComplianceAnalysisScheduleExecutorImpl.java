/*
 * Starts a compliance analysis schedule by queuing tasks on a shared thread pool and returns
 * without waiting for them. The first ScheduleThread gets the whole scheduler data and no single
 * schedule. Then each independent schedule gets its own task with null scheduler data, and every
 * task carries the policy id.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.ComplianceAnalysisScheduleExecutor;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceAnalysisScheduleData;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceAnalysisScheduleExecutorImpl implements ComplianceAnalysisScheduleExecutor {

	/**
	 * Static, so all instances share one pool with one thread per available processor (for
	 * example, 8 threads on 8 cores). Further tasks wait in the queue, and tasks may finish in any
	 * order.
	 */
	public static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	
	private static final Logger LOGGER = Logger.getLogger(ComplianceAnalysisScheduleExecutorImpl.class.getName());

	@Override
	public void runAnalysis(ComplianceSchedulerData complianceSchedulerData, Long compliancePolicyId) {

		LOGGER.log(Level.INFO, "Initiating Compliance Analysis Schedule | Policy ID : {0}",new Object[] { compliancePolicyId });

		// The returned Future is not kept, so this method neither waits for the task nor sees its
		// outcome.
		EXECUTOR_SERVICE.submit(new ScheduleThread(null, compliancePolicyId, complianceSchedulerData));

		// With an empty independent schedule list, only the first task is submitted.
		for (int i = 0; i < complianceSchedulerData.getIndependentScheduleList().size(); i++) {
			ComplianceAnalysisScheduleData complianceAnalysisScheduleData = complianceSchedulerData.getIndependentScheduleList().get(i);

			EXECUTOR_SERVICE.submit(new ScheduleThread(complianceAnalysisScheduleData, compliancePolicyId, null));
		}
	}
}
