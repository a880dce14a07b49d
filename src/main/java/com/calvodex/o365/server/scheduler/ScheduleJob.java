/*
 * Tracks one scheduled run as a job, keeping counters of exported, succeeded and failed items
 * against a total, and serializing them with the base job fields. The running constructor starts
 * it, a caller sets the total, and the counters are bumped as items end; isFinished reports when
 * successes plus failures reach the total. toJson adds a localized title, account name and message
 * when a resource bundle is given, and the raw total when it is not; fromJson reads the same keys
 * back. Failure details are looked up by the audit id.
 */
package com.calvodex.o365.server.scheduler;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleJob extends Job
{
	private Long scheduleId = null;
	private Long auditId = null;
	private int totalCount = 0;
	private int successCount = 0;
	private int failureCount = 0;
	private int exportedCount = 0;

	public ScheduleJob()
	{
		super();
	}

	/**
	 * Sets the module to "SCHEDULE" and starts the job running; a true isHidden hides it at once.
	 * isHidden is a Boolean unboxed in the if, so passing null throws NullPointerException.
	 */
	public ScheduleJob(String name, Long scheduleId, Long userId, Long accountId, Long auditId, Boolean isHidden, boolean isUserGenerated)
	{
		super(userId, accountId, name);
		this.scheduleId = scheduleId;
		this.auditId = auditId;
		this.module = "SCHEDULE";
		this.isUserGenerated = isUserGenerated;
		setRunning(true);

		if(isHidden)
		{
			hideJob();
		}
	}

	@Override
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf)
	{
		JSONObject job = super.toJson(rb, sdf);
		try
		{
			job.put("SCHEDULE_ID", scheduleId);
			job.put("AUDIT_ID", auditId);
			job.put("EXPORTED_COUNT", exportedCount);
			job.put("SUCCESS_COUNT", successCount);
			job.put("FAILURE_COUNT", failureCount);
			job.put("SCHEDULE", true);
			job.put("MODULE_DISPLAY_NAME", "o365.jobs.module_schedule");

			// Only the branch without a bundle writes TOTAL_COUNT, so JSON built for display comes
			// back through fromJson with a total of 0.
			if(rb != null)
			{
				// An accountId of null or -1 gives no account name; otherwise the name comes from
				// the cached account's O365_ACCOUNT field, lower-cased.
				String accountName = (accountId == null || accountId.longValue() == -1L) ? null : Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null);
				job.put("ACCOUNT_NAME", accountName != null ? accountName.toLowerCase() : null);

				// The title key depends on hasError, with the localized job name as its argument;
				// a null name is passed through as null.
				String task = hasError ? "o365.jobs.btm_schedule_fail" : "o365.jobs.btm_schedule_success";
				job.put("TITLE", rb.handleGetObject(task, new String[]{name != null ? rb.getString(name) : name}));

				// The message is treated as a bundle key only for a failed job; otherwise the raw
				// message, possibly null, is stored.
				job.put("UNIQUE_ID", hasError && message != null ? rb.getString(message) : message);
			}
			else
			{
				job.put("TOTAL_COUNT", totalCount);
			}
		}
		catch(JSONException e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return job;
	}

	@Override
	public void fromJson(JSONObject json)
	{
		if(json == null)
		{
			return;
		}
		super.fromJson(json);
		// Missing ids stay null while missing counts become 0.
		scheduleId = json.optLongObject("SCHEDULE_ID", null);
		auditId = json.optLongObject("AUDIT_ID", null);
		totalCount = json.optInt("TOTAL_COUNT");
		successCount = json.optInt("SUCCESS_COUNT");
		failureCount = json.optInt("FAILURE_COUNT");
		exportedCount = json.optInt("EXPORTED_COUNT");
	}

	@Override
	public void notifyError(Set<String> errors)
	{
	}

	@Override
	protected void printJobStatus()
	{
	}

	/**
	 * Only a positive failure count sets the error flag; zero or less never clears one already
	 * set.
	 */
	public void updateErrorStatus(int failure)
	{
		if(failure > 0)
		{
			hasError = true;
		}
	}

	@Override
	public JSONObject getFailureDetails()
	{
		JSONObject details = new JSONObject();
		try
		{
			JSONObject result = ScheduleHandler.getScheduleJobDetails(auditId);
			details.put("DETAILS", result);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return details;
	}

	@Override
	public void completeJob()
	{
		super.completeJob();
	}

	public void increaseSuccessCount()
	{
		successCount++;
	}

	public void decreaseSuccessCount()
	{
		successCount--;
	}

	public void increaseFailureCount()
	{
		failureCount++;
	}

	public void increaseExportCount()
	{
		exportedCount++;
	}

	public int getTotalCount()
	{
		return totalCount;
	}

	public void setTotalCount(int count)
	{
		totalCount = count;
	}

	public int getSuccessCount()
	{
		return successCount;
	}

	public int getFailureCount()
	{
		return failureCount;
	}

	public int getExportedCount()
	{
		return exportedCount;
	}

	/**
	 * For example, total 10 with 7 successes and 3 failures is finished; exported items are not
	 * counted. A total of 0 with no counts is finished at once.
	 */
	public boolean isFinished()
	{
		return totalCount == successCount + failureCount;
	}
}
