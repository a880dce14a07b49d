/*
 * Extends the Postgres backup handler so that backups skip the excluded tables but include
 * archived tables, and so that a requested incremental backup is either chained to earlier backups
 * in the backup folder or turned into a full one. For binary-capable servers, doBackup finds the
 * last completed WAL backup marker, locates the zip in the backup folder that holds it, and reads
 * that zip's index properties to get the base full backup and the chain of earlier incrementals.
 * The static incrementalBackupCount is shared state: it is loaded from the previous incremental's
 * index, compared with MAX_INCREMENTAL_BACKUP, then incremented or reset, and
 * generateIndexProperties writes it into the new backup's index.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.BackupStatus;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresBackupHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.archive.TableArchiverUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSPostgresBackupHandler extends PostgresBackupHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Number of incremental backups taken since the last full backup. It is static, so it carries
     * across calls in the same JVM, and it is overwritten from the last incremental's index each
     * time an incremental backup is planned.
     */
    private static long incrementalBackupCount = 0L;

    @Override
    protected List<String> getTableNamesForBackUp() {
        // Keeps the parent's table order while dropping any name in the excluded list; a null
        // excluded list excludes nothing. Archived tables are appended after the filter, so the
        // exclusion list is not applied to them.
        List<String> tableListWithoutExcludeTables = new ArrayList();
        List<String> excludedTableList = BackupDBUtil.getExcludedTableList();
        logger.log(Level.INFO, "PostgresDBAdapter : getTableNamesForBackUp method");
        try {
            // Any failure in this block is logged and rethrown, so the caller never gets a partial
            // or empty table list.
            List<String> tableListWithExcludeTables = super.getTableNamesForBackUp();
            for (String tableName : tableListWithExcludeTables) {
                if (excludedTableList != null && excludedTableList.contains(tableName)) {
                    continue;
                }
                tableListWithoutExcludeTables.add(tableName);
            }
            tableListWithoutExcludeTables.addAll(TableArchiverUtil.getAllArchivedTables());
        } catch (Exception ioe) {
            logger.log(Level.SEVERE, " ", ioe);
            throw new RuntimeException(ioe);
        }
        logger.log(Level.INFO, "No of tables going to be backed up is : " + tableListWithoutExcludeTables.size());
        return tableListWithoutExcludeTables;
    }

    @Override
    public BackupResult doBackup(BackupDBParams backupdbparams) throws BackupRestoreException {

        BackupResult backupResult = null;

        RelationalAPI relAPI = RelationalAPI.getInstance();
        try (Connection conn = relAPI.getConnection()) {
            DBAdapter dbAdapter = relAPI.getDBAdapter();

            // A missing ADSProducts table is treated as a product that has never started: all
            // tables are dropped and a bundled database is stopped before the backup is refused.
            if (!(dbAdapter.isTablePresentInDB(conn, null, "ADSProducts"))) {
                dbAdapter.dropAllTables(conn, true);
                if (dbAdapter.isBundledDB()) {
                    PersistenceInitializer.stopDB();
                }
                String msg = "BackupDB is not allowed if the product has not been started at-least once.";
                logger.log(Level.SEVERE, msg);
                ConsoleOut.println(msg);
                throw new BackupRestoreException(msg);
            }

            boolean isDump = backupdbparams.backupContentType.equals(BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP);

            // A DUMP request falls back to BINARY when the server cannot take a table dump, and
            // the parent backup sees the changed content type.
            if (isDump && !checkBinaryForTableBackup()) {
                logger.log(Level.INFO, "Dump backup is not supported by current version of PgSQL. Hence taking Binary backup...");
                backupdbparams.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
            }

            // Incremental mode is switched off and replication switched on first, so each branch
            // below that ends in a full backup leaves incremental mode disabled. When this check
            // fails, the whole block is skipped and the requested type reaches the parent
            // unchanged.
            if (checkBinaryForFullBackup()) {

                backupdbparams.incrementalBackupEnabled = false;
                disableIncrementalBackup();
                enableReplicationInPostgres();

                if (BackupRestoreConfigurations.BACKUP_TYPE.INCREMENTAL_BACKUP.equals(backupdbparams.backupType)) {

                    if (!isIncrementalBackupValid()) {
                        backupdbparams.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
                    } else {
                        backupdbparams.incrementalBackupEnabled = true;
                        enableIncrementalBackup();

                        String backupDir = backupdbparams.backupFolder.getAbsolutePath();
                        // Both lookups locate the zip holding the last WAL marker.
                        // getPreviousIncrBackupNames must run before the count check below because
                        // it reloads incrementalBackupCount from that zip's index.
                        String fullBackupZipName = getFullBackupName(backupDir);
                        String previousIncrBackupZipNames = getPreviousIncrBackupNames(backupDir);

                        JSONObject backupConfig = AutoBackupHandler.getBackupConfig();
                        long maxBackupCount = backupConfig.getLong("MAX_INCREMENTAL_BACKUP");

                        // Example: with MAX_INCREMENTAL_BACKUP at 3 and the last incremental's
                        // index holding a count of 3, a full backup is taken and the counter
                        // resets to 0. With a stored count of 1, an incremental is taken and 2 is
                        // written into its index.
                        if (incrementalBackupCount >= maxBackupCount) {
                            fullBackupZipName = "";
                        }

                        // An empty name means either the limit was reached or no usable full
                        // backup exists, since getFullBackupName also clears the name when the
                        // referenced full zip is missing. An empty list of previous incrementals
                        // does not by itself force a full backup.
                        if (fullBackupZipName.isEmpty()) {
                            logger.log(Level.INFO, "Either maximum incremental backup count reached or at least one full backup is needed in backup folder. Hence taking full backup...");
                            backupdbparams.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
                            backupdbparams.incrementalBackupEnabled = false;
                            disableIncrementalBackup();
                            incrementalBackupCount = 0;
                        } else {
                            backupdbparams.fullbackup_zipname = fullBackupZipName;
                            backupdbparams.previous_incr_backup_zipnames = previousIncrBackupZipNames;
                            incrementalBackupCount += 1;
                        }
                    }
                }
            }

            String versionHandler = CommonUtil.getProductParamValue("VERSION_HANDLER_CLASS");
            initVersionHandler(versionHandler);

            backupResult = super.doBackup(backupdbparams);

        } catch (BackupRestoreException ex) {
            // BackupRestoreException is rethrown. Any other exception is logged and rethrown as a
            // BackupRestoreException.
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "", ex);
            throw new BackupRestoreException("Backup failed : " + ex.getMessage());
        }
        return backupResult;
    }

    /**
     * Returns the full backup that a new incremental should build on. If the zip holding the last
     * WAL marker is itself a full backup, its own name is used; otherwise the full backup named in
     * that incremental's index is used, cleared to "" if that file is no longer in the backup
     * folder. Returns "" when there is no marker, no matching zip or no index properties.
     */
    private String getFullBackupName(String backupDir) throws Exception {
        String fullBackupZipName = "";
        String lastWALFileName = getLastWALFileName();
        if (!lastWALFileName.isEmpty()) {
            String zipFileName = getZipFileName(backupDir, lastWALFileName);
            if (!zipFileName.isEmpty()) {
                Properties props = BackupDBUtil.getProperties(zipFileName);
                if (props != null && !props.isEmpty()) {
                    if (BackupDBUtil.isFullBackup(zipFileName)) {
                        fullBackupZipName = props.getProperty("zipfilename");
                    } else {
                        fullBackupZipName = props.getProperty("fullbackup_zipname", "");
                        if (!new File(backupDir, fullBackupZipName).exists()) {
                            fullBackupZipName = "";
                        }
                    }
                }
            }
        }
        return fullBackupZipName;
    }

    /**
     * Builds the comma-separated chain of incremental zips: the previous chain from the found
     * incremental's index plus that zip's own name, so "inc1.zip" plus "inc2.zip" gives
     * "inc1.zip,inc2.zip". Returns "" if the found zip is a full backup or if any zip in the chain
     * is missing from the backup folder. As a side effect it sets incrementalBackupCount from the
     * index.
     */
    private String getPreviousIncrBackupNames(String backupDir) throws Exception {
        String previousIncrBackupZipNames = "";
        String lastWALFileName = getLastWALFileName();
        if (!lastWALFileName.isEmpty()) {
            String zipFileName = getZipFileName(backupDir, lastWALFileName);

            if (!zipFileName.isEmpty()) {
                if (!BackupDBUtil.isFullBackup(zipFileName)) {
                    Properties props = BackupDBUtil.getProperties(zipFileName);
                    if (props != null && !props.isEmpty()) {
                        incrementalBackupCount = Long.parseLong(props.getProperty("incremental_backup_count"));
                        if (props.getProperty("previous_incr_backup_zipnames").isEmpty()) {
                            previousIncrBackupZipNames = props.getProperty("zipfilename");
                        } else {
                            previousIncrBackupZipNames = props.getProperty("previous_incr_backup_zipnames");
                            previousIncrBackupZipNames = previousIncrBackupZipNames + "," + props.getProperty("zipfilename");
                        }

                        String[] zipFiles = previousIncrBackupZipNames.split(",");
                        for (String zipFile : zipFiles) {
                            if (!new File(backupDir, zipFile).exists()) {
                                return "";
                            }
                        }
                    }
                }
            }
        }
        return previousIncrBackupZipNames;
    }

    /**
     * Looks in the WAL archive_status directory under the db.home system property for a name
     * ending in ".backup.done" and returns it up to the first dot, so "seg1.00000028.backup.done"
     * gives "seg1". Only the first entry from File.list is used, and File.list defines no order.
     * Returns "" when the directory or the marker is absent.
     */
    private String getLastWALFileName() {
        String walFileName = "";
        String walArchiveDirectory = System.getProperty("db.home") + File.separator + "data" + File.separator + "pg_xlog" + File.separator + "archive_status";
        File file = new File(walArchiveDirectory);
        if (file.exists()) {
            String listFiles[] = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".backup.done");
                }
            });
            if (listFiles != null && listFiles.length > 0) {
                walFileName = listFiles[0];
                walFileName = walFileName.substring(0, walFileName.indexOf("."));
            }
        }
        return walFileName;
    }

    /**
     * Finds the binary Postgres backup zip that contains the given WAL file, first by looking
     * inside the first incremental entry of the folder listing, then in the first full backup. For
     * the full backup, only its pg_xlog folder is extracted into the backup directory to look for
     * the WAL file, and the extracted folder is deleted afterwards. Returns "" when neither
     * matches.
     */
    private String getZipFileName(String backupDir, String walFileName) throws Exception {
        JSONObject criteria = new JSONObject();
        criteria.put("DB_NAME", "postgres");
        criteria.put("BACKUP_CONTENT_TYPE", "BINARY");

        JSONArray backupFileList = BackupDBUtil.getBackupFilesList(backupDir, criteria);
        JSONArray incrementalBackupList = BackupDBUtil.getIncrementalBackupList(backupFileList);
        if (incrementalBackupList.length() > 0) {
            String fileName = incrementalBackupList.getJSONObject(0).optString("zipFileName", null);
            if (SevenZipUtils.isFileExistsInZip(fileName, walFileName)) {
                return fileName;
            }
        }
        String zipFileName = "";
        JSONArray fullBackupList = BackupDBUtil.getFullBackupList(backupFileList);
        if (fullBackupList.length() > 0) {
            String fileName = fullBackupList.getJSONObject(0).optString("zipFileName", null);

            List<String> includeFileList = new ArrayList<>();
            includeFileList.add("pg_xlog");

            callUnZip(fileName, backupDir, includeFileList);

            File pgxlogDir = new File(backupDir + File.separator + "pg_xlog");
            File walFile = new File(pgxlogDir, walFileName);
            if (walFile.exists()) {
                zipFileName = fileName;
            }

            FileUtil.deleteDir(pgxlogDir);

        }
        return zipFileName;
    }

    /**
     * Calls SevenZipUtils.unZip through reflection with the zip, the target directory, the include
     * list and a null fourth list. When BackUpRestoreHandler reports password protection, the
     * password comes from the no-argument getPassword method of the configured provider class, and
     * the five-argument unZip is used.
     */
    public static void callUnZip(String fileName, String backupDir, List<String> includeFileList) throws Exception {
        Class aClass = Class.forName("com.zoho.framework.utils.archive.SevenZipUtils");
        Object obj = aClass.newInstance();
        if (BackUpRestoreHandler.isPasswordProtected()) {
            Class passwordProvider = Class.forName(BackUpRestoreHandler.getPasswordProvider());
            Object passwordProviderObj = passwordProvider.newInstance();
            Method passwordProviderMethod = passwordProvider.getMethod("getPassword");
            String archivePassword = (String) passwordProviderMethod.invoke(passwordProviderObj, null);
            Method method = aClass.getMethod("unZip", File.class, File.class, List.class, List.class, String.class);
            method.invoke(obj, new File(fileName), new File(backupDir), includeFileList, null, archivePassword);
        } else {
            Method method = aClass.getMethod("unZip", File.class, File.class, List.class, List.class);
            method.invoke(obj, new File(fileName), new File(backupDir), includeFileList, null);
        }
    }

    @Override
    protected Properties generateIndexProperties(BackupDBParams params, BackupStatus status) {
        // Adds the current version and the present value of incrementalBackupCount to the parent's
        // index properties, so getPreviousIncrBackupNames can read the count back from this
        // backup's zip later. A null version is only logged here.
        Properties props = super.generateIndexProperties(params, status);
        String version = new BackUpRestoreHandler().getCurrentVersion();
        if (version == null) {
            logger.severe("Current version cannot be null. Provide proper version.");
        }
        props.setProperty("version", version);
        props.setProperty("incremental_backup_count", String.valueOf(incrementalBackupCount));
        return props;
    }

}
