/*
 * Static helpers for building query criteria and running table-level reads, writes, deletes and
 * counts through the persistence layer. Read helpers take a flag that chooses between a cached and
 * a direct persistence handle, and the shorter overloads pass true. Most helpers catch every
 * exception, log it, and return null, false or zero, so a failure looks like "no match" to the
 * caller. The exceptions are the getDataObject and getRowFromTable overloads, getValuesFromDO,
 * getListOfRows and getPrimaryColumns, which let errors propagate, and the Object-valued
 * updateColumn and deleteRow, which rethrow them as a BaseStatusCode. Count and close helpers open
 * a raw connection from the relational API and release it in a finally block.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; the only field is the shared logger, so every method can be called from
 * any thread that has a persistence context.
 */
public class DBUtil {

    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    public static Criteria andCriteria(Criteria... lCriteria) {
        return DBUtil.combineCriteria(" AND ", lCriteria);
    }

    public static Criteria orCriteria(Criteria... lCriteria) {
        return DBUtil.combineCriteria(" OR ", lCriteria);
    }

    /**
     * Null entries are skipped, and the first non-null criteria becomes the seed. For example
     * (null, a, b) yields a.and(b). The condition must be exactly " AND " with its spaces to get
     * AND; any other string, including "AND", produces OR. An empty or all-null argument list
     * returns null.
     */
    public static Criteria combineCriteria(String condition, Criteria... lCriteria)
    {
        Criteria resultCriteria = null;
        for(Criteria criteria : lCriteria) {
            if(criteria != null)
            {
                if(resultCriteria == null)
                {
                    resultCriteria = criteria;
                }
                else
                {
                    if(condition.equals(" AND ")) {
                        resultCriteria = resultCriteria.and(criteria);
                    }
                    else {
                        resultCriteria = resultCriteria.or(criteria);
                    }
                }
            }
        }


        return resultCriteria;
    }

    public static SelectQuery addCriteriaToQuery(SelectQuery selectQuery,Criteria criteria)
    {
        Criteria selectQueryCrit = selectQuery.getCriteria();
        // With no existing criteria the given one is installed as is, even when it is null;
        // otherwise a null argument leaves the query's criteria unchanged.
        if(selectQueryCrit==null)
        {
            selectQueryCrit = criteria;
        }
        else if(criteria!=null)
        {
            selectQueryCrit = selectQueryCrit.and(criteria);
        }
        selectQuery.setCriteria(selectQueryCrit);
        // The same query instance is returned, so callers may chain calls or ignore the result.
        return selectQuery;
    }

    /**
     * Besides registering the join, this adds every join column from both sides to the select
     * list, aliased as table name plus column name with no separator. For example, table
     * "Resource" and column "ID" give alias "ResourceID".
     */
    public static void addJoinToQuery(SelectQuery selectQuery, Join tableJoin)
    {
        selectQuery.addJoin(tableJoin);
        String[] columns = tableJoin.getBaseTableColumns();
        String table = tableJoin.getBaseTableName();

        for(String column: columns)
        {
            Column columnToAdd= new Column(table, column, table+column);
            // Skips a column already present in the select list by equality, so joining twice on
            // the same key does not add it twice.
            if(!selectQuery.getSelectColumns().contains(columnToAdd)) {
                selectQuery.addSelectColumn(columnToAdd);
            }
        }

        columns = tableJoin.getReferencedTableColumns();
        table = tableJoin.getReferencedTableName();

        for(String column: columns)
        {
            Column columnToAdd= new Column(table, column, table+column);
            if(!selectQuery.getSelectColumns().contains(columnToAdd)) {
                selectQuery.addSelectColumn(columnToAdd);
            }
        }
    }


    /**
     * Walks the criteria tree: a leaf has a column and contributes its table alias, while a
     * composite node has no column and recurses into both sides. The caller's set absorbs
     * duplicates.
     */
    public static void getTableList(Criteria criteria, Set<String> tableNameSet) {
        if(criteria != null) {
            if(criteria.getColumn() != null) {
                tableNameSet.add(criteria.getColumn().getTableAlias());
            } else {
                DBUtil.getTableList(criteria.getLeftCriteria(), tableNameSet);
                DBUtil.getTableList(criteria.getRightCriteria(), tableNameSet);
            }
        }

    }

