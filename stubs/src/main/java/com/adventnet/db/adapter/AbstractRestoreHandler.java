// Stand-in for the host's persistence layer: the common part of the restores of backups made by
// AbstractBackupHandler: the store's rows from store.ser, then the database dump through the
// adapter's handler. A backup that names a version handler is restored only when that handler
// finds it compatible.
package com.adventnet.db.adapter;

import com.adventnet.db.adapter.BackupRestoreConfigurations.RESTORE_STATUS;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.RowStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractRestoreHandler implements RestoreHandler {

    /** The adapter of the database restored. */
    protected DBAdapter dbAdapter = com.adventnet.db.api.RelationalAPI.getInstance().getDBAdapter();
    /** Connections to the database restored, as RelationalAPI gives them. */
    protected javax.sql.DataSource dataSource = new AbstractBackupHandler.RelationalDataSource();

    private static final Logger LOGGER = Logger.getLogger(AbstractRestoreHandler.class.getName());

    @Override
    public RestoreResult restoreBackup(String backupZipFileName) throws BackupRestoreException {
        return restore(backupZipFileName, null);
    }

    @Override
    public RestoreResult restoreBackup(String backupZipFileName, String password) throws BackupRestoreException {
        return restore(backupZipFileName, password);
    }

    private RestoreResult restore(String zip, String password) throws BackupRestoreException {
        RestoreResult result = new RestoreResult(zip);
        result.setStartTime(System.currentTimeMillis());
        RestoreDBParams rdbp = password == null ? preRestoreDB(zip) : preRestoreDB(zip, password);
        try {
            if (!isValid(rdbp.backupProps)) {
                throw new BackupRestoreException(BackupErrors.INVALID_BACKUP);
            }
            restoreDB(rdbp);
            postRestoreDB(rdbp);
            result.setRestoreStatus(RESTORE_STATUS.RESTORE_SUCCESSFULLY_COMPLETED);
        } catch (BackupRestoreException e) {
            result.setRestoreStatus(RESTORE_STATUS.RESTORE_PROCESS_FAILED);
            throw e;
        } finally {
            AbstractBackupHandler.deleteAll(rdbp.restoreFolder);
            result.setEndTime(System.currentTimeMillis());
        }
        return result;
    }

    protected RestoreDBParams preRestoreDB(String backupZipName) throws BackupRestoreException {
        return preRestoreDB(backupZipName, null);
    }

    /** Unpacks the backup into a work folder and reads its index. */
    protected RestoreDBParams preRestoreDB(String backupZipName, String password) throws BackupRestoreException {
        File zip = new File(backupZipName);
        if (!zip.isFile()) {
            throw new BackupRestoreException("No backup file " + backupZipName);
        }
        RestoreDBParams rdbp = new RestoreDBParams();
        rdbp.backupZipName = backupZipName;
        rdbp.archivePassword = password;
        try {
            rdbp.restoreFolder = Files.createTempDirectory("restore").toFile();
            AbstractBackupHandler.unzip(zip, rdbp.restoreFolder, password);
            rdbp.backupProps = AbstractBackupHandler.readProps(new File(rdbp.restoreFolder, "index.props"));
        } catch (IOException e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_UNZIPPING, e);
        }
        notify(rdbp, RESTORE_STATUS.UNZIPPED_BACKUP);
        return rdbp;
    }

    /** A backup of this kind, and of a version the version handler it names accepts. */
    protected boolean isValid(Properties backupProps) throws BackupRestoreException {
        return backupProps.getProperty("backup_type") != null && getDBType().equals(backupProps.getProperty("db"));
    }

    private void checkVersion(RestoreDBParams rdbp) throws BackupRestoreException {
        try {
            Properties v = AbstractBackupHandler.readProps(new File(rdbp.restoreFolder, "version.conf"));
            String handler = v.getProperty("handler");
            if (handler == null) {
                return;
            }
            VersionHandler vh = (VersionHandler) Class.forName(handler).getDeclaredConstructor().newInstance();
            if (!vh.isCompatible(v.getProperty("version"))) {
                throw new BackupRestoreException("The backup of version " + v.getProperty("version")
                        + " cannot be restored on version " + vh.getCurrentVersion());
            }
        } catch (IOException | ReflectiveOperationException | ClassCastException e) {
            throw new BackupRestoreException("The version of the backup cannot be checked", e);
        }
    }

    /** Replaces the store's rows and the database by those of the backup. */
    protected void restoreDB(RestoreDBParams rdbp) throws BackupRestoreException {
        checkVersion(rdbp);
        File store = new File(rdbp.restoreFolder, "store.ser");
        if (!store.isFile()) {
            throw new BackupRestoreException(BackupErrors.INVALID_BACKUP);
        }
        try (InputStream in = new FileInputStream(store)) {
            RowStore.getInstance().readSnapshot(in);
        } catch (IOException e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_RESTORING, e);
        }
        notify(rdbp, RESTORE_STATUS.DROPPED_TABLES);
        restoreDatabase(rdbp);
        notify(rdbp, RESTORE_STATUS.RESTORED_DATA);
    }

    protected void postRestoreDB(RestoreDBParams rdbp) {
        notify(rdbp, RESTORE_STATUS.RESTORE_SUCCESSFULLY_COMPLETED);
    }

    private void notify(RestoreDBParams rdbp, RESTORE_STATUS status) {
        LOGGER.log(Level.INFO, "{0}", new RestoreStatus(rdbp.backupZipName, status));
    }

    /** The database kind of the backups this handler restores (postgres, mssql). */
    protected abstract String getDBType();

    /** Restores the database dump of the unpacked backup, when it has one. */
    protected abstract void restoreDatabase(RestoreDBParams rdbp) throws BackupRestoreException;
}
