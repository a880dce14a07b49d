/*
 * Supports the backup feature: it reads the excluded-table list and saved backup settings,
 * catalogues the backup archives in a directory, and purges old or leftover files.
 * getAllBackupFileList and getBackupFilesList turn each archive into a JSON entry with backupTime,
 * zipFileName and an optional backupType. These values come from a metadata entry inside the
 * archive or, when none can be read, from the file name and modification time. The purge paths, by
 * age or by file count, walk that catalogue from its oldest end, which the code treats as the last
 * index. They ask isPurgeable whether each backup can go and pull in the incremental backups whose
 * fullbackup_zipname names a full backup being removed. Most errors are logged and become empty or
 * partial results rather than being thrown.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupDBUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    //These tables will be excluded in backup
    public static ArrayList<String> getExcludedTableList() {
        // Reads every ADSBDBExcludeTables row through the persistence layer and collects the
        // TABLE_NAME values. It returns null, not an empty list, when the data object holds no
        // such table or the read throws, so callers must check for null.
        ArrayList<String> excludedTables = null;
        try {
            final DataObject obj = CommonUtil.getPersistence().get("ADSBDBExcludeTables", (Criteria) null);
            final Iterator itr = obj.getRows("ADSBDBExcludeTables");
            if (obj.containsTable("ADSBDBExcludeTables")) {
                excludedTables = new ArrayList<>();
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String tableName = (String) row.get("TABLE_NAME");
                    excludedTables.add(tableName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        logger.log(Level.INFO, "In BackupDBUtil - Excluded tables are: " + excludedTables);
        return excludedTables;
    }

    //These tables will be excluded in backup
    static ArrayList<String> getExcludedTableList(RelationalAPI relationalAPI, Connection conn) {
        // Queries through the caller's connection instead of the persistence layer. The caller
        // keeps ownership of conn, and only the DataSet is closed here. Unlike the no-argument
        // version it never returns null: a failure prints the stack trace and yields whatever was
        // read, possibly an empty list.
        ArrayList<String> excludedTables = new ArrayList<String>();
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

    /*
     * This method Returns the Details which are saved in the ADSBackupDB Table
     * Only the first row is read
     */
    @Deprecated
    public static JSONObject getBackupDetails() {
        // Copies each non-null column of the first ADSBackupDB row into the JSON object, so a null
        // column is left out rather than stored as JSON null. Any failure is logged and the object
        // built so far, possibly empty, is returned.
        JSONObject backupDetails = new JSONObject();
        try {
            final DataObject obj = CommonUtil.getPersistence().get("ADSBackupDB", (Criteria) null);
            Row row = obj.getFirstRow("ADSBackupDB");
            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (row.get(col) != null) {
                    backupDetails.put(col, (Object) row.get(col));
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
        // The name is today's date in the default locale and time zone: abbreviated weekday,
        // abbreviated month, two-digit day and four-digit year. Two calls on the same day
        // therefore give the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
        return dateFormat.format(new Date());
    }

    /**
     * If an error occurred in backup operation, then we should delete the leftover non-archive files in the backup directory
     *
     * @param backupDir : backup folder where resided multiple zip files
     */
    public static void deleteFailedBackupFile(String backupDir) {
        // Targets every entry whose lowercased name ends neither in .zip nor in the archive
        // extension, so finished archives survive and other files are passed on for deletion.
        // Subdirectories are listed too and are filtered by the same name rule. A missing
        // directory, or a listing that returns null, deletes nothing.
        File directory = new File(backupDir);
        if (directory.exists()) {
            File[] nonZipFiles = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return !(name.toLowerCase().endsWith(".zip")|| name.toLowerCase().endsWith(BackUpRestoreHandler.archiveExtension));
                }
            });
            logger.log(Level.INFO, "In deleteFailedBackupFile method");
            if (nonZipFiles != null && nonZipFiles.length > 0) {
                List<String> purgeFileList = new ArrayList<>();
    
                for (File nonZipFile : nonZipFiles) {
                    purgeFileList.add(nonZipFile.getAbsolutePath());
                }
                FileUtil.deleteFiles(purgeFileList);
            }
        }
    }

    public static void deleteOldBackup(String backupDir, int oldDays) {
        // The cutoff is now minus oldDays calendar days. Every backup at or before the cutoff that
        // isPurgeable allows is deleted, together with the incremental backups that depend on a
        // removed full backup.
        long purgeTime = calculatePurgeTime(oldDays);
        logger.log(Level.INFO, "In deleteOldBackup method purgeTime : " + purgeTime + " Date : " + new Date(purgeTime));
        List<String> purgeFileList = getPurgeFileList(backupDir, purgeTime);
        FileUtil.deleteFiles(purgeFileList);
    }

    private static long calculatePurgeTime(int oldDays) {
        // Calendar arithmetic keeps the same wall-clock time across daylight-saving changes. With
        // oldDays 7 the cutoff is this time of day seven days ago; with 0 it is the current
        // instant, so every purgeable backup qualifies.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1 * oldDays);
        return cal.getTimeInMillis();
    }

    private static List<String> getPurgeFileList(String backupDir, long purgeTime) {
        List<String> purgeFileList = new ArrayList<>();
        // Index 0 is taken as the newest backup and the last index as the oldest, so the loop
        // below starts from the oldest.
        JSONArray backupFilesList = BackupDBUtil.getAllBackupFileList(backupDir);
        try {
            /*
            Traversing in reverse, because if full backup is deleted then the corresponding incremental backups which are dependent on full backup should be deleted
             */
            for (int i = backupFilesList.length() - 1; i >= 0; i--) {
                // backupTime may be stored as a string or a long, and optString renders both as
                // text. An entry without a parseable backupTime throws here, and the outer catch
                // then ends the whole scan, returning only the files already collected.
                long backupTime = Long.parseLong(backupFilesList.getJSONObject(i).optString("backupTime", null));
                // Walking from oldest to newest, the first backup newer than the cutoff means
                // every remaining entry is newer as well.
                if (backupTime > purgeTime) {   //there is no need to go further
                    break;
                }
                String zipFileName = backupFilesList.getJSONObject(i).optString("zipFileName", null);
                if (isPurgeable(zipFileName, backupFilesList)) {
                    // A full backup brings its dependent incrementals along even when they are
                    // newer than the cutoff. This list is not de-duplicated, unlike the one built
                    // by the count-based variant.
                    purgeFileList.add(zipFileName);
                    if (isFullBackup(zipFileName)) {
                        purgeFileList.addAll(getDependentFiles(zipFileName, backupFilesList));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return purgeFileList;
    }

    private static boolean isPurgeable(String zipFileName, JSONArray backupFilesList) throws Exception {
        //in case of zip/dump files, there is no Incremental backup - so can delete
        if (isDumpBackup(zipFileName)) {
            return true;
        } /*
        As this is full backup, we have to make sure we can delete it without affecting the incremental backups.
        If the most recent incremental backup's fullbackup_zipname does not point to this full backup, it is purgeable.
         */
        else if (isFullBackup(zipFileName)) {
            // Only index 0, the newest backup, is checked. Older incrementals pointing at this
            // full backup do not block it here, but getDependentFiles later adds them to the
            // purge.
            String recentBackup = backupFilesList.getJSONObject(0).optString("zipFileName", null);
            if (isFullBackup(recentBackup) || isDumpBackup(recentBackup)) {
                return true;
            }
            Properties props = getProperties(recentBackup);
            // With no readable metadata for the newest backup, no link to this full backup can be
            // shown, so the full backup may go.
            if (props == null || props.isEmpty()) {
                return true;
            }
            // Only the bare file name is compared, ignoring case, because zipFileName is a
            // canonical path. Example: if the newest incremental names F1, full backup F1 is kept
            // and F2 is purgeable.
            return (!new File(zipFileName).getName().equalsIgnoreCase(props.getProperty("fullbackup_zipname")));
        } else { // Incremental backup
            // Only postgres incrementals are checked against their full backup; for any other
            // configured database the method falls through and returns true.
            String dbName = PersistenceInitializer.getConfigurationValue("DBName"); // NO I18N
            if ("postgres".equalsIgnoreCase(dbName)) { // NO I18N
                File backupDir = new File(zipFileName).getParentFile();
                Properties props = getProperties(zipFileName);
                if (props == null || props.isEmpty()) {
                    return true;
                }
                // The incremental is kept while its parent full backup, resolved against the
                // incremental's own directory, still exists; once that file is gone the
                // incremental is purgeable.
                return !(new File(backupDir, props.getProperty("fullbackup_zipname", "")).exists()); // NO I18N
            }
        }
        return true;
    }

    public static void deleteOldBackupOnFileLimit(String backupDir, int fileLimit) {
        // -1 is the sentinel for keeping every backup; any other value, including 0, triggers a
        // count-based purge.
        final int RETAIN_ALL = -1; // NO I18N

        if (fileLimit != RETAIN_ALL) {
            List<String> purgeFileList = getPurgeFileList(backupDir, fileLimit);
            FileUtil.deleteFiles(purgeFileList);
        }
    }

    private static List<String> getPurgeFileList(String backupDir, int fileLimit) {
        // Collects from the oldest end until the remaining count (length minus collected) is at
        // most fileLimit. A Set keeps an incremental from being counted twice when it is added as
        // a dependent and then reached again by the loop. Example: with 10 backups and limit 7,
        // the loop normally stops after three are collected. If the third is a full backup with
        // two dependents, five are removed.
        List<String> purgeFileList = new ArrayList<>();
        JSONArray backupFilesList = BackupDBUtil.getAllBackupFileList(backupDir);
        if (backupFilesList.length() > fileLimit) {     //Deletion only when greater than the limit
            Set<String> purgeFileSet = new HashSet<>();
            /*
            Traversing in reverse, because if full backup is deleted then the corresponding incremental backups which are dependent on full backup should be deleted
             */
            for (int i = backupFilesList.length() - 1; i >= 0 && (backupFilesList.length() - purgeFileSet.size()) > fileLimit; i--) {
                // The try covers one entry at a time, so an archive that fails is skipped and the
                // loop goes on, unlike the age-based scan.
                try {
                    String zipFileName = backupFilesList.getJSONObject(i).optString("zipFileName", null);
                    if (isPurgeable(zipFileName, backupFilesList)) {
                        purgeFileSet.add(zipFileName);
                        if (isFullBackup(zipFileName)) {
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

    public static boolean isFullBackup(String backupZipFile) {
        // An archive counts as full when it contains postgresql.conf or full_index.props. A
        // missing or unreadable archive is reported as not full.
        boolean isFull = false;
        String[] propFileNames = // NO I18N
                {"postgresql.conf", "full_index.props"};
        try {
            for (String propFile : propFileNames) {
                if (SevenZipUtils.isFileExistsInZip(backupZipFile, propFile)) {  //If any of these files exists, then it is a full backup
                    isFull = true;
                    break;
                }
            }
        } catch (Exception ex) {
            isFull = false;
            logger.log(Level.INFO, "", ex);
        }
        return isFull;
    }

    public static boolean isDumpBackup(String backupZipFile) {
        // Dump archives are recognised by a backuprestore.conf entry; a read error is logged and
        // gives false.
        boolean isDump = false;
        try {
            isDump = SevenZipUtils.isFileExistsInZip(backupZipFile, "backuprestore.conf"); // NO I18N
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return isDump;
    }

    public static JSONArray getAllBackupFileList(String backupDir) {
        // When the embedded metadata can be read, its version property is parsed as JSON. The file
        // is kept only if productName equals the current product, with backupTime taken from that
        // JSON and backupType from backup_type when present. Otherwise the file is kept when its
        // name contains the product tag, and its modification time in milliseconds becomes
        // backupTime. A file that throws, such as one whose version is not JSON, is skipped.
        JSONArray backupDetailsArray = new JSONArray();
        File[] listFiles = getAllZipFiles(backupDir);
        for (File listFile : listFiles) {
            try {
                JSONObject backupDetails = new JSONObject();
                // The canonical path is stored as zipFileName so that later calls reopen the
                // archive by an absolute, resolved path.
                String filePath = listFile.getCanonicalPath();
                /*
                 * Read the properties file inside the archive
                 */
                Properties props = getProperties(filePath);
                if (props != null && !props.isEmpty()) {
                    String version = props.getProperty("version");
                    JSONObject productDetails = new JSONObject(version);
                    if (productDetails.optString("productName").equals(CommonUtil.getProductName())) {
                        // If the version JSON has no backupTime, putting a null value leaves the
                        // key out, and such an entry later stops the age-based scan.
                        backupDetails.put("backupTime", productDetails.optString("backupTime", null));
                        backupDetails.put("zipFileName", filePath);
                        if(props.containsKey("backup_type")){
                            backupDetails.put("backupType",props.getProperty("backup_type"));
                        }
                        backupDetailsArray.put(backupDetails);
                    }
                } else {
                    String zipFileName = listFile.getName();
                    // Check backup file created from current product
                    if (zipFileName.contains(CommonUtil.getProductTagName())) {
                        backupDetails.put("backupTime", listFile.lastModified());
                        backupDetails.put("zipFileName", filePath);
                        backupDetailsArray.put(backupDetails);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, " ", e);
            }
        }
        // Sorted by backupTime. The purge checks and the post-backup audit take index 0 as the
        // newest backup.
        JSONUtil.sortJSONArray(backupDetailsArray, "backupTime"); // NO I18N
        return backupDetailsArray;
    }

    private static File[] getAllZipFiles(String backupDir) {
        // Returns an empty array instead of null when the directory is missing or cannot be
        // listed, so callers can loop without a null check.
        File[] listFiles = null;
        File directory = new File(backupDir);
        if (directory.exists()) {
            listFiles = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.toLowerCase().endsWith(".zip")|| name.toLowerCase().endsWith(BackUpRestoreHandler.archiveExtension));
                }
            });
        }
        return (listFiles != null) ? listFiles : new File[0];
    }
    
    @Deprecated
    public static JSONArray doSort(JSONArray backupDetailsArray) {
        // Sorts in place by descending backupTime and returns the same array. Each pass walks j
        // from i down to 1 and swaps an adjacent pair whenever the later entry is newer, without
        // stopping early. Example: times 1,3,2 become 3,1,2 after i=1, then 3,2,1 after i=2. A
        // backupTime that getLong cannot read aborts the sort and leaves the array partly ordered.
        try {
            for (int i = 1; i < backupDetailsArray.length(); i++) {
                int j = i;
                while (j > 0) {
                    JSONObject backupDetails = backupDetailsArray.getJSONObject(j);
                    JSONObject previousBackupDetails = backupDetailsArray.getJSONObject(j - 1);
                    if (backupDetails.getLong("backupTime") > previousBackupDetails.getLong("backupTime")) {    // <-- descending order of time
                        backupDetailsArray.put(j, previousBackupDetails);
                        backupDetailsArray.put(j - 1, backupDetails);
                    }
                    j = j - 1;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return backupDetailsArray;
    }

    private static List<String> getDependentFiles(String purgeFilePath, JSONArray backupFilesList) {
        // Scans only entries whose backupType matches INCREMENTAL_BACKUP and keeps those whose
        // fullbackup_zipname equals the purged file's name, ignoring case. Entries without
        // backupType are never considered. An exception stops the scan, and the matches found so
        // far are returned.
        List<String> dependentFileList = new ArrayList<>();
        JSONArray incrementalBackupList = getIncrementalBackupList(backupFilesList);
        String purgeFileName = new File(purgeFilePath).getName();
        try {
            for (int i = 0; i < incrementalBackupList.length(); i++) {
                String zipFileName = incrementalBackupList.getJSONObject(i).optString("zipFileName", null);
                Properties props = getProperties(zipFileName);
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
        // Both list helpers filter on backupType, which is set only from backup_type metadata, and
        // compare it case-insensitively with the enum constant's string form.
        String backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP.toString();
        return getBackupList(backupType, backupFilesList);
    }

    public static JSONArray getIncrementalBackupList(JSONArray backupFilesList) {
        String backupType = BackupRestoreConfigurations.BACKUP_TYPE.INCREMENTAL_BACKUP.toString();
        return getBackupList(backupType, backupFilesList);
    }

    private static JSONArray getBackupList(String backupType, JSONArray backupFilesList) {
        // The returned array holds the same JSONObject instances as the input, so a change to an
        // entry shows in both arrays.
        JSONArray list = new JSONArray();
        try {
            for (int i = 0; i < backupFilesList.length(); i++) {
                String zipBackupType = ""; // NO I18N
                // backups without backup_type match neither type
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

    public static Properties getProperties(String backupZipFile, String archivePassword) throws Exception {
        // Reads the metadata entry of a password-protected archive. It calls
        // SevenZipUtils.readProperty reflectively with the archive path, the entry chosen by
        // getPropertyFileName and the password. Unlike the one-argument overload, failures
        // propagate to the caller.
        String targetFileName = getPropertyFileName(backupZipFile);
        Class aClass = Class.forName("com.zoho.framework.utils.archive.SevenZipUtils"); // NO I18N
        Object obj = aClass.newInstance();
        Method method = aClass.getMethod("readProperty", String.class, String.class, String.class); // NO I18N
        return (Properties) method.invoke(obj, backupZipFile, targetFileName, archivePassword);
    }

    public static Properties getProperties(String backupZipFile) {
        // Returns the archive's metadata, or an empty Properties when nothing can be read; callers
        // treat empty as the signal to fall back to file name and modification time. Unprotected
        // archives are read with java.util.zip. Protected ones are read only when the configured
        // provider is ADSBackupPasswordProvider, and any other provider yields an empty result.
        Properties props = new Properties();
        try {
            if (!BackUpRestoreHandler.isPasswordProtected()) {
                String targetFileName = getPropertyFileName(backupZipFile);
                ZipFile zipFile = new ZipFile(backupZipFile);
                // ZipFile looks entries up by name, so a new ZipEntry carrying only the name is
                // enough.
                ZipEntry entry = new ZipEntry(targetFileName);
                props.load(zipFile.getInputStream(entry));
                zipFile.close();
            } else if (BackUpRestoreHandler.getPasswordProvider().equalsIgnoreCase("com.calvodex.ads.fw.db.backup.ADSBackupPasswordProvider")) {  // NO I18N
                // The provider is loaded and invoked reflectively, and the result of its
                // no-argument getPassword becomes the archive password.
                Class passwordProvider = Class.forName(BackUpRestoreHandler.getPasswordProvider());
                Object passwordProviderObj = passwordProvider.newInstance();
                Method passwordProviderMethod = passwordProvider.getMethod("getPassword");   // NO I18N
                props = getProperties(backupZipFile, (String) passwordProviderMethod.invoke(passwordProviderObj, (Object[]) null));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return props;
    }

    private static String getPropertyFileName(String backupZipFile) throws Exception {
        // The first entry found in this order names the metadata file, so an archive holding both
        // version.conf and index.props is read through version.conf. If none is present the
        // exception is thrown, and the one-argument getProperties turns it into an empty result.
        String[] propFileNames = // NO I18N
                {"version.conf", "index.props", "full_index.props", "incremental_index.props"};
        for (String name : propFileNames) {
            if (SevenZipUtils.isFileExistsInZip(backupZipFile, name)) {
                return name;
            }
        }
        throw new Exception("Invalid or corrupted backup zip file" + " :: " + backupZipFile);
    }
    
    @Deprecated
    public static boolean compareSize(String backupDir) {
        // Takes index 0 as the current backup and index 1 as the previous one, and returns true
        // only when the current one is smaller. Sizes are whole KiB after integer division, so
        // 2047 and 1024 bytes both count as 1 and compare equal. With fewer than two backups, or
        // on any error, the result is false.
        boolean status = false;
        try {
            JSONArray backupFilesList = getBackupFilesList(backupDir);
            //Comparison needs at least two backup files
            if (backupFilesList.length() > 1) {
                /*
                 * Need to fetch only the first & second File Only
                 */
                JSONObject backupDetails = backupFilesList.getJSONObject(0);
                String ZipFileName = backupDetails.optString("zipFileName", null);
                File zipFile = new File(ZipFileName);
                long backupFileSize = zipFile.length() / 1024;
                backupDetails = backupFilesList.getJSONObject(1);
                String BackupFile = backupDetails.optString("zipFileName", null);
                File PreviousBackup = new File(BackupFile);
                long previousFileSize = PreviousBackup.length() / 1024;
                if (backupFileSize < previousFileSize) {
                    status = true; //Currentfile size is smaller than the previousfile
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return status;
    }

    @Deprecated
    public static JSONArray getBackupFilesList(String backupDir) {
        // Fixed criteria for postgres dump archives, which getTargetPropFileList reduces to
        // archives containing version.conf.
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
     * @param backupDir : backup folder where resided multiple zip files
     * @param criteria  : what type of backup files we need
     * @return files list as json array
     */
    public static JSONArray getBackupFilesList(String backupDir, JSONObject criteria) {
        // Works like getAllBackupFileList, with two extra conditions. An archive must contain one
        // of the entries chosen by the criteria, and when its metadata is readable it must also
        // match the current versionNo, ignoring case. The inner loop runs once for each target
        // entry the archive holds, so an archive holding two of them is added twice. Any
        // exception, such as a missing current versionNo, ends the whole listing, skips the sort
        // and returns what was gathered.
        JSONArray backupDetailsArray = new JSONArray();
        try {
            File[] listFiles = getAllZipFiles(backupDir);
            ArrayList<String> targetPropFileList = getTargetPropFileList(criteria);
            JSONObject backupDetails;
            for (File listFile : listFiles) {
                backupDetails = new JSONObject();
                String filePath = listFile.getCanonicalPath();
                for (String propFile : targetPropFileList) {
                    if (!SevenZipUtils.isFileExistsInZip(filePath, propFile)) {
                        continue;
                    }
                    /*
                     * Read the properties file inside the archive
                     */
                    Properties props = getProperties(filePath);
                    // getProperties picks its entry by its own fixed order, which is not
                    // necessarily the propFile just matched.
                    if (props != null && !props.isEmpty()) {
                        JSONObject productDetails = new JSONObject(props.getProperty("version"));
                        String versionNo = productDetails.optString("versionNo", null);
                        // Need to check backup file created from current product and its same version
                        String currentVersion = new JSONObject(new BackUpRestoreHandler().getCurrentVersion()).optString("versionNo", null);
                        if (productDetails.optString("productName").equals(CommonUtil.getProductName()) && currentVersion.equalsIgnoreCase(versionNo)) {
                            backupDetails.put("backupTime", productDetails.optString("backupTime", null));
                            backupDetails.put("zipFileName", filePath);
                            if(props.containsKey("backup_type")){
                                backupDetails.put("backupType",props.getProperty("backup_type"));
                            }
                            backupDetailsArray.put(backupDetails);
                        }
                    } else {
                        String zipFileName = listFile.getName();
                        // Check backup file created from current product
                        if (zipFileName.contains(CommonUtil.getProductTagName())) {
                            backupDetails.put("backupTime", listFile.lastModified());
                            backupDetails.put("zipFileName", filePath);
                            backupDetailsArray.put(backupDetails);
                        }
                    }
                }
            }
            JSONUtil.sortJSONArray(backupDetailsArray, "backupTime"); // NO I18N
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return backupDetailsArray;
    }

    private static ArrayList<String> getTargetPropFileList(JSONObject criteria) throws Exception {
        // postgres starts with version.conf and index.props; a BACKUP_CONTENT_TYPE of DUMP keeps
        // only version.conf, and any other value keeps only index.props. mssql looks for
        // full_index.props and incremental_index.props. Any other or missing DB_NAME gives an
        // empty list, so getBackupFilesList returns nothing.
        String dbName = criteria.optString("DB_NAME", null); // NO I18N
        ArrayList<String> targetPropFileList = new ArrayList<>();
        if ("postgres".equalsIgnoreCase(dbName)) { // NO I18N
            targetPropFileList.add("version.conf"); // NO I18N
            targetPropFileList.add("index.props"); // NO I18N
            if (criteria.has("BACKUP_CONTENT_TYPE")) {
                if ("DUMP".equalsIgnoreCase(criteria.optString("BACKUP_CONTENT_TYPE", null))) { // NO I18N
                    targetPropFileList.remove("index.props"); // NO I18N
                } else {
                    targetPropFileList.remove("version.conf"); // NO I18N
                }
            }
        } else if ("mssql".equalsIgnoreCase(dbName)) { // NO I18N
            targetPropFileList.add("full_index.props"); // NO I18N
            targetPropFileList.add("incremental_index.props"); // NO I18N
        }
        return targetPropFileList;
    }
    
    public static int compareVersion(String version1, String version2){
        // Compares dot-separated numeric versions segment by segment and returns a negative, zero
        // or positive value. Example: 1.10 against 1.9 is positive because 10 > 9, not because of
        // a text comparison. When the shared segments are equal, the version with more segments is
        // greater, so 1.2 against 1.2.0 is negative. A non-numeric segment throws
        // NumberFormatException to the caller.
        String[] a = version1.split("\\.");
        String[] b = version2.split("\\.");
        int minLen = (a.length <= b.length) ? a.length : b.length;
        for (int i = 0; i < minLen; i++) {
            int retVal = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            if (retVal != 0) {
                return retVal;
            }
        }
        return Integer.compare(a.length, b.length);
    }
}
