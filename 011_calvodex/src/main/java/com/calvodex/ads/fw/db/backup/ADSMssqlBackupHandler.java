/*
 * Extends the MS SQL backup handler so that a backup is refused before the product has run once,
 * is always taken as binary content, and a requested incremental backup either continues the
 * existing chain or falls back to a full backup. doBackup reads the last backup's device path from
 * msdb history, turns it into a zip name, opens that zip's index properties and uses their stored
 * count and full-backup name to choose the backup type before handing off to the superclass. The
 * chain position is kept in a static counter that doBackup sets and generateIndexProperties writes
 * into each new index, so all instances share it.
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

public class ADSMssqlBackupHandler extends MssqlBackupHandler
{
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Shared by all instances; doBackup sets it to the stored count plus one for an incremental
     * backup or to 0 on fallback, and generateIndexProperties records it in the index.
     */
    private static long incrementalBackupCount = 0;

    @Override
    public BackupResult doBackup(BackupDBParams backupdbparams) throws BackupRestoreException
    {
        BackupResult backupResult = null;
        final RelationalAPI relAPI = RelationalAPI.getInstance();

        try(Connection conn = relAPI.getConnection()) {

            final DBAdapter dbAdapter = relAPI.getDBAdapter();
            // If the ADSProducts table is missing, all tables are dropped through the adapter
            // before the refusal is thrown.
            if(!dbAdapter.isTablePresentInDB(conn, null, "ADSProducts"))
            {
                dbAdapter.dropAllTables(conn, true);

                final String msg = "BackupDB is not allowed if the product has not been started at-least once";
                logger.log(Level.SEVERE, "BackupDB is not allowed if the product has not been started at-least once");
                ConsoleOut.println("BackupDB is not allowed if the product has not been started at-least once");
                throw new BackupRestoreException("BackupDB is not allowed if the product has not been started at-least once");
            }

            // MS SQL has no dump backup, so the caller's params object is changed to binary in
            // place.
            if(backupdbparams.backupContentType.equals(BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP)) {

                logger.log(Level.INFO, "Dump backup is not supported in Mssql. Hence taking Binary backup...");
                backupdbparams.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
            }

            if(backupdbparams.backupType.equals(BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP))
            {
                // A requested full backup only clears the incremental flag; the chain logic below
                // is skipped.
                backupdbparams.incrementalBackupEnabled = false;
            }
            else {

                // take incremental backup
                if(isIncrementalBackupValid())
                {
                    // The flag is set before the chain is checked, and stays set even if the
                    // checks below fall back to a full backup.
                    backupdbparams.incrementalBackupEnabled = true;
                    enableIncrementalBackup();
                    String fullBackupZipName = "";
                    // Empty when msdb has no backup for this database or the latest backup set was
                    // last restored incrementally; names containing "Offline" are also never
                    // continued.
                    final String lastBackupZipName = getLastBackupZipName();
                    if((!lastBackupZipName.isEmpty()) && (!lastBackupZipName.contains("Offline")))
                    {
                        final File file = new File(backupdbparams.backupFolder, lastBackupZipName);
                        if(file.exists())
                        {
                            // The zip's password is looked up first, then its index properties are
                            // read with it; a null or empty result leaves the chain broken.
                            final Properties props = BackupDBUtil.getProperties(file.getAbsolutePath(), BackupDBUtil.getDBBackupFilePassword(file.getAbsolutePath()));
                            if(props != null && !props.isEmpty())
                            {
                                final JSONObject backupConfig = AutoBackupHandler.getBackupConfig();
                                long maxBackupCount = backupConfig.getLong("MAX_INCREMENTAL_BACKUP");
                                // The chain is continued only while its stored count is below
                                // MAX_INCREMENTAL_BACKUP. For example, with a maximum of 5, a
                                // stored count of 4 gives this run count 5, and the next run falls
                                // back to a full backup. A missing or non-numeric count throws,
                                // and the catch below then passes it on as a BackupRestoreException.
                                if(Long.parseLong(props.getProperty("incremental_backup_count")) < maxBackupCount) // maximum limit not reached
                                {
                                    incrementalBackupCount = Long.parseLong(props.getProperty("incremental_backup_count"));
                                    fullBackupZipName = props.getProperty("fullbackup_zipname", "");
                                    // A full backup's own index has no fullbackup_zipname, so its
                                    // zipfilename becomes the base of the new chain.
                                    if(fullBackupZipName.isEmpty()) {// for the first incremental backup after a full backup
                                       fullBackupZipName = props.getProperty("zipfilename");
                                    }
                                    else if(!new File(backupdbparams.backupFolder, fullBackupZipName).exists())
                                    {
                                       // The chain's base full backup is no longer in the backup
                                       // folder, so the chain cannot continue.
                                       fullBackupZipName = "";
                                    }
                                }
                            }
                        }
                    }

                    // Still empty if any step failed: no usable last zip, missing file, empty
                    // index, limit reached or missing base.
                    if(fullBackupZipName.isEmpty())
                    {
                        logger.log(Level.INFO, "Either maximum incremental backup count reached or at least one full backup is needed in backup folder. Hence taking full backup...");
                        backupdbparams.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
                        incrementalBackupCount = 0;
                    } else
                        {
                            // Continues the chain against the same base; for example a stored
                            // count of 2 makes this backup count 3, pointing at the same full zip.
                            backupdbparams.fullbackup_zipname = fullBackupZipName;
                            incrementalBackupCount++;
                        }
                }
                else {

                    // take full backup
                    disableIncrementalBackup();
                    // Incremental backup is not valid here, so the backup type is switched to
                    // full; the counter keeps its previous value.
                    backupdbparams.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
                }
            }
            // The version handler class named in the product parameters is initialized before the
            // superclass runs the backup.
            final String mssqlBackupRestoreVersionHandler = CommonUtil.getProductParamValue("VERSION_HANDLER_CLASS");
            initVersionHandler(mssqlBackupRestoreVersionHandler);
            // Any exception, including the refusal thrown above, is logged and passed to the
            // caller as a BackupRestoreException.
            backupResult = super.doBackup(backupdbparams);
        }
         catch (BackupRestoreException ex)
        {
            logger.log(Level.SEVERE, " ", ex);
            // Already the right type, so it is rethrown unchanged; any other exception is wrapped
            // with its message and cause.
            throw ex;
        }
         catch (Exception ex)
        {
            logger.log(Level.SEVERE, " ", ex);
            final BackupRestoreException bre = new BackupRestoreException(ex.getMessage());
            bre.initCause(ex);
            throw bre;
        }
        return backupResult;
    }

    @Override
    protected Properties generateIndexProperties(BackupDBParams params, BackupStatus status)
    {
        // Adds the product version and the current chain count to the superclass's index
        // properties.
        final Properties props = super.generateIndexProperties(params, status);
        final String version = new BackUpRestoreHandler().getCurrentVersion();
        if(version == null)
        {
            logger.severe("Current version cannot be null. Provide proper version.");
        }
        props.setProperty("version", version);
        // Stored as a decimal string; the next incremental doBackup parses it back with
        // Long.parseLong to continue or end the chain.
        props.setProperty("incremental_backup_count", String.valueOf(incrementalBackupCount));
        return props;
    }

    // This method is used to get the name of the last backup zip
    private String getLastBackupZipName()
    {
        final int LOCATION_INDEX = 1;
        final String[] lastBackupDetails = getLastBackupDetails();
        // Index 1 holds msdb's physical_device_name, or "" when no backup row exists.
        final String lastBackupZipPath = lastBackupDetails[LOCATION_INDEX];
        String lastBackupZipName = "";
        if(!lastBackupZipPath.isEmpty())
        {
            // Takes the text after the last backslash, then replaces ".bak" with the archive
            // extension; with no backslash, lastIndexOf gives -1 and the whole path is used.
            lastBackupZipName = lastBackupZipPath.substring(lastBackupZipPath.lastIndexOf("\\") + 1);
            lastBackupZipName = lastBackupZipName.replace(".bak", BackUpRestoreHandler.archiveExtension);
        }
        return lastBackupZipName;
    }

    private String[] getLastBackupDetails()
    {
        // Slots are compressed size, device path and backup set id, in that order.
        final String[] details = new String[3];
        try(Connection conn = this.dataSource.getConnection())
        {
            String backupSetId = "";
            // Finds the most recent restore into this database and keeps its backup set id only
            // when the restore type is "I".
            String query = "SELECT TOP 1 msdb.dbo.restorehistory.backup_set_id, msdb.dbo.restorehistory.restore_type  FROM msdb.dbo.restorehistory WHERE msdb.dbo.restorehistory.destination_database_name =" + "'" + ((MssqlDBInitializer) this.dbInitializer).getDBName() + "' ORDER BY msdb.dbo.restorehistory.restore_date DESC";
            try(DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn))
            {
                if (ds.next())
                {
                    final String restoreType = ds.getAsString(2);
                    if(restoreType != null && restoreType.equalsIgnoreCase("I"))
                    {
                        backupSetId = ds.getAsString(1);
                    }
                }
            }

            final int BACKUP_SIZE_INDEX = 0;
            final int LOCATION_INDEX = 1;
            final int BACKUP_SET_ID_INDEX = 2;

            // Finds the most recent backup of this database by finish date, joined to its media to
            // get the device path.
            query = "SELECT TOP 1 msdb.dbo.backupset.compressed_backup_size, msdb.dbo.backupmediafamily.physical_device_name, msdb.dbo.backupset.backup_set_id FROM msdb.dbo.backupmediafamily INNER JOIN msdb.dbo.backupset ON msdb.dbo.backupmediafamily.media_set_id = msdb.dbo.backupset.media_set_id WHERE msdb.dbo.backupset.database_name  =" + " '" + ((MssqlDBInitializer) this.dbInitializer).getDBName() + "' ORDER BY msdb.dbo.backupset.backup_finish_date DESC";
            try(DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn))
            {
                if (ds.next())
                {
                    details[BACKUP_SIZE_INDEX] = ds.getAsString(1);
                    details[LOCATION_INDEX] = ds.getAsString(2);
                    details[BACKUP_SET_ID_INDEX] = ds.getAsString(3);
                }
                else {

                    // No backup rows: size -1 and empty path and id, so getLastBackupZipName
                    // returns "".
                    details[BACKUP_SIZE_INDEX] = "-1";
                    details[LOCATION_INDEX] = "";
                    details[BACKUP_SET_ID_INDEX] = "";
                }
            }

            // When the newest backup set is the one last restored incrementally, its location is
            // blanked, which makes doBackup take a full backup.
            if(!backupSetId.isEmpty() && !details[BACKUP_SET_ID_INDEX].isEmpty() && backupSetId.equals(details [BACKUP_SET_ID_INDEX]))
            {
                // The latest backup set was last restored as an incremental restore
                details[LOCATION_INDEX] = "";
            }
        }
         catch (Exception ex)
        {
            // Logged at INFO only; slots not yet filled stay null.
            logger.log(Level.INFO, " ", ex);
        }
        return details;
    }
}
