/*
 * Sends mail through JavaMail SMTP sessions and saves and loads the single stored mail-server
 * settings row with its credential, token and TLS-version mappings. sendMail builds a fresh
 * Session per message from getMailProperties, and it can swap the password for an OAuth access
 * token from getSMTPAuthToken. sendBulkMailMsg instead keeps a static Transport, Session and
 * property snapshot, and isConnectionChanged compares each call's settings against that snapshot
 * to decide whether to reconnect. sendMailWithRetry resends to the valid-unsent addresses pulled
 * from a SendFailedException, up to three more times. The static counters and connection state are
 * shared by every instance and caller.
 */
package com.calvodex.ads.fw.mail.impl;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.mail.MailException;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mail.MailInterface;
import com.calvodex.ads.fw.oauth.OAuthGrant;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.token.TokenRequest;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; all bulk-mail connection state and retry counters are static, so every
 * instance and thread shares one bulk connection.
 */
public class MailInterfaceImpl implements MailInterface
{
	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLogger");
	/**
	 * Set only by createBulkMailMsgConnection; sendBulkMailMsg checks it with isConnected before
	 * reusing the bulk session.
	 */
	private static Transport bulkMailTransport ;
	private static Session bulkMailsession ;
	/**
	 * The server settings object that the current bulk connection was built from, held by
	 * reference; isConnectionChanged compares against it.
	 */
	private static JSONObject bulkMailserverProps = null;
	/**
	 * Counts reconnect attempts during one bulk send when the settings are unchanged; it is reset
	 * to 0 after a successful send and in the catch block.
	 */
	private static int bulkMailretryCount = 0;
	/**
	 * Counts resends to valid-unsent addresses in the Boolean sendMail path; sendMailWithRetry
	 * resets it before each top-level call.
	 */
	private static int retryCounter = 0;

	@Override
	public void sendMail(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb, boolean... throwRawException) throws Exception
	{
		try
		{
			String mailAuthenUser = serverProps.optString("USER_NAME", "");
			String mailAuthenPwd = serverProps.optString("PASSWORD", "");
			boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
			// The message's own sender and recipients win; the server settings only supply
			// defaults, and recipients fall back to the admin address.
			String fromAddress = mailProps.optString("FROM_MAIL_ID", serverProps.optString("FROM_MAIL_ID", null));
			String toAddress = mailProps.optString("TO_ADDRESSES", serverProps.optString("ADMIN_MAIL_ID",null));
			// This rejection is thrown inside the try, so it goes through the same catch handling
			// as any send failure.
			if(MailHandler.checkZohoDomain(toAddress, fromAddress))
			{
				out.log(Level.INFO, "zohocorp exists among domain names");
				throw new SendFailedException("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");
			}
			Session session = null;
			boolean authRequired = false;
			Properties properties = getMailProperties(serverProps, false);
			// A token fetch failure here is only logged, and the stored password stays in use;
			// getMailProperties fetches the token again on its own to choose XOAUTH2.
			if(isModerAuth)
			{
				try
				{
					String authToken = getSMTPAuthToken(serverProps);
					if (authToken != null)
					{
						mailAuthenPwd = authToken;
					}
				}
				catch (Exception e)
				{
					out.log(Level.SEVERE, "Unable to get SMTPOAuthToken....  ",e);
				}
			}
			// getMailProperties sets mail.smtp.auth to true whenever a user name or password is
			// present, so an authenticator is attached only in that case.
			if(Boolean.valueOf(properties.getProperty("mail.smtp.auth")))
			{
				authRequired = true;
			}
			if(authRequired)
			{
				Authenticator auth = new SMTPAuthenticator(mailAuthenUser, mailAuthenPwd);
				session = Session.getInstance(properties, auth);
			}
			else
			{
				session = Session.getInstance(properties);
			}
			// Session debug output is off unless the service property is set to true.
			session.setDebug(Boolean.parseBoolean(ObjectFactory.getServiceProperty("ads.mail.session.debug.value" , "false")));
			MimeMessage mess = MailHandler.getMimeMessage(mailProps, serverProps, session);
			// Points the context class loader at the JavaMail class loader, presumably so that
			// JavaMail's runtime lookups resolve against its own loader.
			Thread.currentThread().setContextClassLoader(mess.getClass().getClassLoader());
			Transport.send(mess);
		}
		catch(Exception e)
		{
			// Flags failed notifications only when modern auth uses a stored credential; settings
			// that carry inline TOKENS, as during a test before saving, do not set the product
			// flag.
			if(e instanceof AuthenticationFailedException && serverProps.optBoolean("IS_MODERN_SMTP_AUTH") && !serverProps.has("TOKENS")){
				CommonUtil.setProductParamValue("IS_MAIL_NOTIFICATION_FAILED", "true");
			}
			// With a true first vararg the original exception propagates unchanged, which the
			// Boolean sendMail overload needs so it can inspect SendFailedException addresses.
			if( throwRawException.length != 0 && throwRawException[0])
			{
				throw e;
			}
			out.log(Level.INFO, " ", e);
			// Otherwise the exception is turned into a localized message and rethrown as a plain
			// Exception.
			String exception = MailException.handleMailExceptions(e, rb);
			throw new Exception(exception);
		}
	}

