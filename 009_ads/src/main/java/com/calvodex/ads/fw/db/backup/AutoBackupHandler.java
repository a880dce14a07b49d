/*
 * Reads, saves and reports scheduled database backups for the local product and for integrated
 * products. Local settings live in the ADSBackupDB and ADSBackupConfig rows, in scheduler rows
 * found by the name AutomaticDBBackupSchedule, and in Default_Task_Input name/value rows; each run
 * is tracked in ADSBackupDBAudit. Other products are reached through RestAPI calls named
 * GET_BACKUP_DETAILS and SET_BACKUP_SCHEDULER. Saving with the scheduler enabled first checks the
 * location, putting any failure key in the shared static errorKey, then writes backup config,
 * schedule rows, the settings row and task inputs, in that order. History is built from audit
 * rows, mapped to i18n status keys and reformatted into the configured time zone, and doBackup
 * later feeds the stored task inputs to BackupAPI.backupDB.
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
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.SchedulerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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
 * Every member is static, so the two mutable fields errorKey and configParser are shared by all
 * callers and threads.
 */
public class AutoBackupHandler {

	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("ADSLogger");

	/**
	 * Last i18n failure key, written only through setErrorKey by isValidBackupLocation and
	 * isDBSupported. setBackupSchedulerSettings returns it as its result, and it keeps its value
	 * until the next setErrorKey call.
	 */
	private static String errorKey = null;
	/**
	 * Built on the first getPersistenceConfig call and reused after that; it stays null if
	 * building it fails, so the next call tries again.
	 */
	private static ConfigurationParser configParser = null;

	/**
	 * Collects one history object for each activated row in ADSProducts, with the rows taken in
	 * the order getTableDataAsJSON returns them. A row without PRODUCT_ID is checked as product 0.
	 * An exception stops the loop, and the caller gets whatever was gathered up to that point.
	 */
	public static JSONArray getAllBackupHistory(JSONObject dateFormat) {
		JSONArray backupHistory = new JSONArray();
		try {

			JSONArray productDetails = JSONUtil.getTableDataAsJSON("ADSProducts", null); // To Get List of all Product Details

			for (int i = 0; i < productDetails.length(); i++) {

				if (CommonUtil.isProductActivated(productDetails.getJSONObject(i).optLong("PRODUCT_ID", 0L))) { // Activated Product Check
					String tagName = productDetails.getJSONObject(i).optString("TAG_NAME", null);

					JSONObject history = getBackupHistory(tagName, dateFormat);

					// Empty objects, from an unsupported remote version or a tag with no matching
					// product, are left out of the array.
					if (history.length() > 0) {
						backupHistory.put(history);
					}
				}

			} // End of for
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}

		return backupHistory;
	}

