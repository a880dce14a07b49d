/*
 * Serves HTTP requests that manage backup schedules, their runs, step and warning listings, and
 * per-account backup automation settings. Each handler parses the JSON in the "req" parameter and
 * delegates to GBackupConfigurationServer, GBackupUtil or GAccountUtil. It then writes a GResponse
 * from its finally block, so a reply is sent even after an exception. Handlers that change state
 * first call result.demoCheck(); its DisabledInDemoException is swallowed, so the finally block
 * still runs. Create, update, delete, stop, enable/disable and automation changes are audited in
 * finally, through ADMPAuditHandler when GeneralUtil.isRMPIntegratedToADMP() is true and through
 * GUtil.fillAuditDetails otherwise.
 */
package com.calvodex.rmp.gsuite.backupconfiguration;

import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.util.ADMPAuditHandler;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class GBackupConfigurationClient 
{
	/**
	 * Volatile is required for the double-checked locking in getInstance, so another thread never
	 * sees a reference to a partly constructed object.
	 */
	private static volatile GBackupConfigurationClient instance = null;
	
	private GBackupConfigurationClient()
	{
		
	}
	
	/**
	 * The first null check avoids locking once the instance exists. The second, inside the lock,
	 * stops two threads that both saw null from each creating an instance.
	 */
	public static GBackupConfigurationClient getInstance()
	{
		if(instance == null)
		{
			synchronized (GBackupConfigurationClient.class)
			{
				if(instance == null)
				{
					instance = new GBackupConfigurationClient();
				}
			}
		}
		return instance;
	}
	
	
	/**
	 * Serves both create and update: the presence of BACKUP_ID in the request selects update. The
	 * req parameter is not URL-decoded as a whole here; only the BACKUP_SCHEDULE_NAME and
	 * SECRET_KEY values go through GeneralUtil.decodeJsonValues.
	 */
	public void createBackupSchedule(HttpServletRequest request, HttpServletResponse response)
	{
		GResponse result = new GResponse();
		// Starts as an empty object so the finally block's optString and optLong calls still work
		// if parsing fails. The audit label then becomes " (name of account 0)".
		JSONObject params = new JSONObject();
		// Stays false if parsing throws, so a malformed request is audited and reported as a
		// create.
		boolean editOperation = false;
		
		try
		{
			result.demoCheck();
			
			params = new JSONObject(request.getParameter("req"));
			GeneralUtil.decodeJsonValues(params, "BACKUP_SCHEDULE_NAME", "SECRET_KEY");
			editOperation = params.has("BACKUP_ID");
			params.put("SESSION_ID", GeneralUtil.getSessionId(request));
			
			// Both server calls receive the same params object, including the added SESSION_ID.
			result = editOperation ? GBackupConfigurationServer.updateBackupSchedule(params) : GBackupConfigurationServer.createBackupSchedule(params);
		}
		catch(GResponse.DisabledInDemoException exp)
		{
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			// 100041 is the audit service id; 87 / 86 are the update / create schedule operations
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				ADMPAuditHandler.updateADMPGoogleAudit(100041L, ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(params.optLong("ACCOUNT_ID")), editOperation ? 87 : 86, result, params.optString("BACKUP_SCHEDULE_NAME") + " (" + GAccountUtil.getAccountNameForUI(params.optLong("ACCOUNT_ID")) + ")");
			}
			else
			{
				GUtil.fillAuditDetails(params.optString("BACKUP_SCHEDULE_NAME") + " (" + GAccountUtil.getAccountNameForUI(params.optLong("ACCOUNT_ID")) + ")", editOperation ? 87 : 86, result);
			}
			// The error key follows the same flag as the audit code, so create and update failures
			// report different messages.
			result.writeResponse(response, editOperation ? "rmp.o365.backup.update_schedule_error" : "rmp.o365.backup.create_schedule_error");
		}
	}
	
	public void getBackupScheduleDetails(HttpServletRequest request, HttpServletResponse response)
	{
		GResponse result = new GResponse();
		
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			// getLong throws if BACKUP_ID is missing or not numeric. The exception is logged, and
			// the response goes out with the fetch-failure key.
			result =  GBackupConfigurationServer.getBackupScheduleDetails(params.getLong("BACKUP_ID"));
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally 
		{
			result.writeResponse(response, "rmp.gsuite.backup.failed_to_fetch_backup_schedules");
		}
	}
	
	public void deleteBackupSchedule(HttpServletRequest request, HttpServletResponse response)
	{
		GResponse result = new GResponse();
		
		try
		{
			result.demoCheck();
			
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			// DELETE_BACKUP is optional; optBoolean turns a missing value into false.
			result = GBackupConfigurationServer.deleteBackupSchedule(params.getLong("BACKUP_ID"), params.optBoolean("DELETE_BACKUP"));
		}
		catch(GResponse.DisabledInDemoException exp)
		{
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally 
		{
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				// The schedule name and account id are read from the server's result, because the
				// request carries only BACKUP_ID. If the call failed before filling them, the
				// label falls back to "" and account 0.
				ADMPAuditHandler.updateADMPGoogleAudit(100041L, ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(result.optLong("ACCOUNT_ID")), 88, result, result.optString("BACKUP_SCHEDULE_NAME") + " (" + GAccountUtil.getAccountNameForUI(result.optLong("ACCOUNT_ID")) + ")");
			}
			else
			{
				GUtil.fillAuditDetails(result.optString("BACKUP_SCHEDULE_NAME") + " (" + GAccountUtil.getAccountNameForUI(result.optLong("ACCOUNT_ID")) + ")", 88, result);
			}
			// Runs in both integration modes and records the same label again through
			// RMPAuditHandler.
			RMPAuditHandler.updateRunningAuditDetails(result.optString("BACKUP_SCHEDULE_NAME") + " (" + GAccountUtil.getAccountNameForUI(result.optLong("ACCOUNT_ID")) + ")");
			
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}
	
	public void getAllBackupSchedules(HttpServletRequest request, HttpServletResponse response)
	{
		GResponse result = new GResponse();
		
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			// ACCOUNT_ID is required. INCLUDE_DELETED defaults to false when absent.
			result = GBackupConfigurationServer.getAllBackupSchedules(params.getLong("ACCOUNT_ID"), params.optBoolean("INCLUDE_DELETED"), "BACKUP_SCHEDULE_NAME");
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			result.writeResponse(response, "rmp.gsuite.backup.failed_to_fetch_backup_schedules");
		}
	}
	
	public void getBackupSchedules(HttpServletRequest request, HttpServletResponse response)
	{
		GResponse result = new GResponse();
		
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			// The whole decoded params object is forwarded unchanged; GBackupConfigurationServer
			// interprets its fields.
			result = GBackupConfigurationServer.getBackupSchedules(params);
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally 
		{
			result.writeResponse(response, "rmp.gsuite.backup.failed_to_fetch_backup_schedules");
		}
	}
	
	public void getConfiguredUsers(HttpServletRequest request, HttpServletResponse response)
	{
		GResponse result = new GResponse();
		
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			result = GBackupConfigurationServer.getConfiguredUsers(params);
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally 
		{
			result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
		}
	}
	
	public void triggerBackup(HttpServletRequest request, HttpServletResponse response)
	{
		GResponse result = new GResponse();
		
		try
		{
			result.demoCheck();
			
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			// A backup is refused while GUtil.hasInterruptedUpdatesCompleted() reports pending
			// work. The queue capacity is checked only after this passes.
			if(GUtil.hasInterruptedUpdatesCompleted())
			{
				if(!GBackupConfigurationServer.isRunningQueueFull())	//condition to check whether the total backups running are less than the max running queue count.
				{
					HttpSession session = request.getSession();

					String loginName = null;

					// In integrated mode the session attribute "username" is preferred and the
					// request principal is the fallback. Otherwise GeneralUtil.getLoggedInUser
					// supplies the name.
					if(GeneralUtil.isRMPIntegratedToADMP())
					{
						loginName = (String) session.getAttribute("username");

						if (loginName == null) 
						{
							loginName = request.getUserPrincipal().getName();
						}
					}
					else
					{
						loginName = GeneralUtil.getLoggedInUser(request);
					}
				
					// No result is read from this call. The success message below only means the
					// call returned without throwing.
					GBackupConfigurationServer.triggerBackup(params.getLong("BACKUP_ID"), loginName, GeneralUtil.getSessionId(request));
					result.success("rmp.o365.backup.backup_initiated_successfully");
				}
				else
				{
					// Unlike the other outcomes, this failure passes literal text rather than a
					// resource key.
					result.failed("Failed to initate backup, wait till other backups are completed");
				}
			}
			else
			{
				result.failed("rmp.gsuite.backup.busy_updating_interrupted_operations");
			}
			
		}
		catch(GResponse.DisabledInDemoException exp)
		{
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally 
		{
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}
	
	public void stopBackup(HttpServletRequest request, HttpServletResponse response)
	{
		GResponse result = new GResponse();
		// Declared outside try so the finally block can look up the schedule even when parsing
		// fails, in which case the lookup uses 0.
		long backupId = 0l;
		
		try
		{
			result.demoCheck();
			
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			backupId = params.getLong("BACKUP_ID");
			result = GBackupConfigurationServer.stopBackup(backupId);
		}
		catch(GResponse.DisabledInDemoException exp)
		{
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally 
		{
			// The audit label comes from the stored schedule details, read after stopBackup.
			// getOrDefault supplies empty strings for a missing name or account.
			HashMap<String, Object> backupScheduleDetails = GBackupUtil.getBackupScheduleDetails(backupId);
			
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				// In integrated mode the account id comes from a separate lookup by backup id, not
				// from backupScheduleDetails.
				long accountId = ADMPAuditHandler.getAccountIdBackup(backupId);
				ADMPAuditHandler.updateADMPGoogleAudit(100041L, ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(accountId), 92, result, backupScheduleDetails.getOrDefault("BACKUP_SCHEDULE_NAME", "") + " (" + backupScheduleDetails.getOrDefault("ACCOUNT_NAME", "") + ")");
			}
			else
			{
				GUtil.fillAuditDetails(backupScheduleDetails.getOrDefault("BACKUP_SCHEDULE_NAME", "") + " (" + backupScheduleDetails.getOrDefault("ACCOUNT_NAME", "") + ")", 92, result);
			}
			
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}
	
	public void enableDisableSchedule(HttpServletRequest request, HttpServletResponse response)
	{
		GResponse result = new GResponse();
		// Kept as a boxed Boolean so finally can tell whether the request was parsed. Demo
		// rejection or a parse failure leaves it null and skips the audit.
		Boolean enable = null;
		long backupId = 0l;
		
		try
		{
			result.demoCheck();
			
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// optBoolean makes a missing ENABLE count as false, so such a request disables the
			// schedule and is audited with code 90.
			enable = params.optBoolean("ENABLE");
			backupId = params.getLong("BACKUP_ID");
			
			result = GBackupConfigurationServer.enableDisableSchedule(backupId, enable);
		}
		catch(GResponse.DisabledInDemoException exp)
		{
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			// If ENABLE was read but BACKUP_ID then failed to parse, enable is set and backupId is
			// still 0, so the audit looks up schedule 0.
			if(enable != null)
			{
				HashMap<String, Object> backupScheduleDetails = GBackupUtil.getBackupScheduleDetails(backupId);

				if(GeneralUtil.isRMPIntegratedToADMP())
				{
					long accountId = ADMPAuditHandler.getAccountIdBackup(backupId);
					ADMPAuditHandler.updateADMPGoogleAudit(100041L, ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(accountId), enable ? 89 : 90, result, backupScheduleDetails.getOrDefault("BACKUP_SCHEDULE_NAME", "") + " (" + backupScheduleDetails.getOrDefault("ACCOUNT_NAME", "") + ")");
				}
				else
				{
					GUtil.fillAuditDetails(backupScheduleDetails.getOrDefault("BACKUP_SCHEDULE_NAME", "") + " (" + backupScheduleDetails.getOrDefault("ACCOUNT_NAME", "") + ")", enable ? 89 : 90, result);
				}
			}
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}
	
	public void getAutomationSettings(HttpServletRequest request,HttpServletResponse response)
	{
		GResponse result = new GResponse();
		
		try
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			// ACCOUNT_ID is required; a missing value ends in the automation-settings fetch error.
			result = GBackupConfigurationServer.getAutomationSettings(params.getLong("ACCOUNT_ID"));
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			result.writeResponse(response, "rmp.gsuite.backup.failed_to_fetch_automation_settings");
		}
	}
	
	public void updateAutomationSettings(HttpServletRequest request,HttpServletResponse response)
	{
		GResponse result = new GResponse();
		long accountId = 0l;
		
		try
		{
			result.demoCheck();
			
			// Parsed without URL-decoding, as in createBackupSchedule.
			JSONObject params = new JSONObject(request.getParameter("req"));
			accountId = params.getLong("ACCOUNT_ID");
			// BACKUP_ID is optional and is passed as null when absent. REMOVE_DELETED_USERS uses
			// getBoolean, so a missing value throws and no settings are updated.
			result = GAccountUtil.updateBackupAutomationSettings(accountId,params.has("BACKUP_ID") ?  params.getLong("BACKUP_ID") : null, params.getBoolean("REMOVE_DELETED_USERS"));
		}
		catch(GResponse.DisabledInDemoException exp)
		{
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally 
		{
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				// The audit names only the account, not a schedule. accountId stays 0 when parsing
				// failed.
				ADMPAuditHandler.updateADMPGoogleAudit(100041L, ADMPAuditHandler.getLoginName(request), GAccountUtil.getAccountName(accountId), 94, result);
			}
			else
			{
				GUtil.fillAuditDetails(GAccountUtil.getAccountNameForUI(accountId), 94, result);
			}
			
			// No error key is passed, unlike the schedule handlers.
			result.writeResponse(response);
		}
	}
	
	public void getBackupSteps(HttpServletRequest request, HttpServletResponse response)
	{
		GResponse result = new GResponse();

		try 
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			GeneralUtil.decodeJsonValues(params, "searchQuery");

			// The second argument is true in this handler and in getBackupStepsWithFilter, so both
			// read the same data and differ only in the response shape.
			GResponse stepsData = GBackupUtil.getBackupSteps(params, true);
			
			// When the steps query fails, the fresh result is written with none of its data.
			if(stepsData.isSuccessful())
			{
				result.put("summary", stepsData.get("summary"));
				// Nests the list and its count under "steps" as "backupsteps" and "count", beside
				// a separate "summary".
				result.put("steps", new JSONObject().put("backupsteps", stepsData.get("backupsteps")).put("count", stepsData.get("count")));
			}
		}
		catch(Exception e) 
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally 
		{
			result.writeResponse(response);
		}
	}
	
	public void getBackupStepsWithFilter(HttpServletRequest request, HttpServletResponse response) 
	{
		GResponse result = new GResponse();
		
		try 
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
			
			GeneralUtil.decodeJsonValues(params, "searchQuery");

			GResponse stepsData = GBackupUtil.getBackupSteps(params, true);
			
			if(stepsData.isSuccessful())
			{
				// Flat shape: the list goes under "steps" and the count under "STEPS_COUNT", with
				// no summary.
				result.put("steps",stepsData.get("backupsteps"));
				result.put("STEPS_COUNT",stepsData.get("count"));
			}
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally
		{
			result.writeResponse(response);
		}
	}
	
	public void getBackupWarnings(HttpServletRequest request, HttpServletResponse response) 
	{
		GResponse result = new GResponse();

		try 
		{
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			// Params are forwarded whole to GBackupUtil.getBackupWarnings, and its response is
			// returned as is.
			result = GBackupUtil.getBackupWarnings(params);
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally 
		{
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}
	
	public void removeFilesFromRetry(HttpServletRequest request, HttpServletResponse response) 
	{
		GResponse result = new GResponse();

		try 
		{
			result.demoCheck();
			
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			
			// Guarded by the demo check but not audited, unlike the other state-changing handlers.
			result = GBackupUtil.removeFilesFromRetry(params);
		}
		catch(GResponse.DisabledInDemoException exp)
		{
		}
		catch(Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		finally 
		{
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}
		

}
