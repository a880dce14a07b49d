// Stand-in for the host's persistence layer: the store behind Persistence, DataAccess and
// RelationalAPI. It holds the rows of every table (no schema: tables and columns come into being as
// rows are added), gives generated keys from a per-table sequence, and runs select, update and
// delete queries: joins, criteria, grouping, aggregates, ordering and ranges. Once attached to the
// database (persistence opened), it reads the database's tables in and carries every write to them
// first (StoreDatabase), so its rows are the ones the product's SQL reads and outlast a restart.
package com.adventnet.persistence;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class RowStore {

    private static final RowStore INSTANCE = new RowStore();

    public static RowStore getInstance() {
        return INSTANCE;
    }

    /** Rows of one table, plus what the store learnt of its columns. */
    private static final class TableData {
        final String name;
        final List<Row> rows = new ArrayList<>();
        /** Upper-cased names of the columns whose values the store generates. */
        final Set<String> generated = new LinkedHashSet<>();
        final Map<String, Long> sequences = new HashMap<>();
        final Map<String, String> types = new HashMap<>();
        /** Made by a create or an add (not only named by a read). */
        boolean created;

        TableData(String name) {
            this.name = name;
        }
    }

    private final Map<String, TableData> tables = new LinkedHashMap<>();
    private long nextStoreId = 1;
    /** The database that keeps the tables, once attached. */
    private StoreDatabase db;

    private RowStore() {
    }

    private TableData table(String name) {
        String k = name.toLowerCase(Locale.ROOT);
        TableData t = tables.computeIfAbsent(k, x -> new TableData(name));
        if (db != null && StoreDatabase.STALE.remove(k)) {
            load(t);
        }
        return t;
    }

    // ------------------------------------------------------------------ the database

    /**
     * Keeps the tables in the database of the props from now on: the store is emptied and reads the
     * database's tables, and the tables defined so far are made there. True when the database held
     * none of the product's tables (a cold start); what a cold start writes is then committed at
     * settle, so a first start that fails leaves the database empty.
     */
    public synchronized boolean attach(java.util.Properties dbProps) throws java.sql.SQLException {
        detach();
        db = new StoreDatabase(dbProps);
        boolean cold = db.tables().isEmpty();
        StoreDatabase.STALE.clear();
        if (cold) {
            db.hold(true);
        }
        for (String k : db.tables()) {
            load(tables.computeIfAbsent(k, x -> new TableData(db.tableName(k))));
        }
        try {
            for (com.adventnet.db.persistence.metadata.TableDefinition td
                    : com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitions()) {
                for (com.adventnet.db.persistence.metadata.ColumnDefinition c : td.getColumnList()) {
                    if (c.getUniqueValueGeneration() != null) {
                        setGeneratedColumn(td.getTableName(), c.getColumnName());
                    }
                }
                createTable(td.getTableName());
            }
        } catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
            throw new java.sql.SQLException(e.getMessage(), e);
        }
        return cold;
    }

    /** Commits what a cold attach made and the rows loaded since (the shipped rows of a first start). */
    public synchronized void settle() throws java.sql.SQLException {
        if (db != null) {
            db.hold(false);
        }
    }

    /** Lets go of the database and empties the store. */
    public synchronized void detach() {
        if (db != null) {
            db.close();
            db = null;
        }
        tables.clear();
    }

    /** A connection of the product's: what its statements write is read in again before the store's next use. */
    public static java.sql.Connection watch(java.sql.Connection c) {
        return StoreDatabase.watch(c);
    }

    /** Reads a table's rows from the database in place of those the store holds. */
    private void load(TableData t) {
        List<LinkedHashMap<String, Object>> rows;
        try {
            rows = db.read(t.name, t.types);
        } catch (java.sql.SQLException e) {
            throw failed(t.name, e);
        }
        t.rows.clear();
        if (rows == null) {
            return;
        }
        t.created = true;
        for (LinkedHashMap<String, Object> values : rows) {
            Row r = new Row(t.name);
            values.forEach(r::fill);
            coerce(r);
            r.storeId = nextStoreId++;
            r.callerMade = false;
            t.rows.add(r);
        }
    }

    private static IllegalStateException failed(String table, java.sql.SQLException e) {
        return new IllegalStateException("Database write of table " + table + " failed: " + e.getMessage(), e);
    }

    /**
     * Columns that pick a stored row out in the database: the primary key, else the generated columns
     * when no other row holds the same values in them, else all its columns (an empty list).
     */
    private List<String> keyOf(TableData t, Row stored) {
        List<String> key = primaryKey(t.name);
        if (!key.isEmpty()) {
            return key;
        }
        List<String> generated = new ArrayList<>(t.generated);
        for (Row r : t.rows) {
            if (r != stored && generated.stream().allMatch(c -> valueEquals(r.get(c), stored.get(c), true))) {
                return new ArrayList<>();
            }
        }
        return generated;
    }

    /** Writes a table again in the database as the store holds it (after a rollback, an alter or a restore). */
    private void rewrite(TableData t) {
        if (db != null) {
            try {
                db.rewrite(t.name, t.rows, t.types);
            } catch (java.sql.SQLException e) {
                throw failed(t.name, e);
            }
        }
    }

    // ------------------------------------------------------------------ transactions

    /** What the tables a transaction wrote looked like before its first write to each. */
    public static final class Journal {
        private final Map<String, TableData> before = new LinkedHashMap<>();
    }

    private final ThreadLocal<Journal> journal = new ThreadLocal<>();

    /** Starts a transaction of the calling thread: its writes can be rolled back until it ends. */
    public synchronized void begin() {
        if (journal.get() != null) {
            throw new IllegalStateException("The thread has a transaction already");
        }
        journal.set(new Journal());
    }

    /** The transaction of the calling thread, or null. */
    public Journal current() {
        return journal.get();
    }

    /** Ends the transaction of the calling thread, keeping its writes. */
    public synchronized void commit() {
        if (journal.get() == null) {
            throw new IllegalStateException("The thread has no transaction");
        }
        journal.remove();
    }

    /** Ends the transaction of the calling thread, putting back the tables it wrote. */
    public synchronized void rollback() {
        Journal j = journal.get();
        if (j == null) {
            throw new IllegalStateException("The thread has no transaction");
        }
        journal.remove();
        for (Map.Entry<String, TableData> e : j.before.entrySet()) {
            if (e.getValue() == null) {
                TableData gone = tables.remove(e.getKey());
                if (db != null && gone != null) {
                    try {
                        db.drop(gone.name);
                    } catch (java.sql.SQLException x) {
                        throw failed(gone.name, x);
                    }
                }
            } else {
                tables.put(e.getKey(), e.getValue());
                rewrite(e.getValue());
            }
        }
    }

    /** Detaches the transaction from the calling thread (null when it has none). */
    public Journal suspend() {
        Journal j = journal.get();
        journal.remove();
        return j;
    }

    /** Attaches a suspended transaction to the calling thread. */
    public void resume(Journal j) {
        if (journal.get() != null) {
            throw new IllegalStateException("The thread has a transaction already");
        }
        if (j != null) {
            journal.set(j);
        }
    }

    /** Keeps a copy of a table before the running transaction's first write to it. */
    private void touch(String tableName) {
        Journal j = journal.get();
        String k = tableName.toLowerCase(Locale.ROOT);
        if (j == null || j.before.containsKey(k)) {
            return;
        }
        if (db != null && StoreDatabase.STALE.contains(k)) {
            table(tableName);
        }
        TableData t = tables.get(k);
        if (t == null) {
            j.before.put(k, null);
            return;
        }
        TableData c = new TableData(t.name);
        for (Row r : t.rows) {
            c.rows.add(r.copy());
        }
        c.generated.addAll(t.generated);
        c.sequences.putAll(t.sequences);
        c.types.putAll(t.types);
        c.created = t.created;
        j.before.put(k, c);
    }

    // ------------------------------------------------------------------ generated keys

    /** Marks a column of a table as generated by the store (from a table definition). */
    public synchronized void setGeneratedColumn(String tableName, String columnName) {
        table(tableName).generated.add(Row.key(columnName));
    }

    /**
     * Value for a column a caller reads but never set on a row it made. A key-like column (…_ID, ID,
     * …INDEX, …_IDENTIFIER) is taken as the table's generated key: before the row is added the caller gets a placeholder that the
     * add fills; after (or after generateValues) it gets the next value of the table's sequence.
     */
    synchronized Object generatedValueFor(Row row, String column) {
        TableData t = table(row.getTableName());
        String k = Row.key(column);
        if (!t.generated.contains(k)) {
            if (!(k.endsWith("_ID") || k.equals("ID") || k.endsWith("INDEX") || k.endsWith("_IDENTIFIER"))) {
                return null;
            }
            t.generated.add(k);
        }
        Object value;
        if (row.generateNow) {
            value = nextValue(t, k);
            row.fill(column, value);
            if (row.storeId != 0) {
                Row stored = find(t, row.storeId);
                if (stored != null) {
                    stored.fill(column, value);
                }
            }
        } else {
            value = new UniqueValueHolder(row.getTableName(), column);
            row.fill(column, value);
        }
        return value;
    }

    private Long nextValue(TableData t, String k) {
        Long last = t.sequences.get(k);
        if (last == null) {
            long max = 0;
            for (Row r : t.rows) {
                Object v = r.get(k);
                if (v instanceof Number) {
                    max = Math.max(max, ((Number) v).longValue());
                }
            }
            last = max;
        }
        long next = last + 1;
        if (db != null) {
            try {
                next = db.nextValue(t.name, k, last);
            } catch (java.sql.SQLException e) {
                throw failed(t.name, e);
            }
        }
        t.sequences.put(k, next);
        return next;
    }

    /**
     * Reserves the next count values of a table column's sequence (the one that generated keys of
     * the column come from) and returns the first.
     */
    public synchronized long reserveValues(String tableName, String columnName, int count) {
        TableData t = table(tableName);
        String k = Row.key(columnName);
        long first = nextValue(t, k);
        t.sequences.put(k, first + count - 1);
        if (db != null) {
            try {
                db.setValue(t.name, k, first + count - 1);
            } catch (java.sql.SQLException e) {
                throw failed(t.name, e);
            }
        }
        return first;
    }

    /** Gives concrete values to the generated columns of a row (DataAccess.generateValues). */
    public synchronized void generateValues(Row row) {
        TableData t = table(row.getTableName());
        for (String k : t.generated) {
            Object v = row.has(k) ? row.get(k) : null;
            if (v == null) {
                row.fill(k, nextValue(t, k));
            } else if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) {
                Long n = nextValue(t, k);
                ((UniqueValueHolder) v).setValue(n);
                row.fill(k, n);
            }
        }
        row.generateNow = true;
    }

    // ------------------------------------------------------------------ writes

    /** Values of a table the product defined are stored as the Java type of their column's type. */
    private static void coerce(Row row) {
        com.adventnet.db.persistence.metadata.TableDefinition td =
                com.adventnet.db.persistence.metadata.util.MetaDataUtil.getDefinedTable(row.getTableName());
        if (td == null) {
            return;
        }
        for (String c : row.getColumns()) {
            com.adventnet.db.persistence.metadata.ColumnDefinition cd = td.getColumnDefinitionByName(c);
            Object v = row.has(c) ? unwrap(row.get(c)) : null;
            if (cd == null || v == null || row.get(c) instanceof UniqueValueHolder) {
                continue;
            }
            try {
                row.fill(c, com.adventnet.db.persistence.metadata.util.MetaDataUtil.convert(v, cd.getDataType()));
            } catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
                throw new IllegalArgumentException("Column " + row.getTableName() + "." + c + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Stores a new row; its generated columns get values, the defined columns it lacks their default
     * values, placeholders in it are resolved.
     */
    public synchronized void insert(Row row) {
        touch(row.getTableName());
        TableData t = table(row.getTableName());
        generateValues(row);
        com.adventnet.db.persistence.metadata.TableDefinition td =
                com.adventnet.db.persistence.metadata.util.MetaDataUtil.getDefinedTable(row.getTableName());
        for (com.adventnet.db.persistence.metadata.ColumnDefinition d : td != null ? td.getColumnList()
                : java.util.Collections.<com.adventnet.db.persistence.metadata.ColumnDefinition>emptyList()) {
            if (d.getDefaultValue() != null && !row.has(d.getColumnName())) {
                row.fill(d.getColumnName(), d.getDefaultValue());
            }
        }
        coerce(row);
        for (String c : row.getColumns()) {
            Object v = row.get(c);
            if (v instanceof UniqueValueHolder) {
                UniqueValueHolder h = (UniqueValueHolder) v;
                if (h.getValue() == null) {
                    // a key of a row not yet added (added later in the same batch): give it now
                    TableData other = table(h.getTableName());
                    other.generated.add(Row.key(h.getColumnName()));
                    h.setValue(nextValue(other, Row.key(h.getColumnName())));
                }
                row.fill(c, h.getValue());
            }
            if (v != null && !(v instanceof UniqueValueHolder)) {
                t.types.put(Row.key(c), typeOf(v));
            }
        }
        if (db != null) {
            try {
                db.insert(t.name, row, t.types);
            } catch (java.sql.SQLException e) {
                throw failed(t.name, e);
            }
        }
        row.storeId = nextStoreId++;
        t.created = true;
        Row stored = row.copy();
        stored.callerMade = false;
        t.rows.add(stored);
        row.markClean();
        row.operationIndex = -1;
    }

    /**
     * Runs an insert query: its rows, or the rows of its select (into its column names, in order, or
     * under the select's names). With a condition, a row whose primary key (from the table's
     * definition) is stored already is skipped or written over the stored one.
     */
    public synchronized int insert(com.adventnet.ds.query.InsertQuery query) {
        List<Row> rows = new ArrayList<>();
        if (query.getSelectQuery() != null) {
            Result r = select(query.getSelectQuery());
            String[] names = query.getColumnNames();
            for (Object[] values : r.rows) {
                Row row = new Row(query.getTableName());
                for (int i = 0; i < values.length; i++) {
                    String name = names != null && i < names.length ? names[i] : r.columns.get(i);
                    row.set(name, values[i]);
                }
                rows.add(row);
            }
        } else {
            rows.addAll(query.getRows());
        }
        List<String> pk = primaryKey(query.getTableName());
        int count = 0;
        for (Row row : rows) {
            Row stored = pk.isEmpty() || query.getCondition() == com.adventnet.ds.query.InsertQueryImpl.Condition.NONE
                    ? null : findByColumns(table(query.getTableName()), row, pk);
            if (stored == null) {
                insert(row);
                count++;
            } else if (query.getCondition() == com.adventnet.ds.query.InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE) {
                row.storeId = stored.storeId;
                update(row);
                count++;
            }
        }
        return count;
    }

    /** Primary key columns from the table's definition (or its generated columns). */
    private List<String> primaryKey(String tableName) {
        try {
            com.adventnet.db.persistence.metadata.TableDefinition td =
                    com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName);
            if (td != null && td.getPrimaryKey() != null) {
                return td.getPrimaryKey().getColumnList();
            }
        } catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
            // no definition: no key
        }
        return new ArrayList<>();
    }

    private static Row findByColumns(TableData t, Row row, List<String> columns) {
        for (Row r : t.rows) {
            boolean same = true;
            for (String c : columns) {
                if (!valueEquals(r.get(c), row.get(c), true)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return r;
            }
        }
        return null;
    }

    /** Writes the values of a row over its stored copy; false when no stored copy is found. */
    public synchronized boolean update(Row row) {
        touch(row.getTableName());
        TableData t = table(row.getTableName());
        Row stored = stored(t, row);
        if (stored == null) {
            return false;
        }
        coerce(row);
        for (String c : row.getColumns()) {
            Object v = unwrap(row.get(c));
            if (v != null) {
                t.types.put(Row.key(c), typeOf(v));
            }
        }
        if (db != null) {
            Row after = stored.copy();
            for (String c : row.getColumns()) {
                after.fill(c, unwrap(row.get(c)));
            }
            try {
                db.update(t.name, stored, keyOf(t, stored), after, t.types);
            } catch (java.sql.SQLException e) {
                throw failed(t.name, e);
            }
        }
        for (String c : row.getColumns()) {
            Object v = row.get(c);
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
            }
            stored.fill(c, v);
        }
        row.storeId = stored.storeId;
        row.markClean();
        return true;
    }

    public synchronized boolean delete(Row row) {
        touch(row.getTableName());
        TableData t = table(row.getTableName());
        Row stored = stored(t, row);
        if (stored != null && db != null) {
            try {
                db.delete(t.name, stored, keyOf(t, stored));
            } catch (java.sql.SQLException e) {
                throw failed(t.name, e);
            }
        }
        boolean removed = stored != null && t.rows.remove(stored);
        if (removed) {
            cascade(t.name, java.util.Collections.singletonList(stored));
        }
        return removed;
    }

    /**
     * Deletes the rows that refer to deleted rows through a foreign key defined ON DELETE CASCADE,
     * as the database does for the host's tables.
     */
    private void cascade(String master, Collection<Row> deleted) {
        List<com.adventnet.db.persistence.metadata.TableDefinition> defined;
        try {
            defined = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitions();
        } catch (com.adventnet.db.persistence.metadata.MetaDataException e) {
            return;
        }
        for (com.adventnet.db.persistence.metadata.TableDefinition td : defined) {
            for (com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (!master.equalsIgnoreCase(fk.getMasterTableName())
                        || fk.getConstraints() != com.adventnet.db.persistence.metadata.ForeignKeyDefinition.ON_DELETE_CASCADE) {
                    continue;
                }
                for (Row r : deleted) {
                    Criteria c = null;
                    boolean nullKey = false;
                    for (int i = 0; i < fk.getFkColumns().size(); i++) {
                        Object referred = r.get(fk.getFkRefColumns().get(i));
                        nullKey |= referred == null;
                        Criteria one = new Criteria(Column.getColumn(td.getTableName(), fk.getFkColumns().get(i)),
                                referred, QueryConstants.EQUAL);
                        c = c == null ? one : c.and(one);
                    }
                    // as in SQL, a null key refers to no row
                    if (c != null && !nullKey) {
                        DeleteQueryImpl d = new DeleteQueryImpl(td.getTableName());
                        d.setCriteria(c);
                        delete(d);
                    }
                }
            }
        }
    }

    /**
     * The stored copy of a row: by its store id, else (a row the caller made, or one read before the
     * table was read again from the database) by its primary key, else as findByKey.
     */
    private Row stored(TableData t, Row row) {
        Row stored = row.storeId != 0 ? find(t, row.storeId) : null;
        if (stored == null) {
            List<String> key = row.storeId != 0 ? primaryKey(t.name) : new ArrayList<>();
            stored = key.isEmpty() ? findByKey(t, row) : findByColumns(t, row, key);
        }
        return stored;
    }

    private static Row find(TableData t, long storeId) {
        for (Row r : t.rows) {
            if (r.storeId == storeId) {
                return r;
            }
        }
        return null;
    }

    /** A row the caller made itself: matched on its generated key, else on all the values it has. */
    private static Row findByKey(TableData t, Row row) {
        List<String> keys = new ArrayList<>();
        for (String g : t.generated) {
            if (row.has(g) && row.get(g) != null) {
                keys.add(g);
            }
        }
        if (keys.isEmpty()) {
            keys = row.getColumns();
        }
        return findByColumns(t, row, keys);
    }

    public synchronized int update(UpdateQuery query) {
        SelectQueryImpl select = selectOver(query.getTableName(), query.getJoins(), query.getCriteria());
        TableData t = table(query.getTableName());
        int count = 0;
        for (Map<String, Row> tuple : tuples(select)) {
            Row stored = tuple.get(query.getTableName().toLowerCase(Locale.ROOT));
            if (stored == null) {
                continue;
            }
            Map<String, Object> newValues = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
                Object v = e.getValue();
                newValues.put(e.getKey(), v instanceof Column ? evaluate((Column) v, tuple) : unwrap(v));
            }
            for (Map.Entry<String, Object> e : newValues.entrySet()) {
                if (e.getValue() != null) {
                    t.types.put(Row.key(e.getKey()), typeOf(e.getValue()));
                }
            }
            if (db != null) {
                Row after = stored.copy();
                newValues.forEach(after::fill);
                try {
                    db.update(t.name, stored, keyOf(t, stored), after, t.types);
                } catch (java.sql.SQLException e) {
                    throw failed(t.name, e);
                }
            }
            newValues.forEach(stored::fill);
            count++;
        }
        return count;
    }

    /** A select over a table (touched) with the joins and criteria of an update or delete. */
    private SelectQueryImpl selectOver(String tableName, List<Join> joins, Criteria criteria) {
        touch(tableName);
        SelectQueryImpl select = new SelectQueryImpl(Table.getTable(tableName));
        for (Join j : joins) {
            select.addJoin(j);
        }
        select.setCriteria(criteria);
        return select;
    }

    public synchronized int delete(DeleteQuery query) {
        SelectQueryImpl select = selectOver(query.getTableName(), query.getJoins(), query.getCriteria());
        TableData t = table(query.getTableName());
        if (query instanceof DeleteQueryImpl) {
            DeleteQueryImpl d = (DeleteQueryImpl) query;
            for (SortColumn s : d.getSortColumns()) {
                select.addSortColumn(s);
            }
            if (d.getLimit() >= 0) {
                select.setRange(new Range(1, d.getLimit()));
            }
        }
        Set<Row> doomed = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map<String, Row> tuple : tuples(select)) {
            Row r = tuple.get(query.getTableName().toLowerCase(Locale.ROOT));
            if (r != null) {
                doomed.add(r);
            }
        }
        if (db != null) {
            try {
                for (Row r : doomed) {
                    db.delete(t.name, r, keyOf(t, r));
                }
            } catch (java.sql.SQLException e) {
                throw failed(t.name, e);
            }
        }
        t.rows.removeIf(doomed::contains);
        cascade(t.name, doomed);
        return doomed.size();
    }

    /** Deletes the rows of the tables named in the criteria that match it. */
    public synchronized int delete(Criteria criteria) {
        Set<String> names = new LinkedHashSet<>();
        collectTables(criteria, names);
        int count = 0;
        for (String name : names) {
            DeleteQueryImpl d = new DeleteQueryImpl(name);
            d.setCriteria(criteria);
            count += delete(d);
        }
        return count;
    }

    /** Tables named by the columns of a criteria. */
    static Set<String> tablesOf(Criteria criteria) {
        Set<String> names = new LinkedHashSet<>();
        collectTables(criteria, names);
        return names;
    }

    /** Key-like columns (…ID) seen in rows of both tables; the generated keys of either come first. */
    synchronized String[] commonKeyColumns(String a, String b) {
        TableData x = table(a);
        TableData y = table(b);
        Set<String> colsA = columnKeys(x);
        Set<String> colsB = columnKeys(y);
        List<String> out = new ArrayList<>();
        for (String g : x.generated) {
            if (colsB.contains(g) || y.generated.contains(g)) {
                out.add(g);
            }
        }
        for (String g : y.generated) {
            if ((colsA.contains(g) || x.generated.contains(g)) && !out.contains(g)) {
                out.add(g);
            }
        }
        if (out.isEmpty()) {
            for (String c : colsA) {
                if (c.endsWith("ID") && colsB.contains(c)) {
                    out.add(c);
                }
            }
        }
        return out.toArray(new String[0]);
    }

    private static Set<String> columnKeys(TableData t) {
        Set<String> keys = new LinkedHashSet<>(t.types.keySet());
        for (Row r : t.rows) {
            for (String c : r.getColumns()) {
                keys.add(Row.key(c));
            }
        }
        return keys;
    }

    private static void collectTables(Criteria c, Set<String> names) {
        if (c == null) {
            return;
        }
        if (c.getOperator() != null) {
            collectTables(c.getLeftCriteria(), names);
            collectTables(c.getRightCriteria(), names);
        } else if (c.getColumn() != null && c.getColumn().getTableAlias() != null) {
            names.add(c.getColumn().getTableAlias());
        }
    }

    public synchronized int deleteAll(String tableName) {
        touch(tableName);
        TableData t = table(tableName);
        int n = t.rows.size();
        if (db != null) {
            try {
                db.deleteAll(t.name);
            } catch (java.sql.SQLException e) {
                throw failed(t.name, e);
            }
        }
        t.rows.clear();
        return n;
    }

    /** Makes the table known to the store, with no rows. */
    public synchronized void createTable(String tableName) {
        touch(tableName);
        TableData t = table(tableName);
        t.created = true;
        if (db != null) {
            try {
                db.ensure(t.name, new ArrayList<>(), t.types);
            } catch (java.sql.SQLException e) {
                throw failed(t.name, e);
            }
        }
    }

    /** Carries column drops and renames of an ALTER TABLE over to the stored rows. */
    public synchronized void alter(com.adventnet.ds.query.AlterTableQuery query) {
        touch(query.getTableName());
        TableData t = table(query.getTableName());
        for (com.adventnet.ds.query.AlterOperation o : query.getAlterOperations()) {
            if (o.getOperationType() == com.adventnet.ds.query.AlterOperation.DELETE_COLUMN) {
                String k = Row.key((String) o.getAlterObject());
                for (Row r : t.rows) {
                    r.remove(k);
                }
                t.types.remove(k);
                t.generated.remove(k);
            } else if (o.getOperationType() == com.adventnet.ds.query.AlterOperation.RENAME_COLUMN) {
                String[] names = (String[]) o.getAlterObject();
                for (Row r : t.rows) {
                    if (r.has(names[0])) {
                        Object v = r.get(names[0]);
                        r.remove(names[0]);
                        r.fill(names[1], v);
                    }
                }
                String type = t.types.remove(Row.key(names[0]));
                if (type != null) {
                    t.types.put(Row.key(names[1]), type);
                }
                if (t.generated.remove(Row.key(names[0]))) {
                    t.generated.add(Row.key(names[1]));
                }
            } else if (o.getOperationType() == com.adventnet.ds.query.AlterOperation.ADD_COLUMN
                    || o.getOperationType() == com.adventnet.ds.query.AlterOperation.MODIFY_COLUMN) {
                com.adventnet.db.persistence.metadata.ColumnDefinition c =
                        (com.adventnet.db.persistence.metadata.ColumnDefinition) o.getAlterObject();
                t.types.put(Row.key(c.getColumnName()), c.getDataType());
                if (c.getUniqueValueGeneration() != null) {
                    t.generated.add(Row.key(c.getColumnName()));
                }
                if (o.getOperationType() == com.adventnet.ds.query.AlterOperation.ADD_COLUMN) {
                    for (Row r : t.rows) {
                        if (!r.has(c.getColumnName())) {
                            r.fill(c.getColumnName(), c.getDefaultValue());
                        }
                    }
                }
            }
        }
        rewrite(t);
    }

    public synchronized void dropTable(String tableName) {
        touch(tableName);
        tables.remove(tableName.toLowerCase(Locale.ROOT));
        if (db != null) {
            try {
                db.drop(tableName);
            } catch (java.sql.SQLException e) {
                throw failed(tableName, e);
            }
        }
    }

    /** Writes every table's rows, generated columns and sequences (for a backup). */
    public synchronized void writeSnapshot(java.io.OutputStream out) throws java.io.IOException {
        new ArrayList<>(StoreDatabase.STALE).forEach(this::table);
        ArrayList<Object[]> data = new ArrayList<>();
        for (TableData t : tables.values()) {
            ArrayList<LinkedHashMap<String, Object>> rows = new ArrayList<>();
            for (Row r : t.rows) {
                LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                for (String c : r.getColumns()) {
                    values.put(c, unwrap(r.get(c)));
                }
                rows.add(values);
            }
            data.add(new Object[] {t.name, rows, new ArrayList<>(t.generated), new HashMap<>(t.sequences),
                    new HashMap<>(t.types)});
        }
        java.io.ObjectOutputStream o = new java.io.ObjectOutputStream(out);
        o.writeObject(data);
        o.flush();
    }

    /** Replaces the whole content of the store by a snapshot written with writeSnapshot. */
    @SuppressWarnings("unchecked")
    public synchronized void readSnapshot(java.io.InputStream in) throws java.io.IOException {
        ArrayList<Object[]> data;
        try {
            data = (ArrayList<Object[]>) new java.io.ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException e) {
            throw new java.io.IOException("Not a snapshot of the store", e);
        }
        tables.clear();
        StoreDatabase.STALE.clear();
        for (Object[] d : data) {
            TableData t = table((String) d[0]);
            t.created = true;
            for (LinkedHashMap<String, Object> values : (List<LinkedHashMap<String, Object>>) d[1]) {
                Row r = new Row(t.name);
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    r.fill(e.getKey(), e.getValue());
                }
                r.storeId = nextStoreId++;
                r.callerMade = false;
                t.rows.add(r);
            }
            t.generated.addAll((List<String>) d[2]);
            t.sequences.putAll((Map<String, Long>) d[3]);
            t.types.putAll((Map<String, String>) d[4]);
        }
        if (db != null) {
            try {
                for (String k : db.tables()) {
                    if (!tables.containsKey(k)) {
                        db.drop(k);
                    }
                }
            } catch (java.sql.SQLException e) {
                throw failed("of the snapshot", e);
            }
            tables.values().forEach(this::rewrite);
        }
    }

    /** Names of the tables the store holds. */
    public synchronized List<String> tableNames() {
        List<String> names = new ArrayList<>();
        for (TableData t : tables.values()) {
            if (t.created) {
                names.add(t.name);
            }
        }
        return names;
    }

    /** Empties the store: every table and its sequences. */
    public synchronized void clear() {
        tables.clear();
    }

    /** Names of the tables that have rows with the column. */
    public synchronized List<String> tablesWithColumn(String column) {
        List<String> out = new ArrayList<>();
        for (TableData t : tables.values()) {
            if (t.rows.stream().anyMatch(r -> r.has(column))) {
                out.add(t.name);
            }
        }
        return out;
    }

    public synchronized boolean hasTable(String tableName) {
        TableData t = tables.get(tableName.toLowerCase(Locale.ROOT));
        return t != null && t.created;
    }

    /** Columns seen in the table with their type names; null for a table the store never saw. */
    public synchronized Map<String, String> columnTypes(String tableName) {
        TableData t = tables.get(tableName.toLowerCase(Locale.ROOT));
        if (t == null) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Row r : t.rows) {
            for (String c : r.getColumns()) {
                out.putIfAbsent(c, columnType(tableName, c));
            }
        }
        for (String g : t.generated) {
            boolean known = out.keySet().stream().anyMatch(c -> c.equalsIgnoreCase(g));
            if (!known) {
                out.put(g, "BIGINT");
            }
        }
        return out;
    }

    /** Upper-cased names of the table's generated columns. */
    public synchronized List<String> generatedColumns(String tableName) {
        TableData t = tables.get(tableName.toLowerCase(Locale.ROOT));
        return t == null ? new ArrayList<>() : new ArrayList<>(t.generated);
    }

    /** Type name of a column as seen from the values stored in it; CHAR when nothing is known. */
    synchronized String columnType(String tableName, String column) {
        String type = table(tableName).types.get(Row.key(column));
        return type != null ? type : "CHAR";
    }

    static String typeOf(Object v) {
        if (v instanceof Long || v instanceof java.math.BigInteger) {
            return "BIGINT";
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return "INTEGER";
        }
        if (v instanceof Boolean) {
            return "BOOLEAN";
        }
        if (v instanceof Float || v instanceof Double) {
            return "DOUBLE";
        }
        if (v instanceof BigDecimal) {
            return "DECIMAL";
        }
        if (v instanceof java.sql.Timestamp) {
            return "TIMESTAMP";
        }
        if (v instanceof java.sql.Date) {
            return "DATE";
        }
        if (v instanceof java.util.Date) {
            return "DATETIME";
        }
        if (v instanceof byte[]) {
            return "BLOB";
        }
        return "CHAR";
    }

    // ------------------------------------------------------------------ reads

    /** Copies of the rows of one table that match a criteria (null: all). */
    public synchronized List<Row> rows(String tableName, Criteria criteria) {
        SelectQueryImpl q = new SelectQueryImpl(Table.getTable(tableName));
        q.setCriteria(criteria);
        List<Row> out = new ArrayList<>();
        for (Map<String, Row> tuple : tuples(q)) {
            out.add(readCopy(tuple.get(tableName.toLowerCase(Locale.ROOT))));
        }
        return out;
    }

    private static Row readCopy(Row stored) {
        Row r = stored.copy();
        r.callerMade = false;
        r.markClean();
        return r;
    }

    /**
     * Runs a select for a DataObject: the rows of each table of the query that take part in a
     * result (after joins, criteria, order and range), each once, with only the selected columns
     * when the query names columns of that table.
     */
    public synchronized List<Row> selectRows(SelectQuery query) {
        List<Map<String, Row>> result = tuples(query);
        Map<String, Set<String>> wanted = new HashMap<>();
        boolean all = query.getSelectColumns().isEmpty();
        for (Column c : query.getSelectColumns()) {
            if (c.getTableAlias() == null && "*".equals(c.getColumnName())) {
                all = true; // Column.getColumn(null, "*"): every column of every table
                continue;
            }
            String alias = c.getTableAlias() == null ? "" : c.getTableAlias().toLowerCase(Locale.ROOT);
            Set<String> cols = wanted.computeIfAbsent(alias, k -> new HashSet<>());
            cols.add(c.getColumnName() == null ? "*" : Row.key(c.getColumnName()));
        }
        List<Row> out = new ArrayList<>();
        Set<Row> seen = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map<String, Row> tuple : result) {
            for (Map.Entry<String, Row> e : tuple.entrySet()) {
                Row stored = e.getValue();
                if (stored == null || e.getKey().startsWith("#") || !seen.add(stored)) {
                    continue;
                }
                Set<String> cols = wanted.get(e.getKey());
                if (cols == null && !all) {
                    cols = wanted.get(stored.getTableName().toLowerCase(Locale.ROOT));
                }
                if (!all && cols == null) {
                    continue;
                }
                Row copy = readCopy(stored);
                if (cols != null && !cols.contains("*")) {
                    Row part = new Row(stored.getTableName());
                    for (String c : stored.getColumns()) {
                        if (cols.contains(Row.key(c))) {
                            part.fill(c, stored.get(c));
                        }
                    }
                    part.storeId = stored.storeId;
                    part.callerMade = false;
                    part.markClean();
                    copy = part;
                }
                out.add(copy);
            }
        }
        return out;
    }

    /** Result of a query as named columns and rows of values, for a DataSet. */
    public static final class Result {
        public final List<String> columns = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    public synchronized Result select(Query query) {
        if (query instanceof UnionQuery) {
            UnionQuery u = (UnionQuery) query;
            Result left = select(u.getLeftQuery());
            Result right = select(u.getRightQuery());
            Result r = new Result();
            r.columns.addAll(left.columns);
            r.rows.addAll(left.rows);
            for (Object[] row : right.rows) {
                if (u.isRetainDuplicateRows() || !containsRow(r.rows, row)) {
                    r.rows.add(row);
                }
            }
            if (!u.isRetainDuplicateRows()) {
                dropDuplicateRows(r.rows);
            }
            if (!u.getSortColumns().isEmpty()) {
                List<int[]> keys = new ArrayList<>();
                for (SortColumn s : u.getSortColumns()) {
                    int index = -1;
                    for (int i = 0; i < r.columns.size() && index < 0; i++) {
                        String name = r.columns.get(i);
                        if (name.equalsIgnoreCase(s.getColumnAlias() != null ? s.getColumnAlias() : s.getColumnName())
                                || name.equalsIgnoreCase(s.getColumnName())) {
                            index = i;
                        }
                    }
                    if (index < 0) {
                        throw new IllegalArgumentException("The union has no column " + s.getColumnName() + " to sort on");
                    }
                    keys.add(new int[] {index});
                }
                r.rows.sort((x, y) -> {
                    for (int i = 0; i < keys.size(); i++) {
                        SortColumn s = u.getSortColumns().get(i);
                        int c = compareForSort(x[keys.get(i)[0]], y[keys.get(i)[0]], s.isCaseSensitive());
                        if (c != 0) {
                            return s.isAscending() ? c : -c;
                        }
                    }
                    return 0;
                });
            }
            keepRange(r.rows, u.getRange());
            return r;
        }
        SelectQuery sq = (SelectQuery) query;
        List<Column> columns = expandColumns(sq);
        Result r = new Result();
        for (Column c : columns) {
            r.columns.add(c.getResultName());
        }
        List<Map<String, Row>> tuples = tuplesUnranged(sq);
        List<List<Map<String, Row>>> groups = groups(sq, tuples);
        if (groups == null) {
            for (Map<String, Row> tuple : tuples) {
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = evaluate(columns.get(i), tuple);
                }
                r.rows.add(values);
            }
        } else {
            for (List<Map<String, Row>> group : groups) {
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = evaluateInGroup(columns.get(i), group);
                }
                r.rows.add(values);
            }
            sortResult(sq, columns, r, groups);
        }
        if (sq.isDistinct() || columns.stream().anyMatch(Column::isDistinct)) {
            dropDuplicateRows(r.rows);
        }
        keepRange(r.rows, sq.getRange());
        return r;
    }

    /** Keeps only the rows within the range (all of them when there is none). */
    private static void keepRange(List<Object[]> rows, Range range) {
        List<Object[]> ranged = range(rows, range);
        if (ranged != rows) {
            rows.clear();
            rows.addAll(ranged);
        }
    }

    private static void dropDuplicateRows(List<Object[]> rows) {
        List<Object[]> distinct = new ArrayList<>();
        for (Object[] row : rows) {
            if (!containsRow(distinct, row)) {
                distinct.add(row);
            }
        }
        rows.clear();
        rows.addAll(distinct);
    }

    private static boolean containsRow(List<Object[]> rows, Object[] row) {
        for (Object[] r : rows) {
            if (Arrays.equals(r, row)) {
                return true;
            }
        }
        return false;
    }

    /** The select columns, with table.* and an empty select list turned into the stored columns. */
    private List<Column> expandColumns(SelectQuery sq) {
        List<Column> out = new ArrayList<>();
        List<Column> selected = sq.getSelectColumns();
        if (selected.isEmpty()) {
            for (Table t : sq.getTableList()) {
                out.addAll(columnsOf(t));
            }
            return out;
        }
        for (Column c : selected) {
            if ("*".equals(c.getColumnName()) && c.getFunctionName() == null) {
                for (Table t : sq.getTableList()) {
                    if (c.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(t.getTableAlias())
                            || c.getTableAlias().equalsIgnoreCase(t.getTableName())) {
                        out.addAll(columnsOf(t));
                    }
                }
            } else {
                out.add(c);
            }
        }
        return out;
    }

    private List<Column> columnsOf(Table t) {
        Set<String> names = new LinkedHashSet<>();
        if (t instanceof DerivedTable) {
            names.addAll(select(((DerivedTable) t).getSubQuery()).columns);
        } else {
            for (Row r : table(t.getTableName()).rows) {
                names.addAll(r.getColumns());
            }
        }
        List<Column> out = new ArrayList<>();
        for (String n : names) {
            out.add(Column.getColumn(t.getTableAlias(), n));
        }
        return out;
    }

    /** Rows of the query after joins, criteria, order and range; keyed by lower-cased alias. */
    synchronized List<Map<String, Row>> tuples(SelectQuery q) {
        List<Map<String, Row>> all = tuplesUnranged(q);
        if (q.getGroupByClause() != null) {
            return all;
        }
        return range(all, q.getRange());
    }

    private List<Map<String, Row>> tuplesUnranged(SelectQuery q) {
        Table base = q instanceof SelectQueryImpl ? ((SelectQueryImpl) q).getBaseTable() : q.getTableList().get(0);
        List<Map<String, Row>> tuples = new ArrayList<>();
        for (Row r : rowsOf(base)) {
            Map<String, Row> tuple = new LinkedHashMap<>();
            tuple.put(base.getTableAlias().toLowerCase(Locale.ROOT), r);
            tuples.add(tuple);
        }
        for (Join j : q.getJoins()) {
            tuples = join(tuples, j);
        }
        Criteria c = q.getCriteria();
        if (c != null) {
            List<Map<String, Row>> kept = new ArrayList<>();
            for (Map<String, Row> t : tuples) {
                if (matches(c, t)) {
                    kept.add(t);
                }
            }
            tuples = kept;
        }
        if (q.getGroupByClause() == null && !q.getSortColumns().isEmpty()) {
            tuples.sort(tupleOrder(q.getSortColumns()));
        }
        return tuples;
    }

    private List<Row> rowsOf(Table t) {
        if (t instanceof DerivedTable) {
            Result r = select(((DerivedTable) t).getSubQuery());
            List<Row> rows = new ArrayList<>();
            for (Object[] values : r.rows) {
                Row row = new Row(t.getTableAlias());
                row.callerMade = false;
                for (int i = 0; i < values.length; i++) {
                    row.fill(r.columns.get(i), values[i]);
                }
                rows.add(row);
            }
            return rows;
        }
        return new ArrayList<>(table(t.getTableName()).rows);
    }

    private List<Map<String, Row>> join(List<Map<String, Row>> tuples, Join j) {
        String refAlias = j.getReferencedTableAlias().toLowerCase(Locale.ROOT);
        String baseAlias = j.getBaseTableAlias();
        List<Row> refRows = rowsOf(j.getReferencedTable());
        String[] baseCols = j.getBaseTableColumns();
        String[] refCols = j.getReferencedTableColumns();
        List<Map<String, Row>> out = new ArrayList<>();
        for (Map<String, Row> tuple : tuples) {
            Row baseRow = rowFor(tuple, baseAlias, j.getBaseTableName());
            boolean found = false;
            for (Row ref : refRows) {
                boolean ok = true;
                for (int i = 0; i < baseCols.length && ok; i++) {
                    Object a = baseRow == null ? null : baseRow.get(baseCols[i]);
                    Object b = ref.get(refCols[i]);
                    ok = a != null && b != null && valueEquals(a, b, true);
                }
                if (ok && j.getCriteria() != null) {
                    Map<String, Row> probe = new LinkedHashMap<>(tuple);
                    probe.put(refAlias, ref);
                    ok = matches(j.getCriteria(), probe);
                }
                if (ok) {
                    Map<String, Row> next = new LinkedHashMap<>(tuple);
                    next.put(refAlias, ref);
                    out.add(next);
                    found = true;
                }
            }
            if (!found && j.getJoinType() == Join.LEFT_JOIN) {
                Map<String, Row> next = new LinkedHashMap<>(tuple);
                next.put(refAlias, null);
                out.add(next);
            }
        }
        return out;
    }

    private static Row rowFor(Map<String, Row> tuple, String alias, String tableName) {
        if (alias != null) {
            String a = alias.toLowerCase(Locale.ROOT);
            if (tuple.containsKey(a)) {
                return tuple.get(a);
            }
        }
        if (tableName != null) {
            for (Row r : tuple.values()) {
                if (r != null && r.getTableName().equalsIgnoreCase(tableName)) {
                    return r;
                }
            }
        }
        return null;
    }

    private static <T> List<T> range(List<T> rows, Range range) {
        if (range == null) {
            return rows;
        }
        int from = Math.max(0, range.getStartIndex() - 1);
        if (from >= rows.size()) {
            return new ArrayList<>();
        }
        int to = range.getNumOfObjects() <= 0 ? rows.size() : Math.min(rows.size(), from + range.getNumOfObjects());
        return new ArrayList<>(rows.subList(from, to));
    }

    private Comparator<Map<String, Row>> tupleOrder(List<SortColumn> sorts) {
        return (a, b) -> {
            for (SortColumn s : sorts) {
                Object x = evaluate(s.getColumn(), a);
                Object y = evaluate(s.getColumn(), b);
                if (s.getNullsFirst() != null && (x == null) != (y == null)) {
                    return (x == null) == s.getNullsFirst() ? -1 : 1;
                }
                int c = compareForSort(x, y, s.isCaseSensitive());
                if (c != 0) {
                    return s.isAscending() ? c : -c;
                }
            }
            return 0;
        };
    }

    /** Nulls sort last ascending and first descending, as PostgreSQL orders them. */
    private static int compareForSort(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return compare(a, b, caseSensitive);
    }

    // ------------------------------------------------------------------ grouping

    /** Groups of tuples for a grouped or aggregate query, else null. */
    private List<List<Map<String, Row>>> groups(SelectQuery q, List<Map<String, Row>> tuples) {
        GroupByClause g = q.getGroupByClause();
        boolean aggregate = q.getSelectColumns().stream().anyMatch(Column::isAggregate);
        if (g == null && !aggregate) {
            return null;
        }
        Map<List<Object>, List<Map<String, Row>>> groups = new LinkedHashMap<>();
        if (g == null) {
            groups.put(new ArrayList<>(), tuples);
        } else {
            for (Map<String, Row> t : tuples) {
                List<Object> key = new ArrayList<>();
                for (GroupByColumn gc : g.getGroupByColumns()) {
                    Object v = normalizeKey(evaluate(gc.getGroupByColumn(), t));
                    if (!gc.isCaseSensitive() && v instanceof String) {
                        v = ((String) v).toLowerCase(Locale.ROOT);
                    }
                    key.add(v);
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(t);
            }
        }
        List<List<Map<String, Row>>> out = new ArrayList<>();
        for (List<Map<String, Row>> group : groups.values()) {
            if (g != null && g.getCriteriaForHavingClause() != null
                    && !matchesGroup(g.getCriteriaForHavingClause(), group)) {
                continue;
            }
            out.add(group);
        }
        return out;
    }

    private static Object normalizeKey(Object v) {
        if (v instanceof Number && !(v instanceof Double || v instanceof Float || v instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        return v;
    }

    private boolean matchesGroup(Criteria c, List<Map<String, Row>> group) {
        if (c.isEmpty()) {
            return !c.isNegate();
        }
        if (c.getOperator() != null) {
            boolean l = matchesGroup(c.getLeftCriteria(), group);
            boolean r = "AND".equals(c.getOperator()) ? l && matchesGroup(c.getRightCriteria(), group)
                    : l || matchesGroup(c.getRightCriteria(), group);
            return c.isNegate() != r;
        }
        Object left = evaluateInGroup(c.getColumn(), group);
        Object value = c.getValue() instanceof Column && !(c.getValue() instanceof DerivedColumn)
                ? evaluateInGroup((Column) c.getValue(), group) : c.getValue();
        return c.isNegate() != test(left, value, c.getComparator(), c.isCaseSensitive(), null);
    }

    private Object evaluateInGroup(Column c, List<Map<String, Row>> group) {
        if (c.isAggregate()) {
            return aggregate(c, group);
        }
        return group.isEmpty() ? null : evaluate(c, group.get(0));
    }

    private Object aggregate(Column c, List<Map<String, Row>> group) {
        Column over = argumentColumn(c);
        List<Object> values = new ArrayList<>();
        for (Map<String, Row> t : group) {
            Object v = over == null || "*".equals(over.getColumnName()) && over.getFunctionName() == null
                    ? Boolean.TRUE : evaluate(over, t);
            if (v != null) {
                values.add(v);
            }
        }
        if (over != null && over.isDistinct()) {
            List<Object> distinct = new ArrayList<>();
            for (Object v : values) {
                if (distinct.stream().noneMatch(d -> valueEquals(d, v, true))) {
                    distinct.add(v);
                }
            }
            values = distinct;
        }
        switch (c.getFunctionName()) {
            // COUNT gives an Integer here, where PostgreSQL's count gives a bigint, which JDBC
            // reads as a Long.
            case "COUNT":
                return values.size();
            case "MAX":
            case "MAX_NVARCHAR":
            case "MAX_VARCHAR":
                return values.stream().max((a, b) -> compare(a, b, true)).orElse(null);
            case "MIN":
                return values.stream().min((a, b) -> compare(a, b, true)).orElse(null);
            case "SUM": {
                if (values.isEmpty()) {
                    return null;
                }
                BigDecimal sum = BigDecimal.ZERO;
                boolean integral = true;
                for (Object v : values) {
                    sum = sum.add(toDecimal(v));
                    integral &= !(v instanceof Double || v instanceof Float || v instanceof BigDecimal);
                }
                return integral ? (Object) sum.longValue() : (Object) sum;
            }
            case "AVG": {
                if (values.isEmpty()) {
                    return null;
                }
                BigDecimal sum = BigDecimal.ZERO;
                for (Object v : values) {
                    sum = sum.add(toDecimal(v));
                }
                return sum.divide(BigDecimal.valueOf(values.size()), java.math.MathContext.DECIMAL64);
            }
            // With no separator argument the values are joined with a comma here, where
            // PostgreSQL's string_agg requires a delimiter argument.
            case "STRING_AGG": {
                Object sep = c.getArguments().length > 1 ? c.getArguments()[1] : ",";
                StringBuilder sb = new StringBuilder();
                for (Object v : values) {
                    if (sb.length() > 0) {
                        sb.append(sep);
                    }
                    sb.append(v);
                }
                return values.isEmpty() ? null : sb.toString();
            }
            default:
                throw new IllegalArgumentException("Aggregate " + c.getFunctionName() + " is not known to the store");
        }
    }

    private static Column argumentColumn(Column c) {
        Object[] args = c.getArguments();
        return args != null && args.length > 0 && args[0] instanceof Column ? (Column) args[0] : null;
    }

    private void sortResult(SelectQuery q, List<Column> columns, Result r, List<List<Map<String, Row>>> groups) {
        if (q.getSortColumns().isEmpty()) {
            return;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < r.rows.size(); i++) {
            order.add(i);
        }
        order.sort((x, y) -> {
            for (SortColumn s : q.getSortColumns()) {
                Object a = sortValue(s.getColumn(), columns, r.rows.get(x), groups.get(x));
                Object b = sortValue(s.getColumn(), columns, r.rows.get(y), groups.get(y));
                int c = compareForSort(a, b, s.isCaseSensitive());
                if (c != 0) {
                    return s.isAscending() ? c : -c;
                }
            }
            return 0;
        });
        List<Object[]> sorted = new ArrayList<>();
        for (int i : order) {
            sorted.add(r.rows.get(i));
        }
        r.rows.clear();
        r.rows.addAll(sorted);
    }

    private Object sortValue(Column s, List<Column> columns, Object[] row, List<Map<String, Row>> group) {
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            if (c.equals(s) || c.getColumnAlias() != null && c.getColumnAlias().equals(s.getColumnName())
                    && s.getTableAlias() == null) {
                return row[i];
            }
        }
        return evaluateInGroup(s, group);
    }

    // ------------------------------------------------------------------ expressions

    Object evaluate(Column c, Map<String, Row> tuple) {
        if (c instanceof DerivedColumn) {
            return firstColumnValues(((DerivedColumn) c).getSubQuery());
        }
        if (c instanceof CaseExpression && c.getFunctionName() == null) {
            CaseExpression ce = (CaseExpression) c;
            for (Object[] w : ce.getWhens()) {
                if (matches((Criteria) w[0], tuple)) {
                    return w[1] instanceof Column ? evaluate((Column) w[1], tuple) : unwrap(w[1]);
                }
            }
            Object e = ce.getElseValue();
            return e instanceof Column ? evaluate((Column) e, tuple) : unwrap(e);
        }
        String f = c.getFunctionName();
        if (f == null) {
            Row r = rowFor(tuple, c.getTableAlias(), c.getTableAlias());
            if (c.getTableAlias() == null) {
                for (Row any : tuple.values()) {
                    if (any != null && any.has(c.getColumnName())) {
                        r = any;
                        break;
                    }
                }
            }
            return r == null ? null : unwrap(r.get(c.getColumnName()));
        }
        if (c.isAggregate()) {
            return aggregate(c, java.util.Collections.singletonList(tuple));
        }
        Object[] args = c.getArguments();
        Object[] v = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            v[i] = args[i] instanceof Column ? evaluate((Column) args[i], tuple) : args[i];
        }
        switch (f) {
            case "DUMMY_COL":
                return v.length > 0 ? v[0] : null;
            case "LOWER":
                return v[0] == null ? null : v[0].toString().toLowerCase(Locale.ROOT);
            case "UPPER":
                return v[0] == null ? null : v[0].toString().toUpperCase(Locale.ROOT);
            // String.trim drops tabs, newlines and other control characters as well as spaces,
            // where SQL TRIM with no characters named drops only spaces.
            case "TRIM":
                return v[0] == null ? null : v[0].toString().trim();
            // This counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
            // 2, where PostgreSQL's length counts it as 1.
            case "LENGTH":
                return v[0] == null ? null : (long) v[0].toString().length();
            case "AND_OPERATOR":
            case "LOGICAL_AND":
                return v[0] == null || v[1] == null ? null : toDecimal(v[0]).longValue() & toDecimal(v[1]).longValue();
            // Here and in CAST to an integer type a fraction is cut off (2.7 gives 2), where a
            // PostgreSQL cast of a numeric to an integer rounds it (2.7 gives 3).
            case "CAST_AS_INT":
                return v[0] == null ? null : (Object) toDecimal(v[0]).intValue();
            case "CAST": {
                String type = v.length > 1 && v[1] != null ? v[1].toString().toUpperCase(Locale.ROOT) : "";
                if (v[0] == null) {
                    return null;
                }
                if (type.equals("TIME")) {
                    return new java.sql.Time(toDecimal(v[0]).longValue());
                }
                if (type.startsWith("INT") || type.equals("BIGINT")) {
                    return toDecimal(v[0]).longValue();
                }
                if (type.startsWith("VARCHAR") || type.startsWith("CHAR") || type.equals("TEXT")) {
                    return text(v[0]);
                }
                return v[0];
            }
            case "IF_ELSE":
                return Boolean.TRUE.equals(toBoolean(v[0] == null ? Boolean.FALSE : v[0])) ? v[1] : v[2];
            case "DATE":
                return v[0] == null ? null : new java.sql.Date(toDecimal(v[0]).longValue());
            case "DATEADD": {
                if (v[0] == null) {
                    return null;
                }
                // The unit is read as a TimeUnit name plus "S", so only units up to days work
                // ("day" becomes DAYS); "month" or "year" throw IllegalArgumentException here,
                // where SQL date arithmetic accepts them.
                long amount = Long.parseLong(v[1].toString().trim());
                long millis = java.util.concurrent.TimeUnit.valueOf(v[2].toString().toUpperCase(Locale.ROOT) + "S")
                        .toMillis(1) * amount;
                long base = toDecimal(v[0]).longValue();
                return v[0] instanceof java.util.Date ? new java.sql.Timestamp(base + millis) : (Object) (base + millis);
            }
            case "NAME_OF_DAY":
                return v[0] == null ? null : java.time.Instant.ofEpochMilli(toDecimal(v[0]).longValue())
                        .atZone(java.time.ZoneId.systemDefault()).getDayOfWeek()
                        .getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH);
            case "CHARINDEX":
                return v[0] == null || v[1] == null ? null : (long) (v[1].toString().indexOf(v[0].toString()) + 1);
            case "OPERATION_ADD":
                return v[0] == null || v[1] == null ? null : arithmetic(toDecimal(v[0]).add(toDecimal(v[1])), v);
            case "OPERATION_SUBTRACT":
                return v[0] == null || v[1] == null ? null : arithmetic(toDecimal(v[0]).subtract(toDecimal(v[1])), v);
            case "OPERATION_MULTIPLY":
                return v[0] == null || v[1] == null ? null : arithmetic(toDecimal(v[0]).multiply(toDecimal(v[1])), v);
            case "OPERATION_DIVIDE":
                return v[0] == null || v[1] == null ? null
                        : arithmetic(toDecimal(v[0]).divide(toDecimal(v[1]), java.math.MathContext.DECIMAL64), v);
            default:
                throw new IllegalArgumentException("Function " + f + " is not known to the store");
        }
    }

    private static Object arithmetic(BigDecimal result, Object[] operands) {
        for (Object o : operands) {
            if (o instanceof Double || o instanceof Float || o instanceof BigDecimal) {
                return result;
            }
        }
        return result.longValue();
    }

    private List<Object> firstColumnValues(Query q) {
        List<Object> values = new ArrayList<>();
        for (Object[] row : select(q).rows) {
            values.add(row.length > 0 ? row[0] : null);
        }
        return values;
    }

    boolean matches(Criteria c, Map<String, Row> tuple) {
        if (c.isEmpty()) {
            return !c.isNegate();
        }
        if (c.getOperator() != null) {
            boolean l = matches(c.getLeftCriteria(), tuple);
            boolean r = "AND".equals(c.getOperator()) ? l && matches(c.getRightCriteria(), tuple)
                    : l || matches(c.getRightCriteria(), tuple);
            return c.isNegate() != r;
        }
        Object left = evaluate(c.getColumn(), tuple);
        Object value = c.getValue();
        if (value instanceof Column) {
            value = evaluate((Column) value, tuple);
        }
        return c.isNegate() != test(left, value, c.getComparator(), c.isCaseSensitive(), tuple);
    }

    /** Whether a row (alone) matches a criteria; columns of other tables count as missing. */
    public synchronized boolean matches(Criteria c, Row row) {
        if (c == null) {
            return true;
        }
        Map<String, Row> tuple = new LinkedHashMap<>();
        tuple.put(row.getTableName().toLowerCase(Locale.ROOT), row);
        return matches(c, tuple);
    }

    private static boolean test(Object left, Object value, int comparator, boolean cs, Map<String, Row> tuple) {
        value = unwrap(value);
        switch (comparator) {
            case QueryConstants.EQUAL:
                if (isMany(value)) {
                    return in(left, value, cs);
                }
                return value == null ? left == null : left != null && valueEquals(left, value, cs);
            case QueryConstants.NOT_EQUAL:
                if (isMany(value)) {
                    return left != null && !in(left, value, cs);
                }
                return value == null ? left != null : left != null && !valueEquals(left, value, cs);
            case QueryConstants.IS_NULL:
                return left == null;
            case QueryConstants.IS_NOT_NULL:
                return left != null;
            case QueryConstants.IN:
                return left != null && in(left, value, cs);
            case QueryConstants.NOT_IN:
                return left != null && !in(left, value, cs);
            case QueryConstants.LIKE:
                return left != null && like(left, value, cs, "", "");
            case QueryConstants.NOT_LIKE:
                return left != null && !like(left, value, cs, "", "");
            case QueryConstants.STARTS_WITH:
                return left != null && like(left, value, cs, "", "*");
            case QueryConstants.ENDS_WITH:
                return left != null && like(left, value, cs, "*", "");
            case QueryConstants.CONTAINS:
                return left != null && like(left, value, cs, "*", "*");
            case QueryConstants.NOT_CONTAINS:
                return left != null && !like(left, value, cs, "*", "*");
            case QueryConstants.GREATER_EQUAL:
                return left != null && value != null && compare(left, value, cs) >= 0;
            case QueryConstants.GREATER_THAN:
                return left != null && value != null && compare(left, value, cs) > 0;
            case QueryConstants.LESS_EQUAL:
                return left != null && value != null && compare(left, value, cs) <= 0;
            case QueryConstants.LESS_THAN:
                return left != null && value != null && compare(left, value, cs) < 0;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN: {
                List<Object> bounds = many(value);
                if (left == null || bounds.size() < 2) {
                    return false;
                }
                boolean inside = compare(left, bounds.get(0), cs) >= 0 && compare(left, bounds.get(1), cs) <= 0;
                return comparator == QueryConstants.BETWEEN ? inside : !inside;
            }
            default:
                throw new IllegalArgumentException("Comparator " + comparator + " is not known to the store");
        }
    }

    private static boolean isMany(Object v) {
        return v != null && (v.getClass().isArray() && !(v instanceof byte[]) || v instanceof Collection);
    }

    private static List<Object> many(Object v) {
        List<Object> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                out.add(unwrap(o));
            }
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(unwrap(Array.get(v, i)));
            }
        } else if (v instanceof String && ((String) v).contains(",")) {
            for (String s : ((String) v).split(",")) {
                out.add(s.trim());
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static boolean in(Object left, Object value, boolean cs) {
        for (Object o : many(value)) {
            if (o != null && valueEquals(left, o, cs)) {
                return true;
            }
        }
        return false;
    }

    /** Matches with '*' as wildcard and backslash escaping the next character. */
    private static boolean like(Object left, Object value, boolean cs, String prefix, String suffix) {
        if (value == null) {
            return false;
        }
        String pattern = prefix + value + suffix;
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (ch == '\\' && i + 1 < pattern.length()) {
                literal.append(pattern.charAt(++i));
            } else if (ch == '*') {
                regex.append(Pattern.quote(literal.toString())).append(".*");
                literal.setLength(0);
            } else {
                literal.append(ch);
            }
        }
        regex.append(Pattern.quote(literal.toString()));
        int flags = Pattern.DOTALL | (cs ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return Pattern.compile(regex.toString(), flags).matcher(text(left)).matches();
    }

    static Object unwrap(Object v) {
        if (v instanceof UniqueValueHolder) {
            return ((UniqueValueHolder) v).getValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static String text(Object v) {
        if (v instanceof java.util.Date) {
            return String.valueOf(((java.util.Date) v).getTime());
        }
        return String.valueOf(v);
    }

    static boolean valueEquals(Object a, Object b, boolean cs) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return a == b;
        }
        try {
            return compare(a, b, cs) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue())
                    : BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof java.util.Date) {
            return BigDecimal.valueOf(((java.util.Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("t")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("f")) {
            return false;
        }
        return null;
    }

    /** Compares two values as numbers, booleans, dates or text, whichever both can be read as. */
    static int compare(Object a, Object b, boolean cs) {
        a = unwrap(a);
        b = unwrap(b);
        boolean numA = a instanceof Number || a instanceof java.util.Date;
        boolean numB = b instanceof Number || b instanceof java.util.Date;
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            if (x != null && y != null) {
                return Boolean.compare(x, y);
            }
        }
        if (numA || numB) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                // not both numbers: compared as text below
            }
        }
        String x = text(a);
        String y = text(b);
        return cs ? x.compareTo(y) : x.compareToIgnoreCase(y);
    }
}
