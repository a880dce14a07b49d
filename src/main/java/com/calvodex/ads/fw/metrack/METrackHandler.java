/*
 * Gathers usage-tracking data as JSON, each getter reading configuration handlers or the database
 * on its own. getFeaturesData reports which features are enabled and embeds the load-balancing
 * audit from getLoadBalancingMETrackAudit as a JSON string. getProductData embeds the latest
 * session time from getLastLoginTimeStamp, and getTechnicianCountData counts login rows. Each
 * getter catches its own exceptions, logs them at INFO and returns whatever it built so far, so
 * callers get a possibly incomplete object rather than an exception. getProxySettings converts the
 * stored proxy JSON into Properties.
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
import com.calvodex.ads.fw.db.restore.RestoreDBHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.feedback.FeedbackUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.iprestriction.IPRestrictionFilter;
import com.calvodex.ads.fw.logforward.LogForwardConfigHandler;
import com.calvodex.ads.fw.onpremise.filetamperdetection.FileTamperDetectionHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.notifications.pushnotification.PushNotificationHandler;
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

/**
 * This class handles the feature tracking and technician count related operations.
 */
public class METrackHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    public static JSONObject getFeaturesData() {

        JSONObject details = new JSONObject();

        // Any exception inside this block skips every key after the failing call, so the returned
        // object holds only the keys set before it.
        try {

            JSONObject captchaSettings = CaptchaHandler.getLogonCaptchaSettings();

            /* General settings */
            details.put("IS_NTLM_ENABLED", NTLMSSOUtil.getMETrackDetails());

            // The AD360 tag sends richer audit objects under different keys (AUTO_BACKUP,
            // SMARTCARD_CONFIG, API_EXPOSE) than the boolean flags other products send, so readers
            // of this data must expect either key set.
            if (CommonUtil.getProductTagName().equalsIgnoreCase("AD360")) {

                /* DB backup */
                details.put("AUTO_BACKUP", AutoBackupHandler.getMETrackDetails());
                details.put("SMARTCARD_CONFIG", SmartCardHandler.getSmartCardAuditData());
                details.put("API_EXPOSE", FeatureUtil.getAllFeatureAudit("API_EXPOSE"));
            } else {

                details.put("IS_SMART_CARD_ENABLED", SmartCardHandler.isSmartCardEnabled());
                details.put("IS_AUTO_BACKUP_ENABLED", AutoBackupHandler.getSchedulerSettings().optBoolean("ENABLE_BACKUP", false));
            }

            details.put("IS_AUTO_UPDATE_ENABLED", RoboUpdateHandler.getSchedulerSettings().optBoolean("ENABLE_UPDATE", false));
            details.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
            details.put("IS_IP_RESTRICTION_ENABLED", IPRestrictionFilter.isEnabled());

            // True only when SHOW_LOGIN_CAPTCHA is present and its string value, parsed as a JSON
            // object, has PARAM_VALUE equal to "true" ignoring case; e.g. {"PARAM_VALUE":"TRUE"}
            // gives true and {"PARAM_VALUE":"false"} gives false. A value that does not parse as
            // JSON throws, which ends the block as described above.
            details.put("IS_LOGIN_CAPTCHA_ENABLED", (captchaSettings.has("SHOW_LOGIN_CAPTCHA") && new JSONObject(captchaSettings.optString("SHOW_LOGIN_CAPTCHA", new JSONObject().toString())).optString("PARAM_VALUE", null).equalsIgnoreCase("true")) ? true : false);

            details.put("IS_BLOCK_USER_ENABLED", AuthConfigHandler.getBlockUserSettings().optBoolean("IS_ENABLED"));

            /* Feedback Status */
            details.put("FEEDBACK_STATUS", FeedbackUtil.getFeedbackTrackingStatus());

            /* Log forwarder */
            details.put("LOG_FORWARDER", LogForwardConfigHandler.getTrackingAudit());

            /* SAML Authentication */
            details.put("SAML_AUTHENTICATION", SAMLIDPAuthHandler.getMETrackDetails());

            /* Two-Factor Authentication */
            if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {

                // Both branches write the same four keys, using 0 and "NA" when two-factor
                // authentication is off, so the output shape does not depend on the setting.
                details.put("IS_TFA_ENABLED", true);
                details.put("TFA_ENROLLED_USERS_COUNT", ADSTwoFactorHandler.getTFAEnabledUsersCount());
                details.put("TFA_ENABLED_MODES", ADSTwoFactorHandler.getTFAEnabledModes());
                details.put("SMS_PROVIDER", SMSHandler.getSMSSettings().optString("SELECTED_PROVIDER", "NA"));
            } else {

                details.put("IS_TFA_ENABLED", false);
                details.put("TFA_ENROLLED_USERS_COUNT", 0);
                details.put("TFA_ENABLED_MODES", "NA");
                details.put("SMS_PROVIDER", "NA");
            }

            /* On Premise Feature Details */
            details.put("LOAD_BALANCING", getLoadBalancingMETrackAudit());
            
            /* Security Hardening */
            details.put("SECURITY_HARDENING", SecurityHardeningHandler.getMETrackAudit());

            /* Push Notification */
            details.put("PUSH_NOTIFICATION", PushNotificationHandler.getMETrackAudit());

            /* DB Restore */
            details.put("DB_RESTORE", RestoreDBHandler.getMETrackAudit());
            
            /* Product File Tamper Detection */
            details.put("PRODUCT_FILE_TAMPER_DETECTION", FileTamperDetectionHandler.getMETrackAudit());
        } catch (Exception e) {
            out.log(Level.INFO, "Error While fetching features details ", e);
        }
        return details;
    }

    public static String getLoadBalancingMETrackAudit() {

        JSONObject data = new JSONObject();

        try {
            data.put("IS_LOADBALANCING_ENABLED", FeatureUtil.isFeatureConfigured("LOAD_BALANCING"));

            if (FeatureUtil.isFeatureConfigured("LOAD_BALANCING")) {

                data.put("LOAD_BALANCING_NODES", ClusterUtil.getAllNodeDetails().size());
                data.put("DB_NAME", RelationalAPI.getInstance().getDBAdapter().getDBType());
                data.put("IS_BUNDLED_DB", ClusterUtil.isBundledDB());

                /* Scheduler Node Name */
                data.put("SCHEDULER_NODE_NAME", ClusterUtil.getSchedulerNode());
            } else {

                // Placeholders keep the same four keys present when load balancing is not
                // configured.
                data.put("LOAD_BALANCING_NODES", "NA");
                data.put("DB_NAME", "NA");
                data.put("IS_BUNDLED_DB", "NA");
                data.put("SCHEDULER_NODE_NAME", "NA");
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        // Returned as text, so getFeaturesData stores LOAD_BALANCING as a JSON string value rather
        // than a nested object; after a failure it holds only the keys set before the exception.
        return data.toString();
    }

    public static JSONObject getProductData() {

        JSONObject details = new JSONObject();

        try {

            // DB_NAME comes from persistence configuration; LAST_LOGON_TIME comes from
            // getLastLoginTimeStamp, which returns "NA" instead of throwing.
            details.put("DB_NAME", PersistenceInitializer.getConfigurationValue("DBName"));
            details.put("LAST_LOGON_TIME", getLastLoginTimeStamp());
            details.put("VERSION", CommonUtil.getProductVerion());
            details.put("BUILD_NO", CommonUtil.getBuildNumber());
            details.put("JRE_VERSION", System.getProperty("java.version"));
            details.put("HTTPS", SSLHandler.isSSLEnabled());
        } catch (Exception e) {
            // The exception object is not passed here, so only this message is logged.
            out.log(Level.INFO, "Error While fetching Product details");
        }
        return details;
    }

    public static String getLastLoginTimeStamp() {

        String ts = "NA";
        Connection connection = null;
        DataSet dataSet = null;

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAccSession"));
            sq.addSelectColumn(Column.getColumn("AaaAccSession", "OPENTIME"));
            // Sorting OPENTIME descending and keeping a one-row range makes the single fetched row
            // the most recent session open time.
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
            sq.setRange(new Range(1, 1));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);

            // With no session rows, ts stays "NA".
            if (dataSet.next()) {
                // OPENTIME is treated as epoch milliseconds and printed in UTC; for example 0
                // becomes "01/01/1970 00:00:00" and 86400000 becomes "02/01/1970 00:00:00".
                Date date = new Date(dataSet.getAsLong("OPENTIME"));
                // A new formatter per call avoids sharing a SimpleDateFormat, which is not
                // thread-safe, across concurrent requests.
                DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                ts = format.format(date);
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Exception occurred while getting logon timestamp of user.");
        } finally {
            // Runs on both success and failure, so the result set and connection are closed in
            // either case.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return ts;
    }

    public static JSONObject getTechnicianCountData() {

        JSONObject technicianDetails = new JSONObject();

        try {
            SelectQuery select = new SelectQueryImpl(Table.getTable("AAALOGIN"));
            // The query has no criteria, so the count covers every row of AAALOGIN; it is sent as
            // a string, e.g. 12 becomes "12". On failure the object stays empty.
            int noOfTechnicians = DBUtil.getQueryResultCount(select);
            technicianDetails.put("NO_OF_TECHNICIANS", String.valueOf(noOfTechnicians));
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
        return technicianDetails;
    }

    public static Properties getProxySettings() {

        JSONObject proxy = ProxyHandler.getProxySettings();
        // Stays null when no proxy settings are stored, so callers must check for null.
        Properties proxySettings = null;

        try {
            if (proxy != null) {
                
                proxySettings = new Properties();
                // get throws when SERVER_NAME or PORT is missing, and the catch then returns the
                // already created, possibly empty Properties. optString supplies an empty string
                // for a missing user name or password, as Properties rejects null values.
                proxySettings.put("host", proxy.get("SERVER_NAME"));
                proxySettings.put("port", proxy.get("PORT"));
                proxySettings.put("username", proxy.optString("USER_NAME"));
                proxySettings.put("password", proxy.optString("PASSWORD"));
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
        return proxySettings;
    }
}
