/*
 * Tracks one audit profile run as a job, deciding at construction whether it is hidden and
 * rendering it to JSON either for display, when a resource bundle is given, or for storage, when
 * it is not. A process-wide show flag is read lazily from the execution policy's SHOW_PROFILE_JOB
 * entry and cached in a static field until it is reset or toggled. fromJson restores the profile
 * id and collection start time that the storage form writes, and printJobStatus logs the timings
 * once the job ends.
 */
package com.calvodex.o365.server.profiles;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.util.CommonUtil;
import com.calvodex.o365.server.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileJob extends Job {
	
	/**
	 * Null means not yet loaded; getShowJob fills it and resetShowJob clears it so the next read
	 * goes back to the policy.
	 */
	private static Boolean showJob=null;
	private Long profileId = null;
	private Long collectionStartTime;
	private String profileName = null; 
	
	public ProfileJob(){
	}
	
	public ProfileJob(String name, Long profileId, Long userId, Long accountId, boolean triggeredByReport, boolean isUserGenerated, String profileName){
		super(userId, accountId, name);
		this.profileId = profileId;
		this.module = "AUDIT";
		this.isUserGenerated = isUserGenerated;
		this.profileName = profileName;
		
		// A job is hidden when the AUDIT module is unsupported, when a report triggered the run,
		// or when the show flag is off.
		if(!JobManager.isModuleSupported(module) || triggeredByReport || !getShowJob()) {
			hideJob();
		}
	}
	
	public static Boolean getShowJob() {
		if(showJob == null) {
			try {
				showJob = ProductHandler.getExecutionPolicy().optBoolean("SHOW_PROFILE_JOB", false);
			}
			catch(Exception ex) {
				// A policy read failure caches false, so later calls do not retry until
				// resetShowJob is called.
				showJob = false;
				logger.log(Level.INFO, "ProfileJob showJOB error", ex);
			}
		}
		return showJob;
	}
	
	public static void resetShowJob() {
		showJob = null;
	}
	
	public static Boolean toggleShowJob() throws Exception {
		// Flips the cached value, loading it first if needed, then persists it by rewriting the
		// whole execution policy file.
		showJob = !getShowJob();
		JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
		executionPolicy.put("SHOW_PROFILE_JOB", showJob);
		FileUtil.writeToFile(ProductHandler.getExecutionPolFilePath(), executionPolicy.toString());
		return showJob;
	}

	@Override
	public JSONObject toJson(ADSResourceBundle rb,SimpleDateFormat sdf){
		JSONObject job = super.toJson(rb, sdf);
		try {
			job.put("PROFILE_ID", profileId);
			job.put("AUDIT_PROFILE", true);
			job.put("MODULE_DISPLAY_NAME", "o365.jobs.module_audit");
			// With a bundle the output is for display; without one it carries
			// COLLECTION_START_TIME, which fromJson reads back.
			if(rb != null) {
				// A null account id or -1 skips the cache lookup and gives a null ACCOUNT_NAME.
				JSONObject account = accountId != null && accountId != -1L ? Office365Handler.getAccountsCache(accountId) : null;
				String accountName = account != null ? account.optString("O365_ACCOUNT",null) : null;
				job.put("ACCOUNT_NAME", accountName != null ? accountName.toLowerCase() : null);

				String name = this.name;
				job.put("TITLE", rb.handleGetObject(hasError? "o365.jobs.btm_search_profile_fail":"o365.jobs.btm_search_profile_success",new String[]{name != null ? rb.getString(name) : name}));

				// On error the message key is resolved and everything from the first {{action to
				// the last {{/action}} is cut, so "Failed {{action}}Retry{{/action}}" becomes
				// "Failed "; an error with a null message stays null, and success uses the
				// localized success text.
				String summaryMessage = hasError?
						message != null?
								rb.getString(message).replaceAll("[{][{]action(.*)[{][{][/]action[}][}]", ""):message
								: (rb.handleGetObject("o365.common.text.success").toString());

				job.put("ERROR_MESSAGE", summaryMessage);
			} else {
				job.put("COLLECTION_START_TIME", collectionStartTime);
			}
		} catch(JSONException e) {
			logger.log(Level.INFO,"Exception in toJSON() ProfilesJOB: "+e.getMessage(), e);
		}
		return job;
	}
	
	@Override
	public void fromJson(JSONObject job) {
		// A null input leaves every field unchanged.
		if(job == null) {
			return;
		}
		super.fromJson(job);
		// Absent keys give null rather than zero.
		profileId = job.optLongObject("PROFILE_ID",null);
		collectionStartTime = job.optLongObject("COLLECTION_START_TIME",null);
	}

	@Override
	public JSONObject getFailureDetails() {
		return null;
	}

	@Override
	public void notifyError(Set<String> subjects) {
	}

	@Override
	protected void printJobStatus() {
		try {
			// Actual time is collection end minus collectionStartTime and appears only when that
			// start is known; total time is job end minus job start.
			logger.log(Level.INFO, "Completing Profile : , Profile Name - " + profileName + " , Profile Display Name - " + super.getName() +
					" , Profile Id - " + profileId + ", Account ID - " + accountId + " , Count - " + super.getCount() + " , Success - " + !super.isHasError() + 
					(collectionStartTime != null ? ", Actual time taken - "+  CommonUtil.getReadableTimeFormat(super.getCollectionEndTime() - collectionStartTime) : "") + 
					" , Total time taken - "+  CommonUtil.getReadableTimeFormat(super.getEndTime() - super.getStartTime()) + " , Execution Start Time - " + new Date(super.getStartTime()) + 
					" , Execution End Time - " + new Date(super.getEndTime()) + 
					(collectionStartTime != null ? " , Collection Start Time - " + new Date(collectionStartTime) : "") + " , Collection End Time - " + new Date(super.getCollectionEndTime()) + 
					(super.isHasError() ? " , Error - " + super.getMessage() : ""));
			
		} catch(Exception e) {
			logger.log(Level.INFO, "Error while printing Profile Job status", e);
		}
	}
	
}
