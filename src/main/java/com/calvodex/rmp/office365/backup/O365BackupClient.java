/*
 * Serves the browser-side calls for Office 365 backups: listing and changing backup schedules,
 * reading backup steps, identifiers and history, checking repository health, starting and stopping
 * runs, managing automation policies and importing mailbox lists from CSV. Most handlers
 * URL-decode a JSON "req" parameter, pass it or fields from it to O365BackupServer or
 * O365BackupUtil, and print the reply as JSON. Handlers that change a schedule then look up the
 * tenant's O365_ACCOUNT name and record an audit entry labelled "schedule (tenant)". Every handler
 * catches its exceptions and only logs them, so a failed call leaves the response body empty. The
 * class holds no per-request state, and all callers share one lazily created instance.
 */
package com.calvodex.rmp.office365.backup;

import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.O365AccountManager;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.sharepoint.backup.SPBackupServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the methods to serve the client side calls.
 */
public class O365BackupClient {


	/**
	 * Private so that the only way to get an object is through getInstance.
	 */
	private O365BackupClient() {
	}

	/**
	 * volatile is required by the double-checked locking below; without it another thread could
	 * see the reference before the constructor has finished.
	 */
	private static volatile O365BackupClient instance = null;

	/**
	 * The first null check skips locking once the instance exists. The second check inside the
	 * lock stops two threads that both passed the first check from each creating an instance.
	 */
	public static O365BackupClient getInstance() {
		if (instance == null) {
			synchronized (O365BackupClient.class) {
				if (instance == null) {
					instance = new O365BackupClient();
				}
			}
		}
		return instance;
	}


