/*
 * Gathers usage and configuration facts into JSON objects or Properties by calling other handlers
 * or querying the database. Every method is static and independent of the others. Errors inside
 * each try block are logged at INFO, and whatever was filled before the failure is returned
 * instead of the exception being thrown. getProductData calls getLastLoginTimeStamp for its logon
 * time.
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
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.restore.RestoreDBHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.feedback.FeedbackUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iprestriction.IPRestrictionFilter;
import com.calvodex.ads.fw.logforward.LogForwardConfigHandler;
import com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionHandler;
import com.calvodex.ads.fw.onpremise.notifications.pushnotification.PushNotificationHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.sms.SMSHandler;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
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

public class METrackHandler{

	private static Logger out = Logger.getLogger("ADSLogger");
	
	@SuppressWarnings("unchecked")
	public static JSONObject getFeaturesData(){
		
		// Keys are added in order, so an exception leaves out every key after the failing one but
		// keeps those already set.
		JSONObject details= new JSONObject();
		try {
			JSONObject captchaSettings = CaptchaHandler.getLogonCaptchaSettings();
			details.put("IS_NTLM_ENABLED", NTLMSSOUtil.getMETrackDetails());
			// AD360 reports detailed audit objects under AUTO_BACKUP and SMARTCARD_CONFIG, and
			// other products report booleans under different keys, so the key set depends on the
			// product.
			if(CommonUtil.getProductTagName().equalsIgnoreCase("AD360")) {
				details.put("AUTO_BACKUP", AutoBackupHandler.getMETrackDetails());
				details.put("SMARTCARD_CONFIG", SmartCardHandler.getSmartCardAuditData());
				details.put("API_EXPOSE",FeatureUtil.getAllFeatureAudit("API_EXPOSE"));
			}
			else {
				details.put("IS_SMART_CARD_ENABLED", SmartCardHandler.isSmartCardEnabled());
				details.put("IS_AUTO_BACKUP_ENABLED", AutoBackupHandler.getSchedulerSettings().optBoolean("ENABLE_BACKUP",false));
			}
			details.put("IS_AUTO_UPDATE_ENABLED", RoboUpdateHandler.getSchedulerSettings().optBoolean("ENABLE_UPDATE",false));
			details.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
			details.put("IS_IP_RESTRICTION_ENABLED", IPRestrictionFilter.isEnabled());
			// SHOW_LOGIN_CAPTCHA holds JSON text; the flag is true only when that setting exists
			// and its PARAM_VALUE equals "true" ignoring case.
			details.put("IS_LOGIN_CAPTCHA_ENABLED", captchaSettings.has("SHOW_LOGIN_CAPTCHA") && new JSONObject(captchaSettings.optString("SHOW_LOGIN_CAPTCHA",new JSONObject().toString())).optString("PARAM_VALUE",null).equalsIgnoreCase("true"));
			details.put("IS_BLOCK_USER_ENABLED", AuthConfigHandler.getBlockUserSettings().optBoolean("IS_ENABLED"));
			details.put("FEEDBACK_STATUS", FeedbackUtil.getFeedbackTrackingStatus());
			details.put("LOG_FORWARDER", LogForwardConfigHandler.getTrackingAudit());
			details.put("SAML_AUTHENTICATION", SAMLIDPAuthHandler.getMETrackDetails());
			// The disabled branch fills the same four keys with placeholders so the shape of the
			// output stays the same.
			if(ADSTwoFactorHandler.isTwoFactorAuthEnabled()){
				details.put("IS_TFA_ENABLED", true);
				details.put("TFA_ENROLLED_USERS_COUNT", ADSTwoFactorHandler.getTFAEnabledUsersCount());
				details.put("TFA_ENABLED_MODES", ADSTwoFactorHandler.getTFAEnabledModes());
				details.put("SMS_PROVIDER", SMSHandler.getSMSSettings().optString("SELECTED_PROVIDER", "NA"));
			}
			else{
				details.put("IS_TFA_ENABLED", false);
				details.put("TFA_ENROLLED_USERS_COUNT", 0);
				details.put("TFA_ENABLED_MODES","NA");
				details.put("SMS_PROVIDER", "NA");
			}
			ClusterAdapter clusterAdapter = ADSObjectBuilder.getClusterAdapter();
			// The audit object is included only when the feature flag is on and clustering or
			// access mode is enabled; otherwise the value is the string "Not Configured", so its
			// type varies.
			if (FeatureUtil.isFeatureEnabled("FAILOVER_LB_RP") && (clusterAdapter.isClusteringEnabled() || clusterAdapter.isAccessModeEnabled())) {
				JSONObject lbAuditData = clusterAdapter.getLoadBalancingMETrackAudit();
				details.put("FAILOVER_LB_RP", lbAuditData);
			} else {
            	details.put("FAILOVER_LB_RP", "Not Configured");
			}
			details.put("SECURITY_HARDENING", SecurityHardeningHandler.getMETrackAudit());
			details.put("PUSH_NOTIFICATION", PushNotificationHandler.getMETrackAudit());
			details.put("DB_RESTORE", RestoreDBHandler.getMETrackAudit());
			details.put("PRODUCT_FILE_TAMPER_DETECTION", FileTamperDetectionHandler.getMETrackAudit());
		} catch (Exception e) {
			out.log(Level.INFO, "Error While fetching features details ",e);
		}	
		return details;
	}
	
	public static JSONObject getProductData(){
		
		JSONObject details= new JSONObject();
		try {
			details.put("DB_NAME",PersistenceInitializer.getConfigurationValue("DBName"));		
			details.put("LAST_LOGON_TIME",getLastLoginTimeStamp());		
			details.put("VERSION",CommonUtil.getProductVerion());		
			details.put("BUILD_NO",CommonUtil.getBuildNumber());		
			details.put("JRE_VERSION",System.getProperty("java.version"));		
			details.put("HTTPS", SSLHandler.isSSLEnabled());		
		} catch (Exception e) {
			// The exception itself is not logged; keys set before it stay in the result.
			out.log(Level.INFO, "Error While fetching Product details");	    	
		}
		return details;
	}
	
	public static String getLastLoginTimeStamp() {
	
		// Stays "NA" when there is no session row or the query fails.
		String ts ="NA";
		Connection connection = null;
		DataSet dataSet = null;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAccSession"));
			sq.addSelectColumn(Column.getColumn("AaaAccSession", "OPENTIME"));
			// A descending sort on OPENTIME with a one-row range returns only the most recent
			// session.
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
			sq.setRange(new Range(1, 1));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			if(dataSet.next()) {
				// OPENTIME is read as epoch milliseconds and formatted in UTC; for example, 0
				// gives "01/01/1970 00:00:00".
				Date date = new Date(dataSet.getAsLong("OPENTIME"));
				DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
				ts = format.format(date);
			}
		}catch(Exception e){
			out.log(Level.INFO, "Exception occurred while getting logon timestamp of user.");
		}finally{
			// Closes the result set and connection whether the query succeeded or not.
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}
		return ts;
	}
	
	@SuppressWarnings("unchecked")
	public static JSONObject getTechnicianCountData(){
		
		JSONObject technicianDetails=new JSONObject();
		try {
			// The query has no criteria, so the count covers every AAALOGIN row; it is stored as a
			// string.
			SelectQuery select= new SelectQueryImpl(Table.getTable("AAALOGIN"));
			int noOfTechnicians = DBUtil.getQueryResultCount(select);
			technicianDetails.put("NO_OF_TECHNICIANS",String.valueOf(noOfTechnicians));
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}	
		return technicianDetails;
	}
	
	@SuppressWarnings("unchecked")
	public static Properties getProxySettings(){
		
		// This call sits outside the try, so its exceptions reach the caller; a null result makes
		// the method return null rather than empty Properties.
		JSONObject proxy=ProxyHandler.getProxySettings();
		Properties proxySettings = null;
		try{
			if (proxy != null) {
				proxySettings = new Properties();
				proxySettings.put("host",  proxy.get("SERVER_NAME"));
				proxySettings.put("port",  proxy.get("PORT"));
				// optString gives "" for a missing username or password, but get() throws for a
				// missing SERVER_NAME or PORT, which leaves the Properties partly filled after the
				// catch.
				proxySettings.put("username", proxy.optString("USER_NAME"));
				proxySettings.put("password", proxy.optString("PASSWORD"));
			}
		}catch(Exception e){
			out.log(Level.INFO, e.getMessage());						
		}
		return proxySettings;
}
}
