/*
 * Builds a SelectQuery over several tables, deriving each join from foreign-key metadata. get
 * takes the first table as the base and joins each later table to whichever tables are already in
 * the query, using a left join for names listed as optional. Each table contributes its requested
 * columns plus its primary key, or all columns. Finally the criteria tree is walked so that any
 * table referenced only by a condition column is also joined before the criteria are attached.
 */
package com.calvodex.wsmfw.apf.mgmtfw.utils;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwDataTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class MgmtFwQueryGenerator {
    /**
     * Passes an empty optional list, so no table is joined with the left-join type.
     */
    public static SelectQuery get(List<MgmtFwDataTable> dataTables, Criteria condition) throws DataAccessException, MetaDataException {
        return get(dataTables, new ArrayList<>(), condition);
    }

    public static SelectQuery get(List<MgmtFwDataTable> dataTables, List<String> optionalTables, Criteria condition) throws DataAccessException, MetaDataException {
        if (dataTables.isEmpty()) {
            throw new DataAccessException("The list of tables specified to form SelectQuery can not be null/empty");
        }
        // Tables are removed from the caller's list as they are consumed, so the list must be
        // mutable and ends up empty. Order matters because each table can only join to tables
        // placed before it.
        MgmtFwDataTable dataTable = dataTables.remove(0);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(dataTable.getTableName()));
        sq = addColumns(sq, dataTable);
        while (!dataTables.isEmpty()) {
            MgmtFwDataTable table = dataTables.remove(0);
            String tableName = table.getTableName();
            // Fails the whole build when a table has no foreign key to any table already added;
            // for example, the order A, C, B fails at C if C links only to B, even though B
            // follows.
            if (!addTable(sq, tableName, optionalTables.contains(tableName), optionalTables)) {
                throw new DataAccessException("No foreign key is found between the tables " + table.getTableName() + " and other tables " + sq.getTableList() + " specified in the List");
            }
            sq = addColumns(sq, table);
        }
        addTables(sq, condition);
        sq.setCriteria(condition);
        return sq;
    }

    private static SelectQuery addColumns(SelectQuery sq, MgmtFwDataTable dataTable) throws MetaDataException {
        // Primary key columns are always selected alongside the requested ones, and the HashSet
        // drops duplicates, so the selection order is not fixed.
        if (dataTable.areColumnsSpecified()) {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(dataTable.getTableName());
            PrimaryKeyDefinition pkDefn = tableDefinition.getPrimaryKey();
            HashSet<String> columns = new HashSet<>(pkDefn.getColumnList());
            columns.addAll(dataTable.getColumns());
            columns.stream().forEach(column -> sq.addSelectColumn(Column.getColumn(dataTable.getTableName(), column)));
        } else {
            sq.addSelectColumn(Column.getColumn(dataTable.getTableName(), "*"));
        }
        return sq;
    }

    /**
     * Recurses into the left and right sub-criteria first, then handles this node's column,
     * treating its table alias as a table name.
     */
    private static void addTables(SelectQuery sq, Criteria criteria) throws DataAccessException, MetaDataException {
        if (criteria == null)
            return;
        addTables(sq, criteria.getLeftCriteria());
        addTables(sq, criteria.getRightCriteria());
        Column column = criteria.getColumn();
        if (column != null) {
            String tableName = column.getTableAlias();
            if (!sq.getTableList().stream().anyMatch(table -> table.getTableName().equals(tableName))) {
                // Tables reached only through the criteria are never joined as left joins.
                if (!addTable(sq, tableName, false)) {
                    throw new DataAccessException("No foreign key is found between the table " + tableName + " and other tables specified in the List :: " + sq.getTableList());
                }
            }
        }
    }

    private static boolean addTable(SelectQuery sq, String tableName, boolean isLeftJoin) throws DataAccessException, MetaDataException {
        return addTable(sq, tableName, isLeftJoin, new ArrayList<>());
    }

    /**
     * Scans tables in query order. The first one with a suitable foreign key defines the join, and
     * the column arrays are oriented so the existing table's columns come first, whichever side is
     * the master.
     */
    private static boolean addTable(SelectQuery sq, String tableName, boolean isLeftJoin, List<String> optionals) throws DataAccessException, MetaDataException {
        List<String> processedTableNames = sq.getTableList().stream().map(obj -> obj.getTableName()).collect(Collectors.toList());
        Join join = null;
        Criteria criteria = null;
        for (String processedTableName : processedTableNames) {
            ForeignKeyDefinition fkDefn = getSuitableFK(processedTableName, tableName);
            if (fkDefn == null) {
                continue;
            }
            TableDefinition td1 = QueryConstructor.getTableDefinition(processedTableName);
            String[] cols1 = fkDefn.getFkRefColumns().toArray(new String[0]);
            String[] cols2 = fkDefn.getFkColumns().toArray(new String[0]);
            if (join == null) {
                String masterTableName = fkDefn.getMasterTableName();
                String slaveTableName = fkDefn.getSlaveTableName();
                if (td1.getTableName().equals(masterTableName)) {
                    join = new Join(processedTableName, tableName, cols1, cols2, isLeftJoin ? 1 : 2);
                    // The join criteria compare only the first column pair of the key.
                    criteria = new Criteria(Column.getColumn(masterTableName, cols1[0]), Column.getColumn(slaveTableName, cols2[0]), 0);
                } else if (td1.getTableName().equals(slaveTableName)) {
                    join = new Join(processedTableName, tableName, cols2, cols1, isLeftJoin ? 1 : 2);
                    criteria = new Criteria(Column.getColumn(masterTableName, cols1[0]), Column.getColumn(slaveTableName, cols2[0]), 0);
                }
            } else {
                // Further foreign keys to other existing tables are ANDed into the join criteria
                // only when both tables share the same optional status; a required table linked to
                // an optional one adds no condition.
                if(optionals.contains(tableName) == optionals.contains(processedTableName)) {
                    Criteria newCriteria = new Criteria(Column.getColumn(fkDefn.getMasterTableName(), cols1[0]), Column.getColumn(fkDefn.getSlaveTableName(), cols2[0]), 0);
                    criteria = criteria == null ? newCriteria : criteria.and(newCriteria);
                }
            }
        }
        // Also returns false when a key was found but the existing table matched neither its
        // master nor its slave side.
        if (join == null) {
            return false;
        }
        if (criteria != null) {
            join.setCriteria(criteria);
        }
        sq.addJoin(join);
        return true;
    }

    private static ForeignKeyDefinition getSuitableFK(String tableName1, String tableName2) throws DataAccessException, MetaDataException {
        // Prefers the key that QueryConstructor reports as primary-key linked, then the first key
        // returned, and gives null when the list is empty or null.
        List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(tableName1, tableName2);
        return QueryConstructor.getPKLinkedFK(fks) != null ? QueryConstructor.getPKLinkedFK(fks) : (fks!=null && !fks.isEmpty() ? fks.get(0):null);
    }
}
