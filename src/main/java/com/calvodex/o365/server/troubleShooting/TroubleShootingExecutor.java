/*
 * Runs one troubleshooting check on its own thread and records the outcome in the
 * TroubleShootingJob it was given. run reads type, module and environment from the job, marks it
 * running, then either checks internet access directly for CONNECTION or calls
 * TroubleShootingHandler. It then stores the result, completes the job and writes an audit entry
 * built from activityDetails. Any exception ends the job with its message and is logged, and no
 * audit entry is written. Every result must carry HAS_ERRORS, since the audit step reads it with
 * getBoolean.
 */
package com.calvodex.o365.server.troubleShooting;

import static com.calvodex.o365.server.troubleShooting.TroubleShootingConstants.CONNECTION;
import static com.calvodex.o365.server.troubleShooting.TroubleShootingConstants.ENDPOINT;
import static com.calvodex.o365.server.troubleShooting.TroubleShootingConstants.EXCHANGE_SESSION;
import static com.calvodex.o365.server.troubleShooting.TroubleShootingConstants.PERMISSIONS;
import static com.calvodex.o365.server.troubleShooting.TroubleShootingConstants.PRE_TENANT_CONFIG;
import static com.calvodex.o365.server.troubleShooting.TroubleShootingConstants.TENANT_BASED;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.util.CommonUtil;
import com.calvodex.o365.server.util.DelegationUtil;

import java.util.logging.Level;

import org.json.JSONObject;

public class TroubleShootingExecutor extends Thread {

	TroubleShootingJob tsJob;
	JSONObject activityDetails;

	public TroubleShootingExecutor(TroubleShootingJob tsJob, JSONObject activityDetails) {
		this.tsJob = tsJob;
		this.activityDetails = activityDetails;
	}

	public void run() {
		try {
			int tsType = tsJob.getTSType();
			String tsModule = tsJob.getTSModule();
			String environmentName = tsJob.getEnvironment();
			JSONObject result = new JSONObject();
			// Marked running before any check, so the job shows as running while the slow network
			// calls proceed.
			tsJob.setRunning(true);

			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(tsJob.getUserId());
			
			if(tsType == TENANT_BASED) {
				// A null module throws here; the catch then ends the job with an error.
				switch(tsModule) {
					case CONNECTION : {
						Boolean hasConnection = CommonUtil.hasInternetConnection();
						result.put("HAS_ERRORS", !hasConnection);

						if(!hasConnection) {
							Boolean isAllowed = DelegationUtil.isMenuAllowedForUser(activityDetails.getLong("USER_ID"), CONNECTION);
							String productName = activityDetails.optString("PRODUCT_NAME", null);
							// The menu flag also requires the product name to be absent or equal,
							// ignoring case, to one of the two listed names.
							isAllowed = isAllowed && (productName == null || productName.equalsIgnoreCase("M365 Manager Plus") || productName.equalsIgnoreCase("CalvoDex M365 Security Plus"));
							result.put("ERRORS", TroubleShootingHandler.getErrorMessages(new JSONObject().put("TS_TYPE", tsType).put("IS_MENU_ALLOWED", isAllowed), CONNECTION, activityDetails.getLong("USER_ID")));
						}
						break;
					}
					default : {
						if(tsModule.equals(ENDPOINT)) {
							result = TroubleShootingHandler.getEndpointsStatus(tsType, tsJob.getAccountId(), environmentName, activityDetails.getLong("USER_ID"));
						}
						else if(tsModule.equals(PERMISSIONS)) {
							result = TroubleShootingHandler.checkAppAccountPermissions(tsJob.getAccountId(), activityDetails.getJSONArray("PREV_JOB_STATUS"), activityDetails.getLong("USER_ID"));
							// The account cache stores ACCOUNT_STATUS as JSON text, so it is
							// parsed before use.
							JSONObject accountStatus = new JSONObject(Office365Handler.getAccountsCache(tsJob.getAccountId()).getString("ACCOUNT_STATUS"));
							// Update tenant status
							if(result.optBoolean("HAS_ERRORS", false) || !accountStatus.optBoolean("SUCCESS", false)) {
								Office365Handler.refreshAndUpdateTenantStatus(tsJob.getAccountId());
							}
						}
						else if(tsModule.equals(EXCHANGE_SESSION)) {
							result = TroubleShootingHandler.checkExchangeSession(tsJob.getAccountId(), activityDetails.getLong("USER_ID"));
						}
					}
				}
			}
			else if(tsType == PRE_TENANT_CONFIG) {
				if(tsModule.equals(CONNECTION)) {
					Boolean hasConnection = CommonUtil.hasInternetConnection();
					result.put("HAS_ERRORS", !hasConnection);

					if(!hasConnection) {
						Boolean isAllowed = DelegationUtil.isMenuAllowedForUser(activityDetails.getLong("USER_ID"), CONNECTION);
						result.put("ERRORS", TroubleShootingHandler.getErrorMessages(new JSONObject().put("TS_TYPE", tsType).put("IS_MENU_ALLOWED", isAllowed), CONNECTION, activityDetails.getLong("USER_ID")));
					}
				}
				else if(tsModule.equals(ENDPOINT)) {
					result = TroubleShootingHandler.getEndpointsStatus(tsType, tsJob.getAccountId(), environmentName, activityDetails.getLong("USER_ID"));
				}
			}
			// The result is set before completion so anything reading the finished job sees it.
			tsJob.setTSResult(result);
			tsJob.completeJob();
			// The audit target is the lower-cased module, e.g. ENDPOINT gives
			// "o365.ts.module.endpoint".
			activityDetails.put("TARGET", "o365.ts.module." + tsModule.toLowerCase());
			// Maps the localized status label to localized success or failure text, chosen by
			// HAS_ERRORS.
			activityDetails.put("EXTENDED_PROPERTIES", new JSONObject().put(rb.getString("o365.ts.hdt_audit.ts_status"), rb.getString(result.getBoolean("HAS_ERRORS") ? "o365.common.text.failure" : "o365.common.text.success")).toString());
			HDTAuditHandler.updateHDDAudit(activityDetails.put("STATUS", "o365.delegation.hdt_audit.success"), false);
		}
		catch(Exception exp) {
			tsJob.completeJobWithError(exp.getMessage(), true);
			TroubleShootingConstants.logger.log(Level.INFO, exp.getMessage(), exp);
		}
	}
}
