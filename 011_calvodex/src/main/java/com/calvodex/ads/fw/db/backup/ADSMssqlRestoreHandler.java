/*
 * Extends the MS SQL restore handler with product checks before a restore and cleanup after it.
 * Both preRestoreDB overloads read the zip's index properties, run preRestore on them, then call
 * MssqlRestoreHandler's own preRestoreDB through a method handle built from a Lookup created
 * reflectively for that class. postRestoreDB runs the superclass step, then updates the backup
 * audit rows, truncates excluded tables, deletes the conf/udt_old folder and records the restore
 * status.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.db.adapter.mssql.MssqlRestoreHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.calvodex.ads.fw.db.restore.RestoreDBHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;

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

public class ADSMssqlRestoreHandler extends MssqlRestoreHandler
{
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Checks run in this order: the zip holds a full or incremental index, the product version is
     * compatible, an incremental zip's base full zip sits beside it, the backup's database version
     * is not newer, and SeqGenState exists. Any failure is logged and rethrown as a new
     * BackupRestoreException carrying only the original message.
     */
    private void preRestore(String backupZipName, Properties props, String password) throws BackupRestoreException
    {
        try
        {
            // A zip holding either index file passes.
            if(!BackupZipUtil.isFileExistsInZip(backupZipName, "full_index.props", password) && !BackupZipUtil.isFileExistsInZip(backupZipName, "incremental_index.props", password))
            {
                final String msg = "Please select a valid MS SQL backup ZIP file.";
                logger.log(Level.SEVERE, "Please select a valid MS SQL backup ZIP file.");
                ConsoleOut.println("Please select a valid MS SQL backup ZIP file.");
                throw new BackupRestoreException("Please select a valid MS SQL backup ZIP file.");
            }

            final String version = props.getProperty("version");
            if(!new BackUpRestoreHandler().isCompatible(version))
            {
                final String msg = "The backup file is not compatible with the current build of the product you are using.";
                logger.log(Level.SEVERE, "The backup file is not compatible with the current build of the product you are using.");
                ConsoleOut.println("The backup file is not compatible with the current build of the product you are using.");
                throw new BackupRestoreException("The backup file is not compatible with the current build of the product you are using.");
            }

            if(!BackupDBUtil.isFullBackup(backupZipName, password))
            {
                final String fullBackupZipName = props.getProperty("fullbackup_zipname");
                // A null or empty base name skips the check; the base is resolved beside the zip,
                // so "/b/inc.zip" with base "full.zip" needs "/b/full.zip".
                if((fullBackupZipName != null) && (!fullBackupZipName.isEmpty()) && (!new File(new File(backupZipName).getParent(), fullBackupZipName).exists()))
                {
                    final String msg = "RestoreDB failed. " + fullBackupZipName + " Dependent zip file is missing...";
                    logger.log(Level.SEVERE, msg);
                    ConsoleOut.println(msg);
                    throw new BackupRestoreException(msg);
                }
            }

            final String dbVersion = props.getProperty("dbversion");
            final String currentDBVersion = dbInitializer.getVersion();
            // A result above 0 means the backup's database version is newer than the running one;
            // an equal or older version is accepted.
            if (BackupDBUtil.compareVersion(dbVersion, currentDBVersion) > 0)
            {
                final String msg = "Backup DB version :: " + dbVersion + "\nCurrent DB version :: " + currentDBVersion + "\nIncompatible Database version.";
                logger.log(Level.SEVERE, msg);
                ConsoleOut.println(msg);
                throw new BackupRestoreException(msg);
            }

            final RelationalAPI relAPI = RelationalAPI.getInstance();
            try (Connection conn = relAPI.getConnection())
            {
                final DBAdapter dbAdapter = relAPI.getDBAdapter();
                // SeqGenState stands in here for the product having been started at least once.
                if (!dbAdapter.isTablePresentInDB(conn, null, "SeqGenState"))
                {
                    final String msg = "RestoreDB is not allowed if the product has not been started at-least once";
                    logger.log(Level.SEVERE, "RestoreDB is not allowed if the product has not been started at-least once");
                    ConsoleOut.println("RestoreDB is not allowed if the product has not been started at-least once");
                    throw new BackupRestoreException("RestoreDB is not allowed if the product has not been started at-least once");
                }
            }
        } catch (Exception ex)
        {
            logger.log(Level.INFO, " ", ex);
            // The cause is not attached, so only the message reaches the caller.
            throw new BackupRestoreException(ex.getMessage());
        }
    }

    /**
     * Runs the product checks, then the superclass preRestoreDB itself. The explicit super call
     * through a private-access Lookup bypasses any override. Any failure in that call is logged
     * and thrown as a BackupRestoreException.
     */
    protected RestoreDBParams preRestoreDB(String backupZipName) throws BackupRestoreException
    {
        // Reads the index properties without a password and checks with a null password; this call
        // sits outside the try, so its exception propagates directly.
        preRestore(backupZipName, BackupDBUtil.getProperties(backupZipName), null);

        // CALLING SUPER
        RestoreDBParams rdbp = null;
        try {
            Constructor<MethodHandles.Lookup> methodHandlesLookupConstructor = MethodHandles.Lookup.class.getDeclaredConstructor(Class.class);
            methodHandlesLookupConstructor.setAccessible(true);
            MethodHandles.Lookup lookup = methodHandlesLookupConstructor.newInstance(MssqlRestoreHandler.class);

            // findSpecial with MssqlRestoreHandler as special caller binds to that class's
            // implementation, so calling it on this object does not dispatch back to this
            // override.
            MethodHandle handle = lookup.findSpecial(MssqlRestoreHandler.class, "preRestoreDB",
                    MethodType.methodType(RestoreDBParams.class, String.class),
                    MssqlRestoreHandler.class);
            rdbp = (RestoreDBParams) handle.invokeWithArguments(this, backupZipName);
        }
         catch (Throwable ex)
        {
            logger.log(Level.SEVERE, " ", ex);
            if (ex instanceof BackupRestoreException)
            {
                throw (BackupRestoreException) ex;
            }
            throw new BackupRestoreException(ex.getMessage());
        }
        return rdbp;
    }

    protected RestoreDBParams preRestoreDB(String backupZipName, String password) throws BackupRestoreException
    {
        // BASIC AND PRELIMINARY CHECKS

        RestoreDBParams rdbp = null;
        try {
            // The password returned by ADSPostgresRestoreHandler.checkPassword replaces the
            // argument and is used both to read the properties and in the superclass call.
            password = ADSPostgresRestoreHandler.checkPassword(backupZipName, password);
            final Properties props = BackupDBUtil.getProperties(backupZipName, password);

            preRestore(backupZipName, props, password);

            // DATABASE RELATED SPECIFIC CHECKS

            Constructor<MethodHandles.Lookup> methodHandlesLookupConstructor = MethodHandles.Lookup.class.getDeclaredConstructor(Class.class);
            methodHandlesLookupConstructor.setAccessible(true);
            MethodHandles.Lookup lookup = methodHandlesLookupConstructor.newInstance(MssqlRestoreHandler.class);

            // Same lookup as the one-argument overload, but for the two-string signature.
            MethodHandle handle = lookup.findSpecial(MssqlRestoreHandler.class, "preRestoreDB",
                    MethodType.methodType(RestoreDBParams.class, String.class, String.class),
                    MssqlRestoreHandler.class);
            // Unlike the one-argument overload, check failures here are also caught. They are
            // logged and thrown as a BackupRestoreException.
            rdbp = (RestoreDBParams) handle.invokeWithArguments(this, backupZipName, password); // CALLING SUPER
        }
         catch (Throwable ex)
        {
            logger.log(Level.SEVERE, " ", ex);
            if (ex instanceof BackupRestoreException)
            {
                throw (BackupRestoreException) ex;
            }
            throw new BackupRestoreException(ex.getMessage());
        }
        return rdbp;
    }

    @Override
    protected void postRestoreDB(RestoreDBParams rdbp)
    {
        // The superclass's post-restore step runs first; the product steps below follow it.
        super.postRestoreDB(rdbp);
        try (Connection conn = dataSource.getConnection())
        {
            logger.log(Level.INFO, "Truncating excluded tables...");

            final RelationalAPI relationalAPI = RelationalAPI.getInstance();

            logger.log(Level.INFO, "Update last backup status from running to success.");
            final int backupStatus = 1;
            // Sets STATUS to 1 on every row whose status equals that of the most recently started
            // row, not just that row; if the newest row has status 0, all rows with status 0
            // become 1.
            final String sql = "UPDATE ADSBackupDBAudit SET STATUS=" + backupStatus + " WHERE STATUS=(SELECT TOP 1 STATUS FROM ADSBackupDBAudit ORDER BY BACKUP_STARTTIME DESC)";
            relationalAPI.execute(sql);

            // Each excluded table is truncated if present; a missing one is logged and the loop
            // continues.
            final ArrayList<String> excludedTables = BackupDBUtil.getExcludedTableList(relationalAPI, conn);
            for (String table : excludedTables) {

                if(dbAdapter.isTablePresentInDB(conn, null, table))
                {
                    relationalAPI.truncateTable(table);
                }
                else {
                    logger.log(Level.SEVERE, "Table to be truncated not found : " + table);
                }
            }
        } catch (SQLException e)
        {
            // A SQL failure ends the audit update and truncation but not the restore; the steps
            // below still run.
            logger.log(Level.INFO, "Exception during truncation of excluded tables. ", e);
        }
        // The folder is resolved under the server.home system property as conf/udt_old.
        File udtOld = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "udt_old");
        FileUtil.deleteDir(udtOld);
        // Runs whether or not the database steps above succeeded.
        RestoreDBHandler.updateLastRestoreStatus(1, false);
    }
}
