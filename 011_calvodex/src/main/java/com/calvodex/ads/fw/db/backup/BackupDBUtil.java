/*
 * Static helpers for database backup archives: they read the table exclusion list, list backup
 * archives in a directory, classify each as dump, full or incremental, decide which old archives
 * may be deleted, and validate backup locations and versions. Archive contents are read through
 * BackupZipUtil, and passwords come from getDBBackupFilePassword. Listing builds JSON entries with
 * "zipFileName", "backupTime" and an optional "backupType", sorted by backupTime. Purging walks
 * that list from its last index, treating index 0 as the most recent backup. Validation methods
 * report failure as a boolean and leave a message key in a shared static field that callers read
 * with getErrorKey.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupDBUtil {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Shared by all callers and threads; it is only ever overwritten, never cleared, so
     * getErrorKey can return a key left by an earlier failed check.
     */
    private static String errorKey = null;

    /**
     * Returns null when the persistence lookup throws or the returned DataObject lacks the table;
     * otherwise returns a list, possibly empty, of TABLE_NAME values.
     */
    public static ArrayList<String> getExcludedTableList() {
        ArrayList<String> excludedTables = null;
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSBDBExcludeTables", (Criteria) null);
            Iterator itr = obj.getRows("ADSBDBExcludeTables");
            if (obj.containsTable("ADSBDBExcludeTables")) {
                excludedTables = new ArrayList<>();
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String tableName = ((String) row.get("TABLE_NAME"));
                    excludedTables.add(tableName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        logger.log(Level.INFO, "In BackupDBUtil - Excluded tables are: " + excludedTables);
        return excludedTables;
    }

    /**
     * Reads the exclusion list with plain SQL on the caller's connection, so it can run without
     * the persistence layer; it never returns null, and on a failure it returns the names read so
     * far.
     */
    static ArrayList<String> getExcludedTableList(RelationalAPI relationalAPI, Connection conn) {
        ArrayList<String> excludedTables = new ArrayList<>();
        String query = "SELECT table_name FROM ADSBDBExcludeTables";
        try (DataSet ds = relationalAPI.executeQuery(query, conn)) {
            while (ds.next()) {
                excludedTables.add(ds.getAsString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "In BackupDBUtil - Excluded tables are: " + excludedTables);
        return excludedTables;
    }

    @Deprecated
    public static JSONObject getBackupDetails() {
        JSONObject backupDetails = new JSONObject();
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSBackupDB", (Criteria) null);
            Row row = obj.getFirstRow("ADSBackupDB");
            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (null != row.get(col)) {
                    backupDetails.put(col, row.get(col));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        logger.log(Level.FINE, "In BackupDBUtil - BackupDetails : " + backupDetails);
        return backupDetails;
    }

    @Deprecated
    public static String getBackupName() {
        // Pattern gives day name, month abbreviation, day of month and four-digit year in the
        // default locale; no time part, so two calls on the same day give the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
        return dateFormat.format(new Date());
    }

    public static void deleteFailedBackupFile(String backupDir) {
        File directory = new File(backupDir);
        if (directory.exists()) {
            File[] nonZipFiles = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Prefix match is case-sensitive, while both extension checks are lower-cased,
                    // so a name ending in ".ZIP" is kept as a finished archive.
                    return name.startsWith(CommonUtil.getProductTagName() + "_Backup_") && !name.toLowerCase().endsWith(".zip") && !name.toLowerCase().endsWith(BackUpRestoreHandler.archiveExtension);
                }
            });

            logger.log(Level.INFO, "In deleteFailedBackupFile method");
            // listFiles returns null when the directory cannot be read, so the null check avoids a
            // NullPointerException.
            if (nonZipFiles != null && nonZipFiles.length > 0) {
                List<String> purgeFileList = new ArrayList<>();
                for (File nonZipFile : nonZipFiles) {
                    purgeFileList.add(nonZipFile.getAbsolutePath());
                }
                FileUtil.deleteFiles(purgeFileList);
            }
        }
    }

    /**
     * oldDays is a retention age in days; archives whose backupTime is at or before the cutoff are
     * candidates, subject to isPurgeable.
     */
    public static void deleteOldBackup(String backupDir, int oldDays) {
        long purgeTime = calculatePurgeTime(oldDays);
        logger.log(Level.INFO, "In deleteOldBackup method purgeTime : " + purgeTime + " Date : " + new Date(purgeTime));
        List<String> purgeFileList = getPurgeFileList(backupDir, purgeTime);
        FileUtil.deleteFiles(purgeFileList);
    }

    /**
     * Subtracts whole calendar days from the current instant, e.g. oldDays 7 gives the epoch
     * millis of this same time seven days ago; 0 gives now, and a negative value moves the cutoff
     * into the future.
     */
    private static long calculatePurgeTime(int oldDays) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, (-1 * oldDays));
        return cal.getTimeInMillis();
    }

    private static List<String> getPurgeFileList(String backupDir, long purgeTime) {
        List<String> purgeFileList = new ArrayList<>();
        JSONArray backupFilesList = getAllBackupFileList(backupDir);
        try {
            // Walks from the last index and stops at the first entry newer than the cutoff, so it
            // relies on the list being ordered newest first; older entries past that point are not
            // examined.
            for (int i = backupFilesList.length() - 1; i >= 0; i--) {
                // A missing backupTime makes parseLong throw, which ends the whole loop through
                // the outer catch and returns only the files collected so far.
                long backupTime = Long.parseLong(backupFilesList.getJSONObject(i).optString("backupTime", null));
                if (backupTime > purgeTime) {
                    break;
                } else {
                    String zipFileName = backupFilesList.getJSONObject(i).optString("zipFileName", null);
                    String zipFilePassword = getDBBackupFilePassword(zipFileName);
                    if (isPurgeable(zipFileName, backupFilesList, zipFilePassword)) {
                        purgeFileList.add(zipFileName);
                        // Deleting a full backup also takes the incremental archives built on it;
                        // with a list rather than a set, an incremental can appear twice if it is
                        // also purgeable on its own.
                        if (isFullBackup(zipFileName, zipFilePassword)) {
                            purgeFileList.addAll(getDependentFiles(zipFileName, backupFilesList));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return purgeFileList;
    }

    /**
     * Dump archives are always deletable. A full archive is deletable unless the newest archive is
     * an incremental whose fullbackup_zipname names it. An incremental is deletable on postgres
     * only when its base full archive is gone from the same directory, and always on other
     * databases.
     */
    private static boolean isPurgeable(String zipFileName, JSONArray backupFilesList, String password) throws Exception {
        if (isDumpBackup(zipFileName, password)) {
            return true;
        } else if (isFullBackup(zipFileName, password)) {
            String recentBackup = backupFilesList.getJSONObject(0).optString("zipFileName", null);
            String recentBackupFilePassword = getDBBackupFilePassword(recentBackup);
            // When the newest archive is itself full or a dump, no incremental chain depends on
            // older full backups.
            if (isFullBackup(recentBackup, recentBackupFilePassword) || isDumpBackup(recentBackup, recentBackupFilePassword)) {
                return true;
            }
            Properties props = getProperties(recentBackup, recentBackupFilePassword);
            if (props == null || props.isEmpty()) {
                return true;
            }
            // Compares bare file names case-insensitively, since the properties store only the
            // name of the base archive.
            return (!new File(zipFileName).getName().equalsIgnoreCase(props.getProperty("fullbackup_zipname")));
        } else {
            String dbName = PersistenceInitializer.getConfigurationValue("DBName");
            if ("postgres".equalsIgnoreCase(dbName)) {
                File backupDir = new File(zipFileName).getParentFile();
                // The one-argument getProperties looks up the password itself and returns an empty
                // Properties on failure, which counts as deletable below.
                Properties props = getProperties(zipFileName);
                if (props == null || props.isEmpty()) {
                    return true;
                }
                return !(new File(backupDir, props.getProperty("fullbackup_zipname", "")).exists());
            }
            return true;
        }
    }

    public static void deleteOldBackupOnFileLimit(String backupDir, int fileLimit) {
        // -1 disables count-based purging; any other value, including 0, is a maximum number of
        // archives to keep.
        final int RETAIN_ALL = -1;
        if (fileLimit != RETAIN_ALL) {
            // fileLimit is an int, so this resolves to the count-based overload, not the long
            // cutoff version.
            List<String> purgeFileList = getPurgeFileList(backupDir, fileLimit);
            FileUtil.deleteFiles(purgeFileList);
        }
    }

    private static List<String> getPurgeFileList(String backupDir, int fileLimit) {
        List<String> purgeFileList = new ArrayList<>();
        JSONArray backupFilesList = getAllBackupFileList(backupDir);
        if (backupFilesList.length() > fileLimit) {
            Set<String> purgeFileSet = new HashSet<>();
            // Removes oldest-first until the remaining count is at most fileLimit, e.g. 7 archives
            // with limit 5 stop once the set holds 2. Dependents added with a full backup can push
            // the total past that, and the set keeps duplicates out.
            for (int i = backupFilesList.length() - 1; i >= 0 && (backupFilesList.length() - purgeFileSet.size()) > fileLimit; i--) {
                try {
                    String zipFileName = backupFilesList.getJSONObject(i).optString("zipFileName", null);
                    String zipFilePassword = getDBBackupFilePassword(zipFileName);
                    if (isPurgeable(zipFileName, backupFilesList, zipFilePassword)) {
                        purgeFileSet.add(zipFileName);
                        if (isFullBackup(zipFileName, zipFilePassword)) {
                            purgeFileSet.addAll(getDependentFiles(zipFileName, backupFilesList));
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "", ex);
                }
            }
            purgeFileList.addAll(purgeFileSet);
        }
        return purgeFileList;
    }

    /**
     * An archive counts as full when it holds either postgresql.conf or full_index.props; a read
     * error yields false.
     */
    public static boolean isFullBackup(String backupZipFile, String password) {
        String[] propFileNames = {"postgresql.conf", "full_index.props"};
        boolean isFull = false;
        try {
            for (String propFile : propFileNames) {
                if (BackupZipUtil.isFileExistsInZip(backupZipFile, propFile, password)) {
                    isFull = true;
                    break;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return isFull;
    }

    /**
     * An archive counts as a dump when it holds backuprestore.conf; a read error yields false.
     */
    public static boolean isDumpBackup(String backupZipFile, String password) {
        boolean isDump = false;
        try {
            isDump = BackupZipUtil.isFileExistsInZip(backupZipFile, "backuprestore.conf", password);
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return isDump;
    }

    /**
     * Includes each .zip or archive-extension file in the directory and skips any file whose
     * reading throws. The list is sorted by backupTime before it is returned.
     */
    public static JSONArray getAllBackupFileList(String backupDir) {
        JSONArray backupDetailsArray = new JSONArray();
        File[] listFiles = getAllZipFiles(backupDir);
        JSONObject backupDetails;
        for (File listFile : listFiles) {
            try {
                backupDetails = new JSONObject();
                String filePath = listFile.getCanonicalPath();
                Properties props = getProperties(filePath);
                // Without a version property the entry is kept only if its name contains the
                // product tag, and the file's last-modified time in epoch millis stands in for
                // backupTime.
                if (props == null || props.isEmpty() || props.getProperty("version") == null) {
                    String zipFileName = listFile.getName();
                    if (zipFileName.contains(CommonUtil.getProductTagName())) {
                        backupDetails.put("backupTime", listFile.lastModified());
                        backupDetails.put("zipFileName", filePath);
                        backupDetailsArray.put(backupDetails);
                    }
                    continue;
                }
                String version = props.getProperty("version");
                JSONObject productDetails = new JSONObject(version);
                // Archives written by another product are left out of the list.
                if (productDetails.optString("productName").equals(CommonUtil.getProductName())) {
                    // backupTime here is stored as a string from the version JSON, while the
                    // fallback branch stores a long; purge code parses both with Long.parseLong.
                    backupDetails.put("backupTime", productDetails.optString("backupTime", null));
                    backupDetails.put("zipFileName", filePath);
                    if (props.containsKey("backup_type")) {
                        backupDetails.put("backupType", props.getProperty("backup_type"));
                    }
                    backupDetailsArray.put(backupDetails);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, " ", e);
            }
        }
        JSONUtil.sortJSONArray(backupDetailsArray, "backupTime");
        return backupDetailsArray;
    }

    private static File[] getAllZipFiles(String backupDir) {
        File[] listFiles = null;
        File directory = new File(backupDir);
        if (directory.exists()) {
            listFiles = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.toLowerCase().endsWith(".zip") || name.toLowerCase().endsWith(BackUpRestoreHandler.archiveExtension));
                }
            });
        }
        // Returns an empty array, never null, when the directory is missing or cannot be listed.
        return listFiles != null ? listFiles : new File[0];
    }

    @Deprecated
    public static JSONArray doSort(JSONArray backupDetailsArray) {
        try {
            for (int i = 1; i < backupDetailsArray.length(); i++) {
                for (int j = i; j > 0; j--) {
                    JSONObject backupDetails = backupDetailsArray.getJSONObject(j);
                    JSONObject previousBackupDetails = backupDetailsArray.getJSONObject(j - 1);
                    if ((backupDetails.getLong("backupTime") > previousBackupDetails.getLong("backupTime"))) {
                        backupDetailsArray.put(j, previousBackupDetails);
                        backupDetailsArray.put(j - 1, backupDetails);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return backupDetailsArray;
    }

    /**
     * Finds incremental archives whose fullbackup_zipname equals, ignoring case, the bare name of
     * the full archive being purged. Any exception, such as an archive with no readable
     * properties, ends the scan and returns the matches found so far.
     */
    private static List<String> getDependentFiles(String purgeFilePath, JSONArray backupFilesList) {
        List<String> dependentFileList = new ArrayList<>();
        JSONArray incrementalBackupList = getIncrementalBackupList(backupFilesList);
        String purgeFileName = new File(purgeFilePath).getName();
        try {
            for (int i = 0; i < incrementalBackupList.length(); i++) {
                String zipFileName = incrementalBackupList.getJSONObject(i).optString("zipFileName", null);
                Properties props = getProperties(zipFileName, getDBBackupFilePassword(zipFileName));
                if (purgeFileName.equalsIgnoreCase(props.getProperty("fullbackup_zipname"))) {
                    dependentFileList.add(zipFileName);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
        return dependentFileList;
    }

    public static JSONArray getFullBackupList(JSONArray backupFilesList) {
        String backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP.toString();
        return getBackupList(backupType, backupFilesList);
    }

    public static JSONArray getIncrementalBackupList(JSONArray backupFilesList) {
        String backupType = BackupRestoreConfigurations.BACKUP_TYPE.INCREMENTAL_BACKUP.toString();
        return getBackupList(backupType, backupFilesList);
    }

    /**
     * Entries without backupType are compared as an empty string, so they match no requested type.
     */
    private static JSONArray getBackupList(String backupType, JSONArray backupFilesList) {
        JSONArray list = new JSONArray();
        try {
            for (int i = 0; i < backupFilesList.length(); i++) {
                String zipBackupType = "";
                if (backupFilesList.getJSONObject(i).has("backupType")) {
                    zipBackupType = backupFilesList.getJSONObject(i).optString("backupType", null);
                }
                if (backupType.equalsIgnoreCase(zipBackupType)) {
                    list.put(backupFilesList.getJSONObject(i));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return list;
    }

    /**
     * Reads the first properties file that getPropertyFileName finds in the archive; it throws
     * when the archive holds none of the known names.
     */
    public static Properties getProperties(String backupZipFile, String archivePassword) throws Exception {
        String targetFileName = getPropertyFileName(backupZipFile, archivePassword);
        return BackupZipUtil.readProperty(backupZipFile, targetFileName, archivePassword);
    }

    /**
     * Never throws; any failure leaves an empty Properties. Unprotected archives are opened
     * directly with java.util.zip, and protected ones go through the password lookup and
     * BackupZipUtil.
     */
    public static Properties getProperties(String backupZipFile) {
        Properties props = new Properties();
        try {
            if (!BackUpRestoreHandler.isPasswordProtected()) {
                String targetFileName = getPropertyFileName(backupZipFile, "");
                ZipFile zipFile = new ZipFile(backupZipFile);
                // ZipFile.getInputStream resolves the entry by its name, so a freshly built
                // ZipEntry with the target name is enough to locate it.
                ZipEntry entry = new ZipEntry(targetFileName);
                props.load(zipFile.getInputStream(entry));
                zipFile.close();
            } else {
                props = getProperties(backupZipFile, getDBBackupFilePassword(backupZipFile));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return props;
    }

    /**
     * Checks the names in a fixed order and returns the first present, so an archive holding both
     * version.conf and index.props yields version.conf.
     */
    public static String getPropertyFileName(String backupZipFile, String password) throws Exception {
        String[] propFileNames = {"version.conf", "index.props", "full_index.props", "incremental_index.props"};
        for (String name : propFileNames) {
            if (BackupZipUtil.isFileExistsInZip(backupZipFile, name, password)) {
                return name;
            }
        }
        throw new Exception("Invalid or corrupted backup zip file :: " + backupZipFile);
    }

    @Deprecated
    public static boolean compareSize(String backupDir) {
        boolean status = false;
        try {
            JSONArray backupFilesList = getBackupFilesList(backupDir);
            if (backupFilesList.length() > 1) {
                JSONObject backupDetails = backupFilesList.getJSONObject(0);
                String ZipFileName = backupDetails.optString("zipFileName", null);
                File zipFile = new File(ZipFileName);
                long backupFileSize = zipFile.length() / 1024;
                backupDetails = backupFilesList.getJSONObject(1);
                String BackupFile = backupDetails.optString("zipFileName", null);
                File PreviousBackup = new File(BackupFile);
                long previousFileSize = PreviousBackup.length() / 1024;
                if (backupFileSize < previousFileSize) {
                    status = true;
                } else {
                    status = false;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return status;
    }

    @Deprecated
    public static JSONArray getBackupFilesList(String backupDir) {
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("DB_NAME", "postgres");
            criteria.put("BACKUP_CONTENT_TYPE", "DUMP");
        } catch (JSONException ex) {
            logger.log(Level.INFO, "", ex);
        }
        return getBackupFilesList(backupDir, criteria);
    }

    /**
     * Keeps an archive only if it holds one of the criteria's properties files, belongs to this
     * product and has a versionNo equal to the running version. The single try covers the whole
     * scan, so one failure stops it and also skips the sort.
     */
    public static JSONArray getBackupFilesList(String backupDir, JSONObject criteria) {
        JSONArray backupDetailsArray = new JSONArray();
        try {
            File[] listFiles = getAllZipFiles(backupDir);
            ArrayList<String> targetPropFileList = getTargetPropFileList(criteria);
            JSONObject backupDetails;
            for (File listFile : listFiles) {
                backupDetails = new JSONObject();
                String filePath = listFile.getCanonicalPath();
                for (String propFile : targetPropFileList) {
                    String password = getDBBackupFilePassword(filePath);
                    if (BackupZipUtil.isFileExistsInZip(filePath, propFile, password)) {
                        // Reads whichever properties file getPropertyFileName picks first, which
                        // may differ from the propFile just found.
                        Properties props = getProperties(filePath, password);
                        if (props == null || props.isEmpty()) {
                            String zipFileName = listFile.getName();
                            if (zipFileName.contains(CommonUtil.getProductTagName())) {
                                backupDetails.put("backupTime", listFile.lastModified());
                                backupDetails.put("zipFileName", filePath);
                                backupDetailsArray.put(backupDetails);
                            }
                            continue;
                        }
                        JSONObject productDetails = new JSONObject(props.getProperty("version"));
                        String versionNo = productDetails.optString("versionNo", null);
                        // The current version is built again for every archive and properties file
                        // checked.
                        JSONObject currentVersionJSON = new JSONObject(new BackUpRestoreHandler().getCurrentVersion());
                        String currentVersion = currentVersionJSON.optString("versionNo", null);
                        if (productDetails.optString("productName").equals(CommonUtil.getProductName()) && currentVersion.equalsIgnoreCase(versionNo)) {
                            backupDetails.put("backupTime", productDetails.optString("backupTime", null));
                            backupDetails.put("zipFileName", filePath);
                            if (props.containsKey("backup_type")) {
                                backupDetails.put("backupType", props.getProperty("backup_type"));
                            }
                            backupDetailsArray.put(backupDetails);
                        }
                    }
                }
            }
            JSONUtil.sortJSONArray(backupDetailsArray, "backupTime");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return backupDetailsArray;
    }

    /**
     * For postgres, a DUMP content type keeps only version.conf and any other given type keeps
     * only index.props; with no type both stay. For mssql both index files are used. Any other
     * database gives an empty list, so no archive matches.
     */
    private static ArrayList<String> getTargetPropFileList(JSONObject criteria) throws Exception {
        String dbName = criteria.optString("DB_NAME", null);
        ArrayList<String> targetPropFileList = new ArrayList<>();
        if ("postgres".equalsIgnoreCase(dbName)) {
            targetPropFileList.add("version.conf");
            targetPropFileList.add("index.props");
            if (criteria.has("BACKUP_CONTENT_TYPE")) {
                if ("DUMP".equalsIgnoreCase(criteria.optString("BACKUP_CONTENT_TYPE", null))) {
                    targetPropFileList.remove("index.props");
                } else {
                    targetPropFileList.remove("version.conf");
                }
            }
        } else if ("mssql".equalsIgnoreCase(dbName)) {
            targetPropFileList.add("full_index.props");
            targetPropFileList.add("incremental_index.props");
        }
        return targetPropFileList;
    }

    /**
     * Compares dot-separated numeric segments left to right, e.g. "1.10" vs "1.9" gives 1. When
     * one is a prefix of the other, the shorter is smaller: "1.2" vs "1.2.0" gives -1. A
     * non-numeric segment throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        String[] a = version1.split("\\.");
        String[] b = version2.split("\\.");
        int minLen = a.length <= b.length ? a.length : b.length;
        for (int i = 0; i < minLen; i++) {
            int retVal = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            if (retVal != 0) {
                return retVal;
            }
        }
        return Integer.compare(a.length, b.length);
    }

    /**
     * Uses only the first segment, e.g. "2.5" vs "10.0" gives -1, and "3.1" vs "3.9" gives 0.
     */
    public static int compareMajorVersion(String version1, String version2) {
        String a = version1.split("\\.")[0];
        String b = version2.split("\\.")[0];
        return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
    }

    /**
     * Plain text replacement, not a regex: only a LOCATION that starts with the placeholder is
     * rewritten to the canonical server.home path. LOCATION must be present, since a missing key
     * gives null and the isEmpty call throws.
     */
    public static JSONObject replaceBackupLocationRegex(JSONObject schedulerSettings) throws Exception {
        String backupLocation = schedulerSettings.optString("LOCATION", null);
        if (!backupLocation.isEmpty() && backupLocation.startsWith("%installationDirectory%")) {
            String serverHomePath = new File(System.getProperty("server.home")).getCanonicalPath();
            backupLocation = backupLocation.replace("%installationDirectory%", serverHomePath);
            backupLocation = new File(backupLocation).getCanonicalPath(); // To remove / or \ in between
            schedulerSettings.put("LOCATION", backupLocation);
        }
        return schedulerSettings;
    }

    public static boolean isValidUNCPath(String path) {
        // Matches the whole path: two leading backslashes, a host segment without slashes,
        // wildcards, quotes, angle brackets, pipes or whitespace, then one or more
        // backslash-separated segments and an optional trailing backslash, so "\\host\share"
        // matches and "\\host" alone does not.
        final String uncPathRegex = "\\\\\\\\([^\\\\/*?\"<>|\\s]+)(\\\\[^\\\\/:*?\"<>|]+)+\\\\?";
        return Pattern.matches(uncPathRegex, path);
    }

    /**
     * Delegates to the product data provider and records its ERROR_KEY, if any, for getErrorKey; a
     * missing DB_SUPPORTED flag or any exception yields false.
     */
    public static boolean isDBSupported() {
        boolean status = false;
        try {
            ProductDataProvider productData = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            JSONObject dbData = productData.isDBSupported();
            if (dbData.has("ERROR_KEY")) {
                setErrorKey(dbData.optString("ERROR_KEY", null));
            }
            status = dbData.optBoolean("DB_SUPPORTED");
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return status;
    }

    /**
     * Checks run in order and stop at the first failure, each recording a message key: path length
     * over 160, then UNC paths, which need Windows and a passing permission check, then local
     * paths, which must exist or be creatable, then write access.
     */
    public static boolean isValidBackupLocation(JSONObject configuration) throws Exception {
        String backupDir = configuration.optString("LOCATION", null);
        if (backupDir.length() > 160) {
            setErrorKey("ads.admin.autobackup.cannot_exceed_max_path");
            return false;
        }
        if (isValidUNCPath(backupDir)) {
            if (!CommonUtil.isWindows()) {
                logger.log(Level.INFO, "Linux doesn't support shared path : {0}", backupDir);
                setErrorKey("ads.admin.autobackup.savesettings.invalidbackuplocation");
                return false;
            }
            String error = AutoBackupHandler.checkPermissionAndAuthenticate(configuration);
            if (!error.isEmpty()) {
                // Only for scheduled runs whose permission error mentions an unavailable server,
                // the configured backup processor, created by reflection, is told that the remote
                // location failed, before the error key is recorded.
                if (configuration.has("SCHEDULE_TASK") && configuration.getBoolean("SCHEDULE_TASK") && error.contains("serverunavailable")) {
                    String backupProcessorClass = AutoBackupHandler.getBackupProcessorClass(new JSONObject());
                    BackupProcessor backupProcessorImpl = (BackupProcessor) new WhitelistedReflectionHandler().forName(backupProcessorClass, DefaultBackupProcessorImpl.class.getName()).newInstance();
                    backupProcessorImpl.backupRemoteLocationFail();
                }
                setErrorKey(error);
                return false;
            }
        } else if (!new File(backupDir).isDirectory()) {
            // When checkDirectoryExists is true a missing directory fails at once; otherwise
            // creating it is attempted. A directory created here skips the write-access check
            // below.
            if (configuration.optBoolean("checkDirectoryExists") || !(new File(backupDir).mkdirs())) {
                logger.log(Level.INFO, "Invalid backup location : {0}", backupDir);
                setErrorKey("ads.admin.autobackup.savesettings.invalidbackuplocation");
                return false;
            }
        } else if (!com.calvodex.ads.fw.common.util.FileUtil.isFolderWritePermitted(backupDir)) {
            logger.log(Level.WARNING, "No write access in backup location : {0}", backupDir);
            setErrorKey("ads.admin.autobackup.savesettings.nowriteaccessbackuplocation");
            return false;
        }
        return true;
    }

    public static String getErrorKey() {
        return errorKey;
    }

    private static void setErrorKey(String code) {
        errorKey = code;
    }

    /**
     * MSSQL archives need full_index.props or incremental_index.props, and other databases need
     * index.props or backuprestore.conf; a read failure also returns false.
     */
    public static boolean isValidDBBackupFile(String backupFileName, String password) {
        try {
            if (DBUtil.isMSSQL() && !BackupZipUtil.isFileExistsInZip(backupFileName, "full_index.props", password) && !BackupZipUtil.isFileExistsInZip(backupFileName, "incremental_index.props", password)) {
                return false;
            } else if (!DBUtil.isMSSQL() && !BackupZipUtil.isFileExistsInZip(backupFileName, "index.props", password) && !BackupZipUtil.isFileExistsInZip(backupFileName, "backuprestore.conf", password)) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            return false;
        }
        return true;
    }

    /**
     * Any audit row for this product with the running status means busy. A failed query also
     * returns true, so a new backup is held off rather than started alongside one that may be
     * running.
     */
    public static boolean isDBBackupTaskIsRunning(Long productId) throws Exception {
        try {
            String tableName = "ADSBackupDBAudit";
            // STATUS 3 marks a backup that is still running
            Criteria criteria = new Criteria(Column.getColumn(tableName, "STATUS"), Integer.valueOf(3), 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, 0));
            DataObject dbAuditObject = CommonUtil.getPersistence().get(tableName, criteria);
            if (!dbAuditObject.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "A DB backup process is already in progress.", e);
            return true;
        }
        return false;
    }

    /**
     * Returns null when the provider throws; callers pass the value straight on as the archive
     * password.
     */
    public static String getDBBackupFilePassword(String backupZipFileName) {
        String archivePassword = null;
        try {
            ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            archivePassword = dataProvider.getDBBackupPassword(backupZipFileName, "BACKUP");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getDBBackupPassword : ", e);
        }
        return archivePassword;
    }
}
