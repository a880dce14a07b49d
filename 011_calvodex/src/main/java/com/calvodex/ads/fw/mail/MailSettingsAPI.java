/*
 * Servlet handlers that read, test and save mail server settings, check OAuth status and stage
 * OAuth details. Each handler writes its result straight to the response and returns null. Four of
 * the five then record an audit entry through MailHandler, holding a name and a status object with
 * either sSTATUS or eSTATUS plus ERROR_MESSAGE. Settings arrive as JSON text in the
 * MAIL_PROPERTIES parameter and are parsed by MailHandler.parseRequest. storeAppDetailsInCache
 * caches settings under a random UUID and returns it, and getMailSettingsStatus is the handler
 * that later takes that UUID back.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.oauth.OAuthSettingAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.UUID;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MailSettingsAPI
{
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Declared volatile so that the double-checked locking in getInstance publishes a fully
	 * constructed instance to other threads.
	 */
	private static volatile MailSettingsAPI instance = null;

	public static MailSettingsAPI getInstance() {
		if(instance == null) {
			synchronized(MailSettingsAPI.class) {
				if (instance == null) {
					instance = new MailSettingsAPI();
				}
			}    	  
		}
		return instance;
	}

	/**
	 * The audit entry is written only after the settings reach the response; on failure, the stack
	 * trace is printed and nothing is written or audited.
	 */
	public String getMailSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject mailSettings = new JSONObject();
		try {
			mailSettings.put("MAIL_SETTINGS", MailHandler.getSettings());
			CommonUtil.setResponseJSON(response, mailSettings.toString());
			JSONObject auditDetails = new JSONObject();
			auditDetails.put("AUDIT_NAME", "GetMailSettings");
			auditDetails.put("RESPONSE", mailSettings);
			MailHandler.updateAuditDetails(request, auditDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends a test mail without saving. The response always carries a status object: MailHandler's
	 * result, or eSTATUS with the exception message. The audit stores a fixed success or fail key
	 * and copies the handler's eSTATUS into ERROR_MESSAGE.
	 */
	public String sendTestMail(HttpServletRequest request, HttpServletResponse response){
		JSONObject auditStatus = new JSONObject();
		JSONObject status = null;
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			// A missing MAIL_PROPERTIES parameter makes this constructor throw, and the catch
			// turns that into an eSTATUS response.
			JSONObject queryParams = new JSONObject(request.getParameter("MAIL_PROPERTIES"));
			JSONObject serverProps = MailHandler.parseRequest(queryParams, request);
			status = MailHandler.sendTestMail(serverProps, queryParams, rb);
			if (status.has("sSTATUS")) {
				auditStatus.put("sSTATUS", "ads.admin.server_settings.mail_settings.sent_success");
			} else {
				auditStatus.put("eSTATUS", "ads.admin.server_settings.mail_settings.send_fail");
				auditStatus.put("ERROR_MESSAGE", status.optString("eSTATUS"));
			}
		} catch (Exception ex) {
			status = new JSONObject().put("eSTATUS", ex.getMessage());
			auditStatus.put("eSTATUS", "ads.admin.server_settings.mail_settings.send_fail");
			auditStatus.put("ERROR_MESSAGE", ex.getMessage());
		}
		CommonUtil.setResponseText(response, status.toString());
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "SendTestMail");
		auditDetails.put("STATUS", auditStatus);
		MailHandler.updateAuditDetails(request, auditDetails);
		return null;
	}

	public String saveMailSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject auditStatus = new JSONObject();
		JSONObject status = null;
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);

			// Parsing query parameters from the request
			JSONObject queryParams = new JSONObject(request.getParameter("MAIL_PROPERTIES"));

			// Parsing mail parameters from the query parameters
			JSONObject mailSetting = MailHandler.parseRequest(queryParams,request);

			// With FIPS mode on, a connection-security choice that MailHandler does not accept as
			// FIPS-valid is rejected before any mail is sent or settings are saved.
			if (CommonUtil.isFIPSModeEnabled() && !MailHandler.isValidFIPSProtocol(mailSetting.optString("CONNECTION_SECURITY"))) {
				status = new JSONObject().put("eSTATUS", "ads.admin.mail_settings.non_fips_compliant_protocol_selected_error_msg");
				auditStatus.put("eSTATUS", "ads.admin.mail_settings.non_fips_compliant_protocol_selected_error_msg");
				auditStatus.put("ERROR_MESSAGE", status.optString("eSTATUS"));
			}
			else {
				// Sending test mail and saving the settings
				status = MailHandler.sendTestMailAndSaveSettings(mailSetting, queryParams, rb);

				// sSTATUS marks success; otherwise the handler's eSTATUS text becomes the audit
				// ERROR_MESSAGE.
				if(status.has("sSTATUS")){
					auditStatus.put("sSTATUS", "ads.admin.server_settings.mail_settings.success");
				} else {
					auditStatus.put("eSTATUS", "ads.admin.server_settings.mail_settings.fail");
					auditStatus.put("ERROR_MESSAGE", status.optString("eSTATUS"));
				}
			}
		} catch (Exception ex) {
			status = new JSONObject().put("eSTATUS", ex.getMessage());
			auditStatus.put("eSTATUS", "ads.admin.server_settings.mail_settings.fail");
			auditStatus.put("ERROR_MESSAGE", ex.getMessage());
		}
		CommonUtil.setResponseText(response, status.toString());
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "SaveMailSettings"); 
		auditDetails.put("STATUS", auditStatus);
		MailHandler.updateAuditDetails(request, auditDetails);
		return null;
	}

	/**
	 * Reports OAuth completion for a UUID. With no UUID, or when the lookup throws, the reply is
	 * STATUS false plus a message key or the exception text. The audit uses the name
	 * SaveMailSettings, so these checks are logged under the same name as saves.
	 */
	public String getMailSettingsStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject queryParams = JSONUtil.convertRequestToJSON(request);
		JSONObject responseObj = new JSONObject();
		JSONObject auditStatus = new JSONObject();
		if(queryParams.has("UUID")) {
			String uuid = queryParams.getString("UUID");
			try{
				responseObj = OAuthSettingAPI.getOAuthSettingStatus(uuid);
			}
			catch(Exception ex){
				responseObj.put("STATUS", false);
				responseObj.put("MESSAGE", ex.getMessage());
			}       	 
		}
		else {
			responseObj.put("STATUS", false);
			responseObj.put("MESSAGE", "ads.oauth.error.required_parameters_missing");
		}
		// optBoolean treats a missing STATUS as false, so the audit then records a failure.
		if(responseObj.optBoolean("STATUS")){
			auditStatus.put("sSTATUS", "ads.admin.server_settings.mail_settings.success");
		} else{
			auditStatus.put("eSTATUS", "ads.admin.server_settings.mail_settings.fail");
			auditStatus.put("ERROR_MESSAGE", responseObj.optString("MESSAGE"));
		}

		CommonUtil.setResponseJSON(response, responseObj);
		JSONObject auditDetails = new JSONObject();
		auditDetails.put("AUDIT_NAME", "SaveMailSettings"); 
		auditDetails.put("STATUS", auditStatus);
		MailHandler.updateAuditDetails(request, auditDetails);
		return null;
	}

	/**
	 * Stages OAuth mail settings instead of saving them: the parsed settings plus the raw query
	 * parameters are cached under OAUTH_MAIL_SETTING_<uuid>, and the UUID is returned. No audit
	 * entry is written here, and a missing MAIL_PROPERTIES parameter throws out of the method
	 * before the try.
	 */
	public String storeAppDetailsInCache(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject queryParams = new JSONObject(request.getParameter("MAIL_PROPERTIES"));

		JSONObject mailStatus = new JSONObject();
		try {
			JSONObject serverProps = MailHandler.parseRequest(queryParams, request);
			JSONObject credjson = serverProps.getJSONObject("CREDENTIAL").getJSONObject("CREDENTIAL_JSON");

			/* Keep the settings in the cache under a random UUID until the OAuth status is checked */
			if (credjson.getString("CLIENT_KEY") != null && credjson.getString("SECRET_KEY") != null) {
				UUID uuid = UUID.randomUUID();
				serverProps.put("QUERY_PARAMS", queryParams);
				CacheHandler.put("OAUTH_MAIL_SETTING_" + uuid, serverProps);
				mailStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.mail_settings.stored_temp"));
				mailStatus.put("UUID", uuid.toString());
			} else {
				mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.send_failed"));
			}
		} catch (Exception e) {
			// The exception message is itself looked up as a bundle key, and its text is appended
			// after the send-fail text.
			mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.send_fail") + " " + rb.getString(e.getMessage()));
			e.printStackTrace();
		}
		CommonUtil.setResponseJSON(response, mailStatus);
		return null;
	}
}
