/*
 * Scheduled task that applies saved license-management rules: it loads the O365ManageLicenseConfig
 * row for the task's schedule id, builds criteria from its filter parameters against a user or
 * mailbox report, marks matching users unmanaged and then managed, and records LICENSE_MANAGED for
 * the account. The module map is refreshed before each run. A failure sets the task's audit
 * message and is rethrown as TaskExecutionException, so the engine sees the run as failed.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseManagementTask implements Task
{
	private static Logger logger = Logger.getLogger("O365Logger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			Long scheduleId = taskContext.getScheduleID();
			logger.log(Level.INFO, "ManageLicense Task - Starting.....");
			HDTAuthHandler.getDefaultADSResourceBundle();
			LicenseManager.getInstance().updateModulesMap();
			runNow(scheduleId);
		}
		catch(Exception e)
		{
			String message = e.getMessage();
			// A failure with no message gets a localized generic text as its audit message; the
			// thrown TaskExecutionException still carries the null message.
			if(message == null)
			{
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
				taskContext.setAuditStatusMessage(rb.getString("o365.admin.license.taskScheduling.license_failed_text"));
			}
			else
			{
				taskContext.setAuditStatusMessage(e.getMessage());
			}
			throw new TaskExecutionException(e.getMessage());
		}
		logger.log(Level.INFO, "ManageLicense Task - Ending.....");
	}


	public void stopTask() throws TaskExecutionException
	{

	}

	public static void runNow(Long scheduleId) throws Exception
	{
		try
		{
			// Only the first matching config row is used; with none, the method does nothing and
			// LICENSE_MANAGED is not set.
			Criteria paramCriteria = new Criteria(Column.getColumn("O365ManageLicenseConfig", "SCHEDULE_ID"), scheduleId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", paramCriteria);
			if(!dataObject.isEmpty())
			{
				Row scheduleRow = dataObject.getFirstRow("O365ManageLicenseConfig");
				Long accId = (Long) scheduleRow.get("O365_ACCOUNT_ID");

				// FILTER_PARAMS holds JSON text with optional ML_ and UML_ container and
				// custom-criteria keys.
				String filterParams = scheduleRow.get("FILTER_PARAMS").toString();

				JSONObject params = new JSONObject(filterParams);
				Criteria manageCrit = null;
				String reportName;

				String tableName = ManageLicenseHandler.getTableName();

				// A users table maps to CUSTOM_ALL_USERS when any mailbox rows exist and to
				// ALL_USERS otherwise; any other table maps to O365_MAILBOXES. Criteria are built
				// against that report's columns.
				if(tableName.equalsIgnoreCase("O365Users"))
				{
					if(DBUtil.getCount("O365Mailboxes", null) > 0)
					{
						reportName = "CUSTOM_ALL_USERS";
					}
					else
					{
						reportName = "ALL_USERS";
					}
				}
				else
				{
					reportName = "O365_MAILBOXES";
				}
				Long reportId = ReportHandler.getReportId(reportName);

				DataObject columns = ReportsActionHandler.getReportColumnsDO(reportId);

				// The unmanage pass runs before the manage pass, so for a user matched by both,
				// the manage update is applied last.
				if(params.has("UML_CONTAINER"))
				{
					// With a custom criteria string the criteria come from formCriteria, which is
					// not given the account id; otherwise getFilterCriteria builds them for this
					// account.
					if(params.has("UML_CUSTOM_CRIT"))
					{
						manageCrit = ReportsActionHandler.formCriteria(reportId, params.getJSONArray("UML_CONTAINER"), columns, params.optString("UML_CUSTOM_CRIT", null));
					}
					else
					{
						manageCrit = ReportsActionHandler.getFilterCriteria(reportId, null, accId, params.getJSONArray("UML_CONTAINER"), columns);
					}
					logger.log(Level.FINE, "ManageLicense Task - unmanege crit " + manageCrit);
					ManageLicenseHandler.updateUsersStatus(accId, false, null, tableName, manageCrit);
				}

				if(params.has("ML_CONTAINER"))
				{
					if(params.has("ML_CUSTOM_CRIT"))
					{
						manageCrit = ReportsActionHandler.formCriteria(reportId, params.getJSONArray("ML_CONTAINER"), columns, params.optString("ML_CUSTOM_CRIT", null));
					}
					else
					{
						manageCrit = ReportsActionHandler.getFilterCriteria(reportId, null, accId, params.getJSONArray("ML_CONTAINER"), columns);
					}
					logger.log(Level.FINE, "ManageLicense Task - manege crit " + manageCrit);
					ManageLicenseHandler.updateUsersStatus(accId, true, null, tableName, manageCrit);
				}


				// Set after the passes even when neither container key is present.
				ProductHandler.setParam("LICENSE_MANAGED", accId, null, "true");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
			// Only the message is kept, so executeTask sees a plain Exception whatever the
			// original type was.
			throw new Exception(e.getMessage());
		}
	}
}
