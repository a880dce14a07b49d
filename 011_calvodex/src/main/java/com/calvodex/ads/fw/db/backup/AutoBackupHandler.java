/*
 * Drives automatic database backup: settings live in ADSBackupDB, ADSBackupConfig and
 * Default_Task_Input, the backup task's schedule is rebuilt in the scheduler tables, and each run
 * is recorded in ADSBackupDBAudit. saveSchedulerSettings sends new settings either to
 * setBackupSchedulerSettings for this product or to an integrated product's SET_BACKUP_SCHEDULER
 * REST call. History comes from the local audit and scheduler tables or from GET_BACKUP_DETAILS,
 * and convertToTimeZone then reformats its times for display. setAuditTable opens a run at status
 * 3, and updatePreviousBackup or removeFailedBackup closes it.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.audit.CommonAuditInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.SchedulerUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class handles all the functionality related to Auto Backup.
 */

public class AutoBackupHandler {

    /**
     * Most catch blocks in this class log here at INFO and swallow the exception, so callers
     * usually get a default value (an empty or partly filled JSON object, null, false) rather than
     * an exception.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    //Windows Error Codes

    private static final String WINDOWS_ERROR_CODE_ACCESS_DENIED = "5";
    /**
     * checkPermissionAndAuthenticate compares these codes as strings against the digits it
     * extracts from a failed "net use" error message; getI18NKey(String) maps 1326 and 86 to the
     * same invalid-credential key.
     */
    private static final String WINDOWS_ERROR_CODE_NETWORK_PATH_NOT_FOUND = "53";
    private static final String WINDOWS_ERROR_CODE_INVALID_LOCATION = "55";
    private static final String WINDOWS_ERROR_CODE_INVALID_USERNAME_OR_PASSWORD = "1326";
    private static final String WINDOWS_ERROR_CODE_PASSWORD_INCORRECT = "86";

    /**
     * Built lazily by the first getPersistenceConfig call and reused by every later lookup; if
     * construction fails it stays null, so the next call tries again.
     */
    private static ConfigurationParser configParser = null;

    /**
     * This method returns an array of JSON Objects that has details
     * of all the activated products and their backup history
     *
     * @return JSONArray contains array of JSON objects
     */

    public static JSONArray getAllBackupHistory(JSONObject dateFormat) {
        // Walks the ADSProducts rows, skips products that are not activated (a missing PRODUCT_ID
        // is read as 0), and adds one history object per product. Empty histories are left out,
        // which drops integrated products that lack the backup API or report an unsupported
        // version.
        JSONArray backupHistory = new JSONArray();
        try {
            JSONArray productDetails = JSONUtil.getTableDataAsJSON("ADSProducts", null);
            for (int i = 0; i < productDetails.length(); i++) {
                if (CommonUtil.isProductActivated(productDetails.getJSONObject(i).optLong("PRODUCT_ID", 0))) {
                    String tagName = productDetails.getJSONObject(i).optString("TAG_NAME", null);
                    JSONObject history = getBackupHistory(tagName, dateFormat);
                    if (history.length() > 0) {
                        backupHistory.put(history);
                    }
                }
            }
        } catch (Exception e) {
            // An exception part way through ends the loop, so the array holds only the products
            // added before it.
            logger.log(Level.INFO, " ", e);
        }
        return backupHistory;
    }

    /**
     * This method returns JSON Object that has backup details
     * <p>
     * @param tagName  tag name of the product for which we get
     * Backup History
     *
     * @return history       contains details of backup
     */

