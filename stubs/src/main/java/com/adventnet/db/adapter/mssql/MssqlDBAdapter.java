// Stand-in for the host's persistence layer: a SQL Server database reached through JDBC
// (jdbc:sqlserver://host[\instance][:port];databaseName=...). The query objects still run on the
// store; SQL Server takes the product's SQL text.
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.Jdbc20DBAdapter;
import com.adventnet.db.adapter.RestoreHandler;
import com.adventnet.db.adapter.SQLGenerator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MssqlDBAdapter extends Jdbc20DBAdapter {

    private final SQLGenerator sqlGenerator = new MssqlSQLGenerator();
    private final MssqlDBInitializer dbInitializer = new MssqlDBInitializer(dbProps);

    @Override
    public String getDBType() {
        return "mssql";
    }

    @Override
    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    @Override
    public DBInitializer getDBInitializer() {
        return dbInitializer;
    }

    @Override
    public BackupHandler getBackupHandler() {
        return (BackupHandler) handler("backuphandler", MssqlBackupHandler.class);
    }

    @Override
    public RestoreHandler getRestoreHandler() {
        return (RestoreHandler) handler("restorehandler", MssqlRestoreHandler.class);
    }

    @Override
    protected String getSchemaName() {
        return "dbo";
    }

    /** SQL Server deprecates TEXT and NTEXT: long text goes into NVARCHAR(MAX). */
    public boolean isTextDataTypeDeprecated() {
        return true;
    }

    /**
     * Server, Port (a String, 1433 by default), DBName (databaseName), instance (host\instance) and
     * the other ;key=value settings of the url.
     */
    @Override
    public Map splitConnectionURL(String connectionURL) {
        Map<String, Object> props = new HashMap<>();
        if (connectionURL == null || !connectionURL.startsWith("jdbc:sqlserver://")) {
            return props;
        }
        String[] parts = connectionURL.substring("jdbc:sqlserver://".length()).split(";");
        String hostPart = parts[0];
        String port = "1433";
        int colon = hostPart.lastIndexOf(':');
        if (colon >= 0) {
            port = hostPart.substring(colon + 1);
            hostPart = hostPart.substring(0, colon);
        }
        int slash = hostPart.indexOf('\\');
        if (slash >= 0) {
            props.put("instance", hostPart.substring(slash + 1));
            hostPart = hostPart.substring(0, slash);
        }
        props.put("Server", hostPart);
        props.put("Port", port);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                String k = parts[i].substring(0, eq);
                String v = parts[i].substring(eq + 1);
                props.put(k, v);
                if (k.toLowerCase(Locale.ROOT).equals("databasename") || k.toLowerCase(Locale.ROOT).equals("database")) {
                    props.put("DBName", v);
                }
            }
        }
        return props;
    }

    @Override
    public String getDefaultDB(Connection connection) throws SQLException {
        return "master";
    }

    @Override
    public void shutDownDB(String connectionURL, String userName, String password) throws IOException {
        dbInitializer.stopDBServer(0, null, userName, password);
    }

    /** SQL Server 2012 (11) or later. */
    @Override
    public boolean validateVersion(Connection connection) {
        try {
            return connection.getMetaData().getDatabaseMajorVersion() >= 11;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public boolean changePassword(String userName, String oldPassword, String newPassword, Connection connection)
            throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER LOGIN [" + userName.replace("]", "]]") + "] WITH PASSWORD = N'"
                    + newPassword.replace("'", "''") + "' OLD_PASSWORD = N'" + oldPassword.replace("'", "''") + "'");
        }
        return true;
    }
}
