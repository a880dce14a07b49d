/*
 * Runs post-setup work for a Microsoft 365 tenant account on a background thread. Each constructor
 * builds an account JSON with USER_ID and O365_ACCOUNT_ID, plus optional flags, stores it in the
 * account field and starts the thread, whose run passes it to initDB. initDB may enable audit by
 * default and run the REST API reports plus ALL_TEAMS, then waits for role replication and queues
 * a fixed list of reports in order. When LICENSE_DETAILS yields a job, a notifier calls
 * triggerAllUsersReport once that job ends, which queues ALL_USERS and may refresh the dashboard.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.jobs.JobNotifier;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PostConfiguration extends Thread
{
	private static Logger logger = Logger.getLogger("PostConfiguration");
	JSONObject account = null;

	/**
	 * The caller's JSON is changed in place: the logged-in user's id and the id found from its
	 * O365_ACCOUNT name are added, and domains are updated synchronously. Only then does the
	 * thread start, so if any earlier step throws, no background work begins.
	 */
	public PostConfiguration(JSONObject acc) throws Exception
	{
		Long userId = AuthUtil.getUserCredential().getUserId();
		Long accntId = Office365Handler.getAccountId(acc.optString("O365_ACCOUNT", null));
		acc.put("USER_ID", userId);
		acc.put("O365_ACCOUNT_ID", accntId);
		this.account = acc;
		Office365Handler.updateDomains(acc);
		start();
	}
	/**
	 * The account object holds only the two ids, so initDB skips the audit and REST API steps,
	 * whose flags default to false.
	 */
	public PostConfiguration(Long accntId, Long userId) throws Exception
	{
		JSONObject porps = new JSONObject();
		porps.put("O365_ACCOUNT_ID",accntId);
		porps.put("USER_ID",userId);
		this.account = porps;
		start();
	}
	/**
	 * Same as the two-id form, but it also carries the two flags that initDB reads to decide
	 * whether to enable audit and whether to run the REST API reports.
	 */
	public PostConfiguration(Long accntId, Long userId, boolean generateRESTAPIReports, boolean enableAuditByDefault) throws Exception
	{
		JSONObject porps = new JSONObject();
		porps.put("O365_ACCOUNT_ID",accntId);
		porps.put("USER_ID",userId);
		porps.put("GENERATE_REST_API_REPORTS",generateRESTAPIReports);
		porps.put("ENABLE_AUDIT_BY_DEFAULT",enableAuditByDefault);
		this.account = porps;
		start();
	}

	/**
	 * The order matters: permission replication is awaited before the REST API reports, and role
	 * replication in the user token is awaited before the main report loop. Any exception stops
	 * the remaining reports and is only logged, so the thread ends quietly.
	 */
	public static void initDB(JSONObject accountDetails)
	{
		// Reports are queued in this order; a name that has no report id in this product is
		// skipped with an info log.
		String[] reportNames =
		{
			"O365_MAILBOXES", "LICENSE_DETAILS", "MOBILE_DEVICES", "ALL_GROUPS", "DYNAMIC_DISTRIBUTION_GROUPS", "EXCHANGE_USERS",
			"EX_RECIPIENTS", "DISTRIBUTION_GROUP", "O365_GROUPS", "MAILBOX_RETENTION_POLICY_DETAILS", "USERS_WITH_MANAGER",
			"GROUP_MEMBERS", "USER_MAIL_BOX_SECURITY", "AAD_DEVICE", "CONTACTS", "SOON_TO_EXPIRE_LICENSES"
		};
		try
		{
			Long userId = accountDetails.getLong("USER_ID");
			Long accntId = accountDetails.getLong("O365_ACCOUNT_ID");
			if (accountDetails.optBoolean("ENABLE_AUDIT_BY_DEFAULT", false))
			{	
				AuditHandler.enableAuditByDefault(true);
			}
			if (accountDetails.optBoolean("GENERATE_REST_API_REPORTS", false))
			{
				RestAPIUtil.waitForPermissionReplication(accntId);
				ReportHandler.generateRestAPIReports(accntId);
				JSONObject reportProps = new JSONObject();
				// ALL_TEAMS runs only when this product defines it; a null id skips it.
				Long reportId = ReportHandler.getReportId("ALL_TEAMS");
				if (reportId != null)
				{
					reportProps.put("REPORT_ID", reportId);
					reportProps.put("USER_ID", userId);
					reportProps.put("O365_ACCOUNT_ID", accntId);
					reportProps.put("IS_GRAPH", false);
					ReportHandler.executeReport(reportProps);
				}
			}
			RestAPIUtil.waitForRoleReplicationInUserToken(accntId);
			for(int i = 0; i < reportNames.length; i++)
			{
				JSONObject props = new JSONObject();
				String reportName = reportNames[i];
				Long reportId = ReportHandler.getReportId(reportName);
				if (reportId == null)
				{
					logger.log(Level.INFO, reportName + " is skipped. Since it is not supported for this product");
					continue;
				}
				Row reportRow = ReportHandler.getReportDetails(reportId).getRow("O365Reports");
				// The account cache is read again for every report; group-dependent reports are
				// skipped when its Azure AD app status does not enable the REST API.
				JSONObject account = Office365Handler.getAccountsCache(accntId);
				if (!MSRestAPIHandler.restAPIEnabled(account.optString("AZURE_AD_APP_STATUS")) && ReportConfiguration.isGroupDependent(reportRow))
				{
					logger.log(Level.INFO, reportName + " is skipped. Since rest api is not enabled.");
					continue;
				}
				props.put("REPORT_ID", reportId);
				props.put("USER_ID", userId);
				props.put("O365_ACCOUNT_ID", accntId);
				props.put("IS_GRAPH", false);
				// If executeReport returns null, no follow-up ALL_USERS run is attached.
				ReportsJob reportsJob = ReportHandler.executeReport(props);
				if ("LICENSE_DETAILS".equals(reportName) && reportsJob != null)
				{
					// Both outcomes call the same method, so ALL_USERS runs after LICENSE_DETAILS
					// ends whether it succeeded or failed.
					reportsJob.addJobNotifier(new JobNotifier() {
						@Override
						public void onSuccess()
						{
							triggerAllUsersReport(props, accountDetails);
						}

						@Override
						public void onFailed()
						{
							triggerAllUsersReport(props, accountDetails);
						}
					});
				}
			}
		} 
		catch (Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Reuses the LICENSE_DETAILS props and overwrites only REPORT_ID, so ALL_USERS runs with the
	 * same user, the same account and IS_GRAPH false. Errors are logged as severe and not
	 * rethrown.
	 */
	private static void triggerAllUsersReport(JSONObject props, JSONObject accountDetails)
	{
		try
		{
			props.put("REPORT_ID", ReportHandler.getReportId("ALL_USERS"));
			ReportHandler.executeReport(props);
			Long userId = accountDetails.getLong("USER_ID");
			Long accntId = accountDetails.getLong("O365_ACCOUNT_ID");
			// A missing key and false both mean "not a refresh"; for example,
			// {"IS_REFRESH_ACCOUNT": true} skips the dashboard update.
			if (((!accountDetails.has("IS_REFRESH_ACCOUNT")) || (accountDetails.has("IS_REFRESH_ACCOUNT") && !accountDetails.getBoolean("IS_REFRESH_ACCOUNT"))))
			{
				DashboardHandler.updateDashboard(userId, accntId);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while triggering ALL_USERS report after LICENSE_DETAILS completion in PostConfiguration", e);
		}
	}

	@Override
	public void run()
	{
		initDB(this.account);
	}
}
