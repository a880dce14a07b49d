/*
 * Keeps update failure state as one JSON string in the product parameter RUM_FAILURE_INFO.
 * setRUMFailureInfo writes keys into it. checkAndNotifyFailureToAdmin mails the admin once and
 * then clears NOTIFY_ADMIN. getFailureDetails turns the stored state into a localized UI message.
 * Both readers act only on a bundled PostgreSQL database, and every method logs exceptions instead
 * of throwing them.
 */
package com.calvodex.o365.server.roboupdate;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoboUpdateHandler {
	private static Logger logger = Logger.getLogger("O365Logger");
	
	public static void checkAndNotifyFailureToAdmin() {
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			String failureInfo = ProductHandler.getParam("RUM_FAILURE_INFO");
			String dbName = PersistenceInitializer.getConfigurationValue("DBName");
			// A missing DBName value makes equals throw here, and the catch below logs it.
			if (failureInfo != null && dbName.equals("postgres")
					&& RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
				JSONObject failureDetails = JSONUtil.parseToJSONObject(failureInfo);
				JSONObject mailSettings = MailHandler.getMailSettings();
				// An absent NOTIFY_ADMIN counts as false, and no mail is sent unless mail settings
				// exist.
				if (failureDetails.optBoolean("NOTIFY_ADMIN", false) && mailSettings != null) {
					JSONObject mailContent = failureDetails.getJSONObject("MAIL_CONTENT");
					JSONObject mailProps = new JSONObject();
					mailProps.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
					// The admin id from mail settings wins whenever that key exists, even with no
					// usable value; otherwise the license mail id is used.
					String adminMailId = mailSettings.has("ADMIN_MAIL_ID")
							? mailSettings.optString("ADMIN_MAIL_ID", null)
							: LicenseManager.getLicenseDetails().optString("LICENSE_MAIL_ID", null);
					mailProps.put("TO_ADDRESSES", adminMailId);
					mailProps.put("SUBJECT", rb.getString(
							mailContent.optString("SUBJECT", "o365.rum.mail.subject.failure_mail_subject")));
					JSONArray params = mailContent.optJSONArray("PARAMS", new JSONArray());
					// The key's presence alone triggers this, whatever its value. The consent link
					// is added as the last placeholder, so PARAMS ["x"] becomes ["x", url].
					if (failureDetails.has("CONSENT_REQUIRED")) {
						params.put(getConsentUrl());
					}
					mailProps.put("MESSAGE", rb.handleGetObject(mailContent.getString("MESSAGE"),
							com.calvodex.ads.fw.common.util.JSONUtil.getStringArray(params)));
					MailAction.sendMail(mailProps);
					// The flag is cleared only after sendMail returns, so a failed send leaves it
					// true and a later call tries again.
					failureDetails.put("NOTIFY_ADMIN", false);
					ProductHandler.setParam("RUM_FAILURE_INFO", null, null, failureDetails.toString());
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error notifying RoboUpdate failure in mail", e);
		}
	}

	public static JSONObject getFailureDetails() {
		JSONObject result = new JSONObject();
		try {
			String failureInfo = ProductHandler.getParam("RUM_FAILURE_INFO");
			String dbName = PersistenceInitializer.getConfigurationValue("DBName");
			if (failureInfo != null && dbName.equals("postgres")
					&& RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
				JSONObject failureDetails = JSONUtil.parseToJSONObject(failureInfo);
				// When ALLOW_UPDATE is present, the result stays an empty JSON object and no
				// message is built.
				if (!failureDetails.has("ALLOW_UPDATE")) {
					ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
					if (failureDetails.has("MESSAGE")) {
						JSONObject message = failureDetails.getJSONObject("MESSAGE");
						result.put("ERROR_MESSAGE", rb.handleGetObject(message.getString("KEY"),
								com.calvodex.ads.fw.common.util.JSONUtil
										.getStringArray(message.optJSONArray("PARAMS", new JSONArray()))));
					}
					// An absent CONSENT_REQUIRED yields false.
					result.put("CONSENT_REQUIRED",failureDetails.optBoolean("CONSENT_REQUIRED"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in fetching RUM failure UI message", e);
		}
		return result;
	}
	
	public static void setRUMFailureInfo(String key, Object value) {
		try {
			String failureInfo = ProductHandler.getParam("RUM_FAILURE_INFO");
			JSONObject failureDetails = JSONUtil.parseToJSONObject(failureInfo);
			// Replaces any earlier value under the same key, and all other stored keys are written
			// back unchanged.
			failureDetails.put(key, value);
			ProductHandler.setParam("RUM_FAILURE_INFO", null, null, failureDetails.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in fetching RUM failure UI message", e);
		}
	}
	
	private static String getConsentUrl() {
        // The link the admin follows to approve the pending update.
        return CommonUtil.getProductAccessUrl() + "/RestAPI/WC/AutoUpdate?operation=proceedRUMUpdate";
	}
	
	public static boolean isRoboUpdateEnabled() {
		boolean isRoboUpdateEnabled=false;
	    try {
		    Criteria criteria = null;
		    // A null criteria reads the whole table, and only the first row decides the result.
		    Row row= CommonUtil.getPersistenceLite().get("ADSRoboUpdateManager", criteria).getFirstRow("ADSRoboUpdateManager");
		    if(row !=null) {
		    	// A null ENABLE_UPDATE fails when unboxed; the failure is logged and the result
		    	// stays false.
		    	isRoboUpdateEnabled=(Boolean)row.get("ENABLE_UPDATE");
		    }
	    }catch(Exception e) {
	        logger.log(Level.SEVERE, "Error in fetching RoboUpdate enabled status", e);
	    }
	    return isRoboUpdateEnabled;
	}

}
