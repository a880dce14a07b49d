/*
 * Request handlers for backup schedule configuration. Most of them URL-decode the JSON in the
 * "req" parameter with UTF-8, pass it to WDBackupConfigurationServer, WDBackupUtil or
 * WDAccountUtil, and write a WDResponse in a finally block, so a response is written even after an
 * exception. Handlers that change state call demoCheck first; its DisabledInDemoException is
 * swallowed, so the caller still gets the untouched response. Create, update, enable/disable,
 * delete and stop also record audit entries through WDUtil.fillAuditDetails. The instance holds no
 * state, so one shared object serves concurrent requests.
 */
package com.calvodex.rmp.workdrive.backupconfiguration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupScheduler;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class WDBackupConfigurationClient {

	/**
	 * volatile makes a fully constructed instance visible to threads that skip the synchronized
	 * block in getInstance.
	 */
	private static volatile WDBackupConfigurationClient instance = null;

	private WDBackupConfigurationClient() {
	}

	/**
	 * Double-checked locking: the outer check avoids locking once the instance exists, and the
	 * inner check stops two threads that both saw null from each creating one.
	 */
	public static WDBackupConfigurationClient getInstance() {
		if (instance == null) {
			synchronized (WDBackupConfigurationClient.class) {
				if (instance == null) {
					instance = new WDBackupConfigurationClient();
				}
			}
		}
		return instance;
	}

	/**
	 * Creates or updates a schedule, depending on whether the request carries BACKUP_ID. For
	 * example, {"BACKUP_ID":5,...} is an update, audited with code 115 and reported with the
	 * update error key; without BACKUP_ID the request is audited with 114 and the create key.
	 */
	public void createBackupSchedule(HttpServletRequest request, HttpServletResponse response) {

		WDResponse result = new WDResponse();
		// Starts as an empty object, so the audit in finally can still call optString and optLong
		// if decoding or parsing throws.
		JSONObject params = new JSONObject();
		boolean editOperation = false;
		try {
			result.demoCheck();
			params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The caller's session id travels inside params, so the server methods get it without
			// seeing the request.
			params.put("SESSION_ID", GeneralUtil.getSessionId(request));
			editOperation = params.has("BACKUP_ID");
			result = editOperation ? WDBackupConfigurationServer.updateBackupSchedule(params) : WDBackupConfigurationServer.createBackupSchedule(params);
		}
		catch (WDResponse.DisabledInDemoException e) {}
		catch (Exception ex) {
			WDUtil.getLogger().logExceptionStackTrace(ex);
		}
		finally {
			// The audit label has the form "schedule name (account name)" and is built from the
			// request params, not from the server result.
			WDUtil.fillAuditDetails(
					(params.optString("BACKUP_SCHEDULE_NAME") + " (" + (WDAccountUtil.getAccountNameForUI(params.optLong("ACCOUNT_ID"))) + ")"),
					(editOperation ? 115 : 114),
					result);
			result.writeResponse(response, editOperation ? "rmp.o365.backup.update_schedule_error" : "rmp.o365.backup.create_schedule_error");
		}
	}

	public void enableDisableSchedule(HttpServletRequest request, HttpServletResponse response) {
		WDResponse result = new WDResponse();
		Boolean enable = null;
		long backupId = 0;
		try {
			result.demoCheck();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// optBoolean returns false when ENABLE is absent, so a request without it is treated
			// as a disable.
			enable = params.optBoolean("ENABLE");
			backupId = params.getLong("BACKUP_ID");
			result = WDBackupConfigurationServer.enableDisableSchedule(backupId, enable);
		}
		catch (WDResponse.DisabledInDemoException e) {}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			// enable is still null if demoCheck or parsing threw before ENABLE was read, and then
			// no audit entry is written.
			if (enable != null) {
				HashMap<String, Object> backupScheduleDetails = WDBackupUtil.getBackupScheduleDetails(backupId);
				// The label comes from a lookup by id, with empty strings for missing keys.
				// Success is recorded as 1 or 0, and a reason object is added only when the call
				// failed and its status message contains the no-services-configured key.
				WDUtil.fillAuditDetails(
						(backupScheduleDetails.getOrDefault("BACKUP_SCHEDULE_NAME", "") + " (" + backupScheduleDetails.getOrDefault("ACCOUNT_NAME", "") + ")"),
						(enable ? 117 : 118),
						(result.isSuccessful() ? 1 : 0),
						(!(result.isSuccessful()) && (result.getStatusMessage().contains("rmp.workdrive.backup.enable.no_services_configured")) ? new JSONObject().put("rmp.exchange.configuration.reason", "rmp.workdrive.audit.enable_team.failed_no_services_configured") : null));
			}
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}

	public void getBackupScheduleDetails(HttpServletRequest request, HttpServletResponse response) {

		WDResponse result = new WDResponse();
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			result = WDBackupConfigurationServer.getBackupScheduleDetails(params.getLong("BACKUP_ID"));
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			result.writeResponse(response, "rmp.gsuite.backup.failed_to_fetch_backup_schedules");
		}
	}

	public void isEnumerationInProgress(HttpServletRequest request, HttpServletResponse response) {
		WDResponse result = new WDResponse();
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			// Builds the result here rather than in a server method, so success and failure have
			// to be marked explicitly on each path.
			result.put("HAS_RUNNING_ENUMERATIONS", WDAccountUtil.hasRunningEnumerations(params.getLong("ACCOUNT_ID")));
			result.success();
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
			result.failed();
		}
		finally {
			result.writeResponse(response, "failed to get Enumeration status");
		}
	}

	public void deleteBackupSchedule(HttpServletRequest request, HttpServletResponse response) {

		WDResponse result = new WDResponse();

		try {
			result.demoCheck();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// DELETE_BACKUP defaults to false when absent; its meaning is decided by the server
			// method.
			result = WDBackupConfigurationServer.deleteBackupSchedule(params.getLong("BACKUP_ID"), params.optBoolean("DELETE_BACKUP"));
		}
		catch (WDResponse.DisabledInDemoException e) {}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			// -1 is the default used when ACCOUNT_ID is absent. The audit runs only when the
			// server result carries an account id, and it takes the schedule name and account from
			// that result, because the request holds only the id and the flag.
			if (Long.valueOf(result.optLong("ACCOUNT_ID", -1)).compareTo(-1l) != 0) {
				WDUtil.fillAuditDetails(
						(result.optString("BACKUP_SCHEDULE_NAME") + " (" + (WDAccountUtil.getAccountNameForUI(result.optLong("ACCOUNT_ID"))) + ")"),
						116,
						result);
			}
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}

	public void getBackupSchedules(HttpServletRequest request, HttpServletResponse response) {

		WDResponse result = new WDResponse();
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			result = WDBackupConfigurationServer.getBackupSchedules(params);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			result.writeResponse(response, "rmp.gsuite.backup.failed_to_fetch_backup_schedules");
		}

	}

	public void backupNow(HttpServletRequest request, HttpServletResponse response) {
		WDResponse result = new WDResponse();
		try {
			result.demoCheck();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			HttpSession session = request.getSession();
			// The login name stored in the session is passed on as the initiator of the manual
			// backup.
			String initiator=session.getAttribute("LOGIN_NAME").toString();
			try {
				DataObject dataObject = WDBackupUtil.getBackupScheduleObject(params.getLong("BACKUP_ID"));
				Row row = dataObject.getFirstRow("RMPWDBackupSchedules");
				// SCHEDULE_ID is read from the first RMPWDBackupSchedules row of the schedule and
				// cast to long; a manual backup goes ahead only when the scheduler reports status
				// 3.
				int enableDisableStatus = WDBackupScheduler.getEnableDisableScheduleStatus((long) row.get("SCHEDULE_ID"));
				if (enableDisableStatus != 3) {
					result.failed("rmp.exchange.backupsettings.backup_trigger_failed");
					// Returning inside try still runs the outer finally, so the failure result is
					// written.
					return;
				}

				// Checks run in order: completion of interrupted updates, then the running queue
				// must have room, and only then is the backup started.
				if (WDUtil.hasInterruptedUpdatesCompleted()) {

					if (!WDBackupConfigurationServer.isRunningQueueFull()) {

						WDBackupConfigurationServer.backupNow(params.getLong("BACKUP_ID"), initiator, GeneralUtil.getSessionId(request));
						result.success("rmp.o365.backup.backup_initiated_successfully");
					}
					else {
						result.failed("rmp.workdrive.backup.settings.initiate_backup_failed_error_msg");
					}

				}
				else {
					result.failed("rmp.gsuite.backup.busy_updating_interrupted_operations");
				}
			}
			catch (Exception e) {
				WDUtil.getLogger().logExceptionStackTrace(e);
				// This inner catch logs and returns, so the outer catch is not reached, but the
				// finally block still writes the result.
				return;
			}
		}
		catch (WDResponse.DisabledInDemoException e) {}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}
	public void getConfiguredUsers(HttpServletRequest request, HttpServletResponse response) {

		WDResponse result = new WDResponse();
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			result = WDBackupConfigurationServer.getConfiguredUsers(params);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			result.writeResponse(response, "rmp.gsuite.configuration.failed_to_fetch_users_and_team_drives");
		}
	}
	
	public void getFoldersForTreeView(HttpServletRequest request, HttpServletResponse response) {
		
		WDResponse result = new WDResponse();
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));	
			result = WDBackupConfigurationServer.getFoldersForTreeView(params);		
		}
		 catch(Exception ex) {
		WDUtil.getLogger().logExceptionStackTrace(ex);
		}	
		finally {
		result.writeResponse(response);
		}	
	}
	
	public void getBackupSteps(HttpServletRequest request, HttpServletResponse response) {
		WDResponse result = new WDResponse();
		try {
			JSONObject params = new JSONObject( URLDecoder.decode(request.getParameter("req"), "utf-8"));
			GeneralUtil.decodeJsonValues(params,"searchQuery");
			// Both step handlers call getBackupSteps with the same arguments and differ only in
			// how they shape the response. This one nests the steps and count under "steps" and
			// adds "summary".
			WDResponse stepsData = WDBackupUtil.getBackupSteps(params, true);
			if (stepsData.isSuccessful()) {
				result.put("summary", stepsData.get("summary"));
				result.put("steps", new JSONObject().put("backupsteps", stepsData.get("backupsteps")).put("count", stepsData.get("count")));
			}
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			result.writeResponse(response);
		}
	}
	
	public void getBackupStepsWithFilter(HttpServletRequest request, HttpServletResponse response) {
		WDResponse result = new WDResponse();
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			GeneralUtil.decodeJsonValues(params,"searchQuery");
			WDResponse stepsData = WDBackupUtil.getBackupSteps(params, true);
			if (stepsData.isSuccessful()) {
				// The flat shape: the steps list sits directly under "steps" and the count under
				// STEPS_COUNT, with no summary.
				result.put("steps", stepsData.get("backupsteps"));
				result.put("STEPS_COUNT", stepsData.get("count"));
			}
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			result.writeResponse(response);
		}
	}
	
	public void getSecretKey(HttpServletRequest request, HttpServletResponse resp) {
		try {
			// Writes a plain JSON object {"secretKey": ...} straight to the servlet writer instead
			// of using WDResponse, so the content type is set here before writing.
			resp.setContentType("application/json;charset=utf-8");
			JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			resp.getWriter().print(new JSONObject().put("secretKey", WDBackupConfigurationServer.getSecretKey(scheduleParams.getLong("BACKUP_ID"))));
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
	}
	
	public void stopBackup(HttpServletRequest request, HttpServletResponse response) {
		WDResponse result = new WDResponse();
		long backupId = 0;
		try {
			result.demoCheck();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			backupId = params.getLong("BACKUP_ID");
			result = WDBackupConfigurationServer.stopBackup(backupId);
		}
		catch (WDResponse.DisabledInDemoException e) {}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			// Looks up the schedule name and account name by id after the stop call has run, with
			// empty strings for missing keys, and records audit code 124.
			HashMap<String, Object> backupScheduleDetails = WDBackupUtil.getBackupScheduleDetails(backupId);
			WDUtil.fillAuditDetails(
					(backupScheduleDetails.getOrDefault("BACKUP_SCHEDULE_NAME", "") + " (" + backupScheduleDetails.getOrDefault("ACCOUNT_NAME", "") + ")"),
					124,
					result);
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}
	public void getBackupWarnings(HttpServletRequest request, HttpServletResponse response) {
		
		WDResponse result = new WDResponse();
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// Passes the whole decoded request to WDBackupUtil, which decides which warnings to
			// return.
			result = WDBackupUtil.getBackupWarnings(params);
		}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}

	public void removeFilesFromRetry(HttpServletRequest request, HttpServletResponse response) {

		WDResponse result = new WDResponse();
		try {
			result.demoCheck();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// Blocked in demo mode like the other changing calls; the decoded params go to
			// WDBackupUtil unchanged.
			result = WDBackupUtil.removeFilesFromRetry(params);
		}
		catch (WDResponse.DisabledInDemoException e) {}
		catch (Exception e) {
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		finally {
			result.writeResponse(response, "rmp.mail.common.operation_failed");
		}
	}
}
