/*
 * Measures how much disk the installation folder, the database and the search indices use, stores
 * one usage row per monitor date (and per cluster node when a node id is given), builds daily or
 * monthly usage reports, and mails a free-space alert whose subject and body have size macros
 * filled in. executeDiskSpaceTask drives the scheduled path: it measures sizes, records them with
 * addDiskUsageReportData, reads the alert settings and, when free space is at or below the limit,
 * passes a task object to sendEmailAlert, which resolves macros through handleMacros and
 * replaceMacros. cleanPatch and archiveLogs free space by deleting old patch material or by
 * zipping and truncating log files, and each returns the megabytes freed, measured as folder size
 * before minus after. Most methods catch and log their own exceptions and return whatever they had
 * built up to that point.
 */
package com.calvodex.ads.fw.diskspace;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.notifications.impl.FreeSpaceNotifier;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcessUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiskSpaceHandler {

	/**
	 * Every failure in this class is logged at INFO level through this shared logger.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Read once when the class loads and equal to SERVER_HOME; every folder and drive measurement
	 * starts from this path.
	 */
	public static final String INSTALL_LOCATION = System.getProperty("server.home");

	/**
	 * The table name and column names of the daily usage rows that are written by
	 * addDiskUsageReportData and read by the report methods.
	 */
	public static final String ADS_DISK_SPACE_DAILY_USAGE = "ADSDiskSpaceDailyUsage";
	public static final String MONITOR_DATE = "MONITOR_DATE";
	public static final String DB_SIZE = "DB_SIZE";
	public static final String ES_SIZE = "ES_SIZE";
	public static final String ROOT_FOLDER_SIZE = "ROOT_FOLDER_SIZE";
	public static final String NODE_ID = "NODE_ID";

	/**
	 * The settings table is read only through its first row, so it is treated as a single settings
	 * record.
	 */
	public static final String ADS_DISK_SPACE_ALERT_SETTINGS = "ADSDiskSpaceAlertSettings";
	public static final String FREE_SPACE_LIMIT = "FREE_SPACE_LIMIT";
	public static final String IS_ALERT_ENABLED = "IS_ALERT_ENABLED";
	public static final String IS_EMAIL_ALERT_ENABLED = "IS_EMAIL_ALERT_ENABLED";
	public static final String EMAIL_IDS = "EMAIL_IDS";
	public static final String MAIL_SUBJECT = "MAIL_SUBJECT";
	public static final String MAIL_CONTENT = "MAIL_CONTENT";
	public static final String MAIL_PRIORITY = "MAIL_PRIORITY";

	private static String fs = File.separator;
	static final String SERVER_HOME = System.getProperty("server.home");
	/**
	 * All cleanup paths are built from SERVER_HOME; with a home of /opt/x, patches are in
	 * /opt/x/patch and DB backups in /opt/x/patch/BackupDB.
	 */
	public static final String PATCH_DIR = SERVER_HOME + fs + "patch";
	static final String LOGS_DIR = SERVER_HOME + fs + "logs";
	static final String ARCHIVE_DIR = SERVER_HOME + fs + "archive";
	static final String DB_BACKUP_DIR = PATCH_DIR + fs + "BackupDB";
	static final String RU_DIR = PATCH_DIR + fs + "Roboupdate";
	/**
	 * Used by cleanPatch as a wildcard to find the patch folders of this product.
	 */
	static final String PRODUCT_NAME = CommonUtil.getProductName();


	public static JSONObject getDBDetails() {
		return getDBDetails(null);
	}

	public static JSONObject getDBDetails(JSONObject macroVsTables) {
		// Returns DB_SIZE and DB_NAME; when a macro map is given, each macro key receives the
		// summed size of its tables, and OTHERS_SIZE receives the total minus all macro sums. For
		// example, a 1000-byte database with {"%a%":["t1","t2"]}, where the tables hold 300 and
		// 200 bytes, gives %a% 500 and OTHERS_SIZE 500.
		JSONObject dbDetails = new JSONObject();
		try {
			JSONObject dbParams = DBUtil.getDBAttributes();
			Long dbSize = dbParams.getLong("DB_SIZE");
			dbDetails.put("DB_SIZE", dbSize);
			dbDetails.put("DB_NAME", dbParams.optString("DB_NAME", null));

			Long othersSize = dbSize;
			if(macroVsTables != null && macroVsTables.length() > 0) {
				JSONArray macros = macroVsTables.names();
				for (int i=0; i< macros.length(); i++){
					String macro = macros.optString(i, null);
					JSONArray tables = macroVsTables.getJSONArray(macro);
					Long contentSize = 0L;
					for (int j=0; j< tables.length(); j++){
						String table = tables.optString(j, null);
						contentSize += DBUtil.getTableSize(table);
					}
					dbDetails.put(macro, contentSize);
					othersSize = othersSize - contentSize;
				}
				dbDetails.put("OTHERS_SIZE", othersSize);
			}
		} catch(Exception e) {
			// Any failure ends the fill early, and the caller receives only the keys added before
			// it.
			out.log(Level.INFO, " ", e);
		}
		return dbDetails;
	}

	public static JSONObject getESMacroDetails (JSONObject macroVsIndices) {
		// ES_SIZE is the size of all indices; each macro receives the SIZE_IN_BYTES reported for
		// its list of index names.
		JSONObject esDetails = new JSONObject();
		try {
			// optLong gives 0 when getESDetails could not add ALL_INDICES_SIZE.
			Long esSize = getESDetails(null).optLong("ALL_INDICES_SIZE");
			esDetails.put("ES_SIZE", esSize);

			if(macroVsIndices != null && macroVsIndices.length() > 0) {
				JSONArray macros = macroVsIndices.names();
				for (int i=0; i< macros.length(); i++){
					String macro = macros.getString(i);
					JSONArray indices = macroVsIndices.getJSONArray(macro);
					JSONObject indicesStats = new JSONObject();
					try {
						// ESHandler is looked up by reflection on every call, so this class has no
						// compile-time dependency on it.
						Class esHandler = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler");
						Method method = esHandler.getDeclaredMethod("getIndicesStats",String[].class );
						indicesStats= (JSONObject) method.invoke(null, new Object[]{JSONUtil.getStringArray(indices)});
					}catch (Exception e){
						out.log(Level.INFO,"Error while fetching getIndicesStats::getESMacroDetails", e);
					}

					// When stats are missing, the resource key is stored as a plain string; later,
					// replaceMacros fails to read it as a number and prints the localized no-data
					// text for this macro.
					esDetails.put(macro,indicesStats.has("SIZE_IN_BYTES")?indicesStats.get("SIZE_IN_BYTES"):"ads.rteditor.no_data_avail");
				}
			}
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return esDetails;
	}

	/**
	 * 
	 * @return JSONObject <br/><br/>
	 * Format the JSONObject as follows:<br/>
	 * <ul>
	 * 	<li>
	 * 		ROOT_FOLDER_SIZE: installation directory size in bytes
	 * 	</li>
	 * 	<li>
	 * 		ROOT_FOLDER_PATH: canonical path of the installation directory
	 * 	</li>
	 * </ul>
	 */
	public static JSONObject getRootDirectoryDetails() {
		return getRootDirectoryDetails(null);
	}

	public static JSONObject getRootDirectoryDetails(JSONObject macroVsFolders) {
		// Same scheme as getDBDetails, but for folder paths: each macro sums the sizes of its
		// folders, and OTHERS_SIZE is the root size minus those sums.
		JSONObject folderDetails = new JSONObject();
		try {
			String rootFolderPath = new File(INSTALL_LOCATION).getCanonicalPath();
			Long rootFolderSize = FileUtil.getFolderSize(rootFolderPath);
			folderDetails.put("ROOT_FOLDER_SIZE", rootFolderSize);
			folderDetails.put("ROOT_FOLDER_PATH", rootFolderPath);

			long othersSize = rootFolderSize;

			if(macroVsFolders != null && macroVsFolders.length() > 0) {
				JSONArray macros = macroVsFolders.names();
				for (int i=0; i< macros.length(); i++){
					String macro = macros.optString(i, null);
					JSONArray folders = macroVsFolders.getJSONArray(macro);
					Long contentSize = 0L;
					for (int j=0; j< folders.length(); j++){
						String table = folders.optString(j, null);
						Long folderSize = FileUtil.getFolderSize(table);
						// A folder whose size comes back null counts as 0 bytes.
						contentSize += folderSize != null ? folderSize.longValue() : 0;
					}
					folderDetails.put(macro, contentSize);
					othersSize -= contentSize;
				}
				folderDetails.put("OTHERS_SIZE", othersSize);
			}
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return folderDetails;
	}	

	public static JSONObject getDriveSpaceDetails() {
		// All values are in bytes and refer to the partition that holds the installation folder.
		File file = new File(INSTALL_LOCATION);
		JSONObject driveDetails = new JSONObject();
		try {
			driveDetails.put("TOTAL_SPACE", file.getTotalSpace());
			driveDetails.put("FREE_SPACE", file.getFreeSpace());
			driveDetails.put("USABLE_SPACE", file.getUsableSpace());
			// Used space is total minus free; for example, 500 GB total with 120 GB free gives 380
			// GB.
			driveDetails.put("USED_SPACE", file.getTotalSpace()-file.getFreeSpace());
			// This is the first character of the canonical path: the drive letter on Windows, or
			// "/" on Unix-like systems.
			driveDetails.put("DRIVE", file.getCanonicalPath().substring(0,1));
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return driveDetails;
	}

	public static JSONObject getDiskSpaceAlertConfig() throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		return getDiskSpaceAlertConfig(rb);
	}

	public static JSONObject getDiskSpaceAlertConfig(ADSResourceBundle rb) throws Exception {
		// The settings table is expected to contain a row; this method does not catch exceptions,
		// so failures reach the caller.
		DataObject dtObj = CommonUtil.getPersistence().get(ADS_DISK_SPACE_ALERT_SETTINGS, (Criteria)null);
		Row row = dtObj.getFirstRow(ADS_DISK_SPACE_ALERT_SETTINGS);
		JSONObject alertSettings = new JSONObject();
		alertSettings.put(IS_ALERT_ENABLED, row.get(IS_ALERT_ENABLED));
		alertSettings.put(FREE_SPACE_LIMIT, row.get(FREE_SPACE_LIMIT));
		alertSettings.put(IS_EMAIL_ALERT_ENABLED, row.get(IS_EMAIL_ALERT_ENABLED));

		String subj = (String)row.get(MAIL_SUBJECT);
		String msg = (String)row.get(MAIL_CONTENT);
		// A null or empty stored text falls back to the localized default only in the returned
		// object; the stored row is left unchanged.
		if(subj == null || "".equals(subj)) {
			subj = rb.getString("ads.diskspace.message_settings.default_subject");
		}
		if(msg == null || "".equals(msg)) {
			msg = rb.getString("ads.diskspace.message_settings.default_message");
		}
		alertSettings.put(EMAIL_IDS, row.get(EMAIL_IDS));
		alertSettings.put(MAIL_SUBJECT, subj);
		alertSettings.put(MAIL_CONTENT, msg);
		alertSettings.put(MAIL_PRIORITY, row.get(MAIL_PRIORITY));

		return alertSettings;
	}

	public static void configureFreeSpaceAlert(JSONObject alertSettings) throws Exception {
		// Overwrites the single settings row; the limit, both flags and the priority are required,
		// because getLong and getBoolean throw when they are missing.
		DataObject dtObj = CommonUtil.getPersistence().get(ADS_DISK_SPACE_ALERT_SETTINGS, (Criteria)null);

		Row row = dtObj.getRow(ADS_DISK_SPACE_ALERT_SETTINGS);
		row.set(FREE_SPACE_LIMIT, alertSettings.getLong(FREE_SPACE_LIMIT));
		row.set(IS_ALERT_ENABLED, alertSettings.getBoolean(IS_ALERT_ENABLED));
		row.set(IS_EMAIL_ALERT_ENABLED, alertSettings.getBoolean(IS_EMAIL_ALERT_ENABLED));
		// Missing optional text fields are stored as null, so reads fall back to the default
		// subject and message.
		row.set(EMAIL_IDS, alertSettings.optString(EMAIL_IDS, null));
		row.set(MAIL_SUBJECT, alertSettings.optString(MAIL_SUBJECT, null));
		row.set(MAIL_CONTENT, alertSettings.optString(MAIL_CONTENT, null));
		row.set(MAIL_PRIORITY, alertSettings.getLong(MAIL_PRIORITY));

		// updateRow only marks the row as changed inside the DataObject; the persistence update
		// that follows writes it to the database.
		dtObj.updateRow(row);
		CommonUtil.getPersistence().update(dtObj);
	}

	public static JSONArray getMemoryUsageReport(long fromTime, long toTime, boolean isMonthlyReport) {
		// Collects the rows of every node whose MONITOR_DATE lies in the range, with one JSON
		// object per row holding the date in epoch milliseconds and the three sizes.
		JSONArray usageReport = new JSONArray();
		try {
			Date startDate = new Date(fromTime);
			Date endDate = new Date(toTime);

			// 14: between
			Criteria crit = 
					new Criteria(new Column(ADS_DISK_SPACE_DAILY_USAGE, MONITOR_DATE), new Date[]{startDate, endDate}, 14);


			DataObject dtObj = CommonUtil.getPersistence().get(ADS_DISK_SPACE_DAILY_USAGE, crit);
			if(isMonthlyReport) {
				// The monthly mode keeps one row per month; see getMonthlyReport.
				dtObj = getMonthlyReport(fromTime, toTime, dtObj);
			}
			Iterator itr = dtObj.getRows(ADS_DISK_SPACE_DAILY_USAGE);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject rowData = new JSONObject();
				rowData.put(MONITOR_DATE, ((Date) row.get(MONITOR_DATE)).getTime());
				rowData.put(DB_SIZE, row.get(DB_SIZE));
				rowData.put(ROOT_FOLDER_SIZE, row.get(ROOT_FOLDER_SIZE));
				rowData.put(ES_SIZE, row.get(ES_SIZE));
				usageReport.put(rowData);
			}
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return usageReport;
	}

	/**
	 * Usage report of one cluster node; with a null node id, the report of the whole table.
	 */
	public static JSONArray getMemoryUsageReport(long fromTime, long toTime, boolean isMonthlyReport, Long nodeId) {
		// A null id delegates to the method that reports rows of every node, not only rows whose
		// node id is empty.
		if (nodeId == null) {
			return getMemoryUsageReport(fromTime, toTime, isMonthlyReport);
		}
		JSONArray usageReport = new JSONArray();
		try {
			// 14: between, 0: equal
			Criteria crit = new Criteria(new Column(ADS_DISK_SPACE_DAILY_USAGE, MONITOR_DATE), new Date[]{new Date(fromTime), new Date(toTime)}, 14)
					.and(new Criteria(new Column(ADS_DISK_SPACE_DAILY_USAGE, NODE_ID), nodeId, 0));
			DataObject dtObj = CommonUtil.getPersistence().get(ADS_DISK_SPACE_DAILY_USAGE, crit);
			if(isMonthlyReport) {
				dtObj = getMonthlyReport(fromTime, toTime, dtObj);
			}
			Iterator itr = dtObj.getRows(ADS_DISK_SPACE_DAILY_USAGE);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject rowData = new JSONObject();
				rowData.put(MONITOR_DATE, ((Date) row.get(MONITOR_DATE)).getTime());
				rowData.put(DB_SIZE, row.get(DB_SIZE));
				rowData.put(ROOT_FOLDER_SIZE, row.get(ROOT_FOLDER_SIZE));
				rowData.put(ES_SIZE, row.get(ES_SIZE));
				usageReport.put(rowData);
			}
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return usageReport;
	}

	/**
	 * Deletes the usage rows of a cluster node that was removed.
	 */
	public static void removeClusterNode(Long nodeId) {
		try {
			// Deletes every usage row that carries this node id; a failure is only logged.
			CommonUtil.getPersistence().delete(new Criteria(new Column(ADS_DISK_SPACE_DAILY_USAGE, NODE_ID), nodeId, 0));
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Clears the node id of this node's usage rows when clustering is removed, so they are read
	 * as the rows of the stand-alone server.
	 */
	public static void resetClusterNodeID(Long nodeId) {
		try {
			// Loads the node's rows, clears their node id one by one, and then writes them all
			// with a single update.
			DataObject dtObj = CommonUtil.getPersistence().get(ADS_DISK_SPACE_DAILY_USAGE, new Criteria(new Column(ADS_DISK_SPACE_DAILY_USAGE, NODE_ID), nodeId, 0));
			Iterator itr = dtObj.getRows(ADS_DISK_SPACE_DAILY_USAGE);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				row.set(NODE_ID, null);
				dtObj.updateRow(row);
			}
			CommonUtil.getPersistence().update(dtObj);
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	public static DataObject getMonthlyReport(long fromTime, long toTime, DataObject dtObj) {
		// For each month boundary after fromTime, up to the first boundary at or after toTime,
		// adds the newest row dated before that boundary, so each month is represented by its last
		// recorded day. With fromTime on 10 Jan and toTime on 15 Mar, the boundaries are 1 Feb, 1
		// Mar and 1 Apr.
		DataObject monthlyReport = new WritableDataObject();
		try {
			dtObj.sortRows(ADS_DISK_SPACE_DAILY_USAGE, new SortColumn []{ new SortColumn(new Column(ADS_DISK_SPACE_DAILY_USAGE, MONITOR_DATE), false)});


			// Holds toTime; the loop ends as soon as a boundary is no longer before it.
			GregorianCalendar instance= (GregorianCalendar)GregorianCalendar.getInstance();
			instance.setTimeInMillis(toTime);

			GregorianCalendar date = (GregorianCalendar)GregorianCalendar.getInstance();
			date.setTimeInMillis(fromTime);

			// Moves fromTime back to midnight on the first day of its month in the default time
			// zone, so the first add below lands on the start of the next month.
			date.set(Calendar.HOUR_OF_DAY, 00);
			date.set(Calendar.MINUTE, 00);
			date.set(Calendar.SECOND, 00);
			date.set(Calendar.MILLISECOND, 00);

			date.set(Calendar.DAY_OF_MONTH, 01);

			int incr = Calendar.MONTH;
			// The do-while runs at least once, so even a range inside one month queries one
			// boundary.
			do {
				date.add(incr, 1);
				// 7: less than; rows are sorted newest first, so this picks the latest row before the month boundary
				Criteria crit = new Criteria(new Column(ADS_DISK_SPACE_DAILY_USAGE, MONITOR_DATE), new Date(date.getTimeInMillis()), 7);
				Row row = dtObj.getRow(ADS_DISK_SPACE_DAILY_USAGE, crit);
				// A boundary with no earlier row adds nothing.
				if(row != null) {
					monthlyReport.addRow(row);
				}
			} while(date.before(instance));
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return monthlyReport;
	}

	public static void executeDiskSpaceTask() {
		executeDiskSpaceTask(null, null);
	}

	public static void executeDiskSpaceTask(JSONObject dbMacro, JSONObject folderMacro) {
		executeDiskSpaceTask(dbMacro, folderMacro, null);
	}

	public static void executeDiskSpaceTask(JSONObject dbMacro, JSONObject folderMacro,JSONObject esMacro) {
		// The sizes start at 0 and ES at null, so that if measuring fails, the values reached so
		// far stay in place for the catch path.
		Long installationDirectorySize = 0L;
		Long dbSize = 0L;
		Long esSize = null;
		File rootFolder = new File(INSTALL_LOCATION);
		try {
			// ES size is measured only when the ELASTICSEARCH feature is enabled and the stats
			// have the key; otherwise ES_SIZE is stored as null.
			boolean isEsEnabled = FeatureUtil.getFeatureDetails("ELASTICSEARCH").optBoolean("IS_ENABLED");

			String rootFolderPath=rootFolder.getCanonicalPath();
			installationDirectorySize = FileUtil.getFolderSize(rootFolderPath);
			dbSize = DBUtil.getDBAttributes().getLong("DB_SIZE");
			GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance();
			Long time = cal.getTimeInMillis();

			if(isEsEnabled) {
				JSONObject esDetails = DiskSpaceHandler.getESDetails(null);
				if (esDetails.has("ALL_INDICES_SIZE")){
					esSize= esDetails.getLong("ALL_INDICES_SIZE");
				}
			}

			// Usage is recorded before the alert settings are read, so a failure in the alert part
			// still leaves today's sizes stored.
			addDiskUsageReportData(time, installationDirectorySize, dbSize,esSize);
			JSONObject alertSettings = getDiskSpaceAlertConfig();

			// A mail needs both the general alert flag and the email flag.
			if(alertSettings.getBoolean(IS_ALERT_ENABLED) && alertSettings.getBoolean(IS_EMAIL_ALERT_ENABLED)) {
				Long driveFreeSpace = rootFolder.getFreeSpace();
				Long freeSpaceLimit = alertSettings.getLong(FREE_SPACE_LIMIT);

				// Both values are in bytes, and equality also triggers an alert; for example, a 10
				// GB limit with 9.5 GB free sends a mail. Nothing here limits repeats, so every
				// run below the limit sends another mail.
				if(driveFreeSpace <= freeSpaceLimit) {
					JSONObject taskData = new JSONObject();
					taskData.put("DRIVE_FREE_SPACE", driveFreeSpace);
					taskData.put(FREE_SPACE_LIMIT, freeSpaceLimit);
					taskData.put(ROOT_FOLDER_SIZE, installationDirectorySize);
					taskData.put(DB_SIZE, dbSize);
					// org.json drops a key whose value is null, so a null ES size or null macro
					// map leaves that key out of taskData.
					taskData.put(ES_SIZE, esSize);
					taskData.put("DB_MACRO", dbMacro);
					taskData.put("FOLDER_MACRO", folderMacro);
					taskData.put("ALERT_SETTINGS", alertSettings);
					taskData.put("ES_MACRO",esMacro);
					sendEmailAlert(taskData);
				}
			}
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Method To Add Disk Usage Report Data<br/><br/>
	 * If object found for the given date, updates the fields and other wise adds a new Row<br/><br/>
	 * 
	 * It adds a row to Table named ADSDiskSpaceDailyUsage
	 * 
	 * @param dateTime
	 * @param rootDirSize
	 * @param dbSize
	 * @param esSize
	 */
	public static void addDiskUsageReportData(long dateTime, long rootDirSize, long dbSize, Long esSize) {
		try {
			// The lookup filters on the date alone; the first call for a date adds a row, and
			// later calls with an equal date rewrite the sizes of the row that is found.
			Date date = new Date(dateTime);
			// 0: equal
			Criteria crit = new Criteria(new Column(ADS_DISK_SPACE_DAILY_USAGE, MONITOR_DATE), date, 0);
			DataObject dtObj = CommonUtil.getPersistence().get(ADS_DISK_SPACE_DAILY_USAGE, crit);
			// getRow gives null when nothing matches, and that decides between add and update.
			Row row = dtObj.getRow(ADS_DISK_SPACE_DAILY_USAGE);
			if(row == null) {
				row = new Row(ADS_DISK_SPACE_DAILY_USAGE);
				row.set(MONITOR_DATE, date);
				row.set(ROOT_FOLDER_SIZE, rootDirSize);
				row.set(DB_SIZE, dbSize);
				row.set(ES_SIZE,esSize);
				dtObj.addRow(row);
				CommonUtil.getPersistence().add(dtObj);
			} else {
				row.set(ROOT_FOLDER_SIZE, rootDirSize);
				row.set(DB_SIZE, dbSize);
				row.set(ES_SIZE,esSize);
				dtObj.updateRow(row);
				CommonUtil.getPersistence().update(dtObj);
			}
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Same as addDiskUsageReportData(long, long, long, Long) for one cluster node: the row of the
	 * given date and node is updated or added. A null node id stores the row with no node id.
	 */
	public static void addDiskUsageReportData(long dateTime, long rootDirSize, long dbSize, Long esSize, Long nodeId) {
		if (nodeId == null) {
			addDiskUsageReportData(dateTime, rootDirSize, dbSize, esSize);
			return;
		}
		try {
			Date date = new Date(dateTime);
			Criteria crit = new Criteria(new Column(ADS_DISK_SPACE_DAILY_USAGE, MONITOR_DATE), date, 0)
					.and(new Criteria(new Column(ADS_DISK_SPACE_DAILY_USAGE, NODE_ID), nodeId, 0));
			DataObject dtObj = CommonUtil.getPersistence().get(ADS_DISK_SPACE_DAILY_USAGE, crit);
			Row row = dtObj.getRow(ADS_DISK_SPACE_DAILY_USAGE);
			// The date and node id are set only on a new row, because on a found row they are the
			// lookup keys; the sizes are set in both cases.
			boolean isNew = (row == null);
			if(isNew) {
				row = new Row(ADS_DISK_SPACE_DAILY_USAGE);
				row.set(MONITOR_DATE, date);
				row.set(NODE_ID, nodeId);
			}
			row.set(ROOT_FOLDER_SIZE, rootDirSize);
			row.set(DB_SIZE, dbSize);
			row.set(ES_SIZE, esSize);
			if(isNew) {
				dtObj.addRow(row);
				// A new row goes through add and a found row through update; the persistence call
				// has to match the row's state.
				CommonUtil.getPersistence().add(dtObj);
			} else {
				dtObj.updateRow(row);
				CommonUtil.getPersistence().update(dtObj);
			}
		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Sends The Email Alert to the Receipients Mentioned 
	 * @param taskData
	 */
	public static void sendEmailAlert(JSONObject taskData) {
		try {
			// Subject and body both go through macro replacement with the same task data.
			JSONObject alertSettings = taskData.getJSONObject("ALERT_SETTINGS");
			JSONObject mailprops=  new JSONObject();
			// EMAIL_IDS is passed unchanged as a single string to TO_ADDRESSES.
			String recipientAddress = alertSettings.optString(EMAIL_IDS, null);
			String mailSubject = handleMacros(taskData, alertSettings.optString(MAIL_SUBJECT, null));
			String mailBody = handleMacros(taskData, alertSettings.optString(MAIL_CONTENT, null));
			long mailPriority = alertSettings.getLong(MAIL_PRIORITY);

			mailprops.put("TO_ADDRESSES", recipientAddress);
			mailprops.put("SUBJECT",mailSubject);
			mailprops.put("MESSAGE", mailBody);
			// The stored number is mapped to the mail layer's priority value by
			// ADSMailAuthenticator.
			mailprops.put("PRIORITY", ADSMailAuthenticator.getMailPriority (mailPriority));
			// HTML format is on, so subject and body templates may contain markup.
			mailprops.put("ENABLE_HTML_FORMAT", true);
			MailAction.sendMail(mailprops);

		} catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

	public static String handleMacros(JSONObject taskData, String mailBody) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			// Only the fixed macros that actually appear in the text are looked up, so a size that
			// the template does not use is never read.
			JSONObject macroVsValue = new JSONObject();
			if(mailBody.contains("%currentlyAvailableFreespace%")) {
				macroVsValue.put("%currentlyAvailableFreespace%", taskData.getLong("DRIVE_FREE_SPACE"));
			}
			if(mailBody.contains("%configuredFreespaceLimit%")) {
				macroVsValue.put("%configuredFreespaceLimit%", taskData.getLong(FREE_SPACE_LIMIT));
			}
			if(mailBody.contains("%dbSize%")) {
				macroVsValue.put("%dbSize%", taskData.getLong(DB_SIZE));
			}
			if(mailBody.contains("%esSize%")) {
				macroVsValue.put("%esSize%", taskData.getLong(ES_SIZE));
			}
			if(mailBody.contains("%rootFolderSize%")) {
				macroVsValue.put("%rootFolderSize%", taskData.getLong(ROOT_FOLDER_SIZE));
			}
			mailBody = replaceMacros(mailBody, macroVsValue, rb);

			// The per-macro maps are resolved after the fixed macros. Every key of the detail
			// objects is treated as a token, including names such as DB_SIZE and OTHERS_SIZE. If a
			// map key is absent from taskData, getJSONObject throws and the remaining steps are
			// skipped, but replacements already done are kept.
			mailBody = replaceMacros(mailBody, getDBDetails(taskData.getJSONObject("DB_MACRO")), rb);
			mailBody = replaceMacros(mailBody, getRootDirectoryDetails(taskData.getJSONObject("FOLDER_MACRO")), rb);
			// The ES map is used only when taskData holds one, that is, when executeDiskSpaceTask
			// received a non-null ES macro map.
			if(taskData.has("ES_MACRO")){
				mailBody = replaceMacros(mailBody, getESMacroDetails(taskData.getJSONObject("ES_MACRO")), rb);
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return mailBody;
	}

	public static String replaceMacros(String mailBody, JSONObject macroVsValue, ADSResourceBundle rb) {
		try {
			JSONArray macros = macroVsValue.names();
			// names() returns null for an empty object, which the null check turns into zero
			// iterations.
			for (int i=0; macros != null && i< macros.length(); i++){
				String macroKey = macros.optString(i, null);
				String macroValue;
				try {
					// getLong fails on values that are not numbers, such as DB_NAME or the no-data
					// key, and those fall back to the localized no-data text.
					long macroSize = macroVsValue.getLong(macroKey);
					macroValue= getCustomizedSize(macroSize); // Converts the Size In Bytes to MB,KB etc;

				}catch (Exception e){
					macroValue = rb.getString("ads.rteditor.no_data_avail");
				}




				// replaceAll treats the key as a regular-expression pattern; the %name% tokens
				// used above contain no characters with special meaning there.
				mailBody = mailBody.replaceAll(macroKey, macroValue);
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return mailBody;
	}

	public static String getCustomizedSize(Long sizeInBytes) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		return getCustomizedSize(sizeInBytes, rb);
	}

	/**
	 * Method to Calculate Sizes in Bytes to the Appropriate Units
	 * @param sizeInBytes
	 * @return parsed Sizes
	 */
	public static String getCustomizedSize(Long sizeInBytes, ADSResourceBundle rb ) {
		// If formatting fails at any step, the last text built is returned; if the first step
		// fails, for example on a null size, this bytes fallback is returned.
		String customizedSize =sizeInBytes +" Bytes";
		try {
			DecimalFormat decFormatter = new DecimalFormat("#0.00");
			double formatededVal;
			String[] sizeUnits = new String[]{"ads.diskspace.size_unit.bytes", "ads.diskspace.size_unit.kb", "ads.diskspace.size_unit.mb", "ads.diskspace.size_unit.gb", "ads.diskspace.size_unit.tb",
											  "ads.diskspace.size_unit.pb", "ads.diskspace.size_unit.eb"};
			int unitOrder = 0;
			// Divides by 1024 raised to the growing unit index until the value is 1024 or less, or
			// the units run out. For example, 1,572,864 bytes gives 1572864, then 1536, then 1.50
			// with the MB label.
			do{
				formatededVal = ((double)sizeInBytes)/(Math.pow(1024, unitOrder));
				customizedSize = decFormatter.format(formatededVal) + " " + rb.getString(sizeUnits[unitOrder++]);
			}while(formatededVal>1024 && unitOrder< sizeUnits.length);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return customizedSize;
	}



	public static JSONObject getESDetails(JSONObject data) {

		JSONObject esDetails = new JSONObject();
		// ESHandler is called by reflection with "*" for the size of all indices. Each key of data
		// maps to an index pattern whose size is stored under that key. OTHER_INDICES_SIZE is the
		// total minus those sizes. If anything fails, the object may lack ALL_INDICES_SIZE, which
		// is why callers test has() or use optLong.
		try {
			Class esHandler = Class.forName("com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler");
			Method method = esHandler.getDeclaredMethod("getIndicesStats",String.class);

			JSONObject indicesStats = (JSONObject) method.invoke(null,"*");
			long gatheredSize = 0;
			if (data != null) {
				Iterator keys = data.keys();
				while(keys.hasNext()) {
					String key = (String)keys.next();
					JSONObject stats = (JSONObject) method.invoke(null,data.optString(key, null));
					Long size = stats.getLong("SIZE_IN_BYTES");
					esDetails.put(key, size);
					gatheredSize +=size;
				}
			}

			esDetails.put("ALL_INDICES_SIZE", indicesStats.get("SIZE_IN_BYTES"));
			esDetails.put("OTHER_INDICES_SIZE", indicesStats.getLong("SIZE_IN_BYTES") - gatheredSize);
		} catch(Exception e) {
			out.log(Level.INFO, "Error while calculating ES Storage size "+e.getMessage(), e);
		}
		return esDetails;
	}

	/**
	 * Cleans the unused Patches without skipping any, deleting the patch log files too
	 * @return cleanupinMb (Size Cleaned Up)
	 */
	public static Long cleanPatch() {
		return cleanPatch(0, true);
	}


	/**
	 * Cleans the unused Patches
	 * @return cleanupinMb (Size Cleaned Up)
	 *
	 * @param skipCount
	 *            Subtracted from the recorded patch count to get the number of files kept
	 * @param deleteLogFiles
	 *            Deletes Log Files When Value is true
	 */
	public static Long cleanPatch(int skipCount, Boolean deleteLogFiles) {
		Long cleanupinMb =0L;
		Long sizeBefore = 0L;
		File patchDir= new File(PATCH_DIR);

		try{
			JSONObject patchDetails = RoboUpdateProcessUtil.getPatchForUpdateFromFile();
			// When the RoboUpdate util returns patch details from its file, nothing is deleted and
			// 0 is returned. The return value is fixed before the finally block runs, so the size
			// computation there does not change it.
			if(patchDetails != null) {
				return cleanupinMb;
			}

			DataObject dobj = CommonUtil.getPersistence().get("ADSRUMPatchDetails",(Criteria)null);
			// The number of recorded patch rows is how many entries of each kind are kept; a count
			// of -1 is treated as zero.
			int cleanupTreshold = dobj.size("ADSRUMPatchDetails");

			if(cleanupTreshold == -1){
				cleanupTreshold =0;
			}
			// skipCount is subtracted only when the result stays at or above zero; for example, 5
			// rows with skip 2 keep 3, and 5 rows with skip 7 keep all 5.
			if(cleanupTreshold >= skipCount){
				cleanupTreshold =cleanupTreshold- skipCount;
			}

			if(patchDir.exists()) {
				sizeBefore = directorySizeinMb(patchDir);

				// The patch files and product folders are passed without a comparator, so the kept
				// entries are the first ones in the order listFiles returns.
				File[] patches= patchDir.listFiles((FileFilter)new SuffixFileFilter(".ppm"));
				deleteDirectory(patches,cleanupTreshold);


				// Spaces in the product name become ?, which matches any single character; "My
				// Product" gives the pattern *My?Product*.
				File[] patchfolders = patchDir.listFiles((FileFilter)new AndFileFilter(new WildcardFileFilter("*"+PRODUCT_NAME.replace(' ', '?')+"*"),DirectoryFileFilter.INSTANCE));
				deleteDirectory(patchfolders,cleanupTreshold);

				if(deleteLogFiles){
					File logDir = new File(PATCH_DIR+fs+"logs");
					FileUtils.deleteQuietly(logDir);
				}

				try{
					// listFiles returns null for a missing folder, and deleteDirectory then throws
					// NullPointerException; catching it here lets the remaining steps run.
					File[] backupFiles = new File(DB_BACKUP_DIR).listFiles((FileFilter)new SuffixFileFilter(".zip"));
					// Sorting newest first means the entries kept within the threshold are the
					// most recent backups.
					deleteDirectory(backupFiles, cleanupTreshold, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
				}catch (NullPointerException ne){
					out.log(Level.INFO,"DB Backup Directory does not exist.");
				}

				try{
					File[] promotionPatches = new File(RU_DIR).listFiles((FileFilter)new SuffixFileFilter(".ppm"));
					deleteDirectory(promotionPatches, cleanupTreshold, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
				}catch (NullPointerException ne){
					out.log(Level.INFO, "Roboupdate Directory does not exist.");
				}


			}
		} catch(Exception e){
			out.log(Level.INFO," ", e);
		} finally {
			try{
				// The freed size is in whole megabytes, so cleanups under 1 MB report 0.
				cleanupinMb = sizeBefore -  directorySizeinMb(patchDir);
			}catch (Exception e){
				out.log(Level.INFO,"Error while calculating belowTreshold in server location."+e.getMessage());
			}
		}
		return cleanupinMb;
	}


	/**
	 * Archives the log files into a zip file in the archive folder and truncates them
	 *@return cleanupinMb (Size Cleaned Up)
	 *
	 */
	public static Long archiveLogs(){
		Long cleanupinMb =0L;
		Long sizeBefore = 0L;
		ZipOutputStream zipOut= null;
		FileInputStream in = null;
		PrintWriter writer= null;
		ArrayList<String> fileList = new ArrayList<String>();
		// The zip is named after the current time down to the second, so two runs within one
		// second target the same file name.
		SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		String dateString = sdf.format(new  java.util.Date());
		byte[] buffer = new byte[1024];

		File logsDir = new File(LOGS_DIR);
		File archiveDir = new File(ARCHIVE_DIR);
		File zipFile = new File(ARCHIVE_DIR+fs+dateString+".zip");

		if(!archiveDir.exists()){
			// mkdir creates only the last folder level.
			archiveDir.mkdir();
		}

		try	{

			//Archive Logs folder only if we have free space of more than twice the size of the archive folder
			Boolean archiveCriteria =directorySizeinMb(archiveDir)*2 < ((FreeSpaceNotifier.getFreeDiskSpace())/1024L);

			// Freed space is measured on the logs folder only, so it reflects the truncation and
			// not the zip written to the archive folder.
			sizeBefore =  directorySizeinMb(logsDir);

			if(archiveCriteria){
				// Entries are named by what formatFilePath returns and are opened again below
				// under LOGS_DIR with that name.
				addFiles(logsDir,fileList);

				zipOut = new ZipOutputStream(new FileOutputStream(zipFile));

				for(String file : fileList){

					File f = new File(LOGS_DIR+fs+file);
					ZipEntry ze = new ZipEntry(file);
					zipOut.putNextEntry(ze);

					in = new FileInputStream(f);

					int len;
					// Copies one byte at a time; len holds the byte value, not a count.
					while((len=in.read()) != -1){
						zipOut.write(len);
					}

					in.close();

					//truncating the Source File After Compressing them
					writer= new PrintWriter(f);
					// Opening a PrintWriter on the file truncates it to zero length, and closing
					// it without writing leaves it empty.
					writer.close();
				}
				// Closing the stream writes the zip's central directory, which the archive needs
				// before it can be read.
				zipOut.close();
			}
		} catch(Exception e){
			out.log(Level.INFO," ", e);
		} finally	{
			try{
				// Runs even after a failure, so a partial archive run still reports how much the
				// logs folder shrank.
				cleanupinMb = sizeBefore -  directorySizeinMb(logsDir);
				if(in != null){in.close();}
				if (zipOut != null){zipOut.close();}
				if (writer != null){writer.close();}
			}catch (Exception e){
				out.log(Level.INFO," ", e);
			}
		}
		return cleanupinMb;
	}


	/**
	 * To Add the Log Files Which are to be Compressed Recursively
	 * @param file
	 * @param fileList
	 */
	private static void addFiles(File file,ArrayList<String> fileList){
		// Only .txt and .log files are collected, matched case-insensitively; all other files are
		// logged and skipped.
		if(file.isFile() )
		{
			if( (FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("txt")) ||
					((FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("log"))))
			{
				fileList.add(formatFilePath(file.getAbsoluteFile().toString()));
			}
			else
			{
				out.log(Level.INFO,"Skipped file:"+file.getName());
			}
		}
		if(file.isDirectory()) {
			// Recurses into every subfolder in the order list() returns.
			for(String subDir : file.list()){
				addFiles(new File(file,subDir),fileList);
			}
		}
	}

	/**
	 * To Return String After the Directory folders Names
	 * @param absFilePath
	 * @return
	 */
	private static String formatFilePath(String absFilePath){
		// Keeps the text after the last backslash; with no backslash, lastIndexOf gives -1 and the
		// whole path is returned.
		return absFilePath.substring(absFilePath.lastIndexOf("\\") + 1);
	}

	/**
	 * Return Size of the Directory in MB
	 * @param dir
	 * @return size in mb
	 */
	private static Long directorySizeinMb(File dir) {
		// Integer division truncates; for example, 5,500,000 bytes gives 5 MB.
		return (FileUtils.sizeOfDirectory(dir)/1024/1024);
	}

	/**
	 * To Delete all the given Files
	 * @param file
	 */
	private static void deleteDirectory(File[] file){
		deleteDirectory(file, 0);
	}

	/**
	 * To Delete the given Files except the first treshold entries
	 * @param file
	 * @param treshold
	 */

	private static void deleteDirectory(File[] file, int treshold){
		deleteDirectory(file, treshold, null);
	}

	/**
	 * To Delete the given Files except the first treshold entries, after sorting with the comparator when given
	 * @param file
	 * @param treshold
	 */

	private static void deleteDirectory(File[] file, int treshold, Comparator comparator){
		int skip = treshold;
		// Arrays no longer than the threshold are left alone; with 5 entries and a threshold of 3,
		// indexes 3 and 4 are deleted. The comparator is applied only after this check.
		if(file.length>skip){
			if(comparator !=null){
				Arrays.sort(file, comparator);
			}
			for(int i=skip;i<file.length;i++)	{
				// deleteQuietly removes folders recursively and ignores failures, so an entry that
				// cannot be deleted does not stop the loop.
				FileUtils.deleteQuietly(file[i]);
			}
		}
	}
}
