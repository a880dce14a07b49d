// Stand-in for the host's persistence layer: a set of rows of one or more tables, read from the
// store or to be written to it, with the operations done on them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface DataObject extends Serializable, Cloneable {

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    /** Rows of the table related to the given row (sharing its key values). */
    Iterator getRows(String tableName, Row relatedRow) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row relatedRow) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Row getFirstRow(String tableName, Criteria criteria) throws DataAccessException;

    /** First row of the table related to the given row (sharing its key values), or null. */
    Row getFirstRow(String tableName, Row relatedRow) throws DataAccessException;

    /** The row of the table joined to the given row by the join's columns, or null. */
    Row getRow(String tableName, Row joinedRow, Join join) throws DataAccessException;

    /** The operations of this DataObject on its rows: pending ones, or those it was written with. */
    List<ActionInfo> getOperations() throws DataAccessException;

    Row getLastRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    /** The values of one column over the table's rows. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Row findRow(Row row) throws DataAccessException;

    boolean isEmpty();

    /** Number of rows of the table; -1 when the table is not in this DataObject. */
    int size(String tableName);

    boolean containsTable(String tableName);

    List<String> getTableNames() throws DataAccessException;

    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    /** A data object holding only the rows of the table that match the criteria. */
    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    /** Sets the column of the table's first row (which is then updated on write). */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRowIgnoreFK(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /** Deletes the rows of the table related to the given row (sharing its key values). */
    void deleteRows(String tableName, Row relatedRow) throws DataAccessException;

    void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException;

    void merge(DataObject dataObject) throws DataAccessException;

    /** Merges; with replaceRows, a row of the other DataObject replaces the same stored row here. */
    void merge(DataObject dataObject, boolean replaceRows) throws DataAccessException;

    /** Marks the row to be written on update, whether or not it was read through this DataObject. */
    void updateBlindly(Row row) throws DataAccessException;

    /** The operations that turn this DataObject into the other one: adds, updates and deletes. */
    DataObject diff(DataObject other) throws DataAccessException;

    void append(DataObject dataObject) throws DataAccessException;

    /** Declares a join between two of its tables: rows joined by it count as related rows. */
    void addJoin(Join join) throws DataAccessException;

    Object clone();
}
