/*
 * Measures and reports the product's disk usage for an admin view and for a background alert task.
 * executeDiskSpaceTask maps size macros to install folders, database tables and search index
 * patterns, then hands them to DiskSpaceHandler on its own thread. The get*Details and
 * getGraphData methods turn DiskSpaceHandler results into JSON rows with localized names, raw byte
 * sizes, formatted sizes and, for some categories, an action that depends on the user's menu
 * rights and the license. ProductHandler.isESEnabled decides whether audit and alert data are
 * sized as database tables or as index patterns. Each public method logs any exception and returns
 * whatever JSON it had built by then.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.db.DBMetaDataHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;

import java.io.File;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiskSpaceAlertHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Module codes matched against the MODULE column of O365ESIndices in getIndices;
	 * SECURITY_MODULE is only sized in getESDetails.
	 */
	public static final int SECURITY_MODULE = 3;
	public static final int AUDIT_MODULE = 1;

	/**
	 * Starts a new thread, so the caller returns at once. Failures inside the thread are logged at
	 * INFO and not rethrown.
	 */
	public static void executeDiskSpaceTask() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				logger.log(Level.INFO, "Disk Space Alert Task - Starting.....");
				try {
					JSONObject folderMacro = new JSONObject();
					// Folder paths are built by joining the canonical install path and a folder
					// name with a backslash.
					String rootFolderPath = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();
					folderMacro.put("%logsSize%", new JSONArray().put(rootFolderPath + "\\logs"));
					folderMacro.put("%backupSize%", new JSONArray().put(rootFolderPath + "\\backup"));
					folderMacro.put("%archiveSize%", new JSONArray().put(rootFolderPath + "\\archive"));
					folderMacro.put("%scheduledReportsSize%",
							new JSONArray().put(rootFolderPath + "\\omp-schedule-reports"));

					JSONObject dbMacro = new JSONObject();
					// esMacro stays null when indexing is off, and that null is what
					// DiskSpaceHandler receives.
					JSONObject esMacro = null;
					// With indexing on, audit and alert sizes come from index patterns while
					// monitoring data is still sized from tables. Otherwise all three categories
					// are table lists.
					if (ProductHandler.isESEnabled) {
						esMacro = new JSONObject();

						esMacro.put("%auditDataSize%", getIndexPatternAsArray(AUDIT_MODULE));
						esMacro.put("%alertDataSize%", new JSONArray().put("o365alertmessages*"));
						
						dbMacro.put("%monitoringDataSize%", getTablesList("MONITORING"));
						
					} else {
						dbMacro.put("%auditDataSize%", getTablesList("AUDIT"));
						dbMacro.put("%monitoringDataSize%", getTablesList("MONITORING"));
						dbMacro.put("%alertDataSize%", new JSONArray().put("O365AlertMessages"));
					}
					DiskSpaceHandler.executeDiskSpaceTask(dbMacro, folderMacro, esMacro);
					logger.log(Level.INFO, "Disk Space Alert Task - Ending.....");
				} catch (Exception e) {
					logger.log(Level.INFO, "Disk Space Alert Task - Error Occured");
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}
		}).start();
	}

	/**
	 * Builds the database breakdown for one user. Keys of split are resource-bundle keys that
	 * double as labels once DiskSpaceHandler returns a size per key. userId is used only to decide
	 * which action each row offers.
	 */
	public static JSONObject getDBDetails(Long userId) {
		JSONObject dbDetail = new JSONObject();
		try {
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject split = new JSONObject();

			// Audit and alert tables are counted here only when indexing is off, matching where
			// executeDiskSpaceTask sizes them.
			if (!ProductHandler.isESEnabled) {
				split.put("o365.admin.disk_space_alerts.report.audit_data", getTablesList("AUDIT"));
				split.put("o365.admin.disk_space_alerts.report.alert_data", new JSONArray().put("O365AlertMessages"));
			}
			split.put("o365.admin.disk_space_alerts.report.monitoring_data", getTablesList("MONITORING"));

			JSONObject dbDetailTemp = DiskSpaceHandler.getDBDetails(split);
			// With optString defaulting to null, NAME is left out when DB_NAME is absent, because
			// org.json's put with a null value removes the key.
			dbDetail.put("NAME", dbDetailTemp.optString("DB_NAME", null));
			
			// getLong throws when DB_SIZE is missing, which skips to the catch and returns the
			// object built so far.
			long dbSize = dbDetailTemp.getLong("DB_SIZE");
			dbDetail.put("SIZE", dbSize);
			dbDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(dbSize));

			JSONArray contentSplit = new JSONArray();
			// Every returned key except the two totals becomes a candidate row, including
			// OTHERS_SIZE.
			JSONArray names = dbDetailTemp.names();
			for (int i = 0; i < names.length(); i++) {
				String name = names.optString(i, null);
				if (name.equals("DB_SIZE") || name.equals("DB_NAME")) {
					continue;
				}
				long sizeInBytes = dbDetailTemp.getLong(name);
				// Zero or negative sizes are dropped, so an empty category produces no row.
				if (sizeInBytes > 0) {
					JSONObject temp = new JSONObject();
					temp.put("NAME", rb.getString(name));

					if (name.equals("o365.admin.disk_space_alerts.report.audit_data")) {
						if (!ProductHandler.isESEnabled) {
							temp.put("ACTION", "archive");
							// A user without the ARCHIVE_SETTINGS menu who is not a super admin
							// gets a help-document redirect instead of the archive action.
							if (!authObject.lhsMenus.contains("ARCHIVE_SETTINGS") && authObject.isSuperAdmin == false) {
								temp.put("ACTION", "redirectToArchiveHelpDoc");
							}
							temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.archive"));
						}
					} else if (name.equals("o365.admin.disk_space_alerts.report.alert_data")
							&& LicenseManager.getInstance().moduleVsService.containsKey("ALERT")) {
						temp.put("ACTION", "deleteAlerts");
						if (!authObject.lhsMenus.contains("ALERT_PROFILES") && authObject.isSuperAdmin == false) {
							temp.put("ACTION", "redirectToDeleteAlertsHelpDoc");
						}
						temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.delete_alerts"));
					} else if (name.equals("o365.admin.disk_space_alerts.report.monitoring_data") && LicenseManager.getInstance().moduleVsService.containsKey("MONITORING")) {
						temp.put("ACTION", "manageProfiles");
						if (!authObject.lhsMenus.contains("MONITOR_PROFILES") && authObject.isSuperAdmin == false) {
							temp.put("ACTION", "redirectToDeleteMonitoringHelpDoc");
						}
						temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.delete_monitoring"));
					} else if (name.equals("OTHERS_SIZE")) {
						temp.put("NAME", rb.getString("o365.common.tab_name.others"));
					}
					temp.put("SIZE", sizeInBytes);

					// SIZE keeps raw bytes for sorting or charts, while CUSTOMIZED_SIZE is
					// DiskSpaceHandler's formatted form.
					temp.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(sizeInBytes));
					contentSplit.put(temp);
				}
			}
			dbDetail.put("CONTENT_SPLIT", contentSplit);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return dbDetail;
	}
	
	/**
	 * Returns the distinct table names recorded in a profile column-details table, each followed
	 * by its related tables from DBMetaDataHandler. Any profile name other than "MONITORING" reads
	 * the audit table. On failure it returns the names collected so far.
	 */
	public static JSONArray getTablesList(String profileName) {
		JSONArray tables = new JSONArray();
		Connection conn = null;
		DataSet dataSet = null;;
		try {
			String TABLE_NAME = "TABLE_NAME";
			String profileTableName = "O365ProfileColumnDetails";
			String ignoreTableName = "O365AlertMessages";
			// For audit, O365AlertMessages is excluded because it is sized under its own alert
			// category. For monitoring, O365MonitorParameters is excluded.
			if (profileName.equals("MONITORING")) {
				profileTableName = "O365MonitorProfileColumnDetails";
				ignoreTableName = "O365MonitorParameters";
			}
			
			Criteria cr = new Criteria(Column.getColumn(profileTableName, TABLE_NAME), ignoreTableName, QueryConstants.NOT_EQUAL);

			SelectQuery sqry = new SelectQueryImpl(Table.getTable(profileTableName));
			sqry.addSelectColumn(Column.getColumn(profileTableName, TABLE_NAME));
			sqry.setCriteria(cr);
			// Grouping on the only selected column yields each table name once.
			sqry.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn(profileTableName, TABLE_NAME))));

			RelationalAPI relapi = RelationalAPI.getInstance();
			conn = relapi.getConnection();
			dataSet = relapi.executeQuery(sqry, conn);

			while (dataSet.next()) {
				String tableName = dataSet.getAsString(TABLE_NAME);
				tables.put(tableName);
				// Related tables are appended right after their base table, so the list
				// interleaves base and related names.
				ArrayList<DBMetaDataHandler.MetaTable> metaTables = DBMetaDataHandler.getInstance().getMetaTables(tableName, null, null);
				for (DBMetaDataHandler.MetaTable metaTable : metaTables) {
					tables.put(metaTable.tableName);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		} finally{
			// Closes the connection and data set whether the query succeeded or threw.
			DBUtil.safeClose(conn, dataSet);
		}
		return tables;
	}

	/**
	 * get root folder and its four child folders' details
	 */
	public static JSONObject getRootDirectoryDetails() {
		JSONObject directoryDetail = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject split = new JSONObject();
			// The same four folders as the alert task's folder macros, keyed here by resource keys
			// so each key is also the row label.
			String rootFolderPath = new File(DiskSpaceHandler.INSTALL_LOCATION).getCanonicalPath();
			split.put("o365.admin.disk_space_alerts.report.archive", new JSONArray().put(rootFolderPath + "\\archive"));
			split.put("o365.admin.disk_space_alerts.report.backup", new JSONArray().put(rootFolderPath + "\\backup"));
			split.put("o365.admin.disk_space_alerts.report.logs", new JSONArray().put(rootFolderPath + "\\logs"));
			split.put("o365.admin.disk_space_alerts.report.scheduled_reports", new JSONArray().put(rootFolderPath + "\\omp-schedule-reports"));

			JSONObject directoryDetailTemp = DiskSpaceHandler.getRootDirectoryDetails(split);
			directoryDetail.put("PATH", directoryDetailTemp.optString("ROOT_FOLDER_PATH", null));

			// getLong throws when ROOT_FOLDER_SIZE is missing, which ends the method with a
			// partial result.
			long rootFolderSize = directoryDetailTemp.getLong("ROOT_FOLDER_SIZE");
			directoryDetail.put("SIZE", rootFolderSize);
			directoryDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(rootFolderSize));

			JSONArray contentSplit = new JSONArray();
			JSONArray names = directoryDetailTemp.names();
			for (int i = 0; i < names.length(); i++) {
				String name = names.optString(i, null);
				if (name.equals("ROOT_FOLDER_SIZE") || name.equals("ROOT_FOLDER_PATH")) {
					continue;
				}
				long sizeInBytes = directoryDetailTemp.getLong(name);
				if (sizeInBytes > 0) {
					JSONObject temp = new JSONObject();
					temp.put("NAME", rb.getString(name));
					// Each known key gets its folder path back. OTHERS_SIZE covers the rest of the
					// root, so it is relabeled and given the root path.
					if (name.equals("o365.admin.disk_space_alerts.report.archive")) {
						temp.put("PATH", rootFolderPath + "\\archive");
					} else if (name.equals("o365.admin.disk_space_alerts.report.backup")) {
						temp.put("PATH", rootFolderPath + "\\backup");
					} else if (name.equals("o365.admin.disk_space_alerts.report.logs")) {
						temp.put("PATH", rootFolderPath + "\\logs");
					} else if (name.equals("o365.admin.disk_space_alerts.report.scheduled_reports")) {
						temp.put("PATH", rootFolderPath + "\\omp-schedule-reports");
					} else if (name.equals("OTHERS_SIZE")) {
						temp.put("NAME", rb.getString("o365.common.tab_name.others"));
						temp.put("PATH", rootFolderPath);
					}
					temp.put("SIZE", sizeInBytes);
					temp.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(sizeInBytes));
					contentSplit.put(temp);
				}
			}
			directoryDetail.put("CONTENT_SPLIT", contentSplit);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return directoryDetail;
	}

	/**
	 * Produces four entries, each with a localized NAME, raw SIZE and formatted size, plus a chart
	 * array of used and free space.
	 */
	public static JSONObject getDriveDetails() {
		JSONObject driveDetail = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			JSONObject driveSpace = DiskSpaceHandler.getDriveSpaceDetails();
			driveDetail.put("DRIVE", driveSpace.optString("DRIVE", null));

			// Any missing key makes getLong throw, leaving only the entries already added.
			Long size = driveSpace.getLong("USED_SPACE");
			driveDetail.put("USED_SPACE", new JSONObject().put("NAME", rb.getString("o365.admin.disk_space_alerts.usedSpace")).put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			size = driveSpace.getLong("FREE_SPACE");
			driveDetail.put("FREE_SPACE", new JSONObject().put("NAME", rb.getString("o365.admin.disk_space_alerts.freeSpace")).put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			size = driveSpace.getLong("USABLE_SPACE");
			driveDetail.put("USABLE_SPACE", new JSONObject().put("NAME", rb.getString("o365.admin.disk_space_alerts.usableSpace")).put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			size = driveSpace.getLong("TOTAL_SPACE");
			driveDetail.put("TOTAL_SPACE", new JSONObject().put("NAME", rb.getString("o365.admin.disk_space_alerts.totalSpace")).put("SIZE", size)
					.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(size)));

			JSONArray usageSeparation = new JSONArray();
			// The array holds the same objects stored under USED_SPACE and FREE_SPACE, not copies,
			// so a later change to one shows in both.
			usageSeparation.put(driveDetail.getJSONObject("USED_SPACE"));
			usageSeparation.put(driveDetail.getJSONObject("FREE_SPACE"));
			driveDetail.put("USAGE_SEPARATION", usageSeparation);

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return driveDetail;
	}

	/**
	 * params must hold isMonthlyReport; getBoolean throws without it and an empty object is
	 * returned. The window ends now and starts one year back for the monthly report or one month
	 * back otherwise.
	 */
	public static JSONObject getGraphData(JSONObject params) {
		JSONObject graphData = new JSONObject();
		try {
			ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();
			GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
			JSONArray report = new JSONArray();
			boolean isMonthlyReport = params.getBoolean("isMonthlyReport");
			// sizeUnit is a resource key that picks the divisor in formatAsHighchartsColumns and
			// is also looked up for the axis label.
			String sizeUnit = params.optString("sizeUnit", null);

			long toTime = cal.getTimeInMillis();
			long fromTime;

			if (isMonthlyReport)
			{
				cal.add(Calendar.YEAR, -1);
				fromTime = cal.getTimeInMillis();
			}
			else
			{
				cal.add(Calendar.MONTH, -1);
				fromTime = cal.getTimeInMillis();
			}
			report = DiskSpaceHandler.getMemoryUsageReport(fromTime, toTime, isMonthlyReport);

			graphData.put("repData", formatAsHighchartsColumns(report, sizeUnit));
			graphData.put("gtype", "line");
			graphData.put("isDateTime", true);
			graphData.put("axis_title", rb.getString("ads.diskspace.size")+" ("+rb.getString(sizeUnit)+")");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return graphData;
	}

	/**
	 * Turns report rows into column arrays, each starting with its series label followed by one
	 * value per row. For example, two rows give a date column of "Date", t1, t2. An empty report
	 * gives an empty array.
	 */
	public static JSONArray formatAsHighchartsColumns(JSONArray report, String sizeUnit) {
		JSONArray cols = new JSONArray();

		DecimalFormat decFormatter = new DecimalFormat("#0.00");
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();

			if (report.length() > 0) {
				JSONArray date = new JSONArray().put("Date");
				JSONArray db = new JSONArray().put(rb.getString("o365.admin.disk_space_alerts.report.database"));
				JSONArray rootFolder = new JSONArray().put(rb.getString("o365.admin.disk_space_alerts.report.product_root_folder"));
				JSONArray es = new JSONArray().put(rb.getString("o365.admin.disk_space_alerts.report.elasticsearch"));

				// The MB key divides by 1048576; any other unit divides by 1073741824. For
				// example, a DB_SIZE of 3221225472 with a non-MB unit becomes "3.00".
				double divisor = 1024 * 1024 * (sizeUnit.equals("ads.diskspace.size_unit.mb") ? 1D : 1024D);
				for (int i = 0; i < report.length(); i++) {

					JSONObject rowData = report.getJSONObject(i);
					date.put(rowData.getLong("MONITOR_DATE"));
					db.put(decFormatter.format(rowData.getDouble("DB_SIZE") / divisor));
					// Rows without ES_SIZE add the number 0, while other cells hold strings
					// formatted to two decimals.
					es.put( rowData.has("ES_SIZE") ?decFormatter.format(rowData.getDouble("ES_SIZE") / divisor) : 0 );
					rootFolder.put(decFormatter.format(rowData.getDouble("ROOT_FOLDER_SIZE") / divisor));
				}
				cols.put(date);
				cols.put(db);
				cols.put(rootFolder);
				// The index column is always built but is added only when indexing is enabled, so
				// the chart has three or four series.
				if (ProductHandler.isESEnabled) {
					cols.put(es);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return cols;
	}

	/**
	 * Before index initialization completes, only NAME and a not-ready message in CUSTOMIZED_SIZE
	 * are returned, with no SIZE or CONTENT_SPLIT. Unlike the database and folder breakdowns, rows
	 * with zero size are kept here.
	 */
	public static JSONObject getESDetails(Long userId){
		JSONObject esDetail = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			esDetail.put("NAME", rb.getString("o365.common.text.elasticsearch"));

			if(!ProductHandler.isESInitCompleted){
				esDetail.put("CUSTOMIZED_SIZE", rb.getString("o365.admin.disk_space_alerts.es_not_ready"));
				return esDetail;
			}
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);

			JSONObject split = new JSONObject();
			// Values are comma-joined wildcard patterns from getIndexPattern, while alert data
			// uses one fixed pattern.
			split.put("o365.admin.disk_space_alerts.report.audit_data", getIndexPattern(AUDIT_MODULE));
			split.put("o365.admin.disk_space_alerts.report.alert_data", "o365alertmessages*");
			split.put("o365.admin.disk_space_alerts.report.security_data",getIndexPattern(SECURITY_MODULE));

			JSONObject details = DiskSpaceHandler.getESDetails(split);

			esDetail.put("NAME", rb.getString("o365.common.text.elasticsearch"));
			long esSize = details.getLong("ALL_INDICES_SIZE");
			esDetail.put("SIZE", esSize);
			esDetail.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(esSize));

			JSONArray contentSplit = new JSONArray();
			// Keys are iterated in the JSONObject's own order, so row order is not fixed.
			Iterator it = details.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				if(key.equalsIgnoreCase("ALL_INDICES_SIZE")){
					continue;
				}
				long sizeInBytes = details.getLong(key);
				JSONObject temp = new JSONObject();
				temp.put("NAME", rb.getString(key));

				if (key.equals("o365.admin.disk_space_alerts.report.audit_data") ) {
					temp.put("ACTION", "archive");
					if (!authObject.lhsMenus.contains("ARCHIVE_SETTINGS") && authObject.isSuperAdmin == false) {
						temp.put("ACTION", "redirectToArchiveHelpDoc");
					}
					temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.archive"));
				}
				if (key.equals("o365.admin.disk_space_alerts.report.alert_data")) {
					temp.put("ACTION", "deleteAlerts");
					// The alert action falls back to the help document unless the user has the
					// ALERT_PROFILES menu or is the default admin.
					if (!authObject.lhsMenus.contains("ALERT_PROFILES") && authObject.isDefaultAdmin == false) {
						temp.put("ACTION", "redirectToDeleteAlertsHelpDoc");
					}
					temp.put("ACTION_TEXT", rb.getString("o365.admin.disk_space_alerts.report.delete_alerts"));
				}else if (key.equals("OTHER_INDICES_SIZE")) {
					temp.put("NAME", rb.getString("o365.common.tab_name.others"));
				}
				temp.put("SIZE", sizeInBytes);

				temp.put("CUSTOMIZED_SIZE", DiskSpaceHandler.getCustomizedSize(sizeInBytes));
				contentSplit.put(temp);
			}
			esDetail.put("CONTENT_SPLIT", contentSplit);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return esDetail;
	}

	/**
	 * Reads the O365ESIndices rows for one module and appends "*" to each INDEX_NAME, so a name
	 * "x" matches every index starting with "x". On any exception it logs and returns null rather
	 * than a list.
	 */
	private static List<String> getIndices(int module) {
		try {
			List<String> indices = new ArrayList<>();
			DataObject dObj = CommonUtil.getPersistenceLite().get("O365ESIndices", new Criteria(Column.getColumn("O365ESIndices", "MODULE"), module, QueryConstants.EQUAL));
			Iterator it = dObj.getRows("O365ESIndices");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				indices.add(row.get("INDEX_NAME").toString() + "*");
			}
			return indices;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Joins the patterns with commas, so rows "a" and "b" give "a*,b*". StringUtils.join returns
	 * null for a null list.
	 */
	public static String getIndexPattern(int module) {
		return StringUtils.join(getIndices(module), ",");
	}
	
	/**
	 * Array form of the same patterns, used for the alert task's audit macro.
	 */
	private static JSONArray getIndexPatternAsArray(int module) {
		return new JSONArray(getIndices(module));
	}
}
