/*
 * Reads and writes the file tamper detection tables: parameters, whitelisted files holding
 * baseline checksums, monitored or clustering rows holding each scan's result, secondary
 * whitelisted files, users to notify, and an audit log. The read methods join the whitelisted
 * table with the monitored table, or with the cluster adapter's tables when clustering is enabled,
 * and flatten each match into a JSON object that carries a base directory, a relative path, a size
 * and an extension. baseDirectory is set once when the class loads and is shared by every
 * non-clustered lookup and by the existence check that prunes deleted custom files. Audit rows are
 * written with the last scan time from FileTamperDetectionUtil and read back grouped per file to
 * build the usage summary in getMETrackAudit.
 */
package com.calvodex.ads.fw.onpremise.filetamperdetection;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.adapter.ClusterAdapter;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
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

    /**
     * Every method here catches Exception and logs it at INFO, so callers get an empty or partly
     * filled result, or a write that silently did not happen, rather than an exception.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Root directory of the installation. It is BASE_DIR for non-clustered entries and the prefix
     * for file existence checks in postCustomFileAction.
     */
    private static String baseDirectory;

    static {
        // If server.home is unset this is null, and new File(null) throws NullPointerException;
        // the empty catch then leaves baseDirectory null.
        baseDirectory = System.getProperty("server.home");
        try {
            // The canonical form resolves relative segments and links; if that throws an
            // IOException, the raw property value is kept.
            baseDirectory = new File(baseDirectory).getCanonicalPath();
        } catch (Exception e) {

        }
    }

    /**
     * Writes one audit row per entry in files. The flag chooses between recording checksums for a
     * tampered file and marking a newly added file. optString(..., null) stores null, and
     * org.json's put removes a key whose value is null, so a missing input key leaves that column
     * out of the row.
     */
    protected static void updateTamperedAuditTable(JSONArray files, boolean isTamperedFile) {
        try {
            for (int i = 0; i < files.length(); i++) {
                JSONObject fileDetails = files.getJSONObject(i);
                JSONObject rowDataAsJSON = new JSONObject();
                rowDataAsJSON.put("FILE_NAME", fileDetails.optString("FILE_NAME", null));
                rowDataAsJSON.put("FILE_PATH", fileDetails.optString("FILE_PATH", null));
                rowDataAsJSON.put("FILE_SIZE", fileDetails.optString("FILE_SIZE", null));
                rowDataAsJSON.put("IS_TAMPERED", isTamperedFile);
                if (isTamperedFile) {

                    // CURRENT_CHECKSUM is the key getTamperedFiles emits. It may hold the
                    // localized access-block message instead of a checksum, and that text is
                    // stored here unchanged.
                    rowDataAsJSON.put("TAMPERED_CHECKSUM", fileDetails.optString("CURRENT_CHECKSUM", null));
                    rowDataAsJSON.put("EXPECTED_CHECKSUM", fileDetails.optString("EXPECTED_CHECKSUM", null));
                    rowDataAsJSON.put("IS_CUSTOM_FILE", fileDetails.optBoolean("IS_CUSTOM_FILE"));
                } else {

                    // The new-file branch records no checksums and forces IS_CUSTOM_FILE to true.
                    rowDataAsJSON.put("IS_CUSTOM_FILE", true); // When a new file is added
                }
                // Zero is read as "no scan recorded yet", so SCANNED_TIME is left out of the row;
                // getAuditDetails takes MAX over this column when it groups rows.
                if (FileTamperDetectionUtil.getLastScannedMillis() != 0) {

                    rowDataAsJSON.put("SCANNED_TIME", FileTamperDetectionUtil.getLastScannedMillis());
                }
                // An exception on entry i ends the loop in the outer catch, so rows 0..i-1 stay
                // written and the rest are skipped.
                DBUtil.addRow("FwFileTamperDetectionAudit", rowDataAsJSON);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating audit values into DB", e);
        }
    }

    /**
     * Returns every parameter of the current product as one flat JSON object keyed by PARAM_NAME,
     * keeping the database value types. If two rows share a name, the later one overwrites the
     * earlier. A null PARAM_VALUE leaves the key out.
     */
    protected static JSONObject getFileTamperDetectionParams() {
        JSONObject params = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PRODUCT_ID"), CommonUtil.getProductId(), 0);
            Iterator rows = DBUtil.getRows("FwFileTamperDetectionParams", criteria, false);
            if (rows != null) {
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    params.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return params;
    }

    /**
     * The criteria matches on PARAM_NAME only, with no PRODUCT_ID term, unlike the reads in this
     * class. Only PARAM_VALUE is sent, so this changes existing rows rather than building a full
     * new row.
     */
    public static void setFileTamperDetectionParams(String paramName, String paramValue) {
        try {
            JSONObject rowDataAsJSON = new JSONObject();
            rowDataAsJSON.put("PARAM_VALUE", paramValue);
            Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PARAM_NAME"), paramName, 0);
            DBUtil.updateRow("FwFileTamperDetectionParams", criteria, rowDataAsJSON);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Maps each scan-enabled whitelisted file's relative path to its FILE_ID and baseline
     * CHECKSUM. The key goes through File.toString, which uses the platform separator; for
     * example, FILE_PATH "conf" and FILE_NAME "a.xml" give "conf/a.xml" on Unix. Two rows with the
     * same path keep only the last one.
     */
    protected static Map<String, JSONObject> getWhitelistedFilesMap() {
        Map<String, JSONObject> whitelistedFiles = new HashMap<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_SCAN_ENABLED"), true, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("FwFileTamperDetectionWhitelistedFiles", criteria);
            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("FwFileTamperDetectionWhitelistedFiles");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONObject fileData = new JSONObject();
                    fileData.put("FILE_ID", row.get("FILE_ID"));
                    fileData.put("CHECKSUM", row.get("CHECKSUM"));
                    whitelistedFiles.put(new File(row.get("FILE_PATH").toString() + File.separator + row.get("FILE_NAME").toString()).toString(), fileData);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getWhitelistedFilesMap()", e);
        }
        return whitelistedFiles;
    }

    /**
     * Lists custom files that are whitelisted but not yet scan-enabled. Each entry carries what is
     * needed to locate the file and compute its first checksum.
     */
    protected static JSONArray getNewFiles() {
        JSONArray newFiles = new JSONArray();
        try {

            // Get files that are newly added and not scanned yet.
            Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_CUSTOM_FILE"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_SCAN_ENABLED"), false, 0));

            // The whitelisted table is always fetched. The clustering tables are added only when
            // the adapter reports clustering enabled, and then share the same criteria in one
            // DataObject.
            List<String> tables = new ArrayList<>();
            tables.add("FwFileTamperDetectionWhitelistedFiles");
            ClusterAdapter clusterAdapter = (ClusterAdapter) ADSObjectBuilder.getClusterAdapter();
            // getClusterAdapter can yield null; both the null case and the disabled case fall back
            // to the single-server path.
            boolean isLBConfigured = clusterAdapter != null && clusterAdapter.isClusteringEnabled();
            if (isLBConfigured) {
                tables.addAll(clusterAdapter.getFileTamperAdditionalTablesForClustering());
            }

            DataObject dataObject = CommonUtil.getPersistence().get(tables, criteria);
            if (!dataObject.isEmpty()) {
                // In cluster mode the loop walks the clustering table's rows, not the whitelisted
                // rows, so there is one output entry for each clustering row that was fetched.
                Iterator rows = dataObject.getRows(isLBConfigured ? clusterAdapter.getFileTamperClusteringTableName() : "FwFileTamperDetectionWhitelistedFiles");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // The cast unboxes FILE_ID and expects it to be a Long; a null value would
                    // throw and end the loop.
                    long fileId = (long) row.get("FILE_ID");

                    // In a clustered setup the rows come from the clustering table, so the whitelisted file row is looked up by file id.
                    Row whiteListedFileRow = row.getTableName().equals("FwFileTamperDetectionWhitelistedFiles") ? row :
                            dataObject.getRow("FwFileTamperDetectionWhitelistedFiles", new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_ID"), fileId, 0));

                    JSONObject newFile = new JSONObject();
                    newFile.put("FILE_ID", whiteListedFileRow.get("FILE_ID"));
                    newFile.put("FILE_NAME", whiteListedFileRow.get("FILE_NAME").toString());
                    // In cluster mode the base directory is resolved for each row by the adapter
                    // from the fetched DataObject; otherwise the class-wide baseDirectory is used.
                    newFile.put("BASE_DIR", isLBConfigured ? clusterAdapter.getBaseFilePathForFileTamperDetection(dataObject, row, fileId) : baseDirectory);
                    newFile.put("FILE_PATH", whiteListedFileRow.get("FILE_PATH").toString());
                    newFile.put("FILE_SIZE", whiteListedFileRow.get("FILE_SIZE").toString());
                    newFile.put("FILE_TYPE", getFileExtension(whiteListedFileRow.get("FILE_NAME").toString()));
                    newFiles.put(newFile);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getNewFiles()", e);
        }
        return newFiles;
    }

    /**
     * Lists files whose latest scan set IS_TAMPERED. Each entry pairs the current size and
     * checksum from the scan table with the baseline checksum, path and custom flag from the
     * whitelisted row sharing its FILE_ID.
     */
    protected static JSONArray getTamperedFiles() {
        JSONArray tamperedFiles = new JSONArray();
        try {

            // Get tampered files
            List<String> tables = new ArrayList<>();
            ClusterAdapter clusterAdapter = (ClusterAdapter) ADSObjectBuilder.getClusterAdapter();

            boolean isLBConfigured = clusterAdapter != null && clusterAdapter.isClusteringEnabled();
            if (isLBConfigured) {
                tables.addAll(clusterAdapter.getFileTamperAdditionalTablesForClustering());
            } else {
                tables.add("FwFileTamperDetectionMonitoredFiles");
            }
            tables.add("FwFileTamperDetectionWhitelistedFiles");
            // The table whose IS_TAMPERED is filtered is also the one iterated below, so the
            // criteria and the loop stay on the same table in both modes.
            String fileDataTable = isLBConfigured ? clusterAdapter.getFileTamperClusteringTableName() : "FwFileTamperDetectionMonitoredFiles";
            Criteria monitorCriteria = new Criteria(Column.getColumn(fileDataTable, "IS_TAMPERED"), true, 0); // Is tampered true in monitored files table or cluster table
            DataObject dataObject = CommonUtil.getPersistence().get(tables, monitorCriteria);

            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows(isLBConfigured ? clusterAdapter.getFileTamperClusteringTableName() : "FwFileTamperDetectionMonitoredFiles");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    long fileId = (long) row.get("FILE_ID");

                    JSONObject tamperedFileDetails = new JSONObject();
                    Row whitelistRow = dataObject.getRow("FwFileTamperDetectionWhitelistedFiles", new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_ID"), fileId, 0));
                    // When no whitelisted row matches the FILE_ID, the entry still gets FILE_SIZE
                    // and CURRENT_CHECKSUM but no name, path, type or expected checksum.
                    if (whitelistRow != null) {
                        tamperedFileDetails.put("FILE_NAME", whitelistRow.get("FILE_NAME").toString());
                        tamperedFileDetails.put("BASE_DIR", isLBConfigured ? clusterAdapter.getBaseFilePathForFileTamperDetection(dataObject, row, fileId) : baseDirectory);
                        tamperedFileDetails.put("FILE_PATH", whitelistRow.get("FILE_PATH").toString());
                        tamperedFileDetails.put("FILE_TYPE", getFileExtension(whitelistRow.get("FILE_NAME").toString()));
                        tamperedFileDetails.put("EXPECTED_CHECKSUM", whitelistRow.get("CHECKSUM").toString());
                        tamperedFileDetails.put("IS_CUSTOM_FILE", whitelistRow.get("IS_CUSTOM_FILE"));
                    }
                    // FILE_SIZE here is the size measured at scan time. getMonitoredFiles reports
                    // the baseline size from the whitelisted table instead.
                    tamperedFileDetails.put("FILE_SIZE", row.get("CURRENT_FILE_SIZE").toString());

                    String currentChecksum = (String) row.get("CURRENT_CHECKSUM");
                    // A null current checksum is replaced by a localized message, so
                    // CURRENT_CHECKSUM is never null in the output.
                    tamperedFileDetails.put("CURRENT_CHECKSUM", currentChecksum != null ? currentChecksum : I18N.getInstance().getBundle().getString("ads.admin.product_settings.file_tamper_detection.info.checksum.access_block"));
                    tamperedFiles.put(tamperedFileDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getTamperedFiles()", e);
        }
        return tamperedFiles;
    }

    /**
     * Same join as getTamperedFiles, but it keeps only rows with IS_TAMPERED false and takes every
     * descriptive field from the whitelisted row.
     */
    protected static JSONArray getMonitoredFiles() {
        JSONArray monitoredFiles = new JSONArray();
        try {

            List<String> tables = new ArrayList<>();
            ClusterAdapter clusterAdapter = (ClusterAdapter) ADSObjectBuilder.getClusterAdapter();
            boolean isLBConfigured = clusterAdapter != null && clusterAdapter.isClusteringEnabled();
            if (isLBConfigured) {
                tables.addAll(clusterAdapter.getFileTamperAdditionalTablesForClustering());
            } else {
                tables.add("FwFileTamperDetectionMonitoredFiles");
            }
            tables.add("FwFileTamperDetectionWhitelistedFiles");
            String fileDataTable = isLBConfigured ? clusterAdapter.getFileTamperClusteringTableName() : "FwFileTamperDetectionMonitoredFiles";
            Criteria monitorCriteria = new Criteria(Column.getColumn(fileDataTable, "IS_TAMPERED"), false, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(tables, monitorCriteria);
            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows(isLBConfigured ? clusterAdapter.getFileTamperClusteringTableName() : "FwFileTamperDetectionMonitoredFiles");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    long fileId = (long) row.get("FILE_ID");
                    // This method does not null-check whitelistRow. A scan row with no whitelisted
                    // match throws on the next line, and the outer catch returns the entries built
                    // before it.
                    Row whitelistRow = dataObject.getRow("FwFileTamperDetectionWhitelistedFiles", new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_ID"), fileId, 0));
                    JSONObject monitoredFileDetails = new JSONObject();
                    monitoredFileDetails.put("FILE_NAME", whitelistRow.get("FILE_NAME").toString());
                    monitoredFileDetails.put("BASE_DIR", isLBConfigured ? clusterAdapter.getBaseFilePathForFileTamperDetection(dataObject, row, fileId) : baseDirectory);
                    monitoredFileDetails.put("FILE_PATH", whitelistRow.get("FILE_PATH").toString());
                    monitoredFileDetails.put("FILE_SIZE", whitelistRow.get("FILE_SIZE").toString());
                    monitoredFileDetails.put("FILE_TYPE", getFileExtension(whitelistRow.get("FILE_NAME").toString()));
                    monitoredFiles.put(monitoredFileDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getMonitoredFiles()", e);
        }
        return monitoredFiles;
    }

    /**
     * Returns every secondary whitelisted row with no filter, as FILE_ID plus the checksum
     * converted to a string.
     */
    protected static JSONArray getSecondaryWhitelistedFiles() {
        JSONArray secondaryWhitelistedFiles = new JSONArray();
        try {

            Iterator rows = DBUtil.getRows("FwFileTamperDetectionSecondaryWhitelistedFiles", (Criteria) null, false);
            if (rows != null) {
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONObject rowDetails = new JSONObject();
                    rowDetails.put("FILE_ID", row.get("FILE_ID"));
                    rowDetails.put("CHECKSUM", row.get("CHECKSUM").toString());
                    secondaryWhitelistedFiles.put(rowDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getSecondaryWhitelistedFiles()", e);
        }
        return secondaryWhitelistedFiles;
    }

    /**
     * homeDir is joined to filePath with no separator, so one of them must supply it; for example,
     * "/opt/app/" + "conf" + "/" + "a.xml" gives "/opt/app/conf/a.xml". A missing file is skipped
     * without a row or a log entry. FILE_PATH and FILE_NAME are stored relative, and size and
     * checksum are read from the same resolved path.
     */
    public static void addDefaultWhitelistedFile(String homeDir, String filePath, String fileName) throws Exception {
        try {
            String fullFileName = filePath + File.separator + fileName;
            File inputFile = new File(homeDir + fullFileName);
            if (inputFile.exists()) {
                JSONObject rowDataAsJSON = new JSONObject();
                rowDataAsJSON.put("FILE_NAME", fileName);
                rowDataAsJSON.put("FILE_PATH", filePath);
                rowDataAsJSON.put("FILE_SIZE", FileTamperDetectionUtil.getFileSize(homeDir, fullFileName));
                rowDataAsJSON.put("CHECKSUM", FileTamperDetectionUtil.getFileChecksum(homeDir, fullFileName));
                rowDataAsJSON.put("IS_CUSTOM_FILE", true);
                DBUtil.addRow("FwFileTamperDetectionWhitelistedFiles", rowDataAsJSON);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in addDefaultWhitelistedFile()", e);
        }
    }

    /**
     * Keeps EXCLUDE_DIRECTORY_PATTERN as a list of directories separated by "|". Adding appends
     * without a duplicate check: "logs" plus "temp" gives "logs|temp". Removing drops every entry
     * equal to dir, ignoring case: "logs|temp|LOGS" minus "logs" gives "temp". A lone matching
     * entry becomes "", and a lone entry that does not match is left as it is.
     */
    public static void updateExcludeDirectory(boolean isAddDirectoryPattern, String dir) throws Exception {
        try {
            String existingExcludeDir = null;
            Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PRODUCT_ID"), CommonUtil.getProductId(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PARAM_NAME"), "EXCLUDE_DIRECTORY_PATTERN", 0));
            DataObject dataObject = CommonUtil.getPersistence().get("FwFileTamperDetectionParams", criteria);
            if (!dataObject.isEmpty()) {
                // Only the first matching row's value is read when several rows share this product
                // and name.
                existingExcludeDir = (String) dataObject.getRow("FwFileTamperDetectionParams").get("PARAM_VALUE");
            }
            if (isAddDirectoryPattern) {
                if (existingExcludeDir != null) {
                    // The write goes through setFileTamperDetectionParams, which matches by name
                    // alone, even though the read above also filtered on PRODUCT_ID.
                    setFileTamperDetectionParams("EXCLUDE_DIRECTORY_PATTERN", existingExcludeDir + "|" + dir);
                } else {

                    setFileTamperDetectionParams("EXCLUDE_DIRECTORY_PATTERN", dir);
                }
            } else {
                if (existingExcludeDir != null && !existingExcludeDir.isEmpty()) {
                    if (existingExcludeDir.contains("|")) {
                        // The pipe is escaped because split takes a regex and a bare "|" is
                        // alternation.
                        String[] excludeDir = existingExcludeDir.split("\\|");
                        StringBuilder newExcludeDirPattern = new StringBuilder();
                        for (int i = 0; i < excludeDir.length; i++) {
                            if (!excludeDir[i].equalsIgnoreCase(dir)) {
                                // A separator is added only before the second and later kept
                                // entries, so the result never starts with "|".
                                if (newExcludeDirPattern.length() != 0) {
                                    newExcludeDirPattern.append("|");
                                }
                                newExcludeDirPattern.append(excludeDir[i]);
                            }
                        }
                        setFileTamperDetectionParams("EXCLUDE_DIRECTORY_PATTERN", newExcludeDirPattern.toString());
                    } else if (existingExcludeDir.equalsIgnoreCase(dir)) {
                        setFileTamperDetectionParams("EXCLUDE_DIRECTORY_PATTERN", "");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updateExcludeDirectory()", e);
        }
    }

    /**
     * Returns the raw WHITELIST_EXTENSION_PATTERN value for the current product. It is null when
     * the parameter is absent or the lookup failed.
     */
    protected static String getWhitelistExtensions() throws Exception {
        String whitelistExtensions = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PRODUCT_ID"), CommonUtil.getProductId(), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("FwFileTamperDetectionParams", "PARAM_NAME"), "WHITELIST_EXTENSION_PATTERN", 0));
            DataObject dataObject = CommonUtil.getPersistence().get("FwFileTamperDetectionParams", criteria);
            if (!dataObject.isEmpty()) {
                whitelistExtensions = (String) dataObject.getRow("FwFileTamperDetectionParams").get("PARAM_VALUE");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getWhitelistExtensions()", e);
        }
        return whitelistExtensions;
    }

    /**
     * CLIENT_VALUE is a resource bundle key, resolved to localized display text. ID is sent as a
     * string. The IS_ENABLED cast unboxes, so a null flag throws and ends the list early through
     * the catch.
     */
    protected static JSONArray getNotifyUserDetails() {
        JSONArray notifyUserList = new JSONArray();
        try {

            Iterator rows = DBUtil.getRows("FwFileTamperDetectionNotifyUsers", (Criteria) null, false);
            if (rows != null) {
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONObject notifyUserDetails = new JSONObject();
                    notifyUserDetails.put("DISPLAY_NAME", rb.getString((String) row.get("CLIENT_VALUE")));
                    notifyUserDetails.put("SERVER_VALUE", row.get("SERVER_VALUE"));
                    notifyUserDetails.put("ID", String.valueOf((Long) row.get("ID")));
                    notifyUserDetails.put("IS_ENABLED", (boolean) row.get("IS_ENABLED"));
                    notifyUserList.put(notifyUserDetails);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return notifyUserList;
    }

    /**
     * First disables every user, then enables each SERVER_VALUE in the comma-separated list, so
     * the list becomes the complete set of enabled users. Entries are not trimmed: in "a, b" the
     * second value " b" does not match "b". A null userList throws after the disable step, leaving
     * everyone disabled.
     */
    protected static void setNotifyUserDetails(String userList) {
        try {
            DBUtil.updateRows("FwFileTamperDetectionNotifyUsers", (Criteria) null, "IS_ENABLED", "false");
            String[] notifyUserList = userList.split(",");
            for (int j = 0; j < notifyUserList.length; j++) {
                JSONObject rowDataAsJSON = new JSONObject();
                Criteria c = new Criteria(Column.getColumn("FwFileTamperDetectionNotifyUsers", "SERVER_VALUE"), notifyUserList[j], 0);
                rowDataAsJSON.put("IS_ENABLED", true);
                DBUtil.updateRow("FwFileTamperDetectionNotifyUsers", c, rowDataAsJSON);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Removes whitelisted entries for custom, scan-enabled files that no longer exist on disk. In
     * cluster mode the fetch joins the clustering table and is narrowed by the adapter's
     * current-node criteria. The missing FILE_IDs are collected first and then deleted in a single
     * call.
     */
    protected static void postCustomFileAction() {
        try {
            Criteria customCriteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_CUSTOM_FILE"), true, 0);
            customCriteria = customCriteria.and(new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "IS_SCAN_ENABLED"), true, 0));
            List<String> tables = new ArrayList<>();
            tables.add("FwFileTamperDetectionWhitelistedFiles");
            ClusterAdapter clusterAdapter = (ClusterAdapter) ADSObjectBuilder.getClusterAdapter();
            if (clusterAdapter != null && clusterAdapter.isClusteringEnabled()) {
                tables.add(clusterAdapter.getFileTamperClusteringTableName());
                customCriteria = customCriteria.and(clusterAdapter.getFileTamperClusterCurrentNodeCriteria());
            }
            DataObject dataObject = CommonUtil.getPersistence().get(tables, customCriteria);
            if (!dataObject.isEmpty()) {
                List<Long> fileIdToDelete = new ArrayList<>();

                Iterator rows = dataObject.getRows("FwFileTamperDetectionWhitelistedFiles");
                while (rows.hasNext()) {
                    Row customRow = (Row) rows.next();
                    // The existence check always uses the class-wide baseDirectory, not the
                    // per-node base path that the read methods use in cluster mode.
                    if (!new File(baseDirectory + File.separator + customRow.get("FILE_PATH").toString() + File.separator + customRow.get("FILE_NAME").toString()).exists()) {
                        fileIdToDelete.add((long) customRow.get("FILE_ID"));
                    }
                }
                if (!fileIdToDelete.isEmpty()) {
                    // The criteria is built from the collected ids as an array, so one delete
                    // covers every missing file.
                    Criteria removeCriteria = new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_ID"), fileIdToDelete.toArray(), 8);
                    clearTableData(removeCriteria);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Only the exception message is logged here, with no stack trace.
     */
    protected static void clearTableData(Criteria criteria) {
        try {
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage());
        }
    }

    /**
     * Same as the Criteria overload, but takes a prepared DeleteQuery and logs the full exception.
     */
    protected static void clearTableData(DeleteQuery deleteQuery) {
        try {
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
    }

    /**
     * Returns the text from the last dot onward, dot included: "a.xml" gives ".xml" and "b.tar.gz"
     * gives ".gz". With no dot, lastIndexOf returns -1 and substring(-1) throws, so the result is
     * null; a null name also gives null.
     */
    private static String getFileExtension(String fileName) {
        String extension = null;
        try {
            int extIndex = fileName.lastIndexOf('.');
            extension = fileName.substring(extIndex);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return extension;
    }

    /**
     * Builds a JSON string of usage figures. It always holds the feature flag; when the feature is
     * on, it adds counts of distinct new and tampered files from the audit table and the last scan
     * time. Tampered details are capped by METRACK_TAMPERED_FILE_DETAILS_LENGTH, which defaults to
     * 5. For example, 8 tampered files with the default give the first 5, which are the most
     * recently scanned because getAuditDetails sorts that way.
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
                        int fileDetailsLength = FileTamperDetectionUtil.getFileTamperDetectionParamValue().optInt("METRACK_TAMPERED_FILE_DETAILS_LENGTH", 5);
                        if (tamperFileCount <= fileDetailsLength) {

                            auditDetails.put("FILE_DETAILS", tamperFileList);
                        } else {

                            JSONArray trimmedTamperFileList = new JSONArray();
                            // The cap is at least 1 here, since this branch runs only when the
                            // count exceeds the cap and the count is positive, so getJSONObject(i)
                            // stays in range.
                            for (int i = 0; i < fileDetailsLength; i++) {
                                trimmedTamperFileList.put(tamperFileList.getJSONObject(i));
                            }
                            auditDetails.put("FILE_DETAILS", trimmedTamperFileList);
                        }
                    }
                }

                // LAST_SCANNED_TIME is added even when it is 0, unlike the audit write, which
                // drops a zero.
                auditDetails.put("LAST_SCANNED_TIME", FileTamperDetectionUtil.getLastScannedMillis());

            }

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return auditDetails.toString();
    }

    /**
     * Runs SELECT FILE_NAME, FILE_PATH, MAX(SCANNED_TIME) over the audit rows with the given
     * IS_TAMPERED, grouped by name and path and ordered by that maximum. The result has one entry
     * per file no matter how many audit rows it has, newest first. Only the name, the path and the
     * flag are returned; the time is used just for ordering.
     */
    private static JSONArray getAuditDetails(boolean isTampered) {
        JSONArray fileList = new JSONArray();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("FwFileTamperDetectionAudit"));

            Column col1 = new Column("FwFileTamperDetectionAudit", "FILE_NAME");
            Column col2 = new Column("FwFileTamperDetectionAudit", "FILE_PATH");
            Column col3 = new Column("FwFileTamperDetectionAudit", "SCANNED_TIME");
            ArrayList colList = new ArrayList<>();

            colList.add(col1);
            colList.add(col2);
            // The aggregate gets an alias so the sort column below can refer to the same
            // expression.
            Column latestScanTime = col3.maximum();
            latestScanTime.setColumnAlias("LATEST_SCAN_TIME");
            colList.add(latestScanTime);

            query.addSelectColumns(colList);
            Criteria criteria = new Criteria(Column.getColumn("FwFileTamperDetectionAudit", "IS_TAMPERED"), isTampered, 0);

            query.setCriteria(criteria);

            List<GroupByColumn> groupColList = new ArrayList<>();
            GroupByColumn fileNameColumn = new GroupByColumn(new Column("FwFileTamperDetectionAudit", "FILE_NAME"), true);
            GroupByColumn filePathColumn = new GroupByColumn(new Column("FwFileTamperDetectionAudit", "FILE_PATH"), true);
            groupColList.add(fileNameColumn);
            groupColList.add(filePathColumn);

            GroupByClause columnGroup = new GroupByClause(groupColList);
            query.setGroupByClause(columnGroup);
            // Sort based on latest scan time in descending order.
            SortColumn sortColumn = new SortColumn(latestScanTime, false);
            query.addSortColumn(sortColumn);

            // The query runs on a raw connection taken from RelationalAPI, not through the
            // persistence layer used elsewhere in this class.
            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                JSONObject fileDetails = new JSONObject();
                fileDetails.put("FILE_NAME", dataSet.getValue("FILE_NAME"));
                fileDetails.put("FILE_PATH", dataSet.getValue("FILE_PATH"));
                fileDetails.put("IS_TAMPERED", isTampered);
                fileList.put(fileDetails);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        } finally {
            // The data set and connection are closed even when the query fails; the null arguments
            // are slots this method does not use.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return fileList;
    }

    /**
     * Recomputes the baseline size and checksum of a whitelisted file and writes them to the row
     * matched by both FILE_NAME and FILE_PATH. The path is formed as in addDefaultWhitelistedFile,
     * and a missing file leaves the row untouched. IS_CUSTOM_FILE is also set to true on the
     * matched row.
     */
    public static void updateCheckSumInDB(String homeDir, String filePath, String fileName) throws Exception {
        try {
            String fullFileName = filePath + File.separator + fileName;
            File inputFile = new File(homeDir + fullFileName);
            if (inputFile.exists()) {
                JSONObject rowDataAsJSON = new JSONObject();
                rowDataAsJSON.put("FILE_NAME", fileName);
                rowDataAsJSON.put("FILE_PATH", filePath);
                rowDataAsJSON.put("FILE_SIZE", FileTamperDetectionUtil.getFileSize(homeDir, fullFileName));
                rowDataAsJSON.put("CHECKSUM", FileTamperDetectionUtil.getFileChecksum(homeDir, fullFileName));
                rowDataAsJSON.put("IS_CUSTOM_FILE", true);
                DBUtil.updateRow("FwFileTamperDetectionWhitelistedFiles", new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_NAME"), fileName, 0).and(new Criteria(Column.getColumn("FwFileTamperDetectionWhitelistedFiles", "FILE_PATH"), filePath, 0)), rowDataAsJSON);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in addDefaultWhitelistedFile()", e);
        }
    }
}
