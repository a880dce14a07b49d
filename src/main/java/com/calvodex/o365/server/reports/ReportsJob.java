/*
 * Tracks one run that generates a report or a dashboard graph, as a Job in the REPORTS module,
 * holding the report id, generation id, generation type and an optional export file path. toJson
 * and fromJson move this state to and from JSON. setGraph switches the job into dashboard mode,
 * which changes its module, link target and titles. Errors recorded on the job are stored as plain
 * message keys or as JSON strings, and parseReportErrorMsg turns them into localized text. When a
 * run ends, printJobStatus logs its timings and passes the count and duration to METrackHandler.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.metrack.METrackHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;
import com.calvodex.o365.server.util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsJob extends Job {

	private Long reportId = null;
	private String reportName = null; 
	private Long graphId = null;
	private Long graphModalType = null;
	private Long genId = null;
	private String filePath = null;
	private boolean isGraph = false;
	/**
	 * Null until it is set or restored by fromJson; in that case toJson writes a null
	 * GENERATION_TYPE.
	 */
	private ReportHandler.GenerationType generationType = null;
	/**
	 * Decides whether updateMETrack writes the FULL_SYNC columns or the DELTA_SYNC columns.
	 */
	private boolean isFullSync = false;
	
	public ReportsJob () {
	
	}

	public ReportsJob(String reportJobId, Long reportId, Long userId,
			Long accountId,Boolean isUserGenerated, Long genId,String reportName) {
		super(userId, accountId, reportJobId);
		this.reportId = reportId;
		this.isUserGenerated = isUserGenerated;
		this.genId = genId;
		this.module = "REPORTS";
		this.reportName = reportName;
		// A job for an unsupported module is still constructed, but hideJob hides it.
		if (!JobManager.isModuleSupported(module)) {
			hideJob();
		}
	}
	
	@Override
	protected void printJobStatus() {
		try {
			if (!isCompleted) {
				List<String> pendingReports = new ArrayList<>();
				// A null endTime marks a partial completion, so the log line also lists the names
				// of current-level and post-level jobs that have not finished.
				if (endTime == null) {
					if (getCurrentLevel() != null) {
						for (Job job : getCurrentLevel()) {
							if (!job.isCompleted()) {
								pendingReports.add(job.getName());
							}
						}
					}
					if (getPostLevel() != null) {
						for (Job job : getPostLevel()) {
							if (!job.isCompleted()) {
								pendingReports.add(job.getName());
							}
						}
					}
				}
				logger.log(
						Level.INFO,
						(endTime == null ? "Partially Completing Report : " : "Completing Report : ") + "Report Name - " + reportName + " , Report Display Name - "+getReportDisplayName()+", Report Id - " + reportId
								+ " , Account ID - " + accountId + " , Count - "
								+ super.getCount() + " , Success - "
								+ (!super.isHasError())
								+ (endTime != null ? " , Total time taken - "
										+ CommonUtil
												.getReadableTimeFormat(super.getEndTime()
														- super
																.getStartTime()) : "")
								+ (collectionStartTime != null ? " , Actual time taken - "
										+ CommonUtil
												.getReadableTimeFormat(super
														.getCollectionEndTime()
														- super
																.getCollectionStartTime())
										: "")
								+ " , Execution Start Time - "
								+ new Date(super.getStartTime())
								+ (endTime != null ? " , Execution End Time - "
										+ new Date(super.getEndTime()) : "")
								+ (collectionStartTime != null ? " , Collection Start Time - "
										+ new Date(super
												.getCollectionStartTime())
										: "")
								+ (" , Collection End Time - " + new Date(super
										.getCollectionEndTime()))
								+ (super.isHasError() ? " , Error - "
										+ super.getMessage() : "")
								+ (pendingReports.size() > 0 ? " , Dependent Running Reports - "
										+ pendingReports
										: ""));
				// Metrics are recorded only for a finished run, because updateMETrack uses both
				// the start time and the end time.
				if(endTime != null) {
					updateMETrack ();
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Unexpected error in logging completion stats", e);
		}
	}
	
	@Override
	public JSONObject toJson(ADSResourceBundle rb,SimpleDateFormat simpleDateFormat) {
		JSONObject job =super.toJson(rb, simpleDateFormat);
		try {
			job.put("REPORT_ID", reportId);
			job.put("FILE_PATH", filePath);
			if(isGraph) {
				job.put("LINK_TO","home");
				job.put("DASHBOARD",true);
				job.put("GRAPH_ID", graphId);
				job.put("MODEL_TYPE", graphModalType);
			}
			else {
				job.put("LINK_TO","reports.viewReport");
				job.put("MODEL_ID", reportId);
				job.put("REPORTS",true);
			}
			
			// MULTIPLE is true only when the job has an error and at least one dependency level
			// exists; an error with only a pre-level also counts.
			boolean isMultiple = this.hasError && (getPreLevel() != null || getCurrentLevel() != null || getPostLevel() != null);
			
			job.put("MULTIPLE", isMultiple);
			job.put("MODULE_DISPLAY_NAME", isGraph? "o365.jobs.module_dashboard": "o365.jobs.module_report");
			// With a resource bundle the JSON is localized for display. Without one, the raw
			// IS_GRAPH flag, generation type code and GEN_ID are written instead.
			if(rb != null) {
				String accountName = accountId != null && accountId!=-1? Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT",null): null;
				job.put("ACCOUNT_NAME", accountName != null ? accountName.toLowerCase() : null);
				job.put("MODULE",getModule());
				
				// strip the {{action ...}}{{/action}} markup from the message
				String errorMsg = message!= null? rb.getString(message).replaceAll("[{][{]action(.*)[{][{][/]action[}][}]",""):message;
				// The stripping above is greedy. For "Failed {{action a}}x{{/action}} then
				// {{action b}}y{{/action}}", all text from the first {{action to the last
				// {{/action}} is removed, leaving "Failed ". A single-error message is then
				// decoded with fetchedValue true, because the bundle lookup has already been done.
				if (!isMultiple && errorMsg != null) {
					errorMsg = parseReportErrorMsg(errorMsg, rb, true);
				}
				job.put("ERROR_MESSAGE",errorMsg);
				String displayName = name != null?rb.getString(name):"-";
				// TITLE chooses a success key or a failure key from hasError and isGraph, and
				// fills it with the localized job name, or "-" when no name is set.
				job.put("TITLE",rb.handleGetObject(this.hasError?(isGraph ? "o365.jobs.btm_graph_fail" :"o365.jobs.btm_report_fail"):(isGraph?"o365.jobs.btm_graph_success":"o365.jobs.btm_report_success"), new String[]{displayName}));
			}
			else {
				job.put("IS_GRAPH", isGraph);
				job.put(ReportConstants.GENERATION_TYPE, this.generationType != null?this.generationType.getGenerationType():null);
				job.put("GEN_ID", this.genId);
			}
		} catch (JSONException e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return job;
	}
	
	@Override
	public void fromJson(JSONObject json) {
		// A null JSON leaves every field unchanged.
		if(json == null) {
			return ;
		}
		super.fromJson(json);
		reportId = json.optLongObject("REPORT_ID", null);
		setGraph( json.optLongObject("GRAPH_ID", null) , json.optLongObject("MODEL_TYPE", null) );
		setGenId( json.optLongObject("GEN_ID", null) );
		// An absent GENERATION_TYPE is read as 0 by optInt before the code is mapped.
		generationType = ReportHandler.GenerationType.getGenerationType( json.optInt(ReportConstants.GENERATION_TYPE));
		filePath = json.optString("FILE_PATH", null);
	}

	@Override
	public String getModule () {
		return isGraph? "DASHBOARD": super.getModule();
	}
	
	public Long getReportId() {
		return reportId;
	}

	@Override
	public JSONObject getFailureDetails() {
		JSONObject object = new JSONObject();
		JSONArray errors = new JSONArray();
		
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
		// These errors are still raw, so fetchedValue false makes plain strings be looked up as
		// keys in the user's default bundle; null entries are skipped.
		for (String err : readErrors()) {
			if (err != null) {
				errors.put(new JSONObject().put("STATUS", parseReportErrorMsg(err, rb, false)));
			}
		}
		JSONObject details=new JSONObject();
		details.put("STATUS", new JSONObject());
		details.put("ERRORS", errors);
		object.put("DETAILS", details);
		
		return object;
	}

	@Override
	public void notifyError(Set<String> errors) {
		// Only the first notification rewrites the error into a partial-success message. Every
		// call sets the generation status to DEPENDENCY_FAILURE, with the set's string form as the
		// detail.
		if (!hasError) {
			checkPartialSuccessJob();
		}
		AbstractListener.setGenerationStatus(genId, "DEPENDENCY_FAILURE", errors.toString());	
	}

	public Long getGenId() {
		return genId;
	}

	public void setGenId(Long genId) {
		this.genId = genId;
	}

	public ReportHandler.GenerationType getGenerationType() {
		return generationType;
	}

	public void setGenerationType(ReportHandler.GenerationType generationType) {
		this.generationType = generationType;
	}
	
	public void downloadFile(HttpServletResponse response)throws Exception{
		File file=new File(filePath);
		// A missing or unreadable file raises FileNotFoundException carrying a message key, before
		// any response header is written.
		if(!file.exists() || !file.canRead()) {
			throw new FileNotFoundException("o365.exception.file_not_found");
		}
		// The export type, and with it the response headers, is chosen from the extension of the
		// file path.
		ReportExporter.ExportConstants.ExportType.getExportTypeFromExtension(filePath).setResponseHeader(response, filePath);
		Files.copy(file.toPath(), response.getOutputStream());
	}

	public void setGraph (Long graphId , Long graphModalType) {
		this.graphId = graphId;
		// isGraph depends on graphId alone, so a modal type given with a null graphId still leaves
		// the job as a report.
		this.isGraph = graphId !=null;
		this.graphModalType = graphModalType;
	}
	
	/**
	 * With errors recorded, a failed current-level or post-level job replaces the error with a
	 * partial success JSON message; at most one is set per level. Either level may be null here.
	 */
	public void checkPartialSuccessJob() {
		if (readErrors().size() > 0) {
			if (getCurrentLevel() != null) {
				for (Job job : getCurrentLevel()) {
					if (job.isHasError()) {
						// The message has the form {"REPORT_NAME": name, "PARTIAL_SUCCESS_ERROR":
						// "o365.reports.error.partial_success"}, which parseReportErrorMsg
						// decodes. If both levels have failures, the second setError writes the
						// same text.
						this.setError(new JSONObject().put(ReportConstants.REPORT_NAME,getName()).put("PARTIAL_SUCCESS_ERROR", "o365.reports.error.partial_success").toString(), true);
						break;
					}
				}
			}
			if (getPostLevel() != null) {
				for (Job job : getPostLevel()) {
					if (job.isHasError()) {
						this.setError(new JSONObject().put(ReportConstants.REPORT_NAME,getName()).put("PARTIAL_SUCCESS_ERROR", "o365.reports.error.partial_success").toString(), true);
						break;
					}
				}
			}
		}
	}

	public String parseReportErrorMsg(String errorMsg, ADSResourceBundle rb, Boolean fetchedValue) {
		
		JSONObject errorObj = null;
		// A message that parses as JSON is decoded. REPORT_NAME is localized first. Then either
		// the PARTIAL_SUCCESS_ERROR key is formatted with that name, or the ERROR key is localized
		// and placed with the name into o365.reports.dependency_error_msg. If REPORT_NAME is
		// missing, or ERROR is missing in the second case, getString throws JSONException.
		if ((errorObj = JSONUtil.parseToJSONObject(errorMsg)) != null) {
			String reportName = rb.getString(errorObj.getString(ReportConstants.REPORT_NAME));
			if (errorObj.has("PARTIAL_SUCCESS_ERROR")) {
				errorMsg = rb.handleGetObject(errorObj.getString("PARTIAL_SUCCESS_ERROR"), new String[] { reportName });
			} else {
				errorMsg = rb.getString(errorObj.getString("ERROR"));
				errorMsg = rb.handleGetObject("o365.reports.dependency_error_msg", new String[] { errorMsg, reportName });
			}
		} else if (!fetchedValue) {
			errorMsg = rb.getString(errorMsg);
		}
		
		return errorMsg;
	}
	
	public boolean isFullSync () {
		return isFullSync;
	}

	public void setFullSync (boolean fullSync) {
		this.isFullSync = fullSync;
	}
	
	public void updateMETrack () {
		try {
			// The duration is the time in milliseconds from start to end; for example, a start of
			// 1000 and an end of 61000 give 60000.
			Long durationMilliSeconds = getEndTime() - getStartTime();
			Long objectCount = getCount();
			METrackHandler.getInstance().updateReportRow(reportId, new Function<Row, Row> () {
				@Override
				public Row apply(Row row) {
					if (isFullSync()) {
						row.set("FULL_SYNC_OBJECT_COUNT", objectCount);
						row.set("FULL_SYNC_DURATION", durationMilliSeconds);
					} else {
						row.set("DELTA_SYNC_OBJECT_COUNT", objectCount);
						row.set("DELTA_SYNC_DURATION", durationMilliSeconds);
					}
						
					return row;
				}
			});
		} catch (Exception e) {
			// Metric failures are logged at FINE and never reach the caller.
			logger.log(Level.FINE, "Exception while updating success object count and duration in report metrack -> " + e.getMessage(), e);
		}
	}
	
	public String getReportDisplayName () {
		try {
			// Uses the en_US bundle for log text, and any failure falls back to the raw job name.
			return getReportDisplayName(I18N.getInstance().getBundle(I18NUtil.getLocale("en_US")));
		} catch (Exception e) {
			logger.log(Level.FINEST, "Exception while getting report display name: ", e);
		}
		return getName();
	}
	
	public String getReportDisplayName (ADSResourceBundle rb) {
		String reportDisplayName = getName();
		try {
			// The job name serves as both the bundle key and the fallback, and it is returned
			// unchanged when rb is null or does not contain the key.
			if (rb != null && rb.containsKey(reportDisplayName)) {
				reportDisplayName = rb.getString(reportDisplayName);
			} 
		} catch (Exception e) {
			logger.log(Level.FINEST, "Exception while getting report display name: ", e);
		}
		return reportDisplayName;
	}
	
}
