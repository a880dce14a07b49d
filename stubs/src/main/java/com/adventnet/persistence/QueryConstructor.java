// Stand-in for the host's persistence layer: builds select queries over several tables. With no
// schema, tables are joined on the key columns (…ID) that the store has seen in both, or through a
// third table that shares one with each.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class QueryConstructor {

    private QueryConstructor() {
    }

    public static SelectQuery get(List tableNames, Criteria criteria) throws DataAccessException {
        return get(tableNames, new boolean[tableNames.size()], criteria);
    }

    /** A query over one table, all columns. */
    public static SelectQuery get(String tableName, Criteria criteria) throws DataAccessException {
        return get(java.util.Collections.singletonList(tableName), criteria);
    }

    /** isLeftJoins[i] tells whether table i is joined with a left join (index 0, the base, unused). */
    /** The tables joined in: the optional ones with LEFT joins. */
    public static SelectQuery get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException {
        List<Object> all = new java.util.ArrayList<>(tableNames);
        boolean[] left = new boolean[tableNames.size() + (optionalTableNames == null ? 0 : optionalTableNames.size())];
        if (optionalTableNames != null) {
            for (Object t : optionalTableNames) {
                left[all.size()] = true;
                all.add(t);
            }
        }
        return get(all, left, criteria);
    }

    public static SelectQuery get(List tableNames, boolean[] isLeftJoins, Criteria criteria)
            throws DataAccessException {
        if (tableNames == null || tableNames.isEmpty()) {
            throw new DataAccessException("No table to query");
        }
        String base = (String) tableNames.get(0);
        SelectQuery q = new SelectQueryImpl(Table.getTable(base));
        q.addSelectColumn(Column.getColumn(base, "*"));
        List<String> joined = new ArrayList<>();
        joined.add(base);
        for (int i = 1; i < tableNames.size(); i++) {
            String t = (String) tableNames.get(i);
            boolean left = isLeftJoins != null && i < isLeftJoins.length && isLeftJoins[i];
            Join join = null;
            for (int k = joined.size() - 1; k >= 0 && join == null; k--) {
                ForeignKeyDefinition fk = getSuitableFK(joined.get(k), t);
                if (fk != null) {
                    boolean fromSlave = fk.getSlaveTableName().equalsIgnoreCase(joined.get(k));
                    List<String> slaveCols = fk.getFkColumns();
                    List<String> masterCols = fk.getFkRefColumns();
                    join = new Join(joined.get(k), t,
                            (fromSlave ? slaveCols : masterCols).toArray(new String[0]),
                            (fromSlave ? masterCols : slaveCols).toArray(new String[0]),
                            left ? Join.LEFT_JOIN : Join.INNER_JOIN);
                    break;
                }
                String[] cols = RowStore.getInstance().commonKeyColumns(joined.get(k), t);
                if (cols.length > 0) {
                    join = new Join(joined.get(k), t, cols, cols, left ? Join.LEFT_JOIN : Join.INNER_JOIN);
                }
            }
            for (int k = joined.size() - 1; k >= 0 && join == null; k--) {
                // no direct link: through a table the store holds that shares a key with both
                for (String b : RowStore.getInstance().tableNames()) {
                    String[] in = joined.stream().anyMatch(b::equalsIgnoreCase) || b.equalsIgnoreCase(t) ? new String[0]
                            : RowStore.getInstance().commonKeyColumns(joined.get(k), b);
                    String[] out = in.length == 0 ? in : RowStore.getInstance().commonKeyColumns(b, t);
                    if (out.length > 0) {
                        q.addJoin(new Join(joined.get(k), b, in, in, left ? Join.LEFT_JOIN : Join.INNER_JOIN));
                        joined.add(b);
                        join = new Join(b, t, out, out, left ? Join.LEFT_JOIN : Join.INNER_JOIN);
                        break;
                    }
                }
            }
            if (join == null) {
                // nothing known links the table yet: it is left-joined on no condition but none of its rows
                join = new Join(Table.getTable(base), Table.getTable(t),
                        new Criteria(Column.getColumn(t, "*"), null, com.adventnet.ds.query.QueryConstants.NOT_EQUAL),
                        Join.LEFT_JOIN);
            }
            q.addJoin(join);
            q.addSelectColumn(Column.getColumn(t, "*"));
            joined.add(t);
        }
        q.setCriteria(criteria);
        return q;
    }

    public static TableDefinition getTableDefinition(String tableName) throws DataAccessException {
        try {
            return MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** Of the foreign keys, the one that refers to its master table's primary key, or null. */
    public static ForeignKeyDefinition getPKLinkedFK(List<ForeignKeyDefinition> foreignKeys) throws DataAccessException {
        if (foreignKeys == null) {
            return null;
        }
        for (ForeignKeyDefinition fk : foreignKeys) {
            TableDefinition master = getTableDefinition(fk.getMasterTableName());
            if (master != null && master.getPrimaryKey() != null) {
                List<String> pk = master.getPrimaryKey().getColumnList();
                List<String> ref = fk.getFkRefColumns();
                if (pk.size() == ref.size() && pk.stream().allMatch(c -> ref.stream().anyMatch(c::equalsIgnoreCase))) {
                    return fk;
                }
            }
        }
        return null;
    }

    /** The foreign key that links the two tables (the one on a primary key first), or null. */
    public static ForeignKeyDefinition getSuitableFK(String tableName1, String tableName2) throws DataAccessException {
        List<ForeignKeyDefinition> fks;
        try {
            fks = MetaDataUtil.getForeignKeys(tableName1, tableName2);
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        ForeignKeyDefinition pkLinked = getPKLinkedFK(fks);
        return pkLinked != null ? pkLinked : fks.isEmpty() ? null : fks.get(0);
    }

    /**
     * A personality is read as its dominant table (the one named like it, when the store has it)
     * with the tables its criteria names, left-joined.
     */
    public static SelectQuery getForPersonality(String personalityName, Criteria criteria)
            throws DataAccessException {
        Set<String> tables = new LinkedHashSet<>();
        if (RowStore.getInstance().hasTable(personalityName)) {
            tables.add(personalityName);
        }
        tables.addAll(RowStore.tablesOf(criteria));
        if (tables.isEmpty()) {
            throw new DataAccessException("Personality " + personalityName + " names no table known to the store");
        }
        boolean[] left = new boolean[tables.size()];
        java.util.Arrays.fill(left, true);
        return get(new ArrayList<>(tables), left, criteria);
    }
}
