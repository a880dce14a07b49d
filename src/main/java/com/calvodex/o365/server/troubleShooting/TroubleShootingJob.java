/*
 * A Job subtype carrying one troubleshooting request (type code, module name and environment) and
 * the result that TroubleShootingExecutor stores through setTSResult. toJson and fromJson add
 * these fields on top of the superclass serialization. Failure details, status printing and error
 * notification do nothing here.
 */
package com.calvodex.o365.server.troubleShooting;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.jobs.Job;

import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

public class TroubleShootingJob extends Job {

	private int tsType;
	private String tsModule = null;
	private JSONObject result = new JSONObject();
	private String environment = null;

	/**
	 * Leaves tsType 0 and module and environment null until fromJson fills them.
	 */
	public TroubleShootingJob() {

	}

	TroubleShootingJob(String name, Long userID, Long accountID, int tsType, String tsModule, String environment) {
		super(userID, accountID, name);
		this.module = "TROUBLESHOOTING";
		this.tsType = tsType;
		this.tsModule = tsModule;
		this.environment = environment;
	}

	@Override
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf) {
		JSONObject job = super.toJson(rb, sdf);
		try {
			job.put("TS_TYPE", this.tsType);
			job.put("TS_MODULE", this.tsModule);
			job.put("RESULT", this.result);
			// Every troubleshooting job is serialized as hidden.
			job.put("IS_HIDDEN", true);
			job.put("MODULE_DISPLAY_NAME", "o365.jobs.module_troubleshooting");
			// With a bundle the lower-cased account name is added, or null when accountId is null
			// or -1; without one the environment is added instead. A cache entry lacking
			// O365_ACCOUNT makes toLowerCase throw, and the catch returns the fields already put.
			if(rb != null) {
				job.put("ACCOUNT_NAME", accountId != null && accountId != -1 ? Office365Handler.getAccountsCache(accountId).optString("O365_ACCOUNT", null).toLowerCase() : null); //No I18N
			}
			else {
				job.put("ENVIRONMENT", this.environment);
			}
		} catch (Exception exp) {
			logger.log(Level.INFO, exp.getMessage(), exp);
		}
		return job;
	}
	public void fromJson(JSONObject jsonObject) {
		if(jsonObject == null) {
			return;
		}
		super.fromJson(jsonObject);
		// A missing TS_TYPE gives 0, which matches neither type code.
		this.tsType = jsonObject.optInt("TS_TYPE");
		this.tsModule = jsonObject.optString("TS_MODULE", null);
		// Unlike the field's empty-object default, this sets result to null when RESULT is absent.
		this.result = jsonObject.optJSONObject("RESULT");
		this.environment = jsonObject.optString("ENVIRONMENT", null);
		this.isHidden = jsonObject.optBoolean("IS_HIDDEN");
	}

	public JSONObject getFailureDetails() {
		return null;
	}


	protected void printJobStatus(){
	}

	public void notifyError(Set<String> mailIds) {
		//No implementation needed
	}

	public int getTSType() {
		return this.tsType;
	}

	public String getTSModule() {
		return this.tsModule;
	}

	public String getEnvironment() {
		return this.environment;
	}

	public JSONObject getTSResult() {
		return this.result;
	}

	public void setTSResult(JSONObject obj) {
		this.result = obj;
	}
}
