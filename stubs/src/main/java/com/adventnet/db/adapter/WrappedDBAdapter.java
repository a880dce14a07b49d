// Stand-in for the host's persistence layer: an adapter over several databases (the first is the
// one persistence works with); it answers as its first adapter, and gives each by its index.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.AlterTableQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WrappedDBAdapter implements DBAdapter {

    private final List<DBAdapter> adapters = new ArrayList<>();

    public WrappedDBAdapter(List<DBAdapter> adapters) {
        if (adapters == null || adapters.isEmpty()) {
            throw new IllegalArgumentException("A wrapped adapter needs at least one adapter");
        }
        this.adapters.addAll(adapters);
    }

    public DBAdapter getDBAdapter(int index) {
        return adapters.get(index);
    }

    private DBAdapter first() {
        return adapters.get(0);
    }

    @Override
    public void initialize(Properties props) {
        first().initialize(props);
    }

    @Override
    public Properties getDBProps() {
        return first().getDBProps();
    }

    @Override
    public String getDBType() {
        return first().getDBType();
    }

    @Override
    public boolean isBundledDB() {
        return first().isBundledDB();
    }

    @Override
    public SQLGenerator getSQLGenerator() {
        return first().getSQLGenerator();
    }

    @Override
    public DBInitializer getDBInitializer() {
        return first().getDBInitializer();
    }

    @Override
    public boolean isTablePresentInDB(Connection connection, String schema, String tableName) throws SQLException {
        return first().isTablePresentInDB(connection, schema, tableName);
    }

    @Override
    public List<String> getTables(Connection connection) throws SQLException {
        return first().getTables(connection);
    }

    @Override
    public List<String> getTables(Connection connection, String dbName) throws SQLException {
        return first().getTables(connection, dbName);
    }

    @Override
    public String getDBName(Connection connection) throws SQLException {
        return first().getDBName(connection);
    }

    @Override
    public String getDefaultDB(Connection connection) throws SQLException {
        return first().getDefaultDB(connection);
    }

    @Override
    public void dropAllTables(Connection connection, boolean onlyProductTables) throws SQLException, MetaDataException {
        first().dropAllTables(connection, onlyProductTables);
    }

    @Override
    public Map splitConnectionURL(String connectionURL) {
        return first().splitConnectionURL(connectionURL);
    }

    @Override
    public void setUpDB(String connectionURL, String userName, String password) throws IOException {
        first().setUpDB(connectionURL, userName, password);
    }

    @Override
    public void shutDownDB(String connectionURL, String userName, String password) throws IOException {
        first().shutDownDB(connectionURL, userName, password);
    }

    @Override
    public boolean validateVersion(Connection connection) {
        return first().validateVersion(connection);
    }

    @Override
    public boolean changePassword(String userName, String oldPassword, String newPassword, Connection connection)
            throws SQLException {
        return first().changePassword(userName, oldPassword, newPassword, connection);
    }

    @Override
    public BackupHandler getBackupHandler() {
        return first().getBackupHandler();
    }

    @Override
    public RestoreHandler getRestoreHandler() {
        return first().getRestoreHandler();
    }

    @Override
    public int backupDB(String backupDir, String backupFile) throws Exception {
        return first().backupDB(backupDir, backupFile);
    }

    @Override
    public int backupDB(String backupDir) throws Exception {
        return first().backupDB(backupDir);
    }

    @Override
    public int restoreDB(String zipFile) throws Exception {
        return first().restoreDB(zipFile);
    }

    @Override
    public void alterTable(Connection connection, AlterTableQuery query) throws SQLException {
        first().alterTable(connection, query);
    }
}