	/**
	 * Returns an access token for SMTP XOAUTH2, refreshing it through a refresh_token grant when
	 * the current one is no longer valid.
	 */
	private String getSMTPAuthToken(JSONObject serverProps) throws Exception{
		Token token;
		// Inline TOKENS (unsaved settings) take precedence; otherwise the token stored under
		// AUTH_CREDENTIAL_ID is loaded, and that key must exist or getLong throws.
		if(serverProps.has("TOKENS")){
			token = new Token(serverProps.getJSONObject("TOKENS"));
		}
		else{
			token=OAuthUtil.getTokenUsingCredentialId(serverProps.getLong("AUTH_CREDENTIAL_ID"));
		}
		if(!token.isValid())
		{
			out.log(Level.INFO, "Access Token has expired. Initiating Refresh Access Token");
			String[] params=null;
			if(serverProps.has("ADDITIONAL_PARAMS"))
			{
				params = OAuthUtil.getAdditionalParams(serverProps);
			}
			OAuthGrant oAuthGrant = new OAuthGrant("refresh_token");
			BaseCredential oauth2Cred = CredentialHandler.getCustomCredentialFromObject(serverProps.getJSONObject("CREDENTIAL"));
			// The refresh needs ENVIRONMENT and CREDENTIAL in serverProps; if either is absent the
			// get call throws and callers see the exception.
			TokenRequest tokenRequest=new TokenRequest(serverProps.getString("ENVIRONMENT"),oauth2Cred,oAuthGrant,params);
			// The refresh token of the expired token is sent as an extra URL parameter of the
			// token request.
			tokenRequest.setAdditionalURLParams(new JSONObject().put("refresh_token", token.getRefreshToken()));
			tokenRequest.setProxySetting(serverProps.optJSONObject("PROXY_SETTING"));
			token=tokenRequest.getToken();
			// Persisting is the default; a refreshed token is stored under the credential id and
			// DownTimeAlarm.storeConfig is run only when PERSIST_TOKEN is not false.
			if(serverProps.optBoolean("PERSIST_TOKEN",true)){
				OAuthUtil.storeToken(token,serverProps.getLong("AUTH_CREDENTIAL_ID"));
				DownTimeAlarm.storeConfig();
			}
		}
		return token.getAccessToken();
	}

