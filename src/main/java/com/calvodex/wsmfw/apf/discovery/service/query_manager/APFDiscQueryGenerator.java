/*
 * Builds the statements that move rows from a buffer table into a base table. An update merges
 * buffered values into matching base rows, an insert-select copies buffered rows and stamps
 * LAST_SYNCED_TIME, and a soft delete flags base rows as deleted. Every builder uses the caller's
 * joins and criteria as given, so which rows are matched depends entirely on them. Column metadata
 * comes from the buffer table definition, and its primary key columns are left out of the update's
 * SET list.
 */
package com.calvodex.wsmfw.apf.discovery.service.query_manager;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;
import java.util.List;

public class APFDiscQueryGenerator {


    /**
     * Primary key columns are skipped because they identify the row rather than hold data to
     * merge. Each other listed column gets a CASE that chooses between the buffer and base values.
     * A null joins list adds no joins.
     */
    public static UpdateQuery getUpdateQuery(String baseTableName, String bufferTableName, List<String> columnNames, List<Join> joins, Criteria finalCriteria) throws MetaDataException {
        TableDefinition bufferTableDef = MetaDataUtil.getTableDefinitionByName(bufferTableName);
        List<String> primaryColumnNames = bufferTableDef.getPrimaryKey().getColumnList();
        UpdateQuery updateQuery = new UpdateQueryImpl(baseTableName);
        updateQuery.setCriteria(finalCriteria);
        if(joins != null) {
            joins.forEach(updateQuery::addJoin);
        }
        columnNames.stream()
                .filter(columnName -> !primaryColumnNames.contains(columnName))
                .forEach(columnName -> setUpdateColumn(updateQuery, bufferTableName, baseTableName, bufferTableDef, columnName));
        return updateQuery;
    }

    // Takes the buffer table value when it passes the type-specific check, otherwise keeps the base table value
    private static void setUpdateColumn(UpdateQuery updateQuery, String bufferTableName, String baseTableName, TableDefinition bufferTableDef, String columnName) {
        // The column name is taken from the buffer definition and used for both tables, so the
        // base table must have a column with the same name.
        ColumnDefinition bufferColumnDef = bufferTableDef.getColumnDefinitionByName(columnName);
        String bufferTableColumnName = bufferColumnDef.getColumnName();
        Column bufferTableColumn = Column.getColumn(bufferTableName, bufferTableColumnName);
        bufferTableColumn.setDataType(bufferColumnDef.getDataType());
        Column baseTableColumn = Column.getColumn(baseTableName, bufferTableColumnName);
        baseTableColumn.setDataType(bufferColumnDef.getDataType());
        String dataType = bufferColumnDef.getDataType();
        // For BIGINT, the buffer value is used only when it is greater than Long.MIN_VALUE; a
        // buffered Long.MIN_VALUE, or a NULL under SQL comparison rules, keeps the base value. For
        // example, buffer 42 writes 42, while buffer Long.MIN_VALUE leaves the base value as it
        // was.
        if(dataType.equalsIgnoreCase("BIGINT")) {
            CaseExpression caseExpression = new CaseExpression(columnName);
            // Operator 5 is greater-than.
            caseExpression.addWhen(new Criteria(bufferTableColumn, Long.MIN_VALUE, 5), bufferTableColumn);
            caseExpression.elseVal(baseTableColumn);
            updateQuery.setUpdateColumn(columnName, caseExpression);
            return;
        }
        // INTEGER and GROUPTYPE columns follow the same rule, with Integer.MIN_VALUE as the
        // buffered value that keeps the base column.
        if(dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("GROUPTYPE")) {
            CaseExpression caseExpression = new CaseExpression(columnName);
            caseExpression.addWhen(new Criteria(bufferTableColumn, Integer.MIN_VALUE, 5), bufferTableColumn);
            caseExpression.elseVal(baseTableColumn);
            updateQuery.setUpdateColumn(columnName, caseExpression);
            return;
        }
        // Every other type compares the buffer column against null with operator 1 to choose
        // between the two values.
        CaseExpression caseExpression = new CaseExpression(columnName);
        caseExpression.addWhen(new Criteria(bufferTableColumn, null, 1), bufferTableColumn);
        caseExpression.elseVal(baseTableColumn);
        updateQuery.setUpdateColumn(columnName, caseExpression);
    }

    /**
     * Builds an INSERT into the base table from a SELECT on the buffer table with the given joins
     * and criteria. The select columns are added in the same order as the insert column list, so
     * values line up by position.
     */
    public static InsertQueryImpl getInsertQuery(String baseTableName, String bufferTableName, List<String> columnNames, List<Join> joins, Criteria finalCriteria) throws MetaDataException, DataAccessException {
        SelectQuery bufferTableSQ = new SelectQueryImpl(Table.getTable(bufferTableName));
        bufferTableSQ.setCriteria(finalCriteria);
        if(joins != null) {
            joins.forEach(bufferTableSQ::addJoin);
        }
        // The list is copied so that appending LAST_SYNCED_TIME leaves the caller's list
        // unchanged.
        List<String> columnList = new ArrayList<>(columnNames);
        columnList.forEach(columnName -> bufferTableSQ.addSelectColumn(Column.getColumn(bufferTableName, columnName)));
        // The timestamp is taken once, when the query is built, so every inserted row gets the
        // same value: the build time, not the execution time.
        Column lastSyncTimeColumn = Column.createFunction("DUMMY_COL", new Object[]{System.currentTimeMillis()});
        lastSyncTimeColumn.setDataType("BIGINT");
        lastSyncTimeColumn.setColumnAlias("LAST_SYNCED_TIME");
        bufferTableSQ.addSelectColumn(lastSyncTimeColumn);
        // The alias is appended last to match the timestamp select column added just above it.
        columnList.add(lastSyncTimeColumn.getColumnAlias());
        return new InsertQueryImpl(baseTableName, columnList.toArray(new String[0]), bufferTableSQ);
    }

    /**
     * Marks matching base rows as deleted by setting IS_DELETED to true and LAST_SYNCED_TIME to
     * the current time instead of removing them, which is why it returns an UpdateQuery. A null
     * joins list adds no joins.
     */
    public static UpdateQuery getDeleteQuery(String baseTableName, List<Join> joins, Criteria finalCriteria) {
        UpdateQuery updateQuery = new UpdateQueryImpl(baseTableName);
        if(joins != null) {
            joins.forEach(updateQuery::addJoin);
        }
        updateQuery.setCriteria(finalCriteria);
        updateQuery.setUpdateColumn("LAST_SYNCED_TIME", System.currentTimeMillis());
        updateQuery.setUpdateColumn("IS_DELETED", true);
        return updateQuery;
    }

}
