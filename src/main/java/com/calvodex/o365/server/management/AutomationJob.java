/*
 * Management job for automation runs: it fixes the module to "AUTOMATION", carries the automation
 * execution id through JSON and uses that id to build failure details from the automation history
 * row.
 */
package com.calvodex.o365.server.management;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.automation.AutomationUtil;
import com.calvodex.o365.server.jobs.JobManager;

import java.text.SimpleDateFormat;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class AutomationJob extends ManagementJob
{
	private Long automationExecutionId = null;
	
	public AutomationJob()
	{
	}
	
	public AutomationJob(String taskTitle, Long userId, Long accountId, Long taskId, Long taskExecutionId, Long automationExecutionId, Boolean isUserGenerated)
	{
		super(taskTitle, userId, accountId, taskId, taskExecutionId, isUserGenerated);
		this.automationExecutionId = automationExecutionId;
		// The module must be set before the support check, and a job for an unsupported module is
		// hidden.
		this.module = "AUTOMATION";
		if(!JobManager.isModuleSupported(module))
		{
			hideJob();
		}
	}
	
	public JSONObject toJson(ADSResourceBundle rb, SimpleDateFormat sdf)
	{
		JSONObject job = super.toJson(rb, sdf);
		try
		{
			job.put("MODULE_DISPLAY_NAME", "o365.jobs.module_automation");
			// The execution id is written only when no resource bundle is given, and fromJson
			// reads back the same key.
			if(rb == null)
			{
				job.put("AUTOMATION_EXECUTION_ID", automationExecutionId);
			}
		}
		catch (JSONException e) 
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return job;
	}
	
	public void fromJson(JSONObject json)
	{
		if(json == null){return;}
		super.fromJson(json);
		// optLongObject yields null when the key is absent, which sends getFailureDetails to the
		// parent's version.
		automationExecutionId = json.optLongObject("AUTOMATION_EXECUTION_ID", null);
	}
	
	public JSONObject getFailureDetails() 
	{
		// With an id, the result holds only DETAILS; if the history lookup throws, an empty object
		// is returned.
		if(automationExecutionId == null)
		{
			return super.getFailureDetails();
		}
		JSONObject details = new JSONObject();
		try
		{
			details.put("DETAILS", ManagementTaskHandler.getExecutionSummaryByStatus(AutomationUtil.getAutomationHistoryRow(automationExecutionId), userId, accountId));
		} 
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return details;
	}
}