	/**
	 * Passes the whole decoded request to the server and prints whatever JSON it returns; no field
	 * of the request is read here.
	 */
	public void getSchedules(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			// A missing "req" parameter fails here, inside the try, so it ends in the catch block
			// with nothing written.
			JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			JSONObject schedulesInfo = O365BackupServer.getSchedules(scheduleParams);
			resp.getWriter().print(schedulesInfo.toString());

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
		}
	}

	public void createSchedule(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			// The name inside the JSON is passed through GeneralUtil.replaceChar and then
			// URL-decoded a second time, on top of the decode already applied to the whole "req"
			// value.
			String backupName = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "scheduleName"), "UTF-8");
			// The server's reply is printed before the audit steps below, so a failure in the
			// tenant lookup or audit is only logged and the client still sees the reply.
			resp.getWriter().print(O365BackupServer.createBackupSchedule(backupName, scheduleParams).toString());

			// The account id from the request resolves the tenant's display name; with a schedule
			// "Daily" and tenant "TenantA" the audit label becomes "Daily (TenantA)".
			String organizationName = TenantConfigurationServer.getAccountDetails(scheduleParams.getLong("accountId"), false).getString("O365_ACCOUNT");

			// The audit outcome is written as "Success" without reading the reply from
			// createBackupSchedule.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", 21, "Success");

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in creating schedule : " + LogWriter.getStackTrace(ex));
		}
	}

	public void updateSchedule(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			HttpSession session = request.getSession();

			JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			String backupName = URLDecoder.decode(GeneralUtil.replaceChar(scheduleParams, "scheduleName"), "UTF-8");
			// getAttribute yields null when the session has no LOGIN_NAME, and calling toString on
			// it throws, which lands in the catch block with nothing printed.
			String initiator = session.getAttribute("LOGIN_NAME").toString();
			JSONObject status;

			status = O365BackupServer.updateBackupSchedule(backupName, scheduleParams, initiator);

			String organizationName = TenantConfigurationServer.getAccountDetails(scheduleParams.getLong("accountId"), false).getString("O365_ACCOUNT");

			// Here the audit is recorded before printing, so the outcome follows the "status" flag
			// of the reply; if that key is absent, getBoolean throws and the client gets no body
			// at all.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", 22, status.getBoolean("status") ? "Success" : "Failed");

			resp.getWriter().print(status.toString());

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in updating schedule : " + LogWriter.getStackTrace(ex));
		}
	}

	public void getSecretKey(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// The key is wrapped under "secretKey" in a new object, whereas getArchivePassword
			// below prints the server's value as it is.
			resp.getWriter().print(new JSONObject().put("secretKey", O365BackupServer.getSecretKey(scheduleParams.getLong("backupId"))));
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in getting archive password : " + LogWriter.getStackTrace(e));
		}
	}

	public void getArchivePassword(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			resp.getWriter().print(O365BackupServer.getArchivePassword(scheduleParams.getLong("backupId")));
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in getting archive password : " + LogWriter.getStackTrace(e));
		}
	}

	public void deleteSchedule(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			JSONObject scheduleParams = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			// The audit label and outcome come from fields of the server's reply (O365_ACCOUNT_ID,
			// BACKUP_SCHEDULE_NAME, STATUS), not from the request.
			retVal = O365BackupServer.deleteSchedule(scheduleParams);

			String organizationName = TenantConfigurationServer.getAccountDetails(retVal.getLong("O365_ACCOUNT_ID"), false).getString("O365_ACCOUNT");

			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, retVal.getString("BACKUP_SCHEDULE_NAME") + " (" + organizationName + ")", 23, retVal.getBoolean("STATUS") ? "Success" : "Failed");

			resp.getWriter().print(retVal.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in deleting schedule : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Enabling first checks that the configured mailboxes fit the license; a failed check replies
	 * with status false and a localized message and returns before any state changes. Otherwise
	 * the scheduler status and the policy enable flag are updated, an audit entry is written, and
	 * status true is printed.
	 */
	public void enableDisableSchedule(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject retVal = new JSONObject();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long scheduleId = params.getLong("scheduleId");
			int enableDisableStatus = params.getInt("enableDisableStatus");
			// 3 means the schedule is being enabled
			if (enableDisableStatus == 3) {
				// Each MAILBOX_ID is cast to Long, so the ids must be stored as Long values in the
				// returned JSON; an Integer value would throw ClassCastException and end the call.
				JSONArray selectedMbxs = O365BackupServer.getConfiguredMailboxes(params.getLong("backupId"));
				ArrayList<Long> mailboxIds = new ArrayList<Long>();
				for (int i = 0; i < selectedMbxs.length(); i++) {
					mailboxIds.add((Long) selectedMbxs.getJSONObject(i).get("MAILBOX_ID"));
				}
				if(LicenseUtil.getProductName().equalsIgnoreCase("CalvoDex Office365 Manager Plus")){
					resp.getWriter().print(new JSONObject().put("SUCCESS", true));
				}
				// The Long list is wrapped in a JSONArray and turned into a long array for the
				// license check.
				JSONObject result = MailboxManagerServer.validateMailboxSelection(JSONArrayUtil.toLongArray(new JSONArray(mailboxIds)));
				if (!result.getBoolean("SUCCESS")) {
					retVal.put("status", false);
					// The same "Count" value from the check result fills both placeholders of the
					// message.
					retVal.put("STATUS_MSG", GeneralUtil.getI18NValueWithParams(ResourceBundleUtil.parseI18NKey("rmp.o365.license_management.failure_message"), Long.valueOf(result.getLong("Count")).toString(), Long.valueOf(result.getLong("Count")).toString()));
					resp.getWriter().print(retVal.toString());
					return;
				}
			}
			// The scheduler status is set before the policy flag; if the second call throws, the
			// schedule has already changed while the client gets no reply.
			O365BackupScheduler.setStatus(scheduleId, enableDisableStatus);
			// The flag is true only for status 3, so any other value turns the policy entry off.
			O365BackupUtil.setEnableStatus("RMPExchangeBackupVsAutoPolicy", params.getLong("backupId"), enableDisableStatus == 3);
			retVal.put("status", true);

			String backupName = O365BackupUtil.getBackupJobDetails(params.getLong("backupId")).getString("BACKUP_SCHEDULE_NAME");
			String organizationName = TenantConfigurationServer.getAccountDetails(params.getLong("accountId"), false).getString("O365_ACCOUNT");
			// Audit code 24 is used when enabling (status 3), otherwise 25.
			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupName + " (" + organizationName + ")", enableDisableStatus == 3 ? 24 : 25, "Success");

			resp.getWriter().print(retVal.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in enableDisableSchedule : " + LogWriter.getStackTrace(ex));
		}
	}

	public void getBackupStepsWithFilter(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// Only the listed keys are decoded again; other values stay as they came in.
			GeneralUtil.decodeJsonValues(params, Arrays.asList("pageNo", "searchQuery", "backupId", "stepsLimit", "whatOperation", "showing"));
			Long backupIdentifier = null;

			// When both keys are present, "backupId" wins and the identifier is resolved from it;
			// when neither is present, getLong throws and nothing is printed.
			if (params.has("backupId"))
				backupIdentifier = O365BackupUtil.getBackupIdentifier(params, true);
			else
				backupIdentifier = params.getLong("backupIdentifier");

			JSONObject backupSteps = O365BackupUtil.formStepsWithFilter(params, backupIdentifier);
			JSONObject response = new JSONObject();

			// The helper's "backupsteps" and "count" are renamed to "steps" and "STEPS_COUNT" for
			// the client.
			response.put("steps", backupSteps.getJSONArray("backupsteps"));
			response.put("STEPS_COUNT", backupSteps.getInt("count"));

			resp.getWriter().print(response.toString());

		} catch (Exception e) {
			LogWriter.office365.severe("Exception in getStepsWithFilter : " + LogWriter.getStackTrace(e));

		}
	}


	public void getBackupSteps(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long backupIdentifier = null;

			// Here "backupIdentifier" takes precedence over resolving from "backupId", the reverse
			// of getBackupStepsWithFilter.
			if (params.has("backupIdentifier")) {
				backupIdentifier = params.getLong("backupIdentifier");
			} else {
				backupIdentifier = O365BackupUtil.getBackupIdentifier(params, true);
			}

			JSONObject backupSummary = O365BackupUtil.formBackupSummary(backupIdentifier);
			// "isRunning" is required; a request without it throws and no summary is printed
			// either, since printing happens only after both parts are built.
			JSONObject backupSteps = O365BackupUtil.formBackupStepsData(backupIdentifier, params.getBoolean("isRunning"), null);

			JSONObject result = new JSONObject();

			result.put("summary", backupSummary);
			result.put("steps", backupSteps);

			resp.getWriter().print(result.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupSteps : " + LogWriter.getStackTrace(ex));
		}
	}

	public void getActiveBackupsCount(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long accountId = params.getLong("O365_ACCOUNT_ID");

			JSONObject activeBackups = O365BackupUtil.getActiveBackupsCount(accountId);
			resp.getWriter().print(activeBackups.toString());

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getActiveBackupsCount : " + LogWriter.getStackTrace(ex));

		}
	}

	public void getConfiguredMailboxes(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			// Only "tableLimit" is optional and defaults to -1; every other key must be present.
			// "ALL_MBXS" is negated before the call, so a request with ALL_MBXS true passes false.
			JSONObject configuredMbxs = O365BackupServer.getConfiguredMailboxes(params.getLong("backupId"), params.getInt("pageNo"), params.optInt("tableLimit", -1), params.getString("displayName"), params.getString("smtp"), params.getInt("mailboxType"), !params.getBoolean("ALL_MBXS"), params.getBoolean("DEL_MBXS"));

			resp.getWriter().print(configuredMbxs.toString());

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getConfiguredMailboxes : " + LogWriter.getStackTrace(ex));

		}
	}

	public void getBackupOperations(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			JSONObject operationsInfo = O365BackupUtil.getBackupOperations(params, false);

			resp.getWriter().print(operationsInfo.toString());

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackupOperations : " + LogWriter.getStackTrace(ex));

		}
	}

	/**
	 * Writes a one-column CSV of configured SharePoint site URLs as a file download. It reads
	 * plain request parameters rather than a JSON "req"; "module" carries the backup id.
	 */
	public void exportSelection(HttpServletRequest request, HttpServletResponse resp) {
		try {

			// A missing or non-numeric "module", "filterValue" or "type" throws
			// NumberFormatException here, before any header is set.
			long backupID = Long.parseLong(request.getParameter("module"));
			String jobName = request.getParameter("jobName");
			long filterValue = Long.parseLong(request.getParameter("filterValue"));
			// Absent title or url filters become empty strings instead of null.
			String title = request.getParameter("title") == null ? "" : request.getParameter("title");
			String url = request.getParameter("url") == null ? "" : request.getParameter("url");
			long siteType = Long.parseLong(request.getParameter("type"));
			// For jobName "Sites" the download is named "Sites.csv"; if jobName is absent, string
			// concatenation yields "null.csv".
			String encodedFilename = jobName + ".csv";
			resp.setContentType("application/msexcel-comma");
			resp.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");

			OutputStream outputStream = resp.getOutputStream();

			ArrayList<String> headers = new ArrayList<String>();
			headers.add("SiteURL");

			// Each site becomes one row holding only its SITE_URL, matching the single header.
			ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
			JSONArray configuredSitesData = SPBackupServer.getConfiguredSitesForExport(backupID, filterValue, title, url, siteType);

			for (int i = 0; i < configuredSitesData.length(); i++) {
				ArrayList<String> configuredSite = new ArrayList<String>();
				JSONObject item = configuredSitesData.getJSONObject(i);
				configuredSite.add(item.getString("SITE_URL"));
				data.add(configuredSite);
			}

			O365Util.downloadCSV(headers, data, outputStream);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in exportSelection : " + LogWriter.getStackTrace(ex));
		}
	}

	public void getFirstBackupIdentifier(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// Differs from getLatestBackupIdentifier only in passing false as the second flag and
			// in skipping the index-status check.
			Long latestBid = O365BackupUtil.getBackupIdentifier(params, false, true);
			resp.getWriter().print(new JSONObject().put("BACKUP_IDENTIFIER", latestBid).toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getLatestBackupIdentifier : " + LogWriter.getStackTrace(ex));
		}
	}

	public void getBackupIdentifier(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// Prints the helper's result through toString without wrapping it in another object.
			resp.getWriter().print(O365BackupUtil.getBackupIdentifier(params).toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getLatestBackupIdentifier : " + LogWriter.getStackTrace(ex));
		}
	}

	public void getLatestBackupIdentifier(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			// Runs before the identifier lookup; if it throws, no identifier is printed.
			O365BackupUtil.checkIndexStatusOfBackup(params.getLong("backupId"));
			Long latestBid = O365BackupUtil.getBackupIdentifier(params, true, true);
			resp.getWriter().print(new JSONObject().put("BACKUP_IDENTIFIER", latestBid).toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getLatestBackupIdentifier : " + LogWriter.getStackTrace(ex));
		}
	}

	public void getBackedupMailboxes(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			JSONObject operationsInfo = O365BackupUtil.getBackedupMailboxes(params);

			resp.getWriter().print(operationsInfo.toString());

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getBackedupMailboxes : " + LogWriter.getStackTrace(ex));

		}
	}

	public void getMailboxBackupHistory(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			JSONObject operationsInfo = O365BackupUtil.getMailboxBackupHistory(params);

			resp.getWriter().print(operationsInfo.toString());

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getMailboxBackupHistory : " + LogWriter.getStackTrace(ex));

		}
	}

	public void getLastRunStatus(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));

			// Wraps the helper's value under the key "status".
			JSONObject lastRunStatus = new JSONObject().put("status", O365BackupUtil.getLastRunStatus(params.getLong("backupId")));

			resp.getWriter().print(lastRunStatus.toString());

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getLastRunStatus : " + LogWriter.getStackTrace(ex));

		}
	}

	/**
	 * Checks in order: the storage repository is deleted, the metadata node is deleted, the node
	 * is busy, the node fails a refresh, the storage cannot be reached. The first failure sets
	 * status false and an i18n message key. For example, with nothing deleted, the node idle, the
	 * refresh reporting "rmp.admin.dm.node_successful" and connectToStorage returning status
	 * false, the reply ends as status false with "rmp.exchange.es.connect_repository_failed".
	 */
	public void getRepositoryStatus(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long backupId = params.getLong("backupId");
			// Two records are read for the same backup: the storage repository and the metadata
			// node record used for the refresh and in-use checks.
			JSONObject repoDetails = O365BackupServer.getRepositoryDetails(backupId);
			JSONObject nodeDetails = O365BackupServer.getESRepositoryDetails(backupId);
			JSONObject repositoryStatus = new JSONObject().put("repositoryName", repoDetails.getString("REPOSITORY_NAME"));

			// A deleted storage repository is reported before a deleted metadata node, so only one
			// reason is ever sent.
			if (repoDetails.getBoolean("IS_DELETED")) {
				repositoryStatus.put("status", false);
				repositoryStatus.put("statusMsg", "rmp.admin.dm.repository_deleted");
			} else if (nodeDetails.getBoolean("IS_DELETED")) {
				repositoryStatus.put("status", false);
				repositoryStatus.put("statusMsg", "rmp.admin.dm.meta_repository_deleted");
			} else {
				RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(nodeDetails.getLong("REPOSITORY_ID"));
				// The node counts as busy if it is in use for a repository change on this backup,
				// or for node operations at all.
				if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.EXCHANGE_REPOSITORY_CHANGE, backupId) || repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS)) {
					repositoryStatus.put("status", false);
					repositoryStatus.put("statusMsg", "rmp.admin.dm.repository_in_use");
				} else {
					JSONArray repoStats = ESClusterDetails.refreshNode(nodeDetails, false);
					// status is true only when the refresh returns at least one entry and the
					// first entry's STATUS_MSG matches the success key, ignoring case; an empty
					// result gives false.
					repositoryStatus.put("status", repoStats.length() > 0 && repoStats.getJSONObject(0).getString("STATUS_MSG").equalsIgnoreCase("rmp.admin.dm.node_successful"));
					// statusMsg is written here in both outcomes; only the status flag separates
					// success from failure.
					repositoryStatus.put("statusMsg", "rmp.admin.dm.meta_repository_connection_failed");
					repositoryStatus.put("META_REPOSITORY_NAME", nodeDetails.getString("REPOSITORY_NAME"));
				}
				if (repositoryStatus.getBoolean("status") && params.has("backupIdentifier")) {
				}
				if (repositoryStatus.getBoolean("status")) {
					// The storage connection is attempted only when every earlier check passed,
					// using the repository's own id and type with the ALL path id.
					JSONObject connectionStatus = RepositoryUtil.connectToStorage(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"), RepositoryConstants.DefaultPathIds.ALL.pathId);
					if (!connectionStatus.getBoolean("status")) {
						repositoryStatus.put("status", false);
						repositoryStatus.put("statusMsg", "rmp.exchange.es.connect_repository_failed");
						repositoryStatus.put("REPOSITORY_NAME", repoDetails.getString("REPOSITORY_NAME"));
					}
				}
			}


			resp.getWriter().print(repositoryStatus.toString());

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in getRepositoryStatus : " + LogWriter.getStackTrace(ex));

		}
	}

	public void backupNow(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			HttpSession session = request.getSession();
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long backupId = params.getLong("backupId");
			Long scheduleId = params.getLong("scheduleId");
			// The logged-in user's name is passed on as the initiator; a session without
			// LOGIN_NAME throws here before the backup starts.
			String initiator = session.getAttribute("LOGIN_NAME").toString();
			JSONObject retVal = O365BackupUtil.backupNow(backupId, scheduleId, initiator);
			resp.getWriter().print(retVal.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in backupNow : " + LogWriter.getStackTrace(ex));
		}
	}

	public void stopBackup(HttpServletRequest request, HttpServletResponse response) {
		// Declared outside the try so the catch block can log the id; it stays 0 if parsing fails
		// before it is read.
		Long backupId = 0L;
		String encodedBackupRequest = "";
		try {
			response.setContentType("application/json;charset=utf-8");
			encodedBackupRequest = request.getParameter("req");
			JSONObject params = new JSONObject(URLDecoder.decode(encodedBackupRequest, "utf-8"));
			// This handler expects the uppercase key "BACKUP_ID", unlike the "backupId" used
			// elsewhere in this class.
			backupId = params.getLong("BACKUP_ID");
			JSONObject retVal = O365BackupServer.stopBackup(backupId);
			response.getWriter().print(retVal.toString());
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in stopBackup (Backup Id: " + backupId + "): " + LogWriter.getStackTrace(ex));
		}

	}


	/**
	 * Records an audit entry with code 30 for an outcome reported by the client. "errorMsg" is
	 * read only when status is false and becomes the audit "Reason"; on success no extra
	 * parameters are passed. The reply is always an empty JSON object.
	 */
	public void addAuditOperation(HttpServletRequest request, HttpServletResponse resp) {
		try {
			resp.setContentType("application/json;charset=utf-8");
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			Long backupId = params.getLong("backupId");
			boolean isSuccessful = params.getBoolean("status");
			String status = isSuccessful ? "Success" : "Failed";
			JSONObject auditParams = isSuccessful ? null : new JSONObject().put("Reason", params.getString("errorMsg"));
			JSONObject backupJobDetails = O365BackupUtil.getBackupJobDetails(backupId);
			String organizationName = TenantConfigurationServer.getAccountDetails(backupJobDetails.getLong("O365_ACCOUNT_ID"), false).getString("O365_ACCOUNT");

			O365AccountManager.fillAuditDetails(RMPAuditHandler.RMP_BACKUP, backupJobDetails.getString("BACKUP_SCHEDULE_NAME") + " (" + organizationName + ")", 30, status, auditParams);

			resp.getWriter().print("{}");
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in addAuditOperation : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Here and in the other automation-policy handlers, errors go to the general log with only the
	 * exception's text, not its stack trace. The request is parsed before the content type is set,
	 * so a parse failure leaves it unset.
	 */
	public void getDefaultAutomationSettings(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			JSONObject settings = O365BackupServer.getDefaultAutomationSettings(params);
			response.getWriter().print(settings.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred While getting AutomationSettings: " + e);
		}
	}

	public void getFields(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			long moduleId = params.getLong("moduleId");
			JSONObject fieldSettings = O365BackupUtil.getFields(moduleId);
			response.getWriter().print(fieldSettings.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Can't get Fields:" + e);
		}
	}

	public void getFieldOptions(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			JSONObject options = O365BackupUtil.getFieldOptions(params);
			response.getWriter().print(options.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Can't get Field Options " + e);
		}
	}

	public void saveAutomationSettings(HttpServletRequest request, HttpServletResponse response) {
		try {
			// "req" is parsed directly, without the URL decoding the other handlers apply, and no
			// content type is set before writing.
			JSONObject settings = new JSONObject(request.getParameter("req"));
			JSONObject status = O365BackupUtil.saveBackupAutomationSettings(settings);
			response.getWriter().write(status.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred while saving Automation Policy : " + e);
		}
	}

	public void updateAutomationPolicySettings(HttpServletRequest request, HttpServletResponse response) {
		try {
			// Like saveAutomationSettings, it parses the raw "req" value and sets no content type.
			JSONObject settings = new JSONObject(request.getParameter("req"));
			JSONObject status = O365BackupUtil.updateAutomationPolicySettings(settings);
			response.getWriter().write(status.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred while updating Policy: " + e);
		}
	}

	public void getAutomationSettings(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			JSONObject settings = O365BackupUtil.getBackupAutomationSettings(params);
			response.getWriter().print(settings.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred While getting AutomationSettings: " + e);
		}
	}

	public void deleteAutomationPolicySettings(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			JSONObject status = O365BackupUtil.deleteAutomationPolicySettings(params);
			response.getWriter().print(status.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred while deleting Policy: " + e);
		}
	}

	public void enableDisablePolicy(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject params = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
			response.setContentType("application/json;charset=utf-8");
			JSONObject status = O365BackupUtil.enableDisablePolicy(params);
			response.getWriter().write(status.toString());
		} catch (Exception e) {
			LogWriter.general.severe("Exception Occurred while enbaling/disabling policy: " + e);
		}
	}

	/**
	 * Reads an uploaded CSV from the multipart request and matches its mailboxes against the given
	 * account. An empty result yields the "no mailboxes found" error key; a first element equal to
	 * "INVALID_CSV_FILE", ignoring case, yields the invalid-file key; anything else is printed as
	 * the array itself.
	 */
	public void selectMailboxesWithCSV(HttpServletRequest request, HttpServletResponse resp) throws IOException {
		LogWriter.office365.info("API called: CSV file uploaded");
		try {
			resp.setContentType("application/json;charset=utf-8");
			File file = LicenseUtil.getFileFromRequest(request, "UPLOADED_FILE");
			// A missing or non-numeric ACCOUNT_ID throws here, after the file has been read from
			// the request.
			Long o365AccountID = Long.parseLong(request.getParameter("ACCOUNT_ID"));

			JSONArray result = O365BackupServer.processUploadedCSV(file, o365AccountID);

			if (result.length() == 0)
				resp.getWriter().print(new JSONObject().put("error", "rmp.common.no_mailboxes_found_in_csv"));
			else if (result.get(0).toString().equalsIgnoreCase("INVALID_CSV_FILE")) {
				resp.getWriter().print(new JSONObject().put("error", "rmp.common.invalid_csv_file"));
			} else {
				resp.getWriter().print(result);
			}

		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in selectMailboxesWithCSV : " + LogWriter.getStackTrace(ex));
		}
	}

	public void downloadSampleFile(HttpServletRequest request, HttpServletResponse resp) throws IOException {
		try {
			// All response handling, including headers and body, is left to O365Util; this method
			// only logs failures.
			O365Util.downloadSampleFile(request, resp);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in downloadSampleFile : " + LogWriter.getStackTrace(ex));
		}
	}

}
