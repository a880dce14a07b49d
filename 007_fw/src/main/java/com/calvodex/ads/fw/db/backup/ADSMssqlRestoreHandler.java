/*
 * Adds checks before, and cleanup after, the MS SQL restore of the base handler. Both preRestoreDB
 * variants read the backup's properties and run preRestore's checks. They then call
 * MssqlRestoreHandler's own preRestoreDB through a special method handle, and the password variant
 * first resolves the password with ADSPostgresRestoreHandler.checkPassword. postRestoreDB runs
 * after the base post-restore step. It updates the backup audit status, empties the excluded
 * tables and deletes conf/udt_old.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.db.adapter.mssql.MssqlRestoreHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSMssqlRestoreHandler extends MssqlRestoreHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Rejects the restore when, in order: the zip has neither full_index.props nor
     * incremental_index.props; its version fails the build check; an incremental backup's full zip
     * is absent; dbversion compares above the running database's version; or SeqGenState is
     * missing. Every failure, these included, is caught below and rethrown as a new
     * BackupRestoreException that carries only the message.
     */
    private void preRestore(String backupZipName, Properties props) throws BackupRestoreException {
        try {
            if ((!SevenZipUtils.isFileExistsInZip(backupZipName, "full_index.props")) && (!SevenZipUtils.isFileExistsInZip(backupZipName, "incremental_index.props"))) {
                String msg = "Please select a valid MS SQL backup ZIP file.";
                logger.log(Level.SEVERE, "Please select a valid MS SQL backup ZIP file.");
                ConsoleOut.println("Please select a valid MS SQL backup ZIP file.");
                throw new BackupRestoreException("Please select a valid MS SQL backup ZIP file.");
            }
            String version = props.getProperty("version");
            if (!new BackUpRestoreHandler().isCompatible(version)) {
                String msg = "The backup file is not compatible with the current build of the product you are using.";
                logger.log(Level.SEVERE, "The backup file is not compatible with the current build of the product you are using.");
                ConsoleOut.println("The backup file is not compatible with the current build of the product you are using.");
                throw new BackupRestoreException("The backup file is not compatible with the current build of the product you are using.");
            }
            if (!BackupDBUtil.isFullBackup(backupZipName)) {
                String fullBackupZipName = props.getProperty("fullbackup_zipname");
                // A missing or empty fullbackup_zipname skips this check. Otherwise the named full
                // zip must be in the same directory as backupZipName.
                if ((fullBackupZipName != null) && (!fullBackupZipName.isEmpty()) && (!new File(new File(backupZipName).getParent(), fullBackupZipName).exists())) {
                    String msg = "RestoreDB failed. " + fullBackupZipName + " Dependent zip file is missing...";
                    logger.log(Level.SEVERE, msg);
                    ConsoleOut.println(msg);
                    throw new BackupRestoreException(msg);
                }
            }
            String dbVersion = props.getProperty("dbversion");
            String currentDBVersion = dbInitializer.getVersion();
            // Only a positive result blocks the restore, so a dbversion that compares equal to or
            // below the current version passes.
            if (BackupDBUtil.compareVersion(dbVersion, currentDBVersion) > 0) {
                String msg = "Backup DB version :: " + dbVersion + "\nCurrent DB version :: " + currentDBVersion + "\nIncompatible Database version.";
                logger.log(Level.SEVERE, msg);
                ConsoleOut.println(msg);
                throw new BackupRestoreException(msg);
            }
            RelationalAPI relAPI = RelationalAPI.getInstance();
            try (Connection conn = relAPI.getConnection()) {
                DBAdapter dbAdapter = relAPI.getDBAdapter();
                // The connection is closed by try-with-resources as soon as this table check ends.
                if (!dbAdapter.isTablePresentInDB(conn, null, "SeqGenState")) {
                    String msg = "RestoreDB is not allowed if the product has not been started at-least once";
                    logger.log(Level.SEVERE, "RestoreDB is not allowed if the product has not been started at-least once");
                    ConsoleOut.println("RestoreDB is not allowed if the product has not been started at-least once");
                    throw new BackupRestoreException("RestoreDB is not allowed if the product has not been started at-least once");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
            throw new BackupRestoreException(ex.getMessage());
        }
    }

    /**
     * Validates with properties read without a password, then runs MssqlRestoreHandler's own
     * preRestoreDB. findSpecial with MssqlRestoreHandler as the special caller binds that class's
     * implementation directly, as super would, so the call cannot dispatch back into an override
     * on this object. findSpecial requires a lookup with private access for the special caller,
     * and the Lookup(Class) constructor is opened by reflection to create one.
     */
    protected RestoreDBParams preRestoreDB(String backupZipName) throws BackupRestoreException {
        preRestore(backupZipName, BackupDBUtil.getProperties(backupZipName));

        RestoreDBParams rdbp = null;
        try {
            Constructor<MethodHandles.Lookup> methodHandlesLookupConstructor = MethodHandles.Lookup.class
                    .getDeclaredConstructor(new Class[]{Class.class});
            methodHandlesLookupConstructor.setAccessible(true);

            MethodHandles.Lookup lookup = methodHandlesLookupConstructor.newInstance(new Object[]{MssqlRestoreHandler.class});
            MethodHandle handle = lookup.findSpecial(MssqlRestoreHandler.class,
                    "preRestoreDB",
                    MethodType.methodType(RestoreDBParams.class, new Class[]{String.class}),
                    MssqlRestoreHandler.class);

            // The first argument is the receiver. A BackupRestoreException from the base method is
            // rethrown unchanged. Any other Throwable, reflection failures included, becomes a
            // BackupRestoreException that keeps only its message.
            rdbp = (RestoreDBParams) handle.invokeWithArguments(new Object[]{this, backupZipName});
        } catch (Throwable ex) {
            logger.log(Level.INFO, " ", ex);
            if (ex instanceof BackupRestoreException) {
                throw (BackupRestoreException) ex;
            }
            throw new BackupRestoreException(ex.getMessage());
        }
        return rdbp;
    }

    /**
     * Same flow for password-protected zips. The password resolved by checkPassword, not the
     * caller's value, is used both to read the properties and for the base call. Here preRestore's
     * failures pass through the catch below and are rethrown unchanged.
     */
    protected RestoreDBParams preRestoreDB(String backupZipName, String password) throws BackupRestoreException {
        RestoreDBParams rdbp = null;
        try {
            password = ADSPostgresRestoreHandler.checkPassword(backupZipName, password);
            Properties props = BackupDBUtil.getProperties(backupZipName, password);
            preRestore(backupZipName, props);

            Constructor<MethodHandles.Lookup> methodHandlesLookupConstructor = MethodHandles.Lookup.class
                    .getDeclaredConstructor(new Class[]{Class.class});
            methodHandlesLookupConstructor.setAccessible(true);

            MethodHandles.Lookup lookup = methodHandlesLookupConstructor.newInstance(new Object[]{MssqlRestoreHandler.class});
            MethodHandle handle = lookup.findSpecial(MssqlRestoreHandler.class,
                    "preRestoreDB",
                    MethodType.methodType(RestoreDBParams.class, new Class[]{String.class, String.class}),
                    MssqlRestoreHandler.class);

            rdbp = (RestoreDBParams) handle.invokeWithArguments(new Object[]{this, backupZipName, password});
        } catch (Throwable ex) {
            logger.log(Level.INFO, " ", ex);
            if (ex instanceof BackupRestoreException) {
                throw (BackupRestoreException) ex;
            }
            throw new BackupRestoreException(ex.getMessage());
        }
        return rdbp;
    }

    @Override
    protected void postRestoreDB(RestoreDBParams rdbp)  {
        // The base class's post-restore work runs before the audit update and the truncation.
        super.postRestoreDB(rdbp);
        try (Connection conn = dataSource.getConnection()) {
            logger.log(Level.INFO, "Truncating excluded tables...");
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // should update last backup status to success
            logger.log(Level.INFO, "Update last backup status from running to success.");
            int backupStatus = 1;
            // Sets STATUS to 1 on every audit row whose STATUS equals that of the row with the
            // latest BACKUP_STARTTIME. If that row has status 3, for example, all rows with status
            // 3 become 1. TOP 1 is SQL Server syntax.
            String sql = "UPDATE ADSBackupDBAudit SET STATUS=" + backupStatus + " WHERE STATUS=(SELECT TOP 1 STATUS FROM ADSBackupDBAudit ORDER BY BACKUP_STARTTIME DESC)";
            relationalAPI.execute(sql);
            // The dataSource connection is used only to read the excluded table list. Each listed
            // table is then emptied through RelationalAPI.
            ArrayList<String> excludedTables = BackupDBUtil.getExcludedTableList(relationalAPI, conn);
            for (String table : excludedTables) {
                relationalAPI.truncateTable(table);
            }
        }catch(SQLException e) {
            logger.log(Level.INFO, "Exception during truncation of excluded tables. ", e);
        }
        // Deleted even after a caught SQLException above.
        File udtOld = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "udt_old");
        FileUtil.deleteDir(udtOld);
    }
}