    public static JSONObject getBackupHistory(String tagName, JSONObject dateFormat) {
        // This product is served from its own tables. Any other tag is matched case-insensitively
        // against every ADSProductDetails row and queried remotely; when several rows match, the
        // last one decides the result, and when none match the empty object is returned.
        JSONObject history = new JSONObject();
        try {
            // The zone ID is only written into CALENDAR_SETTINGS.TIME_ZONE by convertToTimeZone;
            // the time conversion itself is done by TimeUtil.
            String configuredTimeZone = TimeUtil.getConfiguredTimeZone();
            if (CommonUtil.isSameProduct(tagName)) {
                history = getBackupHistory();
                convertToTimeZone(configuredTimeZone, history, dateFormat);
            } else {
                JSONArray integratedProducts = JSONUtil.getTableDataAsJSON("ADSProductDetails", null);
                for (int i = 0; i < integratedProducts.length(); i++) {
                    JSONObject product = integratedProducts.getJSONObject(i);
                    long productID = product.getLong("PRODUCT_ID");
                    if (tagName.equalsIgnoreCase(CommonUtil.getProductTagName(productID))) {
                        history = getIntegratedProductHistory(productID);
                        if (history.length() > 0) {
                            convertToTimeZone(configuredTimeZone, history, dateFormat);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return history;
    }

    /**
     * This method returns a JSON Object that has an entry of the given integrated product.
     *
     * @param productID product id
     *
     * @return JSONObject
     *
     * @throws Exception
     */

    private static JSONObject getIntegratedProductHistory(long productID) throws Exception {
        JSONObject history;
        boolean isSupportedVersion = true;
        String errorMessage = null;
        // A product that does not expose GET_BACKUP_DETAILS yields an empty object, which
        // getAllBackupHistory skips.
        boolean isApiExists = RestAPIUtil.checkApiExists(productID, "GET_BACKUP_DETAILS");
        if (isApiExists) {
            boolean isAuthorizationFailed = false;
            try {
                Properties params = new Properties();
                RestAPI api = new RestAPI();
                api.execute(productID, "GET_BACKUP_DETAILS", params);
                history = api.getResponseJSON();
                // The authorization flag is used only if the response turns out to lack
                // PRODUCT_NAME and has to be replaced by a placeholder.
                isAuthorizationFailed = RestAPIUtil.isAuthorizationFailed(history);

                /*
                 * A response without scheduler settings that reports
                 * "ads.restapi.error.api_not_found" means the version is not supported.
                 */
                isSupportedVersion = history.has("SCHEDULER_SETTINGS")
                        || !history.has("STATUS_MESSAGE")
                        || !history.optString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found");
            } catch (Exception e) {
                // A failed call becomes a placeholder entry whose STATUS is an i18n key chosen by
                // constructErrorMessage from the exception text.
                errorMessage = e.getMessage();
                history = new JSONObject();
                history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
                history.put("TAG_NAME", CommonUtil.getProductTagName(productID));
                history.put("STATUS", constructErrorMessage(errorMessage));
            }
            // A response without PRODUCT_NAME cannot be shown as history, so it is swapped for a
            // placeholder marked unauthorized or communication failed. The exception placeholder
            // above already has PRODUCT_NAME and keeps its own status.
            if (!history.has("PRODUCT_NAME")) {
                history = new JSONObject();
                history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
                history.put("TAG_NAME", CommonUtil.getProductTagName(productID));
                if (isAuthorizationFailed) {
                    history.put("STATUS", "ads.admin.logonsettings.status.unauthorized");
                } else {
                    history.put("STATUS", "ads.admin.logonsettings.status.communicationfailed");
                }
            }
            // Unsupported versions are hidden rather than shown as errors. Example: a response of
            // {"STATUS_MESSAGE":"ads.restapi.error.api_not_found"} gives isSupportedVersion false,
            // so even the placeholder built above is discarded and an empty object is returned;
            // the same happens when the exception text contains 00000006.
            if (!isSupportedVersion || (errorMessage != null && errorMessage.contains("00000006"))) {
                history = new JSONObject();
            }
        } else {
            history = new JSONObject();
        }
        return history;
    }

    /**
     * This method returns a JSON Object that has all the details of backup status
     * of the given module.
     *
     * @return JSONObject
     */

    public static JSONObject getBackupHistory() {

        // Builds this product's history: identity fields, scheduler and calendar settings, the
        // next run time when backup is enabled, and the audit rows reshaped for display. An
        // exception stops the build and returns whatever was filled in so far.
        JSONObject backupHistory = new JSONObject();
        try {

            backupHistory.put("TAG_NAME", CommonUtil.getProductTagName());
            backupHistory.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
            backupHistory.put("IS_WINDOWS", CommonUtil.isWindows());

            JSONObject schedulerSettings = getSchedulerSettings();
            backupHistory.put("SCHEDULER_SETTINGS", schedulerSettings);

            JSONObject calendarSettings = getCalendarSettings();
            backupHistory.put("CALENDAR_SETTINGS", calendarSettings);

            // Enabled backup on an unsupported database is switched off in both the table and the
            // scheduler, and the flag in the returned settings is cleared so the result matches
            // the stored state.
            boolean enableBackup = schedulerSettings.getBoolean("ENABLE_BACKUP");
            if (enableBackup && !BackupDBUtil.isDBSupported()) {
                disableAutoBackup();
                schedulerSettings.put("ENABLE_BACKUP", false);
            }

            if (schedulerSettings.getBoolean("ENABLE_BACKUP")) {

                // When no schedule time is found, the schedule is rebuilt from the stored calendar
                // settings and queried once more. If it is still null, org.json's put with a null
                // value leaves SCHEDULE_TIME out.
                Object scheduleTime = SchedulerUtil.getScheduleTime(getBackupScheduleID());

                if (scheduleTime == null) {
                    setScheduleTime(JSONUtil.getProperties(getCalendarSettings()));
                    scheduleTime = SchedulerUtil.getScheduleTime(getBackupScheduleID());
                }

                backupHistory.put("SCHEDULE_TIME", scheduleTime);
            }

            JSONObject backupList = getBackupList();

            if (backupList.has("BACKUP_LIST")) {

                JSONArray backupDetailsList = backupList.getJSONArray("BACKUP_LIST");
                JSONArray updatedBackupDetailsList = new JSONArray();
                // The same updatedBackupListItem object goes into LATEST_BACKUP for index 0 and
                // into the list. Since org.json stores references, convertToTimeZone converts
                // entry 0 through LATEST_BACKUP and starts its list loop at index 1.
                for (int i = 0; i < backupDetailsList.length(); i++) {
                    JSONObject backupListItem = backupDetailsList.getJSONObject(i);
                    JSONObject updatedBackupListItem = new JSONObject();

                    // Audit rows without BACKUP_LOCATION contribute only a STATUS, so their
                    // display entry has no BUILD_NO or BACKUP_TIME.
                    if (backupListItem.has("BACKUP_LOCATION")) {

                        updatedBackupListItem.put("BUILD_NO", backupListItem.getLong("BUILD_NO"));

                        Date date = new Date(backupListItem.getLong("BACKUP_STARTTIME"));
                        // Uses the JVM default zone and locale, and the five M letters select the
                        // full month name. convertToTimeZone reads this text back with new
                        // Date(String), so a change to the pattern also changes how that parse
                        // behaves.
                        DateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
                        updatedBackupListItem.put("BACKUP_TIME", dateFormat.format(date));
                        updatedBackupListItem.put("BACKUP_LOCATION", backupListItem.optString("BACKUP_LOCATION", null));
                    }

                    // Status codes outside 1 to 5 map to null, and putting a null value removes
                    // the key, so such entries end up with no STATUS.
                    backupListItem = getBackupStatus(backupListItem);
                    updatedBackupListItem.put("STATUS", backupListItem.optString("STATUS", null));

                    if (i == 0) {
                        backupHistory.put("LATEST_BACKUP", updatedBackupListItem);
                    }
                    updatedBackupDetailsList.put(updatedBackupListItem);
                }
                backupHistory.put("BACKUP_LIST", updatedBackupDetailsList);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return backupHistory;
    }

    /**
     * This method replaces the status of the backup with its i18n key
     *
     * @param backup Backup details
     *
     * @return JSONObject backup details with the status key
     */

    private static JSONObject getBackupStatus(JSONObject backup) throws Exception {

        // Replaces the numeric status in place, so the caller's audit row object is changed as
        // well as returned.
        if (backup.has("STATUS")) {
            String status = getI18NKey(backup.getInt("STATUS"));
            backup.put("STATUS", status);
        } else {
            backup.put("STATUS", "ads.admin.autobackup.status.nodata");
        }

        return backup;
    }

    /**
     * This method gets the key of the backup status
     *
     * @param status Details
     *
     * @return i18n key of the backup status
     */
    private static String getI18NKey(int status) {
        // Codes 3 and 4 are written by this class (3 by setAuditTable for a started run, 4 by
        // removeFailedBackup); 1, 2 and 5 come from the STATUS passed to updatePreviousBackup. Any
        // other code returns null.
        switch (status) {
            case 1:
                return "ads.admin.autobackup.status.success";
            case 2:
                return "ads.admin.autobackup.status.failed";
            case 3:
                return "ads.admin.autobackup.status.backup_running";
            case 4:
                return "ads.admin.autobackup.status.halted";
            case 5:
                return "ads.admin.autobackup.status.unsupported_db";
            default:
                return null;
        }
    }

    /**
     * This method sets all the details related to Auto Backup.
     * <p>
     * @param params  details to be set
     *
     * @return JSONArray
     */

    public static JSONArray saveSchedulerSettings(JSONObject params) {
        // The returned array holds one status object for the target product. It is empty only if
        // an exception occurs before that object is added.
        JSONArray integratedProducts = new JSONArray();
        try {
            JSONObject productStatus = new JSONObject();
            productStatus.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
            JSONObject configurationSettings = getBackupConfigurationDetails(params);
            // Holds the ADSBackupDB column values taken from params; setBackupSchedulerSettings
            // later writes it to the table through setAutoBackup and removes it before storing
            // task inputs.
            JSONObject tableParams = JSONUtil.getTableParamsfromJSON("ADSBackupDB", params);

            String backupDir = params.optString("LOCATION", "");
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            // The target product is the one whose tag appears in params with the value "true"; see
            // getProductName.
            String productName = getProductName(params);

            // A location the data provider reports as not absolute is resolved against the process
            // working directory. It is written into both the table params and the configuration,
            // so the ADSBackupDB row and the Default_Task_Input LOCATION agree.
            if (dataProvider.isNotAbsolutePath(backupDir, productName)) {
                Path absolutePath = Paths.get(backupDir + File.separator).toAbsolutePath();
                tableParams.put("LOCATION", absolutePath.toString());
                configurationSettings.put("LOCATION", absolutePath.toString());
            }
            configurationSettings.put("TABLE_PARAMS", tableParams);
            JSONObject schedulerSettings = getBackupSchedulerDetails(params);
            schedulerSettings.put("TIME_ZONE", TimeUtil.getConfiguredTimeZone());
            // ENABLE_BACKUP is forwarded as ENABLE_SCHEDULER, which setBackupSchedulerSettings
            // reads with Boolean.valueOf, so any text other than a case-insensitive "true" saves
            // the schedule as disabled.
            schedulerSettings.put("ENABLE_SCHEDULER", params.optString("ENABLE_BACKUP", null));

            String response = null;
            // This product applies the settings directly. Any other product receives both JSON
            // payloads URL-encoded as request parameters to its SET_BACKUP_SCHEDULER API, and its
            // response text is treated like the local return value.
            if (CommonUtil.isSameProduct(productName)) {
                Properties schedulerDetails = JSONUtil.getProperties(schedulerSettings);
                response = setBackupSchedulerSettings(configurationSettings, schedulerDetails);
            } else {
                try {
                    Properties parameters = new Properties();
                    parameters.put("configurationSettings", URLEncoder.encode(configurationSettings.toString(), "UTF-8"));
                    parameters.put("schedulerSettings", URLEncoder.encode(schedulerSettings.toString(), "UTF-8"));
                    long productID = CommonUtil.getProductId(productName);
                    RestAPI api = new RestAPI();
                    api.execute(productID, "SET_BACKUP_SCHEDULER", parameters);
                    response = api.getResponseText();
                } catch (Exception e) {
                    productStatus.put("EXCEPTION", getErrorMessage(e.getMessage()));
                    logger.log(Level.INFO, " ", e);
                }
            }
            // Both "true" and no response at all count as success here; any other text, including
            // "false", is treated as an error key or message.
            if (response == null || response.equalsIgnoreCase("true")) {
                productStatus.put("STATUS", true);
            } else {
                // Known remote error codes are turned into localized text by getErrorMessage; any
                // other text is passed through as it is.
                productStatus.put("EXCEPTION", getErrorMessage(response));
            }
            integratedProducts.put(productStatus);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        return integratedProducts;
    }

    /**
     * This method disables auto backup for this module.
     */

    public static void disableAutoBackup() {
        // Does nothing when backup is already off. Otherwise it rewrites the ADSBackupDB row with
        // ENABLE_BACKUP "false" through setAutoBackup and sets the scheduled task's admin status
        // to 4, the same value used when a disabled schedule is saved.
        try {
            if (isEnabled()) {
                JSONObject params = JSONUtil.getTableFirstRowASJSON("ADSBackupDB", null);
                params.put("ENABLE_BACKUP", "false");
                JSONObject tableParams = JSONUtil.getTableParamsfromJSON("ADSBackupDB", params);
                setAutoBackup(tableParams);
                setBackupAdminStatus(4);
            }
        } catch (JSONException ex) {
            logger.log(Level.INFO, "", ex);
        }
    }

    /**
     * This method checks if Auto Backup is enabled or disabled.
     *
     * @return boolean
     */

    public static boolean isEnabled() {
        // Reads the full scheduler settings, which can also migrate the deprecated overwrite
        // columns in ADSBackupDB. Any read failure, including a missing ENABLE_BACKUP key, reports
        // false.
        boolean isEnabled;
        JSONObject schedulerSettings = getSchedulerSettings();
        isEnabled = false;
        try {
            isEnabled = schedulerSettings.getBoolean("ENABLE_BACKUP");
        } catch (JSONException ex) {
            logger.log(Level.INFO, "", ex);
        }
        return isEnabled;
    }

    /**
     * This method fetches the backup audit entries of this product.
     *
     * @return JSONArray
     */

    public static JSONArray getAuditTable() {

        // Filters on the current product id, so only this product's backup runs are returned here.
        String tableName = "ADSBackupDBAudit";
        Criteria criteria = new Criteria(
                Column.getColumn(tableName, "PRODUCT_ID"),
                CommonUtil.getProductId(),
                QueryConstants.EQUAL
        );

        return JSONUtil.getTableDataAsJSON(tableName, criteria);
    }

    /**
     * This method adds an audit entry for a backup that has just started.
     * <p>
     * @param configuration Configuration details
     */

    public static void setAuditTable(JSONObject configuration) {
        // Inserts a new audit row at status 3, which getBackupList reports as BACKUP_RUNNING. Its
        // BACKUP_STARTTIME, the current time in milliseconds, is the key updatePreviousBackup
        // later uses to find the row, so that exact value has to be passed back when the run
        // finishes.
        try {
            String tableName = "ADSBackupDBAudit";
            DataObject symParamDO = CommonUtil.getPersistence().constructDataObject();
            Row symParamRow = new Row(tableName);
            Properties productDetails = CommonUtil.getProductDetails();
            symParamRow.set("PRODUCT_ID", CommonUtil.getProductId());
            // A build number that is missing or not numeric makes parseLong throw, and the row is
            // then not written.
            symParamRow.set("BUILD_NO", Long.parseLong(productDetails.getProperty("product.build_number")));
            symParamRow.set("VERSION", productDetails.getProperty("product.version"));
            symParamRow.set("BACKUP_LOCATION", configuration.optString("LOCATION", null));
            symParamRow.set("BACKUP_STARTTIME", System.currentTimeMillis());
            symParamRow.set("STATUS", 3);
            symParamDO.addRow(symParamRow);
            CommonUtil.getPersistence().update(symParamDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating audit values into DB.", e);
        }
    }

    /**
     * This method updates all the details related to the last backup done.
     *
     * @param backupResultDetails backup details
     */

    public static void updatePreviousBackup(JSONObject backupResultDetails) {
        // Finds the audit row whose BACKUP_STARTTIME equals the given value exactly and updates
        // the first match. BACKUP_STARTTIME, STATUS and FILE_SIZE are all required; if one is
        // missing, the getter throws and the row stays unchanged.
        try {
            String tableName = "ADSBackupDBAudit";
            Criteria criteria = new Criteria(
                    Column.getColumn(tableName, "BACKUP_STARTTIME"),
                    backupResultDetails.getLong("BACKUP_STARTTIME"),
                    QueryConstants.EQUAL
            );
            DataObject table = CommonUtil.getPersistence().get(tableName, criteria);
            Row row = table.getRow(tableName);
            row.set("STATUS", backupResultDetails.getInt("STATUS"));
            row.set("FILE_SIZE", backupResultDetails.getLong("FILE_SIZE"));
            table.updateRow(row);
            CommonUtil.getPersistence().update(table);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating audit values into DB", e);
        }
    }

    /**
     * This method removes the failed backup file from local
     */

    public static void removeFailedBackup() {
        // Moves every audit row still at status 3, for any product because the criteria has no
        // PRODUCT_ID filter, to status 4, which getI18NKey shows as halted. It then deletes the
        // backup file at one recorded location.
        String latestBackupLocation = null;
        try {
            String tableName = "ADSBackupDBAudit";
            Criteria criteria = new Criteria(
                    Column.getColumn(tableName, "STATUS"),
                    3,
                    QueryConstants.EQUAL
            );
            DataObject table = CommonUtil.getPersistence().get(tableName, criteria);
            Iterator<?> itr = table.getRows(tableName, criteria);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                row.set("STATUS", 4);
                // When several rows match, the location of the last row iterated is the one passed
                // to deleteFailedBackupFile.
                latestBackupLocation = (String) row.get("BACKUP_LOCATION");
                table.updateRow(row);
            }
            CommonUtil.getPersistence().update(table);

            //Remove the file from local
            if (latestBackupLocation != null) {
                BackupDBUtil.deleteFailedBackupFile(latestBackupLocation);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * This method returns a JSON Object that has details
     * of the most recent backup done.
     *
     * @return JSONObject
     *
     * If there are no backups taken then BACKUP_RUNNING will be false
     */

    public static JSONObject getRecentBackupDetails() {

        // Returns the first entry of the sorted audit list in its stored form, with a numeric
        // STATUS and BACKUP_RUNNING, not the display form. With no audit rows it returns only
        // BACKUP_RUNNING false, and it stays null if an exception occurs first.
        JSONObject recentBackupDetails = null;

        try {
            JSONObject backupList = getBackupList();

            if (backupList.has("BACKUP_LIST")) {
                recentBackupDetails = backupList.getJSONArray("BACKUP_LIST").getJSONObject(0);
            } else {
                recentBackupDetails = new JSONObject();
                recentBackupDetails.put("BACKUP_RUNNING", false);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in getting recent Backup Details", e);
        }
        return recentBackupDetails;
    }

    /**
     * This method returns a JSON object that has the details
     * of all the backups, sorted by start time.
     *
     * @return JSONObject
     */

    private static JSONObject getBackupList() {
        // Marks each audit row with BACKUP_RUNNING (true only for status 3) and sorts the rows by
        // BACKUP_STARTTIME. With no rows, BACKUP_LIST is left out rather than set to an empty
        // array, which is why callers test has("BACKUP_LIST").
        JSONObject backupList = new JSONObject();
        try {
            JSONArray backupDetails = getAuditTable();
            if (backupDetails != null && backupDetails.length() > 0) {
                for (int i = 0; i < backupDetails.length(); i++) {
                    JSONObject backup = backupDetails.getJSONObject(i);
                    backup.put("BACKUP_RUNNING", backup.getInt("STATUS") == 3 ? true : false);
                }

                backupDetails = JSONUtil.sortJSONArray(backupDetails, "BACKUP_STARTTIME");
                backupList.put("BACKUP_LIST", backupDetails);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating audit values into DB", e);
        }
        return backupList;
    }

    /**
     * This method gets the processor class name.
     * <p>
     * @param configuration Configuration details
     *
     * @return String
     */

    static String getBackupProcessorClass(JSONObject configuration) {
        // A value in the configuration wins; the product parameter is used only when the key is
        // absent or JSON null, since optString returns the null default in both cases.
        String backupProcessorClass = null;
        try {
            backupProcessorClass = configuration.optString("BACKUP_PROCESSOR_CLASS", null);
            if (backupProcessorClass == null) {
                backupProcessorClass = CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return backupProcessorClass;
    }

    /*
     * This method converts all time related values in history into the configured time format
     */
    public static void convertToTimeZone(String toTimeZoneID, JSONObject history, JSONObject dateFormat) {
        // Rewrites a history object's time fields in place. SCHEDULE_TIME is parsed as "yyyy-MM-dd
        // HH:mm:ss" and formatted by TimeUtil for the request's LOCALE. For schedules that are not
        // hourly, the calendar fields are then derived again from that converted text using the
        // caller's TIME_FORMAT pattern.
        try {
            Calendar calendar = Calendar.getInstance();
            if (history.has("SCHEDULE_TIME")) {
                String scheduleTime = history.optString("SCHEDULE_TIME", null);
                /*
                 On change of language, scheduleTime value should be converted correctly according to corresponding timezone.
                */
                //use a new SimpleDateFormat instance for converting the value
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date generatedOn = sdf.parse(scheduleTime);
                String loc = dateFormat.optString("LOCALE", null);
                // The LOCALE value is used as a language code only; no country or variant is set.
                Locale locale = new Locale(loc);
                scheduleTime = TimeUtil.convertToTimeZone(generatedOn, locale);
                history.put("SCHEDULE_TIME", scheduleTime);
                JSONObject calendarSettings = history.getJSONObject("CALENDAR_SETTINGS");
                // Hourly schedules keep HOURS and MINUTES as the repeat interval taken from the
                // Periodic row, so they must not be replaced by a clock time.
                if (!calendarSettings.optString("REPEAT_FREQUENCY").equalsIgnoreCase("Hourly")) {
                    sdf = new SimpleDateFormat(dateFormat.optString("TIME_FORMAT"));
                    try {
                        // TIME_FORMAT has to describe the text TimeUtil just produced. If it does
                        // not, the parse fails, the failure is only logged, and the calendar
                        // fields keep the values read from the schedule.
                        calendar.setTime(sdf.parse(scheduleTime));
                        calendarSettings.put("HOURS", String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)));
                        calendarSettings.put("MINUTES", String.format("%02d", calendar.get(Calendar.MINUTE)));
                        // Calendar numbers the weekdays from 1 for Sunday to 7 for Saturday, and
                        // the value is stored unpadded. HOURS, MINUTES and DATE_OF_MONTH are
                        // padded to two digits, e.g. 9 becomes "09".
                        calendarSettings.put("DAY_OF_WEEK", String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)));
                        calendarSettings.put("DATE_OF_MONTH", String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)));
                        calendarSettings.put("TIME_ZONE", toTimeZoneID);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Error in Parsing schedule time " + scheduleTime + "  : " + e.getMessage());
                    }
                }
            }
            if (history.has("LATEST_BACKUP")) {
                JSONObject backupHistory = history.getJSONObject("LATEST_BACKUP");
                String backupTime = backupHistory.optString("BACKUP_TIME", null);

                // Parses the text getBackupHistory produced with its "d MMMMM yyyy HH:mm:ss"
                // pattern. This object is also entry 0 of BACKUP_LIST, so converting it here
                // converts that entry.
                Date generatedOn = new Date(backupTime);
                String loc = dateFormat.optString("LOCALE", null);
                Locale locale = new Locale(loc);
                backupTime = TimeUtil.convertToTimeZone(generatedOn, locale);
                backupHistory.put("BACKUP_TIME", backupTime);
            }
            if (history.has("BACKUP_LIST")) {
                JSONArray backupList = history.getJSONArray("BACKUP_LIST");
                // the first entry is the latest backup, already converted above
                for (int i = 1; i < backupList.length(); i++) {
                    JSONObject backupHistory = backupList.getJSONObject(i);
                    String backupTime = backupHistory.optString("BACKUP_TIME", null);
                    Date generatedOn = new Date(backupTime);
                    String loc = dateFormat.optString("LOCALE", null);
                    Locale locale = new Locale(loc);
                    backupTime = TimeUtil.convertToTimeZone(generatedOn, locale);
                    backupHistory.put("BACKUP_TIME", backupTime);
                }
            }
        } catch (JSONException | ParseException ex) {
            logger.log(Level.INFO, "", ex);
        }
    }

    /**
     * This method constructs the errorMessage properly.
     * <p>
     * @param errorMessage Error message while connecting product to ADS
     *
     * @return String
     */

    private static String constructErrorMessage(String errorMessage) {
        // Turns a raw connection exception message into a UI key: text containing 00000006 gives
        // the unsupported-version key, 00000011 the connection-failed key, and anything else the
        // unavailable key. getIntegratedProductHistory then drops the 00000006 case entirely.
        if (errorMessage.contains("00000006")) {
            errorMessage = "ads.admin.autobackup.error.unsupportedversion";
        } else if (errorMessage.contains("00000011")) {
            errorMessage = "ads.admin.autobackup.error.connectionfailed";
        } else {
            errorMessage = "ads.admin.autobackup.error.unavailable";
        }

        return errorMessage;
    }

    /**
     * This method gets from ADSBackupDB table.
     *
     * @return JSONObject, which contains backup scheduler details.
     */
    public static JSONObject getSchedulerSettings() {

        // Builds the settings view from the first ADSBackupDB row. The steps are: normalize the
        // deprecated columns, drop share credentials, replace the location pattern, add product
        // parameters, backup-type details and the DB flag, then mask the install directory. An
        // error returns the object as filled so far, or an empty object if the first read failed.
        JSONObject schedulerSettings = new JSONObject();

        try {

            schedulerSettings = JSONUtil.getTableFirstRowASJSON("ADSBackupDB", null);
            // This has to run before removeShareCredential, because a migration writes this same
            // object back through setAutoBackup, which needs the LOGON_NAME and PASSWORD columns
            // still present.
            checkAndUpdateDeprecatedColumn(schedulerSettings);
            removeShareCredential(schedulerSettings);
            BackupDBUtil.replaceBackupLocationRegex(schedulerSettings);

            // The product parameter defaults to the string "false" when it is not set.
            String disableLocalBackupPath = CommonUtil.getProductParamValue("DISABLE_LOCAL_BACKUP_PATH") != null ? CommonUtil.getProductParamValue("DISABLE_LOCAL_BACKUP_PATH") : "false";
            schedulerSettings.put("DISABLE_LOCAL_BACKUP_PATH", disableLocalBackupPath);
            schedulerSettings.put("BACKUP_PROCESSOR_CLASS", CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));

            JSONObject backupConfig = getBackupConfig();
            BackUpRestoreHandler.updateBackupContentType(PersistenceInitializer.getConfigurationValue("DBName"), backupConfig);
            // MAX_INCREMENTAL_BACKUP is exposed only when the backup config is both BINARY content
            // and INCREMENTAL_BACKUP; the default config from getBackupConfig (DUMP, FULL_BACKUP)
            // leaves it out.
            if (backupConfig.optString("BACKUP_CONTENT_TYPE").equals("BINARY") &&
                    backupConfig.optString("BACKUP_TYPE").equals("INCREMENTAL_BACKUP")) {
                schedulerSettings.put("MAX_INCREMENTAL_BACKUP", backupConfig.getLong("MAX_INCREMENTAL_BACKUP"));
            }

            schedulerSettings.put("IS_MSSQL_DB", DBUtil.isMSSQL());

            //masking the installation directory in the location
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            // The returned LOCATION is for display. setBackupSchedulerSettings compares the new
            // location against this masked value when deciding whether to release mapped drives.
            String maskDir = dataProvider.maskInstallationDir(schedulerSettings.optString("LOCATION"));
            schedulerSettings.put("LOCATION", maskDir);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in reading scheduler settings from DB", e);
        }
        return schedulerSettings;
    }

    /**
     * This method checks and updates deprecated Columns 'OVERWRITE' and 'DAYS_TO_OVERWRITE' in ADSBACKUPDB table
     * It converts the DAYS_TO_OVERWRITE into json format in OVERWRITE column
     * <p>
     * @param schedulerSettings scheduler settings
     */
    private static void checkAndUpdateDeprecatedColumn(JSONObject schedulerSettings) throws Exception {
        // An OVERWRITE of "-1" is the placeholder initDefaultColumn writes, so it counts as unset.
        // When OVERWRITE holds a real value and DAYS_TO_OVERWRITE is not -1, the days are moved
        // into OVERWRITE and the row is saved; e.g. DAYS_TO_OVERWRITE 7 becomes OVERWRITE
        // {"type":"Days", "limit":7} with DAYS_TO_OVERWRITE -1. In both cases DAYS_TO_OVERWRITE is
        // then removed from the returned object.
        if (schedulerSettings.has("OVERWRITE") && schedulerSettings.optString("OVERWRITE").equals("-1")) {
            schedulerSettings.remove("OVERWRITE");
        }
        if (schedulerSettings.has("OVERWRITE")) {
            final int DEPRECATED_COLUMN_VALUE = -1;
            int daysToOverwrite = schedulerSettings.getInt("DAYS_TO_OVERWRITE");
            if (daysToOverwrite != DEPRECATED_COLUMN_VALUE) {
                schedulerSettings.put("DAYS_TO_OVERWRITE", DEPRECATED_COLUMN_VALUE);
                schedulerSettings.put("OVERWRITE", "{\"type\":\"Days\", \"limit\":" + daysToOverwrite + "}");
                setAutoBackup(schedulerSettings);
            }
            schedulerSettings.remove("DAYS_TO_OVERWRITE");
        }
    }

    /**
     * This method removes share credentials
     * <p>
     * @param schedulerSettings scheduler settings
     */
    private static void removeShareCredential(JSONObject schedulerSettings) throws Exception {
        // An empty LOGON_NAME is dropped. PASSWORD is dropped whenever a LOGON_NAME value was
        // present, so a credentialed share's password is not returned by getSchedulerSettings.
        if (schedulerSettings.has("LOGON_NAME")) {
            if (schedulerSettings.optString("LOGON_NAME").isEmpty()) {
                schedulerSettings.remove("LOGON_NAME");
            }
            schedulerSettings.remove("PASSWORD");
        }
    }

    /**
     * This method updates ADSBackupDB table using JSONObject.
     * <p>
     * @param configurationSettings JSONObject which contains ADSBackupDB details.
     */
    public static void setAutoBackup(JSONObject configurationSettings) {

        // Overwrites every column of the first ADSBackupDB row except BDB_ID and
        // CONFIGURED_PRODUCTS, converting each value's string form to the column's type; nothing
        // is written when the table has no row. Every other column must be present once
        // initDefaultColumn has run, because get(col) throws on a missing key and the whole update
        // is then skipped.
        try {
            String tableName = "ADSBackupDB";
            DataObject adsBackupDB = CommonUtil.getPersistence().get(tableName, (Criteria) null);

            if (!adsBackupDB.isEmpty()) {
                initDefaultColumn(configurationSettings);
                Row row = adsBackupDB.getFirstRow(tableName);
                List<String> columns = row.getColumns();

                for (String col : columns) {

                    if (!(col.equals("BDB_ID") || col.equals("CONFIGURED_PRODUCTS"))) {
                        row.set(col, MetaDataUtil.convert(configurationSettings.get(col).toString(), row.getColumnType(col)));
                    }
                }
                adsBackupDB.updateRow(row);
                CommonUtil.getPersistence().update(adsBackupDB);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * This method initialise default values to older records
     * <p>
     * @param configurationSettings Auto Backup Configured Table details
     */

    private static void initDefaultColumn(JSONObject configurationSettings) throws Exception {
        // Supplies placeholder values for columns a caller may omit: "-1" for OVERWRITE, which
        // checkAndUpdateDeprecatedColumn reads as unset, -1 for DAYS_TO_OVERWRITE, and empty
        // credentials, which removeShareCredential later drops.
        if (!configurationSettings.has("OVERWRITE")) {
            configurationSettings.put("OVERWRITE", "-1");
        }
        if (!configurationSettings.has("DAYS_TO_OVERWRITE")) {
            final int DEPRECATED_COLUMN_VALUE = -1;
            configurationSettings.put("DAYS_TO_OVERWRITE", DEPRECATED_COLUMN_VALUE);
        }
        if (!configurationSettings.has("LOGON_NAME")) {
            configurationSettings.put("LOGON_NAME", "");
            configurationSettings.put("PASSWORD", "");
        }
    }

    /**
     * This method gets calendar settings from SchedulerConfig
     *
     * @return JSONObject which contains calendar settings
     */
    public static JSONObject getCalendarSettings() {

        // Starts from defaults, overlays the schedule's Calendar or Periodic row, then formats the
        // numbers as text. Example: a Periodic TIME_PERIOD of 90 gives HOURS 1 and MINUTES 30 with
        // frequency Hourly, which are returned as "01" and "30"; with no schedule, the -1 defaults
        // format as "-1".
        JSONObject calendarSettings = new JSONObject();
        try {
            initCalendarSettings(calendarSettings);
            JSONObject schedulerTable = getSchedulerTable();

            if (schedulerTable.optString("TABLE").equalsIgnoreCase("Calendar")) {
                calculateTime(schedulerTable);
                calendarSettings.put("HOURS", schedulerTable.getLong("HOURS"));
                calendarSettings.put("MINUTES", schedulerTable.getLong("MINUTES"));
                calendarSettings.put("REPEAT_FREQUENCY", schedulerTable.optString("REPEAT_FREQUENCY", null));
                calendarSettings.put("DAY_OF_WEEK", schedulerTable.getInt("DAY_OF_WEEK"));
                calendarSettings.put("DATE_OF_MONTH", schedulerTable.getInt("DATE_OF_MONTH"));
                // Without a TZ column, TIME_ZONE keeps the JVM default set by
                // initCalendarSettings.
                if (schedulerTable.has("TZ")) {
                    calendarSettings.put("TIME_ZONE", schedulerTable.optString("TZ", null));
                }
            } else if (schedulerTable.optString("TABLE").equalsIgnoreCase("Periodic")) {
                long timePeriod = schedulerTable.getLong("TIME_PERIOD");
                calendarSettings.put("HOURS", timePeriod / 60);
                calendarSettings.put("MINUTES", timePeriod % 60);
                calendarSettings.put("REPEAT_FREQUENCY", "Hourly");
            }
            formatCalendarSettings(calendarSettings);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in reading calendar setting from DB", e);
        }
        return calendarSettings;
    }

    /**
     * The -1 values mark fields that no schedule row has supplied; TIME_ZONE here is the TimeZone
     * object itself, not its ID string.
     */
    private static JSONObject initCalendarSettings(JSONObject calendarSettings) throws Exception {
        calendarSettings.put("REPEAT_FREQUENCY", "Daily");
        calendarSettings.put("HOURS", -1);
        calendarSettings.put("MINUTES", -1);
        calendarSettings.put("DAY_OF_WEEK", -1);
        calendarSettings.put("DATE_OF_MONTH", -1);
        calendarSettings.put("TIME_ZONE", TimeZone.getDefault());
        return calendarSettings;
    }

    /**
     * Returns the first Calendar row if the backup schedule has one, otherwise the first Periodic
     * row, tagged with TABLE so the caller knows which columns to read. It returns an empty object
     * when neither exists.
     */
    private static JSONObject getSchedulerTable() throws Exception {
        JSONObject calendarSettings = new JSONObject();
        Long scheduleID = getBackupScheduleID();
        DataObject schedulerDO = SchedulerUtil.getSchedulerSettings(scheduleID);
        if (!schedulerDO.isEmpty()) {
            if (schedulerDO.containsTable("Calendar")) {
                calendarSettings = JSONUtil.getTableFirstRowAsJSON(schedulerDO, "Calendar");
                calendarSettings.put("TABLE", "Calendar");
            } else if (schedulerDO.containsTable("Periodic")) {
                calendarSettings = JSONUtil.getTableFirstRowAsJSON(schedulerDO, "Periodic");
                calendarSettings.put("TABLE", "Periodic");
            }
        }
        return calendarSettings;
    }

    /*
     * This method calculates Time from the Total Hours or Minutes for Calendar case
     */
    private static JSONObject calculateTime(JSONObject schedulerTable) throws Exception {
        // TIME_OF_DAY in hours gives whole hours; in minutes it is split, e.g. 570 gives 9 hours
        // 30 minutes. Any other unit leaves both at 0.
        long hours = 0, minutes = 0;
        if (schedulerTable.optString("UNIT_OF_TIME").equalsIgnoreCase("Hours")) {
            hours = schedulerTable.getLong("TIME_OF_DAY");
            minutes = 0;
        } else if (schedulerTable.optString("UNIT_OF_TIME").equalsIgnoreCase("Minutes")) {
            long timeOfDay = schedulerTable.getLong("TIME_OF_DAY");
            hours = timeOfDay / 60;
            minutes = timeOfDay % 60;
        }
        schedulerTable.put("HOURS", hours);
        schedulerTable.put("MINUTES", minutes);
        return schedulerTable;
    }

    /*
     * This method formats Minute, hour, Frequency and Date Value For UI
     */
    private static JSONObject formatCalendarSettings(JSONObject calendarSettings) throws Exception {
        // Pads to two digits and capitalizes the frequency, e.g. "WEEKLY" becomes "Weekly" and 5
        // becomes "05". REPEAT_FREQUENCY is expected to be non-empty; initCalendarSettings sets
        // "Daily" unless a schedule row replaces it.
        long hours = calendarSettings.getLong("HOURS");
        long minutes = calendarSettings.getLong("MINUTES");
        int dateOfMonth = calendarSettings.getInt("DATE_OF_MONTH");
        String repeatFrequency = calendarSettings.optString("REPEAT_FREQUENCY", null);

        String formattedHours = String.format("%02d", hours);
        String formattedMinutes = String.format("%02d", minutes);
        String formattedDateOfMonth = String.format("%02d", dateOfMonth);
        String capitalizedRepeatFrequency = repeatFrequency.substring(0, 1).toUpperCase() + repeatFrequency.substring(1).toLowerCase();

        calendarSettings.put("HOURS", formattedHours);
        calendarSettings.put("MINUTES", formattedMinutes);
        calendarSettings.put("DATE_OF_MONTH", formattedDateOfMonth);
        calendarSettings.put("REPEAT_FREQUENCY", capitalizedRepeatFrequency);
        return calendarSettings;
    }

    /**
     * This method recreates the backup schedule with a periodic or calendar entry.
     *
     * @param schedulerDetails scheduler details
     *
     */
    private static void setScheduleTime(Properties schedulerDetails) {
        // Recreates the backup schedule. The old schedule row is deleted and made again under the
        // same id, followed by a Periodic row for Hourly or a Calendar row otherwise, the
        // schedule-to-task link, and retry settings for the task found through Task_Input. Errors
        // are only logged.
        try {
            Long scheduleID = getBackupScheduleID();
            SchedulerUtil.deleteScheduleRow(scheduleID);
            SchedulerUtil.createScheduleRow(scheduleID, "AutomaticDBBackupSchedule", "Schedule for Backup");

            if ("Hourly".equalsIgnoreCase(schedulerDetails.getProperty("REPEAT_FREQUENCY"))) {
                SchedulerUtil.createPeriodicRow(scheduleID, schedulerDetails);
            } else {
                SchedulerUtil.createCalenderRow(scheduleID, schedulerDetails);
            }

            SchedulerUtil.createScheduledTaskRow("AutomaticDBBackupSchedule", "AutomaticDBBackupTask");

            Long taskID = getBackupTaskID();

            SchedulerUtil.createScheduledTaskRetry(scheduleID, taskID);
            SchedulerUtil.updateScheduledTask(scheduleID);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Takes TASK_ID from the first Task_Input row of the backup schedule; null when no row matches
     * or the lookup fails.
     */
    private static Long getBackupTaskID() {
        Long taskID = null;
        try {
            Long scheduleID = getBackupScheduleID();
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            DataObject taskInputDO = CommonUtil.getPersistence().get("Task_Input", criteria);
            if (!taskInputDO.isEmpty()) {
                Row row = taskInputDO.getRow("Task_Input");
                taskID = (Long) row.get("TASK_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return taskID;
    }

    /**
     * This method gets the product name by taking 'tag name' from ADSPRODUCTS table
     * <p>
     * @param params JSONObject which contains ADSBackupDB details.
     *
     * @return the name of the product
     */
    protected static String getProductName(JSONObject params) {
        // params carries one key per product tag, and the value "true" selects that product; a
        // boolean true also matches because optString turns it into "true". If several tags are
        // "true", the last row iterated wins, and null is returned when none match.
        String productName = null;
        String tableName = "ADSProducts";
        try {
            DataObject table = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            Iterator itr = table.getRows(tableName);

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String tagName = row.get("TAG_NAME").toString();

                if (params.has(tagName)) {
                    String products = params.optString(tagName, null);
                    if (products != null && products.equals("true")) {
                        productName = (String) row.get("PRODUCT_NAME");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return productName;
    }

    /**
     * Sets the admin status of the backup schedule's task; this class passes 4 whenever backup is
     * turned off.
     */
    public static void setBackupAdminStatus(int status) {
        try {
            SchedulerBean schedulerBean = new SchedulerBean();
            schedulerBean.setScheduledTaskAdminStatus("AutomaticDBBackupSchedule", "AutomaticDBBackupTask", status);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * This method builds the backup configuration details from the given parameters.
     * <p>
     * @param params JSONObject which contains ADSBackupDB details.
     *
     * @return backup configuration details
     */
    protected static JSONObject getBackupConfigurationDetails(JSONObject params) {
        // Copies only the fields the backup task needs. Share credentials are copied only with the
        // OVERWRITE format; without OVERWRITE the legacy DAYS_TO_OVERWRITE is copied instead.
        // BACKUP_PROCESSOR_CLASS is added only when the selected product is this product.
        JSONObject configuration = new JSONObject();
        try {
            configuration.put("LOCATION", params.optString("LOCATION", null));
            if (params.has("MAX_INCREMENTAL_BACKUP")) {
                configuration.put("MAX_INCREMENTAL_BACKUP", params.getLong("MAX_INCREMENTAL_BACKUP"));
            }
            if (params.has("NOTIFY_ADMIN_FOR_FAILURE")) {
                configuration.put("NOTIFY_ADMIN_FOR_FAILURE", params.getBoolean("NOTIFY_ADMIN_FOR_FAILURE"));
            }
            if (params.has("OVERWRITE")) {
                configuration.put("OVERWRITE", params.optString("OVERWRITE", null));
                if (params.has("LOGON_NAME")) {
                    configuration.put("LOGON_NAME", params.optString("LOGON_NAME", null));
                }
                if (params.has("PASSWORD")) {
                    configuration.put("PASSWORD", params.optString("PASSWORD", null));
                }
            } else {
                configuration.put("DAYS_TO_OVERWRITE", params.optString("DAYS_TO_OVERWRITE", null));
            }
            String productName = getProductName(params);
            if (CommonUtil.getProductName().equals(productName)) {
                configuration.put("BACKUP_PROCESSOR_CLASS", CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return configuration;
    }

    /**
     * This method used to validate the backup configuration parameters.
     *
     * @param configuration contains backup configuration parameters.
     */
    public static void preValidateBackupSettingParams(JSONObject configuration) throws Exception {
        // Rejects a Days retention with a negative limit (e.g. limit -2) and a non-empty archive
        // password made only of whitespace; an empty password passes. Any exception, including a
        // failed JSON parse of OVERWRITE, is rethrown as a plain Exception carrying only its
        // message, so the i18n key is what callers see.
        try {
            JSONObject overWriteValue = new JSONObject(configuration.optString("OVERWRITE", ""));
            if (overWriteValue.optString("type").equalsIgnoreCase("Days") && overWriteValue.optInt("limit") < 0) {
                throw new Exception("ads.admin.autobackup.limit.error");
            }
            if (configuration.has("BACKUP_DB_ARCHIVE_PASSWORD")) {
                String backupArchivePassword = configuration.optString("BACKUP_DB_ARCHIVE_PASSWORD");
                if (backupArchivePassword.length() > 0 && backupArchivePassword.trim().isEmpty()) {
                    throw new Exception("ads.admin.autobackup.password_space.error");
                }
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * This method gets the given backup scheduler details and returns a JSONObject
     * that has same details in proper format.
     * <p>
     * @param params details to be set
     *
     * @return JSONObject
     */

    private static JSONObject getBackupSchedulerDetails(JSONObject params) {
        // Hourly schedules carry a period, its unit and EXECUTE_IMMEDIATELY, while the others
        // carry clock time and day fields. setScheduleTime later applies the same Hourly test to
        // choose a Periodic or Calendar row.
        JSONObject schedulerDetails = new JSONObject();
        try {
            schedulerDetails.put("REPEAT_FREQUENCY", params.optString("REPEAT_FREQUENCY", null));
            if ("Hourly".equalsIgnoreCase(params.optString("REPEAT_FREQUENCY", null))) {
                schedulerDetails.put("TIME_PERIOD", params.optString("TIME_PERIOD", null));
                schedulerDetails.put("UNIT_OF_TIME", params.optString("UNIT_OF_TIME", null));
                schedulerDetails.put("EXECUTE_IMMEDIATELY", params.optString("EXECUTE_IMMEDIATELY", null));
            } else {
                schedulerDetails.put("HOURS", params.optString("HOURS", null));
                schedulerDetails.put("MINUTES", params.optString("MINUTES", null));
                schedulerDetails.put("DAY_OF_WEEK", params.optString("DAY_OF_WEEK", null));
                schedulerDetails.put("DATE_OF_MONTH", params.optString("DATE_OF_MONTH", null));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return schedulerDetails;
    }

    /**
     * This method used to set backup scheduler settings
     *
     * @param configurationSettings ADSBackupCOnfigured table details
     * @param schedulerDetails      backupScheduler details
     * @return status
     */
    public static String setBackupSchedulerSettings(JSONObject configurationSettings, Properties schedulerDetails) {
        // Returns "true" on success, an i18n error key when the database or location fails
        // validation, or "false" when an exception interrupts saving.
        String status = "true";

        if (!BackupDBUtil.isDBSupported()) {
            disableAutoBackup();
            return BackupDBUtil.getErrorKey();
        }

        try {
            boolean enableScheduler = Boolean.valueOf(schedulerDetails.getProperty("ENABLE_SCHEDULER"));
            // Location checks run only when the scheduler is being enabled; a disabled save stores
            // whatever location was given.
            if (enableScheduler) {
                BackupDBUtil.replaceBackupLocationRegex(configurationSettings);
                String backupDir = configurationSettings.optString("LOCATION", null);
                boolean disableLocalPath = Boolean.valueOf(CommonUtil.getProductParamValue("DISABLE_LOCAL_BACKUP_PATH"));
                // When DISABLE_LOCAL_BACKUP_PATH is "true", only UNC share paths are accepted.
                if (disableLocalPath && !BackupDBUtil.isValidUNCPath(backupDir)) {
                    logger.log(Level.INFO, "Invalid shared network location for backup.");
                    return "ads.admin.autobackup.savesettings.invalidbackuplocation";
                }

                // The IPv6 host is bracketed before validation so the path is checked in the same
                // form in which it is stored.
                configurationSettings = encloseIPv6InBracket(configurationSettings);
                if (!BackupDBUtil.isValidBackupLocation(configurationSettings)) {
                    return BackupDBUtil.getErrorKey();
                }
            }
            // On moving away from a UNC location, each drive letter mapped to the old share is
            // released. getNetworkDrive returns text such as "Z:,Y:,", which splits into "Z:" and
            // "Y:" because split drops the trailing empty element.
            String oldBackupLocation = getSchedulerSettings().optString("LOCATION", null);
            if (BackupDBUtil.isValidUNCPath(oldBackupLocation) && !oldBackupLocation.equalsIgnoreCase(configurationSettings.optString("LOCATION", null))) {
                String driveLetter = getNetworkDrive(oldBackupLocation).trim();
                if (!driveLetter.isEmpty()) {
                    String[] drives = driveLetter.split(",");

                    for (String drive : drives) {
                        BackupAPI.runWinCmd("net use " + drive.trim() + " /delete /y");
                    }
                }
            }

            // Saves in this order: ADSBackupConfig, the schedule, the ADSBackupDB row from
            // TABLE_PARAMS, then Default_Task_Input. TABLE_PARAMS is removed first so it is not
            // stored as a task input variable.
            setBackupConfig(configurationSettings);

            setScheduleTime(schedulerDetails);

            JSONObject tableParams = (JSONObject) configurationSettings.get("TABLE_PARAMS");
            setAutoBackup(tableParams);
            configurationSettings.remove("TABLE_PARAMS");

            setDefaultTaskInput(configurationSettings);

            // A disabled save still rebuilds the schedule, and the task's admin status is then set
            // to 4.
            if (!enableScheduler) {
                setBackupAdminStatus(4);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            status = "false";
        }
        return status;
    }

    /**
     * If BACKUP_CONTENT_TYPE is null or missing (isNull is true for a missing key), the whole row
     * is replaced by the defaults DUMP, FULL_BACKUP and a maximum of 3 incremental backups.
     */
    public static JSONObject getBackupConfig() {
        JSONObject backupConfig = JSONUtil.getTableFirstRowASJSON("ADSBackupConfig", null);
        try {
            if (backupConfig.isNull("BACKUP_CONTENT_TYPE")) {
                backupConfig = new JSONObject();
                backupConfig.put("BACKUP_CONTENT_TYPE", "DUMP");
                backupConfig.put("BACKUP_TYPE", "FULL_BACKUP");
                backupConfig.put("MAX_INCREMENTAL_BACKUP", 3);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return backupConfig;
    }

    /**
     * Updates only the keys present in config on the first ADSBackupConfig row; nothing is written
     * when the table is empty. MAX_INCREMENTAL_BACKUP must be within 0 to 99 inclusive. For
     * example 100 throws before any column is saved, and setBackupSchedulerSettings turns that
     * into "false".
     */
    public static void setBackupConfig(JSONObject config) throws Exception {
        String tableName = "ADSBackupConfig";
        DataObject table = CommonUtil.getPersistence().get(tableName, (Criteria) null);
        if (!table.isEmpty()) {
            Row row = table.getFirstRow(tableName);
            if (config.has("BACKUP_CONTENT_TYPE")) {
                row.set("BACKUP_CONTENT_TYPE", config.optString("BACKUP_CONTENT_TYPE", null));
            }
            if (config.has("BACKUP_TYPE")) {
                row.set("BACKUP_TYPE", config.optString("BACKUP_TYPE", null));
            }
            if (config.has("MAX_INCREMENTAL_BACKUP")) {
                long maxIncrementalBackup = config.getLong("MAX_INCREMENTAL_BACKUP");
                final long MIN = 0, MAX = 99;
                if (maxIncrementalBackup < MIN || maxIncrementalBackup > MAX) {
                    throw new Exception("MAX_INCREMENTAL_BACKUP value must be between " + MIN + " and " + MAX);
                }
                row.set("MAX_INCREMENTAL_BACKUP", maxIncrementalBackup);
            }
            table.updateRow(row);
            CommonUtil.getPersistence().update(table);
        }
    }

    /**
     * This method is used to enclose IPV6 in [ ]. if not.
     * *
     *
     * @param configuration configuration
     * @return IPV6_Address_within_[]
     */
    private static JSONObject encloseIPv6InBracket(JSONObject configuration) throws Exception {
        // The first group is the host, which may contain colons. Example: \\fe80::1\share becomes
        // \\[fe80::1]\share, while \\server\share has no colon and a host already in brackets is
        // left alone. replace changes every occurrence of the host text in the path.
        String uncPathRegex = "\\\\{2}([^\\\\/*?\"<>|\\s]+)(\\\\[^\\\\/:*?\"<>|]+)+\\\\?";
        String backupDir = configuration.optString("LOCATION", null);
        Matcher matcher = Pattern.compile(uncPathRegex).matcher(backupDir);
        if (matcher.matches()) {
            String ipv6 = matcher.group(1);
            if (ipv6.contains(":") && !(ipv6.startsWith("[") && ipv6.endsWith("]"))) {
                backupDir = backupDir.replace(ipv6, "[" + ipv6 + "]");
            }
            configuration.put("LOCATION", backupDir);
        }
        return configuration;
    }

    /**
     * Reads back the VARIABLE_NAME and VARIABLE_VALUE pairs that setDefaultTaskInput stored for
     * the backup task instance; if a name repeats, the later row wins. doBackup depends on the
     * LOCATION entry.
     */
    protected static JSONObject getDefaultTaskInput() throws Exception {
        String tableName = "Default_Task_Input";
        Long instanceID = getBackupInstanceID();
        Criteria criteria = new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL);
        DataObject table = CommonUtil.getPersistence().get(tableName, criteria);
        JSONObject backupConfigurationDetails = new JSONObject();

        if (!table.isEmpty()) {
            Iterator<?> itr = table.getRows(tableName, criteria);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                backupConfigurationDetails.put((String) row.get("VARIABLE_NAME"), (Object) row.get("VARIABLE_VALUE"));
            }
        }
        return backupConfigurationDetails;
    }

    /**
     * Writes one Default_Task_Input row per key, each in its own update, so a failure part way
     * leaves the earlier keys saved. Values are stored as text through optString, and a JSON null
     * value is stored as null.
     */
    public static void setDefaultTaskInput(JSONObject configuration) {
        try {
            Long instanceID = getBackupInstanceID();
            for (Iterator<?> iterator = configuration.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                DataObject symParamDO = CommonUtil.getPersistence().constructDataObject();
                Row symParamRow = new Row("Default_Task_Input");
                symParamRow.set("INSTANCE_ID", instanceID);
                symParamRow.set("VARIABLE_NAME", key);
                symParamRow.set("VARIABLE_VALUE", configuration.optString(key, null));
                symParamDO.addRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * This method checks the backup location in the given backupConfigurationDetails.
     * If it is not valid, the location is removed or replaced by the default location.
     *
     * @param backupConfigurationDetails scheduler details
     * @return JSONObject
     */
    public static JSONObject getValidBackupLocation(JSONObject backupConfigurationDetails) throws Exception {
        // If the location fails validation, a UNC path with ALLOW_DEFAULT_LOCATION_BACKUP false
        // loses LOCATION entirely, so the result has no location. Any other case falls back to
        // server.home/Backup. The parameter counts as "true" when it is not set.
        backupConfigurationDetails = BackupDBUtil.replaceBackupLocationRegex(backupConfigurationDetails);

        if (!BackupDBUtil.isValidBackupLocation(backupConfigurationDetails)) {
            String backupLocation = backupConfigurationDetails.optString("LOCATION", null);

            String allowDefaultLocationBackup = CommonUtil.getProductParamValue("ALLOW_DEFAULT_LOCATION_BACKUP") != null ? CommonUtil.getProductParamValue("ALLOW_DEFAULT_LOCATION_BACKUP") : "true";
            if (BackupDBUtil.isValidUNCPath(backupLocation) && !Boolean.valueOf(allowDefaultLocationBackup)) {
                logger.log(Level.INFO, "Unable to take Backup in location :: {0}", backupLocation);
                backupConfigurationDetails.remove("LOCATION");
            } else {
                getDefaultBackupLocation(backupConfigurationDetails);
            }
        }
        return backupConfigurationDetails;
    }

    private static JSONObject getDefaultBackupLocation(JSONObject backupConfigurationDetails) throws Exception {
        // The canonical path resolves relative parts of server.home, so the logged and stored
        // location is normalized.
        String backupLocation = new File(System.getProperty("server.home") + File.separator + "Backup").getCanonicalPath();
        backupConfigurationDetails.put("LOCATION", backupLocation);
        logger.log(Level.INFO, "Taking Backup in default location {0}", backupLocation);
        return backupConfigurationDetails;
    }

    /**
     * Unlike constructErrorMessage, this returns resolved bundle text for the 00000006 and
     * 00000011 cases and a key for authorization failures. Any other message comes back unchanged,
     * as it does when the lookup throws.
     */
    private static String getErrorMessage(String errorMessage) {

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            if (errorMessage.contains("00000006")) {
                errorMessage = rb.getString("ads.admin.autobackup.savesettings.unsupportedversion");
            } else if (errorMessage.contains("00000011")) {
                errorMessage = rb.getString("ads.admin.autobackup.savesettings.connectionfailed");
            } else if (RestAPIUtil.isAuthorizationFailed(errorMessage)) {
                errorMessage = "ads.restapi.error.user_not_authorized";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Returns an empty string when the location can be written to, otherwise an i18n key. With a
     * LOGON_NAME and no drive already mapped to the share, the share is first mapped with "net use
     * *" using the given credentials and /p:no. The check then creates and deletes a touch file
     * whose name carries the current time.
     */
    public static String checkPermissionAndAuthenticate(JSONObject configuration) {
        String status = "";
        try {
            String backupDir = configuration.optString("LOCATION", null);
            final String touchFileName = "check_permission_" + System.currentTimeMillis();

            if (configuration.has("LOGON_NAME") && !configuration.optString("LOGON_NAME").isEmpty()) {
                // Splits the logon name on the backslash: "CORP\backupuser" gives domain "CORP"
                // and user "backupuser", while a bare "backupuser" gives an empty domain and is
                // sent as "/u:\backupuser".
                String[] logonName = configuration.optString("LOGON_NAME").split("\\\\");
                String domainName = logonName.length > 1 ? logonName[0] : "";
                String username = logonName[logonName.length - 1];
                String password = configuration.optString("PASSWORD", null);
                String driveLetter = getNetworkDrive(backupDir);
                if (driveLetter.isEmpty()) {
                    String[] command = {"net", "use", "*", backupDir, "/u:" + domainName + "\\" + username, password, "/p:no"};
                    HashMap output = ProcessUtil.executeAndGetOutputAndExitCode(command);
                    logger.log(Level.FINE, "Mapping network drive for share location:: " + output.get("messages"));
                    int exitCode = (Integer) output.get("exitCode");
                    if (exitCode != 0) {
                        String errorMessage = output.get("errorMessage").toString();
                        String[] errorValue = errorMessage.split(",");
                        // Keeps only the digits of the text before the first comma, e.g. "System
                        // error 53 has occurred., more" gives "53", which getI18NKey(String) turns
                        // into a key.
                        String errorCode = errorValue[0].replaceAll("[^0-9]", "");
                        return getI18NKey(errorCode);
                    }
                }
            }

            try {
                File shareFolder = new File(backupDir);
                File touchFile = new File(shareFolder, touchFileName);
                // A missing folder is an error only when checkDirectoryExists is true; otherwise
                // it is created. If creation fails, createNewFile throws an IOException that is
                // handled below.
                if (!shareFolder.exists()) {
                    if (configuration.optBoolean("checkDirectoryExists")) {
                        return "ads.admin.autobackup.savesettings.invalidbackuplocation";
                    } else {
                        shareFolder.mkdirs();
                    }
                } else if (!shareFolder.canWrite()) {
                    return "ads.admin.autobackup.savesettings.readwritepermissiondenied";
                }

                touchFile.createNewFile();
                if (touchFile.exists()) {
                    touchFile.delete();
                }
            } catch (IOException ex) {
                // The IOException text is matched against fixed English phrases; any message that
                // matches none of them is reported as authentication required.
                logger.log(Level.INFO, "Unable to access backup share location: ", ex);
                if (ex.getMessage().contains("The user name or password is incorrect")) {
                    return "ads.admin.autobackup.savesettings.authenticationrequired";
                } else if (ex.getMessage().contains("The network path was not found")) {
                    return "ads.admin.autobackup.savesettings.serverunavailable";
                } else if (ex.getMessage().contains("The network name cannot be found")) {
                    return "ads.admin.autobackup.savesettings.invalidbackuplocation";
                } else {
                    return "ads.admin.autobackup.savesettings.authenticationrequired";
                }
            }
        } catch (Exception ex) {
            // Any other failure, including a failed drive-mapping command, is reported as an
            // invalid backup location.
            logger.log(Level.INFO, "", ex);
            return "ads.admin.autobackup.savesettings.invalidbackuplocation";
        }
        return status;
    }

    /**
     * Maps a Windows error code from "net use" to a settings key; codes not listed fall back to
     * authentication required.
     */
    private static String getI18NKey(String errorCode) {
        if (errorCode.equals(WINDOWS_ERROR_CODE_ACCESS_DENIED)) {
            return "ads.admin.autobackup.savesettings.readwritepermissiondenied";
        } else if (errorCode.equals(WINDOWS_ERROR_CODE_NETWORK_PATH_NOT_FOUND)) {
            return "ads.admin.autobackup.savesettings.serverunavailable";
        } else if (errorCode.equals(WINDOWS_ERROR_CODE_INVALID_LOCATION)) {
            return "ads.admin.autobackup.savesettings.invalidbackuplocation";
        } else if (errorCode.equals(WINDOWS_ERROR_CODE_INVALID_USERNAME_OR_PASSWORD) || errorCode.equals(WINDOWS_ERROR_CODE_PASSWORD_INCORRECT)) {
            return "ads.common.error.invalid_credential";
        } else {
            return "ads.admin.autobackup.savesettings.authenticationrequired";
        }
    }

    /**
     * Runs "net use" and, for every output line containing the share and a colon, takes the
     * character before the first colon plus the colon. For example "OK  Z:  \\host\share" gives
     * "Z:". Results are joined as comma-terminated text such as "Z:,", and the result is an empty
     * string when nothing matches.
     */
    protected static String getNetworkDrive(String share) {
        String result = "";
        try {
            result = BackupAPI.runWinCmd("net use");
            final String[] lines = result.split(System.lineSeparator());
            StringBuilder drives = new StringBuilder();
            for (String line : lines) {
                if (line.contains(share) && line.contains(":")) {
                    drives.append(line, line.indexOf(":") - 1, line.indexOf(":") + 1);
                    drives.append(",");
                }
            }
            result = drives.toString();
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return result;
    }

    /**
     * Takes INSTANCE_ID from the first Task_Input row of the backup schedule; null when no row
     * matches or the lookup fails. Default_Task_Input rows are keyed by this id.
     */
    public static Long getBackupInstanceID() {
        Long scheduleID = getBackupScheduleID();
        Long instanceID = null;
        Row symParamRow = null;
        try {
            String tableName = "Task_Input";
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            DataObject symParamDO = CommonUtil.getPersistence().get(tableName, criteria);

            if (!symParamDO.isEmpty()) {
                symParamRow = symParamDO.getRow("Task_Input");
                instanceID = (Long) symParamRow.get("INSTANCE_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return instanceID;
    }

    /**
     * The schedule named AutomaticDBBackupSchedule is the anchor for every scheduler and
     * task-input lookup in this class; null when it does not exist.
     */
    private static Long getBackupScheduleID() {
        Long scheduleID = null;
        try {
            String tableName = "Schedule";
            Criteria criteria = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AutomaticDBBackupSchedule", QueryConstants.EQUAL);
            DataObject symParamDO = CommonUtil.getPersistence().get(tableName, criteria);
            if (!symParamDO.isEmpty()) {
                Row symParamRow = symParamDO.getRow("Schedule");
                scheduleID = (Long) symParamRow.get("SCHEDULE_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return scheduleID;
    }

    /**
     * Returns "true" or "false" for this product's enabled flag when ADSBackupConfigAudit has no
     * rows. Otherwise it returns a JSON string that maps each product tag to its stored
     * AUDIT_VALUE, with later rows overwriting earlier ones for the same tag.
     */
    public static String getMETrackDetails() {
        String details = "NA";
        String tableName = "ADSBackupConfigAudit";

        try {
            details = isEnabled() ? "true" : "false";
            JSONObject allProductAudit = new JSONObject();
            DataObject table = CommonUtil.getPersistence().get(tableName, (Criteria) null);

            Iterator itr = table.getRows(tableName);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String productTagName = CommonUtil.getProductTagName((Long) row.get("PRODUCT_ID"));
                allProductAudit.put(productTagName, (Object) row.get("AUDIT_VALUE"));
            }

            if (allProductAudit.length() > 0) {
                details = allProductAudit.toString();
            }

            logger.log(Level.INFO, "Backup config audit: " + allProductAudit.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e.getMessage());
        }

        return details;
    }

    /**
     * Upserts one ADSBackupConfigAudit row for the selected product with a JSON summary. A legacy
     * DAYS_TO_OVERWRITE is put into the same {"type":"Days","limit":...} shape as OVERWRITE, with
     * the limit kept as text, e.g. "7".
     */
    public static void setMETrackDetails(JSONObject params) {
        try {
            JSONObject auditDetails = new JSONObject();
            auditDetails.put("IS_ENABLED", params.optString("ENABLE_BACKUP", null));
            auditDetails.put("BACKUP_FREQUENCY", params.optString("REPEAT_FREQUENCY", null));

            String backupLocation = params.optString("LOCATION", null);
            // Any path that isBackupValidUNCPath accepts is recorded as Shared, and everything
            // else, including a missing location, as Local.
            auditDetails.put("LOCATION_TYPE", BackupDBUtil.isValidUNCPath(backupLocation) ? "Shared" : "Local");

            if (params.has("MAX_INCREMENTAL_BACKUP")) {
                auditDetails.put("MAX_INCREMENTAL_BACKUP", params.optString("MAX_INCREMENTAL_BACKUP", null));
            }

            if (params.has("DAYS_TO_OVERWRITE")) {
                JSONObject overwrite = new JSONObject();
                overwrite.put("type", "Days");
                overwrite.put("limit", params.optString("DAYS_TO_OVERWRITE", null));
                auditDetails.put("MAINTAIN_BACKUP", overwrite.toString());
            } else {
                auditDetails.put("MAINTAIN_BACKUP", params.optString("OVERWRITE", null));
            }

            Long productId = CommonUtil.getProductId(getProductName(params));
            String tableName = "ADSBackupConfigAudit";

            Criteria criteria = new Criteria(
                    Column.getColumn(tableName, "PRODUCT_ID"),
                    productId,
                    QueryConstants.EQUAL
            );

            DataObject table = CommonUtil.getPersistence().get(tableName, criteria);

            // Adds a row when the product has none yet, otherwise replaces AUDIT_VALUE in its
            // first row; the single update call below persists either case.
            if (table.isEmpty()) {
                Row row = new Row(tableName);
                row.set("PRODUCT_ID", productId);
                row.set("AUDIT_VALUE", auditDetails.toString());
                table.addRow(row);
            } else {
                Row row = table.getFirstRow(tableName);
                row.set("AUDIT_VALUE", auditDetails.toString());
                table.updateRow(row);
            }

            CommonUtil.getPersistence().update(table);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
    }

    public static String getDBName() {
        String dbName = getPersistenceConfig("DBName");
        return dbName;
    }

    /**
     * The first call parses persistence-configurations.xml under server.home/conf/Persistence, and
     * later calls reuse that parser. Failures are printed and return null.
     */
    public static String getPersistenceConfig(String configName) {
        String value = null;
        try {
            if (configParser == null) {
                String fileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
                configParser = new ConfigurationParser(fileName);
            }
            value = configParser.getConfigurationValue(configName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * This method do backup the database
     *
     * @param data contains data
     */
    public static void doBackup(JSONObject data) {
        // Without a stored LOCATION no backup is attempted. Otherwise the caller's data is merged
        // with the stored task inputs and handed to BackupAPI.backupDB.
        try {
            JSONObject backupConfigurationDetails = getDefaultTaskInput();
            if (!backupConfigurationDetails.has("LOCATION")) {
                return;
            }
            BackupAPI.backupDB(com.calvodex.ads.fw.common.util.JSONUtil.mergeJSON(data, backupConfigurationDetails, false));
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    public static void databaseBackupAudit(String actionType, String message, boolean isErrorAudit,
                                           String methodName, String resourceName, HttpServletRequest request) {
        // Builds an audit record under the DATABASE_BACKUP module and hands it, with the request,
        // to the configured audit implementation; a failure there is logged at SEVERE and not
        // rethrown.
        JSONObject auditData = new JSONObject();
        auditData.put("MODULE_NAME", "DATABASE_BACKUP");
        auditData.put("ACTION_TYPE", actionType);
        auditData.put("MESSAGE", message);
        auditData.put("IS_ERROR_AUDIT", isErrorAudit);
        auditData.put("METHOD_NAME", methodName);
        auditData.put("RESOURCE_NAME", resourceName);

        try {
            CommonAuditInterface configAuditClass = ADSObjectBuilder.getInstance().getAuditImpl();
            configAuditClass.updateAuditDetails("DATABASE_BACKUP", request, auditData);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in databaseBackupAudit method: ", e);
        }
    }
}
