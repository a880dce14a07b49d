/*
 * Extends the PostgreSQL backup handler so that a backup leaves out excluded tables, is refused
 * before the product's first start, and chooses between a full and an incremental binary backup.
 * doBackup is the entry point. It finds the last WAL segment marked in archive_status, locates the
 * backup zip that holds that segment, and reads that zip's index properties to get the base full
 * backup and the chain of earlier incremental zips. The static incrementalBackupCount is shared by
 * every call: it is reloaded from the last incremental index, bumped or reset by doBackup, and
 * written into each new index by generateIndexProperties. After the parent writes the archive, a
 * properties file holding the decrypted ECTag value is appended to it.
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
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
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
     * Length of the current incremental chain, held per JVM rather than per instance; a restart
     * leaves it at 0 until getPreviousIncrBackupNames reloads it from an incremental zip's index.
     */
    private static long incrementalBackupCount = 0;

    /**
     * Starts from the parent's table list and drops every name found in the excluded list; a null
     * exclude list keeps all tables. Any exception is only logged, so a failure while reading the
     * configuration still returns the filtered list, just without the archived tables.
     */
    @Override
    protected List<String> getTableNamesForBackUp() {
        List<String> tableListWithoutExcludeTables = new ArrayList<>();
        List<String> excludedTableList = BackupDBUtil.getExcludedTableList();
        logger.log(Level.INFO, "PostgresDBAdapter : getTableNamesForBackUp method");
        try {
            List<String> tableListWithExcludeTables = super.getTableNamesForBackUp();
            for (String tableName : tableListWithExcludeTables) {
                if (excludedTableList != null && excludedTableList.contains(tableName)) {
                    continue;
                }
                tableListWithoutExcludeTables.add(tableName);
            }
            String fileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
            ConfigurationParser configParser = new ConfigurationParser(fileName);
            java.util.Properties value = configParser.getConfigurationProps("BackupRestore");
            // Boolean.parseBoolean gives false for a missing property, so archived tables are
            // added unless backup.nonmickey.tables is explicitly "true" in any letter case.
            if (!Boolean.parseBoolean(value.getProperty("backup.nonmickey.tables"))) {
                tableListWithoutExcludeTables.addAll(TableArchiverUtil.getAllArchivedTables());
            }
        } catch (Exception ioe) {
            logger.log(Level.INFO, " ", ioe);
        }
        logger.log(Level.INFO, "No of tables going to be backed up is : " + tableListWithoutExcludeTables.size());
        return tableListWithoutExcludeTables;

    }

    /**
     * A BackupRestoreException is rethrown, but any other exception is only logged and the method
     * returns null. The connection is closed by try-with-resources on every path.
     */
    @Override
    public BackupResult doBackup(BackupDBParams backupdbparams) throws BackupRestoreException {
        BackupResult backupResult = null;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        try (Connection conn = relAPI.getConnection()) {
            DBAdapter dbAdapter = relAPI.getDBAdapter();
            // A missing ADSProducts table is taken to mean the product never started: all tables
            // are dropped and a bundled database is stopped before the backup is refused.
            if (!dbAdapter.isTablePresentInDB(conn, null, "ADSProducts")) {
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

            // When the PostgreSQL binaries cannot take a dump, the request is downgraded to a
            // binary backup instead of failing.
            if (isDump && !checkBinaryForTableBackup()) {
                logger.log(Level.INFO, "Dump backup is not supported by current version of PgSQL. Hence taking Binary backup...");
                backupdbparams.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
            }

            // The incremental decision is made only when checkBinaryForFullBackup returns true;
            // otherwise the params reach the parent with only the content-type fallback applied.
            if (checkBinaryForFullBackup()) {

                // incremental backup stays disabled unless a valid incremental backup is requested below
                backupdbparams.incrementalBackupEnabled = false;
                disableIncrementalBackup();

                if (backupdbparams.backupContentType == BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY) {
                    enableReplicationInPostgres();
                }

                /**
                 * The remaining part is need to execute only when
                 * backupType=INCREMENTAL in BackupDB API. Else if backupType
                 * will be either FULL or null and we need to take full backup
                 * in the backup directory in that scenario
                 */

                if (BackupRestoreConfigurations.BACKUP_TYPE.INCREMENTAL_BACKUP.equals(backupdbparams.backupType)) {

                    // If an incremental backup is requested but not valid, it becomes a full
                    // backup and incremental mode stays disabled.
                    if (!isIncrementalBackupValid()) {
                        backupdbparams.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
                    } else {

                        backupdbparams.incrementalBackupEnabled = true;
                        enableIncrementalBackup();

                        String backupDir = backupdbparams.backupFolder.getAbsolutePath();
                        // Both lookups search again for the last WAL file.
                        // getPreviousIncrBackupNames also reloads incrementalBackupCount when that
                        // WAL sits in an incremental zip, so the limit check below sees the
                        // persisted count; if the WAL sits in a full zip, the in-memory value is
                        // used.
                        String fullBackupZipName = getFullBackupName(backupDir);
                        String previousIncrBackupZipNames = getPreviousIncrBackupNames(backupDir);
                        JSONObject backupConfig = AutoBackupHandler.getBackupConfig();
                        long maxBackupCount = backupConfig.getLong("MAX_INCREMENTAL_BACKUP");

                        // force a full backup once the incremental backup limit is reached
                        if (incrementalBackupCount >= maxBackupCount) {
                            fullBackupZipName = "";
                        }

                        if (fullBackupZipName.isEmpty()) {
                            logger.log(Level.INFO, "Either maximum incremental backup count reached or at least one full backup is needed in backup folder. Hence taking full backup...");
                            backupdbparams.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
                            backupdbparams.incrementalBackupEnabled = false;
                            disableIncrementalBackup();
                            incrementalBackupCount = 0;
                        } else {
                            // These names go into the new archive's index, so a later restore and
                            // the next incremental run can find the base full zip and the earlier
                            // incremental zips.
                            backupdbparams.fullbackup_zipname = fullBackupZipName;
                            backupdbparams.previous_incr_backup_zipnames = previousIncrBackupZipNames;
                            incrementalBackupCount = incrementalBackupCount + 1;
                        }
                    }

                }
            }
            String versionHandler = CommonUtil.getProductParamValue("VERSION_HANDLER_CLASS");
            initVersionHandler(versionHandler);
            // The version handler must be set up before the parent builds the backup. backupEcTag
            // runs afterwards because it appends to the zip named in the parent's result.
            backupResult = super.doBackup(backupdbparams);
            backupEcTag(backupdbparams, backupResult);
        } catch (BackupRestoreException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }

        return backupResult;
    }

    /**
     * Writes ectag.properties under server.home/conf with the key ectag, appends it to the
     * finished zip using the same archive password and algorithm, and always deletes the temporary
     * file in finally. Only IOException is caught here; any other exception reaches doBackup's
     * handlers.
     */
    private void backupEcTag(BackupDBParams backupdbparams,BackupResult backupResult) throws BackupRestoreException {
        String backupZipFile = backupResult.getBackupFolder()+File.separator+backupResult.getBackupFile();
        File ecTagBackupFile = new File(System.getProperty("server.home")+File.separator+"conf"+File.separator+"ectag.properties");
        boolean isCreated = false;
        FileOutputStream fileOutputStream = null;
        try{
            isCreated = ecTagBackupFile.createNewFile();
            logger.info("Creating ectag.properties" + isCreated);
            fileOutputStream = new FileOutputStream(ecTagBackupFile);
            Properties properties = new Properties();
            properties.setProperty("ectag",CryptoUtil.decrypt(PersistenceInitializer.getConfigurationValue("ECTag")));
            properties.store(fileOutputStream,"ectag backup");
            // The stream is closed before appendInZip so the written properties are on disk when
            // the file is added; the close in finally covers failures that happen before this
            // point.
            CommonUtil.closeSilently(fileOutputStream);
            List<String> list = new ArrayList<>();
            list.add(ecTagBackupFile.getCanonicalPath());
            appendInZip(backupZipFile,list,backupdbparams.archivePassword,backupdbparams.archiveEncAlgo);
            logger.info("Appened ectag backup file in backupzipFile");
        } catch (IOException e) {
            logger.log(Level.INFO,"Error while backing up ectag ",e);
        }
        finally {
            CommonUtil.closeSilently(fileOutputStream);
            logger.info("Deleting ectag.properties" + ecTagBackupFile.delete());
        }
    }

    /**
     * Returns the name of the full backup that a new incremental backup builds on. If the zip
     * holding the last WAL is itself a full backup, that zip's own zipfilename is used. If it is
     * an incremental backup, its recorded fullbackup_zipname is used, but only while that file
     * still exists in backupDir. An empty result makes doBackup take a full backup.
     */
    private String getFullBackupName(String backupDir) throws Exception {

        String fullBackupZipName = "";
        String lastWALFileName = getLastWALFileName();

        if (!lastWALFileName.isEmpty()) {

            String zipFileName = getZipFileName(backupDir, lastWALFileName);

            if (!zipFileName.isEmpty()) {
                String password = BackupDBUtil.getDBBackupFilePassword(zipFileName);
                Properties props = BackupDBUtil.getProperties(zipFileName, password);
                if (props != null && !props.isEmpty()) {
                    if (BackupDBUtil.isFullBackup(zipFileName, password)) {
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
     * Builds the comma-separated chain of earlier incremental zips by appending the last
     * incremental zip's own name to the list it recorded. For example, a recorded "a.zip,b.zip"
     * with zipfilename "c.zip" gives "a.zip,b.zip,c.zip". The result is empty when the last WAL
     * belongs to a full backup.
     */
    private String getPreviousIncrBackupNames(String backupDir) throws Exception {

        String previousIncrBackupZipNames = "";
        String lastWALFileName = getLastWALFileName();

        if (!lastWALFileName.isEmpty()) {
            String zipFileName = getZipFileName(backupDir, lastWALFileName);

            String password = BackupDBUtil.getDBBackupFilePassword(zipFileName);
            if (!zipFileName.isEmpty() && (!BackupDBUtil.isFullBackup(zipFileName, password))) {
                Properties props = BackupDBUtil.getProperties(zipFileName, password);

                if (props != null && !props.isEmpty()) {
                    // The counter is reloaded from the zip's index, so the chain count survives
                    // restarts as long as the incremental zips do.
                    incrementalBackupCount = Long.parseLong(props.getProperty("incremental_backup_count"));
                    if (props.getProperty("previous_incr_backup_zipnames").isEmpty()) {
                        previousIncrBackupZipNames = props.getProperty("zipfilename");
                    } else {
                        previousIncrBackupZipNames = props.getProperty("previous_incr_backup_zipnames");
                        previousIncrBackupZipNames = previousIncrBackupZipNames + "," + props.getProperty("zipfilename");
                    }
                    // If any zip in the chain is missing from backupDir, an empty string is
                    // returned rather than a chain with gaps.
                    for (String zipFile : previousIncrBackupZipNames.split(",")) {
                        if (!new File(backupDir, zipFile).exists()) {
                            return "";
                        }
                    }
                }
            }
        }

        return previousIncrBackupZipNames;
    }

    /**
     * Looks in the WAL directory's archive_status for entries ending in .backup.done and cuts the
     * first match at its first dot to get the segment name. File.list gives no defined order, so
     * with several matches the choice is arbitrary. The result is empty when the directory or a
     * match is missing.
     */
    private String getLastWALFileName() {
        String walFileName = "";
        String walArchiveDirectory = System.getProperty("db.home") + File.separator + "data" + File.separator + getWALDirectory() + File.separator + "archive_status";
        File file = new File(walArchiveDirectory);
        if (file.exists()) {
            String[] listFiles = file.list(new FilenameFilter() {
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
     * PostgreSQL renamed pg_xlog to pg_wal, so checking whether pg_wal exists picks the name this
     * data directory uses.
     */
    private String getWALDirectory() {

        String pgWaldir = System.getProperty("db.home") + File.separator + "data" + File.separator + "pg_wal";
        if (new File(pgWaldir).exists()) {
            return "pg_wal";
        }

        return "pg_xlog";
    }

    /**
     * Searches only PostgreSQL binary backups in backupDir. It first checks whether the WAL file
     * is inside the first incremental entry. Failing that, it extracts only the WAL directory of
     * the first full entry into backupDir and checks for the file there. Only index 0 of each list
     * is examined. An empty result means neither holds the segment.
     */
    private String getZipFileName(String backupDir, String walFileName) throws Exception {
        String zipFileName;
        JSONObject criteria = new JSONObject();
        criteria.put("DB_NAME", "postgres");
        criteria.put("BACKUP_CONTENT_TYPE", "BINARY");
        JSONArray backupFileList = BackupDBUtil.getBackupFilesList(backupDir, criteria);
        JSONArray incrementalBackupList = BackupDBUtil.getIncrementalBackupList(backupFileList);
        JSONArray fullBackupList;

        // check in incremental backup
        if (incrementalBackupList.length() > 0) {
            String fileName = incrementalBackupList.getJSONObject(0).optString("zipFileName", null);
            if (BackupZipUtil.isFileExistsInZip(fileName, walFileName, BackupDBUtil.getDBBackupFilePassword(fileName))) {
                return fileName;
            }
        }

        // check in full backup
        zipFileName = "";
        fullBackupList = BackupDBUtil.getFullBackupList(backupFileList);
        if (fullBackupList.length() > 0) {
            String fileName = fullBackupList.getJSONObject(0).optString("zipFileName", null);
            List<String> includeFileList = new ArrayList<>();
            includeFileList.add(getWALDirectory());
            unZip(fileName, backupDir, includeFileList, BackupDBUtil.getDBBackupFilePassword(fileName));
            File pgxlogDir = new File(backupDir + File.separator + getWALDirectory());
            File walFile = new File(pgxlogDir, walFileName);
            if (walFile.exists()) {
                zipFileName = fileName;
            }
            // The extracted WAL directory is removed whether or not the file was found, so
            // backupDir does not keep loose WAL copies.
            FileUtil.deleteDir(pgxlogDir);
        }

        return zipFileName;
    }

    private static void unZip(String fileName, String backupDir, List<String> includeFileList, String archivePassword) throws Exception {
        SevenZipUtils.unZip(new File(fileName), new File(backupDir), includeFileList, null, archivePassword);
    }

    /**
     * Adds the product version and the current incrementalBackupCount to the parent's index, which
     * is where getPreviousIncrBackupNames later reads the count back.
     */
    @Override
    protected Properties generateIndexProperties(BackupDBParams params, BackupStatus status) {
        Properties props = super.generateIndexProperties(params, status);
        String version = new BackUpRestoreHandler().getCurrentVersion();
        if (version == null) {
            logger.severe("Current version cannot be null. Provide proper version.");
        }
        props.setProperty("version", version);
        props.setProperty("incremental_backup_count", String.valueOf(ADSPostgresBackupHandler.incrementalBackupCount));

        return props;
    }

    /**
     * Adds archive.bat to the exclusions so it never enters the archive. A list passed in by the
     * caller is modified in place, and a null list is replaced with a new one.
     */
    @Override
    protected void zip(File zipFolder, String zipFileName, File contentDirectory, boolean includeContentDirectoryToo, boolean includeFilesInContentDirectory, List<String> includeFileList, List<String> excludeFileList, String archivePassword, String encAlgo) throws BackupRestoreException {
        if (excludeFileList == null) {
            excludeFileList = new ArrayList<>();
        }
        excludeFileList.add("archive.bat");
        super.zip(zipFolder, zipFileName, contentDirectory, includeContentDirectoryToo, includeFilesInContentDirectory, includeFileList, excludeFileList, archivePassword, encAlgo);
    }
}
