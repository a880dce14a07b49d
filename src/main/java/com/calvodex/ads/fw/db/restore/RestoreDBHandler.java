/*
 * Lists, starts and records database restores from zip backups, and also serves as the entry point
 * of a separate restore process. restoreBackup checks the request, copies a backup from a shared
 * path into the temp directory if needed, and adds a shutdown hook that runs restoreDB.bat; it
 * then stops the wrapper so the hook fires. The audit table is cached in a static array, copied to
 * a JSON file in conf, and read back by updateLastRestoreStatus to carry status and audit rows
 * into the database after the restore. Backup listings are cached per directory and served a page
 * at a time.
 */
package com.calvodex.ads.fw.db.restore;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.RestoreDB;
import com.adventnet.mfw.ServerInterface;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.db.backup.AutoBackupHandler;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.onpremise.util.ProcessUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.fw.util.WrapperUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreDBHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * The existence of this file is the signal checkLastRestoreStatus and updateLastRestoreStatus
	 * use to decide that a restore audit is still pending.
	 */
	private static String auditFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "RestoreAuditTableData.json";
	/**
	 * Caches the scanned backup list for each URL-decoded directory, so paging and sort requests
	 * reuse one scan instead of listing the directory again.
	 */
	private static HashMap<String,JSONArray> backupDataMap = new HashMap<String, JSONArray>(); 
	/**
	 * Lazy cache of the audit table; an empty array means it is reloaded on the next read, so
	 * resetAuditData forces a fresh load.
	 */
	private static JSONArray auditData = new JSONArray();
	/**
	 * The flag is args[3] == 1 when a fourth argument exists, otherwise args[1] equal to "1".
	 * Example: [src, "-p", pwd, "0"] gives false, so the trailing flag is dropped and the
	 * remaining three arguments go to RestoreDB.main.
	 */
	public static void main(String[] args) {

		try {
			boolean isProductStartRequired = false;
			if(args.length > 3 && args[3] != null && Integer.valueOf(args[3]) == 1) {
				isProductStartRequired = true;
			}else if(args[1].equals("1")) {
				isProductStartRequired = true;
			}

			if(!isProductStartRequired) {
				// The last argument is the product-start flag itself, removed so RestoreDB.main
				// sees only its own arguments.
				args = Arrays.copyOf(args, (args.length - 1));
				RestoreDB.main(args);
			}else {
				try {
					LoggerUtil.initLog("restore");
					Starter.loadSystemProperties();
					ServerInterface server = Starter.getNewServerClassInstance();
					Starter.initializeDiskSpaceMonitor();
					String src = args[0];
					String password = null;
					// A password is taken only when the second argument is "-p"; otherwise null is
					// passed to restoreDB.
					if(args[1].equals("-p")) {
						password = args[2];
					}	
					server.restoreDB(src, password);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while restoring backup: ", e);
				}finally {
					Starter.shutDownDiskSpaceMonitor();
					String params = "-c";
					String serviceFile = System.getProperty("server.home") + File.separator + "bin" + File.separator + "wrapper.service";
					if(new File(serviceFile).exists()){
						params = "-t";
						FileUtil.deleteFile(serviceFile);
					}
					ProcessUtil.execute(true, "runAsAdmin.bat",params);				
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while restoring backup: ", e);
		}finally {
			// The process always exits with code 0, success or failure, so callers cannot tell the
			// outcome from the exit code.
			System.exit(0);
		}

	}

	/**
	 * The first entry of RESTORE_HISTORY is always this product's own history; each activated
	 * product then adds its remote history, and null or empty results are skipped. Any exception
	 * leaves a partially filled object.
	 */
	public static JSONObject getAllRestoreHistory(JSONObject dateFormat) {
		JSONObject restoreDetails = new JSONObject();
		try {
			JSONArray restoreHistory = new JSONArray();
			restoreHistory.put(RestoreDBHandler.getRestoreHistory(dateFormat));
			JSONArray productDetails = JSONUtil.getTableDataAsJSON("ADSProductDetails", null);
			for(int i=0; i<productDetails.length(); i++){
				Long productId = productDetails.getJSONObject(i).optLong("PRODUCT_ID");
				if(CommonUtil.isProductActivated(productId)) {
					JSONObject history = getIntegratedProductHistory(productId);
					if(history != null && !history.isEmpty()) {
						restoreHistory.put(history);
					}
				}
			}
			restoreDetails.put("RESTORE_HISTORY", restoreHistory);

			RestoreProcessor restoreProcessorImpl = ADSObjectBuilder.getInstance().getDBRestoreProcessorImpl();
			restoreDetails.put("isEnabledForMultipleUsers",restoreProcessorImpl.isEnabledForMultipleUsers());
		} catch (Exception e) {
			logger.log(Level.INFO, " ",e);
		}
		return restoreDetails;

	}

	/**
	 * Returns the local history for the same product, the remote history for an integrated
	 * product, an empty object for anything else, and null if an exception is thrown.
	 */
	public static JSONObject getRestoreHistory(Long productID, JSONObject dateFormat) {
		JSONObject history = new JSONObject();
		try {
			if(CommonUtil.isSameProduct(productID)) {
				history = getRestoreHistory(dateFormat);
			} else if(CommonUtil.isProductIntegrated(productID)) {
				history = getIntegratedProductHistory(productID);
			}
			return history;
		}catch(Exception e) {
			logger.log(Level.INFO, " ",e);
		}
		return null;
	}

	/**
	 * Returns null when the product has no GET_DB_RESTORE_DETAILS API. When the call cannot reach
	 * the product, a placeholder carrying the name, tag and COMP_NOT_AVAILABLE as the string
	 * "true" is returned in place of the response.
	 */
	private static  JSONObject getIntegratedProductHistory(long productID) {
		try {
			if(!RestAPIUtil.checkApiExists(productID, "GET_DB_RESTORE_DETAILS")) {
				return null;
			}
			JSONObject history = new JSONObject();
			Properties params = new Properties();
			RestAPI api = new RestAPI();
			api.execute(productID, "GET_DB_RESTORE_DETAILS", params);
			if(api.isCommunicationFailed()) {
				history = new JSONObject();
				history.put("PRODUCT_NAME",CommonUtil.getProductDisplayName(productID));
				history.put("TAG_NAME",CommonUtil.getProductTagName(productID));
				history.put("COMP_NOT_AVAILABLE","true");
			}else {
				history = api.getResponseJSON();
			}
			return history;
		}catch(Exception e) {
			logger.log(Level.INFO, " ",e);
		}
		return null;
	}

	/**
	 * Whatever entry sortJSONArray places first becomes LAST_RESTORE. getLong throws on an entry
	 * without RESTORE_STARTTIME, which ends the whole method in the catch and returns null.
	 */
	private static  JSONObject getRestoreHistory(JSONObject dateFormat) {
		JSONObject restoreHistory = new JSONObject();
		try{
			restoreHistory.put("PRODUCT_NAME", CommonUtil.getProductDisplayName());
			restoreHistory.put("TAG_NAME", CommonUtil.getProductTagName());
			JSONArray auditDataList = RestoreDBHandler.getAuditTable();
			JSONArray restoreDataList = new JSONArray();
			for(int i=0; i<auditDataList.length(); i++) {
				JSONObject auditData = auditDataList.getJSONObject(i);
				JSONObject restoreData = new JSONObject();
				restoreData.put("BACKUP_FILE", auditData.optString("BACKUP_FILE"));
				restoreData.put("BACKUP_SIZE", auditData.optString("BACKUP_SIZE"));
				Date date = new Date(auditData.getLong("RESTORE_STARTTIME"));
				String backupTime = TimeUtil.convertToTimeZone(TimeUtil.getConfiguredTimeZone(), date, dateFormat);
				restoreData.put("RESTORE_TIME", backupTime);
				restoreData.put("INITIATED_BY", auditData.optString("INITIATED_BY"));
				String status = getRestoreStatus(auditData);
				restoreData.put("STATUS", status);
				if(i == 0) {
					restoreHistory.put("LAST_RESTORE", restoreData);
				}
				restoreDataList.put(restoreData);
			}
			restoreHistory.put("AUDIT_HISTORY", restoreDataList);
			// backupData uses the key BACKUP_LOCATION, so it can be passed straight to
			// retrieveBackupFilesFromLocation, which also writes BACKUP_LENGTH into it for
			// AVAILABLE_BACKUPS.
			JSONObject backupData = getBackupData();
			JSONArray backupFiles = retrieveBackupFilesFromLocation(backupData, dateFormat);
			backupData.put("BACKUP_FILES", backupFiles);
			// The stored share password is used only to build the listing and is removed before
			// the object goes into the response.
			backupData.remove("PASSWORD");
			restoreHistory.put("AVAILABLE_BACKUPS", backupData.optInt("BACKUP_LENGTH"));
			restoreHistory.put("BACKUP_DATA", backupData);
			return restoreHistory;
		} catch(Exception ex) {
			logger.log(Level.INFO, "", ex);
		}
		return null;
	}

	/**
	 * Reads the first ADSBackupDB row. Logon name and password are added only when a logon name is
	 * set, and the location type key depends on whether the location is a UNC path.
	 */
	private static JSONObject getBackupData(){
		JSONObject backupData = new JSONObject();
		try{
			JSONObject backupTableData = JSONUtil.getTableFirstRowASJSON("ADSBackupDB", null);
			backupTableData = BackupDBUtil.replaceBackupLocationRegex(backupTableData);
			String backupDir = backupTableData.optString("LOCATION");
			String locationType = (BackupDBUtil.isValidUNCPath(backupDir)) ? "ads.admin.dbrestore.settings.shared" : "ads.admin.dbrestore.settings.local";
			backupData.put("BACKUP_LOCATION", backupDir);
			backupData.put("BACKUP_LOCATION_TYPE", locationType);
			if(!backupTableData.optString("LOGON_NAME").isEmpty()) {
				backupData.put("LOGON_NAME", backupTableData.optString("LOGON_NAME"));
				backupData.put("PASSWORD", backupTableData.optString("PASSWORD"));
			}
		} catch(Exception ex) {
			logger.log(Level.INFO, "", ex);
		}
		return backupData;
	}

	/**
	 * Entries without STATUS get the no-data key. Stored statuses are mapped by getI18NKey, where
	 * 1, 2 and 3 mean success, failed and initiated, and any other code gives null.
	 */
	private static String getRestoreStatus(JSONObject auditData) {
		String status =  "ads.admin.autobackup.status.nodata";
		if(auditData.has("STATUS")) {
			status = getI18NKey(auditData.getInt("STATUS"));
		}
		return status;
	}

	private static String getI18NKey(int status) {

		switch(status) {
		case 1:
			return "ads.admin.dbrestore.status.success";
		case 2:
			return "ads.admin.dbrestore.status.failed";
		case 3:
			return "ads.admin.dbrestore.status.initiated";
		}
		return null;

	}

	/**
	 * Loads the table only while the cache is empty, so an empty table is queried again on every
	 * call. On error it returns whatever the cache holds.
	 */
	private static JSONArray getAuditTable() {
		try {
			if(auditData.isEmpty()){
				auditData = JSONUtil.getTableDataAsJSON("ADSRestoreDBAudit", null);
				auditData = JSONUtil.sortJSONArray(auditData, "RESTORE_STARTTIME");
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Error in getting audit values from DB.", e);
		}
		return auditData;
	}

	/**
	 * Writes the current audit list to auditFile, replacing any earlier contents; the file is
	 * closed in finally even if the write fails.
	 */
	public static void backupAuditDataAsJSON() {
		FileWriter file = null;
		try {
			file = new FileWriter(auditFile);
			file.write(getAuditTable().toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in setting audit values into JSON file", e);
		} finally {
			try {
				if(file != null) {
					file.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, " ", e);
			}
		}
	}
	/**
	 * Inserts a new audit row stamped with the current time. FILE_SIZE from the input is stored in
	 * BACKUP_SIZE, and a missing STATUS is stored as 0. The cache is then cleared so the next read
	 * includes the new row.
	 */
	public static void setAuditTable(JSONObject configuration) {

		try {
			DataObject symParamDO = CommonUtil.getPersistence().constructDataObject();
			Row symParamRow = new Row("ADSRestoreDBAudit");
			symParamRow.set("BACKUP_FILE", configuration.optString("BACKUP_FILE"));
			symParamRow.set("BACKUP_SIZE", configuration.optString("FILE_SIZE"));
			symParamRow.set("INITIATED_BY", configuration.optString("INITIATED_BY"));
			symParamRow.set("RESTORE_STARTTIME", System.currentTimeMillis());
			symParamRow.set("STATUS", configuration.optInt("STATUS"));
			JSONObject dbType = new JSONObject();
			dbType.put("IS_BUNDLED", DBUtil.isBuiltInDB());
			dbType.put("DB_NAME", AutoBackupHandler.getDBName());
			symParamRow.set("DB_TYPE", dbType.toString());
			String dbVersion = RelationalAPI.getInstance().getDBAdapter().getDBInitializer().getVersion();
			symParamRow.set("DB_VERSION", dbVersion);
			symParamDO.addRow(symParamRow);
			CommonUtil.getPersistence().update(symParamDO);
			resetAuditData();
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in updating audit values into DB.", e);
		}
	}

	private static void resetAuditData(){
		auditData = new JSONArray();
	}
	/**
	 * Does something only when a pending audit file exists, and leaves the follow-up work to the
	 * configured processor's postRestore.
	 */
	public static void checkLastRestoreStatus() {
		try {
			if(new File(auditFile).exists()){
				RestoreProcessor restoreProcessorImpl = ADSObjectBuilder.getInstance().getDBRestoreProcessorImpl();
				restoreProcessorImpl.postRestore();
			}

		}catch(Exception e) {
			logger.log(Level.INFO, " ",e);
		}
	}
	/**
	 * Updates the pending audit file and, if asked, merges it into the database. An empty or
	 * unreadable file ends in the catch, which logs only the message.
	 */
	public static void updateLastRestoreStatus(int status, boolean updateToDB) {

		FileWriter file = null;
		try {
			if(new File(auditFile).exists()){
				String fileContent = com.calvodex.ads.fw.common.util.FileUtil.getFileContent(new File(auditFile),null);
				if(fileContent != null) {
					JSONArray auditDetails = new JSONArray(fileContent);
					// Only an initiated entry (status 3) at index 0 is overwritten; the new status
					// is stored as a string, which optInt still reads back as a number.
					if(auditDetails.optJSONObject(0).optInt("STATUS") == 3) {
						auditDetails.optJSONObject(0).put("STATUS", Integer.toString(status));
						file = new FileWriter(auditFile);
						file.write(auditDetails.toString());
						file.close();
					}
					if(updateToDB) {
						// criteriaCheckTime stays 0 when the table has no rows, so every entry in
						// the file is then added.
						Long criteriaCheckTime = 0L;
						Row row = DBUtil.getFirstRow("ADSRestoreDBAudit", "RESTORE_STARTTIME", null, false);
						if(row != null){
							criteriaCheckTime = (Long)row.get("RESTORE_STARTTIME");
						}
						// If the row found is still marked initiated, it is set to failed (2) by
						// matching its RESTORE_STARTTIME.
						if(row != null && (int)row.get("STATUS") == 3){
							Criteria criteria = new Criteria(Column.getColumn("ADSRestoreDBAudit", "RESTORE_STARTTIME"), criteriaCheckTime, 0);
							DBUtil.updateColumn("ADSRestoreDBAudit", criteria, "STATUS", String.valueOf(2));
						}
						for (int i = 0; i < auditDetails.length(); i++) {
							JSONObject auditDetail = auditDetails.optJSONObject(i);
							// Only entries newer than that database row are inserted, to avoid
							// duplicates. Example: database time 1000 and file times 1500, 1000,
							// 800 insert only 1500.
							if(auditDetail.optLong("RESTORE_STARTTIME") > criteriaCheckTime) {
								DBUtil.addRow("ADSRestoreDBAudit", auditDetail);
							}	
						}
						// After merging, the cache is cleared, the audit file deleted so the merge
						// does not repeat, and the temp copy of the backup named by the first
						// entry removed.
						resetAuditData();
						FileUtil.deleteFile(auditFile);
						String backupFile = FilenameUtils.getName(auditDetails.optJSONObject(0).optString("BACKUP_FILE"));
						String tempBackupFile = CommonUtil.getTempDir() + File.separator + backupFile;
						FileUtil.deleteFile(tempBackupFile);
					}
				}
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Error in updating last restore audit status" + e.getMessage());
		}finally {
			try {
				if(file != null) {
					file.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, " ", e);
			}
		}
	}

	/**
	 * Returns the first cached audit entry, or an empty object when there is none; restoreBackup
	 * and getMETrackAudit test for that with length() > 0.
	 */
	private static JSONObject getLastRestoreDetails() {
		JSONObject lastRestoreDetails = new JSONObject();
		try {
			JSONArray auditData = getAuditTable();
			if(auditData.length() > 0) {
				lastRestoreDetails = auditData.getJSONObject(0);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error in getting last restore Details", ex);
		} 
		return lastRestoreDetails;
	}
	
	/**
	 * Only handles the current product; any other product gets an empty object. Location
	 * validation runs under the same condition that makes retrieveBackupFilesFromLocation rescan,
	 * so a new scan is always preceded by a check.
	 */
	public static JSONObject retrieveBackup(JSONObject params, JSONObject dateFormat) {
		JSONObject backupData = new JSONObject();
		try {
			String productName = params.optString("PRODUCT_NAME");
			if(CommonUtil.isSameProduct(productName)) {
				if(!BackupDBUtil.isDBSupported()){
					backupData.put("eSTATUS", BackupDBUtil.getErrorKey());
					return backupData;
				}

				String backupDir = URLDecoder.decode(params.optString("BACKUP_LOCATION"), "UTF-8");
				if(BackupDBUtil.isValidUNCPath(backupDir)) {
					// For the configured share, an empty password in the request is filled from
					// the stored settings, so the client need not send it again.
					JSONObject defaultBackupData = getBackupData();
					if(backupDir.equals(defaultBackupData.optString("BACKUP_LOCATION")) && params.optString("PASSWORD").isEmpty()) {
						params.put("PASSWORD", defaultBackupData.optString("PASSWORD"));
					}
				}

				if(!backupDataMap.containsKey(backupDir) || (!params.has("START_INDEX") && !params.has("IS_ASCENDING"))) {
					params.put("LOCATION", backupDir);
					params.put("checkDirectoryExists", true);
					if(!BackupDBUtil.isValidBackupLocation(params)){
						backupData.put("eSTATUS", BackupDBUtil.getErrorKey());;
						return backupData;
					}
				}

				// This call also sets BACKUP_LENGTH on params, which is read straight after for
				// AVAILABLE_BACKUPS.
				JSONArray backupFiles = retrieveBackupFilesFromLocation(params, dateFormat);
				backupData.put("BACKUP_FILES", backupFiles);
				backupData.put("AVAILABLE_BACKUPS", params.optInt("BACKUP_LENGTH"));
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error in retrieving backup files: ", ex);
		} 
		return backupData;
	}


	private static  JSONArray retrieveBackupFilesFromLocation(JSONObject params, JSONObject dateFormat) {
		JSONArray backupFilesList = new JSONArray();
		try{
			String backupDir = URLDecoder.decode(params.optString("BACKUP_LOCATION"), "UTF-8");
			// Rescans when the directory is not cached or when the request has neither START_INDEX
			// nor IS_ASCENDING, meaning a fresh listing rather than a page or sort of an existing
			// one.
			if(!backupDataMap.containsKey(backupDir) || (!params.has("START_INDEX") && !params.has("IS_ASCENDING"))) {

				if(backupDataMap.containsKey(backupDir)){
					backupDataMap.remove(backupDir);
				}
				JSONArray backupFiles = new JSONArray();
				JSONObject validateParams = com.calvodex.ads.fw.common.util.FileUtil.getZipValidateParams("BACKUP_FILE");
				// 2097152 is the fallback limit when the validation settings give no maxSize.
				long maxSize = validateParams.optLong("maxSize",2097152L);
				File[] listFiles = getAllZipFiles(backupDir);

				for(File listFile : listFiles) {
					try{
						JSONObject backupDetails = new JSONObject();
						String filePath = listFile.getCanonicalPath();
						boolean isValidfileExtension = com.calvodex.ads.fw.common.util.FileUtil.validateFileExtension(filePath,"ZIP_FILE","zip",maxSize,new String[]{BackUpRestoreHandler.archiveExtension});
						if(isValidfileExtension){
							long size = listFile.length();
							// Non-empty files under 1 KB are rounded up to 1 KB and sizes are
							// truncated by integer division. Example: 500 bytes gives "1 KB";
							// 5,000,000 bytes gives 4882 KB, which is at least 1024, so "4 MB".
							size = size == 0 ? 0 : size < 1024 ? 1024 : size;
							size = size / 1024;
							String fileSize = size + " KB";
							if (size >= 1024) {
								size = size / 1024;
								fileSize = size + " MB";
							}
							Date date = new Date(listFile.lastModified());
							String backupTime = TimeUtil.convertToTimeZone(TimeUtil.getConfiguredTimeZone(), date, dateFormat);
							backupDetails.put("FILE_NAME",listFile.getName());
							backupDetails.put("BACKUP_TIME", backupTime);
							backupDetails.put("FILE_SIZE",fileSize);
							backupFiles.put(backupDetails);
						}
					}
					catch(Exception e) {
						logger.log(Level.FINE, " ",e);
					}
				}
				backupDataMap.put(backupDir, backupFiles);
			}
			JSONArray backupListArray  = backupDataMap.get(backupDir);
			boolean isAscending = params.optBoolean("IS_ASCENDING",true);
			// Sorts the cached array in place, so the cache keeps the order of the latest request;
			// ascending is the default.
			JSONUtil.sortStringArray(backupListArray, "FILE_NAME", isAscending);
			params.put("BACKUP_LENGTH",backupListArray.length());
			// START_INDEX is 1-based and inclusive, defaulting to 1; END_INDEX defaults to 25 and
			// is clamped to the list size. Example: 30 files with the defaults return array
			// entries 0 to 24.
			int startIndex = params.optInt("START_INDEX",1);
			int endIndex = params.optInt("END_INDEX",25);
			int searchCount = 0;
			if(endIndex > params.optInt("BACKUP_LENGTH")) {
				endIndex = params.optInt("BACKUP_LENGTH");
			}
			// The search is case-insensitive and only looks inside the current page window, not
			// the whole list.
			String searchContent = params.optString("SEARCH_KEY");
			for(; startIndex <= endIndex; startIndex++) {
				JSONObject backupFile = backupListArray.optJSONObject(startIndex-1);
				String fileName = backupFile.optString("FILE_NAME");
				if(searchContent.equals("")){
					backupFilesList.put(backupFile);
				} else if(fileName.toLowerCase().contains(searchContent.toLowerCase())) {
					backupFilesList.put(backupFile);
					searchCount++;
				}
			}

			// BACKUP_LENGTH becomes the match count only when something matched; zero matches keep
			// the full length.
			if(searchCount != 0) {
				params.put("BACKUP_LENGTH",searchCount);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error in retrieving backup files: ", ex);
		}
		return backupFilesList;
	}

	/**
	 * Matches names whose lower-cased form ends with the archive extension. A missing or
	 * unreadable directory gives an empty array rather than null.
	 */
	private static File[] getAllZipFiles(String backupDir){
		File[] listFiles = null;

		File directory = new File(backupDir);
		if(directory.exists()){
			listFiles = directory.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir,String name){
					return name.toLowerCase().endsWith(BackUpRestoreHandler.archiveExtension);
				}
			});
		}
		return listFiles != null ? listFiles:new File[0];
	}

	/**
	 * The checks run in order: another product returns an empty result; HA enabled, a default
	 * database URL containing database.windows.net, or a last audit still initiated each return an
	 * error key.
	 */
	public static JSONObject restoreBackup(JSONObject params, JSONObject dateFormat) {
		JSONObject result = new JSONObject();
		try {
			String productName = params.optString("PRODUCT_NAME");
			if(!CommonUtil.isSameProduct(productName)) {
				return result;
			}
			if(HAHandler.isHAEnabled()) {
				result.put("eSTATUS", "ads.admin.dbrestore.status.ha_enabled");
				return result;
			}
			if(CommonUtil.isSameProduct(CommonUtil.getProductId())  && PersistenceInitializer.getDefaultDBProps().getProperty("url").contains("database.windows.net")) {
				logger.log(Level.INFO, "We do not support restore operation for Azure SQL DB.");
				result.put("eSTATUS", "ads.admin.dbrestore.status.azure_not_supported");
				return result;
			}
			JSONObject lastAuditDetails = getLastRestoreDetails();
			if(lastAuditDetails.length() > 0 && lastAuditDetails.optInt("STATUS") == 3) {
				result.put("eSTATUS", "ads.admin.dbrestore.status.restore_running");
				return result;
			}
			String backupDir = URLDecoder.decode(params.optString("BACKUP_LOCATION"), "UTF-8");
			// The location is joined to the file name with a backslash, so one is added if the
			// location does not already end with it.
			if(!backupDir.endsWith("\\")) {
				backupDir = backupDir + "\\";
			}
			String backupFileToRestore = StrUtil.decodeURIComponent(params.optString("BACKUP_FILE"));
			String backupFile = backupDir + backupFileToRestore;
			String tempBackupFile = CommonUtil.getTempDir() + File.separator + backupFileToRestore;
			// The name must have no path parts and must resolve directly inside both the backup
			// and temp directories. Example: "..\\x.zip" differs from its base name "x.zip" and is
			// rejected with an empty result.
			if(!backupFileToRestore.equals(FilenameUtils.getName(backupFileToRestore))
					|| !isFileInDirectory(new File(backupDir), new File(backupFile))
					|| !isFileInDirectory(new File(CommonUtil.getTempDir()), new File(tempBackupFile))) {
				logger.log(Level.INFO, "Invalid backup file name: " + backupFileToRestore);
				return result;
			}
			// A backup on a UNC share is copied to the temp directory and restored from there; a
			// local backup is restored in place.
			if(BackupDBUtil.isValidUNCPath(backupDir)) {
				FileUtils.copyFile(new File(backupFile), new File(tempBackupFile));
				params.put("BACKUP_LOCATION", tempBackupFile);
			}else {
				params.put("BACKUP_LOCATION", backupFile);
			}
			params.put("BACKUP_FILE", backupFile);
			// Status 3 marks the request as initiated, which is also the value the running-restore
			// check above looks for.
			params.put("STATUS", 3);
			
			RestoreProcessor restoreProcessorImpl = ADSObjectBuilder.getInstance().getDBRestoreProcessorImpl();
			JSONObject backupCheck = restoreProcessorImpl.checkBackupFileToRestore(params);
			if(!backupCheck.has("eSTATUS")) {
				restoreProcessorImpl.preRestore(params);
				JSONObject lastRestoreData = new JSONObject();
				// Read after preRestore; if no audit entry has RESTORE_STARTTIME, getLong throws
				// and the catch returns before the hook is added or the wrapper stopped.
				JSONObject auditDetails = getLastRestoreDetails();
				lastRestoreData.put("BACKUP_FILE", auditDetails.optString("BACKUP_FILE"));
				lastRestoreData.put("BACKUP_SIZE", auditDetails.optString("BACKUP_SIZE"));
				Date date = new Date(auditDetails.getLong("RESTORE_STARTTIME"));
				String backupTime = TimeUtil.convertToTimeZone(TimeUtil.getConfiguredTimeZone(), date, dateFormat);
				lastRestoreData.put("RESTORE_TIME", backupTime);
				lastRestoreData.put("INITIATED_BY", auditDetails.optString("INITIATED_BY"));
				String status = getRestoreStatus(auditDetails);
				lastRestoreData.put("STATUS", status);
				result.put("LAST_RESTORE", lastRestoreData);
				List<String> commandList = new ArrayList<String>();
				commandList.add("restoreDB.bat");
				commandList.add("RESTART");
				commandList.add(params.optString("BACKUP_LOCATION"));
				if(backupCheck.has("BACKUP_PASSWORD")) {
					commandList.add("-p");
					commandList.add(backupCheck.optString("BACKUP_PASSWORD"));
				}
				// The restore command runs as a shutdown hook, so it starts only once stopWrapper
				// brings the JVM down.
				RestoreThread restore = new RestoreThread(commandList);
				Runtime.getRuntime().addShutdownHook(restore);
				System.setProperty("skipDownTimeAlarm", "true");
				WrapperUtil.stopWrapper(false);
				result.put("sSTATUS","Success");
			}
			else {
				result.put("eSTATUS", backupCheck.get("eSTATUS"));
				// On a failed check the temp copy is deleted, so a rejected shared backup leaves
				// no copy behind.
				FileUtil.deleteFile(tempBackupFile);
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error in restoring backup: ", ex);
		}
		return result;
	}

	/**
	 * Compares canonical paths, so only direct children pass; a file in a subfolder, or one
	 * reached through "..", fails.
	 */
	private static boolean isFileInDirectory(File directory, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(directory.getCanonicalFile());
	}

	/**
	 * Returns "NA" when there is no audit entry, otherwise a JSON string with the last restore's
	 * time, size, status key and database details.
	 */
	public static String getMETrackAudit() {
		String auditData = "NA";
		try {
			JSONObject lastRestoreDetails = getLastRestoreDetails();
			if(lastRestoreDetails.length() > 0) {
				JSONObject auditDetails = new JSONObject();
				auditDetails.put("RESTORE_TIME", lastRestoreDetails.optLong("RESTORE_STARTTIME"));
				auditDetails.put("FILE_SIZE", lastRestoreDetails.optString("BACKUP_SIZE"));
				auditDetails.put("STATUS", getRestoreStatus(lastRestoreDetails));
				auditDetails.put("DB_TYPE", lastRestoreDetails.optString("DB_TYPE"));
				auditDetails.put("DB_VERSION", lastRestoreDetails.optString("DB_VERSION"));
				auditData = auditDetails.toString();
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error in getting db restore ME audit: ", ex);
		}
		return auditData;
	}

	/**
	 * Runs the given command from the bin directory when started; restoreBackup adds it as a
	 * shutdown hook, so it runs during JVM shutdown and only logs any failure.
	 */
	public static class RestoreThread extends Thread {

		private List<String> commandList = new ArrayList<String>();
		
		public RestoreThread(List<String> commandList) {
			this.commandList = commandList;
		}
		
		public void run() {
			try {
				ProcessUtil.executeFromBin(commandList);
			} catch (Exception e) {
				logger.log(Level.INFO," ",e);
			}
		}
	}
}
