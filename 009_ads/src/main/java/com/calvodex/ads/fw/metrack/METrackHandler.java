/*
 * Gathers usage-tracking data: feature settings, product and environment details, the newest
 * session open time and a login count, each returned as a JSONObject, plus proxy settings as
 * Properties. Each getter builds a fresh result from the owning handlers or the database and logs
 * failures instead of throwing. Callers therefore get an object back, possibly partial, except
 * from getProxySettings, which can return null. getProductData calls getLastLoginTimeStamp, and
 * the methods share only the logger.
 */
package com.calvodex.ads.fw.metrack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.feedback.FeedbackUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iprestriction.IPRestrictionFilter;
import com.calvodex.ads.fw.logforward.LogForwardConfigHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.sms.SMSHandler;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/*
 * Class to collect CalvoDex Tracking data..
 */
public class METrackHandler
{

	/**
	 * Shared by every method here; each one logs its caught failures at INFO and returns normally.
	 */
	private static java.util.logging.Logger out = Logger.getLogger("ADSLogger");

	/**
	 * feature utilisation details
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getFeaturesData()
	{
		// Filled key by key; if any lookup throws, the catch keeps the keys already put and leaves
		// the rest absent, so consumers must not assume every key exists.
		JSONObject details = new JSONObject();
		try
		{
			JSONObject captchaSettings = CaptchaHandler.getLogonCaptchaSettings();
			details.put("IS_NTLM_ENABLED", NTLMSSOUtil.getMETrackDetails());
			// The AD360 tag, matched ignoring case, gets audit objects under AUTO_BACKUP,
			// SMARTCARD_CONFIG and API_EXPOSE. Other products report only the
			// IS_SMART_CARD_ENABLED and IS_AUTO_BACKUP_ENABLED flags, so the key set differs by
			// product.
			if (CommonUtil.getProductTagName().equalsIgnoreCase("AD360"))
			{
				details.put("AUTO_BACKUP", AutoBackupHandler.getMETrackDetails());
				details.put("SMARTCARD_CONFIG", SmartCardHandler.getSmartCardAuditData());
				details.put("API_EXPOSE", FeatureUtil.getAllFeatureAudit("API_EXPOSE"));
			}
			else
			{
				details.put("IS_SMART_CARD_ENABLED", SmartCardHandler.isSmartCardEnabled());
				details.put("IS_AUTO_BACKUP_ENABLED", AutoBackupHandler.getSchedulerSettings().optBoolean("ENABLE_BACKUP", false));
			}
			details.put("IS_AUTO_UPDATE_ENABLED", RoboUpdateHandler.getSchedulerSettings().optBoolean("ENABLE_UPDATE", false));
			details.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
			details.put("IS_IP_RESTRICTION_ENABLED", IPRestrictionFilter.isEnabled());
			// SHOW_LOGIN_CAPTCHA holds a JSON string whose PARAM_VALUE must equal "true" ignoring
			// case. For example, {"PARAM_VALUE":"TRUE"} gives true, while a missing key, a missing
			// PARAM_VALUE or "false" gives false. A value that is not valid JSON throws and ends
			// the filling early.
			details.put("IS_LOGIN_CAPTCHA_ENABLED", captchaSettings.has("SHOW_LOGIN_CAPTCHA") && "true".equalsIgnoreCase(new JSONObject(captchaSettings.optString("SHOW_LOGIN_CAPTCHA", new JSONObject().toString())).optString("PARAM_VALUE", null)) ? true : false);
			details.put("IS_BLOCK_USER_ENABLED", AuthConfigHandler.getBlockUserSettings().optBoolean("IS_ENABLED"));
			details.put("FEEDBACK_STATUS", FeedbackUtil.getFeedbackTrackingStatus());
			details.put("LOG_FORWARDER", LogForwardConfigHandler.getTrackingAudit());
			details.put("SAML_AUTHENTICATION", SAMLIDPAuthHandler.getMETrackDetails());

			// The disabled branch writes placeholders (false, 0, "NA", "NA"), so all four TFA keys
			// appear either way.
			if (ADSTwoFactorHandler.isTwoFactorAuthEnabled())
			{
				details.put("IS_TFA_ENABLED", true);
				details.put("TFA_ENROLLED_USERS_COUNT", ADSTwoFactorHandler.getTFAEnabledUsersCount());
				details.put("TFA_ENABLED_MODES", ADSTwoFactorHandler.getTFAEnabledModes());
				details.put("SMS_PROVIDER", SMSHandler.getSMSSettings().optString("SELECTED_PROVIDER", "NA"));
			}
			else
			{
				details.put("IS_TFA_ENABLED", false);
				details.put("TFA_ENROLLED_USERS_COUNT", 0);
				details.put("TFA_ENABLED_MODES", "NA");
				details.put("SMS_PROVIDER", "NA");
			}
			details.put("LOAD_BALANCING", ClusterUtil.getMETrackAudit());
			details.put("SECURITY_HARDENING", SecurityHardeningHandler.getMETrackAudit());
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Error While fetching features details ", e);
		}
		return details;
	}

	/**
	 * product information and system configuration
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getProductData()
	{
		JSONObject details = new JSONObject();
		try
		{
			details.put("DB_NAME", PersistenceInitializer.getConfigurationValue("DBName"));
			// getLastLoginTimeStamp opens its own connection and yields "NA" rather than throwing.
			details.put("LAST_LOGON_TIME", getLastLoginTimeStamp());
			details.put("VERSION", CommonUtil.getProductVerion());
			details.put("BUILD_NO", CommonUtil.getBuildNumber());
			details.put("JRE_VERSION", System.getProperty("java.version"));
			details.put("HTTPS", SSLHandler.isSSLEnabled());
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Error While fetching Product details");
		}
		return details;
	}

	/**
	 * to fetch the most recent session open time (UTC)
	 * 
	 * @return String
	 */
	public static String getLastLoginTimeStamp()
	{
		// Stays "NA" when the session table has no rows or the query fails.
		String ts = "NA";
		Connection connection = null;
		DataSet dataSet = null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAccSession"));
			sq.addSelectColumn(Column.getColumn("AaaAccSession", "OPENTIME"));
			// Sorting OPENTIME descending and then asking for one row starting at the first
			// fetches only the newest session start.
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
			sq.setRange(new Range(1, 1));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			if (dataSet.next())
			{
				// OPENTIME is read as epoch milliseconds and rendered in UTC whatever the server
				// zone is; for example, 0 becomes 01/01/1970 00:00:00.
				Date date = new Date(dataSet.getAsLong("OPENTIME"));
				// A new formatter per call avoids sharing a SimpleDateFormat, which is not
				// thread-safe, between concurrent callers.
				DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
				ts = format.format(date);
			}
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, "Exception occurred while getting logon timestamp of user.");
		}
		finally
		{
			// Runs on success and failure alike, releasing the data set and the connection taken
			// from RelationalAPI.
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}

		return ts;
	}

	/**
	 * To fetch the total number of technicians.
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getTechnicianCountData()
	{
		// Stays empty if counting fails, so NO_OF_TECHNICIANS is then absent.
		JSONObject technicianDetails = new JSONObject();
		try
		{
			SelectQuery select = new SelectQueryImpl(Table.getTable("AAALOGIN"));
			// Counts every row of AAALOGIN with no filter, and the count is stored as a string;
			// for example, 12 becomes "12".
			int noOfTechnicians = DBUtil.getQueryResultCount(select);
			technicianDetails.put("NO_OF_TECHNICIANS", String.valueOf(noOfTechnicians));
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return technicianDetails;
	}

	/**
	 * To fetch the ready to consume proxy settings
	 * 
	 * @return Properties
	 */
	public static Properties getProxySettings()
	{
		// This call sits outside the try, so an exception from ProxyHandler reaches the caller.
		JSONObject proxy = ProxyHandler.getProxySettings();
		Properties proxySettings = null;

		try
		{
			// No proxy configuration yields null, which callers must check before use.
			if (proxy != null)
			{
				proxySettings = new Properties();
				// get throws if SERVER_NAME or PORT is missing; the catch then returns the
				// Properties already created, partly filled.
				proxySettings.put("host", proxy.get("SERVER_NAME"));
				proxySettings.put("port", proxy.get("PORT"));
				// optString gives an empty string for missing credentials, so username and
				// password are set whenever this line is reached.
				proxySettings.put("username", proxy.optString("USER_NAME"));
				proxySettings.put("password", proxy.optString("PASSWORD"));
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, e.getMessage());
		}
		return proxySettings;
	}

}
