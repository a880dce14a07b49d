/*
 * Adds validation before the parent MS SQL restore and cleanup after it. Both preRestoreDB
 * overloads read the backup zip's index properties, the password overload first resolving the
 * password through ADSPostgresRestoreHandler.checkPassword, run preRestore on them, and then
 * invoke MssqlRestoreHandler's own preRestoreDB non-virtually through a MethodHandle so the call
 * does not dispatch back into these overrides. postRestoreDB calls the parent, sets the status of
 * the latest backup audit entries, truncates the excluded tables and deletes the conf/udt_old
 * directory.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.db.adapter.mssql.MssqlRestoreHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.calvodex.ads.fw.util.FileUtil;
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

    public ADSMssqlRestoreHandler() {
        super();
    }

    /**
     * Checks run in order: the zip contains an index file, its version is compatible, the full
     * backup an incremental depends on exists, the backup database version is not newer, and the
     * product has been started. Every exception, including the BackupRestoreExceptions thrown
     * here, is caught below and rethrown as a new BackupRestoreException carrying only the
     * message.
     */
    private void preRestore(String backupZipName, Properties props) throws BackupRestoreException {
        try {
            // Only a zip that contains full_index.props or incremental_index.props is accepted.
            if (!SevenZipUtils.isFileExistsInZip(backupZipName, "full_index.props") &&
                !SevenZipUtils.isFileExistsInZip(backupZipName, "incremental_index.props")) {
                String mssqlexceptionevLocalizedmesstext = "Please select a valid MS SQL backup ZIP file."; // No I18N
                logger.log(Level.SEVERE, mssqlexceptionevLocalizedmesstext);
                ConsoleOut.println(mssqlexceptionevLocalizedmesstext);
                throw new BackupRestoreException(mssqlexceptionevLocalizedmesstext);
            }

            String version = props.getProperty("version"); // No I18N
            BackUpRestoreHandler backUpRestoreAgent = new BackUpRestoreHandler();

            if ( !backUpRestoreAgent.isCompatible(version) ) {
                String pgIncompDBError = "The backup file is not compatible with the current build of the product you are using."; // No I18N
                logger.log(Level.SEVERE, pgIncompDBError);
                ConsoleOut.println(pgIncompDBError);
                throw new BackupRestoreException(pgIncompDBError);
            }

            if (!BackupDBUtil.isFullBackup(backupZipName)) {
                String fullbackupzipname = props.getProperty("fullbackup_zipname");
                // The dependent full backup is looked up in the same directory as the zip; a null
                // or empty fullbackup_zipname skips the check.
                if (fullbackupzipname != null && !fullbackupzipname.isEmpty() && !new File(new File(backupZipName).getParent(), fullbackupzipname).exists()) {
                    String errorMsg = "RestoreDB failed. "+ fullbackupzipname +" Dependent zip file is missing..."; // No I18N
                    logger.log(Level.SEVERE, errorMsg);
                    ConsoleOut.println(errorMsg);
                    throw new BackupRestoreException(errorMsg);
                }
            }

            String dbVersion = props.getProperty("dbversion"); // No I18N
            String currentDBVersion = dbInitializer.getVersion();

            // The restore is rejected when compareVersion of the backup's dbversion against the
            // running database version is positive.
            if (BackupDBUtil.compareVersion(dbVersion, currentDBVersion) > 0) {
                String errorMsg = "Backup DB version :: " + dbVersion + "\n" + "Current DB version :: " + currentDBVersion + "\n" + "Incompatible Database version."; // No I18N
                logger.log(Level.SEVERE, errorMsg);
                ConsoleOut.println(errorMsg);
                throw new BackupRestoreException(errorMsg);
            }

            RelationalAPI rapi = RelationalAPI.getInstance();
            try (Connection conn = rapi.getConnection()) {
                DBAdapter adapter = rapi.getDBAdapter();
                // The SeqGenState table must already exist in the database before a restore is
                // allowed.
                if(!adapter.isTablePresentInDB(conn, null, "SeqGenState")) { // No I18N
                    String suitestartmesstext = "RestoreDB is not allowed if the product has not been started at-least once"; // No I18N
                    logger.log(Level.SEVERE, suitestartmesstext);
                    ConsoleOut.println(suitestartmesstext);
                    throw new BackupRestoreException(suitestartmesstext);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex); // No I18N
            throw new BackupRestoreException(ex.getMessage());
        }
    }

    protected RestoreDBParams preRestoreDB(String backupZipName) throws BackupRestoreException {
        preRestore(backupZipName, BackupDBUtil.getProperties(backupZipName));

        RestoreDBParams rdbp = null;
        // Invoke the MssqlRestoreHandler implementation through a private lookup
        try {
            // The Lookup constructor taking a Class is not public, hence setAccessible; a lookup
            // whose lookup class is MssqlRestoreHandler may pass that class as the special caller
            // to findSpecial.
            Constructor<MethodHandles.Lookup> lookupConstructor = MethodHandles.Lookup.class
                .getDeclaredConstructor(Class.class);
            lookupConstructor.setAccessible(true);
            MethodHandles.Lookup looked = lookupConstructor.newInstance(MssqlRestoreHandler.class);
            MethodHandle mHandle = looked.findSpecial(MssqlRestoreHandler.class, "preRestoreDB",
                MethodType.methodType(RestoreDBParams.class, String.class),
                MssqlRestoreHandler.class);
            // Invoking with this as receiver runs MssqlRestoreHandler's preRestoreDB; a
            // BackupRestoreException from it is rethrown unchanged, and any other Throwable is
            // wrapped keeping only its message.
            rdbp = (RestoreDBParams) mHandle.invokeWithArguments(this, backupZipName);
        } catch (BackupRestoreException ex) {
            logger.log(Level.SEVERE, " ", ex); // No I18N
            throw ex;
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, " ", ex); // No I18N
            throw new BackupRestoreException(ex.getMessage());
        }
        return rdbp;
    }

    protected RestoreDBParams preRestoreDB(String backupZipName, String password) throws BackupRestoreException {
        RestoreDBParams rdbp = null;
        try {
            // The resolved password is used both to read the zip's properties and for the parent
            // preRestoreDB call.
            password = ADSPostgresRestoreHandler.checkPassword(backupZipName, password);
            final Properties props = BackupDBUtil.getProperties(backupZipName, password);
            // As in the overload above, a failed check here makes this version throw.
            preRestore(backupZipName, props);
            Constructor<MethodHandles.Lookup> lookupConstructor = MethodHandles.Lookup.class
                .getDeclaredConstructor(Class.class);
            lookupConstructor.setAccessible(true);
            MethodHandles.Lookup looked = lookupConstructor.newInstance(MssqlRestoreHandler.class);
            MethodHandle mHandle = looked.findSpecial(MssqlRestoreHandler.class, "preRestoreDB",
                MethodType.methodType(RestoreDBParams.class, String.class, String.class),
                MssqlRestoreHandler.class);
            rdbp = (RestoreDBParams) mHandle.invokeWithArguments(this, backupZipName, password);
        } catch (BackupRestoreException ex) {
            logger.log(Level.SEVERE, " ", ex); // No I18N
            throw ex;
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, " ", ex); // No I18N
            throw new BackupRestoreException(ex.getMessage());
        }
        return rdbp;
    }

    @Override
    protected void postRestoreDB(RestoreDBParams rdbp) {
        super.postRestoreDB(rdbp);
        try (Connection conn = dataSource.getConnection()) {
            String sql = "";
            logger.log(Level.INFO, "Truncating excluded tables...");
            RelationalAPI relapi = RelationalAPI.getInstance();

            //update last backup status from running to success
            logger.log(Level.INFO,"Update last backup status from running to success.");
            final int backupstatus = 1;
            // Sets STATUS to 1 on every row whose STATUS equals that of the most recently started
            // audit row; if the newest row has STATUS 3, all rows with STATUS 3 become 1.
            sql = "UPDATE ADSBackupDBAudit SET STATUS=" + backupstatus + " WHERE STATUS=" + // No I18N
                  "(SELECT TOP 1 STATUS FROM ADSBackupDBAudit ORDER BY BACKUP_STARTTIME DESC)"; // No I18N
            relapi.execute(sql);
            ArrayList<String> excludedTables = BackupDBUtil.getExcludedTableList(relapi, conn);
            for (String table : excludedTables) {
                relapi.truncateTable(table);
            }
        } catch (SQLException e) {
            logger.log(Level.INFO,"Exception during truncation of excluded tables. ", e);
        }

        // The udt_old directory under server.home/conf is deleted even when the update or
        // truncation above failed.
        File udtOld = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "udt_old");
        FileUtil.deleteDir(udtOld);
    }
}
