/*
 * Serves the mail settings endpoints. Reading returns the stored settings minus internal fields.
 * Updating parses MAIL_SETTINGS, validates and normalizes it in place (security name mapped to its
 * ID, admin addresses de-duplicated, HTML format defaulted), sends a test mail with the new
 * settings, and only after that send succeeds saves them via MailHandler and starts a background
 * DB sync for the ADSMailSettings module. Send and save failures become error codes through
 * ADSMailAPIErrorHandler, using the request's resource bundle.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the API operations related to mail settings such as retrieving and updating mail settings, testing connection.
 * 
 * 
 */
public class ADSMailAPI
{
	private static ADSMailAPIErrorHandler errorHandler = new ADSMailAPIErrorHandler();
	private static Logger logger = Logger.getLogger(ADSMailAPI.class.getName());

	/**
	 * Accepts a local part of letters, digits and _+&*- in dot-separated runs, an @, one or more
	 * domain labels each followed by a dot, then a final label of 2 to 7 letters; a host with no
	 * dot, such as a bare machine name, fails.
	 */
	private static final Pattern VALID_MAIL_PATTERN = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\." + "[a-zA-Z0-9_+&*-]+)*@" + "(?:[a-zA-Z0-9-]+\\.)+[a-z"
			+ "A-Z]{2,7}$");

	private static volatile ADSMailAPI instance = null;

	public static ADSMailAPI getInstance()
	{
		if (instance == null)
		{
			synchronized (ADSMailAPI.class)
			{
				if (instance == null)
				{
					instance = new ADSMailAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Retrieves the mail settings.
	 * 
	 * @param request The HttpServletRequest.
	 * @param response The HttpServletResponse.
	 */
	public void getSettings(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject mailSettings = MailHandler.getSettings();
		mailSettings.remove("UNIQUE_ID");
		mailSettings.remove("ENABLE_HTML_FORMAT");
		mailSettings.remove("IS_AUTHENTICATION_REQUIRED");
		mailSettings.remove("CONNECTION_SECURITY_ID");

		CommonUtil.setResponseJSON(response, mailSettings.toString());
	}

	/**
	 * Updates the mail settings.
	 * 
	 * @param request The HttpServletRequest.
	 * @param response The HttpServletResponse.
	 * @throws Exception
	 */
	public void updateSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject serverProps = parseDetails(request);

		try
		{
			validateUpdateParams(serverProps);
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
			CommonUtil.setResponseJSON(response, errorHandler.getErrorResponse(ex.getMessage()).toString());
			return;
		}

		// The bundle is chosen per request, supplies the test mail's subject and body, and is
		// passed to the error-code mapping.
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);

		try
		{
			JSONObject mailSettings = new JSONObject();
			// The recipient is the validated, de-duplicated ADMIN_MAIL_ID inside MAIL_SETTINGS.
			mailSettings.put("TO_ADDRESSES", serverProps.getString("ADMIN_MAIL_ID"));
			mailSettings.put("SUBJECT", rb.getString("ads.admin.server_settings.mail_settings.subject"));
			mailSettings.put("MESSAGE", rb.getString("ads.admin.server_settings.mail_settings.message"));

			// A failed test send returns before saving, so settings that cannot deliver this mail
			// are never stored.
			MailAction.sendMail(mailSettings, serverProps);
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
			CommonUtil.setResponseJSON(response, errorHandler
					.getFormattedStatus(ADSMailAPIErrorHandler.getErrorCode(ex.getMessage(), rb), "ads.restapi.mailapi.error.unable_to_send_mail").toString());
			return;
		}

		try
		{
			MailHandler.setMailSettings(serverProps);
			Thread dbSyncThread = new Thread() {
				@Override
				public void run() {
					try {
						
						String moduleName = "ADSMailSettings";
						DBSyncModulesContainer.publishExistingData(moduleName);
						DBSynchronizer.syncWithSubscribers();
					}catch (Exception ex) {
						logger.log(Level.INFO, "Unable to perform DBSync ", ex);
					}
				}
			};
			
			dbSyncThread.start();
			JSONObject result = new JSONObject();
			result.put("STATUS", "SUCCESS");
			CommonUtil.setResponseJSON(response, result.toString());
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
			CommonUtil.setResponseJSON(response, errorHandler
					.getFormattedStatus(ADSMailAPIErrorHandler.getErrorCode(ex.getMessage(), rb), "ads.restapi.mailapi.error.unable_to_save_settings").toString());
		}
	}

	/**
	 * Validates the mail settings update parameters.
	 * 
	 * @param mailSettings The mail settings received from the request.
	 * @throws Exception If the update parameters are invalid.
	 */
	private static void validateUpdateParams(JSONObject mailSettings) throws Exception
	{
		String serverName = mailSettings.optString("SERVER_NAME", "");
		String port = mailSettings.optString("PORT", "");
		String fromMailId = mailSettings.optString("FROM_MAIL_ID", "");
		String adminMailId = mailSettings.optString("ADMIN_MAIL_ID", "");
		String username = mailSettings.optString("USER_NAME", "");
		String password = mailSettings.optString("PASSWORD", "");
		String connectionType = mailSettings.optString("CONNECTION_SECURITY", "");

		if (serverName.isEmpty() || port.isEmpty() || fromMailId.isEmpty() || adminMailId.isEmpty())
		{
			throw new Exception("CE001");
		}

		// User name and password must be supplied together or both omitted; supplying only one
		// gives MS011.
		if ((username.isEmpty() && !password.isEmpty()) || (!username.isEmpty() && password.isEmpty()))
		{
			throw new Exception("MS011");
		}

		if (!connectionType.isEmpty())
		{
			JSONObject jSecurityIDs = MailHandler.getConnectionSecurity();
			Iterator keys = jSecurityIDs.keys();
			
			String connectionSecurityID = null;
			// getConnectionSecurity maps ID keys to names; the first key whose name matches,
			// ignoring case, is taken, and an unknown name gives MS013. An empty
			// CONNECTION_SECURITY skips this and sets no ID.
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				if (jSecurityIDs.optString(key).equalsIgnoreCase(connectionType))
				{
					connectionSecurityID = key;
					break;
				}
			}
			
			if (connectionSecurityID == null)
			{
				throw new Exception("MS013");
			}
			else
			{
				mailSettings.put("CONNECTION_SECURITY_ID", connectionSecurityID);
			}
		}

		// Checks run in order, so the first failing one decides the code: CE001, MS011, MS013,
		// MS014, MS001, then MS002.
		if (!isValidPort(port))
		{
			throw new Exception("MS014");
		}

		if (!isValidEmail(fromMailId))
		{
			throw new Exception("MS001");
		}

		Set<String> adminMailIdSet = new HashSet<>();
		// Each comma-separated piece must match the pattern exactly; a space after a comma or a
		// piece left empty by doubled commas fails and gives MS002.
		for (String mailId : adminMailId.split(","))
		{
			if (!isValidEmail(mailId))
			{
				throw new Exception("MS002");
			}
			adminMailIdSet.add(mailId);
		}

		String[] adminMailIdList = new String[adminMailIdSet.size()];
		adminMailIdSet.toArray(adminMailIdList);

		StringBuilder commaSeparatedIds = new StringBuilder();
		// split returns at least one piece and every piece passed, so index 0 exists. The set
		// drops repeats, so three pieces with one repeated become two, but HashSet order means the
		// rejoined list may not keep the input order.
		commaSeparatedIds.append(adminMailIdList[0]);
		for (int i = 1; i < adminMailIdList.length; i++)
		{
			commaSeparatedIds.append(",").append(adminMailIdList[i]);
		}
		mailSettings.put("ADMIN_MAIL_ID", commaSeparatedIds.toString());

		if (!mailSettings.has("ENABLE_HTML_FORMAT"))
		{
			mailSettings.put("ENABLE_HTML_FORMAT", "true");
		}
	}

	public static boolean isValidPort(String portStr)
	{
		try
		{
			// Text that is not an integer, including values beyond int range, throws and yields
			// false; 0 and anything above 65535 also fail, so "8080" passes and "70000" does not.
			int port = Integer.valueOf(portStr);
			return (port > 0 && port <= 65535);
		}
		catch (NumberFormatException ex)
		{
			logger.log(Level.INFO, "Invalid port number: " + portStr, ex);
			return false;
		}
	}

	public static boolean isValidEmail(String emailId)
	{
		if (emailId == null || emailId.isEmpty())
		{
			return false;
		}
		return VALID_MAIL_PATTERN.matcher(emailId).matches();
	}

	private static JSONObject parseDetails(HttpServletRequest request) throws JSONException
	{
		// Returns null when MAIL_SETTINGS is absent, and throws JSONException when it is present
		// but not a JSON object.
		JSONObject params = null;
		if (request.getParameter("MAIL_SETTINGS") != null)
		{
			params = new JSONObject(request.getParameter("MAIL_SETTINGS"));
		}

		return params;
	}
}
