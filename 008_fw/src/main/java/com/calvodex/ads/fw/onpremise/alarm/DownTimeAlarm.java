/*
 * Keeps the downtime alert settings in the database and copies what a crash mail needs into
 * DownTimeAlarm.properties in encrypted form, so notifyCrash can send the mail from the file
 * alone. storeConfig must run first: it writes the encryptor class, the secret, the mail settings,
 * a prebuilt crash mail and IS_MAIL_SENT=false. setCrashMailConfig rewrites one key, and
 * notifyCrash reads the flags, sends once, then sets IS_MAIL_SENT. triggerMail sends the live
 * downtime mail through AlarmHandler, and notifyDowntime reports this product's status to a parent
 * product. All the file methods share the static encryptor and key.
 */
package com.calvodex.ads.fw.onpremise.alarm;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mail.MailInterface;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.oauth.token.Token;
import com.calvodex.ads.fw.oauth.util.OAuthUtil;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.security.SecretHandler;
import com.calvodex.ads.fw.security.SecurityCipher;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownTimeAlarm {

	private static Logger out = Logger.getLogger("ADSLogger");
	private static String configFile = System.getProperty("server.home")
			+ File.separator + "conf" + File.separator + "DownTimeAlert.properties";

	/**
	 * Reassigned by storeConfig, setCrashMailConfig and notifyCrash before each use; they hold
	 * nothing until one of those runs.
	 */
	private static SecurityCipher encryptor;
	private static String downtimeNotifierSecretKey;

	/**
	 * Returns null when no ADSDownTimeSettings row is found for the product, or when the lookup
	 * throws (the error is logged). Only non-null columns are copied, so a missing key means a
	 * null column.
	 */
	public static JSONObject getDownTimeSettings(String productName) {
		JSONObject downTimeSettings = null;
		try {
			Persistence per = DBHandler.getPersistenceObject();
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			DataObject obj = per.get(Arrays.asList(new String[] { "ADSDownTimeSettings", "ADSProducts" }), c);
			if (obj.containsTable("ADSDownTimeSettings")) {
				downTimeSettings = new JSONObject();
				Row row = obj.getFirstRow("ADSDownTimeSettings");
				List<String> columns = row.getColumns();
				for (String col : columns) {
					if (row.get(col) != null) {
						downTimeSettings.put(col, row.get(col));
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return downTimeSettings;
	}

	/**
	 * Upserts the settings row: a new row is added when none exists for the product, otherwise the
	 * existing row is updated. Only columns present in the input are set, each converted from its
	 * string form to the column's type.
	 */
	public static void updateDownTimeSettings(JSONObject downTimeSettings) {
		try {
			String productName = downTimeSettings.optString("PRODUCT_NAME", null);
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			DataObject dO = DBHandler.getPersistenceObject().get("ADSDownTimeSettings", c);
			Row row = dO.isEmpty() ? new Row("ADSDownTimeSettings") : dO.getRow("ADSDownTimeSettings");
			List<String> columns = row.getColumns();
			for (String col : columns) {
				if (downTimeSettings.has(col)) {
					row.set(col, MetaDataUtil.convert(downTimeSettings.optString(col, null), row.getColumnType(col)));
				}
			}
			if (dO.isEmpty()) {
				dO.addRow(row);
			} else {
				dO.updateRow(row);
			}
			DBHandler.getPersistenceObject().update(dO);
			// IS_ENABLED is also written to the properties file so notifyCrash sees the same value
			// without the database.
			if (downTimeSettings.has("IS_ENABLED")) {
				setCrashMailConfig("IS_ENABLED", downTimeSettings.optString("IS_ENABLED"));
			}
		} catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
	}

	public static void triggerMail() {
		String toAddress = null;
		String selfProductName = CommonUtil.getProductName();
		try {
			JSONObject downTimeSettings = getDownTimeSettings(selfProductName);		
			// getBoolean throws when IS_ENABLED is absent; the catch below logs it, so no mail is
			// sent.
			if (downTimeSettings == null || !downTimeSettings.getBoolean("IS_ENABLED")) {
				out.log(Level.INFO, "DownTime Notifications not configured hence returning..");
			} else {
				downTimeSettings.put("ADD_SECURITY_ALERT_BANNER",
						SecurityHardeningHandler.getSecurityHardeningParams().
						optBoolean("IS_DOWNTIME_MAIL_BANNER_ENABLED"));
				// isDownTime true makes AlarmHandler look up the DownTimeNotification recipient.
				JSONObject settings = AlarmHandler.getMailSettings(downTimeSettings, true);
				if (settings != null) {
					MailAction.sendMail(settings);
				} else {
					// Null settings means AlarmHandler found no recipient, so the event is only
					// logged.
					Date date = new Date();
					out.log(Level.INFO, "Accidently shutdown on " + date.toString());
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Sends {NOTIFICATION_NAME, PRODUCT_STATUS:[{PRODUCT_ID, DOWN_STATUS}]} with both status
	 * values as strings. A null status fails on unboxing and is logged.
	 */
	public static void notifyDowntime(String parentProduct, Boolean status) {
		try{
			String notificationName = "PRODUCT_DOWN_NOTIFIER";
			JSONObject obj = new JSONObject();
			JSONObject statusObj = new JSONObject();
			statusObj.put("PRODUCT_ID", Long.toString(CommonUtil.getProductId()));
			statusObj.put("DOWN_STATUS", Boolean.toString(status));
			obj.put("NOTIFICATION_NAME", notificationName);
			obj.put("PRODUCT_STATUS", new JSONArray().put(statusObj));
			NotificationHandler.remoteNotification(CommonUtil.getProductId(parentProduct), notificationName, obj.toString());
		} catch (Exception e) {
			out.log(Level.INFO, "Notification not sent to Parent product : " + e.getMessage());
		}
	}

	public static void storeConfig() {
		OutputStream file = null;
		try {
			// Opening the stream empties the file, so an exception before store leaves it empty.
			file = new FileOutputStream(configFile);
			Properties prop = new Properties();
			encryptor = ADSObjectBuilder.getInstance().getEncryptionProvider();
			downtimeNotifierSecretKey = SecretHandler.getSecret("DOWNTIME_NOTIFY_ENCRYPT_DECRYPT");
			// The class name is stored so notifyCrash can create the encryptor by reflection with
			// its no-argument constructor.
			prop.setProperty("ENCRYPTOR_CLASS", encryptor.getClass().getName());
			prop.setProperty("DOWNTIME_NOTIFY_ENCRYPT_DECRYPT", downtimeNotifierSecretKey);

			JSONObject downTimeSettings = getDownTimeSettings(CommonUtil.getProductName());
			if (downTimeSettings != null) {
				prop.setProperty("IS_ENABLED", encryptor.encrypt(downTimeSettings
						.optString("IS_ENABLED"),downtimeNotifierSecretKey));

				JSONObject mailSettings = null;
				if (MailHandler.isMailConfigured()) {
					mailSettings = MailHandler.getMailSettings();
					// With modern SMTP auth, the OAuth tokens and proxy settings are embedded so
					// the crash mail can authenticate without the database; PERSIST_TOKEN false
					// goes with them.
					if (mailSettings.optBoolean("IS_MODERN_SMTP_AUTH")) {
						Token tokens = OAuthUtil.getTokenUsingCredentialId(mailSettings.
								getLong("AUTH_CREDENTIAL_ID"));
						mailSettings.put("TOKENS", new JSONObject(tokens));
						mailSettings.put("PROXY_SETTING", ProxyHandler.getProxySettings());
						mailSettings.put("PERSIST_TOKEN", false);
					}
					prop.setProperty("MAIL_SETTINGS", encryptor.encrypt(mailSettings.toString(),downtimeNotifierSecretKey));

					JSONObject crashAlarmSettings = new JSONObject();
					crashAlarmSettings.put("SUBJECT", downTimeSettings.optString("CRASH_SUBJECT"));
					crashAlarmSettings.put("CONTENT", downTimeSettings.optString("CRASH_CONTENT"));

					// The crash mail is built now, while the database and bundles are available,
					// from the CRASH_SUBJECT and CRASH_CONTENT keys.
					JSONObject crashMailContent = AlarmHandler.getMailSettings(crashAlarmSettings, true);
					prop.setProperty("CRASH_MAIL_CONTENT", encryptor.encrypt(crashMailContent.toString(),downtimeNotifierSecretKey));
				}
				MailInterface mailHandler = MailHandler.getMailInterfaceFromSettings(mailSettings);
				String mailHandlerClassName = mailHandler.getClass().getName();
				prop.setProperty("MAIL_HANDLER", encryptor.encrypt(mailHandlerClassName,downtimeNotifierSecretKey));
			}
			// Written on every store, this arms one crash mail until notifyCrash records that it
			// was sent.
			prop.setProperty("IS_MAIL_SENT", encryptor.encrypt("false",downtimeNotifierSecretKey));
			prop.store(file, null);
			out.log(Level.INFO, "DownTimeAlarm initialised");
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in instantiating class: DownTimeAlarm " + e.getMessage());
		} finally {
			CommonUtil.closeSilently(file);
		}
	}

	/**
	 * Reads the file, rebuilds the encryptor from ENCRYPTOR_CLASS, encrypts the value with the
	 * secret from SecretHandler and rewrites the whole file. It depends on storeConfig having
	 * written ENCRYPTOR_CLASS; failures are only logged.
	 */
	public static void setCrashMailConfig(String key, String value) {
		OutputStream file = null;
		try {
			Properties props = CommonUtil.getProperties(configFile);
			encryptor =(SecurityCipher) Class.forName(props.getProperty("ENCRYPTOR_CLASS")).newInstance();
			downtimeNotifierSecretKey = SecretHandler.getSecret("DOWNTIME_NOTIFY_ENCRYPT_DECRYPT");
			props.setProperty(key, encryptor.encrypt(value,downtimeNotifierSecretKey));
			file = new FileOutputStream(configFile);
			props.store(file, null);
			file.close();
		} catch (Exception e) {
			out.log(Level.INFO, " " + e.getMessage());
		} finally {
			CommonUtil.getProperties(configFile);
		}
	}

	public static void notifyCrash() {
		try {
			Properties props = CommonUtil.getProperties(configFile);

			encryptor =(SecurityCipher) Class.forName(props.getProperty("ENCRYPTOR_CLASS")).newInstance();
			// Unlike setCrashMailConfig, the key is read from the file rather than SecretHandler,
			// so this path does not need the running server.
			downtimeNotifierSecretKey = props.getProperty("DOWNTIME_NOTIFY_ENCRYPT_DECRYPT");
			// Defaults for missing keys: SKIP_DOWNTIME false, IS_MAIL_SENT true, IS_ENABLED false.
			// Without storeConfig's entries, no mail is sent.
			boolean skipDownTimeAlarm = props.getProperty("SKIP_DOWNTIME") != null ?
					Boolean.parseBoolean(encryptor.decrypt(props.getProperty("SKIP_DOWNTIME"),downtimeNotifierSecretKey)) : false;
			boolean isMailSent = props.getProperty("IS_MAIL_SENT") != null ?
					Boolean.parseBoolean(encryptor.decrypt(props.getProperty("IS_MAIL_SENT"),downtimeNotifierSecretKey)) : true;
			boolean isEnabled = props.getProperty("IS_ENABLED")	!= null ?
					Boolean.parseBoolean(encryptor.decrypt(props.getProperty("IS_ENABLED"),downtimeNotifierSecretKey)) : false;

			// MAIL_SETTINGS exists only if mail was configured when storeConfig ran, so this check
			// also ensures MAIL_HANDLER and CRASH_MAIL_CONTENT were written.
			if (!skipDownTimeAlarm && !isMailSent && isEnabled && props.getProperty("MAIL_SETTINGS") != null) {
				String mailHandlerClass = encryptor.decrypt(props.getProperty("MAIL_HANDLER"),downtimeNotifierSecretKey);
				JSONObject mailContent = new JSONObject(encryptor.decrypt(props.getProperty("CRASH_MAIL_CONTENT"),downtimeNotifierSecretKey));
				JSONObject mailSettings = new JSONObject(encryptor.decrypt(props.getProperty("MAIL_SETTINGS"),downtimeNotifierSecretKey));

				MailInterface mailHandler = (MailInterface) Class.forName(mailHandlerClass).newInstance();
				mailHandler.sendMail(mailContent, mailSettings, null);

				// Setting the flag after sending limits repeated runs to one mail until
				// storeConfig rearms it.
				setCrashMailConfig("IS_MAIL_SENT", "true");
				out.log(Level.INFO, "Crash Mail Sent");
			} else {
				out.log(Level.INFO, "DownTime Notifications not configured hence returning..");
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Standalone entry point that runs only the file-based crash notification.
	 */
	public static void main(String[] args) {
		try {
			notifyCrash();
		} catch (Exception e){
			out.log(Level.INFO, " ", e);
		}
	}
}
