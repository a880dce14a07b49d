package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, and the only state kept between calls is errorKey.
 */
public class AutoBackupHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Last failure as an i18n key. isValidBackupLocation and isDBSupported write it, and
     * setBackupSchedulerSettings and getErrorKey read it. Nothing in this class resets it, so it
     * keeps the previous failure until another one is written.
     */
    private static String errorKey = null;
    
    /**
     * Collects one history object per row of ADSProducts and drops products whose history came
     * back empty, which getIntegratedProductHistory returns for unsupported versions. dateFormat
     * is only passed on to convertToTimeZone. An exception on one row ends the loop, and the
     * entries gathered so far are returned.
     */
    public static JSONArray getAllBackupHistory(JSONObject dateFormat) {
        JSONArray backupHistory = new JSONArray();
        try {
            JSONArray productDetails = JSONUtil.getTableDataAsJSON("ADSProducts", null);
            for (int i = 0; i < productDetails.length(); i++) {
                String tagName = productDetails.getJSONObject(i).getString("TAG_NAME");
                JSONObject history = getBackupHistory(tagName, dateFormat);
                if(history.length() > 0){
                    backupHistory.put(history);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return backupHistory;
    }

    /**
     * Chooses the source by tag. The running product uses its own tables through
     * getBackupHistory(); any other tag is matched against each ADSProductDetails row by product
     * id, and that product is called over RestAPI. If several rows match, the last match wins. A
     * remote result is converted to the configured time zone only when it is non-empty. A null
     * tagName throws inside isSameProduct, which is logged, and an empty object is returned.
     */
    public static JSONObject getBackupHistory(String tagName, JSONObject dateFormat) {
        JSONObject history = new JSONObject();
        try {
            String configuredTimeZone = TimeUtil.getConfiguredTimeZone();

            if (isSameProduct(tagName)) {
                history = getBackupHistory();
                convertToTimeZone(configuredTimeZone, history, dateFormat);
            } else {
                JSONArray integratedProducts = JSONUtil.getTableDataAsJSON("ADSProductDetails", null);
                for (int i = 0; i < integratedProducts.length(); i++) {
                    JSONObject product = integratedProducts.getJSONObject(i);
                    long productID = product.getLong("PRODUCT_ID");
                    
                    if (tagName.equalsIgnoreCase(CommonUtil.getProductTagName(productID))) {
                        history = getIntegratedProductHistory(productID);
                        if(history.length() > 0) {
                            convertToTimeZone(configuredTimeZone, history, dateFormat);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO," ", e);
        }
        return history;
    }
    
    /**
     * Asks the remote product for GET_BACKUP_DETAILS and reduces the reply to one of three
     * outcomes: the reply itself, a placeholder carrying PRODUCT_NAME, TAG_NAME and a STATUS key,
     * or an empty object that callers treat as "skip this product".
     */
    private static JSONObject getIntegratedProductHistory ( long productID ) throws Exception {
        JSONObject history; 
        boolean isSupportedVersion = true;
        String errorMessage = null;
        try {
            Properties params = new Properties();
            RestAPI api = new RestAPI();
            api.execute(productID, "GET_BACKUP_DETAILS", params);
            history = api.getResponseJSON();
            // The remote version counts as supported when the reply carries SCHEDULER_SETTINGS, or
            // when it lacks the api_not_found status. For example, a reply holding only
            // STATUS_MESSAGE set to that key gives false.
            isSupportedVersion = history.has("SCHEDULER_SETTINGS") || 
                    !(history.has("STATUS_MESSAGE") &&  history.getString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found"));
            
        } catch (Exception e) {
            // A failed call becomes a placeholder whose STATUS is the key that
            // constructErrorMessage picks from the exception text.
            errorMessage = e.getMessage();  
            history = new JSONObject();
            history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
            history.put("TAG_NAME", CommonUtil.getProductTagName(productID));
            history.put("STATUS", constructErrorMessage(errorMessage));
        }      
        // A reply without PRODUCT_NAME is not a usable history, so it is replaced by a
        // communication-failed placeholder. The api_not_found reply also lands here before the
        // next check empties it.
        if( ! history.has("PRODUCT_NAME")) {
            history = new JSONObject();
            history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
            history.put("TAG_NAME", CommonUtil.getProductTagName(productID));
            history.put("STATUS", "ads.admin.logonsettings.status.communicationfailed");
        }
        // Unsupported products are hidden instead of shown as failed. An empty object here makes
        // getBackupHistory skip conversion and getAllBackupHistory drop the entry. 00000006 is the
        // same marker that constructErrorMessage maps to the unsupported-version key.
        if( ! isSupportedVersion ||  ( errorMessage != null && errorMessage.contains("00000006"))) {
            history = new JSONObject();
        }
        return history;
    }

    /**
     * Builds the running product's history: identity fields, scheduler and calendar settings, the
     * next run time when backup is enabled, and the audit list with statuses as i18n keys. An
     * exception stops the filling, and whatever was set so far is returned.
     */
    public static JSONObject getBackupHistory() {
        JSONObject backupHistory = new JSONObject();

        try {
            backupHistory.put("TAG_NAME", CommonUtil.getProductTagName());
            backupHistory.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());

            JSONObject schedulerSettings = getSchedulerSettings();
            backupHistory.put("SCHEDULER_SETTINGS", schedulerSettings);

            JSONObject calendarSettings = getCalendarSettings();
            backupHistory.put("CALENDAR_SETTINGS", calendarSettings);

            boolean enableBackup = schedulerSettings.getBoolean("ENABLE_BACKUP");
            
            // If backup is on but the database is not supported, the stored setting is switched
            // off, which also halts the task. The in-memory copy is updated as well, so the next
            // block does not look up a run time.
            if (enableBackup && ! isDBSupported() ) {
                disableAutoBackup();
                schedulerSettings.put("ENABLE_BACKUP",false);
            }

            if (schedulerSettings.getBoolean("ENABLE_BACKUP")) {
                Object scheduleTime = SchedulerUtil.getScheduleTime(getBackupScheduleID());
                // A missing next run time triggers a rebuild of the scheduler rows from the stored
                // calendar settings, and then the time is read again.
                if (scheduleTime == null) {
                    setScheduleTime(JSONUtil.getProperties(getCalendarSettings()));
                    scheduleTime = SchedulerUtil.getScheduleTime(getBackupScheduleID());
                }
                backupHistory.put("SCHEDULE_TIME", scheduleTime);
            }

            // Statuses are turned into keys, and a display list is rebuilt holding only the fields
            // the UI shows.
            JSONObject backupList = getBackupList();
            if (backupList.has("BACKUP_LIST")) {
                JSONArray backupDetailsList = backupList.getJSONArray("BACKUP_LIST");
                JSONArray updatedBackupDetailsList = new JSONArray();
                for (int i = 0; i < backupDetailsList.length(); i++) {
                    JSONObject backupListItem = backupDetailsList.getJSONObject(i);
                    JSONObject updatedBackupListItem = new JSONObject();

                    // Only audit rows that have a location get BUILD_NO, BACKUP_TIME and
                    // BACKUP_LOCATION; the others carry STATUS alone. BACKUP_TIME is the start
                    // time formatted in the JVM default time zone with the same pattern that
                    // convertToTimeZone parses back, so the two patterns must stay identical.
                    if (backupListItem.has("BACKUP_LOCATION")) {
                        updatedBackupListItem.put("BUILD_NO",backupListItem.getLong("BUILD_NO"));
                        
                        Date date = new Date(backupListItem.getLong("BACKUP_STARTTIME"));
                        DateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
                        updatedBackupListItem.put("BACKUP_TIME", dateFormat.format(date));

                        updatedBackupListItem.put("BACKUP_LOCATION",backupListItem.getString("BACKUP_LOCATION"));
                    }

                    // getBackupStatus rewrites STATUS in the source row, and only the key string
                    // is copied into the output item.
                    backupListItem = getBackupStatus(backupListItem);
                    updatedBackupListItem.put("STATUS",backupListItem.getString("STATUS"));

                    // The same object becomes both LATEST_BACKUP and element 0 of BACKUP_LIST.
                    // convertToTimeZone relies on that shared reference to convert it only once.
                    if (i == 0) {
                        backupHistory.put("LATEST_BACKUP", updatedBackupListItem);  //Recent Backup Details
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
     * Replaces the numeric audit STATUS with its i18n key; rows without a STATUS get the nodata
     * key.
     */
    private static JSONObject getBackupStatus(JSONObject backup) throws Exception {
        if (backup.has("STATUS")) {
            String status = getI18NKey(backup.getInt("STATUS")); // status as I18N key
            backup.put("STATUS", status);
        } else {
            backup.put("STATUS", "ads.admin.autobackup.status.nodata");
        }
        return backup;
    }

    /**
     * Maps audit codes 1 to 5 to status keys, and any other code gives null. setAuditTable writes
     * 3 for a run in progress, and removeFailedBackup turns leftover 3s into 4.
     */
    private static String getI18NKey(int status) {
        switch (status) {
            case 1: return "ads.admin.autobackup.status.success";
            case 2: return "ads.admin.autobackup.status.failed";
            case 3: return "ads.admin.autobackup.status.backup_running";
            case 4: return "ads.admin.autobackup.status.halted";
            case 5: return "ads.admin.autobackup.status.unsupported_db";
            default: return null;
        }
    }
    
    /**
     * Saves the posted form for one product and returns a one-element array describing the result:
     * STATUS true or false, or EXCEPTION with a readable message. The target product is whichever
     * ADSProducts tag is set to "true" in params. If none is set, productName is null,
     * isSameProduct throws, and an empty array is returned.
     */
    public static JSONArray saveSchedulerSettings(JSONObject params) {
        JSONArray integratedProducts = new JSONArray();
        try {
            JSONObject productStatus = new JSONObject();
            productStatus.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());  
            
            JSONObject configurationSettings = getBackupConfigurationDetails(params);
            // TABLE_PARAMS carries the ADSBackupDB row values. setBackupSchedulerSettings writes
            // them with setAutoBackup and removes them before the rest is stored as task input.
            JSONObject tableParams = JSONUtil.getTableParamsfromJSON("ADSBackupDB", params);
            configurationSettings.put("TABLE_PARAMS", tableParams);

            JSONObject schedulerSettings = getBackupSchedulerDetails(params);
            schedulerSettings.put("TIME_ZONE", TimeUtil.getConfiguredTimeZone());
            // ENABLE_SCHEDULER decides both the location checks and the halted status in
            // setBackupSchedulerSettings. It is copied as the posted string and later read with
            // Boolean.valueOf, so anything other than "true" in any case counts as disabled.
            schedulerSettings.put("ENABLE_SCHEDULER",params.getString("ENABLE_BACKUP"));

            String productName = getProductName(params);
            String response = null;
            if (isSameProduct(productName)) {
                Properties schedulerDetails = JSONUtil.getProperties(schedulerSettings);
                response = setBackupSchedulerSettings(configurationSettings, schedulerDetails);
            } else {
                try {
                    Properties parameters = new Properties();
                    // Both JSON texts are URL-encoded so they travel intact as parameters of the
                    // SET_BACKUP_SCHEDULER call.
                    parameters.put("configurationSettings", URLEncoder.encode(configurationSettings.toString(), "UTF-8"));
                    parameters.put("schedulerSettings", URLEncoder.encode(schedulerSettings.toString(), "UTF-8"));

                    long productID = CommonUtil.getProductId(productName);
                    RestAPI api = new RestAPI();
                    api.execute(productID, "SET_BACKUP_SCHEDULER", parameters);
                    response = api.getResponseText();  //true,false or error message
                } catch (Exception e) {
                    productStatus.put("EXCEPTION", getErrorMessage(e.getMessage()));
                    logger.log(Level.INFO, " ", e);
                }
            }
            // "true" gives STATUS true. Null or "false" gives STATUS false; a failed remote call
            // leaves the response null and has already set EXCEPTION above. Any other text becomes
            // EXCEPTION through getErrorMessage, which returns it unchanged unless it holds one of
            // two known markers.
            if (response != null && response.equalsIgnoreCase("true")) {
                productStatus.put("STATUS", true);
            } else if (response == null || response.equalsIgnoreCase("false")) {
                productStatus.put("STATUS", false);
            } else {
                productStatus.put("EXCEPTION", getErrorMessage(response));
            }
            integratedProducts.put(productStatus);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return integratedProducts;
    }

    /**
     * Acts only when backup is on. It rewrites the ADSBackupDB row with ENABLE_BACKUP false and
     * sets the task admin status to 4, the value that setBackupSchedulerSettings marks as halted.
     */
    public static void disableAutoBackup() {
        try {
            if (isEnabled()) {
                // Starts from the stored row so that every other column keeps its value through
                // setAutoBackup.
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
     * Reads ENABLE_BACKUP through getSchedulerSettings, so each call can also run the
     * retention-column migration. A missing or non-boolean value gives false.
     */
    public static boolean isEnabled() {
        boolean isEnabled = false;
        JSONObject schedulerSettings = getSchedulerSettings();
        try {
            isEnabled = schedulerSettings.getBoolean("ENABLE_BACKUP");
        } catch (JSONException ex) {
            logger.log(Level.INFO, "", ex);
        }
        return isEnabled;
    }

    /**
     * Returns, unsorted, the audit rows whose PRODUCT_ID is compared against the running product's
     * id; getBackupList adds the ordering and the running flag.
     */
    public static JSONArray getAuditTable() {
        String tableName = "ADSBackupDBAudit";
        Criteria criteria = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), CommonUtil.getProductId(), 0);

        return JSONUtil.getTableDataAsJSON(tableName, criteria);
    }

    /**
     * Records the start of a backup run as one new audit row: the current build and version, the
     * target LOCATION, the current time, and status 3 for running. updatePreviousBackup later
     * finds the row by this exact BACKUP_STARTTIME, so the same value must be passed to it.
     */
    public static void setAuditTable(JSONObject configuration) {
        try {
            String tableName = "ADSBackupDBAudit";
            DataObject symParamDO = CommonUtil.getPersistence().constructDataObject();
            Row symParamRow = new Row(tableName);
            Properties productDetails = CommonUtil.getProductDetails();
            symParamRow.set("PRODUCT_ID", CommonUtil.getProductId());
            // product.build_number must parse as a long; otherwise no row is added and the error
            // is only logged.
            symParamRow.set("BUILD_NO", Long.parseLong(productDetails.getProperty("product.build_number")));
            symParamRow.set("VERSION", productDetails.getProperty("product.version"));
            symParamRow.set("BACKUP_LOCATION", configuration.getString("LOCATION"));
            symParamRow.set("BACKUP_STARTTIME", System.currentTimeMillis());
            symParamRow.set("STATUS", 3); //BACKUP STATUS
            symParamDO.addRow(symParamRow);

            CommonUtil.getPersistence().update(symParamDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating audit values into DB.", e);
        }
    }

    /**
     * Finishes a run by finding the audit row whose BACKUP_STARTTIME equals the given value
     * exactly and storing its final STATUS and FILE_SIZE. All three keys must be present in
     * backupResultDetails. When several rows share that start time, only the first one returned is
     * changed.
     */
    public static void updatePreviousBackup(JSONObject backupResultDetails) {
        try {
            String tableName = "ADSBackupDBAudit";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKUP_STARTTIME"), backupResultDetails.getLong("BACKUP_STARTTIME"), 0);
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
     * Sets every audit row still at status 3 to 4, then deletes the backup file of the last such
     * row iterated; earlier rows keep their files. Nothing is deleted when no row was running.
     */
    public static void removeFailedBackup() {
        String latestBackupLocation = null;
        try {
            String tableName = "ADSBackupDBAudit";
            // Status 3 marks a run in progress, so any row left at 3 when this runs is treated as
            // failed.
            Criteria criteria = new Criteria(Column.getColumn(tableName, "STATUS"), 3, 0);
            DataObject table = CommonUtil.getPersistence().get(tableName, criteria);
            Iterator itr = table.getRows(tableName, criteria);
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                row.set("STATUS", 4);
                latestBackupLocation = (String)row.get("BACKUP_LOCATION");
                table.updateRow(row);
            }
            CommonUtil.getPersistence().update(table); 
            if(latestBackupLocation != null) {
                BackupDBUtil.deleteFailedBackupFile(latestBackupLocation);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Returns element 0 of the sorted audit list, or a stub with BACKUP_RUNNING false when there
     * are no rows. It returns null only after an exception.
     */
    public static JSONObject getRecentBackupDetails() {
        JSONObject recentBackupDetails = null;
        try {
            JSONObject backupList = getBackupList();
            if(backupList.has("BACKUP_LIST")) {
                recentBackupDetails = backupList.getJSONArray("BACKUP_LIST").getJSONObject(0);
            } else {
                recentBackupDetails = new JSONObject();
                recentBackupDetails.put("BACKUP_RUNNING",false);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in getting recent Backup Details", e);
        }
        return recentBackupDetails;
    }

    /**
     * Adds BACKUP_RUNNING to each audit row and sorts the rows by BACKUP_STARTTIME. BACKUP_LIST is
     * absent when there are no rows, and callers test for it with has(). Both getBackupHistory and
     * getRecentBackupDetails treat index 0 as the latest backup, so they depend on the order
     * sortJSONArray produces.
     */
    private static JSONObject getBackupList() {
        JSONObject backupList = new JSONObject();
        try {
            JSONArray backupDetails = getAuditTable();
            if (backupDetails.length() > 0) {
                for (int i = 0; i < backupDetails.length(); i++) {
                       JSONObject backup = backupDetails.getJSONObject(i);
                       backup.put("BACKUP_RUNNING", backup.getInt("STATUS") == 3); //3 for ongoing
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
     * Prefers the class named in the configuration and falls back to the product parameter; the
     * result is null if neither is set.
     */
    static String getBackupProcessorClass(JSONObject configuration){
        String backupProcessorClass = null;
        try{
            backupProcessorClass = configuration.has("BACKUP_PROCESSOR_CLASS") ? configuration.getString("BACKUP_PROCESSOR_CLASS") : null;
            if(backupProcessorClass == null){
                backupProcessorClass = CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS");
            }
        }catch(Exception e){
            logger.log(Level.INFO," ",e);
        }
        return backupProcessorClass;
    }
    /**
     * Rewrites the display times of a history object into toTimeZoneID using the formats in
     * dateFormat. SCHEDULE_TIME arrives as yyyy-MM-dd HH:mm:ss, and backup times arrive in the
     * pattern getBackupHistory writes. A parse failure on either ends the whole conversion, is
     * only logged, and leaves the object partly converted.
     */
    public static void convertToTimeZone(String toTimeZoneID, JSONObject history, JSONObject dateFormat) {
        try {
            Calendar calendar = Calendar.getInstance();
            if (history.has("SCHEDULE_TIME")) {
                String scheduleTime = history.getString("SCHEDULE_TIME");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                calendar.setTime(sdf.parse(scheduleTime));
                scheduleTime = TimeUtil.convertToTimeZone(toTimeZoneID, calendar.getTime(), dateFormat);

                history.put("SCHEDULE_TIME", scheduleTime);

                // For non-hourly schedules the converted time is parsed back with dateFormat's
                // TIME_FORMAT to refresh HOURS, MINUTES, DAY_OF_WEEK and DATE_OF_MONTH in the new
                // zone, so the form matches the displayed time. This works only when TIME_FORMAT
                // can read the string TimeUtil returned; otherwise the fields keep their old
                // values.
                JSONObject calendarSettings = history.getJSONObject("CALENDAR_SETTINGS");
                if (!calendarSettings.getString("REPEAT_FREQUENCY").equalsIgnoreCase("Hourly")) {
                    sdf = new SimpleDateFormat(dateFormat.getString("TIME_FORMAT"));
                    try {
                        calendar.setTime(sdf.parse(scheduleTime));
                        // Padded to two digits as formatCalendarSettings does, so 7 becomes "07".
                        // DAY_OF_WEEK uses Calendar numbering, 1 for Sunday through 7 for
                        // Saturday.
                        calendarSettings.put("HOURS", String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)));
                        calendarSettings.put("MINUTES", String.format("%02d", calendar.get(Calendar.MINUTE)));
                        calendarSettings.put("DAY_OF_WEEK", String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)));
                        calendarSettings.put("DATE_OF_MONTH", String.format("%02d", calendar.get(Calendar.DATE)));
                        calendarSettings.put("TIME_ZONE", toTimeZoneID);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Error in Parsing schedule time " + scheduleTime+"  : " + e.getMessage());
                    }
                }
            }
            if (history.has("LATEST_BACKUP")) {
                JSONObject backupHistory = history.getJSONObject("LATEST_BACKUP");
                String backupTime = backupHistory.getString("BACKUP_TIME");
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
                calendar.setTime(sdf.parse(backupTime));

                backupTime = TimeUtil.convertToTimeZone(toTimeZoneID, calendar.getTime(), dateFormat);
                backupHistory.put("BACKUP_TIME", backupTime);
            }
            if (history.has("BACKUP_LIST")) {
                JSONArray backupList = history.getJSONArray("BACKUP_LIST");
                for (int i = 0; i < backupList.length(); i++) {
                    JSONObject backupHistory = backupList.getJSONObject(i);
                    // The check compares references. Locally, LATEST_BACKUP is the very object at
                    // index 0, so it is not converted twice. A reply parsed from RestAPI holds two
                    // separate objects, and each is converted once.
                    if (backupHistory == history.opt("LATEST_BACKUP")) { //Skip the element already converted as LATEST_BACKUP
                        continue;
                    }
                    String backupTime = backupHistory.getString("BACKUP_TIME");
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
                    calendar.setTime(sdf.parse(backupTime));

                    backupTime = TimeUtil.convertToTimeZone(toTimeZoneID, calendar.getTime(), dateFormat);
                    backupHistory.put("BACKUP_TIME", backupTime);
                }
            }
        } catch (JSONException | ParseException ex) {
            logger.log(Level.INFO, "", ex);
        }
    }
    
    /**
     * Maps an exception message to a status key: 00000006 to unsupported version, 00000011 to
     * connection failed, and anything else to unavailable.
     */
    private static String constructErrorMessage(String errorMessage) {
        if (errorMessage.contains("00000006")) {
            errorMessage = "ads.admin.autobackup.error.unsupportedversion";
        }
        else if(errorMessage.contains("00000011")){
            errorMessage = "ads.admin.autobackup.error.connectionfailed";
        }
        else{
            errorMessage = "ads.admin.autobackup.error.unavailable";
        }
        return errorMessage;
    }
    
    /**
     * Returns the first ADSBackupDB row prepared for the UI: deprecated columns migrated,
     * credentials stripped, the install-directory token expanded, and product parameters added. An
     * exception before the table read returns an empty object; one after it returns a partly
     * prepared row.
     */
    public static JSONObject getSchedulerSettings() {
        JSONObject schedulerSettings = new JSONObject();
        try {
            schedulerSettings = JSONUtil.getTableFirstRowASJSON("ADSBackupDB",null);
            checkAndUpdateDeprecatedColumn(schedulerSettings);
            removeShareCredential(schedulerSettings);
            replaceBackupLocationRegex(schedulerSettings);
            // DISABLE_LOCAL_BACKUP_PATH defaults to the string "false" when the product parameter
            // is unset.
            String disableLocalBackupPath = CommonUtil.getProductParamValue("DISABLE_LOCAL_BACKUP_PATH") != null ? CommonUtil.getProductParamValue("DISABLE_LOCAL_BACKUP_PATH") : "false";
            schedulerSettings.put("DISABLE_LOCAL_BACKUP_PATH",disableLocalBackupPath);
            schedulerSettings.put("BACKUP_PROCESSOR_CLASS", CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));
            
            JSONObject backupConfig = getBackupConfig();
            BackUpRestoreHandler.updateBackupContentType(PersistenceInitializer.getConfigurationValue("DBName"),backupConfig );
            // MAX_INCREMENTAL_BACKUP is included only for binary incremental backups and left out
            // otherwise. backupConfig first goes through updateBackupContentType along with the
            // database name.
            if ( backupConfig.getString("BACKUP_CONTENT_TYPE").equals("BINARY")
                    && backupConfig.getString("BACKUP_TYPE").equals("INCREMENTAL_BACKUP")) {
                schedulerSettings.put("MAX_INCREMENTAL_BACKUP", backupConfig.getLong("MAX_INCREMENTAL_BACKUP"));
            }           
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in reading scheduler settings from DB", e);
        }
        return schedulerSettings;
    }
    /**
     * Moves the retired DAYS_TO_OVERWRITE value into the OVERWRITE JSON form. An OVERWRITE of "-1"
     * is the placeholder that initDefaultColumn writes, so it is dropped and DAYS_TO_OVERWRITE
     * stays. Otherwise a real day count such as 30 becomes OVERWRITE {"type":"Days", "limit":30},
     * the column is set to -1 and the row is written back, so the migration runs once. A kept
     * OVERWRITE always hides DAYS_TO_OVERWRITE from the result.
     */
    private static void checkAndUpdateDeprecatedColumn(JSONObject schedulerSettings) throws Exception {
        if(schedulerSettings.has("OVERWRITE") && schedulerSettings.getString("OVERWRITE").equals("-1")){
            schedulerSettings.remove("OVERWRITE");
        }
        if(schedulerSettings.has("OVERWRITE")) {
            final int DEPRECATED_COLUMN_VALUE = -1;
            int daysToOverwrite = schedulerSettings.getInt("DAYS_TO_OVERWRITE");
            if(daysToOverwrite != DEPRECATED_COLUMN_VALUE) {
                schedulerSettings.put("DAYS_TO_OVERWRITE", DEPRECATED_COLUMN_VALUE );
                schedulerSettings.put("OVERWRITE","{\"type\":\"Days\", \"limit\":"+ daysToOverwrite + "}");
                setAutoBackup(schedulerSettings);
            }
            schedulerSettings.remove("DAYS_TO_OVERWRITE");
        }
    }

    /**
     * Keeps share passwords out of settings sent to the UI. PASSWORD is dropped whenever
     * LOGON_NAME exists, and an empty LOGON_NAME is dropped too. With no LOGON_NAME the object is
     * left as it is.
     */
    private static void removeShareCredential(JSONObject schedulerSettings) throws Exception {
        if (schedulerSettings.has("LOGON_NAME")) {
            if (schedulerSettings.getString("LOGON_NAME").isEmpty()) {
                schedulerSettings.remove("LOGON_NAME");
            }
            schedulerSettings.remove("PASSWORD");
        }
    }
    
    /**
     * Replaces a leading %installationDirectory% token with the canonical server.home path by
     * plain text replacement, not a regex, then canonicalises the whole path so segments such as
     * .. are resolved. Other locations are returned untouched. LOCATION must be present, or
     * getString throws.
     */
    private static JSONObject replaceBackupLocationRegex(JSONObject schedulerSettings) throws Exception {
        String backupLocation = schedulerSettings.getString("LOCATION");
        if (!backupLocation.isEmpty() && backupLocation.startsWith("%installationDirectory%")) {
            String serverHomePath = new File(System.getProperty("server.home")).getCanonicalPath();
            backupLocation = backupLocation.replace("%installationDirectory%", serverHomePath);
            backupLocation = new File(backupLocation).getCanonicalPath();
            schedulerSettings.put("LOCATION", backupLocation);
        }
        return schedulerSettings;
    }
    
    /**
     * Overwrites the single ADSBackupDB row from configurationSettings, converting each value's
     * text to the column's type. Every column except BDB_ID and CONFIGURED_PRODUCTS needs a
     * matching key. A missing key makes get() throw, and because the row is saved only after the
     * loop, nothing is written. No row is inserted into an empty table.
     */
    public static void setAutoBackup(JSONObject configurationSettings){
        try{
            String tableName = "ADSBackupDB";
            DataObject adsBackupDB = CommonUtil.getPersistence().get(tableName, (Criteria)null);
            if(!adsBackupDB.isEmpty()){
                // Defaults are filled first so the loop finds the optional columns; this changes
                // the caller's object.
                initDefaultColumn(configurationSettings);
                Row row = adsBackupDB.getFirstRow(tableName);
                List<String> columns = row.getColumns();
                for(String col : columns){
                    if(col.equals("BDB_ID") || col.equals("CONFIGURED_PRODUCTS")){
                        continue;
                    }
                    row.set(col, MetaDataUtil.convert(configurationSettings.get(col).toString(), row.getColumnType(col)));
                }
                adsBackupDB.updateRow(row);
                CommonUtil.getPersistence().update(adsBackupDB);
            }
            
        } catch(Exception e){
            logger.log(Level.INFO, " ",e);
        }
    }
    /**
     * OVERWRITE "-1" and DAYS_TO_OVERWRITE -1 mark those columns unused, as
     * checkAndUpdateDeprecatedColumn expects. When no logon name is given, LOGON_NAME and PASSWORD
     * are set to empty, which also blanks any stored password.
     */
    private static void initDefaultColumn(JSONObject configurationSettings) throws Exception {
        if(!configurationSettings.has("OVERWRITE")){
            configurationSettings.put("OVERWRITE", "-1");
        }
        if(!configurationSettings.has("DAYS_TO_OVERWRITE")){
            final int DEPRECATED_COLUMN_VALUE = -1;
            configurationSettings.put("DAYS_TO_OVERWRITE", DEPRECATED_COLUMN_VALUE);
        }
        if(!configurationSettings.has("LOGON_NAME")){
            configurationSettings.put("LOGON_NAME", "");
            configurationSettings.put("PASSWORD", "");
        }
    }
    
    /**
     * Reads the backup schedule from the scheduler rows into form fields. If no schedule row
     * exists, TABLE is absent and getString throws; the initCalendarSettings defaults then come
     * back unformatted, with numbers instead of padded strings.
     */
    public static JSONObject getCalendarSettings() {
        JSONObject calendarSettings = new JSONObject();
        try {
            initCalendarSettings(calendarSettings);

            JSONObject schedulerTable = getSchedulerTable();

            if (schedulerTable.getString("TABLE").equalsIgnoreCase("Calendar")) {
                calculateTime(schedulerTable);

                calendarSettings.put("HOURS",schedulerTable.getLong("HOURS"));
                calendarSettings.put("MINUTES",schedulerTable.getLong("MINUTES"));
                calendarSettings.put("REPEAT_FREQUENCY",schedulerTable.getString("REPEAT_FREQUENCY"));
                calendarSettings.put("DAY_OF_WEEK",schedulerTable.getInt("DAY_OF_WEEK"));
                calendarSettings.put("DATE_OF_MONTH",schedulerTable.getInt("DATE_OF_MONTH"));
                if(schedulerTable.has("TZ")){
                    calendarSettings.put("TIME_ZONE",schedulerTable.getString("TZ"));
                }
            }else if (schedulerTable.getString("TABLE").equalsIgnoreCase("Periodic")) {
                // Periodic schedules are shown as Hourly with the period split into hours and
                // minutes: a TIME_PERIOD of 90 gives HOURS 1 and MINUTES 30. DAY_OF_WEEK and
                // DATE_OF_MONTH keep their -1 defaults.
                long timePeriod = schedulerTable.getLong("TIME_PERIOD");

                calendarSettings.put("HOURS",timePeriod / 60);
                calendarSettings.put("MINUTES",timePeriod % 60);
                calendarSettings.put("REPEAT_FREQUENCY","Hourly");
            }
            formatCalendarSettings(calendarSettings);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in reading calendar setting from DB", e);
        }
        return calendarSettings;
    }

    /**
     * Defaults meaning "not set": -1 for every time field, Daily frequency, and the JVM default
     * time zone object.
     */
    private static JSONObject initCalendarSettings(JSONObject calendarSettings) throws Exception {
        calendarSettings.put("REPEAT_FREQUENCY","Daily"); // default
        calendarSettings.put("HOURS",-1);
        calendarSettings.put("MINUTES",-1);
        calendarSettings.put("DAY_OF_WEEK",-1);
        calendarSettings.put("DATE_OF_MONTH",-1);
        calendarSettings.put("TIME_ZONE", TimeZone.getDefault());
        return calendarSettings;
    }

    /**
     * Loads the scheduler rows for the backup schedule and returns the first Calendar row, or else
     * the first Periodic row, with TABLE naming which one it is. The result is an empty object
     * when neither exists.
     */
    private static JSONObject getSchedulerTable() throws Exception {
        JSONObject calendarSettings = new JSONObject();
        Long scheduleID = getBackupScheduleID();
        DataObject schedulerDO = SchedulerUtil.getSchedulerSettings(scheduleID);
        if ( ! schedulerDO.isEmpty() ) {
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

    /**
     * Splits TIME_OF_DAY into HOURS and MINUTES by its unit: Hours with 9 gives 9 and 0, and
     * Minutes with 570 gives 9 and 30. Any other unit leaves both at 0.
     */
    private static JSONObject calculateTime(JSONObject schedulerTable) throws Exception {
        long hours = 0L;
        long minutes = 0L;
        if (schedulerTable.getString("UNIT_OF_TIME").equalsIgnoreCase("Hours")) {
            hours = schedulerTable.getLong("TIME_OF_DAY");
            minutes = 0;
        } else if (schedulerTable.getString("UNIT_OF_TIME").equalsIgnoreCase("Minutes")) {
            long timeOfDay = schedulerTable.getLong("TIME_OF_DAY");
            hours = timeOfDay / 60;
            minutes = timeOfDay % 60;
        }
        schedulerTable.put("HOURS",hours);
        schedulerTable.put("MINUTES",minutes);
        return schedulerTable;
    }
    
    /**
     * Turns the numbers into the two-digit strings the form uses and capitalises the frequency: 9
     * becomes "09", and "WEEKLY" becomes "Weekly". A -1 default stays "-1", since %02d adds no
     * padding to a value already two characters wide. An empty REPEAT_FREQUENCY makes substring
     * throw.
     */
    private static JSONObject formatCalendarSettings(JSONObject calendarSettings) throws Exception {
        // Format time values
        long hours = calendarSettings.getLong("HOURS");
        long minutes = calendarSettings.getLong("MINUTES");
        int dateOfMonth = calendarSettings.getInt("DATE_OF_MONTH");
        String repeatFrequency = calendarSettings.getString("REPEAT_FREQUENCY");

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
     * Rebuilds the backup schedule from scratch. The schedule row is deleted and recreated under
     * the same id, then a Periodic or Calendar row is added, then the scheduled task, its retry
     * entry, and a final update. A failure at any step is logged and leaves the later steps
     * undone.
     */
    private static void setScheduleTime(Properties schedulerDetails) {
        try{
            Long scheduleID = getBackupScheduleID();
            SchedulerUtil.deleteScheduleRow(scheduleID);
            SchedulerUtil.createScheduleRow(scheduleID, "AutomaticDBBackupSchedule", "Schedule for Backup");
            // Hourly uses a Periodic row and every other frequency a Calendar row, the same split
            // getSchedulerTable reads back.
            if("Hourly".equalsIgnoreCase(schedulerDetails.getProperty("REPEAT_FREQUENCY"))) {
                SchedulerUtil.createPeriodicRow(scheduleID, schedulerDetails);
            }else {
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
     * Returns TASK_ID from the Task_Input row bound to the backup schedule, or null when there is
     * no such row or the lookup fails.
     */
    private static Long getBackupTaskID() {
        Long taskID = null;
        try{
            Long scheduleID = getBackupScheduleID();
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, 0);
            DataObject taskInputDO = CommonUtil.getPersistence().get("Task_Input", criteria);
            if(!taskInputDO.isEmpty()){
                Row row = taskInputDO.getRow("Task_Input");
                taskID = (Long)row.get("TASK_ID");
            }
        } catch(Exception e){
            logger.log(Level.INFO, " ",e);
        }
        return taskID;
    }    

    /**
     * Returns PRODUCT_NAME from the ADSProducts row whose TAG_NAME appears in params with exactly
     * the string "true". If several rows match, the last one iterated wins; null means none
     * matched.
     */
    protected static String getProductName(JSONObject params) {
        String productName = null;
        String tableName = "ADSProducts";
        try {
            DataObject table = CommonUtil.getPersistence().get(tableName, (Criteria)null);
            Iterator itr = table.getRows(tableName);
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                String tagName = row.get("TAG_NAME").toString();
                if (params.has(tagName)) {
                    String products = params.getString(tagName);
                    if(products != null && products.equals("true")){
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
     * Matches case-insensitively against the running product's tag, name or display name, so
     * callers may pass any of the three. name must not be null.
     */
    protected static boolean isSameProduct(String name) {
        return (name.equalsIgnoreCase(CommonUtil.getProductTagName()))
                || (name.equalsIgnoreCase(CommonUtil.getProductName()))
                || (name.equalsIgnoreCase(CommonUtil.getProductDisplayName()));
    }

    /**
     * Checks a location and, on failure, records the reason in errorKey. A path longer than 160
     * characters fails at once. A UNC path is probed on the share itself by
     * checkPermissionAndAuthenticate, which may also map a drive letter; any other path is checked
     * by BackupDBUtil.isValidLocation.
     */
    protected static boolean isValidBackupLocation(JSONObject configuration) throws Exception {
        String backupDir = configuration.getString("LOCATION");
        
        //leave room in the path length for the folder hierarchy created when taking backup
        if ( backupDir.length() > 160 ) {   
            setErrorKey("ads.admin.autobackup.cannot_exceed_max_path");
            return false;
        }
        
        if(isValidUNCPath(backupDir)) {
            String error = checkPermissionAndAuthenticate(configuration);
            if (!error.isEmpty()) {
                setErrorKey(error);
                return false;
            }
        }
        else if(!BackupDBUtil.isValidLocation(backupDir)) {
            logger.log(Level.INFO,"Invalid backup location : {0}",backupDir);
            setErrorKey("ads.admin.autobackup.savesettings.invalidbackuplocation");
            return false;
        }
        return true;
    }

    /**
     * Sets the admin status of the backup task; callers here pass 4 to halt it.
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
     * Accepts postgres always, and mssql at version 10.0 or later by BackupDBUtil.compareVersion.
     * Any other database, and any error in the mssql lookup, gives false with errorKey set.
     */
    public static boolean isDBSupported() {
        String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
 
        //initialize persistence when the configuration is not loaded yet
            if (bundledDBName == null || bundledDBName.isEmpty()) {
            try {
                String confFileDir = System.getProperty("server.home")+File.separator+"conf";
                PersistenceInitializer.initialize(confFileDir);
                bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
            } catch (Exception ex) {
                logger.log(Level.INFO, " ", ex);
            }
        }
        if ("postgres".equalsIgnoreCase(bundledDBName)) {
            return true;
        } else if ("mssql".equalsIgnoreCase(bundledDBName)) {
            try {
                String supportStartsFrom = "10.0";
                // RelationalAPI must be available before the version can be read, so persistence
                // is initialised here when needed.
                if(RelationalAPI.getInstance() == null) {
                    String confFileDir = System.getProperty("server.home")+File.separator+"conf";
                    PersistenceInitializer.initialize(confFileDir);
                }
                String currentVersion = RelationalAPI.getInstance().getDBAdapter().getDBInitializer().getVersion();
                if (BackupDBUtil.compareVersion(currentVersion, supportStartsFrom)  >= 0) {
                    return true;
                } else {
                    setErrorKey("ads.admin.autobackup.savesettings.dbversionnotsupported");
                    return false;
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "", ex);
            }
        }
        // Reached for any other database and after an exception in the mssql branch.
        setErrorKey("ads.admin.autobackup.savesettings.dbnotsupported");
        return false;
    }

    /**
     * Meaningful only right after a failed check in this class; see errorKey.
     */
    public static String getErrorKey() {
        return errorKey;
    }
    private static void setErrorKey(String code) {
        errorKey = code;
    }
    
    /**
     * Copies the location and retention fields from the form. The newer OVERWRITE form brings
     * share credentials with it. Without OVERWRITE, the older DAYS_TO_OVERWRITE must be present;
     * if it is missing, getString throws and a partly filled object is returned.
     */
    protected static JSONObject getBackupConfigurationDetails(JSONObject params) {
        JSONObject configuration = new JSONObject();
        try {
            configuration.put("LOCATION", params.getString("LOCATION"));
            if (params.has("MAX_INCREMENTAL_BACKUP")){
                configuration.put("MAX_INCREMENTAL_BACKUP", params.getLong("MAX_INCREMENTAL_BACKUP"));
            }
            if (params.has("OVERWRITE")) {
                configuration.put("OVERWRITE", params.getString("OVERWRITE"));
                if(params.has("LOGON_NAME")) {
                    configuration.put("LOGON_NAME", params.getString("LOGON_NAME"));
                }
                if(params.has("PASSWORD")){
                    configuration.put("PASSWORD", params.getString("PASSWORD"));
                }                
            } else {
                configuration.put("DAYS_TO_OVERWRITE", params.getString("DAYS_TO_OVERWRITE"));
            }
            configuration.put("BACKUP_PROCESSOR_CLASS", CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }        
        return configuration;
    }

    /**
     * Keeps only the fields the chosen frequency needs: period, unit and immediate run for Hourly,
     * or time of day, weekday and date otherwise. A missing field ends the copy and is only
     * logged.
     */
    private static JSONObject getBackupSchedulerDetails(JSONObject params) {
        JSONObject schedulerDetails = new JSONObject();
        try{
            schedulerDetails.put("REPEAT_FREQUENCY", params.getString("REPEAT_FREQUENCY"));
            if ("Hourly".equalsIgnoreCase(params.getString("REPEAT_FREQUENCY"))) {
                schedulerDetails.put("TIME_PERIOD", params.getString("TIME_PERIOD"));
                schedulerDetails.put("UNIT_OF_TIME", params.getString("UNIT_OF_TIME"));
                schedulerDetails.put("EXECUTE_IMMEDIATELY", params.getString("EXECUTE_IMMEDIATELY"));
            } else {
                schedulerDetails.put("HOURS", params.getString("HOURS"));
                schedulerDetails.put("MINUTES", params.getString("MINUTES"));
                schedulerDetails.put("DAY_OF_WEEK", params.getString("DAY_OF_WEEK"));
                schedulerDetails.put("DATE_OF_MONTH", params.getString("DATE_OF_MONTH"));
            }
        } catch (Exception e){
            logger.log(Level.INFO," ", e);
        }
        return schedulerDetails;
    }

    /**
     * Saves settings for the running product. It returns "true", "false" after an exception, or an
     * i18n error key. The database check comes first and turns backup off if the database is
     * unsupported. Location checks run only when enabling. Drive letters mapped for a replaced
     * share are then removed, and only after that are the writes done.
     */
    public static String setBackupSchedulerSettings(JSONObject configurationSettings, Properties schedulerDetails) {
        String status = "true";
        if (!isDBSupported()) {
            disableAutoBackup();
            return errorKey;
        }
        try {
            boolean enableScheduler = Boolean.valueOf(schedulerDetails.getProperty("ENABLE_SCHEDULER"));

            if(enableScheduler) {
                // The location is expanded and any IPv6 host bracketed before validation, so the
                // checks see the final path that will be stored.
                replaceBackupLocationRegex(configurationSettings);
                String backupDir = configurationSettings.getString("LOCATION");
                boolean disableLocalPath = Boolean.valueOf(CommonUtil.getProductParamValue("DISABLE_LOCAL_BACKUP_PATH"));
                // When DISABLE_LOCAL_BACKUP_PATH is true, only a UNC share is accepted.
                if(  disableLocalPath && !isValidUNCPath(backupDir)) {
                    logger.log(Level.INFO, "Invalid shared network location for backup.");
                    return "ads.admin.autobackup.savesettings.invalidbackuplocation";
                }
                configurationSettings = encloseIPv6InBracket(configurationSettings);
                if( ! isValidBackupLocation(configurationSettings) ) {
                    return errorKey;
                }
            }
            
            // A share being replaced has its mapped drives removed with net use /delete /y. For
            // example, "Z:,Y:," from getNetworkDrive unmaps Z: and Y:, and split drops the
            // trailing empty entry.
            String oldBackupLocation = getSchedulerSettings().getString("LOCATION");
            if(isValidUNCPath(oldBackupLocation)
                    && !oldBackupLocation.equalsIgnoreCase(configurationSettings.getString("LOCATION"))) {
                String driveLetter = getNetworkDrive(oldBackupLocation).trim();
                if(!driveLetter.isEmpty()) { 
                    String[] drives = driveLetter.split(",");
                    for (String drive : drives) {
                        runNetUse(Arrays.asList(drive.trim(), "/delete", "/y"));
                    }
                }
            }
            // setBackupConfig throws when MAX_INCREMENTAL_BACKUP is outside 0 to 99. This happens
            // before any scheduler or table write, so a bad value leaves the stored settings
            // unchanged and the method returns "false".
            setBackupConfig(configurationSettings);
            setScheduleTime(schedulerDetails);
            JSONObject tableParams = (JSONObject) configurationSettings.get("TABLE_PARAMS");
            setAutoBackup(tableParams);
            // Removed so that setDefaultTaskInput does not store it as a task variable.
            configurationSettings.remove("TABLE_PARAMS");
            setDefaultTaskInput(configurationSettings);
            // A disabled schedule is still saved in full, then halted so that it does not run.
            if(!enableScheduler) {
                setBackupAdminStatus(4); //HALTED STATUS
            }
         } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            status = "false";
        } 
         return status;
    }
    /**
     * Reads ADSBackupConfig and falls back to DUMP, FULL_BACKUP and 3 incremental backups when
     * BACKUP_CONTENT_TYPE is missing or null. The fallback replaces the whole row's values.
     */
    public static JSONObject getBackupConfig(){
        JSONObject backupConfig = JSONUtil.getTableFirstRowASJSON("ADSBackupConfig", null);
        try {
            if (backupConfig.isNull("BACKUP_CONTENT_TYPE")) {
                backupConfig = new JSONObject();
                backupConfig.put("BACKUP_CONTENT_TYPE", "DUMP");
                backupConfig.put("BACKUP_TYPE", "FULL_BACKUP"); 
                backupConfig.put("MAX_INCREMENTAL_BACKUP", 3); //Default value
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return backupConfig;
    }
    /**
     * Updates only the keys present in config on the existing ADSBackupConfig row and leaves an
     * empty table alone. MAX_INCREMENTAL_BACKUP must be between 0 and 99 inclusive; a value such
     * as 100 throws before anything is saved.
     */
    public static void setBackupConfig(JSONObject config) throws Exception {
        String tableName = "ADSBackupConfig";
        DataObject table = CommonUtil.getPersistence().get(tableName, (Criteria) null);
        if (!table.isEmpty()) {
            Row row = table.getFirstRow(tableName);
            if (config.has("BACKUP_CONTENT_TYPE")) {
                row.set("BACKUP_CONTENT_TYPE", config.getString("BACKUP_CONTENT_TYPE"));
            }
            if (config.has("BACKUP_TYPE")) {
                row.set("BACKUP_TYPE", config.getString("BACKUP_TYPE"));
            }
            if (config.has("MAX_INCREMENTAL_BACKUP")) {
                final long MIN = 0;
                final long MAX = 99;
                long maxIncrementalBackup = config.getLong("MAX_INCREMENTAL_BACKUP");
                if (maxIncrementalBackup < MIN || maxIncrementalBackup > MAX) {
                    throw new Exception("MAX_INCREMENTAL_BACKUP value must be between 0 and 99");
                }
                row.set("MAX_INCREMENTAL_BACKUP", maxIncrementalBackup);
            }
            table.updateRow(row);
            CommonUtil.getPersistence().update(table);
        }
    }
    /**
     * Wraps an IPv6 host of a UNC path in brackets, so \\2001:db8::5\share becomes
     * \\[2001:db8::5]\share. The pattern matches the same paths as isValidUNCPath, whose host part
     * allows colons. Paths that do not match, and hosts already bracketed, are left unchanged.
     */
    private static JSONObject encloseIPv6InBracket( JSONObject configuration ) throws Exception{
        String uncPathRegex = "\\\\{2}([^\\\\/*?\"<>|\\s]+)(\\\\[^\\\\/:*?\"<>|]+)+\\\\?";
        String backupDir = configuration.getString("LOCATION");
        Pattern p = Pattern.compile(uncPathRegex);
        Matcher m = p.matcher(backupDir);
        if(m.matches()) {
            String ipv6 = m.group(1);
            if (ipv6.contains(":") && !(ipv6.startsWith("[") && ipv6.endsWith("]"))) {
                backupDir = backupDir.replace(ipv6, "[" + ipv6 + "]");
            }
            configuration.put("LOCATION",backupDir);
        }
        return configuration;
    }
    /**
     * Reads the backup instance's default task variables into an object mapping each name to its
     * value.
     */
    protected static JSONObject getDefaultTaskInput() throws Exception {
        String tableName = "Default_Task_Input";
        Long instanceID = getBackupInstanceID();
        Criteria criteria = new Criteria(Column.getColumn(tableName, "INSTANCE_ID"), instanceID, 0);
        DataObject table = CommonUtil.getPersistence().get(tableName, criteria);
        JSONObject backupConfigurationDetails = new JSONObject();
        if (!table.isEmpty()) {
            Iterator itr = table.getRows(tableName, criteria);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                backupConfigurationDetails.put((String)row.get("VARIABLE_NAME"), row.get("VARIABLE_VALUE"));
            }
        }
        return backupConfigurationDetails;
    }
    /**
     * Stores each key of configuration as its own Default_Task_Input row under the backup
     * instance, with one persistence update per key. A failure part way through leaves the earlier
     * keys written.
     */
    public static void setDefaultTaskInput(JSONObject configuration) {
        try {
            Long instanceID = getBackupInstanceID();
            Iterator iterator = configuration.keys();
            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                DataObject symParamDO = CommonUtil.getPersistence().constructDataObject();
                Row symParamRow = new Row("Default_Task_Input");
                symParamRow.set("INSTANCE_ID", instanceID);
                symParamRow.set("VARIABLE_NAME", key);
                symParamRow.set("VARIABLE_VALUE", configuration.getString(key));
                symParamDO.addRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * A UNC path has two leading backslashes, a host free of whitespace and \ / * ? " < > |, one
     * or more \segment parts without colons or those characters, and an optional trailing
     * backslash. \\host\share matches, while \\host alone and C:\Backup do not.
     */
    protected static boolean isValidUNCPath(String path) {
        String uncPathRegex = "\\\\\\\\([^\\\\/*?\"<>|\\s]+)(\\\\[^\\\\/:*?\"<>|]+)+\\\\?";
        return Pattern.matches(uncPathRegex, path);
    }
    
    /**
     * Resolves where a backup will actually be written: the configured location if it passes the
     * checks, otherwise the Backup folder under server.home. When a failing location is UNC and
     * ALLOW_DEFAULT_LOCATION_BACKUP is false (the default is true), LOCATION is removed instead,
     * so the caller must test for it.
     */
    public static JSONObject getValidBackupLocation(JSONObject backupConfigurationDetails) throws Exception {
        backupConfigurationDetails = replaceBackupLocationRegex(backupConfigurationDetails);
        
        if (!isValidBackupLocation(backupConfigurationDetails)) {
            String backupLocation = backupConfigurationDetails.getString("LOCATION");
            String allowDefaultLocationBackup = CommonUtil.getProductParamValue("ALLOW_DEFAULT_LOCATION_BACKUP") != null ? 
                    CommonUtil.getProductParamValue("ALLOW_DEFAULT_LOCATION_BACKUP") : "true";
            if (isValidUNCPath(backupLocation) && !Boolean.valueOf(allowDefaultLocationBackup) ) {
                logger.log(Level.INFO, "Unable to take Backup in location :: {0}", backupLocation);
                backupConfigurationDetails.remove("LOCATION");
            } else {
                getDefaultBackupLocation(backupConfigurationDetails);
            }
        }
        return backupConfigurationDetails;
    }

    /**
     * The default is server.home plus Backup, canonicalised.
     */
    private static JSONObject getDefaultBackupLocation(JSONObject backupConfigurationDetails) throws Exception {
        String backupLocation = new File(System.getProperty("server.home") + File.separator + "Backup").getCanonicalPath();
        backupConfigurationDetails.put("LOCATION", backupLocation);
        logger.log(Level.INFO, "Taking Backup in default location {0}", backupLocation);
        return backupConfigurationDetails;
    }

    /**
     * Turns the two known markers into bundle messages and returns any other text unchanged; a
     * bundle failure also leaves the text unchanged.
     */
    private static String getErrorMessage(String errorMessage) {
        try{
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            if (errorMessage.contains("00000006")) {
                errorMessage = rb.getString("ads.admin.autobackup.savesettings.unsupportedversion");
            }else if(errorMessage.contains("00000011")){
                errorMessage = rb.getString("ads.admin.autobackup.savesettings.connectionfailed");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Proves a location is usable and returns an empty string on success or an error key. With a
     * logon name, the share is reached through jcifs with NTLM credentials and then mapped to a
     * drive letter by net use if none is mapped yet. Without one, java.io.File works with the
     * process's own rights, and known IOException texts pick the key.
     */
    public static String checkPermissionAndAuthenticate(JSONObject configuration) {
        String status = "";
        // Set on the global jcifs Config, so it applies to every later jcifs connection in the
        // process.
        Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
        try {
            String backupDir = configuration.getString("LOCATION").toString();
            String url = "smb:" + backupDir.replace("\\", "/");
            String touchFileName = "check_permission_" + System.currentTimeMillis();
            if (configuration.has("LOGON_NAME") && !configuration.getString("LOGON_NAME").isEmpty()) {
                try {
                    String[] logonName = configuration.getString("LOGON_NAME").split("\\\\");
                    String domainName = logonName.length > 1 ? logonName[0] : "";
                    String username = logonName[logonName.length-1];
                    String password = configuration.getString("PASSWORD");

                    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domainName, username, password);
                    SmbFile shareFolder = new SmbFile(url, auth);
                    SmbFile touchFile = new SmbFile(url + "/" + touchFileName, auth);

                    // A missing folder is created, and an existing one must be readable. Creating
                    // and deleting a uniquely named touch file then proves write access.
                    if (!shareFolder.exists()) {
                        shareFolder.mkdirs();
                    } else if(!shareFolder.canRead()) {
                        return "ads.admin.autobackup.savesettings.readwritepermissiondenied";
                    }

                    touchFile.createNewFile();
                    if (touchFile.exists()) {
                        touchFile.delete();
                    }
                    // net use * takes the next free drive letter, and /p:no keeps the mapping from
                    // persisting across logons. The password is passed only when it is non-empty.
                    String driveLetter = getNetworkDrive(backupDir);
                    if (driveLetter.isEmpty()) {
                        List<String> netUseArgs = new ArrayList<>();
                        netUseArgs.add("*");
                        netUseArgs.add(backupDir);
                        netUseArgs.add("/u:" + domainName + "\\" + username);
                        if (!password.isEmpty()) {
                            netUseArgs.add(password);
                        }
                        netUseArgs.add("/p:no");
                        String result = runNetUse(netUseArgs);
                        logger.log(Level.FINE,"Mapping network drive for share location:: "+result);
                    }
                } catch (SmbException smb) {
                    logger.log(Level.INFO, " Exception while checkPermissionAndAuthenticate :: ", smb);
                    // SmbException status codes are turned into keys by getI18NKey(SmbException).
                    status = getI18NKey(smb);
                }
            } else {
                try {
                    File shareFolder = new File(backupDir);
                    if (!shareFolder.exists()) {
                        shareFolder.mkdirs();
                    }
                    File touchFile = new File(shareFolder, touchFileName);
                    touchFile.createNewFile();
                    if (touchFile.exists()) {
                        touchFile.delete();
                    }
                } catch (IOException ex) {
                    logger.log(Level.INFO, "Unable to access backup share location: ", ex);
                    // Error texts are matched in English, and unmatched messages fall back to the
                    // authentication key.
                    if (ex.getMessage().contains("The user name or password is incorrect")) {
                        status = "ads.admin.autobackup.savesettings.authenticationrequired";
                    } else if (ex.getMessage().contains("The network path was not found")) {
                        status = "ads.admin.autobackup.savesettings.serverunavailable";
                    } else if (ex.getMessage().contains("The network name cannot be found")) {
                        status = "ads.admin.autobackup.savesettings.invalidbackuplocation";
                    } else {
                        status = "ads.admin.autobackup.savesettings.authenticationrequired";
                    }
                }
            }

        } catch (Exception ex) {
            // Other failures, such as a missing LOCATION or a malformed smb URL, report an invalid
            // location.
            logger.log(Level.INFO, "", ex);
            return "ads.admin.autobackup.savesettings.invalidbackuplocation";
        }
        return status;
    }

    /**
     * Runs net use with the given arguments as separate process arguments and merges stderr into
     * stdout. The output is read to the end before waitFor, so the child cannot stall on a full
     * pipe. Only the text is returned; the exit code is not used.
     */
    private static String runNetUse(List<String> args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("net", "use"));
        command.addAll(args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append(System.lineSeparator());
            }
        }
        process.waitFor();
        return output.toString();
    }

    /**
     * Finds the drive letters mapped to share by scanning net use output for lines that contain
     * the share text (case-sensitive) and taking the character before the first colon plus the
     * colon. A line such as "OK  Z:  \\host\share" gives "Z:", and results are comma-terminated,
     * as in "Z:,Y:,". The result is empty when nothing is mapped.
     */
    protected static String getNetworkDrive(String share) {
        String result = "";
        try {
            result = BackupAPI.runWinCmd("net use");
            String[] lines = result.split(System.lineSeparator());
            StringBuilder drives = new StringBuilder();
            for (String line : lines) {
                if (line.contains(share)) { 
                    if (line.contains(":")) {
                        drives.append(line, line.indexOf(":") - 1, line.indexOf(":") + 1);
                        drives.append(",");
                    }
                }
            }
            result = drives.toString();
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return result;
    }

    /**
     * NT status codes not listed fall back to the server-unavailable key.
     */
    private static String getI18NKey(SmbException smb) {
        switch (smb.getNtStatus()) {
            case 0xC0000001: return "ads.admin.autobackup.savesettings.serverunavailable";
            case 0xC0000022: return "ads.admin.autobackup.savesettings.readwritepermissiondenied"; //Access denied
            case 0xC000006D: return "ads.login.common.error.invalid_login"; //Logon failure
            case 0xC0000072: return "ads.admin.autobackup.savesettings.authenticationrequired";
            case 0xC00000CC: return "ads.admin.autobackup.savesettings.invalidbackuplocation";
            default: return "ads.admin.autobackup.savesettings.serverunavailable";
        }
    }
    /**
     * INSTANCE_ID from the Task_Input row for the backup schedule, or null when no schedule or row
     * exists.
     */
    public static Long getBackupInstanceID() {
        Long scheduleID = getBackupScheduleID();
        Long instanceID = null ;
        Row symParamRow = null;
        try {
            String tableName = "Task_Input";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleID, 0);
            DataObject symParamDO = CommonUtil.getPersistence().get(tableName,criteria);
            if(!symParamDO.isEmpty()){
                symParamRow = (Row)symParamDO.getRow("Task_Input");
                instanceID = (Long)symParamRow.get("INSTANCE_ID");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return instanceID;
    }
    
    /**
     * SCHEDULE_ID of the Schedule row named AutomaticDBBackupSchedule, or null. The task, instance
     * and calendar lookups in this class all start from this id.
     */
    private static Long getBackupScheduleID() {
        Long scheduleID = null;
        try{
            String tableName = "Schedule";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_NAME"), "AutomaticDBBackupSchedule", 0);
            DataObject symParamDO = CommonUtil.getPersistence().get(tableName, criteria);
            if(!symParamDO.isEmpty()){
                Row symParamRow = (Row)symParamDO.getRow(tableName);
                scheduleID = (Long)symParamRow.get("SCHEDULE_ID");
            }
        } catch(Exception e){
            logger.log(Level.INFO, " ", e);
        }
        return scheduleID;
    }  
    
    /**
     * Returns "NA" after an early failure, the enabled flag as "true" or "false" when no audit
     * rows exist, or else a JSON object mapping each product's tag to its stored AUDIT_VALUE.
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
                // Rows are keyed by product tag, so two rows that map to the same tag leave the
                // later value.
                String productTagName = CommonUtil.getProductTagName((Long)row.get("PRODUCT_ID"));
                allProductAudit.put(productTagName, row.get("AUDIT_VALUE"));
            }
            if (allProductAudit.length() > 0) {
                details = allProductAudit.toString();
            }
            logger.log(Level.INFO,"Backup config audit: "+allProductAudit.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,"", e.getMessage());
        }
        return details;
    }

    /**
     * Stores a summary of the posted settings in ADSBackupConfigAudit, one row per PRODUCT_ID,
     * inserted the first time and updated afterwards. Retention is always recorded in the
     * OVERWRITE JSON form: a DAYS_TO_OVERWRITE of "7" becomes {"type":"Days","limit":"7"}, with
     * the limit stored as text here.
     */
    public static void setMETrackDetails(JSONObject params) {
        try {
            JSONObject auditDetails = new JSONObject();
            auditDetails.put("IS_ENABLED", params.getString("ENABLE_BACKUP"));
            auditDetails.put("BACKUP_FREQUENCY", params.getString("REPEAT_FREQUENCY"));
            String backupLocation = params.getString("LOCATION");
            // The location type follows isValidUNCPath: a UNC path counts as Shared, and anything
            // else as Local.
            auditDetails.put("LOCATION_TYPE", isValidUNCPath(backupLocation) ? "Shared" : "Local" );
            if(params.has("MAX_INCREMENTAL_BACKUP")) {
                auditDetails.put("MAX_INCREMENTAL_BACKUP", params.getString("MAX_INCREMENTAL_BACKUP"));
            }
            if (params.has("DAYS_TO_OVERWRITE")) {
                JSONObject overwrite = new JSONObject();
                overwrite.put("type", "Days");
                overwrite.put("limit", params.getString("DAYS_TO_OVERWRITE"));
                auditDetails.put("MAINTAIN_BACKUP", overwrite.toString());
            } else {
                auditDetails.put("MAINTAIN_BACKUP", params.getString("OVERWRITE"));
            }
            
            Long productId = CommonUtil.getProductId(getProductName(params));
            String tableName = "ADSBackupConfigAudit";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, 0);
            DataObject table = CommonUtil.getPersistence().get(tableName, criteria);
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

    /** The database in use as named in the persistence configuration (mysql, postgres or mssql). */
    public static String getDBName() {
        // Unlike isDBSupported, this never initialises persistence when the value is missing.
        return com.adventnet.persistence.PersistenceInitializer.getConfigurationValue("DBName");
    }
}