	@Override
	public void setMailServerSettings(JSONObject mailsetting, boolean... flags) throws Exception
	{
		try
		{
			// Mail settings are one row: the first row of ADSMailSettings is updated if present,
			// otherwise a new row is built.
			DataObject dO = CommonUtil.getPersistence(flags).get("ADSMailSettings", (Criteria) null);
			Row row = (!dO.isEmpty()) ? dO.getFirstRow("ADSMailSettings") : new Row("ADSMailSettings");
			// The credential id of the settings being replaced is captured before the row is
			// overwritten; it is deleted only after the new settings are saved.
			Long credIdToBeDeleted =  row.get("AUTH_CREDENTIAL_ID")  !=  null ? (Long) row.get("AUTH_CREDENTIAL_ID") : null;
			// Input without a type is treated as plain SMTP with modern auth off.
			if(!mailsetting.has("MAIL_SETTING_TYPE")){
				mailsetting.put("MAIL_SETTING_TYPE","SMTP");
				mailsetting.put("IS_MODERN_SMTP_AUTH",false);
			}
			// For API mail or modern SMTP auth a new credential entry is always created, and its
			// id becomes the row's AUTH_CREDENTIAL_ID.
			if(mailsetting.optString("MAIL_SETTING_TYPE").equals("API") || mailsetting.optBoolean("IS_MODERN_SMTP_AUTH")){
				JSONObject credObject = mailsetting.get("CREDENTIAL") instanceof JSONObject ? mailsetting.getJSONObject("CREDENTIAL") : new JSONObject(mailsetting.getString("CREDENTIAL"));
				// For API mail with the provider named in this check, OAUTH_FLOW 1 is written into
				// the credential JSON before it is stored.
				if(mailsetting.optString("MAIL_SETTING_TYPE").equals("API") && mailsetting.getString("MAIL_PROVIDER").equals("Exchange Online")){
					credObject.getJSONObject("CREDENTIAL_JSON").put("OAUTH_FLOW", 1);
				}
				BaseCredential baseCredential = CredentialHandler.getCustomCredential(credObject);
				CredentialHandler.createNewCredentialEntry(baseCredential);
				mailsetting.put("AUTH_CREDENTIAL_ID", baseCredential.getAuthCredentialId());
				if(mailsetting.optBoolean("IS_MODERN_SMTP_AUTH")){
					// Modern SMTP auth requires TOKENS, given as an object or a JSON string, and
					// stores them against the newly created credential.
					JSONObject tokens = mailsetting.get("TOKENS") instanceof JSONObject ? mailsetting.getJSONObject("TOKENS") : new JSONObject(mailsetting.getString("TOKENS"));
					Token token = new Token(tokens);
					OAuthUtil.storeToken(token,baseCredential.getAuthCredentialId());
				}
			}
			// Every table column is rewritten: missing keys clear the column, apart from UNIQUE_ID
			// and ENABLE_HTML_FORMAT, which keep their current values.
			List<String> columns = row.getColumns();
			for (String col : columns)
			{
				if(mailsetting.has(col))
				{
					// An empty string or the literal text null clears the column; any other value
					// is converted from its string form to the column's type.
					if(mailsetting.optString(col).equalsIgnoreCase("") || mailsetting.optString(col).equals("null"))
					{
						row.set(col, null);
					}
					else
					{
						row.set(col, MetaDataUtil.convert(mailsetting.optString(col, null), row.getColumnType(col)));
					}
				}
				else
				{
					if (!col.equals("UNIQUE_ID") && !col.equals("ENABLE_HTML_FORMAT"))
					{
						row.set(col, null);
					}
				}
			}
			// The same DataObject is either updated or added, depending on whether a row was found
			// at the start.
			if(!dO.isEmpty())
			{
				dO.updateRow(row);
				CommonUtil.getPersistence(flags).update(dO);
			}
			else
			{
				dO.addRow(row);
				CommonUtil.getPersistence(flags).add(dO);
			}
			if(mailsetting.optBoolean("IS_TLS_VERSION_ENABLED",false))
			{
				JSONArray tlsVersions = mailsetting.optJSONArray("CONNECTION_SECURITY_VERSIONS");
				if (tlsVersions != null)
				{
					// UNIQUE_ID is read after the save so that a newly added row has its generated
					// key.
					Long mailID = (Long) row.get("UNIQUE_ID");

					DataObject data = CommonUtil.getPersistence().get(
							"ADSMailSettingsVsConnectionSecurityVersions",
							new Criteria(Column.getColumn("ADSMailSettingsVsConnectionSecurityVersions", "MAIL_SETTINGS_ID"), mailID, 0));

					for (int i = 0; i < tlsVersions.length(); i++)
					{
						JSONObject tls = tlsVersions.getJSONObject(i);
						Long tlsId = tls.getLong("ID");

						// Each entry in CONNECTION_SECURITY_VERSIONS needs ID and IS_ENABLED; a
						// mapping row is added when enabled and missing, and removed when disabled
						// and present.
						Row versionRow = data.getRow(
								"ADSMailSettingsVsConnectionSecurityVersions",
								new Criteria(Column.getColumn("ADSMailSettingsVsConnectionSecurityVersions", "VERSION_ID"), tlsId, 0));

						boolean isEnabled = tls.getBoolean("IS_ENABLED");

						if (isEnabled)
						{
							if (versionRow == null)
							{
								versionRow = new Row("ADSMailSettingsVsConnectionSecurityVersions");
								versionRow.set("MAIL_SETTINGS_ID", mailID);
								versionRow.set("VERSION_ID", tlsId);
								data.addRow(versionRow);
							}
						}
						else if (versionRow != null)
						{
							data.deleteRow(versionRow);
						}
					}

					CommonUtil.getPersistence(flags).update(data);
					// Setting the JVM-wide property matters because getMailProperties clones the
					// system properties, so later TLS sessions without TLS_PROTOCOLS pick this
					// list up.
					System.setProperty("mail.smtp.ssl.protocols", mailsetting.getString("TLS_PROTOCOLS"));
				}

			}
			// The old credential's tokens are deleted before the credential itself.
			if(credIdToBeDeleted != null){
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSOAuthToken", "AUTH_CREDENTIAL_ID"),credIdToBeDeleted,0));
				CredentialHandler.deleteCredential(credIdToBeDeleted);
			}
			// Listeners get the input JSON, including the keys this method added, such as
			// MAIL_SETTING_TYPE and AUTH_CREDENTIAL_ID.
			ModuleChangeListener listener = ADSObjectBuilder.getInstance().getModuleChangeListenerImpl();
			listener.postUpdate("MAIL_SETTINGS_CONFIG", mailsetting);
		}
		catch(Exception ex)
		{
			out.log(Level.INFO, " ", ex);
			throw new Exception(ex);
		}
	}

