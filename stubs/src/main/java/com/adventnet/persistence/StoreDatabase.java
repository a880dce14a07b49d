// Stand-in for the host's persistence layer: the database that keeps the RowStore's tables
// (PostgreSQL, the database of conf/database_params.conf). Every write of the store is carried
// to its table here first, the tables are read into the store when it is attached, and a table
// that the product's own SQL writes (over RelationalAPI's connections) is read in again before the
// store next uses it. Tables take unquoted (lower-case) names, so the product's SQL finds them; the
// names as the product wrote them are kept as comments. The system property db.schema puts the
// tables in a schema of their own (db.schema.clean=true empties it at the first attach of a JVM).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SqlText;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StoreDatabase {

    /** Tables an SQL statement writes. */
    private static final Pattern WRITTEN = Pattern.compile("(?i)\\b(?:insert\\s+into|update|delete\\s+from|truncate(?:\\s+table)?"
            + "|alter\\s+table|drop\\s+table(?:\\s+if\\s+exists)?|create\\s+table(?:\\s+if\\s+not\\s+exists)?)\\s+\"?(\\w+)");

    /** Tables the product's SQL wrote since the store last read them (lower-cased names). */
    static final Set<String> STALE = ConcurrentHashMap.newKeySet();
    private static boolean cleaned;

    private final Connection connection;
    /** Lower-cased table name: the name the product gave it. */
    private final Map<String, String> tableNames = new HashMap<>();
    /** Lower-cased table name: its columns (lower-cased) with the names the product gave them. */
    private final Map<String, Map<String, String>> columns = new HashMap<>();
    /** Columns made before any value told their type ("table.column", lower-cased). */
    private final Set<String> untyped = new HashSet<>();
    private final Set<String> sequences = new HashSet<>();

    StoreDatabase(Properties dbProps) throws SQLException {
        connection = open(dbProps);
        String schema = System.getProperty("db.schema");
        try {
            if (schema != null) {
                try (Statement st = connection.createStatement()) {
                    synchronized (StoreDatabase.class) {
                        if (!cleaned && Boolean.getBoolean("db.schema.clean")) {
                            st.execute("DROP SCHEMA IF EXISTS " + q(schema) + " CASCADE");
                        }
                        cleaned = true;
                    }
                    st.execute("CREATE SCHEMA IF NOT EXISTS " + q(schema));
                }
            }
            readColumns(null);
        } catch (SQLException e) {
            close();
            throw e;
        }
    }

    /** Holds the writes from now on in one transaction (true), or commits them (false). */
    void hold(boolean on) throws SQLException {
        if (!on && !connection.getAutoCommit()) {
            connection.commit();
        }
        connection.setAutoCommit(!on);
    }

    /** A connection to the database of the props, in the schema of db.schema; SQL text values take the column's type. */
    private static Connection open(Properties dbProps) throws SQLException {
        Properties p = com.adventnet.db.api.RelationalAPI.connectionProperties(dbProps);
        p.setProperty("stringtype", "unspecified");
        return DriverManager.getConnection(dbProps.getProperty("url"), p);
    }

    void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            // closing only
        }
    }

    private static String q(String name) {
        return "\"" + name.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + "\"";
    }

    /** The tables of the database, lower-cased. */
    Set<String> tables() {
        return new LinkedHashSet<>(columns.keySet());
    }

    String tableName(String table) {
        return tableNames.getOrDefault(table.toLowerCase(Locale.ROOT), table);
    }

    /** Reads the columns of one table (or of all, for null) and the names the product gave them. */
    private void readColumns(String table) throws SQLException {
        String sql = "SELECT c.relname, obj_description(c.oid, 'pg_class'), a.attname, col_description(c.oid, a.attnum)"
                + " FROM pg_class c JOIN pg_attribute a ON a.attrelid = c.oid"
                + " WHERE c.relnamespace = current_schema()::regnamespace AND c.relkind = 'r' AND a.attnum > 0"
                + " AND NOT a.attisdropped" + (table != null ? " AND c.relname = ?" : "") + " ORDER BY c.relname, a.attnum";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            if (table != null) {
                ps.setString(1, table.toLowerCase(Locale.ROOT));
                columns.remove(table.toLowerCase(Locale.ROOT));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String t = rs.getString(1);
                    TableDefinition td = MetaDataUtil.getDefinedTable(t);
                    tableNames.put(t, rs.getString(2) != null ? rs.getString(2) : td != null ? td.getTableName() : t);
                    ColumnDefinition cd = td != null ? td.getColumnDefinitionByName(rs.getString(3)) : null;
                    columns.computeIfAbsent(t, k -> new LinkedHashMap<>()).put(rs.getString(3),
                            rs.getString(4) != null ? rs.getString(4) : cd != null ? cd.getColumnName() : rs.getString(3));
                }
            }
        }
    }

    /** The rows of a table, columns under the names the product gave them; null when the database has no such table. */
    List<LinkedHashMap<String, Object>> read(String table, Map<String, String> types) throws SQLException {
        String k = table.toLowerCase(Locale.ROOT);
        readColumns(k);
        Map<String, String> names = columns.get(k);
        if (names == null) {
            return null;
        }
        List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + q(k))) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                types.put(Row.key(md.getColumnName(i)), storeType(md.getColumnTypeName(i)));
            }
            while (rs.next()) {
                LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v != null && v.getClass().getName().startsWith("org.postgresql.")) {
                        v = rs.getString(i);
                    }
                    row.put(names.getOrDefault(md.getColumnName(i), md.getColumnName(i)), v);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The store's type name of a PostgreSQL column type. */
    private static String storeType(String pgType) {
        switch (pgType) {
            case "int8":
                return "BIGINT";
            case "int4":
            case "int2":
                return "INTEGER";
            case "bool":
                return "BOOLEAN";
            case "float8":
            case "float4":
                return "DOUBLE";
            case "numeric":
                return "DECIMAL";
            case "timestamp":
                return "TIMESTAMP";
            case "date":
                return "DATE";
            case "bytea":
                return "BLOB";
            default:
                return "CHAR";
        }
    }

    /** PostgreSQL type of a column the store knows the type of. */
    private static String sqlType(String storeType) {
        ColumnDefinition c = new ColumnDefinition();
        c.setDataType(storeType);
        return SqlText.dataType(c);
    }

    /** Makes the table (from its definition, else from the columns given) and the columns it lacks. */
    void ensure(String table, List<String> names, Map<String, String> types) throws SQLException {
        String k = table.toLowerCase(Locale.ROOT);
        List<String> sql = new ArrayList<>();
        Map<String, String> have = columns.get(k);
        TableDefinition td = MetaDataUtil.getDefinedTable(table);
        if (have == null) {
            have = new LinkedHashMap<>();
            List<String> parts = new ArrayList<>();
            List<String> all = new ArrayList<>();
            if (td != null) {
                for (ColumnDefinition c : td.getColumnList()) {
                    String seq = c.getUniqueValueGeneration() != null ? sequence(td.getTableName(), c.getColumnName()) : null;
                    parts.add(q(c.getColumnName()) + " " + SqlText.dataType(c) + (seq != null ? " DEFAULT nextval('" + seq + "')"
                            : c.getDefaultValue() != null ? " DEFAULT " + SqlText.value(c.getDefaultValue()) : ""));
                    all.add(c.getColumnName());
                }
                parts.addAll(com.adventnet.db.api.RelationalAPI.keyClauses(td));
            }
            for (String c : names) {
                if (all.stream().noneMatch(c::equalsIgnoreCase)) {
                    parts.add(q(c) + " " + column(k, c, types));
                    all.add(c);
                }
            }
            sql.add("CREATE TABLE IF NOT EXISTS " + q(k) + " (" + String.join(", ", parts) + ")");
            sql.add("COMMENT ON TABLE " + q(k) + " IS " + SqlText.value(table));
            for (String c : all) {
                sql.add("COMMENT ON COLUMN " + q(k) + "." + q(c) + " IS " + SqlText.value(c));
                have.put(c.toLowerCase(Locale.ROOT), c);
            }
            columns.put(k, have);
            tableNames.put(k, table);
        } else {
            for (String c : names) {
                String lc = c.toLowerCase(Locale.ROOT);
                String type = types.get(Row.key(c));
                if (!have.containsKey(lc)) {
                    sql.add("ALTER TABLE " + q(k) + " ADD COLUMN IF NOT EXISTS " + q(c) + " " + column(k, c, types));
                    sql.add("COMMENT ON COLUMN " + q(k) + "." + q(c) + " IS " + SqlText.value(c));
                    have.put(lc, c);
                } else if (type != null && !"CHAR".equals(type) && untyped.remove(k + "." + lc)) {
                    sql.add("ALTER TABLE " + q(k) + " ALTER COLUMN " + q(c) + " TYPE " + sqlType(type) + " USING "
                            + q(c) + "::" + sqlType(type));
                }
            }
        }
        try (Statement st = connection.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    private String column(String table, String c, Map<String, String> types) {
        String type = types.get(Row.key(c));
        if (type == null) {
            untyped.add(table + "." + c.toLowerCase(Locale.ROOT));
        }
        return sqlType(type == null ? "CHAR" : type);
    }

    private static String quoted(List<String> names) {
        List<String> out = new ArrayList<>();
        for (String n : names) {
            out.add(q(n));
        }
        return String.join(", ", out);
    }

    /** Name of the sequence of a generated column, made when missing. */
    private String sequence(String table, String column) throws SQLException {
        String name = (table + "_" + column + "_seq").toLowerCase(Locale.ROOT);
        if (sequences.add(name)) {
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE SEQUENCE IF NOT EXISTS " + q(name));
            }
        }
        return name;
    }

    /** The next value of a generated column's sequence, kept above floor (the largest value stored). */
    long nextValue(String table, String column, long floor) throws SQLException {
        String seq = sequence(table, column);
        long next;
        try (PreparedStatement ps = connection.prepareStatement("SELECT nextval(?::regclass)")) {
            ps.setString(1, q(seq));
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                next = rs.getLong(1);
            }
        }
        if (next <= floor) {
            next = floor + 1;
            setValue(table, column, next);
        }
        return next;
    }

    /** Makes value the last value given by a generated column's sequence. */
    void setValue(String table, String column, long value) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT setval(?::regclass, ?)")) {
            ps.setString(1, q(sequence(table, column)));
            ps.setLong(2, value);
            ps.executeQuery().close();
        }
    }

    private static void bind(PreparedStatement ps, int i, Object v) throws SQLException {
        v = RowStore.unwrap(v);
        if (v == null) {
            ps.setNull(i, java.sql.Types.OTHER);
        } else if (v instanceof byte[]) {
            ps.setBytes(i, (byte[]) v);
        } else if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp || v instanceof java.sql.Date
                || v instanceof java.sql.Time)) {
            ps.setString(i, new java.sql.Timestamp(((java.util.Date) v).getTime()).toString());
        } else {
            ps.setString(i, v.toString());
        }
    }

    /** Adds a row to its table. */
    void insert(String table, Row row, Map<String, String> types) throws SQLException {
        List<String> cols = row.getColumns();
        ensure(table, cols, types);
        if (cols.isEmpty()) {
            try (Statement st = connection.createStatement()) {
                st.execute("INSERT INTO " + q(table) + " DEFAULT VALUES");
            }
            return;
        }
        List<String> marks = new ArrayList<>();
        cols.forEach(c -> marks.add("?"));
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + q(table) + " (" + quoted(cols) + ") VALUES ("
                + String.join(", ", marks) + ")")) {
            for (int i = 0; i < cols.size(); i++) {
                bind(ps, i + 1, row.get(cols.get(i)));
            }
            ps.executeUpdate();
        }
    }

    /** Writes the values of after over the stored row that holds the key values of before. */
    void update(String table, Row before, List<String> key, Row after, Map<String, String> types) throws SQLException {
        List<String> cols = after.getColumns();
        if (cols.isEmpty()) {
            return;
        }
        ensure(table, cols, types);
        List<String> sets = new ArrayList<>();
        cols.forEach(c -> sets.add(q(c) + " = ?"));
        List<Object> values = new ArrayList<>();
        String where = match(before, key, values);
        try (PreparedStatement ps = connection.prepareStatement("UPDATE " + q(table) + " SET " + String.join(", ", sets)
                + " WHERE ctid = (SELECT ctid FROM " + q(table) + " WHERE " + where + " LIMIT 1)")) {
            int i = 1;
            for (String c : cols) {
                bind(ps, i++, after.get(c));
            }
            for (Object v : values) {
                bind(ps, i++, v);
            }
            ps.executeUpdate();
        }
    }

    /** Deletes the stored row that holds the key values of the row. */
    void delete(String table, Row row, List<String> key) throws SQLException {
        if (!columns.containsKey(table.toLowerCase(Locale.ROOT))) {
            return;
        }
        List<Object> values = new ArrayList<>();
        String where = match(row, key, values);
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM " + q(table) + " WHERE ctid = (SELECT ctid FROM "
                + q(table) + " WHERE " + where + " LIMIT 1)")) {
            for (int i = 0; i < values.size(); i++) {
                bind(ps, i + 1, values.get(i));
            }
            ps.executeUpdate();
        }
    }

    /** Condition on the key columns of a row (all of its columns when it has no key values). */
    private static String match(Row row, List<String> key, List<Object> values) {
        List<String> cols = new ArrayList<>();
        for (String c : key) {
            if (row.has(c) && row.get(c) != null) {
                cols.add(c);
            }
        }
        if (cols.isEmpty()) {
            cols = row.getColumns();
        }
        List<String> conditions = new ArrayList<>();
        for (String c : cols) {
            Object v = RowStore.unwrap(row.get(c));
            if (v == null) {
                conditions.add(q(c) + " IS NULL");
            } else {
                conditions.add(q(c) + " = ?");
                values.add(v);
            }
        }
        return conditions.isEmpty() ? "TRUE" : String.join(" AND ", conditions);
    }

    /** Deletes every row of a table. */
    void deleteAll(String table) throws SQLException {
        if (columns.containsKey(table.toLowerCase(Locale.ROOT))) {
            try (Statement st = connection.createStatement()) {
                st.execute("DELETE FROM " + q(table));
            }
        }
    }

    void drop(String table) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + q(table));
        }
        columns.remove(table.toLowerCase(Locale.ROOT));
    }

    /** Writes a table again as the store holds it, in one transaction. */
    void rewrite(String table, List<Row> rows, Map<String, String> types) throws SQLException {
        boolean alone = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            drop(table);
            ensure(table, new ArrayList<>(), types);
            for (Row r : rows) {
                insert(table, r, types);
            }
            if (alone) {
                connection.commit();
            }
        } catch (SQLException e) {
            if (alone) {
                connection.rollback();
                readColumns(table);
            }
            throw e;
        } finally {
            connection.setAutoCommit(alone);
        }
    }

    /**
     * The connection as the product uses it, a pooled connection that gives the driver's own: the tables
     * its statements write are marked to be read again by the store (at once, and again when it commits).
     */
    static Connection watch(Connection c) {
        Set<String> written = ConcurrentHashMap.newKeySet();
        return (Connection) Proxy.newProxyInstance(StoreDatabase.class.getClassLoader(), interfaces(c, com.zoho.cp.LogicalConnection.class),
                (proxy, m, args) -> {
                    if (m.getName().equals("getPhysicalConnection")) {
                        return c;
                    }
                    Object r = call(c, m, args);
                    if (m.getName().equals("commit")) {
                        STALE.addAll(written);
                    }
                    if (r instanceof Statement) {
                        String prepared = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
                        return watch((Statement) r, m.getReturnType(), prepared, written);
                    }
                    return r;
                });
    }

    private static Statement watch(Statement s, Class<?> type, String prepared, Set<String> written) {
        return (Statement) Proxy.newProxyInstance(StoreDatabase.class.getClassLoader(), interfaces(s, type), (proxy, m, args) -> {
            Object r = call(s, m, args);
            if (m.getName().startsWith("execute") || m.getName().equals("addBatch")) {
                Matcher w = WRITTEN.matcher(args != null && args.length > 0 && args[0] instanceof String ? (String) args[0]
                        : prepared != null ? prepared : "");
                while (w.find()) {
                    String t = w.group(1).toLowerCase(Locale.ROOT);
                    written.add(t);
                    STALE.add(t);
                }
            }
            return r;
        });
    }

    private static Class<?>[] interfaces(Object o, Class<?> type) {
        Set<Class<?>> all = new LinkedHashSet<>();
        all.add(type);
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (java.lang.reflect.Modifier.isPublic(i.getModifiers())) {
                    all.add(i);
                }
            }
        }
        return all.toArray(new Class<?>[0]);
    }

    private static Object call(Object target, java.lang.reflect.Method m, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
