/*
 * Runs one scheduled report when the task engine fires its schedule: it takes the audit id,
 * schedule id, optional run-now login and locale from the context, and loads the schedule's stored
 * details. If the scheduler module is licensed and the product is not in demo mode, the details,
 * with the login and locale added, go to ReportHandler.runScheduledReports. Otherwise
 * SchedulerHandler.enableDisableScheduler is called for the schedule and task.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerLicenseUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectedReportTask implements Task {
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adventnet.taskengine.Task#executeTask(com.adventnet.taskengine.TaskContext)
	 */
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		reportLogger.log(Level.INFO, "Scheduling the selected Report Task............");

		reportLogger.log(Level.INFO, "Executing the selected report task in the thread pool : " + taskContext.getPoolName());

		Row audit_row = taskContext.getAuditRow();

		// When AUDIT_ID holds a UniqueValueHolder rather than a Long, the audit id passed on is 0.
		Long auditId = audit_row.get("AUDIT_ID") instanceof UniqueValueHolder ? Long.valueOf(0L) : (Long) audit_row
		                .get("AUDIT_ID");

		System.out.println(" TASK getScheduleID : " + taskContext.getScheduleID() + ", for the Task ID :  "
		                + taskContext.getTaskID() + ", and the ID : " + taskContext.getID() + ", and the audit id is : "
		                + auditId);

		Long ScheduleId = taskContext.getScheduleID();
		Long runNowLoginId = (Long) taskContext.getUserObject();
		Locale locale = null;
		// The environment is used as the locale only when it is a Locale; instanceof is already
		// false for null.
		if (taskContext.getEnv() != null && taskContext.getEnv() instanceof Locale) {
			locale = (Locale) taskContext.getEnv();
		}
		try {
			Hashtable getScheduledReportsDetails = SchedulerUtil.getScheduledReportsDetails(ScheduleId);
			// The schedule owner's login id picks the resource bundle that the license check uses.
			Long loginId = (Long) getScheduledReportsDetails.get("loginId");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			boolean isLicensed = SchedulerLicenseUtil.isSchedulerModuleLicensed(rb);
			System.out.println("SelectedReportTask islicened " + isLicensed);
			Boolean isDemo = CommonUtil.isDemo();
			if (isLicensed && !isDemo) {
				// A null or 0 user object means no run-now login, so the key is left out of the
				// details.
				if (runNowLoginId != null && !runNowLoginId.equals(0L)) {
					getScheduledReportsDetails.put("RUN_NOW_LOGIN_ID", runNowLoginId);
				}
				if (locale != null) {
					getScheduledReportsDetails.put("LOCALE", locale);
				}
				ReportHandler.runScheduledReports(ScheduleId, auditId, getScheduledReportsDetails);
			}
			else {
				// not licensed or demo: disable the scheduler
				SchedulerHandler.enableDisableScheduler(ScheduleId, taskContext.getTaskID(), 4);
			}
		}
		catch (Exception e) {
			// Every exception is printed and swallowed, so the engine never receives a
			// TaskExecutionException from this method.
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adventnet.taskengine.Task#stopTask()
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		return "DailyReportTask";
	}

}
