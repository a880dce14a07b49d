// Stand-in for the host's persistence layer: the MySQL database adapter (MySQL Connector/J urls
// jdbc:mysql://HOST:PORT/DB).
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.Jdbc20DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MysqlDBAdapter extends Jdbc20DBAdapter {

    private SQLGenerator generator;

    @Override
    public String getDBType() {
        return "mysql";
    }

    /** The generator of the sqlgenerator db prop, else MysqlSQLGenerator. */
    @Override
    public synchronized SQLGenerator getSQLGenerator() {
        if (generator == null) {
            generator = (SQLGenerator) handler("sqlgenerator", MysqlSQLGenerator.class);
        }
        return generator;
    }

    @Override
    public DBInitializer getDBInitializer() {
        return (DBInitializer) handler("dbinitializer", MySqlDBInitializer.class);
    }

    @Override
    public BackupHandler getBackupHandler() {
        return (BackupHandler) handler("backuphandler", MysqlBackupHandler.class);
    }

    /** Whether the database server is on this machine. */
    public boolean isLoopbackAddress() {
        Object server = dbProps.get("Server");
        return server == null || isLoopbackAddress(String.valueOf(server));
    }

    @Override
    public String getDefaultDB(Connection connection) throws SQLException {
        return "mysql";
    }

    @Override
    public boolean changePassword(String userName, String oldPassword, String newPassword, Connection connection)
            throws SQLException {
        try (java.sql.PreparedStatement ps = connection.prepareStatement("ALTER USER ? IDENTIFIED BY ?")) {
            ps.setString(1, userName);
            ps.setString(2, newPassword);
            ps.execute();
            return true;
        }
    }
}