	/**
	 * Builds the settings JSON from the stored row; on any exception it logs and returns whatever
	 * was filled so far, never null.
	 */
	@Override
	public JSONObject getMailServerSettings()
	{
		JSONObject mailSettings = new JSONObject();
		try
		{
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSMailSettings");
			tableList.add("ADSConnectionSecurity");
			List<String> optTableList = new ArrayList<>();
			optTableList.add("ADSConnectionSecurity");
			// The version mapping table is joined only when the product parameter is exactly the
			// text true.
			boolean isTlsFeatureEnabled = CommonUtil.getProductParamValue("ENABLE_MAIL_SETTINGS_TLS_VERSION_SELECTION","false").equals("true");
			if(isTlsFeatureEnabled)
			{
				tableList.add("ADSMailSettingsVsConnectionSecurityVersions");
				optTableList.add("ADSMailSettingsVsConnectionSecurityVersions");
			}
			// ADSConnectionSecurity and the version table are optional in the join, so a settings
			// row without matches is still returned.
			DataObject dO = CommonUtil.getPersistence().get(tableList, optTableList, (Criteria)null);
			if (!dO.isEmpty())
			{
				if (dO.containsTable("ADSMailSettings"))
				{
					Row row = dO.getFirstRow("ADSMailSettings");
					List<String> columns = row.getColumns();
					for (String col : columns)
					{
						// Null columns are omitted; ADDITIONAL_PARAMS is stored as text and
						// returned parsed into a JSONObject.
						if (col.equals("ADDITIONAL_PARAMS") && row.get(col) != null)
							mailSettings.put("ADDITIONAL_PARAMS", new JSONObject((String) row.get(col)));
						else if (row.get(col) != null)
							mailSettings.put(col, row.get(col));
					}
					// Both USER_NAME and PASSWORD must be non-null in the row for the settings to
					// report that authentication is required.
					if(mailSettings.has("USER_NAME") && mailSettings.has("PASSWORD")){
						mailSettings.put("IS_AUTHENTICATION_REQUIRED", true);
					}
				}
				if (dO.containsTable("ADSConnectionSecurity"))
				{
					Row r = dO.getFirstRow("ADSConnectionSecurity");
					mailSettings.put("CONNECTION_SECURITY", r.get("NAME"));
				}
				// getString throws if the row has no MAIL_SETTING_TYPE; that exception is caught
				// below and skips the remaining keys.
				if(mailSettings.getString("MAIL_SETTING_TYPE").equals("API") || mailSettings.optBoolean("IS_MODERN_SMTP_AUTH")){
					mailSettings.put("CREDENTIAL",MailHandler.getCredentialJSON(mailSettings));
				}
			}
			// The list of connection security options is added even when no settings row exists.
			mailSettings.put("CONNECTION_SECURITIES",MailHandler.getConnectionSecurity());
			if(isTlsFeatureEnabled)
			{
				MailHandler.getTLSVersions(dO, mailSettings);
			}
			mailSettings.put("IS_TLS_VERSION_ENABLED",isTlsFeatureEnabled);
		} catch (Exception ex)
		{
			out.log(Level.INFO, " ", ex);
		}

		return mailSettings;
	}

