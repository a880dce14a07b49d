package com.calvodex.o365.server.management;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job that tracks one management task execution over its input objects: how many there are and
 * how many succeeded, failed or wait for a later (timer) run.
 */
public class ManagementJob extends Job {

	protected Long taskId = null;
	protected Long taskExecutionId = null;
	/**
	 * All counts start at 0 and are guarded by this job's lock through the synchronized methods.
	 */
	protected Long total = 0L;
	protected Long successCount = 0L;
	protected Long errorCount = 0L;
	protected Long futureCount = 0L;

	public ManagementJob() {
	}

	public ManagementJob(String taskTitle, Long userId, Long accountId, Long taskId, Long taskExecutionId, Boolean isUserGenerated) {
		super(userId, accountId, taskTitle);
		this.taskId = taskId;
		this.taskExecutionId = taskExecutionId;
		// A null value is treated as false.
		this.isUserGenerated = Boolean.TRUE.equals(isUserGenerated);
		this.module = "MANAGEMENT";
		// An unsupported module only hides the job; the counts are still kept.
		if (!JobManager.isModuleSupported(module)) {
			hideJob();
		}
	}

	public Long getTaskId() {
		return taskId;
	}

	public Long getTaskExecutionId() {
		return taskExecutionId;
	}

	/**
	 * Setting the total does not advance the base job's count. Only the increase methods do.
	 */
	public synchronized void setTotal(Long total) {
		this.total = total;
	}

	public synchronized Long getTotal() {
		return total;
	}

	public synchronized void increaseSuccessCount() {
		successCount++;
		// Each outcome also advances the base job's count.
		increaseCount();
	}

	public synchronized void increaseErrorCount() {
		errorCount++;
		increaseCount();
	}

	public synchronized void increaseErrorCount(Long count) {
		// A null, zero or negative count is ignored.
		if (count != null && count > 0) {
			errorCount += count;
			increaseCount(count);
		}
	}

	/** One more object waits for a later run of the task (a flow timer). */
	public synchronized void increaseWaitingCount() {
		// Waiting objects advance the base job's count like finished ones.
		futureCount++;
		increaseCount();
	}

	public synchronized Long getSuccessCount() {
		return successCount;
	}

	public synchronized Long getErrors() {
		return errorCount;
	}

	public synchronized Long getFutureCount() {
		return futureCount;
	}

	@Override
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
		JSONObject job = super.toJson(rb, sdf);
		try {
			job.put("MODULE_DISPLAY_NAME", "o365.jobs.module_management");
			// These keys match what fromJson reads, so a saved job reads back.
			job.put("TOTAL", total);
			job.put("SUCCESS_COUNT", successCount);
			job.put("FAILED_COUNT", errorCount);
			job.put("WAITING_COUNT", futureCount);
			// The ids are included only when no resource bundle is given.
			if (rb == null) {
				job.put("TASK_ID", taskId);
				job.put("TASK_EXECUTION_ID", taskExecutionId);
			}
		} catch (JSONException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return job;
	}

	@Override
	public void fromJson(JSONObject json) {
		// A null json leaves the job unchanged, base fields included.
		if (json == null) {
			return;
		}
		super.fromJson(json);
		// Missing ids become null, and missing counts become 0.
		taskId = json.optLongObject("TASK_ID", null);
		taskExecutionId = json.optLongObject("TASK_EXECUTION_ID", null);
		total = json.optLong("TOTAL", 0L);
		successCount = json.optLong("SUCCESS_COUNT", 0L);
		errorCount = json.optLong("FAILED_COUNT", 0L);
		futureCount = json.optLong("WAITING_COUNT", 0L);
	}

	/** The counts of the execution and the errors recorded for it. */
	@Override
	public JSONObject getFailureDetails() {
		JSONObject details = new JSONObject();
		JSONObject status = new JSONObject();
		status.put("TOTAL", total);
		status.put("SUCCESS_COUNT", successCount);
		status.put("FAILED_COUNT", errorCount);
		status.put("WAITING_COUNT", futureCount);
		JSONArray errors = new JSONArray();
		for (String error : readErrors()) {
			// Null errors are left out of the list.
			if (error != null) {
				errors.put(new JSONObject().put("STATUS", error));
			}
		}
		details.put("STATUS", status);
		details.put("ERRORS", errors);
		return new JSONObject().put("DETAILS", details);
	}

	@Override
	public void notifyError(Set<String> errors) {
	}

	@Override
	protected void printJobStatus() {
		logger.log(Level.INFO, "Completing management task : " + getName() + " , Task Id - " + taskId + " , Execution Id - " + taskExecutionId
				+ " , Account ID - " + accountId + " , Total - " + total + " , Success - " + successCount + " , Failed - " + errorCount
				+ " , Waiting - " + futureCount + (isHasError() ? " , Error - " + getMessage() : ""));
	}

	@Override
	public String toString() {
		return "ManagementJob{name=" + getName() + ", taskId=" + taskId + ", taskExecutionId=" + taskExecutionId + ", total=" + total
				+ ", success=" + successCount + ", failed=" + errorCount + ", waiting=" + futureCount + "}";
	}
}
