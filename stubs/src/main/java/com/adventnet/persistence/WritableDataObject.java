// Stand-in for the host's persistence layer: the DataObject the callers make and fill; it keeps the
// rows per table in order and remembers which were added, updated or deleted until it is written.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class WritableDataObject implements DataObject {

    private static final long serialVersionUID = 1L;

    static final int INSERT = 1;
    static final int UPDATE = 2;
    static final int DELETE = 3;

    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private transient Set<Row> updated = Collections.newSetFromMap(new IdentityHashMap<>());
    private List<Row> deleted = new ArrayList<>();

    public WritableDataObject() {
    }

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ROOT);
    }

    private List<Row> list(String tableName) {
        List<Row> rows = tables.get(key(tableName));
        return rows != null ? rows : Collections.emptyList();
    }

    private List<Row> filter(String tableName, Criteria criteria) {
        List<Row> out = new ArrayList<>();
        for (Row r : list(tableName)) {
            if (criteria == null || RowStore.getInstance().matches(criteria, r)) {
                out.add(r);
            }
        }
        return out;
    }

    @Override
    public Iterator getRows(String tableName) throws DataAccessException {
        return new ArrayList<>(list(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
        return filter(tableName, criteria).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
        String other = join.getBaseTableName().equalsIgnoreCase(tableName) ? join.getReferencedTableName()
                : join.getBaseTableName();
        boolean isBase = join.getBaseTableName().equalsIgnoreCase(tableName);
        String[] mine = isBase ? join.getBaseTableColumns() : join.getReferencedTableColumns();
        String[] theirs = isBase ? join.getReferencedTableColumns() : join.getBaseTableColumns();
        List<Row> out = new ArrayList<>();
        for (Row r : list(tableName)) {
            for (Row o : list(other)) {
                boolean joined = true;
                for (int i = 0; i < mine.length && joined; i++) {
                    joined = r.get(mine[i]) != null && RowStore.valueEquals(r.get(mine[i]), o.get(theirs[i]), true);
                }
                if (!joined) {
                    continue;
                }
                Map<String, Row> tuple = new LinkedHashMap<>();
                tuple.put(key(tableName), r);
                tuple.put(key(other), o);
                if (join.getCriteria() != null && !RowStore.getInstance().matches(join.getCriteria(), tuple)) {
                    continue;
                }
                if (criteria == null || RowStore.getInstance().matches(criteria, tuple)) {
                    out.add(r);
                    break;
                }
            }
        }
        return out.iterator();
    }

    /** Two rows are related when every key-like column (…ID) they both have holds the same value. */
    static boolean related(Row a, Row b) {
        boolean any = false;
        for (String c : a.getColumns()) {
            String k = Row.key(c);
            if (!(k.endsWith("ID")) || !b.has(c)) {
                continue;
            }
            Object x = a.get(c);
            Object y = b.get(c);
            if (x == null || y == null) {
                continue;
            }
            if (!RowStore.valueEquals(x, y, true)) {
                return false;
            }
            any = true;
        }
        return any;
    }

    @Override
    public Iterator getRows(String tableName, Row relatedRow) throws DataAccessException {
        List<Row> out = new ArrayList<>();
        for (Row r : list(tableName)) {
            if (relatedRow == null || r == relatedRow || related(r, relatedRow)) {
                out.add(r);
            }
        }
        return out.iterator();
    }

    @Override
    public Stream<Row> getRowsAsStream(String tableName) throws DataAccessException {
        return new ArrayList<>(list(tableName)).stream();
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException {
        List<Row> rows = list(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> rows = filter(tableName, criteria);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName, Row relatedRow) throws DataAccessException {
        Iterator it = getRows(tableName, relatedRow);
        return it.hasNext() ? (Row) it.next() : null;
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        Row r = getRow(tableName);
        if (r == null) {
            throw new DataAccessException("No row of table " + tableName + " in the DataObject");
        }
        return r;
    }

    @Override
    public Row getFirstRow(String tableName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        if (r == null) {
            throw new DataAccessException("No row of table " + tableName + " matches " + criteria);
        }
        return r;
    }

    @Override
    public Row getLastRow(String tableName) throws DataAccessException {
        List<Row> rows = list(tableName);
        if (rows.isEmpty()) {
            throw new DataAccessException("No row of table " + tableName + " in the DataObject");
        }
        return rows.get(rows.size() - 1);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return getFirstRow(tableName).get(columnName);
    }

    @Override
    public Iterator get(String tableName, String columnName) throws DataAccessException {
        List<Object> values = new ArrayList<>();
        for (Row r : list(tableName)) {
            values.add(r.get(columnName));
        }
        return values.iterator();
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Row findRow(Row row) throws DataAccessException {
        for (Row r : list(row.getTableName())) {
            if (r == row || r.equals(row)) {
                return r;
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size(String tableName) {
        List<Row> rows = tables.get(key(tableName));
        return rows == null ? -1 : rows.size();
    }

    @Override
    public boolean containsTable(String tableName) {
        List<Row> rows = tables.get(key(tableName));
        return rows != null && !rows.isEmpty();
    }

    @Override
    public List<String> getTableNames() throws DataAccessException {
        List<String> names = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                names.add(rows.get(0).getTableName());
            }
        }
        return names;
    }

    @Override
    public Row getFirstRow(String tableName, Row relatedRow) throws DataAccessException {
        Iterator it = getRows(tableName, relatedRow);
        return it.hasNext() ? (Row) it.next() : null;
    }

    @Override
    public Row getRow(String tableName, Row joinedRow, Join join) throws DataAccessException {
        boolean isBase = join.getBaseTableName().equalsIgnoreCase(tableName);
        String[] mine = isBase ? join.getBaseTableColumns() : join.getReferencedTableColumns();
        String[] theirs = isBase ? join.getReferencedTableColumns() : join.getBaseTableColumns();
        for (Row r : list(tableName)) {
            boolean joined = true;
            for (int i = 0; i < mine.length && joined; i++) {
                joined = r.get(mine[i]) != null && RowStore.valueEquals(r.get(mine[i]), joinedRow.get(theirs[i]), true);
            }
            if (joined) {
                return r;
            }
        }
        return null;
    }

    /** Operations this DataObject was written with (set by the persistence when it publishes them). */
    private List<ActionInfo> writtenOperations;

    void setWrittenOperations(List<ActionInfo> operations) {
        this.writtenOperations = operations;
    }

    @Override
    public List<ActionInfo> getOperations() {
        if (writtenOperations != null) {
            return new ArrayList<>(writtenOperations);
        }
        List<ActionInfo> out = new ArrayList<>();
        for (Row r : rowsToDelete()) {
            out.add(new ActionInfo(DELETE, r));
        }
        for (Row r : rowsToInsert()) {
            out.add(new ActionInfo(INSERT, r));
        }
        for (Row r : rowsToUpdate()) {
            out.add(new ActionInfo(UPDATE, r));
        }
        return out;
    }

    /**
     * This DataObject split by the rows of its first table: one DataObject for each, holding the row
     * and the rows of the other tables related to it.
     */
    public List<DataObject> getDataObjects() throws DataAccessException {
        List<DataObject> out = new ArrayList<>();
        if (tables.isEmpty()) {
            return out;
        }
        List<String> names = getTableNames();
        for (Row r : new ArrayList<>(tables.values().iterator().next())) {
            out.add(getDataObject(names, r));
        }
        return out;
    }

    /** The row with the rows of the named tables related to it, directly or through each other. */
    @Override
    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        d.put(row);
        List<Row> included = new ArrayList<>();
        included.add(row);
        for (int i = 0; i < included.size(); i++) {
            Row from = included.get(i);
            for (Object t : tableNames) {
                for (Row r : list((String) t)) {
                    if (!included.contains(r) && (related(r, from) || joined(r, from))) {
                        included.add(r);
                        d.put(r);
                    }
                }
            }
        }
        return d;
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        for (Iterator it = getRows(tableName, criteria); it.hasNext();) {
            d.put((Row) it.next());
        }
        return d;
    }

    private void put(Row row) {
        tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
    }

    /** Puts the row in place of the held row it is a copy of (same stored row), else adds it. */
    private void hold(Row row) {
        Row same = sameStored(row);
        if (same != null) {
            replace(same, row);
        } else {
            put(row);
        }
    }

    private Row sameStored(Row row) {
        if (row.storeId == 0) {
            return null;
        }
        for (Row r : list(row.getTableName())) {
            if (r.storeId == row.storeId) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot add a null row");
        }
        hold(row);
        if (row.storeId == 0) {
            row.operationIndex = INSERT;
        }
    }

    private void replace(Row old, Row row) {
        List<Row> rows = tables.get(key(row.getTableName()));
        rows.set(rows.indexOf(old), row);
        if (updated.remove(old)) {
            updated.add(row);
        }
    }

    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        Row r = getFirstRow(tableName);
        r.set(columnName, value);
        updateRow(r);
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        if (row == null) {
            throw new DataAccessException("Cannot update a null row");
        }
        if (!list(row.getTableName()).contains(row)) {
            hold(row);
        }
        if (row.storeId != 0) {
            updated.add(row);
            row.operationIndex = UPDATE;
        } else {
            row.operationIndex = INSERT;
        }
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        List<Row> rows = tables.get(key(row.getTableName()));
        Row mine = findRow(row);
        if (rows != null && mine != null) {
            rows.remove(mine);
            updated.remove(mine);
        }
        if (row.storeId != 0) {
            row.operationIndex = DELETE;
            deleted.add(row);
        }
    }

    @Override
    public void deleteRowIgnoreFK(Row row) throws DataAccessException {
        deleteRow(row);
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : filter(tableName, criteria)) {
            deleteRow(r);
        }
    }

    @Override
    public void deleteRows(String tableName, Row relatedRow) throws DataAccessException {
        List<Row> doomed = new ArrayList<>();
        for (Iterator it = getRows(tableName, relatedRow); it.hasNext();) {
            doomed.add((Row) it.next());
        }
        for (Row r : doomed) {
            deleteRow(r);
        }
    }

    @Override
    public void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException {
        List<Row> rows = tables.get(key(tableName));
        if (rows == null) {
            return;
        }
        rows.sort((a, b) -> {
            for (SortColumn s : sortColumns) {
                Object x = a.get(s.getColumn().getColumnName());
                Object y = b.get(s.getColumn().getColumnName());
                int c = x == null || y == null ? (x == null ? (y == null ? 0 : 1) : -1)
                        : RowStore.compare(x, y, s.isCaseSensitive());
                if (c != 0) {
                    return s.isAscending() ? c : -c;
                }
            }
            return 0;
        });
    }

    @Override
    public void merge(DataObject dataObject) throws DataAccessException {
        if (dataObject == null) {
            return;
        }
        WritableDataObject other = (WritableDataObject) dataObject;
        for (List<Row> rows : other.tables.values()) {
            for (Row r : rows) {
                Row same = sameStored(r);
                if (same != null) {
                    replace(same, r);
                } else if (!list(r.getTableName()).contains(r)) {
                    put(r);
                }
                if (other.updated.contains(r)) {
                    updated.add(r);
                }
            }
        }
        deleted.addAll(other.deleted);
    }

    @Override
    public void merge(DataObject dataObject, boolean replaceRows) throws DataAccessException {
        if (replaceRows) {
            merge(dataObject);
            return;
        }
        WritableDataObject other = (WritableDataObject) dataObject;
        for (List<Row> rows : other.tables.values()) {
            for (Row r : rows) {
                if (sameStored(r) == null && !list(r.getTableName()).contains(r)) {
                    put(r);
                    if (other.updated.contains(r)) {
                        updated.add(r);
                    }
                }
            }
        }
        deleted.addAll(other.deleted);
    }

    @Override
    public void updateBlindly(Row row) throws DataAccessException {
        if (!list(row.getTableName()).contains(row)) {
            hold(row);
        }
        updated.add(row);
        row.dirty = true;
        row.operationIndex = UPDATE;
    }

    private static boolean sameValues(Row a, Row b) {
        if (a.getColumns().size() != b.getColumns().size()) {
            return false;
        }
        for (String c : a.getColumns()) {
            if (!b.has(c) || !java.util.Objects.equals(RowStore.unwrap(a.get(c)), RowStore.unwrap(b.get(c)))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DataObject diff(DataObject other) throws DataAccessException {
        WritableDataObject o = (WritableDataObject) other;
        WritableDataObject d = new WritableDataObject();
        Set<Row> matched = Collections.newSetFromMap(new IdentityHashMap<>());
        for (List<Row> rows : o.tables.values()) {
            for (Row r : rows) {
                Row mine = null;
                for (Row m : list(r.getTableName())) {
                    if (!matched.contains(m) && (m.storeId != 0 && m.storeId == r.storeId || sameValues(m, r))) {
                        mine = m;
                        break;
                    }
                }
                if (mine == null) {
                    d.put(r);
                    if (r.storeId != 0) {
                        d.updated.add(r);
                    }
                } else {
                    matched.add(mine);
                    if (!sameValues(mine, r)) {
                        d.put(r);
                        d.updated.add(r);
                    }
                }
            }
        }
        for (List<Row> rows : tables.values()) {
            for (Row m : rows) {
                if (!matched.contains(m) && m.storeId != 0) {
                    m.operationIndex = DELETE;
                    d.deleted.add(m);
                }
            }
        }
        return d;
    }

    @Override
    public void append(DataObject dataObject) throws DataAccessException {
        merge(dataObject);
    }

    /** Joins declared on this DataObject. */
    private List<Join> joins = new ArrayList<>();

    @Override
    public void addJoin(Join join) throws DataAccessException {
        joins.add(join);
    }

    /** Whether a declared join links the two rows by its columns. */
    private boolean joined(Row a, Row b) {
        for (Join join : joins) {
            for (Row[] pair : new Row[][] { { a, b }, { b, a } }) {
                if (join.getBaseTableName().equalsIgnoreCase(pair[0].getTableName())
                        && join.getReferencedTableName().equalsIgnoreCase(pair[1].getTableName())
                        && join.getBaseTableColumns() != null) {
                    String[] mine = join.getBaseTableColumns();
                    String[] theirs = join.getReferencedTableColumns();
                    boolean all = mine.length > 0;
                    for (int i = 0; i < mine.length && all; i++) {
                        all = pair[0].get(mine[i]) != null && RowStore.valueEquals(pair[0].get(mine[i]), pair[1].get(theirs[i]), true);
                    }
                    if (all) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The pending operations of one kind ("insert", "update" or "delete") by table name, in the
     * order of the rows.
     */
    public HashMap<String, List<ActionInfo>> getActionsFor(String operation) {
        List<Row> rows;
        int op;
        switch (operation.toLowerCase(Locale.ROOT)) {
            case "insert":
                rows = rowsToInsert();
                op = INSERT;
                break;
            case "update":
                rows = rowsToUpdate();
                op = UPDATE;
                break;
            case "delete":
                rows = rowsToDelete();
                op = DELETE;
                break;
            default:
                throw new IllegalArgumentException("No operation " + operation);
        }
        HashMap<String, List<ActionInfo>> out = new HashMap<>();
        for (Row r : rows) {
            out.computeIfAbsent(r.getTableName(), k -> new ArrayList<>()).add(new ActionInfo(op, r));
        }
        return out;
    }

    // ------------------------------------------------------------------ for the store

    /** Rows not yet in the store, in the order they were added. */
    List<Row> rowsToInsert() {
        List<Row> out = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) {
                if (r.storeId == 0) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** Stored rows marked updated or changed since they were read. */
    List<Row> rowsToUpdate() {
        List<Row> out = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) {
                if (r.storeId != 0 && (updated.contains(r) || r.dirty)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    List<Row> rowsToDelete() {
        return new ArrayList<>(deleted);
    }

    /** Called once the operations are written. */
    void clearOperations() {
        updated.clear();
        deleted.clear();
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) {
                r.operationIndex = -1;
            }
        }
    }

    /** Puts a row read from the store. */
    void addStoredRow(Row row) {
        put(row);
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        updated = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    @Override
    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> rows = new ArrayList<>();
            for (Row r : e.getValue()) {
                Row c = (Row) r.clone();
                rows.add(c);
                if (updated.contains(r)) {
                    d.updated.add(c);
                }
            }
            d.tables.put(e.getKey(), rows);
        }
        d.deleted = new ArrayList<>(deleted);
        return d;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<DataObject>");
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) {
                sb.append('\n').append(r);
            }
        }
        return sb.append("\n</DataObject>").toString();
    }
}
