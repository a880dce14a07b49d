/*
 * Servlet-facing handlers for the automatic backup settings. Each reads request parameters,
 * delegates to AutoBackupHandler, BackupAPI or RoboUpdateHandler, writes the JSON or text result
 * into the response and returns null; unspecified instead fills request attributes and returns the
 * "autobackup" view name. A manual backup runs locally when the target product is this one;
 * otherwise it is forwarded through RestAPI as DOBACKUP, carrying a "Configuration" parameter, the
 * same name doBackup reads. Errors are logged at INFO and not rethrown, so a failing call leaves
 * the response unwritten, empty or holding a fixed message.
 */
package com.calvodex.ads.fw.db.backup;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBackupAPI {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Lazily created singleton; volatile makes the double-checked locking in getInstance publish a
     * fully constructed instance.
     */
    private static volatile AutoBackupAPI instance = null;

    private AutoBackupAPI() {
    }

    public static AutoBackupAPI getInstance() {
        if (instance == null) {
            synchronized (AutoBackupAPI.class) {
                if (instance == null) {
                    instance = new AutoBackupAPI();
                }
            }
        }
        return instance;
    }

    public String unspecified(HttpServletRequest request, HttpServletResponse response) {
        JSONObject autoBackupSchedulerSettings = AutoBackupHandler.getSchedulerSettings();
        JSONObject autoBackupCalendarSettings = AutoBackupHandler.getCalendarSettings();

        JSONObject roboUpdateSchedulerSettings = RoboUpdateHandler.getSchedulerSettings();
        JSONObject roboUpdateCalendarSettings = RoboUpdateHandler.getCalendarSettings();

        request.setAttribute("ROBOUPDATE_SCHEDULER_SETTINGS", roboUpdateSchedulerSettings);
        request.setAttribute("ROBOUPDATE_CALENDAR_SETTINGS", roboUpdateCalendarSettings);

        request.setAttribute("AUTOBACKUP_SCHEDULER_SETTINGS", autoBackupSchedulerSettings);
        request.setAttribute("AUTOBACKUP_CALENDAR_SETTINGS", autoBackupCalendarSettings);

        return "autobackup";
    }

    public String getBackupSettings(HttpServletRequest request, HttpServletResponse response) throws JSONException {
        JSONObject autoBackupSettings = new JSONObject();
        autoBackupSettings.put("SCHEDULER_SETTINGS", AutoBackupHandler.getSchedulerSettings());
        autoBackupSettings.put("CALENDAR_SETTINGS", AutoBackupHandler.getCalendarSettings());
        CommonUtil.setResponseText(response, autoBackupSettings.toString());
        return null;
    }

    public String getBackupDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject history = AutoBackupHandler.getBackupHistory();
        CommonUtil.setResponseText(response, history.toString());
        return null;
    }

    public String getBackupHistory(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A missing or empty TAG_NAME returns every backup history entry as an array.
            // Otherwise only the entry for that tag is returned, as an object. Both use the user's
            // date and time format.
            String tagName = request.getParameter("TAG_NAME") != null ? request.getParameter("TAG_NAME") : "";
            JSONObject dateFormat = PersonalizeHandler.getDateTimeFormat(request);
            if (tagName.isEmpty()) {
                JSONArray backupHistory = AutoBackupHandler.getAllBackupHistory(dateFormat);
                CommonUtil.setResponseText(response, backupHistory.toString());
            } else {
                JSONObject backupHistory = AutoBackupHandler.getBackupHistory(tagName, dateFormat);
                CommonUtil.setResponseText(response, backupHistory.toString());
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return null;
    }

    public String saveSchedulerSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = parseAndDecode(request);
            try {
                // The password is HTML-unescaped before saving; if unescaping fails, the value is
                // saved as it stands.
                if (params.has("PASSWORD")) {
                    params.put("PASSWORD", StringEscapeUtils.unescapeHtml4(params.getString("PASSWORD")));
                }
            } catch (Exception e) {
                logger.log(Level.INFO, " ", e);
            }
            JSONArray saveSchedulerStatus = AutoBackupHandler.saveSchedulerSettings(params);
            // Saving counts as successful only when the first result entry has a true STATUS. Only
            // then, and only in the parent product, are the tracking details recorded.
            boolean success = (saveSchedulerStatus.length() > 0 && saveSchedulerStatus.getJSONObject(0).has("STATUS") && saveSchedulerStatus.getJSONObject(0).getBoolean("STATUS"));
            if (success && CommonUtil.isParentProduct()) {
                AutoBackupHandler.setMETrackDetails(params);
            }
            CommonUtil.setResponseText(response, saveSchedulerStatus.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return null;
    }

    /**
     * Converts the request to JSON and, only when IS_EMBER is present, URL-decodes LOCATION as
     * UTF-8, so "D%3A%5Cbackup" becomes "D:\backup".
     */
    private static JSONObject parseAndDecode(HttpServletRequest request) throws Exception {
        JSONObject params = JSONUtil.convertRequestToJSON(request);
        if (params.has("IS_EMBER")) {
            String backupLocation = URLDecoder.decode(params.optString("LOCATION", null), "UTF-8");
            params.put("LOCATION", backupLocation);
        }
        return params;
    }

    public String saveBackupScheduler(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Both parameters hold JSON text. The scheduler part is converted to Properties, and
            // the handler's status string is written back unchanged.
            JSONObject configurationSettings = new JSONObject(request.getParameter("configurationSettings"));
            JSONObject schedulerDetails = new JSONObject(request.getParameter("schedulerSettings"));
            Properties schedulerSettings = JSONUtil.getProperties(schedulerDetails);
            String saveSchedulerStatus = AutoBackupHandler.setBackupSchedulerSettings(configurationSettings, schedulerSettings);
            CommonUtil.setResponseText(response, saveSchedulerStatus);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during save backup scheduler settings", e);
        }
        return null;
    }

    public String backupNow(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseText = new JSONObject();
        try {
            JSONObject params = parseAndDecode(request);
            String status = backupNow(params);
            // A null status, as from a failed backupDB, yields an empty JSON object, so the client
            // receives "{}".
            responseText = getStatus(status);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        CommonUtil.setResponseText(response, responseText.toString());
        return null;
    }

    public String doBackup(HttpServletRequest request, HttpServletResponse response) {
        try {
            // When the database is not supported, auto backup is switched off and the error key is
            // returned instead of taking a backup.
            if (!AutoBackupHandler.isDBSupported()) {
                AutoBackupHandler.disableAutoBackup();
                CommonUtil.setResponseText(response, AutoBackupHandler.getErrorKey());
                return null;
            } else {
                JSONObject configuration = new JSONObject(request.getParameter("Configuration"));
                // The stored password is attached before the location check, so both the check and
                // the backup see it. An empty response string signals success, which backupDB on
                // the sending side turns into "success".
                attachPassword(configuration);
                if (!AutoBackupHandler.isValidBackupLocation(configuration)) {
                    CommonUtil.setResponseText(response, AutoBackupHandler.getErrorKey());
                    return null;
                }
                BackupAPI.backupDB(configuration);
                CommonUtil.setResponseText(response, "");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during backup", e);
            CommonUtil.setResponseText(response, "Exception during backup");
        }
        return null;
    }

    /**
     * Maps "success" to an sSTATUS message key and any other non-null text, such as an error key,
     * to eSTATUS. A null status leaves the object empty.
     */
    private JSONObject getStatus(String statusMessage) {
        JSONObject status = new JSONObject();
        try {
            if (statusMessage != null) {
                if (statusMessage.equals("success")) {
                    status.put("sSTATUS", "ads.admin.autobackup.backupnow.status");
                } else {
                    status.put("eSTATUS", statusMessage);
                }
            }
        } catch (JSONException ex) {
            logger.log(Level.INFO, "", ex);
        }
        return status;
    }

    private String backupNow(JSONObject params) {
        JSONObject configuration = AutoBackupHandler.getBackupConfigurationDetails(params);
        String productName = AutoBackupHandler.getProductName(params);
        return backupDB(productName, configuration);
    }

    /**
     * For this product, the backup runs in-process after the same DB-support and location checks
     * as doBackup. For another product, the configuration is URL-encoded and sent through RestAPI
     * as DOBACKUP; an empty remote response means success, while a null or non-empty response is
     * passed back as is. Any exception returns null.
     */
    private String backupDB(String productName, JSONObject configuration) {
        try {
            if (AutoBackupHandler.isSameProduct(productName)) {
                if (!AutoBackupHandler.isDBSupported()) {
                    AutoBackupHandler.disableAutoBackup();
                    return AutoBackupHandler.getErrorKey();
                }
                attachPassword(configuration);
                if (!AutoBackupHandler.isValidBackupLocation(configuration)) {
                    return AutoBackupHandler.getErrorKey();
                }
                BackupAPI.backupDB(configuration);
                return "success";
            } else {
                long productID = CommonUtil.getProductId(productName);
                Properties params = new Properties();
                params.put("Configuration", URLEncoder.encode(configuration.toString(), "UTF-8"));
                RestAPI api = new RestAPI();
                api.execute(Long.valueOf(productID), "DOBACKUP", params);
                return (api.getResponseText() != null && api.getResponseText().isEmpty()) ? "success" : api.getResponseText();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error during pre&post backup process", e);
            return null;
        }
    }

    /**
     * Only configurations with LOGON_NAME get a password. It is read from the first row of the
     * ADSBackupDB table, set to "" when that row has none, and it replaces any PASSWORD already
     * present.
     */
    private static void attachPassword(JSONObject configuration) throws JSONException {
        if (configuration.has("LOGON_NAME")) {
            JSONObject schedulerSettings = JSONUtil.getTableFirstRowASJSON("ADSBackupDB", null);
            configuration.put("PASSWORD", schedulerSettings.optString("PASSWORD", ""));
        }
    }
}
