/*
 * Wraps the MS SQL backup handler so that each run first decides between full and incremental
 * backup, then delegates to the parent, and adds version and incremental count to the index
 * properties. The decision reads the newest backup device path from msdb history, opens the
 * matching zip's properties in the backup folder, and chains an incremental onto its full backup
 * while the stored count stays below MAX_INCREMENTAL_BACKUP; otherwise the run is forced to a full
 * backup. The static incrementalBackupCount is set in doBackup and written by
 * generateIndexProperties, so it is shared state across calls and instances.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.BackupStatus;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mssql.MssqlBackupHandler;
import com.adventnet.db.adapter.mssql.MssqlDBInitializer;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.mfw.ConsoleOut;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSMssqlBackupHandler extends MssqlBackupHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    //for incremental backup
    private static long incrementalBackupCount = 0;

    public ADSMssqlBackupHandler() {
        super();
    }

    /**
     * Any exception other than BackupRestoreException, including a missing or unparsable property,
     * is logged and rethrown wrapped in BackupRestoreException with the same message.
     */
    @Override
    public BackupResult doBackup(BackupDBParams backupdbparams) throws BackupRestoreException {
        BackupResult backupResult = null;
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection()) {
            DBAdapter adapter = relapi.getDBAdapter();
            // A missing ADSProducts table means the product was never started; all tables are
            // dropped through the adapter before the error is raised.
            if(!adapter.isTablePresentInDB(conn, null, "ADSProducts")) { // No I18N
                adapter.dropAllTables(conn, true);
                String error = "BackupDB is not allowed if the product has not been started at-least once"; // No I18N
        		logger.log(Level.SEVERE, error);
        		ConsoleOut.println(error);
        		throw new BackupRestoreException(error);
            }
            // The parameters are changed in place, so the parent handler receives BINARY even when
            // DUMP was requested.
            if (backupdbparams.backupContentType.equals(BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP)) {
                logger.log(Level.INFO, "Dump backup is not supported in Mssql. Hence taking Binary backup..."); // No I18N
                backupdbparams.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
            }
                 //check for the backup is full or incremental
        	if (backupdbparams.backupType.equals(BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP)) {
        		backupdbparams.incrementalBackupEnabled = false;
        	} else {
                // If incremental backup is not valid, the else branch disables it and forces a
                // full backup.
                if (isIncrementalBackupValid()) {
                    backupdbparams.incrementalBackupEnabled = true;
                    enableIncrementalBackup();   //enable incremental backup
                    String fullbackupZipName = "";
                    String lastBackupZipName = getLastBackupZipName();
                    // An empty name (no backup history, or its location was blanked) or one
                    // containing "Offline" leaves fullbackupZipName empty, which forces a full
                    // backup below.
                    if ((!lastBackupZipName.isEmpty() && !lastBackupZipName.contains("Offline"))) {
                        File fbackupfile = new File(backupdbparams.backupFolder, lastBackupZipName);
                        if (fbackupfile.exists()) {
                            Properties props = BackupDBUtil.getProperties(fbackupfile.getAbsolutePath());
                            if (props!=null && !props.isEmpty()) {
                                JSONObject backupConfig = AutoBackupHandler.getBackupConfig();
                                long maxBackupCount = backupConfig.getLong("MAX_INCREMENTAL_BACKUP");
                                // With MAX_INCREMENTAL_BACKUP 5, a last zip with count 4 passes (4
                                // < 5) and this run writes 5; the next run reads 5, fails the test
                                // and takes a full backup with count 0.
                                if (Long.parseLong(props.getProperty("incremental_backup_count")) < maxBackupCount) {
                                    incrementalBackupCount = Long.parseLong(props.getProperty("incremental_backup_count"));
                                    fullbackupZipName = props.getProperty("fullbackup_zipname", "");
                                    // Without a fullbackup_zipname, the last zip's own zipfilename
                                    // becomes the base of the chain; with one that no longer
                                    // exists in the backup folder, the name is cleared so a full
                                    // backup is taken.
                                    if (fullbackupZipName.isEmpty()) {
                                        fullbackupZipName = props.getProperty("zipfilename");
                                    } else {
                                        File fullBackup = new File(backupdbparams.backupFolder, fullbackupZipName);
                                        if (!fullBackup.exists()) {
                                            fullbackupZipName = "";
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //taking full backup if incremental backup count reached to permissible count or any full backup not available
                    if (fullbackupZipName.isEmpty()) {
                        logger.log(Level.INFO, "Either maximum incremental backup count reached or at least one full backup is needed in backup folder. Hence taking full backup..."); // No I18N
                        backupdbparams.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
                        incrementalBackupCount = 0;
                    }else {
                        // The parent receives the base zip name, and the count for this
                        // incremental is one more than the last zip's.
                        backupdbparams.fullbackup_zipname = fullbackupZipName;
                        incrementalBackupCount++;
                    }
                }else {
                    disableIncrementalBackup();   //disable incremental backup
                    backupdbparams.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;       //force set backupType as full backup
                }
        	}
            // The version handler class named in the product parameters is initialised before the
            // parent backup runs.
            String mssqlBackupRestoreVersionHandler = CommonUtil.getProductParamValue("VERSION_HANDLER_CLASS");
            initVersionHandler(mssqlBackupRestoreVersionHandler);

            backupResult = super.doBackup(backupdbparams);

        } catch (BackupRestoreException ex) {
            logger.log(Level.SEVERE, " ", ex); // No I18N
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " ", ex); // No I18N
            throw new BackupRestoreException(ex.getMessage(), ex);
        }
        return backupResult;
    }

    @Override
    protected Properties generateIndexProperties(BackupDBParams params, BackupStatus status) {
        Properties props = super.generateIndexProperties(params, status);
        BackUpRestoreHandler backupragent = new BackUpRestoreHandler();
        String version = backupragent.getCurrentVersion();
        if (version == null) {
            logger.severe("Current version cannot be null. Provide proper version.");    // No I18N
        }
        props.setProperty("version", version);   // No I18N
        props.setProperty("incremental_backup_count",String.valueOf(incrementalBackupCount));   //for incremental backups
        return props;
    }

    /**
     * Keeps the text after the last backslash of the device path and swaps ".bak" for the archive
     * extension, so "X\Y.bak" becomes "Y" followed by BackUpRestoreHandler.archiveExtension; an
     * empty location yields "".
     */
    private String getLastBackupZipName() {
        final int LOCATION_INDEX = 1;
        String[] lastBackupDetails = getLastBackupDetails();
        String lastBackupZipPath = lastBackupDetails[LOCATION_INDEX];
        String lastBackupZipName = "";
        if (!lastBackupZipPath.isEmpty()) {
            lastBackupZipName = lastBackupZipPath.substring(lastBackupZipPath.lastIndexOf("\\") + 1);
            lastBackupZipName = lastBackupZipName.replace(".bak", BackUpRestoreHandler.archiveExtension);
        }
        return lastBackupZipName;
    }

    /**
     * Returns size, device location and backup set id of the newest backup of this database, in
     * that index order. If the newest restore into the database has restore_type "I" (ignoring
     * case) and the same backup set id, the location is blanked. On any exception the error is
     * logged and the array is returned with null entries.
     */
    private String[] getLastBackupDetails() {
        String[] details = new String[3];
        try (Connection conn = dataSource.getConnection()) {
            String backupSetId = "", query = "";
            // Only the single latest restore (by restore_date) is considered; its backup_set_id is
            // kept solely when restore_type is "I".
            query = "SELECT TOP 1 msdb.dbo.restorehistory.backup_set_id, msdb.dbo.restorehistory.restore_type  FROM msdb.dbo.restorehistory " + // No I18N
                    "WHERE msdb.dbo.restorehistory.destination_database_name ='" + ((MssqlDBInitializer) dbInitializer).getDBName() + "' " + // No I18N
                    "ORDER BY msdb.dbo.restorehistory.restore_date DESC"; // No I18N

            try (DataSet historyDataSet = RelationalAPI.getInstance().executeQuery(query, conn)) {
                if (historyDataSet.next()) {
                    String restoreType = historyDataSet.getAsString(2);
                    if (restoreType != null && restoreType.equalsIgnoreCase("I")) {
                        backupSetId = historyDataSet.getAsString(1);
                    }
                }
            }

            int BACKUP_SIZE_INDEX = 0;
            int LOCATION_INDEX = 1;
            int BACKUP_SET_ID_INDEX = 2;

            // msdb.dbo.backupset is joined to msdb.dbo.backupmediafamily on media_set_id to obtain
            // the physical device path of the most recently finished backup.
            query = "SELECT TOP 1 msdb.dbo.backupset.compressed_backup_size, msdb.dbo.backupmediafamily.physical_device_name, msdb.dbo.backupset.backup_set_id " + // No I18N
                    "FROM msdb.dbo.backupmediafamily " + // No I18N
                    "INNER JOIN msdb.dbo.backupset " + // No I18N
                    "ON msdb.dbo.backupmediafamily.media_set_id = msdb.dbo.backupset.media_set_id " + // No I18N
                    "WHERE msdb.dbo.backupset.database_name  = '" + ((MssqlDBInitializer) dbInitializer).getDBName() + "' " + // No I18N
                    "ORDER BY msdb.dbo.backupset.backup_finish_date DESC"; // No I18N

            try (DataSet backupDataSet = RelationalAPI.getInstance().executeQuery(query, conn)) {
                if (backupDataSet.next()) {
                    details[BACKUP_SIZE_INDEX] = backupDataSet.getAsString(1);
                    details[LOCATION_INDEX] = backupDataSet.getAsString(2);
                    details[BACKUP_SET_ID_INDEX] = backupDataSet.getAsString(3);
                } else {
                    // With no backup history, size is "-1" and location and set id are empty
                    // strings, so callers see an empty name.
                    details[BACKUP_SIZE_INDEX] = "-1";
                    details[LOCATION_INDEX] = "";
                    details[BACKUP_SET_ID_INDEX] = "";
                }
            }

            // details[2] is the backup set id slot; a match blanks the location, so
            // getLastBackupZipName returns "" and doBackup falls back to a full backup.
            if (!backupSetId.isEmpty() && !details[2].isEmpty() && backupSetId.equals(details[2])) {
                details[LOCATION_INDEX] = "";
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex); // No I18N
        }
        return details;
    }
}
