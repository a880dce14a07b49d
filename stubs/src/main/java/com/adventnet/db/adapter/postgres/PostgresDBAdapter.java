// Stand-in for the host's persistence layer: the PostgreSQL database, reached through JDBC with
// the url, user and password of its db props (by default RelationalAPI's, on localhost).
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.Jdbc20DBAdapter;
import com.adventnet.db.adapter.RestoreHandler;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.ds.query.QueryConstructionException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresDBAdapter extends Jdbc20DBAdapter {

    private static final Logger LOGGER = Logger.getLogger(PostgresDBAdapter.class.getName());
    private static final Pattern URL = Pattern.compile("jdbc:postgresql://([^:/?]+)(?::(\\d+))?/([^?]*).*");

    private final SQLGenerator sqlGenerator = new PostgresSQLGenerator();
    private DBInitializer dbInitializer = new DefaultPostgresDBInitializer();

    public PostgresDBAdapter() {
        dbProps.setProperty("url", com.adventnet.db.api.RelationalAPI.getURL());
        dbProps.setProperty("username", System.getProperty("db.user", "postgres"));
        dbProps.setProperty("password", System.getProperty("db.password", ""));
        dbProps.putAll(splitConnectionURL(dbProps.getProperty("url")));
    }

    @Override
    public String getDBType() {
        return "postgres";
    }

    @Override
    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    @Override
    public DBInitializer getDBInitializer() {
        return dbInitializer;
    }

    /** The backup handler: the class of the backuphandler db prop, else PostgresBackupHandler. */
    @Override
    public BackupHandler getBackupHandler() {
        return (BackupHandler) handler("backuphandler", PostgresBackupHandler.class);
    }

    /** The restore handler: the class of the restorehandler db prop, else PostgresRestoreHandler. */
    @Override
    public RestoreHandler getRestoreHandler() {
        return (RestoreHandler) handler("restorehandler", PostgresRestoreHandler.class);
    }

    /** Identifiers are written unquoted (PostgreSQL folds them to lower case). */
    public boolean getIsAutoQuoteEnabled() {
        return false;
    }

    /** Creates the extensions the product's SQL uses (pgcrypto) when they are missing. */
    public void checkAndCreatePostgresExtensions(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE EXTENSION IF NOT EXISTS pgcrypto");
        }
    }

    @Override
    public String getDefaultDB(Connection connection) throws SQLException {
        return "postgres";
    }

    @Override
    public Map splitConnectionURL(String connectionURL) {
        Map<String, Object> props = new HashMap<>();
        Matcher m = URL.matcher(connectionURL == null ? "" : connectionURL);
        if (m.matches()) {
            props.put("Server", m.group(1));
            props.put("Port", m.group(2) != null ? Integer.valueOf(m.group(2)) : Integer.valueOf(5432));
            props.put("DBName", m.group(3));
        }
        return props;
    }

    @Override
    public void shutDownDB(String connectionURL, String userName, String password) throws IOException {
        Map props = splitConnectionURL(connectionURL);
        Object port = props.get("Port");
        dbInitializer.stopDBServer(port instanceof Integer ? (Integer) port : 5432, (String) props.get("Server"),
                userName, password);
    }

    /** The product runs on PostgreSQL 9.4 or later. */
    @Override
    public boolean validateVersion(Connection connection) {
        try {
            DatabaseMetaData md = connection.getMetaData();
            int major = md.getDatabaseMajorVersion();
            return major > 9 || major == 9 && md.getDatabaseMinorVersion() >= 4;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot read the database version", e);
            return false;
        }
    }

    /** Whether the connection's user is a PostgreSQL superuser. */
    public boolean isSuperUser(Connection connection) throws SQLException, QueryConstructionException {
        try (Statement st = connection.createStatement();
                java.sql.ResultSet rs = st.executeQuery("SELECT rolsuper FROM pg_roles WHERE rolname = current_user")) {
            return rs.next() && rs.getBoolean(1);
        }
    }

    @Override
    public boolean changePassword(String userName, String oldPassword, String newPassword, Connection connection)
            throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("ALTER USER \"" + userName.replace("\"", "\"\"") + "\" WITH PASSWORD '"
                    + newPassword.replace("'", "''") + "'");
        }
        return true;
    }

    @Override
    protected String getSchemaName() {
        return "public";
    }

    /** Names of the tables to back up: all tables of the database. */
    protected List<String> getTableNamesForBackUp() {
        List<String> names = new ArrayList<>();
        try (Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection()) {
            names.addAll(getTables(c));
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot list the tables to back up", e);
        }
        return names;
    }
}
