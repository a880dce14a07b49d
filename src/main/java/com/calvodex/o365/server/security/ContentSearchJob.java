package com.calvodex.o365.server.security;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.profiles.ReportProfileType;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job that tracks one content search run of a report profile (files or mails); a temporary search
 * is not shown in the jobs list.
 */
public class ContentSearchJob extends Job {

	private Long reportProfileId = null;
	private Long generationId = null;
	private boolean isTemporary = false;
	private ReportProfileType reportProfileType = null;

	public ContentSearchJob() {
	}

	public ContentSearchJob(String name, Long reportProfileId, Long userId, Long accountId, boolean isUserGenerated) {
		super(userId, accountId, name);
		this.reportProfileId = reportProfileId;
		this.module = "SECURITY";
		this.isUserGenerated = isUserGenerated;
		// If the job manager does not support the module, the job is hidden from the jobs list
		// from the start.
		if (!JobManager.isModuleSupported(module)) {
			hideJob();
		}
	}

	public Long getReportProfileId() {
		return reportProfileId;
	}

	public Long getGenerationId() {
		return generationId;
	}

	public void setGenerationId(Long generationId) {
		this.generationId = generationId;
	}

	public boolean isTemporary() {
		return isTemporary;
	}

	public void setTemporary(boolean isTemporary) {
		this.isTemporary = isTemporary;
		// Hiding is one-way here: setting false later does not show the job again.
		if (isTemporary) {
			hideJob();
		}
	}

	public ReportProfileType getReportProfileType() {
		return reportProfileType;
	}

	public void setReportProfileType(ReportProfileType reportProfileType) {
		this.reportProfileType = reportProfileType;
	}

	@Override
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
		JSONObject job = super.toJson(rb, sdf);
		try {
			// org.json drops a key put with a null value, so unset ids are absent from the JSON
			// rather than null.
			job.put("REPORT_PROFILE_ID", reportProfileId);
			job.put("GENERATION_ID", generationId);
			if (reportProfileType != null) {
				job.put("REPORT_PROFILE_TYPE", reportProfileType.getReportProfileType());
			}
		} catch (JSONException e) {
			logger.log(Level.INFO, "Exception in toJSON() ContentSearchJob: " + e.getMessage(), e);
		}
		return job;
	}

	@Override
	public void fromJson(JSONObject job) {
		// A null job leaves every field as it was.
		if (job == null) {
			return;
		}
		super.fromJson(job);
		reportProfileId = job.optLongObject("REPORT_PROFILE_ID", null);
		generationId = job.optLongObject("GENERATION_ID", null);
		// The type is read only when the key is present. Otherwise it is reset to null, as missing
		// ids are.
		reportProfileType = job.has("REPORT_PROFILE_TYPE") ? ReportProfileType.getReportProfileType(job.optInt("REPORT_PROFILE_TYPE")) : null;
	}

	@Override
	public JSONObject getFailureDetails() {
		return null;
	}

	@Override
	public void notifyError(Set<String> errors) {
	}

	@Override
	protected void printJobStatus() {
		logger.log(Level.INFO, "Completing Content Search : Report Profile Id - " + reportProfileId + " , Generation Id - " + generationId
				+ " , Account ID - " + accountId + " , Count - " + getCount() + " , Success - " + !isHasError()
				+ (isHasError() ? " , Error - " + getMessage() : ""));
	}
}
