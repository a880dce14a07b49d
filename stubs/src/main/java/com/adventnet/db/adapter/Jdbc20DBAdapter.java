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

    /** Whether the database is the bundled one, as last worked out by isBundledDB of the adapter. */
    protected boolean isBundledDB = false;

    /** The SQL generator of the adapter (set by initialize). */
    protected SQLGenerator sqlGen;

    private SQLGenerator configuredGenerator;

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
        return com.adventnet.persistence.RowStore.getInstance().hasTable(tableName)
                || isTableExists(connection, schema, tableName);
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
    public void dropAllTables(Connection connection, boolean onlyProductTables)
            throws SQLException, com.adventnet.db.persistence.metadata.MetaDataException {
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

    /** An instance of the class named by a db prop, else of the fallback class; one of them is needed. */
    protected Object handler(String prop, Class<?> fallback) {
        String name = dbProps.getProperty(prop);
        if (name == null && fallback == null) {
            throw new IllegalStateException("No " + prop + " in the db props of " + getClass().getName());
        }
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
        if (dbProps.getProperty("sqlgenerator") != null || !isDefaultGenerator()) {
            sqlGen = getSQLGenerator();
        }
    }

    /** True when the adapter takes its SQL generator from the db props (does not name its own). */
    private boolean isDefaultGenerator() {
        try {
            return getClass().getMethod("getSQLGenerator").getDeclaringClass() == Jdbc20DBAdapter.class;
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    // ------------------------------------------------------------------ defaults from the db props

    /** The database type: the second part of the JDBC url (jdbc:TYPE:...). */
    @Override
    public String getDBType() {
        String url = dbProps.getProperty("url", "");
        String[] parts = url.split(":");
        if (parts.length < 2 || !"jdbc".equals(parts[0])) {
            throw new IllegalStateException("No JDBC url in the db props of " + getClass().getName());
        }
        return parts[1];
    }

    /** An instance of the class the sqlgenerator db prop names. */
    @Override
    public synchronized SQLGenerator getSQLGenerator() {
        if (configuredGenerator == null) {
            configuredGenerator = (SQLGenerator) handler("sqlgenerator", null);
        }
        return configuredGenerator;
    }

    /** An instance of the class the dbinitializer db prop names. */
    @Override
    public DBInitializer getDBInitializer() {
        return (DBInitializer) handler("dbinitializer", null);
    }

    /** An instance of the class the backuphandler db prop names. */
    @Override
    public BackupHandler getBackupHandler() {
        return (BackupHandler) handler("backuphandler", null);
    }

    /** An instance of the class the restorehandler db prop names. */
    @Override
    public RestoreHandler getRestoreHandler() {
        return (RestoreHandler) handler("restorehandler", null);
    }

    /**
     * Server, Port (an Integer) and DBName of a JDBC url of the forms jdbc:TYPE://HOST[:PORT][/DB],
     * jdbc:TYPE:thin:@HOST:PORT:SID and jdbc:TYPE:thin:@//HOST:PORT/SERVICE.
     */
    @Override
    public java.util.Map splitConnectionURL(String connectionURL) {
        java.util.Map<String, Object> out = new java.util.HashMap<>();
        if (connectionURL == null) {
            return out;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("jdbc:[^@/]*?(?:@//|//|@)([^:/;?]+)(?::(\\d+))?(?:[:/]([^;?]+))?.*").matcher(connectionURL);
        if (m.matches()) {
            out.put("Server", m.group(1));
            if (m.group(2) != null) {
                out.put("Port", Integer.valueOf(m.group(2)));
            }
            if (m.group(3) != null) {
                out.put("DBName", m.group(3));
            }
        }
        return out;
    }

    /** The database server is run outside this adapter: nothing is stopped, the request is logged. */
    @Override
    public void shutDownDB(String connectionURL, String userName, String password) throws IOException {
        LOGGER.log(Level.INFO, "The database at {0} is not run by this server; not stopped", connectionURL);
    }

    /** The database answers on the connection. */
    @Override
    public boolean validateVersion(Connection connection) {
        try {
            return connection.isValid(10);
        } catch (SQLException e) {
            return false;
        }
    }

    /** Password changes are database-specific; this adapter has none. */
    @Override
    public boolean changePassword(String userName, String oldPassword, String newPassword, Connection connection)
            throws SQLException {
        throw new SQLException("Changing the password is not supported by " + getClass().getName());
    }

    @Override
    public String getDefaultDB(Connection connection) throws SQLException {
        return connection.getCatalog();
    }

    // ------------------------------------------------------------------ statements

    /** Runs one SQL statement. */
    protected void execute(Statement statement, String sql) throws SQLException {
        LOGGER.log(Level.FINE, "Executing {0}", sql);
        statement.execute(sql);
    }

    /** Creates a table from SQL; relatedTables are the tables it refers to (for adapters that lock them). */
    public void createTable(Statement statement, String createSQL, List relatedTables) throws SQLException {
        execute(statement, createSQL);
    }

    /** Creates the table of the definition in the adapter's types, with the options appended. */
    public void createTable(Statement statement, com.adventnet.db.persistence.metadata.TableDefinition tableDefinition,
            String createTableOptions, List relatedTables) throws SQLException {
        SQLGenerator gen = sqlGen != null ? sqlGen : getSQLGenerator();
        List<String> defs = new ArrayList<>();
        for (com.adventnet.db.persistence.metadata.ColumnDefinition cd : tableDefinition.getColumnList()) {
            try {
                defs.add(gen.getDBSpecificColumnName(cd.getColumnName()) + " " + gen.getDBDataType(cd)
                        + (cd.isNullable() ? "" : " NOT NULL"));
            } catch (QueryConstructionException e) {
                throw new SQLException("Column " + cd.getColumnName() + ": " + e.getMessage(), e);
            }
        }
        if (tableDefinition.getPrimaryKey() != null && !tableDefinition.getPrimaryKey().getColumnList().isEmpty()) {
            List<String> pk = new ArrayList<>();
            for (String c : tableDefinition.getPrimaryKey().getColumnList()) {
                pk.add(gen.getDBSpecificColumnName(c));
            }
            defs.add("PRIMARY KEY (" + String.join(", ", pk) + ")");
        }
        createTable(statement, "CREATE TABLE " + gen.getDBSpecificTableName(tableDefinition.getTableName()) + " ("
                + String.join(", ", defs) + ")" + (createTableOptions != null ? " " + createTableOptions : ""), relatedTables);
    }

    /** Sets a statement parameter of the SQL type (NULL for a null value). */
    public void setValue(java.sql.PreparedStatement statement, int columnIndex, int sqlType, Object value) throws SQLException {
        if (value == null) {
            statement.setNull(columnIndex, sqlType);
        } else {
            statement.setObject(columnIndex, value, sqlType);
        }
    }

    /** Whether the database has the table in the schema (names matched as given, lower and upper case). */
    protected boolean isTableExists(Connection connection, String schema, String tableName) throws SQLException {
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

    /** The reader of a result set of this database. */
    protected ResultSetAdapter getResultSetAdapter(ResultSet rs) throws SQLException {
        return new ResultSetAdapter(rs);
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

    /** Starts the database server at the url's host on the port (through the adapter's initializer) and checks that it answers. */
    protected void startAndCheckDBServer(String connectionURL, String userName, String password, int port) throws IOException {
        Object host = splitConnectionURL(connectionURL).get("Server");
        if (!getDBInitializer().startDBServer(port, host != null ? String.valueOf(host) : "localhost", userName, password)) {
            throw new IOException("Database server on port " + port + " did not start");
        }
        setUpDB(connectionURL, userName, password);
    }

    /** Stops the database server the url names (through the adapter's initializer). */
    public void stopDB(String connectionURL, String userName, String password) throws Exception {
        shutDownDB(connectionURL, userName, password);
    }
}