    /**
     * A null criteria gives an empty array; the order of names follows HashSet iteration and is
     * not stable.
     */
    public static String[] getTableList(Criteria criteria) {

        Set<String> tableNameSet = new HashSet();
        DBUtil.getTableList(criteria,tableNameSet);
        String[] tableList = new String[tableNameSet.size()];
        tableNameSet.toArray(tableList);
        return tableList;
    }

    /**
     * Reads the primary key column names from table metadata; any metadata failure propagates,
     * unlike the row helpers below.
     */
    public static List<String> getPrimaryColumns(String tableName) throws Exception{
        TableDefinition table = MetaDataUtil.getTableDefinitionByName(tableName);

        PrimaryKeyDefinition pk = table.getPrimaryKey();


        return pk.getColumnList();
    }

    public static Object getColumnValue(String tableName, String columnName, Criteria givenCriteria) {
        return getColumnValue(tableName,columnName,givenCriteria,true);
    }

    /**
     * Returns the column from the first matched row only. Null is returned for no match, for a
     * stored null, and after a logged exception, so callers cannot tell these apart.
     */
    public static Object getColumnValue(String tableName, String columnName, Criteria givenCriteria, boolean isCachedData) {
        try {
            DataObject dataObject = isCachedData?CommonUtil.getCachedPersistence().get(tableName,givenCriteria):CommonUtil.getPersistence().get(tableName,givenCriteria);
            if(dataObject.isEmpty()) {
                return null;
            }
            Row matchedFirstRow = dataObject.getFirstRow(tableName);

            return matchedFirstRow.get(columnName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,  "Exception while getting column values", e);
        }
        return null;
    }

    public static Iterator getRows(String tableName, Criteria givenCriteria) {
        return getRows(tableName,givenCriteria,true);
    }

    /**
     * No match yields null rather than an empty iterator, so callers must null-check before
     * iterating.
     */
    public static Iterator getRows(String tableName, Criteria givenCriteria, boolean isCachedData) {
        try {
            DataObject dataObject = isCachedData ? CommonUtil.getCachedPersistence().get(tableName,givenCriteria):CommonUtil.getPersistence().get(tableName,givenCriteria);
            if(dataObject.isEmpty()) {
                return null;
            }

            return dataObject.getRows(tableName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,  "Exception while getting rows", e);
        }
        return null;
    }

    public static Row getFirstRow(String tableName, Criteria givenCriteria) {
        return getFirstRow(tableName,givenCriteria,true);
    }

    /**
     * With several matches the first row is whatever the data object returns first, since no
     * ordering is applied here.
     */
    public static Row getFirstRow(String tableName, Criteria givenCriteria, boolean isCachedData) {
        try {
            DataObject dataObject = isCachedData?CommonUtil.getCachedPersistence().get(tableName,givenCriteria):CommonUtil.getPersistence().get(tableName,givenCriteria);
            if(dataObject.isEmpty()) {
                return null;
            }

            return  dataObject.getFirstRow(tableName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,  "Exception while getting row", e);
        }
        return null;
    }

