// Stand-in for the host's persistence layer: what the product asks of the database in use.
package com.adventnet.db.adapter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public interface DBAdapter {

    void initialize(Properties props);

    Properties getDBProps();

    String getDBType();

    boolean isBundledDB();

    SQLGenerator getSQLGenerator();

    DBInitializer getDBInitializer();

    boolean isTablePresentInDB(Connection connection, String schema, String tableName) throws SQLException;

    List<String> getTables(Connection connection) throws SQLException;

    List<String> getTables(Connection connection, String dbName) throws SQLException;

    String getDBName(Connection connection) throws SQLException;

    String getDefaultDB(Connection connection) throws SQLException;

    void dropAllTables(Connection connection, boolean onlyProductTables)
            throws SQLException, com.adventnet.db.persistence.metadata.MetaDataException;

    /** host, port (an Integer) and database of a JDBC url, under the keys Server, Port and DBName. */
    java.util.Map splitConnectionURL(String connectionURL);

    void setUpDB(String connectionURL, String userName, String password) throws IOException;

    void shutDownDB(String connectionURL, String userName, String password) throws IOException;

    boolean validateVersion(Connection connection);

    /** Changes the database user's password; true when it was changed. */
    boolean changePassword(String userName, String oldPassword, String newPassword, Connection connection)
            throws SQLException;

    BackupHandler getBackupHandler();

    RestoreHandler getRestoreHandler();

    int backupDB(String backupDir, String backupFile) throws Exception;

    int backupDB(String backupDir) throws Exception;

    int restoreDB(String zipFile) throws Exception;

    void alterTable(Connection connection, com.adventnet.ds.query.AlterTableQuery query) throws SQLException;
}
