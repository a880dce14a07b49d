// Stand-in for the host's persistence layer: the table definitions in use. Definitions come from
// the product (createTable / addTableDefinition); for a table defined nowhere, one is made from
// what the store has seen of its rows. Generated (UniqueValueGeneration) columns are handed to the
// store, which fills them on add.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.RowStore;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MetaDataUtil {

    /** Guarded by its own lock (never held while calling the store, which calls back here). */
    private static final Map<String, TableDefinition> DEFINITIONS =
            java.util.Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Map<String, String>> ATTRIBUTES =
            java.util.Collections.synchronizedMap(new LinkedHashMap<>());

    private MetaDataUtil() {
    }

    private static List<TableDefinition> definitions() {
        synchronized (DEFINITIONS) {
            return new ArrayList<>(DEFINITIONS.values());
        }
    }

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ROOT);
    }

    /** The table's definition; null when the table is neither defined nor seen by the store. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        if (tableName == null) {
            throw new MetaDataException("Table name is null");
        }
        TableDefinition td = DEFINITIONS.get(key(tableName));
        if (td != null) {
            return td;
        }
        Map<String, String> columns = RowStore.getInstance().columnTypes(tableName);
        if (columns == null) {
            return null;
        }
        td = new TableDefinition();
        td.setTableName(tableName);
        List<String> generated = RowStore.getInstance().generatedColumns(tableName);
        for (Map.Entry<String, String> e : columns.entrySet()) {
            ColumnDefinition c = new ColumnDefinition();
            c.setColumnName(e.getKey());
            c.setDataType(e.getValue());
            if (generated.contains(e.getKey().toUpperCase(Locale.ROOT))) {
                c.setUniqueValueGeneration(new UniqueValueGeneration());
                c.setNullable(false);
            }
            td.addColumnDefinition(c);
        }
        if (!generated.isEmpty()) {
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            pk.setName(tableName + "_PK");
            pk.setTableName(tableName);
            for (String g : generated) {
                ColumnDefinition c = td.getColumnDefinitionByName(g);
                pk.addColumnName(c != null ? c.getColumnName() : g);
            }
            td.setPrimaryKey(pk);
        }
        return td;
    }

    /** The definition the product gave the table (createTable / addTableDefinition), or null. */
    public static TableDefinition getDefinedTable(String tableName) {
        return tableName == null ? null : DEFINITIONS.get(key(tableName));
    }

    public static List<TableDefinition> getTableDefinitions() throws MetaDataException {
        return definitions();
    }

    public static Set<String> getAllModuleNames() {
        Set<String> names = new LinkedHashSet<>();
        for (TableDefinition td : definitions()) {
            if (td.getModuleName() != null) {
                names.add(td.getModuleName());
            }
        }
        return names;
    }

    public static void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException {
        if (td == null || td.getTableName() == null) {
            throw new MetaDataException("Table definition without a table name");
        }
        if (td.getModuleName() == null) {
            td.setModuleName(moduleName);
        }
        DEFINITIONS.put(key(td.getTableName()), td);
        for (ColumnDefinition c : td.getColumnList()) {
            if (c.getUniqueValueGeneration() != null) {
                RowStore.getInstance().setGeneratedColumn(td.getTableName(), c.getColumnName());
            }
        }
    }

    public static void removeTableDefinition(String tableName) throws MetaDataException {
        DEFINITIONS.remove(key(tableName));
    }

    /** Applies the operations of an ALTER TABLE to the table's definition. */
    public static void alterTableDefinition(AlterTableQuery query) throws MetaDataException {
        TableDefinition td = getTableDefinitionByName(query.getTableName());
        if (td == null) {
            throw new MetaDataException("No definition of table " + query.getTableName());
        }
        for (AlterOperation o : query.getAlterOperations()) {
            Object a = o.getAlterObject();
            switch (o.getOperationType()) {
                case AlterOperation.ADD_COLUMN:
                    td.addColumnDefinition((ColumnDefinition) a);
                    break;
                case AlterOperation.MODIFY_COLUMN: {
                    ColumnDefinition c = (ColumnDefinition) a;
                    List<ColumnDefinition> cols = td.getColumnList();
                    for (int i = 0; i < cols.size(); i++) {
                        if (cols.get(i).getColumnName().equalsIgnoreCase(c.getColumnName())) {
                            c.setTableName(td.getTableName());
                            cols.set(i, c);
                        }
                    }
                    break;
                }
                case AlterOperation.DELETE_COLUMN:
                    td.removeColumnDefinition((String) a);
                    break;
                case AlterOperation.RENAME_COLUMN: {
                    String[] names = (String[]) a;
                    ColumnDefinition c = td.getColumnDefinitionByName(names[0]);
                    if (c != null) {
                        c.setColumnName(names[1]);
                    }
                    break;
                }
                case AlterOperation.ADD_UNIQUE_KEY:
                    td.addUniqueKey((UniqueKeyDefinition) a);
                    break;
                case AlterOperation.MODIFY_UNIQUE_KEY: {
                    UniqueKeyDefinition u = (UniqueKeyDefinition) a;
                    td.getUniqueKeys().removeIf(k -> k.getName() != null && k.getName().equalsIgnoreCase(u.getName()));
                    td.addUniqueKey(u);
                    break;
                }
                case AlterOperation.ADD_INDEX:
                    td.addIndex((IndexDefinition) a);
                    break;
                case AlterOperation.DROP_INDEX:
                    td.getIndexes().removeIf(i -> i.getName() != null && i.getName().equalsIgnoreCase((String) a));
                    break;
                case AlterOperation.ADD_FOREIGN_KEY:
                    td.addForeignKey((ForeignKeyDefinition) a);
                    break;
                case AlterOperation.DROP_INDEX_ON_COLUMN:
                    td.getIndexes().removeIf(i -> i.getColumns().stream().anyMatch(c -> c.equalsIgnoreCase((String) a)));
                    td.getUniqueKeys().removeIf(u -> u.getColumns().stream().anyMatch(c -> c.equalsIgnoreCase((String) a)));
                    break;
                case AlterOperation.MODIFY_PRIMARY_KEY:
                    td.setPrimaryKey((PrimaryKeyDefinition) a);
                    break;
                case AlterOperation.REMOVE_FOREIGN_KEY:
                    td.getForeignKeyList().removeIf(f -> f.getName() != null && f.getName().equalsIgnoreCase((String) a));
                    break;
                default:
                    throw new MetaDataException("Unknown alter operation " + o.getOperationType());
            }
        }
        DEFINITIONS.put(key(td.getTableName()), td);
    }

    /**
     * Sets an attribute of a column (for example its PII type); the attributes are kept with the
     * column's description. Returns true once the attribute is set.
     */
    public static boolean setAttribute(String tableName, String columnName, String attributeName,
            String value) throws MetaDataException {
        TableDefinition td = getTableDefinitionByName(tableName);
        ColumnDefinition c = td == null ? null : td.getColumnDefinitionByName(columnName);
        if (c == null) {
            throw new MetaDataException("No column " + tableName + "." + columnName);
        }
        ATTRIBUTES.computeIfAbsent(key(tableName) + "." + columnName.toUpperCase(Locale.ROOT), k -> new LinkedHashMap<>())
                .put(attributeName, value);
        return true;
    }

    /**
     * Reads a data dictionary (DataDictionaryParser) and defines its tables under its module name;
     * with createTables, the tables are created through persistence instead.
     */
    public static com.adventnet.db.persistence.metadata.DataDictionary loadDataDictionary(java.net.URL url,
            boolean createTables) throws MetaDataException {
        com.adventnet.db.persistence.metadata.DataDictionary dd =
                com.adventnet.db.persistence.metadata.parser.DataDictionaryParser.getDataDictionary(url);
        for (TableDefinition td : dd.getTableDefinitions()) {
            if (createTables) {
                try {
                    com.adventnet.persistence.DataAccess.createTable(dd.getName(), td);
                } catch (com.adventnet.persistence.DataAccessException | java.sql.SQLException e) {
                    throw new MetaDataException("Cannot create table " + td.getTableName() + ": " + e.getMessage(), e);
                }
            } else {
                addTableDefinition(dd.getName(), td);
            }
        }
        return dd;
    }

    /**
     * Reads custom column attributes: each file holds lines "Table.Column.attribute = value"
     * (properties form). Attributes of tables not defined yet are kept for when they are; the two
     * flags say whether they are also written to the database's meta tables and whether a known
     * attribute is replaced; the in-memory definitions have no meta tables, so only the second
     * applies here.
     */
    public static void loadCustomAttributes(List<java.net.URL> urls, boolean writeToDB, boolean replace)
            throws MetaDataException {
        for (java.net.URL url : urls) {
            java.util.Properties p = new java.util.Properties();
            try (java.io.InputStream in = url.openStream()) {
                p.load(in);
            } catch (java.io.IOException e) {
                throw new MetaDataException("Cannot read custom attributes from " + url + ": " + e.getMessage(), e);
            }
            for (String name : p.stringPropertyNames()) {
                String[] parts = name.split("\\.", 3);
                if (parts.length != 3) {
                    throw new MetaDataException("Custom attribute " + name + " in " + url + " is not Table.Column.attribute");
                }
                String k = key(parts[0]) + "." + parts[1].toUpperCase(Locale.ROOT);
                Map<String, String> a = ATTRIBUTES.computeIfAbsent(k, x -> new LinkedHashMap<>());
                if (replace || !a.containsKey(parts[2])) {
                    a.put(parts[2], p.getProperty(name).trim());
                }
            }
        }
    }

    private static final TemplateMetaHandler TEMPLATE_HANDLER = new TemplateMetaHandler();

    /** The handler of the instances of template tables. */
    public static TemplateMetaHandler getTemplateHandler() {
        return TEMPLATE_HANDLER;
    }

    /** An attribute set with setAttribute, or null. */
    public static String getAttribute(String tableName, String columnName, String attributeName) {
        Map<String, String> a = ATTRIBUTES.get(key(tableName) + "." + columnName.toUpperCase(Locale.ROOT));
        return a == null ? null : a.get(attributeName);
    }

    /** Foreign keys between two tables, in either direction. */
    public static List<ForeignKeyDefinition> getForeignKeys(String tableName1, String tableName2)
            throws MetaDataException {
        List<ForeignKeyDefinition> out = new ArrayList<>();
        for (TableDefinition td : definitions()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                boolean forward = tableName1.equalsIgnoreCase(fk.getSlaveTableName())
                        && tableName2.equalsIgnoreCase(fk.getMasterTableName());
                boolean backward = tableName2.equalsIgnoreCase(fk.getSlaveTableName())
                        && tableName1.equalsIgnoreCase(fk.getMasterTableName());
                if (forward || backward) {
                    out.add(fk);
                }
            }
        }
        return out;
    }

    /** Foreign keys of other tables that refer to the given column of the table. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName,
            String columnName) throws MetaDataException {
        List<ForeignKeyDefinition> out = new ArrayList<>();
        for (TableDefinition td : definitions()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (!tableName.equalsIgnoreCase(fk.getMasterTableName())) {
                    continue;
                }
                for (ForeignKeyColumnDefinition c : fk.getForeignKeyColumns()) {
                    if (c.getReferencedColumnDefinition() != null
                            && columnName.equalsIgnoreCase(c.getReferencedColumnDefinition().getColumnName())) {
                        out.add(fk);
                        break;
                    }
                }
            }
        }
        return out;
    }

    /**
     * A value (often text from a request) as the Java type of a column type: BIGINT to Long,
     * INTEGER to Integer, BOOLEAN to Boolean, DOUBLE/FLOAT to Double, DECIMAL to BigDecimal,
     * TIMESTAMP/DATETIME to Timestamp, DATE to java.sql.Date; other types stay text.
     */
    public static Object convert(Object value, String dataType) throws MetaDataException {
        if (value == null) {
            return null;
        }
        String type = dataType == null ? "CHAR" : dataType.toUpperCase(Locale.ROOT);
        String s = value.toString().trim();
        boolean isText = type.equals("CHAR") || type.equals("NCHAR") || type.equals("SCHAR") || type.equals("VARCHAR")
                || type.equals("TEXT");
        if (isText) {
            return value instanceof String ? value : value.toString();
        }
        if (s.isEmpty() || s.equalsIgnoreCase("null")) {
            return null;
        }
        try {
            switch (type) {
                case "BIGINT":
                    return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(s);
                case "INTEGER":
                case "TINYINT":
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(s);
                case "BOOLEAN":
                    if (value instanceof Boolean) {
                        return value;
                    }
                    return s.equalsIgnoreCase("true") || s.equals("1");
                case "DOUBLE":
                case "FLOAT":
                    return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(s);
                case "DECIMAL":
                    return new BigDecimal(s);
                case "TIMESTAMP":
                case "DATETIME":
                    if (value instanceof java.util.Date) {
                        return new Timestamp(((java.util.Date) value).getTime());
                    }
                    return s.matches("-?\\d+") ? new Timestamp(Long.parseLong(s)) : Timestamp.valueOf(s);
                case "DATE":
                    if (value instanceof java.util.Date) {
                        return new java.sql.Date(((java.util.Date) value).getTime());
                    }
                    return s.matches("-?\\d+") ? new java.sql.Date(Long.parseLong(s)) : java.sql.Date.valueOf(s);
                default:
                    return value;
            }
        } catch (IllegalArgumentException e) {
            throw new MetaDataException("Value " + value + " is not of type " + dataType, e);
        }
    }
}
