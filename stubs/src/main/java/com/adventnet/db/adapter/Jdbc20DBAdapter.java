// Stand-in for the host's persistence layer: the common part of the JDBC database adapters:
// the database props, the tables (those of the store and those of the database), backups and
// restores through the adapter's backup and restore handlers.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Jdbc20DBAdapter implements DBAdapter {

    private static final Logger LOGGER = Logger.getLogger(Jdbc20DBAdapter.class.getName());

    /** backupDB results. */
    public static final int BACKUP_FAILED = -1;
    public static final int BACKUP_DONE = 1;
    public static final int BACKUP_TOO_SOON = 2;
    public static final int BACKUP_IN_PROGRESS = 3;

    protected Properties dbProps = new Properties();

    private String versionHandlerClass;
    private long lastBackupTime;
    private boolean backupInProgress;

    /** The version handler class (a com.adventnet.mfw.VersionHandler) put into backups. */
    protected void initVersionHandler(String className) {
        this.versionHandlerClass = className;
    }

    protected String getVersionHandlerClass() {
        return versionHandlerClass;
    }

    /**
     * Backs the database up into the folder: 1 done, 2 the last backup was less than a minute ago,
     * 3 a backup is running, -1 failed.
     */
    @Override
    public int backupDB(String backupDir, String backupFile) throws Exception {
        synchronized (this) {
            if (backupInProgress) {
                return BACKUP_IN_PROGRESS;
            }
            if (System.currentTimeMillis() - lastBackupTime < 60_000L) {
                return BACKUP_TOO_SOON;
            }
            backupInProgress = true;
        }
        try {
            BackupHandler handler = getBackupHandler();
            if (versionHandlerClass != null && handler instanceof AbstractBackupHandler) {
                ((AbstractBackupHandler) handler).useVersionHandler(versionHandlerClass);
            }
            BackupDBParams params = new BackupDBParams();
            params.backupFolder = new File(backupDir);
            params.backupFolder.mkdirs();
            params.zipFileName = backupFile;
            BackupResult result = handler.doBackup(params);
            lastBackupTime = System.currentTimeMillis();
            return result.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED
                    ? BACKUP_DONE : BACKUP_FAILED;
        } catch (BackupRestoreException e) {
            LOGGER.log(Level.WARNING, "Backup failed", e);
            return BACKUP_FAILED;
        } finally {
            synchronized (this) {
                backupInProgress = false;
            }
        }
    }

    @Override
    public int backupDB(String backupDir) throws Exception {
        return backupDB(backupDir, null);
    }

    /** Restores the database from a backup: 1 done, -1 failed. */
    @Override
    public int restoreDB(String zipFile) throws Exception {
        try {
            RestoreResult r = getRestoreHandler().restoreBackup(zipFile);
            return r.getRestoreStatus() == BackupRestoreConfigurations.RESTORE_STATUS.RESTORE_SUCCESSFULLY_COMPLETED
                    ? 1 : -1;
        } catch (BackupRestoreException e) {
            LOGGER.log(Level.WARNING, "Restore failed", e);
            return -1;
        }
    }

    /** A table of the store (where the query objects keep rows) or of the database. */
    @Override
    public boolean isTablePresentInDB(Connection connection, String schema, String tableName) throws SQLException {
        if (com.adventnet.persistence.RowStore.getInstance().hasTable(tableName)) {
            return true;
        }
        DatabaseMetaData md = connection.getMetaData();
        for (String name : new String[] {tableName, tableName.toLowerCase(), tableName.toUpperCase()}) {
            try (ResultSet rs = md.getTables(null, schema, name, new String[] {"TABLE"})) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<String> getTables(Connection connection) throws SQLException {
        return getTables(connection, null);
    }

    /** The schema the product's tables are in. */
    protected String getSchemaName() {
        return null;
    }

    /** The store's tables and the database's tables. */
    @Override
    public List<String> getTables(Connection connection, String dbName) throws SQLException {
        List<String> out = new ArrayList<>(com.adventnet.persistence.RowStore.getInstance().tableNames());
        try (ResultSet rs = connection.getMetaData().getTables(dbName, getSchemaName(), "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                if (out.stream().noneMatch(name::equalsIgnoreCase)) {
                    out.add(name);
                }
            }
        }
        return out;
    }

    @Override
    public String getDBName(Connection connection) throws SQLException {
        return connection.getCatalog();
    }

    /** Empties the store and drops the database's tables. */
    @Override
    public void dropAllTables(Connection connection, boolean onlyProductTables) throws SQLException {
        com.adventnet.persistence.RowStore.getInstance().clear();
        try (Statement st = connection.createStatement()) {
            for (String t : getTables(connection)) {
                st.executeUpdate("DROP TABLE IF EXISTS \"" + t.replace("\"", "\"\"") + "\"");
            }
        }
    }

    /** Runs the ALTER TABLE statements of the query. */
    @Override
    public void alterTable(Connection connection, AlterTableQuery query) throws SQLException {
        try (Statement st = connection.createStatement()) {
            for (String sql : query.toSQL().split("; ")) {
                if (!sql.trim().isEmpty()) {
                    st.executeUpdate(sql);
                }
            }
        } catch (QueryConstructionException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Whether the host name is this machine. */
    public boolean isLoopbackAddress(String hostName) {
        try {
            return "localhost".equalsIgnoreCase(hostName) || java.net.InetAddress.getByName(hostName).isLoopbackAddress();
        } catch (java.net.UnknownHostException e) {
            return false;
        }
    }

    /** An instance of the class named by a db prop, else of the fallback class. */
    protected Object handler(String prop, Class<?> fallback) {
        String name = dbProps.getProperty(prop);
        try {
            return (name != null ? Class.forName(name) : fallback).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + prop + " " + name, e);
        }
    }

    /** Checks that the database answers at the url; the server itself is started outside. */
    @Override
    public void setUpDB(String connectionURL, String userName, String password) throws IOException {
        try (Connection c = DriverManager.getConnection(connectionURL, userName, password)) {
            LOGGER.log(Level.INFO, "Database at {0} is up: {1}", new Object[] {connectionURL,
                    c.getMetaData().getDatabaseProductVersion()});
        } catch (SQLException e) {
            throw new IOException("Database at " + connectionURL + " is not reachable: " + e.getMessage(), e);
        }
    }

    @Override
    public void initialize(Properties props) {
        dbProps.putAll(props);
        String url = props.getProperty("url");
        if (url != null) {
            dbProps.putAll(splitConnectionURL(url));
        }
    }

    @Override
    public Properties getDBProps() {
        return dbProps;
    }

    /** The database is the one the product bundles when it runs on this machine. */
    @Override
    public boolean isBundledDB() {
        Object server = dbProps.get("Server");
        return server == null || isLoopbackAddress(String.valueOf(server));
    }

    /** Stops the database server the url names (through the adapter's initializer). */
    public void stopDB(String connectionURL, String userName, String password) throws Exception {
        shutDownDB(connectionURL, userName, password);
    }
}
