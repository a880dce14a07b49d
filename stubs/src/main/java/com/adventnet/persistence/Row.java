// Stand-in for the host's persistence layer: one row of a table, column names as strings.
package com.adventnet.persistence;

import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Row implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    /** Column values keyed by upper-cased column name; insertion order is the column order. */
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private LinkedHashMap<String, String> names = new LinkedHashMap<>();
    /** Values as last read from the store, for getOriginalValue. */
    private Map<String, Object> original;
    private List<Integer> changed = new ArrayList<>();
    /** Id of the stored copy this row came from or was written to; 0 for a row not yet stored. */
    long storeId;
    /** Set once the row has been added or had its values generated: ids read from it are then real. */
    boolean generateNow;
    boolean dirty;
    /** False for copies read from the store: only rows a caller made get generated keys on read. */
    boolean callerMade = true;
    int operationIndex = -1;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    /** A row of no table yet; it holds values but cannot be stored. */
    public Row() {
        this(null);
    }

    /**
     * Primary key columns of the row's table: those of its definition, else the columns whose
     * values the store generates.
     */
    public List<String> getPKColumns() {
        if (tableName != null) {
            try {
                com.adventnet.db.persistence.metadata.TableDefinition td =
                        com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName);
                if (td != null && td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
                    return new ArrayList<>(td.getPrimaryKey().getColumnList());
                }
            } catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
                // no definition: the generated columns are the key
            }
        }
        List<String> out = new ArrayList<>();
        if (tableName != null) {
            for (String g : RowStore.getInstance().generatedColumns(tableName)) {
                out.add(names.getOrDefault(key(g), g));
            }
        }
        return out;
    }

    /** True when the column at the index (1-based, as in get(int)) is of the primary key. */
    public boolean isPKColumn(int columnIndex) {
        List<String> cols = indexColumns();
        if (columnIndex < 1 || columnIndex > cols.size()) {
            return false;
        }
        String k = key(cols.get(columnIndex - 1));
        for (String pk : getPKColumns()) {
            if (key(pk).equals(k)) {
                return true;
            }
        }
        return false;
    }

    /** Index (1-based, in the order set) of the column on this row, or -1 when the row does not hold it. */
    public int findColumn(String column) {
        int i = new ArrayList<>(names.keySet()).indexOf(key(column));
        return i < 0 ? -1 : i + 1;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return tableName;
    }

    static String key(String column) {
        return column == null ? null : column.toUpperCase(Locale.ROOT);
    }

    public Object get(String column) {
        String k = key(column);
        if (values.containsKey(k)) {
            Object v = values.get(k);
            if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) {
                v = ((UniqueValueHolder) v).getValue();
                values.put(k, v);
            }
            return v;
        }
        if (callerMade && (storeId == 0 || generateNow)) {
            Object gen = RowStore.getInstance().generatedValueFor(this, column);
            if (gen != null) {
                return gen;
            }
        }
        return null;
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        return Long.valueOf(v.toString().trim());
    }

    public Integer getInt(String column) {
        Object v = get(column);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return Integer.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String column) {
        Object v = get(column);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /** The row's columns and values as JSON (null values left out, as JSON objects do). */
    public org.json.JSONObject getAsJSON() {
        org.json.JSONObject json = new org.json.JSONObject();
        for (String c : getColumns()) {
            json.put(c, get(c));
        }
        return json;
    }

    /** Sets every column of the map to its value. */
    public void setAll(Map<?, ?> columnValues) {
        for (Map.Entry<?, ?> e : columnValues.entrySet()) {
            set(String.valueOf(e.getKey()), e.getValue());
        }
    }

    /** Column index is 1-based, in the order of the table's definition, else the order the columns were first set. */
    public Object get(int columnIndex) {
        List<String> cols = indexColumns();
        if (columnIndex < 1 || columnIndex > cols.size()) {
            return null;
        }
        return get(cols.get(columnIndex - 1));
    }

    public void set(String column, Object value) {
        String k = key(column);
        if (!names.containsKey(k)) {
            names.put(k, column);
        }
        values.put(k, value);
        int index = new ArrayList<>(names.keySet()).indexOf(k) + 1;
        if (!changed.contains(index)) {
            changed.add(index);
        }
        dirty = true;
    }

    public void set(int columnIndex, Object value) {
        List<String> cols = indexColumns();
        if (columnIndex >= 1 && columnIndex <= cols.size()) {
            set(cols.get(columnIndex - 1), value);
        }
    }

    /** True when the column was given a value (even null) on this row. */
    boolean has(String column) {
        return values.containsKey(key(column));
    }

    /** Drops a column from the row. */
    void remove(String column) {
        String k = key(column);
        values.remove(k);
        names.remove(k);
    }

    /** Sets a value without marking the row changed; used when filling generated ids. */
    void fill(String column, Object value) {
        String k = key(column);
        if (!names.containsKey(k)) {
            names.put(k, column);
        }
        values.put(k, value);
    }

    /**
     * The columns that indexes count: the table's defined columns, else the row's own; a loop over
     * getColumns() with get(int) therefore suits only a row that holds every defined column.
     */
    private List<String> indexColumns() {
        com.adventnet.db.persistence.metadata.TableDefinition td =
                com.adventnet.db.persistence.metadata.util.MetaDataUtil.getDefinedTable(tableName);
        return td != null ? td.getColumnNames() : new ArrayList<>(names.values());
    }

    /** The columns set on the row; a new row with none set yet has the columns its table defines. */
    public List<String> getColumns() {
        return names.isEmpty() ? indexColumns() : new ArrayList<>(names.values());
    }

    public List<Object> getValues() {
        List<Object> list = new ArrayList<>();
        for (String k : names.keySet()) {
            list.add(get(names.get(k)));
        }
        return list;
    }

    /** Type name of the column, as the store has seen its values: BIGINT, INTEGER, BOOLEAN, ... */
    public String getColumnType(String column) {
        Object v = values.get(key(column));
        return v != null ? RowStore.typeOf(v) : RowStore.getInstance().columnType(tableName, column);
    }

    public Object getOriginalValue(String column) {
        if (original == null) {
            return get(column);
        }
        return original.get(key(column));
    }

    /**
     * 1-based indices of the changed columns, by the column order of the table's definition when
     * there is one, else by the row's own column order.
     */
    public int[] getChangedColumnIndex() {
        List<String> order = getColumns();
        try {
            com.adventnet.db.persistence.metadata.TableDefinition td =
                    com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName);
            if (td != null) {
                order = td.getColumnNames();
            }
        } catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
            // the row's own order is used
        }
        List<String> cols = getColumns();
        List<Integer> out = new ArrayList<>();
        for (int i : changed) {
            String name = cols.get(i - 1);
            for (int j = 0; j < order.size(); j++) {
                if (order.get(j).equalsIgnoreCase(name)) {
                    out.add(j + 1);
                }
            }
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    public List<Integer> getChangedColumnIndices() {
        return new ArrayList<>(changed);
    }

    /** Operation this row last had in a DataObject: 1 insert, 2 update, 3 delete, -1 none. */
    public int getOperationIndex() {
        return operationIndex;
    }

    /** Copy with the same values and store identity. */
    Row copy() {
        Row r = new Row(tableName);
        r.values = new LinkedHashMap<>(values);
        r.names = new LinkedHashMap<>(names);
        r.storeId = storeId;
        r.generateNow = generateNow;
        r.callerMade = callerMade;
        return r;
    }

    /** Marks the row as just read from the store. */
    void markClean() {
        original = new LinkedHashMap<>(values);
        changed.clear();
        dirty = false;
    }

    @Override
    public Object clone() {
        Row r = copy();
        r.original = original;
        r.changed = new ArrayList<>(changed);
        r.dirty = dirty;
        r.operationIndex = operationIndex;
        return r;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Row)) {
            return false;
        }
        Row other = (Row) o;
        if (storeId != 0 && storeId == other.storeId) {
            return true;
        }
        return storeId == 0 && other.storeId == 0 && tableName != null && tableName.equalsIgnoreCase(other.tableName)
                && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return storeId != 0 ? Long.hashCode(storeId) : tableName == null ? 0 : tableName.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<" + tableName);
        for (Map.Entry<String, String> e : names.entrySet()) {
            sb.append(' ').append(e.getValue()).append("=\"").append(values.get(e.getKey())).append('"');
        }
        return sb.append("/>").toString();
    }
}
