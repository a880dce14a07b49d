/*
 * Handles mail server settings requests. Each method writes a JSON string to the response through
 * CommonUtil.setResponseText and returns null. getMailSettings reports the stored settings under
 * MAIL_SETTINGS. sendTestMail sends a localized message using server properties parsed from the
 * request. saveMailSettings stores the parsed settings and then runs a database synchronization.
 * Outcomes are reported in sSTATUS on success, or in eSTATUS with the exception message on
 * failure.
 */
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.common.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MailSettingsAPI
{
	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLogger");

	/**
	 * volatile, so the double-checked lock in getInstance publishes a fully constructed object to
	 * other threads.
	 */
	private static volatile MailSettingsAPI instance = null;

	private MailSettingsAPI() {
	}

	public static MailSettingsAPI getInstance() 
	{
		if(instance == null)
		{
			synchronized (MailSettingsAPI.class) 
			{
				// Double check
				if (instance == null) 
				{
					instance = new MailSettingsAPI();
				}
			}
		}
		return instance;
	}

	public String getMailSettings(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject mailSettings = new JSONObject();
		try
		{
			mailSettings.put("MAIL_SETTINGS", MailHandler.getSettings());
			CommonUtil.setResponseText(response,mailSettings.toString());
		}
		catch (Exception e)
		{
			// On failure nothing is written to the response; the exception is only printed.
			e.printStackTrace();
		}
		return null;
	}

	public String sendTestMail(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject mailSettings = new JSONObject();
		// parseRequest runs outside the try, so an exception there propagates to the caller
		// instead of becoming an eSTATUS reply.
		JSONObject serverProps = MailHandler.parseRequest(request);
		JSONObject mailStatus = new JSONObject();
		try
		{
			mailSettings.put("TO_ADDRESSES", request.getParameter("ADMIN_MAIL_ID"));
			// Both flags default to true when the parameter is absent; any value other than "true"
			// (ignoring case) means false.
			boolean isTestMail = request.getParameter("IS_TEST_MAIL")==null ? true : "true".equalsIgnoreCase(request.getParameter("IS_TEST_MAIL"));
			mailSettings.put("SUBJECT", isTestMail ? rb.getString("ads.admin.server_settings.mail_settings.test_subject") : rb.getString("ads.admin.server_settings.mail_settings.subject"));
			boolean enableHTMLFormat = request.getParameter("ENABLE_HTML_FORMAT") != null ? "true".equalsIgnoreCase(request.getParameter("ENABLE_HTML_FORMAT")) : true;
			// Chooses one of four bundle keys: plain text or HTML, crossed with a test or a
			// regular message.
			String message = !enableHTMLFormat ? (isTestMail ? rb.getString("ads.admin.server_settings.mail_settings.test_message.plain_text") : rb.getString("ads.admin.server_settings.mail_settings.message.plain_text")) : (isTestMail ? rb.getString("ads.admin.server_settings.mail_settings.test_message") : rb.getString("ads.admin.server_settings.mail_settings.message"));
			mailSettings.put("MESSAGE", message);
			MailAction.sendMail(mailSettings, serverProps);
			mailStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.mail_settings.sent_success"));
		}
		catch (Exception e)
		{
			mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.send_fail") + " " + e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response,mailStatus.toString());
		return null;
	}

	public String saveMailSettings(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject mailStatus = new JSONObject();
		// Parsing happens before the try, so a parse failure is thrown to the caller rather than
		// reported in eSTATUS.
		JSONObject mailsetting = MailHandler.parseRequest(request);
		try {
			MailHandler.setMailSettings(mailsetting);
			mailStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.mail_settings.success"));
			// Synchronization runs after the save and after sSTATUS is set. If it throws, the
			// reply carries both sSTATUS and eSTATUS.
			new DBSynchronizer().synchronize(true);
		} 
		catch (Exception e) 
		{
			mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.fail")+e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response,mailStatus.toString());
		return null;
	}
}