    /**
     * Always reads through the non-cached persistence so the row being written is current. Only
     * the first matched row is changed; each JSON key is used as a column name and its value is
     * stored without type conversion.
     */
    public static boolean updateRow(String tableName, Criteria givenCriteria, JSONObject rowDataAsJSON) {
        try {
            DataObject dataObject;
            dataObject = CommonUtil.getPersistence().get(tableName,givenCriteria);
            if(dataObject.isEmpty()) {
                return false;
            }
            Row matchedFirstRow = dataObject.getFirstRow(tableName);

            String columnName;
            Iterator eachColumnIterator = rowDataAsJSON.keys();
            while(eachColumnIterator.hasNext()) {
                columnName = (String) eachColumnIterator.next();
                // An unknown column name throws here, and the catch turns it into a false result
                // with nothing written.
                matchedFirstRow.set(columnName,rowDataAsJSON.get(columnName));
            }
            dataObject.updateRow(matchedFirstRow);
            // Changes reach the database only on this update call; until then they exist only in
            // the in-memory data object.
            CommonUtil.getPersistence().update(dataObject);

            return true;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE,  "Exception while updating", exp);
        }
        return false;
    }

    public static boolean updateRows(String tableName, Criteria givenCriteria, String columnName, String columnValue) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName,givenCriteria);
            if(dataObject.isEmpty()) {
                return false;
            }
            // Unlike updateRow, this changes every row that matches, not just the first.
            Iterator paramIterator = dataObject.getRows(tableName);
            // A blank row of the table is built only to look up the column's type, so the string
            // is converted once and the same value is shared by all matched rows.
            Row row = new Row(tableName);
            Object value = MetaDataUtil.convert(columnValue, row.getColumnType(columnName));

            while(paramIterator.hasNext()) {

                row = (Row) paramIterator.next();
                row.set(columnName,value);
                dataObject.updateRow(row);
            }


            CommonUtil.getPersistence().update(dataObject);

            return true;
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE,  "Exception while updating rows", exp);
        }
        return false;

    }


    /**
     * Builds a one-row data object from the JSON keys, used as column names, and inserts it.
     * Values are stored as given, without conversion, and any constraint or type failure returns
     * false.
     */
    public static boolean addRow(String tableName, JSONObject rowDataAsJSON)
    {
        try
        {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject dataObject = persistence.constructDataObject();
            Row row = new Row(tableName);
            Iterator eachColumnIterator = rowDataAsJSON.keys();
            while(eachColumnIterator.hasNext()) {
                String columnName = (String) eachColumnIterator.next();
                row.set(columnName,rowDataAsJSON.get(columnName));
            }
            dataObject.addRow(row);
            persistence.add(dataObject);
            return true;
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,  "Exception while adding Row", e);
        }
        return false;

    }


    /**
     * Selects every column of the table ordered by the given column and returns the first row.
     * Sorting ascending gives the row with the smallest value, descending the largest.
     */
    public static Row getFirstRow(String tableName, String columnName, Criteria criteria, boolean sortAscending)
    {
        return getFirstRow(tableName,columnName,criteria,sortAscending,true);
    }

    public static Row getFirstRow(String tableName, String columnName, Criteria criteria, boolean sortAscending,boolean isCachedData)
    {
        try
        {
            Row row = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, columnName) , sortAscending);
            query.addSortColumn(sortColumn);
            query.setCriteria(criteria);
            // These sorted variants go through DBHandler's persistence handles rather than
            // CommonUtil's, unlike the unsorted getRows and getFirstRow above.
            DataObject dataObject = isCachedData?DBHandler.getCachedReadPersistence().get(query):DBHandler.getPersistence().get(query);
            if(!dataObject.isEmpty())
                row = dataObject.getFirstRow(tableName);
            return row;
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,  "Exception while fetching row", e);
        }
        return null;
    }

    /**
     * Two-argument sort with no criteria, so all rows of the table are read.
     */
    public static Iterator getRows(String tableName, String columnName, boolean sortAscending)
    {
        return getRows(tableName,columnName,sortAscending,null);
    }

    public static Iterator getRows(String tableName, String columnName, boolean sortAscending,Criteria criteria)
    {
        return getRows(tableName,columnName,sortAscending,criteria,true);
    }

    public static Iterator getRows(String tableName, String columnName, boolean sortAscending,Criteria criteria,boolean isCachedData)
    {
        try
        {
            Iterator iterator = null;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn(tableName, columnName) , sortAscending);
            query.addSortColumn(sortColumn);
            // Criteria is applied only when given; a null leaves the query unfiltered.
            if(criteria != null){
                query.setCriteria(criteria);
            }
            DataObject dataObject = isCachedData?DBHandler.getCachedReadPersistence().get(query):DBHandler.getPersistence().get(query);
            if(!dataObject.isEmpty())
                iterator = dataObject.getRows(tableName);

            return iterator;
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,  "Exception while fetching row", e);
        }
        return null;
    }

    /**
     * The text value is converted to the column's declared type before being set. For example, "5"
     * becomes a numeric value for a numeric column. A value that cannot be converted ends in
     * false.
     */
    public static boolean updateColumn(String tableName, Criteria givenCriteria, String columnName, String columnValue) {
        try {
            DataObject dataObject;
            dataObject = CommonUtil.getPersistence().get(tableName,givenCriteria);
            if(dataObject.isEmpty()) {
                return false;
            }
            Row matchedFirstRow = dataObject.getFirstRow(tableName);

            matchedFirstRow.set(columnName, MetaDataUtil.convert(columnValue, matchedFirstRow.getColumnType(columnName)));
            dataObject.updateRow(matchedFirstRow);
            CommonUtil.getPersistence().update(dataObject);

            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,  "Exception while updating column", e);
        }
        return false;
    }

    /**
     * Each map entry is converted to its column's type and applied to the first matched row, then
     * everything is written in one update. Failures are logged at INFO level, not SEVERE, and
     * reported as false.
     */
    public static boolean updateColumns(String tableName, Criteria givenCriteria, HashMap<String,String> columnDetails) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName,givenCriteria);
            if(dataObject.isEmpty()) {
                return false;
            }
            Row matchedFirstRow = dataObject.getFirstRow(tableName);

            for(String key:columnDetails.keySet()){
                matchedFirstRow.set(key, MetaDataUtil.convert(String.valueOf(columnDetails.get(key)), matchedFirstRow.getColumnType(String.valueOf(key))));
                dataObject.updateRow(matchedFirstRow);
            }
            CommonUtil.getPersistence().update(dataObject);

            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO,  e.getMessage(),e);
        }
        return false;
    }


    /**
     * Checks whether the Database is Microsoft SqlServer Database.
     *
     * @return true if it is True or else false.
     */
    public static boolean isMSSQL() {
        try {
            String dbType = DBHandler.getRelationalAPI().getDBAdapter().getDBType();
            // The database type name is compared without regard to case; an exception while
            // reaching the adapter is reported as false.
            return ("mssql".equalsIgnoreCase(dbType));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in ExternalDBHandler.isMSSQL - ", e);
        }
        return false;
    }

    /**
     * Checks whether the Database is MySQL.
     *
     * @return true if it is True or else false.
     */
    public static boolean isMySQL() {
        try {
            String dbType = DBHandler.getRelationalAPI().getDBAdapter().getDBType();
            // As with isMSSQL, a failure to reach the adapter reads as "not MySQL".
            return ("mysql".equalsIgnoreCase(dbType));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in ExternalDBHandler.isMySQL - ", e);
        }
        return false;
    }

    /**
     * Aliases each column as table, underscore, column; for example "User" and "NAME" give
     * "User_NAME". This differs from addJoinToQuery, which uses no underscore.
     */
    public static List<Column> getSelectColumnListWithAlias(String tableName, String[] columnLists) {
        List<Column> addSelectColumnList = new ArrayList<Column>();
        for (String columnList : columnLists) {
            addSelectColumnList.add(Column.getColumn(tableName, columnList, tableName + "_" + columnList));
        }
        return addSelectColumnList;
    }

    public static Object[] getValuesFromDO(DataObject dao, String tableName, String columnName) throws DataAccessException {
        Object[] retArr = null;
        // A size of -1 makes the method return null instead of an array; otherwise the array has
        // one slot per row, in the data object's row order.
        if (dao.size(tableName) != -1) {
            retArr = new Object[dao.size(tableName)];
            int i = 0;
            Iterator<Row> iter= dao.getRows(tableName);
            while(iter.hasNext()){
                Row row = iter.next();
                retArr[i++] = row.get(columnName);
            }
        }
        return retArr;
    }

    /**
     * Filters the rows already held by dao by the criteria and collects one column from each; no
     * match gives an empty list.
     */
    public static List<Object> getValuesFromDO(DataObject dao, String tableName, String columnName, Criteria cri) throws DataAccessException {
        List<Object> retList = new ArrayList<>();
        Iterator<Row> iter = dao.getRows(tableName, cri);
        while (iter.hasNext()) {
            Object value = iter.next().get(columnName);
            retList.add(value);
        }
        return retList;
    }

    public static List<Row> getListOfRows(DataObject dao, String tableName, Criteria cri) throws DataAccessException {
        List<Row> retList = new ArrayList<>();
        // An empty data object gives an empty list without asking for rows.
        if (!dao.isEmpty()) {
            Iterator<Row> iter = dao.getRows(tableName, cri);
            while (iter.hasNext()) {
                retList.add(iter.next());
            }
        }
        return retList;
    }

    /**
     * Closes in dependency order, from result set and data set through statements to the
     * connection last. Each close has its own try, so one failure is logged and the remaining
     * resources are still closed. Any argument may be null.
     */
    public static void safeClose(ResultSet rs, DataSet ds, Statement stmt, PreparedStatement pStmt, Connection con) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,  "Exception while closing Result set",e);
            rs = null;
        }
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,  "Exception while closing Data Set",e);
            ds = null;
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            stmt = null;
            LOGGER.log(Level.SEVERE,  "Exception while closing statement",e);
        }
        try {
            if (pStmt != null) {
                pStmt.close();
            }
        } catch (Exception e) {
            pStmt = null;
            LOGGER.log(Level.SEVERE,  "Exception while closing PreparedStatement",e);
        }
        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception e) {
            con = null;
            LOGGER.log(Level.SEVERE,  "Exception while closing connection",e);
        }

    }

    /**
     * Close failures are swallowed without logging.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                closeable = null;
            }
        }
    }

    public static DataObject getDataObject(String tableName, String criteriaCol, Object critVal) throws DataAccessException {
        return getDataObject(tableName, criteriaCol, critVal, 0);
    }

    /**
     * Matches one column against one value using queryConstant as the comparator; the
     * four-argument overload passes 0. A null column name sends null criteria to the persistence
     * get.
     */
    public static DataObject getDataObject(String tableName, String criteriaCol, Object critVal, int queryConstant) throws DataAccessException {
        Criteria crit = null;
        if (criteriaCol != null) {
            crit = new Criteria(Column.getColumn(tableName, criteriaCol), critVal, queryConstant, false);
        }
        return CommonUtil.getPersistence().get(tableName, crit);
    }


    /**
     * Same as the constant-0 form, but on a caller-supplied persistence, which lets the caller
     * pick a cached or direct handle.
     */
    public static DataObject getDataObject(Persistence per, String tableName, String criteriaCol, Object critVal) throws DataAccessException {
        Criteria crit = null;
        if (criteriaCol != null) {
            crit = new Criteria(Column.getColumn(tableName, criteriaCol), critVal, 0, false);
        }
        return per.get(tableName, crit);
    }

    /**
     * Exceptions propagate as DataAccessException here, unlike getFirstRow, so a null result means
     * only "no match".
     */
    public static Row getRowFromTable(String tableName, Criteria criteria) throws DataAccessException {
        DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
    }

    public static Object getRowFromTable(String tableName, String criteriaCol, Object critVal) throws DataAccessException {
        return getRowFromTable(tableName, criteriaCol, critVal, 0);
    }


    /**
     * Declared to return Object, but the value is either null or the first Row of the table.
     */
    public static Object getRowFromTable(String tableName, String criteriaCol, Object critVal, int queryConstant) throws DataAccessException {
        DataObject dataObj = getDataObject(tableName, criteriaCol, critVal, queryConstant);
        return dataObj.isEmpty() ? null : dataObj.getFirstRow(tableName);
    }

    public static Object getRowFromTable(Persistence per, String tableName, String criteriaCol, Object critVal) throws DataAccessException {
        // Uses the three-argument Criteria constructor, without the trailing false flag that
        // getDataObject passes.
        Criteria crit = criteriaCol != null ? new Criteria(Column.getColumn(tableName, criteriaCol), critVal, 0) : null;
        DataObject dobj = per.get(tableName, crit);
        return dobj.isEmpty() ? null : dobj.getFirstRow(tableName);
    }

    /**
     * Joins on a single column pair and sets the criteria only when one is given. No select
     * columns are added, so the caller must add them before running the query.
     */
    public static SelectQuery getJoinQuery(String tableName, String joinTableName, String tableColName, String joinTableColName, int joinType, Criteria joinCriteria) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addJoin(new Join(tableName, joinTableName, new String[]{tableColName}, new String[]{joinTableColName}, joinType));
        if (joinCriteria != null) {
            query.setCriteria(joinCriteria);
        }
        return query;
    }

    /**
     * Pages are numbered from 1 and the range start is 1-based. For example, page 3 of size 20
     * gives start (3 - 1) * 20 + 1 = 41 and covers rows 41 to 60. A null argument throws
     * NullPointerException when it is unboxed.
     */
    public static Range constructRange(Integer page_number, Integer page_size) {
        Integer startIndex = ((page_number - 1) * page_size) + 1;
        return new Range(startIndex, page_size);
    }

    /**
     * Get count of the query given while excluding duplicate select columns and sort columns.
     *
     * @param query
     *
     * @return count of the query given.
     */
    public static int getUnmodifiedQueryCount(SelectQuery query) {
        DataSet dataSet = null;
        Connection connection = null;
        int count = 0;

        try {
            // Works on a clone so the caller's query keeps its sort and select columns.
            SelectQuery select = (SelectQuery) query.clone();

            List list = select.getSortColumns();
            Iterator<SortColumn> iterator = list.iterator();
            // Sort columns are dropped because ordering does not change a count.
            while (iterator.hasNext()) {
                SortColumn sortColumn = iterator.next();
                select.removeSortColumn(sortColumn);
            }

            list = select.getSelectColumns();
            Set<String> selectColumnSet = new HashSet<>();
            Iterator<Column> iterator1 = list.iterator();
            while (iterator1.hasNext()) {
                Column selectColumn = iterator1.next();
                String selectColumnAlias = selectColumn.getColumnAlias();
                // A column without an alias gets table alias plus column name, so duplicates can
                // be detected. For example, two unaliased User.NAME columns both become
                // "UserNAME", and the second is removed. Duplicate names would clash once the
                // query is wrapped as a derived table.
                if (selectColumnAlias == null) {
                    selectColumnAlias = selectColumn.getTableAlias() + selectColumn.getColumnName();
                    selectColumn.setColumnAlias(selectColumnAlias);
                }
                if(selectColumnSet.contains(selectColumnAlias)) {
                    select.removeSelectColumn(selectColumn);
                    continue;
                }
                selectColumnSet.add(selectColumnAlias);
            }

            // The cleaned query becomes a subquery named COUNT_TABLE, and the outer query selects
            // only COUNT(*) over it, so rows are counted without being fetched.
            DerivedTable derivedTable = new DerivedTable("COUNT_TABLE", select);

            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            SelectQuery sq = new SelectQueryImpl(derivedTable);
            Column countColumn = new Column(null, "*");
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn.count());

            String sqlString = relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(sq);
            dataSet = relationalAPI.executeQuery(sq, connection, sqlString);
            if (dataSet.next()) {
                // The count is read from the first result column and cast to int; on any exception
                // the method returns 0 after logging.
                count = (int) dataSet.getValue(1);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getUnmodifiedQueryCount", e);
        } finally {
            // Releases only the data set and connection opened here; the statement arguments are
            // null.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return count;
    }

    /**
     * Stores the value as given, without the string conversion used by the other updateColumn.
     * Unlike most helpers it does not swallow failures: it logs them and throws a BaseStatusCode
     * built from a fixed code.
     */
    public static boolean updateColumn(String tableName, Criteria givenCriteria, String columnName, Object columnValue) throws BaseStatusCode {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, givenCriteria);
            if (dataObject.isEmpty()) {
                return false;
            }
            Row matchedFirstRow = dataObject.getFirstRow(tableName);
            matchedFirstRow.set(columnName, columnValue);
            dataObject.updateRow(matchedFirstRow);
            CommonUtil.getPersistence().update(dataObject);

            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating column", e);
            throw BaseStatusCode.getBaseStatusCode(7432);
        }

    }

    /**
     * Deletes only the first matched row; use deleteRows to remove all matches. No match returns
     * false, and any failure throws a BaseStatusCode.
     */
    public static boolean deleteRow(String tableName, Criteria criteria) throws BaseStatusCode {

        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
            if (dataObject.isEmpty()) {
                return false;
            }
            Row matchedFirstRow = dataObject.getFirstRow(tableName);
            dataObject.deleteRow(matchedFirstRow);
            CommonUtil.getPersistence().update(dataObject);

            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting row", e);
            throw BaseStatusCode.getBaseStatusCode(7433);
        }
    }

    /**
     * Copies the row's fields into the given JSON object with keys upper-cased, overwriting keys
     * that are already there. Keys that differ only by case collapse into one. A null row leaves
     * jsonRow unchanged, and the same object is returned.
     */
    public static JSONObject getRowAsJSON(Row row, JSONObject jsonRow) throws JSONException {
        if(row!=null) {
            JSONObject rowObj = row.getAsJSON();
            Iterator<String> it = rowObj.keys();
            while(it.hasNext()){
                String key = it.next();
                Object val = rowObj.get(key);
                jsonRow.put(key.toUpperCase(), val);
            }
        }
        return jsonRow;
    }
    
    @Deprecated
    public static JSONObject getRowAsJSON(Row row) throws JSONException{
        return getRowAsJSON(row, new JSONObject());
    }

    /**
     * Prefixes an underscore when the name starts with a digit and the configured DBName is not
     * mysql; for example "9tab" becomes "_9tab". An empty or null name throws inside the try, and
     * the name is returned unchanged after logging.
     */
    public static String getValidDBObjectName(String name) {
        try {
            if (Character.isDigit(name.charAt(0))) {
            	String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            	if (!dbServerName.equalsIgnoreCase("mysql")) {
            		name = "_" + name;
            	}
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getValidDBObjectName :: ", e);
        }
        return name;
    }

    /**
     * Counts by reading every row of the query's result rather than issuing COUNT. An exception is
     * printed to the error stream, and the count reached so far is returned.
     */
    public static Long getCount(SelectQuery sq) {
        Connection connection = null;
        DataSet dataSet = null;
        Long ret = 0L;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while(dataSet.next()) {
                ret++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return ret;
    }

    /**
     * Issues a single COUNT(*) over the table with the given criteria. A null criteria counts
     * every row, and 0 is returned after a logged failure.
     */
    public static Long getCount(String tableName, Criteria crit) {
        Connection connection = null;
        DataSet dataSet = null;
        Long count = 0L;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Column countColumn = Column.getColumn(null, "*");//NO I18N
            sq.addSelectColumn(countColumn.count());
            sq.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while(dataSet.next()) {
                // Accepts any numeric type for the count; the loop keeps the value from the last row.
                count = ((Number) dataSet.getValue(1)).longValue();
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "Exception while getting count", exp);
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return count;
    }
    /**
     * Only SQLException is caught on each close; a failure on the data set still lets the
     * connection close.
     */
    public static void closeDataSetAndConnection(DataSet dataSet, Connection connection){
        try{
            if(dataSet != null){dataSet.close();}
        }catch(SQLException sqlException){
            LOGGER.log(Level.SEVERE, "Exception while closing connection", sqlException);
        }
        try{
            if(connection != null){connection.close();}
        }catch(SQLException sqlException){
            LOGGER.log(Level.SEVERE, "Exception while closing connection", sqlException);
        }
    }

    /**
     * Reads the matching rows, marks all of them deleted using the same criteria, and writes once.
     * No match, or a null data object, returns quietly, and failures are logged at INFO level
     * only.
     */
    public static void deleteRows(String tableName, Criteria criteria) {

        try {
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
            if (dataObject == null || dataObject.isEmpty()) {
                return ;
            }
            dataObject.deleteRows(tableName,criteria);
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.INFO,  e.getMessage(),e);
        }
        return ;
    }

    /**
     * Adds table.* for every table in the query that has no select column yet. It compares a
     * column's table alias with a table's name, so a table with an alias that differs from its
     * name may be added even when it already has columns.
     */
    public static void addAllTableColumnToQuery(SelectQuery selectQuery)
    {
        List<Column> addedColumns = selectQuery.getSelectColumns();
        Set<String> addedTables = new HashSet<String>();
        for (Column column: addedColumns)
        {
            addedTables.add(column.getTableAlias());
        }
        for (Object table : selectQuery.getTableList())
        {
            Table tableObj = (Table) table;
            if(!addedTables.contains(tableObj.getTableName())) {
                selectQuery.addSelectColumn(Column.getColumn(tableObj.getTableName(),"*"));
            }
        }
    }
}
