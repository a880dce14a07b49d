/*
 * Reads, compares and writes the outgoing mail server settings, and turns them into SMTP
 * properties for sending mail. getMailServerSettings builds a form-ready view of the settings;
 * when mail is not configured, it uses defaults seeded from the first stored exchange server.
 * setMailServerSettings checks incoming form values against that view, then either saves them all
 * through MailHandler or rewrites the stored row through updateMailServerProp. getMailProperties
 * clones the JVM system properties and adds host, port, authentication, timeout and SSL or
 * STARTTLS keys, fetching an OAuth access token through getSMTPAuthToken when modern
 * authentication is requested. Most methods catch every exception and log the stack trace.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.instanotification.InstaNotificationHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.oauth.OAuthGrant;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.token.TokenRequest;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.startup.util.StartupUtil;
import com.zoho.framework.utils.crypto.EnDecrypt;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailServerUtil {
	
	/**
	 * Order matters here: the fallback branch of getMailServerSettings pairs each key by index
	 * with its default value, so inserting or moving a key shifts every default.
	 * setMailServerSettings also walks this list to detect changes.
	 */
	public static String[] mailServerAttr = { "SERVER_NAME", "PORT", "FROM_MAIL_ID", "USER_NAME", "PASSWORD",
			"CONNECTION_SECURITY_ID", "ADMIN_MAIL_ID" };
	private static Logger logger = Logger.getLogger("ReportLogger");

	/**
	 * Returns the stored settings with CONNECTION_SECURITY_ID replaced by its display value from
	 * the connection security map, and every other listed key forced to a string, with missing
	 * keys set to "". On any exception the object as filled so far is returned.
	 */
	public static JSONObject getMailServerSettings() {
		JSONObject mailObj = new JSONObject();
		try {
			mailObj = MailHandler.getMailSettings();
			JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
			
			if (MailHandler.isMailConfigured()) {
				for (String str : mailServerAttr) {
					if (str.equalsIgnoreCase("CONNECTION_SECURITY_ID")) {
						// An absent id becomes "None". An id that is not in the map is passed
						// through unchanged, because the lookup falls back to the id itself.
						String conSecurityId = mailObj.has("CONNECTION_SECURITY_ID") ? mailObj.get("CONNECTION_SECURITY_ID").toString(): "None";
						String conSecurity = connnectionSecurity.has(conSecurityId) ? connnectionSecurity.getString(conSecurityId) : conSecurityId;
						mailObj.put(str, conSecurity);
					} else {
						mailObj.put(str, mailObj.has(str) ? mailObj.getString(str) : "");
					}
				}
			} else {
				String mailServer = "";
				// A null criteria reads every row, but only the first row supplies the server
				// name.
				DataObject dataObj = CommonUtil.getPersistence().get("ADSMExchangeServers", ((Criteria) null));
				if (!dataObj.isEmpty()) {
					Row r = dataObj.getFirstRow("ADSMExchangeServers");
					mailServer = (String) (r.get("SERVER_NAME"));
					if (mailServer.indexOf("/") > 0) {
						mailServer = mailServer.substring(mailServer.lastIndexOf("/") + 1);
					}
				}
				// Holds defaults for the seven keys in mailServerAttr order: the server, port 25,
				// a fixed sender, and empty user, password, security and admin fields.
				String[] ar = { mailServer, "25", "noreply@mailer.example", "", "", "", "" };
				for (int i = 0; i < mailServerAttr.length; i++) {
					mailObj.put(mailServerAttr[i], ar[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailObj;
	}

	/**
	 * Returns true only when something was written. The caller's obj is changed in place: its
	 * CONNECTION_SECURITY_ID, given as a display value, is replaced by the matching key.
	 */
	public static boolean setMailServerSettings(JSONObject obj) {
		boolean updated = false;
		try {
			boolean toBeUpdate = false;
			JSONObject mailObj = MailServerUtil.getMailServerSettings();
			JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
			// Performs a case-insensitive reverse lookup from display value to key. If nothing
			// matches, connValue ends as "" and formConnectionVal stays "NONE". If obj lacks
			// CONNECTION_SECURITY_ID and the map has entries, get throws and the method returns
			// false without writing anything.
			Iterator it = connnectionSecurity.keys();
			String connValue = "";
			String formConnectionVal = "NONE";
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = (String) connnectionSecurity.get(key);
				if (value.equalsIgnoreCase((String) obj.get("CONNECTION_SECURITY_ID"))) {
					connValue = key;
					formConnectionVal = value;
					break;
				} else {
					connValue = "";
				}
			}
			obj.put("CONNECTION_SECURITY_ID", connValue);
			// When settings already exist, one differing field is enough to trigger a full row
			// rewrite. Otherwise the whole object is handed to MailHandler as a first save.
			if (MailHandler.isMailConfigured()) {
				for (String str : MailServerUtil.mailServerAttr) {
					if(obj.has(str)) {
						String formProp = (String) obj.get(str);
						// A field counts as changed when its form value is non-null and differs,
						// ignoring case, from the stored value, so a stored user "Admin" and a
						// form value "admin" cause no update. The stored security field holds a
						// display name while the form now holds a key, so that field is skipped
						// when the stored name equals formConnectionVal.
						if ((!str.equalsIgnoreCase("CONNECTION_SECURITY_ID")
								|| !(((String) mailObj.get(str)).equalsIgnoreCase(formConnectionVal))) && (formProp != null) && (!formProp.equalsIgnoreCase((String) mailObj.get(str)))) {
							toBeUpdate = true;
							break;
						} 
					}
				}
			} else {
				MailHandler.setMailSettings(obj);
				updated = true;
			}
			if (toBeUpdate) {
				MailServerUtil.updateMailServerProp(obj);
				updated = true;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return updated;
	}

	/**
	 * Writes server, port, from, security and admin fields, plus user name and password when
	 * present in obj. Expects a row to exist and every listed key to be present in obj.
	 */
	public static void updateMailServerProp(JSONObject obj) {
		try {
			DataObject updateDO = CommonUtil.getPersistence().get("ADSMailSettings", ((Criteria) null));
			String[] mailServerAttributes = new String[] { "SERVER_NAME", "PORT", "FROM_MAIL_ID",
					"CONNECTION_SECURITY_ID", "ADMIN_MAIL_ID" };
			// A row must already exist. Without one, getFirstRow gives nothing to set, and the
			// resulting exception is only printed.
			Row row = updateDO.getFirstRow("ADSMailSettings");
			for (String attribute : mailServerAttributes) {
				row.set(attribute, (String) obj.get(attribute));
			}
			for (String attribute : new String[] { "USER_NAME", "PASSWORD" }) {
				if (obj.has(attribute)) {
					row.set(attribute, (String) obj.get(attribute));
				}
			}
			// The row is marked as changed in the DataObject first, so that the following update
			// call writes it back through the persistence layer.
			updateDO.updateRow(row);
			CommonUtil.getPersistence().update(updateDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the stored settings onto the keys MAIL_SERVER, SMTP_PORT, FROM_ADDRESS,
	 * USE_SECURE_CONN, USER_NAME and PASSWORD. It returns empty Properties when nothing is stored
	 * or an error occurs. Here an absent security id defaults to "NONE".
	 */
	public static Properties getMailProps() {
		Properties prop = new Properties();
		try {
			JSONObject obj = MailHandler.getMailSettings();
			JSONObject connnectionSecurity = MailHandler.getConnectionSecurity();
			if (obj.length() > 0) {
				prop.put("MAIL_SERVER", obj.get("SERVER_NAME"));
				prop.put("SMTP_PORT", obj.get("PORT"));
				prop.put("FROM_ADDRESS", obj.get("FROM_MAIL_ID"));
				String conSecurityId = obj.has("CONNECTION_SECURITY_ID") ? obj.get("CONNECTION_SECURITY_ID").toString()
						: "NONE";
				String conSecurity = connnectionSecurity.has(conSecurityId)
						? connnectionSecurity.getString(conSecurityId)
						: conSecurityId;
				prop.put("USE_SECURE_CONN", conSecurity);
				// A password is carried over only together with a user name. With no user name,
				// both values are blank.
				if (obj.has("USER_NAME")) {
					prop.put("USER_NAME", obj.get("USER_NAME"));
					if (obj.has("PASSWORD")) {
						prop.put("PASSWORD", obj.get("PASSWORD"));
					} else {
						prop.put("PASSWORD", "");
					}
				} else {
					prop.put("USER_NAME", "");
					prop.put("PASSWORD", "");
				}
				// Unlike the other keys, ADMIN_MAIL_ID is left out entirely when absent, so
				// callers must handle a missing value.
				if (obj.has("ADMIN_MAIL_ID")) {
					prop.put("ADMIN_MAIL_ID", obj.getString("ADMIN_MAIL_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prop;
	}

	/**
	 * Expects SERVER_NAME and PORT to be present, because a null value makes Hashtable.put throw.
	 * The properties start as a clone of the system properties, so JVM-wide mail settings carry
	 * over while the changes made here stay local.
	 */
	public static Properties getMailProperties(JSONObject serverProps, boolean skipTimeout) {
		final String mailServer = serverProps.optString("SERVER_NAME", null);
		final String mailPort = serverProps.optString("PORT", null);
		String mailAuthenUser = serverProps.optString("USER_NAME", "");
		String mailAuthenPwd = serverProps.optString("PASSWORD", "");
		String securityType = serverProps.optString("CONNECTION_SECURITY", "");
		boolean isModerAuth = serverProps.optBoolean("IS_MODERN_SMTP_AUTH");
		Properties systemProps = System.getProperties();
		Properties properties = (Properties) systemProps.clone();
		// If fetching the token fails or returns null, the error is logged, PASSWORD is used as
		// is, and XOAUTH2 is not set.
		if (isModerAuth) {
			try {
				String authToken = MailServerUtil.getSMTPAuthToken(serverProps);
				if (authToken != null) {
					mailAuthenPwd = authToken;
					properties.put("mail.smtp.auth.mechanisms", "XOAUTH2");
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to get SMTPOAuthToken....  ", e);
			}
		}
		properties.put("mail.smtp.host", mailServer);
		properties.put("mail.smtp.port", mailPort);
		properties.put("mail.smtp.sendpartial", "true");
		properties.put("mail.smtp.auth", "false");
		// Authentication is enabled when either the user name or the password (or token) is
		// non-empty. For example, a token with an empty user name still sets auth to true.
		if (mailAuthenUser != null
				&& (mailAuthenPwd != null && (!mailAuthenUser.equals("") || !mailAuthenPwd.equals("")))) {
			properties.put("mail.smtp.auth", "true");
		}
		// Timeouts of 60000 ms are applied only when skipTimeout is false and the system
		// properties do not already set them.
		if(!skipTimeout) {
			if (properties.get("mail.smtp.timeout") == null) {
				properties.put("mail.smtp.timeout", 60000);
			}
			if (properties.get("mail.smtp.connectiontimeout") == null) {
				properties.put("mail.smtp.connectiontimeout", 60000);
			}	
		}
		// Stale keys are removed because they may be inherited from the system properties. SSL
		// uses an SSL socket factory on the same port and clears the STARTTLS keys. TLS requires
		// STARTTLS and keeps any protocol list already set. Any other value clears both sets, so
		// no encryption is forced.
		if ("SSL".equalsIgnoreCase(securityType)) {
			properties.put("mail.smtp.socketFactory.port", mailPort);
			properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			properties.put("mail.smtp.socketFactory.fallback", "false");
			
			properties.remove("mail.smtp.starttls.enable");
			properties.remove("mail.smtp.starttls.required");
			properties.remove("mail.smtp.ssl.protocols");
		} else if ("TLS".equalsIgnoreCase(securityType)) {
			properties.put("mail.smtp.starttls.enable", "true");
			properties.put("mail.smtp.starttls.required", "true");
			if(properties.getProperty("mail.smtp.ssl.protocols", null) == null) {
				properties.put("mail.smtp.ssl.protocols", "TLSv1.2 TLSv1.1 TLSv1");	
			}
			properties.remove("mail.smtp.socketFactory.port");
			properties.remove("mail.smtp.socketFactory.class");
			properties.remove("mail.smtp.socketFactory.fallback");
		} else {
			properties.remove("mail.smtp.starttls.enable");
			properties.remove("mail.smtp.starttls.required");
			
			properties.remove("mail.smtp.socketFactory.port");
			properties.remove("mail.smtp.socketFactory.class");
			properties.remove("mail.smtp.socketFactory.fallback");
			
			properties.remove("mail.smtp.ssl.protocols");
		}
		return properties;
	}
	
	/**
	 * Takes the token from TOKENS, or else loads the one stored under AUTH_CREDENTIAL_ID. An
	 * expired token is refreshed with a refresh_token grant, which requires CREDENTIAL and
	 * ENVIRONMENT; ADDITIONAL_PARAMS and PROXY_SETTING are optional. Exceptions propagate to the
	 * caller.
	 */
	public static String getSMTPAuthToken(JSONObject serverProps) throws Exception {
		
		Token token;
		if(serverProps.has("TOKENS")) {
			token = new Token(serverProps.getJSONObject("TOKENS"));
		} else {
			token = OAuthUtil.getTokenUsingCredentialId(serverProps.getLong("AUTH_CREDENTIAL_ID"));
		}
		if(!token.isValid()) {
			 logger.log(Level.INFO, "Access Token has expired. Initiating Refresh Access Token");
			 String[] params = null;
			 if(serverProps.has("ADDITIONAL_PARAMS")) {
				 params = OAuthUtil.getAdditionalParams(serverProps);
			 }
			 OAuthGrant oAuthGrant = new OAuthGrant("refresh_token");
			 BaseCredential oauth2Cred = CredentialHandler.getCustomCredentialFromObject(serverProps.getJSONObject("CREDENTIAL"));
			 TokenRequest tokenRequest = new TokenRequest(serverProps.getString("ENVIRONMENT"), oauth2Cred, oAuthGrant, params);
			 tokenRequest.setAdditionalURLParams(new JSONObject().put("refresh_token", token.getRefreshToken()));
			 tokenRequest.setProxySetting(serverProps.optJSONObject("PROXY_SETTING"));
			 token = tokenRequest.getToken();
			 // Persistence defaults to true, so the refreshed token is stored unless PERSIST_TOKEN
			 // is explicitly false. Even when TOKENS was supplied, AUTH_CREDENTIAL_ID must then be
			 // present.
			 if(serverProps.optBoolean("PERSIST_TOKEN", true)) {
				 OAuthUtil.storeToken(token, serverProps.getLong("AUTH_CREDENTIAL_ID"));
				 DownTimeAlarm.storeConfig();
			 }
		}
		return token.getAccessToken();
	}

	/**
	 * Copies the given properties. When downtime alerts are enabled for the product, it adds a
	 * subject and a body from the resource bundle, with the body formatted using the product name
	 * as {0} and HOST from product_detail.conf as {1}. A non-empty PASSWORD is replaced by its
	 * AES-256 encrypted form.
	 */
	public static Properties getDownTimeProps(Properties properties) {
		Properties prop = (Properties) (properties.clone());
		try {
			String productName = com.calvodex.ads.fw.util.CommonUtil.getProductName();
			JSONObject downTimeSettings = com.calvodex.ads.fw.alarm.DownTimeAlarm.getDownTimeSettings(productName);
			// getBoolean throws if IS_ENABLED is missing, and the catch then returns the copy with
			// any entries already added.
			if ((downTimeSettings != null) && (downTimeSettings.getBoolean("IS_ENABLED"))) {
				String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator
						+ "product_detail.conf";
				Properties productProps = StartupUtil.getProperties(confFile);
				String downTimeSubject = downTimeSettings.getString("SUBJECT");
				String downTimeBody = downTimeSettings.getString("CONTENT");
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				prop.put("MAIL_SUBJECT", rb.getString(downTimeSubject));
				prop.put("MAIL_CONTENT",
						MessageFormat.format(rb.getString(downTimeBody), productName, productProps.get("HOST")));
				String password = (String) (prop.get("PASSWORD"));
				if ((password != null) && (!password.equals(""))) {
					EnDecrypt enDecrypt = new EnDecryptAES256Impl();
					prop.put("PASSWORD", enDecrypt.encrypt(password));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prop;

	}

	/**
	 * Collects MAIL_ID from each ADSMNotificationIds row whose SCHEDULE_ID matches schedule_id.
	 * The list is empty when no rows match or an error occurs.
	 */
	public static ArrayList getMailIds(Long schedule_id) {
		ArrayList mailId = new ArrayList();
		try {
			Column column = Column.getColumn("ADSMNotificationIds", "SCHEDULE_ID");
			Criteria criteria1 = new Criteria(column, schedule_id, 0);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMNotificationIds", criteria1);
			Iterator iterator = datobject.getRows("ADSMNotificationIds");
			while (iterator.hasNext()) {
				Row r = (Row) (iterator.next());
				String mail_id = (String) r.get("MAIL_ID");
				mailId.add(mail_id);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mailId;
	}
	
	/**
	 * Reports the license-expiry and show-types flags, which are false when the parameter is
	 * missing. Instant notification counts as enabled only when the scheduler task admin status is
	 * 3. Only notification types that carry NOTIFICATION_PARENT_NAME are returned, together with a
	 * map from each type's ID to its IS_ENABLED value.
	 */
	public static JSONObject getNotificationSettings() {
		JSONObject notificationSettings = new JSONObject();
		try {
			notificationSettings.put("isLicenseExpiry", Boolean.valueOf(ADSMPersUtil.getSyMParameter("LICENSE_EXPIRY")));
			notificationSettings.put("ENABLE_INSTA_NOTIFICATION", com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.getTaskInputAdminStatus("InstaNotification") == 3);
			notificationSettings.put("SHOW_INSTA_NOTIFY_TYPES", Boolean.valueOf(ADSMPersUtil.getSyMParameter("SHOW_INSTA_NOTIFY_TYPES")));
			JSONArray allNotifyTypes = InstaNotificationHandler.getAllNotificationTypes();
			JSONObject notifyStatus = new JSONObject();
			JSONArray requiredNotifyTypes = new JSONArray();
			for(int i=0; i<allNotifyTypes.length() ; i++) {
				JSONObject notifyObj = allNotifyTypes.getJSONObject(i);
				if(notifyObj.has("NOTIFICATION_PARENT_NAME")) {
					notifyStatus.put(notifyObj.get("ID").toString(), notifyObj.getBoolean("IS_ENABLED"));
					requiredNotifyTypes.put(notifyObj);
				}
			}
			notificationSettings.put("INSTA_NOTIFICATION_TYPES" , requiredNotifyTypes);
			notificationSettings.put("INSTA_NOTIFICATION_TYPES_STATUS" , notifyStatus);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return notificationSettings;
	}
	
	/**
	 * Returns true if a mail server name is configured
	 */
	public static boolean isMailServerConfigured() {
		// Depends entirely on getMailProps, which returns empty properties when nothing is stored
		// or reading fails, so both of those cases report false.
		boolean isMailServerConfigured = false;  
		try
		{
			Properties prop=getMailProps();
			String mailserver="";
			if(prop!=null && (String )prop.get("MAIL_SERVER")!=null){
					mailserver=(String)prop.get("MAIL_SERVER");
			}
			if(mailserver!=null && !mailserver.equals("")){
				isMailServerConfigured = true;
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isMailServerConfigured;
	}

}
