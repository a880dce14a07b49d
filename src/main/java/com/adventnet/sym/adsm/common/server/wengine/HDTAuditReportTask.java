/*
 * Scheduled task that runs a helpdesk technician audit report for the schedule that fired it. It
 * reads the scheduler's settings, works out a from/to time window, and passes these to
 * ReportHandler.runAuditReports. In demo mode, or when no technician is available, it changes the
 * scheduler through SchedulerHandler instead of running the report.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.AuditSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HDTAuditReportTask implements Task {
	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		reportLogger.log(Level.INFO, "Scheduling the HDT Audit Report Task............");
		// The schedule ID selects the stored scheduler details, so one class serves every HDT
		// audit schedule.
		Long scheduleId = taskContext.getScheduleID();
		System.out.println("Schedule ID : " + scheduleId + " Task id : " + taskContext.getTaskID());
		try {
			Hashtable schedulerDetails = AuditSchedulerUtil.getAuditSchedulerDetails(scheduleId);
			String schedulerName = (String) schedulerDetails.get("SCHEDULER_NAME");
			schedulerName = CommonUtil.replaceFolderSplChars(schedulerName);
			Long loginId = (Long) schedulerDetails.get("LOGIN_ID");
			String timePeriod = (String) schedulerDetails.get("TIME_PERIOD");

			long fromTime = 0L;
			long toTime = 0L;
			new SimpleDateFormat("yyyyMMdd");
			Calendar cal = Calendar.getInstance();
			long currentTime = System.currentTimeMillis();

			// For "customPeriod", missing START_DATE or END_DATE values fall back to the current
			// time from the Calendar.
			if (timePeriod.equalsIgnoreCase("customPeriod")) {
				Long startDate = (Long) schedulerDetails.get("START_DATE");
				Long toDate = (Long) schedulerDetails.get("END_DATE");

				if (startDate != null) {
					fromTime = startDate.longValue();
				} else {
					fromTime = cal.getTime().getTime();
				}
				if (toDate != null) {
					toTime = toDate.longValue();
				} else
					toTime = cal.getTime().getTime();
				// Adds 86,400,000 ms, one day. An END_DATE at the start of a day therefore extends
				// the window to the start of the next day.
				toTime += 86400000;
			} else {
				// Any other TIME_PERIOD is parsed as a millisecond span that ends now. For
				// example, "604800000" gives the last seven days, and a non-numeric value throws
				// and is only printed.
				Long periodMillsec = Long.valueOf(timePeriod);
				fromTime = currentTime - periodMillsec.longValue();
				toTime = currentTime;
			}

			String attachmentType = (String) schedulerDetails.get("ATTACHMENT_TYPE");
			String mailFormat = (String) schedulerDetails.get("MAILING_FORMAT");
			ArrayList techList = (ArrayList) schedulerDetails.get("TECHNICIANS");
			ArrayList mailIds = (ArrayList) schedulerDetails.get("EMAIL_ADDRESS");
			String fileDir = (String) schedulerDetails.get("FILE_SERVER_PATH");
			Boolean isDemo = CommonUtil.isDemo();
			boolean isAdmpTechAvailable = CommonUtil.isAdmpTechAvailable();
			// In demo mode or without an available technician, no report runs and the scheduler is
			// changed for this schedule and task ID instead.
			if ((isDemo.booleanValue()) || (!isAdmpTechAvailable)) {
				SchedulerHandler
						.enableDisableScheduler(scheduleId, taskContext.getTaskID(), 4);
			} else {
				ReportHandler.runAuditReports(schedulerName, scheduleId, loginId, fromTime, toTime, techList, mailIds,
						fileDir, attachmentType, mailFormat);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void stopTask() throws TaskExecutionException {
	}

}