	/**
	 * Send the bulk mails with mails properties.
	 * 
	 * @param mailProps
	 * @param serverProps
	 * @param retrySendFailedException 
	 * @throws Exception
	 */
	@Override
	public void sendBulkMailMsg(JSONObject mailProps, JSONObject serverProps, boolean retrySendFailedException) throws Exception
	{		
		// The bulk path reuses one connection across calls and retries through recursion;
		// bulkMailretryCount bounds the reconnects made for unchanged settings.
		try
		{
			String fromAddress = mailProps.optString("FROM_MAIL_ID", serverProps.optString("FROM_MAIL_ID", null));
			// Unlike sendMail, there is no admin-address fallback for recipients here.
			String toAddress = mailProps.optString("TO_ADDRESSES", "");
			if(MailHandler.checkZohoDomain(toAddress, fromAddress))
			{
				out.log(Level.INFO, "zohocorp exists among domain names");
				throw new SendFailedException("ads.admin.mail_properties.mail_props_excep.contains_zohocorp");
			}
			// May fetch or refresh an OAuth token as a side effect when modern auth is on.
			boolean isChangeConnection = isConnectionChanged(serverProps);
			if (bulkMailTransport != null && bulkMailTransport.isConnected() && !isChangeConnection) {
				bulkMailretryCount = 0;
				MimeMessage mess = MailHandler.getMimeMessage(mailProps, serverProps, bulkMailsession);
				Thread.currentThread().setContextClassLoader(mess.getClass().getClassLoader());
				// Transport.send opens its own connection from the message's session; the cached
				// transport is used here as the liveness check.
				Transport.send(mess);
			}else{
				if(bulkMailretryCount < 3){
					// A change of settings reconnects without counting; only reconnects with the
					// same settings use up the three attempts.
					if(!isChangeConnection) bulkMailretryCount++ ;
					if (bulkMailTransport != null){
						bulkMailTransport.close();
						out.log(Level.INFO, "Close Bulk mail connection...");
					}
					createBulkMailMsgConnection(serverProps);
					// The recursive call passes false, so a SendFailedException inside it is not
					// retried again.
					sendBulkMailMsg(mailProps, serverProps, false);
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
			// Resets the counter so a failure does not shorten the next call's reconnect budget.
			bulkMailretryCount = 0;
			if (retrySendFailedException && e instanceof SendFailedException) {
				// Reconnects and resends once only when no address was sent, for example when the
				// connection dropped before any recipient was accepted.
				if (((SendFailedException) e).getValidSentAddresses() == null || ((SendFailedException) e).getValidSentAddresses().length == 0) {
					out.log(Level.INFO, "Close and create new Bulk mail connection...");
					if (bulkMailTransport != null){
						bulkMailTransport.close();
					}					
					createBulkMailMsgConnection(serverProps);
					sendBulkMailMsg(mailProps, serverProps, false);
					return;
				}
			}
			String exception = MailException.handleMailExceptions(e);
			throw new Exception(exception);
		}
		bulkMailretryCount = 0;
	}

	/**
	 * Returns true when there is no cached bulk connection or when server, port, user, security
	 * type or password differ from the cached settings, compared case-insensitively.
	 */
	private boolean isConnectionChanged(JSONObject serverProps) throws Exception{
		String mailAuthenUser = serverProps.optString("USER_NAME", "");
		String mailAuthenPwd = serverProps.optString("PASSWORD", "");
		String securityType = serverProps.optString("CONNECTION_SECURITY", "");
		boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
		// With modern auth the password compared is the current access token;
		// createBulkMailMsgConnection stores the token as PASSWORD, so a refreshed token counts as
		// a change.
		if(isModerAuth)
		{
			String authToken = getSMTPAuthToken(serverProps);
			if (authToken != null)
			{
				mailAuthenPwd = authToken;
			}
		}
		boolean isChangeConnection = true;
		if(bulkMailserverProps != null)
		{
			String bulkMailAuthenUser = bulkMailserverProps.optString("USER_NAME", "");
			String bulkMailAuthenPwd = bulkMailserverProps.optString("PASSWORD", "");
			String bulkSecurityType = bulkMailserverProps.optString("CONNECTION_SECURITY", "");
			// The PORT values are compared as strings; a cached settings object without
			// SERVER_NAME or PORT gives null here, and equalsIgnoreCase(null) is false, so a
			// reconnect follows.
			if(serverProps.optString("SERVER_NAME").equalsIgnoreCase(bulkMailserverProps.optString("SERVER_NAME", null)) 
					&& serverProps.optString("PORT").equalsIgnoreCase(bulkMailserverProps.optString("PORT", null)) 
					&& mailAuthenUser.equalsIgnoreCase(bulkMailAuthenUser)
					&& securityType.equalsIgnoreCase(bulkSecurityType)
					&& mailAuthenPwd.equalsIgnoreCase(bulkMailAuthenPwd))
			{
				isChangeConnection = false;
			}
		}
		return isChangeConnection;
	}

	/**
	 * Synchronized so that only one thread replaces the static session and transport at a time; it
	 * rechecks the change test inside the lock before reconnecting.
	 */
	private synchronized void createBulkMailMsgConnection(JSONObject serverProps) throws Exception{
		try
		{
			String mailAuthenUser = serverProps.optString("USER_NAME", "");
			String mailAuthenPwd = serverProps.optString("PASSWORD", "");
			boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
			boolean isChangeConnection = isConnectionChanged(serverProps);
			if (bulkMailTransport == null || !bulkMailTransport.isConnected() || isChangeConnection) {
				// The true flag skips the default 60 second timeouts for the long-lived bulk
				// connection.
				Properties properties = getMailProperties(serverProps, true);
				if(isModerAuth)
				{
					String authToken = getSMTPAuthToken(serverProps);
					if (authToken != null)
					{
						mailAuthenPwd = authToken;
						// Writes the token into the caller's serverProps, which is then cached by
						// reference as bulkMailserverProps.
						serverProps.put("PASSWORD", mailAuthenPwd);
					}
				}
				bulkMailsession = null;
				bulkMailserverProps = serverProps;
				boolean authRequired = false;
				if(Boolean.valueOf(properties.getProperty("mail.smtp.auth"))){
					authRequired = true;
				}
				if(authRequired){
					Authenticator auth = new SMTPAuthenticator(mailAuthenUser, mailAuthenPwd);
					bulkMailsession = Session.getInstance(properties, auth);
				}else{
					bulkMailsession = Session.getInstance(properties);
				}
				bulkMailsession.setDebug(false);
				// connect uses the host, port and authenticator from the session properties; a
				// failure is rethrown as a localized message.
				bulkMailTransport = bulkMailsession.getTransport("smtp");
				bulkMailTransport.connect();
				out.log(Level.INFO, "Create new Bulk mail connection...");
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
			String exception = MailException.handleMailExceptions(e);
			throw new Exception(exception);
		}
	}

	/**
	 * Builds the JavaMail properties for one SMTP session from the server settings, starting from
	 * a copy of the JVM system properties.
	 */
	private Properties getMailProperties(JSONObject serverProps, boolean skipTimeout)
	{
		String mailServer = serverProps.optString("SERVER_NAME", null);
		String mailPort = serverProps.optString("PORT", null);
		String mailAuthenUser = serverProps.optString("USER_NAME", "");
		String mailAuthenPwd = serverProps.optString("PASSWORD", "");
		String securityType = serverProps.optString("CONNECTION_SECURITY", "");
		boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
		String tlsVersions=serverProps.optString("TLS_PROTOCOLS", null);
		Properties systemProps = System.getProperties();
		// Cloning keeps JVM-wide mail settings as defaults without changing System properties when
		// keys are added or removed below.
		Properties properties = (Properties) systemProps.clone();
		if(isModerAuth)
		{
			try
			{
				String authToken = getSMTPAuthToken(serverProps);
				if (authToken != null)
				{
					mailAuthenPwd = authToken;
					// XOAUTH2 is chosen only when a token was obtained; a failed fetch leaves the
					// default mechanisms and the stored password.
					properties.put("mail.smtp.auth.mechanisms", "XOAUTH2");
				}
			}
			catch (Exception e)
			{
				out.log(Level.SEVERE, "Unable to get SMTPOAuthToken....  ",e);
			}
		}
		properties.put("mail.smtp.host", mailServer);
		properties.put("mail.smtp.port", mailPort);
		// sendpartial lets a send go through to the valid recipients while the invalid ones are
		// reported in the SendFailedException.
		properties.put("mail.smtp.sendpartial", "true");
		properties.put("mail.smtp.auth", "false");
		if(mailAuthenUser != null && mailAuthenPwd != null)
		{
			// Either value alone turns authentication on: user a with an empty password gives
			// true, and both empty leaves it false.
			if(!mailAuthenUser.equals("")||!mailAuthenPwd.equals(""))
			{
				properties.put("mail.smtp.auth", "true");
			}
		}
		// Defaults of 60000 ms are added only when the JVM properties do not already set the
		// timeouts.
		if(!skipTimeout){
			if(properties.get("mail.smtp.timeout") == null) {
				properties.put("mail.smtp.timeout", 60000);
			}
			if (properties.get("mail.smtp.connectiontimeout") == null) {
				properties.put("mail.smtp.connectiontimeout", 60000);
			}
		}
		// SSL uses an implicit TLS socket on the mail port and clears the STARTTLS keys and the
		// protocol list inherited from system properties.
		if ("SSL".equalsIgnoreCase(securityType)) {
			properties.put("mail.smtp.socketFactory.port", mailPort);
			properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			properties.put("mail.smtp.socketFactory.fallback", "false");
			properties.put("mail.smtp.ssl.checkserveridentity", "true");
			properties.remove("mail.smtp.starttls.enable");
			properties.remove("mail.smtp.starttls.required");
			properties.remove("mail.smtp.ssl.protocols");
		} else if ("TLS".equalsIgnoreCase(securityType)) {
			properties.put("mail.smtp.starttls.enable", "true");
			properties.put("mail.smtp.starttls.required", "true");
			properties.put("mail.smtp.ssl.checkserveridentity", "true");
			if(tlsVersions == null){
				tlsVersions=properties.getProperty("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.1 TLSv1");
			}
			properties.put("mail.smtp.ssl.protocols", tlsVersions);
			properties.remove("mail.smtp.socketFactory.port");
			properties.remove("mail.smtp.socketFactory.class");
			properties.remove("mail.smtp.socketFactory.fallback");
		}
		else{
			properties.remove("mail.smtp.starttls.enable");
			properties.remove("mail.smtp.starttls.required");
			properties.remove("mail.smtp.socketFactory.port");
			properties.remove("mail.smtp.socketFactory.class");
			properties.remove("mail.smtp.socketFactory.fallback");
			properties.remove("mail.smtp.ssl.protocols");
		}
		try{
			// The proxy is used when either the settings or the product parameter enables it;
			// settings without PROXY_SETTING fall back to the global proxy settings.
			if(serverProps.optBoolean("ENABLE_MAIL_PROXY") || CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "ENABLE_MAIL_PROXY")){
				JSONObject proxySettings = serverProps.optJSONObject("PROXY_SETTING");
				if(proxySettings == null){
					proxySettings = ProxyHandler.getProxySettings();
				}
				if((proxySettings != null) && !proxySettings.isEmpty()){
					properties.put("mail.smtp.proxy.host", (String) proxySettings.get("SERVER_NAME"));
					properties.put("mail.smtp.proxy.port", (String)proxySettings.get("PORT"));
					// Proxy credentials are copied only when the proxy settings carry USER_NAME; a
					// failure in this block is logged and the properties are returned without
					// proxy keys.
					if(proxySettings.has("USER_NAME")){
						properties.put("mail.smtp.proxy.user", (String)proxySettings.get("USER_NAME"));
						properties.put("mail.smtp.proxy.password", (String)proxySettings.get("PASSWORD"));
					}
				}
			}
		}catch(Exception e){
			out.log(Level.SEVERE, " ", e);
		}
		return properties;
	}

	/**
	 * Supplies the fixed user name and password or token to JavaMail when the session asks for
	 * authentication.
	 */
	private static class SMTPAuthenticator extends Authenticator
	{

		private String userName = null;
		private String password = null;

		public SMTPAuthenticator(String userName, String password)
		{
			this.userName = userName;
			this.password = password;
		}

		public PasswordAuthentication getPasswordAuthentication()
		{
			// Returns null when either value is null.
			return (userName != null) && (password != null) ? new PasswordAuthentication(userName, password) : null;
		}
	}

	/**
	 * Send mails with failed attempts
	 * @return Boolean
	 */
	@Override
	public Boolean sendMailWithRetry(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb)
	{
		Boolean msgSend;
		try
		{
			// The static counter is reset so each top-level call gets up to three resends.
			retryCounter = 0;
			msgSend=sendMail(mailProps, serverProps, rb);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			msgSend = false;
		}
		return msgSend;
	}

	/**
	 * The actual method to send the mail. If SendFailedException contains invalid mail ids, send mail to valid mail ids alone.
	 * @return Boolean
	 */
	private Boolean sendMail(JSONObject mailProps, JSONObject serverProps, ADSResourceBundle rb)
	{
		try
		{
			// Passing true makes the public sendMail rethrow the raw exception, so
			// SendFailedException addresses stay available.
			sendMail(mailProps, serverProps, rb, true);
		}
		catch(Exception e )
		{		
			// A resend happens only when the failure listed valid-unsent addresses; each resend
			// narrows TO_ADDRESSES to those addresses.
			ArrayList validMailIds = getValidMailIds(e);
			if (validMailIds != null && !validMailIds.isEmpty() && retryCounter < 3)
			{
				retryCounter++;
				// TO_ADDRESSES is replaced in the caller's mailProps with a list of strings.
				mailProps.put("TO_ADDRESSES", validMailIds);
				return sendMail(mailProps, serverProps, rb);
			}
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Get the valid mail ids from SendFailedException.
	 * @param mex
	 * @return
	 */
	private static ArrayList getValidMailIds(Exception mex)
	{
		// Returns the valid-unsent addresses of a top-level SendFailedException as strings, or an
		// empty list for any other exception.
		Exception ex = mex;
		boolean resend = false;
		ArrayList validMailIds = new ArrayList();
		do
		{
			if(ex instanceof SendFailedException)
			{
				StringBuffer error = new StringBuffer();
				SendFailedException sfex = (SendFailedException) ex;
				Address[] invalid = sfex.getInvalidAddresses();
				if(invalid != null)
				{
					error.append("    ** Invalid Addresses");
					for (int i = 0; i < invalid.length; i++)
						error.append("         " + invalid[i]);
				}
				// Only valid-unsent addresses are collected; invalid and already-sent addresses go
				// into the local error text alone.
				Address[] validUnsent = sfex.getValidUnsentAddresses();
				if(validUnsent != null)
				{
					error.append("\n    ** Valid Unsent Addresses");
					for (int i = 0; i < validUnsent.length; i++)
					{
						error.append("         " + validUnsent[i]);
						validMailIds.add(validUnsent[i].toString());
					}
					if (!resend && validUnsent.length > 0)
					{
						resend = true;
					}
				}
				Address[] validSent = sfex.getValidSentAddresses();
				if(validSent != null)
				{
					error.append("\n    ** Valid Sent Addresses");
					for (int i = 0; i < validSent.length; i++)
						error.append("         " + validSent[i]);
				}
				if ((validUnsent == null) && (validSent == null) && (invalid == null) && sfex.getMessage().indexOf("Could not connect to SMTP host") != -1 && !resend)
				{
					resend = true;
				}
			}
			// A MessagingException, including SendFailedException, ends the loop without printing;
			// IOException and other exceptions print a stack trace and end it as well.
			if(ex instanceof MessagingException)
			{
				ex = ((MessagingException)ex).getNextException();
				// only the top-level exception is inspected
				ex = null;
			}
			else if(ex instanceof IOException)
			{
				ex.printStackTrace();
				if (!resend)
				{
					resend = true;
				}
				ex = null;
			}
			else
			{
				ex.printStackTrace();
				ex = null;
			}
		}
		while(ex != null);
		return validMailIds;
	}
}