	/**
	 * isSameProduct decides whether the tag is this product. If it is, history is built locally.
	 * If not, it is fetched from the integrated product whose tag matches. A null tagName throws
	 * inside the try, and the empty object is returned.
	 */
	public static JSONObject getBackupHistory(String tagName, JSONObject dateFormat) {

		JSONObject history = new JSONObject();

		try {

			String configuredTimeZone = TimeUtil.getConfiguredTimeZone();

			if (isSameProduct(tagName)) {
				history = getBackupHistory();  	// Same Product. Need not to Invoke ResetAPI
				convertToTimeZone(configuredTimeZone, history, dateFormat); // Same Product Convert to Different TimeZone
			} else {

				// Check for ADSProductDetails Table
				JSONArray integratedProducts = JSONUtil.getTableDataAsJSON("ADSProductDetails", null);

				// When more than one ADSProductDetails row matches the tag, the history of the
				// last match is returned.
				for (int i = 0; i < integratedProducts.length(); i++) {

					JSONObject product = integratedProducts.getJSONObject(i);
					long productID = product.getLong("PRODUCT_ID");

					if (tagName.equalsIgnoreCase(CommonUtil.getProductTagName(productID))) {
						history = getIntegratedProductHistory(productID);

						// For Integrated Product, Convert to Different TimeZone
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
	 * Calls GET_BACKUP_DETAILS on the remote product. Three outcomes are possible: the parsed
	 * response, a fallback object holding PRODUCT_NAME, TAG_NAME and an error STATUS key, or an
	 * empty object when the remote version cannot report backups.
	 */
	private static JSONObject getIntegratedProductHistory(long productID) throws Exception {

		boolean isSupportedVersion = true;
		String errorMessage = null;
		JSONObject history = null;

		try {
			Properties params = new Properties();
			RestAPI api = new RestAPI();
			api.execute(productID, "GET_BACKUP_DETAILS", params);
			history = api.getResponseJSON();

			// An unsupported version is a response with no SCHEDULER_SETTINGS whose STATUS_MESSAGE
			// is the api_not_found key. For example,
			// {"STATUS_MESSAGE":"ads.restapi.error.api_not_found"} gives false, and the method
			// returns an empty object.
			isSupportedVersion = history.has("SCHEDULER_SETTINGS") || !(history.has("STATUS_MESSAGE") && history.optString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found"));

		} catch (Exception e) {
			errorMessage = e.getMessage();

			history = new JSONObject();
			history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
			history.put("TAG_NAME", CommonUtil.getProductTagName(productID));

			// constructErrorMessage turns the exception text into one of three autobackup error
			// keys.
			history.put("STATUS", constructErrorMessage(errorMessage));
		}

		// A response with no PRODUCT_NAME, including one that carries only an error status, is
		// replaced wholesale by a communication-failed entry.
		if (!(history.has("PRODUCT_NAME"))) {
			history = new JSONObject();
			history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
			history.put("TAG_NAME", CommonUtil.getProductTagName(productID));
			history.put("STATUS", "ads.admin.logonsettings.status.communicationfailed");
		}

		// An exception whose text contains this code is dropped in the same way as an unsupported
		// version, so the product does not show up in getAllBackupHistory.
		if (!isSupportedVersion || (errorMessage != null && errorMessage.contains("00000006"))) {
			return new JSONObject();
		}

		return history;

	}

	/**
	 * Builds the local product's history: identity, scheduler and calendar settings, the next
	 * SCHEDULE_TIME when backup is enabled, and the audit rows reshaped into BACKUP_LIST with its
	 * first entry copied to LATEST_BACKUP. Any exception returns whatever has been filled in so
	 * far.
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

			// When backup is enabled on a database that is not supported, disableAutoBackup
			// switches it off in the stored row. The in-memory flag is cleared too, so the
			// schedule-time block below is skipped.
			boolean enableBackup = schedulerSettings.getBoolean("ENABLE_BACKUP");
			if (enableBackup) {
				if (!(isDBSupported())) {
					disableAutoBackup();
					schedulerSettings.put("ENABLE_BACKUP", false);
				}
			}

			if (schedulerSettings.getBoolean("ENABLE_BACKUP")) {

				// If no schedule time can be read, the schedule rows are rebuilt from the stored
				// calendar settings and the time is read once more. The result may still be null.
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

				for (int i = 0; i < backupDetailsList.length(); i++) {

					JSONObject backupListItem = backupDetailsList.getJSONObject(i);
					JSONObject updatedBackupListItem = new JSONObject();
					// An audit row without BACKUP_LOCATION adds only STATUS to the list.
					if (backupListItem.has("BACKUP_LOCATION")) {

						updatedBackupListItem.put("BUILD_NO", backupListItem.getLong("BUILD_NO"));
						Date date = new Date(backupListItem.getLong("BACKUP_STARTTIME"));
						// Formats in the JVM default time zone and locale, with a day number, full
						// month name, year and 24-hour time. convertToTimeZone parses this exact
						// pattern back, so the two patterns must be changed together.
						DateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
						updatedBackupListItem.put("BACKUP_TIME", dateFormat.format(date));
						updatedBackupListItem.put("BACKUP_LOCATION",
								backupListItem.optString("BACKUP_LOCATION", null));
					}

					// getBackupStatus rewrites STATUS on the audit object in place, replacing the
					// number with its i18n key, and only that key is copied over.
					backupListItem = getBackupStatus(backupListItem);
					updatedBackupListItem.put("STATUS", backupListItem.optString("STATUS", null));

					// The code takes the first element of the sorted list as the latest backup.
					// The same object is placed in both LATEST_BACKUP and BACKUP_LIST, and
					// convertToTimeZone relies on that identity to avoid converting it twice.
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
	 * With org.json, putting the null returned for an unmapped status removes STATUS, so the
	 * caller then reads null instead of a key.
	 */
	private static JSONObject getBackupStatus(JSONObject backup) throws Exception {

		if (backup.has("STATUS")) {
			String status = getI18NKey(backup.getInt("STATUS"));
			backup.put("STATUS", status);
		} else {
			backup.put("STATUS", "ads.admin.autobackup.status.nodata");
		}

		return backup;
	}

	/**
	 * Codes 3 and 4 are the values this class writes itself: 3 in setAuditTable when a run starts,
	 * and 4 in removeFailedBackup. Any code not listed gives null.
	 */
	private static String getI18NKey(int status) {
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
	 * Saves settings for the one product whose tag is flagged "true" in params. The work is done
	 * locally or through SET_BACKUP_SCHEDULER. The result is an array with at most one entry,
	 * carrying this product's display name and either STATUS or EXCEPTION. If no flag is set,
	 * productName is null, isSameProduct throws, and the array comes back empty.
	 */
	public static JSONArray saveSchedulerSettings(JSONObject params) {

		JSONArray integratedProducts = new JSONArray();

		try {

			JSONObject productStatus = new JSONObject();
			productStatus.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
			JSONObject configurationSettings = getBackupConfigurationDetails(params);
			JSONObject tableParams = JSONUtil.getTableParamsfromJSON("ADSBackupDB", params);
			configurationSettings.put("TABLE_PARAMS", tableParams);
			JSONObject schedulerSettings = getBackupSchedulerDetails(params);
			schedulerSettings.put("TIME_ZONE", TimeUtil.getConfiguredTimeZone());
			// setBackupSchedulerSettings reads ENABLE_SCHEDULER, so the form's ENABLE_BACKUP value
			// is copied over under that name.
			schedulerSettings.put("ENABLE_SCHEDULER", params.optString("ENABLE_BACKUP", null));

			String productName = getProductName(params);

			String response = null;

			if (isSameProduct(productName)) {
				Properties schedulerDetails = JSONUtil.getProperties(schedulerSettings);
				response = setBackupSchedulerSettings(configurationSettings, schedulerDetails);
			} else {
				try {
					Properties parameters = new Properties();
					// Both settings objects travel as UTF-8 URL-encoded JSON text, and the remote
					// side runs the same save.
					parameters.put("configurationSettings", URLEncoder.encode(configurationSettings.toString(), "UTF-8"));
					parameters.put("schedulerSettings", URLEncoder.encode(schedulerSettings.toString(), "UTF-8"));

					long productID = CommonUtil.getProductId(productName);

					RestAPI api = new RestAPI();
					api.execute(productID, "SET_BACKUP_SCHEDULER", parameters);
					response = api.getResponseText();

				} catch (Exception e) {
					// A failed remote call leaves response null, so this entry gets both EXCEPTION
					// and STATUS false.
					productStatus.put("EXCEPTION", getErrorMessage(e.getMessage()));
					logger.log(Level.INFO, " ", e);
				}
			}

			// Only the literal "true" is reported with STATUS true. A null response, whether from
			// a remote call that threw or otherwise, and the literal "false" are reported with
			// STATUS false. Any other text is treated as an error message.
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
	 * Acts only when backup is currently enabled. It stores ENABLE_BACKUP as "false" in the
	 * ADSBackupDB row and sets the backup task's admin status to 4.
	 */
	public static void disableAutoBackup() {

		try {

			if (isEnabled()) {
				JSONObject params = JSONUtil.getTableFirstRowASJSON("ADSBackupDB", null);
				params.put("ENABLE_BACKUP", "false");
				JSONObject tableParams = JSONUtil.getTableParamsfromJSON("ADSBackupDB", params);

				setAutoBackup(tableParams);
				setBackupAdminStatus(4);

			}
		} catch (JSONException ex) {
			logger.log(java.util.logging.Level.INFO, "", ex);
		}
	}

	/**
	 * Reads the settings through getSchedulerSettings, which also runs that method's side effects,
	 * such as the deprecated-column migration. A missing ENABLE_BACKUP key yields false.
	 */
	public static boolean isEnabled() {
		boolean isEnabled = false;

		JSONObject schedulerSettings = AutoBackupHandler.getSchedulerSettings();
		try {
			isEnabled = schedulerSettings.getBoolean("ENABLE_BACKUP");
		} catch (JSONException ex) {
			logger.log(java.util.logging.Level.INFO, "", ex);
		}

		return isEnabled;
	}

	/**
	 * Only audit rows for the current product id are returned, so history never shows runs of
	 * other products.
	 */
	public static JSONArray getAuditTable() {
		String tableName = "ADSBackupDBAudit";

		Criteria criteria = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), CommonUtil.getProductId(),
				QueryConstants.EQUAL);

		return JSONUtil.getTableDataAsJSON(tableName, criteria);
	}

	/**
	 * Inserts a new audit row with STATUS 3, which getI18NKey maps to backup_running, and the
	 * current time as BACKUP_STARTTIME. updatePreviousBackup later finds the row by that start
	 * time. A non-numeric build number throws and is only logged, so no row is written.
	 */
	public static void setAuditTable(JSONObject configuration) {
		try {

			String tableName = "ADSBackupDBAudit";
			DataObject symParamDO = CommonUtil.getPersistence().constructDataObject();
			Row symParamRow = new Row(tableName);

			Properties productDetails = CommonUtil.getProductDetails();

			symParamRow.set("PRODUCT_ID", CommonUtil.getProductId());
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
	 * Finds the audit row whose BACKUP_STARTTIME equals the given value and sets STATUS and
	 * FILE_SIZE on the first match. If any of the three keys is missing, getLong or getInt throws,
	 * the error is logged, and nothing is updated.
	 */
	public static void updatePreviousBackup(JSONObject backupResultDetails) {

		try {

			String tableName = "ADSBackupDBAudit";
			Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKUP_STARTTIME"),
					backupResultDetails.getLong("BACKUP_STARTTIME"), QueryConstants.EQUAL);

			DataObject table = CommonUtil.getPersistence().get(tableName, criteria);

			Row row = table.getRow(tableName);
			row.set("STATUS", backupResultDetails.getInt("STATUS"));
			row.set("FILE_SIZE", backupResultDetails.getLong("FILE_SIZE"));

			table.updateRow(row);
			CommonUtil.getPersistence().update(table);

		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "Error in updating audit values into DB", e);
		}
	}

	/**
	 * Moves every audit row still at STATUS 3 to 4, which getI18NKey maps to halted. The query has
	 * no product filter. latestBackupLocation holds the location of the last row iterated, and
	 * that single path is passed to deleteFailedBackupFile after the status update is saved.
	 */
	public static void removeFailedBackup() {

		String latestBackupLocation = null;

		try {

			String tableName = "ADSBackupDBAudit";
			Criteria criteria = new Criteria(Column.getColumn(tableName, "STATUS"), 3,
					QueryConstants.EQUAL);

			DataObject table = CommonUtil.getPersistence().get(tableName, criteria);
			Iterator<?> itr = table.getRows(tableName, criteria);

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				row.set("STATUS", 4);
				latestBackupLocation = (String) row.get("BACKUP_LOCATION");
				table.updateRow(row);
			}

			CommonUtil.getPersistence().update(table);

			if (latestBackupLocation != null) {
				BackupDBUtil.deleteFailedBackupFile(latestBackupLocation);
			}

		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}

	}

	/**
	 * Returns the first entry of the sorted audit list, or {"BACKUP_RUNNING":false} when there are
	 * no audit rows. It is null only when an exception happens before either is assigned.
	 */
	public static JSONObject getRecentBackupDetails() {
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
	 * Adds BACKUP_RUNNING, which is true when STATUS is 3, to each audit row and sorts the rows by
	 * start time. When there are no rows the key BACKUP_LIST is absent, and callers check for it
	 * with has().
	 */
	private static JSONObject getBackupList() {

		JSONObject backupList = new JSONObject();

		try {
			JSONArray backupDetails = getAuditTable();

			if (backupDetails.length() > 0) {
				for (int i = 0; i < backupDetails.length(); i++) {
					JSONObject backup = backupDetails.getJSONObject(i);
					backup.put("BACKUP_RUNNING", (backup.getInt("STATUS") == 3));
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
	 * The value in the configuration wins. Otherwise the product parameter is used. optString with
	 * a null default returns null for a missing key, which is what triggers the fallback.
	 */
	static String getBackupProcessorClass(JSONObject configuration) {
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

	/**
	 * Rewrites, in place, SCHEDULE_TIME, the calendar fields taken from it, LATEST_BACKUP and
	 * every other BACKUP_LIST entry into toTimeZoneID using dateFormat. A single outer catch means
	 * that any parse failure stops all the conversions after it.
	 */
	public static void convertToTimeZone(String toTimeZoneID, JSONObject history, JSONObject dateFormat) {

		try {

			Calendar calendar = Calendar.getInstance();

			if (history.has("SCHEDULE_TIME")) {
				String scheduleTime = history.optString("SCHEDULE_TIME", null);

				// The pattern uses "HH", a 24-hour field.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				calendar.setTime(sdf.parse(scheduleTime));
				scheduleTime = TimeUtil.convertToTimeZone(toTimeZoneID, calendar.getTime(), dateFormat);
				history.put("SCHEDULE_TIME", scheduleTime);

				// getJSONObject throws when CALENDAR_SETTINGS is absent, and that ends the whole
				// conversion.
				JSONObject calendarSettings = history.getJSONObject("CALENDAR_SETTINGS");

				if (!calendarSettings.optString("REPEAT_FREQUENCY").equalsIgnoreCase("Hourly")) {

					// The converted text is parsed again with TIME_FORMAT, so the hour, minute,
					// weekday and date shown agree with the converted time. If TIME_FORMAT cannot
					// read TimeUtil's output, only a log line is written and the stored calendar
					// values stay as they were.
					sdf = new SimpleDateFormat(dateFormat.optString("TIME_FORMAT"));
					try {
						calendar.setTime(sdf.parse(scheduleTime));

						// Zero-padded, so an hour of 7 becomes "07". DAY_OF_WEEK keeps Calendar's
						// numbering, where 1 is Sunday and 7 is Saturday.
						calendarSettings.put("HOURS", String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)));
						calendarSettings.put("MINUTES", String.format("%02d", calendar.get(Calendar.MINUTE)));
						calendarSettings.put("DAY_OF_WEEK", String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)));
						calendarSettings.put("DATE_OF_MONTH", String.format("%02d", calendar.get(Calendar.DATE)));
						calendarSettings.put("TIME_ZONE", toTimeZoneID);
					} catch (Exception e) {
						logger.log(Level.INFO, "Error in Parsing schedule time " + scheduleTime + "  : " + e.getMessage());
					}

				}

			}

			if (history.has("LATEST_BACKUP")) {

				JSONObject backupHistory = history.getJSONObject("LATEST_BACKUP");
				String backupTime = backupHistory.optString("BACKUP_TIME", null);

				SimpleDateFormat sdf = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
				calendar.setTime(sdf.parse(backupTime));
				backupTime = TimeUtil.convertToTimeZone(toTimeZoneID, calendar.getTime(), dateFormat);
				backupHistory.put("BACKUP_TIME", backupTime);
			}

			if (history.has("BACKUP_LIST")) {

				JSONArray backupList = history.getJSONArray("BACKUP_LIST");

				// An entry that is the same object as LATEST_BACKUP is already converted
				for (int i = 0; i < backupList.length(); i++) {

					JSONObject backupHistory = backupList.getJSONObject(i);
					if (backupHistory == history.opt("LATEST_BACKUP")) {
						continue;
					}
					String backupTime = backupHistory.optString("BACKUP_TIME", null);

					SimpleDateFormat sdf = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
					calendar.setTime(sdf.parse(backupTime));
					backupTime = TimeUtil.convertToTimeZone(toTimeZoneID, calendar.getTime(), dateFormat);
					backupHistory.put("BACKUP_TIME", backupTime);
				}

			}

		} catch (JSONException | ParseException ex) {
			logger.log(java.util.logging.Level.INFO, "", ex);
		}
	}

	/**
	 * Looks for the two codes in the exception text. Any other text, including a message without a
	 * code, maps to the generic unavailable key.
	 */
	private static String constructErrorMessage(String errorMessage) {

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
	 * Loads the first ADSBackupDB row and shapes it for display. The steps are: migrate the old
	 * retention column, strip share credentials, expand the install-directory placeholder, and add
	 * product parameters. The order matters, because the migration can write the row back while
	 * the credentials and the unexpanded location are still present.
	 */
	public static JSONObject getSchedulerSettings() {

		JSONObject schedulerSettings = new JSONObject();

		try {

			schedulerSettings = JSONUtil.getTableFirstRowASJSON("ADSBackupDB", null);

			checkAndUpdateDeprecatedColumn(schedulerSettings);

			removeShareCredential(schedulerSettings);

			replaceBackupLocationRegex(schedulerSettings);

			// Defaults to the text "false" when the product parameter is not set.
			String disableLocalBackupPath = CommonUtil.getProductParamValue("DISABLE_LOCAL_BACKUP_PATH") != null ? CommonUtil.getProductParamValue("DISABLE_LOCAL_BACKUP_PATH") : "false";
			schedulerSettings.put("DISABLE_LOCAL_BACKUP_PATH", disableLocalBackupPath);

			schedulerSettings.put("BACKUP_PROCESSOR_CLASS", CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));

			JSONObject backupConfig = getBackupConfig();
			BackUpRestoreHandler.updateBackupContentType(PersistenceInitializer.getConfigurationValue("DBName"), backupConfig);

			// MAX_INCREMENTAL_BACKUP is exposed only for binary incremental backups; it is left
			// out for any other content type or backup type.
			if (backupConfig.optString("BACKUP_CONTENT_TYPE").equals("BINARY") && backupConfig.optString("BACKUP_TYPE").equals("INCREMENTAL_BACKUP")) {
				schedulerSettings.put("MAX_INCREMENTAL_BACKUP", backupConfig.getLong("MAX_INCREMENTAL_BACKUP"));
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Error in reading scheduler settings from DB", e);
		}

		return schedulerSettings;
	}

	/**
	 * Moves the old numeric DAYS_TO_OVERWRITE into the OVERWRITE JSON form and saves the row. For
	 * example, DAYS_TO_OVERWRITE 7 is stored as OVERWRITE {"type":"Days", "limit":7} with
	 * DAYS_TO_OVERWRITE set to -1. The day count is then removed from the returned settings.
	 */
	private static void checkAndUpdateDeprecatedColumn(JSONObject schedulerSettings) throws Exception {

		// "-1" is the placeholder that initDefaultColumn writes, so it counts as having no
		// OVERWRITE. In that case the old DAYS_TO_OVERWRITE is kept as it is.
		if(schedulerSettings.has("OVERWRITE") && schedulerSettings.optString("OVERWRITE").equals("-1")) {
			schedulerSettings.remove("OVERWRITE");
		}

		if (schedulerSettings.has("OVERWRITE")) {

			int DEPRECATED_COLUMN_VALUE = -1;
			int daysToOverwrite = schedulerSettings.getInt("DAYS_TO_OVERWRITE");

			if (daysToOverwrite != DEPRECATED_COLUMN_VALUE) {

				schedulerSettings.put("DAYS_TO_OVERWRITE", DEPRECATED_COLUMN_VALUE);
				schedulerSettings.put("OVERWRITE", "{\"type\":\"Days\", \"limit\":" + daysToOverwrite + "}");
				// setAutoBackup needs every column key to be present. This call comes before
				// removeShareCredential, so the row written back still carries the stored
				// LOGON_NAME and PASSWORD.
				setAutoBackup(schedulerSettings);
			}

			schedulerSettings.remove("DAYS_TO_OVERWRITE");

		}
	}

	/**
	 * PASSWORD is removed whenever a LOGON_NAME exists, and an empty LOGON_NAME, which is the
	 * blank initDefaultColumn stores, is removed too. Callers therefore see LOGON_NAME only when a
	 * real name is set.
	 */
	private static void removeShareCredential(JSONObject schedulerSettings) throws Exception {

		if (schedulerSettings.has("LOGON_NAME")) {

			if (schedulerSettings.optString("LOGON_NAME").isEmpty()) {
				schedulerSettings.remove("LOGON_NAME");
			}
			schedulerSettings.remove("PASSWORD");
		}
	}

	/**
	 * Replaces a leading %installationDirectory% with the canonical server.home path and then
	 * canonicalizes the whole path. For example, %installationDirectory%/Backup becomes the server
	 * home followed by /Backup. Any other location is returned unchanged.
	 */
	private static JSONObject replaceBackupLocationRegex(JSONObject schedulerSettings) throws Exception{
		String backupLocation = schedulerSettings.optString("LOCATION", null);
		if(!backupLocation.isEmpty() && backupLocation.startsWith("%installationDirectory%")) {
			String serverHomePath = new File(System.getProperty("server.home")).getCanonicalPath();
			backupLocation = backupLocation.replace("%installationDirectory%", serverHomePath);
			backupLocation = new File(backupLocation).getCanonicalPath();				
			schedulerSettings.put("LOCATION", backupLocation);
		}
		return schedulerSettings;
	}

	/**
	 * Overwrites every ADSBackupDB column except BDB_ID and CONFIGURED_PRODUCTS, converting each
	 * JSON value's text to the column's type. get() throws on any missing key, and then nothing is
	 * written. initDefaultColumn fills the optional columns first, changing the caller's object.
	 * When the table is empty, nothing happens.
	 */
	public static void setAutoBackup(JSONObject configurationSettings) {
		try {

			String tableName = "ADSBackupDB";
			DataObject adsBackupDB = CommonUtil.getPersistence().get(tableName, (Criteria) null);

			if (!(adsBackupDB.isEmpty())) {
				initDefaultColumn(configurationSettings);
				Row row = adsBackupDB.getFirstRow(tableName);
				List<String> columns = row.getColumns();
				for (String col : columns) {
					if (!col.equals("BDB_ID") && (!col.equals("CONFIGURED_PRODUCTS"))) {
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
	 * These -1 and blank placeholders are the sentinel values that checkAndUpdateDeprecatedColumn
	 * and removeShareCredential look for when the row is read back.
	 */
	private static void initDefaultColumn(JSONObject configurationSettings) throws Exception {

		if(!configurationSettings.has("OVERWRITE")) {
			configurationSettings.put("OVERWRITE", "-1");
		}

		if(!configurationSettings.has("DAYS_TO_OVERWRITE")) {
			int DEPRECATED_COLUMN_VALUE = -1;
			configurationSettings.put("DAYS_TO_OVERWRITE", DEPRECATED_COLUMN_VALUE);
		}

		if (!configurationSettings.has("LOGON_NAME")) {
			configurationSettings.put("LOGON_NAME", "");
			configurationSettings.put("PASSWORD", "");
		}
	}

	/**
	 * Starts from placeholder values, fills them from the schedule's Calendar or Periodic row,
	 * then zero-pads and capitalizes the result. If formatting throws, the unformatted values are
	 * returned.
	 */
	public static JSONObject getCalendarSettings() {
		JSONObject calendarSettings = new JSONObject();
		try {

			initCalendarSettings(calendarSettings);

			JSONObject schedulerTable = getSchedulerTable();

			if (schedulerTable.optString("TABLE").equalsIgnoreCase("Calendar")) {

				schedulerTable = calculateTime(schedulerTable);
				calendarSettings.put("HOURS", schedulerTable.getLong("HOURS"));
				calendarSettings.put("MINUTES", schedulerTable.getLong("MINUTES"));
				calendarSettings.put("REPEAT_FREQUENCY", schedulerTable.optString("REPEAT_FREQUENCY", null));
				calendarSettings.put("DAY_OF_WEEK", schedulerTable.getInt("DAY_OF_WEEK"));
				calendarSettings.put("DATE_OF_MONTH", schedulerTable.getInt("DATE_OF_MONTH"));
				if (schedulerTable.has("TZ")) {
					calendarSettings.put("TIME_ZONE", schedulerTable.optString("TZ", null));
				}

			} else if (schedulerTable.optString("TABLE").equalsIgnoreCase("Periodic")) {

				long timePeriod = schedulerTable.getLong("TIME_PERIOD");
				// TIME_PERIOD is split with integer division. A period of 90 gives HOURS 1 and
				// MINUTES 30, and the frequency is forced to Hourly.
				calendarSettings.put("HOURS", timePeriod / 60);
				calendarSettings.put("MINUTES", timePeriod % 60);
				calendarSettings.put("REPEAT_FREQUENCY", "Hourly");
			}

			calendarSettings = formatCalendarSettings(calendarSettings);

		} catch (Exception e) {
			logger.log(Level.INFO, "Error in reading calendar setting from DB", e);
		}

		return calendarSettings;

	}

	private static JSONObject initCalendarSettings(JSONObject calendarSettings) throws Exception {

		calendarSettings.put("REPEAT_FREQUENCY", "Daily");
		calendarSettings.put("HOURS", -1);
		calendarSettings.put("MINUTES", -1);
		calendarSettings.put("DAY_OF_WEEK", -1);
		calendarSettings.put("DATE_OF_MONTH", -1);
		// TIME_ZONE holds a TimeZone object, not an id string. Only a Calendar row that has TZ
		// replaces it.
		calendarSettings.put("TIME_ZONE", TimeZone.getDefault());

		return calendarSettings;

	}

	/**
	 * A Calendar row takes priority over a Periodic row. If there is neither, the method returns
	 * an empty object with no TABLE key, and getCalendarSettings keeps its placeholders.
	 */
	private static JSONObject getSchedulerTable() throws Exception {

		JSONObject calendarSettings = new JSONObject();
		Long scheduleID = getBackupScheduleID();
		DataObject schedulerDO = SchedulerUtil.getSchedulerSettings(scheduleID);

		if (!(schedulerDO.isEmpty())) {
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
	 * TIME_OF_DAY is read as whole hours or as minutes, depending on UNIT_OF_TIME. In minutes, 135
	 * gives 2 hours and 15 minutes. Any other unit gives 0 and 0.
	 */
	private static JSONObject calculateTime(JSONObject schedulerTable) throws Exception {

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

	/**
	 * Pads numbers to two digits and gives the frequency a capital first letter, so 5 becomes "05"
	 * and "DAILY" becomes "Daily". A -1 placeholder formats as "-1". A missing or empty
	 * REPEAT_FREQUENCY throws at substring.
	 */
	private static JSONObject formatCalendarSettings(JSONObject calendarSettings) throws Exception {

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
	 * Replaces the backup schedule under the same id. The order is: the schedule row, then a
	 * Periodic row for Hourly or a Calendar row otherwise, then the scheduled task, its retry row
	 * and the final update. Any failure is logged, and the steps already done stay done.
	 */
	private static void setScheduleTime(Properties schedulerDetails) {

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
	 * Finds the TASK_ID in the Task_Input row for the backup schedule. It returns null when there
	 * is no such row or the lookup fails.
	 */
	private static Long getBackupTaskID() {
		Long taskID = null;
		try {
			Long scheduleID = getBackupScheduleID();

			String tableName = "Task_Input";

			Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			DataObject taskInputDO = CommonUtil.getPersistence().get(tableName, criteria);

			if (!(taskInputDO.isEmpty())) {
				Row row = taskInputDO.getRow(tableName);
				taskID = (Long) row.get("TASK_ID");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return taskID;
	}

	/**
	 * params uses product tag names as keys, with the value "true" for the chosen product. The
	 * PRODUCT_NAME of the last flagged ADSProducts row is returned, not its tag, or null if none
	 * is flagged.
	 */
	protected static String getProductName(JSONObject params) {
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
			logger.log(java.util.logging.Level.INFO, "", e);
		}
		return productName;

	}

	/**
	 * Matches case-insensitively against the tag, internal name or display name, so any of the
	 * three identifies the local product. A null name throws.
	 */
	protected static boolean isSameProduct(String name) {
		return name.equalsIgnoreCase(CommonUtil.getProductTagName()) || name.equalsIgnoreCase(CommonUtil.getProductName()) || name.equalsIgnoreCase(CommonUtil.getProductDisplayName());
	}

	/**
	 * Runs the checks in order: length, then share access for UNC paths, then
	 * CommonUtil.isValidLocation for anything else. Each failure stores its own key in errorKey
	 * and returns false. A 161-character path fails at the first check.
	 */
	protected static boolean isValidBackupLocation(JSONObject configuration) throws Exception {
		String backupDir = configuration.optString("LOCATION", null);

		int BACKUP_LOCATION_MAX_ALLOWED_LENGTH = 160;
		if (backupDir.length() > BACKUP_LOCATION_MAX_ALLOWED_LENGTH) {
			setErrorKey("ads.admin.autobackup.cannot_exceed_max_path");
			return false;
		}

		if (isValidUNCPath(backupDir)) {
			String error = checkPermissionAndAuthenticate(configuration);
			if (!error.isEmpty()) {
				setErrorKey(error);
				return false;
			}
		} else if (!(CommonUtil.isValidLocation(backupDir))) {
			logger.log(Level.INFO, "Invalid backup location : {0}", backupDir);
			setErrorKey("ads.admin.autobackup.savesettings.invalidbackuplocation");
			return false;
		}

		return true;
	}

	public static void setBackupAdminStatus(int status) {
		try {
			SchedulerBean schedulerBean = new SchedulerBean();
			schedulerBean.setScheduledTaskAdminStatus("AutomaticDBBackupSchedule", "AutomaticDBBackupTask", status);
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Any ERROR_KEY from the provider is stored in errorKey. A missing DB_SUPPORTED flag or any
	 * exception gives false.
	 */
	public static boolean isDBSupported() {
		boolean status = false;
		try {
			ProductDataProvider productData = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
			JSONObject dbData = productData.isDBSupported();
			if(dbData.has("ERROR_KEY")) {
				setErrorKey(dbData.optString("ERROR_KEY", null));
			}
			status = dbData.optBoolean("DB_SUPPORTED");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	public static String getErrorKey() {
		return errorKey;
	}

	private static void setErrorKey(String code) {
		errorKey = code;
	}

	/**
	 * Share credentials are copied only along with the newer OVERWRITE setting. Without it, only
	 * the old DAYS_TO_OVERWRITE is sent.
	 */
	protected static JSONObject getBackupConfigurationDetails(JSONObject params) {
		JSONObject configuration = new JSONObject();

		try {
			configuration.put("LOCATION", params.optString("LOCATION", null));

			if (params.has("MAX_INCREMENTAL_BACKUP")) {
				configuration.put("MAX_INCREMENTAL_BACKUP", params.getLong("MAX_INCREMENTAL_BACKUP"));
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

			configuration.put("BACKUP_PROCESSOR_CLASS", CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return configuration;
	}

	/**
	 * Hourly schedules carry period fields, and other schedules carry clock and date fields.
	 * Values missing from params are put as null, which org.json treats as removing the key.
	 */
	private static JSONObject getBackupSchedulerDetails(JSONObject params) {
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
	 * Returns "true", "false" or an i18n error key, and saveSchedulerSettings reads it in that
	 * way. Validation runs only when the scheduler is being enabled, but the configuration and
	 * schedule are written in both cases.
	 */
	public static String setBackupSchedulerSettings(JSONObject configurationSettings, Properties schedulerDetails) {

		String status = "true";

		if (!isDBSupported()) {
			disableAutoBackup();
			// When the provider gives no ERROR_KEY, this is whatever errorKey held before, which
			// may be null. saveSchedulerSettings reports null as STATUS false.
			return errorKey;
		}

		try {

			boolean enableScheduler = Boolean.valueOf(schedulerDetails.getProperty("ENABLE_SCHEDULER"));
			if (enableScheduler) {
				// The placeholder is expanded first, so the UNC test and the location checks see
				// the real path.
				configurationSettings = replaceBackupLocationRegex(configurationSettings);
				String backupDir = configurationSettings.optString("LOCATION", null);
				boolean disableLocalPath = Boolean.valueOf(CommonUtil.getProductParamValue("DISABLE_LOCAL_BACKUP_PATH"));

				if (disableLocalPath && !isValidUNCPath(backupDir)) {
					logger.log(java.util.logging.Level.INFO, "Invalid shared network location for backup.");
					return "ads.admin.autobackup.savesettings.invalidbackuplocation";
				}

				// The host part is bracketed before validation, so the smb: URL that
				// checkPermissionAndAuthenticate builds has the IPv6 host in the bracketed form
				// URL syntax requires.
				configurationSettings = encloseIPv6InBracket(configurationSettings);

				if (!(isValidBackupLocation(configurationSettings))) {
					return errorKey;
				}
			}

			// Read before anything is written, so this is the location from the previous save.
			String oldBackupLocation = getSchedulerSettings().optString("LOCATION", null);

			// Unmap network drives of the previous share when the location changes
			if (isValidUNCPath(oldBackupLocation) && !oldBackupLocation.equalsIgnoreCase(configurationSettings.optString("LOCATION", null))) {
				// getNetworkDrive returns text such as "Z:,Y:,". split drops the trailing empty
				// string, leaving Z: and Y: to unmap.
				String driveLetter = getNetworkDrive(oldBackupLocation).trim();
				if (!driveLetter.isEmpty()) {

					String[] drives = driveLetter.split(",");

					for (String drive : drives) {
						BackupAPI.runWinCmd("net use " + drive.trim() + " /delete /y");
					}
				}
			}
			// setBackupConfig throws on an out-of-range MAX_INCREMENTAL_BACKUP. That stops the
			// save here, before any schedule or settings rows change, and the method returns
			// "false".
			setBackupConfig(configurationSettings);
			setScheduleTime(schedulerDetails);
			// A missing TABLE_PARAMS throws, so the settings row and task inputs are not written.
			JSONObject tableParams = (JSONObject) configurationSettings.get("TABLE_PARAMS");
			setAutoBackup(tableParams);
			// Removed so that the table snapshot is not stored as a task input, which leaves only
			// the backup configuration keys for doBackup.
			configurationSettings.remove("TABLE_PARAMS");
			setDefaultTaskInput(configurationSettings);

			// With the scheduler off, the schedule rows are still rebuilt, but the backup task's
			// admin status is set to 4.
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
	 * If BACKUP_CONTENT_TYPE is missing or JSON null, the whole object is replaced with the
	 * defaults: DUMP, FULL_BACKUP and 3 incremental backups.
	 */
	public static JSONObject getBackupConfig() {
		JSONObject backupConfig = JSONUtil.getTableFirstRowASJSON("ADSBackupConfig",null);
		try {
			if (backupConfig.isNull("BACKUP_CONTENT_TYPE")) {
				backupConfig = new JSONObject();
				backupConfig.put("BACKUP_CONTENT_TYPE", "DUMP");
				backupConfig.put("BACKUP_TYPE", "FULL_BACKUP");
				backupConfig.put("MAX_INCREMENTAL_BACKUP", 3);
			}
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.INFO, " ", ex);
		}

		return backupConfig;
	}


	/**
	 * Updates only the keys present in config. The incremental count must be between 0 and 99
	 * inclusive, so 100 throws before anything is stored. An empty table means no write.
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
				long MIN = 0;
				long MAX = 99;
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
	 * Uses the same UNC pattern as isValidUNCPath, and group 1 is the host. A host that contains
	 * ':' and is not already wrapped in brackets gets wrapped in them. A path that does not match
	 * is returned unchanged.
	 */
	private static JSONObject encloseIPv6InBracket(JSONObject configuration) throws Exception {

		String uncPathRegex = "\\\\{2}([^\\\\/*?\"<>|\\s]+)(\\\\[^\\\\/:*?\"<>|]+)+\\\\?";
		// Path not contains Invalid Symbols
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
	 * Loads the name/value task inputs for the backup instance as strings. The result is an empty
	 * object when there are none.
	 */
	protected static JSONObject getDefaultTaskInput() throws Exception {
		String tableName = "Default_Task_Input";

		Long instanceID = getBackupInstanceID();
		Criteria criteria = new Criteria(Column.getColumn(tableName, "INSTANCE_ID"), instanceID, QueryConstants.EQUAL);
		DataObject table = CommonUtil.getPersistence().get(tableName, criteria);
		JSONObject backupConfigurationDetails = new JSONObject();

		if (!(table.isEmpty())) {

			Iterator<?> itr = table.getRows(tableName, criteria);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				backupConfigurationDetails.put((String) row.get("VARIABLE_NAME"), (Object) row.get("VARIABLE_VALUE"));
			}
		}
		return backupConfigurationDetails;
	}

	/**
	 * Each key is saved with its own DataObject and update call, so a failure partway through
	 * leaves the earlier keys saved.
	 */
	public static void setDefaultTaskInput(JSONObject configuration) {
		try {
			Long instanceID = getBackupInstanceID();

			Iterator<?> iterator = configuration.keys();

			while (iterator.hasNext()) {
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
	 * Requires two leading backslashes, a host with no slash, wildcard, quote, angle bracket, pipe
	 * or whitespace, and at least one more segment. For example, \\host\share matches, while
	 * \\host alone and C:\backup do not.
	 */
	protected static boolean isValidUNCPath(String path) {
		String uncPathRegex = "\\\\\\\\([^\\\\/*?\"<>|\\s]+)(\\\\[^\\\\/:*?\"<>|]+)+\\\\?";
		return Pattern.matches(uncPathRegex, path);
	}

	/**
	 * If the configured location passes the checks it is kept. If it is a UNC path and the product
	 * parameter forbids the default, LOCATION is removed. Otherwise the default location under
	 * server.home is used. The parameter defaults to "true".
	 */
	public static JSONObject getValidBackupLocation(JSONObject backupConfigurationDetails) throws Exception {

		backupConfigurationDetails = replaceBackupLocationRegex(backupConfigurationDetails);

		if (isValidBackupLocation(backupConfigurationDetails)) {
			return backupConfigurationDetails;
		}

		String backupLocation = backupConfigurationDetails.optString("LOCATION",null);
		String allowDefaultLocationBackup = CommonUtil.getProductParamValue("ALLOW_DEFAULT_LOCATION_BACKUP") != null ? CommonUtil.getProductParamValue("ALLOW_DEFAULT_LOCATION_BACKUP") : "true";

		if (isValidUNCPath(backupLocation) && !Boolean.valueOf(allowDefaultLocationBackup)) {
			logger.log(java.util.logging.Level.INFO, "Unable to take Backup in location :: {0}", backupLocation);
			backupConfigurationDetails.remove("LOCATION");
		} else {
			getDefaultBackupLocation(backupConfigurationDetails);
		}

		return backupConfigurationDetails;
	}

	private static JSONObject getDefaultBackupLocation(JSONObject backupConfigurationDetails) throws Exception {

		String backupLocation = new File(System.getProperty("server.home") + File.separator + "Backup").getCanonicalPath();

		backupConfigurationDetails.put("LOCATION", backupLocation);

		logger.log(java.util.logging.Level.INFO, "Taking Backup in default location {0}", backupLocation);
		return backupConfigurationDetails;

	}

	/**
	 * Only the two known codes are replaced with localized text. Other messages come back
	 * unchanged.
	 */
	private static String getErrorMessage(String errorMessage) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();

			if (errorMessage.contains("00000006")) {
				errorMessage = rb.getString("ads.admin.autobackup.savesettings.unsupportedversion");
			} else if (errorMessage.contains("00000011")) {
				errorMessage = rb.getString("ads.admin.autobackup.savesettings.connectionfailed");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return errorMessage;
	}

	private static String checkPermissionAndAuthenticate(JSONObject configuration) {
		String status = "";
		// This is set on the global jcifs Config before any SmbFile is created, so it applies to
		// the whole process.
		Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
		try {
			String backupDir = configuration.optString("LOCATION", null);
			String url = "smb:" + backupDir.replace("\\", "/");

			String touchFileName = "check_permission_"+System.currentTimeMillis();

			if (configuration.has("LOGON_NAME") && !(configuration.optString("LOGON_NAME").isEmpty())) {
				try {
					String[] logonName = configuration.optString("LOGON_NAME").split("\\\\");
					String domainName = logonName.length > 1 ? logonName[0] : "";
					String username = logonName[logonName.length - 1];
					String password = configuration.optString("PASSWORD", null);

					NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domainName, username, password);
					SmbFile shareFolder = new SmbFile(url, auth);
					SmbFile touchFile = new SmbFile(url+"/"+touchFileName, auth);
					if (!shareFolder.exists()) {
						shareFolder.mkdirs();
					} else if (!shareFolder.canRead()) {
						return "ads.admin.autobackup.savesettings.readwritepermissiondenied";
					}
					touchFile.createNewFile();
					if(touchFile.exists()) {
						touchFile.delete();
					}

					// A drive letter is mapped only if none is mapped to the share yet. "*" lets
					// Windows pick the letter, and /p:no keeps the mapping from persisting.
					String driveLetter = getNetworkDrive(backupDir);
					if (driveLetter.isEmpty()) {
						String[] command = {"net", "use", "*", backupDir, "/u:" + domainName + "\\" + username, password, "/p:no"};
						String output = runProcessBuilderWinCmd(command);
						logger.log(java.util.logging.Level.FINE, "Mapping network drive for share location:: " + output.toString());

					}
				} catch (SmbException smb) {
					logger.log(java.util.logging.Level.INFO, " Exception while checkPermissionAndAuthenticate :: ", smb);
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
					if(touchFile.exists()) {
						touchFile.delete();
					}
				} catch (IOException ex) {
					logger.log(java.util.logging.Level.INFO, "Unable to access backup share location: ", ex);
					// The IOException text is matched against Windows messages. Any unmatched text
					// is reported as authentication required.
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
			}
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.INFO, "", ex);
			return "ads.admin.autobackup.savesettings.invalidbackuplocation";
		}

		return status;
	}

	/**
	 * The array is passed to ProcessBuilder directly, with no shell. Standard output lines are
	 * joined with no separator, and standard error is not read.
	 */
	private static String runProcessBuilderWinCmd(String[] cmd) {
		StringBuilder output = new StringBuilder();
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			Process process = pb.start();
			BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String s;
			while ((s = inStreamReader.readLine()) != null) {
				output.append(s);
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "", e);
		}
		return output.toString();
	}

	/**
	 * Checks each "net use" output line that contains the share, which is a case-sensitive match,
	 * and a colon. It takes the character before the first colon plus the colon, so a line mapping
	 * Z: to the share adds "Z:,". The result is "" when no line matches.
	 */
	protected static String getNetworkDrive(String share) {
		String result = "";
		try {
			result = BackupAPI.runWinCmd("net use");
			String[] lines = result.split(System.lineSeparator());
			StringBuilder drives = new StringBuilder();

			for (String line : lines) {
				if (line.contains(share) && line.contains(":")) {
					drives.append(line, line.indexOf(":") - 1, line.indexOf(":") + 1);
					drives.append(",");
				}
			}

			result = drives.toString();


		} catch (Exception ex) {
			logger.log(java.util.logging.Level.INFO, " ", ex);
		}
		return result;
	}

	/**
	 * Maps specific NT status values reported by jcifs to i18n keys. Any unlisted status is
	 * reported as server unavailable.
	 */
	private static String getI18NKey(SmbException smb) {
		switch (smb.getNtStatus()) {
		case -1073741715:
			return "ads.login.common.error.invalid_login";

		case -1073741710:
			return "ads.admin.autobackup.savesettings.authenticationrequired";

		case -1073741823:
			return "ads.admin.autobackup.savesettings.serverunavailable";

		case -1073741790:
			return "ads.admin.autobackup.savesettings.readwritepermissiondenied";

		case -1073741620:
			return "ads.admin.autobackup.savesettings.invalidbackuplocation";

		default:
			return "ads.admin.autobackup.savesettings.serverunavailable";
		}

	}

	/**
	 * Task_Input links the backup schedule to an instance id, and that id is the key for
	 * get/setDefaultTaskInput. The result is null when there is no row.
	 */
	public static Long getBackupInstanceID() {
		Long scheduleID = getBackupScheduleID();
		Long instanceID = null;

		Row symParamRow = null;
		try {

			String tableName = "Task_Input";

			Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			DataObject symParamDO = CommonUtil.getPersistence().get(tableName, criteria);

			if (!(symParamDO.isEmpty())) {
				symParamRow = symParamDO.getRow("Task_Input");
				instanceID = (Long) symParamRow.get("INSTANCE_ID");
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, " ", e);
		}

		return instanceID;
	}

	/**
	 * Finds the schedule by the same name that setScheduleTime and setBackupAdminStatus use. The
	 * result is null when the schedule is missing.
	 */
	private static Long getBackupScheduleID() {
		Long scheduleID = null;
		try {
			String tableName = "Schedule";

			Criteria criteria = new Criteria(Column.getColumn(tableName, "SCHEDULE_NAME"), "AutomaticDBBackupSchedule", QueryConstants.EQUAL);
			DataObject symParamDO = CommonUtil.getPersistence().get(tableName, criteria);

			if (!symParamDO.isEmpty()) {
				Row symParamRow = symParamDO.getRow("Schedule");
				scheduleID = (Long) symParamRow.get("SCHEDULE_ID");
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, " ", e);
		}
		return scheduleID;
	}

	/**
	 * Gives "true" or "false" for the enabled state. If ADSBackupConfigAudit has rows, it gives a
	 * JSON object instead, mapping each product tag to its stored audit text. If two rows have the
	 * same tag, the later one wins.
	 */
	public static String getMETrackDetails() {
		String details = "NA";
		String tableName = "ADSBackupConfigAudit";
		try {

			details = (isEnabled()) ? "true" : "false";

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
			logger.log(java.util.logging.Level.INFO, "Backup config audit: " + allProductAudit.toString());
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "", e.getMessage());
		}

		return details;
	}

	/**
	 * Builds a summary of the submitted form and adds or updates the audit row for the flagged
	 * product. A form with DAYS_TO_OVERWRITE is stored in the same {"type":"Days","limit":N} shape
	 * as the migrated OVERWRITE value, with the limit kept as text.
	 */
	public static void setMETrackDetails(JSONObject params) {

		try {

			JSONObject auditDetails = new JSONObject();

			auditDetails.put("IS_ENABLED", params.optString("ENABLE_BACKUP", null));
			auditDetails.put("BACKUP_FREQUENCY", params.optString("REPEAT_FREQUENCY", null));

			String backupLocation = params.optString("LOCATION", null);

			auditDetails.put("LOCATION_TYPE", (isValidUNCPath(backupLocation)) ? "Shared" : "Local");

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

			Long productId = CommonUtil.getProductId(AutoBackupHandler.getProductName(params));

			String tableName = "ADSBackupConfigAudit";

			Criteria criteria = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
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
			logger.log(java.util.logging.Level.INFO, " ", ex);
		}
	}

	public static String getDBName() {
		String dbName = getPersistenceConfig("DBName");
		return dbName;
	}

	/**
	 * Reads server.home/conf/Persistence/persistence-configurations.xml once and caches it in
	 * configParser. Failures are printed and give null.
	 */
	public static String getPersistenceConfig(String configName) {
		String value = null;
		try {
			if (configParser == null) {
				String fileName = System.getProperty("server.home") + java.io.File.separator + "conf" + java.io.File.separator + "Persistence" + java.io.File.separator + "persistence-configurations.xml";
				configParser = new ConfigurationParser(fileName);
			}
			value = configParser.getConfigurationValue(configName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Runs a backup with the task inputs that setBackupSchedulerSettings stored, and does nothing
	 * when LOCATION is missing among them.
	 */
	public static void doBackup() {
		try {
			JSONObject backupConfigurationDetails = getDefaultTaskInput();

			if (!(backupConfigurationDetails.has("LOCATION"))) {
				return;
			}

			BackupAPI.backupDB(backupConfigurationDetails);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "", e);
		}
	}
}
