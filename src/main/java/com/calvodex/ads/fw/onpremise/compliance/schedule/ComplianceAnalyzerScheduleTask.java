/*
 * Task-engine task for the shared compliance analyzer schedule. Each run asks ComplianceHandler
 * whether demo mode handles RUN_COMPLIANCE_ANALYSIS and, only if not, starts the analysis
 * schedules through ComplianceSchedulerUtil. Failures are logged at SEVERE rather than rethrown.
 */
package com.calvodex.ads.fw.onpremise.compliance.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerUtil;
import com.calvodex.ads.fw.common.compliance.reporter.handler.ComplianceHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ComplianceAnalyzerScheduleTask implements Task{

	private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerScheduleTask.class.getName());
	@Override
	public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
		LOGGER.log(Level.INFO, "Compliance Analyzer common schedule starts for syncing data required for Rules");
		try {
			// A new ResponseBuilder is passed and never read afterwards; a true result skips the
			// analysis for this run.
			if (!ComplianceHandler.handleDemoMode(null, "RUN_COMPLIANCE_ANALYSIS", new ResponseBuilder())) {
				ComplianceSchedulerUtil.initiateAnalysisSchedules(null, false, null);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while running compliance analyzer common schedule", e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}

}
