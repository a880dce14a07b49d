/*
 * Wraps the framework's MSSQL backup handler to adjust backup parameters before delegating to it.
 * The adapter and SQL generator are fetched once, at construction. doBackup forces a content type
 * and registers a version handler class. For offline backups it also deletes unwanted database
 * entries before the parent runs the backup.
 */
package com.adventnet.sym.adsm.common.server.mssql;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.mssql.MssqlBackupHandler;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSMMssqlBackupHandler extends MssqlBackupHandler {

    Logger logger = Logger.getLogger(ADSMMssqlBackupHandler.class.getName());
    MssqlDBAdapter dbAdapter = null;
    MssqlSQLGenerator sqlGenerator = null;

    public ADSMMssqlBackupHandler() {
        try {
            dbAdapter = (MssqlDBAdapter) RelationalAPI.getInstance().getDBAdapter();
            sqlGenerator = (MssqlSQLGenerator) dbAdapter.getSQLGenerator();
        } catch (Exception e) {
            // Any failure, including a failed cast, makes construction fail with an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }
    @Override
    public BackupResult doBackup(BackupDBParams backupdbparams) throws BackupRestoreException {
        BackupResult backupResult = null;
        try {
            // Replaces whatever content type the caller set with the first constant of the enum.
            backupdbparams.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.values()[0];
            initVersionHandler("com.adventnet.sym.adsm.common.server.postgres.BackUpRestoreHandler");

            if(backupdbparams.backupMode == BackupRestoreConfigurations.BACKUP_MODE.OFFLINE_BACKUP) {
                logger.log(Level.INFO, "Going to Deleted Unwanted DB Entries, since the Backup Mode is Offline");
                // Runs only in offline mode and before super.doBackup, so the cleanup is already
                // done when the backup is taken.
                DBUtil.deleteUnwantedEntriesFromDB();
            }

            backupResult = super.doBackup(backupdbparams);
        }
        catch(BackupRestoreException bre){
            logger.log(Level.SEVERE, " ", bre);
            throw bre;
        }
        catch(Exception ioe){
            logger.log(Level.SEVERE, " ", ioe);
            // Other exceptions are wrapped, so callers only ever see BackupRestoreException; one
            // already of that type is rethrown as is.
            throw new BackupRestoreException(ioe.getMessage(), ioe);
        }
        return backupResult;
    }

    @Override
    public boolean isValid(Properties backupProps) throws BackupRestoreException {
        // Writes into the caller's Properties, replacing any existing value, before the parent
        // validates them.
        backupProps.setProperty("backup.content.type", "binary");
        return super.isValid(backupProps);
    }

}
