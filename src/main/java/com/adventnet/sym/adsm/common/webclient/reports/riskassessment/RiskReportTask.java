/*
 * Scheduled task that runs the daily risk report schedule, but only when risk assessment is
 * licensed.
 */
package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RiskReportTask implements Task{
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try
		{
			if(RiskReportUtil.isRALicensed()){
				reportLogger.log(Level.INFO, "Scheduling the RiskReport Task............");
				reportLogger.log(Level.INFO, "Executing the RiskReport Task in the thread pool : "+taskContext.getPoolName());
				RiskReportHandler.getInstance().runDailySchedule();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Empty, so a stop request has no effect from this class.
	 */
	public void stopTask() throws TaskExecutionException {
		
	} 

}
