/*
 * Static database helpers for a file tamper detection feature. They read and write per-product
 * settings in FwFileTamperDetectionParams, build lookups and JSON listings from the whitelisted,
 * monitored and secondary whitelist tables, record scan results in FwFileTamperDetectionAudit, and
 * sum that audit table up as a JSON string. Each method catches and logs its own exceptions, so
 * callers get an empty, partial or null result instead of an error. Listings add the canonical
 * form of the server.home system property in front of the relative FILE_PATH kept in the tables,
 * and getAuditDetails strips that prefix off again.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileTamperDetectionHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Read once when the class loads. Every displayed path and the existence check in
	 * postCustomFileAction are resolved against this value.
	 */
	private static String baseDirectory = System.getProperty("server.home");
	
	/**
	 * Adds one audit row per entry in files. The try wraps the whole loop, so the first failing
	 * entry stops it and no later entries are written.
	 */
	protected static void updateTamperedAuditTable(JSONArray files, boolean isTamperedFile) {
		try {
			for (int i = 0; i < files.length(); i++) {
				JSONObject fileDetails = files.getJSONObject(i);
				JSONObject rowDataAsJSON = new JSONObject();
				// optString with a null default plus org.json put with a null value removes the
				// key, so a missing field leaves that column out of the row.
				rowDataAsJSON.put("FILE_NAME", fileDetails.optString("FILE_NAME", null));
				rowDataAsJSON.put("FILE_PATH", fileDetails.optString("FILE_PATH", null));
				rowDataAsJSON.put("FILE_SIZE", fileDetails.optString("FILE_SIZE", null));
				rowDataAsJSON.put("IS_TAMPERED", isTamperedFile);
				// Only tampered entries carry checksums and a real custom flag. Entries that are
				// not tampered are always recorded with IS_CUSTOM_FILE true.
				if (isTamperedFile) {
					rowDataAsJSON.put("TAMPERED_CHECKSUM", fileDetails.optString("CURRENT_CHECKSUM", null));
					rowDataAsJSON.put("EXPECTED_CHECKSUM", fileDetails.optString("EXPECTED_CHECKSUM", null));
					rowDataAsJSON.put("IS_CUSTOM_FILE", fileDetails.optBoolean("IS_CUSTOM_FILE"));
				}
				else {
					rowDataAsJSON.put("IS_CUSTOM_FILE", true);
				}
				// A value of zero means no scan time is known. In that case SCANNED_TIME is left
				// out of the row.
				if (FileTamperDetectionUtil.getLastScannedMillis() != 0) {
					rowDataAsJSON.put("SCANNED_TIME", FileTamperDetectionUtil.getLastScannedMillis());
				}
				DBUtil.addRow("FwFileTamperDetectionAudit", rowDataAsJSON);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Error in updating audit values into DB", e);
		}
	}
	
	/**
	 * Returns every PARAM_NAME/PARAM_VALUE pair for the current product as one JSON object. If a
	 * name appears twice, the later row overwrites the earlier one. On any error the pairs
	 * gathered so far are returned.
	 */
	protected static JSONObject getFileTamperDetectionParams() {
		JSONObject params = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
			Iterator rows = DBUtil.getRows("FwFileTamperDetectionParams", criteria);
			if (rows != null) {
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					params.put((String) row.get("PARAM_NAME"), (Object) row.get("PARAM_VALUE"));
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return params;
	}
	
	/**
	 * Matches rows by PARAM_NAME alone. The readers in this class also filter on PRODUCT_ID, but
	 * this method does not. Errors are logged and the update is skipped.
	 */
	protected static void setFileTamperDetectionParams(String paramName, String paramValue) {
		try {
			JSONObject rowDataAsJSON = new JSONObject();
			rowDataAsJSON.put("PARAM_VALUE", paramValue);
			Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
			DBUtil.updateRow("FwFileTamperDetectionParams", criteria, rowDataAsJSON);
		}
		catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Maps each scan-enabled whitelisted file to its stored checksum. The key is FILE_PATH, a
	 * separator and FILE_NAME, passed through File. For example "/conf" and "a.xml" give
	 * "/conf/a.xml" on Unix. Duplicate keys keep the last row's checksum.
	 */
	protected static Map<String, String> getWhitelistedFilesMap() throws Exception{
		Map<String, String> whitelistedFiles = new HashMap<String, String>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_SCAN_ENABLED"), true, QueryConstants.EQUAL);
			Iterator rows = DBUtil.getRows("FwFileTamperDetectionWhitelistedFiles", criteria);
			if (rows != null) {
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					whitelistedFiles.put(new File(row.get("FILE_PATH").toString()+File.separator+row.get("FILE_NAME").toString()).toString(), row.get("CHECKSUM").toString());
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in getWhitelistedFilesMap()", e);
		}
		return whitelistedFiles;
	}
	
	/**
	 * Same lookup as the one-argument form, read through DBUtil rather than the persistence
	 * object.
	 */
	protected static Map<String, Long> getWhitelistedFileIdMap() throws Exception{
		return getWhitelistedFileIdMap(false);
	}
	
	/**
	 * Builds the same path keys as getWhitelistedFilesMap, mapped to FILE_ID instead of the
	 * checksum. isStandalonePersistence decides whether rows come straight from the persistence
	 * object or through DBUtil.
	 */
	protected static Map<String, Long> getWhitelistedFileIdMap(boolean isStandalonePersistence) throws Exception{
		Map<String, Long> whitelistedFileId = new HashMap<String, Long>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_SCAN_ENABLED"), true, QueryConstants.EQUAL);
			Iterator rows = null;
			if (isStandalonePersistence) {
				DataObject dataObj = CommonUtil.getPersistence().get("FwFileTamperDetectionWhitelistedFiles", criteria);
				rows = dataObj.getRows("FwFileTamperDetectionWhitelistedFiles");
			}
			else {
				rows = DBUtil.getRows("FwFileTamperDetectionWhitelistedFiles", criteria);
			}
			
			if (rows != null) {
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					whitelistedFileId.put(new File(row.get("FILE_PATH").toString()+File.separator+row.get("FILE_NAME").toString()).toString(), (Long) row.get("FILE_ID"));
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in getWhitelistedFileIdMap()", e);
		}
		return whitelistedFileId;
	}
	
	/**
	 * Lists whitelisted rows marked custom with scanning turned off. Each row becomes a JSON
	 * object with its id, name, absolute path, size and extension.
	 */
	protected static JSONArray getNewFiles() throws Exception{
		JSONArray newFiles = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_CUSTOM_FILE"), true, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_SCAN_ENABLED"), false, QueryConstants.EQUAL));
			Iterator rows = DBUtil.getRows("FwFileTamperDetectionWhitelistedFiles", criteria);
			int i = 0;
			if (rows != null) {
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					JSONObject newFile = new JSONObject();
					newFile.put("FILE_ID", (Long) row.get("FILE_ID"));
					newFile.put("FILE_NAME", row.get("FILE_NAME").toString());
					// The base path and FILE_PATH are joined with no separator, so stored paths
					// must start with one. For example base "/opt/app" and "/conf" give
					// "/opt/app/conf".
					newFile.put("FILE_PATH", new File(baseDirectory).getCanonicalPath() + row.get("FILE_PATH").toString());
					newFile.put("FILE_SIZE", row.get("FILE_SIZE").toString());
					newFile.put("FILE_TYPE", getFileExtension(row.get("FILE_NAME").toString()));
					newFiles.put(i, newFile);
					i++;
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in getNewFiles()", e);
		} 
		return newFiles;
	}
	
	/**
	 * For each monitored row flagged tampered, runs one extra query to fetch the whitelisted row
	 * with the same FILE_ID. It supplies name, path, type, expected checksum and custom flag.
	 */
	protected static JSONArray getTamperedFiles() throws Exception{
		JSONArray tamperedFiles = new JSONArray();
		try {
			Criteria monitorCriteria = new Criteria(Column.getColumn("FwFileTamperDetectionMonitoredFiles", "IS_TAMPERED"), true, QueryConstants.EQUAL);
			Iterator rows = DBUtil.getRows("FwFileTamperDetectionMonitoredFiles", monitorCriteria);
			int i = 0;
			if (rows != null) {
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					JSONObject tamperedFileDetails = new JSONObject();
					
					Criteria whitelistCriteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_ID"), (Long) row.get("FILE_ID"), QueryConstants.EQUAL);
					Row whitelistRow = DBUtil.getFirstRow("FwFileTamperDetectionWhitelistedFiles", whitelistCriteria);
					// If no whitelisted row matches, the entry holds only FILE_SIZE and
					// CURRENT_CHECKSUM.
					if (whitelistRow != null) {
						tamperedFileDetails.put("FILE_NAME", whitelistRow.get("FILE_NAME").toString());
						tamperedFileDetails.put("FILE_PATH", new File(baseDirectory).getCanonicalPath() + whitelistRow.get("FILE_PATH").toString());
						tamperedFileDetails.put("FILE_TYPE", getFileExtension(whitelistRow.get("FILE_NAME").toString()));
						tamperedFileDetails.put("EXPECTED_CHECKSUM", whitelistRow.get("CHECKSUM").toString());
						tamperedFileDetails.put("IS_CUSTOM_FILE", ((Boolean) whitelistRow.get("IS_CUSTOM_FILE")).booleanValue());
					}
					tamperedFileDetails.put("FILE_SIZE", row.get("CURRENT_FILE_SIZE").toString());
					ADSResourceBundle rb = I18N.getInstance().getBundle();
					String currentChecksum = (String) row.get("CURRENT_CHECKSUM");
					// A null CURRENT_CHECKSUM is replaced by a localised message from the resource
					// bundle, so the field is never empty in the output.
					if (currentChecksum != null) {
						tamperedFileDetails.put("CURRENT_CHECKSUM", currentChecksum);
					}else {
						tamperedFileDetails.put("CURRENT_CHECKSUM", rb.getString("ads.admin.product_settings.file_tamper_detection.info.checksum.access_block"));
					}
					tamperedFiles.put(i, tamperedFileDetails);
					i++;
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in getTamperedFiles()", e);
		} 
		return tamperedFiles;
	}
	
	/**
	 * Lists monitored rows that are not tampered. The size comes from the whitelisted row, not
	 * from CURRENT_FILE_SIZE. A monitored row with no whitelisted match adds an empty JSON object.
	 */
	protected static JSONArray getMonitoredFiles() throws Exception{
		JSONArray monitoredFiles = new JSONArray();
		try {
			Criteria monitorCriteria = new Criteria(Column.getColumn("FwFileTamperDetectionMonitoredFiles", "IS_TAMPERED"), false, QueryConstants.EQUAL);
			Iterator rows = DBUtil.getRows("FwFileTamperDetectionMonitoredFiles", monitorCriteria);
			int i = 0;
			if (rows != null) {
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					JSONObject monitoredFileDetails = new JSONObject();
					
					Criteria whitelistCriteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_ID"), (Long) row.get("FILE_ID"), QueryConstants.EQUAL);
					Row whitelistRow = DBUtil.getFirstRow("FwFileTamperDetectionWhitelistedFiles", whitelistCriteria);
					if (whitelistRow != null) {
						monitoredFileDetails.put("FILE_NAME", whitelistRow.get("FILE_NAME").toString());
						monitoredFileDetails.put("FILE_PATH", new File(baseDirectory).getCanonicalPath() + whitelistRow.get("FILE_PATH").toString());
						monitoredFileDetails.put("FILE_SIZE", whitelistRow.get("FILE_SIZE").toString());
						monitoredFileDetails.put("FILE_TYPE", getFileExtension(whitelistRow.get("FILE_NAME").toString()));
					}
					monitoredFiles.put(i, monitoredFileDetails);
					i++;
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in getMonitoredFiles()", e);
		} 
		return monitoredFiles;
	}
	
	/**
	 * Returns FILE_ID and CHECKSUM for every row of the secondary whitelist table, with no filter.
	 */
	protected static JSONArray getSecondaryWhitelistedFiles() throws Exception{
		JSONArray secondaryWhitelistedFiles = new JSONArray();
		try {
			Iterator rows = DBUtil.getRows("FwFileTamperDetectionSecondaryWhitelistedFiles", (Criteria) null);
			int i = 0;
			if (rows != null) {
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					JSONObject rowDetails = new JSONObject();
					rowDetails.put("FILE_ID", (Long) row.get("FILE_ID"));
					rowDetails.put("CHECKSUM", row.get("CHECKSUM").toString());
					secondaryWhitelistedFiles.put(i, rowDetails);
					i++;
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in getSecondaryWhitelistedFiles()", e);
		} 
		return secondaryWhitelistedFiles;
	}
	
	/**
	 * Stores name, relative path, size and checksum of a file under homeDir as a custom
	 * whitelisted row. homeDir is joined to filePath with no separator, so filePath must begin
	 * with one. If the file does not exist, nothing is written and no error is raised.
	 */
	public static void addDefaultWhitelistedFile(String homeDir, String filePath, String fileName) throws Exception{
		try {
			String fullFileName = filePath+File.separator+fileName;
			File inputFile = new File(homeDir+fullFileName);
			if(inputFile.exists())
			{
				JSONObject rowDataAsJSON = new JSONObject();
				rowDataAsJSON.put("FILE_NAME", fileName);
				rowDataAsJSON.put("FILE_PATH", filePath);
				rowDataAsJSON.put("FILE_SIZE", FileTamperDetectionUtil.getFileSize(homeDir, fullFileName));
				rowDataAsJSON.put("CHECKSUM", FileTamperDetectionUtil.getFileChecksum(homeDir, fullFileName));
				rowDataAsJSON.put("IS_CUSTOM_FILE", true);
				DBUtil.addRow("FwFileTamperDetectionWhitelistedFiles", rowDataAsJSON);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in addDefaultWhitelistedFile()", e);
		}
	}
	
	/**
	 * Keeps EXCLUDE_DIRECTORY_PATTERN as a pipe-separated list. Adding appends dir without
	 * checking for duplicates. Removing drops every entry equal to dir, ignoring case. For example
	 * "logs|tmp|Logs" minus "logs" gives "tmp". The current value is read with a PRODUCT_ID
	 * filter, but the write matches by name only.
	 */
	public static void updateExcludeDirectory(boolean isAddDirectoryPattern, String dir) throws Exception{
		try {
			String existingExcludeDir = null;
			Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PARAM_NAME"), "EXCLUDE_DIRECTORY_PATTERN", QueryConstants.EQUAL));
			
			DataObject dO = CommonUtil.getPersistence().get("FwFileTamperDetectionParams", criteria);
			
			// When no row exists, existingExcludeDir stays null. An add then stores dir on its
			// own, and a remove changes nothing.
			if (!dO.isEmpty()) {
				existingExcludeDir = (String)dO.getRow("FwFileTamperDetectionParams").get("PARAM_VALUE");
			}
			if (isAddDirectoryPattern) {
				if (existingExcludeDir != null && !existingExcludeDir.isEmpty()) {
					setFileTamperDetectionParams("EXCLUDE_DIRECTORY_PATTERN", existingExcludeDir+"|"+dir);
				}
				else {
					setFileTamperDetectionParams("EXCLUDE_DIRECTORY_PATTERN", dir);
				}
			}
			else {
				if (existingExcludeDir!=null && !existingExcludeDir.isEmpty()) {
					if (existingExcludeDir.contains("|")) {
						// String.split takes a regular expression, so the pipe has to be escaped.
						// Otherwise it would split between every character.
						String[] excludeDir = existingExcludeDir.split("\\|");
						StringBuilder newExcludeDirPattern = new StringBuilder();
						for (int i=0; i<excludeDir.length; i++) {
							if (!excludeDir[i].equalsIgnoreCase(dir)) {
								if (newExcludeDirPattern.length() > 0) {
									newExcludeDirPattern.append("|");
								}
								newExcludeDirPattern.append(excludeDir[i]);
							}
						}
						setFileTamperDetectionParams("EXCLUDE_DIRECTORY_PATTERN", newExcludeDirPattern.toString());
					}
					else {
						// A single stored entry is cleared to an empty string only if it equals
						// dir, ignoring case. Any other value is left unchanged.
						if (existingExcludeDir.equalsIgnoreCase(dir)) {
							setFileTamperDetectionParams("EXCLUDE_DIRECTORY_PATTERN", "");
						}
					}
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in updateExcludeDirectory()", e);
		}
		
	}
	
	/**
	 * Returns the WHITELIST_EXTENSION_PATTERN value for the current product. It returns null when
	 * no such row exists or the lookup fails. If several rows match, getRow picks the first.
	 */
	protected static String getWhitelistExtensions() throws Exception{
		String whitelistExtensions = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PARAM_NAME"), "WHITELIST_EXTENSION_PATTERN", QueryConstants.EQUAL));
			
			DataObject dO = CommonUtil.getPersistence().get("FwFileTamperDetectionParams", criteria);
			
			if (!dO.isEmpty()) {
				whitelistExtensions = (String)dO.getRow("FwFileTamperDetectionParams").get("PARAM_VALUE");
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in getWhitelistExtensions()", e);
		}
		return whitelistExtensions;
	}
	
	/**
	 * Lists every notify option. DISPLAY_NAME is the resource bundle text for the row's
	 * CLIENT_VALUE key, and ID is turned into a string. The bundle is fetched once, and only when
	 * the query returned rows.
	 */
	protected static JSONArray getNotifyUserDetails() {
		JSONArray notifyUserList = new JSONArray();
		try {
			Iterator rows = DBUtil.getRows("FwFileTamperDetectionNotifyUsers", (Criteria) null);
			if (rows != null) {
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					JSONObject notifyUserDetails = new JSONObject();
					notifyUserDetails.put("DISPLAY_NAME", rb.getString((String)row.get("CLIENT_VALUE")));
					notifyUserDetails.put("SERVER_VALUE", (Object)row.get("SERVER_VALUE"));
					notifyUserDetails.put("ID", String.valueOf((Long) row.get("ID")));
					notifyUserDetails.put("IS_ENABLED", ((Boolean)row.get("IS_ENABLED")).booleanValue());
					notifyUserList.put(notifyUserDetails);
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return notifyUserList;
	}
	
	/**
	 * Takes a comma-separated list of SERVER_VALUE entries and enables exactly those. Parts are
	 * not trimmed, so "a, b" looks up " b".
	 */
	protected static void setNotifyUserDetails(String userList) {
		try {
			// Every row is disabled first, and the listed ones are enabled afterwards. If the
			// order were reversed, all rows would end up disabled. A null userList fails after
			// this step, which leaves everything disabled.
			DBUtil.updateRows("FwFileTamperDetectionNotifyUsers", (Criteria) null, "IS_ENABLED", "false");
			String[] notifyUserList = userList.split(",");
			for(int j=0; j<notifyUserList.length; j++) {
				JSONObject rowDataAsJSON = new JSONObject();
				Criteria c = new Criteria(Column.getColumn("FwFileTamperDetectionNotifyUsers", "SERVER_VALUE"), notifyUserList[j], QueryConstants.EQUAL);
				rowDataAsJSON.put("IS_ENABLED", true);
				DBUtil.updateRow("FwFileTamperDetectionNotifyUsers", c, rowDataAsJSON);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Deletes, through clearTableData, every custom scan-enabled whitelisted row whose file no
	 * longer exists under the base directory. The check is made one file at a time.
	 */
	protected static void postCustomFileAction() {
		try {
			Criteria customCriteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_CUSTOM_FILE"), true, QueryConstants.EQUAL);
			customCriteria = customCriteria.and(new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_SCAN_ENABLED"), true, QueryConstants.EQUAL));
			Iterator rows = DBUtil.getRows("FwFileTamperDetectionWhitelistedFiles", customCriteria);
			if (rows != null) {
				while (rows.hasNext()) {
					Row customRow = (Row) rows.next();
					String fileName = customRow.get("FILE_NAME").toString();
					String filePath = customRow.get("FILE_PATH").toString();
					File file = new File(baseDirectory+File.separator+filePath+File.separator+fileName);
					if(!file.exists()) {
						Criteria removeCriteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_ID"), (Long) customRow.get("FILE_ID"), QueryConstants.EQUAL);
						clearTableData(removeCriteria);
					}
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "", e);
		}
		
	}
	
	/**
	 * Deletes whatever the criteria matches. Failures are logged with the message only, not the
	 * stack trace, and are not rethrown.
	 */
	protected static void clearTableData(Criteria criteria) {
		try {
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
		}
	}
	
	/**
	 * Same as the Criteria overload, but it takes a prepared DeleteQuery and logs the full
	 * exception on failure.
	 */
	protected static void clearTableData(DeleteQuery deleteQuery) {
		try {
			CommonUtil.getPersistence().delete(deleteQuery);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
	}
	
	/**
	 * Returns the text from the last dot onward, dot included. "web.xml" gives ".xml" and
	 * "a.tar.gz" gives ".gz". A name with no dot makes substring(-1) throw, which is caught, so
	 * the result is null. A null name also gives null.
	 */
	private static String getFileExtension(String fileName) {
		String extension = null;
		try {
			int extIndex = fileName.lastIndexOf('.');
			extension = fileName.substring(extIndex);
		}
		catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return extension;
	}
	
	/**
	 * Builds the usage-tracking summary as a JSON string: the feature flag and, when the feature
	 * is on, counts of new and tampered files plus the last scan time. If FeatureUtil throws, the
	 * string has no keys.
	 */
	public static String getMETrackAudit() {
		JSONObject auditDetails = new JSONObject();
		try {
			boolean isFeatureEnabled = FeatureUtil.isFeatureEnabled("PRODUCT_FILE_TAMPER_DETECTION");
			auditDetails.put("IS_FILE_TAMPER_DETECTION_ENABLED", isFeatureEnabled);
			if (isFeatureEnabled) {
				JSONArray newFileList = getAuditDetails(false);
				if (newFileList != null) {
					auditDetails.put("NEW_FILE_COUNT", newFileList.length());
				}
				JSONArray tamperFileList = getAuditDetails(true);
				if (tamperFileList != null) {
					int tamperFileCount = tamperFileList.length();
					auditDetails.put("TAMPERED_FILE_COUNT", tamperFileCount);
					if (tamperFileCount > 0) {
						// Tampered details are capped at METRACK_TAMPERED_FILE_DETAILS_LENGTH,
						// which defaults to 5. With 8 tampered files and the default, only the
						// first five entries are sent. Because of the sort, these are the most
						// recently scanned ones.
						JSONObject fileTamperDetectionParams = FileTamperDetectionUtil.getFileTamperDetectionParamValue();
						int fileDetailsLength = fileTamperDetectionParams.optInt("METRACK_TAMPERED_FILE_DETAILS_LENGTH", 5);
						if (tamperFileCount <= fileDetailsLength) {
							auditDetails.put("FILE_DETAILS", tamperFileList);
						}
						else {
							JSONArray trimmedTamperFileList = new JSONArray();
							for (int i=0; i<fileDetailsLength; i++) {
								trimmedTamperFileList.put(tamperFileList.getJSONObject(i));
							}
							auditDetails.put("FILE_DETAILS", trimmedTamperFileList);
						}
					}
				}
				auditDetails.put("LAST_SCANNED_TIME", FileTamperDetectionUtil.getLastScannedMillis());
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		
		return auditDetails.toString();
	}
	
	/**
	 * Runs SELECT FILE_NAME, FILE_PATH, MAX(SCANNED_TIME) AS LATEST_SCAN_TIME FROM the audit table
	 * WHERE IS_TAMPERED matches, GROUP BY name and path, ORDER BY latest scan time descending. The
	 * result has one entry per distinct file, newest first, so repeated scans of one file count
	 * once.
	 */
	private static JSONArray getAuditDetails(boolean isTampered) {
		JSONArray fileList = new JSONArray();
		DataSet dataSet = null;
		Connection connection = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			SelectQuery query= new SelectQueryImpl(Table.getTable("FwFileTamperDetectionAudit"));
			Column col1 = new Column("FwFileTamperDetectionAudit", "FILE_NAME");
			Column col2 = new Column("FwFileTamperDetectionAudit", "FILE_PATH");
			Column col3 =  new Column("FwFileTamperDetectionAudit", "SCANNED_TIME");
			List colList = new ArrayList();
			colList.add(col1);
			colList.add(col2);
			// The MAX column is aliased so the sort column can refer to the same aggregate.
			Column latestScanTime = col3.maximum();
			latestScanTime.setColumnAlias("LATEST_SCAN_TIME");
			colList.add(latestScanTime);
			query.addSelectColumns(colList);
			Criteria criteria= new Criteria(Column.getColumn("FwFileTamperDetectionAudit", "IS_TAMPERED"), isTampered, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			List<GroupByColumn> groupColList = new ArrayList<GroupByColumn>();
			GroupByColumn fileNameColumn = new GroupByColumn(new Column("FwFileTamperDetectionAudit", "FILE_NAME"), true);
			GroupByColumn filePathColumn = new GroupByColumn(new Column("FwFileTamperDetectionAudit", "FILE_PATH"), true);
			groupColList.add(fileNameColumn);
			groupColList.add(filePathColumn);
			GroupByClause columnGroup = new GroupByClause(groupColList);
			query.setGroupByClause(columnGroup);
			SortColumn sortColumn = new SortColumn(latestScanTime, false);
			query.addSortColumn(sortColumn);
			dataSet = relationalAPI.executeQuery(query, connection);
			
			while(dataSet.next()) {
				JSONObject fileDetails = new JSONObject();
				fileDetails.put("FILE_NAME", (String)dataSet.getValue("FILE_NAME"));
				// The prefix is removed by character count. For example base "/opt/app" and stored
				// "/opt/app/conf" give "/conf". A path shorter than the base throws, which ends
				// the loop and returns the entries gathered so far.
				String filePath = (String) dataSet.getValue("FILE_PATH");
				// Stored paths are absolute; report them relative to the server home
				fileDetails.put("FILE_PATH", new File(filePath.substring(new File(baseDirectory).getCanonicalPath().length())).toString());
				fileDetails.put("IS_TAMPERED", isTampered);
				fileList.put(fileDetails);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		finally {
			// Runs on both success and failure, so the data set and the borrowed connection are
			// always handed back. The null arguments fill slots this method does not use.
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}
		return fileList;
	}
	
	/**
	 * Recomputes size and checksum for a file under homeDir and writes them over the matching
	 * whitelisted row. As in addDefaultWhitelistedFile, filePath must start with a separator. If
	 * the file is missing, nothing is written.
	 */
	public static void updateCheckSumInDB(String homeDir, String filePath, String fileName) throws Exception{
		try {
			String fullFileName = filePath+File.separator+fileName;
			File inputFile = new File(homeDir+fullFileName);
			if(inputFile.exists())
			{
				JSONObject rowDataAsJSON = new JSONObject();
				rowDataAsJSON.put("FILE_NAME", fileName);
				rowDataAsJSON.put("FILE_PATH", filePath);
				rowDataAsJSON.put("FILE_SIZE", FileTamperDetectionUtil.getFileSize(homeDir, fullFileName));
				rowDataAsJSON.put("CHECKSUM", FileTamperDetectionUtil.getFileChecksum(homeDir, fullFileName));
				rowDataAsJSON.put("IS_CUSTOM_FILE", true);
				// Matches on FILE_NAME and FILE_PATH, so only the whitelisted row for this file
				// is overwritten with its size and checksum.
				DBUtil.updateRow("FwFileTamperDetectionWhitelistedFiles", new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_NAME"), (Object)fileName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_PATH"), (Object)filePath, QueryConstants.EQUAL)), rowDataAsJSON);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception in addDefaultWhitelistedFile()", e);
		}
		
	}
	
}
