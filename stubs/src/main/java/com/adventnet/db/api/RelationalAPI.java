// Stand-in for the host's persistence layer: the relational API. Query objects run on the
// store (the same rows Persistence and DataAccess hold, kept in the database); SQL text that the
// product builds or runs goes to the database (PostgreSQL on localhost) through JDBC, with the url, user
// and password of the adapter's db props (conf/database_params.conf; by default the system
// properties db.url, db.user and db.password).
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SqlText;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.RowStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private volatile DBAdapter dbAdapter = new PostgresDBAdapter();

    protected RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }

    /** The adapter of the configured database (set when persistence is initialized). */
    public void setDBAdapter(DBAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    public static String getURL() {
        return System.getProperty("db.url", "jdbc:postgresql://localhost:5432/postgres");
    }

    /**
     * A connection with the url, username and password of the adapter's db props, in the schema of
     * the store's tables; the store reads again the tables its statements write.
     */
    public Connection getConnection() throws SQLException {
        java.util.Properties p = dbAdapter.getDBProps();
        return RowStore.watch(DriverManager.getConnection(p.getProperty("url", getURL()), connectionProperties(p)));
    }

    /** JDBC properties of db props: the user, the password and, with db.schema, the schema of the store's tables. */
    public static java.util.Properties connectionProperties(java.util.Properties dbProps) {
        java.util.Properties props = new java.util.Properties();
        props.setProperty("user", dbProps.getProperty("username", System.getProperty("db.user", "postgres")));
        props.setProperty("password", dbProps.getProperty("password", System.getProperty("db.password", "")));
        if (System.getProperty("db.schema") != null) {
            props.setProperty("currentSchema", System.getProperty("db.schema").toLowerCase(java.util.Locale.ROOT));
        }
        return props;
    }

    /** Runs a select or union query on the store; the connection is the caller's, left open. */
    public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException {
        try {
            RowStore.Result r = RowStore.getInstance().select(query);
            return new DataSet(r.columns, r.rows);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Query failed: " + query, e);
        }
    }

    /** Runs the query on the store; the SQL text the caller made of it is not run again. */
    public DataSet executeQuery(Query query, Connection connection, String sqlOfQuery)
            throws QueryConstructionException, SQLException {
        return executeQuery(query, connection);
    }

    /** Runs a statement the caller prepared (from the query's SQL) on the database. */
    public DataSet executeQuery(java.sql.PreparedStatement statement, Query query) throws QueryConstructionException, SQLException {
        return new DataSet(statement.executeQuery());
    }

    /** Runs SQL text on PostgreSQL over the caller's connection. */
    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        Statement st = connection.createStatement();
        try {
            return new DataSet(st.executeQuery(sql));
        } finally {
            st.close();
        }
    }

    /** Runs the named query template (SelectQueryStringUtil) with the values of the map, over the caller's connection. */
    public DataSet executeQueryWithKey(String queryKey, java.util.HashMap templateValues, Connection connection)
            throws QueryConstructionException, SQLException {
        return executeQuery(com.adventnet.db.util.SelectQueryStringUtil.replaceAllTemplatesForKey(queryKey, templateValues),
                connection);
    }

    /** Runs an SQL statement on PostgreSQL over the caller's connection; the update count, or -1. */
    public int execute(Connection connection, String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            return st.execute(sql) ? -1 : st.getUpdateCount();
        }
    }

    /** Runs an SQL statement on PostgreSQL over a connection of its own. */
    public int execute(String sql) throws SQLException {
        try (Connection c = getConnection()) {
            return execute(c, sql);
        }
    }

    /** Runs several SQL statements on PostgreSQL as one batch. */
    public int[] executeBatch(Connection connection, List<String> sqls) throws SQLException {
        try (Statement st = connection.createStatement()) {
            for (String sql : sqls) {
                st.addBatch(sql);
            }
            return st.executeBatch();
        }
    }

    /** Runs the statements added to the statement's batch. */
    public int[] executeBatch(Statement statement) throws SQLException {
        return statement.executeBatch();
    }

    /** CREATE TABLE statement (PostgreSQL) of a table definition, with its keys. */
    public String getCreateTableSQL(TableDefinition td) throws QueryConstructionException {
        List<String> parts = new ArrayList<>();
        for (ColumnDefinition c : td.getColumnList()) {
            parts.add(SqlText.columnDefinition(c));
        }
        parts.addAll(keyClauses(td));
        if (parts.isEmpty()) {
            throw new QueryConstructionException("Table " + td.getTableName() + " has no columns");
        }
        return "CREATE TABLE " + td.getTableName() + " (" + String.join(", ", parts) + ")";
    }

    /** The PRIMARY KEY and UNIQUE clauses of a table definition's CREATE TABLE. */
    public static List<String> keyClauses(TableDefinition td) {
        List<String> parts = new ArrayList<>();
        if (td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
            parts.add((td.getPrimaryKey().getName() != null ? "CONSTRAINT " + td.getPrimaryKey().getName() + " " : "")
                    + "PRIMARY KEY (" + String.join(", ", td.getPrimaryKey().getColumnList()) + ")");
        }
        for (UniqueKeyDefinition u : td.getUniqueKeys()) {
            parts.add((u.getName() != null ? "CONSTRAINT " + u.getName() + " " : "") + "UNIQUE ("
                    + String.join(", ", u.getColumns()) + ")");
        }
        return parts;
    }

    /** Creates the table in PostgreSQL (options are appended to the CREATE TABLE statement). */
    public void createTable(TableDefinition td, String createTableOptions) throws SQLException, QueryConstructionException {
        String sql = getCreateTableSQL(td) + (createTableOptions != null ? " " + createTableOptions : "");
        try (Connection c = getConnection()) {
            execute(c, sql);
        }
    }

    /** Runs the ALTER TABLE statements of the query on PostgreSQL over a connection of its own. */
    public void alterTable(AlterTableQuery query) throws SQLException {
        try (Connection c = getConnection()) {
            dbAdapter.alterTable(c, query);
        }
    }

    public String getSelectSQL(Query query) throws QueryConstructionException {
        try {
            return SqlText.select(query);
        } catch (RuntimeException e) {
            throw new QueryConstructionException("Cannot build SQL for " + query.getClass().getName(), e);
        }
    }

    public String getUpdateSQL(UpdateQuery query) throws QueryConstructionException {
        List<String> sets = new ArrayList<>();
        for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
            Object v = e.getValue();
            sets.add(e.getKey() + " = " + (v instanceof com.adventnet.ds.query.Column
                    ? SqlText.column((com.adventnet.ds.query.Column) v) : SqlText.value(v)));
        }
        return "UPDATE " + query.getTableName() + " SET " + String.join(", ", sets)
                + (query.getCriteria() != null ? " WHERE " + SqlText.criteria(query.getCriteria(), null) : "");
    }

    /** Name of a column given as a Column or as a name. */
    private static String columnName(Object key) {
        return key instanceof com.adventnet.ds.query.Column ? ((com.adventnet.ds.query.Column) key).getColumnName()
                : String.valueOf(key);
    }

    /** SQL of a value; QueryConstants.PREPARED_STMT_CONST stands for a statement parameter. */
    private static String valueSQL(Object v) {
        if (com.adventnet.ds.query.QueryConstants.PREPARED_STMT_CONST.equals(v)) {
            return "?";
        }
        return v instanceof com.adventnet.ds.query.Column ? SqlText.column((com.adventnet.ds.query.Column) v)
                : SqlText.value(v);
    }

    /** INSERT statement of one row: the map's columns (Column or name) to values, in the map's order. */
    public String getInsertSQL(String tableName, Map values) throws QueryConstructionException {
        if (values == null || values.isEmpty()) {
            throw new QueryConstructionException("No columns to insert into " + tableName);
        }
        List<String> names = new ArrayList<>();
        List<String> vals = new ArrayList<>();
        for (Object o : values.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            names.add(columnName(e.getKey()));
            vals.add(valueSQL(e.getValue()));
        }
        return "INSERT INTO " + tableName + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", vals) + ")";
    }

    /** UPDATE statement setting the map's columns (Column or name) on the rows matching the criteria. */
    public String getUpdateSQL(String tableName, Map values, com.adventnet.ds.query.Criteria criteria)
            throws QueryConstructionException {
        if (values == null || values.isEmpty()) {
            throw new QueryConstructionException("No columns to update in " + tableName);
        }
        List<String> sets = new ArrayList<>();
        for (Object o : values.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            sets.add(columnName(e.getKey()) + " = " + valueSQL(e.getValue()));
        }
        return "UPDATE " + tableName + " SET " + String.join(", ", sets)
                + (criteria != null ? " WHERE " + SqlText.criteria(criteria, null) : "");
    }

    public String getDeleteSQL(DeleteQuery query) throws QueryConstructionException {
        return "DELETE FROM " + query.getTableName()
                + (query.getCriteria() != null ? " WHERE " + SqlText.criteria(query.getCriteria(), null) : "");
    }

    public String getOrderBySQLString(String[] columnNames, boolean[] ascending) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < columnNames.length; i++) {
            parts.add(columnNames[i] + (i < ascending.length && !ascending[i] ? " DESC" : " ASC"));
        }
        return " ORDER BY " + String.join(", ", parts);
    }

    /** Empties a table of the store. */
    public void truncateTable(String tableName) throws SQLException {
        RowStore.getInstance().deleteAll(tableName);
    }
}
